/*
 * Stands in for the beacon SDK com.eyro.dalvetix, which no registry serves; written from this
 * app's calls.
 */
package com.eyro.dalvetix.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconConsumer {
    /** Called after BeaconManager.bind, once the consumer is bound. */
    void onBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int flags);
}
