/*
 * Drives the remote-storage screens against a RemoteFolderDaemon started for each test on a socket
 * in the temp folder, serving shares from a temp folder and linking /storage/rfsN to a share it
 * mounts. Setup and teardown hold a file lock for the whole test, clear mounts left by earlier
 * runs and delete links into this run's shares. Servers are saved straight into preferences and
 * mounted through the daemon, or added through the app's login dialog. Assertions read the shown
 * dialog, saved keys, row status and files reached under /storage/rfsN.
 */
package com.motorola.filemanager.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.motorola.filemanager.R;
import com.motorola.filemanager.host.LocalSocketBridge;
import com.motorola.filemanager.stub.RemoteFolderDaemon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * The remote-storage jobs against the remote-folder daemon stand-in, started here on a socket and
 * shares of a temp folder; it links the app's /storage/rfsN to the share (removed afterwards).
 */
@Config(shadows = LocalSocketBridge.class)
public class RemoteDevicesTest extends StartTestBase {
    /**
     * Menu item id sent straight to onOptionsItemSelected through a RoboMenuItem after a copy,
     * without opening a menu.
     */
    private static final int PASTE = 2131624092;
    private RemoteFolderDaemon mDaemon;
    private File mShares;
    /**
     * Lock on a file in the JVM temp folder, held from setup until teardown closes its channel.
     */
    private FileLock mSlots;

    @Before
    public void startDaemon() throws IOException {
        // /storage/rfsN is one place for every run on this machine: one test at a time mounts there
        mSlots = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "storage-rfs.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        // Each share is a folder at shares/host/share; nas1/docs.password holds secret, the
        // password the tests log in to nas1/docs with.
        mShares = mTmp.newFolder("shares");
        new File(mShares, "nas1/docs/reports").mkdirs();
        Files.write(new File(mShares, "nas1/docs/reports/q1.txt").toPath(), "q1".getBytes());
        Files.write(new File(mShares, "nas1/docs/readme.txt").toPath(), "hello".getBytes());
        Files.write(new File(mShares, "nas1/docs.password").toPath(), "secret".getBytes());
        new File(mShares, "nas2/pub").mkdirs();
        // The socket path goes into a system property before the daemon starts; the daemon gets
        // the shares folder and /storage, under which it makes the rfsN links.
        Path socket = new File(mTmp.getRoot(), "rfd").toPath();
        System.setProperty(RemoteFolderDaemon.SOCKET_SETTING, socket.toString());
        mDaemon = new RemoteFolderDaemon(socket, mShares.toPath(), Paths.get("/storage"));
        mDaemon.start();
        for (int i = 0; i < 3; i++) {
            mDaemon.answer("unmount /storage/rfs" + i); // nothing left mounted by an earlier run
        }
        wifi(true);
    }

    @After
    public void stopDaemon() throws IOException {
        // The launched activity is paused, stopped and destroyed before the daemon closes.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mDaemon.close();
        System.clearProperty(RemoteFolderDaemon.SOCKET_SETTING);
        for (int i = 0; i < 3; i++) {
            Path link = Paths.get("/storage/rfs" + i);
            // Only rfsN symbolic links that point into this run's shares folder are deleted;
            // anything else at those paths stays.
            if (Files.isSymbolicLink(link) && Files.readSymbolicLink(link).startsWith(mShares.toPath())) {
                Files.delete(link);
            }
        }
        // Closing the channel releases the lock, so the next run can mount.
        mSlots.channel().close();
    }

    private void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected wifi info lets the app see wifi; null leaves no active network, as the no-wifi
        // test needs.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** A server as the app saves it: "host( share )" = type, host, mount folder, domain, share. */
    private void saved(String host, String share, int slot) {
        // For saved("nas1", "docs", 0) the key is nas1( docs ) and the value is cifs, nas1,
        // /storage/rfs0, an empty domain and docs, joined by NUL characters.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainFileManagerActivity", 0).edit()
                .putString(host + "( " + share + " )", "cifs\0" + host + "\0/storage/rfs" + slot + "\0\0" + share)
                .commit();
    }

    private void mounted(String share, int slot) {
        // Mounts through the daemon directly, not through the app, with an empty user name and the
        // password secret; the reply must contain Success.
        assertTrue(mDaemon.answer("mount -t cifs -o username=,password=secret -p //" + share
                + " -m /storage/rfs" + slot).contains("Success"));
    }

    private void openRemote() {
        launch();
        tap("Remote files");
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog reads as null, which the tests use to check that a login closed it.
        return d != null && d.isShowing() ? d : null;
    }

    private CharSequence dialogTitle() {
        return shadowOf((AlertDialog) dialog()).getTitle();
    }

    /** Fills the shown login dialog (null leaves a field as it is) and taps Connect. */
    private void login(String host, String share, String password) {
        Dialog d = dialog();
        if (host != null) {
            ((EditText) d.findViewById(R.id.ip_address_val)).setText(host);
            ((EditText) d.findViewById(R.id.shared_folder)).setText(share);
        }
        ((EditText) d.findViewById(R.id.smb_password)).setText(password);
        d.findViewById(R.id.connectButton).performClick();
        settle();
    }

    private void addStorage(String host, String share, String password) {
        menu(R.id.mainmenu_addstorage);
        login(host, share, password);
    }

    private String status(String server) {
        TextView info = (TextView) row(0, server).findViewById(R.id.row_info);
        // A mounted server's row hides its info text, giving an empty string, while an unmounted
        // one shows Offline in these tests.
        return info.isShown() ? info.getText().toString() : "";
    }

    private String savedServers() {
        // Sorting the keys in a TreeMap makes the text independent of preference order, for
        // example [nas1( docs ), nas2( pub )].
        return new java.util.TreeMap<String, Object>(mActivity.getPreferences(0).getAll()).keySet().toString();
    }

    @Test
    public void remoteFilesListsTheSavedServersWithTheirMountStatus() {
        saved("nas1", "docs", 0);
        saved("nas2", "pub", 1);
        mounted("nas1/docs", 0);
        openRemote();
        assertEquals("", status("nas1( docs )"));
        assertEquals("Offline", status("nas2( pub )"));
    }

    @Test
    public void addStorageMountsAndSavesAndAWrongPasswordAsksAgain() throws IOException {
        openRemote();
        menu(R.id.mainmenu_addstorage);
        ((EditText) dialog().findViewById(R.id.smb_username)).setText("bob");
        // An empty password fails for nas1/docs: the add dialog stays up with its server prompt
        // shown, the host and user name kept, and nothing saved.
        login("nas1", "docs", "");
        assertEquals(mActivity.getString(R.string.add_title), dialogTitle());
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.smb_server_prompt).getVisibility());
        assertEquals("nas1", ((EditText) dialog().findViewById(R.id.ip_address_val)).getText().toString());
        assertEquals("bob", ((EditText) dialog().findViewById(R.id.smb_username)).getText().toString());
        assertEquals("[]", savedServers());

        // With a null host the prefilled host and share stay and only the password becomes secret,
        // which mounts the share at rfs0 and saves it.
        login(null, null, "secret");
        assertNull(dialog());
        assertEquals("[nas1( docs )]", savedServers());
        assertTrue(new File("/storage/rfs0/readme.txt").exists());
        assertEquals("", status("nas1( docs )"));

        // a password with a space and a comma is one password to the daemon
        Files.write(new File(mShares, "nas2/pub.password").toPath(), "my pass,1".getBytes());
        addStorage("nas2", "pub", "my pass,1");
        assertEquals("[nas1( docs ), nas2( pub )]", savedServers());
    }

    @Test
    public void theFourthServerHitsTheLimit() {
        saved("nas1", "docs", 0);
        saved("nas2", "pub", 1);
        // Three saved servers fill slots rfs0 to rfs2, so Add storage shows the limit dialog
        // instead of the login.
        saved("nas3", "x", 2);
        openRemote();
        menu(R.id.mainmenu_addstorage);
        assertEquals(mActivity.getString(R.string.reach_size_title), dialogTitle());
    }

    @Test
    public void browseTheShareOpenAFileAndCopyBothWays() throws Exception {
        bindable(com.motorola.filemanager.filetransfer.service.FileTransferServer.class);
        File local = file("local.txt", "local");
        saved("nas1", "docs", 0);
        mounted("nas1/docs", 0);
        openRemote();
        tap("nas1( docs )");
        assertEquals("reports readme.txt", rows(R.id.map));
        tap("reports");
        tap("q1.txt");
        // Opening a file on the share starts an activity viewing its path under the mount link,
        // not under the shares folder.
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("file:///storage/rfs0/reports/q1.txt", view.getData().toString());
        up();

        longTap(R.id.map, "readme.txt");
        modeItem(R.id.action_copy);
        // The two ups leave the share and the remote list for the screen listing Internal storage.
        up();
        up();
        tap("Internal storage");
        // The paste goes in as an options item with the PASTE id; readme.txt must then hold the
        // share's text in the storage root.
        mActivity.onOptionsItemSelected(new RoboMenuItem(PASTE));
        settle();
        assertEquals("hello", new String(Files.readAllBytes(new File(mStorage, "readme.txt").toPath())));

        longTap(R.id.map, "local.txt");
        modeItem(R.id.action_copy);
        up();
        tap("Remote files");
        tap("nas1( docs )");
        // The second paste copies local.txt from the storage root into the share; the source still
        // exists afterwards, so it is a copy, not a move.
        mActivity.onOptionsItemSelected(new RoboMenuItem(PASTE));
        settle();
        assertEquals("local", new String(Files.readAllBytes(new File(mShares, "nas1/docs/local.txt").toPath())));
        assertTrue(local.exists());
    }

    @Test
    public void aSavedServerNotMountedAsksForTheLoginAndOpens() {
        saved("nas1", "docs", 0);
        openRemote();
        tap("nas1( docs )");
        // Tapping an unmounted saved server opens the login dialog with its share filled in;
        // logging in mounts it at its saved slot rfs0 and opens it.
        assertEquals(mActivity.getString(R.string.title), dialogTitle());
        assertEquals("docs", ((EditText) dialog().findViewById(R.id.shared_folder)).getText().toString());
        login(null, null, "secret");
        assertEquals("/storage/rfs0", mActivity.getCurrDir().getPath());
        assertEquals("reports readme.txt", rows(R.id.map));
    }

    @Test
    @Config(qualifiers = TWO_PANE)
    public void twoPaneAddsAndOpensTheShareOnTheRight() {
        saved("nas1", "docs", 0);
        openRemote();
        assertEquals("Remote files", title());
        menu(R.id.mainmenu_addstorage);
        assertEquals(mActivity.getString(R.string.add_title), dialogTitle());
        dialog().dismiss();
        // Dismissing the add dialog leaves the saved, unmounted server listed as Offline.
        assertEquals("Offline", status("nas1( docs )"));
        tap("nas1( docs )");
        login(null, null, "secret");
        assertEquals("reports readme.txt", rows(R.id.content2));
        // Back at the share's top folder goes back to the device list, as in one pane
        back();
        assertFalse(mActivity.isFinishing());
        assertTrue(pane(R.id.content2) instanceof com.motorola.filemanager.twopane.RemoteDevicesTwoPaneFragment);
    }

    @Test
    public void removeServersUnmountsAndDropsThem() {
        saved("nas1", "docs", 0);
        saved("nas2", "pub", 1);
        saved("nas3", "x", 2);
        mounted("nas1/docs", 0);
        openRemote();
        // The long-tap starts selection on nas1 and the tap adds nas2; confirming the delete
        // dialog removes both from the preferences and from the list.
        longTap(0, "nas1( docs )");
        tap("nas2( pub )");
        modeItem(R.id.bottombar_delete);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("[nas3( x )]", savedServers());
        assertEquals("nas3( x )", rows(R.id.map));
        // NOFOLLOW_LINKS checks the rfs0 link itself, so the assert holds only once the link is
        // gone, whatever it pointed to.
        assertFalse(Files.exists(Paths.get("/storage/rfs0"), java.nio.file.LinkOption.NOFOLLOW_LINKS));
    }

    @Test
    public void withoutWifiServersAreOfflineAndAddAsksForWifi() {
        // With no active network, saved servers show Offline and Add storage shows the no-wifi
        // dialog instead of the login.
        wifi(false);
        saved("nas1", "docs", 0);
        openRemote();
        assertEquals("Offline", status("nas1( docs )"));
        menu(R.id.mainmenu_addstorage);
        assertEquals(mActivity.getString(R.string.remote_device_dialog_no_wifi), dialogTitle());
    }

    /** How MountServiceTask takes the daemon's replies, and a daemon that is not there. */
    @Test
    public void mountReplies() throws IOException {
        new File(mShares, "nas2/my share").mkdirs();
        new File(mShares, "nas2/c$").mkdirs();
        // The daemon is closed before launch, so nothing answers on the socket; it starts again
        // before the next adds.
        mDaemon.close();
        openRemote();
        // no daemon: the client gives up connecting and the mount error shows
        addStorage("nas1", "docs", "secret");
        assertEquals(mActivity.getString(R.string.mount_error), dialogTitle());
        dialog().dismiss();

        mDaemon.start();
        // an unknown host is a mount error, not a login failure
        addStorage("nohost", "docs", "");
        assertEquals(mActivity.getString(R.string.mount_error), dialogTitle());
        dialog().dismiss();
        // spaces in the share name are escaped in the command; a drive letter is its "$" share;
        // the type chosen is saved
        menu(R.id.mainmenu_addstorage);
        ((Spinner) dialog().findViewById(R.id.remote_db_spinner)).setSelection(1);
        login("nas2", "my share", "");
        // Mounts take free slots in order: my share at rfs0, then c: at rfs1, whose link points to
        // the c$ folder.
        addStorage("nas2", "c:", "");
        assertEquals(mShares.toPath().resolve("nas2/my share"), Files.readSymbolicLink(Paths.get("/storage/rfs0")));
        assertEquals(mShares.toPath().resolve("nas2/c$"), Files.readSymbolicLink(Paths.get("/storage/rfs1")));
        assertEquals("[nas2( c: ), nas2( my share )]", savedServers());
        assertTrue(mActivity.getPreferences(0).getString("nas2( my share )", "").startsWith("NFS\0"));
    }
}
