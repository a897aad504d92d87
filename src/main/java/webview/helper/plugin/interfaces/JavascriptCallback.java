package webview.helper.plugin.interfaces;

/**
 * Results of bridged calls reported back by id. The onSuccess overloads differ only in result
 * type. onError(Boolean, String) takes a message instead of an id.
 */
public interface JavascriptCallback {

    /**
     * Returns callback success with String result.
     *
     * @param result result
     * @param id     call id
     */
    void onSuccess(String result, String id);

    /**
     * Returns callback success with integer result.
     *
     * @param result result
     * @param id     call id
     */
    void onSuccess(int result, String id);

    /**
     * Returns callback success with boolean result.
     *
     * @param result result
     * @param id     call id
     */
    void onSuccess(Boolean result, String id);

    /**
     * Returns callback error with integer result.
     *
     * @param result result
     * @param id     call id
     */
    void onError(int result, String id);

    /**
     * Returns callback error with boolean result.
     *
     * @param error   error
     * @param message error message
     */
    void onError(Boolean error, String message);
}
