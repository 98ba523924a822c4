package ir.cylavia.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** A push from the portal syncs at once; a new token syncs so that it reaches the portal. */
public final class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushSync.schedule(this, true);
    }

    @Override
    public void onNewToken(String token) {
        PushSync.schedule(this);
    }
}
