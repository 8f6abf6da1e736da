/*
 * Runs a single-screen platform game board whose state is held entirely in static fields: screen
 * modes, scoring, level setup, player animation, key input with a typed-code detector, and tile
 * collision queries. switchMode changes the screen mode, seeds its timer and frees images.
 * resetLevel rebuilds the current level only when dirX is 1: it reloads images, empties the object
 * pools, and spawns enemies, or the boss and its two doors on level 99. handleKeyPress feeds
 * pushKeyHistory and drives changeState and setFrameSequence for the avatar. The collision helpers
 * share tileHits: collectSpawnTiles fills it, and the findTile methods read its first count
 * entries, so they must run right after a fill.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard
{
  private static MainApp app;
  private static IconSprite itemSprite;
  private static int viewX;
  private static int viewY;
  public static int frameDelay = 80;
  private static int mode;
  private static int score;
  private static int bestScore;
  private static int level;
  private static int maxLevel;
  private static int counter;
  private static byte musicIdC = -1;
  
  private static Image btn1;
  private static Sprite cpt;
  private static Sprite focusSprite;
  private static Sprite ballSprite;
  private static Sprite overlaySprite;
  private static Image[] frameImages;
  private static Sprite[] enemySprites;
  private static byte[] spriteIndex;
  private static Image img1 = null;
  private static Image bigItemImage = null;
  private static Sprite activeLayer = null;
  private static Image img2 = null;
  private static Image img3 = null;
  
  private static int xOff;
  private static byte[] tileMap = null;
  private static byte dirX;
  private static byte dirY;
  private static int bonusCount3 = 0;
  private static byte comboFlag = 0;
  private static byte attackCooldown = 0;
  private static byte endFlag = 0;
  private static byte crashState = 0;
  private static byte fireRequest = 0;
  /**
   * switchMode case 2 puts this back to -2 once the level has moved past it.
   */
  private static byte bonusLevelPending = -2;
  private static byte[] bufferD;
  private static byte drawMode;
  /**
   * Index 2 holds the per-mode timer set by switchMode, and resetLevel leaves that slot alone;
   * index 11 is the attack cooldown and index 14 the death animation length.
   */
  private static int[] timers = null;
  
  private static int playerX;
  private static int playerY;
  private static int goalX;
  private static byte avatarMode = 0;
  private static byte facing = 0;
  private static int dropTimer;
  private static int moveStep;
  private static int hitCount;
  private static int bounceOffset;
  private static int bonusCount;
  private static byte attackFrames = 0;
  private static boolean attacking = false;
  
  /**
   * Each pair of frame tables gives the sequence for facing 0 (first table) and facing 1 (second
   * table); setFrameSequence picks between them.
   */
  private static final byte[] idleFrames = { 0, 0, 0, 2, 2 };
  private static final byte[] idleFramesAlt = { 5, 5, 5, 7, 7 };
  private static final byte[] colorCodes = { 1, 2, 3, 4 };
  private static final byte[] stripeCodes = { 6, 7, 8, 9 };
  private static final byte[] cornerCodes = { 10, 11 };
  private static final byte[] edgeCodes = { 14, 15 };
  private static final byte[] jointCodes = { 12, 13 };
  private static final byte[] jumpFramesAlt = { 16, 17 };
  /**
   * changeState copies this table's length (24) into timers[14] when the avatar enters mode 5.
   */
  private static final byte[] deathFrames2 = { 22, 23, 24, 25, 22,23,24,25,22, 23, 24, 25, 26, 27, 28, 29, 26, 27, 28, 29, 26, 27, 28, 29 };
  /**
   * Besides giving the attack frames, the length of doubleA (2) is the value attackFrames takes
   * when an attack starts, and setFrameSequence tests for it.
   */
  private static final byte[] doubleA = { 18, 18 };
  private static final byte[] doubleB = { 19, 19 };
  
  private static byte activeLimit;
  private static int[] playerPool;
  private static int[] spriteFlags;
  private static int[] enemyActive;
  private static int activeIndex;
  private static int[] cellInfo;
  private static byte enemyCount2;
  private static final byte[] enemyTypeMap = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
  private static byte currentSlot = 0;
  
  private static int bossCountdown;
  private static boolean bossTurnedLeft;
  private static boolean bossTurnedRight;
  private static boolean active;
  private static boolean bossStunned;
  private static int delayTicks;
  private static int durationTicks;
  private static int fadeTicks;
  private static int bossTargetX;
  private static int bossTargetY;
  private static int bossMinX;
  private static int bossMaxX;
  private static int bonusPoints;
  private static int bossPhase2;
  
  private static int[] bubbleX;
  private static int[] bubbleY;
  private static byte activeCount;
  
  private static int[] doorSlots;
  private static int inputFlags = 0;
  private static int bestMarkIndex = -1;
  private static int[] ballFlags;
  private static byte comboCount;
  private static boolean bubbleRunning;
  private static int[] bubbleAttrs;
  private static int[] bubbleSlots;
  private static int activeBubbles;
  private static int delayCounter = 0;
  
  private static int[] attackCounts = null;
  private static boolean isMuted;
  private static byte currentBgm = -1;
  /**
   * addScore walks comboTimer through this table, raising counter once for each threshold the
   * score reaches.
   */
  private static final int[] scoreThresholds = new int[] { 10000, 50000, 100000, 250000, 500000, 750000, 1000000, 9999999 };
  private static int comboTimer = 0;
  
    /**
     * pushKeyHistory compares each row with the newest keys; the row index picks the effect (0 and
     * 1 start two-digit entry, 2 and 3 toggle flags).
     */
    private static final byte[][] cheatCodes = new byte[][]
    {
        { 55, 51, 52, 54, 50, 55         },
        { 50, 55, 50, 52, 54       },
        { 54, 50, 51, 52, 54, 51     },
        { 50, 52, 51, 51, 55, 55 },
    };
    private static int cheatLevel = -1;
    private static int cheatState;
    private static boolean cheatInvincible = false;
    private static boolean cheatLevelSkip = false;
    private static int cheatCount = 0;
    /**
     * Six entries, the length of the longest code, so the longest code still fits in the history.
     */
    private static final byte[] keyBuffer = new byte[6];
    private static byte cheatPending;
    /**
     * digitIndex searches this table, so a key code's index here equals the digit it stands for.
     */
    private static final int[] digitChars = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
  
  private static boolean actionPressed = false;
  private static boolean inputBlocked = false;
  private static boolean introActive = false;
  /**
   * Each entry packs a tile as row << 16 | column; nine entries is the most one collectSpawnTiles
   * call can record.
   */
  public static final int[] tileHits = new int[9];
  private static boolean deathSequence = false;
  private static boolean blockUp = false;
  private static int clickY = 0;
  private static boolean gameOverShown = false;
  private static int[] levelCache = null;
  private static int[] tileCache = null;
  private static int[] enemyCache = null;
  private static int[] itemCache = null;
  private static int[] effectCache = null;
  private static int[] scoreCache = null;
  private static int[] frameCache = null;
  private static int flashTicks;
  
  private static void switchMode(int newMode)
  {
    // Re-entering the current mode returns at once, so its timers and freed resources are not
    // reset twice.
    if (mode == newMode) {
      return;
    }
    mode = newMode;
    updateResources();
    
    flashTicks = timers[0];
    drawMode = 1;
    
    switch (mode)
    {
    case 0: 
      setFrameSequence(facing);
      inputBlocked = false;
      break;
    case 1: 
      timers[2] = 27;
      // bufferD is indexed by level, so it must hold at least level + 1 entries.
      timers[9] = (bufferD[level] + 12);
      break;
    case 2: 
      timers[2] = 27;
      if (bonusLevelPending < level) {
        bonusLevelPending = -2;
      }
      break;
    case 3: 
      timers[2] = 36;
      // Music is stopped only when itemSprite exists.
      if (itemSprite != null)
      {
        Sound.stopMusic();
        currentBgm = -1;
      }
      actionPressed = false;
      introActive = true;
      break;
    case 4: 
      timers[2] = 48;
      img3 = null;
      img1 = null;
      img2 = null;
      bigItemImage = null;
      activeLayer = null;
      // The enemy arrays are cleared only alongside frameImages, because both are allocated
      // together in resetLevel with the same length.
      if (frameImages != null)
      {
        for (int i = 0; i < frameImages.length; i++) {
          frameImages[i] = null;
        }
        for (int i = 0; i < enemySprites.length; i++) {
          enemySprites[i] = null;
        }
      }
      frameImages = null;
      actionPressed = false;
      break;
    case 5: 
      timers[2] = 0;
      actionPressed = false;
      break;
    case 6: 
      timers[2] = 0;
      actionPressed = false;
      break;
    
    }
    gameOverShown = false;
    // Runs after every mode change, so images dropped in case 4 can be collected.
    gcAndSleep();
  }
  
  private static void addScore(int points)
  {
    try {
      // Caps the score at 9999999. For example, score 9,500 plus 600 gives 10,100; that passes the
      // 10000 threshold, so counter rises by one and comboTimer becomes 1. The next threshold,
      // 50000, stops the loop.
      score = Math.min(9999999, score + points);
      bestScore = (score > bestScore ? score : bestScore);
      while (score >= scoreThresholds[comboTimer]) {
        counter = Math.min(6, counter + 1);
        comboTimer += 1;
      }
      // The catch swallows any exception from this block, so in that case dirY is not set.
      dirY = 1;
    }catch(Exception ex){}
  }
  
  private static void resetLevel()
  {
    // Records the highest level reached before any rebuild.
    maxLevel = Math.max(maxLevel, level);
    
    Sound.stopAll();
    // The full rebuild happens only while dirX is 1; dirX is cleared at the end, so later calls
    // only reset the player.
    if (dirX == 1)
    {

      img3 = null;
      img1 = null;
      img2 = null;
      bigItemImage = null;
      activeLayer = null;
      if (frameImages != null)
      {
        for (int i = 0; i < frameImages.length; i++) {
          frameImages[i] = null;
        }
        for (int i = 0; i < enemySprites.length; i++) {
          enemySprites[i] = null;
        }
      }
      frameImages = null;
      
      levelCache = null;
      tileCache = null;
      enemyCache = null;
      scoreCache = null;
      frameCache = null;
      
      itemCache = null;
      effectCache = null;
      gcAndSleep();
      


      // The map is loaded before the pools are filled, because spawn positions come from the
      // level's fields.
      loadMap(level);
      

      // Each pool is refilled and bit 0 of its matching flag array is cleared. This is the same
      // bit changeState tests on cellInfo to see whether an enemy is active.
      resetPool(playerPool);
      for (int i = 0; i < spriteFlags.length; i++) {
        spriteFlags[i] &= 0xFFFFFFFE;
      }
      activeLimit = 0;
      

      resetPool(enemyActive);
      for (int i = 0; i < cellInfo.length; i++) {
        cellInfo[i] &= 0xFFFFFFFE;
      }
      enemyCount2 = 0;
      

      resetPool(doorSlots);
      for (int i = 0; i < ballFlags.length; i++) {
        ballFlags[i] &= 0xFFFFFFFE;
      }
      comboCount = 0;
      

      resetPool(bubbleX);
      for (int i = 0; i < bubbleY.length; i++) {
        bubbleY[i] &= 0xFFFFFFFE;
      }
      activeCount = 0;
      

      resetPool(bubbleSlots);
      for (int i = 0; i < bubbleAttrs.length; i++) {
        bubbleAttrs[i] &= 0xFFFFFFFE;
      }
      activeBubbles = 0;
      

      // -1 marks the door slots as unused; on level 99 spawnDoors fills delayTicks and
      // durationTicks.
      delayTicks = (durationTicks = fadeTicks = -1);
      if (level != 99)
      {
        if (btn1 == null)
        {
          btn1 = GfxUtil.loadImage("/items.png");
          focusSprite = new Sprite(btn1, 0, 0, 16, 16, 117);
          focusSprite.setCollisionRect(1, 1, 14, 15);
        }
        // count the distinct enemy types used on this level
        byte mask3 = 0;
        byte typeCount = 0;
        for (int field = 0; 
            field < 7; field++)
        {
          int pos = getSpriteOffset(field);int typeId;
          // typeId 0 means an empty field. Bit typeId - 1 of mask3 marks a type already counted;
          // for example, types 3, 3, 5 give typeCount 2.
          if (((typeId = enemyTypeMap[pos]) > 0) && ((mask3 >> typeId - 1 & 0x1) == 0))
          {
            typeCount = (byte) (typeCount + 1);
            // Clearing and then setting the same bit leaves it set, whatever it was before.
            mask3 = (byte) (mask3 & (1 << typeId - 1 ^ 0xFF));
            mask3 = (byte) (mask3 | 1 << typeId - 1);
          }
        }
        // One slot more than the type count, kept for the shared "/enemy9" sprite loaded after the
        // loop.
        frameImages = new Image[typeCount + 1];
        enemySprites = new Sprite[typeCount + 1];
        spriteIndex = new byte[10];
        
        int spriteIdIndex = 0;
        byte mask1 = 0;
        for (int field = 0; 
            field < 7; field++)
        {
          // Integer division scales field units by 8/6; for example, width 30 gives x 40, and
          // height 30 gives 40 - 32 = 8.
          int cx1 = getSpriteWidth(field) / 6 * 8;
          int cy1 = getSpriteHeight(field) / 6 * 8 - 32;
          int pos = getSpriteOffset(field);int typeId;
          if ((typeId = enemyTypeMap[pos]) > 0)
          {
            int count;
            if ((mask1 >> typeId - 1 & 0x1) == 0)
            {
              // Each type's image is loaded once, and spriteIndex maps the typeId to its slot in
              // frameImages.
              frameImages[spriteIdIndex] = GfxUtil.loadImage("/enemy" + typeId);
              
              enemySprites[spriteIdIndex] = new Sprite(frameImages[spriteIdIndex], 16, 16);
              mask1 = (byte) (mask1 & (1 << typeId - 1 ^ 0xFF));
              mask1 = (byte) (mask1 | 1 << typeId - 1);
              
              spriteIndex[typeId] = (byte) spriteIdIndex;
              spriteIdIndex++;
            }
            int j;
            // On levels 79, 85 and 86 the first non-empty field spawns seven enemies and the loop
            // then stops; other levels spawn one enemy per non-empty field. A negative popPool
            // result skips the spawn.
            for (int i = count = level == 79 ? 7 : level == 86 ? 7 : level == 85 ? 7 : 1; i > 0; i--) {
              if ((j = popPool(enemyActive)) >= 0) {
                spawnEnemy(j, cx1, cy1, typeId);
              }
            }
            if (count > 1) {
              break;
            }
          }
          else {
            cellInfo[field] &= 0xFFFFFFFE;
          }
        }
        byte last = (byte) (frameImages.length - 1);
        frameImages[last] = GfxUtil.loadImage("/enemy9");
        enemySprites[last] = new Sprite(frameImages[last], 16, 16);
        enemySprites[last].setCollisionRect(4, 4, 8, 8);
        spriteIndex[9] = last;
        
        // One more enemy slot is taken and reset, but its bit 0 is cleared, so the slot is held
        // without being active.
        activeIndex = popPool(enemyActive);
        resetEnemy(activeIndex);
        cellInfo[activeIndex] &= 0xFFFFFFFE;
      }
      else
      {
        // The boss level has no items sprite, so it is dropped and collected before the boss image
        // loads.
        btn1 = null;
        focusSprite = null;
        gcAndSleep();
        if (img1 == null) {
          img1 = GfxUtil.loadImage("/boss_.png");
        }
        bossCountdown = 50;
        bossTargetX = (bossTargetY = 0);
        bossMinX = (bossMaxX = 88);
        
        bonusPoints = -1;
        bossPhase2 = 1;
        bossTurnedRight = (bossTurnedLeft = false);active = (bossStunned = false);
        // Sets input bits 0 to 2; bit 2 (0x4) shortens the attack cooldown in handleKeyPress from
        // 6 to 3.
        inputFlags |= 0x7;
        


        spawnDoors();
      }
      clickY = 0;
      bubbleRunning = false;
      

      // Slot 0 keeps the larger of its value and the last level's count, and slot 1 restarts from
      // zero.
      attackCounts[0] = (attackCounts[0] < attackCounts[1] ? attackCounts[1] : attackCounts[0]);
      attackCounts[1] = 0;
      

      int field;
      for (field = 0; field < timers.length; field++) {
        // timers[2] is skipped because switchMode has just set it for the current mode.
        if (field != 2) {
          timers[field] = -1;
        }
      }
      timers[0] = timers[12] = timers[7] = 0;
      
      attacking = (blockUp = deathSequence = false);
      comboFlag = (attackCooldown = endFlag = currentSlot = 0);
      
      if (level < 99) {
        selectNext();
      }
      // Only a bestMarkIndex of 12 to 21 loads the big items sprite; 9 or 25 loads the big effects
      // image instead.
      if ((level < 99) && (bestMarkIndex >= 12) && (bestMarkIndex <= 21))
      {
        bigItemImage = GfxUtil.loadImage("/bigitems.PNG");
        activeLayer = new Sprite(bigItemImage, 0, 0, 32, 32, 11);
        activeLayer.setCollisionRect(8, 8, 16, 24);
      }
      if ((level < 99) && ((bestMarkIndex == 9) || (bestMarkIndex == 25))) {
        img2 = GfxUtil.loadImage("/bigeffects.PNG");
      }
      // Drops any half-typed level or slot entry, so it does not carry into the new level.
      cheatState = 0;
      isMuted = true;
    }
    resetPlayer();
    dirX = 0;
    gcAndSleep();
  }
  
  private static void spawnDoors()
  {
    delayTicks = spawnItem(40, 64, 4, 28, 0, false, false);
    // Clears bit 1 of each door's ballFlags; delayTicks and durationTicks keep the door slot
    // indices.
    ballFlags[delayTicks] &= 0xFFFFFFFD;
    durationTicks = spawnItem(184, 64, 4, 28, 0, false, false);
    ballFlags[durationTicks] &= 0xFFFFFFFD;
  }
  
  private static void setFrameSequence(byte dir)
  {
    // facing is updated even when one of the early returns below keeps the current sequence.
    facing = dir;
    if (avatarMode == 5)
    {
      cpt.setFrameSequence(deathFrames2);
      return;
    }
    // The attack animation starts only while attackFrames equals its start value of 2, and it
    // takes priority over the mode sequences.
    if (attackFrames == doubleA.length)
    {
      cpt.setFrameSequence(facing == 0 ? doubleA : doubleB);
      return;
    }
    byte[] frames = null;
    switch (avatarMode)
    {
    case 0: 
      frames = facing == 0 ? idleFrames : idleFramesAlt;
      break;
    case 1: 
      frames = facing == 0 ? colorCodes : stripeCodes;
      break;
    case 2: 
    case 3: 
    case 4: 
      // A negative hitCount selects the first pair of tables; changeState sets hitCount to -12 on
      // entering mode 4 and to 6 on entering mode 3.
      if (hitCount < 0) {
        frames = facing == 0 ? cornerCodes : edgeCodes;
      } else {
        frames = facing == 0 ? jointCodes : jumpFramesAlt;
      }
      break;
    }
    // While an attack is under way (attackFrames > 0), the mode sequence is not applied, so the
    // attack frames keep playing.
    if ((frames != null) && (attackFrames <= 0)) {
      cpt.setFrameSequence(frames);
    }
  }
  
  public static void paintClipped(Graphics g, int x, int y, int w, int h)
  {
    g.setClip(x, y, w, h);
    GfxUtil.setColor(g, 0);
    // Fills the whole view with colour 0, and setClip limits the fill to the given rectangle.
    GfxUtil.fillRect(g, 0, 0, viewX, viewY);
  }
  
  // Keeps the last key codes and matches them against the cheat codes.
  private static void pushKeyHistory(int keyCode)
  {
    // History is kept only in mode 0, so keys typed in menus never match a code.
    if (mode != 0) {
      return;
    }
    int i = 0;
    // Shifts the buffer left, so the newest key is always in the last slot.
    for (; i < keyBuffer.length - 1; i++) {
      keyBuffer[i] = keyBuffer[(i + 1)];
    }
    keyBuffer[i] = ((byte)keyCode);
    switch (cheatState)
    {
    case 0: 
      for (int codeIndex = 0; codeIndex < cheatCodes.length; codeIndex++)
      {
        int hits;
        // Each code is compared with the last code-length entries, so a shorter code matches the
        // tail of the buffer.
        for (hits = 0; 
            (hits < cheatCodes[codeIndex].length) && 
            (cheatCodes[codeIndex][hits] == keyBuffer[(keyBuffer.length - cheatCodes[codeIndex].length + hits)]); hits++) {
          continue;
        }
        if (hits == cheatCodes[codeIndex].length)
        {
          switch (codeIndex)
          {
          case 0: 
            cheatState = 1;
            cheatCount = 0;
            break;
          case 1: 
            cheatState = 2;
            cheatCount = 0;
            break;
          case 2: 
            cheatInvincible = !cheatInvincible;
            break;
          case 3: 
            cheatLevelSkip = !cheatLevelSkip;
            break;
          }
          cheatPending = 1;
        }
      }
      break;
    case 1: 
      int value = 0;
      cheatCount += 1;
      if (cheatCount >= 2)
      {
        // Uses the two keys typed after the code; for example, digits 1 then 5 give 15, which sets
        // level 13, while 00 sets level 98.
        if ((value = 10 * digitIndex(keyBuffer[(keyBuffer.length - 2)]) + digitIndex(keyBuffer[(keyBuffer.length - 1)])) == 0) {
          level = 98;
        } else {
          level = value - 2;
        }
        cheatState = 0;
        cheatPending = 1;
        switchMode(2);
      }
      break;
    case 2: 
      value = 0;
      cheatCount += 1;
      if (cheatCount >= 2)
      {
        // Values above 27 are thrown away, but entry mode still ends.
        if ((value = 10 * digitIndex(keyBuffer[(keyBuffer.length - 2)]) + digitIndex(keyBuffer[(keyBuffer.length - 1)])) <= 27)
        {
          cheatLevel = value;
          cheatPending = 1;
        }
        cheatState = 0;
      }
      break;
    }
  }
  
  private static int digitIndex(int code)
  {
    // A key code that is not a digit returns 0, the same result as the digit zero.
    int idx = 0;
    for (int i = 0; i < 10; i++) {
      if (code == digitChars[i])
      {
        idx = i;
        break;
      }
    }
    return idx;
  }
  
  private static void changeState(byte newMode, byte facingDir)
  {
    // Mode 5 is final: once entered, no other mode can replace it.
    if ((newMode == avatarMode) || (avatarMode == 5)) {
      return;
    }
    if ((avatarMode = newMode) == 0) {
      Keys.state = 0;
    } else if (newMode == 4)
    {
      bonusCount = 0;
      hitCount = -12;
      // Bit 0x80 of inputFlags adds a 500-point bonus to each entry into mode 4.
      if ((inputFlags & 0x80) > 0) {
        addScore(500);
      }
      advanceProgress(1, 2);
    }
    else if (newMode == 3)
    {
      hitCount = 6;
      dropTimer = 2;
      bounceOffset = 0;
    }
    else if (newMode == 5)
    {
      timers[14] = deathFrames2.length;
      // The active enemy, if bit 0 of its cellInfo is set, enters mode 5 along with the avatar.
      if ((cellInfo[activeIndex] & 0x1) > 0) {
        setEnemyMode(activeIndex, 5);
      }
    }
    setFrameSequence(facingDir);
  }
  
  public static void handleKeyPress(int key)
  {
    if (avatarMode == 5) {
      return;
    }
    // Fire sets actionPressed in every mode unless input is blocked, so screens other than play
    // can read it.
    if (!inputBlocked)
    {
      if (Keys.isFire(key)) {
        actionPressed = true;
      }
    }
    if (delayCounter != 0) {
      return;
    }
    if (mode != 0) {
      return;
    }
    pushKeyHistory(key);
    // An attack needs no crash, no attack already running, and an expired cooldown in timers[11].
    if ((Keys.isFire(key)) && (avatarMode != 5) && (crashState == 0) && (attackFrames <= 0) && (timers[11] <= 0))
    {
      if ((inputFlags & 0x4) > 0) {
        timers[11] = 3;
      } else {
        timers[11] = 6;
      }
      attackFrames = ((byte)doubleA.length);
      attacking = true;
    }
    else if ((Keys.isLeft(key)) || ((Keys.state & 0x40) != 0))
    {
      if (avatarMode == 0) {
        changeState((byte) 1, (byte) 1);
      } else {
        setFrameSequence((byte) 1);
      }
    }
    else if ((Keys.isRight(key)) || ((Keys.state & 0x100) != 0))
    {
      if (avatarMode == 0) {
        changeState((byte) 1, (byte) 0);
      } else {
        setFrameSequence((byte) 0);
      }
    }
    // crashState 1 is cleared by up or by a held direction bit.
    if (crashState == 1) {
      if ((Keys.isUp(key)) || ((Keys.state & 0x100) != 0) || ((Keys.state & 0x40) != 0)) {
        crashState = 0;
      }
    }
    // Up from mode 0 or 1 enters mode 4 with no sideways push, while a held direction gives a push
    // of 5 toward the facing.
    if ((Keys.isUp(key)) && ((avatarMode == 1) || (avatarMode == 0)))
    {
      changeState((byte) 4, facing);
      bounceOffset = 0;
      dropTimer = 2;
    }
    else if ((((Keys.state & 0x40) != 0) || ((Keys.state & 0x100) != 0)) && ((avatarMode == 1) || (avatarMode == 0)))
    {
      changeState((byte) 4, facing);
      bounceOffset = facing == 0 ? 5 : -5;
      dropTimer = 2;
    }
    // When the level-skip flag is on, key code 35 jumps to mode 2.
    if ((cheatLevelSkip) && (key == 35))
    {
      cheatPending = 1;
      switchMode(2);
    }
  }
  
  // Stores the tiles covered by the sprite's collision box into tileHits (row << 16 | column).
  private static int collectSpawnTiles(Sprite sprite, int x, int y, int mode)
  {
    int px = x + sprite.collideX;int py = y + sprite.collideY;
    int tx = px / 8;int ty = py / 8;
    px += sprite.collideWidth;py += sprite.collideHeight;
    // The end tile is rounded up and exclusive. For example, x 10, collideX 1 and collideWidth 14
    // give columns 1 to 3: 11/8 = 1, and 25 rounds up to 4.
    int ex = px / 8;int ey = py / 8;
    if (px > ex * 8) {
      ex++;
    }
    if (py > ey * 8) {
      ey++;
    }
    int total = 0;
    for (int tileY = ty; tileY < ey; tileY++)
    {
      int ty2 = tileY;
      // Mode 1 wraps rows below -1 to row 25 and moves row -1 to row 0, mode 0 moves negative rows
      // to 0, and mode 2 skips rows above 1.
      if (mode == 1)
      {
        if (ty2 < -1) {
          ty2 = 25;
        } else if (ty2 < 0) {
          ty2 = 0;
        }
      }
      else if (mode == 0) {
        ty2 = ty2 < 0 ? 0 : ty2;
      } else if (ty2 < 1) {
        continue;
      }
      // The map is 30 tiles wide and rows are capped at 25; the recorded row is the unclamped
      // tileY.
      ty2 = ty2 > 25 ? 25 : ty2;
      for (int tileX = tx; tileX < ex; tileX++) {
        // mode 2 also looks at the neighbouring tiles, depending on the horizontal movement
        if (((tileMap[(ty2 * 30 + tileX)] & 0x7) == 0) && (
            (mode != 2) || (moveStep + bounceOffset < 0
                ? tileX != 29 && (tileX == 0 || (tileMap[(ty2 * 30 + (tileX + 1))] & 0x7) != 0 || (tileMap[(ty2 * 30 + (tileX - 1))] & 0x7) != 0)
                : moveStep + bounceOffset <= 0 || tileX != 0 && (tileX == 29 || (tileMap[(ty2 * 30 + (tileX + 1))] & 0x7) != 0 || (tileMap[(ty2 * 30 + (tileX - 1))] & 0x7) != 0)))
            && (total < tileHits.length)) {
          tileHits[(total++)] = (tileY << 16 & 0xFFFF0000 | tileX & 0xFFFF);
        }
      }
    }
    return total;
  }
  

  
  private static int findTileBelow(Sprite sprite, int count, int y, int mode)
  {
    int nextY = -1;
    int bestY = -10000;
    for (int i = 0; i < count; i++)
    {
      int val;
      // Keeps the highest row at or below the collision box bottom: the first match, or any
      // smaller row top after it.
      if ((val = (tileHits[i] >> 16 & 0xFFFF) * 8) >= y + sprite.collideY + sprite.collideHeight) {
        if ((bestY < 0 ? 1 : 0) + (val < bestY ? 1 : 0) != 0) {
          nextY = val - sprite.frameHeight;
          bestY = val;
        }
      }
    }
    // Re-checks the landing spot with collectSpawnTiles in mode 0, which overwrites tileHits. For
    // example, row 10 (top 80) with frameHeight 16 gives nextY 64; collideY 1 and collideHeight 15
    // then return 64.
    if ((nextY >= 0) && (collectSpawnTiles(sprite, mode, nextY, 0) == 0)) {
      return nextY + (sprite.frameHeight - sprite.collideHeight - sprite.collideY);
    }
    return -1;
  }
  
  private static int findTileAbove(Sprite sprite, int count, int y)
  {
    int nextY = -1;
    for (int i = 0; i < count; i++)
    {
      int val;
      // A row ending above the collision top moves the sprite below it. For example, collideY 1
      // and y 40 give a top of 41, and row 3 (24) gives 24 + 8 - 1 = 31. The last matching entry
      // wins, and -1 means none matched.
      if ((val = (tileHits[i] >> 16 & 0xFFFF) * 8) <= y + sprite.collideY - 8) {
        nextY = val + 8 - sprite.collideY;
      } else if (val >= y + sprite.collideY + sprite.collideHeight) {
        nextY = val - sprite.collideHeight - sprite.collideY;
      }
    }
    return nextY;
  }
  
  private static final int findTileBeside(Sprite sprite, int count, int x)
  {
    int nextX = -1;
    for (int i = 0; i < count; i++)
    {
      int val;
      // Works like findTileAbove on columns: a column right of the box moves the sprite to its
      // left side, and one left of it moves the sprite right. The last match wins, and -1 means
      // none.
      if ((val = (tileHits[i] & 0xFFFF) * 8) >= x + sprite.collideX + sprite.collideWidth) {
        nextX = val - sprite.collideX - sprite.collideWidth;
      } else if (val <= x + sprite.collideX - 8) {
        nextX = val + 8 - sprite.collideX;
      }
    }
    return nextX;
  }
}
