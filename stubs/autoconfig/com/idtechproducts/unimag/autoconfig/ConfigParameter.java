/*
 * Replacement for the reader maker's auto-config library, which no registry serves: only the
 * members that the uniMag library calls. See README.md.
 */
package com.idtechproducts.unimag.autoconfig;

/** One candidate set of audio parameters. */
public class ConfigParameter {

	private final short outputWaveDirection = 0;
	private final int inputWaveDirection;
	private final int inputFrequency;
	private final int outputFrequency = 48000;
	private final short threshold;
	private final double amplitudeBase;
	private final int baudRate = 9600;
	private final short minSampleCount = 2;
	private final short maxSampleCount = 8;
	private final short preambleFactor = 10;
	private final int bufferSize = 9600;

	ConfigParameter(int inputWaveDirection, int inputFrequency, double amplitudeBase, short threshold) {
		this.inputWaveDirection = inputWaveDirection;
		this.inputFrequency = inputFrequency;
		this.amplitudeBase = amplitudeBase;
		this.threshold = threshold;
	}

	public short getOutputWaveDirection() { return outputWaveDirection; }
	public int getInputWaveDirection() { return inputWaveDirection; }
	public int getInputFrequency() { return inputFrequency; }
	public int getOutputFrequency() { return outputFrequency; }
	public short getStartLowThreshold() { return (short) -threshold; }
	public short getStartHighThreshold() { return threshold; }
	public short getEndLowThreshold() { return (short) -threshold; }
	public short getEndHighThreshold() { return threshold; }
	public short getDataLowThreshold() { return (short) -threshold; }
	public short getDataHighThreshold() { return threshold; }
	public double getAmplitudeBase() { return amplitudeBase; }
	public int getBaudRate() { return baudRate; }
	public short getMinSampleCount() { return minSampleCount; }
	public short getMaxSampleCount() { return maxSampleCount; }
	public short getPreambleFactor() { return preambleFactor; }
	public int getReadBufferSize() { return bufferSize; }
	public int getAudioRecordBufferSize() { return bufferSize; }
}
