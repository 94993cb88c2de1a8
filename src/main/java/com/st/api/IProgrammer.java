package com.st.api;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;

/**
 * The Interface IProgrammer.
 */
public interface IProgrammer extends Library {

	/** MSGTYPE: supported messages types */
	static enum MSGTYPE {
		Normal, Info, GreenInfo, /*!< used to display green information on the console */ Title,
		Warning, Error, Verbosity_1, /*!< used to display only for verbosity level 1 */ Verbosity_2, /*!< used to display only for verbosity level 2 */ Verbosity_3, /*!< used to display only for verbosity level 3 */ GreenInfoNoPopup, /*!< used to display green information on the console (without popup) */ WarningNoPopup,
		ErrorNoPopup, LogNoDisplay, /*!< used to be stored in the log file, but not displayed on the console */ LogGuiNoDisplay; /*!< used to be displayed on the log GUI console, but not stored in the log file */

		private final int value;

		private MSGTYPE(int value) {
			this.value = value;
		}

		private MSGTYPE() {
			this.value = ordinal();
		}

		public int getValue() {
			return this.value;
		} 
	}
	/**
	 * The Class debugConnectParameters.
	 *  @brief structure of the connection setup
	 */
	public class debugConnectParameters extends Structure {

	/** structure definition */
	public int dbgPort;
	public int index;
	public byte serialNumber[] = new byte[33];
	public byte firmwareVersion[] = new byte[20];
	public byte targetVoltage[] = new byte[5];
	public int accessPortNumber;
	public int accessPort;
	public int connectionMode;
	public int resetMode;
	public int isOldFirmware;
	public frequencies freq;
	public int frequency;
	public int isBridge;
	public int shared;
	public byte board[] = new byte [100];
	public int DBG_Sleep;
	public int speed;

	public class ByValue extends debugConnectParameters implements Structure.ByValue {} // pass Structure by value

	protected List<String> getFieldOrder() {
		return Arrays.asList("dbgPort", "index", "serialNumber", "firmwareVersion", "targetVoltage", "accessPortNumber", "accessPort", "connectionMode", "resetMode", "isOldFirmware", "freq", "frequency", "isBridge", "shared", "board", "DBG_Sleep", "speed");
	}
		/**
		 * Instantiates a new debug connect parameters.
		 */
		public debugConnectParameters() {
		}

		/**
		 * Instantiates a new debug connect parameters.
		 *
		 * @param pointer the pointer
		 */
		public debugConnectParameters(Pointer pointer) {
			super(pointer);
			read();
		}
	}
	
	/**
	 * The Class faultBits.
	 *  @brief Fault bits in the structure of HardFaultAnalyser
	 */
	public class faultBits extends Structure{
		
		/** structure definition */
		
		/* vFaultLevel & vFaultOrigin */
		public int isVECTTBL;
		public int isFORCED;
		public int isDEBUGEVT;
		
		/* CFSR */

		/* CFSR-MMFSR */
		public int isIACCVIOL;
		public int isDACCVIOL;
		public int isMSTKERR;
		public int isMUNSTKERR;
		public int isMLSPERR;

		/* CFSR-BFSR */
		public int isSTKERR;
		public int isUNSTKERR;
		public int isIBUSERR;
		public int isLSPERR;
		public int isPRECISERR;
		public int isIMPRECISERR;

		/* CFSR*/
		public int isUNDEFINSTR;
		public int isINVSTATE;
		public int isINVPC;
		public int isNOCPC;
		public int isUNALIGNED;
		public int isSTKOF;
		public int isDIVBYZERO;

		/* CFSR-BFSR */
		public int isBFARVALID;
		public int vBFARVALID;

		/* CFSR-MMFSR */
		public int isMMARVALID;
		public int vMMARVALID;
		
		public int vFaultInstructionAddress;
		public int vFaultFunctionAddress;
		public int vInterruptPosition;

		/* Cortex m33 */

		/* mode  */
		public int mode;
		
		/* Cortex m33 */

		/* MFSR */
		public int isINVEPM33;
		public int isINVISM33;
		public int isINVERM33;
		public int isAUVIOLM33;
		public int isINVTRANM33;
		public int isLSPERRM33;
		public int isSFARVALIDM33;
		public int SFARVALIDM33;
		public int isLSERRM33;

		/* Cortex m33 */

		/* UFSR */
		public int setDIV_0_TRP;
		public int setUNALIGN_TRP;
		
		public class ByValue extends faultBits implements Structure.ByValue {} // pass Structure by value

		protected List<String> getFieldOrder() {
			return Arrays.asList("isVECTTBL", "isFORCED", "isDEBUGEVT", "isIACCVIOL", "isDACCVIOL", "isMSTKERR", "isMUNSTKERR", "isMLSPERR", "isSTKERR", "isUNSTKERR", "isIBUSERR", "isLSPERR", "isPRECISERR", "isIMPRECISERR", "isUNDEFINSTR", "isINVSTATE", "isINVPC", "isNOCPC", "isUNALIGNED", "isSTKOF", "isDIVBYZERO", "isBFARVALID", "vBFARVALID", "isMMARVALID", "vMMARVALID", "vFaultInstructionAddress", "vFaultFunctionAddress", "vInterruptPosition", "mode", "isINVEPM33", "isINVISM33", "isINVERM33", "isAUVIOLM33", "isINVTRANM33", "isLSPERRM33", "isSFARVALIDM33", "SFARVALIDM33", "isLSERRM33", "setDIV_0_TRP", "setUNALIGN_TRP");
		}
		/**
		 * Instantiates a new fault bits.
		 */
		public faultBits() {
		}

		/**
		 * Instantiates a new fault bits.
		 *
		 * @param pointer the pointer
		 */
		public faultBits(Pointer pointer) {
			super(pointer);
			read();
		}
	}
	
	/**
	 * The Class frequencies.
	 * @brief the frequency structure used by debugConnectParameters structured
	 */
	public class frequencies extends Structure {
		
		/** structure definition */
		public int jtagFreq[] = new int[12];
		public int jtagFreqNumber;
		public int swdFreq[] = new int[12];
		public int swdFreqNumber;
		
		protected List<String> getFieldOrder() {
			return Arrays.asList("jtagFreq", "jtagFreqNumber", "swdFreq", "swdFreqNumber");
		}
	}

	/**
	 * The Class dfuConnectParameters.
	 * @brief the dfuConnectParameters structure
	 */
	public class dfuConnectParameters extends Structure {
		
		/** structure definition */
		public Pointer usb_index;
		public byte rdu;
		public byte tzenreg;
		
		public dfuConnectParameters() {}
		public dfuConnectParameters(Pointer pointer) {
			super(pointer);
			read();
		}
		protected List<String> getFieldOrder() {
			return Arrays.asList("usb_index", "rdu", "tzenreg");
		}
		public class ByValue extends dfuConnectParameters implements Structure.ByValue {} // pass Structure by value
	}

	/**
	 * The Class dfuDeviceInfo.
	 * @brief Information about DFU devices.
	 */
	public class dfuDeviceInfo extends Structure {
		
		public dfuDeviceInfo() {}
		public byte usbIndex[] = new byte[10];
		public int busNumber;
		public int addressNumber;
		public byte productId[] = new byte[100];
		public byte serialNumber[] = new byte[100];
		public int dfuVersion;
		public dfuDeviceInfo(Pointer pointer) {
			super(pointer);
			read();
		}
			protected List<String> getFieldOrder() {
			return Arrays.asList("usbIndex", "busNumber", "addressNumber", "productId", "serialNumber", "dfuVersion");
		}
	}
	
	/**
	 * The Class jlinkConnectParameters.
	 * 
	 * @brief  Structure used to communicate with the jlink interface
	 */
	public class jlinkConnectParameters extends Structure {
		
		/**  Structure used to communicate with the jlink interface.*/
		public int serialNumberJlk;
		public int accessPortNumberJlk;
		public int accessPortJlk;
		public int connectionModeJlk;
		public int resetModeJlk;
		public int speed;
		
		public jlinkConnectParameters() {}
			public jlinkConnectParameters(Pointer pointer) {
			super(pointer);
			read();
		}
		protected List<String> getFieldOrder() {
			return Arrays.asList("serialNumberJlk", "accessPortNumberJlk", "accessPortJlk", "connectionModeJlk", "resetModeJlk", "speed");
		}
		public class ByValue extends jlinkConnectParameters implements Structure.ByValue {} // pass Structure by value
	}

	
	/**
	 * The Class usartConnectParameters: the usartConnectParameters structure.
	 * 
	 */
	public class usartConnectParameters extends Structure {
			
			/** structure definition.*/
			public byte portName[] = new byte[100];
			public int baudrate;
			public int parity;
			public byte dataBits;
			public float stopBits;
			public int flowControl;
			public int statusRTS;
			public int statusDTR;
			public int DelayRtsDtr;
			public byte noinitBits;
			public byte rdu;
			public byte tzenreg;	
							
			public usartConnectParameters() {}	
			public usartConnectParameters(Pointer pointer) {
				super(pointer);
				read();
			}
			protected List<String> getFieldOrder() {
				return Arrays.asList("portName", "baudrate", "parity", "dataBits", "stopBits", "flowControl", "statusRTS", "statusDTR",
						"DelayRtsDtr", "noinitBits", "rdu", "tzenreg");
			}
			public class ByValue extends usartConnectParameters implements Structure.ByValue {} // pass Structure by value
    }

	/**
	 * The Class spiConnectParameters: Structure used for SPI connection.
	 * 
	 */
	public class spiConnectParameters extends Structure {
		
		/** structure definition.*/
		public int baudrate;
		public short crcPol;
		public int direction;
		public int cpha;
		public int cpol;
		public int crc;
		public int firstBit;
		public int frameFormat;
		public int dataSize;
		public int mode;
		public int nss;
		public int nssPulse;
		public int delay;		
		
		public spiConnectParameters() {}	
		public spiConnectParameters(Pointer pointer) {
			super(pointer);
			read();
		}
		protected List<String> getFieldOrder() {
			return Arrays.asList("baudrate", "crcPol", "direction", "cpha", "cpol", "crc", "firstBit", "frameFormat",
								  "dataSize", "mode", "nss", "nssPulse", "delay");
		}
		public class ByValue extends spiConnectParameters implements Structure.ByValue {} // pass Structure by value
	}

	/**
	 * The Class i2cConnectParameters: Structure used for I2C connection
	 *
	 */
	public class i2cConnectParameters extends Structure {
		
		/** structure definition.*/
		public int add;
		public int br;
		public int sm;
		public int am;
		public int af;
		public int df;
		public byte dnf;
		public int rt;
		public int ft;		
		
		public i2cConnectParameters() {}	
		public i2cConnectParameters(Pointer pointer) {
			super(pointer);
			read();
		}
		protected List<String> getFieldOrder() {
			return Arrays.asList("add", "br", "sm", "am", "af", "df", "dnf", "rt", "ft");
		}
		public class ByValue extends i2cConnectParameters implements Structure.ByValue {} // pass Structure by value
	}

	/**
	 * The Class canConnectParameters: the structure used for CAN connection.
	 * 
	 */
	public class canConnectParameters extends Structure {
		
		/** structure definition.*/
		public int br;
		public int mode;
		public int ide;
		public int rtr;
		public int fifo;
		public int fm;
		public int fs;
		public int fe;
		public byte fbn;
		
		public canConnectParameters() {}	
		public canConnectParameters(Pointer pointer) {
			super(pointer);
			read();
		}
		protected List<String> getFieldOrder() {
			return Arrays.asList("br", "mode", "ide", "rtr", "fifo", "fm", "fs", "fe", "fbn");
		}
		public class ByValue extends canConnectParameters implements Structure.ByValue {} // pass Structure by value
	}

	/**
	 * The Class generalInf.The generalInf structure
	 * 
	 */
	public class generalInf extends Structure {
		
		/** the generalInf definition.*/
		public short deviceId;
		public int flashSize;
		public int bootloaderVersion;
		public byte type[] = new byte[4];
		public byte cpu[] = new byte[20];
		public byte name[] = new byte[100];
		public byte series[] = new byte[100];
		public byte description[] = new byte[150];
		public byte revisionId[] = new byte[8];
		public byte board[] = new byte[100];
		
		protected List<String> getFieldOrder() {
			return Arrays.asList("deviceId", "flashSize", "bootloaderVersion", "type", "cpu", "name", "series", "description", "revisionId", "board");
		}
	}
	
	/**
	 * The Callback displayCallBacks.
	 * * The callback displayCallBacks structure 
	 */
	/* Callbacks functions   */
	public class displayCallBacks extends Structure {
		
		/** the displayCallBacks definitions  */
		public InitPB initProgressBar;
		public logM logMessage;
		public loadB loadBar;
		
	    public interface InitPB extends Callback{
	        void invoke();
	     }
	    public interface logM extends Callback{
	       void invoke (int type, WString msg);
	    }
	    public interface loadB extends Callback{
	      void invoke (int verbosityLevel, int currentPhase, int progress); //verbosityLevel = 0(erase), 1(download) ou 2(verification).
	     }
	    
		public displayCallBacks() { 
		}
			
		protected List<String> getFieldOrder() {
			return Arrays.asList("initProgressBar", "logMessage", "loadBar");
		}
		
    	public class ByValue extends displayCallBacks implements Structure.ByValue {}
	}
	
	  /* partitionInfo structure  */
    public class partitionInfo extends Structure {
        public Pointer partitionName; /* name of the partition */
        public int partId; /* ID of the partition */
        public int partSize; /* size of the partition*/
        public Pointer partSizeUnit; /* Unit of the partSize*/
        public Pointer accessRights; /* Access rights states that the partition will be visible and read as 0xFFFFFFFF at system launch */

        // pass Structure by reference
        public static class PartitionInfoByReference extends partitionInfo implements Structure.ByReference {}


        protected List<String> getFieldOrder() {
            return Arrays.asList("partitionName", "partId",
                    "partSize", "partSizeUnit", "accessRights");
        }
    }
	
	/* bankSector structure  */
    public class bankSector extends Structure {
        public int index; /* Index to locate and identify this sector */
        public int size; /* the size of the sector (in bytes) */
        public int address; /* address of the start of the sector */

        public bankSector() {
        }

        public bankSector(Pointer pointer) {
            super(pointer);
            read();
        }

        // pass Structure by value
        public static class Bank_SectorByValue extends bankSector implements Structure.ByValue {}

        // pass Structure by reference
        public static class Bank_SectorByReference extends bankSector implements Structure.ByReference {}

        protected List<String> getFieldOrder() {
            return Arrays.asList("index", "size", "address");
        }
    }
    
    /* deviceBank structure  */
    public class deviceBank extends Structure {
        public bankSector.Bank_SectorByReference sectors = new bankSector.Bank_SectorByReference(); /* list of the bank sectors */
        public int sectorsNumber; /* number of sectors into the bank */

        public deviceBank() {
        }

        public deviceBank(Pointer pointer) {
            super(pointer);
            super.read();
        }

        // pass Structure by value
        public static class Device_BankByValue extends deviceBank implements Structure.ByValue {}

        // pass Structure by reference
        public static class Device_BankByReference extends deviceBank implements Structure.ByReference {}

        protected List<String> getFieldOrder() {
            return Arrays.asList("sectorsNumber", "sectors");
        }
    }
    
    /* storageStructure structure  */
    public class storageStructure extends Structure {
        public deviceBank.Device_BankByReference banks = new deviceBank.Device_BankByReference(); /* list of the device banks */
        public int banksNumber; /* number of banks */

        public storageStructure() {
        }

        public storageStructure(Pointer pointer) {
            super(pointer);
            super.read();
        }

        // pass Structure by value
        public static class StorageStructureByValue extends storageStructure implements Structure.ByValue {}

        // pass Structure by reference
        public static class StorageStructureByReference extends storageStructure implements Structure.ByReference {}

        protected List<String> getFieldOrder() {
            return Arrays.asList("banksNumber", "banks");
        }
    }

    public class altSettingStructure extends Structure {
    	public partitionInfo.PartitionInfoByReference partInfo = new partitionInfo.PartitionInfoByReference();
        public int partitionsNumber; /* number of partitions */

    	 public altSettingStructure(Pointer pointer) {
             super(pointer);
             super.read();
         }
    	 protected List<String> getFieldOrder() {
             return Arrays.asList("partitionsNumber", "partInfo");
         }
    }
    
    /* sfiSegmentInformation Structure  */
	public class sfiSegmentInformation extends Structure {
		public byte[] sfiType = new byte[2]; /*type of the sfi segment */
		public int sfiSize; /*size of the sfi segment */
		public int sfiAddress; /*address of the sfi segment */

		public sfiSegmentInformation() {
		}

		public sfiSegmentInformation(Pointer pointer) {
			super(pointer);
			read();
		}

		public class ByValue extends sfiSegmentInformation implements Structure.ByValue {}// pass Structure by value

		protected List<String> getFieldOrder() {
			return Arrays.asList("sfiType", "sfiSize", "sfiAddress");
		}
	}
	
	/* partition Structure  */
	public class partition_C extends Structure {
		public Pointer opt;
		public int phaseID;
		public Pointer partName;
		public Pointer partType;
		public Pointer partIp;
		public Pointer offset;
		public Pointer binary;

		// pass Structure by reference
		public static class ByReference extends partition_C implements Structure.ByReference {}

		protected List<String> getFieldOrder() {
			return Arrays.asList("opt", "phaseID", "partName", "partType", "partIp", "offset", "binary");
		}
	}
	
	/* segmentData_C Structure  */
	public class segmentData_C extends Structure {
		public int address;
		public int size;
		public Pointer data;

		// pass Structure by reference
		public static class ByReference extends segmentData_C implements Structure.ByReference{}

		protected List<String> getFieldOrder() {
			return Arrays.asList("address", "size", "data");
		}
	}
	
	/* fileData_C Structure  */
	public class fileData_C extends Structure {
		public int fileType; /* type of the file:0(undeterminated file), 1(intel Hex file), 2(bin file), 3(srec file), 4(BootLoader Executable),
							  	5(property file), 6(Device Tree file)*/
		public int segmentsNbr; /* number of the segment that can be program into the device*/
		public segmentData_C.ByReference segments; /* list of the segments that can be program into the device*/

		public fileData_C() {
		}

		public fileData_C(Pointer pointer) {
			super(pointer);
			read();
		}

		protected List<String> getFieldOrder() {
			return Arrays.asList("fileType", "segmentsNbr", "segments");
		}
	}
	
	/* tsvData_C Structure:  */
	public class tsvData_C extends Structure {
		/**
		 * fileType: specify the file type : 0(undeterminated file), 6(Device Tree file)
		 */
		public int fileType;
		/**
		 * TSV_Filtered: contains the TSV file content (in plain text)
		 */
		public Pointer TSV_Filtered;
		/**
		 * filteredSize: indicates the TSV file content size (in bytes)
		 */
		public int filteredSize;
		/**
		 * partitionsNbr: contains the partitionsNbr found in TSV file
		 */
		public int partitionsNbr;
		/**
		 *  Partitions: contains the partitions found in TSV file
		 */
		public partition_C.ByReference Partitions;

		public tsvData_C() {
		}

		public tsvData_C(Pointer pointer) {
			super(pointer);
			read();
		}

		protected List<String> getFieldOrder() {
			return Arrays.asList("fileType", "TSV_Filtered", "filteredSize", "partitionsNbr", "Partitions");
		}
	}

	/* deviceSector Structure  */
	public class deviceSector extends Structure {
		public int sectorNum; /*the device sector number */
		public int sectorSize; /*the device sector size */

		/** Creates a new instance of deviceSector */
		public deviceSector() {
		}

		public deviceSector(Pointer pointer) {
			super(pointer);
			read();
		}

		public static class DeviceSectorByValue extends deviceSector implements Structure.ByValue {}

		public static class DeviceSectorByReference extends deviceSector implements Structure.ByReference {}

		protected List<String> getFieldOrder() {
			return Arrays.asList("sectorNum", "sectorSize");
		}
	}

	/* externalLoader Structure  */
	public class externalLoader extends Structure {
		public externalLoader() {
		}

		public externalLoader(Pointer pointer) {
			super(pointer);
			read();
		}

		public static class ExternalLoaderByValue extends externalLoader implements Structure.ByValue {}

		public static class ExternalLoaderByReference extends externalLoader implements Structure.ByReference {}

		/**
		 * filePath: specify the external loader path
		 */
		public byte[] filePath = new byte[200];
		/**
		 * deviceName: specify the external loader name
		 */
		public byte[] deviceName = new byte[100];
		/**
		 * deviceType: specify the loader type : NOR_MEM(0), NAND_MEM(1), PSRAM_MEM(2),
		 * SRAM_MEM(3), HYPERRAM_MEM(4), XSPI_NOR_MEM(5), SRD_NAND_MEM(6)
		 */
		public int deviceType;
		/**
		 * deviceStartAddress: specify the external loader start address
		 */
		public int deviceStartAddress;
		/**
		 * deviceSize: specify the external loader size
		 */
		public int deviceSize;
		/**
		 * pageSize: specify the external loader page size
		 */
		public int pageSize;
		/**
		 * sectorsTypeNbr: specify the external loader sectors types number
		 */
		public int sectorsTypeNbr;
		/**
		 * sectors: contains a list with the sectors number and size
		 */
		public deviceSector.DeviceSectorByReference sectors = new deviceSector.DeviceSectorByReference();

		protected List<String> getFieldOrder() {
			return Arrays.asList("filePath", "deviceName", "deviceType", "deviceStartAddress", "deviceSize", "pageSize",
					"sectorsTypeNbr", "sectors");
		}
	}

	/* externalStorageInfo Structure */
	public class externalStorageInfo extends Structure {
		/**
		 * externalLoader: contains a list of selected external loaders.
		 */
		public externalLoader.ExternalLoaderByReference externalLoader = new externalLoader.ExternalLoaderByReference();
		/**
		 *  externalLoaderNbr: contains the number of selected external loaders.
		 */
		public int externalLoaderNbr;

		/** Creates a new instance of externalStorageInfo */
		public externalStorageInfo() {

		}

		public externalStorageInfo(Pointer pointer) {
			super(pointer);
			super.read();
		}

		public static class ExternalStorageInfoByValue extends externalStorageInfo implements Structure.ByValue {}

		public static class ExternalStorageInfoByReference extends externalStorageInfo implements Structure.ByReference {}

		protected List<String> getFieldOrder() {
			return Arrays.asList("externalLoaderNbr", "externalLoader");
		}
	}

	/**  Field SVD Structure */
	public class Field_SVD_C extends Structure {
		/**
		 * name: field name
		 */
		public byte[] name = new byte[32];
		/**
		 * description: field description
		 */
		public String description;
		/**
		 * bitOffset: field bits offset
		 */
		public int bitOffset;
		/**
		 * bitWidth: field bits width
		 */
		public int bitWidth;
		/**
		 * value: field value
		 */
		public int fieldValue;
		/**
		 * access: possible values : read-write, read-only, write-only
		 */
		public byte[] access = new byte[32];

		public Field_SVD_C() {
		}

		public Field_SVD_C(Pointer pointer) {
			super(pointer);
			read();
		}

		protected List<String> getFieldOrder() {
			return Arrays.asList("name", "description", "bitOffset", "bitWidth", "fieldValue", "access");
		}
	}

	/** Register SVD Structure */
	public class Register_SVD_C extends Structure {
		/**
		 * registerName: register name
		 */
		public byte[] name = new byte[32];
		/**
		 * registerDescription: register description
		 */
		public String description;
		/**
		 * address_offset: register address offset off the peripheral base_address
		 */
		public long addressOffset;
		/**
		 * size: register size
		 */
		public int size;
		/**
		 * access: possible values : read-write, read-only, write-only
		 */
		public byte[] access = new byte[32];
		/**
		 * reset_value: register reset value
		 */
		public int resetValue;
		/**
		 * numFields: fields number
		 */
		public int fieldsNbr;
		/**
		 * fields: Field register list
		 */
		public Pointer fields;
		/**
		 * regValue: register value
		 */
		public long regValue;
		/**
		 * inaccessible: indicates if the register read/write operation is accessible or not
		 */
		public boolean inaccessible;

		public Register_SVD_C() {
		}

		public Register_SVD_C(Pointer pointer) {
			super(pointer);
			read();
		}

		protected List<String> getFieldOrder() {
			return Arrays.asList("name", "description", "addressOffset", "size", "access", "resetValue", "fieldsNbr",
					"fields", "regValue", "inaccessible");
		}
	}

	/** Peripheral SVD Structure */
	public class Peripheral_SVD_C extends Structure {
		/**
		 * name: peripheral name
		 */
		public byte[] name = new byte[50];
		/**
		 * base_address: peripheral base address
		 */
		public long baseAddress;
		/**
		 * regNb : Register number
		 */
		public int registersNbr;
		/**
		 *  registers: this is a register list
		 */
		public Pointer registers;

		public Peripheral_SVD_C() {
		}

		public Peripheral_SVD_C(Pointer pointer) {
			super(pointer);
			read();
		}

		protected List<String> getFieldOrder() {
			return Arrays.asList("name", "baseAddress", "registersNbr", "registers");
		}
	}

	/** Peripheral Information Structure */
	public class Peripheral_Info_C extends Structure {
		/**
		 * name: peripheral name
		 */
		public byte[] name = new byte[50];

		public Peripheral_Info_C() {
		}

		public Peripheral_Info_C(Pointer pointer) {
			super(pointer);
			read();
		}

		protected List<String> getFieldOrder() {
			return Arrays.asList("name");
		}
	}

	/** SVD Device Information Structure */
	public class SVD_Device_Info_C extends Structure {
		/**
		 * device_name: device name described into device svd file
		 */
		public byte[] name = new byte[32];
		/**
		 * peripheral_nb: peripheral number
		 */
		public int peripheralsNbr;
		/**
		 * peripherals: this is a peripheral list
		 */
		public Pointer peripherals;

		public SVD_Device_Info_C() {
		}

		public SVD_Device_Info_C(Pointer pointer) {
			super(pointer);
			read();
		}

		protected List<String> getFieldOrder() {
			return Arrays.asList("name", "peripheralsNbr", "peripherals");
		}
	}
	
	   /** differentDataValues structure */
    public class differentDataValues extends Structure {
        public int address;
        public int column; /* Word size (byte, half-word and word) */
        public int row; /* corresponding data has been read during the 1eSt reading */

        /**
         * Creates a new instance of differentDataValues
         */
        public differentDataValues() {}

        public differentDataValues(Pointer pointer) {
            super(pointer);
            read();
        }
        public class ByValue extends differentDataValues implements Structure.ByValue {} // pass Structure by value
        protected List <String> getFieldOrder () {
            return Arrays.asList("address", "column", "row");
        }
    }

	/** bitCoefficient_C structure: address = value * multiplier + offset */
	public class bitCoefficient_C extends Structure {
		public int multiplier;
		public int offset;

		public static class ByReference extends bitCoefficient_C implements Structure.ByReference {}

		protected List<String> getFieldOrder() {
			return Arrays.asList("multiplier", "offset");
		}
	}

	/** bitValue_C structure: one possible value of an option bit */
	public class bitValue_C extends Structure {
		public int value;
		public String description;

		public bitValue_C() {
		}

		public bitValue_C(Pointer pointer) {
			super(pointer);
			read();
		}

		protected List<String> getFieldOrder() {
			return Arrays.asList("value", "description");
		}
	}

	/** bit_C structure: an option bit (field) of a category */
	public class bit_C extends Structure {
		public String name;
		public String description;
		public int wordOffset; /* offset of the word holding the bit */
		public int bitOffset;
		public int bitWidth;
		public int access; /* 0: read-write, 1: write-only, 2: read-only, 3: read-write once */
		public int valuesNbr;
		public Pointer values; /* bitValue_C**, NULL-terminated */
		public bitCoefficient_C.ByReference equation; /* NULL unless the value is an address */
		public int bitValue;

		public bit_C() {
		}

		public bit_C(Pointer pointer) {
			super(pointer);
			read();
		}

		protected List<String> getFieldOrder() {
			return Arrays.asList("name", "description", "wordOffset", "bitOffset", "bitWidth", "access", "valuesNbr", "values", "equation", "bitValue");
		}
	}

	/** category_C structure: a group of option bits */
	public class category_C extends Structure {
		public String name;
		public int bitsNbr;
		public Pointer bits; /* bit_C**, NULL-terminated */

		public category_C() {
		}

		public category_C(Pointer pointer) {
			super(pointer);
			read();
		}

		protected List<String> getFieldOrder() {
			return Arrays.asList("name", "bitsNbr", "bits");
		}
	}

	/** bank_C structure: an option bytes bank */
	public class bank_C extends Structure {
		public int size;
		public int address;
		public int access; /* same codes as bit_C.access */
		public int categoriesNbr;
		public Pointer categories; /* category_C**, NULL-terminated */

		public bank_C() {
		}

		public bank_C(Pointer pointer) {
			super(pointer);
			read();
		}

		protected List<String> getFieldOrder() {
			return Arrays.asList("size", "address", "access", "categoriesNbr", "categories");
		}
	}

	/** peripheral_C structure: the option bytes (or OTP) description of a device */
	public class peripheral_C extends Structure {
		public String name;
		public String description;
		public int banksNbr;
		public Pointer banks; /* bank_C**, NULL-terminated */

		public peripheral_C() {
		}

		public peripheral_C(Pointer pointer) {
			super(pointer);
			read();
		}

		protected List<String> getFieldOrder() {
			return Arrays.asList("name", "description", "banksNbr", "banks");
		}
	}

	/*
	 * Functions prototypes
	 */
	/**
	 * @brief set the verbosity level for the API
	 * @param level Verbosity level to set
	 * (0:Info and warning are displayed ; Error, Log and log GUI are displayed, 1:Info, warning and green info are displayed ; Error, Log and log GUI are displayed,
	 * 2:Info, warning, Verbosity_1 and Verbosity_2 are displayed ; Green info, Error, Log and log GUI are displayed,
	 * 3:Info, warning, Verbosity_1, Verbosity_2 and Verbosity_3 are displayed; Green info, Error, Log and log GUI are displayed
	* @return None
	*/
	void setVerbosityLevel(int level);

	/**
	 * @brief getStLinkList get the list of STLINK devices
	 * @param deviceList List of STLINK devices
	 * @param sharedAccess sharedAccess parameter allows to open a device in shared Access mode for ST-LINK interface.
	 * If shareAccess variable is 1 then The STM32CubeProgrammer is connected in shared mode (application SW and debug SW together).
	 * If shareAccess variable is 0, the STM32CubeProgrammer is connected on not shared mode (debug mode only)
	 */
	int getStLinkList (PointerByReference deviceList, int sharedAccess);

	/**
	 * @brief getJLinkList
	 * @param deviceList List of JLink devices
	 */
	int getJLinkList (PointerByReference deviceList);

	/**
	 * @brief getUsartList
	 * @param deviceList List of USART devices
	 */
	int getUsartList (PointerByReference deviceList);

	/**
	 * @brief getDfuDeviceList get the List of USB DFU devices
	 * @param deviceList List of available DFU devices
	 * @param busIndex the bus number to read
	 * @param productId product ID of the USB device to open in decimal.
	 */
	int getDfuDeviceList (PointerByReference deviceList,int busIndex,int productId);

	/**
	 * @brief connectStLink connect the programmer to STLink
	 * @param connectParameters the debug connect parameters
	 */
	int connectStLink (debugConnectParameters.ByValue connectParameters);

	/**
	 * @brief connectJLink connect the programmer to the JLink
	 * @param connectParameters jlink connection parameters
	 */
	int connectJLink (jlinkConnectParameters.ByValue connectParameters);

	/**
	 * @brief connectUsartBootloader connect the programmer to the USART bootloader
	 * @param connectParameters the USART connection parameters
	 */
	int connectUsartBootloader (usartConnectParameters.ByValue connectParameters);

	/**
	 * @brief connectDfuBootloader connect the programmer to the DFU bootloader
	 * @param connectParameters the pointer for STdfuConnectStructure
	 */
	int connectDfuBootloader (Pointer connectParameters);

	/**
	 * @brief connectDfuBootloader2 connect the programmer to the DFU bootloader
	 * @param connectParameters the Dfu Connect structure
	 */
	int connectDfuBootloader2 (dfuConnectParameters.ByValue connectParameters);

	/**
	 * @brief connectSpiBootloader connect the programmer to the SPI bootloader
	 * @param connectParameters SPI connection parameters
	 */
	int connectSpiBootloader (spiConnectParameters.ByValue connectParameters);

	/**
	 * @brief connectI2cBootloader connect the programmer to the I2C bootloader
	 * @param connectParameters the connection parameters (I2C)
	 */
	int connectI2cBootloader (i2cConnectParameters.ByValue connectParameters);

	/**
	 * @brief connectCanBootloader connect the programmer to the CAN bootloader
	 * @param connectParameters the connection parameters (CAN)
	 */
	int connectCanBootloader (canConnectParameters.ByValue connectParameters);

	/**
	 * @brief read data from a device memory
	 * @param address displays the memory at given address
	 * @param data pointer where the read data from the memory will be saved
	 * @param size Number of bytes that will be read
	 * @return actual number of bytes that has been read.
	 */
	int readMemory (int address, PointerByReference data, int size);

	/**
	 * @brief erase a sector from the flash memory
	 * @param sector Sector Number to be erased
	 * @param firstSector First sector to be set for mass erase
	 * @param nbOfSectors The total number of sectors you want to erase (This
	 * parameter should depend on the total number of sectors on the device and
	 * the starting sector, for more details check the Reference Manual of the device)
	 */
	int editSector (int sector, Pointer firstSector, int nbOfSectors);

	/**
	 * @brief get file content in Fdata structure
	 * @param filePath file path
	 * @param fileType 0: No specific file type, 1: Intel Hex type, 2: Binary file type, 3: srec file type,
	 * 4: ELF/Axf file type, 5: Property, 6: Device Tree, 7: External loader  || 8:TSV
	 * @param address address to check against bin file
	 * @param skip the number of bytes to be skipped
	 * @param readUnprotect sets the security bits of the same file to 0 (if exist)
	 */
	int downloadFile (WString filePath, int fileType, int address, int skip, WString readUnprotect);

	/**
	 * @brief used to execute the code
	 * @param address is the address to execute
	 */
	int execute (int address);

	/**
	 * @brief used to execute the mass erase
	 * @param interfaceType interface type COM:0, JTAG:1, SPI:2, I2C:3, DFU:4, USB:5, CAN:6,
	 * SWD:7, SWDEBUG: 8  -- SPACEWIRE: 9 -- DFU_v3: 10 -- JTAG_v3: 11 -- USB_v3: 12 -- SWD_v3:13 -- SPI_EXT: 14,
	 * I2C_EXT: 15 -- proprietery : 90 (RUTinterface)
	 */
	int massErase (String interfaceType);

	/**
	 * @brief sectorErase used to erase the given sectors
	 * @param interfaceName interface type COM:0, JTAG:1, SPI:2, I2C:3, DFU:4, USB:5, CAN:6,
	 * SWD:7, SWDEBUG: 8  -- SPACEWIRE: 9 -- DFU_v3: 10 -- JTAG_v3: 11 -- USB_v3: 12 -- SWD_v3:13 -- SPI_EXT: 14,
	 * I2C_EXT: 15 -- proprietery : 90 (RUTinterface)
	 */
	int sectorErase (int [] firstSector, int nbOfSectors, String interfaceName);

	/**
	 * @brief display the device's memory structure (sectors, banks)
	 * @param deviceStructure pointer where the device structure (sectors, banks) informations will be saved on
	 */
	int getStorageStructure (PointerByReference deviceStructure);

	/**
	 * @brief used to get the partitions of the external loader according
	 *        to its memory base and size
	 * @param baseAdd external loader base address
	 * @param altSettingStructure list of the device partitions
	 */
	int getAltSetting (PointerByReference altSettingStructure, Pointer baseAdd);

	/**
	 * @brief used to get general information about the connected device
	 */
	generalInf getDeviceGeneralInf ();

	/**
	 * @brief used to initialize the option bytes interface
	 * @return peripheral_C structure
	 */
	peripheral_C initOptionBytesInterface ();

	/**
	 * @brief get the option bytes interface structure for Rush device
	 * @return the device peripheral option bytes
	 */
	peripheral_C fastRomInitOptionBytesInterface(short externalMemoryId);

	/**
	 * @brief update the option bytes of the device
	 * @param obl the command line 
	 */
	int sendOptionBytesCmd(String obl);

	/**
	 * @brief used to remove the read protection and mass erase the device.
	 *        After using this function the usart boot is needed.
	 */
	int readUnprotect ();

	/**
	 * @brief used to check if the board is in trusted zone or not
	 */
	int tzenRegression ();

	/**
	 * @brief used to get information about the fileData structure
	 * @param filePath file path
	 */
	Pointer fileOpen (WString filePath);

	/* 
	 * @brief used to get free the fileData
	 * @param file fileData pointer
	 */
	void freeFileData (fileData_C file);

	/**
	 * @brief used to disconnect from the connected device
	 */
	void disconnect ();

	/**
	 * @brief used to get free loaders allocated memory 
	 */
	void deleteLoaders ();

	/**
	 * @brief deleteInterfaceList free the interfaces
	 */
	void deleteInterfaceList ();

	/**
	 * @brief used to set display callBacks to display log data
	 * @param display displayCallBacks structure
	 */
	void setDisplayCallbacks (displayCallBacks.ByValue display);

	/**
	 * @brief used to set external loaders.
	 * @param path path to the loaders' directory
	 */
	void setLoadersPath (String path);

	/**
	 * @brief used to set extensions for translation files.
	 * @param path set translation files path
	 */
	void setTranslationFilesPath (String path);

	/**
	 * @brief retrieves the external loader name and device name related to the binding table
	 * @param firmwareDevice firmware Device
	 * @param extLoaderList external loader list
	 * @return 0 Memory found internally | &lt; 0 problem during HW settings Loader load
	 * @return 1 Memory not found internally && Memory File present in STM32CubeProgrammer installation
	 * @return 2 Memory not found internally && Memory File not present in STM32CubeProgrammer installation
	 */
	int getExternalLoaders (String firmwareDevice, PointerByReference extLoaderList);

	/**
	 * @brief set the external loader path with the device start address.
	 * @param extLoader external loader name
	 * @param devAddress device address
	 * @param keepSetting loader name selected in the binding table
	 */
	void setExternalLoaderPath (String extLoader, PointerByReference devAddress, int keepSetting);

	/**
	 * @brief set the external loader options bytes obl path
	 * @param extLoader external loader name
	 * @param obl options bytes obl path
	 */
	void setExternalLoaderOBL (String extLoader, PointerByReference obl);

	/**
	 * @brief remove loaders with their path
	 * @param conacatAll to set the keepSetting var to 1 if the conacatAll exists
	 * @param keepSetting names selected in the binding table
	 */
	void removeExternalLoader (String conacatAll, int keepSetting);

	/**
	 * @brief deselectNonExistingLoaders deselect all loaders which are not existing
	 * @param internal external/internal
	 * @param allPaths select if the path exist
     */
	void deselectNonExistingLoaders (int internal, int allPaths);

	/**
	 * @brief obtains the the target interface type
	 * @return The available interfaces for the launcher are:
	 * (COM: 0 | JTAG: 1 | SPI: 2 | I2C: 3 | DFU: 4 | USB: 5 | AUTO: 6 | CAN: 7 | SWD: 8 |
	 * DEBUG_SHARE: 9 | DEBUG_HOTPLUG: 10| DEBUG_HOTRESET: 11| DEBUG_HOTPLUG_SHARE: 12| DEBUG_HOTRESET_SHARE: 13 |
	 * SPACEWIRE_Interface : 14 | DFU_v3: 15 | JTAG_v3: 16 | USB_v3: 17 | SWD_v3: 18 | SPI_EXT: 19, I2C_EXT: 20), and if no connection detected the value is 255
	 */
	int getTargetInterfaceType ();

	/**
	 * @brief CheckDeviceConnection
	 */
	int checkDeviceConnection();

	/**
	 * @brief cancel
	 */
	Pointer getCancelPointer ();

	/**
	 * @brief use to get Initializes Security(open key file gets hashed key for signature..etc)
	 */
	int initSecurity ();

	/**
	 * @brief abortCommand the bootloader
	 */
	int abortCommand();

	/**
	 * @brief set the security feature to true to enable it (provision of OB keys in the device)
	 * @param keyFile the pointer to the security feature input binary file
	 */
	int OBkeyProv (WString keyFile);

	/**
	 * @brief used to conduct the Debug Authentication process
	 * @param binFile binFile the pointer to path swith the firmware file input binary file.
	 * @param fileout the pointer  to path swith the firmware file output binary file.
	 * @param signFile the pointer to the signed binary file.
	 * @return the status of the DebugAuth command execution
	 */
	int DebugAuth (WString privateKey, WString cert, WString ecdsaFile, WString fileout, int maxSecLevel, WString readUnprotect);

	/* @brief get product state (virgin, closed)
	 * @return the product state
	 */
	byte getProdStateViper ();

	/**
	 * @brief ProvisioningOTP: programming a signed image to add two keys(KPUB,PSK)in OTP memory in the device and lock the OTP to be not programmed again
	 * @param fileName binFile the pointer to path swith the firmware file input binary file.
	 * @param Keyfile the pointer  to path swith the firmware file output binary file.
	 */
	boolean ProvisioningOTP (WString cert, WString key);

	/**
	 * @brief OTP area locking
	 * @param file provisioning binary(.bin)
	 * @param lockbyteadress the pointer  to the lockbyteadress parameter.
	 * @param SecurLock lock key
	 */
	boolean OtpProvisionnigLock (WString fileName, long lockbyteadress, boolean SecurLock);

	int Discovery ();

	Pointer getDiscoveryPointer ();

	Pointer getCountPointer ();

	Pointer getPwdPointer ();

	Pointer getKeyPointer ();

	Pointer getCertPointer ();

	Pointer getPerPointer ();

	Pointer getCryptoPointer ();

	Pointer getcyclePointer ();

	Pointer getDevicePointer ();

	Pointer getSoc1Pointer ();

	Pointer getSoc2Pointer ();

	Pointer getSoc3Pointer ();

	Pointer getSoc4Pointer ();

	Pointer getPermission ();

	void setPermission (WString perm, int index);

	Pointer getPermissionsNumber();

	/**
	 * @brief tries to lock the secure monitoring (RDP1 mode)
	 * @param passwordLSB LSB of the password
	 * @param passwordMSB MSB of the password
	 * @param code1LSB LSB of the first code
	 * @param code1MSB MSB of the first code
	 */
	int LockRDP1 (long passwordLSB, long passwordMSB, long code1LSB, long code1MSB);

	/**
	 * @brief tries to unlock the secure monitoring (RDP1 mode)
	 * @param passwordLSB LSB of the password
	 * @param passwordMSB MSB of the password
	 * @param code1LSB LSB of the first code
	 * @param code1MSB MSB of the first code
	 */
	int unLockRDP1 (long passwordLSB, long passwordMSB, long code1LSB, long code1MSB);

	/**
	 * @brief Get the status of the OEM Lock (RDP2 mode)
	 */
	int getOEMLockstatus();

	/**
	 * @brief disables the lock password (RDP1 mode)
	 */
	int DisablePswdRDP1 ();

	/**
	 * @brief Lock the secure monitoring (RDP2 mode)
	 * @param key3 LSB of the lsb1
	 * @param key4 MSB of the lsb1
	 * @param key5 LSB of the lsb2
	 * @param key6 MSB of the lsb2
	 */
	public int LockRDP2 (long key3, long key4, long key5, long key6);

	/**
	 * @brief tries to unlock the secure monitoring (RDP2 mode)
	 * @param key3 LSB of the lsb1
	 * @param key4 MSB of the lsb1
	 * @param key5 LSB of the lsb2
	 * @param key6 MSB of the lsb2
	 * @param erase shall be 0 without embedded erase(in case of WB device),1 with embedded erase (L5 device)
	 */
	public int unLockRDP2 (long key3, long key4, long key5, long key6, int erase);

	/**
	 * @brief tries to unlock the secure monitoring (RDP2 mode) and maas erase for PCProg
	 * @param key3 LSB of the lsb1
	 * @param key4 MSB of the lsb1
	 * @param key5 LSB of the lsb2
	 * @param key6 MSB of the lsb2
	 * @param erase shall be 0 without embedded erase(in case of WB device),1 with embedded erase (L5 device)
	 * @param co struct of Jlink
	 */
	public int unLockRDP2Jlink(long key3, long key4, long key5, long key6, int erase, jlinkConnectParameters.ByValue co);

	public int DisablePswdRDP2 ();

	public int getAuthID();

	/**
	 * used to read the parsed information of a .sfi file
	 * @param path Indicate the path of the file.
	 */
	int SFIParsedInfo(WString path);

	/**
	 * used to read the information of a .sfi file segment
	 * @param binFile Indicate the binary path of the file.
	 */
	int getSfiSegmentInfo(WString binFile, PointerByReference segmentIndex);

	/**
	 * used to program .sfi file
	 * @param binFile Indicate the binary path of the file.
	 */
	int programSfi(WString binFile, WString privateKey, WString cert, int Option, int segmentIndex_FinalFlag,  WString sign, WString keyFile);

	/**
	 * used to auto detect HSMs associated with the PC
	 */
	int autoDetectHSM();

	/**
	 * @brief getHSMFirmwareID: get the HSM Firmware ID.
	 * @param num_reader : The number of HSM detected during auto detection (GetHSMNumber).
	 * @return String
	 */
	String getHsmFirmwareID(int num_reader);

	/**
	 * @brief gets the HSM counter
	 * @param num_reader the number of the HSM
	 * @return int
	 */
	int getHsmCounter(int num_reader);

	/**
	 * @brief gets the HSM state
	 * @param num_reader the number of the HSM
	 * @return String
	 */
	String getHsmState(int num_reader);

	/**
	 * @brief gets the hsm version
	 * @param num_reader the number of the HSM
	 * @return String
	 */
	String getHsmVersion(int num_reader);

	/**
	 * @brief gets the hsm type
	 * @param num_reader the number of the HSM
	 * @return String
	 */
	String getHsmType(int num_reader);

	/**
	 * @brief gets the hsm license
	 * @param num_reader the number of the HSM
	 * @param licPath_path the license file path
	 * @return int
	 */

	int getHsmLicense(int num_reader, WString licPath_path);

	/**
	 * @brief gets the chip certificate
	 * @param CertPath_path the certificate file path
	 * @return int
	 */
	int getChipCertificate(WString CertPath_path);

	/**
	 * @brief gets the product ID
	 * @return long
	 */
	long getProductID();

	/**
	 * @brief used to program .smi file
	 * @param smiFile Indicate the binary path of the file.
	 */
	int programSMI(String smiFile,  String key, int position, int flag, int jump);

	/**
	 * used to program .ssp file
	 * @param sspFile Indicate the binary path of the file.
	 */
	int programSsp(WString sspFile, WString keyFile, WString password, int customerId);

	/**
	 * @brief verify firmware file with connected device memory
	 * @param firmware Firmware file
	 * @param mode Verification type (hash of the file / hash of the file data / full verification)
	 */
	int verify (fileData_C firmware, int mode);

	/**
	 * @brief save firmware to a file
	 * @param firmware Firmware file
	 * @param filePath The file path
	 */
	int saveFileToFile (fileData_C firmware, WString filePath);

	/**
	 * @brief save firmware to a file
	 * @param address Memory start address
	 * @param size Number of words to read
	 * @param filePath The file path
	 */
	int saveMemoryToFile (int address, int size, WString filePath);
	/**
	 * @brief used to check if the used usart interface is in transparent mode or not
	 * @param connectParam usart connection parameters
	*/
	int isTransparentMode (usartConnectParameters.ByValue connectParam);
	/**
	 * @brief verifies the flash memory with a specified file
	 * @param path_to_file The file path
	 * @param startingAddress Starting address to read the flash
	 * @param size Number of bytes to read
	 * @param verifyType Verification type (hash of the file / hash of the file data / full verification)
	 * @param trustedArea 0: the memory is secure otherwise the memory is non secure
	 */
	void automaticMode (WString path_to_file, int startingAddress, int size, int verifyType, int trustedArea, String nvmType, int verifyOnly);

	/**
	 * @brief verifies the flash memory with a specified file
	 * @param path_to_file The file path
	 * @param startingAddress Starting address to read the flash
	 * @param size Number of bytes to read
	 * @param verifyType Verification type (hash of the file / hash of the file data / full verification)
	 * @param nOfDevices number of devices to be programmed in a row
	 * @param nvmType internal or external memory type
	 * @param incrementType increment type : increment BLR or USB Serial Number (0 | 1)
	 * @param step step of the increment
	 * @param serialNumber initial serial number
	 * @param nOfChar number of digits of the serial number
	 * @param fixedSerialNumber fixedSerialNumber
	 */
	void serialNumberingAutomaticMode(WString path_to_file, int startingAddress, int size, int verifyType, int nOfDevices, String nvmType, int incrementType,
																		int step, int serialNumber, int nOfChar, Pointer fixedSerialNumber);

	/**
	 * @brief read N 32bits Cortex M registers
	 * @param startingAddress Starting address
	 * @param readRegisters The pointer of the read registers
	 * @param nOfRegisters Number of registers to read
	 */
	int read32Registers (double startingAddress, Pointer readRegisters, int nOfRegisters);
	/**
	 * @brief write 32 bits Cortex M register
	 * @param startingAddress Starting address
	 * @param writeRegisters The value to write
	 * @param nOfRegisters Number of registers to write
	 */
	int write32Registers (double startingAddress, int writeRegisters, int nOfRegisters);

	/**
	 * @brief writeCortexRegistres for JTAG interface only
	 * @param registerNumber Register number
	 * @param data Data to write in register
	 */
	int writeCortexRegistres (int registerNumber, int data);

	/**
	* <p> readCortexReg
	* @brief readCortexReg for JTAG interface only
	* @param registerNumber Register number
	* @param val The pointer of the read register
	*/
	int readCortexReg (int registerNumber, Pointer val);

	/**
	 * @brief Run the core.
	 */
	void Run ();

	/**
	 * @brief Stop the core.
	 */
	void Halt ();

	/**
	 * @brief reset according to BYPASS_RESET_SEQUENCE option if set
	 */
	void SystemReset ();

	/**
	 * @brief reset the core
	 */
	void CoreReset ();

	/**
	 * @brief reset HW line
	 */
	void HardWareReset ();

	/**
	 * @brief execute one instruction
	 */
	void Step ();

	/**
	 * @brief HardFaultAnalyser
	 * @param faults
	 */
	void HardFaultAnalyser (PointerByReference faults);

	/**
	 * @brief createTargetInterfaceWithoutConnection
	 * @param interfaceType target interface type
	 * @param sdi stlink debug interface
	 * @param ui usart interface
	 * @param ss spi interface
	 * @param cs can interface
	 * @param iS i2c interface
	 */
	int createTargetInterfaceWithoutConnection(String interfaceType, debugConnectParameters.ByValue sdi, usartConnectParameters.ByValue ui, spiConnectParameters.ByValue ss, canConnectParameters.ByValue cs, i2cConnectParameters.ByValue iS);

	/**
	 * @brief Get the STLINK current access port
	 */
	 int getStlinkCurrentAp();

	/**
	 * @brief isDfuIap check if the connected APP Flash starts at 0x8020000 of a H573,H563 or H562 device
	 */
	int isDfuIap();

	/**
	 * @brief getRSSstate
	 * @param device_info pointer_by_reference device_info_names
	 * @param device_state pointer_by_reference device_state names
	 */
	public int getRSSstate(String [] device_info, String [] device_state);


	/**
	 * @brief firmware_upgrade : 	1- Used to send the firmware to be upgraded and start upgrade operation
	 * 								2- Used for verification only without sending data.
	 * @param fup firmware file
	 * @param fus_address FUS start address
	 * @param sfsize slot size
	 * @param mode operation mode
	 * * mode = 0 -> programming + verification
	 * * mode on = 1 -> only programming
	 * @param send_type specifies if run firmware upgrade engine after firmware loading (0 or 1)
	 */
	public int firmwareUpgrade(WString fup, int fus_address, int sfsize, int mode, int send_type);

	/**
	 * @brief Start at Current Active SFSA address
	 */
	public int firmwareDelete();

	/**
	 * @brief used to enable/disable Anti Rollback feature - STM32wba only
	 */
	public int antiRollBack();

	/**
	 * @brief startFus
	 */
	public int startFus();

	/**
	 * @brief startWirelessStack
	 */
	public int startWirelessStack();

	/**
	 * @brief updateAuthKey
	 */
	public int updateAuthKey(WString binFile);

	/**
	 * @brief authKeyLock
	 */
	public int authKeyLock();

	/**
	 * @brief writeUserKey
	 */
	public int writeUserKey(WString binFile, byte slotNumber);

	/**
	 * @brief Get the STLINK current frequency
	 */
	int getStlinkCurrentFrequency();

	/**
	 * @brief isDefaultFlashSize Warning when user try to connect under reset with no option default flash size
	 */
	int isDefaultFlashSize();
	/**
	 * @brief swvIsSupported: check is the SWV is supported or not by the current connected device
	 * @return -1: NO_DEVICE_CONNECTED
	 * 	0: SWV_NOT_SUPPORTED
	 * 	1: SWV_SUPPORTED
	 */
	int swvIsSupported();

	/**
	 * @brief swvConfig: configure the SWV Instrumentation Trace Macrocell (ITM)
	 * @return
	 * 	0: BAD_PARAMETER
	 * 	1: SWV_SUCCESS
	 * 	2: SWV_AccessPort_ERROR
	 * 	3: FREQUENCY_ERROR
	 * 	4: SWV_LOW_DEVICE_POWER
	 * @param  coreFrequency: the running core frequency (SYSCLK) in Hz
	 * @param  swvFrequency: the desired SWV frequency (SWOCLK) in Hz,
	 *            this parameter must fulfill : swvFrequency = coreFrequency/prescaler
	 *            where prescaler have a value between [0, 8].
	 * @param  redirectTofile: true to redirect SWV data to a file
	 */
	int swvConfig(double coreFrequency, int swvFrequency, Pointer redirectTofile);

	/**
	 * @brief swvGetPrintfData: get PRINTF data and Exceptions/Commands/Synchronisation packets
	 * @return
	 * 	0: NO_SWV_DATA_AVAILABLE
	 * 	1: Is_NOT_SWV_DATA_PACKET
	 * 	2: PRINTF_TYPE
	 * 	3: Exceptions/Commands/Synchronisation packets can be parsed in output Msgs
	 */
	int swvGetPrintfData(PointerByReference getputToFile, Pointer Msgs);

	/**
	 * @brief swvClose: call this function to:
	 *  Stop the generation of trace in case of connection
	 *  Deinitialize the SWV interface
	 */
	int swvClose();

	/**
	 * @brief swvRestartReception: serves to restart the SWV reception, after stop it with swvClose.
	 */
	int swvRestartReception();

	/**
	 * @brief swvResetInfo: serves to reset SWV info packets
	 */
	int swvResetInfo();

	/**
	 * @brief swvOpenLogFile: open SWV log file
	 */
	int swvOpenLogFile(WString fileName);
	/**
	 * @brief swvCloseLogFile: close SWV log file
	 */
	int swvCloseLogFile();

	/**
	 * @brief getPID: get ST-LINK Product ID
	 */
	int getPID();

	/**
	 * @brief getVID: get ST-LINK Vendor ID
	 */
	int getVID();

	/**
	 * @brief setPID: set ST-LINK Product ID
	 */
	void setPID(int pid);

	/**
	 * @brief setVID: set ST-LINK Vendor ID
	 */
	void setVID(int vid);

	/**
	 * @brief createKmsCredential: used to create new credentials
	 */
	int createKmsCredential(String vaultCredentials);

	/**
	 * @brief fillMemory: used to fill memory with a specific value
	 */
	int fillMemory(String startAddr, String size, String byteVal, String mode);

	/**
	 * @brief checkBlank: check if selected section is blank
	 */
	int checkBlank();

	/**
	 * @brief compareFlashWithFile: compare the flash memory with the file
	 * @param mode verification on specific macro 1:'only cli' | 3: 'cli and gui' | 2:'mode cli'
	 */
	int compareFlashWithFile(PointerByReference v_buffer, String file, String extLoader, int mode);

	/**
	 * @brief compareTwoFiles: compare two files
	 */
	int compareTwoFiles(PointerByReference v_buffer, String file1, String file2, int mode);

	/**
	 * <p> initSvdViewer
	 * @brief : provide device peripherals and registers information (load in LUA and translate into NI level struct
	 * @param svdPath : SVD file location
	 * @return status
	 */
	SVD_Device_Info_C initSvdViewer(WString svdPath);

	/**
	 * <p> readSvdPeripheral
	 * @brief Start real time registers reading
	 * @param peripheralIndex: Peripheral index in the list
	 * @return Peripheral structure
	 */
	Peripheral_SVD_C readSvdPeripheral(int peripheralIndex);

	/**
	 * <p> writeSvdViewerRegisters
	 * @brief : write and real time registers reading
	 * @param regAddress: Register address
	 * @param regNewValue: register New Value
	 * @return status
	 */
	int writeSvdViewerRegisters(long regAddress, Pointer regNewValue);

	/**
	 * <p> saveSvdPeripheralToFile
	 * @brief : save peripheral data to file
	 * @param peripheralIdx: peripheral index
	 * @param filePath: save file path
	 * @return status
	 */
	int saveSvdPeripheralToFile(int peripheralIdx, WString filePath);

	/**
	 * <p> saveSvdDeviceToFile
	 * @brief  : Save all Device Peripherals
	 * @param filePath : file path
	 * @return status
	 */
	int saveSvdDeviceToFile(WString filePath);

	/**
	 * <p> searchSvd
	 * @brief
	 * @param searchText : input text to parse
	 * @param containerName : 1: container is device
	 * * 0: container is Peripheral
	 * @param psrchMatchCase : enable-disable matching case mode
	 * @param srchWholeWord : enable-disable whole word mode
	 * @return
	 */
	int searchSvd(WString searchText, Pointer containerName, boolean psrchMatchCase, boolean srchWholeWord);

	/**
	 * <p> freeSvdData
	 * @brief : free allocated memory for the Device SVD file data
	 */
    void freeSvdData();

	/**
	* @brief getCoreState allows to know if the CPU core is halted (locked) or not run (halted and locked)
	*/
	int getCoreState ();

	/**
	* @brief unlockchip: used to unlock the chip by uploading unsigned file
	*/
	int unlockchip ();

	/**
	 * @brief getRamStartAddress: if it's enabled, the data is written into RAM
	 */
	int getRamStartAddress ();

	/**
	 * <p> getOtpWord
	 * @brief : get OTP word from word index
	 * @param wordIndex : word index
	 * @param wordBuffer : output word
	 * @param wordStatus : output word program status: 0 if success, 1 otherwise (not written or modified)
	 * @return status
	 */
	int getOtpWord(int wordIndex, Pointer wordBuffer, Pointer wordStatus);

	/**
	 * <p> readOtpPartition
	 * @brief : read all OTP partitions
	 * @return otp partition
	 */
	int readOtpPartition(PointerByReference partition);

	/**
	 * <p> saveOtpPartition
	 * @brief : save OTP partition data to file
	 * @param filename: file path
	 * @return status
	 */
	int saveOtpPartition(WString filename);

	/**
	 * <p> executeOtpWriteCmd
	 * @brief : execute write OTP command
	 * @param command: command string
	 * @return status
	 */
	int executeOtpWriteCmd(String command);

	/**
	 * <p> printOtpHashValue
	 * @brief : print OTP hash
	 * @return OTP hash
	 */
	int printOtpHashValue();

	/**
	 * <p> freeLibraryMemory
	 * @brief : memory release from prgApi library
	 * @return status
	 */
	int freeLibraryMemory(Pointer pointerTofree);

	int executeOtpLockCmd(String command);

	int executeOtpFileDownloadCmd(String command);

	/**
	 * @brief if true: the API is decoding the OTP information & exchange information to GUI
	 * @return the OTP peripheral
	 */
	peripheral_C initOtpInterface();

	/**
	 * @brief get the OTP categroy field name
	 * @param wordIndex the OTP word index (laser Id, lock)
	 * @param categoriesBuffer the output OTP category fields name and label (if available)
	 * @param bitsNumber the selected category bits number
	 * @return the status
	 */
	int getOtpCategoryFieldName(int wordIndex, PointerByReference categoriesBuffer, Pointer bitsNumber);

	/**
	 * <p> readPmicPartition
	 * @brief : read pmic partition
	 * @param pmicPartitions: pmic partitions
	 * @param partitionNumber: partition number
	 * @return pmic partition
	 */
	int readPmicPartition(PointerByReference pmicPartitions, int partitionNumber);

	/**
	 * <p> writePmicPartition
	 * @brief : write pmic partition
	 * @param pmicPartitions: pmic partitions
	 * @param partitionNumber: partition number
	 * @return status
	 */
	int writePmicPartition(Pointer pmicPartitions, int partitionNumber);

	/**
	 * <p> getMpuChipCertificate
	 * @brief : extract Chip Certificate
	 * @param certPath: the backup location
	 * @param mpuSn: the MPU Serial Number
	 * @return status
	 */
	int getMpuChipCertificate(WString certPath, WString mpuSn);

	/**
	 * <p> getMpuProductID
	 * @brief : extract the Product ID
	 * @param productID: product ID on output
	 * @param mpuSn: the MPU Serial Number
	 * @return status
	 */
	int getMpuProductID(PointerByReference productID, WString mpuSn);

	/**
	 * <p> getHsmMpuLicense
	 * @brief : extract the license
	 * @param HsmNumber : HSM reader Number
	 * @param LicFile: license file name
	 * @param mpuSn: the MPU Serial Number
	 * @return status
	 */
	int getHsmMpuLicense(int HsmNumber, WString LicFile, WString mpuSn);

	/**
	 * <p> getSspActualPhaseID
	 * @brief : get the actual SSP phase Id
	 * 		    status: 0 SSP_PHASE1, 1 SSP_PHASE2, 2 SSP_PHASE3, 99 UNKNOWN_VALUE
	 * @param none
	 * @return actualPhaseID
	 */
	int getSspActualPhaseID();

	/**
	 * <p> getCheckSum
	 * @brief : calculate CheckSum
	 * @param dataBin: data buffer
	 * @param lengthBin: data buffer length
	 * @param checkSumFolder: checksum result for selected destination folder
	 * @return status
	 */
	int getCheckSum(Pointer dataBin, int lengthBin, Pointer checkSumFolder);

	/**
	 * <p> getFlashChecksum
	 * @brief : calculate the flash memory checksum
	 * @param Address: start address of the memory
	 * @param size: size of calculation
	 * @return checksum value
	 */
	int getFlashChecksum(int Address, int size, Pointer dataBin);

	/**
	 * <p> getStLinkVersionId
	 * @brief : Get PcProg version
	 * @return version
	 */
	String getStLinkVersionId();

	/**
	 * <p> getMemoryType
	 * @brief : Get Current Memory Type
	 * @return memoryType
	 */
	String getMemoryType();

	/**
	 * <p> getExternalFlashType
	 * @brief : Return the External Flash memory Type
	 * @return extMem Type
	 */
	String getExternalFlashType();

	/**
	 * <p> getExternalFlashSize
	 * @brief : Return the External Flash memory Size
	 * @return extMem Size
	 */
	String getExternalFlashSize();

	/**
	 * <p> getInternalFlashSize
	 * @brief : Return the Internal Flash memory Size
	 * @return intMem Size
	 */
	String getInternalFlashSize();

	/**
	 * <p> secureManagerTracking
	 * @brief : perform secure manager tracking command
	 * @return status
	 */
	int secureManagerTracking();

	/**
	 * <p> getDeviceName
	 * @brief : get the connected device Name
	 * @param product_ID : the product ID
	 * @return name
	 */
	String getDeviceName(String product_ID);

	/**
	 * <p> unzipFile
	 * @brief : Unzip the provided file
	 * @param filePath : zip file
	 * @param destinationFolder : destination Folder for unzipping
	 * @return status
	 */
	boolean unzipFile(WString filePath, WString destinationFolder);

	/**
	 * <p> ReadPersoDataRsseVersion
	 * @brief : Read the persodata file _RSSe version
	 * @param pdfile : persodata file path
	 * @return status
	 */
	public String readPersoDataRsseVersion(WString pdfile);

	/**
	 * <p> getFactoryResetH5Status
	 * @brief: to retrieve RMCFG information for the factory reset function (STM32H5 devices only).
	 * @return RMCFG information
	 */
	Pointer getFactoryResetH5Status();
}
