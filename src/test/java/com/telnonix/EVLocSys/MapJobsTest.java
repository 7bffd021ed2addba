/*
 * Robolectric tests of the map tab against a LocationServer seeded with bob's two devices and
 * their fixes. setUp logs in, waits until the device list holds each device's latest fix, then
 * opens the localizer tab. Tests inspect the BaiduMap of Fragment_localizer's static map view,
 * filtering its overlays by options class to check pins, circles, dots, lines and markers. They
 * cover the live pin and its redraw, device choice and per-device zoom, map type, loading and
 * caching a track, playback, and route mode. tearDown also waits for every connection to close.
 */
package com.telnonix.EVLocSys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.DatePicker;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import locserver.LocationServer;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    static final String S1 = DeviceJobsTest.S1;
    static final String S2 = DeviceJobsTest.S2;
    private LocationServer server;
    private MainTabFrame app;

    @Before
    public void setUp() throws Exception {
        // S1's name is stored percent-encoded, and the live-map test expects it shown decoded. Its
        // fixes include three close together between 08:00 and 08:04 and one at 23:00, which falls
        // outside the track's time window.
        server = TestApp.server(
                "account|7|bob|pw1|bob@example.com|13800000007",
                "device|" + S1 + "|7|%E8%BD%A61|13900000001|80|9|2|1|VIN0001|0|39.9|116.4|500|0800|2000",
                "device|" + S2 + "|7|EV2||60|1|0|1|VIN0002|1|31.2|121.4|1000|0700|2200",
                "fix|" + S1 + "|2026-12-15 08:00:00|40.0|116.0|1|0|0",
                "fix|" + S1 + "|2026-12-15 08:02:00|40.0002|116.0|1|0|0",
                "fix|" + S1 + "|2026-12-15 08:04:00|40.0003|116.0001|1|0|0",
                "fix|" + S1 + "|2026-12-15 08:10:00|40.01|116.01|1|20|45",
                "fix|" + S1 + "|2026-12-15 08:15:00|40.02|116.02|2|20|45",
                "fix|" + S1 + "|2026-12-15 08:20:00|40.03|116.03|1|20|45",
                "fix|" + S1 + "|2026-12-15 23:00:00|40.04|116.04|1|0|0",
                "fix|" + S2 + "|2026-12-15 09:00:00|31.23|121.47|2|25|90");
        app = TestApp.start();
        TestApp.logIn(app, "bob", "pw1");
        // The wait checks for 40.04, S1's 23:00 fix, which confirms that the list keeps each
        // device's latest fix.
        TestApp.waitFor(() -> "设备列表".equals(TestApp.title(app))
                && "31.23".equals(Fragment_equipment.findEquipmentLoc(S2).get("equipment_lat"))
                && "40.04".equals(Fragment_equipment.findEquipmentLoc(S1).get("equipment_lat")));
        TestApp.click(app, R.id.localizer_tab_btn);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // every exchange has closed its connection
        TestApp.waitFor(() -> server.openConnections() == 0);
    }

    private BaiduMap map() {
        return Fragment_localizer.mMapView.getMap();
    }

    /**
     * Returns the options of every overlay whose options are of the given type, in the map's
     * overlay order, so index 0 is the earliest one of that type.
     */
    private <T> List<T> overlays(Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Overlay o : map().getOverlays()) {
            if (type.isInstance(o.options)) {
                found.add(type.cast(o.options));
            }
        }
        return found;
    }

    /**
     * Checks the first marker's icon and latitude and the first circle's radius; the tests expect
     * radius 20 for S1 and 200 for S2.
     */
    private void assertPin(int icon, double lat, int radius) {
        MarkerOptions pin = overlays(MarkerOptions.class).get(0);
        assertEquals(icon, pin.icon.resourceId);
        assertEquals(lat, pin.position.latitude, 1e-9);
        assertEquals(radius, overlays(CircleOptions.class).get(0).radius);
    }

    private void choose(int item) {
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        TestApp.pressOk();
    }

    /** Opens the track of 2026-12-15 from 07:00 to 22:00. */
    private void loadTrack(int day) throws Exception {
        // updateDate takes a zero-based month, so 11 is December. The wait ends either on the
        // playback title with at least one dot drawn or on any toast, which is how a day with no
        // track finishes; the toast is reset first so an older toast cannot end the wait early.
        TestApp.click(app, R.id.mapPath);
        TestApp.click(app, R.id.current_date);
        TestApp.inDialog(DatePicker.class).updateDate(2026, 11, day);
        TestApp.pressOk();
        ShadowToast.reset();
        TestApp.click(app, R.id.sure);
        TestApp.waitFor(() -> "轨迹回放".equals(TestApp.title(app)) && !overlays(DotOptions.class).isEmpty()
                || ShadowToast.getTextOfLatestToast() != null);
    }

    private void waitForTime(String text) throws Exception {
        TestApp.waitFor(() -> text.equals(TestApp.text(app, R.id.selected_equipment_time)));
    }

    @Test
    public void liveMapShowsTheFirstDeviceAndRedrawsIt() {
        assertEquals("实时定位", TestApp.title(app));
        assertEquals("车1", TestApp.text(app, R.id.selected_equipment_name));
        assertEquals("2026-12-15 23:00:00", TestApp.text(app, R.id.selected_equipment_time));
        assertPin(R.drawable.pin_red, 40.04, 20);
        // Changing only the list entry and then advancing the clock 5 seconds moves the pin, so
        // the fragment re-reads the list on a timer of at most 5 seconds.
        Fragment_equipment.findEquipmentLoc(S1).put("equipment_lat", "40.05");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertPin(R.drawable.pin_red, 40.05, 20);
    }

    @Test
    public void deviceChoiceMapTypeAndEachDevicesZoom() {
        // Zoom 17 is set while S1 is shown. S2 opens at 14, and choosing S1 again restores 17, so
        // each device keeps its own zoom.
        map().setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(17f).build()));
        TestApp.click(app, R.id.select_equipment);
        choose(1);
        assertEquals("EV2", TestApp.text(app, R.id.selected_equipment_name));
        assertEquals(S2, MainTabFrame.locationEqtSn);
        assertPin(R.drawable.pin_green, 31.23, 200);
        assertEquals(14f, map().getMapStatus().zoom, 0);
        TestApp.click(app, R.id.select_equipment);
        choose(0);
        assertEquals(17f, map().getMapStatus().zoom, 0);

        TestApp.click(app, R.id.main_tab_banner_right_image);
        // In the map-type choice behind the right banner button, item 1 is satellite.
        choose(1);
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map().getMapType());
    }

    @Test
    public void trackOfAPeriodIsLoadedCachedAndDrawn() throws Exception {
        loadTrack(15);
        // 08:00-08:04 merge, 23:00 is after the end time: four points, three of them satellite fixes
        assertEquals(4, overlays(DotOptions.class).size());
        assertEquals(3, overlays(PolylineOptions.class).get(0).points.size());
        List<MarkerOptions> ends = overlays(MarkerOptions.class);
        assertEquals(R.drawable.icon_st, ends.get(0).icon.resourceId);
        assertEquals(R.drawable.icon_en, ends.get(1).icon.resourceId);
        assertEquals(40.03, ends.get(1).position.latitude, 1e-5);
        // Tapping the overlay at index 4 shows the merged span of the first three fixes. The cache
        // then holds all seven of S1's fixes from 07:00 on, including the 23:00 one that was not
        // drawn.
        map().tapMarker((Marker) map().getOverlays().get(4));
        assertEquals("08:00:00 --- 08:04:00", TestApp.text(app, R.id.selected_equipment_time));
        assertEquals(7, MainTabFrame.databaseAdapter.getLocInfo_PreDay_LocationTable(S1, "2026-12-15 07:00:00").getCount());

        // the second load comes from the cache
        server.device(S1).fixes.clear();
        // Clearing the map means the dots counted afterwards come only from this second load.
        map().clear();
        loadTrack(15);
        assertEquals(4, overlays(DotOptions.class).size());

        map().clear();
        // No fixes exist for the 14th, so the load ends in the "no track for this period" toast.
        loadTrack(14);
        assertEquals("该时间段没有轨迹信息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackMovesAlongTheSatelliteFixesToTheEnd() throws Exception {
        loadTrack(15);
        TestApp.click(app, R.id.play);
        // Playback starts on the merged first point and then steps through the later fixes.
        assertEquals("08:00:00 --- 08:04:00", TestApp.text(app, R.id.selected_equipment_time));
        waitForTime("08:10:00");
        TestApp.click(app, R.id.pause);
        // Sleeping and then idling lets any pending tick run, so a pause that failed to stop the
        // timer would move the time on.
        Thread.sleep(1000);
        TestApp.idle();
        assertEquals("08:10:00", TestApp.text(app, R.id.selected_equipment_time));
        TestApp.click(app, R.id.play);
        waitForTime("08:20:00");
        Marker play = (Marker) map().getOverlays().get(map().getOverlays().size() - 1);
        assertEquals(40.03, play.getPosition().latitude, 1e-5);
        waitForTime("轨迹回放结束");
        // leaving the map while paused stops the playback
        TestApp.click(app, R.id.play);
        TestApp.click(app, R.id.pause);
        TestApp.click(app, R.id.equipment_tab_btn);
        assertNull(MainTabFrame.fragment_localizer.playTimer);
    }

    @Test
    public void routeRunsFromThePhoneToTheDevice() {
        // The phone's GPS fix is set before route mode opens, so the first marker sits at the
        // phone. The route line then runs from the phone's longitude, 115.99, to the device's,
        // 116.04.
        TestApp.gps(39.99, 115.99);
        TestApp.click(app, R.id.mapPath);
        TestApp.click(app, R.id.mapRoute);
        assertEquals("路线规划", TestApp.title(app));
        MarkerOptions phone = overlays(MarkerOptions.class).get(0);
        assertEquals(R.drawable.icon_gcoding, phone.icon.resourceId);
        assertEquals(39.99, phone.position.latitude, 1e-9);
        TestApp.click(app, R.id.route_btn);
        PolylineOptions route = overlays(PolylineOptions.class).get(0);
        assertEquals(115.99, route.points.get(0).longitude, 1e-9);
        assertEquals(116.04, route.points.get(1).longitude, 1e-9);
        TestApp.click(app, R.id.mapPoint);
        assertEquals("实时定位", TestApp.title(app));
        assertPin(R.drawable.pin_red, 40.04, 20);
        // Back on the live map, only the device's pin and circle remain.
        assertTrue(map().getOverlays().size() == 2);
        // leaving the map in route mode stops the phone's location updates
        TestApp.click(app, R.id.mapRoute);
        // The map is held before the tab changes. It is cleared and then 6 seconds pass; an empty
        // map afterwards shows that nothing redrew it.
        BaiduMap left = map();
        TestApp.click(app, R.id.equipment_tab_btn);
        left.clear();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(left.getOverlays().isEmpty());
    }
}
