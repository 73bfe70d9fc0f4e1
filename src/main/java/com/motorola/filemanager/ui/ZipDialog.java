/*
 * Shows a titled alert dialog that displays the file name given to its constructor and lets the
 * caller read that name back.
 */
package com.motorola.filemanager.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.motorola.filemanager.R;

public class ZipDialog extends AlertDialog {

    private TextView mZipFileName;
    private View mView;
    private String mFileName = null;
    
    public ZipDialog(Context context, String filename) {
        super(context);
        mFileName = filename;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The view is set before super.onCreate so that AlertDialog installs it when it builds its
    	// layout.
    	mView = getLayoutInflater().inflate(R.layout.zip_dialog, null);
        setView(mView);
        setInverseBackgroundForced(true);
        setTitle(R.string.fs_zip_title);
        setIcon(0);
        mView.findViewById(R.id.password_filename_label).setVisibility(View.VISIBLE);
        mZipFileName = (TextView) mView.findViewById(R.id.password_filename);
        mZipFileName.setText(mFileName);
        super.onCreate(savedInstanceState);
    }

    /**
     * Valid only after onCreate has run, because that is where the text view is found.
     */
    public String getZipFileName(){
    	return mZipFileName.getText().toString();
    }
}
