/*
 * Declares the string name of the app's custom push-message permission as a constant.
 */
package com.lorlebex.ckys;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.lorlebex.ckys.ckmanager.permission.JPUSH_MESSAGE";

    }
}
