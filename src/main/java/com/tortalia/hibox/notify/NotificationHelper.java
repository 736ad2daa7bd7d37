/*
 * Shows and updates one notification under the id taskId. createNotification posts a custom-layout
 * notification with a message and a progress bar and keeps the manager and content intent. The
 * update methods build a new notification each time and post it under the same id, so it replaces
 * the one shown. completed reposts the last built notification with auto-cancel, and destory
 * removes it.
 */
package com.tortalia.hibox.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.tortalia.hibox.R;

public class NotificationHelper {

    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private Context context;
    private int taskId;
    
    private PendingIntent mContentIntent;
    
    /**
     * taskId is the notification id for every call, so each post replaces the previous one.
     */
    public NotificationHelper(Context context, int taskId) {
		this.context = context;
		this.taskId = taskId;
	}
    /**
     * Must be called before the other methods, because it sets mNotificationManager and
     * mContentIntent, which they use.
     */
    public void createNotification(String contentText, int maxProgress, int currentProgress) {
        
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.sync_notify);
                
        contentView.setTextViewText(R.id.message, contentText);
        // false makes the bar determinate, filled to currentProgress out of maxProgress.
        contentView.setProgressBar(R.id.progress, maxProgress, currentProgress, false);
                
        mNotification = new Notification();
        mNotification.icon = R.drawable.icon_notification_newmail;
        mNotification.contentView = contentView;

        //Define what the notification will do?
        Intent intent = new Intent();
        
        //Define configuration of the notification
        mContentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        // The content intent wraps an empty Intent with request code 0 and no flags.
        mNotification.contentIntent = mContentIntent;
        // The ongoing flag keeps the user from swiping this first notification away.
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

        mNotificationManager.notify(taskId, mNotification);
        
    }

    /**
     * Replaces the notification with a plain text one, without the custom layout; it is not
     * ongoing and clears when tapped.
     */
    public void messageUpdate(String contentText) {
    	mNotification = new NotificationCompat.Builder(context)
			.setTicker(contentText)
			.setWhen(0)
			.setAutoCancel(true)
			.setContentIntent(mContentIntent)			
			.setContentText(contentText)
			.setSmallIcon(R.drawable.icon_notification_newmail)
			.build();
    	
    	mNotificationManager.notify(taskId, mNotification);
    }
    
    /**
     * The bar is indeterminate, so it shows activity rather than a position.
     */
    public void progressUpdate(String contentText, int maxProgress, int currentProgress) {
    	mNotification = new NotificationCompat.Builder(context)
    			.setTicker(contentText)
    			.setWhen(0)
    			.setAutoCancel(true)
    			.setProgress(R.id.progress, maxProgress, true)
    			.setContentIntent(mContentIntent)
    			.setContentText(contentText)
    			.setSmallIcon(R.drawable.icon_notification_newmail)
    			.build();
    	
        mNotificationManager.notify(taskId, mNotification);
    } 

    /**
     * Same as the update above but with no ticker or text.
     */
    public void progressUpdate(int maxProgress, int currentProgress) {
    	mNotification = new NotificationCompat.Builder(context)
			.setAutoCancel(true)
			.setProgress(R.id.progress, maxProgress, true)
			.setContentIntent(mContentIntent)
			.setSmallIcon(R.drawable.icon_notification_newmail)
			.build();
    	
        mNotificationManager.notify(taskId, mNotification);
    }
    
    /**
     * Works on whichever notification was built last, so a create or update must come first or
     * mNotification is null. Auto-cancel lets a tap dismiss it.
     */
    public void completed() {
    	mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(taskId, mNotification);
    }

    /**
     * Removes whatever notification is shown under taskId.
     */
    public void destory(){        
    	mNotificationManager.cancel(taskId);
    }
}
