// Stand-in for com.github.druk.dnssd.DNSSDRegistration (dnssd library): a service registration.
package com.github.druk.dnssd;

public interface DNSSDRegistration extends DNSSDService {
}
