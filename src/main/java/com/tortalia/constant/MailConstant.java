/*
 * Mail server settings: system folder names and default IMAP and SMTP hosts and ports chosen by
 * GMAIL_DEBUG. Static getters and setters hold process-wide user overrides of those defaults. It
 * also holds the mail gateway URL with its commands.
 */
package com.tortalia.constant;

/** IMAP (Internet Message Access Protocol) <br>
 * ProtocolPort: 143<br>
 * 
 * SSL Protocol Port: 993<br>
 */
public final class MailConstant extends CoreConstant{ 
	
	public static final int NEW_MAIL = 1;
	public static final int FORWARD_MAIL = 2;
	public static final int REPLY_MAIL = 3;
	
	/**
	 * The inbox has the same full and short name, INBOX, the name IMAP reserves for it.
	 */
	public static final String SYS_FULL_FOLDER_NAME_INBOX = "INBOX";
	public static final String SYS_FOLDER_NAME_INBOX = "INBOX";
	public static final String SYS_FOLDER_NAME_DRAFTS = "Drafts";
	public static final String SYS_FOLDER_NAME_SENT = "Sent";
	public static final String SYS_FOLDER_NAME_TRASH = "Trash";
	
	
	/**
	 * With GMAIL_DEBUG false, as DEBUG is now, every DEFAULT_ value takes its second branch: the
	 * corporate hosts, IMAP port 143 and SMTP without SSL.
	 */
	public static final String DEFAULT_MAIL_HOST 
		= (GMAIL_DEBUG ? "gmail.com" : "corp.example");
	/** IMAP (Internet Message Access Protocol) <br>
	 * ProtocolPort: 143<br>
	 * 
	 * SSL Protocol Port: 993<br>*/
	public static final String DEFAULT_IMAP_HOST 
		= GMAIL_DEBUG ? "imap.gmail.com"
				 	: "imap.mail.example";
	
	public static final int DEFAULT_IMAP_PORT 
		= GMAIL_DEBUG ? 993
				:143;
	
	public static final String DEFAULT_SMTP_HOST 
		= GMAIL_DEBUG ? "smtp.gmail.com"
				: "smtp.mail.example";
	/**
	 * Both branches give 587, so the port does not change with the debug flag.
	 */
	public static final int DEFAULT_SMTP_PORT
		= GMAIL_DEBUG ? 587 : 587;
	/**Use SSL*/
	public static final boolean DEFAULT_SMTP_SSL_ENABLE
		= GMAIL_DEBUG ? true : false;
	
	/**
	 * These start as the defaults and change only through the setters; being static, one setting
	 * holds for every caller in the process until set again.
	 */
	private static String USER_MAIL_HOST = DEFAULT_MAIL_HOST;
	private static String USER_IMAP_HOST = DEFAULT_IMAP_HOST;
	private static int USER_IMAP_PORT = DEFAULT_IMAP_PORT;
	private static String USER_SMTP_HOST = DEFAULT_SMTP_HOST;
	private static int USER_SMTP_PORT = DEFAULT_SMTP_PORT;
	
	private static boolean USER_SMTP_SSL_ENABLE = DEFAULT_SMTP_SSL_ENABLE;
	
	public static String getUSER_MAIL_HOST() {
		return USER_MAIL_HOST;
	}
	public static void setUSER_MAIL_HOST(String uSER_MAIL_HOST) {
		USER_MAIL_HOST = uSER_MAIL_HOST;
	}
	public static String getUSER_IMAP_HOST() {
		return USER_IMAP_HOST;
	}
	public static void setUSER_IMAP_HOST(String uSER_IMAP_HOST) {
		USER_IMAP_HOST = uSER_IMAP_HOST;
	}
	public static int getUSER_IMAP_PORT() {
		return USER_IMAP_PORT;
	}
	public static void setUSER_IMAP_PORT(int uSER_IMAP_PORT) {
		USER_IMAP_PORT = uSER_IMAP_PORT;
	}
	public static String getUSER_SMTP_HOST() {
		return USER_SMTP_HOST;
	}
	public static void setUSER_SMTP_HOST(String uSER_SMTP_HOST) {
		USER_SMTP_HOST = uSER_SMTP_HOST;
	}
	public static int getUSER_SMTP_PORT() {
		return USER_SMTP_PORT;
	}
	public static void setUSER_SMTP_PORT(int uSER_SMTP_PORT) {
		USER_SMTP_PORT = uSER_SMTP_PORT;
	}
	public static boolean getUSER_SMTP_SSL_ENABLE() {
		return USER_SMTP_SSL_ENABLE;
	}
	public static void setUSER_SMTP_SSL_ENABLE(boolean uSER_SMTP_SSL_ENABLE) {
		USER_SMTP_SSL_ENABLE = uSER_SMTP_SSL_ENABLE;
	}
	
	/**
	 * Mail gateway base; getBody/ and getEnvelopes/ are appended to it as path segments.
	 */
	public static final String MAIL_GATE_WAY_HOST 
		= "https://imap.mail.example:41443/gateway-web/rest/mail/";
	public static final String CMD_GET_BODY = "getBody/";
	public static final String CMD_GET_ENVELOPES = "getEnvelopes/";
}
