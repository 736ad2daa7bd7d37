package com.tortalia.hibox.thread;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.tortalia.hibox.R;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.util.Utility;

import java.lang.ref.SoftReference;

public class ImageScanner extends Thread {

    // Tag for logging
    private static final String TAG = "ImageScanner";

    // After processing this many files send an intermediate result back to the main thread
    private static final int PROGRESS_STEPS = 50;

    // Member variables
    private Cursor imageCursor;
    /**
     * Checked before the scan, before each image and before each result is sent.
     */
    private boolean cancel;
    private Handler handler;
    private long operationStartTime;

    private Context context;

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public ImageScanner(Context context, Handler toBePropagated,
                        Cursor cursor) {
        // Thread name shown in debugging tools.
        super("Directory Scanner");
        this.context = context;
        handler = toBePropagated;

        imageCursor = cursor;
    }

    /**
     * Release the references to the context and the handler
     */
    private void clearData() {
        // Runs on every exit path, so the handler is null once run() has returned.
        context = null;
        handler = null;
    }

    @Override
    public void run() {

        if (cancel) { // return if we've been asked to stop
            Log.v(TAG, "Scan aborted");
            clearData();
            return;
        }

        // if the cursor is null there are no images - return a count of 0 image files found
        int maxItems = 0;
        if (imageCursor == null) {
            Log.v(TAG, "Returned null - no image source?");
        } else {
            maxItems = imageCursor.getCount();
        }

        operationStartTime = SystemClock.uptimeMillis();
        Log.v(TAG, "Counting images... (total count=" + maxItems + ")");


        // any image source?
        if (imageCursor != null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            // Single item layout (use auto-calculated height parameter), measured since it is
            // never laid out
            View itemLayout = inflater.inflate(R.layout.attachment_image_item, null);
            itemLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int previewHeight = itemLayout.getMeasuredHeight();

            // iterate through all files
            int counter = 0;
            // Cursor positions are 0-based while counter is 1-based, so counter is always i + 1.
            for (int i = 0; i < maxItems; i++) {
                if (cancel) {
                    Log.v(TAG, "Scan aborted while checking files");
                    clearData();
                    return;
                }
                // Get the preview bitmap
                imageCursor.moveToPosition(i);
                counter++;
                updateProgress(counter, maxItems);
                // The receiver must allow for the drawable being cleared before the message is
                // handled.
                SoftReference<?> smallPic = new SoftReference<>(Utility.getImageDrawable(context,
                        imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA)),
                        previewHeight));

                // Only send the result if we haven't been asked to stop
                if (!cancel) {
                    Log.v(TAG, "Sending data back to main thread");
                    Message message = handler.obtainMessage(Constant.THREAD_IMAGE_LOADED);
                    message.obj = smallPic;
                    message.sendToTarget();
                }
            }
        }
        clearData();
    }

    private void updateProgress(int position, int maxItemNumber) {
        // Only update progress every so many items
        if ((position % PROGRESS_STEPS) != 0) {
            return;
        }

        // If we've been running for < 1 sec then don't update the UI as it is
        // possible the operation will complete quickly and give a flickering window
        if ((SystemClock.uptimeMillis() - operationStartTime) < 1000) {
            return;
        }

        // Send the progress information back to the calling thread
        Message message = handler.obtainMessage(Constant.PROGRESS_IMAGE_LOADER);
        // arg1 is the 1-based item count, arg2 the total.
        message.arg1 = position;
        message.arg2 = maxItemNumber;
        message.sendToTarget();
    }
}
