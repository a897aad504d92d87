/*
 * String constants naming methods, with each value given as the literal method name.
 */
package webview.helper.plugin.interfaces;

/**
 * Fields in an interface are implicitly public static final, so classes read these values as
 * constants without creating an instance.
 */
public interface ReflectionMethods {

    String INITIALIZE = "initialize";
    String CAN_LAUNCH_APP = "canLaunchThroughReflection";
    String LAUNCH_APP = "launchThroughReflection";
    String IS_LOCATION_ENABLED = "isLocationEnabled";
    String REQUEST_LOCATION_PERMISSION = "requestLocationPermission";
    String OPEN_LOCATION_SETTINGS = "openLocationSettings";
    String SEARCH_NEW_DEVICES = "searchNewDevices";
    /**
     * The value does not follow from the constant's name; for example ON_RESUME holds
     * "onResumeReceived" and GET_SSID holds "getCurrentSsid", so callers should use the constant
     * rather than build the string themselves.
     */
    String ON_RESUME = "onResumeReceived";
    String TURN_ON_BLUETOOTH = "turnOnBluetooth";
    String REGISTER_NETWORK_LISTENER = "registerNetworkListener";
    String REQUEST_NEEDED_PERMISSION = "requestNeededPermission";
    String SUGGEST_NETWORK_CONNECTION = "suggestNetworkConnection";
    String CONNECT_TO_NETWORK = "connectToNetwork";
    String GET_SSID = "getCurrentSsid";
    String START_BROWSER = "startBrowser";
    String GET_LOCAL_MUSIC = "getLocalMusic";
    String LOGIN_WITH_AMAZON = "loginWithAmazon";
    String GET_TOKEN_WITH_AMAZON = "getTokenWithAmazon";
    String REFRESH_TOKEN_WITH_AMAZON = "refreshTokenWithAmazon";
    String AUTHORIZE_WITH_AMAZON = "authorizeWithAmazon";
    String SIGN_OUT_WITH_AMAZON = "signOutWithAmazon";
    String START_BONJOUR_DISCOVERY = "startBonjourDiscovery";
    String STOP_BONJOUR_DISCOVERY = "stopBonjourDiscovery";
    String GET_DISCOVERED_BONJOUR_SERVICES = "getDiscoveredBonjourServices";
    String CONNECT_OVER_TCP = "connectOverTcp";
    String CLOSE_TCP_CONNECTION = "closeTcpConnection";
    String SEND_MESSAGE_OVER_TCP = "sendMessageOverTcp";
    String IS_SIGNED_IN_WITH_AMAZON = "isSignedInWithAmazon";
    String REQUEST_BLUETOOTH_PERMISSION = "requestBluetoothPermission";
    String LOGIN_WITH_SPOTIFY = "loginWithSpotify";
    String GET_TOKEN_WITH_SPOTIFY = "getTokenWithSpotify";
    String IS_SPOTIFY_APP_INSTALLED = "isSpotifyAppInstalled";
    String OPEN_SPOTIFY = "openSpotify";
    String IS_SIGNED_IN_WITH_SPOTIFY = "isSignedInWithSpotify";
    String SIGN_OUT_WITH_SPOTIFY = "signOutWithSpotify";
    String MAKE_RESTFULL_CALL = "makeRestfullCall";

}
