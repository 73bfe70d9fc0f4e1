/*
 * Shows the automatic-upload intro screen without a title bar and finishes with a result that
 * tells the launching activity what the user chose: 1 from the set-up button, 2 from the later
 * button, or RESULT_CANCELED from the back key.
 */
package com.motorola.filemanager.motoconnect;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.motorola.filemanager.R;

/**
 * The Class to show the AutoUploadScreens
 * A dialog is shown asking the user to Setup Automatic Uploads
 * or to try it later.
 */
public class MotoConnectAutoUploadScreens extends Activity {

    /**
     * Tag to be used in the Logs
     */
    private static final String TAG = "MotoConnectAutoUploadScreens ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.autoupload_intro);
        findViewById(R.id.maybe_later).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // negative response
                setResult(2);
                finish();
            }
        });
        findViewById(R.id.setup_now).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // positive response
                setResult(1);
                finish();
            }
        });
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys return false without reaching the superclass, so this method handles only the
        // back key.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        } else {
            return false;
        }
    }
}
