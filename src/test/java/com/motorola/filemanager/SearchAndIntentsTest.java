/*
 * Covers search, intents from other apps, GET_CONTENT picking, print, share and update install,
 * the carrier home items, removable storage, and switching between one and two panes. The helpers
 * work on the activity's fragment panes. rows() and tap() read IconifiedText items from the first
 * shown list inside a container: R.id.map in one-pane mode, content1 (left) and content2 (right)
 * in two-pane mode. Incoming intents go through the activity controller's newIntent. suggestion()
 * registers a content provider whose row carries the file path, so VIEW intents behave like
 * another app's search suggestion. Each helper ends with settle().
 */
package com.motorola.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.motorola.filemanager.base.FileOperationsFragment;
import com.motorola.filemanager.filetransfer.service.FileTransferServer;
import com.motorola.filemanager.ui.IconifiedText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Search, VIEW from other apps, GET_CONTENT, share / print / install update, the carrier
 * home items, storage mount and removal, and the one-pane / two-pane switch.
 */
public class SearchAndIntentsTest extends AppTestBase {

    @Before
    public void transferService() {
        // Binds the transfer server before every test, after the base class has set up storage, so
        // the app's bindService for it gets this service's binder.
        bindable(FileTransferServer.class);
    }

    @Test
    public void searchListsMatchesAndBackUnwindsTheResults() throws Exception {
        file("Docs/readme.txt", "r");
        file("Docs/todo.txt", "t");
        file("Docs/holiday/beach.jpg", "b");
        file("Music/song.mp3", "s");
        launch();
        tap(R.id.map, "Internal storage", false);
        tap(R.id.map, "Docs", false);
        // The options-menu search item must make the search view visible.
        menu(R.id.search);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.search_view).getVisibility());
        search("o");
        assertEquals(Arrays.asList("holiday", "todo.txt"), rows(R.id.map));
        assertEquals("2", text(R.id.search_result_count_text));
        assertEquals("Search results in Docs", text(R.id.search_text));

        // A folder from the results opens to its own contents.
        tap(R.id.map, "holiday", false);
        assertEquals(Arrays.asList("beach.jpg"), rows(R.id.map));
        key(KeyEvent.KEYCODE_BACK);
        // The first back returns to the results, with the search header still in place.
        assertEquals(Arrays.asList("holiday", "todo.txt"), rows(R.id.map));
        assertEquals("Search results in Docs", text(R.id.search_text));
        // one press leaves the results, though the search widget shows over them
        key(KeyEvent.KEYCODE_BACK);
        // The second back shows the full Docs listing again.
        assertEquals(Arrays.asList("holiday", "readme.txt", "todo.txt"), rows(R.id.map));
    }

    @Test
    @Config(qualifiers = TWO_PANE)
    public void twoPaneSearchKeyShowsResultsLeftAndTheFirstOnTheRight() throws Exception {
        file("Docs/readme.txt", "r");
        file("Music/song.mp3", "s");
        launch();
        // The search key works from the home page and shows the search view.
        key(KeyEvent.KEYCODE_SEARCH);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.search_view).getVisibility());
        search("o");
        // The query "o" over all of storage finds the folder Docs and Music/song.mp3; Music itself
        // and readme.txt have no "o". The first result, Docs, opens on the right, showing
        // readme.txt.
        assertEquals(Arrays.asList("Docs", "song.mp3"), rows(R.id.content1));
        assertEquals(Arrays.asList("readme.txt"), rows(R.id.content2));
        key(KeyEvent.KEYCODE_BACK);
        // Back leaves the results, and the right pane shows the storage root again.
        assertEquals(Arrays.asList("Docs", "Music"), rows(R.id.content2));
    }

    @Test
    public void viewFromAnotherAppOpensFolderFileOrZipPreview() throws Exception {
        File docs = dir("Docs");
        File txt = file("Docs/readme.txt", "r");
        File zip = new File(docs, "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("x.txt"));
            out.write('x');
        }
        launch(suggestion(docs));
        // A suggestion that points at a folder opens it as a listing.
        assertEquals(Arrays.asList("a.zip", "readme.txt"), rows(R.id.map));

        // A suggestion that points at a file starts a typed VIEW with the file's Uri and
        // text/plain.
        mController.newIntent(suggestion(txt));
        settle();
        Intent open = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(txt), open.getData());
        assertEquals("text/plain", open.getType());
        // the typed VIEW goes to another app, not back to this one
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(open, 0).isEmpty());

        Intent viewZip = suggestion(zip);
        // When the zip suggestion carries an explicit zip type, the app opens its own preview
        // instead of starting an activity. The preview's first text is the archive name, and it
        // lists x.txt.
        mController.newIntent(viewZip.setDataAndType(viewZip.getData(), "application/zip"));
        settle();
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals("a.zip", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("x.txt"));
    }

    @Test
    public void aFileHandedInWhileItemsAreSelectedIsNotOpened() throws Exception {
        File txt = file("Docs/readme.txt", "r");
        launch(suggestion(txt.getParentFile()));
        // The long press leaves readme.txt selected with the action mode on.
        tap(R.id.map, "readme.txt", true);
        assertNotNull(mActivity.getActionMode());
        mController.newIntent(suggestion(txt));
        settle();
        // While the selection is active, the handed-in file starts nothing and a toast explains
        // why.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(mActivity.getString(R.string.cannot_open_foreground_operation),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSuggestionNoProviderAnswersEndsTheActivity() {
        // No provider is registered for this authority, so the suggestion cannot be looked up, and
        // the activity finishes.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://nobody/1")));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void getContentHidesEditingAndReturnsThePickedFile() throws Exception {
        File txt = file("Docs/readme.txt", "r");
        // In pick mode the editing items are hidden and a cancel item is shown.
        launch(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
        tap(R.id.map, "Internal storage", false);
        tap(R.id.map, "Docs", false);
        Menu menu = preparedMenu();
        assertFalse(menu.findItem(R.id.new_folder).isVisible());
        assertFalse(menu.findItem(R.id.multimode).isVisible());
        assertTrue(menu.findItem(R.id.cancelbutton).isVisible());
        // A tap on a file ends the activity with RESULT_OK and the file's Uri as the result.
        tap(R.id.map, "readme.txt", false);
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(Uri.fromFile(txt), shadowOf(mActivity).getResultIntent().getData());
    }

    @Test
    public void cancelInPickModeFinishesWithoutAResult() {
        launch(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
        // Cancel ends the activity with RESULT_CANCELED and no result intent.
        menu(R.id.cancelbutton);
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());
        assertNull(shadowOf(mActivity).getResultIntent());
    }

    @Test
    public void printAndShareSendTheirIntentsOrSayNoAppTakesThem() throws Exception {
        File txt = file("Docs/readme.txt", "r");
        Intent printer = new Intent("com.motorola.android.intent.action.PRINT").setType("text/plain");
        // Registering a ResolveInfo makes the print intent resolvable, so the app starts it with
        // the file in EXTRA_STREAM.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(printer,
                new ResolveInfo());
        launch(suggestion(txt.getParentFile()));
        tap(R.id.map, "readme.txt", true);
        mActivity.getActionMode().getMenu().performIdentifierAction(R.id.action_print, 0);
        settle();
        Intent print = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.motorola.android.intent.action.PRINT", print.getAction());
        assertEquals(Uri.fromFile(txt), print.getParcelableExtra(Intent.EXTRA_STREAM));

        // a phone with no app to share with
        shadowOf(mActivity.getApplication()).checkActivities(true);
        // readme.txt is long-pressed again to get a selection for the share action.
        tap(R.id.map, "readme.txt", true);
        mActivity.getActionMode().getMenu().performIdentifierAction(R.id.action_send, 0);
        settle();
        assertEquals(mActivity.getString(R.string.share_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installUpdateBroadcastsThePackageOnceConfirmed() throws Exception {
        File ota = file("MOTO_FIRMWARE_UPDATE_1.zip", "z");
        launch();
        tap(R.id.map, "Internal storage", false);
        tap(R.id.map, ota.getName(), true);
        mActivity.getActionMode().getMenu().performIdentifierAction(R.id.action_update, 0);
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        List<Intent> sent = shadowOf(mActivity.getApplication()).getBroadcastIntents();
        // The last broadcast sent must be the install action, with the file's absolute path in
        // "update_package".
        Intent update = sent.get(sent.size() - 1);
        assertEquals("com.motorola.internal.intent.action.INSTALL_UPDATE_PACKAGE", update.getAction());
        assertEquals(ota.getAbsolutePath(), update.getStringExtra("update_package"));
    }

    @Test
    public void carrierItemsFollowTheCarrierSettingAndOpenNothingUnknown() {
        launch();
        // The expected rows follow the carrier resource flag, so the test holds for either
        // setting.
        boolean carrier = mActivity.getResources().getBoolean(
                R.bool.config_protectedcontent_attdrmContent_flexVersion);
        assertEquals(carrier, rows(R.id.map).contains(mActivity.getString(R.string.protected_content)));
        assertEquals(carrier, rows(R.id.map).contains(mActivity.getString(R.string.vmmfm)));
        mActivity.openAttDrmContent();
        mActivity.openVMMFM();
        // Neither open call leaves a started intent; the latest toast is the not-available
        // message.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(mActivity.getString(R.string.application_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = TWO_PANE)
    public void aMountedCardIsListedAndItsRemovalReturnsToInternalStorage() throws Exception {
        file("Docs/readme.txt", "r");
        // The card folder lives outside the storage folder. media() registers it as a removable
        // volume and broadcasts the mount.
        File card = mTmp.newFolder("card");
        new File(card, "Camera").mkdir();
        launch();
        media(Intent.ACTION_MEDIA_MOUNTED, card);
        assertTrue(rows(R.id.content1).contains("SD card"));
        tap(R.id.content1, "SD card", false);
        // Tapping the card on the left lists its contents on the right.
        assertEquals(Arrays.asList("Camera"), rows(R.id.content2));

        media(Intent.ACTION_MEDIA_UNMOUNTED, card);
        assertFalse(rows(R.id.content1).contains("SD card"));
        // After removal the card row is gone and the right pane falls back to internal storage's
        // root.
        assertEquals(Arrays.asList("Docs"), rows(R.id.content2));
    }

    @Test
    public void switchingPanesKeepsTheFolderAndTheSelection() throws Exception {
        file("Pictures/a.png", "a");
        file("Pictures/b.png", "b");
        launch();
        // Two-pane mode opens the storage root on the right, which holds Pictures.
        configure(TWO_PANE);
        assertEquals(Arrays.asList("Pictures"), rows(R.id.content2));
        configure("sw360dp-w640dp-h360dp-normal-land");
        tap(R.id.map, "Pictures", false);
        // In one-pane mode Pictures is opened and b.png is long-pressed to select it.
        tap(R.id.map, "b.png", true);

        configure(TWO_PANE);
        // Back in two-pane mode, the folder and the single selection are both restored.
        assertEquals(Arrays.asList("a.png", "b.png"), rows(R.id.content2));
        assertEquals(Arrays.asList("b.png"), selected(R.id.content2));
        configure("sw360dp-w640dp-h360dp-normal-land");
        // Switching back to one-pane keeps Pictures as the current folder and b.png selected.
        assertEquals("Pictures", mActivity.getCurrDir().getName());
        assertEquals(Arrays.asList("b.png"), selected(R.id.map));
    }

    // ---------------------------------------------------------------------------------------

    /** The phone sets the removable volume's state, then tells the apps. */
    void media(String action, File volume) {
        // The volume list is reset, so the card is the only volume listed. Its state follows the
        // action (mounted for MEDIA_MOUNTED, unmounted otherwise), and it is marked non-primary
        // and removable before the broadcast is sent with its file Uri.
        StorageManager sm = mActivity.getSystemService(StorageManager.class);
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("card", volume, "card", Process.myUserHandle(),
                Intent.ACTION_MEDIA_MOUNTED.equals(action) ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED)
                .setIsPrimary(false).setIsRemovable(true).build());
        mActivity.sendBroadcast(new Intent(action, Uri.fromFile(volume)));
        settle();
    }

    /** A configuration change the activity handles in process; the selection returns after 3 s. */
    void configure(String qualifiers) {
        // New qualifiers, then a configuration change on the same activity instance.
        RuntimeEnvironment.setQualifiers(qualifiers);
        mController.configurationChange();
        settle();
        // Moves the main looper's clock 3 seconds ahead so the delayed restore of the selection
        // runs; settle() before and after drains the work around it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        settle();
    }

    List<String> selected(int container) {
        ArrayList<String> names = new ArrayList<String>();
        // Reads the pane adapter's selected items. The cast requires the pane's fragment to be a
        // FileOperationsFragment.
        for (IconifiedText item : ((FileOperationsFragment) pane(container)).getAdapter().getSelectItems()) {
            names.add(item.getText());
        }
        return names;
    }


    /** The VIEW a search-suggestion row of another app's provider sends, its second text the path. */
    static Intent suggestion(File f) {
        // The provider returns a single row: text 1 is the Uri's last path segment and text 2 is
        // its "p" parameter. For a folder Docs this gives the row ("Docs", full path of Docs).
        ShadowContentResolver.registerProviderInternal("suggest.test", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[] {
                        SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2});
                c.addRow(new Object[] {uri.getLastPathSegment(), uri.getQueryParameter("p")});
                return c;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues v) {
                return null;
            }

            public int delete(Uri uri, String s, String[] a) {
                return 0;
            }

            public int update(Uri uri, ContentValues v, String s, String[] a) {
                return 0;
            }
        });
        // The Uri carries the file's name as its path and the full path as "p", which the query
        // above returns.
        return new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("content").authority("suggest.test")
                .appendPath(f.getName()).appendQueryParameter("p", f.getPath()).build());
    }

    /** What the SearchView's submit sends to the activity. */
    void search(String query) {
        // Delivered through newIntent as ACTION_SEARCH with the query extra.
        mController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        settle();
    }

    void key(int code) {
        View decor = mActivity.getWindow().getDecorView();
        boolean down = decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        boolean up = decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // If neither the key down nor the key up of a back press was handled, onBackPressed is
        // called directly, as an unhandled back key would do.
        if (code == KeyEvent.KEYCODE_BACK && !down && !up) {
            mActivity.onBackPressed();
        }
        settle();
    }

    Menu preparedMenu() {
        // The menu is built the way the framework builds it: create first, then prepare, so the
        // visibility set in prepare can be checked.
        MenuBuilder menu = new MenuBuilder(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        mActivity.onPrepareOptionsMenu(menu);
        return menu;
    }

    String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** Names of the rows of the list shown in the container. */
    List<String> rows(int container) {
        ArrayList<String> names = new ArrayList<String>();
        AbsListView list = shownList(pane(container).getView());
        // Only IconifiedText items are named, so other adapter items are skipped. The result is
        // empty when the container has no shown list.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof IconifiedText) {
                names.add(((IconifiedText) item).getText());
            }
        }
        return names;
    }

    /** A tap (or long press) on the row NAME of the list shown in the container. */
    void tap(int container, String name, boolean longPress) {
        AbsListView list = shownList(pane(container).getView());
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof IconifiedText && name.equals(((IconifiedText) item).getText())) {
                // A child index equals the adapter position minus the first visible position, so
                // the row must be on screen. For example, position 5 with position 2 first visible
                // is child 3.
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                if (longPress) {
                    list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getItemIdAtPosition(i));
                } else {
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                }
                settle();
                return;
            }
        }
        // When no row matches, the failure lists the container's current row names.
        fail("no row " + name + " in " + rows(container));
    }

    private static AbsListView shownList(View v) {
        // Depth-first, the first shown AbsListView that has an adapter is used. The loop condition
        // rechecks for a ViewGroup, so leaf views end the search.
        if (v instanceof AbsListView && v.isShown() && ((AbsListView) v).getAdapter() != null) {
            return (AbsListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AbsListView found = shownList(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static List<String> texts(View v) {
        ArrayList<String> out = new ArrayList<String>();
        // Collects shown, non-empty texts in depth-first order, so index 0 is the first text in
        // the layout, such as the preview dialog's archive name.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
