// Stand-in for the Facebook Android SDK's CallbackManager: a handle that ShareDialog takes.
package com.facebook;

public interface CallbackManager {

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
