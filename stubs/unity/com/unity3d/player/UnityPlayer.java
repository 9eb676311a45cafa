/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer. Unity is the host program and is not rebuilt:
 * the game supplies the real class at run time, so this one is compiled against and kept out of the
 * library jar. It holds the activity that Unity would set, prints each message sent to the game and
 * keeps the messages in arrival order for the example and the tests to take.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UnityPlayer {
	public static Activity currentActivity;

	private static final BlockingQueue<String[]> mMessages = new LinkedBlockingQueue<String[]>();

	/**
	 * Unlike Unity, which calls the named method on the game object, this only prints and queues
	 * the message.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println(gameObject + "." + methodName + ": " + message);
		mMessages.add(new String[]{gameObject, methodName, message});
	}

	/** Takes the oldest message as {gameObject, methodName, message}, or null when none comes in time. */
	public static String[] takeMessage(long timeoutMillis) throws InterruptedException {
		return mMessages.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}
}
