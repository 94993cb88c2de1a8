/*
 * Stand-in for the native programmer library, driving a simulated probe and device: external flash loaders
 * reaching a simulated external memory.
 * A simulated loader is a text file NAME.stldr in the loaders folder with lines
 *   type 0            (0 NOR, 1 NAND, 2 PSRAM, 3 SRAM, 4 HYPERRAM, 5 XSPI NOR, 6 SD/NAND)
 *   start 0x90000000
 *   size 0x800000
 *   page 0x100
 *   sectors 128 0x10000    (count and size of one sector type; repeat the line for more types)
 * Registered loaders make their address range readable, erasable and programmable (sim_read/sim_write/sim_erase).
 */
#include "sim.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <dirent.h>
#include <unistd.h>

extern char sim_loaders_path[];
typedef struct { externalLoader info; deviceSector sec[8]; int active; uint8_t *mem; } simLoader;
static simLoader *reg[32];
static int nreg;

static void resolve(const char *name, char *out, size_t n)
{
    if (strchr(name, '/') || !*sim_loaders_path)
        snprintf(out, n, "%s", name);
    else
        snprintf(out, n, "%s/%s", sim_loaders_path, name);
}

static int parse(const char *path, simLoader *l)
{
    FILE *f = fopen(path, "r");
    char line[256], key[32];
    unsigned a, b;
    if (!f)
        return -1;
    memset(l, 0, sizeof *l);
    snprintf(l->info.filePath, sizeof l->info.filePath, "%s", path);
    const char *base = strrchr(path, '/') ? strrchr(path, '/') + 1 : path;
    snprintf(l->info.deviceName, sizeof l->info.deviceName, "%.*s", (int)(strlen(base) > 6 && !strcasecmp(base + strlen(base) - 6, ".stldr") ? strlen(base) - 6 : strlen(base)), base);
    while (fgets(line, sizeof line, f)) {
        int k = sscanf(line, "%31s %i %i", key, (int *)&a, (int *)&b);
        if (k >= 2 && !strcmp(key, "type")) l->info.deviceType = a;
        else if (k >= 2 && !strcmp(key, "start")) l->info.deviceStartAddress = a;
        else if (k >= 2 && !strcmp(key, "size")) l->info.deviceSize = a;
        else if (k >= 2 && !strcmp(key, "page")) l->info.pageSize = a;
        else if (k == 3 && !strcmp(key, "sectors") && l->info.sectorsTypeNbr < 8)
            l->sec[l->info.sectorsTypeNbr++] = (deviceSector){a, b};
    }
    fclose(f);
    l->info.sectors = l->sec;
    return l->info.deviceSize > 0 && l->info.sectorsTypeNbr ? 0 : -1;
}

static simLoader *find(const char *name)
{
    char p[1024];
    resolve(name, p, sizeof p);
    for (int i = 0; i < nreg; i++)
        if (!strcmp(reg[i]->info.filePath, p) || !strcmp(reg[i]->info.filePath, name))
            return reg[i];
    return NULL;
}

/* lists the loaders of `dir` if it is a folder, else of the loaders folder */
int getExternalLoaders(const char *dir, externalStorageInfo **out)
{
    static externalStorageInfo info;
    static simLoader *list;
    static externalLoader *arr;
    const char *d = dir;
    DIR *dh = dir && *dir ? opendir(dir) : NULL;
    struct dirent *e;
    int n = 0;
    if (!dh)
        dh = opendir(d = sim_loaders_path);
    free(list); free(arr);
    list = NULL; arr = NULL;
    while (dh && (e = readdir(dh))) {
        size_t l = strlen(e->d_name);
        char p[1024];
        if (l < 7 || strcasecmp(e->d_name + l - 6, ".stldr"))
            continue;
        snprintf(p, sizeof p, "%s/%s", d, e->d_name);
        list = realloc(list, (n + 1) * sizeof *list);
        if (parse(p, &list[n]) == 0)
            n++;
    }
    if (dh)
        closedir(dh);
    arr = calloc(n + 1, sizeof *arr);
    for (int i = 0; i < n; i++) {
        arr[i] = list[i].info;
        arr[i].sectors = list[i].sec;
    }
    info.externalLoaderNbr = n;
    info.externalLoader = arr;
    *out = &info;
    return n;
}

/* registers the loader (same struct for the same path, so the GUI can match it); *out NULL on failure */
void setExternalLoaderPath(const char *loader, externalLoader **out, int isImported)
{
    simLoader *l = find(loader), tmp;
    char p[1024];
    (void)isImported;
    *out = NULL;
    resolve(loader, p, sizeof p);
    if (parse(p, &tmp)) {
        sim_log(MSG_ERROR, "External loader %s not found or invalid", p);
        return;
    }
    if (!l && nreg < 32) {
        l = reg[nreg++] = calloc(1, sizeof *l);
    }
    if (!l)
        return;
    uint8_t *mem = l->info.deviceSize == tmp.info.deviceSize ? l->mem : NULL;
    if (!mem)
        free(l->mem);
    *l = tmp;
    l->info.sectors = l->sec;
    l->mem = mem;
    l->active = 1;
    sim_log(MSG_INFO, "External loader %s: 0x%08X, %d KB", l->info.deviceName, l->info.deviceStartAddress, l->info.deviceSize / 1024);
    *out = &l->info;
}

void setExternalLoaderOBL(const char *loader, externalLoader **out) { setExternalLoaderPath(loader, out, 0); }

void removeExternalLoader(const char *loader, int isImported)
{
    simLoader *l = find(loader);
    (void)isImported;
    if (l)
        l->active = 0;
}

void deselectNonExistingLoaders(int a, int b)
{
    (void)a; (void)b;
    for (int i = 0; i < nreg; i++)
        if (access(reg[i]->info.filePath, R_OK))
            reg[i]->active = 0;
}

void deleteLoaders(void)
{
    for (int i = 0; i < nreg; i++)
        reg[i]->active = 0;
}

static simLoader *mem_of(simLoader *l)          /* the simulated memory, erased, made on first use */
{
    if (l && !l->mem) {
        l->mem = malloc(l->info.deviceSize);
        memset(l->mem, 0xFF, l->info.deviceSize);
    }
    return l;
}

static simLoader *at(uint32_t a)
{
    for (int i = 0; i < nreg; i++) {
        simLoader *l = reg[i];
        if (l->active && a >= (uint32_t)l->info.deviceStartAddress && a - l->info.deviceStartAddress < (uint32_t)l->info.deviceSize)
            return mem_of(l);
    }
    return NULL;
}

uint8_t *sim_ext_at(uint32_t a, uint32_t *left)
{
    simLoader *l = at(a);
    if (!l)
        return NULL;
    *left = l->info.deviceSize - (a - l->info.deviceStartAddress);
    return l->mem + (a - l->info.deviceStartAddress);
}

/* walks the sectors of l: index i -> offset and size */
static int sector(simLoader *l, unsigned i, uint32_t *off, uint32_t *size)
{
    uint32_t o = 0;
    for (int t = 0; t < l->info.sectorsTypeNbr; t++) {
        if (i < (unsigned)l->sec[t].sectorNum) {
            *off = o + i * l->sec[t].sectorSize;
            *size = l->sec[t].sectorSize;
            return *off < (uint32_t)l->info.deviceSize ? 0 : -1;
        }
        i -= l->sec[t].sectorNum;
        o += l->sec[t].sectorNum * l->sec[t].sectorSize;
    }
    return -1;
}

int sim_ext_erase(uint32_t a, uint32_t n)
{
    simLoader *l = at(a);
    uint32_t off, size, end;
    if (!l)
        return -1;
    end = a + n - l->info.deviceStartAddress;
    for (unsigned i = 0; !sector(l, i, &off, &size); i++)
        if (off < end && off + size > a - l->info.deviceStartAddress)
            memset(l->mem + off, 0xFF, size);
    return 0;
}

int sim_ext_sector_erase(const char *loader, const unsigned *idx, unsigned n)
{
    simLoader *l = find(loader);
    uint32_t off, size;
    if (!l || !l->active || !mem_of(l)) {
        sim_log(MSG_ERROR, "External loader %s is not selected", loader);
        return -1;
    }
    sim_progress_init();
    sim_cancel = 0;                             /* a cancel stops the erase in progress, not a later one */
    for (unsigned k = 0; k < n; k++) {
        if (sector(l, idx[k], &off, &size)) {
            sim_log(MSG_ERROR, "External sector %u does not exist", idx[k]);
            return -1;
        }
        if (sim_cancelled()) {
            sim_log(MSG_WARNING, "Erase canceled");
            return -1;
        }
        memset(l->mem + off, 0xFF, size);
        sim_log(MSG_INFO, "Erasing external sector %u @0x%08X", idx[k], l->info.deviceStartAddress + off);
        sim_progress(0, (k + 1) * 100 / n);
    }
    sim_log(MSG_GREEN, "External sector erase finished: %u sector(s)", n);
    return 0;
}

int sim_ext_mass_erase(const char *loader)
{
    simLoader *l = find(loader);
    if (!l || !l->active || !mem_of(l)) {
        sim_log(MSG_ERROR, "External loader %s is not selected", loader);
        return -1;
    }
    memset(l->mem, 0xFF, l->info.deviceSize);
    sim_progress(0, 100);
    sim_log(MSG_GREEN, "Mass erase of %s achieved (%d KB)", l->info.deviceName, l->info.deviceSize / 1024);
    return 0;
}
