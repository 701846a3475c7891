/*
 * Fragment with one button that sends an evaluation request to the server and shows its reply. A
 * click shows a progress dialog and starts a worker thread that calls Crawl4Server.getAccess. The
 * thread posts a Message whose Bundle carries the hide request and the reply text, and mHandler
 * dismisses the dialog and shows the text in a dialog.
 */
package com.dratavel.bobill.ucaser;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.crawlMethod.Crawl4Server;

/**
 * 教学评估
 */
public class AccessFragment extends Fragment {
    private View myview;
    private ProgressDialog pDialog;

    /**
     * Created on the UI thread, so it uses that thread's looper and the dialog work runs there,
     * not on the worker thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.getData().getString("do")=="hide_bar"){
                pDialog.dismiss();
            }
            String msg_what  = msg.getData().getString("what");
            if (msg_what!=null)
                CommonUtil.showDialog(getActivity(),msg_what);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myview = inflater.inflate(R.layout.fragement_access, container, false);
        CommonUtil.sentIntent2SetActionBarTitle(getActivity(),getString(R.string.access_fragment));
        Button btn = (Button)myview.findViewById(R.id.btn_access);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is made per click, and the handler dismisses whichever one pDialog
                // holds when the reply arrives.
                pDialog = CommonUtil.getProcessDialog(getActivity(),"评教中，请稍后......");
                pDialog.show();
                startAccessThread();
            }
        });
        return  myview;
    }

    private void startAccessThread(){
        new Thread(){
            @Override
            public void run() {
                try {
                    Crawl4Server crawl4Server = Crawl4Server.getInstance();
                    String result = crawl4Server.getAccess();
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    /**隐藏进度条*/
                    bundle.putString("do","hide_bar");
                    msg.setData(bundle);
                    // A null reply is replaced by a fallback text, so the handler always receives
                    // something to show.
                    if(result==null)
                        result = "咦？网络出小差，请一会再来";
                    bundle.putString("what",result);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
