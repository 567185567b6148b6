/*
 * Tests the audio settings screen, reached from the recorder through the settings screen. One test
 * makes choices, then checks that they land in the app's shared preferences and in the static
 * LantaZoSettings fields, reappear when the screen is reopened, and are still followed after a
 * simulated restart. The other test checks that the effects button shows a notice when no activity
 * can show an audio effects panel, and starts that panel when one is registered.
 */
package com.zalrefen.sing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;



import com.zalrefen.sing.view.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dialog.VoiceOverNoticeDialog;
import app.favorites.AudioSettingsFragment;
import app.favorites.SettingsFragment;
import app.lantazo.util.AppConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioSettingsTest {
    @Before
    public void newProcess() {
        // Robolectric runs every test in one JVM, so static settings that an earlier test left
        // behind are reset before each test.
        AppStart.newProcess();
    }

    /** Recorder -> Settings -> Audio settings; returns the audio settings screen's view. */
    static View open(HomeActivity home) {
        // The settings click is skipped when the settings screen is already shown, so open works
        // both from the recorder and after back returns to settings.
        if (!(AppStart.shown(home) instanceof SettingsFragment)) {
            home.findViewById(R.id.setting).performClick();
            AppStart.idle();
        }
        AppStart.shown(home).getView().findViewById(R.id.audioSettings).performClick();
        AppStart.idle();
        assertTrue(AppStart.shown(home) instanceof AudioSettingsFragment);
        return AppStart.shown(home).getView();
    }

    /** What a user's drag does: the bar moves, then the finger lifts. */
    static void drag(SeekBar bar, int progress) {
        // Calling start, progress change with fromUser true, and stop in the order a touch gives
        // them runs the fragment's handling, whichever of the three callbacks it acts on.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onProgressChanged(bar, progress, true);
        l.onStopTrackingTouch(bar);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void choicesAreStoredWhereTheAppReadsThemAndShownAgain() {
        HomeActivity home = AppStart.launchHome().get();
        View v = open(home);
        // A new user's choice shown is the one the recorder follows
        assertTrue(((RadioButton) v.findViewById(R.id.radioLoop)).isChecked());
        assertTrue(LantaZoSettings.mLantaZoLoop);
        v.findViewById(R.id.radioMP3).performClick();
        v.findViewById(R.id.radioHigh).performClick();
        v.findViewById(R.id.audioSourceMic).performClick();
        // Progress 25 is stored as 25 while the label reads "15 dB ", so the label is not the raw
        // bar position.
        drag(v.findViewById(R.id.micGainBar), 25);
        // Dragging to 24 leads to the label "25" and a volume of 0.25, as the assertions below
        // check.
        drag(v.findViewById(R.id.backgroundMusicVolume), 24);
        v.findViewById(R.id.radioStopOnCompletion).performClick();

        assertEquals(home.getString(R.string.file_format_detail_mp3), text(v, R.id.audio_output_details));
        assertEquals(home.getString(R.string.audio_quality_high_detail), text(v, R.id.audio_quality_detail));
        assertEquals("15 dB ", text(v, R.id.tvMicGain));
        assertEquals("25", text(v, R.id.tvBackgroundMusicVolume));
        // The file the editor, the service and the encoders read
        SharedPreferences prefs = home.getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
        // Each read defaults to -1, so a key that was never written fails the check instead of
        // matching a default. The stored values are codes: 2 for MP3, 256000 for high quality, 1
        // for stop on completion.
        assertEquals(2, prefs.getInt("FileFormat", -1));
        assertEquals(256000, prefs.getInt("key_audio_quality", -1));
        assertEquals(MediaRecorder.AudioSource.MIC, prefs.getInt("key_audio_source", -1));
        assertEquals(25, prefs.getInt("key_microphone_gain", -1));
        assertEquals(1, prefs.getInt("key_karaoke_on_stop", -1));
        assertEquals(0.25f, LantaZoSettings.mLantaZoVolume, 1e-6);
        assertTrue(LantaZoSettings.mLantaZoStopOnCompletion);
        assertFalse(LantaZoSettings.mLantaZoLoop);

        // The playback-end choices exclude each other in the static fields as well: loop clears
        // stop-on-completion, and continue clears loop.
        v.findViewById(R.id.radioLoop).performClick();
        assertTrue(LantaZoSettings.mLantaZoLoop);
        assertFalse(LantaZoSettings.mLantaZoStopOnCompletion);
        v.findViewById(R.id.radioContinue).performClick();
        assertTrue(LantaZoSettings.mLantaZoContinueRecord);
        assertFalse(LantaZoSettings.mLantaZoLoop);

        // Back, and open it again: the stored choices are checked
        v.findViewById(R.id.back).performClick();
        AppStart.idle();
        View again = open(home);
        assertTrue(((RadioButton) again.findViewById(R.id.radioMP3)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radioHigh)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.audioSourceMic)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radioContinue)).isChecked());
        assertEquals(25, ((SeekBar) again.findViewById(R.id.micGainBar)).getProgress());
        assertEquals("15 dB ", text(again, R.id.tvMicGain));
        assertEquals("25", text(again, R.id.tvBackgroundMusicVolume));

        // A restart: the stored choice is the one shown and followed
        again.findViewById(R.id.radioStopOnCompletion).performClick();
        // newProcess clears the static fields but not the shared preferences, so
        // stop-on-completion can only come back through the app reading its stored choice at
        // launch.
        AppStart.newProcess();
        home = AppStart.launchHome().get();
        assertTrue(((RadioButton) open(home).findViewById(R.id.radioStopOnCompletion)).isChecked());
        assertTrue(LantaZoSettings.mLantaZoStopOnCompletion);
    }

    @Test
    public void effectsPanelOpensWhenTheDeviceHasOneElseTheNoteShows() {
        HomeActivity home = AppStart.launchHome().get();
        View v = open(home);
        // The effects button inside the audio settings view shares the id audioSettings. At this
        // point no activity handles the audio effects panel intent, so the notice dialog tagged
        // "Notify Audio Setting" is shown and nothing is started.
        v.findViewById(R.id.audioSettings).performClick();
        AppStart.idle();
        VoiceOverNoticeDialog note = (VoiceOverNoticeDialog) home.getSupportFragmentManager().findFragmentByTag("Notify Audio Setting");
        assertTrue(note.getDialog().isShowing());
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        note.getDialog().getWindow().getDecorView().findViewsWithText(found, "no audio effects panel", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertNull(shadowOf(home).getNextStartedActivity());
        note.dismiss();
        AppStart.idle();

        // The panel activity gets an intent filter for the effects action with CATEGORY_DEFAULT,
        // which implicit intent resolution requires. With it the same click starts the panel for a
        // result instead of showing the notice.
        ComponentName panel = new ComponentName("com.android.musicfx", "com.android.musicfx.ControlPanelPicker");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(panel);
        IntentFilter filter = new IntentFilter(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(panel, filter);
        v.findViewById(R.id.audioSettings).performClick();
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, started.getAction());
    }
}
