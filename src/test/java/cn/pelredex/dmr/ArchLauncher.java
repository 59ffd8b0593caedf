/*
 * Robolectric test that opens the app as the home-screen launcher would and creates and starts the
 * service MainActivity asked for. It then renders the window into a bitmap written as PNG. launch
 * must run first, because start reads the activity it leaves in the static field.
 */
package cn.pelredex.dmr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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

import java.io.FileOutputStream;

/**
 * The start: Robolectric is the host. It opens ARCH the way the launcher does and runs the service
 * that MainActivity starts, then saves what the screen shows to target/screen.png.
 * Run with: mvn -B test -Dtest=ArchLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class ArchLauncher {
    static MainActivity activity;
    static ArchKeepAliveService service;

    @Test
    public void start() throws Exception {
        launch();
        View screen = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view, which at 360x760dp and xhdpi density 2.0 is 720x1520
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // Quality is ignored for PNG, which is lossless; the target directory must already
            // exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Resolves the launcher intent from the manifest, resumes its activity, runs the service it started. */
    static void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        Intent open = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup runs create, start, postCreate, resume and visible; the cast requires the launcher
        // activity to be MainActivity.
        activity = (MainActivity) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), open)
                .setup().get();
        // The shadow only records the intent from MainActivity's startKeepAlive, including a
        // startForegroundService call; the service does not run until it is built here.
        Intent started = shadowOf(app).getNextStartedService();
        service = (ArchKeepAliveService) Robolectric.buildService(
                Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                .create().startCommand(0, 1).get();
    }
}
