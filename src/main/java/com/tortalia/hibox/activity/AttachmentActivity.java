/*
 * Hosts a two-tab attachment picker, with images first and music second, and each tab runs its own
 * list activity inside this group. A picked item reaches this activity as a local broadcast with
 * the action attachment.picker. The receiver then finishes the group with RESULT_OK and uses the
 * broadcast intent as the result, so its result extra holds the chosen file path. The back button
 * finishes with RESULT_CANCELED instead. The receiver is registered in onCreate and removed in
 * onDestroy.
 */
package com.tortalia.hibox.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.tortalia.hibox.R;

public class AttachmentActivity extends ActivityGroup {

    private TabHost tabhost;
    private FrameLayout tabcontent;
    private AttachmentReceiver attachmentReceiver;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment);
        tabhost = (TabHost) findViewById(R.id.tabhost);
        // setup must get the local activity manager before any tab whose content is an Intent is
        // added, otherwise addTab throws.
        tabhost.setup(getLocalActivityManager());
        tabcontent = tabhost.getTabContentView();
        attachmentReceiver = new AttachmentReceiver();
        // Registered here and unregistered in onDestroy; AttachmentImageActivity registers for the
        // same action as well.
        LocalBroadcastManager.getInstance(this).registerReceiver(attachmentReceiver,new IntentFilter("attachment.picker"));

        TabWidget tabWidget = tabhost.getTabWidget();
        generateImageTab();
        generateMusicTab();
        // Indices 0 and 1 follow the order in which generateImageTab and generateMusicTab are
        // called, so swapping those calls swaps which tab gets the left or right background.
        tabWidget.getChildTabViewAt(0).setBackgroundResource(R.drawable.pab_left_group);
        tabWidget.getChildTabViewAt(1).setBackgroundResource(R.drawable.pab_right_contact);
    }

    protected void onDestroy() {
        if (attachmentReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(attachmentReceiver);
        }
        super.onDestroy();
    }

    private void generateImageTab() {
        TabHost.TabSpec tabSpec01 = tabhost.newTabSpec(getString(R.string.image));
        Intent imagePickerIntent = new Intent(AttachmentActivity.this, AttachmentImageActivity.class);
        tabSpec01.setContent(imagePickerIntent);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout indicatorView = (LinearLayout)inflater.inflate(R.layout.tab_title_view, null);
        ImageView imageView = (ImageView)indicatorView.findViewById(R.id.image);
        imageView.setImageResource(R.drawable.photo_icon);
        TextView titleView = (TextView)indicatorView.findViewById(R.id.title);
        titleView.setText(R.string.image);
        tabSpec01.setIndicator(indicatorView);
        tabhost.addTab(tabSpec01);
    }

    private void generateMusicTab() {
        // Built the same way as the image tab; only the tag, the activity, the icon and the title
        // differ.
        TabHost.TabSpec tabSpec02 = tabhost.newTabSpec(getString(R.string.music));
        Intent musicPickerIntent = new Intent(AttachmentActivity.this, AttachmentMusicActivity.class);
        tabSpec02.setContent(musicPickerIntent);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout indicatorView = (LinearLayout)inflater.inflate(R.layout.tab_title_view, null);
        ImageView imageView = (ImageView)indicatorView.findViewById(R.id.image);
        imageView.setImageResource(R.drawable.music_icon);
        TextView titleView = (TextView)indicatorView.findViewById(R.id.title);
        titleView.setText(R.string.music);
        tabSpec02.setIndicator(indicatorView);
        tabhost.addTab(tabSpec02);
    }

    public void goBack(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * The broadcast intent itself becomes the result data, so the caller reads the path from its
     * result extra.
     */
    private void callBack(Intent intent) {
        setResult(Activity.RESULT_OK,intent);
        finish();
    }

    class AttachmentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            callBack(intent);
        }
    }
}
