/*
 * Drives the MotoConnect activities and MCFileManagerDownloadService under Robolectric against a
 * temporary tree named by the motoconnect.root system property. In that tree, Office-PC holds
 * Documents and Pictures and Home-Laptop is empty. Tests build the activities, step through them
 * with taps, back keys and menu items, and read names from whichever list or grid is shown.
 * Transfers finish off the main thread, so the queue and cancel tests poll with waitFor, which
 * also idles the main looper. Named pipes made with mkfifo keep one transfer running until the
 * test writes into them.
 */
package com.motorola.filemanager.motoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.GridView;

import com.motorola.filemanager.AppTestBase;
import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;
import com.motorola.filemanager.filetransfer.service.FileTransferServer;
import com.motorola.filemanager.motoconnect.service.MCFileManagerDownloadService;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.motoconnect.api.Files;
import com.motorola.motoconnect.api.TransferManager;
import com.zecter.api.parcelable.ZumoFile;
import com.zecter.api.parcelable.ZumoTransferItem;
import com.zecter.constants.TaskStatus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The MotoConnect screens against the stand-in service, which serves the folder "root" (one
 * subfolder a computer): connect, browse, open, download, upload, and the intro screens.
 */
public class MotoConnectTest extends AppTestBase {
    /**
     * Per-test temporary folder, and each top-level subfolder of it is listed as a computer.
     */
    private File mRoot;
    private MCFileManagerDownloadService mService;
    private ActivityController<MotoConnectManager> mManager;

    @Before
    public void setUpComputers() throws Exception {
        mRoot = mTmp.newFolder("root");
        // Set before any activity or service in the test is built, so everything below reads this
        // test's folder.
        System.setProperty("motoconnect.root", mRoot.getPath());
        write("Office-PC/Documents/report.txt", "report");
        // manual.pdf is 3009 bytes (9 for "%PDF-1.4 " plus 3000 NUL chars, one byte each in UTF-8)
        // against report.txt's 6, which fixes the size-sort order in browseUpSortAndGrid.
        write("Office-PC/Documents/manual.pdf", "%PDF-1.4 " + new String(new char[3000]));
        // Pictures and Home-Laptop are left empty.
        new File(mRoot, "Office-PC/Pictures").mkdirs();
        new File(mRoot, "Home-Laptop").mkdirs();
        ((FileManagerApp) RuntimeEnvironment.getApplication()).setGridView(false);
    }

    private File write(String path, String content) throws Exception {
        File f = new File(mRoot, path);
        // Parent folders are created first, so a nested path like
        // "Office-PC/Documents/Reports/q1.txt" can be written directly.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes("UTF-8"));
        }
        return f;
    }

    private MotoConnectManager startManager() {
        // The service is made bindable before setup() runs the activity's lifecycle, and settle()
        // then lets the connection and first listing finish.
        mService = bindable(MCFileManagerDownloadService.class);
        mManager = Robolectric.buildActivity(MotoConnectManager.class).setup();
        settle();
        return mManager.get();
    }

    /** The download service, with no transfers left in the queue by an earlier test. */
    private void bindWithAnEmptyQueue() throws Exception {
        mService = bindable(MCFileManagerDownloadService.class);
        settle();
        // Only completed transfers are cleared, from the queue named by the app, which is the same
        // queue that queue() reads.
        new TransferManager().clearCompletedTransfers(
                ((FileManagerApp) RuntimeEnvironment.getApplication()).getQueueName());
    }

    private AbsListView shownList(Activity a) {
        // The three lists are tried in this order and the first one shown wins. If none is shown,
        // null comes back and rows() then throws a NullPointerException.
        for (int id : new int[] {R.id.SavedRemServerList, R.id.RemFileList, R.id.RemFileGrid}) {
            AbsListView list = (AbsListView) a.findViewById(id);
            if (list.isShown()) {
                return list;
            }
        }
        return null;
    }

    private List<String> rows(Activity a) {
        Adapter adapter = shownList(a).getAdapter();
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // IconifiedText rows give their displayed text and any other item its toString(), in
            // adapter order, so assertions check the order on screen.
            names.add(item instanceof IconifiedText ? ((IconifiedText) item).getText() : item.toString());
        }
        return names;
    }

    /** A tap on the row of that name in the shown list or grid. */
    private void tap(Activity a, String name) {
        AbsListView list = shownList(a);
        // The position is the name's index in rows(), so the tap follows whatever sort is
        // currently applied.
        list.performItemClick(null, rows(a).indexOf(name), 0);
        settle();
    }

    private void back(Activity a) {
        // Both key events are sent because an Activity starts tracking back on key down and runs
        // onBackPressed on key up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    private List<ZumoTransferItem> queue() throws Exception {
        return new TransferManager().getTransferItems(
                ((FileManagerApp) RuntimeEnvironment.getApplication()).getQueueName(), true);
    }

    private void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls for up to 10 s, checking before each wait, and fails with `what` as the message
        // once the deadline passes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            // Idling the main looper lets handler messages posted by the transfer threads run
            // between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void startConnectsThenListsTheComputers() {
        mService = bindable(MCFileManagerDownloadService.class);
        // Only create() runs here, so the connecting dialog can be checked before start and
        // resume.
        mManager = Robolectric.buildActivity(MotoConnectManager.class).create();
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        assertFalse(shadowOf(connecting).isCancelable());
        mManager.start().resume().visible();
        settle();
        assertFalse(connecting.isShowing());
        // Computers are listed in name order.
        assertEquals(Arrays.asList("Home-Laptop", "Office-PC"), rows(mManager.get()));
    }

    @Test
    public void browseUpSortAndGrid() throws Exception {
        // Adds a subfolder, so Documents then lists one folder and two files.
        write("Office-PC/Documents/Reports/q1.txt", "q1");
        MotoConnectManager m = startManager();
        tap(m, "Office-PC");
        assertEquals(Arrays.asList("Documents", "Pictures"), rows(m));
        tap(m, "Documents");
        tap(m, "Reports");
        assertEquals(Arrays.asList("q1.txt"), rows(m));
        back(m);
        // The folder comes ahead of the files, and the files are in name order.
        assertEquals(Arrays.asList("Reports", "manual.pdf", "report.txt"), rows(m));
        m.onOptionsItemSelected(new RoboMenuItem(24)); // sort by size
        // By size, report.txt (6 bytes) comes before manual.pdf (3009 bytes), and the Reports
        // folder stays first.
        assertEquals(Arrays.asList("Reports", "report.txt", "manual.pdf"), rows(m));
        m.onOptionsItemSelected(new RoboMenuItem(19)); // grid view
        assertTrue(shownList(m) instanceof GridView);
        // Switching to the grid keeps the size order.
        assertEquals(Arrays.asList("Reports", "report.txt", "manual.pdf"), rows(m));
        back(m);
        // The two backs go from Documents to Office-PC and then to the computers' list.
        back(m);
        assertEquals(Arrays.asList("Home-Laptop", "Office-PC"), rows(m));
        assertFalse(m.isFinishing());
        back(m); // on the computers' list back closes the screen
        assertTrue(m.isFinishing());
    }

    @Test
    public void photoOpensThroughItsThumbnailAndDocumentAfterDownload() throws Exception {
        // A real 40x30 PNG is written so the picture has decodable content.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30,
                android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(mRoot, "Office-PC/Pictures/photo.png"))) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        MotoConnectManager m = startManager();
        tap(m, "Office-PC");
        tap(m, "Pictures");
        tap(m, "photo.png");
        Intent view = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        // The view intent points at a local file that exists on disk.
        assertTrue(new File(view.getData().getPath()).isFile());

        // Back leaves Pictures for the Office-PC folder.
        back(m);
        tap(m, "Documents");
        tap(m, "manual.pdf");
        view = shadowOf(m).getNextStartedActivity();
        // Downloads mirror the remote path under Download/MotoCast/<computer>/ in local storage.
        File local = new File(mStorage, "Download/MotoCast/Office-PC/Documents/manual.pdf");
        assertEquals(local.getAbsolutePath(), view.getData().getPath());
        assertEquals("application/pdf", view.getType());
        assertTrue(local.isFile());
    }

    @Test
    public void severalFilesDownloadUnderMotoCastWithANotificationToTheDialog() throws Exception {
        MotoConnectManager m = startManager();
        tap(m, "Office-PC");
        tap(m, "Documents");
        m.onOptionsItemSelected(new RoboMenuItem(15)); // multi-select
        tap(m, "manual.pdf");
        tap(m, "report.txt");
        // The multi-select download is started from its button, and settle() lets both copies
        // finish.
        m.findViewById(R.id.button_rem_multi_download).performClick();
        settle();
        File dir = new File(mStorage, "Download/MotoCast/Office-PC/Documents");
        assertTrue(new File(dir, "manual.pdf").isFile());
        assertTrue(new File(dir, "report.txt").isFile());

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first posted notification is checked, and its content intent must reopen
        // MotoConnectDialog as the download dialog.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent dialog = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MotoConnectDialog.DOWNLOAD_DIALOG_INTENT, dialog.getAction());
        assertEquals(MotoConnectDialog.class.getName(), dialog.getComponent().getClassName());
        assertTrue(shadowOf(n.contentIntent).isImmutable()); // Android 12+ requires a mutability flag
    }

    @Test
    public void downloadFolderOpensInTheBrowser() {
        // Opening a local download folder by intent has to show the one-pane file browser at
        // exactly that folder.
        File dir = dir("Download/MotoCast/Office-PC/Documents");
        // The browser's transfer service is made bindable before launch.
        bindable(FileTransferServer.class);
        launch(new Intent("com.mot.FileManagerIntents.ACTION_MCOPENDIRECTORY")
                .putExtra("dest_directory", dir.getAbsolutePath()));
        assertEquals(dir, mActivity.getCurrDir());
        assertTrue(pane(R.id.map) instanceof com.motorola.filemanager.onepane.OnePaneFileBrowseFragment);
    }

    @Test
    public void pastingTheUploadPickSendsItToTheManager() throws Exception {
        File a = file("Upload/a.txt", "a");
        File b = file("Upload/b.txt", "b");
        bindable(FileTransferServer.class);
        launch(new Intent("com.mot.FileManagerIntents.ACTION_MCUPLOADFROMEMMC")
                .putExtra("MC_UPLOAD_DIR", new ZumoFile("Office-PC", new File(mRoot, "Office-PC"))));
        assertEquals(mStorage.getAbsolutePath(), mActivity.getCurrDir().getAbsolutePath());
        ArrayList<String> picked = new ArrayList<String>(Arrays.asList(a.getPath(), b.getPath()));
        mActivity.setPasteFiles(picked);
        mActivity.setPasteMode(352); // as the multi-select Copy leaves it
        // Clicks the action bar's view with this id to paste the picked files.
        mActivity.getActionBar().getCustomView().findViewById(2131623940).performClick();
        settle();
        Intent paste = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.mot.FileManagerIntents.ACTION_PASTE", paste.getAction());
        assertEquals(MotoConnectManager.class.getName(), paste.getComponent().getClassName());
        assertEquals(picked, paste.getStringArrayListExtra("SOURCEFILENAME"));
        // The paste is sent back to MotoConnectManager with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((paste.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Nothing is copied into local storage; the picked files only travel in the intent.
        assertFalse(new File(mStorage, "a.txt").exists());
    }

    @Test
    public void pastedFilesUploadIntoTheRemoteFolderButAFolderIsRefused() throws Exception {
        File a = file("Upload/a.txt", "a");
        File sub = dir("Upload/sub");
        MotoConnectManager m = startManager();
        tap(m, "Office-PC");
        tap(m, "Pictures");
        Intent paste = new Intent("com.mot.FileManagerIntents.ACTION_PASTE");
        // One file plus one folder: the whole request is refused, and a.txt is not uploaded
        // either.
        paste.putStringArrayListExtra("SOURCEFILENAME", new ArrayList<String>(Arrays.asList(a.getPath(), sub.getPath())));
        mManager.newIntent(paste);
        settle();
        assertEquals("Folders cannot be uploaded.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(mRoot, "Office-PC/Pictures/a.txt").exists());

        // The same intent is reused with the extra replaced by the file alone.
        paste.putStringArrayListExtra("SOURCEFILENAME", new ArrayList<String>(Arrays.asList(a.getPath())));
        mManager.newIntent(paste);
        settle();
        assertTrue(new File(mRoot, "Office-PC/Pictures/a.txt").isFile());
        assertEquals("Copy complete.", ShadowToast.getTextOfLatestToast());
        // Pictures was empty, so after the upload the refreshed list holds just a.txt.
        assertEquals(Arrays.asList("a.txt"), rows(m));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification posted during the upload has to carry an immutable content intent.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            assertTrue(shadowOf(n.contentIntent).isImmutable());
        }
    }

    /** Cancel tapped when the download has already ended closes the screen without asking. */
    @Test
    public void cancelAfterTheDownloadEndedClosesWithoutAsking() throws Exception {
        mService = bindable(MCFileManagerDownloadService.class);
        // The dialog screen is opened with the download intent while no download is running.
        MotoConnectDialog d = Robolectric.buildActivity(MotoConnectDialog.class,
                new Intent(MotoConnectDialog.DOWNLOAD_DIALOG_INTENT)).setup().get();
        settle();
        d.onCancel(null);
        // Finishing is polled rather than asserted right away, since it can be reached after
        // onCancel returns.
        waitFor("dialog screen finishing", d::isFinishing);
        settle();
        // getLatestDialog is null only if no dialog was created at all, so no confirmation was
        // ever shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * A path-based browse checks the path on the server off the UI thread, so a server that does
     * not answer does not hold the caller up.
     */
    @Test
    public void pathBrowseDoesNotWaitForTheServer() throws Exception {
        MotoConnectManager m = startManager();
        // An explorer is built directly over the manager's remote file list, with a main-looper
        // handler and a new Files.
        MotoConnectExplorer explorer = new MotoConnectExplorer(m.findViewById(R.id.RemFileList),
                new Handler(Looper.getMainLooper()), m, new Files());
        // A loopback server with backlog 1 accepts the connection in the kernel but never reads or
        // answers, so a check made on the calling thread would hang.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            long start = System.currentTimeMillis();
            explorer.browseTo("mc://127.0.0.1:" + silent.getLocalPort() + "/Office-PC/Documents/");
            long waited = System.currentTimeMillis() - start;
            // Two seconds is the bound for browseTo returning, well below any wait for the silent
            // server.
            assertTrue("browseTo waited " + waited + " ms", waited < 2000);
        }
        settle();
    }

    @Test
    public void introPassesSetUpNowAndMaybeLaterToItsCaller() {
        // The same flow runs once per button, each on fresh activities.
        for (int button : new int[] {R.id.setup_now, R.id.maybe_later}) {
            Activity intro = Robolectric.buildActivity(MotoConnectIntroScreens.class).setup().get();
            intro.findViewById(R.id.mc_intro_actionbar).performClick();
            // The intro starts the auto-upload screen for a result, and that started intent is
            // used to build it.
            Intent next = shadowOf(intro).getNextStartedActivityForResult().intent;
            Activity upload = Robolectric.buildActivity(MotoConnectAutoUploadScreens.class, next).setup().get();
            upload.findViewById(button).performClick();
            assertTrue(upload.isFinishing());
            int result = shadowOf(upload).getResultCode();
            // Set up now returns result code 1 and Maybe later returns 2.
            assertEquals(button == R.id.setup_now ? 1 : 2, result);
            // Feeding the result back to the intro must make it finish with that same code.
            shadowOf(intro).receiveResult(next, result, null);
            assertTrue(intro.isFinishing());
            assertEquals(result, shadowOf(intro).getResultCode());
        }
    }

    /**
     * A list download that ends while an upload batch runs leaves that batch alone: its next file
     * waits for the running one, and the download adds nothing to its count.
     */
    @Test
    public void downloadEndingDuringAnUploadLeavesTheUploadBatchAlone() throws Exception {
        bindWithAnEmptyQueue();
        // A non-null dialog handler marks the download dialog as open.
        mService.setDownloadDialogHandler(new Handler(Looper.getMainLooper())); // a dialog is open
        File slow = new File(mStorage, "slow.bin");
        // mkfifo makes a named pipe, and reading it blocks until a writer sends data and closes.
        // The upload of slow.bin therefore stays running. The host must have mkfifo.
        assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
        File b = file("Upload/b.txt", "b");
        File pictures = new File(mRoot, "Office-PC/Pictures");
        // One upload batch of two files, the pipe first and b.txt second, goes into Pictures.
        mService.addCopyRequest(new ArrayList<String>(Arrays.asList(slow.getPath(), b.getPath())),
                new ZumoFile("Office-PC", pictures));
        // A download requested while that upload is still blocked.
        mService.addDownloadRequest(Arrays.asList(
                new ZumoFile("Office-PC", new File(mRoot, "Office-PC/Documents/report.txt"))));
        File report = new File(mStorage, "Download/MotoCast/Office-PC/Documents/report.txt");
        waitFor("report downloaded", () -> report.isFile() && mService.isDownloadCompleted());
        settle();
        assertFalse(new File(pictures, "b.txt").exists());
        // b.txt has not started and the download was not counted, so the batch still reports 0
        // files transferred.
        assertEquals(0, mService.getCurrTransferReq().getTransferredCount());

        // Opening the pipe for writing, sending 100 bytes and closing gives the blocked reader
        // data and then end of file, so the first upload ends.
        try (RandomAccessFile out = new RandomAccessFile(slow, "rw")) {
            out.write(new byte[100]);
        }
        // The current request becomes null once the whole upload batch is over.
        waitFor("upload batch ended", () -> mService.getCurrTransferReq() == null);
        settle();
        assertTrue(new File(pictures, "b.txt").isFile());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ArrayList<Integer> results = new ArrayList<Integer>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Intent result = shadowOf(n.contentIntent).getSavedIntent();
            if (MotoConnectDialog.RESULT_DIALOG_INTENT.equals(result.getAction())) {
                results.add(result.getIntExtra(MotoConnectDialog.FILES_TRANSFERRED, -1));
            }
        }
        // Exactly one result notification is expected, and its count of 2 covers the two uploads
        // and not the download.
        assertEquals(Arrays.asList(2), results);
    }

    /**
     * A batch added while another runs joins the queue; one added when all is done clears the
     * finished items first. Cancel stops the queued and the running item and reports the result.
     */
    @Test
    public void downloadQueueAndCancel() throws Exception {
        bindWithAnEmptyQueue();
        final ArrayList<Integer> dialogMessages = new ArrayList<Integer>();
        // Records each message code the service sends to the dialog, in order.
        mService.setDownloadDialogHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                dialogMessages.add(msg.what);
            }
        });
        ZumoFile report = new ZumoFile("Office-PC", new File(mRoot, "Office-PC/Documents/report.txt"));
        ZumoFile manual = new ZumoFile("Office-PC", new File(mRoot, "Office-PC/Documents/manual.pdf"));
        // The pipe sits in the remote Documents folder, so downloading it blocks until the test
        // writes.
        File fifo = new File(mRoot, "Office-PC/Documents/slow.bin");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        ZumoFile slow = new ZumoFile("Office-PC", fifo);

        mService.addDownloadRequest(Arrays.asList(report));
        // After the first batch the queue holds only the finished report.
        waitFor("report downloaded", () -> queue().size() == 1 && mService.isDownloadCompleted());
        // Added when everything is done, this batch clears the finished report first, leaving one
        // running item.
        mService.addDownloadRequest(Arrays.asList(slow));
        waitFor("slow running alone", () -> queue().size() == 1
                && queue().get(0).getStatus() == TaskStatus.RUNNING);
        // Added while slow.bin runs, manual.pdf joins the queue behind it, which makes two items.
        mService.addDownloadRequest(Arrays.asList(manual));
        waitFor("manual queued", () -> queue().size() == 2);
        assertEquals(TaskStatus.QUEUED, queue().get(1).getStatus());

        mService.cancelDownloadRequest();
        waitFor("cancel result", () -> dialogMessages.contains(5));
        // The last three dialog messages must be these codes in exactly this order, ending with
        // the result message the wait above looked for.
        assertEquals(Arrays.asList(8, 11, 5), dialogMessages.subList(dialogMessages.size() - 3, dialogMessages.size()));
        // The queued item is cancelled at once, without waiting for the running one.
        assertEquals(TaskStatus.CANCELLED, queue().get(1).getStatus());
        // Writing and closing the pipe unblocks the running read, so the cancelled worker can end.
        try (RandomAccessFile out = new RandomAccessFile(fifo, "rw")) {
            out.write(new byte[1000]);
        }
        // the stand-in's download worker removes the partial file when it ends
        waitFor("download worker ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("MotoConnect")));
        settle();
        // The running item is marked cancelled too once its worker has stopped.
        assertEquals(TaskStatus.CANCELLED, queue().get(0).getStatus());
        File dir = new File(mStorage, "Download/MotoCast/Office-PC/Documents");
        assertFalse(new File(dir, "slow.bin").exists());
        // Neither the cancelled partial download nor the never-started queued file is left on
        // disk.
        assertFalse(new File(dir, "manual.pdf").exists());
        assertTrue(mService.isDownloadCompleted());
    }
}
