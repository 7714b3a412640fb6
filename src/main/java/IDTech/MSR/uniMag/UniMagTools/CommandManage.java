/*
 * Sends the firmware tools' commands to the reader through the main package's CommandManage and
 * arms a timeout for each one. Every send powers up the jack with this object's WavParser as the
 * audio listener, plays the frame, and records the command id in the static commandID. DataManage
 * reads and clears that id when the answer arrives, and the scheduled timeout acts only while
 * commandID still holds its own id. setWaveParser, setReaderHelper and setConfigParams must run
 * before the first send, and cancelPowerupUnimag powers the jack down afterwards.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.StateMachine;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Sends the tools' commands through the headset jack of IDTech.MSR.uniMag.CommandManage, with the
 * tools' WavParser listening while they wait for an answer.
 */
public class CommandManage {

	static final int CMD_SET_BAUD_RATE = 1;
	static final int CMD_GET_VERSION = 2;
	static final int CMD_GET_CHALLENGE = 3;
	static final int CMD_ENTER_BOOTLOAD = 4;
	static final int CMD_DOWNLOAD_BLOCK = 6;
	static final int CMD_END_DOWNLOAD = 7;

	/**
	 * Three seconds per command, so a firmware update waits up to this long for each block.
	 */
	static final int COMMAND_TIMEOUT_MS = 3000;

	/** The tools' command that waits for the reader's answer; 0 when none does. */
	static volatile int commandID = 0;

	private UniMagSDKToolsHelper myToolsHelper = null;
	private WavParser myWavParser = null;
	private StructConfigParameters myConfigParams = null;
	private boolean bPowered = false;

	/**
	 * A single daemon thread runs the timeouts one after another and never keeps the process
	 * alive.
	 */
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "uniMagTools-timer");
		t.setDaemon(true);
		return t;
	});
	private ScheduledFuture<?> commandTimer = null;

	public CommandManage(UniMagReaderToolsMsg _callback, Context ctx) {
	}

	public void setWaveParser(WavParser wavParser) {
		myWavParser = wavParser;
	}

	public void setReaderHelper(UniMagSDKToolsHelper helper) {
		myToolsHelper = helper;
	}

	public void setConfigParams(StructConfigParameters params) {
		myConfigParams = params;
	}

	public void sendCommandSetBaudRate(boolean bSetTimer) {
		sendCommand(CMD_SET_BAUD_RATE, IDTech.MSR.uniMag.CommandManage.FRAME_SET_BAUD_RATE, bSetTimer);
	}

	public void sendCommandGetVersion(boolean bSetTimer) {
		sendCommand(CMD_GET_VERSION, IDTech.MSR.uniMag.CommandManage.FRAME_GET_VERSION, bSetTimer);
	}

	public void sendCommandGetChallenge(boolean bSetTimer) {
		sendCommand(CMD_GET_CHALLENGE, IDTech.MSR.uniMag.CommandManage.FRAME_GET_CHALLENGE, bSetTimer);
	}

	public void sendCommandEnterBootloadMode(String strHexChallenge, boolean bSetTimer) {
		sendCommand(CMD_ENTER_BOOTLOAD, IDTech.MSR.uniMag.CommandManage.FRAME_ENTER_BOOTLOAD + strHexChallenge
				+ IDTech.MSR.uniMag.CommandManage.FRAME_END, bSetTimer);
	}

	public void sendCommandDownloadBINBlock(String strHexBlock, boolean bSetTimer) {
		sendCommand(CMD_DOWNLOAD_BLOCK, strHexBlock, bSetTimer);
	}

	public void sendCommandEndDownloadBINBlock(String strHexCommand, boolean bSetTimer) {
		sendCommand(CMD_END_DOWNLOAD, strHexCommand, bSetTimer);
	}

	/**
	 * Plays the frame; the tools' DataManage takes the answer. No answer within COMMAND_TIMEOUT_MS:
	 * the helper's msgCommandTimeout with 303, and the jack goes back to the reader.
	 */
	private void sendCommand(int cmdID, String strFrame, boolean bSetTimer) {
		// Cancelling first matters because block downloads reuse one id: an older block's timeout
		// would otherwise see commandID equal to its own and fire for the newer block.
		cancelTimer();
		commandID = cmdID;
		byte channel = StateMachine.uniMagUnit == 4 ? myConfigParams.getShuttleChannel() : 0;
		// The bound method reference throws NullPointerException here if setWaveParser was not
		// called first.
		IDTech.MSR.uniMag.CommandManage.powerUp(myConfigParams, myWavParser::wavDataParser, channel);
		bPowered = true;
		IDTech.MSR.uniMag.CommandManage.playFrame(strFrame);
		if (bSetTimer) {
			commandTimer = timer.schedule(() -> {
				if (commandID == cmdID) {
					commandID = 0;
					myToolsHelper.ReceiveCommandReturn();
					// Firmware steps report under cmdFirmwareUpdate: an unanswered block (6) is
					// reported as 5 with 303, while an unanswered challenge command (3) is
					// reported as 3.
					myToolsHelper.msgCommandTimeout(cmdID >= CMD_ENTER_BOOTLOAD
							? UniMagSDKToolsMsgReceiver.cmdFirmwareUpdate : cmdID, 303);
				}
			}, COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		}
	}

	/** Ends the tools' hold on the jack, unless bKeepPower. */
	public void cancelPowerupUnimag(boolean bKeepPower) {
		// bPowered makes repeated calls power down only once.
		if (!bKeepPower && bPowered) {
			bPowered = false;
			IDTech.MSR.uniMag.CommandManage.powerDown();
		}
	}

	public void cancelSendCommand() {
		cancelTimer();
		commandID = 0;
	}

	public void cancelCommandSetBaudRate() {
		if (commandID == CMD_SET_BAUD_RATE) {
			cancelSendCommand();
		}
	}

	private void cancelTimer() {
		if (commandTimer != null) {
			commandTimer.cancel(false);
		}
	}
}
