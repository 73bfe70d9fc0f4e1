package com.motorola.filemanager.ui;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.PopupMenu;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.MainFileManagerActivity;
import com.motorola.filemanager.R;
import com.motorola.filemanager.base.BaseFileManagerFragment;
import com.motorola.filemanager.base.FileOperationsFragment;
import com.motorola.filemanager.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs the multi-select action mode of a list. The action bar shows a button with the selected
 * count (mCustomView); tapping it opens a drop-down (mCustomMenu) holding the select-all and
 * unselect-all items of the mode's menu. Item clicks go to the ActionModeListener, and the end of
 * the mode ends multi-select on the handling fragment.
 */
public class ActionModeHandler implements ActionMode.Callback {

    public interface ActionModeListener {
        boolean onActionItemClicked(MenuItem item);
    }

    // Items moved from the mode's menu into the drop-down of the count button
    private static final int[] SELECTION_ITEM_IDS = {
            R.id.action_select_all, R.id.action_unselect_all, R.id.select_all, R.id.unselect_all
    };

    protected MainFileManagerActivity mActivity;
    protected AbsListView mListView;
    protected BaseFileManagerFragment mHandlingFragment;
    protected View mCustomView;
    protected CustomMenu mCustomMenu;
    protected ActionMode mActionMode = null;
    private ActionModeListener mListener = null;

    public ActionModeHandler(MainFileManagerActivity activity, AbsListView listView,
            BaseFileManagerFragment handlingFragment) {
        mActivity = activity;
        mListView = listView;
        mHandlingFragment = handlingFragment;
        Button countButton = new Button(activity);
        countButton.setId(R.id.menu_select_multiple);
        mCustomView = countButton;
        mCustomMenu = new CustomMenu(countButton);
    }

    public void setActionModeListener(ActionModeListener listener) {
        mListener = listener;
    }

    /**
     * Starts the mode on the activity. The returned mode is what the caller hands to
     * MainFileManagerActivity.setActionMode.
     */
    public ActionMode startActionMode() {
        mActionMode = mActivity.startActionMode(this);
        if (mActionMode != null) {
            mActionMode.setCustomView(mCustomView);
            mCustomMenu.takeSelectionItems(mActionMode.getMenu());
            // prepare again so the count and the moved items are set
            mActionMode.invalidate();
        }
        return mActionMode;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.multi_select_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        IconifiedTextListAdapter adapter = getListAdapter();
        if (adapter == null) {
            return false;
        }
        ArrayList<String> selectFiles = adapter.getSelectFiles();
        int count = (selectFiles != null) ? selectFiles.size() : 0;

        String countText = mActivity.getResources().getString(R.string.fs_ab_num_selected, count);
        mode.setTitle(countText);
        if (mCustomView != null) {
            Button btnText = (Button) mCustomView.findViewById(R.id.menu_select_multiple);
            if (btnText != null) {
                btnText.setText(countText);
            }
        }

        // Rename, details, share, print and update act on one item; share, print and update only
        // on a file.
        File single = (count == 1) ? new File(selectFiles.get(0)) : null;
        boolean singleFile = single != null && single.isFile();
        String singleName = (single != null) ? single.getName() : "";
        setItemVisibility(menu, R.id.action_copy, count > 0);
        setItemVisibility(menu, R.id.action_move, count > 0);
        setItemVisibility(menu, R.id.action_delete, count > 0);
        setItemVisibility(menu, R.id.action_compress, count > 0);
        setItemVisibility(menu, R.id.action_rename, count == 1);
        setItemVisibility(menu, R.id.action_details, count == 1);
        setItemVisibility(menu, R.id.action_send, singleFile && !FileUtils.isDRMFile(singleName));
        setItemVisibility(menu, R.id.action_print,
                singleFile && FileUtils.isPrintIntentHandled(mActivity, single));
        setItemVisibility(menu, R.id.action_update, singleFile && FileUtils.isZipFile(singleName)
                && singleName.startsWith("MOTO_FIRMWARE_UPDATE_"));

        mCustomMenu.setMenuItemVisibility(R.id.action_select_all, count < adapter.getCount());
        mCustomMenu.setMenuItemVisibility(R.id.action_unselect_all, count > 0);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (mListener != null) {
            return mListener.onActionItemClicked(item);
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        FileManagerApp.log("ActionModeHandler: onDestroyActionMode", false);
        mActionMode = null;
        if (mHandlingFragment != null) {
            mHandlingFragment.exitMultiSelect();
        }
    }

    /**
     * The adapter holding the selection: the file fragment's current adapter (it is replaced on
     * every listing), else the list's own.
     */
    protected IconifiedTextListAdapter getListAdapter() {
        if (mHandlingFragment instanceof FileOperationsFragment
                && ((FileOperationsFragment) mHandlingFragment).getAdapter() != null) {
            return ((FileOperationsFragment) mHandlingFragment).getAdapter();
        }
        if (mListView == null) {
            return null;
        }
        Adapter adapter = mListView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return (adapter instanceof IconifiedTextListAdapter) ? (IconifiedTextListAdapter) adapter : null;
    }

    private static void setItemVisibility(Menu menu, int itemId, boolean visible) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * Drop-down of the count button. Its items reach the ActionModeListener like the mode's own.
     */
    public class CustomMenu implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
        private final PopupMenu mPopupMenu;

        public CustomMenu(View anchor) {
            mPopupMenu = new PopupMenu(mActivity, anchor);
            mPopupMenu.setOnMenuItemClickListener(this);
            anchor.setOnClickListener(this);
        }

        /**
         * Moves the selection items found in the mode's menu into this drop-down.
         */
        void takeSelectionItems(Menu modeMenu) {
            for (int i = 0; i < SELECTION_ITEM_IDS.length; i++) {
                MenuItem item = modeMenu.findItem(SELECTION_ITEM_IDS[i]);
                if (item != null) {
                    mPopupMenu.getMenu().add(Menu.NONE, item.getItemId(), i, item.getTitle());
                    modeMenu.removeItem(item.getItemId());
                }
            }
        }

        public void setMenuItemVisibility(int itemId, boolean visible) {
            setItemVisibility(mPopupMenu.getMenu(), itemId, visible);
        }

        @Override
        public void onClick(View v) {
            if (mPopupMenu.getMenu().hasVisibleItems()) {
                mPopupMenu.show();
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (mListener != null) {
                return mListener.onActionItemClicked(item);
            }
            return false;
        }
    }
}
