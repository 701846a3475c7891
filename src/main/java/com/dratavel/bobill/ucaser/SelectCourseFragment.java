/*
 * Loads the courses offered by the colleges named in the fragment arguments, shows them in a grid,
 * and sends the ticked courses to the server as a selection request. Both server calls run on
 * background threads and report back only through mHandler. mHandler tells three kinds of message
 * apart by their bundle: a "do" of show_details opens a detail dialog, a "msg" string ends a
 * selection request, and anything else with what 0 ends the initial load. The adapter depends on
 * the loaded data, so setAdapter happens in the handler and not in onCreateView.
 */
package com.dratavel.bobill.ucaser;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.dratavel.bobill.adapter.BeanCourseTime;
import com.dratavel.bobill.adapter.BeanSelectCourse;
import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.crawlMethod.Crawl4Server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//选课
public class SelectCourseFragment extends Fragment implements AdapterView.OnItemClickListener{
    private GridView gv_course;
    private MyAdapter mAdapter;
    private List<BeanSelectCourse> mGVdata;
    private List<Integer> selectedCourseIndex;//存储当前的选中的课程
    /**
     * Set true on any scroll state other than idle, and back to false once the grid settles. Being
     * static, it holds one value for all instances of this fragment.
     */
    public static boolean isGVScolling=false;//是否在滚动grid view
    private View myview;//当前fragment的view
    //学位的相关属性
    private List<String> degreeNames;
    /**
     * Rebuilt by getItemLabels on each request. They get entries only for selected courses whose
     * switch is on, so they can be shorter than the list of course labels.
     */
    private List<String> degreeValues;
    private List<String> collegelabels;//选中院系们的标签
    /**
     * Shared by the load and the selection request. Each handler branch that ends a request
     * dismisses whichever dialog was shown last.
     */
    private ProgressDialog pDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        myview = inflater.inflate(R.layout.fragment_select_course, container, false);
        CommonUtil.sentIntent2SetActionBarTitle(getActivity(),getString(R.string.select_course_fragment));
        //初始化变量
        selectedCourseIndex=new ArrayList<Integer>();
        degreeNames=new ArrayList<String>();
        degreeValues=new ArrayList<String>();
        collegelabels=new ArrayList<String>();
        mGVdata=new ArrayList<BeanSelectCourse>();
        //初始化gridview
        gv_course = (GridView) myview.findViewById(R.id.gv_select_course);//fragment_select_course.xml
        // Starts the background load. The grid has no adapter until the handler receives the
        // load's what 0 message.
        initGVData();
        gv_course.setOnItemClickListener(this);
        gv_course.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view,int scrollState) {
                //停止滚动时标记为未滚动
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    isGVScolling = false;
                } else {
                    isGVScolling = true;
                }
           }

           @Override
           public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount) {
            }
        });
        setBtnSelectedClicked();
        return myview;
    }
    /**
     * 取得选中的item对应的详细信息
     * @return
     */
    private List<String> getItemLabels(){
    	// Clearing first stops a second request from appending to the degree lists of the previous
    	// one. Example: positions [2,5] where only course 5 has its switch on give labels [value
    	// of 2, value of 5], but only one degree name and one degree value, both from course 5.
    	degreeNames.clear();
    	degreeValues.clear();
        List<String> courselabels_list=new ArrayList<String>();
        for(int i=0;i<selectedCourseIndex.size();i++){//遍历选中的index
            BeanSelectCourse course=mGVdata.get(selectedCourseIndex.get(i));
            courselabels_list.add(course.getItem_value());
            if(course.isOn()){
            	degreeNames.add(course.getDegree_name());
            	degreeValues.add(course.getDegree_value());
            }
        }
        return courselabels_list;
    }
    
    /**
     * 处理详细信息、选课结果和课程数据载入完成的消息
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// getData returns an empty bundle for messages sent with sendEmptyMessage, so both
			// strings are null for the load's completion message.
			String msg_do=msg.getData().getString("do");//此消息是否为对话框滑动通知
			String msg_message=msg.getData().getString("msg");
			if(msg_do!=null && msg_do.equals("show_details")){//对话框滑动通知
			    //滑动展示当前view的全部详细信息
			    String msg_position=msg.getData().getString("position");
			    // The position travels as a string set in onItemClick and is parsed back to an int
			    // here.
			    int position=Integer.valueOf(msg_position.trim());
			    // The dialog lists the ten lines from getMessage and is resized after show() to
			    // 320 by 380 through GlobalValue.dip2px.
			    new AlertDialog.Builder(getActivity())  
			      .setTitle("滑动查看更多")  
			      .setIcon(R.drawable.information)  
			      .setItems(getMessage(position),null)  
			      .setNegativeButton(null, null).show()
				  .getWindow().setLayout(GlobalValue.dip2px(getActivity(),320), GlobalValue.dip2px(getActivity(),380));
			}else if(msg_message!=null){
				pDialog.dismiss();
				CommonUtil.showDialog(getActivity(), msg_message);
				updateData();//更新界面
			}else if(msg.what==0){//通过intent获得选中的院系名称，作为选中院系的分类名称
				pDialog.dismiss();
				List<String> collegenames=getArguments().getStringArrayList("collegenames");
				TextView txt_college_selected=(TextView) myview.findViewById(R.id.txt_college_selected);
				txt_college_selected.setSelected(true);
				// Each name gets a trailing space, e.g. [A, B] gives "A B ".
				String text_college="";
				for(String college:collegenames){//构造院系显示的字符串
					text_college+=college;
					text_college+=" ";
				}
				txt_college_selected.setText(text_college);
				// Created only now, after parseJSONArray has filled mGVdata on the load thread.
				initAdapter();
				gv_course.setAdapter(mAdapter);
			}
		}
	};

    private void setBtnSelectedClicked(){//选定点击事件
        Button btn_ask_for=(Button) myview.findViewById(R.id.btn_select_askfor);
        btn_ask_for.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // Reread on each press so the check uses MyAdapter's current static list. An empty
               // list returns here, before any dialog or thread starts.
               selectedCourseIndex=MyAdapter.selectedCourseIndex;//点击时重新获取选中的list
               if(selectedCourseIndex.isEmpty()){
            	   CommonUtil.showToast(getActivity(), "没有选择任何课程，请至少选择一门课");
            	   return;
               }
               //对服务器发起请求，选定。
               //提示正在选课
               pDialog=CommonUtil.getProcessDialog(getActivity(), "选课中,请稍后...");
               pDialog.show();
               new Thread(){
                    public void run() {
                        String toShowInfo="";
                        try {
                        	// Runs on this worker thread and refills degreeValues and degreeNames,
                        	// so those lists are read only after it returns, as the next line
                        	// does.
                        	List<String> courselabels=getItemLabels();
                            JSONObject jObj = Crawl4Server.ask4SelectingCourse(courselabels,degreeValues,degreeNames);//向服务器发出申请
                            if(jObj==null){
                            	toShowInfo="访问选课系统出错："+"无返回";
                            	Log.i("AskForSelectingCourses", toShowInfo);
                            }else if(jObj.getString("Status").equals("OK")){
                                  if(jObj.getString("isSuccess").equals("no")){//访问选课系统正常，但返回失败
                                	    toShowInfo="访问选课系统正常，但返回：\n"+jObj.getString("Report");
                                  	    Log.i("AskForSelectingCourses", toShowInfo);
                                  }else{
                                  	    toShowInfo="选课成功："+selectedCourseIndex.size()+"门";
                                  	    Log.i("AskForSelectingCourses", toShowInfo);
                                  	    UpdateData.update(getActivity(), "update_courses");//更新所有数据
                                  }
                            }else if(jObj.getString("Status").equals("ERROR")){
                            	toShowInfo="选课失败："+"\n"+jObj.getString("Report");
                            	Log.i("AskForSelectingCourses", toShowInfo);
                            }
                        }catch (Exception e) {
                                // Any exception, e.g. a reply without a Status key, replaces the
                                // message with the exception's text.
                                toShowInfo = e.toString();
                                e.printStackTrace();
                        }finally{
                        	// Sent in finally so that on every outcome the progress dialog is
                        	// dismissed and the grid is reset.
                        	Message msg=new Message();
                    	    Bundle bundle = new Bundle();
                    	    bundle.putString("msg", toShowInfo);
                    	    msg.setData(bundle);
                    	    mHandler.sendMessage(msg);
                        }
                    }
                }.start();
            }
        });
    }
    /**
     * 取消所有选中并刷新界面
     */
    private void updateData(){
    	// Clears both flags on every bean, so after any selection result, successful or not, no
    	// course is ticked and no switch is on.
    	for(BeanSelectCourse b:mGVdata){
            b.setOn(false);//取消所有的开关
            b.setSelected(false);//取消所有的选中状态
        }
        mAdapter.notifyDataSetChanged();
    }
    private void initGVData(){//初始化griedview数据
        //取选中的院系的数据项,并显示
    	collegelabels=getArguments().getStringArrayList("collegelabels");
    	final Handler handler=mHandler;
    	pDialog=CommonUtil.getProcessDialog(getActivity(), "正在获取课程信息,请稍后...");
        pDialog.show();
        //向服务器请求数据，发起.运行在后台。
        new Thread(){
            public void run(){
                    try {
                        JSONObject jObj = Crawl4Server.getSelectedCourses(collegelabels);//向服务器请求选定院系的课程列表
                        // A null reply makes getString throw here, and the catch turns that into
                        // the same what 0 message.
                        if(jObj.getString("Status").equals("OK")){//有数据
                             JSONArray jsonArray=jObj.getJSONArray("courseinfo");
                             parseJSONArray(jsonArray);//解析获得的json数组
                        }else{//无数据
                        	 // No courses are parsed in this case, so the grid gets an adapter
                        	 // over an empty list.
                        	 CommonUtil.sentIntentAction(getActivity(), "server_error");
                        }
                        handler.sendEmptyMessage(0);
                    } catch (Exception e) {
                            e.printStackTrace();
                            // A failed request still ends the load, so the progress dialog
                            // closes.
                            handler.sendEmptyMessage(0);
                    }
            }
        }.start();
    }
    private void parseJSONArray(JSONArray jsonArray){
        // A missing key or a wrong type throws and ends the loop but keeps the beans added so far.
        // Every bean starts with both flags false.
        try {
             for(int i=0;i<jsonArray.length();i++){
                 JSONObject jTemp=jsonArray.getJSONObject(i);
                 String item_value=jTemp.getString("item_value");
                 String course_period=jTemp.getString("course_period");
                 String course_current=jTemp.getString("course_current");
                 String course_name=jTemp.getString("course_name");
                 List<BeanCourseTime> course_time=new ArrayList<BeanCourseTime>();
                 JSONArray timeArray=jTemp.getJSONArray("course_time");
                 for(int j=0;j<timeArray.length();j++){
                     JSONObject timeObj=timeArray.getJSONObject(j);
                     // Each time entry keeps its week, time and location as strings.
                     course_time.add(new BeanCourseTime(timeObj.getString("week"),timeObj.getString("time"),timeObj.getString("location")));
                 }
                 String course_no=jTemp.getString("course_no");
                 String degree_value=jTemp.getString("degree_value");
                 String course_teachmethod=jTemp.getString("course_teachmethod");
                 String course_teacher=jTemp.getString("course_teacher");
                 String degree_disabled=jTemp.getString("degree_disabled");
                 String course_limited=jTemp.getString("course_limited");
                 String item_disabled=jTemp.getString("item_disabled");
                 String course_attr=jTemp.getString("course_attr");
                 String course_credit=jTemp.getString("course_credit");
                 String course_exammethod=jTemp.getString("course_exammethod");
                 String degree_name=jTemp.getString("degree_name");
                 BeanSelectCourse bean=new BeanSelectCourse(item_value, course_period, course_current, course_name,
                		 course_time, course_no, degree_value, course_teachmethod, course_teacher, degree_disabled,
                		 course_limited, item_disabled, course_attr, course_credit, course_exammethod, false, false,degree_name);
                 mGVdata.add(bean);//单项添加到list
             }   
        } catch (Exception e) {
             e.printStackTrace();
        }
    }
    private void initAdapter() {
        mAdapter = new MyAdapter(getActivity(),mGVdata);
        // Points the fragment at MyAdapter's static list, so getItemLabels and the button read the
        // same list object.
        selectedCourseIndex=MyAdapter.selectedCourseIndex;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {//单项点击，显示详细信息
        TextView tag = (TextView) view.getTag(R.id.txt_select_course_name);
        TextView tag1 = (TextView) view.getTag(R.id.txt_select_current_num);
        CheckBox tag2=(CheckBox) view.getTag(R.id.check);
        CheckBox tag3=(CheckBox) view.getTag(R.id.switch_select_course);
        
        // The handler opens the dialog, not this method. Only the position is passed on.
        Message msg = new Message();
	    Bundle bundle = new Bundle();
	    bundle.putString("do","show_details");
	    bundle.putString("position", ""+position);
	    msg.setData(bundle);
	    mHandler.sendMessage(msg);//显示
    }
    
    public String[] getMessage(int position){//选课item的详细信息
        //类似地载入数据
        String[] result=new String[10];
        for(int i=0;i<result.length;i++){
        	result[i]="";
        }
        BeanSelectCourse course=mGVdata.get(position);
        result[0]="课程名："+course.getCourse_name();
        result[7]="编号："+course.getCourse_no();
        String schedule="";
        // Builds one line per time entry, e.g. week "3", time "1。2" and location "A101" give "第3周
        // 1-2A101".
        for(int i=0;i<course.getCourse_time().size();i++){
        	if(i>0) schedule+="\n";
        	schedule+="第"+course.getCourse_time().get(i).getWeek()+"周 ";
        	schedule+=course.getCourse_time().get(i).getTime().replace("。", "-");
        	schedule+=course.getCourse_time().get(i).getLocation();
        }
        result[1]="时间地点："+"\n"+schedule;
        result[4]="学时："+course.getCourse_period();
        result[5]="学分："+course.getCourse_credit();
        result[6]="类别："+course.getCourse_attr();
        result[2]="考核："+course.getCourse_exammethod();
        result[9]="授课方式："+course.getCourse_teachmethod();
        result[8]="任课教师："+course.getCourse_teacher();
        result[3]="限选："+course.getCourse_limited();
        return result;
}
}
