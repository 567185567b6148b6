/* Stand-in for the native library "mp3lame" (the app's own JNI wrapper around LAME, which can't be
 * had): the MP3 encoder methods of com.zalrefen.sing.LantazoNatives over Debian's libmp3lame.
 * initMP3Encoder sets up one encoder, startMP3Encoding turns a WAV into an MP3 with it (the audio
 * converted to the channels and rate given), destroyMP3Encoder releases it. */
#include <jni.h>
#include <lame/lame.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "wavio.h"

static lame_global_flags *lame;
static int encChannels, encRate;

/* The app calls initMP3Encoder(2, 44100, 128, 1, 2): channels, rate, kbit/s, mode (1 joint
 * stereo), quality (2 high). */
JNIEXPORT void JNICALL Java_com_zalrefen_sing_LantazoNatives_initMP3Encoder(JNIEnv *env, jclass cls, jint numChannels, jint sampleRate,
        jint bitRate, jint mode, jint quality) {
    if (lame) lame_close(lame);
    lame = lame_init();
    encChannels = numChannels == 1 ? 1 : 2;
    encRate = sampleRate;
    lame_set_num_channels(lame, encChannels);
    lame_set_in_samplerate(lame, sampleRate);
    lame_set_brate(lame, bitRate);
    lame_set_mode(lame, encChannels == 1 ? MONO : (MPEG_mode) mode);
    lame_set_quality(lame, quality);
    if (lame_init_params(lame) < 0) {
        fprintf(stderr, "initMP3Encoder: bad parameters\n");
        lame_close(lame);
        lame = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_zalrefen_sing_LantazoNatives_startMP3Encoding(JNIEnv *env, jclass cls, jstring in, jstring out) {
    char *src = jstr(env, in), *dst = jstr(env, out);
    audio_t a = {0};
    FILE *f = NULL;
    if (!lame || !src || !dst || wav_read(src, &a) || audio_convert(&a, encChannels, encRate) || !(f = fopen(dst, "w+b"))) {
        fprintf(stderr, "startMP3Encoding: can't encode %s\n", src ? src : "(null)");
    } else {
        enum { CHUNK = 8192 };
        short pcm[CHUNK * 2];
        unsigned char mp3[CHUNK * 5 / 4 + 7200];
        int n = 0;
        for (long i = 0; i < a.frames && n >= 0; i += CHUNK) {
            int frames = a.frames - i < CHUNK ? (int) (a.frames - i) : CHUNK;
            for (int k = 0; k < frames * encChannels; k++) {
                long v = lrintf(a.s[i * encChannels + k] * 32768.0f);
                pcm[k] = (short) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
            }
            n = encChannels == 2 ? lame_encode_buffer_interleaved(lame, pcm, frames, mp3, sizeof mp3)
                                 : lame_encode_buffer(lame, pcm, pcm, frames, mp3, sizeof mp3);
            if (n > 0) fwrite(mp3, 1, n, f);
        }
        n = lame_encode_flush(lame, mp3, sizeof mp3);
        if (n > 0) fwrite(mp3, 1, n, f);
        lame_mp3_tags_fid(lame, f); /* the Xing/LAME header frame with the real length */
        fclose(f);
    }
    audio_free(&a);
    free(src);
    free(dst);
}

JNIEXPORT void JNICALL Java_com_zalrefen_sing_LantazoNatives_destroyMP3Encoder(JNIEnv *env, jclass cls) {
    if (lame) lame_close(lame);
    lame = NULL;
}
