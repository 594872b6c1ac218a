/*
 * Builds its whole view in code: a WebView with JavaScript enabled, sized from the saved "width"
 * and "height" strings and placed by "position". It then loads the saved "url" and starts
 * IdleService, so the restart is scheduled anew on every opening. While Constants.IS_SCREEN_SAVING
 * is set, any touch closes the screen.
 */
package com.app.dstemplates;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays the saved page full screen: a WebView of the saved "width" x "height" pixels, placed by
 * "position". In screen-saving mode a touch closes it, back to the launcher screen. It starts
 * IdleService, which carries out the daily restart.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes before
        // the layout is built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, links followed in the page could be handed to another app
        // instead of loading in this WebView.
        webView.setWebViewClient(new WebViewClient());

        // Sizes are stored as strings and parsed here, so "800" gives 800 pixels; a value that is
        // not an integer makes parseInt throw.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                Integer.parseInt(preferences.getString("width", "1280")),
                Integer.parseInt(preferences.getString("height", "720")));
        String position = preferences.getString("position", "Center");
        if ("Top Left".equals(position)) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if ("Top Right".equals(position)) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            // Any other value, including an unset one, centres the view.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(webView, params);
        setContentView(layout);

        webView.loadUrl(preferences.getString("url", ""));
        startService(new Intent(this, IdleService.class));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (Constants.IS_SCREEN_SAVING) {
            finish();
            // Consumes the event, so nothing underneath reacts to the touch that closes the
            // screen.
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
