/*
 * Stand-in for the part of the Android host that runs an app's own services (test code, not
 * shipped). Robolectric connects every bindService call at once, with a null binder and without
 * creating the service; this shadow of ContextImpl does what a phone does instead: startService
 * creates the service and delivers onStartCommand, BIND_AUTO_CREATE creates it, a bind without
 * that flag connects only once the service runs, unbinding a connection that is not bound throws as
 * on a phone, and stopService destroys it. Registered with
 * {@code @Config(shadows = ServiceHost.class)}.
 */
package com.dalvetix.device;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(className = "android.app.ContextImpl")
public class ServiceHost extends ShadowContextImpl {

    private static final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Map<ServiceConnection, Intent> bindings = new LinkedHashMap<>();

    /** Forgets every running service and binding; the tests call it after each test. */
    public static void reset() {
        running.clear();
        bindings.clear();
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        ServiceController<? extends Service> service = create(intent);
        service.withIntent(intent).startCommand(0, 1);
        for (Map.Entry<ServiceConnection, Intent> binding : bindings.entrySet()) {
            if (intent.getComponent().equals(binding.getValue().getComponent())) connect(binding.getKey(), binding.getValue());
        }
        return intent.getComponent();
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if ((flags & Context.BIND_AUTO_CREATE) != 0) create(intent);
        bindings.put(connection, intent);
        if (running.containsKey(intent.getComponent())) connect(connection, intent);
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        if (bindings.remove(connection) == null) throw new IllegalArgumentException("Service not registered: " + connection);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        ServiceController<? extends Service> service = running.remove(intent.getComponent());
        if (service != null) service.destroy();
        return service != null;
    }

    /** The running service of this class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T running(Class<T> type) {
        for (ServiceController<? extends Service> service : running.values()) {
            if (type.isInstance(service.get())) return (T) service.get();
        }
        return null;
    }

    private static ServiceController<? extends Service> create(Intent intent) {
        return running.computeIfAbsent(intent.getComponent(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    private static void connect(ServiceConnection connection, Intent intent) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ServiceController<? extends Service> service = running.get(intent.getComponent());
            if (service != null && bindings.get(connection) == intent) {
                connection.onServiceConnected(intent.getComponent(), service.get().onBind(intent));
            }
        });
    }
}
