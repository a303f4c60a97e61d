/*
 * Answers two independent questions: whether the system reports a connected default network, and
 * whether a TCP connection to a host and port opens. The reachability check blocks for up to the
 * timeout plus the name lookup. It must run off the main thread, where Android rejects socket
 * work.
 */
package com.obrolio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obrolio.ObrolioLauncherApplication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Network state of the device and plain reachability checks.
 */
public class NetworkUtils {

    /**
     * Milliseconds, passed to Socket.connect.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ObrolioLauncherApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when a TCP connection to the host's port opens within five seconds.
     */
    public static boolean isHostReachable(String host, int port) {
        // try-with-resources closes the socket on both paths. An unresolvable host surfaces as an
        // IOException from connect. A null host or a port outside 0..65535 makes InetSocketAddress
        // throw IllegalArgumentException.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
