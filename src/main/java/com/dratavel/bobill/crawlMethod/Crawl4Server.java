/*
 * Talks to a remote crawl server over HTTP: each request method builds a small JSON body, usually
 * just the app key from GlobalValue, posts it through requestByPost and either returns the parsed
 * JSONObject or flattens it into a display string. Only login fills the singleton's userName,
 * appKey, college and name fields; every other method reads the key from GlobalValue, so that must
 * be set before them. Each request path swallows its failures and returns null, and each 200
 * response updates the shared static net_speed.
 */
package com.dratavel.bobill.crawlMethod;

import android.util.Log;

import com.dratavel.bobill.ucaser.GlobalValue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.helper.HttpConnection;

public class Crawl4Server {
    /**
     * Created lazily by getInstance; the synchronized accessor stops two threads from each
     * creating an instance with separate login state.
     */
    private static Crawl4Server sInstance=null;

    private String userName=null;
    private String appKey=null;
    private String college=null;
    private String name=null;

    /**
     * Last measured download rate in characters per millisecond, rounded; stays -1 until the first
     * request that gets a 200 response, and every later one overwrites it.
     */
    public static int net_speed=-1;

    private Crawl4Server(){}

    public synchronized static Crawl4Server getInstance(){
        if(sInstance==null){
            sInstance=new Crawl4Server();
        }
        return sInstance;
    }

    public String getName(){
        return name;
    }

    public String getAppKey(){
        return appKey;
    }

    public String getCollege(){
        return college;
    }

    public String getUserName(){
        return userName;
    }

    /**
     * Returns true only when the server answers with Status OK, caching appKey, college and name
     * from the reply. JSONObject.quote escapes quotes and backslashes in the credentials. userName
     * is stored before the request, so it keeps the attempted name even when login fails. A field
     * missing from an OK reply throws JSONException, which is swallowed and leaves result false,
     * though fields read before it stay set.
     */
    public boolean login(String userName,String pwd){
        this.userName=userName;
        String dataJson= "{" +
                "\"userName\":"+JSONObject.quote(userName)+"," +
                "\"pwd\":"+JSONObject.quote(pwd) +
                "}";
        boolean result=false;
        try {
            JSONObject jObj= requestByPost(LOGIN_URL,dataJson);
            if(jObj==null){
                Log.i("login","请求返回为null");
            }
            else {
                if(jObj.getString("Status").equals("OK")){
                    appKey=jObj.getString("appKey");
                    college=jObj.getString("college");
                    name=jObj.getString("name");
                    Log.i("Login:", "succeeded!");
                    result=true;
                }else {
                    // Any status other than OK counts as failure and only the server's Report text
                    // is logged.
                    Log.e("Login:",jObj.getString("Report"));
                }
            }
        } catch (JSONException e) {

        } catch (Throwable t) {

        } finally {

        }
        return result;
    }

    //获得公开讲座
    public String getLectures(){
        // Records are joined by '#' and fields by '%' in the order title, lecturer, period,
        // objecter, college, date, time, location, so two lectures give
        // 'T1%L1%...%loc1#T2%L2%...%loc2' and an empty list gives an empty string. ERROR yields a
        // message with the Report text and any other status leaves null. A null reply makes
        // getString throw; the outer catch swallows it and null is returned.
        String result=null;
        String dataJson= "{" +
                "\"appKey\":\""+ GlobalValue.getAppKey()+"\"" +
                "}";
        JSONObject jObj= requestByPost(LECTURE_URL,dataJson);
        try{
            try {
                String status=jObj.getString("Status");
                switch (status){
                    case "ERROR":
                        result="getLecture访问服务器出错："+jObj.getString("Report");
                        break;
                    case "OK":
                        // Starting from an empty string keeps the concatenations below from
                        // producing a leading 'null'.
                        result="";
                        JSONArray jsonArray = jObj.getJSONArray("lectures");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // The separator goes before every record except the first, so there is
                            // no trailing '#'.
                            if (i > 0) {
                                result += "#";
                            }
                            result += jsonArray.getJSONObject(i).getString("lectureTitle");
                            result += "%";
                            String lecturer = jsonArray.getJSONObject(i).getString("lecturer");
                            // An empty lecturer name is replaced by a fixed placeholder text.
                            result += lecturer.length() == 0 ? "未公布" : lecturer;
                            result += "%";
                            result += jsonArray.getJSONObject(i).getString("period");
                            result += "%";
                            result += jsonArray.getJSONObject(i).getString("objecter");
                            result += "%";
                            result += jsonArray.getJSONObject(i).getString("college");
                            result += "%";
                            result += jsonArray.getJSONObject(i).getString("date");
                            result += "%";
                            result += jsonArray.getJSONObject(i).getString("time");
                            result += "%";
                            // Every occurrence of the fixed label prefix is removed from the
                            // location.
                            result += jsonArray.getJSONObject(i).getString("location").replace("主会场地点：","");
                        }
                        break;
                }
                Log.i("getLecture: ",result);
            } catch (JSONException e) {
                Log.e("Lecture: ", "unexpected JSON exception", e);
            } finally {
            }
        }catch (Throwable t){

        }
        return result;
    }

    //课程评教
    public String getAccess(){
        // Returns the course count from Number on OK and the Report text on ERROR; as in
        // getLectures, a null reply or an unknown status ends with null.
        String dataJson= "{" +
                "\"appKey\":\""+ GlobalValue.getAppKey()+"\"" +
                "}";
        JSONObject jObj= requestByPost(ACCESS_URL,dataJson);
        String result=null;
        try{
            try {
                String status=jObj.getString("Status");
                switch (status){
                    case "ERROR":
                        result="访问服务器出错："+jObj.getString("Report");
                        break;
                    case "OK":
                        result="已成功评教：共"+jObj.getString("Number")+"门课";
                        break;
                }
                Log.i("getAccess: ",result);
            } catch (JSONException e) {
                Log.e("access: ", "unexpected JSON exception", e);
            } finally {
            }
        }catch (Throwable t){

        }
        return result;
    }

    //获取成绩
    public static JSONObject getScore(){
        // Returns the raw score reply. Logging result.toString() throws on a null reply, but
        // result is already null then, so the caller still gets null.
        JSONObject result=null;

        try{
            try {
                JSONObject dataJson = new JSONObject();
                dataJson.put("appKey", GlobalValue.getAppKey());
                result = requestByPost(SCORE_URL, dataJson.toString());
                Log.i("getScore", result.toString());
            } catch (JSONException e) {
                Log.e("getScore", e.toString());
            } finally {
            }
        }catch (Throwable t){

        }
        return result;
    }

    //获取当前周
    public String getCurrentWeek(){
        // Formats the course table's currentWeek field, e.g. 7 becomes 第7周; null when the request
        // fails or the field is absent.
        String dataJson= "{" +
                "\"appKey\":\""+ GlobalValue.getAppKey()+"\"" +
                "}";
        String result=null;
        JSONObject jObj= requestByPost(COURSE_URL,dataJson);
        if(jObj!=null) {
            try {
                result = "第" + jObj.getString("currentWeek") + "周";
                Log.i("getCurrentWeek:", result);
            } catch (JSONException e) {
                Log.e("getCurrentWeek: ", "unexpected JSON exception", e);
            } finally {

            }
        }
        return result;
    }

    //获取当前学期
    public String getCurrentTerm(){

        // Makes its own course-table request and keeps only the part of currentTerm after the
        // first '年'. When that character is absent, indexOf gives -1, so substring(0) keeps the
        // whole term.
        String dataJson= "{" +
                "\"appKey\":\""+ GlobalValue.getAppKey()+"\"" +
                "}";
        String result=null;
        JSONObject object = requestByPost(COURSE_URL, dataJson);
        if(object!=null) {
            try {
                result=object.getString("currentTerm");
                result=result.substring(result.indexOf("年")+1);
                Log.i("getCurrentTerm:", result);
            }catch (JSONException e){
                Log.e("getCurrentTerm: ", "unexpected JSON exception", e);
            }
        }
        return result;
    }

    //获取课程公告
    public JSONObject getNote(String class_no){

        // getNote, getHomework, getCourseWare and ask4dropCourse all send this
        // appKey-plus-courseID body. class_no goes between quotes without escaping, so it must
        // contain no quote or backslash for the body to stay valid JSON.
        String dataJson= "{" +
                "\"appKey\":\""+ GlobalValue.getAppKey()+"\"," +
                "\"courseID\":\""+class_no+"\"" +
                "}";
        return requestByPost(NOTE_URL, dataJson);
    }

    //获取课程作业
    public JSONObject getHomework(String class_no){

        String dataJson= "{" +
                "\"appKey\":\""+ GlobalValue.getAppKey()+"\"," +
                "\"courseID\":\""+class_no+"\"" +
                "}";
        return requestByPost(HOMEWORK_URL,dataJson);
    }

    //获取课件资料
    public JSONObject getCourseWare(String class_no){
        String dataJson= "{" +
                "\"appKey\":\""+ GlobalValue.getAppKey()+"\"," +
                "\"courseID\":\""+class_no+"\"" +
                "}";
        return requestByPost(COURSEWARE_URL,dataJson);
    }

    //获取主修、辅修及通识课分类列表
    public static JSONObject getColleges(){
        String dataJson= "{" +
                "\"appKey\":\""+ GlobalValue.getAppKey()+"\"" +
                "}";
        return requestByPost(COLLEGE_URL,dataJson);
    }

    //获取全部课程信息
    public static JSONObject getAllCourses() {
        // Fetches every course, as opposed to the filtered list from getSelectedCourses.
        String dataJson= "{" +
                "\"appKey\":\""+ GlobalValue.getAppKey()+"\"" +
                "}";
        return requestByPost(ALL_COURSES_URL, dataJson);
    }

    //获取所选年级课程信息
    public static JSONObject getSelectedCourses(List<String> selected_colleges) {
        // Builds the inside of a JSON string array by hand: [a, b] yields "a","b" and an empty
        // list gives []. Labels are not escaped, so they must not contain quotes.
        String collegelabels=new String();
        for(int i=0;i<selected_colleges.size();i++){
            if(i>0) {
                collegelabels+=",";
            }
            collegelabels+="\"";
            collegelabels+=selected_colleges.get(i);
            collegelabels+="\"";
        }
        String dataJson= "{" +
                "\"appKey\":\""+ GlobalValue.getAppKey()+"\",\"collegelabels\":["+collegelabels+"]"+
                "}";
        return requestByPost(SELECT_COURSE_URL, dataJson);
    }

    //申请退课
    public static JSONObject ask4dropCourse(String class_no) {
        String dataJson= "{" +
                "\"appKey\":\""+ GlobalValue.getAppKey()+"\"," +
                "\"courseID\":\""+class_no+"\"" +
                "}";
        return requestByPost(DROP_COURSE_URL,dataJson);
    }

    //申请推送通知信息
    public static JSONObject requestSystemMsg(){
        String dataJson= "{" +
                "\"appKey\":\""+ GlobalValue.getAppKey()+"\"" +
                "}";
        return requestByPost(REQUEST_SYS_MSG_URL, dataJson);
    }

    //申请选课
    public static JSONObject ask4SelectingCourse(List<String> itemLabels, List<String> degreeNames, List<String> degreeValues){
        // Sends the item labels as a JSON array and, when degreeNames is non-empty, a degreelabels
        // object mapping each name to the value at the same index in degreeValues. degreeValues
        // must be at least as long as degreeNames; a shorter list, a null itemLabels or any other
        // exception is logged and null returned. A repeated name keeps only its last value, since
        // JSONObject.put replaces the earlier entry.
        JSONObject result=null;
        try{
            try {
                JSONObject jData = new JSONObject();
                jData.put("appKey", GlobalValue.getAppKey());

                JSONArray itemlabels = new JSONArray();

                for (String item : itemLabels) {
                    itemlabels.put(item);
                }

                jData.put("itemlabels", itemlabels);

                // With no degree choices, degreelabels is left out entirely rather than sent as an
                // empty object.
                if(degreeNames != null && degreeNames.size() > 0) {

                    //是否可以像 item 那样解析多组中的单个信息呢？！
                    JSONObject degreelabels = new JSONObject();
                    for (int i = 0; i < degreeNames.size(); i++){
                        degreelabels.put(degreeNames.get(i), degreeValues.get(i));
                    }
                    jData.put("degreelabels", degreelabels);
                }

                result = requestByPost(SELECT_ASK_FOR_URL, jData.toString());

            }catch (Exception e){
                Log.e("ask4SelectingCourse", e.toString());
            }finally {

            }
        }catch (Throwable t){

        }
        return result;
    }
//以下为get正式课
    //获取正式课程信息
    public static JSONObject getCourse(){
        // Returns the whole course-table reply, the same endpoint getCurrentWeek and
        // getCurrentTerm each read one field from.
        JSONObject result=null;
        try{
            try {
                JSONObject dataJson = new JSONObject();
                dataJson.put("appKey", GlobalValue.getAppKey());
                result = requestByPost(COURSE_URL, dataJson.toString());
                Log.i("getCourse", result.toString());
            } catch (JSONException e) {
                Log.e("getCourse", e.toString());
            } finally {
            }
        }catch (Throwable t){

        }
        return result;
    }

    //提交支持力度
    public static JSONObject submitSupportIndex(String course_no, int support_index){
        // support_index goes as a JSON number, not a string; its range is not checked here.
        JSONObject result=null;
        try{
            try {
                JSONObject dataJson = new JSONObject();
                dataJson.put("appKey", GlobalValue.getAppKey());
                dataJson.put("support_index", support_index);
                dataJson.put("courseID", course_no);
                result = requestByPost(SUBMIT_SUPPORT_INDEX, dataJson.toString());
                Log.i("submitSupportIndex", result.toString());

            } catch (JSONException e) {
                Log.e("submitSupportIndex", e.toString());
            } finally {
            }
        }catch (Throwable t){

        }
        return result;
    }

    /**
     * Sends the app key as a form field through jsoup instead of a JSON body; ignoreContentType
     * lets jsoup accept a non-HTML response. Network errors propagate as IOException, while a body
     * that is not a JSON object yields null.
     */
    public static JSONObject requestByJSoupConnect(String url, String appKey) throws IOException{
        Connection con = HttpConnection.connect(url);
        con.method(Connection.Method.POST).data("appKey", appKey).ignoreContentType(true);
        Connection.Response resp = con.execute();
        String body = resp.body();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(body);
        }catch (Exception e){}
        return jsonObject;
    }



    //发出POST请求  /*返回json数据*/
    public static JSONObject requestByPost(String adress_Http,String strJson)  {
        // Returns null for any status other than 200 and for any exception while connecting,
        // writing, reading or parsing; the connection is disconnected in finally either way.
        long startTime=System.currentTimeMillis();
        String returnLine="";
        JSONObject result=null;
        try {
            HttpURLConnection connection = null;
            try {
                Log.i("request begin:","--------------网络请求开始-------------------");
                Log.i("request http:",adress_Http);
                URL my_url = new URL(adress_Http);
                connection = (HttpURLConnection) my_url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                //请求方式 POST必须大写
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.connect();
                //传输数据 开始
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                // Encoded as UTF-8, matching the UTF-8 decoding of the response below.
                byte[] content = strJson.getBytes("utf-8");
                out.write(content, 0, content.length);
                out.flush();
                out.close();

                //把json数据转换成String类型使用输入流
                if (connection.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String line = "";
                    int cycleNum=0;
                    while ((line = reader.readLine()) != null) {
                        // Lines are rejoined with '\n' between them, so inner line breaks survive
                        // but a trailing newline is dropped.
                        if(cycleNum>0){
                            returnLine+="\n";
                        }
                        returnLine += line;
                        cycleNum++;
                    }
                    reader.close();
                    long curTime=System.currentTimeMillis();
                    // Elapsed time covers connecting, sending and reading. A zero is raised to 1
                    // ms so the division below stays finite.
                    double usedTime=(int)(curTime-startTime);
                    int downloadSize=returnLine.length();
                    if(usedTime==0){
                        usedTime=1;
                    }
                    // Rounds to the nearest integer: 5000 characters in 300 ms give 16.67 + 0.5,
                    // stored as 17.
                    net_speed=(int)(downloadSize/usedTime+0.5);
                    Log.i("request status:","Succeed!");
                    Log.i("network speed:",""+net_speed);

                    // A body that is not a JSON object, such as an array or an HTML page, throws
                    // here, and result stays null.
                    result=new JSONObject(returnLine);
                    Log.i("request result:", "================返回的结果的为===============\n"+result.toString());
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if (connection != null) connection.disconnect();
            }
        }catch (Throwable t){

        }
        return result;
    }

    /**
     * Endpoints posted to by the methods above; the course-table address serves getCurrentWeek,
     * getCurrentTerm and getCourse alike.
     */
    public final static String LOGIN_URL="http://crawl-server.example/login";//验证用户成功
    public final static String ACCESS_URL="http://crawl-server.example/evaluation";//课程评教
    public final static String SCORE_URL="http://crawl-server.example/score";//查成绩
    public final static String LECTURE_URL="http://crawl-server.example/lecture";//公开讲座
    public final static String COURSE_URL="http://crawl-server.example/course/coursetable";//获取表
    public final static String NOTE_URL="http://crawl-server.example/course/announcements";//课程通知
    public final static String HOMEWORK_URL="http://crawl-server.example/course/homework";//课程作业
    public final static String COURSEWARE_URL="http://crawl-server.example/course/resources";//课件资料
    public final static String REQUEST_SYS_MSG_URL="http://crawl-server.example/notice";//推送通知
    public final static String SELECT_ASK_FOR_URL="http://crawl-server.example/courseselect/submit";//申请选课
    public final static String COLLEGE_URL="http://crawl-server.example/courseselect";//选课时的分类信息
    public final static String ALL_COURSES_URL="http://crawl-server.example/course";//选课时的课程信息  全部信息
    public final static String SELECT_COURSE_URL="http://crawl-server.example/courseselect/info";//选课时的课程信息  筛选信息
    public final static String DROP_COURSE_URL="http://crawl-server.example/courseselect/delete";//退课的申请
    public final static String SUBMIT_SUPPORT_INDEX="http://crawl-server.example/course/stars";//提交支持力度
}
