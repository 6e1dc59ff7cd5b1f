/*
 * Robolectric tests that walk the app's screens by clicking through them, starting each time from
 * a freshly set up launcher screen. `open` clicks a view, checks that the click started the
 * expected activity class, then builds that activity from the captured intent and idles the main
 * looper. `flight` opens the flight screen from the launcher and keeps its controller in `main` so
 * `close` can destroy it. `back` finishes a child screen and pauses and resumes the flight screen;
 * the tests then check that the choice made on the child screen shows there. Choices travel
 * between screens in static fields, so `start` resets those before each test.
 */
package com.privavio.fyd.defpv.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.obdafen.hndevice.AudioDecoder;
import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.data.AppData;
import com.privavio.fyd.defpv.mvp.view.FreeGiftsActivity;
import com.privavio.fyd.defpv.ui.adapter.DaTouTieAdapter;
import com.privavio.fyd.defpv.ui.adapter.RecyclerViewAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowVideoView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Replaced during settingsSwitchesReadBackByBothScreens; `close` destroys whichever launcher
     * is current at the end.
     */
    private ActivityController<LauncherActivity> launcher;
    /**
     * JUnit makes a new instance for each test, so this stays null unless the test calls `flight`,
     * hence the null check in `close`.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void start() {
        // Static values can outlive a test, so both are reset to -1, which the tests below expect
        // once a choice has been cleared.
        DaTouTieAdapter.chooseNum = -1;
        DouYingActivity.isDouYingFlag = -1;
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    @After
    public void close() {
        if (main != null) main.pause().stop().destroy();
        launcher.pause().stop().destroy();
    }

    /**
     * Fails with a NullPointerException at getComponent if the click started no activity.
     * getNextStartedActivity also takes the intent off Robolectric's queue, so each call sees only
     * the next start.
     */
    private <T extends Activity> ActivityController<T> open(Activity from, int id, Class<T> cls) {
        from.findViewById(id).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building from the captured intent hands any extras to the new screen; setup takes it
        // through create, start and resume.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        // Runs work the new screen posted to the main looper while it started up, so the tests see
        // it in its settled state.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private MainActivity flight() {
        main = open(launcher.get(), R.id.jc_start, MainActivity.class);
        return main.get();
    }

    /** Leaves the screen and resumes the flight screen. */
    private void back(ActivityController<?> screen, int backId) {
        // The click must finish the screen, but Robolectric does not end its lifecycle on finish,
        // so the controller does that next. The flight screen is then paused and resumed, as it
        // would be on becoming visible again.
        screen.get().findViewById(backId).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        main.pause().resume();
    }

    @Test
    public void helpArrowsPage() {
        HelpActivity help = open(launcher.get(), R.id.jc_help, HelpActivity.class).get();
        help.findViewById(R.id.ll_right).performClick();
        // The right arrow moves from the first page (index 0) to index 1.
        assertEquals(1, ((ViewPager) help.findViewById(R.id.vp_bg_big)).getCurrentItem());
    }

    @Test
    public void helpArrowsWrapBothWays() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        ViewPager pager = help.findViewById(R.id.vp_bg_big);
        help.findViewById(R.id.ll_left).performClick();
        // Built directly rather than through the launcher. Left from page 0 wraps round to index
        // 4, and right from 4 wraps back to 0.
        assertEquals(4, pager.getCurrentItem());
        help.findViewById(R.id.ll_right).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void settingsLinkReachesTutorialAndGiftMails() {
        Activity menu = open(launcher.get(), R.id.jc_setttings, WebsiteSelectActivity.class).get();
        Activity learn = open(menu, R.id.ll_learn, LearnSelectActivity.class).get();
        Activity video = open(learn, R.id.ll_D10, CaoZuoJiaoChengActivity.class).get();
        // `menu` is still open, so the gifts screen below is also started from it, and its intent
        // is read from `menu`'s queue.
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoview));
        assertEquals("android.resource://com.privavio.fyd.defpv/" + R.raw.jiaocheng, player.getVideoURIString());
        // START means playback of the bundled tutorial was started on the video view.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        Activity gifts = open(menu, R.id.ll_free_gifts, FreeGiftsActivity.class).get();
        // Parallel arrays: the card at index i must send a mail with the subject at index i.
        int[] cards = {R.id.card0, R.id.card1, R.id.card2};
        int[] subjects = {R.string.Free_Battery, R.string.Free_Lipo_BAG, R.string.Free_PROPELLERS};
        for (int i = 0; i < 3; i++) {
            gifts.findViewById(cards[i]).performClick();
            // Each click starts its own mail intent, and it is taken off the queue here before the
            // next card is clicked.
            Intent mail = shadowOf(gifts).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            // A bare mailto: with no recipient; the subject extra is what tells the three gifts
            // apart.
            assertEquals("mailto:", mail.getDataString());
            assertEquals(gifts.getString(subjects[i]), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    @Test
    public void chosenStickerShowsOnFlightScreen() {
        MainActivity flight = flight();
        ActivityController<DaTouTieActivity> stickers = open(flight, R.id.uav_datoutie, DaTouTieActivity.class);
        ((ListView) stickers.get().findViewById(R.id.lv_datoutie)).getChildAt(1).performClick();
        back(stickers, R.id.ll_back);
        assertEquals(View.VISIBLE, flight.iv_photo_datoutie.getVisibility());
        // getCreatedFromResId gives the resource the background was loaded from, which must be the
        // entry for the tapped row, index 1.
        assertEquals(AppData.datoutieList[1], shadowOf(flight.iv_photo_datoutie.getBackground()).getCreatedFromResId());
    }

    @Test
    public void stickerTapChoosesAndSecondTapClears() {
        ListView list = Robolectric.setupActivity(DaTouTieActivity.class).findViewById(R.id.lv_datoutie);
        // Lets pending work run so the list rows exist before getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        // Tapping row 2 after row 1 moves the single choice to 2 rather than adding to it.
        assertEquals(2, DaTouTieAdapter.chooseNum);
        // The check marks are read only after the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.iv_choose).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.iv_choose).getVisibility());
        // Tapping the chosen row again clears the choice back to -1.
        list.getChildAt(2).performClick();
        assertEquals(-1, DaTouTieAdapter.chooseNum);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.iv_choose).getVisibility());
    }

    @Test
    public void chosenTrackPreviewsAndShowsOnFlightScreen() throws Exception {
        MainActivity flight = flight();
        ActivityController<DouYingActivity> music = open(flight, R.id.uav_douying, DouYingActivity.class);
        RecyclerView list = music.get().findViewById(R.id.recyclerview);
        list.getChildAt(0).performClick();
        // The decoder is read after the first tap, so it belongs to the track at index 0.
        AudioDecoder first = ((RecyclerViewAdapter) list.getAdapter()).audioDecoder;
        list.getChildAt(1).performClick();
        // join returns after 3 s even if the thread still runs; the next assert then catches a
        // first preview that the second tap did not end.
        first.mWorker.join(3000);
        assertFalse(first.mWorker.isAlive());
        CountDownLatch heard = new CountDownLatch(1);
        // Only audio written to a track after this listener is added counts, so this waits up to 5
        // s for the second preview to play.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.countDown());
        assertTrue(heard.await(5, TimeUnit.SECONDS));
        // The flag holds the index of the track last tapped, here 1.
        assertEquals(1, DouYingActivity.isDouYingFlag);

        back(music, R.id.ll_back);
        assertEquals(View.VISIBLE, flight.ll_douying.getVisibility());
        assertEquals(DouYingActivity.musicName[1], ((TextView) flight.findViewById(R.id.tv_douying)).getText().toString());
        // Tapping the banner on the flight screen hides it and clears the choice to -1.
        flight.ll_douying.performClick();
        assertEquals(View.INVISIBLE, flight.ll_douying.getVisibility());
        assertEquals(-1, DouYingActivity.isDouYingFlag);
    }

    @Test
    public void settingsSwitchesReadBackByBothScreens() {
        MainActivity flight = flight();
        ActivityController<SettingsActivity> settings = open(flight, R.id.settings, SettingsActivity.class);
        settings.get().findViewById(R.id.sw_right).performClick();
        settings.get().findViewById(R.id.sw_save).performClick();
        back(settings, R.id.ll_back);
        // Both fields are read after `back` resumed the flight screen.
        assertTrue(flight.isRight);
        assertTrue(flight.isSave);
        flight.findViewById(R.id.farm).performClick();
        flight.findViewById(R.id.farm).performClick(); // 100 %, kept on reopening
        // The old flight screen is destroyed here, and `flight` below stores a new controller in
        // `main`, so `close` does not destroy this one a second time.
        main.pause().stop().destroy();
        launcher.pause().resume();
        // Two taps gave speed 2, and it survives opening a new flight screen.
        assertEquals(2, flight().speed);

        // The static is cleared by hand; a new launcher sets it back to true, so the choice is
        // kept somewhere besides this field.
        SettingsActivity.isRight = false;
        // The old launcher is destroyed first so `close` later has only the new one to take down.
        launcher.pause().stop().destroy();
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        assertTrue(SettingsActivity.isRight);
        // A new settings screen shows both switches on, read from the kept settings.
        Activity again = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(((Switch) again.findViewById(R.id.sw_right)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.sw_save)).isChecked());
    }
}
