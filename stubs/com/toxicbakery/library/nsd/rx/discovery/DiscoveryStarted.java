/*
 * Stand-in for RxNsd (not served): the discovery of a service type has started.
 */
package com.toxicbakery.library.nsd.rx.discovery;

public class DiscoveryStarted {

    private final String registeredType;

    public DiscoveryStarted(String registeredType) {
        this.registeredType = registeredType;
    }

    public String getRegisteredType() {
        return registeredType;
    }
}
