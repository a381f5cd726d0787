// Stand-in for Firebase Storage's OnPausedListener (no Firebase here); uploads here are never paused.
package com.google.firebase.storage;

public interface OnPausedListener<T> {
    void onPaused(T snapshot);
}
