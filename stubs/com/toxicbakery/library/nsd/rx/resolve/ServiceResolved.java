/*
 * Stand-in for RxNsd (not served): a service was resolved.
 */
package com.toxicbakery.library.nsd.rx.resolve;

import android.net.nsd.NsdServiceInfo;

public class ServiceResolved {

    private final NsdServiceInfo nsdServiceInfo;

    public ServiceResolved(NsdServiceInfo nsdServiceInfo) {
        this.nsdServiceInfo = nsdServiceInfo;
    }

    public NsdServiceInfo getNsdServiceInfo() {
        return nsdServiceInfo;
    }
}
