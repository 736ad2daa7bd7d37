/*
 * Holds mail UI state in a lazily created singleton: the selected server folder and its
 * LocalFolder model, the focused envelope and message, and two envelope lists, one for folder
 * browsing and one for search results. dataMode chooses which list previous/next navigation walks.
 * The get*EnvelopeIndex methods find the focused envelope in that list, and go*Envelope moves the
 * focus to the neighbouring entry. The add methods merge entries by equals and re-sort by
 * LocalEnvelope's natural order, while removeLocalEnvelope deletes from both lists.
 */
package com.tortalia.manager;

import com.tortalia.model.LocalEnvelope;
import com.tortalia.model.LocalFolder;
import com.tortalia.model.LocalMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.Folder;
import javax.mail.Message;

public class MailManager {
	
	public static final int NORMAL_MODE = 1; //data list from folder's messages
	public static final int SEARCH_MODE = 2; //data list from searched messages
	
	/**
	 * Navigation treats any value other than NORMAL_MODE as search mode.
	 */
	private int dataMode = NORMAL_MODE;//default is 1
	
	private static MailManager mailManager;
	
	private Folder folder; //current select folder
	
	private LocalFolder localFolder; //current local folder model
	
	private LocalEnvelope focusLocalEnvelope;
	
	private Message focusMessage;
	
	private LocalMessage focusLocalMessage;
	

	private List<LocalEnvelope> localEnvelopes = new ArrayList<LocalEnvelope>();
	private List<LocalEnvelope> searchLocalEnvelopes = new ArrayList<LocalEnvelope>();

	private MailManager(){}
	
	public static synchronized MailManager getInstance(){
		if(mailManager == null){
			mailManager = new MailManager();
		}	
		return mailManager;
	}
	
	/**
	 * Clears the lists in place before dropping the singleton, so callers still holding those list
	 * references see them empty; the next getInstance builds a fresh manager.
	 */
	public static void destory(){
		if(mailManager != null){
			if(mailManager.getLocalEnvelopes() != null){
				mailManager.getLocalEnvelopes().clear();
			}
			if(mailManager.getSearchLocalEnvelopes() != null){
				mailManager.getSearchLocalEnvelopes().clear();
			}
			mailManager = null;
		}
	}
	
	/**
	 * Comes from the LocalFolder's stored count, not from the size of the envelope lists.
	 */
	public int getTotalMessageCount(){
		if(localFolder == null)return 0;
		return localFolder.getMessageCount();
	}
	
	public boolean isInDataNormalMode(){
		return (this.getDataMode() == NORMAL_MODE);
	}
	
	/**
	 * Static and goes through getInstance, so it may create the singleton; it is true only when
	 * both folders are set and their full names are equal.
	 */
	public static boolean isFolderExist(){
		boolean result = false;
		MailManager mailManager = MailManager.getInstance();
		if(mailManager.folder != null && mailManager.localFolder != null)
			result = mailManager.folder.getFullName().equals(mailManager.localFolder.getFullName());
		return result;
	}
	
	public int getPreEnvelopeIndex(){
		int index     = -1;
		// Returns -1 early only when there is no focus or both lists are empty; the mode-specific
		// list is checked below.
		if(this.focusLocalEnvelope == null || (this.getSizeOfLocalEnvelopes() <= 0 && this.getSizeOfSearchLocalEnvelopes() <= 0))return index;
		int totalMsgCount = 0;
		if(this.isInDataNormalMode() && this.localEnvelopes != null){
			index = this.localEnvelopes.indexOf(this.focusLocalEnvelope);
			totalMsgCount = this.localEnvelopes.size();
		}else if(!this.isInDataNormalMode() && this.searchLocalEnvelopes != null){
			index = this.searchLocalEnvelopes.indexOf(this.focusLocalEnvelope);
			totalMsgCount = this.searchLocalEnvelopes.size();
		}
		
		// Example: focus at index 3 gives 2, while focus at 0 or not found gives -1.
		if(index <= 0 || totalMsgCount <= 0) //first item or not in the list
			return -1;
		else
			index -=1;
		return index;
	}
	
	public boolean hasPreEnvelope(){
		return (this.getPreEnvelopeIndex() != -1);
	}
	
	public boolean goPreEnvelope(){
		return this.changeFocusEnvelope(this.getPreEnvelopeIndex());
	}
	
	public int getNextEnvelopeIndex(){
		int index     = -1;
		if(this.focusLocalEnvelope == null || (this.getSizeOfLocalEnvelopes() <= 0 && this.getSizeOfSearchLocalEnvelopes() <= 0))return index;
		int totalMsgCount = 0;
		if(this.isInDataNormalMode() && this.localEnvelopes != null){
			index = this.localEnvelopes.indexOf(this.focusLocalEnvelope);
			totalMsgCount = this.localEnvelopes.size();
		}else if(!this.isInDataNormalMode() && this.searchLocalEnvelopes != null){
			index = this.searchLocalEnvelopes.indexOf(this.focusLocalEnvelope);
			totalMsgCount = this.searchLocalEnvelopes.size();
		}
		
		// Example: in a list of 5, focus at 2 gives 3, while focus at 4 or not found gives -1.
		if(index == -1 || totalMsgCount <= 0 || index >= (totalMsgCount-1))
			return -1;
		else
			index +=1;
		return index;
	}
	
	public boolean hasNextEnvelope(){
		return (this.getNextEnvelopeIndex() != -1);
	}
	
	public boolean goNextEnvelope(){
		return this.changeFocusEnvelope(this.getNextEnvelopeIndex());
	}
	
	/**
	 * An out-of-range index or a null list throws, which is caught and returned as false with the
	 * focus left unchanged.
	 */
	private boolean changeFocusEnvelope(int index){
		if(index == -1)return false;
		try{
			if(this.isInDataNormalMode()){
				this.focusLocalEnvelope = this.localEnvelopes.get(index);
			}else{
				this.focusLocalEnvelope = this.searchLocalEnvelopes.get(index);
			}
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	public Folder getFolder() {
		return folder;
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	public LocalFolder getLocalFolder() {
		return localFolder;
	}

	public void setLocalFolder(LocalFolder localFolder) {
		this.localFolder = localFolder;
	}

	public int getDataMode() {
		return dataMode;
	}

	public void setDataMode(int dataMode) {
		this.dataMode = dataMode;
	}
	
	public List<LocalEnvelope> getLocalEnvelopes() {
		return localEnvelopes;
	}

	public int getSizeOfLocalEnvelopes(){
		return this.localEnvelopes == null ? 0 : this.localEnvelopes.size();
	}
	
	public void setLocalEnvelopes(List<LocalEnvelope> localEnvelopes) {
		System.out.println("setLocalEnvelopes called..."+(localEnvelopes == null ? 0 : localEnvelopes.size()));
		// Stores the given list itself, which may be null; the size getters and initEnvelopeList
		// cope with that.
		this.localEnvelopes = localEnvelopes;
	}
	
	
	public void addLocalEnvelopes(List<LocalEnvelope> localEnvelopes){
		System.out.println("addLocalEnvelopes called..."+(localEnvelopes == null ? 0 : localEnvelopes.size()));
		if(localEnvelopes == null || localEnvelopes.size() <= 0)
			return;
		initEnvelopeList();
		for(LocalEnvelope envelope : localEnvelopes){
			// Remove-then-add swaps an equal envelope for the new instance, and the sort below
			// restores the order.
			this.localEnvelopes.remove(envelope);
			this.localEnvelopes.add(envelope);
		}
		Collections.sort(this.localEnvelopes);
	}
	
	public void removeLocalEnvelope(LocalEnvelope localEnvelope){
		if(localEnvelope == null)return;
		initEnvelopeList();
		System.out.println("before delete:"+localEnvelopes.size()+"/"+searchLocalEnvelopes.size());
		// Deleting from both lists keeps a removed message from staying in the search results.
		localEnvelopes.remove(localEnvelope);
		searchLocalEnvelopes.remove(localEnvelope);
		System.out.println("after delete:"+localEnvelopes.size()+"/"+searchLocalEnvelopes.size());
	}
	

	public List<LocalEnvelope> getSearchLocalEnvelopes() {
		return searchLocalEnvelopes;
	}
	

	public int getSizeOfSearchLocalEnvelopes(){
		return this.searchLocalEnvelopes == null ? 0 : this.searchLocalEnvelopes.size();
	}
	
	
	public void setSearchLocalEnvelopes(List<LocalEnvelope> searchLocalEnvelopes) {
		this.searchLocalEnvelopes = searchLocalEnvelopes;
	}
	
	public void addSearchLocalEnvelopes(List<LocalEnvelope> searchLocalEnvelopes){
		if(searchLocalEnvelopes == null || searchLocalEnvelopes.size() <= 0)
			return;
		initEnvelopeList();
		for(LocalEnvelope envelope : searchLocalEnvelopes){
			this.searchLocalEnvelopes.remove(envelope);
			this.searchLocalEnvelopes.add(envelope);
		}
		Collections.sort(this.searchLocalEnvelopes);
	}
	
	/**
	 * Recreates lists that a setter left null so that add and remove can use them.
	 */
	private void initEnvelopeList(){
		if(localEnvelopes == null)
			localEnvelopes = new ArrayList<LocalEnvelope>();
		if(searchLocalEnvelopes == null)
			searchLocalEnvelopes = new ArrayList<LocalEnvelope>();
	}
	
	public LocalEnvelope getFocusLocalEnvelope() {
		return focusLocalEnvelope;
	}

	public void setFocusLocalEnvelope(LocalEnvelope focusLocalEnvelope) {
		this.focusLocalEnvelope = focusLocalEnvelope;
	}

	public Message getFocusMessage() {
		return focusMessage;
	}

	public void setFocusMessage(Message focusMessage) {
		this.focusMessage = focusMessage;
	}

	public LocalMessage getFocusLocalMessage() {
		return focusLocalMessage;
	}

	public void setFocusLocalMessage(LocalMessage focusLocalMessage) {
		this.focusLocalMessage = focusLocalMessage;
	}

	public String getFolderName(){
		// Null when no LocalFolder is selected.
		if(localFolder == null)return null;
		return localFolder.getName();
	}
	
}
