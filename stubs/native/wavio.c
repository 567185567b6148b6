/* Stand-in helper for the native libraries SuperpoweredLibrary and mp3lame (which can't be had):
 * the one WAV reader/writer and the resampling both libraries share. */
#include "wavio.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static unsigned rd16(const unsigned char *p) { return p[0] | (p[1] << 8); }
static unsigned rd32(const unsigned char *p) { return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned) p[3] << 24); }
static void wr16(unsigned char *p, unsigned v) { p[0] = v; p[1] = v >> 8; }
static void wr32(unsigned char *p, unsigned v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

int audio_alloc(audio_t *a, int channels, int rate, long frames) {
    a->channels = channels;
    a->rate = rate;
    a->frames = frames;
    a->s = calloc((size_t) (frames > 0 ? frames : 1) * channels, sizeof(float));
    return a->s ? 0 : -1;
}

void audio_free(audio_t *a) {
    free(a->s);
    a->s = NULL;
    a->frames = 0;
}

int wav_read(const char *path, audio_t *a) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long len = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *buf = len >= 12 ? malloc(len) : NULL;
    int ok = buf && fread(buf, 1, len, f) == (size_t) len;
    fclose(f);
    if (!ok || memcmp(buf, "RIFF", 4) || memcmp(buf + 8, "WAVE", 4)) { free(buf); return -1; }

    int fmt = 0, channels = 0, rate = 0, bits = 0;
    const unsigned char *data = NULL;
    long dataLen = 0, pos = 12;
    while (pos + 8 <= len) {
        long size = rd32(buf + pos + 4), body = pos + 8;
        if (size > len - body) size = len - body;
        if (!memcmp(buf + pos, "fmt ", 4) && size >= 16) {
            fmt = rd16(buf + body);
            channels = rd16(buf + body + 2);
            rate = rd32(buf + body + 4);
            bits = rd16(buf + body + 14);
            if (fmt == 0xFFFE && size >= 26) fmt = rd16(buf + body + 24); /* WAVE_FORMAT_EXTENSIBLE */
        } else if (!memcmp(buf + pos, "data", 4)) {
            data = buf + body;
            /* A recorder that never patched its header leaves 0 here: the data runs to the end. */
            dataLen = size > 0 ? size : len - body;
            break;
        }
        pos = body + size + (size & 1);
    }
    int bytes = bits / 8;
    if (!data || channels < 1 || rate < 1 || !((fmt == 1 && bytes >= 1 && bytes <= 4 && bits % 8 == 0) || (fmt == 3 && bits == 32))) {
        free(buf);
        return -1;
    }
    long frames = dataLen / (bytes * channels);
    if (audio_alloc(a, channels, rate, frames)) { free(buf); return -1; }
    for (long i = 0; i < frames * channels; i++) {
        const unsigned char *p = data + i * bytes;
        float v;
        if (fmt == 3) { unsigned u = rd32(p); memcpy(&v, &u, 4); }
        else if (bytes == 1) v = (p[0] - 128) / 128.0f;
        else if (bytes == 2) v = (short) rd16(p) / 32768.0f;
        else if (bytes == 3) v = (int) ((unsigned) (p[0] << 8 | p[1] << 16 | (unsigned) p[2] << 24)) / 2147483648.0f;
        else v = (int) rd32(p) / 2147483648.0f;
        a->s[i] = v;
    }
    free(buf);
    return 0;
}

int wav_write(const char *path, const audio_t *a) {
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    unsigned dataLen = (unsigned) (a->frames * a->channels * 2);
    unsigned char h[44];
    memcpy(h, "RIFF", 4); wr32(h + 4, 36 + dataLen); memcpy(h + 8, "WAVEfmt ", 8);
    wr32(h + 16, 16); wr16(h + 20, 1); wr16(h + 22, a->channels); wr32(h + 24, a->rate);
    wr32(h + 28, a->rate * a->channels * 2); wr16(h + 32, a->channels * 2); wr16(h + 34, 16);
    memcpy(h + 36, "data", 4); wr32(h + 40, dataLen);
    int ok = fwrite(h, 1, 44, f) == 44;
    unsigned char out[4096];
    long n = a->frames * a->channels, k = 0;
    for (long i = 0; i < n && ok; i++) {
        long v = lrintf(a->s[i] * 32768.0f);
        if (v > 32767) v = 32767;
        if (v < -32768) v = -32768;
        wr16(out + k, (unsigned) v);
        k += 2;
        if (k == sizeof out || i == n - 1) { ok = fwrite(out, 1, k, f) == (size_t) k; k = 0; }
    }
    return (fclose(f) == 0 && ok) ? 0 : -1;
}

float audio_at(const audio_t *a, double pos, int c) {
    if (pos < 0 || pos > a->frames - 1 || a->frames == 0) return 0.0f;
    long i = (long) pos;
    double t = pos - i;
    float x0 = a->s[i * a->channels + c];
    float x1 = i + 1 < a->frames ? a->s[(i + 1) * a->channels + c] : x0;
    return (float) (x0 + (x1 - x0) * t);
}

int audio_resample(const audio_t *in, audio_t *out, double step) {
    long frames = (long) (in->frames / step);
    if (audio_alloc(out, in->channels, in->rate, frames)) return -1;
    for (long i = 0; i < frames; i++)
        for (int c = 0; c < in->channels; c++)
            out->s[i * in->channels + c] = audio_at(in, i * step, c);
    return 0;
}

int audio_convert(audio_t *a, int channels, int rate) {
    if (a->channels != channels) {
        audio_t m;
        if (audio_alloc(&m, channels, a->rate, a->frames)) return -1;
        for (long i = 0; i < a->frames; i++) {
            const float *x = a->s + i * a->channels;
            for (int c = 0; c < channels; c++) {
                float v = 0;
                if (channels == 1) { for (int k = 0; k < a->channels; k++) v += x[k] / a->channels; }
                else v = x[c < a->channels ? c : a->channels - 1];
                m.s[i * channels + c] = v;
            }
        }
        audio_free(a);
        *a = m;
    }
    if (a->rate != rate) {
        audio_t r;
        if (audio_resample(a, &r, (double) a->rate / rate)) return -1;
        r.rate = rate;
        audio_free(a);
        *a = r;
    }
    return 0;
}

char *jstr(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = c ? strdup(c) : NULL;
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}
