/*
 * Turns buffers of signed 16-bit audio samples into decoded bytes. wavDataParser first cuts the
 * non-silent stretch out of a buffer with wavSearchData. When a stretch runs into the buffer's
 * right edge, wavSearchData keeps its pieces in _listData and _LastFlag across calls and joins
 * them once the stretch ends. wavgetDataFromWaveParser then finds the end of a preamble by
 * decoding 10-bit characters from pulse widths, retrying once with an amplitude base measured from
 * the data, and passes the rest to one of two pulse-width decoders chosen by the parser switch;
 * each decoder builds every byte from two 4-bit halves. Thresholds, pulse-length bounds and the
 * helper that receives log lines and decoded bytes must be set before parsing, and when saving is
 * on each stretch is also written as a WAV file while files named for earlier minutes are deleted.
 * convertBBWave separately reshapes a waveform into a square wave of fixed amplitude.
 */
package IDTech.MSR.uniMag.UniMagTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class WavParser
{
	// samples within [_Low, _High] are treated as silence when searching a swipe
	private short _Low = 0;
	private short _High = 0;
	// samples within (__Low, __High) mark the end of a swipe
	private short __Low = 0;
	private short __High = 0;

	// a sample above highThreshold counts as high, a sample below lowThreshold as low
	private short highThreshold = 0;
	private short lowThreshold = 0;
	
	/**
	 * Expected amplitude of preamble samples: wavPreAmbleProcess accepts values within 40% of it
	 * on either sign. wavgetDataFromWaveParser may replace it, and the new value stays for later
	 * calls.
	 */
	private double device_Apm_Base = 0;
	/**
	 * Set by wavSearchData: left when the found stretch starts within the first 10 samples of its
	 * buffer, right when it reaches within 15 samples of the buffer end.
	 */
	private boolean _LeftFlag = false;
	private boolean _RightFlag = false;
	/**
	 * True while pieces of an unfinished stretch wait in _listData for the next buffer.
	 */
	private boolean _LastFlag = false;
	
	/**
	 * Pulse-length bounds in samples: a pulse is short only when strictly between minNum and
	 * maxNum, and any other length counts as long. convertBBWave also derives its look-ahead
	 * window from maxNum.
	 */
	private int minNum = 0;
	private int maxNum = 0;

	/**
	 * sampleRate and baudRate set only the preamble timing. sampleRate is divided by 1000 with
	 * integer division first, so 44100 gives 44 samples per millisecond.
	 */
	private int sampleRate = 48000;
	private int baudRate = 9600;
	/**
	 * Divides the preamble length to give how far past the first pulse the amplitude check starts;
	 * it must not be zero.
	 */
	private short preAmbleFactor = 10;
	/**
	 * Written into the file name and the sample-rate and byte-rate fields of each saved WAV file;
	 * it does not affect decoding.
	 */
	private int frequenceAudio = 32000;
	/**
	 * Index in saved file names; it runs from 0 to 1000 and then wraps to 0.
	 */
	private int waveFileIndex = 0;

	/**
	 * Directory for saved WAV files; both delete methods do nothing while it is null.
	 */
	private String _strSaveLogFilePath = null;
	
	/**
	 * The switch also chooses the zero-crossing direction and bit polarity in the preamble search,
	 * where every non-zero value acts like 1. In wavgetDataFromWaveParser, values other than 0 and
	 * 1 decode no bytes.
	 */
	public void setParserSwitch(int opt)
	{
		iParserSwithch = opt;
	}
	
	public int getParserSwitch()
	{
		return iParserSwithch; 
	}
	
	/**
	 * Returns the sample index where data starts after the preamble, or -1. It finds a pulse
	 * beyond ±4000 and checks that samples a little later sit within the amplitude band. It then
	 * repeatedly realigns to a zero crossing and decodes one 10-bit character from pulse widths.
	 * An exact match to the preamble pattern advances past that character. The first non-preamble
	 * character must be within one bit of the ending pattern, and a result is returned only after
	 * at least one preamble character matched.
	 */
	private int wavPreAmbleProcess(short[] adBytes, int dataLens)
	{
		int i=0, j=0, k=0, l=0, m=0;

		int preAmblePeriod = 30; 	// 30ms
		// At the default 48000 Hz this is 30 * 48 = 1440 samples, so with preAmbleFactor 10 the
		// check starts 144 samples after the pulse.
		int preAmbleLen = preAmblePeriod * (sampleRate/1000);
		boolean foundPreAmble = false;

		// a preamble starts with a pulse beyond +/-Init_Pulse
		double Init_Pulse = 4000;
		double neg_Init_Pulse = -1*Init_Pulse;
		// With device_Apm_Base 1000 the accepted bands are (600, 1400) and (-1400, -600).
		double Apm_Variation = 0.4;
		double device_Apm_Hg = device_Apm_Base* (1+Apm_Variation);
		double device_Apm_lw = device_Apm_Base* (1-Apm_Variation);
		double neg_device_Apm_Hg = -1*device_Apm_Hg;
		double neg_device_Apm_lw = -1*device_Apm_lw;
		
		_mReaderHelper.WriteLogIntoFile("----try device_Apm_Base = " + device_Apm_Base);

		int CharBitLength = 10;
		// At 48000 Hz and 9600 baud this gives 5 samples per bit and 50 per 10-bit character;
		// integer division truncates other ratios.
		int samplePerBit = sampleRate/baudRate;
		int BitsSamples = CharBitLength * sampleRate / baudRate;
		// (10 * 10 / 100) is integer division, so the threshold is 1: a preamble character needs
		// zero mismatches, and the ending character may have at most one.
		double correlationThresh = (CharBitLength * 10 / 100);
		int counter = 0;
		int counter2 = 0;
		int counter3 = 0;
		int counter2_last = 0;
		int positive_num = 0;
		int negative_num = 0;
		int outlier_num = 0;
		// Number of samples checked for amplitude after the skip.
		int evaluate_num = 30;
		// expected bit pattern of a preamble character
		short[]oneByteArray_Bw = new short[CharBitLength];
		// Compared index by index with each decoded window; entries not set stay 0.
		oneByteArray_Bw[0] = 1;
		oneByteArray_Bw[1] = 1;
		oneByteArray_Bw[4] = 1;
		oneByteArray_Bw[5] = 1;
		oneByteArray_Bw[8] = 1;
		// Filled with one polarity per decoded bit, then rewritten as 0 or 1 once ten bits are in.
		// It is cleared after each accepted preamble character and after each failed amplitude
		// check.
		short[]oneByteArray_Fw = new short[CharBitLength];
		// expected bit pattern of the character that follows the preamble
		short[] charArray = new short[CharBitLength];
		charArray[0] = 1;
		charArray[2] = 1;
		charArray[3] = 1;
		charArray[5] = 1;
		charArray[8] = 1;
		
		searchPulse:
		while (true) 
		{
			// Any sample beyond ±4000 starts a candidate; otherwise counter moves on one sample at
			// a time.
			if (adBytes[counter] > Init_Pulse || adBytes[counter] < neg_Init_Pulse)
			{
				counter2 = counter + preAmbleLen / preAmbleFactor; // skip 1/preAmbleFactor of the preamble length
				counter3 = counter2;
				// Too few samples left for the 30-sample check ends the whole search.
				if (counter2 + evaluate_num >= dataLens) return -1;
				
				positive_num=0;
				negative_num=0;
				outlier_num=0;
				for (i = counter2; i < counter2 + evaluate_num; i++) 
				{
					if (adBytes[i] > device_Apm_lw && adBytes[i] < device_Apm_Hg) 
					{
						positive_num++;
					} 
					else if (adBytes[i] > neg_device_Apm_Hg && adBytes[i] < neg_device_Apm_lw) 
					{
						negative_num++;
					} 
					else 
					{
						outlier_num++;
					}
				}
				
				// Of 30 samples, at least 6 must fall in the positive band, at least 6 in the
				// negative band and at most 6 in neither. For example, counts of 10, 12 and 8 fail
				// on the third.
				if (positive_num >= 0.2 * evaluate_num && negative_num >= 0.2 * evaluate_num &&
					outlier_num <= 0.2 * evaluate_num) 
				{
					int evalPeriod = 0;
					while (true) 
					{
						// move counter2 back to the nearest matching zero crossing
						int x = 0, y = 0, z = 0;
						// Crossings are searched backward over two character lengths, 100 samples
						// at defaults, starting just before counter2. If none qualifies, counter2
						// stays put.
						evalPeriod = 2 * BitsSamples;
						for (x = counter2 - 1; x >= counter2 - evalPeriod; x--) 
						{
							if (iParserSwithch == 0) 
							{
								// A negative-to-positive crossing qualifies when, over the 10
								// samples ending at x (2 bits at defaults), negative samples
								// outnumber the rest by at most samplePerBit. z counts negatives
								// up and others down.
								if (adBytes[x] < 0 && adBytes[x + 1] > 0) 
								{
									for (y = x; y > x - 2 * samplePerBit; y--) 
									{
										if (adBytes[y] < 0) 
										{
											z++;
										} 
										else 
										{
											z--;
										}
									}
									// For example, 8 negative and 2 non-negative samples give z =
									// 6, which exceeds 5, so the search continues further back.
									if (z <= samplePerBit) 
									{
										counter2 = x + 1;
										break;
									}
								}
							} 
							else 
							{
								// Switch 1 mirrors this with a positive-to-negative crossing,
								// counts positives, and needs z strictly below samplePerBit.
								if (adBytes[x] > 0 && adBytes[x + 1] < 0) 
								{
									for (y = x; y > x - 2 * samplePerBit; y--) 
									{
										if (adBytes[y] > 0) 
										{
											z++;
										} 
										else 
										{
											z--;
										}
									}
									if (z < samplePerBit) 
									{
										counter2 = x + 1;
										break;
									}
								}
							}
							// Resets the tally before the next candidate x.
							z = 0;
						}
						// When realignment lands on the same point as the previous pass, control
						// goes back to the outer pulse search, from the sample after the pulse.
						if (counter2 == counter2_last) 
						{
							counter++;
							continue searchPulse;
						}
						// Remembers this start so the next pass can tell whether realignment
						// moved.
						counter2_last = counter2;
						
						// decode one character from the pulse widths
						i = 0;
						j = 0;
						l = 0;
						short Pos_Neg_Indicator = 0;
						m = 0;
						k = 0;
						int nf = CharBitLength;

						// A character needs BitsSamples + samplePerBit samples, 55 at defaults;
						// too few left ends the search.
						if (counter2 + (BitsSamples + samplePerBit) >= dataLens)
						{
							oneByteArray_Fw = null;
							return -1;
						}

						// Each pass measures one pulse starting at i. The scan below leaves i just
						// before the next pulse, so the loop's increment lands on it.
						for (i = counter2; i < counter2 + (BitsSamples + samplePerBit); i++) 
						{
							l = 0;
							j = 0;
							// Zero counts as negative for the pulse's own sign.
							if (adBytes[i] > 0) 
							{
								Pos_Neg_Indicator = 1;
							} 
							else 
							{
								Pos_Neg_Indicator = -1;
							}
							// The scan may run past the 55-sample window up to the array end; when
							// no opposite-sign sample follows, no bit is recorded.
							for (j = i; j <= adBytes.length - 1; j++) 
							{
								// Zero samples neither lengthen the pulse nor end it.
								if (adBytes[j] == 0) 
								{
								} 
								else if (adBytes[j] * Pos_Neg_Indicator > 0) 
								{
									l++;
								} 
								else 
								{
									// l is the pulse length in same-sign samples. With minNum 2
									// and maxNum 6, a length of 4 gives one bit, while 7 or 2
									// gives two.
									if (l > minNum && l < maxNum)
									{
										oneByteArray_Fw[m] = Pos_Neg_Indicator;
										m++;
									}
									else
									{
										// a long pulse covers two bits
										oneByteArray_Fw[m] = Pos_Neg_Indicator;
										// A second bit is written only while m + 2 < 10, which
										// keeps m at most 10 and every write inside the array; at
										// m = 8 a long pulse adds one bit.
										if (m + 2 < nf) 
										{
											oneByteArray_Fw[m + 1] = Pos_Neg_Indicator;
											m = m + 2;
										} 
										else 
										{
											m++;
										}
									}
									// i = j - 1 is the sample just before the opposite-sign one; i
									// stays there when ten bits end the loop.
									i = j - 1;
									break;
								}
							}
							// After 10 bits, polarities become bit values. Under switch 0 positive
							// means 1; under switch 1 positive means 0. Fewer bits stay polarities.
							if (m >= CharBitLength) 
							{
								for (k = CharBitLength - 1; k >= 0; k--) 
								{
									if (oneByteArray_Fw[k] == 1)
									{
										oneByteArray_Fw[k] = (short)(iParserSwithch == 0 ? 1: 0);
									}
									else
									{
										oneByteArray_Fw[k] = (short)(iParserSwithch == 0 ? 0: 1);
									}
								}
								break;
							}
						}
						
						// Hamming distance to the preamble pattern. A window of fewer than ten bits
						// keeps its pulse signs (1 or -1), and each -1 counts as a mismatch.
						l = 0;
						int xorResult = 0;
						for (k = 0; k < CharBitLength; k++) 
						{
							l = oneByteArray_Bw[k] != oneByteArray_Fw[k] ? 1 : 0;
							xorResult = l + xorResult;
						}
						
						// Only an exact match counts as a preamble character.
						if (xorResult < correlationThresh) 
						{
							// Now, i indicates the finish point of this preamble character
							counter2 = i + 1;
							// counter3 keeps the end of the last matched preamble character, while
							// counter2 is realigned from here on the next pass.
							counter3 = counter2;
							Arrays.fill(oneByteArray_Fw, (short) 0);
							foundPreAmble = true;
							// Back to realignment for the next character.
							continue;
						}
						// not a preamble character, it has to be the ending character
						l = 0;
						xorResult = 0;
						for (k = 0; k < CharBitLength; k++) 
						{
							l = charArray[k] != oneByteArray_Fw[k] ? 1 : 0;
							xorResult = l + xorResult;
						}
						
						// Two or more mismatches with the ending pattern give -1, and no later
						// pulse is tried.
						if (xorResult > correlationThresh) 
						{
							oneByteArray_Fw = null;
							return -1;
						}
						
						if(foundPreAmble)
						{
							// Skips two character lengths past the last preamble character: if it
							// ended at sample 2000, data starts at 2100 at defaults.
							return counter3 + 2 * BitsSamples;
						}
						oneByteArray_Fw = null;
						return -1;
					}
				}
				// didn't find preamble , reset the OneByteArray_fw
				Arrays.fill(oneByteArray_Fw, (short) 0);
				// After a failed amplitude check, the pulse search resumes at the unrealigned
				// counter2, 144 samples past the pulse at defaults.
				counter = counter2;
				continue;
			}
			
			// Reaching the end without a candidate pulse gives -1.
			if (++counter >= dataLens)
			{
				oneByteArray_Fw = null;
				return -1;
			}
		}
	}
	
	/**
	 * Returns the largest sample among the 30 that follow the preamble skip offset from the buffer
	 * start (144 at defaults). It returns 0 when none is positive, or -1 when the buffer is too
	 * short; wavgetDataFromWaveParser uses only a positive result.
	 */
	private short wavAdjustDeviceApmBase(short[] adBytes, int dataLen)
	{
		short newBase = 0; 
		
		int preAmblePeriod = 30; 	// 30ms
		int preAmbleLen = preAmblePeriod * (sampleRate/1000);
		int evaluate_num = 30;
		int counter = 0;
		
		counter = preAmbleLen / preAmbleFactor;
		if (counter + evaluate_num >= dataLen) return -1;
		
		for (int i = counter; i < counter + evaluate_num; i++) 
		{
			if (adBytes[i] > newBase) newBase = adBytes[i];
		}
			
		return newBase;
	}
	
	// 0: wavDataParser2SUpDown, 1: wavDataParser2S
	private int iParserSwithch = 0; 
	
	public void set_Low(short _Low)
	{
		this._Low = _Low;
	}
	
	public void set_High(short _High )
	{
		this._High = _High;
	}
	public void set__Low(short __Low)
	{
		this.__Low = __Low;
	}
	public void set__High(short __High)
	{
		this.__High = __High;
	}
	
	public void sethighThreshold(short num)
	{
		highThreshold = num;
	}
	public void setlowThreshold(short num)
	{
		lowThreshold = num;
	}
	
	public void setdevice_Apm_Base(double num)
	{
		device_Apm_Base = num;
	}
	/**
	 * minNum and maxNum are exclusive bounds, so a short pulse can exist only when maxNum - minNum
	 * is at least 2.
	 */
	public void setMin(short num)
	{
		minNum = num;
	}
	public void setMax(short num)
	{
		maxNum = num;
	}
	
	public void setSampleRate(int num)
	{
		sampleRate = num;
	}
	
	/**
	 * Divides sampleRate in the preamble search, so it must not be zero.
	 */
	public void setBaudRate(int num)
	{
		baudRate = num;
	}
	
	public void setPreAmbleFactor(short num)
	{
		preAmbleFactor = num;
	}

	/**
	 * Copies of stretches that reached a buffer's right edge, kept in arrival order. When the
	 * stretch is complete they are joined into one array and the list is cleared.
	 */
	private List<short[]> _listData = new ArrayList<short[]>();
	/**
	 * Returns the non-silent stretch of a buffer, a joined stretch from earlier buffers, or null
	 * while pieces still wait. Only the first non-silent sample sets the start. The end is the
	 * later of a quiet 8-sample window and the last non-silent sample. The edge flags and
	 * _LastFlag then choose between returning, storing and flushing; one branch passes stored
	 * pieces straight to wavgetDataFromWaveParser and returns the new stretch separately.
	 */
	private short[] wavSearchData(short[] wavData, int length)
	{
		int startPosition = 0;  	//	the starting point of data bits
		int swipeLenth = 0;  //	Zero means length is currently NOT determined
		int xleftStart = 0, valLen = 0;
		boolean bFindEndWithValidateData = false;
		boolean noString = true; 
		int counter = 0;
		int counter2 = 0;
		boolean foundStart = false;
		boolean foundEnd = false;

		while(true)
		{
			// counter is incremented before any sample is read, so sample 0 is never examined.
			if (foundStart) break; 
			if (!foundStart)
			{
				counter++;
			}
			
			// No non-silent sample with 10 samples to spare is treated as no stretch.
			if (counter + 10 > length)
			{
				foundStart = true;
				noString = true;
				continue;
			}
			
			if (wavData[counter] >= _Low  && wavData[counter] <= _High) continue;
			
			// The stretch starts one sample before the first non-silent one.
			xleftStart = counter - 1;
			foundEnd = false;
			// find the end: 8 samples in a row within (__Low, __High)
			counter2 = xleftStart + 20;
			while(!foundEnd)
			{
				// Windows start 28 samples after the stretch start and step by 8.
				if (!foundEnd) counter2 = counter2 + 8;
				// No quiet window before the last 10 samples means the stretch runs to the buffer
				// end.
				if (counter2 + 10 > length)
				{
					foundEnd = true;
					noString = false;
					valLen = length - xleftStart;
					break;
				}

				// Eight samples in a row strictly inside (__Low, __High) end the stretch at the
				// window start.
				if ((
					wavData[counter2 ]<  __High&&
							wavData[counter2 ] >  __Low&&
							wavData[counter2+1] <  __High&&
							wavData[counter2+1] >  __Low&&
							wavData[counter2+2] <  __High&&
							wavData[counter2+2] >  __Low&&
							wavData[counter2+3] <  __High&&
							wavData[counter2+3] >  __Low&&
							wavData[counter2+4] <  __High&&
							wavData[counter2+4] >  __Low&&
							wavData[counter2+5] <  __High&&
							wavData[counter2+5] >  __Low&&
							wavData[counter2+6] <  __High&&
							wavData[counter2+6] >  __Low&&
							wavData[counter2+7] <  __High&&
							wavData[counter2+7] >  __Low))
				{
					noString = false;
					valLen = counter2 - xleftStart;
					foundEnd = true;
					break;
				}
					
			}
			
			// foundEnd is always true here, so one pass of the outer loop settles the stretch.
			if (foundEnd) break;
	
		}
		
		
		// With no stretch in this buffer, any stored pieces are joined and returned so they do not
		// stay waiting.
		if (noString)
		{
			if(_listData.size() > 0)
			{
				int totaoLen = 0;
				
				for (int i=0; i<_listData.size(); i++) totaoLen = totaoLen + _listData.get(i).length;	
				
				if (totaoLen > 0)
				{
					short[] theData = new short[totaoLen];
					int totaoLenEx = 0;
					for (int i=0; i<_listData.size(); i++)
					{
						System.arraycopy(_listData.get(i), 0, theData, totaoLenEx, _listData.get(i).length);
						totaoLenEx = totaoLenEx + _listData.get(i).length;
					}
					_LastFlag = false;
					_mReaderHelper.WriteLogIntoFile("No string: old data return= " + _listData.size());
					_listData.clear();
					return theData;
				}
			}
			return null;
		}
		
		// search backward from the end for the last sample outside [_Low, _High]
		int indexEnd10 = 0;
		// Scans from the end down to just after the start; the first non-silent sample found sets
		// bFindEndWithValidateData.
		for (indexEnd10 = length - 1; indexEnd10 > xleftStart; indexEnd10--)
		{
			if (wavData[indexEnd10] < _Low || wavData[indexEnd10] > _High)
			{
				bFindEndWithValidateData = true;
				break;
			}
		}
		
		// The stretch is widened to reach that sample. For example, start 99, a quiet window at
		// 299 (valLen 200) and a last non-silent sample at 850 give valLen 751.
		if (bFindEndWithValidateData && indexEnd10 > xleftStart+valLen) valLen = indexEnd10 - xleftStart;
		
		startPosition = xleftStart;
		swipeLenth = valLen;

		// check whether the swipe touches the left or right edge of the buffer
		if (startPosition < 10) 
		{
			_LeftFlag = true;
		}
		else
		{
			_LeftFlag = false;
		}
		
		// In a 1000-sample buffer, a stretch ending past sample 985 is cut to end at the buffer
		// end and marked as touching the right edge.
		if(startPosition + swipeLenth > length - 15)
		{
			swipeLenth = length - startPosition;
			_RightFlag = true;
		}
		else
		{
			_RightFlag = false;
		}
		
		// With nothing stored, a stretch clear of the right edge is returned at once, and one that
		// touches it is stored to be continued by the next buffer.
		if(!_LastFlag)
		{
			if(!_RightFlag)
			{
				short[] theData = new short[swipeLenth];
				System.arraycopy(wavData, startPosition, theData, 0, swipeLenth);
				_LastFlag = false;
				_mReaderHelper.WriteLogIntoFile("B->CC: data return, size=" + _listData.size());
				return theData;
			}
			
			short[] wavValidateData = new short[swipeLenth];
			System.arraycopy(wavData, startPosition, wavValidateData, 0, swipeLenth);
			_listData.add(wavValidateData);
			
			_mReaderHelper.WriteLogIntoFile("B->BB: size=+" + _listData.size());
			_LastFlag = true;

			return null;
		}

		// Pieces are stored and this stretch starts at the left edge, so it continues them.
		if(_LeftFlag)
		{
			// The stretch reaches the right edge again, so collection goes on.
			if(_RightFlag) // A-AA-AAA
			{
				short[] wavValidateData = new short[swipeLenth];
				System.arraycopy(wavData, startPosition, wavValidateData, 0, swipeLenth);
				_listData.add(wavValidateData);
				_mReaderHelper.WriteLogIntoFile("A->AA-AAA: size=+" + _listData.size());
				
				_LastFlag = true;
				
				return null;
			}
			else // A-AA-BBB
			{
				short[] wavValidateData = new short[swipeLenth];
				System.arraycopy(wavData, startPosition, wavValidateData, 0, swipeLenth);
				_listData.add(wavValidateData);
				_mReaderHelper.WriteLogIntoFile("A->AA-BBB: size=+" + _listData.size());
				
				// The stretch ends in this buffer, so all pieces are joined in order and returned
				// as one array.
				int totaoLen = 0;
				for (int i=0; i<_listData.size(); i++) totaoLen = totaoLen + _listData.get(i).length;	
	
				_LastFlag = false;
				if (totaoLen > 0)
				{
					short[] theData = new short[totaoLen];
					int totaoLenEx = 0;
					for (int i=0; i<_listData.size(); i++)
					{
						System.arraycopy(_listData.get(i), 0, theData, totaoLenEx, _listData.get(i).length);
						totaoLenEx = totaoLenEx + _listData.get(i).length;
					}
					_mReaderHelper.WriteLogIntoFile("A->AA-BBB: data return, clear size = " + _listData.size());
					_listData.clear();
					
					return theData;
				}
				
				return null;
			}
		}
		else
		{
			// A->BB: parse the collected data first
			int totaoLen = 0;
			// This stretch does not start at the left edge, so the stored pieces form a finished
			// stretch of their own. They are decoded here with bIntenal false, which marks any
			// saved file with the X_ prefix.
			for (int i=0; i<_listData.size(); i++) totaoLen = totaoLen + _listData.get(i).length;	
			
			_LastFlag = false;
			if (totaoLen > 0)
			{
				short[] theData = new short[totaoLen];
				int totaoLenEx = 0;
				for (int i=0; i<_listData.size(); i++)
				{
					System.arraycopy(_listData.get(i), 0, theData, totaoLenEx, _listData.get(i).length);
					totaoLenEx = totaoLenEx + _listData.get(i).length;
				}
				wavgetDataFromWaveParser(theData, theData.length, false);
				_mReaderHelper.WriteLogIntoFile("A->BB: data return, clear size = " + _listData.size());
				_listData.clear();
				theData = null;
			}
			
			// The new stretch then either starts a fresh collection or is returned directly.
			if(_RightFlag) // A->BB-AAA
			{
				short[] wavValidateData = new short[swipeLenth];
				System.arraycopy(wavData, startPosition, wavValidateData, 0, swipeLenth);
				_listData.add(wavValidateData);
				_mReaderHelper.WriteLogIntoFile("A->BB-AAA: size=+" + _listData.size());

				_LastFlag = true;
				return null;
			}
			else // A->BB-BBB
			{
				short[] theData = new short[swipeLenth];
				System.arraycopy(wavData, startPosition, theData, 0, swipeLenth);
				_LastFlag = false;
				_mReaderHelper.WriteLogIntoFile("## A->BB-BBB: data return, size=" + _listData.size());

				return theData;
			}
		}
	}
	
	/**
	 * When true, each stretch handed to wavgetDataFromWaveParser is saved as a WAV file, and
	 * convertBBWave logs its output length.
	 */
	private boolean _bSaveLog;
	public void setSaveLogEnable(boolean bSaveLog)
	{
		_bSaveLog = bSaveLog;
	}
	
	/**
	 * Decodes bytes from pulse widths, starting at the first sample above highThreshold. Each
	 * crossing past the opposite threshold ends a pulse, and its length in samples makes it short
	 * or long. i_bitCounter advances by 1 for a short pulse and 2 for a long one, and the slot
	 * plus edge direction decide which of four bit flags change. When start and stop are both
	 * seen, the flags form a 4-bit half; two halves, high first, make one byte. Returns null when
	 * nothing is decoded.
	 */
	private byte[] wavDataParser2SUpDown(short[] wavData, int length)
	{
		int i = 0, j = 0;
		short[] theBytes = new short[length];
		// Works on a copy, since the last sample is overwritten with 0 below.
		System.arraycopy(wavData, 0, theBytes, 0, length);

		// decoded bytes
		List<Byte> decodedBytes = new ArrayList<Byte>();

		//analyze data
		theBytes[length-1] = 0;
		// Finds the first sample above highThreshold; i-- here and index = i + 1 below make
		// decoding begin on that sample.
		for (i = 0; i < length; i++) 
		{
			if (theBytes[i]>highThreshold)
				break;
		}
		i--;

		if (i>=length)return null;

		boolean bitStart = true,
		bit2 = false,
		bit8 = false,
		bit32 = false,
		bit128 = false, bitStop = false;
		// len starts at -1 so it is 0 on the first sample; it counts samples since the last
		// crossing.
		int len = -1;
		// Counts half-bit slots within the current 4-bit half; going past 10 ends decoding.
		int i_bitCounter = 1;
		int currentByte = 0;
		int currentByte2 = 0;
		boolean isFirstHalf = true;
		boolean is0 = true;
		short num = 0;
		int count = 0;

		int index = i+1;

		while (index < length) 
		{
			len++;
			
			if (i_bitCounter > 10) 
			{
				index=length;
				break;
			}
			num = theBytes[index];
			// While is0 is true the loop waits for a sample below lowThreshold, and otherwise for
			// one above highThreshold. Samples between the thresholds only lengthen the pulse.
			if (is0) 
			{
				if (num < lowThreshold) 
				{
					count = 0;
					is0 = false;
					// A short pulse fills one slot.
					if (len > minNum && len < maxNum) 
					{
						switch (i_bitCounter) 
						{
							case 0:
								// Start
							{
								bitStart = false;
							}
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
								count = 0;
								// After the last data bit, at least maxNum low samples among the
								// next maxNum + 2 mark the stop. index then jumps half that count
								// and the slot counter takes an extra step; for example, maxNum 6
								// with 7 low samples skips 3.
								for (j = 0; j < maxNum+2; j++) 
								{
									if (j + index < length && theBytes[j + index]<lowThreshold) 
									{
										count++;
									}
								}
								if (count >= maxNum) 
								{
									index += count / 2;
									bitStop = true;
									i_bitCounter++;
								}
								break;
							case 9:
								bitStop = true;
								break;
							default:
								break;
						}
						i_bitCounter++;
						len = 0;
					} 
					else 
					{
						switch (i_bitCounter) 
						{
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
								count = 0;
								for (j = 0; j < maxNum+2; j++) 
								{
									if (j + index < length && theBytes[j + index]<lowThreshold) 
									{
										count++;
									}
								}
								if (count >= maxNum) 
								{
									index += count / 2;
									bitStop = true;
									i_bitCounter ++;
								}
								break;
							case 8:
								bit128 = false;
								// Stop Wave
								bitStop = true;
								break;
							default:
								index = length;
								break;
						}
						// A long pulse fills two slots; a slot value not listed ends decoding by
						// moving index to the end.
						i_bitCounter += 2;
						len = 0;
					}
					// With both markers seen, the flags make one 4-bit half and everything resets
					// for the next half; is0 is set false, so the next pulse ends on a sample
					// above highThreshold.
					if (bitStart && bitStop) 
					{
						if (isFirstHalf == true) 
						{
							// high nibble
							currentByte = 0;
							isFirstHalf = false;
							if (bit2) 
							{
								currentByte += 16;
							}
							if (bit8) 
							{
								currentByte += 32;
							}
							if (bit32) 
							{
								currentByte += 64;
							}
							if (bit128) 
							{
								currentByte += 128;
							}
							bitStart = false;
							bit2 = false;
							bit8 = false;
							bit32 = false;
							bit128 = false;
							bitStop = false;
							is0 = false;
							len = i_bitCounter = 0;
						} 
						else 
						{
							// low nibble
							isFirstHalf = true;
							currentByte2 = 0;
							if (bit2) 
							{
								currentByte2++;
							}
							if (bit8) 
							{
								currentByte2 =currentByte2 + 2;
							}
							if (bit32) 
							{
								currentByte2 =currentByte2 + 4;
							}
							if (bit128) 
							{
								currentByte2 =currentByte2+ 8;
							}
							
							// Adds the halves: bit2 and bit32 in the first half (16 + 64) and bit8
							// in the second (2) give 82. Sums of 128 and above become negative
							// bytes.
							byte temp = (byte) ((currentByte+currentByte2)&0xff);
							decodedBytes.add(temp);
							
							bitStart = false;
							bit2 = false;
							bit8 = false;
							bit32 = false;
							bit128 = false;
							bitStop = false;
							is0 = false;
							len = i_bitCounter = 0;
						}
					}
				}
			} 
			else 
			{
				if (num > highThreshold) 
				{
					is0 = true;
					// A short low pulse clears the matching flag at even slots, changes nothing at
					// odd slots, and marks the start at slot 0.
					if (len > minNum && len < maxNum) 
					{
						switch (i_bitCounter) 
						{
							case 0:
								// Start
								bitStart = true;
								break;
							case 1:
							case 3:
							case 5:
							case 7:
								break;
							case 2:
								bit2 = false;
								break;
							case 4:
								bit8 = false;
								break;
							case 6:
								bit32 = false;
								break;
							case 8:
								bit128 = false;
								break;
							default:
								index=length;
								break;
						}
						i_bitCounter++;
						len = 0;
					} 
					else 
					{
						switch (i_bitCounter) 
						{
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
								index = length;
								break;
						}
						i_bitCounter += 2;
						len = 0;
					}
				}
			}
			index++;
		}
		
		theBytes = null;
		
		// Copies the collected bytes out in order; an empty list gives null.
		int length1 = decodedBytes.size();
		if (length1 > 0)
		{
			byte[] bData = new byte[length1];
			for (i=0; i<length1; i++) bData[i] = decodedBytes.get(i);
			
			decodedBytes.clear();
			decodedBytes = null;

			return bData;
		}
		
		return null;
	}
	
	/**
	 * Same decoder with polarity reversed. It starts at the first sample below lowThreshold, and a
	 * pulse ends on a rise above highThreshold while is0 is true and on a drop below lowThreshold
	 * otherwise. The stop check counts high samples.
	 */
	private byte[] wavDataParser2S(short[] wavData, int length)
	{
		int i = 0, j = 0;
		short[] theBytes = new short[length];
		System.arraycopy(wavData, 0, theBytes, 0, length);

		// decoded bytes
		List<Byte> decodedBytes = new ArrayList<Byte>();

		//analyze data
		theBytes[length-1] = 0;
		for (i = 0; i < length; i++) 
		{
			if (theBytes[i]<lowThreshold)
				break;
		}
		i--;

		if (i>=length)return null;

		boolean bitStart = true,
		bit2 = false,
		bit8 = false,
		bit32 = false,
		bit128 = false, bitStop = false;
		int len = -1;
		int i_bitCounter = 1;
		int currentByte = 0;
		int currentByte2 = 0;
		boolean isFirstHalf = true;
		boolean is0 = true;
		short num = 0;
		int count = 0;

		int index = i+1;

		while (index < length) 
		{
			len++;
			
			if (i_bitCounter > 10) 
			{
				index=length;
				break;
			}
			num = theBytes[index];
			if (is0) 
			{
				if (num > highThreshold) 
				{
					count = 0;
					is0 = false;
					if (len > minNum && len < maxNum) 
					{
						switch (i_bitCounter) 
						{
							case 0:
								// Start
							{
								bitStart = false;
							}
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
								count = 0;
								for (j = 0; j < maxNum+2; j++) 
								{
									if (j + index < length && theBytes[j + index]>highThreshold) 
									{
										count++;
									}
								}
								if (count >= maxNum) 
								{
									index += count / 2;
									bitStop = true;
									i_bitCounter ++;
								}
								break;
							case 9:
								bitStop = true;
								break;
							default:
								break;
						}
						i_bitCounter++;
						len = 0;
					} 
					else 
					{
						switch (i_bitCounter) 
						{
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
								count = 0;
								for (j = 0; j < maxNum+2; j++) 
								{
									if (j + index < length && theBytes[j + index]>highThreshold) 
									{
										count++;
									}
								}
								if (count >= maxNum) 
								{
									index += count / 2;
									bitStop = true;
									i_bitCounter ++;
								}
								break;
							case 8:
								bit128 = false;
								// Stop Wave
								bitStop = true;
								break;
							default:
								index = length;
								break;
						}
						i_bitCounter += 2;
						len = 0;
					}
					if (bitStart && bitStop) 
					{
						if (isFirstHalf == true) 
						{
							// high nibble
							currentByte = 0;
							isFirstHalf = false;
							if (bit2) 
							{
								currentByte += 16;
							}
							if (bit8) 
							{
								currentByte += 32;
							}
							if (bit32) 
							{
								currentByte += 64;
							}
							if (bit128) 
							{
								currentByte += 128;
							}
							bitStart = false;
							bit2 = false;
							bit8 = false;
							bit32 = false;
							bit128 = false;
							bitStop = false;
							is0 = false;
							len = i_bitCounter = 0;
						} 
						else 
						{
							// low nibble
							isFirstHalf = true;
							currentByte2 = 0;
							if (bit2) 
							{
								currentByte2++;
							}
							if (bit8) 
							{
								currentByte2 =currentByte2 + 2;
							}
							if (bit32) 
							{
								currentByte2 =currentByte2 + 4;
							}
							if (bit128) 
							{
								currentByte2 =currentByte2+ 8;
							}
							
							byte temp = (byte)((currentByte+currentByte2)&0xff);
							decodedBytes.add(temp);
							
							bitStart = false;
							bit2 = false;
							bit8 = false;
							bit32 = false;
							bit128 = false;
							bitStop = false;
							is0 = false;
							len = i_bitCounter = 0;
						}
					}
				}
			} 
			else 
			{
				if (num < lowThreshold) 
				{
					is0 = true;
					if (len > minNum && len < maxNum) 
					{
						switch (i_bitCounter) 
						{
							case 0:
								// Start
								bitStart = true;
								break;
							case 1:
							case 3:
							case 5:
							case 7:
								break;
							case 2:
								bit2 = false;
								break;
							case 4:
								bit8 = false;
								break;
							case 6:
								bit32 = false;
								break;
							case 8:
								bit128 = false;
								break;
							default:
								index=length;
								break;
						}
						i_bitCounter++;
						len = 0;
					} 
					else 
					{
						switch (i_bitCounter) 
						{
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
								index = length;
								break;
						}
						i_bitCounter += 2;
						len = 0;
					}
				}
			}
			index++;
		}
		
		theBytes = null;
		
		int length1 = decodedBytes.size();
		if (length1 > 0)
		{
			byte[] bData = new byte[length1];
			for (i=0; i<length1; i++) bData[i] = decodedBytes.get(i);
			decodedBytes.clear();
			decodedBytes = null;

			return bData;
		}
		
		return null;

	}
	
	/**
	 * Entry point for one buffer: it extracts a stretch and decodes it when it has more than 50
	 * samples; shorter stretches are dropped.
	 */
	public void wavDataParser(short[] wavData, int length)
	{
		short[] wavValidateData = wavSearchData(wavData, length);
		if (wavValidateData != null && wavValidateData.length > 50)
		{
			wavgetDataFromWaveParser(wavValidateData, wavValidateData.length, true);
			
			wavValidateData = null;
		}
	}

	/**
	 * Finds the preamble end, retrying once with a new amplitude base, and saves the samples when
	 * enabled. It then decodes what follows the preamble with the decoder chosen by the switch and
	 * passes any bytes to the helper.
	 */
	public void wavgetDataFromWaveParser(short[] wavData, int length, boolean bIntenal)
	{
		int preAmbleEndPnt = 0;
		byte[] res = null;
		short[] wavRealData = null;
		int realDataLen = 0;
		String strFileName = null;
		
		realDataLen = wavData.length;
		
		preAmbleEndPnt = wavPreAmbleProcess(wavData, realDataLen);
		if (-1 == preAmbleEndPnt)
		{
			//try a new device Apm_Base
			short newBase = wavAdjustDeviceApmBase(wavData, realDataLen);
			
			// Only a positive peak is used. Dividing it by 1.4 and adding 5 puts that peak just
			// inside the upper band: a peak of 1400 gives a base of 1005 and an upper bound of
			// 1407.
			if (newBase > 0)
			{
				double dbnewBase = newBase/1.4 + 5;

				// The new base stays set for later calls, whether or not the retry succeeds.
				setdevice_Apm_Base(dbnewBase);
				preAmbleEndPnt = wavPreAmbleProcess(wavData, realDataLen);
			}
		}
		
		// Saving happens before the preamble result is checked, so buffers that fail to decode are
		// saved too.
		if (_bSaveLog)
		{
			strFileName = writethedata(wavData, wavData.length, bIntenal);
		}
		
		_mReaderHelper.WriteLogIntoFile("preAmbleEndPnt is " + String.valueOf(preAmbleEndPnt) + ", total length is " + realDataLen + ", iParserSwithch is " + String.valueOf(iParserSwithch)+", file is " + strFileName);

		if (preAmbleEndPnt == -1)
			return;

		// real data starts after the preamble
		realDataLen = realDataLen - preAmbleEndPnt;
		// A preamble end at or past the buffer end leaves no samples, and nothing is decoded.
		if (realDataLen > 0)
		{
			wavRealData = new short[realDataLen];
			System.arraycopy(wavData, preAmbleEndPnt, wavRealData, 0, realDataLen);
		}

		if (wavRealData == null)
			return;

		// Switch values 0 and 1 pick the decoder; any other value leaves res null.
		if (iParserSwithch == 0)
		{
			res = wavDataParser2SUpDown(wavRealData, wavRealData.length);
		} 
		else if (iParserSwithch == 1) 
		{
			res = wavDataParser2S(wavRealData, wavRealData.length);
		}
		
		wavRealData = null;
		
		if (res != null && res.length > 0)
		{
			_mReaderHelper.ProcessCommandReturn(res);
		}
	
	}

	public void setFrequenceAudio(int num)
	{
		frequenceAudio = num;
	}
	/**
	 * Saves samples as a 16-bit mono WAV file in the log directory and returns the file name
	 * without its directory, even when opening or writing fails. The header goes first, the
	 * samples follow, and then the size and rate fields are written again by seeking back.
	 */
	private String writethedata(short[] data, int adLen, boolean bIntenal)
	{
		RandomAccessFile fisWriter = null;

		// Old files are pruned first, so each save also deletes files named for earlier minutes.
		deleteOldLogFiles();
		Calendar c = Calendar.getInstance();
		int mDay = 0;
		int mHour = 0;
		int mMinute = 0;
		int second = 0;
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		second = c.get(Calendar.SECOND);
		
		// The name joins day, hour, minute and second, each zero-padded to two digits, then
		// frequenceAudio and the running index.
		String strFileN = String.format("OOPCM_%02d_%02d_%02d_%02d_%d_%d.wav", mDay, mHour, mMinute, second, frequenceAudio, waveFileIndex);
		_mReaderHelper.WriteLogIntoFile("FileName=" + strFileN);
		waveFileIndex++;

		// After index 1000 has been used, the index restarts at 0.
		if (waveFileIndex > 1000)
		{
			waveFileIndex = 0;
		}

		// Stretches flushed from stored pieces (bIntenal false) get the X_ prefix.
		String strFileName = null;
		if (bIntenal) 
			strFileName = _strSaveLogFilePath + File.separator + strFileN;
		else
			strFileName = _strSaveLogFilePath + File.separator + "X_" + strFileN;
		
		try 
		{
			fisWriter = new RandomAccessFile(strFileName, "rw");
		} 
		catch (FileNotFoundException e2) 
		{
			e2.printStackTrace();
			return strFileN;
		}

		// 44-byte header; bytes 4, 24, 28 and 40 are overwritten after the samples are written.
		byte[] wavHeader = new byte[44];

		wavHeader[0] = 0x52;  // 'R'
		wavHeader[1] = 0x49;  // 'I'
		wavHeader[2] = 0x46;  // 'F'
		wavHeader[3] = 0x46;  // 'F'		
		wavHeader[4] = 0x30;
		wavHeader[8] = 0x57;  // 'W'
		wavHeader[9] = 0x41;  // 'A'
		wavHeader[10] = 0x56; // 'V'
		wavHeader[11] = 0x45; // 'E'
		wavHeader[12] = 0x66; // 'f'
		wavHeader[13] = 0x6d; // 'm'
		wavHeader[14] = 0x74; // 't'
		wavHeader[15] = 0x20; // ' '
		wavHeader[16] = 0x10;
		// PCM, mono
		wavHeader[20] = 1;
		wavHeader[22] = 1;
		wavHeader[24] = (byte)0x80;
		wavHeader[25] = (byte)0xbb;
		wavHeader[29] = 0x77;
		wavHeader[30] = 0x1;
		wavHeader[32] = 0x2;
		wavHeader[34] = 0x10;
		wavHeader[36] = 0x64; // 'd'
		wavHeader[37] = 0x61; // 'a'
		wavHeader[38] = 0x74; // 't'
		wavHeader[39] = 0x61; // 'a'

		try 
		{
			fisWriter.write(wavHeader);
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
			return strFileN;
		}

		// Each sample is stored little-endian, low byte first: -2 becomes 0xFE, 0xFF.
		byte[] realBuffer = new byte[adLen * 2];
		for (int i = 0; i < adLen; i++) 
		{
			realBuffer[i * 2] = (byte) (data[i] & 0xFF);
			realBuffer[i * 2 + 1] = (byte) ((data[i] >> 8) & 0xFF);
		}

		int dataBlock = adLen*2;
		try 
		{
			fisWriter.write(realBuffer);
			realBuffer = null;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			realBuffer=null;
			return strFileN;
		}
		try 
		{
			// Waits 10 ms after writing the samples before updating the header.
			Thread.sleep(10);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
			// Restores the thread's interrupt status, which catching the exception cleared.
			Thread.currentThread().interrupt();
		}
		try 
		{
			// seek to the RIFF chunk size in the WAV header
			int wavelength = 0;
			fisWriter.seek(4);
			// The RIFF size is the file length minus 8: 1000 samples give 2000 data bytes and 2000
			// + 44 - 8 = 2036.
			wavelength = dataBlock + wavHeader.length - 8;

			byte[] byteWaveLength = new byte[4];

			byteWaveLength[0] = (byte) (wavelength & 0xff);
			byteWaveLength[1] = (byte) ((wavelength >> 8) & 0xff);
			byteWaveLength[2] = (byte) ((wavelength >> 16) & 0xff);
			byteWaveLength[3] = (byte) ((wavelength >> 24) & 0xff);
			fisWriter.write(byteWaveLength);

			// move channel pointer to sample rate and write channel sample
			// rate;
			fisWriter.seek(24);

			byteWaveLength[0] = (byte) (frequenceAudio & 0xff);
			byteWaveLength[1] = (byte) ((frequenceAudio >> 8) & 0xff);
			byteWaveLength[2] = (byte) ((frequenceAudio >> 16) & 0xff);
			byteWaveLength[3] = (byte) ((frequenceAudio >> 24) & 0xff);
			fisWriter.write(byteWaveLength);


			// One channel of 2-byte samples, so bytes per second are twice the rate: 32000 gives
			// 64000.
			int byteRate = frequenceAudio * 2;
			fisWriter.seek(28);
			byteWaveLength[0] = (byte) (byteRate & 0xff);
			byteWaveLength[1] = (byte) ((byteRate >> 8) & 0xff);
			byteWaveLength[2] = (byte) ((byteRate >> 16) & 0xff);
			byteWaveLength[3] = (byte) ((byteRate >> 24) & 0xff);
			fisWriter.write(byteWaveLength);

			// move channel pointer to data chunk size
			fisWriter.seek(40);
			
			
			// The data size is the sample byte count, 2000 for 1000 samples.
			byteWaveLength[0] = (byte) (dataBlock & 0xff);
			byteWaveLength[1] = (byte) ((dataBlock >> 8) & 0xff);
			byteWaveLength[2] = (byte) ((dataBlock >> 16) & 0xff);
			byteWaveLength[3] = (byte) ((dataBlock >> 24) & 0xff);
			fisWriter.write(byteWaveLength);

			fisWriter.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return strFileN;
		}

		return strFileN;
	}

	/**
	 * Receives log lines and decoded bytes. The parse path calls it without a null check, so
	 * setMsgReceiver must be called first.
	 */
	private UniMagSDKToolsHelper _mReaderHelper = null;
	public void setMsgReceiver(UniMagSDKToolsHelper mr)
	{
		_mReaderHelper = mr;
	}

	public void setSaveLogFilePath(String strSLFP)
	{
		_strSaveLogFilePath = strSLFP;
	}

	/**
	 * Deletes every saved WAV file (names starting OOP or X_OOP) and every .txt file starting Log_
	 * in the log directory. It does nothing when the path is unset or is not a directory, and it
	 * prints any exception.
	 */
	public void deleteLogFiles()
	{
		File logDir = null;
		File[] loglists = null;
		
		if (_strSaveLogFilePath == null) return;
		try
		{
			logDir = new File(_strSaveLogFilePath);
			if (logDir.isDirectory())
			{
				loglists = logDir.listFiles(new FilenameFilter()
				{
					@Override
					public boolean accept(File dir, String name)
					{
						if ((name.endsWith(".wav") && name.startsWith("OOP")) ||
							(name.endsWith(".wav") && name.startsWith("X_OOP")) ||
							(name.endsWith(".txt") && name.startsWith("Log_")))
						{
							return true;
						}
						return false;
					}
				});
				
				for (int i=0; i<loglists.length; i++)
				{
					loglists[i].delete();
				}

				return;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes saved WAV files whose names sort below the current minute's prefix, ignoring case,
	 * and keeps those of the current minute. It does nothing when the path is unset or is not a
	 * directory.
	 */
	public void deleteOldLogFiles()
	{
		File logDir = null;
		File[] loglists = null;
		
		if (_strSaveLogFilePath == null) return;
		try
		{
			logDir = new File(_strSaveLogFilePath);
			if (logDir.isDirectory())
			{
				loglists = logDir.listFiles(new FilenameFilter()
				{
					@Override
					public boolean accept(File dir, String name)
					{
						// The clock is read for each name. At 13:05 on day 7 the prefix is
						// OOPCM_07_13_05, so OOPCM_07_13_04_59_... is deleted and
						// OOPCM_07_13_05_10_... is kept.
						Calendar c = Calendar.getInstance();
						int mDay = 0;
						int mHour = 0;
						int mMinute = 0;

						mDay = c.get(Calendar.DAY_OF_MONTH);
						mHour = c.get(Calendar.HOUR_OF_DAY);
						mMinute = c.get(Calendar.MINUTE);
						String OOPCMFileN = String.format("OOPCM_%02d_%02d_%02d",	mDay, mHour, mMinute);
						String XOOPCMFileN = String.format("X_OOPCM_%02d_%02d_%02d", mDay, mHour, mMinute);
						
						// The comparison is textual, against a zero-padded prefix built from the
						// current day, hour and minute. Names starting with X_ match only the
						// second clause.
						if ((name.startsWith("OOP") && name.compareToIgnoreCase(OOPCMFileN) < 0) ||
							(name.startsWith("X_OOP") && name.compareToIgnoreCase(XOOPCMFileN) < 0))
						{
							return true;
						}
						return false;
					}
				});
				
				for (int i=0; i<loglists.length; i++)
				{
					loglists[i].delete();
				}

				return;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reshapes a waveform into runs of ±30000. It takes slopes between neighbours, and at each
	 * turning point looks ahead for a further extreme and for a flat stretch to decide how many
	 * samples the current run covers. Each run is written with the sign opposite to its slope, and
	 * samples at run borders are moved when run lengths follow certain patterns. Output positions
	 * not reached stay 0.
	 */
	public short[] convertBBWave(short[] wavData, int length)
	{
		short[]convertWavData = null;
		try
		{
			int i = 0, j = 0, ii = 0;
			int evalStartingPnts = 4;
			int wave1PeakVal = 30000;
			int startPnt = 0; 
			int startPnt_value = 0;
			int ii_toleratedNum = 0;
			int ii_maxmin_index = 0;
			int ii_maxmin_value = 0;
			int evalPeakPnts = 5;
			int bitCounter = 1;
			int previous_bitCounter = 0;
			int[] delta = new int[length];
			float i_tolerance=0;
			int i_debit = 0;

			// preprocess: find the most negative of the first points
			for(ii=0; ii < evalStartingPnts; ii++)
			{
				// Starts at the most negative of the first four samples; if none is negative it
				// starts at 0.
				if (wavData[ii] < startPnt_value)
				{
					startPnt_value = wavData[ii];
					startPnt = ii;
				}
			}
			
			// delta[i] is the step from sample i to i + 1, made non-zero so a sign change can be
			// tested by a product.
			for(i = startPnt; i < length - startPnt - 1; i++)
			{
				delta[i] = wavData[i+1] - wavData[i];
				// flat step: keep the direction of the previous step; a flat first step falls
				if (delta[i]==0)
				{
					delta[i] = i > 0 && delta[i-1]>0 ? 1:-1;
				}

			}
			
			convertWavData = new short[length];
			i=0;j=0;evalPeakPnts = 5;
			bitCounter = 1;
			previous_bitCounter = 0;
			i_debit = 0;
			for(i = startPnt; i < length - startPnt - 1; i++)
			{
				// A product at or below zero means the slope changes sign, so sample i + 1 is a
				// turning point.
				if ((delta[i]*delta[i+1])<=0)
				{
					ii_maxmin_index = 0;
					ii_maxmin_value = 0;
					// dynamically change evalPeakPnts by the past value of bitCounter
					evalPeakPnts = (maxNum-1)*2 - bitCounter - i_debit;
					i_debit = 0;
					// Too near the end for the window, so the output built so far is returned.
					if (i +2+ evalPeakPnts>=length) return convertWavData;
					for(ii=1;ii<=evalPeakPnts;ii++)
					{
						// After a rise this finds the highest later sample above the turning
						// value, and after a fall the lowest below it; each must also pass the
						// best so far, which starts at 0. Its offset extends the run.
						if (delta[i] > 0)
						{
							if (wavData[i+1]<wavData[i+1+ii] && ii_maxmin_value <= wavData[i + 1 + ii])
							{
								ii_maxmin_value = wavData[i + 1 + ii];
								ii_maxmin_index = ii;
							}

						} 
						else 
						{
							if (wavData[i+1]>wavData[i+1+ii] && ii_maxmin_value >= wavData[i + 1 + ii])
							{
								ii_maxmin_value = wavData[i + 1 + ii];
								ii_maxmin_index = ii;
							}
						}
					}

					bitCounter = bitCounter+ii_maxmin_index;

					// The tolerance is 20% of the turning value in integer arithmetic, so 5000
					// gives 1000. Three or more samples that close after the extreme count as a
					// flat top and join the run.
					i_tolerance = Math.abs(wavData[i+1]*20/100);
					ii_toleratedNum = 0;
					for(ii = ii_maxmin_index+1; ii<= evalPeakPnts; ii++)
					{
						if (i + 1 + ii < length &&
							Math.abs(wavData[i + 1 +ii]-wavData[i+1]) < i_tolerance)
						{
							ii_toleratedNum=ii_toleratedNum+1;
						}
					}
					if (ii_toleratedNum >= 3)
					{
						bitCounter += ii_toleratedNum;
						ii_maxmin_index += ii_toleratedNum;
					}
					short tempApmBase=0;

					// A rising run is written as -30000 and a falling one as +30000.
					tempApmBase = (short) (delta[i] > 0 ? (wave1PeakVal * -1) : (wave1PeakVal * 1));
					for(ii=0; ii < bitCounter; ii++)
					{
						convertWavData[j + ii] = tempApmBase;
					}

					//Get boundary point between 0 and 1
					if (bitCounter != maxNum && bitCounter < 2*(maxNum-1))
					{
						// A run of minNum + 1 after a run of exactly maxNum takes back the last
						// sample of that earlier run.
						if ((bitCounter == minNum+1 || bitCounter >= 2*(maxNum-1)) && previous_bitCounter == maxNum) 
						{
							convertWavData[j-1] = tempApmBase;
						}
					}
					else if (previous_bitCounter == minNum+1)
					{
						// A run of maxNum, or of 2 * (maxNum - 1) or more, that follows a run of
						// minNum + 1 gives its own first sample the opposite sign.
						convertWavData[j] = (short) (tempApmBase*-1);
					}
					else
					{
						// shorten the next peak search window by one point
						i_debit=1;
					}

					previous_bitCounter = bitCounter;

					// The next run is written right after this one, and i skips the samples taken
					// in by the look-ahead.
					j += bitCounter;
					bitCounter = 1;
					i += ii_maxmin_index;
				} 
				else 
				{
					bitCounter = bitCounter + 1;
				}
			}

			return convertWavData;
		}
		finally
		{
			// Logs the output length on every exit when saving is enabled.
			if (_bSaveLog) 
			{
				_mReaderHelper.WriteLogIntoFile("Exiting Conversion. Converted Data Length is " + String.valueOf(convertWavData.length));
			}
			
		}
		
	}
}
