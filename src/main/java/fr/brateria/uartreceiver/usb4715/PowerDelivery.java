/*
 * Drives a USB Power Delivery controller reached over I2C through a UsbHub4715, by reading and
 * writing length-prefixed registers and by running four-character commands through the CMD1 and
 * DATA1 registers. readRegister and writeRegister frame each transfer from the sizes in
 * getRegisterSize. executeCommand builds on them: it checks the parameter count against
 * getCommandInputSize, writes the command, polls CMD1 until it reads back as done or rejected, and
 * fetches DATA1 when getCommandOutputSize is positive. The flash methods chain FLem, FLad, FLwd
 * and FLvy commands to write and check firmware, and updateFirmware uses the boot flags to pick
 * which region to rewrite first before resetting. Every transfer uses the i2cAddress field, which
 * the constructor sets to the programmed address and init may switch to the unprogrammed one.
 */
package fr.brateria.uartreceiver.usb4715;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

//CHECKSTYLE.OFF: FinalClass
public class PowerDelivery
//CHECKSTYLE.ON: FinalClass
{
	/**
	 * Tag for android.util.Log messages, used when a poll read fails in executeCommand and when
	 * updateFirmware finds no usable region.
	 */
	private static final String LOG_TAG = "PowerDelivery";
	
	/**
	 * Flash erase granularity in bytes; flashFirmwareAtAddress divides the image size by it,
	 * rounding up, to get the block count passed to FLem.
	 */
	private static final int ERASE_BLOCK_SIZE = 4096;

	/* I2C addresses */

	private static final int I2C_ADDRESS_UNPROGRAMMED = 32;
	/**
	 * init tries this address first and falls back to I2C_ADDRESS_UNPROGRAMMED (32) only if a read
	 * here throws.
	 */
	private static final int I2C_ADDRESS_PROGRAMMED = 56;

	/* PD registers */

	public static final int VID_REGISTER_ADDRESS = 0;
	public static final int DID_REGISTER_ADDRESS = 1;
	public static final int PROTO_VER_REGISTER_ADDRESS = 2;
	public static final int MODE_REGISTER_ADDRESS = 3;
	public static final int TYPE_REGISTER_ADDRESS = 4;
	public static final int UID_REGISTER_ADDRESS = 5;
	public static final int CUSTOMER_USE_REGISTER_ADDRESS = 6;
	/**
	 * CMD1 holds a 4-byte command word and DATA1 holds 64 bytes of parameters and results;
	 * executeCommand writes both and polls CMD1.
	 */
	public static final int CMD1_REGISTER_ADDRESS = 8;
	public static final int DATA1_REGISTER_ADDRESS = 9;
	public static final int VERSION_REGISTER_ADDRESS = 15;
	public static final int CMD2_REGISTER_ADDRESS = 16;
	public static final int DATA2_REGISTER_ADDRESS = 17;
	public static final int INT_EVENT1_REGISTER_ADDRESS = 20;
	public static final int INT_EVENT2_REGISTER_ADDRESS = 21;
	public static final int INT_MASK1_REGISTER_ADDRESS = 22;
	public static final int INT_MASK2_REGISTER_ADDRESS = 23;
	public static final int INT_CLEAR1_REGISTER_ADDRESS = 24;
	public static final int INT_CLEAR2_REGISTER_ADDRESS = 25;
	public static final int STATUS_REGISTER_ADDRESS = 26;
	public static final int SYSTEM_POWER_STATE_REGISTER_ADDRESS = 32;
	public static final int DISCOVERED_SVIDS_REGISTER_ADDRESS = 33;
	public static final int POWER_PATH_STATUS_REGISTER_ADDRESS = 38;
	public static final int GLOBAL_SYSTEM_CONFIGURATION_REGISTER_ADDRESS = 39;
	public static final int PORT_CONFIGURATION_REGISTER_ADDRESS = 40;
	public static final int PORT_CONTROL_REGISTER_ADDRESS = 41;
	/**
	 * A 12-byte register read by updateFirmware; BootFlags decodes only its first three bytes.
	 */
	public static final int BOOT_FLAGS_REGISTER_ADDRESS = 45;
	public static final int BUILD_IDENTIFIER_REGISTER_ADDRESS = 46;
	public static final int DEVICE_INFO_REGISTER_ADDRESS = 47;
	public static final int RX_SOURCE_CAPABILITIES_REGISTER_ADDRESS = 48;
	public static final int RX_SINK_CAPABILITIES_REGISTER_ADDRESS = 49;
	public static final int TX_SOURCE_CAPABILITIES_REGISTER_ADDRESS = 50;
	public static final int TX_SINK_CAPABILITIES_REGISTER_ADDRESS = 51;
	public static final int ACTIVE_CONTRACT_PDO_REGISTER_ADDRESS = 52;
	public static final int ACTIVE_CONTRACT_RDO_REGISTER_ADDRESS = 53;
	public static final int SINK_REQUEST_RDO_REGISTER_ADDRESS = 54;
	public static final int AUTO_NEGOCIATE_SINK_REGISTER_ADDRESS = 55;
	public static final int ALTERNATE_MODE_ENTRY_SEQUENCE_REGISTER_ADDRESS = 56;
	public static final int POWER_STATUS_REGISTER_ADDRESS = 63;
	public static final int PD_STATUS_REGISTER_ADDRESS = 64;
	public static final int PD_3_0_STATUS_REGISTER_ADDRESS = 65;
	public static final int PD_3_0_CONFIGURATION_REGISTER_ADDRESS = 66;
	public static final int DELAY_CONFIGURATION_REGISTER_ADDRESS = 67;
	public static final int TX_IDENTITY_REGISTER_ADDRESS = 71;
	public static final int RX_IDENTITY_SOP_REGISTER_ADDRESS = 72;
	public static final int RX_IDENTITY_SOP_PRIME_REGISTER_ADDRESS = 73;
	public static final int MIPI_VID_CONFIGURATION_REGISTER_ADDRESS = 75;
	public static final int RX_ATTENTION_REGISTER_ADDRESS = 78;
	public static final int RX_VDM_REGISTER_ADDRESS = 79;
	public static final int DATA_CONTROL_REGISTER_ADDRESS = 80;
	public static final int DP_SID_CONFIGURATION_REGISTER_ADDRESS = 81;
	public static final int INTEL_VID_CONFIGURATION_REGISTER_ADDRESS = 82;
	public static final int USER_VID_STATUS_REGISTER_ADDRESS = 87;
	public static final int DP_SID_STATUS_REGISTER_ADDRESS = 88;
	public static final int INTEL_VID_STATUS_REGISTER_ADDRESS = 89;
	public static final int GPIO_CONFIGURATION_REGISTER_ADDRESS = 92;
	public static final int RETIMER_DEBUG_MODE_REGISTER_ADDRESS = 93;
	public static final int DATA_STATUS_REGISTER_ADDRESS = 95;
	public static final int RX_USER_VID_ATTENTION_VDM_REGISTER_ADDRESS = 96;
	public static final int RX_USER_VID_OTHER_VDM_REGISTER_ADDRESS = 97;
	public static final int BINARY_INDICES_REGISTER_ADDRESS = 98;
	public static final int MIPI_VID_STATUS_REGISTER_ADDRESS = 99;
	public static final int I2C_MASTER_CONFIG_REGISTER_ADDRESS = 100;
	public static final int CCN_PIN_STATES_REGISTER_ADDRESS = 105;
	public static final int HW_CONTROL_REGISTER_ADDRESS = 107;
	public static final int APP_CONFIG_REGISTER_ADDRESS = 108;
	public static final int SLEEP_CONFIGURATION_REGISTER_ADDRESS = 112;
	public static final int RX_MIDB_SOP_REGISTER_ADDRESS = 113;
	public static final int GPIO_STATUS_REGISTER_ADDRESS = 114;
	public static final int TX_MIDB_SOP_REGISTER_ADDRESS = 115;
	public static final int RX_ADO_REGISTER_ADDRESS = 116;
	public static final int TX_ADO_REGISTER_ADDRESS = 117;
	public static final int RX_SCEDB_REGISTER_ADDRESS = 118;
	public static final int TX_SCEDB_REGISTER_ADDRESS = 119;
	public static final int RX_SDB_REGISTER_ADDRESS = 120;
	public static final int TX_SDB_REGISTER_ADDRESS = 121;
	public static final int RX_BSDO_REGISTER_ADDRESS = 122;
	public static final int TX_BSDO_REGISTER_ADDRESS = 123;
	public static final int RX_BCDB_REGISTER_ADDRESS = 124;
	public static final int TX_BCDB_REGISTER_ADDRESS = 125;
	public static final int RX_MIDB_SOP_PRIME_REGISTER_ADDRESS = 126;
	public static final int TX_MIDB_SOP_PRIME_REGISTER_ADDRESS = 127;
	/**
	 * Declared out of numeric order: 74 falls between RX_IDENTITY_SOP_PRIME (73) and
	 * MIPI_VID_CONFIGURATION (75), and getRegisterSize gives it 64 bytes.
	 */
	public static final int USER_VID_CONFIGURATION_REGISTER_ADDRESS = 74;

	/**
	 * Transport for every I2C transfer made by this class.
	 */
	private UsbHub4715 hub;
	/**
	 * Device address used by every register transfer; the constructor sets it to
	 * I2C_ADDRESS_PROGRAMMED and init may change it.
	 */
	private int i2cAddress;

	/**
	 * Each command is four US-ASCII bytes, matching the 4-byte size getRegisterSize gives CMD1,
	 * which writeRegister enforces. Commands are compared with Arrays.equals on the bytes, so case
	 * matters: COMMAND_Gaid and COMMAND_GAID are distinct values.
	 */
	@SuppressWarnings("null")
	public static final byte[] COMMAND_Gaid = "Gaid".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_GAID = "GAID".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_LOCK = "LOCK".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_DISC = "DISC".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_ABRT = "ABRT".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_SWSk = "SWSk".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_SWSr = "SWSr".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_SWDF = "SWDF".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_SWUF = "SWUF".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_SWVC = "SWVC".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_SRDY = "SRDY".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_SRYR = "SRYR".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_DBfg = "DBfg".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_GSkC = "GSkC".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_GSrC = "GSrC".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_HRST = "HRST".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_CRST = "CRST".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_VDMs = "VDMs".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_ANeg = "ANeg".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_AMEn = "AMEn".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_AMEx = "AMEx".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_AMDs = "AMDs".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_GCdm = "GCdm".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_SSrC = "SSrC".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_FLrr = "FLrr".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_FLer = "FLer".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_FLrd = "FLrd".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_FLem = "FLem".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_FLad = "FLad".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_FLwd = "FLwd".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_FLvy = "FLvy".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_GPoe = "GPoe".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_GPie = "GPie".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_GPsh = "GPsh".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_GPsl = "GPsl".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_PTCs = "PTCs".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_PTCd = "PTCd".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_PTCc = "PTCc".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_PTCq = "PTCq".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_PTCr = "PTCr".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_GSCX = "GSCX".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_GSSt = "GSSt".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_GBaS = "GBaS".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_GBaC = "GBaC".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_GMfI = "GMfI".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_MBWr = "MBWr".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_MBRd = "MBRd".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_SRrq = "SRrq".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_SRrs = "SRrs".getBytes(StandardCharsets.US_ASCII);
	@SuppressWarnings("null")
	public static final byte[] COMMAND_ALRT = "ALRT".getBytes(StandardCharsets.US_ASCII);

	/**
	 * These are the values executeCommand polls for in CMD1: the ASCII text "!CMD" marks a
	 * rejected command and four zero bytes mark completion. Any other content means the command is
	 * still running.
	 */
	private static final byte[] COMMAND_EXECUTED_INCORRECTLY = "!CMD".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] COMMAND_EXECUTED_CORRECTLY = new byte[] { 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Counts poll attempts in executeCommand, not milliseconds; the loop has no delay, so the
	 * wall-clock limit depends on how long each I2C read takes.
	 */
	private static final int COMMAND_RESULT_TIME_OUT = 5000;
	
	/**
	 * Selects the argument of FLrr in getRegionAddress: REGION_0 sends 0 and REGION_1 sends 1.
	 */
	public enum Region {
		REGION_0,
		REGION_1
	}

	/**
	 * Thrown by executeCommand for a parameter count that does not match the command, a poll
	 * timeout, or a "!CMD" reply. It extends IOException, so generic handlers also catch it. It is
	 * an inner class, so creating one needs an enclosing PowerDelivery instance.
	 */
	public class PowerDeliveryCommandException extends IOException {
		public PowerDeliveryCommandException(String message) {
			super(message);
		}
	}


	/**
	 * Decodes the boot flag bits that updateFirmware uses to choose a region. Bits are numbered
	 * from the least significant, so bit n of byte k is (bootFlags[k] >> n) & 1.
	 */
	private class BootFlags {
		private boolean patchHeaderErr;
		private boolean extPhvSwitch;
		private boolean deadBatteryFlag;
		private boolean spiFlashPresent;
		private boolean region0;
		private boolean region1;
		private boolean region0Invalid;
		private boolean region1Invalid;
		private boolean region0FlashErr;
		private boolean region1FlashErr;
		private boolean patchDownloadErr;
		private boolean region0CrcFail;
		private boolean region1CrcFail;
		private boolean customerOTPInvalid;
		private boolean pp1Switch;
		private boolean pp2Switch;
		private boolean pp3Switch;
		private boolean pp4Switch;

		/**
		 * Decodes only as many bytes as the array holds, so a shorter array leaves the later flags
		 * false. Byte 1 bit 3 and byte 2 bit 0 are not decoded. Example: a first byte of 0x30 sets
		 * region0 and region1 and leaves every other first-byte flag false.
		 */
		public BootFlags(byte[] bootFlags)
		{
			if (bootFlags.length >= 1) {
				patchHeaderErr  = (bootFlags[0] & 0x01) == 0x01;
				extPhvSwitch = ((bootFlags[0] >> 1) & 0x01) == 0x01;
				deadBatteryFlag = ((bootFlags[0] >> 2) & 0x01) == 0x01;
				spiFlashPresent = ((bootFlags[0] >> 3) & 0x01) == 0x01;
				region0 = ((bootFlags[0] >> 4) & 0x01) == 0x01;
				region1 = ((bootFlags[0] >> 5) & 0x01) == 0x01;
				region0Invalid = ((bootFlags[0] >> 6) & 0x01) == 0x01;
				region1Invalid = ((bootFlags[0] >> 7) & 0x01) == 0x01;
			}
			if (bootFlags.length >= 2) {
				region0FlashErr = (bootFlags[1] & 0x01) == 0x01;
				region1FlashErr = ((bootFlags[1] >> 1) & 0x01) == 0x01;
				patchDownloadErr = ((bootFlags[1] >> 2) & 0x01) == 0x01;
				region0CrcFail = ((bootFlags[1] >> 4) & 0x01) == 0x01;
				region1CrcFail = ((bootFlags[1] >> 5) & 0x01) == 0x01;
				customerOTPInvalid = ((bootFlags[1] >> 6) & 0x01) == 0x01;
			}
			if (bootFlags.length >= 3) {
				pp1Switch  = ((bootFlags[2] >> 1) & 0x01) == 0x01;
				pp2Switch  = ((bootFlags[2] >> 2) & 0x01) == 0x01;
				pp3Switch  = ((bootFlags[2] >> 3) & 0x01) == 0x01;
				pp4Switch  = ((bootFlags[2] >> 4) & 0x01) == 0x01;
			}

		}

		/**
		 * Plain getters with no I/O; they reflect the array given to the constructor.
		 */
		public boolean getPatchHeaderErr() { return patchHeaderErr; }
		public boolean getExtPhvSwitch() { return extPhvSwitch; }
		public boolean getDeadBatteryFlag() { return deadBatteryFlag; }
		public boolean getSpiFlashPresent() { return spiFlashPresent; }
		public boolean getRegion0() { return region0; }
		public boolean getRegion1() { return region1; }
		public boolean getRegion0Invalid() { return region0Invalid; }
		public boolean getRegion1Invalid() { return region1Invalid; }
		public boolean getRegion0FlashErr() { return region0FlashErr; }
		public boolean getRegion1FlashErr() { return region1FlashErr; }
		public boolean getPatchDownloadErr() { return patchDownloadErr; }
		public boolean getRegion0CrcFail() { return region0CrcFail; }
		public boolean getRegion1CrcFail() { return region1CrcFail; }
		public boolean getCustomerOTPInvalid() { return customerOTPInvalid; }
		public boolean getPp1Switch() { return pp1Switch; }
		public boolean getPp2Switch() { return pp2Switch; }
		public boolean getPp3Switch() { return pp3Switch; }
		public boolean getPp4Switch() { return pp4Switch; }
	}


	/**
	 * Performs no I/O and assumes the programmed address until init probes the device.
	 */
	public PowerDelivery(UsbHub4715 hub) {
		this.hub = hub;
		i2cAddress = I2C_ADDRESS_PROGRAMMED;
	}

	/**
	 * Probes the device by reading CUSTOMER_USE through getVersion at the programmed address, and
	 * on any IOException retries once at the unprogrammed address. If the second read also fails,
	 * its exception propagates and i2cAddress stays at the unprogrammed value, so later calls
	 * target that address.
	 */
	public void init() throws IOException {
		i2cAddress = I2C_ADDRESS_PROGRAMMED;
		try {
			getVersion();
		} catch (IOException e) {
			i2cAddress = I2C_ADDRESS_UNPROGRAMMED;
			getVersion();
		}
	}

	public int getI2cAddress() {
		return i2cAddress;
	}

	/**
	 * Makes two transfers: the first sends only the register number, and the second reads size+1
	 * bytes, where byte 0 is a count that must equal getRegisterSize. Example: VERSION (15) has
	 * size 4, so five bytes are read and bytes 1 to 4 are returned. Any IOException, including a
	 * count mismatch, is rethrown as a plain IOException whose message carries the original's
	 * text. A register missing from getRegisterSize has size 0, so one byte is read and an empty
	 * array is returned only if that byte is 0.
	 */
	public synchronized byte[] readRegister(int registerAddress) throws IOException {
		byte[] data;

		try {
			byte[] writeBuffer = new byte[1];
			writeBuffer[0] = (byte) registerAddress;
			hub.i2cTransfer(writeBuffer, false, i2cAddress, true, false, false);
			byte[] readBuffer = new byte[getRegisterSize(registerAddress)+1];
			hub.i2cTransfer(readBuffer, true, i2cAddress, true, true, false);
			// A count such as 2 when 4 were expected is treated as a failed read, and no partial
			// data is returned.
			if (readBuffer[0] != getRegisterSize(registerAddress)) {
				throw new IOException("Not enough data received");
			}
			data = new byte[getRegisterSize(registerAddress)];
			// Copying starts at index 1 to skip the count byte.
			for (int i = 0; i < getRegisterSize(registerAddress); i++) {
				data[i] = readBuffer[i+1];
			}
		}
		catch (IOException e) {
			throw new IOException("Cannot read register: " + e);
		}

		return data;
	}

	/**
	 * The data length must equal the register's listed size, so partial writes are refused before
	 * any I/O. The frame is the register number, then a length byte, then the data; writing a
	 * command to CMD1 (size 4) sends six bytes. Transfer failures are rethrown as a plain
	 * IOException with a "Cannot write register" prefix.
	 */
	public synchronized void writeRegister(int registerAddress, byte[] data) throws IOException {
		if ((data == null) || (data.length != getRegisterSize(registerAddress)))
			throw new IOException("Register write failed: wrong data size");

		byte[] writeBuffer = new byte[2 + data.length];
		writeBuffer[0] = (byte) registerAddress;
		writeBuffer[1] = (byte) data.length;
		for (int i = 0; i < data.length; i++) {
			writeBuffer[2 + i] = data[i];
		}

		try {
			hub.i2cTransfer(writeBuffer, false, i2cAddress, true, true, false);
		}
		catch (IOException e) {
			throw new IOException("Cannot write register: " + e);
		}
	}

	/**
	 * Zero-fills the 64-byte DATA1 image after the given bytes, because writeRegister accepts only
	 * the register's full size. Example: FLrr's single parameter byte becomes a 64-byte write with
	 * 63 trailing zeros.
	 */
	private void writeCommandParameters(byte[] parameters) throws IOException{
		if ((parameters == null) || (parameters.length > getRegisterSize(DATA1_REGISTER_ADDRESS)))
			throw new IOException("Register write failed: wrong data size");

		byte[] writeBuffer = new byte[getRegisterSize(DATA1_REGISTER_ADDRESS)];
		for (int i = 0; i < parameters.length; i++) {
			writeBuffer[i] = parameters[i];
		}

		writeRegister(DATA1_REGISTER_ADDRESS, writeBuffer);
	}

	/**
	 * Each call runs an optional DATA1 write, a CMD1 write, CMD1 polling, then an optional DATA1
	 * read. The method is synchronized, so another thread's command on this instance cannot
	 * interleave between these steps, and the nested register calls re-enter the same lock. A null
	 * parameters array is accepted only when the input size is 0. A command missing from
	 * getCommandInputSize gets -1 and is refused whether or not parameters is null. A non-null
	 * empty array for a zero-input command still writes 64 zero bytes to DATA1.
	 */
	public synchronized byte[] executeCommand(byte[] command, byte[] parameters) throws IOException{
		// Check input parameter size
		if (parameters == null) {
			if (getCommandInputSize(command) != 0)
				throw new PowerDeliveryCommandException("Wrong command parameters size");
		}
		else
		{
			if (parameters.length != getCommandInputSize(command)) {
				throw new PowerDeliveryCommandException("Wrong command parameters size");
			}
			else{
				writeCommandParameters(parameters);
			}
		}
		
		// Write command
		writeRegister(CMD1_REGISTER_ADDRESS, command);

		// Read result
		byte[] res = null;
		// A poll read that throws is logged and counted as one attempt, so read failures while the
		// command runs do not end the wait.
		int cTimer = COMMAND_RESULT_TIME_OUT; 
		// The loop ends on a completion or rejection reply, or when the counter reaches zero.
		// Because && short-circuits, a matching reply leaves cTimer above zero, which lets the
		// check below tell a timeout from a reply. Example: starting at 5000, the 5000th
		// non-matching read decrements the counter to 0 and exits.
		do {
			try {
				res = readRegister(CMD1_REGISTER_ADDRESS);
			} catch (IOException E) {
				Log.e(LOG_TAG, "Error while reading register");
			}           
        } while (((res == null) || ((!(Arrays.equals(res, COMMAND_EXECUTED_CORRECTLY))) 
        							&& (!(Arrays.equals(res, COMMAND_EXECUTED_INCORRECTLY))))) 
        							&& (--cTimer > 0));
		if (cTimer == 0) {
			throw new PowerDeliveryCommandException("Execution timeout");
		}
		// A "!CMD" reply means the device rejected the command word, and its DATA1 is not read.
		if (Arrays.equals(res, COMMAND_EXECUTED_INCORRECTLY)) {
			throw new PowerDeliveryCommandException("Unrecognized command");
		}

		// Returns the result if any
		if (getCommandOutputSize(command) > 0) {
			// The whole 64-byte DATA1 register is returned whatever the command's listed output
			// size, so callers take the result from the leading bytes. Commands listed with output
			// size 0 return null.
			return readRegister(DATA1_REGISTER_ADDRESS);
		} else {
			return null;
		}
	}

	/**
	 * Maps each known command to its parameter byte count, where 64 means the full DATA1 register.
	 * Unlisted commands return -1, which executeCommand treats as a mismatch for any parameters. A
	 * command added here must also be added to getCommandOutputSize, or executeCommand returns
	 * null for it because -1 is not positive.
	 */
	public static int  getCommandInputSize(byte[] command)
	{
		if (Arrays.equals(command, PowerDelivery.COMMAND_Gaid) ||
			Arrays.equals(command, PowerDelivery.COMMAND_GAID) ||
			Arrays.equals(command, PowerDelivery.COMMAND_ABRT) ||
			Arrays.equals(command, PowerDelivery.COMMAND_SWSk) ||
			Arrays.equals(command, PowerDelivery.COMMAND_SWSr) ||
			Arrays.equals(command, PowerDelivery.COMMAND_SWDF) ||
			Arrays.equals(command, PowerDelivery.COMMAND_SWUF) ||
			Arrays.equals(command, PowerDelivery.COMMAND_SWVC) ||
			Arrays.equals(command, PowerDelivery.COMMAND_GSkC) ||
			Arrays.equals(command, PowerDelivery.COMMAND_GSrC) ||
			Arrays.equals(command, PowerDelivery.COMMAND_SSrC) ||
			Arrays.equals(command, PowerDelivery.COMMAND_HRST) ||
			Arrays.equals(command, PowerDelivery.COMMAND_CRST) ||
			Arrays.equals(command, PowerDelivery.COMMAND_AMDs) ||
			Arrays.equals(command, PowerDelivery.COMMAND_SRYR) ||
			Arrays.equals(command, PowerDelivery.COMMAND_PTCc) ||
			Arrays.equals(command, PowerDelivery.COMMAND_PTCq) ||
			Arrays.equals(command, PowerDelivery.COMMAND_ANeg) ||
			Arrays.equals(command, PowerDelivery.COMMAND_DBfg) ||
			Arrays.equals(command, PowerDelivery.COMMAND_GSCX) ||
			Arrays.equals(command, PowerDelivery.COMMAND_GSSt) ||
			Arrays.equals(command, PowerDelivery.COMMAND_ALRT))
		{
			return 0;
		}
		else
		{
			if (Arrays.equals(command , PowerDelivery.COMMAND_DISC) ||
				Arrays.equals(command , PowerDelivery.COMMAND_SRDY) ||
				Arrays.equals(command , PowerDelivery.COMMAND_PTCs) ||
				Arrays.equals(command , PowerDelivery.COMMAND_FLrr) ||
				Arrays.equals(command , PowerDelivery.COMMAND_FLer) ||
				Arrays.equals(command , PowerDelivery.COMMAND_GPoe) || 
				Arrays.equals(command , PowerDelivery.COMMAND_GPie) || 
				Arrays.equals(command , PowerDelivery.COMMAND_GPsh) || 
				Arrays.equals(command , PowerDelivery.COMMAND_GPsl) ||
				Arrays.equals(command , PowerDelivery.COMMAND_GBaS) ||
				Arrays.equals(command , PowerDelivery.COMMAND_GBaC))
				{
					return 1;
				}
			else
			{
				if (Arrays.equals(command , PowerDelivery.COMMAND_AMEn) ||
					Arrays.equals(command , PowerDelivery.COMMAND_AMEx) ||
					Arrays.equals(command , PowerDelivery.COMMAND_GCdm) ||
					Arrays.equals(command , PowerDelivery.COMMAND_GMfI) ||
					Arrays.equals(command , PowerDelivery.COMMAND_MBRd))
					{
						return 3;
					}
				else
				{
					if (Arrays.equals(command , PowerDelivery.COMMAND_LOCK) ||
						Arrays.equals(command , PowerDelivery.COMMAND_PTCr) ||
						Arrays.equals(command , PowerDelivery.COMMAND_FLrd) ||
						Arrays.equals(command , PowerDelivery.COMMAND_FLad) ||
						Arrays.equals(command , PowerDelivery.COMMAND_FLvy))
						{
							return 4;
						}
					else
					{
						if (Arrays.equals(command , PowerDelivery.COMMAND_FLem) ||
							Arrays.equals(command , PowerDelivery.COMMAND_SRrq) ||
							Arrays.equals(command , PowerDelivery.COMMAND_SRrs))
							{
								return 5;
							}
						else
						{
							if (Arrays.equals(command , PowerDelivery.COMMAND_VDMs))
							{
								return 29;
							}
							else
							{	
								// These commands take up to a full 64-byte data register.
								// flashFirmwareAtAddress zero-pads its final chunk to this
								// length so that it passes the size check.
								if (Arrays.equals(command , PowerDelivery.COMMAND_PTCd) ||
									Arrays.equals(command , PowerDelivery.COMMAND_FLwd) ||
									Arrays.equals(command , PowerDelivery.COMMAND_MBWr))
									{
										return 64;
									}
								else
								{
									return -1;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Maps each command to its result byte count; executeCommand only tests whether the count is
	 * above zero. Gaid, GAID and MBWr return 0, which makes executeCommand return null, and
	 * unlisted commands return -1.
	 */
	@SuppressWarnings("null")
	public static int  getCommandOutputSize(byte[] command)
	{
		if ((Arrays.equals(command, PowerDelivery.COMMAND_Gaid)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_GAID)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_MBWr))) 
		{
			return 0;
		}
		else if ((Arrays.equals(command, PowerDelivery.COMMAND_DISC)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_ABRT)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_LOCK)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_SWSk)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_SWSr)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_SWDF)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_SWUF)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_SWVC)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_GSkC)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_GSrC)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_SSrC)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_HRST)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_CRST)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_VDMs)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_AMEn)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_AMEx)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_AMDs)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_SRDY)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_SRYR)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_PTCr)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_FLer)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_FLad)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_FLwd)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_FLem)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_FLvy)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_GPoe)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_GPie)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_GPsh)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_GPsl)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_ANeg)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_DBfg)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_GSCX)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_GSSt)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_GBaS)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_GBaC)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_GMfI)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_SRrq)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_SRrs)) ||
			(Arrays.equals(command, PowerDelivery.COMMAND_ALRT)))
		{
			return 1;
		}
		else if ((Arrays.equals(command , PowerDelivery.COMMAND_PTCs)) ||
			(Arrays.equals(command , PowerDelivery.COMMAND_PTCc)) ||
			(Arrays.equals(command , PowerDelivery.COMMAND_FLrr)))
		{
			return 4;
		}
		else if (Arrays.equals(command , PowerDelivery.COMMAND_PTCd)) {
			return 10; 
		}
		else if (Arrays.equals(command , PowerDelivery.COMMAND_PTCq)) {
			return 14; 
		}
		else if (Arrays.equals(command , PowerDelivery.COMMAND_FLrd)) {
			return 16; 
		}
		else if (Arrays.equals(command , PowerDelivery.COMMAND_GCdm)) {
			return 35; 
		}
		else if (Arrays.equals(command , PowerDelivery.COMMAND_MBRd)) {
			return 64; 
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Writes the image from flash address 0 with no region lookup, then asks the device for each
	 * region's address with FLrr and runs FLvy on both. Any failing step throws and skips the
	 * rest, so a verification failure on region 0 leaves region 1 unchecked.
	 */
	public synchronized void flashFullFirmware(InputStream fw, long fwSize) throws IOException {
		// Flash the full image from address 0
		flashFirmwareAtAddress(fw, fwSize, 0x00000000);
		// Check region 0
		verifyRegion(getRegionAddress(Region.REGION_0));
		// Check region 1
		verifyRegion(getRegionAddress(Region.REGION_1));
	}

	/**
	 * Reads the 12-byte boot flags and stops if the patch header error bit is set. When the
	 * region1 flag is clear, region 1 is rewritten first and region 0 second. When both region
	 * flags are set and region 1 shows no CRC, flash or invalid error, region 0 goes first. Any
	 * other combination, such as region1 set with region0 clear, throws before anything is
	 * written. The stream is buffered with readAll so each region reads the same bytes from its
	 * own ByteArrayInputStream. A failure after the first region leaves the second unchanged and
	 * skips the reset.
	 */
	public synchronized void updateFirmware(InputStream fw, long fwSize) throws IOException {
		Region regionToUpdate;
		Region backupRegion;

		// Get boot flags
		byte[] bootFlagsData = readRegister(PowerDelivery.BOOT_FLAGS_REGISTER_ADDRESS);
		if (bootFlagsData.length != getRegisterSize(PowerDelivery.BOOT_FLAGS_REGISTER_ADDRESS))
			throw new IOException("Error while getting boot flags");
		BootFlags bootFlags = new BootFlags(bootFlagsData);

		// Check that the current firmware is not corrupted
		if (bootFlags.getPatchHeaderErr())
			throw new IOException("Error Patch Header Error");

		// Identify the current active region and get the linked one
		if (!bootFlags.getRegion1())
		{
			backupRegion = Region.REGION_0;
			regionToUpdate = Region.REGION_1;
		}
		else if (bootFlags.getRegion1() && bootFlags.getRegion0() &&
				 !bootFlags.getRegion1CrcFail() && !bootFlags.getRegion1FlashErr() && !bootFlags.getRegion1Invalid())
		{
			backupRegion = Region.REGION_1;
			regionToUpdate = Region.REGION_0;
		}
		else
		{
			String errMsg = "Error no active region, please flash a full firmware instead";
			Log.e(LOG_TAG, errMsg);
			throw new IOException(errMsg);
		}

		// Keep the image in memory so that both regions receive the same data
		byte[] fwData = readAll(fw);

		// Update the inactive region first
		updateAndVerifyRegion(new ByteArrayInputStream(fwData), fwSize, regionToUpdate);

		// Then update the currently active region
		updateAndVerifyRegion(new ByteArrayInputStream(fwData), fwSize, backupRegion);

		// Reset to make the changes active
		reset();
	}

	/**
	 * Erases, sets the write address, then sends the image in 64-byte FLwd chunks; each step must
	 * report 0 in its first result byte or an IOException is thrown. fwSize only sets the erase
	 * length while writing continues until the stream ends, so the stream must hold no more than
	 * fwSize bytes. Address bytes go out little-endian, so 0x00012000 becomes 00 20 01 00.
	 */
	public synchronized void flashFirmwareAtAddress(InputStream fw, long fwSize, int securityAreaAddress) throws IOException {
		// Check stream
		if (fw == null)
			throw new IOException("Error while opening firmware file: stream is null");

		// Erase flash
		byte[] command = PowerDelivery.COMMAND_FLem;
		// FLem takes five bytes: the four address bytes, then a count of 4096-byte blocks from
		// roundUp, of which the byte cast keeps only the low 8 bits. Example: fwSize 10000 gives
		// (10000 + 4095) / 4096 = 3 blocks.
		byte[] parameters = new byte[getCommandInputSize(command)];
		parameters[0] = (byte) (securityAreaAddress & 0xFF);
		parameters[1] = (byte) ((securityAreaAddress >> 8) & 0xFF);
		parameters[2] = (byte) ((securityAreaAddress >> 16) & 0xFF);
		parameters[3] = (byte) ((securityAreaAddress >> 24) & 0xFF);
		//CHECKSTYLE.OFF: UnnecessaryParentheses
		parameters[4] = (byte) (roundUp(fwSize, ERASE_BLOCK_SIZE));
		//CHECKSTYLE.ON: UnnecessaryParentheses

		byte[] eraseReturnValue = executeCommand(command, parameters);
		if (eraseReturnValue == null || eraseReturnValue[0] != 0x00)
			throw new IOException("Error while erasing memory: wrong return code " + eraseReturnValue[0]);

		// Set address
		command = PowerDelivery.COMMAND_FLad;
		// FLad gets the same little-endian address, so writing starts where the erase began.
		parameters = new byte[getCommandInputSize(command)];
		parameters[0] = (byte) (securityAreaAddress & 0xFF);
		parameters[1] = (byte) ((securityAreaAddress >> 8) & 0xFF);
		parameters[2] = (byte) ((securityAreaAddress >> 16) & 0xFF);
		parameters[3] = (byte) ((securityAreaAddress >> 24) & 0xFF);

		byte[] setAddressReturnValue = executeCommand(command, parameters);
		if (setAddressReturnValue == null || setAddressReturnValue[0] != 0x00)
			throw new IOException("Error while writing start address: wrong return code " + setAddressReturnValue[0]);

		// Write firmware
		command = PowerDelivery.COMMAND_FLwd;
		// FLwd takes exactly 64 bytes, so this array also serves as the chunk buffer and is reused
		// for every write.
		parameters = new byte[getCommandInputSize(command)];
		int readSize;

		try {
			// A single read may return fewer bytes than asked, so the inner loop keeps reading
			// until the chunk is full or the stream ends; only the last chunk can be short.
			while((readSize = fw.read(parameters)) != -1) {
				int chunkSize = readSize;
				while (chunkSize < parameters.length
						&& (readSize = fw.read(parameters, chunkSize, parameters.length - chunkSize)) != -1) {
					chunkSize += readSize;
				}
				// Without this fill, the tail would resend bytes from the previous chunk, because
				// the buffer is reused. Example: a 150-byte image goes out as 64, 64, then 22
				// bytes followed by 42 zeros.
				if (chunkSize != parameters.length)
				{   // Zero-pad the final chunk to the full data register size
					Arrays.fill(parameters, chunkSize, parameters.length, (byte) 0);
				}
				byte[] writeReturnValue = executeCommand(command, parameters);
				if (writeReturnValue == null || writeReturnValue[0] != 0x00)
					throw new IOException("Error while writing firmware: wrong return code " + writeReturnValue[0]);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught before the
			// general handler to get its own message.
			throw new IOException("Error while opening firmware file: " + e);
		} catch (IOException e) {
			// Return-code failures thrown inside the loop also land here and gain a second prefix,
			// and any PowerDeliveryCommandException from executeCommand is rethrown as a plain
			// IOException.
			throw new IOException("Error while updating firmware: " + e);
		}
	}

	/**
	 * Gets the region's flash address from the device with FLrr, flashes the stream there, and
	 * runs FLvy on the same address. Only a failed address lookup is rewrapped; flash and verify
	 * failures propagate as thrown. The stream is consumed, so each call needs a fresh stream, as
	 * updateFirmware provides.
	 */
	public synchronized void updateAndVerifyRegion(InputStream fw, long fwSize, Region regionToUpdate) throws IOException
	{
		int regionAddresse;

		// Get addresse of the requested region
		try {
			regionAddresse = getRegionAddress(regionToUpdate);
		} catch (IOException e) {
			throw new IOException("Error while reading region address: " + e);
		}

		// Flash requested region
		flashFirmwareAtAddress(fw, fwSize, regionAddresse);

		// Check that flash was successful
		verifyRegion(regionAddresse);
	}

	/**
	 * Sends FLrr with 0 or 1 and builds the address from the first four bytes of the 64-byte
	 * result, least significant first. The masks stop negative bytes from sign-extending into
	 * higher bits. Example: result bytes 00 20 00 00 give 0x00002000.
	 */
	public int getRegionAddress(Region region) throws IOException {
		byte[] command = PowerDelivery.COMMAND_FLrr;
		byte[] parameters = new byte[getCommandInputSize(command)];
		parameters[0] = (region == Region.REGION_0) ? (byte)0x00 : (byte)0x01;
		byte [] result = executeCommand(command, parameters);
		return (((int) result[0]) & 0xFF) | ((((int) result[1]) << 8) & 0xFF00) |
				((((int) result[2]) << 16) & 0xFF0000) | ((((int) result[3]) << 24) & 0xFF000000);
	}

	/**
	 * Sends FLvy with the address little-endian and requires 0 in the first result byte. Callers
	 * in this class pass addresses obtained from getRegionAddress.
	 */
	public void verifyRegion(int securityAreaAddress) throws IOException {
		byte[] command = PowerDelivery.COMMAND_FLvy;
		byte[] parameters = new byte[getCommandInputSize(command)];
		parameters[0] = (byte) (securityAreaAddress & 0xFF);
		parameters[1] = (byte) ((securityAreaAddress >> 8) & 0xFF);
		parameters[2] = (byte) ((securityAreaAddress >> 16) & 0xFF);
		parameters[3] = (byte) ((securityAreaAddress >> 24) & 0xFF);

		byte[] returnValue = executeCommand(command, parameters);
		if (returnValue == null || returnValue[0] != 0x00)
			throw new IOException("Error memory verification failed: wrong return code " + returnValue[0]);
	}

	/**
	 * Returns the four raw bytes of VERSION without decoding them.
	 */
	public byte[] getOfficialVersion() throws IOException
	{
		return readRegister(VERSION_REGISTER_ADDRESS);
	}

	/**
	 * Reads the 8-byte CUSTOMER_USE register as one little-endian long, so byte 0 is the least
	 * significant; init also uses this read as its address probe.
	 */
	public long getVersion() throws IOException
	{
		ByteBuffer buffer = ByteBuffer.wrap(readRegister(CUSTOMER_USE_REGISTER_ADDRESS));
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		return buffer.getLong();
	}

	/**
	 * Writes GAID straight to CMD1 instead of going through executeCommand, so no parameters are
	 * written and CMD1 is not polled for completion. Only PowerDeliveryCommandException is
	 * rewrapped; the plain IOException that writeRegister throws propagates unchanged.
	 */
	public void reset() throws IOException {
		byte[] command = PowerDelivery.COMMAND_GAID;
		try {
			writeRegister(CMD1_REGISTER_ADDRESS, command);
		} catch (PowerDelivery.PowerDeliveryCommandException e) {
			throw new IOException("Error while resetting: " + e);
		}
	}

	/**
	 * Reads the 4-byte PORT_CONTROL register and returns whether a single bit is set; read
	 * failures propagate instead of returning false.
	 */
	public synchronized boolean isBarrelJackConnected() throws IOException
	{
		byte[] portInfo;

		portInfo = readRegister(PowerDelivery.PORT_CONTROL_REGISTER_ADDRESS);

		// Bit 3 of the third byte
		return ((portInfo[2] >> 3) & 0x01) == 1;
	}

	//CHECKSTYLE.OFF: ParameterName
	//CHECKSTYLE.OFF: UnnecessaryParentheses
	private static long roundUp(long a, long b) {
	    // Ceiling division for positive b that returns how many b-sized blocks cover a, not a
	    // rounded-up multiple: roundUp(4097, 4096) = 2 and roundUp(4096, 4096) = 1.
	    return (a + b - 1) / b;
	}
	//CHECKSTYLE.ON: UnnecessaryParentheses
	//CHECKSTYLE.ON: ParameterName

	private static byte[] readAll(InputStream in) throws IOException {
		// Drains the stream into memory in reads of up to 4096 bytes until read returns -1; the
		// stream is left at its end and is not closed here.
		if (in == null)
			throw new IOException("Error while opening firmware file: stream is null");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Gives the byte length of each register's data, not counting the register number or the count
	 * byte; readRegister, writeRegister and writeCommandParameters all rely on it. Addresses not
	 * listed return 0, so reads expect an empty reply and writes accept only an empty array.
	 * Adding a register whose value duplicates an existing case label will not compile.
	 */
	public static int getRegisterSize(int registerAdress) {
		switch (registerAdress) {
		case VID_REGISTER_ADDRESS :
		case DID_REGISTER_ADDRESS :
		case PROTO_VER_REGISTER_ADDRESS :
		case MODE_REGISTER_ADDRESS :
		case TYPE_REGISTER_ADDRESS :
		case CMD1_REGISTER_ADDRESS :
		case VERSION_REGISTER_ADDRESS :
		case CMD2_REGISTER_ADDRESS :
		case PORT_CONTROL_REGISTER_ADDRESS :
		case ACTIVE_CONTRACT_RDO_REGISTER_ADDRESS :
		case SINK_REQUEST_RDO_REGISTER_ADDRESS :
		case PD_STATUS_REGISTER_ADDRESS :
		case PD_3_0_STATUS_REGISTER_ADDRESS :
		case PD_3_0_CONFIGURATION_REGISTER_ADDRESS :
		case MIPI_VID_CONFIGURATION_REGISTER_ADDRESS :
		case RETIMER_DEBUG_MODE_REGISTER_ADDRESS :
		case CCN_PIN_STATES_REGISTER_ADDRESS :
		case RX_ADO_REGISTER_ADDRESS :
		case TX_ADO_REGISTER_ADDRESS :
			return 4;
		case UID_REGISTER_ADDRESS :
		case ALTERNATE_MODE_ENTRY_SEQUENCE_REGISTER_ADDRESS :
		case I2C_MASTER_CONFIG_REGISTER_ADDRESS :
			return 16;
		case CUSTOMER_USE_REGISTER_ADDRESS :
		case STATUS_REGISTER_ADDRESS :
		case POWER_PATH_STATUS_REGISTER_ADDRESS :
		case PORT_CONFIGURATION_REGISTER_ADDRESS :
		case GPIO_STATUS_REGISTER_ADDRESS :
			return 8;
		case DATA1_REGISTER_ADDRESS :
		case DATA2_REGISTER_ADDRESS :
		case TX_SOURCE_CAPABILITIES_REGISTER_ADDRESS :
		case USER_VID_CONFIGURATION_REGISTER_ADDRESS :
		case GPIO_CONFIGURATION_REGISTER_ADDRESS :
			// DATA1's 64 bytes bound command parameters in writeCommandParameters and set the size
			// of every result executeCommand returns.
			return 64;
		case INT_EVENT1_REGISTER_ADDRESS :
		case INT_EVENT2_REGISTER_ADDRESS :
		case INT_MASK1_REGISTER_ADDRESS :
		case INT_MASK2_REGISTER_ADDRESS :
		case INT_CLEAR1_REGISTER_ADDRESS :
		case INT_CLEAR2_REGISTER_ADDRESS :
			return 11;
		case SYSTEM_POWER_STATE_REGISTER_ADDRESS :
		case MIPI_VID_STATUS_REGISTER_ADDRESS :
		case SLEEP_CONFIGURATION_REGISTER_ADDRESS :
			return 1;
		case DISCOVERED_SVIDS_REGISTER_ADDRESS :
		case BUILD_IDENTIFIER_REGISTER_ADDRESS :
		case TX_IDENTITY_REGISTER_ADDRESS :
			return 49;
		case GLOBAL_SYSTEM_CONFIGURATION_REGISTER_ADDRESS :
			return 14;
		case BOOT_FLAGS_REGISTER_ADDRESS :
		case BINARY_INDICES_REGISTER_ADDRESS :
			// updateFirmware compares the boot flags length against this value of 12.
			return 12;
		case DEVICE_INFO_REGISTER_ADDRESS :
			return 47;
		case RX_SOURCE_CAPABILITIES_REGISTER_ADDRESS :
		case RX_SINK_CAPABILITIES_REGISTER_ADDRESS :
		case RX_ATTENTION_REGISTER_ADDRESS :
		case RX_VDM_REGISTER_ADDRESS :
		case RX_USER_VID_ATTENTION_VDM_REGISTER_ADDRESS :
		case RX_USER_VID_OTHER_VDM_REGISTER_ADDRESS :
			return 29;
		case TX_SINK_CAPABILITIES_REGISTER_ADDRESS :
			return 57;
		case ACTIVE_CONTRACT_PDO_REGISTER_ADDRESS :
		case DATA_CONTROL_REGISTER_ADDRESS :
		case DP_SID_CONFIGURATION_REGISTER_ADDRESS :
			return 6;
		case AUTO_NEGOCIATE_SINK_REGISTER_ADDRESS :
			return 20;
		case POWER_STATUS_REGISTER_ADDRESS :
		case USER_VID_STATUS_REGISTER_ADDRESS :
			return 2;
		case DELAY_CONFIGURATION_REGISTER_ADDRESS :
		case INTEL_VID_STATUS_REGISTER_ADDRESS :
		case HW_CONTROL_REGISTER_ADDRESS :
		case RX_BCDB_REGISTER_ADDRESS :
			return 9;
		case RX_IDENTITY_SOP_REGISTER_ADDRESS :
		case RX_IDENTITY_SOP_PRIME_REGISTER_ADDRESS :
			return 28;
		case INTEL_VID_CONFIGURATION_REGISTER_ADDRESS :
		case RX_SDB_REGISTER_ADDRESS :
		case TX_SDB_REGISTER_ADDRESS :
			return 7;
		case DP_SID_STATUS_REGISTER_ADDRESS :
			return 37;
		case DATA_STATUS_REGISTER_ADDRESS :
			return 5;
		case APP_CONFIG_REGISTER_ADDRESS :
			return 60;
		case RX_MIDB_SOP_REGISTER_ADDRESS :
		case TX_MIDB_SOP_REGISTER_ADDRESS :
		case RX_MIDB_SOP_PRIME_REGISTER_ADDRESS :
		case TX_MIDB_SOP_PRIME_REGISTER_ADDRESS :
			return 26;
		case RX_SCEDB_REGISTER_ADDRESS :
		case TX_SCEDB_REGISTER_ADDRESS :
			return 24;
		case RX_BSDO_REGISTER_ADDRESS :
		case TX_BSDO_REGISTER_ADDRESS :
			return 32;
		case TX_BCDB_REGISTER_ADDRESS :
			return 63;
		default:
			return 0;
		}
	}
}
