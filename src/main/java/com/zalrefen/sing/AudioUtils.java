package com.zalrefen.sing;

public final class AudioUtils {

    /**
     * Returns length in milliseconds, truncated by integer division: 88200 bytes, 2 bytes per
     * sample, 44100 per second gives 44100 samples, then 1000 ms.
     */
    public static int calculateAudioLength(int dataSize, int samplesPerSec, int bytesPerSample) {
        // A zero divisor throws ArithmeticException. The count times 1000 is taken as a long, so
        // it does not overflow past 2,147,483 samples.
        return (int) ((long) (dataSize / bytesPerSample) * 1000 / samplesPerSec); //total milliseconds
    }
}
