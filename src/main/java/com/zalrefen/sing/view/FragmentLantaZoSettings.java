/*
 * Builds an audio settings screen that restores each choice from the shared view model's
 * SharedPreferences and writes changes back as the user makes them. onCreateView inflates the
 * layout and reads the stored output format, quality, recording source, microphone gain and
 * karaoke completion mode. For each one it checks the matching control first, then attaches the
 * listener that saves later changes with apply(). Background volume and the completion mode are
 * also pushed into static fields of LantaZoSettings, which other code reads directly. A separate
 * button opens the system audio effect panel, or shows a notice dialog when no activity can handle
 * that request.
 */
package com.zalrefen.sing.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.zalrefen.sing.Interface.HomeActivityInterface;
import com.zalrefen.sing.R;
import com.zalrefen.sing.LantaZoSettings;
import com.zalrefen.sing.dialog.NotifyAudioSetting;
import com.zalrefen.sing.viewmodels.LantazoViewModel;

import java.util.Locale;

public class FragmentLantaZoSettings extends Fragment {

    /**
     * Detail labels set once while restoring and again by the radio listeners, so the text always
     * matches the checked format or quality.
     */
    private TextView mFileFormatDetail, mAudioQualityDetail;
    private RadioGroup mOnKaraokeCompletionRadioGroup;
    private HomeActivityInterface mListener;
    private TextView tvMicGain, tvBGVolume;
    /**
     * Source of the SharedPreferences used for every setting on this screen except background
     * volume.
     */
    private LantazoViewModel mLantazoViewModel;

    public FragmentLantaZoSettings() {

    }

    /**
     * In every group the saved value is applied before the listener is attached, so restoring does
     * not write back to preferences. Each listener saves only the key for its own control.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_audio_settings, container, false);
        View back = v.findViewById(R.id.back);
        // Pops the parent manager's back stack, returning to whatever screen added this fragment.
        back.setOnClickListener(view -> getParentFragmentManager().popBackStack());
        View audioSettings = v.findViewById(R.id.audioSettings);
        audioSettings.setOnClickListener(settingBtnClick);
        // The provider is scoped to the activity, so this fragment gets the same
        // LantazoViewModel instance as other fragments in that activity.
        ViewModelProvider viewModelProvider = new ViewModelProvider(getActivity());
        mLantazoViewModel = viewModelProvider.get(LantazoViewModel.class);
        mFileFormatDetail = v.findViewById(R.id.audio_output_details);
        mAudioQualityDetail = v.findViewById(R.id.audio_quality_detail);
        SeekBar mMicGainBar = v.findViewById(R.id.micGainBar);
        tvMicGain = v.findViewById(R.id.tvMicGain);
        tvBGVolume = v.findViewById(R.id.tvBackgroundMusicVolume);
        SeekBar mBackgroundVolumeBar = v.findViewById(R.id.backgroundMusicVolume);
        mOnKaraokeCompletionRadioGroup = v.findViewById(R.id.radioBackgroundCompetion);
        final RadioButton radioStopOnCompletion = v.findViewById(R.id.radioStopOnCompletion);
        final RadioButton radioLoop = v.findViewById(R.id.radioLoop);
        final RadioButton radioContinue = v.findViewById(R.id.radioContinue);
        SharedPreferences sharedPreferences = mLantazoViewModel.getSharedPreferences();
        RadioGroup radioGroup = v.findViewById(R.id.radioOutput);
        RadioButton radioAAC = v.findViewById(R.id.radioAAC);
        RadioButton radioWav = v.findViewById(R.id.radioWav);
        RadioButton radioMP3 = v.findViewById(R.id.radioMP3);

        // Codes are 0 for AAC, 1 for WAV and 2 for MP3, and the default of 0 selects AAC. Any
        // other stored value leaves every button unchecked and the detail text unset.
        int format = sharedPreferences.getInt("FileFormat", 0);
        switch (format) {
            case 0:
                radioAAC.setChecked(true);
                mFileFormatDetail.setText(R.string.file_format_detail_aac);
                break;
            case 1:
                radioWav.setChecked(true);
                mFileFormatDetail.setText(R.string.file_format_detail_wav);
                break;
            case 2:
                radioMP3.setChecked(true);
                mFileFormatDetail.setText(R.string.file_format_detail_mp3);
                break;
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // One editor is built when the listener is created and reused for every change. Each
            // apply() stores the single key just put.
            SharedPreferences.Editor editor = sharedPreferences.edit();

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioAAC:
                        mFileFormatDetail.setText(R.string.file_format_detail_aac);
                        editor.putInt("FileFormat", 0);
                        editor.apply();
                        break;
                    case R.id.radioWav:
                        mFileFormatDetail.setText(R.string.file_format_detail_wav);
                        editor.putInt("FileFormat", 1);
                        editor.apply();
                        break;
                    case R.id.radioMP3:
                        mFileFormatDetail.setText(R.string.file_format_detail_mp3);
                        editor.putInt("FileFormat", 2);
                        editor.apply();
                        break;
                }
            }
        });

        RadioGroup audioQualityRadioGroup = v.findViewById(R.id.radio_audio_quality);
        RadioButton radioHigh = v.findViewById(R.id.radioHigh);
        RadioButton radioMedium = v.findViewById(R.id.radioMedium);
        RadioButton radioBasic = v.findViewById(R.id.radioBasic);
        // The stored value is the number itself: 256000 selects High, 128000 Medium and 64000
        // Basic. The default of 128000 selects Medium, and an unlisted value leaves nothing
        // checked.
        int quality = sharedPreferences.getInt("key_audio_quality", 128000);
        switch (quality) {
            case 256000:
                radioHigh.setChecked(true);
                mAudioQualityDetail.setText(R.string.audio_quality_high_detail);
                break;
            case 128000:
                radioMedium.setChecked(true);
                mAudioQualityDetail.setText(R.string.audio_quality_medium_detail);
                break;
            case 64000:
                radioBasic.setChecked(true);
                mAudioQualityDetail.setText(R.string.audio_quality_basic_detail);
                break;
        }

        audioQualityRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioHigh:
                        mAudioQualityDetail.setText(R.string.audio_quality_high_detail);
                        editor.putInt("key_audio_quality", 256000);
                        editor.apply();
                        break;
                    case R.id.radioMedium:
                        mAudioQualityDetail.setText(R.string.audio_quality_medium_detail);
                        editor.putInt("key_audio_quality", 128000);
                        editor.apply();
                        break;
                    case R.id.radioBasic:
                        mAudioQualityDetail.setText(R.string.audio_quality_basic_detail);
                        editor.putInt("key_audio_quality", 64000);
                        editor.apply();
                        break;
                }
            }
        });

        RadioGroup audioSourceRadioGroup = v.findViewById(R.id.radioGroupAudioSource);
        RadioButton audioDefaultSource = v.findViewById(R.id.audioSourceDefault);
        RadioButton audioMicSource = v.findViewById(R.id.audioSourceMic);
        RadioButton audioCamCorderSource = v.findViewById(R.id.audioSourceCamcorder);
        RadioButton audioVoiceRecognition = v.findViewById(R.id.audioSourceVoiceRecognition);
        // Stored codes 0, 1, 5 and 6 map to the default, mic, camcorder and voice recognition
        // buttons. The listener below writes the same codes. The cases are not in numeric order,
        // and the last one has no break, but nothing follows it.
        int source = sharedPreferences.getInt("key_audio_source", 0);
        switch (source) {
            case 0:
                audioDefaultSource.setChecked(true);
                break;
            case 1:
                audioMicSource.setChecked(true);
                break;
            case 6:
                audioVoiceRecognition.setChecked(true);
                break;
            case 5:
                audioCamCorderSource.setChecked(true);
        }

        audioSourceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.audioSourceDefault:
                        editor.putInt("key_audio_source", 0);
                        editor.apply();
                        break;
                    case R.id.audioSourceMic:
                        editor.putInt("key_audio_source", 1);
                        editor.apply();
                        break;
                    case R.id.audioSourceCamcorder:
                        editor.putInt("key_audio_source", 5);
                        editor.apply();
                        break;
                    case R.id.audioSourceVoiceRecognition:
                        editor.putInt("key_audio_source", 6);
                        editor.apply();
                        break;
                }
            }
        });

        // The stored value is the raw bar progress, and the label shows it shifted down by 10. So
        // the default of 10 reads "0 dB", 0 reads "-10 dB" and 25 reads "15 dB". The bar is set
        // before its listener exists.
        int micGain = sharedPreferences.getInt("key_microphone_gain", 10);
        tvMicGain.setText(String.format("%s dB ", micGain - 10));
        mMicGainBar.setProgress(micGain);

        mMicGainBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved once, when the drag ends, rather than on every progress step.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("key_microphone_gain", seekBar.getProgress());
                editor.apply();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (fromUser) {
                    // Only user drags refresh the label here. The initial text comes from the
                    // restore above.
                    tvMicGain.setText(String.format("%s dB ", i - 10));
                }
            }
        });

        // Background volume is not written to preferences here. It lives only in the static
        // LantaZoSettings.mLantaZoVolume.
        mBackgroundVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
                if (fromUser) {
                    // Progress p is shown as p + 1 and stored as (p + 1) / 100. So p = 0 gives 1
                    // and 0.01, and p = 99 gives 100 and 1.0, keeping the volume above zero.
                    tvBGVolume.setText(String.format(Locale.US, "%d", newProgress + 1));
                    LantaZoSettings.mLantaZoVolume = (float) (newProgress + 1) / 100;
                }
            }
        });

        // The listener is already attached, but a programmatic setProgress reports fromUser as
        // false, so the stored volume is not rewritten. The bar keeps the drag's shift by one: a
        // volume of 0.25 puts the bar at 24, which a drag maps back to 0.25.
        mBackgroundVolumeBar.setProgress(Math.round(LantaZoSettings.mLantaZoVolume * 100) - 1);
        // The label shows the rounded percentage, the same number a drag to this position would
        // show.
        tvBGVolume.setText(String.format(Locale.US, "%d", Math.round(LantaZoSettings.mLantaZoVolume * 100)));

        // With no saved value, 2 checks Loop. Restoring happens before the listener is attached,
        // so it does not touch the LantaZoSettings flags.
        int stopOnCompletion = sharedPreferences.getInt("key_karaoke_on_stop", 2);
        switch (stopOnCompletion) {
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

        // A single editor is captured by the lambda and reused for every completion-mode change.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Each case sets exactly one of the three static flags to true and the other two to false.
        // It also stores the code the restore switch above reads: 1 for stop, 0 for continue, 2
        // for loop.
        mOnKaraokeCompletionRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioStopOnCompletion:
                    LantaZoSettings.mLantaZoStopOnCompletion = true;
                    LantaZoSettings.mLantaZoContinueRecord = false;
                    LantaZoSettings.mLantaZoLoop = false;
                    editor.putInt("key_karaoke_on_stop", 1);
                    editor.apply();
                    break;
                case R.id.radioContinue:
                    LantaZoSettings.mLantaZoStopOnCompletion = false;
                    LantaZoSettings.mLantaZoContinueRecord = true;
                    LantaZoSettings.mLantaZoLoop = false;
                    editor.putInt("key_karaoke_on_stop", 0);
                    editor.apply();
                    break;
                case R.id.radioLoop:
                    LantaZoSettings.mLantaZoStopOnCompletion = false;
                    LantaZoSettings.mLantaZoContinueRecord = false;
                    LantaZoSettings.mLantaZoLoop = true;
                    editor.putInt("key_karaoke_on_stop", 2);
                    editor.apply();
                    break;
            }
        });

        return v;
    }

    /**
     * The click can arrive when the fragment has no activity, so it returns early then.
     * resolveActivity checks whether any installed activity handles the effect panel action. If
     * one does, it starts with request code 10; if not, it shows a NotifyAudioSetting dialog.
     */
    private View.OnClickListener settingBtnClick = view -> {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        switch (view.getId()) {
            case R.id.audioSettings:
                Intent intent = new Intent();
                intent.setAction(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivityForResult(intent, 10);
                } else {
                    FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                    NotifyAudioSetting.newInstance()
                            .show(supportFragmentManager, "Notify Audio Setting");
                }
                break;
        }
    };

    /**
     * Throws when the host activity does not implement HomeActivityInterface, so this fragment can
     * only be attached to activities that do.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivityInterface) {
            mListener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    /**
     * Drops the activity reference once the fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


}
