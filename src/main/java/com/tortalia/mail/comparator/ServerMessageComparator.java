package com.tortalia.mail.comparator;

import java.util.Comparator;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * The class provides comparator for server message.
 */
public class ServerMessageComparator implements Comparator<Message> 
{
    /**
     * @param h1 Message
     * @param h2 Message
     * @return int
     */
    public int compare(Message h1, Message h2) 
    {
        try
        {
            // Arguments are reversed, so messages sort newest received first.
            return Long.valueOf(h2.getReceivedDate().getTime()).compareTo(h1.getReceivedDate().getTime());
        }
        catch (MessagingException e)
        {
            e.printStackTrace();
            
            // If the date cannot be read, messages are ordered by message number instead, highest
            // first.
            return Integer.valueOf(h2.getMessageNumber()).compareTo(h1.getMessageNumber());
        }
    }
}
