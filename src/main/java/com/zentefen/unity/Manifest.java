/*
 * Holds two permission name strings as constants so other code can refer to them without repeating
 * the literal text.
 */
package com.zentefen.unity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.examplestudio.tankhit.android.permission.C2D_MESSAGE";
        public static final String PAYMENT_BROADCAST_PERMISSION="com.examplestudio.tankhit.android.PAYMENT_BROADCAST_PERMISSION";
    }
}
