package com.zalrefen.sing;

/**
 * Static entry points into native code; this class is never instantiated. Calling any of them
 * before the native library is loaded throws UnsatisfiedLinkError.
 */
public abstract class LantazoNatives {

    public static native int SuperPoweredFileSupport(String tempPath);

    public static native int SuperPoweredWavDecoder(String inputPath, String outputPath);

    public static native void initMP3Encoder(int numChannels, int sampleRate, int bitRate, int mode, int quality);

    public static native void startMP3Encoding(String inputPath, String outputPath);

    public static native void destroyMP3Encoder();

    /**
     * Each Filter method takes an input path and an output path. overWrite and the numeric
     * settings are passed to native code unchanged.
     */
    public static native void  FilterVolume(String inputPath, String outputPath, float volume, boolean overWrite);

    public static native void FilterMixer(String inputPath, String outputPath, String secondFile, String thirdFile,
                                          int musicVolume, int mic1Balance, boolean overWrite);

    public static native void FilterStudio(String inputPath, String outputPath, String filterString, int reverbPercent, boolean overWrite);

    public static native void FilterCompressor(String inputPath, String outputPath, float thresholdDB, float ratio, float attack, float release, float makeupGain, float softKnee, boolean overWrite);

    public static native void FilterLimiter(String inputPath, String outputPath, float gaindB, float attack, float release, boolean overWrite);

    public static native void FilterClipper(String inputPath, String outputPath, float gaindB, float thresholdDB, boolean overWrite);

    public static native void FilterChorus(String inputPath, String outputPath, int delayMs, boolean overWrite);

    public static native void FilterTimeStretch(String inputPath, String outputPath, float rate, boolean overWrite);

    public static native void FilterPitchShifting(String inputPath, String outputPath, int semiSteps, boolean overWrite);

    public static native void FilterReverb(String inputPath, String outputPath, float roomSize, float damping, float wetGain, float dryGain, float mode, boolean overWrite);

    public static native void FilterEcho(String inputPath, String outputPath, float dryMix, float wetMix, float tempo, boolean overWrite);

    public static native void FilterEQ(String inputPath, String outputPath, int[] bands, boolean overWrite);

}
