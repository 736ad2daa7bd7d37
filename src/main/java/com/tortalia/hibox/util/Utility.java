/*
 * Static helpers used across the app: wiping stored account data and preferences, checking and
 * logging network state, showing dialogs and toasts, building Handler messages, mapping
 * address-book type codes to labels, reading the time zone offset, decoding downsampled images and
 * deleting files recursively. The two showMessage overloads and cancelToast share one static toast
 * field, so cancelling only reaches the most recent toast. setImage and getImageDrawable compute
 * the sample size the same way: a bounds-only decode, then a full decode.
 */
package com.tortalia.hibox.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.dao.AccountDao;
import com.tortalia.hibox.service.connection.HiboxRefreshServiceConnection;
import com.tortalia.util.ValidationUtility;

import java.io.File;
import java.util.TimeZone;

public class Utility {
	private static final String TAG ="Utility";	

	/**
	 * Replaced by each showMessage call, so it always refers to the latest toast from this class.
	 */
	private static Toast toast;

	public static synchronized void writeDebugMessageToFile(String logName,String logContent){
	}

	public static void clearData(Context context){
		Log.d(TAG, "clearData");
		//PAB
		new AccountDao(context).clearData();
		// Clears the account DAO first, then empties the "pab", "login" and "inbox" preference
		// files. commit writes synchronously, so all three are stored empty when the method
		// returns.
		SharedPreferences sharedPreferences = context.getSharedPreferences("pab", Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.clear();
		edit.commit();
		//login
		sharedPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		edit = sharedPreferences.edit();
		edit.clear();
		edit.commit();
		//inbox
		sharedPreferences = context.getSharedPreferences("inbox", Context.MODE_PRIVATE);
		edit = sharedPreferences.edit();
		edit.clear();
		edit.commit();
	}

	public static void sendExceptionMail(Throwable e,String appName){

	}

	public static void appendDebugLog(StringBuilder message,String throwableMessage){
	}
	public static void writeLogToFile(StringBuilder content,String fileName){
	}

	public static void monitorInternet(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only logs each network's type, subtype, detailed state, roaming flag and state; it
		// changes nothing and returns nothing.
		NetworkInfo[] netWorkInfoArr = cm.getAllNetworkInfo();
		for(NetworkInfo info:netWorkInfoArr){
			Log.d(TAG, "===>info::"+info.getTypeName()+"=="+info.getSubtypeName()+"=="+info.getDetailedState().name()+"=="+info.isRoaming()+"=="+info.getState().name());
		}
	}

	public static boolean haveInternet(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network counts as offline; otherwise the network must be both connected and
		// available.
		if(info==null){
			return false;
		}
		return info.isConnected() && info.isAvailable();
	}

	public static void showDialog(Context context, int titleResourceId, int messageResourceId,Object... messageArgus){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A title id of zero or less skips the title. The message id is formatted with
		// messageArgus, and the confirm button's null listener just dismisses the dialog.
		if(titleResourceId>0){
			builder.setTitle(context.getString(titleResourceId));
		}
		builder.setMessage(context.getString(messageResourceId,messageArgus));
		builder.setPositiveButton(context.getString(R.string.confirm), null);
		builder.show();
	}

	public static void showMessage(Context context, int messageResourceId,Object... messageArgus){
		toast = Toast.makeText(context,context.getString(messageResourceId,messageArgus), Toast.LENGTH_LONG);
		toast.show();
	}

	public static void showMessage(Context context,String message){
		toast = Toast.makeText(context,message,Toast.LENGTH_LONG);
		toast.show();
	}

	public static void cancelToast(){
		// Only the last toast shown through this class is cancelled; earlier ones were already
		// replaced in the field.
		if(toast!=null){
			toast.cancel();
		}
	}

	public static BitmapFactory.Options getBitmapFactoryOptions(Long fileSize){
		Log.d(TAG, "size="+fileSize);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Larger files get coarser sampling. For example, 250000 gives 32, which decodes at about
		// 1/32 of the width and height. fileSize is unboxed here, so it must not be null.
		if(fileSize>=400000){
			options.inSampleSize = 64;
		}else if(fileSize>=200000){
			options.inSampleSize = 32;
		}else if(fileSize>=20000){
			options.inSampleSize = 16;
		}else if(fileSize>=2000){
			options.inSampleSize = 8;
		}else {
			options.inSampleSize = 4;
		}
		return options;
	}

	public static Message buildMessage(Handler handler,String result,int code, int...args){
		Message message = null;
		// With a handler, the message comes from its pool and is targeted at it. Without one, it
		// is a plain Message with no target. The result goes into the data bundle under "result".
		// Only the first two args are used, and missing ones leave arg1 and arg2 at 0.
		if (handler!=null) {
			message = handler.obtainMessage(code);
		}else{
			message = new Message();
			message.what = code;
		}
		if(result!=null){
			message.getData().putString("result", result);
		}
		if (args!=null) {
			if (args.length>=1) {
				message.arg1 = args[0];
			}
			if(args.length>=2){
				message.arg2 = args[1];
			}
		}
		return message;
	}
	public static Message buildMessage(int code,int... args){
		// Same as the overload above, but with no target and no bundle entry.
		Message message = new Message();
		message.what = code;
		if (args!=null) {
			if (args.length>=1) {
				message.arg1 = args[0];
			}
			if(args.length>=2){
				message.arg2 = args[1];
			}
		}
		return message;
	}
	public static boolean isRefreshServiceActive(HiboxRefreshServiceConnection serviceConnection){

		// Active needs a connection, a bound service on it, and a logged-in state reported by
		// MainActivity.
		return serviceConnection!=null&&serviceConnection.getHiboxRefreshService()!=null&&MainActivity.isLogin();

	}

	public static String getPabTypeDisplayString(Context context,String type){
		String displayTypeString = "";
		// Known codes match case-insensitively, so "WORK" gives the work label. Unknown codes come
		// back unchanged, such as "Other", and empty input gives "".
		if(ValidationUtility.isEmpty(type)){
			return displayTypeString;
		}
		if(type.equalsIgnoreCase("master")){
			return context.getString(R.string.master);
		}

		if (type.equalsIgnoreCase("work")) {
			return context.getString(R.string.work);
		}

		if (type.equalsIgnoreCase("home")) {
			return context.getString(R.string.home);
		}
		if (type.equalsIgnoreCase("mobile")) {
			return context.getString(R.string.mobile);
		}
		if(type.equalsIgnoreCase("workfax")){
			return context.getString(R.string.work_fax);
		}
		return type;
	}

	public static int getTimeZoneOffset(){

		TimeZone timeZone = TimeZone.getDefault();
		int rawOffset = timeZone.getRawOffset();
		// Integer division truncates toward zero and ignores daylight saving. +5:30 (19800000 ms)
		// gives 5, and -3:30 (-12600000 ms) gives -3.
		rawOffset = rawOffset/3600000;

		return rawOffset;
	}

	/**
	 * Decodes the image at path, downsampled by a power of two to fit a 4:3 box of the given height,
	 * into imageView.
	 */
	public static void setImage(Context context,ImageView imageView,String path,int height){
		// With no usable height, the box is 32x32. Otherwise it is a 4:3 box of that height.
		int maxWidth = 32;
		int maxHeight = 32;
		if(height>0){
			maxWidth = height*4/3;
			maxHeight = height;
		}
		Bitmap bitmap = null;

		BitmapFactory.Options opt= new BitmapFactory.Options();
		opt.inSampleSize = 16;
		try {
			{
				try {
					// The first pass reads only the dimensions at full scale. outWidth and
					// outHeight are reset to 0 so that an unreadable file leaves them 0 and the
					// check below skips decoding.
					opt.inJustDecodeBounds = true;
					opt.outWidth = 0;
					opt.outHeight = 0;

					opt.inSampleSize = 1;

					File file = new File(path);
					BitmapFactory.decodeFile(file.getPath(), opt);

					if(opt.outWidth>0&&opt.outHeight>0){
						int thumbWidth = opt.outWidth;
						int thumbHeight = opt.outHeight;

						// Ceiling division, so the decoded image never exceeds the box. Example: a
						// 1000x750 file with height 120 gives a 160x120 box and ratios 7 and 7,
						// rounded below to 8, which decodes to about 125x94.
						int widthRatio = (thumbWidth + maxWidth -1)/maxWidth;//round up

						int heightRatio = (thumbHeight+maxHeight -1)/maxHeight ;//round up

						int sampleSize = Math.max(widthRatio, heightRatio);
						sampleSize = Math.max(sampleSize, 1);

						// Rounds up to the next power of two. Clearing the lowest set bit until
						// zero leaves the highest bit, which is then doubled: 12 goes to 8, then
						// to 16. Exact powers of two are kept as they are.
						if (sampleSize>1 && (sampleSize & (sampleSize-1)) !=0) {
							int sampleSizeTemp = sampleSize;
							while(true){
								sampleSizeTemp = sampleSizeTemp &(sampleSizeTemp-1);
								if(sampleSizeTemp==0)
									break;
								sampleSize = sampleSizeTemp;
							}
							sampleSize= sampleSize<<1;
						}
						opt.inSampleSize = sampleSize;
						// The second pass decodes pixels at the chosen size. A null bitmap leaves
						// the view's image unchanged.
						opt.inJustDecodeBounds = false;
						bitmap = BitmapFactory.decodeFile(file.getPath(), opt);


						if (bitmap != null) {
							BitmapDrawable drawable = new BitmapDrawable(context.getResources(),bitmap);
							imageView.setImageDrawable(drawable);
						}
					}
				} catch (Exception e) {
					// Exceptions are printed and swallowed, so a bad path leaves the view
					// unchanged rather than throwing.
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Uses the same box and sample-size steps as setImage, but returns the drawable. It returns
	 * null when the bounds are unreadable, decoding yields nothing or an exception is caught.
	 */
	public static Drawable getImageDrawable(Context context,String path,int height){
		int maxWidth = 32;
		int maxHeight = 32;
		if(height>0){
			maxWidth = height*4/3;
			maxHeight = height;
		}
		Bitmap bitmap = null;

		BitmapFactory.Options opt= new BitmapFactory.Options();
		opt.inSampleSize = 16;
		try {
			{
				try {
					opt.inJustDecodeBounds = true;
					opt.outWidth = 0;
					opt.outHeight = 0;

					opt.inSampleSize = 1;

					File file = new File(path);
					BitmapFactory.decodeFile(file.getPath(), opt);

					if(opt.outWidth>0&&opt.outHeight>0){
						int thumbWidth = opt.outWidth;
						int thumbHeight = opt.outHeight;

						int widthRatio = (thumbWidth + maxWidth -1)/maxWidth;//round up

						int heightRatio = (thumbHeight+maxHeight -1)/maxHeight ;//round up

						int sampleSize = Math.max(widthRatio, heightRatio);
						sampleSize = Math.max(sampleSize, 1);

						if (sampleSize>1 && (sampleSize & (sampleSize-1)) !=0) {
							int sampleSizeTemp = sampleSize;
							while(true){
								sampleSizeTemp = sampleSizeTemp &(sampleSizeTemp-1);
								if(sampleSizeTemp==0)
									break;
								sampleSize = sampleSizeTemp;
							}
							sampleSize= sampleSize<<1;
						}
						opt.inSampleSize = sampleSize;
						opt.inJustDecodeBounds = false;
						bitmap = BitmapFactory.decodeFile(file.getPath(), opt);


						if (bitmap != null) {
							BitmapDrawable drawable = new BitmapDrawable(context.getResources(),bitmap);
							return drawable;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean deleteDirectories(File fileOrDirectory){
		// Depth first: children are deleted before their directory, because File.delete fails on a
		// non-empty directory. The first failure returns false and leaves the remaining entries in
		// place.
		String[] list = fileOrDirectory.list();
		// list() is null for plain files
		if(list!=null){
			for(int i=0;i<list.length;i++){
				File temp = new File(fileOrDirectory, list[i]);
				if(!deleteDirectories(temp)){
					return false;
				}
			}
		}
		boolean deleteSuccess = fileOrDirectory.delete();
		return deleteSuccess;
	}
	public static void deleteCache(Context context) {
		try {
			File cacheFolder = context.getCacheDir();
			// Removes the cache directory itself as well as its contents. The boolean result is
			// ignored, and exceptions are only printed.
			if(cacheFolder!=null&&cacheFolder.isDirectory()){
				deleteDirectories(cacheFolder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
