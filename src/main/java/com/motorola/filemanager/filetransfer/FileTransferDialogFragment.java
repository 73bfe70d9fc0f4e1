/*
 * Shows a file-transfer dialog in one of two modes: a progress dialog (ID 1) for a live
 * MultiDelayedMsg transfer item, or an error dialog (ID 2) built from a Bundle of failure details.
 * onCreateDialog inflates one shared layout, hides the panel the mode does not use, and fills the
 * text views through setter helpers that each do nothing while their view is null. The hosting
 * context is cast to MainFileManagerActivity so the fragment can cancel a transfer, post a
 * notification, ask whether its item is the one transferring now, and clear the activity's dialog
 * reference on every dismissal path. In progress mode an asynchronous file count may be started,
 * and its listener fills in the counts later on the UI thread. updateProgress and dismissDialog
 * act only when passed the same item object the fragment holds.
 */
package com.motorola.filemanager.filetransfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.MainFileManagerActivity;
import com.motorola.filemanager.R;
import com.motorola.filemanager.filetransfer.service.CountFile;
import com.motorola.filemanager.filetransfer.service.MultiDelayedMsg;

public class FileTransferDialogFragment extends DialogFragment
{
    /**
     * Item shown in progress mode and null in error mode. updateProgress and dismissDialog compare
     * against it by reference, and the count listener writes its file count and total size.
     */
    public MultiDelayedMsg          mCurrTransferItem           = null;
    private AlertDialog             mDialog                     = null;
    /**
     * Used for resources, inflation and every activity callback, where it is cast to
     * MainFileManagerActivity. It is reset to getActivity() when the dialog is rebuilt from saved
     * state.
     */
    private Context                 mContext                    = null;
    private View                    mCustomView                 = null;
    private TextView                mTransferActionText         = null;
    private TextView                mTransferSrcText            = null;
    private TextView                mTransferDestText           = null;
    private TextView                mTransferCountText          = null;
    private TextView                mTransferPercentageText     = null;
    private TextView                mTransferErrorText          = null;
    private LinearLayout            mTransferErrorPanel         = null;
    private LinearLayout            mTransferCountPercentageContainer = null;
    private ProgressBar             mProgressbar                = null;
    /**
     * Failure details read by key in error mode: PASTEREASON, TRANSFERFAILREASON,
     * CURRENT_TRANSFER_FILE, DESTFILENAME and NUM_OF_TRANSFER_FILE.
     */
    private Bundle                  mErrorDialogExtra           = null;

    /**
     * Receives the result of countFiles. A false result changes nothing. Otherwise the work is
     * posted with runOnUiThread so views change on the UI thread, and it is skipped entirely when
     * the activity is gone or finishing.
     */
    CountFile.OnFileCountFinishedListener mFileCountListener = new CountFile.OnFileCountFinishedListener( ) {
        public void updateFileCount( final int fCount, final long fTotalFileSize, boolean result ) {
            if ( result == false )
            {
                return;
            }
            final Activity act = getActivity( );
            if ( act != null && !act.isFinishing( ) )
            {
                act.runOnUiThread( new Runnable( ) {
                        public void run( ) {
                            if ( mCurrTransferItem != null )
                            {
                                mCurrTransferItem.setFileCount( fCount );
                                mCurrTransferItem.setTotalFileSize( fTotalFileSize );
                                // The action plural depends on the file count, so it is refreshed
                                // as soon as the new count is stored.
                                setTransferActionText( );

                                // strong check: check current transfer again before set the text
                                if ( !isCurrentTransferItem( ) )
                                {
                                    setWaitingText( );
                                }
                                else
                                {
                                    setTransferCountText( );
                                }
                            }
                        }
                    } );
            }
        }
    };

    /**
     * Selects the dialog built in onCreateDialog: 1 for progress, 2 for error, and anything else
     * gives an empty AlertDialog.
     */
    private int                     mDialogID;

    /**
     * Leaves every field at its default, so mDialogID is 0 and onCreateDialog takes the default
     * branch.
     */
    public FileTransferDialogFragment( ) { }

    public FileTransferDialogFragment( int dialogID, MultiDelayedMsg transferItem, Context context )
    {
        mDialogID = dialogID;
        mCurrTransferItem = transferItem;
        mContext = context;
    }

    public FileTransferDialogFragment( int dialogID, Bundle errorDialogExtra, Context context )
    {
        mDialogID = dialogID;
        mErrorDialogExtra = errorDialogExtra;
        mCurrTransferItem = null;
        mContext = context;
    }

    /**
     * A non-null saved state means the fragment is being restored. mContext is reset first so the
     * activity casts still work, then the dialog dismisses itself and clears the activity's
     * reference.
     */
    public Dialog onCreateDialog( Bundle saveInstanceState )
    {
        if ( null != saveInstanceState )
        {
            mContext = getActivity( );

            dismiss( );

            clearActivityDialogReference( );
        }

        switch( mDialogID )
        {
        case 1:
            prepareCustomView( );

            // OK is the default label. An item whose notification ID is negative (no notification
            // yet) gets the hide-to-status-bar label instead. Both labels run postNotification,
            // which itself posts only when the ID is negative.
            int positiveButtonLabel = android.R.string.ok;
            if ( mCurrTransferItem != null &&
                 mCurrTransferItem.getNotificationID( ) < 0 )
            {
                positiveButtonLabel = R.string.dialog_button_hide_status_bar;
            }

            mDialog = new AlertDialog.Builder( mContext )
                .setIcon( null )
                .setTitle( R.string.dialog_transfer_progress_title )
                .setView( mCustomView )
                .setNegativeButton( R.string.dialog_button_cancel,
                                    new DialogInterface.OnClickListener( ) {
                                        // Asks the activity to cancel this item's transfer before
                                        // closing. Clearing the activity's reference follows on
                                        // every dismissal path.
                                        public void onClick( DialogInterface dialog, int whichButton ) {
                                            cancelFileTransfer( );
                                            dismiss( );
                                            clearActivityDialogReference( );
                                        }
                                    }
                                    )
                .setPositiveButton( positiveButtonLabel,
                                    new DialogInterface.OnClickListener( ) {
                                        public void onClick( DialogInterface dialog, int whichButton ) {
                                            postNotification( );
                                            dismiss( );
                                            clearActivityDialogReference( );
                                        }
                                    }
                                    )
                .create( );

            // Outside touches are ignored. Back behaves like the positive button and returns true
            // to consume the key; every other key returns false so default handling still runs.
            mDialog.setCanceledOnTouchOutside( false );
            mDialog.setOnKeyListener( new DialogInterface.OnKeyListener( ) {
                    @Override
                    public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
                    {
                        if ( keyCode == KeyEvent.KEYCODE_BACK )
                        {
                            postNotification( );
                            dismiss( );
                            clearActivityDialogReference( );
                            return true;
                        }

                        return false;
                    }
                } );

            break;

        case 2:
            // Error mode builds its view from mErrorDialogExtra instead of a transfer item.
            prepareErrorDialogCustomView( );
            mDialog = new AlertDialog.Builder( mContext )
                .setIcon( null )
                .setTitle( R.string.dialog_transfer_progress_title )
                .setView( mCustomView )
                .setNeutralButton( android.R.string.ok,
                                    new DialogInterface.OnClickListener( ) {
                                        public void onClick( DialogInterface dialog, int whichButton ) {
                                            dismiss( );
                                            clearActivityDialogReference( );
                                        }
                                    }
                                    )
                .create( );

            mDialog.setCanceledOnTouchOutside( false );
            // In error mode Back only closes the dialog; there is no transfer to notify about.
            mDialog.setOnKeyListener( new DialogInterface.OnKeyListener( ) {
                    @Override
                    public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
                    {
                        if ( keyCode == KeyEvent.KEYCODE_BACK )
                        {
                            dismiss( );
                            clearActivityDialogReference( );
                            return true;
                        }

                        return false;
                    }
                } );

            break;

        default:
            mDialog = new AlertDialog.Builder( mContext ).create( );
            break;
        }

        // If no dialog was built, this fallback uses getActivity() rather than mContext.
        if ( mDialog == null )
        {
            mDialog = new AlertDialog.Builder( getActivity( ) ).create( );
        }

        return mDialog;
    }

    /**
     * The layout must be inflated first; otherwise the text views are null and every setter
     * returns without doing anything.
     */
    private void prepareErrorDialogCustomView( )
    {
        inflateTransferDialogLayout( 2 );

        setTransferErrorText( );
        setTransferErrorActionText( );
        setTransferErrorSrcText( );
        setTransferErrorDestText( );
    }

    /**
     * Builds a paste or restore heading and appends one reason line. Example: reason 5 with file
     * "/sdcard/a/b/" strips the trailing slash to "/sdcard/a/b", then uses srcFileName "/b" with
     * destPath in the no-space message. Reasons 7 and 8 share the missing-destination message, 9
     * gives the general one, and any other value adds nothing. An absent PASTEREASON reads as 0
     * from the Bundle and selects the restore heading.
     */
    private void setTransferErrorText( )
    {
        if ( mErrorDialogExtra == null || mTransferErrorText == null )
        {
            return;
        }

        String errorText = "";
        if ( mErrorDialogExtra.getInt( "PASTEREASON" ) == 1 )
        {
            errorText = mContext.getResources( ).getString( R.string.dialog_transfer_paste_error );
        }
        else
        {
            errorText = mContext.getResources( ).getString( R.string.dialog_transfer_restore_error );
        }

        String srcFile = mErrorDialogExtra.getString( "CURRENT_TRANSFER_FILE" );
        String srcFileName = "";
        if ( srcFile != null )
        {
            if ( srcFile.endsWith( "/" ) )
            {
                srcFile = srcFile.substring( 0, srcFile.length( ) - 1 );
            }
            // The substring starts at the last slash, so the name keeps its leading "/".
            srcFileName = srcFile.substring( srcFile.lastIndexOf( "/" ) );
        }
        String destPath = mErrorDialogExtra.getString( "DESTFILENAME" );
        int failReason = mErrorDialogExtra.getInt( "TRANSFERFAILREASON" );
        switch ( failReason )
        {
        case 5:
            errorText = errorText + "\n" +
                    mContext.getResources( ).getString( R.string.dialog_transfer_summary_reason_cancel_no_space,
                                                        destPath, srcFileName );
            break;

        case 7:
        case 8:
            errorText = errorText + "\n" +
                    mContext.getResources( ).getString( R.string.dialog_transfer_summary_reason_cancel_missing_dest,
                                                        destPath, srcFileName );
            break;

        case 9:
            errorText = errorText + "\n" +
                    mContext.getResources( ).getString( R.string.dialog_transfer_summary_reason_cancel_general );
            break;

        default:
            break;
        }
        mTransferErrorText.setText( errorText );
    }

    /**
     * Same rule as setTransferActionText, with values read from the Bundle. A paste reason of 1
     * picks the copy plural and any other value the restore plural. fileCount both chooses the
     * plural form and fills the format argument.
     */
    private void setTransferErrorActionText( )
    {
        if ( mTransferActionText == null )
        {
            return;
        }

        String actionText = "";
        if ( mErrorDialogExtra != null )
        {
            int fileCount = mErrorDialogExtra.getInt( "NUM_OF_TRANSFER_FILE" );
            int pasteReason = mErrorDialogExtra.getInt( "PASTEREASON" );
            if ( pasteReason == 1 )
            {
                actionText = mContext.getResources( ).getQuantityString(R.plurals.transfer_copy_msg, fileCount, fileCount);
            }
            else
            {
                actionText = mContext.getResources( ).getQuantityString(R.plurals.backup_restore_msg, fileCount, fileCount);
            }
        }

        mTransferActionText.setText( actionText );
    }

    /**
     * Formats the failing file's path into the shared "from" message; the view is written only if
     * it exists.
     */
    private void setTransferErrorSrcText( )
    {
        String srcPath = "";
        if ( mErrorDialogExtra != null )
        {
            srcPath = mErrorDialogExtra.getString( "CURRENT_TRANSFER_FILE" );
        }

        if ( mTransferSrcText != null )
        {
            String srcText = mContext.getResources( ).getString( R.string.dialog_transfer_src_msg, srcPath );
            mTransferSrcText.setText( srcText );
        }
    }

    /**
     * Formats the Bundle's destination path into the shared "to" message.
     */
    private void setTransferErrorDestText( )
    {
        if ( mTransferDestText == null )
        {
            return;
        }

        String destPath = "";
        if ( mErrorDialogExtra != null )
        {
            destPath = mErrorDialogExtra.getString( "DESTFILENAME" );
        }

        String destText = mContext.getResources( ).getString( R.string.dialog_transfer_dest_msg, destPath );
        mTransferDestText.setText( destText );
    }

    /**
     * Inflation comes first because the setters below rely on the view fields it assigns.
     */
    private void prepareCustomView( )
    {
        inflateTransferDialogLayout( 1 );

        setTransferActionText( );
        setTransferSrcText( );
        setTransferDestText( );
        setTransferCountText( );
        setTransferProgress( );

        // trigger a file count only if this item is not the one currently transferring
        if ( !isCurrentTransferItem( ) )
        {
            // The listener fills in the count later, and only if the activity is still alive.
            countFiles( );
        }
    }

    /**
     * A new CountFile is made on each call, and no count starts when there is no item. The
     * listener receives the result.
     */
    private void countFiles( )
    {
        CountFile countFile = new CountFile( );
        if ( mCurrTransferItem != null )
        {
            countFile.asyncCount( mCurrTransferItem.getTransferSrcList( ),
                                  mFileCountListener);
        }
    }

    /**
     * Shows the pending message in place of the transferred-of-total count.
     */
    private void setWaitingText( )
    {
        if ( mTransferCountText == null || mCurrTransferItem == null )
        {
            return;
        }

        String countText = mContext.getResources( ).getString( R.string.transfer_pending_msg );
        mTransferCountText.setText( countText );
    }

    /**
     * Formats the transferred and total file counts, for example 3 and 10.
     */
    private void setTransferCountText( )
    {
        if ( mTransferCountText == null || mCurrTransferItem == null )
        {
            return;
        }

        String countText = mContext.getResources( ).getString( R.string.dialog_transfer_file_list_msg,
                                                               mCurrTransferItem.getNumOfTransferredFile( ),
                                                               mCurrTransferItem.getFileCount( ) );
        mTransferCountText.setText( countText );
    }

    private void setTransferSrcText( )
    {
        String srcPath = "";
        if ( mCurrTransferItem != null )
        {
            srcPath = mCurrTransferItem.getCurrentTransferFile( );
        }

        if ( mTransferSrcText != null )
        {
            String srcText = mContext.getResources( ).getString( R.string.dialog_transfer_src_msg, srcPath );
            mTransferSrcText.setText( srcText );
        }
    }

    private void setTransferDestText( )
    {
        if ( mTransferDestText == null )
        {
            return;
        }

        String destPath = "";
        if ( mCurrTransferItem != null )
        {
            destPath = mCurrTransferItem.getTransferDest( );
        }

        String destText = mContext.getResources( ).getString( R.string.dialog_transfer_dest_msg, destPath );
        mTransferDestText.setText( destText );
    }

    /**
     * The percentage is transferred bytes over total size times 100, truncated by the int cast;
     * for example 512 of 2048 bytes gives 25. With no item or a total of 0 it stays 0, which also
     * avoids dividing by zero.
     */
    private void setTransferProgress( )
    {
        int progress = 0;
        if ( mCurrTransferItem != null && mCurrTransferItem.getTotalFileSize( ) > 0 )
        {
            progress = (int) ((double) mCurrTransferItem.getNumOfTransferredByte( ) /
                    mCurrTransferItem.getTotalFileSize( ) * 100.0);
        }

        if ( mProgressbar != null )
        {
            mProgressbar.setProgress( progress );
        }

        if ( mTransferPercentageText != null )
        {
            String percentageText = mContext.getResources( ).getString( R.string.dialog_transfer_percent, progress );
            mTransferPercentageText.setText( percentageText );
        }
    }

    private void setTransferActionText( )
    {
        if ( mTransferActionText == null )
        {
            return;
        }

        String actionText = "";
        if ( mCurrTransferItem != null )
        {
            int fileCount = mCurrTransferItem.getFileCount( );
            if ( mCurrTransferItem.getPasteReason( ) == 1 )
            {
                actionText = mContext.getResources( ).getQuantityString(R.plurals.transfer_copy_msg, fileCount, fileCount);
            }
            else
            {
                actionText = mContext.getResources( ).getQuantityString(R.plurals.backup_restore_msg, fileCount, fileCount);
            }
        }

        mTransferActionText.setText( actionText );
    }

    /**
     * Both modes share one layout. Mode 1 hides the error panel. Any other mode, or a layout
     * without the error panel, hides the count and percentage container and the progress bar.
     */
    private void inflateTransferDialogLayout( int dialogID )
    {
        FileManagerApp.log( "FileTransferDialogFragment: inflateTransferDialogLayout()", false );

        LayoutInflater inflater = LayoutInflater.from( mContext );
        mCustomView = inflater.inflate( R.layout.transfer_progress_dialog, null );
        if ( mCustomView != null )
        {
            mTransferActionText = (TextView) mCustomView.findViewById( R.id.copy_text );
            mTransferSrcText = (TextView) mCustomView.findViewById( R.id.from_text );
            mTransferDestText = (TextView) mCustomView.findViewById( R.id.to_text );
            mTransferCountText = (TextView) mCustomView.findViewById( R.id.progress_file_list );
            mTransferPercentageText = (TextView) mCustomView.findViewById( R.id.progress_percentage );
            mProgressbar = (ProgressBar) mCustomView.findViewById( R.id.progress_bar );
            mTransferErrorText = (TextView) mCustomView.findViewById( R.id.error_text_msg );
            mTransferErrorPanel = (LinearLayout) mCustomView.findViewById( R.id.transfer_error_panel );
            mTransferCountPercentageContainer = (LinearLayout) mCustomView.findViewById( R.id.progress_info_container );

            if ( mTransferErrorPanel != null && dialogID == 1 )
            {
                mTransferErrorPanel.setVisibility ( View.GONE );
            }
            else
            {
                mTransferCountPercentageContainer.setVisibility ( View.GONE );
                mProgressbar.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Ignores null and any item other than the held one, compared by reference. It refreshes the
     * action, source, progress and count, but never the destination.
     */
    public void updateProgress( MultiDelayedMsg item )
    {
        if ( item == null )
        {
            return;
        }

        if ( item != mCurrTransferItem )
        {
            return;
        }

        setTransferActionText( );
        setTransferSrcText( );
        setTransferProgress( );
        setTransferCountText( );
    }

    /**
     * Dismisses only if the fragment is not already being removed and the activity is alive. The
     * activity's reference is cleared either way, so it never keeps pointing at a closed dialog.
     */
    public void dismissDialog( MultiDelayedMsg item )
    {
        if ( item == null )
        {
            return;
        }

        if ( item != mCurrTransferItem )
        {
            return;
        }

        final Activity act = getActivity( );

        if ( !isRemoving( ) && act != null && !act.isFinishing( ) )
        {
            dismiss( );
        }

        clearActivityDialogReference( );
    }

    /**
     * Does nothing when mContext is null. Otherwise mContext must be a MainFileManagerActivity for
     * the cast to succeed.
     */
    private void clearActivityDialogReference( )
    {
        if ( mContext != null )
        {
            ((MainFileManagerActivity) mContext).clearFileTransferDialogReference( );
        }
    }

    /**
     * Posts only when the item's notification ID is negative, which matches the hide-to-status-bar
     * button label.
     */
    private void postNotification( )
    {
        if ( mContext == null || mCurrTransferItem == null )
        {
            return;
        }

        if ( mCurrTransferItem.getNotificationID( ) < 0 )
        {
            ((MainFileManagerActivity) mContext).postFileTransferDialogNotification( mCurrTransferItem );
        }
    }

    /**
     * Needs both a context and an item; otherwise nothing is cancelled.
     */
    private void cancelFileTransfer( )
    {
        if ( mContext == null || mCurrTransferItem == null )
        {
            return;
        }

        ((MainFileManagerActivity) mContext).cancelFileTransfer( mCurrTransferItem );
    }

    /**
     * The activity decides whether the item is current. A null context or item counts as not
     * current, so prepareCustomView starts a count and the listener shows the pending text.
     */
    private boolean isCurrentTransferItem( )
    {
        if ( mContext == null || mCurrTransferItem == null )
        {
            // possible null point exception. punt!
            return false;
        }

        return ((MainFileManagerActivity) mContext).isCurrentTransferItem( mCurrTransferItem );
    }

    /**
     * Returns the held item, which is null in error mode.
     */
    public MultiDelayedMsg getCurrTransferItem( )
    {
        return mCurrTransferItem;
    }
}
