#!/usr/bin/env bash
# Builds the stand-ins for the app's native libraries (stubs/native/*.c) with gcc:
#   <outdir>/libSuperpoweredLibrary.so  decoder, file check and filters of LantazoNatives
#   <outdir>/libmp3lame.so              the MP3 encoder methods of LantazoNatives
# Both link Debian's libmp3lame by its full path (NEEDED libmp3lame.so.0), so the wrapper named
# libmp3lame.so never stands in for the real library, at link time or at run time.
#
# usage: native.sh <outdir>       (JAVA_HOME: a JDK; found from javac when unset)
set -euo pipefail
OUT=${1:?usage: native.sh <outdir>}
SRC=$(cd "$(dirname "$0")/../stubs/native" && pwd)
JDK=${JAVA_HOME:-}
[ -f "$JDK/include/jni.h" ] || JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
LAME=$(gcc -print-file-name=libmp3lame.so.0)
case $LAME in /*) ;; *) echo "native.sh: libmp3lame.so.0 not found (apt-get install libmp3lame-dev)" >&2; exit 1;; esac
mkdir -p "$OUT"
CFLAGS=(-O2 -shared -fPIC -fvisibility=hidden -Wall -Wno-unused-parameter -I"$JDK/include" -I"$JDK/include/linux" -I"$SRC")
gcc "${CFLAGS[@]}" -o "$OUT/libSuperpoweredLibrary.so" "$SRC/superpowered.c" "$SRC/wavio.c" "$LAME" -lm -Wl,-z,defs
gcc "${CFLAGS[@]}" -o "$OUT/libmp3lame.so" "$SRC/mp3lame.c" "$SRC/wavio.c" "$LAME" -lm -Wl,-z,defs
