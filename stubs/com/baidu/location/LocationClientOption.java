/* Stand-in for the Baidu location SDK (not served here; a GPS device is not rebuilt): hands on the phone's last known GPS fix from Android's LocationManager. */
package com.baidu.location;

public class LocationClientOption {
    int scanSpan = 1000;

    public void setOpenGps(boolean open) {
    }

    public void setCoorType(String type) {
    }

    public void setServiceName(String name) {
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void disableCache(boolean disable) {
    }
}
