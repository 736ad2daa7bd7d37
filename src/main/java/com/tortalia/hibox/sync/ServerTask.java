/*
 * Base for background server tasks: holds a task id, an interval, the time of the last reported
 * result and a list of ClientObserver objects that subclasses notify of start, stop and each sync
 * result. Every notification walks a snapshot taken by observers(). notifyObservers stamps the
 * last sync time and catches exceptions per observer so one failing observer does not stop the
 * rest. The start and stop notifications do not catch, so an exception there propagates to the
 * caller and skips the remaining observers.
 */
package com.tortalia.hibox.sync;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public abstract class ServerTask {

    private final static String TAG = "ServerTask";

    private int taskId;

    /**
     * Not synchronized; notifications go through a copy, so an observer may change it while told.
     */
    private List<ClientObserver> observers = new ArrayList<ClientObserver>();

    /**
     * Only stored here; subclasses read it through getInterval, for example as the sleep between
     * passes.
     */
    private long interval;

    /**
     * Null until the first notifyObservers call.
     */
    private Date lastSyncTime = null;

    public ServerTask() {
    }

    public void addObserver(ClientObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(ClientObserver observer) {
        observers.remove(observer);
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public int getTaskId() {
        return taskId;
    }

    protected void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public void notifyObservers(boolean success) {

        Log.d(TAG, "TASK: " + taskId + " => notify " + observers.size() + " for " + success);
        showObservers();
        // The time is set before observers are called, so an observer reading getLastSyncTime
        // during update sees the time of this result.
        setLastSyncTime(new Date());

        for (Enumeration<ClientObserver> e = observers(); e.hasMoreElements();) {
            try {
                ClientObserver observer = e.nextElement();
                observer.update(taskId, success);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void notifyStartObservers() {
        for (Enumeration<ClientObserver> e = observers(); e.hasMoreElements();) {
            ClientObserver observer = e.nextElement();
            observer.startedService(taskId);
        }
    }

    public void notifyStopObservers() {
        for (Enumeration<ClientObserver> e = observers();e.hasMoreElements();) {
            ClientObserver observer = e.nextElement();
            observer.stopedService(taskId);
        }
    }

    /**
     * Wraps an iterator over a copy, so observers may add or remove observers while told.
     */
    public Enumeration<ClientObserver> observers() {
        return Collections.enumeration(new ArrayList<ClientObserver>(observers));
    }

    @Deprecated
    public void showObservers() {
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }
}
