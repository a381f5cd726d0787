// Stand-in for Firebase Auth's AuthResult (no Firebase here): the user a sign-in produced.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
