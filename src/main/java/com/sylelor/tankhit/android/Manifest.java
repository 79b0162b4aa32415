/*
 * Holds the app's custom permission names as string constants, grouped under a nested permission
 * class for lookup from code.
 */
package com.sylelor.tankhit.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.sylelor.tankhit.android.permission.C2D_MESSAGE";
        public static final String PAYMENT_BROADCAST_PERMISSION="com.sylelor.tankhit.android.PAYMENT_BROADCAST_PERMISSION";
    }
}
