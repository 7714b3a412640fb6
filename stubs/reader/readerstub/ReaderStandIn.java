/*
 * Stand-in for the magnetic-stripe card reader, a device: it sits on Robolectric's audio seams,
 * hears what the library plays on the audio output, answers the commands that it knows, and plays
 * its answers and a swiped card into the microphone input. Compiled for the tests and the example
 * only. See README.md for the frames and the signal.
 */
package readerstub;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

public class ReaderStandIn implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {

	/** The reader types that the stand-in can report, with their unit codes. */
	public enum Type {
		UM_2G_OR_PRO(1), UM_II(2), SHUTTLE(4);

		final int unitCode;

		Type(int unitCode) {
			this.unitCode = unitCode;
		}
	}

	private static final byte ACK = 0x06;
	private static final byte NAK = 0x15;
	private static final int BAUD_RATE = 9600;
	private static final int SAMPLES_PER_SLOT = 5;
	private static final int[] PREAMBLE_BITS = { 1, 1, 0, 0, 1, 1, 0, 0, 1, 0 };
	private static final int[] STOP_BITS = { 1, 0, 1, 1, 0, 1, 0, 0, 1, 0 };

	// What the reader is told to be.
	private volatile Type type = Type.UM_II;
	private volatile boolean plugged = false;
	private volatile boolean answering = true;
	private volatile boolean inverted = false;
	private volatile short amplitude = 10000;
	private volatile boolean skipChallenge = false;
	private volatile int refusedBlock = -1;

	// Its own state.
	private int encryption;
	private int errNotification;
	private int expDate;
	private int forceEncryption;
	private int prePAN;
	private int ksnCounter = 0;
	private final String serialNumber = "SN20261216";
	private final String version = "UniMag II stand-in V1.00";
	private byte[] challenge = null;
	private boolean bootloadMode = false;
	private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();

	// The serial line that the output plays: bits of the byte being read, the message so far.
	private long sampleIndex = 0;
	private long byteStart = -1;
	private long lastByteEnd = 0;
	private int lastLevel = 1;
	private final ByteArrayOutputStream message = new ByteArrayOutputStream();
	private final StringBuilder bits = new StringBuilder();

	// What the microphone hears next.
	private short[] pending = new short[0];
	private int pendingPos = 0;

	public ReaderStandIn() {
		setDefaults();
	}

	public void setType(Type type) { this.type = type; }
	public void setAnswering(boolean answering) { this.answering = answering; }
	/** Plays its signal upside down, as on a phone whose input inverts the wave. */
	public void setInverted(boolean inverted) { this.inverted = inverted; }
	public void setSkipChallenge(boolean skip) { this.skipChallenge = skip; }
	/** Refuses the firmware block of this number. */
	public void setRefusedBlock(int blockNum) { this.refusedBlock = blockNum; }
	/** The firmware bytes that the blocks brought. */
	public synchronized byte[] getFirmware() { return firmware.toByteArray(); }

	/** Hooks the stand-in to the audio and plugs it into the headset jack. */
	public void plugIn(Context ctx) {
		ShadowAudioTrack.addAudioDataListener(this);
		ShadowAudioRecord.setSource(this);
		plugged = true;
		sendPlug(ctx, 1);
	}

	public void unplug(Context ctx) {
		synchronized (this) {
			plugged = false;
			pendingPos = pending.length;
		}
		sendPlug(ctx, 0);
		ShadowAudioTrack.removeAudioDataListener(this);
	}

	private static void sendPlug(Context ctx, int state) {
		Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
		intent.putExtra("state", state);
		intent.putExtra("name", "readerstub");
		ctx.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Swipes a card whose track text is given: the reader plays its bytes. */
	public void swipe(String trackText) {
		play(trackText.getBytes(StandardCharsets.US_ASCII));
	}

	// ---------------------------------------------------------------- what the library plays

	@Override
	public synchronized void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
		int bitSamples = format.getSampleRate() / BAUD_RATE;
		int channels = format.getChannelCount();
		for (int i = 0; i + 2 * channels <= audioData.length; i += 2 * channels) {
			int loudest = 0;
			for (int c = 0; c < channels; c++) {
				short s = (short) ((audioData[i + 2 * c] & 0xFF) | (audioData[i + 2 * c + 1] << 8));
				loudest = Math.max(loudest, Math.abs(s));
			}
			int level = loudest > 8000 ? 1 : 0;
			hearSample(level, bitSamples);
			sampleIndex++;
		}
	}

	/** A serial receiver: 8N1 bytes, 1 being the tone; a quiet line of 20 bits ends a message. */
	private void hearSample(int level, int bitSamples) {
		if (byteStart < 0) {
			if (lastLevel == 1 && level == 0) {
				byteStart = sampleIndex;
				bits.setLength(0);
			} else if (level == 1 && message.size() > 0 && sampleIndex - lastByteEnd > 20 * bitSamples) {
				byte[] msg = message.toByteArray();
				message.reset();
				if (answering) {
					answer(msg);
				}
			}
		} else {
			long offset = sampleIndex - byteStart;
			if (offset % bitSamples == bitSamples / 2) {
				bits.append(level);
				if (bits.length() == 10) {
					if (bits.charAt(9) == '1') {
						int b = 0;
						for (int k = 8; k >= 1; k--) {
							b = (b << 1) | (bits.charAt(k) - '0');
						}
						message.write(b);
					}
					byteStart = -1;
					lastByteEnd = sampleIndex;
				}
			}
		}
		lastLevel = level;
	}

	private void answer(byte[] msg) {
		if (msg.length >= 3 && msg[0] == 0x02 && msg[msg.length - 1] == 0x03) {
			byte[] data = Arrays.copyOfRange(msg, 2, msg.length - 1);
			play(command((char) msg[1], data));
		} else if (msg.length >= 3 && msg[0] == 0x5A && msg[1] == (byte) 0x9A) {
			play(firmwareBlock(msg));
		}
	}

	private byte[] command(char letter, byte[] data) {
		switch (letter) {
		case 'P': return new byte[] { ACK, (byte) type.unitCode };
		case 'B': return new byte[] { ACK };
		case 'V': return ack(version.getBytes(StandardCharsets.US_ASCII));
		case 'S': return ack(new byte[] { (byte) encryption, (byte) errNotification, (byte) expDate, (byte) forceEncryption, (byte) prePAN });
		case 'D': setDefaults(); return new byte[] { ACK };
		case 'N': return ack(serialNumber.getBytes(StandardCharsets.US_ASCII));
		case 'K':
			ksnCounter++;
			return ack(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10,
					(byte) (0xE0 | ((ksnCounter >> 16) & 0x1F)), (byte) (ksnCounter >> 8), (byte) ksnCounter });
		case 'T': encryption = 1; return new byte[] { ACK };
		case 'A': encryption = 2; return new byte[] { ACK };
		case 'E': if (data.length == 1) { errNotification = data[0]; return new byte[] { ACK }; } break;
		case 'X': if (data.length == 1) { expDate = data[0]; return new byte[] { ACK }; } break;
		case 'F': if (data.length == 1) { forceEncryption = data[0]; return new byte[] { ACK }; } break;
		case 'R': if (data.length == 1 && data[0] >= 0 && data[0] <= 6) { prePAN = data[0]; return new byte[] { ACK }; } break;
		case 'C':
			if (skipChallenge) {
				challenge = null;
				return new byte[] { ACK };
			}
			challenge = new byte[8];
			new Random().nextBytes(challenge);
			return ack(challenge);
		case 'L':
			if (challenge != null && !Arrays.equals(challenge, data)) {
				break;
			}
			bootloadMode = true;
			synchronized (this) {
				firmware.reset();
			}
			return new byte[] { ACK };
		default:
			break;
		}
		return new byte[] { NAK };
	}

	private byte[] firmwareBlock(byte[] msg) {
		if (!bootloadMode) {
			return new byte[] { NAK };
		}
		if (msg.length == 3 && msg[2] == (byte) 0xEE) {
			bootloadMode = false;
			int crc = crc16(0xFFFF, getFirmware());
			return new byte[] { ACK, (byte) (crc >> 8), (byte) crc };
		}
		if (msg.length != 3 + 256 + 2 || (msg[2] & 0xFF) == refusedBlock) {
			return new byte[] { NAK };
		}
		byte[] block = Arrays.copyOfRange(msg, 3, 3 + 256);
		int crc = ((msg[259] & 0xFF) << 8) | (msg[260] & 0xFF);
		if (crc != crc16(0xFFFF, block)) {
			return new byte[] { NAK };
		}
		synchronized (this) {
			firmware.write(block, 0, block.length);
		}
		return new byte[] { ACK };
	}

	private void setDefaults() {
		encryption = 1;
		errNotification = 1;
		expDate = 0;
		forceEncryption = 0;
		prePAN = 4;
	}

	private static byte[] ack(byte[] data) {
		byte[] answer = new byte[data.length + 1];
		answer[0] = ACK;
		System.arraycopy(data, 0, answer, 1, data.length);
		return answer;
	}

	/** CRC-CCITT, polynomial 0x1021, bit by bit. */
	private static int crc16(int crc, byte[] data) {
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
			}
		}
		return crc;
	}

	// ---------------------------------------------------------------- what the microphone hears

	/**
	 * The reader's signal: silence, 8 preamble bytes, the stop byte, one byte time low, then each
	 * byte as two frames (high nibble first) of 10 slots, then low and silence.
	 */
	private void play(byte[] data) {
		ShortSink out = new ShortSink();
		out.level(0, 200);
		for (int i = 0; i < 8; i++) {
			out.bits(PREAMBLE_BITS);
		}
		out.bits(STOP_BITS);
		out.level(-1, 11 * SAMPLES_PER_SLOT);
		for (byte b : data) {
			out.frame((b >> 4) & 0x0F);
			out.frame(b & 0x0F);
		}
		out.level(-1, 2 * SAMPLES_PER_SLOT);
		out.level(0, 200);
		queue(out.toArray());
	}

	private final class ShortSink {
		private short[] samples = new short[4096];
		private int size = 0;

		void level(int sign, int count) {
			for (int i = 0; i < count; i++) {
				if (size == samples.length) {
					samples = Arrays.copyOf(samples, size * 2);
				}
				samples[size++] = (short) (sign * (inverted ? -amplitude : amplitude));
			}
		}

		void bits(int[] pattern) {
			for (int bit : pattern) {
				level(bit == 1 ? 1 : -1, SAMPLES_PER_SLOT);
			}
		}

		/**
		 * Slot 0 low, slot 2k the nibble's bit k-1, each odd slot the opposite of the slot before it,
		 * slot 9 the opposite of slot 8.
		 */
		void frame(int nibble) {
			int[] slots = new int[10];
			slots[0] = 0;
			for (int k = 1; k <= 4; k++) {
				slots[2 * k - 1] = 1 - slots[2 * k - 2];
				slots[2 * k] = (nibble >> (k - 1)) & 1;
			}
			slots[9] = 1 - slots[8];
			bits(slots);
		}

		short[] toArray() {
			return Arrays.copyOf(samples, size);
		}
	}

	private synchronized void queue(short[] signal) {
		if (!plugged) {
			return;
		}
		short[] joined = Arrays.copyOf(Arrays.copyOfRange(pending, pendingPos, pending.length),
				pending.length - pendingPos + signal.length);
		System.arraycopy(signal, 0, joined, pending.length - pendingPos, signal.length);
		pending = joined;
		pendingPos = 0;
	}

	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (this) {
			int n = Math.min(sizeInShorts, pending.length - pendingPos);
			System.arraycopy(pending, pendingPos, audioData, offsetInShorts, n);
			Arrays.fill(audioData, offsetInShorts + n, offsetInShorts + sizeInShorts, (short) 0);
			pendingPos += n;
			return sizeInShorts;
		}
	}
}
