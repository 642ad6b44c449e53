// Stand-in for com.github.druk.dnssd.DNSSD (dnssd library): DNS-SD registration, handed on to jmdns.
package com.github.druk.dnssd;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public abstract class DNSSD {

    /** The error code of a failed operation (DNS-SD's kDNSServiceErr_Unknown). */
    public static final int UNKNOWN_ERROR = -65537;

    /**
     * Registers regType (e.g. "_http._tcp") under serviceName on port in the domain "local.".
     * The listener hears the outcome from a worker thread.
     */
    public DNSSDService register(final String serviceName, final String regType, final int port, final RegisterListener listener) {
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        final JmDNS[] jmdns = new JmDNS[1];
        final DNSSDRegistration registration = new DNSSDRegistration() {
            @Override
            public void stop() {
                worker.execute(() -> {
                    if (jmdns[0] != null) {
                        jmdns[0].unregisterAllServices();
                        try {
                            jmdns[0].close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                worker.shutdown();
            }
        };
        worker.execute(() -> {
            try {
                jmdns[0] = JmDNS.create();
                ServiceInfo info = ServiceInfo.create(regType + ".local.", serviceName, port, "");
                jmdns[0].registerService(info);
                // flags is always 0 here, where the library passes the daemon's flags.
                listener.serviceRegistered(registration, 0, info.getName(), regType, "local.");
            } catch (Exception e) {
                e.printStackTrace();
                listener.operationFailed(registration, UNKNOWN_ERROR);
            }
        });
        return registration;
    }
}
