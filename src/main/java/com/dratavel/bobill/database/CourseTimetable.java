/*
 * Data holder for one timetable entry. It holds the class number, name, weeks, lesson, location,
 * period, degree-course flag, credit, exam method, teacher name and weekday, plus a button id.
 * Every field is a String except the int id. Two constructors set every field, one with the id and
 * one without. The empty constructor leaves every String null and the id at 0. Each getter and
 * setter maps directly onto one field and does no checking or conversion.
 */
package com.dratavel.bobill.database;

public class CourseTimetable {
    /**
     * The fields are package-private, so code in the same package can bypass the accessors.
     */
    int _id;
    /**
     * Stored as given, with no format checked here.
     */
    String _btnId;
    String _classNO; //班号
    String _className;
    String _weeks;
    String _lesson;
    String _location; //课程地点
    String _classPeriod;
    String _isDegrCourse; //是否学位课
    String _classCredit; //学分
    String _examMethod; //考核方式
    String _teacherName; //教师姓名
    String _weekday; //周中第几天

    public String get_weekday() {
        return _weekday;
    }

    public void set_weekday(String _weekday) {
        this._weekday = _weekday;
    }

    public CourseTimetable(){}


    public String get_btnId() {
        return _btnId;
    }

    public void set_btnId(String _btnId) {
        this._btnId = _btnId;
    }

    /**
     * The argument order matches the field order. Because eleven of the parameters are Strings,
     * swapping two of them compiles silently, so callers must keep this order.
     */
    public CourseTimetable(int _id, String _btnId, String _classNO, String _className, String _weeks, String _lesson, String _location, String _classPeriod, String _isDegrCourse, String _classCredit, String _examMethod, String _teacherName, String _weekday) {
        this._id = _id;
        this._btnId = _btnId;
        this._classNO = _classNO;
        this._className = _className;
        this._weeks = _weeks;
        this._lesson = _lesson;
        this._location = _location;
        this._classPeriod = _classPeriod;
        this._isDegrCourse = _isDegrCourse;
        this._classCredit = _classCredit;
        this._examMethod = _examMethod;
        this._teacherName = _teacherName;
        this._weekday = _weekday;
    }

    /**
     * Used before an id has been assigned; _id stays 0 until set_id is called.
     */
    public CourseTimetable(String _btnId, String _classNO, String _className, String _weeks, String _lesson, String _location, String _classPeriod, String _isDegrCourse, String _classCredit, String _examMethod, String _teacherName, String _weekday) {
        this._btnId = _btnId;
        this._classNO = _classNO;
        this._className = _className;
        this._weeks = _weeks;
        this._lesson = _lesson;
        this._location = _location;
        this._classPeriod = _classPeriod;
        this._isDegrCourse = _isDegrCourse;
        this._classCredit = _classCredit;
        this._examMethod = _examMethod;
        this._teacherName = _teacherName;
        this._weekday = _weekday;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String get_classNO() {
        return _classNO;
    }

    public void set_classNO(String _classNO) {
        this._classNO = _classNO;
    }

    public String get_className() {

        return _className;
    }

    public void set_className(String _className) {
        this._className = _className;
    }


    public String get_weeks() {
        return _weeks;
    }

    public void set_weeks(String _weeks) {
        this._weeks = _weeks;
    }

    public String get_lesson() {
        return _lesson;
    }

    public void set_lesson(String _lesson) {
        this._lesson = _lesson;
    }

    public String get_location() {
        return _location;
    }

    public void set_location(String _location) {
        this._location = _location;
    }

    public String get_classPeriod() {
        return _classPeriod;
    }

    public void set_classPeriod(String _classPeriod) {
        this._classPeriod = _classPeriod;
    }

    /**
     * The degree-course flag is a String, not a boolean, so its possible values depend entirely on
     * whoever sets it.
     */
    public String get_isDegrCourse() {
        return _isDegrCourse;
    }

    public void set_isDegrCourse(String _isDegrCourse) {
        this._isDegrCourse = _isDegrCourse;
    }

    /**
     * The credit is kept as text, so any arithmetic on it needs parsing by the caller.
     */
    public String get_classCredit() {
        return _classCredit;
    }

    public void set_classCredit(String _classCredit) {
        this._classCredit = _classCredit;
    }

    public String get_examMethod() {
        return _examMethod;
    }

    public void set_examMethod(String _examMethod) {
        this._examMethod = _examMethod;
    }

    public String get_teacherName() {
        return _teacherName;
    }

    public void set_teacherName(String _teacherName) {
        this._teacherName = _teacherName;
    }
}
