/*
 * Robolectric tests that feed one bad field at a time past each check of the login, register and
 * change-password pages. They also map each server refusal, network failure and unexpected reply
 * to the text the page shows. Three helpers type into a page, press its button and return its
 * error text. They return at once for checks made on the device, and wait for a nonempty error
 * when the server must answer. The server is seeded with one account and may be stopped and set to
 * null mid-test, which tearDown allows for.
 */
package com.telnonix.EVLocSys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import locserver.LocationServer;

/** The validation and reply branches of the login, register and change-password pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    private LocationServer server;
    private MainTabFrame app;

    @Before
    public void setUp() throws Exception {
        server = TestApp.server("account|7|bob|pw1|bob@example.com|13800000007");
        app = TestApp.start();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * With waitForReply false the text is read right after the click, which only works for checks
     * the page makes before sending anything.
     */
    private String logIn(String user, String password, boolean waitForReply) throws Exception {
        TestApp.type(app, R.id.information_user_edit, user);
        TestApp.type(app, R.id.information_password_edit, password);
        TestApp.click(app, R.id.information_loginButton);
        if (waitForReply) {
            TestApp.waitFor(() -> !TestApp.text(app, R.id.login_info_error).isEmpty());
        }
        return TestApp.text(app, R.id.login_info_error);
    }

    @Test
    public void loginRefusesBadInput() throws Exception {
        // Each call breaks one rule: an empty name, 21 letters against a 20 limit, a hyphen, an
        // empty password, 11 letters against a 10 limit, and an underscore, which names allow but
        // passwords do not.
        assertEquals("请输入账户名！", logIn("", "pw1", false));
        assertEquals("账户名长度不能高于20位！", logIn("abcdefghijklmnopqrstu", "pw1", false));
        assertEquals("请检查账户名，只能包含字母、数字和下划线", logIn("bo-b", "pw1", false));
        assertEquals("请输入密码", logIn("bob", "", false));
        assertEquals("密码长度不能高于10位！", logIn("bob", "abcdefghijk", false));
        assertEquals("请重新输入密码，只能包含字母、数字！", logIn("bob", "pw_1", false));
    }

    @Test
    public void loginShowsTheServersRefusalsAndAnAccountWithoutDevices() throws Exception {
        assertEquals("用户名不存在", logIn("nobody", "pw1", true));
        assertEquals("密码错误", logIn("bob", "pw2", true));
        // With the server stopped, the login fails with the network message.
        server.stop();
        server = null;
        assertEquals("网络不给力哦", logIn("bob", "pw1", true));
        // A new server with the same account; the second press reuses the fields still typed in.
        server = TestApp.server("account|7|bob|pw1|bob@example.com|13800000007");
        TestApp.click(app, R.id.information_loginButton);
        TestApp.waitFor(() -> "设备列表".equals(TestApp.title(app)));
        // The account has no device records, so the count is 0 and the cached list stays null.
        assertEquals("0", TestApp.text(app, R.id.equipment_cnt));
        assertNull(Fragment_equipment.AllEquipmentInfoList);
    }

    @Test
    public void anUnexpectedReplyOrAHangUpEndsTheWaitWithAnError() throws Exception {
        server.stop();
        server = null;
        // While this block is open, requests get this unexpected reply, and each of the three
        // pages turns it into its own failure text.
        try (AutoCloseable odd = TestApp.answering("#499#")) {
            assertEquals("服务器错误", logIn("bob", "pw1", true));
            TestApp.click(app, R.id.login_find_password);
            TestApp.pressOk();
            TestApp.waitFor(() -> "找回密码失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
            TestApp.click(app, R.id.button_reg);
            assertEquals("注册失败，请重试", register("carol", "a1", "a1", "c@example.com", "13800000009", true));
        }
        server = TestApp.server("account|7|bob|pw1|bob@example.com|13800000007");
        // The block is closed and a seeded server is back before the test leaves the register page
        // and logs in.
        TestApp.click(app, R.id.regist_cancel);
        TestApp.logIn(app, "bob", "pw1");
        TestApp.waitFor(() -> MainTabFrame.isLoginSuccess);
        TestApp.click(app, R.id.information_tab_btn);
        TestApp.click(app, R.id.information_modify_password);
        // The server is stopped after the change-password page is reached, so only the helper
        // below answers.
        server.stop();
        server = null;
        // Runs once with an unexpected reply and once with null, the hang-up of the test name;
        // both must end in the same error and leave no dialog showing.
        for (String reply : new String[] {"#499#", null}) {
            try (AutoCloseable odd = TestApp.answering(reply)) {
                modify("pw1", "a1", "a1");
                TestApp.waitFor(() -> "服务器修改失败，请重试".equals(TestApp.text(app, R.id.modify_password_error)));
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            }
        }
    }

    private String register(String user, String pwd1, String pwd2, String email, String phone, boolean waitForReply) throws Exception {
        TestApp.type(app, R.id.regist_user_edit, user);
        TestApp.type(app, R.id.regist_password_1st_edit, pwd1);
        TestApp.type(app, R.id.regist_password_2nd_edit, pwd2);
        TestApp.type(app, R.id.regist_email_edit, email);
        TestApp.type(app, R.id.regist_phone_edit, phone);
        TestApp.click(app, R.id.regist_ok);
        if (waitForReply) {
            TestApp.waitFor(() -> !TestApp.text(app, R.id.regist_error).isEmpty());
        }
        return TestApp.text(app, R.id.regist_error);
    }

    @Test
    public void registerRefusesBadInputAndTakenNames() throws Exception {
        TestApp.click(app, R.id.button_reg);
        String mail = "c@example.com", phone = "13800000009";
        assertEquals("请输入账户名", register("", "a1", "a1", mail, phone, false));
        assertEquals("账户名长度最高20位，请重新输入", register("abcdefghijklmnopqrstu", "a1", "a1", mail, phone, false));
        assertEquals("请检查账户名，只能包含字母、数字和下划线", register("c d", "a1", "a1", mail, phone, false));
        // Only the second password is empty here, and it still reads as the missing-password
        // error.
        assertEquals("请输入密码", register("carol", "a1", "", mail, phone, false));
        assertEquals("密码最大长度位10位，请重新输入", register("carol", "abcdefghijk", "abcdefghijk", mail, phone, false));
        assertEquals("请重新输入密码，只能包含字母、数字", register("carol", "a_1", "a_1", mail, phone, false));
        assertEquals("密码输入不一致，请重新输入", register("carol", "a1", "a2", mail, phone, false));
        assertEquals("请输入邮箱地址", register("carol", "a1", "a1", "", phone, false));
        // Without an @ the address fails the format check, while the hyphen in the next address
        // passes the format and fails the character rule.
        assertEquals("不正确的邮箱地址格式", register("carol", "a1", "a1", "c.example.com", phone, false));
        assertEquals("请重新输入邮箱，只能包含字母、数字和下划线", register("carol", "a1", "a1", "c-d@example.com", phone, false));
        assertEquals("请输入手机号码", register("carol", "a1", "a1", mail, "", false));
        // Ten digits fail the 11-digit length, and eleven characters with a letter fail the
        // all-digits rule.
        assertEquals("手机号码长度应为11位", register("carol", "a1", "a1", mail, "1380000000", false));
        assertEquals("手机号码必须全为数字", register("carol", "a1", "a1", mail, "1380000000x", false));
        // Taken names and addresses are refused by the server, so these two wait for its reply,
        // and no account is created.
        assertEquals("该账户名已被注册", register("bob", "a1", "a1", mail, phone, true));
        assertEquals("该邮箱地址已被注册", register("carol", "a1", "a1", "bob@example.com", phone, true));
        assertNull(server.account("carol"));
    }

    /**
     * No wait, because every case in the change-password test is refused on the device.
     */
    private String modify(String old, String pwd1, String pwd2) {
        TestApp.type(app, R.id.modify_pre_password_edit, old);
        TestApp.type(app, R.id.modify_crt_password_1st_edit, pwd1);
        TestApp.type(app, R.id.modify_crt_password_2nd_edit, pwd2);
        TestApp.click(app, R.id.modify_password_ok);
        return TestApp.text(app, R.id.modify_password_error);
    }

    @Test
    public void changePasswordRefusesBadInput() throws Exception {
        TestApp.logIn(app, "bob", "pw1");
        TestApp.waitFor(() -> MainTabFrame.isLoginSuccess);
        TestApp.click(app, R.id.information_tab_btn);
        TestApp.click(app, R.id.information_modify_password);
        assertEquals("请输入登录密码", modify("", "a1", "a1"));
        assertEquals("请重新输入登录密码，只能包含字母、数字", modify("p-1", "a1", "a1"));
        // An empty second new password is reported as a missing new password.
        assertEquals("请输入新密码", modify("pw1", "a1", ""));
        assertEquals("请重新输入新密码，只能包含字母、数字", modify("pw1", "a 1", "a 1"));
        assertEquals("密码输入不一致，请重新输入", modify("pw1", "a1", "a2"));
        // None of the refused attempts changed the server's password.
        assertEquals("pw1", server.account("bob").password);
    }
}
