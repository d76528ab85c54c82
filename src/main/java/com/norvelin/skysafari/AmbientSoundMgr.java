package com.norvelin.skysafari;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;

/**
 * Plays the chosen ambient sound in a loop: a sound of the data file's AmbientSounds module, or,
 * for a name starting with "${Documents}/", an .mp3 in the documents folder. An empty name stops
 * it. While an audio tour or a pronunciation plays, the ambience is ducked.
 */
public class AmbientSoundMgr {
    static final String AMBIENT_SOUNDS_DIR = "AmbientSounds";
    private static final float DUCKED_VOLUME = 0.2f;

    private static MediaPlayer player;
    private static boolean ducked;

    static void playAmbientSound(SkySafariActivity skySafari, String soundName) {
        if (player != null) {
            player.release();
            player = null;
        }
        if (soundName == null || soundName.length() == 0)
            return;
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            if (soundName.startsWith(SkySafariActivity.DOCUMENTS_PREFIX)) {
                mediaPlayer.setDataSource(Utility.getDocsDir() + File.separator + soundName.substring(SkySafariActivity.DOCUMENTS_PREFIX.length()));
            } else {
                AssetFileDescriptor fd = Utility.getAssetFileDescriptor(AMBIENT_SOUNDS_DIR + "/" + soundName);
                if (fd == null) {
                    mediaPlayer.release();
                    return;
                }
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            }
            mediaPlayer.setLooping(true);
            float volume = ducked ? DUCKED_VOLUME : 1.0f;
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.prepare();
            mediaPlayer.start();
            player = mediaPlayer;
        } catch (Exception e) {
            Log.e("AmbientSoundMgr", "cannot play " + soundName + ": " + e);
            mediaPlayer.release();
        }
    }

    static void duck(boolean duck) {
        ducked = duck;
        if (player != null) {
            float volume = duck ? DUCKED_VOLUME : 1.0f;
            player.setVolume(volume, volume);
        }
    }
}
