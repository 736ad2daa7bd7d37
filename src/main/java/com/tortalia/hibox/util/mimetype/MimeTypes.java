package com.tortalia.hibox.util.mimetype;

import android.webkit.MimeTypeMap;

import com.tortalia.hibox.util.FileUtility;

import java.util.HashMap;
import java.util.Map;

/**
 * This class Store MIME types and provider method for retrieve MIME type.
 */
public class MimeTypes
{
    private Map<String, String> mMimeTypes = new HashMap<String, String>();

    /**
     * Put a mimetype to MIME types list.
     * @param extension file extension
     * @param mimeType MIME type
     */
    public void put(String extension, String mimeType)
    {
        mimeType = mimeType.toLowerCase();
        this.mMimeTypes.put(extension, mimeType);
    }

    /**
     * Get MIME type information via file extension.
     * @param filePath file name 
     * @return MIME type
     */
    public String getMimeType(String filePath)
    {
        String extension = FileUtility.getExtension(filePath);

        // An empty extension skips the platform lookup, which would fail on substring(1).
        if (extension.length() > 0)
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // substring(1) drops the first character, so the extension is expected with its
            // leading dot: ".pdf" is looked up as "pdf".
            String type = mime.getMimeTypeFromExtension(extension.substring(1));
            if (type != null)
            {
                return type;
            }
        }

        // put lowercases only the MIME type, so keys must already be stored lowercase to match
        // here.
        extension = extension.toLowerCase();
        String type = this.mMimeTypes.get(extension);

        if (type == null)
        {
            type = "*/*";
        }

        return type;
    }
}
