package IDTech.MSR.uniMag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Finds card swipes in audio buffers, locates the preamble and decodes the data after it into
 * bytes passed to ProcessCommandReturn. _listData and the flags carry swipe state from one buffer
 * to the next, so one instance must be fed one ordered stream of buffers.
 */
final class WavParser {
	private short _Low = 0; // lower bound of the silent range
	private short _High = 0; // upper bound of the silent range
	private short __Low = 0; // lower bound of the silent range at the end of a swipe
	private short __High = 0; // upper bound of the silent range at the end of a swipe
	private short highThreshold = 0; // positive voltage threshold: only voltage above this value is treated as valid data
	private short lowThreshold = 0; // negative voltage threshold: only voltage below this value is treated as valid data
	private double device_Apm_Base = 0.0;
	private boolean _LeftFlag = false;
	private boolean _RightFlag = false;
	private boolean _LastFlag = false;
	/**
	 * Compared with > and <, so both minNum and maxNum are exclusive limits.
	 */
	private int minNum = 0; // Number of 0 or 1 (real) more than 'minNum', then it is a valid 0 or 1
	private int maxNum = 0; // Number of 0 or 1 (real) less than 'maxNum', then it is a valid 0 or 1
	private int sampleRate = 48000; // audio source sample rate: e.g. 48000Hz
	private int baudRate = 9600; // Baud Rate: e.g. 9600bps
	/**
	 * Must not be 0, since preAmbleLen is divided by it.
	 */
	private short preAmbleFactor = 10; // the evaluation starts preAmbleLen/preAmbleFactor samples after the first impulse
	private int frequenceAudio = 32000;

	private int waveFileIndex = 0; // index appended to the saved wave file name

	private String _strSaveLogFilePath = null; // set internal folder full path
	private boolean _bSaveLog = false; // indicate whether saving log or not
	private List<short[]> _listData = new ArrayList<short[]>();

	private UniMagReaderHelper _mReaderHelper = null; // message receiver



	// Constructor
	public WavParser() {

	}





	/* Preamble Detection: Amplitude Detection + Cross Correlation Detection
	 * 1. After an impulse, count the high and low impulses in a short evaluation period;
	 * 2. Align to a zero crossing and read one byte worth of bits;
	 * 3. Correlate the bits with the preamble pattern, and with the stop pattern once the preamble ends.
	 * Return: first Pnt of real data in adBytes;    -1: no preamble in this bulk
	 * */
	private int wavPreAmbleProcess(short[] adBytes, int length) {

		int preAmblePeriod=30; // pre-amble period in ms
		// 48000/1000*30 = 1440 samples. With preAmbleFactor 10, evaluation starts 144 samples
		// after the impulse.
		int preAmbleLen = sampleRate/1000 * preAmblePeriod; // samples in the pre-amble period
		double Init_Pulse = 4000; // amplitude of the first impulse
		double neg_Init_Pulse = -1*Init_Pulse;
		double Apm_Variation = 0.4; // 40% around device_Apm_Base
		double device_Apm_Hg = device_Apm_Base * (1+Apm_Variation); // quantization data might be higher than device_Apm_Base
		double device_Apm_lw = device_Apm_Base * (1-Apm_Variation); // quantization data might be lower than device_Apm_Base
		double neg_device_Apm_Hg = -1*device_Apm_Hg;
		double neg_device_Apm_lw = -1*device_Apm_lw;
		_mReaderHelper.WriteLogIntoFile("----try device_Apm_Base = "+device_Apm_Base);
		// Variable Definition to test zero crossing
		int oneByteLengthInBit = 10; // DataModel: 1 start bit(low) + 8 data bits + 1Stop Bit(high)
		// Integer division truncates, so 44100/9600 gives 4. baudRate must not be 0.
		int samplePerBit = sampleRate/baudRate; // 48000Hz / 9600 Baud = 5 samples per bit
		int BitsSamples = oneByteLengthInBit * sampleRate / baudRate; // samples of 10 bits
		// Integer division gives 100/100 = 1. So "< correlationThresh" below accepts only an exact
		// match, and "> correlationThresh" rejects two or more mismatched bits.
		double correlationThresh = oneByteLengthInBit * 10 / 100; // 10% error

		int counter = 0; // loop counter
		int counter2 = 0; // loop counter
		int counter3 = 0; // counter of index of possible preamble start: this value will set to detemined preamble start if correlation returns positive
		int counter2_last = 0;
		int positive_num = 0; // positive number count within the short cycle (range of device_Apm_lw and device_Apm_Hg)
		int negative_num = 0; // negative number count within the short cycle (range of neg_device_Apm_Hg and neg_device_Apm_lw)
		int outlier_num = 0; // outlier number count within the short cycle
		int evaluate_num = 30; // the short cycle to look at for sufficient number of '+' or '-'

		short[] oneByteArray_Bw = {1,1,0,0,1,1,0,0,1,0}; // expected bit pattern of a preamble byte
		short[] oneByteArray_Fw = new short[oneByteLengthInBit]; // bit pattern read from the wave
		short[] stopCharArray = {1,0,1,1,0,1,0,0,1,0}; // expected bit pattern of the byte after the preamble
		boolean foundPreAmble = false; // indicate if preamble is found

		// start pre-amble detection
		searchImpulse:
		while (true) {
			if (!(adBytes[counter] > Init_Pulse) && !(adBytes[counter] < neg_Init_Pulse)) {
				counter++;
				if (counter >= length) {
					return -1;
				}
				continue;
			}
			counter2 = counter+preAmbleLen/preAmbleFactor; // start to evaluate a bit after the impulse
			counter3 = counter2; // counter3 --> preAmble detected start

			if (counter2+evaluate_num >= length) {
				return -1;
			}

			positive_num = 0; // reset positive_num
			negative_num = 0; // reset negative_num
			outlier_num = 0; // reset outlier_num
			for (int i = counter2; i < counter2 + evaluate_num; i++) {
				if (adBytes[i] > device_Apm_lw && adBytes[i] < device_Apm_Hg) {
					positive_num++;
				}
				else if (adBytes[i] > neg_device_Apm_Hg && adBytes[i] < neg_device_Apm_lw) {
					negative_num++;
				}
				else {
					outlier_num++;
				}
			} // evaluate if in the following 'evaluate_num' there are enough '+' or '-'

			// With evaluate_num 30 the limit is 6. A preamble needs at least 6 samples in each
			// band and at most 6 outside both. Otherwise the search jumps to counter2 so the same
			// impulse does not trigger again.
			if ((positive_num < (evaluate_num*0.2)) || (negative_num < (evaluate_num*0.2)) || outlier_num > (evaluate_num*0.2)) {
				counter = counter2;
				Arrays.fill(oneByteArray_Fw, (short) 0); // clear it
				continue;
			}

			while(true) {
				// Step One: go back from counter2 to find a zero crossing where the start bit begins;
				// if it is the same as the last one, search again from the sample after the impulse.
				int x = 0;
				int y = 0;
				int z = 0;
				int evalPeriod = 2*BitsSamples; // samples to go back to find the zero crossing
				// Looks back at most 2*BitsSamples (100 samples) for the crossing into the start
				// bit. The x+1 read keeps the test at or before counter2.
				for(x = counter2-1; x >= counter2-evalPeriod; x--) {
					if (iParserSwithch == 0) {
						if(adBytes[x] < 0 && adBytes[x+1] > 0) { // opt_Switch = 0: start bit is low
							// z is the count of start-bit-polarity samples minus the rest over the
							// 2*samplePerBit samples ending at the crossing, so it lies in -10..10
							// at 5 samples per bit.
							for (y = x; y > x-2*samplePerBit; y--) {
								if (adBytes[y] < 0) {
									z++;
								}
								else {
									z--;
								}
							}

							if (z <= samplePerBit) {
								counter2 = x+1;
								break;
							}
						}
					}
					else {
						if(adBytes[x] > 0 && adBytes[x+1] < 0) { // opt_Switch != 0: start bit is high
							for (y = x; y > x-2*samplePerBit; y--) {
								if (adBytes[y] > 0) {
									z++;
								}
								else {
									z--;
								}
							}

							// Strictly below samplePerBit here, while the other polarity also
							// accepts equality.
							if (z < samplePerBit) {
								counter2 = x+1;
								break;
							}
						}
					}

					// Reset for each candidate, so a rejected crossing's count does not carry into
					// the next x.
					z=0;
				}
				// If no crossing moved counter2, or the one already used was found again, there is
				// no new byte to read here; the search goes on from the sample after the impulse.
				if (counter2 == counter2_last) {
					counter++;
					continue searchImpulse;
				}
				counter2_last = counter2; // update counter2_last

				// Step 2- Follow counter, compare with waveShape (Backward Cross Correlation)
				int i = 0;
				int j = 0;
				int l = 0;
				int k = 0;
				short Pos_Neg_Indicator = 0; // 1 = positive impulse; -1 = negative impulse

				// Reading one byte needs BitsSamples + samplePerBit samples ahead, which is 55 at
				// the defaults.
				if (counter2+BitsSamples+samplePerBit >= length) {
					return -1;
				}
				for (i = counter2; i < counter2+BitsSamples+samplePerBit; i++) {
					l = 0; // number of samples of the identified type of impulse, within this slice
					j = 0;

					if (adBytes[i] > 0) {
						Pos_Neg_Indicator = 1; //positive impulse
					}
					else {
						Pos_Neg_Indicator = -1; // negative impulse
					}

					// Zero samples are skipped without being counted, so a pulse lasts until the
					// first sample of the opposite sign.
					for (j = i; j <= adBytes.length-1; j++) {
						if (adBytes[j] == 0) {
							continue;
						}

						if (adBytes[j]*Pos_Neg_Indicator > 0) {
							l++;
							continue;
						}
						else {
							// a short impulse is one bit, a long one is two bits
							if (l > minNum && l < maxNum) {
								oneByteArray_Fw[k] = Pos_Neg_Indicator;
								k++;
							}
							else {
								oneByteArray_Fw[k] = Pos_Neg_Indicator;	
								if (k+2 < oneByteLengthInBit) {
									oneByteArray_Fw[k+1] = Pos_Neg_Indicator;
									k = k+2;
								}
								else {
									k++;
								}
							}

							// With i set to j-1, the loop's i++ lands on the first sample of the
							// next pulse.
							i = j-1; // reset i,as (i++); skip j-i pnts now
							break;
						}
					}

					if (k >= oneByteLengthInBit) {
						// map impulses to bits according to the parser switch
						for (k = oneByteLengthInBit -1; k >= 0 ; k-- ) {
							if(oneByteArray_Fw[k] == 1) {
								oneByteArray_Fw[k] = (short) (iParserSwithch == 0 ? 1 : 0);
							}
							else {
								oneByteArray_Fw[k] = (short) (iParserSwithch == 0 ? 0 : 1);
							}
						}
						break;
					}
				}

				l = 0;
				int xorResult = 0;
				for (k = 0; k < oneByteLengthInBit; k++) {
					// Counts the mismatched positions. A window of fewer than ten bits keeps its
					// pulse signs (1 or -1), and each -1 counts as a mismatch.
					l = oneByteArray_Bw[k] != oneByteArray_Fw[k] ? 1 : 0;
					xorResult += l;
				}
				if (xorResult < correlationThresh) {
					// still in the preamble, go on with the next byte
					counter2 = i+1;
					counter3 = counter2;
					Arrays.fill(oneByteArray_Fw, (short) 0); // clear it;
					foundPreAmble = true;
					continue;
				}

				l = 0;
				xorResult = 0;
				for (k = 0; k < oneByteLengthInBit; k++) {
					l = stopCharArray[k] != oneByteArray_Fw[k] ? 1 : 0;
					xorResult += l;
				}

				// The stop pattern tolerates at most one mismatched bit.
				if (xorResult > correlationThresh) {
					return -1;
				}

				// A stop byte with no matched preamble byte before it is not accepted.
				if (foundPreAmble) {
					// Real data begins two byte lengths after the last matched preamble byte,
					// which skips the stop byte and one more. With 50 samples per byte, counter3 =
					// 1000 gives 1100.
					return (counter3+2*BitsSamples);
				}
				return -1;
			} // Step 2 end
		}
	}



	/**
	 * Returns the largest positive sample in the 30 samples starting preAmbleLen/preAmbleFactor
	 * (144 at the defaults) into the buffer. It returns 0 if none is positive and -1 if the buffer
	 * is too short; the caller uses only positive results.
	 */
	private short wavAdjustDeviceApmBase(short[] adBytes, int length) {
		
		short deviceApmBase = 0;
		int preAmblePeriod=30; // pre-amble period in ms
		int preAmbleLen = sampleRate/1000 * preAmblePeriod; // samples in the pre-amble period
		int evaluate_num = 30; // the short cycle to look at for sufficient number of '+' or '-'
		int counter = 0; // loop counter
		
		counter = preAmbleLen/preAmbleFactor;
		if (counter + evaluate_num >= length) {
			return -1;
		}
		
		for (int i = counter; i < counter+evaluate_num; i++) {
			if (adBytes[i] > deviceApmBase) {
				deviceApmBase = adBytes[i];
			}
		}
		
		return deviceApmBase;
	}



	public void set_Low(short _Low) {
		this._Low = _Low;
	}

	public void set_High(short _High) {
		this._High = _High;
	}

	public void set__Low(short __Low) {
		this.__Low = __Low;
	}

	public void set__High(short __High) {
		this.__High = __High;
	}

	public void sethighThreshold(short highThreshold) {
		this.highThreshold = highThreshold;
	}

	public void setlowThreshold(short lowThreshold) {
		this.lowThreshold = lowThreshold;
	}

	public void setdevice_Apm_Base(double device_Apm_Base) {
		this.device_Apm_Base = device_Apm_Base;
	}

	public void setMin(short min) {
		this.minNum = min;
	}

	public void setMax(short max) {
		this.maxNum = max;
	}

	public void setSampleRate (int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setBaudRate (int baudRate) {
		this.baudRate = baudRate;
	}

	public void setPreAmbleFactor (short preAmbleFactor) {
		this.preAmbleFactor = preAmbleFactor;
	}

	/**
	 * Cuts the swipe out of one buffer and joins swipes that run across buffer edges. It returns a
	 * complete swipe, or null while a swipe is still open or when none was found. _LastFlag means
	 * _listData holds the start of an open swipe.
	 */
	private short[] wavSearchData(short[] adBytes, int length) {
		short num = 0;
		int counter = 0;
		boolean foundStart = false;
		boolean noString = true;
		int startPosition = 0;
		int swipeLenth = 0;
		boolean bFindEndWithValidateData = false;
		int totaoLen = 0;

		while (true) {
			if (foundStart) {
				// No new swipe starts in this buffer, so an open swipe is finished and returned
				// whole.
				if (noString) {
					if (_listData.size() > 0) {
						totaoLen = 0;
						for (int i = 0; i < _listData.size(); i++) {
							totaoLen += _listData.get(i).length;
						}
						if (totaoLen > 0) {
							short[] theData = new short[totaoLen];
							int totaoLenEx = 0;
							for (int i = 0; i < _listData.size(); i++) {
								System.arraycopy(_listData.get(i), 0, theData, totaoLenEx, _listData.get(i).length);
								totaoLenEx += _listData.get(i).length;
							}
							_LastFlag = false;
							_mReaderHelper.WriteLogIntoFile("No string: old data return= "+_listData.size());
							_listData.clear();
							return theData;
						}
					}
					return null;
				}
				else {
					int indexEnd10 = 0;
					// Scan back from the end for the last sample outside the silent range, and
					// stretch the swipe to it when it lies past the found end.
					for (indexEnd10 = length-1; indexEnd10 > startPosition; indexEnd10--) {
						num = adBytes[indexEnd10];
						if (num < _Low || num > _High) {
							bFindEndWithValidateData = true;
							break;
						}
					}
					if (bFindEndWithValidateData && indexEnd10 > startPosition+swipeLenth) {
						swipeLenth = indexEnd10 - startPosition;
					}
					// A swipe starting within the first 10 samples continues one from the previous
					// buffer.
					if (startPosition < 10) {
						_LeftFlag = true;
					}
					else {
						_LeftFlag = false;
					}
					// A swipe ending within 15 samples of the buffer end continues into the next
					// buffer, so it is stored instead of returned.
					if (swipeLenth + startPosition > length-15) {
						swipeLenth = length - startPosition;
						_RightFlag = true;
					}
					else {
						_RightFlag = false;
					}
					if (_LastFlag) {
						if (_LeftFlag) {
							if (_RightFlag) {
								short[] wavValidateData = new short[swipeLenth];
								System.arraycopy(adBytes, startPosition, wavValidateData, 0, swipeLenth);
								_listData.add(wavValidateData);
								_mReaderHelper.WriteLogIntoFile("A->AA-AAA: size=+"+_listData.size());
								_LastFlag = true;
								return null;
							}
							else {
								short[] wavValidateData = new short[swipeLenth];
								System.arraycopy(adBytes, startPosition, wavValidateData, 0, swipeLenth);
								_listData.add(wavValidateData);
								_mReaderHelper.WriteLogIntoFile("A->AA-BBB: size=+"+_listData.size());
								totaoLen = 0;
								for (int i = 0; i < _listData.size(); i++) {
									totaoLen += _listData.get(i).length;
								}
								_LastFlag = false;
								if (totaoLen > 0) {
									short[] theData = new short[totaoLen];
									int totaoLenEx = 0;
									for (int i = 0; i < _listData.size(); i++) {
										System.arraycopy(_listData.get(i), 0, theData, totaoLenEx, _listData.get(i).length);
										totaoLenEx += _listData.get(i).length;
									}
									_mReaderHelper.WriteLogIntoFile("A->AA-BBB: data return, clear size = "+_listData.size());
									_listData.clear();
									return theData;
								}
								else {
									return null;
								}
							}
						}
						else {
							// The open swipe did not continue into this buffer. It is joined and
							// parsed now as external data (X_ file name), and this buffer's swipe
							// is then handled on its own.
							_LastFlag = false;
							totaoLen = 0;
							for (int i = 0; i < _listData.size(); i++) {
								totaoLen += _listData.get(i).length;
							}
							if (totaoLen > 0) {
								short[] theData = new short[totaoLen];
								int totaoLenEx = 0;
								for (int i = 0; i < _listData.size(); i++) {
									System.arraycopy(_listData.get(i), 0, theData, totaoLenEx, _listData.get(i).length);
									totaoLenEx += _listData.get(i).length;
								}
								wavgetDataFromWaveParser(theData, theData.length, false);
								_mReaderHelper.WriteLogIntoFile("A->BB: data return, clear size = "+_listData.size());
								_listData.clear();
								theData = null;
							}
							if (_RightFlag) {
								short[] wavValidateData = new short[swipeLenth];
								System.arraycopy(adBytes, startPosition, wavValidateData, 0, swipeLenth);
								_listData.add(wavValidateData);
								_mReaderHelper.WriteLogIntoFile("A->BB-AAA: size=+"+_listData.size());
								_LastFlag = true;
								return null;
							}
							else {
								short[] theData = new short[swipeLenth];
								System.arraycopy(adBytes, startPosition, theData, 0, swipeLenth);
								_LastFlag = false;
								_mReaderHelper.WriteLogIntoFile("## A->BB-BBB: data return, size="+_listData.size());
								return theData;
							}
						}
					}
					else {
						if (_RightFlag) {
							short[] wavValidateData = new short[swipeLenth];
							System.arraycopy(adBytes, startPosition, wavValidateData, 0, swipeLenth);
							_listData.add(wavValidateData);
							_mReaderHelper.WriteLogIntoFile("B->BB: size=+"+_listData.size());
							_LastFlag = true;
							return null;
						}
						else {
							short[] theData = new short[swipeLenth];
							System.arraycopy(adBytes, startPosition, theData, 0, swipeLenth);
							_LastFlag = false;
							_mReaderHelper.WriteLogIntoFile("B->CC: data return, size="+_listData.size());
							return theData;
						}
					}
				}
			}
			// counter is incremented before the first read, so index 0 is never tested as a start.
			if (!foundStart) {
				counter++;
			}
			// With fewer than 10 samples left, no swipe starts in this buffer.
			if (counter+10 > length) {
				foundStart = true;
				noString = true;
				continue;
			}
			num = adBytes[counter];
			if ((num < _Low) || (num > _High)) {
				// The swipe begins one sample before the first sample outside [_Low, _High].
				startPosition = counter-1;
			}
			else {
				continue;
			}
			// The end search starts 28 samples after the start (20 plus the first step of 8) and
			// moves in steps of 8.
			int startPosition2 = startPosition+20;
			boolean foundEnd = false;
			while (!foundEnd) {
				if (!foundEnd) {
					startPosition2 += 8;
				}
				// No silent run before the buffer end, so the swipe runs to the end of the buffer.
				if (startPosition2+10 > length) {
					foundEnd = true;
					noString = false;
					swipeLenth = length-startPosition;
					continue;
				}
				num = adBytes[startPosition2];
				short num2 = adBytes[startPosition2+1];
				short num3 = adBytes[startPosition2+2];
				short num4 = adBytes[startPosition2+3];
				short num5 = adBytes[startPosition2+4];
				short num6 = adBytes[startPosition2+5];
				short num7 = adBytes[startPosition2+6];
				short num8 = adBytes[startPosition2+7];
				// The end is the first block of 8 samples that all lie strictly between __Low and
				// __High.
				if ((num < __High) && (num > __Low) && (num2 < __High) && (num2 > __Low) && (num3 < __High)
						&& (num3 > __Low) && (num4 < __High) && (num4 > __Low) && (num5 < __High) && (num5 > __Low)
						&& (num6 < __High) && (num6 > __Low) && (num7 < __High) && (num7 > __Low) && (num8 < __High)
						&& (num8 > __Low)) {
					swipeLenth = startPosition2-startPosition;
					foundEnd = true;
					noString = false;
				}
			}
			foundStart = true;
		}

	}

	public void setSaveLogEnable(boolean bSaveLog) {
		_bSaveLog = bSaveLog;
	}

	/**
	 * Decodes pulses into bytes. position counts samples since the last level change. A level
	 * lasting strictly between minNum and maxNum samples advances bitCounter by one; any other
	 * length advances it by two. A frame carries data bits at bitCounter 2, 4, 6 and 8, and two
	 * frames make one byte. Returns null when no byte is decoded.
	 */
	private byte[] wavDataParser2SUpDown(short[] wavData, int length) {
		final int BITSIZE = 10;
		short[] theBytes = new short[length];
		System.arraycopy(wavData, 0, theBytes, 0, length);
		List<Byte> decodedBytes = new ArrayList<Byte>();
		// Only the copy's last sample is zeroed; the caller's array is unchanged.
		theBytes[length - 1] = 0;

		int step = 0;
		while (step < length) {
			if (theBytes[step] > highThreshold) { // only voltage above this value is treated as valid data
				break;
			}
			step++;
		}

		step--;
		// When no sample exceeds highThreshold, step is length-1 and the loop below does not run,
		// so null is returned.
		if (step >= length) {
			return null;
		}

		int currentByte = 0;
		boolean bitStart = true;
		int bitCounter = 1;
		int position = -1;
		boolean is0 = true;
		boolean bit2 = false;
		boolean bit8 = false;
		boolean bit32 = false;
		boolean bit128 = false;
		boolean bitStop = false;
		int firstHalf = 0;
		boolean isFirstHalf = true;

		short num = 0;
		for (int y = step + 1; y < length; y++) {
			position++;

			// More than 10 bit slots without a complete frame ends decoding.
			if (bitCounter > BITSIZE) {
				y = length;
				break;
			}

			num = theBytes[y];
			if (is0) {
				if (num < lowThreshold) {
					int index = 0;

					is0 = false;
					if (position > minNum && position < maxNum) {
						switch (bitCounter) {
						case 0:
							bitStart = false;
							break;

						case 2:
							bit2 = true;
							break;

						case 4:
							bit8 = true;
							break;

						case 6:
							bit32 = true;
							break;

						case 8:
							bit128 = true;
							index = 0;
							// Look ahead maxNum+2 samples. At least maxNum low samples mean a long
							// stop level, so skip half of them and count the stop slot. With
							// maxNum 7: 9 samples are checked, 7 are low, and 3 are skipped.
							for (int i = 0; i < maxNum + 2; i++) {
								if (i + y >= length) {
									continue;

								}

								if (theBytes[i + y] < lowThreshold) {
									index++;
								}
							}

							if (index >= maxNum) {
								y += index / 2;
								bitStop = true;
								bitCounter++;
							}
							break;

						case 9:
							bitStop = true;
							break;
						}
						bitCounter++;
						position = 0;
					} else {
						switch (bitCounter) {
						case 0:
							bitStart = true;
							break;

						case 1:
							bit2 = true;
							break;

						case 2:
							bit2 = false;
							break;

						case 3:
							bit8 = true;
							break;

						case 4:
							bit8 = false;
							break;

						case 5:
							bit32 = true;
							break;

						case 6:
							bit32 = false;
							break;

						case 7:
							bit128 = true;
							index = 0;
							for (int i = 0; i < maxNum + 2; i++) {
								if (i + y >= length) {
									continue;
								}

								if (theBytes[i + y] < lowThreshold) {
									index++;
								}
							}

							if (index >= maxNum) {
								y += index / 2;
								bitStop = true;
								bitCounter++;
							}
							break;

						case 8:
							bit128 = false;
							bitStop = true;
							break;

						default:
							y = length;
							break;
						}

						bitCounter += 2;
						position = 0;
					}

					if (bitStart && bitStop) {
						if (isFirstHalf) {
							firstHalf = 0;
							isFirstHalf = false;

							if (bit2) {
								firstHalf += 16;
							}
							if (bit8) {
								firstHalf += 32;
							}
							if (bit32) {
								firstHalf += 64;
							}
							if (bit128) {
								firstHalf += 128;
							}

							bitStart = false;
							bit2 = false;
							bit8 = false;
							bit32 = false;
							bit128 = false;
							bitStop = false;
							is0 = false;
							position = 0;
							bitCounter = 0;
						} else {
							isFirstHalf = true;
							currentByte = 0;
							if (bit2) {
								currentByte++;
							}
							if (bit8) {
								currentByte += 2;
							}
							if (bit32) {
								currentByte += 4;
							}
							if (bit128) {
								currentByte += 8;
							}

							// Addition binds tighter than &, so this is (currentByte + firstHalf)
							// & 255. The first frame gives the high nibble (16/32/64/128) and the
							// second the low nibble (1/2/4/8): 16+128, then 2, gives 146.
							byte temp = (byte) (currentByte + firstHalf & 255);
							decodedBytes.add(temp);
							bitStart = false;
							bit2 = false;
							bit8 = false;
							bit32 = false;
							bit128 = false;
							bitStop = false;
							is0 = false;
							position = 0;
							bitCounter = 0;
						}
					}
				}
			} else if (num > highThreshold) {

				is0 = true;
				if (position > minNum && position < maxNum) {
					switch (bitCounter) {
					case 0:
						bitStart = true;
						break;

					case 2:
						bit2 = false;
						break;

					case 4:
						bit8 = false;
						break;

					case 1:
					case 3:
					case 5:
					case 7:
						break;

					case 6:
						bit32 = false;
						break;
					case 8:
						bit128 = false;
						break;

					default:
						y = length;
						break;
					}

					bitCounter++;
					position = 0;
				} else {
					switch (bitCounter) {
					case 0:
						bitStart = false;

					case 1:
						bit2 = false;
						break;

					case 2:
						bit2 = true;
						break;

					case 3:
						bit8 = false;
						break;

					case 4:
						bit8 = true;
						break;

					case 5:
						bit32 = false;
						break;

					case 6:
						bit32 = true;
						break;

					case 7:
						bit128 = false;
						break;

					default:
						y = length;
						break;
					}

					bitCounter += 2;
					position = 0;
				}
			}
		}

		theBytes = null;
		int length1 = decodedBytes.size();
		if (length1 > 0) {
			byte[] bData = new byte[length1];

			for (int i = 0; i < length1; i++) {
				bData[i] = decodedBytes.get(i);
			}

			decodedBytes.clear();
			decodedBytes = null;
			return bData;
		}

		return null;
	}

	/**
	 * Same decoder as wavDataParser2SUpDown with the polarities swapped: a frame starts below
	 * lowThreshold, and the highThreshold and lowThreshold tests are exchanged.
	 */
	private byte[] wavDataParser2S(short[] wavData, int length) {
		final int BITSIZE = 10;
		short[] theBytes = new short[length];
		System.arraycopy(wavData, 0, theBytes, 0, length);
		List<Byte> decodedBytes = new ArrayList<Byte>();
		theBytes[length - 1] = 0;

		int step = 0;
		while (step < length) {
			if (theBytes[step] < lowThreshold) {
				break;
			}
			step++;
		}

		step--;
		if (step >= length) {
			return null;
		}

		int currentByte = 0;
		boolean bitStart = true;
		int bitCounter = 1;
		int position = -1;
		boolean is0 = true;
		boolean bit2 = false;
		boolean bit8 = false;
		boolean bit32 = false;
		boolean bit128 = false;
		boolean bitStop = false;
		int firstHalf = 0;
		boolean isFirstHalf = true;

		short num = 0;
		for (int y = step + 1; y < length; y++) {
			position++;

			if (bitCounter > BITSIZE) {
				y = length;
				break;
			}

			num = theBytes[y];
			if (is0) {
				if (num > highThreshold) {
					int index = 0;

					is0 = false;
					if (position > minNum && position < maxNum) {
						switch (bitCounter) {
						case 0:
							bitStart = false;
							break;

						case 2:
							bit2 = true;
							break;

						case 4:
							bit8 = true;
							break;

						case 6:
							bit32 = true;
							break;

						case 8:
							bit128 = true;
							index = 0;
							for (int i = 0; i < maxNum + 2; i++) {
								if (i + y >= length) {
									continue;

								}

								if (theBytes[i + y] > highThreshold) {
									index++;
								}
							}

							if (index >= maxNum) {
								y += index / 2;
								bitStop = true;
								bitCounter++;
							}
							break;

						case 9:
							bitStop = true;
							break;
						}
						bitCounter++;
						position = 0;
					} else {
						switch (bitCounter) {
						case 0:
							bitStart = true;
							break;

						case 1:
							bit2 = true;
							break;

						case 2:
							bit2 = false;
							break;

						case 3:
							bit8 = true;
							break;

						case 4:
							bit8 = false;
							break;

						case 5:
							bit32 = true;
							break;

						case 6:
							bit32 = false;
							break;

						case 7:
							bit128 = true;
							index = 0;
							for (int i = 0; i < maxNum + 2; i++) {
								if (i + y >= length) {
									continue;
								}

								if (theBytes[i + y] > highThreshold) {
									index++;
								}
							}

							if (index >= maxNum) {
								y += index / 2;
								bitStop = true;
								bitCounter++;
							}
							break;

						case 8:
							bit128 = false;
							bitStop = true;
							break;

						default:
							y = length;
							break;
						}

						bitCounter += 2;
						position = 0;
					}

					if (bitStart && bitStop) {
						if (isFirstHalf) {
							firstHalf = 0;
							isFirstHalf = false;

							if (bit2) {
								firstHalf += 16;
							}
							if (bit8) {
								firstHalf += 32;
							}
							if (bit32) {
								firstHalf += 64;
							}
							if (bit128) {
								firstHalf += 128;
							}

							bitStart = false;
							bit2 = false;
							bit8 = false;
							bit32 = false;
							bit128 = false;
							bitStop = false;
							is0 = false;
							position = 0;
							bitCounter = 0;
						} else {
							isFirstHalf = true;
							currentByte = 0;
							if (bit2) {
								currentByte++;
							}
							if (bit8) {
								currentByte += 2;
							}
							if (bit32) {
								currentByte += 4;
							}
							if (bit128) {
								currentByte += 8;
							}

							// (currentByte + firstHalf) & 255, with the first frame as the high
							// nibble and the second as the low nibble.
							byte temp = (byte) (currentByte + firstHalf & 255);
							decodedBytes.add(temp);
							bitStart = false;
							bit2 = false;
							bit8 = false;
							bit32 = false;
							bit128 = false;
							bitStop = false;
							is0 = false;
							position = 0;
							bitCounter = 0;
						}
					}
				}
			} else if (num < lowThreshold) {

				is0 = true;
				if (position > minNum && position < maxNum) {
					switch (bitCounter) {
					case 0:
						bitStart = true;
						break;

					case 2:
						bit2 = false;
						break;

					case 4:
						bit8 = false;
						break;

					case 1:
					case 3:
					case 5:
					case 7:
						break;

					case 6:
						bit32 = false;
						break;
					case 8:
						bit128 = false;
						break;

					default:
						y = length;
						break;
					}

					bitCounter++;
					position = 0;
				} else {
					switch (bitCounter) {
					case 0:
						bitStart = false;

					case 1:
						bit2 = false;
						break;

					case 2:
						bit2 = true;
						break;

					case 3:
						bit8 = false;
						break;

					case 4:
						bit8 = true;
						break;

					case 5:
						bit32 = false;
						break;

					case 6:
						bit32 = true;
						break;

					case 7:
						bit128 = false;
						break;

					default:
						y = length;
						break;
					}

					bitCounter += 2;
					position = 0;
				}
			}
		}

		theBytes = null;
		int length1 = decodedBytes.size();
		if (length1 > 0) {
			byte[] bData = new byte[length1];

			for (int i = 0; i < length1; i++) {
				bData[i] = decodedBytes.get(i);
			}

			decodedBytes.clear();
			decodedBytes = null;
			return bData;
		}

		return null;
	}

	private int iParserSwithch = 0; // 0: wavDataParser2SUpDown, 1: wavDataParser2S

	public void setParserSwitch(int opt) {
		iParserSwithch = opt;
	}

	public int getParserSwitch() {
		return iParserSwithch;
	}

	public void wavDataParser(short[] wavData, int length) {
		short[] wavValidateData = wavSearchData(wavData, length);
		if (wavValidateData != null) {
			// Segments of 50 samples or fewer are dropped.
			if (wavValidateData.length > 50) {
				wavgetDataFromWaveParser(wavValidateData,wavValidateData.length, true);
				wavValidateData = null;
			}
		}
	}

	/**
	 * Needs _mReaderHelper set beforehand, since it is called on every path. bIntenal only chooses
	 * the saved file name.
	 */
	public void wavgetDataFromWaveParser(short[] wavData, int length, boolean bIntenal) {

		byte[] res = null;
		short[] wavRealData=null;
		String strFileName = null;
		int preAmbleEndPnt = 0;
		int realDataLen = 0;
		// The whole array is used; the length argument is not read.
		int validatedDataLen = wavData.length;
		preAmbleEndPnt = wavPreAmbleProcess(wavData, validatedDataLen);
		if (-1 == preAmbleEndPnt) {
			// The first detection failed, so measure the amplitude from this data and retry once.
			// The new base stays set for later calls.
			short deviceApmBase = wavAdjustDeviceApmBase(wavData, validatedDataLen);
			if (deviceApmBase > 0) {
				// A peak of 7000 gives 7000/1.4+5 = 5005, so the accepted band becomes about 3003
				// to 7007.
				double amplitudeBase = ((double)deviceApmBase/1.4 + 5);
				setdevice_Apm_Base(amplitudeBase);
				// retry with the amplitude base measured from this data
				preAmbleEndPnt = wavPreAmbleProcess(wavData, validatedDataLen);
			}
		}
		
		// Saved after the retry and before the -1 check, so failed detections are saved as well.
		if (_bSaveLog) {
			strFileName = writethedata(wavData, wavData.length, bIntenal);
		}

		_mReaderHelper.WriteLogIntoFile("preAmbleEndPnt is " + preAmbleEndPnt
				+ ", total length is " + validatedDataLen
				+ ", iParserSwithch is " + iParserSwithch
				+ ", file is " + strFileName);
		if (preAmbleEndPnt == -1) {
			return;
		}

		realDataLen = validatedDataLen - preAmbleEndPnt;

		if (realDataLen <= 0) {
			return;
		}
		wavRealData = new  short[realDataLen];
		System.arraycopy(wavData, preAmbleEndPnt, wavRealData, 0,
				realDataLen);	
		
		// Any switch value other than 0 or 1 leaves res null, so nothing reaches the helper.
		switch (iParserSwithch) {
		case 0:
			res = wavDataParser2SUpDown(wavRealData, wavRealData.length);
			break;
		case 1:
			res = wavDataParser2S(wavRealData, wavRealData.length);
			break;
		}

		wavRealData = null;
		if (res != null && res.length > 0) {
			_mReaderHelper.ProcessCommandReturn(res);
		}
	}

	public void setFrequenceAudio(int freq) {
		frequenceAudio = freq;
	}

	/**
	 * Saves the segment as a mono 16-bit PCM wave file in _strSaveLogFilePath. It returns the bare
	 * file name, also when writing fails. Files from earlier minutes are deleted first.
	 */
	private String writethedata(short[] data, int length, boolean bIntenal) {

		deleteOldLogFiles();

		int mHour = 0, mMinute = 0, mDay = 0, second=0;
		Calendar c = Calendar.getInstance();
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		second=c.get(Calendar.SECOND);
		String strFileN=String.format("OOPCM_%02d_%02d_%02d_%02d_%d_%d.wav", mDay, mHour,mMinute,second,frequenceAudio,waveFileIndex );

		_mReaderHelper.WriteLogIntoFile("FileName=" + strFileN);

		// The index wraps after 1000, so it runs from 0 to 1000.
		waveFileIndex++;
		if (waveFileIndex > 1000) {
			waveFileIndex = 0;
		}

		String strFileName = null;
		if (bIntenal) {
			// Internal segments get the plain name; flushed open swipes get the X_ prefix.
			strFileName = _strSaveLogFilePath + File.separator + strFileN;
		} else {
			strFileName = _strSaveLogFilePath + File.separator + "X_"
					+ strFileN;
		}
		RandomAccessFile fisWriter = null;
		try {
			fisWriter = new RandomAccessFile(strFileName, "rw");
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
			return strFileN;
		}

		// wave file header
		byte[] wavHeader = new byte[44];
		wavHeader[0] = 0x52; // R
		wavHeader[1] = 0x49; // I
		wavHeader[2] = 0x46; // F
		wavHeader[3] = 0x46; // F
		wavHeader[4] = 0x30; // file length, updated below
		wavHeader[8] = 0x57; // W
		wavHeader[9] = 0x41; // A
		wavHeader[10] = 0x56; // V
		wavHeader[11] = 0x45; // E
		wavHeader[12] = 0x66; // fmt_
		wavHeader[13] = 0x6D;
		wavHeader[14] = 0x74;
		wavHeader[15] = 0x20;
		wavHeader[16] = 0x10; // Length of fmt_(.wav format: 0x10)
		wavHeader[20] = 0x1; // must be 1 for linear PCM
		wavHeader[22] = 0x1; // Channel num
		// Rewritten below with frequenceAudio.
		wavHeader[24] = (byte) 0x80; // Sample Rate(Hz)
		wavHeader[25] = (byte) 0xBB;
		wavHeader[29] = 0x77; // Byte Rate
		wavHeader[30] = 0x1; // Byte Rate
		wavHeader[32] = 0x2; // Block align (bytes)
		wavHeader[34] = 0x10; // Sample Bits
		wavHeader[36] = 0x64; // d
		wavHeader[37] = 0x61; // a
		wavHeader[38] = 0x74; // t
		wavHeader[39] = 0x61; // a
		try {
			fisWriter.write(wavHeader);
		} catch (IOException e1) {
			e1.printStackTrace();
			return strFileN;
		}

		byte[] realBuffer = new byte[length * 2];
		for (int i = 0; i < length; i++) {
			// Each sample is written little-endian, low byte first.
			realBuffer[i * 2] = (byte) (data[i] & 0xFF);
			realBuffer[i * 2 + 1] = (byte) ((data[i] >> 8) & 0xFF);
		}

		int dataBlock=length*2; // pcm block align = 2 bytes, little endian
		try {
			fisWriter.write(realBuffer);
			realBuffer = null;
		} catch (IOException e) {
			e.printStackTrace();
			realBuffer = null;
			return strFileN;
		}

		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

		try {
			// update wave file length
			fisWriter.seek(4); // move to 5th byte
			// The RIFF size is the file length minus 8: 44 + 2n - 8, so 1000 samples give 2036.
			long wavelength=wavHeader.length+dataBlock-8;
			byte[] byteWaveLength = new byte[4];
			byteWaveLength[0] = (byte) (wavelength & 0xFF); // LSB byte first
			byteWaveLength[1] = (byte) ((wavelength >> 8) & 0xFF);
			byteWaveLength[2] = (byte) ((wavelength >> 16) & 0xFF);
			byteWaveLength[3] = (byte) ((wavelength >> 24) & 0xFF); // MSB last
			fisWriter.write(byteWaveLength);
			// update Sample Rate
			fisWriter.seek(24);// write to 25th byte
			byteWaveLength[0] = (byte) (frequenceAudio & 0xFF);
			byteWaveLength[1] = (byte) ((frequenceAudio >> 8) & 0xFF);
			byteWaveLength[2] = (byte) ((frequenceAudio >> 16) & 0xFF);
			byteWaveLength[3] = (byte) ((frequenceAudio >> 24) & 0xFF);
			fisWriter.write(byteWaveLength);
			// update Byte Rate
			int byteRate=frequenceAudio*2;
			fisWriter.seek(28);// write to 29th byte
			byteWaveLength[0] = (byte) (byteRate & 0xFF);
			byteWaveLength[1] = (byte) ((byteRate >> 8) & 0xFF);
			byteWaveLength[2] = (byte) ((byteRate >> 16) & 0xFF);
			byteWaveLength[3] = (byte) ((byteRate >> 24) & 0xFF);
			fisWriter.write(byteWaveLength);
			// update data block
			fisWriter.seek(40);// write to 41th byte
			byteWaveLength[0] = (byte) (dataBlock & 0xFF);
			byteWaveLength[1] = (byte) ((dataBlock >> 8) & 0xFF);
			byteWaveLength[2] = (byte) ((dataBlock >> 16) & 0xFF);
			byteWaveLength[3] = (byte) ((dataBlock >> 24) & 0xFF);
			fisWriter.write(byteWaveLength);
			fisWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			return strFileN;
		}	
		return strFileN;
	}


	public void setMsgReceiver(UniMagReaderHelper mr) {
		_mReaderHelper = mr;
	}

	public void setSaveLogFilePath(String strSLFP) {
		_strSaveLogFilePath = strSLFP;
	}

	/**
	 * Removes all saved wave files and Log_ text files. Nothing happens while no folder path is
	 * set.
	 */
	public void deleteLogFiles() {
		File logDir = null;
		File[] loglists = null;
		if (_strSaveLogFilePath == null)
			return;

		try {
			logDir = new File(_strSaveLogFilePath);
			if (logDir.isDirectory()) {
				loglists = logDir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if ((name.endsWith(".wav") && (name.startsWith("OOP")) || (name
								.endsWith(".wav") && name.startsWith("X_OOP")))
								|| (name.endsWith(".txt") && name
										.startsWith("Log_"))) {
							return true;
						}

						return false;
					}
				});
				for (int i = 0; i < loglists.length; i++) {
					loglists[i].delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes OOP and X_OOP files whose names sort, ignoring case, before the current
	 * day_hour_minute prefix. The cutoff is recomputed for each file name.
	 */
	public void deleteOldLogFiles() {
		File logDir = null;
		File[] loglists = null;
		if (_strSaveLogFilePath == null)
			return;

		try {
			logDir = new File(_strSaveLogFilePath);
			if (logDir.isDirectory()) {
				loglists = logDir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						int mHour = 0, mMinute = 0, mDay = 0;
						Calendar c = Calendar.getInstance();
						mDay = c.get(Calendar.DAY_OF_MONTH);
						mHour = c.get(Calendar.HOUR_OF_DAY);
						mMinute = c.get(Calendar.MINUTE);
						String OOPCMFileN = String.format("OOPCM_%02d_%02d_%02d",
								mDay, mHour, mMinute);
						String XOOPCMFileN = String.format("X_OOPCM_%02d_%02d_%02d",
								mDay, mHour, mMinute);
						if ((name.startsWith("OOP") && name
								.compareToIgnoreCase(OOPCMFileN) < 0)
								|| (name.startsWith("X_OOP") && name
										.compareToIgnoreCase(XOOPCMFileN) < 0)) {
							return true;
						}

						return false;
					}
				});
				for (int i = 0; i < loglists.length; i++) {
					loglists[i].delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* convertBBWave --- convert the wave into a square wave, following its peaks and bottoms
	 * Input: data wave and its length
	 * Output: square wave array
	 * */
	public short[] convertBBWave (short[] wavData, int length) {

		short ApmBase = 30000;
		short[] convertWavData = null;

		try {
			int startPnt = 0; // first negative point in this wave file
			int startPnt_value = 0; // y-value
			int evalStartingPnts = 4;
			// startPnt is the most negative of the first 4 samples, or 0 when none is negative.
			for (int ii = 0; ii < evalStartingPnts; ii++) {
				// find first lowest or negative point index and value
				if (wavData[ii] < startPnt_value) {
					startPnt_value = wavData[ii];
					startPnt = ii;
				}
			}
			int[] delta = new int[length]; // delta function, with length-1 pnts;
			for (int i = startPnt; i < length-startPnt-1; i++) {
				delta[i] = wavData[i+1]-wavData[i];
				if (delta[i] == 0) {
					delta[i] = (i > 0 && delta[i-1] > 0 ? 1 : -1); // if difference = 0 then keep the previous direction (falling at the first)
				}
			}

			convertWavData = new short[length];
			int i = 0;
			int j = 0;
			int evalPeakPnts = 5;
			int bitCounter = 1;
			int previous_bitCounter = 0; // default to be 0
			short tempApmBase = 0;
			int i_debit = 0; // shortens the next evaluation period by one point

			// if delta[i]*delta[i+1] <= 0 - there is a peak or lowest point between i and i+1
			for (i = startPnt; i < length-startPnt-1; i++) {

				if (delta[i]*delta[i+1] > 0) {
					bitCounter++;
					continue;
				}
				int ii_maxmin_index = 0;
				int ii_maxmin_value = 0;
				// The look-ahead shrinks as the run grows. With maxNum 7 and a run of 3, 2*6-3 = 9
				// samples are searched for the true extreme.
				evalPeakPnts = 2*(maxNum-1) - bitCounter - i_debit;
				i_debit = 0;
				if (i+2+evalPeakPnts >= length) {
					return convertWavData;
				}
				for (int ii = 1; ii <= evalPeakPnts; ii++) {
					// look further for the real peak or bottom of this wave
					if (delta[i] > 0) { // increasing wave
						// find local maximum
						if (wavData[i+1] < wavData[i+1+ii] && (ii_maxmin_value <= wavData[i+1+ii])) {
							ii_maxmin_value = wavData[i+1+ii];
							ii_maxmin_index = ii;
						}
					}
					else {
						// find local minimum
						if (wavData[i+1] > wavData[i+1+ii] && (ii_maxmin_value >= wavData[i+1+ii])) {
							ii_maxmin_value = wavData[i+1+ii];
							ii_maxmin_index = ii;
						}
					}
				}
				bitCounter += ii_maxmin_index;
				// Integer arithmetic before the float conversion, so a turning value of 1234 gives
				// 246. Three or more later samples within that distance count as a plateau and
				// lengthen the level.
				float i_tolerance = Math.abs(wavData[i+1]*20/100); // max tolerated jitter: 20% 
				int i_toleratedNum = 0;
				for (int ii = ii_maxmin_index + 1; ii <= evalPeakPnts; ii++) {
					if ((i+1+ii < length) && Math.abs(wavData[i+1+ii] - wavData[i+1]) < i_tolerance) {
						i_toleratedNum++;
					}
				}
				if (i_toleratedNum >= 3) {
					bitCounter += i_toleratedNum;
					ii_maxmin_index += i_toleratedNum;
				}
				tempApmBase = (short) ( delta[i] > 0 ? ApmBase * (-1) : ApmBase * 1 );
				for (int ii = 0; ii < bitCounter ; ii++) {
					convertWavData[j+ii] = tempApmBase; // squared wave, not box wave
				}
				// Levels shorter than 2*(maxNum-1) other than exactly maxNum: a level of minNum+1
				// after one of maxNum also takes the previous sample. Otherwise, after a level of
				// minNum+1 the first sample is flipped; failing that, the next look-ahead is one
				// sample shorter.
				if (bitCounter != maxNum && bitCounter < 2*(maxNum-1)) {
					if ((bitCounter == minNum + 1 || bitCounter >= 2*(maxNum-1)) && previous_bitCounter == maxNum) {
						// extend this level one point back
						convertWavData[j-1] = tempApmBase;
					}
				}
				else if (previous_bitCounter == minNum + 1) {
					// flip the first point of this level
					convertWavData[j] = (short) ( -1 * tempApmBase);
				}
				else {
					i_debit = 1;
				}
				previous_bitCounter = bitCounter;
				j = j + bitCounter; // an extrem point position
				bitCounter = 1;
				// The next scan resumes past the extreme that was found.
				i = i + ii_maxmin_index; // move 'evalPeakPnts' pnts forward now. -- this may overshoot
			}
		}
		finally {
			if (_bSaveLog) {
				_mReaderHelper.WriteLogIntoFile("Exiting Conversion. Converted Data Length is "+convertWavData.length);
			}
		}
		return convertWavData;
	}

}
