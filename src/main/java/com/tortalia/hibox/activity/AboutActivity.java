/*
 * Shows an about page in a WebView, built from the about_content string resource filled in with
 * the app version, the device model and the Android release; the back button just finishes the
 * activity.
 */
package com.tortalia.hibox.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.constant.Constant;

public class AboutActivity extends AppCompatActivity{

    private WebView aboutInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        aboutInfo = (WebView)findViewById(R.id.about_info);
        aboutInfo.setBackgroundColor(0);
        aboutInfo.getSettings().setSupportZoom(true);
        aboutInfo.getSettings().setBuiltInZoomControls(true);
        aboutInfo.getSettings().setDefaultFontSize(12);
        // The formatted string is loaded as HTML with no base URL, and the zero background set
        // above lets the layout show through behind it.
        aboutInfo.loadDataWithBaseURL(null,getString(R.string.about_content, Constant.getAppVersion(), Build.MODEL.toString(), Build.VERSION.RELEASE),"text/html","utf-8", null) ;
    }
    public void goBack(View v) {
        finish();
    }
}
