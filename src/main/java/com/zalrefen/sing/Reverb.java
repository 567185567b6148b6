/*
 * Drives the reverb controls. Nine preset buttons each write a fixed set of five values into the
 * static FilterSettings fields and mirror them on five sliders and labels. The sliders let the
 * user change any single value by hand. The constructor looks up every widget in the two given
 * views and attaches one shared click listener and one shared slider listener, and each listener
 * dispatches on the widget id. Presets and sliders write the same fields, so whichever acted last
 * sets the value.
 */
package com.zalrefen.sing;

import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Locale;

/**
 * Keeps no reverb values of its own and only reads and writes the static FilterSettings fields, so
 * several instances would share one set of settings.
 */
public class Reverb {
    public static String TAG = "Reverb";

    /**
     * presetView supplies the preset buttons and manualView the sliders and labels. Both must
     * contain the ids looked up below, because findViewById returns null for a missing id and the
     * listener calls in the constructor would then fail.
     */
    View presetView, manualView;

    private ConstraintLayout mReverbManual;
    private SeekBar sbReverbRoomSize, sbReverbWet, sbReverbDry, sbReverbDamping, sbReverbWidth;
    private TextView tvReverbRoomSize, tvReverbWet, tvReverbDry, tvReverbDamping, tvReverbWidth;
    private Button btnReverbVocal_I, btnReverbVocal_II,
            btnReverbBathroom, btnReverbSRB, btnReverbSRD, btnReverbMR, btnReverbLR,
            btnReverbCH, btnReverbCathedral;

    /**
     * Binds to existing view trees and sets no initial values, so labels and sliders show what the
     * layout gives until a preset or a drag changes them.
     */
    public Reverb(View presetView, View manualView) {

        this.presetView = presetView;
        this.manualView = manualView;

        this.mReverbManual = presetView.findViewById(R.id.reverbManualLayout);

        this.sbReverbRoomSize   = manualView.findViewById(R.id.sbReverbRoomSize);
        this.sbReverbWet        = manualView.findViewById(R.id.sbReverbWet);
        this.sbReverbDry        = manualView.findViewById(R.id.sbReverbDry);
        this.sbReverbDamping    = manualView.findViewById(R.id.sbReverbDamp);
        this.sbReverbWidth      = manualView.findViewById(R.id.sbReverbStereo);

        this.tvReverbRoomSize   = manualView.findViewById(R.id.tvReverbRoomSize);
        this.tvReverbWet        = manualView.findViewById(R.id.tvReverbWet);
        this.tvReverbDry        = manualView.findViewById(R.id.tvReverbDry);
        this.tvReverbDamping    = manualView.findViewById(R.id.tvReverbDamp);
        this.tvReverbWidth      = manualView.findViewById(R.id.tvReverbStereo);

        this.btnReverbVocal_I       = presetView.findViewById(R.id.reverbV1);
        this.btnReverbVocal_II      = presetView.findViewById(R.id.reverbV2);
        this.btnReverbBathroom      = presetView.findViewById(R.id.reverbB);
        this.btnReverbSRB           = presetView.findViewById(R.id.reverbSRB);
        this.btnReverbSRD           = presetView.findViewById(R.id.reverbSRD);
        this.btnReverbMR            = presetView.findViewById(R.id.reverbMR);
        this.btnReverbLR            = presetView.findViewById(R.id.reverbLR);
        this.btnReverbCH            = presetView.findViewById(R.id.reverbCH);
        this.btnReverbCathedral     = presetView.findViewById(R.id.reverbC);


        // The listener fields declared below are already set here, because Java runs field
        // initializers before the constructor body.
        sbReverbRoomSize.setOnSeekBarChangeListener(reverbSeekBar);
        sbReverbWet.setOnSeekBarChangeListener(reverbSeekBar);
        sbReverbDry.setOnSeekBarChangeListener(reverbSeekBar);
        sbReverbDamping.setOnSeekBarChangeListener(reverbSeekBar);
        sbReverbWidth.setOnSeekBarChangeListener(reverbSeekBar);

        // All nine presets share one listener, which tells them apart by view id.
        btnReverbVocal_I.setOnClickListener(reverbPresetClickListener);
        btnReverbVocal_II.setOnClickListener(reverbPresetClickListener);
        btnReverbSRB.setOnClickListener(reverbPresetClickListener);
        btnReverbBathroom.setOnClickListener(reverbPresetClickListener);
        btnReverbSRD.setOnClickListener(reverbPresetClickListener);
        btnReverbMR.setOnClickListener(reverbPresetClickListener);
        btnReverbLR.setOnClickListener(reverbPresetClickListener);
        btnReverbCH.setOnClickListener(reverbPresetClickListener);
        btnReverbCathedral.setOnClickListener(reverbPresetClickListener);



    }

    private View.OnClickListener reverbPresetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears every preset first, so only the clicked button ends up selected and enlarged
            // to 17dip.
            setPresetSelection();
            switch (v.getId()) {
                case R.id.reverbV1: // Vocal I
                    v.setSelected(true);
                    btnReverbVocal_I.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    // Arguments are room size, wet, dry, damping and width, in that order.
                    updateReverbConfig(0.2f, 0.1f, 0.8f, 1.0f, 0.9f);
                    break;
                case R.id.reverbV2: // Vocal II
                    btnReverbVocal_II.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    // Damping 0.0f gives label 0 and slider progress -1, which ProgressBar clamps
                    // to its minimum.
                    updateReverbConfig(0.5f, 0.1f, 0.5f, 0.0f, 0.7f);
                    break;
                case R.id.reverbB: // Bath
                    btnReverbBathroom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.4f, 0.5f, 0.5f, 0.9f, 0.7f);
                    break;
                case R.id.reverbSRB:
                    btnReverbSRB.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.3f, 0.1f, 0.1f, 0.5f, 1.0f);
                    break;
                case R.id.reverbSRD:
                    btnReverbSRD.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.3f, 0.1f, 0.1f, 0.5f, 1.0f);
                    break;
                case R.id.reverbMR:
                    btnReverbMR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.75f, 0.1f, 0.1f, 0.5f, 0.7f);
                    break;
                case R.id.reverbLR:
                    btnReverbLR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.85f, 0.2f, 0.3f, 0.5f, 0.9f);
                    break;
                case R.id.reverbCH:
                    btnReverbCH.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.9f, 0.6f, 1.0f, 0.7f, 0.1f);
                    break;
                case R.id.reverbC: // Cathedral
                    btnReverbCathedral.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    // Every value is 1.0f, so each label shows 10 and each slider goes to position
                    // 9.
                    updateReverbConfig(1.0f, 1f, 1f, 1f, 1f);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Stores the preset values, then shows them on a 0 to 10 scale. Example: 0.85f times 100 over
     * 10 is 8.5, which the int cast truncates to 8 for the label; the slider goes to position 7,
     * which the slider listener reads as 8.
     */
    private void updateReverbConfig(float mReverbRoomSize, float mReverbWet, float mReverbDry, float mReverbDamping, float mReverbWidth) {
        // Stored before any widget is touched, in static fields, so the values outlive this object
        // and its views.
        FilterSettings.mReverbRoomSize = mReverbRoomSize;
        FilterSettings.mReverbWet = mReverbWet;
        FilterSettings.mReverbDry = mReverbDry;
        FilterSettings.mReverbDamping = mReverbDamping;
        FilterSettings.mReverbWidth = mReverbWidth;

        // Each label shows the value times ten, cut to an int, so 0.5f shows 5.
        tvReverbRoomSize.setText(String.format(Locale.US, "%d", (int) (mReverbRoomSize * 100 / 10)));
        tvReverbWet.setText(String.format(Locale.US, "%d", (int) (mReverbWet * 100 / 10)));
        tvReverbDry.setText(String.format(Locale.US, "%d", (int) (mReverbDry * 100 / 10)));
        tvReverbDamping.setText(String.format(Locale.US, "%d", (int) (mReverbDamping * 100 / 10)));
        tvReverbWidth.setText(String.format(Locale.US, "%d", (int) (mReverbWidth * 100 / 10)));

        // setProgress fires onProgressChanged with fromUser false, which the listener ignores, so
        // these calls do not rewrite FilterSettings. Position p stands for (p + 1) / 10, as in the
        // listener below.
        sbReverbRoomSize.setProgress((int)(mReverbRoomSize * 100 / 10) - 1);
        sbReverbWet.setProgress((int)(mReverbWet * 100 / 10) - 1);
        sbReverbDry.setProgress((int)(mReverbDry * 100 / 10) - 1);
        sbReverbDamping.setProgress((int)(mReverbDamping * 100 / 10) - 1);
        sbReverbWidth.setProgress((int)(mReverbWidth * 100 / 10) - 1);
    }

    private SeekBar.OnSeekBarChangeListener reverbSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Position p maps to p + 1 on the label and (p + 1) / 10 in FilterSettings. For
                // example, position 4 gives label 5 and 0.5f. Position 0 gives 0.1f, so a drag
                // never stores zero.
                int progressVal = progress + 1;
                float seekBarValue =  progressVal / 10f;
                // Dispatches by slider id; an unknown id changes nothing.
                switch (seekBar.getId()) {
                    case R.id.sbReverbRoomSize:
                        FilterSettings.mReverbRoomSize = seekBarValue;
                        tvReverbRoomSize.setText(String.format(Locale.US, "%d", progressVal));
                        break;
                    case R.id.sbReverbWet:
                        FilterSettings.mReverbWet = seekBarValue;
                        tvReverbWet.setText(String.format(Locale.US, "%d", progressVal));
                        break;
                    case R.id.sbReverbDry:
                        FilterSettings.mReverbDry = seekBarValue;
                        tvReverbDry.setText(String.format(Locale.US, "%d", progressVal));
                        break;
                    case R.id.sbReverbDamp:
                        FilterSettings.mReverbDamping = seekBarValue;
                        tvReverbDamping.setText(String.format(Locale.US, "%d", progressVal));
                        break;
                    case R.id.sbReverbStereo:
                        FilterSettings.mReverbWidth = seekBarValue;
                        tvReverbWidth.setText(String.format(Locale.US, "%d", progressVal));
                        break;
                    default:
                        break;
                }
            }
        }

        // Both touch callbacks stay empty because onProgressChanged applies each change as it
        // happens, not on release.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Resets all nine preset buttons to unselected at 14dip. It runs at the start of every preset
     * click, before the clicked button is marked, so the new choice alone shows as selected.
     */
    private void setPresetSelection() {

        btnReverbSRB.setSelected(false);
        btnReverbSRB.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbBathroom.setSelected(false);
        btnReverbBathroom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbVocal_I.setSelected(false);
        btnReverbVocal_I.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbVocal_II.setSelected(false);
        btnReverbVocal_II.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbSRD.setSelected(false);
        btnReverbSRD.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbMR.setSelected(false);
        btnReverbMR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbLR.setSelected(false);
        btnReverbLR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbCathedral.setSelected(false);
        btnReverbCathedral.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbCH.setSelected(false);
        btnReverbCH.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }
}
