/*
 * Robolectric tests for the device list and each page under a device's info page, run as account 7
 * against a server seeded with three devices and one fix each. setUp logs in, waits until the
 * second device's VIN has arrived from the status fetch, then opens the device tab, so every test
 * starts on a filled list. Changes are made through the app and read back from server.device
 * records and from the cached maps that Fragment_equipment.findEquipmentLoc returns. Server-side
 * edits check the refresh paths.
 */
package com.telnonix.EVLocSys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import locserver.LocationServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    static final String S1 = "S1000000000000000000000000000001";
    static final String S2 = "S2000000000000000000000000000002";
    static final String S3 = "S3000000000000000000000000000003";
    private LocationServer server;
    private MainTabFrame app;

    @Before
    public void setUp() throws Exception {
        // Device fields, as the checks below read them, are: serial, owner id, encoded name, SIM
        // number, power, an unasserted value, mode, another unasserted value, VIN, fence flag,
        // fence latitude and longitude, radius in metres, and start and end as hhmm. S3's empty
        // owner keeps it off this account's list. Fix records hold serial, time, position and fix
        // type, then two numbers that are nonzero only for S2, the one shown moving.
        server = TestApp.server(
                "account|7|bob|pw1|bob@example.com|13800000007",
                "device|" + S1 + "|7|%E8%BD%A61|13900000001|80|9|2|1|VIN0001|0|39.9|116.4|500|0800|2000",
                "device|" + S2 + "|7|EV2||60|1|0|1|VIN0002|1|31.2|121.4|1000|0700|2200",
                "device|" + S3 + "||EV3||50|9|0|1|VIN0003|0|22.5|114.0|200|0000|2359",
                "fix|" + S1 + "|2026-12-15 08:00:00|39.9087|116.3975|1|0|0",
                "fix|" + S2 + "|2026-12-15 09:00:00|31.2304|121.4737|2|25|90",
                "fix|" + S3 + "|2026-12-15 10:00:00|22.5431|114.0579|1|0|0");
        app = TestApp.start();
        TestApp.logIn(app, "bob", "pw1");
        // Waiting on the second device's VIN, not just the title, makes sure S2's status fetch has
        // filled its cached map before a test reads it.
        TestApp.waitFor(() -> "设备列表".equals(TestApp.title(app))
                && Fragment_equipment.findEquipmentLoc(S2).get("equipment_VIN").equals("VIN0002"));
        TestApp.click(app, R.id.equipment_tab_btn);
    }

    @After
    public void tearDown() throws Exception {
        // Stopped first; the open count must then reach zero, so a test fails if an exchange was
        // left open.
        server.stop();
        // every exchange has closed its connection
        TestApp.waitFor(() -> server.openConnections() == 0);
    }

    private void waitForToast(String text) throws Exception {
        // String.valueOf turns a missing toast into "null", so the wait can compare without a null
        // check.
        TestApp.waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void deviceListShowsEachDeviceAndOpensItsPage() {
        // Two, not three, because S3 has no owner.
        assertEquals("2", TestApp.text(app, R.id.equipment_cnt));
        assertEquals("正常", TestApp.text(app, R.id.equipment_status));
        assertEquals("车1", TestApp.row(app, 0, "equipment_text"));
        // The still label is followed by two spaces and the moving one by one space, exactly as
        // asserted.
        assertEquals("静止  2026-12-15 08:00:00", TestApp.row(app, 0, "equipment_state"));
        assertEquals("行驶中 2026-12-15 09:00:00", TestApp.row(app, 1, "equipment_state"));
        TestApp.openRow(app, 1);
        assertEquals("设备信息", TestApp.title(app));
        assertEquals(S2, TestApp.text(app, R.id.equipment_info_sn));
    }

    @Test
    public void addDeviceByScannedSerial() throws Exception {
        // Set on the server before the add, so the SIM page can show the number fetched with the
        // new device.
        server.device(S3).phone = "13900000003";
        TestApp.click(app, R.id.equipment_add);
        assertEquals("添加设备", TestApp.title(app));
        assertEquals("bob", TestApp.text(app, R.id.equipment_add_user));
        TestApp.click(app, R.id.equipment_add_sn_row);
        // The scan result fills the serial field in place of typing.
        TestApp.scan(S3);
        assertEquals(S3, TestApp.text(app, R.id.equipment_param_sn));
        TestApp.click(app, R.id.button_equipment_add_ok);
        TestApp.waitFor(() -> "设备列表".equals(TestApp.title(app)));
        assertEquals("3", TestApp.text(app, R.id.equipment_cnt));
        assertEquals("EV3", TestApp.row(app, 2, "equipment_text"));
        // Adding makes account 7 the device's owner on the server.
        assertEquals("7", server.device(S3).owner);
        TestApp.openRow(app, 2);
        assertEquals("22.5431", Fragment_equipment.findEquipmentLoc(S3).get("equipment_lat"));
        assertEquals("静止", TestApp.text(app, R.id.equipment_info_state));
        // its SIM and geofence pages open at once, from the status fetched on the add
        TestApp.waitFor(() -> Fragment_equipment.findEquipmentLoc(S3).get("equipment_phone") != null);
        TestApp.click(app, R.id.info_row_sound);
        assertEquals("13900000003", TestApp.text(app, R.id.sound_sim_no_edit));
        TestApp.click(app, R.id.main_tab_banner_left_image);
        TestApp.click(app, R.id.info_row_railing);
        // S3's seeded fence: flag 0 reads as not enabled, 0000 and 2359 as 00:00 and 23:59, and
        // 200 as 200 metres.
        assertEquals("未启用", TestApp.text(app, R.id.railing_enable_text));
        assertEquals("开始 00:00", TestApp.text(app, R.id.railing_start_time));
        assertEquals("结束 23:59", TestApp.text(app, R.id.railing_end_time));
        assertEquals("200 米", TestApp.text(app, R.id.railing_radius));
    }

    @Test
    public void devicePageShowsTheStatusAndRefreshesIt() throws Exception {
        TestApp.openRow(app, 0);
        assertEquals("车1", TestApp.text(app, R.id.equipment_info_name));
        // Power 80 shows as a percentage, and mode 2 shows as the 30-minute tracking mode.
        assertEquals("80%", TestApp.text(app, R.id.equipment_info_power));
        assertEquals("追踪模式(30分钟)", TestApp.text(app, R.id.equipment_info_status));
        assertEquals("2026-12-15 08:00:00", TestApp.text(app, R.id.equipment_info_date));
        assertEquals("卫星定位", TestApp.text(app, R.id.equipment_info_locType));
        assertEquals("静止", TestApp.text(app, R.id.equipment_info_state));
        assertEquals("0千米/时", TestApp.text(app, R.id.equipment_info_speed));
        assertEquals("VIN0001", TestApp.text(app, R.id.equipment_info_VIN));
        TestApp.click(app, R.id.info_row_VIN);
        // The VIN row opens a dialog whose message is the VIN alone.
        assertEquals("VIN0001", Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        TestApp.pressOk();
        // the server's newer status, through the banner's refresh button
        server.device(S1).power = "40";
        server.device(S1).vin = "VIN0009";
        TestApp.click(app, R.id.main_tab_banner_right_image);
        TestApp.waitFor(() -> "40%".equals(TestApp.text(app, R.id.equipment_info_power)));
        assertEquals("VIN0009", TestApp.text(app, R.id.equipment_info_VIN));
        // the location row opens the map on this device
        TestApp.click(app, R.id.info_row_location);
        // The location row switches to the map tab and sets MainTabFrame.locationEqtSn to this
        // serial.
        assertEquals("实时定位", TestApp.title(app));
        assertEquals(S1, MainTabFrame.locationEqtSn);
        assertEquals("车1", TestApp.text(app, R.id.selected_equipment_name));
    }

    @Test
    public void renameKeepsTheEncodedName() throws Exception {
        TestApp.openRow(app, 1);
        TestApp.click(app, R.id.info_row_name);
        // A name with a space, to check how it is encoded.
        TestApp.inDialog(EditText.class).setText("新 车");
        TestApp.pressOk();
        TestApp.waitFor(() -> "新 车".equals(TestApp.text(app, R.id.equipment_info_name)));
        // The server and the cached map both keep the form-encoded name, with '+' for the space,
        // while the page shows it decoded.
        assertEquals("%E6%96%B0+%E8%BD%A6", server.device(S2).name);
        assertEquals("%E6%96%B0+%E8%BD%A6", Fragment_equipment.findEquipmentLoc(S2).get("equipment_name"));
    }

    @Test
    public void workModeDialogSendsTheChosenOrShownMode() throws Exception {
        TestApp.openRow(app, 0);
        // pressing OK without touching the list keeps the mode shown
        TestApp.click(app, R.id.info_row_mode);
        TestApp.pressOk();
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        // OK with nothing picked sends the mode already shown, 2, so the server value is
        // unchanged.
        assertEquals("2", server.device(S1).mode);
        TestApp.click(app, R.id.info_row_mode);
        // List item 3 becomes mode 3, the 60-minute tracking mode.
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        TestApp.pressOk();
        TestApp.waitFor(() -> "追踪模式(60分钟)".equals(TestApp.text(app, R.id.equipment_info_status)));
        assertEquals("3", server.device(S1).mode);
        // The cached mode is an Integer, unlike the string fields beside it, so it is compared
        // with the int 3.
        assertEquals(3, Fragment_equipment.findEquipmentLoc(S1).get("equipment_status"));
    }

    @Test
    public void serialRowShowsTheQrCodeOfTheSerial() throws Exception {
        TestApp.openRow(app, 0);
        TestApp.click(app, R.id.info_row_sn);
        // The serial row shows the serial in the message and a QR image in the custom view.
        assertTrue(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains(S1));
        Bitmap qr = ((BitmapDrawable) TestApp.find(
                ShadowDialog.getLatestDialog().findViewById(android.R.id.custom), ImageView.class).getDrawable()).getBitmap();
        // The bitmap's pixels are read back and decoded with a QR reader, which must give the
        // serial again.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals(S1, read);
    }

    @Test
    public void deleteRemovesTheDeviceAndReturnsToTheList() throws Exception {
        TestApp.openRow(app, 1);
        TestApp.click(app, R.id.button_delete_equipment);
        TestApp.pressOk();
        TestApp.waitFor(() -> "设备列表".equals(TestApp.title(app)));
        assertEquals("1", TestApp.text(app, R.id.equipment_cnt));
        // Deleting releases the device on the server: its owner becomes null, and the list falls
        // to one.
        assertNull(server.device(S2).owner);
    }

    @Test
    public void simNumberIsSetThenCalledOrReset() throws Exception {
        TestApp.openRow(app, 1);
        TestApp.click(app, R.id.info_row_sound);
        assertEquals("SIM卡号", TestApp.title(app));
        // The call button stays hidden until a number has been set.
        assertEquals(View.GONE, app.findViewById(R.id.sound_button_call).getVisibility());
        TestApp.type(app, R.id.sound_sim_no_edit, "13911112222");
        TestApp.click(app, R.id.sound_sureButton);
        waitForToast("设置成功！");
        assertEquals("13911112222", server.device(S2).phone);
        // Once set, the number is locked and the call button shows; the button starts an
        // ACTION_CALL intent for a tel: URI.
        assertEquals(View.VISIBLE, app.findViewById(R.id.sound_button_call).getVisibility());
        assertFalse(app.findViewById(R.id.sound_sim_no_edit).isEnabled());
        TestApp.click(app, R.id.sound_button_call);
        Intent call = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13911112222", call.getDataString());
        // Reset brings back the confirm button and unlocks the field.
        TestApp.click(app, R.id.sound_button_reset);
        assertEquals(View.VISIBLE, app.findViewById(R.id.sound_sureButton).getVisibility());
        assertTrue(app.findViewById(R.id.sound_sim_no_edit).isEnabled());
        TestApp.click(app, R.id.main_tab_banner_left_image);
        assertEquals("设备信息", TestApp.title(app));
    }

    @Test
    public void geofenceIsSwitchedAndSet() throws Exception {
        TestApp.openRow(app, 0);
        TestApp.click(app, R.id.info_row_railing);
        assertEquals("电子围栏", TestApp.title(app));
        assertEquals("未启用", TestApp.text(app, R.id.railing_enable_text));
        assertEquals("开始 08:00", TestApp.text(app, R.id.railing_start_time));
        assertEquals("结束 20:00", TestApp.text(app, R.id.railing_end_time));
        assertEquals("500 米", TestApp.text(app, R.id.railing_radius));
        // The fence map is reached through Fragment_railing's static map view; overlay 0 is the
        // centre marker and overlay 1 the radius circle.
        com.baidu.mapapi.map.BaiduMap map = Fragment_railing.mMapView.getMap();
        assertEquals(39.9, ((MarkerOptions) map.getOverlays().get(0).options).position.latitude, 1e-9);
        assertEquals(500, ((CircleOptions) map.getOverlays().get(1).options).radius);

        TestApp.click(app, R.id.railing_set_button);
        // Pressing set with no change gives this toast.
        assertEquals("围栏信息未更改", ShadowToast.getTextOfLatestToast());

        TestApp.click(app, R.id.railing_enable_row);
        // Confirming the switch turns the fence on, and the server's flag becomes 1.
        TestApp.pressOk();
        TestApp.waitFor(() -> "启用".equals(TestApp.text(app, R.id.railing_enable_text)));
        assertEquals("1", server.device(S1).fenceEnabled);

        // A map tap moves the centre, and seek bar progress 16 gives a 1000-metre radius in both
        // the label and the circle.
        map.tapMap(new LatLng(39.95, 116.45));
        ((SeekBar) app.findViewById(R.id.railing_seekBar)).setProgress(16);
        assertEquals("1000 米", TestApp.text(app, R.id.railing_radius));
        assertEquals(1000, ((CircleOptions) map.getOverlays().get(1).options).radius);
        TestApp.click(app, R.id.railing_start_time);
        TimePicker picker = TestApp.inDialog(TimePicker.class);
        picker.setCurrentHour(6);
        picker.setCurrentMinute(5);
        TestApp.pressOk();
        assertEquals("开始 06:05", TestApp.text(app, R.id.railing_start_time));
        // Clears earlier toasts, so a leftover success toast cannot end the wait below early.
        ShadowToast.reset();
        TestApp.click(app, R.id.railing_set_button);
        waitForToast("设置成功！");
        LocationServer.Device d = server.device(S1);
        // The server gets the tapped centre as strings, the radius in metres, the new start as
        // hhmm, and the end unchanged.
        assertEquals("39.95", d.fenceLat);
        assertEquals("116.45", d.fenceLng);
        assertEquals("1000", d.fenceRadius);
        assertEquals("0605", d.fenceStart);
        assertEquals("2000", d.fenceEnd);
    }

    @Test
    public void backgroundPassKeepsTheListFresh() throws Exception {
        server.device(S2).power = "33";
        server.device(S2).fenceRadius = "700";
        // Advancing the main looper 60 seconds runs the background pass, which must bring both
        // server-side edits into S2's cached map.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        TestApp.waitFor(() -> "33".equals(Fragment_equipment.findEquipmentLoc(S2).get("equipment_power")));
        TestApp.waitFor(() -> "700".equals(Fragment_equipment.findEquipmentLoc(S2).get("equipment_radiusRailing")));
    }
}
