/*
 * Holds one news item's title, link and time. Only the link can be changed after construction, and
 * the time has no getter.
 */
package com.dratavel.bobill.crawlMethod;

public class News {
    private String title;
    private String href;
    private String time;

    public News(String title, String href, String time) {
        this.title = title;
        this.href = href;
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
