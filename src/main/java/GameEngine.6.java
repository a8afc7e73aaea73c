/**
 * Runs a level's collision map and its scripted cinematic tracks. loadTileMap turns the engine's
 * tile ids for the current level into one flag byte per cell in compressedBuffer, which isFree,
 * isBlocked, renderLayer and drawPhysicsDebug all read. loadCinematicData walks one byte blob once
 * and records where each track starts. The start, stop and cancel methods later find a cinematic
 * by id, sum the track counts before it to get its first track, and reset the per-track parallel
 * arrays. switchStage wraps Engine playback and refuses requests that would interrupt something of
 * equal or lower priority. configBytes, mapData and decodedBytes must be set before their readers
 * run, and loadCinematicData must run before any track method.
 */
public final class GameEngine extends GameCanvas implements LayoutConstants, ScreenSize, Updatable
{    
           
    private static boolean stateFlag = false;

    private static boolean busy = false;
    private static boolean noDraw = false;
    static int[] slotDefaults = {200, -1, -1, -1, 200, 200};
    public static Model baseLayer, layerOne, glowSprite;
    private static byte[] configBytes;
    public static int currentLevel;
    private static byte[] mapData;
    private static int[] scratchBuffer = new int[30];

    /**
     * Only entries 5 and 8 are read here, each compared against currentLevel to single out one
     * level.
     */
    public static final int[] directionOrder = new int[]{0, 8, 6, 4, 1, 3, 5, 7, 2, 9, 10};

    private static String[] cheatLabels = new String[]{"Unlock All Level", "FLY", "GOLD", "Level Complete", "Show Actor Rect", "Show FPS & HEAP", "Show Enemys Action", "Show Phy", "Super attack No Limit"};

    private static int[] bonusTable;

    private static String statusText;

    private static boolean cursorMoved;

    private static boolean hasBonusB;

    private static int currentCinematic;

    private static byte[] compressedBuffer;
    /**
     * Holds mapData[currentLevel], the layer index passed to Engine.getTile and getTileFlags;
     * renderLayer also uses it to pick the Model: 1 selects layerOne, 2 selects glowSprite, and
     * any other value selects baseLayer.
     */
    private static byte lastCommandType;
    private static int cinematicCount;
    /**
     * Per-cinematic id and track count, in blob order; the tracks of cinematic c form one
     * contiguous run starting at the sum of tempBuffer[0..c-1].
     */
    private static short[] cinematicIds;
    private static byte[] tempBuffer;
    private static int backgroundCount;
    /**
     * Start offset of each track in byteBuffer, plus one extra final entry holding the blob's end,
     * so levelMap[t + 1] is always the end of track t.
     */
    private static short[] levelMap;
    private static byte[] byteBuffer;
    private static boolean[] backgroundActive;
    private static int[] frameCounters;
    private static byte[] trackType;
    /**
     * Per-track flag byte copied from the blob; startTrack sets or clears bit 0x02 and
     * clearCinematicFlags clears it, leaving the other bits alone.
     */
    private static byte[] bitBuffer;
    private static int[] layerB;
    private static int[] layerC;
    private static int[] trackEnd;
    private static int[] layerE;
    private static int[] colOffsets;
    private static Actor[] objects;
    private static Actor[] movers;
    private static int[] cachedRows;
    /**
     * activeTrackStart and activeTrackCount describe the run of tracks last chosen by
     * beginCinematic or stopCinematic; cancelCinematic stops exactly this run.
     */
    private static int activeTrackCount;
    private static int activeTrackStart;
    private static boolean dialogPending;
    private static boolean dialogActive;
    private static Actor activeEntity;
    private static int[] valueTable;
    private static int[][] tableGrid;
    public static boolean camPanActive;
    private static int cinematicTimer;
    private static byte[] decodedBytes;
    private static Engine mainEngine;
    private static Engine secondEngine;
    public static Actor playerEntity;



    /**
     * Ignores its argument and asks only whether Engine channel 0 is playing; any exception from
     * Engine counts as not playing.
     */
    private static boolean checkEngine(int a1)
    {
        try
        {
            return Engine.isPlaying(0);
        }
        catch (Exception e)
        {
        }
        return false;
    }

    private static void switchStage(int type, int cinematic, boolean flag)
    {
        // Negative ids never play, ids below 21 play only when cursorMoved is set, and ids of 21
        // and above only when hasBonusB is set. For example, id 22 with hasBonusB false returns at
        // the second check.
        if (cinematic < 0 || (!cursorMoved && cinematic < 21))
        {
            return;
        }
        if (!hasBonusB && cinematic >= 21)
        {
            return;
        }
        int category = getCategory(cinematic);
        try
        {
            // While channel 0 plays, a request goes through only when its category is strictly
            // lower than that of currentCinematic. If isPlaying throws, the trace is printed and
            // the new request is started anyway.
            if (Engine.isPlaying(0))
            {
                if (category >= getCategory(currentCinematic))
                {
                    return;
                }
                if (cinematic == currentCinematic)
                {
                    return;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The old playback is stopped before prepare. flag true passes 0 as the third argument and
        // false passes 1.
        Engine.stop();
        Engine.prepare(type, cinematic, flag ? 0 : 1, 100, category);

        Engine.start();
        // Recorded only after start, so the next request compares its priority against this one.
        currentCinematic = cinematic;
    }

    /**
     * Ignores a1 and always starts a2 with type 0 and flag false.
     */
    static void startStage(int a1, int a2)
    {
        switchStage(0, a2, false);
    }

    /**
     * Returns 0 only when isSuspended holds, channel 0's current id is 44 and it is still playing;
     * otherwise -1. The argument is not read and the loop runs once.
     */
    static int findExit(int a1)
    {
        if (isSuspended())
        {
            for (int i = 0; i < 1; i++)
            {
                if (44 == Engine.getCurrentId(0) && checkEngine(0))
                {
                    return 0;
                }
            }
        }
        return -1;
    }

    static void closeStage(int a1)
    {
        if (isSuspended())
        {
            Engine.stop();
        }
    }

    private static void startStage21()
    {
        switchStage(0, 21, false);
    }

    static void startStage22()
    {
        switchStage(0, 22, false);
    }

    /**
     * Behaves exactly like startStage22.
     */
    private static void restartStage()
    {
        switchStage(0, 22, false);
    }

    private static void setFlag3(boolean flag)
    {
        configBytes[3] = (byte) (flag ? 1 : 0);
    }

    /**
     * Only a stored byte of exactly 1 counts as on, so any other value in configBytes[3] is off;
     * playCue depends on this.
     */
    private static boolean isFlag3()
    {
        if (configBytes[3] == 1)
        {
            return true;
        }
        return false;
    }

    public static void playCue(int cue)
    {
        if (isFlag3())
        {
            GameCanvas.playSound(cue);
        }
    }

    private static void setFlag4(boolean flag)
    {
        configBytes[4] = (byte) (flag ? 1 : 0);
    }

    private static void loadTileMap()
    {
        int col = Engine.getMapWidth(0);
        int row = Engine.getMapHeight(0);
        saveBuffer = new byte[(row + 1) * (col + 1)];
        // Each cell reads its tile id from layer mapData[currentLevel]. Ids from 0 to 254 are
        // mapped through decodedBytes to a flag byte, and any other id gives 0. Cells are stored
        // row-major at y * col + x, the layout hasTileFlag and renderLayer index with.
        lastCommandType = mapData[currentLevel];
        for (int x = 0; x < col; ++x)
            for (int y = 0; y < row; ++y)
            {
                int tileId = Engine.getTile(lastCommandType, x, y);
                saveBuffer[y * col + x] = (tileId >= 0xff || tileId < 0x00) ? 0 : decodedBytes[tileId];
            }
        compressedBuffer = saveBuffer;
    }

    public static boolean isFree(int x, int y)
    {
        // Pixel coordinates become 16-pixel cells; x 40, y 70 gives cell (2, 4). A cell is free
        // when bit 0x08 is clear, and because that bit counts as set outside the map, off-map
        // points are never free.
        return !hasTileFlag(x >> 4, y >> 4, 0x08) ? true : false;
    }

    public static boolean isBlocked(int x, int y)
    {
        // Tests bit 0x02. That bit is not in the 0x0C off-map mask, so points outside the map are
        // never blocked.
        return hasTileFlag(x / 16, y / 16, 0x02);
    }

    private static boolean hasTileFlag(int x, int y, int flag)
    {
        // Division truncates toward zero, so pixels -1 to -15 map to cell 0 and read the first
        // column or row instead of taking the off-map branch.
        if (x >= 0 && y >= 0 && x < Engine.getMapWidth(0) && y < Engine.getMapHeight(0))
        {
            int index = x + Engine.getMapWidth(0) * y;
            return (compressedBuffer[index] & flag) != 0 ? true : false;
        }
        else
        {
            // outside the map only these flags count as set
            return (flag & 0x0C) != 0 ? true : false;
        }
    }

    /**
     * Draws the visible tiles whose collision byte has bit 0x01 set, since flag stays true. bounds
     * holds left, top, right and bottom in screen pixels, and the second parameter is not read.
     * Nothing is drawn while camPanActive is set on level directionOrder[5].
     */
    public static void renderLayer(int[] bounds, boolean unused)
    {
        int left = bounds[0], top = bounds[1], right = bounds[2], bottom = bounds[3];
        boolean flag = true;

        if (camPanActive && currentLevel == directionOrder[5])
            return;

        int posX = Engine.getCameraX(0);
        int posY = Engine.getCameraY(0);

        // tiles are 64 pixels wide; clamp the visible tile range to the map
        int startX = (left + posX) >> 6; if (0 > ((Engine.getMapWidth(0) - 1) < startX ? (Engine.getMapWidth(0) - 1) : startX)) startX = 0; else if ((Engine.getMapWidth(0) - 1) < startX) startX = Engine.getMapWidth(0) - 1;
        int startY = (top + posY) >> 6; if (0 > ((Engine.getMapHeight(0) - 1) < startY ? (Engine.getMapHeight(0) - 1) : startY)) startY = 0; else if ((Engine.getMapHeight(0) - 1) < startY) startY = Engine.getMapHeight(0) - 1;

        // Same clamp as the start values. With right 240 and camera x 200, endX is 440 >> 6 = 6,
        // reduced to width - 1 on a narrower map.
        int endX = (right + posX) >> 6; if (0 > ((Engine.getMapWidth(0) - 1) < endX ? (Engine.getMapWidth(0) - 1) : endX)) endX = 0; else if ((Engine.getMapWidth(0) - 1) < endX) endX = Engine.getMapWidth(0) - 1;
        int endY = (bottom + posY) >> 6; if (0 > ((Engine.getMapHeight(0) - 1) < endY ? (Engine.getMapHeight(0) - 1) : endY)) endY = 0; else if ((Engine.getMapHeight(0) - 1) < endY) endY = Engine.getMapHeight(0) - 1;

        Model baseSprite = baseLayer;
        if (lastCommandType == 1)
            baseSprite = layerOne;
        else if (lastCommandType == 2)
            baseSprite = glowSprite;

        int width = Engine.getMapWidth(0);

        for (int y = startY; y <= endY; ++y)
        {
            int index = y * width + startX;
            for (int x = startX; x <= endX; ++x)
            {
                // Bit 1 of the engine tile flags shifts the tile 16 pixels right and bit 2 shifts
                // it 16 pixels down; the flags are also passed on to drawTile.
                int offsetX = 0, offsetY = 0, flags = Engine.getTileFlags(lastCommandType, x, y);

                if ((flags & 1) != 0)
                    offsetX = 16;
                if ((flags & 2) != 0)
                    offsetY = 16;

                // Hitting this guard ends the whole draw, not just this tile.
                if (index > compressedBuffer.length)
                {
                    new StringBuffer().append("index out of bounds in repaint physics map! index: ").append(index).append("  map_phyData.length : ").append(compressedBuffer.length);
                    return;
                }
                else if (!flag || (compressedBuffer[index] & 0x01) != 0)
                {
                    // Exceptions from drawTile are swallowed so one bad tile does not abort the
                    // frame.
                    try
                    {
                        baseSprite.drawTile(GameCanvas.graphics, Engine.getTile(lastCommandType, x, y),
                                (x << 6) - posX + offsetX,
                                (y << 6) - posY + offsetY,
                                flags);
                    }
                    catch(Exception e)
                    {
                    }
                }
                // index advances once per column in step with x, so compressedBuffer[index] always
                // refers to cell (x, y).
                ++index;
            }
        }
    }

    /**
     * Overlays a 16-pixel grid on the screen. A non-zero cell is filled in a colour chosen by the
     * first bit found, checked in the order 0x08, 0x01, 0x02, through fillBuffer and
     * drawTiledRegion. Every cell gets a white outline.
     */
    private static void drawPhysicsDebug()
    {
        int x = Engine.getCameraX(0) >> 4;
        int y = Engine.getCameraY(0) >> 4;
        int width = Engine.getMapWidth(0);

        // Negative sub-cell offsets let the first cell start partly off-screen; a camera x of 37
        // gives 37 & 15 = 5, so specX starts at -5.
        int specX = -(Engine.getCameraX(0) & 15);
        int specY = -(Engine.getCameraY(0) & 15);
        for (; specX < GameCanvas.getScreenWidth() && x < Engine.getMapWidth(0); x++)
        {
            for (; specY < GameCanvas.getScreenHeight() && y < Engine.getMapHeight(0); y++)
            {
                if (compressedBuffer[y * width + x] != 0)
                {
                    if ((compressedBuffer[y * width + x] & 0x0008) != 0)
                        fillBuffer(0x80FF0000);
                    else if ((compressedBuffer[y * width + x] & 0x0001) != 0)
                        fillBuffer(0x80FFFF00);
                    else if ((compressedBuffer[y * width + x] & 0x0002) != 0)
                        fillBuffer(0x8000FFFF);

                    drawTiledRegion(specX, specY, 16, 16);
                }
                GameCanvas.graphics.setColor(0xFFFFFFFF);
                GameCanvas.graphics.drawRect(specX, specY, 16, 16);

                specY += 16;
            }
            specX += 16;
            // The inner loop consumes y and specY, so both are reset before the next column.
            y = Engine.getCameraY(0) >> 4;
            specY = -(Engine.getCameraY(0) & 15);
        }
    }

    private static byte[] saveBuffer;

    /**
     * Blob layout: byte 0 holds the cinematic count. Each cinematic then has a 2-byte
     * little-endian id and a track-count byte. Each track has a type byte and a
     * flag byte, two extra bytes for types 2 and 3, and a 2-byte little-endian entry count. Each
     * entry has two bytes, a command count and commands, each one opcode byte plus fixed
     * parameters. Only offsets are recorded; no command runs here.
     */
    private static void loadCinematicData(byte[] data)
    {
        backgroundCount = 0;
        // offset is a short, so every position used in the blob must stay below 32768.
        short offset = 1;
        cinematicIds = new short[cinematicCount = data[0] & 0xff];
        tempBuffer = new byte[cinematicCount];
        new StringBuffer().append("_nCinematicsCount=").append(cinematicCount);

        for (int i = 0; i < cinematicCount; i++)
        {
            // Little-endian: the bytes 0x05, 0x01 give 0x0105, which is 261.
            cinematicIds[i] = (short) (((data[offset + 1] & 0xff) << 8) | (data[offset++] & 0xff));
            offset++;
            tempBuffer[i] = data[offset++];
            backgroundCount += tempBuffer[i];
        }

        new StringBuffer().append("total tracks: ").append(backgroundCount);
        levelMap = new short[backgroundCount + 1];
        backgroundActive = new boolean[backgroundCount];
        frameCounters = new int[backgroundCount];
        trackType = new byte[backgroundCount];
        bitBuffer = new byte[backgroundCount];
        layerB = new int[backgroundCount];
        layerC = new int[backgroundCount];
        trackEnd = new int[backgroundCount];
        layerE = new int[backgroundCount];
        colOffsets = new int[backgroundCount];
        objects = new Actor[backgroundCount];
        movers = new Actor[backgroundCount];
        cachedRows = new int[backgroundCount];
        byteBuffer = data;
        int trackIndex = 0;

        for (int c = 0; c < cinematicCount; c++)
        {
            for (int t = 0; t < tempBuffer[c]; t++)
            {
                // Records the offset of the type byte; startTrack reads from this position.
                levelMap[trackIndex] = offset;
                byte type = data[offset++];
                trackType[trackIndex] = type;
                bitBuffer[trackIndex] = data[offset++];
                if (type == 2 || type == 3)
                {
                    offset += 2;
                }
                short count = (short) (((data[offset + 1] & 0xff) << 8) | (data[offset] & 0xff));
                offset += 2;
                for (int e = 0; e < count; e++)
                {
                    offset += 2;
                    byte trackCount = data[offset++];
                    for (int n = 0; n < trackCount; n++)
                    {
                        short cur = offset;
                        offset++;
                        // skip the command's parameter bytes
                        switch (data[cur])
                        {
                            case 22:
                            case 42:
                                offset += 1;
                                break;
                            case 25:
                            case 26:
                            case 32:
                            case 37:
                            case 53:
                            case 54:
                            case 62:
                            case 69:
                            case 70:
                            case 71:
                            case 73:
                            case 76:
                                offset += 2;
                                break;
                            case 11:
                            case 12:
                            case 21:
                            case 23:
                            case 24:
                            case 31:
                            case 34:
                            case 38:
                            case 41:
                            case 43:
                            case 44:
                            case 50:
                            case 51:
                            case 52:
                            case 56:
                            case 58:
                            case 64:
                            case 67:
                            case 74:
                            case 78:
                                offset += 4;
                                break;
                            case 13:
                                offset += 5;
                                break;
                            case 35:
                            case 39:
                            case 61:
                            case 65:
                            case 66:
                            case 68:
                            case 72:
                                offset += 6;
                                break;
                            case 36:
                            case 57:
                            case 59:
                            case 60:
                            case 63:
                            case 77:
                                offset += 8;
                                break;
                            case 55:
                            case 75:
                                offset += 10;
                                break;
                            // Opcodes not listed take no parameter bytes, so an opcode with
                            // parameters that is missing here would shift every later track
                            // offset. For example, opcode 13 consumes 6 bytes in total, itself
                            // plus 5.
                            default:
                                break;
                        }
                    }
                }
                trackIndex++;
            }
        }
        // Sentinel entry, so the last track's end can be read as levelMap[track + 1] like every
        // other track's.
        levelMap[backgroundCount] = offset;
    }

    /**
     * Stops the track first, so any previously bound actor gets trigger 23, then resets its
     * counters, with -1 for frameCounters and layerB, and sets trackEnd to the next track's start.
     * pos skips the type and flag bytes. A type 2 track reads its 2-byte actor id there, binds
     * that actor, and sends it trigger 22 when its type is 1, 2, 3, 5 or 6 or when it is a hazard.
     */
    private static void startTrack(int track, boolean flag)
    {
        new StringBuffer().append("Starting track ").append(track);
        stopTrack(track);
        backgroundActive[track] = true;
        frameCounters[track] = -1;
        layerB[track] = -1;
        trackEnd[track] = levelMap[track + 1];
        layerE[track] = 0;
        colOffsets[track] = 0;
        cachedRows[track] = 0;
        int pos = levelMap[track] + 2;
        switch (trackType[track])
        {
            case 2:
                short s1 = (short) (((byteBuffer[pos + 1] & 0xff) << 8) | (byteBuffer[pos] & 0xff));
                pos += 2;
                Actor actor = Actor.findById(s1);
                new StringBuffer().append("Getting actor = ").append(s1);
                if (actor != null)
                {
                    objects[track] = actor;
                    if (actor.type == 3 || actor.type == 1 || actor.type == 6
                            || actor.type == 5 || actor.type == 2 || Actor.isHazard(actor))
                    {
                        actor.onTrigger(22, -1);
                    }
                }
                break;
            case 3:
                movers[track] = Actor.findById((short) (((byteBuffer[pos + 1] & 0xff) << 8) | (byteBuffer[pos] & 0xff)));
                pos += 2;
                break;
        }
        // Skips two more bytes, the entry count for every track type, so layerC points at the
        // first entry.
        pos += 2;
        layerC[track] = pos;
        // 0xFD clears only bit 0x02 and keeps the blob's other flag bits.
        if (flag)
            bitBuffer[track] |= 0x02;
        else
            bitBuffer[track] &= 0xFD;
    }

    private static void stopTrack(int track)
    {
        int index = track;

        // Actors of type 2, 0x2B, 0x25 or 5 lose their animFrames when unbound.
        if (objects[index] != null && (objects[index].type == 2 || objects[index].type == 0x2B || objects[index].type == 0x25 || objects[index].type == 5))
        {
            if (objects[index].animFrames != null) {
                objects[index].animFrames = null;
            }
        }

        backgroundActive[track] = false;
        Actor actor;
        // Trigger 23 is skipped for a type 6 actor whose stats[0x1D] is 1, and for type 6 actors
        // with id 666 or 667 on level directionOrder[8].
        if ((actor = objects[track]) != null && (actor.type != 6 || actor.stats[0x1D] != 1)
                && (actor.type != 6 || currentLevel != directionOrder[8] || (actor.id != 666 && actor.id != 667)))
        {
            actor.onTrigger(23, -1);
        }
        objects[track] = null;
        movers[track] = null;
    }

    /**
     * action 0 stops each track fully, 1 pauses it and 2 resumes it; any other value changes no
     * track but still sets the active run and returns true. Returns false only when the id is
     * unknown.
     */
    private static boolean stopCinematic(int id, int action)
    {
        for (int c = 0; c < cinematicCount; c++)
        {
            if (cinematicIds[c] == id)
            {
                int mode = action;
                int index = c;
                int first = 0;
                for (int n = 0; n < index; n++)
                    first += tempBuffer[n];
                activeTrackStart = first;
                activeTrackCount = tempBuffer[index];
                for (int n = 0; n < activeTrackCount; n++)
                {
                    switch (mode)
                    {
                        case 0:
                            stopTrack(activeTrackStart + n);
                            break;

                        case 1:
                            backgroundActive[activeTrackStart + n] = false;
                            break;

                        case 2:
                            backgroundActive[activeTrackStart + n] = true;
                            break;
                    }
                }
                new StringBuffer().append("Stop Cinematic Track ").append(c);
                return true;
            }
        }
        return false;
    }

    /**
     * Clears bit 0x02 on every track of the cinematic; returns false if the id is unknown.
     */
    private static boolean clearCinematicFlags(int cinematicId)
    {
        for (int c = 0; c < cinematicCount; c++)
        {
            if (cinematicIds[c] == cinematicId)
            {
                int index = c;
                int first = 0;

                for (int n = 0; n < index; n++)
                    first += tempBuffer[n];

                for (int n = 0; n < tempBuffer[index]; n++)
                    bitBuffer[first + n] &= 0xFD;
                return true;
            }
        }
        return false;
    }

    private static boolean startCinematic(int id, boolean dialog)
    {
        // dialogPending and the setLevel call happen before the id lookup, so they take effect
        // even when the id is not found.
        dialogPending = dialog;
        if (dialog)
            setLevel(-2, 5, false);
        for (int c = 0; c < cinematicCount; c++)
            if (cinematicIds[c] == id)
            {
                new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(id);
                beginCinematic(c);
                return true;
            }
        new StringBuffer().append("Fail to Start Cinematic  : ").append(id);
        return false;
    }

    private static void beginCinematic(int index)
    {
        // Clears targetId and lastEvent on every actor in unitLists[1] so none keeps state from
        // before the cinematic.
        for (Actor actor = Actor.unitLists[1]; actor != null; actor = actor.next)
        {
            actor.targetId = -1;
            actor.lastEvent = 0;
        }

        setScene(2);
        cinematicTimer++;
        new StringBuffer().append("Set Game State to Cinematic ").append(cinematicTimer);
        activeEntity = null;

        if (playerEntity != null)
        {
            int exitIndex;
            // findExit returns 0 only while stage 44 is playing; any exception from closing it is
            // swallowed so the cinematic still starts.
            if ((exitIndex = findExit(44)) != -1)
            {
                try
                {
                    closeStage(exitIndex);
                }
                catch (Exception e)
                {
                }
            }

            // The player is frozen, released from any grab and detached from its child unit before
            // the tracks start.
            playerEntity.frozen = true;
            if (playerEntity.target != null)
            {
                playerEntity.setType(0);
                playerEntity.releaseGrab();
            }
            if (playerEntity.childUnit != null)
            {
                playerEntity.childUnit.unlink();
                playerEntity.childUnit = null;
            }
        }

        int first = 0;
        for (int c = 0; c < index; c++)
            first += tempBuffer[c];

        activeTrackStart = first;
        activeTrackCount = tempBuffer[index];
        for (int t = 0; t < activeTrackCount; t++)
            startTrack(activeTrackStart + t, false);
        dialogActive = false;
    }

    /**
     * Unknown ids are silently ignored. The scene and the active run are left unchanged, so
     * cancelCinematic does not stop tracks started here.
     */
    private static void startBackground(int id, boolean flag)
    {
        new StringBuffer().append("_nCinematicsCount = ").append(cinematicCount);
        for (int c = 0; c < cinematicCount; c++)
            if (cinematicIds[c] == id)
            {
                new StringBuffer().append("StartBackGroundCinematicID ").append(id);
                startCinematicTracks(c, flag);
                return;
            }
    }

    private static void startCinematicTracks(int idx, boolean flag)
    {
        int first = 0;
        for (int c = 0; c < idx; c++)
            first += tempBuffer[c];
        new StringBuffer().append("Num of tracks in : ").append(idx).append(" = ").append(tempBuffer[idx]);
        for (int t = 0; t < tempBuffer[idx]; t++)
            startTrack(first + t, flag);
    }

    /**
     * Needs a non-null playerEntity. Stops only the active run, then switches to scene 3.
     */
    private static void cancelCinematic()
    {
        playerEntity.onTrigger(23, -1);
        for (int t = 0; t < activeTrackCount; t++)
            stopTrack(activeTrackStart + t);
        dialogActive = false;
        setScene(3);
    }

}
