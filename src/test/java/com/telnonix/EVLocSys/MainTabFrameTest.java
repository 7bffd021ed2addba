/*
 * Robolectric tests of the main tab activity started without a login. It opens on the login page
 * with all four tab buttons visible. Clicked while logged out, each tab shows its banner title and
 * a view that belongs to its page, and the fourth tab leads back to the login page.
 */
package com.telnonix.EVLocSys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabFrameTest {

    @Test
    public void startsOnTheLoginPageWithTheTabBar() {
        MainTabFrame activity = TestApp.start();
        assertEquals("登录", TestApp.text(activity, R.id.main_tab_banner_title));
        for (int tab : new int[] {R.id.equipment_tab_btn, R.id.localizer_tab_btn, R.id.message_tab_btn, R.id.information_tab_btn}) {
            assertEquals(View.VISIBLE, activity.findViewById(tab).getVisibility());
        }
        assertNotNull(activity.findViewById(R.id.information_user_edit));
        assertNotNull(activity.findViewById(R.id.information_loginButton));
    }

    @Test
    public void eachTabOpensItsPageLoggedOut() {
        MainTabFrame activity = TestApp.start();
        TestApp.click(activity, R.id.equipment_tab_btn);
        assertEquals("设备列表", TestApp.text(activity, R.id.main_tab_banner_title));
        // Logged out, the device list shows a count of "0".
        assertEquals("0", TestApp.text(activity, R.id.equipment_cnt));
        TestApp.click(activity, R.id.localizer_tab_btn);
        assertEquals("实时定位", TestApp.text(activity, R.id.main_tab_banner_title));
        assertNotNull(activity.findViewById(R.id.locbmapView));
        TestApp.click(activity, R.id.message_tab_btn);
        assertEquals("消息列表", TestApp.text(activity, R.id.main_tab_banner_title));
        assertNotNull(activity.findViewById(R.id.btn_msg_delete_all));
        TestApp.click(activity, R.id.information_tab_btn);
        assertEquals("登录", TestApp.text(activity, R.id.main_tab_banner_title));
        assertNotNull(activity.findViewById(R.id.information_loginButton));
    }
}
