package com.safedk.android.internal;

public class DexBridge {
    /**
     * A new instance, made with the no-argument constructor, of the class that a JVM type
     * descriptor such as "Landroid/content/Intent;" names; null when none can be made.
     */
    public static Object generateEmptyObject(String descriptor) {
        try {
            // "Landroid/content/Intent;" becomes "android.content.Intent". The first and last
            // characters are dropped unchecked, so a one-character descriptor like "I" makes
            // substring throw and the method returns null.
            String className = descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
