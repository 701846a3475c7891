/*
 * Hosts the logged-in main screen. It checks the local database for a stored account and restores
 * the app key, week, term and settings into GlobalValue. On the first launch of a calendar day it
 * refreshes the week, term and system notices from the server on a worker thread. Building the
 * screen and every refresh after an update go through mHandler codes: 0 builds the screen, 1
 * starts the network refresh, 2 to 4 follow manual updates, and 5 applies the refreshed week, term
 * and notices, so worker threads never touch views. Drawer selections swap fragments through the
 * back stack, other components steer this activity with intents that routeIntent dispatches, and
 * NotificationService is bound on demand to post the day's courses.
 */
package com.dratavel.bobill.ucaser;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.commonUtil.MyTime;
import com.dratavel.bobill.crawlMethod.Crawl4Server;
import com.dratavel.bobill.database.Contact;
import com.dratavel.bobill.database.CourseTimetable;
import com.dratavel.bobill.database.DatabaseHandler;
import com.dratavel.bobill.database.Setting;
import com.dratavel.bobill.service.NotificationService;
import com.dratavel.bobill.wxshare.ShareWithWeixin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Action strings that routeIntent matches when an intent reaches this running activity through
     * onNewIntent; each one selects a single UI change or the notification binding.
     */
    public static final String INTENT_BIND_SERVICE = "bind_service";
    public static final String INTENT_ACTION_HIDE_FAB = "hide_fab";
    public static final String INTENT_ACTION_SHOW_FAB = "show_fab";
    public static final String INTENT_ACTION_ACTIONBAR_TITLE = "actionbar_title";
    public static final String INTENT_ACTION_SHOW_TOAST = "show_toast";
    public static final String INTENT_ACTION_SERVER_ERROR = "server_error";
    public static final String INTENT_ACTION_SHOW_EDITOR = "show_editor";
    public static final String INTENT_ACTION_HIDE_EDITOR = "hide_editor";
    /**
     * Action set on the intent sent to NotificationService; routeIntent never matches it.
     */
    protected static final String INTENT_ACTION_NOTIFY = "COM.UCAS.BOBILL.UCASER.NOTIFY";
    public static final String INTENT_SNACK_BAR_SEND_MSG = "show_snack_bar";





    /**
     * Set when the binder connects and cleared on disconnect; only the connection callbacks use
     * it.
     */
    private NotificationService notificationService;


    /**
     * Last intent built for the notification service; the settings toggle passes it back into
     * startNotifyService, so the same "today_courses" text is sent again with the new ongoing
     * flag.
     */
    private Intent intent_show_notify;/*发往通知服务的Intent*/
    private ServiceConnection mConnection;
    /**
     * Records that bindService was called for mConnection, so doUnbindService unbinds at most once
     * per binding.
     */
    private boolean mIsBound;

    /*是否显示新闻公告*/
    public static boolean news_show_first_time = true;

    /**
     * Set by the first back press on the home entry and cleared by a handler callback 2000 ms
     * later; a second press inside that window exits the app.
     */
    boolean doubleBackToExitPressedOnce = false;/*记录是否连续两次返回退出*/

    /**
     * Kept from onCreateOptionsMenu so handler code 5 can show or hide the system-message item.
     */
    private Menu menu;

    /**
     * Written on the UI thread by the update dialog and read by the worker thread it starts; 0, 1
     * and 2 select courses, scores or both.
     */
    private int update_which = -1;/*默认为-1*/

    private ProgressDialog pDialog;


    /**
     * Filled by Crawl4Server.requestSystemMsg on the refresh worker thread and null until a
     * refresh succeeds; the share and system-message menu actions check it before use.
     */
    private JSONObject system_msg = null;/*保存服务器的系统消息*/

    /**
     * Assigned while handler code 0 builds the screen, which then reads the drawer header from it.
     */
    private NavigationView navigationView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DatabaseHandler db = DatabaseHandler.getInstance(this);
        int count = db.getContactsCount();
        // With no stored contact the user has never logged in or has logged out, so control passes
        // to LoginActivity and this activity finishes without building any UI or posting handler
        // messages.
        if (count == 0) {
            db.close();
            /*数据库无有效记录，进入LoginActivity重新登录*/
            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
            startActivity(intent);
            this.finish();
        } else {
            // The first contact's code number is comma-separated, and field index 1 becomes the
            // app key; for "x,k" the key is "k".
            GlobalValue.setAppKey(db.getAllContacts().get(0).getCodeNumber().split(",")[1]);/**存取当前的APPKEY*/
            GlobalValue.setCurrentWeek(db.getAllContacts().get(0).getCurrentWeek());
            GlobalValue.setCurrentTerm(db.getAllContacts().get(0).getCurrentTerm());

            long current_millis = System.currentTimeMillis();
            Setting setting = db.getFirstSetting();/*获取初始化设置enable,ongong...*/
            GlobalValue.is_ongoing = setting.isOngoing();
            // Stored login time in epoch milliseconds, compared by calendar day rather than
            // elapsed time, so launches at 23:59 and at 00:01 count as different days.
            long existed_millis = Long.valueOf(setting.getLoginMillis());

            int isNewDay = 0;
            if (!MyTime.isOnSameDay(new Timestamp(existed_millis), new Timestamp(current_millis))) {
                /*if current date(current_millis) is not on the same day as recorded date(existed_millis),
                * while release notification, the later should be used to find out and show the courses ahead
                * of the day in fact.
                * */
                isNewDay = 1;
            }
            // The new time is set on the setting at every launch but written to the database only
            // on a new day, so the stored value keeps the first launch time of each day and later
            // launches that day compare against it.
            setting.setLoginMillis(String.valueOf(current_millis));
            if (isNewDay == 1) {
                db.updateSettings(setting);
                // startNotifyService reads and clears this flag, so only the first notification
                // after a new day is marked first-time.
                GlobalValue.is_first_time = true;/**调用isNewDay来更新数据库的第一条数据,二值辨别当前为天（1）天刚开启（0）接受之后*/
            }
            db.close();

            /** 构建主页面*/
            mHandler.sendEmptyMessage(0);
            // Code 0, posted just above, runs after onCreate returns and builds the screen; code 1
            // is queued behind it, so the toolbar and drawer exist before the refresh thread
            // starts.
            boolean has_net=CommonUtil.isNetConnected(this);

            // The automatic refresh runs only on the first launch of a day; on other launches the
            // stored week and term stay in use until the user picks an update from the menu.
            if(has_net && isNewDay==1) {/**如果本地库可以联网则更新一次数据-
             * 自动更新均在后台完成，用户如需查阅新数据可手动点击【更新数据】按钮进行更新
             * */
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }

            // A new day without a connection only shows a warning; the day is already recorded in
            // the settings, so no automatic refresh happens later that day.
            if(!has_net && isNewDay==1){
                CommonUtil.showToast(getBaseContext(),"当前网络不可用，数据库同步无法实现");
            }
        }


    }

    @Override
    protected void onDestroy() {
        // Releases the notification service binding, if one is open, before the activity is torn
        // down.
        doUnbindService();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only intents delivered to the running activity pass through here; onCreate does not
        // route the launch intent.
        routeIntent(intent);
    }

    private void routeIntent(Intent intent) {
        final String action = intent.getAction();
        // Intents without an action are ignored.
        if (action == null) return;
        // The editor button is looked up once for the cases that toggle it; the title action also
        // hides it, so a page that sets its own title loses the add-course button.
        final Button btn = (Button) findViewById(R.id.btn_editor);
        switch (action) {
            case INTENT_ACTION_SHOW_FAB:
                showFab();
                break;
            case INTENT_ACTION_HIDE_FAB:
                hideFab();
                break;
            case INTENT_ACTION_ACTIONBAR_TITLE:
                // The new title comes from the "title" extra.
                getSupportActionBar().setTitle(intent.getStringExtra("title"));
                btn.setVisibility(View.GONE);
                break;
            case INTENT_ACTION_SHOW_TOAST:
                CommonUtil.showToast(this, intent.getStringExtra("msg"));
                break;
            case INTENT_ACTION_SERVER_ERROR:
                CommonUtil.showToast(this, "服务器返回错误,深感抱歉...");
                break;
            case INTENT_ACTION_SHOW_EDITOR:/*显示添加课程按钮*/
                btn.setVisibility(View.VISIBLE);
                break;
            case INTENT_ACTION_HIDE_EDITOR:   /*隐藏添加课程按钮*/
                btn.setVisibility(View.GONE);
                break;
            case INTENT_BIND_SERVICE:
                // The intent's "today_courses" extra is forwarded to NotificationService.
                startNotifyService(intent);
                break;
            case INTENT_SNACK_BAR_SEND_MSG:
                // Replaces the floating button's click handler with one that shows the "msg" extra
                // in a snackbar, then clicks it at once.
                performFab(intent.getStringExtra("msg"));
            default:
                break;
        }
    }


    /**
     * Builds the service intent from the "today_courses" extra, the once-per-day first-time flag
     * and the ongoing setting, drops any earlier binding, and binds again; the service creates the
     * notification from that intent when the new binding connects.
     */
    private void startNotifyService(Intent intent) {/*启动通知服务*/
        /*Bind to NotificationService and let it create the notification*/
        String today_courses = intent.getStringExtra("today_courses");//获取通知服务中传输来的课程信息
        boolean is_first_time = false;/**二值验证条件天*/
        // Only the first call after a new day sends is_first_time true, because the global flag is
        // cleared here; every later call sends false.
        if (GlobalValue.is_first_time) {
            is_first_time = true;
            GlobalValue.is_first_time = false;
        }
        Intent intent_notify = new Intent(this, NotificationService.class);
        intent_notify.setAction(INTENT_ACTION_NOTIFY);
        intent_notify.putExtra("today_courses", today_courses);
        intent_notify.putExtra("is_first_time", is_first_time);
        intent_notify.putExtra("is_ongoing", GlobalValue.is_ongoing);
        // Kept in the field so the connection callback and the settings toggle both use this
        // latest intent.
        intent_show_notify = intent_notify;/**构建通知实例*/
        // A new ServiceConnection replaces the old one on each call, so the old one is unbound
        // first.
        doUnbindService();
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                notificationService = ((NotificationService.NotifyBinder) service).getService();
                // Runs on the main thread once the binding connects and hands the stored intent to
                // the service.
                notificationService.createNotification(intent_show_notify);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                notificationService = null;
            }
        };
        // doBindService sets mIsBound, so the next call here or onDestroy unbinds this connection.
        doBindService(intent_show_notify);
    }

    @Override
    public void onBackPressed() {
        /*捕获返回键，连续两次退出程序*/
        MainActivity.this.hideFab();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getFragmentManager().getBackStackEntryCount() == 1) {
            if (doubleBackToExitPressedOnce) {
                // Exits by finishing, sending the launcher home intent and then killing its own
                // process, so the lines after this block take effect only on a first press.
                finish();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }//定义HOME键之后便可以实现点击banish键之后返回桌面操作。
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();

            // The handler clears the flag after 2000 ms: presses 1.5 s apart exit, while presses
            // 2.5 s apart show the toast again.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        } else {
            // popBackStack is queued rather than run at once, so the count read below still
            // includes the entry being popped; a count of 2 means the pop returns to the home
            // entry, and a fresh FragmentMain is placed in fragment_main.
            getFragmentManager().popBackStack();
            CommonUtil.setActionBarTitle(this);
            if (getFragmentManager().getBackStackEntryCount() == 2) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_main, new FragmentMain()).commit();
            }
        }
    }

    /*写文件*/
    public void writeFile(File file, String content) {
        // Opens the file for writing, which replaces any earlier content, and writes in the
        // platform default charset; errors are printed and swallowed, so callers cannot tell that
        // a write failed.
        try {
            OutputStream outstream = new FileOutputStream(file);
            OutputStreamWriter out = new OutputStreamWriter(outstream);
            out.write(content);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*读文件*/
    public String readFile(File file) {
        // Returns null when the file cannot be opened; otherwise each line gets a trailing "\n",
        // so a file with lines a and b comes back as "a\nb\n". The return inside finally hands
        // back whatever was read so far if reading fails midway.
        String content = null;
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
            InputStreamReader iReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(iReader);
            content = "";
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                content = content + line;
                content = content + "\n";
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return content;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /**右上角自带的设置菜单*/
        getMenuInflater().inflate(R.menu.main, menu);
        // Stored for handler code 5, which toggles the system-message item.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {/*右上角自带的菜单选项*/
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The item checks are separate if statements; only the update and logout branches return
        // early, and the others fall through to super.onOptionsItemSelected.
        if (id == R.id.action_demo) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, FullscreenActivity.class);
            startActivity(intent);
        }
        if (id == R.id.action_settings) {
            /*弹出AlertDialog,可以设置"持久"状态*/
            LayoutInflater inflater = getLayoutInflater();
            // The settings dialog holds a single toggle for the ongoing notification state.
            View layout = inflater.inflate(R.layout.show_setting_dialog, (ViewGroup) findViewById(R.id.show_setting_dialog));
            final ToggleButton tg_is_ongoing = (ToggleButton) layout.findViewById(R.id.tg_status);
            // The toggle is set to the current state before the listener is attached, so this
            // initial setChecked writes nothing.
            tg_is_ongoing.setChecked(GlobalValue.is_ongoing);
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog)
                    .setView(layout)
                    .create();
            // Each change writes the flag to GlobalValue and to the first Setting row, then
            // re-sends the last notification intent so the service receives the new ongoing flag.
            tg_is_ongoing.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {/*是否处于常驻状态*/
                    DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext());
                    if (isChecked) {
                        GlobalValue.is_ongoing = true;/**在全局变量中也赋予“常驻”状态*/
                        Setting setting = db.getFirstSetting();
                        setting.setOngoing(true);
                        db.updateSettings(setting);
                        startNotifyService(intent_show_notify);
                    } else {
                        GlobalValue.is_ongoing = false;
                        Setting setting = db.getFirstSetting();
                        setting.setOngoing(false);
                        db.updateSettings(setting);
                        startNotifyService(intent_show_notify);
                    }
                }
            });
            // The title feature must be requested before show(); the window is then anchored to
            // the top-right corner.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.TOP | Gravity.RIGHT;/*设置对话框显示位置*/
            window.setAttributes(wlp);

            // The dialog is shown first and then sized to 240 by 180 dp through
            // GlobalValue.dip2px, with the dimmed backdrop removed.
            dialog.show();
            //定义按下对话框的显示的大小，可以自定义
            dialog.getWindow().setLayout(GlobalValue.dip2px(this, 240), GlobalValue.dip2px(this, 180));
            //取消对话框背景变暗
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        if (id == R.id.action_share_friend_circle) {
            // Any exception in this branch, such as a JSON error or an entry with fewer than three
            // "#" fields, is swallowed, and nothing is shared.
            try {
                ShareWithWeixin shareWithWeixin = ShareWithWeixin.getInstance(this);

                // Uses the external app files folder when storage is mounted and the internal
                // files folder otherwise; logout uses the same rule, so both refer to the same
                // share.bat folder.
                String state = Environment.getExternalStorageState();
                String path;
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    path = getExternalFilesDir(null).getPath();
                } else {
                    path = getFilesDir().getPath();
                }
                File file_share = new File(path + "/share.bat");

                String shareEntry;
                boolean share_flag = false;
                // A cached share.bat takes priority over server notices. Its text is split on "#":
                // field 1 goes where the fallback passes the home URL, and field 2 goes where it
                // passes the share-link text, so "share#A#B" gives A and B. Because readFile
                // appends "\n", field 2 ends with a newline.
                if (file_share.exists()) {
                    shareEntry = readFile(file_share);

                    if (shareEntry != null) {
                        share_flag = true;
                        /*1: 分享到朋友圈*/
                        shareWithWeixin.sentWebpage2Weixin(shareEntry.split("#")[1], 1, shareEntry.split("#")[2], R.drawable.ic_panda);
                    }
                } else if (system_msg != null) {
                    /*获取系统消息*/
                    JSONArray jsonArray = system_msg.getJSONArray("notices");
                    // Without a cache, the first notice starting with "share#" is written to
                    // share.bat and shared, so later launches keep using it even after the notices
                    // change.
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jObj = jsonArray.getJSONObject(i);
                            shareEntry = jObj.getString("notice");
                            if (shareEntry.startsWith("share#")) {
                                share_flag = true;
                                writeFile(file_share, shareEntry);
                                shareWithWeixin.sentWebpage2Weixin(shareEntry.split("#")[1], 1, shareEntry.split("#")[2], R.drawable.ic_panda);
                                break;
                            }
                        }
                    }
                }
                // When no entry was used, the app's own home URL and share text resources are
                // shared; the argument 1 selects the friend-circle target noted above.
                if (!share_flag) {
                    shareWithWeixin.sentWebpage2Weixin(getString(R.string.home_url), 1, getString(R.string.share_link), R.drawable.ic_panda);
                }
            } catch (Exception e) {
            }
        }
        // Skipped until a refresh has filled system_msg; otherwise it lists every "notice" string
        // in a dialog, or shows a toast when the array is empty.
        if (id == R.id.action_system_msg && null != system_msg) {
            try {
                JSONArray jsonArray = system_msg.getJSONArray("notices");
                if (jsonArray.length() > 0) {
                    String[] array_output = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jObj = jsonArray.getJSONObject(i);
                        array_output[i] = jObj.getString("notice");
                    }
                    new AlertDialog.Builder(this)
                            .setTitle("系统消息")
                            .setItems(array_output, null)
                            .show();
                } else {
                    CommonUtil.showToast(this, "没有最新消息");
                }
            } catch (JSONException e) {
                Log.e("getCourse", e.toString());
            }
        }
        if (id == R.id.action_updates) {
            // Dialog positions 0, 1 and 2 map to the courses, scores and startup updates and to
            // handler codes 2, 3 and 4.
            final String[] item2update = new String[]{"课程表", "成绩单", "以上两项"};
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog)
                    .setItems(item2update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            update_which = which;
                            /**开启耗时线程执行更新功能*/
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Message msg = new Message();
                                        switch (update_which) {
                                            case 0:
                                                UpdateData.update(getApplicationContext(), "update_courses");
                                                msg.what = 2;
                                                break;
                                            case 1:
                                                UpdateData.update(getApplicationContext(), "update_scores");
                                                msg.what = 3;
                                                break;
                                            case 2:
                                                UpdateData.update(getApplicationContext(), "update_startup");
                                                msg.what = 4;
                                                break;
                                            default:
                                                break;
                                        }
                                        mHandler.sendMessage(msg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                    }).create();

            // Same window setup as the settings dialog, sized to 250 by 180 dp.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.TOP | Gravity.RIGHT;
            window.setAttributes(wlp);

            dialog.show();
            dialog.getWindow().setLayout(GlobalValue.dip2px(this, 250), GlobalValue.dip2px(this, 180));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            return true;
        } else if (id == R.id.action_unlock_login) {
            new AlertDialog.Builder(this).setTitle("警告！").setIcon(R.drawable.alert)
                    .setMessage("请注意，即将退出登录并删除所有用户数据及设置")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Confirming logout empties the contact, timetable and setting tables,
                            // so the next onCreate finds no contact and opens LoginActivity.
                            DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext());
                            db.deleteAllContact();
                            db.deleteAllCourseTimetable();
                            db.deleteAllSetting();
                            db.close();

                            // The same storage rule as the share action locates the cached notice
                            // files deleted below.
                            String state = Environment.getExternalStorageState();
                            String path;
                            if (Environment.MEDIA_MOUNTED.equals(state)) {
                                path = getExternalFilesDir(null).getPath();
                            } else {
                                path = getFilesDir().getPath();
                            }
                            File file_tzgg = new File(path + "/tzgg.bat");
                            File file_news_buffer = new File(path + "/news_buffer.bat");

                            if (file_tzgg.exists()) file_tzgg.delete();
                            if (file_news_buffer.exists()) file_news_buffer.delete();

                            SharedPreferences sharedPreferences = getSharedPreferences("configuration", Context.MODE_PRIVATE);
                            // Clears every key in the "configuration" preferences.
                            sharedPreferences.edit().clear().apply();

                            // Lets the news notice appear again after the next login.
                            news_show_first_time = true;/**重新显示新闻公告*/

                            // Finishing here keeps back navigation from returning to the
                            // logged-out main screen.
                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(intent);
                            MainActivity.this.finish();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {// Handle navigation view item clicks here.
        // Each fragment destination replaces fragment_main and records a back-stack entry named
        // after the fragment, which handler codes 2 to 4 later match by name.
        int id = item.getItemId();
        boolean back_to_fragment_home = false;

        FragmentManager fragmentManager = getFragmentManager();
        if (id == R.id.nav_timetable) {
            Button btn_editor = (Button) findViewById(R.id.btn_editor);
            // The editor button's click action is set only when the timetable is opened;
            // routeIntent only changes its visibility.
            btn_editor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddNewCourseDialog();
                }
            });
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_main, new TimetableFragment()).addToBackStack("TimetableFragment").commit();

        } else if (id == R.id.nav_score) {
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_main, new ScoreFragment()).addToBackStack("ScoreFragment").commit();

        } else if (id == R.id.nav_access) {
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_main, new AccessFragment()).addToBackStack("AccessFragment").commit();

        } else if (id == R.id.nav_home) {
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_main, new FragmentMain()).addToBackStack("FragmentMain").commit();

            /*若是回到Main页面，则重置数据*/
            if (getFragmentManager().getBackStackEntryCount() - 1 == 0) {
                back_to_fragment_home = true;
            }

        } else if (id == R.id.nav_select_course) {
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_main, new SelectCollegeFragment()).addToBackStack("SelectCollegeFragment").commit();

        } else if (id == R.id.nav_share) {
            // Shares the share-link text through any app that accepts plain text.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link));
            startActivity(Intent.createChooser(intent, "好东西我要分享,分享到..."));
        } else if (id == R.id.nav_send) {
            /**用户反馈的邮件发送情况*/
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            // The feedback dialog wraps one EditText, with 20 dp side margins, in a vertical
            // LinearLayout.
            alertDialog.setTitle("问题反馈");
            alertDialog.setMessage("您的问题将通过邮件发送到开发者");

            final EditText input = new EditText(this);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(GlobalValue.dip2px(this, 20), 0, GlobalValue.dip2px(this, 20), 0);
            layout.addView(input, params);
            alertDialog.setView(layout);
            alertDialog.setPositiveButton("发送", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String edit_text = input.getText().toString();
                    // Non-empty text opens an email chooser with fixed recipients and subject; if
                    // no app can handle the chooser, a toast is shown, and blank input only shows
                    // a toast.
                    if (!TextUtils.isEmpty(edit_text)) {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer1@mail.example", "developer2@mail.example"});
                        i.putExtra(Intent.EXTRA_SUBJECT, "国宝助手问题反馈");
                        i.putExtra(Intent.EXTRA_TEXT, edit_text);
                        try {
                            startActivity(Intent.createChooser(i, "选择email客户端"));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), "没有安装邮件客户端", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        CommonUtil.showToast(getApplicationContext(), "发送的内容不能为空！");
                    }
                }
            });
            alertDialog.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            alertDialog.show();
        } else if (id == R.id.nav_version) {
            /** 软件当前版本号 */
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.layout_version, null);
            builder.setView(dialogView);
            TextView txt_version = (TextView) dialogView.findViewById(R.id.txt_version);
            TextView txt_app_name = (TextView) dialogView.findViewById(R.id.txt_app_name);
            // Stays empty if the package lookup fails, so the dialog then shows only the app name.
            String version = "";
            try {
                PackageManager packageManager = getPackageManager();
                PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
                version = packInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            txt_version.setText(version);
            txt_app_name.setText(getString(R.string.app_name));
            builder.create().show();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes after every selection, including the share and dialog items.
        drawer.closeDrawer(GravityCompat.START);

        // Queued after the home commit, so this pop undoes that commit, as described above.
        if (back_to_fragment_home) {
            getFragmentManager().popBackStack();
        }

        return true;
    }


    /**
     * A handler on the main thread that dispatches on msg.what; worker threads post here so that
     * all view changes happen on the UI thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Code 1: a worker thread fetches the current week and term and the system messages,
            // updates GlobalValue and the first contact row, then posts code 5 to apply them on
            // the main thread. An exception stops the remaining steps, and code 5 is not posted.
            if (msg.what == 1) {
                /*网络环境进入*/
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Crawl4Server crawl4Server = Crawl4Server.getInstance();
                            String currentWeek = crawl4Server.getCurrentWeek();
                            String currentTerm = crawl4Server.getCurrentTerm();
                            GlobalValue.setCurrentWeek(currentWeek);
                            GlobalValue.setCurrentTerm(currentTerm);
                            // Written on this worker thread and read on the main thread only after
                            // code 5 arrives, or later from the menu.
                            system_msg = Crawl4Server.requestSystemMsg();/*获取系统消息*/

                            DatabaseHandler db = DatabaseHandler.getInstance(getBaseContext());
                            Contact contact = db.getAllContacts().get(0);
                            contact.setCurrentWeek(currentWeek);
                            contact.setCurrentTerm(currentTerm);
                            db.updateContact(contact);
                            db.close();
                            mHandler.sendEmptyMessage(5);//关于消息变化的逻辑单独处理
                        } catch (Exception e) {
                            e.printStackTrace();/*聚合异常处理到子线程的run中*/
                        }
                    }
                }.start();
            }
            // Code 0: builds the toolbar, drawer toggle, navigation listener, floating-button
            // hint, title, drawer header and the initial FragmentMain; onCreate posts it once.
            if (msg.what == 0) {
                DatabaseHandler db = DatabaseHandler.getInstance(getBaseContext());
                Contact contact = db.getAllContacts().get(0);
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);

                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                /*
                * DrawerToggle is provided by Android to help implement the drawer functionality.
                * It handles the user interaction to open/close the drawer and also adds the home button to your
                * action bar that the user can use to open the drawer.
                * */
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                        MainActivity.this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                drawer.setDrawerListener(toggle);
                // syncState matches the toolbar's drawer icon to the drawer's current open or
                // closed state.
                toggle.syncState();

                navigationView = (NavigationView) findViewById(R.id.nav_view);
                navigationView.setNavigationItemSelectedListener(MainActivity.this);
                /*设置Fab点击提示*/
                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                if (fab != null) {
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Snackbar.make(view, "轻轻敲击每条讲座信息，一起分享吧~~", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    });
                }
                // The floating button starts hidden until an INTENT_ACTION_SHOW_FAB intent
                // arrives.
                MainActivity.this.hideFab();

                String title = "";
                // Falls back to the app name when no week is known; otherwise the title is
                // "week-term", so week "5" and term "T" give "5-T".
                if (GlobalValue.getCurrentWeek() == null) {
                    title = getString(R.string.app_name);
                } else {
                    title = GlobalValue.getCurrentWeek() + "-" + GlobalValue.getCurrentTerm();
                }
                getSupportActionBar().setTitle(title);

                View headerView = navigationView.getHeaderView(0);
                TextView txt_account = (TextView) headerView.findViewById(R.id.txt_header_account);
                // The stored name is comma-separated, and only its first field goes into the
                // welcome string.
                txt_account.setText(getString(R.string.welcome, contact.getName().split(",")[0]));
                final ImageView headerPhoto = (ImageView) headerView.findViewById(R.id.imageView_header);
                headerPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                // The initial FragmentMain goes into content_frame and onto the back stack as
                // "FragmentMain"; onBackPressed treats this single entry as home.
                Fragment fragment = new FragmentMain();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, fragment).addToBackStack("FragmentMain");
                ft.commit();
                db.close();
            }
            // Code 2 follows a course update and refreshes only when TimetableFragment is on top.
            // The replace runs at once through executePendingTransactions, then the queued pop
            // reverses it, so the back-stack depth is unchanged and the earlier TimetableFragment
            // is attached again.
            if (msg.what == 2) {/*课程表不需要按照今天的isNewDay的值，只要从服务器获取到消息，就立刻更新*/
                Toast.makeText(getApplicationContext(), "更新完毕", Toast.LENGTH_LONG).show();
                // The top entry's index is the count minus one; a count of 3 gives index 2.
                int which = getFragmentManager().getBackStackEntryCount() - 1;
                if (getFragmentManager().getBackStackEntryAt(which).getName().equals("TimetableFragment")) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_main, new TimetableFragment()).addToBackStack("TimetableFragment").commit();
                    getFragmentManager().executePendingTransactions();
                    getFragmentManager().popBackStack();
                }
            }
            // Code 3 does the same replace-and-pop refresh for ScoreFragment after a score update.
            if (msg.what == 3) {
                Toast.makeText(getApplicationContext(), "更新完毕", Toast.LENGTH_LONG).show();
                int which = getFragmentManager().getBackStackEntryCount() - 1;
                if (getFragmentManager().getBackStackEntryAt(which).getName().equals("ScoreFragment")) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_main, new ScoreFragment()).addToBackStack("ScoreFragment").commit();
                    getFragmentManager().executePendingTransactions();
                    getFragmentManager().popBackStack();
                }
            }
            // Code 4 checks both names against the same top index, which is read before either
            // refresh runs.
            if (msg.what == 4) {
                Toast.makeText(getApplicationContext(), "更新完毕", Toast.LENGTH_LONG).show();
                int which = getFragmentManager().getBackStackEntryCount() - 1;
                if (getFragmentManager().getBackStackEntryAt(which).getName().equals("TimetableFragment")) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_main, new TimetableFragment()).addToBackStack("TimetableFragment").commit();
                    getFragmentManager().executePendingTransactions();
                    getFragmentManager().popBackStack();
                }
                if (getFragmentManager().getBackStackEntryAt(which).getName().equals("ScoreFragment")) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_main, new ScoreFragment()).addToBackStack("ScoreFragment").commit();
                    getFragmentManager().executePendingTransactions();
                    getFragmentManager().popBackStack();
                }
            }
            /*更新系统消息*/
            if (msg.what == 5) {
                // Code 5: applies a finished refresh to the menu and title.
                if (null != system_msg) {
                    try {
                        // The message item is shown with the alert icon only when Status is "OK"
                        // and notices is non-empty; a JSON error leaves the item unchanged.
                        if (system_msg.getString("Status").equals("OK")) {
                            MenuItem menuItem = menu.findItem(R.id.action_system_msg);
                            /*判断是否有新消息*/
                            if (system_msg.getJSONArray("notices").length() > 0) {
                                menuItem.setEnabled(true);
                                menuItem.setVisible(true);/*默认关,有新消息则开启*/
                                menuItem.setIcon(R.drawable.alarm48);
                            } else {
                                menuItem.setIcon(R.drawable.alarm48white);
                                menuItem.setEnabled(false);
                                menuItem.setVisible(false);/*默认关，无新消息这关闭*/
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
                // The title is rebuilt from GlobalValue as "week-term", and a toast confirms the
                // refresh.
                String title = GlobalValue.getCurrentWeek() + "-" + GlobalValue.getCurrentTerm();
                getSupportActionBar().setTitle(title);
                CommonUtil.showToast(getBaseContext(), "已联网更新当前学期、当前上课周");
            }
        }
    };



    /*should add fab in xml*/
    private void hideFab() {
        // Both the hide and show helpers skip the call when the layout has no fab view.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) fab.hide();
    }

    private void showFab() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) fab.show();
    }

    /**
     * Swaps the floating button's listener for one that shows msg; the listener set in code 0 is
     * lost.
     */
    private void performFab(final String msg) {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
                }
            });
            // performClick shows the snackbar immediately, and the listener stays for later taps.
            fab.performClick();
        }
    }

    /**
     * Builds the add-course dialog from add_new_course_editor; a valid entry is stored as a new
     * CourseTimetable row, and the timetable is refreshed.
     */
    public void showAddNewCourseDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        /*为showTimetable()中的AlertDialog构建选项，请注意，如果外控inflator不起作用，请考虑将XML，对话框结合起来即可*/
        final View dialogView = inflater.inflate(R.layout.add_new_course_editor, null);
        dialogBuilder.setView(dialogView);
        Button btn_add_new_course = (Button) dialogView.findViewById(R.id.btn_add_new_course);
        // A button inside the custom view, not a dialog button, so the dialog stays open on
        // validation errors and shows them in txt_edit_error.
        btn_add_new_course.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {/*不能点击即消失*/
                TextView txt_edit_error = (TextView) dialogView.findViewById(R.id.txt_edit_error);
                EditText edt_name = (EditText) dialogView.findViewById(R.id.editor_name);
                String name = edt_name.getText().toString();
                EditText edt_room = (EditText) dialogView.findViewById(R.id.editor_room);
                String room = edt_room.getText().toString();
                EditText edt_weekday = (EditText) dialogView.findViewById(R.id.editor_weekday);
                String week_day = edt_weekday.getText().toString();
                EditText edt_lesson = (EditText) dialogView.findViewById(R.id.editor_lesson);
                String _lesson = edt_lesson.getText().toString();
                EditText edt_weeks = (EditText) dialogView.findViewById(R.id.editor_weeks);
                String all_weeks = edt_weeks.getText().toString();
                // Checks run in order: all fields filled, a valid weekday, then the lesson count;
                // only the first failing check's message is shown.
                if (TextUtils.isEmpty(name) ||
                        TextUtils.isEmpty(room) ||
                        TextUtils.isEmpty(week_day) ||
                        TextUtils.isEmpty(_lesson) ||
                        TextUtils.isEmpty(all_weeks)) {
                    txt_edit_error.setText("输入框不能为空");
                } else if (!week_day.equals("星期一") && !week_day.equals("星期二") &&
                        !week_day.equals("星期三") && !week_day.equals("星期四") &&
                        !week_day.equals("星期五") && !week_day.equals("星期六") &&
                        !week_day.equals("星期日")) {
                    // The weekday must exactly match one of the seven day names listed.
                    txt_edit_error.setText("星期只能从星期一到星期日中选择其中一天");
                } else if (_lesson.split("-").length > 4) {
                    // Lesson text is split on "-": "1-2-3-4" gives 4 parts and passes, while
                    // "1-2-3-4-5" gives 5 and is rejected.
                    txt_edit_error.setText("节次最多不能超过4节，超过后请分拆");
                } else {
                    DatabaseHandler db = DatabaseHandler.getInstance(getBaseContext());
                    // "#" fills every course field that this form does not ask for.
                    String classNO = "#", weekday = week_day, className = name, weeks = all_weeks,
                            lesson = _lesson, location = room, classPeriod = "#",
                            isDgrCourse = "#", classCredit = "#", examMethod = "#", teacherName = "#";
                    // JsonParse.getBtnID maps the weekday and lesson to the key of the timetable
                    // cell that holds the course.
                    String btn_id = JsonParse.getBtnID(weekday, lesson);/**传入星期和节次得到所在btn_id的键值*/
                    CourseTimetable courseTimetable = new CourseTimetable(btn_id, classNO, className,
                            weeks, lesson, location, classPeriod, isDgrCourse, classCredit, examMethod,
                            teacherName, weekday);
                    db.addCourseTimetable(courseTimetable);
                    db.close();
                    // Uses the same replace, execute and pop sequence as handler code 2, so the
                    // back-stack depth stays unchanged while the timetable is attached again.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_main, new TimetableFragment()).addToBackStack("TimetableFragment").commit();
                    getFragmentManager().executePendingTransactions();
                    getFragmentManager().popBackStack();/**退回到第一个TimetableFragment*/
                    CommonUtil.showToast(getApplicationContext(), "添加新课程成功");
                }
            }
        });

        dialogBuilder.setTitle("添加新课程");
        dialogBuilder.setIcon(R.drawable.add);
        dialogBuilder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Marks the connection as bound as soon as bindService is called, using the current
     * mConnection.
     */
    public void doBindService(Intent intent2service) {
        bindService(intent2service, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Unbinds only when marked bound, so calling it twice unbinds once.
     */
    public void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }


    /*Fragment交互回调*/
    public void onFragmentInteraction(Uri uri) {
    }
}
