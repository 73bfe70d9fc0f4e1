package com.motorola.filemanager.ui;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.motorola.filemanager.R;
import com.zecter.api.parcelable.ZumoFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of file, device and home page rows (IconifiedTextView). The list given to setListItems
 * is kept by reference. The checked rows are the selection, or the highlighted row when none is
 * checked. Tapping a row's star posts message 523 with arg1 = the row position.
 */
public class IconifiedTextListAdapter extends BaseAdapter {

    private Context mContext;
    private Handler mHandler;
    private LayoutInflater mInflater;
    private List<IconifiedText> mItems = new ArrayList<IconifiedText>();

    /** 250 single select, 251 multi select (check boxes shown). */
    private int mSelectMode = 250;
    private boolean mFilesOnlySelectMode = false;
    private boolean mMultiSelect = false;
    /** Set for the adapters of column view columns; only the rightmost one draws as active. */
    private boolean mIsColumn = false;
    private boolean mIsTopColumnMode = false;
    /** Item highlighted as the active one of its column (updateHighlightedItem(path, true)). */
    private IconifiedText mActiveItem = null;

    private View.OnClickListener mStarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mHandler != null) {
                mHandler.obtainMessage(523, (Integer) v.getTag(), 0).sendToTarget();
            }
        }
    };

    public IconifiedTextListAdapter(Context context) {
        this(context, null);
    }

    public IconifiedTextListAdapter(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mInflater = LayoutInflater.from(context);
    }

    public void setListItems(List<IconifiedText> items, boolean hasTextFilter) {
        mItems = items;
    }

    public List<IconifiedText> getItems() {
        return mItems;
    }

    public void addItem(IconifiedText item) {
        mItems.add(item);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        if (position < 0 || position >= mItems.size()) {
            return null;
        }
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getPosition(IconifiedText item) {
        return mItems.indexOf(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int layout = (parent instanceof GridView) ? R.layout.row_grid_item : R.layout.row_list_item;
        IconifiedTextView row;
        if (convertView instanceof IconifiedTextView) {
            row = (IconifiedTextView) convertView;
        } else {
            row = (IconifiedTextView) mInflater.inflate(layout, parent, false);
        }
        View star = row.findViewById(R.id.row_star);
        if (star != null) {
            star.setTag(position);
            star.setOnClickListener(mStarListener);
        }
        IconifiedText item = mItems.get(position);
        boolean active = !mIsColumn || mIsTopColumnMode || item == mActiveItem;
        row.showItem(item, mSelectMode == 251, active);
        return row;
    }

    // ------------------------------------------------------------------ selection

    /**
     * The checked rows; with none checked, the highlighted row (the open folder or file) is the
     * selection.
     */
    private ArrayList<IconifiedText> getSelection() {
        ArrayList<IconifiedText> checked = new ArrayList<IconifiedText>();
        ArrayList<IconifiedText> highlighted = new ArrayList<IconifiedText>();
        for (IconifiedText item : mItems) {
            if (item.isChecked()) {
                checked.add(item);
            } else if (item.isHighlighted()) {
                highlighted.add(item);
            }
        }
        return checked.isEmpty() ? highlighted : checked;
    }

    /**
     * Toggles the check of the row; in files-only mode folders cannot be checked.
     */
    public void setItemChecked(int position) {
        IconifiedText item = (IconifiedText) getItem(position);
        if (item != null) {
            if (mFilesOnlySelectMode && item.isDirectory()) {
                return;
            }
            item.setChecked(!item.isChecked());
            notifyDataSetChanged();
        }
    }

    public boolean isSomeFileSelected() {
        return !getSelection().isEmpty();
    }

    /**
     * Position of the only selected row, or -1 when none or several are selected.
     */
    public int isSingleFileSelected() {
        ArrayList<IconifiedText> selection = getSelection();
        return (selection.size() == 1) ? mItems.indexOf(selection.get(0)) : -1;
    }

    /**
     * True when every file (and every folder too when includeDirectories) is checked.
     */
    public boolean isAllFilesSelected(boolean includeDirectories) {
        boolean any = false;
        for (IconifiedText item : mItems) {
            if (!includeDirectories && item.isDirectory()) {
                continue;
            }
            if (!item.isChecked()) {
                return false;
            }
            any = true;
        }
        return any;
    }

    /**
     * Paths of the selected rows; folders end with a separator.
     */
    public ArrayList<String> getSelectFiles() {
        ArrayList<String> files = new ArrayList<String>();
        for (IconifiedText item : getSelection()) {
            String path = item.getPathInfo();
            if (path != null) {
                if (item.isDirectory() && !path.endsWith(File.separator)) {
                    path = path + File.separator;
                }
                files.add(path);
            }
        }
        return files;
    }

    public ArrayList<IconifiedText> getSelectItems() {
        return getSelection();
    }

    /**
     * The MotoConnect files of the checked rows.
     */
    public List<ZumoFile> getSelectZumoFiles() {
        List<ZumoFile> files = new ArrayList<ZumoFile>();
        for (IconifiedText item : mItems) {
            if (item.isChecked() && item.getZumoFile() != null) {
                files.add(item.getZumoFile());
            }
        }
        return files;
    }

    public void setSelectMode(int selectMode) {
        mSelectMode = selectMode;
        notifyDataSetChanged();
    }

    public void setFilesOnlySelectMode(boolean filesOnly) {
        mFilesOnlySelectMode = filesOnly;
    }

    public void selectAll() {
        for (IconifiedText item : mItems) {
            if (!(mFilesOnlySelectMode && item.isDirectory())) {
                item.setChecked(true);
            }
        }
        notifyDataSetChanged();
    }

    public void unSelectAll() {
        uncheckSelectedItems();
    }

    public void uncheckSelectedItems() {
        for (IconifiedText item : mItems) {
            item.setChecked(false);
        }
        notifyDataSetChanged();
    }

    /** Whether this column may multi-select (column view). */
    public void setMultiSelect(boolean multiSelect) {
        mMultiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return mMultiSelect;
    }

    /** The rightmost column draws its highlight as the active one. */
    public void setIsTopColumnMode(boolean isTop) {
        mIsColumn = true;
        mIsTopColumnMode = isTop;
        notifyDataSetChanged();
    }

    // ------------------------------------------------------------------ highlight

    private IconifiedText findItem(String path) {
        if (path != null) {
            File file = new File(path);
            for (IconifiedText item : mItems) {
                if (item.getPathInfo() != null && file.equals(new File(item.getPathInfo()))) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Highlights the row with the path; active marks it as the active item of its column.
     * Returns the row, or null when no row has that path.
     */
    public IconifiedText updateHighlightedItem(String path, boolean active) {
        IconifiedText item = findItem(path);
        if (item != null) {
            item.setGreyed(false);
            item.setHighlighted(true);
            if (active) {
                mActiveItem = item;
            }
            notifyDataSetChanged();
        }
        return item;
    }

    /**
     * Highlights the row showing the same path as the item. False when there is none.
     */
    public boolean setHighlightedItem(IconifiedText item, boolean active) {
        return item != null && updateHighlightedItem(item.getPathInfo(), active) != null;
    }

    public void clearCurrentHighlightedItem(IconifiedText item) {
        if (item == null) {
            return;
        }
        item.setHighlighted(false);
        item.setGreyed(false);
        IconifiedText row = findItem(item.getPathInfo());
        if (row != null) {
            row.setHighlighted(false);
            row.setGreyed(false);
        }
        if (mActiveItem == item || mActiveItem == row) {
            mActiveItem = null;
        }
        notifyDataSetChanged();
    }

    public void clearHighlightedItem() {
        for (IconifiedText item : mItems) {
            item.setHighlighted(false);
            item.setGreyed(false);
        }
        mActiveItem = null;
        notifyDataSetChanged();
    }

    /**
     * Greys the row with the path (the folder open in the next column) in place of its
     * highlight. Returns the row, or null.
     */
    public IconifiedText setGreyItem(String path) {
        IconifiedText item = findItem(path);
        if (item != null) {
            item.setHighlighted(false);
            item.setGreyed(true);
            if (mActiveItem == item) {
                mActiveItem = null;
            }
            notifyDataSetChanged();
        }
        return item;
    }

    /**
     * Recounts the entries of the folder and shows the count as the info of its row.
     */
    public void setNoItemsInfo(File dir) {
        if (dir == null) {
            return;
        }
        IconifiedText item = findItem(dir.getAbsolutePath());
        if (item != null && mContext != null) {
            String[] list = dir.list();
            int count = (list != null) ? list.length : 0;
            item.setInfo(mContext.getResources().getQuantityString(R.plurals.numItemsInfoFormat,
                    count, count));
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the row named oldName by a row for the renamed file. Returns the new row, or null.
     */
    public IconifiedText setNewName(String oldName, File newFile) {
        for (int i = 0; i < mItems.size(); i++) {
            IconifiedText old = mItems.get(i);
            if (old.getText() != null && old.getText().equals(oldName)) {
                IconifiedText item = IconifiedText.buildIconItem(mContext, newFile,
                        old.getTextViewType(), old.isShortcut());
                item.setChecked(old.isChecked());
                item.setHighlighted(old.isHighlighted());
                item.setGreyed(old.isGreyed());
                mItems.set(i, item);
                if (mActiveItem == old) {
                    mActiveItem = item;
                }
                notifyDataSetChanged();
                return item;
            }
        }
        return null;
    }
}
