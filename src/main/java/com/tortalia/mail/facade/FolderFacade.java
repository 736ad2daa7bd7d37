package com.tortalia.mail.facade;

import com.tortalia.model.LocalFolder;

import java.util.List;

import javax.mail.Folder;
import javax.mail.MessagingException;

/**
 * This interface provide common method to handle folder.
 *
 */
public interface FolderFacade
{
    /**
     * Return a list of the root folders 
     * 
     * @return a list of <strong>Folder</strong> objects.
     * @throws MessagingException
     */
    public List<Folder> getRootFolders() throws MessagingException;
    
    /**
     * Return a list of child folders of a given folder.
     * @param folder Folder
     * @return a list of <strong>Folder</strong> objects.
     * @throws MessagingException
     */
    public List<Folder> getChildFolders(Folder folder) throws MessagingException;
    
    /**
     * Query a folder which name matches specified keyword. 
     * @param keyword keyword
     * @return List of folder
     * @throws MessagingException
     */
    public List<Folder> searchFolders(String keyword) throws MessagingException;
    
    /**
     * Get a folder object based on its full name.
     * @param folderFullName
     * @return Folder 
     * @throws MessagingException
     */
    public Folder getFolderByFullName(String folderFullName) throws MessagingException;
    
    /**
     * Get new message count of Inbox folder.
     * @return int
     */
    public int getInboxNewMessageCount();
    
    /**
     * Get unread message count of Inbox folder.
     * @return int
     */
    public int getInboxUnreadMessageCount();
    
    /**
     * Get level of given folder.
     * @param folder Folder
     * @return int
     * @throws MessagingException
     */
    public int getFolderLevel(Folder folder) throws MessagingException;
    
    /**
     * Convert User folders into <strong>LocalFolder</strong> object.
     * @return LocalFolder
     * @throws MessagingException
     */
    public LocalFolder buildLocalFolderFromServer() throws MessagingException;
    
    /**
     * Convert Server Folder into <strong>LocalFolder</strong> object.
     * @param folder Folder
     * @return LocalFolder
     * @throws MessagingException
     */
    public LocalFolder convertServerFolderToLocalFolder(Folder folder) throws MessagingException;
    
    /**
     * Convert <strong>LocalFolder</strong> object to byte array.
     * 
     * @param folder LocalFolder
     * @return byte array
     */
    public byte[] convertLocalFolderToByteArray(LocalFolder folder);
    
    /**
     * Convert byte array to 
     * <strong>LocalFolder</strong> object. 
     * @param bytes the byte array.
     * @return LocalFolder
     */
    public LocalFolder convertByteArrayToLocalFolder(byte[] bytes);
    
    /**
     * Get the next UID of the Inbox folder.
     * @return long
     */
    public long getInboxUIDNext();
}
