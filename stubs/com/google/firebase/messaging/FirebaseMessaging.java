// Stand-in for Firebase Cloud Messaging (stubs/): no push service here. Answers the calls of
// WelcomeActivity (subscribeToTopic) and LoginAsFilleule (getToken) with real, completed Tasks.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /** Topics subscribed to in this process (read by tests). */
    public final Set<String> topics = new CopyOnWriteArraySet<>();

    // One token for the whole process, like a device registration.
    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
