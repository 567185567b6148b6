/*
 * Holds one process-wide static File slot for the recorder's output.
 */
package com.zalrefen.sing;

import java.io.File;

public class AudioRecorderSettings {
    public static File mRecorderOutputFile;

}
