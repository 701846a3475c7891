/*
 * Mutable record of one courseware file: its directory, file name, size, time and URL, all kept as
 * strings. Every field starts null and is filled through its setter. Nothing here checks or
 * converts the values, so a size or time is stored exactly as given.
 */
package com.dratavel.bobill.adapter;

public class BeanCourseWare {
    private String directory;
    private String filename;
    private String size;
    private String time;
    private String url;

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
