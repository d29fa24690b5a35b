/*
 * Handles the install referrer broadcast: it first hands the intent to the Tracker superclass,
 * then URL-decodes the referrer, splits it into key-value pairs and keeps the four utm fields. If
 * any of those fields is present, each is escaped and all four are stored as one pipe-separated
 * record. A separate referral code is also stored when the source is "referral". DeviceInfoPlugin
 * reads these stored values back through the static getters.
 */
package com.melnenix.potprofit.unityplugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.mobileapptracker.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Passes the INSTALL_REFERRER broadcast on to MobileAppTracker and stores the parsed
 * referrer data in the shared preferences.
 */
public class InstallReferrerReceiver extends Tracker 
{
	private static final String TAG = InstallReferrerReceiver.class.getName();
    /**
     * While this is null, the source is stored without a prefix, and getInstallReferrer defaults
     * to an empty string.
     */
    private static final String REF_SOURCE_PREFIX = null;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.i(TAG,"Receiving broadcast!");
        super.onReceive(context,intent);

        String referrer = intent.getStringExtra("referrer");
        String action=intent.getAction();
        Log.i(TAG,"action: '"+action+"' referrer string: '"+referrer+"'");
		// Any other action, or a missing referrer, returns here after the superclass has already
		// handled the intent.
		if (!"com.android.vending.INSTALL_REFERRER".equals(action) || referrer == null) {
			return;
		}
		
		try{
            // If decoding throws, the raw string is used unchanged.
            referrer = URLDecoder.decode(referrer, "UTF-8");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}

        Log.i(TAG,"decoded referrer string: "+referrer);

        Map<String, String> map = formatReferrer(referrer);

        String referrerSource = map.get("utm_source");
        String referrerMedium = map.get("utm_medium");
        String referrerTerm = map.get("utm_term");
        String referrerCampaign = map.get("utm_campaign");

        Log.i(TAG,"referrer map size: "+map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Log.i(TAG,"referrer map key: '"+entry.getKey()+"' value: '"+entry.getValue()+"'");
        }

        if( REF_SOURCE_PREFIX != null )
        {
            if(referrerSource == null)
                referrerSource = REF_SOURCE_PREFIX;
            else
                referrerSource = REF_SOURCE_PREFIX + ":" + referrerSource;
        }

        SharedPreferences preferences = context.getSharedPreferences(DeviceInfoPlugin.APP_PREFRENCES, Context.MODE_PRIVATE);

        // Nothing is written when no utm field is present, so values stored earlier survive.
        if(referrerSource!=null || referrerMedium!=null || referrerTerm!=null || referrerCampaign!=null) {
            SharedPreferences.Editor editor = preferences.edit();
            referrerSource = clean(referrerSource);
            referrerMedium = clean(referrerMedium);
            referrerTerm = clean(referrerTerm);
            referrerCampaign = clean(referrerCampaign);

            // Field order is campaign, source, medium, term; for example, campaign "spring" and
            // source "referral" with the others absent give "spring|referral|none|none".
            String installRef = referrerCampaign+"|"+referrerSource+"|"+referrerMedium+"|"+referrerTerm;

            Log.i(TAG,"installRef: '"+installRef+"'");

            // clean never returns null, so the referrerSource comparison below cannot throw.
            editor.putString("INSTALL_REFERRER", installRef);

            //if referral source, use referral code naming convention
            if(referrerSource.equals("referral"))
                editor.putString("REFERRAL_CODE", referrerCampaign);

            // commit writes synchronously and returns only after the values are stored.
            editor.commit();
        }

        Log.i(TAG,"ref complete");
	}

    /**
     * Escapes backslashes first, then turns "|" into "\p", so "a|b" becomes "a\pb" and cannot
     * split the stored record; null or empty input becomes "none".
     */
    private String clean(String val) {
        if(val == null)
            return "none";

        val = val.replace("\\", "\\\\").replace("|", "\\p");
        if(val.length() != 0)
            return val;
        else {
            return "none";
        }
    }
	
	/**
	 * Helper function to split the referrer string into a map of key-value pairs.
	 *  
	 * @param referrerString The INSTALL_REFERRER string. 
	 * @return map of key-value pairs.
	 */
    static Map<String, String> formatReferrer(String referrerString)
    {
        // Parts without exactly one "=" are dropped. The -1 limit keeps empty values, so
        // "utm_term=" maps utm_term to "". A repeated key keeps its last value.
        String[] parts = referrerString.split("&");
        Map<String, String> retVal = new HashMap<String, String>();
        for (String part : parts) 
        {
        	String[] subparts = part.split("=", -1);
        	if(2 != subparts.length)
        		continue;
        	retVal.put(subparts[0], subparts[1]);
        } 
        return retVal;
    };

    public static String getInstallReferrer(SharedPreferences preferences)
    {
        String retVal = "";
        if( REF_SOURCE_PREFIX != null )
        {
            retVal = "none|"+REF_SOURCE_PREFIX+"|none|none";  //default when a source prefix is set
        }
        // Returns the stored record if one exists, otherwise the default chosen above.
        return preferences.getString("INSTALL_REFERRER", retVal);
    }

    public static String getReferralCode(SharedPreferences preferences)
    {
        return preferences.getString("REFERRAL_CODE", "");  //blank by default
    }
}
