/* Stand-in for the native library "SuperpoweredLibrary" (the Superpowered SDK build the app loads,
 * which can't be had): the JNI side of com.zalrefen.sing.LantazoNatives except the MP3 encoder
 * (mp3lame.c). Every method reads a WAV (the decoder also MP3, through Debian's libmp3lame),
 * applies a plain version of its effect and writes a 16-bit PCM WAV. */
#include <jni.h>
#include <lame/lame.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "wavio.h"

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

static float db2lin(double db) { return (float) pow(10.0, db / 20.0); }

/* ---------- MP3 through libmp3lame's hip decoder ---------- */

static void quiet(const char *format, va_list ap) { (void) format; (void) ap; }

/* Decodes an MP3 file: 0 when at least one frame decodes, -1 otherwise. maxFrames > 0 stops early. */
static int mp3_read(const char *path, audio_t *a, long maxFrames) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    unsigned char head[10];
    long skip = 0;
    if (fread(head, 1, 10, f) == 10 && !memcmp(head, "ID3", 3)) /* ID3v2 tag: syncsafe size */
        skip = 10 + ((head[6] & 127) << 21 | (head[7] & 127) << 14 | (head[8] & 127) << 7 | (head[9] & 127))
               + ((head[5] & 0x10) ? 10 : 0);
    fseek(f, skip, SEEK_SET);

    hip_t hip = hip_decode_init();
    hip_set_errorf(hip, quiet);
    hip_set_debugf(hip, quiet);
    hip_set_msgf(hip, quiet);
    mp3data_struct info;
    memset(&info, 0, sizeof info);
    short l[4608], r[4608];
    unsigned char in[4096];
    long cap = 0, frames = 0;
    float *s = NULL;
    int channels = 0, n, eof = 0;
    size_t len;
    while ((maxFrames <= 0 || frames < maxFrames) && !eof) {
        eof = (len = fread(in, 1, sizeof in, f)) == 0; /* at the end, a pass with no input drains the frames still buffered */
        n = hip_decode1_headers(hip, in, len, l, r, &info);
        while (n > 0) {
            if (!channels) channels = info.stereo == 2 ? 2 : 1;
            if (frames + n > cap) {
                cap = (frames + n) * 2;
                float *t = realloc(s, cap * channels * sizeof(float));
                if (!t) { n = -1; frames = 0; break; }
                s = t;
            }
            for (int i = 0; i < n; i++) {
                s[(frames + i) * channels] = l[i] / 32768.0f;
                if (channels == 2) s[(frames + i) * 2 + 1] = r[i] / 32768.0f;
            }
            frames += n;
            n = hip_decode1_headers(hip, in, 0, l, r, &info);
        }
    }
    hip_decode_exit(hip);
    fclose(f);
    if (frames == 0 || !info.header_parsed || info.samplerate <= 0) { free(s); return -1; }
    a->channels = channels;
    a->rate = info.samplerate;
    a->frames = frames;
    a->s = s;
    return 0;
}

/* ---------- effects: each works in place on a, p holds its parameters ---------- */

static void copy_over(audio_t *a, audio_t *b) { audio_free(a); *a = *b; }

static int fx_volume(audio_t *a, const float *p) {
    for (long i = 0; i < a->frames * a->channels; i++) a->s[i] *= p[0];
    return 0;
}

/* Peaking biquads (RBJ cookbook, Q 1) at the five Equalizer bars: p[0] = band count, then dB. */
static int fx_eq(audio_t *a, const float *p) {
    static const double centre[5] = {60, 230, 910, 3600, 14000};
    int bands = (int) p[0] < 5 ? (int) p[0] : 5;
    for (int b = 0; b < bands; b++) {
        double gain = p[1 + b];
        if (gain == 0 || centre[b] >= 0.45 * a->rate) continue;
        double A = pow(10.0, gain / 40.0), w = 2 * M_PI * centre[b] / a->rate, al = sin(w) / 2.0;
        double a0 = 1 + al / A;
        double b0 = (1 + al * A) / a0, b1 = -2 * cos(w) / a0, b2 = (1 - al * A) / a0;
        double a1 = -2 * cos(w) / a0, a2 = (1 - al / A) / a0;
        for (int c = 0; c < a->channels; c++) {
            double x1 = 0, x2 = 0, y1 = 0, y2 = 0;
            for (long i = 0; i < a->frames; i++) {
                float *v = &a->s[i * a->channels + c];
                double y = b0 * *v + b1 * x1 + b2 * x2 - a1 * y1 - a2 * y2;
                x2 = x1; x1 = *v; y2 = y1; y1 = y;
                *v = (float) y;
            }
        }
    }
    return 0;
}

/* Feed-forward compressor: a soft-knee gain computer on the linked peak, smoothed with the attack
 * and release times. p = threshold dB, ratio, attack s, release s, makeup dB, knee dB. */
static int fx_compressor(audio_t *a, const float *p) {
    double T = p[0], R = p[1] < 1 ? 1 : p[1], W = p[5] < 0 ? 0 : p[5];
    double at = p[2] > 0 ? exp(-1.0 / (p[2] * a->rate)) : 0, rt = p[3] > 0 ? exp(-1.0 / (p[3] * a->rate)) : 0;
    double gs = 0;
    for (long i = 0; i < a->frames; i++) {
        float *x = a->s + i * a->channels, peak = 0;
        for (int c = 0; c < a->channels; c++) if (fabsf(x[c]) > peak) peak = fabsf(x[c]);
        double xd = 20 * log10(peak > 1e-9f ? peak : 1e-9f), y;
        if (2 * (xd - T) < -W) y = xd;
        else if (2 * fabs(xd - T) <= W) y = xd + (1 / R - 1) * (xd - T + W / 2) * (xd - T + W / 2) / (2 * W);
        else y = T + (xd - T) / R;
        double gc = y - xd, k = gc < gs ? at : rt;
        gs = k * gs + (1 - k) * gc;
        float g = db2lin(gs + p[4]);
        for (int c = 0; c < a->channels; c++) x[c] *= g;
    }
    return 0;
}

/* Peak limiter: gain (ceiling - threshold) dB, peaks held at the ceiling with instant attack and
 * the given release. p = ceiling dB, threshold dB, release s. */
static int fx_limiter(audio_t *a, const float *p) {
    float ceil = db2lin(p[0]), pre = db2lin(p[0] - p[1]);
    double rt = p[2] > 0 ? exp(-1.0 / (p[2] * a->rate)) : 0, g = 1;
    for (long i = 0; i < a->frames; i++) {
        float *x = a->s + i * a->channels, peak = 0;
        for (int c = 0; c < a->channels; c++) { x[c] *= pre; if (fabsf(x[c]) > peak) peak = fabsf(x[c]); }
        double need = peak > ceil ? ceil / peak : 1;
        g = rt * g + (1 - rt);
        if (g > need) g = need;
        for (int c = 0; c < a->channels; c++) x[c] *= (float) g;
    }
    return 0;
}

/* Hard clipper: clips at the threshold, then scales so the clip level lands on the maximum.
 * p = maximum dB, threshold dB. */
static int fx_clipper(audio_t *a, const float *p) {
    float t = db2lin(p[1]), g = db2lin(p[0]) / t;
    for (long i = 0; i < a->frames * a->channels; i++) {
        float v = a->s[i];
        a->s[i] = (v > t ? t : v < -t ? -t : v) * g;
    }
    return 0;
}

/* Feedback delay line y = x + decay * (y delayed): echoes every p[0] beats at p[2] BPM, the k-th
 * echo at decay^k. p = beats, decay 0..1, BPM. */
static int fx_echo(audio_t *a, const float *p) {
    long d = p[2] > 0 ? lrint(p[0] * 60.0 / p[2] * a->rate) : 0, n = a->channels;
    if (d < 1) d = 1;
    float *line = calloc((size_t) d * n, sizeof(float));
    if (!line) return -1;
    for (long i = 0; i < a->frames; i++) {
        float *x = a->s + i * n, *b = line + (i % d) * n;
        for (int c = 0; c < n; c++) {
            x[c] += p[1] * b[c];
            b[c] = x[c];
        }
    }
    free(line);
    return 0;
}

/* Chorus: the dry signal plus one copy through a delay swept 15 ms .. 15 + p[0] ms at 0.5 Hz. */
static int fx_chorus(audio_t *a, const float *p) {
    audio_t o;
    if (audio_alloc(&o, a->channels, a->rate, a->frames)) return -1;
    for (long i = 0; i < a->frames; i++) {
        double ms = 15 + p[0] * (1 + sin(2 * M_PI * 0.5 * i / a->rate)) / 2;
        for (int c = 0; c < a->channels; c++)
            o.s[i * a->channels + c] = 0.5f * a->s[i * a->channels + c] + 0.5f * audio_at(a, i - ms * a->rate / 1000, c);
    }
    copy_over(a, &o);
    return 0;
}

/* Freeverb-style reverb: four damped feedback combs and two allpasses per channel.
 * p = room size 0..1, damping 0..1, wet level, dry level, width 0..1. */
static int fx_reverb(audio_t *a, const float *p) {
    static const int combT[4] = {1116, 1188, 1277, 1356}, allT[2] = {556, 441};
    int n = a->channels < 2 ? a->channels : 2;
    double scale = a->rate / 44100.0, fb = 0.7 + 0.28 * p[0], damp = 0.4 * p[1];
    float *comb[2][4], *all[2][2], store[2][4] = {{0}};
    int clen[2][4], alen[2][2], ci[2][4] = {{0}}, ai[2][2] = {{0}};
    for (int c = 0; c < n; c++) {
        for (int k = 0; k < 4; k++) { clen[c][k] = (int) ((combT[k] + 23 * c) * scale) + 1; comb[c][k] = calloc(clen[c][k], sizeof(float)); }
        for (int k = 0; k < 2; k++) { alen[c][k] = (int) ((allT[k] + 23 * c) * scale) + 1; all[c][k] = calloc(alen[c][k], sizeof(float)); }
    }
    float wet1 = 3 * p[2] * (p[4] / 2 + 0.5f), wet2 = 3 * p[2] * ((1 - p[4]) / 2);
    for (long i = 0; i < a->frames; i++) {
        float *x = a->s + i * a->channels, in = 0, out[2];
        for (int c = 0; c < a->channels; c++) in += x[c];
        in *= 0.015f * 2 / a->channels;
        for (int c = 0; c < n; c++) {
            float sum = 0;
            for (int k = 0; k < 4; k++) {
                float *b = &comb[c][k][ci[c][k]], y = *b;
                store[c][k] = (float) (y * (1 - damp) + store[c][k] * damp);
                *b = (float) (in + store[c][k] * fb);
                if (++ci[c][k] == clen[c][k]) ci[c][k] = 0;
                sum += y;
            }
            for (int k = 0; k < 2; k++) {
                float *b = &all[c][k][ai[c][k]], y = *b;
                *b = sum + y * 0.5f;
                sum = y - sum;
                if (++ai[c][k] == alen[c][k]) ai[c][k] = 0;
            }
            out[c] = sum;
        }
        for (int c = 0; c < a->channels; c++) {
            float own = out[c < n ? c : n - 1], other = out[n - 1 - (c < n ? c : n - 1)];
            x[c] = x[c] * p[3] + (n == 2 ? own * wet1 + other * wet2 : own * 3 * p[2]);
        }
    }
    for (int c = 0; c < n; c++) {
        for (int k = 0; k < 4; k++) free(comb[c][k]);
        for (int k = 0; k < 2; k++) free(all[c][k]);
    }
    return 0;
}

/* Pitch by a factor with the length kept: two taps read a 50 ms delay line at `factor` speed,
 * crossfaded with sin^2 / cos^2 windows. */
static int pitch_factor(audio_t *a, double factor) {
    if (fabs(factor - 1) < 1e-6) return 0;
    audio_t o;
    if (audio_alloc(&o, a->channels, a->rate, a->frames)) return -1;
    double W = 0.05 * a->rate, d = 0;
    for (long i = 0; i < a->frames; i++) {
        for (int k = 0; k < 2; k++) {
            double dk = fmod(d + k * W / 2, W), w = sin(M_PI * dk / W);
            for (int c = 0; c < a->channels; c++) o.s[i * a->channels + c] += (float) (w * w) * audio_at(a, i - dk, c);
        }
        d = fmod(d + 1 - factor, W);
        if (d < 0) d += W;
    }
    copy_over(a, &o);
    return 0;
}

static int fx_pitch(audio_t *a, const float *p) { return pitch_factor(a, pow(2.0, p[0] / 12.0)); }

/* Speed by resampling (length / rate), then the pitch brought back with the delay-line shifter. */
static int fx_timestretch(audio_t *a, const float *p) {
    if (p[0] <= 0 || p[0] == 1) return 0;
    audio_t o;
    if (audio_resample(a, &o, p[0])) return -1;
    copy_over(a, &o);
    return pitch_factor(a, 1.0 / p[0]);
}

/* The six studio presets (autotune 1, autotune 2, pop, rock, jazz, acoustic) as a chain of the
 * effects above: EQ, compressor, chorus, reverb. No pitch correction. */
static int fx_studio(audio_t *a, const float *p) {
    static const float preset[6][10] = {
        /* eq 60 .. 14000 Hz,   thr,  ratio, chorus ms, room, wet */
        {0, 0, 2, 4, 2,        -18, 3, 2, 0.3f, 0.10f},
        {0, -2, 3, 5, 3,       -20, 4, 4, 0.4f, 0.15f},
        {2, 0, 1, 3, 4,        -16, 3, 0, 0.4f, 0.12f},
        {5, 2, -1, 2, 4,       -14, 4, 0, 0.3f, 0.08f},
        {3, 1, 0, -1, -2,      -20, 2, 0, 0.6f, 0.20f},
        {1, 2, 1, 2, 1,        -22, 2, 0, 0.5f, 0.15f},
    };
    int id = (int) p[0];
    const float *s = preset[id >= 0 && id < 6 ? id : 0];
    float eq[6] = {5, s[0], s[1], s[2], s[3], s[4]};
    float comp[6] = {s[5], s[6], 0.005f, 0.1f, -s[5] * (1 - 1 / s[6]) / 2, 6};
    float chorus[1] = {s[7]}, reverb[5] = {s[8], 0.5f, s[9], 1, 1};
    if (fx_eq(a, eq) || fx_compressor(a, comp)) return -1;
    if (s[7] > 0 && fx_chorus(a, chorus)) return -1;
    return fx_reverb(a, reverb);
}

/* ---------- JNI ---------- */

/* Reads in, applies fx with p, writes out; errors are reported on stderr and write nothing. */
static void run(JNIEnv *env, jstring in, jstring out, int (*fx)(audio_t *, const float *), const float *p, const char *name) {
    char *src = jstr(env, in), *dst = jstr(env, out);
    audio_t a = {0};
    if (!src || !dst) fprintf(stderr, "%s: no input or output path\n", name);
    else if (wav_read(src, &a)) fprintf(stderr, "%s: can't read %s\n", name, src);
    else if (fx(&a, p) || wav_write(dst, &a)) fprintf(stderr, "%s: can't write %s\n", name, dst);
    audio_free(&a);
    free(src);
    free(dst);
}

JNIEXPORT jint JNICALL Java_com_zalrefen_sing_LantazoNatives_SuperPoweredFileSupport(JNIEnv *env, jclass cls, jstring path) {
    char *p = jstr(env, path);
    audio_t a = {0};
    int r = p && (wav_read(p, &a) == 0 || mp3_read(p, &a, 4608) == 0) ? 0 : -1;
    audio_free(&a);
    free(p);
    return r;
}

/* Any WAV or MP3 to 44.1 kHz 16-bit stereo WAV: 0 on success, -1 (the caller's cue for its
 * MediaCodec fallback) otherwise. */
JNIEXPORT jint JNICALL Java_com_zalrefen_sing_LantazoNatives_SuperPoweredWavDecoder(JNIEnv *env, jclass cls, jstring in, jstring out) {
    char *src = jstr(env, in), *dst = jstr(env, out);
    audio_t a = {0};
    int r = -1;
    if (src && dst && (wav_read(src, &a) == 0 || mp3_read(src, &a, 0) == 0))
        r = audio_convert(&a, 2, 44100) || wav_write(dst, &a) ? -1 : 0;
    audio_free(&a);
    free(src);
    free(dst);
    return r;
}

JNIEXPORT void JNICALL Java_com_zalrefen_sing_LantazoNatives_FilterVolume(JNIEnv *env, jclass cls, jstring in, jstring out, jfloat volume, jboolean preview) {
    float p[] = {volume};
    run(env, in, out, fx_volume, p, "FilterVolume");
}

/* Vocal + karaoke at 44.1 kHz stereo, summed. The vocal is advanced by masterSync samples (the
 * recording latency) and the karaoke starts syncMs milliseconds late (early when negative). */
JNIEXPORT void JNICALL Java_com_zalrefen_sing_LantazoNatives_FilterMixer(JNIEnv *env, jclass cls, jstring vocalPath, jstring karaokePath,
        jstring outPath, jstring tempDir, jint masterSync, jint syncMs, jboolean preview) {
    char *vp = jstr(env, vocalPath), *kp = jstr(env, karaokePath), *op = jstr(env, outPath);
    audio_t v = {0}, k = {0}, m = {0};
    if (!vp || !kp || !op || wav_read(vp, &v) || wav_read(kp, &k) || audio_convert(&v, 2, 44100) || audio_convert(&k, 2, 44100)) {
        fprintf(stderr, "FilterMixer: can't read %s or %s\n", vp ? vp : "(null)", kp ? kp : "(null)");
    } else {
        long dv = masterSync, dk = (long) syncMs * 44100 / 1000;
        long frames = v.frames - dv > k.frames + dk ? v.frames - dv : k.frames + dk;
        if (audio_alloc(&m, 2, 44100, frames < 0 ? 0 : frames) == 0) {
            for (long i = 0; i < m.frames; i++)
                for (int c = 0; c < 2; c++)
                    m.s[i * 2 + c] = audio_at(&v, i + dv, c) + audio_at(&k, i - dk, c);
            if (wav_write(op, &m)) fprintf(stderr, "FilterMixer: can't write %s\n", op);
        }
    }
    audio_free(&v);
    audio_free(&k);
    audio_free(&m);
    free(vp);
    free(kp);
    free(op);
}

JNIEXPORT void JNICALL Java_com_zalrefen_sing_LantazoNatives_FilterStudio(JNIEnv *env, jclass cls, jstring in, jstring out, jstring tempDir, jint preset, jboolean preview) {
    float p[] = {(float) preset};
    run(env, in, out, fx_studio, p, "FilterStudio");
}

/* The app's compressor panel (LantaZoFilterProcessor) hands its wet mix and input gain:
 * p = threshold dB, wet 0..1, attack s, release s, makeup dB, input dB.
 * The input gain drives a 3:1 compressor with a 6 dB knee, mixed with the dry signal by wet. */
static int fx_compressor_panel(audio_t *a, const float *p) {
    long n = a->frames * a->channels;
    float *dry = malloc(n * sizeof(float)), in = db2lin(p[5]), wet = p[1];
    if (!dry) return -1;
    memcpy(dry, a->s, n * sizeof(float));
    for (long i = 0; i < n; i++) a->s[i] *= in;
    float comp[6] = {p[0], 3, p[2], p[3], p[4], 6};
    fx_compressor(a, comp);
    for (long i = 0; i < n; i++) a->s[i] = wet * a->s[i] + (1 - wet) * dry[i];
    free(dry);
    return 0;
}

JNIEXPORT void JNICALL Java_com_zalrefen_sing_LantazoNatives_FilterCompressor(JNIEnv *env, jclass cls, jstring in, jstring out, jfloat thresholdDb,
        jfloat wet, jfloat attack, jfloat release, jfloat makeupDb, jfloat inputDb, jboolean preview) {
    float p[] = {thresholdDb, wet, attack, release, makeupDb, inputDb};
    run(env, in, out, fx_compressor_panel, p, "FilterCompressor");
}

JNIEXPORT void JNICALL Java_com_zalrefen_sing_LantazoNatives_FilterLimiter(JNIEnv *env, jclass cls, jstring in, jstring out, jfloat ceilingDb,
        jfloat thresholdDb, jfloat release, jboolean preview) {
    float p[] = {ceilingDb, thresholdDb, release};
    run(env, in, out, fx_limiter, p, "FilterLimiter");
}

JNIEXPORT void JNICALL Java_com_zalrefen_sing_LantazoNatives_FilterClipper(JNIEnv *env, jclass cls, jstring in, jstring out, jfloat maximumDb,
        jfloat thresholdDb, jboolean preview) {
    float p[] = {maximumDb, thresholdDb};
    run(env, in, out, fx_clipper, p, "FilterClipper");
}

JNIEXPORT void JNICALL Java_com_zalrefen_sing_LantazoNatives_FilterChorus(JNIEnv *env, jclass cls, jstring in, jstring out, jint depthMs, jboolean preview) {
    float p[] = {(float) depthMs};
    run(env, in, out, fx_chorus, p, "FilterChorus");
}

JNIEXPORT void JNICALL Java_com_zalrefen_sing_LantazoNatives_FilterTimeStretch(JNIEnv *env, jclass cls, jstring in, jstring out, jfloat rate, jboolean preview) {
    float p[] = {rate};
    run(env, in, out, fx_timestretch, p, "FilterTimeStretch");
}

JNIEXPORT void JNICALL Java_com_zalrefen_sing_LantazoNatives_FilterPitchShifting(JNIEnv *env, jclass cls, jstring in, jstring out, jint semitones, jboolean preview) {
    float p[] = {(float) semitones};
    run(env, in, out, fx_pitch, p, "FilterPitchShifting");
}

JNIEXPORT void JNICALL Java_com_zalrefen_sing_LantazoNatives_FilterReverb(JNIEnv *env, jclass cls, jstring in, jstring out, jfloat roomSize,
        jfloat damping, jfloat wet, jfloat dry, jfloat width, jboolean preview) {
    float p[] = {roomSize, damping, wet, dry, width};
    run(env, in, out, fx_reverb, p, "FilterReverb");
}

JNIEXPORT void JNICALL Java_com_zalrefen_sing_LantazoNatives_FilterEcho(JNIEnv *env, jclass cls, jstring in, jstring out, jfloat beats,
        jfloat decay, jfloat bpm, jboolean preview) {
    float p[] = {beats, decay, bpm};
    run(env, in, out, fx_echo, p, "FilterEcho");
}

JNIEXPORT void JNICALL Java_com_zalrefen_sing_LantazoNatives_FilterEQ(JNIEnv *env, jclass cls, jstring in, jstring out, jintArray bands, jboolean preview) {
    float p[6] = {0};
    if (bands) {
        jsize n = (*env)->GetArrayLength(env, bands);
        jint g[5];
        p[0] = (float) (n < 5 ? n : 5);
        (*env)->GetIntArrayRegion(env, bands, 0, (jsize) p[0], g);
        for (int i = 0; i < (int) p[0]; i++) p[1 + i] = (float) g[i];
    }
    run(env, in, out, fx_eq, p, "FilterEQ");
}
