/*
 * Builds a webpage share request and hands it to the Weixin app through the open SDK's IWXAPI. A
 * static field keeps one instance. getInstance replaces that instance whenever the caller's
 * application context differs from the stored one. sentWebpage2Weixin first checks that the app is
 * installed. It then packs the url, the text and a scaled thumbnail into a WXMediaMessage,
 * registers the app id and sends the request.
 */
package com.dratavel.bobill.wxshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.ucaser.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * 通过微信开放SDK分享网页到微信，应用id为字符串资源wx_app_id；未安装微信时提示后结束
 */
public class ShareWithWeixin {
    private static final int THUMB_SIZE = 120;
    /**
     * Shared by all callers; it is read and replaced only inside the synchronized getInstance.
     */
    private static ShareWithWeixin instance;

    private final Context context;
    private final IWXAPI api;

    private ShareWithWeixin(Context context) {
        this.context = context;
        api = WXAPIFactory.createWXAPI(context, context.getString(R.string.wx_app_id), true);
    }

    public static synchronized ShareWithWeixin getInstance(Context context) {
        // The check compares application contexts, so activities of the same app reuse one
        // instance, and only the application context is stored.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ShareWithWeixin(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @param scene 0 发送给朋友，1 分享到朋友圈
     * @return 请求是否已交给微信
     */
    public boolean sentWebpage2Weixin(String url, int scene, String text, int thumbResId) {
        if (!api.isWXAppInstalled()) {
            CommonUtil.showToast(context, context.getString(R.string.wx_not_installed));
            return false;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = text;
        msg.description = text;
        // The drawable is decoded and then stretched to 120 by 120 pixels whatever its aspect
        // ratio; PNG is lossless, so the quality value 100 has no effect.
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), thumbResId);
        ByteArrayOutputStream thumb = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true).compress(Bitmap.CompressFormat.PNG, 100, thumb);
        msg.thumbData = thumb.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond timestamp makes transaction ids differ between calls made in different
        // milliseconds.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        // The app id is registered just before each send, from the same string resource that
        // created the api.
        api.registerApp(context.getString(R.string.wx_app_id));
        boolean sent = api.sendReq(req);
        if (!sent) {
            CommonUtil.showToast(context, context.getString(R.string.wx_share_failed));
        }
        return sent;
    }
}
