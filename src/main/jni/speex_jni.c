/*
 * Native library "speex" of com.zallarix.weiyu.utils.Speex, over libspeex.
 *
 * Codec: Speex narrowband (speex_nb_mode), 8000 Hz, mono, 16-bit samples, 160 samples (20 ms)
 * per frame, constant bit rate, quality = the compression passed to open() (the app passes 5,
 * which gives 28-byte frames). Encoder and decoder are shared by all Speex objects; open() and
 * close() count their users.
 *
 * wavEnc input: the WAV file written by AudioHelper.copyWaveFile (44-byte header, skipped when the
 * data starts with "RIFF") followed by 16-bit little-endian mono PCM at 8000 Hz. A tail shorter
 * than one frame (320 bytes) is dropped.
 *
 * wavEnc output (record.speex, the voice file the app uploads), exact byte format:
 *   no header; frames back to back, each = 1 unsigned byte N (1..62), then the N bytes of one
 *   Speex frame (one speex_encode_int call, written by speex_bits_write, last byte zero-padded).
 *   Every frame decodes to 160 samples, so a file of F frames lasts F * 20 ms.
 * To decode it: for each frame read N and the next N bytes, and decode them as one narrowband
 * packet (org.xiph.speex.SpeexDecoder: init(0, 8000, 1, false), processData(buf, off, N),
 * getProcessedData -> 160 samples; or decode() below).
 */
#include <jni.h>
#include <string.h>
#include <speex/speex.h>

static int codec_open = 0;
static int enc_frame_size, dec_frame_size;
static SpeexBits ebits, dbits;
static void *enc_state, *dec_state;

/* Opens the shared codec at quality compression; only the first user sets it up. Returns 0. */
JNIEXPORT jint JNICALL Java_com_zallarix_weiyu_utils_Speex_open(JNIEnv *env, jobject obj, jint compression)
{
	int tmp = compression;
	if (codec_open++ != 0)
		return 0;
	speex_bits_init(&ebits);
	speex_bits_init(&dbits);
	enc_state = speex_encoder_init(&speex_nb_mode);
	dec_state = speex_decoder_init(&speex_nb_mode);
	speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &tmp);
	speex_encoder_ctl(enc_state, SPEEX_GET_FRAME_SIZE, &enc_frame_size);
	speex_decoder_ctl(dec_state, SPEEX_GET_FRAME_SIZE, &dec_frame_size);
	return 0;
}

/* Samples per frame (160). */
JNIEXPORT jint JNICALL Java_com_zallarix_weiyu_utils_Speex_getFrameSize(JNIEnv *env, jobject obj)
{
	return codec_open ? enc_frame_size : 0;
}

/* Decodes one frame of size bytes into lin (160 samples); returns the sample count. */
JNIEXPORT jint JNICALL Java_com_zallarix_weiyu_utils_Speex_decode(JNIEnv *env, jobject obj,
		jbyteArray encoded, jshortArray lin, jint size)
{
	char buffer[256];
	spx_int16_t out[160];
	if (!codec_open || size > (jint) sizeof(buffer))
		return 0;
	(*env)->GetByteArrayRegion(env, encoded, 0, size, (jbyte *) buffer);
	speex_bits_read_from(&dbits, buffer, size);
	speex_decode_int(dec_state, &dbits, out);
	(*env)->SetShortArrayRegion(env, lin, 0, dec_frame_size, out);
	return dec_frame_size;
}

/* Encodes the whole frames among size samples from lin[offset] into one packet in encoded;
 * returns its byte count. */
JNIEXPORT jint JNICALL Java_com_zallarix_weiyu_utils_Speex_encode(JNIEnv *env, jobject obj,
		jshortArray lin, jint offset, jbyteArray encoded, jint size)
{
	spx_int16_t buffer[160];
	char output[2048];
	int i, n;
	if (!codec_open)
		return 0;
	speex_bits_reset(&ebits);
	for (i = 0; i + enc_frame_size <= size; i += enc_frame_size) {
		(*env)->GetShortArrayRegion(env, lin, offset + i, enc_frame_size, buffer);
		speex_encode_int(enc_state, buffer, &ebits);
	}
	n = (*env)->GetArrayLength(env, encoded);
	n = speex_bits_write(&ebits, output, n < (int) sizeof(output) ? n : (int) sizeof(output));
	(*env)->SetByteArrayRegion(env, encoded, 0, n, (jbyte *) output);
	return n;
}

/* Encodes the WAV/PCM bytes pcmdata[0..pcmlen) into endata in the format described above;
 * returns the number of bytes written. */
JNIEXPORT jint JNICALL Java_com_zallarix_weiyu_utils_Speex_wavEnc(JNIEnv *env, jobject obj,
		jbyteArray pcmdata, jbyteArray endata, jint pcmlen)
{
	spx_int16_t frame[160];
	char bytes[256];
	jbyte *in;
	int pos = 0, out = 0, cap, i, n;
	if (!codec_open)
		return 0;
	if (pcmlen > (*env)->GetArrayLength(env, pcmdata))
		pcmlen = (*env)->GetArrayLength(env, pcmdata);
	cap = (*env)->GetArrayLength(env, endata);
	in = (*env)->GetByteArrayElements(env, pcmdata, NULL);
	if (pcmlen >= 44 && memcmp(in, "RIFF", 4) == 0)
		pos = 44;
	speex_encoder_ctl(enc_state, SPEEX_RESET_STATE, NULL);
	for (; pos + enc_frame_size * 2 <= pcmlen; pos += enc_frame_size * 2) {
		for (i = 0; i < enc_frame_size; i++)
			frame[i] = (spx_int16_t) ((in[pos + 2 * i] & 0xff) | (in[pos + 2 * i + 1] << 8));
		speex_bits_reset(&ebits);
		speex_encode_int(enc_state, frame, &ebits);
		n = speex_bits_write(&ebits, bytes + 1, sizeof(bytes) - 1);
		if (out + 1 + n > cap)
			break;
		bytes[0] = (char) n;
		(*env)->SetByteArrayRegion(env, endata, out, n + 1, (jbyte *) bytes);
		out += n + 1;
	}
	(*env)->ReleaseByteArrayElements(env, pcmdata, in, JNI_ABORT);
	return out;
}

/* Length in bytes of the 16-bit PCM that the first declen bytes of wavEnc output decode to. */
JNIEXPORT jint JNICALL Java_com_zallarix_weiyu_utils_Speex_decLen(JNIEnv *env, jobject obj,
		jbyteArray pcmdata, jint declen)
{
	jbyte *in;
	int pos = 0, frames = 0;
	if (!codec_open)
		return 0;
	if (declen > (*env)->GetArrayLength(env, pcmdata))
		declen = (*env)->GetArrayLength(env, pcmdata);
	in = (*env)->GetByteArrayElements(env, pcmdata, NULL);
	while (pos < declen && pos + 1 + (in[pos] & 0xff) <= declen) {
		pos += 1 + (in[pos] & 0xff);
		frames++;
	}
	(*env)->ReleaseByteArrayElements(env, pcmdata, in, JNI_ABORT);
	return frames * dec_frame_size * 2;
}

/* Releases the shared codec when its last user closes it. */
JNIEXPORT void JNICALL Java_com_zallarix_weiyu_utils_Speex_close(JNIEnv *env, jobject obj)
{
	if (codec_open == 0 || --codec_open != 0)
		return;
	speex_bits_destroy(&ebits);
	speex_bits_destroy(&dbits);
	speex_decoder_destroy(dec_state);
	speex_encoder_destroy(enc_state);
}

/*
 * com.zallarix.lib.Speex declares the same natives with the same argument types and order; the
 * third arguments it calls "frameSize" carry what the ones above take (wavEnc: PCM byte count, as
 * lib.UtilTools.EncodeWav passes; decode: packet byte count; decLen: byte count). Each export
 * runs the implementation above, sharing its codec and open count.
 */
JNIEXPORT jint JNICALL Java_com_zallarix_lib_Speex_open(JNIEnv *env, jobject obj, jint compression)
{
	return Java_com_zallarix_weiyu_utils_Speex_open(env, obj, compression);
}

JNIEXPORT jint JNICALL Java_com_zallarix_lib_Speex_getFrameSize(JNIEnv *env, jobject obj)
{
	return Java_com_zallarix_weiyu_utils_Speex_getFrameSize(env, obj);
}

JNIEXPORT jint JNICALL Java_com_zallarix_lib_Speex_decode(JNIEnv *env, jobject obj,
		jbyteArray encoded, jshortArray lin, jint frameSize)
{
	return Java_com_zallarix_weiyu_utils_Speex_decode(env, obj, encoded, lin, frameSize);
}

JNIEXPORT jint JNICALL Java_com_zallarix_lib_Speex_encode(JNIEnv *env, jobject obj,
		jshortArray lin, jint offset, jbyteArray encoded, jint size)
{
	return Java_com_zallarix_weiyu_utils_Speex_encode(env, obj, lin, offset, encoded, size);
}

JNIEXPORT jint JNICALL Java_com_zallarix_lib_Speex_wavEnc(JNIEnv *env, jobject obj,
		jbyteArray pcm, jbyteArray speexData, jint frameSize)
{
	return Java_com_zallarix_weiyu_utils_Speex_wavEnc(env, obj, pcm, speexData, frameSize);
}

JNIEXPORT jint JNICALL Java_com_zallarix_lib_Speex_decLen(JNIEnv *env, jobject obj,
		jbyteArray speexData, jint frameSize)
{
	return Java_com_zallarix_weiyu_utils_Speex_decLen(env, obj, speexData, frameSize);
}

JNIEXPORT void JNICALL Java_com_zallarix_lib_Speex_close(JNIEnv *env, jobject obj)
{
	Java_com_zallarix_weiyu_utils_Speex_close(env, obj);
}
