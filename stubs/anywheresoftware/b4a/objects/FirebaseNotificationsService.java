// Stand-in for B4A's FirebaseNotificationsService, part of the B4A runtime that no package
// registry serves. The real one raises the app's MessageArrived event; this one logs the hand-off.
package anywheresoftware.b4a.objects;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseNotificationsService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.i("B4A", "MessageArrived id=" + message.getMessageId() + " data=" + message.getData());
    }
}
