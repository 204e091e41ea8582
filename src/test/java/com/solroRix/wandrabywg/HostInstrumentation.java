package com.solroRix.wandrabywg;

import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Test host's part of service binding (declared in robolectric.properties, so it is active in every
 * test): a bind creates the service once, asks its onBind for the binder of that intent and connects
 * the client with it, as Android would. Holds the services the host runs; ServiceHost drives them.
 * State belongs to the Instrumentation, which Robolectric makes anew for each test; so does the
 * statics' reset below, before the test's own @Before.
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {

    /** One running service. */
    static class Record {
        ServiceController<? extends Service> controller;
        Service service;
        int lastStartId;
        boolean started;
        final Set<ServiceConnection> connections = Collections.newSetFromMap(new IdentityHashMap<ServiceConnection, Boolean>());
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
    }

    final Map<ComponentName, Record> records = new LinkedHashMap<>();
    final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    final List<Intent> handed = new ArrayList<>();
    private final Map<ServiceConnection, ComponentName> connected = new IdentityHashMap<>();

    public HostInstrumentation() {
        // Statics outlive a test in the sandbox: the broadcast manager would keep the receivers of
        // earlier tests' screens and services, the cache service its registry of maps.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /** The app's service the intent names or resolves to, or null when it is none of them. */
    ComponentName resolve(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
            if (info == null || info.serviceInfo == null) {
                return null;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        return RuntimeEnvironment.getApplication().getPackageName().equals(component.getPackageName()) ? component : null;
    }

    /** The running service of component, created (onCreate) with intent when there is none. */
    @SuppressWarnings("unchecked")
    Record record(ComponentName component, Intent intent) {
        Record record = records.get(component);
        if (record == null) {
            Class<? extends Service> cls;
            try {
                cls = (Class<? extends Service>) Class.forName(component.getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError("no service class " + component.getClassName(), e);
            }
            record = new Record();
            records.put(component, record);
            record.controller = Robolectric.buildService(cls, intent).create();
            record.service = record.controller.get();
        }
        return record;
    }

    @Override
    protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
        bindIntents.add(intent);
        ComponentName component = resolve(intent);
        if (component == null) {
            return super.getServiceConnectionDataWrapper(intent);
        }
        Record record = record(component, intent);
        Intent.FilterComparison key = new Intent.FilterComparison(intent);
        if (!record.binders.containsKey(key)) {
            record.binders.put(key, record.service.onBind(intent));
        }
        return new ServiceConnectionDataWrapper(component, record.binders.get(key));
    }

    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        remember(intent, connection);
        return super.bindService(intent, connection, flags);
    }

    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        remember(intent, connection);
        return super.bindService(intent, flags, executor, connection);
    }

    private void remember(Intent intent, ServiceConnection connection) {
        ComponentName component = resolve(intent);
        if (component != null) {
            connected.put(connection, component);
            record(component, intent).connections.add(connection);
        }
    }

    @Override
    protected void unbindService(ServiceConnection connection) {
        ComponentName component = connected.remove(connection);
        Record record = component == null ? null : records.get(component);
        if (record != null) {
            record.connections.remove(connection);
        }
        super.unbindService(connection);
    }
}
