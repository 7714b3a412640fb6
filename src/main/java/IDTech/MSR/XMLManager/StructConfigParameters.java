/*
 * Holds one set of audio and framing parameters. UniMagConfigHelper fills it from a configuration
 * entry, or AutoConfigAdapter fills it from a candidate, and CommandManage later reads it to drive
 * the headset jack. The fields start at defaults the jack code can run on: 48000 Hz in both
 * directions and 9600 baud give 5 samples per serial bit. The reader support table is indexed by
 * ReaderType ordinal and read through querySupportStatus.
 */
package IDTech.MSR.XMLManager;

import IDTech.MSR.uniMag.UniMagReader;

/**
 * The audio parameters of one phone, from its configuration entry or from an auto config result.
 */
public class StructConfigParameters {

	private int waveDirection = 0;
	/**
	 * Sample rate of the recording; CommandManage.recordLoop rebuilds its AudioRecord whenever
	 * this changes.
	 */
	private int frequenceInput = 48000;
	/**
	 * Sample rate of the tone; together with baudRate it sets the samples per bit, 48000 / 9600 =
	 * 5.
	 */
	private int frequenceOutput = 48000;
	private short _Low;
	private short _High;
	private short __Low;
	private short __High;
	private short highThreshold;
	private short lowThreshold;
	private double device_Apm_Base;
	private int baudRate = 9600;
	private short min;
	private short max;
	private short preAmbleFactor = 10;
	private short directionOutputWave = 0;
	/**
	 * 0 leaves the AudioRecord at its platform minimum buffer; otherwise CommandManage asks for
	 * this many 16-bit samples, which is twice as many bytes.
	 */
	private int recordBufferSize = 0;
	/**
	 * Samples per read; 0 makes CommandManage read rate / 10 samples, which is 4800 at 48000 Hz, a
	 * tenth of a second.
	 */
	private int recordReadBufferSize = 0;
	/**
	 * One slot per ReaderType, indexed by ordinal. The slots start null, so querySupportStatus
	 * gives null for a type that no entry filled; setSupportStatuses replaces the whole array.
	 */
	private UniMagReader.SupportStatus[] supportStatuses = new UniMagReader.SupportStatus[UniMagReader.ReaderType.values().length];
	/**
	 * 48 is the value that CommandManage.powerUp plays on the left channel only.
	 */
	private byte shuttleChannel = 48;

	public int getWaveDirection() { return waveDirection; }
	public void setWaveDirection(int waveDirection) { this.waveDirection = waveDirection; }
	public int getFrequenceInput() { return frequenceInput; }
	public void setFrequenceInput(int frequenceInput) { this.frequenceInput = frequenceInput; }
	public int getFrequenceOutput() { return frequenceOutput; }
	public void setFrequenceOutput(int frequenceOutput) { this.frequenceOutput = frequenceOutput; }
	public short get_Low() { return _Low; }
	public void set_Low(short _Low) { this._Low = _Low; }
	public short get_High() { return _High; }
	public void set_High(short _High) { this._High = _High; }
	public short get__Low() { return __Low; }
	public void set__Low(short __Low) { this.__Low = __Low; }
	public short get__High() { return __High; }
	public void set__High(short __High) { this.__High = __High; }
	public short gethighThreshold() { return highThreshold; }
	public void sethighThreshold(short highThreshold) { this.highThreshold = highThreshold; }
	public short getlowThreshold() { return lowThreshold; }
	public void setlowThreshold(short lowThreshold) { this.lowThreshold = lowThreshold; }
	public double getdevice_Apm_Base() { return device_Apm_Base; }
	public void setdevice_Apm_Base(double device_Apm_Base) { this.device_Apm_Base = device_Apm_Base; }
	public int getBaudRate() { return baudRate; }
	public void setBaudRate(int baudRate) { this.baudRate = baudRate; }
	public short getMin() { return min; }
	public void setMin(short min) { this.min = min; }
	public short getMax() { return max; }
	public void setMax(short max) { this.max = max; }
	public short getPreAmbleFactor() { return preAmbleFactor; }
	public void setPreAmbleFactor(short preAmbleFactor) { this.preAmbleFactor = preAmbleFactor; }
	public void setDirectionOutputWave(short directionOutputWave) { this.directionOutputWave = directionOutputWave; }
	public int getRecordBufferSize() { return recordBufferSize; }
	public void setRecordBufferSize(int recordBufferSize) { this.recordBufferSize = recordBufferSize; }
	public int getRecordReadBufferSize() { return recordReadBufferSize; }
	public void setRecordReadBufferSize(int recordReadBufferSize) { this.recordReadBufferSize = recordReadBufferSize; }
	public void setSupportStatuses(UniMagReader.SupportStatus[] supportStatuses) { this.supportStatuses = supportStatuses; }
	public byte getShuttleChannel() { return shuttleChannel; }
	public void setShuttleChannel(byte shuttleChannel) { this.shuttleChannel = shuttleChannel; }

	/**
	 * The status that the entry gives the reader type. UM_2G_OR_PRO stands for a reader that is one
	 * of UM_2G and UM_PRO: it takes their status when both agree, else MAYBE_SUPPORTED.
	 */
	public UniMagReader.SupportStatus querySupportStatus(UniMagReader.ReaderType readerType) {
		// Worked cases: equal slots, including both null, return that value; UM_2G and UM_PRO
		// differing gives MAYBE_SUPPORTED.
		if (readerType == UniMagReader.ReaderType.UM_2G_OR_PRO) {
			UniMagReader.SupportStatus um2g = supportStatuses[UniMagReader.ReaderType.UM_2G.ordinal()];
			UniMagReader.SupportStatus umPro = supportStatuses[UniMagReader.ReaderType.UM_PRO.ordinal()];
			return um2g == umPro ? um2g : UniMagReader.SupportStatus.MAYBE_SUPPORTED;
		}
		// Any other type reads its own slot directly.
		return supportStatuses[readerType.ordinal()];
	}
}
