/*
 * Runs a match-three gem game on a 96×65 Nokia full-screen canvas, driven by one state variable,
 * dispState. The thread in run() asks for a repaint about every 100 ms, and paint() steps the
 * current state: loading, title, menu, help, play, the overlays and the end animation. keyPressed
 * moves the cursor, selects and swaps gems, works the menus and changes state. In play, a swap
 * runs findMatches, which fills ptMatch, and then clearMatches, which writes the fallen columns
 * into GameData.mark; the phase counters animate this and paint copies mark into GameData.board.
 * drawBoard also moves the bar. Points lower it and time raises it; a full bar ends the game and
 * an empty bar grants a bonus.
 */
package game;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BoardCanvas extends FullCanvas implements Runnable
{
	/**
	 * Graphics of the most recent paint call; every static drawing helper draws through it.
	 */
	static Graphics gRender;
	/**
	 * Load states 100 to 104 draw the progress bar only while this is 0 or more.
	 */
	static int loadProgress = -1;
	/**
	 * Counts unpaused frames; overlay timers compare it with stateStartFrame, e.g. state 22 leaves
	 * after 20 frames.
	 */
	static int frameCount = 0;
	static int stateStartFrame = 0;
	/**
	 * -1 means no hint flash. Play counts it up from 0 each frame and stops the flash at 20;
	 * drawBoard hides the flash cells when the count modulo 4 is 1 or 2.
	 */
	static int nHintTimer = -1;
	static int nScore = 0;
	static int cursorX = 0;
	static int cursorY = 0;
	/**
	 * Selected cell, -1 when none. The bonus state 19 sets -2 so the next clearMatches takes its
	 * column-wise branch.
	 */
	static int selX = -1;
	static int selY = -1;
	/**
	 * Cell the selection is being swapped with, -1 when none.
	 */
	static int swapX = -1;
	static int swapY = -1;
	/**
	 * The two cells that blink after the idle-hint overlay, filled by state 22.
	 */
	static int flashX1 = -1;
	static int flashY1 = -1;
	static int flashX2 = -1;
	static int flashY2 = -1;
	/**
	 * Neighbour that would make a match with the selection, -1 when none; the cursor is drawn here
	 * while it is set.
	 */
	static int hintX = -1;
	static int hintY = -1;
	/**
	 * Frames the selection has waited without a swap; even values draw it highlighted, so it
	 * blinks.
	 */
	static int nIdleFrames = 0;
	/**
	 * -1 when idle; otherwise frames of the swap slide, and the gems are exchanged on the board at
	 * 5.
	 */
	static int nSwapAnim = -1;
	/**
	 * -1 when idle. In play it counts 0 to 6 while matched gems blink, then they are cleared. In
	 * state 26 it counts from -26 up to 0.
	 */
	static int nMatchPhase = -1;
	/**
	 * -1 when idle. In play it counts down to 0 while the fallen columns slide in. In state 26 it
	 * counts up and selects the columns that have started moving.
	 */
	static int nFallPhase = -1;
	static boolean bMatchActive = false;
	static boolean bFallAnim = false;
	static boolean bFastFall = false;
	/**
	 * Up to 16 (x, y) cells of the current match, with -1 for unused entries; state 19 stores one
	 * row per column here instead.
	 */
	static int[][] ptMatch = new int[16][2];
	/**
	 * 0 practice, 1 normal, 2 hard, 3 insane. countBase is indexed with difficulty - 1, so only
	 * levels above 0 use it.
	 */
	static byte difficulty = 1;
	static byte savedDifficulty = 1;
	/**
	 * Points per gem beyond two in a line (10, 15, 20 or 25 by difficulty); it is also the divisor
	 * of the bar drain.
	 */
	static int pointsValue = 10;
	static int prevScore = 0;
	/**
	 * Bar height in pixels from 0 to 65; 65 ends the game unless difficulty is 0.
	 */
	static int barLevel = 0;
	static int countPeriod = 5;
	/**
	 * Bar rise per countPeriod seconds for difficulties 1 to 3.
	 */
	static byte[] countBase = {2, 3, 4};
	/**
	 * Score factor; it doubles with each cascade and is reset to 1 when the player next selects a
	 * gem.
	 */
	static int multiplier = 1;
	static int levelBonus = 160;
	static int bonusCount = 0;
	/**
	 * Extra bar rise added at the next tick and then cleared. Each swap that makes no match adds
	 * incr and then increments it: 2, then 3, so penalty becomes 5 if no tick came between.
	 */
	static int penalty = 0;
	static int incr = 2;
	/**
	 * Scores already credited for the 1000 and 5000 milestones, always rounded down to a multiple
	 * of them.
	 */
	static int checkpoint1000 = 0;
	static int checkpoint5000 = 0;
	static boolean insaneUnlocked = false;
	static int comboLevel = 0;
	static boolean startSound = true;
	static boolean pendingNewGame = false;
	/**
	 * True when ptMatch still holds a second line, which dropColumns drops after the first fall.
	 */
	static boolean bInsert = false;
	/**
	 * Message overlay of state 23: 0 no move from the selection, 1 cell not adjacent, 2 swap
	 * without a match; it picks animations[25 + messageType].
	 */
	static byte messageType = 0;
	/**
	 * Cursor in the name-entry grid: 0 to 44 are characters '.' to 'Z', 45 is delete and 46 is ok.
	 */
	static int keyNum = 0;
	static int lastDisplayNum = 0;
	static String strName = "";
	/**
	 * Starts at the first loading state.
	 */
	static int dispState = 100;
	static long nLastKey;
	static boolean bFirstHelp = false;
	static boolean firstRun = true;
	static boolean bWarned = false;
	static long warnTime = 0L;
	static int warnCount = 0;
	static int slideOffset = 0;
	static boolean bEndGame = false;
	static boolean bLevelUp = false;
	static boolean bCross = false;
	static boolean bRestartAfterScore = false;
	static boolean running = true;
	static boolean paused = false;
	static int helpPage;
	/**
	 * State that a return from help, or a menu Resume, goes back to.
	 */
	static int returnState;
	static boolean levelselect = false;
	static boolean menuEnabled = false;
	static DirectGraphics dg;
	static boolean keyDown;
	static boolean dontUpdate;
	static long introFrames = 0L;
	static byte introBlink = 0;
	static long gameStart;
	static long elapsed;
	static long lastActionTime;
	static long timeBegin;
	static long pausedSeconds;
	static long lastTick;
	static byte[] introPixels = new byte[864];
	static byte bannerPixels[] = new byte[384];
	static byte aboutPixels[] = {(byte)199, (byte)187, (byte)69, (byte)93, (byte)69, (byte)187, (byte)199};
	static int menuParent;
	static Font dispFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	static byte menuGroup = 0;
	static byte menuIndex;

	/**
	 * Row 0 is the title menu and row 1 the in-game menu; entries index strMenu. The level item
	 * (menuId[0][1], menuId[1][2]) and the sound item (menuId[0][2], menuId[1][3]) are rewritten
	 * so they show the current setting.
	 */
	static byte[][] menuId = {{1, 10, 3, 4, 8, 5, 7, 9}, {0, 1, 10, 3, 4, 5, 6}};
	/**
	 * Must match the row lengths of menuId, because the menu index wraps with it.
	 */
	static byte[] menuSize = {8, 7};
	static byte[] MENU_DEFAULT = {0, 0};
	static final String[] strMenu = {
		/*0*/   "Resume",
		/*1*/   "New Game",
		/*2*/   "Sound is off",
		/*3*/   "Sound is on",
		/*4*/   "Help",
		/*5*/   "Exit",
		/*6*/   "End Game",
		/*7*/   "Back",
		/*8*/   "About",
		/*9*/   "High Scores",
		/*10*/  "Level: Practice",
		/*11*/  "Level: Normal",
		/*12*/  "Level: Hard",
		/*13*/  "Level: Insane",
	};

	long frameTime;

	/**
	 * Font of 53 glyphs, 5 rows each; drawText uses only the high nibble, so a glyph is 4 pixels
	 * wide.
	 */
	static byte[][] glyphs = new byte[53][5];
	/**
	 * Copy buffer for drawText; it has room for the pad code after the longest accepted text of 60
	 * codes.
	 */
	static final byte[] textCodes = new byte[64];
	/**
	 * Text is rendered into these off-screen images: slot 0 is a 104×5 text line and slot 1 a 20×5
	 * score field.
	 */
	static Image[] slotImages = new Image[2];
	static byte[] rowBuffer = new byte[5];
	static int[] slotLengths = new int[3];

	/**
	 * Clears the screen if a paint already happened, creates the text slots, shows this canvas and
	 * starts the frame thread that drives all later work.
	 */
	public BoardCanvas()
	{
		try
		{
			if (gRender != null)
			{
				gRender.setColor(0);
				gRender.fillRect(0, 0, 96, 65);
			}

			slotImages[0] = Image.createImage(104, 5);
			slotImages[1] = Image.createImage(20, 5);

			Display.getDisplay(BejeweledMidlet.instance).setCurrent(this);
			(new Thread(this)).start();
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Shows the canvas again if it was paused and asks for a repaint.
	 */
	public void resumeDisplay()
	{
		if (paused)
		{
			paused = false;
			Display.getDisplay(BejeweledMidlet.instance).setCurrent(this);
		}
		repaint();
	}

	public final void pause()
	{
		paused = true;
	}

	public void onReset()
	{
	}

	/**
	 * Reads page `page` of the current text group from GameData.dataBlob. groupData gives the
	 * start offset; the first byte there is the line count, and each line is a length byte
	 * followed by glyph codes. Lines are 7 pixels apart, starting at y = 34.
	 */
	public static void drawTextPage(int page)
	{
		gRender.setColor(0);
		gRender.fillRect(0, 0, 96, 65);

		dg.drawPixels(bannerPixels, null, 0, 96, 0, 3, 96, 30, 0, -1);

		int pointer = GameData.groupData[GameData.textGroup][page];
		byte lines = GameData.dataBlob[pointer++];

		for (int nLine = 0; nLine < lines; nLine++)
		{
			// low 7 bits: text length, high bit: centered
			int len = GameData.dataBlob[pointer] & 0x7F;
			// A centered line is placed at 48 minus half its width of 4 pixels per glyph; e.g.
			// length 5 starts at x = 48 - 10 = 38.
			int x = ((GameData.dataBlob[pointer] & 0x80) != 0) ? (48 - (len << 1)) : 5;
			pointer++;
			// An empty line draws nothing but still takes its 7-pixel row.
			if (len != 0)
			{
				drawText(null, pointer, len, false, 0, false);
				gRender.drawImage(slotImages[0], x, 34 + nLine * 7, Graphics.TOP | Graphics.LEFT);
				pointer += len;
			}
		}

		// Only the first page of text group 1 gets the extra 8×7 picture.
		if ((GameData.textGroup == 1) && (page == 0))
			dg.drawPixels(aboutPixels, null, 0, 8, 17, 54, 8, 7, 0, 1);

		drawFrame();
		gRender.setColor(0);
	}

	public static void drawHiscores()
	{
		gRender.setColor(0);
		gRender.fillRect(0, 0, 96, 65);
		gRender.setColor(0xFFFFFF);

		gRender.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

		gRender.drawString("Hiscores", 20, 2, Graphics.TOP | Graphics.LEFT);
		gRender.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		gRender.drawString(new StringBuffer().append("1. ").append(GameData.getScoreName(0)).toString(), 10, 20, Graphics.TOP | Graphics.LEFT);
		gRender.drawString(new StringBuffer().append("2. ").append(GameData.getScoreName(1)).toString(), 10, 35, Graphics.TOP | Graphics.LEFT);
		gRender.drawString(new StringBuffer().append("3. ").append(GameData.getScoreName(2)).toString(), 10, 50, Graphics.TOP | Graphics.LEFT);
		gRender.drawString(String.valueOf(GameData.getScoreValue(0)), 55, 20, Graphics.TOP | Graphics.LEFT);
		gRender.drawString(String.valueOf(GameData.getScoreValue(1)), 55, 35, Graphics.TOP | Graphics.LEFT);
		gRender.drawString(String.valueOf(GameData.getScoreValue(2)), 55, 50, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Loading screen. The label comes from GameData.sprites[0], whose byte 1 is its length, and is
	 * centered at 51 minus twice that length. The bar is 60 pixels wide, so 85 percent fills 60 *
	 * 85 / 100 = 51 pixels.
	 */
	public static void drawProgress(int percent)
	{
		gRender.setColor(0);
		gRender.fillRect(0, 0, 96, 65);

		DirectUtils.getDirectGraphics(gRender).drawPixels(bannerPixels, null, 0, 96, 0, 3, 96, 30, 0, -1);

		drawText(GameData.sprites[0], 2, GameData.sprites[0][1], false, 0, false);
		gRender.drawImage(slotImages[0], 51 - (GameData.sprites[0][1] << 1), 41, Graphics.TOP | Graphics.LEFT);
		drawFrame();
		gRender.drawRect(18, 48, 60, 8);
		gRender.fillRect(18, 48, 60 * percent / 100, 8);
	}

	public void paint(Graphics g)
	{
		// The helpers called from here read this static, so it must be stored before the switch.
		gRender = g;
		DeviceControl.stopVibra();

		switch (dispState)
		{
			// Title screen; introBlink flips every 4 paints, so the label shows for 4 frames and
			// is hidden for 4.
			case 2:
				dg.drawPixels(introPixels, null, 0, 96, 0, 0, 96, 65, 0, -1);
				dg.drawPixels(GameData.animations[29], null, 0, 7, 85, 59, 7, 5, 0, -1);
				if ((introFrames & 3) == 0)
				{
					introBlink = (byte) (1 - introBlink);
				}
				if (introBlink == 1)
				{
					dg.drawPixels(GameData.animations[28], null, 0, 24, 75, 51, 24, 8, 0, -1);
				}
				introFrames++;
				break;
			case 6:
				drawBoard();
				break;

			// Gives the title its menu, plays the title sound and moves on to state 2.
			case 11:
				setMenu(0, 2);
				GameData.playSound(GameData.sounds[0]);
				dispState = 2;
				break;

			case 14:
				drawNameEntry();
				break;
			// High-score table. It stays for up to 10 seconds or until a key is down. It then
			// restarts the game after a game over, starts loading a new game chosen from the
			// in-game menu, or returns to the title.
			case 15:
				if (startSound)
				{
					GameData.playSound(GameData.sounds[11]);
					startSound = false;
				}
				drawHiscores();

				elapsed = (System.currentTimeMillis() - gameStart) / 1000;
				if (elapsed - lastActionTime <= 10 && !keyDown)
				{
					break;
				}
				if (bRestartAfterScore)
				{
					dispState = 70;
					prevScore = 0;
					nScore = 0;
					penalty = 0;
					incr = 2;
					levelBonus = 1;
					checkpoint5000 = 0;
					checkpoint1000 = 0;
					bRestartAfterScore = false;
					break;
				}
				if (menuGroup != 0 && pendingNewGame)
				{
					pendingNewGame = false;
					dispState = 121;
					drawProgress(0);
					break;
				}
				dispState = 11;
				pendingNewGame = false;
				break;

			// Shows the first help page, or with levelselect the page at index pageCount, and
			// waits in state 17 for keys.
			case 16:
				menuEnabled = false;
				helpPage = levelselect ? GameData.pageCount : 0;

				drawTextPage(helpPage);
				dispState = 17;
				break;

			// Game-over picture; it moves to state 25 after 3 seconds if a key is held, or after 8
			// seconds anyway.
			case 18:
				elapsed = (System.currentTimeMillis() - gameStart) / 1000;
				if (nScore > 1000)
				{
					dg.drawPixels(GameData.animations[24], null, 0, 96, 0, 0, 96, 65, 0, -1);
				}
				else
				{
					dg.drawPixels(GameData.animations[23], null, 0, 96, 0, 0, 96, 65, 0, -1);
				}
				if (startSound)
				{
					GameData.playSound(GameData.sounds[10]);
					startSound = false;
					lastActionTime = elapsed;
				}
				if (elapsed - lastActionTime >= 3 && keyDown || elapsed - lastActionTime >= 8)
				{
					lastActionTime = elapsed;
					startSound = true;
					timeBegin = System.currentTimeMillis();
					dispState = 25;
				}
				break;

			// Bar-empty bonus: the picture stays 11 frames. Then each column gets a random row in
			// 0 to 6 for clearing, levelBonus is added and the level restarts through state 70
			// with the match blink pending. E.g. the second bonus at difficulty 1 adds 240 * 2 =
			// 480 points.
			case 19:
				if (frameCount - stateStartFrame >= 11)
				{
					stateStartFrame = frameCount;
					selX = -2;
					selY = -2;
					// new random gem for every column, never the same as the previous one
					int prev = -1;
					for (int col = 0; col < 8; col++)
					{
						ptMatch[col][0] = col;
						ptMatch[col][1] = GameData.random.nextInt() % 7;
						if (ptMatch[col][1] < 0)
						{
							ptMatch[col][1] = -ptMatch[col][1];
						}
						while (ptMatch[col][1] == prev)
						{
							ptMatch[col][1] = GameData.random.nextInt() % 7;
							if (ptMatch[col][1] < 0)
							{
								ptMatch[col][1] = -ptMatch[col][1];
							}
						}
						prev = ptMatch[col][1];
					}
					bFallAnim = false;
					bMatchActive = true;
					nMatchPhase = -3;
					bonusCount++;
					levelBonus = (difficulty == 0) ? 160 * bonusCount :
						(difficulty == 1) ? 240 * bonusCount :
						(difficulty == 2) ? 320 * bonusCount :
						400 * bonusCount;
					nScore += levelBonus;
					// Setting prevScore after adding the bonus keeps drawBoard from draining the
					// bar for these points.
					prevScore = nScore;
					dispState = 70;
					comboLevel = -1;
					break;
				}
				dg.drawPixels(GameData.animations[19], null, 0, 65, 0, 0, 65, 65, 0, -1);
				break;

			// Options menu: the previous and next items are shown above and below the selected
			// one, which is drawn inverted. Both wrap, e.g. at index 0 of the title menu the item
			// above is index 7.
			case 20:
				gRender.setFont(dispFont);
				gRender.setColor(0);
				gRender.drawRect(2, 7, 91, 54);
				gRender.drawRect(3, 8, 91, 54);
				gRender.setColor(0xffffff);
				gRender.fillRect(3, 8, 90, 53);

				gRender.setColor(0);
				gRender.drawString("Options", 5, 9, Graphics.TOP | Graphics.LEFT);
				gRender.drawLine(2, 21, 95, 21);

				gRender.setFont(dispFont);

				gRender.drawString(strMenu[menuId[menuGroup][(((menuIndex == 0) ? menuSize[menuGroup] : menuIndex) - 1)]], 5, 23, Graphics.TOP | Graphics.LEFT);
				gRender.drawString(strMenu[menuId[menuGroup][(menuIndex < menuSize[menuGroup] - 1) ? menuIndex + 1 : 0]], 5, 49, Graphics.TOP | Graphics.LEFT);

				gRender.fillRect(3, 35, 90, 13);
				gRender.fillRect(55, 67, 44, 13);
				gRender.setColor(0xffffff);

				gRender.setFont(dispFont);

				gRender.drawString(strMenu[menuId[menuGroup][menuIndex]], 5, 36, Graphics.TOP | Graphics.LEFT);
				gRender.drawString("Select", 60, 68, Graphics.TOP | Graphics.LEFT);

				gRender.setColor(0);
				break;

			// Milestone state. Within 50 frames and with no key held, a new 5000 goes straight to
			// the level-up offer (state 24), or back to play on insane. A new 1000 shows its
			// picture. After 50 frames or a key press, the 1000 checkpoint is taken and play
			// resumes.
			case 21:
				if (frameCount - stateStartFrame < 50 && !keyDown)
				{
					if (nScore - checkpoint5000 >= 5000)
					{
						dispState = (difficulty < 3) ? 24 : 6;
						if (dispState == 24)
						{
							timeBegin = System.currentTimeMillis();
						}
						else
						{
							// Rounds down to the milestone, e.g. 10230 gives 10000.
							checkpoint5000 = nScore / 5000 * 5000;
						}
						break;
					}
					if (nScore - checkpoint1000 >= 1000)
					{
						dg.drawPixels(GameData.animations[20], null, 0, 65, 0, 0, 65, 65, 0, -1);
					}
					break;
				}
				stateStartFrame = frameCount;
				if (nScore - checkpoint1000 >= 1000)
				{
					checkpoint1000 = nScore / 1000 * 1000;
					dispState = 6;
					drawBoard();
				}
				break;

			// Idle-hint overlay for 20 frames; then the cell found by findMove(true) and its
			// partner become the flash cells and the flash timer starts.
			case 22:
				if (frameCount - stateStartFrame >= 20)
				{
					stateStartFrame = frameCount;
					flashX1 = selX;
					flashY1 = selY;
					flashX2 = hintX;
					flashY2 = hintY;
					hintY = -1;
					hintX = -1;
					selY = -1;
					selX = -1;
					lastActionTime = elapsed;
					nHintTimer = 0;
					dispState = 6;
					drawBoard();
					break;
				}
				dg.drawPixels(GameData.animations[22], null, 0, 65, 0, 0, 65, 65, 0, -1);
				break;

			// Message overlay for 20 frames. Message 1 is 85 pixels wide from x = 5; the others
			// are 65 wide from x = 15.
			case 23:
				{
					if (frameCount - stateStartFrame >= 20)
					{
						stateStartFrame = frameCount;
						dispState = 6;
						drawBoard();
						break;
					}

					int x = (messageType == 1) ? 5 : 15;
					int w = (messageType == 1) ? 85 : 65;

					dg.drawPixels(GameData.animations[25 + messageType], null, 0, w, x, 15, w, 34, 0, -1);
					break;
				}

			case 24:
				dg.drawPixels(GameData.animations[21], null, 0, 96, 0, 0, 96, 65, 0, -1);
				break;

			case 25:
				dg.drawPixels(GameData.animations[30], null, 0, 96, 0, 0, 96, 65, 0, -1);
				break;

			// Starts or restarts a level: it resets the clocks, the animation counters, mark and
			// the warnings. Practice fills the bar to 65, which never ends the game at difficulty
			// 0. Other levels start at 32, and a level-up keeps a lower bar and the current
			// multiplier.
			case 70:
				gRender.setColor(0);
				gameStart = lastTick = System.currentTimeMillis();
				prevScore = nScore;
				messageType = 0;
				pausedSeconds = 0L;
				cursorY = 0;
				cursorX = 0;
				nMatchPhase = -1;
				nSwapAnim = -1;
				nFallPhase = -1;
				nIdleFrames = 0;

				for (int i = 0; i < 8; i++)
				{
					for (int j = 0; j < 8; j++)
					{
						GameData.mark[i][j] = -1;
					}
				}
				bWarned = false;
				warnTime = 0L;
				warnCount = 0;

				pointsValue = (difficulty == 0) ? 10 :
					(difficulty == 1) ? 15 :
					(difficulty == 2) ? 20 :
					25;
				if (bLevelUp)
				{
					if (difficulty == 0)
					{
						barLevel = 65;
					}
					else if (barLevel > 32)
					{
						barLevel = 32;
					}
				}
				else
				{
					if (difficulty == 0)
					{
						barLevel = 65;
					}
					else
					{
						barLevel = 32;
					}
					multiplier = 1;
				}
				bLevelUp = false;
				drawBoard();
				dispState = 71;
				keyDown = false;
				menuEnabled = false;
				break;

			// Second start step: enables the in-game menu and takes the game clock as the last
			// action time.
			case 71:
				keyDown = false;
				dispState = 6;

				setMenu(1, 6);
				lastActionTime = (System.currentTimeMillis() - gameStart) / 1000;
				break;

			// First paint: it fetches the DirectGraphics that drawSprite and the pixel draws need,
			// then loads one step per frame through state 105.
			case 100:
				dg = DirectUtils.getDirectGraphics(gRender);
				GameData.loadStep();
				if (loadProgress >= 0)
				{
					drawProgress(loadProgress);
				}
				dispState = 101;
				break;
			case 101:
			case 102:
			case 103:
			case 104:
				GameData.loadStep();
				if (loadProgress >= 0)
				{
					drawProgress(loadProgress);
				}
				dispState++;
				break;
			case 105:
				GameData.loadStep();
				dispState = 11;
				break;

			// New-game sequence, one step per frame with the progress bar shown between steps.
			case 121:
				menuEnabled = false;
				selY = -1;
				selX = -1;
				hintY = -1;
				hintX = -1;
				drawProgress(0);
				dispState = 122;
				break;
			case 122:
				drawProgress(10);
				dispState = 123;
				break;
			case 123:
				nLastKey = 0L;
				drawProgress(15);
				dispState = 124;
				break;
			// Makes boards until one has at least one possible move.
			case 124:
				GameData.newBoard();

				if (findMove(false) == false)
				{
					while (findMove(false) == false)
					{
						GameData.newBoard();
					}
				}

				drawProgress(85);
				dispState = 125;
				break;
			case 125:
				drawProgress(90);
				dispState = 126;
				break;
			case 126:
				Runtime.getRuntime().gc();
				dispState = 127;
				break;
			// Unless the menu came from state 17, the very first game shows help first; otherwise
			// the level starts with score, penalty and milestones reset.
			case 127:
				if (menuParent != 17)
				{
					if (firstRun)
					{
						// show help before the very first game
						bFirstHelp = true;
						returnState = menuParent;
						GameData.textGroup = 0;
						GameData.pageCount = GameData.groupLengths[0];
						dispState = 16;
						firstRun = false;
					}
					else
					{
						dispState = 70;
						prevScore = 0;
						nScore = 0;
						penalty = 0;
						incr = 2;
						checkpoint5000 = 0;
						checkpoint1000 = 0;
						levelBonus = 1;
					}
				}
				drawProgress(100);
				break;
			default:
				break;
		}

		// While dispState is 14 to 26, pausedSeconds is the time since timeBegin, so each entry
		// into these states restarts timeBegin. drawBoard subtracts it from the game clock and the
		// bar tick clock. Once the state is left, the clocks move on by it and it is cleared.
		if ((dispState > 13) && (dispState < 27))
		{
			pausedSeconds = (System.currentTimeMillis() - timeBegin) / 1000;
		}
		else if (pausedSeconds != 0)
		{
			gameStart += pausedSeconds * 1000;
			lastTick += pausedSeconds * 1000;
			warnTime += pausedSeconds;
			pausedSeconds = 0L;
		}

		// Play frame, in this order: idle hint, end of the flash, swap step, clearing after the
		// blink, committing a finished fall, and then the counters advance for the next frame.
		if (dispState == 6)
		{
			DeviceControl.stopVibra();

			// after 50 idle seconds, show a possible move
			if (((elapsed - lastActionTime) >= 50) && (nSwapAnim == -1) &&
				 (nMatchPhase == -1) && (nFallPhase == -1))
			{
				if (findMove(true))
				{
					stateStartFrame = frameCount;
					dispState = 22;
					timeBegin = System.currentTimeMillis();
				}
			}

			// end of the flashing hint
			if (nHintTimer == 20)
			{
				lastActionTime = elapsed;
				nHintTimer = -1;
				flashY2 = -1;
				flashX2 = -1;
				flashY1 = -1;
				flashX1 = -1;
			}

			// A selection with no partner only blinks; once a partner is set, the slide advances
			// unless a match is already running. drawBoard drew values 0 to 4 (offsets 0 to 8
			// pixels, one cell) before the exchange at 5.
			if ((selX >= 0) && (selY >= 0))
			{
				if ((swapX == -1) && (swapY == -1))
				{
					nIdleFrames++;
				}
				else if (!bMatchActive)
				{
					nSwapAnim++;
				}
				if (nSwapAnim == 5)
				{
					byte temp = GameData.board[selX][selY];
					GameData.board[selX][selY] = GameData.board[swapX][swapY];
					GameData.board[swapX][swapY] = temp;

					nSwapAnim = -1;

					findMatches(selX, selY, swapX, swapY);
					nMatchPhase = 0;
					bMatchActive = true;
				}
			}

			// The blink is over: the combo sound plays and clearMatches fills mark with the fallen
			// columns and sets the fall counter.
			if (nMatchPhase == 6)
			{
				boolean bFirstRow = true;

				if (comboLevel != -1)
				{
					GameData.playSound(GameData.sounds[3 + comboLevel]);
				}
				clearMatches(selX, selY, swapX, swapY);

				hintY = -1;
				hintX = -1;
				selY = -1;
				selX = -1;
				swapY = -1;
				swapX = -1;
				nMatchPhase = -1;
				bMatchActive = false;

				// drop the entries of the cleared row and move the rest to the front
				int compare = ptMatch[0][1];
				int shift = 0;
				for (int i = 0; i < 16; i++)
				{
					if ((ptMatch[i][1] == compare) && bFirstRow)
					{
						for (int t = 0; t < 2; t++)
						{
							ptMatch[i][t] = -1;
						}
						shift++;
					}
					else if (ptMatch[i][0] != -1)
					{
						ptMatch[i - shift][0] = ptMatch[i][0];
						ptMatch[i - shift][1] = ptMatch[i][1];

						ptMatch[i][0] = -1;
						ptMatch[i][1] = -1;
						bFirstRow = false;
					}
				}
			}

			// Fall done: mark is copied into the board and cleared back to -1.
			if (nFallPhase == 0)
			{
				for (int i = 0; i < 8; i++)
				{
					for (int j = 0; j < 8; j++)
					{
						if (GameData.mark[i][j] != -1)
						{
							GameData.board[i][j] = GameData.mark[i][j];
							GameData.mark[i][j] = -1;
						}
					}
				}
				bFallAnim = false;
				nFallPhase = -1;

				// With no second line pending: a board without moves is regenerated, a new line on
				// the board starts a cascade, and otherwise a new milestone opens state 21. A
				// pending second line is dropped instead.
				if (!bInsert)
				{
					if (findMove(false) == false)
					{
						while (findMove(false) == false)
						{
							GameData.newBoard();
						}
					}
					else if (hasMatches())
					{
						// hasMatches has put the start of the line in selX/selY, which the next
						// clearMatches uses as its first cell.
						bMatchActive = true;
						multiplier = multiplier << 1;

						// The combo sound index is 3 + comboLevel, so the cap of 2 keeps it within
						// sounds 3 to 5.
						comboLevel++;
						if (comboLevel > 2)
						{
							comboLevel = 2;
						}
					}
					else if (((nScore - checkpoint1000) >= 1000) || ((nScore - checkpoint5000) >= 5000))
					{
						if ((nScore - checkpoint5000) >= 5000)
						{
							GameData.playSound(GameData.sounds[7]);
						}
						else if ((nScore - checkpoint1000) >= 1000)
						{
							GameData.playSound(GameData.sounds[6]);
						}
						timeBegin = System.currentTimeMillis();
						dispState = 21;
						stateStartFrame = frameCount;
						return;
					}
				}
				else
				{
					dropColumns();
					bInsert = false;
				}
			}

			// Counters advance after the logic, so a phase set this frame is drawn in the next
			// one.
			if (bMatchActive)
			{
				nMatchPhase++;
			}
			if (bFallAnim)
			{
				nFallPhase--;
			}
			if (nHintTimer >= 0)
			{
				nHintTimer++;
			}
		}
		else if (dispState == 26)
		{
			if (nMatchPhase == -26)
			{
				nFallPhase = 0;

				for (int i = 0; i < 8; i++)
				{
					for (int j = 0; j < 8; j++)
					{
						GameData.mark[i][j] = GameData.board[i][j];
					}
				}
			}
			else if (nMatchPhase == 0)
			{
				bMatchActive = false;
				nMatchPhase = -1;
				nFallPhase = -1;
				slideOffset = 0;
				if (bEndGame)
				{
					dispState = (GameData.getRank(nScore) != -1) ? 14 : 11;
					if (dispState == 14)
					{
						timeBegin = System.currentTimeMillis();
					}
				}
				else
				{
					timeBegin = System.currentTimeMillis();
					dispState = 18;
					setMenu(0, 18);
					if ((barLevel >= 65) && (difficulty > 0))
					{
						GameData.playSound(GameData.sounds[9]);
					}
				}
				bEndGame = false;
			}

			if (bMatchActive)
			{
				drawBoard();
				nFallPhase++;

				if (nFallPhase >= 18)
				{
					slideOffset += 4;
				}
				nMatchPhase++;
			}
		}
		DeviceControl.stopVibra();
	}

	protected void keyPressed(int keyCode)
	{
		// In play 2, 4, 6 and 8 move the cursor, 1, 3, 7 and 9 move it diagonally, and 5 selects.
		// -6 and -7 both open menus and confirm, and in states 24 and 25 only -6 accepts.
		boolean bReturn = false;

		// Keys are ignored while a swap, a match blink or a fall is running, and in the timed
		// overlay states other than 18, where a held key shortens the game-over picture.
		if (nSwapAnim != -1 || nMatchPhase != -1 || nFallPhase > 0)
		{
			// Also blocks keys while the cell is being drawn mid-animation, as a cursor move would
			// not match the gems in motion.
			return;
		}
		if (dispState == 19 || dispState == 22 || dispState == 23 ||
			 dispState == 26 || dispState == 11 || (dispState == 6 && warnCount == 10))
		{
			// At warnCount 10 the bar warnings are over and play input is blocked.
			return;
		}

		// On the score table any key stops the sound and only marks the key as down, which state
		// 15 reads.
		if (dispState == 15)
		{
			keyDown = true;
			GameData.sound.stop();
			return;
		}

		if (dispState == 14)
		{
			lastDisplayNum = keyNum;
		}

		switch (keyCode)
		{
			// The cursor wraps from 7 to 0. A shown hint first moves the cursor onto the hinted
			// cell. In name entry it moves to the next character.
			case -62:
			case KEY_NUM6:
				if (dispState == 6)
				{
					if (hintX != -1 && hintY != -1)
					{
						cursorX = hintX;
						cursorY = hintY;
						hintY = -1;
						hintX = -1;
					}
					cursorX = (cursorX + 1) % 8;
					break;
				}
				if (dispState == 14)
				{
					keyNum++;
				}
				break;

			case -61:
			case KEY_NUM4:
				if (dispState == 6)
				{
					if (hintX != -1 && hintY != -1)
					{
						cursorX = hintX;
						cursorY = hintY;
						hintY = -1;
						hintX = -1;
					}
					cursorX--;
					if (cursorX == -1)
					{
						cursorX = 7;
					}
					break;
				}
				if (dispState == 14)
				{
					keyNum--;
				}
				break;

			case -7:
			case -6:
				// The menu always returns to menuParent first; the chosen item may then change the
				// state again.
				if (dispState == 20)
				{
					dispState = menuParent;
					switch (menuId[menuGroup][menuIndex])
					{
						// In-game level changes only edit the label, so Resume, Help, Exit and End
						// Game restore it from the difficulty saved when the menu opened.
						case 0:
							if (menuGroup == 1)
							{
								menuId[0][1] = menuId[1][2] = (byte) (savedDifficulty + 10);
							}
							break;
						// New Game from the in-game menu applies the chosen level. If the running
						// score ranks, the name is entered first and state 15 then starts the
						// load.
						case 1:
							comboLevel = 0;
							if (menuGroup == 1)
							{
								difficulty = (byte) (menuId[1][2] - 10);
								pointsValue = (difficulty == 0) ? 10 :
									(difficulty == 1) ? 15 :
									(difficulty == 2) ? 20 :
									25;
							}
							// a running game with a high score enters the name first
							if (menuGroup == 1 && GameData.getRank(nScore) != -1)
							{
								timeBegin = System.currentTimeMillis();
								dispState = 14;
								pendingNewGame = true;
								break;
							}
							dispState = 121;
							drawProgress(0);
							break;
						// The sound item holds 2 (off) or 3 (on); choosing it switches sound and 5
						// - x flips the label in both menus. The menu stays open.
						case 2:
						case 3:
							GameData.soundEnabled = (menuId[0][2] == 2);
							if (!GameData.soundEnabled && GameData.sound.getState() == 0)
							{
								GameData.sound.stop();
							}
							menuId[1][3] = menuId[0][2] = (byte) (5 - menuId[0][2]);
							dispState = 20;
							break;
						case 4:
							if (menuGroup == 1)
							{
								menuId[0][1] = menuId[1][2] = (byte) (savedDifficulty + 10);
							}
							if (menuParent != 17)
							{
								returnState = menuParent;
								GameData.textGroup = 0;
								GameData.pageCount = GameData.groupLengths[0];
								timeBegin = System.currentTimeMillis();
								dispState = 16;
							}
							break;
						// Ends the frame loop, which then destroys the application; records are
						// saved first.
						case 5:
							running = false;
							if (menuGroup == 1)
							{
								menuId[0][1] = menuId[1][2] = (byte) (savedDifficulty + 10);
							}
							GameData.persistRecords(true);
							break;
						// Runs the same end animation as a full bar, but bEndGame sends it to name
						// entry or the title.
						case 6:
							if (menuGroup == 1)
							{
								menuId[0][1] = menuId[1][2] = (byte) (savedDifficulty + 10);
							}
							bEndGame = true;
							bMatchActive = true;
							nMatchPhase = -26;
							timeBegin = System.currentTimeMillis();
							dispState = 26;
							break;
						case 7:
							dispState = 2;
							break;
						case 8:
							if (menuParent != 17)
							{
								returnState = menuParent;
								GameData.textGroup = 1;
								GameData.pageCount = GameData.groupLengths[1];
								timeBegin = System.currentTimeMillis();
								dispState = 16;
							}
							break;
						case 9:
							timeBegin = System.currentTimeMillis();
							dispState = 15;
							lastActionTime = elapsed = (System.currentTimeMillis() - gameStart) / 1000;
							startSound = true;
							break;
						// Cycles the level 10, 11, 12 and, once insane is unlocked, 13, then back
						// to 10. Only the title menu applies it at once; in game it takes effect
						// on New Game.
						case 10:
						case 11:
						case 12:
						case 13:
							menuId[0][1]++;
							menuId[1][2]++;
							if (menuId[0][1] > (!insaneUnlocked ? 12 : 13))
							{
								menuId[0][1] = menuId[1][2] = 10;
							}
							if (menuGroup == 0)
							{
								difficulty = (byte) (menuId[0][1] - 10);
								pointsValue = (difficulty == 0) ? 10 :
									(difficulty == 1) ? 15 :
									(difficulty == 2) ? 20 :
									25;
							}
							dispState = 20;
							break;
						default:
							break;
					}
					break;
				}
				if (dispState == 14)
				{
					// Codes 0 to 44 append '.' + keyNum, which covers '.' to 'Z', up to 3
					// characters. 45 deletes the last one; 46 stores the score at its rank and
					// shows the table.
					if ((keyNum <= 44) && (strName.length() < 3))
					{
						strName = new StringBuffer().append(strName).append((char) (keyNum + '.')).toString();
					}
					if ((keyNum == 45) && (strName.length() > 0))
					{
						strName = strName.substring(0, strName.length() - 1);
					}
					if (keyNum == 46)
					{
						GameData.insertScore(GameData.getRank(nScore), nScore, strName);
						GameData.persistRecords(true);
						timeBegin = System.currentTimeMillis();
						dispState = 15;
						lastActionTime = elapsed = (System.currentTimeMillis() - gameStart) / 1000;
						startSound = true;
					}
					break;
				}
				// Level-up offer: -6 raises the difficulty and restarts the level with the score
				// kept, the bar capped at 32 and the multiplier kept. Reaching 3 unlocks insane.
				// Any other key goes back to play without raising it.
				if (dispState == 24)
				{
					checkpoint5000 = nScore / 5000 * 5000;

					if (keyCode == -6)
					{
						difficulty++;
						menuId[0][1] = menuId[1][2] = (byte) (10 + difficulty);
						dispState = 70;
						bLevelUp = true;
						checkpoint1000 = checkpoint5000;
						if (difficulty == 3)
						{
							insaneUnlocked = true;
							menuId[0][1] = menuId[1][2] = 13;
						}
						GameData.persistRecords(true);
						break;
					}
					dispState = 6;
					break;
				}
				// After a game over, -6 starts again, through name entry first if the score ranks.
				// Other keys go to the title, or to name entry first.
				if (dispState == 25)
				{
					if (keyCode == -6)
					{
						if (GameData.getRank(nScore) == -1)
						{
							dispState = 70;
							prevScore = 0;
							nScore = 0;
							penalty = 0;
							incr = 2;
							levelBonus = 1;
							checkpoint5000 = 0;
							checkpoint1000 = 0;
							break;
						}
						bRestartAfterScore = true;
						dispState = 14;
						break;
					}
					setMenu(0, 2);
					dispState = (GameData.getRank(nScore) == -1) ? 2 : 14;
					break;
				}
				// Anywhere else a soft key opens the menu if it is enabled. Without a menu, as on
				// help pages, it returns to returnState; leaving the first help starts a fresh
				// game.
				if (dispState != 21 && dispState != 18)
				{
					if (menuEnabled)
					{
						dispState = 20;
						if (menuGroup == 1)
						{
							savedDifficulty = (byte) (menuId[1][2] - 10);
						}
						menuIndex = MENU_DEFAULT[menuGroup];
						timeBegin = System.currentTimeMillis();
						break;
					}
					if (bFirstHelp)
					{
						returnState = 70;
						prevScore = 0;
						nScore = 0;
						penalty = 0;
						incr = 2;
						levelBonus = 1;
						checkpoint5000 = 0;
						checkpoint1000 = 0;
						bFirstHelp = false;
					}
					bReturn = (dispState == 17);
				}
				break;

			// In the menu it wraps down. In help it turns the page and leaves after the last one;
			// any key leaves the level-select page. In name entry +10 moves one grid row down.
			case -2:
			case KEY_NUM8:
				if (dispState == 20)
				{
					menuIndex++;
					if (menuIndex >= menuSize[menuGroup])
					{
						menuIndex = 0;
					}
					break;
				}
				if (dispState == 6)
				{
					if (hintX != -1 && hintY != -1)
					{
						cursorX = hintX;
						cursorY = hintY;
						hintY = -1;
						hintX = -1;
					}
					cursorY = (cursorY + 1) % 8;
					break;
				}
				if (dispState == 17)
				{
					if (levelselect)
					{
						bReturn = true;
						break;
					}
					helpPage++;
					if (helpPage >= GameData.pageCount)
					{
						helpPage = GameData.pageCount - 1;
						bReturn = true;

						if (bFirstHelp)
						{
							returnState = 70;
							prevScore = 0;
							nScore = 0;
							penalty = 0;
							incr = 2;
							levelBonus = 1;
							checkpoint5000 = 0;
							checkpoint1000 = 0;
							bFirstHelp = false;
						}
						break;
					}
					drawTextPage(helpPage);
					break;
				}
				if (dispState == 14)
				{
					keyNum += 10;
				}
				break;

			case -1:
			case KEY_NUM2:
				if (dispState == 20)
				{
					menuIndex--;
					if (menuIndex < 0)
					{
						menuIndex = (byte) (menuSize[menuGroup] - 1);
					}
					break;
				}
				if (dispState == 6)
				{
					if (hintX != -1 && hintY != -1)
					{
						cursorX = hintX;
						cursorY = hintY;
						hintY = -1;
						hintX = -1;
					}
					cursorY--;
					if (cursorY == -1)
					{
						cursorY = 7;
					}
					break;
				}
				if (dispState == 17)
				{
					if (levelselect)
					{
						bReturn = true;
						break;
					}
					helpPage--;
					if (helpPage < 0)
					{
						helpPage = 0;
						break;
					}
					drawTextPage(helpPage);
					break;
				}
				if (dispState == 14)
				{
					keyNum -= 10;
				}
				break;

			// Diagonal moves combine the vertical and horizontal wraps, e.g. key 1 from (0, 0)
			// reaches (7, 7).
			case KEY_NUM1:
				if (dispState == 6)
				{
					if (hintX != -1 && hintY != -1)
					{
						cursorX = hintX;
						cursorY = hintY;
						hintY = -1;
						hintX = -1;
					}
					cursorY--;
					if (cursorY == -1)
					{
						cursorY = 7;
					}
					cursorX--;
					if (cursorX == -1)
					{
						cursorX = 7;
					}
				}
				break;

			case KEY_NUM3:
				if (dispState == 6)
				{
					if (hintX != -1 && hintY != -1)
					{
						cursorX = hintX;
						cursorY = hintY;
						hintY = -1;
						hintX = -1;
					}
					cursorY--;
					if (cursorY == -1)
					{
						cursorY = 7;
					}
					cursorX = (cursorX + 1) % 8;
				}
				break;

			// Select key: any press ends the idle time and the flash.
			case KEY_NUM5:
				if (dispState == 6)
				{
					lastActionTime = elapsed;
					nHintTimer = -1;
					flashY2 = -1;
					flashX2 = -1;
					flashY1 = -1;
					flashX1 = -1;
					// nothing selected yet: select the gem under the cursor
					if ((selX == -1) && (selY == -1) &&
						 (swapX == -1) && (swapY == -1))
					{
						selX = cursorX;
						selY = cursorY;

						nIdleFrames = 0;

						if (multiplier != 1)
						{
							multiplier = 1;
							comboLevel = 0;
						}
						// On practice and normal, the first matching neighbour becomes the hint,
						// and the cursor is drawn on it so the next press swaps. Without one, the
						// "no move" message shows and the selection is dropped.
						if (difficulty < 2)
						{
							suggestMove(selX, selY);
							if (hintX == -1 && hintY == -1)
							{
								messageType = 0;
								dispState = 23;
								timeBegin = System.currentTimeMillis();
								GameData.playSound(GameData.sounds[12]);
								stateStartFrame = frameCount;
								selY = -1;
								selX = -1;
							}
						}
						break;
					}
					if (hintX != -1 && hintY != -1)
					{
						GameData.playSound(GameData.sounds[1]);
						swapX = hintX;
						swapY = hintY;
						nSwapAnim = 0;
						break;
					}
					if ((selX != -1) && (selY != -1))
					{
						if ((selX == cursorX) && (selY == cursorY))
						{
							hintY = -1;
							hintX = -1;
							swapY = -1;
							swapX = -1;
							selY = -1;
							selX = -1;
							GameData.playSound(GameData.sounds[2]);
							break;
						}
						// Accepts only pairs where neither distance exceeds 1 and they are not
						// both 1; the same cell was handled just above.
						int dx = GameData.distance(selX, cursorX);
						int dy = GameData.distance(selY, cursorY);
						if ((dx <= 1) && (dy <= 1) && ((dx != 1) || (dy != 1)))
						{
							markSwapHint(selX, selY, cursorX, cursorY);
							// Without a match markSwapHint leaves the hint at -1, so both tests
							// hold and the swap is refused with a penalty.
							if (hintX != cursorX && hintY != cursorY)
							{
								// swap without a match costs a penalty
								messageType = 2;
								dispState = 23;
								timeBegin = System.currentTimeMillis();
								selY = -1;
								selX = -1;
								stateStartFrame = frameCount;
								penalty += incr;
								incr++;
								GameData.playSound(GameData.sounds[2]);
								break;
							}
							GameData.playSound(GameData.sounds[1]);
							swapX = hintX;
							swapY = hintY;
							nSwapAnim = 0;
							break;
						}
						// A cell that is not adjacent shows message 1 and sets the cursor back to
						// the selection.
						messageType = 1;
						dispState = 23;
						timeBegin = System.currentTimeMillis();
						stateStartFrame = frameCount;
						cursorX = selX;
						cursorY = selY;
						selY = -1;
						selX = -1;
						nIdleFrames = -1;
						GameData.playSound(GameData.sounds[2]);
					}
					break;
				}
				if (dispState == 14)
				{
					if ((keyNum <= 44) && (strName.length() < 3))
					{
						strName = new StringBuffer().append(strName).append((char) (keyNum + '.')).toString();
					}
					if ((keyNum == 45) && (strName.length() > 0))
					{
						strName = strName.substring(0, strName.length() - 1);
					}
					if (keyNum == 46)
					{
						GameData.insertScore(GameData.getRank(nScore), nScore, strName);
						GameData.persistRecords(true);
						dispState = 15;
						timeBegin = System.currentTimeMillis();
						lastActionTime = elapsed = (System.currentTimeMillis() - gameStart) / 1000;
						startSound = true;
					}
				}
				break;

			case KEY_NUM7:
				if (dispState == 6)
				{
					if (hintX != -1 && hintY != -1)
					{
						cursorX = hintX;
						cursorY = hintY;
						hintY = -1;
						hintX = -1;
					}
					cursorY = (cursorY + 1) % 8;
					cursorX--;
					if (cursorX == -1)
					{
						cursorX = 7;
					}
				}
				break;

			case KEY_NUM9:
				if (dispState == 6)
				{
					if (hintX != -1 && hintY != -1)
					{
						cursorX = hintX;
						cursorY = hintY;
						hintY = -1;
						hintX = -1;
					}
					cursorY = (cursorY + 1) % 8;
					cursorX = (cursorX + 1) % 8;
				}
				break;

			default:
				break;
		}

		// Name-entry wrap: below 0 adds 50 and anything above 46 is clamped. E.g. left from 0
		// gives 49, which is clamped to ok at 46; up from 3 gives -7 + 50 = 43.
		if (dispState != 20)
		{
			if (dispState == 14)
			{
				if (keyNum < 0)
				{
					keyNum += 50;
				}
				if (keyNum > 46)
				{
					keyNum = 46;
				}
				keyNum %= 47;
			}
			nLastKey = keyCode;

			if (dispState == 71)
			{
				keyDown = true;
			}

			if ((dispState == 21) || (dispState == 18))
			{
				keyDown = true;
			}

			// Returning to play restores the in-game menu; any other target gets the title menu.
			if (bReturn)
			{
				if (returnState == 6)
				{
					setMenu(1, 6);
				}
				else
				{
					setMenu(0, returnState);
				}

				dispState = returnState;
				levelselect = false;
			}
		}
	}

	/**
	 * The menu keeps nLastKey; every release clears keyDown.
	 */
	protected void keyReleased(int keyCode)
	{
		if (dispState != 20)
		{
			nLastKey = 0L;
		}

		keyDown = false;
	}

	/**
	 * Draws the board on the left and the sidebar from x = 65. It also moves the bar and can start
	 * the game end, the bar-empty bonus and the warning sounds. GameData.board is indexed [x][y].
	 */
	private static void drawBoard()
	{
		DeviceControl.stopVibra();

		// In the end animation the game-over picture is drawn first, so the board slides away to
		// reveal it; its right part is covered white until the sidebar starts to slide.
		if (dispState != 26)
		{
			gRender.setColor(0xFFFFFF);
			gRender.fillRect(0, 0, 96, 65);
		}
		gRender.setColor(0);

		if (dispState == 26)
		{
			if (nScore > 1000)
			{
				dg.drawPixels(GameData.animations[24], null, 0, 96, 0, 0, 96, 65, 0, -1);
			}
			else
			{
				dg.drawPixels(GameData.animations[23], null, 0, 96, 0, 0, 96, 65, 0, -1);
			}
			if (slideOffset == 0)
			{
				gRender.setColor(0xFFFFFF);
				gRender.fillRect(64, 0, 65, 65);
				gRender.setColor(0);
			}
		}
		gRender.fillRect(65 + slideOffset, 0, 31 - slideOffset, 65);

		// header
		drawSprite(16, 0, 71 + slideOffset, 1, 24, 5, false);

		// Both clocks leave out the time spent in overlays, which pausedSeconds holds.
		elapsed = (System.currentTimeMillis() - gameStart) / 1000 - pausedSeconds;
		int tickSeconds = (int) ((System.currentTimeMillis() - lastTick) / 1000 - pausedSeconds);

		DeviceControl.stopVibra();

		for (int j = 0; j < 11; j++)
		{
			drawSprite(18, 0, 66 + slideOffset, j * 6, 3, 6, false);
		}

		DeviceControl.stopVibra();

		// points earned lower the bar
		int drain = 2 * (nScore - prevScore) / pointsValue;
		barLevel -= drain;
		prevScore = nScore;
		if (barLevel < 0)
		{
			barLevel = 0;
		}

		// the bar rises every countPeriod seconds
		if ((tickSeconds >= countPeriod) && (difficulty > 0) && (dispState != 26))
		{
			barLevel += countBase[difficulty - 1] + penalty;
			penalty = 0;
			lastTick = System.currentTimeMillis();
		}

		if (barLevel >= 65 && (difficulty != 0))
		{
			drawSprite(17, 0, 70 + slideOffset, 8, 26, 57, false);
		}
		else
		{
			drawSprite(17, 1, 70 + slideOffset, 8, 26, 57, false);
		}

		// Pads to 5 digits, e.g. 345 becomes "00345". With bZero, drawText maps the digit
		// characters to glyphs 4 to 13.
		String buf = Integer.toString(nScore, 10);

		if (nScore < 10)
		{
			buf = new StringBuffer().append("0000").append(buf).toString();
		}
		else if (nScore < 100)
		{
			buf = new StringBuffer().append("000").append(buf).toString();
		}
		else if (nScore < 1000)
		{
			buf = new StringBuffer().append("00").append(buf).toString();
		}
		else if (nScore < 10000)
		{
			buf = new StringBuffer().append("0").append(buf).toString();
		}
		drawText(buf.getBytes(), 0, buf.length(), false, 1, true);
		gRender.drawImage(slotImages[1], 74 + slideOffset, 13, Graphics.TOP | Graphics.LEFT);

		DeviceControl.stopVibra();

		// Game-state checks run only when no animation is active: a full bar or a score of 99999
		// starts the end animation, and an empty bar starts the bonus.
		if ((nSwapAnim == -1) && (nMatchPhase == -1) && (nFallPhase == -1) &&
			 (dispState != 26))
		{
			if ((nScore >= 99999) || ((barLevel >= 65) && (difficulty > 0)))
			{
				bMatchActive = true;
				nMatchPhase = -26;
				dispState = 26;
				timeBegin = System.currentTimeMillis();
				bEndGame = false;
				return;
			}
			if (barLevel == 0)
			{
				GameData.playSound(GameData.sounds[8]);
				dispState = 19;
				setMenu(0, 19);
				timeBegin = System.currentTimeMillis();
				stateStartFrame = frameCount;
				return;
			}
		}

		// warning sounds while the bar is close to full
		if ((difficulty > 0) && (dispState != 26))
		{
			// Warns once two more rises would fill the bar, e.g. on hard (3 per tick) from 59 up.
			// The first sound is index 13, then one per second from 14 up to 21, 10 in all.
			if ((barLevel + 2 * (countBase[difficulty - 1] + penalty)) >= 65)
			{
				if (!bWarned)
				{
					bWarned = true;
					warnTime = System.currentTimeMillis() / 1000 - pausedSeconds;
					GameData.playSound(GameData.sounds[13]);
					warnCount = 0;
				}

				if (bWarned && ((int) (System.currentTimeMillis() / 1000 - warnTime) >= 1 + pausedSeconds) && (warnCount < 10))
				{
					GameData.playSound(GameData.sounds[(warnCount > 7) ? 21 : 14 + warnCount]);
					warnTime = System.currentTimeMillis() / 1000 - pausedSeconds;
					warnCount++;
				}
			}
			else
			{
				bWarned = false;
				warnTime = 0L;
				warnCount = 0;
			}
		}

		DeviceControl.stopVibra();

		// The bar fills from the top, barLevel pixels down.
		gRender.fillRect(66 + slideOffset, 0, 3, barLevel);

		if (dispState == 26)
		{
			for (int x = 0; x < 8; x++)
			{
				for (int y = 0; y < 8; y++)
				{
					// End animation: x-columns up to nFallPhase slide apart, the upper half (y <
					// 4) up and the lower half down. Each moves 4 pixels per frame since its
					// column started.
					if (x <= nFallPhase)
					{
						// Column x has moved 4 pixels per frame since frame x, e.g. at step 5
						// column 2 is 12 pixels apart.
						drawSprite(2 * GameData.mark[x][y], 0, x * 8, (y < 4) ? (y * 8 - 4 * (nFallPhase - x))
							 : (y * 8 + 4 * (nFallPhase - x)),
							 8, 8, false);
					}
					else
					{
						drawSprite(2 * GameData.mark[x][y], 0, x * 8, y * 8, 8, 8, false);
					}
				}
			}
		}
		else
		{
			for (int x = 0; x < 8; x++)
			{
				for (int y = 0; y < 8; y++)
				{
					DeviceControl.stopVibra();

					// the hinted gems blink while the hint timer runs
					if (((x != flashX1) || (y != flashY1)) && ((x != flashX2) || (y != flashY2))
						 || ((nHintTimer % 4) != 1) && ((nHintTimer % 4) != 2))
					{
						if (nSwapAnim == -1)
						{
							// Matched cells use the highlighted frame on odd blink phases.
							if ((nMatchPhase % 2) != 0 && isMatched(x, y) && bMatchActive)
							{
								drawSprite(2 * GameData.board[x][y], 1, x * 8, y * 8, 8, 8, false);
							}
							else if ((x == selX) && (y == selY) && ((nIdleFrames % 2) == 0) && !bMatchActive)
							{
								drawSprite(2 * GameData.board[x][y], 1, x * 8, y * 8, 8, 8, false);
							}
							else if ((nFallPhase != -1) && bFallAnim && (GameData.mark[x][y] != -1))
							{
								if (bFastFall)
								{
									drawSprite(2 * GameData.mark[x][y], 0, x * 8, y * 8 - 4 * nFallPhase, 8, 8, true);
								}
								else
								{
									drawSprite(2 * GameData.mark[x][y], 0, x * 8, y * 8 - 2 * nFallPhase, 8, 8, true);
								}
							}
							else if ((nFallPhase == -1) || !bFallAnim || !bInsert || !isMatched(x, y))
							{
								drawSprite(2 * GameData.board[x][y], 0, x * 8, y * 8, 8, 8, false);
							}
						}
						else if ((x == selX) && (y == selY))
						{
							drawSprite(2 * GameData.board[x][y], 0, (selX > swapX) ? (x * 8 - 2 * nSwapAnim)
								 : ((selX < swapX) ? (x * 8 + 2 * nSwapAnim) : x * 8),
								 (selY > swapY) ? (y * 8 - 2 * nSwapAnim)
								 : ((selY < swapY) ? (y * 8 + 2 * nSwapAnim) : y * 8),
								 8, 8, true);
						}
						else if ((x == swapX) && (y == swapY))
						{
							drawSprite(2 * GameData.board[x][y], 0, (selX > swapX) ? (x * 8 + 2 * nSwapAnim)
								 : ((selX < swapX) ? (x * 8 - 2 * nSwapAnim) : x * 8),
								 (selY > swapY) ? (y * 8 + 2 * nSwapAnim)
								 : ((selY < swapY) ? (y * 8 - 2 * nSwapAnim) : y * 8),
								 8, 8, true);
						}
						else
						{
							drawSprite(2 * GameData.board[x][y], 0, x * 8, y * 8, 8, 8, false);
						}
					}
				}
			}

			// The cursor frame blinks on even frames and sits on the hint if one is set.
			if ((nSwapAnim == -1) && (nMatchPhase == -1) && (nFallPhase <= 0))
			{
				DeviceControl.stopVibra();

				if ((frameCount % 2) == 0)
				{
					if (hintX != -1 && hintY != -1)
					{
						drawSprite(7 << 1, 0, hintX * 8, hintY * 8, 9, 9, true);
					}
					else
					{
						drawSprite(7 << 1, 0, cursorX * 8, cursorY * 8, 9, 9, true);
					}
				}
			}
		}
		DeviceControl.stopVibra();
	}

	public void hideNotify()
	{
		paused = true;
	}

	public void showNotify()
	{
		paused = false;
	}

	public static void drawFrame()
	{
		gRender.setColor(0xFFFFFF);
		gRender.drawRect(1, 1, 93, 62);
	}

	void onExit()
	{
	}

	/**
	 * Frame loop: serviceRepaints makes each paint finish before the loop goes on. The inner loop
	 * spins until 100 ms have passed since the frame began. frameCount counts only unpaused
	 * frames, so every frame timer stops while paused.
	 */
	public void run()
	{
		frameCount = 0;

		while (running)
		{
			DeviceControl.stopVibra();
			Thread.yield();
			frameTime = System.currentTimeMillis();
			if (!paused)
			{
				frameCount++;
				repaint();
				serviceRepaints();
			}

			while ((System.currentTimeMillis() - frameTime) < 100)
			{
			}

			DeviceControl.stopVibra();
		}
		// Reached only after Exit clears running.
		onExit();

		BejeweledMidlet.instance.destroyApp(true);
	}

	/**
	 * Every menu opens at index 0 of its group; menuParent is where it returns.
	 */
	public static void setMenu(int menu, int parent)
	{
		menuGroup = (byte) menu;
		menuIndex = 0;
		menuParent = parent;
		menuEnabled = true;
	}

	// renders text codes into the given slot image, two 4-pixel glyphs per byte column
	public static final void drawText(byte[] data, int offset, int length, boolean bInvert, int slot, boolean bZero)
	{
		// Any other slot or more than 60 codes draws nothing; slotLengths keeps the unpadded
		// length.
		if ((slot < 0) || (slot > 2))
		{
			return;
		}

		if (length > 60)
		{
			return;
		}
		slotLengths[slot] = 0;

		if (data == null)
		{
			data = GameData.dataBlob;
		}

		System.arraycopy(data, offset, textCodes, 0, length);
		Graphics slotGraphics = slotImages[slot].getGraphics();
		slotGraphics.setColor(bInvert ? 0xFFFFFF : 0x000000);
		slotGraphics.fillRect(0, 0, 104, 5);

		slotLengths[slot] = length;
		// Glyphs are drawn in pairs, so an odd length gets code 50 appended; e.g. 5 codes make 3
		// pairs, 24 pixels wide.
		if ((length & 1) != 0)
		{
			textCodes[length] = 50;
			length++;
		}

		int i = 0, outX = 0;

		DirectGraphics dgClip;

		if (bInvert)
		{
			while (i < length)
			{
				int ch0,
				 ch1;

				ch0 = textCodes[i++];
				ch1 = textCodes[i++];
				if (bZero)
				{
					ch0 -= 44;
					ch1 -= 44;
				}
				for (int y = 0; y < 5; y++)
				{
					// Each row byte holds the first glyph in its high nibble and the second in its
					// low nibble; inverted text flips the bits on a white background.
					rowBuffer[y] = (byte) ((~glyphs[ch0][y] & 0xf0) | ((~glyphs[ch1][y] & 0xf0) >> 4));
				}

				dgClip = DirectUtils.getDirectGraphics(slotGraphics);
				dgClip.drawPixels(rowBuffer, null,
					  0 /* offset */, 8 /* scanlength */,
					  outX, 0, 8 /* width */, 5 /* height */,
					  0 /* manipulation */, 1);
				outX += 8;
			}
		}
		else
		{
			while (i < length)
			{
				int ch0,
				 ch1;

				ch0 = textCodes[i++];
				ch1 = textCodes[i++];
				if (bZero)
				{
					ch0 -= 44;
					ch1 -= 44;
				}
				for (int y = 0; y < 5; y++)
				{
					rowBuffer[y] = (byte) ((glyphs[ch0][y] & 0xf0) | ((glyphs[ch1][y] & 0xf0) >> 4));
				}

				dgClip = DirectUtils.getDirectGraphics(slotGraphics);
				dgClip.drawPixels(rowBuffer, null,
					  0 /* offset */, 8 /* scanlength */,
					  outX, 0, 8 /* width */, 5 /* height */,
					  0 /* manipulation */, 1);
				outX += 8;
			}
		}
	}

	/**
	 * Draws frame `frame` of sprite id, clipped to the 96×65 screen. With bMasked,
	 * animations[id + 1] is passed as the transparency mask, so masked sprites are stored as an
	 * image followed by its mask; gems use id 2 * gem for that reason. This uses the static dg, so
	 * state 100 must have run first.
	 */
	static final void drawSprite(int id, int frame, int x, int y, int w, int h, boolean bMasked)
	{
		// skip sprites that are entirely off screen
		if ((((x + w) <= 0) || ((y + h) <= 0) || (x >= 96) || (y >= 65)))
		{
			return;
		}

		int offset = 0;

		int clipX;
		int clipWidth;
		int clipY;
		int clipHeight;

		// Only the left and top edges are clipped here. x = -3 with w = 8 draws 5 columns and
		// skips 3 pixels; a negative y skips -y rows of w pixels.
		if (x < 0)
		{
			clipWidth = x + w;
			clipX = 0;

			offset = -x;
		}
		else
		{
			clipWidth = w;
			clipX = x;
		}

		if (y < 0)
		{
			clipHeight = y + h;
			clipY = 0;

			offset = offset - y * w;
		}
		else
		{
			clipHeight = h;
			clipY = y;
		}

		// Frames are stored one after another, w * h pixels each, so frame 1 starts at w * h.
		dg.drawPixels(GameData.animations[id],
				  bMasked ? GameData.animations[id + 1] : null,
				  frame
				  * w * h + offset /*offset*/,
				  w /* scanlength */,
				  clipX, clipY,
				  clipWidth,
				  clipHeight,
				  0 /* manipulation */, -1);
	}

	public static void drawNameEntry()
	{
		gRender.setColor(0);
		gRender.fillRect(0, 0, 96, 65);
		gRender.setColor(0xFFFFFF);
		// Empty places are shown as underscores, always 3 characters wide.
		if (strName.length() == 0)
		{
			gRender.drawString("___", 13, 53, Graphics.TOP | Graphics.HCENTER);
		}
		else if (strName.length() == 1)
		{
			gRender.drawString(strName.concat("__"), 13, 53, Graphics.TOP | Graphics.HCENTER);
		}
		else if (strName.length() == 2)
		{
			gRender.drawString(strName.concat("_"), 13, 53, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			gRender.drawString(strName, 13, 53, Graphics.TOP | Graphics.HCENTER);
		}
		gRender.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		gRender.drawString(new StringBuffer().append("Points: ").append(nScore).toString(), 94, 54, Graphics.TOP | Graphics.RIGHT);
		gRender.setColor(0xFFFFFF);
		gRender.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		// letter grid, ten characters per row
		for (char c = '.'; c <= 'Z'; c++)
		{
			// Character c has index c - 46; 10 per row at 8-pixel steps. E.g. 'A' is index 19,
			// column 9, row 1, at x = 84, y = 11.
			gRender.drawString(String.valueOf(c), 12 + (c - 46) * 8 % 80, 1 + 10 * ((c - 46) * 8 / 80), Graphics.TOP | Graphics.HCENTER);
		}
		gRender.drawString("del", 60, 41, Graphics.TOP | Graphics.HCENTER);
		gRender.drawString("ok", 80, 41, Graphics.TOP | Graphics.HCENTER);
		// The box under the selected cell shows on odd frames. Delete and ok have their own boxes,
		// and indices 41 and 42 use other widths.
		if (frameCount % 2 != 0)
		{
			gRender.setColor(0);
			if (keyNum == 45)
			{
				gRender.fillRect(52, 40, 17, 10);
			}
			else if (keyNum == 46)
			{
				gRender.fillRect(73, 40, 14, 10);
			}
			else if (keyNum == 41)
			{
				gRender.fillRect(7 + keyNum * 8 % 80, 10 * (keyNum * 8 / 80), 9, 10);
			}
			else if (keyNum == 42)
			{
				gRender.fillRect(8 + keyNum * 8 % 80, 10 * (keyNum * 8 / 80), 7, 10);
			}
			else
			{
				gRender.fillRect(7 + keyNum * 8 % 80, 10 * (keyNum * 8 / 80), 8, 10);
			}
		}
	}

	// collects the gems matched by swapping (x1, y1) with (x2, y2) into ptMatch
	static final void findMatches(int x1, int y1, int x2, int y2)
	{
		// Gems are read after the swap. The horizontal then vertical line through the first cell
		// is collected, then those through the second cell. A line through the second cell at
		// least as long as the best so far replaces ptMatch from index 0.
		byte gem = GameData.board[x1][y1];
		int best = 0;
		int count = 0;
		int start = -1;
		for (int i = 0; i < 16; i++)
		{
			for (int t = 0; t < 2; t++)
			{
				ptMatch[i][t] = -1;
			}
		}
		int n = 0;
		for (int x = x1; x >= 0 && GameData.board[x][y1] == gem; x--)
		{
			start = x;
			count++;
		}
		for (int x = x1 + 1; x < 8 && GameData.board[x][y1] == gem; x++)
		{
			count++;
		}
		if (count > 2)
		{
			best = count;
			for (int x = start; x < start + count; x++)
			{
				ptMatch[n][0] = x;
				ptMatch[n][1] = y1;
				n++;
			}
			// Each column left of x1 is counted from row 0 down while it holds the gem; a line
			// over 2 is appended and bInsert set so it drops after the first fall.
			for (int x = 0; x < x1; x++)
			{
				int len = 0;
				int top = -1;
				for (int y = 0; y <= y1 && GameData.board[x][y] == gem; y++)
				{
					if (top == -1)
					{
						top = y;
					}
					len++;
				}
				for (int y = y1 + 1; y < 8 && GameData.board[x][y] == gem; y++)
				{
					len++;
				}
				if (len > 2)
				{
					best = len;
					for (int y = top; y < top + len; y++)
					{
						ptMatch[n][0] = x;
						ptMatch[n][1] = y;
						n++;
					}
					bInsert = true;
				}
			}
		}
		int vCount = 0;
		int vStart = -1;
		for (int y = y1; y >= 0 && GameData.board[x1][y] == gem; y--)
		{
			vStart = y;
			vCount++;
		}
		for (int y = y1 + 1; y < 8 && GameData.board[x1][y] == gem; y++)
		{
			vCount++;
		}
		if (vCount > 2)
		{
			best = vCount;
			for (int y = vStart; y < vStart + vCount; y++)
			{
				ptMatch[n][0] = x1;
				ptMatch[n][1] = y;
				n++;
			}
			// A row above y1 with a line through column x1 rewrites ptMatch from 0 as that row
			// plus the vertical line, and sets bCross.
			for (int y = 0; y < y1; y++)
			{
				int first = -1;
				int len = 0;
				for (int x = x1; x >= 0 && GameData.board[x][y] == gem; x--)
				{
					if (first == -1)
					{
						first = x;
					}
					len++;
				}
				for (int x = x1 + 1; x < 8 && GameData.board[x][y] == gem; x++)
				{
					len++;
				}
				if (len > 2)
				{
					best = len;
					int k = 0;
					for (int x = first; x < first + len; x++)
					{
						ptMatch[k][0] = x;
						ptMatch[k][1] = y;
						k++;
					}
					for (int yy = vStart; yy < vStart + vCount; yy++)
					{
						ptMatch[k][0] = x1;
						ptMatch[k][1] = yy;
						k++;
					}
					bCross = true;
				}
			}
		}
		byte gem2 = GameData.board[x2][y2];
		int count2 = 0;
		int start2 = -1;
		int m = 0;
		for (int x = x2; x >= 0 && GameData.board[x][y2] == gem2; x--)
		{
			start2 = x;
			count2++;
		}
		for (int x = x2 + 1; x < 8 && GameData.board[x][y2] == gem2; x++)
		{
			count2++;
		}
		if (count2 > 2 && count2 >= best)
		{
			for (int x = start2; x < start2 + count2; x++)
			{
				ptMatch[m][0] = x;
				ptMatch[m][1] = y2;
				m++;
			}
			for (int x = 0; x < x2; x++)
			{
				int len = 0;
				int top = -1;
				for (int y = 0; y <= y2 && GameData.board[x][y] == gem2; y++)
				{
					if (top == -1)
					{
						top = y;
					}
					len++;
				}
				for (int y = y2 + 1; y < 8 && GameData.board[x][y] == gem2; y++)
				{
					len++;
				}
				if (len > 2)
				{
					best = len;
					for (int y = top; y < top + len; y++)
					{
						ptMatch[m][0] = x;
						ptMatch[m][1] = y;
						m++;
					}
					bInsert = true;
				}
			}
		}
		int vCount2 = 0;
		int vStart2 = -1;
		for (int y = y2; y >= 0 && GameData.board[x2][y] == gem2; y--)
		{
			vStart2 = y;
			vCount2++;
		}
		for (int y = y2 + 1; y < 8 && GameData.board[x2][y] == gem2; y++)
		{
			vCount2++;
		}
		if (vCount2 > 2 && vCount2 >= best)
		{
			for (int y = vStart2; y < vStart2 + vCount2; y++)
			{
				ptMatch[m][0] = x2;
				ptMatch[m][1] = y;
				m++;
			}
			for (int y = 0; y < y2; y++)
			{
				int first = -1;
				int len = 0;
				for (int x = x2; x >= 0 && GameData.board[x][y] == gem2; x--)
				{
					if (first == -1)
					{
						first = x;
					}
					len++;
				}
				for (int x = x2 + 1; x < 8 && GameData.board[x][y] == gem2; x++)
				{
					len++;
				}
				if (len > 2)
				{
					int k = 0;
					for (int x = first; x < first + len; x++)
					{
						ptMatch[k][0] = x;
						ptMatch[k][1] = y;
						k++;
					}
					for (int yy = vStart2; yy < vStart2 + vCount2; yy++)
					{
						ptMatch[k][0] = x2;
						ptMatch[k][1] = yy;
						k++;
					}
					bCross = true;
				}
			}
		}
	}

	// removes the matched gems, fills GameData.mark with the fallen board and scores the match
	static final void clearMatches(int x1, int y1, int x2, int y2)
	{
		// Three cases: the bonus (x1 = -2) takes one gem from every column, a cross clears its row
		// and leaves the rest to dropColumns, and a plain line is cleared from the first cell or
		// else the second. New top gems are random in 0 to 6.
		int cleared = 0;
		bFastFall = false;
		if (x1 == -2 && y1 == -2)
		{
			for (int x = 0; x < 8; x++)
			{
				for (int y = ptMatch[x][1]; y > 0; y--)
				{
					GameData.mark[x][y] = GameData.board[x][y - 1];
				}
				GameData.mark[x][0] = (byte) (GameData.random.nextInt() % 7);
				if (GameData.mark[x][0] < 0)
				{
					GameData.mark[x][0] = (byte) -GameData.mark[x][0];
				}
				if (x == 0)
				{
					bFallAnim = true;
					bFastFall = true;
					nFallPhase = 3;
				}
			}
			bInsert = false;
			return;
		}
		if (bCross)
		{
			boolean bFirstRow = true;
			for (int i = 0; i < 16; i++)
			{
				if (ptMatch[i][1] == ptMatch[0][1] && bFirstRow)
				{
					for (int y = ptMatch[0][1]; y > 0; y--)
					{
						GameData.mark[ptMatch[i][0]][y] = GameData.board[ptMatch[i][0]][y - 1];
					}
					GameData.mark[ptMatch[i][0]][0] = (byte) (GameData.random.nextInt() % 7);
					if (GameData.mark[ptMatch[i][0]][0] < 0)
					{
						GameData.mark[ptMatch[i][0]][0] = (byte) -GameData.mark[ptMatch[i][0]][0];
					}
					cleared++;
				}
				else
				{
					bFirstRow = false;
				}
			}
			prevScore = nScore;
			// E.g. a 4-gem row at normal with multiplier 2 scores 15 * 2 * 2 = 60.
			nScore += pointsValue * (cleared - 2) * multiplier;
			bFallAnim = true;
			nFallPhase = 4;
			bInsert = true;
			bCross = false;
			return;
		}
		byte gem = GameData.board[x1][y1];
		if (ptMatch[0][1] == y1)
		{
			int count = 0;
			int start = -1;
			for (int x = x1; x >= 0 && GameData.board[x][y1] == gem; x--)
			{
				start = x;
				count++;
			}
			for (int x = x1 + 1; x < 8 && GameData.board[x][y1] == gem; x++)
			{
				count++;
			}
			if (count > 2)
			{
				for (int x = start; x < start + count; x++)
				{
					for (int y = y1; y > 0; y--)
					{
						GameData.mark[x][y] = GameData.board[x][y - 1];
					}
					GameData.mark[x][0] = (byte) (GameData.random.nextInt() % 7);
					if (GameData.mark[x][0] < 0)
					{
						GameData.mark[x][0] = (byte) -GameData.mark[x][0];
					}
					if (x == start)
					{
						prevScore = nScore;
						nScore += pointsValue * (count - 2) * multiplier;
						bFallAnim = true;
						nFallPhase = 4;
					}
				}
				// The entry right after the row being in column x1 means a vertical line through
				// the same cell follows, so it is dropped next.
				if (ptMatch[count][0] == x1)
				{
					bInsert = true;
				}
				return;
			}
		}
		if (ptMatch[0][0] == x1)
		{
			int count = 0;
			int start = -1;
			for (int y = y1; y >= 0 && GameData.board[x1][y] == gem; y--)
			{
				start = y;
				count++;
			}
			for (int y = y1 + 1; y < 8 && GameData.board[x1][y] == gem; y++)
			{
				count++;
			}
			if (count > 2)
			{
				// The column shifts down by count; e.g. a line at rows 2 to 4 takes rows 1 and 0
				// into rows 4 and 3 and refills rows 2 to 0. The fall takes 2 * count steps of 4
				// pixels, so 3 gems fall 24 pixels.
				for (int y = start + count - 1; y >= 0; y--)
				{
					if (y - count >= 0)
					{
						GameData.mark[x1][y] = GameData.board[x1][y - count];
					}
					else
					{
						GameData.mark[x1][y] = (byte) (GameData.random.nextInt() % 7);
						if (GameData.mark[x1][y] < 0)
						{
							GameData.mark[x1][y] = (byte) -GameData.mark[x1][y];
						}
					}
					if (y == start + count - 1)
					{
						prevScore = nScore;
						nScore += pointsValue * (count - 2) * multiplier;
						bFallAnim = true;
						nFallPhase = 2 * count;
						bFastFall = true;
					}
				}
				return;
			}
		}
		// Skipped when the second cell is -1, as for cascades found by hasMatches.
		if (x2 >= 0 && x2 <= 7 && y2 >= 0 && y2 <= 7)
		{
			byte gem2 = GameData.board[x2][y2];
			if (ptMatch[0][1] == y2)
			{
				int count = 0;
				int start = -1;
				for (int x = x2; x >= 0 && GameData.board[x][y2] == gem2; x--)
				{
					start = x;
					count++;
				}
				for (int x = x2 + 1; x < 8 && GameData.board[x][y2] == gem2; x++)
				{
					count++;
				}
				if (count > 2)
				{
					for (int x = start; x < start + count; x++)
					{
						for (int y = y2; y > 0; y--)
						{
							GameData.mark[x][y] = GameData.board[x][y - 1];
						}
						GameData.mark[x][0] = (byte) (GameData.random.nextInt() % 7);
						if (GameData.mark[x][0] < 0)
						{
							GameData.mark[x][0] = (byte) -GameData.mark[x][0];
						}
						if (x == start)
						{
							prevScore = nScore;
							nScore += pointsValue * (count - 2) * multiplier;
							bFallAnim = true;
							nFallPhase = 4;
						}
					}
					if (ptMatch[count][0] == x2)
					{
						bInsert = true;
					}
					return;
				}
			}
			if (ptMatch[0][0] == x2)
			{
				int count = 0;
				int start = -1;
				for (int y = y2; y >= 0 && GameData.board[x2][y] == gem2; y--)
				{
					start = y;
					count++;
				}
				for (int y = y2 + 1; y < 8 && GameData.board[x2][y] == gem2; y++)
				{
					count++;
				}
				if (count > 2)
				{
					for (int y = start + count - 1; y >= 0; y--)
					{
						if (y - count >= 0)
						{
							GameData.mark[x2][y] = GameData.board[x2][y - count];
						}
						else
						{
							GameData.mark[x2][y] = (byte) (GameData.random.nextInt() % 7);
							if (GameData.mark[x2][y] < 0)
							{
								GameData.mark[x2][y] = (byte) -GameData.mark[x2][y];
							}
						}
						if (y == start + count - 1)
						{
							prevScore = nScore;
							nScore += pointsValue * (count - 2) * multiplier;
							bFallAnim = true;
							nFallPhase = 2 * count;
							bFastFall = true;
						}
					}
					return;
				}
			}
		}
	}

	// drops the column of the remaining ptMatch entries
	static final void dropColumns()
	{
		// Drops the column of the first entry by the number of remaining entries, from the last
		// entry's row up. Each gem scores full pointsValue * multiplier, unlike the count - 2 of
		// clearMatches.
		int count = 0;
		int x = ptMatch[0][0];
		int bottom = ptMatch[0][1];
		for (int i = 0; i < 16; i++)
		{
			if (ptMatch[i][0] != -1)
			{
				bottom = ptMatch[i][1];
				if (count == 0)
				{
					bFallAnim = true;
					bFastFall = true;
				}
				count++;
			}
		}
		for (int y = bottom; y >= 0; y--)
		{
			if (y - count >= 0)
			{
				GameData.mark[x][y] = GameData.board[x][y - count];
			}
			else
			{
				GameData.mark[x][y] = (byte) (GameData.random.nextInt() % 7);
				if (GameData.mark[x][y] < 0)
				{
					GameData.mark[x][y] = (byte) -GameData.mark[x][y];
				}
			}
		}
		prevScore = nScore;
		nScore += count * pointsValue * multiplier;
		nFallPhase = 2 * count;
	}

	// true if swapping (x1, y1) with (x2, y2) makes a line of three
	static final boolean makesMatch(int x1, int y1, int x2, int y2)
	{
		// Reads the board without changing it. Each group tests whether a gem moved to the other
		// cell lines up with two neighbours: two before, one on each side, or two after. A pattern
		// is skipped when it would include the other cell itself.
		if (x1 > 1 && x2 != x1 - 1 && GameData.board[x2][y2] == GameData.board[x1 - 1][y1]
				&& GameData.board[x1 - 1][y1] == GameData.board[x1 - 2][y1] || x1 > 0 && x1 < 7 && x2 == x1
				&& GameData.board[x2][y2] == GameData.board[x1 - 1][y1] && GameData.board[x1 - 1][y1] == GameData.board[x1 + 1][y1] || x1 < 6
				&& x2 != x1 + 1 && GameData.board[x2][y2] == GameData.board[x1 + 1][y1]
				&& GameData.board[x1 + 1][y1] == GameData.board[x1 + 2][y1])
		{
			return true;
		}
		if (y1 > 1 && y2 != y1 - 1 && GameData.board[x2][y2] == GameData.board[x1][y1 - 1]
				&& GameData.board[x1][y1 - 1] == GameData.board[x1][y1 - 2] || y1 > 0 && y1 < 7 && y2 == y1
				&& GameData.board[x2][y2] == GameData.board[x1][y1 - 1] && GameData.board[x1][y1 - 1] == GameData.board[x1][y1 + 1] || y1 < 6
				&& y2 != y1 + 1 && GameData.board[x2][y2] == GameData.board[x1][y1 + 1]
				&& GameData.board[x1][y1 + 1] == GameData.board[x1][y1 + 2])
		{
			return true;
		}
		if (x2 > 1 && x1 != x2 - 1 && GameData.board[x1][y1] == GameData.board[x2 - 1][y2]
				&& GameData.board[x2 - 1][y2] == GameData.board[x2 - 2][y2] || x2 > 0 && x2 < 7 && x1 == x2
				&& GameData.board[x1][y1] == GameData.board[x2 - 1][y2] && GameData.board[x2 - 1][y2] == GameData.board[x2 + 1][y2] || x2 < 6
				&& x1 != x2 + 1 && GameData.board[x1][y1] == GameData.board[x2 + 1][y2]
				&& GameData.board[x2 + 1][y2] == GameData.board[x2 + 2][y2])
		{
			return true;
		}
		if (y2 > 1 && y1 != y2 - 1 && GameData.board[x1][y1] == GameData.board[x2][y2 - 1]
				&& GameData.board[x2][y2 - 1] == GameData.board[x2][y2 - 2] || y2 > 0 && y2 < 7 && y1 == y2
				&& GameData.board[x1][y1] == GameData.board[x2][y2 - 1] && GameData.board[x2][y2 - 1] == GameData.board[x2][y2 + 1] || y2 < 6
				&& y1 != y2 + 1 && GameData.board[x1][y1] == GameData.board[x2][y2 + 1]
				&& GameData.board[x2][y2 + 1] == GameData.board[x2][y2 + 2])
		{
			return true;
		}
		return false;
	}

	// stores a neighbour of (x, y) that gives a match in hintX/hintY
	static final void suggestMove(int x, int y)
	{
		// Tries right, down, left and up in that order; with no match the hint is left as it was,
		// so callers clear it first.
		if (x < 7 && makesMatch(x, y, x + 1, y))
		{
			hintX = x + 1;
			hintY = y;
		}
		else if (y < 7 && makesMatch(x, y, x, y + 1))
		{
			hintX = x;
			hintY = y + 1;
		}
		else if (x > 0 && makesMatch(x - 1, y, x, y))
		{
			hintX = x - 1;
			hintY = y;
		}
		else if (y > 0 && makesMatch(x, y - 1, x, y))
		{
			hintX = x;
			hintY = y - 1;
		}
	}

	static final void markSwapHint(int x1, int y1, int x2, int y2)
	{
		if (makesMatch(x1, y1, x2, y2))
		{
			hintX = x2;
			hintY = y2;
		}
	}

	static final boolean isMatched(int x, int y)
	{
		for (int i = 0; i < 16; i++)
		{
			if (ptMatch[i][0] == x && ptMatch[i][1] == y)
			{
				return true;
			}
		}
		return false;
	}

	// looks for lines of three already on the board and fills ptMatch with them
	static final boolean hasMatches()
	{
		// Rows are scanned first; ptMatch holds the latest run over 2 and selX/selY its start, and
		// a vertical line through a run cell is appended with bInsert. Columns are scanned only
		// when no row had a run.
		for (int i = 0; i < 16; i++)
		{
			for (int t = 0; t < 2; t++)
			{
				ptMatch[i][t] = -1;
			}
		}
		boolean found = false;
		for (int y = 0; y < 8; y++)
		{
			int run = 1;
			byte gem = GameData.board[0][y];
			for (int x = 0; x < 8; x++)
			{
				if (x != 0)
				{
					if (GameData.board[x][y] == gem)
					{
						run++;
					}
					else
					{
						gem = GameData.board[x][y];
						run = 1;
					}
					if (run > 2)
					{
						boolean crossFound = false;
						found = true;
						int n;
						for (n = 0; n < run; n++)
						{
							ptMatch[n][0] = x + n - (run - 1);
							ptMatch[n][1] = y;
						}
						selX = x - (run - 1);
						selY = y;
						bInsert = false;
						for (int k = 0; k < run && !crossFound; k++)
						{
							int down = 0;
							int up = 0;
							byte gem2 = GameData.board[x + k - (run - 1)][y];
							int end;
							for (end = y; end < 8 && GameData.board[x + k - (run - 1)][end] == gem2; end++)
							{
								down++;
							}
							int above = 0;
							if (y > 0)
							{
								for (above = y - 1; above >= 0 && GameData.board[x + k - (run - 1)][above] == gem2; above--)
								{
									up++;
								}
							}
							if (down + up > 2)
							{
								crossFound = true;
								for (int t = 0; t < up; t++)
								{
									ptMatch[n][0] = x + k - (run - 1);
									// The upward loop stops on the first other gem, so above + 1
									// is the top of that run.
									ptMatch[n][1] = above + 1 + t;
									n++;
								}
								for (int t = 0; t < down; t++)
								{
									ptMatch[n][0] = x + k - (run - 1);
									ptMatch[n][1] = end - down + t;
									n++;
								}
								bInsert = true;
							}
						}
					}
				}
			}
		}
		if (found)
		{
			return true;
		}
		for (int x = 0; x < 8; x++)
		{
			int run = 1;
			byte gem = GameData.board[x][0];
			for (int y = 0; y < 8; y++)
			{
				if (y != 0)
				{
					if (GameData.board[x][y] == gem)
					{
						run++;
					}
					else
					{
						gem = GameData.board[x][y];
						run = 1;
					}
					if (run > 2)
					{
						boolean crossFound = false;
						found = true;
						int n;
						for (n = 0; n < run; n++)
						{
							ptMatch[n][0] = x;
							ptMatch[n][1] = y + n - (run - 1);
						}
						selX = x;
						selY = y - (run - 1);
						bInsert = false;
						for (int k = 0; k < run && !crossFound; k++)
						{
							int down = 0;
							int up = 0;
							byte gem2 = GameData.board[x][y + k - (run - 1)];
							int end;
							for (end = x; end < 8 && GameData.board[end][y + k - (run - 1)] == gem2; end++)
							{
								down++;
							}
							int above = 0;
							if (x > 0)
							{
								for (above = x - 1; above >= 0 && GameData.board[above][y + k - (run - 1)] == gem2; above--)
								{
									up++;
								}
							}
							if (down + up > 2)
							{
								crossFound = true;
								for (int t = 0; t < down; t++)
								{
									ptMatch[n][0] = end - down + t;
									ptMatch[n][1] = y + k - (run - 1);
									n++;
								}
								for (int t = 0; t < up; t++)
								{
									ptMatch[n][0] = above + 1 + t;
									ptMatch[n][1] = y + k - (run - 1);
									n++;
								}
								bInsert = true;
							}
						}
					}
				}
			}
		}
		return found;
	}

	// true if any move is possible; with bShowHint the move is kept for display
	static final boolean findMove(boolean bShowHint)
	{
		// Tries every cell in x-then-y order, from no hint, and stops at the first one with a
		// partner. Without bShowHint the previous hint is then put back.
		int savedX = -1;
		int savedY = -1;
		if (!bShowHint)
		{
			savedX = hintX;
			savedY = hintY;
		}
		hintY = -1;
		hintX = -1;
		for (int x = 0; x < 8; x++)
		{
			for (int y = 0; y < 8; y++)
			{
				suggestMove(x, y);
				if (hintX != -1 && hintY != -1)
				{
					if (!bShowHint)
					{
						hintX = savedX;
						hintY = savedY;
					}
					else
					{
						// The found cell becomes the selection so state 22 can blink it with its
						// partner.
						selX = x;
						selY = y;
					}
					return true;
				}
			}
		}
		return false;
	}
}
