/*
 * Stand-in for the native programmer library: it drives a simulated probe and
 * device instead of real hardware. This header holds the structure layouts of com.st.api.IProgrammer
 * (JNA, LP64: Java int = int, long = int64_t, boolean = int, String = char*, WString = wchar_t*) and the
 * simulated state shared by every .c file of the stand-in.
 *
 * How to add functions (other .c files in this folder; every .c here is linked into the library):
 *  - include "sim.h"; export the exact C name IProgrammer declares (plain non-static function);
 *  - work on the current device through `sim` (NULL when nothing is connected; sim_need() logs and fails);
 *    read/write memory with sim_read/sim_write/sim_read32/sim_write32 (flash, RAM, external flash and the
 *    sparse register map are all reached through them), sim_erase for flash erase;
 *  - per-device data: `sim->dev` (the table row, devices.c), sim->ob[], sim->otp[], sim->otpStatus[], sim->core[],
 *    and sim->priv for a file's own state (allocate it on first use);
 *  - set up a device's registers / RAM contents at power-up in sim_power_up_hook() (weak, called once per
 *    device after flash/RAM are cleared; define it in ONE file and call the others from there);
 *  - report with sim_log(MSG_..., printf format) and sim_progress(phase, percent); poll sim_cancelled() in loops;
 *  - returned strings/structs must stay alive: use static storage or keep them until the next call;
 *  - part 1 calls readUnprotect, tzenRegression (bootloader connect with rdu/tzenreg) and sendOptionBytesCmd
 *    (automatic mode) only when another file defines them (weak references).
 * Probe/port i (ST-LINK list entry i, J-Link 600000000+i, /dev/ttySIM<i>, USB<i>) leads to row i of sim_devices.
 */
#ifndef SIM_H
#define SIM_H
#include <stdint.h>
#include <stddef.h>
#include <wchar.h>

/* ---- IProgrammer structures ---- */
typedef struct { int jtagFreq[12]; int jtagFreqNumber; int swdFreq[12]; int swdFreqNumber; } frequencies;
typedef struct {
    int dbgPort, index; char serialNumber[33], firmwareVersion[20], targetVoltage[5];
    int accessPortNumber, accessPort, connectionMode, resetMode, isOldFirmware; frequencies freq;
    int frequency, isBridge, shared; char board[100]; int DBG_Sleep, speed;
} debugConnectParameters;                                                   /* 312 */
typedef struct { int serialNumberJlk, accessPortNumberJlk, accessPortJlk, connectionModeJlk, resetModeJlk, speed; } jlinkConnectParameters;
typedef struct {
    char portName[100]; int baudrate, parity; char dataBits; float stopBits; int flowControl, statusRTS, statusDTR,
    DelayRtsDtr; char noinitBits, rdu, tzenreg;
} usartConnectParameters;                                                   /* 136 */
typedef struct { char *usb_index; char rdu, tzenreg; } dfuConnectParameters;
typedef struct { char usbIndex[10]; int busNumber, addressNumber; char productId[100], serialNumber[100]; int dfuVersion; } dfuDeviceInfo;
typedef struct { int baudrate; short crcPol; int direction, cpha, cpol, crc, firstBit, frameFormat, dataSize, mode, nss, nssPulse, delay; } spiConnectParameters;
typedef struct { int add, br, sm, am, af, df; char dnf; int rt, ft; } i2cConnectParameters;
typedef struct { int br, mode, ide, rtr, fifo, fm, fs, fe; char fbn; } canConnectParameters;
typedef struct {
    short deviceId; int flashSize, bootloaderVersion; char type[4], cpu[20], name[100], series[100], description[150],
    revisionId[8], board[100];
} generalInf;                                                               /* 496 */
typedef struct {
    void (*initProgressBar)(void); void (*logMessage)(int type, const wchar_t *msg); void (*loadBar)(int a, int b, int c);
} displayCallBacks;
typedef struct { int index, size, address; } bankSector;
typedef struct { unsigned sectorsNumber; bankSector *sectors; } deviceBank;
typedef struct { unsigned banksNumber; deviceBank *banks; } storageStructure;
typedef struct { char *partitionName; int partId, partSize; char *partSizeUnit, *accessRights; } partitionInfo;
typedef struct { int partitionsNumber; partitionInfo *partInfo; } altSettingStructure;
typedef struct { int address, size; unsigned char *data; } segmentData_C;
typedef struct { int fileType, segmentsNbr; segmentData_C *segments; } fileData_C;
typedef struct { char *opt; int phaseID; char *partName, *partType, *partIp, *offset, *binary; } partition_C;
typedef struct { int fileType; char *TSV_Filtered; int filteredSize, partitionsNbr; partition_C *Partitions; } tsvData_C;
typedef struct { int sectorNum, sectorSize; } deviceSector;
typedef struct {
    char filePath[200], deviceName[100]; int deviceType, deviceStartAddress, deviceSize, pageSize, sectorsTypeNbr;
    deviceSector *sectors;
} externalLoader;                                                           /* 328 */
typedef struct { int externalLoaderNbr; externalLoader *externalLoader; } externalStorageInfo;
typedef struct { int address, column, row; } differentDataValues;

/* MSGTYPE ordinals */
enum { MSG_NORMAL, MSG_INFO, MSG_GREEN, MSG_TITLE, MSG_WARNING, MSG_ERROR, MSG_VERB1, MSG_VERB2, MSG_VERB3,
       MSG_GREEN_NOPOPUP, MSG_WARNING_NOPOPUP, MSG_ERROR_NOPOPUP, MSG_LOG_NODISPLAY, MSG_LOG_GUI_NODISPLAY };
/* fileData_C.fileType: the GUI's ProgUtility.fType ordinals */
enum { FT_BIN, FT_HEX, FT_SREC, FT_ELF, FT_TSV };
/* interfaces */
enum { ITF_NONE, ITF_STLINK, ITF_JLINK, ITF_UART, ITF_DFU, ITF_SPI, ITF_I2C, ITF_CAN };
/* device flags */
enum { DEV_TZ = 1, DEV_WB = 2, DEV_MPU = 4, DEV_PRODSTATE = 8, DEV_RDP4 = 16, DEV_FLASHLESS = 32 };

/* ---- device table (devices.c) ---- */
typedef struct {
    short id; const char *name, *series, *cpu, *type, *rev;
    unsigned flashBase; int flashKB, banks, sectorKB;    /* banks of equal sectors; bank i at flashBase + i*size/banks */
    unsigned ramBase; int ramKB, blVersion, otpWords, maxKHz /* highest SWD clock */, flags;
} simDevice;
extern const simDevice sim_devices[];
extern const int sim_ndevices;

/* ---- simulated state of one device (kept per device across connections) ---- */
#define SIM_MAX_OB 64
#define SIM_MAX_OTP 384
typedef struct { uint32_t addr, val; } simReg;
typedef struct {
    const simDevice *dev; int index;            /* row in sim_devices */
    uint8_t *flash, *ram;                       /* flash erased = 0xFF */
    simReg *regs; int nregs, capregs;           /* sparse 32-bit register map: every other address */
    uint32_t ob[SIM_MAX_OB];                    /* option-byte values; ob[0] = RDP byte (0xAA level 0, 0xCC level 2,
                                                   other level 1; 0xAA at power-up), the rest is part 2's */
    uint32_t otp[SIM_MAX_OTP], otpStatus[SIM_MAX_OTP];
    uint32_t core[19]; int coreState;           /* R0-R12, SP, LR, PC, xPSR, MSP, PSP; 0 run 1 halt 2 lockup 3 reset 4 sleep */
    void *priv;                                 /* free for part-2 state */
} simState;

extern simState *sim;                           /* current device, NULL when not connected */
extern int sim_itf;                             /* ITF_* of the current connection */
extern volatile int sim_cancel;                 /* the cancel word (getCancelPointer); non-zero = cancel */
extern int sim_verbosity;
extern displayCallBacks sim_cb;

simState *sim_state(int devIndex);              /* state of a table row (created and powered up on first use) */
void sim_power_up_hook(simState *s);            /* weak; see above */
void sim_log(int type, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
void sim_progress(int phase, int percent);      /* loadBar(phase 0 erase/1 download/2 verify, percent) */
void sim_progress_init(void);
int sim_cancelled(void);
int sim_need(void);                             /* 0 if connected, else logs an error and returns -1 */
int sim_read(uint32_t addr, uint8_t *buf, uint32_t n);        /* 0 ok; unmapped parts read 0 */
int sim_write(uint32_t addr, const uint8_t *buf, uint32_t n); /* programs directly (no erase needed) */
uint32_t sim_read32(uint32_t addr);
void sim_write32(uint32_t addr, uint32_t v);
uint32_t *sim_reg(uint32_t addr);               /* register cell (word-aligned), created as 0 */
int sim_in_flash(uint32_t addr, uint32_t n);
int sim_erase(uint32_t addr, uint32_t n);       /* erase the flash (internal or external) sectors touching the range */
void sim_mass_erase(void);                      /* whole internal flash to 0xFF */
int sim_rdp(void);                              /* RDP level 0/1/2 of the current device, from ob[0] */
void sim_core_reset(simState *s);               /* SP/PC from the vector table (flash, else RAM), xPSR thumb */
uint8_t *sim_ext_at(uint32_t addr, uint32_t *left);    /* external flash of a selected loader, NULL if none */
int readMemory(unsigned addr, unsigned char **data, unsigned size);   /* exported ones used across files */
int execute(unsigned address);
char *sim_utf8(const wchar_t *w);               /* malloc'd UTF-8 copy (free it) */
fileData_C *sim_file_open(const char *path);    /* bin/hex/srec/elf; NULL on error (logged) */
void sim_file_free(fileData_C *f);

/* ==== part 2: option bytes (ob.c), OTP (otp.c), core and fault analysis (core.c), register viewer (svd.c), SWV
   (swv.c); device data in devices.c. The part above stays as it is. sim->priv is not used by part 2. ==== */
typedef struct { unsigned multiplier, offset; } bitCoefficient_C;
typedef struct { unsigned value; char *description; } bitValue_C;
typedef struct {
    char *name, *description; unsigned wordOffset, bitOffset, bitWidth; int access; unsigned valuesNbr;
    bitValue_C **values; bitCoefficient_C *equation; unsigned bitValue;   /* lists NULL-terminated */
} bit_C;                                                                    /* 64 */
typedef struct { char *name; unsigned bitsNbr; bit_C **bits; } category_C;
typedef struct { unsigned size, address; int access; unsigned categoriesNbr; category_C **categories; } bank_C;
typedef struct { char *name, *description; unsigned banksNbr; bank_C **banks; } peripheral_C;

/* a field: bits off..off+width-1 of sim->ob[word] (option bytes) or of sim->otp[word] (OTP); ob[0] is kept equal to
   the protection byte (RDP, or derived from PRODUCT_STATE), ob[1..] hold the option registers mirrored at regs[] */
enum { OBF_RO = 1, OBF_TZ = 2 /* only shown while TrustZone is enabled */ };
typedef struct {
    const char *cat, *name, *desc, *vals;       /* vals "0xAA=meaning|0xBB=meaning", NULL = free value */
    unsigned short word; unsigned char off, width, flags;
    uint32_t def, mul, add;                     /* factory value; mul != 0: address = value * mul + add */
    short only;                                 /* device ID the field exists on, 0 = every device of the table */
} simObField;
typedef struct { short id; const simObField *f; int n; uint32_t regs[6]; } simObTable;
typedef struct { short id, from, to, access; const char *name; } simOtpRange;   /* name: '#' = index in range */
extern const simObTable sim_ob_tables[];
extern const int sim_ob_ntables;
extern const simOtpRange sim_otp_map[];
extern const simObField sim_otp_fields[];       /* .only = device ID, .word = OTP word */

const simObTable *sim_ob_table(short id);       /* NULL: the device has no option bytes */
uint32_t sim_ob_value(simState *s, const char *name, int *found);
void sim_ob_sync(simState *s);                  /* after ob[] changed (an ob[0] set elsewhere becomes the RDP or
                                                   PRODUCT_STATE field): protection byte, mirror registers */
uint32_t sim_boot_base(simState *s);            /* vector table chosen by the option bytes */
void sim_core_start(simState *s);               /* reset the core and let it run from its reset vector */
void sim_otp_power_up(simState *s);
void sim_wb_power_up(simState *s);          /* wb.c: FUS/stack version words, SFSA */
void sim_itm_poll(void);                        /* move what was written to enabled ITM stimulus ports to SWV */
void *sim_tree_alloc(int kind, size_t n);       /* zeroed, kept until sim_tree_free(kind): 0 OB, 1 factory OB, 2 OTP */
void sim_tree_free(int kind);
bit_C *sim_tree_bit(int kind, const simObField *f, unsigned value, int access);
char *sim_read_file(const char *path, long *n); /* malloc'd, NUL-terminated; NULL if unreadable */
int sim_num(const char *s, uint32_t *v);        /* "0x" hex or decimal, 32 bits, nothing after: 0 ok */
#endif
