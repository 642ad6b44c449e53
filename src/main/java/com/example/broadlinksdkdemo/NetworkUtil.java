/*
 * Checks whether a host answers at all by opening one TCP connection and closing it at once.
 */
package com.example.broadlinksdkdemo;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkUtil {
    /**
     * True when a TCP connect succeeds within the timeout. An active refusal also counts: the host
     * answered, and a device need not listen on TCP.
     */
    public static boolean isReachable(String host, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (ConnectException e) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
