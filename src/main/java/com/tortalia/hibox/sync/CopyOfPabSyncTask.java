package com.tortalia.hibox.sync;

/**
 * Declares no members, so it behaves exactly as ServerTask.
 */
public class CopyOfPabSyncTask extends ServerTask {
}
