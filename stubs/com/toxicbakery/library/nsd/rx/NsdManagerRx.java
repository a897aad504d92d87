/*
 * Stand-in for RxNsd (com.toxicbakery.library.nsd.rx, not served): NsdManager's discovery and resolution as
 * RxJava 1 Observables. Discovery stops when its subscription ends.
 */
package com.toxicbakery.library.nsd.rx;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.toxicbakery.library.nsd.rx.discovery.DiscoveryConfiguration;
import com.toxicbakery.library.nsd.rx.discovery.DiscoveryServiceFound;
import com.toxicbakery.library.nsd.rx.discovery.DiscoveryStarted;
import com.toxicbakery.library.nsd.rx.resolve.ServiceResolved;

import rx.Emitter;
import rx.Observable;

public class NsdManagerRx {

    private final NsdManager nsdManager;

    public NsdManagerRx(Context context) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    /** Emits DiscoveryStarted, then DiscoveryServiceFound for each service found. */
    public Observable<Object> discoverServices(DiscoveryConfiguration configuration) {
        return Observable.create((Emitter<Object> emitter) -> {
            NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
                @Override
                public void onDiscoveryStarted(String serviceType) {
                    emitter.onNext(new DiscoveryStarted(serviceType));
                }

                @Override
                public void onServiceFound(NsdServiceInfo serviceInfo) {
                    emitter.onNext(new DiscoveryServiceFound(serviceInfo));
                }

                // A lost service gives no event in this stub, unlike RxNsd, whose discovery stream
                // reports it as a DiscoveryServiceLost event.
                @Override
                public void onServiceLost(NsdServiceInfo serviceInfo) {
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                    emitter.onCompleted();
                }

                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    emitter.onError(new IllegalStateException("Discovery failed to start, error " + errorCode));
                }

                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                }
            };
            emitter.setCancellation(() -> {
                try {
                    nsdManager.stopServiceDiscovery(listener);
                } catch (IllegalArgumentException ignored) {
                    // already stopped
                }
            });
            nsdManager.discoverServices(configuration.getType(), NsdManager.PROTOCOL_DNS_SD, listener);
        }, Emitter.BackpressureMode.BUFFER);
    }

    /** Emits ServiceResolved once the service is resolved. */
    public Observable<ServiceResolved> resolveService(NsdServiceInfo serviceInfo) {
        return Observable.create((Emitter<ServiceResolved> emitter) ->
                nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                        emitter.onError(new IllegalStateException("Resolve failed, error " + errorCode));
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo info) {
                        emitter.onNext(new ServiceResolved(info));
                        emitter.onCompleted();
                    }
                }), Emitter.BackpressureMode.BUFFER);
    }
}
