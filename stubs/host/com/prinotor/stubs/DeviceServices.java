// Stand-in for the device's ActivityManager starting and stopping services.
package com.prinotor.stubs;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the device's ActivityManager starting and stopping services: Robolectric only
 * records startService/stopService calls. runStartedServices plays the system's part for the calls
 * recorded so far: a service that stopped itself is destroyed, stopService destroys a running one,
 * and each started intent goes to the running instance of its class or to a newly created one
 * (onCreate, then onStartCommand). An IntentService then handles the intent on its own worker
 * thread, as on a device. Call it again whenever the app may have started or stopped a service.
 */
public final class DeviceServices {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static Application owner;
    private static int nextStartId;

    private DeviceServices() {
    }

    /**
     * Services start and stop only when this method is called, not at the moment the app calls
     * startService or stopService as on a device.
     */
    public static void runStartedServices(Application app) {
        if (owner != app) {
            // A new test's application: the services of the previous one are gone.
            owner = app;
            running.clear();
            lastStartIds.clear();
        }
        ShadowApplication shadowApp = shadowOf(app);
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            // stopSelf(startId) ends the service only when startId is the latest one it was given.
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(entry.getKey())) {
                entry.getValue().destroy();
                it.remove();
            }
        }
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(app, name), intent).create();
                running.put(name, controller);
            }
            // Start ids come from one counter shared by all services and never reset between
            // tests. A device numbers each service's start ids separately, from 1.
            lastStartIds.put(name, ++nextStartId);
            controller.withIntent(intent).startCommand(0, nextStartId);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Application app, String name) {
        try {
            return (Class<? extends Service>) Class.forName(name, true, app.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Service not found: " + name, e);
        }
    }
}
