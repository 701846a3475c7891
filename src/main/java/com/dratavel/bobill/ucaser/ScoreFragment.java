/*
 * Shows the stored course scores as a numbered list, with a credit-weighted mean and the total
 * credits, and lets the user rate a course with stars. onCreateView inflates the layout, then
 * get_mData parses the scores string of the first database contact into rows and fills the two
 * summary fields. Each row's like button opens a star dialog. Confirming with at least one star
 * sends course_no and support_index to Crawl4Server on a background thread, which stores
 * resultJson and posts message 0 so that mHandler can show the outcome. course_no, support_index
 * and resultJson are fields shared by the dialog, that thread and the handler.
 */
package com.dratavel.bobill.ucaser;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dratavel.bobill.adapter.BeanScore;
import com.dratavel.bobill.adapter.CommonAdapter;
import com.dratavel.bobill.adapter.ViewHolder;
import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.crawlMethod.Crawl4Server;
import com.dratavel.bobill.database.Contact;
import com.dratavel.bobill.database.DatabaseHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreFragment extends Fragment{
    private View myview;
    /**
     * Kept as a field so that the scroll listener can flip its isScrolling flag and refresh it.
     */
    private CommonAdapter<BeanScore> adapter;
    private ListView listView;
    private List<CourseInAll> allCourses;
    /**
     * Server reply to the last rating, written by the submit thread and read by mHandler after
     * message 0.
     */
    private JSONObject resultJson = null;
    /**
     * Title of the row being rated; it is shown as the dialog message, sent with the rating, and
     * echoed in the success toast.
     */
    private String course_no = "";
    /**
     * Shared by every row's dialog and reset to zero when a dialog opens, so it holds the stars
     * chosen in the dialog now showing.
     */
    private int support_index = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        myview = inflater.inflate(R.layout.fragement_score, container, false);
        CommonUtil.sentIntent2SetActionBarTitle(getActivity(),
                getString(R.string.score_fragment));
        allCourses = new ArrayList<>();
        // Must run after inflation, because get_mData also writes the mean and credit text views
        // inside myview.
        final List<BeanScore> mData = get_mData();
        adapter = new CommonAdapter<BeanScore>(getActivity(), mData, R.layout.layout_list_adapter) {
            @Override
            public void convert(final ViewHolder helper, BeanScore item) {
                helper.setText(R.id.order, item.getOrder());
                helper.setText(R.id.title, item.getTitle());
                helper.setText(R.id.score, item.getScore());
                helper.setText(R.id.credit, item.getCredit());
                Button btn_like = helper.getView(R.id.btn_like);
                btn_like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!CommonUtil.isNetConnected(getActivity())){
                            CommonUtil.showToast(getActivity(), "当前网络不可用！");
                        }else {
                            // The position is read at click time, so the mData lookup matches the
                            // row whose button was pressed.
                            final int pos = helper.getPosition();
                            course_no = mData.get(pos).getTitle();
                            support_index = 0;
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setTitle("课程评价");
                            alertDialog.setMessage(course_no);
                            RatingBar ratingBar = new RatingBar(getActivity());
                            // Five stars with a step of 1 give whole-number ratings from 0 to 5,
                            // so the int cast in the listener loses nothing.
                            ratingBar.setNumStars(5);
                            ratingBar.setStepSize(1);
                            // In the rating bar's layered progress drawable, layer 2 is the filled
                            // stars, layer 1 the secondary progress and layer 0 the empty
                            // background; they are tinted red, yellow and gray.
                            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                            stars.getDrawable(2).setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                            stars.getDrawable(1).setColorFilter(Color.parseColor("#FFFF00"), PorterDuff.Mode.SRC_ATOP);
                            stars.getDrawable(0).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                                @Override
                                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                                    support_index = (int) rating;
                                }
                            });
                            // Wrapped in a vertical LinearLayout so the bar keeps its wrap-content
                            // size, with 20 dip side margins converted to pixels by
                            // GlobalValue.dip2px.
                            LinearLayout layout = new LinearLayout(getActivity());
                            layout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(GlobalValue.dip2px(getActivity(), 20), 0,
                                    GlobalValue.dip2px(getActivity(), 20), 0);
                            layout.addView(ratingBar, params);
                            alertDialog.setView(layout);
                            alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // With zero stars, nothing is sent and only a toast is shown;
                                    // the dialog still closes, as it does for any AlertDialog
                                    // button.
                                    if (support_index > 0){
                                        // The network call runs off the main thread; its result
                                        // comes back through resultJson and message 0.
                                        new Thread(){
                                            @Override
                                            public void run(){
                                                Crawl4Server crawl4Server = Crawl4Server.getInstance();
                                                resultJson = crawl4Server.submitSupportIndex(course_no, support_index);
                                                Message msg = new Message();
                                                msg.what = 0;
                                                mHandler.sendMessage(msg);
                                            }
                                        }.start();
                                    }else {
                                        CommonUtil.showToast(getActivity(), "请给予每一位辛勤的园丁至少一颗星");
                                    }
                                }
                            });
                            alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            alertDialog.show();
                        }
                    }
                });
            }
        };
        listView = (ListView)myview.findViewById(R.id.listView_score);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // While the list moves, the adapter's isScrolling flag is set; when scrolling goes
                // idle, the flag is cleared and notifyDataSetChanged rebinds the visible rows.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    adapter.isScrolling = true;
                } else {
                    adapter.isScrolling = false;
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCoun) {
            }
        });
        return myview;
    }
    /**加载适配器需要的数据
     */
    private List<BeanScore> get_mData(){
        // Builds one BeanScore per stored record with a 1-based order and adds up a
        // credit-weighted score sum, then writes the summary fields from it.
        List<BeanScore> list = new ArrayList<BeanScore>();
        DatabaseHandler db = DatabaseHandler.getInstance(getActivity());
        // Expects at least one contact; only the first contact's scores are read.
        Contact contact = db.getAllContacts().get(0);
        String scores_str = contact.getScores();
        // "#" marks the scores as absent, which leaves the list empty and the summary fields
        // unchanged.
        if (!scores_str.equals("#")){
            // Records are split on '@' and fields on '%' as title, score and credit; for example,
            // "A%90%4@B%85%2" yields rows 1 and 2, a sum of 90*4+85*2 = 530 and 6 credits, so the
            // mean is 530/6 ≈ 88.33.
            String[] scores_strs = scores_str.split("@");
            int k = 1;
            double average_score = 0.0;
            double total_credit = 0.0;
            for (int ii = 0;ii<scores_strs.length;ii++){
                String order = String.valueOf(k);
                String title = scores_strs[ii].split("%")[0];
                String score = scores_strs[ii].split("%")[1];
                String credit = scores_strs[ii].split("%")[2];
                BeanScore bean = new BeanScore();
                bean.setOrder(order);
                bean.setTitle(title);
                bean.setScore(score);
                bean.setCredit(credit);
                list.add(bean);
                k++;
                // A record whose score or credit contains Chinese text or is empty is still
                // listed, but is left out of both the weighted sum and the credit total.
                if (!CommonUtil.checkStringHasChinese(score) &&
                        !CommonUtil.checkStringHasChinese(credit) &&
                        !score.equals("") && !credit.equals("")){
                    average_score += (Double.valueOf(score) * Double.valueOf(credit));
                    total_credit += Double.valueOf(credit);
                }
            }
            // If no row qualifies, total_credit is 0 and the mean keeps its layout text below.
            average_score /= total_credit;
            // ".##" keeps at most two decimals and ".#" at most one, with no forced integer digit:
            // 88.333 shows as 88.33, 6.0 as 6 and 0.5 as .5.
            DecimalFormat df1 = new DecimalFormat(".##");
            DecimalFormat df2 = new DecimalFormat(".#");
            db.close();
            TextView score_mean = (TextView)myview.findViewById(R.id.score_mean);
            TextView credit_mean = (TextView)myview.findViewById(R.id.credit_mean);
            if (total_credit > 0) score_mean.setText(df1.format(average_score));
            credit_mean.setText(df2.format(total_credit));
        }
        return list;
    }
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // A null response (no reply from the server) shows nothing.
            if(msg.what == 0 && resultJson != null){
                try{
                    // Both keys are read before either check, so a reply missing one of them
                    // throws and is only logged.
                    boolean status = resultJson.getString("Status").equals("OK");
                    boolean is_success = resultJson.getString("isSuccess").equals("yes");
                    // Status OK with isSuccess yes means the rating was stored, and OK with
                    // anything else means the course was already rated; any other Status shows no
                    // toast.
                    if(status && is_success){
                        CommonUtil.showToast(getActivity(), "已为\"" + course_no +
                                "\"打分：" + support_index + "颗星");
                    }
                    if (status && !is_success){
                        CommonUtil.showToast(getActivity(), "已评价过了，无需再评价");
                    }
                }catch (JSONException e){
                    Log.e("rating course", e.toString());
                }
            }
        }
    };
}
