/*
 * Runs a turn-based duel between the hero and one enemy on a 128 by 128 screen, and repeated
 * paint() calls drive all of it. load() sets enemy strength and the hero's damage, hit points and
 * magic from game.rankLevel and game.martialStat. It also swaps the game's screen images for
 * battle images and resets the state machine to the command menu. Each paint() first reads the key
 * flags held by game through handleKeys(), then checks both hit point totals, then draws the
 * current state and advances its animation counters one step. An attack, a skill or a used item
 * hands over to the enemy turn, which returns to the command menu; the victory and defeat screens
 * wait for select, which restores the game's images and sets game.screenState to 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
   /**
    * menuX and menuY are the top-left corner of the item and skill menu frames; states 10 and 11
    * set them to 40, 30 on every paint.
    */
   public int menuX;
   public int menuY;
   /**
    * Index 0 is drawn alone as the hero's name, index 1 prefixes both hit point readouts and index
    * 2 prefixes the magic readout.
    */
   public String[] statLabels = new String[]{"蜀子", "生命", "法术"};
   /**
    * Parallel to game.items: itemNames[i] is shown with the count game.items[i], and the item menu
    * and its key handling use indexes 0 to 3.
    */
   public String[] itemNames = new String[]{"太平要术", "紫锦囊", "青龙胆", "朱雀翼"};
   /**
    * The five battle images are loaded in load() and set to null again when select is pressed on
    * the victory or defeat screen. heroImage and soldierImage are strips whose frames are picked
    * by clipping to one frame's box and shifting the draw x left by whole frame widths.
    */
   public Image menuFrame;
   public Image selectImage;
   public Image skillImage;
   public Image soldierImage;
   public Image heroImage;
   public SanguoCanvas game;
   public String[] skillNames;
   /**
    * Battle state: 0 command menu, 1 plain attack, 2 skill attack, 3 victory, 4 enemy turn, 5
    * defeat, 10 item menu, 11 skill menu.
    */
   public byte state = 0;
   /**
    * Command cursor in a 2 by 2 grid, judged by its clip boxes: 6 top left (attack), 7 bottom left
    * (skill menu), 8 top right (item menu), 9 bottom right (straight to state 5). The arrow keys
    * only move it within the grid.
    */
   public byte cursor = 6;
   /**
    * In state 10 it is an index into game.items, not a row on screen; in states 11 and 2 it
    * indexes skillNames and picks which skill animation, damage and magic cost run.
    */
   public byte subIndex;
   // enemy x, y, attack, hit points
   public int[] enemyStats;
   /**
    * damages[0] is the plain attack; damages[1] to damages[4] belong to skill subIndex 0 to 3.
    */
   public int[] damages;
   public String unitName;
   /**
    * step counts animation paints from 0 to 7 and timer counts the 10 paints the damage number
    * stays up; both go back to 0 when an attack or enemy turn ends, so the next one starts fresh.
    */
   public byte step;
   public byte timer;
   /**
    * Hero hit points and magic. hp at or below 0 ends the battle in defeat, and items never raise
    * them above maxHp and maxMp.
    */
   public int hp;
   public int mp;
   public int maxHp;
   public int maxMp;
   /**
    * Shared idle-animation counter cycling 0 to 15. paintTroop and paintHero both advance it, so
    * in states that draw both it moves two steps per paint and the idle sprites swap frames every
    * 4 paints.
    */
   public byte frame;
   /**
    * Hero's top-left position, set to 0, 64 by load(); the enemy sits at enemyStats[0],
    * enemyStats[1] = 88, 64.
    */
   public short posX;
   public short posY;

   /**
    * Keeps only the reference; enemyStats, damages and the images do not exist until load() runs,
    * and paint() reads them.
    */
   public BattleScreen(SanguoCanvas game) {
      this.game = game;
   }

   /**
    * Prepares a fresh battle and must run before paint(), since it builds enemyStats, damages and
    * skillNames, which paint() and handleKeys() read.
    */
   public final void load(int enemyType) {
      // The game's screen images are dropped and System.gc() requested before the five battle
      // images load, so the two sets need not fit in memory together; handleKeys() loads the same
      // game images again when the battle ends.
      this.game.abilityImage = null;
      this.game.titleImage = null;
      this.game.rankImage = null;
      this.game.rankBadgeImage = null;
      this.game.dateImage = null;
      this.game.mapImage = null;
      if (this.game.eventImage != null) {
         this.game.eventImage = null;
      }

      if (this.game.portraitImage != null) {
         this.game.portraitImage = null;
      }

      System.gc();
      this.menuFrame = SanguoCanvas.loadImage("Fightmenu0");
      this.selectImage = SanguoCanvas.loadImage("Fightmenu1");
      this.skillImage = SanguoCanvas.loadImage("magic1");
      this.soldierImage = SanguoCanvas.loadImage("2");
      this.heroImage = SanguoCanvas.loadImage("hero");
      if (this.skillNames != null) {
         this.skillNames = null;
      }

      // skillNames gets rankLevel entries for rankLevel 1 to 4. State 11 indexes it, and its length
      // bounds subIndex there.
      if (this.game.rankLevel == 1) {
         this.skillNames = new String[1];
         this.skillNames[0] = "华劈";
      }

      if (this.game.rankLevel == 2) {
         this.skillNames = new String[2];
         this.skillNames[0] = "华劈";
         this.skillNames[1] = "雳斩";
      }

      if (this.game.rankLevel == 3) {
         this.skillNames = new String[3];
         this.skillNames[0] = "华劈";
         this.skillNames[1] = "雳斩";
         this.skillNames[2] = "玄麟";
      }

      if (this.game.rankLevel == 4) {
         this.skillNames = new String[4];
         this.skillNames[0] = "华劈";
         this.skillNames[1] = "雳斩";
         this.skillNames[2] = "玄麟";
         this.skillNames[3] = "无双";
      }

      // Damage grows with martialStat through shrinking divisors. With martialStat 45 and
      // rankLevel 2 the plain attack does 45 / 10 + 2 = 6 and the four skills do 11, 17, 24 and
      // 47.
      this.damages = new int[5];
      this.damages[0] = this.game.martialStat / 10 + this.game.rankLevel;
      this.damages[1] = this.game.martialStat / 5 + this.game.rankLevel;
      this.damages[2] = this.game.martialStat / 3 + this.game.rankLevel;
      this.damages[3] = this.game.martialStat / 2 + this.game.rankLevel;
      this.damages[4] = this.game.martialStat + this.game.rankLevel;
      // The hero starts at full strength: rankLevel 2 gives 42 hit points and 30 magic.
      this.maxHp = this.game.rankLevel * 6 + 30;
      this.hp = this.game.rankLevel * 6 + 30;
      this.maxMp = this.game.rankLevel * 5 + 20;
      this.mp = this.game.rankLevel * 5 + 20;
      this.enemyStats = new int[4];
      // Enemy attack enemyStats[2] and hit points enemyStats[3] scale with rankLevel; type 1 at
      // rankLevel 2 has attack 8 and 60 HP. Any other enemyType leaves both at 0 and unitName
      // unchanged, so the first paint() goes straight to victory.
      switch (enemyType) {
         case 0:
            this.unitName = "土匪";
            this.enemyStats[2] = 3 + this.game.rankLevel;
            this.enemyStats[3] = 20 + 10 * this.game.rankLevel;
            break;
         case 1:
            this.unitName = "兵卒";
            this.enemyStats[2] = 6 + this.game.rankLevel;
            this.enemyStats[3] = 40 + 10 * this.game.rankLevel;
            break;
         // Type 0 at rankLevel 2 has attack 5 and 40 HP; type 2 at the same level has attack 12
         // and 90 HP.
         case 2:
            this.unitName = "将军";
            this.enemyStats[2] = 10 + this.game.rankLevel;
            this.enemyStats[3] = 70 + 10 * this.game.rankLevel;
      }

      // Positions and counters are reset so a repeated load() also starts from the command menu
      // with the cursor on the top left.
      this.posX = 0;
      this.posY = 64;
      this.enemyStats[0] = 88;
      this.enemyStats[1] = 64;
      this.state = 0;
      this.cursor = 6;
      this.step = 0;
      this.timer = 0;
   }

   /**
    * Draws one frame and advances the battle by one tick. Nothing else drives the battle, so every
    * animation length below is counted in paint calls.
    */
   public final void paint(Graphics g) {
      g.setFont(SanguoCanvas.menuFont);
      g.setColor(0);
      // Clears the whole screen in black, then draws the enemy name and hit points on the right
      // and the hero name, hit points and magic on the left. Negative values are shown as 0.
      g.fillRect(0, 0, 128, 128);
      g.setColor(16777215);
      g.drawString(this.unitName, 90, 2, 20);
      g.drawString(this.statLabels[1] + (this.enemyStats[3] > 0 ? this.enemyStats[3] : 0), 90, 17, 20);
      g.drawString(this.statLabels[0], 5, 2, 20);
      g.drawString(this.statLabels[1] + (this.hp > 0 ? this.hp : 0), 5, 14, 20);
      g.drawString(this.statLabels[2] + (this.mp > 0 ? this.mp : 0), 5, 26, 20);
      // Input is handled before the end checks, so a state set by a key press this frame can still
      // be replaced by the checks below.
      this.handleKeys();
      // Checked on every paint, so the paint after an attack brings enemy hit points to 0 or below
      // jumps to victory and cuts short the 10-paint damage number. The hero check runs second, so
      // if both totals are at or below 0 the result is defeat.
      if (this.enemyStats[3] <= 0) {
         this.enemyStats[3] = 0;
         this.state = 3;
      }

      if (this.hp <= 0) {
         this.hp = 0;
         this.state = 5;
      }

      // States 0, 10 and 11 wait on input; 1, 2 and 4 run timed animations and move on by
      // themselves; 3 and 5 wait for select.
      switch (this.state) {
         case 0:
            // The four quadrants of the cursor grid are cut from selectImage with setClip. The
            // selected quadrant uses a shifted clip and source offset that differ from the others.
            // menuFrame is then drawn over the 58 by 57 area that holds them.
            this.paintTroop(g);
            this.paintHero(g);
            if (this.cursor == 6) {
               g.setClip(33, 31, 27, 28);
               g.drawImage(this.selectImage, 33, 31, 20);
            } else {
               g.setClip(37, 35, 27, 28);
               g.drawImage(this.selectImage, 37, 35, 20);
            }

            if (this.cursor == 7) {
               g.setClip(33, 65, 27, 28);
               g.drawImage(this.selectImage, 6, 65, 20);
            } else {
               g.setClip(37, 59, 27, 28);
               g.drawImage(this.selectImage, 10, 59, 20);
            }

            if (this.cursor == 8) {
               g.setClip(69, 31, 27, 28);
               g.drawImage(this.selectImage, 15, 31, 20);
            } else {
               g.setClip(64, 35, 27, 28);
               g.drawImage(this.selectImage, 10, 35, 20);
            }

            if (this.cursor == 9) {
               g.setClip(69, 65, 27, 28);
               g.drawImage(this.selectImage, -12, 65, 20);
            } else {
               g.setClip(64, 59, 27, 28);
               g.drawImage(this.selectImage, -17, 59, 20);
            }

            g.setClip(35, 33, 58, 57);
            g.drawImage(this.menuFrame, 35, 33, 20);
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which puts the soft key labels in
            // the bottom corners at y 127.
            g.drawString("确定", 1, 127, 36);
            g.drawString("返回", 127, 127, 40);
            break;
         case 1:
            // Steps 1 to 3 slide the hero 12 px per frame (clip x 12, 24, 36) using the third 45
            // px frame of heroImage (offset -90). Steps 4 to 6 show the fourth frame (offset -135)
            // at enemyStats[0] - 30, and draw the enemy only on steps 4 and 6 so it flickers. From
            // step 7 the timer runs for 10 frames.
            if (this.step < 7) {
               // The seventh paint raises step to 7 and still takes this branch, drawing the
               // strike frame without the enemy; the damage branch starts on the eighth paint. A
               // whole attack takes 7 + 10 + 1 = 18 paints.
               ++this.step;
               if (this.step < 4) {
                  this.paintTroop(g);
                  g.setClip(this.posX + this.step * 12, this.posY, 45, 45);
                  g.drawImage(this.heroImage, this.posX + this.step * 12 - 90, this.posY, 20);
               } else {
                  g.setClip(this.enemyStats[0] - 30, this.posY, 45, 45);
                  g.drawImage(this.heroImage, this.enemyStats[0] - 30 - 135, this.posY, 20);
                  switch (this.step) {
                     case 4:
                     case 6:
                        this.paintTroop(g);
                  }
               }
            } else {
               g.setClip(this.enemyStats[0] - 30, this.posY, 45, 45);
               g.drawImage(this.heroImage, this.enemyStats[0] - 30 - 135, this.posY, 20);
               this.paintTroop(g);
               if (this.timer < 10) {
                  ++this.timer;
                  // Damage is applied once, on the first timer paint. The number stays on screen
                  // for all 10 paints at enemyStats[0] + 10, enemyStats[1] - 10, that is 98, 54.
                  if (this.timer == 1) {
                     this.enemyStats[3] -= this.damages[0];
                  }

                  // The clip is widened to the full screen because the sprite clip left from above
                  // would hide the number.
                  g.setClip(0, 0, 128, 128);
                  g.setColor(16711680);
                  g.drawString("-" + this.damages[0], this.enemyStats[0] + 10, this.enemyStats[1] - 10, 20);
               } else {
                  // Resetting step and timer lets the enemy turn reuse the same counters from 0;
                  // subIndex is cleared as well.
                  this.step = 0;
                  this.timer = 0;
                  this.subIndex = 0;
                  this.state = 4;
               }
            }
            break;
         // Skill attack. The four cases repeat the plain attack animation and add skillImage over
         // the enemy from step 4. They differ only in the damages entry used (subIndex + 1), the
         // share of current magic spent and a one-pixel shift of the effect.
         case 2:
            switch (this.subIndex) {
               case 0:
                  if (this.step < 7) {
                     ++this.step;
                     if (this.step < 4) {
                        this.paintTroop(g);
                        g.setClip(this.posX + this.step * 12, this.posY, 45, 45);
                        g.drawImage(this.heroImage, this.posX + this.step * 12 - 90, this.posY, 20);
                     } else {
                        g.setClip(this.enemyStats[0] - 30, this.posY, 45, 45);
                        g.drawImage(this.heroImage, this.enemyStats[0] - 30 - 135, this.posY, 20);
                        switch (this.step) {
                           case 4:
                           case 6:
                              this.paintTroop(g);
                        }

                        g.setClip(83, 70, 45, 45);
                        // skillImage is drawn at 83, 70 on steps 4 to 7, after the hero strike
                        // frame, so it sits over the flickering enemy.
                        g.drawImage(this.skillImage, 83, 70, 20);
                     }
                  } else {
                     g.setClip(this.enemyStats[0] - 30, this.posY, 45, 45);
                     g.drawImage(this.heroImage, this.enemyStats[0] - 30 - 135, this.posY, 20);
                     this.paintTroop(g);
                     if (this.timer < 10) {
                        ++this.timer;
                        if (this.timer == 1) {
                           this.enemyStats[3] -= this.damages[1];
                           // The cost is a fifth of current magic by integer division: 30 magic
                           // costs 6 and leaves 24, and below 5 magic it costs nothing.
                           this.mp -= this.mp / 5;
                        }

                        g.setClip(0, 0, 128, 128);
                        g.setColor(16711680);
                        g.drawString("-" + this.damages[1], this.enemyStats[0] + 10, this.enemyStats[1] - 10, 20);
                     } else {
                        this.step = 0;
                        this.timer = 0;
                        this.subIndex = 0;
                        this.state = 4;
                     }
                  }
                  break;
               case 1:
                  if (this.step < 7) {
                     ++this.step;
                     if (this.step < 4) {
                        this.paintTroop(g);
                        g.setClip(this.posX + this.step * 12, this.posY, 45, 45);
                        g.drawImage(this.heroImage, this.posX + this.step * 12 - 90, this.posY, 20);
                     } else {
                        g.setClip(this.enemyStats[0] - 30, this.posY, 45, 45);
                        g.drawImage(this.heroImage, this.enemyStats[0] - 30 - 135, this.posY, 20);
                        switch (this.step) {
                           case 4:
                           case 6:
                              this.paintTroop(g);
                        }

                        g.setClip(83, 70, 45, 45);
                        g.drawImage(this.skillImage, 83, 70, 20);
                     }
                  } else {
                     g.setClip(this.enemyStats[0] - 30, this.posY, 45, 45);
                     g.drawImage(this.heroImage, this.enemyStats[0] - 30 - 135, this.posY, 20);
                     this.paintTroop(g);
                     if (this.timer < 10) {
                        ++this.timer;
                        if (this.timer == 1) {
                           this.enemyStats[3] -= this.damages[2];
                           // A quarter of current magic: 30 magic costs 7 and leaves 23.
                           this.mp -= this.mp / 4;
                        }

                        g.setClip(0, 0, 128, 128);
                        g.setColor(16711680);
                        g.drawString("-" + this.damages[2], this.enemyStats[0] + 10, this.enemyStats[1] - 10, 20);
                     } else {
                        this.step = 0;
                        this.timer = 0;
                        this.subIndex = 0;
                        this.state = 4;
                     }
                  }
                  break;
               case 2:
                  if (this.step < 7) {
                     ++this.step;
                     if (this.step < 4) {
                        this.paintTroop(g);
                        g.setClip(this.posX + this.step * 12, this.posY, 45, 45);
                        g.drawImage(this.heroImage, this.posX + this.step * 12 - 90, this.posY, 20);
                     } else {
                        g.setClip(this.enemyStats[0] - 30, this.posY, 45, 45);
                        g.drawImage(this.heroImage, this.enemyStats[0] - 30 - 135, this.posY, 20);
                        switch (this.step) {
                           case 4:
                           case 6:
                              this.paintTroop(g);
                        }

                        g.setClip(82, 70, 45, 45);
                        g.drawImage(this.skillImage, 82, 70, 20);
                     }
                  } else {
                     g.setClip(this.enemyStats[0] - 30, this.posY, 45, 45);
                     g.drawImage(this.heroImage, this.enemyStats[0] - 30 - 135, this.posY, 20);
                     this.paintTroop(g);
                     if (this.timer < 10) {
                        ++this.timer;
                        if (this.timer == 1) {
                           this.enemyStats[3] -= this.damages[3];
                           // A third of current magic: 30 costs 10 and leaves 20.
                           this.mp -= this.mp / 3;
                        }

                        g.setClip(0, 0, 128, 128);
                        g.setColor(16711680);
                        g.drawString("-" + this.damages[3], this.enemyStats[0] + 10, this.enemyStats[1] - 10, 20);
                     } else {
                        this.step = 0;
                        this.timer = 0;
                        this.subIndex = 0;
                        this.state = 4;
                     }
                  }
                  break;
               case 3:
                  if (this.step < 7) {
                     ++this.step;
                     if (this.step < 4) {
                        this.paintTroop(g);
                        g.setClip(this.posX + this.step * 12, this.posY, 45, 45);
                        g.drawImage(this.heroImage, this.posX + this.step * 12 - 90, this.posY, 20);
                     } else {
                        g.setClip(this.enemyStats[0] - 30, this.posY, 45, 45);
                        g.drawImage(this.heroImage, this.enemyStats[0] - 30 - 135, this.posY, 20);
                        switch (this.step) {
                           case 4:
                           case 6:
                              this.paintTroop(g);
                        }

                        g.setClip(82, 70, 45, 45);
                        g.drawImage(this.skillImage, 82, 70, 20);
                     }
                  } else {
                     g.setClip(this.enemyStats[0] - 30, this.posY, 45, 45);
                     g.drawImage(this.heroImage, this.enemyStats[0] - 30 - 135, this.posY, 20);
                     this.paintTroop(g);
                     if (this.timer < 10) {
                        ++this.timer;
                        if (this.timer == 1) {
                           this.enemyStats[3] -= this.damages[4];
                           // Half of current magic: 30 costs 15 and leaves 15.
                           this.mp -= this.mp / 2;
                        }

                        g.setClip(0, 0, 128, 128);
                        g.setColor(16711680);
                        g.drawString("-" + this.damages[4], this.enemyStats[0] + 10, this.enemyStats[1] - 10, 20);
                     } else {
                        this.step = 0;
                        this.timer = 0;
                        this.subIndex = 0;
                        this.state = 4;
                     }
                  }
            }
            break;
         case 3:
            // Victory screen, redrawn every paint until select is pressed. Each 9-character line
            // is centred: with cjkCharWidth 12 the x is (128 - 108) / 2 = 10.
            this.game.drawFrame(g, 0, 0, 128, 128);
            g.setClip(0, 0, 128, 128);
            g.setColor(16777215);
            if (this.game.taskProgress < 100) {
               g.drawString("战斗胜利了，蜀子成", (128 - SanguoCanvas.cjkCharWidth * 9) / 2, 53, 20);
               g.drawString("功的剿灭了部分敌军", (128 - SanguoCanvas.cjkCharWidth * 9) / 2, 68, 20);
            } else {
               // At 100 or more, progress is capped at 100, game.taskIdle is set and a third line
               // is added. These assignments repeat on every paint but change nothing after the
               // first.
               this.game.taskProgress = 100;
               this.game.taskIdle = true;
               g.drawString("战斗胜利了，蜀子成", (128 - SanguoCanvas.cjkCharWidth * 9) / 2, 53, 20);
               g.drawString("功的剿灭了全部敌军", (128 - SanguoCanvas.cjkCharWidth * 9) / 2, 68, 20);
               g.drawString("可以去王宫交任务了", (128 - SanguoCanvas.cjkCharWidth * 9) / 2, 81, 20);
            }

            g.drawString("确定", 1, 127, 36);
            break;
         case 4:
            // The enemy turn mirrors the attack. The soldier slides 10 px per step from
            // enemyStats[0] (78, 68, 58) using the third 32 px frame of soldierImage (offset -64), then strikes
            // from posX + 30 with the fourth frame (offset -96).
            if (this.step < 7) {
               // Together with the comment above: the steps and the 18-paint length match the hero
               // attack, and paintHero on steps 4 and 6 makes the hero flicker under the strike.
               ++this.step;
               if (this.step < 4) {
                  this.paintHero(g);
                  g.setClip(this.enemyStats[0] - this.step * 10, this.posY, 32, 45);
                  g.drawImage(this.soldierImage, this.enemyStats[0] - this.step * 10 - 64, this.posY, 20);
               } else {
                  g.setClip(this.posX + 30, this.posY, 32, 45);
                  g.drawImage(this.soldierImage, this.posX + 30 - 96, this.posY, 20);
                  switch (this.step) {
                     case 4:
                     case 6:
                        this.paintHero(g);
                  }
               }
            } else {
               g.setClip(this.posX + 30, this.posY, 32, 45);
               g.drawImage(this.soldierImage, this.posX + 30 - 96, this.posY, 20);
               this.paintHero(g);
               if (this.timer < 10) {
                  ++this.timer;
                  // enemyStats[2] is taken from hp once, on the first timer frame.
                  if (this.timer == 1) {
                     this.hp -= this.enemyStats[2];
                  }

                  g.setClip(0, 0, 128, 128);
                  g.setColor(16711680);
                  // The number appears at posX + 10, posY - 10, that is 10, 54, above the hero.
                  g.drawString("-" + this.enemyStats[2], this.posX + 10, this.posY - 10, 20);
               } else {
                  // The enemy turn always ends in the command menu with the cursor back on the top
                  // left.
                  this.step = 0;
                  this.timer = 0;
                  this.cursor = 6;
                  this.state = 0;
               }
            }
            break;
         case 5:
            this.game.drawFrame(g, 0, 0, 128, 128);
            g.setClip(0, 0, 128, 128);
            g.setColor(16777215);
            g.drawString("战斗失败，蜀子狼狈", (128 - SanguoCanvas.cjkCharWidth * 9) / 2, 53, 20);
            g.drawString("逃离战场，功勋降低", (128 - SanguoCanvas.cjkCharWidth * 9) / 2, 68, 20);
            g.drawString("1点", (128 - SanguoCanvas.cjkCharWidth * 9) / 2, 81, 20);
            g.drawString("确定", 1, 127, 36);
            break;
         case 10:
            // Item menu. Only items with a count above 0 get a row, so rows close up and subIndex,
            // an item index, can differ from the highlighted row number. Example: with items {0,
            // 2, 0, 1}, items 1 and 3 are listed on rows 0 and 1.
            this.paintTroop(g);
            this.paintHero(g);
            this.menuX = 40;
            this.menuY = 30;
            int rowOffset = 0;
            // The frame is sized for four rows of five characters, however many items are shown.
            this.game.drawFrame(g, this.menuX, this.menuY, SanguoCanvas.cjkCharWidth * 5 + 8, 4 * SanguoCanvas.fontHeight + 8);
            g.setClip(0, 0, 128, 128);

            // itemNames is read with the same index, so game.items must not be longer than
            // itemNames.
            for(int itemIndex = 0; itemIndex < this.game.items.length; ++itemIndex) {
               if (this.game.items[itemIndex] > 0) {
                  g.setColor(16777215);
                  g.setClip(0, 0, 128, 128);
                  if (this.subIndex == itemIndex) {
                     g.setColor(16711680);
                  }

                  g.drawString(this.itemNames[itemIndex] + this.game.items[itemIndex], this.menuX + 4, this.menuY + 4 + rowOffset, 20);
                  g.setColor(16777215);
                  rowOffset += SanguoCanvas.fontHeight;
               }
            }

            // The hint box under the frame describes only the highlighted item, and only while
            // that item is in stock.
            if (this.game.items[0] > 0 && this.subIndex == 0) {
               this.game.drawFrame(g, (128 - SanguoCanvas.cjkCharWidth * 9) / 2 - 4, this.menuY + 10 + 4 * SanguoCanvas.fontHeight, SanguoCanvas.cjkCharWidth * 9 + 8, SanguoCanvas.fontHeight + 8);
               g.setColor(16777215);
               g.setClip(0, 0, 128, 128);
               g.drawString("使用可恢复40%生命", (128 - SanguoCanvas.cjkCharWidth * 9) / 2, this.menuY + 14 + 4 * SanguoCanvas.fontHeight, 20);
            }

            if (this.game.items[1] > 0 && this.subIndex == 1) {
               this.game.drawFrame(g, (128 - SanguoCanvas.cjkCharWidth * 9) / 2 - 4, this.menuY + 10 + 4 * SanguoCanvas.fontHeight, SanguoCanvas.cjkCharWidth * 9 + 8, SanguoCanvas.fontHeight + 8);
               g.setColor(16777215);
               g.setClip(0, 0, 128, 128);
               g.drawString("使用可恢复40%法术", (128 - SanguoCanvas.cjkCharWidth * 9) / 2, this.menuY + 14 + 4 * SanguoCanvas.fontHeight, 20);
            }

            if (this.game.items[2] > 0 && this.subIndex == 2) {
               this.game.drawFrame(g, (128 - SanguoCanvas.cjkCharWidth * 9) / 2 - 4, this.menuY + 10 + 4 * SanguoCanvas.fontHeight, SanguoCanvas.cjkCharWidth * 9 + 8, SanguoCanvas.fontHeight + 8);
               g.setColor(16777215);
               g.setClip(0, 0, 128, 128);
               g.drawString("使用可恢复100%生命", (128 - SanguoCanvas.cjkCharWidth * 9) / 2, this.menuY + 14 + 4 * SanguoCanvas.fontHeight, 20);
            }

            if (this.game.items[3] > 0 && this.subIndex == 3) {
               this.game.drawFrame(g, (128 - SanguoCanvas.cjkCharWidth * 9) / 2 - 4, this.menuY + 10 + 4 * SanguoCanvas.fontHeight, SanguoCanvas.cjkCharWidth * 9 + 8, SanguoCanvas.fontHeight + 8);
               g.setColor(16777215);
               g.setClip(0, 0, 128, 128);
               g.drawString("使用可恢复100%法术", (128 - SanguoCanvas.cjkCharWidth * 9) / 2, this.menuY + 14 + 4 * SanguoCanvas.fontHeight, 20);
            }

            g.setColor(16777215);
            // The clip is limited to the bottom 20 pixels, where the soft key labels go.
            g.setClip(0, 108, 128, 20);
            g.drawString("确定", 1, 127, 36);
            g.drawString("返回", 127, 127, 40);
            break;
         case 11:
            this.paintTroop(g);
            this.paintHero(g);
            this.menuX = 40;
            this.menuY = 30;

            // The frame is sized for rankLevel rows, matching the length of skillNames.
            for(int level = 1; level < 5; ++level) {
               if (this.game.rankLevel == level) {
                  this.game.drawFrame(g, this.menuX, this.menuY, SanguoCanvas.cjkCharWidth * 2 + 8, SanguoCanvas.fontHeight * level + 8);
               }
            }

            g.setColor(16777215);
            g.setClip(0, 0, 128, 128);

            // Each name turns red when its index equals subIndex, which handleKeys keeps within 0
            // to skillNames.length - 1.
            for(int index = 0; index < this.skillNames.length; ++index) {
               if (this.subIndex == index) {
                  g.setColor(16711680);
               }

               g.drawString(this.skillNames[index], this.menuX + 4, this.menuY + 4 + index * SanguoCanvas.fontHeight, 20);
               g.setColor(16777215);
            }

            g.drawString("确定", 1, 127, 36);
            g.drawString("返回", 127, 127, 40);
      }

   }

   /**
    * Draws the enemy idle sprite at enemyStats[0], enemyStats[1] and advances the shared frame
    * counter, but only while enemy hit points are above 0. With none left, neither happens. Frames
    * 0 to 7 show the strip's first 32 px frame, and 8 to 15 show the second (offset -32).
    */
   private void paintTroop(Graphics g) {
      if (this.enemyStats[3] > 0) {
         if (this.frame < 15) {
            ++this.frame;
         } else {
            this.frame = 0;
         }

         g.setClip(this.enemyStats[0], this.enemyStats[1], 32, 45);
         if (this.frame < 8) {
            g.drawImage(this.soldierImage, this.enemyStats[0], this.enemyStats[1], 20);
         } else {
            g.drawImage(this.soldierImage, this.enemyStats[0] - 32, this.enemyStats[1], 20);
         }
      }

   }

   /**
    * Draws the hero idle sprite in a 45 by 45 clip at posX, posY and always advances frame. Values
    * below 8 show the first frame, and the others show the second (offset -45).
    */
   private void paintHero(Graphics g) {
      g.setClip(this.posX, this.posY, 45, 45);
      if (this.frame < 15) {
         ++this.frame;
      } else {
         this.frame = 0;
      }

      if (this.frame < 8) {
         g.drawImage(this.heroImage, this.posX, this.posY, 20);
      } else {
         g.drawImage(this.heroImage, this.posX - 45, this.posY, 20);
      }

   }

   /**
    * Applies at most one action for each key flag held by game. The arrow and select flags are set
    * to false when read, so each press acts on one paint only until game sets the flag again.
    */
   private void handleKeys() {
      if (this.game.upHeld) {
         this.game.upHeld = false;
         switch (this.state) {
            // Up moves from the bottom row to the top row of the cursor grid; on the top row it
            // does nothing.
            case 0:
               switch (this.cursor) {
                  case 7:
                     this.cursor = 6;
                     break;
                  case 9:
                     this.cursor = 8;
                     break;
                  default:
                     break;
               }
               break;
            case 10:
               // Up steps to the previous item in stock and wraps from 0 to 3. From item 0 it
               // tries 3, 2, 1; from 1 it tries 0, 3, 2; and so on. Each break leaves the switch,
               // so only one move happens, and if no other item is in stock subIndex stays.
               if (this.subIndex == 0) {
                  if (this.game.items[3] > 0) {
                     this.subIndex = 3;
                     break;
                  }

                  if (this.game.items[2] > 0) {
                     this.subIndex = 2;
                     break;
                  }

                  if (this.game.items[1] > 0) {
                     this.subIndex = 1;
                     break;
                  }
               }

               if (this.subIndex == 1) {
                  if (this.game.items[0] > 0) {
                     this.subIndex = 0;
                     break;
                  }

                  if (this.game.items[3] > 0) {
                     this.subIndex = 3;
                     break;
                  }

                  if (this.game.items[2] > 0) {
                     this.subIndex = 2;
                     break;
                  }
               }

               if (this.subIndex == 2) {
                  if (this.game.items[1] > 0) {
                     this.subIndex = 1;
                     break;
                  }

                  if (this.game.items[0] > 0) {
                     this.subIndex = 0;
                     break;
                  }

                  if (this.game.items[3] > 0) {
                     this.subIndex = 3;
                     break;
                  }
               }

               if (this.subIndex == 3) {
                  if (this.game.items[2] > 0) {
                     this.subIndex = 2;
                     break;
                  }

                  if (this.game.items[1] > 0) {
                     this.subIndex = 1;
                     break;
                  }

                  if (this.game.items[0] > 0) {
                     this.subIndex = 0;
                     break;
                  }
               }
               break;
            case 11:
               // subIndex is a byte, so stepping below 0 wraps to the last skill: with 3 skills,
               // up from 0 gives 2.
               --this.subIndex;
               if (this.subIndex < 0) {
                  this.subIndex = (byte)(this.skillNames.length - 1);
               }
         }
      }

      if (this.game.downHeld) {
         this.game.downHeld = false;
         switch (this.state) {
            case 0:
               switch (this.cursor) {
                  case 6:
                     this.cursor = 7;
                     break;
                  case 8:
                     this.cursor = 9;
                  default:
                     break;
               }
               break;
            case 10:
               // Down steps to the next item in stock, wrapping from 3 to 0, with the same
               // single-move rule as up: from 2 it tries 3, 0, 1.
               if (this.subIndex == 0) {
                  if (this.game.items[1] > 0) {
                     this.subIndex = 1;
                     break;
                  }

                  if (this.game.items[2] > 0) {
                     this.subIndex = 2;
                     break;
                  }

                  if (this.game.items[3] > 0) {
                     this.subIndex = 3;
                     break;
                  }
               }

               if (this.subIndex == 1) {
                  if (this.game.items[2] > 0) {
                     this.subIndex = 2;
                     break;
                  }

                  if (this.game.items[3] > 0) {
                     this.subIndex = 3;
                     break;
                  }

                  if (this.game.items[0] > 0) {
                     this.subIndex = 0;
                     break;
                  }
               }

               if (this.subIndex == 2) {
                  if (this.game.items[3] > 0) {
                     this.subIndex = 3;
                     break;
                  }

                  if (this.game.items[0] > 0) {
                     this.subIndex = 0;
                     break;
                  }

                  if (this.game.items[1] > 0) {
                     this.subIndex = 1;
                     break;
                  }
               }

               if (this.subIndex == 3) {
                  if (this.game.items[0] > 0) {
                     this.subIndex = 0;
                     break;
                  }

                  if (this.game.items[1] > 0) {
                     this.subIndex = 1;
                     break;
                  }

                  if (this.game.items[2] > 0) {
                     this.subIndex = 2;
                     break;
                  }
               }
               break;
            case 11:
               // Down past the last skill returns to 0, so the skill menu wraps both ways.
               ++this.subIndex;
               if (this.subIndex == this.skillNames.length) {
                  this.subIndex = 0;
               }
         }
      }

      // Left and right act only in state 0, moving between the two columns of the cursor grid.
      if (this.game.leftHeld) {
         this.game.leftHeld = false;
         switch (this.state) {
            case 0:
               switch (this.cursor) {
                  case 8:
                     this.cursor = 6;
                     break;
                  case 9:
                     this.cursor = 7;
                  default:
                     break;
               }
         }
      }

      if (this.game.rightHeld) {
         this.game.rightHeld = false;
         switch (this.state) {
            case 0:
               switch (this.cursor) {
                  case 6:
                     this.cursor = 8;
                     break;
                  case 7:
                     this.cursor = 9;
                  default:
                     break;
               }
         }
      }

      // The right soft key leaves either submenu for the command menu without using anything or
      // spending the turn.
      if (this.game.rightSoftPressed) {
         switch (this.state) {
            case 10:
            case 11:
               this.state = 0;
         }
      }

      if (this.game.selectPressed) {
         this.game.selectPressed = false;
         switch (this.state) {
            case 0:
               switch (this.cursor) {
                  // Attack starts the plain attack at step 0; the skill menu opens on its first
                  // skill.
                  case 6:
                     this.state = 1;
                     this.step = 0;
                     return;
                  case 7:
                     this.state = 11;
                     this.subIndex = 0;
                     return;
                  case 8:
                     // The item menu opens on the lowest-indexed item in stock. With none in stock
                     // it opens empty and subIndex keeps its old value.
                     this.state = 10;
                     if (this.game.items[0] > 0) {
                        this.subIndex = 0;
                        return;
                     }

                     if (this.game.items[1] > 0) {
                        this.subIndex = 1;
                        return;
                     }

                     if (this.game.items[2] > 0) {
                        this.subIndex = 2;
                        return;
                     }

                     if (this.game.items[3] > 0) {
                        this.subIndex = 3;
                        return;
                     }
                     return;
                  case 9:
                     // The bottom-right command goes straight to the defeat screen, with the same
                     // penalties as losing all hit points.
                     this.state = 5;
                     return;
                  default:
                     return;
               }
            case 3:
               // The battle images and skillNames are released before the images held by game are
               // reloaded, so both sets are not held at once.
               this.menuFrame = null;
               this.selectImage = null;

               for(int i = 0; i < 6; ++i) {
                  this.skillImage = null;
               }

               this.skillImage = null;
               this.soldierImage = null;
               this.heroImage = null;
               this.skillNames = null;
               System.gc();
               this.game.abilityImage = SanguoCanvas.loadImage("ability");
               this.game.titleImage = SanguoCanvas.loadImage("guanwei");
               this.game.rankImage = SanguoCanvas.loadImage("junxian");
               this.game.rankBadgeImage = SanguoCanvas.loadImage("junxian2");
               this.game.dateImage = SanguoCanvas.loadImage("date");
               this.game.mapImage = SanguoCanvas.loadImage("market");
               // Victory changes neither meritScore nor taskProgress here; only the paint of state
               // 3 touches taskProgress.
               this.game.screenState = 2;
               break;
            // Defeat costs one merit point and martialStat / 10 + 1 task progress, each floored at
            // 0.
            case 5:
               this.menuFrame = null;
               this.selectImage = null;
               this.skillImage = null;
               this.skillImage = null;
               this.soldierImage = null;
               this.heroImage = null;
               this.skillNames = null;
               System.gc();
               this.game.abilityImage = SanguoCanvas.loadImage("ability");
               this.game.titleImage = SanguoCanvas.loadImage("guanwei");
               this.game.rankImage = SanguoCanvas.loadImage("junxian");
               this.game.rankBadgeImage = SanguoCanvas.loadImage("junxian2");
               this.game.dateImage = SanguoCanvas.loadImage("date");
               // A meritScore of 1 or less becomes 0, so a negative value is also reset to 0.
               if (this.game.meritScore > 1) {
                  --this.game.meritScore;
               } else {
                  this.game.meritScore = 0;
               }

               // With martialStat 45 the loss is 5: progress 30 drops to 25, progress 5 passes the
               // test and drops to exactly 0, and progress 4 or less goes straight to 0.
               if (this.game.taskProgress > this.game.martialStat / 10) {
                  this.game.taskProgress -= this.game.martialStat / 10 + 1;
               } else {
                  this.game.taskProgress = 0;
               }

               this.game.mapImage = SanguoCanvas.loadImage("market");
               this.game.screenState = 2;
               break;
            case 10:
               // The cursor returns to the top left whether or not an item is used. Using an item
               // spends the turn and hands over to the enemy (state 4); picking an item with none
               // left returns to the menu without a turn.
               this.cursor = 6;
               switch (this.subIndex) {
                  case 0:
                     if (this.game.items[0] > 0) {
                        // Restores 40% of maxHp, capped at maxHp. With maxHp 42 it adds 42 * 2 / 5
                        // = 16, so hp of 26 or less gains 16 and higher hp becomes 42.
                        if (this.hp <= this.maxHp - this.maxHp * 2 / 5) {
                           this.hp += this.maxHp * 2 / 5;
                        } else {
                           this.hp = this.maxHp;
                        }

                        --this.game.items[0];
                        this.state = 4;
                        return;
                     }

                     this.state = 0;
                     return;
                  case 1:
                     if (this.game.items[1] > 0) {
                        // The same 40% rule for magic: maxMp 30 adds 12, so mp up to 18 gains 12
                        // and anything above becomes 30.
                        if (this.mp <= this.maxMp - this.maxMp * 2 / 5) {
                           this.mp += this.maxMp * 2 / 5;
                        } else {
                           this.mp = this.maxMp;
                        }

                        --this.game.items[1];
                        this.state = 4;
                        return;
                     }

                     this.state = 0;
                     return;
                  case 2:
                     if (this.game.items[2] > 0) {
                        // Items 2 and 3 refill hit points or magic to the maximum, whatever the
                        // current value.
                        this.hp = this.maxHp;
                        --this.game.items[2];
                        this.state = 4;
                        return;
                     }

                     this.state = 0;
                     return;
                  case 3:
                     if (this.game.items[3] > 0) {
                        this.mp = this.maxMp;
                        --this.game.items[3];
                        this.state = 4;
                        return;
                     }

                     this.state = 0;
                  default:
                     return;
               }
            case 11:
               // Starts the skill animation for the highlighted subIndex from step 0; subIndex is
               // kept so state 2 knows which skill to run.
               this.state = 2;
               this.step = 0;
         }
      }

   }
}
