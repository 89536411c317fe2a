package com.alvimex.app;

/**
 * Holds the app's custom permission names as string constants.
 */
public final class Manifest {
    public static final class permission {
        /**
         * The permission to be dynamically registered with {@code Context#registerReceiver(BroadcastReceiver, IntentFilter, String, Handler, int)} for unexported receiver.
         */
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.alvimex.app.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
