/*
 * Stand-in for the native programmer library, driving a simulated probe and device: security features. Read-out
 * protection passwords (OEM1/OEM2 keys), debug authentication, OB key and password provisioning, secure firmware
 * install (SFI, SMI) and secure secret provisioning (SSP) with simulated HSM cards, chip certificate and product ID,
 * and the package helpers (release-note version, unzip).
 *
 * File formats of the stand-in (words little-endian):
 *  - .sfi/.sfix/.smi: "SFI1", u32 segment count, char firmwareId[16], then per segment: char type (F firmware,
 *    C option bytes given as "-ob ..." text, P pause, R resume, K key, O OB key, E external firmware, M module),
 *    3 pad bytes, u32 address, u32 size, size data bytes; nothing after the last segment;
 *  - .ssp: "SSP1", u32 count, char firmwareId[16], then count pairs u32 OTP word, u32 value;
 *  - licence (written by getHsmLicense / getHsmMpuLicense): "SLIC", char firmwareId[16], u32 device ID, u32 UID[3];
 *  - .obk: u32 destination, u32 size, u32 encrypt flag, size bytes. Destination 0x0FFD0100 holds the debug
 *    authentication configuration: the password (password mode) or the key identity that a certificate must contain;
 *  - debug authentication password file: the password bytes (password provisioning writes it as password.bin).
 * HSM cards: slot 1 issues SFI licences, slot 2 SSP licences; firmware ID "SIM-HSM-SLOT-0<slot>"; each licence
 * taken lowers the card counter.
 */
#define _GNU_SOURCE
#include "sim.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <spawn.h>
#include <sys/wait.h>
#include <fcntl.h>

#define DA_OBK 0x0FFD0100u
extern char **environ;
extern int sim_auto_dev;                                     /* probes.c: device of an interface without connection */
int getStLinkList(debugConnectParameters **list, int shared);
int sendOptionBytesCmd(const char *cmd);

typedef struct { uint32_t dest, enc, len; uint8_t *data; } obKey;
typedef struct {
    uint32_t oem[2][4]; int oemSet[2];          /* RDP regression keys OEM1 (level 1 -> 0), OEM2 (level 2 -> 1) */
    obKey obk[16]; int nobk;                    /* provisioned OB keys */
    obKey otpPwd;                               /* password provisioned in OTP (kept by regressions) */
    int dbgOpen, otpLocked, sspPhase;
} secState;
static secState *secs[64];

static secState *sec_of(simState *s)
{
    if (!secs[s->index])
        secs[s->index] = calloc(1, sizeof(secState));
    return secs[s->index];
}

static simState *use(simState *s) { simState *o = sim; sim = s; return o; }

/* whole file, NUL-terminated; NULL (logged) if it cannot be read or is empty */
uint8_t *sec_read_file(const wchar_t *path, long *n)
{
    char *p = sim_utf8(path);
    uint8_t *b = (uint8_t *)sim_read_file(p, n);
    if (!b || !*n) {
        sim_log(MSG_ERROR, b ? "File %s is empty" : "Cannot open file %s", p);
        free(b);
        b = NULL;
    }
    free(p);
    return b;
}

uint32_t rd32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static int given(const wchar_t *w) { return w && *w; }

static void uid_of(simState *s, uint32_t u[3])
{
    u[0] = 0x00200000u | s->index << 8 | (s->dev->id & 0xFF);
    u[1] = 0x31335100u + s->index * 0x1111u;
    u[2] = 0x20364B00u ^ (uint32_t)s->dev->id << 12;
}

/* 8-character product ID computed from the device ID and UID */
static const char *product_id(simState *s)
{
    static char id[16];
    uint32_t u[3];
    uid_of(s, u);
    snprintf(id, sizeof id, "%03X%05X", s->dev->id & 0xFFF, (u[0] ^ u[1]) & 0xFFFFF);
    return id;
}

/* value of the option byte `name` of device s; 0 found */
static int ob_get(simState *s, const char *name, uint32_t *v)
{
    int found;
    *v = sim_ob_value(s, name, &found);
    return !found;
}

static int rdp_of(simState *s) { return s->ob[0] == 0xAA ? 0 : s->ob[0] == 0xCC ? 2 : 1; }

static void set_rdp(simState *s, int v)
{
    s->ob[0] = v;
    sim_ob_sync(s);
}

static void mass_erase(simState *s)
{
    simState *o = use(s);
    sim_mass_erase();
    sim = o;
}

/* ======================= read-out protection passwords ======================= */
/* number of 32-bit words of the OEM keys, 0 if the device has no RDP regression with password */
static int pwd_words(short id)
{
    switch (id) {
    case 0x489: case 0x459: case 0x454: return 4;
    case 0x482: case 0x481: case 0x455: case 0x492: case 0x4B0: return 2;
    }
    return 0;
}

/* the device a password call acts on (offline: the one of the interface created without connection) */
static simState *rdp_target(int offline)
{
    simState *s = sim ? sim : offline && sim_auto_dev >= 0 ? sim_state(sim_auto_dev) : NULL;
    if (!s)
        sim_need();
    else if (!pwd_words(s->dev->id)) {
        sim_log(MSG_ERROR, "RDP regression with password is not supported by device 0x%03X", (unsigned short)s->dev->id);
        s = NULL;
    }
    return s;
}

static int oem_lock(int k, int64_t a, int64_t b, int64_t c, int64_t d)
{
    simState *s = rdp_target(0);
    uint32_t w[4] = {a, b, c, d}, all1 = 1;
    if (!s)
        return 0;
    if (rdp_of(s) > k) {
        sim_log(MSG_ERROR, "OEM%d key can be changed only at RDP level %s", k + 1, k ? "0 or 1" : "0");
        return 0;
    }
    secState *st = sec_of(s);
    int n = pwd_words(s->dev->id);
    for (int i = 0; i < n; i++)
        all1 &= w[i] == 0xFFFFFFFF;
    memset(st->oem[k], 0, sizeof st->oem[k]);
    memcpy(st->oem[k], w, n * 4);
    st->oemSet[k] = !all1;
    sim_log(MSG_GREEN, all1 ? "OEM%d key removed: RDP regression from level %d needs no password"
                            : "OEM%d key programmed: RDP regression from level %d needs it", k + 1, k + 1);
    return 1;
}

static int oem_unlock(simState *s, int k, int64_t a, int64_t b, int64_t c, int64_t d)
{
    uint32_t w[4] = {a, b, c, d};
    if (!s)
        return 0;
    secState *st = sec_of(s);
    if (!st->oemSet[k]) {
        sim_log(MSG_ERROR, "No OEM%d key is set on this device", k + 1);
        return 0;
    }
    if (memcmp(w, st->oem[k], pwd_words(s->dev->id) * 4)) {
        sim_log(MSG_ERROR, "Wrong OEM%d key: RDP regression refused", k + 1);
        return 0;
    }
    if (rdp_of(s) != k + 1)
        sim_log(MSG_INFO, "OEM%d key accepted; the device is not at RDP level %d", k + 1, k + 1);
    else if (k) {
        set_rdp(s, 0xBB);
        sim_log(MSG_GREEN, "OEM2 key accepted: RDP level 2 -> 1");
    } else {
        set_rdp(s, 0xAA);
        mass_erase(s);
        sim_log(MSG_GREEN, "OEM1 key accepted: RDP level 1 -> 0, flash erased");
    }
    return 1;
}

static int oem_disable(int k)
{
    simState *s = rdp_target(0);
    if (!s)
        return 0;
    if (!sec_of(s)->oemSet[k] || rdp_of(s) > k) {
        sim_log(MSG_ERROR, sec_of(s)->oemSet[k] ? "Unlock the RDP level first: OEM%d key kept" : "No OEM%d key to disable", k + 1);
        return 0;
    }
    sec_of(s)->oemSet[k] = 0;
    sim_log(MSG_GREEN, "OEM%d key disabled", k + 1);
    return 1;
}

int LockRDP1(int64_t a, int64_t b, int64_t c, int64_t d) { return oem_lock(0, a, b, c, d); }
int LockRDP2(int64_t a, int64_t b, int64_t c, int64_t d) { return oem_lock(1, a, b, c, d); }
int unLockRDP1(int64_t a, int64_t b, int64_t c, int64_t d) { return oem_unlock(rdp_target(0), 0, a, b, c, d); }
int DisablePswdRDP1(void) { return oem_disable(0); }
int DisablePswdRDP2(void) { return oem_disable(1); }

/* the device is reached through the access point ap even at RDP level 2, when no connection is possible */
int unLockRDP2(int64_t a, int64_t b, int64_t c, int64_t d, int ap)
{
    simState *s = rdp_target(1);
    if (s)
        sim_log(MSG_INFO, "RDP level 2 regression through access port %d", ap);
    return oem_unlock(s, 1, a, b, c, d);
}

int unLockRDP2Jlink(int64_t a, int64_t b, int64_t c, int64_t d, int ap, jlinkConnectParameters j)
{
    if (!sim && j.serialNumberJlk >= 600000000)
        sim_auto_dev = j.serialNumberJlk - 600000000;
    return unLockRDP2(a, b, c, d, ap);
}

int getOEMLockstatus(void)
{
    if (!sim)
        return 0;
    if (!pwd_words(sim->dev->id))
        return 4;
    return sec_of(sim)->oemSet[0] | sec_of(sim)->oemSet[1] << 1;
}

/* authentication ID of the OEM2 key: 255 none, else 1..254 from the key */
int getAuthID(void)
{
    unsigned sum = 0;
    if (!sim || !pwd_words(sim->dev->id))
        return 0;
    secState *st = sec_of(sim);
    if (!st->oemSet[1])
        return 255;
    for (int i = 0; i < 16; i++)
        sum += ((uint8_t *)st->oem[1])[i];
    return 1 + sum % 254;
}

/* ======================= debug authentication ======================= */
static char daPwd[4096], daKey[4096], daCert[4096], daPer[4096], daCycle[48], daCrypto[32];
static int daDisc, daCount = -1, daPermN, daDevice, daSoc[4], daWideSet;
static char *daPerms[9];
static wchar_t *daWide[9];
static const char *const permNames[8] = {
    "Non-Secure Intrusive Debug (Level1)", "Non-Secure Intrusive Debug (Level2)", "Non-Secure Intrusive Debug (Level3)",
    "Secure Intrusive Debug (Level1)", "Secure Intrusive Debug (Level2)", "Secure Intrusive Debug (Level3)",
    "Partial Regression", "Full Regression"};

static int da_capable(simState *s) { return s && ((s->dev->flags & DEV_PRODSTATE) || s->dev->id == 0x486); }
static int da_cert(simState *s)
{
    uint32_t tz;
    return (s->dev->id == 0x484 || s->dev->id == 0x478) && !ob_get(s, "TZEN", &tz) && tz == 0xB4;
}

static obKey *obk_find(secState *st, uint32_t dest)
{
    for (int i = 0; i < st->nobk; i++)
        if (st->obk[i].dest == dest)
            return &st->obk[i];
    return NULL;
}

static int obk_store(secState *st, uint32_t dest, int enc, const uint8_t *d, uint32_t n)
{
    obKey *k = obk_find(st, dest);
    if (!k && st->nobk == 16) {
        sim_log(MSG_ERROR, "OB key area full");
        return -1;
    }
    if (!k)
        k = &st->obk[st->nobk++];
    free(k->data);
    *k = (obKey){dest, enc, n, memcpy(malloc(n + 1), d, n)};
    return 0;
}

/* the debug authentication configuration: provisioned OB key, else the password provisioned in OTP */
static obKey *da_cfg(simState *s)
{
    obKey *k = obk_find(sec_of(s), DA_OBK);
    return k ? k : sec_of(s)->otpPwd.len ? &sec_of(s)->otpPwd : NULL;
}

/* life cycle from PRODUCT_STATE; without that option byte: closed once a DA configuration is provisioned */
static const char *lifecycle(simState *s)
{
    uint32_t ps;
    if (ob_get(s, "PRODUCT_STATE", &ps))
        ps = da_cfg(s) ? 0x72 : 0xED;
    switch (ps) {
    case 0xED: return "ST_LIFECYCLE_OPEN";
    case 0x17: return "ST_LIFECYCLE_PROVISIONING";
    case 0x2E: return "ST_LIFECYCLE_IROT_PROVISIONED";
    case 0xC6: return "ST_LIFECYCLE_TZ_CLOSED";
    case 0x72: return "ST_LIFECYCLE_CLOSED";
    case 0x5C: return "ST_LIFECYCLE_LOCKED";
    }
    return "ST_LIFECYCLE_UNKNOWN";
}

/* for the connection: 1 when the debug port of s is closed by its life cycle and not opened by authentication */
int sim_debug_closed(simState *s)
{
    const char *lc = da_capable(s) ? lifecycle(s) : "ST_LIFECYCLE_OPEN";
    return strcmp(lc, "ST_LIFECYCLE_OPEN") && strcmp(lc, "ST_LIFECYCLE_PROVISIONING") && !sec_of(s)->dbgOpen;
}

/* for the connection: 1 when the debug port of s was opened by authentication (no read-out protection prompt) */
int sim_debug_opened(simState *s) { return sec_of(s)->dbgOpen; }

/* the device behind the probe serial number (the connected one if none is given) */
static simState *by_serial(const wchar_t *sn)
{
    debugConnectParameters *l;
    char *s = sim_utf8(sn);
    simState *r = *s ? NULL : sim;
    for (int i = 0, n = *s ? getStLinkList(&l, 0) : 0; i < n; i++)
        if (!strncmp(l[i].serialNumber, s, 24))
            r = sim_state(i);
    free(s);
    return r;
}

static void da_reset(void)
{
    daDevice = daPermN = daDisc = daWideSet = 0;
    daCount = -1;
    daPerms[0] = NULL;
    daCycle[0] = daCrypto[0] = 0;
    memset(daSoc, 0, sizeof daSoc);
}

static int discover(simState *s)
{
    uint32_t u[3];
    da_reset();
    if (!da_capable(s)) {
        sim_log(MSG_ERROR, "Discovery failed: no target answers the debug authentication");
        return -1;
    }
    uid_of(s, u);
    daSoc[0] = (unsigned short)s->dev->id;
    memcpy(daSoc + 1, u, sizeof u);
    daDevice = (unsigned short)s->dev->id;
    snprintf(daCycle, sizeof daCycle, "%s", lifecycle(s));
    strcpy(daCrypto, da_cert(s) ? "Ecdsa-P256 SHA256" : "ST Password");
    daDisc = da_cert(s) ? 2 : 1;
    for (daPermN = 0; daPermN < 8; daPermN++)
        daPerms[daPermN] = (char *)permNames[daPermN];
    daPerms[8] = NULL;
    sim_log(MSG_INFO, "Discovery: device 0x%03X, life cycle %s, %s", daDevice, daCycle, daCrypto);
    return 0;
}

/* full regression: flash, OB keys and product state back to open; partial: flash only; 0 ok */
static int regression(simState *s, int full)
{
    secState *st = sec_of(s);
    uint32_t ps;
    simState *o = use(s);
    int r = full && !ob_get(s, "PRODUCT_STATE", &ps) ? sendOptionBytesCmd("-ob PRODUCT_STATE=0xED") : 0;
    sim = o;
    if (r)
        return r;
    mass_erase(s);
    for (int i = 0; full && i < st->nobk; i++)
        free(st->obk[i].data), st->obk[i].data = NULL;
    st->nobk = full ? 0 : st->nobk;
    sim_log(MSG_GREEN, full ? "Full regression done: device erased and open" : "Partial regression done: user flash erased");
    return 0;
}

static int authenticate(simState *s, const wchar_t *pwd, const wchar_t *key, const wchar_t *cert, const wchar_t *perm)
{
    secState *st = sec_of(s);
    obKey *cfg = da_cfg(s);
    int act = 2, ok = 0;                                /* 0 open debug, 1 partial, 2 full regression */
    long n, m;
    uint8_t *a = NULL, *b = NULL;
    const char *lc = lifecycle(s);
    if (!strcmp(lc, "ST_LIFECYCLE_OPEN") || !strcmp(lc, "ST_LIFECYCLE_LOCKED") || !cfg) {
        sim_log(MSG_ERROR, !cfg ? "No debug authentication configuration provisioned" : "Debug authentication refused: life cycle %s", lc);
        return 0;
    }
    if (da_cert(s)) {
        if ((a = sec_read_file(key, &n)) && (b = sec_read_file(cert, &m)))
            ok = memmem(b, m, cfg->data, cfg->len) != NULL;
        if (a && b && !ok)
            sim_log(MSG_ERROR, "Certificate not issued for the provisioned key: authentication refused");
        if (ok && (daCount < 0 || !daWideSet)) {
            sim_log(MSG_ERROR, "No permission selected");
            ok = 0;
        }
        for (int i = act = 0; ok && i <= daCount && i < daPermN; i++)
            act = wcsstr(daWide[i], L"Full Regression") ? 2 : wcsstr(daWide[i], L"Partial Regression") && act < 2 ? 1 : act;
    } else {
        if ((a = sec_read_file(pwd, &n)) && !(ok = n == (long)cfg->len && !memcmp(a, cfg->data, n)))
            sim_log(MSG_ERROR, "Wrong password: debug authentication refused");
        char *p = sim_utf8(perm);
        if (s->dev->id == 0x486 || (strlen(p) == 8 && strchr(p, '1') && p[7] != '1'))
            act = s->dev->id != 0x486 && p[6] == '1' ? 1 : 0;
        free(p);
    }
    free(a);
    free(b);
    if (!ok || (act && regression(s, act == 2)))
        return 0;
    if (!act) {
        st->dbgOpen = 1;
        sim_log(MSG_GREEN, "Debug authentication succeeded: debug opened");
    }
    return 1;
}

/* mode 2 discover (0 ok), 1 authenticate with the inputs (1 ok), 3 close the debug opened by authentication */
int DebugAuth(const wchar_t *pwd, const wchar_t *key, const wchar_t *cert, const wchar_t *perm, int mode, const wchar_t *sn)
{
    simState *s = by_serial(sn);
    if (mode == 2)
        return discover(s);
    if (!da_capable(s)) {
        sim_log(MSG_ERROR, "Debug authentication: no target answers");
        return 0;
    }
    if (mode == 1)
        return authenticate(s, pwd, key, cert, perm);
    if (mode != 3 || !sec_of(s)->dbgOpen) {
        sim_log(MSG_WARNING, "Debug is not open");
        return 0;
    }
    sec_of(s)->dbgOpen = 0;
    sim_log(MSG_GREEN, "Debug closed");
    return 1;
}

/* 0 password, 1 key and certificate, 3 failure */
int Discovery(void) { return discover(sim) ? 3 : daDisc == 2; }
int initSecurity(void) { da_reset(); return 0; }
int *getDiscoveryPointer(void) { return &daDisc; }
int *getCountPointer(void) { return &daCount; }
char *getPwdPointer(void) { return daPwd; }
char *getKeyPointer(void) { return daKey; }
char *getCertPointer(void) { return daCert; }
char *getPerPointer(void) { return daPer; }
char *getCryptoPointer(void) { return daCrypto; }
char *getcyclePointer(void) { return daCycle; }
int *getDevicePointer(void) { return &daDevice; }
int *getSoc1Pointer(void) { return &daSoc[0]; }
int *getSoc2Pointer(void) { return &daSoc[1]; }
int *getSoc3Pointer(void) { return &daSoc[2]; }
int *getSoc4Pointer(void) { return &daSoc[3]; }
int *getPermissionsNumber(void) { return &daPermN; }
int *getFactoryResetH5Status(void) { static int cell; return &cell; }

/* the discovered names; once permissions are chosen, the requested list (wide strings, chosen ones first) */
void *getPermission(void) { return daWideSet ? (void *)daWide : (void *)daPerms; }

void setPermission(const wchar_t *name, int idx)
{
    if (idx < 0 || idx >= daPermN)
        return;
    if (!daWideSet)
        for (int i = 0; i <= daPermN; i++) {
            free(daWide[i]);
            daWide[i] = NULL;
            if (i < daPermN) {
                daWide[i] = malloc((strlen(daPerms[i]) + 1) * sizeof(wchar_t));
                mbstowcs(daWide[i], daPerms[i], strlen(daPerms[i]) + 1);
            }
        }
    daWideSet = 1;
    free(daWide[idx]);
    daWide[idx] = wcsdup(name);
}

/* ======================= OB key, password and OTP provisioning ======================= */
int OBkeyProv(const wchar_t *path)
{
    long n;
    uint8_t *b;
    if (sim_need() || !(b = sec_read_file(path, &n)))
        return -1;
    uint32_t dest = n >= 12 ? rd32(b) : 0, size = n >= 12 ? rd32(b + 4) : 0;
    const char *lc = lifecycle(sim);
    int r = -1;
    if (!(sim->dev->flags & DEV_PRODSTATE))
        sim_log(MSG_ERROR, "OB key provisioning is not supported by device 0x%03X", (unsigned short)sim->dev->id);
    else if (n < 12 || !size || size != n - 12)
        sim_log(MSG_ERROR, "Invalid OBK file: %ld bytes for a %u-byte key", n, size);
    else if (strcmp(lc, "ST_LIFECYCLE_OPEN") && strcmp(lc, "ST_LIFECYCLE_PROVISIONING"))
        sim_log(MSG_ERROR, "OB key provisioning refused in life cycle %s", lc);
    else if (!(r = obk_store(sec_of(sim), dest, rd32(b + 8), b + 12, size)))
        sim_log(MSG_GREEN, "OB key provisioned: %u bytes at 0x%08X%s%s", size, dest, rd32(b + 8) ? ", encrypted" : "",
                dest == DA_OBK ? " (debug authentication configuration)" : "");
    free(b);
    return r;
}

/* the password becomes the debug authentication password (written once); password.bin goes to the folder */
int ProvisioningOTP(const wchar_t *pwd, const wchar_t *folder)
{
    if (sim_need())
        return 0;
    char *p = sim_utf8(pwd), *d = sim_utf8(folder), *f = malloc(strlen(d) + 16);
    size_t n = strlen(p);
    FILE *o = NULL;
    secState *st = sec_of(sim);
    sprintf(f, "%s/password.bin", d);
    if (sim->dev->id != 0x474 && sim->dev->id != 0x486)
        sim_log(MSG_ERROR, "Password provisioning is not supported by device 0x%03X", (unsigned short)sim->dev->id);
    else if (n < 4 || n > 16)
        sim_log(MSG_ERROR, "The password must have 4 to 16 bytes");
    else if (st->otpPwd.len)
        sim_log(MSG_ERROR, "A password is already provisioned (written once)");
    else if (!(o = fopen(f, "wb")))
        sim_log(MSG_ERROR, "Cannot write %s", f);
    else {
        fwrite(p, 1, n, o);
        fclose(o);
        st->otpPwd = (obKey){DA_OBK, 0, n, (uint8_t *)strdup(p)};
        if (sim->dev->id == 0x474)                  /* first OTP word: DA-Config provisioned */
            sim_write32(0x08FFF000, 0x5A000000u | n << 16 | (uint8_t)p[0] << 8 | (uint8_t)p[n - 1]);
        sim_log(MSG_GREEN, "Password provisioned; password file written to %s", f);
    }
    free(p);
    free(d);
    free(f);
    return o != NULL;
}

/* the bytes of a C array (0x.. tokens) written at addr, then the area locked if asked */
int OtpProvisionnigLock(const wchar_t *cfile, int64_t addr, int lock)
{
    long n;
    uint8_t *t, *d;
    int k = 0, ok = 0;
    if (sim_need() || !(t = sec_read_file(cfile, &n)))
        return 0;
    d = malloc(n);
    for (char *p = (char *)t; *p; p++)
        if (p[0] == '0' && (p[1] | 0x20) == 'x')
            d[k++] = strtoul(p, NULL, 16);
    if (!k)
        sim_log(MSG_ERROR, "No 0x.. data in the file");
    else if (sec_of(sim)->otpLocked)
        sim_log(MSG_ERROR, "The OTP area is locked");
    else {
        sim_write(addr, d, k);
        sec_of(sim)->otpLocked = lock != 0;
        sim_log(MSG_GREEN, "%d bytes provisioned at 0x%08X%s", k, (uint32_t)addr, lock ? ", area locked" : "");
        ok = 1;
    }
    free(t);
    free(d);
    return ok;
}

/* ======================= HSM cards ======================= */
typedef struct { const char *type; char fw[17]; int counter; } hsmCard;
static hsmCard cards[2] = {{"SFI", "SIM-HSM-SLOT-01", 50}, {"SSP", "SIM-HSM-SLOT-02", 20}};

static hsmCard *card(int slot)
{
    if (slot >= 1 && slot <= 2)
        return &cards[slot - 1];
    sim_log(MSG_ERROR, "No HSM in slot %d", slot);
    return NULL;
}

int autoDetectHSM(void) { return 2; }
const char *getHsmFirmwareID(int slot) { return card(slot) ? cards[slot - 1].fw : NULL; }
int getHsmCounter(int slot) { return card(slot) ? cards[slot - 1].counter : 0; }
const char *getHsmState(int slot) { return card(slot) ? "OPERATIONAL_STATE" : ""; }
const char *getHsmVersion(int slot) { return card(slot) ? "2" : ""; }
const char *getHsmType(int slot) { return card(slot) ? cards[slot - 1].type : ""; }

/* a licence from the card for firmware fw (NULL: the card's), counted; 0 ok */
static int take(int slot, const char *type, const char *fw)
{
    hsmCard *c = card(slot);
    if (!c)
        return -1;
    if (strcmp(c->type, type) || (fw && strncmp(fw, c->fw, 16)) || !c->counter) {
        sim_log(MSG_ERROR, strcmp(c->type, type) ? "The HSM in slot %d issues no %s licence" : !c->counter ?
                "The HSM in slot %d has no licence left" : "The HSM in slot %d is not made for this %s firmware", slot, type);
        return -1;
    }
    c->counter--;
    return 0;
}

static int write_licence(const wchar_t *path, const char *fw)
{
    char *p = sim_utf8(path);
    FILE *f = fopen(p, "wb");
    uint32_t w[4] = {(unsigned short)sim->dev->id};
    uid_of(sim, w + 1);
    if (f) {
        fwrite("SLIC", 1, 4, f);
        fwrite(fw, 1, 16, f);
        fwrite(w, 4, 4, f);
        fclose(f);
        sim_log(MSG_GREEN, "Licence for this chip written to %s", p);
    } else
        sim_log(MSG_ERROR, "Cannot write %s", p);
    free(p);
    return f ? 0 : -1;
}

static int licence(int slot, const wchar_t *path, const char *type)
{
    hsmCard *c = card(slot);
    if (sim_need() || !c || take(slot, type, NULL))
        return -1;
    if (write_licence(path, c->fw)) {
        c->counter++;
        return -1;
    }
    return 0;
}

/* the licence for firmware fw: from a licence file bound to this chip, else from the HSM card; 0 ok */
static int use_licence(const char *fw, const wchar_t *lic, int slot, const char *type)
{
    long n;
    uint8_t *b;
    uint32_t w[4] = {(unsigned short)sim->dev->id};
    if (!given(lic))
        return take(slot, type, fw);
    if (!(b = sec_read_file(lic, &n)))
        return -1;
    uid_of(sim, w + 1);
    int ok = n == 36 && !memcmp(b, "SLIC", 4) && !strncmp((char *)b + 4, fw, 16) && !memcmp(b + 20, w, 16);
    if (!ok)
        sim_log(MSG_ERROR, n == 36 && !memcmp(b, "SLIC", 4) ? "The licence is not for this chip and firmware" : "Invalid licence file");
    free(b);
    return ok ? 0 : -1;
}

int getHsmLicense(int slot, const wchar_t *path) { return licence(slot, path, "SFI"); }

static int write_cert(const wchar_t *path)
{
    char *p = sim_utf8(path);
    FILE *f = fopen(p, "w");
    uint32_t u[3];
    uid_of(sim, u);
    if (f) {
        fprintf(f, "Chip certificate (simulated)\nDevice ID: 0x%03X\nUID: %08X%08X%08X\nProduct ID: %s\n",
                (unsigned short)sim->dev->id, u[2], u[1], u[0], product_id(sim));
        fclose(f);
        sim_log(MSG_GREEN, "Chip certificate written to %s", p);
    } else
        sim_log(MSG_ERROR, "Cannot write %s", p);
    free(p);
    return f ? 0 : -1;
}

int getChipCertificate(const wchar_t *path) { return sim_need() ? -1 : write_cert(path); }

/* the product ID characters, the first in the low byte */
int64_t getProductID(void)
{
    uint64_t v = 0;
    if (sim_need())
        return -1;
    const char *p = product_id(sim);
    for (int i = 7; i >= 0; i--)
        v = v << 8 | (uint8_t)p[i];
    return v;
}

/* ======================= secure firmware install ======================= */
typedef struct { char type[2]; int size, addr; } sfiSegment;
static sfiSegment segs[256];
static int nsegs, lastHadModule;

/* segments of an SFI/SMI image into segs[]; returns the file (data of segment i at the offsets) or NULL */
static uint8_t *sfi_parse(const wchar_t *path, char fw[17], long *offs)
{
    long n, off = 24;
    uint8_t *b = sec_read_file(path, &n);
    uint32_t cnt = b && n >= 24 ? rd32(b + 4) : 0;
    nsegs = lastHadModule = 0;
    if (!b)
        return NULL;
    for (; n >= 24 && !memcmp(b, "SFI1", 4) && nsegs < (int)cnt && cnt <= 256 && off + 12 <= n; nsegs++) {
        uint32_t size = rd32(b + off + 8);
        if (size > (uint32_t)(n - off - 12))
            break;
        segs[nsegs] = (sfiSegment){{(char)b[off], 0}, (int)size, (int)rd32(b + off + 4)};
        lastHadModule |= b[off] == 'M';
        offs[nsegs] = off + 12;
        off += 12 + size;
    }
    if (nsegs != (int)cnt || !cnt || off != n) {
        sim_log(MSG_ERROR, "Not a valid secure firmware image (segment %d of %u, %ld of %ld bytes)", nsegs, cnt, off, n);
        free(b);
        nsegs = 0;
        return NULL;
    }
    memcpy(fw, b + 8, 16);
    fw[16] = 0;
    return b;
}

int SFIParsedInfo(const wchar_t *path)
{
    char fw[17];
    static long offs[256];
    uint8_t *b = sfi_parse(path, fw, offs);
    if (b)
        sim_log(MSG_INFO, "Secure image: %d segments, firmware ID %s", nsegs, fw);
    free(b);
    return b ? 0 : -1;
}

int getSfiSegmentInfo(const wchar_t *path, sfiSegment **out)
{
    char fw[17];
    static long offs[256];
    uint8_t *b = sfi_parse(path, fw, offs);
    free(b);
    *out = b ? segs : NULL;
    return nsegs;
}

int secureManagerTracking(void) { return lastHadModule; }

/* installs the parsed segments, moved by `shift` (dry: only checks them); 0 ok */
static int install(const uint8_t *b, const long *offs, uint32_t shift, int dry)
{
    for (int i = 0; i < nsegs; i++) {
        uint32_t a = segs[i].addr + shift, n = segs[i].size, left = 0;
        const uint8_t *d = b + offs[i];
        char c = segs[i].type[0], *cmd;
        int r = 0;
        if (c == 'F' || c == 'M' || c == 'E') {
            if (c == 'E' ? !sim_ext_at(a, &left) || left < n : !sim_in_flash(a, n)) {
                sim_log(MSG_ERROR, "Segment %d: 0x%08X..+%u is outside the %s flash", i + 1, a, n, c == 'E' ? "external" : "internal");
                return -1;
            }
            if (!dry) {
                sim_erase(a, n);
                sim_write(a, d, n);
            }
        } else if (c == 'C' && !dry) {
            memcpy(cmd = malloc(n + 1), d, n);
            cmd[n] = 0;
            r = sendOptionBytesCmd(cmd);
            free(cmd);
        } else if ((c == 'K' || c == 'O') && !dry)
            r = obk_store(sec_of(sim), a, 1, d, n);
        else if (!strchr("CKOPR", c))
            r = -1;
        if (r) {
            sim_log(MSG_ERROR, "Segment %d (%c) could not be installed", i + 1, c);
            return -1;
        }
        if (!dry) {
            sim_log(MSG_VERB1, "Segment %d (%c): %u bytes at 0x%08X", i + 1, c, n, a);
            sim_progress(1, 100 * (i + 1) / nsegs);
        }
    }
    return 0;
}

static int need_file(const wchar_t *w)
{
    long n;
    uint8_t *b = given(w) ? sec_read_file(w, &n) : NULL;
    free(b);
    return !given(w) || b;
}

int programSfi(const wchar_t *sfi, const wchar_t *lic, const wchar_t *rsse, int slot, int proto, const wchar_t *mcsv,
               const wchar_t *ecsv)
{
    char fw[17];
    long offs[256];
    uint8_t *b;
    int r = -1;
    if (sim_need() || !(b = sfi_parse(sfi, fw, offs)))
        return -1;
    sim_log(MSG_INFO, "SFI: %d segments over protocol %d", nsegs, proto);
    if (need_file(rsse) && need_file(mcsv) && need_file(ecsv) && !install(b, offs, 0, 1) && !use_licence(fw, lic, slot, "SFI"))
        r = install(b, offs, 0, 0);
    if (!r)
        sim_log(MSG_GREEN, "SFI: secure firmware installed (%d segments)", nsegs);
    free(b);
    return r;
}

/* a module image (same container) installed from `position` when given */
int programSMI(const char *smi, const char *key, int position, int slot, int proto)
{
    wchar_t w[1024], k[1024];
    char fw[17];
    long offs[256];
    uint8_t *b;
    int r = -1;
    mbstowcs(w, smi ? smi : "", 1024);
    mbstowcs(k, key ? key : "", 1024);
    (void)proto;
    if (sim_need() || !(b = sfi_parse(w, fw, offs)))
        return -1;
    uint32_t shift = position ? (uint32_t)position - segs[0].addr : 0;
    if (!install(b, offs, shift, 1) && !use_licence(fw, k, slot, "SFI"))
        r = install(b, offs, shift, 0);
    if (!r)
        sim_log(MSG_GREEN, "Module installed");
    free(b);
    return r;
}

/* ======================= secure secret provisioning (MPU) ======================= */
static int mpu_ready(const wchar_t *tfa)
{
    if (sim_need())
        return 0;
    if (!(sim->dev->flags & DEV_MPU)) {
        sim_log(MSG_ERROR, "Secure secret provisioning needs an MPU");
        return 0;
    }
    return need_file(tfa);
}

int programSsp(const wchar_t *ssp, const wchar_t *lic, const wchar_t *tfa, int slot)
{
    long n;
    uint8_t *b;
    int ok = 0;
    if (!mpu_ready(tfa) || !(b = sec_read_file(ssp, &n)))
        return -1;
    uint32_t cnt = n >= 24 ? rd32(b + 4) : 0, i;
    char fw[17] = {0};
    if (n < 24 || memcmp(b, "SSP1", 4) || !cnt || n != 24 + 8 * (long)cnt)
        sim_log(MSG_ERROR, "Not a valid SSP image");
    else {
        for (i = 0; i < cnt && rd32(b + 24 + 8 * i) < (uint32_t)sim->dev->otpWords &&
                    !(sim->otpStatus[rd32(b + 24 + 8 * i)] & 0x40000000); i++)
            ;
        memcpy(fw, b + 8, 16);
        if (i < cnt)
            sim_log(MSG_ERROR, "SSP: OTP word %u is out of range or locked", rd32(b + 24 + 8 * i));
        else if (!use_licence(fw, lic, slot, "SSP"))
            ok = 1;
    }
    for (i = 0; ok && i < cnt; i++) {
        uint32_t w = rd32(b + 24 + 8 * i);
        sim->otp[w] = rd32(b + 28 + 8 * i);
        sim->otpStatus[w] |= 0x40000000;
    }
    if (ok) {
        sec_of(sim)->sspPhase = 2;
        sim_log(MSG_GREEN, "SSP: %u OTP words provisioned and locked", cnt);
    }
    free(b);
    return ok ? 0 : -1;
}

int getMpuChipCertificate(const wchar_t *cert, const wchar_t *tfa)
{
    if (!mpu_ready(tfa) || write_cert(cert))
        return -1;
    if (!sec_of(sim)->sspPhase)
        sec_of(sim)->sspPhase = 1;
    return 0;
}

int getHsmMpuLicense(int slot, const wchar_t *lic, const wchar_t *tfa) { return mpu_ready(tfa) ? licence(slot, lic, "SSP") : -1; }

int getMpuProductID(const char **out, const wchar_t *tfa)
{
    *out = "";
    if (!mpu_ready(tfa))
        return -1;
    *out = product_id(sim);
    return 0;
}

/* 0..2 phases, 99 unknown */
int getSspActualPhaseID(void) { return sim && sim->dev->flags & DEV_MPU ? sec_of(sim)->sspPhase : 99; }

/* ======================= packages ======================= */
/* first "v1.2.3" form in the release notes, "--" if none */
const char *readPersoDataRsseVersion(const wchar_t *notes)
{
    static char v[32];
    long n;
    uint8_t *b = sec_read_file(notes, &n);
    strcpy(v, "--");
    for (char *p = (char *)b; p && *p; p++) {
        size_t k = strspn(p + 1, "0123456789.");
        if ((*p == 'v' || *p == 'V') && k > 2 && k < sizeof v - 1 && p[1] != '.' && memchr(p + 1, '.', k)) {
            snprintf(v, sizeof v, "v%.*s", (int)k, p + 1);
            break;
        }
    }
    free(b);
    return v;
}

static int run(char *const argv[])
{
    pid_t pid;
    int st = -1, r;
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
    posix_spawn_file_actions_adddup2(&fa, 1, 2);
    r = posix_spawnp(&pid, argv[0], &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    if (r || waitpid(pid, &st, 0) < 0)
        return -1;
    return WIFEXITED(st) ? WEXITSTATUS(st) : -1;
}

int unzipFile(const wchar_t *zip, const wchar_t *dir)
{
    char *z = sim_utf8(zip), *d = sim_utf8(dir);
    char *a[] = {"unzip", "-o", "-q", z, "-d", d, NULL}, *b[] = {"python3", "-m", "zipfile", "-e", z, d, NULL};
    int ok = !run(a) || !run(b);
    sim_log(ok ? MSG_INFO : MSG_ERROR, ok ? "%s extracted to %s" : "Cannot extract %s to %s", z, d);
    free(z);
    free(d);
    return ok;
}
