/*
 * Shows the computers the MotoConnect service reports in the owner's server list view.
 * requestServerInfo asks the service for them while the owner shows its loading dialog (messages
 * 503 and 504), updateServerList shows the computers of the last answer, and a tap on a computer
 * posts message 500 with the computer's ZumoFile to the owner's handler.
 */
package com.motorola.filemanager.motoconnect;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.motoconnect.api.FileListObserver;
import com.motorola.motoconnect.api.Files;
import com.motorola.motoconnect.api.MCException;
import com.zecter.api.parcelable.ZumoFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MotoConnectDeviceList implements AdapterView.OnItemClickListener {

    private static final String TAG = "MotoConnectDeviceList: ";

    private ListView mServerListView;

    private Activity mOwner;

    private Handler mHandler;

    private Files mFiles;

    /**
     * Server root nodes of the last answer, in name order; read and replaced on the UI thread.
     */
    private List<ZumoFile> mServers = new ArrayList<ZumoFile>();

    public MotoConnectDeviceList(ListView serverListView, Activity owner, Handler handler,
            Files files) {
        mServerListView = serverListView;
        mOwner = owner;
        mHandler = handler;
        mFiles = files;
        mServerListView.setOnItemClickListener(this);
    }

    /**
     * Asks the service for the computers (a listing without a folder); the answer arrives in
     * mServerListObserver.
     */
    public void requestServerInfo() {
        Message msg = Message.obtain(mHandler, MotoConnectManager.MESSAGE_MC_SHOW_LOADING_DIALOG);
        Bundle data = new Bundle();
        data.putInt(MotoConnectManager.PROGRESS_DIALOG_MODE,
                MotoConnectBaseActivity.PROGRESS_DIALOG_SCANNING_SERVER);
        msg.setData(data);
        msg.sendToTarget();
        try {
            mFiles.listAsync(null, mServerListObserver);
        } catch (MCException e) {
            FileManagerApp.log(TAG + "requestServerInfo: failed to ask for the computers", true);
            Message.obtain(mHandler, MotoConnectManager.MESSAGE_MC_HIDE_LOADING_DIALOG).sendToTarget();
        }
    }

    /**
     * May be called on any thread: the list is handed to the UI thread and the loading dialog is
     * closed through the handler.
     */
    private FileListObserver mServerListObserver = new FileListObserver() {
        @Override
        public void onResult(ZumoFile dir, final List<ZumoFile> results, boolean success) {
            if (success) {
                Collections.sort(results, new Comparator<ZumoFile>() {
                    public int compare(ZumoFile a, ZumoFile b) {
                        return a.getFileName().compareToIgnoreCase(b.getFileName());
                    }
                });
                mOwner.runOnUiThread(new Runnable() {
                    public void run() {
                        mServers = results;
                        updateServerList();
                    }
                });
            } else {
                FileManagerApp.log(TAG + "failed to get the computers", true);
            }
            Message.obtain(mHandler, MotoConnectManager.MESSAGE_MC_HIDE_LOADING_DIALOG).sendToTarget();
        }

        @Override
        public void onCancelled() {
            Message.obtain(mHandler, MotoConnectManager.MESSAGE_MC_HIDE_LOADING_DIALOG).sendToTarget();
        }
    };

    /**
     * Shows the names of the computers of the last answer.
     */
    public void updateServerList() {
        ArrayList<String> names = new ArrayList<String>();
        for (ZumoFile server : mServers) {
            names.add(server.getFileName());
        }
        mServerListView.setAdapter(new ArrayAdapter<String>(mOwner,
                android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Message.obtain(mHandler, MotoConnectManager.MESSAGE_LAUNCH_MC_EXPLORE, mServers.get(position))
                .sendToTarget();
    }
}
