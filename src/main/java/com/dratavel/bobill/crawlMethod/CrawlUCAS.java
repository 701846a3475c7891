/*
 * Drives a session against a university web portal with Jsoup. login posts the credentials and
 * keeps the session cookies. clsLogin follows the portal menu into the course-selection system and
 * records that system's menu page addresses. courseSeleted and teachValuation then read those
 * pages. Every later request reuses the shared cookies map, so login must run first and clsLogin
 * second, before either method that indexes into mCourseSysList. The static helpers append text
 * lines to a file under external storage.
 */
package com.dratavel.bobill.crawlMethod;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CrawlUCAS {
    //登录跳转
    public static final String  COURSE_SYS_URL = "http://jwjz.ucas.ac.cn/Student/DeskTopModules/TopHead.aspx";
    /**
     * LOGIN_URL serves both the GET that sets the first cookies and the credential POST that
     * follows it.
     */
    public static final String LOGIN_URL = "http://sep.ucas.ac.cn/slogin";
    /**
     * A login counts as successful only when the POST's final URL, after redirects, equals this
     * string exactly.
     */
    public static final String LOGIN_SUCCESS_URL = "http://sep.ucas.ac.cn/appStore";
    public static final String BASE_URL = "http://sep.ucas.ac.cn";

    private String mUserName;
    private String mPassword;
    /**
     * Shared session cookies sent with every request here. They are null until login runs, and
     * clsLogin replaces the whole map.
     */
    private Map<String,String> cookies;

    /**
     * Filled by clsLogin in menu order. Index 0 is read as the current-term course page and index
     * 2 as the evaluation page.
     */
    private  List<String> mCourseSysList;  // 选课系统菜单中各页面的地址
    /**
     * One entry per selected course: the code, original class number, name, weeks text and each
     * time/place cell, joined by commas in that order.
     */
    private List<String> mClassesAndInfo;
    private String mCourseSysUrl;
    private boolean mIsLogin; //判断是否已经登陆过
    private String studentName;  //登录之后拿到学生姓名

    public CrawlUCAS(String userName, String password){
        mUserName = userName;
        mPassword = password;
        mIsLogin = false;
        mCourseSysList = new ArrayList<>();
        mClassesAndInfo = new ArrayList<>();

    }

    /**
     * Fetches fileUrl with the session cookies, accepting any content type, and writes the whole
     * body to savePath. The stream is already closed when it is returned, and null means the
     * request or the write threw IOException.
     */
    public FileOutputStream downloadFile (String fileUrl, String savePath){
        FileOutputStream outputStream;
        try {

            Connection.Response response = Jsoup.connect(fileUrl)
                    .cookies(cookies)
                    .ignoreContentType(true).userAgent("Mozilla/5.0")
                    .execute();

            outputStream = new FileOutputStream(
                    new File(savePath));
            try {
                outputStream.write(response.bodyAsBytes());
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            outputStream = null;
        }
        return outputStream;
    }
//    登录
    public void login (){
        try{
            Connection.Response res = Jsoup.connect(LOGIN_URL)
                    .method(Connection.Method.GET)
                    .timeout(10000)
                    .execute();
            // The cookies from this GET are kept so that the following POST is sent in the same
            // session.
            cookies = res.cookies();
            Connection con = Jsoup.connect(LOGIN_URL)
                    .data("userName", mUserName,
                            "pwd", mPassword,
                            "sb", "sb")
                    .cookies(cookies)
                    .method(Connection.Method.POST)
                    .timeout(10000);
            // The form sends userName, pwd and a fixed sb field. Any final URL other than
            // LOGIN_SUCCESS_URL leaves mIsLogin false.
            mIsLogin = con.execute().url().toString().equals(LOGIN_SUCCESS_URL);
        }catch(IOException e){
            mIsLogin = false;
            Log.i("Login: ", "failed");
            e.printStackTrace();
        }
    }

    public String getStudentName(){
        return studentName;
    }

    public boolean isLogin(){
        return mIsLogin;
    }

    public List<String> getClassesAndInfo(){
        return mClassesAndInfo;
    }

    /*
    返回登陆后的源码
     */
    public Document getHtmlAfterLogin(String url){
        // Returns null when the GET throws IOException, so every caller here checks for null
        // before parsing.
        Document doc = null;
        try{
            doc = Jsoup.connect(url)
                    .cookies(cookies)
                    .timeout(10000)
                    .get();
        }catch (IOException e){
            e.printStackTrace();
        }
        return doc;
    }
    /*
    选课系统登陆
     */
    public void clsLogin(){
        //公选-》选课系统
       Document doc = getHtmlAfterLogin(LOGIN_SUCCESS_URL);
        // The post-login app page holds a menu link titled as the course-selection system. Its
        // relative href is prefixed with BASE_URL.
        if (doc == null) return;
        Element ele = doc.select("div.bss-menu").first();
        Element ele_courseSys = ele.getElementsByAttributeValue("title", "选课系统").first();
        mCourseSysUrl = BASE_URL + ele_courseSys.attr("href");

        //选课系统到下一层
        doc = getHtmlAfterLogin(mCourseSysUrl);
        if (doc == null) return;
        Element ele_gotoCourseSys = doc.select("noscript").first().select("meta").first();
        String url = ele_gotoCourseSys.attr("content").split(";")[1].substring(4);
        try{
            Connection.Response res = Jsoup.connect(url)
                    .method(Connection.Method.GET)
                    .timeout(10000)
                    .execute();
            // The course system issues its own session, so the shared cookies are replaced here
            // and the portal cookies are no longer sent.
            cookies = res.cookies();
            Log.i("ReLoad1: ", "successed!");
        }catch (IOException e){
            e.printStackTrace();
            return;
        }
        try{
            // Posts the credentials again to the same URL with the new cookies. The response is
            // not inspected, and an IOException is only printed before the menu is read anyway.
            Connection con = Jsoup.connect(url)
                    .data("userName", mUserName,
                            "pwd", mPassword,
                            "sb", "sb")
                    .cookies(cookies)
                    .method(Connection.Method.POST)
                    .timeout(10000);
            con.execute();
            Log.i("ReLoad2: ", "successed!");
        }catch (IOException e){
            e.printStackTrace();
        }

        //进入选课系统，存储菜单中各页面的地址
        doc = getHtmlAfterLogin(COURSE_SYS_URL);
        if (doc == null) return;
        //选课系统的菜单列表
        Element eleCls = doc.select("div.Menubox").first();
        Elements menuList = eleCls.getElementsByTag("li");

        int i=0;
        for(Element ele1 : menuList){
            // Each menu item's HTML is unescaped for ampersands and stripped of quote entities,
            // then split on commas. The third piece is the relative page address; for example,
            // "a,b,Page.aspx" gives "Page.aspx".
            String tempUrl = ele1.toString().replace("&amp;", "&").replace("&quot;", "");

            String[] temp = tempUrl.split(",");
            tempUrl = temp[2];
            tempUrl = "http://jwjz.ucas.ac.cn/Student/DeskTopModules/"+ tempUrl;
            // add(i, …) with a rising i appends, so list order follows menu order. Running
            // clsLogin a second time appends another set after the first.
            mCourseSysList.add(i, tempUrl);
            i++;
        }
        Log.i("clsLogin: ", "successed!");
    }

//    选课页面
    public void courseSeleted(){
        //选课 本学期课表页面
        Document doc = getHtmlAfterLogin(mCourseSysList.get(0));
        // Needs mCourseSysList to have been filled by clsLogin.
        if (doc == null) return;
        //已选的课程的 课程号码 课程名字 原始班号
        Elements course_Code = doc.select("a[id~=CourseList__ctl.*?CodeLink$]");
        Elements course_Name = doc.select("a[id~=CourseList__ctl.*?NameLink$]");
        Elements course_lblCross = doc.select("a[id~=CourseList__ctl.*?lblCrossCourse$]");//原始班号

        int i = 0;
        // This first pass creates one entry per course code. The later passes use set(i), which
        // needs an entry to exist already at each index.
        for(Element e : course_Code){
            String str = e.text();
            //课程对应的班号信息
            mClassesAndInfo.add(i,str);
            i++;
        }
        i = 0;
        for (Element e : course_lblCross){
            String str = mClassesAndInfo.get(i) + "," + e.text();
            //把原始班号写入每个班级的信息
            mClassesAndInfo.set(i, str);
            i++;
        }

        i = 0;
        for (Element e : course_Name){
            String str = mClassesAndInfo.get(i) + "," + e.text();
            mClassesAndInfo.set(i, str);//把课程名称写入mClassesAndInfo

            String urlInfo = "http://jwjz.ucas.ac.cn/Student/DeskTopModules/Course/" + e.attr("href");
            // courseTimeMsg appends to entry i, so it runs after the name is added to keep the
            // field order.
            courseTimeMsg(urlInfo, i);//解析具体课程的时间地点
            i++;
        }
        Log.i("courseSeleted", "successed!");
    }

//    解析具体课程的时间地点
    public void courseTimeMsg(String urlInfo, int i){
        // Appends the text of the last 400-wide cell, then every 300-wide cell, to entry i. For
        // example, "C1,01,Math" with weeks "1-16" and one cell "Mon 1-2 Room A" becomes
        // "C1,01,Math,1-16,Mon 1-2 Room A". If the page fails, the entry is left unchanged.
        Document doc = getHtmlAfterLogin(urlInfo);
        if (doc == null) return;
        Elements timeSpot = doc.select("td[width=300]");
        Element week = doc.select("td[width=400]").last();//上课周次
        String str = mClassesAndInfo.get(i) + "," + week.text();
        mClassesAndInfo.set(i, str);
        for (Element e : timeSpot){
            str = mClassesAndInfo.get(i) + "," + e.text();
            mClassesAndInfo.set(i,str);
        }

    }


    /**
     * With flag false the selector matches every link whose text contains the evaluate word, which
     * includes the modify-evaluation links. With flag true it matches only the modify-evaluation
     * links. Each matched form is filled from its own inputs plus two fixed texts and posted back
     * with the session cookies.
     */
    public void teachValuation(boolean flag) {

        String selector = "a:contains(评估)";
        if (flag) selector = "a:contains(修改评估)";
//        评估页面
        Document doc = getHtmlAfterLogin(mCourseSysList.get(2));
        if (doc == null) return;
        Elements eles = doc.select(selector);
        List<String> classes2evaluateList;
        classes2evaluateList = new ArrayList<>();
        String evaluateBaseUrl, tempUrl;
        evaluateBaseUrl = "http://jwjz.ucas.ac.cn/Student/DeskTopModules/Evaluate/";
        int i = 0;
        for(Element e : eles) {
            // Each href is unescaped and resolved against the Evaluate directory.
            tempUrl =evaluateBaseUrl+ e.attr("href").replace("&amp;", "&").replace("&quot;", "");
            classes2evaluateList.add(i, tempUrl);
        }
        if(!classes2evaluateList.isEmpty()) {
            for (String url : classes2evaluateList) {
                doc = getHtmlAfterLogin(url);
                if (doc == null) continue;
                Element ele = doc.select("form").first();
                // The first two characters of the form action are dropped before it is joined to
                // the Evaluate directory. For example, "./Post.aspx?id=1" becomes
                // ".../Evaluate/Post.aspx?id=1".
                tempUrl = ele.attr("action").substring(2).replace("&amp;", "&").replace("&quot;", "");
                String postUrl = evaluateBaseUrl + tempUrl;
                Map<String,String> formData = new HashMap<>();
                Elements els  = ele.select("input");
                for (Element input:els) {
                    String inputName = input.attr("name");
                    // Only the first input with a given name is kept, so later inputs that share
                    // the name do not overwrite it.
                    if (!formData.containsKey(inputName)){
                        String inputValue = input.attr("value");
                        formData.put(inputName, inputValue);
                    }
                }
                // These are set after the copy loop, so they replace any value the form already
                // carried under these names.
                formData.put("tbMerit","这门课很实用，在这门课上我学到了很多，老师也很幽默，我受益匪浅");
                formData.put("tbFlaw","老师讲课讲的有点快，有时候跟不上老师的节奏");
                try {
                    Connection con = Jsoup.connect(postUrl)
                            .cookies(cookies)
                            .method(Connection.Method.POST)
                            .data(formData)
                            .timeout(10000);
                    // Each course is posted on its own. A failure is printed and the loop moves on
                    // to the next URL.
                    con.execute();
                    Log.i("teachValuation: ", "successed!");
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    public static void initData(String msg){
        // Builds the folder path under external storage, makes sure the folder and file exist,
        // then appends msg as one line.
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/UCAS/";
        String fileName = "一键评教.txt";
        makeFilePath(filePath, fileName);
        writeTxtToFile(msg, filePath, fileName);
    }
    public static void writeTxtToFile(String strcontent, String filePath, String fileName){
        //生成文件夹之后，再生成文件，不然会出错
        String strFilePath = filePath+fileName;
        // 每次写入时，都换行写
        String strContent = strcontent + "\r\n";
        try {
            File file = new File(strFilePath);
            if (!file.exists()) {
                Log.d("TestFile", "Create the file:" + strFilePath);
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // Seeking to the current length makes every call append rather than overwrite. Mode
            // "rwd" writes the content to storage synchronously.
            try (RandomAccessFile raf = new RandomAccessFile(file, "rwd")) {
                raf.seek(file.length());
                // getBytes uses the platform default charset.
                raf.write(strContent.getBytes());
            }
        } catch (Exception e) {
            // Any failure, such as a missing parent folder, is only logged.
            Log.e("TestFile", "Error on write file:" + e);
        }
    }
    //生成文件
    public static File makeFilePath(String filePath, String fileName) {
        File file = null;
        // makeRootDirectory creates only the last folder level. If its parent is missing,
        // createNewFile throws, the error is printed, and the File is returned anyway.
        makeRootDirectory(filePath);
        try {
            file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The File is returned whether or not the file could be created.
        return file;
    }

    //生成文件夹
    public static void makeRootDirectory(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }
}
