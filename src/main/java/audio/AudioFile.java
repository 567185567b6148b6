/*
 * Parses a RIFF/WAVE stream once in open, which walks the chunks, stops with the buffered stream
 * on the first sample byte and keeps the format, channel count, sample width and frame count from
 * the fmt and data chunks. readFrames then pulls whole frames in order and turns each sample into
 * a double through sample and the little-endian helpers. It counts the frames it has read so that
 * it stops at the end of the data chunk. The reader has one forward position and no rewind, so the
 * calls go open, then readFrames until it returns 0, then close.
 */
package audio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the frames of a WAV stream (integer PCM of 8, 16, 24 or 32 bits, or 32/64-bit float) as
 * doubles between -1 and 1, channels interleaved.
 */
public class AudioFile {

    /**
     * Format tags from the fmt chunk: 1 is integer PCM, 3 is IEEE float, and 0xFFFE is the
     * extensible form, whose real tag sits in its sub-format.
     */
    private static final int FORMAT_PCM = 1;
    private static final int FORMAT_FLOAT = 3;
    private static final int FORMAT_EXTENSIBLE = 0xFFFE;

    private final InputStream in;
    private final int format;
    private final int numChannels;
    private final int bytesPerSample;
    private final int blockAlign;
    private final long numFrames;
    private long framesRead;
    /**
     * Kept across readFrames calls and only replaced by a larger array when a request needs more
     * bytes.
     */
    private byte[] buffer = new byte[0];

    private AudioFile(InputStream in, int format, int numChannels, int bytesPerSample, long numFrames) {
        this.in = in;
        this.format = format;
        this.numChannels = numChannels;
        this.bytesPerSample = bytesPerSample;
        this.blockAlign = numChannels * bytesPerSample;
        this.numFrames = numFrames;
    }

    /**
     * Reads the RIFF header up to the start of the sample data; the stream is left positioned on
     * the first frame.
     */
    public static AudioFile open(InputStream stream) throws IOException, AudioFileException {
        InputStream in = new BufferedInputStream(stream);
        byte[] riff = new byte[12];
        if (read(in, riff, riff.length) < riff.length
                || !"RIFF".equals(ascii(riff, 0)) || !"WAVE".equals(ascii(riff, 8))) {
            throw new AudioFileException("Not a RIFF/WAVE stream");
        }

        // format stays -1 until a fmt chunk is read, which lets the data branch reject a data
        // chunk that comes first.
        int format = -1, channels = 0, bits = 0;
        byte[] chunkHeader = new byte[8];
        while (true) {
            if (read(in, chunkHeader, 8) < 8) {
                throw new AudioFileException("No data chunk");
            }
            String id = ascii(chunkHeader, 0);
            long size = uint32(chunkHeader, 4);

            if ("fmt ".equals(id)) {
                if (size < 16) throw new AudioFileException("Short fmt chunk");
                // The whole chunk is read, so any bytes past the basic 16 are consumed too and the
                // stream stays on the next chunk header.
                byte[] fmt = new byte[(int) size];
                if (read(in, fmt, fmt.length) < fmt.length) throw new AudioFileException("Short fmt chunk");
                format = uint16(fmt, 0);
                channels = uint16(fmt, 2);
                bits = uint16(fmt, 14);
                if (format == FORMAT_EXTENSIBLE && size >= 26) {
                    format = uint16(fmt, 24); // first two bytes of the sub-format GUID
                }
                // RIFF chunks are padded to an even length, so an odd size leaves one pad byte to
                // skip.
                skip(in, size & 1);
            } else if ("data".equals(id)) {
                if (format < 0) throw new AudioFileException("data chunk before fmt chunk");
                if (channels <= 0) throw new AudioFileException("No channels");
                boolean pcm = format == FORMAT_PCM && (bits == 8 || bits == 16 || bits == 24 || bits == 32);
                boolean flt = format == FORMAT_FLOAT && (bits == 32 || bits == 64);
                if (!pcm && !flt) {
                    throw new AudioFileException("Unsupported format " + format + " with " + bits + " bits");
                }
                int bytesPerSample = bits / 8;
                // The frame count comes from the declared size: 16-bit stereo with a size of 4000
                // gives 4000 / (2 * 2) = 1000 frames. A stream shorter than that shows up later as
                // short reads.
                long frames = size / ((long) channels * bytesPerSample);
                return new AudioFile(in, format, channels, bytesPerSample, frames);
            } else {
                // Unknown chunks are skipped along with their pad byte.
                skip(in, size + (size & 1));
            }
        }
    }

    public int getNumChannels() {
        return numChannels;
    }

    public long getNumFrames() {
        return numFrames;
    }

    /**
     * Reads up to numFramesToRead frames into sampleBuffer and returns how many were read; 0 at
     * the end of the data.
     */
    public int readFrames(double[] sampleBuffer, int numFramesToRead) throws IOException {
        long left = numFrames - framesRead;
        // The request is clamped to the frames left, so a caller can ask for a fixed block and get
        // fewer at the end.
        int frames = (int) Math.min(numFramesToRead, left);
        if (frames <= 0) return 0;

        int bytes = frames * blockAlign;
        if (buffer.length < bytes) buffer = new byte[bytes];
        // Dividing by blockAlign counts whole frames only: with 16-bit stereo (blockAlign 4), a
        // read of 4099 bytes gives 1024 frames.
        frames = read(in, buffer, bytes) / blockAlign;

        int samples = frames * numChannels;
        // Samples are decoded in file order, so sampleBuffer gets the channels interleaved and
        // must hold at least frames * numChannels values.
        for (int s = 0, pos = 0; s < samples; s++, pos += bytesPerSample) {
            sampleBuffer[s] = sample(buffer, pos);
        }
        framesRead += frames;
        return frames;
    }

    public void close() throws IOException {
        in.close();
    }

    private double sample(byte[] b, int pos) {
        if (format == FORMAT_FLOAT) {
            if (bytesPerSample == 4) {
                return Float.intBitsToFloat((int) littleEndian(b, pos, 4));
            }
            return Double.longBitsToDouble(littleEndian(b, pos, 8));
        }
        switch (bytesPerSample) {
            case 1:
                // 8-bit WAV is unsigned around 128: byte 0 gives -1.0, 128 gives 0 and 255 gives
                // 127/128.
                return ((b[pos] & 0xff) - 128) / 128.0;
            case 2:
                // The short cast sign-extends the two bytes before the value is scaled by 2^15.
                return (short) littleEndian(b, pos, 2) / 32768.0;
            case 3:
                // Shifting left and then arithmetically right by 8 copies bit 23 into the top
                // byte, so bytes FF FF FF give -1, that is -1/8388608.
                return (((int) littleEndian(b, pos, 3)) << 8 >> 8) / 8388608.0;
            default:
                return (int) littleEndian(b, pos, 4) / 2147483648.0;
        }
    }

    private static long littleEndian(byte[] b, int pos, int count) {
        long value = 0;
        // The loop starts at the last byte so that the first byte ends up lowest: bytes 34 12 give
        // 0x1234.
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (b[pos + i] & 0xff);
        }
        return value;
    }

    private static int uint16(byte[] b, int pos) {
        return (int) littleEndian(b, pos, 2);
    }

    private static long uint32(byte[] b, int pos) {
        return littleEndian(b, pos, 4);
    }

    private static String ascii(byte[] b, int pos) {
        return new String(b, pos, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    /** Reads until count bytes or the end of the stream; returns the number read. */
    private static int read(InputStream in, byte[] b, int count) throws IOException {
        int total = 0;
        while (total < count) {
            int n = in.read(b, total, count - total);
            if (n < 0) break;
            total += n;
        }
        return total;
    }

    private static void skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            // skip may move fewer bytes than asked, or none. On none, a one-byte read tells the
            // end of the stream apart from a skip that made no progress.
            long n = in.skip(count);
            if (n <= 0) {
                if (in.read() < 0) return;
                n = 1;
            }
            count -= n;
        }
    }
}
