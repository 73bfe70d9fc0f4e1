/*
 * Shows an intro title and text with one tappable action bar that opens
 * MotoConnectAutoUploadScreens for a result. Result codes 1 and 2 are passed back to this
 * activity's caller before it closes, and Back returns 0. If launched with the OnBack extra set to
 * true, it opens the auto-upload screen at once when first created.
 */
package com.motorola.filemanager.motoconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.motorola.filemanager.R;

public class MotoConnectIntroScreens extends Activity {
    private static final String TAG = "MotoConnectIntroScreens ";

    public static final String MC_INTRO_INTENT_KEY = "com.motorola.activities.MotoConnectIntroActivity.Intent";
    /**
     * Request code checked in onActivityResult.
     */
    private static final int LEARNMORE_REQUEST_CODE_NEXT = 1;

    private TextView mIntroTitle = null;
    private TextView mIntroText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.motoconnect_intro);

        mIntroTitle = (TextView) findViewById(R.id.mc_intro_title);
        if (mIntroTitle != null) {
            mIntroTitle.setText(R.string.remote_file_access);
        }
        mIntroText = (TextView) findViewById(R.id.mc_intro_text);
        if (mIntroText != null) {
            mIntroText.setText(R.string.mc_intro_msg);
        }
        findViewById(R.id.mc_intro_actionbar).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),
                        MotoConnectAutoUploadScreens.class);
                startActivityForResult(intent, LEARNMORE_REQUEST_CODE_NEXT);
            }
        });

        Intent myIntent = getIntent();

        // When true, goes straight to the auto-upload screen, the same as tapping the action bar;
        // a re-creation (savedInstanceState set) finds that screen already started.
        boolean backFromAutoUpload = myIntent.getBooleanExtra(
                "com.motorola.activities.MotoConnectIntroActivity.OnBack", false);
        if (backFromAutoUpload && savedInstanceState == null) {
            Intent intent = new Intent(getApplicationContext(), MotoConnectAutoUploadScreens.class);
            startActivityForResult(intent, LEARNMORE_REQUEST_CODE_NEXT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1 and 2 are passed on unchanged and close this screen. Any other result, such as
        // Back from the next screen, leaves the intro showing.
        if (requestCode == LEARNMORE_REQUEST_CODE_NEXT) {
            switch (resultCode) {
            case 1:
                setResult(1);
                finish();
                break;
            case 2:
                setResult(2);
                finish();
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and reports 0. Other keys return false without calling the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(0);
            finish();
            return true;
        }
        return false;
    }
}
