/*
 * Holds app-wide values in static fields of the Application subclass, so any code can read and set
 * them through static getters and setters without an instance. The values are login state, app
 * key, color flag, current week and term, the user's institute and two public flags. They live
 * only as long as the process and start at their field defaults: null, false, true for is_ongoing,
 * or 5 for the color flag. dp and px conversion helpers use the screen density.
 */
package com.dratavel.bobill.ucaser;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

public class GlobalValue extends Application {
    private static boolean loginState = false;
    private static String appKey = null;
    private static int colorFlag = 5;
    private static String currentWeek = null;
    private static String currentTerm = null;
    public static  boolean is_first_time = false;
    public static boolean is_ongoing = true;
    private  static String user_institute = null;

    public static String getUser_institute() {
        return user_institute;
    }

    public static void setUser_institute(String user_institute) {
        GlobalValue.user_institute = user_institute;
    }
    
    public static String getCurrentTerm() {
        return currentTerm;
    }

    public static void setCurrentTerm(String currentTerm) {
        GlobalValue.currentTerm = currentTerm;
    }

    public static String getCurrentWeek() {
        return currentWeek;
    }

    public static void setCurrentWeek(String currentWeek) {
        GlobalValue.currentWeek = currentWeek;
    }

    public static boolean getState(){
        return loginState;
    }

    public static void setState(boolean s){
        loginState = s;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String key) {
        GlobalValue.appKey = key;
    }

    public static int getColorFlag() {
        return colorFlag;
    }

    public static void setColorFlag(int i) {
        GlobalValue.colorFlag = i;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Multiplies by the screen density and adds 0.5 before the int cast, so positive results round
     * to the nearest pixel: 7dp at density 1.5 gives 10.5 + 0.5 = 11.0, then 11.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Does the inverse, dividing by the density and rounding the same way: 25px at density 2.0
     * gives 12.5 + 0.5 = 13.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
