/*
 * Runs a pooled particle emitter system for up to 30 effects at once. loadData parses a byte
 * stream into per-entry stat and trait tables. allocSlot, update and render all index those tables
 * through a slot's entry number, so loadData must run first. init builds the sprite sets and
 * clears the pool, allocSlot claims a free slot, update ages and moves particles and emits new
 * ones on a timer, and render draws one slot's living particles. All state is static and shared,
 * and each slot owns the particle rows from slot*150 up to slot*150+150.
 */
import javax.microedition.lcdui.Graphics;

final class BattleField implements LayoutMetrics
{
	/**
	 * Two rows of sprites, built from animation data 8 and 9, with one sprite per animation, each
	 * preset to that animation; a particle picks its row by trait 0 of its entry and its column by
	 * its own animation index.
	 */
	private static AnimatedSprite animationSets[][] = null;
	// 30 slots, each owning a block of 150 particles
    private static int particles[][] = new int[4500][10];
    /**
     * Per-slot record: 0 and 1 emitter position, 2 emission timer, 3 remaining emission time, 4
     * state (0 free, 1 active), 5 stat entry, 6 to 8 curve arguments, 9 spread width, 10 base
     * angle, 13 palette.
     */
    private static int slots[][] = new int[30][14];
    private static GameObject[] slotObjects = new GameObject[30];
    /**
     * update recounts this twice and leaves it at zero, and render then adds one per particle
     * drawn.
     */
    private static int visibleCount = 0;
    /**
     * Per-slot particle budget shared by update and render; it is 150 unless the live total
     * exceeds 1000.
     */
    private static int stepLimit = 0;
    /**
     * One row per type-22 record: column 8 caps the particle range, 7 is the emission interval, 6
     * the burst size, 9 the initial emission time.
     */
    private static short unitStats[][];
    /**
     * One row per type-23 record: column 0 picks the sprite set, 1 the animation, 2 and 3 base and
     * spread of lifetime, 4 and 5 base and spread of acceleration percent.
     */
    private static short unitTraits[][];
    
    static void loadData(byte data[])
    {
		int pos = 0;
		int traitCount = 0;
		int statCount = 0;
		int entryCount = 0;
		int nextEntry;
		
		// first pass: count entries and record the row sizes
		while(pos < data.length)
			switch(data[pos++] & 0xff)
			{
			// A record is a count byte followed by that many two-byte values, so skipping count <<
			// 1 bytes lands on the next tag.
			case 22: 
				entryCount++;
				statCount = data[pos++] & 0xff;
				pos += statCount << 1;
				break;
				
			case 23:
				traitCount = data[pos++] & 0xff;
				pos += traitCount << 1;
				break;
			}
		
        // Rows are sized from the last record of each type, so every record of a type needs the
        // same count; any other tag byte is skipped on its own in both passes.
        unitStats = new short[entryCount][statCount];
        unitTraits = new short[entryCount][traitCount];
        int offset = 0;
        nextEntry = 0;
        int entry = 0;
        
        // second pass: read the little-endian shorts
        while(offset < data.length) switch(data[offset++] & 0xff)
        {
        case 22:
        	entry = nextEntry++;
        	int statValues = data[offset++] & 0xff;
        	for(int index = 0; index < statValues; index++)
        	{
        		// Low byte first: bytes 0x10 then 0x01 give 0x0110, or 272.
        		unitStats[entry][index] = (short)((data[offset + 1] & 0xff) << 8 | data[offset] & 0xff);
        		offset += 2;
        	}

        	break;
        	
        // A trait record fills the row of the most recent stat entry, or entry 0 if none came
        // before it.
        case 23:
        	int traitValues = data[offset++] & 0xff;
        	for(int index = 0; index < traitValues; index++)
        	{
        		unitTraits[entry][index] = (short)((data[offset + 1] & 0xff) << 8 | data[offset] & 0xff);
        		offset += 2;
        	}

        	// Turns traits 3 and 5 from percentages of traits 2 and 4 into absolute spreads, which
        	// needs at least six trait values; traits 2 = 500 and 3 = 20 give 100.
        	unitTraits[entry][3] = (short)(unitTraits[entry][3] * unitTraits[entry][2] / 100);
        	unitTraits[entry][5] = (short)(unitTraits[entry][5] * unitTraits[entry][4] / 100);
        	break;
        }
    }

    static void init()
    {
        // Sprites are built once, and only after animation data 8 has loaded; the slot clearing
        // below runs on every call.
        if(MainCanvas.animationData[8] != null && animationSets == null)
        {
            animationSets = new AnimatedSprite[2][];
            for(int k = 0; k < animationSets.length; k++)
            {
                animationSets[k] = new AnimatedSprite[MainCanvas.animationData[k + 8].animations.length];
                for(int l = 0; l < animationSets[k].length; l++)
                {
                    animationSets[k][l] = new AnimatedSprite(MainCanvas.animationData[k + 8], 0, 0);
                    animationSets[k][l].setAnimation(l, -1);
                }

            }

        }
        for(int i = 0; i < slots.length; i++)
        {
            // Frees the slot and marks each of its 150 particles unused with a negative life.
            slots[i][4] = 0;
            int j = i;
            if(i >= 0 && j < slots.length)
            {
                int start = j * 150;
                int end = start + 150;
                for(int p = start; p < end; p++){
                    particles[p][6] = -1;
                }
            }
        }
    }

    static void update()
    {
        visibleCount = 0;
        // The default budget is the full block; over 1000 live particles it becomes 1000 divided
        // by the active slots, so 8 active slots get 125 each.
        stepLimit = 150;
        int activeCount = 0;
        for(int i = 0; i < slots.length; i++)
        {
            if(slots[i][4] != 1)
                continue;
            int slot = i;
            if(i >= 0 && slot < slots.length)
            {
                int start = slot * 150;
                // Counts live particles only within the smaller of stat 8 and 150.
                int end = start + ((unitStats[slots[slot][5]][8] >= 150 ? 150 : unitStats[slots[slot][5]][8]));
                for(int p = start; p < end; p++){
                    if(particles[p][6] > 0)
                        visibleCount++;
                }
            }

            activeCount++;
        }

        // too many live particles: shrink the per-slot update budget
        if(visibleCount > 1000 && activeCount > 0)
            stepLimit = 1000 / activeCount;
        visibleCount = 0;
        for(int k = 0; k < slots.length; k++)
        {
            if(slots[k][4] != 1)
                continue;
            int slot = k;
            int delta = BaseCanvas.frameTime;
            if(slot < 0 || slot >= slots.length)
                continue;
            // Remaining emission time counts down and stops at zero; at zero the slot stops
            // emitting and is freed once no particle is left alive.
            if(slots[slot][3] > 0)
            {
                slots[slot][3] -= delta;
                if(slots[slot][3] < 0)
                    slots[slot][3] = 0;
            }

            boolean alive = false;
            int start = slot * 150;
            int end = start + stepLimit;
            for(int p = start; p < end; p++)
            {
                // Only a negative life means unused, so a particle at exactly zero life is still
                // moved and keeps the slot alive.
                if(particles[p][6] < 0)
                    continue;
                particles[p][6] -= delta;
                // Position advances by velocity times delta, then vertical velocity gains stat 2
                // scaled by delta / 1000.
                particles[p][0] += particles[p][2] * delta;
                particles[p][1] += particles[p][3] * delta;
                particles[p][3] += (unitStats[slots[slot][5]][2] * delta) / 1000;
                // Stat 3 drags horizontal velocity toward zero and is clamped so the sign never
                // flips.
                if(particles[p][2] > 0)
                {
                    particles[p][2] -= (unitStats[slots[slot][5]][3] * delta) / 1000;
                    if(particles[p][2] < 0)
                        particles[p][2] = 0;
                } else
                if(particles[p][2] < 0)
                {
                    particles[p][2] += (unitStats[slots[slot][5]][3] * delta) / 1000;
                    if(particles[p][2] > 0)
                        particles[p][2] = 0;
                }
                // The per-step increments set at spawn are added once per update, whatever the
                // delta.
                particles[p][3] += particles[p][5];
                particles[p][2] += particles[p][4];
                visibleCount++;
                alive = true;
            }

            if(slots[slot][3] != 0)
            {
                // allocSlot starts this timer at stat 7, so the first active update emits at once,
                // and later bursts come each time stat 7 of time accumulates.
                slots[slot][2] += delta;
                if(slots[slot][2] >= unitStats[slots[slot][5]][7])
                {
                    slots[slot][2] = 0;
                    int owner = slot;
                    if(slot >= 0 && owner < slots.length)
                    {
                        // At most stat 6 particles with life at or below zero are respawned per
                        // burst; the scan stops once that many are placed.
                        short remaining = unitStats[slots[owner][5]][6];
                        short animation = unitTraits[slots[owner][5]][1];
                        int first = owner * 150;
                        int last = first + ((unitStats[slots[owner][5]][8] >= 150 ? 150 : unitStats[slots[owner][5]][8]));
                        for(int p = first; p < last; p++)
                        {
                            // Every particle in range, live or not, takes the entry's current
                            // animation index.
                            particles[p][7] = animation;
                            if(particles[p][6] <= 0)
                            {
                                int x = slots[owner][0];
                                int y = slots[owner][1];
                                // With a spread width, x moves by a random amount within it and y
                                // follows the curve at that offset, both shifted left by 8 into
                                // position units.
                                if(slots[owner][9] > 0)
                                {
                                    int offset = BaseCanvas.nextRandom() % slots[owner][9];
                                    y += MainCanvas.evaluateCurve(slots[owner][6], slots[owner][7], slots[owner][8], -offset) << 8;
                                    x = (offset << 8) + slots[owner][0];
                                }
                                // Direction is the base angle plus a random amount below stat 1;
                                // stat 4 is the speed, split by cos and sin.
                                int angle = slots[owner][10] + BaseCanvas.nextRandom() % unitStats[slots[owner][5]][1];
                                int accel = unitTraits[slots[owner][5]][4];
                                if(unitTraits[slots[owner][5]][5] > 0)
                                    accel += BaseCanvas.nextRandom() % unitTraits[slots[owner][5]][5];
                                particles[p][0] = x;
                                particles[p][1] = y;
                                particles[p][2] = BaseCanvas.fromFixed(unitStats[slots[owner][5]][4] * BaseCanvas.cos(BaseCanvas.normalizeAngle(angle)));
                                particles[p][3] = BaseCanvas.fromFixed(unitStats[slots[owner][5]][4] * BaseCanvas.sin(BaseCanvas.normalizeAngle(angle)));
                                // Increments are accel percent of the initial velocity: vx 200
                                // with accel 5 adds 10 per update.
                                particles[p][4] = (accel * particles[p][2]) / 100;
                                particles[p][5] = (accel * particles[p][3]) / 100;
                                particles[p][6] = unitTraits[slots[owner][5]][2] + BaseCanvas.nextRandom() % unitTraits[slots[owner][5]][3];
                                particles[p][8] = 0;
                                // Frame duration is life / frameCount + 1, so life / duration
                                // stays below frameCount: life 1000 with 10 frames gives 101, so
                                // render starts at frame 9 and counts down to 0.
                                particles[p][9] = particles[p][6] / animationSets[unitTraits[slots[owner][5]][0]][particles[p][7]].getFrameCount() + 1;
                                if(--remaining <= 0)
                                    break;
                            }
                        }
                    }

                }
            } else
            if(!alive)
            {
                // Setting the effect object's first param to -1 matches render's check, which
                // draws nothing for a state of -1 or less.
                slots[slot][4] = 0;
                slotObjects[slot] = null;
                MainCanvas.effectObjects[slot].params[0] = -1;
            }
        }

        visibleCount = 0;
    }

    /**
     * Claims the first free slot for stat entry 2 at (x, y), copying that entry's emission time,
     * interval and base angle. It links attackTarget and the matching effect object, then returns
     * the slot index, or -1 when all 30 slots are active.
     */
    static int allocSlot(int x, int y, int z, GameObject attackTarget)
    {
    	int index = 2;
    	int i = y;
    	int j = x;
   
        for(int k = 0; k < slots.length; k++)
        {
            if(slots[k][4] != 0){
            	continue;
            }
            slots[k][3] = unitStats[index][9];
            slots[k][0] = j;
            slots[k][1] = i;
            slots[k][2] = unitStats[index][7];
            slots[k][5] = index;
            slots[k][4] = 1;
            slots[k][10] = unitStats[index][0];
            slots[k][6] = 0;
            slots[k][7] = 0;
            slots[k][8] = 0;
            slots[k][9] = 0;
            slots[k][11] = 0;
            slots[k][12] = 0;
            slots[k][13] = 0;
            slotObjects[k] = attackTarget;
            // The effect object stores the slot index, so its params lead back to this slot.
            MainCanvas.effectObjects[k].params[0] = k;
            MainCanvas.effectObjects[k].posX = slots[k][0] + BaseCanvas.randomRange(0, BaseCanvas.scale(100));
            MainCanvas.effectObjects[k].posY = slots[k][1];
            return k;
        }

        return -1;
    }

    /**
     * Builds 30 objects, one per slot, each from an identical five-value array.
     */
    static GameObject[] createSlotObjects()
    {
        GameObject objects[] = new GameObject[30];
        for(int i = 0; i < 30; i++)        
            objects[i] = GameObject.create(new int[] {
                -6, -6, 0, 0, 0
            });
        
        return objects;
    }

    /**
     * Draws the live particles of the slot named by state[0], using the slot's palette and each
     * particle's remaining life as its frame index.
     */
    static void render(Graphics graphics, int state[])
    {
        if(state[0] <= -1)
            return;
        int k = state[0];
        Graphics g = graphics;
        int palette = slots[k][13];
        int slot = k;
        short animationSet = unitTraits[slots[slot][5]][0];
        short maxParticles = unitStats[slots[slot][5]][8];
        if(slot < 0 || slot >= slots.length)
            return;
        
        int start = slot * 150;
        // Draws at most the smaller of stepLimit and stat 8 particles from the block start.
        int end = start + (stepLimit > maxParticles ? maxParticles : stepLimit);
        for(int p = start; p < end; p++)
            if(particles[p][6] > 0)
            {
            	int animation = particles[p][7];
            	AnimatedSprite sprite = animationSets[animationSet][animation];
            	// Positions are converted with fromFixed and shifted by the sprite offsets of
            	// AnimatedSprite.getOffsetX(0) and getOffsetY(0).
            	int drawX = BaseCanvas.fromFixed(particles[p][0]) - AnimatedSprite.getOffsetX(0);
            	int drawY = BaseCanvas.fromFixed(particles[p][1]) - AnimatedSprite.getOffsetY(0);
            	int frameDuration = particles[p][9];
                sprite.getRenderer().setPalette(palette);
                sprite.setPosition(drawX, drawY);
                sprite.setFrame(particles[p][6] / frameDuration);
                sprite.paint();
                visibleCount++;
            }

    }
}
