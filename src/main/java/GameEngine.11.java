/**
 * Runs the per-frame game update and the scene, dialog and ending flow for a canvas, keeping
 * almost all state in static fields shared with Actor, Sprite and SceneObjects. updateFrame first
 * moves tile animations, tracks the banner, runs screen shake and the timed action prompt. It then
 * either runs a free-camera mode that pans the camera and player and returns early, or a
 * fixed-rate logic tick chosen by controlMode. setScene changes controlMode and remembers the
 * previous mode so dialogs can return to it. Dialog text passes through applyCueCode and
 * layoutDialog, which pages line spans into lineBuffer; updateViewBounds keeps hitBox around the
 * camera.
 */
public final class GameEngine extends GameCanvas implements LayoutConstants, ScreenSize, Updatable {

	public static int moveY;
	public static int stateId;
	private static boolean flagC;

	private static boolean levelReady;
	private static boolean active;

	private static int colOffsets[] = new int[9];
	private static int[] scratchBuffer = new int[30];

	/**
	 * Level ids compared with currentLevel in the ending branch of updateFrame, which uses entries
	 * 0, 6 and 8.
	 */
	public static final int directionOrder[] = {
			0, 8, 6, 4, 1, 3, 5, 7, 2, 9, 10
	};

	private static int[] levelData2;
	private static int[] bonusTable;

	private static boolean actionPending;
	private static boolean backRequested;
	private static String statusText;
	private static boolean comboReady;
	private static boolean hasBonusB;

	private static int hitCount;
	private static byte[] byteBuffer;
	private static boolean[] backgroundActive;
	private static int[] xValues;
	private static int[] yValues;

	private static boolean dialogPending;
	private static boolean dialogActive;
	static Actor activeScene;

	static int delayTicks;
	static int introDelay;
	public static int healthDisplay;
	private static int loadMode;
	private static int fadeMax;
	private static int nextLevel;
	private static int barValue;
	private static int barMax;
	private static int barStart;
	private static boolean barFull;
	private static int deathTimer;
	private static int hudY;
	static int cameraLock;
	static boolean cameraEnabled;
	public static boolean exitRequested3;
	private static boolean extraPassed;
	public static int cameraX;
	public static int[][] buttonRects;
	public static int facingDir;
	private static int[][] itemRects;
	private static boolean effectsPending;
	private static int cutinTicks;
	private static int bannerIndex;
	private static int bannerOffset;
	private static boolean bannerFlip;
	private static boolean exitRequested2;
	public static int cameraX2;
	public static int cameraY2;
	public static int activeBattlezone;
	public static int hitStun;
	public static boolean musicEnabled;
	private static int cinematicTimer;
	public static Model[] sprites;
	public static Model layerOne;
	public static Model glowSprite;
	public static Model fourthLayer;
	public static int activeTrack;
	public static int hitBox[];
	private static Sprite backLayer;
	private static Sprite bannerSprite;
	public static boolean altControl;
	private static Sprite cameraPainter;
	public static boolean endingShown;
	public static boolean cinematicToggle;
	public static boolean skipEnabled;
	private static int eventX;
	private static int eventTimer;
	public static int barSlideX;
	public static int healthCounter;
	public static int playerZ;
	public static int comboCount2;
	private static int focusedSpriteId;
	public static int gold;
	public static int moveInterval;
	public static int spawnRate;
	private static int coinsA;
	private static int elapsedB;
	private static int elapsedC;
	private static int ammo;

	static boolean autoSkip;
	static int cameraRight;
	static int activeSlot;

	/**
	 * Carries leftover frame time between frames: a logic tick runs at 66 and the remainder is
	 * kept, so 40 then 40 gives one tick and leaves 14.
	 */
	private static int frameAccumulator;

	public static int controlMode;
	public static int deathSoundId;

	public static int sceneFrames;
	public static int currentLevel;

	public static Actor camera;
	public static Actor playerEntity;

	private static Sprite overlayAnimA;
	public static int textScroll;
	public static int scrollSpeed;
	public static String currentText2;

	/**
	 * Paged line spans written by layoutDialog: element 0 is the row count, followed by two shorts
	 * per row, where the first is a text offset and the second is zero for an empty padding row.
	 */
	private static short lineBuffer[];
	public static short spriteRow[];
	public static int scrollLimit;
	private static int dialogPhase;
	public static int dialogIndex;
	public static int dialogCount;
	private static Sprite menuSprite;
	private static Sprite dialogBox;
	static boolean hideHud;

	private static int dashDir;
	private static int dashFrames;
	private static int animFrameA;
	private static int animFrameB;
	private static int animFrameC;
	public static Sprite collisionLayer;
	public static int actionIndex;
	public static boolean actionReady;
	public static boolean actionTriggered;
	private static int comboTimer2;
	private static int activeKeyMask;
	private static int comboKey;
	private static int comboCount4;
	private static boolean frameOneDrawn;

	private static boolean frameTwoDrawn;

	/**
	 * Gets the collision sprite's current frame bounds and passes them as a rectangle to
	 * isInsideRect with selector 1; the action prompt uses it as an alternative to a key.
	 */
	private static boolean hitsBoundary() {

		int bounds[] = new int[4];
		collisionLayer.getModel().fillBounds(bounds, collisionLayer.getFrame(), collisionLayer.getCount(),
				collisionLayer.offsetX, collisionLayer.offsetY, 0);
		// fillBounds yields two corners, so the far corner becomes a size: 10..50 turns into x 10
		// and width 40.
		bounds[2] -= bounds[0];
		bounds[3] -= bounds[1];
		return isInsideRect(1, bounds);
	}

	private void updateFrame() {

		Actor.updateDelays();
		// Each of the 33 loaded, rotated tile sets moves its animation position toward gold. With
		// moveInterval 0 it snaps at once; otherwise it moves only on every moveInterval-th
		// hitCount, by at most spawnRate.
		for (int i = 0; i < 33; i++) {

			if (Actor.textureLoaded[i] && Actor.isRotated[i]) {

				int pos = Actor.tileSets[i].hasAnimation();
				if (moveInterval == 0) {

					Actor.tileSets[i].clampY(pos);
					continue;
				}

				// The zero case is handled above, so this modulo never divides by zero.
				if (hitCount % moveInterval != 0)
					continue;

				int diff = gold - pos;
				// The step is |diff| capped at spawnRate, so the position never passes gold: pos
				// 10, gold 25 and spawnRate 4 give clampY(14).
				int step = ((diff < 0) ? -diff : diff) > spawnRate ? spawnRate : (diff < 0) ? -diff : diff;

				if (diff > 0)
					Actor.tileSets[i].clampY(pos + step);
				else if (diff < 0)
					Actor.tileSets[i].clampY(pos - step);
			}
		}

		int bannerX = bannerOffset;
		int bannerY = bannerIndex;
		// The banner point is tested against the scaled visible area; once it has been seen,
		// bannerFlip stays set because nothing here clears it.
		boolean inView = bannerX > camera.posX && bannerX < (camera.posX + scaled(getWidth())) && bannerY > camera.posY
				&& bannerY < (camera.posY + scaled(getHeight()));
		if (inView)
			bannerFlip = true;

		// Shake: while animFrameC is positive the offsets flip sign each frame (+3, -3, +3…), and
		// after that they are zeroed; animFrameC counts down either way.
		if (animFrameA != 0 || animFrameB != 0) {

			if (animFrameC > 0) {

				animFrameA = -animFrameA;
				animFrameB = -animFrameB;
			} else {
				animFrameA = 0;
				animFrameB = 0;
			}

			animFrameC--;
		}

		boolean fired = false;
		// There are two prompt kinds: a meter when comboTimer2 is positive, otherwise a single
		// matching input.
		if (actionIndex > -1 && actionReady) {

			if (comboTimer2 > 0) {

				int bit = 1 << actionIndex;
				int delta = 15;
				int max = 100;
				int start = 50;
				int mask = bit;
				int outcome = 2;
				// barFull marks a finished or unused meter, so the next prompt restarts it at 50
				// of 100.
				if (barFull) {

					barStart = start;
					barMax = max;
					barValue = barStart;
					barFull = false;
				}
					// The meter drains 1 per frame and gains 15 on a correct combination or a
					// touch. From 50, four correct frames give 64, 78, 92 and then 106, which is
					// clamped to 100 and fires.
					--barValue;
					// A correct combination needs the action's bit in activeKeyMask, the mask
					// equal to comboKey, and comboCount4 below 5.
					boolean right = (activeKeyMask & mask) != 0 && activeKeyMask == comboKey && comboCount4 < 5;
					if (right || hitsBoundary())
						barValue += delta;

					if (barValue >= barMax) {
						barValue = barMax;
						barFull = true;
						outcome = 1;
					} else if (barValue <= 0) {
						barValue = 0;
						outcome = 0;
					}

				if (outcome == 1)
					fired = true;
			} else {

				int key;

				// Fires when the pressed key equals 6 + actionIndex or, for the listed action
				// indices, their alternative key or a touch on the collision sprite.
				if ((key = getPressedKey()) == 6 + actionIndex
					|| (actionIndex == 2 && (key == 1 || hitsBoundary()))
					|| (actionIndex == 6 && (key == 4 || hitsBoundary()))
					|| (actionIndex == 4 && (key == 3 || hitsBoundary()))
					|| (actionIndex == 8 && (key == 2 || hitsBoundary()))
					|| (actionIndex == 5 && (key == 5 || hitsBoundary()))
					|| (actionIndex == 10 && (key == 16 || hitsBoundary()))) {
					fired = true;
				}
			}

			// Clearing actionReady makes the prompt fire once; it also sets collision item 32 +
			// actionIndex, sets a 1500 delay, and clears pending presses before the stage switch.
			if (fired) {

				actionTriggered = true;
				collisionLayer.setItem(32 + actionIndex, -1);
				delayTicks = 1500;
				actionReady = false;
				clearPresses();
				// Issues five moves, each with a fresh random offset of -10..10 scaled units
				// around the camera plus cameraX2/cameraY2.
				for (int i = 0; i < 5; i++)
					playerEntity.moveTo(3, camera.posX + cameraX2 + scaled(randomRange(-10, 10)),
							camera.posY + cameraY2);

				int target = 45;
				int idle = 0;
				switchStage(idle, target, false);

			}
		}

		if (hitCount % 1000 == 0)
			System.gc();

		// In free-camera mode the player is frozen. Keys 5 or 11, or option one, restore the
		// player, reapply cheat values and leave the mode. Otherwise the camera pans and the
		// method returns before any logic tick.
		if (exitRequested3) {

			GameEngine engine = this;
			playerEntity.frozen = true;
			Actor.activeParent = null;
			if (isKeyDown(5) || isKeyDown(11) || isOptionOneHit()) {

				playerEntity.frozen = false;
				playerEntity.updateGround();
				exitRequested3 = false;
				refreshCheatValues();
				return;
			}

			// The else-if chain allows one direction per frame, tried in the order up, down, left,
			// right, using a key mask or facingDir 0, 4, 2, 6.
			if (isKeyPressed(1028) || facingDir == 0) {

				camera.posY -= scaled(16);
				if (playerEntity != null)
					playerEntity.posY -= scaled(16);
			} else if (isKeyPressed(2304) || facingDir == 4) {

				camera.posY += scaled(16);
				if (playerEntity != null)
					playerEntity.posY += scaled(16);
			} else if (isKeyPressed(4112) || facingDir == 2) {

				camera.posX -= scaled(16);
				if (playerEntity != null)
					playerEntity.posX -= scaled(16);
			} else if (isKeyPressed(8256) || facingDir == 6) {

				camera.posX += scaled(16);
				if (playerEntity != null)
					playerEntity.posX += scaled(16);
			}

			if (playerEntity != null) {

				// Keeps the player inside the visible rectangle so it is carried along by the pan.
				playerEntity.posX = Actor.clamp(playerEntity.posX, camera.posX, camera.posX + scaled(getWidth()));
				playerEntity.posY = Actor.clamp(playerEntity.posY, camera.posY,
						camera.posY + scaled(getHeight()));
			}

			// Layer 0 is always moved; layers 1 to 3 only when their model exists.
			Sprite.setLayerPosition(0, toScreen(camera.posX), toScreen(camera.posY));
			if (layerOne != null)
				Sprite.setLayerPosition(1, toScreen(camera.posX), toScreen(camera.posY));
			if (glowSprite != null)
				Sprite.setLayerPosition(2, toScreen(camera.posX), toScreen(camera.posY));
			if (fourthLayer != null)
				Sprite.setLayerPosition(3, toScreen(camera.posX), toScreen(camera.posY));

			updateViewBounds();
			activeBattlezone = -1;
			activeSlot = 0;
			cameraRight = 0;
			cameraEnabled = true;
			// cameraEnabled is forced on only for this updateCamera call and switched off again
			// afterwards.
			updateCamera();
			cameraEnabled = false;
                        
			for (int i = 0; i < 11; i++) {

				if (i != 5) {

					Actor nextUnit;
					// The next unit is read before refresh, so the walk does not depend on refresh
					// leaving unit.next unchanged.
					for (Actor unit = Actor.unitLists[i]; unit != null; unit = nextUnit) {

						nextUnit = unit.next;
						unit.refresh();
					}
				}
			}

			return;
		}

		boolean runTick = false;

		// frameDelta is halved while Actor.cooldown4 is positive, so ticks come at half rate.
		if ((frameAccumulator += frameDelta >> (Actor.cooldown4 > 0 ? 1 : 0)) >= 66) {
			frameAccumulator %= 66;
			runTick = true;
		}

		// Actors see ignoreRules on frames that carry no logic tick.
		Actor.ignoreRules = !runTick;

		sceneFrames++;
		switch (controlMode) {
			case 2: // '\002'
				if (runTick) {

					updateBackground();
					// Skipping with key 18 or the second region starts stage 22 and drives
					// updateTracks until it reports done, then cancels the cinematic; without a
					// skip, the cinematic is cancelled once the tracks finish on their own.
					if (dialogPending && (isKeyDown(18) || isInSecondRegion())) {

						startStage22();
						dialogActive = true;
						while (!updateTracks()) updateTracks();

						cancelCinematic();
						resetState();
					} else if (updateTracks())
						cancelCinematic();

					// During a dash the camera is rebased on layer 0's offset and then shifted by
					// the current shake offsets.
					if (dashFrames > 0) {

						dashFrames--;
						camera.posX = scaled(Sprite.getOffsetX(0));
						camera.posY = scaled(Sprite.getOffsetY(0));
						if (animFrameC <= 0) {

							animFrameA = dashDir;
							animFrameB = dashDir;
							animFrameC = dashFrames;
						}

						camera.posX += scaled(animFrameA);
						camera.posY += scaled(animFrameB);
						Sprite.setLayerPosition(0, toScreen(camera.posX), toScreen(camera.posY));
						if (layerOne != null)
							Sprite.setLayerPosition(1, toScreen(camera.posX), toScreen(camera.posY));
						if (glowSprite != null)
							Sprite.setLayerPosition(2, toScreen(camera.posX), toScreen(camera.posY));
						if (fourthLayer != null)
							Sprite.setLayerPosition(3, toScreen(camera.posX), toScreen(camera.posY));
						updateViewBounds();
					}
				}
				break;

			case 5: // '\005'
				if (runTick)
					updateBackground();
				updateCamera();
				break;

			case 0: // '\0'
				if (runTick)
					updateBackground();
				updateCamera();
				break;

			case 6: // '\006'
				if (runTick)
					updateBackground();
				break;

			// Mode 7 re-applies the object flags and setLevel every frame until deathTimer reaches
			// fadeMax. loadMode then picks the next state, and resetting it to 0 makes this run
			// once; setScene refuses to leave mode 7 while loadMode is nonzero.
			case 7: // '\007'
				SceneObjects.setObjectFlag(16, 0, 0);
				SceneObjects.setObjectFlag(16, 1, 0);
				SceneObjects.setObjectFlag(16, 2, 0);
				SceneObjects.setObjectFlag(16, 3, 1);
				SceneObjects.setObjectFlag(16, 4, 0);
				extraPassed = false;
				setLevel(-1, -1, false);
				if (deathTimer >= fadeMax) {

					deathTimer = fadeMax;
					if (loadMode == 3) {

						exitRequested2 = true;
						moveY = 2;
						stateId = 18;
						setPendingIndex(4);
					} else if (loadMode == 1) {

						currentLevel = nextLevel;
						stateId = 18;
						moveY = 2;
						resetView();
						setPendingIndex(4);
					} else if (loadMode == 2) {

						currentLevel = nextLevel;
						stateId = 13;
						moveY = 3;
						setPendingIndex(4);
						// Load mode 2 keeps copies of these four counters before the state change.
						coinsA = barSlideX;
						elapsedB = healthCounter;
						elapsedC = playerZ;
						ammo = comboCount2;
					}
					loadMode = 0;
				}
				break;

			case 1: // '\001'
				// Dialog skip: the focused unit's event and target are cleared, the tracks run to
				// completion, and control returns to the scene saved in deathSoundId.
				if (deathSoundId == 2 && dialogPending && (isKeyDown(18) || isInSecondRegion())) {

					if (focusedSpriteId > 0) {

						Actor unit;
						(unit = Actor.findById(focusedSpriteId)).lastEvent = 0;
						unit.targetId = -1;
					}
					startStage22();
					dialogActive = true;
					while (!updateTracks()) updateTracks();

					setScene(deathSoundId);
					cancelCinematic();
					resetState();
				} else if (focusedSpriteId <= 0) {
					overlayAnimA.update(frameDelta);
					menuSprite.update(frameDelta);
					dialogBox.update(frameDelta);
					// Phases: 1 slides the HUD in, 2 waits for the box animation, 0 reads text,
					// and 3 slides the HUD out and returns to the saved scene.
					switch (dialogPhase) {
						case 1: // '\001'
							// hudY climbs 20 per frame and then settles: from -15 it goes 5, 25,
							// 45, and the next frame switches to phase 0.
							if (hudY < 45) hudY += 20;
							else if (hudY >= 45) {
								hudY = 45;
								dialogPhase = 0;
							}

							overlayAnimA.setPosition(getWidth() >> 1, hudY);
							menuSprite.setPosition(getWidth() - 120, hudY - 102);
							dialogBox.setPosition(8, hudY + 58);
							break;

						case 2: // '\002'
							if (dialogBox.isDone()) {

								dialogPhase = 0;
								// After the animation, the box steps back two frames unless it
								// shows frame 24.
								if (24 != dialogBox.getFrame())
									dialogBox.setItem(dialogBox.getFrame() - 2, -1);
							}
							break;

						case 0: // '\0'
							// Keys 11 or 5, or a canvas touch outside button 3, advance one page
							// of scrollLimit rows.
							if (isKeyDown(11) || isKeyDown(5) || (isCanvasArea() && !isInsideRect(2, buttonRects[3]))) {
								textScroll += scrollLimit;
								onDialogSkip();
							}

							// Once a page has been read, the next line (id 445 + dialogIndex %
							// 1000) is loaded; after dialogCount lines, phase 3 starts.
							if (textScroll >= scrollSpeed) {

								if (++dialogIndex <= dialogCount) {

									dialogPhase = 2;
									int textId;
									String text;
									// Each line must have at least two characters: the first two
									// form the cue, and substring(2) is the shown text.
									applyCueCode(text = getText(textId = 445 + dialogIndex % 1000));
									String body;
									layoutDialog(body = text.substring(2));
								} else {
									textScroll -= scrollLimit;
									dialogPhase = 3;
								}
							}
							break;

						case 3: // '\003'
							if (hudY > 48) hudY -= 20;
							else if (hudY <= 48) {
								hudY = 48;
								setScene(deathSoundId);
							}

							overlayAnimA.setPosition(getWidth() >> 1, hudY);
							menuSprite.setPosition(getWidth() - 120, hudY - 102);
							dialogBox.setPosition(8, hudY + 58);
							break;
					}
				}
				break;

			case 3: // '\003'
				// Counts cinematicTimer down once per tick. At zero it fires trigger 23, sets the
				// player type from the level and state, unfreezes the player and returns to scene
				// 0.
				if (runTick) {

					new StringBuffer().append("Ending cinematic, ").append(cinematicTimer);
					if (--cinematicTimer <= 0) {

						cinematicTimer = 0;
						camera.onTrigger(23, -1);
						Actor.updateAll();
						setLevel(-2, -1, false);

						if (cinematicTimer <= 0) {

							if ((currentLevel == directionOrder[0] || currentLevel == directionOrder[6]) && !cinematicToggle
									&& !Actor.cheatEnabled)
								playerEntity.setType(0);
							if (currentLevel == directionOrder[8]
									&& (playerEntity.state == 210 || playerEntity.state == 212))
								playerEntity.setType(0);
							if (Actor.isTransitionMode())
								playerEntity.setType(200);
							playerEntity.frozen = false;
							playerEntity.stunned = false;
							if (!Actor.isTransitionMode())
								playerEntity.visible = false;
							setScene(0);
						} else
							new StringBuffer().append("GPS = ").append(controlMode);

						playerEntity.frozen = false;
						if (playerEntity.sprite.getFrame() == 82 || playerEntity.sprite.getFrame() == 83)
							endingShown = true;
						dialogPending = false;
					}
				}
				break;
		}

		if (effectsPending)
			recordTiming(4);

		// Modes 2 and 3 skip actor pruning and updates.
		if (controlMode != 2 && controlMode != 3) {

			Actor.pruneSlots();
			Actor.updateAll();
			if (skipEnabled) {

				// eventTimer counts down by frameDelta. At zero an effect spawns at eventX and the
				// timer reloads from introDelay; earlier, below 1300 with no hits, command 123
				// runs and eventX follows the player's screen x.
				if ((eventTimer -= frameDelta) <= 0) {

					Actor.spawnEffect(1, toScreen(playerEntity.posY) + 100, toScreen(playerEntity.posY + 2) + 100,
							eventX, eventX + 2, getHeight() + 40 + toScreen(playerEntity.altitude));
					eventTimer = introDelay;
				} else if (eventTimer <= 1300 && Actor.hitCount <= 0) {

					runCommand(123, 1300, -1, -1, -1);
					eventX = playerEntity.screenX;
				}
			}
		}

		if (effectsPending)
			recordTiming(5);

		Actor.refreshMoved(1);
		updateCollisionRects();
		if (effectsPending)
			recordTiming(0);

                // The back layer animates only during auto-skip or a cut-in.
                if (autoSkip || cutinTicks > 0)
                    backLayer.update(frameDelta);
                
		if (bannerSprite != null)
			bannerSprite.update(frameDelta);

		if (frameOneDrawn || frameTwoDrawn)
			renderFrame(frameDelta);
	}

	/**
	 * Does nothing in mode 7 while a load is pending. Otherwise it saves the old mode in
	 * deathSoundId (except when entering 3 or re-entering the same mode), resets sceneFrames and
	 * sets the object flags for the new mode.
	 */
	static void setScene(int mode) {

		if (controlMode == 7 && loadMode != 0)
			return;
		// Mode 1 uses this to return: going from 0 to setScene(1) saves 0, and the dialog's end
		// calls setScene(0).
		if (mode != 3 && controlMode != mode)
			deathSoundId = controlMode;
		sceneFrames = 0;
		switch (mode) {
			case 7: // '\007'
				deathTimer = 0;
				break;

			// Mode 2 fires trigger 22 and then shares mode 1's flag settings.
			case 2: // '\002'
				camera.onTrigger(22, -1);
				// falls through
			case 1: // '\001'
				SceneObjects.setObjectFlag(16, 0, 0);
				SceneObjects.setObjectFlag(16, 1, 0);
				SceneObjects.setObjectFlag(16, 2, 0);
				SceneObjects.setObjectFlag(16, 3, 1);
				SceneObjects.setObjectFlag(16, 4, 0);
				break;

			case 0: // '\0'
				SceneObjects.setObjectFlag(16, 0, 1);
				SceneObjects.setObjectFlag(16, 1, 1);
				SceneObjects.setObjectFlag(16, 2, 1);
				SceneObjects.setObjectFlag(16, 3, 1);
				break;
		}
		controlMode = mode;
	}

	/**
	 * A "#" followed by a digit picks the dialog box item, and any other second character uses 24.
	 * Text without "#" changes nothing; "#" alone would throw on charAt(1).
	 */
	private static void applyCueCode(String code) {

		if (code.startsWith("#") && dialogBox != null) {
			switch (code.charAt(1)) {
				case 48: // '0'
					dialogBox.setItem(2, 1);
					break;

				case 49: // '1'
					dialogBox.setItem(5, 1);
					break;

				case 50: // '2'
					dialogBox.setItem(8, 1);
					break;

				case 51: // '3'
					dialogBox.setItem(17, 1);
					break;

				case 52: // '4'
					dialogBox.setItem(14, 1);
					break;

				case 53: // '5'
					dialogBox.setItem(20, 1);
					break;

				case 54: // '6'
					dialogBox.setItem(23, 1);
					break;

				case 55: // '7'
					dialogBox.setItem(11, 1);
					break;

				case 56: // '8'
					dialogBox.setItem(24, 1);
					break;

				case 57: // '9'
					dialogBox.setItem(27, 1);
					break;

				default:
					dialogBox.setItem(24, 1);
					break;
			}
		}
	}

	/**
	 * Lays the text out with sprites[1] and copies non-empty rows into lineBuffer in pages of
	 * scrollLimit (3) rows. A blank line from a double newline widens the previous row by 2 and
	 * pads the page, so the next paragraph starts a fresh page.
	 */
	static void layoutDialog(String text) {

		currentText2 = text;
		scrollLimit = 3;
		spriteRow = sprites[1].layoutText(currentText2, 300, 43);
		String textCopy = currentText2;
		short spans[] = spriteRow;
		short buffer[] = lineBuffer;
		int perLine = scrollLimit;
		short out[] = buffer;
		short src[] = spans;
		String str = textCopy;
		int count = src[0];
		short prevEnd = 0;
		int outIndex = 0;
		for (int row = 0; row < src[0]; row++) {

			if (src[row * 2 + 2] == 0) {

				// a blank line pads the current page with empty rows
				if (str.charAt(prevEnd) == '\n' && str.charAt(prevEnd + 1) == '\n') {

					// Covers the two newline characters; this needs a non-empty row before any
					// blank one, since outIndex must be at least 1.
					out[2 * (outIndex - 1) + 1] += 2;
					count--;
					// count drops the blank row and then gains one per padding row. Rows A, B,
					// blank, C give count 4: A, B, a padding row, then C on the next page. If the
					// page is already full, nothing is padded.
					while (outIndex % perLine != 0) {

						out[outIndex * 2 + 1] = (short) (prevEnd + 2);
						out[outIndex * 2 + 2] = 0;
						outIndex++;
						count++;
					}
				}
			} else {

				out[outIndex * 2 + 1] = src[row * 2 + 1];
				out[outIndex * 2 + 2] = src[row * 2 + 2];
				outIndex++;
			}

			prevEnd = src[row * 2 + 1];
		}

		out[0] = (short) count;
		// scrollSpeed is the total row count; phase 0 adds 3 per press, so each press moves one
		// page.
		scrollSpeed = lineBuffer[0];
		textScroll = 0;
	}

	/**
	 * hitBox spans from half a screen left of and above the camera to two and a half screens right
	 * of and below it, with the screen's pixel sizes shifted into 8-bit fixed point. A width of 240
	 * gives posX - (120 << 8) to posX + (600 << 8).
	 */
	private static void updateViewBounds() {

		if (hitBox == null)
			hitBox = new int[4];
		hitBox[0] = camera.posX - ((getWidth() >> 1) << 8);
		hitBox[1] = camera.posY - ((getHeight() >> 1) << 8);
		hitBox[2] = camera.posX + (((getWidth() << 1) + (getWidth() >> 1)) << 8);
		hitBox[3] = camera.posY + (((getHeight() << 1) + (getHeight() >> 1)) << 8);
	}
}
