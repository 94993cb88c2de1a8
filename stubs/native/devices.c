/*
 * Stand-in for the native programmer library, driving a simulated probe and device: the table of simulated devices.
 * Row i is reached through ST-LINK probe i, J-Link 600000000+i, UART port /dev/ttySIM<i> and USB DFU device USB<i>
 * (see probes.c). Another device = another row. Below: each device's option bytes and OTP words, and its power-up.
 */
#include "sim.h"
#include <string.h>

const simDevice sim_devices[] = {
    /* id, name, series, cpu, type, rev: flashBase, KB, banks, sectorKB, ramBase, ramKB, bootloader, otp, maxKHz, flags */
    {0x413, "STM32F40x/F41x", "STM32F4", "Cortex-M4", "MCU", "Rev Z", 0x08000000, 1024, 1, 128, 0x20000000, 128, 0x31, 0, 24000, 0},
    {0x482, "STM32U575/585", "STM32U5", "Cortex-M33", "MCU", "Rev X", 0x08000000, 2048, 2, 8, 0x20000000, 256, 0x92, 0, 24000, DEV_TZ},
    {0x484, "STM32H56x/573", "STM32H5", "Cortex-M33", "MCU", "Rev Z", 0x08000000, 2048, 2, 8, 0x20000000, 256, 0xE3, 0, 24000, DEV_TZ | DEV_PRODSTATE},
    {0x497, "STM32WB0x", "STM32WB0", "Cortex-M0+", "MCU", "Rev A", 0x08000000, 512, 1, 2, 0x20000000, 64, 0x10, 0, 8000, 0},
    {0x495, "STM32WB5x/35xx", "STM32WB", "Cortex-M4", "MCU", "Rev Y", 0x08000000, 1024, 1, 4, 0x20000000, 256, 0xD5, 0, 24000, DEV_WB},
    {0x500, "STM32MP15x", "STM32MP1", "Cortex-A7", "MPU", "Rev Z", 0, 0, 0, 0, 0x2FFC0000, 256, 0, 96, 24000, DEV_MPU},
    {0x459, "STM32U0xx", "STM32U0", "Cortex-M0+", "MCU", "Rev A", 0x08000000, 256, 1, 2, 0x20000000, 40, 0x10, 0, 8000, DEV_RDP4},
    {0x472, "STM32L5xx", "STM32L5", "Cortex-M33", "MCU", "Rev Z", 0x08000000, 512, 2, 2, 0x20000000, 256, 0x95, 0, 24000, DEV_TZ},
    {0x474, "STM32H503", "STM32H5", "Cortex-M33", "MCU", "Rev A", 0x08000000, 128, 2, 8, 0x20000000, 32, 0xE1, 0, 24000, DEV_PRODSTATE},
    {0x486, "STM32H7Rx/7Sx", "STM32H7RS", "Cortex-M7", "MCU", "Rev Y", 0x08000000, 64, 1, 8, 0x24000000, 256, 0xE4, 368, 24000, DEV_FLASHLESS},
    {0x032, "BlueNRG-LP", "BlueNRG", "Cortex-M0+", "MCU", "Rev A", 0x10040000, 256, 1, 2, 0x20000000, 64, 0x10, 0, 8000, 0},
};
const int sim_ndevices = sizeof sim_devices / sizeof sim_devices[0];

/* ---- option bytes per device (ob.c): fields of sim->ob[1..], mirrored at the registers regs[1..] ---- */
#define RDP3 "0xAA=Level 0, no protection|0xBB=Level 1, read protection of memories|0xCC=Level 2, chip protection: debug and boot in RAM disabled"
#define RDP4 "0xAA=Level 0, no protection|0x55=Level 0.5, only non-secure debug (TrustZone enabled)|0xBB=Level 1, read protection of memories|0xCC=Level 2, chip protection: debug and boot in RAM disabled"
#define BOR5 "0=BOR level 0, reset threshold around 1.7 V|1=BOR level 1, around 2.0 V|2=BOR level 2, around 2.2 V|3=BOR level 3, around 2.5 V|4=BOR level 4, around 2.8 V"
#define STOP "0=Reset generated when entering Stop mode|1=No reset generated when entering Stop mode"
#define STDBY "0=Reset generated when entering Standby mode|1=No reset generated when entering Standby mode"
#define SHDW "0=Reset generated when entering Shutdown mode|1=No reset generated when entering Shutdown mode"
#define IWDG "0=Hardware independent watchdog|1=Software independent watchdog"
#define WWDG "0=Hardware window watchdog|1=Software window watchdog"
#define IWSTOP "0=Independent watchdog counter frozen in Stop mode|1=Independent watchdog counter running in Stop mode"
#define IWSTBY "0=Independent watchdog counter frozen in Standby mode|1=Independent watchdog counter running in Standby mode"
#define SWB0 "0=BOOT0 taken from the option bit nBOOT0|1=BOOT0 taken from the BOOT0 pin"
#define NB0 "0=nBOOT0 = 0, BOOT0 = 1|1=nBOOT0 = 1, BOOT0 = 0"
#define UC "User Configuration"
#define RO "Read Out Protection"
#define B4C3(a, b) "0xB4=" a "|0xC3=" b

static const simObField f4[] = {
    {RO, "RDP", "Read protection option byte", RDP3, 1, 8, 8, 0, 0xAA},
    {"BOR Level", "BOR_LEV", "Supply level threshold that activates and releases the reset",
     "0=BOR level 3, reset threshold from 2.70 to 3.60 V|1=BOR level 2, from 2.40 to 2.70 V|2=BOR level 1, from 2.10 to 2.40 V|3=BOR off, POR/PDR threshold from 1.80 to 2.10 V", 1, 2, 2, 0, 3},
    {UC, "WDG_SW", "Watchdog selection", "0=Hardware watchdog|1=Software watchdog", 1, 5, 1, 0, 1},
    {UC, "nRST_STOP", "Reset when entering Stop mode", STOP, 1, 6, 1, 0, 1},
    {UC, "nRST_STDBY", "Reset when entering Standby mode", STDBY, 1, 7, 1, 0, 1},
    {"Write Protection", "nWRP", "Write protection of sectors 0 to 11, one bit per sector. 0: write protected. 1: not protected", 0, 1, 16, 12, 0, 0xFFF},
};
static const simObField u5[] = {
    {RO, "RDP", "Read protection option byte", RDP4, 1, 0, 8, 0, 0xAA},
    {"BOR Level", "BOR_LEV", "BOR reset level", BOR5, 1, 8, 3, 0, 0},
    {UC, "nRST_STOP", "Reset when entering Stop mode", STOP, 1, 12, 1, 0, 1},
    {UC, "nRST_STDBY", "Reset when entering Standby mode", STDBY, 1, 13, 1, 0, 1},
    {UC, "nRST_SHDW", "Reset when entering Shutdown mode", SHDW, 1, 14, 1, 0, 1},
    {UC, "IWDG_SW", "Independent watchdog selection", IWDG, 1, 16, 1, 0, 1},
    {UC, "IWDG_STOP", "Independent watchdog counter in Stop mode", IWSTOP, 1, 17, 1, 0, 1},
    {UC, "IWDG_STDBY", "Independent watchdog counter in Standby mode", IWSTBY, 1, 18, 1, 0, 1},
    {UC, "WWDG_SW", "Window watchdog selection", WWDG, 1, 19, 1, 0, 1},
    {UC, "SWAP_BANK", "Swap banks", "0=Bank 1 and bank 2 addresses not swapped|1=Bank 1 and bank 2 addresses swapped", 1, 20, 1, 0, 0},
    {UC, "DUALBANK", "Dual-bank on the devices with half of the flash", "0=Single bank|1=Dual bank", 1, 21, 1, 0, 1},
    {UC, "SRAM2_RST", "SRAM2 erase on system reset", "0=SRAM2 erased when a system reset occurs|1=SRAM2 not erased when a system reset occurs", 1, 25, 1, 0, 1},
    {UC, "nSWBOOT0", "Software BOOT0", SWB0, 1, 26, 1, 0, 1},
    {UC, "nBOOT0", "nBOOT0 option bit", NB0, 1, 27, 1, 0, 1},
    {UC, "PA15_PUPEN", "PA15 pull-up enable", "0=USB power delivery dead-battery enabled, pull-up on PA15 disabled|1=Pull-up on PA15 enabled", 1, 28, 1, 0, 1},
    {UC, "TZEN", "Global TrustZone security enable", "0=Global TrustZone security disabled|1=Global TrustZone security enabled", 1, 31, 1, 0, 0},
    {"Boot Configuration", "NSBOOTADD0", "Non-secure boot base address 0, used when BOOT0 = 0", 0, 2, 7, 25, 0, 0x100000, 0x80},
    {"Boot Configuration", "NSBOOTADD1", "Non-secure boot base address 1, used when BOOT0 = 1", 0, 3, 7, 25, 0, 0x17F200, 0x80},
    {"Secure Boot Configuration", "SECBOOTADD0", "Secure boot base address 0", 0, 4, 7, 25, OBF_TZ, 0x180000, 0x80},
    {"Secure Boot Configuration", "BOOT_LOCK", "Boot lock", "0=Boot based on the pad and option bit configuration|1=Boot forced from the base address selected by SECBOOTADD0", 4, 0, 1, OBF_TZ, 0},
    {"Write Protection", "WRP1A_PSTRT", "Bank 1 area A write protection start page", 0, 5, 0, 7, 0, 0x7F},
    {"Write Protection", "WRP1A_PEND", "Bank 1 area A write protection end page. The area is protected when WRP1A_PSTRT <= WRP1A_PEND", 0, 5, 16, 7, 0, 0},
};
static const simObField h5[] = {
    {"Product State", "PRODUCT_STATE", "Life cycle of the device. Going back to Open is a regression: the flash is erased",
     "0xED=Open|0x17=Provisioning|0x2E=iROT-Provisioned|0xC6=TZ-Closed|0x72=Closed|0x5C=Locked", 1, 8, 8, 0, 0xED},
    {"BOR Level", "BOR_LEV", "BOR reset level", "0=BOR level 1, reset threshold around 2.1 V|1=BOR level 2, around 2.4 V|2=BOR level 3, around 2.7 V", 1, 0, 2, 0, 0},
    {"BOR Level", "BORH_EN", "BOR level selection", "0=BOR level 1 used|1=BOR level selected by BOR_LEV used", 1, 2, 1, 0, 0},
    {UC, "IWDG_SW", "Independent watchdog selection", IWDG, 1, 3, 1, 0, 1},
    {UC, "WWDG_SW", "Window watchdog selection", WWDG, 1, 4, 1, 0, 1},
    {UC, "NRST_STOP", "Reset when entering Stop mode", STOP, 1, 6, 1, 0, 1},
    {UC, "NRST_STDBY", "Reset when entering Standby mode", STDBY, 1, 7, 1, 0, 1},
    {UC, "IO_VDD_HSLV", "High speed IO at low VDD voltage", "0=Disabled|1=Enabled, only allowed when VDD is below 2.5 V", 1, 16, 1, 0, 0},
    {UC, "IO_VDDIO2_HSLV", "High speed IO at low VDDIO2 voltage", "0=Disabled|1=Enabled, only allowed when VDDIO2 is below 2.5 V", 1, 17, 1, 0, 0},
    {UC, "IWDG_STOP", "Independent watchdog counter in Stop mode", IWSTOP, 1, 20, 1, 0, 1},
    {UC, "IWDG_STDBY", "Independent watchdog counter in Standby mode", IWSTBY, 1, 21, 1, 0, 1},
    {UC, "BOOT_UBE", "Unique boot entry", B4C3("OEM-iRoT (user flash) selected", "ST-iRoT (system flash) selected"), 1, 22, 8, 0, 0xB4, 0, 0, 0x484},
    {UC, "SWAP_BANK", "Swap banks", "0=Bank 1 and bank 2 addresses not swapped|1=Bank 1 and bank 2 addresses swapped", 1, 31, 1, 0, 0},
    {UC, "SRAM1_3_RST", "SRAM1 and SRAM3 erase on system reset", "0=Erased when a system reset occurs|1=Not erased when a system reset occurs", 2, 2, 1, 0, 1},
    {UC, "SRAM2_RST", "SRAM2 erase on system reset", "0=Erased when a system reset occurs|1=Not erased when a system reset occurs", 2, 3, 1, 0, 1},
    {UC, "BKPRAM_ECC", "Backup RAM ECC check", "0=Enabled|1=Disabled", 2, 4, 1, 0, 1},
    {UC, "SRAM2_ECC", "SRAM2 ECC check", "0=Enabled|1=Disabled", 2, 6, 1, 0, 1},
    {UC, "LOCKBL", "Bootloader lock", "0=Bootloader interfaces enabled|1=Bootloader interfaces locked after the password provisioning", 2, 24, 1, 0, 0, 0, 0, 0x474},
    {UC, "TZEN", "TrustZone enable", B4C3("TrustZone enabled", "TrustZone disabled"), 2, 24, 8, 0, 0xC3, 0, 0, 0x484},
    {"Boot Configuration", "NSBOOTADD", "Non-secure boot address", 0, 3, 8, 24, 0, 0x80000, 0x100},
    {"Boot Configuration", "NSBOOT_LOCK", "Non-secure boot address lock", B4C3("Boot address unlocked", "Boot address and boot configuration locked"), 3, 0, 8, 0, 0xB4},
};
static const simObField wb0[] = {
    {RO, "RDP", "Read protection option byte", RDP3, 1, 0, 8, 0, 0xAA},
    {UC, "IWDG_SW", "Independent watchdog selection", IWDG, 1, 16, 1, 0, 1},
};
static const simObField wb[] = {
    {RO, "RDP", "Read protection option byte", RDP3, 1, 0, 8, 0, 0xAA},
    {"BOR Level", "BOR_LEV", "BOR reset level", BOR5, 1, 9, 3, 0, 0},
    {UC, "ESE", "Security enabled by the wireless firmware", "0=Security disabled|1=Security enabled", 1, 8, 1, OBF_RO, 1},
    {UC, "nRST_STOP", "Reset when entering Stop mode", STOP, 1, 12, 1, 0, 1},
    {UC, "nRST_STDBY", "Reset when entering Standby mode", STDBY, 1, 13, 1, 0, 1},
    {UC, "nRST_SHDW", "Reset when entering Shutdown mode", SHDW, 1, 14, 1, 0, 1},
    {UC, "IWDG_SW", "Independent watchdog selection", IWDG, 1, 16, 1, 0, 1},
    {UC, "IWDG_STOP", "Independent watchdog counter in Stop mode", IWSTOP, 1, 17, 1, 0, 1},
    {UC, "IWDG_STDBY", "Independent watchdog counter in Standby mode", IWSTBY, 1, 18, 1, 0, 1},
    {UC, "WWDG_SW", "Window watchdog selection", WWDG, 1, 19, 1, 0, 1},
    {UC, "nBOOT1", "Boot configuration", "0=Boot from SRAM1 when BOOT0 = 1|1=Boot from system memory when BOOT0 = 1", 1, 23, 1, 0, 1},
    {UC, "SRAM2_PE", "SRAM2 parity check", "0=Enabled|1=Disabled", 1, 24, 1, 0, 1},
    {UC, "SRAM2_RST", "SRAM2 erase on system reset", "0=Erased when a system reset occurs|1=Not erased when a system reset occurs", 1, 25, 1, 0, 1},
    {UC, "nSWBOOT0", "Software BOOT0", SWB0, 1, 26, 1, 0, 1},
    {UC, "nBOOT0", "nBOOT0 option bit", NB0, 1, 27, 1, 0, 1},
    {UC, "AGC_TRIM", "Radio automatic gain control trimming", 0, 1, 29, 3, 0, 0},
    {"Cortex-M0+ Boot", "SBRV", "CPU2 boot reset vector, offset in the memory selected by C2OPT", 0, 2, 0, 18, 0, 0x3D000, 4, 0x08000000},
    {"Cortex-M0+ Boot", "C2OPT", "CPU2 boot memory", "0=SBRV offset in SRAM2a|1=SBRV offset in flash memory", 2, 31, 1, 0, 1},
    {"Write Protection", "WRP1A_STRT", "Area A write protection start page", 0, 3, 0, 8, 0, 0xFF},
    {"Write Protection", "WRP1A_END", "Area A write protection end page. The area is protected when WRP1A_STRT <= WRP1A_END", 0, 3, 16, 8, 0, 0},
};
static const simObField u0[] = {
    {RO, "RDP", "Read protection option byte", RDP3, 1, 0, 8, 0, 0xAA},
    {"BOR Level", "BORR_EN", "Brownout reset enable", "0=BOR disabled, POR/PDR only|1=BOR enabled", 1, 8, 1, 0, 0},
    {"BOR Level", "BORF_LEV", "Brownout falling threshold", "0=Around 2.0 V|1=Around 2.2 V|2=Around 2.5 V|3=Around 2.8 V", 1, 9, 2, 0, 0},
    {"BOR Level", "BORR_LEV", "Brownout rising threshold", "0=Around 2.1 V|1=Around 2.3 V|2=Around 2.6 V|3=Around 2.9 V", 1, 11, 2, 0, 0},
    {UC, "nRST_STOP", "Reset when entering Stop mode", STOP, 1, 13, 1, 0, 1},
    {UC, "nRST_STDBY", "Reset when entering Standby mode", STDBY, 1, 14, 1, 0, 1},
    {UC, "nRST_SHDW", "Reset when entering Shutdown mode", SHDW, 1, 15, 1, 0, 1},
    {UC, "IWDG_SW", "Independent watchdog selection", IWDG, 1, 16, 1, 0, 1},
    {UC, "IWDG_STOP", "Independent watchdog counter in Stop mode", IWSTOP, 1, 17, 1, 0, 1},
    {UC, "IWDG_STDBY", "Independent watchdog counter in Standby mode", IWSTBY, 1, 18, 1, 0, 1},
    {UC, "WWDG_SW", "Window watchdog selection", WWDG, 1, 19, 1, 0, 1},
    {UC, "nBOOT_SEL", "BOOT0 source", "0=BOOT0 taken from the BOOT0 pin|1=BOOT0 taken from the option bit nBOOT0", 1, 24, 1, 0, 1},
    {UC, "nBOOT1", "Boot configuration", "0=Boot from SRAM when BOOT0 = 1|1=Boot from system memory when BOOT0 = 1", 1, 25, 1, 0, 1},
    {UC, "nBOOT0", "nBOOT0 option bit", NB0, 1, 26, 1, 0, 1},
    {UC, "NRST_MODE", "NRST pin mode", "1=Reset input only|2=Standard GPIO|3=Bidirectional reset", 1, 27, 2, 0, 3},
    {"Boot Lock", "BOOT_LOCK", "Boot lock. Once set with RDP level 1, the read protection cannot go back to level 0",
     "0=Boot based on the pad and option bit configuration|1=Boot forced from the main flash memory", 2, 16, 1, 0, 0},
};
#define T(id, f, ...) {id, f, sizeof f / sizeof *f, {0, __VA_ARGS__}}
const simObTable sim_ob_tables[] = {
    T(0x413, f4, 0x40023C14),
    T(0x482, u5, 0x40022040, 0x40022044, 0x40022048, 0x4002204C, 0x40022058),
    T(0x472, u5, 0x40022040, 0x40022044, 0x40022048, 0x4002204C, 0x40022058),
    T(0x484, h5, 0x40022050, 0x40022070, 0x400220C0),
    T(0x474, h5, 0x40022050, 0x40022070, 0x400220C0),
    T(0x497, wb0, 0x40001010),
    T(0x032, wb0, 0x40001010),
    T(0x495, wb, 0x58004020, 0x58004030, 0x5800402C),
    T(0x459, u0, 0x40022020, 0x40022080),
};
const int sim_ob_ntables = sizeof sim_ob_tables / sizeof *sim_ob_tables;

/* ---- OTP words per device (otp.c): names, read-only factory words, and fields ---- */
const simOtpRange sim_otp_map[] = {
    {0x500, 0, 0, 0, "CFG0"}, {0x500, 1, 2, 2, "reserved"}, {0x500, 3, 9, 0, "BOOTROM_CONFIG_#"}, {0x500, 10, 12, 2, "reserved"},
    {0x500, 13, 15, 2, "UID#"}, {0x500, 16, 16, 2, "PKG"}, {0x500, 17, 17, 2, "reserved"}, {0x500, 18, 18, 0, "HW2"},
    {0x500, 19, 23, 2, "reserved"}, {0x500, 24, 31, 0, "PKH#"}, {0x500, 32, 56, 0, "OEM#"}, {0x500, 57, 58, 0, "MAC_ADDRESS#"},
    {0x500, 59, 95, 0, "USER#"},
    {0x486, 0, 0, 0, "CFG0"}, {0x486, 1, 7, 2, "reserved"}, {0x486, 8, 10, 2, "UID#"}, {0x486, 11, 15, 2, "reserved"},
    {0x486, 16, 23, 0, "PKH#"}, {0x486, 24, 367, 0, "USER#"}, {0}
};
#define SECURED "0=Open: the device can still be provisioned|1=Closed: only authenticated code boots"
const simObField sim_otp_fields[] = {
    {0, "OTP_SECURED", "Security state of the device", SECURED, 0, 6, 1, 0, 0, 0, 0, 0x500},
    {0, "PKG", "Package code", "0=Reserved|1=TFBGA361|2=LFBGA448|3=TFBGA257|4=LFBGA354", 16, 27, 3, 0, 0, 0, 0, 0x500},
    {0, "PRODUCT_BELOW_2V5", "IO supply", "0=VDD above 2.5 V|1=VDD below 2.5 V: IO speed optimization on", 18, 13, 1, 0, 0, 0, 0, 0x500},
    {0, "OTP_SECURED", "Security state of the device", SECURED, 0, 6, 1, 0, 0, 0, 0, 0x486},
    {0}
};

/* power-up contents that the stand-in's part 2 computes from the tables (option bytes, OTP, core registers) */
void sim_power_up_hook(simState *s)
{
    const simObTable *t = sim_ob_table(s->dev->id);
    const char *c = s->dev->cpu;
    simState *old = sim;
    for (int i = 0; t && i < t->n; i++)
        if (!t->f[i].only || t->f[i].only == s->dev->id)
            s->ob[t->f[i].word] |= t->f[i].def << t->f[i].off;
    sim = s;
    *sim_reg(0xE000ED00) = strstr(c, "M33") ? 0x410FD214 : strstr(c, "M0+") ? 0x410CC601 : strstr(c, "M7") ? 0x411FC272 : 0x410FC241;
    *sim_reg(0xE000ED14) = 0x200;               /* CCR: STKALIGN */
    if (s->dev->id == 0x474)
        *sim_reg(0x08FFF000) = 0xFFFFFFFF;      /* first OTP word: no DA-Config provisioned */
    sim = old;
    sim_ob_sync(s);
    sim_otp_power_up(s);
    sim_wb_power_up(s);
}
