package webview.helper.plugin.bridge;

import webview.helper.plugin.event.LocalStorageEvent;

/**
 * Listener for WebViewLocalStorage. setItem also triggers onItemRetrieved, because it looks up the
 * key first. onLocalStorageError is used only for null keys or values.
 */
public interface WebViewLocalStorageCallback {

    /**
     * Called when a new item is added in the local storage.
     * @param localStorageEvent LocalStorageEvent
     */
    void onItemInserted(final LocalStorageEvent localStorageEvent);

    /**
     * Called when an item is updated in the local storage.
     * @param localStorageEvent LocalStorageEvent
     */
    void onItemUpdated(final LocalStorageEvent localStorageEvent);

    /**
     * Called when an item is retrieved from the local storage.
     * @param localStorageEvent LocalStorageEvent
     */
    void onItemRetrieved(final LocalStorageEvent localStorageEvent);

    /**
     * Called when an item is deleted from the local storage.
     * @param localStorageEvent LocalStorageEvent
     */
    void onItemDeleted(final LocalStorageEvent localStorageEvent);

    /**
     * Called when WebView local storage is cleared.
     * @param localStorageEvent LocalStorageEvent
     */
    void onLocalStorageCleared(final LocalStorageEvent localStorageEvent);

    /**
     * Called when WebView local storage error is thrown.
     * @param localStorageEvent LocalStorageEvent
     */
    void onLocalStorageError(final LocalStorageEvent localStorageEvent);

}
