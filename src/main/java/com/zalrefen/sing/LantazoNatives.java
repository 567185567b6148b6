/*
 * Declares the JNI entry points of the app's native audio library: a file support check, WAV
 * decoding, MP3 encoder calls and file-to-file effect filters. The class holds no state and every
 * member is static native, so calls go straight to native code, which must be loaded before the
 * first call.
 */
package com.zalrefen.sing;

public abstract class LantazoNatives {

    /**
     * The int results come straight from native code; nothing here interprets them.
     */
    public static native int SuperPoweredFileSupport(String tempPath);

    public static native int SuperPoweredWavDecoder(String inputPath, String outputPath);

    public static native void initMP3Encoder(int numChannels, int sampleRate, int bitRate, int mode, int quality);

    public static native void startMP3Encoding(String inputPath, String outputPath);

    public static native void destroyMP3Encoder();

    /**
     * Each Filter method takes an input path and an output path (FilterMixer: two inputs first).
     * preview and the numeric settings are passed to native code unchanged.
     */
    public static native void  FilterVolume(String inputPath, String outputPath, float volume, boolean preview);

    /**
     * Takes the vocal and karaoke inputs and a temp path before the output settings.
     */
    public static native void FilterMixer(String vocalPath, String karaokePath, String outputPath, String tempPath,
                                          int masterSync, int syncFactor, boolean preview);

    public static native void FilterStudio(String inputPath, String outputPath, String tempPath, int preset, boolean preview);

    public static native void FilterCompressor(String inputPath, String outputPath, float thresholdDB, float wet, float attack, float release, float makeupGain, float inputGain, boolean preview);

    public static native void FilterLimiter(String inputPath, String outputPath, float ceilingDB, float thresholdDB, float release, boolean preview);

    public static native void FilterClipper(String inputPath, String outputPath, float maximumDB, float thresholdDB, boolean preview);

    public static native void FilterChorus(String inputPath, String outputPath, int delayMs, boolean preview);

    public static native void FilterTimeStretch(String inputPath, String outputPath, float rate, boolean preview);

    public static native void FilterPitchShifting(String inputPath, String outputPath, int semiSteps, boolean preview);

    public static native void FilterReverb(String inputPath, String outputPath, float roomSize, float damping, float wet, float dry, float width, boolean preview);

    public static native void FilterEcho(String inputPath, String outputPath, float beats, float decay, float bpm, boolean preview);

    public static native void FilterEQ(String inputPath, String outputPath, int[] bands, boolean preview);

}
