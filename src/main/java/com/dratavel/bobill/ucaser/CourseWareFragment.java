/*
 * Screen that lists the user's courses in a spinner and the lecture files of the chosen course,
 * with a download on tap. On creation a worker thread loads every course into allCoursesList and
 * posts message 1; the handler sorts them and fills the spinner. Choosing an entry other than the
 * first starts a second worker that fetches that course's resources, stores its session cookies,
 * flattens the folder tree into courseWareList and posts message 0, after which the handler shows
 * the list. Tapping a file asks for confirmation and starts DownloadFileTask with the file URL,
 * the stored JSESSIONID and the file name. Worker threads write the shared fields before posting,
 * and the handler reads them only after the message arrives.
 */
package com.dratavel.bobill.ucaser;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratavel.bobill.adapter.BeanCourseWare;
import com.dratavel.bobill.adapter.CommonAdapter;
import com.dratavel.bobill.adapter.ViewHolder;
import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.crawlMethod.Crawl4Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 课程的讲义课件，获取以后可以查看和下载
 */
public class CourseWareFragment extends Fragment implements AdapterView.OnItemSelectedListener{
    private View myview;
    private ProgressDialog pDialog;
    private Spinner spinner;

    private List<String> spinnerList = new ArrayList<>(); // 真正要显示的
    private List<String> courseIdList = new ArrayList<>(); // 与spinnerList对应的课程ID
    /**
     * Replaced by a new list on each selection, filled by parseResources on the worker thread and
     * bound to the ListView once message 0 arrives.
     */
    private List<BeanCourseWare> courseWareList = new ArrayList<>();
    private String downloadInfo;
    /**
     * Taken from the cookies of the latest getCourseWare response and passed to every download
     * started afterwards.
     */
    private String JSESSIONID;
    /**
     * Stored from the same cookies as JSESSIONID.
     */
    private String sepuser;
    /**
     * fileUrl, fileName and sizeFlag are set by the item click and read later by the confirm
     * button's callback.
     */
    private String fileUrl;
    private String fileName;
    /**
     * First holds the whole size text such as "12.5 MB", then only its unit part.
     */
    private String sizeFlag;
    private double size;

    /**
     * Message 1 means the course list is loaded; any other what value means a course ware fetch
     * ended. Both branches act only while pDialog is showing, so results that arrive after the
     * user cancelled the dialog (which also pops the fragment) are dropped.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                if(pDialog.isShowing()){
                    pDialog.dismiss();
                    if(!allCoursesList.isEmpty()){
                        // sortByTerm returns a new list that replaces the field; an empty list
                        // skips the call.
                        List<CourseInAll> temp = CommonUtil.sortByTerm(allCoursesList);
                        allCoursesList.clear();
                        allCoursesList = temp;
                    }
                    // spinnerList and courseIdList are filled in the same order, so one spinner
                    // position indexes both the title and its course ID.
                    for (int i=0;i<allCoursesList.size();i++){
                        spinnerList.add(allCoursesList.get(i).getTitle());
                        courseIdList.add(allCoursesList.get(i).getCourseID());
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            getActivity(),
                            R.layout.empty_spinner_text,
                            spinnerList);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // Setting the adapter makes the spinner report position 0 to onItemSelected,
                    // which ignores it.
                    spinner.setAdapter(adapter);
                    spinner.setOnItemSelectedListener(CourseWareFragment.this);
                    /**点击按钮展开课程列表*/
                    Button btn = (Button)myview.findViewById(R.id.btn_spinner_cw);
                    // The button opens the spinner; with no courses it also shows the snack bar
                    // before opening the empty list.
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(spinnerList.isEmpty())
                                CommonUtil.sentIntentAction(getActivity(), "show_snack_bar","msg","没有找到课程，请查看是否已将课程加入了课程网站");
                            spinner.performClick();
                        }
                    });
                    if(spinnerList.isEmpty()){
                        CommonUtil.sentIntentAction(getActivity(), "show_snack_bar","msg","没有找到课程，请查看是否已将课程加入了课程网站");
                    }
                    else {
                        /**确认权限*/
                        CommonUtil.verifyStoragePermissions(getActivity());
                        /**弹出提示Snackbar*/
                        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("configuration", Context.MODE_PRIVATE);
                        // The tip shows until its action stores false under cw_start_tip; a
                        // missing key counts as true.
                        if(sharedPreferences.getBoolean("cw_start_tip",true)){
                            Snackbar.make(myview,"选择一门课，看看更新了啥~",Snackbar.LENGTH_LONG)
                                    .setAction("不再提醒", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            sharedPreferences.edit().putBoolean("cw_start_tip",false).apply();
                                        }
                                    }).show();
                        }
                    }
                }
            }
            else {
                if(pDialog.isShowing()){
                    pDialog.dismiss();
                    // An empty result shows a snack bar, and the empty list is still bound, so
                    // files of the previous course disappear.
                    if(courseWareList.size()==0){
                        CommonUtil.sentIntentAction(getActivity(), "show_snack_bar","msg","老师忙得一个课件都不留(～﹃～)~zZ");
                    }
                    setCourseWareAdapter();
                }
            }
        }
    };

    /**存储所有课程，讲义/课件*/
    List<CourseInAll> allCoursesList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        myview = inflater.inflate(R.layout.fragment_courseware, container, false);
        spinner = (Spinner)myview.findViewById(R.id.spinner_courseware);
        // Asks the hosting activity, through CommonUtil, to hide its floating button and show this
        // screen's title.
        CommonUtil.sentIntentAction(getActivity(), "hide_fab");
        CommonUtil.sentIntent2SetActionBarTitle(getActivity(),getString(R.string.courseware));
        /**帮助按钮，让用户知道所有的文件将下载到固定的目录*/
        ImageButton btn_help = (ImageButton)myview.findViewById(R.id.btn_homeware_help);
        btn_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the target folder path is shown; downloads are done by DownloadFileTask.
                String path = Environment.getExternalStorageDirectory().getPath() + "/Download/";
                CommonUtil.sentIntentAction(getActivity(), "show_snack_bar","msg","所有的文件将下载到目录："+path);
            }
        });
        /**显示进度条*/
        pDialog = CommonUtil.getProcessDialog(getActivity(), "更新课程数据中，请稍后......");
        // Cancelling while loading leaves the screen: the fragment is popped from the back stack
        // and the activity title restored.
        pDialog.setCancelable(true);
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getFragmentManager().popBackStack();
                CommonUtil.setActionBarTitle(getActivity());
            }
        });
        pDialog.show();
        // Starts loading right away; the handler attaches the spinner adapter and listeners when
        // message 1 arrives.
        getSpinnerList();
        return  myview;
    }

    /**
     * Expects JSON like {"Status":"OK","courses":[{"courseID":...,"semester":...,"title":...}]}.
     * Message 1 is sent only when Status is OK; any other status or an exception posts nothing and
     * the dialog stays until cancelled.
     */
    private void getSpinnerList() {
        new Thread(){
            @Override
            public void run() {
                try {
                    JSONObject jObj = Crawl4Server.getAllCourses();
                    if(jObj.getString("Status").equals("OK")){
                        JSONArray jsonArray = jObj.getJSONArray("courses");
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            CourseInAll courseInAll = new CourseInAll();
                            courseInAll.setCourseID(jsonObject.getString("courseID"));
                            courseInAll.setSemester(jsonObject.getString("semester"));
                            courseInAll.setTitle(jsonObject.getString("title"));
                            // Added on the worker thread, before message 1 lets the handler read
                            // the list.
                            allCoursesList.add(courseInAll);
                        }
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        TextView txt_selected = (TextView)myview.findViewById(R.id.txt_cw_spinner_selected);
        // The selected position equals position here, so the title text matches the chosen row,
        // including row 0.
        txt_selected.setText(spinnerList.get(spinner.getSelectedItemPosition()));
        // Position 0 is the prompt row that sortByTerm puts first, which the spinner also reports
        // once the adapter is set, so it never starts a query.
        if(position!=0){
            // A fresh list for the new fetch, so files from the previously chosen course do not
            // mix in and the list held by the shown adapter is not changed.
            courseWareList = new ArrayList<>();
            // Each query shows a new cancellable dialog, which the handler dismisses when message
            // 0 arrives.
            pDialog = CommonUtil.getProcessDialog(getActivity(), "查询中，请稍后......");
            pDialog.setCancelable(true);
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    getFragmentManager().popBackStack();
                    CommonUtil.setActionBarTitle(getActivity());
                }
            });
            pDialog.show();
            // courseIdList is parallel to spinnerList, so the same position gives the ID of the
            // chosen title.
            setCourseWareList(courseIdList.get(position));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Only reports through a snack bar; the current list is left as it is.
        CommonUtil.sentIntentAction(getActivity(), "show_snack_bar","msg","没有选择任意一门课程");
    }

    /**
     * Builds a new adapter over the current courseWareList each time, so the view shows the latest
     * fetch.
     */
    private void setCourseWareAdapter(){
        ListView lv_courseware = (ListView)myview.findViewById(R.id.lv_courseware);
        // Each row shows the time, folder path, file name and size text of one BeanCourseWare.
        CommonAdapter<BeanCourseWare> courseWareAdapter = new CommonAdapter<BeanCourseWare>(getActivity(),courseWareList,R.layout.courseware_list_adapter) {
            @Override
            public void convert(ViewHolder helper, BeanCourseWare item) {
                helper.setText(R.id.txt_courseware_datetime, item.getTime());
                helper.setText(R.id.txt_courseware_directory,item.getDirectory());
                helper.setText(R.id.txt_courseware_file,item.getFilename());
                helper.setText(R.id.txt_coursewre_size,item.getSize());
            }
        };
        lv_courseware.setAdapter(courseWareAdapter);
        lv_courseware.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                fileName = courseWareList.get(position).getFilename();
                fileUrl = courseWareList.get(position).getUrl();
                sizeFlag = courseWareList.get(position).getSize();
                // Size text must be "number space unit"; e.g. "12.5 MB" gives size 12.5 and unit
                // "MB", which picks the long-wait message, while "800 KB" or "8 MB" picks the
                // normal one.
                size = Double.valueOf(sizeFlag.split(" ")[0]);
                sizeFlag = sizeFlag.split(" ")[1];
                if(size>10 && sizeFlag.equals("MB")){
                    downloadInfo = "文件有点大，下载时间较长，请耐心等待...";
                }
                else {
                    downloadInfo = "正在下载中,请稍后......";
                }
                // The URL must contain "http:" for the download dialog to open; otherwise only a
                // toast is shown.
                if(!fileUrl.contains("http:")) //不是一个有效的url
                    CommonUtil.showToast(getActivity(), "网址不正确，无法下载");
                else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("下载提示")
                            .setIcon(R.drawable.alert)
                            .setMessage("即将下载课件：" + fileName)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Permission is checked again here, since a download can
                                        // be started later than the check done when courses
                                        // loaded.
                                        CommonUtil.verifyStoragePermissions(getActivity());
                                        // The task gets its own progress dialog with the message
                                        // chosen above; its arguments are the URL, the session
                                        // cookie and the file name, in that order.
                                        DownloadFileTask downloadFileTask = new DownloadFileTask(
                                                getActivity(), //context
                                                CommonUtil.getProcessDialog(getActivity(), downloadInfo)); //进度条
                                        downloadFileTask.execute(fileUrl,JSESSIONID,fileName);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }

            }
        });
    }

    /**
     * 在后台线程中获取指定课程的课件列表，完成后通知mHandler
     */
    private void setCourseWareList(String class_no){
        // class_no is read inside the anonymous thread, so it must stay effectively final.
        new Thread(){
            @Override
            public void run() {
                try {
                    Crawl4Server crawl4Server = Crawl4Server.getInstance();
                    JSONObject jObj = crawl4Server.getCourseWare(class_no);
                    if(jObj!=null){
                        /*获取到cookie*/
                        JSONObject cookie = jObj.getJSONObject("cookies");
                        JSESSIONID = cookie.getString("JSESSIONID");
                        sepuser = cookie.getString("sepuser");
                        /*获取课件*/
                        JSONArray jArray = jObj.getJSONArray("resources");
                        // Fills courseWareList before the message is posted, so the handler sees
                        // the whole list.
                        parseResources(jArray);
                        // Message 0 is sent in every branch, so the dialog is dismissed and the
                        // list is shown, or the empty-list snack bar appears.
                        mHandler.sendEmptyMessage(0);
                    }
                    else {
                        // A null response still posts message 0, so the dialog closes and the
                        // empty-list snack bar shows.
                        mHandler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On an exception, message 0 is still sent, and any files parsed before the
                    // failure are shown.
                    mHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }
    /**
     * Walks the resource tree without recursion, using two parallel stacks: each directoryStack
     * entry is the path of the folder that holds the matching object. For a root of [A (folder
     * with x.pdf), b.ppt], b.ppt is popped first and stored under the root path; A then pushes
     * x.pdf with path root + "A/", which is stored next. Output order is therefore reverse of
     * input at each level. An exception stops the walk but keeps the beans already added.
     */
    private void parseResources(JSONArray jsonArray){
        String rootStr = "讲义课件/";//root direc
        Stack<JSONObject> jsonObjectsStack = new Stack<>();
        Stack<String> directoryStack = new Stack<>();
        int count = jsonArray.length();
        try{
            JSONObject jObj;
            for(int i=0;i<count;i++){
                jObj = jsonArray.getJSONObject(i);
                jsonObjectsStack.push(jObj);
                directoryStack.push(rootStr);
            }
            String directoryStr,curDirectory;

            while (!jsonObjectsStack.empty())
            {
                jObj = jsonObjectsStack.pop();
                curDirectory = directoryStack.pop();
                if(jObj.getString("is_folder").equals("yes")){
                    // A folder's children get the path extended by the folder name and a slash, so
                    // nesting shows as a/b/ in the list.
                    directoryStr = curDirectory + jObj.getString("filename") + "/";
                    JSONArray subfiles = jObj.getJSONArray("subfiles");
                    for(int j=0;j<subfiles.length();j++){
                        jsonObjectsStack.push(subfiles.getJSONObject(j));
                        directoryStack.push(directoryStr);
                    }
                }
                else {
                    BeanCourseWare bean = new BeanCourseWare();
                    bean.setDirectory(curDirectory);
                    bean.setFilename(jObj.getString("filename"));
                    bean.setSize(jObj.getString("size"));
                    bean.setTime(jObj.getString("time"));
                    bean.setUrl(jObj.getString("url"));
                    // Only files become list entries; folders add to paths and never appear as
                    // rows.
                    courseWareList.add(bean);
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
