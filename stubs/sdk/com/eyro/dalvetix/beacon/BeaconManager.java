/*
 * Stands in for the beacon SDK com.eyro.dalvetix, which no registry serves; written from this
 * app's calls.
 */
package com.eyro.dalvetix.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One per application. While any consumer is bound it scans with the platform's Bluetooth LE
 * scanner (started when Bluetooth is on, retried each cycle otherwise), keeps one Beacon per
 * identifiers (updated in place when heard again, dropped once lost) and, once a second, calls
 * every range notifier for every ranged region with a new collection of the beacons it matches.
 * All of it runs on the main looper.
 */
public class BeaconManager {
    private static final long RANGING_PERIOD_MILLIS = 1000;

    private static BeaconManager instance;

    private final Context context;
    private final List<BeaconParser> beaconParsers = new ArrayList<>();
    private final Set<RangeNotifier> rangeNotifiers = new LinkedHashSet<>();
    private final Set<Region> rangedRegions = new LinkedHashSet<>();
    /** Bound consumers, true once onBeaconServiceConnect has been called. */
    private final Map<BeaconConsumer, Boolean> consumers = new LinkedHashMap<>();
    private final Map<Beacon, Beacon> beacons = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            for (BeaconParser parser : beaconParsers) {
                Beacon beacon = parser.fromScanData(result.getScanRecord().getBytes(), result.getRssi(), result.getDevice());
                if (beacon != null) {
                    Beacon known = beacons.get(beacon);
                    if (known == null) {
                        beacons.put(beacon, beacon);
                    } else {
                        known.found(result.getRssi());
                    }
                    return;
                }
            }
        }
    };

    private final Runnable rangingCycle = new Runnable() {
        @Override
        public void run() {
            updateScan();
            for (Iterator<Beacon> it = beacons.values().iterator(); it.hasNext(); ) {
                if (it.next().isSignalLost()) {
                    it.remove();
                }
            }
            for (RangeNotifier notifier : new ArrayList<>(rangeNotifiers)) {
                for (Region region : new ArrayList<>(rangedRegions)) {
                    List<Beacon> found = new ArrayList<>();
                    for (Beacon beacon : beacons.values()) {
                        if (region.matchesBeacon(beacon)) {
                            found.add(beacon);
                        }
                    }
                    notifier.didRangeBeaconsInRegion(found, region);
                }
            }
            handler.postDelayed(this, RANGING_PERIOD_MILLIS);
        }
    };

    private BeaconManager(Context context) {
        this.context = context;
    }

    /** The one manager of the application that asks; every consumer of the app shares it. */
    public static BeaconManager getInstanceForApplication(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new BeaconManager(application);
        }
        return instance;
    }

    /** The layouts tried, in order, on each advertisement; callers may change it. */
    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.add(notifier);
    }

    public void removeRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.remove(notifier);
    }

    /** Starts scanning if needed; onBeaconServiceConnect follows from the main looper. */
    public void bind(final BeaconConsumer consumer) {
        if (consumers.containsKey(consumer)) {
            return;
        }
        if (consumers.isEmpty()) {
            handler.postDelayed(rangingCycle, RANGING_PERIOD_MILLIS);
        }
        consumers.put(consumer, false);
        updateScan();
        handler.post(() -> {
            if (consumers.containsKey(consumer)) {
                consumers.put(consumer, true);
                consumer.onBeaconServiceConnect();
            }
        });
    }

    /** Scanning and ranging stop when the last consumer unbinds; the regions and beacons are forgotten. */
    public void unbind(BeaconConsumer consumer) {
        if (consumers.remove(consumer) != null && consumers.isEmpty()) {
            handler.removeCallbacks(rangingCycle);
            rangedRegions.clear();
            beacons.clear();
            updateScan();
        }
    }

    /** True once the consumer's onBeaconServiceConnect has been called, until it unbinds. */
    public boolean isBound(BeaconConsumer consumer) {
        return Boolean.TRUE.equals(consumers.get(consumer));
    }

    /** Replaces a ranged region with the same unique id. */
    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
        rangedRegions.add(region);
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
    }

    /**
     * Scans while a consumer is bound and Bluetooth is on; a scan ended by Bluetooth turning off is
     * forgotten, so the next cycle starts a new one.
     */
    private void updateScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean on = adapter != null && adapter.isEnabled();
        boolean wanted = on && !consumers.isEmpty();
        if (scanner != null && !wanted) {
            if (on) {
                scanner.stopScan(scanCallback);
            }
            scanner = null;
        }
        if (scanner == null && wanted) {
            scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(scanCallback);
            }
        }
    }
}
