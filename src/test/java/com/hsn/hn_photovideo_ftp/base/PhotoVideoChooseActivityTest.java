/*
 * Drives the album screen under Robolectric from two sources: photos saved on the phone, and files
 * on a TF card served by TfCardFtpServer on a local port. Each test writes files with set ages,
 * opens the screen, and checks the listed names per tab, newest first. It then checks that tapping
 * an item starts a view intent with the right file and MIME type. The TF test also stops the
 * server and checks that another tap shows the error toast and leaves no file behind. Listing and
 * downloading finish by posting to the main looper, so await idles it between checks.
 */
package com.hsn.hn_photovideo_ftp.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.hsn.hn_photovideo_ftp.data.AppData;
import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.ui.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import drone.TfCardFtpServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoVideoChooseActivityTest {
    /**
     * 24 h × 60 min × 60 s × 1000 ms.
     */
    private static final long DAY = 86_400_000L;

    static {
        // Port 0 makes the system pick a free port. The socket closes at once and only the number
        // is kept.
        try (ServerSocket s = new ServerSocket(0)) {
            // This is set in the static initializer, so the property is in place before any test
            // in the class runs.
            System.setProperty("drone.ftp.port", "" + s.getLocalPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The file's content is its own name, so a download can be checked byte for byte. Its modified
     * time is set `age` ms in the past to fix the newest-first order.
     */
    private static void file(File dir, String name, long age) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), name.getBytes());
        f.setLastModified(System.currentTimeMillis() - age);
    }

    private static List<String> items(PhotoVideoChooseActivity a) {
        ListView lv = a.findViewById(R.id.lv_files);
        List<String> names = new ArrayList<>();
        // Items are read through the adapter rather than from child views, so rows that are not
        // laid out still count.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) names.add((String) lv.getAdapter().getItem(i));
        return names;
    }

    /** Idles the main looper until done (background work posts to it), at most 5 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms make the 5 s limit. On timeout the loop just returns, and the
        // assertion that follows reports the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void albumButtonListsThePhonesPhotosNewestFirstAndOpensOne() throws Exception {
        File dir = new File(AppData.Path_Photo_Video_Save);
        dir.mkdirs();
        file(dir, "old.jpg", 2 * DAY);
        file(dir, "new.jpg", DAY);
        // rec.avi is the newest file but is a video, so it must stay off the photo list expected
        // below.
        file(dir, "rec.avi", 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.voidepictrue_btn).performClick();
        Intent album = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is torn down before the album is built, so only one activity is running.
        main.pause().stop().destroy();
        assertEquals(PhotoVideoChooseActivity.class.getName(), album.getComponent().getClassName());
        // The fallback is true, so this passes only if the intent carries isTF explicitly set to
        // false.
        assertFalse(album.getBooleanExtra("isTF", true));

        PhotoVideoChooseActivity a = Robolectric.buildActivity(PhotoVideoChooseActivity.class, album).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.rb_tf).getVisibility());
        assertEquals(Arrays.asList("new.jpg", "old.jpg"), items(a));
        ((ListView) a.findViewById(R.id.lv_files)).performItemClick(null, 1, 1);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(Uri.fromFile(new File(dir, "old.jpg")), view.getData());
    }

    @Test
    public void tfCardListsByTabNewestFirstAndDownloadsTheChosenFile() throws Exception {
        File card = tmp.newFolder("card");
        file(card, "old.jpg", 3 * DAY);
        file(card, "new.jpg", DAY);
        file(card, "clip.avi", 2 * DAY);
        // log.txt is the newest file but is neither photo nor video, so it appears on neither tab.
        file(card, "log.txt", 0);
        TfCardFtpServer server = TfCardFtpServer.start(PhotoVideoChooseActivity.FTP_PORT, card);
        try {
            PhotoVideoChooseActivity a = Robolectric.buildActivity(PhotoVideoChooseActivity.class,
                    new Intent().putExtra("isTF", true)).setup().get();
            assertEquals(View.VISIBLE, a.findViewById(R.id.rb_tf).getVisibility());
            ((RadioButton) a.findViewById(R.id.rb_tf)).setChecked(true);
            // Listing runs over FTP in the background, so the test waits until the list has
            // something.
            await(() -> !items(a).isEmpty());
            assertEquals(Arrays.asList("new.jpg", "old.jpg"), items(a));
            ((RadioButton) a.findViewById(R.id.rb_video)).setChecked(true);
            await(() -> !items(a).isEmpty());
            // Only the video tab shows the .avi file.
            assertEquals(Arrays.asList("clip.avi"), items(a));

            ListView lv = a.findViewById(R.id.lv_files);
            lv.performItemClick(null, 0, 0);
            // A one-element array lets the lambda store the intent it finds.
            Intent[] view = {null};
            await(() -> (view[0] = shadowOf(a).getNextStartedActivity()) != null);
            // The download lands under Path_FTP_Photo_Video_Save with the same name, and its bytes
            // must equal the name written by file().
            File got = new File(AppData.Path_FTP_Photo_Video_Save, "clip.avi");
            assertEquals(Intent.ACTION_VIEW, view[0].getAction());
            assertEquals("video/*", view[0].getType());
            assertEquals(Uri.fromFile(got), view[0].getData());
            assertArrayEquals("clip.avi".getBytes(), Files.readAllBytes(got.toPath()));

            server.stop();
            // Clearing the reference keeps the finally block from stopping the server a second
            // time.
            server = null;
            lv.performItemClick(null, 0, 0);
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(a.getString(R.string.album_tf_error), ShadowToast.getTextOfLatestToast());
            // The failed download leaves no file at this path, so the copy from the first tap is
            // gone as well.
            assertFalse(got.exists());
        } finally {
            if (server != null) server.stop();
        }
    }
}
