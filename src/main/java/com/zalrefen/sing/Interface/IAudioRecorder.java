package com.zalrefen.sing.Interface;

/**
 * Audio recorder.
 */
interface IAudioRecorder {
    /**
     * whether the recording is running.
     */
    boolean isRecording();
}
