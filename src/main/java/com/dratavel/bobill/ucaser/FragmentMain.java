/*
 * Builds the home screen: today's courses from the local timetable database, a grid of four menu
 * tiles, and a paged list of institute notices crawled from a URL picked in a spinner. Institute
 * titles and URLs live in news_list, loaded from tzgg.bat in app storage or, when that file is
 * absent, from the bundled raw resource; edits made in the config dialog are written back to
 * tzgg.bat. Crawls run on plain background threads that replace news_tzgg, current_page and
 * total_page, then post a what-code to mHandler. mHandler refreshes the list and page label and
 * saves the shown page to news_buffer.bat, which onCreateView restores instead of crawling once
 * MainActivity.news_show_first_time is false. spinner_selected_index indexes news_list and is one
 * less than the spinner position, because spinner entry 0 is a prompt.
 */
package com.dratavel.bobill.ucaser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratavel.bobill.adapter.BeanMenu;
import com.dratavel.bobill.adapter.BeanTodayCourse;
import com.dratavel.bobill.adapter.CommonAdapter;
import com.dratavel.bobill.adapter.OnSwipeTouchListener;
import com.dratavel.bobill.adapter.ViewHolder;
import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.commonUtil.MyTime;
import com.dratavel.bobill.crawlMethod.CrawlNews;
import com.dratavel.bobill.crawlMethod.News;
import com.dratavel.bobill.database.Contact;
import com.dratavel.bobill.database.CourseTimetable;
import com.dratavel.bobill.database.DatabaseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class FragmentMain extends Fragment {
    private TextView txt_room;
    private TextView txt_course;
    private TextView txt_time;
    private Spinner spinner;
    private Button btn_news;
    // 当前今日课程中显示为第几个课程
    private int today_course_showing_index = 0;
    /**
     * Paired by index with menuImageList; initMenuData loops over menuImageList's length, so both
     * arrays need the same length.
     */
    public static String[] menuNameList = {"讲座安排", "课件下载", "课程通知", "课程作业"};
    public static int[] menuImageList = {R.drawable.menu1, R.drawable.menu2, R.drawable.menu3, R.drawable.menu4};
    /**
     * Indexed by lesson number minus one, so lessons 1..11 are valid; for example lesson 3 starts
     * at startTimes[2], "10:30".
     */
    public static final String[] startTimes = {"08:30", "09:20", "10:30", "11:20", "13:30", "14:20", "15:30", "16:20", "19:00", "19:50", "20:50"};
    /**
     * Parallel to startTimes: lesson n ends at endTimes[n-1], so lesson 4 ends at "12:10".
     */
    public static final String[] endTimes = {"09:20", "10:10", "11:20", "12:10", "14:20", "15:10", "16:20", "17:10", "19:50", "20:40", "21:40"};
    /**
     * Today's courses, filled by initDatas and then sorted by first lesson number in
     * orderTodayCourse.
     */
    private List<BeanTodayCourse> mDatas = new ArrayList<>();
    private List<BeanMenu> mDataMenus = new ArrayList<>();
    private GridView gv_menu;
    private CommonAdapter<BeanMenu> adapterMenu;
    private ListView lv_tzgg;
    private String PATH;
    private TextView txt_show_page;
    private ArrayAdapter<String> spinner_adapter;
    private ArrayAdapter<String> lv_tzgg_adapter;
    private ImageButton ibtn_update;
    /**
     * Holds one "title@url" line per institute, read at view creation and rewritten by updateFile
     * after an edit.
     */
    private File file_tzgg;
    private RelativeLayout relativeLayout_today_course;
    private View view;
    /**
     * Written by the list-click thread just before it posts what 2; mHandler reads it to fill the
     * detail dialog.
     */
    private String list_clicked_info;
    /**
     * Institute entries (title, href); entry i is shown at spinner position i+1.
     */
    private List<News> news_list = new ArrayList<>();
    /**
     * Entry 0 is the prompt and the rest mirror news_list titles in order; updateNewsList appends
     * to both lists together to keep that alignment.
     */
    private List<String> spinner_list = new ArrayList<>();
    /**
     * Index into news_list, or -1 when readNewsBuffer restores a stored spinner position of 0, the
     * prompt.
     */
    private int spinner_selected_index;
    /**
     * Notices on the page currently shown; crawl threads replace the whole list, and item clicks
     * index into it by list position.
     */
    private List<News> news_tzgg = new ArrayList<>();
    /**
     * Backing list of lv_tzgg_adapter; mHandler rebuilds it from news_tzgg titles so list
     * positions match news_tzgg indexes.
     */
    private List<String> lv_data_list = new ArrayList<>();
    /**
     * Pages are 1-based here, while CrawlNews.getNotes takes current_page - 1.
     */
    private int total_page = 1, current_page = 1;
    private TextView txt_indicator;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both lists are fields that outlive a recreated view, and initMenuData only appends, so
        // without clearing, the menu grid would repeat its four tiles.
        mDatas.clear();
        mDataMenus.clear();
        view = inflater.inflate(R.layout.fragment_main, container, false);
        // 从sdcard生成外部私有目录
        String path;
        // Uses the app-specific external directory when storage is mounted, otherwise internal
        // storage; writeNewsBuffer and readNewsBuffer pick their directory the same way.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            path = getActivity().getExternalFilesDir(null).getPath();
        } else {
            path = getActivity().getFilesDir().getPath();
        }
        // 创建文件
        file_tzgg = new File(path + "/tzgg.bat");
        relativeLayout_today_course = (RelativeLayout) view.findViewById(R.id.relative_layout_today_course);
        txt_room = (TextView) relativeLayout_today_course.findViewById(R.id.tv_room);
        txt_course = (TextView) relativeLayout_today_course.findViewById(R.id.tv_course);
        txt_time = (TextView) relativeLayout_today_course.findViewById(R.id.tv_time);
        txt_indicator = (TextView) relativeLayout_today_course.findViewById(R.id.txt_indicator);
        txt_show_page = (TextView) view.findViewById(R.id.txt_show_page);
        spinner = (Spinner) view.findViewById(R.id.spinner_tzgg);
        btn_news = (Button) view.findViewById(R.id.btn_spinner_news);
        // Opens the spinner dropdown from this button. An empty spinner_list also sends a
        // "show_toast" action with a hint, and the dropdown is still opened.
        btn_news.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spinner_list.isEmpty())
                    CommonUtil.sentIntentAction(getActivity(), "show_toast", "msg", "无法获取到研究所列表，请尝试退出程序重新打开一遍");
                spinner.performClick();
            }
        });
        lv_tzgg = (ListView) view.findViewById(R.id.lv_tzgg);
        lv_tzgg_adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, lv_data_list);
        lv_tzgg.setAdapter(lv_tzgg_adapter);
        // 公共通知点击事件，爬取并查看详情
        lv_tzgg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Without a network, what 6 posts the offline snackbar; the crawl
                            // below still runs.
                            if (!CommonUtil.isNetConnected(getActivity())) {
                                mHandler.sendEmptyMessage(6);
                            }
                            // position matches news_tzgg because lv_data_list was built from
                            // news_tzgg titles in the same order.
                            final String href = news_tzgg.get(position).getHref();
                            list_clicked_info = CrawlNews.getNoteDetails(href);
                            // A null or empty crawl result is replaced by a message that carries
                            // the notice URL, so the dialog always has text.
                            if (list_clicked_info == null || list_clicked_info.equals(""))
                                list_clicked_info = "无法爬取到相关信息，如需查看请登录具体网站：" + href;
                            // The href travels in the message bundle so the dialog's browser
                            // button can open it; the body text goes through list_clicked_info.
                            Message msg = new Message();
                            msg.what = 2;
                            Bundle b = new Bundle();
                            b.putString("href", href);
                            msg.setData(b);
                            mHandler.sendMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }.start();
            }
        });
        // The action bar title is "<week>-<term>": a null week falls back to the app name, and an
        // empty term becomes "假期".
        String cur_week;
        if (GlobalValue.getCurrentWeek() == null) {
            cur_week = getString(R.string.app_name);
        } else
            cur_week = GlobalValue.getCurrentWeek();
        String cur_term;
        if (GlobalValue.getCurrentTerm().equals(""))
            cur_term = "假期";
        else
            cur_term = GlobalValue.getCurrentTerm();
        CommonUtil.sentIntent2SetActionBarTitle(getActivity(), cur_week + "-" + cur_term);
        String day = MyTime.getToday(MyTime.LONGWEEK);
        TextView txt = (TextView) view.findViewById(R.id.txt_today);
        txt.setText(day);
        DatabaseHandler db = DatabaseHandler.getInstance(getActivity());
        // Takes the first stored contact, drops the first seven characters of the second
        // comma-separated field of its name, and stores the rest as the user's institute;
        // setSpinnerList uses it to preselect a spinner entry.
        if (db.getContactsCount() > 0) {
            Contact contact = db.getAllContacts().get(0);
            String str = contact.getName();
            GlobalValue.setUser_institute(str.split(",")[1].substring(7));
            TextView txt1 = (TextView) view.findViewById(R.id.textView_school);
            txt1.setText(getString(R.string.at, str.split(",")[1].substring(7)));
        }
        // initDatas runs only when the timetable has rows, and setTodayCourse only when initDatas
        // found a course for today. Otherwise the panel keeps the visibility set in the layout.
        if (db.getCourseTimetableCount() > 0 && initDatas(getActivity()))
            setTodayCourse();
        // Builds one string of today's courses, each as "time room course", joined by "@". Two
        // courses give, for example, "第1-2节 A101 Math@第3-4节 B2 Physics"; with none, a fixed
        // rest-day message is sent instead.
        String today_course_intent_str = "";
        if (mDatas.isEmpty())
            today_course_intent_str += "今天打烊，老师休息，学生睡懒觉(～﹃～)~zZ";
        else {
            for (int i = 0; i < mDatas.size(); i++) {
                if (i > 0) {
                    today_course_intent_str += "@";
                }
                today_course_intent_str += mDatas.get(i).getTime().trim();
                today_course_intent_str += " ";
                today_course_intent_str += mDatas.get(i).getRoom();
                today_course_intent_str += " ";
                today_course_intent_str += mDatas.get(i).getCourse();
            }
        }
        // Passes the string in a "bind_service" action under the key "today_courses".
        CommonUtil.sentIntentAction(getActivity(), "bind_service", "today_courses", today_course_intent_str);
        initMenuData();
        // gv_menu has to be found before setMenuAdapter and setMenuOnItemClickListener use it.
        gv_menu = (GridView) view.findViewById(R.id.gv_home_menu);
        setMenuAdapter();
        setMenuOnItemClickListener();
        // 关闭数据库
        db.close();
        // 默认列表
        spinner_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinner_list);
        // Specify the layout to use when the list of choices appears
        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(spinner_adapter);
        // Also fires when setSpinnerList calls spinner.setSelection, which starts the first crawl
        // for the user's own institute.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // Offline, the selection only changes nothing but a snackbar; no crawl and no
                // button text change.
                if (!CommonUtil.isNetConnected(getActivity())) {
                    CommonUtil.sentIntentAction(getActivity(), "show_snack_bar", "msg", "当前网络不可用");
                } else {
                    // 选择其中的某个研究所
                    if (position > 0) {
                        btn_news.setText(spinner_list.get(position));
                        // 爬取信息
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // Spinner position p maps to news_list index p-1; for example,
                                    // position 3 crawls news_list.get(2).
                                    spinner_selected_index = position - 1;
                                    final String url = news_list.get(spinner_selected_index).getHref();
                                    // getNotes takes a 0-based page: a new institute starts at its
                                    // first page, and current_page is reset to 1 below.
                                    List<News> temp = CrawlNews.getNotes(url, 0);
                                    // news_tzgg and the page counters change only when the crawl
                                    // returned notices; otherwise what 0 reports the failure and
                                    // the old page stays.
                                    if (temp != null && !temp.isEmpty()) {
                                        news_tzgg.clear();
                                        news_tzgg = temp;
                                        current_page = 1;
                                        // The page count comes from a second request to the same
                                        // URL and feeds the "current/total" label and the
                                        // next-page limit.
                                        total_page = CrawlNews.getNotePagesCount(url);
                                        mHandler.sendEmptyMessage(1);
                                    } else {
                                        mHandler.sendEmptyMessage(0);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
        // 上一页，下一页按钮功能
        setLastNextPageBtn();
        // 设置编辑研究所和页面
        setEditor();
        // 设置更新按钮
        setUpdateImageButton();
        // 从tzgg.bat文件读取相关数据
        try {
            if (file_tzgg.exists()) {
                InputStream instream = new FileInputStream(file_tzgg);
                BufferedReader inputreader = new BufferedReader(new InputStreamReader(instream));
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;
                while ((line = buffreader.readLine()) != null) {
                    // 去除空行
                    if (line.contains("@")) {
                        news_list.add(new News(line.split("@")[0], line.split("@")[1], ""));
                    }
                }
                buffreader.close();
            } else
                readFile();
        } catch (Exception e) {
        }
        // 根据读取的情况设定spinner下拉列表信息
        setSpinnerList();
        // 设置学校公告列表
        if (!MainActivity.news_show_first_time) {
            try {
                readNewsBuffer();
                btn_news.setText(spinner_list.get(spinner_selected_index + 1));
                mHandler.sendEmptyMessage(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences("configuration", Context.MODE_PRIVATE);
        // First start: clear fm_start_tip and post what 8, which opens FullscreenActivity. Later
        // starts show an indefinite tip snackbar until the user taps its action, which is the only
        // place fm_start_tip1 is cleared.
        if (sharedPreferences.getBoolean("fm_start_tip", true)) {
            sharedPreferences.edit().putBoolean("fm_start_tip", false).apply();
            mHandler.sendEmptyMessage(8);
        } else if (sharedPreferences.getBoolean("fm_start_tip1", true)) {
            Snackbar snackbar = Snackbar.make(view, getString(R.string.fm_show_tip), Snackbar.LENGTH_INDEFINITE)
                    .setAction("朕已阅\n勿占屏", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sharedPreferences.edit().putBoolean("fm_start_tip1", false).apply();
                        }
                    }).setDuration(Snackbar.LENGTH_INDEFINITE);
            View snackbarView = snackbar.getView();
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            // Up to 12 lines so the long tip text fits, and a background alpha of 220 out of 255
            // leaves the screen behind slightly visible.
            textView.setMaxLines(12);
            snackbarView.getBackground().setAlpha(220);
            snackbar.show();
        }
        return view;
    }

    /**
     * Re-crawls the first page of the selected institute. This is also triggered by mHandler after
     * a successful edit, through performClick.
     */
    private void setUpdateImageButton() {
        ibtn_update = (ImageButton) view.findViewById(R.id.ibtn_update);
        ibtn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, what 6 shows a snackbar, but the toast and the crawl thread below
                // still run.
                if (!CommonUtil.isNetConnected(getActivity()))
                    mHandler.sendEmptyMessage(6);
                CommonUtil.showToast(getActivity(), "联网更新中...");
                // 爬取信息
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // A -1 index, restored from a buffer that stored the prompt position,
                            // skips the crawl.
                            if (spinner_selected_index >= 0) {
                                final String url = news_list.get(spinner_selected_index).getHref();
                                List<News> temp = CrawlNews.getNotes(url, 0);
                                if (temp != null && !temp.isEmpty()) {
                                    news_tzgg.clear();
                                    news_tzgg = temp;
                                    // Resets to page 1 but keeps total_page, which comes only from
                                    // the spinner listener, the edit dialog or the restored
                                    // buffer.
                                    current_page = 1;
                                    mHandler.sendEmptyMessage(1);
                                } else {
                                    mHandler.sendEmptyMessage(0);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Opens a dialog to add an institute or change its URL. The fields start with the selected
     * entry when news_list is non-empty, and validation and saving run on a background thread.
     */
    private void setEditor() {
        ImageButton ibtn_config = (ImageButton) view.findViewById(R.id.ibtn_config);
        ibtn_config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("添加或修改信息源");
                // 对话框内容
                TextView txt_msg = new TextView(getActivity());
                txt_msg.setText("*不支持添加或修改任意的信息源，请从对应的研究所中获取类似新闻、通知公告等网站首页，且不应包含index.html，确定前请先验证网址！！！");
                txt_msg.setTextColor(Color.RED);
                final EditText input_url = new EditText(getActivity());
                final EditText input_institute = new EditText(getActivity());
                if (!news_list.isEmpty()) {
                    input_url.setText(news_list.get(spinner_selected_index).getHref());
                    input_url.setHint(news_list.get(spinner_selected_index).getHref());
                    input_institute.setText(news_list.get(spinner_selected_index).getTitle());
                    input_institute.setHint(news_list.get(spinner_selected_index).getTitle());
                }
                Button btn_validate = new Button(getActivity());
                btn_validate.setText("验证后添加或修改网址");
                btn_validate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // what 7 shows the "validating" toast on the UI thread before the slow
                        // checks start.
                        mHandler.sendEmptyMessage(7);
                        final String edit_text_url = input_url.getText().toString();
                        final String edit_text_institute = input_institute.getText().toString();
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // Checks run in order: empty institute name, then a URL that
                                    // is empty or contains "html" or "index", each giving what 3.
                                    // Next comes no network (what 5), and finally a crawl that
                                    // returns null or reports zero pages (what 3). Only a URL that
                                    // passes them all is saved.
                                    if (edit_text_institute.isEmpty())
                                        mHandler.sendEmptyMessage(3);
                                    else if (edit_text_url.isEmpty() || edit_text_url.contains("html") ||
                                            edit_text_url.contains("index"))
                                        mHandler.sendEmptyMessage(3);
                                    else if (!CommonUtil.isNetConnected(getActivity())) {
                                        mHandler.sendEmptyMessage(5);
                                    } else if (CrawlNews.getNotes(edit_text_url) == null ||
                                            CrawlNews.getNotePagesCount(edit_text_url) == 0) {
                                        mHandler.sendEmptyMessage(3);
                                    } else {
                                        try {
                                            // updateNewsList changes news_list first, so
                                            // updateFile writes the edited list to tzgg.bat for
                                            // the next start.
                                            updateNewsList(edit_text_institute, edit_text_url);
                                            updateFile(file_tzgg);
                                            total_page = CrawlNews.getNotePagesCount(edit_text_url);
                                            // A title matching none of the entries was appended by
                                            // updateNewsList, so the selection moves to that new
                                            // last entry. A matching title was selected there.
                                            if (!edit_text_institute.equals(news_list.get(spinner_selected_index).getTitle()))
                                                spinner_selected_index = news_list.size() - 1;
                                            // what 4 toasts success, reloads page 1 through the
                                            // update button, and puts the selected title on the
                                            // news button.
                                            mHandler.sendEmptyMessage(4);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                });
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Adds 20 dp margins on the left and right of each child, converted to pixels with
                // GlobalValue.dip2px.
                params.setMargins(GlobalValue.dip2px(getActivity(), 20), 0, GlobalValue.dip2px(getActivity(), 20), 0);
                layout.addView(txt_msg, params);
                layout.addView(input_institute, params);
                layout.addView(input_url, params);
                layout.addView(btn_validate, params);
                alertDialog.setView(layout);
                alertDialog.setIcon(R.drawable.edit);
                alertDialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * A title already in news_list gets the new URL and becomes the selection. The loop does not
     * stop, so with duplicate titles each one is updated and the last match wins. Otherwise the
     * entry is appended to both news_list and spinner_list, keeping spinner position = index + 1,
     * and the caller moves the selection to it.
     */
    private void updateNewsList(String title, String url) {
        boolean flag = true;
        for (int i = 0; i < news_list.size(); i++) {
            if (title.equals(news_list.get(i).getTitle())) {
                news_list.get(i).setHref(url);
                spinner_selected_index = i;
                flag = false;
            }
        }
        if (flag) {
            news_list.add(new News(title, url, ""));
            spinner_list.add(title);
        }
    }

    /**
     * Rebuilds spinner_list as the prompt followed by every news_list title. start_position ends
     * at the spinner position of the last title equal to the user's institute; a match in the
     * third entry gives 3, which is news_list index 2.
     */
    private void setSpinnerList() {
        spinner_list.clear();
        spinner_list.add("请选择感兴趣的研究所");
        int count = 0, start_position = 0;
        if (!news_list.isEmpty()) {
            for (News news : news_list) {
                count++;
                spinner_list.add(news.getTitle());
                if (news.getTitle().equals(GlobalValue.getUser_institute()))
                    start_position = count;
            }
        }
        spinner_adapter.notifyDataSetChanged();
        // Auto-selection needs a network, a match and the first showing. Clearing
        // news_show_first_time makes later recreations restore the buffer instead.
        if (!CommonUtil.isNetConnected(getActivity())) {
            CommonUtil.sentIntentAction(getActivity(), "show_snack_bar", "msg", "当前网络不可用，请联网后手动更新...");
        } else if (start_position > 0 && MainActivity.news_show_first_time) {
            spinner.setSelection(start_position);    // 自动显示感兴趣的内容
            MainActivity.news_show_first_time = false;
        }
        // A size of 1 means only the prompt is there, which happens when news_list is empty.
        if (spinner_list.size() == 1)
            CommonUtil.sentIntentAction(getActivity(), "show_snack_bar", "msg", "无法匹配到你的研究所，请手动搜索或添加");
    }

    /**
     * Overwrites news_buffer.bat with a header "current#total#position", for example "2#15#3",
     * followed by one "title@href" line per notice. The position argument is the spinner position,
     * so readNewsBuffer subtracts one. Any exception is dropped.
     */
    private void writeNewsBuffer(int current_page, int total_page, List<News> news_tzgg, int spinner_selected_position) {
        try {
            String path;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                path = getActivity().getExternalFilesDir(null).getPath();
            } else {
                path = getActivity().getFilesDir().getPath();
            }
            // 创建文件
            File file = new File(path + "/news_buffer.bat");
            String content = current_page + "#" + total_page + "#" + spinner_selected_position + "\n";
            for (int i = 0; i < news_tzgg.size(); i++) {
                content += news_tzgg.get(i).getTitle() + "@" + news_tzgg.get(i).getHref();
                content += "\n";
            }
            OutputStream outstream = new FileOutputStream(file);
            OutputStreamWriter out = new OutputStreamWriter(outstream);
            out.write(content);
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the format written by writeNewsBuffer. The first line sets current_page, total_page
     * and spinner_selected_index (stored position minus one, so "2#15#3" selects news_list index
     * 2). Later "title@href" lines are added to news_tzgg and lv_data_list. A missing file throws
     * to the caller.
     */
    private void readNewsBuffer() throws Exception {
        String path;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            path = getActivity().getExternalFilesDir(null).getPath();
        } else {
            path = getActivity().getFilesDir().getPath();
        }
        File file = new File(path + "/news_buffer.bat");
        InputStream instream = new FileInputStream(file);
        InputStreamReader inputreader = new InputStreamReader(instream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        int k = 0;
        while ((line = buffreader.readLine()) != null) {
            if (k == 0) {
                current_page = Integer.parseInt(line.split("#")[0].trim());
                total_page = Integer.parseInt(line.split("#")[1].trim());
                spinner_selected_index = Integer.parseInt(line.split("#")[2].trim()) - 1;
            } else if (line.contains("@")) {
                news_tzgg.add(new News(line.split("@")[0], line.split("@")[1], ""));
                lv_data_list.add(line.split("@")[0]);
            }
            k++;
        }
        instream.close();
    }

    /**
     * Message codes: 0 crawl failed, 1 page loaded, 2 notice detail, 3 validation failed, 4 edit
     * saved, 5 offline during validation, 6 offline, 7 validating, 8 first-run screen.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // 重写handleMessage()方法，此方法在UI线程运行
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The label is refreshed from the counters as they stand, and a snackbar reports
                // the failed crawl.
                txt_show_page.setText(current_page + "/" + total_page);
                CommonUtil.sentIntentAction(getActivity(), "show_snack_bar", "msg", "无法爬取网页通知");
            } else if (msg.what == 1) {
                txt_show_page.setText(current_page + "/" + total_page);
                // Rebuilds the adapter's list from news_tzgg so each row position matches the
                // notice the click handler will open.
                lv_data_list.clear();
                for (News news : news_tzgg) lv_data_list.add(news.getTitle());
                lv_tzgg_adapter.notifyDataSetChanged();
                // 将internet爬取的信息写入本地文件news_buffer.bat
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            writeNewsBuffer(current_page, total_page, news_tzgg, spinner_selected_index + 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else if (msg.what == 2) {
                final String href = msg.getData().getString("href");
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("信息提示");
                alertDialog.setMessage(list_clicked_info);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "转到浏览器", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the notice URL with the standard VIEW action, which hands it to a
                        // browser.
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse(href));
                        startActivity(intent);
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "退出", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            } else if (msg.what == 3) {
                CommonUtil.showToast(getActivity(), "验证不通过");
            } else if (msg.what == 4) {
                CommonUtil.showToast(getActivity(), "通过验证并添加修改成功");
                // Reloads page 1 of the selected source so the list reflects the edited URL.
                ibtn_update.performClick();
                btn_news.setText(spinner_list.get(spinner_selected_index + 1));
            } else if (msg.what == 5)
                CommonUtil.showToast(getActivity(), "当前网络不可用，无法联网完成验证");
            else if (msg.what == 6)
                CommonUtil.sentIntentAction(getActivity(), "show_snack_bar", "msg", "当前网络不可用");
            else if (msg.what == 7)
                CommonUtil.showToast(getActivity(), "正在验证...若成功将提示通过验证");
            else if (msg.what == 8) {
                Intent intent = new Intent(getActivity(), FullscreenActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Both buttons step current_page by one and fetch that page on a background thread. Offline,
     * they post what 6 and leave the page unchanged.
     */
    private void setLastNextPageBtn() {
        ImageButton ibtn_last_page = (ImageButton) view.findViewById(R.id.ibtn_last_page);
        ImageButton ibtn_next_page = (ImageButton) view.findViewById(R.id.ibtn_next_page);
        ibtn_next_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Moves forward only while current_page < total_page: at 1 of 5,
                            // current_page becomes 2 and getNotes gets page index 1.
                            if (current_page < total_page) {
                                if (!CommonUtil.isNetConnected(getActivity())) {
                                    mHandler.sendEmptyMessage(6);
                                } else {
                                    // The counter is raised before the crawl and is not rolled
                                    // back when the crawl returns nothing.
                                    current_page++;
                                    // 爬取信息
                                    final String url = news_list.get(spinner_selected_index).getHref();
                                    List<News> temp = CrawlNews.getNotes(url, current_page - 1);
                                    if (temp != null && !temp.isEmpty()) {
                                        news_tzgg.clear();
                                        news_tzgg = temp;
                                        mHandler.sendEmptyMessage(1);
                                    } else {
                                        mHandler.sendEmptyMessage(0);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });
        ibtn_last_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Moves back only from pages above 1: at 3, current_page becomes 2 and
                            // getNotes gets page index 1.
                            if (current_page != 1) {
                                if (!CommonUtil.isNetConnected(getActivity())) {
                                    mHandler.sendEmptyMessage(6);
                                } else {
                                    current_page--;
                                    // 爬取信息
                                    final String url = news_list.get(spinner_selected_index).getHref();
                                    List<News> temp = CrawlNews.getNotes(url, current_page - 1);
                                    if (temp != null && !temp.isEmpty()) {
                                        news_tzgg.clear();
                                        news_tzgg = temp;
                                        mHandler.sendEmptyMessage(1);
                                    } else {
                                        mHandler.sendEmptyMessage(0);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Fills news_list from the bundled raw tzgg resource, which uses the same "title@url" line
     * format as tzgg.bat.
     */
    public void readFile() throws Exception {
        InputStream input = getResources().openRawResource(R.raw.tzgg);
        if (input != null) {
            InputStreamReader inputreader = new InputStreamReader(input);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;
            while ((line = buffreader.readLine()) != null) {
                // 去除空行
                if (line.contains("@")) {
                    news_list.add(new News(line.split("@")[0], line.split("@")[1], ""));
                }
            }
        }
        input.close();
    }

    /**
     * Writes the crawler's default institute list to the given file as "department@url" lines.
     * Departments and URLs are paired by index, and the loop follows the URL list's size.
     */
    public static void writeFile(File tzgg) throws Exception {
        OutputStream outstream = new FileOutputStream(tzgg);
        OutputStreamWriter out = new OutputStreamWriter(outstream);
        String content = "";
        CrawlNews crawlNews = new CrawlNews();
        List<String> tzgg_departments = crawlNews.getTzgg_departments();
        List<String> tzgg_url = crawlNews.getTzgg_url();
        for (int i = 0; i < tzgg_url.size(); i++) {
            content += tzgg_departments.get(i) + "@" + tzgg_url.get(i);
            content += "\n";
        }
        out.write(content);
        out.close();
    }

    /**
     * Overwrites the file with every news_list entry as "title@href", the format onCreateView
     * reads back.
     */
    private void updateFile(File tzgg) throws Exception {
        OutputStream outstream = new FileOutputStream(tzgg);
        OutputStreamWriter out = new OutputStreamWriter(outstream);
        String content = "";
        CrawlNews crawlNews = new CrawlNews();
        for (int i = 0; i < news_list.size(); i++) {
            content += news_list.get(i).getTitle() + "@" + news_list.get(i).getHref();
            content += "\n";
        }
        out.write(content);
        out.close();
    }

    /**
     * 根据给定的节次获取到对应的上课时间段
     *
     * @param classtime   节次，以"-"分隔
     * @param lesson_span 节次分段的个数
     * @return 起止时间
     */
    private String getDuringTime(String classtime, int lesson_span) {
        // "3-4" with lesson_span 2 gives start 3 and end 4, so the result is "10:30-12:10". A
        // single "5" with span 1 uses lesson 5 for both ends: "13:30-14:20".
        int start_lesson = Integer.parseInt(classtime.split("-")[0].trim());
        int end_lesson = Integer.parseInt(classtime.split("-")[lesson_span - 1].trim());
        // Lesson numbers must be 1..11, or the array lookup throws.
        return startTimes[start_lesson - 1] + "-" + endTimes[end_lesson - 1];
    }

    /**
     * Shows the first of today's courses and wires the detail button. Arrows and swipes are wired
     * only when there is more than one course, and an empty list hides the panel.
     */
    private void setTodayCourse() {
        if (!mDatas.isEmpty()) {
            relativeLayout_today_course.setVisibility(View.VISIBLE);
            setCourseInfo(0);
            ImageButton btn_course_detail = (ImageButton) relativeLayout_today_course.findViewById(R.id.imgBtn_detail);
            btn_course_detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Strips "第" and "节" from times built in initDatas, so "第3-4节" becomes "3-4",
                    // the lesson form stored in the timetable.
                    String lesson = mDatas.get(today_course_showing_index).getTime().replace("第", "").replace("节", "");
                    // Takes the second space-separated token of today's date string and replaces
                    // "天" with "日" before looking it up.
                    String weekday = MyTime.getToday(MyTime.LONGWEEK).split(" ")[1].replace("天", "日");
                    CourseTimetable course = DatabaseHandler.getInstance(getActivity()).findCourseTimetableByWeekday("lesson", lesson, weekday);
                    if (course != null) {
                        // Filled out of order so the dialog rows read: name, weeks, lessons, exam,
                        // teacher, hours, credit, degree course, number, location.
                        String[] result = new String[10];
                        result[0] = "课程名：" + course.get_className();
                        result[8] = "编号：" + course.get_classNO();
                        result[1] = "周次：" + course.get_weeks();
                        result[2] = "节次：" + course.get_lesson();
                        result[9] = "地点：" + course.get_location();
                        result[5] = "学时：" + course.get_classPeriod();
                        result[6] = "学分：" + course.get_classCredit();
                        result[7] = "学位课：" + course.get_isDegrCourse();
                        result[3] = "考核：" + course.get_examMethod();
                        result[4] = "任课教师：" + course.get_teacherName();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setIcon(R.drawable.clock3)
                                .setTitle(getDuringTime(lesson, lesson.split("-").length))
                                .setItems(result, null);
                        Dialog dialog = builder.show();
                        // Fixed dialog size of 320 x 380 dp, converted to pixels.
                        dialog.getWindow().setLayout(GlobalValue.dip2px(getActivity(), 320), GlobalValue.dip2px(getActivity(), 380));
                        // Android上显示的标题有两种(alertTitle)、(contentPanel)
                        int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                        TextView tv = (TextView) dialog.findViewById(textViewId);
                        tv.setTextColor(Color.MAGENTA);
                    }
                }
            });
            if (mDatas.size() > 1) {
                final ImageButton img_left = (ImageButton) relativeLayout_today_course.findViewById(R.id.img_left);
                final ImageButton img_right = (ImageButton) relativeLayout_today_course.findViewById(R.id.img_right);
                img_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (today_course_showing_index != 0) {
                            today_course_showing_index -= 1;
                            setCourseInfo(today_course_showing_index);
                        }
                    }
                });
                img_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((today_course_showing_index + 1) != mDatas.size()) {
                            today_course_showing_index += 1;
                            setCourseInfo(today_course_showing_index);
                        }
                    }
                });
                // requestDisallowInterceptTouchEvent(true) keeps a parent container from taking
                // over a touch that starts on an arrow. Returning false lets the click listener
                // still fire.
                img_left.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                });
                img_right.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                });
                // A right swipe steps back and a left swipe steps forward, with the same bounds as
                // the arrow buttons.
                relativeLayout_today_course.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
                    public void onSwipeRight() {
                        if (today_course_showing_index != 0) {
                            today_course_showing_index -= 1;
                            setCourseInfo(today_course_showing_index);
                        }
                    }

                    public void onSwipeLeft() {
                        if ((today_course_showing_index + 1) != mDatas.size()) {
                            today_course_showing_index += 1;
                            setCourseInfo(today_course_showing_index);
                        }
                    }

                    public boolean onTouch(View v, MotionEvent event) {
                        // Pressing swaps in the "more" icons and releasing restores the chevrons.
                        // At the first course only the left icon changes, at the last only the
                        // right, and in between both.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if (today_course_showing_index == 0)
                                    img_left.setImageResource(R.drawable.left_more);
                                else if ((today_course_showing_index + 1) == mDatas.size())
                                    img_right.setImageResource(R.drawable.right_more);
                                else {
                                    img_left.setImageResource(R.drawable.left_more);
                                    img_right.setImageResource(R.drawable.right_more);
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                if (today_course_showing_index == 0)
                                    img_left.setImageResource(R.drawable.double_left_chevron);
                                else if ((today_course_showing_index + 1) == mDatas.size())
                                    img_right.setImageResource(R.drawable.double_right_chevron);
                                else {
                                    img_left.setImageResource(R.drawable.double_left_chevron);
                                    img_right.setImageResource(R.drawable.double_right_chevron);
                                }
                                break;
                        }
                        // Passing the event on to the parent listener keeps swipe detection
                        // working after the icon swap.
                        return super.onTouch(v, event);
                    }
                });
            }
        } else {
            relativeLayout_today_course.setVisibility(View.INVISIBLE);
        }
    }

    private void setCourseInfo(int index) {
        txt_room.setText(mDatas.get(index).getRoom());
        txt_course.setText(mDatas.get(index).getCourse());
        txt_time.setText(mDatas.get(index).getTime());
        // Shows the one-based position and total, for example "2/3" for index 1 of three courses.
        txt_indicator.setText((index + 1) + "/" + mDatas.size());
    }

    private void setMenuAdapter() {
        adapterMenu = new CommonAdapter<BeanMenu>(getActivity(), mDataMenus, R.layout.menu_grid_adapter) {
            @Override
            public void convert(ViewHolder helper, BeanMenu item) {
                // Binds each menu item's image and name into the grid cell layout.
                helper.setImageResource(R.id.iv_menu, item.getMenuImage());
                helper.setText(R.id.tv_menu, item.getMenuName());
            }
        };
        gv_menu.setAdapter(adapterMenu);
    }

    /**
     * 点击事件
     */
    private void setMenuOnItemClickListener() {
        gv_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions follow menuNameList order; each tile passes a new fragment and its tag
                // to CommonUtil.fragment2fragment with the fragment_main container.
                if (position == 0) {
                    CommonUtil.fragment2fragment(getActivity(), R.id.fragment_main, new LectureFragment(), "LectureFragment");
                } else if (position == 1) {
                    CommonUtil.fragment2fragment(getActivity(), R.id.fragment_main, new CourseWareFragment(), "CourseWareFragment");
                } else if (position == 2) {
                    CommonUtil.fragment2fragment(getActivity(), R.id.fragment_main, new NoteFragment(), "NoteFragment");
                } else if (position == 3) {
                    CommonUtil.fragment2fragment(getActivity(), R.id.fragment_main, new HomeworkFragment(), "HomeworkFragment");
                }
            }
        });
    }

    /**
     * 四个选项的图片添加
     */
    private void initMenuData() {
        // Pairs the name and image at the same index into one BeanMenu.
        for (int i = 0; i < menuImageList.length; i++) {
            mDataMenus.add(new BeanMenu(menuNameList[i], menuImageList[i]));
        }
    }

    // 通过查询数据库获取今天所有课程（课程名字和编号等）
    private boolean initDatas(Context context) {
        mDatas.clear();
        boolean result = false;
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        // 转换为周一为0、周日为6
        int todayWeekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar gives Sunday = 1 through Saturday = 7: Monday 2 → (2-2+7)%7 = 0, Sunday 1 →
        // (1-2+7)%7 = 6.
        todayWeekDay = (todayWeekDay - 2 + 7) % 7;
        List<CourseTimetable> list = db.getAllCourseTimetable();
        for (CourseTimetable course : list) {
            String weekday = course.get_weekday();
            String weeks = course.get_weeks();
            // The weeks string is a comma list; dropping "第" and "周" from the current week leaves
            // its number, so "第3周" is looked for as the whole item "3".
            if (Arrays.asList(weeks.split(",")).contains(GlobalValue.getCurrentWeek().replace("第", "").replace("周", ""))
                    && (MyTime.numWDay(weekday.trim()) == todayWeekDay)) {
                // The time is stored as "第" + lesson + "节", such as "第1-2节"; orderTodayCourse and
                // the detail button parse it back.
                BeanTodayCourse bean = new BeanTodayCourse(course.get_location(), course.get_className(),
                        "第" + course.get_lesson() + "节");
                mDatas.add(bean);
                result = true;
            }
        }
        // 排序
        orderTodayCourse();
        // True when at least one course matched today.
        return result;
    }

    /**
     * Selection sort on the first lesson number of each time string: "第3-4节" gives 3. Starts [5,
     * 1, 3] become [1, 5, 3] after the first pass and [1, 3, 5] after the second.
     */
    private void orderTodayCourse() {
        List<BeanTodayCourse> todayCourses = new ArrayList<>();
        BeanTodayCourse todayCourse = new BeanTodayCourse();
        for (int i = 0; i < mDatas.size() - 1; i++) {
            int lesson_start_i = Integer.parseInt(mDatas.get(i).getTime().replace("第", "").replace("节", "").split("-")[0].trim());
            int to_change_index = i;
            for (int j = i + 1; j < mDatas.size(); j++) {
                int lesson_start_j = Integer.parseInt(mDatas.get(j).getTime().replace("第", "").replace("节", "").split("-")[0].trim());
                // Strict ">" keeps the earliest of equal starts as the minimum, so no swap happens
                // between equal starts.
                if (lesson_start_i > lesson_start_j) {
                    to_change_index = j;
                    lesson_start_i = lesson_start_j;
                }
            }
            if (to_change_index > i) {
                todayCourse = mDatas.get(i);
                mDatas.set(i, mDatas.get(to_change_index));
                mDatas.set(to_change_index, todayCourse);
            }
        }
    }

}
