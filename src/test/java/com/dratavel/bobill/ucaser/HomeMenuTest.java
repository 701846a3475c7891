/*
 * Opens each of the four home menu entries of a signed-in MainActivity and checks the lecture,
 * courseware, announcement and homework screens. Helpers tap a grid position, wait for the
 * screen's list and pick a course in a spinner. They also render every adapter row as "|"-joined
 * texts for comparison. The lecture test also checks sharing a picture and reloading after
 * navigating away. The courseware test checks downloads through DownloadFileTask against the
 * request log. Native graphics mode lets the shared picture decode to real pixel sizes.
 */
package com.dratavel.bobill.ucaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.crawlMethod.Crawl4Server;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The four entries of the home menu grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMenuTest {
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        Host.freshApp();
        a = Host.signIn();
    }

    /** Taps home menu entry pos and returns the list lv of the screen it opens. */
    private ListView open(int pos, int lv) throws Exception {
        ((GridView) a.findViewById(R.id.gv_home_menu)).performItemClick(null, pos, pos);
        // Polls until the list view exists, since the tap alone may not have shown the screen yet.
        Host.waitFor(() -> a.findViewById(lv) != null);
        return (ListView) a.findViewById(lv);
    }

    private String title() {
        return ((AppCompatActivity) a).getSupportActionBar().getTitle().toString();
    }

    /** Opens the course spinner with its button and picks the course titled course. */
    private void pick(int spinnerId, int buttonId, String course) throws Exception {
        Spinner s = (Spinner) a.findViewById(spinnerId);
        // The wait needs more than one spinner entry, not just an adapter, before the button is
        // pressed.
        Host.waitFor(() -> s.getAdapter() != null && s.getAdapter().getCount() > 1);
        a.findViewById(buttonId).performClick();
        // Every entry equal to course is selected in turn, so with duplicates the last one wins.
        for (int i = 0; i < s.getAdapter().getCount(); i++)
            if (course.equals(s.getAdapter().getItem(i))) s.setSelection(i);
    }

    /** The texts of the given views in each row of the list, "|"-joined per row. */
    private List<String> rows(ListView lv, int... ids) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built fresh by getView with no convert view, so rows outside the screen
            // are read too.
            android.view.View row = lv.getAdapter().getView(i, null, lv);
            StringBuilder b = new StringBuilder();
            for (int id : ids) b.append(b.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
            out.add(b.toString());
        }
        return out;
    }

    /**
     * True only at exactly n rows, so a wait also fails when the list grows past n.
     */
    private static boolean filled(ListView lv, int n) {
        return lv.getAdapter() != null && lv.getAdapter().getCount() == n;
    }

    @Test
    public void lecturesListOnlyUpcomingAndShareAPicture() throws Exception {
        ListView lv = open(0, R.id.lv_lecture);
        // Five upcoming lectures are listed, each row shown as subject|lecturer|profile name.
        Host.waitFor(() -> filled(lv, 5));
        assertEquals("讲座安排", title());
        assertEquals(List.of("深空探测中的天体力学|赵天 研究员|天", "科研诚信与学术规范|刘红 教授|马",
                "中国古典诗词的审美|王立 教授|人", "量子信息科学前沿|未公布|物", "研究生论文写作|孙伟 副教授|"),
                rows(lv, R.id.txt_lecture_subject, R.id.txt_lecturer, R.id.txt_profile_name));
        assertEquals("中关村校区礼堂", rows(lv, R.id.txt_lecture_place).get(2));

        // Robolectric's media provider numbers the first insert 1; its picture is kept in a file
        Uri stored = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // The temp file receives whatever the app writes to that media URI, so the shared picture
        // can be decoded afterwards.
        File picture = File.createTempFile("lecture", ".jpg");
        shadowOf(a.getContentResolver()).registerOutputStream(stored, new FileOutputStream(picture));
        lv.performItemClick(null, 2, 2);
        // Tapping a lecture ends in a chooser whose wrapped SEND intent must carry image/png and
        // the stored URI.
        Host.waitFor(() -> Host.lastOther() != null && Intent.ACTION_CHOOSER.equals(Host.lastOther().getAction()));
        Intent send = Host.lastOther().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(stored, send.getParcelableExtra(Intent.EXTRA_STREAM));
        BitmapFactory.Options o = new BitmapFactory.Options();
        byte[] jpeg = Files.readAllBytes(picture.toPath());
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o));
        // Only the bounds are compared: the decoded picture must be 1620 pixels wide.
        assertEquals(1620, o.outWidth);

        // back from another screen the lectures are loaded again, not added twice; with the
        // network down the loading still ends, with an empty list
        awayAndBack();
        // Five rows again, not ten, after one trip away and back.
        Host.waitFor(() -> filled((ListView) a.findViewById(R.id.lv_lecture), 5));
        Host.offline(() -> {
            awayAndBack();
            // Offline, the list settles at zero rows instead of staying in a loading state.
            Host.waitFor(() -> filled((ListView) a.findViewById(R.id.lv_lecture), 0));
        });
    }

    /**
     * Switches to the timetable from the drawer and back, so the lecture screen loads again.
     */
    private void awayAndBack() {
        NavigationView nav = (NavigationView) a.findViewById(R.id.nav_view);
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_timetable));
        Host.pump();
        a.onBackPressed();
        Host.pump();
    }

    @Test
    public void coursewareTreeFlattenedAndFileDownloadedWithSession() throws Exception {
        ListView lv = open(1, R.id.lv_courseware);
        // Rows join the directory and the file name, and nested files show their full folder path
        // ending in "/", e.g. "讲义课件/课件/第一章 绪论/".
        pick(R.id.spinner_courseware, R.id.btn_spinner_cw, "高级人工智能 2026-2027秋季");
        Host.waitFor(() -> filled(lv, 5));
        assertEquals("课件下载", title());
        List<String> files = rows(lv, R.id.txt_courseware_directory, R.id.txt_courseware_file);
        assertTrue(files.containsAll(List.of("讲义课件/|课程大纲.docx", "讲义课件/课件/第一章 绪论/|1.1 人工智能概述.pdf",
                "讲义课件/课件/第一章 绪论/|1.2 搜索.pdf", "讲义课件/课件/第二章 知识表示/|2.1 谓词逻辑.pptx",
                "讲义课件/作业/|作业一说明.txt")));

        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        // The download target is Download under external storage, created up front.
        dir.mkdirs();
        // The position is found from the row text; the confirm dialog then names the file.
        lv.performItemClick(null, files.indexOf("讲义课件/作业/|作业一说明.txt"), 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("即将下载课件：作业一说明.txt", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File got = new File(dir, "作业一说明.txt");
        Host.waitFor(() -> ShadowToast.showedToast(
                "作业一说明.txt已下载位置：" + dir.getPath() + "/作业一说明.txt,请查看..."));
        assertEquals("作业一：实现A*搜索算法。\n提交方式：课程网站作业栏目。\n截止时间：2026-10-08 23:59\n",
                new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
        JSONArray log = Host.requests();
        // The newest log entry is the file fetch itself, at /files/201001/5.
        JSONObject get = log.getJSONObject(log.length() - 1);
        assertEquals("/files/201001/5", get.getString("path"));
        assertEquals(200, get.getInt("status")); // the stand-in answers 403 without a valid JSESSIONID

        // a failed download (no such file) or a name leading out of Download/ writes nothing
        int toasts = ShadowToast.shownToastCount();
        // The JSESSIONID is taken from the cookies Crawl4Server returns for course 201001 and
        // passed straight to DownloadFileTask.
        String session = Crawl4Server.getInstance().getCourseWare("201001").getJSONObject("cookies").getString("JSESSIONID");
        download("http://crawl-server.example/files/201001/99", session, "gone.txt");
        // File 99 does not exist, and "../escaped.txt" would resolve to the parent of Download;
        // neither file may appear and no toast may be added.
        download(get.getString("url"), session, "../escaped.txt");
        assertFalse(new File(dir, "gone.txt").exists());
        assertFalse(new File(dir.getParentFile(), "escaped.txt").exists());
        assertEquals(toasts, ShadowToast.shownToastCount());
        JSONArray after = Host.requests(); // the escaped one was fetched fine and then refused
        assertEquals(200, after.getJSONObject(after.length() - 1).getInt("status"));
    }

    /**
     * Runs DownloadFileTask with url, session and name, and treats its progress dialog closing as
     * the end of the task.
     */
    private void download(String url, String session, String name) throws Exception {
        ProgressDialog d = CommonUtil.getProcessDialog(a, "");
        new DownloadFileTask(a, d).execute(url, session, name);
        Host.waitFor(() -> !d.isShowing());
    }

    @Test
    public void announcementsOfAPickedCourse() throws Exception {
        ListView lv = open(2, R.id.lv_note);
        pick(R.id.spinner_note, R.id.btn_spinner_nt, "高级人工智能 2026-2027秋季");
        // Two announcements, each row compared as title|time|text.
        Host.waitFor(() -> filled(lv, 2));
        assertEquals("课程通知", title());
        assertEquals(List.of("第一次作业已发布|2026-09-20 10:12|请在课程网站“作业”栏目查看第一次作业，按时提交。",
                "期中考试安排|2026-11-02 08:30|期中考试定于第10周周一第1-2节，在教一楼101进行，闭卷。"),
                rows(lv, R.id.txt_note_title, R.id.txt_note_datetime, R.id.txt_note_text));
    }

    @Test
    public void homeworkOfAPickedCourseWithTimesAndStatus() throws Exception {
        ListView lv = open(3, R.id.lv_homework);
        pick(R.id.spinner_homework, R.id.btn_spinner_hw, "高级人工智能 2026-2027秋季");
        Host.waitFor(() -> filled(lv, 2));
        assertEquals("课程作业", title());
        List<String> hw = rows(lv, R.id.txt_homework_title, R.id.txt_homework_start_time, R.id.txt_homework_end_time);
        // the second one's status depends on today's date (未提交 before its deadline, 已截止 after)
        assertTrue(hw.get(0), hw.get(0).matches("作业二：知识表示（(未提交|已截止)）\\|开始：2026-10-20 10:00\\|截止：2027-01-10 23:59"));
        // The one already handed in shows 已提交 and fixed start and end times.
        assertEquals("作业一：搜索算法（已提交）|开始：2026-09-20 10:00|截止：2026-10-08 23:59", hw.get(1));
    }
}
