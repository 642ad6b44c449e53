// Stand-in for com.github.druk.dnssd.DNSSDBindable (dnssd library): the DNSSD of an Android context.
package com.github.druk.dnssd;

import android.content.Context;

public class DNSSDBindable extends DNSSD {

    /**
     * The context is ignored; the library uses it to start the system daemon.
     */
    public DNSSDBindable(Context context) {
    }
}
