/*
 * Loads track item layouts from a binary resource into a y-ordered array of sprites that per-slot
 * cursors walk through. load must run first, because it stores the resource path, each level's
 * offset and each level's lap length in static fields. loadLevel reopens the resource and seeks to
 * one level, and readItems then copies that level's items once per lap, shifting each copy by one
 * lap length.
 */
package app.anim;

import app.entity.Sprite;

import java.io.DataInputStream;
import java.io.IOException;

public class AnimationSet {
    private Sprite[] items;
    /**
     * One read position per allocated slot; the array has room for two, so only two allocateSlot
     * calls fit.
     */
    private int[] cursors;
    private int slotCount = 0;
    private static int[] levelOffsets;
    private static int[] lapLengths;
    private static String resourcePath;
    private static Object lock = new Object();
    public static final int[] ITEM_WIDTHS = new int[]{24, 14, 10};
    public static final int[] ITEM_HEIGHTS = new int[]{14, 13, 10};
    public int lapLength;
    public int height;
    public int laps;

    public AnimationSet() {
        this.cursors = new int[]{0, 0};
    }

    public static final void load(String resourceFile) throws IOException {
        resourcePath = resourceFile;
        DataInputStream dis = new DataInputStream(lock.getClass().getResourceAsStream(resourceFile));

        try {
            // header: entry count followed by one offset per entry
            short levelCount = dis.readShort();
            levelOffsets = new int[levelCount];

            int i;
            for(i = 0; i < levelCount; ++i) {
                levelOffsets[i] = dis.readInt();
            }

            lapLengths = new int[levelCount];
            i = 0;

            // Offsets count from the end of the header, and i tracks the current position in that
            // frame, so each skip moves forward to the next level; offsets must be ascending for
            // skip to advance.
            for(int f = 0; f < levelCount; ++f) {
                dis.skip(levelOffsets[f] - i);
                lapLengths[f] = dis.readInt();
                i = levelOffsets[f] + 4;
            }
        } finally {
            dis.close();
        }

    }

    public static final int getLapLength(int level) {
        return lapLengths[level];
    }

    public static final AnimationSet loadLevel(int level, int laps) throws IOException {
        AnimationSet set = new AnimationSet();
        set.laps = laps;
        DataInputStream dis = new DataInputStream(lock.getClass().getResourceAsStream(resourcePath));
        // Skips the header (two bytes for the count plus four per offset), leaving the stream
        // where load's offsets start counting.
        dis.skip(levelOffsets.length * 4 + 2);
        dis.skip(levelOffsets[level]);
        set.readItems(dis);
        dis.close();
        return set;
    }

    private void readItems(DataInputStream dis) throws IOException {
        this.lapLength = dis.readInt();
        this.height = dis.readInt();
        short itemCount = dis.readShort();
        this.items = new Sprite[itemCount * this.laps];

        for(int i = 0; i < itemCount; ++i) {
            int y = dis.readInt();
            int x = dis.readInt();
            byte type = dis.readByte();

            for(int d = 0; d < this.laps; ++d) {
                // Copies are stored lap by lap: with 3 items and 2 laps, item 1's second copy sits
                // at index 4, with y raised by one lapLength.
                int idx = d * itemCount + i;
                this.items[idx] = new Sprite();
                this.items[idx].setY(this.lapLength * d + y);
                this.items[idx].setX(x);
                this.items[idx].setType(type);
            }
        }

    }

    public final int getRaceLength() {
        return RaceCanvas.cheatA ? 100 : this.lapLength * this.laps;
    }

    public final int allocateSlot() {
        this.cursors[this.slotCount] = 0;
        ++this.slotCount;
        return this.slotCount - 1;
    }

    public final void skipItems(int slotIndex, int y) {
        Sprite sprite;
        // Stops at the first item at or beyond y, or at the end of the array, where getItem
        // returns null.
        for(sprite = this.getItem(this.cursors[slotIndex]); sprite != null && sprite.getY() < y; sprite = this.getItem(this.cursors[slotIndex])) {
            ++this.cursors[slotIndex];
        }

    }

    public final int getCursor(int slotIndex) {
        return this.cursors[slotIndex];
    }

    public final Sprite getItem(int index) {
        return index >= 0 && index < this.items.length ? this.items[index] : null;
    }

    public final int sortItem(int index) {
        boolean sorted = false;

        Sprite temp;
        // Moves the item left past any larger y, and only if it did not move, right past any
        // smaller y; this restores order after one item's y changes, and the method returns the
        // item's new index.
        while(index > 0 && this.getItem(index - 1).getY() > this.getItem(index).getY()) {
            temp = this.items[index];
            this.items[index] = this.items[index - 1];
            this.items[index - 1] = temp;
            --index;
            sorted = true;
        }

        if (!sorted) {
            while(index < this.items.length - 1 && this.getItem(index + 1).getY() < this.getItem(index).getY()) {
                temp = this.items[index];
                this.items[index] = this.items[index + 1];
                this.items[index + 1] = temp;
                ++index;
            }
        }

        return index;
    }

    public final int getSize() {
        return this.items.length;
    }

    public final int getDuration() {
        int a = 100 * (this.getRaceLength() + this.getSize() * 100) / (90 * RaceView.speedLevels[3]);
        int b = 100 * (this.getRaceLength() + this.getSize() * 100) / (100 * RaceView.speedLevels[3]);
        // a divides by 90 and b by 100, so a is at least b. For example, race length 1000, 10
        // items and a speed of 20 give a of 111 and b of 100, so the duration is 100 plus
        // nextRandom(11), then multiplied by 1000.
        int duration = b + RaceView.nextRandom(a - b);
        return duration * 1000;
    }
}
