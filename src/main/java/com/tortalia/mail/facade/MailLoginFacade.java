package com.tortalia.mail.facade;

import com.tortalia.model.MailAccount;

/**
 * This interface declares common method for user login.
 */
public interface MailLoginFacade
{
    /**
     * Login server and get login status.
     * @param mailAccount
     * @return MailAccount
     */
    public MailAccount login(MailAccount mailAccount);
}
