/*
 * Renders text from a tinted glyph image whose widths and character list come from a font data
 * table. Each glyph is drawn by clipping to its cell and blitting the whole image shifted so that
 * cell lands at the pen position, then advancing by the glyph width; measuring sums widths the
 * same way. Instances come only from createFont, which loads the table before any drawing.
 */
package app.graphics;

import app.anim.RaceCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

    private Image image;
    public int lineHeight;
    private int[] offsets;
    private byte[] widths;
    private byte fontId = -1;
    private String chars;

    private int columns = 16;
    
    public final String getChars() {
    	return chars;
    }
   
    private BitmapFont () {}

    public final void drawText(String text, int x, int y,
    boolean clipping, Graphics g) {
    	drawTextClipped(text,x,y,0,clipping,g);
    }
    
    public final void drawTextCentered(String text, int x,
    int y, int w, int h, boolean clipping, Graphics g) {
    	// Centers within the w by h box using the measured width and one line height, and also
    	// outlines the box.
    	int textW = getTextWidth(text);
    	int textX = x + ((w-textW)/2);
    	int textY = y + ((h-lineHeight)/2);
    	g.drawRect(x,y,w,h);
    	drawText(text,textX,textY,clipping,g);
    }

    public final void drawTextClipped(String text,
    int x, int y, int clippedLines,
    boolean clipping, Graphics g) {
    	
        // Drawing happens only when clippedLines is zero; any other value returns before anything
        // is drawn.
        if(clippedLines != 0) return;
    	
        // The caller's clip is saved because each glyph replaces it, and it is restored after the
        // loop.
        int clipX = g.getClipX(), clipY = g.getClipY(),
        clipW = g.getClipWidth(), clipH = g.getClipHeight();

        char[] character = text.toCharArray();
        final int n = character.length;
        int textX = x;

        final String cachedChars = getChars();

        for(int i=0;i<n;i++) {

            final int index = glyphIndex(character[i],
            cachedChars);

            final int offX = offsets[index];
            final byte charW = widths[index];
            // offY is the glyph's row in the image, shifting the image up by that many line
            // heights.
            final int offY = index/columns;

            // With clipping on, a glyph is skipped unless it lies wholly inside the saved clip,
            // but the pen still advances past it.
            if(!clipping || (clipping)
            && (textX >= clipX)
            && (textX+charW <= clipX+clipW)
            && (y >= clipY)
            && (y+lineHeight <= clipY+clipH)) {

            if(clippedLines == 0)
            	g.setClip(textX,y,charW,lineHeight);
            else if(clippedLines < 0)
            	g.setClip(textX,y,charW,
            	lineHeight+clippedLines);
            else if(clippedLines > 0)
            	g.setClip(textX,y+clippedLines,charW,
            	lineHeight);

            g.drawImage(image,textX-offX,y-offY*lineHeight,
            Graphics.TOP|Graphics.LEFT);
            }

            textX += charW;
        }

        g.setClip(clipX,clipY,clipW,
        clipH);
    }

    private final int measure(char[] character,
    String cachedChars) {
        int sum = 0;
        for(int i=0;i<character.length;i++)
            sum += getCharWidth(character[i]);
        return sum;
    }
    
    public final byte getCharWidth(char character) {
    	int index = indexOfChar(character);
        // Characters absent from the list measure as 2 pixels wide.
        if((index < 0)||(index >= widths.length))
        return 2;
        return widths[index];
    }
    
    public final int getTextWidth(String text) {
    	return measure(text.toCharArray(), getChars());
    }
   
    private final int indexOfChar(char character) {
        return chars.indexOf(character);
    }

    // falls back to the space glyph for unknown characters
    private final int glyphIndex(char character,
    String cached) {
        int index = cached.indexOf(character);
        if(index == -1) index = cached.indexOf(' ');
        return index;
    }
    
    public final int getMaxCharWidth(String text) {
    	int n = text.length();
    	// Returns -1 for an empty string.
    	int max = -1;
    	for(int i=0;i<n;i++) {
    		int width = getTextWidth(String.valueOf(text.charAt(i)));
    		if(width > max) max = width;
    	}
    	return max;
    }
    
    public static final BitmapFont createFont(byte id,
    int tint, int secondTint) {
        BitmapFont font = new BitmapFont();
        // Passes 1000 columns, so any list of up to 1000 characters sits in a single image row.
        font.load(id, tint, secondTint, 1000);
        return font;
    }
    
    public static final BitmapFont createFont(byte id,
    int tint) {
        return createFont(id, tint, 0);
    }

    private void load(byte id, int tint, int secondTint,
    int columns) {
    	  	
        Object[] data = RaceCanvas.readObjectTable(
        RaceCanvas.FONT_DATA_NAMES[id]);

        widths = (byte[])data[0];
        chars = ((String[])data[1])[0];
        offsets = new int[ widths.length  ];

        int offset = 0;
        for(int i=0;i<widths.length;i++) {
            // Offsets restart at each row start: widths 5, 7 and 4 in one row give offsets 0, 5
            // and 12.
            if(i%columns == 0) offset = 0;
            offsets[i] = offset;
            offset += widths[i];
        }

        fontId = id;
        image = RaceCanvas.loadTintedImage
        (id, tint, secondTint);
        // Row count is (chars-1)/columns+1; with 95 characters and 1000 columns that is 1 row, so
        // lineHeight equals the image height.
        lineHeight = image.getHeight() / ( ((
        chars.length()-1)/columns)+1);
        this.columns = columns;
    }
}
