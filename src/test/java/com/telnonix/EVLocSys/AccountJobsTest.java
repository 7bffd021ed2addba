/*
 * Robolectric tests that drive the app's account pages through the TestApp helpers against a local
 * LocationServer seeded with pipe-separated records. Each test gets a freshly seeded server and a
 * newly started app. The device record names the account's id as its owner, so logging in as that
 * account lists it. Replies arrive off the main thread, so every check that depends on the server
 * waits with TestApp.waitFor, while checks made before any request assert at once.
 */
package com.telnonix.EVLocSys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import locserver.LocationServer;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    static final String SN = "A1B2C3D4E5F6A7B8C9D0E1F2A3B4C5D6";
    private LocationServer server;
    private MainTabFrame app;

    @Before
    public void setUp() throws Exception {
        // Seeds account 7 and one device whose owner field is 7, with the device name in encoded
        // form and one position fix for it.
        server = TestApp.server(
                "account|7|bob|pw1|bob@example.com|13800000007",
                "device|" + SN + "|7|%E8%BD%A61|13900000001|80|9|2|1|VIN0001|0|39.9|116.4|500|0800|2000",
                "fix|" + SN + "|2026-12-15 08:00:00|39.9087|116.3975|1|0|0");
        app = TestApp.start();
    }

    @After
    public void tearDown() throws Exception {
        // Stopped first, then the count of open connections must reach zero, so the test fails if
        // an exchange was left open.
        server.stop();
        // every exchange has closed its connection
        TestApp.waitFor(() -> server.openConnections() == 0);
    }


    @Test
    public void registerReturnsToTheLoginPage() throws Exception {
        TestApp.click(app, R.id.button_reg);
        assertEquals("注册", TestApp.title(app));
        TestApp.type(app, R.id.regist_user_edit, "carol_1");
        TestApp.type(app, R.id.regist_password_1st_edit, "pw2");
        TestApp.type(app, R.id.regist_password_2nd_edit, "pw2");
        TestApp.type(app, R.id.regist_email_edit, "carol@example.com");
        TestApp.type(app, R.id.regist_phone_edit, "13800000008");
        TestApp.click(app, R.id.regist_ok);
        // Success shows only as the page title going back to the login page once the server has
        // replied.
        TestApp.waitFor(() -> "登录".equals(TestApp.title(app)));
        // The server keeps the fields exactly as they were typed on the register page.
        assertEquals("pw2", server.account("carol_1").password);
        assertEquals("carol@example.com", server.account("carol_1").email);
    }

    @Test
    public void logInStoresTheAccountAndListsItsDevices() throws Exception {
        TestApp.logIn(app, "bob", "pw1");
        TestApp.waitFor(() -> "设备列表".equals(TestApp.title(app)));
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
        // The stored login row is found by its IsLogin flag; column 2 holds the user name, and
        // column 3 the password, as the password-change test reads it.
        Cursor c = MainTabFrame.databaseAdapter.getOne_LoginUserTable("IsLogin", "true");
        assertEquals("bob", c.getString(2));
        assertEquals("7", MainTabFrame.LoginedUserID);
        assertEquals("bob", MainTabFrame.fragment_information.getLoginUserName());
        // One device, since the seed gives this account only one.
        assertEquals("1", TestApp.text(app, R.id.equipment_cnt));
        assertEquals("正常", TestApp.text(app, R.id.equipment_status));
        // the status of each device is fetched (#306) after the login
        TestApp.waitFor(() -> "39.9087".equals(Fragment_equipment.findEquipmentLoc(SN).get("equipment_lat")));
        assertEquals("VIN0001", Fragment_equipment.findEquipmentLoc(SN).get("equipment_VIN"));
        TestApp.click(app, R.id.equipment_tab_btn);
        ListView list = app.findViewById(android.R.id.list);
        // The row shows the decoded name, while the seed record carries the encoded one.
        assertEquals("车1", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("equipment_text"));
    }

    @Test
    public void theStoredAccountLogsInAgainOnTheNextStart() throws Exception {
        TestApp.logIn(app, "bob", "pw1");
        TestApp.waitFor(() -> MainTabFrame.isLoginSuccess);
        // A second start with no new login must log in from the stored row alone.
        app = TestApp.start();
        TestApp.waitFor(() -> "设备列表".equals(TestApp.title(app)));
        assertTrue(MainTabFrame.isLoginSuccess);
        assertEquals("7", MainTabFrame.LoginedUserID);
    }

    @Test
    public void findPasswordSendsTheMailOrSaysWhyNot() throws Exception {
        TestApp.type(app, R.id.information_user_edit, "bob");
        TestApp.click(app, R.id.login_find_password);
        TestApp.pressOk();
        TestApp.waitFor(() -> "密码已成功发送至注册邮箱".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // With an empty name the page refuses before any request, so the error text is asserted
        // without waiting.
        TestApp.type(app, R.id.information_user_edit, "");
        TestApp.click(app, R.id.login_find_password);
        TestApp.pressOk();
        assertEquals("请输入设备名称！", TestApp.text(app, R.id.login_info_error));

        // An unknown name does reach the server, so its refusal is waited for.
        TestApp.type(app, R.id.information_user_edit, "nobody");
        TestApp.click(app, R.id.login_find_password);
        TestApp.pressOk();
        TestApp.waitFor(() -> "用户名不存在".equals(TestApp.text(app, R.id.login_info_error)));
    }

    @Test
    public void informationPageShowsTheAccountAndLogsOut() throws Exception {
        TestApp.logIn(app, "bob", "pw1");
        TestApp.waitFor(() -> "设备列表".equals(TestApp.title(app)));
        TestApp.click(app, R.id.information_tab_btn);
        assertEquals("我的信息", TestApp.title(app));
        assertEquals("bob", TestApp.text(app, R.id.information_login_user_edit));
        assertEquals("13800000007", TestApp.text(app, R.id.information_login_phone_edit));
        assertEquals("bob@example.com", TestApp.text(app, R.id.information_login_email_edit));
        // The header time must equal MainTabFrame.loginTime as the app holds it.
        assertEquals(MainTabFrame.loginTime, TestApp.text(app, R.id.information_head_time));
        TestApp.click(app, R.id.information_modify_password);
        assertEquals("修改密码", TestApp.title(app));
        assertEquals("bob", TestApp.text(app, R.id.modify_pwd_user));
        TestApp.click(app, R.id.information_tab_btn);
        // Logging out clears the login flag and drops the cached device list to null, and the
        // information tab then leads to the login page.
        TestApp.click(app, R.id.information_outLoginButton);
        assertFalse(MainTabFrame.isLoginSuccess);
        assertNull(Fragment_equipment.AllEquipmentInfoList);
        TestApp.click(app, R.id.information_tab_btn);
        assertEquals("登录", TestApp.title(app));
    }

    @Test
    public void changePasswordUpdatesTheServerAndTheStoredAccount() throws Exception {
        TestApp.logIn(app, "bob", "pw1");
        TestApp.waitFor(() -> "设备列表".equals(TestApp.title(app)));
        TestApp.click(app, R.id.information_tab_btn);
        TestApp.click(app, R.id.information_modify_password);
        TestApp.type(app, R.id.modify_pre_password_edit, "wrong");
        TestApp.type(app, R.id.modify_crt_password_1st_edit, "pw9");
        TestApp.type(app, R.id.modify_crt_password_2nd_edit, "pw9");
        TestApp.click(app, R.id.modify_password_ok);
        // A wrong old password is refused by the server, whose error shows on the page while the
        // page stays open for a second try.
        TestApp.waitFor(() -> "登录密码错误".equals(TestApp.text(app, R.id.modify_password_error)));
        TestApp.type(app, R.id.modify_pre_password_edit, "pw1");
        TestApp.type(app, R.id.modify_crt_password_1st_edit, "pw9");
        TestApp.type(app, R.id.modify_crt_password_2nd_edit, "pw9");
        TestApp.click(app, R.id.modify_password_ok);
        TestApp.waitFor(() -> "我的信息".equals(TestApp.title(app)));
        // Both copies change: the server's account and the stored login row.
        assertEquals("pw9", server.account("bob").password);
        assertEquals("pw9", MainTabFrame.databaseAdapter.getOne_LoginUserTable("UserName", "bob").getString(3));
    }
}
