/*
 * Plain holder for a device's name, id and status text, with public fields and no logic.
 */
package com.dalbeza.smartagriculture;

public class DeviceInfo {
    public String name;
    public String devId;
    public String status;
}
