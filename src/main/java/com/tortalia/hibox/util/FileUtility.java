/*
 * Helpers for files on external storage and for storing serialized objects in files. The SD
 * methods take paths relative to SDCardRoot, which is read once when the class loads.
 * writeObjectsToFile writes a stream header followed by the objects. appendObjectsToFile calls it
 * for a new file, and otherwise appends objects without a header, so that one ObjectInputStream in
 * readObjectsFromFile can read the whole file back. getImageFiles and getMusicFiles walk the whole
 * card recursively and match extensions against comma-delimited lists.
 */
package com.tortalia.hibox.util;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 文件工具类
 * </p>
 * 
 */
public class FileUtility
{
	// SD卡的路径
	private static String SDCardRoot = Environment.getExternalStorageDirectory() + File.separator;

	// 图片文件类型
	private static final String FILE_TYPE_IMAGE = ",jpg,gif,png,jpeg,bmp,";

	// 音乐文件类型
	private static final String FILE_TYPE_MUSIC = ",mp3,";

	/**
	 * 
	 * @return SD卡根路径
	 */
	public static String getSDCardRoot()
	{
		// The root already ends with a separator, so the paths passed in should not start with
		// one.
		return SDCardRoot;
	}

	/**
	 * 在SD卡上创建文件
	 * 
	 * @throws IOException
	 */
	public static File createFileInSDCard(String path, String fileName) throws IOException
	{
		// The result of createNewFile is ignored, so the File is returned whether it was just
		// created or already existed. The call can throw IOException when the directory is
		// missing.
		File file = new File(SDCardRoot + path + File.separator + fileName);
		file.createNewFile();
		return file;
	}

	/**
	 * 在SD上创建目录
	 */
	public static File createDirInSDCard(String path)
	{
		File dir = new File(SDCardRoot + path);
		// mkdir creates only the last path level, and the File is returned even if creation
		// failed.
		dir.mkdir();
		return dir;
	}

	/**
	 * 判断SD卡上的文件是否存在
	 */
	public static boolean isFileExistInSDCard(String path, String fileName)
	{
		File file = new File(SDCardRoot + path + File.separator + fileName);
		return file.exists();
	}

	/**
	 * 将一个InputStream里面的数据写入到SD卡中
	 */
	public static File write2SDFromInput(String path, String fileName, InputStream input)
	{
		OutputStream output = null;
		File file = null;
		try
		{
			// Returns null when creating the file or copying into it failed; a partial copy is
			// deleted.
			createDirInSDCard(path);
			file = createFileInSDCard(path, fileName);
			output = new FileOutputStream(file);
			// Copies in 4 KB chunks until the end of input. The input stream is not closed here;
			// the caller closes it.
			byte buffer[] = new byte[4 * 1024];
			int temp;
			while ((temp = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, temp);
			}
			output.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (file != null)
			{
				file.delete();
				file = null;
			}
		}
		finally
		{
			try
			{
				output.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return file;
	}

	/**
	 * 将一组对象写入文件
	 * 
	 * @param objList
	 * @param path
	 */
	public static void writeObjectsToFile(List<? extends Object> objList, String path)
	{
		File file = new File(path);

		try
		{
			// A new FileOutputStream truncates any existing file. An object that is not
			// Serializable raises an IOException, which is printed after the preceding objects
			// have been written.
			ObjectOutputStream oo = new ObjectOutputStream(new FileOutputStream(file));

			for (Object obj : objList)
			{
				oo.writeObject(obj);
			}

			oo.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 从文件中读取对象
	 * 
	 * @param path
	 * @return
	 * @throws FileNotFoundException 
	 */
	public static List<Object> readObjectsFromFile(String path) throws FileNotFoundException
	{
		// Only a missing file is thrown to the caller. Any other read error is printed, and the
		// objects read up to that point are returned.
		File file = new File(path);
		if(!file.exists())
		{
			throw new FileNotFoundException();
		}
		
		List<Object> objList = new ArrayList<Object>();
		
		try
		{
			FileInputStream fis = new FileInputStream(file);
			
			ObjectInputStream oi = new ObjectInputStream(fis);

			// Objects are read until the underlying file stream reports no bytes left.
			while(fis.available() > 0)
			{
				Object object = oi.readObject();
				objList.add(object);
			}

			oi.close();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return objList;
	}

	/**
	 * 将一个对象追加到文件中
	 * 
	 * @param obj
	 * @param path
	 */
	public static void appendObjectToFile(Object obj, String path)
	{
		List<Object> objList = new ArrayList<Object>();
		objList.add(obj);
		appendObjectsToFile(objList, path);
	}

	/**
	 * 将一组对象追加到文件中
	 * 
	 * @param objList
	 * @param path
	 */
	public static void appendObjectsToFile(List<? extends Object> objList, String path)
	{
		File file = new File(path);
		if(!file.exists())
		{
			writeObjectsToFile(objList, path);
		}
		else
		{
		
			try
			{
				// ObjectInputStream accepts a header only at the start of a stream, so the
				// appended objects are written without one to continue the existing stream.
				ObjectOutputStream oo = new ObjectOutputStream(new FileOutputStream(file, true))
				{
					@Override
					protected void writeStreamHeader() throws IOException
					{
						// 不写文件头，否则能合并文件，但无法读出
					}
				};
	
				for (Object obj : objList)
				{
					oo.writeObject(obj);
				}
	
				oo.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取所有图片文件路径
	 * 
	 * @return
	 */
	public static List<String> getImageFiles()
	{
		List<String> list = new ArrayList<String>();
		loadFile(getSDCardRoot(), list, FILE_TYPE_IMAGE);
		return list;
	}

	/**
	 * 获取所有音乐文件路径
	 * 
	 * @return
	 */
	public static List<String> getMusicFiles()
	{
		List<String> list = new ArrayList<String>();
		loadFile(getSDCardRoot(), list, FILE_TYPE_MUSIC);
		return list;
	}

	/**
	 * 递归加载指定类型的文件列表
	 * 
	 * @param path
	 * @param list
	 * @param fileType
	 */
	private static void loadFile(String path, List<String> list, String fileType)
	{
		// Recurses into every readable directory and adds readable files whose extension matches.
		// Unreadable entries are skipped.
		File file = new File(path);
		File[] files = file.listFiles();
		// null when the folder is not mounted or cannot be listed: it adds no files
		if (files == null)
		{
			return;
		}

		for (File f : files)
		{
			if (f.canRead())
			{
				if (f.isDirectory())
				{
					loadFile(f.getPath(), list, fileType);
				}
				else
				{
					if (isMatchFileType(f.getPath(), fileType))
					{
						list.add(f.getPath());
					}
				}
			}
		}
	}

	/**
	 * 判断文件是否为指定类型
	 * 
	 * @param path
	 * @param fileType
	 */
	private static boolean isMatchFileType(String path, String fileType)
	{
		// Takes the text after the last dot, lowercases it and wraps it in commas. "/a/Photo.JPG"
		// gives ",jpg,", which is found in the image list, while the commas keep "jp" from
		// matching. A name with no dot uses the whole path.
		String tempFileName = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
		return (fileType.indexOf("," + tempFileName + ",") >= 0);
	}

	public static String getShortName(String filePath)
	{
		if (filePath == null)
		{
			return filePath;
		}
		// A path with no separator is returned whole.
		return filePath.substring(filePath.lastIndexOf(File.separator) + 1);
	}

	public static String getExtension(String filePath)
	{
		if (filePath == null)
		{
			return "";
		}
		// The extension keeps its dot, so "a/b.tar.gz" gives ".gz". A name with no dot gives "".
		int index = filePath.lastIndexOf(".");
		if (index >= 0)
		{
			return filePath.substring(index);
		}
		else
		{
			return "";
		}
	}

	public static Uri getUri(File file)
	{
		if (file != null)
		{
			return Uri.fromFile(file);
		}
		return null;
	}

	public static File getFile(String curDir, String fileName)
	{
		String separator = "/";
		// Adds a "/" only when curDir lacks one, so "/sdcard/" and "x" give "/sdcard/x". A null
		// curDir throws.
		if (curDir.endsWith("/"))
		{
			separator = "";
		}
		File clickedFile = new File(curDir + separator + fileName);
		return clickedFile;
	}

	public static File getFile(File curDir, String fileName)
	{
		return getFile(curDir.getAbsolutePath(), fileName);
	}
}
