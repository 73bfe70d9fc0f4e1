/*
 * Drives the one-pane browser through the test base's launch, tap and menu helpers, then reads
 * what the list adapter or the home page's recent and shortcut lists show, joined into one
 * space-separated string so each expectation is a single string compare. Files are created before
 * launch. Each test opens Internal storage or the home page, changes something through a menu, a
 * setting or a fragment call, settles, and compares again.
 */
package com.motorola.filemanager.base;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.motorola.filemanager.AppTestBase;
import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;
import com.motorola.filemanager.SettingsFragment;
import com.motorola.filemanager.filetransfer.service.FileTransferServer;
import com.motorola.filemanager.ui.IconifiedText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Listing order and hidden files, the recent-file ring and the shortcut store, one-pane. */
public class BrowseStoreTest extends AppTestBase {

    @Before
    public void bindTransfers() {
        // @Before runs ahead of every test, so the transfer service is given to bindable before
        // any test calls launch.
        bindable(FileTransferServer.class);
    }

    @Test
    public void sortsEachFieldBothWaysWithFoldersFirst() throws Exception {
        // Entries get distinct ages (now, about 5.8 days back and about 10.4 days back) and the
        // files distinct sizes (1, 2 and 3 bytes), so each sort field yields exactly one order.
        long now = System.currentTimeMillis();
        dir("zdir").setLastModified(now - 900000000L);
        dir("adir").setLastModified(now);
        file("c.txt", "c").setLastModified(now - 500000000L);
        file("a.png", "aaa").setLastModified(now);
        file("b.mp3", "bb").setLastModified(now - 900000000L);
        launch();
        tap("Internal storage");
        FileManagerApp app = (FileManagerApp) mActivity.getApplication();
        // Each case pairs a sort menu id with the code handed to setUpViewSorting and the expected
        // rows, folders before the bar and files after; by size, for example, the files go c.txt
        // (1 byte), b.mp3 (2), a.png (3), and by type they go mp3, png, txt.
        Object[][] cases = {
            {R.id.sortByDate, 302, "zdir adir|b.mp3 c.txt a.png"},
            {R.id.sortBySize, 303, "adir zdir|c.txt b.mp3 a.png"},
            {R.id.sortByType, 301, "adir zdir|b.mp3 a.png c.txt"},
            {R.id.sortByName, 300, "adir zdir|a.png b.mp3 c.txt"},
        };
        for (Object[] c : cases) {
            // The flags are cleared before the menu click so the ascending expectation holds even
            // though the previous case left them set.
            descending(app, false);
            menu((Integer) c[0]);
            String[] groups = ((String) c[2]).split("\\|");
            assertEquals(c[2] + " ascending", groups[0] + " " + groups[1], rows());
            // With all four flags set, the sort is applied again through setUpViewSorting; each
            // group reverses on its own, so by size it expects zdir adir a.png b.mp3 c.txt, with
            // folders still first.
            descending(app, true);
            ((FileOperationsFragment) pane(R.id.map)).setUpViewSorting((Integer) c[1]);
            settle();
            assertEquals(c[2] + " descending", reverse(groups[0]) + " " + reverse(groups[1]), rows());
        }
    }

    @Test
    public void hiddenFilesFollowTheSetting() throws Exception {
        // Two dot entries and one plain file: while show_hidden_files is off, only seen.txt is
        // listed.
        dir(".hid");
        file(".secret", "s");
        file("seen.txt", "s");
        launch();
        tap("Internal storage");
        assertEquals("seen.txt", rows());
        // Going back and tapping Internal storage again builds the listing anew after the
        // preference is committed.
        back();
        SettingsFragment.getSharedPreferences(mActivity).edit().putBoolean("show_hidden_files", true).commit();
        tap("Internal storage");
        assertEquals(".hid .secret seen.txt", rows());
    }

    @Test
    public void recentFilesRingWrapsMovesReopenedToFrontAndClears() throws Exception {
        // Twelve files are two more than the ten the recent list shows, so the two oldest, f01 and
        // f02, drop out.
        List<File> files = new ArrayList<File>();
        for (int i = 1; i <= 12; i++) {
            files.add(file(String.format("r/f%02d.txt", i), "x"));
        }
        launch();
        HomePageBaseFragment home = (HomePageBaseFragment) pane(R.id.map);
        for (File f : files) {
            mActivity.openFile(f);
        }
        home.updateRecentFiles();
        assertEquals("f12.txt f11.txt f10.txt f09.txt f08.txt f07.txt f06.txt f05.txt f04.txt f03.txt",
                texts(home.mRecentFileItems));
        // Reopening f05 moves it to the front; the others keep their order and the list stays at
        // ten.
        mActivity.openFile(files.get(4));
        home.updateRecentFiles();
        assertEquals("f05.txt f12.txt f11.txt f10.txt f09.txt f08.txt f07.txt f06.txt f04.txt f03.txt",
                texts(home.mRecentFileItems));
        menu(R.id.clear_recent_files);
        // The clear item asks first; only the positive button of the latest dialog empties the
        // list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        home.updateRecentFiles();
        assertEquals("", texts(home.mRecentFileItems));
    }

    @Test
    public void shortcutIsAddedFollowsRenameAndIsRemoved() throws Exception {
        File docs = dir("Docs");
        launch();
        tap("Internal storage");
        tap("Docs");
        // The shortcut is made from inside Docs and the folder is then renamed through the
        // fragment, so the home page must show the new name and path.
        menu(R.id.shortcutbutton);
        ((FileOperationsFragment) pane(R.id.map)).renameFileOrFolder(docs, "Papers");
        settle();
        back();
        back();
        HomePageBaseFragment home = (HomePageBaseFragment) pane(R.id.map);
        assertEquals("Papers", texts(home.mShortcutItems));
        assertEquals(new File(mStorage, "Papers").getPath(), home.mShortcutItems.get(0).getPathInfo());
        tap("Internal storage");
        tap("Papers");
        // The same menu on a folder that already is a shortcut removes it, leaving the home list
        // empty.
        menu(R.id.shortcutbutton);
        back();
        back();
        assertEquals("", texts(((HomePageBaseFragment) pane(R.id.map)).mShortcutItems));
    }

    /**
     * Sets the descending flag of all four sort fields at once, so a case needn't know which flag
     * its field reads.
     */
    private static void descending(FileManagerApp app, boolean on) {
        app.mIsDescendingName = app.mIsDescendingType = app.mIsDescendingDate = app.mIsDescendingSize = on;
    }

    /**
     * Reverses word order, not letters: "adir zdir" becomes "zdir adir".
     */
    private static String reverse(String words) {
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, words.split(" "));
        Collections.reverse(list);
        return String.join(" ", list);
    }

    /**
     * Joins the shown texts with single spaces; an empty list gives an empty string.
     */
    private static String texts(List<IconifiedText> items) {
        List<String> names = new ArrayList<String>();
        for (IconifiedText item : items) {
            names.add(item.getText());
        }
        return String.join(" ", names);
    }

    private String rows() {
        // The fragment in R.id.map must be a FileOperationsFragment here, so this works only while
        // a folder is open.
        return texts(((FileOperationsFragment) pane(R.id.map)).getAdapter().getItems());
    }

    private void back() {
        View decor = mActivity.getWindow().getDecorView();
        // A full press, down then up, goes through the decor view as a hardware key would before
        // the looper settles.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Clicks the list row that shows the text. */
    private void tap(String text) {
        View v = findText(mActivity.getWindow().getDecorView(), text);
        // findText comes from the base; the loop climbs to the view whose parent is the
        // AdapterView, the row itself, since performItemClick needs the row and its position.
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        settle();
    }

}
