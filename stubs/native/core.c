/*
 * Stand-in for the native programmer library, driving a simulated probe and device: the CPU core. Core registers,
 * run / halt / step and the resets act on sim->core[] and sim->coreState. The core does not execute code, but it looks
 * at the instruction it would execute: one it cannot execute (outside memory, erased flash, Thumb bit clear) makes it
 * take a fault as a Cortex-M does (fault status in the SCB registers of the register map, exception frame on the
 * stack, handler from the vector table, lockup when the handler cannot run either). HardFaultAnalyser decodes them.
 */
#include "sim.h"
#include <string.h>

#define SCB(o) sim_reg(0xE000ED00 + (o))
enum { VTOR = 0x08, CCR = 0x14, SHCSR = 0x24, CFSR = 0x28, HFSR = 0x2C, MMFAR = 0x34, BFAR = 0x38, SFSR = 0xE4, SFAR = 0xE8 };

static int mapped(uint32_t a, uint32_t n)
{
    const simDevice *d = sim->dev;
    return (d->flashKB && a >= d->flashBase && a - d->flashBase <= d->flashKB * 1024u - n)
        || (a >= d->ramBase && a - d->ramBase <= d->ramKB * 1024u - n);
}

static uint16_t insn(void)
{
    uint16_t h = 0;
    sim_read(sim->core[15], (uint8_t *)&h, 2);
    return h;
}

/* the fault (CFSR bit) that the instruction at PC raises, 0 if it executes */
static uint32_t check(void)
{
    uint32_t pc = sim->core[15];
    if (!(sim->core[16] & 1u << 24))
        return 1u << 17;                            /* INVSTATE: Thumb bit clear */
    if (pc >= 0xE0000000)
        return 1u << 0;                             /* IACCVIOL: execute-never region */
    if (!mapped(pc, 2))
        return 1u << 8;                             /* IBUSERR: nothing there */
    return insn() == 0xFFFF || insn() >> 8 == 0xDE ? 1u << 16 : 0;  /* UNDEFINSTR: erased flash, UDF */
}

static void lockup(void)
{
    sim->coreState = 2;
    sim->core[15] = 0xEFFFFFFE;
    sim_log(MSG_WARNING_NOPOPUP, "The core is locked up: a fault occurred while it was handling a fault");
}

/* exception entry for a fault: CFSR bit f; escalated to HardFault unless its handler is enabled in SHCSR */
static void fault(uint32_t f)
{
    static const char *names[] = {"HardFault", "MemManage", "BusFault", "UsageFault"};
    uint32_t *c = sim->core, ipsr = c[16] & 0x1FF, cls = f & 0xFF ? 0 : f & 0xFF00 ? 1 : 2, exc, sp, vt;
    *SCB(CFSR) |= f;
    exc = *SCB(SHCSR) & 1u << (16 + cls) ? 4 + cls : 3;
    if (exc == 3)
        *SCB(HFSR) |= 1u << 30;                     /* FORCED */
    if (ipsr == 2 || ipsr == 3 || ipsr == exc) {
        lockup();
        return;
    }
    sp = (c[13] - 32) & ~7u;
    if (mapped(sp, 32)) {
        uint32_t fr[8] = {c[0], c[1], c[2], c[3], c[12], c[14], c[15], c[16]};
        sim_write(sp, (uint8_t *)fr, 32);
    } else
        *SCB(CFSR) |= 1u << 12;                     /* STKERR */
    c[13] = c[17] = sp;
    c[14] = 0xFFFFFFF9;
    vt = *SCB(VTOR) + 4 * exc;
    if (!mapped(vt, 4)) {
        *SCB(HFSR) |= 2;                            /* VECTTBL */
        lockup();
        return;
    }
    c[15] = sim_read32(vt) & ~1u;
    c[16] = (c[16] & ~0x10001FFu) | exc | (sim_read32(vt) & 1) << 24;
    sim_log(MSG_WARNING_NOPOPUP, "Core fault: %s (CFSR 0x%08X, HFSR 0x%08X), handler at 0x%08X", names[exc - 3], *SCB(CFSR),
            *SCB(HFSR), c[15]);
    if (check())
        lockup();
}

static void run(void)
{
    uint32_t f;
    if (sim->coreState == 2)
        return;
    if ((f = check())) {
        fault(f);
        if (sim->coreState != 2)
            sim->coreState = 0;
        return;
    }
    sim->coreState = insn() >> 8 == 0xBE ? 1 : insn() == 0xBF30 || insn() == 0xBF20 ? 4 : 0;  /* BKPT halts, WFI / WFE sleep */
}

void sim_core_start(simState *s)
{
    simState *old = sim;
    uint32_t b, v[2], regs[] = {CFSR, HFSR, MMFAR, BFAR, SFSR, SFAR};
    sim = s;
    b = sim_boot_base(s);
    sim_core_reset(s);
    sim_read(b, (uint8_t *)v, 8);
    s->core[13] = s->core[17] = v[0];
    s->core[15] = v[1] & ~1u;
    s->core[16] = (v[1] & 1) << 24;
    for (int i = 0; i < 6; i++)
        *SCB(regs[i]) = 0;
    *SCB(VTOR) = b;
    s->coreState = 0;
    run();
    sim = old;
}

int readCortexReg(int r, unsigned *v)
{
    *v = 0;
    if (sim_need() || r < 0 || r > 18)
        return -1;
    *v = sim->core[r];
    return 0;
}

int writeCortexRegistres(int r, int v)
{
    if (sim_need() || r < 0 || r > 18)
        return -1;
    if (sim->coreState == 0 || sim->coreState == 4) {
        sim_log(MSG_ERROR, "Core register %d not written: the core is running, halt it first", r);
        return -1;
    }
    sim->core[r] = r == 15 ? v & ~1u : (uint32_t)v;
    if (r == 13 || r == 17)                         /* thread mode on the main stack: SP is MSP */
        sim->core[30 - r] = v;
    sim_log(MSG_VERB1, "Core register %d = 0x%08X", r, v);
    return 0;
}

void Run(void)
{
    if (sim_need())
        return;
    run();
    sim_log(sim->coreState == 2 ? MSG_ERROR : MSG_INFO, "Core %s", (const char *[]){"running", "halted on a breakpoint", "locked up", "", "running, now sleeping"}[sim->coreState]);
}

void Halt(void)
{
    if (sim_need())
        return;
    if (sim->coreState != 2)
        sim->coreState = 1;
    sim_log(MSG_INFO, "Core halted at PC 0x%08X", sim->core[15]);
}

void Step(void)
{
    uint32_t f;
    if (sim_need() || sim->coreState == 2)
        return;
    if (sim->coreState != 1) {
        Halt();
        return;
    }
    if ((f = check())) {
        fault(f);
        if (sim->coreState != 2)
            sim->coreState = 1;
    } else if (insn() >> 8 != 0xBE)                 /* BKPT keeps the core where it is */
        sim->core[15] += insn() >> 11 >= 0x1D ? 4 : 2;
    sim_log(MSG_INFO, "Core stepped, PC 0x%08X", sim->core[15]);
}

static void reset(const char *what)
{
    if (sim_need())
        return;
    sim_core_start(sim);
    sim_log(MSG_INFO, "%s: core running from 0x%08X", what, sim->core[15]);
}

void SystemReset(void) { reset("System reset"); }
void CoreReset(void) { reset("Core reset"); }
void HardWareReset(void) { reset("Hardware reset"); }
int getCoreState(void) { return sim ? sim->coreState : -1; }
int getRamStartAddress(void) { return sim ? (int)sim->dev->ramBase : 0; }

int read32Registers(double a, unsigned *out, int n)
{
    if (sim_need())
        return -1;
    for (int i = 0; i < n; i++)
        out[i] = sim_read32((uint32_t)a + 4 * i);
    return 0;
}

int write32Registers(double a, int v, int n)
{
    if (sim_need())
        return -1;
    for (int i = 0; i < n; i++)
        sim_write32((uint32_t)a + 4 * i, v);
    sim_itm_poll();
    return 0;
}

/* the 40 ints of IProgrammer.faultBits, decoded from CFSR, HFSR, SFSR, CCR and the exception frame */
typedef struct { int v[40]; } faultBits;

void HardFaultAnalyser(faultBits **out)
{
    static faultBits fb;
    static const signed char cf[26] = {3, 4, -1, 6, 5, 7, -1, 23, 10, 12, 13, 9, 8, 11, -1, 21, 14, 15, 16, 17, 19, -1, -1, -1, 18, 20};
    static const signed char sf[8] = {29, 30, 31, 32, 33, 34, 35, 37};
    uint32_t cfsr, hfsr, sfsr, ipsr, sp;
    memset(&fb, 0, sizeof fb);
    *out = &fb;
    if (sim_need())
        return;
    cfsr = *SCB(CFSR), hfsr = *SCB(HFSR), sfsr = *SCB(SFSR), ipsr = sim->core[16] & 0x1FF, sp = sim->core[13];
    for (int i = 0; i < 26; i++)
        if (cf[i] >= 0)
            fb.v[cf[i]] = cfsr >> i & 1;
    for (int i = 0; i < 8; i++)
        fb.v[sf[i]] = sfsr >> i & 1;
    fb.v[0] = hfsr >> 1 & 1;
    fb.v[1] = hfsr >> 30 & 1;
    fb.v[2] = hfsr >> 31;
    fb.v[22] = *SCB(BFAR);
    fb.v[24] = *SCB(MMFAR);
    fb.v[36] = *SCB(SFAR);
    fb.v[27] = ipsr;
    fb.v[28] = ipsr != 0;
    fb.v[25] = ipsr && mapped(sp, 32) ? sim_read32(sp + 24) : sim->core[15];   /* stacked PC */
    fb.v[26] = ipsr && mapped(sp, 32) ? sim_read32(sp + 20) : sim->core[14];   /* stacked LR */
    fb.v[38] = *SCB(CCR) >> 4 & 1;
    fb.v[39] = *SCB(CCR) >> 3 & 1;
    sim_log(MSG_INFO, "Fault analysis: CFSR 0x%08X, HFSR 0x%08X, IPSR %u", cfsr, hfsr, ipsr);
}
