/*
 * Holds the updater's progress as one JSON object stored under the updaterState key: the current
 * stage, the index within that stage, and the list of updates. Each setter writes the whole object
 * back to storage at once, so the position survives a restart.
 */
package com.melrania;

import org.json.JSONArray;
import org.json.JSONObject;

class NativeUpdaterState {
    public static final int kGetUpdates = 0;
    public static final int kDownload = 1;
    public static final int kUnzip = 2;
    public static final int kApply = 3;

    JSONObject mData;

    /**
     * Missing or unparseable stored data yields an empty object, which reads as stage kGetUpdates
     * and index 0.
     */
    public NativeUpdaterState() {

        String s = Storage.getValue("updaterState");

        try {
            mData = FPAPI.get().createJSONObject(s);
        } catch (Exception e) {
            mData = new JSONObject();
        }
    }

    public void clear() {
        mData = new JSONObject();
        save();
    }

    public void save() {
        try {
            String s = mData.toString(4);
            Storage.setValue("updaterState", s);
        } catch (Exception e) {
        }
    }
    public int getStage() {
        int n = mData.optInt("stage", kGetUpdates);
        return n;
    }
    public int getIndex() {
        int n = mData.optInt("index", 0);
        return n;
    }
    public void setStageAndIndex(int stage, int index) {
        try {
            mData.put("stage", stage);
            mData.put("index", index);
            save();
        } catch (Exception e) {
        }
    }
    public int getCount() {
        JSONArray updates = mData.optJSONArray("updates");
        return (updates == null) ? 0 : updates.length();
    }
    /**
     * Returns null when there is no updates array or the index is out of range.
     */
    public JSONObject getUpdate(int index) {
        JSONObject result = null;
        JSONArray updates = null;
        try {
            updates = mData.optJSONArray("updates");
            result = updates.getJSONObject(index);
        } catch(Exception e) {}
        return result;
    }
    public void setUpdates(JSONArray updates) {
        try {
            mData.put("updates", updates);
            save();
        } catch(Exception e) {}
    }
    /**
     * Returns a copy made by serializing and reparsing, so adding percent does not alter the
     * stored data.
     */
    public JSONObject dataWithPercent(int aPercent) {
        JSONObject result = null;
        
        try {
            String s = mData.toString();
            result = new JSONObject(s);
            result.put("percent", aPercent);
        } catch(Exception e) {}
                
        return result;
    }
}
