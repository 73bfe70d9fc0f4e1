/*
 * Stand-in for the MotoConnect client API's service connection
 * (com.motorola.motoconnect.api.MCServiceConnection). The user is always signed in and set up.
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

    public boolean isAuthenticated() {
        return true;
    }

    public boolean isUserSetup() throws MCException {
        return true;
    }

    /** contentIntent is what the queue's download notification opens. */
    public void setupTransferQueue(String queueName, String clientTag, PendingIntent contentIntent,
            boolean flag) {
        TransferManager.setContentIntent(queueName, contentIntent);
    }
}
