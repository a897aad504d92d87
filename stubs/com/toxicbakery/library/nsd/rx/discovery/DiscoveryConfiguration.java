/*
 * Stand-in for RxNsd (com.toxicbakery.library.nsd.rx, not served): the service type to discover.
 */
package com.toxicbakery.library.nsd.rx.discovery;

public class DiscoveryConfiguration {

    private final String type;

    public DiscoveryConfiguration(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
