/*
 * Cuts one image into equal-width tiles laid side by side and draws a chosen tile. It clips to the
 * tile's rectangle and offsets the whole image so that the tile lands at the target point. Both
 * draw methods restore a 128 by 116 clip afterwards and skip tiles whose origin lies at or past
 * that area's right or bottom edge.
 */
package app.graphics2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet {
    private int tileWidth;
    private int tileHeight;
    private Image[] images;
    private int imageWidth;
    private int tilesPerRow;
    private int rows;

    public TileSheet(Image image, int tilesPerRow) {
        this.tileWidth = image.getWidth() / tilesPerRow;
        this.tileHeight = image.getHeight();
        this.imageWidth = image.getWidth();
        this.images = new Image[1];
        this.images[0] = image;
        this.tilesPerRow = tilesPerRow;
        this.rows = 1;
    }

    public final int getTileHeight() {
        return this.tileHeight;
    }

    public final int getTileWidth() {
        return this.tileWidth;
    }

    public final void drawTile(Graphics graphics, int tileIndex, int x, int y) {
        int col = tileIndex % this.tilesPerRow;
        int row = tileIndex / this.tilesPerRow;
        if (x < 128 && y < 116) {
            graphics.setClip(x, y, this.tileWidth, this.tileHeight);
            // Shifting the image left by col tile widths puts tile col under the clip window.
            graphics.drawImage(this.images[0], x - this.tileWidth * col, y - this.tileHeight * row, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 128, 116);
        }
    }

    public final void drawTileClipped(Graphics graphics, int tileIndex, int x, int y, int clipLeft, int clipRight) {
        int row = tileIndex / this.tilesPerRow;
        int col = tileIndex % this.tilesPerRow;
        int clipW = this.tileWidth;
        // clipW ends up as the part of the tile between clipLeft and clipRight; for example, a
        // tile of width 10 at x 5 with clipLeft 8 and clipRight 20 gives width 7, drawn from 8 to
        // 15.
        if (clipLeft > x) {
            clipW -= clipLeft - x;
        }
        if (clipRight < x + this.tileWidth) {
            clipW = clipRight - x;
        }
        if (clipLeft > x && clipRight < x + this.tileWidth) {
            clipW = clipRight - clipLeft;
        }
        if (x < 128 && y < 116) {
            graphics.setClip(Math.max(x, clipLeft), y, clipW, this.tileHeight);
            graphics.drawImage(this.images[row], x - this.tileWidth * col, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 128, 116);
        }
    }
}
