/*
 * Stand-in for the Vuforia AR engine (com.vuforia): the codes its start-up reports.
 */
package com.vuforia;

public final class InitError {

    public static final int INIT_ERROR_DEVICE_NOT_SUPPORTED = -2;
    public static final int INIT_ERROR_NO_CAMERA_ACCESS = -3;
    public static final int INIT_LICENSE_ERROR_MISSING_KEY = -4;
    public static final int INIT_LICENSE_ERROR_INVALID_KEY = -5;
    public static final int INIT_LICENSE_ERROR_NO_NETWORK_PERMANENT = -6;
    public static final int INIT_LICENSE_ERROR_NO_NETWORK_TRANSIENT = -7;
    public static final int INIT_LICENSE_ERROR_CANCELED_KEY = -8;
    public static final int INIT_LICENSE_ERROR_PRODUCT_TYPE_MISMATCH = -9;
    public static final int INIT_LICENSE_ERROR_UNKNOWN_ERROR = -10;

    private InitError() {
    }
}
