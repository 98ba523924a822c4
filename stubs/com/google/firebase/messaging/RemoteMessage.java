// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push, of which the app reads nothing.
package com.google.firebase.messaging;

public final class RemoteMessage {
    RemoteMessage() {}
}
