package com.privavio.fyd.defpv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.obdafen.hndevice.opengles.view.BaseHnGlSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way Android does, with Robolectric as the host: the Application of the
 * manifest, then its MAIN/LAUNCHER activity. The main looper runs for start.seconds (default 5)
 * while the links talk to the drone (drone.host, 127.0.0.1 here), then the screen is saved as
 * target/launcher.png. With -Dstart.flight=true the start button opens the flight screen, which is
 * switched ON and saved as target/flight.png. Not a test: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        System.out.println("Launcher: " + launcher.getName());
        run(Long.getLong("start.seconds", 5));
        save(controller.get(), "launcher.png");
        if (Boolean.getBoolean("start.flight")) {
            controller.get().findViewById(R.id.jc_start).performClick();
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            Class<? extends Activity> flight = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> main = Robolectric.buildActivity(flight, next).setup();
            run(1);
            main.get().findViewById(R.id.onoroff_btn).performClick();
            run(Long.getLong("start.seconds", 5));
            save(main.get(), "flight.png");
            main.pause().stop().destroy();
        }
        controller.pause().stop().destroy();
    }

    private static void run(long seconds) throws InterruptedException {
        for (long i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        View video = activity.findViewById(R.id.frameLayout);
        if (video != null && ((ViewGroup) video).getChildAt(0) instanceof BaseHnGlSurfaceView) {
            // The GL surface shows through a hole in the window, which a software draw doesn't
            // make: its current frame goes first, under views drawn without their backgrounds.
            Bitmap frame = ((BaseHnGlSurfaceView) ((ViewGroup) video).getChildAt(0)).getChRender().bitmap;
            System.out.println("Video frame: " + (frame == null ? "none" : frame.getWidth() + "x" + frame.getHeight()));
            if (frame != null) canvas.drawBitmap(frame, null, new Rect(0, 0, view.getWidth(), view.getHeight()), null);
            view.setBackground(null);
            ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).setBackground(null);
        }
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/" + name);
    }
}
