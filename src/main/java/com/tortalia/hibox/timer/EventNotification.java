/*
 * Run as a java.util.TimerTask, it posts a status-bar reminder for one calendar event that opens
 * the event's detail screen when tapped. The context, notification manager and event are captured
 * at construction and read only when the task fires. notify builds the tap intent, fills the
 * notification from the event's summary and description, picks sound or vibration defaults from
 * the event's notify type, then hands the result to the notification manager.
 */
package com.tortalia.hibox.timer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.tortalia.constant.CalendarConstant.NotifyType;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.calendar.CalendarEventDetailActivity;
import com.tortalia.hibox.service.HiboxService;
import com.tortalia.hibox.util.CalendarUtility;
import com.tortalia.model.calendar.CalendarEvent;

import java.util.TimerTask;

public class EventNotification extends TimerTask{

    private Context context;
    private NotificationManager notificationManager;
    private CalendarEvent event;

    public EventNotification(Context context,
                             NotificationManager notificationManager, CalendarEvent event) {
        super();
        this.context = context;
        this.notificationManager = notificationManager;
        this.event = event;
    }


    @Override
    public void run() {
        notify(context.getString(R.string.event_notify));
    }


    public void notify(String message){
        Intent intent = new Intent(context, CalendarEventDetailActivity.class);
        intent.putExtra("eventId", this.event.getId());
        intent.putExtra("eventRid", this.event.getRid());
        // If the detail screen is already at the top of its task, it receives this intent as a new
        // intent instead of being started again.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every event shares this PendingIntent, so it is updated with this event's id and rid.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setAutoCancel(true)
                .setContentTitle(this.event.getSummary())
                .setContentText(this.event.getDesc())
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_notification_event)
                .setWhen(System.currentTimeMillis())
                .build();

        // A missing or unrecognized notify type string yields null here and so gets every default:
        // sound, vibration and lights.
        NotifyType notifyType = CalendarUtility.valueOfNotifyType(this.event.getNotifyType());
        if (notifyType == null || notifyType.equals(NotifyType.All))
            notification.defaults = Notification.DEFAULT_ALL;
        else if (notifyType.equals(NotifyType.Ring))
            notification.defaults = Notification.DEFAULT_SOUND;
        else if (notifyType.equals(NotifyType.Vibrate))
            notification.defaults = Notification.DEFAULT_VIBRATE;

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The id is fixed, so a later event's notification replaces any earlier one still shown
        // rather than stacking beside it.
        notificationManager.notify(HiboxService.NOTIFY_ID_CALENDAR_EVENT, notification);
    }
}
