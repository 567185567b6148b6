/* Stand-in helper for the native libraries SuperpoweredLibrary and mp3lame (which can't be had):
 * reads and writes WAV files and holds their audio as interleaved floats in [-1, 1). */
#ifndef WAVIO_H
#define WAVIO_H

#include <jni.h>

typedef struct {
    int channels;   /* interleaved channel count */
    int rate;       /* frames per second */
    long frames;    /* frames held in s */
    float *s;       /* channels * frames samples */
} audio_t;

/* Reads a RIFF/WAVE file of 8/16/24/32-bit integer PCM or 32-bit float: 0 on success, -1 if the
 * file is missing or not such a WAV. */
int wav_read(const char *path, audio_t *a);
/* Writes a 44-byte-header 16-bit PCM WAV, saturating: 0 on success, -1 on failure. */
int wav_write(const char *path, const audio_t *a);
int audio_alloc(audio_t *a, int channels, int rate, long frames);
void audio_free(audio_t *a);
/* Sample of channel c at fractional frame pos (linear interpolation; 0 outside the audio). */
float audio_at(const audio_t *a, double pos, int c);
/* out = in read every `step` frames (linear interpolation): step 2 halves the length. */
int audio_resample(const audio_t *in, audio_t *out, double step);
/* Converts a in place to the given channel count (1 = average, 2 = mono duplicated or the
 * first two channels) and sample rate (linear resampling). */
int audio_convert(audio_t *a, int channels, int rate);

/* A copy of a Java string in modified UTF-8 (free it), or NULL for a null string. */
char *jstr(JNIEnv *env, jstring s);

#endif
