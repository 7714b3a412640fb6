package IDTech.MSR.uniMag;

import android.content.Context;

/**
 * Thin wrapper: every public call forwards to one UniMagReaderHelper. When that helper is missing,
 * the call returns false or null, or does nothing, instead of throwing.
 */
public class UniMagReader {
	
	/**
	 * UM_2G_OR_PRO is a value separate from UM_2G and UM_PRO, so switches over this type must
	 * handle it on its own.
	 */
	public enum ReaderType{
		UNKNOWN,
		UM_2G_OR_PRO,
		UM_2G,
		UM_PRO,
		UM_II,
		SHUTTLE
	}
	
	public enum SupportStatus{
		UNSUPPORTED,
		SUPPORTED,
		MAYBE_SUPPORTED
	}
	
	/**
	 * Constructing a reader already registers it for headset plug events, so callers need not call
	 * registerListen first; verbose logging starts off.
	 */
	public UniMagReader(UniMagReaderMsg _callback, Context ctx){
		// Field initializers run before this body, so the helper is still null here and is always
		// created.
		if(myUniMagReaderHelper == null){
			myUniMagReaderHelper = new UniMagReaderHelper(_callback, ctx);
		}
		if(myUniMagReaderHelper != null){
			// Verbose logging is switched off before listening begins; call
			// setVerboseLoggingEnable afterwards to turn it on.
			myUniMagReaderHelper.setVerboseLoggingEnable(false);
			myUniMagReaderHelper.registerListen();
		}
	}
	
	public void setVerboseLoggingEnable(boolean verbose){
		if(myUniMagReaderHelper != null)
			myUniMagReaderHelper.setVerboseLoggingEnable(verbose);
	}
	
	/**
	 * This function will mount the swiper to detect headset plug in/out and get the card data
	 */
	public void registerListen(){
		if(myUniMagReaderHelper != null)
			myUniMagReaderHelper.registerListen();
	}
	
	/**
	 * This function will remove the swiper from detect headset plug in/out and stop to get the card data.
	 */
	public void unregisterListen(){
		if(myUniMagReaderHelper != null)
			myUniMagReaderHelper.unregisterListen();
	}
	
	/**
	 * Once headset connected, call this function for reading card.
	 */
	public boolean startSwipeCard(){
		boolean bRet = false;
		// A false result covers both a missing helper and a start the helper refused.
		if(myUniMagReaderHelper != null)
			bRet = myUniMagReaderHelper.startSwipeCard();
		return bRet;
		
	}
	
	/**
	 * This function is for stopping to get card remaining data.
	 */
	public void stopSwipeCard(){
		if(myUniMagReaderHelper != null)
			myUniMagReaderHelper.stopSwipeCard();
	}
	
	/**
	 * This function is for releasing the reader.
	 */
	public void release(){
		if(myUniMagReaderHelper != null)
			myUniMagReaderHelper.release();

	}
	
	/**
	 * This function is for obtaining the information about UniMag II SDK.
	 */
	public String getSDKVersionInfo(){
		return _strSDKVersion;
	}
	
	
	/**
	 * This function is for obtaining the information about UniMag II Manufacture.
	 */
	public String getInfoManufacture(){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.getInfoManufacture();
		else return null;
	}
	
	/**
	 * This function is for obtaining the information about UniMag II Model.
	 */
	public String getInfoModel(){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.getInfoModel();
		else return null;
	}
	
	/**
	 * This function is for controlling to save the SDK Log.
	 */
	public void setSaveLogEnable(boolean bSaveLog){
		if(myUniMagReaderHelper != null)
			myUniMagReaderHelper.setSaveLogEnable(bSaveLog);
	}
	
	/**
	 * This function is for deleting the SDK Log.
	 */
	public void deleteLogs(){
		if(myUniMagReaderHelper != null)
			myUniMagReaderHelper.deleteLogs();
	}
	
	/***
	 * This function is for checking if the swipe card thread is running.
	 */
	public boolean isSwipeCardRunning(){
		boolean bRet = false;
		if(myUniMagReaderHelper != null)
			bRet = myUniMagReaderHelper.isSwipeCardRunning();
		return bRet;
	}
	
	/***
	 * Timeout value for get card data.
	 */
	public boolean setTimeoutOfSwipeCard(int timeoutValue){
		boolean bRet = false;
		// The value goes to the helper as is; no range check happens in this class.
		if(myUniMagReaderHelper != null)
			bRet = myUniMagReaderHelper.setTimeoutOfSwipeCard(timeoutValue);
		return bRet;
	}
	
	/**
	 * This function is for setting configuration xml file name with path
	 */
	public void setXMLFileNameWithPath(String strXMLFilePathName){
		if(myUniMagReaderHelper != null)
			myUniMagReaderHelper.setConfigurationXMLFile(strXMLFilePathName);
	}
	
	/**
	 * This function is to reload XML file to get other configuration parameters
	 */
	public boolean loadingConfigurationXMLFile(boolean bUpdateAutomatically){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.reloadXMLFile(bUpdateAutomatically);
		else return false;
	}
	
	/**
	 * This function is to download the XML file; the parameter is the file name with path of target file.
	 */
	public boolean downloadXMLFile(String strFileNameWithPath){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.downloadXMLFile(strFileNameWithPath);
		else return false;
	}
	
	/***
	 * This command will set to TDES encryption.
	 */
	public boolean sendCommandEnableTDES(){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.sendCommandTurnOnTDES();
		else return false;
	}
	
	/***
	 * This command will set to AES encryption.
	 */
	public boolean sendCommandEnableAES(){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.sendCommandTurnOnAES();
		else return false;
	}
	
	/***
	 * This command will get version of UniMagII.
	 */
	public boolean sendCommandGetVersion(){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.sendCommandGetVersion();
		else return false;
	}
	
	/***
	 * This command will get settings of UniMag II.
	 */
	public boolean sendCommandGetSettings(){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.sendCommandGetSetting();
		else return false;
	}
	
	/***
	 * This command will default general settings of UniMag II.
	 */
	public boolean sendCommandDefaultGeneralSettings(){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.sendCommandDefaultGeneralSettings();
		else return false;
	}
	
	/***
	 * This command will get serial number of UniMag II.
	 */
	public boolean sendCommandGetSerialNumber(){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.sendCommandGetSerialNumber();
		else return false;
	}
	
	/***
	 * This command will get next ksn of UniMag II.
	 */
	public boolean sendCommandGetNextKSN(){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.sendCommandGetNextKSN();
		else return false;
	}
	
	/***
	 * This command will enable error notification.
	 */
	public boolean sendCommandEnableErrNotification(){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.sendCommandEnableErrNotification();
		else return false;
	}
	
	/***
	 * This command will disable error notification.
	 */
	public boolean sendCommandDisnableErrNotification(){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.sendCommandDisnableErrNotification();
		else return false;
	}
	
	/***
	 * This command will enable the expiration date.
	 */
	public boolean sendCommandEnableExpDate(){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.sendCommandEnableExpDate();
		else return false;
	}
	
	/***
	 * This command will disable the expiration date.
	 */
	public boolean sendCommandDisableExpDate(){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.sendCommandDisableExpDate();
		else return false;
	}
	
	/***
	 * This command enables forced encryption.
	 */
	public boolean sendCommandEnableForceEncryption(){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.sendCommandEnableForceEncryption();
		else return false;
	}
	
	/***
	 * This command disables forced encryption.
	 */
	public boolean sendCommandDisableForceEncryption(){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.sendCommandDisableForceEncryption();
		else return false;
	}
	
	/***
	 * This command sets the pre-PAN value.
	 */
	public boolean sendCommandSetPrePAN(int prePAN){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.sendCommandSetPrePAN(prePAN);
		else return false;
	}

	/**
	 * Pass the object from UniMagSDKTools.getSDKToolProxy here to link the tools to this reader;
	 * this does nothing if the helper is missing.
	 */
	public void setSDKToolProxy(UniMagReaderToolProxy _toolProxy){
		if(myUniMagReaderHelper != null)
			myUniMagReaderHelper.setSDKToolProxy(_toolProxy);
		
	}
	
	public void WriteLogIntoFile(String strLogInfo){
		if(myUniMagReaderHelper != null)
			myUniMagReaderHelper.WriteLogIntoFile(strLogInfo);	
	}
	
	public boolean startAutoConfig(boolean enableOverwriteResult){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.startAutoConfig(enableOverwriteResult);
		else return false;
	}
	
	public void stopAutoConfig(){
		if(myUniMagReaderHelper != null)
			myUniMagReaderHelper.stopAutoConfig();
	}
	
	/**
	 * Returns null, not UNKNOWN, when the helper is missing, so callers must handle both.
	 */
	public ReaderType getAttachedReaderType(){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.getAttachedReaderType();
		return null;
	}
	
	/**
	 * Likewise returns null rather than a SupportStatus value when no helper exists.
	 */
	public SupportStatus getSupportStatus(ReaderType readerType){
		if(myUniMagReaderHelper != null)
			return myUniMagReaderHelper.getSupportStatus(readerType);
		return null;
	}

	
	
	/**
	 * Fixed text returned by getSDKVersionInfo, which needs no helper.
	 */
	private String _strSDKVersion = "UniMag II SDK Ver 2.8.1";
	/**
	 * Assigned only in the constructor and never reassigned in this class.
	 */
	private transient UniMagReaderHelper myUniMagReaderHelper = null;
}
