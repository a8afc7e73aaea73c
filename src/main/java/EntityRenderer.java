/*
 * Runs up to 30 particle emitters over fixed static arrays. parseTemplates loads per-template stat
 * and extra rows from a byte stream, and initSprites builds the sprite table and frees every slot;
 * both must run before slots are used. spawnEntity claims a slot and places its emitter actor.
 * updateEntities steps each active slot's particles every frame and calls emitParticles to restart
 * expired ones. drawEntity renders one slot's live particles.
 */
import javax.microedition.lcdui.Graphics;

final class EntityRenderer implements LayoutConstants
{
	private final static int    maxPerTemplate      = 150;
	private final static int    maxTypes            = 4500;
	private final static int    maxSlots            = 30;
	/**
	 * Slot s owns rows s*150 to s*150+149, so 30 slots fill all 4500. Columns are 0-1 fixed-point
	 * position, 2-3 velocity, 4-5 per-update velocity increments, 6 remaining life (negative means
	 * unused), 7 animation index and 9 life per frame.
	 */
	private static int[][]      entityStates        = new int[maxTypes][10];
	/**
	 * Columns are 0-1 position, 2 time since the last emission, 3 remaining emission time, 4 in
	 * use (1) or free (0), 5 template index, 10 base angle and 13 tint; 6-9 shape the spread in
	 * emitParticles.
	 */
	private static int[][]      entitySlots         = new int[maxSlots][14];
	private static Actor[]      entityActors        = new Actor[maxSlots];
	private static Sprite[][] sprites             = null;
	private static int          activeCount         = 0;
	private static int          perSlotLimit        = 0;
	private static short[][]    templateStats;
	private static short[][]    templateExtra;

	/**
	 * Reads the stream twice: first it counts 0x16 records to size the arrays, then it fills them.
	 * Each 0x17 record fills the extra row of the latest 0x16 record, and any other byte is
	 * skipped on its own.
	 */
	static void parseTemplates(byte[] data)
	{
		int     pos         = 0;
		int     statCount   = 0;
		int     extraCount  = 0;
		int     templateCount   = 0;
		int     opcode;

		while (pos < data.length)
			switch (opcode = data[pos++] & 0xff)
			{
	            case 0x16:  // 22 = stat template
				    templateCount++;
				    // Each count byte is followed by that many 16-bit values, hence the shift by
				    // one. Array widths come from the last record's count, so every record of a
				    // kind must share that count for the second pass to fit.
				    pos += (statCount = data[pos++] & 0xff) << 1;
				    break;

				case 0x17:  // 23 = extra template
				    pos += (extraCount = data[pos++] & 0xff) << 1;
		    }

		templateStats  = new short[templateCount][statCount];
		templateExtra  = new short[templateCount][extraCount];
		int     pos2            = 0;
		int     templateIndex   = 0;
		int     currentTemplate = 0;

		while (pos2 < data.length)
			switch (opcode = data[pos2++] & 0xff)
			{
	            case 0x16:  // 22 = stat template
				    currentTemplate = templateIndex++;

	                for (int k = 0, count = data[pos2++] & 0xff; k < count; k++)
	                {
					    templateStats[currentTemplate][k] = (short) ((data[pos2 + 1] & 0xff) << 8 | data[pos2] & 0xff);

	                    pos2 += 2;
				    }
				    break;

				case 0x17:  // 23 = extra template
				    for (int k = 0, count = data[pos2++] & 0xff; k < count; k++)
				    {
					    templateExtra[currentTemplate][k] = (short) ((data[pos2 + 1] & 0xff) << 8 | data[pos2] & 0xff);

	                    pos2 += 2;
				    }

					// Entries 3 and 5 arrive as percentages of entries 2 and 4 and become absolute
					// ranges: 20 with entry 2 at 1000 becomes 200.
					templateExtra[currentTemplate][3] = (short) (templateExtra[currentTemplate][3] * templateExtra[currentTemplate][2] / 100);
					templateExtra[currentTemplate][5] = (short) (templateExtra[currentTemplate][5] * templateExtra[currentTemplate][4] / 100);
			    }
	}

	static void initSprites ()
	{
		// Built only once, from resources 9 and 10, with one Sprite per animation so each keeps
		// its own animation.
		if (GameEngine.spriteResources[9] != null && sprites == null)
		{
            sprites = new Sprite[2][];
            for (int kind = 0; kind < sprites.length; kind++)
            {
                sprites[kind] = new Sprite[GameEngine.spriteResources[kind + 9].animations.length];
                for (int index = 0; index < sprites[kind].length; index++)
                {
                    sprites[kind][index] = new Sprite (GameEngine.spriteResources[kind + 9], 0, 0);
                    sprites[kind][index].setAnimation (index, -1);
                }
            }
		}

		for (int slot = 0; slot != entitySlots.length; slot++)
		{
		    entitySlots[slot][4] = 0;

			for (int start = slot * maxPerTemplate, e = start; e < start + maxPerTemplate; e++)
			    entityStates[e][6] = -1;
		}
	}

	static void updateEntities ()
	{
		int     active = 0;
		boolean moved;

	    activeCount     = 0;
		perSlotLimit    = maxPerTemplate;

		for (int slot = 0; slot != entitySlots.length; slot++)
		    if (entitySlots[slot][4] == 1)
		    {
	            short[] ss = templateStats[entitySlots[slot][5]];

			    for (int start = slot * maxPerTemplate, end = start + (maxPerTemplate > ss[8] ? ss[8] : maxPerTemplate), e = start; e < end; e++)
				    if (entityStates[e][6] > 0)
				        activeCount++;

	            active++;
		    }

		// Shares about 1000 live rows among the active slots: 8 slots with 1200 live rows get 125
		// each. More than 1000 live rows needs at least 7 slots, so the limit stays under 150 and
		// inside each slot's rows.
		if (activeCount > 1000 && active > 0)
		    perSlotLimit = 1000 / active;

		activeCount = 0;

		for (int slot = 0; slot != entitySlots.length; slot++)
			if (entitySlots[slot][4] == 1)
			{
			    int step = GameCanvas.deltaTime;

			    moved = false;

	            short[] ss = templateStats[entitySlots[slot][5]];

	            // remaining emission time of the slot
			    if (entitySlots[slot][3] > 0)
			    {
			        entitySlots[slot][3] -= step;
			        if (entitySlots[slot][3] < 0)
			            entitySlots[slot][3] = 0;
			    }

			    for (int start = slot * maxPerTemplate, end = start + perSlotLimit, e = start; e < end; e++)
			    {
			        int[]   st;

				    // A row with life 0 is still stepped once, which drives its life negative, so
				    // later frames skip it.
				    if ((st = entityStates[e])[6] >= 0)
					{
					    st[6] -= step;
					    st[0] += st[2] * step;
					    st[1] += st[3] * step;
					    // Gravity ss[2] and drag ss[3] are rates per 1000 units of step; drag
					    // pulls horizontal velocity toward zero without crossing it.
					    st[3] += ss[2] * step / 1000;

	                    if (st[2] > 0)
						{
							st[2] -= ss[3] * step / 1000;
						    if (st[2] < 0)
						        st[2] = 0;
						}
					    else
					        if (st[2] < 0)
					        {
								st[2] += ss[3] * step / 1000;
						        if (st[2] > 0)
						            st[2] = 0;
						    }

	                    st[3] += st[5];
					    st[2] += st[4];
	                    activeCount++;
	                    moved = true;
				    }
			    }

				// Emission is due every ss[7] units while emission time remains. After it ends, a
				// slot with no row stepped this frame is freed, and its emitter actor's
				// renderParams[0], which spawnEntity set to the slot index, becomes -1.
				if (entitySlots[slot][3] != 0)
				{
				    entitySlots[slot][2] += step;

				    if (entitySlots[slot][2] >= ss[7])
				    {
				        entitySlots[slot][2] = 0;
				        emitParticles (slot);
				    }
				}
				else
				    if (!moved)
	                {
					    entitySlots[slot][4] = 0;
					    entityActors[slot]   = null;
					    GameEngine.emitterActors[slot].renderParams[0] = -1;
				    }
			}

	    activeCount = 0;
	}

	// Restarts expired particles of a slot, at most ss[6] of them per call
	private static void emitParticles (int slot)
	{
	    short[] ss        = templateStats[entitySlots[slot][5]];
	    short[] ss2       = templateExtra[entitySlots[slot][5]];
	    int     remaining = ss[6];

	    for (int start = slot * maxPerTemplate, end = start + (maxPerTemplate > ss[8] ? ss[8] : maxPerTemplate), e = start; e < end; e++)
	    {
	        int[]   st;

	        (st = entityStates[e])[7] = ss2[1];

	        if (st[6] <= 0)
	        {
	            int x = entitySlots[slot][0];
	            int y = entitySlots[slot][1];

	            // A positive spread width in column 9 moves the row a random distance along x and
	            // shifts y by curveOffset of columns 6-8 there; both shifts are converted to fixed
	            // point by << 8.
	            if (entitySlots[slot][9] > 0)
	            {
	                int offset = GameCanvas.nextRandom () % entitySlots[slot][9];
	                y += GameEngine.curveOffset (entitySlots[slot][6], entitySlots[slot][7], entitySlots[slot][8], -offset) << 8;
	                x = (offset << 8) + entitySlots[slot][0];
	            }

	            // ss[1] here and ss2[3] below are modulus divisors, so each must be nonzero or an
	            // ArithmeticException is thrown.
	            int angle = entitySlots[slot][10] + GameCanvas.nextRandom () % ss[1];
	            int accelPercent = ss2[4];
	            if (ss2[5] > 0)
	                accelPercent += GameCanvas.nextRandom () % ss2[5];

	            st[0] = x;
	            st[1] = y;
	            st[2] = GameCanvas.fromFixed (ss[4] * GameCanvas.cos (GameCanvas.toAngle (angle)));
	            st[3] = GameCanvas.fromFixed (ss[4] * GameCanvas.sin (GameCanvas.toAngle (angle)));
	            st[4] = accelPercent * st[2] / 100;
	            st[5] = accelPercent * st[3] / 100;
	            st[6] = ss2[2] + GameCanvas.nextRandom () % ss2[3];
	            st[8] = 0;
	            // Rounded up so that life/st[9] stays below the frame count: life 1000 with 10
	            // frames gives 101, which yields frames 9 down to 0.
	            st[9] = st[6] / sprites[ss2[0]][st[7]].getFrameCount () + 1;

	            // The count is checked after the restart, so an ss[6] of 0 or less still restarts
	            // one row.
	            if (--remaining <= 0)
	                break;
	        }
	    }
	}

	/**
	 * Claims the first free slot with template 2. Elapsed time starts at ss[7], so emission is due
	 * on the first update that still has emission time. Returns -1 when all 30 slots are in use;
	 * reserved is not read.
	 */
	static int spawnEntity (int posX, int posY, int reserved, Actor actor)
	{
	    int         slotId  = -1;
	    Actor       actor1  = actor;
	    int         templateIndex = 2;
	    int         posX1   = posX;
	    int         posY1   = posY;
	    short[]     ss;

		for (int slot = 0; slot != entitySlots.length; slot++)
			if (entitySlots[slot][4] == 0)
			{
			    ss = templateStats[templateIndex];
			    entitySlots[slot][3] = ss[9];
			    entitySlots[slot][0] = posX1;
			    entitySlots[slot][1] = posY1;
	            entitySlots[slot][2] = ss[7];
	            entitySlots[slot][5] = templateIndex;
	            entitySlots[slot][4] = 1;
	            entitySlots[slot][10] = ss[0];
	            entitySlots[slot][6] = 0;
	            entitySlots[slot][7] = 0;
	            entitySlots[slot][8] = 0;
	            entitySlots[slot][9] = 0;
	            entitySlots[slot][11] = 0;
	            entitySlots[slot][12] = 0;
	            entitySlots[slot][13] = 0;
	            entityActors[slot] = actor1;

				GameEngine.emitterActors[slot].renderParams[0] = slot;
				GameEngine.emitterActors[slot].posX = entitySlots[slot][0] + GameCanvas.randomRange (0, GameCanvas.scale (100));
				GameEngine.emitterActors[slot].posY = entitySlots[slot][1];
			    return slot;
			}

	    return slotId;
	}

	static Actor[] createActors ()
	{
	    Actor[] actors = new Actor[maxSlots];

		for (int index = 0; index < maxSlots; index++)
			actors[index] = Actor.create (new int[] { -6, -6, 0, 0, 0 });

	    return actors;
	}

	/**
	 * info[0] is a slot index, and -1 draws nothing. Rows are capped at the smaller of
	 * perSlotLimit and ss1[8], and only rows with positive life are drawn. activeCount counts
	 * them, starting from the 0 that updateEntities leaves.
	 */
	static void drawEntity (Graphics graphics, int[] info)
	{
	    if (info[0] > -1)
	    {
	        int     slot        = info[0];
	        Graphics graphics1  = graphics;
	        int tint            = entitySlots[slot][13];
	        Sprite  sprite1     = null;
	        short[] ss     = templateExtra[entitySlots[slot][5]];
	        short[] ss1     = templateStats[entitySlots[slot][5]];

	        for (int start = slot * maxPerTemplate, end = start + (perSlotLimit > ss1[8] ? ss1[8] : perSlotLimit), e = start; e < end; e++)
	        {
	            int[]   st;

	            if ((st = entityStates[e])[6] > 0)
	            {
	                short sprite = ss[0];
	                Sprite sprite2 = sprites[sprite][st[7]];
					int x = GameCanvas.fromFixed (st[0]) - Sprite.getOffsetX (0);
					int y = GameCanvas.fromFixed (st[1]) - Sprite.getOffsetY (0);

	                (sprite1 = sprite2).getRenderer ().setTint (tint);
					sprite1.setPosition (x, y);
					// The frame index falls as life runs down and ends at 0.
					sprite1.setFrame (st[6] / st[9]);
	                sprite1.draw ();
	                activeCount++;
				}
            }
        }
    }
}
