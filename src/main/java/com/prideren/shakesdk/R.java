package com.prideren.shakesdk;

/**
 * sdk 资源文件
 */
public final class R {
    private R() {
        // Empty constructor
    }

    public static final class string {
        public static final int app_name = 2131623965;

        private string() {
            // Empty constructor
        }
    }
}
