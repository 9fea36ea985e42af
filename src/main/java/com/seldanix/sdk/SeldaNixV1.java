package com.seldanix.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import anywheresoftware.b4a.BA;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@BA.ShortName("SeldaNix")
@BA.Version(1.7f)
public class SeldaNixV1 {
	
	public void initialize(final BA ba){
		SeldaNix.initialize(ba.context,false);
	}

	/**
	 * When subscribing to a topic you will get notifications sent to the provided topic.
	 */
	public void subscribe(final BA ba, String topic){
		SeldaNix.subscribe(ba.context,topic);
	}

	/**
	 * Unsubscribe from a topic.
	 */
	public void unSubscribe(final BA ba, String topic){
		SeldaNix.unsubscribe(ba.context,topic);
	}

	/**
	 * Turns notifications off on the device.
	 */
	public void notificationOff(final BA ba){
		SeldaNix.setNotificationOff(ba.context);
	}

	/**
	 * Turns notifications on on the device.
	 */
	public void notificationOn(final BA ba){
		SeldaNix.setNotificationOn(ba.context);
	}

	/**
	 * Return true if {@link SeldaNix}'s initialization has finished, False otherwise
	 */
	public boolean seldanixInitialized(final BA ba){
		return SeldaNix.isSeldaNixInitialized(ba.context);
	}

	/**
	 * Gets unique identifier of the device assigned by {@link SeldaNix}.
	 * @return The unique identifier of the device used by SeldaNix.
	 */
	public String getId(final BA ba){
		return SeldaNix.getId(ba.context);
	}

	
	/**
	 * Sends a simple notification with a title and a message to a specific user using SeldaNix.
	 */
	public void sendSimpleNotifToUser(final BA ba, String userid, String title, String msg){
		SeldaNix.sendSimpleNotifToUser(ba.context,userid,title, msg);
	}
	
	/**
	 * Sends an advanced notification to a specific user using SeldaNix. This allows you to target specific users with custom notifications.
	 */
	public void sendAdvancedNotifToUser(final BA ba, String userid, String jsonNotif){
		try {
			SeldaNix.sendAdvancedNotifToUser(ba.context,userid, jsonNotif);
		} catch (Exception e) {
			Log.e("SeldaNix","Could not send notif",e);
			e.printStackTrace();
		}
	}	
	
	public void sendCustomJsonToUser(final BA ba, String userid, String customJson){
		try {
			SeldaNix.sendCustomJsonToUser(ba.context,userid, customJson);
		} catch (Exception e) {
			Log.e("SeldaNix","Could not send notif",e);
			e.printStackTrace();
		}
	}	
	
	@BA.ShortName("PushPoleB4AUtil")
	public static class SeldaNixB4AUtil{
		public static String getSeldaNixJsonMsg(Intent i){
			String extras = "";
			if(i.hasExtra("json")){
				try {
					Bundle data = i.getBundleExtra("json");
					extras = bundleToJson(data).toString();
					Log.d("SeldaNix-B4A", "New json message arrived: "+extras);
				} catch (Exception e) { }
			}else if(i.hasExtra("")){
				String msg = i.getStringExtra("");
				Log.d("SeldaNix-B4A", "New json message arrived: "+msg);
				return msg;
			}else if(i.hasExtra("custom_content")){
				String msg = i.getStringExtra("custom_content");
				Log.d("SeldaNix-B4A", "New json message arrived: "+msg);
				return msg;
			}
			return extras;
		}

		public static JSONObject bundleToJson(Bundle extras) {
			JSONObject obj = new JSONObject();

			Set<String> keys = extras.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String key = it.next();
				String val = String.valueOf(extras.get(key));
				try {
					if(val.trim().startsWith("{") && val.trim().endsWith("}"))
						obj.put(key, new JSONObject(val));
					else if(val.trim().startsWith("[") && val.trim().endsWith("]"))
						obj.put(key, new JSONArray(val));
					else
						obj.put(key, val);
				} catch (JSONException e) {
					try {
						obj.put(key, val);
					} catch (JSONException e1) {
					}
				}
			}

			return obj;
		}

	}


	/**
	 * Creates a notification channel.
	 *
	 * Importance levels:
	 * <ul>
	 * <li>(0) Indicates that notifications should not be displayed.</li>
	 * <li>(1) Indicates that the notification is of minimum importance.</li>
	 * <li>(2) Indicates that the notification is of low importance.</li>
	 * <li>(3) Indicates that the notification is of default importance.</li>
	 * <li>(4) Indicates that the notification is of high importance.</li>
	 * </ul>
	 *
	 * Lock screen visibility levels:
	 * <ul>
	 * <li>(0) Private: the notification's content is hidden on the lock screen.</li>
	 * <li>(1) Public: the notification is fully visible on the lock screen.</li>
	 * <li>(-1) Secret: the notification is not shown on the lock screen.</li>
	 * </ul>
	 *
	 * @param channelId This is how you will reference your channel.
	 * @param channelName This is how your channel will appear in device Settings screens.
	 * @param channelDescription This is how your channel will be described in device Settings screens.
	 * @param channelImportance The higher the importance, the more interruptive the notifications will be.
	 * @param enableLights Whether lights are enabled for notifications posted to the channel.
	 * @param enableVibration Whether vibration is enabled for notifications posted to the channel.
	 * @param showBadge Whether notifications posted to the channel show a badge.
	 * @param lockScreenVisibility Whether notifications posted to this channel appear on the lock screen or not.
	 * @param vibrationPattern The vibration pattern for the channel.
	 */
	public void createNotificationChannel(final BA ba, String channelId, String channelName, String channelDescription, int channelImportance, boolean enableLights, boolean enableVibration, boolean showBadge, int lockScreenVisibility, long[] vibrationPattern){
        SeldaNix.createNotificationChannel(ba.context, channelId, channelName, channelDescription, channelImportance, enableLights, enableVibration, showBadge, lockScreenVisibility, vibrationPattern);
	}

	/**
	 * Removes the given notification channel.
	 */
	public void removeNotificationChannel (final BA ba, String channelId){
        SeldaNix.removeNotificationChannel(ba.context, channelId);
	}
}
