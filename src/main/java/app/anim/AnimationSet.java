package app.anim;

import app.entity.Sprite;

import java.io.DataInputStream;
import java.io.IOException;

public class AnimationSet {
    private Sprite[] frames;
    private int[] cursors;
    private int slotCount = 0;
    private static int[] frameOffsets;
    private static int[] frameDelays;
    private static String resourcePath;
    private static Object lock = new Object();
    public static final int[] FRAME_WIDTHS = new int[]{24, 14, 10};
    public static final int[] FRAME_HEIGHTS = new int[]{14, 13, 10};
    public int width;
    public int height;
    public int directions;

    public AnimationSet() {
        this.cursors = new int[]{0, 0};
    }

    public static final void load(String resourceFile) throws IOException {
        resourcePath = resourceFile;
        Object obj = lock;
        DataInputStream dis = new DataInputStream(obj.getClass().getResourceAsStream(resourceFile));

        try {
            // header: entry count followed by one offset per entry
            short frameCount = dis.readShort();
            frameOffsets = new int[frameCount];

            int i;
            for(i = 0; i < frameCount; ++i) {
                frameOffsets[i] = dis.readInt();
            }

            frameDelays = new int[frameCount];
            i = 0;

            for(int f = 0; f < frameCount; ++f) {
                dis.skip(frameOffsets[f] - i);
                frameDelays[f] = dis.readInt();
                i = frameOffsets[f] + 4;
            }
        } finally {
            dis.close();
        }

    }

    public static final int getFrameDelay(int frameIndex) {
        return frameDelays[frameIndex];
    }

    public static final AnimationSet loadFrame(int frameIndex, int directions) throws IOException {
        AnimationSet set = new AnimationSet();
        set.directions = directions;
        Object obj = lock;
        DataInputStream dis = new DataInputStream(obj.getClass().getResourceAsStream(resourcePath));
        dis.skip(frameOffsets.length * 4 + 2);
        dis.skip(frameOffsets[frameIndex]);
        set.readFrames(dis);
        dis.close();
        return set;
    }

    private void readFrames(DataInputStream dis) throws IOException {
        this.width = dis.readInt();
        this.height = dis.readInt();
        short sprites = dis.readShort();
        this.frames = new Sprite[sprites * this.directions];

        for(int i = 0; i < sprites; ++i) {
            int y = dis.readInt();
            int x = dis.readInt();
            byte type = dis.readByte();

            for(int d = 0; d < this.directions; ++d) {
                int idx = d * sprites + i;
                this.frames[idx] = new Sprite();
                this.frames[idx].setY(this.width * d + y);
                this.frames[idx].setX(x);
                this.frames[idx].setType(type);
            }
        }

    }

    public final int getFrameCount() {
        return RaceCanvas.cheatA ? 100 : this.width * this.directions;
    }

    public final int allocateSlot() {
        this.cursors[this.slotCount] = 0;
        ++this.slotCount;
        return this.slotCount - 1;
    }

    public final void skipFrames(int slotIndex, int y) {
        Sprite sprite;
        for(sprite = this.getFrame(this.cursors[slotIndex]); sprite != null && sprite.getY() < y; sprite = this.getFrame(this.cursors[slotIndex])) {
            ++this.cursors[slotIndex];
        }

    }

    public final int getCursor(int slotIndex) {
        return this.cursors[slotIndex];
    }

    public final Sprite getFrame(int index) {
        return index >= 0 && index < this.frames.length ? this.frames[index] : null;
    }

    public final int sortFrame(int index) {
        boolean sorted = false;

        Sprite temp;
        while(index > 0 && this.getFrame(index - 1).getY() > this.getFrame(index).getY()) {
            temp = this.frames[index];
            this.frames[index] = this.frames[index - 1];
            this.frames[index - 1] = temp;
            --index;
            sorted = true;
        }

        if (!sorted) {
            while(index < this.frames.length - 1 && this.getFrame(index + 1).getY() < this.getFrame(index).getY()) {
                temp = this.frames[index];
                this.frames[index] = this.frames[index + 1];
                this.frames[index + 1] = temp;
                ++index;
            }
        }

        return index;
    }

    public final int getSize() {
        return this.frames.length;
    }

    public final int getDuration() {
        int a = 100 * (this.getFrameCount() + this.getSize() * 100) / (90 * RaceView.speedLevels[3]);
        int b = 100 * (this.getFrameCount() + this.getSize() * 100) / (100 * RaceView.speedLevels[3]);
        int duration = b + RaceView.nextRandom(a - b);
        return duration * 1000;
    }
}
