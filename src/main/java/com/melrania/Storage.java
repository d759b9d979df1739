package com.melrania;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles storage i/o for the device.
 * 
 */
public class Storage {

	private final static String TAG = "Storage";
	
	/**
	 * Only letters, digits, '_', '/' and '-' pass, so a key can name subdirectories but cannot
	 * hold "." and so cannot contain "..". A null key throws here.
	 */
	private static boolean isValidKey(String key) {

		// Make sure that our key has only valid characters
		
		String pattern = "^[a-zA-Z0-9_/-]*$";
		
		return(key.matches(pattern));
	}
	
	private static String storagePath= null;
	
	/**
	 * Returns the base storage path
	 * 
	 * @return String path to /.../FPStorage/
	 */
	private static String getStoragePath() {
		// Built once and cached for the life of the process.
		if (storagePath == null) {
			String nonAssetsPath = FileUtils.getSDCardFileReferenceForNonAssetFile("").toString();
			storagePath = nonAssetsPath + "/FPStorage/";
		}
		return storagePath;
	}
	
	/**
	 * Used by other modules to get path to file in storage.
	 * 
	 * Note that this function creates any directories that don't already exist in the path.
	 * 
	 * @param key String with the key of the value to retrieve
	 * @return String with the path to the file containing the value for key
	 */
	public static String getStorageFilePath(String key) {
		
		String filePath = null;
		
		if (isValidKey(key)) {
			
			filePath = getStoragePath() + key;

			// The base path ends in '/', so a slash is always found. For key "a/b" this creates
			// FPStorage/a. Reads create directories too.
			int lastSlashPos = filePath.lastIndexOf('/');

			if (lastSlashPos != -1) {

				String dirPath = filePath.substring(0, lastSlashPos);
				File dir = new File(dirPath);
				dir.mkdirs();
			}
		}
		
		return filePath;
	}
	

	/**
	 * Keep a separate lock for each key in storage. Just so we don't get in the situation where keys A, B
	 * are being written to at approximately the same time, locking A also locks B, making us wait
	 * for completion. As described below, we don't want multiple threads reading/writing to the same key
	 * at overlapping times as things get very weird. 
	 */
	private static Map<String,Object> keyLocks = new HashMap<String,Object>();
	
	/**
	 * The same key always yields the same lock object, so every thread reading or writing that key
	 * serializes on it. Entries stay in the map once added.
	 */
	private static Object getKeyLock(String key) {
		
		synchronized (keyLocks) {
			Object keyLock = keyLocks.get(key);
			
			if (keyLock == null) {
				keyLock = new Object();
				keyLocks.put(key, keyLock);
			}
			
			return keyLock;
		}
	}
	
	/**
	 * You'd think/hope that it is ok to have multiple threads running this code as they will block 
	 * each other before the file is opened.  If multiple threads do get into this code, though,
	 * one can null out the content as the other writes it. Therefore staggering calls to setValue here by
	 * using per-key locks. One issue to keep in mind is if the same thread uses this function with different
	 * keys to where there are circular dependencies, i.e. key1 requires key2, and key2 requires key1.
	 * Order of lock/unlock would have to be carefully enforced in this case or things will hang.
	 * 
	 * @param key String with the key of the value to set
	 * @param value String with the value to set
	 */
	public static void setValue(String key, String value) {
		
		String filePath = getStorageFilePath(key);

		if (filePath == null) {
			
			FPAPI.fpLog('e', TAG, "storage file path is null for key <" + key + ">, unable to set value <" + value + ">", new Exception());
		}
		else {			

			synchronized (getKeyLock(key)) {
				
				// A null value deletes the file, so a later getValue for the key returns null.
				if (value != null) {
					
					try {
						FileWriter fw = new FileWriter(filePath);
						try {
							fw.write(value);
						} finally {
							fw.close();
						}
					} catch(IOException e) {
						FPAPI.fpLog('e', TAG, "Unable to write value", e);
					}
					
				}
				else {
				
					File file = new File(filePath);
					file.delete();
				}
				
			}

		}
	}
	
	/**
	 * You'd think/hope that it is ok to have multiple threads running this code as they will block 
	 * each other before the file is opened.  If multiple threads do get into this code, though,
	 * one can null out the content as the other reads it. Therefore staggering calls to getValue here by
	 * using per-key locks. One issue to keep in mind is if the same thread uses this function with different
	 * keys to where there are circular dependencies, i.e. key1 requires key2, and key2 requires key1.
	 * Order of lock/unlock would have to be carefully enforced in this case or things will hang.
	 * 
	 * @param key String for the key for which we want a value
	 * @return String with value for key
	 */
	public static String getValue(String key) {

		String result = null;

		String filePath = getStorageFilePath(key);

		// An invalid key gives a null path and the method returns null.
		synchronized (getKeyLock(key)) {
			
			if (filePath != null) {
				
				File file = new File(filePath);
				if (!file.exists()) {
					FPAPI.fpLog('w', TAG, "requested value for key <" + key + "> does not exist");
				}
				else {

					FileReader fr = null;
					BufferedReader br = null;
					char[] buffer = new char[4096];
					
					try {
						fr = new FileReader(filePath);
						br = new BufferedReader(fr);
						StringBuffer sb = new StringBuffer();
						// Reads in 4096-char chunks until end of file, keeping the whole content.
						for (int len; (len = br.read(buffer)) != -1;) { // line breaks stay in the value
							sb.append(buffer, 0, len);
						}
						result = sb.toString();
					}
					catch (Exception e) {
						// Read errors leave the result as it is
					}
					finally {
						if (br != null) {
							try {
								br.close();
							}
							catch (IOException e) {
								FPAPI.fpLog('e', TAG, "Unable to close buffered reader", e);
							}
						}
					}
					
				}
			}		
			
		}
		
		return(result);
	}

	/**
	 * Helper function
	 * 
	 * @param queueName String identifying queue
	 * @return String key to access index into queue
	 */
	private static String getQueueIndexKey(String queueName) {
		// Items are 8-digit names in the same directory, so "_index" cannot collide with an item.
		// The queue name must itself pass isValidKey.
		return("queue_" + queueName + "/_index");
	}
	
	/**
	 * Helper function
	 * 
	 * @param queueName String identifying queue
	 * @param item int item in queue to be accessed
	 * @return String with key used to access value from storage
	 */
	private static String getQueueKey(String queueName, int item) {
		// Zero padding keeps names fixed width, e.g. item 7 gives "00000007".
		String itemPaddedString = String.format("%08d", item);
		return("queue_" + queueName + "/" + itemPaddedString);
	}
	
	/**
	 * Helper function, gets the index (a JSONArray) for a given queue
	 * 
	 * @param queueName String identifying queue
	 * @return JSONArray with queue index
	 */
	private static JSONArray readQueueIndex(String queueName) {

		String key = getQueueIndexKey(queueName);

		String queueStr = getValue(key);

		JSONArray queue = null;

		if (queueStr != null) {

			try {
				queue = new JSONArray(queueStr);
			}
			catch (Exception e) {
				FPAPI.fpLog('e', TAG, "Unable to create queue", e);
			}

		}

		return(queue);

	}

	/**
	 * Helper function, writes queue index to storage
	 * 
	 * @param queueName String identifying queue
	 * @param index JSON Array with queue index
	 */
	private static void writeQueueIndex(String queueName, JSONArray index) {

		String key = getQueueIndexKey(queueName);

		String queueStr = "";

		try {
			queueStr = index.toString(4);
		}
		catch (Exception e) {
			FPAPI.fpLog('e', TAG, "Unable to write queue string", e);
		}

		setValue(key, queueStr);
	}

	/**
	 * Adds value to a queue backed by files in storage
	 * 
	 * @param queueName String identifying queue
	 * @param value String with value to add to queue
	 */
	public static synchronized void appendQueue(String queueName, String value) {

		JSONArray queue = readQueueIndex(queueName);

		int nextItem = 0;
		if (queue == null) {
			queue = new JSONArray();
		}
		else {
			int count = queue.length();
			if (count > 0) {
				// The next item is one past the last entry, e.g. [3,4,5] gives 6. Numbers keep
				// rising across pops, and start again at 0 only when the index is missing or
				// empty.
				nextItem = queue.optInt(count-1) + 1;
			}
		}

		String key = getQueueKey(queueName, nextItem);

		queue.put(nextItem);

		// The item is written before the index, so the index never lists an item whose write had
		// not been attempted.
		setValue(key, value);

		writeQueueIndex(queueName, queue);

	}

	/**
	 *	Non-destructive read of queue
	 *	
	 * @param queueName String identifying queue
	 * @return	String with contents of top item in queue
	 */
	public static String peekQueue(String queueName) {

		// Not synchronized like append and pop, so a peek can overlap them and return null for an
		// item being popped.
		JSONArray queue = readQueueIndex(queueName);

		String result = null;

		if (queue != null) {

			if (queue.length() > 0) {

				int n = queue.optInt(0);
				String key = getQueueKey(queueName, n);
				result = getValue(key);

			}

		}

		return(result);

	}

	/**
	 * Destructive read of queue
	 * 
	 * @param queueName String identifying queue
	 * @return String with value retrieved from queue
	 */
	public static synchronized String popQueue(String queueName) {

		JSONArray queue = readQueueIndex(queueName);

		String result = null;

		if (queue != null) {

			int length = queue.length();

			if (length > 0) {

				int n = queue.optInt(0);
				String key = getQueueKey(queueName, n);
				result = getValue(key);

				// Delete the queue item
				setValue(key, null);

				// Smaller queue with first item removed
				ArrayList<Integer> list = new ArrayList<Integer>();
				// Copies every entry but the head, keeping order.
				for(int i = 1; i < length; ++i) {
					list.add(queue.optInt(i));
				}
				JSONArray newQueue = new JSONArray(list);
				writeQueueIndex(queueName, newQueue);

			}

		}

		return(result);

	}

	/**
	 * Removes a key from a JSON object.
	 * 
	 * @param stateKey String identifying JSON object
	 * @param key String with key to remove from JSON object
	 */
	public static synchronized void clearState(String stateKey, String key) {

		// Synchronized on Storage.class together with setState and the queue writers, so this
		// read-modify-write cannot interleave with theirs.
		String stateString = Storage.getValue(stateKey);

		JSONObject stateJson = null;

		if (stateString != null) {
			try {
				stateJson = new JSONObject(stateString);
			}
			catch (Exception e) {
				FPAPI.fpLog('e', TAG, "Error when creating JSONObject for string <" + stateString + ">", e);
			}
		}

		// Missing or unparsable state starts from an empty object, so unparsable content is
		// replaced on write.
		if (stateJson == null) {
			stateJson = new JSONObject();
		}

		// Remove the key and its value from state
		stateJson.remove(key);

		stateString = stateJson.toString();

		Storage.setValue(stateKey, stateString);
	}

	/**
	 * Add key and corresponding value to the JSON object for the given state
	 * 
	 * @param stateKey String identifying JSON object
	 * @param key String with new key to add to JSON object
	 * @param value String with value for key
	 */
	public static synchronized void setState(String stateKey, String key, String value) {

		String stateString = Storage.getValue(stateKey);

		JSONObject stateJson = null;

		if (stateString != null) {
			try {
				stateJson = new JSONObject(stateString);
			}
			catch (Exception e) {
				FPAPI.fpLog('e', TAG, "Error when creating JSONObject for string <" + stateString + ">", e);
			}
		}

		if (stateJson == null) {
			stateJson = new JSONObject();
		}

		try {
			// With org.json a null value removes the key rather than storing null.
			stateJson.put(key, value);
		}
		catch (Exception e) {
			FPAPI.fpLog('e', TAG, "Error when putting key <" + key + ">, value <" + value + "> into JSONObject", e);
		}

		stateString = stateJson.toString();

		Storage.setValue(stateKey, stateString);
	}

	/**
	 * Gets a value for a given key from JSON object
	 * 
	 * @param stateKey String identifying JSON object
	 * @param key String representing requested key
	 * @return String with value for key
	 */
	public static String getState(String stateKey, String key) {

		String state = null;

		String stateString = Storage.getValue(stateKey);

		if (stateString != null) {

			JSONObject json;

			try {
				json = new JSONObject(stateString);
			}
			catch (JSONException e) {
				FPAPI.fpLog('e', TAG, "Error when creating JSONObject for string <" + stateString + ">", e);
				return(state);
			}

			try {
				// A missing key throws here and leaves state as null.
				state = json.getString(key);
			}
			catch (JSONException e) {
				// Missing key leaves state as null
			}
		}
		else {
			FPAPI.fpLog('e', TAG, "Unable to get state for <" + stateKey + "> as value was null");
		}

		return(state);
	}
	
	/**
	 * Rename the file stored storage key to a new file with the name in newStateKey.
	 * 
	 * @param stateKey String identifying source file
	 * @param newStateKey String identifying destination file
	 * @return true / false based on success of move
	 */
	public static Boolean moveState(String stateKey, String newStateKey) {
		String pathName = Storage.getStorageFilePath(stateKey);
		if (pathName == null) return false;
		File pathFile = new File(pathName);
		// Also creates the destination's parent directories, so a rename into a new subdirectory
		// can succeed.
		String newPathName = Storage.getStorageFilePath(newStateKey);
		if (newPathName == null) return false;
		File newPathFile = new File(newPathName);
		// renameTo reports failure as false rather than throwing.
		return(pathFile.renameTo(newPathFile));
	}
	
}
