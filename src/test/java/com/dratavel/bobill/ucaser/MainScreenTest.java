/*
 * Checks the home screen and the parts of MainActivity tied to the current day: week and term
 * title, date, today's courses, the daily course notification and its ongoing setting, system
 * messages fetched on a new day, the intro screen and back handling. A new day is simulated by
 * storing a login time one day back in the settings row and launching again. TITLE is the week and
 * term the app shows after loading them from the local server. MainMenuTest also uses the static
 * helpers db, nav, newDay and toStrings.
 */
package com.dratavel.bobill.ucaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dratavel.bobill.database.Contact;
import com.dratavel.bobill.database.CourseTimetable;
import com.dratavel.bobill.database.DatabaseHandler;
import com.dratavel.bobill.database.Setting;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Week and term joined by a hyphen, as loaded from the server.
     */
    static final String TITLE = "第7周-秋季学期";

    @Before
    public void setUp() throws Exception {
        Host.freshApp();
    }

    /**
     * freshApp clears the helper's singleton field, so each test gets a new helper bound to the
     * application.
     */
    static DatabaseHandler db() {
        return DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
    }

    static String title(MainActivity a) {
        return ((AppCompatActivity) a).getSupportActionBar().getTitle().toString();
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting one indexes the string from 日. plus shifts
     * by days with wraparound; for example, Saturday (6) plus 1 gives index 0, 星期日.
     */
    static String weekday(int plus) {
        int d = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        return "星期" + "日一二三四五六".charAt((d + plus) % 7);
    }

    /**
     * Calls the activity's navigation handler directly with the drawer's menu item, skipping the
     * drawer itself, then pumps so fragment changes and posted work run.
     */
    static void nav(MainActivity a, int id) {
        NavigationView nv = (NavigationView) a.findViewById(R.id.nav_view);
        a.onNavigationItemSelected(nv.getMenu().findItem(id));
        Host.pump();
    }

    /**
     * The system message item is hidden until messages arrive, which is what newDay waits on.
     */
    static MenuItem sysMsgItem(MainActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_system_msg);
    }

    /** Stores yesterday as the last login and starts the main screen again, as on a new day. */
    static MainActivity newDay() throws Exception {
        Setting s = db().getFirstSetting();
        // A stored login time one day back makes the next launch treat it as a new day.
        s.setLoginMillis(String.valueOf(System.currentTimeMillis() - 24 * 3600 * 1000L));
        db().updateSettings(s);
        MainActivity b = Host.launch().get();
        Host.waitFor(() -> sysMsgItem(b).isVisible());
        return b;
    }

    static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /**
     * Builds a timetable row from the given name, weeks, lesson and weekday, with fixed values for
     * every other field.
     */
    static CourseTimetable course(String name, String weeks, String lesson, String weekday) {
        return new CourseTimetable("0", "#", name, weeks, lesson, "R1", "#", "#", "#", "#", "#", weekday);
    }

    @Test
    public void homeScreenShowsWeekDateSchoolTodaysCoursesAndMenu() throws Exception {
        Host.signIn();
        String today = weekday(0);
        String stubCourse = null;
        // Name of the server's course on today's weekday; the last match wins.
        for (CourseTimetable c : db().getAllCourseTimetable())
            if (c.get_weekday().equals(today)) stubCourse = c.get_className();
        // a course with the same lesson on another day comes first in the table: the detail
        // lookup must use today's weekday
        db().addCourseTimetable(course("别天课", "7", "11", weekday(1)));
        // Same lesson as 别天课 but today, so it becomes today's second course.
        db().addCourseTimetable(course("测试课", "7", "11", today));
        // Weeks 1 and 17 exclude week 7, so this course is not shown.
        db().addCourseTimetable(course("别周课", "1,17", "10", today));
        MainActivity a = Host.launch().get();
        Host.waitFor(() -> a.findViewById(R.id.tv_course) != null);

        assertEquals(TITLE, title(a));
        Calendar c = Calendar.getInstance();
        assertEquals(c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月"
                + c.get(Calendar.DAY_OF_MONTH) + "日 " + today.replace("日", "天"), text(a, R.id.txt_today));
        assertEquals("@计算技术研究所", text(a, R.id.textView_school));
        assertEquals(4, ((GridView) a.findViewById(R.id.gv_home_menu)).getAdapter().getCount());

        assertEquals(stubCourse, text(a, R.id.tv_course));
        // Two courses today: the server's and 测试课.
        assertEquals("1/2", text(a, R.id.txt_indicator));
        a.findViewById(R.id.imgBtn_detail).performClick();
        assertEquals("课程名：" + stubCourse,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());

        // Two presses from 1/2 still end at 2/2, so the pager stops at the last course instead of
        // wrapping. The two left presses below likewise stop at the first.
        a.findViewById(R.id.img_right).performClick();
        a.findViewById(R.id.img_right).performClick();
        assertEquals("测试课", text(a, R.id.tv_course));
        assertEquals("2/2", text(a, R.id.txt_indicator));
        assertEquals("第11节", text(a, R.id.tv_time));
        a.findViewById(R.id.imgBtn_detail).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("课程名：测试课", shadowOf(d).getItems()[0].toString());
        // The dialog title is lesson 11's time range.
        assertEquals("20:50-21:40", shadowOf(d).getTitle().toString());

        a.findViewById(R.id.img_left).performClick();
        a.findViewById(R.id.img_left).performClick();
        assertEquals(stubCourse, text(a, R.id.tv_course));
    }

    @Test
    public void newDayFetchesWeekTermAndSystemMessages() throws Exception {
        Host.signIn();
        Contact contact = db().getAllContacts().get(0);
        contact.setCurrentWeek("第1周");
        contact.setCurrentTerm("春季学期");
        db().updateContact(contact);
        // Signing in on the same day has fetched no system messages and shows no message item.
        assertFalse(Host.requests().toString().contains("/notice"));
        assertFalse(sysMsgItem(Host.main.get()).isVisible());

        // new day while offline: a toast, nothing fetched
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Clearing the active network makes the app see no connection while the proxy stays up, so
        // the unchanged request log shows the app checks connectivity before fetching.
        shadowOf(cm).setActiveNetworkInfo(null);
        Setting s = db().getFirstSetting();
        s.setLoginMillis(String.valueOf(System.currentTimeMillis() - 24 * 3600 * 1000L));
        db().updateSettings(s);
        Host.launch();
        assertTrue(ShadowToast.showedToast("当前网络不可用，数据库同步无法实现"));
        assertFalse(Host.requests().toString().contains("/notice"));
        assertEquals("第1周", db().getAllContacts().get(0).getCurrentWeek());
        shadowOf(cm).setActiveNetworkInfo(online);

        // Only requests made after this index, by the next start, are inspected.
        int before = Host.requests().length();

        MainActivity b = newDay();
        Host.waitFor(() -> TITLE.equals(title(b)));
        JSONArray req = Host.requests();
        List<String> paths = new ArrayList<>();
        // Each logged request is a JSON object with a "path" field.
        for (int i = before; i < req.length(); i++) paths.add(req.getJSONObject(i).getString("path"));
        assertTrue(paths.toString(), paths.contains("/course/coursetable") && paths.contains("/notice"));
        contact = db().getAllContacts().get(0);
        assertEquals("第7周", contact.getCurrentWeek());
        assertEquals("秋季学期", contact.getCurrentTerm());
        long stored = Long.parseLong(db().getFirstSetting().getLoginMillis());
        // The stored login time is renewed to now, within a minute.
        assertTrue(System.currentTimeMillis() - stored < 60000);
        // the first notification of a new day carries the ticker
        assertEquals("今日课程", notifications().get(0).tickerText.toString());

        b.onOptionsItemSelected(sysMsgItem(b));
        String items = String.join("\n", toStrings(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        // The dialog lists the raw share line among the fetched messages.
        assertTrue(items, items.contains("share#http://crawl-server.example/share#国宝助手"));
    }

    static List<String> toStrings(CharSequence[] cs) {
        List<String> out = new ArrayList<>();
        for (CharSequence c : cs) out.add(c.toString());
        return out;
    }

    @Test
    public void todaysCoursesNotificationAndOngoingToggle() throws Exception {
        MainActivity a = Host.signIn();
        // Signing in posts exactly one notification.
        Host.waitFor(() -> notifications().size() == 1);
        Notification n = notifications().get(0);
        String today = null;
        for (CourseTimetable c : db().getAllCourseTimetable())
            if (c.get_weekday().equals(weekday(0))) today = c.get_className();
        String shown = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The text starts with 第 and ends with a space and today's course name.
        assertTrue(shown, shown.startsWith("第") && shown.endsWith(" " + today));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // A same-day start posts no ticker, unlike the first start of a new day.
        assertNull(n.tickerText);

        shadowOf(a).clickMenuItem(R.id.action_settings);
        // The settings toggle mirrors the stored ongoing flag.
        ToggleButton tg = (ToggleButton) ShadowDialog.getLatestDialog().findViewById(R.id.tg_status);
        assertTrue(tg.isChecked());
        tg.performClick();
        Host.pump();
        assertFalse(db().getFirstSetting().isOngoing());
        // Turning it off stores the choice and reposts the same notification without the ongoing
        // flag; the count stays at one.
        Host.waitFor(() -> (notifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) == 0);
        assertEquals(1, notifications().size());
        assertEquals(shown, notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        tg.performClick();
        Host.pump();
        assertTrue(db().getFirstSetting().isOngoing());
        Host.waitFor(() -> (notifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // a later start of the same day keeps the stored choice; no course today -> rest message
        tg.performClick();
        Host.pump();
        db().deleteAllCourseTimetable();
        ((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        MainActivity b = Host.launch().get();
        Host.waitFor(() -> notifications().size() == 1);
        n = notifications().get(0);
        // The stored off choice carries over to a later start on the same day.
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("今天打烊，老师休息，学生睡懒觉(～﹃～)~zZ", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With no course today, the today-course panel is hidden.
        assertFalse(b.findViewById(R.id.relative_layout_today_course).isShown());
    }

    @Test
    public void introOnFirstStartAndFromMenu() throws Exception {
        Host.signIn();
        // The first main screen after sign-in opens the intro; a second launch does not.
        assertEquals(FullscreenActivity.class.getName(), Host.lastOther().getComponent().getClassName());
        Host.others.clear();
        MainActivity b = Host.launch().get();
        Host.waitFor(() -> b.getFragmentManager().findFragmentById(R.id.content_frame) != null);
        assertNull(Host.lastOther());

        shadowOf(b).clickMenuItem(R.id.action_demo);
        assertEquals(FullscreenActivity.class.getName(), Host.lastOther().getComponent().getClassName());
        // Both the start button and a tap on the content finish the intro; a new instance is built
        // from the same intent for each check.
        FullscreenActivity f = Robolectric.buildActivity(FullscreenActivity.class, Host.lastOther()).setup().get();
        f.findViewById(R.id.fullscreen_start_button).performClick();
        assertTrue(f.isFinishing());
        f = Robolectric.buildActivity(FullscreenActivity.class, Host.lastOther()).setup().get();
        f.findViewById(R.id.fullscreen_content).performClick();
        assertTrue(f.isFinishing());
    }

    @Test
    public void backRestoresTitlesAndArmsDoubleBackExit() throws Exception {
        MainActivity a = Host.signIn();
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // Opened without animation, so its state is settled before back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        // A one-element array lets the anonymous listener record the latest drawer state.
        int[] state = {0};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            public void onDrawerStateChanged(int st) { state[0] = st; }
        });
        a.onBackPressed();
        Host.pump();
        // the open drawer starts closing; nothing else happens
        assertEquals(DrawerLayout.STATE_SETTLING, state[0]);
        assertEquals(1, a.getFragmentManager().getBackStackEntryCount());
        assertFalse(ShadowToast.showedToast("再按一次退出程序"));
        drawer.closeDrawer(GravityCompat.START, false); // no animation frames here
        // Each drawer choice pushes a fragment: home, then scores, then access.
        nav(a, R.id.nav_score);
        assertEquals("成绩", title(a));
        nav(a, R.id.nav_access);
        assertTrue(a.getFragmentManager().findFragmentById(R.id.fragment_main) instanceof AccessFragment);

        // Back pops to the previous fragment and restores its title.
        a.onBackPressed();
        Host.pump();
        assertEquals("成绩", title(a));
        assertTrue(a.getFragmentManager().findFragmentById(R.id.fragment_main) instanceof ScoreFragment);

        a.onBackPressed();
        Host.pump();
        assertEquals(TITLE, title(a));
        // Back at home leaves one back-stack entry, the home fragment.
        assertEquals(1, a.getFragmentManager().getBackStackEntryCount());
        assertTrue(a.getFragmentManager().findFragmentById(R.id.fragment_main) instanceof FragmentMain);

        // Back on home does not finish the activity; it shows the press-again-to-exit hint
        // instead.
        a.onBackPressed();
        Host.pump();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
