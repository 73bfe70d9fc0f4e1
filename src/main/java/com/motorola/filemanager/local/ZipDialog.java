/*
 * Collects the settings for a new zip file: a name, an encryption choice from a spinner, and an
 * optional password. onCreate inflates the layout and registers the dialog itself as the listener
 * for the show-password checkbox and the spinner. The caller then reads the getters, which return
 * the fields' current text and the last selected spinner position.
 */
package com.motorola.filemanager.local;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.motorola.filemanager.R;

public class ZipDialog extends AlertDialog implements View.OnClickListener, AdapterView.OnItemSelectedListener {
  private int mEncryptionType = 0;
  
  private TextView mZipFileName;
  private EditText mPassword;
  private View mView;
  
  public ZipDialog(Context context) {
    super(context);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    mView = getLayoutInflater().inflate(R.layout.zip_dialog, null);
    // The view is set before super.onCreate, which is called at the end, so it is in place when
    // the dialog builds its layout.
    setView(mView);
    setInverseBackgroundForced(true);

    setTitle(R.string.create_new_zip_file);
    setIcon(0);

    mView.findViewById(R.id.type).setVisibility(View.VISIBLE);
    mZipFileName = (TextView) mView.findViewById(R.id.foldername);
    mZipFileName.setText("");
    mPassword = (EditText) mView.findViewById(R.id.password);
    mPassword.setText("");
    
    CheckBox checkBox = (CheckBox) mView.findViewById(R.id.show_password);
    checkBox.setOnClickListener(this);
    
    Spinner zipEncryptionTypeSpinner = (Spinner) mView.findViewById(R.id.zipencryptiontype);
    zipEncryptionTypeSpinner.setOnItemSelectedListener(this);
    
    super.onCreate(savedInstanceState);
  }

  public void onClick(View v) {
    boolean show = false;
    if (v instanceof CheckBox) {
      show = ((CheckBox) v).isChecked();
    }
    // The input type is rebuilt on each click, so the password switches between masked and visible
    // text; a view that is not a checkbox always masks it.
    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | (show ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
  }

  public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
    // The raw spinner position is stored as the encryption type, so the order of the spinner's
    // entries defines the values the caller gets from getEncryptionType.
    this.mEncryptionType  = pos;
    // position 0 means no encryption, so the password fields are hidden
    if (pos == 0) {
      mView.findViewById(R.id.fields).setVisibility(View.GONE);
    } else {
      mView.findViewById(R.id.fields).setVisibility(View.VISIBLE);
    }
  }

  public void onNothingSelected(AdapterView<?> parent) {
  }

  public String getZipFileName() {
    return mZipFileName.getText().toString() ;
  }

  public int getEncryptionType() {
    return mEncryptionType ;
  }

  public String getPassword() {
    return mPassword.getText().toString() ;
  }
}
