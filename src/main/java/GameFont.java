import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in one colour. The glyph art is missing, so the platform's small font draws it.
 */
public final class GameFont {

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final int[] anchors = {Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT};

    private final int color;

    public GameFont(int color) {
        this.color = color;
    }

    /**
     * Splits the text into lines at each '\n' and between words, so that no line is wider than
     * `width` unless a single word is.
     */
    public final String[] wrap(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int lastSpace = -1;
        for (int i = 0; i <= text.length; ++i) {
            if (i == text.length || text[i] == '\n') {
                lines.addElement(new String(text, start, i - start));
                start = i + 1;
                lastSpace = -1;
            } else if (font.charsWidth(text, start, i + 1 - start) > width && lastSpace > start) {
                lines.addElement(new String(text, start, lastSpace - start));
                start = lastSpace + 1;
                lastSpace = -1;
            } else if (text[i] == ' ') {
                lastSpace = i;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final void drawString(Renderer g, int x, int y, String s) {
        this.drawString(g, x, y, s, (byte) 0);
    }

    /** Draws the text with its top at y, left of, centred on or right of x (align 0, 1, 2). */
    public final void drawString(Renderer g, int x, int y, String s, byte align) {
        g.g.setFont(font);
        g.g.setColor(this.color);
        g.g.drawString(s, x, y, anchors[align] | Graphics.TOP);
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }
}
