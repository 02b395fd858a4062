package com.ixlerel.dev664634.app1098552;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part under Robolectric, which records started and bound services but runs none:
 * it creates each service once, hands started intents to onStartCommand, answers the screens'
 * binds with the services' binders, and runs the main looper while the services' worker threads
 * work.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final Intent audioIntent = new Intent("com.ixlerel.dev664634.app1098552.audio.action.START", null, app, AudioService.class);
    private final Intent cacheIntent = new Intent(app, AudioCacheService.class);
    private int startId;

    /**
     * The services of the host made before this one.
     */
    private static Map<String, Service> previousServices = new HashMap<>();

    AppHost() {
        // An earlier test ends as its process would: its intent services finish the intent they
        // handle, the broadcasts that sends reach its screens, and what those start is dropped.
        for (Service service : previousServices.values()) {
            CountDownLatch idle = new CountDownLatch(1);
            if (service instanceof IntentService
                    && new Handler(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).post(idle::countDown))
                try {
                    idle.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
        }
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        previousServices = services;
        // The support library's LocalBroadcastManager is a static singleton: screens of earlier
        // tests would still receive this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Any other bind (the PLAY intent of an unbound screen) reaches the audio service.
        shadowOf(app).setComponentNameAndServiceForBindService(audioIntent.getComponent(),
                service(AudioService.class).onBind(audioIntent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                service(AudioCacheService.class).onBind(cacheIntent));
    }

    /**
     * The one instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    /**
     * Hands every intent started so far to its service. Robolectric also lists the screens' bind
     * intents as started; those are bound only.
     */
    @SuppressWarnings("unchecked")
    void deliverStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.filterEquals(audioIntent) || intent.filterEquals(cacheIntent))
                continue;
            ComponentName component = intent.getComponent();
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(component.getClassName());
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Runs the app until the condition holds or the time is up; returns the condition.
     */
    boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return true;
            if (System.currentTimeMillis() > deadline)
                return false;
            Thread.sleep(20);
        }
    }
}
