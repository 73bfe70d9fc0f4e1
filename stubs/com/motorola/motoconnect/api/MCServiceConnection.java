/*
 * Stand-in for the MotoConnect client API's service connection
 * (com.motorola.motoconnect.api.MCServiceConnection). The user is signed in and set up, unless
 * the system property motoconnect.setup is false.
 * The context given is the one the transfer queues post their notifications with.
 */
package com.motorola.motoconnect.api;

import android.app.PendingIntent;
import android.content.Context;

public class MCServiceConnection {
    public interface MCServiceObserver {
        void onServiceConnected(boolean success);

        void onServiceDisconnected();
    }

    static Context sContext;

    public MCServiceConnection(Context context) {
        sContext = context;
    }

    static boolean setUp() {
        return !"false".equals(System.getProperty("motoconnect.setup"));
    }

    public boolean isAuthenticated() {
        return setUp();
    }

    public boolean isUserSetup() throws MCException {
        return setUp();
    }

    /** contentIntent is what the queue's download notification opens. */
    public void setupTransferQueue(String queueName, String clientTag, PendingIntent contentIntent,
            boolean flag) {
        TransferManager.setContentIntent(queueName, contentIntent);
    }
}
