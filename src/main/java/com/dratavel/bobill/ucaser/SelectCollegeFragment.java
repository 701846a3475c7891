/*
 * Loads a list of colleges from the server on a background thread and shows them in a grid. On the
 * select button it passes the labels and names of the chosen colleges to SelectCourseFragment. The
 * drop button first refreshes the stored course data and timetable in the database, then shows the
 * saved courses in a list; picking one sends a drop request and shows the reply in a dialog. The
 * worker threads report to mHandler, which checks a "do" key in the message data first and then
 * the codes 0, 1 and 2. The grid adapter and the select button are set up only when message 0
 * arrives, so setButton runs after initGVData's thread has finished.
 */
package com.dratavel.bobill.ucaser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.dratavel.bobill.adapter.BeanSelectCollege;
import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.crawlMethod.Crawl4Server;
import com.dratavel.bobill.database.Contact;
import com.dratavel.bobill.database.CourseTimetable;
import com.dratavel.bobill.database.DatabaseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCollegeFragment extends Fragment{
    private GridView gv_college;

    private SelectedCollegeAdapter mAdapter; //gridview的适配器
    private List<BeanSelectCollege> mGVData = new ArrayList<BeanSelectCollege>(); //学院数据列表

    /**
     * Replaced on each click by the adapter's own list of selected positions, which are indexes
     * into mGVData.
     */
    List<Integer> selectedCollegeIndex = new ArrayList();
    ArrayList collegelabels = new ArrayList();

    /**
     * Shared by the loading dialog and the dropping dialog. The handler dismisses whichever one is
     * current, whatever message arrives.
     */
    private ProgressDialog pDialog;

    /**
     * Kept so that setButton can find its button later, after this method has returned.
     */
    private View myview;

    public SelectCollegeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        myview = inflater.inflate(R.layout.fragment_select_course_college, container, false);

        CommonUtil.sentIntent2SetActionBarTitle(getActivity(), getString(R.string.select_college_fragment));

        // The database work runs off the UI thread. Message 2 then opens the list of courses that
        // can be dropped.
        Button btn_drop_selected = (Button)myview.findViewById(R.id.btn_drop_selected);
        btn_drop_selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            DatabaseHandler db = DatabaseHandler.getInstance(getActivity());
                            // Assumes at least one contact is stored. If there is none, the
                            // exception is caught below and message 2 is still sent.
                            Contact contact = db.getAllContacts().get(0);
                            //更新数据库
                            JSONObject jsonCourses = Crawl4Server.getCourse();

                            contact.setCourses(jsonCourses.toString());
                            db.updateContact(contact);

                            //获取课程表并存入数据库
                            String courses = JsonParse.parseCourses(jsonCourses);

                            // The old timetable rows are deleted and replaced only when parsing
                            // gives a result. A null result keeps the previous timetable.
                            if(courses != null){
                                if(db.getCourseTimetableCount() > 0){
                                    db.deleteAllCourseTimetable();
                                }
                                List<CourseTimetable> timetables_list = JsonParse.getTimetable4Strs(courses);
                                for (CourseTimetable timetable : timetables_list) {
                                    db.addCourseTimetable(timetable);
                                }
                            }

                            db.close();
                        }catch(Exception e){
                            e.printStackTrace();
                        }finally{
                            // Sent in finally so that the drop list opens even after a failed
                            // refresh, showing whatever the database already holds.
                            Message msg = new Message();
                            msg.what = 2;
                            mHandler.sendMessage(msg);
                        }
                    }

                }.start();

            }
        });


        // The fields outlive the view, so building the view again without clearing would append a
        // second copy of every college to the grid data.
        selectedCollegeIndex.clear();
        collegelabels.clear();
        mGVData.clear();

        gv_college = (GridView)myview.findViewById(R.id.gv_select_course_college);
        gv_college.setScrollContainer(false);

        initGVData();

        return myview;
    }

    //填充按钮
    private void setButton(){

        //设置按钮点击事件
        Button btn = (Button)myview.findViewById(R.id.btn_select_college);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Positions are used in the order the adapter recorded them. For example, [2, 0]
                // gives the label of item 2 and then item 0, and the two lists below keep that
                // same order.
                selectedCollegeIndex = mAdapter.selectedCollegeIndex;
                if(selectedCollegeIndex != null && selectedCollegeIndex.size() != 0){
                    Fragment fragment = new SelectCourseFragment();
                    Bundle args = new Bundle();

                    ArrayList collegenames = new ArrayList();
                    // A new list on each click, so the labels match the names of this selection.
                    collegelabels = new ArrayList();
                    for(int i = 0; i < selectedCollegeIndex.size(); i++){
                        // Labels and names are filled at the same index, so the receiving fragment
                        // can pair them by position.
                        collegelabels.add(i,mGVData.get(selectedCollegeIndex.get(i)).getLabel());
                        collegenames.add(i,mGVData.get(selectedCollegeIndex.get(i)).getCollege());
                    }
                    Log.i("跳转", "传递所选学院");
                    args.putStringArrayList("collegelabels",collegelabels);
                    args.putStringArrayList("collegenames",collegenames);

                    fragment.setArguments(args);

                    CommonUtil.fragment2fragment(getActivity(), R.id.fragment_main, fragment,"SelectCourseFragment");
                }else{
                    CommonUtil.showToast(getActivity(), "忘了选择心仪的学院吧？！");
                }

            }
        });
    }


    //初始化Adapter
    private void initAdapter(){

        mAdapter = new SelectedCollegeAdapter(getActivity(),mGVData);

    }


    //填充gridview数据
    private void initGVData(){
        // Cancelling the loading dialog leaves this screen by popping the back stack and restoring
        // the action bar title.
        pDialog = CommonUtil.getProcessDialog(getActivity(), "正在获取院系信息,请稍后...");
        pDialog.setCancelable(true);
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getFragmentManager().popBackStack();
                CommonUtil.setActionBarTitle(getActivity());
            }
        });
        pDialog.show();
        new Thread(){
            public void run() {
                try{
                    JSONObject jObj = Crawl4Server.getColleges();
                    // With no response, a server error is broadcast, but message 0 is still sent
                    // below, so the grid is built with whatever colleges are in the list, possibly
                    // none.
                    if(jObj == null){
                        CommonUtil.sentIntentAction(getActivity(), "server_error");
                    }else if(jObj.getString("Status").equals("OK")){
                        // When access is refused, the "do" message is sent and message 0 also
                        // follows. The handler pops the back stack for the first one and still
                        // sets the adapter for the second.
                        if(jObj.getString("isAccess").equals("no")){
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("do", "show_dialog_offtime");
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                        }else{
                            JSONArray jsonArray = jObj.getJSONArray("colleges");
                            for(int i=0; i<jsonArray.length(); i++){
                                JSONObject jTemp = jsonArray.getJSONObject(i);

                                BeanSelectCollege bean = new BeanSelectCollege();
                                bean.setLabel(jTemp.getString("label"));
                                bean.setCollege(jTemp.getString("college"));
                                bean.setSelected(false);

                                mGVData.add(bean);
                            }
                        }
                    }
                    mHandler.sendEmptyMessage(0);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * handleMessage runs there. This is why the worker threads post UI work through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(pDialog.isShowing()) pDialog.dismiss();
            // A plain message has an empty data bundle, so the lookup gives null and the code
            // checks fall through to the what values.
            if(msg.getData().getString("do") != null){
                if(msg.getData().getString("do").equals("show_dialog_offtime")){
                    CommonUtil.sentIntentAction(getActivity(), "show_snack_bar", "msg", getString(R.string.is_access));
                    getFragmentManager().popBackStack();
                    CommonUtil.setActionBarTitle(getActivity());
                }
            }else{
                // Message 0 means the college list is ready. The adapter and button are attached
                // only now, because mAdapter is null before this.
                if(msg.what == 0){
                    initAdapter();
                    gv_college.setAdapter(mAdapter);
                    setButton();
                }
                if(msg.what == 1){
                    CommonUtil.showDialog(getActivity(), msg.getData().getString("to_show_msg"));
                }
                if(msg.what == 2){
                    // The true flag is passed to TimetableFragment.showAllMessages. Each entry is
                    // split on '@' below when chosen.
                    String[] list_data = TimetableFragment.showAllMessages(getActivity(),true); //从数据库获取已选课程列表
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle("选择要退的课")
                    .setIcon(R.drawable.information)
                    .setItems(list_data, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Takes the text after the first '@' as the class number. For example,
                            // "Math@1023" gives "1023". An entry without '@' would throw here.
                            final String class_no= list_data[which].split("@")[1].toString();
                            // Replaces the shared pDialog so that message 1 dismisses this dialog
                            // rather than the old loading one.
                            pDialog = CommonUtil.getProcessDialog(getActivity(), "退课中,请稍后...");
                            pDialog.setCancelable(true);
                            pDialog.show();
                            new Thread(){
                                String toShowMessage = "";
                                public void run() {
                                    try{

                                        JSONObject jObj = Crawl4Server.ask4dropCourse(class_no);
                                        if(jObj == null){
                                            toShowMessage = "服务器出错";
                                        }else if(jObj.getString("Status").equals("OK")){
                                            toShowMessage = "退课成功";
                                            Log.i("AskForDropCourse", toShowMessage);
                                            // Only a successful drop refreshes the locally stored
                                            // courses.
                                            UpdateData.update(getActivity(), "update_courses");
                                        }else if(jObj.getString("Status").equals("ERROR")){
                                            toShowMessage = "退课失败："+jObj.getString("Report");
                                            Log.i("AskForDropCourse", toShowMessage);
                                        }
                                    }catch(JSONException e){
                                        toShowMessage = e.toString();
                                        e.printStackTrace();
                                    }finally{
                                        // Always reports back with message 1. If Status is neither
                                        // OK nor ERROR, the text stays empty.
                                        Message msg = new Message();
                                        msg.what = 1;
                                        Bundle bundle = new Bundle();
                                        bundle.putString("to_show_msg", toShowMessage);
                                        msg.setData(bundle);

                                        mHandler.sendMessage(msg);
                                    }
                                }
                            }.start();
                        }
                    }).setNegativeButton(null, null);
                    Dialog dialog = builder.show();
            		// Sets the list dialog to 320 by 320 dp, converted to pixels for this screen.
            		dialog.getWindow().setLayout(GlobalValue.dip2px(getActivity(), 320.0F), GlobalValue.dip2px(getActivity(), 320.0F));
            		//设置标题颜色
            		int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            		TextView tv = (TextView)dialog.findViewById(textViewId);
            		tv.setTextColor(0xffff00ff);

                }
            }
        }
    };

}
