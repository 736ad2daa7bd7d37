/*
 * Settings shared by the mail, calendar and address book constant classes: the gateway base URL,
 * input patterns, sync and cache intervals in milliseconds, and sync task and notify codes.
 */
package com.tortalia.constant;

public abstract class CoreConstant {
	@Deprecated
	public static final long DEFAULT_EVENT_SYNC_INTERVAL = 1000 * 60 * 1;
	public static final boolean DEBUG = false;
	
	/**
	 * The mail, calendar and address book bases repeat this URL with mail/, cal/ and pab/
	 * appended.
	 */
	public static final String GATE_WAY_HOST = "https://imap.mail.example:41443/gateway-web/rest/";
	
	
	public static final String EMAIL_PATTERN = "^[\\-_A-Za-z0-9-]+(\\.[\\-_A-Za-z0-9-]+)*"
			+ "@[\\-+_A-Za-z0-9]+(\\.[\\-+_A-Za-z0-9]+)*"
			+ "(\\.[\\-+_A-Za-z]{2,})$";
	
	public static final String PHONE_PATTERN = "^\\(?(\\d*)\\)?[- ]?(\\d*)[- ]?(\\d+)$";
	
    public static final long DEFAULT_UNCONNECT_INTERVAL = 1000 * 60 * 1;
    
    public static final int SYNC_UPDATE_NOTIFY = 0x01;
    public static final int SYNC_START_NOTIFY = 0x02;
    public static final int SYNC_STOP_NOTIFY = 0x03;
    
    /**
     * 1000 × 60 × 60 × 1 = 3,600,000 ms, one hour; the six-hour interval below is 21,600,000 ms,
     * which still fits in an int before widening to long.
     */
    public static final long DEFAULT_CACHE_INTERVAL = 1000 * 60 * 60 * 1;
    /**
     * 30 minutes
     * */
    public static final long DEFAULT_SYNC_INTERVAL = 1000 * 60 * 30;
    /**
     * 6hrs to sync server address book list
     * */
    public static final long DEFAULT_SYNC_PAB_INTERVAL = 1000 * 60 * 60 * 6;
    /**
     * 6hrs to sync local calendar event data
     * */
    public static final long DEFAULT_SYNC_CALENDAR_INTERVAL = DEFAULT_SYNC_PAB_INTERVAL;
    /**
     * Cache message days
     * */
    public static final int DEFAULT_CACHE_MESSAGE_DAYS = 4; //4 days
    /**
     * 100 messages for inbox
     * */
    public static final int DEFAULT_CACHE_MESSAGE_INBOX_AMOUNT = 100;
    /**
     * 20 messages for other folders
     * */
    public static final int DEFAULT_CACHE_MESSAGE_OTHER_AMOUNT = 20;
    
    public static final int DEFAULT_SYNC_MESSAGE_AMOUNT = 20;
    
    public static final int SYNC_MAIL_TASK_S2C = 0x01;
    public static final int SYNC_MAIL_TASK_CACHE = 0x02;
    
    public static final int SYNC_MAIL_TASK_C2S = 0x03;
    public static final int SYNC_PAB_TASK = 0x0B;
    public static final int SYNC_CALENDAR_TASK = 0x15;
    
    /**
     * Follows DEBUG, since 1 == 1 is always true; MailConstant picks its debug hosts and ports
     * from this flag.
     */
    public static final boolean GMAIL_DEBUG = 
    			CoreConstant.DEBUG && 1 == 1;
    
    //TEST Account
    public static final String TMP_CALENDAR_ID = "apptest@corp.example";
}
