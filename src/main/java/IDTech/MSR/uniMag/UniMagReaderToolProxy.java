/*
 * Interface that a tool object implements; UniMagSDKTools returns its helper as one, and
 * UniMagReader.setSDKToolProxy passes it to the reader helper.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import java.util.concurrent.locks.Lock;

public interface UniMagReaderToolProxy {

	void msgHeadsetPlugIn();
	void msgHeadsetPlugOut();
	
    void setCfgParas(StructConfigParameters cfgParas);
    
    void setCommandSyncSignal(Lock lock);
    void stopSendCommand();
}
