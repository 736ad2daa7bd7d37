package com.tortalia.model;

import java.io.File;

/**
 * One row of the directory selector: a directory (type 1) or a file (type 2).
 */
public class DirectoryEntity {
	private int type;
	private String fullName;
	private String name;
	private String parentPath;

	/**
	 * The name defaults to the last segment of the path.
	 */
	public DirectoryEntity(int type, String fullPath) {
		this.type = type;
		this.fullName = fullPath;
		if (fullPath != null) {
			this.name = fullPath.substring(fullPath.lastIndexOf(File.separator) + 1);
		}
	}

	public int getType() {
		return type;
	}

	public String getFullName() {
		return fullName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}
}
