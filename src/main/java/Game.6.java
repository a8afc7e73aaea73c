/*
 * Plays scripted cinematics: each track is a run of keyframes in one shared byte stream, stepped
 * once per frame, that moves the camera or a per-track actor and fires game commands. A keyframe
 * holds a little-endian 16-bit frame number, an op count, and that many opcodes with little-endian
 * operands. When a track's frame counter reaches the frame number, every op runs, and the gap to
 * the next keyframe's position op becomes a per-frame x/y step. runAllTracks drives the foreground
 * range of tracks and reports when all are done, while stopIdleTracks advances every other active
 * track and restarts or stops it once it finishes. All state lives in static arrays indexed by
 * track number, and positions are fixed point with 8 fractional bits.
 */
import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Actor, Runnable {
   private static int[] saveSlots;
   private static int[] frameTable;
   private static int[] animIds;
   /**
    * Used below as the number of tracks that stopIdleTracks scans.
    */
   private static int frameCounter;
   /**
    * Cinematic script bytes shared by all tracks; each track addresses it through offsets held in
    * colTable, animFrames and pathTable.
    */
   private static byte[] byteBuffer;
   /**
    * Per-track active mark; stopIdleTracks skips any track not set here.
    */
   private static boolean[] trackActive;
   /**
    * Per-track frame counter, compared against each keyframe's frame number.
    */
   private static int[] indexTable;
   /**
    * Per-track kind: 1 moves the camera, 2 the track's actors entry, 3 its actorsB entry.
    */
   private static byte[] dataBytes;
   /**
    * Per-track bits: bit 0 turns on interpolation between keyframes, bit 1 makes a background
    * track loop.
    */
   private static byte[] trackFlags;
   /**
    * Offset of the keyframe a track executed most recently.
    */
   private static int[] animFrames;
   /**
    * Offset of each track's next keyframe in byteBuffer, or -1 once the track has finished.
    */
   private static int[] colTable;
   /**
    * Offset in byteBuffer where each track's data ends.
    */
   private static int[] pathTable;
   /**
    * Per-frame x step, in 1/256-pixel units, added between keyframes.
    */
   private static int[] angleTable;
   /**
    * Per-frame y step, in the same units as angleTable.
    */
   private static int[] speedTable;
   /**
    * Actor moved by a type 2 track, indexed by track number.
    */
   private static Actor2[] actors;
   /**
    * Actor moved by a type 3 track, indexed by track number.
    */
   private static Actor2[] actorsB;
   /**
    * Foreground tracks form the contiguous range that starts at activeTrackStart and has
    * activeTrackCount entries.
    */
   private static int activeTrackCount;
   private static int activeTrackStart;
   private static Actor2 activeSheet;
   private static Actor2 bossActor;
   /**
    * One-shot flag consumed by op 60.
    */
   private static boolean canContinue;
   /**
    * Set when a camera update has already called spawnWave during the current runAllTracks pass.
    */
   private static boolean fadeOut;
   /**
    * Camera whose position, in 1/256-pixel units, is kept in step with Behavior target slot 1.
    */
   public static Actor2 cameraEntity;

   /**
    * Op 12 subtracts half of each screen dimension to centre on a point.
    */
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Chooses which of ops 57 and 59 takes effect.
    */
   private static boolean blinking;

   // Advances one cinematic track by a frame; returns true once the track has finished.
   private static boolean executeTrack(int trackIndex) {
      // A value of -1 in colTable marks a track with no keyframes left. Only this path returns
      // true, so a track reports done on the call after the one that consumed its last keyframe.
      if (colTable[trackIndex] == -1) {
         return true;
      } else {
         // The counter advances before the comparison, so a keyframe stamped N fires on the call
         // that brings the counter to N.
         ++indexTable[trackIndex];
         // The header is two bytes, low byte first, sign-extended by the short cast. For example,
         // bytes 0x2C,0x01 give 300 and bytes 0x10,0xFF give -240.
         short delay = (short)((byteBuffer[colTable[trackIndex] + 1] & 255) << 8 | (byteBuffer[colTable[trackIndex]] & 255));
         // Only an exact match fires the keyframe. On every other frame the track only applies its
         // step, and only when interpolation is on.
         if (indexTable[trackIndex] == delay) {
            int pos = colTable[trackIndex] + 2;
            // The op count is one unsigned byte, so a keyframe carries 0 to 255 ops; pos then
            // walks each opcode byte and its operands.
            int count = byteBuffer[pos++] & 255;

            for(int opIndex = 0; opIndex < count; ++opIndex) {
               short targetX;
               short targetY;
               int op;
               // Each case must consume exactly its operand bytes, even when it ignores them,
               // because the next opcode is read from wherever pos ends. An opcode not listed here
               // consumes nothing.
               switch (op = byteBuffer[pos++] & 255) {
                  case 11:
                     // Coordinates are signed 16-bit little-endian values, read the same way as
                     // the header.
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     // Target slot 1 is set and then read back, rather than targetX/targetY being
                     // copied, so the camera's fixed-point position (pixel << 8) matches whatever
                     // Behavior stores.
                     Behavior.setTarget(1, targetX, targetY);
                     cameraEntity.posX = Behavior.getTargetX(1) << 8;
                     cameraEntity.posY = Behavior.getTargetY(1) << 8;
                     Actor2.spawnWave();
                     // fadeOut tells runAllTracks that spawnWave already ran this frame, so it is
                     // not called a second time there.
                     fadeOut = true;
                     bossActor = null;
                     break;
                  case 12:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     // Like op 11, but the operands name the point to centre on, so half the
                     // screen is subtracted. With a 240x320 screen, (500,400) puts the camera
                     // corner at (380,240). Unlike op 11, this op neither calls spawnWave nor sets
                     // fadeOut.
                     Behavior.setTarget(1, targetX - screenWidth / 2, targetY - screenHeight / 2);
                     cameraEntity.posX = Behavior.getTargetX(1) << 8;
                     cameraEntity.posY = Behavior.getTargetY(1) << 8;
                     bossActor = null;
                     break;
                  case 13:
                     // Op 13 carries one byte and two shorts, 5 bytes in all, and they are only
                     // skipped here.
                     ++pos;
                     pos += 2;
                     pos += 2;
                     break;
                  case 21:
                     short sx;
                     if (true) {
                        StringBuffer debugText = new StringBuffer();
                        debugText.append("Object Track Index ").append(trackIndex);
                     }

                     sx = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     short sy = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     if (true) {
                        StringBuffer debugText = new StringBuffer();
                        debugText.append("Object SetPos ").append(trackIndex).append(", ").append(sx).append(", ").append(sy);
                     }

                     // Positions are stored scaled by 256, so pixel 100 becomes 25600.
                     actors[trackIndex].posX = sx << 8;
                     actors[trackIndex].posY = sy << 8;
                     break;
                  case 22:
                     if (actors[trackIndex] != null && actors[trackIndex].sprite != null) {
                        int animIndex = byteBuffer[pos++] & 255;
                        if (true) {
                           StringBuffer debugText = new StringBuffer();
                           debugText.append("Object ").append(actors[trackIndex].entityId).append(" SetAnim ").append(animIndex);
                        }

                        actors[trackIndex].sprite.setAnimation(animIndex, -1);
                     }
                     break;
                  case 23:
                     // The 32-bit flags word is little-endian: the byte at pos holds bits 0-7 and
                     // the byte at pos+3 holds bits 24-31.
                     int flags = (byteBuffer[pos + 3] & 255) << 24 | (byteBuffer[pos + 2] & 255) << 16 | (byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255);
                     pos += 4;
                     if (true) {
                        StringBuffer debugText = new StringBuffer();
                        debugText.append("Sprite ").append(actors[trackIndex].animId).append(" mmap ").append(actors[trackIndex].bombCount).append(" Object AddFlags ").append(flags);
                     }

                     // Bit 23 (8388608) is mirrored into the actor's dead field and bit 29
                     // (536870912) into paused, besides being kept in flags.
                     if ((flags & 8388608) != 0) {
                        actors[trackIndex].dead = true;
                     }

                     if ((flags & 536870912) != 0) {
                        if (true) {
                           StringBuffer debugText = new StringBuffer();
                           debugText.append("Stop the Object Anim at Index = ").append(trackIndex);
                        }

                        actors[trackIndex].paused = true;
                     }

                     // Unlike op 43, this assigns rather than ORs, so any bit absent from this
                     // word is cleared from the actor's flags.
                     actors[trackIndex].flags = flags;
                     break;
                  case 24:
                     int flags2 = (byteBuffer[pos + 3] & 255) << 24 | (byteBuffer[pos + 2] & 255) << 16 | (byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255);
                     pos += 4;
                     if (true) {
                        StringBuffer trackStroke = new StringBuffer();
                        trackStroke.append("Sprite ").append(actors[trackIndex].animId).append(" mmap ").append(actors[trackIndex].bombCount).append(" Object RemoveFlags ").append(flags2);
                     }

                     // The same two bits clear dead and paused, and all bits in the word are
                     // masked out of flags. For example, flags 0x0F with operand 0x05 leave 0x0A.
                     if ((flags2 & 8388608) != 0) {
                        actors[trackIndex].dead = false;
                     }

                     if ((flags2 & 536870912) != 0) {
                        if (true) {
                           StringBuffer debugText = new StringBuffer();
                           debugText.append("Resume the Object Anim  at Index = ").append(trackIndex);
                        }

                        actors[trackIndex].paused = false;
                     }

                     actors[trackIndex].flags &= ~flags2;
                     break;
                  case 31:
                     // Ops 31 and 32 only skip their operands, 4 and 2 bytes respectively.
                     pos += 2;
                     pos += 2;
                     break;
                  case 32:
                     pos += 2;
                     break;
                  case 34:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     // Ops 34 to 36 differ only in how many shorts they carry; missing arguments
                     // reach notifyEntity as -1.
                     notifyEntity(targetX, targetY, -1, -1);
                     break;
                  case 35:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     short arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     notifyEntity(targetX, targetY, arg2, -1);
                     break;
                  case 36:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     short arg3 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     notifyEntity(targetX, targetY, arg2, arg3);
                     break;
                  case 37:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     // In ops 37 to 39, 57 and 63 the first operand is itself the command id
                     // passed to executeCommand, with unused slots set to -1. From op 50 on, most
                     // ops pass a fixed id instead.
                     executeCommand(targetX, -1, -1, -1, -1);
                     break;
                  case 38:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(targetX, targetY, -1, -1, -1);
                     break;
                  case 39:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(targetX, targetY, arg2, -1, -1);
                     break;
                  case 41:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     // Ops 41 to 44 act on the track's actorsB entry with no null check, so a
                     // track using them must have one.
                     actorsB[trackIndex].posX = targetX << 8;
                     actorsB[trackIndex].posY = targetY << 8;
                     break;
                  case 42:
                     int animIndex = byteBuffer[pos++] & 255;
                     actorsB[trackIndex].sprite.setAnimation(animIndex, -1);
                     break;
                  case 43:
                     int flags3 = (byteBuffer[pos + 3] & 255) << 24 | (byteBuffer[pos + 2] & 255) << 16 | (byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255);
                     pos += 4;
                     // Here bit 23 only sets dead and skips the flag update entirely, so a word
                     // with bit 23 set changes no other flags; op 44 mirrors this for clearing.
                     if ((flags3 & 8388608) != 0) {
                        actorsB[trackIndex].dead = true;
                     } else {
                        actorsB[trackIndex].flags |= flags3;
                     }
                     break;
                  case 44:
                     int flags4 = (byteBuffer[pos + 3] & 255) << 24 | (byteBuffer[pos + 2] & 255) << 16 | (byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255);
                     pos += 4;
                     if ((flags4 & 8388608) != 0) {
                        actorsB[trackIndex].dead = false;
                     } else {
                        actorsB[trackIndex].flags &= ~flags4;
                     }
                     break;
                  case 50:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     if (true) {
                        StringBuffer sameDataBuffer = new StringBuffer();
                        sameDataBuffer.append("START CINEMATIC CCMD CALL  ").append(targetX).append("   ").append(targetY);
                        StringBuffer trackType = new StringBuffer();
                        trackType.append("Starting ").append(targetY);
                     }

                     // Op 50 passes its two shorts on to command 100.
                     executeCommand(100, targetX, targetY, -1, -1);
                     break;
                  case 51:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(104, targetX, targetY, -1, -1);
                     break;
                  case 52:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(105, targetX, targetY, -1, -1);
                     break;
                  case 53:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(103, targetX, -1, -1, -1);
                     break;
                  case 54:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(106, targetX, -1, -1, -1);
                     break;
                  case 55:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg3 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     short arg4 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     // Op 55 reads five shorts and issues three commands in this order: 104 with
                     // the first two, 105 with the fourth and fifth, and 106 with the third.
                     executeCommand(104, targetX, targetY, -1, -1);
                     executeCommand(105, arg3, arg4, -1, -1);
                     executeCommand(106, arg2, -1, -1, -1);
                     break;
                  case 56:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(107, targetX, targetY, -1, -1);
                     break;
                  case 57:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg3 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     // Ops 57 and 59 are alternatives chosen by blinking: 57 acts only while it is
                     // true and 59 only while it is false. Both consume 8 bytes either way.
                     if (blinking) {
                        executeCommand(targetX, targetY, arg2, arg3, -1);
                     }
                     break;
                  case 58:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(109, targetX, targetY, -1, -1);
                     break;
                  case 59:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg3 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     if (!blinking) {
                        executeCommand(110, targetX, targetY, arg2, arg3);
                     }
                     break;
                  case 60:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(111, targetX, targetY, arg2, -1);
                     // canContinue is one-shot: the first op 60 seen while it is set also calls
                     // selectItem(0, 21, false), and clearing it stops later op 60s from repeating
                     // that call.
                     if (canContinue) {
                        selectItem(0, 21, false);
                        canContinue = false;
                     }
                     break;
                  case 61:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(112, targetX, targetY, arg2, -1);
                     break;
                  case 62:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(113, targetX, -1, -1, -1);
                     break;
                  case 63:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg3 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(targetX, targetY, arg2, arg3, -1);
                     break;
                  case 64:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(116, targetX, -1, -1, -1);
                     break;
                  case 65:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(118, targetX, targetY, arg2, -1);
                     break;
                  case 66:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(119, targetX, targetY, arg2, -1);
                     break;
                  case 67:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(121, targetX, targetY, -1, -1);
                     break;
                  case 68:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(122, targetX, targetY, arg2, -1);
                     break;
                  case 69:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(123, targetX, -1, -1, -1);
                     break;
                  case 70:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(124, targetX, -1, -1, -1);
                     break;
                  case 71:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(129, targetX, -1, -1, -1);
                     break;
                  case 72:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     arg2 = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(134, targetX, targetY, arg2, -1);
                     break;
                  case 73:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(135, targetX, -1, -1, -1);
                     break;
                  case 74:
                     targetX = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     targetY = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
                     pos += 2;
                     executeCommand(136, targetX, targetY, -1, -1);
               }
            }

            // The steps are zeroed first, so a track whose next keyframe has no matching position
            // op holds still until that keyframe.
            angleTable[trackIndex] = 0;
            speedTable[trackIndex] = 0;
            // animFrames receives the offset of the keyframe just run, read before colTable moves
            // on.
            animFrames[trackIndex] = colTable[trackIndex];
            // Reaching the end offset marks the track finished, and executeTrack reports that as
            // true on the next call.
            if (pos >= pathTable[trackIndex]) {
               colTable[trackIndex] = -1;
            } else {
               // Prepare per-frame movement steps towards the next keyframe's position
               colTable[trackIndex] = pos;
               // base equals this keyframe's frame number, because the counter just matched it, so
               // frameArg - base is the number of frames until the next keyframe.
               int base = indexTable[trackIndex];
               short frameArg = (short)((byteBuffer[pos + 1] & 255) << 8 | (byteBuffer[pos] & 255));
               short refX;
               short refY;
               int dx;
               int dy;
               int frameDelta2;
               // The lookahead at pos+3 skips the next header (2 frame bytes plus the count) and
               // reads that keyframe's first opcode. Only a position op there (11 or 12, 21, 41)
               // yields a step, with its x at pos+4 and its y at pos+6.
               switch (dataBytes[trackIndex]) {
                  case 1:
                     if (byteBuffer[pos + 3] == 11) {
                        refX = (short)((byteBuffer[pos + 4 + 1] & 255) << 8 | (byteBuffer[pos + 4] & 255));
                        refY = (short)((byteBuffer[pos + 6 + 1] & 255) << 8 | (byteBuffer[pos + 6] & 255));
                        // Both the distance and the frame gap are scaled by 256 before
                        // fixedDivide. The quotient is added each frame to a position held in
                        // 1/256-pixel units, so covering 100 pixels in 40 frames needs 640 units
                        // per frame.
                        angleTable[trackIndex] = fixedDivide((refX - Behavior.getTargetX(1)) << 8, (frameArg - base) << 8);
                        speedTable[trackIndex] = fixedDivide((refY - Behavior.getTargetY(1)) << 8, (frameArg - base) << 8);
                     } else if (byteBuffer[pos + 3] == 12) {
                        // The lookahead applies op 12's centring too, so the step aims at the same
                        // corner that op will set.
                        int centeredX = (short)((byteBuffer[pos + 4 + 1] & 255) << 8 | (byteBuffer[pos + 4] & 255)) - screenWidth / 2;
                        int centeredY = (short)((byteBuffer[pos + 6 + 1] & 255) << 8 | (byteBuffer[pos + 6] & 255)) - screenHeight / 2;
                        angleTable[trackIndex] = fixedDivide((centeredX - Behavior.getTargetX(1)) << 8, (frameArg - base) << 8);
                        speedTable[trackIndex] = fixedDivide((centeredY - Behavior.getTargetY(1)) << 8, (frameArg - base) << 8);
                     }
                     break;
                  case 2:
                     if (byteBuffer[pos + 3] == 21) {
                        refX = (short)((byteBuffer[pos + 4 + 1] & 255) << 8 | (byteBuffer[pos + 4] & 255));
                        refY = (short)((byteBuffer[pos + 6 + 1] & 255) << 8 | (byteBuffer[pos + 6] & 255));
                        // For actors, the start is the actor's current fixed-point position rather
                        // than a Behavior target, so dx - dy is already the gap in 1/256 pixels.
                        dx = refX << 8;
                        dy = actors[trackIndex].posX;
                        frameDelta2 = (frameArg - base) << 8;
                        angleTable[trackIndex] = fixedDivide(dx - dy, frameDelta2);
                        dx = refY << 8;
                        dy = actors[trackIndex].posY;
                        frameDelta2 = (frameArg - base) << 8;
                        speedTable[trackIndex] = fixedDivide(dx - dy, frameDelta2);
                     }
                     break;
                  case 3:
                     if (byteBuffer[pos + 3] == 41) {
                        refX = (short)((byteBuffer[pos + 4 + 1] & 255) << 8 | (byteBuffer[pos + 4] & 255));
                        refY = (short)((byteBuffer[pos + 6 + 1] & 255) << 8 | (byteBuffer[pos + 6] & 255));
                        dx = refX << 8;
                        dy = actorsB[trackIndex].posX;
                        frameDelta2 = (frameArg - base) << 8;
                        angleTable[trackIndex] = fixedDivide(dx - dy, frameDelta2);
                        dx = refY << 8;
                        dy = actorsB[trackIndex].posY;
                        frameDelta2 = (frameArg - base) << 8;
                        speedTable[trackIndex] = fixedDivide(dx - dy, frameDelta2);
                     }
               }
            }
         } else if ((trackFlags[trackIndex] & 1) != 0) {
            switch (dataBytes[trackIndex]) {
               case 1:
                  // The step is applied to Behavior's target slot 1 and converted back with
                  // fromFixed, then the camera is reloaded from that target so both stay in step.
                  // spawnWave and fadeOut follow, as in op 11.
                  cameraEntity.posX = (Behavior.getTargetX(1) << 8) + angleTable[trackIndex];
                  cameraEntity.posY = (Behavior.getTargetY(1) << 8) + speedTable[trackIndex];
                  Behavior.setTarget(1, fromFixed(cameraEntity.posX), fromFixed(cameraEntity.posY));
                  cameraEntity.posX = Behavior.getTargetX(1) << 8;
                  cameraEntity.posY = Behavior.getTargetY(1) << 8;
                  Actor2.spawnWave();
                  fadeOut = true;
                  break;
               case 2:
                  // Type 2 skips a missing actor and calls updateScreenPos after each move, which
                  // type 3 does not do.
                  if (actors[trackIndex] != null) {
                     actors[trackIndex].posX += angleTable[trackIndex];
                     actors[trackIndex].posY += speedTable[trackIndex];
                     actors[trackIndex].updateScreenPos();
                  }
                  break;
               case 3:
                  actorsB[trackIndex].posX += angleTable[trackIndex];
                  actorsB[trackIndex].posY += speedTable[trackIndex];
            }
         }

         // Returns false even on the frame that used up the track; completion shows on the next
         // call.
         return false;
      }
   }

   /**
    * Steps the foreground tracks from activeTrackStart to activeTrackStart + activeTrackCount - 1
    * and returns true only when all of them have finished. With a count of 0 it returns true.
    */
   private static boolean runAllTracks() {
      boolean allDone = true;
      // fadeOut is cleared before the tracks run, so it reflects only this frame's camera updates.
      fadeOut = false;

      for(int i = 0; i < activeTrackCount; ++i) {
         // &= does not short-circuit, so every track is stepped each frame, even after one reports
         // unfinished.
         allDone &= executeTrack(activeTrackStart + i);
      }

      // Makes sure spawnWave runs in a frame where no camera track called it.
      if (!fadeOut) {
         Actor2.spawnWave();
      }

      return allDone;
   }

   /**
    * Besides stopping finished tracks, this advances every active track outside the foreground
    * range by one frame.
    */
   private static void stopIdleTracks() {
      for(int trackIndex = 0; trackIndex < frameCounter; ++trackIndex) {
         // The range test stops foreground tracks, already stepped by runAllTracks, from advancing
         // twice. Because && short-circuits, executeTrack runs only when the first two tests pass.
         if (trackActive[trackIndex] && (trackIndex < activeTrackStart || trackIndex >= activeTrackStart + activeTrackCount) && executeTrack(trackIndex)) {
            // Bit 1 of trackFlags makes a background track loop: it restarts through
            // startTrack(trackIndex, true) one frame after its last keyframe, since that is when
            // executeTrack first returns true. Otherwise stopTrack ends it.
            if ((trackFlags[trackIndex] & 2) != 0) {
               startTrack(trackIndex, true);
            } else {
               stopTrack(trackIndex);
               if (true) {
                  StringBuffer debugText = new StringBuffer();
                  debugText.append("Background Cinematic ").append(trackIndex).append(" Stopped");
               }
            }
         }
      }

   }
}
