/*
 * Loads reader tuning settings from an XML configuration file into fields that the many getters
 * then expose. setPathFileName stores the path and immediately parses the file, caching the DOM in
 * doc and reading the Summary block's version numbers and digest value. ReadXMLCfgByModel then
 * looks up a manufacturer element and a model element beneath it, overwrites fields with any
 * values it finds, and reports whether enough of them were present. All the readers share the
 * parsed document, so the path must be set before ReadXMLCfgByModel is called, and every field
 * keeps its default until a matching element is read.
 */
package IDTech.MSR.XMLManager;

import IDTech.MSR.ThrdPackage.RSA.BASE64Decoder;
import IDTech.MSR.ThrdPackage.RSA.BASE64Encoder;
import IDTech.MSR.uniMag.UniMagReader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UniMagConfigXMLManager {
	/**
	 * A null path is ignored. The first non-null path, or any path that differs from the stored
	 * one by exact, case-sensitive comparison, is stored and triggers a full reparse. Passing the
	 * same path again does nothing, so this call does not reload a file that was edited under the
	 * same name.
	 */
	public void setPathFileName(String strFileName)
	{
		if (strFileName != null) {
			if (_strFileName == null) {
				_strFileName = strFileName;
				initialize();
			} else {
				if (strFileName.compareTo(_strFileName) == 0) {
					
			    } 
				else 
				{	
					_strFileName = strFileName;
					initialize();
			    }
			}
		}
	}
	
	/**
	 * Clearing doc first matters: the readers only parse when doc is null, so without this reset a
	 * new path would keep serving the previous file's DOM.
	 */
	private void initialize() {
		doc = null;
		ReadXMLSummaryInfo();
	}
	
	/**
	 * Decodes Base64 text into raw bytes. If the decoder throws an IOException, the stack trace is
	 * printed and null is returned, so callers must expect null.
	 */
	public byte[] getBytesFromString(String strSource)
	{
		byte[] keyBytes = null;
        try {
            keyBytes = new BASE64Decoder().decodeBuffer(strSource);
        } catch (IOException e) {
            e.printStackTrace();
        }
		return keyBytes;
	}
	
	/**
	 * Inverse of getBytesFromString: encodes the given bytes as Base64 text.
	 */
	public String getStringFromBytes(byte[] dataBytes)
	{
		return new BASE64Encoder().encode(dataBytes);
	}
	
	public boolean CheckIntegrity()
	{
		
		
		return true;
	}
	
	/**
	 * Compares two byte arrays element by element, and arrays of different length are unequal
	 * without any scan. Both arguments must be non-null, since their lengths are read directly.
	 */
	boolean compare(byte[] first, byte[] second) {
		if (first.length == second.length) {
			for (int i = 0; i < first.length; i++) {
				if (first[i] != second[i])
					return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * GetInputFreq and getFrequenceInput return the same field, as do GetOutputFreq and
	 * getFrequenceOutput. They hold the defaults of 32000 and 48000 until a model's InputFreq or
	 * OutputFreq is read.
	 */
	public int GetInputFreq()
	{
		return iInputFreq;
	}
	public int GetOutputFreq()
	{
		return iOutputFreq;
	}
	
	public int getWaveDirection()
	{
		return iWaveDirection;
	}
	
	/**
	 * Set only by an enableLog element under a DebugMode child; false by default.
	 */
	public boolean getEnableSaveLog()
	{
		return bSaveLog;
	}
	/**
	 * These threshold and bound getters return zero until ReadXMLCfgByModel finds the matching
	 * tag, since their fields have no initializer.
	 */
	public short get_Low(){
		return _Low;
	}
	public short get_High(){
		return _High;
	}
	public short get__Low(){
		return __Low;
	}
	public short get__High(){
		return __High;
	}
	public short gethighThreshold(){
		return highThreshold;
	}
	public short getlowThreshold(){
		return lowThreshold;
	}
	public double getdevice_Apm_Base(){
		return device_Apm_Base;
	}
	public short getMin(){
		return min;
	}
	public short getMax(){
		return max;
	}
	public int getBaudRate(){
		return baudRate;
	}
	public short getPreAmbleFactor(){
		return preAmbleFactor;
	}
	public int getFrequenceOutput(){
		return iOutputFreq;
	}
	public int getRecordBufferSize(){
		return iRecordBufferSize;
	}
	public int getRecordReadBufferSize(){
		return iRecordReadBufferSize;
	}
	public int getFrequenceInput(){
		return iInputFreq;
	}
	/**
	 * The version getters are filled by ReadXMLSummaryInfo from the Summary block, not by the
	 * per-model lookup, and each stays 0 if its tag is absent.
	 */
	public short getSDKMajorVersion(){
		return SDKMajorVersion;
	}
	public short getSDKMinorVersion(){
		return SDKMinorVersion;
	}
	public short getXMLBuildVersion(){
		return XMLBuildVersion;
	}
	public short getDirectionOutputWave(){
		return directionOutputWave;
	}
	public short getPowerupWhenSwipe(){
		return powerupWhenSwipe;
	}
    public short getPowerupLastBeforeCMD(){
		return powerupLastBeforeCMD;
	} 
    
    /**
     * Return a copy of the support statuses, indexed by ReaderType ordinal.
     */
    public UniMagReader.SupportStatus[] getSupportStatuses() {
    	// clone gives a new array, so callers cannot replace the stored statuses, though the enum
    	// constants themselves are shared. Entries for reader types never named in a
    	// support_status attribute are null.
    	return supportStatuses.clone();
    }
    
    /**
     * Holds one of 0, 8, 32 or 48 as mapped from a shuttle_channel attribute, or 48 when none was
     * read.
     */
    public byte getShuttleChannel() {
    	return shuttleChannel;
    }
    
    public short getForceHeadsetPlug() {
    	return forceHeadsetPlug;
    }
    
    /**
     * Turn off loading of external entities where the parser supports it.
     */
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
    	// If the parser rejects either feature, the exception is swallowed and parsing continues
    	// with the factory's default for that feature.
    	try {
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	} catch (ParserConfigurationException e) {
    		// parser does not know these features
    	}
    }
    
	/**
	 * Parsed DOM shared by ReadXMLSummaryInfo, ReadXMLCfgByModel and ReadAllXMLData. Only
	 * initialize resets it, so one parse serves every later lookup on the same path.
	 */
	Document doc = null;
	/**
	 * Unlike the other readers, this always parses the file anew, because initialize has just
	 * cleared doc.
	 */
	private void ReadXMLSummaryInfo() {
		DocumentBuilderFactory docBuilderFactory = null;
		DocumentBuilder docBuilder = null;
		
		try {
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			disableExternalEntities(docBuilderFactory);
			docBuilder = docBuilderFactory.newDocumentBuilder();

			// try-with-resources closes the stream whether or not parsing succeeds.
			try (FileInputStream fis = new FileInputStream(_strFileName)) {
				doc = docBuilder.parse(fis);
			}
			
			// Walks every Summary element, then its direct children named Version or MessageDegist
			// (ignoring case), then their element children. Later matches overwrite earlier ones.
			NodeList nodeList = doc.getElementsByTagName("Summary");
			Node myNd = null;
			Node node = null;
			Node _node = null;
			Node valueNode = null;
            
			String strSDKVersion = "Version";
			String strMesDigest = "MessageDegist";
			for (int i = 0; i < nodeList.getLength(); i++) {
				// Looking the list up again returns the same element as nodeList.item(i).
				myNd = doc.getElementsByTagName("Summary").item(i);
				if (myNd != null) {
				for (node = myNd.getFirstChild(); node != null; node = node.getNextSibling()) {
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						if (strSDKVersion.compareToIgnoreCase(node.getNodeName()) == 0) {
							for (_node = node.getFirstChild(); _node != null; _node = _node.getNextSibling()) {
								if (_node.getNodeType() == Node.ELEMENT_NODE) {
									String strNode = _node.getNodeName();
									if (strNode.compareToIgnoreCase("SDKMajorVersion") == 0) {
										valueNode= _node.getChildNodes().item(0);
										// The value is the element's first child text, parsed as
										// an int and then narrowed to short, so out-of-range
										// numbers wrap: 70000 becomes 4464 (70000 minus 65536). A
										// non-numeric value throws NumberFormatException, which is
										// not caught here and reaches setPathFileName's caller.
										SDKMajorVersion = (short) (Integer.parseInt(valueNode.getNodeValue()));
									}
									if (strNode.compareToIgnoreCase("SDKMinorVersion") == 0) {
										valueNode= _node.getChildNodes().item(0);
										SDKMinorVersion = (short) (Integer.parseInt(valueNode.getNodeValue()));
									}
									if (strNode.compareToIgnoreCase("XMLVersion") == 0) {
										valueNode= _node.getChildNodes().item(0);
										XMLBuildVersion = (short) (Integer.parseInt(valueNode.getNodeValue()));
									}
								}
							}
						}
						if (strMesDigest.compareToIgnoreCase(node.getNodeName()) == 0) {
							for (_node = node.getFirstChild(); _node != null; _node = _node.getNextSibling()) {
								if (_node.getNodeType() == Node.ELEMENT_NODE) {
									String strNode = _node.getNodeName();
									if (strNode.compareToIgnoreCase("MDValue") == 0) {
										valueNode= _node.getChildNodes().item(0);
										// Stored as the raw text, not decoded.
										dataMessageDigest = valueNode.getNodeValue();
									}
								}
							}
						}
					}
				}
				
			}
				
				
			}
		} catch (java.io.IOException e) {
		} catch (SAXException e) {
			// Only SAX parse errors print a trace. The empty IOException and
			// ParserConfigurationException branches discard theirs, so a missing file leaves doc
			// null and all fields at their previous values.
			e.printStackTrace();
		} catch (ParserConfigurationException e) {

		} finally {
			docBuilderFactory = null;
			docBuilder = null;
		}
	}

	/**
	 * Ensure the tag name is in a legal xml form. Used in xml generation.
	 * @param originalString	assume is not null and its length is bigger than 0, otherwise return null
	 */
	private String xmlTagName_convertToLegalXmlForm(String originalString) {
		// Example: "3GS" starts with a digit and becomes "num_3GS", since an XML name cannot begin
		// with a digit, while "abc" is returned unchanged.
		if (originalString == null || originalString.length() == 0) {
			return null;
		}
		String ret = originalString;
		if (Character.isDigit(ret.charAt(0))) {
			ret = "num_" + ret;
		}
		return ret;
	}
	
	/**
	 * Restore to the original tag name. Used in xml parsing.
	 */
	private String xmlTagName_restoreFromLegalXmlForm(String legalXmlTagName) {
		// Reverses the prefix, so "num_3GS" becomes "3GS". replaceFirst takes a regular
		// expression, but "num_" has no special characters and matches literally. Because
		// startsWith has confirmed the prefix, the first occurrence replaced is that prefix.
		// legalXmlTagName must be non-null.
		String ret = legalXmlTagName;
		if (ret.startsWith("num_")) {
			ret = ret.replaceFirst("num_", "");
		}
		return ret;
	}
	
    /**
     * Finds every element whose tag is _strManufacture (the DOM matches tag names exactly) and
     * scans its element children. A child whose restored name equals _strMP, ignoring case,
     * supplies reader settings, and a child named DebugMode supplies the log flag. Returns true
     * only when at least 14 counted settings were read. Fields are written as they are found, so a
     * false result can still have changed some of them.
     */
    public boolean ReadXMLCfgByModel(String _strManufacture, String _strMP) {
        DocumentBuilderFactory docBuilderFactory = null;
        DocumentBuilder docBuilder = null;
        boolean bFindSettingSuport = false;
        int getItemCount = 0;
        try {
            // Parses lazily only if setPathFileName produced no document, for instance when its
            // parse failed; _strFileName must already be set.
            if (doc == null) {
				docBuilderFactory = DocumentBuilderFactory.newInstance();
				disableExternalEntities(docBuilderFactory);
				docBuilder = docBuilderFactory.newDocumentBuilder();

				try (FileInputStream fis = new FileInputStream(_strFileName)) {
					doc = docBuilder.parse(fis);
				}
			}
        	NodeList nodeList = doc.getElementsByTagName(_strManufacture);
            Node myNd = null;
            Node node = null;
            Node _node = null;
            Node valueNode = null;
            
   
            String strSettings="DebugMode";
            
            // Every manufacturer element and every matching model is visited, and each occurrence
            // of a tag bumps getItemCount again, so duplicates count twice toward the threshold.
            for (int i = 0; i < nodeList.getLength(); i++) {
                myNd = doc.getElementsByTagName(_strManufacture).item(i);
                if (myNd != null) {
                	for (node = myNd.getFirstChild(); node != null; node = node.getNextSibling()) {
                		if (node.getNodeType() == Node.ELEMENT_NODE) {
                			String modelName_originalForm = xmlTagName_restoreFromLegalXmlForm(node.getNodeName());
                        if (_strMP.compareToIgnoreCase(modelName_originalForm) == 0) {
                            // Each tag below is checked by its own if statement, ignoring case,
                            // and its value is the first child text node. A non-numeric value
                            // throws NumberFormatException, which escapes this method because no
                            // catch clause here handles it.
                            for (_node = node.getFirstChild(); _node != null; _node = _node.getNextSibling()) {
                                if (_node.getNodeType() == Node.ELEMENT_NODE) {
                                    String strNode = _node.getNodeName();

                                    if (strNode.compareToIgnoreCase("InputFreq") == 0) {
                                        valueNode = _node.getChildNodes().item(0);

                                        iInputFreq = Integer.parseInt(valueNode.getNodeValue());
                                        getItemCount++;
                                    }
                                    if (strNode.compareToIgnoreCase("OutputFreq") == 0) {
                                        valueNode = _node.getChildNodes().item(0);

                                        iOutputFreq = Integer.parseInt(valueNode.getNodeValue());
                                        getItemCount++;
                                    }
                                    if (strNode.compareToIgnoreCase("ReadRecBuffSize") == 0) {
                                        valueNode = _node.getChildNodes().item(0);

                                        iRecordReadBufferSize = Integer.parseInt(valueNode.getNodeValue());
                                        getItemCount++;
                                    }

                                    if (strNode.compareToIgnoreCase("RecBuffSize") == 0) {
                                        valueNode = _node.getChildNodes().item(0);

                                        iRecordBufferSize = Integer.parseInt(valueNode.getNodeValue());
                                        getItemCount++;
                                    }

                                    if (strNode.compareToIgnoreCase("WaveDirct") == 0) {
                                        valueNode = _node.getChildNodes().item(0);
                                        iWaveDirection = Integer.parseInt(valueNode.getNodeValue());
                                        getItemCount++;

                                    }
                                    // The tags _Low through __High differ only in underscores, and
                                    // the comparison ignores case but not underscores: "_low"
                                    // matches _Low, while "__Low" matches only __Low.
                                    if (strNode.compareToIgnoreCase("_Low") == 0) {
                                        valueNode = _node.getChildNodes().item(0);
                                        _Low = Short.parseShort(valueNode.getNodeValue());
                                        getItemCount++;
                                    }
                                    if (strNode.compareToIgnoreCase("_High") == 0) {
                                        valueNode = _node.getChildNodes().item(0);
                                        _High = Short.parseShort(valueNode.getNodeValue());
                                        getItemCount++;
                                    }
                                    if (strNode.compareToIgnoreCase("__Low") == 0) {
                                        valueNode = _node.getChildNodes().item(0);
                                        __Low = Short.parseShort(valueNode.getNodeValue());
                                        getItemCount++;
                                    }
                                    if (strNode.compareToIgnoreCase("__High") == 0) {
                                        valueNode = _node.getChildNodes().item(0);
                                        __High = Short.parseShort(valueNode.getNodeValue());
                                        getItemCount++;
                                    }
                                    if (strNode.compareToIgnoreCase("highThreshold") == 0) {
                                        valueNode = _node.getChildNodes().item(0);
                                        highThreshold = Short.parseShort(valueNode.getNodeValue());
                                        getItemCount++;
                                    }
                                    if (strNode.compareToIgnoreCase("lowThreshold") == 0) {
                                        valueNode = _node.getChildNodes().item(0);
                                        lowThreshold = Short.parseShort(valueNode.getNodeValue());
                                        getItemCount++;
                                    }
                                    if (strNode.compareToIgnoreCase("device_Apm_Base") == 0) {
                                        valueNode = _node.getChildNodes().item(0);
                                        // The only fractional setting, so it is parsed as a
                                        // double.
                                        device_Apm_Base = Double.parseDouble(valueNode.getNodeValue());
                                        getItemCount++;
                                    }
                                    if (strNode.compareToIgnoreCase("min") == 0) {
                                        valueNode = _node.getChildNodes().item(0);
                                        min = Short.parseShort(valueNode.getNodeValue());
                                        getItemCount++;
                                    }
                                    if (strNode.compareToIgnoreCase("max") == 0) {
                                        valueNode = _node.getChildNodes().item(0);
                                        max = Short.parseShort(valueNode.getNodeValue());
                                        getItemCount++;
                                    }
                                    if (strNode.compareToIgnoreCase("baudRate") == 0) {
                                        valueNode = _node.getChildNodes().item(0);
                                        baudRate = Integer.parseInt(valueNode.getNodeValue());
                                        getItemCount++;
                                    }
                                    if (strNode.compareToIgnoreCase("preAmbleFactor") == 0) {
                                        valueNode = _node.getChildNodes().item(0);
                                        preAmbleFactor = Short.parseShort(valueNode.getNodeValue());
                                        getItemCount++;
                                    }
                                    if (strNode.compareToIgnoreCase("directionOutputWave") == 0) {
                                        valueNode = _node.getChildNodes().item(0);
                                        directionOutputWave = Short.parseShort(valueNode.getNodeValue());
                                        getItemCount++;
                                    }
                                    if (strNode.compareToIgnoreCase("powerupWhenSwipe") == 0) {
                                        valueNode = _node.getChildNodes().item(0);
                                        powerupWhenSwipe = Short.parseShort(valueNode.getNodeValue());
                                        getItemCount++;
                                    }
                                    // The XML tag uses underscores (force_headset_plug), although
                                    // the field is forceHeadsetPlug.
                                    if (strNode.compareToIgnoreCase("force_headset_plug") == 0) {
                                    	valueNode = _node.getChildNodes().item(0);
                                    	forceHeadsetPlug = Short.parseShort(valueNode.getNodeValue());
                                    	getItemCount++;
                                    }
                                    // support_status and shuttle_channel hang off this if as
                                    // else-if branches, so they are tested only when the tag is
                                    // not powerupLastBeforeCMD. Neither adds to getItemCount, and
                                    // both read a val attribute rather than text content.
                                    if (strNode.compareToIgnoreCase("powerupLastBeforeCMD") == 0) {
                                    	valueNode = _node.getChildNodes().item(0);
                                    	powerupLastBeforeCMD = Short.parseShort(valueNode.getNodeValue());
                                        getItemCount++;
                                    }
                                    else if (strNode.equalsIgnoreCase("support_status")) {
                                    	Node attrValNode = _node.getAttributes().getNamedItem("val");
                                    	if (attrValNode != null) {
                                    		readSupportStatusString(attrValNode.getNodeValue());
                                    	}
                                    }
                                    else if (strNode.equalsIgnoreCase("shuttle_channel")) {
                                    	Node attrValNode = _node.getAttributes().getNamedItem("val");
                                    	if (attrValNode != null) {
                                    		// Mapping: "n" gives 0, "2" gives 32, "1" gives 48 and
                                    		// "x" gives 8. Any other value leaves the previous
                                    		// channel, which starts at 48.
                                    		String chanValue = attrValNode.getNodeValue().trim().toLowerCase();
                                    		if (chanValue.equalsIgnoreCase("n")) {
                                    			shuttleChannel = 0;
                                    		}
                                    		else if (chanValue.equalsIgnoreCase("2")) {
                                    			shuttleChannel = 32;
                                    		}
                                    		else if (chanValue.equalsIgnoreCase("1")) {
                                    			shuttleChannel = 48;
                                    		}
                                    		else if (chanValue.equalsIgnoreCase("x")) {
                                    			shuttleChannel = 8;
                                    		}
                                    	}
                                    }

                                }
                            }
                        }
                        // DebugMode is matched against the restored child name just as a model is,
                        // so it is looked for under the same manufacturer element. It does not
                        // count toward the threshold.
                        if (strSettings.compareToIgnoreCase(modelName_originalForm) == 0) {
                        	for (_node = node.getFirstChild(); _node != null; _node = _node.getNextSibling()) {
                        		if (_node.getNodeType() == Node.ELEMENT_NODE) {
                        			String strNode = _node.getNodeName();
                        			
                        			if (strNode.compareToIgnoreCase("enableLog") == 0) {
                        				valueNode = _node.getChildNodes().item(0);
                        				// 0 turns logging off, and any other integer, such as 2 or
                        				// -1, turns it on.
                        				int logSetting=Integer.parseInt(valueNode.getNodeValue());
                                    	if(logSetting==0)bSaveLog=false;
                                    	else bSaveLog=true;
                                    }
                        		}
                        	}
                        }
                    }
                }
            }
                }
        } 
        catch (java.io.IOException e) {
        } catch (SAXException e) {
            // As in ReadXMLSummaryInfo, only SAX errors print. A missing file returns false
            // through the empty IOException branch, with getItemCount still 0.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {

        } finally {
            docBuilderFactory = null;
            docBuilder = null;
        }
        // Twenty tags are counted, but support_status, shuttle_channel and enableLog are not.
        // Example: a model listing InputFreq, OutputFreq and 11 other counted tags gives 13 and
        // returns false, while one more counted tag gives 14 and returns true.
        if (getItemCount >= 14) {
            bFindSettingSuport = true;
        }
        return bFindSettingSuport;
    }
	/**
	 * Builds a byte stream from the document in two passes. First, for every Summary element, it
	 * collects the text of each element under PhoneList as further tag names and decodes the names
	 * and values under Version. Then, for each collected name, it finds those elements and decodes
	 * the names and values two levels down. Output follows document order.
	 */
	private byte[] ReadAllXMLData() {
		DocumentBuilderFactory docBuilderFactory = null;
		DocumentBuilder docBuilder = null;
		List<String> _listPhone = new ArrayList<String>();
		_listPhone.clear();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			if (doc == null) {
				docBuilderFactory = DocumentBuilderFactory.newInstance();
				disableExternalEntities(docBuilderFactory);
				docBuilder = docBuilderFactory.newDocumentBuilder();

				try (FileInputStream fis = new FileInputStream(_strFileName)) {
					doc = docBuilder.parse(fis);
				}
			}
			NodeList nodeListSummary = doc.getElementsByTagName("Summary");
			Node myNd = null;
			Node node = null;
			Node _node = null;
			Node valueNode = null;

			String strPhonelist = "PhoneList";
			String strSDKVersion = "Version";

			
			for (int i = 0; i < nodeListSummary.getLength(); i++) {
				myNd = doc.getElementsByTagName("Summary").item(i);
				if (myNd != null) {
					for (node = myNd.getFirstChild(); node != null; node = node.getNextSibling()) {
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							if (strPhonelist.compareToIgnoreCase(node.getNodeName())  == 0) {
								 for (_node = node.getFirstChild(); _node != null;_node = _node.getNextSibling()) {
									if (_node.getNodeType() == Node.ELEMENT_NODE) {
										valueNode= _node.getChildNodes().item(0);
										_listPhone.add(valueNode.getNodeValue());
									}
								}
							}
							if (strSDKVersion.compareToIgnoreCase(node.getNodeName())  == 0) {
								 for (_node = node.getFirstChild(); _node != null; _node = _node.getNextSibling()) {
									if (_node.getNodeType() == Node.ELEMENT_NODE) {
										String strNode = _node.getNodeName();
										valueNode= _node.getChildNodes().item(0);
										// The tag name and its text are both treated as Base64 and
										// written back to back, with no separator or length, so
										// the output alone does not show where one item ends and
										// the next begins.
										baos.write(getBytesFromString(strNode));
										baos.write(getBytesFromString(valueNode.getNodeValue()));
									}
								}
							}
						}
				}
			}
				

			}
			
			for (int index = 0; index < _listPhone.size(); index++) {
				 // Each PhoneList entry is used as a tag name. The loops below read grandchildren,
				 // that is, the setting elements under each child of that tag.
				 NodeList nodeList = doc.getElementsByTagName(_listPhone.get(index));
				for (int i = 0; i < nodeList.getLength(); i++) {
	                myNd = doc.getElementsByTagName(_listPhone.get(index)).item(i);
	                if (myNd != null) {
	                    for (node = myNd.getFirstChild(); node != null; node = node.getNextSibling()) {
	                        if (node.getNodeType() == Node.ELEMENT_NODE) {
	                          
	                           for (_node = node.getFirstChild(); _node != null; _node = _node.getNextSibling()) {
	                                if (_node.getNodeType() == Node.ELEMENT_NODE) {
	                                    String strNode = _node.getNodeName();
	                                    valueNode= _node.getChildNodes().item(0);
	                                    baos.write(getBytesFromString(strNode));
	                                    baos.write(getBytesFromString(valueNode.getNodeValue()));
	                                }
	                            }
	                        }
	                    }
	                }
				}
			}
		} catch (java.io.IOException e) {
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {

		} finally {
			docBuilderFactory = null;
			docBuilder = null;
		}
		
		// If an exception ended the scan early, whatever had been written before it is returned,
		// which may be an empty array.
		return baos.toByteArray();
	}
    
    /**
     * Parse supporting status string. E.g. UM2=U;UMP=S;UM2G=M;SHUTTLE=M
     */
    private void readSupportStatusString(String statusString) {
    	// Example: "UM2=U;UMP=S;UM2G=M;SHUTTLE=M" sets UM_II to UNSUPPORTED, UM_PRO to SUPPORTED,
    	// and UM_2G and SHUTTLE to MAYBE_SUPPORTED. A pair without exactly one '=', an unknown
    	// reader name or an unknown status letter is skipped.
    	String[] kvs = statusString.split(";");
    	for (String kv : kvs) {
    		String[] k_v = kv.split("=");
    		if (k_v.length == 2) {
    			String um = k_v[0].trim().toLowerCase();
    			String sup = k_v[1].trim().toLowerCase();
    			UniMagReader.ReaderType readerType = null;
    			UniMagReader.SupportStatus status = null;
    			if (um.equalsIgnoreCase("um2g")) {
    				readerType = UniMagReader.ReaderType.UM_2G;
    			}
    			else if (um.equalsIgnoreCase("ump")) {
    				readerType = UniMagReader.ReaderType.UM_PRO;
    			}
    			else if (um.equalsIgnoreCase("um2")) {
    				readerType = UniMagReader.ReaderType.UM_II;
    			}
    			else if (um.equalsIgnoreCase("shuttle")) {
    				readerType = UniMagReader.ReaderType.SHUTTLE;
    			}
    			else {
    				// unknown reader type
    				continue;
    			}
    			
    			if (sup.equalsIgnoreCase("u")) {
    				status = UniMagReader.SupportStatus.UNSUPPORTED;
    			}
    			else if (sup.equalsIgnoreCase("s")) {
    				status = UniMagReader.SupportStatus.SUPPORTED;
    			}
    			else if (sup.equalsIgnoreCase("m")) {
    				status = UniMagReader.SupportStatus.MAYBE_SUPPORTED;
    			}
    			else {
    				continue;
    			}
    			
    			// Writes into the shared array without clearing it first, so types not mentioned
    			// keep their earlier values, and a later entry for the same type overwrites an
    			// earlier one.
    			supportStatuses[readerType.ordinal()] = status;
    		}
    	}
    }
    
	/**
	 * Defaults used when the configuration lacks a tag. Values persist across calls, since no
	 * method here resets them.
	 */
	private int iInputFreq = 32000;
	private int iOutputFreq = 48000;
	private int iRecordReadBufferSize = 0;
	private int iRecordBufferSize = 0;
	private String _strFileName = null;
	private int iWaveDirection = 0;
	private boolean bSaveLog = false;
	private short _Low;
	private short _High;
	private short __Low;
	private short __High;
	private short highThreshold;
	private short lowThreshold;
	private double device_Apm_Base;
	private short min;
	private short max;
	private int baudRate = 9600;
	private short preAmbleFactor = 10;
	private short SDKMajorVersion = 0;
    private short SDKMinorVersion = 0;
    private short XMLBuildVersion = 0;
    private short directionOutputWave = 0;
    private String dataMessageDigest = null;
    private short powerupWhenSwipe = 0;
	private short powerupLastBeforeCMD = 200;
	/**
	 * One slot per ReaderType, indexed by ordinal; all slots start null.
	 */
	private UniMagReader.SupportStatus[] supportStatuses = new UniMagReader.SupportStatus[UniMagReader.ReaderType.values().length];
	/**
	 * The same value that the "1" setting maps to.
	 */
	private byte shuttleChannel = 48;
	private short forceHeadsetPlug = 0;
}
