/*
 * Checks DatabaseHandler round trips for contacts, timetable rows and settings on a fresh app.
 * close() is called between writes and reads to show that the handler keeps working after it.
 * Contact fields are joined with "|" so one equality compares them all. A second test empties
 * every table and checks that a setting can be added again.
 */
package com.dratavel.bobill.ucaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dratavel.bobill.database.Contact;
import com.dratavel.bobill.database.CourseTimetable;
import com.dratavel.bobill.database.DatabaseHandler;
import com.dratavel.bobill.database.Setting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Round trips through the app's store, including use after close() as the app does it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        Host.freshApp();
        db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Only the class number, the name "课"+cno, the lesson and the weekday vary; every other column
     * is fixed.
     */
    private static CourseTimetable course(String cno, String lesson, String weekday) {
        return new CourseTimetable("7", cno, "课" + cno, "1-20", lesson, "教一楼101", "60", "是", "3.0", "闭卷", "王", weekday);
    }

    @Test
    public void rowsSurviveUpdateAndClose() {
        db.addContact(new Contact("张三,中国科学院大学计算技术研究所", "u,key", "#", "#", "第7周", "秋季学期"));
        Contact c = db.getAllContacts().get(0);
        c.setScores("数值分析%88%3.0");
        c.setCurrentWeek("第8周");
        db.updateContact(c);
        db.close();
        // Read again after close: the update replaced the scores and the current week, and the
        // other four fields kept their values.
        c = db.getAllContacts().get(0);
        assertEquals(1, db.getContactsCount());
        assertEquals("张三,中国科学院大学计算技术研究所|u,key|数值分析%88%3.0|#|第8周|秋季学期", String.join("|",
                c.getName(), c.getCodeNumber(), c.getScores(), c.getCourses(), c.getCurrentWeek(), c.getCurrentTerm()));

        db.addCourseTimetable(course("A", "1-2", "星期一"));
        db.addCourseTimetable(course("B", "1-2", "星期三"));
        db.close();
        // Both rows have lesson 1-2, so the weekday selects B. A lesson with no row, or class_no A
        // asked on the wrong weekday, gives null.
        CourseTimetable found = db.findCourseTimetableByWeekday("lesson", "1-2", "星期三");
        assertEquals("B|课B|7|1-20|教一楼101|王", String.join("|", found.get_classNO(), found.get_className(),
                found.get_btnId(), found.get_weeks(), found.get_location(), found.get_teacherName()));
        assertNull(db.findCourseTimetableByWeekday("lesson", "3-4", "星期一"));
        assertNull(db.findCourseTimetableByWeekday("class_no", "A", "星期三"));
        assertEquals(2, db.getCourseTimetableCount());

        assertNull(db.getFirstSetting());
        db.addSetting(new Setting("1000", true));
        db.addSetting(new Setting("2000", true));
        // Of the two settings added, the one with "1000" is returned; the change to ongoing
        // survives another close.
        Setting s = db.getFirstSetting();
        assertEquals("1000", s.getLoginMillis());
        s.setOngoing(false);
        db.updateSettings(s);
        db.close();
        assertFalse(db.getFirstSetting().isOngoing());
    }

    @Test
    public void deleteAllEmptiesEveryTable() {
        db.addContact(new Contact("a,b", "u,k", "#", "#", "第1周", "秋季学期"));
        db.addCourseTimetable(course("A", "1-2", "星期一"));
        db.addSetting(new Setting("1", true));
        db.deleteAllContact();
        db.deleteAllCourseTimetable();
        db.deleteAllSetting();
        db.close();
        // Both counts drop to zero and getFirstSetting gives null on an empty table; a setting
        // added afterwards is read back at once.
        assertEquals(0, db.getContactsCount());
        assertEquals(0, db.getCourseTimetableCount());
        assertNull(db.getFirstSetting());
        db.addSetting(new Setting("2", true));
        assertTrue(db.getFirstSetting().isOngoing());
    }
}
