package com.motorola.filemanager.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.webkit.MimeTypeMap;

import com.motorola.filemanager.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class to parse the vendor specific mime type definition and return
 * the mime type of a file, based on its filename.
 */
public class MimeTypeUtil {
    /**
     * Created on the first call and reused afterwards, so only the first caller's context is ever
     * used to load the table.
     */
    private volatile static MimeTypeUtil mInstance = null;

    private Map<String, String> mMimeTypes;

    private XmlPullParser mXpp;

    private Context mContext;

    public static final String TAG_MIMETYPES = "MimeTypes";

    public static final String TAG_TYPE = "type";

    public static final String ATTR_EXTENSION = "extension";

    public static final String ATTR_MIMETYPE = "mimetype";

    /**
     * Using getMimeType() function to get the mime Type
     */
    public static String getMimeType(Context context, String aFileName) {

        // TODO : Check for thread safety of the following condition.
        if (mInstance == null) {
            synchronized (MimeTypeUtil.class) {
                mInstance = new MimeTypeUtil(context);
            }
        }

        return mInstance == null ? null : mInstance.getMimeType(aFileName);

    }

    /**
     * Reads res/xml/mimetypes.xml once into a map from lowercased extension attribute to mime
     * type.
     */
    private MimeTypeUtil(Context context) {
        mContext = context;

        mMimeTypes = new HashMap<String, String>();

        mXpp = mContext.getResources().getXml(R.xml.mimetypes);

        if (mXpp != null) {
            int eventType = 0;
            try {
                eventType = mXpp.getEventType();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            String tag;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tag = mXpp.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals(TAG_MIMETYPES)) {
                        // root node of the listing, ignoring
                    } else if (tag.equals(TAG_TYPE)) {
                        String extension = mXpp.getAttributeValue(null,
                                ATTR_EXTENSION);
                        String mimetype = mXpp.getAttributeValue(null,
                                ATTR_MIMETYPE);
                        // A repeated extension overwrites the earlier entry, so the last one in
                        // the file wins.
                        mMimeTypes.put(extension.toLowerCase(), mimetype);
                    } else {
                        // unknown tag, ignoring
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (tag.equals(TAG_MIMETYPES)) {
                        // leaving root node.Ignoring
                    }
                }

                // Advances the parser; the loop stops only once END_DOCUMENT is reached.
                try {
                    eventType = mXpp.next();
                } catch (IOException e) {
                } catch (XmlPullParserException e) {
                }
            }
            ((XmlResourceParser) mXpp).close();
        }
    }

    /**
     * Get the mime type of a file. The platform MimeTypeMap is asked first;
     * otherwise the types defined in res/xml/mimetypes.xml are used.
     * 
     * @param aFileName : the file name whose type should be returned
     * @return : the mime type of the file
     */
    private String getMimeType(String aFileName) {

        String mime = null;

        if (aFileName == null) {
            return null;
        }
        String lowercaseExtension = "";
        // Only the last dot counts, so "a.tar.gz" gives ".gz"; a name without a dot gives an empty
        // key.
        int index = aFileName.lastIndexOf(".");
        if (index != -1) {
            // The key keeps its leading dot, so a file entry matches only if its extension
            // attribute is written with the dot, e.g. ".abc".
            lowercaseExtension = aFileName.substring(index).toLowerCase();
        }

        if (lowercaseExtension.length() > 0) {
            // MimeTypeMap takes the extension without the dot, hence substring(1).
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    lowercaseExtension.substring(1));
            if (mime != null) {
                return mime;
            }
        }

        // Also reached with an empty key when the name has no dot.
        mime = mMimeTypes.get(lowercaseExtension);
        if (mime == null) {
            // Any non-null name always gets a type, falling back to the generic binary type.
            mime = "application/octet-stream";
        }

        return mime;
    }

}
