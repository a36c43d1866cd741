package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer, the engine that loads these plug-ins and can't be had here.
 * It holds Unity's current activity and keeps, in order, each message that the plug-ins send to
 * the game's objects, so that a test or the example can read what Unity got; each is printed as
 * one line.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent so far, oldest first, each as {gameObject, method, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    /**
     * Records and prints only; Unity's delivers the message to the game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] {gameObject, method, message});
        System.out.println("Unity <- " + gameObject + "." + method + ": " + message);
    }
}
