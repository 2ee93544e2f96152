/*
 * Robolectric tests that change framework state through shadows (manifest meta-data, locale
 * qualifiers, the manufacturer, the Bluetooth and location services, granted permissions) and then
 * check how GeneralUtil's answers follow it. Each test builds its state step by step, so the order
 * of the shadow calls and assertions inside a test matters.
 */
package com.wellelio.nutapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** The checks that pick SDK paths, gate the permission guide and validate the account forms. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeneralUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void channelLocaleAndBrandPickTheSdkPaths() {
        // No UMENG_CHANNEL meta-data: no channel, so push, geofence and Firebase take the
        // non-Google paths.
        assertFalse(GeneralUtil.isUMChannel(app, "googleplay"));
        assertFalse(GeneralUtil.isGooglePlayAvailable(app));
        Bundle metaData = new Bundle();
        metaData.putString("UMENG_CHANNEL", "googleplay");
        // The meta-data is set on the package info that the shadowed package manager returns, so
        // GeneralUtil now sees the channel; the "wellelio" check shows the channel must match the
        // given name, not just be present.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        assertTrue(GeneralUtil.isUMChannel(app, "googleplay"));
        assertFalse(GeneralUtil.isUMChannel(app, "wellelio"));

        assertFalse(GeneralUtil.isChina(app));
        assertTrue(GeneralUtil.isEnglish(app));
        // The default Robolectric locale is English with no Chinese region; the qualifier switch
        // holds for the rest of this test only, and under it the country code comes out as "+86".
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertTrue(GeneralUtil.isChina(app) && GeneralUtil.isChinese(app));
        assertEquals("+86", GeneralUtil.getCurCountryCode(app));

        assertFalse(GeneralUtil.isPhoneBrand("HUAWEI"));
        // The default manufacturer under Robolectric is not "HUAWEI", so the brand check turns
        // true only after this override.
        ShadowBuild.setManufacturer("HUAWEI");
        assertTrue(GeneralUtil.isPhoneBrand("HUAWEI"));
    }

    @Test
    public void permissionGuideAsksFirstThenSendsToSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Bluetooth and location are both switched on, so the guide asserted next is still needed
        // only because the permissions are not yet granted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        assertTrue(GeneralUtil.isNeedShowPermissionGuideActivity(activity));

        // Never asked: the system dialog is shown.
        assertTrue(GeneralUtil.shouldShowRequestLocationPermission(activity));
        // Request code 1 is arbitrary here; after a request, with the rationale flag still at its
        // default of false, the check reports that the dialog can no longer be shown.
        GeneralUtil.requestGrantLocation(activity, 1);
        // Denied for good (no rationale): only the settings screen can grant it.
        assertFalse(GeneralUtil.shouldShowRequestLocationPermission(activity));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertTrue(GeneralUtil.shouldShowRequestLocationPermission(activity));

        // Fine location plus the two Bluetooth permissions are what the guide waits for; once all
        // are granted it is no longer needed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(GeneralUtil.isLocationEnabled(activity) && GeneralUtil.isBluetoothGranted(activity));
        assertFalse(GeneralUtil.isNeedShowPermissionGuideActivity(activity));
    }

    @Test
    public void phoneNumberIsCheckedForTheShownCountry() {
        // A leading plus is stripped and a bare code is returned unchanged.
        assertEquals("86", GeneralUtil.formatCountryCode("+86"));
        assertEquals("86", GeneralUtil.formatCountryCode("86"));
        TextView country = new TextView(app);
        TextView phone = new TextView(app);
        country.setText("+86");
        phone.setText("13800138000");
        // The country code comes from the first view's text: the 11-digit mainland mobile number
        // is valid for +86 but not for +1, and the 10-digit number is valid for +1.
        assertTrue(GeneralUtil.isValidPhoneNumber(country, phone));
        country.setText("+1");
        assertFalse(GeneralUtil.isValidPhoneNumber(country, phone));
        phone.setText("2015550123");
        assertTrue(GeneralUtil.isValidPhoneNumber(country, phone));
    }

    @Test
    public void requestHeadersCarryTheManifestVersion() {
        // Version code 1 and name 1.0.0 are what the test build reports, so the user agent starts
        // with "NutForNutale/1.0.0 (Android ".
        assertEquals(1, GeneralUtil.getAppVersionCode());
        assertTrue(GeneralUtil.getUserAgent().startsWith("NutForNutale/1.0.0 (Android "));
    }
}
