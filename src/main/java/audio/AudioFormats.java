package audio;

/**
 * The audio file types the track selection screen offers as backing tracks. The media query
 * matches a file when its path ends in "." followed by one of these extensions.
 */
public class AudioFormats {

    private static final String[] EXTENSIONS = {"mp3", "wav"};

    private AudioFormats() {
    }

    /** The supported extensions, lower case and without the dot. */
    public static String[] getExtensions() {
        return EXTENSIONS.clone();
    }
}
