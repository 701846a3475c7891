/*
 * Mutable score row with order, title, score and credit. All four are stored as strings, so the
 * score and credit are never parsed as numbers here, and each field stays null until set.
 */
package com.dratavel.bobill.adapter;

public class BeanScore {
    private String order;
    private String title;
    private String score;
    private String credit;

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getCredit() {
        return credit;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }
}
