package com.zalrefen.sing.Interface;

/**
 * Interface for listening to audio data being received.
 */
public interface AudioDataReceivedListener {

    /**
     * Called when audio data is received from raw device audio.
     *
     * @param sampleData the data in PCM encoding
     */
    void onAudioDataReceived(short[] sampleData);
}
