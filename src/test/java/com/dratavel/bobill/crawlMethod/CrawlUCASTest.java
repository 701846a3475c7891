/*
 * Drives CrawlUCAS through login, course listing, evaluation, file download and its log writer.
 * Each step is checked against the request log returned by Host.requests(), read as JSON objects
 * with method, path, query, body and status. Host.startServers runs before every test. evalPosts
 * keeps a cursor into that log, so each call sees only the requests made since the previous call.
 * The other two tests cover a network outage and a wrong password.
 */
package com.dratavel.bobill.crawlMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dratavel.bobill.ucaser.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SEP / course-system crawler as a caller drives it. */
@RunWith(RobolectricTestRunner.class)
public class CrawlUCASTest {
    /**
     * Fetched after a good login, where the file text is expected, and after a refused login,
     * where downloadFile must return null.
     */
    private static final String FILE = "http://jwjz.ucas.ac.cn/files/201001/5";

    @Before
    public void setUp() throws Exception {
        Host.startServers();
    }

    /** The evaluation form POSTs the stand-in got since the last call, as "id:type:status". */
    private static List<String> evalPosts(int[] seen) throws Exception {
        JSONArray all = Host.requests();
        List<String> out = new ArrayList<>();
        for (int i = seen[0]; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (r.getString("method").equals("POST") && r.getString("path").endsWith("Evaluate/EvaluateCourse.aspx")) {
                JSONObject q = r.getJSONObject("query"), body = r.getJSONObject("body");
                assertEquals("5", body.getString("item1"));
                assertTrue(body.getString("tbMerit").length() > 0);
                assertFalse(body.has("pwd")); // the session cookies are enough
                out.add(q.getString("id") + ":" + q.getString("type") + ":" + r.getInt("status"));
            }
        }
        seen[0] = all.length();
        return out;
    }

    @Test
    public void loginCoursesEvaluationDownloadAndLog() throws Exception {
        CrawlUCAS c = new CrawlUCAS(Host.USER, Host.PASSWORD);
        c.login();
        assertTrue(c.isLogin());
        c.clsLogin();
        c.courseSeleted();
        List<String> courses = c.getClassesAndInfo();
        assertEquals(6, courses.size());
        assertEquals("091M4001H,140301,高级人工智能,1-20,星期一第1-2节,教一楼101,星期三第3-4节,教一楼101", courses.get(0));
        assertEquals("091M5002H,140302,模式识别,1-20,星期二第5-7节,教二楼202", courses.get(1));

        int[] seen = {0};
        // Moves the cursor past everything logged by login and crawling, so the next call counts
        // only evaluation POSTs.
        evalPosts(seen);
        c.teachValuation(true);   // only the course already evaluated has 修改评估
        assertEquals(List.of("050200MGB001H:2:200"), evalPosts(seen));
        c.teachValuation(false);  // "评估" also matches 修改评估: every course is posted
        List<String> first = evalPosts(seen);
        assertEquals(6, first.size());
        assertTrue(first.contains("091M4001H:1:200"));
        assertTrue(first.contains("050200MGB001H:2:200"));
        c.teachValuation(true);   // now every course is 修改评估
        List<String> again = evalPosts(seen);
        assertEquals(6, again.size());
        // Every entry has type 2 and status 200, the ":2:200" tail of "id:type:status".
        assertTrue(again.stream().allMatch(s -> s.endsWith(":2:200")));

        File out = new File(Environment.getExternalStorageDirectory(), "hw.txt");
        assertNotNull(c.downloadFile(FILE, out.getPath()));
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).startsWith("作业一：实现A*搜索算法。"));

        File log = new File(Environment.getExternalStorageDirectory().getPath() + "/UCAS/一键评教.txt");
        // Deleted first because initData appends: the two calls must leave exactly two
        // CRLF-terminated lines.
        log.delete();
        CrawlUCAS.initData("评教6门");
        CrawlUCAS.initData("评教0门");
        assertEquals("评教6门\r\n评教0门\r\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void networkFailureEndsLoggedOutWithNothingCrawled() throws Exception {
        CrawlUCAS c = new CrawlUCAS(Host.USER, Host.PASSWORD);
        c.login();
        c.clsLogin();
        // With the network down, the second login must fail and the later steps must return
        // without throwing, so the course list ends empty.
        Host.offline(() -> {
            c.login();
            assertFalse(c.isLogin());
            c.clsLogin();
            c.courseSeleted();
            c.teachValuation(false);
        });
        assertTrue(c.getClassesAndInfo().isEmpty());
    }

    @Test
    public void refusedLoginLeavesSessionUnauthenticated() throws Exception {
        CrawlUCAS c = new CrawlUCAS(Host.USER, "wrong");
        c.login();
        assertFalse(c.isLogin());
        // The app store redirects back to the login form, so there is no menu to crawl.
        assertTrue(c.getHtmlAfterLogin(CrawlUCAS.LOGIN_SUCCESS_URL).select("div.bss-menu").isEmpty());
        assertNull(c.downloadFile(FILE, new File(Environment.getExternalStorageDirectory(), "x").getPath()));
        JSONArray reqs = Host.requests();
        // Index 1 is taken as the login POST, the second logged request.
        JSONObject post = reqs.getJSONObject(1);
        assertEquals("POST", post.getString("method"));
        assertEquals(200, post.getInt("status")); // the form again, not the redirect to /appStore
    }
}
