package com.telnonix.EVLocSys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zf.myzxing.CaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.Callable;

import locserver.LocationServer;

/** Starts the app as a fresh process would, and waits for its worker threads' replies. */
final class TestApp {
    static ActivityController<MainTabFrame> controller;

    /** The app keeps its state in statics, which a new process would start without. */
    static MainTabFrame start() {
        MainTabFrame.fragment_equipment = null;
        MainTabFrame.fragment_localizer = null;
        MainTabFrame.fragment_information = null;
        MainTabFrame.fragment_regist = null;
        MainTabFrame.fragment_equipment_add = null;
        MainTabFrame.fragment_modify_password = null;
        MainTabFrame.fragment_sound = null;
        MainTabFrame.fragment_railing = null;
        MainTabFrame.fragment_message = null;
        MainTabFrame.fragment_help = null;
        MainTabFrame.isLoginSuccess = false;
        MainTabFrame.isAutoLogin = true;
        MainTabFrame.locationEqtSn = null;
        MainTabFrame.LoginedUserID = null;
        MainTabFrame.RegistrationID = null;
        MainTabFrame.isRegistrationIDSend = false;
        Fragment_equipment.AllEquipmentInfoList = null;
        controller = Robolectric.buildActivity(MainTabFrame.class).setup();
        idle();
        return controller.get();
    }

    /** The stand-in server on this machine's port 2016, started on the given data lines. */
    static LocationServer server(String... lines) throws Exception {
        LocationServer server = new LocationServer(new StringReader(String.join("\n", lines)));
        server.start(LocationServer.PORT);
        return server;
    }

    /** A server on this machine's port 2016 that answers every request with the given line, or
        hangs up without a reply when it is null. Closing it frees the port. */
    static AutoCloseable answering(String reply) throws Exception {
        ServerSocket listener = new ServerSocket(LocationServer.PORT, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = listener.accept()) {
                    new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    if (reply != null) {
                        new PrintWriter(socket.getOutputStream(), true).println(reply);
                    }
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return () -> {
            listener.close();
            thread.join();
        };
    }

    /** The scanner that the app started reads this serial; the app comes back to the front. */
    static void scan(String serial) {
        Intent intent = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        controller.pause();
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        scanner.serialEdit.setText(serial);
        scanner.confirmButton.performClick();
        controller.resume();
        idle();
    }

    /** The phone's last known GPS fix, as its GPS would give it. */
    static void gps(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** A finger's swipe from right to left across the view. */
    static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f, x = view.getWidth() * 0.9f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            x -= view.getWidth() * 0.1f;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, as the app's replies come in. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static String text(MainTabFrame activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(MainTabFrame activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(MainTabFrame activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The first view of the given type in the open dialog. */
    static <T extends View> T inDialog(Class<T> type) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void logIn(MainTabFrame activity, String user, String password) {
        type(activity, R.id.information_user_edit, user);
        type(activity, R.id.information_password_edit, password);
        click(activity, R.id.information_loginButton);
    }

    static String title(MainTabFrame activity) {
        return text(activity, R.id.main_tab_banner_title);
    }

    static ListView list(MainTabFrame activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** The value bound to the key in the list's row i. */
    static Object row(MainTabFrame activity, int i, String key) {
        return ((Map<?, ?>) list(activity).getAdapter().getItem(i)).get(key);
    }

    static void openRow(MainTabFrame activity, int i) {
        Shadows.shadowOf(list(activity)).performItemClick(i);
        idle();
    }

    static void pressDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    static void pressOk() {
        pressDialog(DialogInterface.BUTTON_POSITIVE);
    }
}
