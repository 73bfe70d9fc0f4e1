/*
 * Runs the file manager app inside Robolectric as a scripted user session, printing a text picture
 * of the screen after the launch and after each script line. run() reads system properties to set
 * up storage, network, extra volumes, other apps and services, starts the launch intent, then
 * hands each script line to act(), followed by settle() and show(). The frames in mStack stand in
 * for the system's task: startActivity and popTop apply launch modes, pause and stop the activity
 * below, and deliver results. settle() keeps the main looper, started services, started activities
 * and finishing activities moving until nothing is left, gathering what happened into mEvents.
 * show() prints the screen with those events and tracks which toasts, dialogs and notifications it
 * has already printed.
 */
package com.motorola.filemanager.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.service.notification.StatusBarNotification;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.ActionMenuItem;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Development host: runs the app in Robolectric as a phone (or tablet) would, plays a script of
 * user actions and prints what is on the screen after each one. Not part of the test run (the
 * pom's surefire excludes host/); started with
 * mvn -q test -Dtest=Host -Dsurefire.failIfNoSpecifiedTests=false -Dhost.storage=DIR [-Dhost.panes=2]
 *     [-Dhost.script=FILE] [-Dhost.action=.. -Dhost.data=.. -Dhost.type=.. -Dhost.component=..
 *     -Dhost.extras=k=v,n:int=5]
 * Besides tap, longtap, menu, type, back, up, notification, wait, shot and result (ok|canceled: the
 * other app started for a result finishes with it), a script line may be
 * `star TEXT` (the shortcut star of the list row showing TEXT) or `title TEXT` (the action-bar
 * title, when a row shows the same text).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Host.SavedDataApp.class,
        shadows = {Host.StartedServices.class, LocalSocketBridge.class, Host.PageLoads.class})
public class Host {

    /**
     * The app, with the preferences an earlier run saved (-Dhost.appdata=DIR) put in place before
     * it reads them, as a phone keeps them across restarts.
     */
    public static class SavedDataApp extends com.motorola.filemanager.FileManagerApp {
        /**
         * The saved files go into shared_prefs before super.onCreate() so the app starts with
         * them; a failed copy stops the run with an IllegalStateException instead of starting from
         * empty preferences.
         */
        @Override
        public void onCreate() {
            String appData = System.getProperty("host.appdata");
            if (appData != null) {
                try {
                    copyFiles(new File(appData), new File(getDataDir(), "shared_prefs"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            super.onCreate();
        }
    }

    /**
     * Robolectric lists bindService intents among the started services; this notes the intents
     * that really came through startService, so only those get onStartCommand.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class StartedServices extends ShadowContextImpl {
        /**
         * Synchronized because startService may be called on any thread, while runStartedServices
         * searches and removes entries under the same lock in removeSame.
         */
        static final List<Intent> STARTED = Collections.synchronizedList(new ArrayList<Intent>());

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            // Recorded before the shadow queues the intent, so by the time runStartedServices
            // takes it from the queue it is already in the list.
            STARTED.add(service);
            return super.startService(service);
        }
    }

    /** A page given to a WebView finishes loading soon after, as on a device: its client hears of it. */
    @Implements(WebView.class)
    public static class PageLoads extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The success callbacks run inside this call, ahead of the shadow's own load, so a
            // client hears of the finished page before loadUrl returns.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                String encoding, String historyUrl) {
            // Same as loadUrl, for pages given as data.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    /** One activity of the task, top last. */
    private static class Frame {
        ActivityController<? extends Activity> mController;
        Activity mActivity;
        /** The intent as the app passed it to startActivityForResult, and its request code. */
        Intent mRequestIntent;
        /**
         * -1 when the activity was not started for a result, as for the launch; popTop then
         * delivers nothing to the frame below.
         */
        int mRequestCode;
        /**
         * Set when an opaque activity was started on top, so popTop knows to restart this one
         * before resuming it.
         */
        boolean mStopped;
    }

    private Application mApp;
    private String mPackage;
    private PackageManager mPm;
    private ShadowApplication mShadowApp;
    private File mScriptDir = new File(".");
    // The task, bottom first; top() reads its last frame.
    private final ArrayList<Frame> mStack = new ArrayList<Frame>();
    // Each manifest service's controller, by class name, created once in createServices and reused
    // for every start.
    private final HashMap<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();
    // Counts up across all services, so the nth onStartCommand of the run gets start id n.
    private int mStartId;
    // How many of Robolectric's shown toasts are already printed; show() prints from this index
    // onward.
    private int mToastsSeen;
    // Tag/id key to the text printed last, so show() prints a notification again only when it is
    // new or its text changed.
    private final HashMap<String, String> mNotificationsSeen = new HashMap<String, String>();
    /** Dialogs already printed, so one shown and closed during settle() is printed once. */
    private final ArrayList<Dialog> mDialogsSeen = new ArrayList<Dialog>();
    /** Lines that happened during settle() (intents out, results...), printed with the screen. */
    private final ArrayList<String> mEvents = new ArrayList<String>();
    /** The last intent the app sent another app for a result (`result ok|canceled` answers it). */
    private Intent mOutsideRequest;

    @Test
    public void run() throws Exception {
        // Without host.storage the run stops before anything starts.
        String storage = System.getProperty("host.storage");
        if (storage == null) {
            throw new IllegalArgumentException("-Dhost.storage=DIR is required");
        }
        File root = new File(storage).getAbsoluteFile();
        // The folder is created if it does not exist yet.
        root.mkdirs();
        // The folder stands in for the primary external storage and is reported as mounted.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // StatFs reports the real free space of the folder, as a phone reports its storage.
        org.robolectric.shadows.ShadowStatFs.registerStats(root, (int) (root.getTotalSpace() / 4096),
                (int) (root.getFreeSpace() / 4096), (int) (root.getUsableSpace() / 4096));
        // Two panes means the configuration of a large landscape screen, so resources with those
        // qualifiers are picked as on a tablet.
        if ("2".equals(System.getProperty("host.panes", "1"))) {
            RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-xlarge-land");
        }
        mApp = RuntimeEnvironment.getApplication();
        mPackage = mApp.getPackageName();
        mPm = mApp.getPackageManager();
        mShadowApp = shadowOf(mApp);
        // Network state is set before any activity starts, so the app's first check already sees
        // WiFi.
        setWifi();
        // A second storage (the SD card), a removable volume the app finds through StorageManager.
        String sdcard = System.getProperty("host.sdcard");
        if (sdcard != null) {
            File sd = new File(sdcard).getAbsoluteFile();
            // The card's folder is created if missing, like the primary storage.
            sd.mkdirs();
            // Sizes go in as counts of 4096-byte blocks cast to int; 32 GiB free, for example, is
            // 8388608 blocks.
            org.robolectric.shadows.ShadowStatFs.registerStats(sd, (int) (sd.getTotalSpace() / 4096),
                    (int) (sd.getFreeSpace() / 4096), (int) (sd.getUsableSpace() / 4096));
            // The card is a removable, non-primary volume of the system user, mounted from the
            // start.
            shadowOf((StorageManager) mApp.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                    new StorageVolumeBuilder("sdcard", sd, "SD card", UserHandle.SYSTEM, Environment.MEDIA_MOUNTED)
                            .setIsPrimary(false).setIsRemovable(true).build());
        }

        // The remote-folder daemon stand-in, when shares are given; LocalSocketBridge reaches it.
        if (System.getProperty("remotefolder.shares") != null) {
            com.motorola.filemanager.stub.RemoteFolderDaemon.startFromSettings();
        }

        // -Dhost.appdata=DIR: the preferences saved in DIR (put in place by SavedDataApp) are saved
        // back at the end.
        String appData = System.getProperty("host.appdata");
        // The app's preference files live here; SavedDataApp filled it from host.appdata when the
        // application was created, before this method ran.
        File prefs = new File(mApp.getDataDir(), "shared_prefs");

        // Services exist before the launch, so a bindService from the first activity already finds
        // its binder.
        createServices();
        if (System.getProperty("host.apps") != null) {
            installApps(System.getProperty("host.apps"));
        }
        if (System.getProperty("host.row") != null) {
            // host.row needs host.data too: the provider is registered under that URI's authority.
            serveRow(Uri.parse(System.getProperty("host.data")), System.getProperty("host.row"));
        }
        // The launch is not for a result, so it gets request code -1.
        startActivity(launchIntent(), -1);
        settle();
        show("launch");

        String script = System.getProperty("host.script");
        // Without a script the run ends after the launch screen.
        if (script == null) {
            return;
        }
        File scriptFile = new File(script).getAbsoluteFile();
        mScriptDir = scriptFile.getParentFile();
        // Lines are trimmed; blank lines and lines starting with # are skipped.
        for (String raw : Files.readAllLines(scriptFile.toPath(), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                // A failing action is printed with its stack trace and the script goes on;
                // settle() and show() still run for that line, so the screen after the failure is
                // printed too.
                act(line);
            } catch (Throwable t) {
                out("!! " + line + ": " + t);
                t.printStackTrace(System.out);
            }
            settle();
            show(line);
        }
        // Preferences are copied back only after the whole script ran; a run that throws out of
        // settle() or show() saves nothing.
        if (appData != null) {
            android.app.QueuedWork.waitToFinish(); // the preferences' pending writes
            // A flat copy into the host.appdata folder, replacing files of the same name.
            copyFiles(prefs, new File(appData));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Set-up

    private void setWifi() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager scm = shadowOf(cm);
        // One connected WiFi NetworkInfo serves as both the WiFi entry and the active network, so
        // code asking either way sees the same connection.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        scm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        scm.setActiveNetworkInfo(wifi);
        // Capabilities can only be attached to a Network object; when the shadow reports none,
        // only the NetworkInfo view of WiFi is set.
        Network network = cm.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // WiFi transport plus the INTERNET capability, so a check through NetworkCapabilities
            // also finds a usable WiFi link.
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            scm.setNetworkCapabilities(network, caps);
        }
    }

    /** Every service of the manifest is built and created, and its binder registered for bindService. */
    @SuppressWarnings("unchecked")
    private void createServices() throws Exception {
        // GET_SERVICES is needed for pi.services to be filled; a manifest without services leaves
        // it null.
        PackageInfo pi = mPm.getPackageInfo(mPackage, PackageManager.GET_SERVICES);
        if (pi.services == null) {
            return;
        }
        for (ServiceInfo si : pi.services) {
            ComponentName cn = new ComponentName(mPackage, si.name);
            Intent intent = new Intent().setComponent(cn);
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(si.name);
            // create() runs each service's onCreate once here; onStartCommand comes later, once
            // per startService, from runStartedServices.
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
            // onBind is called once with a component-only intent, and a bindService with an intent
            // like it, naming the component, gets this binder.
            IBinder binder = controller.get().onBind(intent);
            mShadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, cn, binder);
            mServices.put(si.name, controller);
        }
    }

    /**
     * -Dhost.apps=ACTION[:MIME],...: the other apps of the phone, one taking each intent named (the
     * system chooser is android.intent.action.CHOOSER); an intent none takes throws
     * ActivityNotFoundException, as on a phone. Without the option every intent goes out.
     */
    private void installApps(String apps) throws Exception {
        mShadowApp.checkActivities(true);
        int n = 0;
        for (String spec : apps.split(",")) {
            if (spec.isEmpty()) {
                continue;
            }
            n++;
            // Each non-empty spec becomes its own made-up app: the second one is activity
            // host.app2.Main in package host.app2.
            ComponentName cn = new ComponentName("host.app" + n, "host.app" + n + ".Main");
            shadowOf(mPm).addActivityIfNotPresent(cn);
            // A spec splits at its first colon; android.intent.action.SEND:text/plain gives a
            // filter for SEND with data type text/plain, and a spec without a colon filters on the
            // action alone.
            int colon = spec.indexOf(':');
            android.content.IntentFilter filter = new android.content.IntentFilter(
                    colon < 0 ? spec : spec.substring(0, colon));
            // CATEGORY_DEFAULT is added because an implicit startActivity only matches filters
            // that declare it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (colon >= 0) {
                filter.addDataType(spec.substring(colon + 1));
            }
            shadowOf(mPm).addIntentFilterForActivity(cn, filter);
        }
    }

    /** -Dhost.row=col=value,...: the one row another app's provider answers for the content:// data. */
    private void serveRow(Uri uri, String row) {
        final ArrayList<String> cols = new ArrayList<String>();
        final ArrayList<Object> values = new ArrayList<Object>();
        // Each entry splits at its first '=', so a value may itself hold '='; an entry without '='
        // makes substring throw. For _display_name=a.txt,_size=3 the cursor has columns
        // _display_name and _size and the single row a.txt, 3, all values kept as strings.
        for (String kv : row.split(",")) {
            int eq = kv.indexOf('=');
            cols.add(kv.substring(0, eq));
            values.add(kv.substring(eq + 1));
        }
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(uri.getAuthority(),
                new android.content.ContentProvider() {
                    public boolean onCreate() {
                        return true;
                    }

                    // Projection, selection and order are ignored: every query returns a new
                    // cursor holding the same single row.
                    public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                        android.database.MatrixCursor c = new android.database.MatrixCursor(
                                cols.toArray(new String[0]));
                        c.addRow(values.toArray());
                        return c;
                    }

                    // Type, insert, delete and update answer nothing; only query serves data.
                    public String getType(Uri u) {
                        return null;
                    }

                    public Uri insert(Uri u, android.content.ContentValues v) {
                        return null;
                    }

                    public int delete(Uri u, String s, String[] a) {
                        return 0;
                    }

                    public int update(Uri u, android.content.ContentValues v, String s, String[] a) {
                        return 0;
                    }
                });
    }

    private static void copyFiles(File from, File to) throws Exception {
        // Only the entries directly inside from are copied, each replacing a same-named file in
        // to, and a subfolder arrives as an empty folder; a missing from lists null and only
        // creates to.
        File[] files = from.listFiles();
        to.mkdirs();
        for (int i = 0; files != null && i < files.length; i++) {
            Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private Intent launchIntent() {
        String action = System.getProperty("host.action");
        String data = System.getProperty("host.data");
        String type = System.getProperty("host.type");
        String component = System.getProperty("host.component");
        String extras = System.getProperty("host.extras");
        Intent intent = new Intent();
        // With no action, data, type or component the app is launched as from the launcher: MAIN,
        // LAUNCHER and its own package.
        if (action == null && data == null && type == null && component == null) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(mPackage);
        } else if (action != null) {
            intent.setAction(action);
        }
        Uri uri = null;
        if (data != null) {
            uri = data.startsWith("/") ? Uri.fromFile(new File(data)) : Uri.parse(data);
        }
        if (uri != null || type != null) {
            // setDataAndType sets both together; setting data alone would clear a type given
            // separately.
            intent.setDataAndType(uri, type);
        }
        if (component != null) {
            // A name starting with a dot is completed with the package, as in a manifest: .Main
            // becomes the package name followed by .Main.
            intent.setComponent(new ComponentName(mPackage,
                    component.startsWith(".") ? mPackage + component : component));
        }
        if (extras != null) {
            // For k=v,n:int=5 the intent gets the string extra k = v and the int extra n = 5; an
            // entry without = is skipped, and a non-number after :int throws
            // NumberFormatException.
            for (String kv : extras.split(",")) {
                int eq = kv.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = kv.substring(0, eq);
                String value = kv.substring(eq + 1);
                if (key.endsWith(":int")) {
                    intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        // NEW_TASK, as a launcher start carries it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // ---------------------------------------------------------------------------------------------
    // The task: starting activities, delivering new intents and results

    private Frame top() {
        // null when the task is empty; act checks for it before acting on an activity.
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    /**
     * The app's activity that handles the intent, or null when it is for another app. A VIEW of a
     * file (not a folder or zip) goes to another app's viewer, as the user would pick it in the
     * device's chooser.
     */
    private ComponentName resolveActivity(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn != null) {
            // An explicit component is started here only if it belongs to the app; any other
            // package counts as another app.
            return mPackage.equals(cn.getPackageName()) ? cn : null;
        }
        // A zip, a folder, a path that does not exist or a non-file URI is not sent out by this
        // check and goes on to the package manager.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                && "file".equals(intent.getData().getScheme()) && !"application/zip".equals(intent.getType())
                && new File(intent.getData().getPath()).isFile()) {
            return null;
        }
        // The first match in the app's own package wins; activities added by installApps live in
        // other packages, so an intent only they take is reported as going out.
        List<ResolveInfo> list = mPm.queryIntentActivities(intent, 0);
        for (ResolveInfo ri : list) {
            if (mPackage.equals(ri.activityInfo.packageName)) {
                return new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent, int requestCode) throws Exception {
        ComponentName cn = resolveActivity(intent);
        if (cn == null) {
            // Outgoing intents are printed with the next screen; only one sent for a result is
            // kept, replacing any earlier one, for a later result line to answer.
            mEvents.add("intent: " + describe(intent) + (requestCode >= 0 ? " (for result " + requestCode + ")" : ""));
            if (requestCode >= 0) {
                mOutsideRequest = intent;
            }
            return;
        }
        // The activity's launch mode comes from the manifest through the package manager.
        ActivityInfo ai = mPm.getActivityInfo(cn, 0);
        // Any launch mode other than standard reuses an instance already on top, as does
        // FLAG_ACTIVITY_SINGLE_TOP.
        boolean singleTop = ai.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean clearTop = ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || ai.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        if (clearTop) {
            // The scan stops below the top frame, since a top match is handled by the reuse check
            // that follows. For stack A, B, C and a singleTask A, the first frame matches and C,
            // then B, are finished and popped, so A is on top and, its mode not being standard,
            // gets the intent through newIntent.
            for (int i = 0; i < mStack.size() - 1; i++) {
                if (mStack.get(i).mActivity.getComponentName().equals(cn)) {
                    while (mStack.size() > i + 1) {
                        top().mActivity.finish();
                        popTop();
                    }
                    break;
                }
            }
        }
        Frame below = top();
        // newIntent reaches the top instance; no new frame is made and no result is tracked.
        if (below != null && singleTop && below.mActivity.getComponentName().equals(cn)) {
            below.mController.newIntent(intent);
            return;
        }
        // The activity is built with a copy carrying the resolved component, while the frame keeps
        // the intent exactly as the app passed it: receiveResult in popTop looks up the request by
        // that intent.
        Intent start = new Intent(intent).setComponent(cn);
        if (below != null) {
            // The one below is paused before the new activity is created.
            below.mController.pause();
        }
        Frame f = new Frame();
        f.mRequestIntent = intent;
        f.mRequestCode = requestCode;
        f.mController = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cn.getClassName()), start);
        f.mActivity = f.mController.get();
        mStack.add(f);
        // setup() takes the new activity through create, start, post-create and resume, and makes
        // it visible.
        f.mController.setup();
        // The one below is stopped only if the new activity did not finish during setup and its
        // window is not floating; under a dialog-themed activity it stays paused.
        if (below != null && !f.mActivity.isFinishing() && !f.mActivity.getWindow().isFloating()) {
            below.mController.stop();
            below.mStopped = true;
        }
    }

    /** The top activity is finishing: it goes away, its result goes to the one below, which comes back. */
    private void popTop() {
        // The finishing activity is taken all the way to destroy before the one below gets its
        // result and comes back.
        Frame f = mStack.remove(mStack.size() - 1);
        ShadowActivity sa = shadowOf(f.mActivity);
        f.mController.pause().stop().destroy();
        Frame below = top();
        if (below == null) {
            return;
        }
        // A result goes back only to a frame started for one, with a request code of 0 or more.
        if (f.mRequestCode >= 0) {
            shadowOf(below.mActivity).receiveResult(f.mRequestIntent, sa.getResultCode(), sa.getResultIntent());
        }
        // The frame below is restarted only when it was stopped, then resumed in every case.
        if (below.mStopped) {
            below.mController.restart();
            below.mStopped = false;
        }
        below.mController.resume();
    }

    // ---------------------------------------------------------------------------------------------
    // Letting the app run: main looper, app threads, services, activities it started

    private void settle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Settling is bounded twice: ten seconds of real time for busy app threads, and one second
        // of the simulated clock for delayed main-looper tasks, both counted from the start of
        // this call.
        long deadline = System.currentTimeMillis() + 10000;
        long clockLimit = SystemClock.uptimeMillis() + 1000;
        while (true) {
            // Runs every main-looper task that is already due.
            main.idle();
            // | rather than || so all three run on every pass; any of them doing work starts the
            // pass over, since each can post more work.
            if (runStartedServices() | runStartedActivities() | finishActivities()) {
                continue;
            }
            // Broadcasts are gathered only once no service start, activity start or finish is
            // pending.
            collectBroadcasts();
            // While an app thread is busy, real time passes in 20 ms steps; after the deadline
            // busy threads no longer hold settle() up.
            if (System.currentTimeMillis() < deadline && com.motorola.filemanager.AppTestBase.appThreadsBusy()) {
                Thread.sleep(20);
                continue;
            }
            // Work posted during the sleep runs before delayed tasks are looked at.
            if (!main.isIdle()) {
                continue;
            }
            // Delayed tasks due within a second of simulated time are run by moving the clock to
            // them. If settle() began at uptime 10000, a task at 10500 runs and one at 12000 stays
            // pending for a later wait or settle.
            Duration next = main.getNextScheduledTaskTime();
            if (next.toMillis() > 0 && next.toMillis() <= clockLimit) {
                main.runToNextTask();
                continue;
            }
            break;
        }
    }

    private boolean runStartedServices() throws Exception {
        boolean did = false;
        Intent intent;
        // Every intent taken off the queue counts as work, whether it is run, ignored or only
        // printed.
        while ((intent = mShadowApp.getNextStartedService()) != null) {
            did = true;
            if (!removeSame(StartedServices.STARTED, intent)) {
                continue; // a bindService: the binder was registered in createServices()
            }
            ComponentName cn = intent.getComponent();
            if (cn == null) {
                // An implicit start is resolved through the package manager; with no match the
                // intent is printed as leaving the app.
                ResolveInfo ri = mPm.resolveService(intent, 0);
                if (ri != null) {
                    cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
                }
            }
            ServiceController<? extends Service> controller = cn == null ? null : mServices.get(cn.getClassName());
            // Only services built in createServices and in the app's own package get
            // onStartCommand; others are printed.
            if (controller == null || !mPackage.equals(cn.getPackageName())) {
                mEvents.add("service: " + describe(intent));
                continue;
            }
            // withIntent makes this start's intent the one onStartCommand sees; flags are 0 and
            // the start id is the next in the run's count.
            controller.withIntent(intent).startCommand(0, ++mStartId);
        }
        return did;
    }

    private static boolean removeSame(List<Intent> list, Intent intent) {
        synchronized (list) {
            // Compared by reference: the entry must be the very Intent object Robolectric queued.
            // Only the first such entry goes, so an intent object started twice is matched once
            // per start.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == intent) {
                    list.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean runStartedActivities() throws Exception {
        boolean did = false;
        ShadowActivity.IntentForResult r;
        // Each start runs in the order the app made it; a start made while one is being set up is
        // picked up in the same loop.
        while ((r = mShadowApp.getNextStartedActivityForResult()) != null) {
            did = true;
            startActivity(r.intent, r.requestCode);
        }
        mShadowApp.clearNextStartedActivities();
        return did;
    }

    private boolean finishActivities() {
        boolean did = false;
        // Loops while the top is finishing, so an activity that finishes as the one below comes
        // back is removed in the same pass.
        while (top() != null && top().mActivity.isFinishing()) {
            did = true;
            ShadowActivity sa = shadowOf(top().mActivity);
            Intent data = sa.getResultIntent();
            // The default outcome, RESULT_CANCELED without data, is not printed;
            // setResult(RESULT_OK) with no data prints result: -1 and nothing more.
            if (sa.getResultCode() != Activity.RESULT_CANCELED || data != null) {
                mEvents.add("result: " + sa.getResultCode() + " " + (data == null ? "" : describe(data)));
            }
            mEvents.add("finished: " + top().mActivity.getClass().getSimpleName());
            popTop();
        }
        return did;
    }

    private void collectBroadcasts() {
        // A broadcast some receiver of the app matches stays inside the app and is not printed;
        // any other is printed as leaving it. The record is cleared either way, so none is printed
        // twice.
        for (Intent b : mShadowApp.getBroadcastIntents()) {
            if (!appReceives(b)) {
                mEvents.add("broadcast: " + describe(b));
            }
        }
        mShadowApp.clearBroadcastIntents();
    }

    private boolean appReceives(Intent intent) {
        for (ShadowApplication.Wrapper w : mShadowApp.getRegisteredReceivers()) {
            // match returns a negative code for every kind of mismatch; false leaves the intent's
            // type unresolved, and host is only the log tag.
            if (w.intentFilter.match(mApp.getContentResolver(), intent, false, "host") >= 0) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // Actions

    private void act(String line) throws Exception {
        int sp = line.indexOf(' ');
        // The verb is the text before the first space and the argument is the rest, trimmed: tap
        // Copy of a.txt gives verb tap and argument Copy of a.txt.
        String verb = sp < 0 ? line : line.substring(0, sp);
        String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
        if (verb.equals("wait")) {
            // wait moves the main looper's clock one second ahead, running what falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return;
        }
        if (verb.equals("notification")) {
            // notification works even with no activity running.
            notification(arg);
            return;
        }
        if (verb.equals("result")) {
            // the other app, started for a result, finishes with RESULT_OK (ok) or RESULT_CANCELED
            shadowOf(top().mActivity).receiveResult(mOutsideRequest,
                    arg.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            return;
        }
        // The remaining verbs act on the top activity's windows.
        Frame f = top();
        if (f == null) {
            out("!! no activity is running");
            return;
        }
        Activity a = f.mActivity;
        if (verb.equals("tap")) {
            tap(a, arg, false);
        } else if (verb.equals("longtap")) {
            tap(a, arg, true);
        } else if (verb.equals("menu")) {
            menu(a, arg);
        } else if (verb.equals("type")) {
            type(a, arg);
        } else if (verb.equals("focus")) {
            focus(a, arg);
        } else if (verb.equals("select")) {
            select(a, arg);
        } else if (verb.equals("check")) {
            check(a, arg);
        } else if (verb.equals("back")) {
            back(a);
        } else if (verb.equals("up")) {
            // up hands the activity the home item, as a tap on the action bar's up arrow does.
            MenuItem home = new ActionMenuItem(a, 0, android.R.id.home, 0, 0, a.getTitle());
            a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, home);
        } else if (verb.equals("title")) {
            // the action-bar title, when a row of the screen shows the same text
            View v = a.getActionBar() == null || a.getActionBar().getCustomView() == null ? null
                    : findText(a.getActionBar().getCustomView(), arg);
            if (v == null) {
                out("!! no title shows '" + arg + "'");
            } else {
                press(v, false);
            }
        } else if (verb.equals("star")) {
            star(a, arg);
        } else if (verb.equals("shot")) {
            shot(a, arg);
        } else if (verb.equals("config")) {
            // the device's configuration changes (dock, rotation); Robolectric applies the
            // manifest's configChanges: onConfigurationChanged in process, else a re-creation
            RuntimeEnvironment.setQualifiers(arg);
            // configurationChange may give a new instance; the frame takes whatever the controller
            // now holds.
            f.mController.configurationChange();
            f.mActivity = f.mController.get();
        } else if (verb.equals("broadcast")) {
            broadcast(arg);
        } else if (verb.equals("search")) {
            // what the SearchView's submit sends (Robolectric's SearchManager gives it no SearchableInfo)
            a.startActivity(new Intent(Intent.ACTION_SEARCH).setComponent(a.getComponentName())
                    .putExtra(android.app.SearchManager.QUERY, arg));
        } else if (verb.equals("drag") && arg.contains(" to ")) {
            // The split is at the last " to ", so drag a to b to Music drags the row a to b onto
            // Music; a drag line without " to " is an unknown action.
            int to = arg.lastIndexOf(" to ");
            drag(a, arg.substring(0, to), arg.substring(to + 4));
        } else {
            // Any other verb is reported and the script goes on.
            out("!! unknown action: " + line);
        }
    }

    /** Windows on top first: popup menu, dialogs (newest first), then the activity. */
    private void tap(Activity a, String text, boolean longTap) throws Exception {
        // A long tap skips the popup; a popup item is chosen through its menu and the popup is
        // then dismissed, as a tap on it would.
        PopupMenu popup = shownPopup();
        if (popup != null && !longTap) {
            MenuItem item = findItem(popup.getMenu(), text);
            if (item != null) {
                ((MenuBuilder) popup.getMenu()).performItemAction(item, 0);
                popup.dismiss();
                return;
            }
        }
        List<Dialog> dialogs = shownDialogs();
        // The list is oldest first, so the loop goes from its end to try the newest dialog first.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = findText(dialogs.get(i).getWindow().getDecorView(), text);
            if (v != null) {
                press(v, longTap);
                return;
            }
        }
        // Text not in any dialog is looked for in the activity, even while a dialog covers it.
        View v = findText(a.getWindow().getDecorView(), text);
        if (v == null) {
            out("!! nothing shows '" + text + "'");
            return;
        }
        press(v, longTap);
    }

    /** Taps the shortcut star (row_star) of the list row that shows TEXT. */
    private void star(Activity a, String text) {
        View v = findText(a.getWindow().getDecorView(), text);
        // Climbs from the text view to the view whose parent is an AdapterView, which is the row;
        // text outside any list leaves nothing to search.
        while (v != null && !(v.getParent() instanceof AdapterView)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        View star = v == null ? null
                : v.findViewById(a.getResources().getIdentifier("row_star", "id", mPackage));
        if (star == null || !star.isShown()) {
            out("!! no star in a row showing '" + text + "'");
            return;
        }
        star.performClick();
    }

    /** Clicks the view or its first clickable ancestor; in a list row, clicks the row of the list. */
    private void press(View v, boolean longTap) throws Exception {
        for (View cur = v; cur != null; ) {
            Object parent = cur.getParent();
            // The nearest ancestor that takes the kind of click wanted gets it; a disabled one is
            // reported and nothing is clicked.
            if (longTap ? cur.isLongClickable() : cur.isClickable()) {
                if (!cur.isEnabled()) {
                    out("!! disabled");
                } else if (longTap) {
                    cur.performLongClick();
                } else {
                    cur.performClick();
                }
                return;
            }
            // Reaching a row of an AdapterView before any clickable view: the list handles it with
            // that row's position and id, as a finger on the row would.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                // getPositionForView gives the row's adapter position, not its index among the
                // shown children.
                int position = list.getPositionForView(cur);
                long id = list.getAdapter().getItemId(position);
                if (!longTap) {
                    list.performItemClick(cur, position, id);
                } else if (list instanceof AbsListView) {
                    // The list's private long-press path runs, not only its listener, so its own
                    // long-press handling, such as starting a modal choice mode, takes place.
                    Method m = AbsListView.class.getDeclaredMethod("performLongPress", View.class, int.class, long.class);
                    m.setAccessible(true);
                    m.invoke(list, cur, position, id);
                } else if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, cur, position, id);
                }
                return;
            }
            cur = parent instanceof View ? (View) parent : null;
        }
        // Nothing up the tree takes the click, so the view found gets it directly.
        if (longTap) {
            v.performLongClick();
        } else {
            v.performClick();
        }
    }

    /**
     * Long-presses the row showing FROM (the app starts the drag there, View.startDrag), then
     * hands the window the events the system would: STARTED, LOCATION and DROP over the centre of
     * the view showing TO, and ENDED with the drop's result.
     */
    private void drag(Activity a, String from, String to) throws Exception {
        View decor = a.getWindow().getDecorView();
        View src = findText(decor, from);
        // A missing source ends the drag before any surface is swapped.
        if (src == null) {
            out("!! nothing shows '" + from + "'");
            return;
        }
        // Robolectric's window has no valid surface, and View.startDragAndDrop refuses to start
        // without one; while the finger is down the window gets one, and the drag shadow's surface
        // is made as with real drawing.
        Object root = decor.getViewRootImpl();
        Object surface = ReflectionHelpers.getField(root, "mSurface");
        // At least 1 x 1, since a decor not yet laid out has size 0.
        android.media.ImageReader reader = android.media.ImageReader.newInstance(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), android.graphics.PixelFormat.RGBA_8888, 1);
        ReflectionHelpers.setField(root, "mSurface", reader.getSurface());
        org.robolectric.shadows.ShadowView.setUseRealDrawTraversals(true);
        // Cleared first so a clip left from an earlier drag is not taken for this one.
        ShadowWindowManagerGlobal.clearLastDragClipData();
        try {
            press(src, true);
        } finally {
            // Real drawing goes back to whatever the robolectric.useRealDrawTraversals property
            // asks for.
            org.robolectric.shadows.ShadowView.setUseRealDrawTraversals(Boolean.getBoolean("robolectric.useRealDrawTraversals"));
            ReflectionHelpers.setField(root, "mSurface", surface);
            reader.close();
        }
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        // The local state is read after the press, once startDrag has set it on the window.
        Object localState = ReflectionHelpers.getField(root, "mLocalDragState");
        // No clip means the press did not start a drag, and no events are sent.
        if (clip == null) {
            out("!! no drag started");
            return;
        }
        int[] at = new int[2];
        src.getLocationInWindow(at);
        // The drag starts at the centre of the source row, in window coordinates.
        sendDrag(root, DragEvent.ACTION_DRAG_STARTED, at[0] + src.getWidth() / 2, at[1] + src.getHeight() / 2,
                localState, clip, false);
        View target = findText(decor, to);
        // Stays false when no view shows the target text.
        boolean dropped = false;
        if (target == null) {
            out("!! nothing shows '" + to + "'");
        } else {
            target.getLocationInWindow(at);
            int x = at[0] + target.getWidth() / 2;
            int y = at[1] + target.getHeight() / 2;
            sendDrag(root, DragEvent.ACTION_DRAG_LOCATION, x, y, localState, clip, false);
            // LOCATION goes first so the view under the point has seen the drag arrive before the
            // DROP at the same point.
            dropped = sendDrag(root, DragEvent.ACTION_DROP, x, y, localState, clip, false);
        }
        // ENDED goes out even when no target was found, carrying whether the drop was taken.
        sendDrag(root, DragEvent.ACTION_DRAG_ENDED, 0, 0, localState, clip, dropped);
    }

    /** One drag event through the window, as the system delivers it; for a drop, whether a view took it. */
    private boolean sendDrag(Object root, int action, float x, float y, Object localState, ClipData clip,
            boolean result) {
        // An array, so the lambda below can set the drop's result.
        final boolean[] dropResult = new boolean[1];
        final Object session = ReflectionHelpers.getField(root, "mWindowSession");
        if (action == DragEvent.ACTION_DROP) {
            // the window reports the drop's result to the system through its session
            ReflectionHelpers.setField(root, "mWindowSession", java.lang.reflect.Proxy.newProxyInstance(
                    session.getClass().getClassLoader(), new Class<?>[] {android.view.IWindowSession.class},
                    (proxy, method, args) -> {
                        // Every call is passed on to the real session; reportDropResult's second
                        // argument is the drop's result, kept for the caller.
                        if (method.getName().equals("reportDropResult")) {
                            dropResult[0] = (Boolean) args[1];
                        }
                        return method.invoke(session, args);
                    }));
        }
        // Clip data goes only with DROP, the clip description with every event.
        DragEvent event = DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                .setLocalState(localState).setClipDescription(clip.getDescription())
                .setClipData(action == DragEvent.ACTION_DROP ? clip : null).setResult(result).build();
        ReflectionHelpers.callInstanceMethod(root, "dispatchDragEvent",
                ReflectionHelpers.ClassParameter.from(DragEvent.class, event));
        // Work the event posted runs before the real session is put back.
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.setField(root, "mWindowSession", session);
        return dropResult[0];
    }

    /**
     * The action mode's menu while one is shown, else the options menu the window built (with the
     * fragments' items), prepared again as when the overflow opens; a fresh one if none was built.
     */
    private void menu(Activity a, String text) {
        ActionMode mode = actionMode(a);
        // An action mode's menu is tried first; text not in it falls through to the options menu.
        if (mode != null) {
            MenuItem item = findItem(mode.getMenu(), text);
            if (item != null) {
                ((MenuBuilder) mode.getMenu()).performItemAction(item, 0);
                return;
            }
        }
        MenuBuilder menu = windowMenu(a);
        // No menu built by the window yet: one is made by onCreatePanelMenu, its selections routed
        // to onMenuItemSelected as the window's own menu routes them.
        if (menu == null) {
            final Activity act = a;
            menu = new MenuBuilder(a);
            menu.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
                    return act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                }

                @Override
                public void onMenuModeChange(MenuBuilder m) {
                }
            });
            a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        }
        // Prepared with no view, so items the app hides or disables for the current state are
        // passed over by findItem.
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = findItem(menu, text);
        if (item == null) {
            // The failure line also lists the visible titles, in the format of titles().
            out("!! no menu item '" + text + "' (menu: " + titles(menu) + ")");
            return;
        }
        menu.performItemAction(item, 0);
    }

    private MenuBuilder windowMenu(Activity a) {
        try {
            Window w = a.getWindow();
            // The window's panel state for the options menu is read through its private
            // getPanelState, second argument false so none is made; any reflection failure means
            // no built menu.
            Method getPanelState = w.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
            getPanelState.setAccessible(true);
            Object st = getPanelState.invoke(w, Window.FEATURE_OPTIONS_PANEL, false);
            return st == null ? null : (MenuBuilder) ReflectionHelpers.getField(st, "menu");
        } catch (Exception e) {
            return null;
        }
    }

    private ActionMode actionMode(Activity a) {
        try {
            View decor = a.getWindow().getDecorView();
            // The decor's private mPrimaryActionMode; null when no mode is shown or the field
            // cannot be read.
            Field f = decor.getClass().getDeclaredField("mPrimaryActionMode");
            f.setAccessible(true);
            return (ActionMode) f.get(decor);
        } catch (Exception e) {
            return null;
        }
    }

    /** A visible, enabled item with this title, looking into submenus too. */
    private MenuItem findItem(Menu menu, String text) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // A hidden or disabled item is skipped with its submenu; matches are exact whole
            // titles, found depth first.
            if (!item.isVisible() || !item.isEnabled()) {
                continue;
            }
            if (item.getTitle() != null && text.equals(item.getTitle().toString())) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem sub = findItem(item.getSubMenu(), text);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    private String titles(Menu menu) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Visible items only, disabled ones included; a submenu nests in brackets, as in Sort
            // > [Name | Date].
            if (item.isVisible()) {
                sb.append(sb.length() == 0 ? "" : " | ").append(item.getTitle());
                if (item.hasSubMenu()) {
                    sb.append(" > [").append(titles(item.getSubMenu())).append("]");
                }
            }
        }
        return sb.toString();
    }

    /** Types into the focused field (top dialog first), else the first visible one; replaces a selection. */
    private void type(Activity a, String text) {
        EditText et = null;
        List<Dialog> dialogs = shownDialogs();
        // The newest dialog's focused text field, else its first shown one; the activity is
        // searched only when that dialog has none.
        if (!dialogs.isEmpty()) {
            Dialog d = dialogs.get(dialogs.size() - 1);
            et = d.getCurrentFocus() instanceof EditText ? (EditText) d.getCurrentFocus()
                    : firstEditText(d.getWindow().getDecorView());
        }
        if (et == null) {
            et = a.getCurrentFocus() instanceof EditText ? (EditText) a.getCurrentFocus()
                    : firstEditText(a.getWindow().getDecorView());
        }
        if (et == null) {
            out("!! no text field");
            return;
        }
        // The selection is ordered, since it may run backwards. With text abc and the cursor at 1
        // the letters go in at 1; after focus selected all, 0 to 3 is replaced; with no selection
        // (start -1) they are added at the end.
        int s = Math.max(0, Math.min(et.getSelectionStart(), et.getSelectionEnd()));
        int e = Math.max(et.getSelectionStart(), et.getSelectionEnd());
        if (et.getSelectionStart() < 0) {
            s = e = et.getText().length();
        }
        // Replacing in the Editable notifies the field's text watchers as typing does.
        et.getText().replace(s, e, text);
    }

    /** Focuses the shown text field (top dialog first) whose text or hint is TEXT and selects its text, so "type" replaces it. */
    private void focus(Activity a, String text) {
        for (View root : windows(a)) {
            // Windows are searched newest dialog first; within one, the first shown field in tree
            // order whose text or hint equals TEXT exactly is taken.
            for (View v : shownViews(root, EditText.class)) {
                EditText et = (EditText) v;
                if (text.equals(et.getText().toString())
                        || (et.getHint() != null && text.equals(et.getHint().toString()))) {
                    // requestFocus makes it the current focus, which type looks for first.
                    et.requestFocus();
                    et.selectAll();
                    return;
                }
            }
        }
        out("!! no text field '" + text + "'");
    }

    /** Chooses TEXT in the shown spinner (top dialog first) that offers it, as picking it from its list does. */
    private void select(Activity a, String text) {
        for (View root : windows(a)) {
            for (View v : shownViews(root, Spinner.class)) {
                Spinner sp = (Spinner) v;
                // A spinner with no adapter offers nothing.
                for (int i = 0; sp.getAdapter() != null && i < sp.getAdapter().getCount(); i++) {
                    // Items are compared by their string form; the first shown spinner offering
                    // TEXT gets it by position.
                    if (text.equals(String.valueOf(sp.getAdapter().getItem(i)))) {
                        sp.setSelection(i);
                        return;
                    }
                }
            }
        }
        out("!! no spinner offers '" + text + "'");
    }

    /** Clicks the tick box nearest to the shown text TEXT (in its row), top dialog first. */
    private void check(Activity a, String text) throws Exception {
        for (View root : windows(a)) {
            View v = findText(root, text);
            // Climbs from the view showing TEXT; at each level the first shown tick box within it
            // wins, so the nearest one in the same row is chosen over others farther up.
            for (View cur = v; cur != null; cur = cur.getParent() instanceof View ? (View) cur.getParent() : null) {
                List<View> boxes = shownViews(cur, CompoundButton.class);
                if (!boxes.isEmpty()) {
                    // a finger on a box that takes no clicks presses its row
                    press(boxes.get(0), false);
                    return;
                }
            }
        }
        out("!! no tick box beside '" + text + "'");
    }

    /** The top dialog's window first, then the activity's. */
    private List<View> windows(Activity a) {
        // Used by focus, select and check: dialogs newest first, the activity's window last.
        ArrayList<View> roots = new ArrayList<View>();
        List<Dialog> dialogs = shownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(a.getWindow().getDecorView());
        return roots;
    }

    private List<View> shownViews(View v, Class<?> cls) {
        ArrayList<View> found = new ArrayList<View>();
        // A hidden view hides its whole subtree; matches come in tree order, parent before
        // children.
        if (!v.isShown()) {
            return found;
        }
        if (cls.isInstance(v)) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                found.addAll(shownViews(g.getChildAt(i), cls));
            }
        }
        return found;
    }

    private EditText firstEditText(View v) {
        // The first shown EditText in tree order, or null.
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText et = firstEditText(g.getChildAt(i));
                if (et != null) {
                    return et;
                }
            }
        }
        return null;
    }

    /** BACK down and up through the top window, as the device's key dispatch does. */
    private void back(Activity a) {
        List<Dialog> dialogs = shownDialogs();
        // With a dialog shown, BACK goes only to the newest one, even when a popup is open too.
        if (!dialogs.isEmpty()) {
            View decor = dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        PopupMenu popup = shownPopup();
        if (popup != null) {
            popup.dismiss();
            return;
        }
        View decor = a.getWindow().getDecorView();
        // Down and up both go through the activity's decor.
        boolean down = decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        boolean up = decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // onBackPressed is called only when the decor handled neither key event.
        if (!down && !up) {
            a.onBackPressed();
        }
    }

    /** Removable volumes the script mounted or removed: path to state. */
    private final Map<String, String> mVolumes = new java.util.LinkedHashMap<String, String>();

    /**
     * broadcast ACTION [URI|/path]: a system broadcast. For a MEDIA_* action on a file:// folder
     * the phone first sets that removable volume's state (mounted for MEDIA_MOUNTED, else
     * unmounted); a folder whose name holds "usb" is a USB disk, any other the SD card.
     */
    private void broadcast(String arg) {
        String[] parts = arg.split("\\s+");
        Intent intent = new Intent(parts[0]);
        // The argument splits on white space, so a path with a space in it is cut there.
        if (parts.length > 1) {
            intent.setData(parts[1].startsWith("/") ? Uri.fromFile(new File(parts[1])) : Uri.parse(parts[1]));
        }
        if (parts[0].startsWith("android.intent.action.MEDIA_") && intent.getData() != null
                && "file".equals(intent.getData().getScheme())) {
            // MEDIA_MOUNTED marks the folder mounted; every other MEDIA_ action, such as
            // MEDIA_REMOVED, marks it unmounted. A folder keeps its first place in the map when
            // its state changes.
            mVolumes.put(intent.getData().getPath(), Intent.ACTION_MEDIA_MOUNTED.equals(parts[0])
                    ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED);
            org.robolectric.shadows.ShadowStorageManager sm = shadowOf(
                    (android.os.storage.StorageManager) mApp.getSystemService(Context.STORAGE_SERVICE));
            // The volume list is rebuilt from this map alone, each volume named after its folder,
            // for the current user, removable and not primary.
            sm.resetStorageVolumeList();
            for (Map.Entry<String, String> v : mVolumes.entrySet()) {
                File dir = new File(v.getKey());
                org.robolectric.shadows.ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / 4096),
                        (int) (dir.getFreeSpace() / 4096), (int) (dir.getUsableSpace() / 4096));
                sm.addStorageVolume(new org.robolectric.shadows.StorageVolumeBuilder(dir.getName(), dir,
                        dir.getName(), android.os.Process.myUserHandle(), v.getValue())
                        .setIsPrimary(false).setIsRemovable(true).build());
            }
        }
        // Sent after the volumes are updated, so a receiver asking StorageManager already sees the
        // new state.
        mApp.sendBroadcast(intent);
    }

    /** Fires the content intent of a posted notification whose texts contain TEXT. */
    private void notification(String text) throws Exception {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first active notification whose text, as show() prints it, contains TEXT is the one
        // fired.
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            if (!notificationText(n).contains(text)) {
                continue;
            }
            if (n.contentIntent == null) {
                out("!! the notification has no intent");
                return;
            }
            // Whatever the PendingIntent starts is handled by the settle() that follows this
            // action.
            n.contentIntent.send();
            // An auto-cancel notification is removed, as a tap on it removes it on a device.
            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                nm.cancel(sbn.getTag(), sbn.getId());
            }
            return;
        }
        out("!! no notification shows '" + text + "'");
    }

    private String notificationText(Notification n) {
        ArrayList<String> texts = new ArrayList<String>();
        // Title, text, subtext and big text, in that order, with empty ones left out.
        for (String key : new String[] {Notification.EXTRA_TITLE, Notification.EXTRA_TEXT,
                Notification.EXTRA_SUB_TEXT, Notification.EXTRA_BIG_TEXT}) {
            CharSequence cs = n.extras == null ? null : n.extras.getCharSequence(key);
            if (cs != null && cs.length() > 0) {
                texts.add(cs.toString());
            }
        }
        // A custom content view is inflated and its texts collected only when the extras gave
        // none; an inflation failure is shown in place of its texts.
        if (texts.isEmpty() && n.contentView != null) {
            try {
                // A FrameLayout stands in as the parent the view is applied into.
                collect(n.contentView.apply(mApp, new FrameLayout(mApp)), texts, false);
            } catch (RuntimeException e) {
                texts.add("(view: " + e + ")");
            }
        }
        // The ticker text is the last resort; with nothing at all the result is the empty string.
        if (texts.isEmpty() && n.tickerText != null) {
            texts.add(n.tickerText.toString());
        }
        return String.join(" | ", texts);
    }

    /** Draws the activity's window, then the shown dialogs' windows centred over a dim, into a PNG. */
    private void shot(Activity a, String name) throws Exception {
        File file = new File(name);
        if (!file.isAbsolute()) {
            // A relative name is taken from the script's folder, or the working folder when there
            // is no script.
            file = new File(mScriptDir, name);
        }
        // the screen as one sees it once its animations (a smooth scroll, drawn frame by frame on
        // a phone) are over
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View decor = a.getWindow().getDecorView();
        int w = decor.getWidth();
        int h = decor.getHeight();
        // A decor not yet laid out has no size, so the display's size is used.
        if (w <= 0 || h <= 0) {
            w = a.getResources().getDisplayMetrics().widthPixels;
            h = a.getResources().getDisplayMetrics().heightPixels;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : shownDialogs()) {
            View dv = d.getWindow().getDecorView();
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // The dim amount, 0 to 1, becomes the alpha of black: 0.6 gives 153, drawn as
                // 0x99000000. Each dimmed dialog darkens everything drawn before it, earlier
                // dialogs included.
                canvas.drawColor(Math.round(lp.dimAmount * 255) << 24);
            }
            canvas.save();
            // Each dialog is centred on the screen at its laid-out size, drawn in the order shown,
            // the newest on top.
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            // Missing folders on the way to the file are created.
            dir.mkdirs();
        }
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // The file's path and size are printed with the next screen.
        mEvents.add("shot: " + file.getPath() + " (" + w + "x" + h + ")");
    }

    // ---------------------------------------------------------------------------------------------
    // Looking at the screen

    private List<Dialog> shownDialogs() {
        ArrayList<Dialog> shown = new ArrayList<Dialog>();
        // Robolectric keeps every dialog ever shown; only those still showing are kept, once each,
        // in the order shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !shown.contains(d)) {
                shown.add(d);
            }
        }
        return shown;
    }

    private PopupMenu shownPopup() {
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        // Only the most recent popup menu is looked at, and only while it shows.
        return p != null && shadowOf(p).isShowing() ? p : null;
    }

    /** The first shown view whose text (or, failing that, content description) equals TEXT. */
    private View findText(View root, String text) {
        // The text pass covers the whole tree before descriptions are tried, so a text match
        // anywhere beats a description match found earlier.
        View v = findText(root, text, false);
        return v != null ? v : findText(root, text, true);
    }

    private View findText(View v, String text, boolean description) {
        if (!v.isShown()) {
            return null;
        }
        CharSequence cs = description ? v.getContentDescription()
                : v instanceof TextView ? ((TextView) v).getText() : null;
        if (cs != null && text.equals(cs.toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text, description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Texts of shown views in order; a list or grid gives one line a row ("- a | b"). */
    private void collect(View v, List<String> out, boolean inRow) {
        // Only the view's own visibility is checked here, not its parents'; a hidden parent has
        // already stopped the walk.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // The order matters: a CheckBox is also a Button and a TextView, so checkables are tested
        // first, giving [x] Name or [ ] Name.
        if (v instanceof Checkable && v instanceof TextView) {
            out.add((((Checkable) v).isChecked() ? "[x] " : "[ ] ") + ((TextView) v).getText());
        } else if (v instanceof EditText) {
            CharSequence hint = ((EditText) v).getHint();
            String text = ((EditText) v).getText().toString();
            // An empty field shows its hint in brackets: edit: (Name).
            out.add("edit: " + text + (text.isEmpty() && hint != null ? "(" + hint + ")" : ""));
        } else if (v instanceof Button) {
            out.add("[" + ((Button) v).getText() + "]");
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (!(v instanceof ViewGroup)) {
            return;
        }
        ViewGroup g = (ViewGroup) v;
        // Each child of a list or grid becomes one line; a list inside a row is not split again
        // but flattened into that row.
        boolean list = g instanceof AdapterView && !inRow;
        for (int i = 0; i < g.getChildCount(); i++) {
            View child = g.getChildAt(i);
            if (!list) {
                collect(child, out, inRow);
                continue;
            }
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            ArrayList<String> row = new ArrayList<String>();
            collect(child, row, true);
            // An activated row, as in a choice mode, is marked: a row showing a.txt and 2 KB
            // prints - [x] a.txt | 2 KB.
            out.add("- " + (child.isActivated() ? "[x] " : "") + String.join(" | ", row));
        }
    }

    private void show(String action) {
        // The heading is the script line, or launch for the start.
        out("== " + action);
        Frame f = top();
        if (f != null) {
            Activity a = f.mActivity;
            ActionBar ab = a.getActionBar();
            // With the action bar showing, the title prints with (not shown) when SHOW_TITLE is
            // off; the subtitle appears only with the title, the custom view only with
            // SHOW_CUSTOM.
            if (ab != null && ab.isShowing()) {
                int opts = ab.getDisplayOptions();
                out("title: " + ab.getTitle()
                        + ((opts & ActionBar.DISPLAY_SHOW_TITLE) == 0 ? " (not shown)" : ""));
                if (ab.getSubtitle() != null && (opts & ActionBar.DISPLAY_SHOW_TITLE) != 0) {
                    out("subtitle: " + ab.getSubtitle());
                }
                if (ab.getCustomView() != null && (opts & ActionBar.DISPLAY_SHOW_CUSTOM) != 0) {
                    ArrayList<String> texts = new ArrayList<String>();
                    collect(ab.getCustomView(), texts, false);
                    out("custom: " + String.join(" | ", texts));
                }
            } else {
                // Without a shown action bar the activity's own title is printed.
                out("title: " + a.getTitle());
            }
            // An action mode prints its title, its subtitle after a slash, and its menu's visible
            // titles.
            ActionMode mode = actionMode(a);
            if (mode != null) {
                out("actionmode: " + mode.getTitle()
                        + (mode.getSubtitle() != null ? " / " + mode.getSubtitle() : "")
                        + "  menu: " + titles(mode.getMenu()));
            }
            ArrayList<String> texts = new ArrayList<String>();
            // Only the content frame is walked, so the action bar is not printed twice.
            collect(a.findViewById(android.R.id.content), texts, false);
            for (String t : texts) {
                out(t);
            }
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A dialog shown and closed since the last screen, never printed before, is printed
            // once here.
            if (!d.isShowing() && !mDialogsSeen.contains(d)) {
                // shown and closed again while the app worked (a progress dialog)
                ArrayList<String> texts = new ArrayList<String>();
                collect(d.getWindow().getDecorView(), texts, false);
                out("dialog (closed meanwhile): " + String.join(" | ", texts));
            }
            if (!mDialogsSeen.contains(d)) {
                mDialogsSeen.add(d);
            }
        }
        // Dialogs still showing are printed with every screen, indented under dialog:.
        for (Dialog d : shownDialogs()) {
            out("dialog:");
            ArrayList<String> texts = new ArrayList<String>();
            collect(d.getWindow().getDecorView(), texts, false);
            for (String t : texts) {
                out("  " + t);
            }
        }
        PopupMenu popup = shownPopup();
        // A showing popup prints its visible titles on one line.
        if (popup != null) {
            out("popup: " + titles(popup.getMenu()));
        }
        List<Toast> toasts = mShadowApp.getShownToasts();
        // Only toasts new since the last screen; a text toast's text is read from its shadow, a
        // custom-view toast's from its view.
        for (; mToastsSeen < toasts.size(); mToastsSeen++) {
            Toast t = toasts.get(mToastsSeen);
            String text = ReflectionHelpers.getField(Shadow.extract(t), "text");
            if (text == null && t.getView() != null) {
                ArrayList<String> texts = new ArrayList<String>();
                collect(t.getView(), texts, false);
                text = String.join(" | ", texts);
            }
            out("toast: " + text);
        }
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        HashMap<String, String> now = new HashMap<String, String>();
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            // Keyed by tag and id; an untagged notification with id 1 gets null/1.
            String key = sbn.getTag() + "/" + sbn.getId();
            String text = notificationText(sbn.getNotification());
            now.put(key, text);
            if (!text.equals(mNotificationsSeen.get(key))) {
                out("notification: " + text);
            }
        }
        // The seen map is replaced by what is posted now, so a removed notification that comes
        // back is printed again.
        mNotificationsSeen.clear();
        mNotificationsSeen.putAll(now);
        // Events from settle() follow the screen and are then cleared, so each prints once.
        for (String e : mEvents) {
            out(e);
        }
        mEvents.clear();
        // An empty task prints finished.
        if (f == null) {
            out("finished");
        }
        System.out.flush();
    }

    private String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            sb.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            sb.append(' ').append(intent.getType());
        }
        if (intent.getComponent() != null) {
            sb.append(" component=").append(intent.getComponent().flattenToShortString());
        }
        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            sb.append(" {");
            String sep = "";
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                sb.append(sep).append(key).append('=');
                if (value instanceof Intent) {
                    sb.append('(').append(describe((Intent) value)).append(')');
                } else if (value != null && value.getClass().isArray()) {
                    ArrayList<Object> items = new ArrayList<Object>();
                    for (int i = 0; i < Array.getLength(value); i++) {
                        items.add(Array.get(value, i));
                    }
                    sb.append(items);
                } else {
                    sb.append(value);
                }
                sep = ", ";
            }
            sb.append('}');
        }
        return sb.toString();
    }

    private static void out(String s) {
        // Everything goes to standard output; show() flushes it at the end of each screen.
        System.out.println(s);
    }
}
