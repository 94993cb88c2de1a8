/*
 * Stand-in for the native programmer library, driving a simulated probe and device: option bytes. The option-byte
 * tree (peripheral_C) is built from the device's field table (devices.c) and its current or factory values; "-ob"
 * commands change sim->ob[] with the rules of the protection levels (a regression from level 1 to 0 erases the
 * flash), and the values are mirrored into the option registers of the register map. Also read-out unprotect,
 * TrustZone regression, chip unlock and product state.
 */
#include "sim.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>

/* ---- trees: every block of a tree is kept until the next tree of the same kind ---- */
static void **blk[3];
static int nblk[3], cblk[3];

void *sim_tree_alloc(int k, size_t n)
{
    if (nblk[k] == cblk[k])
        blk[k] = realloc(blk[k], (cblk[k] = cblk[k] ? 2 * cblk[k] : 256) * sizeof *blk[k]);
    return blk[k][nblk[k]++] = calloc(1, n);
}

void sim_tree_free(int k)
{
    while (nblk[k])
        free(blk[k][--nblk[k]]);
}

bit_C *sim_tree_bit(int k, const simObField *f, unsigned value, int access)
{
    bit_C *b = sim_tree_alloc(k, sizeof *b);
    b->name = (char *)f->name;
    b->description = (char *)f->desc;
    b->wordOffset = f->word * 4;
    b->bitOffset = f->off;
    b->bitWidth = f->width;
    b->access = access;
    b->bitValue = value;
    if (f->vals) {
        const char *p = f->vals;
        int n = 1;
        for (const char *q = p; (q = strchr(q, '|')); q++)
            n++;
        b->values = sim_tree_alloc(k, (n + 1) * sizeof *b->values);
        for (int i = 0; i < n; i++) {
            char *e;
            const char *end = strchr(p, '|');
            bitValue_C *v = b->values[i] = sim_tree_alloc(k, sizeof *v);
            v->value = strtoul(p, &e, 0);
            if (!end)
                end = p + strlen(p);
            v->description = sim_tree_alloc(k, end - e);
            memcpy(v->description, e + 1, end - e - 1);
            p = end + 1;
        }
        b->valuesNbr = n;
    }
    if (f->mul) {
        b->equation = sim_tree_alloc(k, sizeof *b->equation);
        *b->equation = (bitCoefficient_C){f->mul, f->add};
    }
    return b;
}

char *sim_read_file(const char *path, long *n)
{
    FILE *f = fopen(path, "rb");
    char *b;
    if (!f)
        return NULL;
    fseek(f, 0, SEEK_END);
    *n = ftell(f);
    rewind(f);
    b = malloc(*n + 1);
    *n = fread(b, 1, *n, f);
    b[*n] = 0;
    fclose(f);
    return b;
}

/* ---- fields ---- */
const simObTable *sim_ob_table(short id)
{
    for (int i = 0; i < sim_ob_ntables; i++)
        if (sim_ob_tables[i].id == id)
            return &sim_ob_tables[i];
    return NULL;
}

static uint32_t mask(const simObField *f) { return f->width == 32 ? ~0u : (1u << f->width) - 1; }
static uint32_t get(const uint32_t *w, const simObField *f) { return w[f->word] >> f->off & mask(f); }
static void put(uint32_t *w, const simObField *f, uint32_t v) { w[f->word] = (w[f->word] & ~(mask(f) << f->off)) | (v & mask(f)) << f->off; }

/* the field of the device named so (any case), NULL if none */
static const simObField *field(short id, const char *name, size_t len)
{
    const simObTable *t = sim_ob_table(id);
    for (int i = 0; t && i < t->n; i++)
        if ((!t->f[i].only || t->f[i].only == id) && strlen(t->f[i].name) == len && !strncasecmp(t->f[i].name, name, len))
            return &t->f[i];
    return NULL;
}
#define FIELD(s, name) field((s)->dev->id, name, strlen(name))

uint32_t sim_ob_value(simState *s, const char *name, int *found)
{
    const simObField *f = FIELD(s, name);
    *found = f != NULL;
    return f ? get(s->ob, f) : 0;
}

/* protection: RDP, or the product state turned into the matching RDP byte */
static const simObField *prot(simState *s, int *ps)
{
    const simObField *f = FIELD(s, "RDP");
    *ps = !f;
    return f ? f : FIELD(s, "PRODUCT_STATE");
}
static uint32_t ps_rdp(uint32_t p) { return p == 0xED || p == 0x17 ? 0xAA : p == 0x5C ? 0xCC : 0xBB; }
static int level(uint32_t rdp) { return rdp == 0xAA ? 0 : rdp == 0xCC ? 2 : 1; }

static int tz_on(simState *s, const uint32_t *w)
{
    const simObField *f = FIELD(s, "TZEN");
    return f && get(w, f) == (f->width == 1 ? 1 : 0xB4);
}

static uint32_t seen[64];
static char seeded[64];

void sim_ob_sync(simState *s)
{
    int ps, i = s->index;
    const simObTable *t = sim_ob_table(s->dev->id);
    const simObField *p = prot(s, &ps);
    simState *old = sim;
    if (!t || !p)
        return;
    if (seeded[i] && s->ob[0] != seen[i])   /* protection byte changed by another part of the stand-in */
        put(s->ob, p, ps ? (s->ob[0] == 0xAA ? 0xED : s->ob[0] == 0xCC ? 0x5C : 0x72) : s->ob[0]);
    s->ob[0] = seen[i] = ps ? ps_rdp(get(s->ob, p)) : get(s->ob, p);
    seeded[i] = 1;
    sim = s;
    for (int w = 1; w < 6; w++)
        if (t->regs[w])
            *sim_reg(t->regs[w]) = s->ob[w];
    if (FIELD(s, "TZEN"))                   /* DSCSR.CDS: the core starts secure with TrustZone */
        *sim_reg(0xE000EE08) = (*sim_reg(0xE000EE08) & ~(1u << 16)) | tz_on(s, s->ob) << 16;
    sim = old;
}

static uint32_t address(simState *s, const char *name, uint32_t dflt)
{
    const simObField *f = FIELD(s, name);
    return f ? get(s->ob, f) * f->mul + f->add : dflt;
}

uint32_t sim_boot_base(simState *s)
{
    int found, nsw, nb0;
    uint32_t base = s->dev->flashKB ? s->dev->flashBase : s->dev->ramBase;
    if (tz_on(s, s->ob))                    /* the secure alias 0x0C... is the same flash as 0x08... */
        return address(s, "SECBOOTADD0", base + 0x04000000) - 0x04000000;
    nsw = sim_ob_value(s, "nSWBOOT0", &found);
    nb0 = sim_ob_value(s, "nBOOT0", &found);
    if (FIELD(s, "NSBOOTADD0"))
        return address(s, !nsw && !nb0 ? "NSBOOTADD1" : "NSBOOTADD0", base);
    return address(s, "NSBOOTADD", base);
}

/* ---- the tree ---- */
static peripheral_C *tree(int k, short id, const uint32_t *w, int tz)
{
    const simObTable *t = sim_ob_table(id);
    peripheral_C *p;
    bank_C *b;
    int nc = 0;
    sim_tree_free(k);
    if (!t)
        return NULL;
    p = sim_tree_alloc(k, sizeof *p);
    p->name = "Option Bytes";
    p->description = (char *)sim_devices[0].name;
    for (int i = 0; i < sim_ndevices; i++)
        if (sim_devices[i].id == id)
            p->description = (char *)sim_devices[i].name;
    p->banks = sim_tree_alloc(k, 2 * sizeof *p->banks);
    p->banks[0] = b = sim_tree_alloc(k, sizeof *b);
    p->banksNbr = 1;
    b->address = t->regs[1];
    b->categories = sim_tree_alloc(k, (t->n + 1) * sizeof *b->categories);
    for (int i = 0; i < t->n; i++) {
        const simObField *f = &t->f[i];
        int j = 0;
        if ((f->only && f->only != id) || (f->flags & OBF_TZ && !tz))
            continue;
        while (j < nc && strcmp(b->categories[j]->name, f->cat))
            j++;
        if (j == nc) {
            category_C *c = b->categories[nc++] = sim_tree_alloc(k, sizeof *c);
            c->name = (char *)f->cat;
            c->bits = sim_tree_alloc(k, (t->n + 1) * sizeof *c->bits);
        }
        b->categories[j]->bits[b->categories[j]->bitsNbr++] = sim_tree_bit(k, f, get(w, f), f->flags & OBF_RO ? 2 : 0);
        if (f->word * 4u + 4 > b->size)
            b->size = f->word * 4 + 4;
    }
    b->categoriesNbr = nc;
    return p;
}

peripheral_C *initOptionBytesInterface(void)
{
    if (sim_need())
        return NULL;
    if (!sim_ob_table(sim->dev->id)) {
        sim_log(MSG_ERROR, "Option bytes are not available on device 0x%03X", (unsigned short)sim->dev->id);
        return NULL;
    }
    sim_ob_sync(sim);
    sim_log(MSG_VERB1, "Option bytes read from device 0x%03X", (unsigned short)sim->dev->id);
    return tree(0, sim->dev->id, sim->ob, tz_on(sim, sim->ob));
}

/* factory values, without a connection */
peripheral_C *fastRomInitOptionBytesInterface(short id)
{
    const simObTable *t = sim_ob_table(id);
    uint32_t w[SIM_MAX_OB] = {0};
    for (int i = 0; t && i < t->n; i++)
        if (!t->f[i].only || t->f[i].only == id)
            w[t->f[i].word] |= t->f[i].def << t->f[i].off;
    return tree(1, id, w, 0);
}

/* ---- writing ---- */
int sim_num(const char *s, uint32_t *v)
{
    int hex = s[0] == '0' && (s[1] == 'x' || s[1] == 'X');
    char *e;
    unsigned long long x;
    if (!isxdigit((unsigned char)s[hex ? 2 : 0]))
        return -1;
    x = strtoull(s + (hex ? 2 : 0), &e, hex ? 16 : 10);
    if (*e || x > 0xFFFFFFFFull)
        return -1;
    *v = x;
    return 0;
}

static int listed(const simObField *f, uint32_t v)
{
    const char *p = f->vals;
    if (!p || !strcasecmp(f->name, "RDP"))     /* any RDP byte other than the listed ones is level 1 */
        return 1;
    for (; p; p = strchr(p, '|'), p = p ? p + 1 : p)
        if (strtoul(p, NULL, 0) == v)
            return 1;
    return 0;
}

/* make the new option bytes w[] the device's ones; NULL or the reason of the refusal */
static const char *apply(uint32_t *w)
{
    int ps, regress;
    const simObField *p = prot(sim, &ps), *tz = FIELD(sim, "TZEN"), *bl = FIELD(sim, "BOOT_LOCK");
    uint32_t o = get(sim->ob, p), n = get(w, p);
    int ol = level(ps ? ps_rdp(o) : o), nl = level(ps ? ps_rdp(n) : n);
    if (!memcmp(w, sim->ob, sizeof sim->ob))
        return NULL;
    if (ps ? o == 0x5C : ol == 2)
        return ps ? "the device is Locked: its option bytes cannot be changed" : "RDP level 2: the option bytes cannot be changed";
    regress = ps ? o != 0xED && n == 0xED : ol == 1 && nl == 0;
    if (regress && bl && get(sim->ob, bl))
        return "BOOT_LOCK is set: the read protection cannot go back to level 0";
    if (tz && !ps && get(sim->ob, tz) && !get(w, tz) && !regress)
        return "TrustZone is disabled only by an RDP regression from level 1 to level 0 in the same command";
    if (tz && !ps && !get(sim->ob, tz) && get(w, tz) && ol)
        return "TrustZone can be enabled only at RDP level 0";
    if (!ps && n == 0x55 && !tz_on(sim, w))
        return "RDP level 0.5 needs TrustZone enabled";
    memcpy(sim->ob, w, sizeof sim->ob);
    if (regress && sim->dev->flashKB) {
        sim_mass_erase();
        sim_log(MSG_WARNING, "Regression to %s: the flash memory was mass erased", ps ? "Open" : "RDP level 0");
    }
    sim_ob_sync(sim);
    sim_core_start(sim);                    /* option bytes loading resets the device */
    return NULL;
}

int sendOptionBytesCmd(const char *cmd)
{
    uint32_t w[SIM_MAX_OB], v;
    char *s, *tok, *save = NULL;
    const char *err = NULL;
    int first = 1;
    if (sim_need())
        return -1;
    if (!sim_ob_table(sim->dev->id)) {
        sim_log(MSG_ERROR, "Option bytes are not available on device 0x%03X", (unsigned short)sim->dev->id);
        return -1;
    }
    sim_ob_sync(sim);
    memcpy(w, sim->ob, sizeof w);
    s = strdup(cmd ? cmd : "");
    for (tok = strtok_r(s, " \t\r\n", &save); tok && !err; tok = strtok_r(NULL, " \t\r\n", &save), first = 0) {
        char *eq = strchr(tok, '=');
        const simObField *f = eq ? field(sim->dev->id, tok, eq - tok) : NULL;
        if (first) {
            if (strcasecmp(tok, "-ob") && strcasecmp(tok, "--optionbytes"))
                err = "the command does not start with -ob";
        } else if (!eq || eq == tok)
            err = "malformed parameter, NAME=VALUE expected";
        else if (!f)
            err = "unknown option byte";
        else if (sim_num(eq + 1, &v) || v > mask(f) || !listed(f, v))
            err = "bad value";
        else if (f->flags & OBF_RO && v != get(w, f))
            err = "read-only option byte";
        else
            put(w, f, v);
        if (err)
            sim_log(MSG_ERROR, "Option bytes: %s: %s", tok, err);
    }
    free(s);
    if (first)
        sim_log(MSG_ERROR, "Option bytes: %s", err = "empty command");
    if (!err && (err = apply(w)))
        sim_log(MSG_ERROR, "Option bytes not programmed: %s", err);
    if (err)
        return -1;
    sim_log(MSG_GREEN, "Option bytes successfully programmed");
    return 0;
}

/* ---- protection ---- */
static int unprotect(const char *what, int tz)
{
    int ps;
    const simObField *p;
    if (sim_need())
        return -1;
    if (!(p = prot(sim, &ps))) {
        sim_log(MSG_ERROR, "%s: the device has no read-out protection", what);
        return -1;
    }
    if (ps ? get(sim->ob, p) == 0x5C : sim_rdp() == 2) {
        sim_log(MSG_ERROR, "%s: the protection of this device cannot be removed", what);
        return -1;
    }
    put(sim->ob, p, ps ? 0xED : 0xAA);
    if (tz)
        put(sim->ob, FIELD(sim, "TZEN"), FIELD(sim, "TZEN")->width == 1 ? 0 : 0xC3);
    if (sim->dev->flashKB)
        sim_mass_erase();
    sim_ob_sync(sim);
    sim_core_start(sim);
    sim_log(MSG_GREEN, "%s done: %s, flash memory mass erased", what, ps ? "product state Open" : "RDP level 0");
    return 0;
}

int readUnprotect(void) { return unprotect("Read-out unprotect", 0); }

int tzenRegression(void)
{
    if (sim_need())
        return -1;
    if (!FIELD(sim, "TZEN")) {
        sim_log(MSG_INFO, "TrustZone regression: device 0x%03X has no TrustZone", (unsigned short)sim->dev->id);
        return -1;
    }
    if (!tz_on(sim, sim->ob)) {
        sim_log(MSG_INFO, "TrustZone regression: TrustZone is already disabled");
        return 0;
    }
    return unprotect("TrustZone regression", 1);
}

/* non-zero = done */
int unlockchip(void)
{
    return sim && sim_itf == ITF_STLINK ? !unprotect("Unlock chip", 0) : (sim_log(MSG_ERROR, "Unlock chip needs an ST-LINK connection"), 0);
}

char getProdStateViper(void)
{
    int found = 0;
    uint32_t v = sim ? sim_ob_value(sim, "PRODUCT_STATE", &found) : 0;
    if (!found)
        sim_log(MSG_ERROR, "The connected device has no product state");
    return v;
}
