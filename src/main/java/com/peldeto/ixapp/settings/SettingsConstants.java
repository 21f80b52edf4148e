/*
 * Gathers shared integer codes, default values, file names and preference keys for the settings
 * code. Every member is a static final primitive or String, so callers compile the value into
 * their own code and must be rebuilt when one changes.
 */
package com.peldeto.ixapp.settings;

public class SettingsConstants {

	/**
	 * Two distinct communication type codes; 0 matches neither.
	 */
	public static final int UnicastType = 1;
	public static final int MulticastType = 2;

	/**
	 * Defaults with the SHP_ prefix; the four timeouts each hold 60000 separately, so changing one
	 * leaves the others as they are.
	 */
	public static final int SHP_AUTO_MASQUERADE_ENABLE = -1;
	public static final int SHP_MONITOR_TIMEOUT = 60000;
	public static final int SHP_CALL_TIMEOUT = 60000;
	public static final int SHP_OUTGOING_CALL_TIMEOUT = 60000;
	public static final int SHP_PAGING_TIMEOUT = 60000;
	/**
	 * Default application server address, kept as a string and paired with the port that follows.
	 */
	public static final String SHP_APP_SERVER_IP = "192.168.0.1";
	public static final int SHP_APP_SERVER_PORT = 5061;
	public static final boolean SHP_APP_UNLOCKED = false;
	public static final boolean SHP_INC_PAGING_ENABLED = true;
	public static final boolean SHP_IS_PTT_ENABLED = false;
	public static final boolean SHP_IS_LOG_ENABLED = false;
	public static final boolean SHP_IS_SIF_ENABLED = false;
	public static final int SHP_SIF_PERIODIC_TRANSMISSION = 0;
	
	/**
	 * Bare file names with no directory part; settingsSubDir is the only entry that names a folder
	 * rather than a file.
	 */
	public static final String versionFileName = "version";
	public static final String configFileName = "config.txt";
	public static final String exportedConfigFileName = "exported_config.txt";
	public static final String certFileName = "12774930269.tmp";
	public static final String privKeyFileName = "12774930270.tmp";
	public static final String ringtoneNormalFileName = "ringtone_prio_normal.wav";
	public static final String ringtoneUrgentFileName = "ringtone_prio_urgent.wav";
	public static final String ringtonePriorityFileName = "ringtone_prio_priority.wav";
	public static final String ringbackFileName = "ringback_tone.wav";
	public static final String beepNormalFileName = "beep_normal.wav";
	public static final String beepSilentFileName = "beep_silent.wav";
	public static final String timeoutCallTerminationFileName = "timeout_call_termination.wav";
	public static final String ringtonePagingFileName = "ringtone_paging.wav";
	public static final String shortcutsFileName = "shortcuts.bin";
	public static final String settingsFileName = "settings.json";
	public static final String settingsSubDir = "ixapp_settings";
	public static final String sifDestinationsFileName = "sif.ini";
	public static final String LOGER_SERVER = "support@mail.example";
	/**
	 * Destination_Undefined, Session_Undefined and Priority_Undefined all use -1, the sentinel a
	 * default Shortcut holds in each of its three fields.
	 */
	public static final int Destination_Undefined = -1;
	/**
	 * Station type codes start at 1, so 0 matches no type.
	 */
	public static final int DoorStationType = 1;
	public static final int MasterStationType = 2;
	/**
	 * Session codes run from 0 to 4; Shortcut resolves a station only for 0 and 1 and a group only
	 * for 2, 3 and 4.
	 */
	public static final int Session_MonitorDoorStation = 0;
	public static final int Session_CallStation = 1;
	public static final int Session_CallGroup = 2;
	public static final int Session_PageGroup = 3;
	public static final int Session_AllPage = 4;
	public static final int Session_Undefined = -1;
	/**
	 * Priority_Ask, 3, is a code separate from the three levels Normal, Priority and Urgent.
	 */
	public static final int Priority_Undefined = -1;
	public static final int Priority_Normal = 0;
	public static final int Priority_Priority = 1;
	public static final int Priority_Urgent = 2;
	public static final int Priority_Ask = 3;
	/**
	 * Encoder codes start at 1, so 0 selects neither encoder.
	 */
	public static final int AUDIO_ENCODER_U_LAW = 1;
	public static final int AUDIO_ENCODER_A_LAW = 2;
	/**
	 * Preference keys; each string must stay unique, since two constants with the same text would
	 * read and write the same stored value.
	 */
	public static final String KEY_APP_SERVER_IP = "key_app_server_ip";
	public static final String KEY_APP_SERVER_PORT = "key_app_server_port";
	public static final String KEY_INCOMING_PAGING_ENABLED = "key_incoming_paging_enabled";
	public static final String KEY_APP_UNLOCKED = "key_app_unlocked";
	public static final String KEY_LOG_ENABLED = "key_log_enabled";
	public static final String KEY_MONITOR_TIMEOUT = "key_monitor_timeout";
	public static final String KEY_TALK_TIMEOUT = "key_talk_timeout";
	public static final String KEY_OUTGOING_TALK_TIMER = "key_outgoing_talk_timer";
	public static final String KEY_PAGING_TIMEOUT = "key_paging_timeout";
	public static final String KEY_RINGTONE_NORMAL = "key_ringtone_normal";
	public static final String KEY_RINGTONE_URGENT = "key_ringtone_urgent";
	public static final String KEY_RINGTONE_PRIORITY = "key_ringtone_priority";
	public static final String KEY_NETWORK_PREFERENCES = "key_network_preferences";
	public static final String KEY_SIF_SUPPORT = "key_sif_support";
	public static final String KEY_SIF_PERIODIC_TRANSMISSION = "key_sif_periodic_transmission";
	public static final String KEY_LOG_TYPE = "key_log_type";
	public static final String KEY_FORCE_PTT = "key_force_push_to_talk";}
