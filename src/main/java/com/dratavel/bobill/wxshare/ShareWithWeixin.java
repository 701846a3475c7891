package com.dratavel.bobill.wxshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.dratavel.bobill.commonUtil.CommonUtil;
import com.dratavel.bobill.ucaser.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * Shares a web page to WeChat through the WeChat open SDK. The app id is the string resource
 * wx_app_id. When WeChat is not installed (or the SDK refuses the request) a toast is shown and
 * nothing else happens.
 */
public class ShareWithWeixin {
    private static final String TAG = "ShareWithWeixin";
    /** Thumbnails are scaled to this size in pixels. */
    private static final int THUMB_SIZE = 120;
    /** The SDK accepts up to 64 KB; WeChat itself wants small thumbnails, so keep under 32 KB. */
    private static final int THUMB_MAX_BYTES = 32 * 1024;

    private static ShareWithWeixin instance;

    private final Context context;
    private final IWXAPI api;

    private ShareWithWeixin(Context context) {
        this.context = context;
        api = WXAPIFactory.createWXAPI(context, context.getString(R.string.wx_app_id), true);
    }

    /**
     * Returns the shared instance, bound to the application context. A new instance is made if
     * the application context changed (e.g. between test runs).
     */
    public static synchronized ShareWithWeixin getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null || instance.context != appContext) {
            instance = new ShareWithWeixin(appContext);
        }
        return instance;
    }

    /**
     * Sends a web page link to WeChat.
     *
     * @param url        the page address
     * @param scene      SendMessageToWX.Req.WXSceneSession (0, a chat) or WXSceneTimeline (1, Moments)
     * @param text       the title and description shown in WeChat
     * @param thumbResId drawable used as thumbnail
     * @return true if the request was handed to WeChat
     */
    public boolean sentWebpage2Weixin(String url, int scene, String text, int thumbResId) {
        // Also false when the installed WeChat does not carry Tencent's signature.
        if (!api.isWXAppInstalled()) {
            CommonUtil.showToast(context, context.getString(R.string.wx_not_installed));
            return false;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = limit(text, WXMediaMessage.TITLE_LENGTH_LIMIT);
        msg.description = limit(text, WXMediaMessage.DESCRIPTION_LENGTH_LIMIT);
        byte[] thumb = thumbnail(thumbResId);
        if (thumb != null) {
            msg.thumbData = thumb;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        boolean sent;
        try {
            // Registered just before sending, once WeChat is known to be there.
            api.registerApp(context.getString(R.string.wx_app_id));
            sent = api.sendReq(req);
        } catch (RuntimeException e) {
            // The SDK's signature check throws if the package info carries no signatures.
            Log.w(TAG, "sendReq failed", e);
            sent = false;
        }
        if (!sent) {
            CommonUtil.showToast(context, context.getString(R.string.wx_share_failed));
        }
        return sent;
    }

    private static String limit(String s, int max) {
        if (s == null || s.length() <= max) {
            return s;
        }
        return s.substring(0, max);
    }

    /** The drawable scaled to THUMB_SIZE and compressed, or null if that fails. */
    private byte[] thumbnail(int resId) {
        try {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);
            if (bmp == null) {
                // Not a bitmap file (e.g. a vector or XML drawable): draw it.
                Drawable d = ContextCompat.getDrawable(context, resId);
                if (d == null) {
                    return null;
                }
                bmp = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
                d.setBounds(0, 0, THUMB_SIZE, THUMB_SIZE);
                d.draw(new Canvas(bmp));
            }
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
            int quality = 90;
            while (out.size() > THUMB_MAX_BYTES && quality > 10) {
                out.reset();
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
                quality -= 20;
            }
            if (scaled != bmp) {
                scaled.recycle();
            }
            bmp.recycle();
            return out.size() <= THUMB_MAX_BYTES ? out.toByteArray() : null;
        } catch (Exception e) {
            Log.w(TAG, "thumbnail failed", e);
            return null;
        }
    }
}
