/*
 * Estimates the pixel height of text wrapped to maxWidth. It adds each character's measured width
 * plus a fixed gap, starts a new line when the next character would not fit, and then adds line
 * height and spacing per line.
 */
package com.seldevel.kdg.text;

import android.text.TextPaint;
import android.text.TextUtils;

public final class TextLayout {
    private int lineCount;
    public TextPaint paint;
    public String text;
    public int maxWidth;
    public float spacingAdd;
    public boolean hasTrailingLine;
    public int wordGap;
    private TextUtils.TruncateAt ellipsize;
    private final float lineSpacingFactor = 0.2f;

    public TextLayout(String text, TextPaint paint, TextUtils.TruncateAt ellipsize, int wordGap, int maxWidth) {
        this.text = text;
        this.paint = paint;
        this.ellipsize = ellipsize;
        this.maxWidth = maxWidth;

        this.spacingAdd = 0;
        this.hasTrailingLine = false;
        this.wordGap = wordGap;

        lineCount = 0;
    }

    // Estimates the height of the wrapped text by measuring it character by character.
    public final float measureHeight() {

        // Null text, null paint or a zero width gives a height of 0.
        if (text == null || paint == null || maxWidth == 0) return 0;

        int currentLine = 1;
        int index = 0;
        float lineWidth = 0;

        while (index < text.length()) {
            float charWidth = paint.measureText(text, index, index + 1);
            // The gap after the final character is left out of the fit check. With width 10,
            // characters 4 wide and gap 1, "abc" reaches 5, then 10, then 14 > 10, giving 2 lines.
            if (lineWidth + charWidth + (isLastIndex(text.length(), index) ? 0 : wordGap) > maxWidth) {
                currentLine++;
                // The new line starts with the overflowing character plus one gap.
                lineWidth = charWidth + wordGap;

            } else {
                lineWidth += charWidth + wordGap;
            }
            index++;
        }

        int spacingLines = 0;

        spacingLines += currentLine > 1 ? currentLine - 1 : 0;

        if (hasTrailingLine) spacingLines++;

        // Lines times (text size + spacingAdd), plus spacing lines times text size times 0.2. For
        // 2 lines, size 10, spacingAdd 0 and no trailing line: 20 + 2 = 22.
        return (currentLine * (paint.getTextSize() + spacingAdd) + spacingLines * paint.getTextSize() * lineSpacingFactor);
    }

    /**
     * True only for the final index of a sequence of the given length.
     */
    public static boolean isLastIndex(int count, int index) {
        return index == count - 1;
    }
}
