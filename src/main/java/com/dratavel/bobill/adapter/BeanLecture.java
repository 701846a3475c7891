/*
 * Read-only record of one lecture, built in one constructor call and read through getters only.
 * The constructor takes eight strings in a fixed order: title, lecturer, period, objecter,
 * college, date, time, location. A caller that swaps two of them still compiles but fills the
 * wrong field. No value is checked or parsed.
 */
package com.dratavel.bobill.adapter;

public class BeanLecture {
    private String lectureTitle;
    private String lecturer;
    private String period;
    private String objecter;
    private String college;
    private String date;
    private String time;
    private String location;

    public BeanLecture(String lectureTitle, String lecturer, String period, String objecter, String college, String date, String time, String location) {
        this.lectureTitle = lectureTitle;
        this.lecturer = lecturer;
        this.period = period;
        this.objecter = objecter;
        this.college = college;
        this.date = date;
        this.time = time;
        this.location = location;
    }

    public String getLectureTitle() {
        return lectureTitle;
    }

    public String getLecturer() {
        return lecturer;
    }

    public String getPeriod() {
        return period;
    }

    public String getObjecter() {
        return objecter;
    }

    public String getCollege() {
        return college;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getLocation() {
        return location;
    }
}
