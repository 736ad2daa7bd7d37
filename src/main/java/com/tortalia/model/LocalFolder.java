package com.tortalia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One node of the mail folder tree, with its counts. The synthetic root has a null full name.
 */
public class LocalFolder implements Node, Serializable {
	private int level;
	private String name;
	private String fullName;
	private int messageCount;
	private int unreadMessageCount;
	private LocalFolder parent;
	private List<LocalFolder> childs;

	public LocalFolder(int level, String name) {
		this.level = level;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	@Override
	public int getLevel() {
		return level;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}

	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}

	public void setUnreadMessageCount(int unreadMessageCount) {
		this.unreadMessageCount = unreadMessageCount;
	}

	@Override
	public LocalFolder getParent() {
		return parent;
	}

	public void setParent(LocalFolder parent) {
		this.parent = parent;
	}

	/**
	 * Null when the folder has no children.
	 */
	@Override
	public List<LocalFolder> getChilds() {
		return childs;
	}

	/**
	 * Creates the child list on first use; it does not set the child's parent.
	 */
	public void addChild(LocalFolder localFolder) {
		if (null == childs) {
			childs = new ArrayList<LocalFolder>();
		}
		childs.add(localFolder);
	}

	/**
	 * Returns this folder first, then its descendants in pre-order. The list is new, but it holds
	 * the same folder objects.
	 */
	public List<LocalFolder> toList() {
		ArrayList<LocalFolder> result = new ArrayList<LocalFolder>();
		buildList(this, result);
		return result;
	}

	private void buildList(LocalFolder localFolder, List<LocalFolder> list) {
		if (null == localFolder) {
			return;
		}
		list.add(localFolder);
		List<LocalFolder> childs = localFolder.getChilds();
		if (null != childs) {
			for (LocalFolder tmp : childs) {
				buildList(tmp, list);
			}
		}
	}

	@Override
	public String toString() {
		return "LocalFolder [level=" + level + ", name=" + name + ", fullName=" + fullName + ", messageCount="
				+ messageCount + ", unreadMessageCount=" + unreadMessageCount + "]";
	}
}
