/*
 * Holds one isometric map level and draws it onto a 128 × 128 screen. The level is a byte grid of
 * tile values, a list of placed objects with per-image anchors, and this level's slice of the
 * player's event list. readSpriteAnchors must run first, since its count sets how many loadStep
 * calls a level takes. The first loadStep reads the level's frame from context.mapLoader, and each
 * later step decodes one object image. Drawing clears the screen and paints the tiles through
 * isoX/isoY minus offsetX/offsetY, then drawEntries interleaves objects, events and the two
 * characters in row-then-column order.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Constants {
    // 地图属性
    public int mapWidth = 32;
    public int mapHeight = 32;
    /**
     * Indexed by tile value minus one, and isWalkable rejects indices of 21 and up before reading
     * it. Example: value 2 gives index 1, entry 1, so walkable; value 16 gives index 15, entry 0,
     * so blocked.
     */
    public static byte[] walkable = { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 };
    /**
     * Camera offsets in pixels, subtracted from isoX/isoY results; a negative value moves the map
     * right or down.
     */
    public int offsetX, offsetY;

    // 建筑属性
    public static Image tileSheet;// 基建图片
    /**
     * Shared image drawn for events of type 2 and 5 in drawEntries.
     */
    public Image sprite;

    // 建筑坐标
    private int entryCount;
    /**
     * One flag per sprite, read by loadStep; only a flag of 1 makes that step decode the sprite
     * image.
     */
    private byte[] loadFlags;
    /**
     * Parallel arrays with one slot per placed object, in the order read from the level frame;
     * drawEntries walks them in that order.
     */
    private byte[] entryXs, entryYs;
    private byte[] entryImageIndex, entryFlip;
    // 建筑大小
    public int spriteCount;
    /**
     * Indexed by an entry's image number. Unflipped images shift left by spriteAnchorY, flipped
     * ones are placed from both anchors, and spriteHeight raises the image above its tile.
     */
    private byte[] spriteAnchorX, spriteAnchorY, spriteHeight;

    // 当前地图名
    public String mapNames = "涿县 七里坡江南 大青山河北 辽东 大雪山雪山顶";
    /**
     * Selects both the level frame (currentLevel + 37 in mapLoader) and which event ids count as
     * this level's.
     */
    public static int currentLevel = 0;

    public byte[] tiles;// 地图
    public Image[] entryImages;

    /**
     * Set when the whole map is smaller than the screen in both directions; only then are the
     * offsets recomputed.
     */
    public boolean fitsScreen = false;
    private GameMenu context;
    /**
     * Number of loadStep calls done for the current level; step 0 also reads the level header, and
     * loading ends when this reaches spriteCount.
     */
    public int stepIndex = 0;
    /**
     * Reset at the start of each drawEntries and cleared once the character has been drawn in
     * depth order.
     */
    public boolean playerPending = true;
    public boolean actorPending = true;
    /**
     * Half-open range [eventStart, eventEnd) of the player's event arrays that is drawn for this
     * level.
     */
    public int eventStart = 0;
    public int eventEnd = 0;

    // *************初始化 开始
    public Constants(GameMenu context) {
        this.context = context;
    }

    /**
     * Builds a width × height map filled with one tile, stored as index + 1 so that the drawers'
     * minus one gives index back. It centres the map, with offsetY raised by 20 so the map moves
     * 20 pixels up. Example: 4 × 4 gives pixelWidth 112 and pixelHeight 64, so offsetX = -8 and
     * offsetY = -32 + 20 = -12.
     */
    public Constants(int index, int width, int height) {
        mapWidth = width;
        mapHeight = height;
        tiles = new byte[mapWidth * mapHeight];
        int row = 0;
        while (row < mapHeight) {
            int col = 0;
            while (col < mapWidth) {
                tiles[row * mapWidth + col] = (byte) (index + 1);
                col++;
            }
            row++;
        }
        int pixelWidth = isoX(mapWidth, 0);
        int pixelHeight = isoY(mapWidth, mapHeight);
        // The subtraction binds before the shift, so this is (pixelWidth - 128) / 2 rounded toward
        // negative infinity.
        offsetX = pixelWidth - 128 >> 1;
        offsetY = (pixelHeight - 128 >> 1) + 20;
    }

    /**
     * Paints only the ground, without the 64 subtraction that drawTiles applies. The sheet has
     * four 32-pixel columns and 15-pixel rows. Example: value 7 gives index 6, column 2, row 1, so
     * the source is (64, 15).
     */
    public void drawBase(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        int row = 0;
        while (row < mapHeight) {
            int col = 0;
            while (col < mapWidth) {
                int screenX = (col - row) * 32 / 2 + (mapWidth - 1) * 32 / 2 - offsetX;
                int screenY = (col + row) * 16 / 2 - offsetY;
                int tileIndex = tiles[row * mapWidth + col] - 1;
                // Skips tiles lying wholly off the 128 × 128 screen; the margins are one tile wide
                // and one tile high.
                if ((screenX > -32) && (screenX < 128) && (screenY > -16) && (screenY < 128)) {
                    int tileCol = tileIndex % 4;
                    tileIndex = (tileIndex - tileCol) / 4;
                    GameMenu.drawClipped(g, tileSheet, screenX, screenY, tileCol * 32, tileIndex * 15, 32, 15);
                }
                col++;
            }
            row++;
        }
    }

    /**
     * Reads an unsigned count byte, then that many signed triples (anchor X, anchor Y, height). A
     * read error after the count leaves the arrays allocated, with the unread slots zero.
     */
    public void readSpriteAnchors(DataInputStream stream) {
        try {
            spriteCount = stream.readUnsignedByte();
            spriteAnchorX = new byte[spriteCount];
            spriteAnchorY = new byte[spriteCount];
            spriteHeight = new byte[spriteCount];
            int i = 0;
            while (i < spriteCount) {
                spriteAnchorX[i] = stream.readByte();
                spriteAnchorY[i] = stream.readByte();
                spriteHeight[i] = stream.readByte();
                i++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Performs one unit of level loading, so a caller can spread the work over frames. With
     * spriteCount 0 it returns at once and reads nothing.
     */
    public void loadStep() {
        if (stepIndex == spriteCount)
            return;
        if (stepIndex == 0) {
            // The level frame holds width and height bytes, then width × height tile bytes row by
            // row, one flag byte per sprite, an int entry count, and four bytes per entry (x, y,
            // image, flip).
            DataInputStream stream = context.mapLoader.seekFrame(currentLevel + 37);
            tiles = null;
            loadFlags = null;
            entryXs = null;
            entryYs = null;
            entryImageIndex = null;
            entryFlip = null;
            try {
                mapWidth = stream.readUnsignedByte();
                mapHeight = stream.readUnsignedByte();
                int pixelWidth = isoX(mapWidth, 0);
                int pixelHeight = isoY(mapWidth, mapHeight);
                // Maps larger than the screen keep whatever offsetX and offsetY already hold.
                if ((pixelWidth < 128) && (pixelHeight < 128)) {
                    fitsScreen = true;
                    offsetX = pixelWidth - 128 >> 1;
                    offsetY = pixelHeight - 128 >> 1;
                } else {
                    fitsScreen = false;
                }
                tiles = new byte[mapWidth * mapHeight];
                int i = 0;
                while (i < mapHeight) {
                    int col = 0;
                    while (col < mapWidth) {
                        tiles[i * mapWidth + col] = stream.readByte();
                        col++;
                    }
                    i++;
                }
                loadFlags = new byte[spriteCount];
                i = 0;
                while (i < spriteCount) {
                    loadFlags[i] = stream.readByte();
                    i++;
                }
                entryCount = stream.readInt();
                entryXs = new byte[entryCount];
                entryYs = new byte[entryCount];
                entryImageIndex = new byte[entryCount];
                entryFlip = new byte[entryCount];
                i = 0;
                while (i < entryCount) {
                    entryXs[i] = stream.readByte();
                    entryYs[i] = stream.readByte();
                    entryImageIndex[i] = stream.readByte();
                    entryFlip[i] = stream.readByte();
                    i++;
                }
                entryImages = null;
                entryImages = new Image[spriteCount];
                // eventStart becomes the first index whose id equals currentLevel, and eventEnd
                // the first whose id equals currentLevel + 1. When no event has the next id,
                // eventEnd is left at eventCount. With no events at all, both keep their previous
                // values.
                int startPending = 1;
                int endPending = 1;
                i = 0;
                while (i < context.world.player.eventCount) {
                    if ((context.world.player.eventIds[i] == currentLevel) && startPending != 0) {
                        eventStart = i;
                        startPending = 0;
                    }
                    if ((context.world.player.eventIds[i] == (currentLevel + 1)) && endPending != 0) {
                        eventEnd = i;
                        endPending = 0;
                    }
                    if (startPending != 0)
                        eventEnd = 0;
                    if (endPending != 0)
                        eventEnd = context.world.player.eventCount;
                    i++;
                }
            } catch (Exception e) {
            }
            // Later steps decode only from mapLoader's preloaded data, so the level stream is no
            // longer needed.
            context.mapLoader.closeStream();
        }
        // Sprite i comes from frame i of mapLoader's preloaded block; sprites whose flag is not
        // 1 stay null.
        if (loadFlags[stepIndex] == 1) {
            entryImages[stepIndex] = context.mapLoader.getImage(0 + stepIndex);
        }
        stepIndex++;
    }

    // 切换地图：设为当前关卡并一次载入完毕
    public void loadMap(int mapId) {
        // Runs every step in one call. With spriteCount 0 the previous level's data stays in
        // place, although currentLevel changes.
        currentLevel = mapId;
        stepIndex = 0;
        while (stepIndex < spriteCount) {
            loadStep();
        }
    }

    public void onProgress(int progress) {
    }

    // *************初始化 结束

    public void drawTiles(Graphics g) {
        // 清空画布（黑色背景）
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);

        // 渲染地图瓦片（双循环：mapHeight × mapWidth）
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {

                // 等距投影坐标计算
                // 屏幕坐标 = 逻辑坐标 × 半宽/半高 - 摄像机偏移
                int screenX = (col - row) * 16 + (mapWidth - 1) * 16 - offsetX;
                int screenY = (col + row) * 8 - offsetY;

                // 只渲染屏幕可见区域
                if (!((screenX <= -32) || (screenX >= 128) || (screenY <= -16) || (screenY >= 128))) {
                    // 瓦片索引 = 地图值 - 1
                    int tileIndex = tiles[row * mapWidth + col] - 1;

                    // 索引 >= 64 时减去 64
                    if (tileIndex >= 64) {
                        // Example: tile value 70 gives index 69, reduced here to 5, which is
                        // column 1 of row 1, at source (32, 15).
                        tileIndex -= 64;
                    }

                    int col2 = tileIndex & 3; // 低2位：列索引（0-3，每行4个瓦片）
                    int row2 = tileIndex - col2 >> 2; // 其余位：行索引

                    // 绘制瓦片（32×15像素）
                    GameMenu.drawClipped(g, tileSheet, screenX, screenY, col2 << 5, row2 * 15, 32, 15);
                }
            }
        }
        // In state 20 only the ground is drawn.
        if (context.state != 20) {
            drawEntries(g);
        }
    }

    // 按深度顺序绘制地图物件、事件精灵与角色
    public void drawEntries(Graphics g) {
        // Both characters start undrawn on each frame. cursor carries over between objects, so
        // each event in range is drawn at most once per frame.
        playerPending = true;
        actorPending = true;
        DirectGraphics direct = DirectUtils.getDirectGraphics(g);
        int cursor = eventStart;
        int k = 0;
        while (k < entryCount) {
            int entryX = entryXs[k];
            int entryY = entryYs[k];
            if (cursor < eventEnd) {
                int i = cursor;
                while (i < eventEnd) {
                    int eventX = context.world.player.eventXs[i];
                    int eventY = context.world.player.eventYs[i];
                    // An event at or after this object in row-then-column order waits for a later
                    // object, except at the last object, where every remaining event is drawn
                    // before it. Example: object (3, 5) and event (4, 5) share a row and 3 <= 4,
                    // so the event waits.
                    if ((entryY <= eventY) && ((entryY != eventY) || (entryX <= eventX))) {
                        if (k == (entryCount - 1)) {
                        } else {
                            break;
                        }
                    }
                    if (context.world.player.eventDone[i] == 0) {
                        int eventScreenX = isoX(eventX, eventY);
                        int eventScreenY = isoY(eventX, eventY);
                        eventScreenX -= offsetX;
                        eventScreenY -= offsetY;
                        if ((eventScreenX > -30) && (eventScreenX < 128) && (eventScreenY > -30) && (eventScreenY < 128)) {
                            // Type 1 draws the monster image chosen by eventParams, centred by
                            // anchor 3 (HCENTER | VCENTER). Types 2 and 5 draw the shared sprite
                            // from its top-left corner (anchor 20). Types 0, 3 and 4 draw nothing.
                            switch (context.world.player.eventTypes[i]) {
                                case 1:
                                    g.drawImage(context.world.player.monsterImages[context.world.player.eventParams[i]],
                                            eventScreenX + 16, eventScreenY - 2, 3);
                                    break;
                                case 2:
                                case 5:
                                    g.drawImage(sprite, eventScreenX + 3, eventScreenY - 7, 20);
                                    break;
                                case 0:
                                case 3:
                                case 4:
                            }
                        }
                    }
                    i++;
                    cursor++;
                }
            }
            // Characters standing before this object's tile are drawn now, so the object is
            // painted over them.
            drawCharactersUpTo(g, entryX, entryY);
            byte imageIndex = entryImageIndex[k];
            byte flip = entryFlip[k];
            // Example on a 32-wide map: object (2, 3) with image height 40 and anchorY 10,
            // unflipped, gives isoX 480, so drawX = 470 and drawY = 40 - 40 - 1 = -1, before the
            // camera offset is applied.
            int drawY = isoY(entryX, entryY) - spriteHeight[imageIndex] - 1;
            int drawX;
            if (flip == 1) {
                drawX = isoX(entryX, entryY) - spriteAnchorX[imageIndex] + spriteAnchorY[imageIndex] + 32;
            } else {
                drawX = isoX(entryX, entryY) - spriteAnchorY[imageIndex];
            }
            drawX -= offsetX;
            drawY -= offsetY;
            if ((drawX > -60) && (drawX < 128) && (drawY > -60) && (drawY < 128)) {
                if (flip == 0) {
                    direct.drawImage(entryImages[imageIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                } else {
                    direct.drawImage(entryImages[imageIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT,
                            DirectGraphics.FLIP_HORIZONTAL);
                }
            }
            // A character still pending is drawn over this object. Its flag stays set, so it is
            // drawn again after each later object until drawCharactersUpTo places it.
            if (playerPending) {
                context.world.drawCharacter(g, 0);
            }
            if (actorPending) {
                if (context.world.player.actorVisible) {
                    context.world.drawCharacter(g, 1);
                }
            }
            k++;
        }
    }

    /**
     * Positions are kept at twice tile resolution, so posX 7 and posY 10 mean tile (3, 5). A tile
     * at (4, 5), or any tile in row 6, then triggers the draw; tile (3, 5) itself does not.
     */
    public void drawCharactersUpTo(Graphics g, int tileX, int tileY) {
        if (playerPending) {
            int playerX = context.world.player.posX >> 1;
            int playerY = context.world.player.posY >> 1;
            if ((tileY > playerY) || ((playerY == tileY) && (tileX > playerX))) {
                context.world.drawCharacter(g, 0);
                playerPending = false;
            }
        }
        if (actorPending) {
            // The second character takes part only while actorVisible is set.
            if (context.world.player.actorVisible) {
                int otherX = context.world.player.actorX >> 1;
                int otherY = context.world.player.actorY >> 1;
                if ((tileY > otherY) || ((otherY == tileY) && (tileX > otherX))) {
                    context.world.drawCharacter(g, 1);
                    actorPending = false;
                }
            }
        }
    }

    /**
     * Columns step 16 pixels right and rows step 16 left, plus (mapWidth - 1) × 16. Example: with
     * mapWidth 32, tile (0, 31) lands at x 0.
     */
    public int isoX(int x, int y) {
        return (x - y) * 16 + (mapWidth - 1) * 16;
    }

    /**
     * Each step in x or y moves the tile 8 pixels down.
     */
    public int isoY(int x, int y) {
        return (x + y) * 8;
    }

    /**
     * Values of 22 and up are blocked without consulting the table.
     */
    public boolean isWalkable(int tileX, int tileY) {
        int tileIndex = tiles[tileY * mapWidth + tileX] - 1;
        if (tileIndex >= 21) {
            return false;
        }
        if (walkable[tileIndex] == 0) {
            return false;
        }
        return true;
    }
}
