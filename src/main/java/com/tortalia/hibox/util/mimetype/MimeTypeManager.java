/*
 * Lazily creates one shared instance that parses the app's mimetypes XML resource into a MimeTypes
 * table when it is built, then answers file-name lookups from that table. Parse errors are logged
 * and rethrown as RuntimeException, so the constructor and getInstance fail instead of returning
 * an instance without a table.
 */
package com.tortalia.hibox.util.mimetype;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.tortalia.hibox.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class defines the methods to operate MIME types.
 */
public class MimeTypeManager
{
    private static MimeTypeManager mimeTypeManager = null;
    private MimeTypes mimeTypes;
    private Context context;
    private static final String TAG = "MimeTypeManager";
    
    private MimeTypeManager(Context ctx)
    {
        this.context = ctx;
        this.initMimeTypes();
    }
    
    private void initMimeTypes()
    {
        MimeTypeParser mimeTypeParser = new MimeTypeParser();
        XmlResourceParser parser = this.context.getResources().getXml(R.xml.mimetypes);
        
        try
        {
        	this.mimeTypes = mimeTypeParser.fromXmlResource(parser);
        }
        catch (XmlPullParserException e)
        {
            Log.e(TAG, "PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        }
        catch (IOException e)
        {
        	Log.e(TAG, "PreselectedChannelsActivity: IOException", e);
        	throw new RuntimeException("PreselectedChannelsActivity: IOException");
        }
        finally
        {
            // Runs on success and on failure, so the parser is released before any
            // RuntimeException leaves.
            parser.close();
        }
    }
    
    /**
     * Get the instance of MimeTypeManager.
     * @param context
     * @return MimeTypeManager 
     */
    public static MimeTypeManager getInstance(Context context)
    {
        // Only the first call's context is kept; later calls ignore their argument.
        if (null == mimeTypeManager)
        {
            mimeTypeManager =  new MimeTypeManager(context);
        }
        
        return mimeTypeManager;
    }
    
    /**
     * Get MIME type from file name.
     * @param fileName String
     * @return String MIME type
     */
    public String getMimeType(String fileName)
    {
        // The table is set whenever construction succeeded.
        return this.mimeTypes.getMimeType(fileName);
    }
}
