package com.belsaria.network.utils

import android.app.Activity
import android.view.Window

/**
 * The device rules of the WebView helper's Utils (Akuvox and Zykronix panels, immersive mode), in the
 * shape the network plugin reads them.
 */
class Utils {

    private val mUtils = webview.helper.plugin.utils.Utils.getInstance()

    val isAkuvoxTouch: android.util.Pair<Boolean, android.util.Pair<String, String>>
        get() = mUtils.isAkuvoxTouch

    // The Zykronix rule reads Build.BRAND alone; without a context no launcher is looked up
    val isZykronix: Boolean
        get() = mUtils.isZykronixTouch(null).first

    fun hideSystemUI(activity: Activity, window: Window?) = mUtils.hideSystemUI(activity, window)

    fun showSystemUI(activity: Activity, window: Window?) = mUtils.showSystemUI(activity, window)
}
