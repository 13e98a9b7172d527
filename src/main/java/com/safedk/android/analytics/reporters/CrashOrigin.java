package com.safedk.android.analytics.reporters;

/**
 * Where a crash comes from: the stack frame that decided it and the SDK package it is charged to.
 */
public class CrashOrigin {
    private final StackTraceElement frame;
    private final String sdkPackage;
    /**
     * Stays -1 until setFrameIndex() is called.
     */
    private int frameIndex = -1;

    // An origin in the app's own code.
    public CrashOrigin(StackTraceElement frame) {
        // Charged to ReportBase.APPLICATION instead of an SDK package.
        this(frame, ReportBase.APPLICATION);
    }

    public CrashOrigin(StackTraceElement frame, String sdkPackage) {
        this.frame = frame;
        this.sdkPackage = sdkPackage;
    }

    public StackTraceElement getFrame() {
        return frame;
    }

    public String getSdkPackage() {
        return sdkPackage;
    }

    /**
     * Accepts any value, including negatives.
     */
    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }
}
