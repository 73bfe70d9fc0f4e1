/*
 * Drives copy, move and drag-and-drop through the file list fragments and the activity menu, then
 * checks the files on disk, the transfer dialog, toasts, notifications and the app's shortcut and
 * recent-file records. Helpers use the right-hand pane when two panes exist and the map pane
 * otherwise, check rows through the adapter, and fire the action bar item and then paste. The
 * transfer service reports by broadcast, so awaitResults counts the application's broadcast
 * intents since the test began, and a second job in one test waits for a running total of 2.
 */
package com.motorola.filemanager.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.motorola.filemanager.AppTestBase;
import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;
import com.motorola.filemanager.base.FileOperationsFragment;
import com.motorola.filemanager.filetransfer.service.FileTransferServer;
import com.motorola.filemanager.ui.IconifiedTextListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/** The copy, move, error, notification and drag-and-drop jobs, from the screen to the files. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferJobsTest extends AppTestBase {
    /**
     * Raw menu id used for paste, both through onOptionsItemSelected and through the base's menu
     * helper.
     */
    private static final int PASTE = 2131624092;

    @Before
    public void bindServer() {
        // Runs before every test, and so before launch, giving the transfer service to bindable.
        bindable(FileTransferServer.class);
    }

    /**
     * Opens the folder as a tap on its row does; from the home page as a tap on the "transfer
     * complete" notification does.
     */
    private void open(File dir) {
        // content2 exists only in the two-pane layout; otherwise the single map pane is used. The
        // home page is not a FileOperationsFragment, so from there the folder is reached by a new
        // intent of type 2 that carries it as DESTFILENAME.
        Fragment f = pane(pane(R.id.content2) != null ? R.id.content2 : R.id.map);
        if (f instanceof FileOperationsFragment) {
            ((FileOperationsFragment) f).openSelectedItem(dir.getPath(), null);
        } else {
            mController.newIntent(new Intent("com.mot.FileManagerIntents.ACTION_SHOW_TRANSFER_DIALOG")
                    .putExtra("TRANSFER_FILE_INTENT_TYPE", 2).putExtra("DESTFILENAME", dir.getPath()));
        }
        settle();
    }

    private FileOperationsFragment list() {
        // Uses the same pane choice as open; the cast throws if that pane shows the home page, so
        // callers open a folder first.
        return (FileOperationsFragment) pane(pane(R.id.content2) != null ? R.id.content2 : R.id.map);
    }

    /** Copy or Move of the selection's action bar. */
    private void act(int id) {
        // Only the item's id is set; the fragment handles it as it would an action bar tap.
        list().handleActionItemClicked(new RoboMenuItem(id));
        settle();
    }

    /** Long-press and taps: the selection mode with these rows checked. */
    private void select(String... names) {
        // Every row whose text equals a name is checked; a name with no row is skipped without
        // error.
        list().startMultiSelect();
        IconifiedTextListAdapter adapter = list().getAdapter();
        for (String name : names) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItems().get(i).getText().equals(name)) {
                    adapter.setItemChecked(i);
                }
            }
        }
    }

    /** Settles until the service has sent as many results as asked. */
    private void awaitResults(int count) {
        // Polls for up to ten seconds. The count is cumulative over the test, and a timeout
        // returns silently, so the next assertions fail instead. Once the count is met it settles
        // once more.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            settle();
            if (shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() >= count) {
                settle();
                return;
            }
        }
    }

    private AlertDialog transferDialog() {
        android.app.DialogFragment f = (android.app.DialogFragment) mActivity.getFragmentManager()
                .findFragmentByTag("FILETRANSFER_DIALOG");
        // Returns null unless the FILETRANSFER_DIALOG fragment exists and its dialog is showing,
        // so a hidden or dismissed progress dialog reads as null.
        return (f != null && f.getDialog() != null && f.getDialog().isShowing()) ? (AlertDialog) f.getDialog() : null;
    }

    @Test
    public void copyTwoFilesAndATree() throws Exception {
        File a = file("src/a.txt", "aa");
        file("src/b.txt", "bbb");
        File c = file("src/tree/sub/c.txt", "cccc");
        File target = dir("target");
        launch();
        open(a.getParentFile());
        select("a.txt", "b.txt", "tree");
        act(R.id.action_copy);
        open(target);
        mActivity.onOptionsItemSelected(new RoboMenuItem(PASTE));
        // The progress dialog shows as soon as paste is chosen and is gone once the single result
        // has arrived.
        assertNotNull("progress", transferDialog());
        awaitResults(1);
        assertNull(transferDialog());
        // The nested file is compared byte for byte; afterwards the target listing holds the three
        // pasted top-level entries.
        assertArrayEquals(Files.readAllBytes(c.toPath()), Files.readAllBytes(new File(target, "tree/sub/c.txt").toPath()));
        assertEquals("aa", new String(Files.readAllBytes(new File(target, "a.txt").toPath())));
        assertEquals(3, list().getAdapter().getCount());
        // The toast uses quantity 5, the count of a.txt, b.txt, tree, sub and c.txt.
        assertEquals(mActivity.getResources().getQuantityString(2131427337, 5, 5), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moveToTheSdCardTakesShortcutsAndRecentFilesAlong() throws Exception {
        File m1 = file("src/m1.txt", "1");
        File mdir = file("src/mdir/x.txt", "x").getParentFile();
        // The handler takes paths whose third segment differs for different disks, as
        // /storage/emulated/0 and /storage/XXXX-XXXX do; /proc/self/root leads back here.
        File sd = new File("/proc/self/root" + mTmp.newFolder("card").getPath());
        // The card folder is registered as a mounted, removable, non-primary volume, giving the
        // move a second storage besides mStorage.
        shadowOf((StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE))
                .addStorageVolume(new StorageVolumeBuilder("card", sd, "SD card", UserHandle.SYSTEM,
                        Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).build());
        FileManagerApp app = (FileManagerApp) RuntimeEnvironment.getApplication();
        // A shortcut and a recent-file entry are set before launch so the move has records to
        // carry along.
        app.addShortcut("mdir", mdir.getPath());
        app.addRecentFile(m1.getPath());
        launch();
        open(m1.getParentFile());
        select("m1.txt", "mdir");
        act(R.id.action_move);
        open(sd);
        menu(PASTE);
        awaitResults(1);
        assertEquals("1", new String(Files.readAllBytes(new File(sd, "m1.txt").toPath())));
        assertTrue(new File(sd, "mdir/x.txt").isFile());
        assertFalse(m1.exists() || mdir.exists());
        // Both records now hold the new paths on the card; the recent file is found among all
        // values of the FILE_MANAGER_PREFERENCES store.
        assertTrue(app.isShortcut(new File(sd, "mdir").getPath()));
        assertTrue(app.getSharedPreferences("FILE_MANAGER_PREFERENCES", 0).getAll()
                .containsValue(new File(sd, "m1.txt").getPath()));

        // a move into the folder the files are in is refused
        File m2 = file("src/m2.txt", "2");
        open(m2.getParentFile());
        select("m2.txt");
        act(R.id.action_move);
        // Paste runs in the very folder being moved from; the toast is checked right away, without
        // awaiting a result, and m2 stays where it was.
        menu(PASTE);
        assertEquals(mActivity.getString(2131361968), ShadowToast.getTextOfLatestToast());
        assertTrue(m2.exists());
    }

    @Test
    public void copyOntoAnExistingNameAndAMoveThatFails() throws Exception {
        file("src/c.txt", "new");
        file("src/m.txt", "new");
        file("target/c.txt", "old");
        File target = file("target/m.txt", "old").getParentFile();
        launch();
        open(new File(mStorage, "src"));
        select("c.txt");
        act(R.id.action_copy);
        open(target);
        menu(PASTE);
        awaitResults(1);
        // The existing c.txt keeps its name, and the copy lands under the prefixed name with the
        // new content.
        assertEquals("new", new String(Files.readAllBytes(new File(target, "Copy of c.txt").toPath())));

        open(new File(mStorage, "src"));
        select("m.txt");
        act(R.id.action_move);
        open(target);
        menu(PASTE);
        // Two broadcasts in total, one per job. The failed move's message in the dialog's error
        // view names the folder and the clashing item, and the old m.txt is left unchanged.
        awaitResults(2);
        TextView error = transferDialog().findViewById(R.id.error_text_msg);
        assertEquals("Move failed.\n" + target.getPath() + "/ already has an item named /m.txt.", error.getText().toString());
        assertEquals("old", new String(Files.readAllBytes(new File(target, "m.txt").toPath())));
    }

    @Test
    public void progressHiddenToTheStatusBarComesBackAndIsCanceled() throws Exception {
        // a pipe as the source: the copy waits until the test writes
        File pipe = new File(dir("src"), "pipe");
        // Needs a mkfifo program on the host; waitFor makes sure the pipe exists before launch
        // lists src.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        File target = dir("target");
        launch();
        open(pipe.getParentFile());
        select("pipe");
        act(R.id.action_copy);
        open(target);
        mActivity.onOptionsItemSelected(new RoboMenuItem(PASTE));
        // The positive button of the running progress dialog hides it to the status bar, leaving
        // one notification.
        transferDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(transferDialog());
        NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);

        // Replaying the notification's saved content intent into the activity brings the dialog
        // back with its positive button labeled OK; the negative button then cancels the job.
        mController.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog progress = transferDialog();
        assertEquals(mActivity.getString(android.R.string.ok), progress.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // the copy may open the pipe only after a writer came and went: write until it ends
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty(); ) {
            // Opening the pipe read-write does not block without a reader; each pass writes 40000
            // zero bytes and closes, repeating until a broadcast shows or ten seconds pass.
            try (RandomAccessFile out = new RandomAccessFile(pipe, "rw")) {
                out.write(new byte[40000]);
            }
            settle();
        }
        awaitResults(1);
        // After the cancel, the toast shows its string, the notification is removed and no copy of
        // the pipe is left in target.
        assertEquals(mActivity.getString(2131361978), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertFalse(new File(target, "pipe").exists());
    }

    /** The list row showing the text. */
    private static View row(View root, String text) {
        // If no shown view has the text, find returns null and this throws; the loop climbs to the
        // AdapterView's direct child, which is the row.
        View row = find(root, text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    private void tap(View root, String text) {
        View row = row(root, text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // The item id is passed as 0; only the row and its position are given.
        list.performItemClick(row, list.getPositionForView(row), 0);
        settle();
    }

    /** Long-presses the row, then hands the window the events of a drag onto the view showing TO. */
    private void drag(View root, String from, View to) {
        View row = row(root, from);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // The long-click listener is called directly, as a long press would call it, so the
        // fragment enters its drag state for that row.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        // The clip's label is EXTRA_KEY_SOURCE, and its text is the activity's current storage
        // medium mode as a decimal string.
        ClipData clip = ClipData.newPlainText("EXTRA_KEY_SOURCE", Integer.toString(mActivity.getStorageMediumMode()));
        View decor = mActivity.getWindow().getDecorView();
        int[] at = new int[2];
        to.getLocationInWindow(at);
        // Targets the view's centre in window coordinates, with integer halves: a view at (100,
        // 200) sized 81 by 40 gives (140, 220).
        float x = at[0] + to.getWidth() / 2, y = at[1] + to.getHeight() / 2;
        decor.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, x, y, clip, false));
        decor.dispatchDragEvent(event(DragEvent.ACTION_DRAG_LOCATION, x, y, clip, false));
        // Whether the drop was taken becomes the result carried by DRAG_ENDED.
        boolean dropped = decor.dispatchDragEvent(event(DragEvent.ACTION_DROP, x, y, clip, false));
        decor.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED, x, y, clip, dropped));
        settle();
    }

    private static DragEvent event(int action, float x, float y, ClipData clip, boolean result) {
        return DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setClipDescription(clip.getDescription())
                .setClipData(action == DragEvent.ACTION_DROP ? clip : null).setResult(result).build();
    }

    private static View find(View v, String text) {
        // Searches depth-first and the first match wins; only shown TextViews whose whole text
        // equals the string match.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void dragSelectedFileOntoAFolderRow() throws Exception {
        file("src/a.txt", "a");
        File dest = dir("src/dest");
        launch();
        open(mStorage);
        // Tapping src in the root listing puts a.txt and its sibling folder dest on screen
        // together.
        tap(list().getView(), "src");
        View root = list().getView();
        drag(root, "a.txt", find(root, "dest"));
        awaitResults(1);
        assertTrue(new File(dest, "a.txt").isFile());
    }

    /** In a grid scrolled part of a row, then a whole row, the file lands in the folder under the finger. */
    @Test
    public void dragOntoAFolderOfAScrolledGrid() throws Exception {
        // Thirteen folders, d10 to d22, plus two files fill several grid rows so the grid can
        // scroll.
        for (int i = 10; i < 23; i++) {
            dir("src/d" + i);
        }
        file("src/a.txt", "a");
        file("src/b.txt", "b");
        launch();
        open(new File(mStorage, "src"));
        menu(R.id.gridView);
        GridView grid = (GridView) mActivity.findViewById(R.id.file_grid);
        // A 100-pixel scroll moves by part of a row; drag reads d13's location after the scroll.
        grid.scrollListBy(100);
        settle();
        drag(list().getView(), "a.txt", find(list().getView(), "d13"));
        awaitResults(1);
        assertTrue(new File(mStorage, "src/d13/a.txt").isFile());
        // setSelection(3) scrolls by whole rows; the second job waits for a running total of two
        // broadcasts.
        grid.setSelection(3);
        settle();
        drag(list().getView(), "b.txt", find(list().getView(), "d16"));
        awaitResults(2);
        assertTrue(new File(mStorage, "src/d16/b.txt").isFile());
    }

    @Test
    @Config(qualifiers = TWO_PANE)
    public void dragFromRightPaneToLeftFolderAndOntoFavorites() throws Exception {
        file("src/a.txt", "a");
        File dest = dir("dest");
        File fav = dir("fav");
        launch();
        // Dropping a folder from the right pane onto the Shortcuts text in the left pane makes it
        // a shortcut with no transfer, so no result is awaited.
        drag(pane(R.id.content2).getView(), "fav", find(pane(R.id.content1).getView(), "Shortcuts"));
        assertTrue(((FileManagerApp) RuntimeEnvironment.getApplication()).isShortcut(fav.getPath()));

        tap(pane(R.id.content2).getView(), "src");
        // A file dropped on a left-pane folder row reaches that folder once the service has sent
        // its result.
        drag(pane(R.id.content2).getView(), "a.txt", find(pane(R.id.content1).getView(), "dest"));
        awaitResults(1);
        assertTrue(new File(dest, "a.txt").isFile());
    }
}
