/*
 * Converts the server's JSON course table and score list into strings joined by delimiters, and
 * turns a course string back into CourseTimetable rows. parseCourses visits the weekday keys in a
 * fixed order, Monday to Sunday. It calls getCourseByWeekday for each day that is present and
 * joins the days with "%". Within a day, courses are joined with "@" and fields with "=".
 * getTimetable4Strs reverses that layout, splits each course's lessons into bands and gets each
 * row's button id from getBtnID, which relies on MyTime.numWDay and TimetableFragment. parseScores
 * builds a separate string that reuses "@" between records and "%" between fields.
 */
package com.dratavel.bobill.ucaser;

import android.util.Log;

import com.dratavel.bobill.commonUtil.MyTime;
import com.dratavel.bobill.database.CourseTimetable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParse {

    /**
     * These delimiters are shared by the writers here and by getTimetable4Strs as the reader, so
     * changing one changes both sides. None of them may appear inside a field value.
     */
    public static final String SPLIT_COURSE = "@";
    public static final String SPLIT_ITEM = "=";
    public static final String SPLIT_DAY = "%";
    public static final String SPLIT_WEEKDAY = "#";
    /**
     * These weekday names are both the keys looked up in "courseTable" and the prefix written
     * before "#". getBtnID later passes that prefix to MyTime.numWDay.
     */
    public static final String MON = "星期一";
    public static final String TUE = "星期二";
    public static final String WED = "星期三";
    public static final String THU = "星期四";
    public static final String FRI = "星期五";
    public static final String SAT = "星期六";
    public static final String SUN = "星期日";

    /**
     * Returns null when Status is not "OK", when no weekday key is present, or when an exception
     * occurs before the first day is added. The null check in each block keeps a "%" from leading
     * the string. For example, with only Monday and Wednesday present the result is
     * "星期一#...%星期三#...".
     */
    public static String parseCourses(JSONObject jsonCourses) {
        String result = null;
        try {
            // A missing "Status" key makes getString throw JSONException, which the catch below
            // logs, and null is returned.
            if (jsonCourses.getString("Status").equals("OK")) {
                JSONObject Courses = jsonCourses.getJSONObject("courseTable");
                if (Courses.has(MON)) {
                    if (result == null) {
                        result = getCourseByWeekday(Courses, MON);
                    } else {
                        result = result + SPLIT_DAY + getCourseByWeekday(Courses, MON);
                    }
                }
                if (Courses.has(TUE)) {
                    if (result == null) {
                        result = getCourseByWeekday(Courses, TUE);
                    } else {
                        result = result + SPLIT_DAY + getCourseByWeekday(Courses, TUE);
                    }
                }
                if (Courses.has(WED)) {
                    if (result == null) {
                        result = getCourseByWeekday(Courses, WED);
                    } else {
                        result = result + SPLIT_DAY + getCourseByWeekday(Courses, WED);
                    }
                }
                if (Courses.has(THU)) {
                    if (result == null) {
                        result = getCourseByWeekday(Courses, THU);
                    } else {
                        result = result + SPLIT_DAY + getCourseByWeekday(Courses, THU);
                    }
                }
                if (Courses.has(FRI)) {
                    if (result == null) {
                        result = getCourseByWeekday(Courses, FRI);
                    } else {
                        result = result + SPLIT_DAY + getCourseByWeekday(Courses, FRI);
                    }
                }
                if (Courses.has(SAT)) {
                    if (result == null) {
                        result = getCourseByWeekday(Courses, SAT);
                    } else {
                        result = result + SPLIT_DAY + getCourseByWeekday(Courses, SAT);
                    }
                }
                if (Courses.has(SUN)) {
                    if (result == null) {
                        result = getCourseByWeekday(Courses, SUN);
                    } else {
                        result = result + SPLIT_DAY + getCourseByWeekday(Courses, SUN);
                    }
                }
                Log.i("getCourse: ", result);
            } else {
                // The "Report" text is only logged; the caller still gets null for a non-OK
                // response.
                Log.i("getCourse: ", jsonCourses.getString("Report"));
            }
        } catch (JSONException e) {
            Log.e("getCourse: ", "unexpected JSON exception", e);
        } catch (Throwable e) {
        }
        return result;
    }


    /**
     * Builds "weekday#course@course", where each course has ten "="-joined fields in the index
     * order that getTimetable4Strs reads. An empty day array yields just "weekday#", which the
     * reader skips. If a field is missing, the exception ends the loop and the partial text is
     * returned. If course 0 fails, that text is "weekday#". If a later course fails, it ends with
     * "@".
     */
    public static String getCourseByWeekday(JSONObject Courses, String weekday) {
        String temp = weekday + SPLIT_WEEKDAY;
        try {
            JSONArray coursesByDay = Courses.getJSONArray(weekday);
            for (int i = 0; i < coursesByDay.length(); i++) {
                // "@" is written before every course except the first, so there is never a
                // trailing separator.
                if (i > 0) {
                    temp = temp + SPLIT_COURSE;
                }
                JSONObject course = coursesByDay.getJSONObject(i);
                String classNO = course.getString("classNO");
                String className = course.getString("className");
                String weeks = course.getString("weeks");
                JSONArray lessons = course.getJSONArray("lesson");
                String lesson = "";
                // Lesson array entries are trimmed and joined with "-", so [3, 4] becomes "3-4".
                // getBtnID and the band split read this string back by splitting on "-".
                for (int j = 0; j < lessons.length(); j++) {
                    if (j > 0) {
                        lesson = lesson + "-";
                    }
                    lesson = lesson + lessons.get(j).toString().trim();
                }
                String location = course.getString("location");
                JSONObject courseDetail = course.getJSONObject("courseDetail");
                String classPeriod = courseDetail.getString("classPeriod");
                String isDgrCourse = courseDetail.getString("isDegrCourse");
                String classCredit = courseDetail.getString("classCredit");
                String examMethod = courseDetail.getString("examMethod");
                String teacherName = courseDetail.getString("teacherName");
                // The field order here must match the infos[0..9] indexes in getTimetable4Strs.
                String temp_str = classNO + SPLIT_ITEM + className + SPLIT_ITEM + weeks + SPLIT_ITEM + lesson + SPLIT_ITEM + location + SPLIT_ITEM + classPeriod + SPLIT_ITEM + isDgrCourse + SPLIT_ITEM + classCredit + SPLIT_ITEM + examMethod + SPLIT_ITEM + teacherName;
                temp = temp + temp_str;
            }
        } catch (JSONException e) {
            Log.e("requestByPost", "unexpected JSON exception", e);
        } catch (Throwable e) {
        }

        return temp;
    }


    //课表转换函数，生成格式：星期一#***@***@*** % 星期二#***@***@*** % 星期三#***@***@*** % 星期四#***@***@*** % 星期五#***@***@***
// idx:       0           1       2        3       4       5          6           7             8           9
// Format: classNO = className = weeks = lesson = location = classPeriod = isDgrCourse = classCredit = examMethod = teacherName
    public static List<CourseTimetable> getTimetable4Strs(String courses) {

        // Nothing here is caught, so a day segment without text after "#" or a course with fewer
        // than ten fields throws an index exception to the caller. A non-numeric lesson throws
        // NumberFormatException the same way.
        List<CourseTimetable> result = new ArrayList<CourseTimetable>();
        // The string is split on "%", "#", "@" and "=" in turn, so any field text containing one
        // of these shifts every later index; a day with no courses yields "星期一#" and is skipped.
        String strs_course[] = courses.split(SPLIT_DAY);
        for (int i = 0; i < strs_course.length; i++) {
            if (strs_course[i].endsWith(SPLIT_WEEKDAY)) continue;
            // The part before "#" is the weekday and the part after it is the "@"-joined course
            // list.
            String weekday = strs_course[i].split(SPLIT_WEEKDAY)[0];
            String coursesByDay[] = strs_course[i].split(SPLIT_WEEKDAY)[1].split(SPLIT_COURSE);

            for (int j = 0; j < coursesByDay.length; j++) {
                String infos[] = coursesByDay[j].split(SPLIT_ITEM);
                String classNO = infos[0];
                String className = infos[1];
                String weeks = infos[2];
                String lesson = infos[3];
                String location = infos[4];
                String classPeriod = infos[5];
                String isDgrCourse = infos[6];
                String classCredit = infos[7];
                String examMethod = infos[8];
                String teacherName = infos[9];

                // This id covers the whole lesson string and is used only by the single-lesson
                // branch. The multi-lesson branch computes a new id for each band.
                String btn_id = getBtnID(weekday, lesson);
                // A single lesson such as "7" gives an array of length one and goes straight to
                // the else branch without banding.
                String[] lesson_split = lesson.trim().split("-");

                //也许有的课包括了第4与第5节或是第8与第9节，要格外处理
                List<String> lesson_arrays = new ArrayList<String>();
                // Lesson lists are split into bands 1-4, 5-8 and 9 and up, e.g. "3-4-5-6-7"
                // becomes "3-4" and "5-6-7", and "4-5" becomes "4" and "5", one CourseTimetable
                // each, each with the btn_id of its own first lesson.
                if (lesson_split.length > 1) {

                    // Each of the three passes keeps the numbers in its range (below 5, 5 to 8,
                    // above 8) in their original order and follows each with "-". For example,
                    // "8-9-10" gives "8" from the second pass and "9-10" from the third. Numbers
                    // are written back from ints, so padded text such as " 03" becomes "3".
                    String lesson_cut = "";
                    int k;
                    for (k = 0; k < lesson_split.length; k++) {
                        int temp = Integer.parseInt(lesson_split[k].trim());
                        if (temp < 5) {
                            lesson_cut += temp;
                            lesson_cut += "-";
                        }

                    }
                    // The empty check avoids substring(0, -1) when no lesson falls in the band.
                    // Otherwise the substring removes the trailing "-".
                    if (!lesson_cut.equals("")) {
                        lesson_arrays.add(lesson_cut.substring(0, lesson_cut.length() - 1));
                    }

                    lesson_cut = "";
                    for (k = 0; k < lesson_split.length; k++) {
                        int temp = Integer.parseInt(lesson_split[k].trim());
                        if (temp > 4 && temp < 9) {
                            lesson_cut += temp;
                            lesson_cut += "-";
                        }
                    }
                    if (!lesson_cut.equals("")) {
                        lesson_arrays.add(lesson_cut.substring(0, lesson_cut.length() - 1));
                    }

                    lesson_cut = "";
                    for (k = 0; k < lesson_split.length; k++) {
                        int temp = Integer.parseInt(lesson_split[k].trim());
                        if (temp > 8) {
                            lesson_cut += temp;
                            lesson_cut += "-";
                        }
                    }
                    if (!lesson_cut.equals("")) {
                        lesson_arrays.add(lesson_cut.substring(0, lesson_cut.length() - 1));
                    }
                    // Every band gets its own row with the same course data, and each row's button
                    // id comes from the first lesson of that band.
                    for (int n = 0; n < lesson_arrays.size(); n++) {
                        result.add(new CourseTimetable(getBtnID(weekday, lesson_arrays.get(n)), classNO, className, weeks, lesson_arrays.get(n), location, classPeriod, isDgrCourse, classCredit, examMethod, teacherName, weekday));
                    }
                } else {
                    result.add(new CourseTimetable(btn_id, classNO, className, weeks, lesson, location, classPeriod, isDgrCourse, classCredit, examMethod, teacherName, weekday));
                }

            }
        }

        return result;
    }

    //由星期与起始节次计算课表按钮id
    public static String getBtnID(String weekday, String lesson) {
        // Takes the first number of the "-"-joined lessons, passes it through
        // TimetableFragment.recalStartLesson, and uses the result with the weekday index to look
        // up TimetableFragment.kb_btn. The int found there is returned as a string.
        int dayNum = MyTime.numWDay(weekday);
        int startLesson = Integer.valueOf(lesson.split("-")[0].trim());
        startLesson = TimetableFragment.recalStartLesson(startLesson);
        int result = TimetableFragment.kb_btn[startLesson][dayNum];
        return String.valueOf(result);
    }

    //成绩转换函数，生成格式：***%***%***@***%***%***@***%***%***@***%***%***……
    // idx:       0        1        2
    // Format: course  %  score  % credit
    public static String parseScores(JSONObject jObj) {
        // Returns null on a non-OK status or on an exception before the next line runs. An OK
        // response with an empty "Scores" array returns "". Two records give "A%90%3@B%85%2".
        String result = null;
        try {
            if (jObj.getString("Status").equals("OK")) {
                // Setting result to "" here separates "OK with no scores" from a failure, which
                // stays null.
                result = "";
                JSONArray Scores = jObj.getJSONArray("Scores");
                for (int i = 0; i < Scores.length(); i++) {
                    if (i > 0) {
                        result = result + SPLIT_COURSE;
                    }
                    String course = Scores.getJSONObject(i).getString("course");
                    String score = Scores.getJSONObject(i).getString("score");
                    String credit = Scores.getJSONObject(i).getString("credit");
                    // If a later record fails, the exception leaves the string as built so far,
                    // possibly ending with "@".
                    result = result + course + SPLIT_DAY + score + SPLIT_DAY + credit;
                }
                Log.i("getScore", result);
            } else {
                Log.i("getScore", jObj.getString("Report"));
            }
        } catch (JSONException e) {
            Log.e("getScore: ", "unexpected JSON exception", e);
        } catch (Throwable e) {
        }
        return result;
    }
}
