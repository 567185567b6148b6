/*
 * Holds the process-wide effect parameters as public static fields that other screens read and
 * write directly, starting from the defaults shown. The class keeps one lazily created instance
 * through a holder class, though every parameter is static and does not depend on it.
 */
package com.zalrefen.sing;

public class FilterSettings {

    public static int mGain = 10;
    public static int mTrackVolume = 20;
    public static float mReverbRoomSize = 0.2f;
    public static float mReverbDamping = 1.0f;
    public static float mReverbWidth = 0.9f;
    public static float mReverbWet = 0.1f;
    public static float mReverbDry = 0.8f;
    public static float mEchoBeats = 0.125f;
    public static float mEchoBPM = 60.f;
    public static float mEchoDecay = 0.5f;

    /**
     * Five equalizer band values, all 0 until written; Equalizer fills indexes 0 to 4.
     */
    public static int[] mEqualizerBands = new int[5];
    public static int mSyncFactor = 0;
    public static int mPitchFactor = 0;
    public static int mMasterSyncFactor = 0;
    public static float mTimeStretchFactor = 0.5f;
    public static float mSpeedFactor = 1.0f;
    public static float mFlangerDepth = 0.5f;
    public static float mFlangerLFO = 5.0f;
    public static float mFlangerWet = 0.5f;
    public static int mAutoTuneId = 1;
    public static int mChorusFactor = 0;
    public static float mClipperThreshold = 0.0f;
    public static float mClipperMax = 1.0f;
    public static float mLimiterThreshold = 0.0f;
    public static float mLimiterCeiling = 0.0f;
    public static float mLimiterRelease = 0.3f;
    //Studio filter values
    public static int mStudioFilter = 0;
    public static float mCompAttack = 0.003f;
    public static float mCompRelease = 0.3f;
    public static float mCompInputGain = 0.0f;
    public static float mCompWet = 1.0f;
    public static float mCompThreshold = 0.0f;
    public static float mCompOutputGain = 0.0f;

    /**
     * Private, so the holder's INSTANCE is the only instance.
     */
    private FilterSettings() {

    }

    public static FilterSettings getInstance() {
        return FilterSettingsSingleton.INSTANCE;
    }

    /**
     * The JVM creates INSTANCE when this holder class is first used, which happens on the first
     * getInstance call.
     */
    private static class FilterSettingsSingleton {
        private static final FilterSettings INSTANCE = new FilterSettings();
    }
}
