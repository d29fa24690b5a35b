/*
 * Collects device, app, network and identity details for a Unity game through one shared instance.
 * A caller passes a Context to setContext. With initialize set to true, initialize fills the
 * cached fields, and the simple getters then return those values. If initialize never runs, the
 * getters return null or zero. Flags such as setUniqueDeviceEveryLogin must be set before
 * initialize, because initialize reads them. The advertising id is fetched on a separate thread,
 * so isInitialized turns true only after that thread ends, whether or not the lookup succeeded.
 * Install referrer data comes from the shared preferences that InstallReferrerReceiver writes.
 */
package com.melnenix.potprofit.unityplugin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public class DeviceInfoPlugin {
    
    /**
     * Created eagerly when the class loads; instance() returns this same object on every call.
     */
    private static DeviceInfoPlugin instance = new DeviceInfoPlugin();
    /**
     * Used with Pattern.matches, so the whole IMEI must equal one of these alternatives; a value
     * that merely contains one of them does not match.
     */
    private static final String BAD_IMEI_REGEX = "0|357952004194263|359732004061136|88508850885050|" +
            "000000000000000|null|357932005374429|352272017812370";
    /**
     * Whole-string alternatives for ANDROID_ID values that getUniquePhoneIdentifier rejects before
     * it falls back to the IMEI or the MAC address.
     */
    private static final String BAD_DEVICE_ID_REGEX = "9774d56d682e549c|dead00beef|null|42a4484db2fea1d1|" +
            "6db4aa2ac2ed4040|58449f79836449c2|e77bc4e2d3963d75|2164eb3f0686f216|4955195b248cfae3|ac47f4c59cd952e0|" +
            "Android|17a4f9b532bd82b4|2b921d7eff142700|848d1acc1d9484cd|5549fd5ab0652b2b|c7983e8558ffc224|55450b05e184a5a3";
    /**
     * Shared with InstallReferrerReceiver, which writes referrer data under this preferences name
     * for initialize to read later.
     */
    static final String APP_PREFRENCES = "PP_AndroidPreferences";
    public static DeviceInfoPlugin instance() {return instance;}
    private Context context;
    private String referalData;
    private String deviceID;
    private String systemDescription;
    private String displayVersion;
    private int sDKVersion;
    private String phoneName;
    private String uniqueIdentifier;
    private String carrierName;
    private String networkType;
    private String aPMacAddress;
    private String aPSSID;
    private boolean isConnectedToCell;
    private boolean isConnectedToWiFi;
    private String imei;
    private String email;
    private String registrationID;
    private String phoneModel;
    private int fullVersion;
    private String packageName;
    private String systemVersion;
    private int screenSize;
    private String referralCode;
    private String country;
    private boolean useUniqueDeviceEveryLogin;
    /**
     * Written by the background advertising-id thread and read from other threads, hence the
     * atomic holder; it stays empty if the lookup fails or has not finished yet.
     */
    private AtomicReference<String> advertiserID = new AtomicReference<String>("");
    private AtomicBoolean limitAdTracking = new AtomicBoolean();
    /**
     * Volatile so that a value set by the advertising-id thread is seen by callers that poll
     * isInitialized.
     */
    private volatile boolean initialized = false;

    /**
     * Turns null into the literal text "null" instead of returning null.
     */
    public static String nullCheck(Object object)
    {
        return object!=null?object.toString():"null";
    }
    
    /**
     * Must be called before initialize, since initialize and getDevicePrimaryEmail read this flag
     * to choose between real and random identifiers.
     */
    public void setUniqueDeviceEveryLogin(boolean useUniqueDeviceEveryLogin)
    {
        this.useUniqueDeviceEveryLogin = useUniqueDeviceEveryLogin;
    }
    
    /**
     * The context is kept for later live calls such as getSystemVolume and getSignature; passing
     * initialize false stores it without gathering anything.
     */
    public void setContext(Context context, boolean initialize)
    {
        System.out.println("DeviceInfoPlugin: Setting context");
        this.context = context;
        
        if(initialize)
        {
            initialize();
        }
    }
    
    private void initialize()
    {
        System.out.println("DeviceInfoPlugin: Initializing");
        
        deviceID = getUniquePhoneIdentifier(context);
        // Set before getVersion and getDisplayVersion, because both look up package info through
        // getPackageName().
        packageName = context.getPackageName();
        fullVersion = getVersion(context);
        displayVersion = getDisplayVersion(context);
        email = getDevicePrimaryEmail(context);
        
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the WiFi NetworkInfo is fetched; it may be null and drives isConnectedToWiFi below.
        NetworkInfo nInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        //get a valid ISO country code - first from sim, if valid. Otherwise from network info.
        String simCountry = tm.getSimCountryIso();
        if(simCountry != null && simCountry.length() == 2)
        {
            // Locale.US keeps the lowercasing independent of the device's own locale.
            country = simCountry.toLowerCase(Locale.US);
        }
        else if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
        {
            // Reached only for non-CDMA phones, so a CDMA phone without a valid SIM country leaves
            // country null, and getLocaleCountry then falls back to the default locale.
            String networkCountry = tm.getNetworkCountryIso();
            if(networkCountry != null && networkCountry.length() == 2)
            {
                country = networkCountry.toLowerCase(Locale.US);
            }
        }
        
        
        WifiInfo wi = wm.getConnectionInfo();
        if(wi!=null)
        {
            aPSSID = wi.getSSID();
            aPMacAddress = wi.getMacAddress();
        }
        
        // GPRS, EDGE and UMTS all map to "GPRS"; any other code becomes "OTHER:" plus its number,
        // so 13 gives "OTHER:13".
        switch(tm.getNetworkType())
        {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN: networkType = "UNKNOWN";break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_UMTS: networkType = "GPRS";break;
            default: networkType = "OTHER:"+tm.getNetworkType();
        }
        String imei = tm.getDeviceId();
        // Strips every non-word character, so "35-1234" becomes "351234"; no bad-IMEI check is
        // applied here, unlike in getUniquePhoneIdentifier.
        this.imei = imei==null?null:imei.replaceAll("\\W", "");
        
        sDKVersion = Build.VERSION.SDK_INT;
        // This raw ANDROID_ID is not checked against BAD_DEVICE_ID_REGEX, unlike deviceID; in
        // unique-device mode it is replaced by a new random UUID on each initialize.
        uniqueIdentifier= Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(useUniqueDeviceEveryLogin)
        {
            uniqueIdentifier = UUID.randomUUID().toString();
        }
        phoneName = null;
        isConnectedToWiFi = nInfo != null && nInfo.isConnected();
        isConnectedToCell = tm.getDataState()==TelephonyManager.DATA_CONNECTED;
        carrierName = tm.getNetworkOperatorName();
        systemDescription = Build.ID+","+Build.PRODUCT;
        phoneModel = Build.MODEL;
        // The mask keeps only the size-class bits, so the result equals one of the
        // Configuration.SCREENLAYOUT_SIZE_* constants.
        screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        systemVersion = Build.VERSION.RELEASE;
        
        // Returns at once; the advertising id and the limitAdTracking flag are filled in later on
        // another thread.
        getAdvertiserID();
        
        SharedPreferences preferences = context.getSharedPreferences(APP_PREFRENCES, Context.MODE_PRIVATE);
        // Reads the values stored by InstallReferrerReceiver; before any referrer broadcast
        // arrives, these are the defaults its getters supply.
        referalData = InstallReferrerReceiver.getInstallReferrer(preferences);
        referralCode = InstallReferrerReceiver.getReferralCode(preferences);
    }
    
    public String getDevicePrimaryEmail()
    {
        return getDevicePrimaryEmail(context);
    }
    
    /**
     * Caches the first account name that matches the email pattern, or an empty string if none
     * matches, so the account scan runs at most once. In unique-device mode nothing is cached, and
     * each call makes a new random address.
     */
    private String getDevicePrimaryEmail(Context context)
    {
        String email;
        if(this.email!=null)
        {
            email = this.email;
        }
        else if(!useUniqueDeviceEveryLogin)
        {
            email = "";
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts)
            {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
                {
                    email = account.name;
                    break;
                }
            }
            this.email = email;
        }
        else
        {   //"forced" email - random each time when a unique device is used every login
            // The hex form of the random double's bit pattern gives a fresh local part on every
            // call.
            email = Long.toHexString(Double.doubleToLongBits(Math.random()))+"@device.example";
        }
        return email;
    }
    
    /**
     * Queries the advertising id on a background thread and reports it to Unity.
     * Sets limitAdTracking true if we have an advertising id but user has opted out.
     */
    private void getAdvertiserID()
    {
        // The advertising-id call blocks, so it runs off the calling thread; the finally block
        // marks the plugin initialized even when the lookup throws.
        new Thread(new Runnable(){
            @Override
            public void run()
            {
                try
                {
                    final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                    advertiserID.set(adInfo.getId());
                    limitAdTracking.set(adInfo.isLimitAdTrackingEnabled());
                    
                    // The message is "true|<id>" or "false|<id>", with the limit-ad-tracking flag
                    // first.
                    String message = (adInfo.isLimitAdTrackingEnabled()?"true":"false")+"|"+adInfo.getId();
                    
                    UnityPlayer.UnitySendMessage(EventManager.gameObject, EventManager.Events.OnObtainedAdvertisingId, message);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    setInitialized(true);
                }
            }
        }).start();
    }
    
    /**
     * Fallback order: a random UUID in unique-device mode; otherwise ANDROID_ID unless it is null
     * or listed as bad; then the IMEI with non-word characters stripped unless it is null or
     * listed as bad; then the WiFi MAC address, or "null" when that is null.
     */
    private String getUniquePhoneIdentifier(Context context)
    {
        String id;
        if(useUniqueDeviceEveryLogin)
        {
            id = UUID.randomUUID().toString();
        }
        else
        {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(id!=null && Pattern.matches(BAD_DEVICE_ID_REGEX, id))
            {
                id=null;
            }
            if(id==null)
            {
                TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                String imei = tm.getDeviceId();
                if(imei!=null && !Pattern.matches(BAD_IMEI_REGEX, imei))
                {
                    id = imei.replaceAll("\\W", "");
                }
                else
                {
                    WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInf = wifiMan.getConnectionInfo();
                    String macAddr = wifiInf.getMacAddress();
                    id = nullCheck(macAddr);
                }
            }
        }
        return id;
    }
    
    /**
     * Returns 0 if the package lookup throws, for example while packageName is still null.
     */
    private int getVersion(Context context)
    {
        int v=0;
        try {
            v = context.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }
    
    /**
     * Returns an empty string if the package lookup throws.
     */
    public String getDisplayVersion(Context context)
    {
        String v="";
        try
        {
            v = context.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return v;
    }
    
    public String getDisplayVersion() { return displayVersion; }
    public String getSystemDescription(){return systemDescription;}
    public int getsDKVersion() { return sDKVersion; }
    public String getPhoneName(){return phoneName;}
    public String getUniqueIdentifier(){return uniqueIdentifier;}
    public String getCarrierName() {return carrierName;}
    public String getNetworkType() {return networkType;}
    public String getaPMacAddress() {return aPMacAddress;}
    public String getaPSSID() {return aPSSID;}
    public boolean isConnectedToCell() {return isConnectedToCell;}
    public boolean isConnectedToWiFi() {return isConnectedToWiFi;}
    public String getImei() {return imei;}
    public String getReferalData() {return referalData;}
    public String getPhoneModel() {return phoneModel;}
    public String getEmail() {return email;}
    public String getRegistrationID() {return registrationID;}
    public int getFullVersion() {return fullVersion;}
    public int getScreenSize() {return screenSize;}
    public String getPackageName(){return packageName;}
    public String getDeviceID(){return deviceID;}
    public String getSystemVersion() {return systemVersion;}
    public int getSystemVolume(){
        // Read live from the music stream on each call rather than cached by initialize, so a
        // context must be set first.
        return ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    /**
     * Milliseconds since boot, including time asleep; this is not wall-clock time.
     */
    public long getSystemTime() { return SystemClock.elapsedRealtime(); }
    public String getReferralCode() {return referralCode;}
    public String getAdvertisingIdentifier() { return advertiserID.get(); }
    /**
     * Hashes only the first signing certificate with SHA-1 and returns the digest Base64 encoded;
     * Base64.DEFAULT adds a trailing line break. Any failure is logged and leaves the empty string
     * as the result.
     */
    public String getSignature()
    {
        String data = "";
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures.length != 0)
            {
                // Process the first signature.
                Signature signature = signatures[0];
                
                // Generate a SHA-1 digest.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                byte[] newData = md.digest();
                data = new String(Base64.encode(newData, Base64.DEFAULT));
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("name not found", e.toString());
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("no such an algorithm", e.toString());
        }
        catch (Exception e)
        {
            Log.e("exception", e.toString());
        }
        return data;
    }
    /**
     * Returns false in every case, even when getDevicePrimaryEmail produced a random address.
     */
    public boolean forcedEmail()
    {
        return false;
    }
    public boolean limitAdTracking()
    {
        return limitAdTracking.get();
    }
    public String getLocaleLanguage()
    {
        return Locale.getDefault().getLanguage();
    }
    
    public String getLocaleCountry()
    {
        // Prefers the two-letter SIM or network country from initialize, which is lower case;
        // otherwise returns the default locale's country, which is normally upper case.
        return country!=null?country:Locale.getDefault().getCountry();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
