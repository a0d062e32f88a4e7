package com.ralvetia.ZikosAppsDev;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs services as Android does under Robolectric and records local broadcasts.
 */
final class TestSupport {

    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Records every local broadcast with one of the actions, in order.
     */
    static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static Intent last(List<Intent> received, String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    /**
     * Creates the service and hands it each intent through onStartCommand, without running the
     * worker yet: an IntentService's worker looper is a real thread, so it is paused until drained.
     */
    static <T extends Service> ServiceController<T> start(Class<T> type, Intent... intents) {
        ServiceController<T> controller = org.robolectric.Robolectric.buildService(type).create();
        if (controller.get() instanceof IntentService) {
            shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).pause();
        }
        int startId = 0;
        for (Intent intent : intents) {
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        return controller;
    }

    /**
     * Lets an IntentService's worker handle everything queued, then delivers the broadcasts.
     */
    static void drain(Service service) {
        if (service instanceof IntentService) {
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts, drains and returns the service.
     */
    static <T extends Service> T run(Class<T> type, Intent... intents) {
        T service = start(type, intents).get();
        drain(service);
        return service;
    }

    static void resetBroadcasts() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
