/*
 * Group headers come from the list given to the constructor, and children come from per-group
 * lists registered with setChildItems; a group with no list registered reports no children. Rows
 * are reused when the recycled view has the expected type. Each child's star view is tagged with
 * its own group and child position, so one shared listener can tell which star was tapped. The
 * highlight methods change the item itself and then refresh the list.
 */
package com.motorola.filemanager.ui;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.motorola.filemanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the two-pane home page: one group per header item (0 devices, 1 shortcuts, 2 recent
 * files), each with its child list. Tapping a child's star posts message 523 with arg1 = child
 * and arg2 = group position.
 */
public class ExpandableHomeListAdapter extends BaseExpandableListAdapter {

    private LayoutInflater mInflater;
    private Handler mHandler;
    private List<IconifiedText> mGroupItems;
    private ArrayList<List<IconifiedText>> mChildItems = new ArrayList<List<IconifiedText>>();

    private View.OnClickListener mStarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mHandler != null) {
                int[] position = (int[]) v.getTag();
                // The tag holds {group, child}, so position[1] becomes arg1 and position[0]
                // becomes arg2. For example, the star of child 3 in group 1 has the tag {1, 3} and
                // posts arg1 = 3, arg2 = 1.
                mHandler.obtainMessage(523, position[1], position[0]).sendToTarget();
            }
        }
    };

    public ExpandableHomeListAdapter(Context context, List<IconifiedText> groupItems, Handler handler) {
        mInflater = LayoutInflater.from(context);
        mGroupItems = groupItems;
        mHandler = handler;
    }

    /**
     * The list is kept by reference, so it can be refilled in place.
     */
    public void setChildItems(List<IconifiedText> children, int groupPosition) {
        // Pads with empty lists up to the requested group, so earlier groups keep their lists. For
        // example, with one list held and groupPosition 2, lists are added at 1 and 2, and then
        // index 2 is replaced.
        while (mChildItems.size() <= groupPosition) {
            mChildItems.add(new ArrayList<IconifiedText>());
        }
        mChildItems.set(groupPosition, children);
    }

    /**
     * isLight true highlights the item, false greys it.
     */
    public void setHighlightedItem(IconifiedText item, boolean isLight) {
        if (item != null) {
            item.setHighlighted(isLight);
            // The two flags are always set opposite to each other, so an item is either
            // highlighted or greyed, never both; clearCurrentHighlightedItem is the only way to
            // turn both off.
            item.setGreyed(!isLight);
            notifyDataSetChanged();
        }
    }

    public void clearCurrentHighlightedItem(IconifiedText item) {
        if (item != null) {
            item.setHighlighted(false);
            item.setGreyed(false);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getGroupCount() {
        return mGroupItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups can outnumber the registered child lists, so a group beyond them counts as empty
        // and does not throw.
        if (groupPosition < 0 || groupPosition >= mChildItems.size()) {
            return 0;
        }
        return mChildItems.get(groupPosition).size();
    }

    @Override
    public IconifiedText getGroup(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= mGroupItems.size()) {
            return null;
        }
        return mGroupItems.get(groupPosition);
    }

    /**
     * Null for a position outside the group.
     */
    @Override
    public IconifiedText getChild(int groupPosition, int childPosition) {
        // The range check on the count also covers a bad group position, because getChildrenCount
        // returns 0 for it.
        if (childPosition < 0 || childPosition >= getChildrenCount(groupPosition)) {
            return null;
        }
        return mChildItems.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are only positions, so they change whenever the lists change.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        // A reused view is kept only if it is a TextView; otherwise the layout is inflated, and
        // its root must be a TextView for the cast.
        TextView view = (convertView instanceof TextView) ? (TextView) convertView
                : (TextView) mInflater.inflate(R.layout.row_home_group, parent, false);
        IconifiedText group = getGroup(groupPosition);
        // A missing group shows an empty title.
        view.setText(group != null ? group.getText() : "");
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        IconifiedTextView row = (convertView instanceof IconifiedTextView) ? (IconifiedTextView) convertView
                : (IconifiedTextView) mInflater.inflate(R.layout.row_list_item, parent, false);
        View star = row.findViewById(R.id.row_star);
        if (star != null) {
            // The tag is set again on every bind because a recycled row moves between positions,
            // and an old tag would report the wrong child.
            star.setTag(new int[] { groupPosition, childPosition });
            star.setOnClickListener(mStarListener);
        }
        row.showItem(getChild(groupPosition, childPosition), false, true);
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
