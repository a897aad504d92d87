/*
 * An immutable result object that the local storage bridge passes to its callback: a success flag
 * plus either an error message or a key and value.
 */
package webview.helper.plugin.event;

public class LocalStorageEvent {

    private final boolean isSucceeded;

    /**
     * Each constructor sets only some of these fields; the getters return null for any field that
     * was not set.
     */
    private String mError;
    private String mKey;
    private String mValue;

    public LocalStorageEvent(boolean isSucceeded) {
        this.isSucceeded = isSucceeded;
    }

    /**
     * Used for insert, update and delete events; on a delete the value is null.
     */
    public LocalStorageEvent(boolean isSucceeded, String key, String value) {
        this.isSucceeded = isSucceeded;
        this.mKey = key;
        this.mValue = value;
    }

    public LocalStorageEvent(boolean isSucceeded, String error) {
        this.isSucceeded = isSucceeded;
        this.mError = error;
    }

    // Get

    public boolean isSucceeded() {
        return isSucceeded;
    }

    public String getError() {
        return mError;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
