/*
 * Draws one frame's overlay layers onto the canvas back buffer, working from a large set of static
 * fields that other code sets and that this method steps forward once per frame. drawFrame first
 * updates the entities, then paints in a fixed order: effect sprites, the in-game HUD, an
 * off-screen target arrow, letterbox bars, the dialog panel, the combo counter, cut-in and banner
 * sprites, speech bubbles, the screen transition, the scrambled status text and a fade. Because
 * each layer paints over the ones before it, changing the order changes what ends up on top. Many
 * of these fields are frame counters that this method itself counts down, so the timing of an
 * effect depends on how often drawFrame is called.
 */
import javax.microedition.lcdui.Graphics;

// Game Engine

public final class GameEngine extends GameCanvas implements LayoutConstants, ScreenSize, Updatable
{
    public static int screenState;
    public static int highlightedIndex;
    private static int elapsedTime;
    public static int screenMode;
    public static int gameState;
    private static boolean fullRedraw;
    private static int[] scratchBuffer = new int[30];
    private static int[] levelCounts;
    /**
     * The countdown and counter fields below form a small state machine that drawFrame steps once
     * per frame; counter runs from 0 to 5 and sets the height of the letterbox bars.
     */
    private static String currentText3;
    private static int[] layerE;
    private static int[] cachedRows;
    private static boolean dialogPending;
    private static Actor auxActor;
    static int delayTicks;
    static int introDelay;
    private static Actor[] activeItems;
    private static int activeCount;
    public static int scoreBarFrame;
    public static int ammoBarFrame;
    private static int healthBarFrame;
    public static boolean barSlideOut;
    private static int barSlideStep;
    /**
     * tickBarTarget is the trailing health value drawn behind the live bar. tickBarTimer adds up
     * milliseconds until it reaches tickBarDelay, and after that the trailing value starts to
     * drop.
     */
    private static int tickBarTarget;
    private static int tickBarTimer;
    private static int tickBarDelay;
    static int flashTicks;
    public static int healthDisplay;
    private static int fadeMax;
    private static int barProgress;
    private static int barMax;
    private static int hudY;
    private static boolean isCountingDown;
    public static int cameraX;
    public static int cameraY;
    /**
     * selectionState holds the scrambled-text settings. Index 1 is how many characters to reveal,
     * 2 is the reveal progress, 3 is the hold counter, 4 is the fade counter, and 5 to 7 are
     * passed straight to drawString.
     */
    static int[] selectionState;
    private static String statusText;
    public static int facingDir;
    private static long frameStartMillis;
    private static boolean effectsPending;
    private static int cutinTicks;
    private static int bannerTicks;
    private static int bannerIndex;
    private static int bannerOffset;
    private static boolean bannerFlip;
    public static int activeBattlezone;
    public static int hitStun;
    private static boolean sfxEnabled;
    public static boolean cameraLocked2;
    public static boolean camPanActive;
    public static boolean musicEnabled;
    public static int[] clipRect;
    public static Model[] sprites;
    public static int elapsedMillis;
    private static Sprite backLayer;
    private static Sprite bannerSprite;
    public static Sprite cameraAnim;
    public static Sprite focusCamera;
    public static int barSlideX;
    public static int playerZ;
    public static int comboCount2;
    private static int focusedSpriteId;
    private static int countdown;
    private static int counter;
    public static int comboCount3;
    public static int bestScore;
    public static Actor targetEntity;
    private static boolean conditionMet;
    public static int comboTimer;
    static boolean autoSkip;
    static int activeSlot;
    public static int controlMode;
    public static int deathSoundId;
    public static Actor playerEntity;
    public static Actor bossEntity;
    public static int screenWidth2;
    private static int dialogPhase;
    private static Sprite menuSprite;
    private static Sprite dialogBox;
    /**
     * transitionType selects the branch of the transition switch and is -1 when no transition is
     * running. animDelay counts down one step per frame from transitionLength, and
     * transitionRepeats holds the midpoint of type 11.
     */
    private static int transitionType;
    private static int animDelay;
    private static int transitionLength;
    private static int transitionRepeats;
    /**
     * fadeBuffer is allocated lazily as an ARGB strip the width of the canvas and 8 rows tall, and
     * is reused on every fade frame.
     */
    private static int[] fadeBuffer;
    public static Sprite collisionLayer;
    public static boolean actionReady;
    private static int comboTimer2;

    /**
     * Paints every overlay layer for the current frame and advances the per-frame counters that
     * control them. Nearly all of its state lives in static fields, so calling it twice in one
     * frame would run every countdown twice.
     */
    private void drawFrame()
    {
        // The start time is taken before the entity update only when effectsPending is set, so the
        // recordTiming checkpoints 1, 3 and 7 can measure from it.
        if (effectsPending) {
            frameStartMillis = System.currentTimeMillis();
        }
        // The clip is reset to the full canvas, so a clip left over from the previous frame's bar
        // drawing cannot cut off the entities.
        GameCanvas.setClip(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
        Actor.updateEntities();
        if (effectsPending) {
            recordTiming(1);
        }
        
        Graphics gfx = GameCanvas.backGraphics;
        // While actionReady holds, the effect sprite plays at a fixed point and delayTicks is
        // forced to 0. The second block below therefore runs only after actionReady is cleared,
        // and it keeps the sprite playing until the remaining delayTicks milliseconds run out.
        if (collisionLayer != null && actionReady) {
            collisionLayer.setPosition(200, 140);
            collisionLayer.advance(GameCanvas.frameTime);
            collisionLayer.paint();
            delayTicks = 0;
            // The fill width is 50 * barProgress / barMax; for example barProgress 3 and barMax 10
            // give 15 pixels. The 51-by-6 outline at one pixel up and left encloses the largest
            // 50-by-5 fill.
            if (comboTimer2 > 0 && barProgress > 0) {
                GameCanvas.setColor(0xFFFF00);
                GameCanvas.fillRect(300, 200, 50 * barProgress / barMax, 5);
                GameCanvas.setColor(0xFFFFFF);
                GameCanvas.drawRect(299, 199, 51, 6);
            }
        }
        if (collisionLayer != null && delayTicks > 0) {
            delayTicks -= GameCanvas.frameTime;
            collisionLayer.setPosition(200, 140);
            collisionLayer.advance(GameCanvas.frameTime);
            collisionLayer.paint();
        }
        
        if (camPanActive || musicEnabled) {
            if (musicEnabled) {
                // On frame 25 the focus animation follows the player's screen position, and on any
                // other frame it stays at the canvas centre. Clearing musicEnabled when the
                // animation finishes makes it play once.
                if (25 == focusCamera.getFrame()) {
                    focusCamera.setPosition(playerEntity.screenX, playerEntity.screenY);
                }
                else {
                    focusCamera.setPosition(GameCanvas.getWidth()>>1, GameCanvas.getHeight()>>1);
                }
                focusCamera.advance(GameCanvas.frameTime);
                focusCamera.paint();
                if (focusCamera.isFinished()) {
                    musicEnabled = false;
                }
            }
            if (camPanActive) {
                // The camera pan animation is drawn at the centre and stops itself once it
                // finishes, in the same way.
                cameraAnim.setPosition(GameCanvas.getWidth()>>1, GameCanvas.getHeight()>>1);
                cameraAnim.advance(GameCanvas.frameTime);
                cameraAnim.paint();
                if (cameraAnim.isFinished()) {
                    camPanActive = false;
                }
            }
        }
        
        // The HUD is drawn in control modes 0, 1, 2 and 5, and only while screenState is 13. The
        // hud label lets the matchOver branch leave the whole block, which also skips the unit
        // labels.
        if (controlMode == 0 || controlMode == 2 || controlMode == 1 || controlMode == 5) {
            hud:
            if (screenState == 13) {
                GameEngine self = this;
                GameCanvas.setClip(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
                
                // In modes 1, 2 and 5 the state goes from 0 to 1 and counter climbs by one per
                // frame up to 5. In mode 0 the state moves from 1 to 2, counter falls back to 0,
                // and then the state returns to 0. The main HUD draws only in state 0, once the
                // bars have fully retracted.
                if (controlMode == 2 || controlMode == 1 || controlMode == 5) {
                    if (countdown == 0) {
                        countdown = 1;
                    }
                    if (countdown == 1 && counter < 5) {
                        counter++;
                    }
                } else if (controlMode == 0) {
                    if (countdown == 1) {
                        countdown = 2;
                    }
                    if (countdown == 2) {
                        if (counter > 0) {
                            counter--;
                        } else {
                            countdown = 0;
                        }
                    }
                }
                
                if (countdown == 0) {
                    sprites[1].setAnimation(2);
                    // The maximum health is recomputed every frame from playerZ in whole hundreds.
                    // For example, playerZ 250 gives 96 + 60 * 2 = 216, and the bar unit is 40 +
                    // 20 * 2 = 80.
                    playerEntity.maxHealth = 96 + 60 * (playerZ / 100);
                    int barUnit = 40 + 20 * (playerZ / 100);
                    
                    int hpValue;
                    // Health of 1 or 2 is raised to 3 so a living player still shows a visible
                    // sliver, while 0 stays at 0.
                    if ((hpValue = playerEntity.health) < 3 && hpValue > 0) {
                        hpValue = 3;
                    }
                    
                    // The bar length is hpValue * barUnit / maxHealth, with one extra unit above
                    // 180 health and two above 240. For example, health 200 with maxHealth 216 and
                    // unit 80 gives 200 * 80 / 216 = 74, plus 80, for 154.
                    int hpBar = hpValue * barUnit / playerEntity.maxHealth;
                    if (playerEntity.health > 240) {
                        hpBar += barUnit << 1;
                    } else if (playerEntity.health > 180) {
                        hpBar += barUnit;
                    }
                    
                    // No escort gauge is drawn for a null escort or for types -1 and 13. Once the
                    // escort's health is 0 or below, bit 0x40 of the clock hides the gauge every
                    // other 64 ms, which makes it blink.
                    if (Actor.escort != null && Actor.escort.type != -1 && Actor.escort.type != 13) {
                        if (Actor.escort.health > 0 || (System.currentTimeMillis() & 0x40L) != 0L) {
                            // An escort type without a case leaves this labelled block before the
                            // label is drawn. The gauge code that follows draws only for types 6,
                            // 43, 41 and 37. Type 6 reads its text index from 156 plus stats[2]
                            // and uses the smaller 265,36 position when its maxHealth is below
                            // 550.
                            escortLabel: {
                                String label;
                                switch (Actor.escort.type) {
                                    case 6:
                                        label = GameCanvas.getText(156 + Actor.escort.stats[2]);
                                        break;
                                    case 43:
                                        label = GameCanvas.getText(169);
                                        break;
                                    case 41:
                                        label = GameCanvas.getText(436);
                                        break;
                                    case 37:
                                        label = "";
                                        break;
                                    default:
                                        break escortLabel;
                                }
                                sprites[1].setAnimation(2);
                                if (Actor.escort.type == 6 && Actor.escort.maxHealth < 550) {
                                    sprites[1].drawString(GameCanvas.backGraphics, label, 265, 36, 36);
                                } else {
                                    sprites[1].drawString(GameCanvas.backGraphics, label, 185, 48, 36);
                                }
                            }
                            if (Actor.escort.type == 6) {
                                if (Actor.escort.maxHealth < 550) {
                                    drawGauge(265, 36, Actor.escort.maxHealth, Actor.escort.health);
                                } else {
                                    drawGauge(185, 48, Actor.escort.maxHealth, Actor.escort.health);
                                }
                            } else if (Actor.escort.type == 43 || Actor.escort.type == 41 || Actor.escort.type == 37) {
                                drawGauge(185, 48, Actor.escort.maxHealth, Actor.escort.health);
                            }
                        }
                    }
                    
                    if (!Actor.matchOver) {
                        int scoreVal = Actor.score;
                        // Each score segment stands for 1000 points of Actor.score. The number of
                        // segments is comboCount2 / 100, capped at 3, so comboCount2 350 gives 3
                        // segments.
                        int combo = comboCount2 / 100;
                        // Bit 0x200 of the clock flips every 512 ms and sets when full segments
                        // flash white.
                        int blinkMask = (System.currentTimeMillis() & 0x200L) != 0L ? 1 : 0;
                        int barY = 30;
                        int barX = 39;
                        
                        if (combo > 3) {
                            combo = 3;
                        }
                        
                        for (int bar = 0; bar < combo; bar++) {
                            int segValue;
                            // A segment that the score fully covers holds 1000. Otherwise it holds
                            // the leftover amount, clamped to 0 for segments past the score; a
                            // score of 1250 gives 1000, 250 and 0.
                            if ((bar + 1) * 1000 <= scoreVal) {
                                segValue = 1000;
                            } else {
                                if ((segValue = scoreVal - bar * 1000) < 0) {
                                    segValue = 0;
                                }
                            }
                            
                            // The fill width scales a segment's value to 40 pixels. A value of
                            // 1000 gives ((999 % 1000) + 1) * 40 / 1000 = 40, a value of 250 gives
                            // 10, and 0 gives (-1 + 1) * 40 / 1000 = 0.
                            int segWidth = ((segValue - 1) % 1000 + 1) * 40 / 1000;
                            int segStartX = barX;
                            int segShade = 1;
                            
                            if (bar > 0) {
                                segShade = 2;
                            }
                            
                            GameCanvas.setClip(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
                            
                            int edgeColor;
                            if (segValue >= 1000 && blinkMask != 0) {
                                edgeColor = 0xFFFFFF;
                            } else {
                                edgeColor = 0;
                            }
                            
                            // These calls are layered at the segment's origin: the 40-by-6 back,
                            // then an inset strip whose offset depends on segShade, then the fill
                            // once it is wider than 6 pixels.
                            drawWipeBar(barX, barY, 40, 6, 0x656A);
                            drawWipeBar(barX + segShade, barY + 1, 40 - (4 - segShade), 4, edgeColor);
                            
                            if (segWidth > 6) {
                                int fillColor;
                                if (segValue >= 1000 && blinkMask != 0) {
                                    fillColor = 0xFFFFFF;
                                } else {
                                    fillColor = 0x888888;
                                }
                                drawWipeBar(barX, barY, segWidth, 6, fillColor);
                            }
                            
                            int grooveColor = 0xC9D2;
                            
                            if (bar == 0) {
                                GameCanvas.setColor(0xC9D2);
                                GameCanvas.fillRect(barX + 1, barY + 1, segWidth - 63 - 2, 4);
                                int tailX = barX + (segWidth - 63 - 1);
                                // The clip limits the 62-pixel groove to the first segment's
                                // 40-pixel box.
                                GameCanvas.setClip(segStartX + 1, barY, 40, 6);
                                drawWipeBar(tailX, barY + 1, 62, 4, grooveColor);
                            } else {
                                drawWipeBar(barX + 2, barY + 1, segWidth - 2, 4, grooveColor);
                            }
                            
                            // Segments overlap by 2 pixels after the first and are spaced 3 pixels
                            // apart after that, so the x positions run 39, 77, 120.
                            if (bar > 0) {
                                barX = barX + 40 + 3;
                            } else {
                                barX = barX + 40 - 2;
                            }
                        }
                        
                        GameCanvas.setClip(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
                        
                        // The yellow warning triangle blinks with clock bit 0x40 while the
                        // player's active parent is frozen and the player is not in state 101, 102
                        // or 4. Any exception from drawing the "!" is swallowed so the rest of the
                        // HUD still draws.
                        if ((System.currentTimeMillis() & 0x40L) != 0L && Actor.isPlayableMode() && 
                            Actor.activeParent != null && Actor.activeParent.frozen && 
                            playerEntity.state != 101 && playerEntity.state != 102 && playerEntity.state != 4) {
                            GameCanvas.setColor(0xFFFF00);
                            int cx = GameCanvas.getWidth() >> 1;
                            GameCanvas.setColor(0xFFFF00);
                            GameCanvas.fillTriangle(cx, 253, cx - 12, 274, cx + 12, 274);
                            try {
                                drawText(2, 0, "!", (GameCanvas.getWidth() >> 1) - 2, 263, 17);
                            }
                            catch (Exception ex) { }
                        }
                        
                        int hpDisplay = hpBar;
                        int unit = barUnit;
                        int barH = 15;
                        int barX2 = 39;
                        
                        // Frame 3 is the bar background. Each fill frame is then revealed by
                        // clipping its width to value * 120 / unit; for example hpDisplay 20 with
                        // unit 40 shows 60 pixels. The bonus units above 180 health push the clip
                        // past 120 pixels.
                        sprites[6].drawFrame(GameCanvas.backGraphics, 3, 39, 15, 0);
                        
                        // When health falls, the trailing bar waits until tickBarDelay
                        // milliseconds have added up, then drops one point per frame. The timer is
                        // not reset while it drops, so the fall continues every frame until the
                        // trailing bar reaches the live bar. A rise snaps the trailing bar up at
                        // once.
                        if (tickBarTarget > hpDisplay) {
                            if (tickBarTimer >= tickBarDelay) {
                                tickBarTarget--;
                            } else {
                                tickBarTimer += GameCanvas.frameTime;
                            }
                        } else {
                            tickBarTarget = hpDisplay;
                            tickBarTimer = 0;
                        }
                        
                        GameCanvas.setClip(39, 15, tickBarTarget * 120 / unit, 15);
                        sprites[6].drawFrame(GameCanvas.backGraphics, 2, 39, 15, 0);
                        GameCanvas.setClip(39, 15, hpDisplay * 120 / unit, 15);
                        sprites[6].drawFrame(GameCanvas.backGraphics, 1, 39, 15, 0);
                        GameCanvas.setClip(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
                        sprites[6].drawFrame(GameCanvas.backGraphics, 0, 43, 15, 0);
                        
                        // During a flash, even ticks show the team's highlighted portrait (73, 72,
                        // 71 or 70) and odd ticks show its normal one (69, 68, 67 or 66). The
                        // counter falls by one each frame.
                        if (flashTicks > 0) {
                            if (flashTicks % 2 == 0) {
                                if (playerEntity.team == 0) {
                                    sprites[6].drawFrame(GameCanvas.backGraphics, 73, 43, 15, 0);
                                } else if (playerEntity.team == 3) {
                                    sprites[6].drawFrame(GameCanvas.backGraphics, 72, 43, 15, 0);
                                } else if (playerEntity.team == 2) {
                                    sprites[6].drawFrame(GameCanvas.backGraphics, 71, 43, 15, 0);
                                } else {
                                    sprites[6].drawFrame(GameCanvas.backGraphics, 70, 43, 15, 0);
                                }
                            } else if (playerEntity.team == 0) {
                                sprites[6].drawFrame(GameCanvas.backGraphics, 69, 43, 15, 0);
                            } else if (playerEntity.team == 3) {
                                sprites[6].drawFrame(GameCanvas.backGraphics, 68, 43, 15, 0);
                            } else if (playerEntity.team == 2) {
                                sprites[6].drawFrame(GameCanvas.backGraphics, 67, 43, 15, 0);
                            } else {
                                sprites[6].drawFrame(GameCanvas.backGraphics, 66, 43, 15, 0);
                            }
                            flashTicks--;
                        } else {
                            if (playerEntity.team == 0) {
                                sprites[6].drawFrame(GameCanvas.backGraphics, 69, 43, 15, 0);
                            } else if (playerEntity.team == 3) {
                                sprites[6].drawFrame(GameCanvas.backGraphics, 68, 43, 15, 0);
                            } else if (playerEntity.team == 2) {
                                sprites[6].drawFrame(GameCanvas.backGraphics, 67, 43, 15, 0);
                            } else {
                                sprites[6].drawFrame(GameCanvas.backGraphics, 66, 43, 15, 0);
                            }
                        }
                        
                        GameCanvas.setClip(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
                        
                        // The boss bar sits 40 pixels left of and 100 pixels above the boss. Its
                        // 50-pixel fill is clipped to bossHp * 50 / bossMaxHp, so 300 out of 600
                        // shows 25 pixels. It is hidden in control mode 2.
                        if (bossEntity != null && bossEntity.health > 0 && controlMode != 2) {
                            int bossX = bossEntity.screenX - 40;
                            int bossY = bossEntity.screenY - 100;
                            int bossMaxHp = bossEntity.maxHealth;
                            int bossHp = bossEntity.health;
                            int bossMaxW = bossMaxHp;
                            int bossYCopy = bossY;
                            int bossXCopy = bossX;
                            
                            sprites[6].drawFrame(GameCanvas.backGraphics, 62, bossXCopy, bossYCopy, 0);
                            GameCanvas.setClip(bossXCopy, bossYCopy, bossHp * 50 / bossMaxW, 6);
                            sprites[6].drawFrame(GameCanvas.backGraphics, 63, bossXCopy, bossYCopy, 0);
                            GameCanvas.setClip(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
                        }
                        
                        // The slide moves the drawn x 21 pixels left per frame. On the fourth
                        // frame it ends: Actor.rightBound goes up by one, scoreBarFrame restarts
                        // at 118, and barSlideX drops by 100.
                        if (barSlideOut) {
                            barSlideStep++;
                            int slideX;
                            drawNumber(slideX = barSlideX - barSlideStep * 21, 106, 40, 120);
                            
                            if (barSlideStep == 4) {
                                barSlideOut = false;
                                barSlideStep = 0;
                                Actor.rightBound++;
                                scoreBarFrame = 118;
                                barSlideX -= 100;
                            }
                        } else {
                            drawNumber(barSlideX, 106, 40, ammoBarFrame);
                        }
                        
                        drawNumber(Actor.rightBound, 70, 40, scoreBarFrame);
                        drawNumber(Actor.combo, 145, 40, healthBarFrame);
                        
                        // Each frame value falls by 6 per frame and stops once it is exactly 100,
                        // so 118 settles after three frames: 112, 106, 100.
                        if (ammoBarFrame != 100) {
                            ammoBarFrame -= 6;
                        }
                        if (scoreBarFrame != 100) {
                            scoreBarFrame -= 6;
                        }
                        if (healthBarFrame != 100) {
                            healthBarFrame -= 6;
                        }
                    } else {
                        break hud;
                    }
                }
                
                if (isCountingDown) {
                    Actor.drawUnitLabels();
                }
            }
        }
        if (effectsPending) {
            recordTiming(3);
        }

        // The arrow is drawn only when the target's altitude-adjusted point lies outside clipRect.
        // All the vertical comparisons subtract the altitude in pixels from screenY.
        if (targetEntity != null) 
        {
            if (!Actor.pointInRect(targetEntity.screenX, (targetEntity.screenY - GameCanvas.altitudeToPixels(targetEntity.altitude)), clipRect)) 
            {
                // Determine arrow direction
                int dx = targetEntity.screenX - playerEntity.screenX;
                int dy = targetEntity.screenY - GameCanvas.altitudeToPixels(targetEntity.altitude)
				 - (playerEntity.screenY - GameCanvas.altitudeToPixels(playerEntity.altitude));
                
                int arrowId = -1;
                int arrowX = -1;
                int arrowY = -1;
                
                // Inside the central 200-pixel column the arrow points up or down, depending on
                // whether the target is above or below the player. On a 640-pixel-wide canvas that
                // column runs from x 220 to 420.
                if ((targetEntity.screenX >= ((getWidth() - 200) >> 1)) && 
					(targetEntity.screenX <= ((getWidth() + 200) >> 1))) 
                {
					if (dy < 0) {
						arrowId = 12;
						arrowX = targetEntity.screenX;
						arrowY = PositionConstants.topOffsetA;
					} else {
						arrowId = 16;
						arrowX = targetEntity.screenX;
						arrowY = PositionConstants.bottomEdge;
					}
                } 
				else if ((targetEntity.screenY - GameCanvas.altitudeToPixels(targetEntity.altitude)
				>= ((getHeight() - 180) >> 1)) && (targetEntity.screenY
				 - GameCanvas.altitudeToPixels(targetEntity.altitude) <= ((getHeight() + 180) >> 1))) 
                {
					if (dx < 0) {
						arrowId = 18;
						arrowX = PositionConstants.leftEdgeD;
						arrowY = targetEntity.screenY - GameCanvas.altitudeToPixels(targetEntity.altitude);
					} else {
						arrowId = 14;
						arrowX = PositionConstants.rightEdgeE;
						arrowY = targetEntity.screenY - GameCanvas.altitudeToPixels(targetEntity.altitude);
					}
                }
				else if ((targetEntity.screenX < ((getWidth() - 200) >> 1))
				&& (targetEntity.screenY - GameCanvas.altitudeToPixels(targetEntity.altitude) < ((getHeight() - 180) >> 1))) 
                {
					arrowId = 19;
					arrowX = PositionConstants.topOffsetB;
					arrowY = PositionConstants.leftEdgeA;
                }
				else if ((targetEntity.screenX > ((getWidth() + 200) >> 1))
				&& (targetEntity.screenY - GameCanvas.altitudeToPixels(targetEntity.altitude) < ((getHeight() - 180) >> 1))) 
                {
					arrowId = 13;
					arrowX = PositionConstants.rightEdgeA;
					arrowY = PositionConstants.rightEdgeB;
                }
				else if ((targetEntity.screenX < ((getWidth() - 200) >> 1))
				&& (targetEntity.screenY - GameCanvas.altitudeToPixels(targetEntity.altitude) > ((getHeight() + 180) >> 1))) 
                {
					arrowId = 17;
					arrowX = PositionConstants.leftEdgeB;
					arrowY = PositionConstants.leftEdgeC;
                } 
				else if ((targetEntity.screenX > ((getWidth() + 200) >> 1))
				&& (targetEntity.screenY - GameCanvas.altitudeToPixels(targetEntity.altitude) > ((getHeight() + 180) >> 1)))  // Bottom-right
                {
					arrowId = 15;
					arrowX = PositionConstants.rightEdgeC;
					arrowY = PositionConstants.rightEdgeD;
                }
				sprites[11].drawSprite(GameCanvas.backGraphics, arrowId, 0, arrowX, arrowY, 0, 0, 0);
            }
        }
        // The bars grow from the top and bottom edges as 20 * counter / 5 pixels, so counter 3
        // gives 12 pixels. They are drawn only while sfxEnabled is set.
        if (countdown != 0 && sfxEnabled) {
			int barHeight = 20 * counter / 5;
			GameCanvas.setColor(0);
			GameCanvas.fillRect(0, 0, getWidth(), barHeight);
			GameCanvas.fillRect(0, getHeight() - barHeight, getWidth(), barHeight);
		}

        // The dialog panel is shown in control mode 1 when focusedSpriteId is 0. The menu sprite
        // and title appear only in dialogPhase 0, and the dialog box is skipped while it is on
        // frame 24.
        if (controlMode == 1 && focusedSpriteId == 0) {
            sprites[6].drawFrame(GameCanvas.backGraphics, 16, 0, hudY, 0);

            if (dialogPhase == 0) {
                menuSprite.paint();
            }
            if (dialogBox.getFrame() != 24) {
                dialogBox.paint();
            }
            if (dialogPhase == 0) {
                drawTitle(1, 0, 217, BottomLayout.bottomOffset, 3);
            }
        }

		// Reset combo
		if (controlMode == 2) {
			Actor.comboCount = 0;
			Actor.duration = 0;
		}

        // COMBO TEXT
        if (Actor.duration > 0 && Actor.comboCount > 2 && !Actor.matchOver) {
			int iconIndex;
			if (Actor.comboCount > 12) {
				iconIndex = 4;
			}
			else if (Actor.comboCount > 10) {
				iconIndex = 3;
			} else if (Actor.comboCount > 8) {
				iconIndex = 2;
			} else if (Actor.comboCount > 6) {
				iconIndex = 1;
			} else {
				iconIndex = 0;
			}
			String iconName = GameCanvas.getText(125 + iconIndex);
			sprites[2].setText(GameCanvas.getText(396));
			int labelX = getWidth() - Model.getNumberWidth() - 20;

			if (Actor.comboCount > 99) {
				drawText(2, 0,
							  GameCanvas.getText(396), labelX, 95, 6);
				drawText(2, 0, "100+",
							  labelX - 4, 95, 10);
			} else {
				drawText(2, 0,
							  GameCanvas.getText(396), labelX, 95, 6);
				// Digits are drawn as frames 5 plus the digit, with the tens digit placed 27
				// pixels left and skipped when it is 0. A combo of 47 draws frame 9 and then frame
				// 12.
				int labelTens = (Actor.comboCount % 100) / 10;
				int labelOnes = Actor.comboCount % 10;
				sprites[6].setAnimation(0);
				if (labelTens > 0) {
					sprites[6].drawFrame(GameCanvas.backGraphics, 5 + labelTens, labelX - 27, 82,
						8);
				}
				sprites[6].drawFrame(GameCanvas.backGraphics, 5 + labelOnes, labelX, 82, 8);
				// healthDisplay falls by 6 per frame until it lands exactly on 100. Otherwise it
				// is held at 0 by the clamp.
				if (healthDisplay != 100) {
					healthDisplay -= 6;
					if (healthDisplay < 0) {
						healthDisplay = 0;
					}
				}
				sprites[6].setAnimation(0);
			}
			drawText(1, 2,
						  GameCanvas.getText(125 + iconIndex), GameCanvas.getWidth() - 10 - 10, 111,
						  10);
			// collectedMask rises by one on every frame the counter is shown, up to a ceiling of
			// 3.
			Actor.collectedMask++;
			if (Actor.collectedMask > 3) {
				Actor.collectedMask = 3;
			}
        }

        // The && binds tighter than the ||, so this runs either when autoSkip is set with no
        // battlezone or while cutinTicks remains. Control modes 6, 2 and 1 cancel it at once.
        // Otherwise the timer drains by frameTime milliseconds, floored at 0.
        if (autoSkip && activeBattlezone == -1 || cutinTicks > 0) {
			if (controlMode == 6 || controlMode == 2 || controlMode == 1) {
				cutinTicks = 0;
				autoSkip = false;
			} else {
				cutinTicks -= GameCanvas.frameTime;
				if (cutinTicks < 0) {
					cutinTicks = 0;
				}
				backLayer.setPosition(cameraLocked2 ? Updatable.lockedX : 35, 70);
				backLayer.paint();
			}
        }
        // Unlike the cut-in, the banner counts down once per frame rather than by milliseconds. On
        // frame 0x37 with bannerFlip set it follows a world point converted to local coordinates.
        // Otherwise it sits 50 pixels left of the locked or default x.
        if (bannerTicks > 0) {
			if (controlMode == 6) {
				bannerTicks = 0;
			} else {
				bannerTicks--;
				if (bannerTicks < 0) {
					bannerTicks = 0;
				}
				if (bannerSprite.getFrame() == 0x37 && bannerFlip) {
					bannerSprite.setPosition(
						Actor.toLocalX(bannerOffset), Actor.toLocalY(bannerIndex));
				} else {
					bannerSprite.setPosition(
						(cameraLocked2 ? Updatable.lockedX : 35) -
						50,
						Actor.toLocalY(bannerIndex));
				}
				bannerSprite.paint();
			}
        }
		// When conditionMet is set, every unit in linked list 1 that has a targetId of 0 or more
		// gets a bubble 90 pixels above it, or 115 pixels for type 2, and higher again by its
		// altitude.
		Actor lj = Actor.unitLists[1];
		if (conditionMet) {
			while (lj != null) {
				int yOffset = 90;
				if (lj.type == 2) {
					yOffset += 25;
				}
				if (lj.targetId >= 0) {
					drawBubble(lj.targetId,
								lj.facing,
								lj.screenX,
								lj.screenY - yOffset -
								GameCanvas.altitudeToPixels(lj.altitude));
				}
				lj = lj.next;
			}
		} else {
			// Otherwise each active item shows its bubble while lastEvent stays positive, counting
			// down by frameTime. In control mode 1, expiry clears targetId and calls setScene with
			// deathSoundId.
			for (int idx = 0; idx < activeCount; ++idx) {
				Actor lj1;
				if ((lj1 = activeItems[idx]).lastEvent > 0) {
					lj1.lastEvent -=
						GameCanvas.frameTime;
					drawBubble(lj1.targetId,
								lj1.facing,
								lj1.screenX,
								lj1.screenY - 90 -
								GameCanvas.altitudeToPixels(lj1.altitude));
					if (controlMode == 1 && lj1.lastEvent <= 0) {
						lj1.targetId = -1;
						setScene(deathSoundId);
					}
				}
			}
        }

        Graphics switchGfx = GameCanvas.backGraphics;
        // Each transition type draws one step and decrements animDelay, and reaching 0 returns
        // transitionType to -1. Type 0 ends at once, and type 1 clears the screen on every frame
        // until something else changes the type.
        switch (transitionType) {
        case 0:
            transitionType = -1;
            break;
        case 1:
            clearScreen();
            break;
        case 3:
        case 4:
        case 14:
            Graphics graphics = switchGfx;
            // The bars grow for types 3 and 14 and shrink for type 4. With length 10 on a
            // 320-pixel-high canvas, animDelay 5 gives 5 * 160 / 10 = 80 pixels. Type 3 hands over
            // to type 1 so the screen stays covered.
            int band = (transitionType == 4 
            ? animDelay 
            : (transitionLength - animDelay)) 
                  * (GameCanvas.getHeight() >> 1) / transitionLength;
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, GameCanvas.getWidth(), band);
            graphics.fillRect(0, GameCanvas.getHeight() - band, GameCanvas.getWidth(), band);

            if (0==--animDelay) {
                if (transitionType == 3) {
                    transitionType = 1;
                } else {
                    transitionType = -1;
                }
            }
            break;
        case 5:
        case 6:
            graphics = switchGfx;
            // Type 6 fades in from transparent and type 5 fades out. With length 20, animDelay 5
            // on type 6 gives 255 * 15 / 20 = 191. The black ARGB strip is stamped down the screen
            // every 8 rows with alpha processing on.
            int alpha = 255 * (transitionType == 6 
                ? (transitionLength - animDelay) 
                : animDelay) / transitionLength;
            animDelay--;
            int alphaBits = alpha << 24;

            if (fadeBuffer == null) {
                fadeBuffer = new int[GameCanvas.getWidth() << 3];
            }
            for (int idx = 0; idx < GameCanvas.getWidth() << 3; ++idx) {
                fadeBuffer[idx] = alphaBits;
            }
            for (int row = 0; row < GameCanvas.getHeight(); row += 8) {
                drawRgb(graphics, fadeBuffer, 0,
                                     GameCanvas.getWidth(), 0, row, GameCanvas.getWidth(), 8, true);
            }
            if (0 == animDelay) {
                transitionType = -1;
            }
            new StringBuffer().append("ROOM_SPECIALEFFECT_DRAW = ").append(transitionType);
            break;
        case 9:
        case 10:
            graphics = switchGfx;
            // This is a left-to-right black wipe. Type 9 divides by length minus 1 so the last
            // step covers the whole width: with length 10 at animDelay 1, 9 * W / 9 = W.
            int wipeW = (transitionType == 10 
                ? animDelay 
                : (transitionLength - animDelay)) 
                      * GameCanvas.getWidth() / (transitionLength - (transitionType == 9 ? 1 : 0));
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, wipeW, GameCanvas.getHeight());

            if (0==--animDelay) {
                transitionType = -1;
            }
            break;
        case 11:
            graphics = switchGfx;
            // At the halfway point, each remaining repeat shows a cleared frame without
            // decrementing animDelay, which holds the screen black for that many frames. Before
            // halfway the bars close, and after it they open. With length 20 on a 320-pixel-high
            // canvas, animDelay 15 and animDelay 5 both give 80 pixels.
            if (animDelay == transitionLength >> 1 && transitionRepeats > 0) {
                clearScreen();
                transitionRepeats--;
            } 
            else {
                if (animDelay > transitionLength >> 1) {
                    band = (transitionLength - animDelay) * (GameCanvas.getHeight() >> 1)
                             / (transitionLength >> 1);
                } else {
                    band = animDelay * (GameCanvas.getHeight() >> 1) / (transitionLength >> 1);
                }
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, GameCanvas.getWidth(), band);
                graphics.fillRect(0, GameCanvas.getHeight() - band, GameCanvas.getWidth(), band);

                if (0==--animDelay) {
                    transitionType = -1;
                    transitionRepeats = 0;
                }
            }
            break;
        case 12:
        case 13:
            graphics = switchGfx;
            // A round rect with arcs equal to its size is a circle at the centre. Its largest size
            // equals the canvas height, which leaves the corners uncovered, so the fully covered
            // step clears the screen instead.
            int size = (transitionType == 13 
                ? animDelay 
                : (transitionLength - animDelay)) 
                   * GameCanvas.getHeight() / (transitionLength - (transitionType == 12 ? 1 : 0));
            boolean isFullCircle = (transitionType == 13 && animDelay == transitionLength) 
				||
				(transitionType == 12 && animDelay == 1);

            if (isFullCircle) {
                clearScreen();
            } else {
                graphics.setColor(0x000000);
                graphics.fillRoundRect(
                    (GameCanvas.getWidth() >> 1) - (size >> 1),
                    (GameCanvas.getHeight() >> 1) - (size >> 1), size, size,
                    size, size);
            }
            if (0==--animDelay) {
                transitionType = -1;
            }
            break;
        case 15:
        case 16:
            drawWipeVertical(switchGfx);
            break;
        case 17:
        case 18:
            graphics = switchGfx;
            // The triangle's legs are twice triW and triH, so its long edge passes through the
            // point (triW, triH). At full size that point is the bottom-right corner, and that
            // step clears the screen instead.
            int triW = (transitionType == 18 
                ? animDelay 
                : (transitionLength - animDelay)) 
                       * GameCanvas.getWidth() / (transitionLength - (transitionType == 17 ? 1 : 0));
            int triH = (transitionType == 18 
                ? animDelay 
                : (transitionLength - animDelay)) 
                       * GameCanvas.getHeight() / (transitionLength - (transitionType == 17 ? 1 : 0));
            boolean isFullSquare = (transitionType == 18 
				&& animDelay == transitionLength) || (transitionType == 17 && animDelay == 1);

            if (isFullSquare) {
                clearScreen();
            } else {
                graphics.setColor(0x000000);
                graphics.fillTriangle(0, 0, triW << 1, 0, 0, triH << 1);
            }
            if (0==--animDelay) {
                transitionType = -1;
            }
            break;
        case 19:
        case 20:
            drawWipeMosaic(switchGfx);
            break;
        case 21:
        case 22:
            graphics = switchGfx;
            int w = (transitionType == 22 
				? animDelay : (transitionLength - animDelay)) 
					* GameCanvas.getWidth() / (transitionLength - (transitionType == 21 ? 1 : 0));
            int h = (transitionType == 22 
				? animDelay 
				: (transitionLength - animDelay)) 
                * GameCanvas.getHeight() / (transitionLength - (transitionType == 21 ? 1 : 0));
			// Four corner rectangles of half width and half height grow toward the centre, or
			// shrink for type 22, and meet there at full size.
			int halfW = w >> 1;
			int halfH = h >> 1;

            isFullSquare = (transitionType == 22 
				&& animDelay == transitionLength) 
                          || (transitionType == 21 && animDelay == 1);
            if (isFullSquare) {
                clearScreen();
            } else {
                graphics.setColor(0x000000);
                
                graphics.fillRect(0, 0, halfW, halfH);
                graphics.fillRect(GameCanvas.getWidth() - halfW, 0, halfW, halfH);
                graphics.fillRect(0, GameCanvas.getHeight() - halfH, halfW, halfH);
                graphics.fillRect(GameCanvas.getWidth() - halfW, GameCanvas.getHeight() - halfH, halfW, halfH);
            }
            if (0==--animDelay) {
                transitionType = -1;
            }
            break;
        case 23:
        case 24:
            drawWipeDiagonal(switchGfx);
        default:
            break;
        }

        // The tiled region is painted over the whole canvas after the transition, in every
        // screenState other than 13.
        if (screenState != 13) {
            drawTiledRegion(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
        }

        Graphics textGfx = GameCanvas.backGraphics;
        // While fewer than selectionState[1] characters are revealed, the text shows that many
        // characters of statusText followed by one letter from 65 + randomInt(0, 25). The reveal
        // count must not exceed the length of statusText.
        if (statusText != null && selectionState != null) {
            selectionState[2]++;
            sprites[1].setText(statusText);
            
            String result;
            if (selectionState[2] < selectionState[1]) {
                result = new StringBuffer().append(statusText.substring(0, selectionState[2])).append((char) (65 + GameCanvas.randomInt(0, 25))).toString();
             	sprites[1].setAnimation(0);
                sprites[1].drawString(textGfx, result, selectionState[5], selectionState[6], selectionState[7]);
            } else {
                result = statusText;
                // After the reveal, index 3 holds the text for that many frames. Index 4 then
                // drops by 3 per frame, and resetSelection runs once index 4 minus 3 reaches 0 or
                // below.
                selectionState[3]--;
				boolean finished=false;
				if (selectionState[3] <= 0) {
					finished = true;
					selectionState[3] = 0;
				}
                if (finished) {
                    selectionState[4] -= 3;
                    finished = (selectionState[4] - 3 <= 0);

                    if (finished) {
                        resetSelection();
                    } else {
                         sprites[1].setAnimation(0);
                         sprites[1].drawString(textGfx, result, selectionState[5], selectionState[6], selectionState[7]);
                    }
                } else {
                    sprites[1].setAnimation(0);
                    sprites[1].drawString(textGfx, result, selectionState[5], selectionState[6], selectionState[7]);
                }
            }
        }
        // In control mode 7 the background fade alpha is 255 * elapsedTime / fadeMax, capped at
        // 255. For example, elapsedTime 500 with fadeMax 1000 gives 127.
        if (controlMode == 7) {
            int alpha;
            int clamped = (alpha = 255 * elapsedTime / fadeMax) > 255 ? 255 : alpha;
            GameCanvas.setFadeColor(clamped << 24);
            GameCanvas.drawBackground(GameCanvas.backGraphics, 0, 0, GameCanvas.getWidth(),
                GameCanvas.getHeight());
        }
        // The last timing checkpoint and the stats overlay run only when effectsPending is set,
        // and they come last so they sit above every other layer.
        if (effectsPending) {
            recordTiming(7);
        }
        if (effectsPending) {
            drawProfileStats(GameCanvas.backGraphics);
        }
    }

}
