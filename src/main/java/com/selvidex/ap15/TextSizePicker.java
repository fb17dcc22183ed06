/*
 * Draws a column of labelled values, each with "-" and "+" markers, inside a translucent bordered
 * rectangle, and maps touches back to a row to change its value. setProperties must run before
 * drawing or touch handling, since both read labels and values. drawTextSizePicker also sets
 * textHeight, which onTextSizePickerTouch reuses for its hit geometry, so a draw has to come
 * before touches. Drawing spans main's canvas array: the list offset picks one canvas, and the
 * part that spills over is repeated on the next canvas, shifted up by one screen height.
 */
package com.selvidex.ap15;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.selvidex.ap15.utils.OnTextSizePickerChange;

/**
 * Draws the text size picker and handles its touch events.
 */
public class TextSizePicker {

    /**
     * Supplies the screen size and the canvas array that drawing targets.
     */
    private MainApplication main;

    private TextPaint textPaint;
    private TextPaint labelTextPaint;
    private Paint backgroundPaint;
    private Paint strokePaint;

    // Approximate text height
    private int textHeight;

    // Properties
    private String[] labels;
    private int[] values;
    private OnTextSizePickerChange onTextSizePickerChange;

    /**
     * Text sizes are not set here because they depend on the available screen size; each draw sets
     * them again.
     */
    public TextSizePicker(MainApplication main) {
        this.main = main;

        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.LTGRAY); // value and -/+ text color
        textPaint.setTypeface(Typeface.MONOSPACE);

        labelTextPaint = new TextPaint();
        labelTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        labelTextPaint.setTextAlign(Paint.Align.CENTER);
        labelTextPaint.setColor(Color.GRAY); // label text color

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.argb(224, 0, 0, 0));

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.GRAY); // rectangle stroke color
    }

    /**
     * Draws the text size picker, also on the next canvas when it overflows into it.
     */
    public void drawTextSizePicker(int offsetInList) {
        int overflowHeight = main.getHeight();
        int textSizePickerWidth = main.getWidth();
        int overflowHorizontalPadding = Math.round(0.15f * textSizePickerWidth);
        int arrowPadding = Math.round(0.3f * textSizePickerWidth);

        // Splits the list offset into an offset inside one canvas and a canvas index, e.g. offset
        // 2500 with height 1000 gives position 500 on canvas 2, clamped to the last canvas.
        int position = offsetInList % overflowHeight;
        int canvasPosition = offsetInList / overflowHeight;
        if (canvasPosition >= main.getCanvas().length)
            canvasPosition = main.getCanvas().length - 1;
        Canvas canvas = main.getCanvas()[canvasPosition];
        int nextCanvasPosition = 0;
        // With a single canvas, the next index stays 0, so nextCanvas is the same canvas and the
        // overflow drawing is skipped.
        if (main.getCanvas().length > 1)
            nextCanvasPosition = (offsetInList + overflowHeight) / overflowHeight;
        // Clamping can make nextCanvas the same canvas, and the equals checks below then skip the
        // duplicate drawing.
        if (nextCanvasPosition >= main.getCanvas().length)
            nextCanvasPosition = main.getCanvas().length - 1;
        Canvas nextCanvas = main.getCanvas()[nextCanvasPosition];

        // Get screen width and height
        int availableWidth = main.getAvailableWidth();
        int availableHeight = main.getAvailableHeight();
        int screenMinSize = availableWidth < availableHeight ? availableWidth : availableHeight;

        // Update text size
        labelTextPaint.setTextSize((int)(0.04 * screenMinSize)); // label text size
        textPaint.setTextSize((int)(0.1 * screenMinSize)); // value text size

        Rect textBounds = new Rect();
        // The bounds of "1" approximate the glyph height; the field keeps it so touch handling can
        // rebuild the same layout.
        textPaint.getTextBounds("1", 0, 1, textBounds);
        textHeight = textBounds.height();

        // Calculate dimensions
        int textSizePickerHeight = labels.length * 3 * textHeight;
        int textSizePickerPadding = Math.round(0.5f * textHeight);
        int textSizePickerRoundRadius = Math.round(1.0f * textHeight);
        // The picker ends one screen height below position. On nextCanvas everything is shifted up
        // by overflowHeight.
        int textSizePickerBottom = overflowHeight + position - textSizePickerPadding;
        // An extra radius of space sits above the rows; at position 0 with height 1000 the example
        // gives bottom 965 and top 965 - 420 - 70 = 475.
        int textSizePickerTop = textSizePickerBottom - textSizePickerHeight - textSizePickerRoundRadius;

        // Draw rect with border
        canvas.drawRect(overflowHorizontalPadding, textSizePickerTop,
                textSizePickerWidth - overflowHorizontalPadding, textSizePickerBottom, backgroundPaint);
        // Skipped when both references are the same canvas, so nothing is drawn twice.
        if (!canvas.equals(nextCanvas)) {
            nextCanvas.drawRect(overflowHorizontalPadding, textSizePickerTop - overflowHeight,
                    textSizePickerWidth - overflowHorizontalPadding, textSizePickerBottom - overflowHeight, backgroundPaint);
        }
        canvas.drawRect(overflowHorizontalPadding, textSizePickerTop,
                textSizePickerWidth - overflowHorizontalPadding, textSizePickerBottom, strokePaint);
        if (!canvas.equals(nextCanvas)) {
            nextCanvas.drawRect(overflowHorizontalPadding, textSizePickerTop - overflowHeight,
                    textSizePickerWidth - overflowHorizontalPadding, textSizePickerBottom - overflowHeight, strokePaint);
        }
        // Draw text lines
        for (int i = 0; i < labels.length; i++) {
            float labelOffset = textHeight * 1.5f;
            textSizePickerTop += labelOffset; // Label baseline
            canvas.drawText(labels[i], textSizePickerWidth / 2,
                    textSizePickerTop, labelTextPaint);
            if (!canvas.equals(nextCanvas)) {
                nextCanvas.drawText(labels[i], textSizePickerWidth / 2,
                        textSizePickerTop - overflowHeight, labelTextPaint);
            }
            // The int cast truncates, so baselines advance by whole pixels; at top 475 the first
            // label baseline is 580 and the value baseline 685.
            float valueBaseline = (int)(textSizePickerTop + labelOffset);

            canvas.drawText("-", arrowPadding, valueBaseline, textPaint);
            canvas.drawText(values[i] + "", textSizePickerWidth / 2,
                    valueBaseline, textPaint);
            canvas.drawText("+", textSizePickerWidth - arrowPadding, valueBaseline, textPaint);

            if (!canvas.equals(nextCanvas)) {
                nextCanvas.drawText("-", arrowPadding, valueBaseline - overflowHeight, textPaint);
                nextCanvas.drawText(values[i] + "", textSizePickerWidth / 2,
                        valueBaseline - overflowHeight, textPaint);
                nextCanvas.drawText("+", textSizePickerWidth - arrowPadding, valueBaseline - overflowHeight, textPaint);
            }
            // The value baseline becomes the start of the next row, so rows stack every 3 text
            // heights.
            textSizePickerTop = (int)valueBaseline;
        }
    }

    /**
     * Decreases or increases the touched value and notifies the change.
     * @return Whether a value was changed.
     */
    public boolean onTextSizePickerTouch(int x, int y, int increment) {
        // Rebuilds the drawn geometry from the stored textHeight with position taken as 0, so y is
        // measured from the top of a one-screen-high frame.
        int textSizePickerWidth = main.getWidth();
        int overflowHeight = main.getHeight();
        int overflowHorizontalPadding = Math.round(0.15f * textSizePickerWidth);
        int textSizePickerTop, textSizePickerBottom;

        // Calculate dimensions (same as in drawTextSizePicker)
        int textSizePickerHeight = labels.length * 3 * textHeight;
        int textSizePickerPadding = Math.round(0.5f * textHeight);
        int textSizePickerRoundRadius = Math.round(1.0f * textHeight);
        textSizePickerBottom = overflowHeight - textSizePickerPadding;
        textSizePickerTop = textSizePickerBottom - textSizePickerHeight - textSizePickerRoundRadius;
        // 2.5 text heights is the value baseline of row 0 relative to the top, and rounding
        // assigns y to the nearest baseline.
        float rowOffset = textHeight * 2.5f;

        // Check nested click areas
        if (y >= textSizePickerTop && y <= textSizePickerBottom) {
            // With top 475 and textHeight 70, y 580 gives (580 - 475 - 175) / 210 ≈ -0.33, which
            // rounds to row 0, while y 475 gives -0.83, which rounds to -1 and is rejected.
            int index = Math.round((y - textSizePickerTop - rowOffset) / (3 * textHeight));
            if (index >= 0 && index < values.length) {
                // The left half decreases and the right half increases. A touch exactly on the
                // middle line matches this first branch, and touches in the side padding change
                // nothing.
                if (x >= overflowHorizontalPadding && x <= textSizePickerWidth / 2) {
                    // Decrease textSize Value and notify change.
                    values[index] -= increment;
                    // The listener's return value replaces the stored value, so the listener
                    // decides the final, possibly adjusted, number.
                    values[index] = onTextSizePickerChange.onChange(index, values[index]);
                    return true;
                } else if (x >= textSizePickerWidth / 2 && x <= textSizePickerWidth - overflowHorizontalPadding) {
                    // Increase textSize Value and notify change.
                    values[index] += increment;
                    values[index] = onTextSizePickerChange.onChange(index, values[index]);
                    return true;
                }
            }
        }
        // Reached when y is outside the rectangle, the row index is out of range, or x falls in
        // the side padding.
        return false;
    }

    /**
     * Sets the labels, their values and the change listener.
     */
    public void setProperties(String[] labels, int[] values, OnTextSizePickerChange onTextSizePickerChange) {
        // Both arrays are kept by reference, so touches change the caller's values array in place.
        this.labels = labels;
        this.values = values;
        this.onTextSizePickerChange = onTextSizePickerChange;
    }
}
