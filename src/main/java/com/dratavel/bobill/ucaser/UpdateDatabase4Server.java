/*
 * Runs the same scores and courses refresh as UpdateData on an AsyncTask worker thread, using a
 * DatabaseHandler from the activity's application context. onPreExecute cancels the task with a
 * toast when no network is available. Otherwise doInBackground dispatches on its first argument,
 * and onPostExecute shows a completion toast and closes the handler.
 */
package com.dratavel.bobill.ucaser;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.crawlMethod.Crawl4Server;
import com.dratavel.bobill.database.Contact;
import com.dratavel.bobill.database.CourseTimetable;
import com.dratavel.bobill.database.DatabaseHandler;

import java.util.List;

import org.json.JSONObject;

/**
 * Class UpdateDatabase4Server用于向服务器请求数据库所需的字段，并更新数据库，
 * 继承自AsyncTask，可实现异步更新
 */


public class UpdateDatabase4Server extends AsyncTask<String, Integer, String> {
    /**
     * Values match UpdateData's flags, so the same strings drive either class; being constant
     * expressions they can serve as switch labels.
     */
    public final String UDT_COURSES_AND_TIMETABLE_SOURCE = "update_courses";
    public final String UDT_SCORES = "update_scores";
    public final String UDT_STARTUP = "update_startup";
    /**
     * Static, so each new task overwrites the context shared by all instances; the application
     * context is stored rather than the activity.
     */
    private static Context context;
    private String flag = null;	    // 用于区分当前运行方式
    private Activity activity;
    private DatabaseHandler db;
    private final UpdateDatabase4Server self = this;

    //构造方法
    public UpdateDatabase4Server(Activity activity) {
        this.activity = activity;
        context = activity.getApplicationContext();

        db = DatabaseHandler.getInstance(context);  // 获取DatabaseHandler的实例
    }

    private void startupCaptureData() {
        updateScores();
        updateCoursesAndTimetableSource();
    }

    private void updateScores() {
        String scores = null;

        /*使用爬虫读取服务器端数据 */
        JSONObject jObj = Crawl4Server.getScore();
        // As in UpdateData, a null or empty result keeps the stored scores.
        scores = JsonParse.parseScores(jObj);
        if (scores == null || scores.equals("")) return;
        //更新数据库
        Contact contact=db.getAllContacts().get(0);
        contact.setScores(scores);                   	// Contact中保存的scores是字符串
        db.updateContact(contact);
    }

    /**
     * As in UpdateData, the first contact is read before crawling and must exist; the raw JSON is
     * saved even when parsing then fails.
     */
    private void updateCoursesAndTimetableSource() {
        // TODO:判断db是否是周数变换之后的返回值
        // 获取当前课程信息字符串

        Contact contact=db.getAllContacts().get(0);

        //从教务系统爬取课程信息列表        获取课程列表
        JSONObject jsonCourses = Crawl4Server.getCourse();
        // A failed crawl keeps the stored courses and timetable.
        if (jsonCourses == null) return;
        // 将课程信息字符串更新到数据库中
        contact.setCourses(jsonCourses.toString());                   // Contact中保存的courses是字符串
        db.updateContact(contact);
        String courses = JsonParse.parseCourses(jsonCourses);

        // 判断返回的courses字符串是否为空，然后将其解析更新到CourseTimetable表单中。
        if(courses!=null){
            // 已有课表信息，全部删除
            if(db.getCourseTimetableCount()>0)
                db.deleteAllCourseTimetable();

            // Reached only after parsing succeeded and old rows were deleted, so the timetable is
            // replaced wholesale.
            List<CourseTimetable> timetables_list = JsonParse.getTimetable4Strs(courses);
            // 添加到CourseTable表单中
            for (CourseTimetable timetable: timetables_list) {
                db.addCourseTimetable(timetable);
            }
        }
    }

    @Override
    protected String doInBackground(String... arg) {
        String result = null;
        // execute must be given at least one argument; it selects the job, and unknown values do
        // nothing.
        flag = arg[0];

        switch (flag){
            case UDT_COURSES_AND_TIMETABLE_SOURCE:
                updateCoursesAndTimetableSource();
                break;
            case UDT_SCORES:
                updateScores();
                break;
            case UDT_STARTUP:
                startupCaptureData();
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(!CommonUtil.isNetConnected(context)){		// 当前无可用网络
            CommonUtil.showToast(context.getApplicationContext(),
                        "网络不可用，UpdateDatabase4Server无法完成更新");
            // Cancelling here makes AsyncTask call onCancelled instead of onPostExecute, so
            // neither the completion toast nor db.close() runs.
            this.cancel(true);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... arg) {
        super.onProgressUpdate(arg);
    }

    @Override
    protected void onPostExecute(String result) {
        CommonUtil.showToast(context.getApplicationContext(), "UpdateDatabase4Server更新完毕");
        // Closes the handler after every finished run; an AsyncTask instance can execute only
        // once, so this handler is not used again by it.
        db.close();
    }
}
