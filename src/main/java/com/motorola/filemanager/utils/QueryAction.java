/*
 * Bundles an IconifiedText item with the ACTION_MODE chosen to follow it, for callers to carry as
 * one value; the constructor stores both and the getters read them back.
 */
package com.motorola.filemanager.utils;

import com.motorola.filemanager.ui.IconifiedText;

public class QueryAction {
    IconifiedText mQueryItem;
    ACTION_MODE mNextAction;
    
    public enum ACTION_MODE {
        QUERY_MODE, BROWSE_MODE, REMOVE_MODE, NONE_MODE;
    }
    
    public QueryAction(IconifiedText it, ACTION_MODE next) {
        mQueryItem = it;
        mNextAction = next;
    }
    
    public IconifiedText getQueryItem() {
        return mQueryItem;
    }
    
    public ACTION_MODE getNextAction() {
        return mNextAction;
    }
}
