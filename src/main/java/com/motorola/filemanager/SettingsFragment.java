/*
 * Shows the File Manager settings screen, backed by a named SharedPreferences file that other code
 * can open through the static getSharedPreferences helper. Clicking the legal info preference
 * starts a background thread that reads a raw HTML resource and posts a message with a status
 * code, plus the HTML on success, to a Handler built on the main thread in onCreate. That Handler
 * either shows the HTML in a WebView dialog or shows an error toast. onCreate must run before any
 * click so the Handler exists when a loader is started.
 */
package com.motorola.filemanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Both this and mActivity hold the same host activity, assigned in initVar.
     */
    private Context mContext = null;
    private MainFileManagerActivity mActivity = null;

    /**
     * Created on the main thread in onCreate and handed to each LicenseFileLoader, so loader
     * results are handled on the main thread.
     */
    private Handler mHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setSettingsPage and before the Handler below uses mActivity or mContext.
        initVar();

        if (mActivity != null) {
            mActivity.setSettingsPage(true);
        }

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1100: // show the legal info HTML dialog
                    // Skips the dialog or toast when the host activity is already finishing.
                    if (!mActivity.isFinishing()) {
                        // arg1 carries the loader status: 0 means msg.obj holds the HTML, and any
                        // other code (1 to 4) leads to the error toast.
                        if (msg.arg1 == 0) {
                            String html = (String) msg.obj;

                            WebView webView = new WebView(mActivity);
                            WebSettings settings = webView.getSettings();
                            if (settings != null) {
                                settings.setUseWideViewPort(true);
                            }
                            
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setCancelable(true)
                                   .setView(webView)
                                   .setTitle(2131361837);
                            
                            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                            // The dialog is created and shown only in onPageFinished, so it
                            // appears once the HTML has been loaded into the WebView.
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    AlertDialog dialog = builder.create();
                                    if (mActivity != null && dialog != null) {
                                        mActivity.showDialog(dialog);
                                    }
                                }
                            });
                        } else {
                            showError();
                        }
                    }
                    break;
                }
            }
        };
        
        // Set before addPreferencesFromResource so the preferences on this screen read and write
        // the same file that getSharedPreferences opens.
        getPreferenceManager().setSharedPreferencesName("com.android.filemanager_preferences");
        addPreferencesFromResource(2130968576);
    }

    private void initVar() {
        mContext = getActivity();
        mActivity = (MainFileManagerActivity) getActivity();
    }
    
    /**
     * Get the SharedPreferences instance associated with File Manager
     * @param context - The context creating SharedPreferences
     * @return SharedPreferences instance for File Manager
     */
    public static SharedPreferences getSharedPreferences (Context context) {
        return context.getSharedPreferences("com.android.filemanager_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        // Each click starts a new loader thread, so repeated clicks each post their own message
        // and can each show a dialog.
        if (preference.getKey().equals("preferences_legal_info")) {
            Thread thread = new Thread(new LicenseFileLoader(mHandler));
            thread.start();
        }

        // The superclass is still called so the default click handling also runs.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void showError() {
        Toast.makeText(mContext, 2131361838, Toast.LENGTH_LONG)
             .show();
    }

    /**
     * An inner class, so run() can reach the enclosing fragment's mActivity to open the raw
     * resource.
     */
    private class LicenseFileLoader implements Runnable {

        private Handler mHandler = null;

        public LicenseFileLoader (Handler handler) {
            mHandler = handler;
        }

        @Override
        public void run() {
            // 0 = success, 1 = file not found, 2 = read error, 3 = empty file, 4 = out of memory
            int status = 0;

            InputStreamReader inputReader = null;
            StringBuilder strBuilder = new StringBuilder(2048);

            try {
                char[] data = new char[2048];
                inputReader = new InputStreamReader (mActivity.getResources()
                                                              .openRawResource(2131034113));
                
                int count = 0;
                // read returns -1 at the end of the stream, which ends the loop; for example, a
                // 5000-character file is appended as 2048, then 2048, then 904 characters.
                while ((count = inputReader.read(data)) >= 0) {
                    strBuilder.append(data, 0, count);
                }
                
            } catch (OutOfMemoryError outOfMemoryError) {
                FileManagerApp.log("LicenseFileLoader: Out of memory", true);
                // The handler shows the error toast on the main thread; this thread has no looper.
                status = 4;
            } catch (FileNotFoundException fnfe) {
                FileManagerApp.log("LicenseFileLoader: License HTML file not found", true);
                status = 1;
            } catch (IOException ioe) {
                FileManagerApp.log("LicenseFileLoader: Error reading license HTML file", true);
                status = 2;
            } finally {
                // inputReader is null when opening the resource threw, so there is nothing to
                // close; a failed close is only logged and does not change the status.
                if (inputReader != null) {
                    try {
                        inputReader.close();
                    } catch (IOException ioe) {
                        FileManagerApp.log("LicenseFileLoader: Error closing input stream", true);
                    }
                }
            }

            // The empty check runs only after a clean read, so it never overwrites an earlier
            // error code.
            if (status == 0) {
                if (TextUtils.isEmpty(strBuilder)) {
                    FileManagerApp.log("LicenseFileLoader: License HTML is empty", true);
                    status = 3;
                }
            }

            if (mHandler != null) {
                // The what value 1100 matches the only case in the Handler's switch.
                Message msg = mHandler.obtainMessage(1100, null);
                msg.arg1 = status;
                
                // Only pass the string if we were successful (otherwise it is null)
                if (status == 0) {
                    msg.obj = strBuilder.toString();
                }
                
                // sendMessage queues the message on the Handler's main-thread looper, so all UI
                // work happens there and not on this thread.
                mHandler.sendMessage(msg);
            } else {
                FileManagerApp.log("LicenseFileLoader: mHandler is null, showing no notice to user", true);
            }
        }
    }
}
