/* Stand-in for the Baidu location SDK (not served here; a GPS device is not rebuilt): hands on the phone's last known GPS fix from Android's LocationManager. */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
