package com.dratavel.bobill.ucaser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dratavel.bobill.database.DatabaseHandler;
import com.dratavel.bobill.service.NotificationService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of running the app under Robolectric: the stand-in servers of stubs/ reached
 * through the JVM proxy setting, the NotificationService binder handed to bindService, and the
 * intents the app sends to MainActivity delivered through onNewIntent.
 */
public final class Host {
    /**
     * Shared by the server process, the proxy setting and listening(); -Dstub.port overrides the
     * default.
     */
    public static final int PORT = Integer.parseInt(System.getProperty("stub.port", "18777"));
    private static Process server;
    public static final String USER = "zhangsan@mails.ucas.ac.cn";
    public static final String PASSWORD = "secret123";
    public static ActivityController<MainActivity> main;
    /** Started activities that are not for MainActivity (login, intro, choosers...). */
    public static final List<Intent> others = new ArrayList<>();

    private Host() {
    }

    /** Starts the stand-in server once per JVM, points the proxy at it and resets its state. */
    public static void startServers() throws Exception {
        // Set before the server check. The app and http() both use plain HttpURLConnection, which
        // sends every http request to this proxy, so host names in URLs never have to resolve.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(PORT));
        // A server already listening on the port is reused and not restarted. server then stays
        // null, so no shutdown hook is added for it.
        if (server == null && !listening()) {
            server = new ProcessBuilder("python3", "stubs/server.py", "--port", String.valueOf(PORT))
                    .inheritIO().start();
            // Kills the child process when the JVM exits so the port is free for the next run.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Waits at most 20 s in 100 ms steps. If nothing listens by then, the loop just ends
            // and the reset request below fails.
            long end = System.currentTimeMillis() + 20000;
            while (!listening() && System.currentTimeMillis() < end) Thread.sleep(100);
        }
        // Runs on every call, not only at first start, so each test begins with the server's
        // request log and data cleared.
        http("POST", "__reset");
    }

    private static boolean listening() {
        // Any successful connect counts as listening; the socket closes at once.
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static String http(String method, String path) throws Exception {
        // Only the proxy sees this host name; the path picks the server endpoint.
        HttpURLConnection c = (HttpURLConnection) new URL("http://crawl-server.example/" + path).openConnection();
        c.setRequestMethod(method);
        if (method.equals("POST")) {
            c.setDoOutput(true);
            // A POST is sent with an empty JSON object as its body.
            c.getOutputStream().write("{}".getBytes("utf-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "utf-8")) {
            // The "\\A" delimiter makes the whole body one token; an empty body gives "".
            return sc.useDelimiter("\\A").hasNext() ? sc.next() : "";
        }
    }

    /** Steps run by {@link #offline}. */
    public interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps with the proxy pointed at a closed port, as if the network were down. */
    public static void offline(Steps steps) throws Exception {
        // Binding to port 0 gets a free port. It is closed again when the try ends, so connections
        // to it are refused.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(closed));
        try {
            steps.run();
        } finally {
            // Restored even when the steps throw, so later steps and tests reach the server again.
            System.setProperty("http.proxyPort", port);
        }
    }

    /** Every request the stand-in server received since the last reset. */
    public static JSONArray requests() throws Exception {
        return new JSONArray(http("GET", "__requests"));
    }

    /** A fresh app: new database helper, default globals, the service binder registered. */
    public static void freshApp() throws Exception {
        startServers();
        // Clears the helper's singleton so the next getInstance builds a new one for this test's
        // application.
        Field f = DatabaseHandler.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        GlobalValue.setAppKey(null);
        GlobalValue.setCurrentWeek(null);
        GlobalValue.setCurrentTerm(null);
        // Statics keep their values between tests, so every flag the app reads at start is set
        // back here.
        GlobalValue.is_first_time = false;
        GlobalValue.is_ongoing = true;
        MainActivity.news_show_first_time = true;
        others.clear();
        main = null;
        Application app = RuntimeEnvironment.getApplication();
        // Without this binder, the app's bindService would get no connection to
        // NotificationService.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NotificationService.class), service.onBind(null));
    }

    /** Launches the launcher activity as Android would. */
    public static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() drives the activity through create, start, resume and visible before pumping.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        pump();
        return main;
    }

    /**
     * Signs the stand-in's user in through the launcher and LoginActivity, as a user would, then
     * launches the main screen again and waits for the home fragment.
     */
    public static MainActivity signIn() throws Exception {
        // With no stored account the launcher finishes and starts LoginActivity, which lands in
        // others.
        launch();
        Intent toLogin = lastOther();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.edt_user_name)).setText(USER);
        ((EditText) login.findViewById(R.id.edt_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        // Drops the intents collected during login so later lastOther calls see only newer starts.
        others.clear();
        final MainActivity activity = launch().get();
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) != null);
        return activity;
    }

    /**
     * Runs the main looper one task at a time and, as on a device, delivers the intents the app
     * sent to MainActivity right after the task that sent them.
     */
    public static void pump() {
        deliver();
        // One task at a time, so intents sent by a task reach onNewIntent before the next task
        // runs.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            deliver();
        }
    }

    private static void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands out the newest intent first; deliver them in the order sent.
        List<Intent> sent = new ArrayList<>();
        // Prepending turns the newest-first order into sending order.
        for (Intent n; (n = shadowOf(app).getNextStartedActivity()) != null; ) sent.add(0, n);
        for (Intent next : sent) {
            ComponentName to = next.getComponent();
            // A finishing MainActivity can't receive the intent; it is kept in others like any
            // other start.
            if (main != null && !main.get().isFinishing() && to != null
                    && to.getClassName().equals(MainActivity.class.getName())) {
                main.newIntent(next);
            } else {
                others.add(next);
            }
        }
    }

    /** Pumps until the condition holds (worker threads finish their network calls meanwhile). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The same 20 s limit applies to every wait, however many pump rounds it takes.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            Boolean ok;
            try {
                ok = condition.call();
            } catch (RuntimeException e) {
                ok = false;
            }
            if (Boolean.TRUE.equals(ok)) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Gives worker threads time to finish, since pump only runs the main looper on this
            // thread.
            Thread.sleep(50);
        }
    }

    /** The last started activity that is not MainActivity, or null. */
    public static Intent lastOther() {
        // Pumps first so intents still queued are sorted into others before it is read.
        pump();
        return others.isEmpty() ? null : others.get(others.size() - 1);
    }
}
