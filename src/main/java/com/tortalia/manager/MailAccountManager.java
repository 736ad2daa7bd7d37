/*
 * Holds one process-wide mail Store for the current MailAccount, and both the manager and the
 * account are kept statically. getInstance(account) builds a manager when none exists or no
 * account is recorded, and it destroys and rebuilds the manager when the id or password differ.
 * Building records the account and connects a store from the account's session, using the server's
 * protocol, host and port and the account id and password. getStore reconnects lazily and returns
 * null on failure, and init also registers the MIME content handlers.
 */
package com.tortalia.manager;

import com.tortalia.model.MailAccount;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.MessagingException;
import javax.mail.Store;

public class MailAccountManager
{
	private static MailAccount account;
	private static MailAccountManager  mailAccountManager = null;
	
	/**
	 * Per-instance and null until init connects; destroy sets it back to null.
	 */
	private Store store = null;
	
	
	private MailAccountManager(MailAccount account) throws MessagingException
	{
		// A null account yields an instance with no store and leaves the static account unchanged.
		if(account == null)return;
		MailAccountManager.account = null;
		MailAccountManager.account =  account; 
		this.init();
	}
	
	public static MailAccount getAccount(){
		return account;
	}
	
	public synchronized Store getStore()
	{
		// If init returns early because there is no account or session, store stays null and null
		// is returned.
		if(store == null){
			System.out.println("xxxxx store is null");
			try{
				this.init();
			}catch(MessagingException e){
				e.printStackTrace();
				return null;	
			}
		}else if(store != null && !store.isConnected()){
			try{
				store.connect(account.getMailServer().getHost(), account.getMailServer().getPort(),account.getId(),account.getPassword());
			}catch(MessagingException e){
				e.printStackTrace();
				return null;	
			}
		}
		return store;
	}
	
	private void init() throws MessagingException
	{
		System.out.println("init account = "+account);
		System.out.println("init account.getSession() = "+(account == null ? null : account.getSession()));
		
		// Without a session no store is created, so later getStore calls keep returning null.
		if(account == null || account.getSession() == null)return;
		this.store = account.getSession().getStore(account.getMailServer().getProtocol());
		this.store.connect(account.getMailServer().getHost(), account.getMailServer().getPort(),account.getId(),account.getPassword() );
		
		//register content handlers for the MIME types
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();

        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");

        CommandMap.setDefaultCommandMap(mc);
	}
	
	public static synchronized MailAccountManager getInstance(MailAccount account) throws MessagingException
	{
		// Example: same id but a different password fails this check, so the old store is closed
		// and a new manager connects with the new credentials.
		if(mailAccountManager == null || getAccount() == null){
			mailAccountManager = new MailAccountManager(account);
		}else{
			//system have a login user, but it donot equals to latest login user, means need re-create an account obj
			if(!(getAccount().getId().equals(account.getId()) && getAccount().getPassword().equals(account.getPassword()))){
				mailAccountManager.destroy();
				mailAccountManager = new MailAccountManager(account); 
			}
		}
		return mailAccountManager;
	}
	
	public static MailAccountManager getInstance() throws MessagingException
	{
		// Reuses the stored account; when none is stored, a manager is built with null and has no
		// store.
		return getInstance(account);
	}
	
	public static synchronized void destroyInstance()
	{
		if(mailAccountManager != null){
			mailAccountManager.destroy();
			mailAccountManager = null;
		}
	}
	
	private void destroy(){
		if(store != null){
			try{
				if(store.isConnected())store.close();
			}catch(MessagingException e){
				e.printStackTrace();
			}finally{
				// Cleared even if close throws, so a later getStore calls init again.
				store = null;
			}
		}
	}
	
	private static String getCalendarId(MailAccount account){
		return null;
	}
}
