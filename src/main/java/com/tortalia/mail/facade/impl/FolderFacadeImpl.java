/*
 * Reads the mail server's folder tree through a Store taken from MailAccountManager and mirrors it
 * into a tree of LocalFolder objects. getStore picks the manager for the static account field, or
 * the manager's current account when that field is null, and each query method returns null when
 * no store is available. buildLocalFolderFromServer lists the top folders and hands each to
 * appendChildFolder, which recurses depth-first and converts every readable server folder with its
 * level, full name and message counts. LocalFolder trees can be turned into bytes and back with
 * StreamUtility, and the inbox helpers report any failure as -1.
 */
package com.tortalia.mail.facade.impl;

import com.tortalia.mail.facade.FolderFacade;
import com.tortalia.manager.MailAccountManager;
import com.tortalia.model.LocalFolder;
import com.tortalia.model.MailAccount;
import com.tortalia.util.StreamUtility;
import com.sun.mail.imap.IMAPFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Store;

public class FolderFacadeImpl extends PublicImpl implements FolderFacade
{
	public static String  LOCAL_FOLDER_ROOT_NAME = "root";
	/**
	 * Static, so constructing a facade with an account changes the account that every instance
	 * uses afterwards, including ones built with the no-arg constructor.
	 */
	private static MailAccount account;
	
	public FolderFacadeImpl(){}
	
	public FolderFacadeImpl(MailAccount account){
		FolderFacadeImpl.account = account;
	}
	
	/**
	 * With no account set, this reuses whatever account MailAccountManager already holds;
	 * otherwise getInstance(account) may rebuild the manager when the id or password differ.
	 */
	private Store getStore() throws MessagingException
	{
		if(account == null)
			return MailAccountManager.getInstance().getStore();
		else
			return MailAccountManager.getInstance(account).getStore();
	}
	
	/**
	 * Get all root folders from server.
	 * @return
	 * @throws MessagingException
	 */
	public List<Folder> getRootFolders() throws MessagingException
	{
		Store store = getStore();
		if(store == null)return null;
		
		System.out.println("store.getURLName().getUsername()="+store.getURLName().getUsername() );
		try{
			// list() with no pattern returns only the direct children of the default folder;
			// deeper levels come from getChildFolders.
			Folder[] rootFolders = store.getDefaultFolder().list();
			List<Folder> list    = new ArrayList<Folder>();
 			for(Folder folder:rootFolders){
				
				list.add(folder);
			}
			
			return list;
		}catch(IllegalStateException e){
			return null;
		}
	}
	
	
	
	public List<Folder> getChildFolders(Folder parentFolder) throws MessagingException
	{
		if(parentFolder == null)return null;
		// Fetching the store reconnects it if it dropped, and a missing store gives null before
		// the folder is listed.
		Store store = getStore();
		if(store == null)return null;
		
		return Arrays.asList( parentFolder.list() );
	}
	
	
	public List<Folder> searchFolders(String searchKey) throws MessagingException
	{
		Store store = getStore();
		if(store == null)return null;
		// Wraps the key in wildcards, so "work" becomes "*work*" and matches any folder whose name
		// contains it at any depth; a null or blank key lists every folder.
		if(searchKey == null || searchKey.trim().length() == 0){
			searchKey = "*";
		}else{
			searchKey = "*"+searchKey+"*";
		}
		Folder[] all     = store.getDefaultFolder().list(searchKey);
		
		List<Folder> list  = new ArrayList<Folder>();
		for(Folder f:all){
			list.add(f);
		}
		return list;
	}
	
	
	
	/**
	 * A null folder gives -1; otherwise each getParent hop adds one until getParent returns null,
	 * so a folder two hops below its topmost ancestor gets 2.
	 */
	public int getFolderLevel(Folder folder) throws MessagingException
	{
		if(folder == null)return -1;
		int level  = 0;
		Folder tmp = folder;
		while(tmp.getParent() != null){
			tmp  = tmp.getParent();
			level++;
		}
		return level;
	}
	
	
	public LocalFolder buildLocalFolderFromServer() throws MessagingException
	{
		// Synthetic level-0 container that holds the server's top folders as children.
		LocalFolder localRootFolder = new LocalFolder(0,LOCAL_FOLDER_ROOT_NAME);
		List<Folder> folderList     = getRootFolders();
		
		// No store or a failed listing gives null rather than an empty root; an empty listing
		// gives a root with no children.
		if(folderList == null)return null;
		
		for(Folder root:folderList){
			appendChildFolder(localRootFolder,root);
		}
		return localRootFolder;
	}
	
	
	
	/**
	 * recursive
	 * @param parentLocalFolder
	 * @param parentServerFolder
	 * @throws MessagingException
	 */
	private void appendChildFolder(LocalFolder parentLocalFolder, Folder parentServerFolder)throws MessagingException
	{
		if(parentServerFolder == null)
			return;
		
		// Probing the message count first skips any folder whose count cannot be read, together
		// with all of its subfolders.
		try{
			parentServerFolder.getMessageCount();
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		
		LocalFolder localFolder = convertServerFolderToLocalFolder(parentServerFolder);
		
		// Linking both ways lets the tree be walked up as well as down.
		localFolder.setParent(parentLocalFolder);
		
		parentLocalFolder.addChild(localFolder);
		
		// Recursion depth equals the folder nesting depth on the server.
		List<Folder> childServerFolderList = getChildFolders(parentServerFolder);
		if(childServerFolderList != null){
			for(Folder child:childServerFolderList){
				appendChildFolder(localFolder,child);
			}
		}
	}
	
	
	/**
	 * update property only for indicated serverFolder
	 */
	public LocalFolder convertServerFolderToLocalFolder(Folder serverFolder)throws MessagingException
	{
		// Counts are copied at conversion time, so the LocalFolder does not follow later changes
		// on the server.
		LocalFolder localFolder = new LocalFolder(getFolderLevel(serverFolder),serverFolder.getName());
		System.out.println("folder.getFullName()="+serverFolder.getFullName() );
		localFolder.setFullName(serverFolder.getFullName());
		localFolder.setMessageCount(serverFolder.getMessageCount());
		localFolder.setUnreadMessageCount(serverFolder.getUnreadMessageCount());
		
		return localFolder;
	}
	
	
	public byte[] convertLocalFolderToByteArray(LocalFolder localFolder)
	{
	   return StreamUtility.convertObjectToByteArray(localFolder);
	}
	
	
	/**
	 * A null from StreamUtility gives null; an object that is not a LocalFolder fails the cast
	 * with ClassCastException.
	 */
	public LocalFolder convertByteArrayToLocalFolder(byte[] data)
	{
		Object obj = StreamUtility.convertByteArrayToObject(data);
		if(obj == null)return null;
		return (LocalFolder)obj;
	}
	

	public Folder getFolderByFullName(String fullName)throws MessagingException
	{
		Store store = getStore();
		if(store == null)return null;
		
		// fullName is passed as a list pattern and the first folder returned is taken; no match
		// gives null.
		Folder[] folder = store.getDefaultFolder().list(fullName);
		if(folder != null && folder.length >0)
			return folder[0];
		else
			return null;
	}
	
	
	public int getInboxNewMessageCount()
	{
		try{
			// Any exception, including a NullPointerException when no store or INBOX is found, is
			// reported as -1.
			return this.getFolderByFullName("INBOX").getNewMessageCount();
		}catch(Exception e){
			return -1;
		}
	}
	
	
	public int getInboxUnreadMessageCount()
	{
		Folder inbox = null;
		try{
			inbox = this.getFolderByFullName("INBOX");
			return inbox.getUnreadMessageCount();
		}catch(Exception e){
			return -1;
		}
	}
	
	
	public long getInboxUIDNext()
	{
		IMAPFolder inbox = null;
		try{
			// The cast needs an IMAP store; any other folder type throws ClassCastException, which
			// is caught and returned as -1.
			inbox = (IMAPFolder)this.getFolderByFullName("INBOX");
			return inbox.getUIDNext();
		}catch(Exception e){
			return -1;
		}
	}
	
	
}
