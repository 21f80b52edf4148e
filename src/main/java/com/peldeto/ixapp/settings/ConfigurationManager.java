/*
 * Loads a JSON settings schema and a KEY="value" configuration file, keeps the values in memory,
 * and writes them back in the same format. Init must run first: loadSettings fills json_settings,
 * which every name lookup relies on. After that, loadConfig sends plain settings into ixAppConf
 * and repeated settings into typed lists. It then links those lists into group, paging and
 * door-key models. Typed getters and setters turn a ConfigurationConstants ordinal into a schema
 * name, check values against the schema, and notify the registered listener on every write.
 */
package com.peldeto.ixapp.settings;

import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.settings.IXAppConfiguration.ConfigurationConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ConfigurationManager {
	/**
	 * Setting definitions parsed from the JSON schema by loadSettings; every name and enum lookup
	 * in this class scans this list in order, so the first entry with a given name wins.
	 */
	List<JsonSettingType> json_settings = new ArrayList<JsonSettingType>();
	
	/**
	 * Setting name to raw value, with the surrounding quotes already stripped by loadConfig; also
	 * seeded with schema defaults by Init for names the config file did not set.
	 */
	Map<String, String> ixAppConf = new HashMap<String, String>();
	/**
	 * Settings that exist in the schema but report enum value -1; their text is kept untouched so
	 * writeConfig can write it back.
	 */
	Map<String, List<String>> unusedConfig = new HashMap<String, List<String>>();
	
	List<AddressBookType> addressBook = new ArrayList<AddressBookType>();
	/**
	 * Subset of addressBook holding every record whose type is not MasterStationType, filled
	 * alongside addressBook in setAddressBook.
	 */
	List<AddressBookType> addressBookDoorSta = new ArrayList<AddressBookType>();
	
	/**
	 * Stays null until a CA_ALL_PAGING_DST line is loaded; mapPagingInfo and
	 * writeUniqueConfigValues both skip their paging work while it is null.
	 */
	AllPagingDst pagingDst = null;
	
	List<CallGroupType> callGroup = new ArrayList<CallGroupType>();
	
	List<String> locations = new ArrayList<String>();
	
	List<GroupCallOrg> uniSetGroupCall = new ArrayList<GroupCallOrg>();
	List<GroupCallOrg> multiSetGroupCall = new ArrayList<GroupCallOrg>();
	
	List<GroupModel> groups = new ArrayList<GroupModel>();
	
	List<PagingModel> pagingInfo = new ArrayList<PagingModel>();
	
	List<DoorReleaseKey> doorReleaseKeys = new ArrayList<DoorReleaseKey>();
	
	/**
	 * Built by mapAllPageGroup at the end of loadConfig and returned by findGroupModel for
	 * GroupModel.ID_GROUP_PAGE_ALL; null until then.
	 */
	GroupModel allPageGroup = null;
	
	/**
	 * Receives the enum ordinal of each setting passed through setStringConfigValue, including
	 * those set while loadConfig reads the file.
	 */
	public interface ConfigurationManagerListener {
		void onValueChanged(int nID);
	}
	
	/**
	 * INFINITE_VALUE is what the timer setters store for Integer.MAX_VALUE; NO_SUCH_SETTING is
	 * what findEnumValueBySettingName returns for a name missing from the schema, kept apart from
	 * the -1 that a known setting can report.
	 */
	private final static int INFINITE_VALUE = -1;
	private final static int NO_SUCH_SETTING = -2;
	
	/**
	 * The settings setUniqueValue keeps in lists; ixAppConf holds only their schema defaults.
	 */
	private final static EnumSet<ConfigurationConstants> LIST_SETTINGS = EnumSet.of(ConfigurationConstants.SI_ADDRESS_BOOK,
			ConfigurationConstants.CA_ALL_PAGING_DST, ConfigurationConstants.SI_CALL_GROUP_INFO, ConfigurationConstants.FU_IP_UNLOCK_SET,
			ConfigurationConstants.SI_UNI_SET_CALL_GROUP_ORG, ConfigurationConstants.SI_MULTI_CALL_GROUP_ORG, ConfigurationConstants.SI_NODE_LOCATION);
	
	/**
	 * Stored timers are in seconds; only 1 to 600 count as finite, and the getters multiply by
	 * SEC_MS to return milliseconds.
	 */
	private final static int MIN_TIMER_VALUE = 1;
	private final static int MAX_TIMER_VALUE = 600;
	private final static int SEC_MS = 1000;
	
	private static final String TAG = "ConfigurationManager";
	
	/* Stores the listener through which to dispatch events */
	ConfigurationManagerListener mListener;
	
	public void setConfigurationListener(ConfigurationManagerListener listener){
		mListener = listener;
	}

	/**
	 * Order matters: the schema must be loaded before the config file, because loadConfig resolves
	 * each line's name through json_settings. A missing or unreadable config file only prints a
	 * stack trace, and the loop below still fills every schema default.
	 */
	public void Init(String settings_file, String config_file) {
		loadSettings(settings_file);
		try {
			loadConfig(config_file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Defaults are added only for names the file did not supply, so loaded values are never
		// overwritten; list settings also get their default here, which writeConfig later skips.
		for(JsonSettingType item : json_settings){
			try {
				if(!ixAppConf.containsKey(item.getName())){
					ixAppConf.put(item.getName(), item.getDefaultValue());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Plain values are written quoted. The repeated settings in writeUniqueConfigValues are
	 * quoted by their construct methods. Key order follows HashMap iteration, so it can change
	 * between writes.
	 */
	public void writeConfig(String filename) throws IOException {
		// Each plain entry is written as a '#' banner holding the schema comment, then
		// KEY="value"; loadConfig skips the '#' lines and strips the quotes when reading it back.
		Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"));
		// Names absent from the schema give -2 and names with no enum give -1; both fail the > -1
		// guard below, so they are written as plain entries rather than indexing
		// ConfigurationConstants.values() out of range.
		for (String k : ixAppConf.keySet()){
			// list settings are written from their lists by writeUniqueConfigValues
			int enumValue = findEnumValueBySettingName(k);
			if(enumValue > -1 && LIST_SETTINGS.contains(ConfigurationConstants.values()[enumValue]))
				continue;
			out.write("##############################################################\n#");
			JsonSettingType setting = getSetting(k);
			if(setting != null) {
				try {
					out.write(setting.getComment());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			out.write("\n##############################################################\n");
            out.write(k);
            out.write("=\"");
            out.write(ixAppConf.get(k));
            out.write("\"\n");
		}
		
		// Each unused key gets one banner, followed by one KEY="value" line for each stored
		// string.
		for (String key : unusedConfig.keySet()){
			out.write("##############################################################\n#");
			JsonSettingType setting = getSetting(key);
			if(setting != null) {
				try {
					out.write(setting.getComment());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			out.write("\n##############################################################\n");
			// loadConfig stores a single-element list per key, so this normally writes one line
			// per key.
			for(String item : unusedConfig.get(key)){
				out.write(key);
	            out.write("=\"");
	            out.write(item);
	            out.write("\"\n");
			}
		}
		
		// The repeated settings go last. A JSONException from a schema comment or name abandons
		// the remaining sections, but the stream is still closed below.
		try {
			writeUniqueConfigValues(out);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		out.close();
	}
	
	/**
	 * Writes one banner per repeated setting, followed by one line per entry. Each list section
	 * writes its banner even when the list is empty. The paging destination section is skipped
	 * until a CA_ALL_PAGING_DST line has been loaded. The schema entry for each setting is looked
	 * up by its ordinal, so each of these settings must be present in json_settings.
	 */
	private void writeUniqueConfigValues(Writer out) throws IOException, JSONException {
		if(addressBook != null) {
			JsonSettingType setting = JsonValidator.findSettingByEnumValue(json_settings, ConfigurationConstants.SI_ADDRESS_BOOK.ordinal());
			out.write("##############################################################\n#");
			out.write(setting.getComment());
			out.write("\n##############################################################\n");
			for(AddressBookType cur : addressBook){
				out.write(setting.getName());
				out.write("=");
				out.write(cur.constructFullAddressBook());
				out.write("\n");
			}
		}
		
		if(locations != null) {
			JsonSettingType setting = JsonValidator.findSettingByEnumValue(json_settings, ConfigurationConstants.SI_NODE_LOCATION.ordinal());
			out.write("##############################################################\n#");
			out.write(setting.getComment());
			out.write("\n##############################################################\n");
			for(String cur : locations){
				out.write(setting.getName());
				out.write("=\"");
				out.write(cur);
				out.write("\"\n");
			}
		}
		
		if(pagingDst != null) {
			out.write("##############################################################\n#");
			JsonSettingType setting = JsonValidator.findSettingByEnumValue(json_settings, ConfigurationConstants.CA_ALL_PAGING_DST.ordinal());
			out.write(setting.getComment());
			out.write("\n##############################################################\n");
			out.write(setting.getName());
			out.write("=");
			out.write(pagingDst.constructFullPagingDst());
			out.write("\n");
		}
		
		if(doorReleaseKeys != null) {
			out.write("##############################################################\n#");
			JsonSettingType setting = JsonValidator.findSettingByEnumValue(json_settings, ConfigurationConstants.FU_IP_UNLOCK_SET.ordinal());
			out.write(setting.getComment());
			out.write("\n##############################################################\n");
			for(DoorReleaseKey cur : doorReleaseKeys){
				out.write(setting.getName());
				out.write("=");
				out.write(cur.constructDoorReleaseKey());
				out.write("\n");
			}
		}
		
		if(callGroup != null) {
			out.write("##############################################################\n#");
			JsonSettingType setting = JsonValidator.findSettingByEnumValue(json_settings, ConfigurationConstants.SI_CALL_GROUP_INFO.ordinal());
			out.write(setting.getComment());
			out.write("\n##############################################################\n");
			for(CallGroupType cur : callGroup){
				out.write(setting.getName());
				out.write("=");
				out.write(cur.constructFullCallGroupType());
				out.write("\n");
			}
		}
		
		if(uniSetGroupCall != null) {
			out.write("##############################################################\n#");
			JsonSettingType setting = JsonValidator.findSettingByEnumValue(json_settings, ConfigurationConstants.SI_UNI_SET_CALL_GROUP_ORG.ordinal());
			out.write(setting.getComment());
			out.write("\n##############################################################\n");
			for(GroupCallOrg cur : uniSetGroupCall){
				out.write(setting.getName());
				out.write("=");
				out.write(cur.constructFullGroupCallOrg());
				out.write("\n");
			}
		}
		
		if(multiSetGroupCall != null) {
			out.write("##############################################################\n#");
			JsonSettingType setting = JsonValidator.findSettingByEnumValue(json_settings, ConfigurationConstants.SI_MULTI_CALL_GROUP_ORG.ordinal());
			out.write(setting.getComment());
			out.write("\n##############################################################\n");
			for(GroupCallOrg cur : multiSetGroupCall){
				out.write(setting.getName());
				out.write("=");
				out.write(cur.constructFullGroupCallOrg());
				out.write("\n");
			}
			out.write("##############################################################\n#");
		}
	}
	
	/**
	 * Reads the file line by line, skipping lines that start with '#' and lines without '='.
	 * Because the list-backed fields are only appended to, calling this twice adds to what the
	 * first call loaded.
	 */
	public void loadConfig(String filename) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
		String line;
		int line_counter = 1;
		while ((line = br.readLine()) != null) {
			// An empty line fails the length check and then the '=' check, so it is ignored
			// without error.
			if(line.length() > 0 && line.charAt(0) == '#')
				continue;
			if(line.contains("=")) {
				int place = line.indexOf("=");
				String param = line.substring(0, place);
				// The value drops the character after '=' and the last character of the line, e.g.
				// KEY="12" gives param KEY and val 12. A line too short for this, such as KEY=,
				// gives an empty value.
				String val = line.length() > place + 2 ? line.substring(place + 2, line.length() - 1) : "";
				
				// Only the first '=' splits the line, so a value that itself contains '=' is kept
				// whole.
				int enumValue = findEnumValueBySettingName(param);
				if(enumValue > -1) {
					try{
						// Any failure while storing the value, such as a non-numeric value for an
						// int setting, which makes isValueCorect throw NumberFormatException, is
						// logged with its 1-based line number; reading then continues with the
						// next line.
						setValueFromConfigFile(enumValue, val);
					} catch (Exception e) {
						Log.e(TAG, "Cannot parse config file, line: " + line_counter);
					}
				} else if (enumValue == -1) {
					// known setting without an enum value: kept as is and written back
					List<String> list = new ArrayList<String>();
					list.add(val);
					// put replaces any earlier list for this name, so if the key appears more than
					// once only its last value survives.
					unusedConfig.put(param, list);
				}
			}
			++line_counter;
		}
		br.close();
		// These steps must run after the whole file is read, and in this order. Call groups need
		// addressBook and both group-call lists. mapAllPageGroup reads the pagingInfo that
		// mapPagingInfo builds.
		mapCallGroupWithAddressBook();
		mapPagingInfo();
		mapAllPageGroup();
		mapDoorReleaseKeysWithAddressBook();
	}
	
	/**
	 * Parse or read failures only print a stack trace, leaving json_settings with whatever was
	 * added before the failure.
	 */
	public void loadSettings(String name) {
		try {
			JsonValidator.evaluateFile(name, json_settings);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Relies on JsonSettingType equality for a name-only instance built from the given name.
	 */
	public boolean hasSetting(String name){
		try {
			return json_settings.contains(new JsonSettingType(name));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Linear scan returning the first definition with this name, or null when none matches.
	 */
	public JsonSettingType getSetting(String name) {
		Iterator<JsonSettingType> iterator = json_settings.iterator();
		JsonSettingType type;
		while(iterator.hasNext()) {
			type = iterator.next();
			try {
				if(type.getName().equals(name) ){
					return type;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Returns the schema's own enum value for the name, which can be -1, or NO_SUCH_SETTING (-2)
	 * when no definition has that name.
	 */
	public int findEnumValueBySettingName(String name) {
        for (JsonSettingType item : json_settings) {
            try {
                if (item.getName().equals(name)) {
                    return item.getEnumValue();
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
		return NO_SUCH_SETTING;
	}
	
	/**
	 * Settings that accept any value pass straight through. Otherwise the value must equal an
	 * entry of the valid list of the same kind. For example, an int setting whose valid list is
	 * [1, 2] accepts "2", because Integer.valueOf("2") equals Integer 2, and rejects "3".
	 */
	public boolean isValueCorect(String name, String value) throws JSONException{
		JsonSettingType setting = getSetting(name);
		if(!setting.isAllValuesIsAcceptable()) {
			JSONArray array = setting.getListOfValidValues();
			for(int i = 0; i < array.length(); ++i){
				Object current = array.get(i);
				if(setting.isString() && (current instanceof String) ) {
					if(value.equals(current)){
						return true;
					}
				}
				if(setting.isInt() && (current instanceof Integer) ) {
					// For an int or double setting a non-numeric value throws
					// NumberFormatException instead of returning false.
					if(Integer.valueOf(value).equals(current)) {
						return true;
					}
				}
				if(setting.isDouble() && (current instanceof Double)) {
					if(Double.valueOf(value).equals(current)) {
						return true;
					}
				}
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The accessors from here on map a ConfigurationConstants ordinal to its schema name and go
	 * through the typed helpers below. The int and double getters throw NumberFormatException when
	 * the stored text is missing or not a number.
	 */
	public int getBiSetFromSupportsoft() {
		return getIntConfigValue(ConfigurationConstants.BI_SET_FROM_SUPPORTSOFT.ordinal());
	}

	public void setBiSetFromSupportsoft(int value) {
		setIntConfigValue(ConfigurationConstants.BI_SET_FROM_SUPPORTSOFT.ordinal(), value);
	}
	
	public String getCommunicationMemoA() {
		return getStringConfigValue(ConfigurationConstants.BI_COMMUNICATION_MEMO_A.ordinal());
	}
	
	public String getCommunicationMemoB() {
		return getStringConfigValue(ConfigurationConstants.BI_COMMUNICATION_MEMO_B.ordinal());
	}
	
	public String getNodeNo() {
		return getStringConfigValue(ConfigurationConstants.BI_NODE_NO.ordinal());
	}
	
	public String getLocation() {
		return getStringConfigValue(ConfigurationConstants.BI_LOCATION.ordinal());
	}
	
	public String getAdminPass() {
		return getStringConfigValue(ConfigurationConstants.BI_ADMIN_PASS.ordinal());
	}
	
	public String getAdminId() {
		return getStringConfigValue(ConfigurationConstants.BI_ADMIN_ID.ordinal());
	}
	
	public String getUserPass() {
		return getStringConfigValue(ConfigurationConstants.BI_USER_PASS.ordinal());
	}
	
	public String getUserId() {
		return getStringConfigValue(ConfigurationConstants.BI_USER_ID.ordinal());
	}
	
	public String getDeviceName() {
		return getStringConfigValue(ConfigurationConstants.BI_DEVICE_NAME.ordinal());
	}
	
	public void setTimezone(String val) {
		setStringConfigValue(ConfigurationConstants.BI_TIMEZONE.ordinal(), val);
	}
	
	public void setNtpUseFlag(int val) {
		setIntConfigValue(ConfigurationConstants.BI_NTP_USE_FLAG.ordinal(), val);
	}
	
	public void setDatetime(String val) {
		setStringConfigValue(ConfigurationConstants.BI_DATETIME.ordinal(), val);
	}
	
	public void setNeSetFromSupportsoft(int val) {
		setIntConfigValue(ConfigurationConstants.NE_SET_FROM_SUPPORTSOFT.ordinal(), val);
	}
	
	public void setIpVersion(int val) {
		setIntConfigValue(ConfigurationConstants.NE_IP_VERSION.ordinal(), val);
	}
	
	public void setAddressSetMethod(int val) {
		setIntConfigValue(ConfigurationConstants.NE_ADDRESS_SET_METHOD.ordinal(), val);
	}
	
	public void setIpv4SrcAddr(int[] val) {
		setIp4Value(ConfigurationConstants.NE_IPV4_SRC_ADDR.ordinal(), val);
	}
	
	public int[] getIpv4Adress() {
		return getIp4Value(ConfigurationConstants.NE_IPV4_SRC_ADDR.ordinal());
	}
	
	public void setSubnetMask(int[] val) {
		setIp4Value(ConfigurationConstants.NE_SUBNET_MASK.ordinal(), val);
	}
	
	public void setIpv4DefaultGateway(int[] val) {
		setIp4Value(ConfigurationConstants.NE_IPV4_DEFAULT_GATEWAY.ordinal(), val);
	}
	
	public void setIpv6SrcAddr(String val) {
		setStringConfigValue(ConfigurationConstants.NE_IPV6_SRC_ADDR.ordinal(), val);
	}
	
	public void setIpv6DefaultGateway(String val) {
		setStringConfigValue(ConfigurationConstants.NE_IPV6_DEFAULT_GATEWAY.ordinal(), val);
	}
	
	public void setIpv4PrimaryDnsAddr(int[] val) {
		setIp4Value(ConfigurationConstants.NE_IPV4_PRIMARY_DNS_ADDR.ordinal(), val);
	}
	
	public void setIpv6PrimaryDnsAddr(String val) {
		setStringConfigValue(ConfigurationConstants.NE_IPV6_PRIMARY_DNS_ADDR.ordinal(), val);
	}

	public void setIpv4SecondaryDnsAddr(int[] val) {
		setIp4Value(ConfigurationConstants.NE_IPV4_SECONDARY_DNS_ADDR.ordinal(), val);
	}

	public void setIpv6SecondaryDnsAddr(String val) {
		setStringConfigValue(ConfigurationConstants.NE_IPV6_SECONDARY_DNS_ADDR.ordinal(), val);
	}
	
	public int getAudioRtpStartPort() {
		return getIntConfigValue(ConfigurationConstants.NE_AUDIO_RTP_START_PORT_1.ordinal());
	}
	
	public int getAudioRtpEndPort() {
		return getIntConfigValue(ConfigurationConstants.NE_AUDIO_RTP_END_PORT_1.ordinal());
	}
	
	public int getVideoRtpStartPort() {
		return getIntConfigValue(ConfigurationConstants.NE_VIDEO_RTP_START_PORT_1.ordinal());
	}
	
	public int getVideoRtpEndPort() {
		return getIntConfigValue(ConfigurationConstants.NE_VIDEO_RTP_END_PORT_1.ordinal());
	}
	
	public int getSipSignalingPort() {
		return getIntConfigValue(ConfigurationConstants.NE_SIP_SIGNALING_PORT.ordinal());
	}
	
	public int getSipHealthCheckTimer() {
		return getIntConfigValue(ConfigurationConstants.NE_SIP_HEALTCH_CHECK_TIMER.ordinal());
	}
	
	public String getMcastIpv4Addr(){
		return getStringConfigValue(ConfigurationConstants.NE_MCAST_IPV4_ADDR.ordinal());
	}
	
	public String getMcastIpv6Addr(){
		return getStringConfigValue(ConfigurationConstants.NE_MCAST_IPV6_ADDR.ordinal());
	}
	
	public int getVideoEncoder() {
		return getIntConfigValue(ConfigurationConstants.NE_VIDEO_1_ENCODER.ordinal());
	}
	
	public int getVideoResolution() {
		return getIntConfigValue(ConfigurationConstants.NE_VIDEO_1_RESOLUTION.ordinal());
	}
	
	public int getVideoJpegQualtiy() {
		return getIntConfigValue(ConfigurationConstants.NE_VIDEO_1_JPEG_QUALTIY.ordinal());
	}
	
	public int getVideoH264Qualtiy() {
		return getIntConfigValue(ConfigurationConstants.NE_VIDEO_1_H264_QUALTIY.ordinal());
	}
	
	public String getVideoIPictureInterval() {
		return getStringConfigValue(ConfigurationConstants.NE_VIDEO_1_I_PICTURE_INTERVAL.ordinal());
	}
	
	public double getVideoFramerate() {
		return getDoubleConfigValue(ConfigurationConstants.NE_VIDEO_1_FRAMERATE.ordinal());
	}
	
	public int getVideoBitrate() {
		return getIntConfigValue(ConfigurationConstants.NE_VIDEO_1_BITRATE.ordinal());
	}
	
	public int getAudioEncoder() {
		return getIntConfigValue(ConfigurationConstants.NE_AUDIO_ENCODER.ordinal());
	}
	
	public int getRtpSendInterval() {
		return getIntConfigValue(ConfigurationConstants.NE_RTP_SEND_INTERVAL.ordinal());
	}
	
	public int getRtpIdleNoticeTimer() {
		return getIntConfigValue(ConfigurationConstants.NE_RTP_IDLE_NOTICE_TIMER.ordinal());
	}
	
	public int getPlayStartAccumelationPkt() {
		return getIntConfigValue(ConfigurationConstants.NE_PLAY_START_ACCUMELATION_PKT.ordinal());
	}
	
	public int getMaxAccumulationPkt() {
		return getIntConfigValue(ConfigurationConstants.NE_MAX_ACCUMULATION_PKT.ordinal());
	}
	
	public int getSiSetFromSupportsoft() {
		return getIntConfigValue(ConfigurationConstants.SI_SET_FROM_SUPPORTSOFT.ordinal());
	}
	
	public void setSiSetFromSupportsoft(int val) {
		setIntConfigValue(ConfigurationConstants.SI_SET_FROM_SUPPORTSOFT.ordinal(), val);
	}
	
	/**
	 * SI_NODE_LOCATION is a list setting, so this returns the schema default kept in ixAppConf,
	 * not the entries collected in locations.
	 */
	public String getNodeLocation() {
		return getStringConfigValue(ConfigurationConstants.SI_NODE_LOCATION.ordinal());
	}
	
	public int getCuSetFromSupportsoft() {
		return getIntConfigValue(ConfigurationConstants.CU_SET_FROM_SUPPORTSOFT.ordinal());
	}
	
	public void setCuSetFromSupportsoft(int val) {
		setIntConfigValue(ConfigurationConstants.CU_SET_FROM_SUPPORTSOFT.ordinal(), val);
	}
	
	public int getCaSetFromSupportsoft() {
		return getIntConfigValue(ConfigurationConstants.CA_SET_FROM_SUPPORTSOFT.ordinal());
	}
	
	public void setCaSetFromSupportsoft(int val) {
		setIntConfigValue(ConfigurationConstants.CA_SET_FROM_SUPPORTSOFT.ordinal(), val);
	}
	
	public int getRingtime() {
		return getIntConfigValue(ConfigurationConstants.CA_RING_TIME.ordinal());
	}
	
	public void setRingTime(int val) {
		setIntConfigValue(ConfigurationConstants.CA_RING_TIME.ordinal(), val);
	}
	
	public int getRingCount() {
		return getIntConfigValue(ConfigurationConstants.CA_RING_COUNT.ordinal());
	} 
	
	public int getRingingCount() {
		return getIntConfigValue(ConfigurationConstants.CA_RINGING_COUNT.ordinal());
	}
	
	public void setRingingCount(int val) {
		setIntConfigValue(ConfigurationConstants.CA_RINGING_COUNT.ordinal(), val);
	}
	public int getSetFromSupportsoft() {
		return getIntConfigValue(ConfigurationConstants.FU_SET_FROM_SUPPORTSOFT.ordinal());
	} 
	
	public void setSetFromSupportsoft(int val) {
		setIntConfigValue(ConfigurationConstants.FU_SET_FROM_SUPPORTSOFT.ordinal(), val);
	}
	
	public int getPagingNoticeTone() {
		return getIntConfigValue(ConfigurationConstants.FU_PAGING_NOTICE_TONE.ordinal());
	} 
	
	public int getPagingMax() {
		return getIntConfigValue(ConfigurationConstants.FU_PAGING_MAX.ordinal());
	} 
	
	public int getUseSif() {
		return getIntConfigValue(ConfigurationConstants.FU_USE_SIF.ordinal());
	}
	
	public int getTsSetFromSupportsoft() {
		return getIntConfigValue(ConfigurationConstants.TS_SET_FROM_SUPPORTSOFT.ordinal());
	}
	
	public void setTsSetFromSupportsoft(int val) {
		setIntConfigValue(ConfigurationConstants.TS_SET_FROM_SUPPORTSOFT.ordinal(), val);
	}
	
	public int getDsSetFromSupportsoft() {
		return getIntConfigValue(ConfigurationConstants.DS_SET_FROM_SUPPORTSOFT.ordinal());
	}
	
	public void setDsSetFromSupportsoft(int val) {
		setIntConfigValue(ConfigurationConstants.DS_SET_FROM_SUPPORTSOFT.ordinal(), val);
	}

	/**
	 * Converts stored seconds to milliseconds, e.g. 30 gives 30000. Anything outside 1..600,
	 * including the INFINITE_VALUE -1, gives Integer.MAX_VALUE.
	 */
	public int getMaxCallTime(){
		int val = getIntConfigValue(ConfigurationConstants.DS_MAX_CALL_TIME.ordinal());
		if(val >= MIN_TIMER_VALUE && val <= MAX_TIMER_VALUE) {
			return val * SEC_MS;
		} else {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Inverse of getMaxCallTime: Integer.MAX_VALUE is stored as -1, any other milliseconds value
	 * is divided by 1000 with truncation, so 30000 gives 30 and 1500 gives 1.
	 */
	public void setMaxCallTime(int val) {
		if(val == Integer.MAX_VALUE) {
			setIntConfigValue(ConfigurationConstants.DS_MAX_CALL_TIME.ordinal(), INFINITE_VALUE);
		} else {
			setIntConfigValue(ConfigurationConstants.DS_MAX_CALL_TIME.ordinal(), val / SEC_MS);
		}
	}

	private final static int PTT_ENABLE = 1;
	private final static int PTT_DISABLE = 2;
	
	/**
	 * Only the stored value 1 means enabled; 2 or any other number reads as disabled.
	 */
	public boolean getContinuousPresstalk() {
		int val = getIntConfigValue(ConfigurationConstants.DS_CONTINUOUS_PRESSTALK.ordinal());
		if(val == PTT_ENABLE){ 
			return true;
		} else {
			return false;
		}
	}
	
	public void setContinuousPresstalk(boolean enabled){
		int val;
		if(enabled) {
			val = PTT_ENABLE;
		} else {
			val = PTT_DISABLE;
		}
		setIntConfigValue(ConfigurationConstants.DS_CONTINUOUS_PRESSTALK.ordinal(), val);
	}
	
	/**
	 * Same seconds-to-milliseconds rule as getMaxCallTime, e.g. 600 gives 600000 and 601 gives
	 * Integer.MAX_VALUE.
	 */
	public int getMaxMonitorTime(){
		int val = getIntConfigValue(ConfigurationConstants.DS_MAX_MONITOR_TIME.ordinal());
		if(val >= MIN_TIMER_VALUE && val <= MAX_TIMER_VALUE) {
			return val * SEC_MS;
		} else {
			return Integer.MAX_VALUE;
		}
	}
	
	public void setMaxMonitorTime(int val) {
		if(val == Integer.MAX_VALUE) {
			setIntConfigValue(ConfigurationConstants.DS_MAX_MONITOR_TIME.ordinal(), INFINITE_VALUE);
		} else {
			setIntConfigValue(ConfigurationConstants.DS_MAX_MONITOR_TIME.ordinal(), val / SEC_MS);
		}
	}
	
	/**
	 * Same seconds-to-milliseconds rule as getMaxCallTime, applied to FU_CALL_SOUND_TIME.
	 */
	public int getFuCallSoundTime(){
		int val = getIntConfigValue(ConfigurationConstants.FU_CALL_SOUND_TIME.ordinal());
		if(val >= MIN_TIMER_VALUE && val <= MAX_TIMER_VALUE) {
			return val * SEC_MS;
		} else {
			return Integer.MAX_VALUE;
		}
	}
	
	public void setFuCallSoundTime(int val) {
		if(val == Integer.MAX_VALUE) {
			setIntConfigValue(ConfigurationConstants.FU_CALL_SOUND_TIME.ordinal(), INFINITE_VALUE);
		} else {
			setIntConfigValue(ConfigurationConstants.FU_CALL_SOUND_TIME.ordinal(), val / SEC_MS);
		}
	}
	
	public AllPagingDst getPagingDst() {
		return pagingDst;
	}

	public List<AddressBookType> getAddressBook() {
		return addressBook;
	}
	
	public List<AddressBookType> getAddressBookDoorStations() {
		return addressBookDoorSta;
	}

	public List<CallGroupType> getCallGroup() {
		return callGroup;
	}
	
	public List<GroupCallOrg> getUniSetGroupCall() {
		return uniSetGroupCall;
	}
	
	public List<GroupCallOrg> getMultiSetGroupCall() {
		return multiSetGroupCall;
	}
	
	public List<String> getLocations(){
		return locations;
	}
	
	public List<GroupModel> getGroups(){
		return groups;
	}
	
	public List<PagingModel> getPagingInfo(){
		return pagingInfo;
	}
	
	public GroupModel getAllPageGroup(){
		return allPageGroup;
	}
	
	/**
	 * Each CA_ALL_PAGING_DST line replaces the previous destination, so only the last one in the
	 * file is kept.
	 */
	private void setPagingDst(String value) {
		pagingDst = new AllPagingDst(value);
	}
	
	private void setDoorReleaseKey(String value) {
		doorReleaseKeys.add(new DoorReleaseKey(value));
	}

	/**
	 * A line that AddressBookType.fromString cannot turn into a record (null) is dropped. A parsed
	 * record goes into addressBook, and also into addressBookDoorSta unless it is a master
	 * station.
	 */
	private void setAddressBook(String value) {
		AddressBookType rec = AddressBookType.fromString(value);
		if(rec != null){
			addressBook.add(rec);
			if(rec.getType() != SettingsConstants.MasterStationType) {
				addressBookDoorSta.add(rec);
			}
		}
	}
	
	private void setCallGroup(String value) {
		callGroup.add(new CallGroupType(value));
	}
	
	private void setUniSetGroupCall(String value) {
		uniSetGroupCall.add(new GroupCallOrg(value));
	}
	
	private void setMultiSetGroupCall(String value) {
		multiSetGroupCall.add(new GroupCallOrg(value));
	}
	
	private String getConfigValue(String name) {
		return ixAppConf.get(name);
	}

	/**
	 * A value rejected by isValueCorect is dropped, and nothing tells the caller.
	 */
	private void setConfigValue(String name, String value) {
		try {
			if(isValueCorect(name, value)){
				ixAppConf.put(name, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setIntConfigValue(int enumValue, int value) {
		setStringConfigValue(enumValue, String.valueOf(value));
	}
	
	/**
	 * The listener is called after every attempt, whether or not setConfigValue stored the value,
	 * and also when the lookup threw a JSONException.
	 */
	private void setStringConfigValue(int enumValue, String value) {
		try {
			setConfigValue(JsonValidator.findSettingByEnumValue(json_settings, enumValue).getName(), value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (mListener != null){
			mListener.onValueChanged(enumValue);
		}
	}
	
	private void setIp4Value(int enumValue, int [] ip) {
		StringBuilder sb = new StringBuilder();
		sb.append(ip[0]).append('.').append(ip[1]).append('.').append(ip[2]).append('.').append(ip[3]);
		setStringConfigValue(enumValue, sb.toString());
	}
	
	private void setDoubleConfigValue(int enumValue, double value) {
		setStringConfigValue(enumValue, String.valueOf(value));
	}

	private int getIntConfigValue(int enumValue) {
		return Integer.parseInt(getStringConfigValue(enumValue));
	}
	
	private String getStringConfigValue(int enumValue) {
		try {
			return getConfigValue(JsonValidator.findSettingByEnumValue(json_settings, enumValue).getName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private int [] getIp4Value(int enumValue) {
		String value = getStringConfigValue(enumValue);
		int [] ip = new int [4];
		int prev = 0;
		int next = 0;
		for(int i = 0; i < 4; ++i){
			next = value.indexOf('.', prev);
			// the last octet has no trailing dot
			if(next == -1) {
				next = value.length();
			}
			ip[i] = Integer.parseInt(value.substring(prev, next));
			prev = next + 1;
		}
		return ip;
	}
	
	private double getDoubleConfigValue(int enumValue){
		return Double.parseDouble(getStringConfigValue(enumValue));
	}

	/**
	 * List settings are appended by setUniqueValue, which returns 1 for them. Every other setting
	 * takes the validated path in setStringConfigValue, which also fires the listener.
	 */
	private void setValueFromConfigFile(int enumValue, String value){
		if(setUniqueValue(enumValue, value) != 1){
			setStringConfigValue(enumValue, value);
		}
	}
	
	/**
	 * Uses the enum value as an index into ConfigurationConstants.values(), so the schema's enum
	 * values must match the constant ordinals. Returns 1 when the value went into a list-backed
	 * field, 0 otherwise.
	 */
	private int setUniqueValue(int enumValue, String value) {
		ConfigurationConstants constant = ConfigurationConstants.values()[enumValue];
		switch(constant){
		case SI_ADDRESS_BOOK:{
			setAddressBook(value);
			break;
		}
		
		case CA_ALL_PAGING_DST:{
			setPagingDst(value);
			break;
		}
		
		case SI_CALL_GROUP_INFO:{
			setCallGroup(value);
			break;
		}
		
		case FU_IP_UNLOCK_SET:{
			setDoorReleaseKey(value);
			break;
		}
		
		case SI_UNI_SET_CALL_GROUP_ORG:{
			setUniSetGroupCall(value);
			break;
		}
		
		case SI_MULTI_CALL_GROUP_ORG:{
			setMultiSetGroupCall(value);
			break;
		}
		
		case SI_NODE_LOCATION:{
			locations.add(value);
			break;
		}
		
		default:{
			return 0;
		}
		}
		return 1;
	}
	
	/**
	 * Builds one GroupModel per call group, with stations and communicationTypes kept as parallel
	 * lists. Stations whose number is not in the address book are left out. A station that names
	 * the same group twice is added twice.
	 */
	private void mapCallGroupWithAddressBook() {
		for(CallGroupType group : callGroup) {
			int groupNumber = group.getGroupNumber();
			String groupName = group.getGroupName();
			List<Integer> communicationTypes = new ArrayList<Integer>();
			List<AddressBookType> stations = new ArrayList<AddressBookType>();
			 
			// Multicast members are appended in the order of multiSetGroupCall.
			for(GroupCallOrg cur : multiSetGroupCall){
				String stationId = cur.getStationNumber();
				AddressBookType station = null;
				for(AddressBookType bookRec : addressBook) {
					if(bookRec.getStationNumber().equals(stationId)){
						station = bookRec;
						break;
					}
				}
				for(int groupId : cur.getGroupNumbers()){
					if(groupId == groupNumber && station != null){
						communicationTypes.add(SettingsConstants.MulticastType);
						stations.add(station);
					}
				}
			}
			
			// Unicast members are then inserted among the stations already collected, sorted by
			// station number.
			for(GroupCallOrg cur : uniSetGroupCall){
				String stationId = cur.getStationNumber();
				AddressBookType station = null;
				for(AddressBookType bookRec : addressBook) {
					if(bookRec.getStationNumber().equals(stationId)){
						station = bookRec;
						break;
					}
				}
				for(int groupId : cur.getGroupNumbers()){
					if(groupId == groupNumber && station != null){
						// keep stations sorted by station number
						int position = stations.size();
						for(int i = 0; i < stations.size(); ++i){
							// The comparison is String.compareTo, so numbers sort as text: "10"
							// goes before "9". A station goes before the first entry whose number
							// is equal or greater; if there is none, it goes at the end.
							if(stationId.compareTo(stations.get(i).getStationNumber()) <= 0) {
								position = i;
								break;
							}
						}
						communicationTypes.add(position, SettingsConstants.UnicastType);
						stations.add(position, station);
					}
				}
			}
			
			// groups is only appended to, so it holds one entry per call group in callGroup order.
			groups.add(new GroupModel(
					groupNumber, 
					groupName, 
					communicationTypes, 
					stations));
		}
	}
	
	/**
	 * Every address book station gets a PagingModel that starts as multicast and becomes unicast
	 * if its number is listed in the paging destination. Without a paging destination, pagingInfo
	 * stays empty.
	 */
	private void mapPagingInfo() {
		if(getPagingDst() != null) {
			List<String> pagingStations = getPagingDst().getStationNumbers();
			for(AddressBookType rec : addressBook) {
				String staId = rec.getStationNumber();
				PagingModel item = new PagingModel(rec, SettingsConstants.MulticastType);
				for(String pagId : pagingStations){
					if(staId.equals(pagId)){
						item.setCommunicationType(SettingsConstants.UnicastType);
						break;
					}
				}
				pagingInfo.add(item);
			}
		}
	}
	
	/**
	 * Copies pagingInfo into parallel station and type lists. With no paging destination, the
	 * all-page group has empty lists.
	 */
	private void mapAllPageGroup() {
		List<Integer> communicationTypes = new ArrayList<Integer>();
		List<AddressBookType> stations = new ArrayList<AddressBookType>();
		for(PagingModel item : pagingInfo){
			stations.add(item.getStation());
			communicationTypes.add(item.getCommunicationType());
		}
		// -999 is the number of the all-paging group
		allPageGroup = new GroupModel(GroupModel.ID_GROUP_PAGE_ALL, "", communicationTypes, stations);
	}
	
	/**
	 * Every station first gets NO_KEY_WAS_IN_CONFIG; if several keys name the same station, the
	 * first in doorReleaseKeys wins.
	 */
	private void mapDoorReleaseKeysWithAddressBook() {
		for(AddressBookType station : addressBook) {
			station.setDoorReleaseKey(DoorReleaseKey.NO_KEY_WAS_IN_CONFIG);
			for(DoorReleaseKey key : doorReleaseKeys){
				if(key.getStationNumber().equals(station.getStationNumber())){
					station.setDoorReleaseKey(key.getKey());
					break;
				}
			}
		}
	}

	/**
	 * Parses a header of the form "Name" <sip:number@host>. For example, "Door" <sip:12@host>
	 * gives the name Door, the number 12 and the host text host, with the final character dropped.
	 */
	public AddressBookType findAddressBookRecord(String sipHeader, int device_kind, String location) {
		AddressBookType foundRecord = AddressBookType.getEmptyRecord();
		int next = 0;
		int prev = 0;
		String stationName = null;
		String stationNumber = null;
		String ipv4Addr = null;
		String stationLocation = null;
		int station_type = SettingsConstants.DoorStationType;
		// device_kind 0 marks a master station; every other value marks a door station.
		if(device_kind == 0) {
			station_type = SettingsConstants.MasterStationType;
		}

		try {
			// When "<sip:" is missing, indexOf returns -1 and substring throws. The catch below
			// then logs and returns the empty record.
			next = sipHeader.indexOf("<sip:", prev);
			stationName = sipHeader.substring(prev, next).replaceAll("[\"]", "").trim();
			
			// prev starts at 0, so this sets prev to just past "<sip:".
			prev += next + 5; // 5 == length of "<sip:"
			next = sipHeader.indexOf("@", prev);
			stationNumber = sipHeader.substring(prev, next);
			
			// A known station returns the shared address book record itself, after overwriting its
			// device kind.
			for(AddressBookType rec : addressBook){
				if(rec.getStationNumber().equals(stationNumber)){
					rec.setDeviceKind(device_kind);
					return rec;
				}
			}

			// Only reached for unknown numbers: the host is the text between '@' and the last
			// character. The new record is returned but not added to addressBook.
			prev = next + 1;
			next = sipHeader.length() - 1;
			ipv4Addr = sipHeader.substring(prev, next);
			stationLocation = location;
			if (stationLocation == null) {
			    stationLocation = "";
			}

			foundRecord = new AddressBookType(stationNumber, stationName, stationLocation, station_type, ipv4Addr, device_kind);
		} catch (Exception e) {
			Log.e(TAG, "Cant find AddressBook Record - parse error!");
			e.printStackTrace();
		}

		return foundRecord;
	}
	
	/**
	 * Looks the number up in addressBook first. Failing that, it builds a master-station record
	 * with device kind 0, but only when all four fields are non-null; otherwise it logs a warning
	 * and returns the empty record. Built records are not added to addressBook.
	 */
	public AddressBookType findAddressBookRecord(String staNumber, String staName, String staLocation, String staIp) {
		AddressBookType rv = findAddressBookRecord(staNumber);
		if (rv == null) {
			if (staNumber != null && staName != null && staLocation != null && staIp != null) {
				rv = new AddressBookType(staNumber, staName, staLocation, SettingsConstants.MasterStationType, staIp, 0);
			} else {
				rv = AddressBookType.getEmptyRecord();
				Log.w(TAG, "findAddressBookRecord - by Name, Number, Location and IP failed. Empty record will be returned.");
			}
		}
		return rv;
	}

	/**
	 * Returns the first record whose station number equals id, or null when none does.
	 */
	public AddressBookType findAddressBookRecord(String id) {
		AddressBookType rv = null;
		
		for(AddressBookType rec : addressBook){
			if(rec.getStationNumber().equals(id)){
				rv = rec;
				break;
			}
		}
		return rv;
	}
	
	/**
	 * ID_GROUP_PAGE_ALL returns allPageGroup, which is null before loadConfig has run. Any other
	 * id returns the first call group with that number, or null.
	 */
	public GroupModel findGroupModel(int id) {
		GroupModel rv = null;
		if(id != GroupModel.ID_GROUP_PAGE_ALL) { 
			for(GroupModel g : groups){
				if(g.getGroupNumber() == id){
					rv = g;
					break;
				}
			}
		} else {
			rv = getAllPageGroup();
		}
		
		return rv;
	}
}
