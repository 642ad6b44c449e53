// Stand-in for com.github.druk.dnssd.DNSSDService (RxDNSSD / dnssd library): a running DNS-SD operation.
package com.github.druk.dnssd;

public interface DNSSDService {

    /** Ends the operation (for a registration: withdraws the service). */
    void stop();
}
