/*
 * Renders a track's waveform as one vertical line per pixel column into scrollCanvas, working on a
 * background thread through WaveformTask, then copies waveBitmap to screenCanvas and backCanvas.
 * When no reset is pending, a frame repaints the previous scrollBitmap shifted by the scroll
 * distance since lastPosition and draws new lines only in the strip that scrolling exposed;
 * reset() makes the next frame clear and redraw the whole width. The beat grid is drawn first for
 * the same strip, so the waveform sits on top of it. While the track plays and has a preview
 * buffer, samples inside the selection come from that buffer and are drawn green. The bitmaps and
 * canvases are never assigned in this class and must be set before a task runs.
 */
package com.renvonix.multitracker.edit.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;

import com.renvonix.multitracker.R;

public final class WaveformRenderer {
    boolean active;
    private BeatGrid beatGrid;
    private BeatRuler beatRuler;
    int margin;
    boolean pendingRedraw;
    Bitmap scrollBitmap;
    Canvas scrollCanvas;
    Bitmap spareBitmap;
    Canvas backCanvas;
    Canvas screenCanvas;
    Paint selectedPaint;
    Bitmap waveBitmap;
    boolean ready;
    float scrollX;
    float scrollY;
    EditWindow track;
    boolean scrolling = false;
    boolean reset;
    private TimeRuler timeRuler;
    EditView view;
    private Paint greenPaint;
    /**
     * -1 means no frame has been drawn yet; both draw methods raise it to 0 before use.
     */
    float lastPosition = -1.0f;
    private int lastIndex = -1;

    public WaveformRenderer(EditView view, EditWindow track2, BeatGrid beatGrid2, BeatRuler beatRuler2, TimeRuler timeRuler2) {
        this.track = track2;
        this.view = view;
        this.beatGrid = beatGrid2;
        this.beatRuler = beatRuler2;
        this.timeRuler = timeRuler2;
        this.selectedPaint = new Paint();
        this.selectedPaint.setAntiAlias(true);
        this.selectedPaint.setColor(ContextCompat.getColor(view.getContext(), R.color.waveform_selected));
        this.selectedPaint.setStyle(Paint.Style.STROKE);
        // Stroke width is one density unit plus 0.5 px.
        this.selectedPaint.setStrokeWidth((view.density * 1.0f) + 0.5f);
        this.greenPaint = new Paint();
        this.greenPaint.setAntiAlias(true);
        this.greenPaint.setColor(Color.argb(255, 20, 254, 10));
        // 10 units scaled by screen density, in whole pixels.
        this.margin = (int) (view.getContext().getResources().getDisplayMetrics().density * 10.0f);
    }

    /**
     * Sets active to false and flags the next frame to clear and redraw the full width instead of
     * reusing the shifted image.
     */
    public final void reset() {
        this.active = false;
        this.reset = true;
    }

    /**
     * Draws a vertical line at column x from startY to endY.
     */
    private static void drawSegment(Canvas canvas, float x, float startY, float endY, Paint paint) {
        canvas.drawLine(x, startY, x, endY, paint);
    }

    // Draws the waveform, using the preview samples inside the selection
    static void drawWithPreview(WaveformRenderer renderer, float offset, float samplesPerPixel, short[] samples) {
        System.currentTimeMillis();
        if (renderer.lastPosition < 0.0f) {
            renderer.lastPosition = 0.0f;
        }
        float previous = renderer.lastPosition;
        float xEnd = renderer.view.viewWidth;
        float xStart;
        // A reset clears to opaque black and redraws from column 0 across the full width.
        if (renderer.reset) {
            renderer.scrollCanvas.drawColor(-16777216);
            xStart = 0.0f;
        } else {
            // Reuse the previous frame shifted by the scroll distance and redraw only the exposed part
            float dx = offset - previous;
            float shift = -dx;
            renderer.scrollCanvas.drawColor(-16777216);
            renderer.scrollCanvas.drawBitmap(renderer.scrollBitmap, shift, 0.0f, null);
            // Scrolling left exposes a strip on the left from 0 to shift; scrolling right exposes
            // one on the right. Example: width 1000, previous 200, offset 250 gives dx 50, so only
            // columns 950 to 1000 are redrawn. An unchanged offset redraws the full width.
            if (offset < previous) {
                xEnd = shift;
                xStart = 0.0f;
            } else if (offset > previous) {
                xStart = xEnd - dx;
            } else {
                xStart = 0.0f;
            }
            // A jump wider than the view clamps the strip to the view, so the whole width is
            // redrawn.
            if (xStart < 0.0f) {
                xStart = 0.0f;
            }
            if (xStart > renderer.view.viewWidth) {
                xStart = renderer.view.viewWidth;
            }
            if (xEnd < 0.0f) {
                xEnd = 0.0f;
            }
            xEnd = xEnd > renderer.view.viewWidth ? renderer.view.viewWidth : xEnd;
        }
        // The grid receives the reset flag before it is cleared, so it can redraw fully in the
        // same frame.
        renderer.beatGrid.drawGrid(renderer.scrollCanvas, offset, xStart, xEnd, renderer.reset);
        renderer.reset = false;
        int centerY = renderer.view.getHeight() / 2;
        float startX = offset + xStart;
        int startSample = (int) (startX * samplesPerPixel);
        int previousSample = -1;
        int selectionStart = renderer.track.getSelectionStart();
        int selectionEnd = renderer.track.getSelectionEnd();
        // Stops the strip where the samples run out, counting the selection end as well; each
        // column still checks its index before reading.
        if (startSample + (xEnd - xStart) * samplesPerPixel > Math.max(selectionEnd, samples.length)) {
            xEnd = xStart + (int) ((Math.max(selectionEnd, samples.length) - startSample) / samplesPerPixel);
        }
        // The preview buffer is indexed relative to selectionStart.
        short[] previewSamples = renderer.track.track.waveBuffer;
        int position = (int) startX;
        // position is the absolute pixel for column x. A column that maps to the same sample as
        // the one before is skipped: at 0.5 samples per pixel, pixels 10 and 11 both give sample
        // 5, so only the first is drawn.
        for (int x = (int) xStart; x < (int) xEnd; x++) {
            int sample = (int) (position * samplesPerPixel);
            if (sample != previousSample) {
                if (sample >= selectionStart && sample < selectionEnd) {
                    int previewIndex = sample - selectionStart;
                    if (previewIndex >= 0 && previewIndex < previewSamples.length) {
                        // The line runs from sample * pixelScale above centre to one pixel further
                        // below it, mirroring the value.
                        drawSegment(renderer.scrollCanvas, x, centerY - (int) (previewSamples[previewIndex] * renderer.view.pixelScale),
                                centerY + 1 + (int) (previewSamples[previewIndex] * renderer.view.pixelScale), renderer.greenPaint);
                    }
                    previousSample = sample;
                } else {
                    previousSample = sample;
                    if (sample >= 0 && sample < samples.length) {
                        drawSegment(renderer.scrollCanvas, x, (float) centerY - (float) (samples[sample] * renderer.view.pixelScale),
                                (float) (centerY + 1) + (float) (samples[sample] * renderer.view.pixelScale), renderer.selectedPaint);
                    }
                }
            }
            position++;
        }
        renderer.screenCanvas.drawBitmap(renderer.waveBitmap, 0.0f, 0.0f, null);
    }

    static void drawWaveform(WaveformRenderer renderer, float offset, float samplesPerPixel, short[] samples) {
        // Below 0.2 samples per pixel each sample spans more than five pixels, and the whole view
        // is redrawn every time with no reuse of the shifted image; the reset flag is left
        // unchanged here.
        if (samplesPerPixel < 0.2f) {
            // Zoomed in far: redraw the whole view
            System.currentTimeMillis();
            if (renderer.lastPosition < 0.0f) {
                renderer.lastPosition = 0.0f;
            }
            float xEnd = renderer.view.viewWidth;
            renderer.scrollCanvas.drawColor(-16777216);
            renderer.beatGrid.drawGrid(renderer.scrollCanvas, offset, 0.0f, xEnd, true);
            int centerY = renderer.view.getHeight() / 2;
            int startSample = (int) ((offset + 0.0f) * samplesPerPixel);
            int previousSample = (int) (startSample / samplesPerPixel * samplesPerPixel);
            if (startSample == previousSample) {
                startSample++;
            }
            // Stops at the last sample: with 1000 samples, startSample 900 and 0.1 samples per
            // pixel, xEnd becomes (1000 - 900) / 0.1 = 1000.
            if (startSample + (xEnd - 0.0f) * samplesPerPixel > samples.length) {
                xEnd = (int) ((samples.length - startSample) / samplesPerPixel) + 0.0f;
            }
            // Draws only when the sample changes, so each sample gets one line, at the first
            // column it covers.
            for (int x = 0; x < (int) xEnd; x++) {
                float xPos = x;
                int sample = (int) ((offset + xPos) * samplesPerPixel);
                if (sample != previousSample && sample < samples.length) {
                    drawSegment(renderer.scrollCanvas, xPos, (float) centerY - (float) (samples[sample] * renderer.view.pixelScale),
                            (float) (centerY + 1) + (float) (samples[sample] * renderer.view.pixelScale), renderer.selectedPaint);
                    previousSample = sample;
                }
            }
            renderer.screenCanvas.drawBitmap(renderer.waveBitmap, 0.0f, 0.0f, null);
            System.currentTimeMillis();
            return;
        }
        if (renderer.lastPosition < 0.0f) {
            renderer.lastPosition = 0.0f;
        }
        float previous = renderer.lastPosition;
        float xEnd = renderer.view.viewWidth;
        float xStart;
        if (renderer.reset) {
            renderer.scrollCanvas.drawColor(-16777216);
            xStart = 0.0f;
        } else {
            // Reuse the previous frame shifted by the scroll distance and redraw only the exposed part
            float dx = offset - previous;
            float shift = -dx;
            renderer.scrollCanvas.drawColor(-16777216);
            renderer.scrollCanvas.drawBitmap(renderer.scrollBitmap, shift, 0.0f, null);
            if (offset < previous) {
                xEnd = shift;
                xStart = 0.0f;
            } else if (offset > previous) {
                xStart = xEnd - dx;
            } else {
                xStart = 0.0f;
            }
            if (xStart < 0.0f) {
                xStart = 0.0f;
            }
            if (xStart > renderer.view.viewWidth) {
                xStart = renderer.view.viewWidth;
            }
            if (xEnd < 0.0f) {
                xEnd = 0.0f;
            }
            if (xEnd > renderer.view.viewWidth) {
                xEnd = renderer.view.viewWidth;
            }
        }
        renderer.beatGrid.drawGrid(renderer.scrollCanvas, offset, xStart, xEnd, renderer.reset);
        renderer.reset = false;
        int centerY = renderer.view.getHeight() / 2;
        float startX = offset + xStart;
        int startSample = (int) (startX * samplesPerPixel);
        int previousSample = -1;
        // Shortens the strip so that it ends at the last sample.
        if (startSample + (xEnd - xStart) * samplesPerPixel > samples.length) {
            xEnd = xStart + (int) ((samples.length - startSample) / samplesPerPixel);
        }
        int position = (int) startX;
        // When maxSlopPx is strictly between 1.85 and 4.5, columns that repeat the previous sample
        // are drawn too, filling the gap between lines.
        boolean drawRepeats = renderer.view.maxSlopPx > 1.85d && renderer.view.maxSlopPx < 4.5d;
        for (int x = (int) xStart; x < (int) xEnd; x++) {
            int sample = (int) (position * samplesPerPixel);
            if (sample < samples.length) {
                if (sample != previousSample) {
                    drawSegment(renderer.scrollCanvas, x, (float) centerY - (float) (samples[sample] * renderer.view.pixelScale),
                            (float) (centerY + 1) + (float) (samples[sample] * renderer.view.pixelScale), renderer.selectedPaint);
                    previousSample = sample;
                } else if (drawRepeats) {
                    drawSegment(renderer.scrollCanvas, x, (float) centerY - (float) (samples[sample] * renderer.view.pixelScale),
                            (float) (centerY + 1) + (float) (samples[sample] * renderer.view.pixelScale), renderer.selectedPaint);
                }
            }
            position++;
        }
        renderer.screenCanvas.drawBitmap(renderer.waveBitmap, 0.0f, 0.0f, null);
    }

    /**
     * Carries one frame's scroll offset, scale and samples to a background thread, which draws
     * that frame.
     */
    public final class WaveformTask extends AsyncTask {
        private float offset;
        private float samplesPerPixel;
        private short[] samples;

        public WaveformTask(float offset, float samplesPerPixel, short[] samples) {
            this.offset = offset;
            this.samplesPerPixel = samplesPerPixel;
            this.samples = samples;
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            // The preview path is used only while the track plays and has a preview buffer.
            if (track.isTrackPlaying() && track.track.waveBuffer != null) {
                drawWithPreview(WaveformRenderer.this, offset, samplesPerPixel, samples);
            } else {
                drawWaveform(WaveformRenderer.this, offset, samplesPerPixel, samples);
            }
            // Marks this frame as the base from which the next frame measures its scroll shift.
            lastPosition = offset;
            backCanvas.drawBitmap(waveBitmap, 0.0f, 0.0f, null);
            return null;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Runs after drawing finishes: if the view scrolled while the frame was drawing, or a
            // redraw was requested, another redraw is posted so the screen catches up.
            if (lastPosition != view.scrollOffset || pendingRedraw) {
                track.postRedraw();
            }
            pendingRedraw = false;
        }
    }
}
