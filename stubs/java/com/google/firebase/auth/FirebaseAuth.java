// Stand-in for Firebase Auth (no Firebase here): a local sign-in service whose anonymous sign-in
// always succeeds, creating a user with a random uid that stays current for the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) currentUser = new FirebaseUser(UUID.randomUUID().toString(), true);
        final FirebaseUser user = currentUser;
        return Tasks.forResult(() -> user);
    }
}
