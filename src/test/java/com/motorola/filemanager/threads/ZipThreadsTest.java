/*
 * Drives the zip worker threads end to end. For each of four encryption types it zips two files
 * and a folder, checks the archive with zip4j, previews it, and extracts two chosen entries next
 * to a file with a clashing name. Each thread reports through mHandler into mResults, and run
 * hands back the last message so its what code and obj can be checked. A wrong password and
 * opening one preview entry are checked after the loop.
 */
package com.motorola.filemanager.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.motorola.filemanager.AppTestBase;
import com.motorola.filemanager.base.FileOperationsFragment;
import com.motorola.filemanager.ui.IconifiedText;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Zip with each encryption type, then preview and extract chosen entries, as the zip jobs do. */
public class ZipThreadsTest extends AppTestBase {
    private final ArrayList<Message> mResults = new ArrayList<Message>();
    /**
     * Android recycles a Message once handleMessage returns, so a copy is stored; keeping msg
     * itself would leave its fields cleared by the time the test reads them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Message copy = new Message();
            copy.copyFrom(msg);
            mResults.add(copy);
        }
    };

    /** Runs the thread to its end and returns its last message; the thread ends with its work. */
    private Message run(Thread thread) throws InterruptedException {
        // Cleared first so the returned message comes from this thread alone; if the thread posted
        // nothing, get(-1) throws.
        mResults.clear();
        thread.start();
        settle();
        thread.join(5000);
        // Fails the test when the thread is still running after the five-second join.
        assertFalse(thread.isAlive());
        return mResults.get(mResults.size() - 1);
    }

    @Test
    public void eachEncryptionZipsPreviewsAndExtractsSelectedEntries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String in = file("in/a.txt", "alpha").getParent();
        file("in/sub/b.txt", "beta");
        file("in/c.png", "see");
        String[] inputs = {in + "/a.txt", in + "/sub", in + "/c.png"};
        // Type 0 zips without a password; types 1 to 3 use the password.
        for (int type = 0; type < 4; type++) {
            String zip = mStorage + "/z" + type + ".zip";
            String password = (type == 0) ? null : "secret";
            assertEquals(512, run(new Zip(inputs, zip, type, password, mHandler)).what);

            ZipFile zipFile = new ZipFile(zip);
            assertEquals(type != 0, zipFile.isEncrypted()); // what handleZipFile asks a password on
            FileHeader header = zipFile.getFileHeader("a.txt");
            // Only types 2 and 3 use AES, method 99 in the zip format; type 1 is encrypted another
            // way. AES strength 1 is 128-bit and 3 is 256-bit.
            assertEquals(type >= 2, header.getEncryptionMethod() == 99);
            if (type >= 2) {
                assertEquals(type == 2 ? 1 : 3, header.getAesExtraDataRecord().getAesStrength());
            }

            Message preview = run(new PreviewZip(context, zip, password, mHandler));
            assertEquals(509, preview.what);
            ArrayList<IconifiedText> entries = new ArrayList<IconifiedText>();
            StringBuilder names = new StringBuilder();
            // The preview lists every file entry by its bare name, so sub/b.txt shows up as b.txt,
            // in archive order.
            for (IconifiedText item : ((FileOperationsFragment.DirectoryContents) preview.obj).listFile) {
                entries.add(item);
                names.append(item.getText()).append(' ');
            }
            assertEquals("a.txt b.txt c.png ", names.toString());

            // a.txt and c.png chosen; an a.txt already in the folder makes the entry "a (1).txt"
            entries.get(0).setSelectedToUnzip(true);
            // Entries 0 and 2 are a.txt and c.png, so b.txt stays unselected.
            entries.get(2).setSelectedToUnzip(true);
            file("z" + type + "/a.txt", "kept");
            // The target folder ends in a doubled slash, yet the message checked below names it
            // with no slash at the end.
            String top = mStorage + "/z" + type + "//";
            Message unzip = run(new Unzip(zip, top, password, entries, mHandler));
            assertEquals(515, unzip.what);
            assertEquals(mStorage + "/z" + type, unzip.obj);
            assertEquals("kept", read(top + "a.txt"));
            assertEquals("alpha", read(top + "a (1).txt"));
            assertEquals("see", read(top + "c.png"));
            // An unselected entry, here sub/b.txt, is not extracted.
            assertFalse(new File(top + "sub/b.txt").exists());
        }
        ArrayList<IconifiedText> entries = new ArrayList<IconifiedText>();
        // The preview still lists entries under a wrong password, so entry 1 (b.txt) can be
        // selected; extracting with that password must end with a code other than the 515 the loop
        // expects.
        Message preview = run(new PreviewZip(context, mStorage + "/z3.zip", "wrong", mHandler));
        entries.addAll(((FileOperationsFragment.DirectoryContents) preview.obj).listFile);
        entries.get(1).setSelectedToUnzip(true);
        assertEquals(516, run(new Unzip(mStorage + "/z3.zip", mStorage + "/bad//", "wrong", entries, mHandler)).what);
        // opening one entry of the preview extracts it alone
        assertEquals(562, run(new OpenPreviewZipFile(mStorage + "/z0.zip", mStorage + "/open/", null, 0, mHandler)).what);
        // Entry index 0 of the unencrypted z0.zip is a.txt, written into the open folder under its
        // own name.
        assertEquals("alpha", read(mStorage + "/open/a.txt"));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }
}
