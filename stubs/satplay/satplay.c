/*
 * STAND-IN for the emulator core "satplay" (a Z80 machine with its ROMs and JNI glue), which no
 * registry serves. It emulates no CPU: it keeps the options, the keys typed, an inserted tape and
 * its blocks, and paints a plain picture of that state, so that the app's jobs run through it.
 * Only the entry points that the app calls are here.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_OPTS 32
#define MAX_CELLS 768
#define MAX_BLOCKS 256
#define MAX_MSGS 16
#define KEY_SHIFT 0
#define KEY_0 20
#define KEY_NEWLINE 30
#define KEY_W 11
#define KEY_J 33
enum { ZX80, ZX81, TS1000, TS1500 };

static char sys_dir[512];
static char opt_key[MAX_OPTS][32], opt_val[MAX_OPTS][32];
static int n_opts;
static char msgs[MAX_MSGS][256];
static int msg_head, msg_count;

/* Everything that stateSave / stateLoad carry, but the tape data. */
static struct machine {
    int machine, ram, ntsc, border;
    int keys[40];
    int cells[MAX_CELLS], n_cells;  /* key id | shift << 8; -1 = new line */
    int line_first;                 /* first key of the current line, -1 = none yet */
    int loaded;
    long frame;
    int tape_present, playing, block, block_frames, n_blocks;
    int block_at[MAX_BLOCKS], block_len[MAX_BLOCKS];
    char block_name[MAX_BLOCKS][48], block_detail[MAX_BLOCKS][48];
    int data_len;
} m;
static unsigned char *tape_data;

static const char *opt(const char *k, const char *def) {
    for (int i = 0; i < n_opts; i++) if (!strcmp(opt_key[i], k)) return opt_val[i];
    return def;
}

static void message(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msgs[(msg_head + msg_count) % MAX_MSGS], 256, fmt, ap);
    va_end(ap);
    if (msg_count < MAX_MSGS) msg_count++; else msg_head = (msg_head + 1) % MAX_MSGS;
}

static int fps(void) { return m.ntsc ? 60 : 50; }

JNIEXPORT jint JNICALL Java_com_bridalin_sinclair_Native_init(JNIEnv *env, jclass c, jstring dir) {
    const char *s = (*env)->GetStringUTFChars(env, dir, 0);
    snprintf(sys_dir, sizeof sys_dir, "%s", s);
    (*env)->ReleaseStringUTFChars(env, dir, s);
    return 0;
}

JNIEXPORT void JNICALL Java_com_bridalin_sinclair_Native_setOption(JNIEnv *env, jclass c, jstring key, jstring value) {
    const char *k = (*env)->GetStringUTFChars(env, key, 0), *v = (*env)->GetStringUTFChars(env, value, 0);
    int i = 0;
    while (i < n_opts && strcmp(opt_key[i], k)) i++;
    if (i < MAX_OPTS) {
        if (i == n_opts) n_opts++;
        snprintf(opt_key[i], 32, "%s", k);
        snprintf(opt_val[i], 32, "%s", v);
    }
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT jint JNICALL Java_com_bridalin_sinclair_Native_boot(JNIEnv *env, jclass c) {
    static const char *names[] = { "ZX80", "ZX81", "Timex Sinclair 1000", "Timex Sinclair 1500" };
    static const char *roms[] = { "zx80.rom", "zx81.rom", "zx81.rom", "ts1500.rom" };
    int machine = atoi(opt("machine", "-1")), ram = atoi(opt("ram", "0"));
    if (machine < ZX80 || machine > TS1500 || !(ram == 1 || ram == 2 || ram == 16 || ram == 32 || ram == 48)) return -1;
    m.machine = machine; m.ram = ram;
    m.ntsc = atoi(opt("tv", "0")) == 1;
    m.border = atoi(opt("border", "1"));
    if (m.border < 0 || m.border > 2) m.border = 1;
    memset(m.keys, 0, sizeof m.keys);
    m.n_cells = 0; m.line_first = -1; m.loaded = 0; m.playing = 0;
    char path[600];
    message("%s %dK", names[machine], ram);
    snprintf(path, sizeof path, "%s/%s", sys_dir, roms[machine]);
    FILE *f = fopen(path, "rb");
    if (f) {
        fseek(f, 0, SEEK_END);
        message("ROM externa: %s (%ld bytes)", roms[machine], ftell(f));
        fclose(f);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bridalin_sinclair_Native_model(JNIEnv *env, jclass c) { return m.machine; }
JNIEXPORT jint JNICALL Java_com_bridalin_sinclair_Native_ram(JNIEnv *env, jclass c) { return m.ram; }
JNIEXPORT jdouble JNICALL Java_com_bridalin_sinclair_Native_fps(JNIEnv *env, jclass c) { return fps(); }

JNIEXPORT jint JNICALL Java_com_bridalin_sinclair_Native_frameSize(JNIEnv *env, jclass c) {
    static const int w[] = { 320, 288, 256 }, h[] = { 240, 216, 192 };
    return w[m.border] << 16 | h[m.border];
}

/* ---- tape ---- */

static void add_block(const char *name, const char *detail, int at, int len) {
    if (m.n_blocks >= MAX_BLOCKS) return;
    snprintf(m.block_name[m.n_blocks], 48, "%s", name);
    snprintf(m.block_detail[m.n_blocks], 48, "%s", detail);
    for (char *p = m.block_detail[m.n_blocks]; *p; p++) if (*p < 32 || *p > 126) *p = '?';  /* plain ASCII for Java */
    m.block_at[m.n_blocks] = at; m.block_len[m.n_blocks] = len;
    m.n_blocks++;
}

static int u16(const unsigned char *p) { return p[0] | p[1] << 8; }
static int u24(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16; }

/* Splits a .tzx into its blocks by block id; 0, or -1 for data that is no tzx it knows. d has 32
 * zero bytes past n, so a block header is read whole before its length is checked. */
static int split_tzx(const unsigned char *d, int n) {
    if (n < 10 || memcmp(d, "ZXTape!\x1a", 8)) return -1;
    int p = 10;
    char detail[48];
    while (p < n) {
        int id = d[p], at = p + 1, len;
        const char *name;
        detail[0] = 0;
        switch (id) {
        case 0x10: len = 4 + u16(d + at + 2); name = "Standard Speed Data"; snprintf(detail, 48, "%d bytes", u16(d + at + 2)); break;
        case 0x11: len = 18 + u24(d + at + 15); name = "Turbo Speed Data"; snprintf(detail, 48, "%d bytes", len - 18); break;
        case 0x12: len = 4; name = "Pure Tone"; snprintf(detail, 48, "%d pulsos", u16(d + at + 2)); break;
        case 0x13: len = 1 + 2 * d[at]; name = "Pulse Sequence"; break;
        case 0x14: len = 10 + u24(d + at + 7); name = "Pure Data"; snprintf(detail, 48, "%d bytes", len - 10); break;
        case 0x20: len = 2; name = "Pause"; snprintf(detail, 48, "%d ms", u16(d + at)); break;
        case 0x21: len = 1 + d[at]; name = "Group Start"; snprintf(detail, 48, "%.*s", d[at] < 47 ? d[at] : 47, d + at + 1); break;
        case 0x22: len = 0; name = "Group End"; break;
        case 0x30: len = 1 + d[at]; name = "Text Description"; snprintf(detail, 48, "%.*s", d[at] < 47 ? d[at] : 47, d + at + 1); break;
        case 0x32: len = 2 + u16(d + at); name = "Archive Info"; break;
        default: return -1;
        }
        if (at + len > n) return -1;
        add_block(name, detail, at, len);
        p = at + len;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bridalin_sinclair_Native_insert(JNIEnv *env, jclass c, jbyteArray data, jstring ext) {
    const char *e = (*env)->GetStringUTFChars(env, ext, 0);
    int tzx = !strcmp(e, "tzx"), known = tzx || !strcmp(e, "p") || !strcmp(e, "81") || !strcmp(e, "o") ||
        !strcmp(e, "80") || !strcmp(e, "t81");
    (*env)->ReleaseStringUTFChars(env, ext, e);
    int n = (*env)->GetArrayLength(env, data);
    if (!known || n == 0) return -1;
    unsigned char *d = calloc(n + 32, 1);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)d);
    int blocks = m.n_blocks;
    m.n_blocks = 0;
    if (tzx && split_tzx(d, n)) { m.n_blocks = blocks; free(d); return -1; }
    if (!tzx) {
        char name[48];
        snprintf(name, sizeof name, "Program: %d bytes", n);
        add_block(name, "", 0, n);
    }
    free(tape_data);
    tape_data = d; m.data_len = n;
    m.tape_present = 1; m.playing = 0; m.block = 0; m.block_frames = 0;
    return 0;
}

static void tape_end(void) {
    m.playing = 0; m.loaded = 1; m.block = m.n_blocks - 1;
    message("Programa cargado (%d bloques)", m.n_blocks);
}

JNIEXPORT jboolean JNICALL Java_com_bridalin_sinclair_Native_tapePresent(JNIEnv *env, jclass c) { return m.tape_present; }
JNIEXPORT jboolean JNICALL Java_com_bridalin_sinclair_Native_tapePlaying(JNIEnv *env, jclass c) { return m.playing; }
JNIEXPORT jint JNICALL Java_com_bridalin_sinclair_Native_tapeBlockCount(JNIEnv *env, jclass c) { return m.tape_present ? m.n_blocks : 0; }
JNIEXPORT jint JNICALL Java_com_bridalin_sinclair_Native_tapeCurrentBlock(JNIEnv *env, jclass c) { return m.tape_present ? m.block : -1; }
JNIEXPORT jboolean JNICALL Java_com_bridalin_sinclair_Native_fastLoading(JNIEnv *env, jclass c) {
    return m.playing && atoi(opt("fastload", "0"));
}

JNIEXPORT jstring JNICALL Java_com_bridalin_sinclair_Native_tapeBlocks(JNIEnv *env, jclass c) {
    static char out[MAX_BLOCKS * 100];
    int p = 0;
    out[0] = 0;
    for (int i = 0; m.tape_present && i < m.n_blocks; i++)
        p += snprintf(out + p, sizeof out - p, "%s\t%s\n", m.block_name[i], m.block_detail[i]);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jint JNICALL Java_com_bridalin_sinclair_Native_tapeSelectBlock(JNIEnv *env, jclass c, jint n) {
    if (!m.tape_present || n < 0 || n >= m.n_blocks) return -1;
    m.block = n; m.block_frames = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bridalin_sinclair_Native_tapePlay(JNIEnv *env, jclass c) {
    if (!m.tape_present) return -1;
    m.playing = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bridalin_sinclair_Native_tapeStop(JNIEnv *env, jclass c) { m.playing = 0; return 0; }

JNIEXPORT jint JNICALL Java_com_bridalin_sinclair_Native_tapeRewind(JNIEnv *env, jclass c) {
    if (!m.tape_present) return -1;
    m.block = 0; m.block_frames = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bridalin_sinclair_Native_tapeEject(JNIEnv *env, jclass c) {
    if (!m.tape_present) return -1;
    m.tape_present = 0; m.playing = 0; m.n_blocks = 0;
    return 0;
}

/* ---- keys and frames ---- */

JNIEXPORT void JNICALL Java_com_bridalin_sinclair_Native_setKey(JNIEnv *env, jclass c, jint id, jboolean down) {
    if (id < 0 || id > 39) return;
    int was = m.keys[id];
    m.keys[id] = down;
    if (!down || was || id == KEY_SHIFT) return;
    if (m.keys[KEY_SHIFT] && id == KEY_0) {            /* RUBOUT */
        if (m.n_cells > 0 && m.cells[m.n_cells - 1] >= 0) m.n_cells--;
    } else if (id == KEY_NEWLINE) {
        /* LOAD "" : the line began with the LOAD key */
        if (m.line_first == (m.machine == ZX80 ? KEY_W : KEY_J) && m.tape_present) m.playing = 1;
        if (m.n_cells < MAX_CELLS) m.cells[m.n_cells++] = -1;
        m.line_first = -1;
    } else if (m.n_cells < MAX_CELLS) {
        if (m.line_first < 0) m.line_first = id;
        m.cells[m.n_cells++] = id | m.keys[KEY_SHIFT] << 8;
    }
}

JNIEXPORT void JNICALL Java_com_bridalin_sinclair_Native_runFrame(JNIEnv *env, jclass c) {
    m.frame++;
    if (!m.playing) return;
    if (atoi(opt("fastload", "0"))) { tape_end(); return; }
    if (++m.block_frames >= fps()) {
        m.block_frames = 0;
        if (m.block + 1 >= m.n_blocks) tape_end(); else m.block++;
    }
}

JNIEXPORT jint JNICALL Java_com_bridalin_sinclair_Native_takeAudio(JNIEnv *env, jclass c, jshortArray buf) {
    if (!m.playing || atoi(opt("fastload", "0")) || !atoi(opt("loadsound", "0"))) return 0;
    int n = 44100 / fps() * 2, len = (*env)->GetArrayLength(env, buf);
    if (n > len) n = len;
    jshort *s = malloc(n * sizeof(jshort));
    for (int i = 0; i < n; i++) s[i] = (i / 2 / 20) % 2 ? 6000 : -6000;   /* ~1.1 kHz square wave */
    (*env)->SetShortArrayRegion(env, buf, 0, n, s);
    free(s);
    return n;
}

/* Paints border and paper, one 8x8 cell per key typed, the loaded program's bytes and, while the
 * tape plays, stripes in the border. */
JNIEXPORT jboolean JNICALL Java_com_bridalin_sinclair_Native_copyFrame(JNIEnv *env, jclass c, jobject bmp) {
    jclass bc = (*env)->GetObjectClass(env, bmp);
    int w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    int *px = malloc(sizeof(int) * w * h);
    int bx = (w - 256) / 2, by = (h - 192) / 2;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int border = x < bx || x >= bx + 256 || y < by || y >= by + 192;
            px[y * w + x] = !border ? 0xFFFFFFFF
                : m.playing ? (((y + m.frame * 3) / 6) % 2 ? 0xFF1E5AA8 : 0xFFF2D000) : 0xFFD0D0D0;
        }
    int col = 0, row = 0;
    for (int i = 0; i < m.n_cells && row < 16; i++) {
        if (m.cells[i] < 0) { col = 0; row++; continue; }
        int k = m.cells[i] & 0xff, shift = m.cells[i] >> 8;
        for (int y = 1; y < 7; y++)
            for (int x = 1; x < 7; x++) {
                int on = y == 1 || y == 6 || x == 1 || x == 6 || ((k >> ((x + y) % 6)) & 1);
                if (on) px[(by + row * 8 + y) * w + bx + col * 8 + x] = shift ? 0xFFD80000 : 0xFF000000;
            }
        if (++col == 32) { col = 0; row++; }
    }
    if (m.loaded && tape_data)
        for (int i = 0; i < m.data_len && i < 32 * 64; i++)
            for (int b = 0; b < 8; b++)
                if (tape_data[i] & (0x80 >> b))
                    px[(by + 128 + i / 32) * w + bx + (i % 32) * 8 + b] = 0xFF0000A0;
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
    free(px);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"), arr, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, arr);
    return !(*env)->ExceptionCheck(env);
}

/* ---- states and messages ---- */

static const char HEADER[16] = "SATPLAY-STATE-1";

JNIEXPORT jbyteArray JNICALL Java_com_bridalin_sinclair_Native_stateSave(JNIEnv *env, jclass c) {
    int n = sizeof HEADER + sizeof m + m.data_len;
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, sizeof HEADER, (const jbyte *)HEADER);
    (*env)->SetByteArrayRegion(env, out, sizeof HEADER, sizeof m, (const jbyte *)&m);
    if (m.data_len) (*env)->SetByteArrayRegion(env, out, sizeof HEADER + sizeof m, m.data_len, (const jbyte *)tape_data);
    return out;
}

JNIEXPORT jint JNICALL Java_com_bridalin_sinclair_Native_stateLoad(JNIEnv *env, jclass c, jbyteArray data) {
    int n = (*env)->GetArrayLength(env, data);
    if (n < (int)(sizeof HEADER + sizeof m)) return -1;
    unsigned char *d = malloc(n);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)d);
    struct machine s;
    memcpy(&s, d + sizeof HEADER, sizeof s);
    if (memcmp(d, HEADER, sizeof HEADER) || s.data_len != n - (int)(sizeof HEADER + sizeof m)) { free(d); return -1; }
    m = s;
    free(tape_data);
    tape_data = malloc(m.data_len + 1);
    memcpy(tape_data, d + sizeof HEADER + sizeof m, m.data_len);
    free(d);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_bridalin_sinclair_Native_takeMessage(JNIEnv *env, jclass c) {
    if (!msg_count) return (*env)->NewStringUTF(env, "");
    jstring s = (*env)->NewStringUTF(env, msgs[msg_head]);
    msg_head = (msg_head + 1) % MAX_MSGS; msg_count--;
    return s;
}
