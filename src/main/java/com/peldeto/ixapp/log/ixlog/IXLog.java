package com.peldeto.ixapp.log.ixlog;

import android.os.Environment;

import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.settings.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes IXLogEntry lines to one file per day from a single background thread. Callers only
 * enqueue entries, so they never wait on file I/O.
 */
public class IXLog {
	
	private static final String TAG = IXLog.class.getSimpleName();
	
	// IX log file name has the next format: ixapp_yy_mm_dd.log
	private static final String LOG_FILE_NAME = "ixapp_%s.log";
	private static final String LOG_FILE_NAME_POSTFIX = "yy_MM_dd";	
	/**
	 * Matches only the daily log names, so listing and pruning skip every other file in the
	 * settings directory.
	 */
	private static final String LOG_FILE_NAME_PATTERN = "^(ixapp_)(\\d{1,2}_\\d{1,2}_\\d{1,2}).log$";
	
	/**
	 * Number of daily files kept. Whenever a new file is created, files older than this are
	 * deleted.
	 */
	private static final int LOG_HISTORY = 7;
	
	// IXLog instance (we need a single object)
	private static volatile IXLog mInstance = null;
		
	// IX log file
	private File mLogFile;
	
	// Thread safe message buffer/queue
	private final BlockingQueue<IXLogEntry> mQueue = new LinkedBlockingQueue<IXLogEntry>();
	
	// Thread for consuming queue data
	private final Thread mLogThread;

	private String mLogDir;
	
	
	/**
	 * The consumer thread starts here and runs until it is interrupted.
	 */
	private IXLog() {
		mLogDir = getLogDir();
		initLogFile(new Date());
		mLogThread = new Thread(new LogConsumer());
		mLogThread.start();
	}
	
    /**
     * @return single instance of IXLog (it es ensured that only one instance of 
     * IXLog could be created!)
     */
    public static IXLog getInstance() {
		// The volatile field lets the unlocked first check see a fully built instance. The lock
		// ensures only one consumer thread is ever started.
		if (mInstance == null) {
            synchronized (IXLog.class) {
                if (mInstance == null) {
                	mInstance = new IXLog();
                }
            }
        }		
		
		return mInstance;
	}
    
    /**
     * Checks if logging current message is allowed
     */
    public static boolean isLoggingAllowed()
    {
    	return Log.isLogEnabled() ? true : false;
    }
    
    /**
     * Static method for receiving a new message to be logged
     * @param entry
     */
    public static void logMsg(IXLogEntry entry) {

    	// Checked only at enqueue time, so entries already queued are still written after logging
    	// is turned off.
    	if (isLoggingAllowed()){
    		getInstance().put(entry);
    	}
			
	}
    
    /**
     * Method for receiving a new message to be logged
     * @param entry
     */
    public void log(IXLogEntry entry) {

    	if (isLoggingAllowed()){
    		put(entry);
    	}
			
	}
      
    /**
     * Thread safe method for adding a new entry to the queue. 
     * @param entry
     */
    protected void put(IXLogEntry entry) {
    	
    	// Null entries are dropped here, since the queue itself rejects null.
    	if (entry != null){
    		try {   			
    			// The queue is unbounded, so this never waits for space and fails only if the
    			// caller is interrupted.
    			mQueue.put(entry);
    		} catch (InterruptedException e) {
    			Log.e(TAG, "Could not log a new message: " + e.getMessage());
    		}
    	}    	
    }
        
    

	/** 
	 * Gets all (full paths) log files
	 * @return array of String
	 */
	public static String[] getLogFiles(){
		
		// The same folder as the instance's mLogDir, without getInstance: the constructor's pruning
		// comes here before the instance is set.
		String dirPath = getLogDir();
		final File dir = new File(dirPath);
		
		final FilenameFilter filter = new FilenameFilter(){			

			@Override
			public boolean accept(File dir, String filename) {
				return filename.matches(LOG_FILE_NAME_PATTERN);
			}
			
		};
		
		String[] logs = dir.list(filter);
		String[] rv;
		
		if (logs != null && logs.length > 0){
			rv = new String[logs.length];
			
			for (int i=0; i < logs.length; i++){
				// dirPath already ends with a separator, so plain concatenation gives a full path.
				rv[i] = dirPath + logs[i];
			}			
		}
		else{
			// Never null: a missing or unreadable directory gives an empty array.
			rv = new String[0];
		}
		
		return rv;
		
	}
	
	/**
	 * Removes all log files in app log dir 
	 */
	public static void deleteLogs(){
		String[] files = getLogFiles();
		for (String f: files){
			new File(f).delete();
		}
	}
	
	private static String getLogDir(){
		return Settings.getSettingsPath() + File.separator;		
	}
	
	private static String getLogFileName(Date date){
		
		String postfix = new SimpleDateFormat(LOG_FILE_NAME_POSTFIX, Locale.US).format(date);
		
		return String.format(LOG_FILE_NAME, postfix);
	}
    
    /**
     * Creates the log dir if external storage is mounted.
     * @return log dir object or null if it is not available
     */
    private File initLogDir() {
    	      
    	File dir = null;
    	
    	boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    	
    	// Nothing is created unless external storage is mounted; a null result makes the consumer
    	// skip the entry.
    	if(isSDPresent){
    		dir = new File(mLogDir);
    		
    		// Creates one directory level only; dir becomes null if that fails.
    		if(!dir.exists() && !dir.mkdir()){
    			dir = null;
    		}
    	}


    	
    	return dir;
    }
    
    /*
     * Checks log files quantity, if it reached the max value older
     * log files are removed
     */
    private void checkLogDir(Date date) {
    	
    	// get only ix log files (in specified directory)    	
    	String[] logs = getLogFiles();   	
 
    	if (logs.length > LOG_HISTORY){    		
    		// Names use zero-padded yy_MM_dd, so text order is date order, oldest first. With 9
    		// files and LOG_HISTORY 7, the first 2 are deleted.
    		Arrays.sort(logs);
 
    		for (int i=0; i < logs.length-LOG_HISTORY; i++){
    			new File(logs[i]).delete();    			
    		}		
    	}    	
    }
    
    /*
     * Check if current log file exists otherwise creates a new log file
     * @return File object
     */
    private File initLogFile(Date date) {
    	
        // Search/Creates log folder 
    	File dir = initLogDir();
    	if (dir == null){
    		mLogFile = null;
    	}
    	else{       		
	   		File file = new File(mLogDir +  getLogFileName(date));   	

	   		// Keeps the current day's file while it exists. If it was deleted, the else branch
	   		// creates it again.
	   		if (mLogFile != null && mLogFile.getAbsolutePath().equals(file.getAbsolutePath()) && mLogFile.exists()){
	   			if (!file.isFile()){
	   				mLogFile = null;
	   			}
	   		}   		
	   		else{
	   			//need to create a new log file
	   			if(!file.exists()){
	   				// try to create a new log file					
					try {	
						// Pruning runs only when a new daily file is created, so old files remain
						// until the first entry of a new day.
						if(file.createNewFile()){	
							mLogFile = file;	
							checkLogDir(date);
						}						
					} catch (IOException e) {
						Log.e(TAG, "Could not to create IX log file: " + e.getMessage());
						mLogFile = null;
					}
	   			}				
	   			else if (file.exists() && !file.isFile()) {
	   				//file is not a file :)
	   	    		mLogFile = null;
	   	    	}   		
	   			else{
	   				mLogFile = file;
	   			}
	   		}  		
    	}
    	
    	return mLogFile;

    }

    /** 
     * 	Thread, which consumes a queue of IXLogEntry objects 
     */
    private class LogConsumer implements Runnable {    	

    	@Override
    	public void run() {             
    		// The file is checked once per entry, which moves logging to a new file after midnight
    		// without a timer.
    		while (true) {
    			try {
    				IXLogEntry entry = mQueue.take();   
    				File file = initLogFile(new Date());
    				if (file == null){
    					Log.w(TAG, "Could not create a IX log file!");
    				}
    				else{
    					log(entry, file);
    				}
    			} catch (InterruptedException e) {       			  
    				Log.w(TAG, "Could not log a new message: " + e.getMessage());
    				// Interruption ends this thread; entries queued afterwards are never written.
    				return;
    			}
    		}
    	}    
 
    	private void log(IXLogEntry entry, File file) {
    		
    		Log.e(TAG, "Writing to IX log message - " +entry.toString());
    		
    		FileOutputStream outStream;			
			OutputStreamWriter outStreamWriter = null;
			try {
				// The file is opened in append mode and closed after every entry, so each line is
				// flushed before the next entry is taken.
				outStream = new FileOutputStream(file, true);
			} catch (FileNotFoundException e) {
				Log.w(TAG, "Could not write a message to the IX log: " + e.getMessage());
				return;
			}
			
			try {
				outStreamWriter = new OutputStreamWriter(outStream, "UTF-8");
				outStreamWriter.append(entry.toString());
				outStreamWriter.append('\n');
				outStreamWriter.flush();
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG, "Could not write a message to the IX log: " + e.getMessage());
			} catch (IOException e) {
				Log.w(TAG, "Could not write a message to the IX log: " + e.getMessage());
			}
			finally{
				if (outStreamWriter != null){
					try {
						// Closing the writer also closes outStream.
						outStreamWriter.close();
					} catch (IOException e) {
						// ignored
					}
				}
			}
    	}
	}
}
