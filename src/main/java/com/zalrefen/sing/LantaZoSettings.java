package com.zalrefen.sing;

import java.io.File;

import app.lantazo.util.AppUtils;

/**
 * Static state of the sing-along recording and of its vocal,
 * karaoke and mixed tracks.
 */
public class LantaZoSettings {
    /**
     * Created lazily by getInstance. All state lives in static fields, so every instance sees the
     * same values.
     */
    private static LantaZoSettings Instance;
    public static File mPreviewFile;
    public static File mLantaZoFile;
    public static File mShowroomFile;

    /* Karaoke track details. */
    public static String
            mKaraokeAlbum,
            mKaraokeTitle,
            mKaraokeArtist;

    public static File mKaraokeInput,
            mVocalInput,
            mKaraokeOutput,
            mMixedTrackInput,
            mMixedTrackOutput,
            mVocalOutput;

    /**
     * Volatile so a write on one thread is seen by other threads reading it; the other fields
     * carry no such guarantee.
     */
    public static volatile boolean mLantaZoWithHeadset;


    public static File mVocalRecordingFile;


    public static boolean mLantaZoLoop;


    public static int mSyncFactor,  mMasterSyncFactor;

    public static int mMasterSyncSamples = 10580;


    public static boolean mLantaZoContinueRecord = true;


    public static boolean mLantaZoStopOnCompletion;

    /** Sets the end-of-track flags from the stored code: 0 continue, 1 stop, 2 loop. */
    public static void setKaraokeOnStop(int code) {
        mLantaZoContinueRecord = code == 0;
        mLantaZoStopOnCompletion = code == 1;
        mLantaZoLoop = code == 2;
    }

    /* Volume by default. */
    public static float mLantaZoVolume = 0.5f;


    public static boolean mLantaZoOn;

    public static LantaZoSettings getInstance() {
        if (Instance == null) {
            Instance = new LantaZoSettings();
        }
        return Instance;
    }


    /**
     * The processed vocal track, or the vocal input if it has not been processed.
     */
    public static File getVocalTrack() {
        return mVocalOutput == null ? mVocalInput : mVocalOutput;
    }


    /**
     * The processed karaoke track, or the karaoke input if it has not been processed.
     */
    public static File getKaraokeTrack() {
        return mKaraokeOutput == null? mKaraokeInput : mKaraokeOutput;
    }


    /**
     * The processed mixed track, or the mixed input if it has not been processed.
     */
    public static File getMixTrack() {
        return mMixedTrackOutput == null? mMixedTrackInput : mMixedTrackOutput;
    }


    /**
     * The mixed track is the encoder's input.
     */
    public static File getInputForEncoder() {
        return getMixTrack();
    }

    /**
     * Get the track for processing.
     */
    public static File getInputForFilter() {
        // Returns null for any selection other than 0, 1 or 2, and also when the chosen track has
        // neither an output nor an input set.
        switch (AppUtils.storageMode) {
            case 0: // mixed
                return getMixTrack();
            case 1: // vocals
               return getVocalTrack();
            case 2: // karaoke
                return getKaraokeTrack();
            default:
                break;
        }

        return null;

    }


    /**
     * Stores the filter output for the currently selected track.
     */
    public static void setFilterOutput(File output) {
        // Uses the same selection codes as getInputForFilter, so the next filter run reads this
        // output instead of the original input. Any other selection value stores nothing.
        switch (AppUtils.storageMode) {
            case 0: // mixed
                 mMixedTrackOutput = output;
                break;
            case 1: // vocals
                 mVocalOutput = output;
             break;
            case 2: // karaoke
                mKaraokeOutput = output;
                break;
            default:
                break;
        }
    }

}
