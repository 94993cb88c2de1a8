/*
 * Wraps a natively loaded device-programming library behind a single, lazily created instance, so
 * the rest of the application calls plain Java methods instead of JNA bindings. The constructor
 * picks the library file for the operating system, loads it through JNA, wraps it so that calls
 * are serialized, and allocates one by-value parameter structure per connection kind. Callers fill
 * those public structures and then call the matching Connect method. Each Connect method, and a
 * few other entry points, then stores the library's cancel pointer in the field p, which cancel,
 * isCanceled and the long-running operations write, read and reset. Methods that return lists turn
 * a native pointer plus a count into a JNA structure array, and several operations also report
 * usage events through AnalyticsManager.
 */
package com.st.api;

import com.st.Analytics.AnalyticsManager;
import com.st.updaterManager.Utility;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import org.apache.commons.lang3.SystemUtils;

/**
 * Most methods forward straight to the JNA proxy. The value of this class is in its shared state:
 * the parameter structures, the cancel pointer and the last comparison count, which successive
 * calls read and update.
 */
public class Programmer {

    /**
     * The JNA proxy for the native library. After construction it is the synchronized wrapper, so
     * only one thread at a time runs a call through it. If the load fails, the constructor ends
     * the process instead of leaving this field null.
     */
    public IProgrammer cubeProgrammer;
    /**
     * Passed by value to connectStLink and to createTargetInterfaceWithoutConnection. Callers set
     * its fields before either call, because the structure is copied into the native call as it
     * stands at that moment.
     */
    public IProgrammer.debugConnectParameters.ByValue dbgparams;
    /**
     * Read by ConnectJLink, and also by UnLockRDP2Jlink, so it must still hold the session's
     * settings when an unlock is requested.
     */
    public IProgrammer.jlinkConnectParameters.ByValue jlinkparams;
    /**
     * usartparams feeds ConnectUsartBootloader and CreateTargetInterfaceWithoutConnection.
     * otaparams is a separate structure that is read only by isTransparentMode.
     */
    public IProgrammer.usartConnectParameters.ByValue usartparams, otaparams;
    /**
     * Passed to connectSpiBootloader here and to createTargetInterfaceWithoutConnection.
     */
    public IProgrammer.spiConnectParameters.ByValue spiparams;
    /**
     * Passed to connectI2cBootloader and to createTargetInterfaceWithoutConnection.
     */
    public IProgrammer.i2cConnectParameters.ByValue i2cparams;
    /**
     * Passed to connectCanBootloader and to createTargetInterfaceWithoutConnection.
     */
    public IProgrammer.canConnectParameters.ByValue canparams;
    /**
     * Settings for connectDfuBootloader2. The older ConnectDfuBootloader uses usbIndex instead.
     */
    public IProgrammer.dfuConnectParameters.ByValue dfuParams;
    public IProgrammer.differentDataValues.ByValue diffDataValues;

    /**
     * Never assigned in this class. Callers set it, and ConnectDfuBootloader hands it to the
     * library unchanged.
     */
    public Pointer usbIndex ;
    // Cancel flag shared with the native library: 0 = running, 1 = cancel requested
    public Pointer p;
    /**
     * When true, DownloadFile skips the post-download memory type and flash size queries and goes
     * straight to the native download.
     */
    public volatile boolean isMPU  =false;
    public volatile boolean isWB = false;
    public volatile boolean isFlashLess = false;
    /**
     * Handed to the library only when setDisplayCallbacks is called, so callers set its function
     * fields first and then call that method.
     */
    public  IProgrammer.displayCallBacks.ByValue   callbacks;

    public IProgrammer.sfiSegmentInformation.ByValue sfiParsedInfo;

    /**
     * Holds the single instance that getInstance builds on first use. DownloadFile and getSeries
     * also reach the instance through this field.
     */
    private static Programmer programmer = null;

    /**
     * Stores the count or status returned by the most recent compareFlashWithFile or
     * compareTwoFiles call. getDifferenceCheckStatus can therefore still report a zero or negative
     * result after the list method has returned null.
     */
    private int iTotalDiff = 0;

    /**
     * Private so that getInstance is the only way to obtain the object. The native library is
     * loaded once, on the first getInstance call.
     */
    private Programmer() {

        try {
            // The library file name and folder depend on the operating system. On macOS it sits in
            // the bin folder. On Linux it sits in a sibling lib folder, one level up. Every other
            // system is treated as Windows and joined with a backslash.
            String apiPath = "";
            if (SystemUtils.IS_OS_MAC) {
                apiPath = Utility.cubeProgrammerBinPath + "/libCubeProgrammer_API.dylib";
            } else if (SystemUtils.IS_OS_LINUX) {
                apiPath = Utility.cubeProgrammerBinPath + "/../lib/libCubeProgrammer_API.so";
            } else {
                apiPath = Utility.cubeProgrammerBinPath + "\\CubeProgrammer_API.dll";
            }
            System.out.println("Loading PRG Library: " + apiPath);
            // JNA loads from the absolute path built above, not from the system search path.
            cubeProgrammer = Native.loadLibrary(apiPath, IProgrammer.class);
            // synchronizedLibrary wraps the proxy so that every interface method locks on the
            // library. Concurrent UI and worker threads therefore cannot interleave calls into the
            // native state.
            cubeProgrammer = (IProgrammer) Native.synchronizedLibrary(cubeProgrammer);

        } catch (UnsatisfiedLinkError e) {
            System.out.println("Native code library failed to load:\n" + e);
            com.st.utility.Utility.messagePopup(Alert.AlertType.ERROR, "CubeProgrammer_API or one of its dependencies is missing."
                    + " Please try reinstalling the program "
                    + "or check your java architecture.", "Error", null, false);
            // Platform.exit asks JavaFX to shut down. System.exit(-2) then ends the JVM at once
            // with a nonzero status, so the parameter structures below are never built around a
            // missing library.
            Platform.exit();
            System.exit(-2);
        }

        // JNA by-value structures are declared as inner classes here. Each ByValue therefore needs
        // an enclosing instance, which is why a plain structure is created first and then used
        // only as the outer object.
        IProgrammer.debugConnectParameters dbg = new IProgrammer.debugConnectParameters();
        dbgparams = dbg.new ByValue();

        IProgrammer.jlinkConnectParameters jlink = new IProgrammer.jlinkConnectParameters();
        jlinkparams = jlink.new ByValue();

        IProgrammer.usartConnectParameters usart = new IProgrammer.usartConnectParameters();
        usartparams = usart.new ByValue();

        IProgrammer.dfuConnectParameters dfu = new IProgrammer.dfuConnectParameters();
        dfuParams = dfu.new ByValue();

        new IProgrammer.usartConnectParameters();
        otaparams = usart.new ByValue();

        IProgrammer.spiConnectParameters spi = new IProgrammer.spiConnectParameters();
        spiparams = spi.new ByValue();

        IProgrammer.i2cConnectParameters i2c = new IProgrammer.i2cConnectParameters();
        i2cparams = i2c.new ByValue();

        IProgrammer.canConnectParameters can = new IProgrammer.canConnectParameters();
        canparams = can.new ByValue();

        IProgrammer.displayCallBacks dp = new IProgrammer.displayCallBacks();
        callbacks = dp.new ByValue();

        IProgrammer.differentDataValues diffValues = new IProgrammer.differentDataValues();
        diffDataValues = diffValues.new ByValue();
        
        IProgrammer.sfiSegmentInformation test = new IProgrammer.sfiSegmentInformation();
        sfiParsedInfo = test.new ByValue();

    }

    /**
     * The first call constructs the instance and loads the library. Every later call returns that
     * same object.
     */
    public static Programmer getInstance() {
        if (programmer == null) {
            programmer = new Programmer();
        }
        return programmer;
    }

    public void setVerbosityLevel(int level) {
        cubeProgrammer.setVerbosityLevel(level);
    }

    /**
     * The library allocates the probe array, returns its length and writes the array address into
     * st_link_list. The structure at that address is element 0, and toArray(number) maps number
     * consecutive elements from native memory; with a count of 2 the result has two entries. A
     * count of 0 yields null rather than an empty array. The shared flag is passed through
     * unchanged.
     */
    public IProgrammer.debugConnectParameters[] GetStLinkList(int shared) {
        PointerByReference st_link_list = new PointerByReference();
        int number = cubeProgrammer.getStLinkList(st_link_list, shared);
        if (number == 0) {
            return null;
        }
        Pointer p = st_link_list.getValue();
        IProgrammer.debugConnectParameters dbg = new IProgrammer.debugConnectParameters(p);
        IProgrammer.debugConnectParameters[] dbgs
                = (IProgrammer.debugConnectParameters[]) dbg.toArray(number);
        return dbgs;
    }

    /**
     * The native return value is not examined. Exactly one faultBits element is always read from
     * the address the library writes back, and it is returned as a one-element array.
     */
    public IProgrammer.faultBits[] HardFaultAnalyzer() {
        PointerByReference faultBits = new PointerByReference();
        cubeProgrammer.HardFaultAnalyser(faultBits);
        Pointer p = faultBits.getValue();
        IProgrammer.faultBits fb
                = new IProgrammer.faultBits(p);
        IProgrammer.faultBits[] fbs
                = (IProgrammer.faultBits[]) fb.toArray(1);
        return fbs;
    }

    /**
     * Uses the same pointer-plus-count mapping as GetStLinkList, and returns null when no probes
     * are reported.
     */
    public IProgrammer.jlinkConnectParameters[] getJLinkList() {
        PointerByReference j_link_list = new PointerByReference();
        int number = cubeProgrammer.getJLinkList(j_link_list);
        if (number == 0) {
            return null;
        }
        Pointer p = j_link_list.getValue();
        IProgrammer.jlinkConnectParameters jlk = new IProgrammer.jlinkConnectParameters(p);
        IProgrammer.jlinkConnectParameters[] jlks = (IProgrammer.jlinkConnectParameters[]) jlk.toArray(number);
        return jlks;
    }

    /**
     * Uses the same pattern for serial ports, and returns null when the library reports none.
     */
    public IProgrammer.usartConnectParameters[] GetUsartList() {
        PointerByReference usart_list = new PointerByReference();
        int number = cubeProgrammer.getUsartList(usart_list);
        if (number == 0) {
            return null;
        }
        Pointer p = usart_list.getValue();
        IProgrammer.usartConnectParameters usart
                = new IProgrammer.usartConnectParameters(p);
        IProgrammer.usartConnectParameters[] usarts
                = (IProgrammer.usartConnectParameters[]) usart.toArray(number);
        return usarts;
    }

    /**
     * pid and vid are passed through as the filter for the DFU enumeration. As with the other
     * lists, a count of 0 gives null.
     */
    public IProgrammer.dfuDeviceInfo[] GetDfuDeviceList(int pid, int vid) {
        PointerByReference dfu_list = new PointerByReference();
        int number = cubeProgrammer.getDfuDeviceList(dfu_list, pid, vid);
        if (number == 0) {
            return null;
        }
        Pointer p = dfu_list.getValue();
        IProgrammer.dfuDeviceInfo dfu
                = new IProgrammer.dfuDeviceInfo(p);
        IProgrammer.dfuDeviceInfo[] dfus = (IProgrammer.dfuDeviceInfo[]) dfu.toArray(number);
        return dfus;
    }

    /**
     * The cancel pointer is fetched after the connect whatever its result. p then refers to the
     * flag the library holds for this session, and every later cancel or reset writes there.
     */
    public int ConnectStLink() {
        int result = cubeProgrammer.connectStLink(dbgparams);
        p = cubeProgrammer.getCancelPointer();
        return result;
    }

    /**
     * Follows the same connect-then-fetch-cancel-pointer order as ConnectStLink.
     */
    public int ConnectJLink() {
        int result = cubeProgrammer.connectJLink(jlinkparams);
        p = cubeProgrammer.getCancelPointer();
        return result;
    }

    public int ConnectUsartBootloader() {
        int result = cubeProgrammer.connectUsartBootloader(usartparams);
        p = cubeProgrammer.getCancelPointer();
        return result;
    }

    /**
     * Passes usbIndex exactly as the caller left it, and then refreshes p.
     */
    public int ConnectDfuBootloader() {
        int result = cubeProgrammer.connectDfuBootloader(usbIndex);
        p = cubeProgrammer.getCancelPointer();
        return result;
    }

    public int connectDfuBootloader2() {
        int result = cubeProgrammer.connectDfuBootloader2(dfuParams);
        p = cubeProgrammer.getCancelPointer();
        return result;
    }

    public int ConnectSPIBootloader() {
        int result = cubeProgrammer.connectSpiBootloader(spiparams);
        p = cubeProgrammer.getCancelPointer();
        return result;
    }

    public int ConnectI2CBootloader() {
        int result = cubeProgrammer.connectI2cBootloader(i2cparams);
        p = cubeProgrammer.getCancelPointer();
        return result;
    }

    public int ConnectCANBootloader() {
        int result = cubeProgrammer.connectCanBootloader(canparams);
        p = cubeProgrammer.getCancelPointer();
        return result;
    }

    /**
     * Writes 0 into the cancel flag before reading. A cancel requested during an earlier operation
     * would otherwise still be set and could stop this read. The null check covers calls made
     * before any connect, or after DeleteInterface.
     */
    public int ReadMemory(int address, PointerByReference data, int size) {
        if (p != null) {
            p.setInt(0, 0);
        }
        return cubeProgrammer.readMemory(address, data, size);
    }

    /**
     * Clears the cancel flag like ReadMemory. The memory-edition analytics event is sent before
     * the native write, so it is recorded even when the edit fails.
     */
    public int SectorEdit(int address, Pointer data, int size) {
        if (p != null) {
            p.setInt(0, 0);
        }
        AnalyticsManager.sendGuiRequest("CubePRG_PF_Programming_MemoryEdition", "true", false);
        return cubeProgrammer.editSector(address, data, size);
    }

    /**
     * The cancel flag is cleared before either download path. The TSV check is an ends-with test
     * on the two spellings shown, so "a.tsv" and "A.TSV" match but "a.Tsv" is treated as a binary
     * file.
     */
    public int DownloadFile(WString file_path, int address, int skipErase, int verify, WString binPath) {
        if (p != null) {
            p.setInt(0, 0);
        }
        boolean isTsv = file_path.toString().endsWith(".tsv")
                || file_path.toString().endsWith(".TSV");
        if (!isMPU) {
            // On the non-MPU path, a result of -1 suppresses the memory queries. They also run
            // only when isDfuIap returns 0. Each of the three values is sent only when the library
            // returns a non-empty string.
            int downloaded = cubeProgrammer.downloadFile(file_path, address, skipErase, verify, binPath);
            if (downloaded != -1 && programmer.isDfuIap() == 0) {
                String sMemoryType = getMemoryType();
                if (!(sMemoryType.isEmpty())) {
                    AnalyticsManager.sendGuiRequest("CubePRG_GI_MemoryType", sMemoryType, false);
                }
                String sInternalFlashSize = getInternalFlashSize();
                String sExternalFlashSize = getExternalFlashSize();
                if (!(sInternalFlashSize.isEmpty())) {
                    AnalyticsManager.sendGuiRequest("CubePRG_GI_UsedInternalFlashSize", sInternalFlashSize, false);
                }
                if (!(sExternalFlashSize.isEmpty())) {
                    AnalyticsManager.sendGuiRequest("CubePRG_GI_UsedExternalFlashSize", sExternalFlashSize, false);
                }
            }
            // The program-type event is sent whatever the download result, because the result is
            // returned only after this branch.
            if (isTsv) {
                AnalyticsManager.sendGuiRequest("CubePRG_PF_Programming_TSVProg", "true", false);
            } else {
                AnalyticsManager.sendGuiRequest("CubePRG_PF_Programming_BinaryProg", "true", false);
            }
            return downloaded;
        }
        // On the MPU path, the event is sent before the native download starts, and no memory type
        // or size queries are made.
        if (isTsv) {
            AnalyticsManager.sendGuiRequest("CubePRG_PF_Programming_TSVProg", "true", false);
        } else {
            AnalyticsManager.sendGuiRequest("CubePRG_PF_Programming_BinaryProg", "true", false);
        }
        return cubeProgrammer.downloadFile(file_path, address, skipErase, verify, binPath);
    }

    public int Execute(int address) {
        return cubeProgrammer.execute(address);
    }

    /**
     * Clears the cancel flag first, for the same reason as ReadMemory. sFlashMemName is passed
     * through to select which memory the library erases.
     */
    public int MassErase(String sFlashMemName) {
        if (p != null) {
            p.setInt(0, 0);
        }
        return cubeProgrammer.massErase(sFlashMemName);
    }

    /**
     * sector_nbr tells the library how many entries of sectors to use. The array is passed as
     * given.
     */
    public int SectorErase(int[] sectors, int sector_nbr, String sFlashMemName) {
        return cubeProgrammer.sectorErase(sectors, sector_nbr, sFlashMemName);
    }

    public int GetStorageStructure(PointerByReference device_storage) {
        return cubeProgrammer.getStorageStructure(device_storage);
    }

    public int GetAltSetting(PointerByReference altSettingStructure, Pointer usb_index) {
        return cubeProgrammer.getAltSetting(altSettingStructure, usb_index);
    }

    /**
     * Disconnects and then drops the cancel pointer. Afterwards cancel and isCanceled do nothing
     * and report false until the next connect fetches a new pointer.
     */
    public void DeleteInterface() {
        cubeProgrammer.disconnect();
        p = null;
    }

    public void DeleteLoaders() {
        cubeProgrammer.deleteLoaders();
    }

    public void CubeProgrammerExit() {
        cubeProgrammer.deleteInterfaceList();
    }

    /**
     * Returns null when there is no library proxy. Otherwise it returns whatever
     * getDeviceGeneralInf hands back.
     */
    public IProgrammer.generalInf GetDeviceStructure() {
        IProgrammer.generalInf d = null;
        if (cubeProgrammer != null) {
            d = cubeProgrammer.getDeviceGeneralInf();
        }
        return d;
    }

    /**
     * The null check returns the same value either way, so the caller receives the library's
     * result directly, including null.
     */
    public IProgrammer.peripheral_C InitOptionBytesInterface() {
        IProgrammer.peripheral_C c = cubeProgrammer.initOptionBytesInterface();
        if (c != null) {
            return c;
        }
        return (null);
    }

    /**
     * deviceId is given as a short and selects the option-byte description without reading it from
     * a connected device.
     */
    public IProgrammer.peripheral_C FastRomInitOptionBytesInterface(short deviceId) {
        IProgrammer.peripheral_C c = cubeProgrammer.fastRomInitOptionBytesInterface(deviceId);
        if (c != null) {
            return c;
        }
        return (null);
    }

    public void FreeFileData(IProgrammer.fileData_C data) {
        cubeProgrammer.freeFileData(data);
    }

    public int WriteOptionBytes(String command) {
        return cubeProgrammer.sendOptionBytesCmd(command);
    }

    public int ReadUnprotect() {
        return cubeProgrammer.readUnprotect();
    }

    public int TzenRegression() {
        return cubeProgrammer.tzenRegression();
    }

    public Pointer FileOpen(WString filePath) {
        return cubeProgrammer.fileOpen(filePath);
    }

    /**
     * The library receives a copy of callbacks as it is at this moment. Changing the structure
     * afterwards has no effect until this method is called again.
     */
    public void setDisplayCallbacks() {
        cubeProgrammer.setDisplayCallbacks(callbacks);
    }

    public void setLoadersPath(String path) {
        cubeProgrammer.setLoadersPath(path);
    }

    public void setTranslationFilesPath(String path) {
        cubeProgrammer.setTranslationFilesPath(path);
    }

    /**
     * Treats the array as a zero-terminated C string. k stops at the first 0x00 byte, or runs to
     * the array length if there is none, and the bytes before it are decoded with the platform
     * default charset. For {0x41, 0x42, 0x00, 0x43} the result is "AB".
     */
    public static String byteArrayToString(byte[] array) {
        int k = 0;
        for (; k < array.length; k++) {
            if (array[k] == 0x00) {
                break;
            }
        }
        return new String(array, 0, k);
    }

    public int getExternalLoaders(String path, PointerByReference external_storage_nfo) {
        return cubeProgrammer.getExternalLoaders(path, external_storage_nfo);
    }

    public void setExternalLoaderPath(String path, PointerByReference externalLoaders_Info, int isImported) {
        cubeProgrammer.setExternalLoaderPath(path, externalLoaders_Info, isImported);
    }

    public void setExternalLoaderOBL(String path, PointerByReference externalLoaders_Info) {
        cubeProgrammer.setExternalLoaderOBL(path, externalLoaders_Info);
    }

    public void removeExternalLoader(String path, int isImported) {
        cubeProgrammer.removeExternalLoader(path, isImported);
    }

    public void deselectNonExistingLoaders(int isNonExistingLoader, int Deselect) {
        cubeProgrammer.deselectNonExistingLoaders(isNonExistingLoader, Deselect);
    }

    public int getTargetInterfaceType() {
        return cubeProgrammer.getTargetInterfaceType();
    }

    public int checkDeviceConnection() {
        return cubeProgrammer.checkDeviceConnection();
    }

    /**
     * Sets the shared flag to 1. This is a no-op when no session pointer is held.
     */
    public void cancel() {
        if (p != null) {
            p.setInt(0, 1);
        }
    }

    /**
     * Returns true only when the flag holds exactly 1. Any other value, or a null pointer, gives
     * false.
     */
    public boolean isCanceled() {
        if (p != null) {
            if (p.getInt(0) == 1) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    public int initSecurity() {
        return cubeProgrammer.initSecurity();
    }

    public int getChipCertificate(WString certificateFile) {
        return cubeProgrammer.getChipCertificate(certificateFile);
    }

    public long getProductID() {
        return cubeProgrammer.getProductID();
    }

    public int getMpuProductID(PointerByReference value, WString tfaFile) {
        return cubeProgrammer.getMpuProductID(value, tfaFile);
    }

    public int getMpuChipCertificate(WString certificateFile, WString tfaFile) {
        return cubeProgrammer.getMpuChipCertificate(certificateFile, tfaFile);
    }

    public int getHsmMpuLicense(int slotId, WString licenseFile, WString tfaFile) {
        return cubeProgrammer.getHsmMpuLicense(slotId, licenseFile, tfaFile);
    }

    /**
     * Converts the native status to a boolean: 0 means the abort was accepted.
     */
    public boolean abortCommand() {
        int status = cubeProgrammer.abortCommand();
        return (status == 0);
    }

    public int OBkeyProv(WString path) {
        AnalyticsManager.sendGuiRequest("CubePRG_PF_ObKeyProv", "true", false);
        return cubeProgrammer.OBkeyProv(path);
    }

    /**
     * The four analytics events carry fixed strings, sent before the native call whatever the
     * connected device is. The native result is returned unchanged.
     */
    public int DebugAuth(WString pwd, WString key, WString cert, WString perm, int mode, WString serialNumber) {
        AnalyticsManager.sendGuiRequest("CubePRG_SI_DeviceID", "0x484 - Mustang", false);
        AnalyticsManager.sendGuiRequest("series", "STM32H5", false);
        AnalyticsManager.sendGuiRequest("board", "STM32H56x/573", false);
        AnalyticsManager.sendGuiRequest("CubePRG_PF_DebugAuthen", "true", false);
        int result = (cubeProgrammer.DebugAuth(pwd, key, cert, perm, mode, serialNumber));
        return result;
    }

    /**
     * The analytics event is sent before provisioning starts, so a failed attempt is still
     * counted.
     */
    public boolean ProvisioningOTP(WString password, WString folder_path) {
        AnalyticsManager.sendGuiRequest("CubePRG_PF_PasswordProv", "true", false);
        return (cubeProgrammer.ProvisioningOTP(password, folder_path));
    }

    public boolean OtpProvisionnigLock(WString key_path, long address, boolean lock) {
        return (cubeProgrammer.OtpProvisionnigLock(key_path, address, lock));
    }

    /**
     * The native byte is widened with sign extension. Values 0x80 to 0xFF come back negative; for
     * example 0x90 becomes -112.
     */
    public int getProdStateViper() {
        byte productStateValue = cubeProgrammer.getProdStateViper();
        return productStateValue;
    }

    /**
     * Returns the raw discovery code. Codes 0, 1 and 3 also print a message. System.out.print adds
     * no newline, so the number and the message appear run together on one line.
     */
    public int Discovery() {
        int result;
        result = cubeProgrammer.Discovery();
        System.out.print(result);
        if (result == 0) {
            System.out.print("java : please enter a password");
        }
        if (result == 1) {
            System.out.print("java : please enter a key and certificate");
        }
        if (result == 3) {
            System.out.print("discovery failed !!!!!!!!!");
        }
        return result;
    }

    /**
     * This getter and the ones down to getCryptoPointer use a local variable named p. That local
     * shadows the field, so none of them changes the cancel pointer.
     */
    public Pointer getDiscoveryPointer() {
        Pointer p = cubeProgrammer.getDiscoveryPointer();
        return p;
    }

    public Pointer getCountPointer() {
        Pointer p = cubeProgrammer.getCountPointer();
        return p;
    }

    public Pointer getPermission() {
        Pointer p = cubeProgrammer.getPermission();
        return p;
    }

    public Pointer getPermissionsNumber() {
        Pointer p = cubeProgrammer.getPermissionsNumber();
        return p;
    }

    public void setPermission(WString permission, int index) {
        cubeProgrammer.setPermission(permission, index);
    }

    public Pointer getPwdPointer() {
        Pointer p = cubeProgrammer.getPwdPointer();
        return p;
    }

    public Pointer getKeyPointer() {
        Pointer p = cubeProgrammer.getKeyPointer();
        return p;
    }

    public Pointer getCertPointer() {
        Pointer p = cubeProgrammer.getCertPointer();
        return p;
    }

    public Pointer getPerPointer() {
        Pointer p = cubeProgrammer.getPerPointer();
        return p;
    }

    public Pointer getDevicePointer() {
        Pointer p = cubeProgrammer.getDevicePointer();
        return p;
    }

    public Pointer getSoc1() {
        Pointer p = cubeProgrammer.getSoc1Pointer();
        return p;
    }

    public Pointer getSoc2() {
        Pointer p = cubeProgrammer.getSoc2Pointer();
        return p;
    }

    public Pointer getSoc3() {
        Pointer p = cubeProgrammer.getSoc3Pointer();
        return p;
    }

    public Pointer getSoc4() {
        Pointer p = cubeProgrammer.getSoc4Pointer();
        return p;
    }

    public Pointer getcyclePointer() {
        Pointer p = cubeProgrammer.getcyclePointer();
        return p;
    }

    public Pointer getCryptoPointer() {
        Pointer p = cubeProgrammer.getCryptoPointer();
        return p;
    }

    /**
     * The 128-bit password travels as four long values, first quarter to fourth, in the order the
     * library expects them.
     */
    public int LockRDP1(long firstQuarterPassword, long secondQuarterPassword, long thirdQuarterPassword, long forthQuarterPassword) {
        return cubeProgrammer.LockRDP1(firstQuarterPassword, secondQuarterPassword, thirdQuarterPassword, forthQuarterPassword);
    }

    public int UnLockRDP1(long firstQuarterPassword, long secondQuarterPassword, long thirdQuarterPassword, long forthQuarterPassword) {
        return cubeProgrammer.unLockRDP1(firstQuarterPassword, secondQuarterPassword, thirdQuarterPassword, forthQuarterPassword);
    }

    public int getOEMLockstatus() {
        return cubeProgrammer.getOEMLockstatus();
    }

    public int DisablePswdRDP1() {
        return cubeProgrammer.DisablePswdRDP1();
    }

    public int LockRDP2(long firstQuarterPassword, long secondQuarterPassword, long thirdQuarterPassword, long forthQuarterPassword) {
        return cubeProgrammer.LockRDP2(firstQuarterPassword, secondQuarterPassword, thirdQuarterPassword, forthQuarterPassword);
    }

    /**
     * AP selects the access port and is passed as the fifth argument after the four password
     * quarters.
     */
    public int UnLockRDP2(long firstQuarterPassword, long secondQuarterPassword, long thirdQuarterPassword, long forthQuarterPassword, int AP) {
        return cubeProgrammer.unLockRDP2(firstQuarterPassword, secondQuarterPassword, thirdQuarterPassword, forthQuarterPassword, AP);
    }

    /**
     * Also sends jlinkparams, so the J-Link settings of the current session must still be filled
     * in.
     */
    public int UnLockRDP2Jlink(long firstQuarterPassword, long secondQuarterPassword, long thirdQuarterPassword, long forthQuarterPassword, int AP) {
        return cubeProgrammer.unLockRDP2Jlink(firstQuarterPassword, secondQuarterPassword, thirdQuarterPassword, forthQuarterPassword, AP,jlinkparams);
    }

    public int DisablePswdRDP2() {
        return cubeProgrammer.DisablePswdRDP2();
    }

    public int getAuthID() {
        return cubeProgrammer.getAuthID();
    }

    /**
     * Maps a native status of 0 to true and any other status to false.
     */
    public boolean SFIParsedInfo(WString sfiFile){
        if(cubeProgrammer.SFIParsedInfo(sfiFile) == 0){
            return true;
        }
        return false;
    }
    
    /**
     * Unlike the other list methods, this one decides on the returned pointer, not the count. A
     * null address gives null, and otherwise number is used as the array length.
     */
    public IProgrammer.sfiSegmentInformation[] getSfiSegmentInfo(WString sfiFile) {
        PointerByReference TEMP = new PointerByReference();
        int number = cubeProgrammer.getSfiSegmentInfo(sfiFile, TEMP);
        Pointer p = TEMP.getValue();
         if (p == null) {
            return null;
        }
        IProgrammer.sfiSegmentInformation dbg = new IProgrammer.sfiSegmentInformation(p);
        IProgrammer.sfiSegmentInformation[] dbgs = (IProgrammer.sfiSegmentInformation[]) dbg.toArray(number);
        return dbgs;

    }
    
     /**
      * secureManagerTracking is a separate native call made before programming. The analytics
      * event is sent only when it returns 1.
      */
     public int programSfi(WString sfiFile, WString licenseFile, WString RSSePath, int hsmSlotId, int protocol, WString mcsvFile, WString ecsvFile) {
        if (secureManagerTracking() == 1) {
            AnalyticsManager.sendGuiRequest("CubePRG_PF_SecureManager", "true", false);
        }
        return cubeProgrammer.programSfi(sfiFile, licenseFile, RSSePath, hsmSlotId, protocol, mcsvFile, ecsvFile);
    }

    /**
     * Maps a native status of 0 to true.
     */
    public boolean programSMI(String smiFile, String licenseFile, int address, int hsmSlotId, int protocol) {
        if (cubeProgrammer.programSMI(smiFile, licenseFile, address, hsmSlotId, protocol) == 0) {
            return true;
        }
        return false;
    }

    public int programSsp(WString sspFile, WString licenseFile, WString tfaPath, int hsmSlotId) {
        return cubeProgrammer.programSsp(sspFile, licenseFile, tfaPath, hsmSlotId);
    }

    public int autoDetectHSM() {
        return cubeProgrammer.autoDetectHSM();
    }

    public String getHsmFirmwareID(int hsmSlotId) {
        return cubeProgrammer.getHsmFirmwareID(hsmSlotId);
    }

    public int getHsmCounter(int slotId) {
        return cubeProgrammer.getHsmCounter(slotId);
    }

    public String getHsmState(int hsmSlotId) {
        return cubeProgrammer.getHsmState(hsmSlotId);
    }

    public String getHsmVersion(int hsmSlotId) {
        return cubeProgrammer.getHsmVersion(hsmSlotId);
    }

    public String getHsmType(int hsmSlotId) {
        return cubeProgrammer.getHsmType(hsmSlotId);
    }

    public int getHSMLicense(int hsmSlotId, WString outLicensePath) {
        return cubeProgrammer.getHsmLicense(hsmSlotId, outLicensePath);
    }

    /**
     * This and the two save methods below map a native status of 0 to true and anything else to
     * false.
     */
    public boolean verify(IProgrammer.fileData_C data, int address) {
        return (cubeProgrammer.verify(data, address) == 0);
    }

    public boolean saveFileToFile(IProgrammer.fileData_C fileData, WString sFileName) {
        return (cubeProgrammer.saveFileToFile(fileData, sFileName) == 0);
    }

    public boolean saveMemoryToFile(int address, int size, WString sFileName) {
        return (cubeProgrammer.saveMemoryToFile(address, size, sFileName) == 0);
    }

    /**
     * Uses otaparams, not usartparams, as the serial settings to probe.
     */
    public int isTransparentMode() {
        return cubeProgrammer.isTransparentMode(otaparams);
    }

    /**
     * Fetches the cancel pointer itself and then clears the flag. Automatic mode therefore starts
     * uncancelled even when no Connect method of this class ran first. The analytics event is sent
     * after the native call returns.
     */
    public void automaticMode(WString file_path, int address, int skipErase, int verify,
            int isMassErase, String obCommand, int run) {

        p = cubeProgrammer.getCancelPointer();

        if (p != null) {
            p.setInt(0, 0);
        }
        cubeProgrammer.automaticMode(file_path, address, skipErase, verify, isMassErase, obCommand, run);
        AnalyticsManager.sendGuiRequest("CubePRG_PF_Programming_AutomaticMode", "true", false);

    }

    /**
     * Works like automaticMode. serialAddress, serialSize and serialInitialData describe where the
     * serial number is written and its starting bytes, and they are passed through untouched.
     */
    public void serialNumberingAutomaticMode(WString file_path, int address,int skipErase,int verify, int isMassErase, String obCommand, int run, int enableSerialNumbering, int serialAddress, int serialSize, Pointer serialInitialData) {

        p = cubeProgrammer.getCancelPointer();

        if (p != null) {
            p.setInt(0, 0);
        }
        cubeProgrammer.serialNumberingAutomaticMode(file_path, address, skipErase, verify, isMassErase, obCommand, run, enableSerialNumbering, serialAddress, serialSize, serialInitialData);
        AnalyticsManager.sendGuiRequest("CubePRG_PF_Programming_SerialNumberingAutomaticMode", "true", false);
    }

    public int readCortexReg(int reg, Pointer value) {
        return cubeProgrammer.readCortexReg(reg, value);
    }

    public void Run() {
        cubeProgrammer.Run();
    }

    public void Halt() {
        cubeProgrammer.Halt();
    }

    public void SystemReset() {
        cubeProgrammer.SystemReset();
    }

    public void CoreReset() {
        cubeProgrammer.CoreReset();
    }

    public void HardWareReset() {
        cubeProgrammer.HardWareReset();

    }

    /**
     * Translates the native core state code into a label. Any code outside 0 to 4 is reported as
     * RUNNING, the same label as code 0, so callers cannot tell those two cases apart.
     */
    public String GetCoreState() {
        int stat = 0;
        String State = "";
        stat = cubeProgrammer.getCoreState();
        switch (stat) {
            case 0:
                State = "RUNNING";
                break;
            case 1:
                State = "HALTED";
                break;
            case 2:
                State = "LOCKUP";
                break;
            case 3:
                State = "RESET";
                break;
            case 4:
                State = "SLEEP";
                break;
            default:
                State = "RUNNING";
                break;
        }
        return State;
    }

    public void Step() {
        cubeProgrammer.Step();
    }

    public int writeCortexRegistres(int reg, int data) {
        return cubeProgrammer.writeCortexRegistres(reg, data);
    }

    public int write32Registers(double address, int data, int size) {
        return cubeProgrammer.write32Registers(address, data, size);
    }

    public int read32Registers(double address, Pointer data, int size) {
        return cubeProgrammer.read32Registers(address, data, size);
    }

    /**
     * The native create call is made only for the exact name "STLINK"; any other name returns 0
     * without creating anything. In both cases the cancel pointer is refreshed and the calling
     * thread then sleeps for one second before returning.
     */
    public int CreateTargetInterfaceWithoutConnection(String interfaceName) {
        int createSatus = 0;
        if ("STLINK".equals(interfaceName)) {
            createSatus = cubeProgrammer.createTargetInterfaceWithoutConnection(interfaceName, dbgparams, usartparams, spiparams, canparams, i2cparams);
        }
        p = cubeProgrammer.getCancelPointer();

        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return createSatus;
    }
    
    
  /**
   * Refreshes the field p from the library and returns it. Later cancel and reset calls use this
   * new pointer.
   */
  public Pointer GetCancelPointer() {
	  p = cubeProgrammer.getCancelPointer();
      return p; 
  }
 
  /**
   * DownloadFile checks this value and sends memory analytics only when it returns 0.
   */
  public int isDfuIap() {
	     return  cubeProgrammer.isDfuIap();
	}

    /**
     * State and Status are String arrays that the library fills as output slots.
     */
    public int getRSSstate(String[] State, String[] Status) {
        return cubeProgrammer.getRSSstate(State, Status);
    }

    public int firmwareUpgrade(WString filePath, int address, int firstInstall, int startStack, int verify) {
        return cubeProgrammer.firmwareUpgrade(filePath, address, firstInstall, startStack, verify);
    }

    public int firmwareDelete() {
        return cubeProgrammer.firmwareDelete();
    }

    public int antiRollBack() {
        return cubeProgrammer.antiRollBack();
    }

    public int startFus() {
        return cubeProgrammer.startFus();
    }

    public int startWirelessStack() {
        return cubeProgrammer.startWirelessStack();
    }

    public int updateAuthKey(WString filePath) {
        return cubeProgrammer.updateAuthKey(filePath);
    }

    public int authKeyLock() {
        return cubeProgrammer.authKeyLock();
    }

    public int writeUserKey(WString filePath, byte keyType) {
        return cubeProgrammer.writeUserKey(filePath, keyType);
    }

    public int getStlinkFrequency() {
        return cubeProgrammer.getStlinkCurrentFrequency();
    }

    public int isDefaultFlashSize() {
        return cubeProgrammer.isDefaultFlashSize();
    }

    public int getStlinkAp() {
        return cubeProgrammer.getStlinkCurrentAp();
    }

    public int swvIsSupported() {
        return cubeProgrammer.swvIsSupported();
    }

    public int swvConfig(double systemClk, int port, Pointer baudrate) {
        return cubeProgrammer.swvConfig(systemClk, port, baudrate);
    }

    public int swvGetPrintfData(PointerByReference data, Pointer receivedPrintfNumber) {
        return cubeProgrammer.swvGetPrintfData(data, receivedPrintfNumber);
    }

    public int swvClose() {
        return cubeProgrammer.swvClose();
    }

    public int swvRestartReception() {
        return cubeProgrammer.swvRestartReception();
    }

    public int swvResetInfo() {
        return cubeProgrammer.swvResetInfo();
    }

    public int swvOpenLogFile(WString filePath) {
        return cubeProgrammer.swvOpenLogFile(filePath);
    }

    public int swvCloseLogFile() {
        return cubeProgrammer.swvCloseLogFile();
    }

    public int getPID() {
        return cubeProgrammer.getPID();
    }
    
    public int getVID() {
        return cubeProgrammer.getVID();
    }
    
    public void setVID(int iVID) {
        cubeProgrammer.setVID(iVID);
    }
    
    public void setPID(int iPID) {
        cubeProgrammer.setPID(iPID);
    }
    
    public int createKmsCredential(String sHeaderFile) {
        return cubeProgrammer.createKmsCredential(sHeaderFile);
    }
    
    public int fillMemory(String sStartAddress, String sSize, String sPattern, String sFormat) {
        return cubeProgrammer.fillMemory(sStartAddress, sSize, sPattern, sFormat);
    }

    public int checkBlank() {
        return cubeProgrammer.checkBlank();
    }
    
    /**
     * The native call returns the number of differences and writes the array address. The count is
     * stored in iTotalDiff, and a count of zero or less returns null. A count of 3, for example,
     * maps three consecutive differentDataValues elements.
     */
    public IProgrammer.differentDataValues[] GetDifferentDataValues(String sFile, String sStartAddress, int iDataWidth) {
        PointerByReference diffDataList = new PointerByReference();
        iTotalDiff = cubeProgrammer.compareFlashWithFile(diffDataList, sFile, sStartAddress, iDataWidth);

        if (iTotalDiff <= 0) {
            return null;
        }
        Pointer p = diffDataList.getValue();
        IProgrammer.differentDataValues diffValue = new IProgrammer.differentDataValues(p);
        IProgrammer.differentDataValues[] diffValues = (IProgrammer.differentDataValues[]) diffValue.toArray(iTotalDiff);
        return diffValues;
    }

    /**
     * Reports the count or status saved by the last comparison in this instance. It returns 0 if
     * no comparison has run.
     */
    public int getDifferenceCheckStatus() {
        return iTotalDiff;
    }
    
    /**
     * Same mapping as GetDifferentDataValues, comparing two files instead of flash and a file. It
     * overwrites the same iTotalDiff.
     */
    public IProgrammer.differentDataValues[] GetFileDifferentDataValues(String sFirstFile, String sSecondFile, int iDataWidth) {
        PointerByReference diffDataList = new PointerByReference();
        iTotalDiff = cubeProgrammer.compareTwoFiles(diffDataList, sFirstFile, sSecondFile, iDataWidth);

        if (iTotalDiff <= 0) {
            return null;
        }
        Pointer p = diffDataList.getValue();
        IProgrammer.differentDataValues diffValue = new IProgrammer.differentDataValues(p);
        IProgrammer.differentDataValues[] diffValues = (IProgrammer.differentDataValues[]) diffValue.toArray(iTotalDiff);
        return diffValues;
    }

    /**
     * The null check passes the library's result through unchanged.
     */
    public IProgrammer.SVD_Device_Info_C initSvdViewer(WString fileName) {
        IProgrammer.SVD_Device_Info_C c = cubeProgrammer.initSvdViewer(fileName);
        if (c != null) {
            return c;
        }
        return (null);
    }

    /**
     * index selects the peripheral inside the SVD data loaded by initSvdViewer, so that call comes
     * first.
     */
    public IProgrammer.Peripheral_SVD_C readSvdPeripheral(int index) {
        IProgrammer.Peripheral_SVD_C c = cubeProgrammer.readSvdPeripheral(index);
        if (c != null) {
            return c;
        }
        return (null);
    }

    public int writeSvdViewerRegisters(long address, Pointer newValue) {
        return cubeProgrammer.writeSvdViewerRegisters(address, newValue);
    }

    public int saveSvdPeripheralToFile(int periphIndex, WString filePath) {
        return cubeProgrammer.saveSvdPeripheralToFile(periphIndex, filePath);
    }

    public int saveSvdDeviceToFile(WString filePath) {
        return cubeProgrammer.saveSvdDeviceToFile(filePath);
    }

    public void freeSvdData() {
        cubeProgrammer.freeSvdData();
    }

    /**
     * periphIndex is an output pointer that the library writes with the index of the peripheral it
     * finds.
     */
    public int searchSvd(WString searchedString, Pointer periphIndex, boolean matchWord, boolean peripheralOnly) {
        return cubeProgrammer.searchSvd(searchedString, periphIndex, matchWord, peripheralOnly);
    }


    public int unlockchip() {
        return cubeProgrammer.unlockchip();
    }
    
    public int GetRamStartAddress() {
        return cubeProgrammer.getRamStartAddress();
    }

    public int ReadOtpPartition(PointerByReference data) {
        return cubeProgrammer.readOtpPartition(data);
    }

    public int SaveOtpPartition(WString path) {
        return cubeProgrammer.saveOtpPartition(path);
    }
    
    public int ExecuteOtpFileDownloadCmd(String cmd) {
        return cubeProgrammer.executeOtpFileDownloadCmd(cmd);
    }

    public int ExecuteOtpWriteCmd(String cmd) {
        return cubeProgrammer.executeOtpWriteCmd(cmd);
    }
    
    public int PrintOtpHashValue() {
        return cubeProgrammer.printOtpHashValue();
    }
    
    public int FreeLibraryMemory(Pointer ptr) {
        return cubeProgrammer.freeLibraryMemory(ptr);
    }

    public int ExecuteOtpLockCmd(String cmd) {
        return cubeProgrammer.executeOtpLockCmd(cmd);
    }

    /**
     * Copies length bytes from the library's buffer into a Java-side JNA Memory block. The library
     * buffer is then freed through freeLibraryMemory. The copy must happen before the free, and
     * the pointer set into data stays valid because it refers to the Java-owned block. On a
     * nonzero status, data is left untouched.
     */
    public int ReadPmicPartition(PointerByReference data, int length) {
        PointerByReference tmpData = new PointerByReference();
        int ret = cubeProgrammer.readPmicPartition(tmpData, length);
        if (ret != 0) {
            return ret;
        }

        Pointer dataPointer = new Memory(length);
        data.setValue(dataPointer);

        dataPointer.write(0, tmpData.getValue().getByteArray(0, length), 0, length);
        //Free the memory allocated in library side
        cubeProgrammer.freeLibraryMemory(tmpData.getValue());
        
        return ret;
    }

    /**
     * Copies inData[offset] up to inData[offset + length - 1] into a fresh native block, one byte
     * at a time. The array must therefore hold at least offset + length bytes.
     */
    public int WritePmicPartition(byte[] inData, int offset, int length) {
        Pointer data = new Memory(length);

        for (int i=0; i<length; i++) {
            data.setByte(i, inData[offset+i]);
        }

        return cubeProgrammer.writePmicPartition(data, length);
    }

    /**
     * The null check passes the library's result through unchanged.
     */
    public IProgrammer.peripheral_C InitOtpInterface() {
    	IProgrammer.peripheral_C c = cubeProgrammer.initOtpInterface();
        if (c != null) {
            return c;
        }
        return (null);
    }
    
    /**
     * nameSize is a 4-byte out cell that the library fills with the name length. The native string
     * is then cut to that length; for the text "Field" with a length of 3, the result is "Fie".
     */
    public String GetOtpCategoryFieldName(int categoryIndex) {
        String catName = "";
        PointerByReference dataName = new PointerByReference();
        Pointer nameSize = new Memory(4);
        cubeProgrammer.getOtpCategoryFieldName(categoryIndex, dataName, nameSize);
        int intNamSize=nameSize.getInt(0);
        catName = dataName.getValue().getString(0).substring(0, intNamSize);
        return catName;
    }

    public int getSspActualPhaseID() {
        return cubeProgrammer.getSspActualPhaseID();
    }

    /**
     * The checksum comes from the 4-byte out cell. The native status of getCheckSum is not
     * examined.
     */
    public int getCheckSum(Pointer data, int length) {
        Pointer outPointer = new Memory(4);
        cubeProgrammer.getCheckSum(data, length, outPointer);
        return outPointer.getInt(0);
    }

    /**
     * Same out-cell pattern, computed over size bytes of target memory starting at address.
     */
    public int getFlashChecksum(int address, int size) {
        Pointer outPointer = new Memory(4);
        cubeProgrammer.getFlashChecksum(address, size, outPointer);
        return outPointer.getInt(0);
    }

    /**
     * Picks the unit by size: below 1024 stays in bytes, below 1048576 is divided by 1024, and
     * anything larger is divided by 1048576. Double.toString keeps the decimal, so 1536 gives "1.5
     * KB" and 512 gives "512.0 B".
     */
    private String convertMemorySize(double memorySize) {
        String sMemorySize;

        if (memorySize < 1024) {
            sMemorySize = Double.toString(memorySize).concat(" B");
        } else {
            if (1024 <= memorySize && memorySize < 1048576) {
                memorySize = memorySize / 1024;
                sMemorySize = Double.toString(memorySize).concat(" KB");
            } else {
                memorySize = memorySize / 1048576;
                sMemorySize = Double.toString(memorySize).concat(" MB");
            }
        }
        return sMemorySize;
    }

    public String getStLinkVersionId() {
        String StLinkVersionId = cubeProgrammer.getStLinkVersionId();
        return StLinkVersionId;
    }
    
    public String getMemoryType() {
        String sMemoryType = cubeProgrammer.getMemoryType();
        return sMemoryType;
    }
    
    public String getInternalFlashSize() {
        String sInternalFlashSize = cubeProgrammer.getInternalFlashSize();
        return sInternalFlashSize;
    }

    public String getExternalFlashSize() {
        String sExternalFlashSize = cubeProgrammer.getExternalFlashSize();
        return sExternalFlashSize;
    }

    public String getExternalFlashType() {
        String flashType = cubeProgrammer.getExternalFlashType();
        return flashType;
    }

    /**
     * Goes through the singleton, which is this same object. Returns an empty string when no
     * device information is available.
     */
    public String getSeries() {
        IProgrammer.generalInf d = Programmer.getInstance().GetDeviceStructure();
        String series = "";
        if (d != null)
            series = new String(d.series);
        return series;
    }

    public int secureManagerTracking() {
        return cubeProgrammer.secureManagerTracking();
    }

    public String getDeviceName(String deviceID) {
        String deviceName = cubeProgrammer.getDeviceName(deviceID);
        return deviceName;
    }

    /**
     * Buckets a byte count into 32 KB ranges, with 0 giving an empty string and 4 MiB or more
     * giving "> 4 MB". For 102400 bytes, 100 KB gives a lower bound of 96 and the result "[97-128]
     * KB". Exactly 65536 bytes equals its bound of 64 and gives "[33-64] KB". Values under 32 KB
     * give "[0-32] KB".
     */
    private String findIntervalInternal(double memorySize) {
        String range;

        if (memorySize != 0) {
            if (1024 <= memorySize && memorySize < 4194304) {
                memorySize = memorySize / 1024;
            } else if (memorySize >= 4194304) {
                return "> 4 MB";
            }

            int lowerBound = 32 * (int) (memorySize / 32);
            int upperBound = lowerBound + 32;

            if (lowerBound == 0) {
                range = "[" + Integer.toString(lowerBound) + "-" + Integer.toString(upperBound) + "] KB";
            } else if (lowerBound == memorySize) {
                range = "[" + Integer.toString(lowerBound - 31) + "-" + Integer.toString(lowerBound) + "] KB";
            } else {
                range = "[" + Integer.toString(lowerBound + 1) + "-" + Integer.toString(upperBound) + "] KB";
            }
            return range;
        }
        return "";
    }

    /**
     * Uses the same bucketing in 32 MB steps, from 1 MiB up to 512 MiB; 512 MiB or more gives ">
     * 512 MB". For example, 8 MiB gives "[0-32] MB" and exactly 64 MiB gives "[33-64] MB".
     */
    private String findIntervalExternal(double memorySize) {
        String range;

        if (memorySize != 0) {
            if (1048576 <= memorySize && memorySize < 536870912) {
                memorySize = memorySize / 1048576;
            } else if (memorySize >= 536870912) {
                return "> 512 MB";
            }

            int lowerBound = 32 * (int) (memorySize / 32);
            int upperBound = lowerBound + 32;

            if (lowerBound == 0) {
                range = "[" + Integer.toString(lowerBound) + "-" + Integer.toString(upperBound) + "] MB";
            } else if (lowerBound == memorySize) {
                range = "[" + Integer.toString(lowerBound - 31) + "-" + Integer.toString(lowerBound) + "] MB";
            } else {
                range = "[" + Integer.toString(lowerBound + 1) + "-" + Integer.toString(upperBound) + "] MB";
            }
            return range;
        }
        return "";
    }

    public boolean unzipFile(WString zipFile, WString extractedZipDir) {
        return cubeProgrammer.unzipFile(zipFile, extractedZipDir);
    }

    public String readPersoDataRsseVersion(WString releaseNoteFile) {
        return cubeProgrammer.readPersoDataRsseVersion(releaseNoteFile);
    }

    public Pointer getFactoryResetH5Status() {
        Pointer p = cubeProgrammer.getFactoryResetH5Status();
        return p;
    }


    /**
     * Holds one module's firmware ID bytes, counter and state. The three constants name the state
     * codes the state value can be compared with.
     */
    public static class HsmInfo {
        public final static int ST_STATE = 0x07;
        public final static int OEM_STATE = 0x17;
        public final static int OPERATIONAL_STATE = 0x27;
        private byte[] firmwareID = new byte[16];
        private int counter;
        private int state;

        /**
         * Package-private, so only classes in com.st.api can build one. The firmwareID array is
         * stored by reference, not copied, so the 16-byte initializer is replaced and later
         * changes to the caller's array show through.
         */
        HsmInfo(byte[] firmwareID, int counter, int state) {
            this.firmwareID = firmwareID;
            this.counter = counter;
            this.state = state;
        }

        public byte[] getFirmwareID() {
            return firmwareID;
        }

        public void setFirmwareID(byte[] firmwareID) {
            this.firmwareID = firmwareID;
        }

        public int getCounter() {
            return counter;
        }

        public void setCounter(int counter) {
            this.counter = counter;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }
}
