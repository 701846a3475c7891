/*
 * Shows upcoming lectures in a list. onCreateView shows a cancelable progress dialog and, when the
 * network is up, starts a worker thread. The worker fetches a lecture string through Crawl4Server,
 * parses it into mLectureDatas and then posts messages to mHandler. Message 0 closes the dialog,
 * binds the adapter and, after three seconds, posts message 1 for a tip that the user can turn
 * off. Message 2 reports that no lectures were found. Tapping a row renders that lecture as a
 * bitmap with Text2Pic, saves it to the media store and opens a share chooser.
 */
package com.dratavel.bobill.ucaser;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dratavel.bobill.adapter.BeanLecture;
import com.dratavel.bobill.adapter.CommonAdapter;
import com.dratavel.bobill.adapter.ViewHolder;
import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.commonUtil.MyTime;
import com.dratavel.bobill.crawlMethod.Crawl4Server;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LectureFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Filled by parseLectures on the worker thread and read by the adapter only after message 0
     * arrives. Adapter positions index straight into this list in onItemClick.
     */
    private List<BeanLecture> mLectureDatas = new ArrayList<>();
    private View myview;
    private ListView mListViewLecture;
    private CommonAdapter<BeanLecture> mLectureAdapter;
    private ProgressDialog pDialog;
    /**
     * The no-argument Handler runs its messages on the looper of the thread that creates the
     * fragment. The what codes are 0 (data ready), 1 (show tip) and 2 (no lectures).
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0) {
                // If the dialog is already gone, as after a cancel that popped this fragment,
                // nothing is bound and no tip is scheduled.
                if (!pDialog.isShowing()) return;
                pDialog.dismiss();
                setAdapter();
                // The sleep runs on its own thread so the three-second wait does not block the
                // handler. The sendEmptyMessage call then posts to this enclosing handler.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(3000);
                            sendEmptyMessage(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }

            if (msg.what == 1) {
                // Message 1 arrives three seconds after binding, when the fragment may already be
                // detached, so a null activity stops here.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                final SharedPreferences sharedPreferences = activity.getSharedPreferences("configuration", Context.MODE_PRIVATE);
                // The tip shows on every load until its action button stores false under
                // "lt_start_tip".
                if (sharedPreferences.getBoolean("lt_start_tip", true)) {
                    Snackbar.make(myview, "轻敲讲座,即可分享给小伙伴哦~", Snackbar.LENGTH_LONG)
                            .setAction("不再提醒", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sharedPreferences.edit().putBoolean("lt_start_tip", false).apply();
                                }
                            })
                            .show();
                }
            }

            // The worker sends 2 only after 0, so the empty list is bound before this notice
            // appears.
            if (msg.what == 2) {
                Snackbar.make(myview, "近期没有公布讲座哦~", Snackbar.LENGTH_LONG).show();
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myview = inflater.inflate(R.layout.fragment_lecture, container, false);
        CommonUtil.sentIntent2SetActionBarTitle(getActivity(), getString(R.string.lecture_fragment));
        // The list view and the dialog are rebuilt with each new view, while mLectureDatas lives
        // as long as the fragment.
        mListViewLecture = (ListView) myview.findViewById(R.id.lv_lecture);
        // A view made again (back from another screen) loads the lectures anew, not on top of the
        // earlier ones; the old list view is gone by now.
        mLectureDatas.clear();
        pDialog = CommonUtil.getProcessDialog(getActivity(), "下载数据中，请稍后......");
        pDialog.setCancelable(true);
        // Canceling the dialog leaves this screen and restores the action bar title. Because the
        // dialog is then no longer showing, a later message 0 does nothing.
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getFragmentManager().popBackStack();
                CommonUtil.setActionBarTitle(getActivity());
            }
        });
        pDialog.show();
        if (CommonUtil.isNetConnected(getActivity())) {
            startThread();
        } else {
            // Offline, message 0 is sent at once, which closes the dialog and binds the cleared
            // list. Message 1 still follows three seconds later.
            mHandler.sendEmptyMessage(0);
            CommonUtil.showToast(getActivity(), "咦,网络好像有点问题,抽风了......");
        }
        mListViewLecture.setOnItemClickListener(this);
        // The permission is checked here because sharing writes an image through MediaStore.
        CommonUtil.verifyStoragePermissions(getActivity());
        return myview;
    }

    private void setAdapter() {
        // Each call makes a new adapter over the same mLectureDatas list. convert fills one row
        // from its BeanLecture.
        mListViewLecture.setAdapter(mLectureAdapter = new CommonAdapter<BeanLecture>(getActivity(), mLectureDatas, R.layout.lecture_list_adapter) {
            @Override
            public void convert(ViewHolder helper, BeanLecture item) {
                helper.setText(R.id.txt_lecture_period, item.getPeriod());
                helper.setText(R.id.txt_lecturer, item.getLecturer());
                helper.setText(R.id.txt_lecture_time, item.getTime());
                helper.setText(R.id.txt_lecture_date, item.getDate());
                helper.setText(R.id.txt_student_type, item.getObjecter());
                // The first character of the college is used as the avatar text; an empty
                // college leaves it empty.
                helper.setText(R.id.txt_profile_name, item.getCollege().isEmpty() ? "" : item.getCollege().substring(0, 1));
                helper.setText(R.id.txt_lecture_subject, item.getLectureTitle());
                helper.setText(R.id.txt_lecture_school, item.getCollege());
                helper.setText(R.id.txt_lecture_place, item.getLocation());
            }
        });
    }

    /**
     * Parsing finishes before message 0 is sent, so the list is complete when it is bound. Message
     * 2 follows when no record passed the date filter.
     */
    private void startThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Crawl4Server crawl4Server = Crawl4Server.getInstance();
                    String lectures = crawl4Server.getLectures();
                    parseLectures(lectures);
                    mHandler.sendEmptyMessage(0);
                    if (mLectureDatas.isEmpty()) {
                        mHandler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    // A record with fewer than eight fields throws here. The records added before
                    // it stay, in their original order, because the reverse step is skipped.
                    e.printStackTrace();
                    // A failed fetch or parse still closes the dialog and binds what was kept.
                    mHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    private void parseLectures(String lectures) {
        // Records are separated by "#" and fields by "%", eight fields in the order title,
        // lecturer, period, audience, college, date, time and location.
        String[] records = lectures.split("#");
        for (int i = 0; i < records.length; i++) {
            String[] fields = records[i].split("%");
            String period, lecturer, lectureTitle, college, date, time, location, objecter;
            lectureTitle = fields[0];
            lecturer = fields[1];
            period = fields[2];
            objecter = fields[3];
            college = fields[4];
            date = fields[5];
            time = fields[6];
            location = fields[7];
            // Only records whose trimmed date MyTime.isDateAfterNow accepts are kept.
            if (MyTime.isDateAfterNow(date.trim())) {
                BeanLecture bean = new BeanLecture(lectureTitle, lecturer, period, objecter, college, date, time, location);
                mLectureDatas.add(bean);
            }
        }
        // The order is reversed after filtering, so kept records A, B, C show as C, B, A.
        Collections.reverse(mLectureDatas);//逆转
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CommonUtil.sentIntentAction(getActivity(), "show_snack_bar", "msg", "正在生成分享图片...");
        // Position maps directly into mLectureDatas because the adapter wraps that same list.
        final BeanLecture lecture = mLectureDatas.get(position);
        new Thread() {
            @Override
            public void run() {
                try {
                    // The bitmap is rendered, saved and shared on a background thread. Any
                    // failure, such as a null activity after detaching, is printed and no chooser
                    // opens.
                    Bitmap bitmap = Text2Pic.text2Pic(getActivity(), lecture);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/png");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    // insertImage returns the saved image's URI as a string, and that URI is
                    // attached as the share stream.
                    String path = MediaStore.Images.Media.insertImage(
                            LectureFragment.this.getActivity().getContentResolver(), bitmap, "Title",
                            null);
                    Uri imageUri = Uri.parse(path);
                    share.putExtra(Intent.EXTRA_STREAM, imageUri);
                    startActivity(Intent.createChooser(share, "分享讲座信息到..."));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
