package com.dratavel.bobill.ucaser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.commonUtil.MyTime;
import com.dratavel.bobill.database.CourseTimetable;
import com.dratavel.bobill.database.DatabaseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The weekly timetable: a grid of cells, one row per band of lessons and one column per weekday,
 * filled from the stored courses. While it is shown, MainActivity's add-course button is visible;
 * MainActivity refreshes the screen by pushing a new TimetableFragment and popping it again, so
 * the grid is rebuilt from the database every time the view is created.
 */
public class TimetableFragment extends Fragment {

    /**
     * View ids of the grid cells, indexed [row][day]. Day 0 is Monday .. 6 is Sunday, as
     * MyTime.numWDay gives. Rows are bands of lessons (see recalStartLesson):
     * 0 = lessons 1-2, 1 = 3-4, 2 = 5-6, 3 = 7-8, 4 = 9-11.
     * A stored course's btn_id is the String of one of these ids.
     */
    public static int[][] kb_btn = {
            {R.id.kb_1_1, R.id.kb_1_2, R.id.kb_1_3, R.id.kb_1_4, R.id.kb_1_5, R.id.kb_1_6, R.id.kb_1_7},
            {R.id.kb_2_1, R.id.kb_2_2, R.id.kb_2_3, R.id.kb_2_4, R.id.kb_2_5, R.id.kb_2_6, R.id.kb_2_7},
            {R.id.kb_3_1, R.id.kb_3_2, R.id.kb_3_3, R.id.kb_3_4, R.id.kb_3_5, R.id.kb_3_6, R.id.kb_3_7},
            {R.id.kb_4_1, R.id.kb_4_2, R.id.kb_4_3, R.id.kb_4_4, R.id.kb_4_5, R.id.kb_4_6, R.id.kb_4_7},
            {R.id.kb_5_1, R.id.kb_5_2, R.id.kb_5_3, R.id.kb_5_4, R.id.kb_5_5, R.id.kb_5_6, R.id.kb_5_7}
    };

    /** Background of a cell that holds at least one course. */
    private static final int COLOR_COURSE_CELL = 0xFFBBDEFB;
    /** Background of an empty cell, as in the layout. */
    private static final int COLOR_EMPTY_CELL = 0xFFF7F7F7;

    /** Value stored in the fields the add-course editor does not collect. */
    private static final String NOT_STORED = "#";

    /**
     * Maps a start lesson (1..11, FragmentMain.startTimes) to its row in kb_btn: lessons 1-2 give
     * row 0, 3-4 row 1, 5-6 row 2, 7-8 row 3 and 9-11 row 4. Values out of range are clamped to
     * the first or last row, so kb_btn[recalStartLesson(n)] never throws.
     */
    public static int recalStartLesson(int startLesson) {
        if (startLesson <= 2) return 0;
        if (startLesson >= 9) return kb_btn.length - 1;
        return (startLesson - 1) / 2;
    }

    /**
     * One readable line per stored course, sorted by weekday and start lesson, e.g.
     * "高等数学  星期一 第3-4节  教一楼101". With forDrop, each line ends with "@" + the class number,
     * which SelectCollegeFragment splits off (on the first "@") for the drop request.
     */
    public static String[] showAllMessages(Activity activity, boolean forDrop) {
        List<CourseTimetable> courses = loadSortedCourses(activity);
        String[] result = new String[courses.size()];
        for (int i = 0; i < courses.size(); i++) {
            CourseTimetable course = courses.get(i);
            // "@" is the separator the drop list relies on, so it is kept out of the text part.
            String line = (safe(course.get_className()) + "  " + safe(course.get_weekday()) + " 第"
                    + safe(course.get_lesson()) + "节" + (isStored(course.get_location()) ?
                    "  " + course.get_location() : "")).replace("@", " ");
            if (forDrop) {
                line = line + "@" + safe(course.get_classNO());
            }
            result[i] = line;
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timetable, container, false);

        // The title intent hides the add-course button in MainActivity.routeIntent, so the
        // show_editor intent must be sent after it.
        CommonUtil.sentIntent2SetActionBarTitle(getActivity(), GlobalValue.getCurrentWeek() == null ?
                getString(R.string.app_name) :
                GlobalValue.getCurrentWeek() + "-" + GlobalValue.getCurrentTerm());
        CommonUtil.sentIntentAction(getActivity(), MainActivity.INTENT_ACTION_SHOW_EDITOR);

        fillGrid(view);
        return view;
    }

    /** Puts every stored course into the cell named by its btn_id. */
    private void fillGrid(View view) {
        Map<Integer, List<CourseTimetable>> cells = new HashMap<Integer, List<CourseTimetable>>();
        for (int[] row : kb_btn) {
            for (int id : row) {
                cells.put(id, new ArrayList<CourseTimetable>());
            }
        }

        for (CourseTimetable course : loadSortedCourses(getActivity())) {
            Integer cellId = cellIdOf(course);
            if (cellId != null) {
                cells.get(cellId).add(course);
            }
        }

        for (int[] row : kb_btn) {
            for (int id : row) {
                TextView cell = (TextView) view.findViewById(id);
                if (cell == null) continue;
                final List<CourseTimetable> inCell = cells.get(id);
                if (inCell.isEmpty()) {
                    cell.setText("");
                    cell.setBackgroundColor(COLOR_EMPTY_CELL);
                    cell.setOnClickListener(null);
                    cell.setClickable(false);
                } else {
                    StringBuilder text = new StringBuilder();
                    for (CourseTimetable course : inCell) {
                        if (text.length() > 0) text.append("\n\n");
                        text.append(safe(course.get_className()));
                        if (isStored(course.get_location())) {
                            text.append("\n").append(course.get_location());
                        }
                    }
                    cell.setText(text.toString());
                    cell.setBackgroundColor(COLOR_COURSE_CELL);
                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCourseDetails(inCell);
                        }
                    });
                }
            }
        }
    }

    /**
     * The cell id held by the course's btn_id. If btn_id is not one of the grid's ids (for example
     * one stored by a build whose R.id values differ), the cell is computed again from the weekday
     * and lessons; null when neither works.
     */
    private static Integer cellIdOf(CourseTimetable course) {
        try {
            int id = Integer.parseInt(course.get_btnId().trim());
            if (isGridId(id)) return id;
        } catch (RuntimeException e) {
            // a missing or non-numeric btn_id: fall back to weekday and lessons
        }
        try {
            int id = Integer.parseInt(JsonParse.getBtnID(course.get_weekday().trim(), course.get_lesson()));
            if (isGridId(id)) return id;
        } catch (RuntimeException e) {
            // unknown weekday or unreadable lesson: the course cannot be placed
        }
        return null;
    }

    private static boolean isGridId(int id) {
        for (int[] row : kb_btn) {
            for (int cellId : row) {
                if (cellId == id) return true;
            }
        }
        return false;
    }

    /** An AlertDialog with the details of the course(s) in a tapped cell. */
    private void showCourseDetails(List<CourseTimetable> courses) {
        if (getActivity() == null || courses.isEmpty()) return;
        StringBuilder message = new StringBuilder();
        for (CourseTimetable course : courses) {
            if (message.length() > 0) message.append("\n\n");
            message.append("课程名：").append(safe(course.get_className()));
            if (isStored(course.get_teacherName())) {
                message.append("\n任课教师：").append(course.get_teacherName());
            }
            message.append("\n星期：").append(safe(course.get_weekday()));
            message.append("\n节次：第").append(safe(course.get_lesson())).append("节");
            message.append("\n周次：").append(safe(course.get_weeks()));
            message.append("\n地点：").append(safe(course.get_location()));
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(courses.size() == 1 ? safe(courses.get(0).get_className()) : "课程详情")
                .setMessage(message.toString())
                .setPositiveButton("确定", null)
                .show();
    }

    /** All stored courses, ordered by weekday (Monday first) and then by start lesson. */
    private static List<CourseTimetable> loadSortedCourses(Activity activity) {
        List<CourseTimetable> courses = new ArrayList<CourseTimetable>();
        if (activity == null) return courses;
        DatabaseHandler db = DatabaseHandler.getInstance(activity);
        List<CourseTimetable> stored = db.getAllCourseTimetable();
        db.close();
        if (stored != null) courses.addAll(stored);
        Collections.sort(courses, new Comparator<CourseTimetable>() {
            @Override
            public int compare(CourseTimetable a, CourseTimetable b) {
                int byDay = compareInts(dayOf(a), dayOf(b));
                return byDay != 0 ? byDay : compareInts(startLessonOf(a), startLessonOf(b));
            }
        });
        return courses;
    }

    private static int compareInts(int a, int b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    /** 0 (Monday) .. 6 (Sunday); unknown weekdays sort last. */
    private static int dayOf(CourseTimetable course) {
        int day = course.get_weekday() == null ? -1 : MyTime.numWDay(course.get_weekday().trim());
        return day < 0 ? Integer.MAX_VALUE : day;
    }

    /** The first lesson number; unreadable lessons sort last. */
    private static int startLessonOf(CourseTimetable course) {
        try {
            return Integer.parseInt(course.get_lesson().split("-")[0].trim());
        } catch (RuntimeException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static boolean isStored(String value) {
        return value != null && !value.trim().isEmpty() && !value.trim().equals(NOT_STORED);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
