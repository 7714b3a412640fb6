package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;
import IDTech.MSR.uniMag.UniMagReader;
import IDTech.MSR.uniMag.UniMagReaderHelper;
import IDTech.MSR.uniMag.UniMagReaderToolProxy;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.locks.Lock;

public class UniMagSDKToolsHelper implements UniMagReaderToolProxy, UniMagSDKToolsMsgReceiver
{

    public UniMagSDKToolsHelper(
            UniMagReaderToolsMsg _callback, Context ctx) {
        this._cbMagReaderMsg = _callback;
        //create WavParser

        myWavParser = new WavParser();
        myWavParser.setSaveLogEnable(false);
        // The parser reports back to this object, which forwards log calls to the reader helper
        // once setUniMagReader has found one.
        myWavParser.setMsgReceiver(this); //i.e. this will implements the interface

        //create DataManage
        this.mDataManage = new DataManage(this, _callback);

        //create command manage
        _mCmdManage = new CommandManage(_callback, ctx);

        //set wavparser
        _mCmdManage.setWaveParser(myWavParser);
        // CommandManage gets both the parser and this helper before any command is sent.
        _mCmdManage.setReaderHelper(this);
    }

    // set BIN file before get Challenge and firmware update
    /**
     * Reads the BIN file with all application firmware update instructions.
     * @param strFilePathName BIN file to get firmware update data.
     * @return true if the BIN file is read successfully, false if there was an issue reading the file.
     */
    public boolean setFirmwareBINFile(String strFilePathName)
    {
        // The flag is cleared first, so a failed read blocks getChallenge and updateFirmware until
        // a file loads.
        bReadBinFileState = false;

        if(readBinFile(strFilePathName))
            bReadBinFileState = true;

        return bReadBinFileState;
    }

    // get Challenge
    // before get Challenge, the BIN file shall be loaded first
    /**
     * Starts the challenge request by sending the set baud rate command to the UniMag Reader.
     * Configuration parameters and the BIN file must be set first.
     * @return true if command is sent successfully, false otherwise.
     */
    public boolean getChallenge()
    {
        // This requires a non-null configuration from setCfgParas or setUniMagReader. Without it
        // the call returns false and no callback fires.
        if(!bConfigParams)
            return false;

        if(!bReadBinFileState) // bin file is not read
        {
            // notify Bin file loading failure
            this._cbMagReaderMsg.onReceiveMsgChallengeResult(203, null);
            return false;
        }

        //turn the screen off and wait for response
        if(myUniMagReaderHelper != null)
            myUniMagReaderHelper.screenOff();
        // This gives a 200 ms pause before the baud-rate command. If the sleep is interrupted, the
        // error is logged and the command is still sent.
        try {
            System.gc();
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        _mCmdManage.sendCommandSetBaudRate(true);

        return true;
    }

    /**
     * Sets the status of challenge check when the UniMag Reader responds.
     * @param _nChallengeResult challenge string download status during diagnostic check.
     */
    public void setChallengeResult(int _nChallengeResult)
    {
        this.nChallengeResult = _nChallengeResult;
    }


    /**
     * Sends GetVersion command to UniMag Reader.
     */
    public void sendCommandGetVersoin() {
        // A pending power-up and any command in flight are cancelled first, so the new command is
        // sent alone.
        _mCmdManage.cancelPowerupUnimag(false);
        _mCmdManage.cancelSendCommand();
        _mCmdManage.sendCommandGetVersion(true);
    }

    /**
     * Sends GetChallenge command to UniMag Reader.
     */
    public void sendCommandGetChallenge() {
        _mCmdManage.cancelPowerupUnimag(false);
        _mCmdManage.cancelSendCommand();
        _mCmdManage.sendCommandGetChallenge(true);
    }

    @Override
    public void ReceiveCommandReturn() {
        _mCmdManage.cancelPowerupUnimag(false);
        _mCmdManage.cancelSendCommand();
        if(myUniMagReaderHelper != null)
            myUniMagReaderHelper.ReceiveCommandReturn();
    }

    /**
     * Updates the firmware of the UniMag Reader.
     * @param data response byte array received from getChallenge().
     * @return true if processing of the response data is successful, false otherwise.
     */
    public boolean updateFirmware(byte[] data)
    {
        if(!bConfigParams)
            return false;

        if(!bReadBinFileState)
        {
            this._cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(306);
            return false;
        }

        // a successful challenge requires 8 bytes of challenge data
        if (nChallengeResult == 201){
            if(data == null)
            {
                this._cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(308);
                return false;
            }
            else if(data.length != 8)
            {
                this._cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(308);
                return false;
            }
        }
        else if (nChallengeResult == 205){
            // challenge skipped, data is null
            data = null;
        }
        else{
            //return error
            this._cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(307);
            return false;
        }

        //turn the screen off and wait for response
        if(myUniMagReaderHelper != null)
            myUniMagReaderHelper.screenOff();

        sendCommandEnterBootloadMode(data);
        return true;
    }

    /**
     * Sends the command to enter bootloader mode to the UniMag Reader.
     * @param data challenge data sent with the command.
     */
    public void sendCommandEnterBootloadMode(byte[] data)
    {
        this.mCommandLock.lock();
        try {
            commandIDWithFailedResult = 5;
            _mCmdManage.sendCommandEnterBootloadMode(Common.getHexStringFromBytes(data), true);
        } finally {
            this.mCommandLock.unlock();
        }
    }

    /**
     * Downloads firmware update data.
     */
    public void sendBlocks()
    {
        // The download always restarts from block 0.
        nCount = 0;
        sendCommandDownloadBINBlock();
    }

    /**
     * Uses reflection to read the private myUniMagReaderHelper field of the given reader
     * and takes over its configuration parameters.
     * @param instance reader whose helper is accessed
     */
    public void setUniMagReader(UniMagReader instance)
    {
        Class<? extends UniMagReader> readerClass = instance.getClass();
        // getDeclaredFields sees only fields declared on the runtime class itself. If instance is
        // a subclass, the field is not found and myUniMagReaderHelper stays null.
        Field[] fields = readerClass.getDeclaredFields();
        System.out.println("Access all the methods");
        // This is cleared before the search, so a failed lookup leaves no helper from an earlier
        // reader.
        myUniMagReaderHelper = null;
        for(int i = 0 ; i < fields.length; i++)
        {
            if(fields[i].getName().compareTo("myUniMagReaderHelper") == 0)
            {
                try
                {
                    fields[i].setAccessible(true);
                    myUniMagReaderHelper = (UniMagReaderHelper)fields[i].get(instance);
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }

            // Once the helper is found, its configuration is applied on this iteration and on
            // every later one.
            if(myUniMagReaderHelper != null)
            {
                setCfgParas(myUniMagReaderHelper.getConfParams());
            }

        }
    }

    /**
     * Sets the cfg parameters for UniMag configuration.
     * @param cfgParams objects that holds configuration parameters.
     */
    public void setCfgParas(StructConfigParameters cfgParams)
    {
        this.myConf = cfgParams;
        // A null configuration changes nothing and leaves bConfigParams as it was.
        if (myConf != null){
            this._mCmdManage.setConfigParams(myConf);

            // set parser parms
            myWavParser.setFrequenceAudio(myConf.getFrequenceInput());
            myWavParser.setParserSwitch(myConf.getWaveDirection());

            myWavParser.set__High(myConf.get__High());
            myWavParser.set__Low(myConf.get__Low());
            myWavParser.set_High(myConf.get_High());
            myWavParser.set_Low(myConf.get_Low());
            myWavParser.sethighThreshold(myConf.gethighThreshold());
            myWavParser.setlowThreshold(myConf.getlowThreshold());
            myWavParser.setdevice_Apm_Base(myConf.getdevice_Apm_Base());

            myWavParser.setMin(myConf.getMin());
            myWavParser.setMax(myConf.getMax());

            // The sample rate uses the same input frequency as the audio frequency above.
            myWavParser.setSampleRate(myConf.getFrequenceInput());
            myWavParser.setBaudRate(myConf.getBaudRate());
            myWavParser.setPreAmbleFactor(myConf.getPreAmbleFactor());

            bConfigParams = true;
        }

    }

    /**
     * Gets the version of the firmware at bootload mode.
     * @return always NONE_INITIAL (-1)
     */
    public int getVersionInfoAtBootloadMode()
    {
        return NONE_INITIAL;
    }

    @Override
    public void WriteLogIntoFile(String strLogInfo)
    {
        if(myUniMagReaderHelper != null)
            myUniMagReaderHelper.WriteLogIntoFile(strLogInfo);
    }

    @Override
    public void ShowVerboseLogInto(String tag, String logInfo)
    {
        if(myUniMagReaderHelper != null)
            myUniMagReaderHelper.ShowVerboseLogInto(tag, logInfo);
    }


    private int NONE_INITIAL = -1;

    // bin file data
    private int NumberOfBlock = 53;
    private byte FirmwareData[][] = null;
    private int nCount = 0;

    private short BlockLength = 256;

    private boolean bConfigParams = false;

    /**
     * A seed of -1 acts like 0xFFFF, because update_crc_ccitt only ever uses the low 16 bits of
     * crc.
     */
    private int CRC_Total = -1;

    // Math variable for CRC16 computation
    private int P_CCITT = 0x1021;

    // crc_tabccitt
    private int[] crc_tabccitt = new int[256];
    private boolean crc_tabccitt_init = false;

    private boolean bReadBinFileState = false;
    private int nChallengeResult = 0;

    private StructConfigParameters myConf = null;

    private UniMagReaderHelper myUniMagReaderHelper = null;

    private UniMagReaderToolsMsg _cbMagReaderMsg = null;
    private CommandManage _mCmdManage = null;
    private DataManage mDataManage = null;

    private WavParser myWavParser = null;

    private Lock mCommandLock = null;


    private boolean readBinFile(String strFileName)
    {
        File file = null;
        FileInputStream fis = null;

        try
        {

            if(!Common.isFileExist(strFileName))
                return false;

            file = new File(strFileName);
            // An empty file is rejected before the buffer is allocated.
            if((int)file.length() <= 0)
                return false;

            final byte [] _FWData = new byte[(int)file.length()];

            // read data
            fis = new FileInputStream(strFileName);
            fis.read(_FWData);
            fis.close();

            // The file must hold whole 256-byte blocks. For example, 13568 bytes gives 53 blocks,
            // while a file with a partial block is rejected.
            int nBlock = _FWData.length % BlockLength;
            if(nBlock > 0)
                return false;

            // NumberOfBlock must be set before PadingFirmwareData, which sizes FirmwareData from
            // it.
            NumberOfBlock = _FWData.length / BlockLength;

            // padding the firmware data
            PadingFirmwareData(_FWData);

        }
        catch (FileNotFoundException e)
        {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            fis = null;
            file = null;
            e.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            fis = null;
            file = null;
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void PadingFirmwareData(byte[] FWData)
    {
        int i = 0;
        int j = 0;
        int Remainder = 0;

        int len = FWData.length;

        FirmwareData = new byte [NumberOfBlock][BlockLength];

        // Because readBinFile rejects partial blocks, nBlock equals NumberOfBlock when called from
        // there, so only the first branch runs.
        int nBlock = len / BlockLength;

        if(nBlock >= NumberOfBlock)
        {
            for(i = 0; i < nBlock; i++)
            {

                for(j = 0; j < BlockLength; j++)
                {
                    FirmwareData[i][j] = FWData[i*BlockLength+ j];
                }

            }

        }
        else if(nBlock == NumberOfBlock-1)
        {
            Remainder = len % BlockLength;

            for(i = 0; i < nBlock; i++)
            {

                for(j = 0; j < BlockLength; j++)
                {
                    FirmwareData[i][j] = FWData[i*BlockLength+ j];
                }

            }

            for(i = 0; i < Remainder; i++)
            {
                FirmwareData[nBlock+1][i] = FWData[(nBlock+1)*BlockLength + i];
            }

            // the reminder 0xFF
            for( i = 0; i < BlockLength-Remainder; i++)
            {
                FirmwareData[nBlock+1][Remainder + i] = (byte)0xFF;
            }
        }

        // make the CRC, from the seed for each file
        CRC_Total = -1;
        for(i = 0; i < NumberOfBlock; i++)
        {
            for( j = 0; j < BlockLength; j++)
            {
                // Casting a byte to char sign-extends it, for example 0x80 becomes 0xFF80.
                // update_crc_ccitt masks the value back to 8 bits, so only the byte value counts.
                CRC_Total = update_crc_ccitt(CRC_Total, (char)FirmwareData[i][j]);
            }

        }
    }

    private int update_crc_ccitt(int crc,char c)
    {
        int tmp, short_c;

        short_c  = 0x00ff & c;

        // The table is built on first use, so it must stay filled before any lookup.
        if (!crc_tabccitt_init)
            init_crcccitt_tab();

        // This is the table-driven CRC-CCITT step with polynomial 0x1021. The top byte of crc is
        // XORed with the data byte to pick the table entry, and the result is kept to 16 bits.
        tmp = (0x00ff & (crc >> 8)) ^ short_c;
        tmp = 0x0000ffff & tmp;

        crc  = (0x0000ffff & (crc << 8 )) ^ crc_tabccitt[tmp];

        return crc;
    }

    private void init_crcccitt_tab( )
    {
        int i, j;
        int crc, c;

        for (i=0; i<256; i++)
        {

            crc = 0;
            c   = i << 8;

            for (j=0; j<8; j++)
            {

                if (((crc ^ c) & 0x8000) != 0)
                    crc = ( 0x0000ffff & (crc << 1)) ^ P_CCITT;
                else
                    crc = 0x0000ffff & (crc << 1);

                // Only the 0x8000 bit of c is tested, so the sign that the short cast can add does
                // not change the result.
                c = (short)( 0x0000ffff & (c << 1));
            }

            crc_tabccitt[i] = crc;

        }

        crc_tabccitt_init = true;

    }

    public boolean isFinishedBlockDownload()
    {
        // Blocks are numbered from 0, so with 53 blocks the download is finished once nCount
        // reaches 52.
        return nCount >= NumberOfBlock - 1;
    }

    public int getCurrentBlockNum() {
        return nCount;
    }

    public void sendCommandDownloadNextBINBlock(int blockNum) {
        // This sends the given block next and continues the count from there.
        nCount = blockNum;
        sendCommandDownloadBINBlock();
    }

    private void sendCommandDownloadBINBlock()
    {
        // mCommandLock must be supplied through setCommandSyncSignal first. If it is null, this
        // throws NullPointerException.
        this.mCommandLock.lock();
        try {
            // This resets the pending failure to command ID 5 with no error code, so a timeout for
            // this command is reported as a firmware update result.
            commandIDWithFailedResult = 5;
            commandFailureCode = 0;

            //set callback current data block number to update progress!
            _cbMagReaderMsg.onReceiveMsgUpdateFirmwareProgress(nCount+1);

            _mCmdManage.cancelPowerupUnimag(false);

            // 3 header bytes, block data, 2 CRC bytes
            byte[] Command = new byte[3+BlockLength+2];
            // Each block's CRC is seeded with 0xFFFF and covers only that block's 256 data bytes, not
            // the three header bytes.
            int crc = 0xFFFF;
            int i = 0;

            for(i = 0; i < BlockLength; i++)
                crc = update_crc_ccitt(crc,(char)FirmwareData[nCount][i]);

            Command[0] = 0x5a;
            Command[1] = (byte)0x9a;
            // The block index is sent as a single byte, so only indexes 0 to 255 can be told apart.
            // The default 53 blocks use 0 to 52.
            Command[2] = (byte)nCount;

            for(i = 0; i < BlockLength; i++)
            {
                Command[3+i] = FirmwareData[nCount][i];
            }

            // Dividing and taking the remainder by BlockLength splits the 16-bit CRC into high and low
            // bytes only because BlockLength is 256. For example, crc 0x1234 gives 0x12 and 0x34.
            // Changing the block size breaks this CRC encoding.
            Command[3+BlockLength] = (byte)(crc / BlockLength);
            Command[3+BlockLength+1] = (byte)(crc % BlockLength);

            _mCmdManage.sendCommandDownloadBINBlock(Common.getHexStringFromBytes(Command), true);
        } finally {
            this.mCommandLock.unlock();
        }
    }

    /**
     * Sends command to UniMag reader to end firmware download.
     */
    public void sendCommandEndDownloadBINBlock() {
        this.mCommandLock.lock();
        try {
            commandIDWithFailedResult = 5;
            commandFailureCode = 0;
            _mCmdManage.cancelPowerupUnimag(false);

            byte[] Command = new byte[3];

            Command[0] = 0x5a;
            Command[1] = (byte)0x9a;
            // This uses the same two header bytes as a data block, with 0xEE where the block index
            // would go.
            Command[2] = (byte)0xee;

            _mCmdManage.sendCommandEndDownloadBINBlock(Common.getHexStringFromBytes(Command), true);
        } finally {
            this.mCommandLock.unlock();
        }
    }

    int commandIDWithFailedResult = 5;
    int commandFailureCode = 0;

    @Override
    public void setCommandFailedResult(int commandID, int errCode) {
        commandIDWithFailedResult = commandID;
        commandFailureCode = errCode;
    }

    @Override
    public void msgCommandTimeout(int cmdID, int errCode)
    {
        // Only a timeout for the recorded command ID is reported. The error code passed in is
        // forwarded, and the state is reset to ID 5 with code 0.
        if (commandIDWithFailedResult == cmdID ) {
            if (commandFailureCode != 0) {
                commandIDWithFailedResult = 5;
                _cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(errCode);
                commandFailureCode = 0;
            }
            else
            {
                commandIDWithFailedResult = 5;
                _cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(errCode);
                commandFailureCode = 0;
            }
        }
    }

    public void release() {
        stopEverything();
    }

    @Override
    public void msgHeadsetPlugIn() {
    }

    @Override
    public void msgHeadsetPlugOut() {
        stopEverything();
    }

    @Override
    public void stopSendCommand() {
        stopEverything();
    }

    public void stopEverything() {
        _mCmdManage.cancelPowerupUnimag(false);
        _mCmdManage.cancelCommandSetBaudRate();
        _mCmdManage.cancelSendCommand();
    }

    public void ProcessCommandReturn(byte[] cmdData) {
        if (mDataManage != null) {
            mDataManage.ProcessCommandResult(cmdData);
        }
    }

    public int getCRCFromBinFile(byte[] bFWData) {
        // This is the CRC accumulated over all blocks when the BIN file was read. The argument is
        // not used.
        return CRC_Total;
    }

    /**
     * Sets the object for lock and synchronization for command.  Parent object can instantiate and set the synchronization object
     * so that all classes can share.
     * @param sync Lock object for synchronization of command
     */
    public void setCommandSyncSignal(Lock sync) {
        mCommandLock = sync;
    }

}
