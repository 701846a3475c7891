/*
 * Walks the first-run path from launcher to main screen. The launcher MainActivity finishes and
 * hands off to LoginActivity, where logins with empty, wrong and correct credentials are tried.
 * After success, the test checks what was stored in the database, the institute file and the main
 * screen. It also runs a course update with the network cut, to show that the stored timetable
 * survives. Host.freshApp runs before the test, so the database and the server's request log start
 * empty.
 */
package com.dratavel.bobill.ucaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.dratavel.bobill.database.Contact;
import com.dratavel.bobill.database.DatabaseHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        Host.freshApp();
    }

    /**
     * Fills both fields and presses login; the outcome shows up later as a toast or a finishing
     * activity.
     */
    private static void type(LoginActivity a, String user, String pwd) {
        ((EditText) a.findViewById(R.id.edt_user_name)).setText(user);
        ((EditText) a.findViewById(R.id.edt_password)).setText(pwd);
        a.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void launcherLogsInLoadsDataAndOpensMainScreen() throws Exception {
        MainActivity first = Host.launch().get();
        // With no stored account, the launcher activity finishes itself and starts LoginActivity.
        assertTrue(first.isFinishing());
        Intent toLogin = Host.lastOther();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();

        type(login, "", "secret123");
        assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
        // The empty-field check runs before any network call, since the request log is still
        // empty.
        assertEquals(0, Host.requests().length());

        type(login, "zhangsan@mails.ucas.ac.cn", "wrong");
        Host.waitFor(() -> "登录失败，请检查账号和密码".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!login.isFinishing());
        // A failed login stores no contact.
        assertEquals(0, DatabaseHandler.getInstance(login).getContactsCount());

        type(login, "zhangsan@mails.ucas.ac.cn", "secret123");
        // Success finishes LoginActivity and starts MainActivity. Host.main is the finished
        // launcher, so deliver puts that intent into others.
        Host.waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), Host.lastOther().getComponent().getClassName());

        DatabaseHandler db = DatabaseHandler.getInstance(login);
        Contact contact = db.getAllContacts().get(0);
        assertEquals("张三,中国科学院大学计算技术研究所", contact.getName());
        // The code number is a comma-separated value whose second element equals the app key set
        // during login.
        assertEquals(GlobalValue.getAppKey(), contact.getCodeNumber().split(",")[1]);
        // For example "第7周".
        assertTrue(contact.getCurrentWeek().matches("第\\d+周"));
        // "#" is the scores value that MainMenuTest uses to get an empty score list, so any other
        // value means scores were loaded.
        assertNotEquals("#", contact.getScores());
        assertTrue(db.getCourseTimetableCount() > 0);
        assertTrue(db.getFirstSetting().isOngoing());

        // with the network down a course update keeps the stored timetable and still ends
        int rows = db.getCourseTimetableCount(), toasts = ShadowToast.shownToastCount();
        // offline points the proxy at a closed port only while the lambda runs. Waiting inside it
        // keeps the whole update within that window, so its requests fail.
        Host.offline(() -> {
            new UpdateDatabase4Server(login).execute("update_courses");
            Host.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        });
        // The failed update still ends with its completion toast and leaves the timetable row
        // count unchanged.
        assertEquals("UpdateDatabase4Server更新完毕", ShadowToast.getTextOfLatestToast());
        assertEquals(rows, DatabaseHandler.getInstance(login).getCourseTimetableCount());

        String dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? login.getExternalFilesDir(null).getPath() : login.getFilesDir().getPath();
        File tzgg = new File(dir + "/tzgg.bat");
        // The institute file is written in the background after login, so the test waits for it;
        // each entry is a name@url line ending in a newline.
        Host.waitFor(() -> tzgg.exists() && new String(Files.readAllBytes(tzgg.toPath()),
                StandardCharsets.UTF_8).contains("物理研究所@http://www.iop.cas.cn/tzgg/\n"));
        String list = new String(Files.readAllBytes(tzgg.toPath()), StandardCharsets.UTF_8);
        assertTrue(list.contains("计算技术研究所@http://www.ict.cas.cn/"));
        assertTrue(!list.contains("紫金山天文台"));

        MainActivity main = Host.launch().get();
        Host.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) != null);
        // The action bar title joins the stored week and term with a hyphen.
        assertEquals(contact.getCurrentWeek() + "-" + contact.getCurrentTerm(),
                ((AppCompatActivity) main).getSupportActionBar().getTitle().toString());
        TextView account = (TextView) main.findViewById(R.id.txt_header_account);
        // The drawer header greets the user through the welcome format string.
        assertEquals(main.getString(R.string.welcome, "张三"), account.getText().toString());
        TextView course = (TextView) main.findViewById(R.id.tv_course);
        assertTrue(course.getText().length() > 0);
    }
}
