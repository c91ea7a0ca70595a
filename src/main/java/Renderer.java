import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws on the canvas's off-screen image, with the game's images by number (/img/n.png).
 * The map's tile images (tile n is image 9 + n - 1) can be tinted for the mood frames.
 */
public final class Renderer {

    final Graphics g;
    private final Image[] images = new Image[190];
    private final Image[] tinted = new Image[190];

    public Renderer(Graphics g) {
        this.g = g;
    }

    public final void setColor(int rgb) {
        this.g.setColor(rgb);
    }

    public final void setColorRgb(int r, int g, int b) {
        this.g.setColor(r, g, b);
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.g.fillRect(x, y, width, height);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.g.drawLine(x1, y1, x2, y2);
    }

    public final void drawPolyline(int[] xs, int[] ys) {
        for (int i = 1; i < xs.length; ++i) {
            this.g.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i]);
        }
    }

    public final void drawImage(int id, int x, int y) {
        this.drawImageAnchored(id, x, y, Graphics.LEFT);
    }

    /** Draws an image with an lcdui horizontal anchor; its top is at y. */
    public final void drawImageAnchored(int id, int x, int y, int anchor) {
        Image image = this.tinted[id] != null ? this.tinted[id] : this.image(id);
        if (image != null) {
            this.g.drawImage(image, x, y, anchor | Graphics.TOP);
        }
    }

    public final int getImageWidth(int id) {
        return this.image(id).getWidth();
    }

    public final int getImageHeight(int id) {
        return this.image(id).getHeight();
    }

    /** Brings back the untinted tile images. */
    public final void reset() {
        for (int i = 0; i < this.tinted.length; ++i) {
            this.tinted[i] = null;
        }
    }

    /**
     * Shows each tile of `to` as the image of the tile at the same place in `from`, blended
     * toward the colour (r, g, b) by alpha / 255. Alpha 0 leaves the image as it is.
     */
    public final void replacePalette(short[] from, short[] to, int r, int g, int b, int alpha) {
        for (int i = 0; i < to.length; ++i) {
            if (from[i] <= 0 || to[i] <= 0) {
                continue;
            }
            Image source = this.image(9 + from[i] - 1);
            if (source == null) {
                continue;
            }
            int[] rgb = new int[source.getWidth() * source.getHeight()];
            source.getRGB(rgb, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
            for (int p = 0; p < rgb.length; ++p) {
                int c = rgb[p];
                int cr = (c >> 16) & 0xFF;
                int cg = (c >> 8) & 0xFF;
                int cb = c & 0xFF;
                rgb[p] = (c & 0xFF000000)
                        | (cr + (r - cr) * alpha / 255) << 16
                        | (cg + (g - cg) * alpha / 255) << 8
                        | (cb + (b - cb) * alpha / 255);
            }
            this.tinted[9 + to[i] - 1] = Image.createRGBImage(rgb, source.getWidth(), source.getHeight(), true);
        }
    }

    private Image image(int id) {
        if (this.images[id] == null) {
            try {
                this.images[id] = Image.createImage("/img/" + id + ".png");
            } catch (IOException e) {
                return null;
            }
        }
        return this.images[id];
    }
}
