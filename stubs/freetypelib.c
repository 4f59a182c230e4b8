/*
 * Stand-in for the payment terminal SDK's native FreeTypelib (not to be had here): the three JNI
 * functions of com.evretec.freetype.FreeTypeLib, handing the work to the system's libfreetype.
 * A bitmap is laid out as I80AlphaPrinterHelper.createQrCode lays one out: width and height as
 * 4-byte big-endian ints, then rows of 1-bit pixels, most significant bit first, each row padded
 * to whole bytes; 8 zero bytes when the character cannot be rendered.
 */
#include <jni.h>
#include <string.h>
#include <ft2build.h>
#include FT_FREETYPE_H

static FT_Library library;
static FT_Face face;

JNIEXPORT jint JNICALL Java_com_evretec_freetype_FreeTypeLib_init(JNIEnv *env, jobject self, jstring path) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    FT_Error error = library ? 0 : FT_Init_FreeType(&library);
    if (!error) {
        if (face) FT_Done_Face(face);
        face = NULL;
        error = FT_New_Face(library, file, 0, &face);
    }
    (*env)->ReleaseStringUTFChars(env, path, file);
    return error;
}

JNIEXPORT jint JNICALL Java_com_evretec_freetype_FreeTypeLib_deinit(JNIEnv *env, jobject self) {
    if (face) FT_Done_Face(face);
    face = NULL;
    return 0;
}

static void put_int(jbyte *out, int value) {
    out[0] = (jbyte)(value >> 24); out[1] = (jbyte)(value >> 16);
    out[2] = (jbyte)(value >> 8); out[3] = (jbyte)value;
}

JNIEXPORT jbyteArray JNICALL Java_com_evretec_freetype_FreeTypeLib_getCharMonoBitmap(JNIEnv *env, jobject self, jint unicode, jint height) {
    FT_Bitmap *bitmap = NULL;
    if (face && !FT_Set_Pixel_Sizes(face, 0, height)
            && !FT_Load_Char(face, unicode, FT_LOAD_RENDER | FT_LOAD_TARGET_MONO))
        bitmap = &face->glyph->bitmap;
    int width = bitmap ? bitmap->width : 0, rows = bitmap ? bitmap->rows : 0;
    int stride = (width + 7) / 8, size = 8 + stride * rows;
    jbyteArray result = (*env)->NewByteArray(env, size);
    jbyte *data = (*env)->GetByteArrayElements(env, result, NULL);
    memset(data, 0, size);
    put_int(data, width);
    put_int(data + 4, rows);
    for (int y = 0; y < rows; y++)
        memcpy(data + 8 + y * stride, bitmap->buffer + y * bitmap->pitch, stride);
    (*env)->ReleaseByteArrayElements(env, result, data, 0);
    return result;
}
