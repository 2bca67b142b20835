/*
 * Simulates and draws one round of a top-down race in 25 entity slots, held in parallel arrays
 * indexed by slot, with slot 0 as the player. reset must run first, because it loads the sprites
 * for the current level mode and refills every slot. Each update then resolves collisions on tick
 * frames, spawns or despawns slots, lets every enemy think through tickEntity and aiThink, and
 * advances positions through moveEntity. Level mode 0 is drawn by paintCar from the car images,
 * and other modes by paintEntities from the hero and enemy sprites. Level index, level mode,
 * subState and clock live in GameScreen, GameCanvas and InduMIDlet, and static fields such as
 * chaseCount and targetVel are shared by every Stage.
 */
package dalrano;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Stage
{
  private InduMIDlet midlet;
  public int phase = 0;
  /**
   * Player's boost reserve, capped at 240 here: reset fills it, boosting takes 4 per move in
   * non-zero level modes, drafting behind an enemy adds 8, and update adds 2 on tick frames while
   * not boosting.
   */
  public int energy = 0;
  /**
   * Top of the view in world y; spawn starts an enemy in mode 3 when it sits more than 208 below
   * it.
   */
  public int cameraY = 0;
  /**
   * Added to posY to get screen y, so the spawn and despawn bands are measured from it.
   */
  public int scrollY = 0;
  public int bonusCount = 0;
  public int gridSpan = 0;
  /**
   * Live kind-1 slots: spawn adds one, while a rejected spawn in spawnEnemies and despawnOffscreen
   * take one away; spawnEnemies stops adding at 5.
   */
  public int activeEnemies = 0;
  public final int animFrameCount = 5;
  /**
   * Counts update calls; spawning waits until it passes 50.
   */
  public int tickCount = 0;
  /**
   * Car jitter in paintCar, a random walk kept within -5..5 and zeroed while stopped.
   */
  private int wobble = 0;
  /**
   * Counts moveEntity calls made while a mode-1 round sits in subState 13, not ticks.
   */
  private int stallTimer = 0;
  private Image[] frames = null;
  private SpriteFrames carSprite = null;
  private SpriteFrames shadowSprite = null;

  /**
   * Offsets for the five static car images in paintCar; this table shifts them along the screen
   * axis that posY drives.
   */
  private static final byte[] pieceOffsetX = { 
    -36, 8, -27, -15, -45 }
  ;
  private static final byte[] pieceOffsetY = { 
    12, 12, -7, -25, 40 }
  ;
  /**
   * Per-frame offsets for the car sprites, indexed by the frame being drawn.
   */
  private static final byte[] frameOffsetX = { -14, -16, -16, -14, -14 };
  private static final byte[] frameOffsetY = { -5, -5, -7, -10, -12 };
  /**
   * Lateral position; moveEntity and resolveCollisions only move it to values in 1..93.
   */
  public int[] laneX = new int[25];
  /**
   * World y, where a smaller value is further ahead; moveEntity subtracts velY from it.
   */
  public int[] posY = new int[25];
  public int[] velX = new int[25];
  public int[] velY = new int[25];
  public int[] kind = new int[25];
  public int[] animFrame = new int[25];
  /**
   * Fixed-point forward speed with 10 fraction bits: velY is posFixed >> 10, so 1024 is one unit
   * per tick.
   */
  public int[] posFixed = new int[25];
  /**
   * Steering action read by moveEntity: 0 straightens, 2 brakes, 3 raises laneX, 4 lowers it and 5
   * boosts.
   */
  public int[] aiState = new int[25];
  /**
   * Calls left before the enemy's next aiThink.
   */
  public int[] timer = new int[25];
  /**
   * Knockback stun countdown, also stepped through -1..-3 during mode-6 recovery.
   */
  public int[] delay = new int[25];
  /**
   * Below 5 the slot drives normally: the player in 2, enemies in 3 or 4, a slot spawned with a
   * delay in 1. From 5 up it is knocked about, 7 skips the AI and 6 is a short recovery.
   */
  public int[] mode = new int[25];
  public boolean[] active = new boolean[25];
  /**
   * Inert slots are neither moved by update nor found by findCollider.
   */
  public boolean[] inert = new boolean[25];
  /**
   * Only collidable slots start a collision check in resolveCollisions.
   */
  public boolean[] collidable = new boolean[25];
  public boolean[] flagged = new boolean[25];
  /**
   * Rebuilt at the start of each resolveCollisions pass and cleared for both slots once a pair is
   * handled.
   */
  public boolean[] solid = new boolean[25];
  /**
   * True while the enemy is above the player, meaning a smaller posY.
   */
  public boolean[] behindPlayer = new boolean[25];
  /**
   * The kind tables are indexed by kind: lateral speed cap, cruise speed, box half-extents for
   * overlaps and AI think interval.
   */
  public static final int[] maxSpeed = { 4, 3, 2, 0, 0, 0, 0, 0 };
  public static final int[] speedByKind = { 12, 11, 3, 4, 0, 0, 0, 0 };
  public static final int[] frameIndexes = { 0, 0, 0, 0, 0, 0, 1, 2, 3 };
  public static final int[] halfWidth = { 6, 6, 9, 0, 0, 0, 5, 5, 5 };
  public static final int[] halfHeight = { 14, 14, 24, 0, 0, 0, 5, 5, 5 };
  public static final int[] thinkInterval = { 0, 7, 7, 0, 0, 0, 0, 0 };
  public static final int[][] animSequences = { 
    { 0, 1, 2, 1, 3, 4, 3 }
    , 
    { 0, 1, 2, 1, 3, 4, 3 }
    , 
    { 0, 1, 2, 3, 2, 1 }
    , 
    { 0, 1, 2, 3, 4 }
    , 
    { 0 }
  }
  ;
  /**
   * Only the length of a kind's row is read here, to pick the recovery frames in moveEntity.
   */
  public static final int[][] frameSequences = { 
    { 0, 0, 1, 1, 1, 2, 2, 3, 4 }
    , 
    { 0, 0, 1, 1, 1, 2, 2, 3, 4 }
    , 
    { 0 }
    , 
    { 0 }
    , 
    { 0 }
  }
  ;
  public static final int[] stepValues = { 9, 12, 15, 18, 21 };
  public static int levelProgress = 0;
  /**
   * Enemies still to pass the player this round; update ends the chase at zero.
   */
  public static int chaseCount = 0;
  public static int timeMinutes = 0;
  public static int timeSeconds = 0;
  /**
   * Speed each slot is steering toward this move.
   */
  public static int[] targetVel = new int[25];
  /**
   * Per-level tables indexed by GameScreen.currentLevel.
   */
  public static final int[] chaseLimits = { 30, 20, 35, 40, 25, 25, 45, 30 };
  public static final int[] levelMinutes = { 1, 2, 1, 1, 1, 1, 2, 0 };
  public static final int[] levelSeconds = { 30, 30, 30, 45, 35, 0, 15, 54 };
  public SpriteFrames heroSprite = null;
  public SpriteFrames enemySprite = null;
  /**
   * Set when the player took part in a collision this update; it freezes the player's speed change
   * and forward movement.
   */
  public boolean collided = false;
  public boolean finished = false;

  public Stage(InduMIDlet mid)
  {
    this.midlet = mid;
    this.cameraY = 0;
    this.scrollY = 0;
  }

  public final void reset()
  {
    // Level mode 0 loads the car images and car sprites; other modes load the hero and enemy
    // sprites, so each paint method works only in its own mode.
    if (GameScreen.levelModes[GameScreen.currentLevel] == 0) {
      this.frames = new Image[5];
      try
      {
        for (int i = 0; i < 5; i++) {
          this.frames[i] = Image.createImage("/dalrano/png/in" + i + ".png");
        }
      } catch (IOException e) {
        // With frames null, paintCar has no layer images to draw.
        this.frames = null;
      }
      byte[] carWidths = { 19, 17, 21, 25, 29 };
      this.carSprite = new SpriteFrames("in3a", 5, 0, 0, 5, 19, 43, false, carWidths);
      this.shadowSprite = new SpriteFrames("in3b", 5, 0, 0, 5, 19, 43, false, carWidths);
    } else {
      byte[] heroWidths = { 10, 13, 14, 9 };
      heroSprite = new SpriteFrames("h", 4, 0, 0, 4, 16, 36, true, heroWidths);
      byte[] enemyWidths = { 10, 13, 14 };
      enemySprite = new SpriteFrames("h2", 3, 0, 0, 4, 16, 36, true, enemyWidths);
    }
    this.stallTimer = 0;
    // The chase count and round time come from the level tables; mode 0 starts its clock at zero
    // instead of the level time.
    chaseCount = chaseLimits[GameScreen.currentLevel];
    timeMinutes = levelMinutes[GameScreen.currentLevel];
    timeSeconds = levelSeconds[GameScreen.currentLevel];
    if (GameScreen.levelModes[GameScreen.currentLevel] == 0) {
      InduMIDlet.menu.clock.setTime(0, 0, true);
    }
    else {
      InduMIDlet.menu.clock.setTime(timeMinutes, timeSeconds, false);
    }
    int routeLen = GameScreen.currentLevel / 2 + 3;
    this.bonusCount = 0;
    // Level 0 gives routeLen 3 and gridSpan (3 + 2) >> 1 = 2; level 7 gives routeLen 6 and
    // gridSpan 4.
    this.gridSpan = routeLen + 2 >> 1;
    this.activeEnemies = 0;
    this.tickCount = 0;
    levelProgress = 0;
    this.collided = false;
    this.phase = 5;
    this.energy = 240;
    for (int i = 0; i < 25; i++) {
      targetVel[i] = 0;
      laneX[i] = 0;
      this.posY[i] = 0;
      velX[i] = 0;
      velY[i] = 0;
      kind[i] = 0;
      animFrame[i] = 0;
      // Non-player slots start with posFixed 10240, a speed of 10.
      posFixed[i] = i == 0 ? 0 : 1024 * (speedByKind[1] - 1);
      aiState[i] = 0;
      timer[i] = 0;
      delay[i] = 0;
      mode[i] = 0;
      active[i] = false;
      behindPlayer[i] = false;
      inert[i] = true;
      flagged[i] = false;
      solid[i] = false;
    }
    // Every slot was freed above, so this lands in slot 0 at x 52 and y 99 in mode 0, or y 139
    // otherwise.
    spawn(0, 52, 139 - (GameScreen.levelModes[GameScreen.currentLevel] == 0 ? 40 : 0), 0);
    this.mode[0] = 2;
    if (GameScreen.levelModes[GameScreen.currentLevel] != 0) {
      // Outside mode 0 the player starts at posFixed 7168, a speed of 7.
      this.posFixed[0] = (1024 * (speedByKind[0] - 5));
    }
    this.inert[0] = false;
    if (GameScreen.levelModes[GameScreen.currentLevel] != 0) {
      // Places 1 to 3 enemies.
      int enemyCount = (InduMIDlet.random.nextInt() >>> 1) % 3 + 1;
      for (int k = 0; k < enemyCount; k++) {
        // Draws x in 0..103 and retries until it falls inside 12..92.
        int enemyX = -1;
        do
          enemyX = (InduMIDlet.random.nextInt() >>> 1) % 104;
        while (enemyX < 12 || enemyX > 92);
        // Each further enemy starts half a hero frame higher than the previous one.
        int enemyY = 208 - this.heroSprite.frameHeight * 3 - (this.heroSprite.frameHeight >> 1) * (k + 1);
        spawn(1, enemyX, enemyY, 0);
        for (int i0 = 0; i0 < 25; i0++)
          if ((this.active[i0]) && (this.kind[i0] == 1))
            this.delay[k] = 25;
      }
    }
  }

  /**
   * Claims the lowest inactive slot for kind k at (x, y) and returns its index, or -1 when all 25
   * are taken. Only kind 1 is left non-inert: it gets a speed of 10, a random mode 3 or 4, and a
   * count in activeEnemies. A nonzero delay puts the slot in mode 1 with timer |delay|.
   */
  public final int spawn(int k, int x, int y, int delay)
  {
    int i = -1;
    for (int q = 0; q < 25; q++) {
      if (!this.active[q]) {
        i = q;
        break;
      }
    }
    if (i != -1)
    {
      this.active[i] = true;
      this.kind[i] = k;
      this.animFrame[i] = 0;
      this.timer[i] = 0;
      this.laneX[i] = x;
      this.posY[i] = y;
      if (k == 1) {
        this.posFixed[i] = (1024 * (speedByKind[1] - 1));
        if (this.posY[i] < this.posY[0]) {
          this.behindPlayer[i] = true;
        } else {
          this.behindPlayer[i] = false;
        }
      }
      this.aiState[i] = 0;
      this.delay[i] = 0;
      this.mode[i] = 2;
      this.collidable[i] = true;
      this.inert[i] = true;
      if (k == 1)
      {
        this.inert[i] = false;
        this.mode[i] = 4;
        // Values 51..98 of 0..98 pick mode 3, a chance of 48 in 99.
        if ((InduMIDlet.random.nextInt() >>> 1) % 99 > 50) {
          this.mode[i] = 3;
        } else if (this.posY[i] - this.cameraY > 208) {
          this.mode[i] = 3;
        }
        this.activeEnemies += 1;
      }
      // Kind 5 stays inert and non-collidable, so nothing here moves it or draws it.
      if (k == 5) {
        this.timer[i] = 8;
        this.collidable[i] = false;
      }
      if ((k == 8) || (k == 6) || (k == 7)) {
        this.collidable[i] = false;
      }
      if (delay != 0) {
        this.timer[i] = Math.abs(delay);
        this.mode[i] = 1;
      }
    }
    return i;
  }

  /**
   * Runs an enemy's AI on a countdown. At zero the timer is reloaded with thinkInterval minus
   * 0..4, which is 3..7 for kind 1, so aiThink runs every 4 to 8 calls. Mode 7 skips this, and
   * exceptions from aiThink are swallowed.
   */
  private final void tickEntity(int p)
  {
    int k = this.kind[p];
    if (this.mode[p] != 7)
    {
      if (this.timer[p] > 0) {
        this.timer[p]--;
      } else {
        this.timer[p] = (thinkInterval[k] - (InduMIDlet.random.nextInt() >>> 1) % 5);
        try {
          aiThink(p);
        }
        catch (RuntimeException e)
        {
        }
      }
    }
  }

  /**
   * Picks aiState for an enemy. It first dodges threats: a boosting enemy close behind, or the
   * player just ahead. If nothing threatens it, it rolls a move for its mode. Other kinds do
   * nothing.
   */
  private final void aiThink(int p)
  {
    int dodging = 0;
    switch (this.kind[p])
    {
    case 1:
      // 28, twice the enemy half-height.
      int enemyHeight = halfHeight[1] << 1;
      dodging = 0;
      int i2 = 0;
      while (i2 < 25) {
        if (this.active[i2]) {
          if ((i2 != p) && (this.kind[i2] == 1))
          {
            // Shifting i2 up 112 tests whether p is within that range ahead of boosting i2; a p
            // that is not boosting steers away and stops scanning.
            if ((overlaps(i2, p, 0, -(enemyHeight << 2))) && (this.aiState[i2] == 5) && (this.aiState[p] != 5))
            {
              // An enemy left of the threat (smaller laneX) takes state 4, which lowers laneX, so
              // it moves away.
              if (this.laneX[p] < this.laneX[i2]) {
                this.aiState[p] = 4;
              } else {
                this.aiState[p] = 3;
              }
              dodging = 1;
              break;
            }
          }
          else if ((i2 != p) && (this.kind[i2] == 0) && (overlaps(p, i2, 0, -(enemyHeight << 1))))
          {
            if (this.laneX[p] < this.laneX[i2]) {
              this.aiState[p] = 4;
            } else {
              this.aiState[p] = 3;
            }
            dodging = 1;
          }
        }
        i2++;
      }
      if (dodging == 0) {
        this.aiState[p] = 0;
        // Mode 4 rolls 0..99: above 50 switches to mode 3, below 35 speeds up, 35..44 steers right
        // and 45..50 steers left.
        if (this.mode[p] == 4) {
          int r = (InduMIDlet.random.nextInt() >>> 1) % 100;
          if (r > 50) {
            // The mode-3 block below then runs in this same call.
            this.mode[p] = 3;
          } else if (r < 35) {
            this.aiState[p] = 0;
            // The nudge is up to 1023, just under one unit of speed.
            int distance = (InduMIDlet.random.nextInt() >>> 1) % 1024;
            this.posFixed[p] += distance;
          } else if (r < 45) {
            this.aiState[p] = 3;
          } else {
            this.aiState[p] = 4;
          }
        }
        // Mode 3 boosts 60% of the time, steers right or left 10% each, and otherwise speeds up
        // slightly.
        if (this.mode[p] == 3) {
          int r = (InduMIDlet.random.nextInt() >>> 1) % 100;
          if (r < 60) {
            this.aiState[p] = 5; 
          } else if (r < 70) {
            this.aiState[p] = 3; 
          } else if (r < 80) {
            this.aiState[p] = 4;
          } else {
            this.aiState[p] = 0;
            int distance = (InduMIDlet.random.nextInt() >>> 1) % 1024;
            this.posFixed[p] += distance;
          }
        }
      }
      break;
    case 0:
    default:
      return;
    }
  }

  /**
   * Moves one slot for one tick. In modes below 5 it draws speed toward targetVel and applies the
   * steering state. In higher modes it first spends the stun delay, then bleeds off speed, then
   * recovers back to a driving mode. Last it applies velY to posY and velX to laneX, bouncing at
   * the lateral bounds.
   */
  private final void moveEntity(int p)
  {
    int boost = 18;
    // Per-move change to posFixed: 384 for the player and 128 for enemies.
    int acceleration = p == 0 ? 384 : 128;
    if (this.mode[p] < 5) {
      if (p == 0) {
        // Drafting: the player's box shifted up 42 overlapping an enemy refills 8 energy.
        int maxColY = halfHeight[1] * 3;
        for (int o = 0; o < 25; o++) {
          if ((this.active[o]) && (o != p) && (this.kind[o] == 1) && 
            (overlaps(p, o, 0, -maxColY)) && (GameScreen.levelModes[GameScreen.currentLevel] != 0)) { 
            this.energy += 8;
            if (this.energy > 240) {
              this.energy = 240;
            }
            break;
          }
        }
      }
      if (GameScreen.levelModes[GameScreen.currentLevel] != 0) {
        targetVel[p] = speedByKind[this.kind[p]];
      }
      // Boosting raises the target by 18, so outside mode 0 the player aims for 30 and an enemy,
      // boosted twice, for 11 + 36 = 47.
      if (this.aiState[p] == 5) {
        if (GameScreen.levelModes[GameScreen.currentLevel] != 0) {
          targetVel[p] += boost;
        }
        if (p == 0) {
          if (this.energy > 0) {
            if (GameScreen.levelModes[GameScreen.currentLevel] != 0) {
              this.energy -= 4;
            }
          } else {
            // An empty reserve takes the boost back and drops the player to state 0.
            if (GameScreen.levelModes[GameScreen.currentLevel] != 0) {
              targetVel[p] -= boost;
            }
            this.aiState[0] = 0;
          }
        }
        if (this.kind[p] == 1) {
          targetVel[p] += boost;
        }
      } else {
        // Without a boost the step is randomised to 384..767 for the player and 128..255 for
        // enemies.
        acceleration += (InduMIDlet.random.nextInt() >>> 1) % acceleration;
      }
      if ((p != 0) || (!this.collided)) {
        // Speed changes gradually: with a step of 384, posFixed 7168 becomes 7552 (still 7), and
        // after three steps 8320 gives 8.
        if (velY[p] < targetVel[p]) {
          this.posFixed[p] += acceleration;
          this.velY[p] = (this.posFixed[p] >> 10);
        } else if (this.velY[p] > targetVel[p]) {
          this.posFixed[p] -= acceleration;
          this.velY[p] = (this.posFixed[p] >> 10);
        }
      }
      
      
      switch (this.aiState[p]) //action or side of the movement
      {
      case 1:
        break;
      case 2:
        // Braking lowers speed to no less than 1; state 2 also blocks lateral movement below.
        if (this.velY[p] > 1) {
          this.posFixed[p] -= acceleration;
          this.velY[p] = (this.posFixed[p] >> 10);
        }
        break;
      case 3:
        // Lateral speed grows by one per move up to maxSpeed for the kind, 4 for the player and 3
        // for an enemy.
        if (velX[p] < maxSpeed[kind[p]])
          velX[p] += 1;
        break;
      case 4:
        if (velX[p] > -maxSpeed[kind[p]])
          velX[p] -= 1;
        break;
      default:
        // Otherwise lateral speed eases one step toward zero.
        if (velX[p] > 0) {
          velX[p] -= 1;
          break;
        }
        if (velX[p] < 0) {
          velX[p] += 1;
        }
       break;
      }
      
    } else {
      // Knocked branch: the stun delay runs out first.
      if (this.delay[p] > 0) {
        this.delay[p] -= 1;
      } else {
      
      
        // The slot decelerates while it still has both lateral and forward speed.
        if ((velX[p] != 0) && (velY[p] != 0)) {
          if (velX[p] > 0) {
            velX[p] -= 1;
          } else if (velX[p] < 0) {
            velX[p] += 1;
          }
          if ((p != 0) || (!this.collided)) {
            if (velY[p] > 0) {
              this.posFixed[p] -= acceleration;
              this.velY[p] = (this.posFixed[p] >> 10);
            } else if (velY[p] < 0) {
              this.posFixed[p] += acceleration;
              this.velY[p] = (this.posFixed[p] >> 10);
            }
          }
        } else if ((this.mode[p] == 7) && (this.delay[p] == 0)) {
          this.delay[p] = -1;
          this.mode[p] = 6;
          this.collidable[p] = true;
        } else if (this.mode[p] == 6) {
          this.animFrame[p] = (frameSequences[this.kind[p]].length + this.delay[p]);
          if (this.delay[p] > -3) {
            this.delay[p] -= 1;
          } else {
            this.delay[p] = 0;
            this.animFrame[p] = 0;
            if (p == 0) {
              this.mode[p] = 2;
            } else {
              this.mode[p] = 4;
              // An enemy returns to mode 3 when a roll of 0..98 beats 70 minus 4 per level, for
              // example above 70 on level 0 and above 42 on level 7.
              if ((InduMIDlet.random.nextInt() >>> 1) % 99 > 70 - (GameScreen.currentLevel << 2)) {
                this.mode[p] = 3;
              } else if (this.posY[p] - this.cameraY > 208) {
                this.mode[p] = 3;
              }
            }
          }
        }
      }
    }
    if ((p != 0) || (!this.collided)) {
      // A positive speed moves the slot up the screen.
      this.posY[p] -= velY[p];
    }
    // A step that would reach 0 or 94 is refused and lateral speed reverses at half size: 3
    // becomes -2 and -3 becomes 1.
    if ((velX[p] != 0) && (laneX[p] + velX[p] < 94) && (laneX[p] + velX[p] > 0)) {
      if (this.aiState[p] != 2) {
        this.laneX[p] += velX[p];
      }
    } else {
      velX[p] = (-velX[p] >> 1);
    }
  }

  /**
   * Advances the round by one tick; each step has its own handler, so one failing step does not
   * stop the others.
   */
  public final void update()
  {
    this.tickCount += 1;
    this.collided = false;
    int enemySpawnRate = 5;
    if (this.aiState[0] == 5) {
      enemySpawnRate = 20;
    }
    try
    {
      // Collisions are resolved and energy regained only on frames where GameCanvas.tick is set.
      if (GameCanvas.tick) {
        resolveCollisions();
        if ((this.aiState[0] != 5) && (this.energy < 240)) {
          this.energy += 2;
        }
      }
    } catch (RuntimeException e) {}
    // After 50 ticks, every 12th tick spawns, and every 24th also drops a kind-5 slot at the
    // player's position; despawning runs only on non-tick frames that are not spawn ticks.
    if ((this.tickCount > 50) && (this.tickCount % 12 == 0)) {
      try {
        if ((GameScreen.levelModes[GameScreen.currentLevel] != 0) && (GameScreen.subState != 13)) {
          spawnEnemies();
        }
        if (this.tickCount % 24 == 0) {
          spawn(5, this.laneX[0] + halfWidth[0], this.posY[0] + halfHeight[0], 0);
        }
      }
    catch (RuntimeException e)
      {
      }
    } else if (!GameCanvas.tick)
      try {
        despawnOffscreen();
      }
      catch (RuntimeException e) {
      }
    for (int p = 0; p < 25; p++) {
      if (this.active[p]) {
        if (this.kind[p] == 1) {
          try {
            tickEntity(p);
          }
          catch (RuntimeException e) {
          }
          // An enemy crossing from above the player to below uses up one of chaseCount. At zero
          // the round enters subState 13 and the clock stops. Crossing back above adds one, unless
          // the round is already in subState 13.
          if ((this.posY[p] > this.posY[0]) && (this.behindPlayer[p] != false)) {
            this.behindPlayer[p] = false;
            if (chaseCount > 0) {
              chaseCount -= 1;
              if (chaseCount == 0) {
                GameScreen.subState = 13;
                InduMIDlet.menu.clock.active = false;
              }
            }
          } else if ((this.posY[p] < this.posY[0]) && (this.behindPlayer[p] == false)) {
            this.behindPlayer[p] = true;
            if (GameScreen.subState != 13) {
              chaseCount += 1;
            }
          }
        }
       
          if (!this.inert[p]) {
            try {
              moveEntity(p);

              // At 101 the next counted move in subState 13 switches GameScreen to state 10 and
              // resets the paging.
              if ((GameScreen.levelModes[GameScreen.currentLevel] == 1) && (GameScreen.subState == 13) && (
                this.stallTimer++ > 100)) {
                GameScreen.state = 10;
                this.stallTimer = 0;
                GameScreen.lastPage = false;
                GameCanvas.page = 0;
              }
            }

            catch (RuntimeException e)
            {
            }
          }
      }
    }
  }

  /**
   * Tries to add 0..4 enemies, stopping once 5 are live. Each candidate spawns above or below the
   * view and is dropped if its box overlaps an active, non-inert slot. Retries end when a spawn is
   * kept, when no slot is free, or after more than 20 placed tries.
   */
  private final void spawnEnemies()
  {
    int r = (InduMIDlet.random.nextInt() >>> 1) % 99;
    int enemiesToSpawn = (InduMIDlet.random.nextInt() >>> 1) % 5;
    int enemyType = 1;
    if (enemyType != 0) {
      for (int i = 0; (i < enemiesToSpawn) && (this.activeEnemies < 5); i++) {
        int newIndex = -1;
        int spawnAttempts = 0;
        // retry until a spawn is accepted, no slot is free or too many attempts were made
        while (true) {
          int spawnX;
          int spawnY;
          // An x outside 12..92 is redrawn and does not count as an attempt.
          spawnX = (InduMIDlet.random.nextInt() >>> 1) % 104;
          // Values 31..98 of 0..98, 68 in 99, place the enemy just above the view; the rest go
          // just below it.
          if ((InduMIDlet.random.nextInt() >>> 1) % 99 > 30) {
            spawnY = -30 - this.scrollY;
          } else {
            spawnY = 238 - this.scrollY;
          }
          // Jitter of -5..4.
          spawnY += (InduMIDlet.random.nextInt() >>> 1) % 10 - 5;
          if ((spawnX >= 12) && (spawnX <= 92)) {
            newIndex = spawn(enemyType, spawnX, spawnY, 0);
            boolean overlapWithOthers = true;
            if (newIndex != -1) {
              spawnAttempts++;
              for (int j = 0; j < 25; j++) {
                if ((j != newIndex) && 
                  (this.active[j]) && (!this.inert[j])) {
                  overlapWithOthers = overlaps(newIndex, j, 0, 0);
                  int relationType = this.kind[j];
                  if ((relationType == 1) || (relationType == 0)) {
                    // The quick test below clears a player or enemy as clearly apart; otherwise
                    // the exact overlaps result decides, so a candidate is dropped only when the
                    // boxes really overlap.
                    int minVerticalDist = this.aiState[j] == 5 ? halfHeight[relationType] << 2 : halfHeight[relationType] << 1;
                    if ((spawnX + halfWidth[enemyType] < this.laneX[j] - halfWidth[relationType]) || (spawnX - halfWidth[enemyType] > this.laneX[j] + halfWidth[relationType]) || (Math.abs(this.posY[j] - spawnY) >= minVerticalDist)) {
                      overlapWithOthers = false;
                      continue;
                    }
                  }
                  if (overlapWithOthers) {
                    // Frees the slot and the enemy count, then tries again.
                    this.active[newIndex] = false; 
                    if (enemyType == 1) {
                      this.activeEnemies -= 1;
                    }
                    break;
                  }
                }
              }
            } else {
              overlapWithOthers = false;
            }
            if (spawnAttempts > 20) {
              overlapWithOthers = false;
            }
            if (!overlapWithOthers) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Frees every non-player slot whose screen y is above -30 or below 238.
   */
  private final void despawnOffscreen()
  {
    int maxVerticalDistFromPlayer = 30;
    for (int i = 1; i < 25; i++) {
      if (this.active[i] && ((this.posY[i] + this.scrollY < -maxVerticalDistFromPlayer) || (this.posY[i] + this.scrollY > 238))) {
        if (kind[i] == 1)
          activeEnemies -= 1;
        this.active[i] = false;
      }
    }
  }
  /**
   * Box test on the kind half-extents, with i1 shifted by the offsets; touching edges count as
   * overlap. With halfWidth 6, x 10 and x 22 touch at 16 and overlap if their y ranges also meet.
   */
  private final boolean overlaps(int i1, int i2, int offsetX, int offsetY) {
    boolean collision = true;
    int kind1 = this.kind[i1];
    int kind2 = this.kind[i2];
    int mergedX1 = this.laneX[i1] + offsetX;
    int mergedY1 = this.posY[i1] + offsetY;
    if ((mergedX1 - halfWidth[kind1] > this.laneX[i2] + halfWidth[kind2]) || (this.laneX[i2] - halfWidth[kind2] > mergedX1 + halfWidth[kind1]) || (mergedY1 - halfHeight[kind1] > this.posY[i2] + halfHeight[kind2]) || (this.posY[i2] - halfHeight[kind2] > mergedY1 + halfHeight[kind1])) {
      collision = false;
    }
    return collision;
  }

  /**
   * Finds, for each active, solid, collidable slot, the first slot it overlaps, and pushes the
   * pair apart a pixel at a time. Both are then knocked away from each other and marked non-solid,
   * so neither is handled twice in one pass.
   */
  private final void resolveCollisions()
  {
    int otherKind = 0;
    // Cleared when either slot of a pair is an enemy in mode 5 or above; once cleared it stays
    // cleared for the rest of this pass.
    int separate = 1;
    for (int it = 0; it < 25; it++) {
      if (this.mode[it] < 8)
        this.solid[it] = true;
      else {
        this.solid[it] = false;
      }
    }

    int p = -1;
    int velX2 = 0;
    int velX1 = 0;
    int velY1 = 0;
    int velY2 = 0;
    for (int p1 = 0; p1 < 25; p1++) {
      if ((this.active[p1]) && (this.solid[p1]) && (!this.inert[p1]) && (this.collidable[p1]) && 
        ((p = findCollider(p1, 0, 0)) != -1)) {
      if (((this.kind[p] == 1) && (this.mode[p] > 4)) || ((this.kind[p1] == 1) && (this.mode[p1] > 4)))
        separate = 0;
      otherKind = this.kind[p];
      int ownKind = this.kind[p1];
      // The player counts as an enemy here, so player-enemy pairs are separated like enemy pairs.
      if (otherKind == 0)
        otherKind = 1;
      else if (ownKind == 0) {
        ownKind = 1;
      }
      if ((otherKind == ownKind) && (separate != 0)) {
        do {
          // When the player is involved, only the other slot moves vertically; moving it up also
          // costs 256 of posFixed, a quarter unit of speed.
          if (p == 0) {
            if (this.posY[p1] < this.posY[p]) {
              this.posY[p1] -= 1;
              this.posFixed[p1] -= 256;
            } else
              this.posY[p1] += 1;
          } else if (p1 == 0) {
            if (this.posY[p] < this.posY[p1]) {
              this.posY[p] -= 1;
              this.posFixed[p] -= 256;
            } else {
              this.posY[p] += 1;
            }
          }
         
          // Each pass nudges the two one pixel apart sideways, within 1..93, until overlaps is
          // false.
          if (this.laneX[p] > this.laneX[p1]) {
            if ((this.laneX[p] + 1 < 94) && (this.laneX[p] + 1 > 0)) {
              this.laneX[p] += 1;
            }
            if ((this.laneX[p1] - 1 < 94) && (this.laneX[p1] - 1 > 0))
              this.laneX[p1] -= 1;
          }
          else {
            if ((this.laneX[p] - 1 < 94) && (this.laneX[p] - 1 > 0)) {
              this.laneX[p] -= 1;
            }
            if ((this.laneX[p1] + 1 < 94) && (this.laneX[p1] + 1 > 0))
              this.laneX[p1] += 1;
          }
          if ((p == 0) || (p1 == 0)) {
            this.collided = true;
          }
        }
        while (overlaps(p, p1, 0, 0));

       
      }
      if (separate != 0) {
        this.solid[p1] = false;
        this.solid[p] = false;
        // Lateral push strength is twice |velX + 2|: velX 3 gives 10.
        velX1 = Math.abs(this.velX[p1] + 2) << 1;
        velX2 = Math.abs(this.velX[p] + 2) << 1;
        velY1 = Math.abs(this.velY[p1]);
        velY2 = Math.abs(this.velY[p]);
      }
      if (separate != 0) {
        // The player loses all forward speed in a separated collision.
        if (p1 == 0)
          this.velY[p1] = 0;
        else if (p == 0) { 
          this.velY[p] = 0;
        }
      }
      if ((this.mode[p1] > 4) || (this.mode[p] > 4)) {
        // A collision involving a knocked slot leaves a kind-3 slot at the midpoint.
        spawn(3, this.laneX[p1] + this.laneX[p] >> 1, this.posY[p1] + this.posY[p] >> 1,0);
      }

      // Each slot takes the other's strength, negated for the one on the smaller-laneX side, so
      // they are pushed apart.
      if (this.laneX[p1] < this.laneX[p]) 
        velX2 = -velX2;
      else {
        velX1 = -velX1;
      }
      // The lower slot gets a halved, negated vertical push and moves down; the upper one keeps
      // its push and moves up.
      if (this.posY[p1] > this.posY[p])
        velY2 = -velY2 >> 1;
      else {
        velY1 = -velY1 >> 1;
      }
      if (separate != 0) {
        applyKnockback(p1, velX2, velY2);
        applyKnockback(p, velX1, velY1);
      }
    }
  }
  }

  /**
   * Lateral speed is pushX >> 2 (6 gives 1, -6 gives -2). A zero result becomes 2 toward pushX's
   * sign. Vertical speed is pushY >> 1, and a zero result becomes -2 either way. The stun lasts 4
   * to 7 ticks.
   */
  private final void applyKnockback(int p, int pushX, int pushY)
  {
    this.velX[p] = (pushX >> 2);
    if (this.mode[p] > 4) {
      this.animFrame[p] = 0;
    }
    if (this.velX[p] == 0) {
      if (pushX > 0)
        this.velX[p] = 2;
      else
        this.velX[p] = -2;
    }
    this.velY[p] = (pushY >> 1);
    if (this.velY[p] == 0) {
      if (pushY > 0)
        this.velY[p] = -2;
      else
        this.velY[p] = -2;
    }
    this.delay[p] = ((InduMIDlet.random.nextInt() >>> 1) % 99 / 25 + 4);
    // A slot in mode 5 loses its vertical knockback.
    if (this.mode[p] == 5)
      this.velY[p] = 0;
  }

  /**
   * Returns the lowest slot other than i1 that is active, non-inert and solid and that overlaps i1
   * shifted by the offsets, or -1; the loop ends at the first hit.
   */
  private int findCollider(int i1, int offsetX, int offsetY) {
    int p = -1;
    for (int p1 = 0; (p == -1) && (p1 < 25); p1++) {
      if ((p1 != i1) && (!this.inert[p1]) && (this.active[p1]) && (this.solid[p1])) {
        if (overlaps(i1, p1, offsetX, offsetY)) { 
          p = p1;
        }
        else {
          p = -1;
        }
      }
    }
    return p;
  }
  /**
   * Subtracts limit at most once: 52 with limit 50 gives 2. Inputs must stay below 2 * limit.
   */
  private final int clampIndex(int value, int limit) {
    if (value < limit) {
      if (value < 0) {
        value = limit - value;
      }
    } else {
      value -= limit;
    }
    return value;
  }

  /**
   * Draws the player's car in level mode 0. posY drives the horizontal screen coordinate and laneX
   * the vertical one, with a shadow sprite, five static layers and a highlight sprite drawn in
   * that order.
   */
  public final void paintCar(Graphics g)
  {
    int i = 0;
    int k = 0;

    // 50 animation steps, ten per sprite frame.
    int spritesAcross = this.carSprite.frameCount * 10;
    if (GameScreen.state == 6) {
      this.animFrame[0] += Math.abs(GameScreen.ballSpeed);
      if (GameCanvas.tick) {
        int r = (InduMIDlet.random.nextInt() >>> 1) % 99;
        // A roll of 0..5 raises the wobble and 6..15 lowers it; at the edge, a raise becomes a
        // lowering.
        if ((r < 6) && (this.wobble < 5)) {
          this.wobble += 1;
        } else if ((r < 16) && (this.wobble > -5)) {
          this.wobble -= 1;
        }
      }
    }
    this.animFrame[0] = clampIndex(this.animFrame[0], spritesAcross);
    i = this.animFrame[0] / 10;
    // The shadow frame runs three ahead and wraps: highlight 3 gives shadow 6, wrapped to 1.
    k = i + 3;
    int highlightFrame = clampIndex(i, this.carSprite.frameCount);
    int shadowFrame = clampIndex(k, this.carSprite.frameCount);
    // A stopped car shows fixed frames 0 and 3 and no wobble.
    if (targetVel[0] == 0) {
      highlightFrame = 0;
      shadowFrame = 3;
      this.wobble = 0;
    }
    int screenX = this.laneX[0] + 41;
    screenX += 9;
    int carScreenY = this.posY[0] + this.scrollY - 35 + this.wobble;

    this.shadowSprite.draw(g, shadowFrame, carScreenY + 3 + frameOffsetX[shadowFrame], screenX + frameOffsetY[shadowFrame], 0, 0);
    for (int layer = 0; layer < 5; layer++) {
      g.drawImage(this.frames[layer], carScreenY + pieceOffsetX[layer], screenX + pieceOffsetY[layer], Graphics.TOP | Graphics.LEFT);
    }
    this.carSprite.draw(g, highlightFrame, carScreenY + frameOffsetX[highlightFrame], screenX + frameOffsetY[highlightFrame], 0, 0);
  }

  /**
   * Draws the player and enemies in two passes, so every shadow lies beneath every body.
   */
  public final void paintEntities(Graphics g)
  {
    int screenY = 0;
    int screenX = 0;

    int flip = 0;
    int frame = 0;
    for (int p = 0; p < 25; p++) {
      if (this.active[p]) {
        screenX = this.laneX[p] + 41;
        screenY = this.posY[p] + this.scrollY;
        // The player is never drawn above screen y 104.
        if ((p == 0) && (screenY < 104)) {
          screenY = 104;
        }
        if ((this.kind[p] == 1) || (this.kind[p] == 0)) {
          this.heroSprite.draw(g, 3, screenX - 2, screenY, 0, 33);
        }
      }
    }

    for (int p = 0; p < 25; p++) {
      if ((this.active[p]) && ((this.kind[p] == 1) || (this.kind[p] == 0))) {
        screenX = this.laneX[p] + 41;
        screenY = this.posY[p] + this.scrollY;
        if (this.mode[p] < 5) {
          if ((p == 0) && (screenY < 104)) {
            screenY = 104;
          }
          // Twelve-step walk cycle: frames 0,1,2,2,1,0, then the same mirrored.
          int[] eFrames = { 
            0, 1, 2, 2, 1, 0, 
            0, 1, 2, 2, 1, 0 }
           ;
          int[] eMods = { 
            0, 0, 0, 0, 0, 0, 
            1, 1, 1, 1, 1, 1 }
           ;
          if (GameScreen.state == 6) {
            // The cycle advances only in GameScreen state 6 and wraps from 11 to 0.
            this.animFrame[p] = clampIndex(this.animFrame[p] + 1, eFrames.length);
          }
          frame = eFrames[this.animFrame[p]];
          flip = eMods[this.animFrame[p]];
          if (p == 0)
            this.heroSprite.draw(g, frame, screenX, screenY, flip, 17);
          else {
            this.enemySprite.draw(g, frame, screenX, screenY, flip, 17);
          }
          // While blinking, boosting slots get a coloured outline and the player a green one.
          if ((GameCanvas.blinking) && (this.aiState[p] == 5)) {
            g.setColor(48127);
            g.drawRect(screenX - halfWidth[1], screenY - halfHeight[1], halfWidth[1] << 1, halfHeight[1] << 1);
          }
          if ((GameCanvas.blinking) && (p == 0)) {
            g.setColor(65280);
            g.drawRect(screenX - halfWidth[1], screenY - halfHeight[1], halfWidth[1] << 1, halfHeight[1] << 1);
          }
        }
        else
        {
          // A knocked slot is drawn as a red enemy-sized box instead of a sprite.
          g.setColor(16711680);
          g.fillRect(screenX - halfWidth[1], screenY - halfHeight[1], halfWidth[1] << 1, halfHeight[1] << 1);
        }
      }
    }
  }
}
