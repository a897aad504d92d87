/*
 * Empty final class in the utils package, with no members.
 */
package webview.helper.plugin.utils;

public final class UtilsBackportHelper1 {
}
