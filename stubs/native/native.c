/*
 * Stand-in for libnative.so, the native audio library that com.pellania.audiotrimmer.JNI loads
 * (System.loadLibrary("native")) and that the first commit does not hold. Written from the Java
 * callers: it decodes source 0 with libsndfile (what libsndfile can't open, such as AAC in MP4,
 * with libavformat/libavcodec) into 16-bit PCM (at most 2 channels), serves the
 * waveform gains of the original source and the PCM of the edited timeline (trims skipped,
 * fades/volume/ramp applied) big-endian into the Java direct buffers, and renders the edited
 * timeline to a file: MP3 through libsndfile for .mp3, AAC in MP4 through libavformat/libavcodec
 * for .m4a, WAV data otherwise.
 * Trims are [start,end) pairs in original frames; filters are [type,start,end,a,b] in edited frames.
 */
#include <jni.h>
#include <sndfile.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswresample/swresample.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FRAME_SIZE 1024 /* RawAudioInfo.frameSize: seek rounding; one gain = 4 * FRAME_SIZE frames */
#define CHUNK 65536

typedef struct { char *path; int ch, rate, frames; } Source;
static Source *srcs;
static int nsrc, gen;
static short *pcm; /* decoded PCM of source 0, srcs[0].ch channels interleaved */
static int pcm_frames;
static int *trims, ntrims;
static float *filters;
static int nfilters;
static volatile int stop_flag;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static void clear_all(void) {
	pthread_mutex_lock(&mu);
	for (int i = 0; i < nsrc; i++) free(srcs[i].path);
	free(srcs); free(pcm); free(trims); free(filters);
	srcs = NULL; pcm = NULL; trims = NULL; filters = NULL;
	nsrc = pcm_frames = ntrims = nfilters = 0;
	gen++;
	pthread_mutex_unlock(&mu);
}

/* Calls JNI.updateJniWorkProgress(pct); nonzero means stop. */
static int progress(JNIEnv *env, jobject thiz, int pct) {
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "updateJniWorkProgress", "(I)Z");
	jboolean r = (*env)->CallBooleanMethod(env, thiz, m, pct);
	return r || (*env)->ExceptionCheck(env) || stop_flag;
}

/* Decodes source 0 once; 0 when the PCM is ready, -1 on failure or stop. */
static int decode(JNIEnv *env, jobject thiz, int report) {
	pthread_mutex_lock(&mu);
	int ready = pcm != NULL, g = gen;
	Source s = nsrc ? srcs[0] : (Source){0};
	if (s.path) s.path = strdup(s.path);
	pthread_mutex_unlock(&mu);
	if (ready) return 0;
	if (!s.path) return -1;
	SF_INFO info = {0};
	SNDFILE *f = sf_open(s.path, SFM_READ, &info);
	free(s.path);
	if (!f) return -1;
	sf_command(f, SFC_SET_SCALE_FLOAT_INT_READ, NULL, SF_TRUE);
	short *out = calloc((size_t) s.frames * s.ch + 1, sizeof(short));
	short *tmp = malloc((size_t) CHUNK * info.channels * sizeof(short));
	int done = 0, last = -1, failed = 0;
	while (done < s.frames) {
		int n = (int) sf_readf_short(f, tmp, s.frames - done < CHUNK ? s.frames - done : CHUNK);
		if (n <= 0) break;
		for (int i = 0; i < n; i++)
			for (int c = 0; c < s.ch; c++) out[(size_t) (done + i) * s.ch + c] = tmp[(size_t) i * info.channels + c];
		done += n;
		int pct = (int) ((long long) done * 100 / s.frames);
		if (stop_flag || (report && pct != last && progress(env, thiz, last = pct))) { failed = 1; break; }
	}
	sf_close(f);
	free(tmp);
	pthread_mutex_lock(&mu);
	if (!failed && g == gen && !pcm) { pcm = out; pcm_frames = s.frames; out = NULL; }
	pthread_mutex_unlock(&mu);
	free(out);
	return failed || g != gen ? -1 : 0;
}

/* Decodes a file that libsndfile can't open with libavformat/libavcodec into 16-bit PCM of at most
 * 2 channels; NULL on failure. */
static short *av_decode(const char *path, int *ch, int *rate, int *frames) {
	AVFormatContext *fmt = NULL;
	AVCodecContext *dec = NULL;
	SwrContext *swr = NULL;
	const AVCodec *codec = NULL;
	AVPacket *pkt = av_packet_alloc();
	AVFrame *frame = av_frame_alloc();
	AVChannelLayout layout;
	short *out = NULL;
	int n = 0, cap = 0, s, eof = 0;
	if (avformat_open_input(&fmt, path, NULL, NULL) < 0 || avformat_find_stream_info(fmt, NULL) < 0
			|| (s = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0)) < 0
			|| !(dec = avcodec_alloc_context3(codec)) || avcodec_parameters_to_context(dec, fmt->streams[s]->codecpar) < 0
			|| avcodec_open2(dec, codec, NULL) < 0)
		goto done;
	if (dec->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC) av_channel_layout_default(&dec->ch_layout, dec->ch_layout.nb_channels);
	*ch = dec->ch_layout.nb_channels > 2 ? 2 : dec->ch_layout.nb_channels;
	*rate = dec->sample_rate;
	av_channel_layout_default(&layout, *ch);
	if (swr_alloc_set_opts2(&swr, &layout, AV_SAMPLE_FMT_S16, *rate, &dec->ch_layout, dec->sample_fmt, *rate, 0, NULL) < 0 || swr_init(swr) < 0)
		goto done;
	while (!eof) {
		eof = av_read_frame(fmt, pkt) < 0;
		if (!eof && pkt->stream_index != s) { av_packet_unref(pkt); continue; }
		avcodec_send_packet(dec, eof ? NULL : pkt);
		av_packet_unref(pkt);
		while (avcodec_receive_frame(dec, frame) >= 0) {
			if (n + frame->nb_samples > cap) out = realloc(out, (size_t) (cap = 2 * (n + frame->nb_samples)) * *ch * sizeof(short));
			uint8_t *dst = (uint8_t *) (out + (size_t) n * *ch);
			int got = swr_convert(swr, &dst, frame->nb_samples, (const uint8_t **) frame->extended_data, frame->nb_samples);
			if (got > 0) n += got;
		}
	}
	/* the decoder keeps the last frame's padding; a stream duration that the container gives (not
	 * one guessed from the bitrate) tells where the audio ends */
	AVStream *st = fmt->streams[s];
	if (st->duration > 0 && fmt->duration_estimation_method != AVFMT_DURATION_FROM_BITRATE) n = FFMIN(n, av_rescale_q(st->duration, st->time_base, (AVRational) {1, *rate}));
done:
	swr_free(&swr);
	avcodec_free_context(&dec);
	avformat_close_input(&fmt);
	av_packet_free(&pkt);
	av_frame_free(&frame);
	if (n == 0) { free(out); return NULL; }
	*frames = n;
	return out;
}

/* An AAC encoder writing into an MP4 file. */
typedef struct { AVFormatContext *fmt; AVCodecContext *enc; AVStream *st; AVFrame *frame; AVPacket *pkt; int filled; int64_t pts; } Aac;

/* Sends the frame (NULL to flush) and writes the packets that come out; negative on error. */
static int aac_send(Aac *a, AVFrame *frame) {
	int r = avcodec_send_frame(a->enc, frame);
	while (r >= 0 && (r = avcodec_receive_packet(a->enc, a->pkt)) >= 0) {
		av_packet_rescale_ts(a->pkt, a->enc->time_base, a->st->time_base);
		r = av_interleaved_write_frame(a->fmt, a->pkt);
	}
	return r == AVERROR(EAGAIN) || r == AVERROR_EOF ? 0 : r;
}

/* Flushes and finishes the file if ok; frees everything. Negative on error. */
static int aac_close(Aac *a, int ok) {
	int r = -1;
	if (ok) {
		a->frame->nb_samples = a->filled;
		a->frame->pts = a->pts;
		r = a->filled ? aac_send(a, a->frame) : 0;
		if (r >= 0) r = aac_send(a, NULL);
		if (r >= 0) r = av_write_trailer(a->fmt);
	}
	if (a->fmt) avio_closep(&a->fmt->pb);
	avformat_free_context(a->fmt);
	avcodec_free_context(&a->enc);
	av_frame_free(&a->frame);
	av_packet_free(&a->pkt);
	free(a);
	return r;
}

static Aac *aac_open(const char *path, int ch, int rate) {
	Aac *a = calloc(1, sizeof(Aac));
	const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
	if (!codec || avformat_alloc_output_context2(&a->fmt, NULL, NULL, path) < 0 || !(a->st = avformat_new_stream(a->fmt, NULL))
			|| !(a->enc = avcodec_alloc_context3(codec)))
		goto fail;
	av_channel_layout_default(&a->enc->ch_layout, ch);
	a->enc->sample_rate = rate;
	a->enc->sample_fmt = AV_SAMPLE_FMT_FLTP;
	a->enc->bit_rate = 128000;
	a->enc->time_base = a->st->time_base = (AVRational) {1, rate};
	if (a->fmt->oformat->flags & AVFMT_GLOBALHEADER) a->enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	if (avcodec_open2(a->enc, codec, NULL) < 0 || avcodec_parameters_from_context(a->st->codecpar, a->enc) < 0
			|| avio_open(&a->fmt->pb, path, AVIO_FLAG_WRITE) < 0 || avformat_write_header(a->fmt, NULL) < 0)
		goto fail;
	a->pkt = av_packet_alloc();
	a->frame = av_frame_alloc();
	a->frame->nb_samples = a->enc->frame_size;
	a->frame->format = AV_SAMPLE_FMT_FLTP;
	a->frame->sample_rate = rate;
	av_channel_layout_copy(&a->frame->ch_layout, &a->enc->ch_layout);
	if (av_frame_get_buffer(a->frame, 0) < 0) goto fail;
	return a;
fail:
	aac_close(a, 0);
	return NULL;
}

/* Encodes n interleaved 16-bit frames; negative on error. */
static int aac_write(Aac *a, const short *buf, int n) {
	int ch = a->enc->ch_layout.nb_channels;
	for (int i = 0; i < n; i++) {
		if (a->filled == 0 && av_frame_make_writable(a->frame) < 0) return -1;
		for (int c = 0; c < ch; c++) ((float *) a->frame->data[c])[a->filled] = buf[(size_t) i * ch + c] / 32768.0f;
		if (++a->filled == a->enc->frame_size) {
			a->frame->pts = a->pts;
			a->pts += a->filled;
			a->filled = 0;
			if (aac_send(a, a->frame) < 0) return -1;
		}
	}
	return 0;
}

static int edited_len(void) {
	int len = nsrc ? srcs[0].frames : 0;
	for (int i = 0; i < ntrims; i++) len -= trims[2 * i + 1] - trims[2 * i];
	return len;
}

/* Edited-timeline frame -> original frame, skipping the (sorted) trims. */
static int to_original(int n) {
	for (int i = 0; i < ntrims && n >= trims[2 * i]; i++) n += trims[2 * i + 1] - trims[2 * i];
	return n;
}

static float ease(float from, float to, float t) { return from + (to - from) * t * t * (3 - 2 * t); }

/* Product of the gains of all filters that cover edited frame n. */
static float gain_at(int n) {
	float g = 1;
	for (int i = 0; i < nfilters; i++) {
		float *f = filters + 5 * i, s = f[1], e = f[2], a = f[3], b = f[4];
		if (n < s || n >= e) continue;
		switch ((int) f[0]) {
		case 0: case 2: g *= ease(a, b, (n - s) / (e - s)); break;
		case 1: g *= a; break;
		case 3: {
			float h = e - s < 44100 ? (int) (e - s) / 2 : 22050;
			g *= n - s < h ? ease(b, a, (n - s) / h) : e - n < h ? ease(b, a, (e - n) / h) : a;
		}
		}
	}
	return g;
}

/* Fills count frames of the edited timeline from start (caller holds mu); returns real frames. */
static int fill(short *out, int start, int count) {
	int ch = srcs[0].ch, len = edited_len(), real = 0;
	for (int i = 0; i < count; i++) {
		int n = start + i, o = to_original(n);
		int ok = n >= 0 && n < len && o < pcm_frames;
		float g = ok ? gain_at(n) : 0;
		real += n >= 0 && n < len;
		for (int c = 0; c < ch; c++) {
			float v = ok ? pcm[(size_t) o * ch + c] * g : 0;
			out[(size_t) i * ch + c] = v > 32767 ? 32767 : v < -32768 ? -32768 : (short) v;
		}
	}
	return real;
}

JNIEXPORT void JNICALL Java_com_pellania_audiotrimmer_JNI_initialize(JNIEnv *env, jclass cls) {
	clear_all();
	stop_flag = 0;
}

JNIEXPORT void JNICALL Java_com_pellania_audiotrimmer_JNI_stopItJni(JNIEnv *env, jclass cls, jboolean stop) {
	stop_flag = stop;
}

JNIEXPORT jint JNICALL Java_com_pellania_audiotrimmer_JNI_setAudioSources(JNIEnv *env, jclass cls, jobjectArray paths, jintArray offsets) {
	clear_all();
	int n = (*env)->GetArrayLength(env, paths);
	pthread_mutex_lock(&mu);
	srcs = calloc(n + 1, sizeof(Source));
	for (int i = 0; i < n; i++) {
		jstring js = (*env)->GetObjectArrayElement(env, paths, i);
		if (!js) continue;
		const char *p = (*env)->GetStringUTFChars(env, js, NULL);
		SF_INFO info = {0};
		SNDFILE *f = sf_open(p, SFM_READ, &info);
		int ch, rate, frames;
		short *data;
		if (f) {
			srcs[nsrc++] = (Source){strdup(p), info.channels > 2 ? 2 : info.channels, info.samplerate, (int) info.frames};
			sf_close(f);
		} else if ((data = av_decode(p, &ch, &rate, &frames))) {
			/* decoded whole to count its frames: source 0 keeps its PCM, as decode() would */
			if (nsrc == 0) { pcm = data; pcm_frames = frames; } else free(data);
			srcs[nsrc++] = (Source){strdup(p), ch, rate, frames};
		}
		(*env)->ReleaseStringUTFChars(env, js, p);
	}
	pthread_mutex_unlock(&mu);
	return nsrc;
}

JNIEXPORT jboolean JNICALL Java_com_pellania_audiotrimmer_JNI_isSourceLoaded(JNIEnv *env, jclass cls, jstring path) {
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int found = 0;
	pthread_mutex_lock(&mu);
	for (int i = 0; i < nsrc; i++) found |= !strcmp(srcs[i].path, p);
	pthread_mutex_unlock(&mu);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return found;
}

JNIEXPORT jint JNICALL Java_com_pellania_audiotrimmer_JNI_releaseAudioVideoSources(JNIEnv *env, jclass cls, jint id, jboolean dispose) {
	clear_all();
	return 0;
}

JNIEXPORT void JNICALL Java_com_pellania_audiotrimmer_JNI_releaseResource(JNIEnv *env, jclass cls, jstring path) {
	/* nothing is cached per path */
}

JNIEXPORT jobject JNICALL Java_com_pellania_audiotrimmer_JNI_getRawAudioInfo(JNIEnv *env, jobject thiz, jint id) {
	pthread_mutex_lock(&mu);
	Source s = id < nsrc ? srcs[id] : (Source){0};
	pthread_mutex_unlock(&mu);
	if (!s.path) return NULL;
	jclass c = (*env)->FindClass(env, "com/pellania/audiotrimmer/audio/RawAudioInfo");
	jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "nChannels", "I"), s.ch);
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "sampleRate", "I"), s.rate);
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "estimatedNumSamples", "I"), s.frames);
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "frameSize", "I"), FRAME_SIZE);
	return o;
}

/* Entry i = peak |sample| (0..32768) of the original source over frames
 * [i*framesPerGain*FRAME_SIZE, (i+1)*framesPerGain*FRAME_SIZE), as big-endian int32. */
JNIEXPORT jint JNICALL Java_com_pellania_audiotrimmer_JNI_getFrameGainsJni(JNIEnv *env, jobject thiz, jobject buf, jint framesPerGain, jint id) {
	if (decode(env, thiz, 1) < 0 || stop_flag) return -100;
	unsigned char *p = (*env)->GetDirectBufferAddress(env, buf);
	int n = (int) ((*env)->GetDirectBufferCapacity(env, buf) / 4), span = framesPerGain * FRAME_SIZE;
	pthread_mutex_lock(&mu);
	int ch = nsrc ? srcs[0].ch : 0;
	for (int i = 0; i < n; i++) {
		int peak = 0;
		for (long long k = (long long) i * span * ch; pcm && k < (long long) (i + 1) * span * ch && k < (long long) pcm_frames * ch; k++)
			if (abs(pcm[k]) > peak) peak = abs(pcm[k]);
		p[4 * i] = 0; p[4 * i + 1] = peak >> 16; p[4 * i + 2] = peak >> 8; p[4 * i + 3] = peak;
	}
	pthread_mutex_unlock(&mu);
	return n;
}

/* Fills the buffer with edited-timeline PCM from startFrame, big-endian 16-bit interleaved,
 * zeros past the end; returns the frames that lie inside the edited timeline, or -100. */
JNIEXPORT jint JNICALL Java_com_pellania_audiotrimmer_JNI_getRawSamplesJni(JNIEnv *env, jobject thiz, jobject buf, jint start, jint count) {
	if (decode(env, thiz, 0) < 0 || stop_flag) return -100;
	unsigned char *p = (*env)->GetDirectBufferAddress(env, buf);
	long long cap = (*env)->GetDirectBufferCapacity(env, buf);
	pthread_mutex_lock(&mu);
	int ch = nsrc ? srcs[0].ch : 0, real = 0;
	if (ch && count > cap / (ch * 2)) count = (int) (cap / (ch * 2));
	short *tmp = malloc((size_t) count * ch * sizeof(short) + 1);
	if (ch) real = fill(tmp, start, count);
	pthread_mutex_unlock(&mu);
	for (long long i = 0; i < (long long) count * ch; i++) { p[2 * i] = tmp[i] >> 8; p[2 * i + 1] = tmp[i]; }
	free(tmp);
	return real;
}

/* Bookkeeping only: out = {source index, original frame}; true if frame is inside the timeline. */
JNIEXPORT jboolean JNICALL Java_com_pellania_audiotrimmer_JNI_seekAudioSample(JNIEnv *env, jclass cls, jint frame, jint mode, jintArray out) {
	pthread_mutex_lock(&mu);
	jint v[2] = {0, to_original(frame)};
	int inside = frame >= 0 && frame < edited_len();
	pthread_mutex_unlock(&mu);
	(*env)->SetIntArrayRegion(env, out, 0, 2, v);
	return inside;
}

JNIEXPORT void JNICALL Java_com_pellania_audiotrimmer_JNI_updateTrimsArray(JNIEnv *env, jclass cls, jintArray arr, jint pairs, jint mode) {
	pthread_mutex_lock(&mu);
	free(trims);
	trims = malloc(sizeof(int) * 2 * pairs + 1);
	(*env)->GetIntArrayRegion(env, arr, 0, 2 * pairs, trims);
	ntrims = pairs;
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_pellania_audiotrimmer_JNI_updateFiltersArray(JNIEnv *env, jclass cls, jfloatArray arr, jint count, jint mode) {
	pthread_mutex_lock(&mu);
	free(filters);
	filters = malloc(sizeof(float) * 5 * count + 1);
	(*env)->GetFloatArrayRegion(env, arr, 0, 5 * count, filters);
	nfilters = count;
	pthread_mutex_unlock(&mu);
}

/* Writes the whole edited timeline to path; returns the frames written, or -100 if cancelled or failed. */
JNIEXPORT jint JNICALL Java_com_pellania_audiotrimmer_JNI_renderAudio(JNIEnv *env, jobject thiz, jstring jpath) {
	if (decode(env, thiz, 0) < 0) return -100;
	pthread_mutex_lock(&mu);
	SF_INFO info = {.channels = nsrc ? srcs[0].ch : 0, .samplerate = nsrc ? srcs[0].rate : 0};
	int len = edited_len();
	pthread_mutex_unlock(&mu);
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	size_t pl = strlen(path);
	info.format = pl > 4 && !strcmp(path + pl - 4, ".mp3") ? SF_FORMAT_MPEG | SF_FORMAT_MPEG_LAYER_III : SF_FORMAT_WAV | SF_FORMAT_PCM_16;
	int m4a = pl > 4 && !strcmp(path + pl - 4, ".m4a");
	Aac *aac = info.channels && m4a ? aac_open(path, info.channels, info.samplerate) : NULL;
	SNDFILE *f = info.channels && !m4a ? sf_open(path, SFM_WRITE, &info) : NULL;
	short *buf = malloc((size_t) CHUNK * 2 * sizeof(short));
	/* libsndfile's MP3 encoder garbles stereo short writes, so it is given ints */
	int *ibuf = malloc((size_t) CHUNK * 2 * sizeof(int));
	int pos = 0, last = -1, cancelled = !f && !aac;
	while ((f || aac) && pos < len && !cancelled) {
		int n = len - pos < CHUNK ? len - pos : CHUNK;
		pthread_mutex_lock(&mu);
		if (nsrc && pcm) fill(buf, pos, n); else cancelled = 1;
		pthread_mutex_unlock(&mu);
		if (aac) cancelled |= aac_write(aac, buf, n) < 0;
		else {
			for (int i = 0; i < n * info.channels; i++) ibuf[i] = buf[i] * 65536;
			cancelled |= sf_writef_int(f, ibuf, n) != n;
		}
		pos += n;
		int pct = (int) ((long long) pos * 100 / len);
		if (pct != last) cancelled |= progress(env, thiz, last = pct);
	}
	if (f) sf_close(f);
	if (aac) cancelled |= aac_close(aac, !cancelled) < 0;
	if (cancelled) unlink(path);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	free(buf);
	free(ibuf);
	return cancelled ? -100 : pos;
}
