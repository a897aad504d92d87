/*
 * Stand-in for RxNsd (not served): a service was found.
 */
package com.toxicbakery.library.nsd.rx.discovery;

import android.net.nsd.NsdServiceInfo;

public class DiscoveryServiceFound {

    private final NsdServiceInfo service;

    public DiscoveryServiceFound(NsdServiceInfo service) {
        this.service = service;
    }

    public NsdServiceInfo getService() {
        return service;
    }
}
