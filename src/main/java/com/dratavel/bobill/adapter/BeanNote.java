/*
 * Mutable note record holding a date, text and title as strings; each field stays null until its
 * setter is called.
 */
package com.dratavel.bobill.adapter;

public class BeanNote {
    private String date;
    private String text;
    private String title;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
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
