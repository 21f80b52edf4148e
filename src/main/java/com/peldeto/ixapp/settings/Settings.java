/*
 * Keeps the app's settings in one lazily created instance, built from the application context.
 * Construction prepares an internal settings folder, copies bundled asset files into it when any
 * are missing, and writes two key and certificate files. It then builds a ConfigurationManager and
 * loads shortcuts from a binary file, SIF destinations from a CSV text file and a version line
 * from the assets. Scalar options live in the default SharedPreferences, and the timeout and
 * push-to-talk setters also push their value into the ConfigurationManager. Construction order
 * matters, because shortcut validation indexes into lists held by the ConfigurationManager that
 * initSettings creates.
 */
package com.peldeto.ixapp.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.peldeto.ixapp.amsip.SifEngine;
import com.peldeto.ixapp.application.IXAppApplication;
import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.network.NetworkPreferences;
import com.peldeto.ixapp.service.ssl.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lazily created singleton; every instance field below belongs to the one object that getSettings
 * returns.
 */
public class Settings {

	/**
	 * External-storage settings folder, assigned only when external media is mounted, so it stays
	 * null otherwise; it is separate from the internal settingsPath used for every file this class
	 * reads and writes.
	 */
	private String mSettingsPath;
	/**
	 * Absolute paths of the key and certificate files that initSettings assigns and rewrites; they
	 * are empty strings until the first instance is built.
	 */
	private static String mPrivKeyAbsPath = "";
	private static String mCertAbsPath = "";
	private static final String TAG = "Settings";
	private Context mAppContext;

	/**
	 * Live list handed out by getShortcuts; loadShortcuts replaces the reference, while
	 * setShortcuts refills the same list in place.
	 */
	private List<Shortcut> shortcuts;
	/**
	 * Live list handed out by getSifDestinations; addSifDestination and setSifDestinations change
	 * memory only, and the file is written only by saveSifDestinations.
	 */
	private List<SifDestination> sifDestinations;

	private boolean permissionCheck = false;
	/**
	 * When true, initSettings deletes the internal settings folder's entries and the folder
	 * itself, so the asset copy that follows restores every default.
	 */
	private boolean mResetSettingsToAppSettingsOnStart = false;

	/**
	 * Internal folder path ending in a slash, so file names from SettingsConstants are appended
	 * directly without a separator.
	 */
	private String settingsPath;
	private ConfigurationManager confManager;
	private String versionInfo;

	/**
	 * Volatile so that the double-checked locking in getSettings never lets another thread see a
	 * partly constructed instance.
	 */
	private static volatile Settings mSettings;

    /**
     * Computed once when the class loads, with a trailing slash so the ringtone file names can be
     * appended directly.
     */
    private static String mPublicRingtonesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath() + "/";

    // Settings constructor
    private Settings(Context app_context)
    {
    	// Keep application context
    	mAppContext = app_context;
    	
    	// Init application settings
    	initSettings();
		// Runs after initSettings because isShortcutValid needs the confManager created there.
		loadShortcuts();
		// Creates an empty list first, so a missing or unreadable destinations file leaves an
		// empty list rather than null.
		this.initSifDestinations();
		this.loadVersionInfo();
    }

    // Returns a single instance of settings
    public static Settings getSettings()
    {
    	
		// The first check avoids taking the lock once the instance exists; the second check inside
		// the lock stops two threads that both saw null from building two instances.
		if (mSettings == null)
		{
			synchronized (Settings.class)
			{
				if (mSettings == null)
				{
					mSettings = new Settings(IXAppApplication.getAppContext());
				}
			}
		}
    	
        return mSettings;
    }

    /**
     * Returns the external-storage folder path, which is null when media was not mounted during
     * initSettings.
     */
    public static  String getSettingsPath() { return getSettings().mSettingsPath;}
    
    public String getPrivKeyAbsPath(){ return mPrivKeyAbsPath;}
    
    public String getCertAbsPath(){ return mCertAbsPath;}
    
    public static ConfigurationManager getConfManager()
    {
        // Reads the field directly instead of going through getSettings, so it relies on
        // getSettings having already created the instance.
        return mSettings.getConfigurationManager();
    }

    public ConfigurationManager getConfigurationManager()
    {
        return confManager;
    }

    public List<Shortcut> getShortcuts()
    {
        return this.shortcuts;
    }

    public void addSifDestination(SifDestination dest)
    {
        this.sifDestinations.add(dest);
    }

    /**
     * Clears the current list, keeps only the entries that pass isShortcutValid, and rewrites the
     * shortcuts file, so invalid entries are dropped silently.
     */
    public void setShortcuts(List<Shortcut> newShortcuts)
    {

        this.shortcuts.clear();

        for (Shortcut scut: newShortcuts)
        {
            if (this.isShortcutValid(scut)) this.shortcuts.add(scut);
        }

        this.saveShortcuts();
    }

    public List<SifDestination> getSifDestinations()
    {
        return this.sifDestinations;
    }

    /**
     * Linear scan that treats two destinations as the same when isDestIpAndPortEqual matches;
     * program type and the SSL flag play no part in the comparison.
     */
    public boolean isSifDestinationExists(SifDestination dest)
    {

        boolean isExist = false;

        for (SifDestination sd: sifDestinations)
        {
            if (sd.isDestIpAndPortEqual(dest))
            {
                isExist = true;
                break;
            }
        }

        return isExist;
    }

    /**
     * Replaces the list reference only; saveSifDestinations must be called to persist the change
     * and reload it in SifEngine.
     */
    public void setSifDestinations(List<SifDestination> list)
    {
        this.sifDestinations = list;
    }

    private void initSifDestinations()
    {
        this.sifDestinations = new ArrayList<SifDestination>();
        this.loadSifDestinations();
    }

    private void loadShortcuts()
    {

        this.shortcuts = new ArrayList<Shortcut>();

        try {
            // File layout is a big-endian int count followed by three ints per shortcut (session
            // type, destination id, priority), so two shortcuts take 4 + 2 × 12 = 28 bytes. A
            // missing file raises FileNotFoundException, which is an IOException, so it is logged
            // and the list stays empty.
            DataInputStream in = new DataInputStream(new FileInputStream(this.settingsPath + SettingsConstants.shortcutsFileName));
            int size = in.readInt();

            // A file cut short raises EOFException partway through the loop; the shortcuts already
            // added stay in the list.
            for(int i = 0; i < size; ++i)
            {

                int sessType = in.readInt();
                int destId = in.readInt();
                int priority = in.readInt();

                Shortcut scut = new Shortcut(sessType, destId, priority);

                // Entries that fail validation are left out of memory but stay in the file until
                // the next saveShortcuts.
                if (this.isShortcutValid(scut)) this.shortcuts.add(scut);
            }
            in.close();
        }
        catch(IOException ex) {

            Log.w(TAG, ex.getMessage());
        }

    }

    /**
     * Checks only that the destination id is a usable index into the list that matches the session
     * type, by calling get and catching IndexOutOfBoundsException. For example, with three groups,
     * id 3 fails and id 2 passes. Session types outside the three handled cases always count as
     * valid.
     */
    private boolean isShortcutValid(Shortcut shortcut)
    {

        boolean ret = true;
        int sessionType = shortcut.getSessionType();
        int destinationId = shortcut.getDestinationId();

        try
        {
            // Preventing IndexOutOfBoundsException
            if ((sessionType == SettingsConstants.Session_CallGroup) ||
                    (sessionType == SettingsConstants.Session_PageGroup))
            {
                confManager.getGroups().get(destinationId);
            }
            else if (sessionType == SettingsConstants.Session_CallStation)
            {
                confManager.getAddressBook().get(destinationId);
            }
            else if (sessionType == SettingsConstants.Session_MonitorDoorStation)
            {
                confManager.getAddressBookDoorStations().get(destinationId);
            }
        }
        catch (IndexOutOfBoundsException ex)
        {
            Log.w(TAG, "Shortcut is invalid with destination id: " + String.valueOf(destinationId));
            ret = false;
        }

        return ret;
    }

    /**
     * Discards the in-memory list and rereads the file, filtering it against the current
     * confManager, which matters after reinitSettings swaps the manager.
     */
    public void reloadShortcuts() {
        this.loadShortcuts();
    }

    public void saveShortcuts() {

        try {

            // Writes the same count-then-triples layout that loadShortcuts reads and truncates the
            // previous file; on IOException the error is only logged.
            DataOutputStream out = new DataOutputStream(new FileOutputStream(this.settingsPath + SettingsConstants.shortcutsFileName));
            out.writeInt(this.shortcuts.size());

            for (Shortcut scut: this.shortcuts) {
                out.writeInt(scut.getSessionType());
                out.writeInt(scut.getDestinationId());
                out.writeInt(scut.getPriority());
            }
            out.close();
        }
        catch(IOException ex)
        {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Builds the internal paths, optionally resets the folder, copies assets when needed, rewrites
     * the key and certificate files, and then creates the ConfigurationManager with preference
     * values applied on top.
     */
    public void initSettings() {

        settingsPath = mAppContext.getFilesDir().getAbsolutePath();
        settingsPath += "/ixapp_settings/";
        
        File settingsFolder = new File(settingsPath);
        
        String settingsFileName = new String(settingsPath + SettingsConstants.settingsFileName);
        String configFileName = new String(settingsPath + SettingsConstants.configFileName);
        String ringbackToneFileName = new String(settingsPath + SettingsConstants.ringbackFileName);
        String ringtonePagingFileName = new String(settingsPath + SettingsConstants.ringtonePagingFileName);
        String timeoutCallTerminationFileName = new String(settingsPath + SettingsConstants.timeoutCallTerminationFileName);
        String ringtoneNormalFileName = new String(settingsPath + SettingsConstants.ringtoneNormalFileName);
        String ringtonePriorityFileName = new String(settingsPath + SettingsConstants.ringtonePriorityFileName);
        String ringtoneUrgentFileName = new String(settingsPath + SettingsConstants.ringtoneUrgentFileName);
        String beepNormalFileName = new String(settingsPath + SettingsConstants.beepNormalFileName);
        String beepSilentFileName = new String(settingsPath + SettingsConstants.beepSilentFileName);

        // Key and certificate live in the internal folder under fixed names and are overwritten
        // from Constants on every initialisation.
        mPrivKeyAbsPath = new String(settingsPath + "12774930270.tmp");
        mCertAbsPath = new String(settingsPath + "12774930269.tmp");
        // The external folder is only created here; nothing else in this class reads from or
        // writes to it.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	        mSettingsPath = new String(Environment.getExternalStorageDirectory()+ "/ixapp_settings");
	        File sdSettingsFolderFile = new File(mSettingsPath);
	        if (!sdSettingsFolderFile.exists()) {
	        	if(!sdSettingsFolderFile.mkdir())
	        		Log.e(TAG, "Failed to create settings folder: " + sdSettingsFolderFile);
	        }
        }
        
        // Delete all settings in IXAPP settings
        if (mResetSettingsToAppSettingsOnStart && settingsFolder.exists() ) {
        	// Removes only the folder's direct entries; File.delete on a non-empty subfolder
        	// returns false, and the result is not checked.
        	String[] subdirs = settingsFolder.list();
        	for(int i=0; i<subdirs.length; ++i){
        		new File(settingsFolder, subdirs[i]).delete();
        	}
           	settingsFolder.delete();
        }
           
        File settingsFile = new File(settingsFileName);
        File configFile = new File(configFileName);
        File ringbackFile = new File(ringbackToneFileName);
        File ringPagingFile = new File(ringtonePagingFileName);
        File timeoutFile = new File(timeoutCallTerminationFileName);
        File ringNormalFile = new File(ringtoneNormalFileName);
        File ringPriorityFile = new File(ringtonePriorityFileName);
        File ringUrgentFile = new File(ringtoneUrgentFileName);
        File beepNormalFile = new File(beepNormalFileName);
        File beepSilentFile = new File(beepSilentFileName);
        
        // The mkdir call runs first and returns true only when the folder was just created;
        // otherwise the existence checks decide. copyAssets copies all ten known files, not just
        // the missing ones, so if only the silent beep file is missing, an edited settings file is
        // still overwritten with its bundled copy.
        if (settingsFolder.mkdir() ||
        		!settingsFile.exists() || 
        		!configFile.exists() || 
        		!ringbackFile.exists() || 
        		!timeoutFile.exists() || 
        		!ringNormalFile.exists() || 
        		!ringPriorityFile.exists() || 
        		!ringUrgentFile.exists() || 
        		!ringPagingFile.exists() ||
        		!beepNormalFile.exists() ||
        		!beepSilentFile.exists())
        {
        	copyAssets(mAppContext, settingsPath );
        }
        
        // Runs on every initialisation whether or not assets were copied, truncating any earlier
        // contents.
        rewriteFile(mPrivKeyAbsPath, Constants.getPKEY());
        rewriteFile(mCertAbsPath, Constants.getCRT());
       
        // The manager is loaded from the files first and then overridden by the preference values,
        // so stored preferences take precedence over the config file here; reinitSettings runs in
        // the opposite direction.
        this.confManager = new ConfigurationManager();
        this.confManager.Init(settingsFileName, configFileName);
        this.confManager.setMaxCallTime( this.getCallTimeout() );
        this.confManager.setMaxMonitorTime( this.getMonitorTimeout() );
        this.confManager.setFuCallSoundTime( this.getOutgoingCallTimeout() );
        this.confManager.setContinuousPresstalk(this.isForcePtt());
        // Copies the bundled ringtones into the public ringtone folder on every initialisation.
        this.verifyPublicRingtones();
    }
    
    /**
     * Truncates the file and writes all of the data; failures are logged and never thrown, and
     * closing is attempted in the finally block even after a failed write.
     */
    private void rewriteFile(String filename, byte[] data){
    	File file = new File(filename);
    	FileOutputStream os = null;
        try {
        	os = new FileOutputStream(file, false);
            os.write(data);
        }catch (Exception e) {
        	Log.w("TAG", "Could not re-write file "+ filename);
	    }finally{
	    	try {
	    		if(os != null)
	    			os.close();
	        } catch (Exception e) {
	        }
	    }
    }
    
    /**
     * Loads the given config file into a new manager and then copies its timeouts and push-to-talk
     * flag into the preferences, so the config file wins here. Each setter also writes back into
     * the new manager. Assets are not copied and shortcuts are not rechecked; reloadShortcuts does
     * that against the new manager.
     */
    public void reinitSettings(String configFileName)
    {
        settingsPath = mAppContext.getFilesDir().getAbsolutePath();
        settingsPath += "/ixapp_settings/";
        
        String settingsFileName = new String(settingsPath + SettingsConstants.settingsFileName);
        
        this.confManager = new ConfigurationManager();
        this.confManager.Init(settingsFileName, configFileName);
        this.setCallTimeout( this.confManager.getMaxCallTime() );
        this.setMonitorTimeout( this.confManager.getMaxMonitorTime() );
        this.setOutgoingCallTimeout( this.confManager.getFuCallSoundTime() );
        this.setForcePtt(this.confManager.getContinuousPresstalk() );
    }
    
    // Marks whether the permission check has been passed
    public void setPermissionCheck(boolean flag){
    	// Held in memory only, so it returns to false whenever a new process creates the
    	// singleton.
    	permissionCheck = flag;
    }
    
    public boolean isPermissionCheck(){
    	return permissionCheck;
    }
    
    /**
     * Lists the root of the app's assets and copies only the ten known settings files into
     * settingsPath, overwriting existing copies; each file that fails is logged and the loop moves
     * on to the next.
     */
    private void copyAssets(Context context, String settingsPath ) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e(TAG, "Failed to get asset file list." + e.getMessage());
        }
        
        for(String filename : files) {
        	
        	// Copy only the known settings files
        	if(!(filename.equals(SettingsConstants.configFileName) ||
        			filename.equals(SettingsConstants.settingsFileName) ||
        			filename.equals(SettingsConstants.ringbackFileName) ||
        			filename.equals(SettingsConstants.ringtonePagingFileName) ||
        			filename.equals(SettingsConstants.timeoutCallTerminationFileName) ||
        			filename.equals(SettingsConstants.ringtoneNormalFileName) ||
        			filename.equals(SettingsConstants.ringtonePriorityFileName) ||
        			filename.equals(SettingsConstants.ringtoneUrgentFileName) ||
        			filename.equals(SettingsConstants.beepNormalFileName) ||
        			filename.equals(SettingsConstants.beepSilentFileName)))
        		continue;
           
    		try {
	            InputStream in = assetManager.open(filename);
	            // FileOutputStream truncates any existing file with the same name before the asset
	            // bytes are written.
	            OutputStream out = new FileOutputStream(new File(settingsPath, filename));
	            copyFile(in, out);
	            in.close();
	            out.flush();
	            out.close();
    		} catch (IOException e) {
    			Log.e(TAG, "Failed to copy asset file: " + filename + ". " + e.getMessage());
    		}
        }
    }
    
    /**
     * Reads the stream line by line in the platform default charset and adds a newline after each
     * line, so both "a\r\nb" and "a\nb" become "a\nb\n". Closing the reader also closes the given
     * stream.
     */
    public String convertStreamToString(FileInputStream is) throws Exception {

    	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
     }

    public static String getPublicRingtonesDirectory(){
        return mPublicRingtonesDir;
    }

    /**
     * Parsing a plain path yields a Uri without a scheme, whose getPath returns that same path, as
     * verifyPublicRingtones relies on.
     */
    public Uri getPublicNormalRingtone(){
        return Uri.parse(getPublicRingtonesDirectory() + SettingsConstants.ringtoneNormalFileName);
    }

    public Uri getPublicPriorityRingtone(){
        return Uri.parse(getPublicRingtonesDirectory() + SettingsConstants.ringtonePriorityFileName);
    }

    public Uri getPublicUrgentRingtone(){
        return Uri.parse(getPublicRingtonesDirectory() + SettingsConstants.ringtoneUrgentFileName);
    }

    /**
     * For each of the three ringtones, copies the bundled default from the internal folder over
     * the public copy whenever the default exists. Copy failures, such as external storage that
     * cannot be written, are ignored so that initialisation continues.
     */
    public void verifyPublicRingtones(){

        File publicNormalFile = new File(this.getPublicNormalRingtone().getPath());
        File defaultNormalFile = new File(this.getDefaultNormalRingtone().getPath());
        if (defaultNormalFile.exists()){
            try {
                copyFile(defaultNormalFile, publicNormalFile);
            } catch (IOException e) {
            }
        }

        File publicPriorityFile = new File(this.getPublicPriorityRingtone().getPath());
        File defaultPriorityFile = new File(this.getDefaultPriorityRingtone().getPath());
        if (defaultPriorityFile.exists()){
            try {
                copyFile(defaultPriorityFile, publicPriorityFile);
            } catch (IOException e) {
            }
        }

        File publicUrgentFile = new File(this.getPublicUrgentRingtone().getPath());
        File defaultUrgentFile = new File(this.getDefaultUrgentRingtone().getPath());
        if (defaultUrgentFile.exists()){
            try {
                copyFile(defaultUrgentFile, publicUrgentFile);
            } catch (IOException e) {
            }
        }

    }

    public void copyFile(File src, File dst) throws IOException {
        // Opening dst truncates any existing file before the transfer. Both streams are closed
        // also when opening dst or the transfer fails.
        try (FileInputStream inStream = new FileInputStream(src);
                FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // Copies from position 0 for the source size measured at this moment; the
            // try-with-resources block closes both streams afterwards.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; it never closes either stream, so callers
     * such as copyAssets must close them.
     */
    private void copyFile(InputStream in, OutputStream out) 
	        throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}

	private void loadVersionInfo(){
		// Starts as an empty string, so a missing version asset or a failed asset listing leaves
		// an empty suffix for getVersionInfo.
		this.versionInfo  = new String("");

	    AssetManager assetManager = this.mAppContext.getAssets();
	    String[] files = null;
        try {
	        files = assetManager.list("");
	    } catch (IOException e) {
	        Log.e(TAG, "Failed to get asset file list. Exception" + e.getMessage());
	    }
	
	    for(String filename : files) {
	    	if (filename.equals(SettingsConstants.versionFileName)){
	    		try
	   	    	{
	    	        BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(filename)));
	    	        
	    	        // Only the first line is kept; an empty asset makes readLine return null, and
	    	        // versionInfo then becomes null.
	    	        this.versionInfo = br.readLine();
	    	        br.close();
	    	    }
	            catch(IOException e)
	            {
	            	Log.e(TAG, "Failed to load version file! " + e.getMessage());
	    	    }
	            
	    		// Stops scanning once the version file has been found, whether or not it could be
	    		// read.
	    		break;
	    	}
	    }
	}
	
	/**
	 * Joins the package version name, version code and asset line with dots; for example, name
	 * "2.1", code 15 and asset line "b7" give "2.1.15.b7". If the package lookup fails, the bare
	 * asset line is returned.
	 */
	public String getVersionInfo(){
		String result = versionInfo;
		try {
			// get version name and code from the package info
			PackageInfo pi = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0);
			String verName = pi.versionName;
			int verCode = pi.versionCode;
			result = new String();
			// set version in the following format:
			// <App version name>.<App version code>.<version asset contents>
			result += (verName + "." + String.valueOf(verCode) + "." + versionInfo );
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * When the stored value has another type, getBoolean throws ClassCastException; the key is
	 * then removed synchronously with commit and the default is returned. The typed getters below
	 * follow the same recovery pattern.
	 */
	public boolean isAppUnlocked(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		boolean unlocked = SettingsConstants.SHP_APP_UNLOCKED;
		try{
			unlocked = prefs.getBoolean(SettingsConstants.KEY_APP_UNLOCKED, SettingsConstants.SHP_APP_UNLOCKED);
		}catch(ClassCastException e){
			prefs.edit().remove(SettingsConstants.KEY_APP_UNLOCKED).commit();
		}
		return unlocked;
	}
	
	public void setAppUnlocked(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		// Only ever stores true; no method in this class sets the value back to false.
		prefs.edit().putBoolean(SettingsConstants.KEY_APP_UNLOCKED, true).apply();
	}

	public boolean isForcePtt(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		boolean ptt = SettingsConstants.SHP_IS_PTT_ENABLED;
		try{
			ptt = prefs.getBoolean(SettingsConstants.KEY_FORCE_PTT, SettingsConstants.SHP_IS_PTT_ENABLED);
		}catch(ClassCastException e){
			prefs.edit().remove(SettingsConstants.KEY_FORCE_PTT).commit();
		}
		return ptt;
	}
	
	/**
	 * The preference is written asynchronously through apply, while the running
	 * ConfigurationManager is updated at once; the other timeout setters follow the same pattern.
	 */
	public void setForcePtt(boolean enabled){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		prefs.edit().putBoolean(SettingsConstants.KEY_FORCE_PTT, enabled).apply();
		confManager.setContinuousPresstalk(enabled);
	}
	

	public int getCallTimeout(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		int val = SettingsConstants.SHP_CALL_TIMEOUT;
		try{
			val = prefs.getInt(SettingsConstants.KEY_TALK_TIMEOUT, SettingsConstants.SHP_CALL_TIMEOUT);
		}catch(ClassCastException e){
			prefs.edit().remove(SettingsConstants.KEY_TALK_TIMEOUT).commit();
		}
		
		return val;
	}
	
	public void setCallTimeout(int timeout){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		prefs.edit().putInt(SettingsConstants.KEY_TALK_TIMEOUT, timeout).apply();
		confManager.setMaxCallTime(timeout);
	}
	
	public int getMonitorTimeout(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		int val = SettingsConstants.SHP_MONITOR_TIMEOUT;
		try{
			val = prefs.getInt(SettingsConstants.KEY_MONITOR_TIMEOUT, SettingsConstants.SHP_MONITOR_TIMEOUT);
		}catch(ClassCastException e){
			prefs.edit().remove(SettingsConstants.KEY_MONITOR_TIMEOUT).commit();
		}
		return val;
	}
	
	public void setMonitorTimeout(int timeout){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		prefs.edit().putInt(SettingsConstants.KEY_MONITOR_TIMEOUT, timeout).apply();
		confManager.setMaxMonitorTime(timeout);
	}
	
	public int getOutgoingCallTimeout(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		int val = SettingsConstants.SHP_OUTGOING_CALL_TIMEOUT;
		try{
			val = prefs.getInt(SettingsConstants.KEY_OUTGOING_TALK_TIMER, SettingsConstants.SHP_OUTGOING_CALL_TIMEOUT);
		}catch(ClassCastException e){
			prefs.edit().remove(SettingsConstants.KEY_OUTGOING_TALK_TIMER).commit();
		}
		
		return val;
	}
	
	public void setOutgoingCallTimeout(int timeout){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		prefs.edit().putInt(SettingsConstants.KEY_OUTGOING_TALK_TIMER, timeout).apply();
		confManager.setFuCallSoundTime(timeout);
	}
	
	/**
	 * These sound Uris are plain paths into the internal folder and point at files that copyAssets
	 * places there.
	 */
	public Uri getRingbackUri(){
		return Uri.parse(settingsPath + SettingsConstants.ringbackFileName);
	}
	
	public Uri getPagingRingtoneUri(){
		return Uri.parse(settingsPath + SettingsConstants.ringtonePagingFileName);
	}
	
	public Uri getSoundTimeoutUri(){
		return Uri.parse(settingsPath + SettingsConstants.timeoutCallTerminationFileName);
	}

	public Uri getAppServerBeepNormal(){
		return Uri.parse(settingsPath + SettingsConstants.beepNormalFileName);
	}

	public Uri getAppServerBeepSilent(){
		return Uri.parse(settingsPath + SettingsConstants.beepSilentFileName);
	}
	
	public boolean isIncomingPagingEnabled(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		boolean pg = SettingsConstants.SHP_INC_PAGING_ENABLED;
		try{
			pg = prefs.getBoolean(SettingsConstants.KEY_INCOMING_PAGING_ENABLED, SettingsConstants.SHP_INC_PAGING_ENABLED);
		}catch(ClassCastException e){
			prefs.edit().remove(SettingsConstants.KEY_INCOMING_PAGING_ENABLED).commit();
		}
		return pg;
	
	}
	
	/**
	 * Unlike the timeout setters, the paging settings are stored only in preferences and are not
	 * passed to the ConfigurationManager.
	 */
	public void setIncomingPagingEnabled(boolean enabled){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		prefs.edit().putBoolean(SettingsConstants.KEY_INCOMING_PAGING_ENABLED, enabled).apply();
	}
	
	public int getPagingTimeout(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		int val = SettingsConstants.SHP_PAGING_TIMEOUT;
		try{
			val = prefs.getInt(SettingsConstants.KEY_PAGING_TIMEOUT, SettingsConstants.SHP_PAGING_TIMEOUT);
		}catch(ClassCastException e){
			prefs.edit().remove(SettingsConstants.KEY_PAGING_TIMEOUT).commit();
		}
		return val;
	}
	
	public void setPagingTimeout(int timeout){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		prefs.edit().putInt(SettingsConstants.KEY_PAGING_TIMEOUT, timeout).apply();
	}

	/**
	 * Opening a stream, closed again at once, only tests that the stored Uri resolves. Only
	 * FileNotFoundException leads to the bundled default.
	 */
	public Uri getNormalRingtone(){
		Uri uri = getRingtone(SettingsConstants.KEY_RINGTONE_NORMAL);
		try{
			InputStream in = mAppContext.getContentResolver().openInputStream(uri);
			if (in != null) in.close();
		}catch (FileNotFoundException e) {
			uri = getDefaultNormalRingtone();
		}catch (IOException e) {
		}
		return uri;
	}

	/**
	 * Applies the same check as getNormalRingtone, using the priority key and the bundled priority
	 * default.
	 */
	public Uri getPriorityRingtone(){
        Uri uri = getRingtone(SettingsConstants.KEY_RINGTONE_PRIORITY);
		try{
			InputStream in = mAppContext.getContentResolver().openInputStream(uri);
			if (in != null) in.close();
		}catch (FileNotFoundException e) {
            uri = getDefaultPriorityRingtone();
        }catch (IOException e) {
        }
        return uri;
	}

	/**
	 * Applies the same check as getNormalRingtone, using the urgent key and the bundled urgent
	 * default.
	 */
	public Uri getUrgentRingtone(){
        Uri uri = getRingtone(SettingsConstants.KEY_RINGTONE_URGENT);
		try{
			InputStream in = mAppContext.getContentResolver().openInputStream(uri);
			if (in != null) in.close();
		}catch (FileNotFoundException e) {
            uri = getDefaultUrgentRingtone();
        }catch (IOException e) {
        }
        return uri;
	}

    /**
     * Each default is the internal copy that copyAssets places in settingsPath and that
     * verifyPublicRingtones copies from.
     */
    public Uri getDefaultNormalRingtone(){
        return Uri.parse(settingsPath + SettingsConstants.ringtoneNormalFileName);
    }

    public Uri getDefaultPriorityRingtone(){
        return Uri.parse(settingsPath + SettingsConstants.ringtonePriorityFileName);
    }

    public Uri getDefaultUrgentRingtone(){
        return Uri.parse(settingsPath + SettingsConstants.ringtoneUrgentFileName);
    }

    public void setNormalRingtone(Uri value){
	 	setRingtone(SettingsConstants.KEY_RINGTONE_NORMAL, value);
	}

	public void setPriorityRingtone(Uri value){
		setRingtone(SettingsConstants.KEY_RINGTONE_PRIORITY, value);
	}

	public void setUrgentRingtone(Uri value){
		setRingtone(SettingsConstants.KEY_RINGTONE_URGENT, value);
	}

	private Uri getRingtone(String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        // A missing key gives an empty string, which is parsed into an empty Uri, the same result
        // as a stored empty value.
        String strRingtonePreference = prefs.getString(key, "");

		return (strRingtonePreference.isEmpty() ? Uri.parse("") : Uri.parse(strRingtonePreference));
	}

	private void setRingtone(String key, Uri value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);

		String strRingtonePreference = "";
		// A null Uri is stored as an empty string, so getRingtone later returns an empty Uri for
		// that key.
		if (value != null)
			strRingtonePreference = value.toString();
        prefs.edit().putString(key, strRingtonePreference).apply();
	}

	/**
	 * Stores the internal default paths as the chosen ringtones, which the getters then check like
	 * any other stored Uri.
	 */
	public void resetRingtonesToDefaults(){
		setNormalRingtone(getDefaultNormalRingtone());
		setPriorityRingtone(getDefaultPriorityRingtone());
		setUrgentRingtone(getDefaultUrgentRingtone());
	}
	
	public int getAmsipAutoContactMasquearadeEnabled(){
		// Returns a fixed constant and never reads the preferences.
		return SettingsConstants.SHP_AUTO_MASQUERADE_ENABLE;
	}
	
	public boolean isSifEnabled(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		boolean sif = SettingsConstants.SHP_IS_SIF_ENABLED;
		try{
			sif = prefs.getBoolean(SettingsConstants.KEY_SIF_SUPPORT, SettingsConstants.SHP_IS_SIF_ENABLED);
		}catch(ClassCastException e){
			prefs.edit().remove(SettingsConstants.KEY_SIF_SUPPORT).commit();
		}
		return sif;
	}
	
	public void setSifEnabled(boolean enabled){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		prefs.edit().putBoolean(SettingsConstants.KEY_SIF_SUPPORT, enabled).apply();
	}
	
	public int getSifPeriodicTransmission(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		int val = SettingsConstants.SHP_SIF_PERIODIC_TRANSMISSION;
		try{
			val = prefs.getInt(SettingsConstants.KEY_SIF_PERIODIC_TRANSMISSION, SettingsConstants.SHP_SIF_PERIODIC_TRANSMISSION);
		}catch(ClassCastException e){
			prefs.edit().remove(SettingsConstants.KEY_SIF_PERIODIC_TRANSMISSION).commit();
		}
		return val;
	}
	
	public void setSifPeriodicTransmission(int timeout){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		prefs.edit().putInt(SettingsConstants.KEY_SIF_PERIODIC_TRANSMISSION, timeout).apply();
	}
	
	public void saveSifDestinations()
    {

        try {

            Writer out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(this.settingsPath + SettingsConstants.sifDestinationsFileName), "UTF-8"));

            for (SifDestination sd: this.sifDestinations) {

                String line = new String();
                line = line + sd.getProgramType() + ",";
                line = line + sd.getIp() + ",";
                line = line + String.valueOf(sd.getPort()) + ",";
                line = line + (sd.isUseSSL()? "1" : "0");
                line = line + "\n";

                out.write(line);
            }

            out.close();
        }
        catch(IOException ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        // Runs even when writing failed, so SifEngine reloads whatever the file holds at that
        // point.
        SifEngine.getSifEngine().reloadSifDestinations();
    }

    public String getAppServerIp(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		String val = SettingsConstants.SHP_APP_SERVER_IP;
		try{
			val = prefs.getString(SettingsConstants.KEY_APP_SERVER_IP, SettingsConstants.SHP_APP_SERVER_IP);
		}catch(ClassCastException e){
			// This recovery removes the key with apply, not commit, so the removal is written
			// asynchronously.
			prefs.edit().remove(SettingsConstants.KEY_APP_SERVER_IP).apply();
		}
		return val;
    }

	public void setAppServerIp(String ipAddr){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		prefs.edit().putString(SettingsConstants.KEY_APP_SERVER_IP, ipAddr).apply();
    }

	public int getAppServerPort(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		int val = SettingsConstants.SHP_APP_SERVER_PORT;
		try{
			val = prefs.getInt(SettingsConstants.KEY_APP_SERVER_PORT, SettingsConstants.SHP_APP_SERVER_PORT);
		}catch(ClassCastException e){
			prefs.edit().remove(SettingsConstants.KEY_APP_SERVER_PORT).apply();
		}
		return val;
	}

	public void setAppServerPort(int port){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		prefs.edit().putInt(SettingsConstants.KEY_APP_SERVER_PORT, port).apply();
	}

    /**
     * Reads the CSV that saveSifDestinations writes. Columns are program type, IP, port and SSL
     * flag, while the SifDestination constructor takes IP, port, SSL and type. Any flag other than
     * "0" enables SSL.
     */
    private void loadSifDestinations()
    {

        try {

            BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(this.settingsPath + SettingsConstants.sifDestinationsFileName), "UTF-8"));

            String line;
            int lineCounter = 1;

            while ((line = br.readLine()) != null)
            {
                List<String> items = Arrays.asList(line.split(","));

                if (items.size() == 4)
                {
                    int port = Integer.parseInt(items.get(2));

                    boolean useSsl = !items.get(3).equals("0");

                    this.sifDestinations.add(new SifDestination(items.get(1), port, useSsl, items.get(0)));
                }
                else
                {
                    // The counter starts at 1, so the number logged matches the line's position in
                    // the file.
                    Log.e(TAG, "loadSifDestinations - parsing error, line: " + lineCounter);
                }

                ++lineCounter;
            }

            br.close();
        }
        catch(IOException ex) {
            Log.w(TAG, ex.getMessage());
        }
    }
    
    /**
     * Static and based on the application context, so it works without the Settings instance. The
     * stored int is turned into a NetworkPreferences value, and getDefaultNetwork supplies both
     * the default and the fallback after a type mismatch.
     */
    public static NetworkPreferences getNetworkPreferences(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IXAppApplication.getAppContext());

        NetworkPreferences np = NetworkPreferences.getDefaultNetwork();
        try{
            np = NetworkPreferences.fromValue(prefs.getInt(SettingsConstants.KEY_NETWORK_PREFERENCES, np.getValue()));
        }catch(ClassCastException e){
            prefs.edit().remove(SettingsConstants.KEY_NETWORK_PREFERENCES).commit();
    	}
        return np;
    }

    public static void setNetworkPreferences(NetworkPreferences value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IXAppApplication.getAppContext());
        // Stores the enum's int value, the same form that getNetworkPreferences reads back with
        // fromValue.
        prefs.edit().putInt(SettingsConstants.KEY_NETWORK_PREFERENCES, value.getValue()).apply();
    }
}
