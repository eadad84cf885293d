package com.dalvetix.config;

import java.util.List;

/**
 * Callback for receiving either a batch of characteristic updates or a single updated
 * characteristic.
 */
public interface CharacteristicListener {

    void onUpdateCharacteristics(List<CharacteristicInfo> updateCharacteristics);

    void onUpdateCharacteristic(CharacteristicInfo updatedCharacteristic);
}
