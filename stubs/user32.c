/*
 * Stand-in for Windows' user32 clipboard (and kernel32's GlobalLock) on Linux, not the real
 * library: GetClipboardData(CF_DIB) reads the X11 clipboard as image/bmp through xclip. As on
 * Windows, no other thread can open the clipboard while one has it open, until it is closed.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CF_DIB 8
#define BMP_FILE_HEADER 14

/* The BMP last read from the clipboard; the handle 1 stands for its DIB. */
static unsigned char *bmp;
static size_t bmp_len;

/* The thread that has the clipboard open, if any. */
static pthread_t holder;
static int held;

int OpenClipboard(int owner)
{
	if (held && !pthread_equal(holder, pthread_self()))
		return 0;
	holder = pthread_self();
	held = 1;
	return 1;
}

int CloseClipboard(void)
{
	held = 0;
	return 1;
}

int GetClipboardData(int format)
{
	unsigned char chunk[65536];
	size_t n;
	FILE *xclip;

	bmp_len = 0;
	if (format != CF_DIB || !(xclip = popen("xclip -selection clipboard -t image/bmp -o 2>/dev/null", "r")))
		return 0;
	while ((n = fread(chunk, 1, sizeof chunk, xclip)) > 0) {
		unsigned char *grown = realloc(bmp, bmp_len + n);
		if (!grown)
			break;
		bmp = grown;
		memcpy(bmp + bmp_len, chunk, n);
		bmp_len += n;
	}
	pclose(xclip);
	if (bmp_len <= BMP_FILE_HEADER || bmp[0] != 'B' || bmp[1] != 'M')
		return 0;
	return 1;
}

void *GlobalLock(int handle)
{
	return handle == 1 && bmp_len > BMP_FILE_HEADER ? bmp + BMP_FILE_HEADER : NULL;
}
