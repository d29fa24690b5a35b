/*
 * Holds the Unity game object name and the event method names that plugin code passes to
 * UnitySendMessage when reporting results.
 */
package com.melnenix.potprofit.unityplugin;

public class EventManager {
    
    static String gameObject = "PluginEventManager";//default
    
    public static void setEventManager(String gameObjectName)
    {
        // A null name is stored as an empty string.
        gameObject = gameObjectName==null?"":gameObjectName;
    }
    
    static class Events
    {
        static String OnInstall = "OnInstall";
        static String OnObtainedAdvertisingId = "OnObtainedAdvertisingId";
        static String OnObtainedLimitAdTracking = "OnObtainedLimitAdTracking";
    }
}
