/*
 * Tests DeviceInfoPlugin under Robolectric by seeding shadowed system services, secure settings,
 * accounts and the app's package info, then asserting on the plug-in's getters. Each test sets
 * device state first and then calls start, which calls setContext and waits for isInitialized.
 * Most values are snapshots taken at start, so a test that changes device state calls start again
 * on the same instance before it reads. Other getters read the device when called.
 * startCapturingOutput redirects System.out during start to catch the UnitySendMessage lines the
 * plug-in prints.
 */
package com.melnenix.potprofit.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

/**
 * The plug-in keeps its e-mail and settings between calls, as the game's singleton does; each test but
 * deviceInfoIsFilledAtStart starts its own instance, so that no test sees what another kept.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoPluginTest {
    /**
     * The same Application that start hands to the plug-in, so whatever is shadowed through it is
     * what the plug-in reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Telephony shadow: its setters take effect the next time start runs.
     */
    private final ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

    /** Does what Unity does: setContext(..., true), then waits until the advertising-ID query has ended. */
    static DeviceInfoPlugin start(DeviceInfoPlugin plugin) throws InterruptedException {
        plugin.setContext(RuntimeEnvironment.getApplication(), true);
        // Polls at most 1000 times, 10 ms apart (about 10 seconds), because initialization
        // finishes only after the advertising-ID query ends, not when setContext returns.
        for (int i = 0; i < 1000 && !plugin.isInitialized(); i++) {
            Thread.sleep(10);
        }
        // Fails the test instead of returning a plug-in that is still being initialized.
        assertTrue(plugin.isInitialized());
        return plugin;
    }

    private String startCapturingOutput(DeviceInfoPlugin plugin) throws InterruptedException {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, so each printed line reaches the buffer as soon as it is written.
        System.setOut(new PrintStream(captured, true));
        try {
            start(plugin);
        } finally {
            // Restored in finally, so a failed start does not leave later tests writing into this
            // buffer.
            System.setOut(out);
        }
        return captured.toString();
    }

    /**
     * A null mac is allowed; the device-ID fallback test uses it to leave the last fallback empty.
     */
    private void setWifi(String ssid, String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private PackageInfo apk() {
        // Returns the PackageInfo object Robolectric keeps for this package, so field writes show
        // up in later package-manager queries without reinstalling.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    @Test
    public void deviceInfoIsFilledAtStart() throws Exception {
        // ANDROID_ID is the first choice for both the device ID and the unique identifier.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        phone.setDeviceId("356938035643809");
        phone.setSimCountryIso("GB");
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        phone.setDataState(TelephonyManager.DATA_CONNECTED);
        phone.setNetworkOperatorName("Carrier");
        setWifi("HomeNet", "0a:1b:2c:3d:4e:5f");
        // Registers a connected Wi-Fi network so that isConnectedToWiFi reads true.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        apk().versionCode = 42;
        apk().versionName = "1.4.2";

        // Uses the shared instance(); every other test builds its own plug-in.
        DeviceInfoPlugin plugin = start(DeviceInfoPlugin.instance());

        assertEquals("0123456789abcdef", plugin.getDeviceID());
        assertEquals("0123456789abcdef", plugin.getUniqueIdentifier());
        assertEquals(app.getPackageName(), plugin.getPackageName());
        assertEquals(42, plugin.getFullVersion());
        assertEquals("1.4.2", plugin.getDisplayVersion());
        // No accounts were added, so the e-mail is the empty string.
        assertEquals("", plugin.getEmail());
        // The country comes from the SIM ISO code and is lower-cased, so "GB" becomes "gb".
        assertEquals("gb", plugin.getLocaleCountry());
        // Quotes are removed because the SSID may come back wrapped in double quotes.
        assertEquals("HomeNet", plugin.getaPSSID().replace("\"", ""));
        assertEquals("0a:1b:2c:3d:4e:5f", plugin.getaPMacAddress());
        assertEquals("GPRS", plugin.getNetworkType());
        assertEquals("356938035643809", plugin.getImei());
        assertEquals(35, plugin.getsDKVersion());
        assertTrue(plugin.isConnectedToWiFi());
        assertTrue(plugin.isConnectedToCell());
        assertEquals("Carrier", plugin.getCarrierName());
        // Joins Build.ID and Build.PRODUCT with a comma.
        assertEquals(Build.ID + "," + Build.PRODUCT, plugin.getSystemDescription());
        assertEquals(Build.MODEL, plugin.getPhoneModel());
        assertEquals(Configuration.SCREENLAYOUT_SIZE_NORMAL, plugin.getScreenSize());
        assertEquals(Build.VERSION.RELEASE, plugin.getSystemVersion());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);  // no wifi hardware
        // Restarting the same plug-in re-reads connectivity, and a missing Wi-Fi NetworkInfo
        // counts as not connected.
        assertFalse(start(plugin).isConnectedToWiFi());
    }

    @Test
    public void deviceIdFallsBackFromBadAndroidIdToImeiToWifiMac() throws Exception {
        DeviceInfoPlugin plugin = new DeviceInfoPlugin();
        // The plug-in rejects this ANDROID_ID, so the device ID falls back to the IMEI.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        phone.setDeviceId("356938035643809");
        setWifi("HomeNet", "0a:1b:2c:3d:4e:5f");
        assertEquals("356938035643809", start(plugin).getDeviceID());

        // An all-zero IMEI is rejected too, so the next fallback, the Wi-Fi MAC, is used.
        phone.setDeviceId("000000000000000");
        assertEquals("0a:1b:2c:3d:4e:5f", start(plugin).getDeviceID());

        setWifi("HomeNet", null);
        // With no MAC, the device ID ends up as the four-character text "null".
        assertEquals("null", start(plugin).getDeviceID());
    }

    @Test
    public void uniqueDeviceEveryLoginGivesRandomIdsAndEmail() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(AccountManager.get(app)).addAccount(new Account("bob@example.com", "com.google"));
        DeviceInfoPlugin plugin = new DeviceInfoPlugin();
        // Must be set before start, because start is where the random IDs and e-mail are
        // generated.
        plugin.setUniqueDeviceEveryLogin(true);

        start(plugin);

        // UUID.fromString throws on malformed input, so these lines check that each ID is
        // UUID-shaped.
        UUID.fromString(plugin.getDeviceID());
        UUID.fromString(plugin.getUniqueIdentifier());
        // The two IDs are drawn separately, so they differ.
        assertNotEquals(plugin.getDeviceID(), plugin.getUniqueIdentifier());
        // The account's address is replaced by a generated one; the message argument shows the
        // actual value if the check fails.
        assertTrue(plugin.getEmail(), plugin.getEmail().endsWith("@device.example"));
        assertEquals(plugin.getEmail(), plugin.getDevicePrimaryEmail());
    }

    @Test
    public void primaryEmailIsTheFirstEmailAccountAndIsKept() throws Exception {
        DeviceInfoPlugin none = start(new DeviceInfoPlugin());
        assertEquals("", none.getDevicePrimaryEmail());

        AccountManager accounts = AccountManager.get(app);
        // This account name has no @, so it is skipped even though it was added first.
        shadowOf(accounts).addAccount(new Account("Bob Smith", "com.example"));
        shadowOf(accounts).addAccount(new Account("bob@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("alice@example.com", "com.google"));
        DeviceInfoPlugin plugin = start(new DeviceInfoPlugin());
        assertEquals("bob@example.com", plugin.getEmail());

        shadowOf(accounts).removeAllAccounts();
        // Still answers with the address captured at start after the accounts are gone, so it is
        // not re-read.
        assertEquals("bob@example.com", plugin.getDevicePrimaryEmail());
    }

    @Test
    public void advertisingIdIsSentToUnity() throws Exception {
        DeviceInfoPlugin plugin = new DeviceInfoPlugin();
        String out = startCapturingOutput(plugin);

        String id = plugin.getAdvertisingIdentifier();
        assertNotEquals("", id);
        assertFalse(plugin.limitAdTracking());
        // Message shape: target object, method name, then the limit-tracking flag, a bar and the
        // advertising ID.
        assertTrue(out, out.contains("UnitySendMessage(PluginEventManager, OnObtainedAdvertisingId, false|" + id + ")"));
    }

    @Test
    public void messagesGoToTheNamedGameObject() throws Exception {
        // gameObject is static and shared by every test, so it is saved here and restored in
        // finally.
        String before = EventManager.gameObject;
        try {
            EventManager.setEventManager("GameEvents");
            assertTrue(startCapturingOutput(new DeviceInfoPlugin()).contains("UnitySendMessage(GameEvents, "));

            // A null name is stored as the empty string, not as null.
            EventManager.setEventManager(null);
            assertEquals("", EventManager.gameObject);
        } finally {
            EventManager.gameObject = before;
        }
    }

    @Test
    public void liveQueriesReadTheDeviceNow() throws Exception {
        DeviceInfoPlugin plugin = start(new DeviceInfoPlugin());
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        Locale.setDefault(Locale.JAPAN);
        apk().versionName = "2.0";
        // Under Robolectric this advances the fake clock, so elapsedRealtime is exact and matches
        // the plug-in's reading.
        SystemClock.sleep(1000);

        assertEquals(7, plugin.getSystemVolume());
        assertEquals(SystemClock.elapsedRealtime(), plugin.getSystemTime());
        assertEquals("ja", plugin.getLocaleLanguage());
        // With no SIM or network country set, the locale's country is used and keeps its
        // upper-case form.
        assertEquals("JP", plugin.getLocaleCountry());
        // The overload that takes a Context re-reads package info and sees "2.0", unlike the value
        // snapshotted at start.
        assertEquals("2.0", plugin.getDisplayVersion(app));
    }

    @Test
    public void countryComesFromSimThenNetworkUnlessCdmaThenLocale() throws Exception {
        Locale.setDefault(Locale.FRANCE);
        phone.setSimCountryIso("GB");
        phone.setNetworkCountryIso("DE");
        // The SIM country wins over the network country.
        assertEquals("gb", start(new DeviceInfoPlugin()).getLocaleCountry());

        phone.setSimCountryIso("");
        // An empty SIM country falls through to the network country.
        assertEquals("de", start(new DeviceInfoPlugin()).getLocaleCountry());

        // On a CDMA phone the network country is skipped, so with no SIM country the default
        // locale's "FR" is used.
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("FR", start(new DeviceInfoPlugin()).getLocaleCountry());
    }

    @Test
    public void networkTypeIsGprsUnknownOrOther() throws Exception {
        // One instance restarted for each network type, showing the mapping is redone on every
        // start.
        DeviceInfoPlugin plugin = new DeviceInfoPlugin();
        for (int type : new int[] {TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_UMTS}) {
            phone.setNetworkType(type);
            assertEquals("GPRS", start(plugin).getNetworkType());
        }
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        assertEquals("UNKNOWN", start(plugin).getNetworkType());
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Types outside the known groups give "OTHER:" followed by the type's numeric constant.
        assertEquals("OTHER:13", start(plugin).getNetworkType());
    }

    @Test
    public void signatureIsBase64Sha1OfFirstCertificate() throws Exception {
        DeviceInfoPlugin plugin = start(new DeviceInfoPlugin());
        // With no signatures on the package, the result is empty.
        assertEquals("", plugin.getSignature());

        byte[] certificate = {48, -126, 1, -101, 48, -126, 1, 4};
        // Only the first certificate is hashed; the second is there to show it is ignored.
        apk().signatures = new Signature[] {new Signature(certificate), new Signature(new byte[] {1})};
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(certificate);
        // trim removes a trailing line break the plug-in's Base64 output may carry.
        assertEquals(Base64.getEncoder().encodeToString(sha1), plugin.getSignature().trim());
    }
}
