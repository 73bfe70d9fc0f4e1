/*
 * Runs MimeTypeUtil.getMimeType under Robolectric on three names, one for each source its answer
 * can come from, with extensions in upper or mixed case.
 */
package com.motorola.filemanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MimeTypeUtilTest {

    /** The platform map answers first; res/xml/mimetypes.xml fills in what it lacks. */
    @Test
    public void platformTypeThenXmlTypeThenBinary() {
        Context context = RuntimeEnvironment.getApplication();
        // The uppercase extension still matches, so the lookup ignores case, and text/rtf shows
        // that the platform answer wins over the xml entry.
        assertEquals("text/rtf", MimeTypeUtil.getMimeType(context, "letter.RTF")); // the xml says application/rtf
        // Guards the next check: midi must be absent from the platform map for the xml to be the
        // source.
        assertNull(MimeTypeMap.getSingleton().getMimeTypeFromExtension("midi"));
        assertEquals("audio/midi", MimeTypeUtil.getMimeType(context, "Tune.MIDI"));
        // A name with no extension falls through to the binary default.
        assertEquals("application/octet-stream", MimeTypeUtil.getMimeType(context, "README"));
    }
}
