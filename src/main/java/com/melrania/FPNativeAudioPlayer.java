package com.melrania;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Plays one sound with MediaPlayer. Active players are kept in gActivePlayers by soundId so stop
 * can find them.
 */
public class FPNativeAudioPlayer
{
    private static final String TAG = "FPNativeAudioPlayer";
    private MediaPlayer mPlayer;
    private int mSoundId;
    private FPWebView.FPNativeResult mNativeResult = null;
    static JSONObject gActivePlayers = null;
    static int gNextSoundId = 0;

    private String getSoundIdAsString () { return Integer.toString(mSoundId); }

    public FPNativeAudioPlayer(String name, boolean bLoop) {
        String path = Constants.MAGIC_URL + name;
        // Ids start at 0, because -1 is taken by stop to mean all sounds.
        mSoundId = gNextSoundId++;
        mNativeResult = new FPWebView.FPNativeResult ();

        try {
            mPlayer = new MediaPlayer ();
            mPlayer.setOnCompletionListener (new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion (MediaPlayer mp)
                {
                    done ();
                }
            });

            // A looping player does not fire onCompletion, so it stays active until stop is
            // called.
            if ( bLoop ) mPlayer.setLooping(true);

            mPlayer.setDataSource (path);
            // prepare is synchronous and blocks the caller until the source is ready.
            mPlayer.prepare();
            mPlayer.start();
        }
        catch (Exception e) {
            FPAPI.get().fpLog('d', TAG, "Exception: did not play sound " + name);
            // On failure only a "stop" event is sent and the player is released. It is never
            // registered and no "start" is sent.
            done ();
            return;
        }

        if (gActivePlayers == null) gActivePlayers = new JSONObject ();
        try { gActivePlayers.put (getSoundIdAsString(), this); } catch(Exception e) {
        }

        JSONObject args = new JSONObject ();
        try {
            args.put("soundId", mSoundId);
            args.put("event", "start");
        } catch (Exception e) {}

        mNativeResult.callback (args, true);
    }

    private void done () {
        JSONObject args = new JSONObject ();
        try {
            args.put("soundId", mSoundId);
            args.put("event", "stop");
        } catch (Exception e) {}

        // Reached from either completion or stop. The final callback is sent before the player is
        // released and unregistered.
        mNativeResult.callback (args, false);
        mPlayer.release();

        if (gActivePlayers != null) {
            gActivePlayers.remove (getSoundIdAsString());
            if (gActivePlayers.length() == 0) gActivePlayers = null;
        }
    }

    private void stop() {
        mPlayer.stop();
        done ();
    }

    // PLAY
    public static void play(String path, Boolean bLoop) {
        new FPNativeAudioPlayer(path, bLoop);
    }

    // STOP
    public static void stop(Integer soundId) {
        if (soundId.intValue() == -1) {
            try {
                Iterator<String> keys = gActivePlayers.keys();
                ArrayList<String> list = new ArrayList<String> ();

                while (keys.hasNext()) list.add(keys.next());

                for (int i = 0; i < list.size(); i++) {
                    String key = list.get(i);
                    FPNativeAudioPlayer p = (FPNativeAudioPlayer)gActivePlayers.get(key);
                    try {
                        p.stop ();
                    } catch (Exception e) {
                        FPAPI.fpLog('d', TAG, "Exception: did not stop sound " + key + ": " + e);
                    }
                }
            } catch (Exception e) {
            }
        } else {
            try {
                // An unknown id or a null map throws, and the exception is swallowed.
                FPNativeAudioPlayer p = (FPNativeAudioPlayer)gActivePlayers.get(soundId.toString());
                p.stop ();
            } catch (Exception e) {
            }
        }
    }
}
