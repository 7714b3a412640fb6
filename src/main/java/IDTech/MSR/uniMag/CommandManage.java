/*
 * Two layers share one StateMachine.commandID. The instance methods set that ID, make sure this
 * reader's parser holds the jack, queue a frame and arm a one-shot timeout on a single timer
 * thread; DataManage then matches the decoded answer against the ID. The static part keeps one
 * output thread and one recording thread alive while bPowered is true. powerUp swaps the
 * parameters and the listener in place, and powerDown lets both threads stop at their next turn.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.ObjIntConsumer;

/**
 * Sends the reader's commands and waits for its answers.
 *
 * The headset jack is one for all: its static part powers the reader with a tone on the audio
 * output, plays the command frames on that tone, and hands each buffer recorded from the mic to the
 * WavParser of whoever powered it last (this class, the tools' CommandManage or AutoConfigAdapter).
 * A frame is played as 8N1 serial bytes at the configuration's baud rate: a bit lasts
 * FrequenceOutput/BaudRate samples, 1 is the tone (samples alternating +A and -A), 0 is silence;
 * the idle line is the tone.
 */
public class CommandManage {

	// The frames of the commands, as hex text: STX (02), a command letter, its data, ETX (03).
	// The firmware blocks (5A 9A ...) are built by UniMagSDKToolsHelper.
	static final String FRAME_CONNECT = "025003";
	public static final String FRAME_SET_BAUD_RATE = "024203";
	public static final String FRAME_GET_VERSION = "025603";
	public static final String FRAME_GET_CHALLENGE = "024303";
	public static final String FRAME_ENTER_BOOTLOAD = "024C";
	static final String FRAME_GET_SETTINGS = "025303";
	static final String FRAME_DEFAULT_SETTINGS = "024403";
	static final String FRAME_GET_SERIAL_NUMBER = "024E03";
	static final String FRAME_GET_NEXT_KSN = "024B03";
	static final String FRAME_TDES = "025403";
	static final String FRAME_AES = "024103";
	/**
	 * These four lack ETX; the send methods below append 00 or 01, or the pre-PAN byte, and then
	 * FRAME_END.
	 */
	static final String FRAME_ERR_NOTIFICATION = "0245";
	static final String FRAME_EXP_DATE = "0258";
	static final String FRAME_FORCE_ENCRYPTION = "0246";
	static final String FRAME_PRE_PAN = "0252";
	public static final String FRAME_END = "03";

	/** StateMachine.commandID of the library's own commands; the app's are in UniMagReaderMsg. */
	static final int CMD_CONNECT = 100;
	static final int CMD_SET_BAUD_RATE = 101;
	static final int CMD_AUTO_CONFIG = 102;

	static final int CONNECT_TIMEOUT_MS = 3000;
	static final int COMMAND_TIMEOUT_MS = 3000;

	private UniMagReaderMsg _cbMagReaderMsg;
	private WavParser myWavParser = null;
	private UniMagReaderHelper myReaderHelper = null;
	private StructConfigParameters myConfigParams = null;

	/**
	 * One daemon thread runs every timeout in turn and does not keep the process alive.
	 */
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "uniMag-timer");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Holds the one pending timeout of connectUnimag or sendCommand; each of them cancels it
	 * first, so a newer command replaces an older command's timeout.
	 */
	private ScheduledFuture<?> commandTimer = null;
	/**
	 * Kept separate so that a command sent while a swipe is awaited does not cancel the swipe
	 * timeout.
	 */
	private ScheduledFuture<?> swipeTimer = null;

	public CommandManage(UniMagReaderMsg _callback, Context ctx) {
		_cbMagReaderMsg = _callback;
	}

	public void setWaveParser(WavParser wavParser) {
		myWavParser = wavParser;
	}

	public void setReaderHelper(UniMagReaderHelper helper) {
		myReaderHelper = helper;
	}

	public void setConfigParams(StructConfigParameters params) {
		myConfigParams = params;
	}

	/**
	 * Powers the reader and probes it; its answer goes to DataManage. No answer within
	 * CONNECT_TIMEOUT_MS: a timeout message, and the power goes off.
	 */
	public void connectUnimag(boolean bSetTimer) {
		// The old timeout is cancelled first so that it cannot fire during the probe.
		cancelTimer();
		StateMachine.commandID = CMD_CONNECT;
		continuePowerup();
		playFrame(FRAME_CONNECT);
		if (bSetTimer) {
			// The check turns the timeout into a no-op once anything has replaced or cleared the
			// connect ID.
			commandTimer = timer.schedule(() -> {
				if (StateMachine.commandID == CMD_CONNECT) {
					cancelConnectUnimag(false);
					_cbMagReaderMsg.onReceiveMsgTimeout("No reader answered. Please plug the reader in again.");
				}
			}, CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		}
	}

	/** Ends a connect attempt; the power stays on only with bKeepPower. */
	public void cancelConnectUnimag(boolean bKeepPower) {
		if (StateMachine.commandID == CMD_CONNECT) {
			cancelTimer();
			StateMachine.commandID = 0;
		}
		if (!bKeepPower) {
			powerDown();
		}
	}

	/** Powers the reader again, with this reader's WavParser listening. */
	public void continuePowerup() {
		if (myConfigParams != null) {
			// Unit code 4 uses the helper's channel; any other unit gets 0, which powerUp plays on
			// both channels. With no configuration set, nothing is powered.
			byte channel = StateMachine.uniMagUnit == 4 ? myReaderHelper.getShuttleChannel() : 0;
			powerUp(myConfigParams, myWavParser::wavDataParser, channel);
		}
	}

	/**
	 * Arms the swipe timeout, and returns false only when no reader is connected. A second call
	 * restarts the timeout rather than adding a second one.
	 */
	public boolean StartSwipeCard(int nTimeoutSeconds) {
		if (!StateMachine.connectedState) {
			return false;
		}
		StopSwipeCard();
		StateMachine.isWaitingForSwipe = true;
		// Fires once after nTimeoutSeconds; the flag check keeps it silent when the wait has
		// already ended.
		swipeTimer = timer.schedule(() -> {
			if (StateMachine.isWaitingForSwipe) {
				StateMachine.isWaitingForSwipe = false;
				_cbMagReaderMsg.onReceiveMsgTimeout("No card was swiped in " + nTimeoutSeconds + " seconds.");
			}
		}, nTimeoutSeconds, TimeUnit.SECONDS);
		return true;
	}

	public void StopSwipeCard() {
		StateMachine.isWaitingForSwipe = false;
		if (swipeTimer != null) {
			swipeTimer.cancel(false);
		}
	}

	public boolean sendCommandSetBaudRate(boolean bSetTimer) {
		return sendCommand(CMD_SET_BAUD_RATE, FRAME_SET_BAUD_RATE, bSetTimer);
	}

	public boolean sendCommandTurnOnTDES(boolean bSetTimer) {
		return sendCommand(UniMagReaderMsg.cmdEnableTDES, FRAME_TDES, bSetTimer);
	}

	public boolean sendCommandTurnOnAES(boolean bSetTimer) {
		return sendCommand(UniMagReaderMsg.cmdEnableAES, FRAME_AES, bSetTimer);
	}

	public boolean sendCommandGetVersion(boolean bSetTimer) {
		return sendCommand(UniMagReaderMsg.cmdGetVersion, FRAME_GET_VERSION, bSetTimer);
	}

	public boolean sendCommandGetSetting(boolean bSetTimer) {
		return sendCommand(UniMagReaderMsg.cmdGetSettings, FRAME_GET_SETTINGS, bSetTimer);
	}

	public boolean sendCommandSetDefaultAll() {
		return sendCommand(UniMagReaderMsg.cmdDefaultGeneralSettings, FRAME_DEFAULT_SETTINGS, true);
	}

	public boolean sendCommandGetSerialNumber() {
		return sendCommand(UniMagReaderMsg.cmdGetSerialNumber, FRAME_GET_SERIAL_NUMBER, true);
	}

	public boolean sendCommandGetNextKSN() {
		return sendCommand(UniMagReaderMsg.cmdGetNextKSN, FRAME_GET_NEXT_KSN, true);
	}

	public boolean sendCommandDisplayErrorNotification(boolean bEnable) {
		// Example: true sends 0245 + 01 + 03 = 02450103 under cmdEnableErrNotification.
		return sendCommand(bEnable ? UniMagReaderMsg.cmdEnableErrNotification : UniMagReaderMsg.cmdDisableErrNotification,
				FRAME_ERR_NOTIFICATION + (bEnable ? "01" : "00") + FRAME_END, true);
	}

	public boolean sendCommandDisplayExpirationDate(boolean bEnable) {
		return sendCommand(bEnable ? UniMagReaderMsg.cmdEnableExpDate : UniMagReaderMsg.cmdDisableExpDate,
				FRAME_EXP_DATE + (bEnable ? "01" : "00") + FRAME_END, true);
	}

	public boolean sendCommandForceEncryption(boolean bEnable) {
		return sendCommand(bEnable ? UniMagReaderMsg.cmdEnableForceEncryption : UniMagReaderMsg.cmdDisableForceEncryption,
				FRAME_FORCE_ENCRYPTION + (bEnable ? "01" : "00") + FRAME_END, true);
	}

	/**
	 * Only the low byte of prePAN is sent: 6 gives 02520603, and 300 wraps to 0x2C, giving
	 * 02522C03.
	 */
	public boolean sendCommandSetPrePAN(int prePAN) {
		return sendCommand(UniMagReaderMsg.cmdSetPrePAN,
				FRAME_PRE_PAN + Common.getHexStringFromBytes(new byte[] { (byte) prePAN }) + FRAME_END, true);
	}

	/**
	 * Plays the frame to a connected reader; DataManage takes its answer. No answer within
	 * COMMAND_TIMEOUT_MS: a timeout message.
	 */
	private boolean sendCommand(int cmdID, String strFrame, boolean bSetTimer) {
		// Refused before the ID or the timer is touched when no reader is connected.
		if (!StateMachine.connectedState) {
			return false;
		}
		cancelTimer();
		// The ID is set before the frame is queued, so DataManage can match an answer that arrives
		// right away.
		StateMachine.commandID = cmdID;
		// Takes the jack back for this reader's parser in case another user powered it with its
		// own listener.
		continuePowerup();
		playFrame(strFrame);
		if (bSetTimer) {
			commandTimer = timer.schedule(() -> {
				if (StateMachine.commandID == cmdID) {
					StateMachine.commandID = 0;
					_cbMagReaderMsg.onReceiveMsgTimeout("The reader did not answer command " + cmdID + ".");
				}
			}, COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		}
		return true;
	}

	public void cancelSendCommand() {
		// Leaves the connect probe alone; only cancelConnectUnimag ends that.
		if (StateMachine.commandID != 0 && StateMachine.commandID != CMD_CONNECT) {
			cancelTimer();
			StateMachine.commandID = 0;
		}
	}

	public void cancelCommandSetBaudRate() {
		if (StateMachine.commandID == CMD_SET_BAUD_RATE) {
			cancelTimer();
			StateMachine.commandID = 0;
		}
	}

	public void cancelTimer() {
		if (commandTimer != null) {
			commandTimer.cancel(false);
		}
	}

	// ---------------------------------------------------------------------------------------
	// The headset jack, shared by everyone who talks to the reader.
	// ---------------------------------------------------------------------------------------

	private static final short TONE_AMPLITUDE = 30000;
	/**
	 * Guards every static field below except the queue, which is thread-safe by itself.
	 */
	private static final Object jackLock = new Object();
	private static boolean bPowered = false;
	private static Thread outputThread = null;
	private static Thread inputThread = null;
	private static StructConfigParameters jackParams = null;
	private static ObjIntConsumer<short[]> jackListener = null;
	private static byte jackChannel = 0;
	/**
	 * Frames wait here until playLoop takes one per turn.
	 */
	private static final LinkedBlockingQueue<byte[]> pendingFrames = new LinkedBlockingQueue<byte[]>();

	/**
	 * Starts (or keeps) the tone and the recording with these parameters; each recorded buffer goes
	 * to the listener. The channel 48 plays on the left channel only, 32 on the right only, any
	 * other value on both.
	 */
	public static void powerUp(StructConfigParameters params, ObjIntConsumer<short[]> listener, byte channel) {
		synchronized (jackLock) {
			jackParams = params;
			jackListener = listener;
			jackChannel = channel;
			bPowered = true;
			// A loop that has exited set its field to null, so powering up again starts a fresh
			// thread; a running loop just picks up the new fields on its next turn.
			if (outputThread == null) {
				outputThread = new Thread(CommandManage::playLoop, "uniMag-output");
				outputThread.start();
			}
			if (inputThread == null) {
				inputThread = new Thread(CommandManage::recordLoop, "uniMag-input");
				inputThread.start();
			}
		}
	}

	public static void powerDown() {
		synchronized (jackLock) {
			bPowered = false;
			// Dropping the queued frames keeps a stale command from being played at the next
			// power-up.
			pendingFrames.clear();
		}
	}

	/** Queues a frame, given as hex text, to be played on the tone. */
	public static void playFrame(String strHexFrame) {
		// A frame queued while the jack is off waits for the next powerUp, unless powerDown clears
		// it first.
		pendingFrames.add(Common.getBytesFromHexString(strHexFrame));
	}

	private static void playLoop() {
		AudioTrack track = null;
		try {
			while (true) {
				StructConfigParameters params;
				byte channel;
				synchronized (jackLock) {
					if (!bPowered) {
						outputThread = null;
						return;
					}
					params = jackParams;
					channel = jackChannel;
				}
				int rate = params.getFrequenceOutput();
				// The track is rebuilt only when the output rate changes; other parameter changes
				// take effect without a new track.
				if (track == null || track.getSampleRate() != rate) {
					if (track != null) {
						track.release();
					}
					// rate * 4 / 10 bytes is a tenth of a second of 16-bit stereo: 19200 bytes at
					// 48000 Hz.
					int size = Math.max(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO,
							AudioFormat.ENCODING_PCM_16BIT), rate * 4 / 10);
					track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_STEREO,
							AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
					track.play();
				}
				byte[] frame = pendingFrames.poll();
				// With no frame, the line idles on the tone for rate / 100 samples, which is 480
				// at 48000 Hz, or 10 ms. A frame uses rate / baud samples per bit, 5 at 48000 /
				// 9600.
				short[] samples = frame != null ? modulate(frame, rate / params.getBaudRate()) : modulate(new byte[0], rate / 100);
				byte[] pcm = new byte[samples.length * 4];
				for (int i = 0; i < samples.length; i++) {
					// Channel 32 silences the left side and 48 silences the right. Each sample is
					// written little-endian, left then right, 4 bytes a frame.
					short left = channel == 32 ? 0 : samples[i];
					short right = channel == 48 ? 0 : samples[i];
					pcm[4 * i] = (byte) left;
					pcm[4 * i + 1] = (byte) (left >> 8);
					pcm[4 * i + 2] = (byte) right;
					pcm[4 * i + 3] = (byte) (right >> 8);
				}
				track.write(pcm, 0, pcm.length);
				// Sleeps for about the length just written, 10 ms for an idle chunk, so the loop
				// keeps pace with playback; the minimum of 1 ms keeps it from spinning.
				Thread.sleep(Math.max(1, samples.length * 1000L / rate));
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			synchronized (jackLock) {
				if (outputThread == Thread.currentThread()) {
					outputThread = null;
				}
			}
			if (track != null) {
				track.release();
			}
		}
	}

	/**
	 * The samples of the frame's bytes as 8N1 serial bits of bitSamples samples each, followed by
	 * one bit of idle tone; an empty frame gives that idle tone alone.
	 */
	private static short[] modulate(byte[] frame, int bitSamples) {
		// Ten bits per byte plus one idle bit: the 3-byte FRAME_CONNECT at 5 samples a bit gives
		// (3 * 10 + 1) * 5 = 155 samples.
		short[] samples = new short[(frame.length * 10 + 1) * bitSamples];
		int n = 0;
		for (byte b : frame) {
			// Example for 0x50: (0x50 << 1) | 0x200 = 0x2A0, so bit 0 is 0, bits 1 to 8 hold 0x50,
			// and bit 9 is 1.
			int bits = ((b & 0xFF) << 1) | 0x200; // start bit 0, data bits LSB first, stop bit 1
			for (int bit = 0; bit < 10; bit++) {
				for (int i = 0; i < bitSamples; i++, n++) {
					// The sign follows the overall sample index n, so the tone keeps its phase
					// across bits and bytes; a 1 bit is a tone at half the sample rate.
					samples[n] = ((bits >> bit) & 1) == 0 ? 0 : (short) (n % 2 == 0 ? TONE_AMPLITUDE : -TONE_AMPLITUDE);
				}
			}
		}
		for (; n < samples.length; n++) {
			samples[n] = (short) (n % 2 == 0 ? TONE_AMPLITUDE : -TONE_AMPLITUDE);
		}
		return samples;
	}

	private static void recordLoop() {
		AudioRecord record = null;
		short[] buffer = null;
		try {
			while (true) {
				StructConfigParameters params;
				synchronized (jackLock) {
					if (!bPowered) {
						inputThread = null;
						return;
					}
					params = jackParams;
				}
				int rate = params.getFrequenceInput();
				if (record == null || record.getSampleRate() != rate) {
					if (record != null) {
						record.release();
					}
					// getRecordBufferSize counts 16-bit samples, hence the factor 2 to get bytes;
					// 0 leaves the platform minimum.
					int size = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT), params.getRecordBufferSize() * 2);
					record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, size);
					record.startRecording();
				}
				// Samples per read: the configured count, or else a tenth of a second, which is
				// 4800 at 48000 Hz.
				int size = params.getRecordReadBufferSize() > 0 ? params.getRecordReadBufferSize() : rate / 10;
				if (buffer == null || buffer.length != size) {
					buffer = new short[size];
				}
				// The next read reuses the same buffer, so a listener that keeps samples past its
				// call must copy them.
				int n = record.read(buffer, 0, size);
				if (n > 0) {
					// What was heard goes to whoever holds the jack now.
					ObjIntConsumer<short[]> listener;
					// The lock is held only to read the listener, so a slow parser never blocks
					// powerUp or powerDown.
					synchronized (jackLock) {
						listener = jackListener;
					}
					try {
						listener.accept(buffer, n);
					} catch (RuntimeException ex) {
						// A failing listener loses only that buffer, and the recording thread
						// keeps running.
						ex.printStackTrace();
					}
				} else {
					// A read of 0 or an error code backs off for 10 ms instead of spinning.
					Thread.sleep(10);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			synchronized (jackLock) {
				if (inputThread == Thread.currentThread()) {
					inputThread = null;
				}
			}
			if (record != null) {
				record.release();
			}
		}
	}
}
