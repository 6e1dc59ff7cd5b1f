#!/bin/sh
# Builds libpocketsphinx_jni.so (the natives of edu.cmu.pocketsphinx) from Debian's SWIG files into
# OUT/jni, and the app's assets into OUT/assets with Debian's en-us acoustic model in assets/en.
# Usage: build.sh OUT JAVA_HOME
set -e
out=$1 src=$(dirname "$0")/..
inc="-I/usr/share/sphinxbase/swig -I/usr/share/pocketsphinx/swig"
mkdir -p "$out/jni/swig"
for i in /usr/share/sphinxbase/swig/sphinxbase.i /usr/share/pocketsphinx/swig/pocketsphinx.i; do
    swig -java -package edu.cmu.pocketsphinx $inc -outdir "$out/jni/swig" -o "$out/jni/$(basename $i .i)_wrap.c" $i
done
gcc -shared -fPIC -fno-strict-aliasing -I"$2/include" -I"$2/include/linux" $(pkg-config --cflags pocketsphinx sphinxbase) \
    "$out"/jni/*_wrap.c -o "$out/jni/libpocketsphinx_jni.so" -lpocketsphinx -lsphinxbase
rm -rf "$out/assets"
cp -r "$src/assets" "$out/assets"
cp /usr/share/pocketsphinx/model/en-us/en-us/* "$out/assets/en/"
