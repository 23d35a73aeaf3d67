/*
 * Runs a vertically scrolling action game on a MIDP canvas. It reads game tables, palettes,
 * images, maps and spawn lists from packed resources, keeps all play state in static fields, and
 * drives a numbered screen state machine through enterScreen, tickScreen, drawScreen, exitScreen
 * and handleCommand. Images are rebuilt as PNG bytes in one shared buffer with the cached palette
 * spliced in, so loadPalette must run before the loadImage calls that should use that palette.
 * updateAssets frees and loads asset groups chosen by a bitmask, one stage per call while a level
 * loads. Each play tick moves the camera, spawns actors whose map row comes into range, updates
 * the actor pool and tests rectangle overlaps, while each frame draws newly revealed map rows into
 * a ring back buffer, copies it out, draws actors and redraws only the changed parts of two status
 * bars. Maths is 20.12 fixed point on a 120-step angle circle.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    /**
     * Counts ticks on the loading screen; drawScreen lights segment loadingFrame % 6 of its
     * six-part bar, so the lit segment marches along once per tick.
     */
    public static int loadingFrame;
    /**
     * Next stage to run when the first level's asset group loads incrementally, or -1 once the
     * last stage has run; the four counters below do the same for level groups 2 to 5, and all
     * start at 0 as static shorts.
     */
    public static short loadStepLevel1;
    public static short loadStepLevel2;
    public static short loadStepLevel3;
    public static short loadStepLevel4;
    public static short loadStepLevel5;
    /**
     * Stored as settings byte 1; enterScreen for screen 0 and onToggleOption pass its inverse to
     * setMuted.
     */
    public static boolean soundEnabled;
    /**
     * Bitmask of asset groups held now: 1 the main-menu picture, 2 the status-bar graphics, 16,
     * 32, 64, 128 and 256 the sets for level indices 0 to 4, and 512 and 2048 bits that carry no
     * data and are only set or cleared.
     */
    public static int loadedAssets;
    /**
     * Read from dat.wad entry 1 by the level groups for indices 0, 2 and 3, and cleared when any
     * of them is freed.
     */
    public static byte[] spriteData;
    /**
     * Eight-byte frame records in the layout drawTile reads, describing the icons inside
     * images[10] that renderFrame draws in the status bars.
     */
    public static byte[] hudTileData;
    public static byte[] extraSpriteData;
    public static int[] scratchBuffer = new int[32];
    /**
     * Slots are fixed per asset: 4 is the main-menu picture, 8 the map tile sheet used by
     * drawTileRow, 10 the status-bar icon sheet; updateAssets fills and clears the other slots per
     * level group.
     */
    public static Image[] images = new Image[24];
    /**
     * Forty-eight-bit state for nextRandom; initGameData resets it to a fixed value, so the random
     * sequence repeats on every start.
     */
    public static long randomSeed;
    public static BitmapFont font;
    public static BitmapFont digitFont;
    public static int controlScheme;
    /**
     * Unit vectors for angles 0 to 30 stored as x, y pairs in 20.12 fixed point, filled by
     * initGameData; addScaledVector mirrors these into the other three quarters of the circle.
     */
    public static int[] directionTable = new int[62];
    /**
     * Camera position at the last background draw; drawScrollingBackground subtracts its vertical
     * part from the current one to learn how many new pixel rows to draw.
     */
    public static short[] lastScroll = new short[2];
    /**
     * Camera position in half-pixel units: the pixel row is cameraPos[1] >> 1 and 16 units make
     * one 8-pixel map row.
     */
    public static short[] cameraPos = new short[2];
    /**
     * Added to cameraPos on every updateGame; prepareLevel sets the vertical part to 1 and
     * updateGame sets it to 0 when the map end is reached.
     */
    public static short[] cameraVel = new short[2];
    public static byte difficulty;
    public static int lives;
    public static int missiles;
    public static int wingmanMissiles;
    public static int bombs;
    public static int score;
    /**
     * Set by startLevel to 150000, 300000 or 600000 for difficulty 0, 1 and 2.
     */
    public static int nextBonusScore;
    public static int health;
    public static int energy;
    public static int shieldTimer;
    public static int heat;
    public static int charge;
    public static int shotLevel;
    /**
     * These last* copies hold what the status bars showed on the previous frame; prepareLevel sets
     * them to -1 so every current value differs and all items draw on the first frame.
     */
    public static int lastLives;
    public static int lastMissiles;
    public static int lastBombs;
    public static int lastPowerUp;
    public static int lastScore;
    public static int lastCharge;
    public static int lastHeat;
    public static int lastHealth;
    public static int lastEnergy;
    public static int[] targetVector = new int[2];
    public static int[] moveSpeed = new int[2];
    public static int[] dockTarget = new int[2];
    public static boolean controlsReversed;
    public static boolean dockSent;
    public static boolean wingmanSent;
    /**
     * Set together with the three fields below by applyDifficulty; computeReward reads the two
     * difficulty factors.
     */
    public static int enemyHealthPercent;
    public static int damagePercent;
    public static int levelDifficultyFactor;
    public static int progressDifficultyFactor;
    public static int bossHealth;
    /**
     * Highest level index unlocked, stored in settings byte 0; getMaxLevel reports 4 instead while
     * the cheat flag is on.
     */
    public static int maxLevelReached;
    public static int level;
    public static int killCount;
    public static int rank;
    public static boolean tutorialEnabled;
    /**
     * Incremented once per renderFrame; its low bits time the blinking of short bars in drawBar
     * and the flashing of low energy.
     */
    public static int frameCounter;
    /**
     * Map row under the camera, recomputed in updateGame as cameraPos[1] / 16 and used for
     * spawning and reward scaling.
     */
    public static int mapRow;
    public static short mapWidth;
    public static short mapHeight;
    /**
     * Row-major tile indices, mapWidth per row, read by loadMap; drawTileRow reads entry row *
     * mapWidth + column.
     */
    public static byte[] mapTiles;
    public static int entityCount;
    /**
     * Three bytes per spawn (type, column, row) as read by loadEntities, walked in order by
     * spawnFromMap.
     */
    public static byte[] entitySpawns;
    /**
     * Ten rows of {highlight mark, level reached, score}, kept highest score first.
     */
    public static int[][] highScores = new int[10][3];
    public static int[] steerVector = new int[2];
    /**
     * Index of the palette now held in palette; -1 matches no index, so the next loadPalette
     * always reads.
     */
    public static int currentPalette;
    public static int paletteSize;
    /**
     * Raw bytes copied as they stand into every PNG that loadImage rebuilds, so they decide the
     * colours of each image built while they are loaded.
     */
    public static byte[] palette;
    public static int imageBufferSize;
    /**
     * Holds one rebuilt PNG at a time; its 7168 bytes cap the size of any image loadImage can
     * build.
     */
    public static byte[] imageBuffer;
    public static int[] maxSpeed;
    public static short[] actorTypes;
    public static int[] typeScores;
    public static int[] bossMaxHealth;
    /**
     * Per control scheme, key masks by action slot: 0 and 1 step through menus, 2 and 3 scroll up
     * and down, 4 confirms, and 5 to 10 are the further actions that showControls lists.
     */
    public static int[][] keyBindings;
    /**
     * Nineteen rows of {key mask, text index}; a negative text index n stands for the digit -(n +
     * 1).
     */
    public static int[][] keyNames;
    public static String[] gameTexts;
    /**
     * Sine of angles 0 to 30 of the 120-step circle in 20.12 fixed point, one quarter turn that
     * sinFixed mirrors to the rest.
     */
    public static int[] sinTable;
    public static byte[][] startStates;
    /**
     * Indices of actors whose flags have bits 1 and 2 both set, rebuilt on each resolveCollisions
     * call; collisionCount is how many entries are valid.
     */
    public static short[] collisionList = new short[128];
    public static short collisionCount;
    /**
     * Fixed pool of actor slots; createEntities gives slot i the type actorTypes[i], and code
     * picks slots by index range, such as 133 to 137 in findActiveBoss and 99 to 137 then 142 to
     * 171 in findTarget.
     */
    public static Actor[] entities = new Actor[187];
    /**
     * {type, x, y} handed to parseEntry by spawnFromMap, with x and y scaled by 16 per map cell.
     */
    public static int[] spawnEvent = new int[3];
    /**
     * Scratch {left, top, right, bottom} for rectsOverlap, reused on every call so no arrays are
     * allocated per test.
     */
    private static int[] rectA = new int[4];
    private static int[] rectB = new int[4];
    /**
     * Sum of the ticks passed to updateGame; setFrameTicks sets it to 0 when play starts.
     */
    private static int frameTicks;
    /**
     * Byte offset of the next unread entry in entitySpawns; prepareLevel resets it to 0 and
     * spawnFromMap returns the new value each tick.
     */
    public static int spawnIndex;
    /**
     * View-sized image used as a ring of map rows; drawScrollingBackground writes into it through
     * backGraphics and copies it out in two pieces.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * Makes the next drawScrollingBackground draw all view rows instead of only newly revealed
     * ones; prepareLevel sets it and the draw clears it.
     */
    public static boolean fullBackgroundRedraw;
    /**
     * Argument list passed to parseEntry; index 0 holds the actor type or a single zero argument.
     */
    public static int[] tempEventArgs = new int[32];
    public static int[] eventResults = new int[32];
    /**
     * Row of the most recently added high score, starred on the next high-score list and then
     * reset to -1; -1 stars nothing.
     */
    private static int highlightedScore;
    /**
     * True while the options menu was opened from the pause menu, whose item list lacks the
     * difficulty entry; onToggleOption shifts selections to match.
     */
    private static boolean inGameOptions;

    public static final void initGameData() {
        // The tables follow one another in the shared data stream, so they must be read in exactly
        // this order; the five string arrays whose results are dropped are read only to step past
        // them.
        try {
            maxSpeed = GameCanvas.readIntArray();
            actorTypes = GameCanvas.readShortArray();
            typeScores = GameCanvas.readIntArray();
            bossMaxHealth = GameCanvas.readIntArray();
            keyBindings = GameCanvas.readIntMatrix();
            keyNames = GameCanvas.readIntMatrix();
            GameCanvas.readStringArray();
            GameCanvas.readStringArray();
            GameCanvas.readStringArray();
            GameCanvas.readStringArray();
            gameTexts = GameCanvas.readStringArray();
            GameCanvas.readStringArray();
            sinTable = GameCanvas.readIntArray();
            startStates = GameCanvas.readByteArrays();
            // The stream is closed and dropped after the last table, so this method can read it
            // only once.
            GameCanvas.dataStream.close();
            GameCanvas.dataStream = null;
        }
        catch (Exception e) {
            // On a failed read the defaults below are still set, but the tables after the failing
            // read stay null.
            e.printStackTrace();
        }
        // Makes the first loadPalette call read from the resource whatever index it asks for.
        currentPalette = -1;
        entityCount = 0;
        loadedAssets = 0;
        // A fixed seed, so every run draws the same random sequence from nextRandom.
        randomSeed = 1241353L;
        controlsReversed = false;
        bossHealth = 0;
        // Same values as applyDifficulty's middle setting; loadSettings at the end of this method
        // replaces them with the stored difficulty's values.
        damagePercent = 85;
        enemyHealthPercent = 75;
        levelDifficultyFactor = 3;
        progressDifficultyFactor = 3;
        // Angle a is written to directionTable[2a] and [2a + 1]; angles 0 to 30 cover one quarter
        // turn, which addScaledVector mirrors to the other quarters.
        for (int angle = 0; angle < 31; angle++) {
            setVectorFromAngle(angle, directionTable, angle << 1);
        }
        GameCanvas.resetSoundOnStart(gameTexts);
        imageBufferSize = 7168;
        imageBuffer = new byte[imageBufferSize];
        // Runs last so the stored difficulty overrides the defaults set above and the high-score
        // table is filled before any screen shows it.
        loadSettings();
    }

    public static final int getMaxLevel() {
        // With the cheat on all five level indices count as unlocked, so the level select offers
        // every level plus the back item.
        if (GameCanvas.cheatActive) {
            return 4;
        }
        return maxLevelReached;
    }

    public static final void loadPalette(int index) {
        // Does nothing when the wanted palette is already cached, so the repeated calls in
        // updateAssets cost no reads.
        if (currentPalette != index) {
            try {
                InputStream is = GameCanvas.openResource("pal.wad", index);
                currentPalette = index;
                // The old array is dropped and collected before the new one is allocated, so the
                // two never need memory at the same time.
                palette = null;
                System.gc();
                // The palette length is taken from GameCanvas.resourceSize right after
                // openResource, and exactly that many bytes are copied.
                paletteSize = GameCanvas.resourceSize;
                palette = new byte[GameCanvas.resourceSize];
                for (int i = 0; i < GameCanvas.resourceSize; i++) {
                    palette[i] = (byte) is.read();
                }
                is.close();
                System.gc();
            }
            catch (Exception e) {
            }
        }
    }

    // Rebuilds a PNG in memory: signature, stored header chunks, the current palette, then the remaining data.
    public static final Image loadImage(int index) {
        Image image = null;
        System.gc();
        try {
            imageBuffer[0] = -119;
            imageBuffer[1] = 80;
            imageBuffer[2] = 78;
            imageBuffer[3] = 71;
            imageBuffer[4] = 13;
            imageBuffer[5] = 10;
            imageBuffer[6] = 26;
            imageBuffer[7] = 10;
            int length = 8;
            InputStream is = GameCanvas.openResource("gfx.wad", index);
            // Each entry begins with a 4-byte big-endian count of the header bytes that come
            // before the palette slot; for example bytes 00 00 00 19 copy 25 header bytes.
            int headerSize = (is.read() & 0xff) << 24 | (is.read() & 0xff) << 16
                    | (is.read() & 0xff) << 8 | is.read() & 0xff;
            for (int i = 0; i < headerSize; i++) {
                imageBuffer[length] = (byte) is.read();
                length++;
            }
            // The cached palette goes in as it stands, so the image takes whatever palette was
            // loaded last; callers load the right one first.
            System.arraycopy(palette, 0, imageBuffer, length, paletteSize);
            int end;
            // The loop ends at buffer position 8 + resourceSize + paletteSize, and that end value
            // is the byte count handed to createImage.
            for (end = length + paletteSize; end < 8 + GameCanvas.resourceSize + paletteSize; end++) {
                int value = is.read();
                imageBuffer[end] = (byte) value;
            }
            is.close();
            // createImage decodes the bytes into a new image, so the shared buffer can be
            // overwritten by the next call.
            image = Image.createImage(imageBuffer, 0, end);
        }
        catch (Exception e) {
            // Any failure, such as an entry too large for the 7168-byte buffer, is caught here and
            // the method returns null.
            e.printStackTrace();
        }
        System.gc();
        return image;
    }

    public static final void initScreens() {
        // Palette 5 must be loaded before loadImage(4) so the digit font image is rebuilt with it;
        // updateAssets restores this same pairing when it frees level group 64.
        loadPalette(5);
        font = new BitmapFont(0, 0, 8);
        digitFont = new BitmapFont(loadImage(4));
        // The digit font's glyph data comes from dat.wad entry 3.
        digitFont.loadFontData(GameCanvas.openResource("dat.wad", 3));
    }

    public static final void loadMap(int index) {
        mapTiles = null;
        try {
            InputStream is = GameCanvas.openResource("umap.wad", index);
            DataInputStream dis = new DataInputStream(is);
            // Two leading bytes are skipped, then width and height are read as big-endian shorts
            // and the tile count as a 4-byte int.
            dis.readByte();
            dis.readByte();
            mapWidth = dis.readShort();
            mapHeight = dis.readShort();
            int size = dis.readInt();
            mapTiles = new byte[size];
            // readFully blocks until all tile bytes are read or throws, so mapTiles is either
            // filled or the exception path runs and it stays half-filled.
            dis.readFully(mapTiles, 0, size);
            if (size % 1 == 1) {
                dis.readByte();
            }
            dis.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void loadEntities(int index) {
        entityCount = 0;
        entitySpawns = null;
        try {
            InputStream is = GameCanvas.openResource("uent.wad", index);
            DataInputStream dis = new DataInputStream(is);
            // Two bytes and two shorts of header are skipped before the spawn count.
            dis.readByte();
            dis.readByte();
            dis.readShort();
            dis.readShort();
            entityCount = dis.readShort();
            // With a count of zero or less entitySpawns stays null; spawnFromMap tests entityCount
            // first, so it never reads the null array.
            if (entityCount > 0) {
                entitySpawns = new byte[entityCount * 3];
                GameCanvas.readFully(dis, entitySpawns, entityCount * 3);
            }
            dis.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Frees assets not in the wanted mask and loads missing ones; in incremental mode it stops after one step.
    public static final boolean updateAssets(int wanted, boolean incremental) {
        boolean changed = false;
        // All freeing runs before any loading, so memory held by unwanted groups is released
        // before new images are built; bits 512 and 2048 only toggle their flag.
        if ((wanted & 512) == 0 && (loadedAssets & 512) != 0) {
            changed = true;
            loadedAssets &= ~512;
        }
        // In incremental mode each call makes at most one change and returns false, so the caller
        // keeps calling until a call changes nothing and returns true; in full mode every step
        // runs and true is returned.
        if (incremental && changed) {
            return false;
        }
        if ((wanted & 2048) == 0 && (loadedAssets & 2048) != 0) {
            changed = true;
            loadedAssets &= ~2048;
        }
        if (incremental && changed) {
            return false;
        }
        if ((wanted & 1) == 0 && (loadedAssets & 1) != 0) {
            // Freeing the main-menu group only drops the picture in slot 4; the palette cache is
            // left as it is.
            images[4] = null;
            changed = true;
            loadedAssets &= ~1;
        }
        if (incremental && changed) {
            return false;
        }
        // Drops the status-bar images, slot 10 included, together with their frame data.
        if ((wanted & 2) == 0 && (loadedAssets & 2) != 0) {
            images[5] = null;
            images[6] = null;
            images[10] = null;
            hudTileData = null;
            changed = true;
            loadedAssets &= ~2;
        }
        if (incremental && changed) {
            return false;
        }
        if ((wanted & 512) != 0 && (loadedAssets & 512) == 0) {
            changed = true;
            loadedAssets |= 512;
        }
        if (incremental && changed) {
            return false;
        }
        if ((wanted & 2048) != 0 && (loadedAssets & 2048) == 0) {
            changed = true;
            loadedAssets |= 2048;
        }
        if (incremental && changed) {
            return false;
        }
        // Freeing any level group also clears the map tiles and spawn list, which every level
        // group loads, plus shared slots such as 8 and 23 that other groups fill too.
        if ((wanted & 16) == 0 && (loadedAssets & 16) != 0) {
            images[9] = null;
            spriteData = null;
            images[23] = null;
            images[7] = null;
            images[12] = null;
            images[13] = null;
            images[8] = null;
            entitySpawns = null;
            mapTiles = null;
            changed = true;
            loadedAssets &= ~16;
        }
        if (incremental && changed) {
            return false;
        }
        if ((wanted & 32) == 0 && (loadedAssets & 32) != 0) {
            images[16] = null;
            images[15] = null;
            images[23] = null;
            images[17] = null;
            extraSpriteData = null;
            images[19] = null;
            images[8] = null;
            entitySpawns = null;
            mapTiles = null;
            changed = true;
            loadedAssets &= ~32;
        }
        if (incremental && changed) {
            return false;
        }
        // Level group 64 rebuilds the digit font under palette 3, so freeing it reloads palette 5
        // and rebuilds the digit font image as initScreens made it.
        if ((wanted & 64) == 0 && (loadedAssets & 64) != 0) {
            images[9] = null;
            spriteData = null;
            images[23] = null;
            images[14] = null;
            images[15] = null;
            images[18] = null;
            images[8] = null;
            images[20] = null;
            entitySpawns = null;
            mapTiles = null;
            loadPalette(5);
            digitFont.setImage(loadImage(4));
            changed = true;
            loadedAssets &= ~64;
        }
        if (incremental && changed) {
            return false;
        }
        if ((wanted & 128) == 0 && (loadedAssets & 128) != 0) {
            images[9] = null;
            spriteData = null;
            images[23] = null;
            images[16] = null;
            images[15] = null;
            images[7] = null;
            images[8] = null;
            images[21] = null;
            entitySpawns = null;
            mapTiles = null;
            changed = true;
            loadedAssets &= ~128;
        }
        if (incremental && changed) {
            return false;
        }
        if ((wanted & 256) == 0 && (loadedAssets & 256) != 0) {
            images[14] = null;
            images[16] = null;
            images[15] = null;
            images[7] = null;
            images[18] = null;
            images[8] = null;
            images[22] = null;
            entitySpawns = null;
            mapTiles = null;
            changed = true;
            loadedAssets &= ~256;
        }
        if (incremental && changed) {
            return false;
        }
        // Collects the memory released above before the first image is built.
        System.gc();
        if ((wanted & 1) != 0 && (loadedAssets & 1) == 0) {
            // The main-menu picture is built under palette 0.
            loadPalette(0);
            images[4] = loadImage(0);
            changed = true;
            loadedAssets |= 1;
        }
        if (incremental && changed) {
            return false;
        }
        if ((wanted & 2) != 0 && (loadedAssets & 2) == 0) {
            // Status-bar graphics take palette 3 on level index 2 and palette 5 otherwise,
            // matching the different bar colours renderFrame picks for level index 2.
            loadPalette(level == 2 ? 3 : 5);
            images[5] = loadImage(1);
            images[6] = loadImage(2);
            images[10] = loadImage(10);
            // Frame records for the icons in images[10], read whole from dat.wad entry 0.
            hudTileData = GameCanvas.readStream(GameCanvas.openResource("dat.wad", 0));
            changed = true;
            loadedAssets |= 2;
        }
        if (incremental && changed) {
            return false;
        }
        // Loading level index 0 from nothing incrementally takes one call for the status bar, one
        // call each for stages 0 to 3, and a last call in which stage 4 finishes and nothing else
        // is needed, so that call returns true.
        if ((wanted & 16) != 0 && (loadedAssets & 16) == 0) {
            // -1 means the previous load of this group finished, so a new load starts from stage
            // 0.
            if (-1 == loadStepLevel1) {
                loadStepLevel1 = 0;
            }
            // With incremental set only the stage equal to the counter runs, one per call; without
            // it every stage runs in order within this one call.
            if (!incremental || 0 == loadStepLevel1) {
                loadPalette(1);
                images[9] = loadImage(9);
                spriteData = GameCanvas.readStream(GameCanvas.openResource("dat.wad", 1));
                images[23] = loadImage(22);
                changed = true;
            }
            if (!incremental || 1 == loadStepLevel1) {
                images[8] = loadImage(5);
                changed = true;
            }
            if (!incremental || 2 == loadStepLevel1) {
                images[7] = loadImage(3);
                images[12] = loadImage(11);
                changed = true;
            }
            if (!incremental || 3 == loadStepLevel1) {
                images[13] = loadImage(12);
                loadMap(0);
                changed = true;
            }
            // The last stage marks the group loaded and resets the counter to -1; it does not set
            // changed, so in incremental mode the same call goes on to check the later groups.
            if (!incremental || 4 == loadStepLevel1) {
                loadEntities(0);
                loadStepLevel1 = -1;
                loadedAssets |= 16;
            }
            // Moves to the next stage for the next call; skipped once the last stage has reset the
            // counter.
            if (-1 != loadStepLevel1) {
                loadStepLevel1++;
            }
        }
        if (incremental && changed) {
            return false;
        }
        // Level index 1 loads in seven stages under palette 2, with its own sprite data from
        // dat.wad entry 2.
        if ((wanted & 32) != 0 && (loadedAssets & 32) == 0) {
            if (-1 == loadStepLevel2) {
                loadStepLevel2 = 0;
            }
            if (!incremental || 0 == loadStepLevel2) {
                loadPalette(2);
                images[16] = loadImage(13);
                changed = true;
            }
            if (!incremental || 1 == loadStepLevel2) {
                images[15] = loadImage(15);
                images[23] = loadImage(22);
                changed = true;
            }
            if (!incremental || 2 == loadStepLevel2) {
                images[17] = loadImage(16);
                extraSpriteData = GameCanvas.readStream(GameCanvas.openResource("dat.wad", 2));
                changed = true;
            }
            if (!incremental || 3 == loadStepLevel2) {
                images[8] = loadImage(5);
                changed = true;
            }
            if (!incremental || 4 == loadStepLevel2) {
                images[19] = loadImage(17);
                changed = true;
            }
            if (!incremental || 5 == loadStepLevel2) {
                loadMap(0);
                changed = true;
            }
            if (!incremental || 6 == loadStepLevel2) {
                loadEntities(1);
                loadStepLevel2 = -1;
                loadedAssets |= 32;
            }
            if (-1 != loadStepLevel2) {
                loadStepLevel2++;
            }
        }
        if (incremental && changed) {
            return false;
        }
        // Level index 2 loads under palette 3 and also rebuilds the digit font image in that
        // palette.
        if ((wanted & 64) != 0 && (loadedAssets & 64) == 0) {
            if (-1 == loadStepLevel3) {
                loadStepLevel3 = 0;
            }
            if (!incremental || 0 == loadStepLevel3) {
                loadPalette(3);
                digitFont.setImage(loadImage(4));
                images[18] = loadImage(18);
                changed = true;
            }
            if (!incremental || 1 == loadStepLevel3) {
                images[14] = loadImage(14);
                images[15] = loadImage(15);
                changed = true;
            }
            if (!incremental || 2 == loadStepLevel3) {
                images[9] = loadImage(9);
                spriteData = GameCanvas.readStream(GameCanvas.openResource("dat.wad", 1));
                changed = true;
            }
            if (!incremental || 3 == loadStepLevel3) {
                images[23] = loadImage(22);
                images[8] = loadImage(6);
                changed = true;
            }
            if (!incremental || 4 == loadStepLevel3) {
                images[20] = loadImage(19);
                changed = true;
            }
            if (!incremental || 5 == loadStepLevel3) {
                loadMap(1);
                changed = true;
            }
            if (!incremental || 6 == loadStepLevel3) {
                loadEntities(2);
                loadStepLevel3 = -1;
                loadedAssets |= 64;
            }
            if (-1 != loadStepLevel3) {
                loadStepLevel3++;
            }
        }
        if (incremental && changed) {
            return false;
        }
        if ((wanted & 128) != 0 && (loadedAssets & 128) == 0) {
            if (-1 == loadStepLevel4) {
                loadStepLevel4 = 0;
            }
            // Level index 3 replaces the status-bar icon image in slot 10 with one built under
            // palette 4; the old image is dropped and collected first so both never exist
            // together.
            if (!incremental || 0 == loadStepLevel4) {
                loadPalette(4);
                images[10] = null;
                System.gc();
                images[10] = loadImage(10);
                images[16] = loadImage(13);
                changed = true;
            }
            if (!incremental || 1 == loadStepLevel4) {
                images[15] = loadImage(15);
                images[9] = loadImage(9);
                changed = true;
            }
            if (!incremental || 2 == loadStepLevel4) {
                spriteData = GameCanvas.readStream(GameCanvas.openResource("dat.wad", 1));
                images[23] = loadImage(22);
                changed = true;
            }
            if (!incremental || 3 == loadStepLevel4) {
                images[8] = loadImage(7);
                changed = true;
            }
            if (!incremental || 4 == loadStepLevel4) {
                images[7] = loadImage(3);
                images[21] = loadImage(20);
                changed = true;
            }
            if (!incremental || 5 == loadStepLevel4) {
                loadMap(2);
                changed = true;
            }
            if (!incremental || 6 == loadStepLevel4) {
                loadEntities(3);
                loadStepLevel4 = -1;
                loadedAssets |= 128;
            }
            if (-1 != loadStepLevel4) {
                loadStepLevel4++;
            }
        }
        if (incremental && changed) {
            return false;
        }
        // Level index 4 loads in six stages under palette 5.
        if ((wanted & 256) != 0 && (loadedAssets & 256) == 0) {
            if (-1 == loadStepLevel5) {
                loadStepLevel5 = 0;
            }
            if (!incremental || 0 == loadStepLevel5) {
                loadPalette(5);
                images[14] = loadImage(14);
                changed = true;
            }
            if (!incremental || 1 == loadStepLevel5) {
                images[16] = loadImage(13);
                images[15] = loadImage(15);
                changed = true;
            }
            if (!incremental || 2 == loadStepLevel5) {
                images[8] = loadImage(8);
                changed = true;
            }
            if (!incremental || 3 == loadStepLevel5) {
                images[18] = loadImage(18);
                images[7] = loadImage(3);
                images[22] = loadImage(21);
                changed = true;
            }
            if (!incremental || 4 == loadStepLevel5) {
                loadMap(3);
                changed = true;
            }
            if (!incremental || 5 == loadStepLevel5) {
                loadEntities(4);
                loadStepLevel5 = -1;
                loadedAssets |= 256;
            }
            if (-1 != loadStepLevel5) {
                loadStepLevel5++;
            }
        }
        if (incremental && changed) {
            return false;
        }
        // Reached when no change was needed in incremental mode, or always in full mode.
        return true;
    }

    // Record layout: max level, sound flag, ten high scores of 5 bytes each, rank, tutorial flag, difficulty.
    public static final void loadSettings() {
        // The defaults are filled first; they are what the fields get if loadRecord leaves the
        // array as it is.
        byte[] settings = new byte[55];
        settings[0] = 0;
        settings[1] = 1;
        for (int i = 0; i < 10; i++) {
            // Default level for row i is (11 - i) / 2, giving 5 for the top row down to 1 for the
            // last.
            settings[i * 5 + 2] = (byte) ((10 - i + 1) / 2);
            // Default scores fall from 500000 by 50000 per row to 50000, stored low byte first;
            // row 3 stores 350000.
            int defaultScore = 500000 - i * 50000;
            settings[i * 5 + 3] = (byte) defaultScore;
            settings[i * 5 + 4] = (byte) (defaultScore >> 8);
            settings[i * 5 + 5] = (byte) (defaultScore >> 16);
            settings[i * 5 + 6] = (byte) (defaultScore >> 24);
        }
        // Defaults of rank 0, tutorial on and difficulty 1, the middle setting of applyDifficulty.
        settings[52] = 0;
        settings[53] = 1;
        settings[54] = 1;
        GameCanvas.loadRecord(settings, 55);
        maxLevelReached = settings[0];
        soundEnabled = settings[1] == 1;
        for (int i = 0; i < 10; i++) {
            highScores[i][0] = 0;
            highScores[i][1] = settings[i * 5 + 2];
            // The top byte needs no mask because its sign extension is shifted out by << 24.
            highScores[i][2] = settings[i * 5 + 3] & 0xff | (settings[i * 5 + 4] & 0xff) << 8
                    | (settings[i * 5 + 5] & 0xff) << 16 | settings[i * 5 + 6] << 24;
        }
        rank = settings[52];
        tutorialEnabled = settings[53] == 1;
        difficulty = settings[54];
        // Applies the loaded difficulty so damage, enemy health and reward factors match it from
        // the first game.
        applyDifficulty(difficulty);
    }

    public static final void saveSettings() {
        // Same layout as loadSettings; every value is cut to its low byte, and each score is split
        // low byte first.
        byte[] settings = new byte[55];
        settings[0] = (byte) maxLevelReached;
        settings[1] = (byte) (soundEnabled ? 1 : 0);
        for (int i = 0; i < 10; i++) {
            settings[i * 5 + 2] = (byte) highScores[i][1];
            int value = highScores[i][2];
            settings[i * 5 + 3] = (byte) (value & 0xff);
            settings[i * 5 + 4] = (byte) (value >> 8 & 0xff);
            settings[i * 5 + 5] = (byte) (value >> 16 & 0xff);
            settings[i * 5 + 6] = (byte) (value >> 24 & 0xff);
        }
        settings[52] = (byte) rank;
        settings[53] = (byte) (tutorialEnabled ? 1 : 0);
        settings[54] = difficulty;
        GameCanvas.saveRecord(settings, 55);
    }

    public static final void addHighScore(int newScore, int levelReached) {
        highlightedScore = 0;
        // Scans from the top for the first score strictly below the new one, so a tie ranks under
        // the existing entry; with the default table, 320000 lands at row 4, under 350000.
        while (highlightedScore < 10) {
            if (newScore <= highScores[highlightedScore][2]) {
                highlightedScore++;
                continue;
            }
            // Moves rows from the insertion point down by one, dropping the old row 9.
            for (int i = 9; i > highlightedScore; i--) {
                highScores[i][1] = highScores[i - 1][1];
                highScores[i][2] = highScores[i - 1][2];
            }
            // The mark is read back by nothing here; exitScreen clears all marks when leaving the
            // results or high-score screen.
            highScores[highlightedScore][0] = 1;
            highScores[highlightedScore][1] = levelReached;
            highScores[highlightedScore][2] = newScore;
            break;
        }
        // Saves even when the score did not place; highlightedScore then ends at 10 and the
        // high-score list stars no row.
        saveSettings();
    }

    public static final void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform,
            int destX, int destY, int anchor) {
        // The caller's clip is saved so it can be restored after the temporary narrowing below.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Bit 1 centres horizontally and bit 2 vertically; the calls here pass 20, Graphics.TOP |
        // Graphics.LEFT, which sets neither bit.
        if ((anchor & 1) != 0) {
            destX -= width >> 1;
        }
        if ((anchor & 2) != 0) {
            destY -= height >> 1;
        }
        // clipRect intersects with the current clip, so the region never draws outside what the
        // caller allowed.
        g.clipRect(destX, destY, width, height);
        // The whole image is drawn shifted by the source offset so the wanted region lands at the
        // destination and the clip hides the rest.
        g.drawImage(image, destX - srcX, destY - srcY, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Each frame entry is 8 bytes: source x, source y, width, height, full width, full height, offset x, offset y.
    public static final void drawTile(Graphics g, Image image, byte[] tiles, int frame, int x, int y, int anchor) {
        // frame << 3 is the record start; frame 30 reads bytes 240 to 247.
        int base = frame << 3;
        int offsetX = tiles[base + 6] & 0xff;
        int offsetY = tiles[base + 7] & 0xff;
        int width = tiles[base + 2] & 0xff;
        int height = tiles[base + 3] & 0xff;
        int srcX = tiles[base] & 0xff;
        int srcY = tiles[base + 1] & 0xff;
        int anchorX = 0;
        int anchorY = 0;
        // Centring uses half the full frame size, not the trimmed width, so trimmed frames still
        // centre the same as untrimmed ones.
        if ((anchor & 1) != 0) {
            anchorX = -((tiles[base + 4] & 0xff) >> 1);
        }
        if ((anchor & 2) != 0) {
            anchorY = -((tiles[base + 5] & 0xff) >> 1);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The trimmed image sits at the draw point plus its stored offset plus any centring shift.
        int left = x + offsetX + anchorX;
        int top = y + offsetY + anchorY;
        // The new clip is worked out by hand as the overlap of the caller's clip and the tile
        // rectangle.
        int max = Math.max(clipX, left);
        int min = Math.min(clipX + clipWidth, left + width);
        int maxY = Math.max(clipY, top);
        int minY = Math.min(clipY + clipHeight, top + height);
        if (y - srcY + offsetY - anchorY + height < clipX + clipHeight) {
            g.setClip(max, maxY, min - max, minY - maxY);
        } else {
            g.setClip(max, maxY, min - max, minY - maxY - 1);
        }
        // As in drawRegion, the whole sheet is drawn shifted so the frame's source rectangle falls
        // on the clipped area.
        g.drawImage(image, x - srcX + offsetX + anchorX, y - srcY + offsetY + anchorY, 0);
        // Restores the caller's clip so later drawing is not limited to this tile.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Square root in 20.12 fixed point by Newton iteration.
    public static final int newtonSqrt(int sqrLength, int iterations) {
        // Zero returns at once; the iteration would only halve the guess on each step.
        if (sqrLength == 0) {
            return 0;
        }
        // Starts from the value plus one half, so the first guess is never zero for positive
        // input.
        int root = sqrLength + 2048;
        for (int i = 0; i < iterations; i++) {
            // Root becomes (root + value / root) / 2; for 4.0 (16384) the guesses run 18432,
            // 11036, 8558, 8199, then 8192, which is 2.0.
            root = root + fixedDiv(sqrLength, root) >> 1;
        }
        return root;
    }

    public static final int fixedSqrt(int value) {
        int iterations = 8;
        // Larger values start further from their root and get more Newton steps: over 100.0
        // (409600) twelve, over 1000.0 (4096000) sixteen.
        if (value > 409600) {
            iterations = 12;
        }
        if (value > 4096000) {
            iterations = 16;
        }
        return newtonSqrt(value, iterations);
    }

    public static final int fixedDiv(int fixedA, int fixedB) {
        int negative = 0;
        // Dividing by 1.0 returns the dividend unchanged.
        if (fixedB == 4096) {
            return fixedA;
        }
        // A divisor with no fraction bits is divided by its whole part directly, so 2.0 / 3.0
        // (8192 / 12288) becomes 8192 / 3 = 2730; a zero divisor also takes this path and throws
        // ArithmeticException.
        if ((fixedB & 0xfff) == 0) {
            return fixedA / (fixedB >> 12);
        }
        // Signs are stripped here and the result negated at the end when exactly one operand was
        // negative.
        if (fixedA < 0) {
            fixedA = -fixedA;
            negative = 1;
        }
        if (fixedB < 0) {
            fixedB = -fixedB;
            if (negative != 0) {
                negative = 0;
            }
            else {
                negative = 1;
            }
        }
        // The dividend is shifted left by 12 - shift before dividing, and each band keeps that
        // product under the int limit: 413695 << 12 is about 1.69 billion; the divisor shifts
        // right by the same amount, so the result scale is unchanged.
        int shift = 0;
        if (fixedA > 413695) {
            shift = 3;
        }
        if (fixedA > 4100095) {
            shift = 4;
        }
        if (fixedA > 8257535) {
            shift = 6;
        }
        if (fixedA > 32833535) {
            shift = 8;
        }
        if (fixedA > 132120575) {
            shift = 10;
        }
        if (shift > 0) {
            // 2 << (shift - 1) is 2 to the power shift, added to both operands before their low
            // bits are shifted away.
            int rounding = 2 << shift - 1;
            fixedA += rounding;
            fixedB += rounding;
        }
        // For 1.5 / 0.5 (6144 and 2048) no shift applies and (6144 << 12) / 2048 gives 12288,
        // which is 3.0.
        int result = (fixedA << 12 - shift) / (fixedB >> shift);
        if (negative != 0) {
            return -result;
        }
        return result;
    }

    public static final int fixedMul(int fixedA, int fixedB) {
        int negative = 0;
        // When either operand is a whole number only one multiply is needed; a zero operand also
        // lands here and gives 0.
        if ((fixedA & 0xfff) == 0) {
            return (fixedA >> 12) * fixedB;
        }
        if ((fixedB & 0xfff) == 0) {
            return fixedA * (fixedB >> 12);
        }
        // The sign is fixed before taking magnitudes; a zero operand never reaches this point.
        if ((fixedA < 0 && fixedB > 0)
                || (fixedA > 0 && fixedB < 0)) {
            negative = 1;
        }
        if (fixedA < 0) {
            fixedA = -fixedA;
        }
        if (fixedB < 0) {
            fixedB = -fixedB;
        }
        int shift = 0;
        // Large operands shift their cross terms down so those products stay within int range; the
        // whole and fraction products are not shifted.
        if (fixedA > 413695 || fixedB > 413695) {
            shift = 2;
        }
        if (fixedA > 4100095 || fixedB > 4100095) {
            shift = 4;
        }
        if (fixedA > 41025535 || fixedB > 41025535) {
            shift = 6;
        }
        if (shift > 0) {
            int rounding = 2 << shift - 1;
            fixedA += rounding;
            fixedB += rounding;
        }
        // Each operand is split into whole part and 12-bit fraction and the four partial products
        // are summed; for 1.5 times 2.5 (6144, 10240): 8192 + 1024 + 2048 + 4096 = 15360, which is
        // 3.75.
        int whole = (fixedA >> 12) * (fixedB >> 12) << 12;
        int fraction = (fixedA & 0xfff) * (fixedB & 0xfff) >> 12;
        int crossA = ((fixedA & ~0xfff) >> shift) * ((fixedB & 0xfff) >> shift) >> 12 - (shift << 1);
        int crossB = ((fixedA & 0xfff) >> shift) * ((fixedB & ~0xfff) >> shift) >> 12 - (shift << 1);
        int result = whole + (fraction + crossA) + crossB;
        if (negative != 0) {
            return -result;
        }
        return result;
    }

    public static final void normalizeVector(int[] vector, int offset) {
        // Squared length in fixed point; a zero vector is treated as squared length 1, so the
        // divisions below get a nonzero divisor and return 0.
        int sqrLength = fixedMul(vector[offset], vector[offset])
                + fixedMul(vector[offset + 1], vector[offset + 1]);
        if (sqrLength == 0) {
            sqrLength = 1;
        }
        int length = fixedSqrt(sqrLength);
        // The unit vector is always written to indices 0 and 1 whatever offset was read, so
        // callers pass offset 0, as steerEntity does.
        vector[0] = fixedDiv(vector[offset], length);
        vector[1] = fixedDiv(vector[offset + 1], length);
    }

    // Angles run from 0 to 119 for a full turn.
    public static final int sinFixed(int angle) {
        // Java's % keeps the dividend's sign, so negative angles are lifted into 0..119; -10
        // becomes 110.
        int wrapped = angle % 120;
        if (wrapped < 0) {
            wrapped += 120;
        }
        // Each quarter maps back onto table indices 0..30: 31..60 mirror as 60 - a, 61..90 negate
        // a - 60, 91..119 negate 120 - a; angle 100 gives -sinTable[20].
        if (wrapped <= 30) {
            return sinTable[wrapped];
        }
        if (wrapped <= 60) {
            return sinTable[60 - wrapped];
        }
        if (wrapped <= 90) {
            return -sinTable[wrapped - 60];
        }
        return -sinTable[120 - wrapped];
    }

    public static final int cosFixed(int angle) {
        // A quarter turn is 30 steps, so cosine is sine shifted by 30.
        return sinFixed(angle + 30);
    }

    /**
     * Returns the smallest table index whose sine is at least the given magnitude, carrying the
     * input's sign; a magnitude above every entry returns 0.
     */
    public static final int arcIndexFromSin(int fixedSin) {
        int arcIndex = 0;
        boolean negative = false;
        if (fixedSin < 0) {
            negative = true;
            fixedSin = -fixedSin;
        }
        for (int i = 0; i < 31; i++) {
            if (fixedSin <= sinTable[i]) {
                arcIndex = negative ? -i : i;
                break;
            }
        }
        return arcIndex;
    }

    public static final void rotateVector(int[] vector, int offset, int angle) {
        // Rotates by the 120-step angle as x' = x cos - y sin and y' = x sin + y cos; both results
        // are computed before either element is overwritten.
        int sinFixed = sinFixed(angle);
        int cosFixed = cosFixed(angle);
        int rotatedX = fixedMul(vector[offset], cosFixed)
                + fixedMul(vector[offset + 1], -sinFixed);
        int rotatedY = fixedMul(vector[offset], sinFixed)
                + fixedMul(vector[offset + 1], cosFixed);
        vector[offset] = rotatedX;
        vector[offset + 1] = rotatedY;
    }

    /**
     * Moves targetPos toward sourcePos on each axis with inertia: velocity changes by one per call
     * up to plus or minus maxDelta and the position is clamped so it never passes the source; with
     * target 0, source 10, velocity 0 and limit 3 the positions run 1, 3, 6, 9, then 10.
     */
    public static final void moveTowardTargets(int[] sourcePos, int[] targetPos, int[] velocity, int[] maxDelta) {
        for (int axis = 0; axis < 2; axis++) {
            if (targetPos[axis] < sourcePos[axis]) {
                if (velocity[axis] < maxDelta[axis]) {
                    velocity[axis]++;
                }
                targetPos[axis] += velocity[axis];
                if (targetPos[axis] > sourcePos[axis]) {
                    targetPos[axis] = sourcePos[axis];
                }
            }
            else if (targetPos[axis] > sourcePos[axis]) {
                if (velocity[axis] > -maxDelta[axis]) {
                    velocity[axis]--;
                }
                targetPos[axis] += velocity[axis];
                if (targetPos[axis] < sourcePos[axis]) {
                    targetPos[axis] = sourcePos[axis];
                }
            }
            else if (velocity[axis] > 0) {
                velocity[axis]--;
            }
            else if (velocity[axis] < 0) {
                velocity[axis]++;
            }
        }
    }

    // Turns the heading at offset + 3 by at most 2 steps toward the actor named at offset + 2, then moves.
    public static final void steerEntity(int[] targetPos, int offset, int flags) {
        try {
            // targetPos[offset] and [offset + 1] hold a position scaled by 4096, compared with the
            // actor's x and y shifted left by 12 to match.
            Actor actor = entities[targetPos[offset + 2]];
            steerVector[0] = (actor.x << 12) - targetPos[offset];
            steerVector[1] = (actor.y << 12) - targetPos[offset + 1];
            normalizeVector(steerVector, 0);
            // The direction to the actor as an angle from 0 to 120, taken from the unit vector.
            int newDir = angleOf(steerVector, 0);
            int heading = targetPos[offset + 3];
            // Each branch compares the straight gap with the gap through the wrap, using newDir
            // plus or minus 120, and turns the shorter way; for heading 118 and newDir 2 the
            // straight gap is 116 and the wrapped one 4, so heading rises to 120 and then wraps to
            // 0.
            if (newDir < heading) {
                int wrapped = newDir + 120;
                if (heading - newDir < wrapped - heading) {
                    heading -= 2;
                    if (heading < newDir) {
                        heading = newDir;
                    }
                }
                else {
                    heading += 2;
                    if (heading > wrapped) {
                        heading = wrapped;
                    }
                }
            }
            else if (newDir > heading) {
                int wrapped = newDir - 120;
                if (newDir - heading < heading - wrapped) {
                    heading += 2;
                    if (heading > newDir) {
                        heading = newDir;
                    }
                }
                else {
                    heading -= 2;
                    if (heading < wrapped) {
                        heading = wrapped;
                    }
                }
            }
            // Brings the heading back into 0..119 after a turn through the wrap.
            if (heading < 0) {
                heading += 120;
            }
            else if (heading >= 120) {
                heading -= 120;
            }
            // Adds six times the unit vector of the new heading to the stored position before the
            // heading is saved.
            addScaledVector(targetPos, offset, heading, 6);
            targetPos[offset + 3] = heading;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Among active entities in 99..137 it returns the one with the largest y. The range 142..171 is
     * searched only if none is found there, and -1 means no candidate in either.
     */
    public static final int findTarget() {
        int best = -1;
        for (int index = 99; index <= 137; index++) {
            if (entities[index].hasFlag(1)) {
                // Only a strictly larger y replaces the best, so on ties the lower index wins.
                if (best != -1) {
                    if (entities[index].y > entities[best].y) {
                        best = index;
                    }
                }
                else {
                    best = index;
                }
            }
        }
        if (best != -1) {
            return best;
        }
        for (int index = 142; index <= 171; index++) {
            if (entities[index].hasFlag(1)) {
                if (best != -1) {
                    if (entities[index].y > entities[best].y) {
                        best = index;
                    }
                }
                else {
                    best = index;
                }
            }
        }
        return best;
    }

    public static final void addScaledVector(int[] vector, int offset, int angle, int scale) {
        // Only one wrap is applied; 120 itself falls through to the last quarter with table index
        // 0.
        if (angle > 120) {
            angle -= 120;
        }
        else if (angle < 0) {
            angle += 120;
        }
        int signX = 1;
        int signY = 1;
        int tableIndex;
        // The quarter picks a table index and signs; angle 45 uses the entry for 15 with x
        // negated.
        if (angle <= 30) {
            tableIndex = angle;
        }
        else if (angle <= 60) {
            tableIndex = 60 - angle;
            signX = -1;
        }
        else if (angle <= 90) {
            tableIndex = angle - 60;
            signX = -1;
            signY = -1;
        }
        else {
            tableIndex = 120 - angle;
            signY = -1;
        }
        // The stored unit vector times scale is added, so scale 6 moves six fixed-point units
        // along the angle.
        vector[offset] += directionTable[tableIndex << 1] * scale * signX;
        vector[offset + 1] += directionTable[(tableIndex << 1) + 1] * scale * signY;
    }

    public static final int angleOf(int[] vector, int offset) {
        // y is clamped to plus or minus 4095 before the arc lookup.
        int arcIndex = arcIndexFromSin(vector[offset + 1] > 4095 ? 4095
                : vector[offset + 1] < -4095 ? -4095 : vector[offset + 1]);
        // Quadrant fix-up: x >= 0 with y <= 0 adds 120, so arc -i becomes 120 - i and y = 0 gives
        // 120 rather than 0; x < 0 gives 60 - arc, so arc 10 becomes 50 and -10 becomes 70.
        // Results therefore run from 0 to 120.
        if (vector[offset] >= 0) {
            if (vector[offset + 1] <= 0) {
                arcIndex += 120;
            }
        }
        else if (vector[offset] < 0) {
            arcIndex = 60 - arcIndex;
        }
        return arcIndex;
    }

    public static final void setVectorFromAngle(int angle, int[] vector, int offset) {
        // Rotating (1.0, 0) yields the angle's cosine and sine.
        vector[offset] = 4096;
        vector[offset + 1] = 0;
        rotateVector(vector, offset, angle);
    }

    public static final int nextRandom(int bits) {
        // A 48-bit linear congruential step with the multiplier and increment of java.util.Random;
        // the result is the top bits of the state, so nextRandom(8) lies in 0..255.
        randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
        return (int) (randomSeed >> 48 - bits);
    }

    public static final int findActiveBoss() {
        int found = -1;
        // Stops at the first active slot in 133..137 and returns -1 when none is active.
        for (int index = 133; index <= 137 && found == -1; index++) {
            if (entities[index].hasFlag(1)) {
                found = index;
            }
        }
        return found;
    }

    public static final int scoreToRank(int value) {
        int result;
        // The bands use strict comparisons, so 500000 is rank 2 and 500001 rank 3.
        if (value > 2000000) {
            result = 6;
        }
        else if (value > 1500000) {
            result = 5;
        }
        else if (value > 1000000) {
            result = 4;
        }
        else if (value > 500000) {
            result = 3;
        }
        else if (value > 100000) {
            result = 2;
        }
        else if (value > 50000) {
            result = 1;
        }
        else {
            result = 0;
        }
        return result;
    }

    public static final void applyDifficulty(int setting) {
        // Setting 0 lowers damage and enemy health and uses level factor 2; setting 2 raises both
        // to 100 and uses 4; any other value gets the middle set that initGameData also uses.
        if (0 == setting) {
            damagePercent = 75;
            enemyHealthPercent = 65;
            levelDifficultyFactor = 2;
            progressDifficultyFactor = 3;
            return;
        }
        if (2 == setting) {
            damagePercent = 100;
            enemyHealthPercent = 100;
            levelDifficultyFactor = 4;
            progressDifficultyFactor = 3;
            return;
        }
        damagePercent = 85;
        enemyHealthPercent = 75;
        levelDifficultyFactor = 3;
        progressDifficultyFactor = 3;
    }

    /**
     * Every slot is allocated before any is initialised, because init may refer to other entities.
     */
    public static final void createEntities() {
        for (int index = 0; index < 187; index++) {
            entities[index] = new Actor();
        }
        for (int index = 0; index < 187; index++) {
            // actorTypes must hold a type for every one of the 187 slots.
            entities[index].setType(actorTypes[index]);
        }
    }

    public static final int spawnEntity(int[] eventArray, int eventIndex, int entityIndex) {
        int foundIndex;
        // Takes the first inactive actor whose type equals the event's first value and lets it
        // read its arguments; returns the index parseEntry gives back, or the same index when no
        // actor is free, so that spawn is dropped.
        if ((foundIndex = findEntityIndex(eventArray[eventIndex])) != -1) {
            eventIndex = entities[foundIndex].parseEntry(eventArray, eventIndex, entityIndex);
        }
        return eventIndex;
    }

    public static final int spawnInRange(int[] eventArray, int eventIndex, int entityIndex, int first, int last) {
        for (int index = first; index <= last; index++) {
            // Same as spawnEntity but only slots first to last are considered, the first inactive
            // one of the matching type.
            if ((entities[index].flags & 1) == 0 && entities[index].type == eventArray[eventIndex]) {
                return entities[index].parseEntry(eventArray, eventIndex, entityIndex);
            }
        }
        return eventIndex;
    }

    // Finds an inactive actor of the given type.
    public static final int findEntityIndex(int type) {
        int found = -1;
        // The loop condition ends the scan at the first match, so the lowest free index is
        // returned, or -1.
        for (int index = 0; index < 187 && found == -1; index++) {
            if ((entities[index].flags & 1) == 0 && entities[index].type == type) {
                found = index;
            }
        }
        return found;
    }

    // Spawn entries are 3 bytes (type, x, row) sorted by row; spawns those within 3 rows of the given one.
    public static final int spawnFromMap(int row, byte[] data, int index) {
        if (entityCount > 0 && index / 3 < entityCount) {
            // An entry spawns when its row minus 3 is at most the current row, so at row 20
            // entries up to row 23 spawn; the returned index is where the next call resumes, so
            // each entry spawns once.
            for (; index / 3 < entityCount && (data[index + 2] & 0xff) - 3 <= row; index += 3) {
                spawnEvent[0] = data[index] & 0xff;
                // Column and row bytes are scaled by 16, the same per-row scale cameraPos uses.
                spawnEvent[1] = (data[index + 1] & 0xff) * 16;
                spawnEvent[2] = (data[index + 2] & 0xff) * 16;
                spawnEntity(spawnEvent, 0, -1);
            }
        }
        return index;
    }

    public static final void updateEntities(int ticks) {
        for (int index = 0; index < 187; index++) {
            // Flag bit 1 marks an actor active; only active actors are updated.
            if ((entities[index].flags & 1) != 0) {
                entities[index].update(ticks);
            }
        }
    }

    public static final void renderEntities(Graphics g) {
        // The drawBack pass runs first over chosen ranges in a fixed order, so those layers lie
        // under every actor's main render.
        for (int index = 24; index <= 27; index++) {
            if ((entities[index].flags & 1) != 0) {
                entities[index].drawBack(g);
            }
        }
        for (int index = 99; index <= 126; index++) {
            if ((entities[index].flags & 1) != 0) {
                entities[index].drawBack(g);
            }
        }
        for (int index = 133; index <= 137; index++) {
            if (index != 134 && (entities[index].flags & 1) != 0) {
                entities[index].drawBack(g);
            }
        }
        for (int index = 172; index <= 174; index++) {
            if (index != 134 && (entities[index].flags & 1) != 0) {
                entities[index].drawBack(g);
            }
        }
        for (int index = 127; index <= 132; index++) {
            if (index != 134 && (entities[index].flags & 1) != 0) {
                entities[index].drawBack(g);
            }
        }
        // The main pass runs from the highest index down, so lower-numbered slots are drawn last
        // and appear on top.
        for (int index = 186; index >= 0; index--) {
            if ((entities[index].flags & 1) != 0) {
                entities[index].render(g);
            }
        }
    }

    public static final void resolveCollisions() {
        collisionCount = 0;
        // Collects every active actor that also has flag bit 2 set, the only ones that take part
        // in collisions.
        for (int index = 0; index < 187; index++) {
            if ((entities[index].flags & 3) == 3) {
                collisionList[collisionCount] = (short) index;
                collisionCount++;
            }
        }
        for (int index = 0; index < collisionCount; index++) {
            short sourceIndex = collisionList[index];
            // Flags are tested again so an actor whose flags changed earlier in this pass is
            // skipped.
            if ((entities[sourceIndex].flags & 3) == 3) {
                int collisionMask = entities[sourceIndex].getCollisionMask();
                // Each unordered pair is tested once, starting just after the outer index.
                for (int innerIndex = index + 1; innerIndex < collisionCount; innerIndex++) {
                    short otherIndex = collisionList[innerIndex];
                    // Only the outer actor's collision mask is tested against the inner actor's
                    // type mask; on a hit both collideWith calls run, outer first.
                    if ((entities[otherIndex].flags & 3) == 3
                            && (collisionMask & entities[otherIndex].typeMask) != 0
                            && checkCollision(otherIndex, sourceIndex, null)) {
                        entities[sourceIndex].collideWith(entities[otherIndex], null);
                        entities[otherIndex].collideWith(entities[sourceIndex], null);
                    }
                }
            }
        }
    }

    private static boolean checkCollision(int first, int second, short[] collisionFlags) {
        return rectsOverlap(entities[first].x, entities[first].y, entities[first].width, entities[first].height,
                entities[second].x, entities[second].y, entities[second].width, entities[second].height);
    }

    // Both rectangles are given by centre and size.
    private static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        rectA[0] = x1 - (width1 >> 1);
        rectA[1] = y1 - (height1 >> 1);
        rectA[2] = rectA[0] + width1;
        rectA[3] = rectA[1] + height1;
        rectB[0] = x2 - (width2 >> 1);
        rectB[1] = y2 - (height2 >> 1);
        rectB[2] = rectB[0] + width2;
        rectB[3] = rectB[1] + height2;
        // Overlap holds when one right edge lies within the other rectangle's horizontal span and
        // one bottom edge within its vertical span, touching edges included; centres 10 and 13
        // with width 4 give spans 8..12 and 11..15, and 12 lies in 11..15.
        if ((rectB[2] <= rectA[2] && rectB[2] >= rectA[0] || rectA[2] <= rectB[2] && rectA[2] >= rectB[0])
                && (rectB[3] <= rectA[3] && rectB[3] >= rectA[1] || rectA[3] <= rectB[3] && rectA[3] >= rectB[1])) {
            return true;
        }
        return false;
    }

    public static final void initGame() {
        // createEntities reads actorTypes, so the tables must be loaded first.
        initGameData();
        createEntities();
    }

    public static final void createBackBuffer() {
        // The ring is exactly the view size, so its height equals viewHeight; layoutCanvas
        // recreates it after changing the view.
        backBuffer = Image.createImage(GameCanvas.viewWidth, GameCanvas.viewHeight);
        backGraphics = backBuffer.getGraphics();
    }

    public static final void setFrameTicks(int ticks) {
        frameTicks = ticks;
    }

    public static final void playMusic() {
        GameCanvas.requestSound(0, true);
    }

    // Step 0 resets the play state; step 2 loads the current level's assets a piece at a time.
    public static final boolean prepareLevel(int step) {
        boolean ready = false;
        if (step == 0) {
            // Every slot is switched off before the level starts, so no actor survives from the
            // last play.
            for (int index = 0; index < 187; index++) {
                entities[index].setFlag(1, false);
            }
            fullBackgroundRedraw = true;
            cameraPos[0] = 0;
            // The camera starts at viewHeight << 1 half-pixel units, one view height in pixels,
            // and rises by one unit per update.
            cameraPos[1] = (short) (GameCanvas.viewHeight << 1);
            cameraVel[0] = 0;
            cameraVel[1] = 1;
            lastScroll[0] = cameraPos[0];
            lastScroll[1] = cameraPos[1];
            tempEventArgs[0] = 0;
            // Slot 26 is set up through parseEntry with a single zero argument.
            entities[26].parseEntry(tempEventArgs, 0, -1);
            // 1044480 is 255 << 12, a full bar, since renderFrame draws energy >> 12 on the 0..255
            // scale.
            energy = 1044480;
            heat = 0;
            charge = 0;
            bombs = 1;
            health = 99;
            energy = 1044480;
            shieldTimer = 0;
            dockSent = false;
            wingmanSent = false;
            killCount = 0;
            bossHealth = 0;
            spawnIndex = 0;
            // -1 differs from any shown value, so every status item draws on the first frame.
            lastLives = -1;
            lastMissiles = -1;
            lastBombs = -1;
            lastPowerUp = -1;
            lastScore = -1;
            lastCharge = -1;
            lastHeat = -1;
            lastHealth = -1;
            lastEnergy = -1;
        }
        else if (step == 2) {
            ready = true;
            switch (level) {
                case 0:
                    // Each mask is the level group plus 2 for the status-bar graphics, so 18 = 16
                    // + 2 for level index 0.
                    ready = updateAssets(18, true);
                    break;
                case 1:
                    ready = updateAssets(34, true);
                    break;
                case 2:
                    ready = updateAssets(66, true);
                    break;
                case 3:
                    ready = updateAssets(130, true);
                    break;
                case 4:
                    ready = updateAssets(258, true);
                    break;
                default:
                    break;
            }
        }
        return ready;
    }

    public static final void updateGame(int ticks) {
        frameTicks += ticks;
        cameraPos[0] += cameraVel[0];
        cameraPos[1] += cameraVel[1];
        // Map rows are 16 cameraPos units, which is 8 pixels, tall.
        mapRow = cameraPos[1] / 16;
        // At the end of the map scrolling stops; if no slot in 133..137 is active, actor type 33 +
        // level is spawned there and music is requested, and while it stays active this is not
        // repeated.
        if (mapRow >= mapHeight) {
            cameraVel[1] = 0;
            if (findActiveBoss() == -1) {
                tempEventArgs[0] = 33 + level;
                spawnInRange(tempEventArgs, 0, -1, 133, 137);
                playMusic();
            }
        }
        else {
            // Spawning happens only while the map still scrolls.
            spawnIndex = spawnFromMap(mapRow, entitySpawns, spawnIndex);
        }
        // Actors move before collisions are tested, so overlaps are judged on this tick's
        // positions.
        updateEntities(ticks);
        resolveCollisions();
    }

    // Draws the play field into the back buffer and the status bars above and below it, skipping unchanged parts.
    public static final void renderFrame(Graphics g, Graphics g2, int width, int height) {
        g2.setColor(34);
        int cachedClipX = g.getClipX();
        int cachedClipY = g.getClipY();
        int cachedClipWidth = g.getClipWidth();
        int cachedClipHeight = g.getClipHeight();
        // The view graphics are clipped to the view for the background and actors.
        g2.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        drawScrollingBackground(g2);
        renderEntities(g2);
        // The screen clip is widened to the whole canvas because the status bars lie outside the
        // view: the top bar at y = -9 and the bottom one at y = viewHeight, each 9 pixels tall.
        g.setClip(-GameCanvas.offsetX, -GameCanvas.offsetY, GameCanvas.canvasWidth,
                GameCanvas.screenHeight);
        g.setColor(0);
        // Each of the two upper bars gets half of what is left after 91 pixels of icons and
        // numbers; a 176-pixel view gives 42.
        int barWidth = GameCanvas.viewWidth - 90 - 1 >> 1;
        if (GameCanvas.repaintAll) {
            g.fillRect(0, -9, GameCanvas.viewWidth, 9);
        }
        if (GameCanvas.repaintAll) {
            drawTile(g, images[10], hudTileData, 30, 0, -9, 0);
        }
        // Each status item is redrawn only on a full repaint or when its value differs from last
        // frame's.
        if (GameCanvas.repaintAll || lives != lastLives) {
            // Shows one less than the lives count, never below 0.
            drawNumber(g, digitFont, lives - 1 < 0 ? 0 : lives - 1, 8, -9, 0);
        }
        if (GameCanvas.repaintAll) {
            drawTile(g, images[10], hudTileData, 28, 18, -9, 0);
        }
        if (GameCanvas.repaintAll || missiles != lastMissiles) {
            drawNumber(g, digitFont, missiles, 26, -9, 0);
        }
        if (GameCanvas.repaintAll) {
            drawTile(g, images[10], hudTileData, 29, 36, -9, 0);
        }
        if (GameCanvas.repaintAll || bombs != lastBombs) {
            drawNumber(g, digitFont, bombs, 44, -9, 0);
        }
        if (GameCanvas.repaintAll) {
            drawTile(g, images[10], hudTileData, 33, 62, -9, 0);
        }
        int powerUp = 0;
        // Shows actor 27's health on the 0..255 scale while it is active and in state 1, so health
        // 40 gives 127; otherwise 0.
        if (entities[27].hasFlag(1) && entities[27].state == 1) {
            powerUp = entities[27].health * 255 / 80;
        }
        if (GameCanvas.repaintAll || powerUp != lastPowerUp) {
            drawBar(g, 71, -9, barWidth, 9, powerUp, level == 2 ? 4827432 : 16711935,
                    level == 2 ? 483878 : 7798903, GameCanvas.repaintAll);
        }
        int x = 71 + (barWidth + 2);
        if (GameCanvas.repaintAll) {
            drawTile(g, images[10], hudTileData, 27, x, -9, 0);
        }
        x += 8;
        // The digit shows 1 while heat's whole part is 0 and 0 otherwise, redrawn only when that
        // zero-ness flips.
        if (GameCanvas.repaintAll || heat >> 12 == 0 && lastHeat != 0 || heat >> 12 != 0 && lastHeat == 0) {
            drawNumber(g, digitFont, heat >> 12 == 0 ? 1 : 0, x, -9, 0);
        }
        x += 9;
        // This slot is shared: charge is drawn on a full repaint, when its whole part changed, or
        // on the frame heat falls back to zero; otherwise a nonzero heat that changed is drawn as
        // 255 minus its whole part.
        if (!GameCanvas.repaintAll && (heat >> 12 != 0 || lastHeat == 0) && charge >> 12 == lastCharge) {
            if (heat > 0 && (GameCanvas.repaintAll || heat >> 12 != lastHeat)) {
                int fillColour = level == 2 ? 4827432 : 16711680;
                int backColour = level == 2 ? 483878 : 7798784;
                drawBar(g, x, -9, barWidth, 9, 255 - (heat >> 12), fillColour, backColour, true);
            }
        } else {
            int fillColour = level == 2 ? 4827432 : 65280;
            int backColour = level == 2 ? 483878 : 30464;
            drawBar(g, x, -9, barWidth, 9, charge >> 12, fillColour, backColour, true);
        }
        int bottom = GameCanvas.viewHeight;
        if (GameCanvas.repaintAll) {
            g.fillRect(0, bottom, GameCanvas.viewWidth, 9);
        }
        // The score is drawn right to left at 8 pixels per digit from viewWidth - 8; 12345 draws
        // five digits and then two spaces.
        if (GameCanvas.repaintAll || score != lastScore) {
            int digitX = GameCanvas.viewWidth - 8;
            int digits = 0;
            for (int rest = score; rest != 0; rest /= 10) {
                digits++;
            }
            int remaining = score;
            for (int i = 0; i < digits; i++) {
                int digit = remaining % 10;
                drawNumber(g, digitFont, digit, digitX, bottom, 0);
                remaining /= 10;
                digitX -= 8;
            }
            // Spaces pad the score to seven places and are drawn over digits left by a longer
            // earlier score; score 0 draws no digit and seven spaces.
            for (int i = 0; i < 7 - digits; i++) {
                GameCanvas.textBuffer.setLength(0);
                digitFont.drawText(g, GameCanvas.textBuffer.append(" ").toString(), digitX, bottom, 0);
                digitX -= 8;
            }
        }
        // Each lower bar gets half of the width after 74 pixels of icons.
        int lowerBarWidth = GameCanvas.viewWidth - 74 >> 1;
        if (GameCanvas.repaintAll) {
            drawTile(g, images[10], hudTileData, 31, 0, bottom, 0);
        }
        // Health on the 0..255 scale: 99 gives 256, which drawBar still draws at full width, and
        // 50 gives 129.
        int healthFill = (health << 8) / 99;
        if (GameCanvas.repaintAll || healthFill != lastHealth) {
            drawBar(g, 8, bottom, lowerBarWidth, 9, healthFill, level == 2 ? 4827432 : 65280,
                    level == 2 ? 483878 : 30464, GameCanvas.repaintAll);
        }
        int energyX = 8 + (lowerBarWidth + 1);
        if (GameCanvas.repaintAll) {
            drawTile(g, images[10], hudTileData, 32, energyX, bottom, 0);
        }
        energyX += 8;
        // Energy below 174080 (whole part 42 or less) redraws every frame, and on odd frames the
        // fill uses the background colour, so the bar flashes.
        if (GameCanvas.repaintAll || energy < 174080 || energy >> 12 != lastEnergy) {
            int fillColour = level == 2 ? 4827432 : 16711680;
            int backColour = level == 2 ? 483878 : 7798784;
            if (energy < 174080 && frameCounter % 2 != 0) {
                drawBar(g, energyX, bottom, lowerBarWidth, 9, energy >> 12, backColour, backColour, GameCanvas.repaintAll);
            } else {
                drawBar(g, energyX, bottom, lowerBarWidth, 9, energy >> 12, fillColour, backColour, GameCanvas.repaintAll);
            }
        }
        // A living boss never shows an empty bar: 10 health out of 3000 gives 0 and is raised to
        // 1.
        if (bossHealth > 0) {
            int bossFill;
            if ((bossFill = bossHealth * 255 / bossMaxHealth[level]) == 0 && bossHealth > 0) {
                bossFill = 1;
            }
            // Drawn into the view every frame, on top of the actors, a quarter of the view in from
            // the left.
            drawBar(g2, GameCanvas.viewWidth >> 2, font.getHeight(), GameCanvas.viewWidth >> 1, 4, bossFill, 16776960,
                    7829248, true);
        }
        // Stores what was just shown so the next frame redraws only changed items.
        lastLives = lives;
        lastMissiles = missiles;
        lastBombs = bombs;
        lastPowerUp = powerUp;
        lastScore = score;
        lastCharge = charge >> 12;
        lastHeat = heat >> 12;
        lastHealth = healthFill;
        lastEnergy = energy >> 12;
        g.setClip(cachedClipX, cachedClipY, cachedClipWidth, cachedClipHeight);
        // Drives the blinking in drawBar and the energy flash.
        frameCounter++;
    }

    // Fill amounts run from 0 to 255; low values blink.
    public static final void drawBar(Graphics g, int left, int top, int width, int height, int fillAmount, int fillColour, int backColour, boolean border) {
        // A fill from 1 to 63 draws only on frames where bit 2 of frameCounter is set, four frames
        // in eight; on the others nothing is drawn and the previous pixels stay.
        if (fillAmount == 0 || fillAmount >= 64 || (fillAmount < 64 && (frameCounter & 4) != 0)) {
            g.setColor(fillColour);
            // The fill width is width times fill over 256, so 40 pixels at 128 give 20; any
            // nonzero fill shows at least 2 pixels.
            int fillWidth = width * fillAmount >> 8;
            if (fillAmount > 0 && fillWidth <= 1) {
                fillWidth = 2;
            }
            // The fill starts one pixel in so the border has room, and the background covers the
            // rest of the width.
            g.fillRect(left + 1, top + 1, fillWidth - 1, height - 2);
            g.setColor(backColour);
            g.fillRect(left + fillWidth, top + 1, width - fillWidth,
                    height - 2);
            if (border) {
                g.setColor(8789);
                g.drawRect(left, top, width - 1, height - 1);
            }
        }
    }

    // The back buffer is a ring: only newly scrolled rows are drawn, then it is copied out in two parts.
    public static final void drawScrollingBackground(Graphics g) {
        // Positions are halved to pixels; newScroll is the previous camera pixel row.
        int newScroll = lastScroll[1] >> 1;
        int cameraY = cameraPos[1] >> 1;
        lastScroll[0] = cameraPos[0];
        lastScroll[1] = cameraPos[1];
        // scrollOffset is where the current camera line sits in the ring, the buffer height minus
        // the camera modulo that height, so it moves up the buffer as the camera rises.
        int scrollOffset = backBuffer.getHeight() - cameraY % backBuffer.getHeight();
        // scrollTop is the number of newly revealed pixel rows, or the whole view after a reset.
        int scrollTop = fullBackgroundRedraw ? GameCanvas.viewHeight : cameraY - newScroll;
        fullBackgroundRedraw = false;
        // Centres the map in the buffer: a 176-pixel buffer and 20 columns give a left edge of 8.
        int cameraX = (backBuffer.getWidth() - 8 * mapWidth) / 2;
        if (scrollTop > 0) {
            // New rows go from scrollOffset down to the buffer bottom, and any rest wraps to the
            // top; with a 200-row buffer and the camera moving from 400 to 401 pixels,
            // scrollOffset is 199 and one row is drawn there.
            int firstPart = Math.min(scrollTop, backBuffer.getHeight() - scrollOffset);
            drawTileRow(backGraphics, cameraX, scrollOffset, backBuffer.getWidth(), firstPart, cameraY);
            if (scrollTop - firstPart > 0) {
                drawTileRow(backGraphics, cameraX, 0, backBuffer.getWidth(), scrollTop - firstPart, cameraY - firstPart);
            }
        }
        // The ring is copied out in two pieces: from scrollOffset to the buffer end at the view
        // top, then from the wrap point for the remaining height.
        int srcY = scrollOffset;
        int height = Math.min(backBuffer.getHeight() - scrollOffset, GameCanvas.viewHeight);
        drawRegion(g, backBuffer, 0, srcY, backBuffer.getWidth(), height, 0, 0, 0, 20);
        int destY = height;
        int srcY2 = (srcY + height) % backBuffer.getHeight();
        int restHeight;
        if ((restHeight = GameCanvas.viewHeight - height) > 0) {
            drawRegion(g, backBuffer, 0, srcY2, backBuffer.getWidth(), restHeight, 0, 0, destY, 20);
        }
    }

    public static final void drawTileRow(Graphics g, int left, int top, int width, int remaining, int cameraY) {
        int row = cameraY / 8;
        int rem = cameraY % 8 + 1;
        int offset = 8 - rem;
        while (remaining > 0 && row >= 0) {
            // Nothing is drawn for lines below the start of the map.
            if (cameraY < 0) {
                return;
            }
            int toDraw = Math.min(rem, remaining);
            // Lines beyond the map end draw nothing but still advance top and the counters, so the
            // old ring contents stay there.
            if (cameraY < mapHeight * 8) {
                int mapIdx = row * mapWidth;
                for (int column = 0; column < mapWidth; column++) {
                    byte tile = mapTiles[mapIdx + column];
                    // The tile sheet is six 8-pixel tiles wide, so tile t comes from column t % 6
                    // and row t / 6, copying toDraw lines from offset.
                    drawRegion(g, images[8], tile % 6 * 8, tile / 6 * 8 + offset, 8, toDraw, 0,
                            left + 8 * column, top, 20);
                }
            }
            offset = 0;
            top += toDraw;
            remaining -= toDraw;
            cameraY -= toDraw;
            row = cameraY / 8;
            rem = cameraY % 8 + 1;
        }
    }

    public static final void drawNumber(Graphics g, BitmapFont font, int value, int left, int top, int anchor) {
        // Formats through the shared textBuffer, which any later use overwrites.
        GameCanvas.textBuffer.setLength(0);
        font.drawText(g, GameCanvas.textBuffer.append(value).toString(), left, top,
                anchor);
    }

    // Scales a reward by the level number and the progress through the map.
    public static final int computeReward(int baseReward) {
        // With both factors 3, level index 0, map row 0 and map height 100: the level scale is 60
        // + 40 / 5 = 68, the progress scale 60 + 40 / 21 = 61, so a base of 1000 gives 680 then
        // 414; level index 4 reaches 100, and the result is at least 1.
        int levelBase = levelDifficultyFactor * 20;
        int progressBase = progressDifficultyFactor * 20;
        int levelScale = Math.min(levelBase + (level + 1) * (100 - levelBase) / 5, 100);
        int progressScale = Math.min(progressBase + (mapRow / 5 + 1) * (100 - progressBase)
                / (mapHeight / 5 + 1), 100);
        return Math.max(1, baseReward * levelScale / 100 * progressScale / 100);
    }

    public final void layoutCanvas() {
        super.layoutCanvas();
        // Leaves at least 18 rows, 9 for each status bar, centres the view vertically, and
        // rebuilds the back buffer at the new view size.
        GameCanvas.viewHeight = Math.min(GameCanvas.screenHeight - 18, GameCanvas.viewHeight);
        GameCanvas.offsetY = (GameCanvas.screenHeight - GameCanvas.viewHeight) / 2;
        createBackBuffer();
    }

    public final void prepareText(StringBuffer creditsBuffer) {
        // Builds the credits as headings from texts aligned left by the <al> tag and fixed name
        // lines aligned right by <ar>.
        super.headerFont = font;
        creditsBuffer.append("<al>");
        creditsBuffer.append(GameCanvas.texts[18]);
        creditsBuffer.append("\n<ar>Jamie Fields");
        creditsBuffer.append("\n\n<al>");
        creditsBuffer.append(GameCanvas.texts[20]);
        creditsBuffer.append("\n<ar>Robin Hart");
        creditsBuffer.append("\nCasey Lowe");
        creditsBuffer.append("\nMorgan Ellis");
        creditsBuffer.append("\nTaylor Quinn");
        creditsBuffer.append("\nJordan Price");
        creditsBuffer.append("\n\n<al>");
        creditsBuffer.append(GameCanvas.texts[21]);
        creditsBuffer.append("\n<ar>Riley Stone");
        creditsBuffer.append("\nCasey Lowe");
        creditsBuffer.append("\n\n<al>");
        creditsBuffer.append(GameCanvas.texts[64]);
        creditsBuffer.append("\n<ar>Avery Cole");
        creditsBuffer.append("\n\n<al>");
        creditsBuffer.append(GameCanvas.texts[22]);
        creditsBuffer.append("\n<ar>Drew Parker");
    }

    public GameScreen(StealthMidlet midlet) {
        super(midlet);
        // initGame reads the tables and creates the actors before initScreens loads the fonts, and
        // the fonts go to the base class only once they exist.
        initGame();
        initScreens();
        super.dialogFont = font;
        GameCanvas.defaultFont = font;
        super.headerFont = font;
    }

    public final boolean enterScreen() {
        // The base class gets first chance; the switch runs only when it returns false, and every
        // path returns true.
        if (!super.enterScreen()) {
            switch (GameCanvas.currentScreen) {
                case 0:
                    inGameOptions = false;
                    highlightedScore = -1;
                    GameCanvas.setMuted(!soundEnabled);
                    break;
                case 1:
                    // A mask of 512 alone also frees every other loaded group before the first
                    // splash screen.
                    updateAssets(512, false);
                    setSoftKeys(GameCanvas.texts[31], " ");
                    break;
                case 2:
                    updateAssets(2048, false);
                    setSoftKeys(GameCanvas.texts[31], " ");
                    break;
                case 3: {
                    int top = font.getHeight() / 4;
                    GameCanvas.textBuffer.setLength(0);
                    // The briefing shows the level number, its title from texts[103 + level] and
                    // its description from texts[96 + level], using alignment tags.
                    GameCanvas.textBuffer.append("<ac>= ").append(GameCanvas.texts[93].toUpperCase())
                            .append(" =\n\n").append(GameCanvas.texts[71]);
                    GameCanvas.textBuffer.append(" ").append(level + 1).append("\n")
                            .append(GameCanvas.texts[103 + level]).append("\n<al>\n")
                            .append(GameCanvas.texts[96 + level]);
                    setScrollText(GameCanvas.textBuffer.toString(), font, GameCanvas.viewWidth - 2,
                            GameCanvas.screenHeight - top);
                    setSoftKeys(GameCanvas.texts[30], " ");
                    break;
                }
                case 4:
                    setSoftKeys(" ", " ");
                    break;
                case 5:
                    playMusic();
                    setSoftKeys(GameCanvas.texts[34], " ");
                    break;
                case 6:
                    setSoftKeys(GameCanvas.texts[30], " ");
                    break;
                case 7:
                    // Full mode loads the main-menu picture and frees every level and status-bar
                    // group in this one call.
                    updateAssets(1, false);
                    GameCanvas.menuItems[0] = 33;
                    GameCanvas.menuItems[1] = 40;
                    GameCanvas.menuItems[2] = 32;
                    GameCanvas.menuItems[3] = 61;
                    GameCanvas.menuItems[4] = 63;
                    GameCanvas.menuCount = 5;
                    GameCanvas.menuSelection = 0;
                    setSoftKeys(GameCanvas.texts[28], " ");
                    System.gc();
                    break;
                case 8:
                    // The controls list has no menu items; tickScreen scrolls it and
                    // selectControls reads menuSelection.
                    GameCanvas.menuCount = 0;
                    GameCanvas.menuSelection = 0;
                    showControls(GameCanvas.menuSelection);
                    setSoftKeys(GameCanvas.texts[29], " ");
                    break;
                case 9:
                    GameCanvas.menuItems[0] = 64;
                    GameCanvas.menuItems[1] = 108;
                    // The in-game list leaves out the difficulty item, text 67, so it has five
                    // entries instead of six.
                    if (inGameOptions) {
                        GameCanvas.menuItems[2] = 39;
                        GameCanvas.menuItems[3] = 16;
                        GameCanvas.menuItems[4] = 29;
                        GameCanvas.menuCount = 5;
                    } else {
                        GameCanvas.menuItems[2] = 67;
                        GameCanvas.menuItems[3] = 39;
                        GameCanvas.menuItems[4] = 16;
                        GameCanvas.menuItems[5] = 29;
                        GameCanvas.menuCount = 6;
                    }
                    GameCanvas.menuSelection = 0;
                    setSoftKeys(GameCanvas.texts[28], " ");
                    System.gc();
                    break;
                case 10: {
                    // Row positions stack from the top: title, rank, list title, then the
                    // scrolling list, which takes the rest of the screen.
                    int titleTop = (font.getHeight() >> 2) - GameCanvas.offsetY;
                    int rankTop = titleTop + font.getHeight();
                    int listTitleTop = rankTop + font.getHeight() + (font.getHeight() >> 2);
                    int listTop = listTitleTop + font.getHeight();
                    int listHeight = GameCanvas.screenHeight - listTop - GameCanvas.offsetY;
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append("<ac>");
                    for (int i = 0; i < 10; i++) {
                        if (i > 0) {
                            GameCanvas.textBuffer.append("\n");
                        }
                        if (i == highlightedScore) {
                            GameCanvas.textBuffer.append("*");
                        }
                        // Each line is the two-digit place, the level and the score padded to
                        // seven characters, wrapped in * for the new entry; place 3, level 4,
                        // score 350000 reads 03 4  350000.
                        GameCanvas.textBuffer.append(i + 1 < 10 ? "0" : "").append(i + 1).append(" ")
                                .append(highScores[i][1]).append(" ");
                        int digits = 0;
                        int rest = highScores[i][2];
                        while (rest != 0) {
                            rest /= 10;
                            digits++;
                        }
                        for (int pad = 0; pad < 7 - digits; pad++) {
                            GameCanvas.textBuffer.append(" ");
                        }
                        GameCanvas.textBuffer.append(highScores[i][2]);
                        if (i == highlightedScore) {
                            GameCanvas.textBuffer.append("*");
                        }
                    }
                    setScrollText(GameCanvas.textBuffer.toString(), digitFont, GameCanvas.canvasWidth - 2, listHeight);
                    // The star is shown once; the next visit lists no highlighted row.
                    highlightedScore = -1;
                    setSoftKeys(GameCanvas.texts[29], " ");
                    break;
                }
                case 12:
                    showHelp();
                    setSoftKeys(GameCanvas.texts[29], " ");
                    break;
                case 13:
                    GameCanvas.menuItems[0] = 68;
                    GameCanvas.menuItems[1] = 69;
                    GameCanvas.menuItems[2] = 70;
                    GameCanvas.menuItems[3] = 29;
                    GameCanvas.menuCount = 4;
                    // The cursor starts on the current difficulty, since items 0 to 2 match
                    // settings 0 to 2.
                    GameCanvas.menuSelection = difficulty;
                    setSoftKeys(GameCanvas.texts[28], " ");
                    System.gc();
                    break;
                case 14:
                    // One item per unlocked level plus a back item, at most 6, with the cursor on
                    // the highest unlocked level; max level 2 gives 4 items with level 3
                    // preselected.
                    GameCanvas.menuCount = getMaxLevel() + 2;
                    GameCanvas.menuCount = GameCanvas.menuCount > 6 ? 6 : GameCanvas.menuCount;
                    GameCanvas.menuSelection = Math.max(GameCanvas.menuCount - 2, 0);
                    setSoftKeys(GameCanvas.texts[28], " ");
                    System.gc();
                    break;
                case 15:
                    setSoftKeys(GameCanvas.texts[31], " ");
                    break;
                case 17:
                    // Entering the pause menu zeroes dockTarget and clears pending keys.
                    dockTarget[0] = 0;
                    dockTarget[1] = 0;
                    inGameOptions = true;
                    GameCanvas.clearKeys();
                    GameCanvas.menuItems[0] = 37;
                    GameCanvas.menuItems[1] = 40;
                    GameCanvas.menuItems[2] = 38;
                    GameCanvas.menuCount = 3;
                    GameCanvas.menuSelection = 0;
                    setSoftKeys(GameCanvas.texts[28], " ");
                    System.gc();
                    break;
                case 18: {
                    setSoftKeys(GameCanvas.texts[30], " ");
                    int titleTop = font.getHeight() >> 2;
                    int textTop = titleTop + font.getHeight() + (font.getHeight() >> 2);
                    int textBottom = textTop + font.getHeight();
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append("<ac>").append(GameCanvas.texts[101]);
                    setScrollText(GameCanvas.textBuffer.toString(), font, GameCanvas.viewWidth - 2,
                            GameCanvas.screenHeight - textBottom);
                    break;
                }
                case 19:
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append("<ac>").append(GameCanvas.texts[24]);
                    // The prompt text takes the top half of the screen; the three choices are
                    // drawn below it.
                    setScrollText(GameCanvas.textBuffer.toString(), font, GameCanvas.viewWidth - 2,
                            GameCanvas.screenHeight / 2 - font.getHeight() / 4);
                    GameCanvas.menuItems[0] = 25;
                    GameCanvas.menuItems[1] = 26;
                    GameCanvas.menuItems[2] = 27;
                    GameCanvas.menuCount = 3;
                    GameCanvas.menuSelection = 0;
                    setSoftKeys(GameCanvas.texts[28], " ");
                    break;
                case 20:
                    showHelp();
                    setSoftKeys(GameCanvas.texts[30], " ");
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    public final boolean tickScreen() {
        if (!super.tickScreen()) {
            switch (GameCanvas.currentScreen) {
                case 0:
                    GameCanvas.setState(1, true);
                    break;
                case 1:
                    // The splash screens advance after 4 seconds or on any key, mask -1.
                    if (GameCanvas.elapsedMillis <= 4000 && !GameCanvas.isKeyPressed(-1)) {
                        break;
                    }
                    GameCanvas.setState(2, true);
                    break;
                case 2:
                    if (GameCanvas.elapsedMillis <= 4000 && !GameCanvas.isKeyPressed(-1)) {
                        break;
                    }
                    GameCanvas.setState(7, true);
                    break;
                case 3:
                    // The current scheme's up and down keys scroll the text, and a redraw is
                    // requested only when the scroll position moved.
                    if (GameCanvas.isKeyHeld(keyBindings[controlScheme][2])) {
                        scrollUp();
                        if (super.scrollChanged) {
                            GameCanvas.redrawRequested = true;
                        }
                    } else if (GameCanvas.isKeyHeld(keyBindings[controlScheme][3])) {
                        scrollDown();
                        if (super.scrollChanged) {
                            GameCanvas.redrawRequested = true;
                        }
                    }
                    if (GameCanvas.isKeyPressed(keyBindings[controlScheme][4])) {
                        // On confirm, level index 0 with the tutorial on goes to the tutorial
                        // prompt first; otherwise loading starts.
                        if (tutorialEnabled && level == 0) {
                            GameCanvas.goToState(19);
                            break;
                        }
                        GameCanvas.setState(4, true);
                        loadingFrame = 0;
                    }
                    break;
                case 4:
                    // stateTicks is the prepareLevel step: 0 resets play state, 1 does nothing,
                    // then it stays at 2 so step 2 repeats, one asset stage per tick, until it
                    // reports ready and play starts.
                    if (prepareLevel(GameCanvas.stateTicks)) {
                        setFrameTicks(0);
                        GameCanvas.setState(5, true);
                        GameCanvas.stateTicks++;
                    }
                    if (GameCanvas.stateTicks != 2) {
                        GameCanvas.stateTicks++;
                    }
                    loadingFrame++;
                    break;
                case 5:
                    // Advances play by two updates of 100 ticks on each screen tick.
                    updateGame(100);
                    GameCanvas.lastUpdateTime = GameCanvas.currentTime;
                    updateGame(100);
                    break;
                case 6:
                    if (GameCanvas.isKeyPressed(keyBindings[controlScheme][4])) {
                        GameCanvas.goToState(GameCanvas.previousState);
                        break;
                    }
                    GameCanvas.stateTicks++;
                    break;
                case 7:
                    navigateMenu(keyBindings[controlScheme][0], keyBindings[controlScheme][1]);
                    if (GameCanvas.isKeyPressed(keyBindings[controlScheme][4])) {
                        onMainMenuOption();
                    }
                    break;
                case 8:
                    if (GameCanvas.isKeyHeld(keyBindings[controlScheme][2])) {
                        scrollUp();
                    } else if (GameCanvas.isKeyHeld(keyBindings[controlScheme][3])) {
                        scrollDown();
                    }
                    super.scrollChanged = super.scrollChanged || GameCanvas.redrawRequested;
                    if (GameCanvas.isKeyPressed(keyBindings[controlScheme][4])) {
                        selectControls();
                    }
                    break;
                case 9:
                    navigateMenu(keyBindings[controlScheme][0], keyBindings[controlScheme][1]);
                    if (GameCanvas.isKeyPressed(keyBindings[controlScheme][4])) {
                        onToggleOption();
                    }
                    break;
                case 10:
                    if (GameCanvas.isKeyHeld(keyBindings[controlScheme][2])) {
                        scrollUp();
                        if (super.scrollChanged) {
                            GameCanvas.redrawRequested = true;
                        }
                    } else if (GameCanvas.isKeyHeld(keyBindings[controlScheme][3])) {
                        scrollDown();
                        if (super.scrollChanged) {
                            GameCanvas.redrawRequested = true;
                        }
                    }
                    if (GameCanvas.isKeyPressed(keyBindings[controlScheme][4])) {
                        GameCanvas.setState(7, true);
                    }
                    break;
                case 12:
                    if (GameCanvas.isKeyHeld(keyBindings[controlScheme][2])) {
                        scrollUp();
                        if (super.scrollChanged) {
                            GameCanvas.redrawRequested = true;
                        }
                    } else if (GameCanvas.isKeyHeld(keyBindings[controlScheme][3])) {
                        scrollDown();
                        if (super.scrollChanged) {
                            GameCanvas.redrawRequested = true;
                        }
                    }
                    if (GameCanvas.isKeyPressed(keyBindings[controlScheme][4])) {
                        GameCanvas.goBack();
                    }
                    break;
                case 13:
                    navigateMenu(keyBindings[controlScheme][0], keyBindings[controlScheme][1]);
                    if (GameCanvas.isKeyPressed(keyBindings[controlScheme][4])) {
                        onDifficultyOption();
                    }
                    break;
                case 14:
                    navigateMenu(keyBindings[controlScheme][0], keyBindings[controlScheme][1]);
                    if (GameCanvas.isKeyPressed(keyBindings[controlScheme][4])) {
                        startLevel();
                    }
                    break;
                case 15:
                    GameCanvas.stateTicks++;
                    // The results screen stays for 50 ticks or until confirm is pressed.
                    if (GameCanvas.stateTicks <= 50 && !GameCanvas.isKeyPressed(keyBindings[controlScheme][4])) {
                        break;
                    }
                    finishLevel();
                    break;
                case 17:
                    navigateMenu(keyBindings[controlScheme][0], keyBindings[controlScheme][1]);
                    if (GameCanvas.isKeyPressed(keyBindings[controlScheme][4])) {
                        onPauseOption();
                    }
                    break;
                case 18:
                    if (GameCanvas.isKeyHeld(keyBindings[controlScheme][2])) {
                        scrollUp();
                        if (super.scrollChanged) {
                            GameCanvas.redrawRequested = true;
                        }
                    } else if (GameCanvas.isKeyHeld(keyBindings[controlScheme][3])) {
                        scrollDown();
                        if (super.scrollChanged) {
                            GameCanvas.redrawRequested = true;
                        }
                    }
                    if (GameCanvas.isKeyPressed(keyBindings[controlScheme][4])) {
                        finishGame();
                    }
                    break;
                case 19:
                    navigateMenu(keyBindings[controlScheme][0], keyBindings[controlScheme][1]);
                    if (GameCanvas.isKeyPressed(keyBindings[controlScheme][4])) {
                        onHelpOption();
                    }
                    break;
                case 20:
                    if (GameCanvas.isKeyHeld(keyBindings[controlScheme][2])) {
                        scrollUp();
                        if (super.scrollChanged) {
                            GameCanvas.redrawRequested = true;
                        }
                    } else if (GameCanvas.isKeyHeld(keyBindings[controlScheme][3])) {
                        scrollDown();
                        if (super.scrollChanged) {
                            GameCanvas.redrawRequested = true;
                        }
                    }
                    if (GameCanvas.isKeyPressed(keyBindings[controlScheme][4])) {
                        GameCanvas.goToState(4);
                        loadingFrame = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    public final boolean exitScreen() {
        // Most screens only clear the soft keys; 3, 8, 12, 19 and 20 also clear the scroll layout;
        // 15 frees all assets and, like 10, then clears the high-score marks before the layout is
        // cleared.
        if (!super.exitScreen()) {
            switch (GameCanvas.currentScreen) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 13:
                case 14:
                case 17:
                case 18:
                    setSoftKeys(" ", " ");
                    return true;
                case 3:
                case 8:
                case 12:
                case 19:
                case 20:
                    break;
                case 15: {
                    // Frees every asset group after a result so the next screen loads only what it
                    // needs.
                    updateAssets(0, false);
                    setSoftKeys(" ", " ");
                }
                // falls through
                case 10:
                    for (int index = 0; index < 10; index++) {
                        highScores[index][0] = 0;
                    }
                    break;
                default:
                    return true;
            }
            clearLayout();
            setSoftKeys(" ", " ");
        }
        return true;
    }

    public final boolean drawScreen(Graphics g1, Graphics g) {
        // On a full repaint the four bands around the view are filled black, covering the canvas
        // outside the offset view.
        if (GameCanvas.repaintAll) {
            g1.setColor(0);
            g1.fillRect(-GameCanvas.offsetX, -GameCanvas.offsetY, getWidth(), GameCanvas.offsetY);
            g1.fillRect(-GameCanvas.offsetX, GameCanvas.viewHeight, getWidth(),
                    GameCanvas.screenHeight - (GameCanvas.offsetY + GameCanvas.viewHeight));
            g1.fillRect(-GameCanvas.offsetX, 0, GameCanvas.offsetX, GameCanvas.viewHeight);
            g1.fillRect(GameCanvas.viewWidth, 0, GameCanvas.offsetX + 1, GameCanvas.viewHeight);
        }
        if (!super.drawScreen(g1, g)) {
            g1.setColor(0);
            // The game screen paints its own background, so only the other screens clear the view
            // here.
            if (GameCanvas.repaintAll && 5 != GameCanvas.currentScreen) {
                g1.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
            }
            switch (GameCanvas.currentScreen) {
                case 1: {
                    int titleHeight = font.getHeight();
                    int subtitleHeight = font.getHeight();
                    int footerHeight = font.getHeight();
                    // Two centred lines sit in the middle of the space above a footer line drawn
                    // near the bottom.
                    int footerTop = GameCanvas.screenHeight - (footerHeight + 4);
                    int space = footerTop - (titleHeight + subtitleHeight);
                    int gap = Math.min(space, subtitleHeight >> 1);
                    int top = (GameCanvas.screenHeight - (footerHeight + 4) - (titleHeight + subtitleHeight + gap) >> 1)
                            - GameCanvas.offsetY;
                    font.drawCentered(g1, GameCanvas.viewWidth, top, "Bluefield Media", 0);
                    font.drawCentered(g1, GameCanvas.viewWidth, top + (titleHeight + gap), "Wireless", 0);
                    int bottom = GameCanvas.screenHeight - (footerHeight + 4) - GameCanvas.offsetY;
                    font.drawCentered(g1, GameCanvas.viewWidth, bottom, "Harborline Films", 0);
                    break;
                }
                case 2: {
                    font.color = 16777215;
                    int lineHeight = font.getHeight();
                    int top = (GameCanvas.viewHeight - lineHeight * 3 >> 1) - GameCanvas.offsetY;
                    font.drawCentered(g1, GameCanvas.viewWidth, top, "Sparkplug Studio", 0);
                    break;
                }
                case 3: {
                    int top = font.getHeight() / 4 - GameCanvas.offsetY;
                    if (GameCanvas.repaintContent) {
                        g1.fillRect(1, top, super.wrapWidth, super.boxHeight);
                    }
                    if (!GameCanvas.repaintAll && !GameCanvas.repaintContent) {
                        break;
                    }
                    drawScrollText(g1, 1, top);
                    break;
                }
                case 4: {
                    // The bar is 60% of the view wide and 5% high, at least 6 pixels, and split
                    // into six segments of which one is lit.
                    int top = (GameCanvas.screenHeight - font.getHeight() * 3 >> 1) - GameCanvas.offsetY;
                    int barWidth = 60 * GameCanvas.viewWidth / 100;
                    int barHeight = 5 * GameCanvas.viewHeight / 100;
                    int barLeft = (GameCanvas.viewWidth - barWidth - 2) / 2;
                    int barTop = top + font.getHeight() * 2;
                    if (barHeight < 6) {
                        barHeight = 6;
                    }
                    if (GameCanvas.repaintAll) {
                        font.drawCentered(g1, GameCanvas.viewWidth, top, GameCanvas.texts[94], 0);
                        g1.setColor(255, 255, 255);
                        g1.drawRect(barLeft, barTop, barWidth, barHeight);
                    }
                    if (GameCanvas.repaintAll || GameCanvas.repaintContent) {
                        g1.setColor(0, 0, 0);
                        g1.fillRect(barLeft + 2, barTop + 2, barWidth - 3, barHeight - 3);
                        int segment = (barWidth - 4) / 6;
                        g1.setColor(255, 0, 0);
                        g1.fillRect(barLeft + 2 + segment * (loadingFrame % 6), barTop + 2, segment, barHeight - 3);
                    }
                    // Requests another paint so the segment keeps moving while loading continues.
                    GameCanvas.redrawRequested = true;
                    break;
                }
                case 5:
                    renderFrame(g1, g, GameCanvas.viewWidth, GameCanvas.viewHeight);
                    break;
                case 7: {
                    int imageTop = -GameCanvas.offsetY;
                    int versionTop = GameCanvas.screenHeight - font.getHeight() - GameCanvas.offsetY;
                    int menuTop = GameCanvas.screenHeight - font.getHeight() * 2 - GameCanvas.offsetY;
                    if (GameCanvas.repaintAll) {
                        g1.setColor(0);
                        g1.fillRect(0, menuTop - (font.getHeight() + font.getHeight()), GameCanvas.viewWidth,
                                (font.getHeight() << 2) + 4);
                        // The main-menu picture is centred at the top of the screen and the area
                        // below it is filled black.
                        g1.drawImage(images[4], (GameCanvas.viewWidth - images[4].getWidth()) / 2, imageTop, 0);
                        if (GameCanvas.screenHeight - images[4].getHeight() > 0) {
                            g1.setColor(0);
                            g1.fillRect(0, imageTop + images[4].getHeight(), GameCanvas.canvasWidth,
                                    GameCanvas.screenHeight - images[4].getHeight());
                        }
                    }
                    // The option sits in a frame as wide as the picture, with the current item
                    // between arrows.
                    drawOptionFrame(g1, GameCanvas.viewWidth - images[4].getWidth() >> 1, menuTop,
                            images[4].getWidth(), font.getHeight());
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append("< ").append(GameCanvas.texts[GameCanvas.menuItems[GameCanvas.menuSelection]])
                            .append(" >");
                    font.color = 0;
                    font.drawCentered(g1, GameCanvas.viewWidth, menuTop, GameCanvas.textBuffer.toString(), 0);
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append("v").append(9).append(".").append(0).append(".").append(1);
                    g1.setColor(120, 60, 10);
                    font.color = 16777215;
                    font.drawText(g1, GameCanvas.textBuffer.toString(),
                            Math.min(GameCanvas.canvasWidth, images[4].getWidth())
                                    - font.getStringWidth(GameCanvas.textBuffer.toString()), versionTop);
                    font.color = 16777215;
                    break;
                }
                case 8: {
                    int titleTop = font.getHeight() / 4 - GameCanvas.offsetY;
                    int textTop = titleTop + font.getHeight();
                    if (GameCanvas.repaintAll) {
                        GameCanvas.textBuffer.setLength(0);
                        GameCanvas.textBuffer.append(" = ").append(GameCanvas.texts[39].toUpperCase()).append(" =");
                        font.drawCentered(g1, GameCanvas.viewWidth, titleTop, GameCanvas.textBuffer.toString(), 0);
                    } else if (GameCanvas.repaintContent) {
                        g1.setColor(0);
                        g1.fillRect(0, textTop, GameCanvas.viewWidth, font.getHeight());
                    }
                    if (super.scrollChanged) {
                        g1.setColor(0);
                        g1.fillRect(1, textTop, super.wrapWidth, super.boxHeight);
                    }
                    if (!GameCanvas.repaintAll && !super.scrollChanged) {
                        break;
                    }
                    // Only the first selection draws the scrolling list.
                    if (GameCanvas.menuSelection < 1) {
                        drawScrollText(g1, 1, textTop);
                    }
                    super.scrollChanged = false;
                    break;
                }
                case 9: {
                    int titleTop = (GameCanvas.screenHeight - font.getHeight() * 3) / 2 - GameCanvas.offsetY;
                    int optionTop = titleTop + font.getHeight() * 2;
                    if (GameCanvas.repaintAll) {
                        GameCanvas.textBuffer.setLength(0);
                        GameCanvas.textBuffer.append("= ").append(GameCanvas.texts[40].toUpperCase()).append(" =");
                        font.drawCentered(g1, GameCanvas.viewWidth, titleTop, GameCanvas.textBuffer.toString(), 0);
                    } else if (GameCanvas.repaintContent) {
                        g1.fillRect(0, optionTop, GameCanvas.viewWidth, font.getHeight() * 2);
                    }
                    GameCanvas.textBuffer.setLength(0);
                    // Item 0 shows its value inline; item 1 draws its on or off value on a second
                    // line and puts arrows beside the label on the first line.
                    if (GameCanvas.menuSelection == 0) {
                        GameCanvas.textBuffer.append("< ").append(GameCanvas.texts[GameCanvas.menuItems[GameCanvas.menuSelection]])
                                .append(" : ").append(soundEnabled ? GameCanvas.texts[65] : GameCanvas.texts[66])
                                .append(" >");
                    } else if (GameCanvas.menuSelection == 1) {
                        GameCanvas.textBuffer.append(tutorialEnabled ? GameCanvas.texts[65] : GameCanvas.texts[66]);
                        font.drawCentered(g1, GameCanvas.viewWidth, optionTop + font.getHeight(),
                                GameCanvas.textBuffer.toString(), 0);
                        int arrowWidth = font.getStringWidth("<");
                        font.drawText(g1, "<", (GameCanvas.viewWidth
                                - font.getStringWidth(GameCanvas.texts[GameCanvas.menuItems[GameCanvas.menuSelection]]) >> 1)
                                - (4 + arrowWidth), optionTop + (font.getHeight() >> 1), 20);
                        font.drawText(g1, ">", (GameCanvas.viewWidth
                                + font.getStringWidth(GameCanvas.texts[GameCanvas.menuItems[GameCanvas.menuSelection]]) >> 1)
                                + 4, optionTop + (font.getHeight() >> 1), 20);
                        GameCanvas.textBuffer.setLength(0);
                        GameCanvas.textBuffer.append(GameCanvas.texts[GameCanvas.menuItems[GameCanvas.menuSelection]]);
                    } else {
                        GameCanvas.textBuffer.append("< ").append(GameCanvas.texts[GameCanvas.menuItems[GameCanvas.menuSelection]])
                                .append(" >");
                    }
                    font.drawCentered(g1, GameCanvas.viewWidth, optionTop, GameCanvas.textBuffer.toString(), 0);
                    break;
                }
                case 10: {
                    int titleTop = (font.getHeight() >> 2) - GameCanvas.offsetY;
                    int rankTop = titleTop + font.getHeight();
                    int listTitleTop = rankTop + font.getHeight() + (font.getHeight() >> 2);
                    int listTop = listTitleTop + font.getHeight();
                    if (GameCanvas.repaintAll) {
                        GameCanvas.textBuffer.setLength(0);
                        GameCanvas.textBuffer.append("= ").append(GameCanvas.texts[62].toUpperCase()).append(" =");
                        font.drawCentered(g1, GameCanvas.canvasWidth - GameCanvas.offsetX, titleTop,
                                GameCanvas.textBuffer.toString(), 0);
                        GameCanvas.textBuffer.setLength(0);
                        // Rank is shown as that many stars in brackets, or as --- for rank 0.
                        int stars = rank;
                        GameCanvas.textBuffer.append("[");
                        if (stars == 0) {
                            GameCanvas.textBuffer.append("---");
                        } else {
                            do {
                                GameCanvas.textBuffer.append("*");
                            } while (--stars > 0);
                        }
                        GameCanvas.textBuffer.append("]");
                        font.drawCentered(g1, GameCanvas.canvasWidth - GameCanvas.offsetX, rankTop,
                                GameCanvas.textBuffer.toString(), 0);
                        GameCanvas.textBuffer.setLength(0);
                        GameCanvas.textBuffer.append("= ").append(GameCanvas.texts[61].toUpperCase()).append(" =");
                        font.drawCentered(g1, GameCanvas.canvasWidth - GameCanvas.offsetX, listTitleTop,
                                GameCanvas.textBuffer.toString(), 0);
                    } else if (GameCanvas.repaintContent) {
                        g1.fillRect(1 - GameCanvas.offsetX, listTop, super.wrapWidth, super.boxHeight);
                    }
                    if (!GameCanvas.repaintAll && !GameCanvas.repaintContent) {
                        break;
                    }
                    drawScrollText(g1, 1 - GameCanvas.offsetX, listTop);
                    break;
                }
                case 12:
                case 20: {
                    int top = font.getHeight() / 4 - GameCanvas.offsetY;
                    if (GameCanvas.repaintContent) {
                        g1.fillRect(1, top, super.wrapWidth, super.boxHeight);
                    }
                    if (!GameCanvas.repaintAll && !GameCanvas.repaintContent) {
                        break;
                    }
                    drawScrollText(g1, 1, top);
                    break;
                }
                case 13: {
                    int titleTop = (GameCanvas.screenHeight - font.getHeight() * 3) / 2 - GameCanvas.offsetY;
                    int optionTop = titleTop + font.getHeight() + font.getHeight() / 2;
                    if (GameCanvas.repaintAll) {
                        GameCanvas.textBuffer.setLength(0);
                        GameCanvas.textBuffer.append(" = ").append(GameCanvas.texts[67].toUpperCase()).append(" =");
                        font.drawCentered(g1, GameCanvas.viewWidth, titleTop, GameCanvas.textBuffer.toString(), 0);
                    } else if (GameCanvas.repaintContent) {
                        g1.fillRect(0, optionTop, GameCanvas.viewWidth, font.getHeight());
                    }
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append("< ").append(GameCanvas.texts[GameCanvas.menuItems[GameCanvas.menuSelection]])
                            .append(" >");
                    font.drawCentered(g1, GameCanvas.viewWidth, optionTop, GameCanvas.textBuffer.toString(), 0);
                    break;
                }
                case 14: {
                    int titleTop = (GameCanvas.screenHeight - font.getHeight() * 3) / 2 - GameCanvas.offsetY;
                    int optionTop = titleTop + font.getHeight() + font.getHeight() / 2;
                    if (GameCanvas.repaintAll) {
                        GameCanvas.textBuffer.setLength(0);
                        GameCanvas.textBuffer.append(" = ").append(GameCanvas.texts[72].toUpperCase()).append(" =");
                        font.drawCentered(g1, GameCanvas.viewWidth, titleTop, GameCanvas.textBuffer.toString(), 0);
                    } else if (GameCanvas.repaintContent) {
                        g1.fillRect(0, optionTop, GameCanvas.viewWidth, font.getHeight());
                    }
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append("< ");
                    // The last item is the back text; every other item reads as a level number
                    // counted from 1.
                    if (GameCanvas.menuSelection == GameCanvas.menuCount - 1) {
                        GameCanvas.textBuffer.append(GameCanvas.texts[29]);
                    } else {
                        GameCanvas.textBuffer.append(GameCanvas.texts[71]).append(" ").append(GameCanvas.menuSelection + 1);
                    }
                    GameCanvas.textBuffer.append(" >");
                    font.drawCentered(g1, GameCanvas.viewWidth, optionTop, GameCanvas.textBuffer.toString(), 0);
                    break;
                }
                case 15: {
                    int titleTop = (GameCanvas.viewHeight - font.getHeight() * 3) / 2 - GameCanvas.offsetY;
                    int resultTop = titleTop + font.getHeight() + font.getHeight() / 2;
                    if (GameCanvas.repaintAll) {
                        GameCanvas.textBuffer.setLength(0);
                        GameCanvas.textBuffer.append(GameCanvas.texts[71]).append(" : ").append(level + 1);
                        font.drawCentered(g1, GameCanvas.viewWidth, titleTop, GameCanvas.textBuffer.toString(), 0);
                        // The result line depends only on whether any lives remain.
                        font.drawCentered(g1, GameCanvas.viewWidth, resultTop,
                                lives > 0 ? GameCanvas.texts[73] : GameCanvas.texts[74], 0);
                    }
                    break;
                }
                case 17: {
                    int titleTop = (GameCanvas.screenHeight - font.getHeight() * 3) / 2 - GameCanvas.offsetY;
                    int optionTop = titleTop + font.getHeight() * 2;
                    if (GameCanvas.repaintAll) {
                        GameCanvas.textBuffer.setLength(0);
                        GameCanvas.textBuffer.append("= ").append(GameCanvas.texts[36].toUpperCase()).append(" =");
                        font.drawCentered(g1, GameCanvas.viewWidth, titleTop, GameCanvas.textBuffer.toString(), 0);
                    } else if (GameCanvas.repaintContent) {
                        g1.fillRect(0, optionTop, GameCanvas.viewWidth, font.getHeight());
                    }
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append("< ").append(GameCanvas.texts[GameCanvas.menuItems[GameCanvas.menuSelection]])
                            .append(" >");
                    font.drawCentered(g1, GameCanvas.viewWidth, optionTop, GameCanvas.textBuffer.toString(), 0);
                    break;
                }
                case 18: {
                    int titleTop = 2 - GameCanvas.offsetY;
                    int textTop = titleTop + font.getHeight() + (font.getHeight() >> 1);
                    if (GameCanvas.repaintContent) {
                        g1.fillRect(1, textTop + font.getHeight(), super.wrapWidth, super.boxHeight);
                    }
                    if (GameCanvas.repaintAll || GameCanvas.repaintContent) {
                        drawScrollText(g1, 1, textTop + font.getHeight());
                    }
                    // Asks for a repaint on the following frame as well.
                    GameCanvas.repaintNext = true;
                    break;
                }
                case 19: {
                    int textTop = font.getHeight() / 4 - GameCanvas.offsetY;
                    int optionTop = textTop + GameCanvas.screenHeight / 2;
                    if (GameCanvas.repaintAll) {
                        drawScrollText(g1, 1, textTop);
                    }
                    if (!GameCanvas.repaintAll && !GameCanvas.repaintContent) {
                        break;
                    }
                    if (!GameCanvas.repaintAll) {
                        g1.fillRect(0, optionTop, GameCanvas.viewWidth, font.getHeight());
                    }
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append("< ").append(GameCanvas.texts[GameCanvas.menuItems[GameCanvas.menuSelection]])
                            .append(" >");
                    font.drawCentered(g1, GameCanvas.viewWidth, optionTop, GameCanvas.textBuffer.toString(), 0);
                    break;
                }
                default:
                    break;
            }
        }
        return true;
    }

    public final void showHelp() {
        // Builds the help text with the current scheme's key names for the confirm, slot 6 and
        // slot 5 actions inserted in parentheses.
        int[] keys = keyBindings[controlScheme];
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append("<ac>= ").append(GameCanvas.texts[75]).append(" =").append("\n\n<al>")
                .append(GameCanvas.texts[76]).append("\n\n<ac>= ").append(GameCanvas.texts[77]).append(" =")
                .append("\n\n<al>").append(GameCanvas.texts[78]).append("\n(");
        appendKeyNames(GameCanvas.textBuffer, keys[4]);
        GameCanvas.textBuffer.append(")");
        GameCanvas.textBuffer.append("\n\n<al>").append(GameCanvas.texts[79]).append("\n\n<al>")
                .append(GameCanvas.texts[80]).append("\n(");
        appendKeyNames(GameCanvas.textBuffer, keys[6]);
        GameCanvas.textBuffer.append(")");
        GameCanvas.textBuffer.append("\n\n<al>").append(GameCanvas.texts[81]).append("\n\n<al>")
                .append(GameCanvas.texts[82]).append("\n(");
        appendKeyNames(GameCanvas.textBuffer, keys[5]);
        GameCanvas.textBuffer.append(")");
        GameCanvas.textBuffer.append("\n\n<al>").append(GameCanvas.texts[83]).append("\n\n<al>")
                .append(GameCanvas.texts[84]).append("\n\n<al>").append(GameCanvas.texts[85]).append("\n\n<ac>= ")
                .append(GameCanvas.texts[86]).append(" =").append("\n\n<al>").append(GameCanvas.texts[87]);
        setScrollText(GameCanvas.textBuffer.toString(), font, GameCanvas.viewWidth - 2,
                GameCanvas.screenHeight - font.getHeight() / 4);
    }

    // Gradient frame behind the main menu option.
    public final void drawOptionFrame(Graphics g, int left, int top, int width, int height) {
        // Five one-pixel lines mirror above and below the option from the outside in, then the
        // middle is filled with the last colour; below a height of 8 that middle fill is empty.
        g.setColor(14317097);
        g.fillRect(left, top - 1, width, 1);
        g.fillRect(left, top + height, width, 1);
        g.setColor(14848816);
        g.fillRect(left, top, width, 1);
        g.fillRect(left, top + height - 1, width, 1);
        g.setColor(15776831);
        g.fillRect(left, top + 1, width, 1);
        g.fillRect(left, top + height - 2, width, 1);
        g.setColor(16308054);
        g.fillRect(left, top + 2, width, 1);
        g.fillRect(left, top + height - 3, width, 1);
        g.setColor(16708036);
        g.fillRect(left, top + 3, width, 1);
        g.fillRect(left, top + height - 4, width, 1);
        g.setColor(16777215);
        g.fillRect(left, top + 4, width, height - 4 - 4);
    }

    // Command labels are the shared text instances, so comparing references is enough.
    public final boolean handleCommand() {
        boolean handled = false;
        if (!super.handleCommand()) {
            switch (GameCanvas.currentScreen) {
                case 0:
                    handled = true;
                    break;
                case 1:
                    // The splash screens advance on any command.
                    if (GameCanvas.selectedCommand != null) {
                        GameCanvas.setState(2, true);
                    }
                    handled = true;
                    break;
                case 2:
                    if (GameCanvas.selectedCommand != null) {
                        GameCanvas.setState(7, true);
                    }
                    handled = true;
                    break;
                case 3:
                    if (GameCanvas.selectedCommand.getLabel() == GameCanvas.texts[30]) {
                        if (tutorialEnabled && level == 0) {
                            GameCanvas.setState(19, true);
                        } else {
                            GameCanvas.setState(4, true);
                            loadingFrame = 0;
                        }
                    }
                    handled = true;
                    break;
                case 5:
                    if (GameCanvas.selectedCommand.getLabel() == GameCanvas.texts[34]) {
                        GameCanvas.goToState(17);
                    }
                    handled = true;
                    break;
                case 6:
                    if (GameCanvas.selectedCommand.getLabel() == GameCanvas.texts[30]) {
                        GameCanvas.goToState(GameCanvas.previousState);
                    }
                    handled = true;
                    break;
                case 7:
                    if (GameCanvas.selectedCommand.getLabel() == GameCanvas.texts[28]) {
                        onMainMenuOption();
                    }
                    handled = true;
                    break;
                case 8:
                    if (GameCanvas.selectedCommand.getLabel() == GameCanvas.texts[29]) {
                        selectControls();
                    }
                    handled = true;
                    break;
                case 9:
                    if (GameCanvas.selectedCommand.getLabel() == GameCanvas.texts[28]) {
                        onToggleOption();
                    }
                    handled = true;
                    break;
                case 10:
                    if (GameCanvas.selectedCommand.getLabel() == GameCanvas.texts[29]) {
                        GameCanvas.setState(7, true);
                    }
                    handled = true;
                    break;
                case 12:
                    if (GameCanvas.selectedCommand.getLabel() == GameCanvas.texts[29]) {
                        GameCanvas.goBack();
                    }
                    handled = true;
                    break;
                case 13:
                    if (GameCanvas.selectedCommand.getLabel() == GameCanvas.texts[28]) {
                        onDifficultyOption();
                    }
                    handled = true;
                    break;
                case 14:
                    if (GameCanvas.selectedCommand.getLabel() == GameCanvas.texts[28]) {
                        startLevel();
                    }
                    handled = true;
                    break;
                case 15:
                    if (GameCanvas.selectedCommand.getLabel() == GameCanvas.texts[31]) {
                        finishLevel();
                    }
                    handled = true;
                    break;
                case 17:
                    if (GameCanvas.selectedCommand.getLabel() == GameCanvas.texts[28]) {
                        onPauseOption();
                    }
                    handled = true;
                    break;
                case 18:
                    if (GameCanvas.selectedCommand.getLabel() == GameCanvas.texts[30]) {
                        finishGame();
                    }
                    handled = true;
                    break;
                case 19:
                    if (GameCanvas.selectedCommand.getLabel() == GameCanvas.texts[28]) {
                        onHelpOption();
                    }
                    handled = true;
                    break;
                case 20:
                    if (GameCanvas.selectedCommand.getLabel() == GameCanvas.texts[30]) {
                        GameCanvas.goToState(4);
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
            // Clearing the command and pending screen keeps a handled command from being acted on
            // again.
            if (handled) {
                GameCanvas.selectedCommand = null;
                GameCanvas.pendingScreen = null;
            }
        }
        return true;
    }

    public final void cleanup() {
        // Outside the loading and game screens only a pause request is recorded; during them the
        // pause menu opens.
        if (GameCanvas.currentScreen != 5 && GameCanvas.currentScreen != 4) {
            GameCanvas.pauseRequested = true;
            return;
        }
        GameCanvas.goToState(17);
    }

    public final void onPauseOption() {
        switch (GameCanvas.menuSelection) {
            // Item 0 resumes, 1 opens options, and 2 leaves through state -8 with return screen 7.
            case 0:
                GameCanvas.goBack();
                inGameOptions = false;
                return;
            case 1:
                GameCanvas.goToState(9);
                return;
            case 2:
                inGameOptions = false;
                super.returnScreen = 7;
                GameCanvas.goToState(-8);
                break;
            default:
                break;
        }
    }

    public final void onMainMenuOption() {
        switch (GameCanvas.menuSelection) {
            case 0:
                // With only level index 0 unlocked the level select is skipped and level 0 starts
                // at once.
                if (getMaxLevel() == 0) {
                    GameCanvas.menuSelection = 0;
                    startLevel();
                    return;
                }
                GameCanvas.goToState(14);
                return;
            case 1:
                GameCanvas.goToState(9);
                return;
            case 2:
                GameCanvas.goToState(12);
                return;
            case 3:
                GameCanvas.goToState(10);
                return;
            case 4:
                // Leaves through state -8 with return screen -9.
                super.returnScreen = -9;
                GameCanvas.goToState(-8);
                break;
            default:
                break;
        }
    }

    public final void onToggleOption() {
        // The in-game menu has no difficulty entry, so later options shift by one.
        if (inGameOptions && GameCanvas.menuSelection >= 2) {
            GameCanvas.menuSelection++;
        }
        switch (GameCanvas.menuSelection) {
            case 0:
                // Each toggle is saved at once and redrawn.
                soundEnabled = !soundEnabled;
                saveSettings();
                GameCanvas.setMuted(!soundEnabled);
                GameCanvas.redrawRequested = true;
                return;
            case 1:
                tutorialEnabled = !tutorialEnabled;
                saveSettings();
                GameCanvas.redrawRequested = true;
                return;
            case 2:
                GameCanvas.goToState(13);
                return;
            case 3:
                GameCanvas.goToState(8);
                return;
            case 4:
                GameCanvas.goToState(-3);
                return;
            case 5:
                GameCanvas.goBack();
                break;
            default:
                break;
        }
    }

    public final void onDifficultyOption() {
        switch (GameCanvas.menuSelection) {
            case 0:
            case 1:
            case 2:
                // Items 0, 1 and 2 map to the difficulty of the same number.
                difficulty = (byte) (GameCanvas.menuSelection == 1 ? 1 : GameCanvas.menuSelection == 2 ? 2 : 0);
                applyDifficulty(difficulty);
                saveSettings();
                // falls through
            case 3:
                GameCanvas.goBack();
                break;
            default:
                break;
        }
    }

    public final void startLevel() {
        // The last item is back, except that selection 0 always starts level index 0.
        if (GameCanvas.menuSelection != 0 && GameCanvas.menuSelection == GameCanvas.menuCount - 1) {
            GameCanvas.goBack();
            return;
        }
        level = GameCanvas.menuSelection;
        // A new game restarts lives, missiles, score and shot level; the chosen level comes from
        // the selection.
        lives = 3;
        missiles = 3;
        score = 0;
        nextBonusScore = difficulty == 0 ? 150000 : difficulty == 2 ? 600000 : 300000;
        shotLevel = 0;
        GameCanvas.setState(3, true);
    }

    public final void finishLevel() {
        // Rank is recomputed from the final score each time a level ends.
        rank = scoreToRank(score);
        if (lives > 0) {
            level++;
            // After level index 4 the ending screen follows; otherwise the next briefing shows.
            if (level >= 5) {
                GameCanvas.setState(18, true);
            } else {
                // All assets are freed, and loading for the next level begins from the loading
                // screen.
                updateAssets(0, false);
                GameCanvas.setState(3, true);
            }
            // Unlocks the new level and saves only when it is higher than any reached before.
            if (maxLevelReached < level) {
                maxLevelReached = level;
                saveSettings();
                return;
            }
        } else {
            // On game over a score above the tenth entry is inserted with the level as players see
            // it, index plus one, at most 5.
            if (score > highScores[9][2]) {
                addHighScore(score, level + 1 > 5 ? 5 : level + 1);
                GameCanvas.setState(10, true);
                return;
            }
            GameCanvas.setState(7, true);
        }
    }

    public final void finishGame() {
        rank = scoreToRank(score);
        // Reached from the ending screen, where level is already 5, so a qualifying score is
        // stored with level 5.
        if (score > highScores[9][2]) {
            addHighScore(score, level);
            GameCanvas.setState(10, true);
            return;
        }
        GameCanvas.setState(7, true);
    }

    public final void showControls(int scheme) {
        // Lists the scheme's fixed actions first, then slots 7 to 10 only when they are bound to a
        // nonzero mask.
        int[] keys = keyBindings[scheme];
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append("<al>").append(GameCanvas.texts[49].toUpperCase()).append(" :\n<ar>");
        appendKeyNames(GameCanvas.textBuffer, keys[2]);
        GameCanvas.textBuffer.append("\n\n<al>").append(GameCanvas.texts[52].toUpperCase()).append(" :\n<ar>");
        appendKeyNames(GameCanvas.textBuffer, keys[3]);
        GameCanvas.textBuffer.append("\n\n<al>").append(GameCanvas.texts[50].toUpperCase()).append(" :\n<ar>");
        appendKeyNames(GameCanvas.textBuffer, keys[0]);
        GameCanvas.textBuffer.append("\n\n<al>").append(GameCanvas.texts[51].toUpperCase()).append(" :\n<ar>");
        appendKeyNames(GameCanvas.textBuffer, keys[1]);
        GameCanvas.textBuffer.append("\n\n<al>").append(GameCanvas.texts[89].toUpperCase()).append(" :\n<ar>");
        appendKeyNames(GameCanvas.textBuffer, keys[4]);
        GameCanvas.textBuffer.append("\n\n<al>").append(GameCanvas.texts[90].toUpperCase()).append(" :\n<ar>");
        appendKeyNames(GameCanvas.textBuffer, keys[6]);
        GameCanvas.textBuffer.append("\n\n<al>").append(GameCanvas.texts[91].toUpperCase()).append(" :\n<ar>");
        appendKeyNames(GameCanvas.textBuffer, keys[5]);
        if (keys[7] != 0) {
            GameCanvas.textBuffer.append("\n\n<al>").append(GameCanvas.texts[56].toUpperCase()).append(" :\n<ar>");
            appendKeyNames(GameCanvas.textBuffer, keys[7]);
        }
        if (keys[8] != 0) {
            GameCanvas.textBuffer.append("\n\n<al>").append(GameCanvas.texts[57].toUpperCase()).append(" :\n<ar>");
            appendKeyNames(GameCanvas.textBuffer, keys[8]);
        }
        if (keys[9] != 0) {
            GameCanvas.textBuffer.append("\n\n<al>").append(GameCanvas.texts[58].toUpperCase()).append(" :\n<ar>");
            appendKeyNames(GameCanvas.textBuffer, keys[9]);
        }
        if (keys[10] != 0) {
            GameCanvas.textBuffer.append("\n\n<al>").append(GameCanvas.texts[59].toUpperCase()).append(" :\n<ar>");
            appendKeyNames(GameCanvas.textBuffer, keys[10]);
        }
        // The list fills the screen down to one and a quarter font heights from the bottom.
        int listTop = GameCanvas.screenHeight - font.getHeight() - font.getHeight() / 4;
        setScrollText(GameCanvas.textBuffer.toString(), font, GameCanvas.viewWidth - 2, listTop);
    }

    // Lists the names of all keys in the mask; negative text indices stand for digits.
    public final void appendKeyNames(StringBuffer sb, int keyMask) {
        boolean first = true;
        // Entries are joined with commas in table order; a row whose text index is -4 adds the
        // digit 3.
        for (int i = 0; i < 19; i++) {
            if ((keyMask & keyNames[i][0]) != 0) {
                if (!first) {
                    sb.append(", ");
                }
                if (keyNames[i][1] < 0) {
                    sb.append(-(keyNames[i][1] + 1));
                } else {
                    sb.append(GameCanvas.texts[keyNames[i][1]]);
                }
                first = false;
            }
        }
    }

    public final void selectControls() {
        // Only selections 0 to 12 change the scheme; either way the screen is left.
        if (GameCanvas.menuSelection >= 0 && GameCanvas.menuSelection < 13) {
            controlScheme = GameCanvas.menuSelection;
        }
        GameCanvas.goBack();
    }

    public final void onHelpOption() {
        switch (GameCanvas.menuSelection) {
            // Item 0 shows help, item 1 starts loading, and item 2 turns the tutorial off, saves,
            // then falls into item 1.
            case 0:
                GameCanvas.setState(20, true);
                return;
            case 2:
                tutorialEnabled = false;
                saveSettings();
                // falls through
            case 1:
                GameCanvas.setState(4, true);
                break;
            default:
                break;
        }
    }

    public static final void showResults() {
        // Clears pending keys before the results screen, which reads key presses to move on.
        GameCanvas.clearKeys();
        GameCanvas.setState(15, true);
    }
}
