package com.tortalia.mail.comparator;

import java.util.Comparator;

import javax.mail.Message;

/**
 * The class provides comparator for server message.
 */
public class ServerMessageNumberComparator implements Comparator<Message> 
{
    /**
     * @param h1 Message
     * @param h2 Message
     * @return int 
     */
    public int compare(Message h1, Message h2) 
    {
        // h2 is compared to h1, so messages sort by highest message number first.
        return Integer.valueOf(h2.getMessageNumber()).compareTo(h1.getMessageNumber());
    }
}
