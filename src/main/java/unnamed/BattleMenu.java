/*
 * Runs a battle: loadBattle swaps the canvas's map images for battle sprites and derives hero HP,
 * MP and damage and the enemy's stats from the canvas's rank and strength, and paint, called once
 * per frame, reads keys, checks for a win or loss and draws the current state. A byte state drives
 * the flow: the command grid (0) leads to an attack (1), the skill list (11) then a skill (2), or
 * the item list (10). Attacks, skills and used items hand over to the enemy turn (4), which
 * returns to the grid. Victory (3) or defeat (5) waits for select, which releases battle images,
 * reloads map images and sets screenState 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import src.gameMidlet;

public final class BattleMenu {

    /**
     * Shared game state lives here: rank, strength, items, merit and taskProgress are read or
     * changed by the battle, and handleKeys clears each direction and select flag right after
     * reading it so one set flag acts only once.
     */
    public GameCanvas canvas;               // Game canvas reference
    public String[] statLabels = {"蜀子", "生命", "法术"};  // Stat labels

    // ---- Game state ----
    public byte state = 0;                  // Battle state: 0=menu, 1=attack, 2=magic, 3=win, 4=enemy turn, 5=lose, 10=items, 11=select skill
    public byte menuCursor = 6;             // Main battle menu cursor (6=attack, 7=magic, 8=item, 9=flee)
    /**
     * Holds the item index 0–3 in state 10 and the skill index in states 11 and 2 (skill k uses
     * damages[k+1] and magicImages[k]); it is reset to 0 when an attack or skill resolves.
     */
    public byte subCursor = 0;              // Sub-menu cursor
    /**
     * Counts the approach frames of an attack or enemy turn: after the increment, 1–3 are movement
     * and 4–7 the strike pose, and once it holds 7 the next paint moves on to the hitFrame phase.
     */
    public byte animFrame = 0;              // Animation frame counter
    /**
     * Counts 1–10 once animFrame reaches 7; damage is applied only when it becomes 1, the number
     * stays up for ten paints, and the eleventh paint resets both counters and changes state.
     */
    public byte hitFrame = 0;               // Damage display frame counter
    /**
     * Cycles 0–15 and is advanced by both drawEnemy and drawHero, so a paint that draws both moves
     * it two steps and the idle frames swap about twice as fast as in a paint that draws only one.
     */
    public byte blinkTick = 0;              // Idle animation timer

    // ---- Images ----
    public Image menuFrame;                 // Battle menu background frame
    public Image menuIcons;                 // Menu command icons
    public Image[] magicImages;             // Magic effect images (6 total)
    public Image backgroundImage;           // Battle background image
    public Image enemyImage;                // Enemy sprite
    /**
     * A strip of 90‑px‑wide frames selected by clipping: offsets 0 and −90 are the idle pair, −180
     * the lunge and −270 the slash.
     */
    public Image heroImage;                 // Hero battle sprite

    // ---- Battle data ----
    public int maxHp;                       // Max hero HP
    public int hp;                          // Current hero HP
    public int maxMp;                       // Max hero MP
    public int mp;                          // Current hero MP
    public String enemyName;                // Enemy name
    public String[] itemNames = {"太平要术", "紫锦囊", "青龙胆", "朱雀翼"};  // Item names
    /**
     * Its length equals the rank, which bounds subCursor in state 11 and so limits which damages
     * and magicImages entries a cast can reach.
     */
    public String[] skillNames;             // Skill names available at the current rank

    public int[] enemyStats;                // [0]=enemy X, [1]=enemy Y, [2]=enemy ATK, [3]=enemy HP
    /**
     * Index 0 is the plain attack and 1–4 the skills; the values stay fixed for the whole battle
     * once loadBattle computes them.
     */
    public int[] damages;                   // Damage values for attack + each skill
    public short heroX;                     // Hero X position
    public short heroY;                     // Hero Y position

    // ---- Popup positioning ----
    public int boxX;                        // Popup box X position
    public int boxY;                        // Popup box Y position

    // ===== Constructor =====
    public BattleMenu(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    // ===== Load battle data =====
    // Enemy type: 0=bandit, 1=soldier, 2=general
    public final void loadBattle(int enemyType) {
        // Release non-battle resources to free memory
        canvas.abilityImage = null;
        canvas.rankBanner = null;
        canvas.rankImage = null;
        canvas.dateImage = null;
        canvas.mapBackground = null;
        canvas.talkPanel = null;
        canvas.endingImage = null;
        canvas.pageBackground = null;
        if (canvas.effectImage != null) {
            canvas.effectImage = null;
        }
        if (canvas.portrait != null) {
            canvas.portrait = null;
        }
        // Requested after dropping the map images and before loading the battle ones, so both sets
        // are not held at the same time; the exit paths in handleKeys follow the same order the
        // other way round.
        System.gc();

        // Load battle images
        menuFrame = GameCanvas.loadImage("Fightmenu0");
        menuIcons = GameCanvas.loadImage("Fightmenu1");
        // Entries 0–3 belong to skills 1–4, entry 4 is the ranged enemy's projectile and entry 5
        // the impact shown over the hero.
        magicImages = new Image[6];
        for (int i = 0; i < 6; i++) {
            magicImages[i] = GameCanvas.loadImage("magic" + i);
        }
        // The enemy sprite resource is named by the type number itself, so types 0, 1 and 2 load
        // images "0", "1" and "2".
        enemyImage = GameCanvas.loadImage(String.valueOf(enemyType));
        heroImage = GameCanvas.loadImage("hero");

        // Set up available skill names based on rank
        if (skillNames != null) {
            skillNames = null;
        }
        // skillNames grows with rank: rank n gets the first n skills. Any other rank leaves it
        // null.
        if (canvas.rank == 1) {
            skillNames = new String[1];
            skillNames[0] = "华劈";
        }
        if (canvas.rank == 2) {
            skillNames = new String[2];
            skillNames[0] = "华劈";
            skillNames[1] = "雳斩";
        }
        if (canvas.rank == 3) {
            skillNames = new String[3];
            skillNames[0] = "华劈";
            skillNames[1] = "雳斩";
            skillNames[2] = "玄麟";
        }
        if (canvas.rank == 4) {
            skillNames = new String[4];
            skillNames[0] = "华劈";
            skillNames[1] = "雳斩";
            skillNames[2] = "玄麟";
            skillNames[3] = "无双";
        }

        // Calculate damage values: normal attack and 4 skills
        damages = new int[5];
        // Integer division floors each ratio: with strength 50 and rank 2 the five values are 7,
        // 12, 18, 27 and 52.
        damages[0] = canvas.strength / 10 + canvas.rank;  // Normal attack: strength/10 + rank
        damages[1] = canvas.strength / 5 + canvas.rank;   // Skill 1: /5
        damages[2] = canvas.strength / 3 + canvas.rank;   // Skill 2: /3
        damages[3] = canvas.strength / 2 + canvas.rank;   // Skill 3: /2
        damages[4] = canvas.strength + canvas.rank;       // Skill 4: full strength

        // Set HP and MP based on rank
        maxHp = canvas.rank * 6 + 30;
        // HP and MP start full; rank 2 gives 42 HP and 30 MP, and item healing later caps at these
        // maxima.
        hp = canvas.rank * 6 + 30;
        maxMp = canvas.rank * 5 + 20;
        mp = canvas.rank * 5 + 20;

        // Configure enemy stats and image based on type
        enemyStats = new int[4];
        // Only types 0–2 are handled; each sets name, attack, HP and background, so at rank 2 a
        // bandit hits for 5 with 40 HP and a general hits for 12 with 90 HP.
        switch (enemyType) {
            case 0:  // Bandit
                enemyName = "土匪";
                enemyStats[2] = 3 + canvas.rank;             // Enemy attack power
                enemyStats[3] = 20 + 10 * canvas.rank;       // Enemy HP
                backgroundImage = GameCanvas.loadImage("b3");
                break;
            case 1:  // Soldier
                enemyName = "兵卒";
                enemyStats[2] = 6 + canvas.rank;
                enemyStats[3] = 40 + 10 * canvas.rank;
                backgroundImage = GameCanvas.loadImage("b3");
                break;
            case 2:  // General
                enemyName = "将军";
                enemyStats[2] = 10 + canvas.rank;
                enemyStats[3] = 70 + 10 * canvas.rank;
                backgroundImage = GameCanvas.loadImage("b2");
                break;
        }

        // Initialize positions
        heroX = 0;
        // The hero's 90×86 frame sits at the left edge and the enemy's 64×86 frame at x 112, both
        // on the same row, so every attack animation moves along one horizontal line.
        heroY = 102;
        enemyStats[0] = 112;  // Enemy X position
        enemyStats[1] = 102;  // Enemy Y position

        // Reset battle state
        state = 0;
        // Resetting the counters matters because a battle that ended on a lethal hit leaves
        // animFrame at 7 and hitFrame at 1, since the result screen takes over before the reset
        // branch runs.
        menuCursor = 6;
        hitFrame = 0;
        animFrame = 0;
    }

    // ===== Paint entire battle screen =====
    public final void paint(Graphics g) {
        g.setFont(GameCanvas.font);
        g.setColor(16776960);  // Yellow text
        g.setClip(0, 0, 176, 204);
        // The whole 176×204 screen is filled yellow before the background is drawn with its
        // top-left corner at the origin (anchor 20 is TOP|LEFT), so any area the background does
        // not cover stays yellow.
        g.fillRect(0, 0, 176, 204);
        g.drawImage(backgroundImage, 0, 0, 20);

        // Draw enemy name and HP (top-right)
        g.setColor(16776960);
        g.drawString(enemyName, 90, 5, 20);
        // Negative HP is shown as 0; the stored value is clamped only later in this paint, after
        // handleKeys, so the labels show the value left by the previous frame.
        g.drawString(statLabels[1] + (enemyStats[3] > 0 ? enemyStats[3] : 0), 90, 25, 20);

        // Draw hero name, HP and MP (top-left)
        g.drawString(statLabels[0], 5, 2, 20);
        // Hero labels use the same zero floor, and HP and MP are shown without their maxima.
        g.drawString(statLabels[1] + (hp > 0 ? hp : 0), 5, 20, 20);
        g.drawString(statLabels[2] + (mp > 0 ? mp : 0), 5, 38, 20);

        // Process player input
        handleKeys();

        // ===== State machine: check for win/lose conditions =====
        if (enemyStats[3] <= 0) {
            // Win and loss are checked every frame after input, so a lethal blow shows its damage
            // number for one frame and the next paint switches straight to the result screen.
            enemyStats[3] = 0;
            state = 3;  // Enemy defeated -> win
        }
        // Checked after the win test, so if both sides are at zero the defeat screen is the one
        // shown.
        if (hp <= 0) {
            hp = 0;
            state = 5;  // Player defeated -> lose
        }

        // ===== Draw based on current battle state =====
        switch (state) {

            // Draws both fighters, the four command icons and then the frame over them; nothing
            // here changes state, which only moves through handleKeys.
            case 0:
                // ---- Main battle menu ----
                drawEnemy(g);
                drawHero(g);

                // Draw 4 menu buttons (2x2 grid), highlighted when selected
                // 攻击 (Attack) - top-left
                if (menuCursor == 6) {
                    // menuIcons is a strip with one 27‑px column per command (attack 0, magic −27,
                    // item −54, flee −81 relative to the clip); the selected icon is drawn 8–9 px
                    // further out horizontally and 7–8 px further out vertically than its resting
                    // spot.
                    g.setClip(56, 82, 27, 28);
                    g.drawImage(menuIcons, 56, 82, 20);
                } else {
                    g.setClip(65, 89, 27, 28);
                    g.drawImage(menuIcons, 65, 89, 20);
                }
                // 法术 (Magic) - bottom-left
                if (menuCursor == 7) {
                    g.setClip(56, 117, 27, 28);
                    g.drawImage(menuIcons, 29, 117, 20);
                } else {
                    g.setClip(65, 109, 27, 28);
                    g.drawImage(menuIcons, 38, 109, 20);
                }
                // 道具 (Item) - top-right
                if (menuCursor == 8) {
                    g.setClip(93, 82, 27, 28);
                    g.drawImage(menuIcons, 39, 82, 20);
                } else {
                    g.setClip(85, 89, 27, 28);
                    g.drawImage(menuIcons, 31, 89, 20);
                }
                // 逃跑 (Flee) - bottom-right
                if (menuCursor == 9) {
                    g.setClip(93, 117, 27, 28);
                    g.drawImage(menuIcons, 12, 117, 20);
                } else {
                    g.setClip(85, 109, 27, 28);
                    g.drawImage(menuIcons, 4, 109, 20);
                }

                // Draw menu frame (background border)
                g.setClip(59, 85, 58, 57);
                // Drawn last so the frame image lies over the edges of the four icons.
                g.drawImage(menuFrame, 59, 85, 20);
                break;

            // Plays over repeated paints: seven approach paints, ten with the damage number and
            // one more that hands over to the enemy turn.
            case 1:
                // ---- Normal attack ----
                if (animFrame < 7) {
                    animFrame++;
                    if (animFrame < 4) {
                        // Hero lunges toward enemy
                        drawEnemy(g);
                        // The lunge advances 12 px per frame, clipping the hero frame at x 12, 24
                        // and 36 and shifting the strip by −180 to show the lunge frame.
                        g.setClip(heroX + animFrame * 12, heroY, 90, 86);
                        g.drawImage(heroImage, heroX + animFrame * 12 - 180, heroY, 20);
                    } else {
                        // Hero slashes at enemy
                        g.setClip(enemyStats[0] - 90, heroY, 90, 86);
                        // The strike pose is placed right before the enemy at x 112 − 90 = 22,
                        // using the −270 slash frame.
                        g.drawImage(heroImage, enemyStats[0] - 90 - 270, heroY, 20);
                        // Drawing the enemy only on frames 4 and 6 makes it flicker while being
                        // struck.
                        switch (animFrame) {
                            case 4:
                            case 6:
                                drawEnemy(g);
                                break;
                        }
                    }
                } else {
                    // Apply damage, show damage number, wait for completion
                    g.setClip(enemyStats[0] - 90, heroY, 90, 86);
                    // The final pose and the enemy are redrawn on every hit frame because each
                    // paint starts from a fresh fill.
                    g.drawImage(heroImage, enemyStats[0] - 90 - 270, heroY, 20);
                    drawEnemy(g);
                    if (hitFrame < 10) {
                        hitFrame++;
                        // Applying damage only on the first hit frame keeps the ten-frame display
                        // from subtracting more than once.
                        if (hitFrame == 1) {
                            enemyStats[3] -= damages[0];  // Deal normal attack damage
                        }
                        g.setClip(0, 0, 176, 204);
                        g.setColor(16711680);
                        g.drawString("-" + damages[0], enemyStats[0] + 10, enemyStats[1] - 10, 20);
                    } else {
                        animFrame = 0;
                        hitFrame = 0;
                        subCursor = 0;
                        state = 4;  // Enemy's turn
                        break;
                    }
                }
                break;

            // Runs the same timing as the plain attack for the skill chosen in subCursor, adding
            // the matching magicImages entry during the strike frames; each skill costs a share of
            // the current MP, taken when it lands.
            case 2:
                // ---- Magic skills (法术) ----
                switch (subCursor) {
                    case 0:
                        // Skill 1
                        if (animFrame < 7) {
                            animFrame++;
                            if (animFrame < 4) {
                                drawEnemy(g);
                                g.setClip(heroX + animFrame * 12, heroY, 90, 86);
                                g.drawImage(heroImage, heroX + animFrame * 12 - 180, heroY, 20);
                            } else {
                                g.setClip(enemyStats[0] - 90, heroY, 90, 86);
                                g.drawImage(heroImage, enemyStats[0] - 90 - 270, heroY, 20);
                                switch (animFrame) {
                                    case 4:
                                    case 6:
                                        drawEnemy(g);
                                        break;
                                }
                                // Draw spell effect
                                g.setClip(106, 90, 70, 70);
                                // Anchor 40 is BOTTOM|RIGHT, so the effect's bottom-right corner
                                // is pinned to (176, 160) and the clip keeps it to the area around
                                // the enemy.
                                g.drawImage(magicImages[0], 176, 160, 40);
                            }
                        } else {
                            g.setClip(enemyStats[0] - 90, heroY, 90, 86);
                            g.drawImage(heroImage, enemyStats[0] - 90 - 270, heroY, 20);
                            drawEnemy(g);
                            if (hitFrame < 10) {
                                hitFrame++;
                                if (hitFrame == 1) {
                                    enemyStats[3] -= damages[1];  // Deal skill 1 damage
                                    // The cost is a fraction of the MP left: with 30 MP this skill
                                    // takes 6 and leaves 24, and with 1 MP it takes 1/5 = 0.
                                    mp -= mp / 5;             // Consume MP/5
                                }
                                g.setClip(0, 0, 176, 204);
                                g.setColor(16711680);
                                g.drawString("-" + damages[1], enemyStats[0] + 10, enemyStats[1] - 10, 20);
                            } else {
                                animFrame = 0;
                                hitFrame = 0;
                                subCursor = 0;
                                state = 4;
                            }
                        }
                        break;
                    case 1:
                        // Skill 2
                        if (animFrame < 7) {
                            animFrame++;
                            if (animFrame < 4) {
                                drawEnemy(g);
                                g.setClip(heroX + animFrame * 12, heroY, 90, 86);
                                g.drawImage(heroImage, heroX + animFrame * 12 - 180, heroY, 20);
                            } else {
                                g.setClip(enemyStats[0] - 90, heroY, 90, 86);
                                g.drawImage(heroImage, enemyStats[0] - 90 - 270, heroY, 20);
                                switch (animFrame) {
                                    case 4:
                                    case 6:
                                        drawEnemy(g);
                                        break;
                                }
                                g.setClip(106, 90, 70, 70);
                                g.drawImage(magicImages[1], 176, 160, 40);
                            }
                        } else {
                            g.setClip(enemyStats[0] - 90, heroY, 90, 86);
                            g.drawImage(heroImage, enemyStats[0] - 90 - 270, heroY, 20);
                            drawEnemy(g);
                            if (hitFrame < 10) {
                                hitFrame++;
                                if (hitFrame == 1) {
                                    enemyStats[3] -= damages[2];  // Skill 2 damage
                                    // With 30 MP this costs 30/4 = 7, leaving 23.
                                    mp -= mp / 4;             // Consume MP/4
                                }
                                g.setClip(0, 0, 176, 204);
                                g.setColor(16711680);
                                g.drawString("-" + damages[2], enemyStats[0] + 10, enemyStats[1] - 10, 20);
                            } else {
                                animFrame = 0;
                                hitFrame = 0;
                                subCursor = 0;
                                state = 4;
                            }
                        }
                        break;
                    case 2:
                        // Skill 3
                        if (animFrame < 7) {
                            animFrame++;
                            if (animFrame < 4) {
                                drawEnemy(g);
                                g.setClip(heroX + animFrame * 12, heroY, 90, 86);
                                g.drawImage(heroImage, heroX + animFrame * 12 - 180, heroY, 20);
                            } else {
                                g.setClip(enemyStats[0] - 90, heroY, 90, 86);
                                g.drawImage(heroImage, enemyStats[0] - 90 - 270, heroY, 20);
                                switch (animFrame) {
                                    case 4:
                                    case 6:
                                        drawEnemy(g);
                                        break;
                                }
                                g.setClip(109, 94, 67, 66);
                                g.drawImage(magicImages[2], 176, 160, 40);
                            }
                        } else {
                            g.setClip(enemyStats[0] - 90, heroY, 90, 86);
                            g.drawImage(heroImage, enemyStats[0] - 90 - 270, heroY, 20);
                            drawEnemy(g);
                            if (hitFrame < 10) {
                                hitFrame++;
                                if (hitFrame == 1) {
                                    enemyStats[3] -= damages[3];  // Skill 3 damage
                                    // With 30 MP this costs 30/3 = 10, leaving 20.
                                    mp -= mp / 3;             // Consume MP/3
                                }
                                g.setClip(0, 0, 176, 204);
                                g.setColor(16711680);
                                g.drawString("-" + damages[3], enemyStats[0] + 10, enemyStats[1] - 10, 20);
                            } else {
                                animFrame = 0;
                                hitFrame = 0;
                                subCursor = 0;
                                state = 4;
                            }
                        }
                        break;
                    case 3:
                        // Skill 4
                        if (animFrame < 7) {
                            animFrame++;
                            if (animFrame < 4) {
                                drawEnemy(g);
                                g.setClip(heroX + animFrame * 12, heroY, 90, 86);
                                g.drawImage(heroImage, heroX + animFrame * 12 - 180, heroY, 20);
                            } else {
                                g.setClip(enemyStats[0] - 90, heroY, 90, 86);
                                g.drawImage(heroImage, enemyStats[0] - 90 - 270, heroY, 20);
                                switch (animFrame) {
                                    case 4:
                                    case 6:
                                        drawEnemy(g);
                                        break;
                                }
                                g.setClip(106, 92, 70, 68);
                                g.drawImage(magicImages[3], 176, 160, 40);
                            }
                        } else {
                            g.setClip(enemyStats[0] - 90, heroY, 90, 86);
                            g.drawImage(heroImage, enemyStats[0] - 90 - 270, heroY, 20);
                            drawEnemy(g);
                            if (hitFrame < 10) {
                                hitFrame++;
                                if (hitFrame == 1) {
                                    enemyStats[3] -= damages[4];  // Skill 4 damage
                                    // With 30 MP this costs 15, leaving 15; on 1 MP, 1/2 = 0, so
                                    // for any positive MP none of the four costs brings it to 0.
                                    mp -= mp / 2;             // Consume MP/2
                                }
                                g.setClip(0, 0, 176, 204);
                                g.setColor(16711680);
                                g.drawString("-" + damages[4], enemyStats[0] + 10, enemyStats[1] - 10, 20);
                            } else {
                                animFrame = 0;
                                hitFrame = 0;
                                subCursor = 0;
                                state = 4;
                            }
                        }
                        break;
                }
                break;

            // Shown until select; which message appears depends on taskProgress, and at 100 or
            // more it is clamped to 100 and noTask set on every paint of this screen.
            case 3:
                // ---- Victory screen (战斗胜利了) ----
                canvas.drawFramedBox(g, 0, 0, 176, 204);
                g.setClip(0, 0, 176, 204);
                g.setColor(16777215);
                if (canvas.taskProgress < 100) {
                    g.drawString("战斗胜利了，蜀子成", 20, 70, 20);
                    g.drawString("功的剿灭了部分敌军", 20, 90, 20);
                } else {
                    canvas.taskProgress = 100;
                    canvas.noTask = true;
                    g.drawString("战斗胜利了，蜀子成", 20, 70, 20);
                    g.drawString("功的剿灭了全部敌军", 20, 90, 20);
                }
                // Anchor 40 (BOTTOM|RIGHT) puts the confirm label in the bottom-right corner at
                // (175, 203).
                g.drawString("确定", 175, 203, 40);
                break;

            // Both enemy styles use the same seven approach frames and ten hit frames as the
            // hero's attack, then set menuCursor back to 6 and return to the grid.
            case 4:
                // ---- Enemy counter-attack turn ----
                if (canvas.enemyType == 2) {
                    if (animFrame < 7) {
                        animFrame++;
                        // The projectile's 36×36 clip sits at x 100, 88 and 76 on the three
                        // approach frames, and each frame also redraws the hero.
                        if (animFrame < 4) {
                            drawHero(g);
                            g.setClip(enemyStats[0] - animFrame * 12, heroY, 36, 36);
                            // With enemyType 2 the enemy attacks at range. magicImages[4] flies
                            // left 12 px per frame from the enemy's X, and magicImages[5] is then
                            // shown over the hero area, while the enemy stays in place.
                            g.drawImage(magicImages[4], enemyStats[0] - animFrame * 12, heroY, 20);
                            g.setClip(enemyStats[0], heroY, 64, 86);
                            // enemyImage is a strip of 64‑px frames: offsets 0 and −64 are the
                            // idle pair, −128 the advance and −192 the strike.
                            g.drawImage(enemyImage, enemyStats[0] - 128, heroY, 20);
                        } else {
                            g.setClip(enemyStats[0], heroY, 64, 86);
                            g.drawImage(enemyImage, enemyStats[0] - 192, heroY, 20);
                            switch (animFrame) {
                                case 4:
                                case 6:
                                    drawHero(g);
                                    break;
                            }
                            // The impact image fills the 51×75 area at the left edge under the
                            // hero's row and is drawn after the hero on every strike frame.
                            g.setClip(0, 113, 51, 75);
                            g.drawImage(magicImages[5], 0, 113, 20);
                        }
                    } else {
                        g.setClip(enemyStats[0], heroY, 64, 86);
                        g.drawImage(enemyImage, enemyStats[0] - 192, heroY, 20);
                        drawHero(g);
                        if (hitFrame < 10) {
                            hitFrame++;
                            // Enemy attack is subtracted once per turn; at rank 2 a soldier hits
                            // for 8, so 42 HP is down to 2 after five turns and the sixth triggers
                            // the loss check.
                            if (hitFrame == 1) {
                                hp -= enemyStats[2];  // Enemy deals damage to hero
                            }
                            g.setClip(0, 0, 176, 204);
                            g.setColor(16711680);
                            g.drawString("-" + enemyStats[2], heroX + 10, heroY - 10, 20);
                        } else {
                            animFrame = 0;
                            hitFrame = 0;
                            menuCursor = 6;
                            state = 0;
                        }
                    }
                } else {
                    // Standard enemy counter-attack: charge forward and slash
                    if (animFrame < 7) {
                        animFrame++;
                        if (animFrame < 4) {
                            drawHero(g);
                            // Melee style: the enemy walks left 10 px per frame, clipping at x
                            // 102, 92 and 82, using the −128 advance frame.
                            g.setClip(enemyStats[0] - animFrame * 10, heroY, 64, 86);
                            g.drawImage(enemyImage, enemyStats[0] - animFrame * 10 - 128, heroY, 20);
                        } else {
                            // The strike pose is fixed at heroX + 45 = 45 however far the walk
                            // got, overlapping the right half of the hero's 90‑px frame.
                            g.setClip(heroX + 45, heroY, 64, 86);
                            g.drawImage(enemyImage, heroX + 45 - 192, heroY, 20);
                            switch (animFrame) {
                                case 4:
                                case 6:
                                    drawHero(g);
                                    break;
                            }
                        }
                    } else {
                        g.setClip(heroX + 45, heroY, 64, 86);
                        g.drawImage(enemyImage, heroX + 45 - 192, heroY, 20);
                        drawHero(g);
                        if (hitFrame < 10) {
                            hitFrame++;
                            if (hitFrame == 1) {
                                hp -= enemyStats[2];  // Enemy deals damage
                            }
                            g.setClip(0, 0, 176, 204);
                            g.setColor(16711680);
                            g.drawString("-" + enemyStats[2], heroX + 10, heroY - 10, 20);
                        } else {
                            animFrame = 0;
                            hitFrame = 0;
                            menuCursor = 6;
                            state = 0;  // Return to main menu
                        }
                    }
                }
                break;

            // Reached by losing all HP or by choosing flee; either way the same confirm path in
            // handleKeys applies the merit and taskProgress penalty.
            case 5:
                // ---- Defeat screen (战斗失败) ----
                canvas.drawFramedBox(g, 0, 0, 176, 204);
                g.setClip(0, 0, 176, 204);
                g.setColor(16777215);
                g.drawString("战斗失败，蜀子狼狈", 20, 70, 20);
                g.drawString("逃离战场，功勋降低", 20, 90, 20);
                g.drawString("1点", 20, 110, 20);
                g.drawString("确定", 175, 203, 40);
                break;

            // The list box is sized for all four items, but only items with a count above zero get
            // a row, so a row's position need not match its index; subCursor keeps the item index
            // and the highlight compares against it.
            case 10:
                // ---- Item menu (道具) ----
                drawEnemy(g);
                drawHero(g);
                boxX = 55;
                boxY = 55;

                // Draw items box
                int rowOffset = 0;
                // For example, with charWidth 12 the box is 5 × 12 + 8 = 68 px wide, and its
                // height is four rows plus 8.
                canvas.drawFramedBox(g, boxX, boxY, GameCanvas.charWidth * 5 + 8, 4 * GameCanvas.fontHeight + 8);
                g.setClip(0, 0, 176, 204);

                // List each item with count, highlighted if selected
                for (int i = 0; i < canvas.items.length; i++) {
                    if (canvas.items[i] > 0) {
                        g.setClip(0, 0, 176, 204);
                        if (subCursor == i) {
                            g.setColor(16711680);  // Red for selected
                        } else {
                            g.setColor(16777215);  // White for unselected
                        }
                        // Each row is the item name followed directly by its count.
                        g.drawString(itemNames[i] + canvas.items[i], boxX + 4, boxY + 4 + rowOffset, 20);
                        rowOffset += GameCanvas.fontHeight;
                    }
                }

                // Show item description at bottom when hovering
                if (canvas.items[0] > 0 && subCursor == 0) {
                    // The hint box is centred for nine characters: with charWidth 12 the text is
                    // 108 px and starts at (176 − 108) / 2 = 34, while the box starts 4 px left at
                    // 30, is 116 px wide and sits 10 px below the four-row list.
                    canvas.drawFramedBox(g, (176 - GameCanvas.charWidth * 9) / 2 - 4,
                            boxY + 10 + 4 * GameCanvas.fontHeight, GameCanvas.charWidth * 9 + 8, GameCanvas.fontHeight + 8);
                    g.setColor(16777215);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("使用可恢复40%生命", (176 - GameCanvas.charWidth * 9) / 2,
                            boxY + 14 + 4 * GameCanvas.fontHeight, 20);
                }
                if (canvas.items[1] > 0 && subCursor == 1) {
                    canvas.drawFramedBox(g, (176 - GameCanvas.charWidth * 9) / 2 - 4,
                            boxY + 10 + 4 * GameCanvas.fontHeight, GameCanvas.charWidth * 9 + 8, GameCanvas.fontHeight + 8);
                    g.setColor(16777215);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("使用可恢复40%法术", (176 - GameCanvas.charWidth * 9) / 2,
                            boxY + 14 + 4 * GameCanvas.fontHeight, 20);
                }
                if (canvas.items[2] > 0 && subCursor == 2) {
                    canvas.drawFramedBox(g, (176 - GameCanvas.charWidth * 9) / 2 - 4,
                            boxY + 10 + 4 * GameCanvas.fontHeight, GameCanvas.charWidth * 9 + 8, GameCanvas.fontHeight + 8);
                    g.setColor(16777215);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("使用可恢复100%生命", (176 - GameCanvas.charWidth * 9) / 2,
                            boxY + 14 + 4 * GameCanvas.fontHeight, 20);
                }
                if (canvas.items[3] > 0 && subCursor == 3) {
                    canvas.drawFramedBox(g, (176 - GameCanvas.charWidth * 9) / 2 - 4,
                            boxY + 10 + 4 * GameCanvas.fontHeight, GameCanvas.charWidth * 9 + 8, GameCanvas.fontHeight + 8);
                    g.setColor(16777215);
                    g.setClip(0, 0, 176, 204);
                    g.drawString("使用可恢复100%法术", (176 - GameCanvas.charWidth * 9) / 2,
                            boxY + 14 + 4 * GameCanvas.fontHeight, 20);
                }

                // Back button (返回)
                g.setColor(16777215);
                g.setClip(0, 184, 176, 20);
                // Anchor 36 is BOTTOM|LEFT, placing the label at the bottom-left corner.
                g.drawString("返回", 1, 203, 36);
                break;

            // Lists skillNames with the selected one in red; the box is drawn only when rank is
            // 1–4, with one row per rank.
            case 11:
                // ---- Skill selection ----
                drawEnemy(g);
                drawHero(g);
                boxX = 58;
                boxY = 58;

                // Draw skill selection box
                for (int i = 1; i < 5; i++) {
                    if (canvas.rank == i) {
                        canvas.drawFramedBox(g, boxX, boxY, GameCanvas.charWidth * 2 + 8, GameCanvas.fontHeight * i + 8);
                    }
                }

                g.setColor(16777215);
                g.setClip(0, 0, 176, 204);

                // List available skills
                for (int i = 0; i < skillNames.length; i++) {
                    if (subCursor == i) {
                        g.setColor(16711680);
                    }
                    g.drawString(skillNames[i], boxX + 4, boxY + 4 + i * GameCanvas.fontHeight, 20);
                    // Colour goes back to white after each name so only the selected row stays
                    // red.
                    g.setColor(16777215);
                }
                break;
        }
    }

    // ===== Draw enemy sprite with two-frame idle animation =====
    private void drawEnemy(Graphics g) {
        // A defeated enemy is not drawn, and blinkTick is not advanced on its behalf.
        if (enemyStats[3] > 0) {
            // Alternate between two animation frames every 8 ticks
            if (blinkTick < 15) {
                blinkTick++;
            } else {
                blinkTick = 0;
            }
            g.setClip(enemyStats[0], enemyStats[1], 64, 86);
            // Frame 0 shows for tick values 0–7 and the −64 frame for 8–15, so each pose lasts
            // eight calls.
            if (blinkTick < 8) {
                g.drawImage(enemyImage, enemyStats[0], enemyStats[1], 20);
            } else {
                g.drawImage(enemyImage, enemyStats[0] - 64, enemyStats[1], 20);
            }
        }
    }

    // ===== Draw hero sprite with two-frame idle animation =====
    private void drawHero(Graphics g) {
        // Unlike drawEnemy this always draws, even at 0 HP, and uses the 90‑px idle pair at 0 and
        // −90.
        g.setClip(heroX, heroY, 90, 86);
        if (blinkTick < 15) {
            blinkTick++;
        } else {
            blinkTick = 0;
        }
        if (blinkTick < 8) {
            g.drawImage(heroImage, heroX, heroY, 20);
        } else {
            g.drawImage(heroImage, heroX - 90, heroY, 20);
        }
    }

    // ===== Handle battle input =====
    private void handleKeys() {
        // ---- UP: navigate menu ----
        if (canvas.upHeld) {
            // Clearing the flag as soon as it is seen means it moves the cursor once and is not
            // seen again on the next paint.
            canvas.upHeld = false;
            switch (state) {
                case 0:  // Main battle menu
                    // The command grid has no wrap: up only moves from the bottom row (7, 9) to
                    // the top row (6, 8), and other cursors stay put.
                    switch (menuCursor) {
                        case 7:
                            menuCursor = 6;  // Bottom-left -> top-left
                            break;
                        case 9:
                            menuCursor = 8;  // Bottom-right -> top-right
                            break;
                    }
                    break;
                case 11:  // Skill selection
                    // subCursor is a byte, so stepping up from 0 gives −1 and wraps to the last
                    // skill; with rank 3 that is index 2.
                    subCursor--;
                    if (subCursor < 0) {
                        subCursor = (byte) (skillNames.length - 1);  // Wrap to bottom
                    }
                    break;
                case 10:  // Item menu
                    // Moves to the previous item that has a count, wrapping: from 0 it tries 3, 2,
                    // 1, and from 2 it tries 1, 0, 3. Each match breaks out of the whole case, so
                    // later blocks never see the new cursor, and if no other item is held the
                    // cursor stays.
                    if (subCursor == 0) {
                        if (canvas.items[3] > 0) {
                            subCursor = 3;
                            break;
                        }
                        if (canvas.items[2] > 0) {
                            subCursor = 2;
                            break;
                        }
                        if (canvas.items[1] > 0) {
                            subCursor = 1;
                            break;
                        }
                    }
                    if (subCursor == 1) {
                        if (canvas.items[0] > 0) {
                            subCursor = 0;
                            break;
                        }
                        if (canvas.items[3] > 0) {
                            subCursor = 3;
                            break;
                        }
                        if (canvas.items[2] > 0) {
                            subCursor = 2;
                            break;
                        }
                    }
                    if (subCursor == 2) {
                        if (canvas.items[1] > 0) {
                            subCursor = 1;
                            break;
                        }
                        if (canvas.items[0] > 0) {
                            subCursor = 0;
                            break;
                        }
                        if (canvas.items[3] > 0) {
                            subCursor = 3;
                            break;
                        }
                    }
                    if (subCursor == 3) {
                        if (canvas.items[2] > 0) {
                            subCursor = 2;
                            break;
                        }
                        if (canvas.items[1] > 0) {
                            subCursor = 1;
                            break;
                        }
                        if (canvas.items[0] > 0) {
                            subCursor = 0;
                        }
                    }
                    break;
            }
        }

        // ---- DOWN: navigate menu ----
        if (canvas.downHeld) {
            canvas.downHeld = false;
            switch (state) {
                case 0:
                    switch (menuCursor) {
                        case 6:
                            menuCursor = 7;  // Top-left -> bottom-left
                            break;
                        case 8:
                            menuCursor = 9;  // Top-right -> bottom-right
                            break;
                    }
                    break;
                case 11:
                    subCursor++;
                    if (subCursor == skillNames.length) {
                        subCursor = 0;  // Wrap to top
                    }
                    break;
                case 10:
                    // Down mirrors up by trying the next held item: with counts {2, 0, 1, 0} and
                    // the cursor on 0, item 1 is skipped and the cursor lands on 2; a further down
                    // tries 3, then 0.
                    if (subCursor == 0) {
                        if (canvas.items[1] > 0) {
                            subCursor = 1;
                            break;
                        }
                        if (canvas.items[2] > 0) {
                            subCursor = 2;
                            break;
                        }
                        if (canvas.items[3] > 0) {
                            subCursor = 3;
                            break;
                        }
                    }
                    if (subCursor == 1) {
                        if (canvas.items[2] > 0) {
                            subCursor = 2;
                            break;
                        }
                        if (canvas.items[3] > 0) {
                            subCursor = 3;
                            break;
                        }
                        if (canvas.items[0] > 0) {
                            subCursor = 0;
                            break;
                        }
                    }
                    if (subCursor == 2) {
                        if (canvas.items[3] > 0) {
                            subCursor = 3;
                            break;
                        }
                        if (canvas.items[0] > 0) {
                            subCursor = 0;
                            break;
                        }
                        if (canvas.items[1] > 0) {
                            subCursor = 1;
                            break;
                        }
                    }
                    if (subCursor == 3) {
                        if (canvas.items[0] > 0) {
                            subCursor = 0;
                            break;
                        }
                        if (canvas.items[1] > 0) {
                            subCursor = 1;
                            break;
                        }
                        if (canvas.items[2] > 0) {
                            subCursor = 2;
                        }
                    }
                    break;
            }
        }

        // ---- LEFT: navigate menu ----
        if (canvas.leftHeld) {
            // Left and right act only on the command grid, moving between the columns of the same
            // row.
            canvas.leftHeld = false;
            switch (state) {
                case 0:
                    switch (menuCursor) {
                        case 8:
                            menuCursor = 6;
                            break;
                        case 9:
                            menuCursor = 7;
                            break;
                    }
                    break;
            }
        }

        // ---- RIGHT: navigate menu ----
        if (canvas.rightHeld) {
            canvas.rightHeld = false;
            switch (state) {
                case 0:
                    switch (menuCursor) {
                        case 6:
                            menuCursor = 8;
                            break;
                        case 7:
                            menuCursor = 9;
                            break;
                    }
                    break;
            }
        }

        // ---- BACK: cancel ----
        if (canvas.backPressed) {
            // Only the item menu responds; it returns to the grid without spending a turn.
            switch (state) {
                case 10:
                    state = 0;  // Item menu -> back to battle menu
                    break;
            }
        }

        // ---- SELECT: confirm ----
        if (canvas.selectPressed) {
            // Any state chosen here is drawn in this same frame, since paint runs its state switch
            // right after handleKeys returns.
            canvas.selectPressed = false;
            switch (state) {
                case 0:  // Main battle menu
                    switch (menuCursor) {
                        case 6:  // 攻击 (Attack)
                            state = 1;
                            // animFrame is reset so the attack starts at the first lunge frame;
                            // hitFrame was already zeroed when the previous action ended or by
                            // loadBattle.
                            animFrame = 0;
                            break;
                        case 7:  // 法术 (Magic)
                            state = 11;
                            // Magic opens the skill list at its first entry, not the one used
                            // last.
                            subCursor = 0;
                            break;
                        case 8:  // 道具 (Item)
                            state = 10;
                            // Points the cursor at the first held item; if none is held the cursor
                            // keeps its old value and confirming then just returns to the grid.
                            if (canvas.items[0] > 0) {
                                subCursor = 0;
                            } else if (canvas.items[1] > 0) {
                                subCursor = 1;
                            } else if (canvas.items[2] > 0) {
                                subCursor = 2;
                            } else if (canvas.items[3] > 0) {
                                subCursor = 3;
                            }
                            break;
                        case 9:  // 逃跑 (Flee)
                            // Fleeing skips combat and goes straight to the defeat screen, so it
                            // carries the defeat penalty.
                            state = 5;
                            break;
                    }
                    break;
                case 3:  // Victory screen -> leave battle
                    // Every battle image is released and a collection requested before the map
                    // images are reloaded, then screenState 2 hands control away from this screen.
                    menuFrame = null;
                    menuIcons = null;
                    for (int i = 0; i < 6; i++) {
                        magicImages[i] = null;
                    }
                    magicImages = null;
                    enemyImage = null;
                    heroImage = null;
                    backgroundImage = null;
                    skillNames = null;
                    System.gc();
                    // Reload non-battle resources
                    canvas.endingImage = GameCanvas.loadImage("over");
                    canvas.abilityImage = GameCanvas.loadImage("ability");
                    canvas.rankBanner = GameCanvas.loadImage("guanwei");
                    canvas.rankImage = GameCanvas.loadImage("junxian");
                    canvas.dateImage = GameCanvas.loadImage("date");
                    canvas.pageBackground = GameCanvas.loadImage("back");
                    if (gameMidlet.musicOn) {
                        GameCanvas.playMusic();
                    }
                    canvas.mapBackground = GameCanvas.loadImage("market");
                    canvas.talkPanel = GameCanvas.loadImage("talk");
                    canvas.screenState = 2;
                    break;
                case 5:  // Defeat screen -> leave battle
                    menuFrame = null;
                    menuIcons = null;
                    for (int i = 0; i < 6; i++) {
                        magicImages[i] = null;
                    }
                    magicImages = null;
                    enemyImage = null;
                    heroImage = null;
                    skillNames = null;
                    backgroundImage = null;
                    System.gc();
                    // Reload non-battle resources
                    canvas.endingImage = GameCanvas.loadImage("over");
                    canvas.abilityImage = GameCanvas.loadImage("ability");
                    canvas.rankBanner = GameCanvas.loadImage("guanwei");
                    canvas.rankImage = GameCanvas.loadImage("junxian");
                    canvas.dateImage = GameCanvas.loadImage("date");
                    canvas.pageBackground = GameCanvas.loadImage("back");
                    // Apply battle loss
                    if (canvas.merit > 1) {
                        // merit drops by 1 but never below 0: 5 becomes 4, and 1 or less becomes
                        // 0.
                        canvas.merit--;
                    } else {
                        canvas.merit = 0;
                    }
                    // The loss is strength / 10 + 1 and the test keeps taskProgress from going
                    // negative: with strength 50 the loss is 6, so 12 becomes 6 while any value up
                    // to 5 becomes 0.
                    if (canvas.taskProgress > canvas.strength / 10) {
                        canvas.taskProgress -= canvas.strength / 10 + 1;
                    } else {
                        canvas.taskProgress = 0;
                    }
                    if (gameMidlet.musicOn) {
                        GameCanvas.playMusic();
                    }
                    canvas.mapBackground = GameCanvas.loadImage("market");
                    canvas.talkPanel = GameCanvas.loadImage("talk");
                    canvas.screenState = 2;
                    break;
                case 10:  // Item menu
                    // Reset first so that whichever branch runs below, the grid reopens on Attack
                    // when the battle returns to state 0.
                    menuCursor = 6;  // Reset menu cursor
                    switch (subCursor) {
                        case 0:  // 太平要术 - restore 40% HP
                            if (canvas.items[0] > 0) {
                                // 40% is maxHp * 2 / 5 with flooring: with maxHp 42 the heal is
                                // 16, added only while hp ≤ 26; above that hp is set to 42 so it
                                // never exceeds the maximum.
                                if (hp <= maxHp - maxHp * 2 / 5) {
                                    hp += maxHp * 2 / 5;
                                } else {
                                    hp = maxHp;
                                }
                                canvas.items[0]--;
                                // Using an item passes the turn: state 4 lets the enemy strike
                                // before the grid returns.
                                state = 4;  // Costs a turn -> enemy counter-attack
                            } else {
                                state = 0;
                            }
                            break;
                        case 1:  // 紫锦囊 - restore 40% MP
                            if (canvas.items[1] > 0) {
                                // Same rule for MP: with maxMp 30 the restore is 12, added while
                                // mp ≤ 18, otherwise mp becomes 30.
                                if (mp <= maxMp - maxMp * 2 / 5) {
                                    mp += maxMp * 2 / 5;
                                } else {
                                    mp = maxMp;
                                }
                                canvas.items[1]--;
                                state = 4;  // Costs a turn
                            } else {
                                state = 0;
                            }
                            break;
                        case 2:  // 青龙胆 - restore 100% HP
                            if (canvas.items[2] > 0) {
                                hp = maxHp;
                                canvas.items[2]--;
                                state = 4;
                            } else {
                                state = 0;
                            }
                            break;
                        case 3:  // 朱雀翼 - restore 100% MP
                            if (canvas.items[3] > 0) {
                                mp = maxMp;
                                canvas.items[3]--;
                                state = 4;
                            } else {
                                state = 0;
                            }
                            break;
                    }
                    break;
                case 11:  // Skill selection
                    // subCursor, left on the chosen skill, selects which branch of state 2 plays;
                    // it is reset to 0 when that skill resolves.
                    state = 2;  // Cast the selected skill
                    animFrame = 0;
                    break;
            }
        }
    }
}
