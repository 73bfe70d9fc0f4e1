/*
 * Base for activities that need the MotoConnect service through the FileManagerApp application
 * object. onCreate shows a connecting dialog that cannot be cancelled and registers an observer.
 * When registration completes, the observer hides the dialog and posts the result to a Handler,
 * which calls onMCServiceReady, where subclasses can react and where a user who is not signed in
 * is sent to the intro. onResume and onPause report the client as started and stopped, and
 * onDestroy unregisters. All the dialog helpers reuse one ProgressDialog.
 */
package com.motorola.filemanager.motoconnect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;

/**
 * All of the MotoConnect aware activities extend this activity.
 */

public class MotoConnectBaseActivity extends Activity { 
/** Tag used in the logs */
    static final String TAG = "BaseActivity";
    /** Message handled when the register observer is called*/
    private static final int MESSAGE_REGISTER_RECEIVED = 1;
    /** Extras to update the data in the handled messages */
    private static final String EXTRA_REGISTER_RECEIVED = "extra onregister";    
    /** Intents to start sign-in activity for the result */
    static final int REQUEST_CODE = 1;

    /** Progress dialogs to be shown before loading the data**/
    protected static final int PROGRESS_DIALOG_SCANNING_DOMAIN = 0;
    /**
     * Dialog modes passed to showLoadingDialog; only the scanning-server and connecting-server
     * modes change how the dialog behaves.
     */
    protected static final int PROGRESS_DIALOG_SCANNING_SERVER = 1;
    protected static final int PROGRESS_DIALOG_CONNECTING_SERVER = 2;
    protected static final int PROGRESS_DIALOG_LOADING_FILE = 3;
    protected static final int PROGRESS_DIALOG_ADDING_DOWNLOAD_REQUEST = 4;    

    /** Progress dialog shown while loading **/
    protected ProgressDialog loadingDialog = null;

    /**
     * On create inherits from the upper layers and takes care to start the dialogues
     * and register.
     * 
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The dialog is created before the show call below because createLoadDialog uses it
        // without a null check.
        loadingDialog = new ProgressDialog(this);
        
        showLoadingDialog(getResources().getText(R.string.loading_content), PROGRESS_DIALOG_CONNECTING_SERVER);
        
        // Start and register with MotoConnect
        getAppContext().register(new FileManagerApp.RegisterObserver() {
            @Override
            public void onRegister(boolean success){
                FileManagerApp.log("MotoConnectBaseActivity: onRegister connected");
                // The result goes through the handler, so onMCServiceReady runs on the handler's
                // thread whichever thread calls onRegister.
                hideLoadingDialog();
                Message message = Message.obtain();
                message.what = MESSAGE_REGISTER_RECEIVED;
                Bundle bundle = new Bundle();
                bundle.putBoolean(EXTRA_REGISTER_RECEIVED, success);
                message.setData(bundle);
                if (mBaseActivityHandler != null) {
                    mBaseActivityHandler.sendMessage(message);
                }                
            }   
        });
        
    }
    
    /**
     * The handler is built during field initialization, so it exists before onCreate registers the
     * observer, and it handles messages on the looper of the thread that constructed the activity.
     */
    private Handler mBaseActivityHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_REGISTER_RECEIVED:
                    // Any exception from onMCServiceReady, including one thrown by a subclass
                    // override, is logged and dropped so the handler keeps running.
                    try{
                        Bundle bundle = msg.getData();
                        boolean success = bundle.getBoolean(EXTRA_REGISTER_RECEIVED);
                        // execute the onConnected event and check the connection result
                        onMCServiceReady(success);                    
                    }catch (Exception e){
                        FileManagerApp.log("MotoConnectBaseActivity: Exception onRegister");
                    }
                    break;
                default:
                    break;
            }
        }  
    }; 
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connecting dialog may still be up; it must not outlive the activity's window.
        hideLoadingDialog();
        getAppContext().unregister();
    }
    
    @Override 
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // clientStarted and clientStopped are paired with onResume and onPause, so each visible
        // period reports one start and one stop.
        getAppContext().clientStarted();

    }

    @Override
    protected void onPause() {
        super.onPause();
        getAppContext().clientStopped();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only logs the outcome; this is the request code used by the sign-in request started in
        // onMCServiceReady.
        if ((requestCode == REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) {
            FileManagerApp.log("Sign-in completed");
        } else {
            FileManagerApp.log("Sign-in not completed");
        }
    }

    public FileManagerApp getAppContext() {
        return (FileManagerApp)getApplicationContext();
    }
    
    /**
     * Called when the registration with MotoConnect has completed.
     * @param success indicates the success of the connection
     */
    protected void onMCServiceReady(boolean success){
        // Check if the user is logged in to MotoConnect
        if (!getAppContext().getMCService().isAuthenticated() && success) {
            // Start the MotoConnect intro so the user can sign in
            Intent intent = new Intent("com.motorola.motoconnect.intent.INTRO");
            // The intro is launched only when registration succeeded and the service reports no
            // authenticated user; a failed registration starts nothing.
            startActivityForResult(intent, REQUEST_CODE);
        }
    }
    
    /**
     * Create the dialog according to the process to be executed
     * @param message content to be shown on the dialog
     * @param mode defines the behaviour of the dialog
     */
    protected void createLoadDialog(CharSequence message, int mode) {
        loadingDialog.setMessage(message);
        loadingDialog.setIndeterminate(true);
        // Every call first resets the dialog to cancelable, so an earlier connecting mode does not
        // leave it non-cancelable; a cancel listener set in scanning-server mode stays on the
        // reused dialog in later modes.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);

        switch (mode) {
            case PROGRESS_DIALOG_SCANNING_SERVER: {
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {   
                        // nothing to do on cancel
                    }
                });
                break;
            }
            case PROGRESS_DIALOG_CONNECTING_SERVER: {
                // Do not set the onCancelListener and the dialog will be closed when
                // the connection is established.
                loadingDialog.setCancelable(false);
                // Overrides the cancelable default set above, so the back key cannot dismiss the
                // dialog before the observer calls hideLoadingDialog.
                break;
            }
            case PROGRESS_DIALOG_LOADING_FILE:
            case PROGRESS_DIALOG_ADDING_DOWNLOAD_REQUEST:
                break;
            default: {
                break;
            }
        }
    }

    /**
     * Create and show the dialog
     * @param message content to be shown on the dialog
     * @param mode defines the behaviour of the dialog
     */
    protected void showLoadingDialog(CharSequence message, int mode){
        createLoadDialog(message, mode);
        // Showing is skipped while the activity is finishing, though the message and mode are
        // still applied to the dialog.
        if (loadingDialog != null && !isFinishing()) {
            loadingDialog.show();
        }
    }
    
    /**
     * Hide a loading dialog
     */
    protected void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
