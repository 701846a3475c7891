package com.dratavel.bobill.ucaser;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

/**
 * Full-screen intro page telling what the app does. FragmentMain opens it on the very first start
 * and the action_demo menu item opens it again. It is started with a plain startActivity (no
 * extras, no result expected); a tap on the text or the button finishes it, back to the caller.
 */
public class FullscreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fullscreen);

        // One listener serves the text and the button. Both just finish, returning to whichever
        // screen started this one; nothing is saved or passed back.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.fullscreen_content).setOnClickListener(close);
        findViewById(R.id.fullscreen_start_button).setOnClickListener(close);
    }
}
