/*
 * Stand-in for the native programmer library, driving a simulated probe and device: the wireless stack of the
 * wireless MCU, run by its firmware upgrade service (FUS). Per device: FUS and stack versions, which of the two runs,
 * the secure flash start (SFSA, first sector of the stack, else of the FUS), anti-rollback, the authentication key
 * and the user keys. Images are read for real: their footer ends with 21 92 27 32 (FUS) or 91 29 37 23 / 99 8B 0C B1
 * (stack); the 4 bytes before give the version (major last), and 11 bytes before its end the image size in sectors.
 * The versions are mirrored in shared SRAM (0x20010010/14 and 0x20030030/38) and the SFSA in 0x58004080 and
 * 0x1FFF8070 (low byte), where the panel reads them. Every call returns non-zero on success.
 */
#include "sim.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

uint8_t *sec_read_file(const wchar_t *path, long *n);      /* security.c */
uint32_t rd32(const uint8_t *p);                            /* security.c: little-endian word */

typedef struct {
    int fusRun, antiRb, keyLocked, authLen, nUserKeys, master;
    uint32_t fusVer, stackVer, stackAddr, minVer;
    const char *status;
} wbState;
static wbState *wbs[64];

static uint32_t fus_addr(simState *s) { return s->dev->flashBase + s->dev->flashKB * 1024u - 48 * 1024u; }

static void wb_sync(simState *s, wbState *w)
{
    simState *o = sim;
    uint32_t sfsa = ((w->stackVer ? w->stackAddr : fus_addr(s)) - s->dev->flashBase) / (s->dev->sectorKB * 1024u);
    sim = s;
    sim_write32(0x20010010, w->fusVer);
    sim_write32(0x20010014, w->stackVer);
    sim_write32(0x20030030, w->fusVer);
    sim_write32(0x20030038, w->stackVer);
    *sim_reg(0x58004080) = (*sim_reg(0x58004080) & ~0xFFu) | (sfsa & 0xFF);
    *sim_reg(0x1FFF8070) = (*sim_reg(0x1FFF8070) & ~0xFFu) | (sfsa & 0xFF);
    sim = o;
}

/* state of a wireless device at power-up: FUS v1.2.0.0 running, no stack (call it from the power-up hook) */
void sim_wb_power_up(simState *s)
{
    wbState *w;
    if (!(s->dev->flags & DEV_WB) || wbs[s->index])
        return;
    w = wbs[s->index] = calloc(1, sizeof *w);
    w->fusRun = 1;
    w->fusVer = 0x01020000;
    w->status = "FUS_NO_ERROR";
    wb_sync(s, w);
}

/* the connected wireless device's state, NULL (logged) otherwise */
static wbState *wb(void)
{
    if (sim_need())
        return NULL;
    if (!(sim->dev->flags & DEV_WB)) {
        sim_log(MSG_ERROR, "Device 0x%03X has no wireless stack", (unsigned short)sim->dev->id);
        return NULL;
    }
    sim_wb_power_up(sim);
    return wbs[sim->index];
}

/* FUS operations start the FUS when the stack runs */
static wbState *fus(void)
{
    wbState *w = wb();
    if (w && !w->fusRun) {
        w->fusRun = 1;
        sim_log(MSG_INFO, "Wireless stack stopped, FUS started");
    }
    return w;
}

static int fail(wbState *w, const char *status, const char *msg)
{
    w->status = status;
    sim_log(MSG_ERROR, "%s (%s)", msg, status);
    return 0;
}

static int done(wbState *w, const char *msg)
{
    w->status = "FUS_NO_ERROR";
    wb_sync(sim, w);
    sim_log(MSG_GREEN, "%s", msg);
    return 1;
}

int getRSSstate(const char **state, const char **status)
{
    wbState *w = wb();
    if (!w)
        return 0;
    wb_sync(sim, w);
    state[0] = w->fusRun ? "FUS_IDLE" : "WIRELESS_STACK_RUNNING";
    status[0] = w->fusRun ? w->status : "FUS_NOT_RUNNING";
    sim_log(MSG_INFO, "FUS state: %s, %s", state[0], status[0]);
    return 1;
}

int startFus(void) { wbState *w = fus(); return w ? done(w, "FUS running") : 0; }

int startWirelessStack(void)
{
    wbState *w = wb();
    if (!w)
        return 0;
    if (!w->stackVer)
        return fail(w, "FUS_IMAGE_NOT_FOUND", "No wireless stack installed");
    w->fusRun = 0;
    return done(w, "Wireless stack started");
}

/* the stack occupies [stackAddr, FUS) */
static void erase_stack(wbState *w)
{
    sim_erase(w->stackAddr, fus_addr(sim) - w->stackAddr);
    w->stackVer = 0;
}

int firmwareDelete(void)
{
    wbState *w = fus();
    if (!w)
        return 0;
    if (!w->stackVer)
        return fail(w, "FUS_IMAGE_NOT_FOUND", "No wireless stack to delete");
    erase_stack(w);
    return done(w, "Wireless stack deleted");
}

/* firstInstall 0: the installed stack is deleted first; verify: read back */
int firmwareUpgrade(const wchar_t *path, int addr, int firstInstall, int startStack, int verify)
{
    static const uint8_t foot[3][4] = {{0x21, 0x92, 0x27, 0x32}, {0x91, 0x29, 0x37, 0x23}, {0x99, 0x8B, 0x0C, 0xB1}};
    wbState *w = fus();
    long n, i, t = 3;
    uint8_t *d;
    if (!w)
        return 0;
    if (!(d = sec_read_file(path, &n)))
        return fail(w, "FUS_IMAGE_NOT_FOUND", "Cannot read the image");
    for (i = n - 1; i >= 18 && t == 3; i -= t == 3)
        for (t = 0; t < 3 && memcmp(d + i - 3, foot[t], 4); t++)
            ;
    uint32_t ss = sim->dev->sectorKB * 1024u, ver = 0, size = 0, a = addr;
    uint32_t top = w->stackVer && firstInstall ? w->stackAddr : fus_addr(sim);
    int r = 0;
    if (t < 3) {
        ver = rd32(d + i - 7);
        size = d[i - 11] * ss;
    }
    if (t == 3 || size < (uint32_t)n)
        r = fail(w, "FUS_IMAGE_CORRUPT", t == 3 ? "Not a FUS or wireless stack image" : "Image larger than its footer says");
    else if (!t && ver <= w->fusVer)
        r = fail(w, "FUS_IMAGE_USELESS", "The FUS image is not newer than the installed FUS");
    else if (!t) {
        w->fusVer = ver;
        r = done(w, "FUS upgraded");
    }
    else if (w->antiRb && ver < w->minVer)
        r = fail(w, "FUS_ANTI_ROLLBACK_ERROR", "Anti-rollback: this stack is older than the allowed one");
    else if (a % ss || a < sim->dev->flashBase + 0x4000 || a + size > top)
        r = fail(w, "FUS_NOT_ENOUGH_SPACE", "The stack does not fit at this address");
    else {
        if (w->stackVer && !firstInstall)
            erase_stack(w);
        sim_erase(a, size);
        sim_write(a, d, n);
        sim_progress(1, 100);
        uint8_t *back = malloc(n);
        sim_read(a, back, n);
        if (verify && memcmp(back, d, n))
            r = fail(w, "FUS_IMAGE_CORRUPT", "Verification failed");
        else {
            if (w->stackVer)
                erase_stack(w);
            w->stackAddr = a;
            w->stackVer = ver;
            w->fusRun = !startStack;
            sim_log(MSG_INFO, "Stack v%u.%u.%u installed at 0x%08X (%u bytes)%s", ver >> 24, ver >> 16 & 0xFF, ver >> 8 & 0xFF,
                    a, (unsigned)n, verify ? ", verified" : "");
            r = done(w, startStack ? "Firmware upgrade done, wireless stack started" : "Firmware upgrade done");
        }
        free(back);
    }
    free(d);
    return r;
}

/* from now on no stack older than the installed one (none installed: no stack at all) */
int antiRollBack(void)
{
    wbState *w = fus();
    if (!w)
        return 0;
    if (w->fusVer < 0x01020000)
        return fail(w, "FUS_NOT_SUPPORTED", "Anti-rollback needs FUS v1.2.0 or later");
    w->antiRb = 1;
    w->minVer = w->stackVer ? w->stackVer : 0xFFFFFFFF;
    return done(w, "Anti-rollback activated");
}

int updateAuthKey(const wchar_t *path)
{
    wbState *w = fus();
    long n;
    uint8_t *d;
    if (!w || !(d = sec_read_file(path, &n)))
        return w ? fail(w, "FUS_IMAGE_NOT_FOUND", "Cannot read the key") : 0;
    free(d);
    if (w->keyLocked)
        return fail(w, "FUS_AUTH_KEY_LOCKED", "The authentication key is locked");
    if (n > 256)
        return fail(w, "FUS_KEY_SIZE_ERROR", "Authentication key too large");
    w->authLen = n;
    return done(w, "Authentication key updated");
}

int authKeyLock(void)
{
    wbState *w = fus();
    if (!w)
        return 0;
    if (!w->authLen)
        return fail(w, "FUS_AUTH_KEY_NOT_FOUND", "No authentication key to lock");
    w->keyLocked = 1;
    return done(w, "Authentication key locked");
}

/* type 1 simple, 2 master, 3 encrypted (needs a master key); 16 or 32 bytes */
int writeUserKey(const wchar_t *path, char type)
{
    wbState *w = fus();
    long n;
    uint8_t *d;
    if (!w || !(d = sec_read_file(path, &n)))
        return w ? fail(w, "FUS_IMAGE_NOT_FOUND", "Cannot read the key") : 0;
    free(d);
    if (n != 16 && n != 32)
        return fail(w, "FUS_KEY_SIZE_ERROR", "A user key has 16 or 32 bytes");
    if (type < 1 || type > 3 || (type == 3 && !w->master))
        return fail(w, "FUS_KEY_TYPE_ERROR", type == 3 ? "An encrypted key needs a master key" : "Unknown key type");
    if (w->nUserKeys == 100)
        return fail(w, "FUS_KEY_STORAGE_FULL", "No free key slot");
    w->master |= type == 2;
    sim_log(MSG_INFO, "User key %d (%s, %ld bytes) stored", ++w->nUserKeys, type == 1 ? "simple" : type == 2 ? "master" : "encrypted", n);
    return done(w, "User key written");
}
