/*
 * JNI library "Lame": the natives of com.telratia.itzme.service.Mp3Recorder over libmp3lame.
 *
 * convertMP3 encodes the recorder's PCM file (16-bit signed mono samples in the device's byte
 * order, little-endian, as AudioRecord writes them) into an MP3 file. The quality value is the
 * constant bit rate in kbit/s: Mp3Recorder passes 16, which at its 8000 Hz rate is a valid
 * MPEG 2.5 Layer III bit rate for voice. While it runs, the progress file holds the percent of
 * the PCM done, as decimal text. kill() stops a running conversion; the partial MP3 is removed,
 * so the caller keeps the PCM file.
 */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

#define SAMPLES 4096

static volatile int mKilled = 0;

static void writeProgress(const char *path, long percent)
{
	FILE *f = fopen(path, "w");
	if (f != NULL) {
		fprintf(f, "%ld", percent);
		fclose(f);
	}
}

JNIEXPORT void JNICALL Java_com_telratia_itzme_service_Mp3Recorder_convertMP3(JNIEnv *env, jclass cls,
		jstring jPath, jstring jResultPath, jstring jProFile, jint sampleRate, jint quality)
{
	const char *path = (*env)->GetStringUTFChars(env, jPath, NULL);
	const char *resultPath = (*env)->GetStringUTFChars(env, jResultPath, NULL);
	const char *proFile = (*env)->GetStringUTFChars(env, jProFile, NULL);
	FILE *in = fopen(path, "rb");
	FILE *out = in != NULL ? fopen(resultPath, "wb") : NULL;
	lame_t lame = lame_init();
	short pcm[SAMPLES];
	unsigned char mp3[SAMPLES * 5 / 4 + 7200];
	long total, done = 0;
	int n;

	mKilled = 0;
	lame_set_num_channels(lame, 1);
	lame_set_mode(lame, MONO);
	lame_set_in_samplerate(lame, sampleRate);
	lame_set_out_samplerate(lame, sampleRate);
	lame_set_brate(lame, quality);
	lame_set_bWriteVbrTag(lame, 0);
	if (out != NULL && lame_init_params(lame) >= 0) {
		fseek(in, 0, SEEK_END);
		total = ftell(in);
		fseek(in, 0, SEEK_SET);
		writeProgress(proFile, 0);
		while (!mKilled && (n = fread(pcm, sizeof(short), SAMPLES, in)) > 0) {
			fwrite(mp3, 1, lame_encode_buffer(lame, pcm, pcm, n, mp3, sizeof(mp3)), out);
			done += n * sizeof(short);
			writeProgress(proFile, done * 100 / total);
		}
		fwrite(mp3, 1, lame_encode_flush(lame, mp3, sizeof(mp3)), out);
		if (!mKilled)
			writeProgress(proFile, 100);
	}
	lame_close(lame);
	if (out != NULL) {
		fclose(out);
		if (mKilled)
			remove(resultPath);
	}
	if (in != NULL)
		fclose(in);
	(*env)->ReleaseStringUTFChars(env, jPath, path);
	(*env)->ReleaseStringUTFChars(env, jResultPath, resultPath);
	(*env)->ReleaseStringUTFChars(env, jProFile, proFile);
}

JNIEXPORT void JNICALL Java_com_telratia_itzme_service_Mp3Recorder_kill(JNIEnv *env, jclass cls)
{
	mKilled = 1;
}
