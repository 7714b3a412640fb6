/*
 * Tests candidate parameter sets until one gets an answer from the reader. ConfigSearch walks the
 * candidates and calls tryConfig for each one. tryConfig makes the candidate the jack's parameters
 * and listener, sends the connect frame, and polls StateMachine.commandID, which DataManage clears
 * to 0 when the probe's answer arrives. mySearch marks a running search and blocks a second start
 * until stopAutoConfig or setThreadStoped clears it.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;

import com.idtechproducts.unimag.autoconfig.AutoConfigClient;
import com.idtechproducts.unimag.autoconfig.ConfigParameter;
import com.idtechproducts.unimag.autoconfig.ConfigSearch;

/**
 * Runs the auto config search against the plugged-in reader: each candidate set goes to a new
 * WavParser and to the headset jack, the reader is probed, and the set works when its answer is
 * decoded in time.
 */
public class AutoConfigAdapter {

	static final int POWER_UP_MS = 200;
	static final int PROBE_WAIT_MS = 800;

	private UniMagReaderHelper myReaderHelper;
	private AutoConfigClient myClient;
	/**
	 * Volatile because the search thread and the callers of stop and start read and clear it from
	 * different threads.
	 */
	private volatile ConfigSearch mySearch = null;

	public AutoConfigAdapter(UniMagReaderHelper helper, Context ctx, AutoConfigClient client) {
		myReaderHelper = helper;
		myClient = client;
	}

	/** Starts the search in its own thread; false while one still runs. */
	public boolean startAutoConfig(boolean enableOverwriteResult) {
		if (mySearch != null) {
			return false;
		}
		mySearch = new ConfigSearch(myClient, this::tryConfig);
		return mySearch.start();
	}

	public void stopAutoConfig() {
		if (mySearch != null) {
			mySearch.stop();
		}
		mySearch = null;
		// Powers the jack down even when no search was running.
		CommandManage.powerDown();
	}

	public void setThreadStoped() {
		mySearch = null;
	}

	private boolean tryConfig(ConfigParameter candidate) throws InterruptedException {
		StructConfigParameters params = new StructConfigParameters();
		params.setFrequenceInput(candidate.getInputFrequency());
		params.setFrequenceOutput(candidate.getOutputFrequency());
		params.setBaudRate(candidate.getBaudRate());
		params.setRecordBufferSize(candidate.getAudioRecordBufferSize());
		params.setRecordReadBufferSize(candidate.getReadBufferSize());

		WavParser parser = new WavParser();
		parser.setMsgReceiver(myReaderHelper);
		parser.setFrequenceAudio(candidate.getInputFrequency());
		parser.setSampleRate(candidate.getInputFrequency());
		parser.setParserSwitch(candidate.getInputWaveDirection());
		parser.set_Low(candidate.getStartLowThreshold());
		parser.set_High(candidate.getStartHighThreshold());
		parser.set__Low(candidate.getEndLowThreshold());
		parser.set__High(candidate.getEndHighThreshold());
		parser.sethighThreshold(candidate.getDataHighThreshold());
		parser.setlowThreshold(candidate.getDataLowThreshold());
		parser.setdevice_Apm_Base(candidate.getAmplitudeBase());
		parser.setMin(candidate.getMinSampleCount());
		parser.setMax(candidate.getMaxSampleCount());
		parser.setBaudRate(candidate.getBaudRate());
		parser.setPreAmbleFactor(candidate.getPreambleFactor());

		// Each candidate powers the reader anew.
		Thread.sleep(POWER_UP_MS);
		// Set before powerUp so that an answer decoded right away is already matched to auto
		// config by DataManage.
		StateMachine.commandID = CommandManage.CMD_AUTO_CONFIG;
		CommandManage.powerUp(params, parser::wavDataParser, (byte) 0);
		CommandManage.playFrame(CommandManage.FRAME_CONNECT);
		long end = System.currentTimeMillis() + PROBE_WAIT_MS;
		// Polls every 20 ms for up to PROBE_WAIT_MS; the loop also ends if anything else changes
		// the command ID.
		while (StateMachine.commandID == CommandManage.CMD_AUTO_CONFIG && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Only DataManage's reset to 0 counts as success, and the reader is left powered with this
		// candidate.
		if (StateMachine.commandID == 0) {
			return true;
		}
		// On failure the ID is cleared and the power cut, so a late answer is not matched to auto
		// config and pending frames are dropped before the next candidate.
		StateMachine.commandID = 0;
		CommandManage.powerDown();
		return false;
	}
}
