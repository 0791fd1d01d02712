package com.alveto.app;

public final class Manifest {
    /**
     * The permission name is the app package followed by .permission.C2D_MESSAGE.
     */
    public static final class permission {
        /**  Permission to receive GCM messages.
        */
        public static final String C2D_MESSAGE = "com.alveto.app.permission.C2D_MESSAGE";
    }
}
