package com.veltetro.zishubroadcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltetro.zishubroadcast.entity.Conf;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stub server: the start and the tests share it.
 */
public class AppRun {
    public final StubServer server;

    /** Starts a fresh server on a free local port and points the app's settings at it. */
    public AppRun() throws Exception {
        newProcess();
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        server = StubServer.start(0);
        Conf.URL = server.url;
        Conf.WEIXIN_USERINFO = server.url + "/sns/userinfo";
    }

    /**
     * The app's statics as a new process has them: MainActivity ends the process when it closes,
     * while Robolectric keeps one class loader for all runs.
     */
    public static void newProcess() throws Exception {
        for (String name : new String[]{"business.broadcast.HomeFragment.homeFragment", "business.discovery.DiscoveryFragment.discoveryFragment",
                "business.mine.MineFragment.mineFragment", "business.mine.MineManagement.mineManagement",
                "business.login.CompleteFragment.completeFragment"}) {
            int dot = name.lastIndexOf('.');
            java.lang.reflect.Field f = Class.forName("com.veltetro.zishubroadcast." + name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            f.setAccessible(true);
            f.set(null, null);
        }
        App.setUser(null);
        App.exit = App.approveExit = App.isUpdate = App.isEditing = App.needMine = false;
        App.QQname = App.Weixinname = App.Weiboname = App.uid = "";
        App.check = 0;
        App.CODE_TIME = 61;
    }

    public void stop() {
        // Preference writes made with apply() finish now, not in the next test's files.
        android.app.QueuedWork.waitToFinish();
        server.stop();
    }

    /** Volley's network threads alive now: a queue has four. */
    public static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    /**
     * Lets the main looper run as time passes (Volley, loopj and Glide answer on it) until the
     * condition holds, for 15 s at most.
     */
    public static boolean idleUntil(BooleanSupplier condition) {
        return idleUntil(condition, 15000);
    }

    public static boolean idleUntil(BooleanSupplier condition, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Runs the main looper's clock forward, firing delayed messages. */
    public static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Opens the screen that the given one started last, as Android would. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return open(type, next);
    }

    /** The shown views of that type under root. */
    public static <T extends View> java.util.List<T> views(View root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (type.isInstance(root)) {
                found.add(type.cast(root));
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    found.addAll(views(((ViewGroup) root).getChildAt(i), type));
                }
            }
        }
        return found;
    }

    /** The texts that the screen shows, in layout order. */
    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView v : views(root, TextView.class)) {
            if (v.getText().length() > 0) {
                sb.append(v.getText()).append('\n');
            }
        }
        return sb.toString();
    }

    /** Writes what the screen shows to target/screens/NAME.png. */
    public static File png(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // Cross-fades start at their first draw: draw once, let them run, then take the picture.
        root.draw(new Canvas(bitmap));
        later(500);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
