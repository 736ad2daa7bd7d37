/*
 * Logs in by getting a MailAccountManager bound to the account, then returns the account it holds,
 * or null if that throws.
 */
package com.tortalia.mail.facade.impl;

import com.tortalia.mail.facade.MailLoginFacade;
import com.tortalia.manager.MailAccountManager;
import com.tortalia.model.MailAccount;

public class MailLoginFacadeImpl implements MailLoginFacade
{

	public MailLoginFacadeImpl(){}

	public MailAccount login(MailAccount account)
	{
		try{
			MailAccountManager manager = MailAccountManager.getInstance(account);
			if(manager == null)return null;
			
			return MailAccountManager.getAccount();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
