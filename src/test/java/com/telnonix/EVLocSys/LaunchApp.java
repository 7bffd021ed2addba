package com.telnonix.EVLocSys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start in its host: Robolectric launches MainTabFrame, runs the steps given in the
 * system property "steps" as a user's taps and typing, prints the texts on screen (and what the map holds) and saves a
 * screenshot to target/screenshot.png (and an open dialog's to target/screenshot-dialog.png). Not part of the test suite; see README.md.
 * Steps, separated by ';': "type ID TEXT", "click ID", "tab N" (1-4), "ok" / "cancel" (the open
 * dialog's buttons), "wait MS" (lets the server's replies arrive), "restart" (the app anew, its
 * stored data kept), "scan SERIAL" (the scanner the app opened reads SERIAL), "row N" (the list's row N, from 0), "item N" (the open dialog's list item N),
 * "dialogtype TEXT" and "time H M" (the open dialog's text field or time picker), "seek ID N"
 * (the seek bar's progress), "tapmap LAT LNG" (a tap on the map), "date Y M D" (the open date
 * picker), "gps LAT LNG" (the phone's GPS fix), "push ID" and
 * "pushmsg TITLE TEXT" (the push service's registration and message broadcasts), "later S" (S
 * seconds pass on the app's clock), "swipe ID" (a swipe from right to left across the view).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Activity activity = TestApp.start();
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            String[] words = step.trim().split(" ", 3);
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            switch (words[0]) {
                case "type":
                    ((TextView) find(activity, words[1])).setText(words.length > 2 ? words[2] : "");
                    break;
                case "click":
                    find(activity, words[1]).performClick();
                    break;
                case "tab":
                    int[] tabs = {R.id.equipment_tab_btn, R.id.localizer_tab_btn, R.id.message_tab_btn, R.id.information_tab_btn};
                    activity.findViewById(tabs[Integer.parseInt(words[1]) - 1]).performClick();
                    break;
                case "ok":
                case "cancel":
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(words[0].equals("ok")
                            ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                    break;
                case "row":
                    Shadows.shadowOf((ListView) activity.findViewById(android.R.id.list)).performItemClick(Integer.parseInt(words[1]));
                    break;
                case "scan":
                    TestApp.scan(words[1]);
                    break;
                case "restart":
                    activity = TestApp.start();
                    break;
                case "item":
                    Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Integer.parseInt(words[1]));
                    break;
                case "dialogtype":
                    TestApp.inDialog(EditText.class).setText(step.trim().substring(11));
                    break;
                case "time":
                    TestApp.inDialog(TimePicker.class).setCurrentHour(Integer.parseInt(words[1]));
                    TestApp.inDialog(TimePicker.class).setCurrentMinute(Integer.parseInt(words[2]));
                    break;
                case "seek":
                    ((SeekBar) find(activity, words[1])).setProgress(Integer.parseInt(words[2]));
                    break;
                case "tapmap":
                    TestApp.find(activity.getWindow().getDecorView(), MapView.class).getMap()
                            .tapMap(new LatLng(Double.parseDouble(words[1]), Double.parseDouble(words[2])));
                    break;
                case "date":
                    DatePicker picker = TestApp.inDialog(DatePicker.class);
                    picker.updateDate(Integer.parseInt(words[1]), Integer.parseInt(words[2].split(" ")[0]) - 1,
                            Integer.parseInt(words[2].split(" ")[1]));
                    break;
                case "gps":
                    TestApp.gps(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    break;
                case "push":
                    activity.sendBroadcast(new Intent(PushReceiver.ACTION_REGISTRATION_ID)
                            .putExtra(PushReceiver.EXTRA_REGISTRATION_ID, words[1]));
                    break;
                case "pushmsg":
                    activity.sendBroadcast(new Intent(PushReceiver.ACTION_MESSAGE_RECEIVED)
                            .putExtra(PushReceiver.EXTRA_TITLE, words[1]).putExtra(PushReceiver.EXTRA_MESSAGE, words[2]));
                    break;
                case "swipe":
                    TestApp.swipeLeft(find(activity, words[1]));
                    break;
                case "later":
                    ShadowLooper.idleMainLooper(Long.parseLong(words[1]), TimeUnit.SECONDS);
                    break;
                case "wait":
                    Thread.sleep(Long.parseLong(words[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
            ShadowLooper.idleMainLooper();
        }
        System.out.println("== screen ==");
        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            printTexts(dialog.getWindow().getDecorView());
            screenshot(dialog.getWindow().getDecorView(), "target/screenshot-dialog.png");
        }
        MapView mapView = TestApp.find(activity.getWindow().getDecorView(), MapView.class);
        if (mapView != null && mapView.isShown()) {
            printMap(mapView.getMap());
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            System.out.println("== toast == " + ShadowToast.getTextOfLatestToast());
        }
        screenshot(activity.getWindow().getDecorView(), "target/screenshot.png");
    }

    private static View find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return activity.findViewById(id);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /** What the stand-in map holds: its type, status and overlays. */
    private static void printMap(BaiduMap map) {
        MapStatus status = map.getMapStatus();
        System.out.println("== map == type " + (map.getMapType() == BaiduMap.MAP_TYPE_SATELLITE ? "satellite" : "normal")
                + ", zoom " + status.zoom + (status.target == null ? "" : ", centre " + at(status.target)));
        for (Overlay overlay : map.getOverlays()) {
            OverlayOptions o = overlay.options;
            String icon = "";
            if (o instanceof MarkerOptions && ((MarkerOptions) o).icon != null) {
                icon = " " + activityResourceName(((MarkerOptions) o).icon.resourceId);
            }
            System.out.println(o instanceof MarkerOptions ? "marker" + icon + " at " + at(((Marker) overlay).getPosition())
                    + (((Marker) overlay).isVisible() ? "" : " (hidden)")
                    : o instanceof CircleOptions ? "circle " + ((CircleOptions) o).radius + " m at " + at(((CircleOptions) o).center)
                    : o instanceof DotOptions ? "dot at " + at(((DotOptions) o).center)
                    : "line of " + ((PolylineOptions) o).points.size() + " points");
        }
    }

    private static String activityResourceName(int id) {
        return TestApp.controller.get().getResources().getResourceEntryName(id);
    }

    private static String at(LatLng p) {
        return String.format("%.5f,%.5f", p.latitude, p.longitude);
    }

    private static void screenshot(View view, String name) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File file = new File(name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("no screenshot on this machine (" + e + "); the texts above are the screen");
        }
    }
}
