/*
 * Keeps three tables in one SQLite file. The contacts table holds name, code number, scores,
 * courses, and current week and term. The course_timetable table has one row per course entry, and
 * the settings table holds a login time and a flag. Each table has an add method, a reader and a
 * delete-all method. Contacts and settings are written through private ContentValues builders, and
 * timetable rows are read back through readCourseTimetable. A column added to a table must
 * therefore go into the create statement and also into its builder or reader. Readers order rows
 * by id, so callers see them in insertion order.
 */
package com.dratavel.bobill.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store, shared through getInstance. Callers close the shared instance and use
 * it again afterwards, so every method asks the helper for the database again (reopening it if
 * needed). The methods and the inherited close() all lock this instance, so a close from one
 * thread cannot cut into a query running on another.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open, which drops all
     * three tables with their data.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Changing the name opens a different file and leaves the old data behind rather than moving
     * it.
     */
    private static final String DATABASE_NAME = "ucaser.db";

    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_COURSE_TIMETABLE = "course_timetable";
    private static final String TABLE_SETTINGS = "settings";

    /**
     * Shared by all three tables as their autoincrement primary key; updates find rows by it.
     */
    private static final String KEY_ID = "id";

    // contacts
    private static final String KEY_NAME = "name";
    private static final String KEY_CODE_NUMBER = "code_number";
    private static final String KEY_SCORES = "scores";
    private static final String KEY_COURSES = "courses";
    private static final String KEY_CURRENT_WEEK = "current_week";
    private static final String KEY_CURRENT_TERM = "current_term";

    // course_timetable; callers of findCourseTimetableByWeekday pass these names
    private static final String KEY_BTN_ID = "btn_id";
    private static final String KEY_CLASS_NO = "class_no";
    private static final String KEY_CLASS_NAME = "class_name";
    private static final String KEY_WEEKS = "weeks";
    private static final String KEY_LESSON = "lesson";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_CLASS_PERIOD = "class_period";
    private static final String KEY_IS_DEGR_COURSE = "is_degr_course";
    private static final String KEY_CLASS_CREDIT = "class_credit";
    private static final String KEY_EXAM_METHOD = "exam_method";
    private static final String KEY_TEACHER_NAME = "teacher_name";
    private static final String KEY_WEEKDAY = "weekday";

    // settings
    private static final String KEY_LOGIN_MILLIS = "login_millis";
    private static final String KEY_IS_ONGOING = "is_ongoing";

    /**
     * Created lazily from the application context, so the helper does not keep the Activity that
     * first asked for it.
     */
    private static DatabaseHandler instance;

    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized on the class, so two threads calling at once cannot each create a helper. Later
     * calls ignore their context argument and return the first instance.
     */
    public static synchronized DatabaseHandler getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHandler(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Run by SQLiteOpenHelper only when the file does not exist yet. Every column except the
        // ids and is_ongoing is TEXT, so week, term, lesson and credit values are stored and
        // matched as strings.
        db.execSQL("CREATE TABLE " + TABLE_CONTACTS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_NAME + " TEXT,"
                + KEY_CODE_NUMBER + " TEXT,"
                + KEY_SCORES + " TEXT,"
                + KEY_COURSES + " TEXT,"
                + KEY_CURRENT_WEEK + " TEXT,"
                + KEY_CURRENT_TERM + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_COURSE_TIMETABLE + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_BTN_ID + " TEXT,"
                + KEY_CLASS_NO + " TEXT,"
                + KEY_CLASS_NAME + " TEXT,"
                + KEY_WEEKS + " TEXT,"
                + KEY_LESSON + " TEXT,"
                + KEY_LOCATION + " TEXT,"
                + KEY_CLASS_PERIOD + " TEXT,"
                + KEY_IS_DEGR_COURSE + " TEXT,"
                + KEY_CLASS_CREDIT + " TEXT,"
                + KEY_EXAM_METHOD + " TEXT,"
                + KEY_TEACHER_NAME + " TEXT,"
                + KEY_WEEKDAY + " TEXT)");
        // is_ongoing is an INTEGER column; settingValues writes it as 1 or 0, and getFirstSetting
        // reads it back as nonzero-means-true.
        db.execSQL("CREATE TABLE " + TABLE_SETTINGS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_LOGIN_MILLIS + " TEXT,"
                + KEY_IS_ONGOING + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No data survives an upgrade: all three tables are dropped and recreated empty, whatever
        // the old and new versions are.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COURSE_TIMETABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
        onCreate(db);
    }

    // ---------------- contacts ----------------

    public synchronized void addContact(Contact contact) {
        // Each call inserts a new row and never replaces an earlier contact, so repeated calls
        // pile up rows until deleteAllContact runs. The new row id is not returned, so a Contact's
        // id is only known after reading it back.
        getWritableDatabase().insert(TABLE_CONTACTS, null, contactValues(contact));
    }

    public synchronized List<Contact> getAllContacts() {
        List<Contact> list = new ArrayList<>();
        // A null column list selects every column, and ordering by id keeps insertion order.
        // getColumnIndexOrThrow throws IllegalArgumentException if the names here and the schema
        // drift apart.
        Cursor cursor = getReadableDatabase().query(TABLE_CONTACTS, null, null, null, null, null, KEY_ID);
        try {
            while (cursor.moveToNext()) {
                list.add(new Contact(
                        cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)),
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_CODE_NUMBER)),
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_SCORES)),
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_COURSES)),
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_CURRENT_WEEK)),
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_CURRENT_TERM))));
            }
        } finally {
            // Closed in finally, so the cursor is released even when a column lookup throws.
            cursor.close();
        }
        return list;
    }

    public synchronized int getContactsCount() {
        // queryNumEntries returns a long; the cast is exact for any count below about 2.1 billion
        // rows.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_CONTACTS);
    }

    public synchronized void updateContact(Contact contact) {
        // Matches on the id the Contact carries. A Contact whose id matches no row changes nothing
        // and raises no error.
        getWritableDatabase().update(TABLE_CONTACTS, contactValues(contact),
                KEY_ID + " = ?", new String[]{String.valueOf(contact.getID())});
    }

    public synchronized void deleteAllContact() {
        // A null where clause deletes every row. AUTOINCREMENT ids are not reset, so rows added
        // later keep getting higher ids.
        getWritableDatabase().delete(TABLE_CONTACTS, null, null);
    }

    /**
     * id is left out, so inserts get a fresh id and updates never change one.
     */
    private static ContentValues contactValues(Contact contact) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, contact.getName());
        values.put(KEY_CODE_NUMBER, contact.getCodeNumber());
        values.put(KEY_SCORES, contact.getScores());
        values.put(KEY_COURSES, contact.getCourses());
        values.put(KEY_CURRENT_WEEK, contact.getCurrentWeek());
        values.put(KEY_CURRENT_TERM, contact.getCurrentTerm());
        return values;
    }

    // ---------------- course timetable ----------------

    public synchronized void addCourseTimetable(CourseTimetable course) {
        // btn_id holds a view id as text; the timetable screen parses it back with
        // Integer.parseInt, so it must be numeric.
        ContentValues values = new ContentValues();
        values.put(KEY_BTN_ID, course.get_btnId());
        values.put(KEY_CLASS_NO, course.get_classNO());
        values.put(KEY_CLASS_NAME, course.get_className());
        values.put(KEY_WEEKS, course.get_weeks());
        values.put(KEY_LESSON, course.get_lesson());
        values.put(KEY_LOCATION, course.get_location());
        values.put(KEY_CLASS_PERIOD, course.get_classPeriod());
        values.put(KEY_IS_DEGR_COURSE, course.get_isDegrCourse());
        values.put(KEY_CLASS_CREDIT, course.get_classCredit());
        values.put(KEY_EXAM_METHOD, course.get_examMethod());
        values.put(KEY_TEACHER_NAME, course.get_teacherName());
        values.put(KEY_WEEKDAY, course.get_weekday());
        getWritableDatabase().insert(TABLE_COURSE_TIMETABLE, null, values);
    }

    public synchronized List<CourseTimetable> getAllCourseTimetable() {
        List<CourseTimetable> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_COURSE_TIMETABLE, null, null, null, null, null, KEY_ID);
        try {
            while (cursor.moveToNext()) {
                list.add(readCourseTimetable(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns the first course on the given weekday whose column equals value, or null. column is
     * a column name of the timetable table (for example "lesson") and is put into the query as is.
     */
    public synchronized CourseTimetable findCourseTimetableByWeekday(String column, String value, String weekday) {
        // Only value and weekday are bound as arguments. The limit "1" and id ordering mean the
        // earliest match wins. For example, two rows with the same lesson on one weekday return
        // the one inserted first.
        Cursor cursor = getReadableDatabase().query(TABLE_COURSE_TIMETABLE, null,
                column + " = ? AND " + KEY_WEEKDAY + " = ?", new String[]{value, weekday},
                null, null, KEY_ID, "1");
        try {
            // moveToFirst is false on an empty result, which maps to null rather than an
            // exception.
            return cursor.moveToFirst() ? readCourseTimetable(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public synchronized int getCourseTimetableCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_COURSE_TIMETABLE);
    }

    public synchronized void deleteAllCourseTimetable() {
        getWritableDatabase().delete(TABLE_COURSE_TIMETABLE, null, null);
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved it onto a row. Twelve
     * getString values follow the id by position, so swapping two still compiles; this order must
     * match the CourseTimetable constructor.
     */
    private static CourseTimetable readCourseTimetable(Cursor cursor) {
        return new CourseTimetable(
                cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_BTN_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_CLASS_NO)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_CLASS_NAME)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_WEEKS)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_LESSON)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_LOCATION)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_CLASS_PERIOD)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_IS_DEGR_COURSE)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_CLASS_CREDIT)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_EXAM_METHOD)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_TEACHER_NAME)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_WEEKDAY)));
    }

    // ---------------- settings ----------------

    public synchronized void addSetting(Setting setting) {
        // Like addContact, each call adds another row. getFirstSetting keeps returning the oldest
        // row, so a newer setting is not seen until older rows are deleted.
        getWritableDatabase().insert(TABLE_SETTINGS, null, settingValues(setting));
    }

    /** Returns the setting with the lowest id, or null when none is stored. */
    public synchronized Setting getFirstSetting() {
        Cursor cursor = getReadableDatabase().query(TABLE_SETTINGS, null, null, null, null, null, KEY_ID, "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Any nonzero stored flag reads as true.
            return new Setting(
                    cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(KEY_LOGIN_MILLIS)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(KEY_IS_ONGOING)) != 0);
        } finally {
            cursor.close();
        }
    }

    public synchronized void updateSettings(Setting setting) {
        // Matches by getId(); if no row has that id, nothing is written.
        getWritableDatabase().update(TABLE_SETTINGS, settingValues(setting),
                KEY_ID + " = ?", new String[]{String.valueOf(setting.getId())});
    }

    public synchronized void deleteAllSetting() {
        // Afterwards getFirstSetting returns null until addSetting runs again.
        getWritableDatabase().delete(TABLE_SETTINGS, null, null);
    }

    private static ContentValues settingValues(Setting setting) {
        ContentValues values = new ContentValues();
        values.put(KEY_LOGIN_MILLIS, setting.getLoginMillis());
        values.put(KEY_IS_ONGOING, setting.isOngoing() ? 1 : 0);
        return values;
    }
}
