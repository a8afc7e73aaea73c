/*
 * Holds a game canvas's shared static state. It draws scrolling menu lists and speech bubbles,
 * packs player counters into a 50-byte persistent record, gates sound playback by volume bits and
 * priority, answers tile collision queries, and parses a binary cinematic script into per-track
 * tables. loadCinematics must run before startTrack, stopTrack or stopCinematic, because it sizes
 * the per-track arrays and records each track's byte offset, which startTrack then reads. Save
 * handling needs coinIds to be set first, and the sound helpers read the volume byte from
 * saveData, so loadSave or resetSave must run before them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so all instances of this Canvas share one set of game state.
 */
public final class Game extends Canvas implements GameConstants, Runnable {
    public static Actor2 activeZone;
    public static int screenState;
    private long frameTime2;
    private static int[][] gridTable;
    private static Level activeSprite;
    private static Level cursorSprite;
    /**
     * Each menu entry packs a string id in its low 28 bits and uses the top bit as a marker that
     * switches the entry to palette 1 in drawMenuItems.
     */
    private static int[] cinematicOffsets;
    private static int selectedSlot;
    private static int scrollOffset2;
    /**
     * Number of menu entries; drawMenuItems wraps row indexes modulo this value.
     */
    private static int slotCount;
    private static int cameraY;
    private static int dialogState;
    private static int bonusCount;
    private static int bubbleWidth;
    private static int difficulty;
    private static int comboTarget;
    private static int comboCount;
    private static int[] frameTable;
    private static int[] levelOffsets;
    private static int[] hiddenItems;
    private static int[] animIds;
    private static int[] bonusValues;
    private static int[] bossIds;
    private static int[] itemIds;
    private static int[] helpItems;
    private static int[] coinIds;
    private static int bubbleMode;
    private static int bubbleIndex;
    private static String currentText;
    private static int dialogChoice;
    private static boolean bossAlive;
    private static int scrollOffset;
    private static int savedAnimState;
    private static int currentIndex;
    private static int[] enemyDelays;
    private static int cinematicCount;
    private static short[] cinematicIds;
    /**
     * Track count of each cinematic, parallel to cinematicIds; summing the earlier counts gives a
     * cinematic's first track index.
     */
    private static byte[] byteTable;
    /**
     * Total track count across all cinematics, set by loadCinematics and used to size every
     * per-track array.
     */
    private static int frameCounter;
    /**
     * Byte offset of each track's header in byteBuffer, plus one extra entry for the end of the
     * last track, so entry t + 1 always ends track t.
     */
    private static short[] shortBuffer;
    private static byte[] byteBuffer;
    private static boolean[] trackActive;
    private static int[] indexTable;
    private static byte[] dataBytes;
    private static byte[] trackFlags;
    private static int[] animFrames;
    private static int[] colTable;
    private static int[] pathTable;
    private static int[] angleTable;
    private static int[] speedTable;
    private static Actor2[] actors;
    private static Actor2[] actorsB;
    private static int activeTrackCount;
    private static int activeTrackStart;
    public static boolean soundMuted;
    public static Level[] sprites;
    /**
     * Per-tile flag bits, indexed by a tile id read from layer 1 and tested by hasTileFlag.
     */
    private static byte[] decodedNibbles;
    private static Behavior animator;
    public static int killCount;
    private static int hitCount;
    private static int missCount;
    public static int cheatMultiplier;
    public static String appName;
    private static int coins;
    private static int energy;
    private static int ammo;
    private static int keys;
    private static boolean bubbleShown;
    /**
     * Persistent 50-byte record: byte 0 is an id checked against coinIds, byte 1 holds sound bits,
     * bytes 20 to 35 hold four big-endian counters, byte 36 holds lives and byte 49 the mute flag.
     */
    private static byte[] saveData;
    public static Graphics screenGraphics = null;

    /**
     * Draws the visible menu rows. Each row's box comes from the animator's current frame module
     * rectangles, offset by 120,160. The selected row is the one where row + scrollOffset2 equals
     * selectedSlot.
     */
    private static void drawMenuItems(Graphics graphics, int slot) {
        int gap = 3;
        int startSlot = slot;
        int counter = 0;
        Graphics gfx = graphics;
        // If slotCount or cameraY is zero or below, no rows are drawn.
        for (int row = 0; row < (slotCount < cameraY ? slotCount : cameraY); row++) {
            int index;
            // Rows wrap around the list: with slotCount 5, scrollOffset2 3 and row 4, the index is
            // 7 % 5 = 2. A negative sum gives a negative remainder in Java, and that row is
            // skipped.
            if ((index = (scrollOffset2 + row) % slotCount) >= 0) {
                int[] rect = new int[4];
                // The module number equals the row, so the frame must hold at least as many
                // modules as there are visible rows.
                animator.getSprite().getModuleRect(animator.getAnimation(), animator.getFrame(), row, rect, 0);
                int code;
                // Only the low 28 bits select the string; the top bits are flags.
                String name = getStringAt(code = cinematicOffsets[index] & 0xfffffff);
                sprites[2].prepareText(name.toUpperCase());
                int lineWidth = Level.getTextWidth();
                // Entries with the top bit set use palette 1 and never get the selection
                // highlight.
                if ((cinematicOffsets[index] & 0x80000000) == Integer.MIN_VALUE) {
                    sprites[2].setPalette(1);
                } else if (row + scrollOffset2 == selectedSlot) {
                    // Records the selected line's width plus its box width, clamped at zero.
                    if ((bonusCount = lineWidth + rect[2]) < 0) {
                        bonusCount = 0;
                    }
                    sprites[2].setPalette(0);
                    // On screen state 6, the entry whose value matches the active device option
                    // (49 or 130) gets a filled box drawn over a frame one pixel taller on each
                    // side.
                    if (screenState == 6 && (DeviceInfo.isPrimaryOption() && cinematicOffsets[index] == 49 || DeviceInfo.isSecondaryOption() && 130 == cinematicOffsets[index])) {
                        drawFilledRect(gfx, 120 + rect[0], 160 + rect[1] - 1, rect[2], rect[3] + 2, 16777215);
                        drawFilledRect(gfx, 120 + rect[0], 160 + rect[1], rect[2], rect[3], 6242303);
                    } else if (screenState != 8 && screenState != 10 && screenState != 11 && screenState != 9 && screenState != 12) {
                        screenGraphics.setColor(6242303);
                        fillArcShape(gfx, 120 + rect[0], 160 + (rect[3] + 2 * rect[1]) / 2 - rect[2] / 2, rect[2], rect[2], 0, 360);
                    } else {
                        sprites[14].drawFrame(gfx, 23, 120, 160 + rect[1] + rect[3] / 2, 0);
                    }
                } else {
                    if (screenState == 6 && (DeviceInfo.isPrimaryOption() && cinematicOffsets[index] == 49 || DeviceInfo.isSecondaryOption() && 130 == cinematicOffsets[index])) {
                        drawFilledRect(gfx, 120 + rect[0], 160 + rect[1] - 1, rect[2], rect[3] + 2, 16777215);
                        drawFilledRect(gfx, 120 + rect[0], 160 + rect[1], rect[2], rect[3], 0);
                    }
                    sprites[2].setPalette(0);
                }
                // Entries 49 and 130 always end on palette 1, overriding the palette chosen above.
                if (cinematicOffsets[index] == 49 || 130 == cinematicOffsets[index]) {
                    sprites[2].setPalette(1);
                }
                // Clips text to the row's box so shifted text cannot spill into neighbouring rows;
                // the clip is reset to the full 240 by 320 area after drawing.
                setClipBounds(gfx, 120 + rect[0], 160 + rect[1], rect[2], rect[3]);
                // On the selected row, x moves left by bubbleWidth minus the box width; other rows
                // start at the box's left edge.
                if (lineWidth >= rect[2]) {
                    // text wider than its slot scrolls on the selected row
                    sprites[2].drawString(gfx, name.toUpperCase(), 120 + rect[0] - (row + scrollOffset2 == selectedSlot ? bubbleWidth - rect[2] : 0), 
                                160 + (rect[3] + 2 * rect[1] + 1) / 2, 6);
                } else {
                    // Text that fits is centred in its box.
                    sprites[2].drawString(gfx, name.toUpperCase(), 120 + (rect[2] + 2 * rect[0]) / 2, 160 + rect[1] + rect[3] / 2 + 1, 3);
                }
                setClipBounds(gfx, 0, 0, 240, 320);
            }
        }
    }

    /**
     * Draws a speech bubble for the string with this id. It measures the text, wraps it at 168
     * pixels when wider, pages it by difficulty lines, shifts the box to stay on screen, then
     * draws the box, the tail and the text. Any exception inside, including division by a zero
     * difficulty, is caught and the bubble stays unfinished.
     */
    private static void drawBubble(int id, int row, int centerX, int baseY) {
        int textId = id;
        String text = getStringAt(id);
        String wrapped = "";
        int offsetX = 0;
        try {
            sprites[3].setPalette(Actor2.textMode <= 0 ? 2 : 0);
            sprites[3].prepareText(text);
            int width = Level.getTextWidth() + 6;
            int height = Level.getTextHeight() + 6;
            // Narrow text keeps a 64-pixel minimum box; the 6 added above is a margin around the
            // measured text.
            if (width < 64) {
                width = 64;
                wrapped = text;
            } else if (width > 168) {
                wrapped = sprites[3].wrapText(text.trim(), 168);
                sprites[3].prepareText(wrapped);
                width = Level.getTextWidth() + 6;
                height = Level.getTextHeight() + 6;
            }
            if (wrapped == "") {
                wrapped = text;
            }
            short[] widths;
            // comboTarget is widths[0] divided by difficulty, rounded up: 5 with difficulty 2
            // gives (5 + 1) / 2 = 3. Above one page, the box height holds exactly difficulty lines
            // plus the margin.
            if ((comboTarget = ((widths = sprites[3].splitLines(wrapped.trim(), width - 4, -1))[0] + difficulty - 1) / difficulty) > 1) {
                height = difficulty * (sprites[3].getLineHeight() + sprites[3].getLineSpacing()) + 6;
            }
            // keep the bubble inside the screen horizontally
            if (centerX - (width >> 1) <= 0) {
                // A box at centerX 20 with width 80 starts at -20, so offsetX becomes 21 and the
                // left edge lands at 1.
                offsetX = -(centerX - (width >> 1)) + 1;
            }
            // On the right, the edge is pulled 5 pixels inside 235: centerX 220 with width 80 ends
            // at 260, giving offsetX -30. When both edges overflow, this right-side value wins.
            if (centerX + (width >> 1) >= 235) {
                offsetX = 235 - (centerX + (width >> 1)) - 5;
            }
            // The rounded box and tail are drawn only when Actor2.textMode is zero or less;
            // otherwise the text is drawn alone at a fixed position.
            if (Actor2.textMode <= 0) {
                int boxH = height;
                int boxW = width + 2;
                // The box sits 40 pixels above baseY and grows upward with its height.
                int boxY = baseY - height - 40;
                int boxX = centerX - (width >> 1) + offsetX;
                screenGraphics.setColor(16777215);
                screenGraphics.fillRoundRect(boxX, boxY, boxW, boxH, 16, 16);
                screenGraphics.setColor(8816262);
                screenGraphics.drawRoundRect(boxX, boxY, boxW, boxH, 16, 16);
            }
            int flag = 0;
            int bubbleX = centerX;
            int clampX = centerX;
            // Row 1 moves the tail reference 28 pixels left and passes flag 1 to the tail frame;
            // clampX then keeps the tail between 6 and a right limit.
            if (row == 1) {
                bubbleX -= 28;
                flag = 1;
            }
            if (bubbleX < 6) {
                clampX = centerX + (-bubbleX + 6);
            }
            // For row 0 the right limit is 234 - 28 = 206; for row 1 it is 234.
            if (centerX + (1 - row) * 28 > 234) {
                clampX = 234 - (1 - row) * 28;
            }
            if (Actor2.textMode <= 0) {
                sprites[5].drawFrame(screenGraphics, 0, clampX - 3, baseY - 40, flag);
            }
            if (wrapped == "") {
                wrapped = text;
            }
            // With textMode above zero, the text is drawn as one page centred at 120,150 and
            // comboTarget is forced to 1.
            if (Actor2.textMode > 0) {
                comboTarget = 1;
                sprites[3].drawText(screenGraphics, wrapped, widths, 120, 150, comboCount * 3, -1, 3);
            } else {
                sprites[3].drawText(screenGraphics, wrapped, widths, centerX + offsetX + 2, baseY - (height >> 1) - 40, comboCount * 3, difficulty, 3);
            }
            sprites[3].setPalette(0);
        } catch (Exception exception) {
            new StringBuffer().append("Bubble Draw Failed ").append(exception);
        }
    }

    /**
     * Maps key code 50 to 5 and returns every other code unchanged.
     */
    private static int normalizeKey(int key) {
        if (key == 50) {
            key = 5;
        }
        return key;
    }

    /**
     * Shows free text as a dialog bubble. It wraps the text to 193 pixels, stores the wrapped text
     * in appName and its height in scrollOffset, and restarts the animator for the current dialog
     * state. bubbleIndex -1 marks text that did not come from the string table.
     */
    private static void showBubble(String text) {
        bubbleMode = 0;
        bubbleIndex = -1;
        currentText = text;
        appName = sprites[2].wrapText(currentText, 193);
        sprites[2].prepareText(appName);
        scrollOffset = Level.getTextHeight();
        // State 2 replays animation 10. State 5 plays animation 2 and moves to state 2, so a later
        // call behaves like one made from state 2.
        switch (dialogState) {
            case 2: // '\002'
                animator.setAnimation(10, 1);
                break;

            case 5: // '\005'
                animator.setAnimation(2, 1);
                dialogState = 2;
                break;

            default:
                break;
        }
        bubbleShown = true;
        return;
    }

    /**
     * Uses the same layout as showBubble, but the text comes from string id index. bubbleMode
     * becomes 1, bossAlive is set, and dialogChoice and savedAnimState restart at zero.
     */
    private static void showActorBubble(int index, int mode, boolean flag) {
        bubbleMode = 1;
        bossAlive = true;
        bubbleIndex = index;
        int actorId = index;
        currentText = getStringAt(index);
        dialogChoice = 0;
        savedAnimState = 0;
        appName = sprites[2].wrapText(currentText, 193);
        sprites[2].prepareText(appName);
        scrollOffset = Level.getTextHeight();
        switch (dialogState) {
            case 2: // '\002'
                animator.setAnimation(10, 1);
                break;

            case 5: // '\005'
                animator.setAnimation(2, 1);
                dialogState = 2;
                break;

            default:
                break;
        }
        bubbleShown = true;
    }

    /**
     * Replaces the first '%' and the two characters after it with value, so "HP %dd left" with "5"
     * gives "HP 5 left". Text without '%' comes back unchanged; a '%' fewer than three characters
     * from the end makes substring throw.
     */
    public static String replaceFormat(String text, String value)
    {
        int pos;
        if ((pos = text.indexOf('%')) < 0) {
            return text;
        }
        return (new StringBuffer()).append(text.substring(0, pos)).append(value).append(text.substring(pos + 3)).toString();
    }

    /**
     * Lets package callers look up a string by id through getStringAt.
     */
    static String textForId(int id)
    {
        return getStringAt(id);
    }

    /**
     * Maps an action code to one or more held inputs checked through isHeld; unknown codes give
     * false. Codes 2 and 4112 fall through to a final check of input 7, so 2 is down only when 7
     * is held, and 4112 when 3, 10 or 7 is held. Codes 1028, 2304 and 8256 are down when either of
     * their two inputs is held.
     */
    public static boolean isKeyDown(int key)
    {
        boolean pressed = false;
        switch(key)
        {
        case 2: // '\002'
            break;

        case 8: // '\b'
            if(isHeld(9))
                pressed = true;
            return pressed;

        case 128: 
            if(isHeld(13))
                pressed = true;
            return pressed;

        case 512: 
            if(isHeld(15))
                pressed = true;
            return pressed;

        case 1028: 
            if(!isHeld(1) && !isHeld(8))
                return pressed;
            return true;

        case 2304: 
            if(!isHeld(2) && !isHeld(14))
                return pressed;
            return true;

        case 4112: 
            if(isHeld(3) || isHeld(10))
                pressed = true;
            break;

        case 8256: 
            if(!isHeld(4) && !isHeld(12))
                return pressed;
            return true;

        default:
            return pressed;
        }
        if(isHeld(7))
            pressed = true;
        return pressed;
    }

    /**
     * Builds a fresh 50-byte record and zeroes every counter, storing three lives both in byte 36
     * and in Actor2.lives. coinIds must already hold at least one entry, since byte 0 takes
     * coinIds[0]. Nothing is stored until writeSave runs.
     */
    private static void resetSave()
    {
        saveData = new byte[50];
        saveData[7] = 1;
        saveData[6] = 0;
        saveData[9] = 0;
        saveData[0] = (byte)coinIds[0];
        saveData[38] = 0;
        saveData[44] = 0;
        saveData[40] = 0;
        saveData[49] = 0;
        soundMuted = false;
        coins = 0;
        killCount = 0;
        energy = 0;
        hitCount = 0;
        ammo = 0;
        missCount = 0;
        saveData[36] = 3;
        Actor2.lives = 3;
        keys = 0;
        Actor2.score = 0;
        missCount = 0;
        saveData[37] = 0;
    }

    /**
     * Packs the four counters and the mute flag into saveData, then stores the whole array under
     * the fixed record name through writeRecord. Any exception is swallowed, so callers get no
     * sign of a failed write.
     */
    private static void writeSave()
    {
        try
        {
            // counters are stored big-endian in bytes 20..35
            saveData[20] = (byte)(coins >> 24);
            // coins 300 is stored as 0, 0, 1, 44. The top byte uses >> and the rest use >>>, which
            // yield the same bytes once cast.
            saveData[21] = (byte)(coins >>> 16);
            saveData[22] = (byte)(coins >>> 8);
            saveData[23] = (byte)coins;
            saveData[24] = (byte)(energy >> 24);
            saveData[25] = (byte)(energy >>> 16);
            saveData[26] = (byte)(energy >>> 8);
            saveData[27] = (byte)energy;
            saveData[28] = (byte)(ammo >> 24);
            saveData[29] = (byte)(ammo >>> 16);
            saveData[30] = (byte)(ammo >>> 8);
            saveData[31] = (byte)ammo;
            saveData[32] = (byte)(keys >> 24);
            saveData[33] = (byte)(keys >>> 16);
            saveData[34] = (byte)(keys >>> 8);
            saveData[35] = (byte)keys;
            // Byte 49 is 1 when muted and 0 otherwise; loadSave treats only 1 as muted.
            if(soundMuted)
                saveData[49] = 1;
            else
                saveData[49] = 0;
            String extra = "";
            byte[] extraBytes = null;
            if(!"".equals(extra) && extra != null)
                extraBytes = extra.getBytes();
            writeRecord("Spidey5", saveData, 0, saveData.length, extraBytes);
        }
        catch(Exception exception) { }
    }

    /**
     * Reads the record back, or builds and stores a fresh one when none exists. Each counter is
     * rebuilt from its big-endian bytes, masked with 0xff so negative bytes do not sign-extend,
     * and also copied into killCount, hitCount, missCount and cheatMultiplier.
     */
    private static void loadSave()
    {
        if((saveData = loadRecord("Spidey5")) == null)
        {
            resetSave();
            writeSave();
        } else
        {
            coins = (saveData[20] & 0xff) << 24 | (saveData[21] & 0xff) << 16 | (saveData[22] & 0xff) << 8 | saveData[23] & 0xff;
            killCount = coins;
            energy = (saveData[24] & 0xff) << 24 | (saveData[25] & 0xff) << 16 | (saveData[26] & 0xff) << 8 | saveData[27] & 0xff;
            hitCount = energy;
            ammo = (saveData[28] & 0xff) << 24 | (saveData[29] & 0xff) << 16 | (saveData[30] & 0xff) << 8 | saveData[31] & 0xff;
            missCount = ammo;
            cheatMultiplier = keys = (saveData[32] & 0xff) << 24 | (saveData[33] & 0xff) << 16 | (saveData[34] & 0xff) << 8 | saveData[35] & 0xff;
            Actor2.lives = saveData[36];
            soundMuted = saveData[49] == 1;
            // Byte 37 is cleared in memory on every load.
            saveData[37] = 0;
        }
        // If byte 0 matches no entry in coinIds, it falls back to coinIds[0], the same default
        // resetSave uses.
        int found = 0;
        for(int index = 0; index < coinIds.length; index++)
            if(coinIds[index] == saveData[0])
            {
                found = 1;
                break;
            }

        if(found == 0)
            saveData[0] = (byte)coinIds[0];
    }

    /**
     * Resets all progress but keeps bytes 0 to 5, which include the chosen id in byte 0 and the
     * sound bits in byte 1. It then writes and reloads so counters, lives and mute match the new
     * record. An exception at any step is swallowed.
     */
    private static void reloadSave()
    {
        try
        {
            byte backup[] = new byte[6];
            for(int i = 0; i < 6; i++)
                backup[i] = saveData[i];

            resetSave();
            for(int i = 0; i < 6; i++)
                saveData[i] = backup[i];

            writeSave();
            loadSave();
        }
        catch(Exception exception) { }
    }

    /**
     * Sets the palette on font sprite 3 before drawing, and that palette stays set after the call.
     */
    private static void drawLabel(int id, int palette, String text, int x1, int y1, int color)
    {
        sprites[3].setPalette(palette);
        sprites[3].drawString(screenGraphics, text, x1, y1, color);
    }

    /**
     * Byte 1 doubles as sound flags: selectItem reads bit 0 for sounds 0 to 7 and bit 1 for sounds
     * 8 and above, and isVolumeOn treats any value above zero as on. A volume above 127 casts to a
     * negative byte and reads as off.
     */
    private static void setVolume(int volume)
    {
        saveData[1] = (byte)volume;
    }

    private static boolean isVolumeOn()
    {
        if(saveData[1] > 0)
            return true;
        else
            return false;
    }

    /**
     * Starts sound index on channel 0 unless something blocks it. While channel 0 plays, a current
     * index below 8 is never interrupted; otherwise the new sound must have a smaller enemyDelays
     * value than the current one. For example, current 10 with value 5 is replaced by 12 with
     * value 3, but not by 12 with value 5. A negative index is ignored.
     */
    static void selectItem(int menu, int index, boolean force)
    {
        if(index < 0)
            return;
        if(isUnlocked(0) && currentIndex < 8)
            return;
        if(isUnlocked(0) && enemyDelays[index] >= enemyDelays[currentIndex])
            return;
        if((saveData[1] & 1) == 1 && index < 8 || (saveData[1] & 2) == 2 && index >= 8)
        {
            Behavior.playSound(0, index, 1, 100, 100);
            currentIndex = index;
        }
    }

    /**
     * Reports whether channel index is playing; any exception reads as false, so callers treat the
     * channel as idle.
     */
    private static boolean isUnlocked(int index)
    {
        try
        {
            return Behavior.isSoundPlaying(index);
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Ignores the channel argument and acts on channel 0, and only while the volume byte is above
     * zero.
     */
    static void updateAudio(int channel)
    {
        if(isVolumeOn())
            Behavior.updateSound(0);
    }

    /**
     * Like updateAudio, this always targets channel 0 and does nothing while the volume byte is
     * zero or below.
     */
    private static void stopAudio(int channel)
    {
        if(isVolumeOn())
            Behavior.stopSound(0);
    }

    /**
     * Indexes 21 and 8 both belong to the upper group, so they play only when bit 1 of the volume
     * byte is set.
     */
    private static void selectRecentItem()
    {
        selectItem(0, 21, false);
    }

    private static void selectAltItem()
    {
        selectItem(0, 8, false);
    }

    private static void flushAudio()
    {
        Behavior.flushSounds();
    }

    /**
     * Converts pixels to 16-pixel tiles. Java division truncates toward zero, so x from -15 to -1
     * still maps to tile 0 instead of falling off the map; only -16 and below are outside.
     */
    public static boolean isOpenTile(int x1, int y1)
    {
        if(!hasTileFlag(x1 / 16, y1 / 16, 8))
            return true;
        return false;
    }

    /**
     * Tests flag 2. Off the map this is always false, because only flags sharing a bit with 12
     * report true there.
     */
    public static boolean isHitTile(int x1, int y1)
    {
        return hasTileFlag(x1 / 16, y1 / 16, 2);
    }

    /**
     * Answers a tile flag query from layer 1. Off the map, flags sharing a bit with 12 are true,
     * so flag 8 makes isOpenTile false at the edges. Tile ids of 255 or more report true only for
     * flag 0; smaller ids are tested against decodedNibbles.
     */
    private static boolean hasTileFlag(int tileX, int tileY, int flag)
    {
        if(tileX < 0 || tileY < 0 || tileX >= Behavior.getLayerWidth(1) || tileY >= Behavior.getLayerHeight(1))
        {
            if((12 & flag) != 0)
                return true;
            else
                return false;
        }
        int tile;
        if((tile = Behavior.getTile(1, tileX, tileY)) >= 255)
        {
            if(flag == 0)
                return true;
            else
                return false;
        }
        if((decodedNibbles[tile] & flag) != 0)
            return true;
        else
            return false;
    }

    /**
     * Parses a cinematic script once into per-track tables without running it. The header is a
     * count byte, then a little-endian 16-bit id and a track count byte for each cinematic. Tracks
     * follow in order: a type byte, a flags byte, two more bytes for types 2 and 3, and a
     * little-endian event count. Each event then has two bytes, an op count byte, and ops of one
     * command byte plus a fixed number of argument bytes.
     */
    private static void loadCinematics(byte[] data)
    {
        frameCounter = 0;
        short pos = 1;
        // A count byte of 0 leaves every table empty.
        cinematicIds = new short[cinematicCount = data[0] & 0xff];
        byteTable = new byte[cinematicCount];
        (new StringBuffer()).append("_nCinematicsCount=").append(cinematicCount);
        for(int t = 0; t < cinematicCount; t++)
        {
            // Bytes 5, 0 give id 5, because the low byte comes first.
            cinematicIds[t] = (short)((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
            short next = (short)(pos + 2);
            byte counts[] = byteTable;
            pos = (short)(next + 1);
            counts[t] = data[next];
            // Summing track counts gives every cinematic's tracks consecutive indexes.
            frameCounter += byteTable[t];
        }

        (new StringBuffer()).append("total tracks: ").append(frameCounter);
        shortBuffer = new short[frameCounter + 1];
        trackActive = new boolean[frameCounter];
        indexTable = new int[frameCounter];
        dataBytes = new byte[frameCounter];
        trackFlags = new byte[frameCounter];
        animFrames = new int[frameCounter];
        colTable = new int[frameCounter];
        pathTable = new int[frameCounter];
        angleTable = new int[frameCounter];
        speedTable = new int[frameCounter];
        actors = new Actor2[frameCounter];
        actorsB = new Actor2[frameCounter];
        // The raw bytes are kept because startTrack later reads actor ids and event data from
        // them.
        byteBuffer = data;
        int idx = 0;
        for(int t = 0; t < cinematicCount; t++)
        {
            for(int tr = 0; tr < byteTable[t]; tr++)
            {
                // Offsets are held as short, so the script must stay below 32768 bytes or later
                // positions wrap negative.
                shortBuffer[idx] = pos;
                byte ctr = data[pos];
                dataBytes[idx] = ctr;
                trackFlags[idx] = data[pos + 1];
                short headerEnd = (short)(pos + 2);
                // Types 2 and 3 carry two extra header bytes; for type 2, startTrack reads them as
                // an actor id.
                if(ctr == 2 || ctr == 3)
                    headerEnd += 2;
                short evCount = (short)((data[headerEnd + 1] & 0xff) << 8 | data[headerEnd] & 0xff);
                pos = (short)(headerEnd + 2);
                for(int ev = 0; ev < evCount; ev++)
                {
                    // Each event starts with two bytes that are skipped here, followed by its op
                    // count.
                    short countPos = (short)(pos + 2);
                    pos = (short)(countPos + 1);
                    byte opCount = data[countPos];
                    // skip each command's arguments
                    for(int op = 0; op < opCount; op++)
                    {
                        short cur = pos;
                        pos++;
                        byte cmd;
                        // This table fixes each command's argument size. An unlisted command takes
                        // no argument bytes, so a new command with arguments needs a case here, or
                        // every later offset is misread.
                        switch(cmd = data[cur])
                        {
                        default:
                            break;

                        case 11: // '\013'
                        case 12: // '\f'
                        case 21: // '\025'
                        case 23: // '\027'
                        case 24: // '\030'
                        case 31: // '\037'
                        case 34: // '"'
                        case 38: // '&'
                        case 41: // ')'
                        case 43: // '+'
                        case 44: // ','
                        case 50: // '2'
                        case 51: // '3'
                        case 52: // '4'
                        case 56: // '8'
                        case 58: // ':'
                        case 67: // 'C'
                            pos += 4;
                            break;

                        case 35: // '#'
                        case 60: // '<'
                        case 61: // '='
                        case 65: // 'A'
                        case 66: // 'B'
                        case 68: // 'D'
                            pos += 6;
                            break;

                        case 39: // '\''
                            pos += 6;
                            break;

                        case 36: // '$'
                        case 57: // '9'
                        case 59: // ';'
                        case 63: // '?'
                            pos += 8;
                            break;

                        case 13: // '\r'
                            pos += 5;
                            break;

                        case 32: // ' '
                        case 37: // '%'
                        case 53: // '5'
                        case 54: // '6'
                        case 62: // '>'
                        case 64: // '@'
                        case 69: // 'E'
                        case 70: // 'F'
                        case 71: // 'G'
                        case 73: // 'I'
                            pos += 2;
                            break;

                        case 42: // '*'
                        case 22: // '\026'
                            pos++;
                            break;

                        case 55: // '7'
                            pos += 10;
                            break;

                        case 72: // 'H'
                            pos += 6;
                            break;

                        case 74: // 'J'
                            pos += 4;
                            break;
                        }
                    }

                }

                idx++;
            }

        }

        // Sentinel entry marking the end of the last track, so shortBuffer[t + 1] bounds every
        // track t.
        shortBuffer[frameCounter] = pos;
    }

    /**
     * Restarts a track from its beginning. It releases any previous actor through stopTrack, marks
     * the track active with index and frame -1 and zero angle and speed, and stores its end offset
     * in pathTable and its first event offset in colTable. flag sets bit 1 of the track's flags;
     * false clears it.
     */
    private static void startTrack(int track, boolean flag)
    {
        (new StringBuffer()).append("Starting track ").append(track);
        stopTrack(track);
        trackActive[track] = true;
        indexTable[track] = -1;
        animFrames[track] = -1;
        pathTable[track] = shortBuffer[track + 1];
        angleTable[track] = 0;
        speedTable[track] = 0;
        // Skips the type and flags bytes. For type 2 the next two bytes are the actor id, and the
        // event count is skipped before reaching the first event.
        int ptr = shortBuffer[track] + 2;
        switch(dataBytes[track])
        {
        default:
            break;

        case 2: // '\002'
            short actorId = (short)((byteBuffer[ptr + 1] & 0xff) << 8 | byteBuffer[ptr] & 0xff);
            ptr += 2;
            Actor2 actor = Actor2.findById(actorId);
            (new StringBuffer()).append("Getting actor = ").append(actorId);
            if(actor != null)
            {
                actors[track] = actor;
                // Only actors of kind 1, 2, 3, 5, 6, 35 or a character kind receive event 22;
                // other actors are bound without it. A missing actor leaves the slot null.
                if(actor.kind == 3 || actor.kind == 1 || actor.kind == 6 || actor.kind == 5 || actor.kind == 35 || actor.kind == 2 || Actor2.isCharacterKind(actor.kind))
                    actor.sendEvent(22, -1);
            }
            break;
        }
        ptr += 2;
        colTable[track] = ptr;
        if(flag)
            trackFlags[track] |= 2;
        else
            trackFlags[track] &= 0xfffffffd;
    }

    /**
     * Deactivates a track and releases its actors. The bound actor gets event 23, except a kind 6
     * actor whose params[29] is 1. Both actor slots are cleared, so a second stop sends nothing.
     */
    private static void stopTrack(int track)
    {
        trackActive[track] = false;
        Actor2 actor;
        if((actor = actors[track]) != null && (actor.kind != 6 || actor.params[29] != 1))
            actor.sendEvent(23, -1);
        actors[track] = null;
        actorsB[track] = null;
        return;
    }

    /**
     * Finds the first cinematic with this id and applies action to all its tracks: 0 stops and
     * releases them, 1 pauses by clearing trackActive while keeping actors, and 2 resumes. Other
     * values change nothing but still return true. Returns false when no cinematic matches.
     */
    private static boolean stopCinematic(int cinematic, int action)
    {
        for(int t = 0; t < cinematicCount; t++)
        {
            if(cinematicIds[t] != cinematic)
                continue;
            int mode = action;
            int cin = t;
            // The first track is the sum of earlier track counts: with counts 3, 2, 4, the third
            // cinematic covers tracks 5 to 8.
            int start = 0;
            for(int k = 0; k < cin; k++)
                start += byteTable[k];

            // activeTrackStart and activeTrackCount keep this range after the call; an id that is
            // not found leaves their previous values.
            activeTrackStart = start;
            activeTrackCount = byteTable[cin];
            for(int k = 0; k < activeTrackCount; k++)
                switch(mode)
                {
                case 0: // '\0'
                    stopTrack(activeTrackStart + k);
                    break;

                case 1: // '\001'
                    trackActive[activeTrackStart + k] = false;
                    break;

                case 2: // '\002'
                    trackActive[activeTrackStart + k] = true;
                    break;

                default:
                    break;
                }

            (new StringBuffer()).append("Stop Cinematic Track ").append(t);
            return true;
        }

        return false;
    }

}
