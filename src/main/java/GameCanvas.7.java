/*
 * Interprets one scripted game command at a time: executeCommand switches on a numeric type and
 * treats the other arguments as operands whose meaning depends on that type. It drives cinematics,
 * dialog, save-data writes, level changes, camera placement, ground changes and player state,
 * mostly through static fields shared with the rest of the game and through Sprite lookups by id.
 * Conditional scripting is a small register machine: type 103 picks AND or OR mode, 104 and 105
 * load two operands, 106 folds a comparison into conditionFlag, and 107 to 110 branch on that
 * flag. Scripts must issue these in that order for the flag to be meaningful.
 */
import javax.microedition.lcdui.Canvas;

/**
 * All state is static, so every command acts on one shared game session rather than on a canvas
 * instance.
 */
public final class GameCanvas extends Canvas implements Tuning, ScreenLayout, Runnable {

  public static Sprite currentBattleZone;
  public static int subState;
  public static int nextState;
  private static String statusText;
  private static int[] buttonColors;
  private static int[] valueTable;
  private static int pendingCount;
  private static int tickCount;
  private static int[] indexTable;
  public static final int[] slotOrder;
  private static int[] frameTable;
  private static int[] offsetTable;
  private static int[] slotTable;
  static int cinematicId;
  private static Sprite focusSprite;
  static int cameraX;
  /**
   * Read only by the skippable-cinematic start in type 100, where it picks the one-off path for
   * level 0.
   */
  private static boolean isFirstRun;
  static boolean cinematicActive;
  /**
   * Set by dialog type 111 when asprite is negative, from the formula 13 - asprite - 1.
   */
  private static int dialogTimer;
  public static int effectX;
  public static int effectY;
  /**
   * Type 114 overwrites this with a seconds count derived from its previous value, so between
   * level loads it holds a start time in milliseconds.
   */
  private static long elapsedSeconds2;
  private static long savedTime;
  private static int elapsedSeconds;
  public static long currentTickTime;
  private static int hintCount;
  public static int bonusCount;
  /**
   * Type 153 sets it to a script value divided by frameDelta.
   */
  private static int pacingDivisor;
  public static int battleZoneId;
  private static boolean autoSave;
  /**
   * When true, type 114 resets the timers and counters instead of saving progress, and always
   * routes to the end-of-level screen.
   */
  private static boolean fastMode;
  public static boolean cameraLocked;
  private static boolean isTimerRunning;
  public static boolean flipped;
  public static boolean flipToggle;
  public static boolean toggleA;
  public static boolean hudHidden;
  public static int gameplayElapsed;
  /**
   * Records the id of the sprite that last received a dialog through type 111, or 0 when the
   * dialog is not tied to a speaker.
   */
  private static int lastSpawnId;
  private static int keyStateB;
  /**
   * Capped at 255 by type 134.
   */
  public static int activeCount;
  private static int goldAmount;
  public static Sprite cutsceneSprite;
  private static boolean isDisplayingHints;
  /**
   * Maps a script level index to the level number passed to selectLevel in type 116.
   */
  private static int[] levelSequence;
  static boolean cinematicRunning;
  /**
   * Type 139 sets this to the level's right edge in 8-bit fixed point.
   */
  static int cameraX2;
  static int cameraY2;
  public static int currentScreen;
  public static int currentLevel;
  public static Sprite mainCamera;
  public static Sprite mainSprite;
  public static int viewportWidth;
  public static int viewportHeight;
  /**
   * Persistent bytes written by types 112 and 114. Index 9 is compared and raised as the furthest
   * level reached, and index 36 receives Sprite.lives.
   */
  private static byte[] saveData;
  /**
   * Running result of the condition machine. Types 107 and 109 start cinematics from it, 108 and
   * 110 run nested commands from it, and 104, 105 and 112 can copy it as 1 or 0.
   */
  private static boolean conditionFlag;
  /**
   * False selects AND folding and true selects OR folding in type 106.
   */
  private static boolean conditionMode;
  /**
   * Left and right operands compared by type 106, loaded by types 104 and 105.
   */
  private static int condValue1;
  private static int condValue2;
  /**
   * Values kept only while the game runs, at the same offsets as saveData: type 119 writes them and
   * operand source 5 reads them.
   */
  private static int[] tempValues = new int[50];
  /**
   * Type 121 sets it to 1, 0 or -1.
   */
  private static int keyStateA;
  private static Camera tapMessage;
  public static int blinkTimer;
  public static boolean endingActive;
  public static boolean endingSkipped;
  private static int animFrame;
  /**
   * Used as the tick length by type 149 and as the divisor in type 153.
   */
  static int frameDelta;

  /**
   * type selects the command, and cmd, clasa and asprite are operands whose meaning depends on it.
   * key is only forwarded: types 108 and 110 shift every operand one place left, so cmd becomes
   * the nested type. For example, type 108 with cmd 142 and clasa 7 deletes sprite 7 only when
   * conditionFlag is true.
   */
  static void executeCommand(int type, int cmd, int clasa, int asprite, int key) {
    switch (type) {
      
      // === Spawning ===
      case 10: 
      case 11: 
      case 12: 
      case 20: 
      case 21: 
      case 22: 
      case 23: 
      case 24: 
      case 25: 
      case 26: 
        // Every spawn type forwards the same way: cmd is the target and the command type travels
        // as the event kind.
        sendSpriteEvent(cmd, type, -1, -1);
        break;
        
      // === Cinematic Control ===
      case 100://start cinematic
        // Cleared before any of the start forms below, so it is cleared even when cmd matches none
        // of them.
        cinematicRunning = false;
        if(cmd == 0){
          new StringBuffer().append("Start a Regular Cinematic form with cinematic Id = ").append(clasa);
          startCinematicById(clasa, false);
        }else if(cmd == 1){
          new StringBuffer().append("Start a play once Background Cinematic form with cinematic Id = ").append(clasa);
          startBackgroundCinematic(clasa, false);
        }else if(cmd == 2){
          new StringBuffer().append("Start a loop Background Cinematic form with cinematic Id = ").append(clasa);
          startBackgroundCinematic(clasa, true);
        }
        else if(cmd >= 1000){// skippable cinematic
          new StringBuffer().append("Start a Regular Skippable Cinematic form with cinematic Id = ").append(clasa);
          // The last three digits select the cinematic, e.g. cmd 1059 gives cinematicId 59.
          cinematicId = cmd % 1000;
          // On the first run in level 0, cmd 1059 starts cinematic 59 as a non-skippable cinematic
          // instead of starting clasa as a skippable one.
          if(isFirstRun && currentLevel == 0 && cmd == 1059){
            startCinematicById(cinematicId, false);
          }
          else
            startCinematicById(clasa, true);
        }
        break;
      case 101://cancel cinematic
        new StringBuffer().append("Hey Stop Cinematic ID ").append(cmd).append(" cmd ").append(clasa);
        stopCinematicTracks(cmd, clasa);
        break;
      case 102://stop cinematic when it has finished running
        new StringBuffer().append("Stop Cinematic when its finished running ID ").append(cmd);
        clearTrackFlags(cmd);
        break;
    
      // === Conditions ===
      case 103:
        new StringBuffer().append("INIT CONDITION MODE ").append(cmd);
        // AND mode seeds the flag true and OR mode seeds it false, so the first comparison alone
        // decides the result. Any other cmd leaves both fields as they were.
        switch(cmd) {
          case 0:
            conditionFlag = true;
            conditionMode = false;
            break;
          case 1:
            conditionFlag = false;
            conditionMode = true;
            break;
        }
        break;
      case 104:
        if(cmd < 2){ // true or false
          new StringBuffer().append("Set false/true Condition Value 1 = ").append(cmd);
          // For cmd 0 and 1 the operand is the literal 0 or 1 itself.
          condValue1 = cmd;
        }
        else if(cmd == 2){ // from variable
          new StringBuffer().append("Set variable Condition Value 1 = ").append(clasa);
          condValue1 = clasa;
        }
        else if(cmd == 3){ // Current result
          // Copies the current result as 1 or 0, which lets one comparison's outcome feed the
          // next.
          if(conditionFlag)
            condValue1 = 1;
          else
            condValue1 = 0;
        }
        else if(cmd == 4){ // from data
          new StringBuffer().append(clasa).append(" Set data Condition Value 1 = ").append(saveData[clasa]);
          // Reads a signed byte from the persistent data at index clasa, so stored values above
          // 127 come back negative.
          condValue1 = saveData[clasa];
        }
        else if(cmd == 5){ // from temp
          new StringBuffer().append("Set temp Condition Value 1 = ").append(tempValues[clasa]);
          condValue1 = tempValues[clasa];
        }
        break;
      case 105:
        if(cmd < 2){ // true or false
          new StringBuffer().append("Set false/true Condition Value 2 = ").append(cmd);
          // Same operand sources as Value 1 above, loading the right-hand side.
          condValue2 = cmd;
        }
        else if(cmd == 2){ // from variable
          new StringBuffer().append("Set variable Condition Value 2 = ").append(clasa);
          condValue2 = clasa;
        }
        else if(cmd == 3){ // Current result
          if(conditionFlag)
            condValue2 = 1;
          else
            condValue2 = 0;
        }
        else if(cmd == 4){ // from data
          new StringBuffer().append("Set data Condition Value 2 = ").append(saveData[clasa]);
          condValue2 = saveData[clasa];
        }
        else if(cmd == 5){ // from temp
          new StringBuffer().append("Set temp Condition Value 2 = ").append(tempValues[clasa]);
          condValue2 = tempValues[clasa];
        }
        break;
      case 106: 
        // In AND mode the flag stays true only if it was already true and the comparison holds. In
        // OR mode a passing comparison sets it true and a failing one never clears it. For
        // example, in OR mode 3 < 5 sets the flag, and a later false comparison leaves it set. A
        // cmd outside 0 to 5 leaves the flag unchanged.
        switch(cmd) {  //Evaluate the conditions
          case 0: //equals
            if(!conditionMode){ // and
              if(condValue1 == condValue2 && conditionFlag){
                conditionFlag = true;
              }
              else{
                conditionFlag = false;
              }
            }
            else{ // or
              if(condValue1 == condValue2){
                conditionFlag = true;
              }
            }
            break;
          case 1: //not equals
            if(!conditionMode){
              if(condValue1 != condValue2 && conditionFlag){
                conditionFlag = true;
              }
              else{
                conditionFlag = false;
              }
            }
            else{
              if(condValue1 != condValue2){
                conditionFlag = true;
              }
            }
            break;
          case 2: //less than
            if(!conditionMode){
              if(condValue1 < condValue2 && conditionFlag){
                conditionFlag = true;
              }
              else{
                conditionFlag = false;
              }
            }
            else{
              if(condValue1 < condValue2){
                conditionFlag = true;
              }
            }
            break;
          case 3: //greater than
            if(!conditionMode){
              if(condValue1 > condValue2 && conditionFlag){
                conditionFlag = true;
              }
              else{
                conditionFlag = false;
              }
            }
            else{
              if(condValue1 > condValue2){
                conditionFlag = true;
              }
            }
            break;
          case 4: //greater than or equals
            if(!conditionMode){
              if(condValue1 >= condValue2 && conditionFlag){
                conditionFlag = true;
              }
              else{
                conditionFlag = false;
              }
            }
            else{
              if(condValue1 >= condValue2){
                conditionFlag = true;
              }
            }
            break;
          case 5: //less than or equals
            if(!conditionMode){
              if(condValue1 <= condValue2 && conditionFlag){
                conditionFlag = true;
              }
              else{
                conditionFlag = false;
              }
            }
            else{
              if(condValue1 <= condValue2){
                conditionFlag = true;
              }
            }
            break; 
        }
        new StringBuffer().append("New Condition Result = ").append(conditionFlag);
        break;
      case 107: 
        // Same start forms as type 100, but it leaves cinematicRunning alone and has no first-run
        // case.
        if(conditionFlag){ // if the condition result is true
          if(cmd == 0){
            new StringBuffer().append("Conditions Regular Cinematic Id = ").append(clasa);
            startCinematicById(clasa, false);
          }else if(cmd == 1){
            new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(clasa);
            startBackgroundCinematic(clasa, false);
          }else if(cmd == 2){
            new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(clasa);
            startBackgroundCinematic(clasa, true);
          }
          else if(cmd >= 1000){// skippable cinematic
            new StringBuffer().append("Conditions  a Regular Skippable Cinematic form with cinematic Id = ").append(clasa);
            cinematicId = cmd % 1000;
            startCinematicById(clasa, true);
          }
        }
        break;
      case 108:
        if(conditionFlag) { // if the condition result is true
          // Runs a nested command with operands shifted left, so cmd is the nested type, clasa its
          // cmd, and so on.
          executeCommand(cmd, clasa, asprite, key, -1);
        }
        break;
      case 109:
        // Mirror of type 107 for a false result.
        if(!conditionFlag) { // if the condition result is false
          if(cmd == 0){
            new StringBuffer().append("Conditions Regular Cinematic Id = ").append(clasa);
            startCinematicById(clasa, false);
          }else if(cmd == 1){
            new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(clasa);
            startBackgroundCinematic(clasa, false);
          }else if(cmd == 2){
            new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(clasa);
            startBackgroundCinematic(clasa, true);
          }
          else if(cmd >= 1000){// skippable cinematic
            new StringBuffer().append("Conditions  Regular Skippable Cinematic form with cinematic Id = ").append(clasa);
            cinematicId = cmd % 1000;
            startCinematicById(clasa, true);
          }
        }
        break;
      case 110:
        if(!conditionFlag) {  // if the condition result is false
          executeCommand(cmd, clasa, asprite, key, -1);
        }
        break;
      case 111: 
        //THIS CASE IS FOR THE DIALOG SYSTEM
        isDisplayingHints = false;
        // With a speaker id and a non-negative delay, the dialog is attached to that sprite. A
        // delay of 0 also clears the pending dialog on every sprite in list 1, so only this one
        // talks.
        if (clasa > 0 && asprite >= 0)
        {
          Sprite localWhig = Sprite.findById(clasa);
          if (localWhig == null) {
            // Returning here also skips the screen-state switch and counter resets at the end of
            // the case.
            return;//the speaker is gone, so skip the dialog
          }
          if (asprite == 0) {
            isDisplayingHints = true;
            for (Sprite l_child = Sprite.listHeads[1]; l_child != null; l_child = l_child.next) {
              l_child.dialogId = -1;//initialize dialogs
              l_child.dialogDelay = 0;//set it to talk immediatly
            }
          }
          // The dialog id is offset from the low ten bits of cmd, e.g. cmd 1030 gives 139 + 6 =
          // 145.
          localWhig.dialogId = (139 + cmd % 1024);//set game dialog id
          localWhig.dialogDelay = asprite;//set the display cooldown for the dialog
          lastSpawnId = localWhig.id;
        }
        else if (asprite < 0)
        {
          // A negative delay plays the dialog at once with a timer, e.g. asprite -3 gives 13 + 3 -
          // 1 = 15.
          int localDialog1 = 13 - asprite - 1;
          lastSpawnId = 0;
          String localDialog = getDialogString(cmd % 1024 + 139);
          loadLevelData(localDialog);
          dialogTimer = localDialog1;
        }
        else
        {
          lastSpawnId = 0;
          new StringBuffer().append("param2 = ").append(cmd).append(" ").append(currentLevel);
          loadLevelData(getDialogString(cmd % 1024 + 139));
        }
        // Every path that reaches this point switches the screen state and restarts both counters,
        // so the dialog starts fresh.
        setScreenState(1);
        tickCount = 0;
        pendingCount = 0;
        break;
      case 112:
        if(cmd < 2){ // true or false
          new StringBuffer().append("Set false/true RMS Value  = ").append(cmd);
          // asprite is the destination index. The byte cast keeps only the low 8 bits, so clasa
          // 300 is stored as 44.
          saveData[asprite] = (byte) cmd;
        }
        else if(cmd == 2){ // from variable
          new StringBuffer().append("Set variable RMS").append(asprite).append("Value  = ").append(clasa);
          saveData[asprite] = (byte) clasa;
        }
        else if(cmd == 3){ // Current result
          if(conditionFlag)
            saveData[asprite] = 1;
          else
            saveData[asprite] = 0;
        }
        else if(cmd == 4){ // from data
          new StringBuffer().append("Set RMS data RMS Value = ").append(saveData[clasa]);
          saveData[asprite] = saveData[clasa];
        }
        else if(cmd == 5){ // from temp
          new StringBuffer().append("Set RMS data temp value = ").append(tempValues[clasa]);
          saveData[asprite] = (byte) tempValues[clasa];
        }
        // Writing slot 19 can also raise the furthest-level byte at index 9. This needs the
        // normalized value to be above the stored one and below 13, and it saves at once.
        if(asprite == 19 && normalizeCode(saveData[asprite]) > saveData[9] && normalizeCode(saveData[asprite]) < 13)   
        {
          saveData[9] = (byte) normalizeCode(saveData[asprite]); 
          writeSaveData();
        }
        break;
      case 113: {
        if (Sprite.findById(cmd) == null) {
          return;
        }
        Sprite l = Sprite.findById(cmd);//get the object that we are gonna target
        if (l != null) {//Set the camera's position and the focus object
          int l_locXX0 = fromFixed(l.posX);
          int l_locYY0 = fromFixed(l.posY);
          // Centers the view on the sprite: a sprite at x 300 with a 240-wide viewport puts the
          // camera at 180. The shift by 8 then stores that as 46080 in mainCamera.
          Camera.setPosition(1, l_locXX0 - viewportWidth / 2, l_locYY0 - viewportHeight / 2);
          mainCamera.posX = (Camera.getX(1) << 8);
          mainCamera.posY = (Camera.getY(1) << 8);
          // Clearing the focus sprite keeps the camera at this fixed spot.
          focusSprite = null;
        }
        break;
      }
      case 114:
        new StringBuffer().append("Load next level called ").append(cmd);
        new StringBuffer().append(" GetLevelIndex(param2) : ").append(normalizeCode(cmd))
                .append(" gameRMSData[RMS.LAST_LEVEL] ").append(saveData[9])
                .append(" gameMissionMode : ").append(fastMode);
        // Turns the stored start time into whole seconds played minus elapsedSeconds. For example,
        // a start at 10000 ms, a current time of 70000 ms and elapsedSeconds 5 give 55.
        elapsedSeconds2 = ((System.currentTimeMillis() - elapsedSeconds2) / 1000L - elapsedSeconds);
        if(!fastMode) {
          // Progress only ever moves forward: index 9 is raised, never lowered, before saving.
          if(normalizeCode(cmd) > saveData[9]) 
             saveData[9] = (byte) normalizeCode(cmd);
          saveData[36] = (byte) Sprite.lives;
          new StringBuffer().append("TRACE SET SPIDEY LIVES ").append(Sprite.lives);
          new StringBuffer().append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Save Last Level = ").append(saveData[9]);
          writeSaveData();
        } else {
          hintCount = 0;
          bonusCount = 0;
          currentTickTime = 0L;
          elapsedSeconds2 = 0L;
          savedTime = 0L;
          elapsedSeconds = 0;
        }
        new StringBuffer().append("tutorial from extras: ").append(false).append("  cActor.fromExtras: ").append(false);
        // The tutorial level always routes to screen 4 with next state 15 and sets the furthest
        // level to 5.
        if(cmd == 51) { //TUTORIAL LEVEL
          subState = 2;
          setScreen(4);
          goldAmount = gameplayElapsed;
          buttonColors[0] = 0;
          saveData[9] = 5;
          writeSaveData();
          nextState = 15;
        } else {
          // A cmd of 50 or fast mode ends the run. Level 5 with cmd 50 goes to state 15, and
          // everything else goes to state 6.
          if (cmd == 50 || fastMode)
            {
              isTimerRunning = false;
              if (fastMode) {
                goldAmount = gameplayElapsed;
              }
              buttonColors[0] = 0;
              subState = 2;
            if (cmd == 50 && currentLevel == 5)
            {
              nextState = 15;
              saveData[9] = 5;
            }
            else
            {
              nextState = 6;
            }
            setScreen(4);
            writeSaveData();
          }
          else if (clasa == -1)
          {
            currentLevel = cmd;
            nextState = 14;
            subState = 3;
            setScreen(19);
          }
          else if (clasa == 0)
          {
            currentLevel = cmd;
            nextState = 14;
            subState = 3;
            setScreen(4);
          }
        }
        break;
    
      // === Level Loading ===
      case 116:
        // Before loading mapped level 14 while more than 7 camera layers exist, sound 0 is paused,
        // ignoring any exception, and the camera is reset.
        if ((levelSequence[cmd] == 14) && (Camera.getLayerCount(0) > 7)) {
          try
          {
            pauseSound(0);
          }
          catch (Exception localException) {}
          Camera.reset();
        }
        int l_levelId = levelSequence[cmd];
        selectLevel(0, levelSequence[cmd], false);
        break;
    
      // === Sprite Commands ===
      case 118: {
        if (Sprite.findById(clasa) == null) {
          return;
        }
        // Attaches a dialog with the same id offset as type 111, but changes no screen state.
        Sprite l = Sprite.findById(clasa);//get the object that we are gonna talk to
        l.dialogId = (139 + cmd % 1024);
        l.dialogDelay = asprite;
        break;
      }
      case 119:
        // Writes tempValues, which the save does not hold.
        if(cmd < 2){ // true or false
          new StringBuffer().append("Set false/true TEMP Value  = ").append(cmd);
          tempValues[asprite] = (byte) cmd;
        }
        else if(cmd == 2){ // from variable
          new StringBuffer().append("Set variable TEMP").append(asprite).append("Value  = ").append(clasa);
          tempValues[asprite] = (byte) clasa;
        }
        else if(cmd == 3){ // Current result
          if(conditionFlag)
            tempValues[asprite] = 1;
          else
            tempValues[asprite] = 0;
        }
        else if(cmd == 4){ // from data
          new StringBuffer().append("Set TEMP data TEMP Value = ").append(tempValues[clasa]);
          tempValues[asprite] = (byte) tempValues[clasa];
        }
        else if(cmd == 5){ // from temp
          new StringBuffer().append("Set TEMP data temp value = ").append(tempValues[clasa]);
          tempValues[asprite] = (byte) tempValues[clasa];
        }
        break;
    
      // === Battle Zones ===
      case 120: {
        new StringBuffer().append("Remove battlezone ").append(battleZoneId);
        Sprite l;
        if ((l = currentBattleZone) != null)
        {
          // start the battle zone's cinematic, if it has one
          if (l.params[0] != -1 && l.params[0] != 65535)
          {
            executeCommand(100, l.params[1], l.params[0], -1, -1);
          }
          l.remove();
        }
        // The globals are cleared even when no zone is active, so repeating this command is
        // harmless.
        currentBattleZone = null;
        battleZoneId = -1;
        Sprite.battleZoneState = 0;
        break;
      }

      // === Transitions ===
      case 121: 
        new StringBuffer().append("CALLING TRANSITION IN/OUT ? ").append(cmd);
        new StringBuffer().append("CALLING TRANSITION EFFECT ").append(clasa);
        // cmd 1 with clasa 0 sets 1, cmd 1 with clasa 1 sets 0 and clears keyStateB, and every
        // other pair sets -1.
        if(cmd == 1 && clasa == 0){ //fade out
          keyStateA = 1;
        } else if(cmd == 1 && clasa == 1){ //fade in
          keyStateA = 0;
          keyStateB = 0;
        } else{
          keyStateA = -1;
        }
        break;
        
      // === Player Physics ===
      case 122:
        // Positions arrive in whole pixels and are shifted to 8-bit fixed point, e.g. 10 becomes
        // 2560.
        Sprite.placeActor(cmd, clasa << 8, asprite << 8);
        break;
      case 123:
        Sprite.physicsMode = cmd;
        break;
      // === Player State ===
      case 124:
        if (Sprite.findById(cmd) == null) {
          return;
        }
        Sprite.findById(cmd).setState(1);
        break;
      case 125:
        new StringBuffer().append("Setting ground, ").append(cmd).append(" ").append(clasa);
        if ((Sprite.findById(cmd) != null) && (Sprite.findById(clasa) != null)) {
          Sprite kiddo = Sprite.findById(cmd);
          Sprite ground = Sprite.findById(clasa);          
          // The old ground is the one the sprite currently stands on, or the new ground itself
          // when none is recorded, which makes the shift zero.
          Sprite groundOnParent = (kiddo.groundId == 0) ? ground : Sprite.findById(kiddo.groundId);
          
          int l_parentY = groundOnParent.basePos[1];
          int l_childY = ground.basePos[1];
          // Moving from a ground based at y 100 to one at y 160 shifts the sprite 60 pixels down
          // in fixed point. l_adjustHeight reduces to the same value as this delta.
          int l_deltaHeight = l_childY - l_parentY;          
          int l_deltaOldY = kiddo.posY - l_parentY;          
          int l_newKiddoY = l_deltaOldY + l_childY;          
          int l_adjustHeight = l_newKiddoY - kiddo.posY;          
          kiddo.groundId = ground.id;
          
          if ((kiddo.type == 5) || (kiddo.type == 35)) {
            // In state 84, a positive shift replaces the height outright while a negative one is
            // added. Every other case adds the shift to both y and height.
            if (kiddo.state == 84) {
              new StringBuffer().append(ground.id).append(" Set Y = ").append(l_newKiddoY >> 8).append(" Height = ").append(l_adjustHeight >> 8);
              kiddo.posY += l_deltaHeight;
              if (l_adjustHeight < 0) {
                kiddo.height += l_adjustHeight;
              } else {
                kiddo.height = l_adjustHeight;
              }
            }
            else {
              kiddo.posY += l_deltaHeight;
              kiddo.height += l_deltaHeight;
            }
          } else {
            kiddo.posY += l_deltaHeight;
            kiddo.height += l_deltaHeight;
          }
          new StringBuffer().append("Y = ").append(kiddo.posY >> 8).append("  Min : ").append(ground.params[1] >> 8).append("  max: ").append(ground.params[2] >> 8);
          // Zero in params[1] or params[2] means no bound. Otherwise y is clamped into the
          // ground's range, with both sides in fixed point.
          if (ground.params[1] != 0 && kiddo.posY < ground.params[1])
          {
            new StringBuffer().append("Spidermans Y is too low! (Y = ").append(kiddo.posY).append("   Min : ").append(ground.params[1]);
            kiddo.posY = ground.params[1];
          }
          if (ground.params[2] != 0 && kiddo.posY > ground.params[2])
          {
            new StringBuffer().append("Spidermans Y is too high! (Y = ").append(kiddo.posY).append("   Max : ").append(ground.params[2]);
            kiddo.posY = ground.params[2];
          }
          Sprite.currentGround = ground;
        }
        break;
      case 126: {
        Sprite o = Sprite.findById(cmd);
        // Only sprites of type 4 accept the value, which goes into params[13].
        if (o != null && o.type == 4)
          o.params[13] = clasa;
        break;
      }
    
      // ═══════ STORY ═══════
      case 127: // end mission
        // Key states are cleared even when cmd is outside 0 to 9 and the ending does not start.
        clearKeyStates();
        if (cmd >= 0 && cmd <= 9) {
          endingActive = true;
          endingSkipped = false;
          blinkTimer = cmd;
          tapMessage.setMode(2);
          mainSprite.frozen = true;
          if (clasa == 1)
          {
            // clasa 1 starts the animation frame at 250, and any other value starts it at 0.
            animFrame = 250;
          } else {
            animFrame = 0;
          }
        }
        break;
      case 128:// leave the ending and start the next cinematic
        mainSprite.frozen = false;
        endingActive = false;
        if(currentScreen == 2)
        {
          endCinematic();
          resetMissionState();
        }
        // A skipped ending plays the cinematic in cmd, and otherwise the one in clasa. Both are
        // started as regular form 0.
        if(endingSkipped)
        {
          executeCommand(100, 0, cmd, -1, -1);
          endingSkipped = false;
        }
        else
          executeCommand(100, 0, clasa, -1, -1);
        cameraX = 1500;
        break;
      case 129: {// set the player's ground
        new StringBuffer().append("Setting ground, ").append(cmd);
        if (Sprite.findById(cmd) == null)
            return;
        Sprite l_ground = Sprite.findById(cmd);
        mainSprite.height = 0;
        Sprite.currentGround = l_ground;
        mainSprite.groundId = l_ground.id;
        break;
      }
      case 130:
        flipped = !flipped;
        // Removes the current height from y when the player flips.
        mainSprite.posY -= mainSprite.height;
        break;
        
      // === Command 131 ===
      case 131:
        // The assignment toggles flipToggle and tests its new value in one step.
        if (flipToggle = !flipToggle) {
          mainSprite.setAction(101);
        } else {
          mainSprite.height = 0;
          mainSprite.setState(0);
        }
        break;

      // === Command 132 ===
      case 132:
        toggleA = (!toggleA);
        // clasa 1 forces the toggle off whatever its previous value.
        if (clasa == 1) {
          toggleA = false;
        }
        if (toggleA)
        {
          Sprite.findById(cmd);
        }
        break;

      // === Command 133 ===
      case 133:
        hudHidden = !hudHidden;
        break;

      // === Command 134 ===
      case 134:
        activeCount = cmd;
        // Only the upper end is capped, so negative values pass through unchanged.
        if (cmd > 255) {
          activeCount = 255;
        }
        break;

      // === Command 135 ===
      case 135:
        if ((cutsceneSprite = Sprite.findById(cmd)) != null)
        {
          setScreenState(5);
        }
        break;

      // === Command 136 ===
      case 136:
        effectX = cmd;
        effectY = clasa;
        break;

      // === Command 137 ===
      case 137:
        cinematicActive = true;
        // A request beyond the last modifier is capped, e.g. modifierCount 3 and cmd 5 give
        // modifier 2. The position and ground are remembered unless clasa is 1.
        if (cmd >= mainSprite.modifierCount)//if SPIDEY is requested to change to a modifier he does not have
        {
          cmd = mainSprite.modifierCount - 1;//set cx to his last modifier
          Sprite.modifierCapped = true;
          if (clasa != 1)
          {
            Sprite.savedX = mainSprite.posX;
            Sprite.savedY = mainSprite.posY;
            Sprite.savedGround = Sprite.currentGround;
          }
        }
        // clasa 4 applies the modifier directly, and any other value goes through changeModifier.
        if (clasa == 4)
        {
          mainSprite.applyModifier(cmd, 0, 0, true);
        }
        else
        {
          mainSprite.changeModifier(cmd);
        }
        Sprite.modifierChanging = false;
        if (clasa == 1)
        {
          mainSprite.setAction(102);
          mainSprite.webResetTimer = 200;
        }
        // Every modifier change, capped or not, restarts this timer at 500.
        mainSprite.nitroTimer = 500;
        break;

      // === Command 139 ===
      case 139: 
        // Asking for the state already in force is a no-op. Any cmd other than 0 or 1 keeps the
        // lock state but still resets the bounds below.
        if(cmd == 0 && cameraLocked || !cameraLocked && cmd == 1){
          break;
        }
        else if(cmd == 0){
          cameraLocked = true;
        }
        else if(cmd == 1){
          cameraLocked = false;
          new StringBuffer().append("Setting rightX : ").append(cameraX2 >> 8).append("  spideyX = ").append(mainSprite.posX >> 8);
        }
        cameraY2 = 0;
        int l_level = Camera.getWidthInTiles(1);
        // The level width in 16-pixel tiles becomes a right edge in 8-bit fixed point, e.g. 40
        // tiles gives 640 pixels, stored as 163840.
        cameraX2 = (l_level << 4 << 8);
        break;

      // === Command 140 ===
      case 140:
        break;
      case 141:
        if(cmd ==  1)
          autoSave = true;
        else
          autoSave = false;
        break;
    
      // ═══════ GAMEPLAY ═══════
      case 142: {// delete enemy
        Sprite l = Sprite.findById(cmd);
        if(l != null){
          new StringBuffer().append("removing ").append(l);
          // The sprite is only marked with type -1 here and is not unlinked.
          l.type = -1;
        }else{
          new StringBuffer().append("Enemy : ").append(cmd).append(" does not exist. But..at least the game didnt crash, right?");
        }
        break;
      }
        
      // === Command 143 ===
      case 143:
        mainSprite.height = 0;
        break;

      // === Command 145 ===
      case 145:
        if (cmd == 0) {
          hudHidden = false;
        }
        break;

      // === Command 148 ===
      case 148: {// enable or disable a ground marker
        new StringBuffer().append("Disable/enable ground: param2: ").append(cmd).append(" pram3:").append(clasa);
        Sprite l = Sprite.findById(cmd);
        // Only ground markers, type 19, are changed: clasa 0 disables one and any other value
        // enables it.
        if (l != null && l.type == 19) {
          new StringBuffer().append("ground : ").append(l.id).append(" disabled? ").append(clasa == 0);
          l.disabled = clasa == 0;
        } else {
          new StringBuffer().append("Bad parameter sent to change groundMarker! ").append(cmd).append(" is null or not a ground marker object");
        }
        break;
      }
   
      // === Command 149 ===
      // clamp the tick length, send the event and switch the screen state
      case 149:
        Sprite.tickLength = frameDelta;
        // A frame delta outside 40 to 80 falls back to 60, e.g. 100 becomes 60.
        if ((Sprite.tickLength < 40) || (Sprite.tickLength > 80)) {
          Sprite.tickLength = 60;
        }
        Sprite.sendEvent(new int[] {-11, 0, 0, 0 });
        setScreenState(6);
        break;

      // === Command 150 ===
      case 150:// same as loading the next level
        executeCommand(114, cmd, clasa, -1, -1);
        break;

      // === Command 151 ===
      case 151: {
        Sprite l = Sprite.findById(cmd);
        if(l != null && l.type == 8)
          l.activate();
        break;
      }
        
      // === Command 153 ===
      case 153:
        // Integer division: cmd 1000 with frameDelta 60 gives 16. A frameDelta of 0 throws
        // ArithmeticException.
        pacingDivisor = (cmd / frameDelta);
        break;
        
      // === Command 154 ===
      case 154:
        mainSprite.setting = cmd;
        break;

      // === Command 155 ===
      case 155: {
        Sprite sprite = Sprite.findById(cmd);
        if (sprite != null) {
          // clasa 0 hides the shadow and any other value shows it.
          sprite.hideShadow = (clasa == 0);
          new StringBuffer().append("Hide Shadow = ").append(sprite.hideShadow);
        }
        break;
      }

      // === Command 156 ===
      case 156: {// send a drone away
        Sprite l = Sprite.findById(cmd);
        // Only drones, type 31, with at least one modifier are sent away, through state 125.
        if (l != null && l.type == 31 && l.modifierCount > 0) {
          new StringBuffer().append("Setting ").append(cmd).append(" to leave");
          l.setState(125);
        } else {
          new StringBuffer().append("Object ").append(cmd).append(" is null or not a drone!");
        }
        break;
      }
      
      // === Command 157 ===
      case 157: // override weapon buttons
        if (cmd == 1) {
          Sprite.weaponOverride = true;
          Sprite.overrideButton = clasa;
        } else {
          Sprite.weaponOverride = false;
        }
        break;
        
      // === Command 158 ===
      case 158: {// remove a battle zone
        // Looks the id up in list 3 only, so ids that are not battle zones are not found.
        Sprite l = Sprite.findInList(cmd, 3);
        if(l != null){
          l.remove();
        }
        else{
          new StringBuffer().append(cmd).append(" IS NOT A BATTLEZONE OR IS ALREADY GONE!!!!!!!!!!!");
        }
        break;
      }
    }
  }
}
