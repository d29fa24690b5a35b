/*
 * Runs, as one Robolectric test, the sequence a game goes through. The APK's package info gets a
 * version and one signature, and the install-referrer broadcast is delivered to the receiver
 * declared in the manifest. The Unity side then names its event game object, starts the singleton
 * plugin and waits for it. Every getter is printed one per line, so a run shows each value Unity
 * would read; nothing is asserted. Messages the plugin sends to Unity go to the same output
 * through UnitySendMessage.
 */
package com.melnenix.potprofit.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the game's APK, the Play Store and Unity's C# around the plug-in, under Robolectric.
 * Run with: mvn -B -ntp test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();

        // The game's APK: a version and one signing certificate.
        PackageInfo apk = shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName());
        apk.versionCode = 42;
        apk.versionName = "1.4.2";
        // The certificate is given as hex text; getSignature later prints the Base64 SHA-1 of this
        // first certificate.
        apk.signatures = new Signature[] {new Signature("3082019b30820104a003020102")};

        // The Play Store: the install broadcast, to the receiver declared in the manifest.
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER");
        // Already URL-encoded, as the receiver expects; it decodes to four utm pairs, and the
        // campaign FRIEND42 becomes the referral code.
        install.putExtra("referrer",
                "utm_source%3Dreferral%26utm_medium%3Dbanner%26utm_term%3Dpoker%26utm_campaign%3DFRIEND42");
        application.sendBroadcast(install);
        // Idling the main looper delivers the broadcast now, so the referrer is stored before the
        // plugin starts and reads it.
        shadowOf(Looper.getMainLooper()).idle();

        // Unity's C#.
        EventManager.setEventManager("GameEvents");
        DeviceInfoPlugin plugin = DeviceInfoPlugin.instance();
        plugin.setContext(application, true);
        // Unlike the tests' start helper, this loop has no limit, so the run would hang if
        // initialization never ended.
        while (!plugin.isInitialized()) {
            Thread.sleep(10);
        }

        // The getters are read only after isInitialized is true, the same point the device tests
        // wait for.
        System.out.println("getDeviceID: " + plugin.getDeviceID());
        System.out.println("getPackageName: " + plugin.getPackageName());
        System.out.println("getFullVersion: " + plugin.getFullVersion());
        System.out.println("getDisplayVersion: " + plugin.getDisplayVersion());
        System.out.println("getEmail: " + plugin.getEmail());
        System.out.println("getDevicePrimaryEmail: " + plugin.getDevicePrimaryEmail());
        System.out.println("getLocaleCountry: " + plugin.getLocaleCountry());
        System.out.println("getLocaleLanguage: " + plugin.getLocaleLanguage());
        System.out.println("getaPSSID: " + plugin.getaPSSID());
        System.out.println("getaPMacAddress: " + plugin.getaPMacAddress());
        System.out.println("getNetworkType: " + plugin.getNetworkType());
        System.out.println("getImei: " + plugin.getImei());
        System.out.println("getsDKVersion: " + plugin.getsDKVersion());
        System.out.println("getUniqueIdentifier: " + plugin.getUniqueIdentifier());
        System.out.println("isConnectedToWiFi: " + plugin.isConnectedToWiFi());
        System.out.println("isConnectedToCell: " + plugin.isConnectedToCell());
        System.out.println("getCarrierName: " + plugin.getCarrierName());
        System.out.println("getSystemDescription: " + plugin.getSystemDescription());
        System.out.println("getPhoneModel: " + plugin.getPhoneModel());
        System.out.println("getPhoneName: " + plugin.getPhoneName());
        System.out.println("getScreenSize: " + plugin.getScreenSize());
        System.out.println("getSystemVersion: " + plugin.getSystemVersion());
        System.out.println("getRegistrationID: " + plugin.getRegistrationID());
        System.out.println("forcedEmail: " + plugin.forcedEmail());
        System.out.println("getReferalData: " + plugin.getReferalData());
        System.out.println("getReferralCode: " + plugin.getReferralCode());
        // Trimmed so any whitespace around the encoded digest does not spill into the printed
        // line.
        System.out.println("getSignature: " + plugin.getSignature().trim());
        System.out.println("getSystemVolume: " + plugin.getSystemVolume());
        System.out.println("getSystemTime: " + plugin.getSystemTime());
        System.out.println("limitAdTracking: " + plugin.limitAdTracking());
        System.out.println("getAdvertisingIdentifier: " + plugin.getAdvertisingIdentifier());
    }
}
