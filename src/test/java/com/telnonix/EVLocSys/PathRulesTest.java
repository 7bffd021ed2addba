/*
 * Tests the path rules on fixes from one device. PathParser.parse merges nearby fixes into points
 * and leaves a centre and zoom in static fields. ConvergePointInfo measures distance in metres and
 * speed in metres a second. Trace_filter drops far jumps and keeps the longest chain of runs. The
 * helpers build fixes and reduce results to clock-time labels, so each check compares strings.
 */
package com.telnonix.EVLocSys;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Merging fixes into points, the centre and zoom, the speed filter and its distance and speed. */
public class PathRulesTest {

    /**
     * Every fix gets the same date prefix, so substring(11) in times yields the clock part. The
     * float casts are why the centre checks allow a tolerance of 1e-5.
     */
    private static PointInfo fix(String time, double lat, double lng) {
        return new PointInfo("S1", (float) lat, (float) lng, "2026-12-15 " + time, "1");
    }

    /**
     * Wraps a single fix with a count of 1, as the filter tests' input.
     */
    private static ConvergePointInfo point(String time, double lat, double lng) {
        return new ConvergePointInfo(fix(time, lat, lng), 1);
    }

    private static List<String> times(List<ConvergePointInfo> points) {
        List<String> times = new ArrayList<String>();
        for (ConvergePointInfo p : points) {
            // A merged point prints as its start and end, e.g. "08:00:00-08:04:00"; a single fix
            // prints as its start alone.
            times.add(p.getStrTime().substring(11) + (p.getConvergeCnt() > 1 ? "-" + p.getEndTime().substring(11) : ""));
        }
        return times;
    }

    @Test
    public void fixesNearTheGroupsFirstMergeIntoOnePointFromFirstToLast() {
        // 08:02 and 08:04 lie within the bound of 08:00, so the three fixes share one group.
        List<ConvergePointInfo> points = PathParser.parse(Arrays.asList(
                fix("08:00:00", 40.0, 116.0), fix("08:02:00", 40.0003, 116.0),
                fix("08:04:00", 40.0003, 116.0003), fix("08:06:00", 40.0005, 116.0),
                fix("08:10:00", 40.01, 116.0)));
        // 08:06 is within ERROR of 08:04 but not of the group's first fix, so it starts a group
        assertEquals(Arrays.asList("08:00:00-08:04:00", "08:06:00", "08:10:00"), times(points));
        assertEquals(3, points.get(0).getConvergeCnt());
    }

    @Test
    public void centreIsTheMiddleOfThePointsAndZoomFitsTheirExtent() {
        // The centre is the midpoint of the extremes: (40.0 + 40.01) / 2 = 40.005 and (116.0 +
        // 116.02) / 2 = 116.01.
        PathParser.parse(Arrays.asList(fix("08:00:00", 40.0, 116.0), fix("08:10:00", 40.01, 116.02)));
        assertEquals(40.005, PathParser.centerPoint.latitude, 1e-5);
        assertEquals(116.01, PathParser.centerPoint.longitude, 1e-5);
        // the extent 0.02 scales to 600, below the scale 1000 of the sixth level
        assertEquals(14, PathParser.zoom, 0);
    }

    @Test
    public void westernPointsLeaveTheBoundsUnsetAndFallBackToTheLastFix() {
        // The expected centre is exactly the second fix, 40.01 and -74.02, and the zoom matches
        // the eastern case.
        PathParser.parse(Arrays.asList(fix("08:00:00", 40.0, -74.0), fix("08:10:00", 40.01, -74.02)));
        assertEquals(40.01, PathParser.centerPoint.latitude, 1e-5);
        assertEquals(-74.02, PathParser.centerPoint.longitude, 1e-5);
        assertEquals(14, PathParser.zoom, 0);
    }

    @Test
    public void anEmptyTrackGivesNoPointsAndKeepsTheLastCentre() {
        // The centre lives in a static field, so this first parse sets 40.005 and the empty parse
        // must leave it as it is.
        PathParser.parse(Arrays.asList(fix("08:00:00", 40.0, 116.0), fix("08:10:00", 40.01, 116.02)));
        assertEquals(0, PathParser.parse(new ArrayList<PointInfo>()).size());
        assertEquals(40.005, PathParser.centerPoint.latitude, 1e-5);
    }

    @Test
    public void distanceShrinksEastWestWithTheLatitudeAndSpeedIsMetresASecond() {
        // At 60 degrees, 0.01 of longitude is cos 60 × 1111.2 = 555.6 m. At the equator it is the
        // full 1111.2 m.
        assertEquals(555.6, point("08:00:00", 60, 10).distance(point("08:01:00", 60, 10.01)), 1.0);
        assertEquals(1111.2, point("08:00:00", 0, 10).distance(point("08:01:00", 0, 10.01)), 1.0);
        // 0.01 degree of latitude (1111.2 m) in 100 s
        assertEquals(11.112, point("08:00:00", 40, 116).speed(point("08:01:40", 40.01, 116)), 0.01);
    }

    @Test
    public void filterDropsAJumpTooFastToDrive() {
        // 08:01 lies 11 km off: no vehicle gets there and back in a minute
        List<ConvergePointInfo> kept = new Trace_filter(new ArrayList<ConvergePointInfo>(Arrays.asList(
                point("08:00:00", 40.0, 116.0), point("08:01:00", 40.1, 116.0),
                point("08:02:00", 40.0005, 116.0), point("08:03:00", 40.001, 116.0))), 50).traceFilter();
        // 08:01 is removed, and 08:02 is then judged against 08:00, only 55 m away.
        assertEquals(Arrays.asList("08:00:00", "08:02:00", "08:03:00"), times(kept));
    }

    @Test
    public void ofTwoRunsTheLongerIsKeptAndTheSecondOnATie() {
        // This gives runs [08:00, 08:01] and [08:02]: two points beat one.
        List<ConvergePointInfo> longerFirst = new Trace_filter(new ArrayList<ConvergePointInfo>(Arrays.asList(
                point("08:00:00", 40.0, 116.0), point("08:01:00", 40.0005, 116.0),
                point("08:02:00", 40.2, 116.0))), 50).traceFilter();
        assertEquals(Arrays.asList("08:00:00", "08:01:00"), times(longerFirst));
        // One point against one: the later run is the one kept.
        List<ConvergePointInfo> tie = new Trace_filter(new ArrayList<ConvergePointInfo>(Arrays.asList(
                point("08:00:00", 40.0, 116.0), point("08:01:00", 40.2, 116.0))), 50).traceFilter();
        assertEquals(Arrays.asList("08:01:00"), times(tie));
    }

    @Test
    public void ofManyRunsTheChainCoveringMostPointsIsKept() {
        // runs: [08:00, 08:01] [08:02 far] [08:03, 08:04, 08:05 back on the road] [08:06 far again]
        List<ConvergePointInfo> kept = new Trace_filter(new ArrayList<ConvergePointInfo>(Arrays.asList(
                point("08:00:00", 40.0, 116.0), point("08:01:00", 40.0005, 116.0),
                point("08:02:00", 40.3, 116.0),
                point("08:03:00", 40.001, 116.0), point("08:04:00", 40.0015, 116.0), point("08:05:00", 40.002, 116.0),
                point("08:06:00", 40.5, 116.0))), 50).traceFilter();
        // The chain joins the run of two and the run of three, 5 points, and skips the single far
        // points between and after them.
        assertEquals(Arrays.asList("08:00:00", "08:01:00", "08:03:00", "08:04:00", "08:05:00"), times(kept));
    }
}
