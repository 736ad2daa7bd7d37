package com.tortalia.hibox.util.mimetype;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a MIME type table of the form
 * &lt;MimeTypes&gt;&lt;type extension=".pdf" mimetype="application/pdf"/&gt;...&lt;/MimeTypes&gt;.
 */
public class MimeTypeParser
{
	private static final String TAG_TYPE = "type";
	private static final String ATTR_EXTENSION = "extension";
	private static final String ATTR_MIMETYPE = "mimetype";

	public MimeTypeParser()
	{
	}

	/**
	 * Puts every type element into a new MimeTypes. Extensions are stored lower-case with their
	 * leading dot, the way MimeTypes.getMimeType looks them up.
	 */
	public MimeTypes fromXmlResource(XmlResourceParser parser) throws XmlPullParserException, IOException
	{
		MimeTypes mimeTypes = new MimeTypes();
		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if (eventType == XmlPullParser.START_TAG && TAG_TYPE.equals(parser.getName()))
			{
				String extension = parser.getAttributeValue(null, ATTR_EXTENSION);
				String mimeType = parser.getAttributeValue(null, ATTR_MIMETYPE);
				if (extension != null && mimeType != null)
				{
					mimeTypes.put(extension.toLowerCase(), mimeType);
				}
			}
			eventType = parser.next();
		}

		return mimeTypes;
	}
}
