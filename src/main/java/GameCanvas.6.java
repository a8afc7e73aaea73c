/*
 * Plays back timed keyframe tracks stored in one shared byte buffer, where each track moves the
 * camera, an object sprite or a background sprite and fires game commands. updateTracks advances
 * the contiguous active range of tracks by one tick per call and reports when all of them have
 * ended. finishBackgroundTracks steps every other live track, then restarts or stops it when it
 * ends. stepTrack does the per-track work: on the tick a keyframe is due it decodes and runs that
 * keyframe's commands and precomputes a per-tick step toward the next keyframe's position, and on
 * other ticks it applies that step. All state is static and indexed by track number, so every
 * parallel array must cover every track number that is stepped.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Tuning, ScreenLayout, Runnable {
  private static int[] indexTable;
  private static int[] offsetTable;
  private static int[] valueTable;
  private static int[] countTable;
  private static int[] stateTable;
  private static int totalTracks;
  /**
   * Script bytes for all tracks; every multi-byte number is little-endian (low byte first), and
   * 16-bit values are read as signed shorts.
   */
  private static byte[] byteData;
  /**
   * Marks live tracks; finishBackgroundTracks steps only these.
   */
  private static boolean[] trackActive;
  /**
   * Per-track tick counter, incremented before each keyframe-time check.
   */
  private static int[] trackStartTimes;
  /**
   * Selects what moves between keyframes: 1 the camera (with the player sprite kept on it), 2 the
   * track's object sprite, 3 its background sprite.
   */
  private static byte[] trackType;
  /**
   * Bit 1 enables per-tick movement between keyframes; bit 2 makes finishBackgroundTracks start
   * the track again when it ends.
   */
  private static byte[] trackFlags;
  /**
   * Set to the offset of the keyframe that was just executed.
   */
  private static int[] trackLoopStarts;
  /**
   * Offset of the next keyframe to run, or -1 once the track has ended.
   */
  private static int[] trackDataPos;
  /**
   * End offset for the track; once the keyframe cursor reaches it, the track ends.
   */
  private static int[] trackEnd;
  /**
   * Per-tick X step in the same fixed point as sprite positions (pixels << 8); zero when the next
   * keyframe has no matching move.
   */
  private static int[] trackElapsed;
  /**
   * Per-tick Y step, paired with trackElapsed.
   */
  private static int[] trackOffsetY;
  /**
   * Indexed by track number, so a track of type 2 drives the sprite at its own index.
   */
  private static Sprite[] objectSprites;
  private static Sprite[] backgroundSprites;
  /**
   * Tracks activeTrackStart through activeTrackStart + activeTrackCount - 1 are stepped by
   * updateTracks, and the rest by finishBackgroundTracks.
   */
  private static int activeTrackCount;
  private static int activeTrackStart;
  private static Sprite currentSprite;
  /**
   * If this is set by the time a type 60 command's call returns, the level is switched and the
   * flag is cleared.
   */
  private static boolean cinematicDone;
  /**
   * Set when a camera move has already run Sprite.updateAll this tick, so updateTracks skips its
   * own call.
   */
  private static boolean isDirty;
  /**
   * Resynced to the camera's position in fixed point whenever a camera command or camera track
   * moves the view.
   */
  public static Sprite playerSprite;
  /**
   * Together with viewportHeight, halved to turn a centre point into the camera's top-left corner.
   */
  public static int viewportWidth;
  public static int viewportHeight;
  /**
   * Gate for command types 57, which run only when this is true, and 59, which run only when it is
   * false.
   */
  private static boolean scriptCondition;

  // Advances one track by a tick: runs its commands when the next keyframe is reached,
  // otherwise moves its target toward that keyframe. Returns true once the track has ended.
  private static boolean stepTrack(int track) {
    // An ended track reports true on every later call without advancing its counter.
    if (trackDataPos[track] == -1) return true;

    // The counter rises before the compare, so a keyframe stamped T runs on the call where the
    // counter becomes T; the check is exact, so keyframe times must rise strictly for all of them
    // to be reached.
    trackStartTimes[track]++;
    // Keyframe layout: bytes 0-1 are the time, byte 2 is the command count, then the commands
    // follow; for example bytes 0x2C, 0x01 give 0x012C = 300.
    short targetTime = (short)(((int)byteData[trackDataPos[track]+1]&0xff)<<8 | (int)byteData[trackDataPos[track]]&0xff);

    if(trackStartTimes[track] == targetTime) {
      int pos = trackDataPos[track]+2;
      // The count is an unsigned byte from 0 to 255; a count of zero runs nothing but still
      // advances the cursor and reschedules movement.
      int numCmds = (int) byteData[pos++]&0xff;

      for(int j=0; j<numCmds; j++) {
        // Each command is a type byte followed by fixed-size operands, and each case must consume
        // exactly its operands; otherwise pos lands mid-command for every later command and for
        // the next keyframe header.
        int type = (int)byteData[pos++]&0xff;
        Sprite spr;
        
        switch(type) {
          case 11: {
            short x = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short y = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            // Camera jump: the player sprite is resynced to the camera, all sprites are updated
            // now, and isDirty is set so updateTracks does not update them again.
            Camera.setPosition(1, x, y);
            playerSprite.posX = Camera.getX(1) << 8;
            playerSprite.posY = Camera.getY(1) << 8;
            Sprite.updateAll();
            isDirty = true;
            currentSprite = null;
          break; }
          case 12: {
            short x = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short y = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            // Position given as the view's centre
            Camera.setPosition(1, x - viewportWidth / 2, y - viewportHeight / 2);
            // Unlike type 11 this does not call Sprite.updateAll, so updateTracks does it at the
            // end of the tick; for example, with viewportWidth 240 and x 500 the camera's X
            // becomes 380.
            playerSprite.posX = Camera.getX(1) << 8;
            playerSprite.posY = Camera.getY(1) << 8;
            currentSprite = null;
          break; }
          case 13: {
            // The operands (one byte and two shorts) are skipped without effect, only to keep pos
            // aligned.
            pos++;
            pos+=2;
            pos+=2;
          break; }
          case 21: {
            new StringBuffer().append("Object Track Index ").append(track);
            short x = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short y = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            new StringBuffer().append("Object SetPos ").append(track).append(", ").append(x).append(", ").append(y);
            spr = objectSprites[track];
            // Keyframe coordinates are whole pixels, and shifting by 8 stores them in the sprites'
            // fixed-point form, so 10 becomes 2560.
            spr.posX = x << 8;
            spr = objectSprites[track];
            spr.posY = y <<8;
          break; }
          case 22: {
            // The animation index is an unsigned byte from 0 to 255, read even without a sprite.
            int anim = (int)byteData[pos++]&0xff;
            if(objectSprites[track] != null && objectSprites[track].animation != null) {
              new StringBuffer().append("Object ").append(objectSprites[track].objectId).append(" SetAnim ").append(anim);
              objectSprites[track].animation.setAnimation(anim, -1);
            }
          break; }
          case 23: {
            int flags = ((int)byteData[pos+3]&0xff)<<24 | ((int)byteData[pos+2]&0xff)<<16 | ((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff;
            pos+=4;
            new StringBuffer().append("Sprite ").append(objectSprites[track].spriteIndex).append(" mmap ").append(objectSprites[track].mmapIndex)
                .append(" Object AddFlags ").append(flags);
            // Bit 0x800000 also sets activeDialog and bit 0x20000000 pauses the sprite; the word
            // is then merged into the sprite's flags.
            if((flags & 0x800000) != 0) objectSprites[track].activeDialog = true;
            if((flags & 0x20000000) != 0) {
              new StringBuffer().append("Stop the Object Anim at Index = ").append(track);
              objectSprites[track].paused = true;
            }
            objectSprites[track].flags |= flags;
          break; }
          case 24: {
            int flags = ((int)byteData[pos+3]&0xff)<<24 | ((int)byteData[pos+2]&0xff)<<16 | ((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff;
            pos+=4;
            new StringBuffer().append("Sprite ").append(objectSprites[track].spriteIndex).append(" mmap ").append(objectSprites[track].mmapIndex)
                .append(" Object RemoveFlags ").append(flags);
            // Mirror of type 23: the same two bits clear activeDialog and unpause the sprite, and
            // only the given bits are cleared from flags.
            if((flags & 0x800000) != 0) objectSprites[track].activeDialog = false;
            if((flags & 0x20000000) != 0) {
              new StringBuffer().append("Resume the Object Anim  at Index = ").append(track);
              objectSprites[track].paused = false;
            }
            objectSprites[track].flags &= ~flags;
          break; }
          case 31: {
            // Two shorts are skipped with no effect.
            pos+=2;
            pos+=2;
          break; }
          case 32: {
            // One short is skipped with no effect.
            pos+=2;
          break; }
          case 34: {
            short eventId = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short param = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            // Types 34 to 36 differ only in how many parameters follow the event id, and the
            // missing ones are passed as -1.
            sendSpriteEvent(eventId, param, -1, -1);
          break; }
          case 35: {
            short eventId = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short param = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short param2 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            sendSpriteEvent(eventId, param, param2, -1);
          break; }
          case 36: {
            short eventId = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short param = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short param2 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short param3 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            sendSpriteEvent(eventId, param, param2, param3);
          break; }
          case 37: {
            short cmdId = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            // Types 37 to 39 forward a command id taken from the script with zero to two
            // parameters, padding the rest with -1.
            executeCommand(cmdId, -1, -1, -1, -1);
          break; }
          case 38: {
            short cmdId = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p1 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(cmdId, p1, -1, -1, -1);
          break; }
          case 39: {
            short cmdId = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p1 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p2 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(cmdId, p1, p2, -1, -1);
          break; }
          case 41: {
            short x = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short y = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            spr = backgroundSprites[track];
            spr.posX = x << 8;
            spr = backgroundSprites[track];
            spr.posY = y << 8;
          break; }
          case 42: {
            int anim = (int)byteData[pos++]&0xff;
            spr = backgroundSprites[track];
            spr.animation.setAnimation(anim, -1);
          break; }
          case 43: {
            int flags = ((int)byteData[pos+3]&0xff)<<24 | ((int)byteData[pos+2]&0xff)<<16 | ((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff;
            pos+=4;
            if((flags & 0x800000) != 0) backgroundSprites[track].activeDialog = true;
            else backgroundSprites[track].flags |= flags;
          break; }
          case 44: {
            int flags = ((int)byteData[pos+3]&0xff)<<24 | ((int)byteData[pos+2]&0xff)<<16 | ((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff;
            pos+=4;
            if((flags & 0x800000) != 0) backgroundSprites[track].activeDialog = false;
            else backgroundSprites[track].flags &= ~flags;
          break; }
          case 50: {
            short cinematic = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short init = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(cinematic).append("   ").append(init);
            new StringBuffer().append("Starting ").append(init);
            // From here on, most types map to a fixed executeCommand id and pass their operands as
            // parameters in stream order.
            executeCommand(100, cinematic, init, -1, -1);
          break; }
          case 51: {
            short animId = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short bonusId = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(104, animId, bonusId, -1, -1);
          break; }
          case 52: {
            short xPos = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short yPos = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(105, xPos, yPos, -1, -1);
          break; }
          case 53: {
            short param = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(103, param, -1, -1, -1);
          break; }
          case 54: {
            short param = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(106, param, -1, -1, -1);
          break; }
          case 55: {
            short animId = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short bonusId = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short param = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short xPos = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short yPos = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            // The operands are read as animId, bonusId, param, x, y, but the commands run in the
            // order 104, 105, 106, so param is applied last.
            executeCommand(104, animId, bonusId, -1, -1);
            executeCommand(105, xPos, yPos, -1, -1);
            executeCommand(106, param, -1, -1, -1);
          break; }
          case 56: {
            short p1 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p2 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(107, p1, p2, -1, -1);
          break; }
          case 57: {
            short cmdId = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p1 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p2 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p3 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            // The operands are consumed whether or not the command runs, which keeps pos aligned.
            if(scriptCondition) {
              executeCommand(cmdId, p1, p2, p3, -1);
            }
          break; }
          case 58: {
            short p1 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p2 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(109, p1, p2, -1, -1);
          break; }
          case 59: {
            short p1 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p2 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p3 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p4 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            // Opposite gate to type 57: this runs only when scriptCondition is false.
            if(!scriptCondition) {
              executeCommand(110, p1, p2, p3, p4);
            }
          break; }
          case 60: {
            short dlgId = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short dlgPage = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short dlgFrame = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(111, dlgId, dlgPage, dlgFrame, -1);
            // Checked after the command returns, so a flag already set by then triggers
            // selectLevel(0, 21, false) immediately and is cleared so it acts only once.
            if(cinematicDone) {
              selectLevel(0, 21, false);
              cinematicDone = false;
            }
          break; }
          case 61: {
            short funcId = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short callType = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short callParam = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(112, funcId, callType, callParam, -1);
          break; }
          case 62: {
            short param = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(113, param, -1, -1, -1);
          break; }
          case 63: {
            short cmdId = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p1 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p2 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p3 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            // Same as type 57 but runs unconditionally.
            executeCommand(cmdId, p1, p2, p3, -1);
          break; }
          case 64: {
            short param = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(116, param, -1, -1, -1);
          break; }
          case 65: {
            short p1 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p2 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p3 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(118, p1, p2, p3, -1);
          break; }
          case 66: {
            short p1 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p2 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p3 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(119, p1, p2, p3, -1);
          break; }
          case 67: {
            short p1 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p2 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(121, p1, p2, -1, -1);
          break; }
          case 68: {
            short p1 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p2 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p3 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(122, p1, p2, p3, -1);
          break; }
          case 69: {
            short param = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(123, param, -1, -1, -1);
          break; }
          case 70: {
            short param = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(124, param, -1, -1, -1);
          break; }
          case 71: {
            short param = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(129, param, -1, -1, -1);
          break; }
          case 72: {
            short p1 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p2 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p3 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(134, p1, p2, p3, -1);
          break; }
          case 73: {
            short param = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(135, param, -1, -1, -1);
          break; }
          case 74: {
            short p1 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            short p2 = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);
            pos+=2;
            executeCommand(136, p1, p2, -1, -1);
          break; }
          // Unknown types consume no operands, so a keyframe must use only the types above for the
          // rest of its commands to decode correctly.
          default: break;
        }
      }
      
      // The steps are cleared first, so a track whose next keyframe holds no matching move stays
      // still until that keyframe.
      trackElapsed[track] = 0;
      trackOffsetY[track] = 0;
      trackLoopStarts[track] = trackDataPos[track];
      
      // The end is decided only at a keyframe boundary: once the cursor reaches trackEnd, the next
      // call returns true.
      if(pos >= trackEnd[track]) {
        trackDataPos[track] = -1;
      } else {
        trackDataPos[track] = pos;

        // The ticks left until the next keyframe are newTime - startTime; for example, at 300 with
        // the next keyframe at 330, the distance is spread over 30 ticks.
        int startTime = trackStartTimes[track];
        // Peeks at the next keyframe without consuming it; only its first command (type at pos+3,
        // x at pos+4, y at pos+6) is used for the glide.
        short newTime = (short)(((int)byteData[pos+1]&0xff)<<8 | (int)byteData[pos]&0xff);

        // Per-tick step toward the position set at the next keyframe
        switch(trackType[track]) {
          case 1: {
            if(byteData[pos+3] == 11) {
              int x = (short)(((int)byteData[(pos+4)+1]&0xff)<<8 | (int)byteData[pos+4]&0xff);
              int y = (short)(((int)byteData[(pos+6)+1]&0xff)<<8 | (int)byteData[pos+6]&0xff);
              // Both the distance and the tick count are shifted by 8 before scaleRatio, and the
              // result is then added once per tick to a position held in pixels << 8.
              trackElapsed[track] = scaleRatio((x - Camera.getX(1))<<8, (newTime - startTime)<<8);
              trackOffsetY[track] = scaleRatio((y - Camera.getY(1))<<8, (newTime - startTime)<<8);
            } else if(byteData[pos+3] == 12) {
              // Uses the same centre-to-corner conversion as command 12, so the glide ends where
              // that command will place the camera.
              int sx = (short)(((int)byteData[(pos+4)+1]&0xff)<<8 | (int)byteData[pos+4]&0xff) - viewportWidth / 2;
              int sy = (short)(((int)byteData[(pos+6)+1]&0xff)<<8 | (int)byteData[pos+6]&0xff) - viewportHeight / 2;
              trackElapsed[track] = scaleRatio((sx - Camera.getX(1))<<8, (newTime - startTime)<<8);
              trackOffsetY[track] = scaleRatio((sy - Camera.getY(1))<<8, (newTime - startTime)<<8);
            }
          break; }
          case 2: {
            if(byteData[pos+3] == 21) {
              short x = (short)(((int)byteData[(pos+4)+1]&0xff)<<8 | (int)byteData[pos+4]&0xff);
              short y = (short)(((int)byteData[(pos+6)+1]&0xff)<<8 | (int)byteData[pos+6]&0xff);
              // The distance is measured from the sprite's current fixed-point position, so the
              // keyframe's x and y are shifted up to match.
              trackElapsed[track] = scaleRatio((x << 8) - objectSprites[track].posX, (newTime - startTime)<<8);
              trackOffsetY[track] = scaleRatio((y << 8) - objectSprites[track].posY, (newTime - startTime)<<8);
            }
          break; }
          case 3: {
            if(byteData[pos+3] == 41) {
              short x = (short)(((int)byteData[(pos+4)+1]&0xff)<<8 | (int)byteData[pos+4]&0xff);
              short y = (short)(((int)byteData[(pos+6)+1]&0xff)<<8 | (int)byteData[pos+6]&0xff);
              trackElapsed[track] = scaleRatio((x << 8) - backgroundSprites[track].posX, (newTime - startTime)<<8);
              trackOffsetY[track] = scaleRatio((y << 8) - backgroundSprites[track].posY, (newTime - startTime)<<8);
            }
          break; }
        }
      }
    } else {
      // Between keyframes the stored step is applied only when bit 1 of trackFlags is set.
      if((trackFlags[track] & 1) != 0) {
        switch(trackType[track]) {
          case 1:
            // The camera's new position is built in the player sprite's fixed-point fields,
            // rounded back to whole pixels for the camera, and then the player is resynced to the
            // rounded camera position.
            playerSprite.posX = (Camera.getX(1) << 8) + trackElapsed[track];
            playerSprite.posY = (Camera.getY(1) << 8) + trackOffsetY[track];
            Camera.setPosition(1, roundFixed(playerSprite.posX), roundFixed(playerSprite.posY));
            playerSprite.posX = Camera.getX(1) << 8;
            playerSprite.posY = Camera.getY(1) << 8;
            // The camera moved, so sprites are updated now and isDirty stops updateTracks from
            // doing it again.
            Sprite.updateAll();
            isDirty = true;
          break;
          case 2: if (objectSprites[track] != null) {
            objectSprites[track].posX += trackElapsed[track];
            objectSprites[track].posY += trackOffsetY[track];
            // Called after both axes have moved.
            objectSprites[track].refresh();
          }
          break;
          case 3:
            backgroundSprites[track].posX += trackElapsed[track];
            backgroundSprites[track].posY += trackOffsetY[track];
          break;
        }
      }
    }
    // The track is still running, even on the tick that executed its last keyframe; true comes
    // from the next call.
    return false;
  }

  /**
   * Advances every track in the active range by one tick and returns true only when all of them
   * have ended; an empty range returns true.
   */
  private static boolean updateTracks() {
    int i;
    boolean allFinished = true;
    // Cleared at the start of each tick so it reflects only this tick's camera moves.
    isDirty = false;
    
    for(i=0; i<activeTrackCount; i++) {
      // The &= operator evaluates stepTrack for every track even after one returns false; with &&
      // the later tracks would stop advancing.
      allFinished &= stepTrack(activeTrackStart+i);
    }

    // Ensures Sprite.updateAll runs at least once per tick, even when no camera move triggered it.
    if(!isDirty) {
      Sprite.updateAll();
    }
    return allFinished;
  }

  /**
   * Steps every live track outside the active range, so these tracks play on regardless of what
   * updateTracks reports.
   */
  private static void finishBackgroundTracks() {
    for(int i=0; i<totalTracks; i++) {
      if(trackActive[i] && (i < activeTrackStart || i >= activeTrackStart+activeTrackCount)) {
        boolean finished = stepTrack(i);
        if(finished) {
          // Bit 2 of trackFlags loops the track by starting it again with startTrack(i, true);
          // otherwise the track is stopped.
          if((trackFlags[i] & 2) != 0) startTrack(i, true);
          else { stopTrack(i); new StringBuffer().append("Background Cinematic ").append(i).append(" Stopped"); }
        }
      }
    }
  }
}
