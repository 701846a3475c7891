/*
 * Formats the current time and date from the default Calendar, maps weekday names to indices, and
 * compares dates with now or with each other. getToday writes its parts into static fields shared
 * by every caller before building its text.
 */
package com.dratavel.bobill.commonUtil;

import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyTime {
    /**
     * Values for the getToday flag: SHORTWEEK gives the 周 form, LONGWEEK the 星期 form.
     */
    public static final boolean LONGWEEK =false;
    public static final boolean SHORTWEEK=true;
    private static String mYear;
    private static String mMonth;
    private static String mDay;
    private static String mWeekDay;

    /**
     * 获取时间
     */
    public static String getHM() {
        Calendar c = Calendar.getInstance();
        // Fields are zero-padded on a 24-hour clock, so 9:05 in the morning becomes 09:05.
        String mHour = String.format("%02d", c.get(Calendar.HOUR_OF_DAY));
        String mMinute = String.format("%02d", c.get(Calendar.MINUTE));
        return mHour + ":" + mMinute;
    }

    /**
     * 获取时间
     */
    public static String getHMS() {
        Calendar c = Calendar.getInstance();
        String mHour = String.format("%02d", c.get(Calendar.HOUR_OF_DAY));
        String mMinute = String.format("%02d", c.get(Calendar.MINUTE));
        String mSecond = String.format("%02d", c.get(Calendar.SECOND));
        return mHour + ":" + mMinute + ":" + mSecond;
    }

    public static String getToday(boolean flag) {
        Calendar c = Calendar.getInstance();
        // 获取年月日
        mYear = String.valueOf(c.get(Calendar.YEAR));
        // Calendar months start at 0, hence the + 1; month and day are not zero-padded.
        mMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
        mDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        // 获取星期
        mWeekDay = String.valueOf(c.get(Calendar.DAY_OF_WEEK));

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and this chain maps each to its
        // weekday character.
        if ("1".equals(mWeekDay)) {
            mWeekDay = "天";
        } else if ("2".equals(mWeekDay)) {
            mWeekDay = "一";
        } else if ("3".equals(mWeekDay)) {
            mWeekDay = "二";
        } else if ("4".equals(mWeekDay)) {
            mWeekDay = "三";
        } else if ("5".equals(mWeekDay)) {
            mWeekDay = "四";
        } else if ("6".equals(mWeekDay)) {
            mWeekDay = "五";
        } else if ("7".equals(mWeekDay)) {
            mWeekDay = "六";
        }
        return flag?mYear + "年" + mMonth
                + "月" + mDay + "日"
                + " 周" + mWeekDay:mYear+"年"+mMonth+"月"+mDay+"日"+" 星期"+mWeekDay;
    }

    public static int numWDay(String weekday){
        int wDay = -1;
        // Monday maps to 0 through Sunday to 6; any other text gives -1, and a null weekday throws
        // because a switch on a String dereferences it.
        switch (weekday){
            case "星期一":{
                wDay = 0;
                break;
            }
            case "星期二":{
                wDay = 1;
                break;
            }
            case "星期三":{
                wDay = 2;
                break;
            }
            case "星期四":{
                wDay = 3;
                break;
            }
            case "星期五":{
                wDay = 4;
                break;
            }
            case "星期六":{
                wDay = 5;
                break;
            }
            case "星期日":{
                wDay = 6;
                break;
            }
            default:{
                break;
            }
        }
        return wDay;
    }

    // 时间对比
    public static boolean isDateAfterNow(String date) {
        boolean result = false;
        try{
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String currentDateTime = sdf.format(c.getTime());// 存储当前日期时间
            // Expects date as yyyy-MM-dd; since both strings share that zero-padded layout, plain
            // string comparison orders them in time, so the result stays true until 23:59 of that
            // day.
            String endOfDate = date + " 23:59";
            if (currentDateTime.compareTo(endOfDate) < 0){
                result = true;
            }
        }catch (Exception e){
            Log.e("Mytime: ",e.toString());
        }finally {
            // Returning from finally means any exception is logged and false comes back.
            return result;
        }

    }

    public static boolean isOnSameDay(Timestamp... dates){
        boolean same = false;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        // Every date is compared with the first one's local calendar day; one argument gives true
        // and no arguments throw ArrayIndexOutOfBoundsException.
        String date1 = fmt.format(dates[0]);
        for(Timestamp date:dates){
            if(!fmt.format(date).equals(date1)){
                return same;
            }
        }
        same = true;
        return same;
    }
}
