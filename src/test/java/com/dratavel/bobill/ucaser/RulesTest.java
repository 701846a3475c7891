/*
 * Checks pure rules under Robolectric, starting each test from a fresh app state. JsonParse turns
 * course and score JSON into strings delimited by '#', '@', '=' and '%', and then back into
 * CourseTimetable rows placed in TimetableFragment cells. CommonUtil handles the term sort and the
 * link join, and MyTime the weekday, day and clock helpers. CourseWareFragment's private tree walk
 * is reached by reflection. Crawl4Server must return false, null or message strings rather than
 * throw on a bad key or a dead network.
 */
package com.dratavel.bobill.ucaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dratavel.bobill.adapter.BeanCourseWare;
import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.commonUtil.MyTime;
import com.dratavel.bobill.crawlMethod.Crawl4Server;
import com.dratavel.bobill.database.CourseTimetable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the screens rest on: parsing, sorting, time, the courseware walk and Crawl4Server's error paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void setUp() throws Exception {
        Host.freshApp();
    }

    /**
     * Builds one course entry in the shape parseCourses reads. The varargs become the lesson
     * array, so course("B", "长课", 3, 4) lists lessons 3 and 4, while the weeks, location and
     * detail fields are the same for every course.
     */
    private static JSONObject course(String cno, String name, int... lessons) throws Exception {
        JSONArray l = new JSONArray();
        for (int n : lessons) l.put(n);
        return new JSONObject().put("classNO", cno).put("className", name).put("weeks", "1-20")
                .put("lesson", l).put("location", "教一楼101").put("courseDetail", new JSONObject()
                        .put("classPeriod", "60").put("isDegrCourse", "是").put("classCredit", "3.0")
                        .put("examMethod", "闭卷").put("teacherName", "王晓明"));
    }

    /**
     * Returns a timetable cell's view id as text, the form get_btnId holds, so expected rows
     * compare as strings.
     */
    private static String cell(int row, int day) {
        return String.valueOf(TimetableFragment.kb_btn[row][day]);
    }

    @Test
    public void courseTableAndScoresParse() throws Exception {
        // Friday is put first and Wednesday is empty; the assertions expect output ordered from
        // Monday, with no rows for an empty day.
        JSONObject table = new JSONObject()
                .put("星期五", new JSONArray().put(course("B", "长课", 3, 4, 5, 6, 7, 8, 9, 10)))
                .put("星期三", new JSONArray())
                .put("星期一", new JSONArray().put(course("A", "人工智能", 1, 2)).put(course("C", "体系结构", 5, 6, 7, 8)));
        // The expected format is the day, '#', then courses joined by '@'. Each course has its
        // fields joined by '=' and its lessons by '-', so lessons 1 and 2 read "1-2".
        String s = JsonParse.parseCourses(new JSONObject().put("Status", "OK").put("courseTable", table));
        assertTrue(s, s.startsWith("星期一#A=人工智能=1-20=1-2=教一楼101=60=是=3.0=闭卷=王晓明@C="));
        // A Status other than OK yields null instead of a string.
        assertNull(JsonParse.parseCourses(new JSONObject().put("Status", "ERROR").put("Report", "x")));

        // One day entry can become several rows. B's lessons 3 to 10 come back as 3-4, 5-6-7-8 and
        // 9-10 in rows 1, 2 and 4 of Friday's column 4, while C's 5-6-7-8 stays one row in row 2.
        List<CourseTimetable> list = JsonParse.getTimetable4Strs(s);
        List<String> got = new ArrayList<>();
        // Keys each row by class number, weekday, lesson run and cell id, so one list comparison
        // checks both order and placement.
        for (CourseTimetable c : list) got.add(c.get_classNO() + c.get_weekday() + c.get_lesson() + "@" + c.get_btnId());
        assertEquals(Arrays.asList("A星期一1-2@" + cell(0, 0), "C星期一5-6-7-8@" + cell(2, 0),
                "B星期五3-4@" + cell(1, 4), "B星期五5-6-7-8@" + cell(2, 4), "B星期五9-10@" + cell(4, 4)), got);
        CourseTimetable a = list.get(0);
        // The other eight fields must survive the round trip unchanged, in the order course() set
        // them.
        assertEquals("人工智能|1-20|教一楼101|60|是|3.0|闭卷|王晓明", String.join("|", a.get_className(), a.get_weeks(),
                a.get_location(), a.get_classPeriod(), a.get_isDegrCourse(), a.get_classCredit(),
                a.get_examMethod(), a.get_teacherName()));

        JSONArray scores = new JSONArray()
                .put(new JSONObject().put("course", "数值分析").put("score", "88").put("credit", "3.0"))
                .put(new JSONObject().put("course", "学术道德").put("score", "通过").put("credit", "1.0"));
        // Scores join course, score and credit with '%' and records with '@'; a non-numeric grade
        // such as "通过" is kept as text.
        assertEquals("数值分析%88%3.0@学术道德%通过%1.0",
                JsonParse.parseScores(new JSONObject().put("Status", "OK").put("Scores", scores)));
        assertNull(JsonParse.parseScores(new JSONObject().put("Status", "ERROR").put("Report", "x")));
    }

    @Test
    public void termSortAndLinkJoin() {
        // Input ids run 1 to 5, and id 3's title carries no term.
        List<CourseInAll> in = Arrays.asList(new CourseInAll("1", "s", "高级人工智能 2026-2027秋季"),
                new CourseInAll("2", "s", "数值分析 2025-2026春季"), new CourseInAll("3", "s", "讲座"),
                new CourseInAll("4", "s", "智能计算系统 2026夏季"), new CourseInAll("5", "s", "模式识别 2026-2027秋季"));
        List<String> ids = new ArrayList<>();
        for (CourseInAll c : CommonUtil.sortByTerm(in)) ids.add(c.getCourseID());
        // The result starts with a placeholder of id 0, drops id 3, then lists 4, 2, 1, 5. Ids 1
        // and 5 share a term and keep their input order.
        assertEquals(Arrays.asList("0", "4", "2", "1", "5"), ids);
        // A second call on the same input still puts the placeholder first.
        assertEquals("-----请选择课程-----", CommonUtil.sortByTerm(in).get(0).getTitle());

        // The end of the base and the start of the relative path don't overlap, so the two are
        // simply concatenated and "./" is kept.
        assertEquals("http://www.iop.cas.cn/tzgg/./202609/t20260901_1.html",
                CommonUtil.link2StringWithSimilar("http://www.iop.cas.cn/tzgg/", "./202609/t20260901_1.html"));
        // The first string's suffix "cd" equals the second's prefix and appears once: "abcd" plus
        // "cdef" gives "abcdef".
        assertEquals("abcdef", CommonUtil.link2StringWithSimilar("abcd", "cdef"));
    }

    @Test
    public void weekdaysAndDates() {
        String[] days = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
        // Indexes run from 0 for 星期一 to 6 for 星期日.
        for (int i = 0; i < 7; i++) assertEquals(i, MyTime.numWDay(days[i]));
        // Any other spelling, such as the short 周 form, gives -1.
        assertEquals(-1, MyTime.numWDay("周一"));

        // The Calendar keeps today's date and the current seconds, and only hour and minute are
        // set. So early is 00:01 and late is 23:01 of the same day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 1);
        Timestamp early = new Timestamp(c.getTimeInMillis());
        c.set(Calendar.HOUR_OF_DAY, 23);
        Timestamp late = new Timestamp(c.getTimeInMillis());
        assertTrue(MyTime.isOnSameDay(early, late));
        // The third stamp, two minutes before 00:01, falls at 23:59 of the previous day, so the
        // three are not all on one day.
        assertFalse(MyTime.isOnSameDay(early, late, new Timestamp(early.getTime() - 2 * 60000)));

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        long day = 24 * 3600 * 1000L;
        // Tomorrow and yesterday are used rather than today, so the result doesn't hinge on how
        // today itself is treated.
        assertTrue(MyTime.isDateAfterNow(f.format(System.currentTimeMillis() + day)));
        assertFalse(MyTime.isDateAfterNow(f.format(System.currentTimeMillis() - day)));

        // in a zone where it is now about 15:05:05, the clock reads in 24 hours with two digits
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // now % day is the UTC time of day, and a raw offset of 15:05:05 minus it makes the local
        // clock read 15:05:05 now. For example, at 10:00:00 UTC the offset is 5:05:05.
        TimeZone.setDefault(new SimpleTimeZone((int) ((15 * 3600 + 5 * 60 + 5) * 1000L - now % day), "afternoon"));
        try {
            SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
            String want, got;
            // Rereads until the second is the same before and after the calls, so want and got
            // come from one clock second.
            do {
                want = hms.format(new Date());
                got = MyTime.getHMS() + " " + MyTime.getHM();
            } while (!want.equals(hms.format(new Date())));
            // startsWith "15:0" leaves room for the seconds spent since the zone was set.
            assertTrue(want, want.startsWith("15:0"));
            // getHM must equal the first five characters of getHMS, the hours and minutes.
            assertEquals(want + " " + want.substring(0, 5), got);
        } finally {
            // Restores the default zone so later tests run in the usual time zone.
            TimeZone.setDefault(zone);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void courseWareTreeFlattensWithFolderPaths() throws Exception {
        JSONObject b = new JSONObject().put("is_folder", "no").put("filename", "b.pdf").put("size", "1.0 MB")
                .put("time", "t").put("url", "http://x/b");
        // c and a are copies made through toString, so renaming them leaves b unchanged.
        JSONObject c = new JSONObject(b.toString()).put("filename", "c.txt");
        JSONObject a = new JSONObject(b.toString()).put("filename", "a.docx");
        JSONObject g = new JSONObject().put("is_folder", "yes").put("filename", "第一章").put("subfiles", new JSONArray().put(b));
        JSONObject f = new JSONObject().put("is_folder", "yes").put("filename", "课件").put("subfiles", new JSONArray().put(g).put(c));
        CourseWareFragment fragment = new CourseWareFragment();
        // parseResources and courseWareList are reached through reflection, and setAccessible
        // opens them whatever their access.
        Method walk = CourseWareFragment.class.getDeclaredMethod("parseResources", JSONArray.class);
        walk.setAccessible(true);
        walk.invoke(fragment, new JSONArray().put(a).put(f));
        Field list = CourseWareFragment.class.getDeclaredField("courseWareList");
        list.setAccessible(true);
        List<String> got = new ArrayList<>();
        for (BeanCourseWare w : (List<BeanCourseWare>) list.get(fragment)) got.add(w.getDirectory() + w.getFilename());
        // Each file's directory starts with "讲义课件/", followed by each enclosing folder name and
        // '/'. The expected order lists c before the 第一章 folder's b, with the top-level a last.
        assertEquals(Arrays.asList("讲义课件/课件/c.txt", "讲义课件/课件/第一章/b.pdf", "讲义课件/a.docx"), got);
    }

    @Test
    public void serverErrorsAreReturnedNotThrown() throws Exception {
        Crawl4Server server = Crawl4Server.getInstance();
        // A wrong password returns false rather than throwing.
        assertFalse(server.login(Host.USER, "wrong"));
        // With an unknown appKey, getAccess returns the server's message text, getLectures a
        // string with its own prefix, and getCurrentWeek null.
        GlobalValue.setAppKey("no-such-key");
        assertEquals("访问服务器出错：appKey无效或已过期，请重新登录", server.getAccess());
        assertTrue(server.getLectures().startsWith("getLecture访问服务器出错："));
        assertNull(server.getCurrentWeek());

        // With the network down, every call gives false or null, the instance methods and the
        // static getters alike.
        Host.offline(() -> {
            assertFalse(server.login(Host.USER, Host.PASSWORD));
            assertNull(server.getAccess());
            assertNull(server.getCurrentWeek());
            assertNull(server.getCurrentTerm());
            assertNull(Crawl4Server.getScore());
            assertNull(Crawl4Server.getCourse());
            assertNull(Crawl4Server.getAllCourses());
        });
        // Logging in once the network is back succeeds, so an earlier failure leaves the singleton
        // usable.
        assertTrue(server.login(Host.USER, Host.PASSWORD));
    }
}
