/*
 * Drives Android's service lifecycle by hand for Robolectric tests. service() creates each service
 * class once and keeps its controller, so bind(), runStartedServices() and destroyAll() all act on
 * the same instance. bind() registers that instance's binder for chosen actions, and
 * runStartedServices() drains the queue of startService intents. Tests create a new AppHost per
 * opened app, which also resets the shared LocalBroadcastManager.
 */
package com.mivorio.dev455392.app971171;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the services under Robolectric: creates the bound services and runs
 * the services the app starts, the way the system would.
 */
final class AppHost {
    /**
     * One controller per service class; keeping them here is what makes a bound service and a
     * started one the same object until destroyAll.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Start id passed to onStartCommand, counting up from 1 over this host's lifetime.
     */
    private int startId;

    /**
     * The broadcast manager is a static of the library that outlives a test: drop the receivers
     * that earlier tests' screens left in it.
     */
    AppHost() {
        try {
            // Clears the singleton field by reflection so the next getInstance builds a new
            // manager; a missing field fails the test as an AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Binds the services the screens bind, as Android would when they ask. */
    void bindAll() {
        bind(AudioService.class, "com.mivorio.dev455392.app971171.audio.action.START",
                "com.mivorio.dev455392.app971171.audio.action.PLAY");
        bind(AudioCacheService.class, "com.mivorio.dev455392.app971171.AudioCache.action.START");
    }

    /** Creates the service and hands its binder to the bindService calls made with these actions. */
    <T extends Service> T bind(Class<T> type, String... actions) {
        T service = service(type);
        // One binder serves every listed action, so a screen binding with any of them reaches this
        // one instance.
        IBinder binder = service.onBind(new Intent(app(), type));
        for (String action : actions) {
            // Robolectric's bindService then answers an intent matching this action and component
            // with this binder.
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app(), type), new ComponentName(app(), type), binder);
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            // First use creates the service, running onCreate; later calls reuse it.
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Destroys the services created here, as Android does when nothing binds them any more. */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        // Cleared so a later service() call builds a fresh instance, as after a process restart.
        running.clear();
    }

    /** Runs every started service, and what they start in turn, until none is left. */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {
        ShadowApplication shadow = shadowOf(app());
        // Posted main-thread work runs first, since it may be what calls startService.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // An IntentService gets a new instance per intent, which is created, handles the
                // intent on this thread and is destroyed.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                        .create().handleIntent().destroy();
            } else {
                // Other services keep their single instance; flags are 0 and the id counts up, so
                // the first start gets 1 and the next 2.
                service(type).onStartCommand(intent, 0, ++startId);
            }
            // Work each start posts, such as broadcasts, runs before the queue is read again, and
            // any service started by it joins the loop.
            ShadowLooper.idleMainLooper();
        }
    }
}
