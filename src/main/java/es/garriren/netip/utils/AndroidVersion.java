/*
 * Captures the device's Android build details once, when constructed, for reporting. BASE_OS and
 * SECURITY_PATCH are only read on API 23 (M) or newer.
 */
package es.garriren.netip.utils;

import android.os.Build;

class AndroidVersion {

    //BASE
    final int SDK_INT;
    /**
     * Below API 23 this placeholder is kept and reported as is, and so is the one for
     * SECURITY_PATCH.
     */
    String BASE_OS = "[REQUIRE_SDK_INT>=23]";//marshmallow
    final String CODENAME;
    final String INCREMENTAL;
    final String RELEASE;
    String SECURITY_PATCH = "[REQUIRE_SDK_INT>=23]";//marshmallow


    AndroidVersion() {
        this.SDK_INT = Build.VERSION.SDK_INT;
        this.CODENAME = Build.VERSION.CODENAME;
        this.INCREMENTAL = Build.VERSION.INCREMENTAL;
        this.RELEASE = Build.VERSION.RELEASE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.BASE_OS = Build.VERSION.BASE_OS;
            this.SECURITY_PATCH = Build.VERSION.SECURITY_PATCH;
        }
    }

}
