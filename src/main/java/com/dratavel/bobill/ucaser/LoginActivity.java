/*
 * Signs a user in on a worker thread. On success it stores their profile and a login time, then
 * switches to the main screen. The click handler checks both fields, shows a progress dialog and
 * runs login off the UI thread, which reports 1 or 0 through mHandler. On 1, a database refresh
 * task starts. MainActivity opens only when that task finishes, so the dialog stays up through
 * both steps.
 */
package com.dratavel.bobill.ucaser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.crawlMethod.Crawl4Server;
import com.dratavel.bobill.database.Contact;
import com.dratavel.bobill.database.DatabaseHandler;
import com.dratavel.bobill.database.Setting;

import java.io.File;

/**
 * 登录SEP账号：保存用户信息，载入课表与成绩后进入主界面
 */
public class LoginActivity extends Activity {
    private EditText edt_user_name;
    private EditText edt_password;
    private ProgressDialog pDialog;

    /**
     * Created on the UI thread, so results posted from the login thread are handled where toasts
     * and the task are allowed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {/*登录失败*/
                pDialog.dismiss();
                CommonUtil.showToast(LoginActivity.this, "登录失败，请检查账号和密码");
            }
            if (msg.what == 1) {/*登录成功，载入成绩与课表后进入主界面*/
                UpdateDatabase4Server task = new UpdateDatabase4Server(LoginActivity.this) {
                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        pDialog.dismiss();
                        startActivity(new Intent(getBaseContext(), MainActivity.class));
                        LoginActivity.this.finish();
                    }
                };
                task.execute(task.UDT_STARTUP);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        edt_user_name = (EditText) findViewById(R.id.edt_user_name);
        edt_password = (EditText) findViewById(R.id.edt_password);
        Button btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String userName = edt_user_name.getText().toString().trim();
                // Unlike the user name, the password is not trimmed, so surrounding spaces are
                // sent as typed.
                final String pwd = edt_password.getText().toString();
                if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)) {
                    CommonUtil.showToast(LoginActivity.this, "账号和密码不能为空");
                    return;
                }
                // Assigned before the thread starts, because the handler dismisses this same field
                // when the result arrives.
                pDialog = CommonUtil.getProcessDialog(LoginActivity.this, "登录中，请稍后......");
                pDialog.show();
                new Thread() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(login(userName, pwd) ? 1 : 0);
                    }
                }.start();
            }
        });
    }

    private boolean login(String userName, String pwd) {
        Crawl4Server crawl4Server = Crawl4Server.getInstance();
        if (!crawl4Server.login(userName, pwd)) {
            return false;
        }
        // The app key is kept globally and also stored in the code-number column as
        // "userName,appKey". The name column joins name and college with a comma, and scores and
        // courses start as "#".
        GlobalValue.setAppKey(crawl4Server.getAppKey());
        String currentWeek = crawl4Server.getCurrentWeek();
        String currentTerm = crawl4Server.getCurrentTerm();
        DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext());
        db.addContact(new Contact(crawl4Server.getName() + "," + crawl4Server.getCollege(),
                userName + "," + crawl4Server.getAppKey(), "#", "#", currentWeek, currentTerm));
        // Records the login time as milliseconds in text, with the ongoing flag set true.
        db.addSetting(new Setting(String.valueOf(System.currentTimeMillis()), true));
        // Closes the shared helper; later callers reopen it through getReadableDatabase or
        // getWritableDatabase.
        db.close();

        /*由科学院网站生成研究所通知公告列表，供FragmentMain读取*/
        String path;
        // Uses the app's external files folder when storage is mounted, otherwise the internal
        // files folder.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            path = getExternalFilesDir(null).getPath();
        } else {
            path = getFilesDir().getPath();
        }
        final File file_tzgg = new File(path + "/tzgg.bat");
        // Written on a second thread while login returns true without waiting, so the main screen
        // may open before the file exists. Errors are only printed.
        new Thread() {
            @Override
            public void run() {
                try {
                    FragmentMain.writeFile(file_tzgg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        return true;
    }
}
