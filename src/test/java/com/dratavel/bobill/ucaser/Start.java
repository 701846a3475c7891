package com.dratavel.bobill.ucaser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine: Robolectric plays Android, Host plays the rest of the host
 * (stand-in servers, service binder, intents to MainActivity). Launches the launcher activity,
 * prints the visible texts of the screen on top and writes a PNG of it.
 * Run: mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Host.freshApp();
        Activity shown = Host.launch().get();
        Intent next = Host.lastOther();
        // The launcher may finish and hand off to LoginActivity. In that case the login screen is
        // built from the same intent, so the shown screen is the one printed.
        if (shown.isFinishing() && next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            shown = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        }
        System.out.println("== " + shown.getClass().getSimpleName() + " ==");
        View root = shown.getWindow().getDecorView();
        print(root);
        // With the @Config qualifiers, 360x640 dp at xhdpi's factor of 2, the bitmap is 720x1280
        // when the decor view fills the screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the module root.
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void print(View view) {
        // Hidden views return early, so their children are skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint, so input boxes still show what they ask for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println(shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
