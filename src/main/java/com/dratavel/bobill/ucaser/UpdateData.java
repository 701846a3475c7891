/*
 * Fetches scores and courses through Crawl4Server and writes them into the local database
 * synchronously on the calling thread, with update() choosing the job by a flag string. Both jobs
 * store results on the first contact from getAllContacts(), so at least one contact must exist.
 * The startup flag runs the scores job, then the courses job.
 */
package com.dratavel.bobill.ucaser;

import android.content.Context;

import com.dratavel.bobill.crawlMethod.Crawl4Server;
import com.dratavel.bobill.database.Contact;
import com.dratavel.bobill.database.CourseTimetable;
import com.dratavel.bobill.database.DatabaseHandler;

import java.util.List;

import org.json.JSONObject;

/**
 * Class UpdateData用于向服务器请求数据库所需的字段，并同步更新数据库
 */


public class UpdateData {
    public final static String UDT_COURSES_AND_TIMETABLE_SOURCE = "update_courses";
    public final static String UDT_SCORES = "update_scores";
    public final static String UDT_STARTUP = "update_startup";


    private String flag = null;	    // 用于区分当前运行方式

    private static void startupCaptureData(Context context) {
        updateScores(context);
        updateCoursesAndTimetableSource(context);
    }

    private static void updateScores(Context context) {
        DatabaseHandler db = com.dratavel.bobill.database.DatabaseHandler.getInstance(context);

        /*使用爬虫读取服务器端数据 */
        JSONObject jObj = Crawl4Server.getScore();
        String scores = JsonParse.parseScores(jObj);
        //更新数据库
        if(scores!=null && !scores.equals("")) {
            // Only a non-empty parsed result overwrites the stored scores; null or empty keeps the
            // old value.
            Contact contact = db.getAllContacts().get(0);
            contact.setScores(scores);                   	// Contact中保存的scores是字符串
            db.updateContact(contact);
        }
    }

    /**
     * Reads the first contact before crawling, so an empty contact list throws even when the crawl
     * would fail anyway; a null crawl result leaves everything unchanged.
     */
    private static void updateCoursesAndTimetableSource(Context context) {
        DatabaseHandler db = com.dratavel.bobill.database.DatabaseHandler.getInstance(context);
        // TODO:判断db是否是周数变换之后的返回值
        // 获取当前课程信息字符串

        Contact contact=db.getAllContacts().get(0);

        //从教务系统爬取课程信息列表        获取课程列表
        JSONObject jsonCourses = Crawl4Server.getCourse();
        if(jsonCourses!=null) {
            // 将课程信息字符串更新到数据库中
            contact.setCourses(jsonCourses.toString());                   // Contact中保存的courses是字符串
            // The raw JSON is saved even if parseCourses then returns null, in which case the
            // timetable table keeps its old rows.
            db.updateContact(contact);
            // 使用JsonParse解析JSON字符串
            String courses = JsonParse.parseCourses(jsonCourses);
            // 判断返回的courses字符串是否为空，然后将其解析更新到CourseTimetable表单中。
            if (courses != null) {
                // 已有课表信息，全部删除
                if(db.getCourseTimetableCount()>0)
                    db.deleteAllCourseTimetable();

                // Reached only after parsing succeeded and old rows were deleted, so the table is
                // rebuilt from scratch and no entries from an older course list remain.
                List<CourseTimetable> timetables_list = JsonParse.getTimetable4Strs(courses);
                // 添加到CourseTable表单中
                for (CourseTimetable timetable : timetables_list) {
                    db.addCourseTimetable(timetable);
                }
            }
        }
    }

    /**
     * A null flag throws NullPointerException from the string switch, unknown flags do nothing,
     * and the result is always null.
     */
    public static String update(Context context, String flag) {
        switch (flag){
            case UpdateData.UDT_COURSES_AND_TIMETABLE_SOURCE:
                updateCoursesAndTimetableSource(context);
                break;
            case UpdateData.UDT_SCORES:
                updateScores(context);
                break;
            case UpdateData.UDT_STARTUP:
                startupCaptureData(context);
                break;
            default:
                break;
        }

        // 注意return的是String类型的数据！
        return null;
    }
}
