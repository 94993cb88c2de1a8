/*
 * Stand-in for the native programmer library, driving a simulated probe and device: serial wire viewer. swvConfig
 * programs the trace registers of the register map (DEMCR.TRCENA, ITM_TCR, ITM_TER for the stimulus port, the TPIU
 * prescaler of a 2 MHz SWO); what reaches an enabled ITM stimulus port (the non-zero bytes written to it, in order) is
 * received as printf text by swvGetPrintfData and appended to the SWV log file. The simulated firmware prints too:
 * while the core runs, a numbered line to stimulus port 0 every 100 ms, coloured in turn red, green, yellow (ANSI codes).
 */
#include "sim.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define ITM_STIM 0xE0000000u
#define ITM_TER 0xE0000E00u
#define ITM_TCR 0xE0000E80u
#define DEMCR 0xE000EDFCu
#define SWO_HZ 2000000.0

static char pend[8192];
static int npend, receiving;
static FILE *logf;

void sim_itm_poll(void)
{
    uint32_t ter;
    if (!sim || !(*sim_reg(DEMCR) >> 24 & 1) || !(*sim_reg(ITM_TCR) & 1))
        return;
    ter = *sim_reg(ITM_TER);
    for (int p = 0; p < 32; p++)
        if (ter >> p & 1) {
            uint32_t *c = sim_reg(ITM_STIM + 4 * p);
            for (uint32_t v = *c; v; v >>= 8)
                if (v & 0xFF && receiving && npend < (int)sizeof pend)
                    pend[npend++] = v;
            *c = 0;
        }
}

/* 1 supported, 0 not (no ITM on Cortex-M0+ and on the MPU, only over ST-LINK), -1 no device */
int swvIsSupported(void)
{
    if (!sim)
        return -1;
    return sim_itf == ITF_STLINK && !strstr(sim->dev->cpu, "M0") && !(sim->dev->flags & DEV_MPU);
}

/* 1 success, 0 bad parameter, 2 access port error, 3 frequency error, 4 low power (core sleeping) */
int swvConfig(double coreHz, int port, void *redirect)
{
    uint32_t presc;
    (void)redirect;
    if (coreHz <= 0 || port < 0 || port > 31)
        return 0;
    if (swvIsSupported() != 1)
        return 2;
    if (coreHz < SWO_HZ || coreHz > 1e9) {
        sim_log(MSG_ERROR, "SWV: a core clock of %.0f Hz cannot give the %.0f Hz SWO clock", coreHz, SWO_HZ);
        return 3;
    }
    if (sim->coreState == 4)
        return 4;
    presc = (uint32_t)(coreHz / SWO_HZ) - 1;
    *sim_reg(DEMCR) |= 1u << 24;
    *sim_reg(ITM_TCR) = 1u << 16 | 1u << 3 | 1u << 2 | 1;   /* trace bus ID 1, SWO, sync, ITM enabled */
    *sim_reg(ITM_TER) = 1u << port;
    *sim_reg(0xE0040010) = presc;                           /* TPIU_ACPR */
    *sim_reg(0xE00400F0) = 2;                               /* TPIU_SPPR: NRZ */
    *sim_reg(ITM_STIM + 4 * port) = 0;
    npend = 0;
    receiving = 1;
    sim_log(MSG_INFO, "SWV configured: core clock %.0f Hz, SWO %.0f Hz (prescaler %u), stimulus port %d", coreHz,
            coreHz / (presc + 1), presc + 1, port);
    return 1;
}

static void firmware_printf(void)
{
    static struct timespec last;
    static unsigned n;
    struct timespec t;
    char line[64];
    clock_gettime(CLOCK_MONOTONIC, &t);
    if (!sim || sim->coreState || (t.tv_sec - last.tv_sec) * 1000 + (t.tv_nsec - last.tv_nsec) / 1000000 < 100)
        return;
    last = t;
    snprintf(line, sizeof line, "\033[3%um[%u] Hello from the target\033[0m\n", 1 + n % 3, n);
    n++;
    for (char *p = line; *p; p++) {
        *sim_reg(ITM_STIM) = (uint8_t)*p;
        sim_itm_poll();
    }
}

/* 2 with *data = the received text, 0 when nothing came */
int swvGetPrintfData(char **data, int *msgs)
{
    static char out[4096];
    int n;
    if (msgs)
        *msgs = 0;
    firmware_printf();
    sim_itm_poll();
    if (!receiving || !npend)
        return 0;
    n = npend < (int)sizeof out - 1 ? npend : (int)sizeof out - 1;
    memcpy(out, pend, n);
    out[n] = 0;
    memmove(pend, pend + n, npend -= n);
    if (logf) {
        fputs(out, logf);
        fflush(logf);
    }
    *data = out;
    if (msgs)
        *msgs = n;
    return 2;
}

int swvClose(void) { receiving = 0; return 0; }
int swvRestartReception(void) { receiving = sim != NULL; return receiving ? 0 : -1; }
int swvResetInfo(void) { receiving = npend = 0; return 0; }

int swvOpenLogFile(const wchar_t *path)
{
    char *p = sim_utf8(path);
    if (logf)
        fclose(logf);
    if (!(logf = fopen(p, "a")))
        sim_log(MSG_ERROR, "Cannot open the SWV log file %s", p);
    free(p);
    return logf ? 0 : -1;
}

int swvCloseLogFile(void)
{
    if (logf)
        fclose(logf);
    logf = NULL;
    return 0;
}
