/*
 * Stand-in for the native programmer library, driving a simulated probe and device: shared simulated state, display
 * callbacks, verbosity, the cancel word, and the memory model (flash, RAM, external flash, registers).
 */
#include "sim.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdarg.h>

simState *sim;
int sim_itf;
volatile int sim_cancel;
int sim_verbosity = 1;
displayCallBacks sim_cb;
char sim_loaders_path[1024], sim_translation_path[1024];
static simState *states[64];

__attribute__((weak)) void sim_power_up_hook(simState *s) { (void)s; }

void sim_core_reset(simState *s)
{
    uint32_t base = s->dev->flashKB ? s->dev->flashBase : s->dev->ramBase, v[2];
    simState *old = sim;
    sim = s;
    sim_read(base, (uint8_t *)v, 8);
    sim = old;
    memset(s->core, 0, sizeof s->core);
    s->core[13] = s->core[17] = v[0];
    s->core[15] = v[1] & ~1u;
    s->core[14] = 0xFFFFFFFF;
    s->core[16] = 0x01000000;
}

simState *sim_state(int i)
{
    if (i < 0 || i >= sim_ndevices)
        return NULL;
    if (!states[i]) {
        simState *s = calloc(1, sizeof *s);
        s->dev = &sim_devices[i];
        s->index = i;
        s->flash = malloc(s->dev->flashKB * 1024 + 1);
        memset(s->flash, 0xFF, s->dev->flashKB * 1024);
        s->ram = calloc(s->dev->ramKB * 1024 + 1, 1);
        s->ob[0] = 0xAA;
        states[i] = s;
        sim_core_reset(s);
        sim_power_up_hook(s);
    }
    return states[i];
}

/* UTF-8 -> wchar_t (UTF-32) and back; the JNA side passes WString as wchar_t* */
static wchar_t *to_wide(const char *s)
{
    size_t n = strlen(s), k = 0;
    wchar_t *w = malloc((n + 1) * sizeof *w);
    const unsigned char *p = (const unsigned char *)s;
    while (*p) {
        unsigned c = *p++;
        int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        c &= more ? 0x3F >> more : 0x7F;
        while (more-- && (*p & 0xC0) == 0x80)
            c = c << 6 | (*p++ & 0x3F);
        w[k++] = c;
    }
    w[k] = 0;
    return w;
}

char *sim_utf8(const wchar_t *w)
{
    size_t n = w ? wcslen(w) : 0, k = 0;
    char *s = malloc(n * 4 + 1);
    for (size_t i = 0; i < n; i++) {
        unsigned c = w[i];
        if (c < 0x80) s[k++] = c;
        else if (c < 0x800) { s[k++] = 0xC0 | c >> 6; s[k++] = 0x80 | (c & 0x3F); }
        else if (c < 0x10000) { s[k++] = 0xE0 | c >> 12; s[k++] = 0x80 | (c >> 6 & 0x3F); s[k++] = 0x80 | (c & 0x3F); }
        else { s[k++] = 0xF0 | c >> 18; s[k++] = 0x80 | (c >> 12 & 0x3F); s[k++] = 0x80 | (c >> 6 & 0x3F); s[k++] = 0x80 | (c & 0x3F); }
    }
    s[k] = 0;
    return s;
}

void sim_log(int type, const char *fmt, ...)
{
    char buf[2048];
    va_list ap;
    if (type >= MSG_VERB1 && type <= MSG_VERB3 && type - MSG_VERB1 + 1 > sim_verbosity)
        return;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    if (sim_cb.logMessage) {
        wchar_t *w = to_wide(buf);
        sim_cb.logMessage(type, w);
        free(w);
    }
}

/* loadBar: the Java comment names the first argument the phase (0 erase, 1 download, 2 verify); both carry it */
void sim_progress(int phase, int percent)
{
    if (sim_cb.loadBar)
        sim_cb.loadBar(phase, phase, percent);
}

void sim_progress_init(void)
{
    if (sim_cb.initProgressBar)
        sim_cb.initProgressBar();
}

int sim_cancelled(void) { return sim_cancel != 0; }

int sim_need(void)
{
    if (sim)
        return 0;
    sim_log(MSG_ERROR, "No device connected: connect to a target first");
    return -1;
}

int sim_rdp(void)
{
    uint8_t r = sim ? sim->ob[0] : 0xAA;
    return r == 0xAA ? 0 : r == 0xCC ? 2 : 1;
}

/* ---- memory model ---- */
int sim_ext_erase(uint32_t addr, uint32_t n);

static uint8_t *region(uint32_t a, uint32_t *left)
{
    const simDevice *d = sim->dev;
    uint32_t fs = d->flashKB * 1024u, rs = d->ramKB * 1024u;
    if (a >= d->flashBase && a - d->flashBase < fs) { *left = fs - (a - d->flashBase); return sim->flash + (a - d->flashBase); }
    if (a >= d->ramBase && a - d->ramBase < rs) { *left = rs - (a - d->ramBase); return sim->ram + (a - d->ramBase); }
    return sim_ext_at(a, left);
}

uint32_t *sim_reg(uint32_t addr)
{
    addr &= ~3u;
    for (int i = 0; i < sim->nregs; i++)
        if (sim->regs[i].addr == addr)
            return &sim->regs[i].val;
    if (sim->nregs == sim->capregs) {
        sim->capregs = sim->capregs ? sim->capregs * 2 : 64;
        sim->regs = realloc(sim->regs, sim->capregs * sizeof *sim->regs);
    }
    sim->regs[sim->nregs] = (simReg){addr, 0};
    return &sim->regs[sim->nregs++].val;
}

static int access_mem(uint32_t a, uint8_t *buf, const uint8_t *src, uint32_t n)
{
    if (!sim)
        return -1;
    while (n) {
        uint32_t left, k;
        uint8_t *p = region(a, &left);
        if (p) {
            k = left < n ? left : n;
            if (src) memcpy(p, src, k); else memcpy(buf, p, k);
        } else {
            uint32_t *r = sim_reg(a);
            k = 1;
            if (src) ((uint8_t *)r)[a & 3] = *src; else *buf = ((uint8_t *)r)[a & 3];
        }
        a += k; n -= k;
        if (src) src += k; else buf += k;
    }
    return 0;
}

int sim_read(uint32_t addr, uint8_t *buf, uint32_t n) { return access_mem(addr, buf, NULL, n); }
int sim_write(uint32_t addr, const uint8_t *buf, uint32_t n) { return access_mem(addr, NULL, buf, n); }
uint32_t sim_read32(uint32_t addr) { uint32_t v = 0; sim_read(addr, (uint8_t *)&v, 4); return v; }
void sim_write32(uint32_t addr, uint32_t v) { sim_write(addr, (uint8_t *)&v, 4); }

int sim_in_flash(uint32_t a, uint32_t n)
{
    const simDevice *d = sim->dev;
    return a >= d->flashBase && n <= d->flashKB * 1024u && a - d->flashBase <= d->flashKB * 1024u - n;
}

/* erase every internal or external sector that the range touches; 0 ok */
int sim_erase(uint32_t a, uint32_t n)
{
    const simDevice *d = sim->dev;
    if (!n)
        return 0;
    if (sim_in_flash(a, n)) {
        uint32_t ss = d->sectorKB * 1024u, first = (a - d->flashBase) / ss, last = (a + n - 1 - d->flashBase) / ss;
        memset(sim->flash + first * ss, 0xFF, (last - first + 1) * ss);
        sim_log(MSG_VERB1, "Erased sectors %u to %u (0x%08X..0x%08X)", first, last, d->flashBase + first * ss,
                d->flashBase + (last + 1) * ss - 1);
        return 0;
    }
    return sim_ext_erase(a, n);
}

void sim_mass_erase(void)
{
    memset(sim->flash, 0xFF, sim->dev->flashKB * 1024);
}

/* ---- exported: callbacks, verbosity, cancel, paths ---- */
void setDisplayCallbacks(displayCallBacks c) { sim_cb = c; }
void setVerbosityLevel(int level) { sim_verbosity = level; }
int *getCancelPointer(void) { return (int *)&sim_cancel; }
int abortCommand(void) { sim_cancel = 1; return 0; }
void setLoadersPath(const char *p) { snprintf(sim_loaders_path, sizeof sim_loaders_path, "%s", p ? p : ""); }
void setTranslationFilesPath(const char *p) { snprintf(sim_translation_path, sizeof sim_translation_path, "%s", p ? p : ""); }
