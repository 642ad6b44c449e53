// Stand-in for com.github.druk.dnssd.RegisterListener (dnssd library).
package com.github.druk.dnssd;

public interface RegisterListener {

    void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);

    void operationFailed(DNSSDService service, int errorCode);
}
