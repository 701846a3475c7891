/*
 * Builds the weekly timetable screen. Each stored course is placed into the table cell whose view
 * id is kept in its btn_id, and tapping a cell shows the details of every course in it. Static
 * helpers map a starting lesson to a table row and list all courses as one-line strings.
 */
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
import com.dratavel.bobill.database.CourseTimetable;
import com.dratavel.bobill.database.DatabaseHandler;

import java.util.List;

/**
 * 课程表：每行一段节次、每列一天的表格，由数据库中的课程填充
 */
public class TimetableFragment extends Fragment {

    /**
     * 表格单元的id，[行][星期]：星期0为周一..6为周日（MyTime.numWDay），
     * 行0..4依次为第1-2、3-4、5-6、7-8、9-11节；课程的btn_id即其单元id的字符串
     */
    public static int[][] kb_btn = {
            {R.id.kb_1_1, R.id.kb_1_2, R.id.kb_1_3, R.id.kb_1_4, R.id.kb_1_5, R.id.kb_1_6, R.id.kb_1_7},
            {R.id.kb_2_1, R.id.kb_2_2, R.id.kb_2_3, R.id.kb_2_4, R.id.kb_2_5, R.id.kb_2_6, R.id.kb_2_7},
            {R.id.kb_3_1, R.id.kb_3_2, R.id.kb_3_3, R.id.kb_3_4, R.id.kb_3_5, R.id.kb_3_6, R.id.kb_3_7},
            {R.id.kb_4_1, R.id.kb_4_2, R.id.kb_4_3, R.id.kb_4_4, R.id.kb_4_5, R.id.kb_4_6, R.id.kb_4_7},
            {R.id.kb_5_1, R.id.kb_5_2, R.id.kb_5_3, R.id.kb_5_4, R.id.kb_5_5, R.id.kb_5_6, R.id.kb_5_7}
    };

    //由起始节次得到所在的行
    public static int recalStartLesson(int startLesson) {
        // Lessons pair up by integer division: start 1 or 2 gives row 0, and 5 gives row 2. Start
        // 9 gives 8/2=4 and 11 gives 10/2=5, clamped to 4, so any later start stays on the last
        // row instead of running past the array. Start 0 also gives row 0, since Java division
        // truncates toward zero.
        return Math.min((startLesson - 1) / 2, kb_btn.length - 1);
    }

    //每门课一行；退课时在其后加上"@课程编号"
    public static String[] showAllMessages(Activity activity, boolean forDrop) {
        DatabaseHandler db = DatabaseHandler.getInstance(activity);
        List<CourseTimetable> courses = db.getAllCourseTimetable();
        // The shared handler is closed right after the read; the next caller reopens it.
        db.close();
        String[] result = new String[courses.size()];
        for (int i = 0; i < courses.size(); i++) {
            CourseTimetable course = courses.get(i);
            // Rows follow database id order. With forDrop true, each line ends with "@" and the
            // class number; otherwise it ends with the location.
            result[i] = course.get_className() + " " + course.get_weekday() + " 第" + course.get_lesson()
                    + "节 " + course.get_location() + (forDrop ? "@" + course.get_classNO() : "");
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timetable, container, false);
        // 设置标题会隐藏添加课程按钮，所以之后再显示它
        CommonUtil.sentIntent2SetActionBarTitle(getActivity(), GlobalValue.getCurrentWeek() == null ?
                getString(R.string.app_name) : GlobalValue.getCurrentWeek() + "-" + GlobalValue.getCurrentTerm());
        CommonUtil.sentIntentAction(getActivity(), MainActivity.INTENT_ACTION_SHOW_EDITOR);

        DatabaseHandler db = DatabaseHandler.getInstance(getActivity());
        for (CourseTimetable course : db.getAllCourseTimetable()) {
            // btn_id is parsed back into a view id, and a non-numeric value throws
            // NumberFormatException. An id that is not in this layout gives null, and the course
            // is skipped.
            TextView cell = (TextView) view.findViewById(Integer.parseInt(course.get_btnId()));
            if (cell == null) continue;
            // Several courses may share a cell, so later ones are appended after a newline. Their
            // details are chained in the tag, separated by a blank line, and the dialog shows the
            // whole tag.
            cell.append((cell.length() > 0 ? "\n" : "") + course.get_className() + "\n" + course.get_location());
            cell.setBackgroundColor(0xFFBBDEFB);
            String details = "课程名：" + course.get_className() + "\n任课教师：" + course.get_teacherName()
                    + "\n星期：" + course.get_weekday() + "\n节次：第" + course.get_lesson() + "节\n周次："
                    + course.get_weeks() + "\n地点：" + course.get_location();
            cell.setTag(cell.getTag() == null ? details : cell.getTag() + "\n\n" + details);
            // Setting a listener again for another course in the same cell just replaces an
            // identical one.
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity()).setTitle("课程详情")
                            .setMessage((String) v.getTag()).setPositiveButton("确定", null).show();
                }
            });
        }
        // Closed only after the loop, because the list was read before any cell was filled.
        db.close();
        return view;
    }
}
