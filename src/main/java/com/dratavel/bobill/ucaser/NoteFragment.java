/*
 * Shows the user's courses in a spinner and, when one is picked, lists that course's announcements
 * below it. onCreateView shows a loading dialog and starts getSpinnerList, whose background thread
 * fills allCoursesList from Crawl4Server and posts message 1. On that message, mHandler sorts the
 * courses, builds index-aligned title and ID lists, and wires up the spinner and its button.
 * Picking a course calls onItemSelected, which opens a new dialog and starts setNoteList; that
 * thread fills noteList and posts message 0, and mHandler then binds the list through
 * setNoteAdapter. Cancelling either dialog pops the back stack, and mHandler checks that the
 * dialog is still showing before it touches any view.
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

import com.dratavel.bobill.adapter.BeanNote;
import com.dratavel.bobill.adapter.CommonAdapter;
import com.dratavel.bobill.adapter.ViewHolder;
import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.crawlMethod.Crawl4Server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * Inflated root, kept so the handler and the listeners can find child views after onCreateView
     * has returned.
     */
    private View myview;
    private Spinner spinner;
    private List<String> spinnerList = new ArrayList<>();
    private List<String> courseIdList = new ArrayList<>();
    private List<BeanNote> noteList = new ArrayList<>();
    List<CourseInAll> allCoursesList = new ArrayList<>();
    /**
     * Current loading dialog; onItemSelected replaces it, so the handler's isShowing checks look
     * at the most recent dialog.
     */
    private ProgressDialog pDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        myview = inflater.inflate(R.layout.fragment_note, container, false);
        spinner = (Spinner)myview.findViewById(R.id.spinner_note);
        CommonUtil.sentIntentAction(getActivity(), "hide_fab");
        CommonUtil.sentIntent2SetActionBarTitle(getActivity(),
                getString(R.string.note));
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
        getSpinnerList();
        return myview;
    }
    private void getSpinnerList(){
        new Thread(){
            @Override
            public void run(){
                try{
                    // If Status is not OK or anything throws, no message is posted, so the loading
                    // dialog stays up until the user cancels it.
                    JSONObject jObj = Crawl4Server.getAllCourses();
                    if (jObj.getString("Status").equals("OK")) {
                        JSONArray jsonArray = jObj.getJSONArray("courses");
                        // Each course element must carry courseID, semester and title; a missing
                        // key throws, ends the loop and skips the message below.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            CourseInAll courseInAll = new CourseInAll();
                            courseInAll.setCourseID(jsonObject.getString("courseID"));
                            courseInAll.setSemester(jsonObject.getString("semester"));
                            courseInAll.setTitle(jsonObject.getString("title"));
                            allCoursesList.add(courseInAll);
                        }
                        Message msg = new Message();
                        // The value 1 marks the course list as loaded; setNoteList posts 0, and
                        // mHandler branches on this value.
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }
    /**
     * The Handler is bound to the thread that constructs the fragment, and the view work in
     * handleMessage needs that to be the main thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1){
                // Skipped when the dialog was cancelled, because cancelling has already popped
                // this fragment off the back stack.
                if (pDialog.isShowing()){
                    pDialog.dismiss();
                    // The sorted result replaces allCoursesList, and the spinner rows below follow
                    // that order.
                    List<CourseInAll> temp = CommonUtil.sortByTerm(allCoursesList);
                    allCoursesList.clear();
                    allCoursesList = temp;
                    for (int i=0;i<allCoursesList.size();i++)
                    {
                        spinnerList.add(allCoursesList.get(i).getTitle());
                        // courseIdList stays index-aligned with spinnerList, so a spinner position
                        // maps straight to a course ID.
                        courseIdList.add(allCoursesList.get(i).getCourseID());
                    }
                    // empty_spinner_text styles the closed spinner, while the dropdown rows use
                    // the platform's simple dropdown item layout.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            R.layout.empty_spinner_text, spinnerList);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    spinner.setOnItemSelectedListener(NoteFragment.this);
                    // The button opens the spinner's dropdown through performClick; when there are
                    // no courses, it also repeats the not-found snack bar.
                    Button btn = (Button)myview.findViewById(R.id.btn_spinner_nt);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (spinnerList.isEmpty()){
                                CommonUtil.sentIntentAction(getActivity(),
                                        "show_snack_bar", "msg", "没有找到课程，请查看是否已将课程加入了课程网站");
                            }
                            spinner.performClick();
                        }
                    });
                    if (spinnerList.isEmpty()){
                        CommonUtil.sentIntentAction(getActivity(),
                                "show_snack_bar", "msg", "没有找到课程，请查看是否已将课程加入了课程网站");
                    }else {
                        final SharedPreferences sharedPreferences = getActivity().
                                getSharedPreferences("configuration", Context.MODE_PRIVATE);
                        // nt_start_tip defaults to true, so the hint shows on every load until the
                        // user taps the action, which stores false in the configuration
                        // preferences.
                        if (sharedPreferences.getBoolean("nt_start_tip", true)){
                            Snackbar.make(myview, "选择一门课，看看更新了啥~", Snackbar.LENGTH_LONG)
                                    .setAction("不再提醒", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            sharedPreferences.edit().putBoolean("nt_start_tip",false).apply();
                                        }
                                    }).show();
                        }
                    }
                }
            }else {
                // Message 0 comes from setNoteList; nothing happens if the query dialog was
                // cancelled.
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                    // Binds whatever noteList holds, including a partial list left behind when
                    // parsing stopped partway.
                    setNoteAdapter();
                    // An empty result gets a snack bar, so the user sees a message instead of a
                    // blank list.
                    if (noteList.size() == 0){
                        CommonUtil.sentIntentAction(getActivity(),
                                "show_snack_bar", "msg", "等着吧，有通知了我再告诉你(～\ufe43～)~zZ");
                    }
                }
            }
        }
    };

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The text view mirrors the chosen title for every position, including position 0.
        TextView txt_selected = (TextView)myview.findViewById(R.id.txt_nt_spinner_selected);
        txt_selected.setText(spinnerList.get(spinner.getSelectedItemPosition()));
        // Position 0 is the prompt row that sortByTerm puts first, so it never triggers a fetch,
        // including the automatic selection the spinner makes when its adapter is first set.
        if (position != 0){
            // A fresh list for the new fetch, so notes from the previous course are not mixed in
            // and the list held by the shown adapter is not changed.
            noteList = new ArrayList<>();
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
            // position indexes courseIdList directly; for example, picking the row at position 2
            // sends courseIdList.get(2).
            setNoteList(courseIdList.get(position));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * A new adapter over the current noteList is set after each fetch, so the list shows only the
     * latest course's notes.
     */
    private void setNoteAdapter(){
        ListView lv_note = (ListView)myview.findViewById(R.id.lv_note);
        CommonAdapter<BeanNote> noteAdapter = new CommonAdapter<BeanNote>(getActivity(),
                noteList, R.layout.note_list_adapter) {
            @Override
            public void convert(ViewHolder helper, BeanNote item) {
                helper.setText(R.id.txt_note_text, item.getText());
                helper.setText(R.id.txt_note_title, item.getTitle());
                helper.setText(R.id.txt_note_datetime, item.getDate());
            }
        };
        lv_note.setAdapter(noteAdapter);
    }
    /**
     * class_no is a course ID from courseIdList; the thread adds every parsed note to noteList
     * before posting 0, so the handler reads the finished list.
     */
    private void setNoteList(final String class_no){
        new Thread(){
            public void run(){
                try {
                    Crawl4Server crawl4Server = Crawl4Server.getInstance();
                    JSONObject jObj = crawl4Server.getNote(class_no);
                    // A null response or a JSON error still sends message 0, so the dialog is
                    // dismissed and the empty-list snack bar appears.
                    if(jObj != null) {
                        // Each announcement needs date, text and title; a missing key throws
                        // mid-loop, which leaves the notes parsed so far in noteList, and the
                        // catch still posts 0.
                        JSONArray jArray = jObj.getJSONArray("announcements");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jObjTemp = jArray.getJSONObject(i);
                            BeanNote bean = new BeanNote();
                            bean.setDate(jObjTemp.getString("date"));
                            bean.setText(jObjTemp.getString("text"));
                            bean.setTitle(jObjTemp.getString("title"));
                            noteList.add(bean);
                        }
                        mHandler.sendEmptyMessage(0);
                    }else {
                        mHandler.sendEmptyMessage(0);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }
}
