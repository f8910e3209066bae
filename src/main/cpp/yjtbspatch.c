/*
 * yjtbspatch, the native side of ApkDelta.bspatch: applies a bsdiff patch ("BSDIFF40", then bzip2'd
 * control, diff and extra blocks) to the old file, writing the new one. Returns 0 on success, 1: old
 * file unreadable, 2: patch unreadable or bad header, 3: corrupt patch data, 4: output not writable.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static unsigned char *slurp(const char *path, long *len) {
    FILE *f = fopen(path, "rb");
    unsigned char *buf = NULL;
    if (f && fseek(f, 0, SEEK_END) == 0 && (*len = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
        && (buf = malloc(*len + 1)) && fread(buf, 1, *len, f) != (size_t)*len) {
        free(buf);
        buf = NULL;
    }
    if (f) fclose(f);
    return buf;
}

/* bsdiff's 8-byte integer: little-endian magnitude, sign in the top bit. */
static long offtin(const unsigned char *b) {
    long y = b[7] & 0x7f;
    for (int i = 6; i >= 0; i--) y = y * 256 + b[i];
    return (b[7] & 0x80) ? -y : y;
}

/* Reads exactly n bytes from a bzip2 stream; 0 on success. */
static int bzread(bz_stream *s, unsigned char *out, long n) {
    s->next_out = (char *)out;
    s->avail_out = (unsigned)n;
    while (s->avail_out > 0) {
        int rc = BZ2_bzDecompress(s);
        if ((rc != BZ_OK && rc != BZ_STREAM_END) || ((rc == BZ_STREAM_END || s->avail_in == 0) && s->avail_out > 0))
            return -1;
    }
    return 0;
}

static int apply(const char *oldpath, const char *patchpath, const char *outpath) {
    long oldsize, patchsize, newsize = 0, oldpos = 0, newpos = 0, i;
    unsigned char *old, *patch = NULL, *new = NULL;
    bz_stream s[3];
    int rc = 0;
    memset(s, 0, sizeof s);
    if (!(old = slurp(oldpath, &oldsize))) return 1;
    if (!(patch = slurp(patchpath, &patchsize)) || patchsize < 32 || memcmp(patch, "BSDIFF40", 8)) {
        rc = 2;
    } else {
        long ctrllen = offtin(patch + 8), difflen = offtin(patch + 16);
        newsize = offtin(patch + 24);
        if (ctrllen < 0 || difflen < 0 || newsize < 0 || ctrllen > patchsize - 32
            || difflen > patchsize - 32 - ctrllen || !(new = malloc(newsize + 1)))
            rc = 3;
        if (rc) ctrllen = difflen = 0; /* the offsets below stay in range */
        long at[3] = {32, 32 + ctrllen, 32 + ctrllen + difflen};
        long len[3] = {ctrllen, difflen, patchsize - at[2]};
        for (i = 0; !rc && i < 3; i++) {
            s[i].next_in = (char *)patch + at[i];
            s[i].avail_in = (unsigned)len[i];
            if (BZ2_bzDecompressInit(&s[i], 0, 0) != BZ_OK) rc = 3;
        }
        while (!rc && newpos < newsize) {
            unsigned char c[24];
            long add, extra;
            if (bzread(&s[0], c, 24)) { rc = 3; break; }
            add = offtin(c);
            extra = offtin(c + 8);
            if (add < 0 || extra < 0 || add > newsize - newpos || extra > newsize - newpos - add
                || bzread(&s[1], new + newpos, add)) { rc = 3; break; }
            for (i = 0; i < add; i++)
                if (oldpos + i >= 0 && oldpos + i < oldsize) new[newpos + i] += old[oldpos + i];
            newpos += add;
            oldpos += add;
            if (bzread(&s[2], new + newpos, extra)) { rc = 3; break; }
            newpos += extra;
            oldpos += offtin(c + 16);
        }
        for (i = 0; i < 3; i++) BZ2_bzDecompressEnd(&s[i]);
    }
    if (!rc) {
        FILE *f = fopen(outpath, "wb");
        if (!f || fwrite(new, 1, newsize, f) != (size_t)newsize) rc = 4;
        if (f && fclose(f)) rc = 4;
    }
    free(old);
    free(patch);
    free(new);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_fenlavan_app_ApkDelta_bspatch(JNIEnv *env, jclass cls,
        jstring oldPath, jstring patchPath, jstring outPath) {
    const char *o = (*env)->GetStringUTFChars(env, oldPath, NULL);
    const char *p = (*env)->GetStringUTFChars(env, patchPath, NULL);
    const char *n = (*env)->GetStringUTFChars(env, outPath, NULL);
    int rc = apply(o, p, n);
    (*env)->ReleaseStringUTFChars(env, oldPath, o);
    (*env)->ReleaseStringUTFChars(env, patchPath, p);
    (*env)->ReleaseStringUTFChars(env, outPath, n);
    return rc;
}
