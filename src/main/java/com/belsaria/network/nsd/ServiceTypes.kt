/*
 * Service type strings in DNS-SD form. IKON, HORIZONE, DELEGO and RDZ reuse the value of
 * GENERIC_BELSARIA_SERVERS, so one tcp string matches five constants.
 */
package com.belsaria.network.nsd

enum class ServiceTypes(val tcp: String) {
    AIR_PLAY("_airplay._tcp"),
    LINK_PLAY("_linkplay._tcp"),
    SPOTIFY("_spotify-connect._tcp"),
    TIDAL("_tidalconnect._tcp"),
    RAOP("_raop._tcp"),
    GENERIC_BELSARIA_SERVERS("_udisks-ssh._tcp"),
    IKON(GENERIC_BELSARIA_SERVERS.tcp),
    HORIZONE(GENERIC_BELSARIA_SERVERS.tcp),
    DELEGO(GENERIC_BELSARIA_SERVERS.tcp),
    RDZ(GENERIC_BELSARIA_SERVERS.tcp),
}
