/*
 * Stand-in for the native programmer library, driving a simulated probe and device: the OTP words of the devices that
 * have some (sim_devices[].otpWords, names and fields in devices.c): partition buffer, OTP tree, word names, the
 * "-otp write / lock / fwrite" commands, save and hash. The words are fuses: a write only sets bits (the lower 32
 * words bit by bit, the upper ones once as they carry an ECC); locked and read-only factory words refuse writes.
 */
#include "sim.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <math.h>

#define LOCKED 0x40000000u

static const simOtpRange *range(int i)
{
    for (const simOtpRange *r = sim_otp_map; r->id; r++)
        if (r->id == sim->dev->id && i >= r->from && i <= r->to)
            return r;
    return NULL;
}

static const char *word_name(int i)
{
    static char b[48];
    const simOtpRange *r = range(i);
    const char *h = r ? strchr(r->name, '#') : NULL;
    snprintf(b, sizeof b, "%.*s", h ? (int)(h - r->name) : 40, r ? r->name : "reserved");
    if (h)
        sprintf(b + strlen(b), "%d", i - r->from);
    return b;
}

static int read_only(int i) { return !range(i) || range(i)->access == 2; }

void sim_otp_power_up(simState *s)
{
    simState *old = sim;
    sim = s;
    for (int i = 0; i < s->dev->otpWords; i++) {
        if (read_only(i))
            s->otpStatus[i] = LOCKED;
        if (!strncmp(word_name(i), "UID", 3))       /* factory unique ID */
            s->otp[i] = (0x9E3779B9u * (i + 1)) ^ (uint32_t)s->dev->id << 16 ^ s->index;
        if (!strcmp(word_name(i), "PKG"))
            s->otp[i] = 4u << 27;
    }
    sim = old;
}

static int need_otp(void)
{
    if (sim_need())
        return -1;
    if (!sim->dev->otpWords) {
        sim_log(MSG_ERROR, "Device 0x%03X has no OTP", (unsigned short)sim->dev->id);
        return -1;
    }
    return 0;
}

/* [0] structure version, [1] global state (bit 0: secured, from OTP_SECURED of CFG0), then value / status pairs */
static uint32_t part[1024];

static void fill(void)
{
    memset(part, 0, sizeof part);
    part[0] = sim->dev->id == 0x500 ? 2 : 3;
    part[1] = sim->otp[0] >> 6 & 1;
    for (int i = 0; i < sim->dev->otpWords; i++) {
        part[2 + 2 * i] = sim->otp[i];
        part[3 + 2 * i] = sim->otpStatus[i];
    }
}

int readOtpPartition(uint32_t **out)
{
    *out = part;
    if (need_otp())
        return -1;
    fill();
    sim_log(MSG_VERB1, "OTP partition read: %d words", sim->dev->otpWords);
    return 0;
}

int getOtpWord(int i, unsigned *value, unsigned *status)
{
    if (need_otp() || i < 0 || i >= sim->dev->otpWords)
        return -1;
    *value = sim->otp[i];
    *status = sim->otpStatus[i] & 1;
    return 0;
}

int getOtpCategoryFieldName(int idx, char **name, int *len)
{
    static char b[48];
    snprintf(b, sizeof b, "%s", sim && idx >= 2 && idx - 2 < sim->dev->otpWords ? word_name(idx - 2) : "");
    *name = b;
    *len = strlen(b);
    return *b ? 0 : -1;
}

static category_C *category(const char *name, int bits)
{
    category_C *c = sim_tree_alloc(2, sizeof *c);
    c->name = strcpy(sim_tree_alloc(2, strlen(name) + 1), name);
    c->bits = sim_tree_alloc(2, (bits + 1) * sizeof *c->bits);
    return c;
}

static void add(category_C *c, const char *name, const char *desc, uint32_t v, int access)
{
    simObField f = {"", name, desc, NULL, 0, 0, 32};
    c->bits[c->bitsNbr++] = sim_tree_bit(2, &f, v, access);
}

peripheral_C *initOtpInterface(void)
{
    peripheral_C *p;
    bank_C *b;
    int n;
    sim_tree_free(2);
    if (need_otp())
        return NULL;
    fill();
    n = sim->dev->otpWords;
    p = sim_tree_alloc(2, sizeof *p);
    p->name = "OTP";
    p->description = "One-time programmable words";
    p->banks = sim_tree_alloc(2, 2 * sizeof *p->banks);
    p->banks[0] = b = sim_tree_alloc(2, sizeof *b);
    p->banksNbr = 1;
    b->size = n * 4;
    b->categories = sim_tree_alloc(2, (n + 3) * sizeof *b->categories);
    add(b->categories[0] = category("Version", 1), "VERSION", "Structure version", part[0], 2);
    add(b->categories[1] = category("Global state", 1), "GLOBAL_STATE", "Global state of the OTP", part[1], 2);
    for (int i = 0; i < n; i++) {
        char name[16];
        category_C *c;
        int k = 0;
        for (const simObField *f = sim_otp_fields; f->name; f++)
            k += f->only == sim->dev->id && f->word == i;
        sprintf(name, "OTP%d", i);
        c = b->categories[i + 2] = category(name, k + 2);
        add(c, "DATA", "Value of the word", sim->otp[i], read_only(i) ? 2 : 0);
        add(c, "STATUS", "Programming status of the word", sim->otpStatus[i], 2);
        for (const simObField *f = sim_otp_fields; f->name; f++)
            if (f->only == sim->dev->id && f->word == i)
                c->bits[c->bitsNbr++] = sim_tree_bit(2, f, sim->otp[i] >> f->off & ((1u << f->width) - 1), read_only(i) ? 2 : 0);
    }
    b->categoriesNbr = n + 2;
    return p;
}

/* ---- commands ---- */
static int word_index(const char *s, int *i)
{
    uint32_t v;
    if (sim_num(s, &v) || v >= (uint32_t)sim->dev->otpWords) {
        sim_log(MSG_ERROR, "OTP word %s does not exist (the device has %d words)", s, sim->dev->otpWords);
        return -1;
    }
    *i = v;
    return 0;
}

static int program(int i, uint32_t v)
{
    uint32_t *w = &sim->otp[i];
    if (read_only(i) || sim->otpStatus[i] & LOCKED) {
        sim_log(MSG_ERROR, "OTP%d (%s) is %s: not written", i, word_name(i), read_only(i) ? "read-only" : "locked");
        return -1;
    }
    if (i >= 32 && *w && *w != v) {
        sim_log(MSG_ERROR, "OTP%d (%s) is already programmed: an upper word is written only once", i, word_name(i));
        return -1;
    }
    if (*w & ~v)
        sim_log(MSG_WARNING, "OTP%d: bits already programmed to 1 stay at 1", i);
    *w |= v;
    sim_log(MSG_INFO, "OTP%d (%s) programmed: 0x%08X", i, word_name(i), *w);
    return 0;
}

static void lock(int i)
{
    if (!(sim->otpStatus[i] & LOCKED))
        sim_log(MSG_INFO, "OTP%d (%s) permanently locked", i, word_name(i));
    sim->otpStatus[i] |= LOCKED;
}

/* "-otp VERB word=N [value=V] ..." */
static int command(const char *cmd, const char *verb)
{
    char *s = strdup(cmd ? cmd : ""), *save = NULL, *t;
    int r = 0, n = 0, i = -1;
    uint32_t v;
    if (need_otp()) {
        free(s);
        return -1;
    }
    for (t = strtok_r(s, " \t\r\n", &save); t; t = strtok_r(NULL, " \t\r\n", &save), n++) {
        if (n < 2) {
            if (strcasecmp(t, n ? verb : "-otp")) {
                sim_log(MSG_ERROR, "OTP command: \"%s\" expected, \"%s\" found", n ? verb : "-otp", t);
                r = -1;
                break;
            }
        } else if (!strncasecmp(t, "word=", 5)) {
            i = -1;
            if (word_index(t + 5, &i))
                r = -1;
            else if (*verb == 'l')
                lock(i);
        } else if (*verb == 'w' && !strncasecmp(t, "value=", 6) && i >= 0 && !sim_num(t + 6, &v))
            r |= program(i, v);
        else {
            sim_log(MSG_ERROR, "OTP command: bad parameter \"%s\"", t);
            r = -1;
        }
    }
    free(s);
    sim_log(r ? MSG_ERROR : MSG_GREEN, r ? "OTP %s failed" : "OTP %s done", verb);
    return r ? -1 : 0;
}

int executeOtpWriteCmd(const char *cmd) { return command(cmd, "write"); }
int executeOtpLockCmd(const char *cmd) { return command(cmd, "lock"); }

/* -otp fwrite [lock ]"<path>" word=N: the 32-bit little-endian words of a binary file from word N on */
int executeOtpFileDownloadCmd(const char *cmd)
{
    const char *p = cmd ? strstr(cmd, "fwrite") : NULL, *q, *e;
    char path[4096];
    long n = 0;
    int lk, start, r = 0;
    uint8_t *d;
    if (need_otp())
        return -1;
    if (!p || !(q = strchr(p, '"')) || !(e = strchr(q + 1, '"')) || !strstr(e, "word=") || e - q > (long)sizeof path) {
        sim_log(MSG_ERROR, "OTP command: -otp fwrite [lock] \"file\" word=N expected");
        return -1;
    }
    lk = strstr(p, "lock") && strstr(p, "lock") < q;
    snprintf(path, sizeof path, "%.*s", (int)(e - q - 1), q + 1);
    if (word_index(strstr(e, "word=") + 5, &start))
        return -1;
    if (!(d = (uint8_t *)sim_read_file(path, &n)) || n % 4 || !n || start + n / 4 > sim->dev->otpWords) {
        sim_log(MSG_ERROR, d ? "%s: %ld bytes are not whole words that fit from OTP%d on" : "Cannot read %s", path, n, start);
        free(d);
        return -1;
    }
    for (int k = 0; k < n / 4; k++) {
        uint32_t v;
        memcpy(&v, d + 4 * k, 4);
        r |= program(start + k, v);
        if (lk)
            lock(start + k);
    }
    free(d);
    sim_log(r ? MSG_ERROR : MSG_GREEN, "OTP download of %s (%ld words from OTP%d) %s", path, n / 4, start, r ? "failed" : "done");
    return r ? -1 : 0;
}

int saveOtpPartition(const wchar_t *path)
{
    char *p;
    FILE *f;
    int r;
    if (need_otp())
        return -1;
    p = sim_utf8(path);
    f = fopen(p, "wb");
    r = !f || fwrite(sim->otp, 4, sim->dev->otpWords, f) != (size_t)sim->dev->otpWords;
    if (f)
        r |= fclose(f);
    if (r)
        sim_log(MSG_ERROR, "Cannot write %s", p);
    else
        sim_log(MSG_GREEN, "OTP partition saved to %s (%d words)", p, sim->dev->otpWords);
    free(p);
    return r ? -1 : 0;
}

/* SHA-256, constants from the roots of the first primes */
#define R(x, n) ((x) >> (n) | (x) << (32 - (n)))
static void sha256(const uint8_t *m, size_t n, uint8_t out[32])
{
    uint32_t k[64], h[8], w[64], a[8];
    size_t len = (n + 72) / 64 * 64;
    uint8_t *b = calloc(len, 1);
    for (int i = 0, p = 2; i < 64; p++) {
        int q = 2;
        while (p % q)
            q++;
        if (q < p)
            continue;
        if (i < 8)
            h[i] = (uint32_t)(fmod(sqrt(p), 1) * 4294967296.0);
        k[i++] = (uint32_t)(fmod(cbrt(p), 1) * 4294967296.0);
    }
    memcpy(b, m, n);
    b[n] = 0x80;
    for (int i = 0; i < 8; i++)
        b[len - 1 - i] = (uint64_t)n * 8 >> 8 * i;
    for (size_t o = 0; o < len; o += 64) {
        for (int i = 0; i < 64; i++)
            w[i] = i < 16 ? (uint32_t)b[o + 4 * i] << 24 | b[o + 4 * i + 1] << 16 | b[o + 4 * i + 2] << 8 | b[o + 4 * i + 3]
                 : (R(w[i - 2], 17) ^ R(w[i - 2], 19) ^ w[i - 2] >> 10) + w[i - 7] + (R(w[i - 15], 7) ^ R(w[i - 15], 18) ^ w[i - 15] >> 3) + w[i - 16];
        memcpy(a, h, sizeof a);
        for (int i = 0; i < 64; i++) {
            uint32_t t1 = a[7] + (R(a[4], 6) ^ R(a[4], 11) ^ R(a[4], 25)) + ((a[4] & a[5]) ^ (~a[4] & a[6])) + k[i] + w[i];
            uint32_t t2 = (R(a[0], 2) ^ R(a[0], 13) ^ R(a[0], 22)) + ((a[0] & a[1]) ^ (a[0] & a[2]) ^ (a[1] & a[2]));
            memmove(a + 1, a, 7 * sizeof *a);
            a[4] += t1;
            a[0] = t1 + t2;
        }
        for (int i = 0; i < 8; i++)
            h[i] += a[i];
    }
    for (int i = 0; i < 32; i++)
        out[i] = h[i / 4] >> (24 - 8 * (i % 4));
    free(b);
}

/* the hash of the OTP words (values, little-endian) */
int printOtpHashValue(void)
{
    uint8_t d[32];
    char hex[65];
    if (need_otp())
        return -1;
    sha256((const uint8_t *)sim->otp, sim->dev->otpWords * 4, d);
    for (int i = 0; i < 32; i++)
        sprintf(hex + 2 * i, "%02X", d[i]);
    sim_log(MSG_GREEN, "OTP hash (SHA-256 of the %d words): %s", sim->dev->otpWords, hex);
    return 0;
}
