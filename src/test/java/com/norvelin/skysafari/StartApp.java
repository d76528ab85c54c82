package com.norvelin.skysafari;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the app as a device would and writes a picture of its screen to target/start-screen.png.
 * The host's part only: the data file goes where the device keeps it, then Android (here
 * Robolectric) starts MyApplication and the launcher activity. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    static final String SYSTEM_KEYBOARD = "com.android.inputmethod.latin/.LatinIME";

    /**
     * A phone's mounted storage, with the built data file where the store puts it on a device, and
     * the keyboard a phone has chosen (the system's own).
     */
    static void installDataFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, SYSTEM_KEYBOARD);
        File built = new File(System.getProperty("skysafari.obb"));
        File obbDir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "obb");
        obbDir.mkdirs();
        File installed = new File(obbDir, built.getName());
        if (!installed.exists())
            Files.createSymbolicLink(installed.toPath(), built.toPath());
    }

    /** Writes what the activity's window shows to a PNG file. */
    static void screenshot(Activity activity, File file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        installDataFile();
        SkySafariActivity activity = Robolectric.buildActivity(SkySafariActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        File file = new File(System.getProperty("skysafari.obb")).getParentFile().getParentFile();
        screenshot(activity, new File(file, "start-screen.png"));
    }
}
