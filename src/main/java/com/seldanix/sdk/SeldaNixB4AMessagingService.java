/*
 * Forwards Firebase messaging callbacks from the B4A notification service to the SeldaNix FCM
 * handler; lifecycle callbacks run the base behavior first, then forward.
 */
package com.seldanix.sdk;

import anywheresoftware.b4a.objects.FirebaseNotificationsService;

import com.google.firebase.messaging.RemoteMessage;

public class SeldaNixB4AMessagingService extends FirebaseNotificationsService{

	
	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		SeldaNix.getFcmHandler(this).onNewToken(s);
	}

	@Override
	public void onSendError(String messageId, Exception ex) {
		super.onSendError(messageId, ex);
		SeldaNix.getFcmHandler(this).onSendError(messageId, ex);
	}

	@Override
	public void onMessageSent(String messageid) {
		super.onMessageSent(messageid);
		SeldaNix.getFcmHandler(this).onMessageSent(messageid);
	}

	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
		SeldaNix.getFcmHandler(this).onDeletedMessages();
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		// A true result means SeldaNix consumed the message, so the base B4A handling is skipped;
		// otherwise the app receives it as usual.
		if(SeldaNix.getFcmHandler(this).onMessageReceived(message))
			return;
		super.onMessageReceived(message);
	}
}
