/*
 * Reads a resource named by one character. It is laid out as a frame-count byte, then one int
 * start offset per frame measured from the end of that header, then the frames' bytes back to
 * back. A loader built with index > 0 keeps frames 0 to index - 1 in memory for getImage and
 * createPatchedImage. It leaves the stream at frame index for sequential reads through readFrame,
 * or frameSize with nextStream. seekFrame reopens the resource at any frame and hands the stream
 * to the caller, who finishes with closeStream. Decoded images can go through a fixed-size cache
 * keyed by frame and patch number.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

//图片文件读取器
public class ImageLoader {
    private char resourcePrefix = 0;
    // *****************************frame 数量
    public int frameCount = 0;
    private int currentIndex = 0;
    private byte[] pixelData;

    // *****************************frame 偏移索引
    private int[] offsets;

    // *****************************当前图片
    public Image currentImage;

    // *****************************资源流
    private DataInputStream stream;
    /**
     * Frame the stream is positioned at; readFrame and nextStream advance it, and seekFrame sets
     * it.
     */
    private int frameIndex;

    // *****************************Image 缓存
    private int cacheSize = 128;
    private Image[] cachedImages;
    /**
     * Frame index per slot, -1 when empty; cacheExtra holds the patch number, and cacheUses the
     * hit count used to choose a slot to evict.
     */
    private short[] cacheKeys;
    private byte[] cacheUses;
    private byte[] cacheExtra;// 替换数据序号
    private int cacheCursor = 0;

    /**
     * A non-positive index turns off both preloading and the cache, whatever cacheSize is passed.
     */
    public ImageLoader(char p, int index, int cacheSize) {
        this.resourcePrefix = p;
        this.currentIndex = index;
        this.frameIndex = 0;
        try {
        	//初始化读取资源流
            stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.resourcePrefix));
            frameCount = stream.readUnsignedByte();//读取一个字节表示帧数量
            this.offsets = new int[this.frameCount];//申请空间

            for (int i = 0; i < this.frameCount; i++)//读取每帧起始索引
                this.offsets[i] = stream.readInt();
        } catch (Exception e) {
        }
        this.cacheSize = index > 0 ? cacheSize : 0;
        loadBlock();//读取图像数据
        this.frameIndex = currentIndex;//当前帧初始值
    }

    private void loadBlock() {
        if (currentIndex <= 0)
            return;

        // 载入 currentIndex 之前的全部帧数据
        try {
            // Holds exactly frames 0 to currentIndex-1, so offsets index straight into it. The
            // cache arrays are allocated only when currentIndex > 0 and cacheSize > 0; a loader
            // from frame 0 keeps no cache.
            this.pixelData = new byte[this.offsets[currentIndex]];
            stream.readFully(this.pixelData);
        } catch (Exception e) {
        }

        // cacheSize <= 0 不缓存
        if (cacheSize > 0) {
            cachedImages = new Image[cacheSize];
            cacheKeys = new short[cacheSize];
            cacheUses = new byte[cacheSize];
            cacheExtra = new byte[cacheSize];
            clearCache();
        }
    }

    // 查找位置
    public DataInputStream seekFrame(int frameIndex) {
        // The loader holds one stream at a time, so the current one is closed before reopening.
        closeQuietly(stream);
        try {
            stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.resourcePrefix));
            // 跳过帧数量字节与偏移表
            stream.skipBytes((this.frameCount << 2) + 1 + this.offsets[frameIndex]);
        } catch (Exception e) {
            closeQuietly(stream);
        }
        this.frameIndex = frameIndex;
        return stream;
    }

    public void closeStream() {
        closeQuietly(stream);
        stream = null;
    }

    public static void closeQuietly(DataInputStream s) {
        if (s != null)
            try {
                s.close();
            } catch (Exception e) {
            }
    }

    // 返回流
    public DataInputStream nextStream() {
        // Counts the current frame as consumed without reading it. Callers take frameSize() first,
        // because it uses the index before this step, then read that many bytes.
        frameIndex++;
        return stream;
    }

    // 读取图片对象并返回
    public Image readFrame() {
        Image img = null;
        try {
            // The length is the gap to the next offset, so the stream must already sit at
            // frameIndex.
            byte[] buf = new byte[this.offsets[(this.frameIndex + 1)] - this.offsets[this.frameIndex]];
            this.stream.readFully(buf);
            img = Image.createImage(buf, 0, buf.length);
        } catch (Exception e) {
        }
        this.frameIndex += 1;
        return img;
    }

    public int frameSize() {
        return this.offsets[frameIndex + 1] - this.offsets[frameIndex];
    }

    // ==================================
    private Image getCachedImage(int index, byte[] clothingData, int clothing) {
        if (cacheSize > 0) {
            int i = 0;
            for (; i < cacheSize; i++) {
                if (cacheKeys[i] != index)
                    continue;
                if ((clothingData != null) && (cacheExtra[i] != clothing))
                    continue;
                cacheUses[i]++;
                return cachedImages[i];
            }

            // LRU cache.
            int minUses = 99999;
            int cacheSlot = 0;
            i = 0;
            int slot = cacheCursor;
            while (i < cacheSize) {
                if (slot >= cacheSize)
                    slot = 0;
                if (cacheKeys[slot] == -1) {
                    cacheSlot = slot;
                    break;
                }
                if (cacheUses[slot] < minUses) {
                    minUses = cacheUses[slot];
                    cacheSlot = slot;
                }
                i++;
                slot++;
            }
            cachedImages[cacheSlot] = createPatchedImage(index, clothingData, clothing);
            cacheUses[cacheSlot] = 1;
            cacheKeys[cacheSlot] = (short) index;
            cacheExtra[cacheSlot] = (byte) clothing;
            return cachedImages[cacheSlot];
        }
        return createPatchedImage(index, clothingData, clothing);
    }

    // 清除所有缓存数据
    public void clearCache() {
        currentImage = null;
        int i = 0;
        for (; i < cacheSize; i++) {
            cacheKeys[i] = -1;
            cacheUses[i] = 0;
            cachedImages[i] = null;
            cacheExtra[i] = -1;
        }
    }

    /**
     * Fetches the frame unpatched; with the cache on, the slot's patch number is stored as -1.
     */
    public void loadCachedFrame(int index) {
        currentImage = null;
        currentImage = getCachedImage(index, null, -1);
    }

    /**
     * Decodes from the preloaded block, so index must be below the constructor's index. A
     * zero-length frame or a decode error yields null.
     */
    public Image getImage(int index) {
        Image img = null;
        try {
            int offset = offsets[index];
            int length = offsets[index + 1] - offsets[index];
            if (length == 0)
                return null;
            img = Image.createImage(this.pixelData, offset, length);
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * @param index        当前帧
     * @param clothingData 替换数据（首字节决定每段长度）
     * @param clothing     替换数据中的段序号
     */
    public Image createPatchedImage(int index, byte[] clothingData, int clothing) {
        Image img = null;
        try {
            int offset = offsets[index];
            int length = offsets[index + 1] - offsets[index];
            if (length == 0)
                return null;
            if (clothingData != null) {
                int length2 = clothingData[0] * 3 + 4;
                System.arraycopy(clothingData, clothing * length2 + 1, pixelData, offset + 41, length2);
            }
            img = Image.createImage(this.pixelData, offset, length);
        } catch (Exception e) {
        }
        return img;
    }
}
