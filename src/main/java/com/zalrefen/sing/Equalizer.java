/*
 * Drives a five-band equalizer screen: five vertical seek bars with value labels and six preset
 * buttons, all bound to the shared FilterSettings.mEqualizerBands array. Dragging a bar maps its
 * progress to a band value by subtracting 42 and writes it straight into that array. Pressing a
 * preset clears every preset button's highlight, highlights the pressed one, and pushes the
 * preset's five values into the array, the labels and the bar positions. Both paths write the same
 * static array, so the last action taken wins for whatever later reads it.
 */
package com.zalrefen.sing;

import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrefen.sing.widget.VerticalSeekBar;

import java.util.Locale;

public class Equalizer {
    public static String TAG = "Equalizer";
    /**
     * Each preset lists values for bands 0 to 4 in order, matching bars 1 to 5;
     * updateEqualizerBands turns each value v into progress v + 42, so BASSBOOST puts bar 2 at 54.
     */
    private static int[] BASSBOOST = new int[]{6, 12, 6, 0, 0};
    private static int[] TREBLEBOOST = new int[]{0, 0, 6, 12, 6};
    private static int[] BASSCUT = new int[]{-6, -12, -6, 0, 0};
    private static int[] TREBLECUT = new int[]{0, 0, -10, -12, -5};
    private static int[] FLAT = new int[]{0, 0, 0, 0, 0};
    /**
     * EXTRA spans 15 down to -10, the widest preset, giving progress 57 down to 32.
     */
    private static int[] EXTRA = new int[]{15, 8, 0, -5, -10};
    //------------------------------------ Studio Vseekbars------------------------------------
    private VerticalSeekBar mEQBar1;
    private VerticalSeekBar mEQBar2;
    private VerticalSeekBar mEQBar3;
    private VerticalSeekBar mEQBar4;
    private VerticalSeekBar mEQBar5;
    private TextView tvEQBar1;
    private TextView tvEQBar2;
    private TextView tvEQBar3;
    private TextView tvEQBar4;
    private TextView tvEQBar5;

    private Button btnEQBassCut;
    private Button btnEQBassBoost;
    private Button btnEQTrebleCut;
    private Button btnEQTrebleBoost;
    private Button btnEQFlat;
    private Button btnEQExtra;


    /**
     * The two views must contain every id looked up below; the found widgets are reused by all
     * later listener calls.
     */
    public Equalizer(View equalizerButtonsLayout, View equalizerMainSeekBars) {
        //-------- Equalizer Presets Buttons
        btnEQBassCut = equalizerButtonsLayout.findViewById(R.id.eqBass);
        btnEQBassBoost = equalizerButtonsLayout.findViewById(R.id.eqBassBoost);
        btnEQTrebleCut = equalizerButtonsLayout.findViewById(R.id.eqTreble);
        btnEQTrebleBoost = equalizerButtonsLayout.findViewById(R.id.eqTrebleBoost);
        btnEQFlat = equalizerButtonsLayout.findViewById(R.id.eqFlat);
        btnEQExtra = equalizerButtonsLayout.findViewById(R.id.eqExtra);
        //----------Equalizer Seekbars
        mEQBar1 = equalizerMainSeekBars.findViewById(R.id.EQBar1);
        mEQBar2 = equalizerMainSeekBars.findViewById(R.id.EQBar2);
        mEQBar3 = equalizerMainSeekBars.findViewById(R.id.EQBar3);
        mEQBar4 = equalizerMainSeekBars.findViewById(R.id.EQBar4);
        mEQBar5 = equalizerMainSeekBars.findViewById(R.id.EQBar5);
        //--------Equalizer Seekbars Textviews
        tvEQBar1 = equalizerMainSeekBars.findViewById(R.id.tvEQSeletion1);
        tvEQBar2 = equalizerMainSeekBars.findViewById(R.id.tvEQSeletion2);
        tvEQBar3 = equalizerMainSeekBars.findViewById(R.id.tvEQSeletion3);
        tvEQBar4 = equalizerMainSeekBars.findViewById(R.id.tvEQSeletion4);
        tvEQBar5 = equalizerMainSeekBars.findViewById(R.id.tvEQSeletion5);



        //--------------------Seekbar change listener-----------------
        SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                // Changes not flagged as from the user are ignored, so programmatic progress
                // updates do not rewrite the bands here.
                if (fromUser) {
                    // Progress above 80 is set to 79 and below 0 to 0 before the offset is
                    // applied.
                    if (progress > 80)
                        progress = 79;
                    if (progress < 0)
                        progress = 0;
                    // One listener serves all five bars, so the bar's view id picks which band and
                    // label to update.
                    switch (seekbar.getId()) {
                        case R.id.EQBar1:
                            // Band value is progress minus 42: progress 42 gives 0 dB, progress 30
                            // gives -12 dB, progress 54 gives 12 dB.
                            FilterSettings.mEqualizerBands[0] = progress - 42;
                            // The label shows the stored value with a " dB" suffix, for example
                            // "-12 dB".
                            tvEQBar1.setText(String.format("%s dB", Integer.toString(FilterSettings.mEqualizerBands[0])));
                            break;

                        case R.id.EQBar2:
                            FilterSettings.mEqualizerBands[1] = progress - 42;
                            tvEQBar2.setText(String.format("%s dB", Integer.toString(FilterSettings.mEqualizerBands[1])));
                            break;

                        case R.id.EQBar3:
                            FilterSettings.mEqualizerBands[2] = progress - 42;
                            tvEQBar3.setText(String.format("%s dB", Integer.toString(FilterSettings.mEqualizerBands[2])));
                            break;

                        case R.id.EQBar4:
                            FilterSettings.mEqualizerBands[3] = progress - 42;
                            tvEQBar4.setText(String.format("%s dB", Integer.toString(FilterSettings.mEqualizerBands[3])));
                            break;

                        case R.id.EQBar5:
                            FilterSettings.mEqualizerBands[4] = progress - 42;
                            tvEQBar5.setText(String.format("%s dB", Integer.toString(FilterSettings.mEqualizerBands[4])));
                            break;


                    }

                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        // The same listener instance is attached to every bar.
        mEQBar1.setOnSeekBarChangeListener(seekBarChanged);
        mEQBar2.setOnSeekBarChangeListener(seekBarChanged);
        mEQBar3.setOnSeekBarChangeListener(seekBarChanged);
        mEQBar4.setOnSeekBarChangeListener(seekBarChanged);
        mEQBar5.setOnSeekBarChangeListener(seekBarChanged);

        // One click handler serves all six preset buttons and dispatches on the clicked view's id.
        View.OnClickListener presetButtons = v -> {
            // Resetting all buttons first leaves only the pressed one selected and enlarged to
            // 17sp.
            setPresetSelection();
            switch (v.getId()) {
                case R.id.eqBass:
                    btnEQBassCut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    v.setSelected(true);
                    // The preset's values go into the shared band array before the bars and labels
                    // are moved.
                    copyPreset(BASSCUT);
                    // Moving the bars and labels to the preset keeps the screen in step with the
                    // values just stored.
                    updateEqualizerBands(BASSCUT);

                    break;
                case R.id.eqBassBoost:
                    v.setSelected(true);
                    btnEQBassBoost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    copyPreset(BASSBOOST);
                    updateEqualizerBands(BASSBOOST);
                    break;

                case R.id.eqTreble:
                    btnEQTrebleCut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    v.setSelected(true);
                    copyPreset(TREBLECUT);
                    updateEqualizerBands(TREBLECUT);


                    break;
                case R.id.eqTrebleBoost:
                    btnEQTrebleBoost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    v.setSelected(true);
                    copyPreset(TREBLEBOOST);
                    updateEqualizerBands(TREBLEBOOST);
                    break;
                case R.id.eqFlat:
                    btnEQFlat.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    v.setSelected(true);
                    copyPreset(FLAT);
                    updateEqualizerBands(FLAT);
                    break;
                case R.id.eqExtra:
                    btnEQExtra.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    v.setSelected(true);

                    copyPreset(EXTRA);
                    updateEqualizerBands(EXTRA);
                    break;

            }

        };
        //eq btn
        btnEQBassBoost.setOnClickListener(presetButtons);
        btnEQBassCut.setOnClickListener(presetButtons);
        btnEQTrebleBoost.setOnClickListener(presetButtons);
        btnEQTrebleCut.setOnClickListener(presetButtons);
        btnEQFlat.setOnClickListener(presetButtons);
        btnEQExtra.setOnClickListener(presetButtons);


    }

    //------------------------Update all fields------------------------------------
    private void updateEqualizerBands(int[] PresetName) {
        // Labels show the bare number here, without the " dB" suffix the drag listener adds.
        tvEQBar1.setText(String.format(Locale.US,"%s", Integer.toString(PresetName[0])));
        tvEQBar2.setText(String.format(Locale.US,"%s", Integer.toString(PresetName[1])));
        tvEQBar3.setText(String.format(Locale.US,"%s", Integer.toString(PresetName[2])));
        tvEQBar4.setText(String.format(Locale.US,"%s", Integer.toString(PresetName[3])));
        tvEQBar5.setText(String.format(Locale.US,"%s", Integer.toString(PresetName[4])));
        // Progress is the band value plus 42, the inverse of the listener's mapping; for BASSCUT
        // the first bar goes to -6 + 42 = 36.
        mEQBar1.setProgress(PresetName[0] + 42);
        mEQBar2.setProgress(PresetName[1] + 42);
        mEQBar3.setProgress(PresetName[2] + 42);
        mEQBar4.setProgress(PresetName[3] + 42);
        mEQBar5.setProgress(PresetName[4] + 42);

        // Bands are written here directly, since the drag listener stores values only for
        // user-flagged changes.
        FilterSettings.mEqualizerBands[0] = PresetName[0];
        FilterSettings.mEqualizerBands[1] = PresetName[1];
        FilterSettings.mEqualizerBands[2] = PresetName[2];
        FilterSettings.mEqualizerBands[3] = PresetName[3];
        FilterSettings.mEqualizerBands[4] = PresetName[4];


    }

    /**
     * Copies exactly five entries, so a preset array must have at least five values.
     */
    private void copyPreset(int[] eq) {
        FilterSettings.mEqualizerBands[0] = eq[0];
        FilterSettings.mEqualizerBands[1] = eq[1];
        FilterSettings.mEqualizerBands[2] = eq[2];
        FilterSettings.mEqualizerBands[3] = eq[3];
        FilterSettings.mEqualizerBands[4] = eq[4];
    }





    /**
     * Returns every preset button to unselected and 14sp, the resting look the click handler
     * starts from.
     */
    private void setPresetSelection() {
        btnEQTrebleBoost.setSelected(false);
        btnEQTrebleBoost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btnEQTrebleCut.setSelected(false);
        btnEQTrebleCut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btnEQBassBoost.setSelected(false);
        btnEQBassBoost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btnEQBassCut.setSelected(false);
        btnEQBassCut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btnEQFlat.setSelected(false);
        btnEQFlat.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btnEQExtra.setSelected(false);
        btnEQExtra.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

    }



}
