/* Stand-in for the Baidu location SDK (not served here; a GPS device is not rebuilt): hands on the phone's last known GPS fix from Android's LocationManager. */
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;

    BDLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
