/*
 * The tests' host: starts the stand-in server (stubs/test) once per test JVM as its own process
 * and stops it at exit, gives the active network what a device on Wi-Fi has (internet, not a VPN,
 * validated), and lets a test wait for the app's background work while the main looper runs.
 */
package com.welsaro.notes.nativeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

final class Host {
    private static Process server;

    static synchronized void up() throws Exception {
        if (server == null) {
            start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        }
        ConnectivityManager networks = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED}) shadowOf(wifi).addCapability(capability);
        shadowOf(networks).setNetworkCapabilities(networks.getActiveNetwork(), wifi);
    }

    /** Stops the server and waits until it has ended. */
    static synchronized void stop() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** Stops the server and starts a new one, which knows no earlier session or sign-in. */
    static synchronized void restart() throws Exception {
        stop();
        start();
    }

    /** The server reads its proxy seed from target/proxy-seed.json, which starts as the shipped seed and ProxyPoolTest rewrites. */
    private static void start() throws Exception {
        Files.copy(Path.of("stubs/test/proxy-seed.json"), Path.of("target/proxy-seed.json"), StandardCopyOption.REPLACE_EXISTING);
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dproxy.seed=target/proxy-seed.json", "-cp", System.getProperty("java.class.path"),
            "com.welsaro.notes.standin.StandInServer", "target/notes-example.p12")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/standin.log"))).start();
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
            try (Socket socket = new Socket()) { socket.connect(new InetSocketAddress("127.0.0.1", 443), 200); return; }
            catch (Exception error) { if (System.currentTimeMillis() > end || !server.isAlive()) throw new IllegalStateException("stand-in server did not start; see target/standin.log"); }
        }
    }

    /** Runs the main looper until condition holds, for at most 20 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /** The visible text of a view tree, one view per line. */
    static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** The first view in the tree whose text starts with label. */
    static TextView find(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(label)) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static void click(View root, String label) {
        TextView view = find(root, label);
        if (view == null) throw new AssertionError("no " + label + " in:\n" + text(root));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches MainActivity and submits its sign-in form. */
    static MainActivity signIn(String name, String password) {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) app.body.getChildAt(2)).setText(name);
        ((EditText) app.body.getChildAt(4)).setText(password);
        click(app.body, "登录");
        return app;
    }

    /** Presses the latest dialog's positive button. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
