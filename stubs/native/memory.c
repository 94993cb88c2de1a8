/*
 * Stand-in for the native programmer library, driving a simulated probe and device: memory access (read, edit), flash
 * structure, sector and mass erase, fill, blank check and checksums.
 */
#include "sim.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

int sim_ext_sector_erase(const char *loader, const unsigned *idx, unsigned n);   /* loaders.c */
int sim_ext_mass_erase(const char *loader);

/* flash is not readable by the debug port nor the bootloaders under RDP level 1 */
static int protected(uint32_t a, uint32_t n)
{
    if (sim_rdp() && sim->dev->flashKB && a < sim->dev->flashBase + sim->dev->flashKB * 1024u && a + n > sim->dev->flashBase) {
        sim_log(MSG_ERROR, "Cannot access flash at 0x%08X: read-out protection is active", a);
        return 1;
    }
    return 0;
}

/* *data always set (zeros on error); 0 = ok */
int readMemory(unsigned addr, unsigned char **data, unsigned size)
{
    *data = calloc(size + 1, 1);
    if (sim_need() || protected(addr, size))
        return -1;
    sim_read(addr, *data, size);
    sim_log(MSG_VERB2, "Read %u bytes at 0x%08X", size, addr);
    return 0;
}

int freeLibraryMemory(void *p) { free(p); return 0; }

/* write as if the sector was erased and programmed around the data */
int editSector(unsigned addr, const unsigned char *data, unsigned size)
{
    if (sim_need() || protected(addr, size))
        return -1;
    sim_write(addr, data, size);
    sim_log(MSG_VERB1, "Wrote %u bytes at 0x%08X", size, addr);
    return 0;
}

int getStorageStructure(storageStructure **out)
{
    static storageStructure st;
    static deviceBank banks[4];
    static bankSector *secs;
    *out = &st;
    st.banksNumber = 0;
    st.banks = banks;
    if (sim_need() || !sim->dev->flashKB)
        return -1;
    const simDevice *d = sim->dev;
    int per = d->flashKB / d->banks / d->sectorKB, idx = 0;
    free(secs);
    secs = malloc(per * d->banks * sizeof *secs);
    for (int b = 0; b < d->banks; b++) {
        banks[b].sectorsNumber = per;
        banks[b].sectors = secs + b * per;
        for (int k = 0; k < per; k++, idx++)
            secs[idx] = (bankSector){idx, d->sectorKB * 1024, d->flashBase + idx * d->sectorKB * 1024};
    }
    st.banksNumber = d->banks;
    return 0;
}

int sectorErase(unsigned *idx, unsigned n, const char *flashName)
{
    if (sim_need())
        return -1;
    if (flashName && *flashName)
        return sim_ext_sector_erase(flashName, idx, n);
    const simDevice *d = sim->dev;
    unsigned total = d->sectorKB ? d->flashKB / d->sectorKB : 0, ss = d->sectorKB * 1024;
    sim_progress_init();
    sim_cancel = 0;                             /* a cancel stops the erase in progress, not a later one */
    for (unsigned k = 0; k < n; k++) {
        unsigned s = idx[k] >= 0xFF00 ? idx[k] - 0xFF00 : idx[k];
        if (s >= total) {
            sim_log(MSG_ERROR, "Sector %u does not exist (the flash has %u sectors)", s, total);
            return -1;
        }
        if (sim_rdp()) {
            sim_log(MSG_ERROR, "Sector erase refused: read-out protection is active");
            return -1;
        }
        if (sim_cancelled()) {
            sim_log(MSG_WARNING, "Erase canceled");
            return -1;
        }
        memset(sim->flash + s * ss, 0xFF, ss);
        sim_log(MSG_INFO, "Erasing sector %u @0x%08X (%u KB)", s, d->flashBase + s * ss, ss / 1024);
        sim_progress(0, (k + 1) * 100 / n);
        usleep(2000);
    }
    sim_log(MSG_GREEN, "Sector erase finished: %u sector(s)", n);
    return 0;
}

int massErase(const char *flashName)
{
    if (sim_need())
        return -1;
    if (flashName && *flashName)
        return sim_ext_mass_erase(flashName);
    if (!sim->dev->flashKB) {
        sim_log(MSG_ERROR, "Mass erase: this device has no internal flash");
        return -1;
    }
    if (sim_rdp()) {
        sim_log(MSG_ERROR, "Mass erase refused: read-out protection is active");
        return -1;
    }
    sim_progress_init();
    sim_mass_erase();
    sim_progress(0, 100);
    sim_log(MSG_GREEN, "Mass erase successfully achieved (%d KB)", sim->dev->flashKB);
    return 0;
}

/* mode names the data width: "8"/"16"/"32" or byte/half-word/word */
int fillMemory(const char *start, const char *size, const char *byteVal, const char *mode)
{
    if (sim_need())
        return -1;
    if (!start || !size || !byteVal || !*start || !*size || !*byteVal) {
        sim_log(MSG_ERROR, "Fill memory: missing parameter");
        return -1;
    }
    uint32_t a = strtoul(start, NULL, 0), n = strtoul(size, NULL, 0), v = strtoul(byteVal, NULL, 0);
    int w = mode && (strstr(mode, "32") || (strstr(mode, "ord") && !strstr(mode, "alf"))) ? 4
          : mode && (strstr(mode, "16") || strstr(mode, "alf")) ? 2 : 1;
    if (!n || protected(a, n))
        return -1;
    uint8_t *buf = malloc(n);
    for (uint32_t i = 0; i < n; i++)
        buf[i] = v >> (8 * (i % w));
    sim_write(a, buf, n);
    free(buf);
    sim_progress(1, 100);
    sim_log(MSG_GREEN, "Memory filled: %u bytes at 0x%08X with 0x%0*X", n, a, 2 * w, w == 4 ? v : v & ((1u << 8 * w) - 1));
    return 0;
}

/* 0 = the internal flash is blank, 1 = not blank, -1 = error */
int checkBlank(void)
{
    if (sim_need() || protected(sim->dev->flashBase, 1))
        return -1;
    uint32_t n = sim->dev->flashKB * 1024u;
    for (uint32_t i = 0; i < n; i++)
        if (sim->flash[i] != 0xFF) {
            sim_log(MSG_WARNING, "Flash memory is not blank: first programmed byte at 0x%08X (0x%02X)", sim->dev->flashBase + i, sim->flash[i]);
            return 1;
        }
    sim_log(MSG_GREEN, "Flash memory is blank (%u bytes from 0x%08X)", n, sim->dev->flashBase);
    return 0;
}

/* checksum = 32-bit sum of the bytes */
int getCheckSum(const unsigned char *d, int len, unsigned *out)
{
    unsigned s = 0;
    for (int i = 0; i < len; i++)
        s += d[i];
    *out = s;
    return 0;
}

int getFlashChecksum(unsigned addr, unsigned size, unsigned *out)
{
    unsigned char *d;
    *out = 0;
    if (readMemory(addr, &d, size)) {
        free(d);
        return -1;
    }
    getCheckSum(d, size, out);
    free(d);
    sim_log(MSG_GREEN, "Checksum of %u bytes at 0x%08X: 0x%08X", size, addr, *out);
    return 0;
}
