/*
 * Renders text onto bitmaps of fixed 1620-pixel width drawn over the bg_lecture drawable. One
 * method draws a centred title above body lines split by TextProperty. The other lays out a
 * lecture notice card from a BeanLecture. Both scale positions by a unit of screen density times
 * DENSITY_SCALE, so most coordinates here are in units, not pixels. Both catch every Throwable and
 * return whatever bitmap exists by then, which is null if creation itself failed.
 */
package com.dratavel.bobill.ucaser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.dratavel.bobill.adapter.BeanLecture;
import com.dratavel.bobill.commonUtil.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Text2Pic {
    /**
     * Multiplier applied on top of display density to get the drawing unit; density 3 gives a unit
     * of 9 pixels.
     */
    private static final int DENSITY_SCALE = 3;
    private static final int WORDNUM = 40;
    /**
     * Bitmap width in pixels for both cards; unlike most coordinates it is not multiplied by the
     * unit.
     */
    private static final int WIDTH = 1620;

    /**
     * Draws strTitle centred at 15 units and each entry of strText's TextProperty content 8 units
     * below the previous one, with the bitmap height derived from TextProperty's line count.
     */
    public static Bitmap text2Pic(Context context, String strText, String strTitle){
        Resources res = context.getResources();
        float ratio_font_size = res.getDisplayMetrics().density * DENSITY_SCALE;      //代表不同屏幕上字符的缩放比例，如480*800对应1dp=ppi pixels，1080*1920对应1dp=3ppi pixels
        final int POS_X = 10,TITLE_POS_Y = 15,TEXT_POS_Y = 20;
        int posx = POS_X,posy = TITLE_POS_Y;
        Bitmap bmp = null;
        try {
            InputStream in_test_txt = new ByteArrayInputStream(strText.getBytes());
            InputStreamReader in_stream_reader = new InputStreamReader(in_test_txt);
            TextProperty text_property = new TextProperty(WORDNUM, in_stream_reader);
            // Height in units is 8 per body line plus 30 for title and margins; with 5 lines and a
            // unit of 9 that is (40 + 20 + 10) * 9 = 630 pixels, and the last body baseline at 25
            // + 8*4 = 57 units stays inside the 70.
            int iHeight = (int)((text_property.getHeight() * 8 + TEXT_POS_Y + POS_X) * ratio_font_size);

            Drawable div = res.getDrawable(R.drawable.bg_lecture);

            // Keeps an alpha channel only when the background is not opaque; an opaque one gets
            // the smaller 16-bit RGB_565 format.
            Bitmap.Config config = div.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            bmp = Bitmap.createBitmap(WIDTH, iHeight, config);
            Canvas canvas = new Canvas(bmp);
            div.setBounds(0, 0, WIDTH, iHeight);
            div.draw(canvas);

            Paint paint_stroke = new Paint();
            paint_stroke.setStyle(Paint.Style.STROKE);
            paint_stroke.setAntiAlias(true);
            paint_stroke.setColor(Color.BLUE);
            paint_stroke.setStrokeWidth(2*ratio_font_size);
            RectF rect_round = new RectF(5 * ratio_font_size, 5 * ratio_font_size, WIDTH - 6 * ratio_font_size, iHeight - 6 * ratio_font_size);
            canvas.drawRoundRect(rect_round, 5*ratio_font_size, 5*ratio_font_size, paint_stroke);

            // 绘制文字
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(true);
            paint.setTextSize((int)(4*ratio_font_size));
            paint.setShadowLayer(1f, 0f, 1f, Color.DKGRAY);
            // A null title falls back to a fixed default so the measuring below never receives
            // null.
            if (strTitle==null)strTitle="号外";
            String str_big_title = strTitle;
            paint.setTextSize((int)(6*ratio_font_size));
            Rect bounds = new Rect();
            paint.getTextBounds(str_big_title, 0, str_big_title.length(), bounds);
            // Centres the title: the free width in pixels is halved and converted to units, then
            // back to pixels when drawn; with a unit of 9 and a title 540 pixels wide, (1620 -
            // 540) / 18 = 60 units, drawn at x = 540.
            int offset_x = Math.round((bmp.getWidth()-bounds.width())/(2*ratio_font_size));
            canvas.drawText(str_big_title, offset_x*ratio_font_size, posy*ratio_font_size, paint);
            posy += 10;

            paint.setTextSize((int)(4*ratio_font_size));
            String[] body_text = text_property.getContent();
            // Iterates up to getHeight(), so getContent() must hold at least that many lines or the
            // loop throws and the partly drawn bitmap is returned.
            for(int i=0; i<text_property.getHeight(); i++){
                canvas.drawText(body_text[i], posx*ratio_font_size, posy*ratio_font_size, paint);
                posy+=8;
            }
        }catch (Exception e){
            // Exceptions are only logged, and other Throwables such as an OutOfMemoryError from
            // createBitmap are dropped silently, so callers must handle a null or partly drawn
            // result.
            e.printStackTrace();
        }catch (Throwable e){
        }
        return bmp;
    }

    /**
     * Lays out a fixed-size notice: a green badge with the college's first character, a pink
     * border, a bitmap stamp at the lower right, labelled rows for title, time and place and
     * college, and greeting lines. Text sizes come from dimension resources times DENSITY_SCALE,
     * positions from the density unit.
     */
    public static Bitmap text2Pic(Context context, BeanLecture lectureData){     //TODO:转换前、转换后的字符计数
        String strTitle = lectureData.getLectureTitle();
        String strLecturer = lectureData.getLecturer();
        String strTimeLocation = lectureData.getDate()+" "+lectureData.getTime()+" "+lectureData.getLocation().trim();
        String strCollege = lectureData.getCollege();
        String strObjecter = lectureData.getObjecter();
        String strPeriod = lectureData.getPeriod();

        Resources res = context.getResources();
        final int TEXTSIZE_NORMAL = res.getDimensionPixelSize(R.dimen.normal_text_size)*DENSITY_SCALE;
        final int TEXTSIZE_MIDDLE = res.getDimensionPixelSize(R.dimen.middle_text_size)*DENSITY_SCALE;
        final int TEXTSIZE_BIG = res.getDimensionPixelSize(R.dimen.huge_text_size)*DENSITY_SCALE;
        final int STROKESIZE_NORMAL = res.getDimensionPixelSize(R.dimen.normal_stroke_size)*DENSITY_SCALE;
        final int STROKESIZE_SMALL = res.getDimensionPixelSize(R.dimen.small_stroke_size)*DENSITY_SCALE;
        float ratio_font_size = res.getDisplayMetrics().density * DENSITY_SCALE;      //代表不同屏幕上字符的缩放比例，如480*800对应1dp=ppi pixels，1080*1920对应1dp=3ppi pixels
        Bitmap bmp = null;
        try {
            // Height does not depend on content here; with a unit of 9 it is 900 pixels.
            int iHeight = (int)(100*ratio_font_size);
            Drawable div = res.getDrawable(R.drawable.bg_lecture);

            Bitmap.Config config = div.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            bmp = Bitmap.createBitmap(WIDTH, iHeight, config);
            Canvas canvas = new Canvas(bmp);
            div.setBounds(0, 0, WIDTH, iHeight);
            div.draw(canvas);

            // 绘制标记小方块及标题小图标
            Paint paint_tip = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint_tip.setFakeBoldText(true);
            paint_tip.setShadowLayer(1f, 0f, 1f, Color.DKGRAY);

            // 高清的放大字库，效果正常，但不够高清  --使用
            Bitmap bmp_big_txt = Bitmap.createBitmap((int)(30*ratio_font_size), (int)(30*ratio_font_size), config);
            Canvas canvas_big_txt = new Canvas(bmp_big_txt);
            div.setBounds(0, 0, (int)(30*ratio_font_size), (int)(30*ratio_font_size));
            div.draw(canvas_big_txt);

            Paint paint_stroke = new Paint();
            paint_stroke.setStyle(Paint.Style.STROKE);
            paint_stroke.setAntiAlias(true);
            paint_stroke.setColor(Color.GREEN);
            paint_stroke.setStrokeWidth(STROKESIZE_SMALL);

            paint_tip.setColor(Color.BLACK);
            paint_tip.setTextSize(TEXTSIZE_BIG);
            // Badge square spans 13 to 36 units on both axes; the college initial is drawn inside
            // it at (15, 31) in the big text size.
            RectF rect_round = new RectF(13 * ratio_font_size, 13 * ratio_font_size, 36 * ratio_font_size, 36 * ratio_font_size);
            canvas.drawRoundRect(rect_round, 5*ratio_font_size, 5*ratio_font_size, paint_stroke);
            // 测量单个字符大小
            String big_text = strCollege.trim().isEmpty() ? "" : strCollege.trim().substring(0, 1);
            // big_text is empty when the college is blank, so the badge then shows no character.
            int BIG_FONT_START_POS_X = 15, BIG_FONT_START_POS_Y = 31;
            Rect bounds = new Rect();
            paint_tip.getTextBounds(big_text, 0, big_text.length(), bounds);
            canvas.drawText(big_text, BIG_FONT_START_POS_X*ratio_font_size, BIG_FONT_START_POS_Y*ratio_font_size, paint_tip);

            // Outer border uses the same 5 and 6 unit insets as the plain-text card, drawn with
            // the normal stroke size.
            RectF rect_border = new RectF(5 * ratio_font_size, 5 * ratio_font_size, WIDTH - 6 * ratio_font_size, iHeight - 6 * ratio_font_size);
            paint_stroke.setColor(Color.parseColor("#FF4081"));
            paint_stroke.setStrokeWidth(STROKESIZE_NORMAL);
            canvas.drawRoundRect(rect_border, 5*ratio_font_size, 5*ratio_font_size, paint_stroke);


            //添加熊猫标图，用作区分
            int panda_start_x = 1200+228, panda_start_y = iHeight-192;
            // The stamp is placed in raw pixels at x 1428 and 192 pixels above the bottom, so it
            // does not move with the density unit; the signature text is likewise 330 pixels left
            // of it and 75 above the bottom.
            Bitmap bmp_panda = BitmapFactory.decodeResource(res, R.drawable.panda_faked);
            canvas.drawBitmap(bmp_panda, panda_start_x, panda_start_y, new Paint(Paint.ANTI_ALIAS_FLAG));

            // 绘制文字

            paint_tip.setColor(Color.GRAY);
            paint_tip.setTextSize(TEXTSIZE_NORMAL);
            //填充内容
            canvas.drawText("讲座课题:", 12*ratio_font_size, 50*ratio_font_size, paint_tip);
            // Gray labels sit at rows 50, 68 and 82 units; their values are drawn at x 37 units,
            // the title value only after the truncation below.
            canvas.drawText("时间地点:", 12*ratio_font_size, 68*ratio_font_size, paint_tip);
            canvas.drawText("发布院系:", 12*ratio_font_size, 82*ratio_font_size, paint_tip);
            canvas.drawText(strCollege, 37*ratio_font_size, 82*ratio_font_size, paint_tip);
            // Greeting sits at 33 units right of the badge, with lecturer and period spliced into
            // fixed text.
            canvas.drawText("现邀请囗"+strLecturer+"囗进行"+strPeriod+"个学时的精彩演讲", 40*ratio_font_size, 33*ratio_font_size, paint_tip);
            canvas.drawText("——来自国宝助手", panda_start_x-330, iHeight-75, paint_tip);

            String title_txt_description = strTitle;
            paint_tip.setColor(Color.BLACK);
            paint_tip.setTextSize(TEXTSIZE_MIDDLE);
            paint_tip.getTextBounds(title_txt_description, 0, title_txt_description.length(), bounds);
            TextProperty text_propery = null;
            InputStream in_title_txt = new ByteArrayInputStream(title_txt_description.getBytes());
            InputStreamReader in_stream_reader = new InputStreamReader(in_title_txt);
            // Titles over 18 characters are cut to the first wrapped line plus an ellipsis; text
            // with Chinese wraps at 18, other text at 36 since Latin characters are narrower, and
            // gets the ellipsis only when it wraps.
            if(title_txt_description.length()>18){
                // in_stream_reader只能被读一次
                if(CommonUtil.checkStringHasChinese(title_txt_description)){
                    text_propery = new TextProperty(18, in_stream_reader);
                    String result;
                    result= text_propery.getContent()[0];
                    result += "...";
                    title_txt_description = result;
                }else{
                    text_propery = new TextProperty(36, in_stream_reader);
                    String result;
                    result= text_propery.getContent()[0];
                    if (text_propery.getHeight() > 1) result += "...";
                    title_txt_description = result;
                }

            }
            canvas.drawText(title_txt_description, 37*ratio_font_size, 50*ratio_font_size, paint_tip);


            canvas.drawText(strObjecter+",你们好", 40*ratio_font_size, 20*ratio_font_size, paint_tip);
            canvas.drawText(strTimeLocation, 37*ratio_font_size, 68*ratio_font_size, paint_tip);
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable e){
        }
        return bmp;
    }
}
