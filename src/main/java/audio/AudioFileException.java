package audio;

/**
 * Thrown when a stream is not a WAV file that AudioFile can read.
 */
public class AudioFileException extends Exception {

    public AudioFileException(String message) {
        super(message);
    }
}
