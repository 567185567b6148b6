/*
 * Draws a seek bar whose track is an audio waveform made of vertical lines, coloured in two shades
 * split at the current progress, with optional time labels along the top. The first onDraw after
 * construction or resetWaveform starts a worker thread that reads the stream given to setAudio,
 * averages its samples into roughly one amplitude per horizontal pixel, scales them to the view
 * height and posts invalidate back to the handler's thread. Later draws paint from those stored
 * amplitudes. Colours come from styled attributes read in the constructor, and setAudioDuration
 * supplies the milliseconds shown in the labels.
 */
package com.zalrefen.sing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.lantazo.util.ThemeAttrs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import audio.AudioFile;
import audio.AudioFileException;

public class WaveformSeekBar extends AppCompatSeekBar
{
    /**
     * One scaled amplitude per X pixel; written by the worker thread in loadWaveform and read by
     * drawWaveform.
     */
    private Vector amplitudes = new Vector(0);
    private int progressColor, unplayedColor;
    private TextPaint textPaint;
    private Handler handler;
    /**
     * Starts true so the first draw triggers a load; onDraw clears it before starting the thread,
     * and resetWaveform sets it again.
     */
    private boolean needsWaveform = true;
    private InputStream audioStream;
    /**
     * Total length in milliseconds, used only to compute the label times.
     */
    private long audioDuration = 0;
    private boolean showTimeLabels = true;

    public WaveformSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * Writes five labels at 0, 1/4, 2/4, 3/4 and 4/4 of the duration, with the baseline at the
     * text size so they sit at the top. For example, 200000 ms gives 00:00, 00:50, 01:40, 02:30
     * and 03:20.
     */
    private void drawTimeLabels( Canvas canvas, int width )
    {
        if( !showTimeLabels ) return;

        double quarterDuration = audioDuration / 4.0;
        // width / 4 is integer division before the float conversion, so a width of 1001 gives an
        // interval of 250.
        float interval = width / 4;
        float textSize = textPaint.getTextSize();
        // With centre alignment, shifting by half a label width puts the first label's left edge
        // at 0 and the last label's right edge at the view width.
        float offset = textPaint.measureText("06.00") / 2;

        canvas.drawText("00:00 ", offset, textSize, textPaint);

        for(int i = 1; i <= 4; i++ ) {

            // Convert time to format readable by humans
            String readableTime = String.format(
                    Locale.US,
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes((long)quarterDuration*i),
                    TimeUnit.MILLISECONDS.toSeconds((long)quarterDuration*i) -
                            TimeUnit.MINUTES.toSeconds( TimeUnit.MILLISECONDS.toMinutes((long)quarterDuration*i) )
            );

            canvas.drawText( readableTime, interval * i - offset, textSize, textPaint );

        }
    }

    // Draws the part of the waveform between startX and endX
    private void drawWaveform(int startX, int endX, int lineColor, Paint linePaint, Canvas waveformCanvas)
    {
        // Define Path
        Path waveformPath = new Path();

        // In case the sound is quiet (values < 1), we draw a short line at the center
        double threshold = 1.0;
        // Each amplitude is drawn as a line from centre minus the value to centre plus the value.
        int halfCanvas = getMeasuredHeight() / 2;

        // Stopping at the list size lets this run before loading has finished, or with fewer
        // values than pixels, without going out of range.
        for(int i = startX; (i <= endX) && (i < amplitudes.size()); i++)
        {
            // Values that floor to below 1 get a fixed tick of ±1% of half the height, so with
            // halfCanvas 100 the line runs from 101 to 99.
            if(Math.floor((float)amplitudes.get(i)) >= threshold)
            {
                waveformPath.moveTo(i, halfCanvas - (float)amplitudes.get(i)); // Y value must be added to the standard Y position in the canvas
                waveformPath.lineTo(i, halfCanvas + (float)amplitudes.get(i));
            }
            else
            {
                waveformPath.moveTo(i, (float) (halfCanvas * 1.01)); // Y value must be added to the standard Y position in the canvas
                waveformPath.lineTo(i, (float) (halfCanvas * 0.99));
            }
        }

        // Close path
        waveformPath.close();

        /*----------- PAINT -----------*/
        linePaint.setColor(lineColor);

        // draw shape on canvas
        waveformCanvas.drawPath(waveformPath, linePaint);

        drawTimeLabels( waveformCanvas, getMeasuredWidth() );

        // reset Path
        waveformPath.reset();
    }

    private void initAttributes(Context context, AttributeSet attrs)
    {
        // The handler is tied to the thread that builds the view, which is where the worker later
        // posts invalidate.
        handler = new Handler();
        int opacity = 0;

        // The TypedArray must be recycled after use, which is why the reads sit in a try with
        // recycle in finally.
        TypedArray themeAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.waveformSeekBar, 0, 0);

        try {

            progressColor = themeAttrs.getInteger(R.styleable.waveformSeekBar_wave_progress_color, 0);
            unplayedColor = 0;
            // A percentage maps to 0–255, so 50 becomes (int) 127.5 = 127, and anything above 100
            // becomes 255.
            opacity = themeAttrs.getInteger(R.styleable.waveformSeekBar_wave_unplayed_opacity, 0); // Opacity in percent, converted to 0-255
            if (opacity > 100) {
                opacity = 255;
            } else {
                opacity = (int) (opacity / 100.0 * 255.0);
            }

            // Paint config for the time labels
            textPaint = new TextPaint();
            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextAlign( Paint.Align.CENTER );
            textPaint.setColor( Color.BLACK );
            textPaint.setTextSize( ThemeAttrs.getThemeTextSize( getContext(), android.R.attr.textAppearanceSmall) );

        } finally {
            themeAttrs.recycle();
        }

        // Configure colors for the waveform
        if(unplayedColor == 0 && opacity != 0)
        {
            unplayedColor = withAlpha(progressColor, opacity / 255f);
        }
        else if(unplayedColor == 0 && opacity == 0)
        {
            unplayedColor = withAlpha(progressColor, 200f / 255f);
        }
        else if(unplayedColor != 0 && opacity != 0)
        {
            unplayedColor = withAlpha(unplayedColor, opacity / 255f);
        }
    }

    // Read input data to create the amplitudes corresponding to each X value pixel in the waveform
    private void loadWaveform() throws IOException, AudioFileException
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });


        // With no stream, amplitudes stay empty and draws show only the labels.
        if( audioStream == null ) return;

        AudioFile audioFile = AudioFile.open(audioStream);
        int numFrames = 100;
        int step;
        double peakValue = Double.MIN_VALUE,
                currentMean = 0.0,
                max = Double.MIN_VALUE;  // Represent the highest amplitude value in the audio wave (Used for scaling up all the amplitudes)
        int meanCount = 0, frameOffset = 0, numChannels = audioFile.getNumChannels();
        // Holds up to numFrames interleaved frames, one value per channel.
        double[] sampleBuffer = new double[numFrames * numChannels];
        // Samples per stored amplitude: 441000 stereo frames on an 882-pixel width gives 1000. The
        // width is only read after a draw has run, so the view has been measured.
        int interval = (int) (audioFile.getNumFrames() * numChannels) / getMeasuredWidth();

        do {

            // Returns the number of frames read; 0 ends the loop.
            step = audioFile.readFrames(sampleBuffer, numFrames);

            if (step == 1)
                continue;

            for (int i = 0; i < (step * numChannels); i++) {
                if (sampleBuffer[i] > peakValue) {
                    peakValue = sampleBuffer[i];
                }

                // Every 256 samples, the running peak is folded into the mean and reset.
                if ((frameOffset % 256) == 0) {
                    peakValue = Math.abs(peakValue);
                    currentMean += peakValue;
                    meanCount++;
                    peakValue = Double.MIN_VALUE;
                }

                // Every interval samples, the mean of the collected peaks becomes one amplitude,
                // or 0 if none were collected. max tracks the largest value for scaling.
                if ((frameOffset % interval) == 0) {
                    if (meanCount == 0) {
                        currentMean = 0;
                        amplitudes.add((float) currentMean);
                    } else {
                        currentMean = (float) (currentMean / meanCount);
                        amplitudes.add((float) currentMean);

                        if (currentMean > max)
                            max = currentMean;

                        currentMean = 0;
                        meanCount = 0;
                    }
                }

                frameOffset++;
            }

        } while (step != 0);

        // Rescalation is centered around 50% of the widget height
        double scalation = ((getMeasuredHeight() / 2) - getPaddingTop() - getPaddingBottom()) / max; // Scale = 50% height of widget / max amplitude

        // Apply scalation to the stored amplitudes
        for (int i = 0; i < amplitudes.size(); i++)
        {
            amplitudes.set(i, (float) ((float) amplitudes.get(i) * scalation));
        }

        audioFile.close();

        // invalidate is posted because this method runs on the worker thread started in onDraw.
        handler.post(new Runnable() {
            @Override
            public void run() {
                invalidate(); // Invalidate ensures that the view will be redrawn
            }
        });

    }

    /**
     * Only the alpha channel is scaled, so 0xFF336699 with ratio 0.5 gets alpha round(127.5) = 128
     * and keeps its RGB.
     */
    public int withAlpha(int color, float ratio) {
        int transColor = 0;
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        transColor = Color.argb(alpha, r, g, b);
        return transColor;
    }

    /**
     * Clears the values and forces loadWaveform to run again on the next draw, using the stream
     * currently set.
     */
    public void resetWaveform()
    {
        amplitudes.clear();
        needsWaveform = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // X position matching the current progress
        int progressX = ((int)((double) getMeasuredWidth() * getProgress() / getMax()));

        // The draw that starts a load paints nothing; the waveform appears once the posted
        // invalidate triggers another draw.
        if (needsWaveform)
        {
            needsWaveform = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadWaveform();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (AudioFileException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        else
        {
            Paint linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE); // Draw just the contour
            linePaint.setAntiAlias(true); // Smooth contour

            // Played part: from X = 0 to the progress position
            drawWaveform(0, progressX, progressColor, linePaint, canvas);
            // Unplayed part: from the progress position to the full width
            drawWaveform(progressX, getMeasuredWidth(), unplayedColor, linePaint, canvas);
        }

    }

    public void setShowTimeLabels(boolean showTimeLabels) {
        this.showTimeLabels = showTimeLabels;
    }

    public void setAudio( InputStream audioStream )
    {
        this.audioStream = audioStream;
    }

    public void setAudioDuration( long duration )
    {
        this.audioDuration = duration;
    }
}
