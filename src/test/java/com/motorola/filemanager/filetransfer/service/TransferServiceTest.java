/*
 * Checks how FileTransferServer queues copy requests, how cancelTransfer ends a waiting or a
 * running one, and what error text the activity's transfer dialog shows for three fail reasons.
 * The service works on its own thread, so each test first waits for its handler. It then reads the
 * outcomes from the broadcast intents Robolectric records, polling settle() until enough of them
 * have arrived.
 */
package com.motorola.filemanager.filetransfer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.TextView;

import com.motorola.filemanager.AppTestBase;
import com.motorola.filemanager.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The service's queue, its cancel and the error dialog each fail reason leads to. */
public class TransferServiceTest extends AppTestBase {
    private FileTransferServer mServer;

    @Before
    public void startServer() throws Exception {
        // Got through the base class's bindable rather than built directly as in
        // LocalTransferTest; the handler wait that follows is the same.
        mServer = bindable(FileTransferServer.class);
        LocalTransferTest.awaitHandler(mServer);
        settle();
    }

    private static ArrayList<String> paths(File... files) {
        ArrayList<String> list = new ArrayList<String>();
        for (File f : files) {
            list.add(f.getPath());
        }
        return list;
    }

    /**
     * Polls settle() until at least count broadcasts are recorded or ten seconds pass, and returns
     * the live list; after a timeout it may hold fewer, and indexing past them throws.
     */
    private List<Intent> results(int count) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (long end = System.currentTimeMillis() + 10000; sent.size() < count && System.currentTimeMillis() < end; ) {
            settle();
        }
        return sent;
    }

    @Test
    public void queuedRequestsWaitAndCancelEndsEachWithResult4() throws Exception {
        // a pipe as the first source keeps the first copy running until the test writes
        File pipe = new File(dir("src"), "pipe");
        // mkfifo must exist on the machine; waitFor makes sure the pipe is there before the copy
        // request names it.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        File b = file("src/b.txt", "b");
        File c = file("src/c.txt", "c");
        File dest = dir("dest");
        MultiDelayedMsg first = mServer.copyFiles(paths(pipe), dest.getPath());
        MultiDelayedMsg second = mServer.copyFiles(paths(b), dest.getPath());
        MultiDelayedMsg third = mServer.copyFiles(paths(c), dest.getPath());
        // The first copy blocks reading the empty pipe, so it stays the current item while the
        // other two wait in the queue.
        assertSame(first, mServer.getCurrTransferItem());

        // Canceling a request that is still waiting ends it without waiting for the running copy:
        // its result 4 is the first broadcast, carrying its own sources.
        mServer.cancelTransfer(second);
        List<Intent> sent = results(1);
        assertEquals(4, sent.get(0).getIntExtra("TRANSFERRESULT", -1));
        assertEquals(paths(b), sent.get(0).getStringArrayListExtra("SOURCEFILENAME"));

        mServer.cancelTransfer(first);
        // opened read-write, the pipe takes the bytes whether or not the copy has opened it yet
        try (RandomAccessFile out = new RandomAccessFile(pipe, "rw")) {
            out.write(new byte[40000]);
        }
        // The second broadcast must be the running copy ending with 4 once the write frees it, and
        // the third the queued c.txt copy; the destination then holds c.txt alone, with nothing
        // from the pipe.
        sent = results(3);
        assertEquals(4, sent.get(1).getIntExtra("TRANSFERRESULT", -1));
        // the next request starts uncanceled
        assertEquals(1, sent.get(2).getIntExtra("TRANSFERRESULT", -1));
        assertEquals(Arrays.asList("c.txt"), Arrays.asList(dest.list()));

        // a cancel of the item that has already ended leaves the next request uncanceled
        mServer.cancelTransfer(third);
        mServer.copyFiles(paths(b), dest.getPath());
        assertEquals(1, results(4).get(3).getIntExtra("TRANSFERRESULT", -1));
    }

    @Test
    public void eachFailReasonHasItsErrorText() throws Exception {
        File x = file("src/x.txt", "x");
        File dest = dir("dest");
        file("dest/x.txt", "");
        file("dest/Copy of x.txt", "");
        // With x.txt, Copy of x.txt and Copy (2) to Copy (499) of x.txt all taken, the test
        // expects the name search to give up with fail reason 8 and not to create Copy (500) of
        // x.txt.
        for (int i = 2; i < 500; i++) {
            file("dest/Copy (" + i + ") of x.txt", "");
        }
        launch();
        // no free "copy of" name: the service shows the error dialog through the activity
        MultiDelayedMsg item = mServer.copyFiles(paths(x), dest.getPath() + "/");
        results(1);
        assertEquals(8, item.getTransferFailReason());
        String head = "Paste failed.\n";
        // The text joins the destination as given, trailing slash included, with the source name
        // led by a slash.
        assertEquals(head + dest.getPath() + "/ already has an item named /x.txt.", errorText());

        // The other reasons need no transfer: the item's reason is set by hand and the activity's
        // dialog is updated with it.
        item.setTransferFailReason(5);
        mActivity.updateFileTransferDialogWithError(item);
        settle();
        assertEquals(head + "Not enough space in " + dest.getPath() + "/ for /x.txt.", errorText());
        item.setTransferFailReason(9);
        mActivity.updateFileTransferDialogWithError(item);
        settle();
        assertEquals(head + "The transfer was stopped.", errorText());
        assertFalse(new File(dest, "Copy (500) of x.txt").exists());
        assertTrue(x.exists());
    }

    /**
     * Finds the dialog fragment by its tag; with no such fragment the cast value is null and
     * getDialog throws.
     */
    private String errorText() {
        Dialog d = ((DialogFragment) mActivity.getFragmentManager().findFragmentByTag("FILETRANSFER_DIALOG")).getDialog();
        return ((TextView) d.findViewById(R.id.error_text_msg)).getText().toString();
    }
}
