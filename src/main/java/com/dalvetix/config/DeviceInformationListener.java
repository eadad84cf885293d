package com.dalvetix.config;

import java.util.List;

/**
 * Callback receiving device information strings, either as a list or one at a time.
 */
public interface DeviceInformationListener {

    void onUpdateDeviceInformations(List<String> infos);

    void onUpdateDeviceInformation(String info);
}
