// Stand-in for the Unity engine's UnityPlayer (not rebuilt here): only the member the plug-in calls.
// UnitySendMessage prints the call as one line, so a run shows what the game object would receive.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
