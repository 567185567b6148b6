/*
 * Binds the audio settings screen to SharedPreferences taken from the activity-scoped
 * LantaZoViewModel. onCreateView first reads each stored value and checks the matching radio
 * button or sets the seek bar. Only then does it attach the listeners, so restoring a control does
 * not write it back. Output format, quality, audio source and stop behaviour are stored as small
 * integer codes or values on each change, while the microphone gain is stored when the user lets
 * go of the bar. The background mix lives only in LantaZoSettings.mLantaZoVolume, and a separate
 * click path opens the system audio effect panel or a notice dialog.
 */
package app.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import app.dialog.VoiceOverNoticeDialog;
import com.zalrefen.sing.LantaZoSettings;
import com.zalrefen.sing.R;
import com.zalrefen.sing.Interface.HomeActivityInterface;
import ui.viewmodel.LantaZoViewModel;

import java.util.Locale;

/**
 * Screen for recording and playback options. Each control is first set from its stored preference
 * and then writes back on change. The stop behaviour and background mix are also copied into
 * static fields of LantaZoSettings.
 */
public class AudioSettingsFragment extends Fragment {

    /**
     * The fragment discovers that the user has checked / selected a radio button
     * and sets the defined values in the shared preference and variables
     * available globally for later use
     */
    private static void onKaraokeStopChanged(SharedPreferences.Editor editor, RadioGroup group, int checkedId) {
        // Each choice sets exactly one of the three LantaZoSettings flags and stores a code. Continue
        // stores 0, stop on completion stores 1 and loop stores 2. These codes must match the
        // switch that restores the selection in onCreateView. An unknown id changes neither the
        // flags nor the preferences.
        switch (checkedId) {
            case R.id.radioContinue:
                LantaZoSettings.setKaraokeOnStop(0);
                editor.putInt("key_karaoke_on_stop", 0);
                editor.apply();
                break;
            case R.id.radioLoop:
                LantaZoSettings.setKaraokeOnStop(2);
                editor.putInt("key_karaoke_on_stop", 2);
                editor.apply();
                break;
            case R.id.radioStopOnCompletion:
                LantaZoSettings.setKaraokeOnStop(1);
                editor.putInt("key_karaoke_on_stop", 1);
                editor.apply();
                break;
        }
    }

    /**
     * Label under the format choices; both the restore switch and the format listener set it to
     * the detail string of the chosen format.
     */
    private TextView outputDetailsText;
    /**
     * Host activity cast in onAttach and set back to null in onDetach, so it is non-null only
     * while the fragment is attached.
     */
    private HomeActivityInterface listener;
    /**
     * Shows the gain as bar progress minus 10, followed by " dB ".
     */
    private TextView micGainText;
    /**
     * Shows the background mix as progress + 1, set once at restore and again on each user drag.
     */
    private TextView backgroundVolumeText;
    private RadioGroup completionGroup;
    private TextView qualityDetailText;
    /**
     * Shared with the activity because the provider is built from getActivity(); its
     * getPreferences() supplies the SharedPreferences that every control here reads and writes.
     */
    private LantaZoViewModel viewModel;

    /**
     * A click listener associated with the UI action that open Audio setting for external effects.
     */
    private View.OnClickListener audioSettingsClickListener = this::openAudioSettings;

    /**
     * Empty public constructor, which the fragment framework needs when it recreates the fragment.
     */
    public AudioSettingsFragment() {
    }

    /**
     * Click handler reached through audioSettingsClickListener; only a view with id audioSettings
     * does anything, and any other id is ignored.
     */
    private void openAudioSettings(View view) {


        final FragmentActivity activity = getActivity();
        // Nothing happens when getActivity() returns null.
        if (activity == null) return;

        final int id = view.getId();

        if (id == R.id.audioSettings) {

            //open audioSettings
            final Intent audioEffectIntent = new Intent();
            audioEffectIntent.setAction(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

            // resolveActivity returns null when no installed app handles the effect panel action;
            // starting the intent then would throw, so the notice dialog is shown instead.
            if (audioEffectIntent.resolveActivity(activity.getPackageManager()) != null) {
                // Request code 10 identifies this launch in any result delivered back to the
                // fragment.
                startActivityForResult(audioEffectIntent, 10);
            } else {

                // The fallback dialog is shown on the activity's fragment manager, not the
                // fragment's child manager.
                final FragmentManager fragmentManager = activity.getSupportFragmentManager();
                VoiceOverNoticeDialog
                        .newInstance()
                        .show(fragmentManager, "Notify Audio Setting");

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_audio_settings, container, false);


        rootView.findViewById(R.id.back).setOnClickListener(this::onBackClick);

        final View audioSettingsView = rootView.findViewById(R.id.audioSettings);

        audioSettingsView.setOnClickListener(audioSettingsClickListener);

        // Scoping the provider to the activity returns the same LantaZoViewModel instance to every
        // fragment of that activity; getActivity() must be non-null at this point.
        final ViewModelProvider viewModelProvider = new ViewModelProvider(getActivity());

        viewModel = viewModelProvider.get(LantaZoViewModel.class);

        outputDetailsText = rootView.findViewById(R.id.audio_output_details);

        qualityDetailText = rootView.findViewById(R.id.audio_quality_detail);

        final SeekBar micGainBar = rootView.findViewById(R.id.micGainBar);
        micGainText = rootView.findViewById(R.id.tvMicGain);
        backgroundVolumeText = rootView.findViewById(R.id.tvBackgroundMusicVolume);
        final SeekBar backgroundMusicVolumeBar = rootView.findViewById(R.id.backgroundMusicVolume);
        completionGroup = rootView.findViewById(R.id.radioBackgroundCompetion);
        RadioButton radioStopOnCompletion = rootView.findViewById(R.id.radioStopOnCompletion);
        RadioButton radioLoop = rootView.findViewById(R.id.radioLoop);
        RadioButton radioContinue = rootView.findViewById(R.id.radioContinue);

        // Every restore below reads from this one preferences object, and every listener builds
        // its editors from it.
        final SharedPreferences prefs = viewModel.getPreferences();

        final RadioGroup outputGroup = rootView.findViewById(R.id.radioOutput);
        final RadioButton aacRadioButton = rootView.findViewById(R.id.radioAAC);
        final RadioButton wavRadioButton = rootView.findViewById(R.id.radioWav);
        final RadioButton mp3radioButton = rootView.findViewById(R.id.radioMP3);

        // Codes are 0 for AAC, 1 for WAV and 2 for MP3, with 0 when nothing is stored. Any other
        // stored value leaves all three buttons unchecked and the detail text as inflated.
        final int fileFormat = prefs.getInt("FileFormat", 0);

        switch (fileFormat) {
            case 0:
                aacRadioButton.setChecked(true);
                outputDetailsText.setText(R.string.file_format_detail_aac);
                break;
            case 1:
                wavRadioButton.setChecked(true);
                outputDetailsText.setText(R.string.file_format_detail_wav);
                break;
            case 2:

                mp3radioButton.setChecked(true);
                outputDetailsText.setText(R.string.file_format_detail_mp3);

        }

        // Attached after the restore above, so checking the stored button did not fire it. The
        // editor is created once per listener and reused for every change.
        outputGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            final SharedPreferences.Editor editor = prefs.edit();

            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {

                // Each case writes the same code the restore switch maps back to a button; an id
                // outside the three format buttons writes nothing.
                switch (checkedId) {

                    case R.id.radioAAC:
                        outputDetailsText.setText(R.string.file_format_detail_aac);
                        editor.putInt("FileFormat", 0);
                        editor.apply();
                        break;
                    case R.id.radioWav:
                        outputDetailsText.setText(R.string.file_format_detail_wav);
                        editor.putInt("FileFormat", 1);
                        editor.apply();
                        break;
                    case R.id.radioMP3:
                        outputDetailsText.setText(R.string.file_format_detail_mp3);
                        editor.putInt("FileFormat", 2);
                        editor.apply();
                        break;
                }
            }
        });

        final RadioGroup qualityRadioGroup = rootView.findViewById(R.id.radio_audio_quality);

        final RadioButton highQualityRadioButton = rootView.findViewById(R.id.radioHigh);
        final RadioButton mediumQualityRadioButton = rootView.findViewById(R.id.radioMedium);
        final RadioButton basicQualityRadioButton = rootView.findViewById(R.id.radioBasic);

        // Quality is stored as the number itself, one of 64000, 128000 or 256000, defaulting to
        // 128000 and so the medium button. The underscores in the case labels are only digit
        // separators, so 128_000 equals 128000.
        final int audioQuality = prefs.getInt("key_audio_quality", 128000);
        switch (audioQuality) {
            case 64000:
                basicQualityRadioButton.setChecked(true);
                qualityDetailText.setText(R.string.audio_quality_basic_detail);
                break;
            case 128_000:
                mediumQualityRadioButton.setChecked(true);
                qualityDetailText.setText(R.string.audio_quality_medium_detail);
                break;
            case 256_000:
                highQualityRadioButton.setChecked(true);
                qualityDetailText.setText(R.string.audio_quality_high_detail);
                break;
        }

        qualityRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            final SharedPreferences.Editor editor = prefs.edit();

            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {

                // These three numbers must stay the same as the case labels of the restore switch,
                // or a saved choice would restore with no button checked.
                switch (checkedId) {

                    case R.id.radioBasic:
                        qualityDetailText.setText(R.string.audio_quality_basic_detail);
                        editor.putInt("key_audio_quality", 64000);
                        editor.apply();
                        break;
                    case R.id.radioMedium:
                        qualityDetailText.setText(R.string.audio_quality_medium_detail);
                        editor.putInt("key_audio_quality", 128000);
                        editor.apply();
                        break;
                    case R.id.radioHigh:
                        qualityDetailText.setText(R.string.audio_quality_high_detail);
                        editor.putInt("key_audio_quality", 256000);
                        editor.apply();
                }
            }
        });


        final RadioGroup audioRadioGroup = rootView.findViewById(R.id.radioGroupAudioSource);

        final RadioButton audioSourceDefaultRadioButton = rootView.findViewById(R.id.audioSourceDefault);
        final RadioButton audioSourceMicRadioButton = rootView.findViewById(R.id.audioSourceMic);

        final RadioButton audioSourceCamcorderRadioButton = rootView.findViewById(R.id.audioSourceCamcorder);

        final RadioButton audioSourceSpeechRecognitionRadioButton = rootView.findViewById(R.id.audioSourceVoiceRecognition);

        // The stored value is the MediaRecorder.AudioSource constant itself, not a button index,
        // so it can be handed to a recorder unchanged; DEFAULT is used when none is stored.
        final int audioSource = prefs.getInt("key_audio_source",
                MediaRecorder.AudioSource.DEFAULT);

        switch (audioSource) {
            case MediaRecorder.AudioSource.DEFAULT:
                audioSourceDefaultRadioButton.setChecked(true);
                break;
            case MediaRecorder.AudioSource.MIC:
                audioSourceMicRadioButton.setChecked(true);
                break;
            case MediaRecorder.AudioSource.CAMCORDER:
                audioSourceCamcorderRadioButton.setChecked(true);
                break;
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                audioSourceSpeechRecognitionRadioButton.setChecked(true);
                break;
        }

        audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            final SharedPreferences.Editor pref_editor = prefs.edit();

            /**
             * When the audio source is changed, the selection is stored in the preferences
             */
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {

                // An id outside the four source buttons stores nothing, and the editor is reused
                // across changes.
                switch (checkedId) {
                    case R.id.audioSourceDefault:
                        pref_editor.putInt("key_audio_source",
                                MediaRecorder.AudioSource.DEFAULT);
                        pref_editor.apply();
                        break;
                    case R.id.audioSourceMic:
                        pref_editor.putInt("key_audio_source",
                                MediaRecorder.AudioSource.MIC);
                        pref_editor.apply();
                        break;

                    case R.id.audioSourceCamcorder:
                        pref_editor.putInt("key_audio_source",
                                MediaRecorder.AudioSource.CAMCORDER);
                        pref_editor.apply();
                        break;

                    case R.id.audioSourceVoiceRecognition:
                        pref_editor.putInt("key_audio_source",
                                MediaRecorder.AudioSource.VOICE_RECOGNITION);
                        pref_editor.apply();
                        break;

                }

            }
        });

        // Gain is stored as raw bar progress, with 10 meaning 0 dB. For example progress 10 shows
        // "0 dB ", 4 shows "-6 dB " and 15 shows "5 dB ". setProgress runs before the listener is
        // attached, so it triggers no callback.
        final int microphoneGain = prefs.getInt("key_microphone_gain", 10);
        micGainText.setText(String.format("%s dB ", (microphoneGain - 10)));
        micGainBar.setProgress(microphoneGain);

        micGainBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            // The preference is written once, when the user releases the bar, not on every step;
            // the value saved is the final progress.
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

                final SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("key_microphone_gain",
                        seekBar.getProgress());
                editor.apply();

            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

                // Only user drags update the label; the initial label was set directly from the
                // stored gain above.
                if (fromUser) {
                    micGainText.setText(String.format("%s dB ", (progress - 10)));
                }

            }
        });

        backgroundMusicVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {
                    backgroundVolumeText.setText(String.format(Locale.US, "%d", (progress + 1)));
                    // Both the label and the mix use progress + 1. Progress 0 gives 1 and a mix of
                    // 0.01, and progress 99 gives 100 and a mix of 1.0. The mix is only held in
                    // LantaZoSettings and is never written to the preferences here.
                    LantaZoSettings.mLantaZoVolume = (progress + 1) / 100f;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The listener maps progress + 1 to the mix, so the mix sits one step lower. This
        // programmatic setProgress arrives with fromUser false, so the listener leaves mLantaZoVolume
        // and the label alone. The label is therefore set on the next line.
        backgroundMusicVolumeBar.setProgress(Math.round(LantaZoSettings.mLantaZoVolume * 100) - 1);
        backgroundVolumeText.setText(String.format(Locale.US, "%d", Math.round(LantaZoSettings.mLantaZoVolume * 100)));

        // Default 2 selects loop when no code is stored; a code other than 0, 1 or 2 leaves the
        // whole group unchecked.
        final int karaokeOnStop = prefs.getInt("key_karaoke_on_stop", 2);

        switch (karaokeOnStop) {
            case 0:
                radioContinue.setChecked(true);
                break;
            case 1:
                radioStopOnCompletion.setChecked(true);
                break;
            case 2:
                radioLoop.setChecked(true);
                break;
        }

        // One editor shared by every later change of the stop group.
        final SharedPreferences.Editor editor = prefs.edit();

        // The restored button is checked above, before this line, so restoring it neither calls
        // onKaraokeStopChanged nor changes the LantaZoSettings flags.
        completionGroup.setOnCheckedChangeListener((radioGroup, id) -> onKaraokeStopChanged(editor, radioGroup, id));

        return rootView;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Drops the host reference so the detached fragment keeps no activity alive.
        listener = null;
    }

    @Override
    public void onAttach(final Context context) {

        super.onAttach(context);
        // The host must implement HomeActivityInterface. Otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof HomeActivityInterface) {
            listener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement HomeActivityInterface");
        }
    }

    /**
     * Returns to the previous entry of the parent fragment manager's back stack; when that stack
     * is empty the pop does nothing.
     */
    private void onBackClick(final View view) {

        getParentFragmentManager().popBackStack();
    }

}
