package com.tortalia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;

/**
 * Stream helpers: Java serialization to and from byte arrays, Content-Type parsing and copying
 * streams to strings and files.
 */
public class StreamUtility {
	/**
	 * Used when a Content-Type names no charset or cannot be parsed.
	 */
	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Java serialization of the object. Returns null when it cannot be serialized.
	 */
	public static byte[] convertObjectToByteArray(Object obj) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bos.toByteArray();
	}

	/**
	 * Reverses convertObjectToByteArray. Returns null for null data or when the data cannot be
	 * read back, for example after the class changed.
	 */
	public static Object convertByteArrayToObject(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			Object obj = ois.readObject();
			ois.close();
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The "type/subtype" part of a Content-Type value, e.g. "text/html" for
	 * "text/html; charset=utf-8". Null stays null.
	 */
	public static String getMimeType(String contentType) {
		if (contentType == null) {
			return null;
		}
		int index = contentType.indexOf(';');
		if (index >= 0) {
			contentType = contentType.substring(0, index);
		}
		return contentType.trim();
	}

	/**
	 * The Java name of the charset parameter of a Content-Type value, or DEFAULT_CHARSET when
	 * there is none.
	 */
	public static String getCharset(String contentType) {
		String charset = null;
		if (contentType != null) {
			try {
				charset = new ContentType(contentType).getParameter("charset");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (charset == null || charset.trim().length() == 0) {
			return DEFAULT_CHARSET;
		}
		return MimeUtility.javaCharset(charset.trim());
	}

	/**
	 * Reads the whole stream as text in the given charset. The stream is read to its end but not
	 * closed.
	 */
	public static String streamToString(InputStream is, String charset) throws IOException {
		Reader reader = new InputStreamReader(is, charset);
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4 * 1024];
		int count;
		while ((count = reader.read(buffer)) != -1) {
			sb.append(buffer, 0, count);
		}
		return sb.toString();
	}

	/**
	 * Writes the stream to dir/fileName, creating dir first. An existing file is overwritten.
	 * Returns the file, or null when the stream is null or writing failed.
	 */
	public static File streamToFile(InputStream is, String dir, String fileName) {
		if (is == null) {
			return null;
		}
		File directory = new File(dir);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		File file = new File(directory, fileName);
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];
			int count;
			while ((count = is.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	/**
	 * The whole content of the file. Returns null when it cannot be read.
	 */
	public static byte[] getBytesFromFile(File file) {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4 * 1024];
			int count;
			while ((count = is.read(buffer)) != -1) {
				bos.write(buffer, 0, count);
			}
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
