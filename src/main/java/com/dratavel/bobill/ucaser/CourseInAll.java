/*
 * Course record with an ID, semester and title, built either empty and filled by setters or whole
 * in one call. The semester can be set but has no getter here.
 */
package com.dratavel.bobill.ucaser;

public class CourseInAll {
    private String courseID;
    private String semester;
    private String title;

    public CourseInAll() {}

    public CourseInAll(String courseID, String semester, String title) {
        this.courseID = courseID;
        this.semester = semester;
        this.title = title;
    }

    public String getCourseID() {
        return courseID;
    }

    public void setCourseID(String courseID) {
        this.courseID = courseID;
    }

    public void setSemester(String semester) {
        this.semester = semester;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
