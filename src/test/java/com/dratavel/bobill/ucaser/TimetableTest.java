/*
 * Checks the timetable fragment opened from the drawer of a signed-in MainActivity. Each stored
 * CourseTimetable row must show in the cell named by its btnId, and a tapped cell opens a detail
 * dialog. The editor dialog checks its five fields, saves a valid course and shows it in its cell.
 * Cells are found through TimetableFragment.kb_btn[row][day], with the fragment looked up again on
 * each read, so text read after a save comes from the screen shown then.
 */
package com.dratavel.bobill.ucaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dratavel.bobill.database.CourseTimetable;
import com.dratavel.bobill.database.DatabaseHandler;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The timetable screen and the add-course editor. */
@RunWith(RobolectricTestRunner.class)
public class TimetableTest {
    @Before
    public void setUp() throws Exception {
        Host.freshApp();
    }

    /**
     * Returns whatever fragment fragment_main holds after the drawer selection and a pump.
     */
    private static Fragment openTimetable(MainActivity a) {
        NavigationView nav = (NavigationView) a.findViewById(R.id.nav_view);
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_timetable));
        Host.pump();
        return a.getFragmentManager().findFragmentById(R.id.fragment_main);
    }

    /** The cell [row][day] of the timetable currently shown. */
    private static String cell(MainActivity a, int row, int day) {
        // Looks up the fragment on every call instead of keeping a view, so it reads the screen
        // shown after any redraw.
        View v = a.getFragmentManager().findFragmentById(R.id.fragment_main).getView();
        return ((TextView) v.findViewById(TimetableFragment.kb_btn[row][day])).getText().toString();
    }

    @Test
    public void drawerShowsEachStoredCourseInItsCellWithDetails() throws Exception {
        MainActivity a = Host.signIn();
        Fragment f = openTimetable(a);
        assertTrue(f instanceof TimetableFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_editor).getVisibility());

        DatabaseHandler db = DatabaseHandler.getInstance(a);
        // Seven rows are stored after sign-in. Each btnId, parsed as an int, is the id of the cell
        // view that must show that class name.
        assertEquals(7, db.getCourseTimetableCount());
        for (CourseTimetable c : db.getAllCourseTimetable()) {
            TextView t = (TextView) f.getView().findViewById(Integer.parseInt(c.get_btnId()));
            assertTrue(c.get_className(), t.getText().toString().contains(c.get_className()));
        }
        // rows: 1-2 -> 0, 3-4 -> 1, 5-6 -> 2, 7-8 -> 3, 9-11 -> 4; days Monday 0 .. Sunday 6
        assertEquals("高级人工智能\n教一楼101", cell(a, 0, 0));
        // The same course also has a Wednesday entry, so one class can fill several cells.
        assertEquals("高级人工智能\n教一楼101", cell(a, 1, 2));
        assertEquals("模式识别\n教二楼202", cell(a, 2, 1));
        assertEquals("计算机体系结构\n教一楼305", cell(a, 0, 3));
        // Row 4 covers lessons 9-11, and column 5 is Saturday.
        assertEquals("中国特色社会主义理论与实践研究\n雁栖湖学园一101", cell(a, 4, 5));
        assertEquals("英语A（听说）\n教二楼101", cell(a, 0, 6));
        assertEquals("", cell(a, 1, 0));

        // Tapping Tuesday's row-2 cell opens a dialog naming the teacher, the weekday and the
        // lessons as "第5-6-7节", so a three-lesson run sits in one cell.
        f.getView().findViewById(TimetableFragment.kb_btn[2][1]).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        String text = shadowOf(d).getMessage().toString();
        assertTrue(text, text.contains("模式识别") && text.contains("李红") && text.contains("星期二")
                && text.contains("第5-6-7节") && text.contains("教二楼202"));
    }

    /**
     * Fills the editor's five fields and taps add. The same dialog is reused across calls, since
     * refused input leaves it open.
     */
    private static void fill(AlertDialog d, String name, String room, String day, String lesson, String weeks) {
        ((EditText) d.findViewById(R.id.editor_name)).setText(name);
        ((EditText) d.findViewById(R.id.editor_room)).setText(room);
        ((EditText) d.findViewById(R.id.editor_weekday)).setText(day);
        ((EditText) d.findViewById(R.id.editor_lesson)).setText(lesson);
        ((EditText) d.findViewById(R.id.editor_weeks)).setText(weeks);
        d.findViewById(R.id.btn_add_new_course).performClick();
        Host.pump();
    }

    @Test
    public void addCourseRefusesBadInputAndShowsAValidOne() throws Exception {
        MainActivity a = Host.signIn();
        openTimetable(a);
        // Recorded so the test can show that a save adds no back stack entry.
        int entries = a.getFragmentManager().getBackStackEntryCount();
        a.findViewById(R.id.btn_editor).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        TextView error = (TextView) d.findViewById(R.id.txt_edit_error);
        DatabaseHandler db = DatabaseHandler.getInstance(a);

        // Each refusal writes its message into txt_edit_error: first an empty weeks field, then a
        // weekday outside 星期一 to 星期日, then five lessons where four is the most.
        fill(d, "数据挖掘", "教五楼501", "星期三", "7-8", "");
        assertEquals("输入框不能为空", error.getText().toString());
        fill(d, "数据挖掘", "教五楼501", "周三", "7-8", "1-16");
        assertEquals("星期只能从星期一到星期日中选择其中一天", error.getText().toString());
        fill(d, "数据挖掘", "教五楼501", "星期三", "5-6-7-8-9", "1-16");
        assertEquals("节次最多不能超过4节，超过后请分拆", error.getText().toString());
        // None of the refused inputs reached the database.
        assertEquals(7, db.getCourseTimetableCount());

        fill(d, "数据挖掘", "教五楼501", "星期三", "5-6-7-8", "1-16");
        assertEquals("添加新课程成功", ShadowToast.getTextOfLatestToast());
        assertEquals(8, db.getCourseTimetableCount());
        // The new row is appended as the eighth, at index 7, after the seven existing ones.
        CourseTimetable added = db.getAllCourseTimetable().get(7);
        assertEquals("数据挖掘", added.get_className());
        assertEquals("星期三", added.get_weekday());
        // Lessons 5-8 map to row 2 and Wednesday to column 2, so btnId is kb_btn[2][2].
        assertEquals(String.valueOf(TimetableFragment.kb_btn[2][2]), added.get_btnId());
        assertEquals("数据挖掘\n教五楼501", cell(a, 2, 2));
        // The new course shows in its cell while the back stack count is unchanged and the editor
        // button stays visible.
        assertEquals(entries, a.getFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_editor).getVisibility());
    }
}
