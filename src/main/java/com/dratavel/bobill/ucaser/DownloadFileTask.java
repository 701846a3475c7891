/*
 * Downloads one file over HTTP in the background and saves it under the external storage Download
 * folder, reporting through a caller-supplied progress dialog. execute takes three strings: the
 * URL, the JSESSIONID cookie value and the file name to save as. doInBackground stores the
 * response and the name in static fields. onPostExecute then reads them on the main thread, writes
 * the bytes, shows a toast and dismisses the dialog.
 */
package com.dratavel.bobill.ucaser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;

import com.dratavel.bobill.commonUtil.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class DownloadFileTask extends AsyncTask<String, String, Void> {
    private ProgressDialog mPDialog;
    private Context mContext;

    public DownloadFileTask(Context context, ProgressDialog pdialog) {
        this.mPDialog = pdialog;
        this.mContext = context;
        mPDialog.setIndeterminate(true);
        mPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mPDialog.setCancelable(true);
        mPDialog.setMax(100);
        final DownloadFileTask task = this;
        // Cancelling the dialog calls cancel(true), which interrupts the worker; AsyncTask then
        // calls onCancelled instead of onPostExecute, so nothing is saved.
        mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mPDialog.show();
    }

    /**
     * Static; each task clears file first, so a failed download is not written with an earlier
     * task's body.
     */
    public static Connection.Response res;
    /**
     * The response and name go from doInBackground to onPostExecute through these static fields,
     * since the result type is Void.
     */
    public static Connection.Response file;
    public static String fileName;
    @Override
    protected Void doInBackground(String... params) {
        file = null;
        try {
            Map<String, String> cookies = new HashMap<String, String>();
            cookies.put("JSESSIONID", params[1]);
            fileName = params[2];
            // ignoreContentType lets non-HTML bodies such as binary files through, and
            // maxBodySize(0) and timeout(0) remove jsoup's body size cap and read timeout. On an
            // IOException, file stays null and onPostExecute only dismisses the dialog.
            file = Jsoup.connect(params[0]).ignoreContentType(true).userAgent("Mozilla/5.0")
                    .maxBodySize(0).timeout(0).cookies(cookies).method(Connection.Method.GET).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // nothing was downloaded
        if (file == null) {
            mPDialog.dismiss();
            return;
        }
        String PATH = Environment.getExternalStorageDirectory().getPath() + "/Download/";
        String name = fileName;
        try {
            File target = new File(PATH, name);
            String base = new File(PATH).getCanonicalPath() + File.separator;
            // The canonical path must stay inside the Download folder: a name like "a.pdf"
            // resolves to Download/a.pdf and is written, while "../a.pdf" resolves outside it and
            // the method returns without writing.
            if (!target.getCanonicalPath().startsWith(base)) {
                mPDialog.dismiss();
                return;
            }
            int len = file.bodyAsBytes().length;
            // try-with-resources closes the stream even if the write throws; write errors fall to
            // the catches below, which only log them, and the dialog is still dismissed
            // afterwards.
            try (FileOutputStream out = new FileOutputStream(target)) {
                out.write(file.bodyAsBytes(), 0, len);
            }
            CommonUtil.showToast(mContext, fileName + "已下载位置：" + PATH + name + ",请查看...");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mPDialog.dismiss();
    }
}
