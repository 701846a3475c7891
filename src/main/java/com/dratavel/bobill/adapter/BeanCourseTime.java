/*
 * Holds one course meeting's week, time and location strings, set once in the constructor and read
 * back through getters, with no setters.
 */
package com.dratavel.bobill.adapter;

public class BeanCourseTime {
    private String week;
    private String time;
    private String location;

    public BeanCourseTime(String week, String time, String location) {
        this.week = week;
        this.time = time;
        this.location = location;
    }

    public String getWeek() {
        return week;
    }

    public String getTime() {
        return time;
    }

    public String getLocation() {
        return location;
    }
}
