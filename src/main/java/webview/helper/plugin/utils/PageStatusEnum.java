package webview.helper.plugin.utils;

/**
 * The page event channels a caller can subscribe to; the names are those the JavaScript side sends.
 */
public enum PageStatusEnum {
    SCHEMA,
    BEFORE_LOAD,
    LOAD_START,
    LOAD_COMMIT,
    LOAD_FINISHED,
    LOAD_ERROR
}
