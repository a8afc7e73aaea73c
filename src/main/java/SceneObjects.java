/*
 * Loads binary scene resources into groups of fixed-layout short entries, then draws each group
 * every frame. loadObjects scans a resource twice: once to count entries and once to decode them
 * through readObjectHeader and a per-type field layout. It then copies the result into objectData
 * under the group number that equals the resource id. updateObjects walks one group and draws
 * rectangles, text through the fonts in surfaces, and sprites through models plus Sprite objects
 * created on demand in animations. All state is static and shared, so initTables must run before
 * any load, registration or draw.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneObjects {

    // ---- Binary scene format ----
    public static short[][][] objectData = null;

    // ---- Working buffers ----
    private static short[][][] pendingObjects = null;  // parsed entries, copied into objectData

    // ---- Resources ----
    private static Model[] models = null;
    /**
     * Fonts used for text objects, indexed 0 to 2 by the entry's font id; setSurface fills them.
     */
    private static Model[] surfaces = null;
    /**
     * Sprite cache, one row per group and one cell per object index, so only groups and objects
     * below 24 can hold sprites.
     */
    private static Sprite[][] animations = null;

    // ---- Slot management ----
    private static int[] indexTable = new int[9];
    /**
     * Copy of the values passed to setSlots, at most 20; markSlot can set bit 31 on entries, and
     * getSlotValue masks the top bits off again.
     */
    private static int[] slotValues = new int[20];
    /**
     * Position in slotValues chosen by setSlots; getObjectValue also uses it as a base object
     * index.
     */
    public static int currentSlot;
    private static int slotCount;
    private static int baseOffset;

	// ---- Shake ----
    private static int shakeStep = 1;
	/**
	 * Set to true by updateAnimation each time an animated sprite is processed, and read by the
	 * text shake in updateObjects.
	 */
	private static boolean shakeEnabled = true;
	/**
	 * Cursor into shakeTable, pre-incremented once per shaking text draw and never reset in this
	 * class.
	 */
	static int shakeIndex = 0;
    /**
     * Per-step shake offsets subtracted from a text object's x position.
     */
    private static int[] shakeTable = new int[10];

    // ---- Initialization ----
    static final void initTables() {
        // Both arrays hold 40 groups, so loadObjects only accepts resource ids 0 to 39.
        objectData = new short[40][][];
		pendingObjects = new short[40][][];
        for (int i = 0; i < 40; i++) {
            objectData[i] = null;
            pendingObjects[i] = null;
        }
        // Eleven model slots and three font slots; setModel and setSurface indexes must stay
        // within these.
        models = new Model[11];
        surfaces = new Model[3];
        // Each group row is allocated at full width up front, so the draw code can index a cell
        // without checking the row.
        animations = new Sprite[24][];
        for (int i = 0; i < 24; i++) {
            animations[i] = new Sprite[24];
        }
    }

    // ---- Model registration ----
    public static final void setModel(int index, Model model) {
        // Quietly ignores the call until initTables has allocated the array.
        if (models == null) return;
        models[index] = model;
    }

    /**
     * Unlike setModel, this has no null check, so initTables must already have run.
     */
    public static final void setSurface(int index, Model model) {
        surfaces[index] = model;
    }

    /**
     * Cleared cells are rebuilt on demand by updateAnimation or drawSprite the next time the
     * object is drawn.
     */
    public static final void clearAnimations(int group) {
        // Clears one animation slot per object of the group, up to the row size. objectData for
        // that group must already be loaded.
        int n = objectData[group].length;
        for (int i = 0; i < n && i < animations[group].length; i++) animations[group][i] = null;
    }

    /**
     * Releases only the model in slot 0, and only when one is present. Afterwards any sprite
     * object whose model index is 0 returns early from drawSprite and updateAnimation.
     */
    public static final void releaseModel(int idx) {
        if (models != null && models[0] != null) {
            models[0].release();
            models[0] = null;
        }
    }

    // =====================================================================
    //  loadObjects() — parse a binary scene file into an object group
    //
    //  Binary format per entry: [type:u8] [u16] [x:u16] [y:u16] [u8] [data...]
    //  Type values are 0xC9..0xD0; any other type carries no data.
    // =====================================================================
    public static final void loadObjects(int resId) {
        // resId selects both the resource and the group slot in objectData and pendingObjects.
        byte[] raw = GameCanvas.loadBytes(resId);
        int pos = 0;

        // Pass 1: count entries and compute data sizes
        int count = 0;
        while (pos < raw.length) {
            count++;
            // Masked to 0 to 255 so the type compares correctly with the 0xC9 to 0xD0 cases.
            int type = GameCanvas.readByte(raw, pos) & 0xFF;
            pos += 8;  // skip the 8-byte header

            int dataSize = 0;
            // These are byte counts in the file, not slot counts. For example, 0xC9 stores two
            // shorts and five bytes, which is 9 bytes but 7 entry slots. An unknown type adds
            // nothing, so the scan moves past the header only.
            switch (type) {
                case 0xC9: dataSize = 9; break;
                case 0xCA: dataSize = 10; break;
                case 0xCB: dataSize = 14; break;
                case 0xCC: dataSize = 17; break;
                case 0xCD: dataSize = 19; break;
                case 0xCE: dataSize = 12; break;
                case 0xCF: dataSize = 13; break;
                case 0xD0: dataSize = 1; break;
            }
            pos += dataSize;
        }

        // Pass 2: parse entries into compact short[] arrays
        pos = 0;
        // Both arrays of the group are replaced, so loading the same id again discards the earlier
        // entries.
        pendingObjects[resId] = new short[count][];
		objectData[resId] = new short[count][];
        for (int i = 0; i < count; i++) {
            // The type is only peeked here; pos is not advanced, because readObjectHeader reads
            // the same byte again into entry[0].
            int rawType = GameCanvas.readByte(raw, pos) & 0xFF;
            // Five header slots (type, short, x, y, byte) plus the type's data slots. For example,
            // 0xCD gets 5 + 13 = 18 slots, indexes 0 to 17.
            int dataSize = 5 + getEntrySize(rawType);
            pendingObjects[resId][i] = new short[dataSize];

            short[] entry = pendingObjects[resId][i];
            switch (rawType) {
                // Filled rectangle: after the header come width and height, then five unsigned
                // bytes in slots 7 to 11. Slot 11 is outside the RGB used for drawing.
                case 0xC9: {
                    pos = readObjectHeader(raw, pos, entry);
                    entry[5] = GameCanvas.readShort(raw, pos); pos += 2;   // width
                    entry[6] = GameCanvas.readShort(raw, pos); pos += 2;   // height
                    entry[7] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);   // R
                    entry[8] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);   // G
                    entry[9] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);   // B
                    entry[10] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[11] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    break;
                }
                // Alpha rectangle: updateObjects treats slot 7 as alpha, and slots 8 to 10 as red,
                // green and blue.
                case 0xCA: {
                    pos = readObjectHeader(raw, pos, entry);
                    entry[5] = GameCanvas.readShort(raw, pos); pos += 2;   // width
                    entry[6] = GameCanvas.readShort(raw, pos); pos += 2;   // height
                    entry[7] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);   // A
                    entry[8] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);   // R
                    entry[9] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);   // G
                    entry[10] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);  // B
                    entry[11] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[12] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    break;
                }
                // Parsed and stored, but updateObjects has no case for this type, so it is not
                // drawn.
                case 0xCB: {
                    pos = readObjectHeader(raw, pos, entry);
                    entry[5] = GameCanvas.readShort(raw, pos); pos += 2;
                    entry[6] = GameCanvas.readShort(raw, pos); pos += 2;
                    entry[7] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[8] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[9] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[10] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[11] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[12] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[13] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[14] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[15] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[16] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    break;
                }
                // Text layout. The hidden flag in slot 11 equal to 1, or a text id of -1 in slot
                // 15, makes updateObjects skip the entry.
                case 0xCC: {
                    pos = readObjectHeader(raw, pos, entry);
                    entry[5] = GameCanvas.readShort(raw, pos); pos += 2;   // width
                    entry[6] = GameCanvas.readShort(raw, pos); pos += 2;   // height
                    entry[7] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);   // fontId
                    entry[8] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);   // color
                    entry[9] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);   // horizontal align
                    entry[10] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);  // vertical align
                    entry[11] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);  // hidden flag
                    entry[12] = GameCanvas.readShort(raw, pos); pos += 2;  // animType
                    entry[13] = GameCanvas.readShort(raw, pos); pos += 2;  // param1
                    entry[14] = GameCanvas.readShort(raw, pos); pos += 2;  // param2
                    entry[15] = GameCanvas.readShort(raw, pos); pos += 2;  // text resId
                    break;
                }
                // Slots 15 and 16 are read by drawSprite as offset parameters. Slot 16 is also the
                // value updateAnimation treats as the show timer when the same entry is drawn as
                // an animated sprite.
                case 0xCD: {
                    pos = readObjectHeader(raw, pos, entry);
                    entry[5] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);   // model index
                    entry[6] = GameCanvas.readShort(raw, pos); pos += 2;   // frame 1
                    entry[7] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);   // frame 2
                    entry[8] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);   // color
                    entry[9] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);   // color apply flag
                    entry[10] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);  // color mode
                    entry[11] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[12] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[13] = GameCanvas.readShort(raw, pos); pos += 2;
                    entry[14] = GameCanvas.readShort(raw, pos); pos += 2;  // show time
                    entry[15] = GameCanvas.readShort(raw, pos); pos += 2;  // param1
                    entry[16] = GameCanvas.readShort(raw, pos); pos += 2;  // param2
                    entry[17] = GameCanvas.readShort(raw, pos); pos += 2;  // frame 3
                    break;
                }
                // Parsed and stored, but no draw case exists for this type.
                case 0xCE: {
                    pos = readObjectHeader(raw, pos, entry);
                    entry[5] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[6] = GameCanvas.readShort(raw, pos); pos += 2;
                    entry[7] = GameCanvas.readShort(raw, pos); pos += 2;
                    entry[8] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[9] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[10] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[11] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[12] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[13] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    entry[14] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    break;
                }
                case 0xCF: {
                    pos = readObjectHeader(raw, pos, entry);
                    // Bytes are kept signed here, without & 0xFF, so a stored 0xFF becomes -1. The
                    // draw code reads negative frame values as absent (the frame2 >= 0 test in
                    // updateAnimation).
                    entry[5] = (short) GameCanvas.readByte(raw, pos++);    // model index
                    entry[6] = (short) GameCanvas.readByte(raw, pos++);    // frame 1
                    entry[7] = (short) GameCanvas.readByte(raw, pos++);    // frame 2
                    entry[8] = (short) GameCanvas.readByte(raw, pos++);
                    entry[9] = (short) GameCanvas.readByte(raw, pos++);
                    entry[10] = (short) GameCanvas.readByte(raw, pos++);
                    entry[11] = (short) GameCanvas.readByte(raw, pos++);
                    entry[12] = (short) GameCanvas.readByte(raw, pos++);
                    entry[13] = (short) GameCanvas.readByte(raw, pos++);
                    entry[14] = (short) GameCanvas.readByte(raw, pos++);
                    entry[15] = (short) GameCanvas.readByte(raw, pos++);
                    entry[16] = (short) GameCanvas.readByte(raw, pos++);   // show flag
                    entry[17] = (short) GameCanvas.readByte(raw, pos++);
                    break;
                }
                // Parsed and stored with one extra slot, but no draw case exists for this type.
                case 0xD0: {
                    pos = readObjectHeader(raw, pos, entry);
                    entry[5] = (short) (GameCanvas.readByte(raw, pos++) & 0xFF);
                    break;
                }
                default: {
                    // Unknown types keep only the five header slots, matching getEntrySize
                    // returning 0.
                    pos = readObjectHeader(raw, pos, entry);
                    break;
                }
            }
        }

        // Pass 3: copy each parsed entry into objectData.
        for (int i = pendingObjects[resId].length - 1; i >= 0; i--) {
            // The size is recomputed from the stored type, so each copy has the same length that
            // pass 2 allocated.
            int entrySize = 5 + getEntrySize(pendingObjects[resId][i][0]);
            objectData[resId][i] = new short[entrySize];
            for (int j = entrySize - 1; j >= 0; j--) objectData[resId][i][j] = pendingObjects[resId][i][j];
        }
    }

    // Returns the data portion size for each object type
    private static int getEntrySize(int type) {
        // Counts entry slots, not file bytes. Each field takes one slot whether it was read as a
        // byte or a short, so 0xCC gets 13 slots for its 17 bytes.
        switch (type) {
            case 0xC9: return 7;
            case 0xCA: return 8;
            case 0xCB: return 12;
            case 0xCC: return 13;
            case 0xCD: return 13;
            case 0xCE: return 10;
            case 0xCF: return 13;
            case 0xD0: return 1;
            default: return 0;
        }
    }

    // =====================================================================
    //  updateObjects() — per-frame object processing
    //
    //  Sequence:
    //   1. First pass: animated sprites whose condition holds
    //   2. Second pass: draw all objects based on type and visibility
    // =====================================================================
    static void updateObjects(int resId) {
        // The group must already be loaded by loadObjects, otherwise the row is null.
        int count = objectData[resId].length;

        // Pass 1: animated sprites whose condition holds
        for (int i = 0; i < count; i++) {
            // An animated sprite whose condition holds is drawn here with isUpdate true. In pass 2
            // the same object goes through updateAnimation with isUpdate false, which draws it
            // only when the condition fails. Either way it is drawn once per frame.
            if (objectData[resId][i][0] == TYPE_ANIMATED_SPRITE) {
                if (checkCondition(resId, i, 1)) {
                    updateAnimation(resId, objectData[resId][i], i, true);
                }
            }
        }

        // Pass 2: Draw objects based on type
        for (int i = 0; i < count; i++) {
            if (objectData[resId][i] == null) continue;

            switch (objectData[resId][i][0]) {
                case TYPE_FILLED_RECT: {
                    int x = objectData[resId][i][IDX_X];  int y = objectData[resId][i][IDX_Y];
                    int w = objectData[resId][i][IDX_WIDTH]; int h = objectData[resId][i][IDX_HEIGHT];
                    // Each channel is masked to 8 bits before packing. For example, r=255, g=128,
                    // b=0 gives 0xFF8000.
                    int r = objectData[resId][i][IDX_R] & 0xFF;
                    int g = objectData[resId][i][IDX_G] & 0xFF;
                    int b = objectData[resId][i][IDX_B] & 0xFF;
					
                    GameCanvas.setColor((r << 16) | (g << 8) | b);

                    GameCanvas.fillRect(x, y, w, h);
                    break;
                }
                case TYPE_RECT_OUTLINE: {
					int x = objectData[resId][i][IDX_X];  int y = objectData[resId][i][IDX_Y];
					int w = objectData[resId][i][IDX_WIDTH]; int h = objectData[resId][i][IDX_HEIGHT];
					int a = objectData[resId][i][IDX_OVERLAY_A] & 0xFF;
					int r = objectData[resId][i][IDX_OVERLAY_R] & 0xFF;
					int g = objectData[resId][i][IDX_OVERLAY_G] & 0xFF;
					int b = objectData[resId][i][IDX_OVERLAY_B] & 0xFF;
					int argb = (a << 24) | (r << 16) | (g << 8) | b;

					// Alpha 0 draws nothing, alpha 255 draws an opaque outline, and any value in
					// between is drawn through setAlpha and drawImage.
					if (a == 0) break;
					if (a == 255) {
						GameCanvas.setColor(argb);
						GameCanvas.drawRect(x, y, w, h);
					} else {
						GameCanvas.setAlpha(argb);
						GameCanvas.drawImage(GameCanvas.graphics, x, y, w, h);
					}
					break;
				}
                case TYPE_STATIC_TEXT: {
                    short txtResId;
                    short fontMode;
                    // The assignments happen inside the test. fontMode is assigned only when the
                    // text id is not -1, and the entry is skipped when either check matches.
                    if ((txtResId = objectData[resId][i][IDX_TEXT_RES]) == -1 || (fontMode = objectData[resId][i][IDX_FILL_BORDER]) == FILLMODE_HIDDEN) {
                        break;
                    }
                    // Apply animation offset to text position
                    String text = GameEngine.getString(txtResId);
                    int animType = -1;
                    int animR = 0;
                    int animG = 0;
                    int ox = 0;
                    int oy = 0;
                    animType = objectData[resId][i][IDX_TEXT_ANIM_TYPE];
                    animR = objectData[resId][i][IDX_TEXT_ANIM_PARAM1];
                    animG = objectData[resId][i][IDX_TEXT_ANIM_PARAM2];
                    // Starts 5% of each parameter to the negative side. For param1=100 this is
                    // ox=-5.
                    ox = -((animR * 5) / 100);
                    oy = -((animG * 5) / 100);
                    int s = 0;
                    int total = 0;
                    // s ends as 1+2+...+20 = 210 and total as 20, so s - total is 190. With
                    // param1=100 the final ox is -5 + 19000/210 = -5 + 90 = 85.
                    for (int k = 1; k <= 20; k++) {
                        s += k;
                        if (k >= 20) total += k;
                    }
                    int finalOx = ox + ((animR * (s - total)) / s);
                    int finalOy = oy + ((animG * (s - total)) / s);
                    ox = finalOx;
                    oy = finalOy;

                    int align = objectData[resId][i][IDX_TEXT_ALIGN];
                    int color = objectData[resId][i][IDX_TEXT_COLOR];

                    // Save the clip; it is restored after drawing
                    int clipX = GameCanvas.getClipX();
                    int clipY = GameCanvas.getClipY();
                    int clipW = GameCanvas.getClipWidth();
                    int clipH = GameCanvas.getClipHeight();

                    // Font id 0 picks surface 0, id 2 picks surface 2, and any other value picks
                    // surface 1. The same mapping is repeated below as fontId.
                    int size = (objectData[resId][i][IDX_TEXT_FONT_ID] == 0) ? 0 : 1;
                    if (objectData[resId][i][IDX_TEXT_FONT_ID] == 2) size = 2;

                    surfaces[size].measureText(text);

                    int currentTime = Model.currentTick();
                    int stay = objectData[resId][i][IDX_TEXT_STAY_TIME];
                    // This branch runs once the current tick passes the stay value and the
                    // animation type is 0. The text is forced left-aligned, shifted by the shake
                    // value, and clipped to its own box.
                    if (currentTime > stay && animType == 0) {
                        // Left-align, offset by the cycling shake value and clip to the box
                        align = 0;
                        if (shakeEnabled) {
                            int elapsed = currentTime;
                            int limit = stay;
                            // The table entry grows by shakeStep each call and jumps back to minus
                            // the stay value once it reaches the current tick. This gives a
                            // repeating sweep of the x offset.
                            if (++shakeIndex < shakeTable.length) {
                                shakeTable[shakeIndex] += shakeStep;
                                if (shakeTable[shakeIndex] >= elapsed) {
                                    shakeTable[shakeIndex] = -limit;
                                }
                            }
                            ox -= shakeTable[shakeIndex];
                        }
                        // The clip is limited to the object's box so the shifted text does not
                        // draw outside it. The clip saved above is restored after the draw.
                        GameCanvas.setClip(objectData[resId][i][IDX_X], objectData[resId][i][IDX_Y], 
											objectData[resId][i][IDX_WIDTH], objectData[resId][i][IDX_HEIGHT]);
                    }

					final int posX = objectData[resId][i][IDX_X] + ox;
					final int posY = objectData[resId][i][IDX_Y] + oy;
					final int boxW = objectData[resId][i][IDX_WIDTH];
					final int boxH = objectData[resId][i][IDX_HEIGHT];
					final int valign = objectData[resId][i][IDX_TEXT_VALIGN];
					final int fontParam = objectData[resId][i][IDX_TEXT_FONT_ID];
					
					// A non-zero animation type uses wrapped, multi-line drawing. Type 0 draws a
					// single line.
					final boolean isFading = animType != 0;
					
					if (text != null && surfaces != null) {
						int anchor = 0;
						int x = 0;
						int y = 0;

						int fontId = (fontParam == 0) ? 0 : 1;
						if (fontParam == 2) fontId = 2;

						// The vertical anchor and y point match. For example, valign 1 with
						// boxH=40 anchors VCENTER at posY + 20. A valign outside 0 to 2 leaves
						// anchor and y at 0.
						switch (valign) {
							case 0:
								anchor = Graphics.TOP;
								y = posY;
								break;
							case 1:
								anchor = Graphics.VCENTER;
								y = posY + (boxH >> 1);
								break;
							case 2:
								anchor = Graphics.BOTTOM;
								y = posY + boxH;
								break;
						}

						// Horizontal anchor bits are OR-ed onto the vertical ones. For example,
						// align 1 with boxW=60 anchors HCENTER at posX + 30.
						switch (align) {
							case 0:
								anchor |= Graphics.LEFT;
								x = posX;
								break;
							case 1:
								anchor |= Graphics.HCENTER;
								x = posX + (boxW >> 1);
								break;
							case 2:
								anchor |= Graphics.RIGHT;
								x = posX + boxW;
								break;
						}
						
						// The font's color is saved before the object's color replaces it, and
						// restored after drawing, so later text is not tinted. A negative color
						// keeps the font's own color.
						int savedColor = surfaces[fontId].getColor();
						if (color >= 0) {
							surfaces[fontId].setColor(color);
						}
						if (text == null) {
							GameCanvas.setColor(0xFF0000);
							GameCanvas.fillRect(x, y, boxW, boxH);
						} else if (isFading) {
							// The text is broken into lines that fit the box, then those lines are
							// drawn from the computed anchor point.
							short[] obj = surfaces[fontId].wrapText(text, boxW, boxH);
							surfaces[fontId].drawWrappedText(GameCanvas.graphics, text, obj, x, y, 0, 20, anchor);
						} else {
							surfaces[fontId].drawText(GameCanvas.graphics, text, x, y, anchor);
						}
						surfaces[fontId].setColor(savedColor);
					}
					
					// Runs for every text object that gets past the skip check, so any clip set by
					// the shake branch ends here.
					GameCanvas.setClip(clipX, clipY, clipW, clipH);
					break;
				}
                case TYPE_STATIC_SPRITE: {
                    // Static sprites use no extra offset; drawSprite works out the animated offset
                    // itself from slots 14 to 16.
                    drawSprite(resId, objectData[resId][i], i, 0, 0);
                    break;
                }
                case TYPE_ANIMATED_SPRITE: {
                    updateAnimation(resId, objectData[resId][i], i, false);
                    break;
                }
            }
        }
    }

    // Advances or initializes the sprite animation for an object.
    // While the condition holds the sprite moves to its second frame and is
    // drawn only when isUpdate is true (Pass 1); otherwise it is reset to the
    // first frame and drawn.
    private static void updateAnimation(int objGroup, short[] obj, int objIdx, boolean isUpdate) {
        // Reads the same slot layout that 0xCF entries fill: model in slot 5, frames in slots 6
        // and 7, and the show value in slot 16.
        int modelId = obj[IDX_MODEL_RES];
        int frame1 = obj[IDX_FRAME_1];
        int frame2 = obj[IDX_FRAME_2];
        int x = obj[IDX_X];  int y = obj[IDX_Y];
        int show = obj[IDX_SHOW_TIMER];

        // modelId comes from a signed byte, so it must fall within the 11 model slots.
        Model model = models[modelId];
        // The slot is the object index itself, the same as for static sprites.
        int sprIdx = objIdx;

        // Nothing is drawn, and no sprite is created, while the model is missing or the show value
        // is 0.
        if (model == null || show == 0) return;
		
		shakeEnabled = true;

        // Lazy-initialize the Sprite on first use
        if (animations[objGroup][sprIdx] == null) {
            // The new sprite starts on frame1 with mode -1, since mapDirection(-1) returns -1.
            animations[objGroup][sprIdx] = new Sprite();
            animations[objGroup][sprIdx].setModel(model);
            animations[objGroup][sprIdx].setFrame(frame1, mapDirection(-1));
        }

        // Only advance the animation if the condition is true
        if (checkCondition(objGroup, objIdx, 1)) {
            // The switch to frame2 happens only while the sprite still shows frame1, so a sprite
            // already on frame2 stays there.
            if (frame2 >= 0 && animations[objGroup][sprIdx].getFrame() == frame1) {
                animations[objGroup][sprIdx].setFrame(frame2, -1);
            }
            if (isUpdate) {
                animations[objGroup][sprIdx].setBuffer(GameCanvas.buffer);
                animations[objGroup][sprIdx].setPosition(x, y);
                animations[objGroup][sprIdx].draw();
            }
        } else {
            // Condition not met: reset to first frame and draw
            animations[objGroup][sprIdx].setFrame(frame1, -1);
            animations[objGroup][sprIdx].setBuffer(GameCanvas.buffer);
            animations[objGroup][sprIdx].setPosition(x, y);
            animations[objGroup][sprIdx].draw();
        }
    }

    // =====================================================================
    //  resetScene()
    // =====================================================================
    static final void resetScene(int idx1, int idx2, int a, int b) {
        // Draws object 0 of group 0 as a static sprite with no extra offset, using slot 0 of its
        // animation row.
        drawSprite(0, objectData[0][0], 0, 0, 0);
    }

    /**
     * Draws one sprite entry with a time-based offset. It uses a cached Sprite when frame3 is set,
     * or draws the model frame directly when color mode is 1. The model's color is always restored
     * before the method returns.
     */
    private static void drawSprite(int objGroup, short[] obj, int objIdx, int offsetX, int offsetY) {
        int modelId = obj[IDX_MODEL_RES];
        int frame1 = obj[IDX_FRAME_1];
        int frame2 = obj[IDX_FRAME_2];
        int frame3 = obj[IDX_FRAME_3];
        int showTime = obj[IDX_SHOW_TIME];
        int animR = obj[IDX_ANIM_PARAM1];
        int animG = obj[IDX_ANIM_PARAM2];

        int colorMode = obj[IDX_COLOR_MODE];
        Model model = models[modelId];
        if (model == null) return;

        // animTime is (400 - showTime) / 20, with Java truncating toward zero. For example,
        // showTime=200 gives rt=200 and animTime=10.
        int rt = 400 - showTime;
        int offX = -((animR * 5) / 100);
        int offY = -((animG * 5) / 100);

        int animTime = rt * 50 / 1000;
        int finalOx;
        int finalOy;

        // With animTime=10, fractionProgress is 10+11+...+20 = 165, so s - fractionProgress is 45.
        // With param1=100 this gives -5 + 4500/210 = -5 + 21 = 16. An animTime of 0 or 1 leaves
        // only the -5% shift, and animTime above 20 adds the full parameter.
        if (animTime >= 0) {
            int s = 0;
            int fractionProgress = 0;
            for (int k = 1; k <= 20; k++) {
                s += k;
                if (k >= animTime) fractionProgress += k;
            }
            finalOx = offsetX + (offX + ((animR * (s - fractionProgress)) / s));
            finalOy = offsetY + (offY + ((animG * (s - fractionProgress)) / s));
        } else {
            // For showTime above 400 the offset shrinks toward 0. For example, showTime=460 gives
            // animTime=-3, so rService = 3+4+5 = 12 and the shift is offX*12/15; an offX of -5
            // becomes -4. From animTime -6 downward the shift is 0.
            int s = 0;
            int rService = 0;
            for (int k = 1; k <= 5; k++) {
                s += k;
                if (k >= -animTime) rService += k;
            }
            finalOx = offsetX + ((offX * rService) / s);
            finalOy = offsetY + ((offY * rService) / s);
        }

        // The model's color is saved first, so a per-object color from slot 8, applied when slot 9
        // is 1, does not carry over to other objects that share the model.
        int g = model.getColor();
        if (obj[IDX_COLOR_APPLY] == 1) {
			model.setColor(obj[IDX_COLOR_ID]);
        }

        // With neither frame1 nor frame3 set there is nothing to draw; only the color is restored.
        if (frame1 < 0 && frame3 < 0) {
            model.setColor(g);
            return;
        }
        // Static and animated sprites both use the object index itself as their animation slot,
        // so each object has its own slot in the 24-wide row.
        int sprIdx = objIdx;
        // The cached sprite is used when frame3 is set and the slot is empty or holds a
        // non-negative frame. It is set to frame2 with a mode taken from frame1 on every draw.
        if (frame3 >= 0 && (animations[objGroup][sprIdx] == null || animations[objGroup][sprIdx].getFrame() >= 0)) {
            if (animations[objGroup][sprIdx] == null) {
                animations[objGroup][sprIdx] = new Sprite();
                animations[objGroup][sprIdx].setModel(model);
                animations[objGroup][sprIdx].setFrame(frame2, mapDirection(frame1));
            }
            animations[objGroup][sprIdx].setFrame(frame2, mapDirection(frame1));
            animations[objGroup][sprIdx].setBuffer(GameCanvas.buffer);
            animations[objGroup][sprIdx].setPosition(obj[IDX_X] + finalOx, obj[IDX_Y] + finalOy);
            animations[objGroup][sprIdx].draw();
        } else if (colorMode == 1) {
            // Direct draw of frame1 at the offset position, without a Sprite. It is used only when
            // color mode is 1.
            model.drawFrame(GameCanvas.graphics, frame1, obj[IDX_X] + finalOx, obj[IDX_Y] + finalOy, 0);
        }

        model.setColor(g);
    }

    // Maps a frame value to the mode argument of Sprite.setFrame
    private static final int mapDirection(int dir) {
        // Returns -1 only for -1; every other value, including -2 and -3, returns 1.
        switch (dir) {
            case -1: return -1;
            case -2:
            case -3: return 1;
        }
        return 1;
    }

    /**
     * Reads the fixed 8-byte entry header: type (1), an unnamed short (2), x (2), y (2) and an
     * unnamed byte (1). It returns the position of the first data byte.
     */
    private static int readObjectHeader(byte[] stream, int pos, short[] entry) {
        entry[0] = (short) (GameCanvas.readByte(stream, pos++) & 0xFF);      // type byte
        entry[1] = GameCanvas.readShort(stream, pos); pos += 2;
        entry[2] = GameCanvas.readShort(stream, pos); pos += 2;                  // x position
        entry[3] = GameCanvas.readShort(stream, pos); pos += 2;                  // y position
        entry[4] = (short) (GameCanvas.readByte(stream, pos++) & 0xFF);
        return pos;
    }

    /**
     * values may hold at most 20 items, the size of slotValues, and a non-negative objIdx must be
     * below 9.
     */
    public static void setSlots(int objIdx, int[] values, int timer) {
		slotCount = values.length;
		for (int i = 0; i < slotCount; i++) {
			slotValues[i] = values[i];
		}
        baseOffset = timer;
        // A negative objIdx starts at slot 0. A start index at or past the copied count also falls
        // back to 0. For example, 3 values with indexTable[objIdx]=5 gives 0.
        if ((currentSlot = objIdx < 0 ? 0 : indexTable[objIdx]) >= slotCount) {
            currentSlot = 0;
        }
    }

    /**
     * Sets bit 31 on each stored value equal to 0x2F, across the first slotCount entries. A marked
     * value becomes 0x8000002F and no longer equals 0x2F, so a second call leaves it unchanged.
     */
    public static void markSlot(int val, boolean setValue) {
        for (int j = 0; j < slotCount; j++) {
            if (slotValues[j] == 0x2F) {
                slotValues[j] |= 0x80000000;
            }
        }
    }

    // =====================================================================
    //  Accessors
    // =====================================================================
    public static final int getObjectValue(int group, int rel) {
        // Reads the object one past the current slot plus rel. For example, currentSlot=2 and
        // rel=0 read object 3 of the group, at slot 15.
        int index = currentSlot + 1 + rel;
        return objectData[group][index][IDX_ANIM_VALUE];
    }

    public static final int getSlotValue() {
        // Drops the top four bits, so a value marked by markSlot (0x8000002F) reads back as 0x2F.
        return slotValues[currentSlot] & 0x0FFFFFFF;
    }

    /**
     * Looks frame1 up through getFrameIndex before asking for the width. A negative frame1 gives
     * 0.
     */
    static int getObjectWidth(int objGroup, int objIdx) {
        Model lm = models[objectData[objGroup][objIdx][IDX_MODEL_RES]];
        if (objectData[objGroup][objIdx][IDX_FRAME_1] >= 0) {
            int frameIdx = lm.getFrameIndex(objectData[objGroup][objIdx][IDX_FRAME_1], 0);
            return lm.getWidth(frameIdx);
        } else return 0;
    }

    static int getObjectHeight(int objGroup, int objIdx) {
        Model lm = models[objectData[objGroup][objIdx][IDX_MODEL_RES]];
        if (objectData[objGroup][objIdx][IDX_FRAME_1] >= 0) {
            int frameIdx = lm.getFrameIndex(objectData[objGroup][objIdx][IDX_FRAME_1], 0);
            return lm.getHeight(frameIdx);
        } else {
            return 0;
        }
    }

    static int getObjectId(int objGroup, int objIdx) {
        if (objectData[objGroup][objIdx][IDX_FRAME_1] >= 0)
            return objectData[objGroup][objIdx][IDX_FRAME_1];
        else return 0;
    }

    static Model getObjectModel(int objGroup, int objIdx) {
        return models[objectData[objGroup][objIdx][IDX_MODEL_RES]];
    }

    /**
     * The first non-negative frame wins. frame1 is passed to getWidth as it is, while frame2 and
     * frame3 go through getFrameIndex first.
     */
    static int getFirstWidth(int objGroup, int objIdx) {
        Model lm = models[objectData[objGroup][objIdx][IDX_MODEL_RES]];
        if (objectData[objGroup][objIdx][IDX_FRAME_1] >= 0) {
            return lm.getWidth(objectData[objGroup][objIdx][IDX_FRAME_1]);
        } else if (objectData[objGroup][objIdx][IDX_FRAME_2] >= 0) {
            return lm.getWidth(lm.getFrameIndex(objectData[objGroup][objIdx][IDX_FRAME_2], 0));
        } else if (objectData[objGroup][objIdx][IDX_FRAME_3] >= 0) {
            return lm.getWidth(lm.getFrameIndex(objectData[objGroup][objIdx][IDX_FRAME_3], 0));
        } else return 0;
    }
    
    
    /**
     * Same frame order and lookup as getFirstWidth, returning heights.
     */
    static int getFirstHeight(int objGroup, int objIdx) {
    	Model lm = models[objectData[objGroup][objIdx][IDX_MODEL_RES]];
        if (objectData[objGroup][objIdx][IDX_FRAME_1] >= 0) {
            return lm.getHeight(objectData[objGroup][objIdx][IDX_FRAME_1]);
        } else if (objectData[objGroup][objIdx][IDX_FRAME_2] >= 0) {
            return lm.getHeight(lm.getFrameIndex(objectData[objGroup][objIdx][IDX_FRAME_2], 0));
        } else if (objectData[objGroup][objIdx][IDX_FRAME_3] >= 0) {
            return lm.getHeight(lm.getFrameIndex(objectData[objGroup][objIdx][IDX_FRAME_3], 0));
        } else return 0;
    }

    static short getObjectX(int objGroup, int objIdx) {
        return objectData[objGroup][objIdx][IDX_X];
    }

    static short getObjectY(int objGroup, int objIdx) {
        return objectData[objGroup][objIdx][IDX_Y];
	}

    /**
     * Writes slot 15, which loadObjects fills as the text id for text objects and as a parameter
     * for sprite objects.
     */
    static void setObjectState(int objGroup, int objIdx, int state) {
        objectData[objGroup][objIdx][IDX_ANIM_VALUE] = (short)state;
    }

    /**
     * Writes slot 10. For sprites this slot is the color mode that drawSprite checks against 1.
     */
    static void setObjectFlag(int objGroup, int objIdx, int flag) {
        objectData[objGroup][objIdx][IDX_ANIM_TYPE] = (short)flag;
    }

    /**
     * Writes slot 6, frame1 for sprites. A negative value makes the size getters return 0.
     */
    static void setObjectTarget(int objGroup, int objIdx, int target) {
        objectData[objGroup][objIdx][IDX_FRAME_1] = (short)target;
    }

    /**
     * Always writes object 4 of group 19, whatever group or index is passed.
     */
    static void setFixedTarget(int objGroup, int objIdx, int modelId, int frameId) {
        objectData[19][4][IDX_MODEL_RES] = (short)modelId;
        objectData[19][4][IDX_FRAME_1] = (short)frameId;
    }

    /**
     * Reads group 16 with flagBit as the object index, and is true only when that object's slot 10
     * equals 1.
     */
    static boolean isFlagSet(int objGroup, int flagBit) {
        if (objectData[0x10][flagBit][IDX_ANIM_TYPE] == 1) return true;
        return false;
    }

    static void drawLabel(Model model, int slot, int objGroup, String text) {
        if (text == null) return;
        // slot selects the group and objGroup the object. Slots 5 and 6 hold width and height for
        // rectangle and text entries, so the text is centered in that box in black. For example,
        // x=10 and w=40 put the center at 30.
        int x = getObjectX(slot, objGroup);
        int y = getObjectY(slot, objGroup);
        int w = objectData[slot][objGroup][IDX_MODEL_RES];
        int hgt = objectData[slot][objGroup][IDX_FRAME_1];
        model.setColor(0);
        model.drawText(GameCanvas.graphics, text, x + (w >> 1), y + (hgt >> 1), (Graphics.HCENTER | Graphics.VCENTER));
    }

    /**
     * Slot 16 is the show value read by updateAnimation, where 0 stops the sprite from being
     * drawn.
     */
    static void setObjectTimer(int type, int objIdx, int dist) {
        objectData[type][objIdx][IDX_SHOW_TIMER] = (short)dist;
    }

    static int getObjectTimer(int type, int objIdx) {
        return objectData[type][objIdx][IDX_SHOW_TIMER];
    }

    static void setSpecialTarget(int objIdx, int dist, int target) {
        // Always writes group 13, using dist as the object index and target as its frame1.
        objectData[0x0D][dist][IDX_FRAME_1] = (short)target;
    }
    
    static boolean checkCondition(int objGroup, int objIdx, int mode) {
        // The condition lookup and its evaluation are both delegated to GameEngine; pass 1 and
        // updateAnimation use mode 1.
        int condition = GameEngine.getCondition(objGroup, objIdx, mode);
        return GameEngine.evaluate(condition);
    }

    /**
     * Slot indexes into an entry. Slots 0 to 4 are the header (type, unnamed short, x, y, unnamed
     * byte), and the rest depend on type. Several names share one slot: slot 5 is width for
     * rectangles and text, stay time for text, and model index for sprites.
     */
    private static final int IDX_X = 2; //  short posX;
    private static final int IDX_Y = 3; //  short posY;
    private static final int IDX_WIDTH = 5; //  short width;
    private static final int IDX_HEIGHT = 6; //  short height;
    private static final int IDX_R = 7; //  short r;
    private static final int IDX_G = 8; //  short g;
    private static final int IDX_B = 9; //  short b;
    private static final int IDX_OVERLAY_A = 7; //  short a;
    private static final int IDX_OVERLAY_R = 8; //  short r;
    private static final int IDX_OVERLAY_G = 9; //  short g;
    private static final int IDX_OVERLAY_B = 10; //  short b;
    private static final int IDX_FILL_BORDER = 11; // short hidden flag;
    private static final int IDX_TEXT_RES = 15; //  short textResourceID;
    private static final int IDX_TEXT_ANIM_TYPE = 12; //  short textAnimationType;
    private static final int IDX_TEXT_ANIM_PARAM1 = 13; //  short textAnimationParameter1;
    private static final int IDX_TEXT_ANIM_PARAM2 = 14; //  short textAnimationParameter2;
    private static final int IDX_TEXT_ALIGN = 9; //  short textAlignment;
    private static final int IDX_TEXT_VALIGN = 10; //  short textVerticalAlignment;
    private static final int IDX_TEXT_COLOR = 8; //  short textColorID;
    private static final int IDX_TEXT_FONT_ID = 7; //  short textFontID;
    private static final int IDX_TEXT_STAY_TIME = 5; //  short textStayTime;
    private static final int IDX_MODEL_RES = 5; //  short modelResID;
    private static final int IDX_FRAME_1 = 6; //  short modelFrame1ID;
    private static final int IDX_FRAME_2 = 7; //  short modelFrame2ID;
    private static final int IDX_FRAME_3 = 17; //  short modelFrame3ID;
    private static final int IDX_COLOR_ID = 8; //  short colorID;
    private static final int IDX_COLOR_APPLY = 9; //  short colorApplyMode;
    private static final int IDX_COLOR_MODE = 10; //  short colorMode;
    private static final int IDX_ANIM_TYPE = 10; //  short animationType;
    private static final int IDX_ANIM_PARAM1 = 15; //  short animationParameter1;
    private static final int IDX_ANIM_PARAM2 = 16; //  short animationParameter2;
    private static final int IDX_ANIM_VALUE = 15; //  short animationValueID;
    private static final int IDX_SHOW_TIME = 14; //  short showTime;
    private static final int IDX_SHOW_TIMER = 16; //  short showTimer;

    // ---- Object type constants ----
    private static final int TYPE_FILLED_RECT = 0xC9;   // Solid color rectangle
    /**
     * Only these five types have draw cases. Types 0xCB, 0xCE and 0xD0 are parsed and stored but
     * not drawn.
     */
    private static final int TYPE_RECT_OUTLINE = 0xCA;  // Rectangle with color/alpha fill
    private static final int TYPE_STATIC_TEXT = 0xCC;   // Text display
    private static final int TYPE_STATIC_SPRITE = 0xCD; // Static sprite
    private static final int TYPE_ANIMATED_SPRITE = 0xCF; // Animated sprite
    
    // ---- Fill mode constants ----
    private static final int FILLMODE_HIDDEN = 1; // Do not draw
}
