package com.motorola.filemanager.ui;

import android.app.Fragment;

import com.motorola.filemanager.base.FileOperationsFragment;

import java.util.ArrayList;

/**
 * The columns of a column view, position 0 leftmost. Also remembers the column in
 * multi-select.
 */
public class ColumnViewFrameAdapter {

    private ArrayList<FileOperationsFragment> mColumns = new ArrayList<FileOperationsFragment>();
    private int mSelectPos = -1;

    public int getCount() {
        return mColumns.size();
    }

    /**
     * Null for a position outside the columns.
     */
    public FileOperationsFragment getItem(int pos) {
        if (pos < 0 || pos >= mColumns.size()) {
            return null;
        }
        return mColumns.get(pos);
    }

    /**
     * Position of the column, or -1.
     */
    public int getItemPos(Fragment column) {
        return mColumns.indexOf(column);
    }

    /**
     * The column in multi-select; -1 clears it.
     */
    public void setSelectPos(int pos) {
        mSelectPos = pos;
    }

    public ArrayList<FileOperationsFragment> getColumns() {
        return mColumns;
    }

    public void addItem(FileOperationsFragment column) {
        mColumns.add(column);
    }

    public void removeItem(int pos) {
        if (pos >= 0 && pos < mColumns.size()) {
            mColumns.remove(pos);
            if (mSelectPos >= mColumns.size()) {
                mSelectPos = -1;
            }
        }
    }
}
