/*
 * Stand-in for the native programmer library, driving a simulated probe and device: firmware files (bin, Intel hex,
 * Motorola srec, ELF, TSV) parsed for real, programmed into / verified against / compared with the simulated device,
 * saved back, and the automatic modes.
 */
#include "sim.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <unistd.h>
#include <elf.h>

int sendOptionBytesCmd(const char *cmd) __attribute__((weak));

/* ---- reading files ---- */
typedef struct simFile { fileData_C f; int *orig; struct simFile *next; } simFile;   /* orig: sizes as parsed */
static simFile *opened;

static int has_ext(const char *p, const char *exts)
{
    const char *e = strrchr(p, '.');
    char buf[16];
    if (!e || strlen(e) > 8)
        return 0;
    snprintf(buf, sizeof buf, "%s.", e);
    for (char *c = buf; *c; c++)
        *c = tolower(*c);
    return strstr(exts, buf) != NULL;
}

/* appends data at addr: to the last segment when contiguous, else a new one */
static void add(fileData_C *f, uint32_t addr, const uint8_t *d, uint32_t n)
{
    segmentData_C *s = f->segmentsNbr ? &f->segments[f->segmentsNbr - 1] : NULL;
    if (!n)
        return;
    if (!s || (uint32_t)s->address + s->size != addr) {
        f->segments = realloc(f->segments, (f->segmentsNbr + 1) * sizeof *s);
        s = &f->segments[f->segmentsNbr++];
        *s = (segmentData_C){(int)addr, 0, NULL};
    }
    s->data = realloc(s->data, s->size + n);
    memcpy(s->data + s->size, d, n);
    s->size += n;
}

static int hexbyte(const char *p) { unsigned v; return sscanf(p, "%2x", &v) == 1 && isxdigit(p[0]) && isxdigit(p[1]) ? (int)v : -1; }

static int parse_hex(fileData_C *f, char *t)
{
    uint32_t base = 0;
    int line = 0;
    for (char *l = strtok(t, "\r\n"); l; l = strtok(NULL, "\r\n")) {
        uint8_t b[262];
        int n, sum = 0;
        line++;
        while (isspace((unsigned char)*l)) l++;
        if (!*l) continue;
        if (*l != ':' || (n = hexbyte(l + 1)) < 0 || (int)strlen(l) < 11 + 2 * n)
            return line;
        for (int i = 0; i < n + 5; i++) {
            int v = hexbyte(l + 1 + 2 * i);
            if (v < 0) return line;
            sum += b[i] = v;
        }
        if (sum & 0xFF)
            return line;
        uint32_t off = b[1] << 8 | b[2];
        switch (b[3]) {
        case 0: add(f, base + off, b + 4, n); break;
        case 1: return 0;
        case 2: base = (b[4] << 8 | b[5]) << 4; break;
        case 4: base = (uint32_t)(b[4] << 8 | b[5]) << 16; break;
        }
    }
    return 0;
}

static int parse_srec(fileData_C *f, char *t)
{
    int line = 0;
    for (char *l = strtok(t, "\r\n"); l; l = strtok(NULL, "\r\n")) {
        uint8_t b[260];
        int n, sum = 0, al;
        line++;
        while (isspace((unsigned char)*l)) l++;
        if (!*l) continue;
        if (l[0] != 'S' || !isdigit((unsigned char)l[1]) || (n = hexbyte(l + 2)) < 0 || (int)strlen(l) < 4 + 2 * n)
            return line;
        for (int i = 0; i < n; i++) {
            int v = hexbyte(l + 4 + 2 * i);
            if (v < 0) return line;
            sum += b[i] = v;
        }
        if (((sum + n) & 0xFF) != 0xFF)
            return line;
        al = l[1] == '1' ? 2 : l[1] == '2' ? 3 : l[1] == '3' ? 4 : 0;
        if (al) {
            uint32_t a = 0;
            for (int i = 0; i < al; i++) a = a << 8 | b[i];
            add(f, a, b + al, n - al - 1);
        }
    }
    return 0;
}

static int parse_elf(fileData_C *f, const uint8_t *b, long n)
{
    const Elf32_Ehdr *h = (const void *)b;
    if (n < (long)sizeof *h || h->e_ident[EI_CLASS] != ELFCLASS32 || h->e_ident[EI_DATA] != ELFDATA2LSB)
        return 1;
    for (int i = 0; i < h->e_phnum; i++) {
        const Elf32_Phdr *p = (const void *)(b + h->e_phoff + i * h->e_phentsize);
        if ((const uint8_t *)(p + 1) > b + n || p->p_offset + p->p_filesz > (unsigned long)n)
            return 1;
        if (p->p_type == PT_LOAD && p->p_filesz)
            add(f, p->p_paddr, b + p->p_offset, p->p_filesz);
    }
    return !f->segmentsNbr;
}

static int by_addr(const void *a, const void *b)
{
    uint32_t x = ((const segmentData_C *)a)->address, y = ((const segmentData_C *)b)->address;
    return x < y ? -1 : x > y;
}

/* bin files are placed at the device's flash (0x08000000 when not connected) */
fileData_C *sim_file_open(const char *path)
{
    long n;
    uint8_t *b = (uint8_t *)sim_read_file(path, &n);
    simFile *sf;
    int err = 0;
    if (!b) {
        sim_log(MSG_ERROR, "Cannot open file %s", path);
        return NULL;
    }
    sf = calloc(1, sizeof *sf);
    fileData_C *f = &sf->f;
    if (n > 4 && !memcmp(b, ELFMAG, 4))
        f->fileType = FT_ELF, err = parse_elf(f, b, n);
    else if (has_ext(path, ".hex.ihex.ihx.a43.a90."))
        f->fileType = FT_HEX, err = parse_hex(f, (char *)b);
    else if (has_ext(path, ".srec.s19.s28.s37.mot.sx."))
        f->fileType = FT_SREC, err = parse_srec(f, (char *)b);
    else if (has_ext(path, ".elf.axf.out."))
        f->fileType = FT_ELF, err = 1;
    else {
        f->fileType = FT_BIN;
        add(f, sim && sim->dev->flashKB ? sim->dev->flashBase : 0x08000000, b, n);
    }
    free(b);
    if (!err && !f->segmentsNbr)
        err = -1;
    if (err) {
        sim_log(MSG_ERROR, err > 0 ? "File %s is corrupted (line/record %d)" : "File %s holds no data", path, err);
        sim_file_free(f);
        return NULL;
    }
    qsort(f->segments, f->segmentsNbr, sizeof *f->segments, by_addr);
    sf->orig = malloc(f->segmentsNbr * sizeof(int));
    for (int i = 0; i < f->segmentsNbr; i++)
        sf->orig[i] = f->segments[i].size;
    sf->next = opened;
    opened = sf;
    return f;
}

static void release(fileData_C *f)            /* unlinks f and frees what it holds */
{
    for (simFile **p = &opened; *p; p = &(*p)->next)
        if (&(*p)->f == f) {
            *p = (*p)->next;
            break;
        }
    for (int i = 0; i < f->segmentsNbr; i++)
        free(f->segments[i].data);
    free(f->segments);
    free(((simFile *)f)->orig);
    f->segmentsNbr = 0;
    f->segments = NULL;
}

void sim_file_free(fileData_C *f)
{
    if (f)
        release(f), free(f);
}

/* ---- TSV (MPU flash layouts) ---- */
static tsvData_C *tsv_open(const char *path)
{
    long n;
    char *t = sim_read_file(path, &n), *save;
    if (!t) {
        sim_log(MSG_ERROR, "Cannot open file %s", path);
        return NULL;
    }
    tsvData_C *v = calloc(1, sizeof *v);
    v->fileType = FT_TSV;
    v->TSV_Filtered = malloc(n + 1);
    v->TSV_Filtered[0] = 0;
    for (char *l = strtok_r(t, "\r\n", &save); l; l = strtok_r(NULL, "\r\n", &save)) {
        char *f[7] = {0}, *s2;
        int k = 0;
        if (*l == '#' || !*l)
            continue;
        strcat(strcat(v->TSV_Filtered, l), "\n");
        for (char *c = strtok_r(l, "\t", &s2); c && k < 7; c = strtok_r(NULL, "\t", &s2))
            f[k++] = c;
        if (k < 7)
            continue;
        v->Partitions = realloc(v->Partitions, (v->partitionsNbr + 1) * sizeof(partition_C));
        v->Partitions[v->partitionsNbr++] = (partition_C){strdup(f[0]), (int)strtol(f[1], NULL, 0), strdup(f[2]), strdup(f[3]),
                                                          strdup(f[4]), strdup(f[5]), strdup(f[6])};
    }
    v->filteredSize = strlen(v->TSV_Filtered);
    free(t);
    return v;
}

static void tsv_free(tsvData_C *v)
{
    for (int i = 0; i < v->partitionsNbr; i++) {
        partition_C *p = &v->Partitions[i];
        free(p->opt); free(p->partName); free(p->partType); free(p->partIp); free(p->offset); free(p->binary);
    }
    free(v->Partitions);
    free(v->TSV_Filtered);
    free(v);
}

static struct { char name[32]; int id, size; } parts[64][16];
static int nparts[64];

int sim_mpu_parts(int dev, partitionInfo *out, int max)
{
    int n = 0;
    for (int i = 0; i < nparts[dev] && n < max - 1; i++, n++)
        out[n] = (partitionInfo){parts[dev][i].name, parts[dev][i].id, parts[dev][i].size, "B", "RW"};
    if (sim_devices[dev].otpWords)
        out[n++] = (partitionInfo){"OTP", 0xF2, sim_devices[dev].otpWords * 4, "B", "RW"};
    return n;
}

/* programs every partition whose option holds P: its binary is taken from binDir (else the TSV's folder) */
static int tsv_download(const char *path, const char *binDir)
{
    tsvData_C *v = tsv_open(path);
    char dir[1024];
    int r = 0;
    if (!v)
        return -1;
    if (binDir && *binDir)
        snprintf(dir, sizeof dir, "%s", binDir);
    else {
        snprintf(dir, sizeof dir, "%s", path);
        *(strrchr(dir, '/') ? strrchr(dir, '/') : dir) = 0;
    }
    nparts[sim->index] = 0;
    sim_progress_init();
    for (int i = 0; i < v->partitionsNbr && !r; i++) {
        partition_C *p = &v->Partitions[i];
        char bin[2048];
        long n = 0;
        uint8_t *d;
        if (!strchr(p->opt, 'P') || !strcasecmp(p->binary, "none"))
            continue;
        snprintf(bin, sizeof bin, "%s%s%s", *p->binary == '/' ? "" : dir, *p->binary == '/' || !*dir ? "" : "/", p->binary);
        if (!(d = (uint8_t *)sim_read_file(bin, &n))) {
            sim_log(MSG_ERROR, "Partition %s: cannot open %s", p->partName, bin);
            r = -1;
        } else if (sim_cancelled()) {
            sim_log(MSG_WARNING, "Download canceled");
            r = -1;
        } else {
            int k = nparts[sim->index] < 16 ? nparts[sim->index]++ : 15;
            snprintf(parts[sim->index][k].name, 32, "%s", p->partName);
            parts[sim->index][k].id = p->phaseID;
            parts[sim->index][k].size = n;
            sim_log(MSG_INFO, "Partition %s (0x%02X, %s at %s): %ld bytes from %s", p->partName, p->phaseID, p->partIp, p->offset, n, bin);
            sim_progress(1, (i + 1) * 100 / v->partitionsNbr);
        }
        free(d);
    }
    tsv_free(v);
    if (!r)
        sim_log(MSG_GREEN, "Flashing service completed successfully");
    return r;
}

void *fileOpen(const wchar_t *path)
{
    char *p = sim_utf8(path);
    void *r = has_ext(p, ".tsv.") ? (void *)tsv_open(p) : (void *)sim_file_open(p);
    if (r)
        sim_log(MSG_VERB1, "Opened %s", p);
    free(p);
    return r;
}

/* JNA reads the struct back after the call: the emptied shell is freed on the next call */
void freeFileData(fileData_C *f)
{
    static void *shell;
    free(shell);
    shell = NULL;
    if (!f)
        return;
    if (f->fileType == FT_TSV) {
        tsvData_C *v = (tsvData_C *)f, *t = malloc(sizeof *t);
        *t = *v;
        memset(v, 0, sizeof *v);
        v->fileType = FT_TSV;
        tsv_free(t);
        shell = v;
        return;
    }
    release(f);
    shell = f;
}

/* ---- writing files ---- */
static int seg_size(const fileData_C *f, int i)          /* bounded by what was parsed (the GUI may enlarge it) */
{
    for (simFile *s = opened; s; s = s->next)
        if (&s->f == f && i < s->f.segmentsNbr && f->segments[i].size > s->orig[i])
            return s->orig[i];
    return f->segments[i].size;
}

static void hex_rec(FILE *o, int type, uint32_t off, const uint8_t *d, int n)
{
    int sum = n + (off >> 8 & 0xFF) + (off & 0xFF) + type;
    fprintf(o, ":%02X%04X%02X", n, off & 0xFFFF, type);
    for (int i = 0; i < n; i++)
        fprintf(o, "%02X", d[i]), sum += d[i];
    fprintf(o, "%02X\n", -sum & 0xFF);
}

static void srec_rec(FILE *o, char t, int al, uint32_t a, const uint8_t *d, int n)
{
    int sum = n + al + 1;
    fprintf(o, "S%c%02X", t, n + al + 1);
    for (int i = al - 1; i >= 0; i--)
        fprintf(o, "%02X", a >> 8 * i & 0xFF), sum += a >> 8 * i & 0xFF;
    for (int i = 0; i < n; i++)
        fprintf(o, "%02X", d[i]), sum += d[i];
    fprintf(o, "%02X\n", ~sum & 0xFF);
}

/* writes segments (address, data, size) by the extension: .hex, .srec/.s19, else raw binary (gaps 0xFF) */
static int write_file(const char *path, const fileData_C *f)
{
    FILE *o = fopen(path, "wb");
    int hex = has_ext(path, ".hex.ihex."), srec = has_ext(path, ".srec.s19.s28.s37.mot.");
    if (!o) {
        sim_log(MSG_ERROR, "Cannot write file %s", path);
        return -1;
    }
    if (srec) {
        const char *b = strrchr(path, '/') ? strrchr(path, '/') + 1 : path;
        srec_rec(o, '0', 2, 0, (const uint8_t *)b, strlen(b) > 60 ? 60 : strlen(b));
    }
    uint32_t hi = 0xFFFFFFFF, first = f->segments[0].address, pos = first;
    for (int s = 0; s < f->segmentsNbr; s++) {
        uint32_t a = f->segments[s].address, n = seg_size(f, s);
        const uint8_t *d = f->segments[s].data;
        if (!hex && !srec) {
            for (; pos < a && a > first; pos++)
                fputc(0xFF, o);
            if (a >= pos) fwrite(d, 1, n, o), pos = a + n;
            continue;
        }
        for (uint32_t i = 0; i < n;) {
            uint32_t k = n - i < 16 ? n - i : 16, x = a + i;
            if (hex) {
                if (x >> 16 != hi) {
                    uint8_t h[2] = {x >> 24, x >> 16};
                    hex_rec(o, 4, 0, h, 2);
                    hi = x >> 16;
                }
                if ((x & 0xFFFF) + k > 0x10000)
                    k = 0x10000 - (x & 0xFFFF);
                hex_rec(o, 0, x, d + i, k);
            } else
                srec_rec(o, '3', 4, x, d + i, k);
            i += k;
        }
    }
    if (hex)
        fprintf(o, ":00000001FF\n");
    if (srec)
        srec_rec(o, '7', 4, first, NULL, 0);
    fclose(o);
    sim_log(MSG_GREEN, "File saved: %s", path);
    return 0;
}

int saveFileToFile(fileData_C *f, const wchar_t *path)
{
    char *p = sim_utf8(path);
    int r = f && f->fileType != FT_TSV && f->segmentsNbr ? write_file(p, f) : -1;
    if (r && f && f->fileType == FT_TSV)
        sim_log(MSG_ERROR, "TSV files cannot be saved");
    free(p);
    return r;
}

int saveMemoryToFile(unsigned addr, unsigned size, const wchar_t *path)
{
    unsigned char *d;
    char *p = sim_utf8(path);
    int r = readMemory(addr, &d, size);
    if (!r) {
        segmentData_C s = {(int)addr, (int)size, d};
        fileData_C f = {FT_BIN, 1, &s};
        r = write_file(p, &f);
    }
    free(d);
    free(p);
    return r;
}

/* ---- program, verify, compare ---- */
static uint32_t seg_addr(const fileData_C *f, int i, uint32_t address)
{
    return f->fileType == FT_BIN && address != 0xBAD00001 ? address : (uint32_t)f->segments[i].address;
}

static int compare_mem(const fileData_C *f, uint32_t address, int phase)
{
    uint64_t total = 0, done = 0;
    for (int s = 0; s < f->segmentsNbr; s++)
        total += f->segments[s].size;
    for (int s = 0; s < f->segmentsNbr; s++) {
        uint32_t a = seg_addr(f, s, address), n = seg_size(f, s);
        uint8_t *m = malloc(n + 1);
        sim_read(a, m, n);
        for (uint32_t i = 0; i < n; i++)
            if (m[i] != f->segments[s].data[i]) {
                sim_log(MSG_ERROR, "Verification failed at address 0x%08X: expected 0x%02X, read 0x%02X", a + i, f->segments[s].data[i], m[i]);
                free(m);
                return -1;
            }
        free(m);
        done += n;
        sim_progress(phase, (int)(done * 100 / (total ? total : 1)));
    }
    return 0;
}

int verify(fileData_C *f, int address)
{
    if (sim_need())
        return -1;
    if (!f || f->fileType == FT_TSV || !f->segmentsNbr) {
        sim_log(MSG_ERROR, "Verify: no data to compare");
        return -1;
    }
    sim_progress_init();
    for (int s = 0; s < f->segmentsNbr; s++)
        if (sim_rdp() && sim_in_flash(seg_addr(f, s, address), 1)) {
            sim_log(MSG_ERROR, "Verify: read-out protection is active");
            return -1;
        }
    if (compare_mem(f, address, 2))
        return -1;
    sim_log(MSG_GREEN, "Verify: memory content matches the file");
    return 0;
}

static char mem_type[32], int_size[24], ext_size[24];
const char *getMemoryType(void) { return mem_type; }
const char *getInternalFlashSize(void) { return int_size; }
const char *getExternalFlashSize(void) { return ext_size; }
const char *getExternalFlashType(void) { return *ext_size ? "NOR" : ""; }

static int program(fileData_C *f, uint32_t address, int skipErase, int doVerify)
{
    const simDevice *d = sim->dev;
    uint64_t total = 0, done = 0, inFlash = 0, inExt = 0;
    if (f->fileType == FT_BIN && address == 0xBAD00001)
        address = d->flashKB ? d->flashBase : d->ramBase;
    if (f->fileType == FT_BIN && (d->flags & DEV_MPU) && !address)
        address = d->ramBase;
    for (int s = 0; s < f->segmentsNbr; s++) {
        uint32_t a = seg_addr(f, s, address), n = f->segments[s].size, left;
        total += n;
        if (sim_in_flash(a, n))
            inFlash += n;
        else if (sim_ext_at(a, &left) && left >= n)
            inExt += n;
        else if (a < d->ramBase || a - d->ramBase + (uint64_t)n > d->ramKB * 1024u) {
            sim_log(MSG_ERROR, "Data at 0x%08X (%u bytes) is outside the device memory", a, n);
            return -1;
        }
        if (sim_rdp() && sim_in_flash(a, n)) {
            sim_log(MSG_ERROR, "Download refused: read-out protection is active");
            return -1;
        }
    }
    sim_progress_init();
    if (!skipErase) {
        for (int s = 0; s < f->segmentsNbr; s++) {
            uint32_t a = seg_addr(f, s, address);
            if (!sim_erase(a, f->segments[s].size))
                sim_log(MSG_INFO, "Erasing memory corresponding to segment %d: 0x%08X, %d bytes", s, a, f->segments[s].size);
            sim_progress(0, (s + 1) * 100 / f->segmentsNbr);
        }
    }
    sim_log(MSG_INFO, "Download in progress:");
    for (int s = 0; s < f->segmentsNbr; s++) {
        uint32_t a = seg_addr(f, s, address), n = f->segments[s].size, left;
        int nvm = sim_in_flash(a, n) || sim_ext_at(a, &left);
        for (uint32_t i = 0; i < n; i += 4096) {
            uint32_t k = n - i < 4096 ? n - i : 4096;
            uint8_t buf[4096];
            if (sim_cancelled()) {
                sim_log(MSG_WARNING, "Download canceled at 0x%08X", a + i);
                return -1;
            }
            memcpy(buf, f->segments[s].data + i, k);
            if (nvm) {                                  /* flash programming only clears bits */
                uint8_t old[4096];
                sim_read(a + i, old, k);
                for (uint32_t j = 0; j < k; j++)
                    buf[j] &= old[j];
            }
            sim_write(a + i, buf, k);
            done += k;
            sim_progress(1, (int)(done * 100 / (total ? total : 1)));
            usleep(1000);
        }
    }
    snprintf(mem_type, sizeof mem_type, "%s", inExt ? "External Flash" : inFlash ? "Internal Flash" : "RAM");
    snprintf(int_size, sizeof int_size, "%llu", (unsigned long long)inFlash);
    snprintf(ext_size, sizeof ext_size, inExt ? "%llu" : "", (unsigned long long)inExt);
    sim_log(MSG_GREEN, "File download complete: %llu bytes in %d segment(s)", (unsigned long long)total, f->segmentsNbr);
    if (doVerify) {
        sim_log(MSG_INFO, "Read progress:");
        if (compare_mem(f, address, 2)) {
            sim_log(MSG_ERROR, "Download verification failed");
            return -1;
        }
        sim_log(MSG_GREEN, "Download verified successfully");
    }
    return 0;
}

int downloadFile(const wchar_t *path, unsigned address, unsigned skipErase, unsigned doVerify, const wchar_t *binPath)
{
    char *p = sim_utf8(path), *bp = sim_utf8(binPath);
    fileData_C *f;
    int r = -1;
    *mem_type = *int_size = *ext_size = 0;
    if (!sim_need()) {
        sim_log(MSG_INFO, "Memory programming: %s", p);
        if (has_ext(p, ".tsv."))
            r = tsv_download(p, bp);
        else if ((f = sim_file_open(p))) {
            r = program(f, address, skipErase, doVerify);
            sim_file_free(f);
        }
    }
    free(p);
    free(bp);
    return r;
}

/* core runs from address (0xBAD00001 or an erased vector: from the reset vector) */
int execute(unsigned address)
{
    if (sim_need())
        return -1;
    sim_core_reset(sim);
    if (address != 0xBAD00001 && address != 0xFFFFFFFF)
        sim->core[15] = address & ~1u;
    sim->coreState = 0;
    sim_log(MSG_GREEN, "Start operation achieved: running from 0x%08X", sim->core[15]);
    return 0;
}

/* flat image from the lowest to the highest address, gaps 0xFF */
static uint8_t *flatten(const fileData_C *f, uint32_t *base, uint32_t *n)
{
    uint32_t end = 0;
    *base = f->segments[0].address;
    for (int i = 0; i < f->segmentsNbr; i++)
        if ((uint32_t)f->segments[i].address + f->segments[i].size > end)
            end = f->segments[i].address + f->segments[i].size;
    *n = end - *base;
    uint8_t *d = malloc(*n + 1);
    memset(d, 0xFF, *n);
    for (int i = 0; i < f->segmentsNbr; i++)
        memcpy(d + (f->segments[i].address - *base), f->segments[i].data, f->segments[i].size);
    return d;
}

/* units of width/8 bytes that differ; row = 1-based 16-byte row, column = 1-based unit in the row */
static int diff(differentDataValues **out, const uint8_t *x, uint32_t nx, const uint8_t *y, uint32_t ny, uint32_t base, int width)
{
    static differentDataValues *res;
    int u = width == 32 ? 4 : width == 16 ? 2 : 1, cnt = 0;
    uint32_t n = nx > ny ? nx : ny;
    free(res);
    res = NULL;
    for (uint32_t i = 0; i < n; i += u) {
        int d = 0;
        for (int j = 0; j < u && i + j < n; j++)
            d |= i + j >= nx || i + j >= ny || x[i + j] != y[i + j];
        if (!d)
            continue;
        if (!(cnt & 1023))
            res = realloc(res, (cnt + 1024) * sizeof *res);
        res[cnt++] = (differentDataValues){(int)(base + i), (int)(i % 16 / u + 1), (int)(i / 16 + 1)};
    }
    *out = res;
    sim_log(cnt ? MSG_WARNING : MSG_GREEN, cnt ? "Comparison: %d difference(s) found" : "Comparison: no difference found", cnt);
    return cnt;
}

int compareTwoFiles(differentDataValues **out, const char *f1, const char *f2, int width)
{
    fileData_C *a = sim_file_open(f1), *b = a ? sim_file_open(f2) : NULL;
    uint32_t ba, na, bb, nb;
    int r = 0;
    *out = NULL;
    if (a && b) {
        uint8_t *x = flatten(a, &ba, &na), *y = flatten(b, &bb, &nb);
        r = diff(out, x, na, y, nb, ba, width);
        free(x);
        free(y);
    }
    sim_file_free(a);
    sim_file_free(b);
    return r;
}

int compareFlashWithFile(differentDataValues **out, const char *file, const char *startAddr, int width)
{
    fileData_C *f;
    uint32_t base, n;
    int r;
    *out = NULL;
    if (sim_need() || !(f = sim_file_open(file)))
        return -1;
    uint8_t *x = flatten(f, &base, &n), *m;
    if (f->fileType == FT_BIN && startAddr && *startAddr)
        base = strtoul(startAddr, NULL, 0);
    r = readMemory(base, &m, n) ? -1 : diff(out, m, n, x, n, base, width);
    free(m);
    free(x);
    sim_file_free(f);
    return r;
}

/* ---- automatic modes: one device per pass until the cancel word is set ---- */
extern int sim_auto_dev;
static void auto_mode(const wchar_t *path, unsigned addr, int skipErase, int doVerify, int fullErase, const char *ob, int run,
                      int sn, unsigned snAddr, int snSize, const unsigned char *snInit)
{
    char *p = sim_utf8(path);
    simState *keep = sim;
    int keepItf = sim_itf, dev = sim ? sim->index : sim_auto_dev;
    uint8_t serial[66] = {0};
    if (snSize > 66)
        snSize = 66;
    if (sn && snInit && snSize > 0)
        memcpy(serial, snInit, snSize);
    if (dev < 0) {
        sim_log(MSG_ERROR, "Automatic mode: no interface");
        free(p);
        return;
    }
    sim_cancel = 0;
    for (int pass = 1; !sim_cancelled(); pass++) {
        int r = 0;
        sim = sim_state(dev);
        sim_log(MSG_TITLE, "Automatic mode: device %d (0x%03X)", pass, (unsigned short)sim->dev->id);
        if (fullErase && !sim_rdp()) {
            sim_mass_erase();
            sim_log(MSG_INFO, "Mass erase done");
        }
        if (*p) {
            fileData_C *f = has_ext(p, ".tsv.") ? NULL : sim_file_open(p);
            r = has_ext(p, ".tsv.") ? tsv_download(p, "") : f ? program(f, addr, skipErase || fullErase, doVerify) : -1;
            sim_file_free(f);
        }
        if (!r && sn && snSize > 0) {
            sim_write(snAddr, serial, snSize);
            sim_log(MSG_INFO, "Serial number written at 0x%08X (%d bytes)", snAddr, snSize);
            for (int i = 0; i < snSize && !++serial[i]; i++)
                ;
        }
        if (!r && ob && *ob)
            r = sendOptionBytesCmd ? sendOptionBytesCmd(ob) : -1;
        if (!r && run)
            execute(0xBAD00001);
        sim_log(r ? MSG_ERROR : MSG_GREEN, r ? "Automatic mode: device %d failed" : "Automatic mode: device %d done", pass);
        sim_log(MSG_INFO, "Waiting for the next device...");
        for (int t = 0; t < 40 && !sim_cancelled(); t++)
            usleep(50000);
    }
    sim_log(MSG_WARNING, "Automatic mode stopped");
    sim = keep;
    sim_itf = keepItf;
    free(p);
}

void automaticMode(const wchar_t *path, unsigned addr, int skipErase, int doVerify, int fullErase, const char *ob, int run)
{
    auto_mode(path, addr, skipErase, doVerify, fullErase, ob, run, 0, 0, 0, NULL);
}

void serialNumberingAutomaticMode(const wchar_t *path, unsigned addr, int skipErase, int doVerify, int fullErase, const char *ob,
                                  int run, int enableSN, unsigned snAddr, int snSize, const unsigned char *snInit)
{
    auto_mode(path, addr, skipErase, doVerify, fullErase, ob, run, enableSN, snAddr, snSize, snInit);
}
