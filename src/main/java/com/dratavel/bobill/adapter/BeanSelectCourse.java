/*
 * Holds one course offering as a mutable record: string fields for the course, its degree entry
 * and item state, a list of BeanCourseTime entries for its times, and two separate boolean flags.
 * Values come in through either constructor or the setters and are read back through the matching
 * getters. Nothing here validates or converts them, so every value keeps the form it was given in.
 */
package com.dratavel.bobill.adapter;

import java.util.List;

public class BeanSelectCourse {
    private String item_value;
    private String degree_value;
    private String course_period;
    private String course_current;
    private String course_name;
    /**
     * The list reference is stored as passed, and the getter hands back that same reference, so
     * changes made through either side are seen by this object.
     */
    private List<BeanCourseTime> course_time;
    private String course_no;
    private String degree_name;
    private String course_teachmethod;
    private String course_teacher;
    private String degree_disabled;
    private String course_limited;
    private String item_disabled;
    private String course_attr;
    private String course_exammethod;
    private String course_credit;
    /**
     * isSelected and isOn are independent; neither setter touches the other, and both start false
     * with the no-argument and two-argument constructors.
     */
    private boolean isSelected;
    private boolean isOn;

    /**
     * Leaves every field null and both flags false; callers fill it in through the setters.
     */
    public BeanSelectCourse(){}

    /**
     * Sets only the name and course_current; all other strings and the time list stay null, so
     * code reading this lighter form must allow for nulls.
     */
    public BeanSelectCourse(String course_name, String course_current) {
        this.course_name = course_name;
        this.course_current = course_current;
    }

    /**
     * Parameter order differs from field order: course_credit comes before course_exammethod and
     * degree_value is last, so positional calls must follow this signature, not the field list.
     */
    public BeanSelectCourse(String item_value, String course_period, String course_current, String course_name, List<BeanCourseTime> course_time, String course_no, String degree_name, String course_teachmethod, String course_teacher, String degree_disabled, String course_limited, String item_disabled, String course_attr, String course_credit, String course_exammethod, boolean isSelected, boolean isOn, String degree_value) {
        this.item_value = item_value;
        this.course_period = course_period;
        this.course_current = course_current;
        this.course_name = course_name;
        this.course_time = course_time;
        this.course_no = course_no;
        this.degree_name = degree_name;
        this.course_teachmethod = course_teachmethod;
        this.course_teacher = course_teacher;
        this.degree_disabled = degree_disabled;
        this.course_limited = course_limited;
        this.item_disabled = item_disabled;
        this.course_attr = course_attr;
        this.course_credit = course_credit;
        this.course_exammethod = course_exammethod;
        this.isSelected = false;
        this.isOn = isOn;
        this.degree_value = degree_value;
    }

    /**
     * isOn is set only by the full constructor or setOn.
     */
    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    public String getItem_value() {
        return item_value;
    }

    public void setItem_value(String item_value) {
        this.item_value = item_value;
    }

    public String getCourse_period() {
        return course_period;
    }

    public void setCourse_period(String course_period) {
        this.course_period = course_period;
    }

    public String getCourse_current() {
        return course_current;
    }

    public void setCourse_current(String course_current) {
        this.course_current = course_current;
    }

    public String getCourse_name() {
        return course_name;
    }

    public void setCourse_name(String course_name) {
        this.course_name = course_name;
    }

    /**
     * May return null when the object came from the two-argument or no-argument constructor.
     */
    public List<BeanCourseTime> getCourse_time() {
        return course_time;
    }

    public void setCourse_time(List<BeanCourseTime> course_time) {
        this.course_time = course_time;
    }

    public String getCourse_no() {
        return course_no;
    }

    public void setCourse_no(String course_no) {
        this.course_no = course_no;
    }

    public String getDegree_name() {
        return degree_name;
    }

    public void setDegree_name(String degree_name) {
        this.degree_name = degree_name;
    }

    public String getCourse_teachmethod() {
        return course_teachmethod;
    }

    public void setCourse_teachmethod(String course_teachmethod) {
        this.course_teachmethod = course_teachmethod;
    }

    public String getCourse_teacher() {
        return course_teacher;
    }

    public void setCourse_teacher(String course_teacher) {
        this.course_teacher = course_teacher;
    }

    public String getDegree_disabled() {
        return degree_disabled;
    }

    public void setDegree_disabled(String degree_disabled) {
        this.degree_disabled = degree_disabled;
    }

    public String getCourse_limited() {
        return course_limited;
    }

    public void setCourse_limited(String course_limited) {
        this.course_limited = course_limited;
    }

    public String getItem_disabled() {
        return item_disabled;
    }

    public void setItem_disabled(String item_disabled) {
        this.item_disabled = item_disabled;
    }

    public String getCourse_attr() {
        return course_attr;
    }

    public void setCourse_attr(String course_attr) {
        this.course_attr = course_attr;
    }

    public String getCourse_exammethod() {
        return course_exammethod;
    }

    public void setCourse_exammethod(String course_exammethod) {
        this.course_exammethod = course_exammethod;
    }

    public String getCourse_credit() {
        return course_credit;
    }

    public void setCourse_credit(String course_credit) {
        this.course_credit = course_credit;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getDegree_value() {
        return degree_value;
    }

    public void setDegree_value(String degree_value) {
        this.degree_value = degree_value;
    }
}
