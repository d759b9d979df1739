package com.melrania;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Asynchronous Unzip task that decompresses the downloaded content archive and reports progress.
 */
public class Unzipper extends AsyncTask<String, Integer, Long> {
	
	private final static String TAG = "Unzipper";
	
	private final File mZipFile;
	private final File mUnzipToPath;
	private final UnzipperDelegate mDelegate;
	// Unique id of this Unzipper.
	private int mUnzipperId;
	// Dictionary containing reference to actively running Unzipper instances.
	static JSONObject gActiveUnzippersDict = null;
	// Next id to assign to a new Unzipper.
	static int gUnzipperId = 1;
	
	/**
	 * Create unzipper object with specified args and start it in the background.
	 * @param zipFilePath String containing path and filename to zip file to unzip
	 * @param targetDirectory String containing path to directory where unzipped files should be placed
	 * @param delegate Receiver of progress and completion callbacks
	 * @return An int encoding unique key associated with unzipper
	 */
	public static synchronized int unzip(String zipFilePath, String targetDirectory, UnzipperDelegate delegate) {
		Unzipper unzipper = new Unzipper(zipFilePath, targetDirectory, delegate);
		if (gActiveUnzippersDict == null)
			gActiveUnzippersDict = new JSONObject();
		try {
			// The id is stored as a string key so cancel can find the instance by the int returned
			// below.
			gActiveUnzippersDict.put(unzipper.getUnzipperIdAsString(), unzipper);
		} catch (Exception exception) {}
		unzipper.execute();
		return unzipper.getUnzipperId();
	}
	
	public static synchronized void cancel(int unzipperId) {
		Unzipper unzipper = null;
		try {
			// An unknown id, or no registry at all, throws here; the exception is swallowed and
			// nothing is removed.
			unzipper = (Unzipper) gActiveUnzippersDict.get(String.valueOf(unzipperId));			
			unzipper.cancel();	
		} catch (Exception exception) {}
		if (unzipper != null)
			unzipper.removeFromActiveUnzippersDict();
	}
	
	private Unzipper(String zipFilePath, String targetDirectory, UnzipperDelegate delegate) {
		mZipFile = new File(zipFilePath);
		mUnzipToPath = new File(targetDirectory);
		mDelegate = delegate;
		// Ids start at 1 and are only assigned inside the synchronized unzip, so two instances
		// never share an id.
		mUnzipperId = gUnzipperId;
		++gUnzipperId;
	}
	
	private void cancel() {
	}
	
	private int getUnzipperId() {
		return mUnzipperId;
	}
	
	private String getUnzipperIdAsString () {
		return Integer.toString(mUnzipperId);
	}
	
	// Entries must not escape the target directory (e.g. through "../" in their names)
	private boolean isInsideUnzipPath(String path) throws IOException {
		String target = mUnzipToPath.getCanonicalPath();
		String canonical = new File(path).getCanonicalPath();
		// The added separator stops a sibling such as "/x/out2" from passing for target "/x/out".
		return canonical.equals(target) || canonical.startsWith(target + File.separator);
	}
	
	@Override
	protected Long doInBackground(String... urls) {
		boolean success = false;
		long index = 0;
		ZipInputStream zis = null;

		try {
			
			// Open the zip file
			FileInputStream fin = new FileInputStream(mZipFile);
			zis = new ZipInputStream(new BufferedInputStream(fin));
			
			// let's try to get one record at a time from zip file

			ZipFile zipFile = new ZipFile(mZipFile);
			int fileCount = zipFile.size();
			zipFile.close();

			// For each entry in the zip file, unzip into directory.
			for (;;) {
				ZipEntry ze = zis.getNextEntry();
				
				// A null entry marks the end of the archive.
				if (ze == null) { break;	}

				index += 1;
				reportProgress(index, fileCount);

				String zipFileName = ze.getName();
				
				if (!ze.isDirectory()) {
					
					String fullUnzipPath = mUnzipToPath + "/" + zipFileName;
					
					// Entries resolving outside the target are skipped but still count toward
					// progress.
					if (isInsideUnzipPath(fullUnzipPath)) {

						// Make all the directories, if required

						new File(fullUnzipPath).getParentFile().mkdirs();

						// Unzip the file in chunks.
						
						byte[] buffer = new byte[65536];
						
						FileOutputStream fout = new FileOutputStream(fullUnzipPath);
						int count;
					
						try {
							// -1 here ends the current entry, not the archive.
							while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
								fout.write(buffer, 0, count);
							}
						}
						finally {
							/* close the output streams */
							fout.close();
						}
					}
					
				}
				else {
					
					File unzippedFile = new File(mUnzipToPath + "/" + zipFileName);				
					if (isInsideUnzipPath(unzippedFile.getPath())) {
						unzippedFile.mkdirs();
					}
					
				}

				zis.closeEntry();
				
			}

			zis.close();
			
			success = true;
			
			// Progress reports stop at 99 until the whole archive is unzipped
			mDelegate.onUnzipProgress(100, mUnzipperId);
		}
		catch (Exception e) {
			
			FPAPI.fpLog('d', TAG, "unzip error");
		}
		finally {
			try {
				if (zis != null) zis.close();
			} catch (IOException e) {}
		}

		// Called from the background thread on both success and failure, then the instance
		// deregisters.
		mDelegate.onUnzipComplete(success, mUnzipperId);
		removeFromActiveUnzippersDict();

		return index;
	}
	
	protected void reportProgress(long index, int fileCount) {
		
		float f = 0;
		if (fileCount > 0) {
			// For example, entry 3 of 8 gives 0.375, reported as 37.
			f = (float)index / (float)fileCount;
		}
		
		int p = (int) (f * 100.0f);
		if (p < 0) p = 0;
		if (p > 99) p = 99; // Give the app layer a chance to say 100%
		
		publishProgress(p);
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		// AsyncTask runs this on the UI thread, unlike the 100% and completion callbacks, which
		// come from the background thread.
		mDelegate.onUnzipProgress(progress[0], mUnzipperId);
	}
	
	private void removeFromActiveUnzippersDict() {
		synchronized (Unzipper.class) {
			if (gActiveUnzippersDict != null) {
				gActiveUnzippersDict.remove(getUnzipperIdAsString());
				// The registry is dropped when empty, and unzip creates it again on demand.
				if (gActiveUnzippersDict.length() == 0)
					gActiveUnzippersDict = null;
			}
		}
	}
	
	static interface UnzipperDelegate {
		void onUnzipProgress(int percentage, int id);
		void onUnzipComplete(boolean success, int id);
	}
	
}
