/*
 * Runs the game as a state machine keyed on screenState. paint draws the current phase and also
 * advances its timed steps: splash, loading, fades, action animations and council logic.
 * keyPressed changes phases and menus from key events, and the run loop repaints at a fixed pace
 * while sliding panel offsets; all three share the public fields. Text appears through showDialog
 * and is paged by drawDialog on select presses during paint; closing it calls handleTransitions,
 * which performs deferred scene moves and steps the monthly council. Images are loaded per scene
 * from /res and released by nulling before the next scene's load, and progress is kept in one
 * 24-byte record of the record store "sanguo".
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import src.gameMidlet;

/**
 * Implements Runnable so the constructor can hand this canvas to its own loop thread; the key
 * callbacks and that thread both read and write the fields below.
 */
public final class GameCanvas extends Canvas
		implements Runnable {

	/**
	 * Rebuilt by paint on every frame while a menu is open, from the location and task state. The
	 * cursor wrap limits in keyPressed assume the same entry counts, so a list change must be
	 * matched there.
	 */
	public static String[] menuItems;

	// --- Font metrics ---
	public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Width of one CJK glyph in the small font, used to center fixed-length lines as (176 - n *
	 * charWidth) / 2. If a glyph were 12 px wide, a nine-glyph line would start at x 34. The cast
	 * to byte assumes the width is below 128.
	 */
	public static final byte charWidth = (byte) font.stringWidth("爱");
	/**
	 * Row step for menu entries: the box for n entries is n * fontHeight + 8 px high, leaving 4 px
	 * of padding above and below the text.
	 */
	public static final byte fontHeight = (byte) font.getHeight();

	// --- Story strings (introduction and character description) ---
	public String[] introLines = new String[] {
			"魏蜀吴三分天下,蜀",
			"吴结盟,鼎足之势已",
			"成.天下暂时恢复了",
			"平静.刘备听从诸葛",
			"亮的荐言,对内实行",
			"休养生息,提拔年轻",
			"将领."
	};

	/**
	 * Shown in phase 18 at 20 px per line, scrolled upward by panelY through a 40-px window.
	 */
	public String[] storyLines = new String[] {
			"蜀子是蜀军的一名校",
			"尉,平时可以找蜀国",
			"的各位将领学习各种",
			"本领.每月五号之前",
			"要参加蜀国的会议接",
			"受本月的任务,任务",
			"完成后,会增加他的",
			"功勋,功勋增加了会",
			"得到新的官职,蜀子",
			"的目标是成为蜀国的",
			"大将军兴旺蜀国!"
	};

	// --- State variables ---
	// Phases: 0=splash, 1=main menu, 2=town, 3=status, 9=help, 10=settings,
	// 11=intro text, 12=loading, 15=system menu, 16=battle, 17=action animation,
	// 18=character intro, 19=monthly council, 20=about
	public byte screenState;
	/**
	 * Main-menu selection 0–5, wrapped by UP and DOWN. It indexes menuIcons, menuIconX and
	 * menuIconY, and on select 0 loads a fresh game, 1 loads the saved one, 2 opens settings, 3
	 * help, 4 about, and 5 ends the midlet.
	 */
	public byte menuIndex;
	/**
	 * Shared by the action menu, the location menu, the system menu (0–5) and the council task
	 * list; most menu changes set it back to 0. After a location-menu choice in a house it still
	 * holds the chosen destination when handleTransitions runs.
	 */
	public byte cursor;       // menu cursor index
	/**
	 * Council steps in the order handleTransitions advances them: 0 task report, 1 rank review, 3
	 * meeting opening, 4 task choice. drawCourtPage also draws a banner slide for 2.
	 */
	public byte subState;     // council sub-phase
	/**
	 * Location ids used here: 4, 5, 6 and 7 are houses with a portrait and a training action, 8 is
	 * the market with rest and two task actions, and 13 and 14 are the sites of task types 3 and
	 * 2.
	 */
	public byte location;     // current location id
	/**
	 * Frame counter reused by the night fade (10 black frames), the loading phase (steps 0–3) and
	 * the action animation (20 frames); each user sets it back to 0 when done.
	 */
	public byte timer;        // general-purpose frame counter
	/**
	 * Help-page scroll in 20-px steps, kept within 0–21 by UP and DOWN. Line k of the page beyond
	 * the first seven appears once helpScroll exceeds k − 7.
	 */
	public int helpScroll;
	/**
	 * Costs 30 per training and 90 per task action; resting adds 80 when it is at most 20, else
	 * fills it to 100.
	 */
	public byte stamina; // physical strength (0-100)
	/**
	 * Resting on day 30 wraps it to 1 and sets monthEnd, which leads into the council after the
	 * fade.
	 */
	public byte day; // day of the month (1-30)
	public byte command; // leadership stat
	public byte strength;
	public byte wisdom;
	public byte virtue;
	/**
	 * Raised by 1 per handed-in task; drawCourtPage maps it to rank at the thresholds 18, 52 and
	 * 91.
	 */
	public byte merit;
	/**
	 * 0 none; 1 is worked at the market through its third action entry, 2 at location 14, 3 at
	 * location 13, and 4 is a battle started from the market.
	 */
	public byte taskType;
	/**
	 * 0–3. Each rank is a 48-px cell of rankImage, so the draw x moves 48 px left per rank: 121,
	 * 73, 25 and −23 in the scenes.
	 */
	public byte rank;
	/**
	 * 0–100, where 100 means finished; the status page draws it as a bar of that many pixels.
	 */
	public byte taskProgress;
	/**
	 * Council task-choice steps: 0 list shown, 1 task description open, 2 confirm prompt, 3
	 * accepted with the closing line open.
	 */
	public byte missionStage = 0;
	/**
	 * Set to 1 when the farewell line opens in a house; handleTransitions moves to the chosen
	 * place when that line closes and sets it back to 0.
	 */
	public byte leavingHouse = 0;
	/**
	 * Slot i is raised by the early reward for taskType i + 1 at the palace.
	 */
	public byte[] items; // item inventory (4 slots)

	/**
	 * Battle difficulty 0–2, set from strength when a campaign task is chosen and passed to
	 * battleMenu.loadBattle.
	 */
	public byte enemyType;
	/**
	 * Last random pick, used to choose between alternative lines.
	 */
	public int randomRoll;
	/**
	 * Top-left corner of the framed menus; paint sets it on each frame, to 54, 53 in the town and
	 * 54, 50 at the council.
	 */
	public int menuX;
	public int menuY;
	/**
	 * Reveal clips grown by run(). panelWidth widens the house portrait by 2 per tick, and
	 * panelHeight lowers the talk panel by 1 per tick up to 50.
	 */
	public byte panelWidth, panelHeight;
	/**
	 * Counts frames in the splash (up to 90), then restarts from 0 for the logo hold on the main
	 * menu (up to 40).
	 */
	public int splashTimer;
	/**
	 * Where the highlighted icon for each menuIndex is drawn, one x and one y per entry.
	 */
	public int[] menuIconX = { 12, 59, 14, 88, 22, 101 };
	public int[] menuIconY = { 4, 22, 72, 83, 127, 169 };
	/**
	 * True while no task is being worked; task actions and task menu entries need it false.
	 * Reaching 100 progress on task types 1–3 sets it back to true.
	 */
	public boolean noTask;
	/**
	 * Set when an action animation ends, so its result line opens on its first page without a
	 * press; cleared when that line closes.
	 */
	public boolean animationDone;
	/**
	 * In phase 18, true once the story has scrolled fully or select was pressed. It stops the
	 * automatic scroll and enables 20-px scrolling with UP and DOWN.
	 */
	public boolean confirmReady;
	/**
	 * Set when the month rolls over. It stays true through the council, whose task-choice code
	 * requires it, and is cleared when the accepted task's closing line ends.
	 */
	public boolean monthEnd;
	/**
	 * Night rest in progress. paint blacks the screen for 10 frames and then shows the rest line;
	 * handleTransitions clears it when that line closes.
	 */
	public boolean fading;
	/**
	 * Set by keyPressed and cleared by keyReleased.
	 */
	public boolean upHeld, downHeld, leftHeld, rightHeld; // key down flags
	/**
	 * drawDialog consumes selectPressed as one page turn; keyReleased also clears it.
	 */
	public boolean selectPressed, backPressed; // key pressed flags
	/**
	 * Set once the main menu accepts input. Back from help returns to the main menu when it is
	 * set, and to the system menu otherwise.
	 */
	public boolean menuActive;
	/**
	 * Chosen on the main menu; the loading phase reads it to restore the record or start fresh.
	 */
	public boolean continueGame;
	public boolean actionMenuOpen;
	public boolean locationMenuOpen;
	public boolean dialogOpen;
	/**
	 * Entry animations stepped by run() in the town: sceneSlideIn slides the banner down,
	 * panelOpening grows panelHeight, and slideOpening grows panelWidth.
	 */
	public boolean sceneSlideIn, panelOpening, slideOpening;
	/**
	 * The open text, with '~' separating its lines; see showDialog.
	 */
	public String dialogText;
	public byte dialogScrollIndex;
	public byte dialogTagCount;
	/**
	 * Horizontal offset of the second banner drawn in council step 2; handleTransitions resets it
	 * to 0.
	 */
	public int slideOffset = 0;
	/**
	 * Shared vertical offset. It runs from −33 to 0 while the rank banner slides in, from 0 to 150
	 * for the intro reveal, and from 0 to 180 for the story scroll.
	 */
	public int panelY = 0;

	// --- Image resources ---
	public Image splashImage;
	public Image aboutImage;
	public Image[] menuIcons;
	public Image menuBackground;
	public Image logoImage;
	public Image mapBackground;
	public Image portrait;
	/**
	 * Strip of four 15-px corner cells; drawFramedBox picks each corner by offset.
	 */
	public Image cornerImage;
	/**
	 * Two 100-px frames side by side; the action animation shows one or the other by drawing at x
	 * 38 or −62.
	 */
	public Image effectImage;
	public Image pageBackground;
	public Image talkPanel;
	public Image abilityImage;
	public Image endingImage;
	public Image dateImage;
	public Image rankBanner;
	/**
	 * Strip of 9-px digit cells; see drawTurnNumber.
	 */
	public Image numberImage;
	public Image rankImage;
	public Image taskImage;
	public Image systemMenuImage;
	public Image cursorImage;
	public gameMidlet midlet;
	/**
	 * Draws phase 16 and receives the difficulty through loadBattle.
	 */
	public BattleMenu battleMenu;
	public Thread gameThread;
	/**
	 * Created once in the constructor and shared. If creation fails musicPlayer stays null:
	 * stopMusic checks for that, and playMusic's catch-all absorbs the failure.
	 */
	public static InputStream midiStream;
	public static Player musicPlayer = null;
	public Random random;

	/**
	 * Loads the splash image, creates the battle menu and starts the loop thread, then prepares
	 * the MIDI player from /res/1.mid, which plays only once playMusic is called.
	 */
	public GameCanvas(gameMidlet midlet) {
		super();
		setFullScreenMode(true); // full-screen mode
		splashImage = loadImage("mobile"); // load startup logo
		this.midlet = midlet;
		battleMenu = new BattleMenu(this);
		gameThread = new Thread(this); // start game animation thread
		gameThread.start();
		screenState = 0; // splash screen
		random = new Random();
		try {
			midiStream = getClass().getResourceAsStream("/res/1.mid");

			musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
		} catch (MediaException e) {
			System.out.println(e);
		} catch (Exception e) {
			// other failures are ignored
		}

	}

	/**
	 * Leaves either the saved values or, when there is no record or reading fails, the fresh-game
	 * values.
	 */
	private void loadOrReset() {
		if (!loadGame()) {
			resetGame();
		}
	}

	/**
	 * Starting values for a new game. day 30 means the first night of rest wraps to day 1 and sets
	 * monthEnd, so the first rest leads straight into a council.
	 */
	private void resetGame() {
		screenState = 11; // intro text
		location = 8; // city market
		cursor = 0;
		stamina = 100;
		timer = 0;
		items = new byte[4];
		for (int i = 0; i < 4; i++) {
			items[i] = 0; // clear items
		}
		taskType = 0;
		taskProgress = 0;
		noTask = true;
		monthEnd = false;
		animationDone = false;
		actionMenuOpen = false;
		locationMenuOpen = false;
		merit = 20; // starting stats
		command = 20;
		strength = 20;
		wisdom = 28;
		virtue = 28;
		day = 30;
		rank = 1; // default rank
	}

	/**
	 * Draws the day from numberImage, a strip of 9-px cells in which digit d is cell d − 1 and the
	 * tenth cell serves as the zero of 10, 20 and 30. Each digit is drawn shifted left so its cell
	 * falls into a 9×9 clip at x 11. Example: day 23 draws the tens at x 2 (cell 1) at y 6 and the
	 * ones at x −7 (cell 2) at y 14.
	 */
	private void drawTurnNumber(Graphics g) {
		if (this.day < 10) {
			g.setClip(11, 13, 9, 9);
			g.drawImage(this.numberImage, 11 - (this.day - 1) * 9, 13, 20);
		} else {
			g.setClip(11, 6, 9, 9);
			g.drawImage(this.numberImage, 11 - (this.day / 10 - 1) * 9, 6, 20);
			if (this.day == 10 || this.day == 20 || this.day == 30) {
				g.setClip(11, 14, 9, 9);
				g.drawImage(this.numberImage, -70, 14, 20);
			} else {
				g.setClip(11, 14, 9, 9);
				g.drawImage(this.numberImage, 11 - (this.day % 10 - 1) * 9, 14, 20);
			}
		}
	}

	// Loading screen.
	private static void drawLoading(Graphics g) {
		// Centers the text as if it were four glyphs wide.
		g.setColor(0);
		g.setClip(0, 0, 176, 204);
		g.fillRect(0, 0, 176, 204);
		g.setColor(-1);
		g.setFont(font);
		g.drawString("装载中......", (176 - 4 * charWidth) / 2, 102, 20);
	}

	// --- Main rendering ---
	public final void paint(Graphics g) {
		g.setFont(font);
		switch (this.screenState) {
			// Lasts 90 frames: at 30 the first logo is swapped for "sp", at 60 the menu images
			// load, and on the next frame after 90 the menu starts. Spreading the loads over
			// frames keeps the splash on screen meanwhile.
			case 0: // Phase 0: splash screen, loading the menu images meanwhile
				if (this.splashTimer < 90) {
					this.splashTimer++;
					if (this.splashTimer == 30) {
						this.splashImage = null;
						this.splashImage = loadImage("sp");
						this.aboutImage = loadImage("about");
					}
					if (this.splashTimer == 60) {
						this.menuBackground = loadImage("menu");
						this.aboutImage = loadImage("about");
						this.menuIcons = new Image[6];
						for (int i = 0; i < 6; i++) {
							this.menuIcons[i] = loadImage("m" + i);
						}
						this.logoImage = loadImage("logo");
						this.pageBackground = loadImage("back");
					}
					g.setColor(-1);
					g.setClip(0, 0, 176, 204);
					g.fillRect(0, 0, 176, 204);
					g.drawImage(this.splashImage, 88, 102, 3);
				} else {
					this.screenState = 1;
					this.splashTimer = 0;
					this.splashImage = null;
					System.gc();
				}
				break;
			case 1: // Phase 1: main menu
				g.setColor(-1);
				g.setClip(0, 0, 176, 204);
				g.fillRect(0, 0, 176, 204);
				g.drawImage(this.menuBackground, 88, 102, 3);
				// The logo holds for 40 frames. After that menuActive lets select act, and only
				// the selected icon is drawn over the background.
				if (this.splashTimer < 40) {
					this.splashTimer++;
					g.drawImage(this.logoImage, 88, 102, 3);
				} else {
					this.menuActive = true;
					for (int i = 0; i < 6; i++) {
						if (this.menuIndex == i) {
							g.drawImage(this.menuIcons[i], this.menuIconX[i], this.menuIconY[i], 20);
						}
					}
				}
				break;
			case 2: // Phase 2: town scene
				// Fixed origin shared by both town menus.
				this.menuX = 54;
				this.menuY = 53;
				g.drawImage(this.mapBackground, 0, 0, 20);
				g.drawImage(this.dateImage, 0, 0, 20);
				drawTurnNumber(g);

				// The banner is anchored by its top-right corner (anchor 24) at x 176 and moves
				// with panelY as it slides in; the rank cell below is clipped to 48×11.
				g.setClip(64, this.panelY, 112, 33);
				g.drawImage(this.rankBanner, 176, this.panelY, 24);
				g.setClip(121, this.panelY + 8, 48, 11);
				if (this.rank == 0) {
					g.drawImage(this.rankImage, 121, this.panelY + 8, 20);
				} else if (this.rank == 1) {
					g.drawImage(this.rankImage, 73, this.panelY + 8, 20);
				} else if (this.rank == 2) {
					g.drawImage(this.rankImage, 25, this.panelY + 8, 20);
				} else {
					g.drawImage(this.rankImage, -23, this.panelY + 8, 20);
				}
				// The clip height follows panelHeight, so the talk panel unrolls downward from y
				// 134.
				g.setClip(0, 134, 176, this.panelHeight);
				g.drawImage(this.talkPanel, 0, 134, 20);

				// drawDialog may close the dialog here and run handleTransitions, which can change
				// location, images and screenState in the middle of this frame.
				if (this.dialogOpen) {
					drawDialog(g);
				}

				// In the town only the houses draw a portrait; its clip width follows panelWidth.
				switch (this.location) {
					case 4:
					case 5:
					case 6:
					case 7:
						g.setClip(91, 27, this.panelWidth, 107);
						g.drawImage(this.portrait, 91, 27, 20);
						break;
				}

				// After 10 black frames the rest line opens. Closing it runs handleTransitions,
				// which ends the fade and, at month end, enters the council.
				if (this.fading) {
					if (this.timer < 10) {
						g.setClip(0, 0, 176, 204);
						g.setColor(0);
						g.fillRect(0, 0, 176, 204);
						timer++;
					} else if (!this.dialogOpen) {
						showDialog("~休息一夜，蜀子的体~力恢复了~");
					}
				}
				// Hand-in at the palace: when progress is 100 here, merit rises by 1 and progress
				// goes back to 0, so this runs a single time. Before day 21 the item for the
				// finished task type is added too; from day 21 on, only the plain thanks line
				// shows. Example: task 2 reported on day 12 adds one to items[1].
				if (this.location == 6 && this.taskProgress == 100) {
					this.taskProgress = 0;
					this.merit++;
					if (this.day < 21) {
						if (this.taskType == 1) {
							if (!this.dialogOpen) {
								showDialog("~蜀子将军果然不负本~王重托！赏！~蜀子得到了宝物太平~要术(使用可恢复40%~血量)。功勋上升1点~");
							}
							this.items[0]++;
							this.taskType = 0;
						}
						if (this.taskType == 2) {
							if (!this.dialogOpen) {
								showDialog("~蜀子将军果然不负本~王重托！赏！~蜀子得到了宝物紫锦~囊(使用可恢复40%法~术)。功勋上升1点。~");
							}
							this.items[1]++;
							this.taskType = 0;
						}
						if (this.taskType == 3) {
							if (!this.dialogOpen) {
								showDialog("~蜀子将军果然不负本~王重托！赏！~蜀子得到了宝物青龙~胆(使用可恢复100%血~量)。功勋上升1点。~");
							}
							this.items[2]++;
							this.taskType = 0;
						}
						if (this.taskType == 4) {
							if (!this.dialogOpen) {
								showDialog("~蜀子将军果然不负本~王重托！赏！~蜀子得到了宝物朱雀~(使用可恢复100%法~术)。功勋上升1点。~");
							}
							this.items[3]++;
							this.taskType = 0;
						}
					} else {
						this.taskType = 0;
						if (!this.dialogOpen) {
							showDialog("~有劳蜀子将军了。~~蜀子完成任务功勋上~升1点。~");
						}
					}
					// Arriving from a house, the select that closed the farewell line is spent, so
					// the line starts on its first page.
					if (!this.selectPressed && this.dialogScrollIndex == -1) {
						this.dialogScrollIndex = 1;
					}
				}

				// Entries follow the location and the active task, and the box height is entries ×
				// fontHeight + 8. The third market entry is a task action only while task 1 or 4
				// is active; otherwise it is rest.
				if (this.actionMenuOpen) {
					g.setColor(-1);
					g.setClip(0, 184, 176, 20);
					g.drawString("返回", 1, 203, 36);
					if (menuItems != null) {
						menuItems = null;
					}
					switch (this.location) {
						case 4:
							menuItems = new String[] {
									"移动",
									"人物属性",
									"对话",
									"习武"
							};
							drawFramedBox(g, this.menuX, this.menuY, 4 * charWidth + 8, 4 * fontHeight + 8);
							break;
						case 5:
							menuItems = new String[] {
									"移动",
									"人物属性",
									"对话",
									"研习兵法"
							};
							drawFramedBox(g, this.menuX, this.menuY, 4 * charWidth + 8, 4 * fontHeight + 8);
							break;
						case 6:
							menuItems = new String[] {
									"移动",
									"人物属性",
									"对话",
									"与王论道"
							};
							drawFramedBox(g, this.menuX, this.menuY, 4 * charWidth + 8, 4 * fontHeight + 8);
							break;
						case 7:
							menuItems = new String[] {
									"移动",
									"人物属性",
									"对话",
									"读书"
							};
							drawFramedBox(g, this.menuX, this.menuY, 4 * charWidth + 8, 4 * fontHeight + 8);
							break;
						case 8:
							// Example: with task 4 active the market menu has four entries; with
							// no task it has three, and cursor 2 rests.
							if (this.taskType == 1 && !this.noTask) {
								menuItems = new String[] {
										"移动",
										"人物属性",
										"战地勘察",
										"休息"
								};
								drawFramedBox(g, this.menuX, this.menuY, 4 * charWidth + 8, 4 * fontHeight + 8);
							} else if (this.taskType == 4 && !this.noTask) {
								menuItems = new String[] {
										"移动",
										"人物属性",
										"带兵出征",
										"休息"
								};
								drawFramedBox(g, this.menuX, this.menuY, 4 * charWidth + 8, 4 * fontHeight + 8);
							} else {
								menuItems = new String[] {
										"移动",
										"人物属性",
										"休息"
								};
								drawFramedBox(g, this.menuX, this.menuY, 4 * charWidth + 8, 3 * fontHeight + 8);
							}
							break;
						case 13:
							if (this.taskType == 3 && !this.noTask) {
								menuItems = new String[] {
										"移动",
										"人物属性",
										"训练精兵"
								};
								drawFramedBox(g, this.menuX, this.menuY, 4 * charWidth + 8, 3 * fontHeight + 8);
							} else {
								menuItems = new String[] {
										"移动",
										"人物属性"
								};
								drawFramedBox(g, this.menuX, this.menuY, 4 * charWidth + 8, 2 * fontHeight + 8);
							}
							break;
						case 14:
							if (this.taskType == 2 && !this.noTask) {
								menuItems = new String[] {
										"移动",
										"人物属性",
										"制造武器"
								};
								drawFramedBox(g, this.menuX, this.menuY, 4 * charWidth + 8, 3 * fontHeight + 8);
							} else {
								menuItems = new String[] {
										"移动",
										"人物属性"
								};
								drawFramedBox(g, this.menuX, this.menuY, 4 * charWidth + 8, 2 * fontHeight + 8);
							}
							break;
					}
					// The entry under the cursor is drawn red, the others white.
					g.setClip(0, 0, 176, 204);
					g.setColor(-1);
					for (int i = 0; i < menuItems.length; i++) {
						if (this.cursor == i) {
							g.setColor(255, 0, 0);
						}
						g.drawString(menuItems[i], this.menuX + 4, this.menuY + 4 + i * fontHeight, 20);
						g.setColor(-1);
					}
				}

				// Destinations exclude the current place. Each list's order must match the ids
				// chosen in keyPressed and handleTransitions: from location 4, entries 0–5 lead to
				// 6, 7, 5, 13, 14 and 8.
				if (this.locationMenuOpen) {
					g.setColor(-1);
					g.setClip(0, 184, 176, 20);
					g.drawString("返回", 1, 203, 36);
					if (menuItems != null) {
						menuItems = null;
					}
					switch (this.location) {
						case 4:
							menuItems = new String[] {
									"王宫",
									"军师府",
									"关府",
									"练兵场",
									"锻造所",
									"市集"
							};
							break;
						case 5:
							menuItems = new String[] {
									"王宫",
									"军师府",
									"张府",
									"练兵场",
									"锻造所",
									"市集"
							};
							break;
						case 6:
							menuItems = new String[] {
									"军师府",
									"关府",
									"张府",
									"练兵场",
									"锻造所",
									"市集"
							};
							break;
						case 7:
							menuItems = new String[] {
									"王宫",
									"关府",
									"张府",
									"练兵场",
									"锻造所",
									"市集"
							};
							break;
						case 8:
							menuItems = new String[] {
									"王宫",
									"军师府",
									"关府",
									"张府",
									"练兵场",
									"锻造所"
							};
							break;
						case 13:
							menuItems = new String[] {
									"王宫",
									"军师府",
									"关府",
									"张府",
									"锻造所",
									"市集"
							};
							break;
						case 14:
							menuItems = new String[] {
									"王宫",
									"军师府",
									"关府",
									"张府",
									"练兵场",
									"市集"
							};
							break;
					}
					// Three glyphs wide, since no destination name is longer.
					drawFramedBox(g, this.menuX, this.menuY, 3 * charWidth + 8, 6 * fontHeight + 8);
					g.setClip(0, 0, 176, 204);
					g.setColor(16777215);
					for (int i = 0; i < menuItems.length; i++) {
						if (this.cursor == i) {
							g.setColor(16711680);
						}
						g.drawString(menuItems[i], this.menuX + 4, this.menuY + 4 + i * fontHeight, 20);
						g.setColor(16777215);
					}
				}

				g.setColor(-1);
				g.setClip(0, 184, 176, 20);
				g.drawString("菜单", 175, 203, 40);
				break;
			case 3:
				drawStatusPage(g);
				break;
			case 19:
				drawCourtPage(g);
				break;
			// Lines sit 20 px apart and shift up 20 px per helpScroll, clipped above y 25; the
			// first seven are drawn unconditionally and later ones are added as helpScroll grows.
			// Example: at helpScroll 3 the heading lands at y −35 and is clipped, while the line
			// based at 205 shows at 145.
			case 9:
				g.drawImage(this.pageBackground, 0, 0, 20);
				g.setColor(-1);
				g.setClip(0, 25, 176, 179);
				g.drawString("游戏简介：", (176 - 5 * charWidth) / 2, 25 - this.helpScroll * 20, 0);
				g.drawString("魏蜀吴三分天下，蜀", (176 - 9 * charWidth) / 2, 45 - this.helpScroll * 20, 0);
				g.drawString("吴结盟，鼎足之势已", (176 - 9 * charWidth) / 2, 65 - this.helpScroll * 20, 0);
				g.drawString("成。天下暂时恢复了", (176 - 9 * charWidth) / 2, 85 - this.helpScroll * 20, 0);
				g.drawString("平静。刘备听从诸葛", (176 - 9 * charWidth) / 2, 105 - this.helpScroll * 20, 0);
				g.drawString("亮的荐言，对内实行", (176 - 9 * charWidth) / 2, 125 - this.helpScroll * 20, 0);
				g.drawString("休养生息，提拔年轻", (176 - 9 * charWidth) / 2, 145 - this.helpScroll * 20, 0);
				if (this.helpScroll > 0) {
					g.drawString("将领。蜀子为军内一", (176 - 9 * charWidth) / 2, 165 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 1) {
					g.drawString("名校尉，平时可以找", (176 - 9 * charWidth) / 2, 185 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 2) {
					g.drawString("蜀国的各个将领学习", (176 - 9 * charWidth) / 2, 205 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 3) {
					g.drawString("本领。每月一号要参", (176 - 9 * charWidth) / 2, 225 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 4) {
					g.drawString("加蜀国的会议接受本", (176 - 9 * charWidth) / 2, 245 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 5) {
					g.drawString("月的任务，在下月会", (176 - 9 * charWidth) / 2, 265 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 6) {
					g.drawString("议前完成任务可增加", (176 - 9 * charWidth) / 2, 285 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 7) {
					g.drawString("功勋，功勋的多少将", (176 - 9 * charWidth) / 2, 305 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 8) {
					g.drawString("决定官职的高低，提", (176 - 9 * charWidth) / 2, 325 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 9) {
					g.drawString("前10天完成任务并到", (176 - 9 * charWidth) / 2, 345 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 10) {
					g.drawString("王宫提交任务将得到", (176 - 9 * charWidth) / 2, 365 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 11) {
					g.drawString("特殊奖励。蜀子的目", (176 - 9 * charWidth) / 2, 385 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 12) {
					g.drawString("标是要成为蜀国的大", (176 - 9 * charWidth) / 2, 405 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 13) {
					g.drawString("将军，兴旺蜀国！", (176 - 9 * charWidth) / 2, 425 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 14) {
					g.drawString("按键帮助：", (176 - 9 * charWidth) / 2, 445 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 15) {
					g.drawString("2/上方向键:向上移动", (176 - 9 * charWidth) / 2, 465 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 16) {
					g.drawString("4/左方向键:向左移动", (176 - 9 * charWidth) / 2, 485 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 17) {
					g.drawString("6/右方向键:向右移动", (176 - 9 * charWidth) / 2, 505 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 18) {
					g.drawString("8/下方向键:向下移动", (176 - 9 * charWidth) / 2, 525 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 19) {
					g.drawString("5/中键:确定及调出游", (176 - 9 * charWidth) / 2, 545 - this.helpScroll * 20, 0);
				}
				if (this.helpScroll > 20) {
					g.drawString("戏选项", (176 - 9 * charWidth) / 2, 565 - this.helpScroll * 20, 0);
				}
				// The down triangle shows while more lines remain (below 21), and the up triangle
				// once the page has scrolled.
				if (this.helpScroll < 21) {
					g.drawLine(17, 168, 19, 176);
					g.drawLine(21, 168, 19, 176);
					g.drawLine(17, 168, 21, 168);
				}
				if (this.helpScroll > 0) {
					g.drawLine(23, 176, 27, 176);
					g.drawLine(23, 176, 25, 168);
					g.drawLine(25, 168, 27, 176);
				}
				g.setColor(-1);
				g.setClip(0, 184, 176, 20);
				g.drawString("返回", 1, 203, 36);
				break;
			// Select in this phase toggles gameMidlet.musicOn; this text only reflects it.
			case 10:
				g.drawImage(this.pageBackground, 0, 0, 20);
				g.setClip(0, 0, 176, 204);
				g.setColor(2814719);
				if (gameMidlet.musicOn) {
					g.drawString("音乐：开", 60, 90, 20);
				} else {
					g.drawString("音乐：关", 60, 90, 20);
				}
				g.setColor(-1);
				g.drawString("返回", 1, 203, 36);
				g.drawString("更改", 175, 203, 40);
				break;
			// Lines are 20 px apart and shift up by panelY inside a two-line window at y 140.
			// run() raises panelY until 180, after which UP and DOWN move it 20 px at a time.
			// Example: at panelY 40 the third line sits at y 140.
			case 18:
				g.drawImage(this.mapBackground, 0, 0, 20);
				g.drawImage(this.portrait, 0, 134, 36);
				g.drawImage(this.talkPanel, 0, 184, 36);
				g.setColor(-1);
				g.setClip(0, 140, 176, 40);
				for (int i = 0; i < this.storyLines.length; i++) {
					this.helpScroll = i;
					g.drawString(this.storyLines[i], (176 - charWidth * 9) / 2, 140 + 20 * i - this.panelY, 20);
				}
				if (this.confirmReady) {
					g.setClip(0, 184, 176, 20);
					g.drawString("确定", 175, 203, 40);
				}
				break;
			// The clip height panelY grows from the top, revealing the intro lines downward; run()
			// stops it at 150, where the confirm label appears.
			case 11:
				g.drawImage(this.endingImage, 0, 0, 20);
				g.setClip(0, 30, 176, this.panelY);
				g.setColor(0x40A9);
				for (int i = 0; i < this.introLines.length; i++) {
					g.drawString(this.introLines[i], (176 - charWidth * 9) / 2, 30 + 20 * i, 20);
				}
				if (this.panelY == 150) {
					g.setClip(0, 184, 176, 20);
					g.drawString("确定", 175, 203, 40);
				}
				break;
			// Scene resources load in four steps, one per frame, so the loading text stays drawn.
			// The first step frees the menu images before loading anything.
			case 12:
				drawLoading(g);
				if (this.timer < 4) {
					if (this.timer == 0) {
						for (int i = 0; i < 6; i++) {
							this.menuIcons[i] = null;
						}
						this.menuIcons = null;
						this.menuBackground = null;
						this.logoImage = null;
						System.gc();

						this.rankBanner = loadImage("guanwei");
						this.rankImage = loadImage("junxian");
						this.dateImage = loadImage("date");
					}
					if (this.timer == 1) {
						this.mapBackground = loadImage("market");
						this.portrait = loadImage("mainhead");
						this.abilityImage = loadImage("ability");
					}
					if (this.timer == 2) {
						this.cornerImage = loadImage("jiao");
						this.endingImage = loadImage("over");
						this.talkPanel = loadImage("talk");
						this.cursorImage = loadImage("point");
					}
					if (this.timer == 3) {
						this.systemMenuImage = loadImage("systemmenu");
						this.taskImage = loadImage("task");
						this.numberImage = loadImage("num");
					}
					this.timer++;
				} else {
					// When continueGame is true the saved record is tried first, and the scene
					// images for the restored location are loaded. Otherwise resetGame starts the
					// intro.
					if (this.continueGame) {
						if (gameMidlet.musicOn) {
							playMusic();
						}
						loadOrReset();
						this.screenState = 2;
						// The loading steps already set the market images; here they are replaced
						// by those of the restored location.
						if (this.mapBackground != null) {
							this.mapBackground = null;
						}
						if (this.portrait != null) {
							this.portrait = null;
						}
						switch (this.location) {
							case 7:
								this.mapBackground = loadImage("zhuhome");
								this.portrait = loadImage("zhuge");
								break;
							case 6:
								this.mapBackground = loadImage("palace");
								this.portrait = loadImage("liu");
								break;
							case 5:
								this.mapBackground = loadImage("guanhome");
								this.portrait = loadImage("guan");
								break;
							case 4:
								this.mapBackground = loadImage("zhanghome");
								this.portrait = loadImage("zhang");
								break;
							case 8:
								this.mapBackground = loadImage("market");
								break;
							case 13:
								this.mapBackground = loadImage("bingying");
								break;
							case 14:
								this.mapBackground = loadImage("zhuzao");
								break;
						}
					} else {
						if (gameMidlet.musicOn) {
							playMusic();
						}
						resetGame();
					}
					this.timer = 0;
				}
				break;
			// Cursor rows are 25 px apart. keyPressed treats them as 0 resume, 1 save, 2 help, 3
			// music toggle, 4 main menu and 5 exit, and the right label reads change only on row
			// 3.
			case 15:
				g.drawImage(this.pageBackground, 0, 0, 20);
				g.drawImage(this.systemMenuImage, 55, 30, 20);
				g.setClip(37, 35 + this.cursor * 25, 10, 10);
				g.drawImage(this.cursorImage, 37, 35 + this.cursor * 25, 20);
				g.setColor(10090004);
				g.setClip(0, 0, 176, 184);
				if (gameMidlet.musicOn) {
					g.drawString("开", 91, 107, 20);
				} else {
					g.drawString("关", 91, 107, 20);
				}
				g.setColor(-1);
				g.setClip(0, 184, 176, 20);
				if (this.cursor == 3) {
					g.drawString("更改", 175, 203, 40);
				} else {
					g.drawString("确定", 175, 203, 40);
				}
				break;
			case 16:
				battleMenu.paint(g);
				break;
			// A 20-frame animation of the chosen action, then the result line and a return to the
			// town. Houses and sites alternate effectImage frames (the first while timer % 9 is
			// below 5); the market shows only the first frame.
			case 17:
				if (this.timer < 20) {
					this.timer++;
					g.drawImage(this.mapBackground, 0, 0, 20);
					g.drawImage(this.dateImage, 0, 0, 20);
					drawTurnNumber(g);

					g.setClip(64, 0, 112, 33);
					g.drawImage(this.rankBanner, 176, 0, 24);
					g.setClip(121, this.panelY + 8, 48, 11);
					if (this.rank == 0) {
						g.drawImage(this.rankImage, 121, this.panelY + 8, 20);
					} else if (this.rank == 1) {
						g.drawImage(this.rankImage, 73, this.panelY + 8, 20);
					} else if (this.rank == 2) {
						g.drawImage(this.rankImage, 25, this.panelY + 8, 20);
					} else {
						g.drawImage(this.rankImage, -23, this.panelY + 8, 20);
					}
					g.setClip(0, 134, 176, 50);
					g.drawImage(this.talkPanel, 0, 134, 20);
					g.setClip(38, 44, 100, 90);
					switch (this.location) {
						case 4:
						case 5:
						case 6:
						case 7:
						case 13:
						case 14:
							if (this.timer % 9 < 5) {
								g.drawImage(this.effectImage, 38, 44, 20);
							} else {
								g.drawImage(this.effectImage, -62, 44, 20);
							}
							break;
						case 8:
							g.drawImage(this.effectImage, 38, 44, 20);
							break;
					}
				} else {
					// Set before showDialog so the result line starts on its first page without a
					// press.
					this.animationDone = true;
					if (!this.dialogOpen) {
						switch (this.location) {
							case 4:
								if (this.strength < 100) {
									showDialog(
											"~蜀子经张飞将军指点~武艺，武力增加1点~");
								} else {
									showDialog("~蜀子的武力已达上限~~");
								}
								break;
							case 5:
								if (this.command < 100) {
									showDialog(
											"~蜀子向关羽将军研习~统兵之道，统御力上~升1点.~");
								} else {
									showDialog("~蜀子的统御已达上限~~");
								}
								break;
							case 6:
								if (this.virtue < 100) {
									showDialog(
											"~蜀子与主公进行一番~深谈，如沐春风，德~望加1点~");
								} else {
									showDialog("~蜀子的德望已达上限~~");
								}
								break;
							case 7:
								if (this.wisdom < 100) {
									showDialog(
											"~蜀子听诸葛丞相讲解~兵法，智力上升1点~");
								} else {
									showDialog("~蜀子的智力已达上限~~");
								}
								break;
							case 8:
								if (this.taskType == 1) {
									if (this.taskProgress < 100) {
										showDialog(
												"~勘察工作进展顺利，~完成了对局部地区的~勘察。~");
									} else {
										showDialog("~勘察任务已完成，可~以去王宫交任务了~");
									}
								}
								break;
							case 13:
								if (this.taskType == 3) {
									if (this.taskProgress < 100) {
										showDialog(
												"~蜀子治军严明，练兵~有方，士兵训练度增~加。~");
									} else {
										showDialog("~练兵任务已完成，可~以去王宫交任务了~");
									}
								}
								break;
							case 14:
								if (this.taskType == 2) {
									if (this.taskProgress < 100) {
										showDialog(
												"~铸造工作进展顺利，~武器制造任务尚未完~成~");
									} else {
										showDialog("~完成了武器制造的任~务，可以去王宫交任~务了~");
									}
								}
								break;
							default:
								break;
						}
					}
					// The line opened above is drawn by the town phase from the next frame on.
					this.screenState = 2;
					this.timer = 0;
				}
				break;
			case 20:
				g.setColor(-1);
				g.setClip(0, 0, 176, 204);
				g.fillRect(0, 0, 176, 204);
				g.drawImage(this.aboutImage, 0, 0, 20);
				g.setColor(-1);
				g.setClip(0, 184, 176, 20);
				g.drawString("返回", 1, 203, 36);
				break;
		}
	}

	/**
	 * Draws the palace scene with banner and portrait, then runs the council step held in
	 * subState. Each step opens a line and waits, and handleTransitions moves on when that line
	 * closes; steps that need no line move on directly while no dialog is open.
	 */
	private void drawCourtPage(Graphics g) {
		this.menuX = 54;
		this.menuY = 50;
		g.drawImage(this.mapBackground, 0, 0, 20);
		g.drawImage(this.dateImage, 0, 0, 20);
		drawTurnNumber(g);

		g.setClip(64, this.panelY, 112, 33);
		g.drawImage(this.rankBanner, 176, this.panelY, 24);
		g.setClip(121, this.panelY + 8, 48, 11);
		if (this.rank == 0) {
			g.drawImage(this.rankImage, 121, this.panelY + 8, 20);
		} else if (this.rank == 1) {
			g.drawImage(this.rankImage, 73, this.panelY + 8, 20);
		} else if (this.rank == 2) {
			g.drawImage(this.rankImage, 25, this.panelY + 8, 20);
		} else {
			g.drawImage(this.rankImage, -23, this.panelY + 8, 20);
		}
		g.setClip(91, 27, 85, 107);
		g.drawImage(this.portrait, 91, 27, 20);
		g.setClip(0, 134, 176, 50);
		g.drawImage(this.talkPanel, 0, 134, 20);

		if (this.dialogOpen) {
			drawDialog(g);
		}
		switch (this.subState) {
			// An unfinished task draws a rebuke. A finished one (progress 100) adds 1 merit and
			// clears the task once; with neither, the report is skipped.
			case 0:
				if (!this.noTask) {
					if (!this.dialogOpen) {
						showDialog("~蜀子将军没有完成任~务，今后要多向别的~将军学习，不要辜负~本王的期望。~");
					}
				} else if (this.taskProgress == 100) {
					if (!this.dialogOpen) {
						showDialog("~有劳蜀子将军了。~~蜀子完成任务功勋上~升1点。~");
					}
					this.merit++;
					this.taskType = 0;
					this.taskProgress = 0;
				} else if (!this.dialogOpen) {
					this.subState = 1;
				}
				return;
			case 1:
				// Rank thresholds by merit are: below 18 rank 0, 18–51 rank 1, 52–90 rank 2, 91 or
				// more rank 3. Demotions are checked before promotions, and each pass changes rank
				// at most once and returns. When nothing applies and no line is open, subState 3 opens the
				// meeting.
				// Example: merit 55 at rank 0 is promoted straight to rank 2.
				if (this.merit < 18 && this.rank > 0) {
					if (!this.dialogOpen) {
						showDialog("~蜀子将军寸功未立且~屡次为敌军所败，毁~我军威，降为军议校~尉以观后效！！~");
					}
					this.rank = 0;
					return;
				}
				if (this.merit >= 18 && this.merit < 52 && this.rank == 2) {
					if (!this.dialogOpen) {
						showDialog("~蜀子将军寸功未立且~屡次为敌军所败，毁~我军威，降为牙门将~军以观后效！！~");
					}
					this.rank = 1;
					return;
				}
				if (this.merit >= 52 && this.merit < 91 && this.rank == 3) {
					if (!this.dialogOpen) {
						showDialog("~蜀子将军寸功未立且~屡次为敌军所败，毁~我军威，降为征北将~军以观后效！！~");
					}
					this.rank = 2;
					return;
				}
				if (this.merit >= 18 && this.merit < 52 && this.rank == 0) {
					if (!this.dialogOpen) {
						showDialog("~蜀子将军屡立战功，~擢升为牙门将军~");
					}
					this.rank = 1;
					return;
				}
				if (this.merit >= 52 && this.merit < 91 && this.rank < 2) {
					if (!this.dialogOpen) {
						showDialog("~蜀子将军屡立战功，~擢升为征北将军~");
					}
					this.rank = 2;
					return;
				}
				if (this.merit >= 91 && this.rank < 3) {
					if (!this.dialogOpen) {
						showDialog("~蜀子将军屡立战功，~擢升为大将军~");
					}
					this.rank = 3;
					return;
				}
				if (!this.dialogOpen) {
					this.subState = 3;
				}
				return;
			// Draws a second banner, offset by slideOffset, beside the usual one.
			case 2:
				g.setClip(64 + this.slideOffset, 0, 112, 33);
				g.drawImage(this.rankBanner, 64 + this.slideOffset, 0, 20);
				g.setClip(121 + this.slideOffset, 8, 47, 11);
				g.drawImage(this.rankImage, 121 + this.slideOffset, 8, 20);

				g.setClip(6, this.panelY, 112, 33);
				g.drawImage(this.rankBanner, 64, this.panelY, 20);
				g.setClip(121, 8, 48, 11);
				if (this.rank == 0) {
					g.drawImage(this.rankImage, 121, this.panelY + 8, 20);
				} else if (this.rank == 1) {
					g.drawImage(this.rankImage, 73, this.panelY + 8, 20);
				} else if (this.rank == 2) {
					g.drawImage(this.rankImage, 25, this.panelY + 8, 20);
				} else {
					g.drawImage(this.rankImage, -23, this.panelY + 8, 20);
				}
				return;
			// Closing this line moves to step 4 with cursor 0.
			case 3:
				if (!this.dialogOpen) {
					showDialog("~本月会议开始，这个~月我们需要做下面的~事情，诸公请看：~");
				}
				return;
			case 4:
				// Below rank 1 only the first two tasks are offered, and the UP and DOWN wrap in
				// keyPressed uses the same 2 or 4 entries. At missionStage 2 the prompt waits for
				// select to accept or back to return to the list.
				if (this.missionStage == 0) {
					if (this.rank < 1) {
						menuItems = new String[] {
								"战地勘察",
								"制造武器"
						};
						drawFramedBox(g, this.menuX, this.menuY, 4 * charWidth + 8, 2 * fontHeight + 8);
					} else {
						menuItems = new String[] {
								"战地勘察",
								"制造武器",
								"训练精兵",
								"带兵出征"
						};
						drawFramedBox(g, this.menuX, this.menuY, 4 * charWidth + 8, 4 * fontHeight + 8);
					}
					g.setClip(0, 0, 176, 204);
					g.setColor(16777215);
					for (int i = 0; i < menuItems.length; i++) {
						if (this.cursor == i) {
							g.setColor(16711680);
						}
						g.drawString(menuItems[i], this.menuX + 4, this.menuY + 4 + i * fontHeight, 20);
						g.setColor(16777215);
					}
				}
				if (this.missionStage == 2) {
					drawFramedBox(g, (176 - charWidth * 9) / 2 - 4, this.menuY, 9 * charWidth + 8, 4 * fontHeight + 8);
					g.setClip(0, 0, 176, 204);
					g.setColor(16711680);
					g.drawString("确定接受此任务么？", (176 - charWidth * 9) / 2, this.menuY + 4, 20);
					g.setColor(-1);
					g.drawString("确定", 173, 201, 40);
					g.drawString("取消", 3, 201, 36);
				}
				break;
		}
	}

	/**
	 * Each stat prints as value/100. The progress bar is a 100-px white track with a red fill of
	 * taskProgress pixels, so 37 progress fills 37 px. The rank cell sits 1 px left of where the
	 * scenes draw it.
	 */
	private void drawStatusPage(Graphics g) {
		g.drawImage(this.pageBackground, 0, 0, 20);
		g.drawImage(this.abilityImage, 0, 0, 20);
		g.setClip(120, 8, 48, 11);
		if (this.rank == 0) {
			g.drawImage(this.rankImage, 120, 8, 20);
		} else if (this.rank == 1) {
			g.drawImage(this.rankImage, 72, 8, 20);
		} else if (this.rank == 2) {
			g.drawImage(this.rankImage, 24, 8, 20);
		} else {
			g.drawImage(this.rankImage, -24, 8, 20);
		}
		g.setColor(-1);
		g.setClip(0, 0, 176, 204);
		g.drawString(new StringBuffer().append(this.merit).append("/100").toString(), 110, 33, 20);
		g.drawString(new StringBuffer().append(this.stamina).append("/100").toString(), 110, 59, 20);
		g.drawString(new StringBuffer().append(this.command).append("/100").toString(), 33, 90, 20);
		g.drawString(new StringBuffer().append(this.strength).append("/100").toString(), 121, 90, 20);
		g.drawString(new StringBuffer().append(this.wisdom).append("/100").toString(), 33, 121, 20);
		g.drawString(new StringBuffer().append(this.virtue).append("/100").toString(), 121, 121, 20);
		String taskname = null;
		if (this.taskType == 0) {
			taskname = "无";
		}
		if (this.taskType == 1) {
			taskname = "战地勘察";
		}
		if (this.taskType == 2) {
			taskname = "制作武器";
		}
		if (this.taskType == 3) {
			taskname = "训练精兵";
		}
		if (this.taskType == 4) {
			taskname = "带兵出征";
		}
		g.drawString(taskname, 70, 149, 20);
		g.drawString(new StringBuffer().append("完成度：").append(this.taskProgress).append("/100").toString(), 46, 167, 20);
		g.setColor(-1);
		g.fillRect(38, 187, 100, 8);
		g.setColor(16711680);
		g.fillRect(38, 187, this.taskProgress, 8);
		g.setColor(-1);
		g.drawString("返回", 3, 201, 36);
	}

	// --- Framed dialog box ---
	public final void drawFramedBox(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		g.setColor(16776960);
		g.drawLine(x, y, x + width, y);
		g.drawLine(x, y, x, y + height);
		g.drawLine(x + width - 1, y, x + width - 1, y + height);
		g.drawLine(x, y + height - 1, x + width, y + height - 1);
		g.drawLine(x + 1, y + 1, x + width - 1, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + height - 1);
		g.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
		g.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
		g.setColor(5872105);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
		g.setClip(x - 2, y - 2, 15, 15);
		g.drawImage(this.cornerImage, x - 2, y - 2, 20);
		g.setClip(x + width - 13, y - 2, 15, 15);
		g.drawImage(this.cornerImage, x + width - 43, y - 2, 20);
		g.setClip(x - 2, y + height - 13, 15, 15);
		g.drawImage(this.cornerImage, x - 17, y + height - 13, 20);
		g.setClip(x + width - 13, y + height - 13, 15, 15);
		g.drawImage(this.cornerImage, x + width - 58, y + height - 13, 20);
	}

	// --- Dialog system ---
	// '~' separates the lines of a dialog text; two lines are shown at a time.
	private void showDialog(String text) {
		// dialogTagCount ends up holding the total number of '~' separators in the text.
		// drawDialog closes the dialog once dialogScrollIndex reaches it. Example: "~a~b~c~"
		// has 4 separators. Lines a and b show at 1, line c shows at 3, and the next select makes
		// 5 and closes.
		this.dialogText = text;
		this.dialogTagCount = 0;
		// dialogScrollIndex is the number of the '~' after which the two shown lines start. Dialogs
		// opened with no key press (after an action animation, after the night fade, and at
		// council steps other than the task choice) start at 1, the first line after the leading
		// '~'. The others are opened while a select press is being handled and start at -1. If
		// that press is still flagged when drawDialog runs, it adds 2 and lands on 1.
		if (this.animationDone || this.fading || (this.screenState == 19 && this.subState != 4)
				|| (this.screenState == 19 && this.subState == 4 && this.missionStage == 2)) {
			this.dialogScrollIndex = 1;
		} else {
			this.dialogScrollIndex = -1;
		}
		for (int i = 0; i < this.dialogText.length(); i++) {
			if (this.dialogText.charAt(i) == '~') {
				this.dialogTagCount = (byte) (this.dialogTagCount + 1);
			}
		}
		this.dialogOpen = true;
	}

	/**
	 * Called from paint while dialogOpen is set, once per frame.
	 */
	private void drawDialog(Graphics g) {
		StringBuffer buf = new StringBuffer();
		byte lineCount = 0;
		// Each select moves forward two lines. Closing resets dialogScrollIndex by the same rule as
		// showDialog and clears animationDone. It then runs handleTransitions, so any scene change
		// waits until the player dismisses the text.
		if (this.selectPressed) {
			this.selectPressed = false;
			this.dialogScrollIndex = (byte) (this.dialogScrollIndex + 2);
			if (this.dialogScrollIndex >= this.dialogTagCount) {
				this.dialogOpen = false;
				if (this.animationDone || this.fading || (this.screenState == 19 && this.subState != 4)
						|| (this.screenState == 19 && this.subState == 4 && this.missionStage == 2)) {
					this.dialogScrollIndex = 1;
					if (this.animationDone) {
						this.animationDone = false;
					}
				} else {
					this.dialogScrollIndex = -1;
				}
				handleTransitions();
				return;
			}
		}
		g.setColor(-1);
		// Counts separators up to the one numbered dialogScrollIndex. It then collects characters
		// up to each following '~' and draws that segment 20 px below the previous one, stopping
		// after two lines. Text after the last '~' is never drawn, so every dialog string must end
		// with '~'. "~~" yields an empty line.
		for (int i = 0; i < dialogText.length(); i++) {
			if (dialogText.charAt(i) == '~') {
				lineCount = (byte) (lineCount + 1);
			}
			// While dialogScrollIndex is −1 no count matches, so nothing is drawn until a press
			// moves it to 1.
			if (lineCount == this.dialogScrollIndex) {
				lineCount = 0;
				for (int j = i + 1; j < dialogText.length(); j++) {
					char ch;
					if ((ch = this.dialogText.charAt(j)) == '~') {
						g.setClip(0, 134, 176, 50);
						// The two lines sit at y 139 and 159, inside the 50-px panel clip.
						g.drawString(buf.toString(), 15, lineCount * 20 + 139, 20);
						lineCount = (byte) (lineCount + 1);
						buf.delete(0, buf.length());
						if (lineCount >= 2) {
							buf = null;
							// Setting i to the length also ends the outer loop.
							i = this.dialogText.length();
							break;
						}
					} else {
						buf.append(ch);
					}
				}
			}
		}
	}

	// Runs when a dialog is closed.
	private void handleTransitions() {
		// Council: 0 → 1, 1 → 3 and 3 → 4 as each step's line closes. In step 4 the task
		// description leads to the confirm prompt, and the accepted line ends the council and
		// loads the market scene; rest and month end happen only at the market, so location is
		// still 8 there.
		if (this.screenState == 19) {
			switch (this.subState) {
				case 0:
					this.subState = 1;
					break;
				case 1:
					this.subState = 3;
					this.slideOffset = 0;
					break;
				case 3:
					this.subState = 4;
					this.cursor = 0;
					break;
				case 4:
					if (this.missionStage == 1) {
						this.missionStage = 2;
					} else if (this.missionStage == 3) {
						this.monthEnd = false;
						this.screenState = 2;
						this.portrait = null;
						this.mapBackground = null;
						System.gc();
						this.mapBackground = loadImage("market");
					}
					break;
			}
		}
		if (this.screenState == 2) {
			if (this.fading) {
				this.fading = false;
				this.timer = 0;
				// A month end turns the end of the rest line into the council, loading the palace
				// images and resetting the banner slide.
				if (this.monthEnd) {
					this.screenState = 19;
					this.subState = 0;
					this.missionStage = 0;
					this.portrait = null;
					this.mapBackground = null;
					System.gc();
					this.mapBackground = loadImage("palace");
					this.portrait = loadImage("liu");
					this.sceneSlideIn = true;
					// -33 hides the rank banner above the screen. run() slides it down one pixel
					// per tick until it reaches 0 while sceneSlideIn is set.
					this.panelY = -33;
				}
			}
			// cursor still holds the destination picked in the location menu; the reveal
			// animations restart before the new images load.
			if (this.leavingHouse == 1) {
				this.leavingHouse = 0;
				this.sceneSlideIn = true;
				this.mapBackground = null;
				this.portrait = null;
				System.gc();
				this.panelY = -33;
				this.panelWidth = 0;
				this.panelHeight = 0;
				this.panelOpening = true;
				this.slideOpening = true;
				switch (this.location) {
					case 4:
						switch (this.cursor) {
							case 0:
								this.location = 6;
								this.cursor = 0;
								this.mapBackground = loadImage("palace");
								this.portrait = loadImage("liu");
								break;
							case 1:
								this.location = 7;
								this.cursor = 0;
								this.mapBackground = loadImage("zhuhome");
								this.portrait = loadImage("zhuge");
								break;
							case 2:
								this.location = 5;
								this.cursor = 0;
								this.mapBackground = loadImage("guanhome");
								this.portrait = loadImage("guan");
								break;
							case 3:
								this.location = 13;
								this.cursor = 0;
								this.mapBackground = loadImage("bingying");
								break;
							case 4:
								this.location = 14;
								this.cursor = 0;
								this.mapBackground = loadImage("zhuzao");
								break;
							case 5:
								this.cursor = 0;
								this.location = 8;
								this.mapBackground = loadImage("market");
								break;
						}
						return;
					case 5:
						switch (this.cursor) {
							case 0:
								this.location = 6;
								this.cursor = 0;
								this.mapBackground = loadImage("palace");
								this.portrait = loadImage("liu");
								return;
							case 1:
								this.location = 7;
								this.cursor = 0;
								this.mapBackground = loadImage("zhuhome");
								this.portrait = loadImage("zhuge");
								return;
							case 2:
								this.location = 4;
								this.cursor = 0;
								this.mapBackground = loadImage("zhanghome");
								this.portrait = loadImage("zhang");
								return;
							case 3:
								this.location = 13;
								this.cursor = 0;
								this.mapBackground = loadImage("bingying");
								return;
							case 4:
								this.location = 14;
								this.cursor = 0;
								this.mapBackground = loadImage("zhuzao");
								return;
							case 5:
								this.location = 8;
								this.cursor = 0;
								this.mapBackground = loadImage("market");
								break;
						}
						break;
					case 6:
						switch (this.cursor) {
							case 0:
								this.location = 7;
								this.mapBackground = loadImage("zhuhome");
								this.portrait = loadImage("zhuge");
								break;
							case 1:
								this.location = 5;
								this.cursor = 0;
								this.mapBackground = loadImage("guanhome");
								this.portrait = loadImage("guan");
								break;
							case 2:
								this.location = 4;
								this.cursor = 0;
								this.mapBackground = loadImage("zhanghome");
								this.portrait = loadImage("zhang");
								break;
							case 3:
								this.location = 13;
								this.cursor = 0;
								this.mapBackground = loadImage("bingying");
								break;
							case 4:
								this.location = 14;
								this.cursor = 0;
								this.mapBackground = loadImage("zhuzao");
								break;
							case 5:
								this.location = 8;
								this.cursor = 0;
								this.mapBackground = loadImage("market");
								break;
						}
						return;
					case 7:
						switch (this.cursor) {
							case 0:
								this.location = 6;
								this.cursor = 0;
								this.mapBackground = loadImage("palace");
								this.portrait = loadImage("liu");
								break;
							case 1:
								this.location = 5;
								this.cursor = 0;
								this.mapBackground = loadImage("guanhome");
								this.portrait = loadImage("guan");
								break;
							case 2:
								this.location = 4;
								this.cursor = 0;
								this.mapBackground = loadImage("zhanghome");
								this.portrait = loadImage("zhang");
								break;
							case 3:
								this.location = 13;
								this.cursor = 0;
								this.mapBackground = loadImage("bingying");
								break;
							case 4:
								this.location = 14;
								this.cursor = 0;
								this.mapBackground = loadImage("zhuzao");
								break;
							case 5:
								this.location = 8;
								this.cursor = 0;
								this.mapBackground = loadImage("market");
								break;
						}
						return;
				}
			}
		}
	}

	// --- Keyboard input handling ---
	public final void keyPressed(int keyCode) {
		// The back (-21) and select (-22) key codes are handled first, then game actions. The -22
		// branch and FIRE repeat most select handling, so a change to one must be mirrored in
		// the other. Only FIRE reaches the council task code.
		switch (keyCode) {
			// Back leaves status, help, settings and about. In the town it steps from the location
			// menu to the action menu, then closes that; at the confirm prompt it returns to the
			// task list.
			case -21:
				this.backPressed = true;
				switch (this.screenState) {
					case 3:
						this.screenState = 2;
						break;
					case 9:
						if (this.menuActive) {
							this.screenState = 1;
						} else {
							this.screenState = 15;
						}
						break;
					case 10:
						this.screenState = 1;
						break;
					case 20:
						this.screenState = 1;
						break;
					case 2:
						if (this.locationMenuOpen) {
							this.actionMenuOpen = true;
							this.locationMenuOpen = false;
						} else if (this.actionMenuOpen) {
							this.actionMenuOpen = false;
						}
						this.cursor = 0;
						break;
					case 19:
						if (this.missionStage == 2) {
							this.missionStage = 0;
						}
						break;
				}
				break;
			// In the town this key opens the system menu and stops music when no dialog is open,
			// unlike FIRE, which works the action menus.
			case -22:
				this.selectPressed = true;
				switch (this.screenState) {
					case 1:
						if (this.menuActive) {
							switch (this.menuIndex) {
								case 0:
									this.screenState = 12;
									this.continueGame = false;
									this.menuActive = false;
									this.timer = 0;
									this.helpScroll = 0;
									break;
								case 1:
									this.screenState = 12;
									this.continueGame = true;
									this.menuActive = false;
									this.timer = 0;
									this.helpScroll = 0;
									break;
								case 3:
									this.screenState = 9;
									this.timer = 0;
									this.helpScroll = 0;
									break;
								case 4:
									this.screenState = 20;
									break;
								case 2:
									this.screenState = 10;
									break;
								case 5:
									this.midlet.destroyApp(true);
									break;
							}
						}
						break;
					case 10:
						gameMidlet.musicOn = !gameMidlet.musicOn;
						break;
					case 2:
						if (!this.dialogOpen) {
							if (gameMidlet.musicOn) {
								stopMusic();
							}
							this.screenState = 15;
							this.actionMenuOpen = false;
							this.locationMenuOpen = false;
							this.cursor = 0;
						}
						break;
					// The first press ends the automatic scroll and returns to the top for manual
					// scrolling; the second enters the town with all reveal animations restarted.
					case 18:
						if (!this.confirmReady) {
							this.confirmReady = true;
							this.panelY = 0;
						} else {
							this.screenState = 2;
							this.panelY = -33;
							this.sceneSlideIn = true;
							this.panelWidth = 0;
							this.panelHeight = 0;
							this.panelOpening = true;
							this.slideOpening = true;
						}
						break;
					// The first press shows the whole intro at once; the second goes to the
					// character story.
					case 11:
						if (this.panelY < 150) {
							this.panelY = 150;
						} else if (this.panelY == 150) {
							this.panelY = 0;
							this.screenState = 18;
							this.confirmReady = false;
						}
						break;
					case 15:
						switch (this.cursor) {
							case 0:
								// Cleared so the town's dialog paging does not take this press as
								// a page turn.
								this.selectPressed = false;
								this.screenState = 2;
								this.cursor = 0;
								if (gameMidlet.musicOn) {
									playMusic();
								}
								break;
							case 1:
								// The save line is opened while this press is still flagged:
								// showDialog starts it at −1, and drawDialog's +2 puts it on its
								// first page.
								boolean saved = saveGame();
								this.screenState = 2;
								if (gameMidlet.musicOn) {
									playMusic();
								}
								if (saved && !this.dialogOpen) {
									showDialog("~      保存成功~~");
								}
								break;
							case 2:
								this.screenState = 9;
								this.helpScroll = 0;
								break;
							case 3:
								gameMidlet.musicOn = !gameMidlet.musicOn;
								break;
							// Drops the scene images, reloads the menu set and sets menuActive, so
							// the main menu accepts input at once.
							case 4:
								this.menuActive = true;
								this.rankBanner = null;
								this.rankImage = null;
								this.dateImage = null;
								this.numberImage = null;
								this.mapBackground = null;
								this.abilityImage = null;
								this.cornerImage = null;
								this.endingImage = null;
								this.talkPanel = null;
								this.cursorImage = null;
								this.systemMenuImage = null;
								this.taskImage = null;
								if (this.portrait != null) {
									this.portrait = null;
								}
								System.gc();
								this.menuBackground = loadImage("menu");
								this.menuIcons = new Image[6];
								for (int i = 0; i < 6; i++) {
									this.menuIcons[i] = loadImage("m" + i);
								}
								this.screenState = 1;
								this.cursor = 0;
								break;
							case 5:
								this.midlet.destroyApp(true);
								break;
						}
						break;
					case 19:
						if (this.missionStage == 2) {
							this.missionStage = 3;
							if (!this.dialogOpen) {
								showDialog("~蜀子：~末将愿往！~");
							}
						}
						break;
				}
				break;
		}
		// Runs for every key code, after the switch above.
		switch (getGameAction(keyCode)) {
			case UP:
				this.upHeld = true;
				switch (this.screenState) {
					case 1:
						this.menuIndex = (byte) (this.menuIndex - 1);
						if (this.menuIndex < 0) {
							this.menuIndex = 5;
						}
						break;
					case 2:
						// Wrap limits must equal the entry counts paint builds: 4 in houses, 3 or
						// 4 at the market, and 2 or 3 at locations 13 and 14, depending on the
						// task.
						if (!this.dialogOpen && this.actionMenuOpen) {
							this.cursor = (byte) (this.cursor - 1);
							switch (this.location) {
								case 4:
								case 5:
								case 6:
								case 7:
									if (this.cursor < 0) {
										this.cursor = 3;
									}
									break;
								case 8:
									if (this.taskType != 1 && this.taskType != 4 || this.noTask) {
										if (this.cursor < 0) {
											this.cursor = 2;
										}
									} else if (this.cursor < 0) {
										this.cursor = 3;
									}
									break;
								case 13:
									if (this.taskType == 3 && !this.noTask) {
										if (this.cursor < 0) {
											this.cursor = 2;
										}
									} else if (this.cursor < 0) {
										this.cursor = 1;
									}
									break;
								case 14:
									if (this.taskType == 2 && !this.noTask) {
										if (this.cursor < 0) {
											this.cursor = 2;
										}
									} else if (this.cursor < 0) {
										this.cursor = 1;
									}
									break;
							}
						}
						// The location menu has six entries in every listed location.
						if (this.locationMenuOpen) {
							this.cursor = (byte) (this.cursor - 1);
							if (this.cursor < 0) {
								this.cursor = 5;
							}
						}
						break;
					case 9:
						this.helpScroll--;
						if (this.helpScroll < 0) {
							this.helpScroll = 0;
						}
						break;
					case 15:
						this.cursor = (byte) (this.cursor - 1);
						if (this.cursor < 0) {
							this.cursor = 5;
						}
						break;
					// Manual scroll in 20-px steps once the automatic scroll has ended.
					case 18:
						if (this.confirmReady && this.panelY > 0) {
							this.panelY -= 20;
						}
						break;
					case 19:
						if (this.subState == 4 && !this.dialogOpen) {
							// Two tasks below rank 1 and four otherwise, as drawCourtPage lists
							// them.
							if (this.rank < 1) {
								this.cursor = (byte) (this.cursor - 1);
								if (this.cursor < 0) {
									this.cursor = 1;
								}
								break;
							}
							this.cursor = (byte) (this.cursor - 1);
							if (this.cursor < 0) {
								this.cursor = 3;
							}
						}
						break;
				}
				return;
			case LEFT:
				this.leftHeld = true;
				return;
			case RIGHT:
				this.rightHeld = true;
				return;
			case DOWN:
				this.downHeld = true;
				switch (this.screenState) {
					case 1:
						this.menuIndex = (byte) (this.menuIndex + 1);
						if (this.menuIndex > 5) {
							this.menuIndex = 0;
						}
						break;
					case 2:
						if (!this.dialogOpen) {
							if (this.actionMenuOpen) {
								this.cursor = (byte) (this.cursor + 1);
								switch (this.location) {
									case 4:
									case 5:
									case 6:
									case 7:
										if (this.cursor > 3) {
											this.cursor = 0;
										}
										break;
									case 8:
										if (this.taskType != 1 && this.taskType != 4 || this.noTask) {
											if (this.cursor > 2) {
												this.cursor = 0;
											}
										} else if (this.cursor > 3) {
											this.cursor = 0;
										}
										break;
									case 13:
										if (this.taskType == 3 && !this.noTask) {
											if (this.cursor > 2) {
												this.cursor = 0;
											}
										} else if (this.cursor > 1) {
											this.cursor = 0;
										}
										break;
									case 14:
										if (this.taskType == 2 && !this.noTask) {
											if (this.cursor > 2) {
												this.cursor = 0;
											}
										} else if (this.cursor > 1) {
											this.cursor = 0;
										}
										break;
								}
							}
							if (this.locationMenuOpen) {
								this.cursor = (byte) (this.cursor + 1);
								if (this.cursor > 5) {
									this.cursor = 0;
								}
							}
						}
						break;
					case 9:
						this.helpScroll++;
						// 21 is the last step: the final line comes into view at y 145 and the
						// down triangle disappears.
						if (this.helpScroll > 21) {
							this.helpScroll = 21;
						}
						break;
					case 15:
						this.cursor = (byte) (this.cursor + 1);
						if (this.cursor > 5) {
							this.cursor = 0;
						}
						break;
					case 18:
						// 180 matches the limit of the automatic scroll in run().
						if (this.confirmReady && this.panelY < 180) {
							this.panelY += 20;
						}
						break;
					case 19:
						if (this.subState == 4) {
							if (this.rank < 1) {
								this.cursor = (byte) (this.cursor + 1);
								if (this.cursor > 1) {
									this.cursor = 0;
								}
								break;
							}
							this.cursor = (byte) (this.cursor + 1);
							if (this.cursor > 3) {
								this.cursor = 0;
							}
						}
						break;
				}
				return;
			case FIRE:
				this.selectPressed = true;
				switch (this.screenState) {
					case 1:
						if (this.menuActive) {
							switch (this.menuIndex) {
								case 0:
									this.screenState = 12;
									this.continueGame = false;
									this.menuActive = false;
									this.timer = 0;
									this.helpScroll = 0;
									break;
								case 1:
									this.screenState = 12;
									this.continueGame = true;
									this.menuActive = false;
									this.timer = 0;
									this.helpScroll = 0;
									break;
								case 3:
									this.screenState = 9;
									this.timer = 0;
									this.helpScroll = 0;
									break;
								case 4:
									this.screenState = 20;
									break;
								case 2:
									this.screenState = 10;
									break;
								case 5:
									this.midlet.destroyApp(true);
									break;
							}
						}
						return;
					case 3:
						this.screenState = 2;
						return;
					case 10:
						gameMidlet.musicOn = !gameMidlet.musicOn;
						return;
					case 2:
						// The first press opens the action menu when nothing else is open and no
						// fade runs. After that, cursor 0 opens the location menu, 1 the status
						// page, 2 talk or the location's task or rest, and 3 training or rest.
						if (!this.actionMenuOpen && !this.locationMenuOpen && !this.dialogOpen && !this.fading) {
							this.actionMenuOpen = true;
						} else if (this.actionMenuOpen && !this.dialogOpen) {
							if (this.cursor == 0) {
								this.locationMenuOpen = true;
								this.actionMenuOpen = false;
							} else if (this.cursor == 1) {
								this.screenState = 3;
							} else if (this.cursor == 2) {
								this.actionMenuOpen = false;
								this.effectImage = null;
								System.gc();
								if (!this.dialogOpen) {
									switch (this.location) {
										case 4:
											// Math.abs(nextInt()) % n picks one of n lines.
											this.randomRoll = Math.abs(this.random.nextInt()) % 2;
											if (this.randomRoll == 0) {
												showDialog("~来！蜀子！陪本将军~喝几坛酒，我们蜀国~可有的是好酒。~");
											} else {
												showDialog("~想在沙场上夺取敌将~首级，靠的可是我们~平时的武功修行。~");
											}
											break;
										case 5:
											this.randomRoll = Math.abs(this.random.nextInt()) % 2;
											if (this.randomRoll == 0) {
												showDialog("~统御力对于一名武将~是很重要的事情，为~将者首先要有统御兵~马的能力。~");
											} else {
												showDialog("~训练兵马要有很高的~统御力。~");
											}
											break;
										case 6:
											this.randomRoll = Math.abs(this.random.nextInt()) % 3;
											if (this.randomRoll == 0) {
												showDialog("~本王一生征战，一直~以德为先才创下这番~基业。~");
											} else if (this.randomRoll == 1) {
												showDialog("~德高才能望重，人民~才能拥戴你，有德的~人更容易接近民风。~");
											} else {
												showDialog("~每月一日都是开会的~日子！不要忘了，每~月领到的任务如果能~够提前十天完成，本~王将会有赏。~");
											}
											break;
										case 7:
											this.randomRoll = Math.abs(this.random.nextInt()) % 3;
											if (this.randomRoll == 0) {
												showDialog("~当今三分天下，培养~新的有能力的将领正~是当务之急。~");
											} else if (this.randomRoll == 1) {
												showDialog("~智将在战场上能够成~为领导者，平时多看~些兵法，在战时能够~派上用处。~");
											} else {
												showDialog("~吾夜观天象，和平的~时代不会有太久了，~看来又免不了天下纷~争了。~");
											}
											break;
										case 8:
											// Example campaign: with strength 35, each campaign
											// costs 90 stamina and adds 35 / 10 + 1 = 4 progress
											// while progress is below 97, otherwise it sets 100;
											// the battle screen then takes over.
											if (this.taskType == 4 && !this.noTask) {
												if (this.stamina >= 90) {
													this.stamina = (byte) (this.stamina - 90);
													if (this.taskProgress < 100 - this.strength / 10) {
														this.taskProgress = (byte) (this.taskProgress + this.strength / 10
																+ 1);
													} else {
														this.taskProgress = 100;
													}
													this.screenState = 16;
													if (gameMidlet.musicOn) {
														stopMusic();
													}

													battleMenu.loadBattle(this.enemyType);
													this.selectPressed = false;
												} else if (!this.dialogOpen) {
													showDialog("~体力不足……~~");
												}
											} else if (this.taskType == 1 && !this.noTask) {
												// Example: with virtue 28 each survey adds 3 while
												// progress is below 97, so 96 becomes 99 and the
												// next survey sets 100. That also sets noTask and
												// resets the cursor for the smaller menu.
												if (this.stamina >= 90) {
													this.stamina = (byte) (this.stamina - 90);
													this.effectImage = loadImage("search");
													this.screenState = 17;
													if (this.taskProgress < 99 - this.virtue / 10) {
														this.taskProgress = (byte) (this.taskProgress + this.virtue / 10
																+ 1);
													} else {
														this.taskProgress = 100;
														this.noTask = true;
														this.cursor = 0;
													}
												} else if (!this.dialogOpen) {
													showDialog("~体力不足……~~");
												}
											} else {
												// rest for the night
												this.fading = true;
												if (this.stamina <= 20) {
													this.stamina = (byte) (this.stamina + 80);
												} else {
													this.stamina = 100;
												}
												if (this.day < 30) {
													this.day = (byte) (this.day + 1);
												} else {
													this.day = 1;
													this.monthEnd = true;
												}
											}
											break;
										case 13:
											if (this.taskType == 3 && !this.noTask) {
												if (this.stamina >= 90) {
													this.stamina = (byte) (this.stamina - 90);
													this.effectImage = loadImage("train");
													this.screenState = 17;
													// Same stepping as the survey, driven by command.
													if (this.taskProgress < 99 - this.command / 10) {
														this.taskProgress = (byte) (this.taskProgress + this.command / 10
																+ 1);
													} else {
														this.taskProgress = 100;
														this.noTask = true;
														this.cursor = 0;
													}
												} else if (!this.dialogOpen) {
													showDialog("~体力不足……~~");
												}
											}
											break;
										case 14:
											if (this.taskType == 2 && !this.noTask) {
												if (this.stamina >= 90) {
													this.stamina = (byte) (this.stamina - 90);
													this.effectImage = loadImage("datie");
													this.screenState = 17;
													// Same stepping as the survey, driven by wisdom.
													if (this.taskProgress < 99 - this.wisdom / 10) {
														this.taskProgress = (byte) (this.taskProgress + this.wisdom / 10
																+ 1);
													} else {
														this.taskProgress = 100;
														this.noTask = true;
														this.cursor = 0;
													}
												} else if (!this.dialogOpen) {
													showDialog("~体力不足……~~");
												}
											}
											break;
										default:
											break;
									}
								}
							} else if (this.cursor == 3) {
								this.actionMenuOpen = false;
								this.effectImage = null;
								System.gc();
								switch (this.location) {
									case 4:
										if (this.strength < 100) {
											if (this.stamina >= 30) {
												this.stamina = (byte) (this.stamina - 30);
												this.strength = (byte) (this.strength + 1);
												this.effectImage = loadImage("wu");
												this.screenState = 17;
												break;
											} else {
												showDialog("~体力不足……~~");
												return;
											}
										}
										// Reached only when the stat is already 100 or more.
										this.strength = 100;
										showDialog("~武力已达上限，无须~修炼~");
										break;
									case 5:
										if (this.command < 100) {
											if (this.stamina >= 30) {
												this.stamina = (byte) (this.stamina - 30);
												this.command = (byte) (this.command + 1);
												this.screenState = 17;
												this.effectImage = loadImage("train");
												break;
											} else {
												showDialog("~体力不足……~~");
												return;
											}
										}
										this.command = 100;
										showDialog("~统御已达上限，无须~修炼~");
										break;
									case 6:
										if (this.virtue < 100) {
											if (this.stamina >= 30) {
												this.stamina = (byte) (this.stamina - 30);
												this.virtue = (byte) (this.virtue + 1);
												this.effectImage = loadImage("read");
												this.screenState = 17;
												break;
											} else {
												showDialog("~体力不足……~~");
												return;
											}
										}
										this.virtue = 100;
										showDialog("~德望已达上限，无须~修炼~");
										break;
									case 7:
										if (this.wisdom < 100) {
											if (this.stamina >= 30) {
												this.stamina = (byte) (this.stamina - 30);
												this.wisdom = (byte) (this.wisdom + 1);
												this.effectImage = loadImage("read");
												this.screenState = 17;
												break;
											} else {
												showDialog("~体力不足……~~");
												return;
											}
										}
										this.wisdom = 100;
										showDialog("~智力已达上限，无须~修炼~");
										break;
									case 8:
										// Here the fourth market entry is rest, which exists only
										// while task 1 or 4 is active.
										if (this.taskType == 4 || this.taskType == 1) {
											// rest for the night
											this.fading = true;
											if (this.stamina <= 20) {
												this.stamina = (byte) (this.stamina + 80);
											} else {
												this.stamina = 100;
											}
											if (this.day < 30) {
												this.day = (byte) (this.day + 1);
											} else {
												this.day = 1;
												this.monthEnd = true;
											}
										}
										break;
									default:
										break;
								}
							}
						} else if (this.locationMenuOpen && !this.dialogOpen) {
							this.locationMenuOpen = false;
							switch (this.location) {
								case 4:
								case 5:
								case 6:
								case 7:
									// leaving a general's house: the move happens once the dialog closes
									if (this.leavingHouse == 0) {
										if (!this.dialogOpen) {
											showDialog("~蜀子：末将告退！~~");
										}
										this.leavingHouse = 1;
									}
									break;
								case 8:
									this.sceneSlideIn = true;
									this.panelY = -33;
									this.panelWidth = 0;
									this.panelHeight = 0;
									this.panelOpening = true;
									this.slideOpening = true;
									this.portrait = null;
									this.mapBackground = null;
									System.gc();
									// Market list: entries 0–5 lead to 6, 7, 5, 4, 13 and 14.
									switch (this.cursor) {
										case 0:
											this.location = 6;
											this.cursor = 0;
											this.mapBackground = loadImage("palace");
											this.portrait = loadImage("liu");
											break;
										case 1:
											this.location = 7;
											this.cursor = 0;
											this.mapBackground = loadImage("zhuhome");
											this.portrait = loadImage("zhuge");
											break;
										case 2:
											this.location = 5;
											this.cursor = 0;
											this.mapBackground = loadImage("guanhome");
											this.portrait = loadImage("guan");
											break;
										case 3:
											this.location = 4;
											this.cursor = 0;
											this.mapBackground = loadImage("zhanghome");
											this.portrait = loadImage("zhang");
											break;
										case 4:
											this.location = 13;
											this.cursor = 0;
											this.mapBackground = loadImage("bingying");
											break;
										case 5:
											this.location = 14;
											this.cursor = 0;
											this.mapBackground = loadImage("zhuzao");
											break;
									}
									break;
								case 13:
									this.portrait = null;
									this.mapBackground = null;
									System.gc();
									this.sceneSlideIn = true;
									this.panelY = -33;
									this.panelWidth = 0;
									this.panelHeight = 0;
									this.panelOpening = true;
									this.slideOpening = true;
									switch (this.cursor) {
										case 0:
											this.location = 6;
											this.cursor = 0;
											this.mapBackground = loadImage("palace");
											this.portrait = loadImage("liu");
											break;
										case 1:
											this.location = 7;
											this.cursor = 0;
											this.mapBackground = loadImage("zhuhome");
											this.portrait = loadImage("zhuge");
											break;
										case 2:
											this.location = 5;
											this.cursor = 0;
											this.mapBackground = loadImage("guanhome");
											this.portrait = loadImage("guan");
											break;
										case 3:
											this.location = 4;
											this.cursor = 0;
											this.mapBackground = loadImage("zhanghome");
											this.portrait = loadImage("zhang");
											break;
										case 4:
											this.location = 14;
											this.cursor = 0;
											this.mapBackground = loadImage("zhuzao");
											break;
										case 5:
											this.location = 8;
											this.cursor = 0;
											this.mapBackground = loadImage("market");
											break;
									}
									break;
								case 14:
									this.portrait = null;
									this.mapBackground = null;
									System.gc();
									this.sceneSlideIn = true;
									this.panelY = -33;
									this.panelWidth = 0;
									this.panelHeight = 0;
									this.panelOpening = true;
									this.slideOpening = true;
									switch (this.cursor) {
										case 0:
											this.location = 6;
											this.cursor = 0;
											this.mapBackground = loadImage("palace");
											this.portrait = loadImage("liu");
											break;
										case 1:
											this.location = 7;
											this.cursor = 0;
											this.mapBackground = loadImage("zhuhome");
											this.portrait = loadImage("zhuge");
											break;
										case 2:
											this.location = 5;
											this.cursor = 0;
											this.mapBackground = loadImage("guanhome");
											this.portrait = loadImage("guan");
											break;
										case 3:
											this.location = 4;
											this.cursor = 0;
											this.mapBackground = loadImage("zhanghome");
											this.portrait = loadImage("zhang");
											break;
										case 4:
											this.location = 13;
											this.cursor = 0;
											this.mapBackground = loadImage("bingying");
											break;
										case 5:
											this.location = 8;
											this.cursor = 0;
											this.mapBackground = loadImage("market");
											break;
									}
									break;
								default:
									break;
							}
						}
						return;
					case 11:
						if (this.panelY < 150) {
							this.panelY = 150;
						} else if (this.panelY == 150) {
							this.panelY = 0;
							this.screenState = 18;
							this.confirmReady = false;
						}
						return;
					case 15:
						switch (this.cursor) {
							case 0:
								this.selectPressed = false;
								this.screenState = 2;
								if (gameMidlet.musicOn) {
									playMusic();
								}
								break;
							case 1:
								boolean saved = saveGame();
								this.screenState = 2;
								if (gameMidlet.musicOn) {
									playMusic();
								}
								if (saved && !this.dialogOpen) {
									showDialog("~      保存成功~~");
								}
								this.cursor = 0;
								break;
							case 2:
								this.screenState = 9;
								this.helpScroll = 0;
								break;
							case 3:
								gameMidlet.musicOn = !gameMidlet.musicOn;
								break;
							case 4:
								this.menuActive = true;
								this.rankBanner = null;
								this.rankImage = null;
								this.dateImage = null;
								this.numberImage = null;
								this.mapBackground = null;
								this.abilityImage = null;
								this.cornerImage = null;
								this.endingImage = null;
								this.talkPanel = null;
								this.cursorImage = null;
								this.systemMenuImage = null;
								if (this.taskImage != null) {
									this.taskImage = null;
								}
								if (this.portrait != null) {
									this.portrait = null;
								}
								System.gc();
								this.menuBackground = loadImage("menu");
								this.menuIcons = new Image[6];
								for (int i = 0; i < 6; i++) {
									this.menuIcons[i] = loadImage("m" + i);
								}
								this.screenState = 1;
								this.cursor = 0;
								break;
							case 5:
								this.midlet.destroyApp(true);
								break;
						}
						break;
					case 18:
						if (!this.confirmReady) {
							this.confirmReady = true;
							this.panelY = 0;
						} else {
							this.panelY = -33;
							this.panelWidth = 0;
							this.panelHeight = 0;
							this.screenState = 2;
							this.sceneSlideIn = true;
							this.panelOpening = true;
							this.slideOpening = true;
						}
						return;
					// Only the council goes on to the task code below; other phases have returned.
					case 19:
						break;
					default:
						return;
				}
				// monthly council: choosing and accepting a task
				if (this.monthEnd && this.subState == 4) {
					// Every FIRE at council step 4 marks a task as taken and clears progress. A
					// choice at stage 0 sets taskType and opens its description (stage 1); closing
					// that opens the prompt (stage 2); FIRE there accepts (stage 3).
					this.noTask = false;
					this.taskProgress = 0;
					if (this.missionStage == 0) {
						this.missionStage = 1;
						switch (this.cursor) {
							case 0:
								this.randomRoll = Math.abs(this.random.nextInt()) % 2;
								this.taskType = 1;
								if (this.randomRoll == 0 && !this.dialogOpen) {
									showDialog("~落凤坡地势险峻为兵~家要道，哪位将军愿~带队勘察地势。~");
								}
								if (this.randomRoll == 1 && !this.dialogOpen) {
									showDialog("~街亭一带易守难攻，~现需一名武将前去熟~悉地势，安排军队驻~地。~");
								}
								break;
							case 1:
								this.randomRoll = Math.abs(this.random.nextInt()) % 2;
								this.taskType = 2;
								if (this.randomRoll == 0 && !this.dialogOpen) {
									showDialog("~我们蜀国向来缺少弓~箭，现需一名武将在~30日内制造100捆弓~箭。城中铁匠铺匠人~可供差遣。~");
								}
								if (this.randomRoll == 1 && !this.dialogOpen) {
									showDialog("~诸葛丞相发明了一种~新式武器需要500支~枪头，城中铁匠铺匠~人可供差遣。~");
								}
								break;
							case 2:
								this.randomRoll = Math.abs(this.random.nextInt()) % 2;
								this.taskType = 3;
								if (this.randomRoll == 0 && !this.dialogOpen) {
									showDialog("~现有新征士兵一千余~名，需一名武将带兵~训练。~");
								}
								if (this.randomRoll == 1 && !this.dialogOpen) {
									showDialog("~禁卫兵营需要训练新~阵法，那位将军愿前~往训练。~");
								}
								break;
							case 3:
								this.randomRoll = Math.abs(this.random.nextInt()) % 2;
								this.taskType = 4;
								// Campaign difficulty comes from strength: below 40 gives
								// enemyType 0, 40–79 gives 1, and 80 or more gives 2.
								// battleMenu.loadBattle receives it when the campaign is started at
								// the market.
								if (this.strength < 40) {
									if (this.randomRoll == 0) {
										if (!this.dialogOpen) {
											showDialog("~蜀国境内贼寇渐多，~哪位将军愿带兵征剿~");
										}
										this.enemyType = 0;
									}
									if (this.randomRoll == 1) {
										if (!this.dialogOpen) {
											showDialog("~定军山一带有魏国军~人假扮山贼劫掠过往~商客，哪位将军愿带~兵平剿。~");
										}
										this.enemyType = 0;
									}
								} else if (this.strength < 80) {
									if (!this.dialogOpen) {
										showDialog("~魏国军队入侵我国境~内，哪位将军愿带兵~御敌。~");
									}
									this.enemyType = 1;
								} else {
									if (!this.dialogOpen) {
										showDialog("~我国欲收复被魏国占~领的失地，哪位将军~愿带兵出征。~");
									}
									this.enemyType = 2;
								}
								break;
						}
					} else if (this.missionStage == 2) {
						this.missionStage = 3;
						if (!this.dialogOpen) {
							showDialog("~蜀子：~末将愿往！~");
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Clears the flags set by keyPressed; both select keys clear selectPressed on release.
	 */
	public final void keyReleased(int keyCode) {
		switch (keyCode) {
			case -21:
				this.backPressed = false;
				break;
			case -22:
				this.selectPressed = false;
				break;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				this.upHeld = false;
				break;
			case LEFT:
				this.leftHeld = false;
				break;
			case RIGHT:
				this.rightHeld = false;
				break;
			case DOWN:
				this.downHeld = false;
				break;
			case FIRE:
				this.selectPressed = false;
				break;
		}
	}

	// --- Game thread: animations and rendering ---
	public final void run() {
		// Repaints without end at a pace set per phase: 60 ms ticks for the intro and story, 30 ms
		// for the council and town, 40 ms otherwise. Each tick also steps that phase's slide or
		// reveal, so those move one pixel per tick (two for panelWidth).
		while (true) {
			if (this.screenState == 11) {
				repaint();
				// 150 ticks of 60 ms, about 9 s, reveal the whole intro.
				if (this.panelY < 150) {
					this.panelY++;
				} else {
					this.panelY = 150;
				}
				sleep(60);
				continue;
			}
			if (this.screenState == 18) {
				repaint();
				if (this.panelY < 180 && !this.confirmReady) {
					this.panelY++;
				} else {
					this.confirmReady = true;
				}
				sleep(60);
				continue;
			}
			if (this.screenState == 19) {
				repaint();
				// From −33 the banner reaches 0 after 33 ticks.
				if (this.panelY < 0 && this.sceneSlideIn) {
					this.panelY++;
				} else {
					this.sceneSlideIn = false;
				}
				sleep(30);
				continue;
			}
			if (this.screenState == 2) {
				repaint();
				if (this.panelY < 0 && this.sceneSlideIn) {
					this.panelY++;
				} else {
					this.sceneSlideIn = false;
				}
				if (this.panelHeight < 50 && this.panelOpening) {
					this.panelHeight++;
				} else {
					this.panelOpening = false;
				}
				// Steps of 2 from 0 stop at 86, the first value past 85.
				if (this.panelWidth < 85 && this.slideOpening) {
					this.panelWidth += 2;
				} else {
					this.slideOpening = false;
				}
				sleep(30);
				continue;
			}
			repaint();
			sleep(40);
		}
	}

	// --- Static helpers ---
	public static final Image loadImage(String name) {
		// Builds "/res/" + name + ".png"; on failure it prints the name and returns null.
		Image img = null;
		try {
			img = Image.createImage(new StringBuffer().append("/res/").append(name).append(".png").toString());
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("load Image Error. names:").append(name).toString());
			System.out.println(e);
		}
		return img;
	}

	private static void sleep(int ms) {
		// An interrupted sleep just prints and returns early.
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			System.out.println("Thread sleep is error");
		}
	}

	// --- Persistence ---
	private boolean saveGame() {
		// The 24-byte record is laid out as: 0 location, 1–6 stamina and stats, 7 rank, 8 day, 9
		// task type, 10 progress, 11–14 items, 15 sceneSlideIn, 16–17 panelY, 18–19 panel size,
		// 20–21 menu flags, 22 noTask, 23 the campaign's difficulty (enemyType). Booleans are
		// stored inverted (0 means true). loadGame must read the same layout. Returns whether the
		// record was written.
		byte[] buffer = new byte[24];
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("sanguo", true);
			buffer[0] = this.location;
			buffer[1] = this.stamina;
			buffer[2] = this.command;
			buffer[3] = this.strength;
			buffer[4] = this.wisdom;
			buffer[5] = this.virtue;
			buffer[6] = this.merit;
			buffer[7] = this.rank;
			buffer[8] = this.day;
			buffer[9] = this.taskType;
			buffer[10] = this.taskProgress;
			for (int i = 0; i < 4; i++) {
				buffer[11 + i] = this.items[i];
			}
			if (this.sceneSlideIn) {
				buffer[15] = 0;
			} else {
				buffer[15] = 1;
			}
			// panelY is split so that values outside the byte range fit. Java division truncates
			// toward zero, so −33 stores 0 and −33 and 150 stores 1 and 50; loadGame rebuilds both
			// as hundreds × 100 + rest.
			buffer[16] = (byte) (this.panelY / 100);
			buffer[17] = (byte) (this.panelY % 100);
			buffer[18] = this.panelWidth;
			buffer[19] = this.panelHeight;
			if (this.actionMenuOpen) {
				buffer[20] = 0;
			} else {
				buffer[20] = 1;
			}
			if (this.locationMenuOpen) {
				buffer[21] = 0;
			} else {
				buffer[21] = 1;
			}
			if (this.noTask) {
				buffer[22] = 0;
			} else {
				buffer[22] = 1;
			}
			buffer[23] = this.enemyType;
			// The store keeps a single record: the first save adds it, which in a new record store
			// gets id 1, and later saves overwrite id 1.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(buffer, 0, buffer.length);
			} else {
				recordStore.setRecord(1, buffer, 0, buffer.length);
			}
			recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			System.out.println("write save is Error:");
			e.printStackTrace();
			closeStore(recordStore);
			return false;
		}
	}

	/**
	 * Opening with create set makes a missing store empty, so a first run returns false and
	 * loadOrReset starts fresh. Returns whether a record was read.
	 */
	private boolean loadGame() {
		RecordStore recordStore = null;
		try {
			if ((recordStore = RecordStore.openRecordStore("sanguo", true)).getNumRecords() == 0) {
				recordStore.closeRecordStore();
				return false;
			}
			byte[] buffer = recordStore.getRecord(1);
			this.location = buffer[0];
			this.stamina = buffer[1];
			this.command = buffer[2];
			this.strength = buffer[3];
			this.wisdom = buffer[4];
			this.virtue = buffer[5];
			this.merit = buffer[6];
			this.rank = buffer[7];
			this.day = buffer[8];
			this.taskType = buffer[9];
			this.taskProgress = buffer[10];
			// items can still be null on a continue straight from the main menu, so a new array is
			// made.
			this.items = new byte[4];
			for (int i = 0; i < 4; i++) {
				this.items[i] = buffer[11 + i];
			}
			if (buffer[15] == 0) {
				this.sceneSlideIn = true;
			} else {
				this.sceneSlideIn = false;
			}
			this.panelY = buffer[16] * 100 + buffer[17];
			this.panelWidth = buffer[18];
			this.panelHeight = buffer[19];
			if (buffer[20] == 0) {
				this.actionMenuOpen = true;
			} else {
				this.actionMenuOpen = false;
			}
			if (buffer[21] == 0) {
				this.locationMenuOpen = true;
			} else {
				this.locationMenuOpen = false;
			}
			if (buffer[22] == 0) {
				this.noTask = true;
			} else {
				this.noTask = false;
			}
			// A record saved before byte 23 was added keeps the current difficulty.
			if (buffer.length > 23) {
				this.enemyType = buffer[23];
			}
			recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			System.out.println("load save is Error:");
			e.printStackTrace();
			closeStore(recordStore);
			return false;
		}
	}

	/** Closes a record store that a failed read or write left open. */
	public static void closeStore(RecordStore recordStore) {
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
			// it was closed already
		}
	}

	public final void showNotify() {
	}

	/**
	 * When the canvas is hidden, music stops and town play is parked in the system menu unless a
	 * dialog is open. showNotify does nothing, so play resumes from that menu, whose resume entry
	 * restarts music.
	 */
	public final void hideNotify() {
		if (gameMidlet.musicOn) {
			stopMusic();
		}
		if (this.screenState == 2 && !this.dialogOpen) {
			this.screenState = 15;
		}
	}

	public static void playMusic() {
		try {
			// A loop count of −1 makes the player repeat until stopped.
			musicPlayer.setLoopCount(-1);
			musicPlayer.start();
		} catch (MediaException e) {
			System.out.println(e);
		} catch (Exception e) {
			// other failures are ignored
		}
	}

	public static void stopMusic() {
		try {
			// Checks both statics, so a failed setup makes this a no-op.
			if (musicPlayer != null && midiStream != null) {
				musicPlayer.stop();
			}
		} catch (MediaException e) {
			System.out.println(e);
		}
	}
}
