/*
 * Stand-in for the native programmer library, driving a simulated probe and device: the table of simulated devices.
 * Row i is reached through ST-LINK probe i, J-Link 600000000+i, UART port /dev/ttySIM<i> and USB DFU device USB<i>
 * (see probes.c). Another device = another row.
 */
#include "sim.h"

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
};
const int sim_ndevices = sizeof sim_devices / sizeof sim_devices[0];
