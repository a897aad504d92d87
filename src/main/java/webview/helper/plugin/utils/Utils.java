/*
 * Device, flavour and window helpers for a WebView plugin, reached through a lazily created shared
 * instance. The enums map package names, build flavour names and hardware model strings to
 * constants. isAkuvoxTouch reads a system property through a shell process and isZykronixTouch
 * checks the build brand and which launcher apps are installed; getLauncherIntentForDevice
 * combines both to pick a launcher target. launchApp calls a launcher plugin method by reflection,
 * and the rest toggles immersive mode, stores string values in one private SharedPreferences file,
 * resolves resources by name and measures screen and system bar sizes.
 */
package webview.helper.plugin.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webview.helper.plugin.bridge.BridgeInterface;
import webview.helper.plugin.interfaces.OnPermissionResultCallback;

public class Utils {

    // Singleton Instance
    private static Utils mInstance;

    /**
     * Creates the instance on the first call and returns that same object afterwards; the class
     * has no per-call state beyond the preferences file name.
     */
    public static Utils getInstance() {
        if (mInstance == null) mInstance = new Utils();
        return mInstance;
    }

    private static final String TAG = "Utils";
    /**
     * All token reads and writes share this private preferences file, so a value saved by
     * saveDatabaseToken is what getDatabaseToken reads back.
     */
    private final String SHARED_PREF_MAIN_TAG = "shared_preferences_main";


    /**
     * Package names of installed launcher or panel apps; getFlavourBasedOnInstalledApp returns
     * these constants, while it checks installation using the matching LauncherIntent package
     * names.
     */
    public enum PackageHelper {
        BELSARIA("com.belsaria.ikon2"),
        EKINEX("com.ekinex.delego2"),
        EELECTRON("com.eelectron.horizone"),

        AKUVOX_10_INCH("com.akuvox.phone"),
        AKUVOX_4_INCH("com.akubela.panel");

        private final String packageName;

        PackageHelper(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Matches case-insensitively against the stored package name and returns null when nothing
         * matches, so callers must handle null.
         */
        public static PackageHelper fromString(String packageName) {
            for (PackageHelper type : PackageHelper.values()) {
                if (type.packageName.equalsIgnoreCase(packageName)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Returns true only when the given package is installed, through isAppInstalled; a null
         * context gives false.
         */
        public static Boolean checkFlavour(Context context, String packageName) {
            return isAppInstalled(context, packageName);
        }
    }

    /**
     * Maps this app's own package name to a flavour; fromString is case-insensitive and returns
     * null for any package not listed.
     */
    public enum FlavoursPackages {
        SUPERVISOR("com.belsaria.supervisor"),
        HORIZONE("com.eelectron.supervisor"),
        RDZ("com.rdz.supervisor"),
        OPTIMA("eu.divus.optimav3"),
        DELEGO("com.ekinex.delego2"),
        DELEGO_TOUCH("com.ekinex.delego2.touch");

        private final String mFlavourName;

        FlavoursPackages(String flavourName) {
            mFlavourName = flavourName;
        }

        public static FlavoursPackages fromString(String packageName) {
            for (FlavoursPackages flavour : FlavoursPackages.values()) {
                if (flavour.mFlavourName.equalsIgnoreCase(packageName)) {
                    return flavour;
                }
            }
            return null;
        }
    }

    /**
     * Short flavour names; getName supplies the keys of the getAllowedFlavour maps below.
     */
    public enum Flavours {
        SUPERVISOR("supervisor"),
        DELEGO("delego"),
        DELEGO_TOUCH("delegoTouch"),
        EELECTRON("horizone"),
        OPTIMA("optima");


        private final String mFlavourName;

        Flavours(String flavourName) {
            mFlavourName = flavourName;
        }

        public String getName() {
            return mFlavourName;
        }

        /**
         * A null argument matches nothing, because equalsIgnoreCase returns false for null, so the
         * result is null rather than an exception.
         */
        public static Flavours fromString(String packageName) {
            try {
                for (Flavours flavour : Flavours.values()) {
                    if (flavour.mFlavourName.equalsIgnoreCase(packageName)) {
                        return flavour;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "[fromString] Cannot retrieve current flavour reason: " + e.getCause());
            }

            return null;
        }
    }

    /**
     * Package names targeted when leaving the app on a given device; the last two share their
     * strings with the matching PackageHelper constants.
     */
    public enum LauncherIntent {
        BELSARIA("kiosk.belsaria.com"),
        EKINEX("kiosk.ekinex.com"),
        EELECTRON("kiosk.eelectron.com"),
        AKUVOX_10_INCH("com.akuvox.phone"),
        AKUVOX_4_INCH("com.akubela.panel");

        public final String packageName;

        LauncherIntent(String packageName) {
            this.packageName = packageName;
        }
    }




    // Utils constants
    private static final String AKUVOX_DEVICE_MODEL_COMMAND = "getprop ro.oem.ekinex.hwmodel";

    /**
     * Framework dimension resource names, meant as the identifier argument of getSystemBarHeight.
     */
    public static final String NAVIGATION_BAR_HEIGHT_TAG = "navigation_bar_height";
    public static final String STATUS_BAR_HEIGHT_TAG = "status_bar_height";

    public static final String MANUFACTURER_AKUVOX = "Akuvox";
    public static final String MANUFACTURER_ZYKRONIX = "Zykronix";
    public static final String METHOD_IS_AKUVOX = "isAkuvoxTouch";
    public static final String METHOD_IS_ZYKRONIX = "isZykronixTouch";

    public static final String ARGUMENT_IS_TOUCH = "isTouch";
    public static final String ARGUMENT_ANDROID_VERSION = "androidVersion";
    public static final String ARGUMENT_FLAVOUR = "flavour";
    public static final String ARGUMENT_MANUFACTURER = "manufacturer";
    public static final String ARGUMENT_MODEL = "model";
    public static final String ARGUMENT_LABEL = "label";
    public static final String ARGUMENT_SIZE = "size";


    /**
     * Prefixes of canonical model strings that decide which constant name isAkuvoxTouch reports as
     * the flavour.
     */
    private enum AkuvoxDeviceModelFlavour {
        EKINEX("EK"),
        BELSARIA("DL");

        private final String prefix;

        AkuvoxDeviceModelFlavour(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Returns the constant name whose prefix starts the model string, for example a model
         * beginning with "EK" gives the first constant's name; the two pre-release strings match
         * neither prefix and give null.
         */
        public static String checkFlavour(AkuvoxDeviceModel model) {
            for (AkuvoxDeviceModelFlavour flavour : AkuvoxDeviceModelFlavour.values()) {
                if (model.model.startsWith(flavour.prefix)) {
                    return flavour.name();
                }
            }
            return null;
        }
    }

    /**
     * Known values of the hardware model property; fromString compares case-insensitively against
     * the whole string.
     */
    public enum AkuvoxDeviceModel {
        // Models
        AKUVOX_10_INCH("EK-DEL-10PAN-S"),
        AKUVOX_10_INCH_PRE_RELEASE_1("DELEGO PANEL SMART"),
        AKUVOX_10_INCH_PRE_RELEASE_2("S567"),
        AKUVOX_4_INCH("EK-DEL-4PAN-S");

        private final String model;

        AkuvoxDeviceModel(String model) {
            this.model = model;
        }

        public static AkuvoxDeviceModel fromString(String model) {
            for (AkuvoxDeviceModel type : AkuvoxDeviceModel.values()) {
                if (type.model.equalsIgnoreCase(model)) {
                    return type;
                }
            }
            return null;
        }
    }

    // Public Functions

    @Nullable
    public PackageHelper getPackageHelperInstance(String packageName) {
        // The catch turns any failure in the lookup into null, the same result as an unknown
        // package name.
        try {
            return PackageHelper.fromString(packageName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * SUPERVISOR is kept only when the activity is null; for an unlisted package name fromString
     * replaces it with null.
     */
    public FlavoursPackages getCurrentFlavourByPackageName(Activity activity) {
        FlavoursPackages flavour = FlavoursPackages.SUPERVISOR;
        try {
            if (activity != null) {
                flavour = FlavoursPackages.fromString(activity.getPackageName());
            }
        } catch (Exception e) {
            Log.e(TAG, "[getCurrentFlavour] Cannot retrieve current flavour, cause: " + e.getCause());
        }

        return flavour;
    }

    public Flavours getCurrentFlavourByBuildConfig() {
        Flavours flavour = Flavours.SUPERVISOR;
        try {
            // Parses a fixed name, so the result is always OPTIMA; SUPERVISOR survives only if the
            // lookup throws.
            flavour = Flavours.fromString("optima");
        } catch (Exception e) {
            Log.e(TAG, "[getCurrentFlavourByBuildConfig] Cannot retrieve current flavour, cause: " + e.getCause());
        }

        return flavour;
    }

    /**
     * Each map is immutable and keyed by Flavours.getName(); for the "optima" key returned below,
     * this one gives false, resizing gives false, animation gives true and double-tap start gives
     * false.
     */
    public Map<String, Boolean> getAllowedFlavourToUpdateUI() {
        return Map.ofEntries(
                Map.entry(Flavours.SUPERVISOR.getName(), true),
                Map.entry(Flavours.DELEGO.getName(), false),
                Map.entry(Flavours.DELEGO_TOUCH.getName(), true),
                Map.entry(Flavours.EELECTRON.getName(), false),
                Map.entry(Flavours.OPTIMA.getName(), false)
        );
    }

    public Map<String, Boolean> getAllowedFlavourResizeWebViewDefault() {
        return Map.ofEntries(
                Map.entry(Flavours.SUPERVISOR.getName(), false),
                Map.entry(Flavours.DELEGO.getName(), true),
                Map.entry(Flavours.DELEGO_TOUCH.getName(), true),
                Map.entry(Flavours.EELECTRON.getName(), false),
                Map.entry(Flavours.OPTIMA.getName(), false)
        );
    }

    public Map<String, Boolean> getAllowedFlavourWebViewAnimation() {
        return Map.ofEntries(
                Map.entry(Flavours.SUPERVISOR.getName(), true),
                Map.entry(Flavours.DELEGO.getName(), false),
                Map.entry(Flavours.DELEGO_TOUCH.getName(), false),
                Map.entry(Flavours.EELECTRON.getName(), true),
                Map.entry(Flavours.OPTIMA.getName(), true)
        );
    }

    public Map<String, Boolean> getAllowedFlavourToStartAppOnDoubleTapBack() {
        return Map.ofEntries(
                Map.entry(Flavours.SUPERVISOR.getName(), false),
                Map.entry(Flavours.DELEGO.getName(), false),
                Map.entry(Flavours.DELEGO_TOUCH.getName(), true),
                Map.entry(Flavours.EELECTRON.getName(), false),
                Map.entry(Flavours.OPTIMA.getName(), false)
        );
    }

    /**
     * Returns the same fixed name that getCurrentFlavourByBuildConfig parses, usable directly as a
     * key into the maps above.
     */
    public String getCurrentFlavourByBuildConfigString() {
        return "optima";
    }

    /**
     * Runs the property query as a separate process and joins all output lines with no separator;
     * returns null when the process cannot be started or read.
     */
    public String getAkuvoxDeviceModel() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(AKUVOX_DEVICE_MODEL_COMMAND);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String output;
            // The stream-based joining needs API 24; older versions build the same joined string
            // with a read loop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return bufferedReader.lines().collect(Collectors.joining());
            } else {
                output = "";
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    output += line;
                }
            }
            return output;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        } finally {
            // Ends the process and closes its streams
            if (process != null) process.destroy();
        }
    }

    /**
     * Short-circuits: isZykronixTouch runs only when the property-based check returns false, and
     * each call of isAkuvoxTouch starts a new process.
     */
    public boolean isCustomDeviceByGeneric(Context context) {
        return isAkuvoxTouch().first ||
                isZykronixTouch(context).first;
    }

    public boolean isCustomDeviceByFlavour(Flavours flavour) {
        return flavour == Flavours.DELEGO_TOUCH;
    }

    /**
     * First of the result is the device flag; second holds the flavour constant name and the model
     * string, both null when the device is not recognised.
     */
    public Pair<Boolean, Pair<String, String>> isAkuvoxTouch() {
        String akuvoxDeviceModelString = null;
        AkuvoxDeviceModel akuvoxDeviceModel = null;
        try {
            akuvoxDeviceModelString = getAkuvoxDeviceModel();
            if (akuvoxDeviceModelString != null && !akuvoxDeviceModelString.isEmpty()) {
                // Pre-release units report one of these whole strings, which the suffix stripping
                // below would alter, so they are matched first and case-sensitively and always
                // reported under PackageHelper.EKINEX with the raw string.
                if (akuvoxDeviceModelString.equals(AkuvoxDeviceModel.AKUVOX_10_INCH_PRE_RELEASE_1.model) ||
                        akuvoxDeviceModelString.equals(AkuvoxDeviceModel.AKUVOX_10_INCH_PRE_RELEASE_2.model)) {
                    Log.d(TAG, "[isAkuvoxTouch] This device is an Akuvox but was sold before customization of the image");
                    return new Pair<>(true, new Pair<>(PackageHelper.EKINEX.name(), akuvoxDeviceModelString));
                }

                // A property value such as "EK-DEL-4PAN-S-X" loses its last dash segment and
                // becomes "EK-DEL-4PAN-S", which fromString then maps to a model constant.
                String model = parseAkuvoxModelString(akuvoxDeviceModelString);
                akuvoxDeviceModel = AkuvoxDeviceModel.fromString(model);
                if (akuvoxDeviceModel != null) {
                    Log.d(TAG, "[goToBackground] Akuvox device model is: " + akuvoxDeviceModel.model);
                    return new Pair<>(true, new Pair<>(AkuvoxDeviceModelFlavour.checkFlavour(akuvoxDeviceModel), akuvoxDeviceModel.model));
                } else {
                    Log.e(TAG, "[goToBackground] Failed to retrieve the Akuvox device model, AkuvoxDeviceModel is null");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "[goToBackground] Failed to retrieve the Akuvox device model, reason: " + e.getCause());
        }

        // A model is set here only when an exception interrupted the return above; then the flag
        // depends on whether the build brand is "qcom" or "rockchip".
        if (akuvoxDeviceModel != null) {
            return new Pair<>((Build.BRAND.equals("qcom") || Build.BRAND.equals("rockchip")),
                    new Pair<>(AkuvoxDeviceModelFlavour.checkFlavour(akuvoxDeviceModel), akuvoxDeviceModelString));
        }

        return new Pair<>(false, new Pair<>(null, null));
    }

    /**
     * Drops the last dash-separated segment, so "A-B-C" becomes "A-B"; a string with no dash gives
     * an empty string, and a null input throws inside the try and is returned as null.
     */
    public String parseAkuvoxModelString(String model) {
        try {
            String[] splitParts = model.split("-");
            return String.join("-", Arrays.copyOf(splitParts, splitParts.length - 1));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return model;
    }

    /**
     * The flag depends only on the build brand being "alps"; the launcher lookup still runs and
     * fills the second element with a PackageHelper name, or leaves it null when no launcher is
     * installed.
     */
    public Pair<Boolean, String> isZykronixTouch(Context context) {
        Pair<Boolean, String> pair = new Pair<>(Build.BRAND.equals("alps"), null);
        PackageHelper packageHelper = getFlavourBasedOnInstalledApp(context);
        if (packageHelper != null) {
            pair = new Pair<>(Build.BRAND.equals("alps"), packageHelper.name());
        }
        return pair;
    }

    /**
     * The order of checks sets priority: when several launchers are installed, BELSARIA wins,
     * then EKINEX, then EELECTRON.
     */
    public PackageHelper getFlavourBasedOnInstalledApp(Context context) {
        if (PackageHelper.checkFlavour(context, LauncherIntent.BELSARIA.packageName)) {
            return PackageHelper.BELSARIA;
        } else if (PackageHelper.checkFlavour(context, LauncherIntent.EKINEX.packageName)) {
            return PackageHelper.EKINEX;
        } else if (PackageHelper.checkFlavour(context, LauncherIntent.EELECTRON.packageName)) {
            return PackageHelper.EELECTRON;
        }
        return null;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is turned into
     * false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed = false;
        if (context != null) {
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
        } else {
            Log.e(TAG, "[isAppInstalled] Cannot check if the app: " + packageName + " is installed, context is null");
        }

        return installed;
    }

    /**
     * Window changes are posted to the UI thread, so this returns before they are applied; a null
     * window falls back to the activity's own window.
     */
    public void hideSystemUI(Activity activity, Window window) {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Window targetWindow = window;
                if (targetWindow == null) targetWindow = getWindow(activity);
                // Letting the decor not fit system windows lets content extend under the bars once
                // they are hidden.
                WindowCompat.setDecorFitsSystemWindows(targetWindow, false);
                targetWindow.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                targetWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // These legacy flags are set on every version; the pre-R branch below replaces
                // them with a fuller set, because setSystemUiVisibility overwrites rather than
                // adds.
                targetWindow.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController controller = targetWindow.getInsetsController();
                    if (controller != null) {
                        controller.hide(WindowInsetsCompat.Type.systemBars());
                        // Hidden bars reappear temporarily on a swipe and then hide again.
                        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    } else {
                        Log.e(TAG, "[hideSystemUI] Controller is not available, cannot apply changes on the current Window");
                    }
                } else {
                    targetWindow.getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
                }
            });
        } else {
            Log.e(TAG, "[hideSystemUI] Invalid activity instance provided, operation failed");
        }
    }

    /**
     * Reverses hideSystemUI on the UI thread; a null window falls back to the activity's window.
     */
    public void showSystemUI(Activity activity, Window window) {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Window targetWindow = window;
                if (targetWindow == null) targetWindow = getWindow(activity);
                WindowCompat.setDecorFitsSystemWindows(targetWindow, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController controller = targetWindow.getInsetsController();
                    if (controller != null) {
                        controller.show(WindowInsetsCompat.Type.systemBars());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Restoring the default bar behaviour is limited here to API 31 and
                            // above.
                            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
                        }
                    } else {
                        Log.e(TAG, "[showSystemUI] Controller is not available, cannot apply changes on the current Window");
                    }
                } else {
                    // Setting only layout flags replaces the earlier value, which clears the hide
                    // and immersive flags and brings the bars back.
                    targetWindow.getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
            });
        } else {
            Log.e(TAG, "[showSystemUI] Invalid activity instance provided, operation failed");
        }
    }

    /**
     * apply() writes asynchronously, but the in-memory preferences are updated at once, so an
     * immediate getDatabaseToken already sees the new value.
     */
    public void saveDatabaseToken(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_MAIN_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Nullable
    public String getDatabaseToken(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_MAIN_TAG, Context.MODE_PRIVATE);
        // Returns null when the key was never saved.
        return settings.getString(key, null);
    }

    /**
     * The callback is reported true once the reflective call returns without throwing, and false
     * on a lookup or invocation failure; it must not be null, since every path calls it.
     */
    public void launchApp(Activity activity, BridgeInterface bridge, String packageName, OnPermissionResultCallback callback) {
        try {
            Pair<Class<?>, Method> pair = getMethodByNameInClass("launchThroughReflection");

            // With no bridge the plugin class is created through its no-argument constructor; if
            // the class was not found, pair.first is null and the resulting NullPointerException
            // is caught below.
            Object launcherPluginInstance = (bridge != null) ? bridge.getLauncherPluginInstance() : pair.first.newInstance();
            Method launchThroughReflection = pair.second;

            if (launchThroughReflection != null) {
                JSONArray args = new JSONArray();
                // The plugin method receives an empty action string, an array holding one object
                // with the package name, and the activity.
                args.put(new JSONObject().put("packageName", packageName));

                launchThroughReflection.invoke(launcherPluginInstance, "", args, activity);
                callback.onPermissionResult(true);
            } else {
                Log.e(TAG, "[launchApp] App cannot be launcher, operation failed");
                callback.onPermissionResult(false);
            }
        } catch (JSONException | IllegalAccessException | IllegalArgumentException | InstantiationException | NullPointerException | InvocationTargetException e) {
            // getCause() logs the wrapped cause, which for InvocationTargetException is the
            // exception thrown inside the plugin method.
            Log.e(TAG, "[launchApp] App cannot be launcher, cause: " + e.getCause());
            callback.onPermissionResult(false);
        }
    }

    @Nullable
    public LauncherIntent getLauncherIntentForDevice(Activity activity) {
        LauncherIntent launcherIntent = null;
        Pair<Boolean, Pair<String, String>> pair = isAkuvoxTouch();
        if (pair.first) {
            try {
                // The model string from isAkuvoxTouch is looked up again; the pre-release strings
                // "DELEGO PANEL SMART" and "S567" match their own constants and so choose the
                // 10-inch target.
                AkuvoxDeviceModel akuvox = AkuvoxDeviceModel.fromString(pair.second.second);
                if (akuvox != null) {
                    if (akuvox == AkuvoxDeviceModel.AKUVOX_4_INCH) {
                        Log.d(TAG, "[handleBackPressedEvent] Running on an Akubela device");
                        launcherIntent = LauncherIntent.AKUVOX_4_INCH;
                    } else {
                        Log.d(TAG, "[handleBackPressedEvent] Running on an Akuvox device, for more precision: " + akuvox.name());
                        launcherIntent = LauncherIntent.AKUVOX_10_INCH;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "[handleBackPressedEvent] Cannot determine the device model, reason: " + e.getCause());
            }
        } else if (isZykronixTouch(activity).first) {
            try {
                // Maps the installed launcher, chosen in the priority order of
                // getFlavourBasedOnInstalledApp, to the LauncherIntent with the same constant
                // name.
                PackageHelper packageHelper = getFlavourBasedOnInstalledApp(activity);
                if (packageHelper == PackageHelper.EKINEX) {
                    launcherIntent = LauncherIntent.EKINEX;
                } else if (packageHelper == PackageHelper.BELSARIA) {
                    launcherIntent = LauncherIntent.BELSARIA;
                } else if (packageHelper == PackageHelper.EELECTRON) {
                    launcherIntent = LauncherIntent.EELECTRON;
                }
            } catch (Exception e) {
                Log.e(TAG, "[handleBackPressedEvent] Cannot launch an external app as back strategy, cause: " + e.getCause());
            }
        }
        return launcherIntent;
    }

    /**
     * Looks up the launcher plugin class by its fully qualified name and pairs it with the named
     * method; both elements are null when the class is not present.
     */
    private Pair<Class<?>, Method> getMethodByNameInClass(String methodName) {
        Class<?> aClass = getClassByName("com.hutchind.cordova.plugins.launcher.Launcher");
        if (aClass != null) {
            return new Pair<>(aClass, getMethodByNameInClass(aClass, methodName));
        } else {
            return new Pair<>(null, null);
        }
    }

    @Nullable
    public Method getMethodByNameInClass(Class<?> aClass, String methodName) {
        for (Method method : aClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                return method;
            }
        }
        return null;
    }

    @Nullable
    public Class<?> getClassByName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private Window getWindow(Activity activity) {
        return activity.getWindow();
    }

    /**
     * A labelRes of zero means the label was given as a literal string, so nonLocalizedLabel is
     * used instead of a resource lookup.
     */
    public String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        if (stringId == 0)
            return applicationInfo.nonLocalizedLabel.toString();
        else
            return context.getString(stringId);
    }

    /**
     * Always looks up the "press_twice_to_close" string in this app's package; a missing name
     * gives identifier 0, getString then throws, and the catch returns null.
     */
    public String getStringResourceByName(Activity activity) {
        try {
            return activity.getString(
                    activity.getResources().getIdentifier("press_twice_to_close", "string", activity.getPackageName())
            );
        } catch (Exception e) {
            Log.e(TAG, "[getStringResourceByName] Cannot retrieve the string from the strings.xml file");
            return null;
        }
    }

    @Nullable
    public Drawable getDrawableResourceByName(Activity activity, String drawableName) {
        try {
            return AppCompatResources.getDrawable(activity,
                    activity.getResources().getIdentifier(
                            drawableName, "drawable", activity.getPackageName()
                    )
            );
        } catch (Exception e) {
            Log.e(TAG, "[getDrawableResourceByName] Drawable resource with name: " + drawableName + " not found in project");
            return null;
        }
    }

    /**
     * getSize reports the area available to the app, which can exclude system decorations; a null
     * activity gives null.
     */
    public Point getDisplaySize(Activity activity) {
        if (activity != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            return size;
        }
        return null;
    }

    // Public helper functions
    public int getDpFromPixel(Activity activity, int pixel) {
        try {
            if (activity != null) {
                Resources r = activity.getResources();

                if (r != null) {
                    return (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            pixel,
                            r.getDisplayMetrics()
                    );
                }
            } else {
                Log.e(TAG, "[getDpFromPixel] Cannot convert pixels to dp, activity is invalid");
            }
        } catch (Exception e) {
            return pixel;
        }

        return pixel;
    }

    @SuppressLint("DiscouragedApi")
    public int getSystemBarHeight(Activity activity, String identifier) {
        int barHeight = 0;

        if (activity != null) {
            try {
                Resources resources = activity.getResources();
                int resourceId = resources.getIdentifier(identifier, "dimen", "android");
                if (resourceId > 0) {
                    barHeight = resources.getDimensionPixelSize(resourceId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return barHeight;
    }

    /**
     * Compares the usable size with the real size: real 1080x1920 and usable 1080x1794 give (1080,
     * 126) for a bottom bar, while a width difference is checked first and reported as a bar on
     * the right; equal sizes give (0, 0).
     */
    public Point getNavigationBarSize(Context context) {
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar on the right
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new Point();
    }

    /**
     * Excludes system decorations such as the navigation bar, unlike getRealScreenSize, which
     * reports the full physical display.
     */
    public Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    // Public helper functions END
}
