package com.safedk.android.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The third-party SDKs that this app carries: package prefix, name and UUID each.
 */
public class SdksMapping {
    private static final String[][] SDKS = {
            {"com.unity3d", "Unity", "c378eaaa-39cf-4b5c-87c0-1cf9bd2f6233"},
            {"com.google.firebase", "Firebase", "08731f9f-3d3f-4956-9760-42ff9b1e3b97"},
    };

    // The package of the SDK that the class belongs to, else null.
    public static String getSdkPackageByClass(String className) {
        for (String[] sdk : SDKS) {
            // Appending "." matches whole package segments: "com.unity3dx.A" does not match
            // "com.unity3d". The first matching row wins.
            if (className.startsWith(sdk[0] + ".")) {
                return sdk[0];
            }
        }
        return null;
    }

    /**
     * Exact match only, so pass a package as returned by getSdkPackageByClass, not a class name.
     */
    public static String getSdkUUIDByPackage(String sdkPackage) {
        for (String[] sdk : SDKS) {
            if (sdk[0].equals(sdkPackage)) {
                return sdk[2];
            }
        }
        return null;
    }

    public static List<String> getAllSdkNames() {
        // A new list on each call, in table order.
        List<String> names = new ArrayList<String>();
        for (String[] sdk : SDKS) {
            names.add(sdk[1]);
        }
        return names;
    }
}
