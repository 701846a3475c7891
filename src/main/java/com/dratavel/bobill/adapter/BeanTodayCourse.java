/*
 * Read-only room, course and time for one course entry. The no-argument constructor leaves all
 * three null, and there are no setters to fill them later.
 */
package com.dratavel.bobill.adapter;

public class BeanTodayCourse {
    private String room;
    private String course;
    private String time;

    public BeanTodayCourse() {}

    public BeanTodayCourse(String room, String course, String time) {
        this.room = room;
        this.course = course;
        this.time = time;
    }

    public String getRoom() {
        return room;
    }

    public String getCourse() {
        return course;
    }

    public String getTime() {
        return time;
    }
}
