/*
 * Shows a URL entry screen, hands a non-blank URL to DownloadActivity as an EXTRA_TEXT extra, then
 * closes itself. The keyboard's done action and the download button both go through submitUrl;
 * taps on the content root that no child handles finish the activity, and a ThresholdUpdater
 * thread is started on create.
 */
package com.dratelio.downloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.download.ThresholdUpdater;

public class MainActivity extends Activity {
    public EditText urlEditText;

    public static void submitUrl(MainActivity mainActivity) {
        // Blankness is tested on the trimmed text, but the untrimmed text is what gets sent.
        if (mainActivity.urlEditText.getText().toString().trim().length() == 0) {
            // Shake the input field when it is empty
            TranslateAnimation translateAnimation = new TranslateAnimation(5.0f, -5.0f, 0.0f, 0.0f);
            translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            translateAnimation.setRepeatCount(6);
            translateAnimation.setRepeatMode(Animation.REVERSE);
            translateAnimation.setDuration(50);
            mainActivity.findViewById(R.id.url_layout).startAnimation(translateAnimation);
            return;
        }
        Intent intent = new Intent(mainActivity, DownloadActivity.class);
        intent.putExtra("android.intent.extra.TEXT", mainActivity.urlEditText.getText().toString());
        mainActivity.startActivity(intent);
        // Finishing here means backing out of DownloadActivity does not return to this entry
        // screen.
        mainActivity.finish();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        new Thread(new ThresholdUpdater(this)).start();

        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                finish();
            }
        });

        urlEditText = (EditText) findViewById(R.id.url_edit_text);
        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the IME "done" action submits; any other key or action is left to default
                // handling.
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                submitUrl(MainActivity.this);
                return true;
            }
        });

        ((Button) findViewById(R.id.download_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                submitUrl(MainActivity.this);
            }
        });
    }
}
