/*
 * Robolectric tests drive MainTabFrame against a LocationServer seeded with two accounts, three
 * devices and two fixes, and check the rules the device pages apply before and after a request.
 * Each test except the logged-out one logs in as bob, who owns S1 and S2, waits until the device
 * list has loaded, and acts through TestApp helpers. Results are read from toasts, dialog titles,
 * on-screen text and the server's stored device record. Server replies arrive asynchronously, so
 * those results are polled with TestApp.waitFor rather than read at once.
 */
package com.telnonix.EVLocSys;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import locserver.LocationServer;

/** The rules the device jobs rest on: serial, name, SIM number, geofence fields, work modes. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    /**
     * S1 and S2 are shared with DeviceJobsTest, so both suites seed the same serials.
     */
    static final String S1 = DeviceJobsTest.S1;
    static final String S2 = DeviceJobsTest.S2;
    /**
     * S4 is owned by account 8 (eve), so bob's attempt to add it must be refused by the server
     * rather than by the app's local checks.
     */
    static final String S4 = "S4000000000000000000000000000004";
    private LocationServer server;
    private MainTabFrame app;

    @Before
    public void setUp() throws Exception {
        // S2 is seeded with an empty phone field, which lets the SIM test show that no rejected
        // number reached the server.
        server = TestApp.server(
                "account|7|bob|pw1|bob@example.com|13800000007",
                "account|8|eve|pw8|eve@example.com|13800000008",
                "device|" + S1 + "|7|EV1|13900000001|80|9|2|1|VIN0001|0|39.9|116.4|500|0800|2000",
                "device|" + S2 + "|7|EV2||60|1|0|1|VIN0002|1|31.2|121.4|1000|0700|2200",
                "device|" + S4 + "|8|EV4||60|1|0|1|VIN0004|1|31.2|121.4|1000|0700|2200",
                "fix|" + S1 + "|2026-12-15 08:00:00|39.9087|116.3975|1|0|0",
                "fix|" + S2 + "|2026-12-15 09:00:00|31.2304|121.4737|2|25|90");
        app = TestApp.start();
    }

    @After
    public void tearDown() throws Exception {
        // Each test builds its own server in setUp, so each one is stopped here.
        server.stop();
    }

    private void logIn() throws Exception {
        TestApp.logIn(app, "bob", "pw1");
        // Waiting for S2's VIN, and not only the login flag, ensures the device list has loaded
        // before any test opens a row or reads the count.
        TestApp.waitFor(() -> MainTabFrame.isLoginSuccess && Fragment_equipment.findEquipmentLoc(S2) != null
                && "VIN0002".equals(Fragment_equipment.findEquipmentLoc(S2).get("equipment_VIN")));
    }

    /**
     * Row 0 is S1 (EV1) and row 1 is S2, as the rename and SIM tests confirm by checking those
     * devices on the server.
     */
    private void openDevice(int row) {
        TestApp.click(app, R.id.equipment_tab_btn);
        TestApp.openRow(app, row);
    }

    /**
     * The reset keeps an earlier toast from being returned; a serial that passes the local checks
     * may return no toast here, so callers wait for the server's reply instead.
     */
    private String addSerial(String serial) {
        ShadowToast.reset();
        TestApp.type(app, R.id.equipment_param_sn, serial);
        TestApp.click(app, R.id.button_equipment_add_ok);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void addingLoggedOutOffersTheLoginPage() {
        TestApp.click(app, R.id.equipment_tab_btn);
        TestApp.click(app, R.id.equipment_add);
        // Logged out, the add button asks "Not logged in, go to login?", and OK lands on the login
        // page.
        assertEquals("未登录，是否转到登录？", Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        TestApp.pressOk();
        assertEquals("登录", TestApp.title(app));
    }

    @Test
    public void serialIsCheckedBeforeAndByTheServer() throws Exception {
        logIn();
        TestApp.click(app, R.id.equipment_tab_btn);
        TestApp.click(app, R.id.equipment_add);
        // An already listed serial, an empty one, a short one and one with a lowercase prefix are
        // all refused locally, with no request made.
        assertEquals("该设备已添加！", addSerial(S1));
        assertEquals("请输入设备序列号！", addSerial(""));
        assertEquals("序列号格式错误，请重试！", addSerial("S5"));
        assertEquals("序列号格式错误，请重试！", addSerial("s5000000000000000000000000000005"));
        // A well-formed but unknown serial is checked by the server, and its refusal arrives later
        // as a toast.
        addSerial("S5000000000000000000000000000005");
        TestApp.waitFor(() -> "该序列号不存在，请确认后重试".equals(ShadowToast.getTextOfLatestToast()));
        addSerial(S4);
        TestApp.waitFor(() -> "服务器繁忙，请稍候重试".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal to add eve's S4 leaves its owner unchanged.
        assertEquals("8", server.device(S4).owner);
        TestApp.click(app, R.id.button_equipment_add_cancel);
        // The count still reads 2 after cancelling, so none of the attempts added a device.
        assertEquals("2", TestApp.text(app, R.id.equipment_cnt));
    }

    /**
     * Returns the text of the device page's error view, where refused names are reported.
     */
    private String rename(String name) {
        TestApp.click(app, R.id.info_row_name);
        TestApp.inDialog(EditText.class).setText(name);
        TestApp.pressOk();
        return TestApp.text(app, R.id.delete_equipment_error);
    }

    @Test
    public void renameRefusesAnEmptyOrTakenName() throws Exception {
        logIn();
        openDevice(0);
        assertEquals("请输入设备名称：", rename(""));
        // Both the empty name and the name of bob's other device are refused, and S1 keeps its
        // name on the server.
        assertEquals("该名称已存在，请重新输入", rename("EV2"));
        assertEquals("EV1", server.device(S1).name);
    }

    @Test
    public void simNumberMustBeElevenDigits() throws Exception {
        logIn();
        openDevice(1);
        TestApp.click(app, R.id.info_row_sound);
        // A ten-digit number and an eleven-character number containing a letter are both rejected.
        for (String number : new String[] {"1391111222", "1391111222x"}) {
            TestApp.type(app, R.id.sound_sim_no_edit, number);
            TestApp.click(app, R.id.sound_sureButton);
            assertEquals("SIM卡号码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("", server.device(S2).phone);
    }

    @Test
    public void geofenceRadiusRunsFrom200To10000Metres() throws Exception {
        logIn();
        openDevice(0);
        TestApp.click(app, R.id.info_row_railing);
        SeekBar seek = app.findViewById(R.id.railing_seekBar);
        // S1's geofence slider opens at progress 6, and its two ends map to 200 and 10000 metres.
        assertEquals(6, seek.getProgress());
        seek.setProgress(0);
        assertEquals("200 米", TestApp.text(app, R.id.railing_radius));
        seek.setProgress(seek.getMax());
        assertEquals("10000 米", TestApp.text(app, R.id.railing_radius));
    }

    private void waitForError() throws Exception {
        TestApp.waitFor(() -> "服务器错误".equals(TestApp.text(app, R.id.delete_equipment_error)));
    }

    /**
     * Resetting after the match means the next wait cannot be satisfied by this same toast.
     */
    private void waitForToast(String text) throws Exception {
        TestApp.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    @Test
    public void anUnexpectedReplyEndsEachRequestWithAnError() throws Exception {
        logIn();
        openDevice(0);
        // With the seeded server stopped, requests made inside the block get the reply "#499#"
        // from TestApp.answering, which is closed when the block ends.
        server.stop();
        try (AutoCloseable odd = TestApp.answering("#499#")) {
            rename("EV9");
            waitForError();
            TestApp.click(app, R.id.info_row_mode);
            TestApp.pressOk();
            waitForError();
            TestApp.click(app, R.id.main_tab_banner_right_image);
            waitForError();
            TestApp.click(app, R.id.button_delete_equipment);
            TestApp.pressOk();
            waitForError();
            TestApp.click(app, R.id.info_row_sound);
            TestApp.type(app, R.id.sound_sim_no_edit, "13911112222");
            TestApp.click(app, R.id.sound_sureButton);
            // The SIM, geofence, add, message and track pages report the failure as a toast, while
            // the device page uses its error view.
            waitForToast("设置失败，请重试");
            // The left banner button is pressed before the geofence row is opened.
            TestApp.click(app, R.id.main_tab_banner_left_image);
            TestApp.click(app, R.id.info_row_railing);
            TestApp.click(app, R.id.railing_enable_row);
            TestApp.pressOk();
            waitForToast("设置失败，请重试");
            Fragment_railing.mMapView.getMap().tapMap(new com.baidu.mapapi.model.LatLng(39.95, 116.45));
            TestApp.click(app, R.id.railing_set_button);
            waitForToast("设置失败，请重试");
            TestApp.click(app, R.id.equipment_tab_btn);
            TestApp.click(app, R.id.equipment_add);
            addSerial(S4);
            waitForToast("服务器繁忙，请稍候重试");
            TestApp.click(app, R.id.message_tab_btn);
            waitForToast("刷新失败，请重试");
            TestApp.click(app, R.id.localizer_tab_btn);
            TestApp.click(app, R.id.mapPath);
            TestApp.click(app, R.id.sure);
            waitForToast("无法获取轨迹信息，请重试");
        }
    }

    @Test
    public void eachWorkModeLabelSendsItsCode() throws Exception {
        logIn();
        openDevice(0);
        String[] labels = {"正常模式", "追踪模式(10分钟)"};
        // Item i of the mode dialog ("正常模式" is normal, "追踪模式(10分钟)" is tracking every ten minutes)
        // must store mode code i on the server; the status label is awaited first so the reply has
        // been handled.
        for (int mode = 0; mode < labels.length; mode++) {
            TestApp.click(app, R.id.info_row_mode);
            Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(mode);
            TestApp.pressOk();
            String label = labels[mode];
            TestApp.waitFor(() -> label.equals(TestApp.text(app, R.id.equipment_info_status)));
            assertEquals(String.valueOf(mode), server.device(S1).mode);
        }
    }
}
