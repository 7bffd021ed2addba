/*
 * Robolectric tests for the alert list, the push broadcasts and the help pager. Each runs after
 * logging in as account 7 against a server seeded with two accounts, one device each and four
 * alerts. Alerts are checked through the message tab's list rows. Push handling is checked by
 * sending the broadcasts PushReceiver listens for, and the help screen through the pager, its dot
 * row and its section images. Timed work is reached by advancing the main looper.
 */
package com.telnonix.EVLocSys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
public class AlertPushHelpTest {
    static final String S1 = DeviceJobsTest.S1;
    static final String S4 = DeviceRulesTest.S4;
    private LocationServer server;
    private MainTabFrame app;

    @Before
    public void setUp() throws Exception {
        // Alert records hold serial, time, a flag and text; the S4 alert belongs to account 8's
        // device, so account 7 sees three of the four.
        server = TestApp.server(
                "account|7|bob|pw1|bob@example.com|13800000007",
                "account|8|eve|pw8|eve@example.com|13800000008",
                "device|" + S1 + "|7|EV1|13900000001|80|9|2|1|VIN0001|0|39.9|116.4|500|0800|2000",
                "device|" + S4 + "|8|EV4||60|1|0|1|VIN0004|1|31.2|121.4|1000|0700|2200",
                "fix|" + S1 + "|2026-12-15 08:00:00|39.9087|116.3975|1|0|0",
                "alert|" + S1 + "|2026-12-15 08:10:00|1|车辆移动",
                "alert|" + S4 + "|2026-12-15 08:20:00|1|别人的车",
                "alert|" + S1 + "|2026-12-15 09:00:00|1|驶出围栏",
                "alert|" + S1 + "|2026-12-15 18:30:00|0|电量低于20%");
        app = TestApp.start();
        TestApp.logIn(app, "bob", "pw1");
        TestApp.waitFor(() -> "设备列表".equals(TestApp.title(app)));
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void alertsAreFetchedListedReadDeletedAndCleared() throws Exception {
        TestApp.click(app, R.id.message_tab_btn);
        TestApp.waitFor(() -> TestApp.list(app).getAdapter() != null && TestApp.list(app).getAdapter().getCount() == 3);
        assertEquals("系统消息", TestApp.row(app, 0, "message_title"));
        TestApp.waitFor(() -> server.openConnections() == 0);
        // Rows run newest first, so row 0 is the latest alert; its flag 0 gives the system-message
        // title, while flag 1 rows read as alarms.
        assertEquals("2026-12-15 18:30:00", TestApp.row(app, 0, "message_subtitle"));
        assertEquals("报警", TestApp.row(app, 1, "message_title"));
        assertEquals(R.drawable.message_unread, TestApp.row(app, 0, "message_img_pre"));
        // Opening a row shows its text in the dialog's custom view, and OK turns its icon from
        // unread to read.
        TestApp.openRow(app, 0);
        assertEquals("电量低于20%", TestApp.find(ShadowDialog.getLatestDialog().findViewById(android.R.id.custom),
                TextView.class).getText().toString());
        TestApp.pressOk();
        assertEquals(R.drawable.message_read, TestApp.row(app, 0, "message_img_pre"));
        TestApp.openRow(app, 1);
        // The negative button deletes that alert: two rows stay, and the oldest alert moves up to
        // row 1.
        TestApp.pressDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, TestApp.list(app).getAdapter().getCount());
        assertEquals("2026-12-15 08:10:00", TestApp.row(app, 1, "message_subtitle"));
        // Only row 0 has been read, so deleting read alerts leaves the one unopened row.
        TestApp.click(app, R.id.btn_msg_delete_read);
        TestApp.pressOk();
        assertEquals(1, TestApp.list(app).getAdapter().getCount());
        assertEquals("2026-12-15 08:10:00", TestApp.row(app, 0, "message_subtitle"));
        TestApp.click(app, R.id.btn_msg_delete_all);
        TestApp.pressOk();
        assertEquals(0, TestApp.list(app).getAdapter().getCount());
        // Deleting all empties the list, and the page says there are no messages.
        assertEquals("没有消息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alertRefreshWithNoServerSaysSo() throws Exception {
        server.stop();
        server = null;
        TestApp.click(app, R.id.message_tab_btn);
        // Opening the tab fetches alerts, so with no server the network toast appears.
        TestApp.waitFor(() -> "网络不给力哦".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registrationIdReachesTheServerOnTheBackgroundPass() throws Exception {
        // Uses the same action and extra names as PushReceiver, which copies the id into
        // MainTabFrame.RegistrationID.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.REGISTRATION")
                .putExtra("cn.jpush.android.REGISTRATION_ID", "reg-42"));
        TestApp.idle();
        assertEquals("reg-42", MainTabFrame.RegistrationID);
        // Advancing the main looper 60 seconds runs the background pass that sends the id; the
        // server then holds it, the sent flag is set, and the id is kept in shared preferences.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        TestApp.waitFor(() -> "reg-42".equals(server.account("bob").registrationId));
        TestApp.waitFor(() -> MainTabFrame.isRegistrationIDSend);
        assertEquals("reg-42", app.getSharedPreferences("JPushRegistrationID", 0).getString("JPushRegistrationID", null));
        TestApp.waitFor(() -> server.openConnections() == 0);
    }

    /**
     * PushReceiver forwards a message only while MainTabFrame.isForeground is set; idling delivers
     * the broadcasts before the caller checks the dialog.
     */
    private void push(String title, String message) {
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
                .putExtra("cn.jpush.android.TITLE", title).putExtra("cn.jpush.android.MESSAGE", message));
        TestApp.idle();
    }

    @Test
    public void pushedMessageShowsWhileInFrontOnly() {
        push("报警", "车辆驶出围栏");
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("报警", Shadows.shadowOf((AlertDialog) shown).getTitle());
        assertEquals("车辆驶出围栏", Shadows.shadowOf((AlertDialog) shown).getMessage());
        TestApp.pressOk();
        TestApp.controller.pause();
        // While paused no dialog opens, so the latest dialog is still the one from before.
        push("报警", "不在前台");
        assertSame(shown, ShadowDialog.getLatestDialog());
        TestApp.controller.resume();
        push("提示", "回到前台");
        // After resume, forwarding works again and a new dialog appears.
        assertNotSame(shown, ShadowDialog.getLatestDialog());
    }

    private int resource(ImageView image) {
        // Which drawable resource an image shows, read from its Robolectric shadow.
        return Shadows.shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /**
     * Checks the current page, that only the dot at that index is lit, and the image of the given
     * section.
     */
    private void assertPage(int page, int section, int sectionImage) {
        ViewPager pager = app.findViewById(R.id.helpviewpager);
        assertEquals(page, pager.getCurrentItem());
        LinearLayout dots = app.findViewById(R.id.page_dot);
        for (int i = 0; i < dots.getChildCount(); i++) {
            assertEquals(i == page ? R.drawable.dot : R.drawable.dot_off, resource((ImageView) dots.getChildAt(i)));
        }
        assertEquals(sectionImage, resource((ImageView) app.findViewById(section)));
    }

    @Test
    public void helpOpensFromTheInformationPageAndPagesBySwipeAndSection() {
        TestApp.click(app, R.id.information_tab_btn);
        TestApp.click(app, R.id.information_help);
        assertEquals("帮助", TestApp.title(app));
        assertPage(0, R.id.help_item_start, R.drawable.help_start);
        for (int i = 0; i < 3; i++) {
            TestApp.swipeLeft(app.findViewById(R.id.helpviewpager));
        }
        // Three swipes from page 0 land on page 3, which lights the location section and turns the
        // start section's image off.
        assertPage(3, R.id.help_item_loc, R.drawable.help_loc_path);
        assertEquals(R.drawable.help_start_off, resource((ImageView) app.findViewById(R.id.help_item_start)));
        // Section buttons jump straight to a page: the prompt section to page 8 and the sound
        // section to page 5.
        TestApp.click(app, R.id.help_item_prompt);
        assertPage(8, R.id.help_item_prompt, R.drawable.help_prompt);
        TestApp.click(app, R.id.help_item_sound);
        assertPage(5, R.id.help_item_sound, R.drawable.help_snd_rail);
    }
}
