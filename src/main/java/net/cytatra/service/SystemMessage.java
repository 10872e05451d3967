/*
 * Immutable text with two colour ints, as android.graphics.Color gives them; MainActivity applies
 * all three to its status line.
 */
package net.cytatra.service;

/**
 * A message for the screen's status line and the colours to show it in.
 */
public class SystemMessage {

    private final String text;
    private final int textColor;
    private final int backgroundColor;

    /**
     * Colours are ARGB ints, so Color.TRANSPARENT as the background lets the view behind show
     * through.
     */
    public SystemMessage(String text, int textColor, int backgroundColor) {
        this.text = text;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
