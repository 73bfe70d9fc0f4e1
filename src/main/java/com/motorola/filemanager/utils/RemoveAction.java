/*
 * Pairs an IconifiedText item with a folder name string; the constructor stores both as given, and
 * the getters return the fields' current values.
 */
package com.motorola.filemanager.utils;

import com.motorola.filemanager.ui.IconifiedText;

public class RemoveAction {
    IconifiedText mRemoveItem;
    String mFolderName;
    
    public RemoveAction(IconifiedText it, String name) {
        mRemoveItem = it;
        mFolderName = name;
    }
    
    public IconifiedText getRemoveItem() {
        return mRemoveItem;
    }
    
    public String getFolderName() {
        return mFolderName;
    }
}
