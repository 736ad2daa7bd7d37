package com.tortalia.mail.facade;

import com.tortalia.model.Attachment;
import com.tortalia.model.LocalEnvelope;
import com.tortalia.model.LocalMessage;
import com.tortalia.model.LocalPart;
import com.tortalia.model.MessageEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * This interface declares methods to handle server messages.
 */
public interface MessageFacade
{
    /**
     * Get Messages between start and end for folder.
     * @param folder
     * @param start
     * @param end
     * @param refreshHeader
     * @return ArrayList of Message
     * @throws MessagingException
     */
    public abstract ArrayList<Message> getMessages(Folder folder, int start, int end, boolean refreshHeader)
            throws MessagingException;
    
    /**
     * Get Messages from start and end for folder.
     * @param folder
     * @param start
     * @param end
     * @return ArrayList of LocalEnvelope
     * @throws MessagingException
     */
    public abstract List<LocalEnvelope> getEnvelopes(Folder folder, int start, int end)
            throws MessagingException;

    /**
     * Get envelopes of the messages from oldUIDNext.
     * @param folder
     * @param oldUIDNext
     * @return List of LocalEnvelope
     * @throws MessagingException
     */
    public abstract List<LocalEnvelope> getEnvelopes(Folder folder, Long oldUIDNext)
            throws MessagingException;
    
    /**
     * Get envelopes between start and end that are not in cache.
     * @param cacheEnvelopeList
     * @param folder
     * @param start
     * @param end
     * @return List of LocalEnvelope
     * @throws MessagingException
     */
    public abstract List<LocalEnvelope> getEnvelopes(StringBuilder cacheEnvelopeList, Folder folder, int start, int end)
            throws MessagingException;

    /**
     * Query the message list which matches specified query condition.
     * @param folder Folder
     * @param query String
     * @return List<LocalEnvelope> 
     * @throws MessagingException
     */
    public List<LocalEnvelope> searchEnvelopes(Folder folder, String query)
            throws MessagingException;
    
    /**
     * Query the message list which matches specified query condition.
     * @param folder Folder
     * @param query String
     * @param start int
     * @param end int
     * @return List<LocalEnvelope>  
     * @throws MessagingException
     */
    public List<LocalEnvelope> searchEnvelopes(Folder folder, String query, int start, int end) 
            throws MessagingException;

    /**
     * Query the message list which matches specified query condition.
     * @param folder Folder
     * @param query String
     * @return List<Message> 
     * @throws MessagingException
     */
    public List<Message> searchMessages(Folder folder, String query)
            throws MessagingException;
    
    /**
     * Get UID from message.
     * @param message Message
     * @return long 
     * @throws MessagingException
     */
    public long getMessageUID(Message message) throws MessagingException;
    
    /**
     * Get specified folder and uid message.
     * @param folderFullName String
     * @param uid long
     * @return Message
     * @throws MessagingException
     */
    public Message getMessage(String folderFullName, long uid) throws MessagingException;
    
    /**
     * Get recent messages.
     * 
     * @param folder Folder
     * @param recentMessageCount How much we will retrieve
     * @return An array list of the retrieved messages.
     * @throws MessagingException 
     */
    public ArrayList<Message> getRecentMessages(Folder folder, int recentMessageCount) throws MessagingException;
    
    /**
     * Get messages based the uid on the server.
     * 
     * @param folder Folder
     * @param lastUID The last UID sync. to (exclusive)
     * @return a list of the retrieved messages
     * @throws MessagingException 
     */
    public List<Message> getMessages(Folder folder, Long lastUID) throws MessagingException;
    
    /**
     * Delete messages.
     * @param envelopes List<LocalEnvelope>
     * @return List<LocalEnvelope>  
     * @throws MessagingException
     */
    public List<LocalEnvelope> deleteMessages(List<LocalEnvelope> envelopes)
            throws MessagingException;
    
    /**
     * Send message.
     * @param subject String
     * @param content String 
     * @param to Map<RecipientType, Address[]>
     * @param attachmentList List<Attachment>
     * @return Message
     * @throws MessagingException
     */
    public Message sendMessage(String subject, String content, Map<Message.RecipientType, Address[]> to, List<Attachment> attachmentList)
            throws MessagingException;
    
    /**
     * Send message.
     * @param subject String
     * @param text String 
     * @param to Map<RecipientType, Address[]>
     * @return Message
     * @throws MessagingException
     */
    public Message sendMessage(String subject, String text, Map<Message.RecipientType, Address[]> to)
            throws MessagingException;
    
    /**
     * Reply Message to INBOX.
     * @param message Message
     * @param text String
     * @param recepients Map<RecipientType, Address[]> 
     * @return Message
     * @throws MessagingException
     */
    public Message replyMessage(Message message, String text,  Map<Message.RecipientType, Address[]> recepients)
            throws MessagingException;
    /**
     * Reply Message to INBOX.
     * @param message Message
     * @param text String
     * @param recepients Map<RecipientType, Address[]> 
     * @param userAttachments
     * @return Message
     * @throws MessagingException
     */
    public Message replyMessage(Message message, String text,  Map<Message.RecipientType, Address[]> recepients, List<Attachment> userAttachments)
            throws MessagingException;
    
    /**
     * Forward Message to INBOX.
     * @param message Message
     * @param text String
     * @param recepients Map<RecipientType, Address[]> 
     * @return Message
     * @throws MessagingException
     */
    public Message forwardMessage(Message message, String text,  Map<Message.RecipientType, Address[]> recepients)
            throws MessagingException;
    
    /**
     * Forward Message to INBOX.
     * @param message Message
     * @param text String
     * @param recepients Map<RecipientType, Address[]> 
     * @param userAttachments
     * @return Message
     * @throws MessagingException
     */
    public Message forwardMessage(Message message, String text,  Map<Message.RecipientType, Address[]> recepients, List<Attachment> userAttachments)
            throws MessagingException;
    
    /**
     * Reply Message sender only
     * @param message Message
     * @param text String
     * @param recepients Map<RecipientType, Address[]> 
     * @param userAttachments
     * @return Message
     * @throws MessagingException
     */
    public Message replyMessageBySmtpSession(Message message, String text,  Map<Message.RecipientType, Address[]> recepients, List<Attachment> userAttachments)
            throws MessagingException;
    
    /**
     * Forward Message To anyone
     * @param message Message
     * @param text String
     * @param recepients Map<RecipientType, Address[]> 
     * @param userAttachments
     * @return Message
     * @throws MessagingException
     */
    public Message forwardMessageBySmtpSession(Message message, String text,  Map<Message.RecipientType, Address[]> recepients, List<Attachment> userAttachments)
            throws MessagingException;
    
    /**
     * Reply EditedMessage EditedMessage to INBOX.
     * @param message Message
     * @param text String
     * @param recepients Map<RecipientType, Address[]> 
     * @param parts List<LocalPart> 
     * @return Message
     * @throws MessagingException
     */
    public Message replyEditedMessage(Message message, String text,  Map<Message.RecipientType, Address[]> recepients, List<LocalPart> parts)
            throws MessagingException;
    
    /**
     * ReplyEdited Message to INBOX.
     * 
     * @param message Message
     * @param text String
     * @param recepients Map<RecipientType, Address[]> 
     * @param parts List<LocalPart> 
     * @param userAttachments
     * @return Message
     * @throws MessagingException
     */
    public Message replyEditedMessage(Message message, String text,  Map<Message.RecipientType, Address[]> recepients, List<LocalPart> parts, List<Attachment> userAttachments)
            throws MessagingException;
    
    /**
     * Forward EditedMessage to INBOX.
     * @param message Message
     * @param text String
     * @param recepients Map<RecipientType, Address[]> 
     * @param parts List<LocalPart> 
     * @return Message
     * @throws MessagingException
     */
    public Message forwardEditedMessage(Message message, String text,  Map<Message.RecipientType, Address[]> recepients, List<LocalPart> parts)
            throws MessagingException;
    
    /**
     * ForwardEdited Message to INBOX.
     * 
     * @param message Message
     * @param text String
     * @param recepients Map<RecipientType, Address[]> 
     * @param parts List<LocalPart> 
     * @param userAttachments
     * @return Message
     * @throws MessagingException
     */
    public Message forwardEditedMessage(Message message, String text,  Map<Message.RecipientType, Address[]> recepients, List<LocalPart> parts, List<Attachment> userAttachments)
            throws MessagingException;
    
    /**
     * Converts a list of messages into a list of 
     * <strong>LocalEnvelope</strong> object.
     * 
     * @param messages List<Message>
     * @return List<LocalEnvelope>
     */
    public List<LocalEnvelope> convertMessagesToEnvelops(List<Message> messages);

    /**
     * Search envelopes matched query in folder and start and end.
     *
     * @param folder Folder
     * @param query String
     * @param start int
     * @param end int
     * @param retrivedCount 
     * @param envelopes List<LocalEnvelope>
     * @return int
     * @throws MessagingException
     */
    @Deprecated
    public int searchEnvelopes(Folder folder, String query, int start, int end, int retrivedCount, List<LocalEnvelope> envelopes)
            throws MessagingException;
    
    /**
     * Get Parts from mimeType and charset.
     * 
     * @param part Part
     * @param recurse boolean
     * @return LocalPart
     * @throws IOException
     * @throws MessagingException
     */
    public LocalPart convertParts(Part part, boolean recurse) throws MessagingException, IOException;
    
    /**
     * Convert Server Message to <strong>LocalMessage</strong>.
     * @param message Message
     * @param recurse boolean
     * @return LocalMessage 
     * @throws MessagingException
     */
    public LocalMessage convertServerMessageToLocalMessage(Message message, boolean recurse) throws MessagingException;

    /**
     * Convert  LocalMessage to byte array.
     * @param localMessage LocalMessage
     * @return byte array
     */
    public byte[] convertLocalMessageToByteArray(LocalMessage localMessage);

    /**
     * Convert  LocalMessages to byte array.
     * @param localMessage List<LocalMessage>
     * @return byte array
     */
    public byte[] convertLocalMessagesToByteArray(List<LocalMessage> localMessage);

    /**
     * Convert LocalMessage from byte array.
     * @param bytes byte array
     * @return LocalMessage
     * @throws MessagingException
     */
    public LocalMessage convertByteArrayToLocalMessage(byte[] bytes) throws MessagingException;

    /**
     * Convert  LocalMessages from byte array.
     * @param bytes byte array
     * @return List<LocalMessage>
     * @throws MessagingException
     */
    public List<LocalMessage> convertByteArrayToLocalMessages(byte[] bytes) throws MessagingException;
    
    /**
     * Convert a list of server message to list of local messages.
     * @param serverMessages List<Message>
     * @param recurse boolean
     * @return List<LocalMessage> 
     * @throws MessagingException
     */
    public List<LocalMessage> convertServerMessagesToLocalMessages(List<Message> serverMessages, boolean recurse) throws MessagingException;
    
    /**
     * Convert MessageEvent to byte array.
     * 
     * @param messageEvent MessageEvent
     */
    public byte[] convertMessageEventToByteArray(MessageEvent messageEvent);
    
    /**
     * Convert a list of MessageEvent to byte array.
     * 
     * @param messageEvents List<MessageEvent>
     */
    public byte[] convertMessageEventsToByteArray(List<MessageEvent> messageEvents);
    
    /**
     * Convert byte array to a MessageEvent object.
     * 
     * @param bytes Byte array
     * @return MessageEvent
     */
    public MessageEvent convertByteArrayToMessageEvent(byte[] bytes);
    
    /**
     * Convert byte array to a list of MessageEvent object.
     * 
     * @param bytes Byte array
     * @return List of MessageEvent
     */
    public List<MessageEvent> convertByteArrayToMessageEvents(byte[] bytes);
    
    /**
     * Sync local message event to server.
     * @param messageEvent MessageEvent
     */
    public boolean syncMessageEventToServer(MessageEvent messageEvent) throws MessagingException;
    
    /**
     * Print the given part and its sub parts.
     * @param part Part
     */
    public void printParts(Part part) throws MessagingException, IOException;
    
    /**
     * Check whether the given part contains an attachment.
     * @param part Part
     * @return boolean
     */
    public boolean checkAttachment(Part part) throws MessagingException, IOException;
}
