package com.tortalia.model;

import java.io.File;
import java.io.Serializable;

/**
 * A local file to be sent with a new mail. fileName is the file's path, name is what the recipient
 * sees. Kept inside a Draft, so it is Serializable.
 */
public class Attachment implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private String name;

	/**
	 * The name is the last segment of the path, e.g. "/sdcard/music/a.mp3" gives "a.mp3".
	 */
	public Attachment(String fileName) {
		this(fileName, fileName.substring(fileName.lastIndexOf(File.separator) + 1));
	}

	public Attachment(String fileName, String name) {
		this.fileName = fileName;
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "Attachment [fileName=" + fileName + ", name=" + name + "]";
	}
}
