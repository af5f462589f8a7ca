/*
 * Loads every file in the assets folder "sound" into a SoundPool when constructed and plays each
 * one by its file name; release frees the pool.
 */
package com.lanlador.paysdk.framework.misc;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

public class MiscHelper {

    static final String TAG = "MiscHelper";

    private SoundPool soundPool = null;
    HashMap<String, Integer> soundIds = null;

    public MiscHelper(Context context) {
        // At most 4 sounds play at once, on the ring stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_RING, 100);
        soundIds = new HashMap<String, Integer>();
        AssetManager assetsManager = context.getAssets();
        try {
            String[] names = assetsManager.list("sound");
            // Keys are the file names exactly as listed. An IOException on one file ends the loop,
            // and the sounds loaded before it are kept.
            for (String name : names) {
                AssetFileDescriptor fd = assetsManager.openFd("sound/" + name);
                int id = soundPool.load(fd, 0);
                fd.close();
                soundIds.put(name, id);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放不需要再用的资源
     */
    public void release() {
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * 播放指定声音
     *
     * @param name
     */
    public void playSound(String name) {
        if (soundIds.containsKey(name)) {
            // Plays once at volume 0.1 on both channels, at priority 0 and normal rate. SoundPool
            // loads in the background, so a call right after construction may be silent.
            soundPool.play(soundIds.get(name), 0.1f, 0.1f, 0, 0, 1);
        } else {
            Log.w(TAG, "not found the sound.");
        }
    }
}
