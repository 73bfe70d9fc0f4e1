/*
 * Exercises the start activity's one-pane browser under Robolectric as a user would. Folders and
 * files are made in mStorage before launch, and the screen is then driven with taps, long taps,
 * back and up, menu items and popups. Assertions read the shown rows as one space-separated
 * string, along with the title, started intents, shown dialogs and the app's shortcut state. One
 * test instead asks the package manager which activities would take a view intent for a file URI.
 */
package com.motorola.filemanager.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

/** The start jobs in the one-pane UI, as a finger does them. */
public class JobsTest extends StartTestBase {

    private FileManagerApp app() {
        return (FileManagerApp) RuntimeEnvironment.getApplication();
    }

    private Dialog shownDialog() {
        // A dismissed dialog counts as none, so callers can tell that one was closed.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void homePageShowsStorageWithFreeSpaceShortcutsAndRecentFiles() {
        // With the usual 4096-byte block of the StatFs shadow, 786432 available blocks is 3 ×
        // 1024³ bytes, shown as "3.00 GB free".
        ShadowStatFs.registerStats(mStorage, 1000000, 786432, 786432);
        launch();
        assertEquals("Internal storage Remote files Shortcuts Recent files", rows(R.id.map));
        TextView free = (TextView) row(R.id.map, "Internal storage").findViewById(R.id.row_info);
        // The actual text is the failure message, so a mismatch shows what was displayed.
        assertTrue(free.getText().toString(), free.getText().toString().equals("3.00 GB free"));
        assertEquals("File Manager", title());
    }

    @Test
    public void browseOpensFoldersGoesBackAndUpAndJumpsByTheTitle() {
        dir("Download/sub");
        launch();
        tap("Internal storage");
        tap("Download");
        tap("sub");
        assertEquals("sub", title());
        // The breadcrumb joins the folders from the storage root with " > ".
        assertNotNull(findText(mActivity.findViewById(R.id.map), "Internal storage > Download > sub"));
        back();
        assertEquals("Download", title());
        // Up goes to the parent, the storage root, whose only row is Download.
        up();
        assertEquals("Internal storage", title());
        assertEquals("Download", rows(R.id.map));

        // The title dropdown leads to home-page groups, and Recent files is group 2.
        mActivity.getActionBar().getCustomView().findViewById(R.id.action_bar_title_dropdown).performClick();
        popup("Recent files");
        assertTrue(mActivity.isHomePage());
        assertEquals(2, mActivity.getHomePageGroupId());
        assertEquals("Recent files", title());
    }

    @Test
    public void openingAFileSendsItOutAndAddsItToRecentFiles() throws Exception {
        File notes = file("Documents/notes.txt", "hello");
        launch();
        tap("Internal storage");
        tap("Documents");
        tap("notes.txt");
        Intent sent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // The file goes out as a file URI, with a MIME type taken from its .txt extension.
        assertEquals(Uri.fromFile(notes), sent.getData());
        assertEquals("text/plain", sent.getType());
        up();
        // Two ups lead from Documents back to the home page.
        up();
        tap("Recent files");
        assertEquals("notes.txt", rows(R.id.map));
    }

    /** A file goes to another app; folders and zips handed in by others still come here. */
    @Test
    public void manifestTakesFoldersAndZipsButNoOtherFile() {
        Uri uri = Uri.fromFile(new File(mStorage, "x"));
        // Typed text and image files resolve only to other apps.
        assertFalse(ours(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain")));
        assertFalse(ours(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png")));
        // An untyped URI (a folder) and a zip both resolve to an activity of this package.
        assertTrue(ours(new Intent(Intent.ACTION_VIEW).setData(uri)));
        assertTrue(ours(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/zip")));
    }

    /**
     * True when any activity found for the intent belongs to this app's package.
     */
    private boolean ours(Intent intent) {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        for (ResolveInfo ri : found) {
            if (ri.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listAndGridViews() {
        dir("Pictures/a");
        launch();
        tap("Internal storage");
        tap("Pictures");
        menu(R.id.gridView);
        // Only one of the grid and the list is shown at a time.
        assertTrue(mActivity.findViewById(R.id.file_grid).isShown());
        assertFalse(mActivity.findViewById(R.id.file_list).isShown());
        menu(R.id.listView);
        assertTrue(mActivity.findViewById(R.id.file_list).isShown());
        assertEquals("a", rows(R.id.map));
    }

    @Test
    public void sortsByNameDateSizeAndType() throws Exception {
        // Sizes are a 3000, b 1 and c 10 bytes, and modification times run a newest to c oldest.
        // So size gives b c a, date gives c b a, and type puts png before txt, then orders by
        // name.
        file("Docs/a.txt", new String(new char[3000])).setLastModified(1600000000000L);
        file("Docs/b.txt", "b").setLastModified(1500000000000L);
        file("Docs/c.png", "cccccccccc").setLastModified(1400000000000L);
        launch();
        tap("Internal storage");
        tap("Docs");
        assertEquals("a.txt b.txt c.png", rows(R.id.map));
        menu(R.id.sortBySize);
        assertEquals("b.txt c.png a.txt", rows(R.id.map));
        menu(R.id.sortByDate);
        assertEquals("c.png b.txt a.txt", rows(R.id.map));
        menu(R.id.sortByType);
        assertEquals("c.png a.txt b.txt", rows(R.id.map));
        menu(R.id.sortByName);
        assertEquals("a.txt b.txt c.png", rows(R.id.map));
    }

    @Test
    public void detailsDialogShowsTheFileAndItsOkClosesIt() throws Exception {
        // Six characters make six bytes, hence "Size: 6 bytes".
        file("Docs/b.txt", "123456");
        launch();
        tap("Internal storage");
        tap("Docs");
        // A long tap on the first list starts selection mode with b.txt picked.
        longTap(0, "b.txt");
        modeItem(R.id.action_details);
        Dialog dialog = shownDialog();
        assertNotNull(dialog);
        assertNotNull(findText(dialog.getWindow().getDecorView(), "Size: 6 bytes"));
        findText(dialog.getWindow().getDecorView(), "OK").performClick();
        settle();
        assertNull(shownDialog());
    }

    @Test
    public void multiSelectCountsSelectsAllAndNone() {
        dir("A");
        dir("B");
        dir("C");
        launch();
        tap("Internal storage");
        longTap(0, "A");
        assertEquals("1 selected", mActivity.getActionMode().getTitle().toString());
        tap("C");
        assertEquals("2 selected", mActivity.getActionMode().getTitle().toString());
        // The action mode's custom view opens the popup with the select-all and unselect-all
        // choices.
        mActivity.getActionMode().getCustomView().performClick();
        popup("Select all");
        assertEquals("3 selected", mActivity.getActionMode().getTitle().toString());
        mActivity.getActionMode().getCustomView().performClick();
        popup("Unselect all");
        assertEquals("0 selected", mActivity.getActionMode().getTitle().toString());
        // Back ends selection mode entirely.
        back();
        assertNull(mActivity.getActionMode());
    }

    @Test
    public void favoritesStarFolderAndRowOpenUnstarAndOfferRemovalOfAGoneOne() throws Exception {
        dir("Music");
        File sub = dir("Download/sub");
        launch();
        tap("Internal storage");
        tap("Download");
        tap("sub");
        // The action bar button stars the folder being shown, here sub.
        mActivity.getActionBar().getCustomView().findViewById(R.id.action_bar_shortcut_btn).performClick();
        settle();
        up();
        up();
        // Two ups reach Internal storage, whose Music row has its own star.
        row(0, "Music").findViewById(R.id.row_star).performClick();
        settle();
        up();
        tap("Shortcuts");
        // Shortcuts are listed in the order they were starred.
        assertEquals("sub Music", rows(R.id.map));
        tap("Music");
        assertEquals(new File(mStorage, "Music"), mActivity.getCurrDir());
        up();
        up();
        assertEquals("Shortcuts", title());
        // The star on a Shortcuts row unstars it, and the app no longer keeps the path.
        row(0, "Music").findViewById(R.id.row_star).performClick();
        settle();
        assertFalse(app().isShortcut(new File(mStorage, "Music").getPath()));

        // With its folder deleted, tapping the sub shortcut asks whether to remove it, and the
        // positive button does.
        assertTrue(sub.delete());
        tap("sub");
        Dialog dialog = shownDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(app().isShortcut(sub.getPath()));
    }

    @Test
    public void recentFilesOpenOneAndClearAll() throws Exception {
        File a = file("a.txt", "a");
        file("b.txt", "b");
        launch();
        tap("Internal storage");
        tap("a.txt");
        tap("b.txt");
        up();
        tap("Recent files");
        // Most recently opened first.
        assertEquals("b.txt a.txt", rows(R.id.map));
        // Earlier started intents are dropped, so the next one read comes from this tap.
        shadowOf(mActivity).clearNextStartedActivities();
        tap("a.txt");
        assertEquals(Uri.fromFile(a), shadowOf(mActivity).getNextStartedActivity().getData());
        menu(R.id.clear_recent_files);
        ((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("", rows(R.id.map));
    }

    @Test
    public void settingsShowHiddenFilesAndLegalNotice() throws Exception {
        dir("seen");
        dir(".hidden");
        launch();
        menu(R.id.action_settings);
        tap("Show hidden files");
        back();
        tap("Internal storage");
        // Hidden names are shown once the setting is on, and ".hidden" sorts before "seen".
        assertEquals(".hidden seen", rows(R.id.map));
        up();
        menu(R.id.action_settings);
        // A second tap turns the setting off again.
        tap("Show hidden files");
        back();
        tap("Internal storage");
        assertEquals("seen", rows(R.id.map));
        up();
        menu(R.id.action_settings);
        tap("Legal information");
        // the notice is read on a thread of its own, then loads in its page
        for (int i = 0; i < 100 && shownDialog() == null; i++) {
            Thread.sleep(20);
            settle();
        }
        assertNotNull("no legal notice", shownDialog());
    }
}
