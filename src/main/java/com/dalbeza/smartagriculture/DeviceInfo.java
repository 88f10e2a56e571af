package com.dalbeza.smartagriculture;

/**
 * Plain holder with public fields; each field is null until assigned.
 */
public class DeviceInfo {
    public String first;
    public String second;
    public String third;
}
