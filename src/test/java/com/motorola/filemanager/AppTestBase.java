package com.motorola.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the real activity on a storage folder made for each test, as the launcher would, and
 * waits for the app's own threads the way the user would wait for the screen.
 * Two-pane tests put @Config(qualifiers = TWO_PANE) on the class or method.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String TWO_PANE = "sw800dp-w1280dp-h800dp-xlarge-land";

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    protected File mStorage;
    protected ActivityController<MainFileManagerActivity> mController;
    protected MainFileManagerActivity mActivity;

    @Before
    public void setUpStorage() throws IOException {
        mStorage = mTmp.newFolder("sd");
        ShadowEnvironment.setExternalStorageDirectory(mStorage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(mStorage, 1000, 500, 500);
    }

    /** Writes a file (and its folders) under the storage folder. */
    protected File file(String path, String content) throws IOException {
        File f = new File(mStorage, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes("UTF-8"));
        }
        return f;
    }

    protected File dir(String path) {
        File f = new File(mStorage, path);
        f.mkdirs();
        return f;
    }

    /** Binds the service class for the app's bindService calls, as the system would. */
    protected <T extends Service> T bindable(Class<T> cls) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        T service = Robolectric.buildService(cls, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), cls), service.onBind(intent));
        return service;
    }

    protected MainFileManagerActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected MainFileManagerActivity launch(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), MainFileManagerActivity.class);
        mController = Robolectric.buildActivity(MainFileManagerActivity.class, intent).setup();
        mActivity = mController.get();
        settle();
        return mActivity;
    }

    /** Runs the main looper until the app's threads are done and nothing is due within a second. */
    protected void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            main.idle();
            if (System.currentTimeMillis() < deadline && appThreadsBusy()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            long next = main.getNextScheduledTaskTime().toMillis();
            if (next > 0 && next - android.os.SystemClock.uptimeMillis() <= 1000) {
                main.runToNextTask();
                continue;
            }
            return;
        }
    }

    /**
     * True while a thread of the app or a stand-in works, or work is queued for one: an AsyncTask
     * not yet run, a thread started but not yet in its code (the host waits on it too).
     */
    public static boolean appThreadsBusy() {
        if (asyncTasksQueued()) {
            return true;
        }
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (t == Thread.currentThread() || !t.isAlive() || t.getState() == Thread.State.WAITING) {
                continue;
            }
            if (starting(t, e.getValue())) {
                return true;
            }
            if (t.getName().startsWith("remote_folder_d")) {
                continue; // the remote-folder daemon stand-in is a process of the device, not the app
            }
            boolean app = t.getClass().getName().startsWith("com.motorola");
            // a thread opening a named pipe that no test writes any more waits, it does not work
            StackTraceElement[] stack = e.getValue();
            boolean parked = stack.length > 0 && stack[0].getMethodName().equals("open0")
                    && stack[0].getClassName().equals("java.io.FileInputStream");
            for (StackTraceElement s : stack) {
                app |= s.getClassName().startsWith("com.motorola");
                parked |= s.getClassName().equals("android.os.MessageQueue")
                        && s.getMethodName().equals("next");
            }
            if (app && !parked) {
                return true;
            }
        }
        return false;
    }

    /** AsyncTask's serial queue holds a task, or its pool runs or holds one. */
    private static boolean asyncTasksQueued() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                || pool.getCompletedTaskCount() < pool.getTaskCount()) {
            return true;
        }
        try {
            Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            return active.get(AsyncTask.SERIAL_EXECUTOR) != null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A thread of the app started and not yet in its code: no frame, or java.lang.Thread's only. */
    private static boolean starting(Thread t, StackTraceElement[] stack) {
        if (stack.length == 0) {
            return t.getName().startsWith("Thread-") || t.getClass().getName().startsWith("com.motorola");
        }
        for (StackTraceElement s : stack) {
            if (!s.getClassName().equals("java.lang.Thread")) {
                return false;
            }
        }
        return true;
    }

    /** Selects an options-menu item by id, as a tap on it would. */
    protected boolean menu(int id) {
        MenuItem item = new RoboMenuItem(id);
        boolean done = mActivity.onOptionsItemSelected(item);
        settle();
        return done;
    }

    protected Fragment pane(int containerId) {
        return mActivity.getFragmentManager().findFragmentById(containerId);
    }

    /** The shown TextView with exactly this text, under v. */
    protected static View findText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
