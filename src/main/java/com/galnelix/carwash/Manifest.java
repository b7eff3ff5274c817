/*
 * Holds the permission name string that guards receipt of JPush messages for this package.
 */
package com.galnelix.carwash;

public final class Manifest {
    public static final class permission {
        /** 接收JPush消息权限
         */
        public static final String JPUSH_MESSAGE="com.galnelix.carwash.permission.JPUSH_MESSAGE";
    }
}
