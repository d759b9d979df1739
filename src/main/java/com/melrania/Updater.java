/*
 * Manages a cache directory on external storage where the bundled content sets (catalog, hub,
 * hub_custom) can be superseded by versioned copies under major/ and minor/. getVersions merges
 * the bundled seed versions, read from assets once, with the version.txt of each overlay
 * directory, and deleteIfOlder uses that map to remove overlays older than what they override.
 * Download and unzip requests run asynchronously with the singleton as delegate; each started
 * session is stored by id in gSessions, and its progress and result are forwarded to a web view
 * callback. The download, unzip, delete, replace and overlay operations each resolve their paths
 * under the cache root and refuse any that canonicalize outside it.
 */
package com.melrania;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Implements both delegate interfaces so that the one instance from get() can receive DownloadFile
 * and Unzipper callbacks and route them to the static session methods.
 */
public class Updater
    implements
    DownloadFile.DownloadDelegateInterface,
    Unzipper.UnzipperDelegate
{
    private static final String TAG = "Updater";
    /**
     * Created on the first call to get(); this instance is passed as the delegate for every
     * download and unzip started here.
     */
    private static Updater gInstance = null;
    public static Updater get() {
        if( gInstance == null ) {
            gInstance = new Updater();
        }

        return gInstance;
    }

    /**
     * Private so that instances come only from get().
     */
    private Updater() {
    }

    /**
     * Joins its argument onto the Fingerprint.cache folder without normalizing it, so "minor/"
     * becomes .../Fingerprint.cache/minor/ and "" gives the cache root with a trailing slash; a
     * null argument is appended as the text null.
     */
    public static String getPath( String path ) {

        String slash = "/";
        String documents = FileUtils.getSDCardFileReferenceForNonAssetFile( "" ).toString();
        String result = documents + slash + "Fingerprint.cache" + slash + path;

        return result;
    }

    // true if fullPath resolves to a location inside the cache directory
    private static boolean isInCache( String fullPath ) {
        try {
            // Canonical paths resolve .. segments and symbolic links, so a request like
            // minor/../../x is judged by where it really points rather than by its text.
            String base = new File( getPath( "" ) ).getCanonicalPath();
            String target = new File( fullPath ).getCanonicalPath();
            // Appending the separator stops a sibling such as Fingerprint.cache2 from passing a
            // plain prefix test, and the equals check accepts the root itself; any IO failure
            // while canonicalizing counts as outside.
            return target.equals( base ) || target.startsWith( base + File.separator );
        } catch( IOException e ) {
            return false;
        }
    }


    // reads an entire file into a string
    public static String readFile( String fileName ) throws IOException {
        File f = new File( fileName );
        // The file length only sets the builder's starting capacity.
        StringBuilder source = new StringBuilder( (int)f.length() );
        Scanner scan = new Scanner( f );
        String newLine = System.getProperty( "line.separator" );
        try {
            // Each line, the last one included, gets the platform line separator appended, so
            // non-empty content ends with a separator; callers trim the result.
            while( scan.hasNextLine() ) {
                source.append( scan.nextLine() + newLine );
            }
            return source.toString();
        } finally {
            scan.close();
        }
    }

    // versions of the seed content bundled in the app's assets, computed once
    private static String gSeedVersionStr = null;
    /**
     * Builds the seed map once and keeps it as a string, then parses a fresh JSONObject on each
     * call so callers such as getVersions can add minor and major entries without changing the
     * cached copy. Any failure yields an empty object.
     */
    private static JSONObject getCachedSeedVersion() {
        try {
            if( gSeedVersionStr == null ) {
                JSONObject d = new JSONObject();
                getSeedVersion( d );
                gSeedVersionStr = d.toString();
            }
            JSONObject o = new JSONObject( gSeedVersionStr );
            return o;
        } catch( Exception e ) {
            return new JSONObject();
        }
    }

    /**
     * Reads fingerprint/<name>/version.txt from the app assets for each of the three fixed names
     * and stores the trimmed text under versions.seed, e.g.
     * {"seed":{"catalog":"2.3","hub":"1.0","hub_custom":""}} when the last file cannot be read.
     */
    private static void getSeedVersion( JSONObject versions ) {
        String[] subDirs = { "catalog", "hub", "hub_custom" };
        if( subDirs != null ) {

            for( String item : subDirs ) {
                String result = "";
                try {
                    String uriPath = item+"/version.txt";
                    InputStream istream = FPAPI.get().getActivity().getAssets().open( "fingerprint/" + uriPath );
                    // The buffer is sized by available() and filled with a single read call.
                    byte[] buffer = new byte[istream.available()];
                    istream.read(buffer);
                    istream.close();
                    // Decoded with the platform default charset.
                    result = new String(buffer);
                } catch( Exception e ) {
                    // do nothing; if it fails, result keeps its intialized, empty string value
                }
                if( result == null ) {
                    result = "";
                } else {
                    result = result.trim();
                }

                // The seed object is created on the first pass and reused for the remaining names.
                JSONObject seedObject = versions.optJSONObject( "seed" );
                if( seedObject == null ) {
                    seedObject = new JSONObject();
                    try {
                        versions.put( "seed", seedObject );
                    } catch( Exception e ) {
                    }
                }
                try {
                    seedObject.put(item, result);
                } catch( Exception e ) {
                }
            }
        }
    }

    /**
     * Records, for each visible subdirectory of path, the trimmed text of its version.txt under
     * versions[location][name]. path must end with a separator because entry names are appended to
     * it directly. Returns false when path cannot be listed or has no entries, and true otherwise,
     * even if nothing was recorded.
     */
    public static boolean collectVersions( JSONObject versions, String location, String path ) {

        File f = new File( path );

        String[] subDirs = f.list();
        if( subDirs != null ) {

            int nSubFiles = subDirs.length;
            if( nSubFiles == 0 ) {
                return false;
            }

            for( int i=0; i<nSubFiles; i++ ) {
                String item = subDirs[i];
                String subPath = path + item;

                File test = new File( subPath );
                if( test.isDirectory() ) {
                    // afterRoot is just the entry name; names beginning with a period are skipped,
                    // so hidden entries never get a version.
                    String afterRoot = subPath.substring( path.length(), subPath.length() );
                    int firstPeriod = afterRoot.indexOf( "." );
                    if( firstPeriod != 0 ) {

                        String uriPath = item+"/version.txt";
                        String fileSuffix = location + "/" + uriPath;
                        // The version file is looked up through AssetCache under
                        // location/name/version.txt; when that returns null, the asset
                        // name/version.txt is cached under the same suffix and the lookup is
                        // repeated.
                        File dstFile = AssetCache.loadCacheFile( fileSuffix );
                        if( dstFile == null ) {
                            try {
                                AssetCache.cacheAssetFile( uriPath, fileSuffix );
                                dstFile = AssetCache.loadCacheFile( fileSuffix );
                            } catch( IOException e ) {
                                e.printStackTrace();
                            }
                        }
                        String result = "";
                        // A missing or unreadable file still records the name, with an empty
                        // version that deleteIfOlder treats like no overlay.
                        if( dstFile != null ) {
                            try {
                                result = Updater.readFile( dstFile.getPath() );
                            } catch( IOException e ) {
                                // do nothing; if it fails, result keeps its intialized, empty string value
                            }
                        }
                        if( result == null ) {
                            result = "";
                        } else {
                            result = result.trim();
                        }

                        JSONObject d = versions.optJSONObject( location );
                        if( d == null ) {
                            d = new JSONObject();
                            try {
                                versions.put( location, d );
                            } catch( Exception e ) {
                            }
                        }
                        try {
                            d.put( item, result );
                        } catch( Exception e ) {
                        }
                    }
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Result shape is {seed:{...}, minor:{name:version}, major:{name:version}}. The directories
     * are created first so a first run lists an empty directory, and the minor or major key
     * appears only when that directory holds a visible subdirectory.
     */
    public static JSONObject getVersions() {

        JSONObject versions = getCachedSeedVersion();

        String minorPath = getPath( "minor/" );
        File f = new File(minorPath);
        f.mkdirs();
        Updater.collectVersions( versions, "minor", minorPath );

        String majorPath = getPath( "major/" );
        f = new File(majorPath);
        f.mkdirs();
        Updater.collectVersions( versions, "major", majorPath );

        return versions;
    }


    /**
     * Maps a session id, as a decimal string, to the callback that reports that session's progress
     * and result; set back to null when the last session ends.
     */
    static JSONObject gSessions = null;
    public static void sessionStart( int sessionId ) {
        if( gSessions == null ) {
            gSessions = new JSONObject();
        }
        // A new callback object is made for each session and replaces any entry already held under
        // the same id.
        FPWebView.FPNativeResult nativeResult = new FPWebView.FPNativeResult();
        try {
            gSessions.put( Integer.toString(sessionId), nativeResult );
        } catch( Exception e ) {
        }
    }

    /**
     * Success is reported as 100 and failure as -1, with false as the second argument, before the
     * entry is dropped.
     */
    public static void sessionEnd( boolean isSuccess, int sessionId ) {
        FPWebView.FPNativeResult nativeResult = (FPWebView.FPNativeResult) gSessions.opt( Integer.toString(sessionId) );
        nativeResult.callback( isSuccess ? 100 : -1, false );
        gSessions.remove( Integer.toString(sessionId) );
        if( gSessions.length() == 0 ) {
            gSessions = null;
        }
    }

    public static void sessionProgress( int progress, int sessionId ) {
        if( gSessions != null ) {
            FPWebView.FPNativeResult nativeResult = (FPWebView.FPNativeResult) gSessions.opt( Integer.toString(sessionId) );
            // Clamped to 0..99 so that only sessionEnd reports 100; e.g. 150 becomes 99 and -5
            // becomes 0.
            if( progress < 0 ) {
                progress = 0;
            } else if( progress > 99 ) {
                progress = 99;
            }
            // An id with no registered callback is only logged.
            if( nativeResult == null ) {
                FPAPI.get().fpLog( 'd', TAG, "In Updater::sessionProgress, nativeResult is null!" );
            } else {
                nativeResult.callback( progress, true );
            }
        }
    }

    public void onDownloadProgress( int progress, int sessionId ) {
        Updater.sessionProgress( progress, sessionId );
    }

    public void onDownloadComplete( boolean isSuccess, int sessionId ) {
        Updater.sessionEnd( isSuccess, sessionId );
    }

    /**
     * cachePath is relative to the cache root; a path resolving outside it is logged and ignored,
     * and no session is started.
     */
    public static void download( String uri, String cachePath ) {
        String fullCachePath = Updater.getPath( cachePath );
        if( ! isInCache( fullCachePath ) ) {
            FPAPI.get().fpLog( 'd', TAG, "download path outside cache: "+cachePath );
            return;
        }

        // set up the file's parent directory
        {
            // Only the parent is created; the file itself is left for the download to write.
            File f = new File(fullCachePath);
            String parentPath = f.getParent();

            File parent = new File(parentPath);
            parent.mkdirs();
        }

        // The session is registered under the id DownloadFile returns, after the download has been
        // started.
        int sessionId = DownloadFile.download( uri, fullCachePath, Updater.get() );
        Updater.sessionStart( sessionId );
    }

    public void onUnzipProgress( int progress, int sessionId ) {
        Updater.sessionProgress( progress, sessionId );
    }

    public void onUnzipComplete( boolean isSuccess, int sessionId ) {
        Updater.sessionEnd(isSuccess, sessionId);
    }

    /**
     * Both paths are relative to the cache root and both must resolve inside it; the output
     * directory is created before extraction starts.
     */
    public static void unzip( String inputPath, String outputPath ) {
        String fullInputPath = Updater.getPath( inputPath );
        String fullOutputPath = Updater.getPath( outputPath );
        if( ! isInCache( fullInputPath ) || ! isInCache( fullOutputPath ) ) {
            FPAPI.get().fpLog( 'd', TAG, "unzip path outside cache" );
            return;
        }

        // set up the output directory
        File f = new File(fullOutputPath);
        f.mkdirs();

        int sessionId = Unzipper.unzip( fullInputPath, fullOutputPath, Updater.get() );
        Updater.sessionStart( sessionId );
    }

    /**
     * Returns true when nothing exists at f, otherwise the result of removing the directory tree
     * or the single file.
     */
    public static boolean deepDelete( File f ) {
        boolean result = true;
        if( f.exists() ) {
            if( f.isDirectory() ) {
                result = Helper.deleteDirectory(f);
            } else {
                result = f.delete();
            }
        }
        return result;
    }

    /**
     * Returns false only when the path resolves outside the cache, and true otherwise, whatever
     * the deletion reports.
     */
    public static boolean deletePath( String path ) {
        String fullPath = Updater.getPath( path );
        if( ! isInCache( fullPath ) ) {
            return false;
        }
        File f = new File( fullPath );
        Updater.deepDelete(f);

        return true;
    }

    public static boolean replaceDirectory( String dstPath, String srcPath ) {
        String dstDirPath = Updater.getPath(dstPath);
        String srcDirPath = Updater.getPath(srcPath);
        if( ! isInCache( dstDirPath ) || ! isInCache( srcDirPath ) ) {
            return false;
        }

        File dst = new File(dstDirPath);
        // The destination is deleted first so the rename is not blocked by an existing item; the
        // method returns the rename's result.
        Updater.deepDelete(dst);

        File src = new File(srcDirPath);
        boolean result = src.renameTo(dst);

        return result;
    }

    // will overlay the contents of srcPath over those of dstPath
    public static boolean overlayDirectory( String dstPath, String srcPath ) {
        String dstDirPath = Updater.getPath(dstPath);
        String srcDirPath = Updater.getPath(srcPath);
        if( ! isInCache( dstDirPath ) || ! isInCache( srcDirPath ) ) {
            return false;
        }

        File dst = new File(dstDirPath);
        dst.mkdirs();

        File srcDir = new File(srcDirPath);

        File[] dirEnum = Helper.deepListFiles(srcDir);
        for (int count=0; count<dirEnum.length; count++) {
            File f = dirEnum[count];
            String itemPath = f.getAbsolutePath();
            // rel strips the source root from each item's absolute path, e.g. source
            // .../Fingerprint.cache/tmp and item .../tmp/js/app.js give /js/app.js, which lands at
            // .../Fingerprint.cache/minor/js/app.js when the destination is minor.
            String rel = itemPath.substring(srcDirPath.length());
            String dstItemPath = dstDirPath + rel;

            File newSrc = new File(itemPath);
            boolean newSrcIsDirectory = false;
            if (newSrc.exists()) {
                newSrcIsDirectory = newSrc.isDirectory();
            }

            File newDst = new File(dstItemPath);
            boolean newDstIsDirectory = false;
            boolean newDstExists = newDst.exists();
            if( newDstExists ) {
                newDstIsDirectory = newDst.isDirectory();

                if( ! newSrcIsDirectory || ! newDstIsDirectory ) {
                    Updater.deepDelete(newDst);
                    newDstExists = false;
                }
            }

            if( newSrcIsDirectory ) {
                if( ! newDstExists ) {
                    newDst.mkdirs();
                }
            } else {
                newSrc.renameTo( newDst );
            }
        }

        Updater.deepDelete(srcDir);

        return true;
    }

    public static void refresh() {
        FPAPI.get().restartWebViews(true, true);
    }

    /**
     * Reads one part of a two-part version: "3.12" gives 3 as major and 12 as minor. Strings with
     * another number of dot-separated parts, such as "3" or "1.2.3", non-integer parts and null
     * all give 0.
     */
    public static int parseVersion( String str, boolean isMajor ) {
        int result = 0;
        try {
            String[] items = str.split("\\.");
            if( items.length == 2 ) {
                if( isMajor ) {
                    String majorStr = items[0];
                    result = Integer.parseInt(majorStr);
                } else {
                    String minorStr = items[1];
                    result = Integer.parseInt(minorStr);
                }
            }
        } catch( Exception e ) {
            // do nothing; if it fails, result stays 0
        }
        return result;
    }

    /**
     * Compares majors first and minors only when the majors match: "2.9" is older than "3.0",
     * "3.1" is older than "3.4", and equal versions are not older.
     */
    public static boolean versionIsOlderThan( String str1, String str2 ) {
        int major1 = parseVersion(str1, true);
        int minor1 = parseVersion(str1, false);
        int major2 = parseVersion(str2, true);
        int minor2 = parseVersion(str2, false);

        boolean result = false;
        if( major1 < major2 ) {
            result = true;
        } else if( major1 == major2 ) {
            if( minor1 < minor2 ) {
                result = true;
            }
        }

        return result;
    }


    /**
     * Compares the serialized seed versions with the copy saved in the FPSEED preferences under
     * version; when none is saved or they differ, the directory AssetCache returns for seed is
     * deleted. The current value is stored on every call, so the deletion happens once per change
     * of bundled content.
     */
    private static void deleteSeedCacheIfNeeded( JSONObject seed ) {
        FPAPI.get().fpLog( 'd', TAG, "deleteSeedCacheIfNeeded start" );

        SharedPreferences settings = FPAPI.get().getActivity().getSharedPreferences( "FPSEED", 0 );
        String lastSeed = settings.getString( "version", null );
        String currentSeed = seed.toString();

        FPAPI.get().fpLog( 'd', TAG, "deleteSeedCacheIfNeeded lastSeed: "+lastSeed );
        FPAPI.get().fpLog( 'd', TAG, "deleteSeedCacheIfNeeded lastSeed: "+currentSeed );

        if( lastSeed == null || ! lastSeed.equals(currentSeed) ) {
            File f = AssetCache.loadCacheFile("seed");
            if( f != null ) {
                FPAPI.get().fpLog( 'd', TAG, "deleteSeedCacheIfNeeded deleting dir: "+f.toString() );
                Helper.deleteDirectory(f);
            }
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putString( "version", currentSeed );
        editor.commit();
    }

    /**
     * For each content name in the seed map, removes the minor overlay if it is older than the
     * major overlay or the seed, and the major overlay if it is older than the seed; names absent
     * from the seed are not examined. E.g. seed 2.0, major 1.5, minor 1.7: minor is not older than
     * major but is older than the seed, so both minor/<name> and major/<name> are removed.
     */
    public static void deleteIfOlder() {

        JSONObject versions = getVersions();

        JSONObject seed = versions.optJSONObject( "seed" );
        if( seed == null ) {
            seed = new JSONObject();
        }

        // Runs before the overlay checks on every call.
        deleteSeedCacheIfNeeded( seed );

        JSONObject major = versions.optJSONObject( "major" );
        if( major == null ) {
            major = new JSONObject();
        }

        JSONObject minor = versions.optJSONObject( "minor" );
        if( minor == null ) {
            minor = new JSONObject();
        }

        Iterator<String> iter = seed.keys();
        while( iter.hasNext() ) {
            String key = iter.next();

            // optString gives "" for a missing key, which parses as version 0.0.
            String seedValue = seed.optString( key );
            String majorValue = major.optString( key );
            String minorValue = minor.optString( key );

            if( !minorValue.isEmpty() ) {
                if( versionIsOlderThan( minorValue, majorValue ) ) {
                    String relPath = "minor/" + key;

                    FPAPI.get().fpLog( 'd', TAG, "Deleting older overlay(1): "+relPath );

                    // replaceDirectory first deletes its destination, and that deletion is what
                    // removes the overlay here.
                    Updater.replaceDirectory( relPath, null );
                }
                if( versionIsOlderThan( minorValue, seedValue ) ) {
                    String relPath = "minor/" + key;

                    FPAPI.get().fpLog( 'd', TAG, "Deleting older overlay(2): "+relPath );

                    Updater.replaceDirectory( relPath, null );
                }
            }

            if( !majorValue.isEmpty() ) {
                if( versionIsOlderThan( majorValue, seedValue ) ) {
                    String relPath = "major/" + key;

                    FPAPI.get().fpLog( 'd', TAG, "Deleting older overlay(3): "+relPath );

                    Updater.replaceDirectory( relPath, null );
                }
            }
        }
    }
}
