package com.dratavel.bobill.database;

/**
 * Holds one settings record: an int id, a login-time value stored as a String, and an ongoing
 * flag. The two-argument constructor leaves id at 0.
 */
public class Setting {
    //private variables
    private int id;
    private String loginMillis;
    private boolean isOngoing;

    // Empty constructor
    public Setting() {

    }
    // constructor

    public Setting(String loginMillis, boolean isOngoing) {
        this.loginMillis = loginMillis;
        this.isOngoing = isOngoing;
    }

    public Setting(int id, String loginMillis, boolean isOngoing) {
        this.id = id;
        this.loginMillis = loginMillis;
        this.isOngoing = isOngoing;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLoginMillis() {
        return loginMillis;
    }

    public void setLoginMillis(String loginMillis) {
        this.loginMillis = loginMillis;
    }

    public boolean isOngoing() {
        return isOngoing;
    }

    /**
     * Paired with the getter isOngoing, following the usual boolean accessor naming.
     */
    public void setOngoing(boolean ongoing) {
        isOngoing = ongoing;
    }
}
