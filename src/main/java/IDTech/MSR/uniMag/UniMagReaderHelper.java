/*
 * Connects a card reader attached through the headset jack to the app, and coordinates the helper
 * objects around it. The constructor wires WavParser, DataManage, CommandManage and
 * UniMagConfigHelper together, then runs initialize, which prepares logging, volume backups and
 * the intent filter. The usual order is: construct, registerListen, then load configuration with
 * reloadXMLFile or startAutoConfig, which sets bXMLInitializedOkay. After that, a HEADSET_PLUG
 * intent leads to toTryToConnect, then toConnect, then CommandManage.connectUnimag, and
 * setConnected reports the reader as connected. Commands are serialized by mCommandLock, which is
 * shared with the tool proxy. Static StateMachine fields carry the connection and command state
 * between these classes.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.idtechproducts.unimag.autoconfig.AutoConfigClient;
import com.idtechproducts.unimag.autoconfig.ConfigParameter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * This class will control the entire SDK flow. It joins all main modules together.
 *
 */
public class UniMagReaderHelper extends BroadcastReceiver implements AutoConfigClient {

	/**
	 * The parser gets this helper as its message receiver and is shared with CommandManage through
	 * setWaveParser, so both work on one parser instance.
	 */
	private WavParser myWavParser = null;
	/**
	 * Stays null until ReadConfig or copyConfigFromAutoResult fills it. toConnect,
	 * refreshWavParserConfigParams, getSupportStatus and getShuttleChannel dereference it without
	 * checking.
	 */
	private StructConfigParameters _myConfigParams = null;

	private UniMagReaderMsg _cbMagReaderMsg = null;

	private CommandManage _mCmdManage = null;

	private DataManage mDataManage = null;

	/**
	 * The field is static, so every construction replaces the logger that all instances write to.
	 */
	private static LogHelper _myLog = null;

	private UniMagConfigHelper myConfigHelper = null;

	/**
	 * Built in initialize and handed to registerReceiver in registerListen.
	 */
	private IntentFilter commandFilter = null;

	/**
	 * Make sure every STRUCT CMD UNIT will be synchronized to avoid conflict.
	 */
	private Lock mCommandLock = new ReentrantLock();
	/**
	 * Both strings stay empty until ReadConfig or startAutoConfig copies them from the config
	 * helper.
	 */
	private String _strModel = "";
	private String _strManufacture = "";
	private String _strLocalFilePath = null;
	/**
	 * Looked up once by reflection and shared by all instances. If a lookup fails, the field stays
	 * null and registering or unregistering the remote control is skipped.
	 */
	private static Method mRegisterMediaButtonEventReceiver;
	private static Method mUnregisterMediaButtonEventReceiver;
	/**
	 * The media-button receiver component, passed to both reflected AudioManager methods.
	 */
	private ComponentName mRemoteControlResponder;

	private UniMagReaderToolProxy myToolProxy = null;

	/**
	 * Set only when a configuration has been applied, either by reloadXMLFile succeeding or by
	 * reportConfig with a result. startSwipeCard, stopSwipeCard and toTryToConnect check it first.
	 */
	private boolean bXMLInitializedOkay = false;
	/**
	 * Set by registerListen even if registration threw. unregisterListen only unregisters the
	 * receiver while this flag is true.
	 */
	private boolean _bIsInitialize = false;
	/**
	 * Set by setConnected; cleared by startSwipeCard, toConnect and release.
	 */
	private boolean _isConnected = false;
	private boolean _isSwipeCard = false;
	/**
	 * Records that onReceiveMsgConnected has already been sent, so swipe-mode reconnects do not
	 * report the connection twice.
	 */
	private boolean _isDeviceConnected = false;
	/**
	 * Makes onReceiveMsgToConnect fire once per plug session; only release clears it.
	 */
	private boolean _isBroadcastHeadset = false;
	/**
	 * Tracks the plug state taken from HEADSET_PLUG intents, so repeated plug-in broadcasts do not
	 * start a second connect and an unplug only counts after a plug-in.
	 */
	private boolean _isHeadsetPlugIn = false;
	/**
	 * Both logging flags are still false when initialize builds the LogHelper; later changes
	 * arrive through the two setters.
	 */
	private boolean _bEnableSaveLog = false;
	private boolean _bVerboseLogging = false;

	/**
	 * Captured in initialize before any volume change and written back by release.
	 */
	private int _iOldVolume = 0;
	private int _iOldRingerLvl = 0;
	/**
	 * Passed to CommandManage.StartSwipeCard; setTimeoutOfSwipeCard rejects any value below 10.
	 */
	private int nTimeoutToSwipeCard = 20;

	/**
	 * volatile so a write made by an auto-config callback on another thread is seen when toConnect
	 * reads the flag.
	 */
	private volatile boolean isAutoconfigRunning = false;

	/**
	 * Pushed to the config helper in the constructor.
	 */
	private int SDKMajorVersion = 1;
	private int SDKMinorVersion = 15;

	private AudioManager audioManager;
	private Context mContext;

	/**
	 * Created on the first startAutoConfig call and reused after that; reportConfig dereferences
	 * it.
	 */
	private AutoConfigAdapter autoConfigProxy = null;

	/**
	 * The order matters. The parser must exist before CommandManage.setWaveParser and before
	 * initialize sets its log path, and mContext must be set before initialize asks it for the
	 * audio service.
	 */
	public UniMagReaderHelper(UniMagReaderMsg _callback, Context ctx) {
		_cbMagReaderMsg = _callback;
		myWavParser = new WavParser();
		myWavParser.setSaveLogEnable(false); // save log default to false
		myWavParser.setMsgReceiver(this);
		mDataManage = new DataManage(this, _callback);
		_mCmdManage = new CommandManage(_callback, ctx);
		_mCmdManage.setWaveParser(myWavParser);
		_mCmdManage.setReaderHelper(this);

		mContext = ctx;

		if (myConfigHelper == null) {
			myConfigHelper = new UniMagConfigHelper(_callback, ctx);
		}

		myConfigHelper.setSDKMajorVersionInfo(SDKMajorVersion);
		myConfigHelper.setSDKMinorVersionInfo(SDKMinorVersion);

		// Runs last because it needs mContext and myWavParser from the lines above.
		initialize();
	}

	/**
	 * _myLog is created in initialize, so after construction this writes to whichever logger was
	 * built most recently.
	 */
	public void WriteLogIntoFile(String strLogInfo) {
		if (_myLog != null) {
			_myLog.WriteLog(strLogInfo);
		}
	}

	public void ShowVerboseLogInto(String tag, String message) {
		if (_myLog != null) {
			_myLog.debug(tag, message);
		}
	}

	/**
	 * Hands the raw response bytes to DataManage, which parses them and reports through the
	 * callback.
	 */
	public void ProcessCommandReturn(byte[] cmdData) {
		if (mDataManage != null)
			mDataManage.ProcessCommandResult(cmdData);
	}

	// //////////////////////////////////////////////////////////
	//
	// to send out all the command
	//
	// //////////////////////////////////////////////////////////

	public boolean sendCommandTurnOnTDES() {
		// Every send method here follows the same pattern. It takes mCommandLock, stops any
		// command the tool proxy is sending, issues one CommandManage call and returns that call's
		// result. It returns false without locking when there is no command manager.
		if (_mCmdManage != null) {
			boolean ret = false;
			mCommandLock.lock();

			// The tool proxy holds the same lock (see setSDKToolProxy). Stopping its command here
			// keeps its traffic from interleaving with this command.
			if (myToolProxy != null)
				myToolProxy.stopSendCommand();

			ret = _mCmdManage.sendCommandTurnOnTDES(true);
			mCommandLock.unlock();
			return ret;
		} else
			return false;
	}

	public boolean sendCommandTurnOnAES() {
		if (_mCmdManage != null) {
			boolean ret = false;
			mCommandLock.lock();

			if (myToolProxy != null)
				myToolProxy.stopSendCommand();

			ret = _mCmdManage.sendCommandTurnOnAES(true);
			mCommandLock.unlock();
			return ret;
		} else
			return false;
	}

	public boolean sendCommandGetVersion() {
		if (_mCmdManage != null) {
			boolean ret = false;
			mCommandLock.lock();

			if (myToolProxy != null)
				myToolProxy.stopSendCommand();

			ret = _mCmdManage.sendCommandGetVersion(true);
			mCommandLock.unlock();
			return ret;
		} else
			return false;
	}

	public boolean sendCommandGetSetting() {
		if (_mCmdManage != null) {
			boolean ret = false;
			mCommandLock.lock();

			if (myToolProxy != null)
				myToolProxy.stopSendCommand();

			ret = _mCmdManage.sendCommandGetSetting(true);
			mCommandLock.unlock();
			return ret;
		} else
			return false;
	}

	public boolean sendCommandDefaultGeneralSettings() {
		if (_mCmdManage != null) {
			boolean ret = false;
			mCommandLock.lock();

			if (myToolProxy != null)
				myToolProxy.stopSendCommand();

			// Restores the reader's defaults through sendCommandSetDefaultAll, which takes no flag
			// argument.
			ret = _mCmdManage.sendCommandSetDefaultAll();
			mCommandLock.unlock();
			return ret;
		} else
			return false;
	}

	public boolean sendCommandGetSerialNumber() {
		if (_mCmdManage != null) {
			boolean ret = false;
			mCommandLock.lock();

			if (myToolProxy != null)
				myToolProxy.stopSendCommand();

			ret = _mCmdManage.sendCommandGetSerialNumber();
			mCommandLock.unlock();
			return ret;
		} else
			return false;
	}

	public boolean sendCommandGetNextKSN() {
		if (_mCmdManage != null) {
			boolean ret = false;
			mCommandLock.lock();

			if (myToolProxy != null)
				myToolProxy.stopSendCommand();

			ret = _mCmdManage.sendCommandGetNextKSN();
			mCommandLock.unlock();
			return ret;
		} else
			return false;
	}

	public boolean sendCommandEnableErrNotification() {
		if (_mCmdManage != null) {
			boolean ret = false;
			mCommandLock.lock();

			if (myToolProxy != null)
				myToolProxy.stopSendCommand();

			ret = _mCmdManage.sendCommandDisplayErrorNotification(true);
			mCommandLock.unlock();
			return ret;
		} else
			return false;
	}

	public boolean sendCommandDisnableErrNotification() {
		if (_mCmdManage != null) {
			boolean ret = false;
			mCommandLock.lock();

			if (myToolProxy != null)
				myToolProxy.stopSendCommand();

			// Same command as the enable variant above, with false passed.
			ret = _mCmdManage.sendCommandDisplayErrorNotification(false);
			mCommandLock.unlock();
			return ret;
		} else
			return false;
	}

	public boolean sendCommandEnableExpDate() {
		if (_mCmdManage != null) {
			boolean ret = false;
			mCommandLock.lock();

			if (myToolProxy != null)
				myToolProxy.stopSendCommand();

			ret = _mCmdManage.sendCommandDisplayExpirationDate(true);
			mCommandLock.unlock();
			return ret;
		} else
			return false;
	}

	public boolean sendCommandDisableExpDate() {
		if (_mCmdManage != null) {
			boolean ret = false;
			mCommandLock.lock();

			if (myToolProxy != null)
				myToolProxy.stopSendCommand();

			ret = _mCmdManage.sendCommandDisplayExpirationDate(false);
			mCommandLock.unlock();
			return ret;
		} else
			return false;
	}

	public boolean sendCommandEnableForceEncryption() {
		if (_mCmdManage != null) {
			boolean ret = false;
			mCommandLock.lock();

			if (myToolProxy != null)
				myToolProxy.stopSendCommand();

			ret = _mCmdManage.sendCommandForceEncryption(true);
			mCommandLock.unlock();
			return ret;
		} else
			return false;
	}

	public boolean sendCommandDisableForceEncryption() {
		if (_mCmdManage != null) {
			boolean ret = false;
			mCommandLock.lock();

			if (myToolProxy != null)
				myToolProxy.stopSendCommand();

			ret = _mCmdManage.sendCommandForceEncryption(false);
			mCommandLock.unlock();
			return ret;
		} else
			return false;
	}

	public boolean sendCommandSetPrePAN(int prePAN) {
		if (_mCmdManage != null) {
			boolean ret = false;
			mCommandLock.lock();

			if (myToolProxy != null)
				myToolProxy.stopSendCommand();

			// prePAN is passed on unchanged; its range is not checked here.
			ret = _mCmdManage.sendCommandSetPrePAN(prePAN);
			mCommandLock.unlock();
			return ret;
		} else
			return false;
	}

	public int getSDKMajorVersionInfo() {
		return SDKMajorVersion;
	}

	public int getSDKMinorVersionInfo() {
		return SDKMinorVersion;
	}

	/**
	 * Build.VERSION.SDK is a string, so it is parsed: "8" gives 8, and a non-numeric value gives
	 * 0.
	 */
	public static int getSDKVersionNumber() {
		int sdkVersion;
		try {
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			sdkVersion = 0;
		}
		return sdkVersion;
	}

	public void setConfigurationXMLFile(String strXMLFilePathName) {
		if (myConfigHelper != null) {
			// Only records the path. Nothing is read until reloadXMLFile calls ReadConfig.
			myConfigHelper.setPathFileName(strXMLFilePathName);
		}
	}

	public boolean downloadXMLFile(String strFileNameWithPath) {
		if (myConfigHelper != null) {
			return myConfigHelper.downloadXMLFile(strFileNameWithPath);
		} else {
			return false;
		}
	}

	/**
	 * Reload the configuration XML file.
	 * @param bAutomaticallyUpdate
	 * @return true: reload done, false: reload failed, please check the error message
	 */
	public boolean reloadXMLFile(boolean bAutomaticallyUpdate) {
		// On success the new thresholds reach the parser before toTryToConnect(false) runs. That
		// call only connects if the headset is plugged in and no reader is connected yet.
		if (ReadConfig(bAutomaticallyUpdate)) {
			refreshWavParserConfigParams();
			bXMLInitializedOkay = true;

			toTryToConnect(false);
			return true;
		} else {
			return false;
		}
	}

	public void registerListen() {
		try {
			// Registers for the filter's actions and the media button. Any exception is printed
			// and swallowed, and _bIsInitialize becomes true either way.
			mContext.registerReceiver(this, commandFilter);

			registerRemoteControl();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		_bIsInitialize = true;
	}

	public void unregisterListen() {
		try {
			// Android's unregisterReceiver throws IllegalArgumentException for a receiver that was
			// never registered, so the flag guards the call; the catch below also absorbs such
			// errors.
			if (_bIsInitialize) {
				mContext.unregisterReceiver(this);
			}

			unregisterRemoteControl();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		_bIsInitialize = false;
	}

	/**
	 * indicate a unimag device has connected.
	 */
	public void setConnected() {
		// On the first connection, the pending connect attempt in CommandManage is cancelled.
		if (!_isConnected) {
			try {
				_isConnected = true;
				_mCmdManage.cancelConnectUnimag(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// continuePowerup and the 300 ms sleep run on every call, even when already connected. The
		// sleep blocks the calling thread.
		_mCmdManage.continuePowerup();
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// In swipe mode the connected message is sent only once, guarded by _isDeviceConnected.
		// Otherwise it is sent on every call and the media volume is raised again.
		if (_isSwipeCard) {
			if (!_isDeviceConnected) {
				_cbMagReaderMsg.onReceiveMsgConnected();
				_isDeviceConnected = true;
			}
		} else {
			_isDeviceConnected = true;
			_cbMagReaderMsg.onReceiveMsgConnected();
			toAdjustMediaVolume();
		}
	}

	/**
	 * indicate a card has swiped
	 */
	public void setSwiptedOkCard() {
		// Called once a card has been read: clears the swipe flag and takes the command manager
		// out of swipe mode.
		_isSwipeCard = false;
		_mCmdManage.StopSwipeCard();
	}

	public void ReceiveCommandReturn() {
		// Runs under the command lock so cancelling the send and connect timers cannot overlap a
		// command being issued in another thread.
		mCommandLock.lock();
		_mCmdManage.cancelSendCommand();
		_mCmdManage.cancelConnectUnimag(false);
		_mCmdManage.continuePowerup();
		mCommandLock.unlock();
	}

	public void sendCommandSetBaudRate() {
		// Not taken under the command lock. It marks in the shared StateMachine that a baud-rate
		// set was tried; release resets isTriedSetBaudRate to false.
		_mCmdManage.cancelConnectUnimag(true);
		StateMachine.setBaudRateState = false;
		StateMachine.isTriedSetBaudRate = true;
		_mCmdManage.sendCommandSetBaudRate(true);
	}

	public void cancelCommandSetBaudRate() {
		mCommandLock.lock();
		_mCmdManage.cancelTimer();
		_mCmdManage.cancelCommandSetBaudRate();
		mCommandLock.unlock();
	}

	/**
	 * return the state if card reader is swipping a card now
	 * 
	 * @return
	 */
	public boolean getIsToSwipeCard() {
		return _isSwipeCard;
	}

	public boolean getConnected() {
		return _isConnected;
	}

	public String getInfoManufacture() {
		return _strManufacture;
	}

	public String getInfoModel() {
		return _strModel;
	}

	public boolean setTimeoutOfSwipeCard(int timeoutValue) {
		// For example, 5 returns false and keeps the old value, while 30 is stored and returns
		// true.
		if (timeoutValue < 10) {
			return false;
		}
		nTimeoutToSwipeCard = timeoutValue;
		return true;
	}

	/**
	 * Set verbose logging. If verbose is true, more log messages will be written into console. By default, verbose logging is closed.
	 * @param verbose
	 */
	public void setVerboseLoggingEnable(boolean verbose) {
		if (_myLog != null) {
			_myLog.setVerboseLogging(verbose);
		}
		// The flag is recorded as well, but initialize only reads it when the logger is created.
		_bVerboseLogging = verbose;
	}

	/**
	 * Set if save log in sdcard
	 * @param bSaveLog
	 */
	public void setSaveLogEnable(boolean bSaveLog) {
		if (myWavParser != null) {
			myWavParser.setSaveLogEnable(bSaveLog);
		}
		if (_myLog != null) {
			_myLog.setEnableSaveLog(bSaveLog);
			// Writes a header with the device manufacturer and model, which are empty strings
			// until configuration has been read.
			if (bSaveLog) {
				_myLog.WriteLog("==Here is the log for uniMagSDK.");
				_myLog.WriteLog("==Manufacture=" + this.getInfoManufacture());
				_myLog.WriteLog("==Model=" + this.getInfoModel());
			}
		}
		_bEnableSaveLog = bSaveLog;
	}

	/**
	 * indicate if card reader is swipping a card now
	 * 
	 * @return
	 */
	public boolean isSwipeCardRunning() {
		if (StateMachine.commandID == 0) {// command mode, swiping card
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Prepare to receive card data
	 */
	public boolean startSwipeCard() {
		// Reports failure through the callback before touching the reader when no configuration
		// has been applied.
		if (!bXMLInitializedOkay) {
			_cbMagReaderMsg
					.onReceiveMsgFailureInfo(
							5,
							"Cannot initialize the configuration file. Please make sure the network is accessible.");
			return false;
		}
		// Swipe mode starts only when the shared StateMachine shows command ID 0 and a live
		// connection; otherwise it returns false with no callback.
		if (StateMachine.commandID == 0 && StateMachine.connectedState) {// command mode, connected now
			boolean startRet = false;
			try {
				mCommandLock.lock();
				_isSwipeCard = true;
				// Clearing _isConnected makes the next setConnected cancel the connect attempt
				// again. _isDeviceConnected stays true, so no duplicate connected message is sent
				// while swiping.
				_isConnected = false;

				try {
					startRet = _mCmdManage.StartSwipeCard(nTimeoutToSwipeCard);
				} finally {
					// The finally releases the lock even if StartSwipeCard throws; the outer catch
					// then returns false.
					mCommandLock.unlock();
				}
				// Sent after the lock is released, once swipe mode has started.
				if (startRet)
					_cbMagReaderMsg.onReceiveMsgToSwipeCard();
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}

			return startRet;
		}

		return false;
	}

	/*
	 * to stop swipe card mode and go back into 'idle' state
	 */
	public boolean stopSwipeCard() {
		try {
			// Returns false only when no configuration is loaded; an exception from StopSwipeCard
			// is printed and true is still returned.
			if (!bXMLInitializedOkay) {
				return false;
			}
			_mCmdManage.StopSwipeCard();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return true;
	}

	public void release() {
		// Puts back the media and ringer levels saved in initialize.
		toRestoreMediaSoundX(); // restore old media sound level
		toRestoreRingerLevel();
		// Clearing the plug flags lets the next HEADSET_PLUG plug-in event start a new connection.
		_isHeadsetPlugIn = false;
		_isBroadcastHeadset = false;
		_mCmdManage.cancelCommandSetBaudRate();
		_mCmdManage.cancelSendCommand();// if uniMag is being detected in auto
		// mode, then cancel it.
		_mCmdManage.cancelConnectUnimag(false);
		// The StateMachine fields are static and shared, so this resets the reader type and
		// connection state for all users; getAttachedReaderType then returns UNKNOWN.
		StateMachine.uniMagUnit = 0;
		StateMachine.isTriedSetBaudRate = false;
		_isConnected = false;
		_isDeviceConnected = false;
		StateMachine.connectedState = false;
	}

	public void deleteLogs() {
		myWavParser.deleteLogFiles();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every matching intent is logged. A missing "name" extra concatenates as the text null.
		_myLog.WriteLog("__onReceive:" + intent.getAction() + ">>" + intent.getStringExtra("name"));
		if (intent.getAction().equalsIgnoreCase("android.intent.action.MEDIA_BUTTON")) {
			// abortBroadcast stops an ordered MEDIA_BUTTON broadcast from reaching lower-priority
			// receivers.
			this.abortBroadcast();
		}
		if (intent.getAction().equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
			int iPlugState = 0;
			// A missing state extra defaults to 99, which is at least 1, so it is handled as a
			// plug-in.
			iPlugState = intent.getIntExtra("state", 99);
			if (iPlugState >= 1 && !_isHeadsetPlugIn) {
				// Passing true lets toTryToConnect skip its own connected and plugged checks; the
				// plug flag is set only afterwards.
				toTryToConnect(true);
				_isHeadsetPlugIn = true;
			}
			// An unplug is acted on only after a plug-in was recorded. Since release clears the
			// flag, a second unplug event does nothing.
			if (iPlugState == 0 && _isHeadsetPlugIn) {
				try {
					release();
					_cbMagReaderMsg.onReceiveMsgDisconnected();
					if (myToolProxy != null)
						myToolProxy.msgHeadsetPlugOut();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		if (intent.getAction().equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			try {
				// Unlike the HEADSET_PLUG branch, this does not check the plug flag. It releases
				// and reports the disconnection whenever the audio is becoming noisy.
				release();
				_cbMagReaderMsg.onReceiveMsgDisconnected();
				if (myToolProxy != null)
					myToolProxy.msgHeadsetPlugOut();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			// screen state changes are received but not acted on
		}
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			// screen state changes are received but not acted on
		}
	}

	/**
	 * Try to connect to uniMag reader as soon as possible
	 */
	public void toTryToConnect(boolean fromOnReceive) {
		// A call from onReceive always proceeds. Any other caller needs no connection, no
		// connected device and a plugged headset.
		if (fromOnReceive || (!_isConnected && !_isDeviceConnected && _isHeadsetPlugIn)) {
			// try to connect
			if (bXMLInitializedOkay) {
				if (myToolProxy != null)
					myToolProxy.msgHeadsetPlugIn();
				
				// Connecting goes ahead only if the app's callback returns true for this prompt.
				boolean getUserGranted = _cbMagReaderMsg
						.getUserGrant(
								0,
								"Device detected in headphone. Check for UniMag? If you sure please press YES to proceed.");
				if (getUserGranted) {
					try {
						// Different devices have different wave direction.
						myWavParser.setParserSwitch(_myConfigParams.getWaveDirection());
						toConnect();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * go to connect uniMag immediately
	 */
	public void toConnect() {
		// Does nothing while auto-config is running; reportConfig and stopAutoConfig clear the
		// flag.
		if (isAutoconfigRunning)
			return;

		_isConnected = false;
		_isSwipeCard = false;
		_isDeviceConnected = false;
		// _isConnected was just set to false, so only _isBroadcastHeadset decides whether the
		// to-connect message is sent.
		if (!_isConnected && !_isBroadcastHeadset) {
			_isBroadcastHeadset = true;
			_cbMagReaderMsg.onReceiveMsgToConnect();
		}
		myWavParser.setParserSwitch(_myConfigParams.getWaveDirection());
		toAdjustMediaVolume();
		// The connect attempt starts only after the parser direction is set and the volume is
		// raised.
		_mCmdManage.connectUnimag(true);
	}

	public void setSDKToolProxy(UniMagReaderToolProxy _toolProxy) {
		myToolProxy = _toolProxy;
		// Hands over the same lock the send methods use, so the proxy's commands are serialized
		// with this helper's commands.
		myToolProxy.setCommandSyncSignal(mCommandLock);
	}

	/**
	 * start an auto config thread to configure current device.
	 */
	public boolean startAutoConfig(boolean enableOverwriteResult) {
		// Auto-config is refused unless a headset plug-in has been seen.
		if (_isHeadsetPlugIn == false) {
			return false;
		}

		boolean threadStarted = false;

		_strManufacture = myConfigHelper.getManufacture();
		_strModel = myConfigHelper.getModel();

		if (autoConfigProxy == null)
			autoConfigProxy = new AutoConfigAdapter(this, mContext, this);

		// screenOff cancels any pending baud-rate, command and connect work once the thread has
		// started.
		threadStarted = autoConfigProxy.startAutoConfig(enableOverwriteResult);
		if (threadStarted){
			screenOff();
		}
		isAutoconfigRunning = true;
		return threadStarted; 
	}

	/**
	 * stop auto config thread. Should call this if the auto config thread doesn't work as expected.
	 */
	public void stopAutoConfig() {
		if (autoConfigProxy != null)
			autoConfigProxy.stopAutoConfig();
		// Clearing the flag lets toConnect run again.
		isAutoconfigRunning = false;
	}

	/**
	 * Load config params through the config helper and hand them to the command manager
	 */
	private boolean ReadConfig(boolean bAuto) {
		try {
			_strManufacture = myConfigHelper.getManufacture();
			_strModel = myConfigHelper.getModel();

			// A load failure returns false without a callback; only an exception produces the
			// failure callback below.
			if (!myConfigHelper.loadingXMLFile(bAuto)) {
				return false;
			}
			_myConfigParams = myConfigHelper.getConfigParams();

			// The command manager and the tool proxy get the same parameter object that
			// reloadXMLFile then pushes into the parser.
			_mCmdManage.setConfigParams(_myConfigParams);
			if (myToolProxy != null)
				myToolProxy.setCfgParas(_myConfigParams);

		} catch (Exception ex) {
			ex.printStackTrace();
			_cbMagReaderMsg
					.onReceiveMsgFailureInfo(
							6,
							"Cannot initialize the configuration file. Please report it to ID TECH.");
			return false;
		}

		return true;
	}

	/**
	 * Reset the special params within WavParser
	 */
	private void refreshWavParserConfigParams() {
		// The input frequency feeds both setFrequenceAudio and setSampleRate.
		myWavParser.setFrequenceAudio(_myConfigParams.getFrequenceInput());
		myWavParser.setParserSwitch(_myConfigParams.getWaveDirection());
		myWavParser.set__High(_myConfigParams.get__High());
		myWavParser.set__Low(_myConfigParams.get__Low());
		myWavParser.set_High(_myConfigParams.get_High());
		myWavParser.set_Low(_myConfigParams.get_Low());
		myWavParser.sethighThreshold(_myConfigParams.gethighThreshold());
		myWavParser.setlowThreshold(_myConfigParams.getlowThreshold());
		myWavParser.setdevice_Apm_Base(_myConfigParams.getdevice_Apm_Base());
		myWavParser.setMin(_myConfigParams.getMin());
		myWavParser.setMax(_myConfigParams.getMax());
		myWavParser.setSampleRate(_myConfigParams.getFrequenceInput());
		myWavParser.setBaudRate(_myConfigParams.getBaudRate());
		myWavParser.setPreAmbleFactor(_myConfigParams.getPreAmbleFactor());
	}

	private static void initializeRemoteControlRegistrationMethods() {
		try {
			// Each method is looked up only while its cached field is null, so repeated
			// construction does no further reflection.
			if (mRegisterMediaButtonEventReceiver == null) {
				mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod("registerMediaButtonEventReceiver",
						new Class[] { ComponentName.class });
			}
			if (mUnregisterMediaButtonEventReceiver == null) {
				mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver",
						new Class[] { ComponentName.class });
			}
		} catch (NoSuchMethodException e) {
			// Silently fail when running on an OS before API level 8.
		}
	}

	private void registerRemoteControl() {
		try {
			// If the lookup failed there is nothing to register.
			if (mRegisterMediaButtonEventReceiver == null) {
				return;
			}
			_myLog.WriteLog("registerRemoteControl");
			mRegisterMediaButtonEventReceiver.invoke(audioManager, mRemoteControlResponder);
		} catch (InvocationTargetException ite) {
			_myLog.WriteLog(" failed to registerRemoteControl:" + ite);
			// Unpack original exception when possible
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				// Unexpected checked exception; wrap and re-throw
				throw new RuntimeException(ite);
			}
		} catch (IllegalAccessException ie) {
			_myLog.WriteLog(" failed to registerRemoteControlunexpected " + ie);
		}
	}

	private void unregisterRemoteControl() {
		try {
			// If the lookup failed there is nothing to unregister.
			if (mUnregisterMediaButtonEventReceiver == null) {
				return;
			}
			mUnregisterMediaButtonEventReceiver.invoke(audioManager, mRemoteControlResponder);
		} catch (InvocationTargetException ite) {
			// Unpack original exception when possible
			Throwable cause = ite.getCause();
			// Same unwrapping as registerRemoteControl; unregisterListen catches whatever escapes.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				// Unexpected checked exception; wrap and re-throw
				throw new RuntimeException(ite);
			}
		} catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
		}
	}

	private void initialize() {
		// The parser's log files go under the external storage root when storage exists, and under
		// the application path otherwise.
		if (Common.isStorageExist()) {
			_strLocalFilePath = Common.getSDRootFilePath();
		} else {
			_strLocalFilePath = Common.getApplicationPath(mContext);
		}

		// /////////////////////////////////
		// for auto volume adjust
		// ////////////////////////////////
		initializeRemoteControlRegistrationMethods();
		audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// The current levels are saved before toAdjustMediaVolume can change them, so release can
		// restore them.
		toBackupCurrentMediaSound();
		toBackupCurrentRingerLevel();
		mRemoteControlResponder = new ComponentName("IDTech.MSR.uniMag", UniMagReader.class.getName());
		// ///////////////////////////////

		if (commandFilter == null) {
			commandFilter = new IntentFilter();
		}

		// These five actions are the ones onReceive handles.
		commandFilter.addAction("android.intent.action.HEADSET_PLUG");
		commandFilter.addAction("android.intent.action.MEDIA_BUTTON");
		commandFilter.addAction(Intent.ACTION_SCREEN_ON);
		commandFilter.addAction(Intent.ACTION_SCREEN_OFF);
		commandFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

		myWavParser.setSaveLogFilePath(_strLocalFilePath);

		// Both flags are still false when this runs from the constructor, so logging starts quiet
		// and unsaved.
		_myLog = new LogHelper(_bVerboseLogging, _bEnableSaveLog, mContext);
		myWavParser.setSaveLogEnable(_bEnableSaveLog);
	}

	/**
	 * to increase the media volume into a maximum point if it's not, and to mute the ringer.
	 */
	public void toAdjustMediaVolume() {
		// Called from toConnect and setConnected. It raises the media stream to its maximum and
		// sets the ringer to 0; release later restores both from the backups.
		toGetMaximumMediaSoundX();
		toSetZeroRinger();
	}

	/**
	 * private functions to set and restore volume
	 */
	private void toGetMaximumMediaSoundX() {
		try {
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			// Sets the volume only when it is below the maximum. The flags value 0 requests no UI.
			if (current < max) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void toBackupCurrentMediaSound() {
		try {
			_iOldVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * restore media sound
	 */
	private void toRestoreMediaSoundX() {
		try {
			// If the backup in initialize failed, this writes the default 0.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, _iOldVolume, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void toSetZeroRinger() {
		try {
			audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void toBackupCurrentRingerLevel() {
		try {
			_iOldRingerLvl = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void toRestoreRingerLevel() {
		try {
			audioManager.setStreamVolume(AudioManager.STREAM_RING, _iOldRingerLvl, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Continue the power up of the reader.
	 */
	public void screenOn() {
		_mCmdManage.continuePowerup();
	}

	/**
	 * Cancel pending commands and connection attempts.
	 */
	public void screenOff() {
		// Also used by startAutoConfig once its thread starts, to clear pending baud-rate, command
		// and connect work.
		_mCmdManage.cancelCommandSetBaudRate();
		_mCmdManage.cancelSendCommand();
		_mCmdManage.cancelConnectUnimag(false);
	}

	public StructConfigParameters getConfParams() {
		return _myConfigParams;
	}

	@Override
	public void reportConfig(ConfigParameter config) {
		// The running flag is cleared before the result is applied, so the toConnect call at the
		// end is not blocked by its own guard.
		autoConfigProxy.setThreadStoped();
		isAutoconfigRunning = false;
		if (config != null) {

			try {
				// The copied parameters then reach the command manager, the tool proxy and the
				// parser, as on the XML path.
				copyConfigFromAutoResult(config);
				saveAutoConfigResult(config);
				bXMLInitializedOkay = true;
				_mCmdManage.setConfigParams(_myConfigParams);
				if (myToolProxy != null)
					myToolProxy.setCfgParas(_myConfigParams);
				
				refreshWavParserConfigParams();
				// Connects right away only if the headset is still plugged in.
				if (_isHeadsetPlugIn) {
					toConnect();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			// A null result means no configuration was found; it is reported as a timeout message.
			_cbMagReaderMsg
					.onReceiveMsgTimeout("Can not configure this phone automatically. Please report it to ID TECH.");
		}

	}

	@Override
	public void reportCurrentTestingConfig(ConfigParameter config) {
	}
	
	@Override
	public void reportProgress(int progress){
		// Forwards auto-config progress to the app callback when one is set.
		if (_cbMagReaderMsg != null)
			_cbMagReaderMsg.onReceiveMsgAutoConfigProgress(progress);		
	}
	
	private void saveAutoConfigResult(ConfigParameter autoConfigResult) {
	}

	private void copyConfigFromAutoResult(ConfigParameter autoConfigResult) {
		// Creates a parameter object when neither XML nor an earlier auto-config has supplied one;
		// otherwise the existing object is overwritten in place.
		if (_myConfigParams == null) {
			_myConfigParams = new StructConfigParameters();
		}

		_myConfigParams.setDirectionOutputWave(autoConfigResult
				.getOutputWaveDirection());
		_myConfigParams.setFrequenceInput(autoConfigResult.getInputFrequency());
		_myConfigParams.setFrequenceOutput(autoConfigResult.getOutputFrequency());
		_myConfigParams.setWaveDirection(autoConfigResult.getInputWaveDirection());
		// Start thresholds map to _Low and _High, and end thresholds map to __Low and __High.
		_myConfigParams.set_Low(autoConfigResult.getStartLowThreshold());
		_myConfigParams.set_High(autoConfigResult.getStartHighThreshold());
		_myConfigParams.set__Low(autoConfigResult.getEndLowThreshold());
		_myConfigParams.set__High(autoConfigResult.getEndHighThreshold());
		_myConfigParams.sethighThreshold(autoConfigResult.getDataHighThreshold());
		_myConfigParams.setlowThreshold(autoConfigResult.getDataLowThreshold());
		_myConfigParams.setdevice_Apm_Base(autoConfigResult.getAmplitudeBase());
		_myConfigParams.setBaudRate(autoConfigResult.getBaudRate());
		_myConfigParams.setMin(autoConfigResult.getMinSampleCount());
		_myConfigParams.setMax(autoConfigResult.getMaxSampleCount());
		_myConfigParams.setPreAmbleFactor(autoConfigResult.getPreambleFactor());
		// Read buffer size goes to setRecordBufferSize, and audio record buffer size goes to
		// setRecordReadBufferSize.
		_myConfigParams.setRecordBufferSize(autoConfigResult.getReadBufferSize());
		_myConfigParams.setRecordReadBufferSize(autoConfigResult
				.getAudioRecordBufferSize());
	}
	
	public UniMagReader.ReaderType getAttachedReaderType(){
		// Maps the shared unit code: 1, 2 and 4 give a known type. Any other value, including the
		// 0 set by release, gives UNKNOWN.
		switch(StateMachine.uniMagUnit){
		case 1:
			return UniMagReader.ReaderType.UM_2G_OR_PRO;
		case 2:
			return UniMagReader.ReaderType.UM_II;
		case 4:
			return UniMagReader.ReaderType.SHUTTLE;
		default:return UniMagReader.ReaderType.UNKNOWN;
		}
	}
	
	public UniMagReader.SupportStatus getSupportStatus(UniMagReader.ReaderType readerType){	
		// A null type returns null; otherwise a configuration must already be loaded.
		if(readerType == null){
			return null;
		}
		return _myConfigParams.querySupportStatus(readerType);
	}
	
	public byte getShuttleChannel(){
		// Reads the channel from the loaded configuration, so it needs _myConfigParams to be set.
		return _myConfigParams.getShuttleChannel();
	}
}
