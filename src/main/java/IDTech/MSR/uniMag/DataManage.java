/*
 * Routes each decoded message by StateMachine.commandID, read once so that every branch sees the
 * same ID. A connect answer records the unit, then either sends the baud-rate command the first
 * time or reports the connection. An auto config answer only clears the ID, which is the signal
 * AutoConfigAdapter polls for.
 */
package IDTech.MSR.uniMag;

/**
 * Takes what WavParser decoded from the reader: the answer to the command that StateMachine names
 * (the connect probe, the baud-rate command, an app command), or, with no command pending, the
 * data of a swiped card.
 */
public class DataManage {

	/** The first byte of an answer: the reader did the command, or refused it. */
	static final byte ACK = 0x06;

	private UniMagReaderHelper myReaderHelper;
	private UniMagReaderMsg _cbMagReaderMsg;

	public DataManage(UniMagReaderHelper helper, UniMagReaderMsg _callback) {
		myReaderHelper = helper;
		_cbMagReaderMsg = _callback;
	}

	public void ProcessCommandResult(byte[] cmdData) {
		int cmdID = StateMachine.commandID;
		if (cmdID == CommandManage.CMD_CONNECT || cmdID == CommandManage.CMD_AUTO_CONFIG) {
			// The probe's answer is ACK and the reader's unit code.
			if (cmdData.length < 2 || cmdData[0] != ACK) {
				return;
			}
			StateMachine.uniMagUnit = cmdData[1];
			if (cmdID == CommandManage.CMD_AUTO_CONFIG) {
				StateMachine.commandID = 0;
				return;
			}
			StateMachine.connectedState = true;
			if (!StateMachine.isTriedSetBaudRate) {
				myReaderHelper.sendCommandSetBaudRate();
			} else {
				myReaderHelper.setConnected();
			}
		} else if (cmdID == CommandManage.CMD_SET_BAUD_RATE) {
			// Whether the reader refused or not, the connection is reported next; setBaudRateState
			// records which it was.
			StateMachine.setBaudRateState = cmdData[0] == ACK;
			myReaderHelper.cancelCommandSetBaudRate();
			myReaderHelper.setConnected();
		} else if (cmdID != 0) {
			// The helper's part comes first, so that the app may send its next command from the
			// callback.
			StateMachine.commandID = 0;
			myReaderHelper.ReceiveCommandReturn();
			_cbMagReaderMsg.onReceiveMsgCommandResult(cmdID, cmdData);
		} else if (StateMachine.isWaitingForSwipe && myReaderHelper.getIsToSwipeCard()) {
			myReaderHelper.setSwiptedOkCard();
			_cbMagReaderMsg.onReceiveMsgCardData(cmdData);
		}
	}
}
