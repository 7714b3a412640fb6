/*
 * Interprets each answer for the tools' pending command and moves the firmware flow to its next
 * step. An accepted baud rate leads to the challenge, bootload entry leads to the blocks, and each
 * block leads to the next block or to the end command. The end command's CRC decides the final
 * result, and answers that arrive with no pending command are dropped.
 */
package IDTech.MSR.uniMag.UniMagTools;

import java.util.Arrays;

/**
 * Takes the reader's answers to the tools' commands and drives UniMagSDKToolsHelper's next step.
 */
public class DataManage {

	private static final byte ACK = 0x06;

	private UniMagSDKToolsHelper myToolsHelper;
	private UniMagReaderToolsMsg _cbMagReaderMsg;

	public DataManage(UniMagSDKToolsHelper helper, UniMagReaderToolsMsg _callback) {
		myToolsHelper = helper;
		_cbMagReaderMsg = _callback;
	}

	public void ProcessCommandResult(byte[] cmdData) {
		int cmdID = CommandManage.commandID;
		if (cmdID == 0) {
			return;
		}
		// Clearing the id first turns the pending timeout task into a no-op, so one command never
		// gets both an answer and a timeout.
		CommandManage.commandID = 0;
		// cmdData must hold at least the status byte. A refused get-version reports nothing to the
		// app, while a refused baud rate or challenge reports 202.
		if (cmdData[0] != ACK) {
			myToolsHelper.ReceiveCommandReturn();
			if (cmdID >= CommandManage.CMD_ENTER_BOOTLOAD) {
				myToolsHelper.setCommandFailedResult(UniMagSDKToolsMsgReceiver.cmdFirmwareUpdate, 302);
				myToolsHelper.msgCommandTimeout(UniMagSDKToolsMsgReceiver.cmdFirmwareUpdate, 302);
			} else if (cmdID != CommandManage.CMD_GET_VERSION) {
				_cbMagReaderMsg.onReceiveMsgChallengeResult(202, null);
			}
			return;
		}
		switch (cmdID) {
		case CommandManage.CMD_SET_BAUD_RATE:
			myToolsHelper.sendCommandGetChallenge();
			break;
		case CommandManage.CMD_GET_CHALLENGE:
			// ACK and 8 challenge bytes, or ACK alone when the reader skips the challenge.
			// The helper's part comes first, so that the app may go on from the callback.
			myToolsHelper.ReceiveCommandReturn();
			if (cmdData.length == 9) {
				myToolsHelper.setChallengeResult(201);
				_cbMagReaderMsg.onReceiveMsgChallengeResult(201, Arrays.copyOfRange(cmdData, 1, 9));
			} else {
				myToolsHelper.setChallengeResult(205);
				_cbMagReaderMsg.onReceiveMsgChallengeResult(205, null);
			}
			break;
		case CommandManage.CMD_ENTER_BOOTLOAD:
			myToolsHelper.sendBlocks();
			break;
		case CommandManage.CMD_DOWNLOAD_BLOCK:
			if (myToolsHelper.isFinishedBlockDownload()) {
				myToolsHelper.sendCommandEndDownloadBINBlock();
			} else {
				myToolsHelper.sendCommandDownloadNextBINBlock(myToolsHelper.getCurrentBlockNum() + 1);
			}
			break;
		case CommandManage.CMD_END_DOWNLOAD:
			// ACK and the reader's CRC of all blocks, high byte first.
			int crc = cmdData.length < 3 ? -1 : ((cmdData[1] & 0xFF) << 8) | (cmdData[2] & 0xFF);
			myToolsHelper.ReceiveCommandReturn();
			// For an answer 06 12 34 the CRC is 0x1234 = 4660; an answer shorter than three bytes
			// gives -1.
			_cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(crc == myToolsHelper.getCRCFromBinFile(null) ? 301 : 304);
			break;
		default:
			myToolsHelper.ReceiveCommandReturn();
			break;
		}
	}
}
