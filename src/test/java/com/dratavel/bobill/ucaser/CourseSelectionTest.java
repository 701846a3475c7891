/*
 * Walks through course selection in MainActivity: ticking colleges in SelectCollegeFragment,
 * ticking courses in SelectCourseFragment, submitting, and dropping a stored course. Each test
 * starts from Host.freshApp. Helpers find the fragment in fragment_main, wait for grids to get
 * adapters and tick checkboxes in visible rows. Other helpers read request bodies by path from
 * Host.requests() and timetable rows from DatabaseHandler. Assertions compare toasts, dialog
 * messages, the JSON bodies sent and the stored timetable. A closed selection period and network
 * outages are also covered.
 */
package com.dratavel.bobill.ucaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dratavel.bobill.adapter.BeanSelectCollege;
import com.dratavel.bobill.adapter.BeanSelectCourse;
import com.dratavel.bobill.database.CourseTimetable;
import com.dratavel.bobill.database.DatabaseHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Course selection, and dropping a course. */
@RunWith(RobolectricTestRunner.class)
public class CourseSelectionTest {
    @Before
    public void setUp() throws Exception {
        Host.freshApp();
    }

    /** Host.signIn with another account. */
    private static MainActivity signIn(String user, String pwd) throws Exception {
        Host.launch();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, Host.lastOther()).setup().get();
        ((EditText) login.findViewById(R.id.edt_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.edt_password)).setText(pwd);
        login.findViewById(R.id.btn_login).performClick();
        Host.waitFor(login::isFinishing);
        Host.others.clear();
        MainActivity a = Host.launch().get();
        Host.waitFor(() -> a.getFragmentManager().findFragmentById(R.id.content_frame) != null);
        return a;
    }

    /**
     * Pumps Host work, advances the main looper by 100 ms so posted and delayed UI work runs, then
     * pumps once more.
     */
    private static void settle() {
        Host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Host.pump();
    }

    private static Fragment shown(MainActivity a) {
        return a.getFragmentManager().findFragmentById(R.id.fragment_main);
    }

    private static void openSelection(MainActivity a) {
        NavigationView nav = (NavigationView) a.findViewById(R.id.nav_view);
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_select_course));
        Host.pump();
    }

    /** Waits for the grid of the shown screen to get its adapter and be laid out. */
    private static GridView grid(MainActivity a, int id) throws Exception {
        Host.waitFor(() -> ((GridView) shown(a).getView().findViewById(id)).getAdapter() != null);
        settle();
        return (GridView) shown(a).getView().findViewById(id);
    }

    /**
     * getChildAt counts only laid-out rows, so the adapter position is shifted by the first
     * visible position; a row outside the visible range yields null and the click fails.
     */
    private static void tick(GridView g, int position, int checkId) {
        ((CheckBox) g.getChildAt(position - g.getFirstVisiblePosition()).findViewById(checkId)).performClick();
    }

    /**
     * Linear search by course name over the adapter; a missing name fails the test with that name
     * as the message.
     */
    private static int position(GridView g, String courseName) {
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            if (((BeanSelectCourse) g.getAdapter().getItem(i)).getCourse_name().equals(courseName)) return i;
        }
        throw new AssertionError(courseName);
    }

    private static String latestMessage() {
        // String.valueOf turns a missing message into "null", so callers can poll with equals
        // before any message is set.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Bodies are returned in log order for an exact path match, so get(0) is the first request to
     * that path.
     */
    private static List<JSONObject> bodies(String path) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = Host.requests();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("path").equals(path)) out.add(all.getJSONObject(i).getJSONObject("body"));
        }
        return out;
    }

    /**
     * Each stored row is rendered as "name weekday lesson", e.g. "机器学习 星期二 1-2".
     */
    private static List<String> stored(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (CourseTimetable c : DatabaseHandler.getInstance(a).getAllCourseTimetable()) {
            out.add(c.get_className() + " " + c.get_weekday() + " " + c.get_lesson());
        }
        return out;
    }

    @Test
    public void selectCollegesThenCoursesSubmitAndTimetableRefreshed() throws Exception {
        MainActivity a = Host.signIn();
        openSelection(a);
        GridView colleges = grid(a, R.id.gv_select_course_college);
        // Five colleges are listed, with 计算机科学与技术学院 first; pressing the button before ticking any
        // college only shows a toast.
        assertEquals(5, colleges.getAdapter().getCount());
        assertEquals("计算机科学与技术学院", ((BeanSelectCollege) colleges.getAdapter().getItem(0)).getCollege());
        View pickColleges = a.findViewById(R.id.btn_select_college);
        pickColleges.performClick();
        assertEquals("忘了选择心仪的学院吧？！", ShadowToast.getTextOfLatestToast());

        // Ticking position 0 makes the info request carry the college label "951", checked below.
        tick(colleges, 0, R.id.check_select_college);
        pickColleges.performClick();
        Host.pump();
        assertTrue(shown(a) instanceof SelectCourseFragment);
        GridView courses = grid(a, R.id.gv_select_course);
        assertEquals("[\"951\"]", bodies("/courseselect/info").get(0).getJSONArray("collegelabels").toString());
        assertEquals("计算机科学与技术学院 ", ((TextView) a.findViewById(R.id.txt_college_selected)).getText().toString());
        assertEquals(6, courses.getAdapter().getCount());

        int ml = position(courses, "机器学习");
        // Clicking the item opens a details dialog whose items include the course name and the
        // number 091M4004H.
        courses.performItemClick(courses.getChildAt(ml), ml, ml);
        Host.pump();
        List<CharSequence> details = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        assertTrue(details.contains("课程名：机器学习"));
        assertTrue(details.contains("编号：091M4004H"));

        View submit = a.findViewById(R.id.btn_select_askfor);
        submit.performClick();
        assertEquals("没有选择任何课程，请至少选择一门课", ShadowToast.getTextOfLatestToast());
        // An empty submit is refused locally, so no submit request reaches the log.
        assertEquals(0, bodies("/courseselect/submit").size());

        // Both the check box and the switch of the row are clicked. The sent body then carries
        // 140304 in itemlabels and also as did_140304 in degreelabels.
        tick(courses, ml, R.id.check);
        tick(courses, ml, R.id.switch_select_course);
        submit.performClick();
        Host.waitFor(() -> "选课成功：1门".equals(latestMessage()));
        JSONObject sent = bodies("/courseselect/submit").get(0);
        assertEquals("[\"140304\"]", sent.getJSONArray("itemlabels").toString());
        assertEquals("140304", sent.getJSONObject("degreelabels").getString("did_140304"));
        // The course is stored once for each of its two time slots, bringing the timetable to 9
        // rows.
        assertTrue(stored(a).containsAll(Arrays.asList("机器学习 星期二 1-2", "机器学习 星期四 9-10")));
        assertEquals(9, stored(a).size());
    }

    @Test
    public void failedSubmitIsReportedAndPicksDoNotOutliveTheirScreen() throws Exception {
        // Ticks 分布式系统, whose submit the server refuses with a time clash against 高级人工智能.
        MainActivity a = Host.signIn();
        openSelection(a);
        tick(grid(a, R.id.gv_select_course_college), 0, R.id.check_select_college);
        a.findViewById(R.id.btn_select_college).performClick();
        Host.pump();
        GridView courses = grid(a, R.id.gv_select_course);
        tick(courses, position(courses, "分布式系统"), R.id.check);
        a.findViewById(R.id.btn_select_askfor).performClick();
        // The refusal text appears in a dialog, and the timetable keeps its 7 rows, so nothing is
        // stored for a refused submit.
        Host.waitFor(() -> latestMessage().startsWith("访问选课系统正常，但返回：\n分布式系统与高级人工智能上课时间冲突"));
        assertEquals(7, stored(a).size());
        // the result clears the picks
        settle();
        // After the result, a second submit finds no picks and only shows the toast.
        a.findViewById(R.id.btn_select_askfor).performClick();
        assertEquals("没有选择任何课程，请至少选择一门课", ShadowToast.getTextOfLatestToast());

        // a course picked, then back to the colleges and on to another college: the pick is not kept
        tick(courses, position(courses, "机器学习"), R.id.check);
        // Back returns to the colleges. Ticking position 2 and continuing sends "910" as the
        // second info request and lists 2 courses.
        a.onBackPressed();
        Host.pump();
        tick(grid(a, R.id.gv_select_course_college), 2, R.id.check_select_college);
        a.findViewById(R.id.btn_select_college).performClick();
        Host.pump();
        assertEquals(2, grid(a, R.id.gv_select_course).getAdapter().getCount());
        assertEquals("[\"910\"]", bodies("/courseselect/info").get(1).getJSONArray("collegelabels").toString());
        ShadowToast.reset();
        a.findViewById(R.id.btn_select_askfor).performClick();
        assertEquals("没有选择任何课程，请至少选择一门课", ShadowToast.getTextOfLatestToast());
        // Still only the one earlier submit: the course ticked before going back did not carry
        // over to the new college.
        assertEquals(1, bodies("/courseselect/submit").size());

        // a college picked, then the drawer item again: the pick is not kept
        openSelection(a);
        tick(grid(a, R.id.gv_select_course_college), 0, R.id.check_select_college);
        // Opening the drawer item again rebuilds the college screen, so the college just ticked is
        // gone and the button leaves SelectCollegeFragment shown.
        openSelection(a);
        grid(a, R.id.gv_select_course_college);
        a.findViewById(R.id.btn_select_college).performClick();
        Host.pump();
        assertEquals("忘了选择心仪的学院吧？！", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(a) instanceof SelectCollegeFragment);

        // with the network down the course list still ends loading, empty
        tick(grid(a, R.id.gv_select_course_college), 0, R.id.check_select_college);
        // Offline, the course screen still gets an adapter, with zero rows.
        Host.offline(() -> {
            a.findViewById(R.id.btn_select_college).performClick();
            Host.pump();
            assertEquals(0, grid(a, R.id.gv_select_course).getAdapter().getCount());
        });
    }

    @Test
    public void closedPeriodShowsTheMessageInsteadOfColleges() throws Exception {
        // Signs in with a second account for which the selection period is closed.
        MainActivity a = signIn("lisi@mails.ucas.ac.cn", "lisi2026");
        openSelection(a);
        String closed = a.getString(R.string.is_access);
        // settle runs inside each poll to keep the looper moving; the snackbar view may not exist
        // yet, hence the null check.
        Host.waitFor(() -> {
            settle();
            TextView bar = (TextView) a.findViewById(R.id.snackbar_text);
            return bar != null && closed.equals(bar.getText().toString());
        });
        assertFalse(shown(a) instanceof SelectCollegeFragment);
        // No info request is made when the period is closed.
        assertEquals(0, bodies("/courseselect/info").size());
    }

    @Test
    public void dropRefreshesThenDropsThePickedStoredCourse() throws Exception {
        MainActivity a = Host.signIn();
        openSelection(a);
        grid(a, R.id.gv_select_course_college);
        // The stored rows are cleared before tapping drop. The 7 items then come from a fresh
        // fetch, each shaped as "name weekday 第lesson节 place@number".
        DatabaseHandler.getInstance(a).deleteAllCourseTimetable();
        a.findViewById(R.id.btn_drop_selected).performClick();
        Host.waitFor(() -> "选择要退的课".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(list).getItems());
        assertEquals(7, items.size());
        int pr = items.indexOf("模式识别 星期二 第5-6-7节 教二楼202@091M5002H");
        assertTrue(items.toString(), pr >= 0);
        assertTrue(items.contains("英语A（听说） 星期日 第1-2节 教二楼101@050200MGB001H"));

        // Picking 模式识别 sends the number after "@" as courseID, and its row leaves the store, which
        // keeps 6 rows.
        shadowOf(list).clickOnItem(pr);
        Host.waitFor(() -> "退课成功".equals(latestMessage()));
        assertEquals("091M5002H", bodies("/courseselect/delete").get(0).getString("courseID"));
        assertEquals(6, stored(a).size());
        assertFalse(stored(a).contains("模式识别 星期二 5-6-7"));

        // with the network down the drop is reported as a server error
        Host.offline(() -> {
            a.findViewById(R.id.btn_drop_selected).performClick();
            // The new dialog is recognised by not being the earlier list and by having items;
            // picking item 0 offline ends in the 服务器出错 message.
            Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != list && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            Host.waitFor(() -> "服务器出错".equals(latestMessage()));
        });
    }
}
