package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.uniMag.UniMagReader;
import IDTech.MSR.uniMag.UniMagReaderToolProxy;

import android.content.Context;

/**
 * Unlike UniMagReader, these methods call the helper without a null check; the constructor always
 * sets it.
 */
public class UniMagSDKTools {
	
	public UniMagSDKTools(UniMagReaderToolsMsg _callback, Context ctx){
		// The field initializer has already run, so this is always true.
		if(mySDKToolHelper == null){
			mySDKToolHelper = new UniMagSDKToolsHelper(_callback, ctx);
		}
	}
	
	/**
	 * This function is for setting firmware bin file name with path
	 */
	public boolean setFirmwareBINFile(String strFilePathName){
		return mySDKToolHelper.setFirmwareBINFile(strFilePathName);
	}
	
	/**
	 * This function is for getting challenge code.
	 */
	public boolean getChallenge(){
		return mySDKToolHelper.getChallenge();
	}
	
	/**
	 * This function is for updating new firmware to UniMagII.
	 */
	public boolean updateFirmware(byte[] data){
		return mySDKToolHelper.updateFirmware(data);
	}
	
	/***
	 * To mount UniMagReader instance to UniMagSDKTools.
	 * 
	 * @param instance UniMagReader instance
	 */
	public void setUniMagReader(UniMagReader instance){
		mySDKToolHelper.setUniMagReader(instance);
	}
	
	/***
	 * UniMagReaderToolProxy instance
	 * 
	 * @return UniMagReaderToolProxy instance
	 */
	public UniMagReaderToolProxy getSDKToolProxy(){
		// Returns the helper object itself as the proxy. Give it to UniMagReader.setSDKToolProxy
		// and call setUniMagReader to link both directions.
		return mySDKToolHelper;
	}
	
	
	private UniMagSDKToolsHelper mySDKToolHelper = null;
}
