/*
 * Declares a single callback that an implementer receives once a waveform has been drawn.
 */
package com.zalrefen.sing.Interface;

public interface EditorInterface {
    void waveformDrawn();
}
