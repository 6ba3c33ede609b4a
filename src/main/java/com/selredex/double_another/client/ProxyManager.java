package com.selredex.double_another.client;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.Process;

import com.selredex.helper.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This process's side of the plugin services it hosts: the connections that clients bound to them
 * (through the router's bindService/unbindService), which decide whether a service may be stopped.
 */
public class ProxyManager {
    private static final String TAG = ProxyManager.class.getSimpleName();
    private static ProxyManager sInstance;

    /**
     * Connection binder to the client that holds it and the service it is bound to (null once
     * unbound). Guarded by synchronizing on itself.
     */
    private final Map connections = new LinkedHashMap();

    private static class Connection {
        final IDockerClient client;
        final ComponentName service;

        Connection(IDockerClient client, ComponentName service) {
            this.client = client;
            this.service = service;
        }
    }

    /**
     * Only the first call creates the instance; getInstance returns null until then. The state is
     * per process, so the context is not kept.
     */
    public static void install(Context context) {
        if (sInstance == null) {
            sInstance = new ProxyManager();
        }
    }

    public static ProxyManager getInstance() {
        return sInstance;
    }

    /**
     * Forgets every connection.
     */
    public void clear() {
        synchronized (connections) {
            connections.clear();
        }
    }

    /**
     * This process's pid when it runs the plugin package, else 0.
     */
    public int getPidByPackage(String packageName) {
        return packageName != null && packageName.equals(DockerProcess.getPackageName()) ? Process.myPid() : 0;
    }

    /**
     * Keeps the client's connection with no service bound to it (the router's unbindService).
     */
    public void registerClient(IDockerClient client, IBinder connection) {
        synchronized (connections) {
            connections.put(connection, new Connection(client, null));
        }
        Log.i(TAG, "registerClient connection=" + connection);
    }

    /**
     * Records that the client's connection is bound to the service (the router's bindService).
     */
    public void registerServiceClient(ComponentName service, IDockerClient client, IBinder connection) {
        synchronized (connections) {
            connections.put(connection, new Connection(client, service));
        }
        Log.i(TAG, "registerServiceClient service=" + service + " connection=" + connection);
    }

    /**
     * Whether the service may be stopped (the router's stopService): true when no connection is
     * bound to it any more. pid is the calling process and does not change the answer.
     */
    public boolean isComponentAllowed(ComponentName service, int pid) {
        synchronized (connections) {
            for (Object value : connections.values()) {
                if (service.equals(((Connection) value).service)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The plugin services of this process that have a bound connection, each once.
     */
    public List getRunningPlugins() {
        List running = new ArrayList();
        synchronized (connections) {
            for (Object value : connections.values()) {
                ComponentName service = ((Connection) value).service;
                if (service != null && !running.contains(service)) {
                    running.add(service);
                }
            }
        }
        return running;
    }
}
