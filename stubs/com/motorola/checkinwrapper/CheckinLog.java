/*
 * Stand-in for Motorola's check-in wrapper (com.motorola.checkinwrapper.CheckinLog), which is not
 * available off Motorola devices. It only logs the event it is given.
 */
package com.motorola.checkinwrapper;

import android.content.ContentResolver;
import android.util.Log;

public class CheckinLog {
    public static void logEvent(ContentResolver cr, String tag, String event) {
        Log.i("CheckinLog", tag + " " + event);
    }
}
