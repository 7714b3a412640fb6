/*
 * Builds square-wave sample runs in a shared list and feeds the same signal to both the reader's
 * and the tools' WavParser, each on its own thread with identical settings. Each parser reports
 * decoded command returns through an overridden ProcessCommandReturn, tagged "reader:" or "tools:"
 * in hex. The tests check three things: that a preamble with nothing after it yields no answer,
 * that a full preamble followed by the acknowledgement yields 06 from both, and that pulses too
 * long for preamble bytes yield nothing. The helpers only append, so each signal must start from
 * an empty list.
 */
package IDTech.MSR.uniMag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import IDTech.MSR.uniMag.UniMagTools.UniMagSDKToolsHelper;

/** Both WavParsers, the reader's and the tools', on signals of the shipped configuration's shape. */
@RunWith(RobolectricTestRunner.class)
public class WavParserTest {

	private static final int[] PREAMBLE = { 1, 1, 0, 0, 1, 1, 0, 0, 1, 0 };
	private static final int[] STOP = { 1, 0, 1, 1, 0, 1, 0, 0, 1, 0 };

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * The helpers append here and parse reads it, so a second signal in one test needs clear()
	 * first.
	 */
	private final List<Short> samples = new ArrayList<Short>();

	/**
	 * A sign of 1, -1 or 0 gives +10000, -10000 or silence, well outside the ±2000 thresholds set
	 * in parse.
	 */
	private void level(int sign, int count) {
		for (int i = 0; i < count; i++) {
			samples.add((short) (sign * 10000));
		}
	}

	private void bits(int[] pattern) {
		for (int bit : pattern) {
			// Each slot is 5 samples, so a 10-slot byte is 50 samples. That lies within the 2 and
			// 8 given to setMin and setMax, while the second test's 20-sample pulses do not.
			level(bit == 1 ? 1 : -1, 5);
		}
	}

	/** The stop byte, a byte time low, the acknowledgement 06 (two frames of 10 slots), low, silence. */
	private void stopAndAck() {
		bits(STOP);
		level(-1, 55);
		bits(new int[] { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 });
		bits(new int[] { 0, 1, 0, 1, 1, 0, 1, 0, 0, 1 });
		level(-1, 10);
		level(0, 200);
	}

	/** What each parser hands on for the samples; fails when one is still searching after 5 s. */
	private List<String> parse() throws InterruptedException {
		short[] signal = new short[samples.size()];
		for (int i = 0; i < signal.length; i++) {
			signal[i] = samples.get(i);
		}
		// Both parser threads add to this list at once, so it must be a synchronized list, and the
		// order of their entries is not fixed.
		List<String> got = new Vector<String>();
		WavParser readerParser = new WavParser();
		readerParser.setMsgReceiver(new UniMagReaderHelper(new Events(), ctx) {
			@Override
			public void ProcessCommandReturn(byte[] cmdData) {
				got.add("reader:" + Common.getHexStringFromBytes(cmdData));
			}
		});
		IDTech.MSR.uniMag.UniMagTools.WavParser toolsParser = new IDTech.MSR.uniMag.UniMagTools.WavParser();
		toolsParser.setMsgReceiver(new UniMagSDKToolsHelper(new Events(), ctx) {
			@Override
			public void ProcessCommandReturn(byte[] cmdData) {
				got.add("tools:" + Common.getHexStringFromBytes(cmdData));
			}
		});
		// Both parsers take the same values, and device_Apm_Base matches the 10000 amplitude that
		// level writes.
		readerParser.set_Low((short) -2000);
		readerParser.set_High((short) 2000);
		readerParser.set__Low((short) -2000);
		readerParser.set__High((short) 2000);
		readerParser.sethighThreshold((short) 2000);
		readerParser.setlowThreshold((short) -2000);
		readerParser.setdevice_Apm_Base(10000);
		readerParser.setMin((short) 2);
		readerParser.setMax((short) 8);
		toolsParser.set_Low((short) -2000);
		toolsParser.set_High((short) 2000);
		toolsParser.set__Low((short) -2000);
		toolsParser.set__High((short) 2000);
		toolsParser.sethighThreshold((short) 2000);
		toolsParser.setlowThreshold((short) -2000);
		toolsParser.setdevice_Apm_Base(10000);
		toolsParser.setMin((short) 2);
		toolsParser.setMax((short) 8);
		// Each parser runs on its own thread because a call that never finds its preamble does not
		// return; joining with a timeout turns that into a failure instead of a hang.
		Thread[] parsers = { new Thread(() -> readerParser.wavDataParser(signal, signal.length)),
				new Thread(() -> toolsParser.wavDataParser(signal, signal.length)) };
		for (Thread parser : parsers) {
			// Daemon threads let the JVM exit even when a parser thread is still running after its
			// failed assertion.
			parser.setDaemon(true);
			parser.start();
		}
		for (Thread parser : parsers) {
			// The timeouts add up, so the worst case waits 5 s per parser, 10 s in all.
			parser.join(5000);
			assertFalse("still searching", parser.isAlive());
		}
		return got;
	}

	@Test
	public void preambleWhoseLastLowRunsOnEndsTheSearch() throws Exception {
		// The realignment after the last preamble byte finds that byte's start again.
		level(0, 200);
		for (int i = 0; i < 8; i++) {
			bits(PREAMBLE);
		}
		// The last preamble byte ends low; this 20-sample low with a 5-sample high after it makes
		// that low run on.
		level(-1, 20);
		level(1, 5);
		level(0, 200);
		assertEquals(Arrays.asList(), parse());
	}

	@Test
	public void answerIsDecodedOnlyAfterItsPreamble() throws Exception {
		level(0, 200);
		for (int i = 0; i < 8; i++) {
			bits(PREAMBLE);
		}
		stopAndAck();
		List<String> got = parse();
		// Sorting removes the order in which the two threads finished.
		got.sort(null);
		assertEquals(Arrays.asList("reader:06", "tools:06"), got);

		// Each window of these long pulses holds fewer than ten bits: no preamble byte.
		samples.clear();
		level(0, 200);
		// Twelve periods of 20 high and 20 low use the same amplitude as a preamble but four times
		// the slot length.
		for (int i = 0; i < 12; i++) {
			level(1, 20);
			level(-1, 20);
		}
		stopAndAck();
		assertEquals(Arrays.asList(), parse());
	}

	@Test
	public void squareWaveOfLeadingSilence() {
		short[] silence = new short[400];
		// For all-zero input, both converters return an array of the input's length, 400.
		assertEquals(400, new WavParser().convertBBWave(silence, silence.length).length);
		assertEquals(400, new IDTech.MSR.uniMag.UniMagTools.WavParser().convertBBWave(silence, silence.length).length);
	}
}
