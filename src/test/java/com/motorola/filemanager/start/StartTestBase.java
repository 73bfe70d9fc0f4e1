/*
 * Gives the start tests user actions on the launched activity: rows are found by their text in the
 * shown view tree and clicked through their AdapterView, lists and titles are read back as
 * strings, and popups, action modes, up and back are driven as a user reaches them. Each action
 * ends with settle() before returning. FileTransferServer is made bindable before every test.
 */
package com.motorola.filemanager.start;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.motorola.filemanager.AppTestBase;
import com.motorola.filemanager.filetransfer.service.FileTransferServer;
import com.motorola.filemanager.host.Host;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

/** Finger actions on the real activity: tap or long-tap a row by its text, the lists' rows. */
@Config(shadows = Host.PageLoads.class)
public abstract class StartTestBase extends AppTestBase {

    @Before
    public void bindTransferService() {
        bindable(FileTransferServer.class);
    }

    /** The list row showing TEXT, in the pane (container id) or anywhere (0). */
    View row(int pane, String text) {
        // Pane 0 searches the whole window from the decor view, otherwise only the given
        // container; a missing row fails the test.
        View v = findRow(pane == 0 ? mActivity.getWindow().getDecorView() : mActivity.findViewById(pane), text);
        assertNotNull("no row shows " + text, v);
        return v;
    }

    static View findRow(View v, String text) {
        // Hidden subtrees are skipped whole, so rows in a pane that is not shown never match.
        if (!v.isShown() || !(v instanceof ViewGroup)) {
            return null;
        }
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View child = g.getChildAt(i);
            // Inside an AdapterView each direct child is a row, matched when any text within it
            // shows TEXT; elsewhere the search goes deeper. The first match in child order wins,
            // and a matching text outside every list is never returned.
            View found = (v instanceof AdapterView) ? (findText(child, text) != null ? child : null)
                    : findRow(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    void tap(String text) {
        tap(0, text);
    }

    void tap(int pane, String text) {
        View row = row(pane, text);
        // findRow returns only direct children of an AdapterView, so the parent cast holds.
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // The item id comes from the adapter for that position.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    void longTap(int pane, String text) {
        View row = row(pane, text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // The long-click listener is called directly, with the position passed also as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        settle();
    }

    /** The first text of each row of the first shown list in the pane, space separated. */
    String rows(int pane) {
        ArrayList<String> out = new ArrayList<String>();
        AdapterView<?> list = list(mActivity.findViewById(pane));
        // Only the list's current child views are read, and a row with no shown non-empty text
        // adds ?; with no shown list the result is an empty string.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View first = firstText(list.getChildAt(i));
            out.add(first != null ? ((TextView) first).getText().toString() : "?");
        }
        return String.join(" ", out);
    }

    static AdapterView<?> list(View v) {
        if (v == null || !v.isShown()) {
            return null;
        }
        // Depth-first, the first shown AdapterView wins, so later lists in the pane are not read.
        if (v instanceof AdapterView) {
            return (AdapterView<?>) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> found = list(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View firstText(View v) {
        // Empty and hidden TextViews are skipped, so the first visible label of the row is taken.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = firstText(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void up() {
        menu(android.R.id.home);
    }

    /** BACK through the window, as the key reaches the action mode, dialogs and activity. */
    void back() {
        View decor = mActivity.getWindow().getDecorView();
        boolean down = decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        boolean up = decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // When the window consumes neither key event, the activity's onBackPressed runs directly.
        if (!down && !up) {
            mActivity.onBackPressed();
        }
        settle();
    }

    String title() {
        View bar = mActivity.getActionBar().getCustomView();
        View t = bar.findViewById(com.motorola.filemanager.R.id.action_bar_title_dropdown);
        // The dropdown title is read when it is shown, otherwise the plain title view.
        return ((TextView) (t.isShown() ? t : bar.findViewById(com.motorola.filemanager.R.id.action_bar_title)))
                .getText().toString();
    }

    /** Taps the item of the shown popup menu titled TEXT. */
    void popup(String text) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no popup", popup);
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Only visible items are matched; the click listener runs, then the popup is
            // dismissed, and no match fails with an AssertionError.
            if (item.isVisible() && text.equals(item.getTitle().toString())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                popup.dismiss();
                settle();
                return;
            }
        }
        throw new AssertionError("no popup item " + text);
    }

    /** Selects the action mode's item. */
    void modeItem(int id) {
        ActionMode mode = mActivity.getActionMode();
        assertNotNull("no action mode", mode);
        // Runs the item by id through the current action mode's menu; with no action mode the test
        // fails.
        mode.getMenu().performIdentifierAction(id, 0);
        settle();
    }
}
