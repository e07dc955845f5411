import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * All player state is static, so there is exactly one Hugo. reset() creates the sprite sheets and
 * the starXs/starYs arrays that clearSparks() and draw() write to.
 */
public final class HugoPlayer {

   // ── Player Constants ─────────────────────────────────────────────────────

   /**
    * Hit recovery timer. Set to 20 after a hit and counted down once Hugo is
    * grounded; a negative value counts back up to zero while Hugo blinks.
    */
   public static short invulnTimer;
   public static short pulse;
   public static byte lives;
   public static byte hitPoints;

   /**
    * Cached lane position from last update.
    * Values 0-3, with 0=far left, 3=far right.
    */
   public static short lane;
   public static short drawX, drawY;
   public static short centerX;
   public static short screenBaseY, screenTopY;

   // ── Player Position ──────────────────────────────────────────────────────

   /**
    * Player lateral position on the road.
    * Range: -53760 (far left) to +53760 (far right).
    * Scale: 1024 units per screen pixel.
    */
   public static int posX;
   /**
    * Player vertical jump altitude.
    * 0 = on ground, positive = airborne (world units above road surface).
    * Jump holds: after reaching target height the player hovers for
    * {@link #holdTimes}[{@link #jumpType}] frames before falling.
    */
   public static int posY;
   /**
    * Accumulated forward distance (world units). Wraps at roadLength.
    */
   public static int distance;

   /**
    * Sets the starting lives and counters.
    */
   public static void newGame() {
      // newGame() does not touch hit points, position or sprites; reset() sets those.
      lives = 6;
      score = 0;
      highscoreRank = 10;
   }

   // ── Sprite Loading ──────────────────────────────────────────────────────

   /**
    * Loads Hugo's sprite sheets (flying, jumping, hit, stars and smoke) and
    * resets him to the starting state: full health, ground level, no motion.
    */
   public static void reset() {
      try {
         // An IOException stops loading at the failing sheet and is ignored, so the sheets after
         // it keep whatever they held before.
         flySprite = ResourceLoader.loadSpriteSheet("/hugo_fly.s2");
         jumpSprite = ResourceLoader.loadSpriteSheet("/hugo_jump.s2");
         hitSprite = ResourceLoader.loadSpriteSheet("/hugo_hit.s2");
         starSprite = ResourceLoader.loadSpriteSheet("/hugo_stars.s2");
         smokeSprite = ResourceLoader.loadSpriteSheet("/hugo_smoke.s2");
      } catch (IOException e) {
      }
      currentSprite = flySprite;
      targetHeight = 0;
      scrollSpeed = 0;
      boosting = false;
      onSpecialTile = false;
      turnSpeed = 0;
      // 10752 is 10.5 screen pixels right of centre at 1024 units per pixel.
      posX = 10752;
      posY = 0;
      distance = 0;
      starXs = new short[3];
      starYs = new short[3];
      hangFrames = 0;
      maxHeight = 0;
      pulse = 0; // sway timer
      fallDistance = 0;
      pitFallSpeed = 0;
      hitTimer = 0; // hit animation progress, 0 = not hit
      landingTimer = 0;
      lastScrollPos = 0;
      // The first curve delta is measured against this value, so a curveSlope below -228 on the
      // first frame already counts as a sharp curve change and makes Hugo jump.
      lastTilt = -128;
      flying = false;
      // 2048 is a full tank. Flying burns 32 per frame, so a full tank lasts 64 frames; refilling
      // at 8 per frame takes 256 frames from empty.
      fuel = 2048;
      targetIndex = -1; // arm target index

      jitterX = 0; // arm jitter
      jitterY = 0;
      coinCount = 0;
      gemCount = 0;
      crystalCount = 0;
      collected = 0;
      isHit = false;
      hitPoints = 20;
      invulnTimer = 0;
   }

   /**
    * Releases the loaded sprite sheets.
    */
   public static void releaseSprites() {
      flySprite = null;
      jumpSprite = null;
      hitSprite = null;
      starSprite = null;
      smokeSprite = null;
   }

   // ── Main Player Update (called once per frame) ───────────────────────────

   /**
    * Main Player Update (called once per frame).
    *
    * <p>This single method handles EVERYTHING about the player each frame:</p>
    * <ol>
    *   <li>Scroll speed control (accelerates/decelerates based on state)</li>
    *   <li>Invincibility timer countdown</li>
    *   <li>Horizontal input (left/right movement)</li>
    *   <li>Lap counting and race end</li>
    *   <li>Jump physics (rise → hold at peak → fall)</li>
    *   <li>Special tiles: speed boost vs fall-into-pit</li>
    *   <li>Forward scrolling</li>
    *   <li>Hit animation</li>
    *   <li>Sprite frame selection based on movement state</li>
    *   <li>Screen position calculation for rendering</li>
    *   <li>Shadow position update</li>
    * </ol>
    */
   public static void update() {
      // ── 1. Scroll Speed Control ──
      if (hitTimer > 0 || landingTimer < 0 || RoadStage.startCountdown < 0
            || RoadStage.startCountdown > 20) {
         // Hit, falling into a pit, or outside the race: decelerate to stop
         MainCanvas.keyMask = 0; // clear all input
         scrollSpeed -= 256; // decelerates 2x faster than accelerates
         if (scrollSpeed < 0) {
            scrollSpeed = 0;
         }
         if (landingTimer < 0) {
            // Countdown after pit fall, then check the tiles ahead
            landingTimer--;
            if (landingTimer < -20) {
               landingTimer = 0;
               lastScrollPos = RoadStage.baseLeft;
               turnSpeed = 0; // clear lateral momentum
               hangFrames = 0;
               // Checks the next three segments in Hugo's lane. A jump pad (5) restores
               // LEVEL_SPEED and ends the scan. A pit (99) relaunches Hugo but the scan goes on,
               // so a later pad can still end it.
               for (int i = 1; i < 4; i++) {
                  // Modulo wraps the look-ahead past the last segment back to the start of the
                  // track.
                  byte type = RoadStage.tileTypes[(trackIndex + i) % RoadStage.segmentCount];
                  byte tile;
                  if ((tile = RoadStage.collisionTable[type * 4 + lane]) == 5) {
                     scrollSpeed = LEVEL_SPEED;
                     break;
                  }
                  if (tile == 99) {
                     // Another pit ahead — re-launch into the air
                     maxHeight = 61440;
                     targetHeight = 61440;
                     jumpType = 0;
                     hangFrames = 5;
                     fallTimer = 0;
                     scrollSpeed = LEVEL_SPEED;
                  }
               }
            }
         }
      } else if (scrollSpeed < speedCap) {
         // Accelerate toward the speed cap
         scrollSpeed += 128;
         if (scrollSpeed > speedCap) {
            scrollSpeed = speedCap;
         }
      }
      // ── 2. Invincibility Timer ──
      if (invulnTimer < 0) {
         invulnTimer++;
      }
      // ── 3. Horizontal Input (Left/Right Movement) ──
      boolean buttonLeft = (MainCanvas.keyMask & 4) != 0;
      boolean buttonRight = (MainCanvas.keyMask & 32) != 0;
      if (RoadStage.gameMode == 4) {
         boolean buttonFlying = (MainCanvas.keyMask & 2048) != 0;
         // Keeping flight going only needs the button and some fuel, but starting a flight needs
         // at least 128, so an almost empty tank cannot flicker on and off.
         flying = buttonFlying && fuel > 0 && (flying || fuel >= 128);
         // The refusal message shows only when no other message is on screen (messageState -1).
         if (buttonFlying && !flying && RoadStage.messageState == -1) {
            RoadStage.showMessage(GameData.strings[71]);
         }
         if (flying) {
            updateArm();
         } else if (fuel < 2048) {
            fuel += 8;
         }
      }
      // Follow the road's lateral shift
      int posDelta = (RoadStage.baseLeft - lastScrollPos) * 2;
      posX += posDelta;
      lastScrollPos = RoadStage.baseLeft;
      if (buttonLeft) {
         // At 682 per frame Hugo reaches the 3072 cap after 5 frames held. Releasing eases off at
         // 512 per frame, so stopping from full speed takes 6 frames.
         turnSpeed -= 682;
      } else if (buttonRight) {
         turnSpeed += 682;
      }
      // No input: ease the lateral speed back to zero
      else if (turnSpeed < 0) {
         turnSpeed += 512;
         if (turnSpeed > 0) {
            turnSpeed = 0;
         }
      } else if (turnSpeed > 0) {
         turnSpeed -= 512;
         if (turnSpeed < 0) {
            turnSpeed = 0;
         }
      }
      // Clamp lateral speed to ±3072 per frame
      if (turnSpeed < -3072) {
         turnSpeed = -3072;
      }
      if (turnSpeed > 3072) {
         turnSpeed = 3072;
      }
      // Apply lateral movement, clamped to road edges
      posX += turnSpeed;
      // At an edge only the speed pointing into the edge is cleared, so steering away responds on
      // the next frame.
      if (posX < -53760) {
         posX = -53760;
         if (turnSpeed < 0) {
            turnSpeed = 0;
         }
      } else if (posX > 53760) {
         posX = 53760;
         if (turnSpeed > 0) {
            turnSpeed = 0;
         }
      }
      // ── 5. Jump Physics (rise → hold at peak → fall) ──
      if (hangFrames > 0) {
         // Hovering at peak of jump
         hangFrames--;
      } else if (posY != targetHeight) {
         // A jump is set up with targetHeight > 0. Reaching the peak sets targetHeight to 0, so
         // the next step after the hover takes the falling branch.
         if (targetHeight > posY) {
            // RISING: velocity proportional to remaining distance, clamped [2048,14336]
            int riseSpeed;
            // Rise speed is a third of the remaining distance. For target 61440 the steps are
            // 14336, 14336, 10922, 7282, and so on, until the 2048 floor takes over near the peak.
            if ((riseSpeed = (targetHeight - posY) / 3) < 2048) {
               riseSpeed = 2048;
            }
            if (riseSpeed > 14336) {
               riseSpeed = 14336;
            }
            posY += riseSpeed;
            if (posY >= targetHeight) {
               // Reached peak — start hovering (hold times from table)
               targetHeight = 0; // switch to falling mode
               // posY may overshoot targetHeight by up to one step. The fall measures its speed
               // from maxHeight, not from the overshoot.
               hangFrames = holdTimes[jumpType];
            }
         } else {
            // FALLING: speed toward ground, clamped [2048,14336]
            int fallSpeed;
            // Fall speed grows with the distance already dropped below maxHeight. So the fall
            // starts at the 2048 minimum and speeds up, the reverse of the rise.
            if ((fallSpeed = (maxHeight - posY) / 3) < 2048) {
               fallSpeed = 2048;
            }
            if (fallSpeed > 14336) {
               fallSpeed = 14336;
            }
            posY -= fallSpeed;
            if (posY <= 0) {
               posY = 0;
               // While hangFrames > 0 on the ground, updateScreenPosition() lowers Hugo 5 pixels,
               // giving a 3-frame crouch.
               hangFrames = 3; // short pause on landing
            }
         }
      } else if ((MainCanvas.keyMask & KEY_JUMP) != 0 && posY == 0 && fallDistance == 0) {
         // Jump button: launch upward
         maxHeight = 61440;
         targetHeight = 61440;
         jumpType = 0; // hold 10 frames
         hangFrames = 5;
         fallTimer = 0;
      }
      // ── 6. Tile Lookup & Special Tile Reactions ──
      // Convert world X to lane 0-3
      lane = (short) ((GameData.mulFixed(posX, 1400) * 4 / 128 >> 10) + 2);
      // Track player's position in the road segment array (mod segmentCount for loop)
      trackIndex = (short) (((distance >> 10) + 40) / 32);
      if (trackIndex >= RoadStage.segmentCount) {
         trackIndex -= RoadStage.segmentCount;
      }
      // Clamp lane to valid range
      if (lane < 0) {
         lane = 0;
      }
      if (lane > 3) {
         lane = 3;
      }
      byte type = RoadStage.tileTypes[trackIndex];
      // collisionTable holds four entries per tile type, one per lane. The switch below treats 4
      // as boost and 5 as jump pad; 99 is a pit.
      currentTile = RoadStage.collisionTable[type * 4 + lane];
      if (currentTile == 99 && posY == 0) {
         // Over a pit on the ground: fall with increasing speed
         pitFallSpeed += 512;
         fallDistance += pitFallSpeed;
         if (fallDistance > 16384) {
            triggerAction(-1, -1);
         }
      } else if (fallDistance > 0) {
         // Left the pit area: bounce back up by the fallen depth
         if (targetHeight == 0) {
            targetHeight = fallDistance;
            maxHeight = fallDistance;
            jumpType = 2; // hold 5 frames
            hangFrames = 0;
            fallTimer = 0;
         }
         fallDistance = 0;
         pitFallSpeed = 512;
      }
      // Tile-specific reactions (only when on ground and not hit)
      if (posY == 0 && hitTimer == 0) {
         switch (currentTile) {
            case 4: // boost tile
               if (RoadStage.startCountdown < 20) {
                  if (!onSpecialTile) {
                     // Each new boost tile raises speed one step: up to 7168 goes to 10240, then
                     // 11946, then 13032, and anything above 11946 goes to 14336.
                     scrollSpeed = scrollSpeed > LEVEL_SPEED_CAP ? 14336
                                 : (scrollSpeed > BOOST_LEVEL ? BOOST_LEVEL_CAP
                                 : (scrollSpeed > LEVEL_SPEED ? LEVEL_SPEED_CAP
                                                              : BOOST_LEVEL));
                     pulse = 1; // sway timer
                     if (GameData.randomInt(20) > 16 && RoadStage.messageState == -1) {
                        // String 72 is used only at the top step (above 13032), otherwise string
                        // 73.
                        RoadStage.showMessage(GameData.strings[scrollSpeed > BOOST_LEVEL_CAP ? 72 : 73]);
                     }
                  }
                  boosting = true;
               }
               break;
            case 5: // jump pad: launch high with a long hold
               if (RoadStage.startCountdown < 20) {
                  // This case runs only on grounded frames, so the pad fires once; once Hugo
                  // leaves the ground the switch is skipped.
                  maxHeight = 102400;
                  targetHeight = 102400;
                  jumpType = 1; // hold 30 frames
                  if (GameData.randomInt(20) > 14 && RoadStage.messageState == -1) {
                     RoadStage.showMessage(GameData.strings[74]);
                  }
               }
               break;
         }
         // The flag stays true across consecutive boost tiles, so a run of them counts as one
         // boost.
         onSpecialTile = currentTile == 4 && RoadStage.startCountdown < 20;
      }
      // ── 7. Curve Effects ──
      int curve;
      int curveDelta = (curve = RoadStage.curveSlope) - lastTilt;
      // Negative curve raises the speed cap; positive curve lowers it.
      speedCap = LEVEL_SPEED - (curve < 0 ? curve * 8 : curve / 16);
      // Sharp change of curve while on the ground → jump
      if (curveDelta < -100 && posY == 0) {
         // The jump height scales with the curve change and speed. A drop of 200 at 7168 gives 200
         // * 7168 / 64 = 22400.
         maxHeight = -curveDelta * scrollSpeed / 64;
         targetHeight = maxHeight;
         jumpType = 2; // hold 5 frames
         hangFrames = 0;
         fallTimer = 0;
      }
      lastTilt = curve;
      // Smooth deceleration when above speed cap
      if (scrollSpeed > speedCap) {
         // Speed bleeds off at only 34 per frame above the cap, so a 14336 boost over a 7168 cap
         // lasts about 211 frames.
         scrollSpeed -= 34;
         if (scrollSpeed < speedCap) {
            scrollSpeed = speedCap;
         }
      }
      // ── 8. Forward Scrolling ──
      // Advance the road position by scrollSpeed each frame.
      distance += scrollSpeed;
      // Lap completed: wrap player position and scene objects, count the lap
      if (distance >= RoadStage.roadLength) {
         int lap = RoadStage.roadLength;
         // Scene object depths shift by the same lap length, so their distance relative to Hugo
         // does not change at the wrap.
         distance -= lap;
         for (int k = 0; k < RoadStage.objectCount; k++) {
            RoadStage.sceneObjects[k].depth -= lap;
         }
         RoadStage.lapsDone++;
         if (!RoadStage.shortMode && RoadStage.phase == 0) {
            String msg;
            // The race ends when lapsDone reaches RoadStage.laps. In mode 0 with fewer than
            // levelGoal collected the result is phase 2, otherwise phase 1.
            if (RoadStage.lapsDone >= RoadStage.laps) {
               if (RoadStage.gameMode == 0 && collected < levelGoal) {
                  RoadStage.phase = 2;
                  msg = GameData.strings[60];
               } else {
                  RoadStage.phase = 1;
                  msg = GameData.strings[59];
               }
            } else {
               int lapsLeft = RoadStage.laps - RoadStage.lapsDone;
               // For example, laps 3 and lapsDone 1 give "2 " plus string 76; one lap left uses
               // string 75.
               msg = lapsLeft + " " + GameData.strings[lapsLeft > 1 ? 76 : 75];
            }
            RoadStage.showMessage(msg);
         }
      }
      // ── 9. Hit Animation ──
      SpriteSheet nextFrame;
      if (hitTimer > 0) {
         // At 341 per frame an animation frame lasts three updates. Starting from 341, hitTimer
         // reaches 1364 after three updates and moves to frame 1.
         frameIndex = hitTimer >> 10;
         if (invulnTimer > 0) {
            // Count down once grounded and no message is pending
            if (posY <= 0 && RoadStage.pendingMessage.equals("")) {
               invulnTimer--;
            }
         } else {
            if (frameIndex < 1) {
               // Once frame 1 is reached, invulnTimer is set to 20. The hit animation then holds
               // at frame 1 until that countdown ends, and the countdown only runs while grounded
               // with no message pending.
               hitTimer += 341;
               // First frame done: start the recovery countdown
               if (hitTimer >> 10 >= 1) {
                  invulnTimer = 20;
                  // A life is lost at the moment the first hit frame completes, not when damage is
                  // taken.
                  if (hitPoints <= 0) {
                     loseLife();
                  }
               }
            }
            else if (frameIndex < 2) {
               hitTimer += 341;
            } else {
               // Hit animation complete — back to normal, blinking for a while
               hitTimer = 0;
               frameIndex = 1;
               isHit = false;
               // -50 gives 50 frames of blinking. draw() hides the sprite when invulnTimer % 3 is
               // -2, which is one frame in three.
               invulnTimer = -50;
            }
         }
         if (invulnTimer > 0 && isHit) {
            frameIndex = 2;
         }
         nextFrame = hitSprite;
      }
      // ── 10. Frame Selection ──
      else if ((posY == 0 && hangFrames == 0) ||
               (hangFrames > 0 && posY == 0 && targetHeight == 0)) {
         // ON GROUND: frame follows the lateral position
         frameIndex = ((posX * 2 / 128 >> 10) + 1);
         nextFrame = flySprite;
      } else {
         if (hangFrames > 0) {
            frameIndex = 0;
            // Resetting here makes the falling blend start from zero after every hover.
            fallTimer = 0;
            nextFrame = jumpSprite;
         } else if (targetHeight < posY) {
            // Falling: blend toward the lateral frame over 10 ticks
            fallTimer++;
            frameIndex = 1 + (((posX * 2 / 128 >> 10) * ((fallTimer << 10) / 10)) >> 10);
            if (frameIndex < 0) {
               frameIndex = 0;
            }
            if (frameIndex >= 2) {
               frameIndex = 1;
            }
            nextFrame = flySprite;
         } else {
            // Rising
            fallTimer += 1024;
            frameIndex = fallTimer >> 10;
            if (frameIndex >= 2) {
               frameIndex = 1;
            }
            nextFrame = jumpSprite;
         }
      }
      // ── 11. Screen Position Calculation ──
      currentSprite = nextFrame;
      updateScreenPosition();
      // Idle bobbing, or the shake after a boost
      if (posY == 0 && hitTimer == 0 && RoadStage.startCountdown == 0) {
         if (!boosting) {
            pulse += 256;
            // pulse advances 256 per frame and wraps at 6432, so one bob cycle lasts about 25
            // frames.
            if (pulse >= 6432) {
               pulse -= 6432;
            }
            drawY += GameData.cos(pulse) * 3 >> 10;
         } else if (pulse < 20) {
            // Animate boost sway
            pulse++;
            int t = 20 - pulse;
            int mult = t * 536;
            int fast = t / 2;
            int slow = (t * 2) / 5;
            int horizontal = GameData.cos(1608 - mult) * fast;
            int vertical = GameData.cos(1608 + mult) * slow;
            drawX -= (horizontal / 2) >> 10;
            drawY -= (vertical / 8) >> 10;
            RoadStage.scrollOffset += horizontal;
            RoadStage.cameraOffset += vertical;
         }
      }
      // Projected position used for effects
      shadowX = GameData.mulFixed(posX, 1150);
      // triggerAction() uses shadowX and shadowY as the explosion position when a wrong pickup is
      // taken.
      shadowY = GameData.divFixed(posY, 2125);
   }

   private static void updateScreenPosition() {
      // ── 11. Screen Position Calculation ──
      // Player Screen X: center of screen + world X converted to pixels.
      centerX = (short) ((MainCanvas.screenWidth / 2) + (posX >> 10));
      // Player baseline on screen
      screenBaseY = (short) MainCanvas.screenHeight;
      // Raise Hugo while boosting
      if (scrollSpeed > speedCap && boosting) {
         int slopeOffset;
         // Hugo is raised 3 pixels per 1024 of speed over the cap, at most 13. For example, 14336
         // over a 7168 cap gives 21, clamped to 13.
         if ((slopeOffset = (((scrollSpeed - speedCap) * 3) >> 10)) > 13) {
            slopeOffset = 13;
         }
         screenBaseY -= slopeOffset;
      } else {
         // Dropping back under the cap ends the boost state, which turns the idle bobbing back on.
         boosting = false;
      }
      // Feet position on screen, adjusted for jump height and pit fall
      screenTopY = (short) (screenBaseY - (((posY * 2 / 3) - fallDistance) >> 10));
      // Crouch slightly on landing
      if (hangFrames > 0 && posY == 0) {
         screenTopY += 5;
      }
      // Sprite top-left: centered horizontally, standing on the feet position
      drawX = (short) (centerX - currentSprite.defaultOffsets[2] / 2);
      drawY = (short) (screenTopY - currentSprite.defaultOffsets[3]);
   }

   // ── Combat / Weapon Actions ──────────────────────────────────────────────

   /**
    * Uses fuel to grab the nearest reachable object ahead; the object is
    * removed once its scale has been worn down to zero.
    */
   private static void updateArm() {
      // Only called while flying, and flying needs fuel > 0, so fuel is never below zero on entry.
      if (fuel < 0) {
         return;
      }
      targetIndex = -1;
      // The scan goes from the end of the array and stops at the first object outside the depth
      // window. Only the run of objects at the end that lie ahead within DETECTION_RANGE is
      // checked.
      int i = RoadStage.objectCount - 1;
      while (i >= 0) {
         if (RoadStage.sceneObjects[i].depth <= distance
               || RoadStage.sceneObjects[i].depth >= distance + DETECTION_RANGE) {
            break;
         }
         short screenX;
         int altitude;
         // An object is in reach within ±50 pixels of drawX and ±20480 of Hugo's altitude.
         if (RoadStage.sceneObjects[i].alive
               && (screenX = RoadStage.sceneObjects[i].screenX) >= drawX - DETECTION_WIDTH
               && screenX                        <= drawX + DETECTION_WIDTH
               && (altitude = RoadStage.sceneObjects[i].altitude) >= posY - DETECTION_HEIGHT
               && altitude                                    <= posY + DETECTION_HEIGHT) {
            // Only the first object in reach is worked each frame. Its scale drops 32 per frame
            // until it is removed.
            RoadStage.sceneObjects[i].scale -= 32;
            if (RoadStage.sceneObjects[i].scale <= 0) {
               // Health 0 counts as a coin, 2 as a gem and 3 as a crystal; any other value
               // explodes without counting.
               if (RoadStage.sceneObjects[i].health == 0) {
                  coinCount++;
                  // The coin message shows on the 1st, 5th, 9th coin and so on, and only when no
                  // message is showing.
                  if (coinCount % 4 == 1 && RoadStage.messageState == -1) {
                     RoadStage.showMessage(GameData.strings[77]);
                  }
               } else if (RoadStage.sceneObjects[i].health == 2) {
                  gemCount++;
                  RoadStage.showMessage(GameData.strings[78]);
               } else if (RoadStage.sceneObjects[i].health == 3) {
                  crystalCount++;
                  RoadStage.showMessage(GameData.strings[79]);
               }
               BombSprite.triggerBomb(RoadStage.sceneObjects[i].worldX,
                     RoadStage.sceneObjects[i].altitude,
                     RoadStage.sceneObjects[i].depth, true,
                     RoadStage.sceneObjects[i].health != 0);
               RoadStage.removeObject(i);
            } else {
               targetIndex = (byte) i;
            }
            break;
         }
         i--;
      }
      fuel -= 32;
      // Jitter is a bounded random walk, ±2 per frame within ±6 for X and ±1 per frame within ±3
      // for Y. drawArm() adds it to the joint positions.
      jitterX += (byte) (GameData.randomInt(5) - 2);
      if (jitterX < -6) {
         jitterX = -6;
      }
      if (jitterX > 6) {
         jitterX = 6;
      }
      jitterY += (byte) (GameData.randomInt(3) - 1);
      if (jitterY < -3) {
         jitterY = -3;
      }
      if (jitterY > 3) {
         jitterY = 3;
      }
   }

   /**
    * Reacts to a collision of the given kind; -1 is a fall into a pit.
    * objectIndex is the scene object involved.
    */
   public static void triggerAction(int kind, int objectIndex) {
      boolean matched;
      // Only while the start countdown is at zero
      if (RoadStage.startCountdown != 0) {
         return;
      }
      // && binds before ||. A pit fall (-1) always gets through; other kinds need Hugo out of the
      // hit animation and not blinking.
      if (hitTimer <= 0 && invulnTimer >= 0 || kind == -1) {
         switch (kind) {
            case 0:
               takeDamage((byte) 5);
               break;
            case 1:
               if (RoadStage.gameMode == 2) {
                  break;
               } else {
                  RoadStage.targetCounter += 35;
                  RoadStage.savedModeTimer += 32;
                  RoadStage.savedModeTimer += 12;
                  if (RoadStage.savedModeTimer >= 96) {
                     RoadStage.targetCounter += 70;
                     RoadStage.savedModeTimer = 0;
                     if (RoadStage.messageState == -1) {
                        RoadStage.showMessage(GameData.strings[63]);
                     }
                  }
                  clearSparks();
                  // Stars are then drawn for 48 frames, since draw() counts sparkTimer down.
                  sparkTimer = 48;
                  return;
               }
            case 3:
            case 99:
               isHit = true;
               takeDamage((byte) 10);
               break;
            case 2:
               isHit = true;
               takeDamage((byte) 10);
               break;
            case 4:
               isHit = true;
               takeDamage((byte) 10);
               break;
            case 5:
               // Kind 5 only starts a drop sequence. It returns before the hit handling, so it
               // never damages Hugo.
               if (((BombSprite) RoadStage.sceneObjects[objectIndex]).phase == 1) {
                  return;
               } else if (RoadStage.bombDropping) {
                  return;
               } else {
                  RoadStage.bombDropping = true;
                  RoadStage.bombCooldown = 671;
                  // Picks one of six rows of bombDropPatterns; dropStep walks along that row.
                  RoadStage.dropPatternIndex = (byte) GameData.randomInt(6);
                  RoadStage.dropStep = 0;
                  return;
               }
            case 6:
               if (!RoadStage.bombDropping) {
                  return;
               } else {
                  // The pickup must match the colour expected at dropStep. Three matches in a row,
                  // once dropStep passes 2, count as one collected.
                  matched = ((DisarmPickup) RoadStage.sceneObjects[objectIndex])
                        .colorIndex == RoadStage.bombDropPatterns[RoadStage.dropPatternIndex][RoadStage.dropStep];
                  if (matched) {
                     RoadStage.dropStep++;
                     clearSparks();
                     sparkTimer = 48;
                     if (RoadStage.dropStep > 2) {
                        collected++;
                        String msg;
                        if (collected == levelGoal) {
                           RoadStage.modeTimer = 50;
                           msg = GameData.strings[80];
                        } else if (collected > levelGoal) {
                           msg = GameData.strings[63];
                        } else {
                           int left = levelGoal - collected;
                           msg = left + " " + GameData.strings[left != 1 ? 81 : 82];
                        }
                        RoadStage.showMessage(msg);
                        RoadStage.bombDropping = false;
                        RoadStage.bombCooldown = 0;
                     }
                     return;
                  }
                  isHit = true;
                  // A wrong colour explodes 49152 units ahead of Hugo at his projected position
                  // and costs 5 hit points.
                  BombSprite.triggerBomb(shadowX, shadowY, distance + 49152, true, true);
                  RoadStage.messageState = -1;
                  RoadStage.showMessage(GameData.strings[61]);
                  takeDamage((byte) 5);
                  RoadStage.bombDropping = false;
                  RoadStage.bombCooldown = 0;
                  break;
               }
         }
         if (kind == -1) {
            // A pit fall takes no hit points here, and it does not start the hit animation.
            landingTimer = 1;
            turnSpeed = 0;
            showingHitMsg = true;
         } else {
            // Starts the hit animation that update() advances; invulnTimer 0 lets the recovery
            // countdown begin at frame 1.
            hitTimer = 341;
            invulnTimer = 0;
            if (posY > 0 && hangFrames > 0) {
               hangFrames = 0;
            }
            if (hitPoints <= 0) {
               RoadStage.blinkTimer = 50;
            }
         }
         clearSparks();
         fallDistance = 0;
         pitFallSpeed = 512;
      }
   }

   private static void takeDamage(byte amount) {
      // With 20 hit points, four 5-point hits or two 10-point hits empty them. The value is
      // clamped at 0 so the byte never goes negative.
      hitPoints -= amount;
      if (hitPoints < 0) {
         hitPoints = 0;
      }
      RoadStage.blinkTimer = 50;
   }

   public static void loseLife() {
      String s;
      lives--;
      hitPoints = 20;
      RoadStage.blinkTimer = 50;
      // No lives left while the race is still running: game over
      if (lives <= 0 && RoadStage.phase == 0) {
         RoadStage.phase = 3;
         s = GameData.strings[60];
      } else {
         // After a pit fall showingHitMsg skips this extra message. It is cleared below, so only
         // one loss is affected.
         if (!showingHitMsg) {
            RoadStage.messageState = -1;
            RoadStage.showMessage(
                  GameData.strings[lives == 1 ? 83 : 84]);
         }
         s = lives + " " + GameData.strings[lives > 1 ? 85 : 86];
      }
      RoadStage.showMessage(s);
      showingHitMsg = false;
   }

   private static void clearSparks() {
      sparkTick = 0;
      sparkTimer = 0;
      for (int i = 0; i < 3; i++) {
         // -20 parks the stars off screen. draw() gives star i a new position on tick 3 * i, so
         // stars 1 and 2 stay parked for their first 3 and 6 ticks.
         starYs[i] = -20;
         starXs[i] = -20;
      }
   }

   /**
    * Places Hugo on the first lane that is not a pit, moving forward segment
    * by segment until one is found.
    */
   public static void respawn() {
      byte tile;
      // This never ends unless some segment has a lane that is not a pit. The search starts at the
      // current lane and wraps through the others.
      for (;;) {
         tile = RoadStage.tileTypes[trackIndex];
         for (int i = 0; i < 4; i++) {
            int laneIndex = (i + lane) % 4;
            if (RoadStage.collisionTable[tile * 4 + laneIndex] != 99) {
               // Shift binds after + and -, so lane 0 gives -36864 and lane 3 gives 36864.
               posX = 24*laneIndex-36 << 10;
               posY = 0;
               // This is chosen so update() recomputes the same segment: ((trackIndex * 32 - 24) +
               // 40) / 32 = trackIndex.
               distance = trackIndex * 32 - 40 + 16 << 10;
               return;
            }
         }
         trackIndex++;
         if (trackIndex >= RoadStage.segmentCount) {
            trackIndex -= RoadStage.segmentCount;
         }
      }
   }

   public static void showRandomMessage() {
      if (RoadStage.gateOpen) {
         return;
      }
      int r = GameData.randomInt(4);
      RoadStage.showMessage(GameData.strings[r == 0 ? 87 : r == 1 ? 88 : r == 2 ? 89 : 79]);
      // The bonus is added unless Hugo is within 262144 of the end of the last lap, and the sum is
      // capped at 99.
      if (distance < RoadStage.roadLength - 262144
            || RoadStage.lapsDone < RoadStage.laps - 1) {
         RoadStage.modeTimer = RoadStage.modeTimer + RoadStage.savedModeTimer > 99 ? (byte) 99
               : (byte) (RoadStage.modeTimer + RoadStage.savedModeTimer);
      }
   }

   // ── Rendering ────────────────────────────────────────────────────────────

   /**
    * Draws Hugo's shadow on the road surface (simple ellipse).
    * Height and width shrink slightly as Hugo jumps higher.
    */
   public static void drawShadow(Graphics g) {
      // No shadow is drawn while Hugo is over a pit.
      if (currentTile == 99) {
         return;
      }
      int shadowWidth;
      // On the ground the shadow is 18 by 9. At posY 61440 it shrinks to 10 by 5.
      if ((shadowWidth = (posY / 6) >> 10) < 2) {
         shadowWidth = 2;
      }
      // Shrink shadow as Hugo goes higher
      int width = 20 - shadowWidth;
      int height = 10 - (shadowWidth / 2);
      g.setColor(RoadStage.backgroundColors[RoadStage.worldIndex]);
      g.fillArc(centerX - width / 2, screenBaseY - height / 2 - 1, width, height, 0, 360);
   }

   /**
    * Draws Hugo at the computed screen position (drawX, drawY), blinking
    * while recovering from a hit, plus the stars or smoke of a hit.
    */
   public static void draw(Graphics g) {
      if (flying) {
         drawArm(g);
      }
      // Blink while the recovery timer is negative
      if (invulnTimer >= 0 || invulnTimer % 3 > -2) {
         // Sprite frames are 1-based in drawFrame, hence the + 1.
         currentSprite.drawFrame(g, drawX, drawY, frameIndex + 1, false);
      }
      if (hitTimer > 0 && (frameIndex <= 1 || frameIndex >= 2) || sparkTimer > 0) {
         if (!isHit) {
            // Draw stars around Hugo's body
            for (int i = 0; i < 3; i++) {
               // Cycle through star frames 0-2
               int frame = ((sparkTick / 3) + i) % 3;
               // Randomize star positions every 9 frames
               if (sparkTick % 9 == i * 3) {
                  starXs[i] = (short) ((drawX + currentSprite.defaultOffsets[2] / 2)
                        + GameData.randomInt(20) - 10);
                  starYs[i] = (short) ((drawY + 20) + GameData.randomInt(20) - 10);
               }
               starSprite.drawFrame(g, starXs[i] - starSprite.defaultOffsets[2] / 2,
                     starYs[i] - starSprite.defaultOffsets[3] / 2, frame + 1, false);
            }
         } else {
            // Smoke cycles four frames of 4 ticks each.
            smokeSprite.drawFrame(g, drawX, drawY, (sparkTick / 4) % 4 + 1, false);
         }
         sparkTick++;
         sparkTimer--;
      }
   }

   private static void drawArm(Graphics g) {
      // The arm is skipped if the targeted object has been removed since it was picked.
      if (targetIndex != -1 && RoadStage.sceneObjects[targetIndex] == null) {
         return;
      }
      int startX = drawX + currentSprite.defaultOffsets[2] / 2;
      int startY = drawY + currentSprite.defaultOffsets[3] / 2;
      int targetX;
      int targetY;
      int supportDistance;
      // Targeted object
      if (targetIndex != -1) {
         Actor obj;
         targetX = (obj = RoadStage.sceneObjects[targetIndex]).screenX;
         targetY = obj.screenY;
         // The arm lifts less the further the target lies ahead.
         supportDistance = 320 * (obj.sprite.defaultOffsets[3] / 2) / 8 / GameData.max(1, obj.depth - distance >> 10);
      } else {
         // No target: reach toward the screen centre
         targetX = startX + (MainCanvas.screenWidth / 2 - startX) / 2;
         targetY = startY;
         supportDistance = 12;
      }
      // First joint, with jitter
      int supportX = (drawX + currentSprite.defaultOffsets[2] / 2)
            + (targetX - (drawX + currentSprite.defaultOffsets[2] / 2)) * 3 / 5 + jitterX
            + GameData.randomInt(5) - 2;
      int supportY = (drawY + currentSprite.defaultOffsets[3] / 2)
            + (targetY - supportDistance - (drawY + currentSprite.defaultOffsets[3] / 2)) * 3 / 5;
      // Second joint nearer the target, with separate jitter
      int endX = (drawX + currentSprite.defaultOffsets[2] / 2)
            + (targetX - (drawX + currentSprite.defaultOffsets[2] / 2)) * 4 / 5 + jitterY
            + GameData.randomInt(3) - 1;
      int endY = (drawY + currentSprite.defaultOffsets[3] / 2)
            + (targetY - supportDistance - (drawY + currentSprite.defaultOffsets[3] / 2)) * 4 / 5;
      // Dark outline
      g.setColor(0x555599);
      g.drawLine(startX - 2, startY, supportX - 2, supportY);
      g.drawLine(startX + 2, startY, supportX + 2, supportY);
      g.drawLine(supportX - 2, supportY, endX - 2, endY);
      g.drawLine(supportX + 2, supportY, endX + 2, endY);
      g.drawLine(endX - 1, endY, targetX - 1, targetY - supportDistance);
      g.drawLine(endX + 2, endY, targetX + 2, targetY - supportDistance);
      // Light blue outer arms
      g.setColor(0x9999ff);
      g.drawLine(startX - 1, startY, supportX - 1, supportY);
      g.drawLine(startX + 1, startY, supportX + 1, supportY);
      g.drawLine(supportX - 1, supportY, endX - 1, endY);
      g.drawLine(supportX + 1, supportY, endX + 1, endY);
      // White inner lines
      g.setColor(0xffffff);
      g.drawLine(startX, startY, supportX, supportY);
      g.drawLine(supportX, supportY, endX, endY);
      g.drawLine(endX, endY, targetX, targetY - supportDistance);
   }
   public static final byte[] holdTimes = { 10, 30, 5 };
   public static SpriteSheet currentSprite;
   public static SpriteSheet flySprite;
   public static SpriteSheet jumpSprite;
   public static SpriteSheet hitSprite;
   public static SpriteSheet starSprite;
   public static SpriteSheet smokeSprite;
   public static byte jumpType;
   public static int scrollSpeed;
   public static int turnSpeed;
   public static short hangFrames;
   public static int fallTimer;
   public static int shadowX;
   public static int shadowY;
   public static boolean boosting;
   public static boolean onSpecialTile;
   public static boolean showingHitMsg;
   public static short sparkTick;
   public static short sparkTimer;
   public static short[] starXs;
   public static short[] starYs;
   public static byte coinCount;
   public static int fallDistance;
   public static int lastTilt;
   public static int lastScrollPos;
   public static int targetHeight;
   public static int maxHeight;
   public static int pitFallSpeed;
   public static short landingTimer;
   public static int hitTimer;
   public static int speedCap;
   public static int currentTile;
   public static short trackIndex;
   public static int score;
   public static byte highscoreRank;
   public static byte collected;
   public static byte levelGoal;
   public static int frameIndex;
   public static boolean isHit;
   public static byte gemCount;
   public static byte crystalCount;
   public static boolean flying;
   public static short fuel;
   private static byte targetIndex;
   private static byte jitterX;
   private static byte jitterY;
   public static final int BOOST_LEVEL_CAP = 13032;
   public static final int BOOST_LEVEL     = 10240;
   public static final int DETECTION_RANGE    = 327680;
   public static final int DETECTION_HEIGHT   = 20480;
   public static final int DETECTION_WIDTH    = 50;
   public static final int LEVEL_SPEED_CAP = 11946;
   public static final int LEVEL_SPEED = 7168;
   public static final short KEY_JUMP = 256;
}
