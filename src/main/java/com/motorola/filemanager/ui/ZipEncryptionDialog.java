/*
 * Asks for a zip file name and a password typed twice, titling the dialog after the chosen
 * encryption type. The constructor maps the type to a string resource, and onCreate builds the
 * view and title from it. The getters read the fields back, so they work only after onCreate.
 */
package com.motorola.filemanager.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.filemanager.R;

public class ZipEncryptionDialog extends AlertDialog {

	private EditText mPassword;
	private EditText mConfirmPassword;
	private TextView mZipFileName;
	private View mView;
	private String mFileName = null;
	private Context mContext = null;
	/**
	 * Stays -1 for any type other than 1, 2 or 3, which selects the plain prompt title.
	 */
	private int mEncryptId = -1;

	public ZipEncryptionDialog(Context context,String file, int encType) {
		super(context);
		mContext = context;
		mFileName = file;
		// encryption type: 1 standard, 2 AES-128, 3 AES-192
		if (encType == 1) {
			mEncryptId = R.string.fs_zip_standard_encryption;
		} else if (encType == 2) {
			mEncryptId = R.string.fs_zip_aes128_encryption;
		} else if (encType == 3) {
			mEncryptId = R.string.fs_zip_aes192_encryption;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mView = getLayoutInflater().inflate(R.layout.zip_encryption_dialog,
				null);
		setView(mView);
		setInverseBackgroundForced(true);
		// The encryption label is formatted into the title string, so type 2 puts the AES-128
		// label in the title.
		if (mEncryptId != -1) {
			setTitle(mContext.getResources().getString(
					R.string.fs_zip_title_with_encryption,
					mContext.getResources().getString(mEncryptId)));
		} else {
			setTitle(R.string.fs_zip_title_prompt);
		}
		setIcon(0);

		mView.findViewById(R.id.password_filename_label).setVisibility(View.VISIBLE);
		mZipFileName = (TextView) mView.findViewById(R.id.password_filename);
		mZipFileName.setText(mFileName);

		mPassword = (EditText) mView.findViewById(R.id.zip_password);
		// Both password fields start empty and mask what is typed.
		mPassword.setText("");
		mPassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mConfirmPassword = (EditText) mView.findViewById(R.id.zip_password_confirm);
		mConfirmPassword.setText("");
		mConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// Runs after setView so the custom layout is installed.
		super.onCreate(savedInstanceState);
	}

	public String getZipFileName() {
		return mZipFileName.getText().toString();
	}
	
	public String getPassword() {
		return mPassword.getText().toString();
	}
	
	/**
	 * Returns the raw text, and nothing in this class compares it with getPassword.
	 */
	public String getConfirmPassword() {
		return mConfirmPassword.getText().toString();
	}
}
