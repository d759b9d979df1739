/*
 * Runs a resumable, multi-stage content update: it asks the server for updates, downloads each
 * update's zip, unzips each one, and on a later run copies the unpacked directories into place.
 * Progress lives in a NativeUpdaterState that saves stage and index after every step. Static
 * fields hold the live session, the handler that schedules stages, the current percent, and the
 * ids of any running request, download or unzip so endUpdateSession can cancel them. Each step
 * ends by calling next(), which advances the position and posts process() to dispatch the next
 * step.
 */
package com.melrania;

import android.os.Handler;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class NativeUpdater {
    private static final String TAG = "NativeUpdater";
    
    static NativeUpdaterState   gUpdaterState = null;
    static Handler              gUpdaterHandler = null;
    static int                  gPercent = 0;
    static FPRequest            gActiveRequest = null;
    static int                  gActiveDownload = -1;
    static int                  gActiveUnzip = -1;
    static long                 gLastLogPercent = 0;
    
    static void Log(String message) {
        FPAPI.fpLog('i', TAG, message);
    }
    static void LogPercent() {
        long currentTime = System.currentTimeMillis();
        // Logs only when more than 1000 ms have passed since the last logged percent, so frequent
        // progress callbacks give at most about one line per second.
        if ((currentTime - gLastLogPercent) > 1000) {
            Log("Log Percent: " + gPercent);
            gLastLogPercent = currentTime;
        }
    }
    
    /**
     * Cancels whatever is in flight and drops the in-memory session but leaves the stored state
     * alone, so the next run() reloads the stored stage and index and resumes there; after the
     * unzip stage completes, for example, the stored stage is kApply and the next run applies it.
     */
    public static void endUpdateSession() {
        if (gActiveRequest != null) {
            gActiveRequest.cancel(true);
            gActiveRequest = null;
        }
        if (gActiveDownload != -1) {
            DownloadFile.cancel(gActiveDownload);
            gActiveDownload = -1;
        }
        if (gActiveUnzip != -1) {
            Unzipper.cancel(gActiveUnzip);
            gActiveUnzip = -1;
        }
        
        gUpdaterHandler = null;
        NativeUpdater.gUpdaterState = null;
    }
    /**
     * Starts or resumes a session unless one is already in memory, then restarts the web views
     * when forced or when an update was just applied.
     */
    public static void run(boolean bForceRestartWebViews, boolean bOnSuspend) {
        boolean bRestartWebViews = bForceRestartWebViews;
        
        if(gUpdaterState != null) {
            int stage = NativeUpdater.gUpdaterState.getStage();
            int index = NativeUpdater.gUpdaterState.getIndex();
            Log("Updater run (in progress): " + stage + " " + index);
        } else {
            gUpdaterState = new NativeUpdaterState();
            
            int stage = gUpdaterState.getStage();
            int index = gUpdaterState.getIndex();
            Log("Updater run (starting/resuming): " + stage + " " + index);
            // A fully unpacked update is applied only when not suspending; applying clears the
            // stored state, and nulling the session lets a later run start a fresh check.
            if(stage == NativeUpdaterState.kApply && !bOnSuspend) {
                bRestartWebViews = true;
                applyUpdate();
                gUpdaterState = null;
            } else {
                // The no-argument Handler binds to the calling thread's Looper, so every stage
                // posted by next() later runs on this thread.
                NativeUpdater.gUpdaterHandler = new Handler();
                process();
            }
        }

        if(bRestartWebViews) {
            FPAPI.get().restartWebViews(true, true);
        }
    }
    public static JSONObject getState() {
        return gUpdaterState.dataWithPercent(gPercent);
    }
    
    /**
     * Stages start from the handler's queue rather than nesting inside request, download or unzip
     * callbacks. GetUpdates counts as one step; the other stages have one step per update. With 2
     * updates, (kDownload,0) becomes (kDownload,1), then index 2 equals the count and rolls over
     * to (kUnzip,0); after (kUnzip,1) it becomes (kApply,0).
     */
    public static void next() {
        int stage = gUpdaterState.getStage();
        int stageSize =  (stage == NativeUpdaterState.kGetUpdates) ? 1 : gUpdaterState.getCount();
        int index = gUpdaterState.getIndex() + 1;
        
        if(index == stageSize) {
            stage++;
            index = 0;
        }
        
        gUpdaterState.setStageAndIndex(stage, index);
        gUpdaterHandler.post(new Runnable() {
            public void run() {
            process();
            }
        });
    }
    /**
     * Any stage past kUnzip, including kApply, ends the session here, so applying waits for a
     * later run().
     */
    public static void process() {
        gPercent = 0;
        int stage = NativeUpdater.gUpdaterState.getStage();
        
        switch (stage) {
            case NativeUpdaterState.kGetUpdates: {
                getUpdates();
            } break;
            case NativeUpdaterState.kDownload: {
                download();
            } break;
            case NativeUpdaterState.kUnzip: {
                unzip();
            } break;
            default: { // End Condition
                endUpdateSession();
            } break;
        }
    }
    /**
     * Walks the stored updates in order: replace and overlay put the unpacked dirPath/name into
     * layer/name and then delete the unpacked directory, delete removes layer/name, and any other
     * action is ignored.
     */
    public static void applyUpdate() {
        int count = gUpdaterState.getCount();
        
        for(int index = 0; index < count; index++) {
            JSONObject update = gUpdaterState.getUpdate(index);
            
            String action = update.optString("action");
            String layer = update.optString("layer");
            String name = update.optString("name");
            String dirPath = update.optString("dirPath");
            
            String srcDir = dirPath + "/" + name;
            String dstDir = layer + "/" + name;
            
            if(action.equals("replace")) {
                Updater.replaceDirectory(dstDir, srcDir);
                Updater.deletePath(dirPath);
            } else if(action.equals("overlay")) {
                Updater.overlayDirectory(dstDir, srcDir);
                Updater.deletePath(dirPath);
            } else if(action.equals("delete")) {
                Updater.deletePath(dstDir);
            }
        }
        
        gUpdaterState.clear();
    }
    private static void SafeSet(JSONObject d, String key) {
        String value = Storage.getState("app", key);
        
        try {
            if(value != null) {
                d.put(key, value);
            }
        } catch(Exception e) {
        }
    }
    public static void getUpdates() {
        JSONObject versions = Updater.getVersions();
        JSONObject d = new JSONObject();
        try {
            d.put("versions", versions);
            d.put("command", "get");

            SafeSet(d, "partner");
            SafeSet(d, "language");
            SafeSet(d, "model");
            SafeSet(d, "systemName");
            SafeSet(d, "systemVersion");
            SafeSet(d, "device_id");
            SafeSet(d, "vendor_id");
            SafeSet(d, "game_id");
            SafeSet(d, "sdk_version");
            SafeSet(d, "bPartnerMode");
            
        } catch(Exception e) {
        }
        
        gActiveRequest = FPRequest.requestAsynchronous("GetUpdates", d, new FPRequest.FPRequestDelegateInterface() {
            public void onFPRequestComplete(boolean bSuccess, String aJSONString) {
                NativeUpdater.gActiveRequest = null;
            
                JSONObject r = null;
                boolean bGotUpdates = false;
                boolean bNeedUpdate = false;
                
                if(bSuccess) {
                    try {
                        r = FPAPI.get().createJSONObject(aJSONString);
                    } catch (Exception e) {
                    }
                    
                    // A failed request, an unparseable reply or bNeedUpdate false all end the
                    // session without changing stored state.
                    bNeedUpdate = (r != null) && r.optBoolean("bNeedUpdate", false);
                    
                    if (bNeedUpdate) {
                        JSONArray updates;
                        
                        try {
                            updates = new JSONArray(r.getJSONArray("updates").toString());
                        } catch(Exception e) { 
                            updates = new JSONArray();
                        }
                        
                        int count = updates.length();
                        for (int i =0; i < count; i++) {
                            // Each update gets a fresh random id that names both its zip file
                            // (id.zip) and its unpack directory; these relative names are stored
                            // and resolved with Updater.getPath when used.
                            String guid = UUID.randomUUID().toString();
                            String zipPath = guid + ".zip";
                            String dirPath = guid;
                            
                            try {
                                updates.getJSONObject(i).put("zipPath", zipPath);
                                updates.getJSONObject(i).put("dirPath", dirPath);
                            } catch(Exception e) {
                            }
                        }
                        
                        // Saved before next(), so a restart after this point resumes at the
                        // download stage with the same file names.
                        NativeUpdater.gUpdaterState.setUpdates(updates);
                        
                        bGotUpdates = true;
                    }
                }

                if (bGotUpdates) {
                    next();
                } else {
                    endUpdateSession();
                }
            }
        });
    }
    public static void download() {
        JSONObject update = NativeUpdater.gUpdaterState.getUpdate(NativeUpdater.gUpdaterState.getIndex());
        String url = update.optString("url", null);
        // Updates without a url have nothing to fetch and are skipped; unzip() skips the same
        // entries.
        if (url == null) {
            next();
        } else {
            String zipPath = update.optString("zipPath");
            
            Updater.deletePath(zipPath);
            
            gActiveDownload = DownloadFile.download(url, Updater.getPath(zipPath), new DownloadFile.DownloadDelegateInterface() {
               public void onDownloadProgress(int aPercent, int aID) {
                    NativeUpdater.gPercent = aPercent;
                    NativeUpdater.LogPercent();
               }
               public void onDownloadComplete(boolean aIsSuccessful, int aID) {
                    NativeUpdater.gActiveDownload = -1;
                    if (aIsSuccessful) {
                        next();
                    } else {
                        // A failed download ends the session but keeps the stored position, so the
                        // next run() retries this same update.
                        endUpdateSession();
                    }
               }
            });
       }
    }
    public static void unzip() {
        JSONObject update = NativeUpdater.gUpdaterState.getUpdate(NativeUpdater.gUpdaterState.getIndex());
        String url = update.optString("url", null);
        if (url == null) {
            next();
        } else {
            String zipPath = update.optString("zipPath");
            String dirPath = update.optString("dirPath");
            
            Updater.deletePath(dirPath);
            
            gActiveUnzip = Unzipper.unzip(Updater.getPath(zipPath), Updater.getPath(dirPath), new Unzipper.UnzipperDelegate() {
                public void onUnzipProgress(int aPercent, int aID) {
                    NativeUpdater.gPercent = aPercent;
                    NativeUpdater.LogPercent();
                }
                public void onUnzipComplete(boolean aIsSuccessful, int aID) {
                    NativeUpdater.gActiveUnzip = -1;
                    if (aIsSuccessful) {
                        // The zip is deleted only after a successful unzip; the index is reread
                        // from stored state, which has not moved since this step began.
                        String zipPath = NativeUpdater.gUpdaterState.getUpdate(NativeUpdater.gUpdaterState.getIndex()).optString("zipPath");
                        Updater.deletePath(zipPath);
                        next();
                    } else {
                        // An unzip failure discards the whole stored session, so the next run()
                        // starts over with a new GetUpdates request.
                        NativeUpdater.gUpdaterState.clear();
                        endUpdateSession();
                    }
                }
            });
        }
    }
}
