/*
 * Stand-in for the native programmer library, driving a simulated probe and device: register viewer. A small tag
 * scanner reads an SVD file (device name, peripherals with derivedFrom, registers, fields with bitOffset/bitWidth,
 * lsb/msb or bitRange, access inherited from the peripheral or device); register values come from the simulated
 * memory and register map (a register never touched starts at its SVD reset value).
 */
#include "sim.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>

typedef struct { char name[32]; char *description; int bitOffset, bitWidth, fieldValue; char access[32]; } Field_SVD_C;
typedef struct {
    char name[32]; char *description; int64_t addressOffset; int size; char access[32]; int resetValue, fieldsNbr;
    Field_SVD_C *fields; int64_t regValue; int inaccessible;
} Register_SVD_C;                                                           /* 120 */
typedef struct { char name[50]; int64_t baseAddress; int registersNbr; Register_SVD_C *registers; } Peripheral_SVD_C;
typedef struct { char name[32]; int peripheralsNbr; char (*peripherals)[50]; } SVD_Device_Info_C;

static SVD_Device_Info_C dev;
static Peripheral_SVD_C *per;
static char (*derived)[50];
static int nper;

void freeSvdData(void)
{
    for (int i = 0; i < nper; i++) {
        for (int j = 0; j < per[i].registersNbr; j++) {
            Register_SVD_C *r = &per[i].registers[j];
            for (int k = 0; k < r->fieldsNbr; k++)
                free(r->fields[k].description);
            free(r->fields);
            free(r->description);
        }
        free(per[i].registers);
    }
    free(per);
    free(derived);
    free(dev.peripherals);
    per = NULL;
    derived = NULL;
    nper = 0;
    memset(&dev, 0, sizeof dev);
}

/* text of an element: blanks collapsed, the XML entities decoded */
static char *text(const char *s, const char *e)
{
    static const char *ent[][2] = {{"&lt;", "<"}, {"&gt;", ">"}, {"&amp;", "&"}, {"&quot;", "\""}, {"&apos;", "'"}};
    char *d = malloc(e - s + 1), *o = d;
    while (s < e) {
        int k = 0;
        if (isspace((unsigned char)*s)) {
            while (s < e && isspace((unsigned char)*s))
                s++;
            if (o > d && s < e)
                *o++ = ' ';
            continue;
        }
        while (k < 5 && (*s != '&' || strncmp(s, ent[k][0], strlen(ent[k][0]))))
            k++;
        *o++ = k < 5 ? *ent[k][1] : *s;
        s += k < 5 ? strlen(ent[k][0]) : 1;
    }
    *o = 0;
    return d;
}

static void *grow(void *a, int n, size_t sz)
{
    a = realloc(a, (n + 1) * sz);
    memset((char *)a + n * sz, 0, sz);
    return a;
}

#define P per[nper - 1]
#define R P.registers[P.registersNbr - 1]
#define F R.fields[R.fieldsNbr - 1]

/* a leaf element <tag>v</tag> whose parent is ctx */
static void leaf(const char *ctx, const char *tag, char *v, char *dacc, char *pacc, int *b)   /* b: lsb, msb, width */
{
    unsigned long n = strtoul(v, NULL, 0);
    if (!strcmp(ctx, "device") && !strcmp(tag, "name"))
        snprintf(dev.name, sizeof dev.name, "%s", v);
    else if (!strcmp(ctx, "device") && !strcmp(tag, "access"))
        snprintf(dacc, 32, "%s", v);
    else if (!strcmp(ctx, "peripheral") && nper) {
        if (!strcmp(tag, "name"))
            snprintf(P.name, sizeof P.name, "%s", v);
        else if (!strcmp(tag, "baseAddress"))
            P.baseAddress = n;
        else if (!strcmp(tag, "access"))
            snprintf(pacc, 32, "%s", v);
    } else if (!strcmp(ctx, "register") && nper && P.registersNbr) {
        if (!strcmp(tag, "name"))
            snprintf(R.name, sizeof R.name, "%s", v);
        else if (!strcmp(tag, "description") && !R.description)
            R.description = strdup(v);
        else if (!strcmp(tag, "addressOffset"))
            R.addressOffset = n;
        else if (!strcmp(tag, "size"))
            R.size = n;
        else if (!strcmp(tag, "access"))
            snprintf(R.access, sizeof R.access, "%s", v);
        else if (!strcmp(tag, "resetValue"))
            R.resetValue = n;
    } else if (!strcmp(ctx, "field") && nper && P.registersNbr && R.fieldsNbr) {
        if (!strcmp(tag, "name"))
            snprintf(F.name, sizeof F.name, "%s", v);
        else if (!strcmp(tag, "description") && !F.description)
            F.description = strdup(v);
        else if (!strcmp(tag, "bitOffset") || !strcmp(tag, "lsb"))
            b[0] = n;
        else if (!strcmp(tag, "msb"))
            b[1] = n;
        else if (!strcmp(tag, "bitWidth"))
            b[2] = n;
        else if (!strcmp(tag, "bitRange"))
            sscanf(v, "[%d:%d]", &b[1], &b[0]);
        else if (!strcmp(tag, "access"))
            snprintf(F.access, sizeof F.access, "%s", v);
    }
}

static void parse(char *x)
{
    char stack[16][32], dacc[32] = "", pacc[32] = "";
    int depth = 0, b[3] = {0};
    for (char *p = x; (p = strchr(p, '<'));) {
        char tag[32], *gt, *v;
        int n = 0;
        if (p[1] == '?' || p[1] == '!') {
            p = strstr(p, p[1] == '!' && p[2] == '-' ? "-->" : ">");
            if (!p)
                break;
            continue;
        }
        if (!(gt = strchr(p, '>')))
            break;
        while (n < 31 && p[1 + (p[1] == '/') + n] && !strchr(" \t\r\n/>", p[1 + (p[1] == '/') + n]))
            n++;
        snprintf(tag, sizeof tag, "%.*s", n, p + 1 + (p[1] == '/'));
        if (p[1] == '/') {                  /* end of an element */
            depth -= depth > 0;
            if (!strcmp(tag, "field") && nper && P.registersNbr && R.fieldsNbr) {
                F.bitOffset = b[0];
                F.bitWidth = b[2] ? b[2] : b[1] >= b[0] ? b[1] - b[0] + 1 : 1;
            } else if (!strcmp(tag, "register") && nper && P.registersNbr && !R.fieldsNbr) {
                R.fields = grow(R.fields, R.fieldsNbr++, sizeof *R.fields);  /* a register has at least one field */
                snprintf(F.name, sizeof F.name, "%s", R.name);
                F.bitWidth = R.size;
                snprintf(F.access, sizeof F.access, "%s", R.access);
            } else if (!strcmp(tag, "peripheral"))
                *pacc = 0;
            p = gt + 1;
            continue;
        }
        if (!strcmp(tag, "peripheral")) {
            char *d = strstr(p, "derivedFrom=\"");
            per = grow(per, nper, sizeof *per);
            derived = grow(derived, nper++, sizeof *derived);
            if (d && d < gt)
                snprintf(derived[nper - 1], 50, "%.*s", (int)strcspn(d + 13, "\""), d + 13);
        } else if (!strcmp(tag, "register") && nper) {
            P.registers = grow(P.registers, P.registersNbr++, sizeof *P.registers);
            R.size = 32;
            snprintf(R.access, sizeof R.access, "%s", *pacc ? pacc : dacc);
        } else if (!strcmp(tag, "field") && nper && P.registersNbr) {
            R.fields = grow(R.fields, R.fieldsNbr++, sizeof *R.fields);
            snprintf(F.access, sizeof F.access, "%s", R.access);
            b[0] = b[2] = 0;
            b[1] = -1;
        }
        p = gt + 1;
        if (gt[-1] == '/')
            continue;
        if (depth < 16)
            snprintf(stack[depth], 32, "%s", tag);
        depth++;
        if ((v = strchr(p, '<')) && v[1] == '/' && depth >= 2 && depth <= 16) {
            char *t = text(p, v);
            leaf(stack[depth - 2], tag, t, dacc, pacc, b);
            free(t);
        }
    }
    for (int i = 0; i < nper; i++)         /* derivedFrom: the registers of the other peripheral */
        for (int j = 0; j < nper && *derived[i] && !per[i].registersNbr; j++)
            if (!strcmp(per[j].name, derived[i]) && per[j].registersNbr) {
                Register_SVD_C *r = per[i].registers = malloc(per[j].registersNbr * sizeof *r);
                memcpy(r, per[j].registers, per[j].registersNbr * sizeof *r);
                per[i].registersNbr = per[j].registersNbr;
                for (int k = 0; k < per[i].registersNbr; k++) {
                    r[k].description = r[k].description ? strdup(r[k].description) : NULL;
                    r[k].fields = memcpy(malloc(r[k].fieldsNbr * sizeof *r[k].fields), r[k].fields, r[k].fieldsNbr * sizeof *r[k].fields);
                    for (int f = 0; f < r[k].fieldsNbr; f++)
                        r[k].fields[f].description = r[k].fields[f].description ? strdup(r[k].fields[f].description) : NULL;
                }
            }
}

SVD_Device_Info_C *initSvdViewer(const wchar_t *path)
{
    char *p = sim_utf8(path), *x;
    long n;
    freeSvdData();
    if (!(x = sim_read_file(p, &n)))
        sim_log(MSG_ERROR, "Cannot read the SVD file %s", p);
    else {
        parse(x);
        free(x);
        if (!nper)
            sim_log(MSG_ERROR, "No peripheral in the SVD file %s", p);
        else
            sim_log(MSG_INFO, "SVD file %s: device %s, %d peripherals", p, dev.name, nper);
    }
    free(p);
    if (!nper)
        return NULL;
    for (int i = 0; i < nper; i++)          /* Java reads "" for a NULL description */
        for (int j = 0; j < per[i].registersNbr; j++) {
            Register_SVD_C *r = &per[i].registers[j];
            r->description = r->description ? r->description : strdup("");
            for (int k = 0; k < r->fieldsNbr; k++)
                r->fields[k].description = r->fields[k].description ? r->fields[k].description : strdup("");
        }
    dev.peripheralsNbr = nper;
    dev.peripherals = calloc((unsigned)nper, sizeof *dev.peripherals);
    for (int i = 0; i < nper; i++)
        memcpy(dev.peripherals[i], per[i].name, 50);
    return &dev;
}

static int exists(uint32_t a)
{
    for (int i = 0; i < sim->nregs; i++)
        if (sim->regs[i].addr == (a & ~3u))
            return 1;
    return 0;
}

static int in_ram(uint32_t a) { return a >= sim->dev->ramBase && a - sim->dev->ramBase < sim->dev->ramKB * 1024u; }

/* registers with their current values */
Peripheral_SVD_C *readSvdPeripheral(int idx)
{
    if (idx < 0 || idx >= nper)
        return NULL;
    for (int j = 0; j < per[idx].registersNbr; j++) {
        Register_SVD_C *r = &per[idx].registers[j];
        uint32_t a = per[idx].baseAddress + r->addressOffset, v = 0, n = r->size > 0 && r->size < 32 ? (r->size + 7) / 8 : 4;
        r->inaccessible = !sim || (sim_rdp() && sim_in_flash(a, n));
        if (!r->inaccessible && !sim_in_flash(a, n) && !in_ram(a) && !exists(a))
            sim_write(a, (uint8_t *)&r->resetValue, n);
        if (r->inaccessible)
            v = r->resetValue;
        else
            sim_read(a, (uint8_t *)&v, n);
        r->regValue = v;
        for (int k = 0; k < r->fieldsNbr; k++)
            r->fields[k].fieldValue = v >> r->fields[k].bitOffset & (r->fields[k].bitWidth >= 32 ? ~0u : (1u << r->fields[k].bitWidth) - 1);
    }
    return &per[idx];
}

int writeSvdViewerRegisters(int64_t addr, const uint32_t *value)
{
    uint32_t a = addr, n = 4;
    if (sim_need())
        return -1;
    for (int i = 0; i < nper; i++)
        for (int j = 0; j < per[i].registersNbr; j++)
            if (per[i].baseAddress + per[i].registers[j].addressOffset == addr && per[i].registers[j].size < 32)
                n = (per[i].registers[j].size + 7) / 8;
    if (sim_rdp() && sim_in_flash(a, n)) {
        sim_log(MSG_ERROR, "Register at 0x%08X not written: read-out protection is active", a);
        return -1;
    }
    sim_write(a, (const uint8_t *)value, n);
    sim_itm_poll();
    sim_log(MSG_VERB1, "Register at 0x%08X written: 0x%08X", a, *value);
    return 0;
}

static void dump(FILE *f, int i)
{
    Peripheral_SVD_C *p = readSvdPeripheral(i);
    fprintf(f, "%s @0x%08llX\n", p->name, (unsigned long long)p->baseAddress);
    for (int j = 0; j < p->registersNbr; j++) {
        Register_SVD_C *r = &p->registers[j];
        fprintf(f, "  %-24s @0x%08llX = ", r->name, (unsigned long long)(p->baseAddress + r->addressOffset));
        fprintf(f, r->inaccessible ? "--------" : "0x%08X", (unsigned)r->regValue);
        fprintf(f, " %s %s\n", r->access, r->description);
        for (int k = 0; k < r->fieldsNbr; k++)
            fprintf(f, "      %-20s [%d:%d] = 0x%X %s\n", r->fields[k].name, r->fields[k].bitOffset + r->fields[k].bitWidth - 1,
                    r->fields[k].bitOffset, r->fields[k].fieldValue, r->fields[k].description);
    }
}

static int save(int from, int to, const wchar_t *path)
{
    char *p = sim_utf8(path);
    FILE *f = from >= 0 && to <= nper ? fopen(p, "w") : NULL;
    for (int i = from; f && i < to; i++)
        dump(f, i);
    sim_log(f ? MSG_GREEN : MSG_ERROR, f ? "Registers saved to %s" : "Cannot save the registers to %s", p);
    free(p);
    return f && !fclose(f) ? 0 : -1;
}

int saveSvdPeripheralToFile(int idx, const wchar_t *path) { return save(idx, idx + 1, path); }
int saveSvdDeviceToFile(const wchar_t *path) { return save(0, nper, path); }

static int match(const char *s, const char *t, int whole)
{
    size_t n = strlen(t);
    for (const char *p = s; n && *p; p++)
        if (!strncasecmp(p, t, n) && (!whole || ((p == s || !(isalnum((unsigned char)p[-1]) || p[-1] == '_'))
                                                 && !(isalnum((unsigned char)p[n]) || p[n] == '_'))))
            return 1;
    return 0;
}

/* 1 and *idx = the first peripheral whose name (or one of its registers or fields) matches, 0 if none */
int searchSvd(const wchar_t *text, int *idx, int whole, int periphOnly)
{
    char *t = sim_utf8(text);
    int found = 0;
    for (int i = 0; i < nper && !found; i++) {
        found = match(per[i].name, t, whole != 0);
        for (int j = 0; j < per[i].registersNbr && !found && !periphOnly; j++) {
            found = match(per[i].registers[j].name, t, whole != 0);
            for (int k = 0; k < per[i].registers[j].fieldsNbr && !found; k++)
                found = match(per[i].registers[j].fields[k].name, t, whole != 0);
        }
        if (found)
            *idx = i;
    }
    free(t);
    return found;
}
