/*
 * Sends the install-referrer broadcast through the Application and checks what
 * InstallReferrerReceiver stores in the PP_AndroidPreferences shared preferences. It also checks
 * what DeviceInfoPlugin reads back from there at start. The referrer arrives URL-encoded as
 * key=value pairs joined by &. The stored INSTALL_REFERRER is campaign|source|medium|term, and
 * REFERRAL_CODE holds the campaign.
 */
package com.melnenix.potprofit.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Does what the Play Store does: the install broadcast, to the receiver the manifest declares. */
    private SharedPreferences install(String referrer) throws Exception {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        if (referrer != null) {
            // The referrer is URL-encoded as the receiver expects; a null referrer sends the
            // intent with no extra at all.
            intent.putExtra("referrer", URLEncoder.encode(referrer, "UTF-8"));
        }
        app.sendBroadcast(intent);
        // Runs the queued broadcast on the main looper so the receiver has written its preferences
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return app.getSharedPreferences("PP_AndroidPreferences", 0);
    }

    @Test
    public void installReferrerIsStoredAndReadAtStart() throws Exception {
        install("utm_source=referral&utm_medium=banner&utm_term=poker&utm_campaign=FRIEND42");

        DeviceInfoPlugin plugin = DeviceInfoPluginTest.start(new DeviceInfoPlugin());

        assertEquals("FRIEND42|referral|banner|poker", plugin.getReferalData());
        assertEquals("FRIEND42", plugin.getReferralCode());
    }

    @Test
    public void missingPartsAreNoneAndSeparatorsEscapedWithoutCodeForOtherSources() throws Exception {
        SharedPreferences preferences = install("utm_source=ads&utm_medium=&utm_campaign=a|b\\c");

        // An empty medium and a missing term become "none". In the campaign a pipe becomes \p and
        // a backslash is doubled, keeping the pipe-separated fields apart. No referral code is
        // stored for a source other than "referral".
        assertEquals("a\\pb\\\\c|ads|none|none", preferences.getString("INSTALL_REFERRER", null));
        assertFalse(preferences.contains("REFERRAL_CODE"));
    }

    @Test
    public void aPartThatIsNotKeyValueIsSkipped() throws Exception {
        // The part with no = is skipped, and utm_term=a=b is dropped as well, so the term stays
        // none.
        SharedPreferences preferences = install("junk&utm_source=referral&utm_term=a=b&utm_campaign=FRIEND42");

        assertEquals("FRIEND42|referral|none|none", preferences.getString("INSTALL_REFERRER", null));
        assertEquals("FRIEND42", preferences.getString("REFERRAL_CODE", null));
    }

    @Test
    public void otherActionOrNoReferrerStoresNothing() throws Exception {
        Intent other = new Intent(Intent.ACTION_PACKAGE_ADDED).putExtra("referrer", "utm_source%3Dreferral");
        // Called directly with another action, the receiver stores nothing even though a referrer
        // extra is present.
        new InstallReferrerReceiver().onReceive(app, other);
        install(null);

        DeviceInfoPlugin plugin = DeviceInfoPluginTest.start(new DeviceInfoPlugin());
        assertEquals("", plugin.getReferalData());
        assertEquals("", plugin.getReferralCode());
    }
}
