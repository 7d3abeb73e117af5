/*
 * Runs a small life-sim game on a 128×128 full-screen canvas, where one background thread repaints
 * in a loop and paint draws whatever screenState selects. Key handlers only change state fields,
 * and the next paint reads them; paint also advances some logic itself, such as splash timing,
 * staged image loading, task hand-in and the monthly meeting. Dialogue is a '~'-separated string:
 * showMessage stores it, drawMessage shows two lines per page, and when the last page closes
 * onMessageDismissed runs the step that waited for it. The player's state is kept as a 23-byte
 * record by saveGame and read back by loadGame. Each screen loads its own images and sets the
 * previous ones to null before System.gc.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import src.gameMidlet;

/**
 * The UI thread calls paint and the key callbacks, while gameThread runs run(). Both threads read
 * and write the same public fields.
 */
public final class SanguoCanvas extends FullCanvas implements Runnable{
	/**
	 * Each image comes from loadImage, so it is null when the resource fails to load. Screens set
	 * images they no longer need to null before loading the next set.
	 */
	public Image loadingImage;
	public Image aboutImage;
	public Image logoImage;
	public Image mapImage;
	public Image portraitImage;
	/**
	 * drawFrame cuts four 15-pixel cells out of this image, one for each corner of a box.
	 */
	public Image frameCornerImage;
	public Image eventImage;
	public Image abilityImage;
	public Image dateImage;
	public Image titleImage;
	/**
	 * drawDayNumber uses this as a strip of 9-pixel digit cells: digit d sits at offset (d-1)*9,
	 * and zero is the tenth cell at offset 81.
	 */
	public Image numberImage;
	/**
	 * A strip with one 38-pixel cell per rank, drawn at x 85, 47, 9 or -29 behind an 11-pixel-high
	 * clip at x 85, so that only the current rank's cell shows.
	 */
	public Image rankImage;
	public Image rankBadgeImage;
	
	public gameMidlet midlet;
	public BattleScreen battle;
	public Thread gameThread;
	
	/**
	 * All text uses this small font, and its metrics set every text position on screen.
	 */
	public static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * This is the width of one CJK glyph. A line of n such glyphs is centred by drawing it at
	 * (128-n*width)/2, which is how the 9-character lines are placed.
	 */
	public final static byte cjkCharWidth = (byte)menuFont.stringWidth("爱");
	public final static byte fontHeight = (byte)menuFont.getHeight();
	
	/**
	 * Selects the screen. The states used here are 0 splash, 1 main menu, 2 map, 3 status panel, 9
	 * help, 11 intro, 12 loading, 15 pause, 16 battle, 17 work animation, 18 story, 19 monthly
	 * meeting, 20 about and 21 ending.
	 */
	public byte  screenState;
	public byte  mainMenuCursor;
	/**
	 * One cursor is shared by the action menu, the location menu, the pause menu and the meeting
	 * task list. It is reset to 0 whenever one of them opens, so it never carries over an index
	 * past the new list's length.
	 */
	public byte  selection;
	/**
	 * Stage of the monthly meeting: 0 reviews last month's task, 1 applies any rank change, 3
	 * announces the meeting, and 4 lists the tasks.
	 */
	public byte  subState;
	/**
	 * Locations 4 to 7 have a character portrait. Locations 8, 13 and 14 show a map image only.
	 * Location 8 is the only place where the player can rest.
	 */
	public byte  mapLocation;
	/**
	 * This counter is reused by the loading steps in state 12, the black rest fade on the map and
	 * the 20-frame work animation. Each user sets it back to 0 when done.
	 */
	public byte  frameCounter;
	/**
	 * Line offset of the help text in 15-pixel steps, clamped by the key handlers to 0..21.
	 */
	public int   scrollOffset;
	
	/**
	 * Kept in 0..100. Task work costs 90 and stat training costs 30, and each is refused below
	 * that cost.
	 */
	public byte  stamina;
	/**
	 * Day of the month, 1..30. It advances only by resting.
	 */
	public byte  dayCounter;
	public byte  commandStat;
	public byte  martialStat;
	public byte  wisdomStat;
	public byte  virtueStat;
	/**
	 * Merit reaches the ending at 100. The rank bands checked at the meeting are below 18, 18..51,
	 * 52..90 and 91 and above.
	 */
	public byte  meritScore;
	/**
	 * 0 means no task. 1 to 4 are survey, forging, training and campaign, in the order the meeting
	 * lists them.
	 */
	public byte  currentTask;
	/**
	 * Rank 0..3 selects the cell in rankImage and rankBadgeImage. At rank 0 the meeting offers
	 * only the first two tasks.
	 */
	public byte  rankLevel;
	/**
	 * Goes from 0 to 100. The game counts a task as finished only at exactly 100, so every update
	 * either adds a step that stays at or below 100 or sets 100 outright.
	 */
	public byte  taskProgress;
	public Random random;

	/**
	 * Task choice at the meeting: 0 is the list, 1 shows the chosen task's text, 2 asks for
	 * confirmation, and 3 shows the acceptance reply before returning to the map.
	 */
	public byte taskPhase = 0;
	public byte leavingHouse = 0;
	/**
	 * Reward counters, one per task type, indexed by currentTask minus 1.
	 */
	public byte[] items;
	/**
	 * Campaign difficulty 0..2, chosen from martialStat when the campaign is taken and passed to
	 * battle.load when it is fought.
	 */
	public byte enemyType;
	/**
	 * Top-left of the popup menus. paint sets them to 40,34 on the map and meeting screens before
	 * any menu is drawn.
	 */
	public int menuX;
	public int menuY;
	/**
	 * Width of the portrait clip. run widens it by 2 per tick, so the portrait wipes in from the
	 * left.
	 */
	public byte slideOffset;

	/**
	 * Random index for picking dialogue, computed as Math.abs(nextInt()) % n.
	 */
	public int randomChoice;
	/**
	 * Counts splash frames. The splash ends after 90 paints.
	 */
	public int introTimer = 0;
	
	/**
	 * False while an accepted task is still being worked. It becomes true when a survey, forging
	 * or training task reaches 100, and the map menus show the task action only while it is false.
	 */
	public boolean taskIdle;
	/**
	 * Set when the work animation ends, so the result message starts on its first page.
	 * drawMessage clears it when that message closes.
	 */
	public boolean animationDone;
	public boolean storyDone;
	/**
	 * Set when a rest takes the day from 30 to 1. The meeting key handler acts only while it is
	 * set, and it is cleared when the meeting ends.
	 */
	public boolean monthEnd;
	/**
	 * True from the start of a rest until its message is dismissed. While it is true the map
	 * ignores FIRE for opening the action menu.
	 */
	public boolean restingFlag;
	/**
	 * These flags mirror whether each direction key is down. keyPressed sets them and keyReleased
	 * clears them.
	 */
	public boolean upHeld;
	public boolean downHeld;
	public boolean leftHeld;
	public boolean rightHeld;
	/**
	 * Set by FIRE and by the left soft key. drawMessage consumes it as the signal to turn a page.
	 */
	public boolean selectPressed;
	public boolean rightSoftPressed;
	public boolean mainMenuActive;
	/**
	 * Chosen on the main menu. In state 12 it decides between loading the save and starting fresh.
	 */
	public boolean continueGame;
	public boolean actionMenuOpen;
	public boolean locationMenuOpen;
	/**
	 * While a message is up, the map, the meeting and the menus ignore most keys, and no second
	 * message replaces the first.
	 */
	public boolean messageShowing;
	/**
	 * While set, run raises scrollY by 1 per tick until it reaches 0, sliding the title bar down
	 * from -33.
	 */
	public boolean sceneSlideIn;
	/**
	 * While set, run widens slideOffset until it reaches 57.
	 */
	public boolean transitionActive;

	/**
	 * Text starts with '~', and each line ends with '~'. An empty line between two '~' gives a
	 * blank line on the page.
	 */
	public String  message;
	/**
	 * Number of '~' to pass before the first line on the current page. It starts at -1 or 1 and
	 * moves by 2 per page.
	 */
	public byte    messageScrollIndex;
	/**
	 * Total '~' count in message. A page turn that reaches or passes it closes the message.
	 */
	public byte    messageTagCount;
	/**
	 * Used differently by each screen: the clip height of the intro reveal (0..105), the story
	 * scroll (0..135), and the title bar's slide-in position (-33..0).
	 */
	public int     scrollY = 0;
	/**
	 * Rebuilt on every paint of a menu from the location and the task state. Both key handlers and
	 * paint index it through selection.
	 */
	public static String[] menuLabels;
	
	/**
	 * Shown in state 11 behind a clip that grows with scrollY. Seven lines at 15 pixels each fill
	 * the 105-pixel reveal.
	 */
	public String[] introLines = {
			"魏蜀吴三分天下,蜀",
			"吴结盟,鼎足之势已",
			"成.天下暂时恢复了",
			"平静.刘备听从诸葛",
			"亮的荐言,对内实行",
			"休养生息,提拔年轻",
			"将领."
		};
	
	/**
	 * Shown in state 21 once meritScore reaches 100.
	 */
	public String[] endingLines = {
			"通过不断的努力，蜀",
			"子终于做上了蜀国的",
			"大将军，在五虎上将",
			"接连折损的情况下，",
			"蜀子成为了蜀国唯一",
			"的支柱"
		};

	/**
	 * Shown in state 18 at 15 pixels per line. Its eleven lines scroll under a 30-pixel window as
	 * scrollY climbs to 135.
	 */
	public String[] storyLines = {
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
	
	/**
	 * Only the entry at mainMenuCursor is drawn. Its index is the one that the soft key and FIRE
	 * handlers switch on.
	 */
	public String[] mainMenuItems = {"初入仕途","继续仕途","官府告示","    关于","载誉归乡"};
	/**
	 * The order must match the pause menu cases in both key handlers: resume, save, help, back to
	 * menu, quit.
	 */
	public String[] pauseMenuItems = {"继续游戏", "保存游戏", "游戏帮助", "返回菜单", "退出游戏"};
	
	/**
	 * Loads the first splash image before starting the loop thread, so that the first repaint in
	 * state 0 has something to draw.
	 */
	public SanguoCanvas(gameMidlet midlet){
		this.loadingImage = loadImage("mobile");
		this.midlet = midlet;
		this.battle = new BattleScreen(this);
		this.gameThread = new Thread(this);
		this.gameThread.start();
		this.screenState = 0;
		this.random = new Random();
	}
	
	/**
	 * Falls back to a new game when there is no save or reading it throws.
	 */
	private void loadOrReset(){
		if(!loadGame()){
			resetGameState();
		}
	}
	
	/**
	 * Sets up a new game. State 11 starts the intro, and the player begins at location 8 with no
	 * task.
	 */
	private void resetGameState(){
		this.screenState = 11;
		this.mapLocation = 8;
		this.selection = 0;
		
		this.stamina = 100;
		this.frameCounter = 0;
		this.items = new byte[4];
		for(int i = 0;i < 4;i++)
			this.items[i] = 0;
		this.currentTask = 0;
		this.taskProgress = 0;
		this.taskIdle = true;
		this.monthEnd = false;
		this.animationDone = false;
		this.actionMenuOpen = false;
		this.locationMenuOpen = false;
		
		this.meritScore = 20;
		this.commandStat = 20;
		this.martialStat = 20;
		this.wisdomStat = 28;
		this.virtueStat = 28;
		
		// Day 30 means the first rest wraps to day 1 and sets monthEnd, so the first meeting
		// follows the first night's rest.
		this.dayCounter = 30;
		
		this.rankLevel = 1;
	}
	
	/**
	 * Draws one frame for the current screenState. Some cases also change state, so each repaint
	 * from run both draws and advances timed steps.
	 */
	public final void paint(Graphics g){
		g.setFont(menuFont);
		switch(this.screenState){
		case 0:
			// The splash lasts 90 paints. At paint 30 it swaps to the second splash and preloads
			// the about image, and at paint 60 it loads the logo, so the main menu's images exist
			// before state 1.
			if(introTimer < 90){
				introTimer++;
				if(introTimer == 30){
					loadingImage = null;
					loadingImage = loadImage("sp");
					aboutImage = loadImage("about");
				}
				if(introTimer == 60)
					logoImage = loadImage("logo");
				g.setColor(0xffffff);
				g.setClip(0, 0, 128, 128);
				g.fillRect(0, 0, 128, 128);
				g.drawImage(loadingImage, 64, 64, Graphics.HCENTER+Graphics.VCENTER);
				return;
			}
			// This paint draws nothing. It switches to the main menu and drops the splash image.
			mainMenuActive = true;
			mainMenuCursor = 0;
			screenState = 1;
			loadingImage = null;
			System.gc();
			break;
		case 1:
			// Draws the logo, an up triangle above the current item and a down triangle below it.
			g.setColor(0x4f7f);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(logoImage, 64, 64, Graphics.HCENTER+Graphics.VCENTER);
			g.setClip(0, 0, 128, 128);
			g.setColor(0x000000);
			g.drawLine(64, 95, 60, 103);
			g.drawLine(64, 95, 68, 103);
			g.drawLine(60, 103, 68, 103);
			g.drawLine(64, 127, 60, 119);
			g.drawLine(64, 127, 68, 119);
			g.drawLine(60, 119, 68, 119);
			g.setColor(0xffffff);
			// Only the selected item is drawn, starting at 64-2*width, so a four-glyph label sits
			// centred.
			for(int i = 0;i < 5;i++){
				if(this.mainMenuCursor == i)
					g.drawString(mainMenuItems[i], 64-2*cjkCharWidth, 105, Graphics.TOP+Graphics.LEFT);
			}
			break;
		// Map view. It draws the location image, the date and the title bar, then the portrait,
		// message, rest fade, hand-in, menus and soft key label, in that order.
		case 2:
			menuX = 40;
			menuY = 34;
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(mapImage, 30, 24, Graphics.TOP+Graphics.LEFT);
			g.drawImage(dateImage,0,0, Graphics.TOP+Graphics.LEFT);
			drawDayNumber(g);
			drawFrame(g,0,72,128,40);
			// The title bar's clip starts at scrollY, so it slides down while sceneSlideIn raises
			// scrollY from -33 to 0. Anchor 24 is TOP|RIGHT at x 128.
			g.setClip(40,this.scrollY,88,33);
			g.drawImage(titleImage, 128,this.scrollY,24);
			// Each rank shifts rankImage 38 pixels left into the fixed 38×11 window. For example,
			// rank 2 draws it at x 9, so the window shows its third cell.
			g.setClip(85,this.scrollY+9,38,11);
			if(this.rankLevel == 0) g.drawImage(rankImage, 85,this.scrollY+9,Graphics.TOP+Graphics.LEFT);
			else if(this.rankLevel == 1) g.drawImage(rankImage,47,this.scrollY+9,Graphics.TOP+Graphics.LEFT);
			else if(this.rankLevel == 2) g.drawImage(rankImage,9,this.scrollY+9,Graphics.TOP+Graphics.LEFT);
			else g.drawImage(rankImage,-29,this.scrollY+9,Graphics.TOP+Graphics.LEFT);
			
			// Draw active NPC portrait
			switch(mapLocation){
				case 4:
				case 5:
				case 6:
				case 7:
					// The clip width is slideOffset, so the portrait appears from its left edge as
					// run widens the clip toward 57.
					g.setClip(71,41,slideOffset,72);
					g.drawImage(portraitImage,71,41,Graphics.TOP+Graphics.LEFT);
					break;
			}
			
			if(messageShowing) drawMessage(g);
			
			// Rest animation
			if(this.restingFlag){
				// The rest blanks the screen for 10 paints, then shows the rest message once.
				// onMessageDismissed clears restingFlag and frameCounter.
				if(frameCounter < 10){
					g.setClip(0, 0, 128, 128);
					g.setColor(0x000000);
					g.fillRect(0, 0, 128, 128);
					frameCounter++;
				}else if(!messageShowing){
					showMessage("~休息一夜，蜀子的体力~恢复了~");
				}
			}
			// Task turned in at the palace
			if(mapLocation==6 && taskProgress==100){
				taskProgress = 0;
				meritScore++;
				// Days 1..20 earn a reward item as well. For example, finishing a forging task on
				// day 20 adds one to items[1], while on day 21 only the plain thanks is shown.
				if(dayCounter<21){
					if(currentTask == 1){
						if(!messageShowing){
							showMessage("~蜀子将军果然不~负本王重托！赏~蜀子得到了宝物~太平要术。功勋~上升1点~");
						}
						items[0]+=1;
						currentTask = 0;
					}
					if(currentTask == 2){
						if(!messageShowing){
							showMessage("~蜀子将军果然不~负本王重托！赏~蜀子得到了宝物~紫锦囊。功勋上~升1点。~");
						}
						items[1]+=1;
						currentTask = 0;
					}
					if(currentTask == 3){
						if(!messageShowing){
							showMessage("~蜀子将军果然不~负本王重托！赏~蜀子得到了宝物~青龙胆。功勋上~升1点。~");
						}
						items[2]+=1;
						currentTask = 0;
					}
					if(currentTask == 4){
						if(!messageShowing){
							showMessage("~蜀子将军果然不~负本王重托！赏~蜀子得到了宝物~朱雀翼。功勋上~升1点。~");
						}
						items[3]+=1;
						currentTask = 0;
					}
				}else{
					currentTask = 0;
					if(!messageShowing)
						showMessage("~有劳蜀子将军。~~蜀子完成任务功~勋上升1点。~");
				}
			}
			// Action menu display
			if(actionMenuOpen){
				g.setColor(0xffffff);
				g.setClip(0,113,128,15);
				g.drawString("返回",127,127,Graphics.BOTTOM+Graphics.RIGHT);
				
				// The labels are built again on every paint, so a change of task or location shows
				// on the next frame.
				if(menuLabels != null) menuLabels = null;
				switch(this.mapLocation){
					case 8:
						if(currentTask == 1 && !taskIdle){
							menuLabels = new String[4];
							menuLabels[0] = "移动";
							menuLabels[1] = "人物属性";
							menuLabels[2] = "战地勘察";
							menuLabels[3] = "休息";
							drawFrame(g, menuX, menuY, cjkCharWidth*4+8, fontHeight*4+8);
						}else if(currentTask == 4 && !taskIdle){
							menuLabels = new String[4];
							menuLabels[0] = "移动";
							menuLabels[1] = "人物属性";
							menuLabels[2] = "带兵出征";
							menuLabels[3] = "休息";
							drawFrame(g, menuX, menuY, cjkCharWidth*4+8, fontHeight*4+8);
						}else{
							menuLabels = new String[3];
							menuLabels[0] = "移动";
							menuLabels[1] = "人物属性";
							menuLabels[2] = "休息";
							drawFrame(g, menuX, menuY, cjkCharWidth*4+8, fontHeight*3+8);
						}
						break;
					case 14:
						if(currentTask == 2 && !taskIdle){
							menuLabels = new String[3];
							menuLabels[0] = "移动";
							menuLabels[1] = "人物属性";
							menuLabels[2] = "制造武器";
							drawFrame(g, menuX, menuY, cjkCharWidth*4+8, fontHeight*3+8);
						}else{
							menuLabels = new String[2];
							menuLabels[0] = "移动";
							menuLabels[1] = "人物属性";
							drawFrame(g, menuX, menuY, cjkCharWidth*4+8, fontHeight*2+8);
						}
						break;
					case 13:
						if(currentTask == 3 && !taskIdle){
							menuLabels = new String[3];
							menuLabels[0] = "移动";
							menuLabels[1] = "人物属性";
							menuLabels[2] = "训练精兵";
							drawFrame(g, menuX, menuY, cjkCharWidth*4+8, fontHeight*3+8);
						}else{
							menuLabels = new String[2];
							menuLabels[0] = "移动";
							menuLabels[1] = "人物属性";
							drawFrame(g, menuX, menuY, cjkCharWidth*4+8, fontHeight*2+8);
						}
						break;
					case 4:
						menuLabels = new String[4];
						menuLabels[0] = "移动";
						menuLabels[1] = "人物属性";
						menuLabels[2] = "对话";
						menuLabels[3] = "习武";
						drawFrame(g, menuX, menuY, cjkCharWidth*4+8, fontHeight*4+8);
						break;
					case 5:
						menuLabels = new String[4];
						menuLabels[0] = "移动";
						menuLabels[1] = "人物属性";
						menuLabels[2] = "对话";
						menuLabels[3] = "研习兵法";
						drawFrame(g, menuX, menuY, cjkCharWidth*4+8, fontHeight*4+8);
						break;
					case 6:
						menuLabels = new String[4];
						menuLabels[0] = "移动";
						menuLabels[1] = "人物属性";
						menuLabels[2] = "对话";
						menuLabels[3] = "与王论道";
						drawFrame(g, menuX, menuY, cjkCharWidth*4+8, fontHeight*4+8);
						break;
					case 7:
						menuLabels = new String[4];
						menuLabels[0] = "移动";
						menuLabels[1] = "人物属性";
						menuLabels[2] = "对话";
						menuLabels[3] = "读书";
						drawFrame(g, menuX, menuY, cjkCharWidth*4+8, fontHeight*4+8);
						break;
				}
				
				g.setClip(0,0,128,128);
				g.setColor(0xffffff);
				// The selected entry is drawn red, and the colour is reset to white after each
				// entry.
				for(int i = 0;i < menuLabels.length;i++){
					if(selection == i) g.setColor(0xff0000);
					g.drawString(menuLabels[i],menuX+4,menuY+4+i*fontHeight,Graphics.TOP+Graphics.LEFT);
					g.setColor(0xffffff);
				}
			}
			
			// Location menu display
			if(locationMenuOpen){
				g.setColor(0xffffff);
				g.setClip(0,113,128,15);
				g.drawString("返回",127,127,Graphics.BOTTOM+Graphics.RIGHT);
				
				if(menuLabels != null) menuLabels = null;
				switch(this.mapLocation){
					case 8:
						menuLabels = new String[6];
						menuLabels[0] = "王宫";
						menuLabels[1] = "军师府";
						menuLabels[2] = "关府";
						menuLabels[3] = "张府";
						menuLabels[4] = "练兵场";
						menuLabels[5] = "锻造所";
						break;
					case 14:
						menuLabels = new String[6];
						menuLabels[0] = "王宫";
						menuLabels[1] = "军师府";
						menuLabels[2] = "关府";
						menuLabels[3] = "张府";
						menuLabels[4] = "练兵场";
						menuLabels[5] = "市集";
						break;
					case 13:
						menuLabels = new String[6];
						menuLabels[0] = "王宫";
						menuLabels[1] = "军师府";
						menuLabels[2] = "关府";
						menuLabels[3] = "张府";
						menuLabels[4] = "锻造所";
						menuLabels[5] = "市集";
						break;
					case 4:
						menuLabels = new String[6];
						menuLabels[0] = "王宫";
						menuLabels[1] = "军师府";
						menuLabels[2] = "关府";
						menuLabels[3] = "练兵场";
						menuLabels[4] = "锻造所";
						menuLabels[5] = "市集";
						break;
					case 5:
						menuLabels = new String[6];
						menuLabels[0] = "王宫";
						menuLabels[1] = "军师府";
						menuLabels[2] = "张府";
						menuLabels[3] = "练兵场";
						menuLabels[4] = "锻造所";
						menuLabels[5] = "市集";
						break;
					case 6:
						menuLabels = new String[6];
						menuLabels[0] = "军师府";
						menuLabels[1] = "关府";
						menuLabels[2] = "张府";
						menuLabels[3] = "练兵场";
						menuLabels[4] = "锻造所";
						menuLabels[5] = "市集";
						break;
					case 7:
						menuLabels = new String[6];
						menuLabels[0] = "王宫";
						menuLabels[1] = "关府";
						menuLabels[2] = "张府";
						menuLabels[3] = "练兵场";
						menuLabels[4] = "锻造所";
						menuLabels[5] = "市集";
						break;
				}
				
				// The frame is three glyphs wide, the width of the longest place name, and six
				// rows high.
				drawFrame(g, menuX, menuY, cjkCharWidth*3+8, fontHeight*6+8);
				
				g.setClip(0,0,128,128);
				g.setColor(0xffffff);
				for(int i = 0;i < menuLabels.length;i++){
					if(selection == i) g.setColor(0xff0000);
					g.drawString(menuLabels[i],menuX+4,menuY+4+i*fontHeight,Graphics.TOP+Graphics.LEFT);
					g.setColor(0xffffff);
				}
			}
			
			// The left soft key label is drawn last, so it sits over everything else in the bottom
			// strip.
			g.setColor(0xffffff);
			g.setClip(0,113,128,15);
			g.drawString("菜单",3,125,Graphics.BOTTOM+Graphics.LEFT);
			break;
		case 3:
			drawStatusPanel(g);
			break;
		// Help screen. Each line sits 15 pixels below the last and shifts up 15 pixels per
		// scrollOffset step. Lines past the first page appear only once scrollOffset passes their
		// index.
		case 9:
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xffffff);
			g.setClip(0,10,128,118);
			
			// Scrolling game instructions
			g.drawString("游戏简介：", (128-5*cjkCharWidth)/2, 10-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			g.drawString("魏蜀吴三分天下，蜀", (128-9*cjkCharWidth)/2, 25-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			g.drawString("吴结盟，鼎足之势已", (128-9*cjkCharWidth)/2, 40-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			g.drawString("成。天下暂时恢复了", (128-9*cjkCharWidth)/2, 55-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			g.drawString("平静。刘备听从诸葛", (128-9*cjkCharWidth)/2, 70-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			g.drawString("亮的荐言，对内实行", (128-9*cjkCharWidth)/2, 85-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			g.drawString("休养生息，提拔年轻", (128-9*cjkCharWidth)/2, 100-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 0) g.drawString("将领。蜀子为军内一", (128-9*cjkCharWidth)/2, 115-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 1) g.drawString("名校尉，平时可以找", (128-9*cjkCharWidth)/2, 130-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 2) g.drawString("蜀国的各个将领学习", (128-9*cjkCharWidth)/2, 145-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 3) g.drawString("本领。每月一号要参", (128-9*cjkCharWidth)/2, 160-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 4) g.drawString("加蜀国的会议接受本", (128-9*cjkCharWidth)/2, 175-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 5) g.drawString("月的任务，在下月会", (128-9*cjkCharWidth)/2, 190-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 6) g.drawString("议前完成任务可增加", (128-9*cjkCharWidth)/2, 205-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 7) g.drawString("功勋，功勋的多少将", (128-9*cjkCharWidth)/2, 220-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 8) g.drawString("决定官职的高低，提", (128-9*cjkCharWidth)/2, 235-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 9) g.drawString("前10天完成任务并到", (128-9*cjkCharWidth)/2, 250-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 10) g.drawString("王宫提交任务将得到", (128-9*cjkCharWidth)/2, 265-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 11) g.drawString("特殊奖励。蜀子的目", (128-9*cjkCharWidth)/2, 280-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 12) g.drawString("标是要成为蜀国的大", (128-9*cjkCharWidth)/2, 295-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 13) g.drawString("将军，兴旺蜀国！", (128-9*cjkCharWidth)/2, 310-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 14) g.drawString("按键帮助：", (128-9*cjkCharWidth)/2, 325-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 15) g.drawString("2/上方向键:向上移动", (128-9*cjkCharWidth)/2, 340-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 16) g.drawString("4/左方向键:向左移动", (128-9*cjkCharWidth)/2, 355-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 17) g.drawString("6/右方向键:向右移动", (128-9*cjkCharWidth)/2, 370-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 18) g.drawString("8/下方向键:向下移动", (128-9*cjkCharWidth)/2, 385-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 19) g.drawString("5/中键:确定及调出游", (128-9*cjkCharWidth)/2, 400-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			if(this.scrollOffset > 20) g.drawString("戏选项", (128-9*cjkCharWidth)/2, 415-this.scrollOffset*15, Graphics.TOP + Graphics.LEFT);
			
			// A down-pointing arrow is shown while scrollOffset is below its limit of 21.
			if(this.scrollOffset<21){
				g.drawLine(17, 115, 19, 123);
				g.drawLine(21, 115, 19, 123);
				g.drawLine(17, 115, 21, 115);
			}
			
			// An up-pointing arrow is shown once the text has scrolled down.
			if(this.scrollOffset > 0){
				g.drawLine(23, 123, 27, 123);
				g.drawLine(23, 123, 25, 115);
				g.drawLine(25, 115, 27, 123);
			}
			
			g.setColor(0xffffff);
			g.setClip(0,113,128,15);
			g.drawString("返回",127,127,Graphics.BOTTOM+Graphics.RIGHT);
			break;
		// Intro text. The clip height is scrollY, which run raises by 1 per tick to 105, so the
		// lines are revealed top to bottom.
		case 11:
			g.setColor(0x4f7f);
			g.fillRect(0, 0, 128, 128);
			g.setClip(0, 5, 128, this.scrollY);
			g.setColor(0xffffff);
			for(int i = 0;i < this.introLines.length;i++)
				g.drawString(this.introLines[i], (128-9*cjkCharWidth)/2, 5+15*i, Graphics.TOP+Graphics.LEFT);
			// The confirm label appears only when the reveal is complete, which is also when a
			// press moves to the story.
			if(this.scrollY==105){
				g.setClip(0, 113, 128, 15);
				g.drawString("确定", 1, 127, Graphics.BOTTOM + Graphics.LEFT);
			}
			break;
		// Each of the first four paints loads one batch of game images behind the loading text, so
		// the screen is drawn between batches instead of freezing for the whole load.
		case 12:
			drawLoadingScreen(g);
			if(frameCounter < 4){
				if(frameCounter == 0){
					logoImage = null;
					System.gc();
					titleImage = loadImage("guanwei");
					rankImage = loadImage("junxian");
					rankBadgeImage = loadImage("junxian2");
					dateImage = loadImage("date");
				}
				if(frameCounter == 1){
					mapImage = loadImage("market");
					portraitImage = loadImage("mainhead");
					abilityImage = loadImage("ability");
				}
				if(frameCounter == 2) frameCornerImage = loadImage("jiao");
				if(frameCounter == 3) numberImage = loadImage("num");
				frameCounter++;
				return;
			}
			// After a successful load, the map and portrait are chosen from the saved location. A
			// load that fails resets to location 8 and still goes to the map, not the intro,
			// because screenState is set to 2 afterwards.
			if(continueGame){
				loadOrReset();
				screenState = 2;
				if(mapImage != null) mapImage = null;
				if(portraitImage != null) portraitImage = null;
				switch(mapLocation){
					case 7:
						mapImage = loadImage("zhuhome");
						portraitImage = loadImage("zhuge");
						break;
					case 8:
						mapImage = loadImage("market");
						break;
					case 13:
						mapImage = loadImage("bingying");
						break;
					case 4:
						mapImage = loadImage("zhanghome");
						portraitImage = loadImage("zhang");
						break;
					case 5:
						mapImage = loadImage("guanhome");
						portraitImage = loadImage("guan");
						break;
					case 6:
						mapImage = loadImage("palace");
						portraitImage = loadImage("liu");
						break;
					case 14:
						mapImage = loadImage("zhuzao");
						break;
				}
			}else{
				resetGameState();
			}
			// Reset for the next user of frameCounter, such as the rest fade.
			frameCounter = 0;
			break;
		// Pause menu. All five items are drawn, with the selected one in red.
		case 15:// pause menu
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xffffff);
			for(int i = 0;i < 5;i++){
				if(selection == i) g.setColor(0xff0000);
				g.drawString(pauseMenuItems[i], 64-2*cjkCharWidth, 20+i*20, Graphics.TOP+Graphics.LEFT);
				g.setColor(0xffffff);
			}
			g.setClip(0,113,128,15);
			g.drawString("确定",1,127,Graphics.BOTTOM+Graphics.LEFT);
			break;
		// BattleScreen draws the fight. The campaign FIRE handler entered this state after calling
		// battle.load.
		case 16:// battle
			battle.paint(g);
			break;
		case 17:
			// The work animation runs for 20 paints, then shows the result and returns to the map.
			if(this.frameCounter < 20){
				this.frameCounter++;
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 128);
				g.drawImage(dateImage,0,0,Graphics.TOP+Graphics.LEFT);
				drawDayNumber(g);
				g.setClip(40,0,88,33);
				g.drawImage(titleImage, 40,0,Graphics.TOP+Graphics.LEFT);
				g.setClip(85,this.scrollY+9,38,11);
				if(this.rankLevel == 0) g.drawImage(rankImage, 85,this.scrollY+9,Graphics.TOP+Graphics.LEFT);
				else if(this.rankLevel == 1) g.drawImage(rankImage,47,this.scrollY+9,Graphics.TOP+Graphics.LEFT);
				else if(this.rankLevel == 2) g.drawImage(rankImage,9,this.scrollY+9,Graphics.TOP+Graphics.LEFT);
				else g.drawImage(rankImage,-29,this.scrollY+9,Graphics.TOP+Graphics.LEFT);
				g.setClip(31,48,66,60);
				switch(mapLocation){
					case 13:
					case 14:
						
						// At 13 and 14 the event image holds two 66-pixel frames. frameCounter%9
						// below 5 shows the first. For example, counts 1–4, 9–13 and 18–20 show
						// the first frame, and 5–8 and 14–17 show the second.
						if(frameCounter%9 < 5){
							g.drawImage(eventImage, 31,48,Graphics.TOP+Graphics.LEFT);
						}else{
							g.drawImage(eventImage, -35,48, Graphics.TOP+Graphics.LEFT);
						}
						
						break;
					case 8:
						g.drawImage(eventImage, 31,48,Graphics.TOP+Graphics.LEFT);
						break;
				}
			}else{
				// Setting animationDone before showMessage makes the result message start on its
				// first page without waiting for a key press.
				this.animationDone = true;
				if(!messageShowing){
					switch(this.mapLocation){
						case 8:
							if(this.currentTask == 1){
								if(this.taskProgress < 100) showMessage("~勘察工作进展顺~利，完成了对局~部地区的勘察。~");
								else{
									showMessage("~勘察任务已完成~可以去王宫交任~务了~");
								}
							}
							break;
						case 14:
							if(this.currentTask == 2){
								if(this.taskProgress < 100)showMessage("~铸造工作进展顺~利，武器制造任~务尚未完成~");
								else{
									showMessage("~完成了武器制造~的任务，可以去~王宫交任务了~");
								}
							}	
							break;
						case 13:
							if(this.currentTask == 3){
								if(this.taskProgress < 100) showMessage("~蜀子治军严明，~练兵有方，士兵~训练度增加。~");
								else{
									showMessage("~练兵任务已完成~可以去王宫交任~务了~");
								}
							}
							break;
					}
				}
				screenState = 2;// set game screen to main location map view
				frameCounter = 0;
			}
			break;
		// Story screen. The text moves up as scrollY grows. storyDone shows the confirm label and
		// allows manual scrolling.
		case 18:
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(mapImage, 30, 24, Graphics.TOP+Graphics.LEFT);
			g.drawImage(portraitImage,0,72, Graphics.BOTTOM+Graphics.LEFT);
			drawFrame(g, 0, 72, 128, 40);
			g.setColor(0xffffff);
			g.setClip(0,77,128,30);
			
			for(int i = 0;i < this.storyLines.length;i++){
				this.scrollOffset = i;
				// The y position is 78 + 15*i - scrollY. At scrollY 135 the last line, index 10,
				// sits at 93, inside the 30-pixel window that starts at 77.
				g.drawString(this.storyLines[i],(128-9*cjkCharWidth)/2,78+15*i-this.scrollY, Graphics.TOP+Graphics.LEFT);
			}
			
			if(this.storyDone){
				g.setClip(0,113,128,15);
				g.drawString("确定",1,127,Graphics.BOTTOM+Graphics.LEFT);
			}
			break;
		// Monthly meeting screen, drawn and advanced by drawTaskScene.
		case 19:// paint task scene
			drawTaskScene(g);
			break;
		case 20:// about screen
			g.setColor(0x4f7f);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(this.aboutImage, 0, 0, Graphics.TOP+Graphics.LEFT);
			g.setColor(0xffffff);
			g.setClip(0,108,128,20);
			g.drawString("返回",127,127,Graphics.BOTTOM+Graphics.RIGHT);
			break;
		// Ending text. Only the left soft key leaves this screen, back to the main menu.
		case 21:// ending screen
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);
			g.setClip(0,0,128,128);
			for(int i = 0;i < this.endingLines.length;i++)
				g.drawString(this.endingLines[i], (128-9*cjkCharWidth)/2, 15+15*i, Graphics.TOP+Graphics.LEFT);
			break;
		}
	}
	
	/**
	 * Shows the day in 9×9 digit cells. One digit goes at y 14, and two digits go at y 6 and 15.
	 */
	private void drawDayNumber(Graphics g){
		if(dayCounter < 10){
			g.setClip(7,14,9,9);
			g.drawImage(numberImage, 7-(dayCounter - 1) * 9,14, Graphics.TOP+Graphics.LEFT);
		}else{
			// Day 23 draws the tens digit 2 at x 7-9 = -2 and the ones digit 3 at x 7-18 = -11.
			g.setClip(7,6,9,9);
			g.drawImage(numberImage, 7-((dayCounter / 10) - 1) * 9, 6, Graphics.TOP+Graphics.LEFT);
			// A ones digit of zero has no (d-1) cell, so days 10, 20 and 30 draw the zero cell at
			// 7-81 = -74.
			if(dayCounter == 10 || dayCounter == 20 || dayCounter == 30){
				g.setClip(7,15,9,9);
				g.drawImage(numberImage,-74,15,Graphics.TOP+Graphics.LEFT);
			}else{
				g.setClip(7,15,9,9);
				g.drawImage(numberImage,7-((dayCounter % 10) - 1) * 9, 15,Graphics.TOP+Graphics.LEFT);
			}
		}
	}

	/**
	 * Static, because it uses only the shared font and metrics.
	 */
	private static void drawLoadingScreen(Graphics g){
		g.setColor(0x000000);
		g.setClip(0,0,128,128);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0xffffff);
		g.setFont(menuFont);
		g.drawString("装载中......", (128-4*cjkCharWidth)/2, 64, Graphics.TOP+Graphics.LEFT);
	}

	/**
	 * The meeting uses the map layout with the dialogue box filled plain and the portrait fully
	 * shown. It then runs one step of the sub-state machine per paint.
	 */
	private void drawTaskScene(Graphics g){
		g.setColor(0x000000);
		g.fillRect(0, 0, 128, 128);
		menuX = 40;
		menuY = 34;
		g.drawImage(mapImage, 30, 24, Graphics.TOP+Graphics.LEFT);
		g.drawImage(dateImage,0,0, Graphics.TOP+Graphics.LEFT);
		drawDayNumber(g);
		drawFrame(g,0,72,128,40);
		g.setClip(40,this.scrollY,88,33);
		g.drawImage(titleImage, 128,this.scrollY,24);
		g.setClip(85,this.scrollY+9,38,11);
		if(this.rankLevel == 0) g.drawImage(rankImage, 85,this.scrollY+9,Graphics.TOP+Graphics.LEFT);
		else if(this.rankLevel == 1) g.drawImage(rankImage,47,this.scrollY+9,Graphics.TOP+Graphics.LEFT);
		else if(this.rankLevel == 2) g.drawImage(rankImage,9,this.scrollY+9,Graphics.TOP+Graphics.LEFT);
		else g.drawImage(rankImage,-29,this.scrollY+9,Graphics.TOP+Graphics.LEFT);
		// The box area is filled so that the message and task list draw on a plain background.
		g.setColor(0x4f7f);
		g.fillRect(0, 72, 128, 40);
		g.setClip(71,41,57,72);
		g.drawImage(portraitImage,71,41,Graphics.TOP+Graphics.LEFT);
		if(messageShowing) drawMessage(g);
		
		// Task screen sub-state state machine
		switch(subState){
			case 0:
				// Merit 100 ends the game before any review.
				if(this.meritScore==100){
					screenState = 21;//goto ending screen
					return;
				}
				// A task still being worked at meeting time is counted as failed. It gives a
				// reprimand and no merit.
				if(!taskIdle){
					if(!messageShowing){
						showMessage("~蜀子将军没有完~成任务，今后要~多向别的将军学~习，不要辜负本~王的期望。~");
					}
					return;
				}
				// A finished task that was not handed in at the palace still earns one merit here.
				// Clearing currentTask and progress keeps this from repeating on later paints.
				if(taskProgress == 100){
					if(!messageShowing){
						showMessage("~有劳蜀子将军。~~蜀子完成任务功~勋上升1点。~");
					}
					meritScore++;
					this.currentTask = 0;
					this.taskProgress = 0;
				}else{
					// With no task outstanding, the rank check follows straight away without a
					// message.
					subState = 1;
				}
				break;
			case 1:
				// Demotions are tested first, then promotions. Each branch changes rank by at most
				// what the band allows and returns, and the dismissal then moves to sub-state 3,
				// so there is one rank change per meeting. For example, merit 95 at rank 1 fails
				// every demotion test and the 52..90 promotion, and jumps straight to rank 3.
				if(this.meritScore < 18 && this.rankLevel > 0){
					if(!messageShowing){
						showMessage("~蜀子将军寸功未~立且屡次为敌军~所败，毁我军威~降为军议校尉以~观后效！！~");
					}
					rankLevel = 0;
					return;
				}else{
					if(this.meritScore>=18 && this.meritScore<52 && this.rankLevel==2){
						if(!messageShowing){
							showMessage("~蜀子将军寸功未~立且屡次为敌军~所败，毁我军威~降为牙门将军以~观后效！！~");
						}
						rankLevel = 1;
						return;
					}else{
						if(this.meritScore>=52 && this.meritScore<91 && this.rankLevel==3){
							if(!messageShowing){
								showMessage("~蜀子将军寸功未~立且屡次为敌军~所败，毁我军威~降为征北将军以~观后效！！~");
							}
							rankLevel = 2;
							return;
						}else{
							if(this.meritScore>=18 && this.meritScore<52 && this.rankLevel==0){
								if(!messageShowing){
									showMessage("~蜀子将军屡立战~功，擢升为牙门~将军~");
								}
								rankLevel = 1;
								return;
							}else{
								if(this.meritScore>=52 && this.meritScore<91 && this.rankLevel<2){
									if(!messageShowing){
										showMessage("~蜀子将军屡立战~功，擢升为征北~将军~");
									}
									rankLevel = 2;
									return;
								}else{
									if(this.meritScore>=91 && this.rankLevel<3){
										if(!messageShowing){
											showMessage("~蜀子将军屡立战~功，擢升为大将~军~");
										}
										rankLevel = 3;
										return;
									}else{
										// When the rank already matches the band, the meeting
										// announcement follows without a message.
										this.subState = 3;
									}
								}
							}
						}
					}
				}
				break;
			// The announcement's dismissal moves to sub-state 4 with selection at 0.
			case 3:
				if(!messageShowing)
					showMessage("~本月会议开始，~这个月我们需要~做下面的事情，~诸公请看：~");
				break; 
			case 4:
				// Rank 0 is offered only survey and forging. The UP and DOWN handlers use the same
				// rank test for their wrap limits.
				if(this.taskPhase == 0){
					if(rankLevel < 1){
						menuLabels = new String[2];
						menuLabels[0] = "战地勘察";
						menuLabels[1] = "制造武器";
						drawFrame(g, menuX, menuY, cjkCharWidth*4+8, fontHeight*2+8);
					}else{
						menuLabels = new String[4];
						menuLabels[0] = "战地勘察";
						menuLabels[1] = "制造武器";
						menuLabels[2] = "训练精兵";
						menuLabels[3] = "带兵出征";
						drawFrame(g, menuX, menuY, cjkCharWidth*4+8, fontHeight*4+8);
					}
					
					g.setClip(0,0,128,128);
					g.setColor(0xffffff);
					for(int i = 0;i < menuLabels.length;i++){
						if(selection == i) g.setColor(0xff0000);
						g.drawString(menuLabels[i],menuX+4,menuY+4+i*fontHeight,Graphics.TOP+Graphics.LEFT);
						g.setColor(0xffffff);
					}
				}
				// Confirmation dialog. FIRE or the left soft key accepts, and the right soft key
				// returns to the list.
				if(this.taskPhase == 2){
					drawFrame(g,(128-9*cjkCharWidth)/2-4,menuY,cjkCharWidth*9+8,fontHeight*3+8);
					g.setClip(0, 0, 128, 128);
					g.setColor(0xff0000);
					g.drawString("确定接受此任务么？", (128-9*cjkCharWidth)/2, menuY+4+fontHeight, Graphics.TOP+Graphics.LEFT);
					g.setColor(0xffffff);
					g.drawString("取消",125,125,Graphics.BOTTOM+Graphics.RIGHT);
					g.drawString("确定",3,125,Graphics.BOTTOM+Graphics.LEFT);
				}
				break; 
		}
	}

	/**
	 * Shows the rank badge, stats and task. Each stat is shown out of 100.
	 */
	private void drawStatusPanel(Graphics g){
		g.setColor(0x4f7f);
		g.fillRect(0, 0, 128, 128);
		g.drawImage(abilityImage, 0, 0, Graphics.TOP+Graphics.LEFT);
		
		// rankBadgeImage holds one 10-pixel cell per rank, selected by shifting it left 10 pixels
		// per rank.
		g.setClip(36,2,10,44);
		if(rankLevel == 0) g.drawImage(rankBadgeImage, 36, 2, Graphics.TOP+Graphics.LEFT);
		else if(rankLevel == 1) g.drawImage(rankBadgeImage, 26, 2, Graphics.TOP+Graphics.LEFT);
		else if(rankLevel == 2) g.drawImage(rankBadgeImage, 16, 2, Graphics.TOP+Graphics.LEFT);
		else g.drawImage(rankBadgeImage, 6, 2, Graphics.TOP+Graphics.LEFT);
		
		g.setColor(0xffffff);
		g.setClip(0,0,128,128);
		g.drawString(new StringBuffer().append(meritScore).append("/100").toString(),75,7,Graphics.TOP+Graphics.LEFT);
		g.drawString(new StringBuffer().append(stamina).append("/100").toString(),75,31,Graphics.TOP+Graphics.LEFT);
		g.drawString(new StringBuffer().append(commandStat).append("/100").toString(),23,54,Graphics.TOP+Graphics.LEFT);
		g.drawString(new StringBuffer().append(martialStat).append("/100").toString(),85,54,Graphics.TOP+Graphics.LEFT);
		g.drawString(new StringBuffer().append(wisdomStat).append("/100").toString(),23,76,Graphics.TOP+Graphics.LEFT);
		g.drawString(new StringBuffer().append(virtueStat).append("/100").toString(),85,76,Graphics.TOP+Graphics.LEFT);
		
		// Task names follow the currentTask codes 0..4.
		String taskName = null;
		if(currentTask == 0) taskName = "无";
		if(currentTask == 1) taskName = "战地勘察";
		if(currentTask == 2) taskName = "制作武器";
		if(currentTask == 3) taskName = "训练精兵";
		if(currentTask == 4) taskName = "带兵出征";
		
		g.drawString(new StringBuffer().append("当前任务：").append(taskName).toString(),5,95,Graphics.TOP+Graphics.LEFT);
		g.drawString(new StringBuffer().append("完成度：").append(taskProgress).append("/100").toString(),5,107,Graphics.TOP+Graphics.LEFT);
		
		g.setColor(0xffffff);
		g.drawString("返回",125,125,Graphics.BOTTOM+Graphics.RIGHT);
	}

	/**
	 * Draws a box with a two-pixel yellow border, a filled inside and four 15-pixel corner pieces.
	 * It leaves the clip on the last corner, so callers set their own clip before drawing text.
	 */
	public final void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setClip(x,y,w,h);
		g.setColor(0xffff00);
		g.drawLine(x, y, x + w, y);
		g.drawLine(x, y, x, y + h);
		g.drawLine(x + w - 1, y, x + w - 1, y + h);
		g.drawLine(x, y + h - 1, x + w, y + h - 1);
		g.drawLine(x + 1, y + 1, x + w - 1, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 1);
		g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
		g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
		// The fill stays inside the border: 4 pixels narrower and shorter, starting 2 in.
		g.setColor(0x4f7f);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		// Each corner is a 15×15 clip over frameCornerImage shifted to a different cell. Top-left
		// shows image columns 0–14, bottom-left 15–29, top-right 30–44 and bottom-right 45–59.
		g.setClip(x - 2,y-2,15,15);
		g.drawImage(frameCornerImage, x - 2, y - 2, Graphics.TOP+Graphics.LEFT);
		g.setClip(x + w - 13,y-2,15,15);
		g.drawImage(frameCornerImage, x + w - 43, y -2, Graphics.TOP+Graphics.LEFT);
		g.setClip(x - 2,y + h - 13,15,15);
		g.drawImage(frameCornerImage, x - 17, y + h - 13, Graphics.TOP+Graphics.LEFT);
		g.setClip(x + w - 13,y + h - 13,15,15);
		g.drawImage(frameCornerImage, x + w - 58, y + h - 13, Graphics.TOP+Graphics.LEFT);
	}

	/**
	 * Stores the text, counts its '~' tags and marks it showing. drawMessage does the paging.
	 */
	private void showMessage(String msg){
		message = msg;
		messageTagCount = 0;
		// Messages opened by a key press start at -1, because the select flag that press set is
		// still pending. drawMessage consumes that flag on its next call and moves to 1, the first
		// page. Messages raised during a rest, after the work animation or in meeting stages 0–3
		// have no pending press and start at 1.
		if(!animationDone
				&& !restingFlag
				&& (screenState != 19 || subState == 4)
				&& (screenState != 19 || subState != 4 || taskPhase != 2)){
			messageScrollIndex = -1;
		}else{
			messageScrollIndex = 1;
		}
		
		// Counting every '~' gives the page limit. For example, "~体力不足……~~" has three, so page 1
		// shows its text and a blank line, and the next press reaches 3 and closes it.
		for(int i = 0;i < message.length();i++){
			if(message.charAt(i) == '~'){
				messageTagCount++;
			}
		}
		messageShowing = true;
	}

	/**
	 * Turns a page if select is pending, otherwise draws the current page. A page is the two lines
	 * that follow the '~' numbered messageScrollIndex.
	 */
	private void drawMessage(Graphics g){
		StringBuffer outputText = new StringBuffer();
		byte lineCounter = 0;
		
		// The flag is cleared here, so one press turns exactly one page.
		if(selectPressed){
			selectPressed = false;
			messageScrollIndex += 2;
			
			// Closing resets the start index by the same rule as showMessage. It then calls
			// onMessageDismissed, which may change screen, location or meeting stage.
			if(messageScrollIndex >= messageTagCount){
				messageShowing = false;
				if(!animationDone
						&& !restingFlag
						&& (this.screenState != 19 || this.subState == 4)
						&& (this.screenState != 19 || this.subState != 4 || this.taskPhase != 2)){
					messageScrollIndex = -1;
				}else{
					messageScrollIndex = 1;
					if(animationDone) animationDone = false;
				}
				onMessageDismissed();
				return;
			}
		}
		g.setColor(0xffffff);
		// The outer loop counts tags until it reaches the start index. The inner loop then
		// collects characters up to each following '~' and draws them as one line.
		for(int i = 0;i < message.length();i++){
			if(message.charAt(i) == '~'){
				lineCounter++;
			}
			if(lineCounter == messageScrollIndex){
				lineCounter = 0;
				for(int j = i + 1;j < message.length();j++){
					char innerChar;
					if((innerChar = message.charAt(j)) == '~'){
						g.setClip(0,77,128,40);
						g.drawString(outputText.toString(),5,77+15*lineCounter, Graphics.TOP+Graphics.LEFT);
						lineCounter++;
						outputText.delete(0,outputText.length());
						// Two lines fill the 30-pixel box. Setting i to the length also ends the
						// outer loop.
						if(lineCounter>=2){
							i = message.length();
							outputText = null;
							break;
						}
					}else{
						outputText.append(innerChar);
					}
				}
			}
		}
	}

	private void onMessageDismissed(){
		// Advance task phase after gameplay events
		if(this.screenState == 19){
			// Each meeting message leads to the next stage: the review leads to the rank check,
			// the rank message to the announcement, and the announcement to the task list.
			switch(this.subState){
				case 0:
					this.subState = 1;
					break;
				case 1:
					this.subState = 3;
					break;
				case 3:
					this.subState = 4;
					this.selection = 0;
					break;
				case 4:
					// Inside the task list, the task text closing opens the confirmation. The
					// acceptance reply closing ends the meeting.
					if(this.taskPhase == 1){
						this.taskPhase = 2;
					}else if(this.taskPhase == 3){
						// Rests happen only at location 8, so the market image returned to here
						// matches mapLocation.
						this.monthEnd = false;
						this.screenState = 2;
						portraitImage = null;
						mapImage = null;
						System.gc();
						mapImage = loadImage("market");
					}
					break;
			}
		}
		// Post-rest cleanup and start of the monthly meeting
		if(this.screenState == 2){
			if(this.restingFlag){
				this.restingFlag = false;
				this.frameCounter = 0;
				// monthEnd is set when a rest rolls the day from 30 to 1. The meeting screen opens
				// here, after the rest message is gone, not at the moment the day wraps.
				if(this.monthEnd){
					// The meeting starts with its title bar sliding in from -33 and the palace
					// images loaded.
					this.screenState = 19;
					this.subState = 0;
					this.taskPhase = 0;
					portraitImage = null;
					mapImage = null;
					System.gc();
					mapImage = loadImage("palace");
					portraitImage = loadImage("liu");
					this.sceneSlideIn = true;
					this.scrollY = -33;
				}
			}
			// leavingHouse is set when leaving a house (locations 4–7), so the move waits until the
			// farewell message is dismissed. selection is the index of the label in the location
			// menu, so each destination table must list targets in the same order as the labels
			// painted for that location. For example, from 5 the six entries lead to 6, 7, 4, 13,
			// 14, 8.
			if(this.leavingHouse == 1){
				this.leavingHouse = 0;
				this.sceneSlideIn = true;
				this.mapImage = null;
				this.portraitImage = null;
				System.gc();
				this.scrollY = -33;
				this.slideOffset = 0;
				this.transitionActive = true;
				// Navigate to the selected destination
				switch(mapLocation){
				case 7:
					switch(selection){
						case 0:
							mapLocation = 6;
							selection = 0;
							mapImage = loadImage("palace");
							portraitImage = loadImage("liu");
							break;
						case 1:
							mapLocation = 5;
							selection = 0;
							mapImage = loadImage("guanhome");
							portraitImage = loadImage("guan");
							break;
						case 2:
							mapLocation = 4;
							selection = 0;
							mapImage = loadImage("zhanghome");
							portraitImage = loadImage("zhang");
							break;
						case 3:
							mapLocation = 13;
							selection = 0;
							mapImage = loadImage("bingying");
							break;
						case 4:
							mapLocation = 14;
							selection = 0;
							mapImage = loadImage("zhuzao");
							break;
						case 5:
							mapLocation = 8;
							selection = 0;
							mapImage = loadImage("market");
							break;
					}
					break;
				case 6:
					switch(selection){
						case 0:
							mapLocation = 7;
							mapImage = loadImage("zhuhome");
							portraitImage = loadImage("zhuge");
							break;
						case 1:
							mapLocation = 5;
							selection = 0;
							mapImage = loadImage("guanhome");
							portraitImage = loadImage("guan");
							break;
						case 2:
							mapLocation = 4;
							selection = 0;
							mapImage = loadImage("zhanghome");
							portraitImage = loadImage("zhang");
							break;
						case 3:
							mapLocation = 13;
							selection = 0;
							mapImage = loadImage("bingying");
							break;
						case 4:
							mapLocation = 14;
							selection = 0;
							mapImage = loadImage("zhuzao");
							break;
						case 5:
							mapLocation = 8;
							selection = 0;
							mapImage = loadImage("market");
							break;
					}
					break;
				case 5:
					switch(selection){
						case 0:
							mapLocation = 6;
							selection = 0;
							mapImage = loadImage("palace");
							portraitImage = loadImage("liu");
							break;
						case 1:
							mapLocation = 7;
							selection = 0;
							mapImage = loadImage("zhuhome");
							portraitImage = loadImage("zhuge");
							break;
						case 2:
							mapLocation = 4;
							selection = 0;
							mapImage = loadImage("zhanghome");
							portraitImage = loadImage("zhang");
							break;
						case 3:
							mapLocation = 13;
							selection = 0;
							mapImage = loadImage("bingying");
							break;
						case 4:
							mapLocation = 14;
							selection = 0;
							mapImage = loadImage("zhuzao");
							break;
						case 5:
							mapLocation = 8;
							selection = 0;
							mapImage = loadImage("market");
							break;
					}
					break;
				case 4:
					switch(selection){
						case 0:
							mapLocation = 6;
							selection = 0;
							mapImage = loadImage("palace");
							portraitImage = loadImage("liu");
							break;
						case 1:
							mapLocation = 7;
							selection = 0;
							mapImage = loadImage("zhuhome");
							portraitImage = loadImage("zhuge");
							break;
						case 2:
							mapLocation = 5;
							selection = 0;
							mapImage = loadImage("guanhome");
							portraitImage = loadImage("guan");
							break;
						case 3:
							mapLocation = 13;
							selection = 0;
							mapImage = loadImage("bingying");
							break;
						case 4:
							mapLocation = 14;
							selection = 0;
							mapImage = loadImage("zhuzao");
							break;
						case 5:
							mapLocation = 8;
							selection = 0;
							mapImage = loadImage("market");
							break;
					}
					break;
				}
			}
		}
	}
	
	/**
	 * A key passes through two switches: first the raw soft key codes, then the game action of the
	 * same code. FIRE returns early in most states, and only state 19 falls through to the meeting
	 * code at the end.
	 */
	public final void keyPressed(int keyCode) {
		switch(keyCode){
			// The right soft key backs out one level. On the map it goes from the location menu to
			// the action menu, or closes the action menu.
			case KEY_SOFTKEY2: rightSoftPressed = true;
			{
				switch(this.screenState){
					case 2:
						if(this.locationMenuOpen){
							this.actionMenuOpen = true;
							this.locationMenuOpen = false;
						}else if(this.actionMenuOpen){
							this.actionMenuOpen = false;
						}
						this.selection = 0;
						break;
					case 3:
						this.screenState = 2;
						break;
					case 9:
						if(this.mainMenuActive)
							this.screenState = 1;
						else
							// 显示暂停菜单
							this.screenState = 15;
						break;
					case 10:
						// 返回主菜单
						this.screenState = 1;
						break;
					// Cancelling the confirmation returns to the task list without taking a task.
					case 19:
						if(this.taskPhase==2) this.taskPhase=0;
						break;
					case 20:
						this.screenState = 1;
						break;
				}
			}
			break;
			// The left soft key confirms. Its cases mostly repeat the FIRE cases for the same
			// states.
			case KEY_SOFTKEY1: selectPressed = true;
			{
				switch(this.screenState){
					case 1:
						// Cursor values follow mainMenuItems: new game, continue, help, about,
						// quit.
						if(this.mainMenuActive){
							switch(this.mainMenuCursor){
								case 0:
									// 初始游戏
									this.screenState = 12;
									this.continueGame = false;
									this.mainMenuActive = false;
									this.frameCounter = 0;
									this.scrollOffset = 0;
									break;
								case 1:
									// 继续游戏
									this.screenState = 12;
									this.continueGame = true;
									this.mainMenuActive = false;
									this.frameCounter = 0;
									this.scrollOffset = 0;
									break;
								case 2:
									// 游戏说明
									this.screenState = 9;
									this.frameCounter = 0;
									this.scrollOffset = 0;
									break;
								case 3:
									// 关于
									this.screenState = 20;
									break;
								case 4:
									// 退出游戏
									midlet.destroyApp(true);
									break;
							}
						}
						break;
					case 2:
						// On the map the left soft key opens the pause menu and closes both popup
						// menus.
						if(!messageShowing){
							// 显示暂停菜单
							this.screenState = 15;
							this.actionMenuOpen = false;
							this.locationMenuOpen = false;
							this.selection = 0;
						}
						break;
					case 11:
						// The first press skips the intro reveal to its end, and the second press
						// moves on to the story.
						if(this.scrollY < 105){
							this.scrollY = 105;
						}else if(this.scrollY == 105){
							this.screenState = 18;
							this.storyDone = false;
							this.scrollY = 0;
						}
						break;
					case 15:
						// 暂停菜单选择处理
						switch(this.selection){
							case 0:
								// 继续游戏
								this.selectPressed = false;
								this.screenState = 2;
								this.selection = 0;
								break;
							case 1:
								// 保存游戏
								boolean saved = saveGame();
								this.screenState = 2;
								if(saved && !messageShowing) showMessage("~  保存成功~~");
								break;
							case 2:
								// 游戏帮助
								this.screenState = 9;
								this.scrollOffset = 0;
								break;
							case 3:
								// 返回菜单
								this.mainMenuActive = true;
								this.titleImage = null;
								this.rankImage = null;
								this.rankBadgeImage = null;
								this.dateImage = null;
								this.numberImage = null;
								this.mapImage = null;
								this.abilityImage = null;
								this.frameCornerImage = null;
								if(this.portraitImage!=null) portraitImage = null;
								System.gc();
								this.screenState = 1;
								this.logoImage = loadImage("logo");
								this.selection = 0;
								break;
							case 4:
								// 退出游戏
								midlet.destroyApp(true);
								break;
						}
						break;
					case 18:
						// The first press stops the auto-scroll and returns the text to its top
						// for manual reading. The second press enters the map with the slide-in
						// started.
						if(!this.storyDone){
							this.storyDone = true;
							this.scrollY = 0;
						}else{
							// 返回位置显示
							this.screenState = 2;
							this.scrollY = -33;
							this.sceneSlideIn = true;
							this.slideOffset = 0;
							this.transitionActive = true;
						}
						break;
					case 19:
						// From the confirmation dialog the left soft key accepts the task, the
						// same as FIRE.
						if(this.taskPhase==2){
							this.taskPhase = 3;
							if(!messageShowing) showMessage("~蜀子：~末将愿往！~");
						}
						break;
					case 21:
						// From the ending, the game images are dropped and the main menu returns,
						// as in the pause menu's back option.
						this.mainMenuActive = true;
						this.titleImage = null;
						this.rankImage = null;
						this.rankBadgeImage = null;
						this.dateImage = null;
						this.numberImage = null;
						this.mapImage = null;
						this.abilityImage = null;
						this.frameCornerImage = null;
						if(this.portraitImage!=null) portraitImage = null;
						System.gc();
						this.screenState = 1;
						this.logoImage = loadImage("logo");
						this.selection = 0;
						break;
				}
			}
			break;
		}
    	// Direction and FIRE handling, keyed by game action so that both the keypad digits and the
    	// navigation keys work.
    	switch(super.getGameAction(keyCode)){
		    case UP:    upHeld = true;
		    {
		    	switch(this.screenState){
			    	case 1: this.mainMenuCursor--;
			    			if(this.mainMenuCursor < 0) this.mainMenuCursor = 4;
			    			break;
			    	case 2: 
			    			// The wrap limits repeat paint's menu lengths. The condition on
			    			// location 8 is the negation of paint's four-entry test, (task 1 or 4)
			    			// and not idle.
			    			if(!messageShowing && actionMenuOpen){
			    				this.selection--;
			    				switch(this.mapLocation){
				    				case 8:
				    					if(currentTask != 1 && currentTask!=4 || taskIdle){
				    						if(this.selection < 0) this.selection = 2;
				    					}else{
				    						if(this.selection < 0) this.selection = 3;
				    					}
				    					break;
				    				case 14:
				    					if(currentTask != 2 || taskIdle){
				    						if(this.selection < 0) this.selection = 1;
				    					}else{
				    						if(this.selection < 0) this.selection = 2;
				    					}
				    					break;
				    				case 13:
				    					if(currentTask != 3 || taskIdle){
				    						if(this.selection < 0) this.selection = 1;
				    					}else{
				    						if(this.selection < 0) this.selection = 2;
				    					}
				    					break;
				    				case 4:
				    				case 5:
				    				case 6:
				    				case 7:
				    					if(this.selection < 0) this.selection = 3;
				    					break;
			    				}
			    			}
			    			// The location menu always has six entries.
			    			if(locationMenuOpen){
			    				this.selection--;
				    			if(this.selection < 0) this.selection = 5;
			    			}
			    			break;
			    	// scrollOffset stays at 0 or above, so the first help line cannot move below
			    	// its start.
			    	case 9: this.scrollOffset--;
			    			if(this.scrollOffset<0) this.scrollOffset = 0;
	    			        break;
			    	case 15: this.selection--;
			    			if(this.selection < 0) this.selection = 4;
			    			break;
			    	// Manual story scrolling moves one line, 15 pixels, at a time, and only after
			    	// the auto-scroll has finished.
			    	case 18: 
			    			if(this.storyDone && this.scrollY>0)
		    					this.scrollY-=15;
			    			break;
			    	case 19: 
			    			// The task list has two entries at rank 0 and four otherwise, as drawn
			    			// by drawTaskScene.
			    			if( this.subState==4 && !messageShowing){
			    				if(this.rankLevel < 1){
		    						this.selection--;
		    			    		if(this.selection < 0) this.selection = 1;
			    				}else{
			    					this.selection--;
		    			    		if(this.selection < 0) this.selection = 3;
			    				}
			    				
			    			}
			    			break;
		    	}
		    	break;
	    	}
		    case DOWN:  downHeld = true;
		    {
		  		switch(this.screenState){
			    	case 1: this.mainMenuCursor++;
			    			if(this.mainMenuCursor > 4) this.mainMenuCursor = 0;
			    			break;
			    	case 2: 
			    			if(!messageShowing){
				    			if(actionMenuOpen){
				    				this.selection++;
					    			switch(this.mapLocation){
				    					case 8:
				    						if(currentTask != 1 && currentTask != 4 || taskIdle){
				    							if(this.selection > 2) this.selection =0;
				    						}else{
				    							if(this.selection > 3) this.selection =0;
				    						}
				    						break;
				    					case 14:
				    						if(currentTask != 2 || taskIdle){
				    							if(this.selection > 1) this.selection =0;
				    						}else{
				    							if(this.selection > 2) this.selection =0;
				    						}
				    						break;
				    					case 13:
				    						if(currentTask != 3 || taskIdle){
				    							if(this.selection > 1) this.selection =0;
				    						}else{
				    							if(this.selection > 2) this.selection =0;
				    						}
				    						break;
				    					case 4:
				    					case 5:
				    					case 6:
				    					case 7:
				    						if(this.selection > 3) this.selection = 0;
				    						break;
			    					}
				    			}
				    			if(locationMenuOpen){
				    				this.selection++;
					    			if(this.selection > 5) this.selection = 0;
				    			}
			    			}
			    			break;
			    	case 9: this.scrollOffset++;
			    			if(this.scrollOffset > 21) this.scrollOffset = 21;
	    			        break;
			    	case 15: this.selection++;
			    			if(this.selection > 4) this.selection = 0;
			    			break;
			    	// Scrolling stops at 135, where the last story line is inside the window.
			    	case 18: 
			    			if(this.storyDone && this.scrollY<135) 
	    					this.scrollY+=15;
			    			break;
			    	case 19:
				    		if(this.subState==4){
				    			if(this.rankLevel<1){
				    				this.selection++;
									if(this.selection > 1) this.selection = 0;
				    			}else{
				    				this.selection++;
									if(this.selection > 3) this.selection = 0;
				    			}
				    		}
				    		break;
		    	}
		    	break;
	    	}
		    case LEFT:  leftHeld = true;break;
		    case RIGHT: rightHeld = true;break;
		    // FIRE acts on the current screen and returns, except in the meeting, which breaks out
		    // to the task selection code below.
		    case FIRE:  selectPressed = true;
		    {
		    	switch(this.screenState){
					case 1:
						if(this.mainMenuActive){
							// Main menu selection
							switch(this.mainMenuCursor){
								case 0:
									this.screenState = 12;
									this.continueGame = false;
									this.mainMenuActive = false;
									this.frameCounter = 0;
									this.scrollOffset = 0;
									break;
								case 1:
									this.screenState = 12;
									this.continueGame = true;
									this.mainMenuActive = false;
									this.frameCounter = 0;
									this.scrollOffset = 0;
									break;
								case 2:
									this.screenState = 9;
									this.frameCounter = 0;
									this.scrollOffset = 0;
									break;
								case 3:
									this.screenState = 20;
									break;
								case 4:
									midlet.destroyApp(true);
									break;
							}
						}
						return;
					case 2:
						// With nothing open, FIRE opens the action menu. Otherwise it acts on the
						// open menu's selection.
						if(!actionMenuOpen && !locationMenuOpen && !messageShowing && !restingFlag){
							// Game main screen: open action menu
							actionMenuOpen = true;
						}else{
							// Selection 0 opens movement and 1 opens the status panel. 2 and 3
							// depend on the location and the task.
							if(actionMenuOpen && !messageShowing){
								if(selection == 0)// 移动
								{
									locationMenuOpen = true;
									actionMenuOpen = false;
								}else{
									if(selection == 1)// 人物属性
									{
										this.screenState = 3;
									}else{
										// Slot 2 is a conversation in the houses, task work at 8,
										// 13 and 14 when the task matches, and rest at 8 when no
										// survey or campaign is active there.
										if(selection == 2)// 对话 / 执行任务 / 休息
										{
											actionMenuOpen = false;
											eventImage = null;
											System.gc();
											// Each branch below may open a message, so nothing
											// runs while one is already up.
											if(!messageShowing)
											switch(mapLocation){
												case 8:
													// 处理当前任务
													if(currentTask == 1 && !taskIdle){
														if(this.stamina >= 90){
															this.stamina -= 90;
															eventImage = loadImage("search");
															this.screenState = 17;
															// Progress grows by stat/10+1 and is capped at 100.
															// It only adds when progress < 99 - stat/10, so the
															// sum stays below 100; otherwise it sets exactly
															// 100, which the ==100 checks rely on, and finishes
															// the task. With virtueStat 28 each survey adds 3:
															// from 96 it reaches 99, and from 97 on it is set to
															// 100.
															if(this.taskProgress<99-this.virtueStat/10){
																this.taskProgress += this.virtueStat/10+1;
															}else{
																this.taskProgress = 100;
																this.taskIdle = true;
																this.selection = 0;
															}
														}else{
															if(!messageShowing) showMessage("~体力不足……~~");
														}
													}else{
														// The campaign adds martialStat/10+1 while progress
														// is below 100 - martialStat/10, so it never passes
														// 100. With martialStat 20 it adds 3, so 97 becomes
														// 100 and 98 is set to 100.
														if(currentTask == 4 && !taskIdle){
															if(this.stamina >= 90){
																this.stamina -= 90;
																this.screenState = 16;
																if(this.taskProgress<100-this.martialStat/10){
																	this.taskProgress += this.martialStat/10+1;
																}else{
																	this.taskProgress = 100;
																}
																// enemyType was chosen from martialStat when the
																// task was taken. selectPressed is cleared so the
																// press that started the battle is no longer
																// flagged.
																battle.load(enemyType);
																this.selectPressed=false;
															}else{
																if(!messageShowing) showMessage("~体力不足……~~");
															}
														}else{
															this.restingFlag = true;
															// Resting adds 80 when stamina is 20 or less and
															// otherwise sets it to 100, so stamina never passes
															// 100 (it is a byte). The day runs 1..30; going from
															// 30 back to 1 sets monthEnd, and the meeting starts
															// when the rest message closes.
															if(this.stamina <= 20){
																this.stamina += 80;
															}else{
																this.stamina = 100;
															}
															if(dayCounter < 30){
																dayCounter++;
															}else{
																dayCounter = 1;
																this.monthEnd = true;
															}
														}
													}
													break;
												case 14:
													// Forging follows the same progress rule as the
													// survey, driven by wisdomStat.
													if(currentTask == 2 && !taskIdle){
														if(stamina >= 90){
															stamina -= 90;
															eventImage = loadImage("datie");
															screenState = 17;
															if(taskProgress<99-this.wisdomStat/10){
																taskProgress += this.wisdomStat/10+1;
															}else{
																taskProgress = 100;
																taskIdle = true;
																selection = 0;
															}
														}else{
															if(!messageShowing) showMessage("~体力不足……~~");
														}
													}
													break;
												case 13:
													// Training follows the same rule, driven by
													// commandStat.
													if(currentTask == 3 && !taskIdle){
														if(stamina >= 90){
															stamina -= 90;
															eventImage = loadImage("train");
															screenState = 17;
															if(taskProgress < 99 - this.commandStat/10){
																taskProgress += this.commandStat/10+1;
															}else{
																taskProgress = 100;
																taskIdle = true;
																selection = 0;
															}
														}else{
															if(!messageShowing) showMessage("~体力不足……~~");
														}
													}
													break;
												// The house hosts give one of two or three random
												// lines, chosen by randomChoice.
												case 4:
													randomChoice = Math.abs(random.nextInt()) % 2;
													if(randomChoice == 0) showMessage("~来！蜀子！陪本~将军喝几坛酒，~我们蜀国可有的~是好酒。~");
													else showMessage("~想在沙场上夺取~敌将首级，靠的~可是我们平时的~武功修行。~");
													break;
												case 5:
													randomChoice = Math.abs(random.nextInt()) % 2;
													if(randomChoice == 0) showMessage("~统御力对于一名~武将是很重要的~事情，为将者首~先要有统御兵马~的能力。~");
													else showMessage("~训练兵马要有很~高的统御力。~");
													break;
												case 6:
													randomChoice = Math.abs(random.nextInt()) % 3;
													if(randomChoice == 0) showMessage("~本王一生征战，~一直以德为先才~创下这番基业。~");
													else if(randomChoice == 1) showMessage("~德高才能望重，~人民才能拥戴你~有德的人更容易~接近民风。~");
													else showMessage("~每月一日都是开~会的日子！不要~忘了，每月领到~的任务如果能够~提前十天完成，~本王将会有赏。~");
													break;
												case 7:
													randomChoice = Math.abs(random.nextInt()) % 3;
													if(randomChoice == 0) showMessage("~当今三分天下，~培养新的有能力~的将领正是当务~之急。~");
													else if(randomChoice == 1) showMessage("~智将在战场上能~够成为领导者，~平时多看些兵法，~在战时能够派上~用处。~");
													else showMessage("~吾夜观天象，和~平的时代不会有~太久了，看来又~免不了天下纷争~了。~");
													break;
											}
										}else{
											// Slot 3 trains a stat in the houses for 30 stamina,
											// one point at a time up to 100. At 8 it is rest,
											// because that slot exists only while task 1 or 4 is
											// active.
											if(selection == 3)// 习武 / 研习兵法 / 与王论道 / 读书 / 休息
											{
												actionMenuOpen = false;
												eventImage = null;
												System.gc();
												switch(mapLocation){
													case 8:
														if(currentTask == 1 || currentTask == 4){
															this.restingFlag = true;
															if(this.stamina <= 20){
																this.stamina += 80;
															}else{
																this.stamina = 100;
															}
															if(dayCounter < 30){
																dayCounter++;
															}else{
																dayCounter = 1;
																this.monthEnd = true;
															}
														}
														break;
													case 4:
														// A stat already at 100 is refused with its own
														// message, and no stamina is spent.
														if(this.martialStat < 100){
															if(this.stamina >= 30){
																this.stamina -= 30;
																this.martialStat++;
																showMessage("~蜀子经张飞将军~指点武艺，武力~增加1点~");
															}else{
																showMessage("~体力不足……~~");
															}	
														}else{
															this.martialStat = 100;
															showMessage("~武力已达上限，~无须修炼~");
														}
														break;
													case 5:
														if(this.commandStat < 100){
															if(this.stamina >= 30){
																this.stamina -= 30;
																this.commandStat++;
																showMessage("~蜀子向关羽将军~研习统兵之道，~统御力上升1点.~");
															}else{
																showMessage("~体力不足……~~");
															}
														}else{
															this.commandStat = 100;
															showMessage("~统御已达上限，~无须修炼~");
														}
														break;
													case 6:
														if(this.virtueStat < 100){
															if(this.stamina >= 30){
																this.stamina -= 30;
																this.virtueStat++;
																showMessage("~蜀子与主公进行~一番深谈，如沐~春风，德望加1点~");
															}else{
																showMessage("~体力不足……~~");
															}
														}else{
															this.virtueStat = 100;
															showMessage("~德望已达上限，~无须修炼~");
														}
														break;
													case 7:
														if(this.wisdomStat < 100){
															if(this.stamina >= 30){
																this.stamina -= 30;
																this.wisdomStat++;
																showMessage("~蜀子听诸葛丞相~讲解兵法，智力~上升1点~");
															}else{
																showMessage("~体力不足……~~");
															}
														}else{
															this.wisdomStat = 100;
													    	showMessage("~智力已达上限，~无须修炼~");
														}
														break;
												}
											}
										}
									}
								}
							} else {
								// Choosing a destination closes the menu. From 8, 13 and 14 the
								// move happens at once. From a house it waits for the farewell
								// message.
								if (locationMenuOpen && !messageShowing) {
								locationMenuOpen = false;
								switch (mapLocation) {
								case 8: // 市集
									sceneSlideIn = true;
									scrollY = -33;
									slideOffset = 0;
									transitionActive = true;
									mapImage = null;
									portraitImage = null;
									System.gc();
									// At 8 the indices follow the labels painted for 8: palace,
									// adviser, the two generals' houses, camp and forge.
									switch (this.selection) {
									case 0:
										mapLocation = 6;
										selection = 0;
										mapImage = loadImage("palace");
										portraitImage = loadImage("liu");
										break;
									case 1:
										mapLocation = 7;
										selection = 0;
										mapImage = loadImage("zhuhome");
										portraitImage = loadImage("zhuge");
										break;
									case 2:
										mapLocation = 5;
										selection = 0;
										mapImage = loadImage("guanhome");
										portraitImage = loadImage("guan");
										break;
									case 3:
										mapLocation = 4;
										selection = 0;
										mapImage = loadImage("zhanghome");
										portraitImage = loadImage("zhang");
										break;
									case 4:
										mapLocation = 13;
										selection = 0;
										mapImage = loadImage("bingying");
										break;
									case 5:
										mapLocation = 14;
										selection = 0;
										mapImage = loadImage("zhuzao");
										break;
									}
									break;
								case 14:
									portraitImage = null;
									mapImage = null;
									System.gc();
									sceneSlideIn = true;
									scrollY = -33;
									slideOffset = 0;
									transitionActive = true;
									switch (this.selection) {
									case 0:
										mapLocation = 6;
										selection = 0;
										mapImage = loadImage("palace");
										portraitImage = loadImage("liu");
										break;
									case 1:
										mapLocation = 7;
										selection = 0;
										mapImage = loadImage("zhuhome");
										portraitImage = loadImage("zhuge");
										break;
									case 2:
										mapLocation = 5;
										selection = 0;
										mapImage = loadImage("guanhome");
										portraitImage = loadImage("guan");
										break;
									case 3:
										mapLocation = 4;
										selection = 0;
										mapImage = loadImage("zhanghome");
										portraitImage = loadImage("zhang");
										break;
									case 4:
										mapLocation = 13;
										selection = 0;
										mapImage = loadImage("bingying");
										break;
									case 5:
										mapLocation = 8;
										selection = 0;
										mapImage = loadImage("market");
										break;
									}
									break;
								case 13:
									portraitImage = null;
									mapImage = null;
									System.gc();
									sceneSlideIn = true;
									scrollY = -33;
									slideOffset = 0;
									transitionActive = true;
									switch (this.selection) {
									case 0:
										mapLocation = 6;
										selection = 0;
										mapImage = loadImage("palace");
										portraitImage = loadImage("liu");
										break;
									case 1:
										mapLocation = 7;
										selection = 0;
										mapImage = loadImage("zhuhome");
										portraitImage = loadImage("zhuge");
										break;
									case 2:
										mapLocation = 5;
										selection = 0;
										mapImage = loadImage("guanhome");
										portraitImage = loadImage("guan");
										break;
									case 3:
										mapLocation = 4;
										selection = 0;
										mapImage = loadImage("zhanghome");
										portraitImage = loadImage("zhang");
										break;
									case 4:
										mapLocation = 14;
										selection = 0;
										mapImage = loadImage("zhuzao");
										break;
									case 5:
										mapLocation = 8;
										selection = 0;
										mapImage = loadImage("market");
										break;
									}
									break;
								case 4: // 张府
								case 5: // 关府
								case 6: // 王宫
								case 7: // 军师府
									// Leaving takes effect once the farewell message is dismissed
									if(leavingHouse == 0){
										if(!messageShowing)
											showMessage("~蜀子：末将告退！~~");
										leavingHouse = 1;
									}
									break;
								}
								}
							}
						}
						return;
					// Any FIRE press on the status panel goes back to the map.
					case 3:
						this.screenState = 2;
						return;
					case 11:
						if(this.scrollY < 105){
							this.scrollY = 105;
							return;
						}
						if(this.scrollY == 105){
							this.screenState = 18;
							this.storyDone = false;
							this.scrollY = 0;
						}
						return;
					// The pause menu choices match the left soft key's, except that resume does
					// not reset selection here.
					case 15:
						switch(this.selection){
							case 0:
								this.selectPressed = false;
								this.screenState = 2;
								break;
							case 1:
								boolean saved = saveGame();
								this.screenState = 2;
								if(saved && !messageShowing) showMessage("~  保存成功~~");
								this.selection = 0;
								break;
							case 2:
								this.screenState = 9;
								this.scrollOffset = 0;
								break;
							case 3:
								this.mainMenuActive = true;
								this.titleImage = null;
								this.rankImage = null;
								this.rankBadgeImage = null;
								this.dateImage = null;
								this.numberImage = null;
								this.mapImage = null;
								this.abilityImage = null;
								this.frameCornerImage = null;
								if(this.portraitImage!=null) portraitImage = null;
								System.gc();
								this.screenState = 1;
								this.logoImage = loadImage("logo");
								this.selection = 0;
								break;
							case 4:
								midlet.destroyApp(true);
								break;
						}
						break;
					case 18:
						if(!this.storyDone){
							this.storyDone = true;
							this.scrollY = 0;
							return;
						}
						this.scrollY = -33;
						this.slideOffset = 0;
						this.screenState = 2;
						this.sceneSlideIn = true;
						this.transitionActive = true;
						return;
					// Only the meeting breaks out of this switch. Every other state has returned
					// by now.
					case 19:
						break;
					default:
						return;
				}
				// Monthly meeting: pick a task, then confirm it
				if(monthEnd && subState == 4){
					// FIRE on the meeting screen marks a task as being worked and clears its
					// progress.
					taskIdle = false;
					this.taskProgress = 0;
					// Choosing from the list sets currentTask and shows a random description. That
					// message closing moves taskPhase from 1 to 2.
					if(taskPhase==0){
						taskPhase = 1;
						switch(this.selection){
							case 0:
								randomChoice = Math.abs(random.nextInt()) % 2;
								currentTask = 1;
								if(randomChoice == 0&&!messageShowing)
									showMessage("~落凤坡地势险峻~为兵家要道，哪~位将军愿带队勘~察地势。~");
								if(randomChoice == 1&&!messageShowing)
									showMessage("~街亭一带易守难~攻，现需一名武~将前去熟悉地势~安排军队驻地。~");
							break;
							case 1:
								randomChoice = Math.abs(random.nextInt()) % 2;
								currentTask = 2;
								if(randomChoice == 0&&!messageShowing)
									showMessage("~我们蜀国向来缺~少弓箭，现需一~名武将在30日内~制造100捆弓箭。~城中铁匠铺匠人~可供差遣。~");
								if(randomChoice == 1&&!messageShowing)
									showMessage("~诸葛丞相发明了~一种新式武器需~要500支枪头，~城中铁匠铺匠人~可供差遣。~");
							break;
							case 2:
								randomChoice = Math.abs(random.nextInt()) % 2;
								currentTask = 3;
								if(randomChoice == 0&&!messageShowing)
									showMessage("~现有新征士兵一~千余名，需一名~武将带兵训练。~");
								if(randomChoice == 1&&!messageShowing)
									showMessage("~禁卫兵营需要训~练新阵法，那位~将军愿前往训练。~");
							break;
							case 3:
								randomChoice = Math.abs(random.nextInt()) % 2;
								currentTask = 4;
								// Campaign difficulty follows martialStat: below 40 gives tier 0,
								// 40 to 79 gives tier 1, and 80 or more gives tier 2.
								if(this.martialStat < 40){
									if(randomChoice == 0){
										if(!messageShowing)
											showMessage("~蜀国境内贼寇渐~多，哪位将军愿~带兵征剿~");
										enemyType = 0;
									}
									if(randomChoice == 1){
										if(!messageShowing)
											showMessage("~定军山一带有魏~国军人假扮山贼~劫掠过往商客，~哪位将军愿带兵~平剿。~");
										enemyType = 0;
									}
								}else{
									if(this.martialStat < 80){
										if(!messageShowing)
											showMessage("~魏国军队入侵我~国境内，哪位将~军愿带兵御敌。~");
										enemyType = 1;
									}else{
										if(!messageShowing)
											showMessage("~我国欲收复被魏~国占领的失地，~哪位将军愿带兵~出征。~");
										enemyType = 2;
									}
								}
							break;
						}
					}else{
						// Accepting moves to phase 3. When the reply closes, the meeting ends.
						if(taskPhase==2){
							taskPhase = 3;
							if(!messageShowing)
								showMessage("~蜀子：~末将愿往！~");
						}
					}
				}
    		}
    		break;
    	}
	}

	/**
	 * Clears the flags set in keyPressed. A release of FIRE or the left soft key also drops any
	 * page turn that drawMessage has not yet consumed.
	 */
	public final void keyReleased(int keyCode) {
		switch(keyCode){
			case KEY_SOFTKEY2:rightSoftPressed = false;break;
			case KEY_SOFTKEY1:selectPressed = false;break;
		}
    	switch(super.getGameAction(keyCode)){
		    case UP: upHeld = false;break;
		    case LEFT: leftHeld = false;break;
		    case RIGHT: rightHeld = false;break;
		    case DOWN: downHeld = false;break;
		    case FIRE: selectPressed = false;break;
    	}
	}

	public final void showNotify() {
		
	}

	/**
	 * When the canvas is hidden during the map view with no message up, the game switches to the
	 * pause menu, but only while gameMidlet.musicOn is set.
	 */
	public final void hideNotify() {
		if (gameMidlet.musicOn && this.screenState == 2 && !messageShowing) {
			this.screenState = 15;
		}
	}
	
	/**
	 * The endless loop requests a repaint and advances the timed values for the current screen:
	 * every 60 ms for the intro and story, every 30 ms for the meeting and map, and every 40 ms
	 * for all other screens.
	 */
	public final void run() {
		while(true){
			// The intro reveal grows by one pixel per tick until it reaches 105.
			if(this.screenState == 11){
				repaint();
				if(this.scrollY < 105){
					this.scrollY++;
				}else this.scrollY=105;
				sleepMs(60);
				continue;
			}
			if(this.screenState == 18){
				repaint();
				// The story scrolls until 135, then storyDone is set, which shows the confirm
				// label.
				if(this.scrollY < 135 && this.storyDone==false){
					this.scrollY++;
				}else this.storyDone = true;
				sleepMs(60);
				continue;
			}
			if(this.screenState == 19){
				repaint();
				// The meeting's title bar slides from -33 to 0 and then stops.
				if(this.scrollY < 0 && this.sceneSlideIn){
					this.scrollY++;
				}else this.sceneSlideIn = false;
				sleepMs(30);
				continue;
			}
			if(this.screenState == 2){// game screen
				repaint();
				if(this.scrollY < 0 && this.sceneSlideIn){
					this.scrollY++;
				}else this.sceneSlideIn = false;
				// slideOffset grows 0, 2, … 56, 58, so after 29 ticks the clip covers the whole
				// 57-pixel portrait area.
				if(this.slideOffset < 57 && this.transitionActive){
					this.slideOffset+=2;
				}else this.transitionActive = false;
				sleepMs(30);
				continue;
			}
			repaint();
			sleepMs(40);
		}
	}
	
	/**
	 * Loads /res/<name>.png. It returns null and logs the name when loading fails, so callers draw
	 * with whatever it returned.
	 */
	public static final Image loadImage(String name){
		Image image = null;
		try{
			image = Image.createImage(new StringBuffer().append("/res/").append(name).append(".png").toString());
		}catch(Exception e){
			// The failure is only logged, and the caller gets null.
			System.out.println(new StringBuffer().append("load Image Error. names:").append(name).toString());
			System.out.println(e);
		}
		return image;
	}

	/**
	 * Pauses the loop thread. An interrupt is logged and the loop goes on.
	 */
	private static void sleepMs(int ms) {
		try{
			Thread.sleep(ms);
		}catch(Exception e){
			System.out.println("Thread sleep is error");
		} // end try - catch
	}

	/**
	 * Save layout, 23 bytes in record 1 of the "sanguo" store. 0 location, 1 stamina, 2–5
	 * command/martial/wisdom/virtue, 6 merit, 7 rank, 8 day, 9 task, 10 progress, 11–14 items, 15
	 * slide-in flag, 16–17 scrollY, 18 slideOffset, 19 the campaign tier (enemyType), 20–22 menu
	 * and idle flags. loadGame reads the same indices, so the two must change together. Flags are
	 * stored inverted: 0 means true. Returns whether the record was written.
	 */
	private boolean saveGame(){
		// Index layout as described above. Every value is a byte, so scrollY is split into two
		// bytes.
		byte[] buffer = new byte[23];
		RecordStore record = null;
		
		try {
			record = RecordStore.openRecordStore("sanguo", true);
			
			buffer[0]=this.mapLocation;
			buffer[1]=this.stamina;
			buffer[2]=this.commandStat;
			buffer[3]=this.martialStat;
			buffer[4]=this.wisdomStat;
			buffer[5]=this.virtueStat;
			buffer[6]=this.meritScore;
			buffer[7]=this.rankLevel;
			buffer[8]=this.dayCounter;
			buffer[9]=this.currentTask;
			buffer[10]=this.taskProgress;
			
			for(int i=0;i<4;i++)
				buffer[11+i]=this.items[i];
			if(sceneSlideIn)
				buffer[15]=0;
			else
				buffer[15]=1;
			// scrollY is stored as quotient and remainder by 100. For example, -33 gives 0 and
			// -33, and 105 gives 1 and 5. loadGame rebuilds the value as high*100+low.
			buffer[16]=(byte)(this.scrollY/100);
			buffer[17]=(byte)(this.scrollY%100);
			buffer[18]=this.slideOffset;
			buffer[19]=this.enemyType;
			if(actionMenuOpen)
				buffer[20]=0;
			else
				buffer[20]=1;
			if(locationMenuOpen)
				buffer[21]=0;
			else
				buffer[21]=1;
			if(taskIdle)
				buffer[22]=0;
			else
				buffer[22]=1;
			

			// The first save adds a record, which RMS numbers 1 in a new store. Later saves
			// overwrite record 1.
			if(record.getNumRecords() == 0){
				record.addRecord(buffer, 0, buffer.length);
			}else{
				record.setRecord(1, buffer, 0, buffer.length);
			}
			
			record.closeRecordStore();
			return true;
		} catch (Exception e) {
			System.out.println("write save is Error:");
			e.printStackTrace();
			// record is still null if opening the store threw.
			GameCanvas.closeStore(record);
			return false;
		}
	}
	
	/**
	 * Returns false when the store holds no record or any step throws; loadOrReset then starts a
	 * new game. Only the fields written by saveGame are assigned here, so screenState, monthEnd,
	 * restingFlag and the others keep their current values.
	 */
	private boolean loadGame(){
		byte[] buffer = null;
		RecordStore record = null;
		
		try {
			// Opening with create set makes an empty store when none exists, which the record
			// count check then reports as no save.
			record = RecordStore.openRecordStore("sanguo", true);
			
			if(record.getNumRecords() == 0){
				record.closeRecordStore();
				return false;
			}
			
			// Reads record 1, the one saveGame writes.
			buffer = record.getRecord(1);
			
			this.mapLocation=buffer[0];
			this.stamina=buffer[1];
			this.commandStat=buffer[2];
			this.martialStat=buffer[3];
			this.wisdomStat=buffer[4];
			this.virtueStat=buffer[5];
			this.meritScore=buffer[6];
			this.rankLevel=buffer[7];
			this.dayCounter=buffer[8];
			this.currentTask=buffer[9];
			this.taskProgress=buffer[10];
			
			// A new array, so the restored counters do not share storage with the previous game.
			this.items = new byte[4];
			for(int i=0;i<4;i++)
				this.items[i]=buffer[11+i];
			if(buffer[15]==0) sceneSlideIn = true;
			else sceneSlideIn = false;
			// Reverses the split in saveGame. For example, 1 and 5 give 105.
			this.scrollY=buffer[16]*100+buffer[17];
			this.slideOffset=buffer[18];
			this.enemyType=buffer[19];
			if(buffer[20]==0) this.actionMenuOpen=true;
			else this.actionMenuOpen = false;
			if(buffer[21]==0) this.locationMenuOpen=true;
			else this.locationMenuOpen = false;
			if(buffer[22]==0) this.taskIdle = true;
			else this.taskIdle = false;
			
			record.closeRecordStore();
			
			return true;
		} catch (Exception e) {
			System.out.println("load save is Error:");
			e.printStackTrace();
			GameCanvas.closeStore(record);
			return false;
		}
	}
	
} // end class
