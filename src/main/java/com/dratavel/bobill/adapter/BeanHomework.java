/*
 * Mutable record of one homework item: status, start and end time, text and title, all plain
 * strings. Fields stay null until set. Each getter returns whatever was last passed to the
 * matching setter, and the times are not parsed or checked for order.
 */
package com.dratavel.bobill.adapter;

public class BeanHomework {
    private String status;
    private String startTime;
    private String endTime;
    private String text;
    private String title;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
