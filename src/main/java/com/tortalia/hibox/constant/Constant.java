/*
 * Holds app-wide settings in static members: preference file names and keys, the database name,
 * date formats, storage directories, integer codes for services, restore modes, tasks, functions
 * and thread results, and time intervals in milliseconds. Three mutable static values (login
 * state, app version and the PAB refresh flag) are read and written through static accessors, so
 * every caller in the process sees the same value. The directories, formats and bitmap options are
 * built once, when the class is first loaded.
 */
package com.tortalia.hibox.constant;

import android.graphics.BitmapFactory;

import com.tortalia.hibox.util.FileUtility;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Constant {

    /**
     * These values live only in static fields, so they start again as false or null whenever the
     * process restarts and are not persisted by this class.
     */
    private static boolean isLogin;
    private static String appVersion;
    private static boolean refreshingPAB;

    public static final boolean IS_DEBUG = false;

    public static final String LOGIN_PREFERENCE = "login";
    public static final String LOGIN_ACCOUNT = "account";
    public static final String LOGIN_PASSWORD = "password";
    public static final String LOGIN_REMEMBER = "remember";
    public static final String LOGIN_IS_LOGOUT = "isLogout";

    public static final String INBOX_PREFERENCE = "inbox";
    public static final String INBOX_UIDNEXT = "uidNext";

    public static final String PAB_PREFERENCE = "pab";
    public static final String PAB_REFRESH_TIME = "refresh_time";

    public static final String DB_NAME = "hibox_db";

    public static final int PAB_CONTACT_PAGE_SIZE = 50;

    public static final String INTENT_FILTER_MAIN_PAB = "pab.main";
    public static final String INTENT_FILTER_CONTACT_PICKER = "contact.picker";
    public static final String INTENT_FILTER_ATTACHMENT_PICKER = "attachment.picker";

    /**
     * Uses a two-digit year, a 12-hour hour field (hh) and the am/pm marker (a), with symbols from
     * the default locale at class load.
     */
    public static final DateFormat REFRESH_DATE_FORMAT = new SimpleDateFormat("yy/MM/dd a hh:mm");
    public static final DateFormat ENVELOPE_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
    public static final DateFormat ENVELOPE_TIME_FORMAT = new SimpleDateFormat("a hh:mm");

    /**
     * Full date style with short time style, taken from the default locale when the class loads.
     */
    public static final DateFormat MESSAGE_DATE_FORMAT = DateFormat.getDateTimeInstance(
            DateFormat.FULL, DateFormat.SHORT);

    /**
     * Built once at class initialisation, so the storage root is fixed for the life of the
     * process; the path ends in a separator so file names can be appended directly.
     */
    public static final String CACHE_DIR = FileUtility.getSDCardRoot() + "hiBox"
            + File.separator + "cache" + File.separator;

    /**
     * Also ends in a separator, and CACHE_DIR is the cache folder inside it.
     */
    public static final String LOG_DIR = FileUtility.getSDCardRoot() + "hiBox" + File.separator;

    public static final int SERVICE_HIBOX_REFRESH = 1;

    public static final int SERVICE_HIBOX = 2;

    /**
     * Restore modes reuse the numbers 1 to 3, as the TASK_ and FUNCTION_ groups do, so a bare int
     * has meaning only together with the group it came from.
     */
    public static final int RESTORE_ALL = 1;

    public static final int RESTORE_FROM_FIRST = 2;

    public static final int RESTORE_BY_RANGE = 3;

    public static final int TASK_LOGIN = 1;

    public static final int TASK_REFRESH_MAIL = 2;

    public static final int TASK_REFRESH_PAB = 3;

    public static final int TASK_REFRESH_CALENDAR = 4;

    public static final int TASK_BACKUP_MAIL = 5;

    public static final int TASK_DELETE_MAIL = 6;

    public static final int TASK_CHECK_NEW_MESSAGE = 7;

    public static final int TASK_CHECK_EVENT_NOTIFY = 8;

    public static final int TASK_LOAD_EVENT = 9;

    public static final int TASK_EDIT_EVENT = 10;

    public static final int TASK_SYNC_MOBILE_PAB = 11;

    public static final int FUNCTION_ADD = 1;

    public static final int FUNCTION_MODIFY = 2;

    public static final int FUNCTION_DELETE = 3;

    /**
     * Thread process codes start at 21 and image codes at 101, so their numbers differ from the
     * task codes 1 to 11 and the result codes 1 to 4.
     */
    public static final int THREAD_PROCESS_SEARCH = 21;

    public static final int THREAD_PROCESS_LOAD = 22;

    public static final int THREAD_PROCESS_LOADMORE = 23;

    public static final int THREAD_PROCESS_SEND_MAIL = 24;

    public static final int THREAD_RESULT_SUCCESS = 1;

    public static final int THREAD_RESULT_FAIL = 2;

    public static final int THREAD_RESULT_WAIT = 3;

    public static final int THREAD_RESULT_NO_SOURCE_MESSAGE = 4;

    public static final int PROGRESS_IMAGE_LOADER = 101;

    public static final int THREAD_IMAGE_LOADED = 102;

    /**
     * Milliseconds: 5 * 60 * 1000 = 300000, five minutes; the int product fits easily before it is
     * widened to long.
     */
    public static final long CHECK_NEW_MAIL_INTERVAL = 5 * 60 * 1000;

    public static final long WAIT_LOGIN_INTERVAL = 10 * 60 * 1000;

    public static final long LOGIN_RETRY_INTERVAL = 2 * 60 * 1000;

    public static final long NO_NETWORK_IDLE_TIME = 5 * 60 * 1000;

    public static boolean isLogin() {
        return isLogin;
    }

    public static void setLogin(boolean isLogin) {
        Constant.isLogin = isLogin;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    /**
     * Concatenating an empty string turns a null argument into the text "null", so once this
     * setter has run, getAppVersion returns non-null text.
     */
    public static void setAppVersion(String appVersion) {
        Constant.appVersion = appVersion + "";
    }

    public static boolean isRefreshingPAB() {
        return refreshingPAB;
    }

    public static void setRefreshingPAB(boolean refreshingPAB) {
        Constant.refreshingPAB = refreshingPAB;
    }

    /**
     * One shared options object; an inSampleSize of 4 makes decodes that use it return a quarter
     * of the width and height, one sixteenth of the pixels.
     */
    public static final BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();

    static {
        bitmapFactoryOptions.inSampleSize = 4;
    }
}
