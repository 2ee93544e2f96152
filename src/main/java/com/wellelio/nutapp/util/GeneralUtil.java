/*
 * Static helpers over Android system services: app and device info, locale and SIM region checks,
 * phone-number validation with libphonenumber, network and Wi-Fi state, permission checks and
 * requests, and launching system settings screens. The permission flow pairs requestGrantBluetooth
 * and requestGrantLocation with the shouldShowRequest methods: a request first records a
 * preference key, and shouldShowRequest reads that key to tell a never-asked permission from one
 * denied for good. Activity launches go through private wrappers that log failures instead of
 * throwing. Version info comes from the running application found by reflection, so those getters
 * need no Context.
 */
package com.wellelio.nutapp.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.wellelio.nutapp.entity.Position;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import timber.log.Timber;

/**
 * App-wide helpers: app and phone info, locale and channel checks, network, permissions and the
 * system screens that grant them, store links, clipboard, hashing and hidden-feature taps.
 */
public class GeneralUtil {

    /** Taps on a hidden entry before its feature shows. */
    private static final int HIDDEN_FEATURE_CLICK_COUNT = 7;

    /** Manifest meta-data that names the distribution channel, as the Umeng SDK reads it. */
    private static final String META_UMENG_CHANNEL = "UMENG_CHANNEL";

    /**
     * Only the presence of these preference keys matters: shouldShowRequest checks
     * PrefUtils.hasKey, never the stored value.
     */
    private static final String KEY_REQUESTED_BLUETOOTH = "permission_requested_bluetooth";
    private static final String KEY_REQUESTED_LOCATION = "permission_requested_location";

    /**
     * Below Android 12 the array is empty, so isBluetoothGranted returns true because isGranted
     * has nothing to check, and shouldShowRequest returns false once the key is saved.
     */
    private static final String[] BLUETOOTH_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[0];
    /**
     * Both levels are requested, but isLocationGranted checks only ACCESS_FINE_LOCATION, so a
     * coarse-only grant still counts as not granted.
     */
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private GeneralUtil() {

    }

    /***********************************************************************************************
     * App and phone.
     */

    public static int getAppVersionCode() {
        PackageInfo info = getAppPackageInfo();
        // Yields 0 when the package info could not be read, so callers see 0 instead of a crash.
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName() {
        PackageInfo info = getAppPackageInfo();
        // Yields "" when the package info could not be read.
        return info == null ? "" : info.versionName;
    }

    /**
     * "targetName/versionName (Android release; model)", the User-Agent of the REST requests and
     * web pages, named after this build's app (TargetUtils.userAgentTargetName).
     */
    public static String getUserAgent() {
        // Gives text shaped like "<target>/<version> (Android <release>; <model>)"; an unreadable
        // version leaves an empty slot after the slash.
        return String.format("%s/%s (Android %s; %s)", TargetUtils.userAgentTargetName(),
                getAppVersionName(), getDeviceVersionName(), getDeviceModel());
    }

    public static String getSystemTypeName() {
        return "Android";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceVersionName() {
        return Build.VERSION.RELEASE;
    }

    /** 用户给手机起的名字，没有时为型号. */
    public static String getDeviceName(Context context) {
        // "device_name" is a global setting some devices never set; an empty or null value falls
        // back to the model.
        String name = Settings.Global.getString(context.getContentResolver(), "device_name");
        return TextUtils.isEmpty(name) ? Build.MODEL : name;
    }

    /** 手机的ANDROID_ID，取不到时为"". */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** 手机电量百分比. */
    public static int getPhoneBatteryLevel(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // The property is the charge percentage, 0 to 100; a device without the battery service
        // reports 0.
        return batteryManager == null ? 0 : batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Is the phone of this maker ("HUAWEI", "Xiaomi", "OPPO", "VIVO"), case ignored.
     */
    public static boolean isPhoneBrand(String brand) {
        // An exact match of the whole manufacturer string ignoring case, not a substring match;
        // null never matches.
        return brand != null && brand.equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isGreaterOrEqual5_0() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isGreaterOrEqual6_0() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isGreaterOrEqual8_0() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isGreaterOrEqual11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /***********************************************************************************************
     * Channel, store and installed apps.
     */

    /**
     * Is this build's channel the given one (googleplay, wellelio, huawei, xiaomi, oppo, vivo)?
     * The channel is the manifest meta-data UMENG_CHANNEL; without it no channel matches.
     */
    public static boolean isUMChannel(Context context, String channel) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // getString gives null when the meta-data is absent or not a string, and equals(null)
            // is false, so such a build matches no channel.
            return info.metaData != null && channel.equals(info.metaData.getString(META_UMENG_CHANNEL));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPkgInstalled(Context context, String packageName) {
        try {
            // Flags 0 request no extra package data; only the presence or absence of the package
            // matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isGooglePlayInstalled(Context context) {
        return isPkgInstalled(context, "com.android.vending");
    }

    public static boolean isGooglePlayAvailable(Context context) {
        // Any status other than SUCCESS, such as missing or needing an update, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * 打开本应用在应用市场的详情页，渠道对应的市场已安装时直接打开它.
     */
    public static void openNutAppStoreDetail(Activity activity) {
        // A market: URI that any installed store app may handle; when none does, the launch
        // wrapper only logs.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        String store = null;
        // The first matching channel wins; each maps to the package name of that channel's store
        // app.
        if (isUMChannel(activity, "googleplay")) {
            store = "com.android.vending";
        } else if (isUMChannel(activity, "huawei")) {
            store = "com.huawei.appmarket";
        } else if (isUMChannel(activity, "xiaomi")) {
            store = "com.xiaomi.market";
        } else if (isUMChannel(activity, "oppo")) {
            store = "com.heytap.market";
        } else if (isUMChannel(activity, "vivo")) {
            store = "com.bbk.appstore";
        }
        // The intent is pinned to the store only when that app is installed; otherwise it stays
        // open to any handler of market: links.
        if (store != null && isPkgInstalled(activity, store)) {
            intent.setPackage(store);
        }
        startActivity(activity, intent);
    }

    /***********************************************************************************************
     * Locale.
     */

    public static boolean isChina(Context context) {
        // Country comes from the app's configuration locale, not from the SIM, and is compared
        // ignoring case.
        return "CN".equalsIgnoreCase(getCountry(context));
    }

    public static boolean isChinese(Context context) {
        // Locale stores language codes in lower case, so the exact comparison with "zh" works.
        return "zh".equals(getLanguage(context));
    }

    public static boolean isEnglish(Context context) {
        return "en".equals(getLanguage(context));
    }

    public static boolean isIndonesia(Context context) {
        return "ID".equalsIgnoreCase(getCountry(context));
    }

    public static boolean isMalaysia(Context context) {
        return "MY".equalsIgnoreCase(getCountry(context));
    }

    public static boolean isPhilippines(Context context) {
        return "PH".equalsIgnoreCase(getCountry(context));
    }

    public static boolean isSingapore(Context context) {
        return "SG".equalsIgnoreCase(getCountry(context));
    }

    public static boolean isThailand(Context context) {
        return "TH".equalsIgnoreCase(getCountry(context));
    }

    public static boolean isVietnam(Context context) {
        return "VN".equalsIgnoreCase(getCountry(context));
    }

    /** Country of the context's locale, e.g. "CN". */
    public static String getCountry(Context context) {
        // Can be "" when the locale carries no country, and then every country check above returns
        // false.
        return getLocale(context).getCountry();
    }

    /** Language of the context's locale, e.g. "zh". */
    public static String getLanguage(Context context) {
        return getLocale(context).getLanguage();
    }

    /***********************************************************************************************
     * Phone numbers.
     */

    /**
     * 国家码去掉"+"与空白，"+86" -> "86"；已格式化的不变.
     */
    public static String formatCountryCode(String countryCode) {
        if (countryCode == null) {
            return null;
        }
        String code = countryCode.trim();
        // The second trim handles a space after the sign: " + 86 " gives "86"; text without "+" is
        // only trimmed.
        return code.startsWith("+") ? code.substring(1).trim() : code;
    }

    /**
     * 当前SIM卡(没有时为语言设置)所在地区的国家码，如"+86"；未知地区为"".
     */
    public static String getCurCountryCode(Context context) {
        String region = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // The SIM country is a lower-case ISO code such as "cn", hence the upper-casing before
            // the lookup.
            region = telephonyManager.getSimCountryIso();
        }
        if (TextUtils.isEmpty(region)) {
            // Without a SIM region the locale country is used; when that is also "" the lookup
            // yields 0.
            region = getCountry(context);
        }
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.US));
        // For example "cn" becomes "CN", which maps to 86 and gives "+86"; an unknown region gives
        // 0 and so "".
        return code == 0 ? "" : "+" + code;
    }

    /**
     * Is the number in phoneView a valid number of the country whose code countryView shows?
     */
    public static boolean isValidPhoneNumber(TextView countryView, TextView phoneView) {
        if (countryView == null || phoneView == null) {
            return false;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            // "+86" becomes 86 and region "CN"; non-numeric country text throws
            // NumberFormatException and the method returns false.
            int code = Integer.parseInt(formatCountryCode(countryView.getText().toString()));
            String region = util.getRegionCodeForCountryCode(code);
            // With an unknown country code the region is "ZZ", so a number without a leading "+"
            // fails to parse and the result is false; a number that starts with "+" carries its
            // own country code and overrides the region.
            return util.isValidNumber(util.parse(phoneView.getText().toString(), region));
        } catch (NumberFormatException | NumberParseException e) {
            return false;
        }
    }

    /***********************************************************************************************
     * Network and Wi-Fi.
     */

    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // NetworkInfo is deprecated but still reports the active network; no active network means
        // not connected.
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // True only for an active, connected network of Wi-Fi type; mobile or other transports
        // give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 当前连接的Wi-Fi名称(不带引号)，未连接或未知时为"".
     */
    @SuppressWarnings("deprecation")
    public static String getCurrentSSID(Context context) {
        // WifiManager is taken from the application context, which is the context the platform
        // expects for this service.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String ssid = wifiInfo == null ? null : wifiInfo.getSSID();
        // The platform reports UNKNOWN_SSID when no Wi-Fi is connected or the SSID is hidden from
        // the app, so both cases return "".
        if (TextUtils.isEmpty(ssid) || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // getSSID wraps UTF-8 names in quotes, so "\"Home\"" becomes Home; the length check keeps
        // a lone quote character from being cut to a negative range.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * GET the text at a URL; "" on any failure. Not on the main thread.
     */
    public static String getContentFromUrl(String url) {
        try {
            // A malformed URL makes the builder throw IllegalArgumentException, which is caught
            // below; a new client is built for each call, and execute blocks until the response
            // arrives.
            Request request = new Request.Builder().url(url).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                // A non-2xx status or missing body falls through to "" as well.
                if (response.isSuccessful() && body != null) {
                    return body.string();
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            Timber.e(e, "getContentFromUrl %s", url);
        }
        return "";
    }

    /** Text of an asset file; "" when it cannot be read. */
    public static String getAssetResContent(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Copies the whole asset into memory before decoding it as UTF-8.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Timber.e(e, "getAssetResContent %s", assetName);
            return "";
        }
    }

    /***********************************************************************************************
     * Bluetooth and location.
     */

    /** 蓝牙是否打开. */
    public static boolean isBluetoothEnabled(Context context) {
        // The default adapter is null on devices without Bluetooth, which counts as off.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** 蓝牙权限(Android 12起为扫描和连接)是否已授予. */
    public static boolean isBluetoothGranted(Context context) {
        return isGranted(context, BLUETOOTH_PERMISSIONS);
    }

    /** 定位权限是否已授予. */
    public static boolean isLocationGranted(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** 定位可用：权限已授予且系统定位已打开. */
    public static boolean isLocationEnabled(Context context) {
        // Both the permission and the system switch are needed; either one missing makes location
        // unusable.
        return isLocationGranted(context) && GPSUtils.isEnabled(context);
    }

    /** 用户没有授予定位权限. */
    public static boolean isLocationDenied(Context context) {
        return !isLocationGranted(context);
    }

    public static boolean isCameraGranted(Context context) {
        return isGranted(context, Manifest.permission.CAMERA);
    }

    /**
     * 是否需要权限引导页：蓝牙未打开，或定位不可用.
     */
    public static boolean isNeedShowPermissionGuideActivity(Context context) {
        // Checks only the Bluetooth switch and location, not Bluetooth permission.
        return !isBluetoothEnabled(context) || !isLocationEnabled(context);
    }

    /**
     * Will a request still show the system's permission dialog? True before the first request
     * and after a plain denial; false once the user chose "don't ask again", when only the
     * settings screens can grant it.
     */
    public static boolean shouldShowRequestBluetoothPermission(Activity activity) {
        return shouldShowRequest(activity, KEY_REQUESTED_BLUETOOTH, BLUETOOTH_PERMISSIONS);
    }

    /** Same rule as shouldShowRequestBluetoothPermission, for location. */
    public static boolean shouldShowRequestLocationPermission(Activity activity) {
        return shouldShowRequest(activity, KEY_REQUESTED_LOCATION, LOCATION_PERMISSIONS);
    }

    public static void requestGrantBluetooth(Activity activity, int requestCode) {
        // The key is saved before requesting so that later calls to shouldShowRequest can tell
        // "asked and blocked" apart from "never asked", since the rationale flag is false in both
        // cases.
        PrefUtils.saveBooleanValue(activity, KEY_REQUESTED_BLUETOOTH, true);
        ActivityCompat.requestPermissions(activity, BLUETOOTH_PERMISSIONS, requestCode);
    }

    public static void requestGrantLocation(Activity activity, int requestCode) {
        PrefUtils.saveBooleanValue(activity, KEY_REQUESTED_LOCATION, true);
        ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, requestCode);
    }

    public static void requestGrantCamera(Activity activity, int requestCode) {
        // Camera records no preference key, so it has no shouldShowRequest counterpart.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    /** 弹出系统窗口，请求打开蓝牙. */
    public static void requestEnableBluetooth(Activity activity, int requestCode) {
        // The system dialog's answer arrives in the activity's onActivityResult with this
        // requestCode.
        startActivityForResult(activity, new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

    /** 所有权限都已授予(空结果表示请求被取消). */
    public static boolean verifyGrantResults(int[] grantResults) {
        // An empty array means the request was cancelled, so it does not count as granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 系统蓝牙中是否有已配对的nut设备(名称以"nut"开头，与ConnectStateDoctor相同).
     */
    public static boolean isSystemContainPairedNut() {
        // No adapter means no bonded devices to search.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        try {
            // On Android 12 and later reading bonded devices and their names needs
            // BLUETOOTH_CONNECT; without it the SecurityException below is logged and the result
            // is false.
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            if (devices != null) {
                for (BluetoothDevice device : devices) {
                    String name = device.getName();
                    // The prefix test is case-sensitive, so a device named "Nut..." does not
                    // match.
                    if (!TextUtils.isEmpty(name) && name.startsWith("nut")) {
                        return true;
                    }
                }
            }
        } catch (SecurityException e) {
            Timber.e(e, "isSystemContainPairedNut");
        }
        return false;
    }

    /** 两点间距离，单位米. */
    public static float geoDistance(Location start, Location end) {
        // Distance on the WGS84 ellipsoid, in metres.
        return start.distanceTo(end);
    }

    /** 两点间距离，单位米. */
    public static float geoDistance(Position start, Position end) {
        float[] results = new float[1];
        // results[0] receives the distance; the optional bearing slots are not requested, so
        // length 1 is enough.
        Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, results);
        return results[0];
    }

    /***********************************************************************************************
     * System screens.
     */

    public static void openAppSetting(Activity activity) {
        // A negative request code makes startActivityForResult behave like a plain startActivity,
        // with no result delivered.
        openAppSetting(activity, -1);
    }

    /** 应用详情设置页，requestCode非负时返回结果. */
    public static void openAppSetting(Activity activity, int requestCode) {
        // The "package" scheme URI selects this app's own details screen.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        startActivityForResult(activity, intent, requestCode);
    }

    public static void openBluetoothSetting(Activity activity) {
        startActivity(activity, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    public static void openLocationSetting(Activity activity) {
        startActivity(activity, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void openPhoneSettings(Activity activity) {
        startActivity(activity, new Intent(Settings.ACTION_SETTINGS));
    }

    /** 请求加入电池优化白名单. */
    public static void requestIgnoreBatteryOptimization(Activity activity) {
        // The intent action exists only from Android 6.0, so older versions do nothing.
        if (isGreaterOrEqual6_0()) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName()));
            startActivity(activity, intent);
        }
    }

    /***********************************************************************************************
     * Others.
     */

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // Without a clipboard service the copy is skipped silently.
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    /** SHA-1 of the UTF-8 text. */
    public static byte[] sha1(String text) {
        try {
            // Java platforms must provide SHA-1, so the exception branch is not expected in
            // practice.
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        return TypeConvertUtils.byteArray2hexString(bytes);
    }

    /**
     * 隐藏功能：连续点击达到次数后(含之后的每一次)返回true.
     *
     * @param clickCount 已点击次数
     */
    public static boolean clickShowHideFeature(int clickCount) {
        // With 7 as the threshold, a count of 6 gives false while 7, 8 and beyond give true.
        return clickCount >= HIDDEN_FEATURE_CLICK_COUNT;
    }

    /***********************************************************************************************
     * Private.
     */

    private static Locale getLocale(Context context) {
        // Uses the first locale of the configuration's list, which is the user's top preference on
        // Android 7.0 and later; an empty list falls back to the default locale.
        Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        return locale == null ? Locale.getDefault() : locale;
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service is treated like no active network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    private static boolean isGranted(Context context, String... permissions) {
        // Every permission must be granted; an empty list passes.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static boolean shouldShowRequest(Activity activity, String requestedKey, String[] permissions) {
        // Never asked before, so the system dialog will still appear.
        if (!PrefUtils.hasKey(activity, requestedKey)) {
            return true;
        }
        for (String permission : permissions) {
            // The rationale flag is true after a plain denial and false after "don't ask again" or
            // a grant, so a single true permission is enough for the dialog to show again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The app's own package info. The methods that use it take no Context, so the application is
     * taken from the running process.
     */
    private static PackageInfo getAppPackageInfo() {
        try {
            // currentApplication on the hidden ActivityThread class returns the process's
            // Application, or null before it exists.
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            // Flags 0 fetch only the basic package info, which includes versionCode and
            // versionName.
            return app == null ? null : app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // Any reflective or lookup failure is logged and gives null, which the version getters
            // turn into 0 or "".
            Timber.e(e, "getAppPackageInfo");
            return null;
        }
    }

    private static void startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Timber.e(e, "startActivity %s", intent);
        }
    }

    private static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            Timber.e(e, "startActivityForResult %s", intent);
        }
    }
}
