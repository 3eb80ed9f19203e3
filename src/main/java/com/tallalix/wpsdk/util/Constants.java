/*
 * Groups shared string constants in non-instantiable nested classes: the SDK version label, the
 * two work phone host package names that PackageRemovedReceiver watches, and the custom broadcast
 * actions for clearing data or cache and for uninstallation.
 */
package com.tallalix.wpsdk.util;

public class Constants {
    public static final class Version {
        public static final String SDK_VERSION_NAME = "v1.4-10-xxxxxx";

        private Version() {
        }
    }

    public static final class Wos {
        public static final String WORKPHONE_PERSONAL_PACKAGE_NAME = "com.tallalix.workphone";
        public static final String WORKPHONE_ENTERPRISE_PACKAGE_NAME = "com.tallalix.workphoneent";

        private Wos() {
        }
    }

    public static final class Intent {
        public static final String ACTION_WOS_CLEAR_DATA
                = "com.tallalix.workphone.action.CLEAR_DATA";
        public static final String ACTION_WOS_CLEAR_CACHE
                = "com.tallalix.workphone.action.CLEAR_CACHE";
        public static final String ACTION_WOS_UNINSTALLATION
                = "com.tallalix.workphone.action.UNINSTALLATION";

        private Intent() {
        }
    }
}
