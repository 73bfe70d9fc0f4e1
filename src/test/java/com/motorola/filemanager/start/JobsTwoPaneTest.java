/*
 * Runs the start jobs on the two-pane layout, where R.id.content1 holds the left pane and
 * R.id.content2 the right. Each test makes folders and files with dir and file, launches the
 * activity, drives it through the StartTestBase helpers and reads back rows, the action-bar title,
 * the pane fragments or the current folder. The assertions follow how the pane fragments swap as
 * the user browses, changes view, opens details and uses shortcuts.
 */
package com.motorola.filemanager.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;

import com.motorola.filemanager.AppTestBase;
import com.motorola.filemanager.R;
import com.motorola.filemanager.twopane.ColumnViewFrameFragment;
import com.motorola.filemanager.twopane.DetailedInfoFragment;
import com.motorola.filemanager.twopane.HomePageTwoPaneFragment;
import com.motorola.filemanager.twopane.LeftFileBrowseFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** The start jobs where the two-pane UI takes its own way. */
@Config(qualifiers = AppTestBase.TWO_PANE)
public class JobsTwoPaneTest extends StartTestBase {

    @Test
    public void homePageHasGroupsLeftAndTheStorageRight() {
        dir("Music");
        launch();
        // The left pane lists the groups in this fixed order, and the right pane lists the storage
        // contents, here only the Music folder.
        assertEquals("Devices Internal storage Remote files Shortcuts Recent files", rows(R.id.content1));
        assertEquals("Music", rows(R.id.content2));
    }

    @Test
    public void browseOpensFoldersInBothPanesGoesBackAndJumpsByTheTitle() throws Exception {
        dir("Download/sub");
        file("Download/a.txt", "a");
        launch();
        tap(R.id.content2, "Download");
        // Opening a folder from the right pane replaces the home page on the left with a browse
        // pane, and the right pane lists the opened folder.
        assertTrue(pane(R.id.content1) instanceof LeftFileBrowseFragment);
        assertEquals("sub a.txt", rows(R.id.content2));
        tap(R.id.content2, "sub");
        assertEquals("sub", title());
        // Back returns from sub to its parent Download; up then leaves the folders, and the home
        // page comes back in the left pane.
        back();
        assertEquals("Download", title());
        up();
        assertTrue(pane(R.id.content1) instanceof HomePageTwoPaneFragment);
        tap(R.id.content2, "Download");
        // Clicking the title dropdown opens a popup of path entries; picking Internal storage
        // makes the storage root the current folder, so the right pane lists Download again.
        mActivity.getActionBar().getCustomView().findViewById(R.id.action_bar_title_dropdown).performClick();
        popup("Internal storage");
        assertEquals(mStorage, mActivity.getCurrDir());
        assertEquals("Download", rows(R.id.content2));
    }

    @Test
    public void columnViewOpensColumnsAndTheDetailColumn() throws Exception {
        file("Docs/b.txt", "b");
        launch();
        tap(R.id.content2, "Docs");
        // Switching Docs to the column view keeps the home page on the left and puts a column
        // frame on the right, holding two columns as asserted next.
        menu(R.id.columnView);
        assertTrue(pane(R.id.content1) instanceof HomePageTwoPaneFragment);
        ColumnViewFrameFragment frame = (ColumnViewFrameFragment) pane(R.id.content2);
        assertEquals(2, frame.getTotalColumns());
        tap(R.id.content2, "b.txt");
        // Tapping a file in the columns makes the frame's current column the detail view, titled
        // with the file name; back drops it and leaves two columns again.
        assertTrue(frame.getColumnFragment() instanceof DetailedInfoFragment);
        assertEquals("b.txt", title());
        back();
        assertEquals(2, frame.getTotalColumns());
        menu(R.id.listView);
        assertEquals("b.txt", rows(R.id.content2));
    }

    /** Two panes sort from the menu in the grid (and column) view; the list view has its header instead. */
    @Test
    public void sortsInTheGridView() throws Exception {
        // a.txt holds 3000 characters against one in b.txt, so size order puts b.txt first and
        // name order puts a.txt first.
        file("Docs/a.txt", new String(new char[3000]));
        file("Docs/b.txt", "b");
        launch();
        tap(R.id.content2, "Docs");
        menu(R.id.gridView);
        menu(R.id.sortBySize);
        assertEquals("b.txt a.txt", rows(R.id.content2));
        menu(R.id.sortByName);
        assertEquals("a.txt b.txt", rows(R.id.content2));
    }

    /** The list view sorts from its column header; a second tap on the column turns the order. */
    @Test
    public void sortsFromTheListHeaderUpAndDown() throws Exception {
        file("Docs/alpha.txt", new String(new char[3000]));
        file("Docs/beta.bin", new String(new char[100]));
        file("Docs/gamma.doc", new String(new char[9000]));
        launch();
        tap(R.id.content2, "Docs");
        // Sizes of 100, 3000 and 9000 characters give beta, alpha, gamma on the first tap on Size
        // and the reverse order on the second.
        findText(mActivity.findViewById(R.id.content2), "Size").performClick();
        settle();
        assertEquals("beta.bin alpha.txt gamma.doc", rows(R.id.content2));
        findText(mActivity.findViewById(R.id.content2), "Size").performClick();
        settle();
        assertEquals("gamma.doc alpha.txt beta.bin", rows(R.id.content2));
    }

    /** Details from the left pane too; a file without a location, after a photo, shows none. */
    @Test
    public void detailsShowInTheRightPaneAndBackLeavesThem() throws Exception {
        file("Docs/b.txt", "123456");
        File photo = new File(mStorage, "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        }
        // ExifInterface keeps GPS values as degree, minute and second rationals: 48/1,30/1,0/1 is
        // 48 + 30/60 = 48.5 north and 2/1,15/1,0/1 is 2 + 15/60 = 2.25 east, the text the details
        // pane must show.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,15/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        file("c.txt", "c");
        launch();
        tap(R.id.content2, "Docs");
        // Once Docs is open, the left pane lists the storage root, so photo.jpg and c.txt are
        // tapped there and their details appear on the right.
        tap(R.id.content1, "photo.jpg");
        assertNotNull(findText(mActivity.findViewById(R.id.content2), "48.500000, 2.250000"));
        tap(R.id.content1, "c.txt");
        assertEquals("c.txt", title());
        // The location text must be gone for c.txt, so the right pane does not keep what it showed
        // for the photo.
        assertNull(findText(mActivity.findViewById(R.id.content2), "48.500000, 2.250000"));
        back();
        // Details can also come from a long-tap and the action mode; they take the right pane, and
        // back restores the Docs list and title.
        longTap(R.id.content2, "b.txt");
        modeItem(R.id.action_details);
        assertTrue(pane(R.id.content2) instanceof DetailedInfoFragment);
        assertEquals("b.txt", title());
        back();
        assertEquals("b.txt", rows(R.id.content2));
        assertEquals("Docs", title());
    }

    /** A shortcut opened over the details and remote panes leaves none of them on the back stack. */
    @Test
    public void shortcutOpenedOverOtherPanesClearsTheBackStack() throws Exception {
        dir("Music/sub");
        file("a.txt", "a");
        file("b.txt", "b");
        launch();
        tap(R.id.content2, "Music");
        // Starring Music in the left pane makes it the shortcut tapped at the end of the test.
        row(R.id.content1, "Music").findViewById(R.id.row_star).performClick();
        settle();
        up();
        longTap(R.id.content2, "a.txt");
        modeItem(R.id.action_details);
        tap(R.id.content1, "Remote files");
        tap(R.id.content1, "Internal storage");
        longTap(R.id.content2, "b.txt");
        modeItem(R.id.action_details);
        tap(R.id.content1, "Remote files");
        // The details and remote panes opened up to here leave two back-stack entries; opening the
        // shortcut must clear them all and show Music's sub on the right.
        assertEquals(2, mActivity.getFragmentManager().getBackStackEntryCount());
        tap(R.id.content1, "Music");
        assertEquals(0, mActivity.getFragmentManager().getBackStackEntryCount());
        assertEquals("sub", rows(R.id.content2));
    }

    @Test
    public void favoritesStarredInTheLeftPaneJoinTheShortcutsGroup() throws Exception {
        dir("Download/sub");
        dir("Music");
        launch();
        tap(R.id.content2, "Download");
        tap(R.id.content2, "sub");
        // Starring sub and then Music adds them to the Shortcuts group in that order, between
        // Shortcuts and Recent files.
        row(R.id.content1, "sub").findViewById(R.id.row_star).performClick();
        settle();
        up();
        row(R.id.content1, "Music").findViewById(R.id.row_star).performClick();
        settle();
        up();
        assertEquals("Devices Internal storage Remote files Shortcuts sub Music Recent files",
                rows(R.id.content1));
        tap(R.id.content1, "Music");
        // A shortcut tapped in the left pane makes its folder the current folder.
        assertEquals(new File(mStorage, "Music"), mActivity.getCurrDir());
    }

    @Test
    public void hiddenFilesSettingRefreshesBothPanes() {
        dir("seen/.in");
        dir(".hidden");
        launch();
        // After Show hidden files is turned on and the settings are left, the right pane must list
        // .hidden, which sorts before seen.
        menu(R.id.action_settings);
        tap("Show hidden files");
        back();
        assertEquals(".hidden seen", rows(R.id.content2));
    }
}
