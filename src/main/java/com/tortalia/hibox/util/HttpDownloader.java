package com.tortalia.hibox.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**   
 * <p>下载类 </p>
 *
 */
public class HttpDownloader {

	/** 成功 */
	public static final int DOWNLOAD_SUCCESS = 0;

	/** 失败 */
	public static final int DOWNLOAD_FAIL = -1;

	/** 已经存在 */
	public static final int FILE_EXIST = 1;

	/**
	 * 用统一资源定位器指定一个字串，下载文本数据
	 * 
	 * @param urlStr
	 */
	public static String download(String urlStr) {
		// The text comes back as sent, line breaks included. On failure (no connection, bad
		// address, error status) the error is printed and null is returned.
		BufferedReader reader = null;

		StringBuffer sb = new StringBuffer();

		try {
			URL url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

			// 将下载的字节读入到到本地缓存中
			reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

			// 将缓存中的内容追加到StringBuffer中
			char[] buffer = new char[4 * 1024];
			int read;
			while((read = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, read);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * 下载文件到SD卡上
	 */
	public static int downloadFile(String urlStr, String path, String fileName) {
		InputStream inputStream = null;
		File resultFile = null;
		try {
			// 判断文件是否已存在SD卡上
			if (FileUtility.isFileExistInSDCard(path, fileName)) {
				return FILE_EXIST;

			// 判断文件不存在
			} else {
				inputStream = getInputStreamFromUrl(urlStr);
				resultFile = FileUtility.write2SDFromInput(path, fileName, inputStream);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// No File is returned when the copy failed, so success means the whole file was written.
		if (resultFile == null) {
			return DOWNLOAD_FAIL;
		} else {
			return DOWNLOAD_SUCCESS;
		}
	}

	/**
	 * 用统一资源定位器指定一个字串，访问网络
	 * 
	 * @param urlStr
	 */
	public static InputStream getInputStreamFromUrl(String urlStr) throws MalformedURLException, IOException {
		// The caller owns the returned stream and must close it.
		URL url = new URL(urlStr);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		return urlConn.getInputStream();
	}
}
