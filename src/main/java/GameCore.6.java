// Core game state, including the cinematic script track engine.
public final class GameCore extends Settings implements GameSettings, LayoutConstants {
	
	private static int[] buttonIds = { 33, 45 };
	
	// raw bytes of the cinematic scripts
	private static byte[] scriptBytes;
	
	// per-track state: frame counter, last and current read position, end offset and per-frame movement
	private static int[] enemyTypes, prevTrackPos, trackEndPos, trackEnds, deltaX, deltaY;
	
	// track type (1 camera, 2 object, 3 buffered actor) and track flags (bit 0: move between key frames)
	private static byte[] trackTypes, trackFlags;
	
	// actors driven by object tracks (type 2) and by buffered actor tracks (type 3)
	private static Actor[] entityList, entityBuffer;
	
	// cleared whenever a script sets the camera position
	private static Actor activeActor;
	
	/**
	 * isCompleteFlag is read and cleared by opcode 60. isWaitingInput is set by opcode 11 and by
	 * each camera step between key frames, and nothing here clears it.
	 */
	private static boolean isCompleteFlag, isWaitingInput;
	
	// actor kept in sync with the camera target
	public static Actor avatarSprite;
	
	// screen size
	public static int screenWidth, screenHeight;
	
	// selects the branch taken by script commands 57 and 59
	private static boolean conditionResult;
	
	// advances a cinematic track by one frame; returns true once the track has finished
	private static boolean advanceTrack(int index) {
		// trackEndPos[index] holds the script offset of the next key frame header. The header is a
		// 2-byte frame number, then a 1-byte command count, then each command as a 1-byte opcode
		// followed by its parameters. The value becomes -1 below once a key frame's commands run
		// up to or past trackEnds[index], and from then on every call returns true without
		// touching the counter.
		if (trackEndPos[index] == -1) { // track finished or not started
			return true;
		}

		// The counter is raised before the comparison, so a key frame fires on the very call that
		// brings the counter up to its frame number. Between key frames the counter keeps rising
		// by one per call.
		enemyTypes[index]++; // advance the track's frame counter
		
		// This is a little-endian signed 16-bit read, the same pattern used for every 2-byte
		// parameter below. Bytes 0x2C, 0x01 give 0x012C = 300, and bytes 0xFF, 0xFF give -1. The
		// key frame fires only on exact equality, so a frame number at or below the current
		// counter is never matched.
		short delay = (short)(( (scriptBytes[trackEndPos[index] + 1]) & 0xff ) << 8 | ( (scriptBytes[trackEndPos[index] + 0]) & 0xff )); // 2-byte frame of the next key frame
		
		if (enemyTypes[index] == delay) { // key frame reached
			int pos = trackEndPos[index] + 2; // read offset in the script
			
			// The count is unsigned, from 0 to 255. A count of zero runs no commands but still
			// moves the track on to the next header and recomputes the movement step.
			int commands = (scriptBytes[pos++] & 0xff); // read 1-byte number of commands
			
			for (int j = 0; j < commands; j++) { // run the key frame's commands
				int cmd; // selected command
				
				// Each case must advance pos by exactly the number of parameter bytes its opcode
				// carries. Both the loop and the lookahead after it rely on pos landing on the
				// next opcode or header.
				switch (cmd = (scriptBytes[pos++] & 0xff)) {
				
					// Unlike opcode 12, this case also calls Actor.resetAll and sets
					// isWaitingInput. Both cases clear activeActor.
					case 11: { // 0x0B = 11: Set camera position
						short x = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff )); // xpos
						pos += 2;
						
						short y = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff )); // ypos
						pos += 2;
						
						Camera.setTarget(1, x, y);
						// avatarSprite is read back from Camera.getTargetX/Y rather than taken
						// from x and y, so it mirrors the target exactly as Camera holds it.
						avatarSprite.fixedPosX = toFixed(Camera.getTargetX(1));
						avatarSprite.fixedPosY = toFixed(Camera.getTargetY(1));
						Actor.resetAll();
						isWaitingInput = true;
						activeActor = null;
					} break;
					
					// The script point is shifted by half the screen. With a 240x320 screen, x=500
					// and y=400 give a target of (380, 240), which places the point at the centre
					// of the view.
					case 12: { // 0x0C = 12: Set camera position (accounts for screen center)
						short x = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff )); // xpos
						pos += 2;
						short y = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff )); // ypos
						pos += 2;

						Camera.setTarget(1, x - screenWidth / 2, y - screenHeight / 2);
						avatarSprite.fixedPosX = toFixed(Camera.getTargetX(1));
						avatarSprite.fixedPosY = toFixed(Camera.getTargetY(1));
						activeActor = null;
					} break;
					
					// Opcode 13 carries 1 + 2 + 2 = 5 parameter bytes, and they are only stepped
					// over.
					case 13: // 0x0D = 13: parameters are skipped
						pos++;
						pos += 2;
						pos += 2;
						break;
					
					// The position is written straight into fixed form. The movement step computed
					// after the loop starts from this value.
					case 21: { // 0x15 = 21: Set Object position
						StringBuffer append = new StringBuffer().append("Object Track Index ").append(index);
						short x = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff )); // xpos
						pos += 2;
						short y = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff )); // ypos
						pos += 2;
						append = new StringBuffer().append("Object SetPos ").append(index).append(", ").append(x).append(", ").append(y);
						entityList[index].fixedPosX = toFixed(x);
						entityList[index].fixedPosY = toFixed(y);
					} break;
					
					// The second argument to playAnimation is always -1 here.
					case 22: { // 0x16 = 22: Play animation for Object
						int value4 = (scriptBytes[pos++] & 0xff);
						if (entityList[index] != null && entityList[index].animPlayer != null) {
							StringBuffer append = new StringBuffer().append("Object ").append(entityList[index].id).append(" SetAnim ").append(value4);
							entityList[index].animPlayer.playAnimation(value4, -1);
						}
					} break;
						
					// The 4-byte parameter is read little-endian and its bits are ORed into
					// flags. Bits 0x800000 and
					// 0x20000000 also set the separate frozen and animStopped fields.
					case 23: { // 0x17 = 23: AddFlags for object
						int value = ( ( (scriptBytes[pos + 3]) & 0xff ) << 24 | ( (scriptBytes[pos + 2]) & 0xff ) << 16 | ( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ) );
						pos += 4;
						StringBuffer append = new StringBuffer().append("Sprite ").append(entityList[index].spriteId)
								.append(" mmap ").append(entityList[index].mapId)
								.append(" Object AddFlags ").append(value);
						if ((value & 0x800000) != 0) { 
							entityList[index].frozen = true;
						}
						
						// freeze animation
						if ((value & 0x20000000) != 0) {
							append = new StringBuffer().append("Stop the Object Anim at Index = ").append(index);			
							entityList[index].animStopped = true;
						}
						entityList[index].flags |= value;
					} break;
					
					// Only the bits present in value are cleared. frozen and animStopped are reset
					// only when their bits are part of the mask.
					case 24: { // 0x18 = 24: RemoveFlags for object
						int value = ( ( (scriptBytes[pos + 3]) & 0xff ) << 24 | ( (scriptBytes[pos + 2]) & 0xff ) << 16 | ( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ) );
						pos += 4;
						StringBuffer append = new StringBuffer().append("Sprite ").append(entityList[index].spriteId)
									.append(" mmap ").append(entityList[index].mapId)
									.append(" Object RemoveFlags ").append(value);
						if ((value & 0x800000) != 0) { 
							entityList[index].frozen = false;
						}
						
						// resume animation
						if ((value & 0x20000000) != 0) {
							append = new StringBuffer().append("Resume the Object Anim  at Index = ").append(index);			
							entityList[index].animStopped = false;
						}
						
						entityList[index].flags &= ~value;
						
					} break;
						
					// Four parameter bytes are stepped over.
					case 31: { // 0x1F = 31: parameters are skipped
						pos += 2;
						pos += 2;
					break; }
						
					// Two parameter bytes are stepped over.
					case 32: { // 0x20 = 32: parameter is skipped
						pos += 2;
					break; }
						
					// Opcodes 34, 35 and 36 read two, three and four shorts respectively. They
					// pass them to updateObjectState and fill the remaining arguments with -1.
					case 34: { // 0x22 = 34
						short a4 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						short b4 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						updateObjectState(a4, b4, -1, -1);
					break; }
						
					case 35: { // 0x23 = 35
						short a3 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						short b3 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						short c3 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						updateObjectState(a3, b3, c3, -1);
					break; }
						
					case 36: { // 0x24 = 36
						short a2 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						short b2 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						short c2 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						short d2 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						updateObjectState(a2, b2, c2, d2);
					break; }
						
					// Opcodes 37 to 39 follow the same padding pattern for executeCommand. The
					// first short is the command id, and any unused argument is -1.
					case 37: { // 0x25 = 37: command with one parameter
						short p1 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand(p1, -1, -1, -1, -1);
					} break;
						
					case 38: { // 0x26 = 38: same as 0x25 with one more parameter
						short p1 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						short p2 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand(p1, p2, -1, -1, -1);
					} break;
						
					case 39: { // 0x27 = 39: same as 0x25 with two more parameters
						short p1 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						short p2 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						short p3 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand(p1, p2, p3, -1, -1);
					} break;
						
					// This is the buffered-actor counterpart of opcode 21, writing into
					// entityBuffer at the same track index.
					case 41: { // 0x29 = 41: Set position of buffered actor
						short x3 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff )); // xPos
						pos += 2;
						short y3 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff )); // yPos
						pos += 2;
						entityBuffer[index].fixedPosX = toFixed(x3);
						entityBuffer[index].fixedPosY = toFixed(y3);
					} break;
						
					// Only one parameter byte is read. The animation is played with -1 as its
					// second argument, as in opcode 22.
					case 42: { // 0x2A = 42: Play animation for buffered actor
						int value4 = (scriptBytes[pos++] & 0xff);
						entityBuffer[index].animPlayer.playAnimation(value4, -1);
					} break;
						
					// Like opcode 23, this case ORs the bits into the existing flags, but when bit
					// 0x800000 is present, only frozen is set and nothing is merged. For example,
					// a value of 0x800001 sets frozen but leaves bit 1 of flags untouched.
					case 43: { // 0x2B = 43: AddFlags for buffered actor
						int value = ( ( (scriptBytes[pos + 3]) & 0xff ) << 24 | ( (scriptBytes[pos + 2]) & 0xff ) << 16 | ( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ) );
						pos += 4;
						
						if ((value & 0x800000) != 0) { 
							entityBuffer[index].frozen = true;
						}
						else
							entityBuffer[index].flags |= value;
					} break;
						
					// This follows the same rule as opcode 43. A mask that contains 0x800000 only
					// clears frozen, and none of its other bits are removed from flags.
					case 44: { // 0x2C = 44: RemoveFlags for buffered actor
						int value = ( ( (scriptBytes[pos + 3]) & 0xff ) << 24 | ( (scriptBytes[pos + 2]) & 0xff ) << 16 | ( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ) );
						pos += 4;
						
						if ((value & 0x800000) != 0) {
							entityBuffer[index].frozen = false;								
						}
						else
							entityBuffer[index].flags &= ~value;
					} break;
						
					// Opcode 50 becomes executeCommand id 100, with the scene group and track as
					// its parameters.
					case 50: { // 0x32 = 50: Start cinematic
						short sceneGroup = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						short track = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(sceneGroup)
							.append("   ").append(track);

						new StringBuffer().append("Starting ").append(track);
						executeCommand(
								100,    
								sceneGroup,
								track,
								-1,
								-1
						);
					}
					break;
						
					// Opcodes 51 to 74 each forward their shorts to a fixed executeCommand id,
					// padding the rest with -1. Here 51 maps to 104.
					case 51: { // 0x33 = 51
						short npcGroup = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						short dialog = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand ( 
								104,
								npcGroup,  
								dialog,
								-1,
								-1
						);
					} break;
				
					// Opcode 52 maps to executeCommand id 105.
					case 52: { // 0x34 = 52
						short type = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						short question = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand(
								105,
								type,  
								question,
								-1,
								-1
						);
					} break;
				
					// Opcode 53 maps to executeCommand id 103 with a single parameter.
					case 53: { // 0x35 = 53
						short mapPos = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						executeCommand(
								103,
								mapPos,
								-1,
								-1,
								-1
						);
					} break;
				
					// Opcode 54 maps to executeCommand id 106 with a single parameter.
					case 54: { // 0x36 = 54
						short mapPath = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						executeCommand(
							106,
							mapPath,
							-1,
							-1,
							-1
						);
					} break;
					
					// The script stores the shorts in the order complete, bronze, silver, gold,
					// anim. The calls use them in a different order: 104 gets (complete, bronze),
					// 105 gets (gold, anim) and 106 gets (silver). Reordering the reads would
					// shift every argument.
					case 55: { // 0x37 = 55: runs commands 104, 105 and 106 in a row
						short complete = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						short bronze = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						short silver = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						short gold = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						short anim = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand(
								104,
								complete,  
								bronze,
								-1,
								-1
						);
							
						executeCommand(
								105,
								gold,
								anim,
								-1,
								-1
						);
						
						executeCommand(
								106,
								silver,
								-1,
								-1,
								-1
						);
					} break;
				
					// Opcode 56 maps to executeCommand id 107.
					case 56: { // 0x38 = 56
							
						short p1_PushButton_Base = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short degree = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						executeCommand(
								107,
								p1_PushButton_Base,
								degree,
								-1,
								-1
						);
					} break;
				
					// All four shorts are consumed whether or not the condition holds, which keeps
					// pos aligned. The first short is itself the executeCommand id.
					case 57: { // 0x39 = 57: command run only while conditionResult is set
						short item = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						short group = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						short f = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						short o = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;		
						
						if ( conditionResult ) {
							executeCommand ( 
									item,
									group,
									f,
									o,
									-1
							);
						} 
					} break;
				
					// Opcode 58 maps to executeCommand id 109.
					case 58: { // 0x3A = 58
						
						short battle = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short lose = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						executeCommand ( 
								109,
								battle,
								lose,
								-1,
								-1
						);
					} break;
				
					// As with opcode 57, every parameter is read before the test, so a skipped
					// call still advances pos by 8 bytes.
					case 59: { // 0x3B = 59: command 110 run only while conditionResult is not set
						
						short p1_Quest = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short msg = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short entry = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						short damage = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						if (!conditionResult) {
							executeCommand(
									110,
									p1_Quest,
									msg,
									entry,
									damage
							); 
						}

					} break;

					// Opcode 60 maps to executeCommand id 111.
					case 60: { // 0x3C = 60
						
						short map = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short item1 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short item2 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand ( 
								111, 
								map,
								item1,
								item2,
								-1
						);
							
						// isCompleteFlag is tested after command 111 returns, so any change that
						// call makes is seen here. It is then cleared, so moveToSlot runs once per
						// time the flag is set.
						if(isCompleteFlag){  
							moveToSlot(0, 21, false);
							isCompleteFlag = false;
						}
					} break;
					
					// Opcode 61 maps to executeCommand id 112.
					case 61: { // 0x3D = 61
						
						short map = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short item1 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short item2 = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand ( 
								112, 
								map,
								item1,
								item2,
								-1
						);
					} break;

					// Opcode 62 maps to executeCommand id 113.
					case 62: { // 0x3E = 62
						short param = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand(
								113,  
								param,
								-1,
								-1,
								-1
						);
					} break;

					// Like opcode 57, the command id comes from the script, but this call is
					// unconditional and passes three parameters.
					case 63: { // 0x3F = 63: command id and three parameters taken from the script
						
						short a = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short g = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short h = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						short i = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand(
								a,  
								g,
								h,
								i,
								-1
						);
					} break;

					// Opcode 64 maps to executeCommand id 116.
					case 64: { // 0x40 = 64
						short a = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						executeCommand (
								116,
								a,
								-1,
								-1,
								-1
						);
					} break;

					// Opcode 65 maps to executeCommand id 118.
					case 65: { // 0x41 = 65
				
						short a = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short b = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short c = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand ( 
								118, 
								a,
								b,
								c,
								-1
						);
					} break;

					// Opcode 66 maps to executeCommand id 119.
					case 66: { // 0x42 = 66
					 	
						short mapName = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short someID = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short groupID = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand (
								119,
								mapName,
								someID,
								groupID,
								-1
						);
					} break;

					// Opcode 67 maps to executeCommand id 121.
					case 67: { // 0x43 = 67
						
						short a = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short msg = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand ( 
						 		121,
								a,
								msg,
								-1,
								-1
						);
					} break;

					// Opcode 68 maps to executeCommand id 122.
					case 68: { // 0x44 = 68
						
						short a = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short b = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short c = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand ( 
								122,
								a,
								b,
								c,
								-1
						);		
					} break;
							
					// Opcode 69 maps to executeCommand id 123.
					case 69: { // 0x45 = 69
						short gameMode = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand (
								123,
								gameMode,
								-1,
								-1,
								-1
						);
					} break;

					// Opcode 70 maps to executeCommand id 124.
					case 70: { // 0x46 = 70
						
						short a = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand(
								124,
								a,
								-1,
								-1,
								-1
						);
					} break;

					// Opcode 71 maps to executeCommand id 129.
					case 71: { // 0x47 = 71
						short a =  (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						executeCommand (
								129,
								a,
								-1,
								-1,
								-1
						);
					} break;

					// Opcode 72 maps to executeCommand id 134.
					case 72: { // 0x48 = 72
						
						short message = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short subMessage = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
								
						short value = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						executeCommand(
								134,
								message,
								subMessage,
								value,  
								-1
						);
					} break;

					// Opcode 73 maps to executeCommand id 135.
					case 73: { // 0x49 = 73
					 	
						short a = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand(
								135,  
								a,
								-1,
								-1,
								-1
						);
					} break;

					// Opcode 74 maps to executeCommand id 136.
					case 74: { // 0x4A = 74
						
						short a = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						 
						short b = (short)(( (scriptBytes[pos + 1]) & 0xff ) << 8 | ( (scriptBytes[pos + 0]) & 0xff ));
						pos += 2;
						
						executeCommand ( 
								136,
								a,
								b,
								-1,
								-1
						);
					} break;
	
					// An unknown opcode consumes no parameter bytes, so the next byte is read as
					// the following opcode.
					default: {
					} 
				}
			}
			
			// The steps are zeroed first. If the next key frame does not begin with a position
			// opcode matching the track type, the track does not move between frames.
			deltaX[index] = 0;
			deltaY[index] = 0;
			// prevTrackPos keeps the header offset of the key frame that just ran.
			prevTrackPos[index] = trackEndPos[index];

			// This call still returns false. The top check returns true on the next call.
			if (pos >= trackEnds[index]) // end of the track reached
				trackEndPos[index] = -1;
			else {
				trackEndPos[index] = pos;
				
				// per-frame movement towards the position set by the next key frame
				int frame = enemyTypes[index];
				// x is the next key frame's frame number, and x - frame is the number of frames
				// left until it fires. Only the first command of that key frame is inspected: its
				// opcode sits at pos+3 after the 2-byte frame number and the count byte, with its
				// x at pos+4 and its y at pos+6.
				short x = (short)(( ( (scriptBytes[pos + 1]) & 0xff ) << 8 ) | ( (scriptBytes[pos + 0]) & 0xff ));
				// The track type decides which opcode counts as a position command: 11 or 12 for
				// the camera, 21 for objects and 41 for buffered actors.
				switch (trackTypes[index]) {
					case 1: { // camera
						if (scriptBytes[pos + 3] ==  11) {
							short y = (short)(( ( (scriptBytes[(pos + 4) + 1]) & 0xff ) << 8 ) | ( (scriptBytes[(pos + 4) + 0]) & 0xff ));
							short z = (short)(( ( (scriptBytes[(pos + 6) + 1]) & 0xff ) << 8 ) | ( (scriptBytes[(pos + 6) + 0]) & 0xff ));
							// For example, with the camera target x at 100, the next key frame at
							// frame 30, the counter at 10 and a new x of 160, this computes
							// ratio(toFixed(60), toFixed(20)), spreading 60 units over 20 frames.
							deltaX[index] = ratio((toFixed(y - Camera.getTargetX(1))), (toFixed(x - frame)));
							deltaY[index] = ratio((toFixed(z - Camera.getTargetY(1))), (toFixed(x - frame)));
						} else if (scriptBytes[pos + 3] ==  12) {
							int z = (short)(( ( (scriptBytes[(pos + 4) + 1]) & 0xff ) << 8 ) | ( (scriptBytes[(pos + 4) + 0]) & 0xff ));
							int v2 = (short)(( ( (scriptBytes[(pos + 6) + 1]) & 0xff ) << 8 ) | ( (scriptBytes[(pos + 6) + 0]) & 0xff ));
							// The half-screen offset of opcode 12 is applied here too, so the step
							// aims at the centred target.
							deltaX[index] = ratio((toFixed(z - screenWidth / 2 - Camera.getTargetX(1))), (toFixed(x - frame)));
							deltaY[index] = ratio((toFixed(v2 - screenHeight / 2 - Camera.getTargetY(1))), (toFixed(x - frame)));
						}
					} break;
					case 2: { // objects
						if (scriptBytes[pos + 3] == 21) {
							short y = (short)(( ( (scriptBytes[(pos + 4) + 1]) & 0xff ) << 8 ) | ( (scriptBytes[(pos + 4) + 0]) & 0xff ));
							short z = (short)(( ( (scriptBytes[(pos + 6) + 1]) & 0xff ) << 8 ) | ( (scriptBytes[(pos + 6) + 0]) & 0xff ));
							// The step is the ratio of target minus current fixed position to the
							// frames remaining. Buffered actors below use the same form.
							deltaX[index] = ratio((toFixed(y) - entityList[index].fixedPosX), (toFixed(x - frame)));
							deltaY[index] = ratio((toFixed(z) - entityList[index].fixedPosY), (toFixed(x - frame)));
						}
					} break;
					case 3: { // buffered actors
						if (scriptBytes[pos + 3] == 41) {
							short y = (short)(( ( (scriptBytes[(pos + 4) + 1]) & 0xff ) << 8 ) | ( (scriptBytes[(pos + 4) + 0]) & 0xff ));
							short z = (short)(( ( (scriptBytes[(pos + 6) + 1]) & 0xff ) << 8 ) | ( (scriptBytes[(pos + 6) + 0]) & 0xff ));
							deltaX[index] = ratio((toFixed(y) - entityBuffer[index].fixedPosX), (toFixed(x - frame)));
							deltaY[index] = ratio((toFixed(z) - entityBuffer[index].fixedPosY), (toFixed(x - frame)));
						}
					} break;
					default:
						break;
				}
			}

		} else if ((trackFlags[index] & 1) != 0 ) {
			// between key frames: move by the per-frame delta
			switch (trackTypes[index]) {
				// The step is added to the current target in fixed form, converted back with
				// fromFixed and stored in Camera. avatarSprite is then re-read from Camera so the
				// two stay equal.
				case 1: { // camera
					avatarSprite.fixedPosX = toFixed(Camera.getTargetX(1)) + deltaX[index];
					avatarSprite.fixedPosY = toFixed(Camera.getTargetY(1)) + deltaY[index];
					Camera.setTarget(1, Settings.fromFixed(avatarSprite.fixedPosX), Settings.fromFixed(avatarSprite.fixedPosY));
					avatarSprite.fixedPosX = toFixed(Camera.getTargetX(1));
					avatarSprite.fixedPosY = toFixed(Camera.getTargetY(1));
					// Each camera step also resets all actors and sets isWaitingInput, just as
					// opcode 11 does.
					Actor.resetAll();
					isWaitingInput = true;
				} break;
				case 2: { // objects
					// updateSprite runs after both coordinates change, so the sprite is refreshed
					// once per frame.
					if (entityList[index] != null) {
						entityList[index].fixedPosX += deltaX[index];
						entityList[index].fixedPosY += deltaY[index];
						entityList[index].updateSprite();
					}
				} break;
				case 3: { // buffered actors
					entityBuffer[index].fixedPosX += deltaX[index];
					entityBuffer[index].fixedPosY += deltaY[index];
				} break;
				default:
					break;
			}
		}

		// false means the track is still running. It is also returned on the call whose key frame
		// reached the end of the track.
		return false;
	}
}
