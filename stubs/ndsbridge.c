/*
 * Stand-in for the ndsbridge emulator core (libndsbridge.so). It is NOT the emulator: it keeps the
 * state that the app reads back so that the app's jobs run under Robolectric.
 *
 * - loadRom reads the file (at least a 0x160-byte header), takes the game code at 0x0C, copies the
 *   ARM9 binary (offset 0x20, RAM address 0x28, size 0x2C) into 4 MiB of main RAM at 0x02000000 and
 *   loads the backup <saveDir>/<rom name>.sav through onNativeSaveLoad.
 * - runFrame draws two 256x192 RGB555 frames (top: a colour from the frame count and the buttons;
 *   bottom: the touch point) and queues 735 stereo 44.1 kHz samples; a stand-in CPU steps its PC
 *   through the ARM9 code from the entry address (0x24), one instruction a frame, back to the entry
 *   at the code's end, and stops on a breakpoint.
 * - I/O at 0x04000130 (16-bit little-endian): KEYINPUT = the inverted button mask (active-low,
 *   bits as NativeNdsEmulator.BUTTON_*), then touch x, touch y, and the pen (0 = down, 1 = up).
 *   At 0x04FFF000 the stand-in shows the upscaler method it was given (32 bytes, NUL-padded);
 *   the render scale shows in the framebuffer size.
 * - flushBackup hands the backup to onNativeSaveFlush(path, data), then onNativeBackupFlush(path);
 *   with no ROM loaded there is no backup, and it hands nothing on.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SCREEN_W 256
#define SCREEN_H 192
#define RAM_BASE 0x02000000u
#define RAM_SIZE (4u * 1024u * 1024u)
#define IO_BASE 0x04000130u
#define IO_SIZE 8u
#define SETTINGS_BASE 0x04FFF000u
#define AUDIO_CAP (16384 * 4)
#define SAMPLES_PER_FRAME 735
#define DEFAULT_BACKUP_SIZE 0x2000
#define MAX_BREAKPOINTS 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char system_dir[1024], save_dir[1024], save_path[2048], game_code[5];
static char wifi_log_path[1024], sd_image[1024], r4_dir[1024], upscaler[32] = "nearest";
static int initialized, rom_loaded, slot1_type, render_scale = 1, render_backend, ce_server_port;
static uint8_t ram[RAM_SIZE];
static uint16_t frames[2][SCREEN_W * SCREEN_H], published[2][SCREEN_W * SCREEN_H];
static jobject frame_buffers[2];
static long frame_count, published_version;
static int buttons, touch_x, touch_y, touch_down;
static int16_t audio[AUDIO_CAP];
static int audio_len;
static uint8_t *backup;
static int backup_size;

static uint32_t pc, entry, code_end;
static int break_hit;
static uint32_t break_addr;
static int breakpoints[MAX_BREAKPOINTS], breakpoint_count;

static uint32_t *scan_addr, *scan_bits;
static int scan_count;

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t cap) {
    out[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, cap, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static uint32_t le32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }

/* ---------------------------------------------------------------- NativeNdsEmulator */

#define EMU(name) Java_com_zalvarix_dsnana_core_NativeNdsEmulator_##name

JNIEXPORT jboolean JNICALL EMU(nativeInit)(JNIEnv *env, jobject self, jstring sys, jstring save) {
    pthread_mutex_lock(&lock);
    copy_jstring(env, sys, system_dir, sizeof system_dir);
    copy_jstring(env, save, save_dir, sizeof save_dir);
    initialized = 1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL EMU(nativeLoadRom)(JNIEnv *env, jobject self, jstring jpath) {
    char path[2048];
    copy_jstring(env, jpath, path, sizeof path);
    FILE *f = fopen(path, "rb");
    if (!initialized || !f) { if (f) fclose(f); return JNI_FALSE; }
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    uint8_t *rom = size >= 0x160 ? malloc(size) : NULL;
    int ok = rom && fread(rom, 1, size, f) == (size_t)size;
    fclose(f);
    if (!ok) { free(rom); return JNI_FALSE; }

    pthread_mutex_lock(&lock);
    memcpy(game_code, rom + 0x0C, 4);
    game_code[4] = 0;
    uint32_t offset = le32(rom + 0x20), ram_addr = le32(rom + 0x28), length = le32(rom + 0x2C);
    memset(ram, 0, sizeof ram);
    if (ram_addr >= RAM_BASE && ram_addr < RAM_BASE + RAM_SIZE && offset < (uint32_t)size) {
        uint32_t n = length;
        if (n > (uint32_t)size - offset) n = (uint32_t)size - offset;
        if (n > RAM_BASE + RAM_SIZE - ram_addr) n = RAM_BASE + RAM_SIZE - ram_addr;
        memcpy(ram + (ram_addr - RAM_BASE), rom + offset, n);
    }
    entry = pc = le32(rom + 0x24);
    code_end = ram_addr + length;
    break_hit = 0;
    frame_count = 0;
    audio_len = 0;
    free(rom);

    const char *name = strrchr(path, '/') ? strrchr(path, '/') + 1 : path;
    const char *dot = strrchr(name, '.');
    int base_len = dot ? (int)(dot - name) : (int)strlen(name);
    snprintf(save_path, sizeof save_path, "%s/%.*s.sav", save_dir, base_len, name);
    pthread_mutex_unlock(&lock);

    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID load = (*env)->GetStaticMethodID(env, cls, "onNativeSaveLoad", "(Ljava/lang/String;)[B");
    jbyteArray data = (*env)->CallStaticObjectMethod(env, cls, load, (*env)->NewStringUTF(env, save_path));
    pthread_mutex_lock(&lock);
    free(backup);
    backup_size = data ? (*env)->GetArrayLength(env, data) : DEFAULT_BACKUP_SIZE;
    backup = calloc(1, backup_size);
    if (data) (*env)->GetByteArrayRegion(env, data, 0, backup_size, (jbyte *)backup);
    rom_loaded = 1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL EMU(getLoadedGameCode)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, rom_loaded ? game_code : "");
}

JNIEXPORT void JNICALL EMU(nativeSetTouch)(JNIEnv *env, jobject self, jint x, jint y, jboolean pressed) {
    touch_x = x;
    touch_y = y;
    touch_down = pressed;
}

JNIEXPORT void JNICALL EMU(nativeSetButtons)(JNIEnv *env, jobject self, jint mask) { buttons = mask; }

JNIEXPORT jboolean JNICALL EMU(nativeRunFrame)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (!rom_loaded) { pthread_mutex_unlock(&lock); return JNI_FALSE; }
    frame_count++;
    uint16_t top = (uint16_t)((frame_count & 0x1F) | (buttons & 0x3FF) << 5);
    for (int i = 0; i < SCREEN_W * SCREEN_H; i++) frames[0][i] = top;
    for (int y = 0; y < SCREEN_H; y++)
        for (int x = 0; x < SCREEN_W; x++) {
            int dx = x - touch_x, dy = y - touch_y;
            frames[1][y * SCREEN_W + x] = touch_down && dx * dx + dy * dy <= 16 ? 0x7FFF : 0;
        }
    for (int i = 0; i < SAMPLES_PER_FRAME && audio_len + 2 <= AUDIO_CAP; i++) {
        int16_t s = ((frame_count * SAMPLES_PER_FRAME + i) / 50) % 2 ? 2000 : -2000;
        audio[audio_len++] = s;
        audio[audio_len++] = s;
    }
    if (!break_hit) {
        for (int i = 0; i < breakpoint_count; i++)
            if ((uint32_t)breakpoints[i] == pc) { break_hit = 1; break_addr = pc; }
        if (!break_hit) pc = pc + 4 < code_end ? pc + 4 : entry;
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL EMU(nativePublishFrame)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int fresh = rom_loaded && published_version != frame_count;
    if (fresh) {
        memcpy(published, frames, sizeof published);
        published_version = frame_count;
    }
    pthread_mutex_unlock(&lock);
    return fresh;
}

JNIEXPORT jlong JNICALL EMU(nativeLockVideoBuffer)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    return published_version;
}

JNIEXPORT void JNICALL EMU(nativeUnlockVideoBuffer)(JNIEnv *env, jobject self) { pthread_mutex_unlock(&lock); }

JNIEXPORT jint JNICALL EMU(nativeGetPublishedFrameWidth)(JNIEnv *env, jobject self, jint screen) {
    return screen == 0 || screen == 1 ? SCREEN_W : 0;
}

JNIEXPORT jint JNICALL EMU(nativeGetPublishedFrameHeight)(JNIEnv *env, jobject self, jint screen) {
    return screen == 0 || screen == 1 ? SCREEN_H : 0;
}

static jobject frame_buffer(JNIEnv *env, int screen) {
    if (!frame_buffers[screen])
        frame_buffers[screen] = (*env)->NewGlobalRef(env, (*env)->NewDirectByteBuffer(env, published[screen], sizeof published[screen]));
    return frame_buffers[screen];
}

JNIEXPORT jobject JNICALL EMU(nativeGetTopFrameBuffer)(JNIEnv *env, jobject self) { return frame_buffer(env, 0); }
JNIEXPORT jobject JNICALL EMU(nativeGetBottomFrameBuffer)(JNIEnv *env, jobject self) { return frame_buffer(env, 1); }

JNIEXPORT jint JNICALL EMU(nativeDrainAudio)(JNIEnv *env, jobject self, jshortArray target) {
    pthread_mutex_lock(&lock);
    int n = audio_len, cap = (*env)->GetArrayLength(env, target);
    if (n > cap) n = cap;
    (*env)->SetShortArrayRegion(env, target, 0, n, audio);
    memmove(audio, audio + n, (audio_len - n) * sizeof audio[0]);
    audio_len -= n;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jint JNICALL EMU(nativeGetQueuedAudioSamples)(JNIEnv *env, jobject self) { return audio_len; }

JNIEXPORT void JNICALL EMU(nativeShutdown)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    rom_loaded = initialized = 0;
    audio_len = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL EMU(nativeImportSave)(JNIEnv *env, jobject self, jstring jpath) {
    char path[2048];
    copy_jstring(env, jpath, path, sizeof path);
    FILE *f = fopen(path, "rb");
    if (!f) return JNI_FALSE;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    uint8_t *data = size > 0 ? malloc(size) : NULL;
    int ok = data && fread(data, 1, size, f) == (size_t)size;
    fclose(f);
    if (!ok) { free(data); return JNI_FALSE; }
    pthread_mutex_lock(&lock);
    free(backup);
    backup = data;
    backup_size = (int)size;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL EMU(nativeExportSave)(JNIEnv *env, jobject self, jstring jpath) {
    char path[2048];
    copy_jstring(env, jpath, path, sizeof path);
    FILE *f = backup ? fopen(path, "wb") : NULL;
    if (!f) return JNI_FALSE;
    int ok = fwrite(backup, 1, backup_size, f) == (size_t)backup_size;
    return fclose(f) == 0 && ok;
}

JNIEXPORT void JNICALL EMU(nativeFlushBackup)(JNIEnv *env, jobject self) {
    if (!rom_loaded || !backup || !save_path[0]) return;
    jclass cls = (*env)->GetObjectClass(env, self);
    jstring path = (*env)->NewStringUTF(env, save_path);
    jbyteArray data = (*env)->NewByteArray(env, backup_size);
    (*env)->SetByteArrayRegion(env, data, 0, backup_size, (const jbyte *)backup);
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "onNativeSaveFlush", "(Ljava/lang/String;[B)V"), path, data);
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "onNativeBackupFlush", "(Ljava/lang/String;)V"), path);
}

JNIEXPORT void JNICALL EMU(nativeConfigureWifi)(JNIEnv *env, jobject self, jstring host, jstring gateway, jint prefix,
                                               jstring dns1, jstring dns2, jstring ssid, jstring psk) {
    /* The stand-in has no Wi-Fi: the settings only reach the app's side (DhcpResponder). */
}

JNIEXPORT void JNICALL EMU(nativeSetWifiLogPath)(JNIEnv *env, jobject self, jstring p) { copy_jstring(env, p, wifi_log_path, sizeof wifi_log_path); }
JNIEXPORT void JNICALL EMU(nativeSetDsiSdCardImage)(JNIEnv *env, jobject self, jstring p) { copy_jstring(env, p, sd_image, sizeof sd_image); }
JNIEXPORT void JNICALL EMU(nativeEnableR4SdCard)(JNIEnv *env, jobject self, jstring p) { copy_jstring(env, p, r4_dir, sizeof r4_dir); }
JNIEXPORT void JNICALL EMU(nativeSetUpscalerMethod)(JNIEnv *env, jobject self, jstring m) { copy_jstring(env, m, upscaler, sizeof upscaler); }
JNIEXPORT void JNICALL EMU(nativeSetSlot1Type)(JNIEnv *env, jobject self, jint t) { slot1_type = t; }
JNIEXPORT void JNICALL EMU(nativeSetRenderScale)(JNIEnv *env, jobject self, jint s) { render_scale = s; }
JNIEXPORT void JNICALL EMU(nativeSetRenderBackend)(JNIEnv *env, jobject self, jint b) { render_backend = b; }
JNIEXPORT jint JNICALL EMU(nativeGetFramebufferWidth)(JNIEnv *env, jobject self) { return SCREEN_W * render_scale; }
JNIEXPORT jint JNICALL EMU(nativeGetFramebufferHeight)(JNIEnv *env, jobject self) { return SCREEN_H * render_scale; }
/* The CE server is the real core's remote-debugging socket: the stand-in opens and closes nothing. */
JNIEXPORT void JNICALL EMU(nativeStartCeServer)(JNIEnv *env, jobject self, jint port) { ce_server_port = port; }
JNIEXPORT void JNICALL EMU(nativeStopCeServer)(JNIEnv *env, jobject self) { ce_server_port = 0; }

/* ---------------------------------------------------------------- DebuggerBridge */

#define DBG(name) Java_com_zalvarix_dsnana_debugger_DebuggerBridge_##name

static uint8_t *ram_at(uint32_t addr, uint32_t size) {
    return addr >= RAM_BASE && size <= RAM_SIZE && addr - RAM_BASE <= RAM_SIZE - size ? ram + (addr - RAM_BASE) : NULL;
}

static void io_bytes(uint8_t io[IO_SIZE]) {
    uint16_t words[4] = {(uint16_t)~buttons, (uint16_t)touch_x, (uint16_t)touch_y, (uint16_t)!touch_down};
    for (int i = 0; i < 4; i++) { io[2 * i] = words[i] & 0xFF; io[2 * i + 1] = words[i] >> 8; }
}

JNIEXPORT jbyteArray JNICALL DBG(nativeRead)(JNIEnv *env, jobject self, jint addr, jint size) {
    uint8_t io[IO_SIZE];
    const uint8_t *src = size > 0 ? ram_at((uint32_t)addr, (uint32_t)size) : NULL;
    if (!src && size > 0 && (uint32_t)addr >= IO_BASE && (uint32_t)addr - IO_BASE + (uint32_t)size <= IO_SIZE) {
        io_bytes(io);
        src = io + ((uint32_t)addr - IO_BASE);
    }
    if (!src && size > 0 && (uint32_t)addr >= SETTINGS_BASE && (uint32_t)addr - SETTINGS_BASE + (uint32_t)size <= sizeof upscaler)
        src = (const uint8_t *)upscaler + ((uint32_t)addr - SETTINGS_BASE);
    if (!src) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, out, 0, size, (const jbyte *)src);
    return out;
}

JNIEXPORT jint JNICALL DBG(nativeWrite)(JNIEnv *env, jobject self, jint addr, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    uint8_t *dst = ram_at((uint32_t)addr, (uint32_t)n);
    if (!dst) return -1;
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)dst);
    return 0;
}

static const int type_size[4] = {1, 2, 4, 4}; /* U8, U16, U32, F32 */

static uint32_t read_value(uint32_t addr, int type) {
    const uint8_t *p = ram + (addr - RAM_BASE);
    return type == 0 ? p[0] : type == 1 ? (uint32_t)(p[0] | p[1] << 8) : le32(p);
}

static float as_float(uint32_t bits) { float f; memcpy(&f, &bits, sizeof f); return f; }

/* compare: EXACT, INCREASED, DECREASED, CHANGED, UNCHANGED, GREATER, LESS; F32 compares as floats,
 * the others unsigned (both exact as doubles); CHANGED/UNCHANGED compare the bits */
static int keeps(int type, int compare, uint32_t cur, uint32_t prev, uint32_t value) {
    double c = type == 3 ? as_float(cur) : cur, p = type == 3 ? as_float(prev) : prev, v = type == 3 ? as_float(value) : value;
    switch (compare) {
    case 0: return c == v;
    case 1: return c > p;
    case 2: return c < p;
    case 3: return cur != prev;
    case 4: return cur == prev;
    case 5: return c > v;
    case 6: return c < v;
    }
    return 0;
}

static uint32_t masked(uint32_t v, int type) { return type == 0 ? v & 0xFF : type == 1 ? v & 0xFFFF : v; }

JNIEXPORT jint JNICALL DBG(nativeScan)(JNIEnv *env, jobject self, jint value, jint type) {
    if (type < 0 || type > 3) return 0;
    int step = type_size[type];
    uint32_t want = masked((uint32_t)value, type);
    free(scan_addr);
    free(scan_bits);
    scan_addr = malloc(sizeof(uint32_t) * (RAM_SIZE / step));
    scan_bits = malloc(sizeof(uint32_t) * (RAM_SIZE / step));
    scan_count = 0;
    for (uint32_t a = RAM_BASE; a < RAM_BASE + RAM_SIZE; a += step) {
        uint32_t cur = read_value(a, type);
        if (cur == want) { scan_addr[scan_count] = a; scan_bits[scan_count++] = cur; }
    }
    return scan_count;
}

JNIEXPORT jint JNICALL DBG(nativeNextScan)(JNIEnv *env, jobject self, jint value, jint type, jint compare) {
    if (type < 0 || type > 3) return scan_count;
    int kept = 0;
    for (int i = 0; i < scan_count; i++) {
        uint32_t cur = read_value(scan_addr[i], type);
        if (keeps(type, compare, cur, scan_bits[i], masked((uint32_t)value, type))) {
            scan_addr[kept] = scan_addr[i];
            scan_bits[kept++] = cur;
        }
    }
    return scan_count = kept;
}

JNIEXPORT jintArray JNICALL DBG(nativeGetScanResults)(JNIEnv *env, jobject self, jint limit) {
    int n = scan_count < limit ? scan_count : limit;
    jintArray out = (*env)->NewIntArray(env, n * 2);
    for (int i = 0; i < n; i++) {
        jint pair[2] = {(jint)scan_addr[i], (jint)scan_bits[i]};
        (*env)->SetIntArrayRegion(env, out, i * 2, 2, pair);
    }
    return out;
}

JNIEXPORT void JNICALL DBG(nativeResetScan)(JNIEnv *env, jobject self) { scan_count = 0; }

JNIEXPORT void JNICALL DBG(nativeAddBreakpoint)(JNIEnv *env, jobject self, jint addr) {
    pthread_mutex_lock(&lock);
    int known = 0;
    for (int i = 0; i < breakpoint_count; i++) known |= breakpoints[i] == addr;
    if (!known && breakpoint_count < MAX_BREAKPOINTS) breakpoints[breakpoint_count++] = addr;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL DBG(nativeRemoveBreakpoint)(JNIEnv *env, jobject self, jint addr) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < breakpoint_count; i++)
        if (breakpoints[i] == addr) { breakpoints[i--] = breakpoints[--breakpoint_count]; }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL DBG(nativeClearAllBreakpoints)(JNIEnv *env, jobject self) { breakpoint_count = 0; }

JNIEXPORT jintArray JNICALL DBG(nativeGetBreakpoints)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jintArray out = (*env)->NewIntArray(env, breakpoint_count);
    (*env)->SetIntArrayRegion(env, out, 0, breakpoint_count, breakpoints);
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jboolean JNICALL DBG(nativeIsBreakHit)(JNIEnv *env, jobject self) { return break_hit; }
JNIEXPORT jint JNICALL DBG(nativeGetBreakHitAddr)(JNIEnv *env, jobject self) { return (jint)break_addr; }

JNIEXPORT void JNICALL DBG(nativeContinue)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (break_hit) { break_hit = 0; pc = pc + 4 < code_end ? pc + 4 : entry; }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jintArray JNICALL DBG(nativeGetArm9Regs)(JNIEnv *env, jobject self) {
    jint regs[17] = {0};
    pthread_mutex_lock(&lock);
    regs[0] = (jint)frame_count;
    regs[15] = (jint)pc;
    regs[16] = 0x1F; /* CPSR: system mode */
    pthread_mutex_unlock(&lock);
    jintArray out = (*env)->NewIntArray(env, 17);
    (*env)->SetIntArrayRegion(env, out, 0, 17, regs);
    return out;
}
