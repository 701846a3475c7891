/*
 * Exercises the toolbar menu and drawer items of a signed-in MainActivity: manual data updates,
 * sharing to a moments feed, logout, and the share, feedback and version entries. Each test signs
 * in through Host, then changes stored data directly to see how a menu action restores or clears
 * it. It reuses MainScreenTest's db and nav helpers. Its own static helpers pick the file
 * location, edit scores, run an update and read a timetable cell.
 */
package com.dratavel.bobill.ucaser;

import static com.dratavel.bobill.ucaser.MainScreenTest.db;
import static com.dratavel.bobill.ucaser.MainScreenTest.nav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dratavel.bobill.database.Contact;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Before
    public void setUp() throws Exception {
        Host.freshApp();
    }

    /**
     * Same location rule the app uses: the external files directory when storage is mounted,
     * otherwise the internal files directory.
     */
    static File file(MainActivity a, String name) {
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? a.getExternalFilesDir(null) : a.getFilesDir();
        return new File(dir, name);
    }

    /**
     * Overwrites the scores of the first stored contact so screens read changed data without a
     * network call. "#" gives an empty score list, as the test below shows.
     */
    static void setScores(String scores) {
        Contact c = db().getAllContacts().get(0);
        c.setScores(scores);
        db().updateContact(c);
    }

    /**
     * Picks an entry of the updates dialog by index: 0 timetable, 1 scores, 2 both, as the
     * asserted item list shows. It waits for any new toast and requires the completion text.
     */
    static void update(MainActivity a, int which) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        shadowOf(a).clickMenuItem(R.id.action_updates);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new String[]{"课程表", "成绩单", "以上两项"},
                MainScreenTest.toStrings(shadowOf(d).getItems()).toArray());
        shadowOf(d).clickOnItem(which);
        Host.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("更新完毕", ShadowToast.getTextOfLatestToast());
    }

    static String cell(MainActivity a) {
        // One timetable cell; it is blank when no course fills it.
        return ((TextView) a.findViewById(R.id.kb_1_1)).getText().toString();
    }

    @Test
    public void manualUpdateRestoresDataAndRefreshesVisibleScreen() throws Exception {
        MainActivity a = Host.signIn();
        String scores = db().getAllContacts().get(0).getScores();
        int courses = db().getCourseTimetableCount();
        // A single entry with %-separated fields, giving one row in the score list.
        setScores("数值分析%60%3.0");
        db().deleteAllCourseTimetable();

        nav(a, R.id.nav_score);
        ListView list = (ListView) a.findViewById(R.id.listView_score);
        assertEquals(1, list.getAdapter().getCount());
        // Updating only scores leaves the emptied timetable at zero rows.
        update(a, 1);
        assertEquals(scores, db().getAllContacts().get(0).getScores());
        assertEquals(0, db().getCourseTimetableCount());
        // The visible fragment refreshes through the main looper, so pump runs before the list is
        // looked up again.
        Host.pump();
        list = (ListView) a.findViewById(R.id.listView_score);
        // The server's scores give six rows.
        assertEquals(6, list.getAdapter().getCount());

        nav(a, R.id.nav_timetable);
        assertEquals("", cell(a));
        update(a, 0);
        assertEquals(courses, db().getCourseTimetableCount());
        Host.pump();
        assertTrue(cell(a).startsWith("高级人工智能"));

        setScores("#");
        db().deleteAllCourseTimetable();
        nav(a, R.id.nav_score);
        assertEquals(0, ((ListView) a.findViewById(R.id.listView_score)).getAdapter().getCount());
        // Index 2 restores scores and timetable in one update.
        update(a, 2);
        assertEquals(scores, db().getAllContacts().get(0).getScores());
        assertEquals(courses, db().getCourseTimetableCount());
        Host.pump();
        assertEquals(6, ((ListView) a.findViewById(R.id.listView_score)).getAdapter().getCount());
    }

    /**
     * Clears others first, so lastOther returns only what this click starts, or null when it
     * starts nothing.
     */
    static Intent share(MainActivity a) {
        Host.others.clear();
        shadowOf(a).clickMenuItem(R.id.action_share_friend_circle);
        return Host.lastOther();
    }

    static void assertShared(Intent i, String url, String text) {
        assertEquals(url, i.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals(text, i.getStringExtra("_wxobject_description").trim());
        assertEquals(1, i.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
    }

    @Test
    public void shareToMomentsFromDefaultServerNoticeAndCache() throws Exception {
        MainActivity a = Host.signIn();
        // Without the messaging app installed, no intent is started and a toast says so.
        assertNull(share(a));
        assertEquals(a.getString(R.string.wx_not_installed), ShadowToast.getTextOfLatestToast());

        // Reads the SDK's expected signature by reflection and installs a package with that name
        // and signature in the shadow package manager, so the SDK's installed-app check passes.
        Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.tencent.mm";
        pi.signatures = new Signature[]{new Signature((String) f.get(null))};
        shadowOf(a.getPackageManager()).installPackage(pi);

        // Before any new-day fetch, sharing uses the app's home URL and share text and writes no
        // cache file.
        assertShared(share(a), a.getString(R.string.home_url), a.getString(R.string.share_link));
        File cache = file(a, "share.bat");
        assertFalse(cache.exists());

        // newDay makes the app fetch system messages. The share line among them is split on '#'
        // into kind, URL and text, replaces the share target, and is written to share.bat.
        MainActivity b = MainScreenTest.newDay();
        String notice = "share#http://crawl-server.example/share#国宝助手：课表、成绩、讲座一手掌握";
        assertShared(share(b), "http://crawl-server.example/share", "国宝助手：课表、成绩、讲座一手掌握");
        assertEquals(notice, new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8).trim());

        // A cached line in the same format is what the next share uses, so the cache is read on
        // each share.
        Files.write(cache.toPath(), "share#http://a.example/x#缓存的分享".getBytes(StandardCharsets.UTF_8));
        assertShared(share(b), "http://a.example/x", "缓存的分享");
    }

    @Test
    public void logoutClearsEverythingAndOpensLogin() throws Exception {
        MainActivity a = Host.signIn();
        File tzgg = file(a, "tzgg.bat"), buffer = file(a, "news_buffer.bat");
        // Both files are written in the background after sign-in, so the test waits for them
        // before checking that logout removes them.
        Host.waitFor(() -> tzgg.exists() && buffer.exists());
        assertFalse(a.getSharedPreferences("configuration", Context.MODE_PRIVATE).getAll().isEmpty());
        Host.others.clear();

        shadowOf(a).clickMenuItem(R.id.action_unlock_login);
        // The negative button cancels: account, institute file and activity all stay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.pump();
        assertEquals(1, db().getContactsCount());
        assertTrue(tzgg.exists());
        assertNull(Host.lastOther());
        shadowOf(a).clickMenuItem(R.id.action_unlock_login);
        // Confirming clears the account, timetable, settings row, both files and the configuration
        // preferences, then starts LoginActivity and finishes MainActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertEquals(0, db().getContactsCount());
        assertEquals(0, db().getCourseTimetableCount());
        assertNull(db().getFirstSetting());
        assertFalse(tzgg.exists());
        assertFalse(buffer.exists());
        assertTrue(a.getSharedPreferences("configuration", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(), Host.lastOther().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void drawerShareFeedbackAndVersion() throws Exception {
        MainActivity a = Host.signIn();
        Host.others.clear();
        // The drawer share item starts a chooser wrapping an intent whose EXTRA_TEXT is the share
        // link.
        nav(a, R.id.nav_share);
        Intent chooser = Host.lastOther();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.share_link), send.getStringExtra(Intent.EXTRA_TEXT));

        Host.others.clear();
        nav(a, R.id.nav_send);
        // Sending with the feedback box empty only shows a toast and starts nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertEquals("发送的内容不能为空！", ShadowToast.getTextOfLatestToast());
        assertNull(Host.lastOther());
        nav(a, R.id.nav_send);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(0)).setText("课表不对");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The feedback goes out as a chooser whose inner intent carries the recipient address and
        // the typed text.
        send = Host.lastOther().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("developer1@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("课表不对", send.getStringExtra(Intent.EXTRA_TEXT));

        nav(a, R.id.nav_version);
        d = ShadowAlertDialog.getLatestAlertDialog();
        // The version dialog shows the version name and the app name.
        assertEquals("1.0", ((TextView) d.findViewById(R.id.txt_version)).getText().toString());
        assertEquals("国宝助手", ((TextView) d.findViewById(R.id.txt_app_name)).getText().toString());
    }
}
