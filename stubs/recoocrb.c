/*
 * Stand-in for the recoocrb DLL on Linux, not the maker's recognizer: the DIB is turned grey and
 * read by Tesseract's C API, limited to the OCR-B codeline characters.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <tesseract/capi.h>

#define OCRB_OK 0
#define OCRB_NOMEM -1
#define OCRB_NORESOURCE -2
#define OCRB_INVALIDHANDLE -3
#define OCRB_INVALIDDIB -4
#define OCRB_INVALIDLINE -5
#define MAX_SESSIONS 16
#define LINE_MAX_CHARS 511 /* the program's character buffer holds 512 bytes with the NUL */

void *GlobalLock(int handle);

typedef struct {
	char chars[LINE_MAX_CHARS + 1];
	float confidences[LINE_MAX_CHARS];
	int length;
} Line;

typedef struct {
	TessBaseAPI *api;
	Line *lines;
	int count;
} Session;

/* A session handle is its index here plus 1. */
static Session *sessions[MAX_SESSIONS];

static Session *find(int session)
{
	return session > 0 && session <= MAX_SESSIONS ? sessions[session - 1] : NULL;
}

static uint32_t u32(const unsigned char *p)
{
	return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24;
}

int OCRB_Init(const char *user, const char *password, int *session)
{
	int slot = 0;
	while (slot < MAX_SESSIONS && sessions[slot])
		slot++;
	Session *s = slot < MAX_SESSIONS ? calloc(1, sizeof *s) : NULL;
	if (!s || !(s->api = TessBaseAPICreate())) {
		free(s);
		return OCRB_NOMEM;
	}
	if (TessBaseAPIInit3(s->api, NULL, "eng") != 0) {
		TessBaseAPIDelete(s->api);
		free(s);
		return OCRB_NORESOURCE;
	}
	TessBaseAPISetVariable(s->api, "tessedit_char_whitelist", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<>+-# ");
	TessBaseAPISetPageSegMode(s->api, PSM_SINGLE_BLOCK);
	sessions[slot] = s;
	*session = slot + 1;
	return OCRB_OK;
}

int OCRB_Done(int session)
{
	Session *s = find(session);
	if (!s)
		return OCRB_INVALIDHANDLE;
	TessBaseAPIDelete(s->api);
	free(s->lines);
	free(s);
	sessions[session - 1] = NULL;
	return OCRB_OK;
}

/* Reads a BITMAPINFOHEADER DIB of 1, 8, 24 or 32 bits per pixel into one grey byte a pixel. */
static unsigned char *grey_of(const unsigned char *dib, int *width, int *height)
{
	uint32_t header = u32(dib), compression = u32(dib + 16), colors = u32(dib + 32);
	int w = (int32_t)u32(dib + 4), h = (int32_t)u32(dib + 8), bits = dib[14] | dib[15] << 8;
	int top_down = h < 0;
	if (top_down)
		h = -h;
	if (header < 40 || w <= 0 || h == 0 || (bits != 1 && bits != 8 && bits != 24 && bits != 32)
			|| !(compression == 0 || (compression == 3 && bits == 32)))
		return NULL;
	if (bits <= 8 && !colors)
		colors = 1u << bits;
	const unsigned char *palette = dib + header + (compression == 3 && header == 40 ? 12 : 0);
	const unsigned char *pixels = palette + (bits <= 8 ? colors * 4 : 0);
	size_t stride = ((size_t)w * bits + 31) / 32 * 4;
	unsigned char *grey = malloc((size_t)w * h);
	if (!grey)
		return NULL;
	for (int y = 0; y < h; y++) {
		const unsigned char *row = pixels + stride * (top_down ? y : h - 1 - y);
		for (int x = 0; x < w; x++) {
			const unsigned char *bgr;
			if (bits == 1)
				bgr = palette + 4 * (row[x / 8] >> (7 - x % 8) & 1);
			else if (bits == 8)
				bgr = palette + 4 * row[x];
			else
				bgr = row + x * (bits / 8);
			grey[(size_t)y * w + x] = (bgr[0] * 114 + bgr[1] * 587 + bgr[2] * 299) / 1000;
		}
	}
	*width = w;
	*height = h;
	return grey;
}

/* Keeps one Line a text line, a space between words, each character with its confidence. */
static int keep_lines(Session *s)
{
	TessResultIterator *it = TessBaseAPIGetIterator(s->api);
	Line *line = NULL;
	if (!it)
		return OCRB_OK;
	TessPageIterator *page = TessResultIteratorGetPageIterator(it);
	do {
		char *text = TessResultIteratorGetUTF8Text(it, RIL_SYMBOL);
		if (!text)
			continue;
		if (!line || TessPageIteratorIsAtBeginningOf(page, RIL_TEXTLINE)) {
			Line *grown = realloc(s->lines, (s->count + 1) * sizeof *grown);
			if (!grown) {
				TessDeleteText(text);
				TessResultIteratorDelete(it);
				return OCRB_NOMEM;
			}
			s->lines = grown;
			line = memset(&s->lines[s->count++], 0, sizeof *line);
		} else if (TessPageIteratorIsAtBeginningOf(page, RIL_WORD) && line->length < LINE_MAX_CHARS) {
			line->confidences[line->length] = TessResultIteratorConfidence(it, RIL_WORD) / 100;
			line->chars[line->length++] = ' ';
		}
		for (char *c = text; *c && line->length < LINE_MAX_CHARS; c++) {
			line->confidences[line->length] = TessResultIteratorConfidence(it, RIL_SYMBOL) / 100;
			line->chars[line->length++] = *c;
		}
		TessDeleteText(text);
	} while (TessResultIteratorNext(it, RIL_SYMBOL));
	TessResultIteratorDelete(it);
	return OCRB_OK;
}

int OCRB_Read(int session, int dib, int cacheable)
{
	Session *s = find(session);
	const unsigned char *info = GlobalLock(dib);
	int width, height;
	if (!s)
		return OCRB_INVALIDHANDLE;
	free(s->lines);
	s->lines = NULL;
	s->count = 0;
	unsigned char *grey = info ? grey_of(info, &width, &height) : NULL;
	if (!grey)
		return OCRB_INVALIDDIB;
	TessBaseAPISetImage(s->api, grey, width, height, 1, width);
	int error = TessBaseAPIRecognize(s->api, NULL) != 0 ? OCRB_NORESOURCE : keep_lines(s);
	free(grey);
	return error;
}

int OCRB_ResultLinesCount(int session, int *count)
{
	Session *s = find(session);
	if (!s)
		return OCRB_INVALIDHANDLE;
	*count = s->count;
	return OCRB_OK;
}

static Line *find_line(int session, int line, int *error)
{
	Session *s = find(session);
	*error = !s ? OCRB_INVALIDHANDLE : line < 0 || line >= s->count ? OCRB_INVALIDLINE : OCRB_OK;
	return *error ? NULL : &s->lines[line];
}

int OCRB_ResultLineLength(int session, int line, int *length)
{
	int error;
	Line *l = find_line(session, line, &error);
	if (l)
		*length = l->length;
	return error;
}

int OCRB_ResultLineChars(int session, int line, char *buffer)
{
	int error;
	Line *l = find_line(session, line, &error);
	if (l)
		memcpy(buffer, l->chars, l->length + 1);
	return error;
}

int OCRB_ResultLineConfidences(int session, int line, float *confidences)
{
	int error;
	Line *l = find_line(session, line, &error);
	if (l)
		memcpy(confidences, l->confidences, l->length * sizeof *confidences);
	return error;
}
