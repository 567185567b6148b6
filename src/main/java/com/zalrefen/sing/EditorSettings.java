/*
 * Holds a lazily created single EditorSettings whose editor output file can be cleared, plus a
 * helper that deletes input files except two fixed names.
 */
package com.zalrefen.sing;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class EditorSettings {
    private static EditorSettings Instance = null;
    public File mEditorOutput = null;

    private EditorSettings() {

    }

    public static EditorSettings getInstance() {
        if (Instance == null) {
            Instance = new EditorSettings();
        }
        return Instance;
    }

    public static void clearInput(File file){
        // Deletion errors are swallowed by deleteQuietly.
        if(!file.getName().equals("rec_vocal.wav") && !file.getName().equals("sa_mix.wav"))

            FileUtils.deleteQuietly(file);

    }

    public static void resetInputOutput() {
        EditorSettings.getInstance().mEditorOutput = null;
    }
}
