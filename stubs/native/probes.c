/*
 * Stand-in for the native programmer library, driving a simulated probe and device: probes and ports (ST-LINK with
 * bridges, J-Link, UART, USB DFU), connection over each, and device information. Probe/port i leads to row i of the
 * device table (devices.c).
 */
#include "sim.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

int readUnprotect(void) __attribute__((weak));
int tzenRegression(void) __attribute__((weak));

static debugConnectParameters stl[64];
static jlinkConnectParameters jlk[64];
static usartConnectParameters uarts[64];
static dfuDeviceInfo dfus[64];
static int vid = 0x0483, pid = 0xDF11, cur_khz, cur_ap, last_stlink = -1;
static const int v3swd[] = {24000, 8000, 3300, 1000, 200, 50, 5}, v3jtag[] = {21333, 16000, 12000, 8000, 1777, 750};
static const int v2swd[] = {4000, 1800, 950, 480, 240, 125, 100, 50, 25, 15, 5}, v2jtag[] = {9000, 4500, 2250, 1125, 562, 281, 140};

static int is_v3(int i) { return i % 2 == 0; }   /* even probes are bridge-capable V3 probes */

static void serial_of(int i, char *out) { sprintf(out, "0668FF%04X%014d", (unsigned short)sim_devices[i].id, 4937 + i); }

static void fill_probe(int i, debugConnectParameters *p)
{
    memset(p, 0, sizeof *p);
    p->index = i;
    serial_of(i, p->serialNumber);
    strcpy(p->firmwareVersion, is_v3(i) ? "V3J15M7" : "V2J45S7");
    strcpy(p->targetVoltage, sim_devices[i].id == 0x486 ? "1.80" : "3.29");
    p->accessPortNumber = sim_devices[i].flags & DEV_MPU ? 2 : 1;
    const int *s = is_v3(i) ? v3swd : v2swd, *j = is_v3(i) ? v3jtag : v2jtag;
    p->freq.swdFreqNumber = is_v3(i) ? 7 : 11;
    p->freq.jtagFreqNumber = is_v3(i) ? 6 : 7;
    memcpy(p->freq.swdFreq, s, p->freq.swdFreqNumber * sizeof(int));
    memcpy(p->freq.jtagFreq, j, p->freq.jtagFreqNumber * sizeof(int));
    p->isBridge = is_v3(i);
    sprintf(p->board, "SIM-BOARD-%03X", (unsigned short)sim_devices[i].id);
}

/* a second probe plugged in with the serial of the first (set by tests): probe 1 then reports probe 0's serial */
static int twin;
void sim_twin_probe(int on) { twin = on; }

int getStLinkList(debugConnectParameters **list, int shared)
{
    (void)shared;
    for (int i = 0; i < sim_ndevices; i++)
        fill_probe(i, &stl[i]);
    if (twin)
        stl[1] = stl[0];
    *list = stl;
    return sim_ndevices;
}

int getJLinkList(jlinkConnectParameters **list)
{
    for (int i = 0; i < sim_ndevices; i++)
        jlk[i] = (jlinkConnectParameters){600000000 + i, 1, 0, 0, 0, 0};
    *list = jlk;
    return sim_ndevices;
}

int getUsartList(usartConnectParameters **list)
{
    for (int i = 0; i < sim_ndevices; i++) {
        memset(&uarts[i], 0, sizeof uarts[i]);
        sprintf(uarts[i].portName, "/dev/ttySIM%d", i);
    }
    *list = uarts;
    return sim_ndevices;
}

void setPID(int p) { pid = p; }
void setVID(int v) { vid = v; }
int getPID(void) { return pid; }
int getVID(void) { return vid; }

/* called with (pid, vid) although the header names them otherwise; the simulated devices answer 0x0483:0xDF11 */
int getDfuDeviceList(dfuDeviceInfo **list, int p, int v)
{
    int n = 0;
    if (p == 0xDF11 && v == 0x0483)
        for (; n < sim_ndevices; n++) {
            memset(&dfus[n], 0, sizeof dfus[n]);
            sprintf(dfus[n].usbIndex, "USB%d", n);
            dfus[n].busNumber = 1;
            dfus[n].addressNumber = n + 2;
            strcpy(dfus[n].productId, "DFU in FS Mode");
            sprintf(dfus[n].serialNumber, "%04X%08X", (unsigned short)sim_devices[n].id, 0x3359000 + n);
            dfus[n].dfuVersion = 0x011A;
        }
    *list = dfus;
    return n;
}

static int drop(int r)
{
    sim = NULL;
    sim_itf = ITF_NONE;
    return r;
}

static int connected(int i, int itf, const char *how)
{
    if (i < 0 || i >= sim_ndevices) {
        sim_log(MSG_ERROR, "%s: no target found", how);
        return -1;
    }
    sim = sim_state(i);
    sim_itf = itf;
    sim_cancel = 0;
    sim_log(MSG_INFO, "%s: connected to device ID 0x%03X (%s)", how, (unsigned short)sim->dev->id, sim->dev->name);
    return 0;
}

/* bootloader interfaces: RDP level 1 answers -16; with rdu the regression is done (flash erased) and -16 still
   answered, as the device resets: the caller reconnects. The TrustZone regression (tzenreg) is a level 1 -> 0
   regression, so it is only done at level 1 */
static int boot_rdp(int rdu, int tzenreg)
{
    if (tzenreg && tzenRegression && sim_rdp() == 1)
        tzenRegression();
    if (!sim_rdp())
        return 0;
    if (rdu && readUnprotect) {
        readUnprotect();
        sim_log(MSG_WARNING, "Read-out protection removed: the device was mass erased");
    } else
        sim_log(MSG_ERROR, "Device is under read-out protection");
    return drop(-16);
}

int sim_debug_opened(simState *s);                 /* security.c: debug opened by authentication */

int connectStLink(debugConnectParameters p)
{
    int i, r;
    for (i = 0; i < sim_ndevices; i++) {
        char sn[33];
        serial_of(i, sn);
        if (!strncmp(sn, p.serialNumber, 24))
            break;
    }
    if (i == sim_ndevices && p.serialNumber[0] == 0 && p.index >= 0)
        i = p.index;
    if (i >= sim_ndevices) {
        sim_log(MSG_ERROR, "No ST-LINK with serial number %.24s", p.serialNumber);
        return -1;
    }
    if (sim_devices[i].flags & DEV_MPU ? p.accessPort > 1 : p.accessPort > 0) {
        sim_log(MSG_ERROR, "Access port %d not available", p.accessPort);
        return -1;
    }
    if ((r = connected(i, ITF_STLINK, p.dbgPort == 0 ? "ST-LINK JTAG" : "ST-LINK SWD")))
        return r;
    last_stlink = i;
    cur_ap = p.accessPort;
    if (sim_rdp() == 2) {
        sim_log(MSG_ERROR, "Read-out protection level 2: the debug port is disabled");
        return drop(-1);
    }
    /* the highest probe clock not above the request that the device accepts */
    debugConnectParameters pr;
    fill_probe(i, &pr);
    int n = p.dbgPort == 0 ? pr.freq.jtagFreqNumber : pr.freq.swdFreqNumber, *f = p.dbgPort == 0 ? pr.freq.jtagFreq : pr.freq.swdFreq;
    int want = p.frequency > 0 ? p.frequency : f[0];
    cur_khz = f[n - 1];
    for (int k = n - 1; k >= 0; k--)
        if (f[k] <= want && f[k] <= sim->dev->maxKHz)
            cur_khz = f[k];
    sim_log(MSG_INFO, "ST-LINK SN: %.24s, FW: %s, voltage: %s V, frequency: %d kHz, mode: %s", pr.serialNumber,
            pr.firmwareVersion, pr.targetVoltage, cur_khz,
            p.connectionMode == 1 ? "hot plug" : p.connectionMode == 2 ? "under reset" : p.connectionMode == 5 ? "hardware reset pulse" : "normal");
    if (p.connectionMode == 2 || p.connectionMode == 5) {
        sim_core_reset(sim);
        sim->coreState = 1;
    }
    if (sim_rdp() == 1 && !sim_debug_opened(sim)) {
        sim_log(MSG_WARNING, "Device is under read-out protection level 1");
        return 1;
    }
    if (cur_khz != want) {
        sim_log(MSG_WARNING, "Frequency %d kHz not supported by the target, connected at %d kHz", want, cur_khz);
        return -15;
    }
    return 0;
}

int connectJLink(jlinkConnectParameters p)
{
    int r = connected(p.serialNumberJlk - 600000000, ITF_JLINK, "J-Link");
    if (!r && sim_rdp() == 2) {
        sim_log(MSG_ERROR, "Read-out protection level 2: the debug port is disabled");
        return drop(-1);
    }
    return r ? r : sim_rdp() && !sim_debug_opened(sim) ? 1 : 0;
}

static int port_index(const char *name)
{
    int i;
    return sscanf(name, "/dev/ttySIM%d", &i) == 1 ? i : -1;
}

int connectUsartBootloader(usartConnectParameters p)
{
    int r = connected(port_index(p.portName), ITF_UART, "UART bootloader");
    if (!r)
        sim_log(MSG_INFO, "Port %s, %d baud, parity %s", p.portName, p.baudrate, p.parity == 0 ? "even" : p.parity == 1 ? "odd" : "none");
    return r ? r : boot_rdp(p.rdu, p.tzenreg);
}

int isTransparentMode(usartConnectParameters p)
{
    int i = port_index(p.portName);
    return i >= 0 && i < sim_ndevices && (sim_devices[i].flags & DEV_WB);
}

static int usb_index(const char *s)
{
    int i;
    return s && sscanf(s, "USB%d", &i) == 1 ? i : -1;
}

int connectDfuBootloader(const char *usbIndex)
{
    int r = connected(usb_index(usbIndex), ITF_DFU, "USB DFU");
    return r ? r : boot_rdp(0, 0);
}

int connectDfuBootloader2(dfuConnectParameters p)
{
    int r = connected(usb_index(p.usb_index), ITF_DFU, "USB DFU");
    return r ? r : boot_rdp(p.rdu, p.tzenreg);
}

/* bridge buses reach the device of the last ST-LINK used, else the first bridge-capable probe's */
static int bridge(int itf, const char *how)
{
    int r = connected(last_stlink >= 0 && is_v3(last_stlink) ? last_stlink : 0, itf, how);
    return r ? r : boot_rdp(0, 0);
}

int connectSpiBootloader(spiConnectParameters p) { (void)p; return bridge(ITF_SPI, "SPI bootloader"); }
int connectI2cBootloader(i2cConnectParameters p)
{
    sim_log(MSG_VERB1, "I2C slave address 0x%02X", p.add);
    return bridge(ITF_I2C, "I2C bootloader");
}
int connectCanBootloader(canConnectParameters p) { (void)p; return bridge(ITF_CAN, "CAN bootloader"); }

/* the interface is prepared for automatic mode: the device is taken on each pass (files.c) */
int sim_auto_dev = -1;
int createTargetInterfaceWithoutConnection(const char *itf, debugConnectParameters d, usartConnectParameters u,
                                           spiConnectParameters s, canConnectParameters c, i2cConnectParameters i2)
{
    (void)s; (void)c; (void)i2;
    sim_auto_dev = -1;
    if (itf && !strcmp(itf, "STLINK")) {
        for (int i = 0; i < sim_ndevices; i++) {
            char sn[33];
            serial_of(i, sn);
            if (!strncmp(sn, d.serialNumber, 24))
                sim_auto_dev = i;
        }
    } else
        sim_auto_dev = port_index(u.portName);
    if (sim_auto_dev < 0 || sim_auto_dev >= sim_ndevices) {
        sim_log(MSG_ERROR, "Cannot create the %s interface: no probe", itf ? itf : "");
        return sim_auto_dev = -1;
    }
    sim_log(MSG_INFO, "%s interface created, waiting for a target", itf);
    return 0;
}

void disconnect(void)
{
    if (sim)
        sim_log(MSG_INFO, "Disconnected from device 0x%03X", (unsigned short)sim->dev->id);
    drop(0);
}

void deleteInterfaceList(void) { disconnect(); }
int checkDeviceConnection(void) { return sim != NULL; }
int isDfuIap(void) { return 0; }
int isDefaultFlashSize(void) { return 0; }
int getStlinkCurrentFrequency(void) { return sim_itf == ITF_STLINK ? cur_khz : 0; }
int getStlinkCurrentAp(void) { return sim_itf == ITF_STLINK ? cur_ap : 0; }
int getTargetInterfaceType(void) { return sim_itf - 1; }

const char *getStLinkVersionId(void)
{
    return sim_itf == ITF_STLINK && last_stlink >= 0 ? (is_v3(last_stlink) ? "V3J15M7" : "V2J45S7") : "";
}

/* the last connected device's (zeros before any connection), as JNA callers dereference it */
generalInf *getDeviceGeneralInf(void)
{
    static generalInf g;
    if (!sim)
        return &g;
    const simDevice *d = sim->dev;
    memset(&g, 0, sizeof g);
    g.deviceId = d->id;
    g.flashSize = d->flashKB;
    g.bootloaderVersion = d->blVersion;
    snprintf(g.type, sizeof g.type, "%s", d->type);
    snprintf(g.cpu, sizeof g.cpu, "%s", d->cpu);
    snprintf(g.name, sizeof g.name, "%s", d->name);
    snprintf(g.series, sizeof g.series, "%s", d->series);
    snprintf(g.description, sizeof g.description, "%s %s (simulated)", d->type, d->series);
    snprintf(g.revisionId, sizeof g.revisionId, "%s", d->rev);
    snprintf(g.board, sizeof g.board, "SIM-BOARD-%03X", (unsigned short)d->id);
    return &g;
}

const char *getDeviceName(const char *id)
{
    unsigned v = id ? strtoul(id, NULL, 16) : 0;
    for (int i = 0; i < sim_ndevices; i++)
        if ((unsigned short)sim_devices[i].id == v)
            return sim_devices[i].name;
    return "";
}

/* DFU partitions of the MPU: those written by the last TSV download (files.c) and the OTP partition */
int sim_mpu_parts(int dev, partitionInfo *out, int max);
int getAltSetting(altSettingStructure **out, const char *usbIndex)
{
    static altSettingStructure a;
    static partitionInfo parts[32];
    int i = usb_index(usbIndex);
    if (i < 0 && sim)
        i = sim->index;
    a.partInfo = parts;
    a.partitionsNumber = i < 0 || i >= sim_ndevices ? 0 : sim_mpu_parts(i, parts, 32);
    *out = &a;
    return a.partitionsNumber ? 0 : -1;
}
