/*
 * Gathers static helpers shared by the Android screens: dialogs and toasts, a network check, list
 * and string utilities, a storage permission request and a reflective change to the drawer's swipe
 * edge. Navigation helpers replace fragments and push back-stack entries named with the FRAGMENT_
 * constants, and setActionBarTitle later reads those names back to pick a title. Title and toast
 * requests go through intents that start MainActivity with an action and extras, so an existing
 * MainActivity instance receives them.
 */
package com.dratavel.bobill.commonUtil;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.dratavel.bobill.ucaser.CourseInAll;
import com.dratavel.bobill.ucaser.GlobalValue;
import com.dratavel.bobill.ucaser.MainActivity;
import com.dratavel.bobill.ucaser.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommonUtil {

    /**
     * Used as back-stack entry names passed to fragment2fragment and matched in setActionBarTitle;
     * FRAGMENT_COURSEWARE has no case there, so its entry leaves the title unchanged.
     */
    public static final String FRAGMENT_MAIN = "FragmentMain";
    public static final String FRAGMENT_SCORE = "ScoreFragment";
    public static final String FRAGMENT_TIMETABLE = "TimetableFragment";
    public static final String FRAGMENT_LECTURE = "LectureFragment";
    public static final String FRAGMENT_NOTE = "NoteFragment";
    public static final String FRAGMENT_HOMEWORK = "HomeworkFragment";
    public static final String FRAGMENT_SELECT_COLLEGE = "SelectCollegeFragment";
    public static final String FRAGMENT_ACCESS = "AccessFragment";
    public static final String FRAGMENT_SELECT_COURSE = "SelectCourseFragment";
    public static final String FRAGMENT_COURSEWARE = "CourseWareFragment";

    /**
     * Math.random() is below 1 and the cast truncates, so positive max gives 0 to max - 1: for max
     * 10 a draw of 0.999 gives 9, and max 0 always gives 0.
     */
    public static int getRandom(int max) {
        return (int) (Math.random() * max);
    }

    public static ProgressDialog getProcessDialog(Context context, String tips) {
        // Only builds the dialog; the caller must show and later dismiss it, and the Back key
        // cannot close it.
        ProgressDialog dialog = new ProgressDialog(context);

        dialog.setMessage(tips);

        dialog.setCancelable(false);// 设置是否可以通过点击Back键取消

        return dialog;
    }

    public static void showDialog(Context context, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("信息提示");

        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        alertDialog.show();

    }

    /**
     * Same as the one-argument form but with a caller-given title; the single positive button only
     * dismisses.
     */
    public static void showDialog(Context context, String message, String title) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);

        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        alertDialog.show();

    }

    public static boolean isNetConnected(Context context) {
        // With a null context no check runs and true is returned; otherwise the answer comes only
        // from the active network info, false when there is none.
        boolean status = true;
        if (context != null) {
//            获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
//            获取Networkinfo对象
            NetworkInfo nwInfo = manager.getActiveNetworkInfo();
            if (nwInfo != null && nwInfo.isConnectedOrConnecting()) {
                return true;
            } else {
                return false;
            }
        }
        return status;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    // 在list集合中删除相同元素
    public static List<String> deleteSameNum(List<String> list) {
        // Deduplicates through a HashSet, so each distinct string appears once but in hash order,
        // not input order: [b, a, b] returns a and b in unspecified order.
        Set<String> myset = new HashSet<String>();
        for (int i = 0; i < list.size(); i++) {
            myset.add(list.get(i));
        }
        List<String> myList = new ArrayList<String>();
        for (String num : myset) {
            myList.add(num);
        }
        return myList;
    }

    public static void sentIntentAction(Context context, String action) {
        // CLEAR_TOP with SINGLE_TOP removes activities above an existing MainActivity and delivers
        // this intent to it instead of creating a new one; the action string is what the receiving
        // side has to check.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void sentIntentAction(Context context, String action, String put_extra, String put_extra_value) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(put_extra, put_extra_value);
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Sends action actionbar_title with the text under extra key title; every title change from
     * setActionBarTitle goes through here.
     */
    public static void sentIntent2SetActionBarTitle(Context context, String title) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("actionbar_title");
        intent.putExtra("title", title);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void sentIntent2ShowToast(Context context, String msg) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("show_toast");
        intent.putExtra("msg", msg);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    // 从一个fragment跳转到新的fragment,并在返回栈添加名称为flag的栈,这样可以从newFragment返回原来的fragment
    public static void fragment2fragment(Activity activity, int oldFragmentLayout, Fragment newFragment, String flag) {
        // replace removes whatever is in the container before adding newFragment, and the named
        // back-stack entry lets Back undo it; commit schedules the transaction rather than running
        // it at once.
        android.app.FragmentManager manager = activity.getFragmentManager();
        android.app.FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(oldFragmentLayout, newFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);// 设置打开效果
        transaction.addToBackStack(flag);
        transaction.commit();
    }

    // 在R.id.fragment_main中换成新的fragment,并加入无名称的返回栈
    public static void fragment2fragment(Activity activity, int oldFragmentLayout, Fragment newFragment) {
        android.app.FragmentManager manager = activity.getFragmentManager();
        android.app.FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragment_main, newFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);// 设置打开效果
        // The entry has no name, so when setActionBarTitle reads it getName() is null and no title
        // is sent.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public static void setActionBarTitle(Activity activity) {
        String fragmentName;
        // Reads the entry just below the newest one: with 3 entries index is 1; with fewer than 2
        // entries the main title is used.
        int index = activity.getFragmentManager().getBackStackEntryCount() - 2;
        if (index < 0) {
            fragmentName = FRAGMENT_MAIN;
        } else {
            android.app.FragmentManager.BackStackEntry backEntry = activity.getFragmentManager().getBackStackEntryAt(index);
            fragmentName = backEntry.getName();
        }
        // Unnamed entries, such as those from the three-argument fragment2fragment, leave the
        // title as it is.
        if (fragmentName == null) {
            return;
        }
        switch (fragmentName) {
            case FRAGMENT_MAIN:
                // When the current week is unknown the app name is shown; otherwise week and term
                // are joined by a hyphen.
                CommonUtil.sentIntent2SetActionBarTitle(activity, GlobalValue.getCurrentWeek() == null ? activity.getString(R.string.app_name) :
                    GlobalValue.getCurrentWeek() + "-" + GlobalValue.getCurrentTerm());
                break;
            case FRAGMENT_TIMETABLE:
                CommonUtil.sentIntent2SetActionBarTitle(activity, GlobalValue.getCurrentWeek() == null ? activity.getString(R.string.app_name) :
                    GlobalValue.getCurrentWeek() + "-" + GlobalValue.getCurrentTerm());
                break;
            case FRAGMENT_ACCESS:
                CommonUtil.sentIntent2SetActionBarTitle(activity, activity.getString(R.string.access_fragment));
                break;
            case FRAGMENT_SCORE:
                CommonUtil.sentIntent2SetActionBarTitle(activity, activity.getString(R.string.score_fragment));
                break;
            case FRAGMENT_LECTURE:
                CommonUtil.sentIntent2SetActionBarTitle(activity, activity.getString(R.string.lecture_fragment));
                break;
            case FRAGMENT_NOTE:
                CommonUtil.sentIntent2SetActionBarTitle(activity, activity.getString(R.string.note));
                break;
            case FRAGMENT_HOMEWORK:
                CommonUtil.sentIntent2SetActionBarTitle(activity, activity.getString(R.string.homework));
                break;
            case FRAGMENT_SELECT_COLLEGE:
                CommonUtil.sentIntent2SetActionBarTitle(activity, activity.getString(R.string.select_college_fragment));
                break;
            case FRAGMENT_SELECT_COURSE:
                CommonUtil.sentIntent2SetActionBarTitle(activity, activity.getString(R.string.select_course_fragment));
                break;

        }
    }

    // 秋、春、夏区分
    public static List<CourseInAll> sortByTerm(List<CourseInAll> list) {
        // Output starts with a placeholder entry, then summer, spring and autumn courses, chosen
        // by the last two characters of each title; titles ending in anything else are dropped,
        // and a title shorter than two characters throws. Example: [A秋季, B夏季, C春季, D] gives
        // [placeholder, B夏季, C春季, A秋季].
        List<CourseInAll> sortedList = new ArrayList<>();
        sortedList.add(new CourseInAll("0","0","-----请选择课程-----"));
        for(CourseInAll courseInAll:list){
            if(courseInAll.getTitle().substring(courseInAll.getTitle().length() - 2).equals("夏季")){
                sortedList.add(courseInAll);
            }
        }
        for(CourseInAll courseInAll:list){
            if(courseInAll.getTitle().substring(courseInAll.getTitle().length() - 2).contains("春季")){
                sortedList.add(courseInAll);
            }
        }
        for(CourseInAll courseInAll:list){
            if(courseInAll.getTitle().substring(courseInAll.getTitle().length() - 2).contains("秋季")){
                sortedList.add(courseInAll);
            }
        }
        return sortedList;
    }

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void verifyStoragePermissions(Activity activity) {

        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only write permission is checked, but read and write are requested together; the answer
        // arrives in the activity's onRequestPermissionsResult with code REQUEST_EXTERNAL_STORAGE.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    public static boolean checkChar(char ch){
        // Counts the character's bytes in the platform default charset; on Android that is UTF-8,
        // so only characters up to U+007F give one byte and return true.
        return (ch + "").getBytes().length == 1;
    }

    public static boolean checkStringHasChinese(String string){
        // Any character that encodes to more than one byte counts, so accented Latin letters also
        // return true; null and empty strings return false.
        boolean result = false;
        if(string != null){
            for(int i = 0;i < string.length();i ++){
                if(!checkChar(string.charAt(i))){
                    result = true;
                    return result;
                }
            }
        }
        return result;
    }

    public static String link2StringWithSimilar(String father1,String father2){
        String result;
        // Tries suffixes of father1 from longest to shortest and cuts the first one found anywhere
        // in father2; i stops before the last index, so a one-character overlap is never removed.
        // Example: for abcd and cdef, abcd and bcd are not found but cd is, giving ab + cdef =
        // abcdef.
        for(int i = 0;i < father1.length() - 1;i ++){
            // 去掉father1末尾与father2重叠的部分再拼接
            if(father2.contains(father1.substring(i))){
                result=father1.substring(0, i)+father2;
                return result;
            }

        }
        // Reached when no overlap of two or more characters exists, or father1 is shorter than two
        // characters.
        result=father1+father2;
        return result;

    }

    // 通过反射放大抽屉左侧可拖出的边缘宽度
    public static void setDrawerLeftEdgeSize(Activity activity, DrawerLayout drawerLayout, float displayWidthPercentage) {
        if (activity == null || drawerLayout == null) return;
        // Both fields are private to the support-library classes, so they are reached by
        // reflection; any lookup or access failure is swallowed and the edge width stays as it
        // was.
        try {
            // 找到 ViewDragHelper 并设置 Accessible 为true
            Field leftDraggerField = drawerLayout.getClass().getDeclaredField("mLeftDragger");
            leftDraggerField.setAccessible(true);
            ViewDragHelper leftDragger = (ViewDragHelper) leftDraggerField.get(drawerLayout);

            // 找到 edgeSizeField 并设置 Accessible 为true
            Field edgeSizeField = leftDragger.getClass().getDeclaredField("mEdgeSize");
            edgeSizeField.setAccessible(true);
            int edgeSize = edgeSizeField.getInt(leftDragger);

            // 设置新的边缘大小
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Only widens the edge: a 1080-pixel-wide screen with 0.3 gives 324, so a current edge
            // of 40 becomes 324, while a larger current edge is kept.
            edgeSizeField.setInt(leftDragger, Math.max(edgeSize, (int) (dm.widthPixels * displayWidthPercentage)));
        } catch (Exception e){}
    }


}
