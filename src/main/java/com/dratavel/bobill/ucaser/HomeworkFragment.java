/*
 * Shows the user's courses in a spinner and lists the homework of the chosen course. onCreateView
 * shows a progress dialog and starts a thread that loads all courses through Crawl4Server into
 * allCoursesList, then posts message 1. The main-thread handler sorts them, fills spinnerList and
 * courseIdList and binds the spinner. Picking a course shows a new dialog and starts another
 * thread that fills homeworkList and posts message 0, which binds the list view. The lists are
 * filled on worker threads and used by the handler after the worker's message, and the handler
 * acts only while pDialog is still showing.
 */
package com.dratavel.bobill.ucaser;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratavel.bobill.adapter.BeanHomework;
import com.dratavel.bobill.adapter.CommonAdapter;
import com.dratavel.bobill.adapter.ViewHolder;
import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.crawlMethod.Crawl4Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeworkFragment extends Fragment  implements AdapterView.OnItemSelectedListener{

    private View myview;
    private Spinner spinner;
    private List<String> spinnerList = new ArrayList<>();
    private List<String> courseIdList = new ArrayList<>();
    private List<BeanHomework> homeworkList = new ArrayList<>();
    List<CourseInAll> allCoursesList = new ArrayList<>();
    private ProgressDialog pDialog;
    /**
     * Runs on the main thread. what == 1 means the course list has loaded, and any other value
     * means a homework query has ended. Each branch does its work only if pDialog is still
     * showing, so results that arrive after the user cancelled the dialog, which pops this
     * fragment, are dropped.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1){
                if (pDialog.isShowing()){
                    pDialog.dismiss();

                    // sortByTerm returns the list used from here on, and the spinner is built from
                    // that sorted list.
                    List<CourseInAll> temp = CommonUtil.sortByTerm(allCoursesList);
                    allCoursesList.clear();
                    allCoursesList = temp;

                    // spinnerList and courseIdList are filled in the same order, so a spinner
                    // position indexes the course id too.
                    for (int i=0; i<allCoursesList.size(); i++){
                        spinnerList.add(allCoursesList.get(i).getTitle());
                        courseIdList.add(allCoursesList.get(i).getCourseID());
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            R.layout.empty_spinner_text, spinnerList);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    spinner.setOnItemSelectedListener(HomeworkFragment.this);
                    // The button opens the spinner's dropdown. With no courses, it first sends the
                    // snack bar message asking the user to add courses on the course website.
                    Button btn = (Button) myview.findViewById(R.id.btn_spinner_hw);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (spinnerList.isEmpty()){
                                CommonUtil.sentIntentAction(getActivity(),"show_snack_bar", "msg",
                                        "没有找到课程，请查看是否已将课程加入了课程网站");
                            }
                            spinner.performClick();
                        }
                    });



                    if (spinnerList.isEmpty()){
                        CommonUtil.sentIntentAction(getActivity(),"show_snack_bar", "msg",
                                "没有找到课程，请查看是否已将课程加入了课程网站");
                    }else{
                        // The "hw_start_tip" flag in the "configuration" preferences defaults to
                        // true. Tapping the snack bar action stores false, so the tip no longer
                        // shows.
                        final SharedPreferences sharedPreferences =getActivity().getSharedPreferences("configuration", Context.MODE_PRIVATE);
                        if (sharedPreferences.getBoolean("hw_start_tip", true)){
                            Snackbar.make(myview, "选择一门课，看看更新了啥~" , Snackbar.LENGTH_LONG)
                                    .setAction("不再提醒" ,new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            sharedPreferences.edit().putBoolean("hw_start_tip", false).apply();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            }else{
                if (pDialog.isShowing()){
                    pDialog.dismiss();
                    // Message 0 also arrives when the request failed or returned null or a non-OK
                    // status. In those cases homeworkList is empty and the same "no homework"
                    // snack bar shows.
                    setHomeworkAdapter();
                    if (homeworkList.size() == 0 ){
                        CommonUtil.sentIntentAction(getActivity(), "show_snack_bar", "msg",
                                        "恭喜你，当前课程没有作业，尽情嗨...");
                    }
                }
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myview = inflater.inflate(R.layout.fragment_homework, container, false);
        spinner = (Spinner)myview.findViewById(R.id.spinner_homework);


        CommonUtil.sentIntentAction(getActivity(), "hide_fab" );
        CommonUtil.sentIntent2SetActionBarTitle(getActivity(), getString(R.string.homework));
        // Cancelling this dialog leaves the screen: it pops the back stack and restores the action
        // bar title.
        pDialog = CommonUtil.getProcessDialog(getActivity(), "更新课程数据中，请稍后......");
        pDialog.setCancelable(true);
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getFragmentManager().popBackStack();
                CommonUtil.setActionBarTitle(getActivity());
            }
        });
        pDialog.show();

        // Started only after pDialog.show(), because the handler uses results only while the
        // dialog is showing.
        getSpinnerList();

        return myview;
    }



    /**
     * Loads courses off the main thread. Message 1 is sent only when the status is "OK". On
     * another status or an exception nothing is posted, and the dialog stays up until the user
     * cancels it.
     */
    private void getSpinnerList(){
        new Thread() {
            public void run() {
                try {

                    //请求课程列表
                    JSONObject jObj = Crawl4Server.getAllCourses();

                    if (jObj.getString("Status").equals("OK")) {
                        JSONArray jsonArray = jObj.getJSONArray("courses");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            CourseInAll courseInAll = new CourseInAll();
                            courseInAll.setCourseID(jsonObject.getString("courseID"));
                            courseInAll.setSemester(jsonObject.getString("semester"));
                            courseInAll.setTitle(jsonObject.getString("title"));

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
        TextView txt_selected = (TextView) myview.findViewById(R.id.txt_hw_spinner_selected);
        txt_selected.setText(spinnerList.get(spinner.getSelectedItemPosition()));
        // Position 0 is the prompt row that sortByTerm puts first; selecting it only updates the
        // label.
        if (position != 0){
            // A fresh list for the worker to fill; the shown adapter keeps its own list until
            // message 0 binds this one.
            homeworkList = new ArrayList<>();
            // Assigning the field makes the handler check this new dialog, not the earlier one.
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
            setHomeworkList(courseIdList.get(position));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Builds a new adapter over the current homeworkList each time it is called. Each row shows
     * the text and the title, plus the status's first space-separated word in brackets, so status
     * "done late" shows "done". It also shows the start and end times, formatted through string
     * resources.
     */
    private void setHomeworkAdapter(){
        ListView lv_homework = (ListView) myview.findViewById(R.id.lv_homework);

        CommonAdapter<BeanHomework> homeworkAdapter = new CommonAdapter<BeanHomework>(getActivity(),
                        homeworkList, R.layout.homework_list_adapter) {
                    @Override
                    public void convert(ViewHolder helper, BeanHomework item) {
                        helper.setText(R.id.txt_homework_text, item.getText());
                        helper.setText(R.id.txt_homework_title, item.getTitle()
                                + HomeworkFragment.this.getString(R.string.bracket, item.getStatus().split(" ")[0]));
                        helper.setText(R.id.txt_homework_end_time, HomeworkFragment.this.getString(R.string.end,
                                                                            item.getEndTime()));
                        helper.setText(R.id.txt_homework_start_time, HomeworkFragment.this.getString(R.string.start,
                                                                            item.getStartTime()));
                    }
                };
        lv_homework.setAdapter(homeworkAdapter);
    }

    /**
     * Fetches homework for course id class_no on a worker thread. Every path, including a null
     * result, a non-OK status and an exception, ends with message 0, so the handler can dismiss
     * the dialog.
     */
    private void setHomeworkList(final String class_no){
        new Thread() {
            public void run() {
                try {
                    Crawl4Server crawl4Server = Crawl4Server.getInstance();
                    JSONObject jObj = crawl4Server.getHomework(class_no);

                    if (jObj == null) {
                        mHandler.sendEmptyMessage(0);
                    } else if (jObj.getString("Status").equals("OK")) {
                        JSONArray jArray = jObj.getJSONArray("homeworks");

                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jObjTemp = jArray.getJSONObject(i);

                            BeanHomework bean = new BeanHomework();
                            bean.setStatus(jObjTemp.getString("status"));
                            bean.setStartTime(jObjTemp.getString("startTime"));
                            bean.setEndTime(jObjTemp.getString("endTime"));
                            bean.setText(jObjTemp.getString("text"));
                            bean.setTitle(jObjTemp.getString("title"));

                            // Items are appended to the fresh list created in onItemSelected.
                            homeworkList.add(bean);
                        }
                        // Reversed so the list shows the server's items in the opposite order,
                        // last one first.
                        Collections.reverse(homeworkList);
                        mHandler.sendEmptyMessage(0);
                    }else{
                        mHandler.sendEmptyMessage(0);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

}
