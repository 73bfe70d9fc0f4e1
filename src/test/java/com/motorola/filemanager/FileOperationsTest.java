/*
 * Drives the file activity the way a user would. Each test writes files under the per-test storage
 * folder, launches the activity and opens internal storage. It then either picks an options-menu
 * item or long-presses rows to start the selection's action mode, answers the dialogs that follow,
 * and checks the disk, the listed rows, the latest toast or a dialog's message. The private
 * helpers find a list row by its exact text, looking in the topmost showing dialog first and then
 * in the activity, and click it through its AdapterView. Every step ends with settle(), so the
 * app's threads and posted messages are done before anything is asserted.
 */
package com.motorola.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.motorola.filemanager.filetransfer.service.FileTransferServer;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The file jobs as a user runs them: options menu or selection, the activity's dialogs, the result. */
public class FileOperationsTest extends AppTestBase {
    /**
     * Raw options-menu item ids; menu() wraps each in a RoboMenuItem and hands it to the
     * activity's onOptionsItemSelected.
     */
    private static final int NEW_FOLDER = 2131624084;
    private static final int DELETE = 2131624085;

    /**
     * JUnit runs the base class's storage setup before this method. This then binds the transfer
     * server, so the app's bindService for it gets this service's binder during launch.
     */
    @Before
    public void bindTransferServer() {
        bindable(FileTransferServer.class);
    }

    @Test
    public void newFolderIsMadeInTheCurrentFolder() {
        browseStorage();
        // The menu item opens a name dialog; answer() types into its first text field and presses
        // OK.
        menu(NEW_FOLDER);
        answer("fresh");
        assertTrue(new File(mStorage, "fresh").isDirectory());
        // The new folder must also show up as a row of the list, not only on disk.
        assertNotNull(row("fresh"));
    }

    @Test
    public void newFolderRefusesEmptyDotAndExistingNames() {
        dir("docs");
        browseStorage();
        // Names and message ids pair up by index. The all-spaces name and the dot name expect the
        // same message; docs expects another because it already exists.
        String[] names = {"  ", ".hidden", "docs"};
        int[] messages = {2131361918, 2131361918, 2131361914};
        for (int i = 0; i < names.length; i++) {
            menu(NEW_FOLDER);
            answer(names[i]);
            // Passing names[i] as the assertion message shows which name failed.
            assertEquals(names[i], string(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // A count of 1 means only docs is left, so none of the three attempts made a folder.
        assertEquals(1, mStorage.list().length);
    }

    @Test
    public void deleteRemovesAFileAndAFolderTreeWithProgressAndCount() throws Exception {
        file("a.txt", "a");
        file("docs/sub/c.txt", "c");
        browseStorage();
        // The long press starts the action mode with a.txt selected.
        longTap("a.txt");
        tap("docs"); // the action mode is on: a tap adds to the selection
        action(R.id.action_delete);
        // Confirms the delete dialog.
        positive();
        assertFalse(new File(mStorage, "a.txt").exists());
        assertFalse(new File(mStorage, "docs").exists());
        // shown() walks every dialog that was shown, open or not, so this also passes once the
        // progress dialog has closed.
        assertTrue(shown(ProgressDialog.class));
        // The count is 4: a.txt, docs, docs/sub and docs/sub/c.txt, each counted as one removed
        // item.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getQuantityString(2131427330, 4, 4),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameTakesShortcutAndRecentFileAlong() throws Exception {
        file("a.txt", "a");
        File docs = dir("docs");
        // The shortcut is registered by path before launch, so the folder rename must carry it
        // over to the new path.
        FileManagerApp app = (FileManagerApp) RuntimeEnvironment.getApplication();
        app.addShortcut("docs", docs.getAbsolutePath());
        browseStorage();
        // No action mode is on yet, so this tap opens the file, and the app records it as a recent
        // file.
        tap("a.txt"); // opened, so a recent file
        longTap("a.txt");
        action(R.id.action_rename);
        answer("b.txt");
        // The rename of a.txt ended the first selection, so docs is long-pressed to start a new
        // one.
        longTap("docs");
        action(R.id.action_rename);
        answer("papers");
        assertTrue(new File(mStorage, "b.txt").isFile());
        assertTrue(app.isShortcut(new File(mStorage, "papers").getAbsolutePath()));
        View decor = mActivity.getWindow().getDecorView(); // back, to the home page
        // Down and up go through the decor view, so the activity gets them as one full back press.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        // "Recent files" is a row on the home page; row b.txt proves the recent entry followed the
        // rename.
        tap("Recent files");
        assertNotNull(row("b.txt"));
    }

    @Test
    public void renameRefusesExistingEmptyDotAndForbiddenNames() throws Exception {
        file("a.txt", "a");
        file("b.txt", "b");
        browseStorage();
        // Names and message ids pair up by index. Here the message is read from the latest
        // dialog's message view, not from a toast.
        String[] names = {"b.txt", "", ".a", "a:b"};
        int[] messages = {2131361914, 2131361918, 2131361918, 2131361916};
        for (int i = 0; i < names.length; i++) {
            // Each attempt long-presses a.txt again and opens rename anew.
            longTap("a.txt");
            action(R.id.action_rename);
            answer(names[i]);
            assertEquals(names[i], string(messages[i]), message(ShadowDialog.getLatestDialog()));
        }
        // After all four refusals a.txt must still exist under its old name.
        assertTrue(new File(mStorage, "a.txt").exists());
    }

    @Test
    public void compressMakesAnAes256ZipOfAFolder() throws Exception {
        file("docs/sub/c.txt", "c");
        browseStorage();
        longTap("docs");
        action(R.id.action_compress);
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog proposes the folder's name plus ".zip" as the archive name.
        assertEquals("docs.zip", ((TextView) d.findViewById(R.id.foldername)).getText().toString());
        ((Spinner) d.findViewById(R.id.zipencryptiontype)).setSelection(3);
        settle();
        assertEquals("AES-256", ((Spinner) d.findViewById(R.id.zipencryptiontype)).getSelectedItem());
        ((EditText) d.findViewById(R.id.password)).setText("pw");
        positive();
        // zip4j reads back the written archive. Entry paths start with the compressed folder's
        // name, as in "docs/sub/c.txt".
        ZipFile zip = new ZipFile(new File(mStorage, "docs.zip"));
        assertTrue(zip.isEncrypted());
        FileHeader c = zip.getFileHeader("docs/sub/c.txt");
        // The entry header's encryption method and AES strength fields are pinned to fixed values.
        assertEquals(99, c.getEncryptionMethod());
        assertEquals(3, c.getAesExtraDataRecord().getAesStrength());
    }

    @Test
    public void compressOfTheCurrentFolderGoesBesideItAndAnExistingNameAsksFirst() throws Exception {
        file("docs/b.txt", "b");
        File old = file("docs.zip", "old");
        browseStorage();
        // The tap opens docs, so the options-menu item compresses the current folder.
        tap("docs");
        menu(2131624089);
        // This OK accepts the proposed name. Since docs.zip already exists, a second dialog with a
        // confirmation message follows.
        positive();
        assertEquals(string(2131361940), message(ShadowDialog.getLatestDialog()));
        // The old content is still there, which shows nothing was written before the overwrite was
        // confirmed.
        assertEquals("old", new String(Files.readAllBytes(old.toPath()), "UTF-8"));
        // The second OK confirms the overwrite, which replaces the old file with an unencrypted
        // archive.
        positive();
        ZipFile zip = new ZipFile(old);
        assertFalse(zip.isEncrypted());
        assertNotNull(zip.getFileHeader("docs/b.txt"));
    }

    @Test
    public void zipPreviewOpensOneEntryAndExtractsTheTickedOnes() throws Exception {
        // A null password gives a plain java.util.zip archive with the entries x.txt and d/z.txt,
        // each holding its own name as content.
        zip(new File(mStorage, "p.zip"), null, "x.txt", "d/z.txt");
        browseStorage();
        tap("p.zip");
        tap("x.txt"); // an entry of the preview list
        // Opening an entry starts a typed VIEW for a file named x.txt.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue(new File(view.getData().getPath()).getName().equals("x.txt"));
        // The preview is opened again. The row shows only z.txt, though the entry is d/z.txt.
        tap("p.zip");
        tick("z.txt");
        positive();
        // Only the ticked entry is extracted, into a folder named after the zip without ".zip",
        // and it keeps its d/ sub-folder.
        assertTrue(new File(mStorage, "p/d/z.txt").isFile());
        assertFalse(new File(mStorage, "p/x.txt").exists());
    }

    @Test
    public void passwordZipAsksAndAWrongPasswordFailsTheExtraction() throws Exception {
        zip(new File(mStorage, "s.zip"), "secret", "x.txt");
        browseStorage();
        tap("s.zip");
        // An empty password gets a toast instead of a preview.
        answer("");
        assertEquals(string(2131361934), ShadowToast.getTextOfLatestToast());
        tap("s.zip");
        // A wrong password still opens the preview, but the extraction then fails with its own
        // toast.
        answer("wrong");
        tick("x.txt");
        positive();
        assertEquals(string(2131361952), ShadowToast.getTextOfLatestToast());
        tap("s.zip");
        answer("secret");
        tick("x.txt");
        positive();
        // Any file under s whose content is "x.txt" counts as the extracted entry, because the zip
        // helper writes each entry's name as its content.
        boolean extracted = false;
        for (File f : new File(mStorage, "s").listFiles()) {
            extracted |= "x.txt".equals(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
        assertTrue(extracted);
    }

    @Test
    @Config(qualifiers = TWO_PANE)
    public void twoPaneDeleteOfTheHighlightedFolderMovesToTheNextOne() throws Exception {
        file("a/x.txt", "x");
        dir("b");
        launch();
        // In two-pane mode a tap on a folder makes it the current folder, which getCurrDir
        // reports.
        tap("a");
        assertEquals(new File(mStorage, "a"), mActivity.getCurrDir());
        // The options-menu delete acts on the highlighted current folder, not on a selection.
        menu(DELETE);
        positive();
        assertFalse(new File(mStorage, "a").exists());
        // Once a is gone, the current folder moves on to the next folder, b.
        assertEquals(new File(mStorage, "b"), mActivity.getCurrDir());
        // The count is 2: the folder a and a/x.txt.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getQuantityString(2131427330, 2, 2),
                ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------------------------------------

    private void browseStorage() {
        launch();
        // "Internal storage" is a row of the home list shown after launch.
        tap("Internal storage");
    }

    private String string(int id) {
        // Resolves a message id against the app's resources, for comparison with toasts and dialog
        // text.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Writes a zip whose entries hold their own names; encrypted (standard) when a password is given. */
    private void zip(File f, String password, String... names) throws Exception {
        // The unencrypted path uses java.util.zip; putNextEntry closes the previous entry, and
        // closing the stream writes the archive's directory.
        if (password == null) {
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
                for (String name : names) {
                    out.putNextEntry(new ZipEntry(name));
                    out.write(name.getBytes("UTF-8"));
                }
            }
            return;
        }
        // The encrypted path uses zip4j, with the encryption method value the comment above calls
        // standard.
        ZipParameters p = new ZipParameters();
        p.setEncryptFiles(true);
        p.setEncryptionMethod(0);
        p.setPassword(password);
        for (String name : names) {
            // Each source file gets a fresh temporary folder, so its file name is exactly the
            // entry name zip4j records.
            File src = new File(mTmp.newFolder(), name);
            try (FileOutputStream out = new FileOutputStream(src)) {
                out.write(name.getBytes("UTF-8"));
            }
            // Each call opens the archive at f again and adds one more entry to it.
            new ZipFile(f).addFile(src, p);
        }
    }

    /** The shown list row that holds TEXT (top dialog first, then the activity). */
    private View row(String text) {
        // Newest dialog first. Only dialogs still showing are searched, because the shown-dialog
        // list also keeps closed ones.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                View v = find(dialogs.get(i).getWindow().getDecorView(), text);
                if (v != null) {
                    return v;
                }
            }
        }
        // Falls back to the activity's own window when no showing dialog has the row.
        return find(mActivity.getWindow().getDecorView(), text);
    }

    private View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        // A view counts as a row only when its parent is an AdapterView. This lets tap() and
        // longTap() cast getParent() to the list.
        if (v.getParent() instanceof AdapterView && rowHas(v, text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search of the row's subtree for a TextView with exactly this text. Unlike
     * find(), it does not check visibility.
     */
    private boolean rowHas(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (rowHas(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void tap(String text) {
        View r = row(text);
        AdapterView<?> list = (AdapterView<?>) r.getParent();
        // getPositionForView turns the row view into its adapter position, and the item id is
        // looked up from that position.
        int position = list.getPositionForView(r);
        list.performItemClick(r, position, list.getItemIdAtPosition(position));
        settle();
    }

    private void longTap(String text) {
        View r = row(text);
        AdapterView<?> list = (AdapterView<?>) r.getParent();
        int position = list.getPositionForView(r);
        // Calls the list's long-click listener directly with the row's position and id, as a long
        // press on the row would.
        list.getOnItemLongClickListener().onItemLongClick(list, r, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** Clicks the tick box of the row that holds TEXT. */
    private void tick(String text) {
        // Only the row's direct children are checked, and every CompoundButton among them is
        // clicked.
        ViewGroup r = (ViewGroup) row(text);
        for (int i = 0; i < r.getChildCount(); i++) {
            if (r.getChildAt(i) instanceof CompoundButton) {
                r.getChildAt(i).performClick();
            }
        }
    }

    /** An item of the selection's action mode menu. */
    private void action(int id) {
        // Needs the action mode that a long press started. The cast to MenuBuilder gives access to
        // performItemAction, which runs the item as a tap would.
        MenuBuilder menu = (MenuBuilder) mActivity.getActionMode().getMenu();
        menu.performItemAction(menu.findItem(id), 0);
        settle();
    }

    /** Types into the latest dialog's (first) text field and presses its OK. */
    private void answer(String text) {
        // The dialog's first EditText, in depth-first order, receives the text.
        Dialog d = ShadowDialog.getLatestDialog();
        EditText field = firstField(d.getWindow().getDecorView());
        field.setText(text);
        positive();
    }

    private EditText firstField(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = firstField(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void positive() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails at once if the latest dialog has already closed, so a step that skipped its dialog
        // is caught here.
        assertTrue(d.isShowing());
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private String message(Dialog d) {
        // Reads the AlertDialog's standard message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Walks every dialog shown so far, open or closed.
     */
    private boolean shown(Class<?> cls) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (cls.isInstance(d)) {
                return true;
            }
        }
        return false;
    }
}
