package com.motorola.filemanager.filetransfer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.motorola.filemanager.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Copy and move through the transfer service, as a paste asks it. */
public class LocalTransferTest extends AppTestBase {
    private FileTransferServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = Robolectric.buildService(FileTransferServer.class).create().get();
        awaitHandler(mServer);
        settle();
    }

    /** The service's own thread makes its handler after onCreate; a request waits for it, as a user would. */
    static void awaitHandler(FileTransferServer server) throws Exception {
        java.lang.reflect.Field handler = FileTransferServer.class.getDeclaredField("mServiceHandler");
        handler.setAccessible(true);
        for (long end = System.currentTimeMillis() + 10000; handler.get(server) == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }

    /** Runs a copy or move to its end; returns the broadcast result, then the fail reason. */
    private int[] transfer(boolean move, String dest, File... sources) {
        ArrayList<String> list = new ArrayList<String>();
        for (File f : sources) {
            list.add(f.getPath());
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int before = sent.size();
        MultiDelayedMsg item = move ? mServer.moveFiles(list, dest) : mServer.copyFiles(list, dest);
        // the service thread may not have woken yet when settle() looks
        for (long end = System.currentTimeMillis() + 10000; sent.size() == before && System.currentTimeMillis() < end; ) {
            settle();
        }
        return new int[] {sent.get(sent.size() - 1).getIntExtra("TRANSFERRESULT", -1), item.getTransferFailReason()};
    }

    @Test
    public void copyIntoItsOwnFolderNamesCopyOf() throws Exception {
        File a = file("a.txt", "aa");
        File dir = file("d/x.txt", "x").getParentFile();
        assertEquals("[1, -1]", Arrays.toString(transfer(false, mStorage.getPath(), a, dir)));
        assertEquals("[1, -1]", Arrays.toString(transfer(false, mStorage.getPath(), a)));
        assertTrue(new File(mStorage, "Copy of a.txt").isFile());
        assertTrue(new File(mStorage, "Copy (2) of a.txt").isFile());
        assertTrue(new File(mStorage, "Copy of d/x.txt").isFile());
        assertTrue(a.isFile());
    }

    @Test
    public void moveOnSameVolumeRenamesAndRefusesAnExistingName() throws Exception {
        File dir = file("d/x.txt", "x").getParentFile();
        new File(dir, "x.txt").setLastModified(1000000000000L);
        File dest = dir("to");
        assertEquals("[1, -1]", Arrays.toString(transfer(true, dest.getPath(), dir)));
        assertFalse(dir.exists());
        // a copy would give the file a new time
        assertEquals(1000000000000L, new File(dest, "d/x.txt").lastModified());

        File again = file("d/x.txt", "y").getParentFile();
        assertEquals("[0, 7]", Arrays.toString(transfer(true, dest.getPath(), again)));
        assertTrue(new File(again, "x.txt").isFile());
    }

    @Test
    public void copyFailsWithoutSpaceOnTheTarget() throws Exception {
        File big = file("big.bin", "");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(1L << 42);
        }
        // only destinations under /storage are checked for space; "/storage/.." leads back here
        String dest = "/storage/.." + dir("to").getPath();
        assertEquals("[0, 5]", Arrays.toString(transfer(false, dest, big)));
        assertFalse(new File(mStorage, "to/big.bin").exists());
    }
}
