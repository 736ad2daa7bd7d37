/*
 * Base class giving facades protected access to the account that MailAccountManager currently
 * holds statically.
 */
package com.tortalia.mail.facade.impl;

import com.tortalia.manager.MailAccountManager;
import com.tortalia.model.Account;

public class PublicImpl {
	
	protected Account getAccount(){
		return MailAccountManager.getAccount();
	}
	
	

}
