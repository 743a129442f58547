/*
 * Runs a racing game on one MIDP Canvas. runLoop drives a paced loop on the calling thread: each
 * pass polls keys, advances one of three loop states, and waits until paint has drawn the frame.
 * Loop state 3 plays the intro animation. State 1 runs the menus, whose layouts and action scripts
 * come from a packed table resource. State 2 steps through the screens of preview, race, results
 * and loading; the states switch to each other through return codes. Sprites, text, tile maps and
 * the save record are loaded from numbered resources and a RecordStore into fields that all
 * methods share, and much of that state is public and static. Key events arrive on the system
 * thread and are merged into keyState under the canvas lock, and pollKeys turns them into
 * per-frame held and newly-pressed masks.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class RacingCanvas extends Canvas {

	/**
	 * pauseGame and resumeGame notify ticker through update(). runLoop sets ticker to null on
	 * exit, which is why both methods test it first.
	 */
	Ticker ticker = new Ticker();
	/**
	 * Set to 2, 3, 4 or 5 by showTitle, setNextState, resumeGame and pauseGame. setNextState also
	 * stores its argument in nextState.
	 */
	int state;
	int nextState;

	/**
	 * Set from the system thread by hideNotify and showNotify. At the top of each runLoop pass the
	 * loop calls onHide or onShow on the game thread and clears the flag; volatile makes the other
	 * thread's write visible to the loop.
	 */
	volatile boolean paused;
	volatile boolean shown;
	/**
	 * Shared by every readResource helper, so only one resource can be read at a time. Each
	 * openResource must be paired with closeResource before the next open. A position in
	 * resourceNames is the resource index used by resourceSizes and the res*Count arrays.
	 */
	DataInputStream resourceStream;

	/*
	 * local resource names
	 */
	String[] resourceNames = { "/17", "/14", "/10", "/13" };

	/*
	 * packed data tables
	 */
	byte[] dataBuffer = new byte[1301];

	/*
	 * text resource names
	 */
	String textResourceNames[] = { "/28", "/29", "/27", "/30", "/31", "/32" };
	/**
	 * Filled by loadTextTable and read through getText. The whole table is replaced when the
	 * language changes.
	 */
	String[] textTable = null;
	short textCount = 0;
	/*
	 * text
	 */
	Font font;
	/**
	 * When bit 31 is set, text is drawn from sprites through glyphHeight, glyphDepth and
	 * layoutText. Otherwise font holds a system Font, and bits 31 and 15 of fontAttrs add an
	 * outline in outlineColor.
	 */
	int fontFlags;
	int fontAttrs;
	int fontStyle;
	int glyphHeight;
	int glyphDepth;
	int textColor;
	int outlineColor;

	/**
	 * Software clip that drawSpriteAt applies on top of the Graphics clip. It defaults to the full
	 * 176x204 screen, and setClipRect changes it.
	 */
	int clipX = 0, clipY = 0, clipW = 176, clipH = 204;

	/**
	 * Number of resources added by addLevelEntry since the last clearLevelData. It is stored as
	 * the entry number in handles, so it is bounded by the 10-slot arrays and the 4 handle bits.
	 */
	int levelCount;

	/**
	 * Resource index of each added entry. loadTrackData opens the entries in this order.
	 */
	int[] levelResourceIndex;

	/**
	 * Sprite count of each entry. linkSegment reads it to know how many sprites an entry handle
	 * covers.
	 */
	int[] levelEntryCounts;

	/**
	 * Running totals across the entries. loadTrackData uses them to size the sprite, segment,
	 * range, quad and image arrays, and numVertices is also the first sprite index of the next
	 * entry.
	 */
	int numVertices;
	int numSegments;
	int numRanges;
	int numQuads;
	int numBlobs;

	/**
	 * For each added image resource, the byte offset at which loadTrackPieces starts reading it.
	 */
	int[] resourceFlags;
	String[] addedResourceNames;
	int addedResourceCount;

	/**
	 * Grows by 18 on each addImageResource call, so resource n owns imageBytes slots 18n to
	 * 18n+17.
	 */
	int totalImageSlots;
	byte[][] imageBytes;

	/**
	 * Bit 0 is set when the segment's low nibble in the resource equals 1.
	 */
	int[] segmentFlags;

	/**
	 * segmentStart and segmentEnd hold the first and last range index of each segment, both
	 * inclusive. A segment with no ranges ends one below its start.
	 */
	short[] segmentEnd;
	short[] segmentStart;
	/**
	 * rangePacked keeps the quad count in bits 12-15 and the first quadData index in bits 0-11, so
	 * quadData positions above 4095 do not fit. rangeExtra keeps the resource's low nibble shifted
	 * into bits 8-11.
	 */
	short[] rangeExtra;
	short[] rangePacked;

	/**
	 * Per sprite: width, height, and the offsets added to the draw position. All four arrays are
	 * indexed by the global sprite number.
	 */
	short[] spriteW;
	short[] spriteH;
	short[] spriteOffX;
	short[] spriteOffY;

	/**
	 * Four shorts per quad: x offset, y offset, global sprite index, and the two top bits of the
	 * resource's sprite reference. quadDataPos is the next free index while loading.
	 */
	short[] quadData;
	int quadDataPos;

	/**
	 * spriteImage is the index into images that a sprite is cut from. spriteSrcY is the row where
	 * the sprite starts in that image, since drawSpriteAt cuts sprites only vertically.
	 */
	short[] spriteImage;
	short[] spriteSrcY;

	/**
	 * images are decoded from imageData by loadTrackImages. imageLoaded marks the blobs whose
	 * bytes linkPiece has already patched.
	 */
	Image[] images;
	byte[][] imageData;
	boolean[] imageLoaded;
	/**
	 * Per resource, read from its 32-byte header by loadCarInfo: the byte length of the table
	 * part, and the counts that addLevelEntry adds to the totals.
	 */
	int[] resourceSizes = new int[resourceNames.length];

	short[] resVertCount = new short[resourceNames.length];

	short[] resSegCount = new short[resourceNames.length];

	short[] resRangeCount = new short[resourceNames.length];

	short[] resQuadCount = new short[resourceNames.length];

	short[] resBlobCount = new short[resourceNames.length];

	/**
	 * Same order as the text resources, so the matching index becomes the language number in
	 * saveData[6].
	 */
	String[] localeCodes = { "en", "es", "de", "fr", "it", "pt" };

	/**
	 * Action scripts run by runScript, one block per action id.
	 */
	int[] menuItems;

	/**
	 * Each menu is stored as an id, a flags word, its item words and a -1 terminator.
	 */
	int[] menuLayouts;

	/**
	 * Row 0 holds the images for picker kind 0. Row 1 holds the images for picker kind 1 and for
	 * the level preview, indexed by level.
	 */
	String[][] levelImageNames = { { "/19", "/24", "/21" },
			{ "/1", "/4", "/5", "/7", "/3", "/6", "/2" } };

	Image splashImage;

	Image menuImage;

	int menuImageY;

	int menuFlags;

	int menuItemCount;

	/**
	 * Number of wrapped lines in a text page. The menuScroll limits and the item y positions are
	 * derived from it.
	 */
	int menuTextRows;

	/**
	 * menuCursorBase is the current menu id without bit 31 and indexes savedCursor, so menus whose
	 * cursor is saved must have numbers below 20.
	 */
	int menuCursorBase;
	int menuReturnId;
	int menuCursor;
	/**
	 * savedCursor keeps the cursor of each menu number across visits. menuStack holds the ids of
	 * menus to return to, with stackDepth entries.
	 */
	int[] savedCursor;
	int[] menuStack;
	int stackDepth;

	/**
	 * menuScroll has two uses. For text pages it is a row offset, from 0 down to minus the number
	 * of hidden rows. For lists it is the y of the first item.
	 */
	int menuScroll;
	/**
	 * menuSelected is the current picker choice, menuMax its largest value, and menuKind selects
	 * which build method fills the picker.
	 */
	int menuSelected;
	int menuKind;
	int menuMax;
	short[] menuTextX;
	short[] menuItemY;

	short[] menuItemFlags;
	short[] menuItemAction;
	String[] menuTexts;

	/**
	 * Redraw bits read by drawRace: 1 is the background, 4 the items, and 2 the footer sprites and
	 * arrows. The code sets 0xffff to redraw everything.
	 */
	int dirtyFlags;
	boolean menuActive;
	boolean menuInit;
	boolean gameLoaded;
	/**
	 * Integer.MIN_VALUE means no menu is waiting. initRace may set another id to be opened first.
	 */
	int pendingMenu;

	/**
	 * Indexes added to arrowOffset to choose the footer sprites; -1 hides a sprite. setArrowIdx
	 * stores its first argument in rightArrowIdx (drawn at x 133) and its second in leftArrowIdx
	 * (drawn at x 0).
	 */
	int leftArrowIdx, rightArrowIdx;
	int arrowBase = -1;
	int arrowOffset = -1;
	/**
	 * Maps a footer state number to a sprite frame offset. Entry 0 is -1, so state 0 draws
	 * nothing.
	 */
	int[] arrowFrames = { -1, 0, 1, 2, 3, 5, 0, 4 };

	Image levelImage = null;
	int placedCount;
	int playerTime;

	int carSpriteIdx;

	int wheelSpriteIdx;
	int wheelSpriteIdx2;

	int roadSpriteOffset;

	Image topBar;
	Image gaugeImage;

	Image backgroundImage = null;

	/**
	 * Best times in milliseconds per lap setting and level. Row (saveData[8] >> 1) - 1 maps the
	 * settings 3, 5 and 7 to rows 0, 1 and 2. The save stores them from byte 10, four
	 * little-endian bytes each.
	 */
	public static int bestTimes[][] = new int[3][7];

	/**
	 * One byte per level, nonzero when the level is playable. Stored at save bytes 94-100.
	 */
	public byte[] levelUnlocked = new byte[7];
	public int[] speedTable;
	public byte[] pointsTable;

	public short[] lapSpeeds;

	public byte[] trackLinkTable;

	public short[] spriteSlots;

	public short[] spriteFrames;

	public short[] spriteOffsets;

	private short startXTable[];

	private short stepTable[];

	public static final byte[][] levelTables = {
			{ 3, 3, 3, 2, 2, 1, 1, 1, 1 }, { 3, 3, 3, 3, 3, 3, 4, 4, 4 },
			{ 3, 3, 3, 4, 5, 6, 7, 8, 9 }, { 3, 4, 5, 6, 8, 10, 12, 15, 17 },
			{ 3, 5, 8, 11, 15, 19, 21, 22, 23 }, { 3, 3, 3, 4, 4, 4, 4, 5, 5 },
			{ 1, 2, 2, 3, 3, 3, 3, 4, 4 } };

	/**
	 * Set by drawCurrentScreen to the Graphics of the current paint call. The race HUD draws its
	 * digits through it.
	 */
	public static Graphics frameGraphics;

	/**
	 * 512 unsigned block numbers, 16 per row in 32 rows. A block covers 96x96 pixels as 8x8 tiles
	 * of 12 pixels, which gives the 1536x3072 world that the wrap helpers use.
	 */
	public static byte[] tileMap = new byte[512];

	/**
	 * Section headers (four shorts each, up to 56 sections) and the offsets between neighbouring
	 * sections (four shorts each). loadTileTables reads them for the current level.
	 */
	public static short tileHeaders[] = new short[224];
	public static short tileOffsets[] = new short[224];

	public static short sectionCount;
	/**
	 * 64 entries per block, for 84 blocks. Each entry shifted right by 5 gives a 3-bit flip code
	 * and an 8-bit tile number.
	 */
	public static short[] tileData = new short[5376];

	/**
	 * Indexed by tile number. Each value packs the tile's column in bits 5-8 and its row in bits
	 * 0-4 of the tile sheet.
	 */
	short[] tileIndexes;

	public static Image[] tileImages;

	/**
	 * graphicsA/bufferA and graphicsB/bufferB are the two 156x156 track-view buffers. The front
	 * and back fields point at them, and swapBuffers exchanges their roles after each frame.
	 */
	public static Graphics graphicsA;

	public static Graphics graphicsB;

	public static Image frontBuffer;

	public static Image backBuffer;

	public static Graphics frontGraphics;

	public static Graphics backGraphics;

	public static Image bufferA;

	public static Image bufferB;

	/**
	 * Nonzero while the in-race pause box is shown. optionIndex is the highlighted row of that
	 * box.
	 */
	public static byte pauseMode;

	public static byte optionIndex;

	/**
	 * Lap setting of the current race, taken from saveData[8], or 1 for subMode 1. It also caps
	 * the lap digit and picks the bestTimes row.
	 */
	public static byte difficulty;

	public static byte spareByte;

	/**
	 * currentLevel is the level being raced. gameMode, subMode and bonusFlag come from save bytes
	 * 113-115 and choose the race rules, the result screen and what follows it.
	 */
	public static byte currentLevel;

	public static byte gameMode;

	public static byte subMode;

	public static byte bonusFlag;

	/**
	 * Four weights per step for 20 steps, filled by buildInterpWeights.
	 */
	public static int[] interpWeights = new int[20 * 4];

	/**
	 * While raceCountdown is nonzero, drawSpeedPanel counts it down and shows a gap time instead
	 * of the lap time. penaltyPhase 1 shows the gap to the car ahead, 2 the gap to the car behind,
	 * and speedDelta holds the value shown.
	 */
	public static short raceCountdown;

	public static short penaltyPhase;

	public static int speedDelta;

	/**
	 * Index 0 is the player's car and the rest are opponents, six cars in all. startRace rebuilds
	 * them.
	 */
	public static RaceControl[] cars = new RaceControl[6];

	/**
	 * Makes the next drawTrackView paint every tile instead of scrolling the previous frame.
	 */
	public static boolean fullRedraw;

	public static boolean flagPending;

	/**
	 * Camera top-left in view pixels. updateRace turns the change since prevCameraX/prevCameraY
	 * into dragX and dragY for the scroll.
	 */
	public static int cameraX;

	public static int cameraY;

	public static int prevCameraX;

	public static int prevCameraY;

	public static byte[] curveTable;

	public static short[] curveData;

	/**
	 * Counts from 1 up to 10 while the flash box is drawn; 0 turns the box off.
	 */
	public static byte flashLevel;

	public static byte raceFlags;

	public static byte selectedSprite;

	public static byte speedThreshold;

	public static byte flashColor;

	public Image introImage = null;

	public static short[] offsetPairs = { 4, 6, 3, 6, 2, 6, 1, 6, 0, 6, 1, 7, 2,
			7, 3, 7, 4, 3, 3, 3, 2, 3, 1, 3, 0, 3, 1, 2, 2, 2, 3, 2, 4, 6, 3,
			6, 2, 6, 1, 6, 0, 6, 1, 7, 2, 7, 3, 7, 4, 0, 3, 0, 2, 0, 1, 0, 0,
			0, 1, 1, 2, 1, 3, 1 };

	/**
	 * 22 ints read by initGameObjects from "/34" at byte 510. The curve tables start right after
	 * them, at byte 598 (510 + 22 * 4).
	 */
	public static int[] timingTable = new int[22];

	/**
	 * Screen of the game loop: 2 progress bar, 3 level preview, 4 race, 5 unlock prompt, 8 end
	 * dialog, 9 results, 11 text screen between menus and race. 7 is the first state set and draws
	 * nothing in drawCurrentScreen.
	 */
	public static byte screenState;

	/**
	 * changeScreen applies pendingScreen at the start of the next updateMenuState; 127 means
	 * advance from the current screen. pendingAction tells updateRaceTransition whether to build
	 * the menus (1) or the race (2).
	 */
	public static byte pendingScreen;

	public static byte pendingAction;

	/**
	 * Set once updateRaceTransition has finished, so the next frame on screen 11 leaves that
	 * screen.
	 */
	public static boolean stateReady;
	/**
	 * Counted down from 4 by loadMenuTables. changeScreen sets it to 5, so drawSplash starts the
	 * bar at one sixth.
	 */
	private byte loadStep;
	/**
	 * Frames since the last changeScreen. It stops counting while the pause box is shown.
	 */
	public static int screenTimer;
	/**
	 * The cached fields hold the last drawn value of each time digit and of the position, so
	 * digits that have not changed are not redrawn; -1 forces a redraw.
	 */
	private byte cachedHundredths;

	private byte cachedTensSec;

	private byte cachedSec;

	private byte cachedMinutes;

	private byte cachedPosition;

	/**
	 * Speed bar fill from 0 to 50. It moves at most 2 per frame toward the car's speed.
	 */
	private byte speedBarLevel;

	/**
	 * Row of the player's car in the last ranking drawn.
	 */
	private byte selectedSlot;

	/**
	 * Level to race next. In gameMode 2 it is kept in saveData[9] between sessions.
	 */
	public static byte savedLevel;

	/**
	 * Flip code of the last tile looked up by tileFrameA or tileFrameB. The caller reads it right
	 * after the lookup.
	 */
	private byte tileFlip;

	/**
	 * shiftX and shiftY move the previous frame in blitBackBuffer. The fields after them describe
	 * the strip still to draw and are set by the setup*Scroll methods.
	 */
	private int shiftX;

	private int shiftY;

	private int visibleH;

	private int visibleW;

	private int offsetX;

	private int tileCountX;

	private int startCol;

	private int offsetY;

	private int tileCountY;

	private int startRow;

	/**
	 * Camera movement since the last frame in view pixels. Cleared after each drawTrackView.
	 */
	private int dragX;

	private int dragY;

	/**
	 * Camera position wrapped into the 1536x3072 world.
	 */
	private int scrollX;

	private int scrollY;

	/**
	 * Set when the top bar image must be drawn again. drawTopBar also resets the digit caches.
	 */
	private boolean redrawStatus;

	/**
	 * Maps a tile's 3-bit flip code to the transform passed to drawRegion.
	 */
	public short[] flipTable = { 0, 2, 1, 3, 6, 7, 4, 5 };

	/**
	 * Camera lead set by setCameraPan from the view angle.
	 */
	private short panX;

	private short panY;

	/**
	 * Result of checkNewRecord for the current results screen. changeScreen reads it when leaving
	 * that screen.
	 */
	private boolean newRecord;

	/**
	 * Set by setupRaceScene to the wheel sprite handles of the six cars.
	 */
	int[] tileRefs;
	/**
	 * Set in intro phase 4, so that the next phase 1 frame past tick 12 frees the intro and builds
	 * the menus.
	 */
	boolean restartPending;

	/**
	 * Intro phase: 3 and 4 are the animation, 1 and 2 the logo, and 0 means finished.
	 */
	int introPhase;

	int introTicks;
	Image[] introFrames;
	Image introLogo;
	/**
	 * Transforms used to render the four intro frames from sprite 1.
	 */
	int[] introFrameIndexes = { 0, 6, 3, 5 };
	int trackBase;
	public static RacingCanvas instance = null;

	CTmidlet midlet;
	Display display;

	/**
	 * Flags shared with paint and the system callbacks. exitRequested ends runLoop. paint clears
	 * repaintRequested so runLoop knows a frame was drawn. forceRepaint makes the screens redraw
	 * everything. hidden is set between onHide and onShow.
	 */
	volatile boolean exitRequested;
	volatile boolean repaintRequested;
	volatile boolean forceRepaint;
	volatile boolean hidden;
	/**
	 * True until the first runLoop pass has loaded everything. paint and the key callbacks do
	 * nothing while it is set.
	 */
	boolean needsInit;
	/**
	 * Number of forced full repaints left; onShow sets it to 3.
	 */
	volatile int repaintCountdown;
	/**
	 * Loop state: 1 menus, 2 screen sequence and race, 3 intro.
	 */
	int loopState;

	Random random;

	/**
	 * Milliseconds of vibration to start on the next loop pass. vibrateUntil is the time at which
	 * to stop it.
	 */
	int pendingVibrate;

	long vibrateUntil;
	/**
	 * Time after which runLoop sets introDone, set by setIntroDelay.
	 */
	long introUntil;
	boolean introDone;
	int frameCounter;
	/**
	 * Start time of the next frame, in milliseconds shifted left by 16.
	 */
	long frameDeadline;

	/**
	 * 119 bytes, of which only the first 113 are written to the record store. Layout: 0-3
	 * signature, 5 vibration enabled, 6 language, 7 language chosen, 8 lap setting, 9 saved level,
	 * 10-93 best times, 94-100 unlocked levels, 101-106 wins, 107-112 points. Bytes 113-118 hold
	 * session values for the menus and scripts.
	 */
	byte[] saveData = new byte[0x77];

	/**
	 * keyState[0] holds the keys currently down, [1] the keys pressed since the last poll, and [2]
	 * the keys released since the last poll; setKeyBit writes them under the canvas lock. pollKeys
	 * copies [0] to keysPressed (held keys) and [1] to keysDown (new presses).
	 */
	int[] keyState;
	int keysPressed;
	int keysDown;

	/**
	 * Sets state 5 and notifies ticker. Does nothing once runLoop has cleared ticker at exit.
	 */
	private void pauseGame() {
		if (ticker != null) {
			state = 5;
			ticker.update();
		}
	}

	final void setNextState(int next) {
		state = 3;
		nextState = next;
	}

	private void resumeGame() {
		if (ticker != null) {
			state = 4;
			ticker.update();
		}
	}

	private void showTitle() {
		state = 2;
	}

	/**
	 * Opens a classpath resource on the shared stream and skips offset bytes. Returns false only
	 * if an exception is thrown.
	 */
	private boolean openResource(String name, int offset) {
		try {
			resourceStream = new DataInputStream(getClass()
					.getResourceAsStream(new String(name)));
			skipResourceBytes(offset);
		} catch (Exception exception) {
			return false;
		}
		return true;
	}

	private void skipResourceBytes(int count) {
		if (count > 0)
			try {
				resourceStream.skipBytes(count);
			} catch (Exception exception) {
				return;
			}
	}

	private void closeResource() {
		try {
			resourceStream.close();
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Returns -1 on any read failure, the same value a stored -1 would give. The short and byte
	 * readers below do the same.
	 */
	private int readResourceInt() {
		try {
			return resourceStream.readInt();
		} catch (Exception exception) {
			return -1;
		}
	}

	private short readResourceShort() {
		try {
			return resourceStream.readShort();
		} catch (Exception exception) {
			return -1;
		}
	}

	private byte readResourceByte() {
		try {
			return resourceStream.readByte();
		} catch (Exception exception) {
			return -1;
		}
	}

	/**
	 * Loops because one read may return fewer bytes than asked: asking for 16 and getting 10 then
	 * 6 ends with a total of 16. It stops early at the end of the stream and returns the count
	 * read, or -1 if an exception is thrown.
	 */
	private int readResourceBytes(byte[] buffer, int offset, int length) {
		try {
			int total = 0;
			int bytesRead = 0;
			while (length != 0 && (bytesRead = resourceStream.read(buffer,
					offset, length)) != -1) {
				total += bytesRead;
				offset += bytesRead;
				length -= bytesRead;
			}
			return total;
		} catch (Exception exception) {
			return -1;
		}
	}

	private void readResourceFully(byte[] buffer) {
		readResourceBytes(buffer, 0, buffer.length);
	}

	/**
	 * Reads 2 * length bytes and joins each pair big-endian: bytes 0x01, 0x02 give 258.
	 */
	private void readResourceShorts(short[] values) {
		byte bytes[] = new byte[values.length * 2];
		readResourceBytes(bytes, 0, bytes.length);
		for (int i = 0; i < values.length; i++)
			values[i] = (short) ((bytes[i * 2] & 0xff) << 8 | bytes[i * 2 + 1] & 0xff);

	}

	/**
	 * Fills dataBuffer from "/26". The buffer starts with one 2-byte offset per array, each
	 * measured from the offset's own position. This must run before initSaveData or any read*Array
	 * call.
	 */
	private void loadDataBlock() {
		openResource("/26", 0);
		readResourceBytes(dataBuffer, 0, dataBuffer.length);
		closeResource();
	}

	/**
	 * Worked example for index 2: the offset word sits at bytes 4-5. If it holds 40, the count is
	 * read at bytes 44-45 and the ints start at byte 46, four big-endian bytes each.
	 */
	private int[] readIntArray(int index) {
		int pos = index * 2;
		pos += (dataBuffer[index * 2] & 0xff) << 8 | dataBuffer[index * 2 + 1]
				& 0xff;
		int[] result = new int[(dataBuffer[pos++] & 0xff) << 8
				| dataBuffer[pos++] & 0xff];
		for (int i = 0; i < result.length; i++)
			result[i] = (dataBuffer[pos++] & 0xff) << 24
					| (dataBuffer[pos++] & 0xff) << 16
					| (dataBuffer[pos++] & 0xff) << 8 | dataBuffer[pos++]
					& 0xff;

		return result;
	}

	/**
	 * Same layout as readIntArray, with two big-endian bytes per element.
	 */
	private short[] readShortArray(int index) {
		int offset = index * 2;
		offset += (dataBuffer[index * 2] & 0xff) << 8 | dataBuffer[index * 2 + 1]
				& 0xff;
		short[] result = new short[(dataBuffer[offset++] & 0xff) << 8
				| dataBuffer[offset++] & 0xff];
		for (int i = 0; i < result.length; i++)
			result[i] = (short) ((dataBuffer[offset++] & 0xff) << 8 | dataBuffer[offset++]
					& 0xff);
		return result;
	}

	/**
	 * Same layout as readIntArray, with one byte per element.
	 */
	private byte[] readByteArray(int index) {
		int pos = index * 2;
		pos += (dataBuffer[index * 2] & 0xff) << 8 | dataBuffer[index * 2 + 1]
				& 0xff;
		byte[] result = new byte[(dataBuffer[pos++] & 0xff) << 8
				| dataBuffer[pos++] & 0xff];
		for (int i = 0; i < result.length; i++)
			result[i] = (byte) (dataBuffer[pos++] & 0xff);

		return result;
	}

	/**
	 * Runs a garbage collection before and after decoding. Returns null if decoding throws.
	 */
	private Image loadImage(String resourceName) {
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
		try {
			Image img = Image.createImage(resourceName);
			synchronized (this) {
				System.gc();
				try {
					Thread.sleep(0L);
				} catch (Exception exception) {
				}

			}
			return img;
		} catch (Exception exception) {
		}
		return null;
	}

	/**
	 * Reads the text resource for language index, in the same order as localeCodes. Layout: a
	 * short count, then for each string a short length that counts one extra trailing byte, the
	 * length - 1 text bytes, and that trailing byte, which is read and dropped. Each text byte
	 * becomes one char of the same unsigned value.
	 */
	private void loadTextTable(int index) {
		openResource(textResourceNames[index], 0);
		textCount = readResourceShort();
		textTable = new String[textCount];
		for (int i = 0; i < textCount; i++) {
			short tableLength = readResourceShort();
			byte[] utf8 = new byte[(short) (tableLength - 1)];
			readResourceFully(utf8);
			readResourceByte();
			char[] latin1 = new char[utf8.length];
			for (int j = 0; j < utf8.length; j++) {
				// A byte equal to -73 is replaced by 35 before conversion.
				if (utf8[j] == -73)
					utf8[j] = 35;
				// The cast sign-extends, so byte -23 first gives char 0xFFE9; masking with 0xff
				// leaves 0xE9.
				latin1[j] = (char) utf8[j];
				latin1[j] &= 0xff;
			}

			textTable[i] = new String(latin1);
		}

		closeResource();
	}

	/**
	 * An index outside the table, or a table that is not loaded, gives a fixed placeholder text
	 * instead of an exception.
	 */
	private String getText(int textIndex) {
		try {
			return textTable[textIndex];
		} catch (Exception exception) {
		}
		return "Invalid Text Pointer";
	}

	/**
	 * Uses record id 1 only and creates the store if it is absent. Returns false when the store
	 * has no records or when any call throws, for example when the record is longer than buffer.
	 */
	private static boolean readRecordStore(String storeName, byte[] buffer) {
		boolean readOk = false;
		RecordStore record = null;
		try {
			record = RecordStore.openRecordStore(storeName, true);
			if (record.getNumRecords() == 0) {
				record.closeRecordStore();
				return false;
			}
			record.getRecord(1, buffer, 0);
			record.closeRecordStore();
			readOk = true;
		} catch (Exception exception) {
			if (record != null)
				try {
					record.closeRecordStore();
				} catch (Exception Exception) {
				}
		}
		return readOk;
	}

	/**
	 * The first write adds record 1 and later writes replace it, so the store holds a single
	 * record. Errors are dropped after the store is closed.
	 */
	private static void writeRecordStore(String storeName, byte[] buffer,
			int size) {
		RecordStore record = null;
		try {
			record = RecordStore.openRecordStore(storeName, true);
			if (record.getNumRecords() == 0)
				record.addRecord(buffer, 0, size);
			else
				record.setRecord(1, buffer, 0, size);
			record.closeRecordStore();
		} catch (Exception exception) {
			if (record != null)
				try {
					record.closeRecordStore();
				} catch (Exception Exception) {
				}
		}
	}

	/**
	 * A sprite font (bit 31 of font) takes its glyph base from the two halves of subFont plus 32,
	 * and reads the line height and depth from that sprite and the next. Otherwise face, style and
	 * size go to Font.getFont with bit 31 masked off. Callers pass face 64 or 32 (proportional or
	 * monospace) with subFont Integer.MIN_VALUE, which gives a plain style and turns on the 4-way
	 * outline.
	 */
	private void setFont(Graphics g, int font, int subFont, int style, int fc,
			int tb) {
		if ((font & 0x80000000) != 0) {
			int spr = ((subFont & 0xffff0000) >> 16) + (subFont & 0xffff) + 32;
			glyphHeight = spriteH[spr] + spriteOffY[spr];
			glyphDepth = spriteH[spr + 1] + spriteOffY[spr + 1];
		} else {
			int face = font & 0x7fff7fff;
			int st = subFont & 0x7fff7fff;
			int size = style & 0x7fff7fff;
			int s2 = style & 0x80008000;
			// With bit 31 of style set, the low bits are a pixel height. For 13, a 16-pixel font
			// measures 16 * 224 >> 8 = 14 and is too tall, so the next size is tried. The size
			// codes are LARGE 16, MEDIUM 0 and SMALL 8.
			if ((style & 0x80000000) != 0) {
				// pick the largest system font that fits the requested height
				int sz = 16;
				if (Font.getFont(face, st, sz).getHeight() * 224 >> 8 > size) {
					sz = 0;
					if (Font.getFont(face, st, sz).getHeight() * 224 >> 8 > size)
						sz = 8;
				}
				// The chosen size code replaces the height, and bits 31 and 15 are kept so
				// fontStyle still records them.
				style = sz | s2;
			}
			Font fnt = Font.getFont(face, st, style & 0x7fff7fff);
			if (g != null)
				g.setFont(fnt);
			this.font = fnt;
		}
		textColor = fc;
		outlineColor = tb;
		fontFlags = font;
		fontAttrs = subFont;
		fontStyle = style;
	}

	private void setTextColors(int fc, int tb) {
		textColor = fc;
		outlineColor = tb;
	}

	/**
	 * System fonts count as 7/8 of their height plus 2 for the outline: a 16-pixel font gives 14 +
	 * 2 = 16.
	 */
	private int fontHeight() {
		if ((fontFlags & 0x80000000) != 0)
			return glyphHeight;
		return (font.getHeight() * 224 >> 8) + (((fontAttrs & 0x80008000) != 0) ? 2 : 0);
	}

	private int stringWidth(String str) {
		if ((fontFlags & 0x80000000) != 0)
			return instance.measureText(str, computeFontStyle(),
					(fontAttrs & 0xffff0000) >> 16, fontAttrs & 0xffff);
		return font.stringWidth(str) + (((fontAttrs & 0x80008000) != 0) ? 2 : 0);
	}

	/**
	 * For sprite fonts, font flag 32 marks style as a fixed cell width by setting bit 15. Flag
	 * 32768 also widens the cell by the width of one glyph sprite.
	 */
	private int computeFontStyle() {
		int style = fontStyle;
		if ((fontFlags & 0x7fffffff) == 32)
			style |= 0x8000;
		if ((fontFlags & 0x7fffffff) == 32768) {
			style += spriteW[16
					+ ((fontAttrs & 0xffff0000) >> 16)
					+ (fontAttrs & 0xffff)];
			style |= 0x8000;
		}
		return style;
	}

	/**
	 * Splits src into lines no wider than boxWidth in the current font, at most 50 of them. A
	 * space separates words, '\n' forces a break, '\t' breaks and starts the next word with indent
	 * spaces, and '_' is a space that does not break. An empty src gives an empty array.
	 */
	private String[] wrapText(String src, int boxWidth, int indent) {
		String line = "";
		String word = "";
		String[] dst = new String[50];
		int lines = 0;
		boolean atSpace = false;
		boolean breakAtNewline = false;
		boolean carryTabs = false;
		boolean newLine = false;
		int i = 0;
		int width = 0;
		int wordWidth = 0;
		// Width of one space, measured as a difference so that the font's padding cancels out.
		int spaceWidth = stringWidth("a a") - stringWidth("aa");
		for (; i < src.length(); i++) {
			char c = src.charAt(i);
			if (c == ' ')
				atSpace = true;
			else if (c == '\n') {
				atSpace = true;
				newLine = true;
				breakAtNewline = true;
			} else if (c == '\t') {
				atSpace = true;
				carryTabs = true;
			} else if (c == '_')
				word += ' ';
			else
				word += c;
			// The last character flushes the pending word and line the way a '\n' does.
			if (i == src.length() - 1) {
				atSpace = true;
				newLine = true;
				breakAtNewline = true;
			}
			// A word that does not fit sets newLine and atSpace again, so the loop emits the line
			// and retries the word on an empty one. Example: box 100, line width 30, space 5: a
			// word of 40 fits (75), and a next word of 40 would make 120, so the line is emitted
			// and that word starts the next line.
			while (atSpace || newLine) {
				if (atSpace) {
					atSpace = false;
					if (wordWidth == 0)
						wordWidth = stringWidth(word);
					// A word wider than the box gets a line of its own: the words already on the
					// line are emitted first and the word stays pending.
					if (wordWidth > boxWidth && line.length() > 0) {
						newLine = true;
						atSpace = true;
					} else if (wordWidth > boxWidth) {
						line = word;
						width = wordWidth;
						breakAtNewline = false;
						word = "";
						wordWidth = 0;
					} else {
						String newLn = line;
						int newWdt = width;
						if (newLn.length() > 0 && word.length() > 0) {
							newLn += ' ';
							newWdt += spaceWidth;
						}
						newLn += word;
						newWdt += wordWidth;
						if (newWdt > boxWidth) {
							newLine = true;
							atSpace = true;
						} else {
							line = newLn;
							width = newWdt;
							breakAtNewline = false;
							word = "";
							wordWidth = 0;
						}
					}
				}
				if (newLine) {
					newLine = false;
					dst[lines++] = line;
					line = "";
					width = 0;
				}
				// breakAtNewline stays set only when the word was not placed. So a '\n' after a
				// word that did not fit emits the old line, places the word, and emits that line
				// too.
				if (breakAtNewline) {
					breakAtNewline = false;
					newLine = true;
				}
			}

			// A tab indents the word that follows it.
			if (carryTabs) {
				carryTabs = false;
				for (int j = 0; j < indent; j++)
					word += ' ';

			}
		}

		String retn[] = new String[lines];
		// Copies the lines out and clears dst while counting down.
		for (; --lines >= 0; dst[lines] = null) {
			retn[lines] = dst[lines];
		}
		return retn;
	}

	/**
	 * Draws text in the current font at a Graphics anchor position. For sprite fonts, x and y are
	 * adjusted by hand for HCENTER, RIGHT, BOTTOM, VCENTER and BASELINE from the measured width
	 * and glyph sizes, because layoutText draws from the top-left.
	 */
	private void drawText(Graphics g, String text, int x, int y, int anchor) {
		if ((fontFlags & 0x80000000) != 0) {
			int style = computeFontStyle();
			int ff = (fontAttrs & 0xffff0000) >> 16;
			int fi = fontAttrs & 0xffff;
			int w = instance.measureText(text, style, ff, fi);
			if ((anchor & 1) != 0)
				x -= w >> 1;
			if ((anchor & 8) != 0)
				x -= w - 1;
			if ((anchor & 0x20) != 0)
				y -= glyphHeight - 1;
			if ((anchor & 2) != 0)
				y -= glyphHeight >> 1;
			if ((anchor & 0x40) != 0)
				y -= glyphDepth - 1;
			instance.layoutText(g, text, x, y, style, ff, fi, null);
			return;
		}
		// dx is the outline width, 1 when an outline is on, so the outlined text stays inside the
		// anchored box.
		int dx = 0;
		if ((fontAttrs & 0x80008000) != 0)
			dx = 1;
		if ((anchor & 4) != 0)
			x += dx;
		if ((anchor & 8) != 0)
			x -= dx - 1;
		// drawString does not accept VCENTER, so it is replaced by BOTTOM with y moved down by
		// 136/256 of the font height.
		if ((anchor & 2) != 0) {
			y += (font.getHeight() * 136) >> 8;
			anchor = (anchor & (~2)) | 0x20;
		}
		if ((anchor & 0x20) != 0)
			y -= dx;
		if ((anchor & 0x10) != 0)
			y += dx;
		// Bit 15 draws the four diagonal copies and bit 31 the four side copies, all in
		// outlineColor and before the text itself.
		if ((fontAttrs & 0x80008000) != 0) {
			g.setColor(outlineColor);
			if ((fontAttrs & 0x8000) != 0) {
				g.drawString(text, x - 1, y + 1, anchor);
				g.drawString(text, x - 1, y - 1, anchor);
				g.drawString(text, x + 1, y + 1, anchor);
				g.drawString(text, x + 1, y - 1, anchor);
			}
			if ((fontAttrs & 0x80000000) != 0) {
				g.drawString(text, x + 1, y, anchor);
				g.drawString(text, x - 1, y, anchor);
				g.drawString(text, x, y + 1, anchor);
				g.drawString(text, x, y - 1, anchor);
			}
		}
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Supports %s (a String), %d (an Integer) and %S. With %S, the text up to the next % is a
	 * prefix that is written, followed by the argument, only when the argument is non-null,
	 * non-empty and not "null". Example: "A%S, B%" with "x" gives "A, Bx", and with "" gives "A".
	 * Once the args run out, % is copied as it is.
	 */
	private static String formatText(String format, Object args[]) {
		String result = "";
		int i = 0;
		for (int j = 0; i < format.length();) {
			char c = format.charAt(i++);
			if (c == '%' && i < format.length() && j < args.length) {
				c = format.charAt(i++);
				if (c == 's')
					result += (String) args[j++];
				else if (c == 'S') {
					int start = i;
					for (; i < format.length() && format.charAt(i++) != '%';)
						;
					String str;
					if ((str = (String) args[j++]) != null && str.length() > 0
							&& str.compareTo("null") != 0)
						result += format.substring(start, i - 1) + str;
				} else if (c == 'd')
					result += (Integer) args[j++];
				else
					result += c;
			} else {
				result += c;
			}
		}

		return result;
	}

	/**
	 * Builds a fresh save and writes it: the signature in bytes 0-3 (checked by
	 * checkSaveSignature), default settings, best times from table 2, and level 0 unlocked.
	 * dataBuffer must be loaded first.
	 */
	private void initSaveData() {
		for (int i = 0; i < saveData.length; i++)
			saveData[i] = 0;

		saveData[0] = -73;
		saveData[1] = 13;
		saveData[2] = 83;
		saveData[3] = 70;
		instance.saveData[4] = 1;
		instance.saveData[5] = 1;
		instance.saveData[6] = 0;
		instance.saveData[7] = 0;
		instance.saveData[8] = 3;
		speedTable = readIntArray(2);
		// Table 2 holds one time per level, and the rows scale it by 3, 5 and 7: 20000 gives
		// 60000, 100000 and 140000.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 7; j++)
				bestTimes[i][j] = speedTable[j] * (3 + i * 2);

		}

		speedTable = null;
		for (int i = 0; i < 3; i++)
			writeIntsToSave(bestTimes[i], 10 + i * 4 * 7, 7);

		levelUnlocked[0] = 1;
		for (int i = 1; i < 7; i++)
			levelUnlocked[i] = 0;

		copyToSaveData(levelUnlocked, 94, 7);
		writeRecordStore("S", saveData, 113);
	}

	/**
	 * Falls back to initSaveData when no record exists. The session bytes 113-118 are cleared
	 * because the stored record does not cover them.
	 */
	private void loadSaveData() {
		if (!readRecordStore("S", saveData))
			initSaveData();
		for (int i = 0; i < 3; i++)
			bestTimes[i] = readIntsFromSave(10 + i * 4 * 7, 7);

		levelUnlocked = copySaveDataOut(94, 7);
		for (int i = 113; i < saveData.length; i++)
			saveData[i] = 0;

	}

	private void writeSaveData() {
		for (int i = 0; i < 3; i++)
			writeIntsToSave(bestTimes[i], 10 + i * 4 * 7, 7);

		copyToSaveData(levelUnlocked, 94, 7);
		writeRecordStore("S", saveData, 113);
	}

	private void copyToSaveData(byte[] src, int offset, int len) {
		try {
			System.arraycopy(src, 0, saveData, offset, len);
		} catch (Exception exception) {
		}
	}

	private byte[] copySaveDataOut(int offset, int len) {
		byte[] dst = new byte[len];
		try {
			System.arraycopy(saveData, offset, dst, 0, len);
		} catch (Exception exception) {
		}
		return dst;
	}

	/**
	 * Little-endian, four bytes per int: 1000 is stored as E8 03 00 00. A write past the end stops
	 * silently.
	 */
	private void writeIntsToSave(int[] ints, int offset, int count) {
		try {
			for (int i = 0; i < count; i++) {
				saveData[offset + i * 4] = (byte) (ints[i] & 0xff);
				saveData[offset + i * 4 + 1] = (byte) (ints[i] >> 8 & 0xff);
				saveData[offset + i * 4 + 2] = (byte) (ints[i] >> 16 & 0xff);
				saveData[offset + i * 4 + 3] = (byte) (ints[i] >> 24 & 0xff);
			}

		} catch (Exception exception) {
		}
	}

	/**
	 * Reverse of writeIntsToSave. A read past the end leaves the remaining ints at 0.
	 */
	private int[] readIntsFromSave(int offset, int count) {
		int[] ints = new int[count];
		try {
			for (int i = 0; i < count; i++)
				ints[i] = saveData[offset + i * 4] & 0xff
						| (saveData[offset + i * 4 + 1] & 0xff) << 8
						| (saveData[offset + i * 4 + 2] & 0xff) << 16
						| (saveData[offset + i * 4 + 3] & 0xff) << 24;

		} catch (Exception exception) {
		}
		return ints;
	}

	private void collectGarbage() {
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Drops all sprites, images and per-entry counts so that a new set of entries can be added.
	 * The per-entry arrays have room for 10 entries.
	 */
	private void clearLevelData() {
		levelResourceIndex = new int[10];
		levelCount = 0;
		numVertices = 0;
		numSegments = 0;
		numRanges = 0;
		numQuads = 0;
		numBlobs = 0;
		addedResourceNames = new String[10];
		resourceFlags = new int[10];
		totalImageSlots = 0;
		addedResourceCount = 0;
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
				synchronized (this) {
					System.gc();
					try {
						Thread.sleep(0L);
					} catch (Exception exception) {
					}
				}
			}

		}
		images = null;
		imageBytes = (byte[][]) null;
		spriteImage = null;
		spriteSrcY = null;
		imageLoaded = null;
		imageData = (byte[][]) null;
		segmentFlags = null;
		segmentEnd = null;
		segmentStart = null;
		rangeExtra = null;
		rangePacked = null;
		quadData = null;
		spriteW = null;
		spriteH = null;
		spriteOffX = null;
		spriteOffY = null;
		levelEntryCounts = new int[10];
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Reads only the 32-byte header of each resource in resourceNames: the table length at bytes
	 * 0-1 and the counts at bytes 6, 8, 10, 12 and 20, all big-endian. Must run before any
	 * addLevelEntry.
	 */
	private void loadCarInfo() {
		for (int i = 0; i < resourceNames.length; i++) {
			openResource(resourceNames[i], 0);
			byte[] hdr = new byte[32];
			readResourceBytes(hdr, 0, hdr.length);
			closeResource();
			resourceSizes[i] = ((hdr[0] & 0xff) << 8 | hdr[1] & 0xff) & 0xffff;
			resVertCount[i] = (short) ((hdr[6] & 0xff) << 8 | hdr[7] & 0xff);
			resSegCount[i] = (short) ((hdr[8] & 0xff) << 8 | hdr[9] & 0xff);
			resRangeCount[i] = (short) ((hdr[10] & 0xff) << 8 | hdr[11] & 0xff);
			resQuadCount[i] = (short) ((hdr[12] & 0xff) << 8 | hdr[13] & 0xff);
			resBlobCount[i] = (short) ((hdr[20] & 0xff) << 8 | hdr[21] & 0xff);
		}

	}

	/**
	 * Adds a resource's counts to the running totals and returns a handle: first sprite index in
	 * bits 16-31, entry number in bits 12-15, first segment in bits 0-11. Example: with 40 sprites
	 * and 5 segments already added, entry 2 gets the handle 0x00282005. The name must appear in
	 * resourceNames.
	 */
	private int addLevelEntry(String resourceName) {
		int handle = (numVertices << 16 & 0xffff0000)
				| (numSegments << 0 & 0xfff) | (levelCount << 12 & 0xf000);

		int i;
		for (i = 0; i < resourceNames.length
				&& resourceNames[i].compareTo(resourceName) != 0; i++)
			;
		numVertices += resVertCount[i];
		numSegments += resSegCount[i];
		numRanges += resRangeCount[i];
		numQuads += resQuadCount[i];
		numBlobs += resBlobCount[i];
		levelEntryCounts[levelCount] = resVertCount[i];
		levelResourceIndex[levelCount] = i;
		levelCount++;
		return handle;
	}

	/**
	 * Second load step, run after all addLevelEntry calls. It sizes the arrays from the totals,
	 * then for each entry reads the table part into data and reads the image blobs that follow it
	 * on the same stream.
	 */
	private void loadTrackData() {
		int segmentIdx = 0;
		int rangeIdx = 0;
		short vertexIdx = 0;
		short blobIdx = 0;
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
		segmentFlags = new int[numSegments];
		segmentEnd = new short[numSegments];
		segmentStart = new short[numSegments];
		rangePacked = new short[numRanges];
		rangeExtra = new short[numRanges];
		quadData = new short[4 * numQuads];
		quadDataPos = 0;
		spriteW = new short[numVertices];
		spriteH = new short[numVertices];
		spriteOffX = new short[numVertices];
		spriteOffY = new short[numVertices];
		spriteImage = new short[numVertices];
		spriteSrcY = new short[numVertices];
		imageData = new byte[numBlobs][];
		imageLoaded = new boolean[numBlobs];
		for (int levelLoop = 0; levelLoop < levelCount; levelLoop++) {
			openResource(resourceNames[levelResourceIndex[levelLoop]], 0);
			byte[] data = new byte[resourceSizes[levelResourceIndex[levelLoop]]];
			readResourceBytes(data, 0, data.length);
			// header: counts at bytes 6, 8 and 20, entries start at byte 22
			int pos = 2;
			pos++;
			pos++;
			pos++;
			pos++;
			pos++;
			int vertexCount = (data[6] & 0xff) << 8;
			pos++;
			vertexCount |= data[7] & 0xff;
			pos++;
			int segmentCount = (data[8] & 0xff) << 8;
			pos++;
			segmentCount |= data[9] & 0xff;
			pos++;
			pos++;
			pos++;
			pos++;
			pos++;
			pos++;
			pos++;
			pos++;
			pos++;
			pos++;
			pos++;
			int blobCount = (data[20] & 0xff) << 8;
			pos++;
			blobCount |= data[21] & 0xff;
			int vertexIdxStart = vertexIdx;
			for (int vertexLoop = 0; vertexLoop < vertexCount; vertexLoop++) {
				int vertexFlags = (data[pos++] & 0xff) << 8 | data[pos++]
						& 0xff;
				// Bit 14 marks a sprite that repeats an earlier sprite of the same entry. The low
				// bits are that sprite's index counted from the entry's first sprite, and no
				// further bytes follow.
				if ((vertexFlags & 0x4000) == 16384) {
					vertexFlags &= -16385;
					short vertexCopyIdx = (short) (vertexFlags + vertexIdxStart);
					spriteW[vertexIdx] = spriteW[vertexCopyIdx];
					spriteH[vertexIdx] = spriteH[vertexCopyIdx];
					spriteOffX[vertexIdx] = spriteOffX[vertexCopyIdx];
					spriteOffY[vertexIdx] = spriteOffY[vertexCopyIdx];
					spriteImage[vertexIdx] = spriteImage[vertexCopyIdx];
					spriteSrcY[vertexIdx] = spriteSrcY[vertexCopyIdx];
				} else {
					// A new sprite: its source row, width and height (one byte each, packed in one
					// word), its x and y offsets, and an image number counted from the entry's
					// first blob.
					spriteSrcY[vertexIdx] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
					int wh = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff);
					spriteW[vertexIdx] = (short) ((wh & 65280) >> 8);
					spriteH[vertexIdx] = (short) (wh & 255);
					spriteOffX[vertexIdx] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
					spriteOffY[vertexIdx] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
					spriteImage[vertexIdx] = (short) (vertexFlags + blobIdx);
				}
				vertexIdx++;
				synchronized (this) {
					System.gc();
					try {
						Thread.sleep(0L);
					} catch (Exception exception) {
					}
				}
			}

			// Each segment word has the range count in the high byte and a flag in the low nibble;
			// the ranges follow right after it.
			for (int segLoop = 0; segLoop < segmentCount; segLoop++) {
				int segVal = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
				int numRanges = (segVal & 65280) >> 8;
				int segFlags = segVal & 0xf;
				segmentFlags[segmentIdx] = 0;
				if (segFlags == 1)
					segmentFlags[segmentIdx] |= 1;
				segmentStart[segmentIdx] = (short) (rangeIdx & 0xffff);
				segmentEnd[segmentIdx] = (short) (segmentStart[segmentIdx]
						+ numRanges - 1 & 0xffff);
				for (int rangeLoop = 0; rangeLoop < numRanges; rangeLoop++) {
					// Each range word has the quad count in the top nibble (at most 15) and extra
					// bits in the low nibble, followed by 6 bytes per quad.
					int range = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
					int numQuads = (range & 0xf000) >> 12;
					rangeExtra[rangeIdx] = (short) ((range & 0xf) << 8);
					rangePacked[rangeIdx] = (short) ((numQuads & 0xf) << 12 | (quadDataPos & 0xfff));
					for (int quadLoop = 0; quadLoop < numQuads; quadLoop++) {
						quadData[quadDataPos + 0] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
						quadData[quadDataPos + 1] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
						int vertexRef = (data[pos++] & 0xff) << 8 | data[pos++]
								& 0xff;
						// The sprite reference counts from the entry's first sprite. Its top two
						// bits are kept separately in slot 3.
						quadData[quadDataPos + 2] = (short) ((vertexRef & 0x3fff) + vertexIdxStart);
						quadData[quadDataPos + 3] = (short) ((vertexRef & 0xc000) >> 14);
						quadDataPos += 4;
					}

					rangeIdx++;
					synchronized (this) {
						System.gc();
						try {
							Thread.sleep(0L);
						} catch (Exception exception) {
						}
					}
				}

				segmentIdx++;
				synchronized (this) {
					System.gc();
					try {
						Thread.sleep(0L);
					} catch (Exception exception) {
					}
				}
			}

			// Blobs follow the table part on the stream, each as a short length and then the
			// bytes. They are decoded later by loadTrackImages, after linkPiece has had the chance
			// to patch them.
			for (int blob = 0; blob < blobCount; blob++) {
				short size = readResourceShort();
				imageData[blobIdx] = new byte[size];
				readResourceBytes(imageData[blobIdx], 0, size);
				imageLoaded[blobIdx] = false;
				blobIdx++;
				synchronized (this) {
					System.gc();
					try {
						Thread.sleep(0L);
					} catch (Exception exception) {
					}
				}
			}

			closeResource();
			synchronized (this) {
				System.gc();
				try {
					Thread.sleep(0L);
				} catch (Exception exception) {
				}
			}
		}

	}

	/**
	 * Reserves 18 palette slots for a resource read from byte offset value and returns the first
	 * slot: the first call returns 0, the second 18.
	 */
	private int addImageResource(String name, int value) {
		int imageSlot = totalImageSlots;
		totalImageSlots += 18;
		addedResourceNames[addedResourceCount] = name;
		resourceFlags[addedResourceCount] = value;
		addedResourceCount++;
		return imageSlot;
	}

	/**
	 * Reads each added resource from its offset: a short count (at most 18), then for each entry a
	 * short length and the bytes, stored in that resource's 18 slots.
	 */
	private void loadTrackPieces() {
		int indexOffset = 0;
		imageBytes = new byte[totalImageSlots][];
		for (int i = 0; i < addedResourceCount; i++) {
			openResource(addedResourceNames[i], resourceFlags[i]);
			short imageCount = readResourceShort();
			for (int imageLoop = 0; imageLoop < imageCount; imageLoop++) {
				short imageSize = readResourceShort();
				imageBytes[imageLoop + indexOffset] = new byte[imageSize];
				readResourceFully(imageBytes[indexOffset + imageLoop]);
			}

			indexOffset += 18;
			closeResource();
		}

	}

	/**
	 * Patches every sprite of the entry named by handle with imageBytes slot a + b. Example:
	 * setupRaceScene passes roadSpriteOffset 18 and 3, which gives slot 21. This needs imageData
	 * from loadTrackData and imageBytes from loadTrackPieces, and must run before loadTrackImages
	 * decodes them.
	 */
	private void linkSegment(int handle, int a, int b) {
		b += a;
		int levelIndex = (handle & 0xf000) >> 12;
		int offset = (handle & 0xffff0000) >> 16;
		int count = levelEntryCounts[levelIndex];
		for (int i = count; --i >= 0;)
			linkPiece(offset + i, b);
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}

	}

	/**
	 * Only the first patch of a blob takes effect; imageLoaded makes later sprites that share the
	 * blob skip it.
	 */
	private void linkPiece(int index, int srcOffset) {
		int slot = spriteImage[index];
		if (!imageLoaded[slot]) {
			// palette chunk is patched in after the 33-byte PNG header
			for (int j = 0; j < imageBytes[srcOffset].length; j++)
				imageData[slot][33 + j] = imageBytes[srcOffset][j];

			imageLoaded[slot] = true;
			synchronized (this) {
				System.gc();
				try {
					Thread.sleep(0L);
				} catch (Exception exception) {
				}
			}

		}
	}

	/**
	 * Draws the quads of one range at (x, y). Flag 0x40000 mirrors the group: each quad is drawn
	 * with transform 2 (mirror) and its x is reflected. With xPos 10, width 20 and offset 0, the
	 * quad moves to -30, so it spans -30..-10 instead of 10..30.
	 */
	final void drawSpriteSet(Graphics g, int x, int y, int setIndex,
			int flags, byte[] out) {
		int packed = rangePacked[setIndex];
		int pos = 0;
		int numSprites = 0;
		pos = packed & 0xfff;
		numSprites = (packed & 0xf000) >> 12;
		int xFlag = 0;
		boolean applyXFlag = false;
		if ((flags & 0x40000) != 0) {
			xFlag = 2;
			applyXFlag = true;
		}
		for (; numSprites > 0; numSprites--) {
			int setDataOffset = quadData[pos + 2];
			int xPos = quadData[pos + 0];
			int yPos = quadData[pos + 1];
			if (applyXFlag)
				xPos = -xPos + (-spriteW[setDataOffset]
						- spriteOffX[setDataOffset] - spriteOffX[setDataOffset]);
			drawSpriteAt(g, x + xPos, y + yPos, setDataOffset, xFlag);
			pos += 4;
		}

	}

	/**
	 * The width is the high half of layoutText's result. Passing no Graphics means nothing is
	 * drawn.
	 */
	private int measureText(String text, int font, int subFont, int size) {
		return layoutText(null, text, 0, 0, font, subFont, size, null) >> 16;
	}

	/**
	 * Walks the text, drawing sprite glyphs or only measuring them. Returns the right-most x in
	 * the high 16 bits and the lowest glyph bottom in the low 16 bits. The glyph sprite is size +
	 * the high half of subFont + (c - 32), plus 128 after an odd number of '\b'. Empty text
	 * returns 0, and text of spaces only returns -1.
	 */
	private int layoutText(Graphics g, String text, int x, int y, int font,
			int subFont, int size, byte[] out) {
		int width = -1;
		short height = -1;
		if (text.length() == 0)
			return 0;
		int curXPos = 0;
		int gap = 0;
		int charsInWord = 1;
		int lineFeed = 0;
		int faceLevel = 0;
		boolean wordWrapped = false;
		// A style with bit 15 set and bit 31 clear is a fixed cell width: every glyph advances by
		// it and is centred in it. Otherwise font is extra spacing added after each glyph.
		if ((font & 0x80008000) == 32768)
			font = faceLevel = font & ~0x8000;
		int baseFaceOfs = size + ((subFont & 0xffff0000) >> 16);
		int firstX = x;
		int length = text.length();
		int whichFrameSet = 0;
		int i = 0;
		do {
			char c;
			switch (c = text.charAt(i)) {
			case 8: // '\b'
				whichFrameSet ^= 0x80;
				break;
			// '\t' and '\n' start a new line at the next glyph. After '\t' the line gap is a fixed
			// 6 + 1; after '\n' it is that glyph's height plus 1. '\r' makes the current x the
			// left edge for later lines.
			case 9: // '\t'
				lineFeed = 1;
				charsInWord = 1;
				wordWrapped = true;
				break;
			case 10: // '\n'
				lineFeed = 1;
				charsInWord = 1;
				wordWrapped = false;
				break;
			case 13: // '\r'
				firstX = x;
				charsInWord = 1;
				break;

			default:
				int charSpr = baseFaceOfs + (c - 32) + whichFrameSet;
				if (c != ' ' && charsInWord != 0) {
					if (wordWrapped)
						gap = 6;
					else
						gap = spriteH[charSpr];
					wordWrapped = false;
					gap++;
					charsInWord = 0;
				}
				if (lineFeed != 0) {
					y += gap;
					x = firstX;
					lineFeed = 0;
				}
				if (c != ' ') {
					int drawX = x;
					if (faceLevel != 0) {
						int excessPadding = faceLevel
								- ((spriteW[charSpr] + spriteOffX[charSpr]));
						drawX += excessPadding >> 1;
					}
					if (g != null)
						drawSpriteAt(g, drawX, y, charSpr, 0);
					if (faceLevel != 0)
						x += faceLevel;
					else
						x += spriteW[charSpr] + spriteOffX[charSpr];
					short spriteEndY = (short) (spriteH[charSpr] + (y + spriteOffY[charSpr]));
					if (x > width)
						width = x;
					if (spriteEndY > height)
						height = spriteEndY;
					if (faceLevel == 0)
						x += font;
					break;
				}
				if (faceLevel != 0) {
					x += faceLevel;
					break;
				}
				// A space advances 4 pixels, or one cell in fixed-width mode.
				x += 4;
				break;
			}
		} while (++i < length);

		return width << 16 | height & 0xffff;
	}

	/**
	 * Last load step: decodes each blob into an Image and drops the blob bytes and the palette
	 * slots, so linking must happen before this call.
	 */
	private void loadTrackImages() {
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
		images = new Image[imageData.length];
		for (int i = 0; i < imageData.length; i++) {
			images[i] = Image
					.createImage(imageData[i], 0, imageData[i].length);
			imageData[i] = null;
			synchronized (this) {
				System.gc();
				try {
					Thread.sleep(0L);
				} catch (Exception exception) {
				}
			}
		}

		if (imageBytes != null) {
			for (int i = 0; i < imageBytes.length; i++)
				imageBytes[i] = null;

			imageBytes = (byte[][]) null;
		}
		imageData = (byte[][]) null;
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Draws sprite spriteIndex with its offset applied. The sprite is skipped when it lies fully
	 * off the 176x204 screen or outside the software clip. The Graphics clip is left set to the
	 * sprite's visible rectangle, so callers reset it before filling or drawing anything else.
	 */
	final void drawSpriteAt(Graphics g, int x, int y, int spriteIndex,
			int flags) {
		x += spriteOffX[spriteIndex];
		y += spriteOffY[spriteIndex];
		if (x >= 176 || y >= 204 || x + spriteW[spriteIndex] <= 0
				|| y + spriteH[spriteIndex] <= 0)
			return;
		int xPos = x;
		int width = spriteW[spriteIndex];
		if (xPos < clipX) {
			width -= clipX - xPos;
			xPos = clipX;
		}
		if (xPos + width > clipX + clipW)
			width -= xPos + width - (clipX + clipW);
		int yPos = y;
		int height = spriteH[spriteIndex];
		if (yPos < clipY) {
			height -= clipY - yPos;
			yPos = clipY;
		}
		if (yPos + height > clipY + clipH)
			height -= yPos + height - (clipY + clipH);
		if (width <= 0 || height <= 0)
			return;
		g.setClip(xPos, yPos, width, height);
		// Without a transform, the whole sheet is drawn moved up by spriteSrcY and the clip cuts
		// the sprite out. For srcY 40 and height 16 at y 100, the sheet goes to y 60 and rows
		// 40-55 show. A transform needs drawRegion instead.
		if (flags == 0)
			g.drawImage(images[spriteImage[spriteIndex]], x, y
					- spriteSrcY[spriteIndex], 0);
		else
			g
					.drawRegion(images[spriteImage[spriteIndex]], 0,
							spriteSrcY[spriteIndex], spriteW[spriteIndex],
							spriteH[spriteIndex], flags, x, y, 0);
	}

	private void setClipRect(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipW = width;
		clipH = height;
	}

	/**
	 * Table 0 holds the menu layouts and table 1 the scripts. stepLoad does its work while
	 * loadStep is 4, then this loop counts loadStep down to 0.
	 */
	private void loadMenuTables() {
		menuLayouts = readIntArray(0);
		menuItems = readIntArray(1);
		loadStep = 4;
		while (loadStep != 0)
			stepLoad();
	}

	/**
	 * Builds the menu system. It loads sprite resource "/13" with palette data from "/20" at
	 * offset 256, allocates the item arrays, loads the splash image and menu tables, and opens the
	 * first menu. Resources load in the order addLevelEntry, addImageResource, loadTrackPieces,
	 * loadTrackData, loadTrackImages.
	 */
	private void initRace() {
		dirtyFlags = 0;
		menuActive = false;
		menuInit = false;
		collectGarbage();
		clearLevelData();
		trackBase = addLevelEntry(new String("/13"));
		addImageResource(new String("/20"), 256);
		loadTrackPieces();
		loadTrackData();
		loadTrackImages();
		setArrows(trackBase, trackBase, 2, ((trackBase & 0xffff0000) >> 16) + 0);
		menuTextX = new short[50];
		menuItemY = new short[50];
		menuItemFlags = new short[50];
		menuItemAction = new short[50];
		menuTexts = new String[50];
		menuTextRows = 0;
		menuItemCount = 0;
		menuStack = new int[30];
		// Done only on the first build: savedCursor is allocated and the midlet's link calls run,
		// so later rebuilds keep the saved cursors.
		if (!gameLoaded) {
			savedCursor = new int[20];
			instance.saveData[117] = (byte) instance.midlet.detectLinkMode();
			instance.midlet.loadLinks();
		}
		splashImage = loadImage(new String("/16"));
		loadMenuTables();
		gameLoaded = true;
		collectGarbage();
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
		pendingMenu = -2147483648;
		stackDepth = 0;
		// Without a chosen language, the root menu is pushed and menu 0x80000006 is opened, so
		// backing out of that menu returns to the root.
		if (saveData[7] == 0) {
			pushStack(-2147483648);
			pendingMenu = -2147483642;
		}
		// Mode 0 clears the stack. Mode -1 matches none of openMenu's stack modes, so the pushed
		// root stays.
		if (pendingMenu == -2147483648)
			openMenu(-2147483648, 0);
		else
			openMenu(pendingMenu, -1);
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Frees the menu system's images, arrays and sprites when the menus are left.
	 */
	private void leaveRace() {
		menuActive = false;
		splashImage = null;
		menuImage = null;
		pauseGame();
		clearMenuItems();
		menuItemAction = null;
		menuItemFlags = null;
		menuItemY = null;
		menuTextX = null;
		menuTexts = null;
		menuStack = null;
		menuLayouts = null;
		menuItems = null;
		collectGarbage();
		clearLevelData();
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Runs one frame of the menus. Returns 0 to stay, 1 to quit the application and 3 to start the
	 * game loop. Nothing happens until introDone, and the first active frame only clears the keys.
	 * Menu flag bits: 0x100 start game, 2 scrolling text, 4 left/right picker, 1 wrapping list, 8
	 * cursor kept on the last two items, 0x4000 confirm, 0x8000 back.
	 */
	private byte updateRaceState() {
		if (!introDone)
			return 0;
		menuActive = true;
		if (!menuInit) {
			menuInit = true;
			instance.keysPressed = 0;
			instance.keysDown = 0;
			if (stackDepth == 0 || stackDepth != 0
					&& pendingMenu == -2147483642) {
				setNextState(1);
				pendingMenu = -2147483648;
			}
			return 0;
		}
		// Session bytes 113-115, written by the scripts, choose the mode, and gameMode 2 resumes
		// from saveData[9]. Screen 11 with action 2 then builds the race. setIntroDelay makes
		// updateRaceState wait until 3 seconds have passed the next time it runs.
		if ((menuFlags & 0x100) != 0) {
			setIntroDelay(3000);
			gameMode = saveData[113];
			subMode = saveData[114];
			bonusFlag = saveData[115];
			if (gameMode == 2)
				savedLevel = saveData[9];
			screenState = 11;
			pendingScreen = 0;
			pendingAction = 2;
			return 3;
		}
		if ((menuFlags & 2) != 0) {
			// Text pages scroll between 0 and minus the number of hidden rows: 20 rows with 11
			// visible let menuScroll go down to -9.
			if ((instance.keysDown & 2) != 0
					&& menuScroll > -(menuTextRows - 165
							/ (fontHeight() * 256 >> 8))) {
				menuScroll--;
				dirtyFlags |= 0xffff;
			}
			if ((instance.keysDown & 1) != 0
					&& menuScroll < 0) {
				menuScroll++;
				dirtyFlags |= 0xffff;
			}
		}
		if ((menuFlags & 4) != 0) {
			if ((instance.keysDown & 8) != 0
					&& menuSelected < menuMax) {
				menuSelected++;
				dirtyFlags |= 0xffff;
				if (menuKind == 0)
					buildTrackMenu();
				if (menuKind == 1) {
					savedLevel = (byte) (menuSelected & 0x7f);
					buildRecordMenu();
				}
			}
			if ((instance.keysDown & 4) != 0
					&& menuSelected > 0) {
				menuSelected--;
				dirtyFlags |= 0xffff;
				if (menuKind == 0)
					buildTrackMenu();
				if (menuKind == 1) {
					savedLevel = (byte) (menuSelected & 0x7f);
					buildRecordMenu();
				}
			}
		}
		if ((menuFlags & 1) != 0) {
			if ((instance.keysDown & 2) != 0) {
				setItemSelected(0, menuCursor);
				menuCursor++;
				if (menuCursor >= menuItemCount)
					menuCursor = 0;
				setItemSelected(1, menuCursor);
			}
			if ((instance.keysDown & 1) != 0) {
				setItemSelected(0, menuCursor);
				menuCursor--;
				if (menuCursor < 0)
					menuCursor = menuItemCount - 1;
				setItemSelected(1, menuCursor);
			}
		}
		// The cursor stays on the last two items: moving down from the last goes to the
		// second-to-last, and moving up from the second-to-last goes to the last.
		if ((menuFlags & 8) != 0) {
			if ((instance.keysDown & 2) != 0) {
				setItemSelected(0, menuCursor);
				menuCursor++;
				if (menuCursor >= menuItemCount)
					menuCursor = menuItemCount - 2;
				setItemSelected(1, menuCursor);
			}
			if ((instance.keysDown & 1) != 0) {
				setItemSelected(0, menuCursor);
				menuCursor--;
				if (menuCursor < menuItemCount - 2)
					menuCursor = menuItemCount - 1;
				setItemSelected(1, menuCursor);
			}
		}
		if ((menuFlags & 0x4000) != 0
				&& (instance.keysDown & 0x10000030) != 0) {
			// saveData[118] is a result register that the script may set. It is cleared first so a
			// stale value does not act again.
			saveData[118] = 0;
			// The cursor is kept before the script runs, because the script can rebuild the menu
			// and reset the cursor.
			int i = menuCursor;
			runScript(menuItemAction[menuCursor], menuItems);
			switch (saveData[118]) {
			// Results 5 and 6 store or clear the chosen link and then quit the application.
			case 5: // '\005'
				if (menuSelected < 4)
					CTmidlet.selectedLink = CTmidlet.links[menuSelected];
				return 1;

			case 6: // '\006'
				CTmidlet.selectedLink = null;
				return 1;

			// Result 2 takes the cursor position as the language, saves it, reloads the texts, and
			// reopens the same menu so its labels change.
			case 2: // '\002'
				instance.saveData[6] = (byte) (i & 0xf);
				saveData[7] = 1;
				writeRecordStore("S", saveData, 113);
				loadTextTable(instance.saveData[6]);
				openMenu(menuReturnId, -1);
				return 0;
			}
		}

		// Back opens menu 0x8000000B while no language is chosen or when nothing is stacked;
		// otherwise it returns to the stacked menu.
		if ((menuFlags & 0x8000) != 0
				&& (instance.keysDown & 0x20000000) != 0) {
			if (saveData[7] == 0)
				openMenu(-2147483637, 1);
			else if (stackDepth != 0)
				openMenu(0, 2);
			else
				openMenu(-2147483637, 1);
		}
		return 0;
	}

	private void pushStack(int id) {
		menuStack[stackDepth++] = id;
	}

	/**
	 * Opens menuId. Mode 0 clears the stack. Mode 1 pushes the current menu and saves its cursor.
	 * Mode 2 saves the cursor and opens the menu popped from the stack, ignoring menuId. The id
	 * must exist in menuLayouts.
	 */
	private void openMenu(int menuId, int mode) {
		clearMenuItems();
		if (mode == 0) {
			stackDepth = 0;
		} else if (mode == 1) {
			savedCursor[menuCursorBase] = menuCursor;
			menuStack[stackDepth++] = menuCursorBase | 0x80000000;
		} else if (mode == 2) {
			savedCursor[menuCursorBase] = menuCursor;
			menuId = menuStack[--stackDepth];
		}
		int offs = 0;
		for (; offs < menuLayouts.length && menuLayouts[offs++] != menuId;)
			;
		// Flags word: the low 16 bits are menuFlags, and bits 16-19 and 20-23 are mode-specific
		// values read below.
		int flags = menuLayouts[offs++];
		menuFlags = (flags & 0xffff) >> 0;
		if ((menuFlags & 0x800) != 0)
			setFont(null, 64, Integer.MIN_VALUE, -2147483626, 0xffffff, 0);
		else
			setFont(null, 64, Integer.MIN_VALUE, -2147483635, 0xffffff, 0);
		// Item word: the low 10 bits are the script id run on confirm, and addMenuItem decodes the
		// rest.
		for (int n; (n = menuLayouts[offs++]) != -1;) {
			menuItemAction[menuItemCount] = (short) (n & 0x3ff);
			menuItemFlags[menuItemCount] = 0;
			addMenuItem(menuItemCount, n);
			menuItemCount++;
		}

		menuCursorBase = menuId & 0x7fffffff;
		menuReturnId = menuId;
		menuScroll = 0;
		menuCursor = 0;
		// Lists are centred vertically in the 165-pixel area that starts at y 26, with items 9/8
		// of a line apart: 5 items 18 pixels apart start at (165 - 90) / 2 + 26 = 63.
		if ((menuFlags & 9) != 0) {
			menuScroll = (165 - (fontHeight() * 288 >> 8) * menuItemCount) / 2
					+ 26;
			for (int i = 0; i < menuItemCount; i++)
				menuItemY[i] = (short) ((fontHeight() * 288 >> 8) * i);

			// Cursor source: 15 restores the saved cursor, 14 reads saveData at the index in bits
			// 20-23, and any other value is the starting index.
			int cursorTmp = (flags & 0xf0000) >> 16;
			if ((menuFlags & 1) != 0)
				if (cursorTmp == 15)
					menuCursor = savedCursor[menuCursorBase];
				else if (cursorTmp == 14)
					menuCursor = saveData[(flags & 0xf00000) >> 20];
				else
					menuCursor = (flags & 0xf0000) >> 16;
			if ((menuFlags & 8) != 0)
				menuCursor = menuItemCount - 2;
			setItemSelected(1, menuCursor);
		}
		// A text page shorter than the window is moved down by about 0.44 of the spare rows: 10
		// visible rows with 4 used give (6 * 112) >> 8 = 2.
		if ((menuFlags & 2) != 0)
			if (menuTextRows < 165 / (fontHeight() * 256 >> 8))
				menuScroll = (165 / (fontHeight() * 256 >> 8) - menuTextRows)
						* 112 >> 8;
		menuImage = null;
		// Pickers: bits 16-19 give the number of choices and bits 20-23 the kind. When the menu is
		// pushed, the choice restarts at 0, or at savedLevel for kind 1.
		if ((menuFlags & 4) != 0) {
			menuMax = ((flags & 0xf0000) >> 16) - 1;
			menuKind = (flags & 0xf00000) >> 20;
			if (mode == 1)
				if (menuKind == 1) {
					menuSelected = savedLevel;
				} else
					menuSelected = 0;
			if (menuKind == 0)
				buildTrackMenu();
			if (menuKind == 1) {
				// If the last level is locked, the record picker offers one choice fewer.
				if (levelUnlocked[levelUnlocked.length - 1] == 0)
					menuMax--;
				buildRecordMenu();
			}
		}
		dirtyFlags |= 0xffff;
	}

	private void clearMenuItems() {
		while (menuItemCount > 0) {
			menuItemCount--;
			menuItemAction[menuItemCount] = 0;
			menuItemFlags[menuItemCount] = 0;
			menuTexts[menuItemCount] = null;
		}
		menuTextRows = 0;
	}

	/**
	 * Picker kind 0. It shows the image for the choice and an item from text 60 + choice. In link
	 * mode 2 with a link for the choice, confirm is enabled and a second item is added. Items are
	 * spaced evenly between the image and y 191, and the cursor item runs script 2.
	 */
	private void buildTrackMenu() {
		clearMenuItems();
		menuImage = null;
		if (menuSelected < levelImageNames[menuKind].length)
			menuImage = loadImage(levelImageNames[menuKind][menuSelected]);
		menuImageY = 44;
		menuFlags &= -16385;
		if (instance.saveData[117] == 2
				&& menuSelected < 4
				&& CTmidlet.links[menuSelected] != null)
			menuFlags |= 0x4000;
		// Addition binds before the shift, so choice 2 gives 62 << 10 and addMenuItem reads text
		// 62.
		addMenuItem(menuItemCount, 60 + menuSelected << 10);
		menuItemCount++;
		if ((menuFlags & 0x4000) != 0) {
			int r = 0;
			if (menuSelected == levelImageNames[menuKind].length)
				r++;
			addMenuItem(menuItemCount, 64 + r << 10);
			menuItemCount++;
		}
		int top = 4;
		// With an image 60 pixels high, top = 44 + 30 = 74. Two items get sep = (191 - 74) / 3 =
		// 39 and sit at y 113 and 152.
		if (menuImage != null)
			top = 44 + (menuImage.getHeight() >> 1);
		int sep = (191 - top) / (menuItemCount + 1);
		for (int i = 0; i < menuItemCount; i++)
			menuItemY[i] = (short) (top + sep * (i + 1));

		menuCursor = 0;
		menuItemAction[menuCursor] = 2;
	}

	/**
	 * Picker kind 1. It shows the level image, a title (text 18, from 0x4800 >> 10), the level
	 * name from text 76 + choice and, if the level is unlocked, its best time for the current lap
	 * setting. A locked level shows text 13 and cannot be confirmed.
	 */
	private void buildRecordMenu() {
		clearMenuItems();
		menuImage = null;
		if (menuSelected < levelImageNames[menuKind].length) {
			menuImage = loadImage(levelImageNames[menuKind][menuSelected]);
		}
		menuImageY = 75;
		addMenuItem(menuItemCount, 0x4800);
		menuItemY[menuItemCount] = 20;
		menuItemCount++;
		addMenuItem(menuItemCount, 76 + menuSelected << 10);
		menuItemY[menuItemCount] = 132;
		menuItemCount++;
		if (levelUnlocked[menuSelected] == 0) {
			menuFlags &= -16385;
			menuTexts[menuItemCount] = getText(13);
		} else {
			menuFlags |= 0x4000;
			int time = bestTimes[(instance.saveData[8] >> 1) - 1][menuSelected];
			// Minutes, seconds padded to two digits, then tenths: 83400 ms gives 1'23''4.
			menuTexts[menuItemCount] = Integer.toString(time / 60000) + "'"
					+ (time % 60000 < 10000 ? "0" : "")
					+ Integer.toString(time % 60000 / 1000) + "''"
					+ Integer.toString(time % 1000 / 100);
		}
		menuTextX[menuItemCount] = (short) measureMenuText(menuTexts[menuItemCount]);
		menuItemY[menuItemCount] = 163;
		menuItemCount++;
		menuCursor = 0;
		menuItemAction[menuCursor] = 24;
	}

	/**
	 * Item word: bits 10-18 are the text index, bits 19-25 a saveData index, bits 26-28 the type.
	 * Type 1 hides the item when saveData[113 + index] is 0 by undoing the caller's count
	 * increment. Text pages wrap the text into one item per line. Lists append the option text
	 * (type 2, text 50 + value) or the number (type 3).
	 */
	private void addMenuItem(int index, int flags) {
		int offset = (flags & 0x7fc00) >> 10;
		int tap = (flags & 0x3f80000) >> 19;
		if ((flags & 0x1c000000) == 0x4000000)
			if (saveData[113 + tap] == 0) {
				menuItemCount--;
				return;
			}
		if ((menuFlags & 0xe) != 0) {
			int pixels = 168;
			if ((menuFlags & 0x10) != 0)
				pixels = 172;
			String baseStr = getText(offset);
			// Text 56 is filled through formatText with fixed strings and the application property
			// Support.
			if (offset == 56)
				baseStr = formatText(baseStr, new Object[] {
						"SpeedGP 2007",
						"1.0.0",
						"EXAMPLE STUDIO",
						((MIDlet) instance.midlet)
								.getAppProperty("Support") });
			// Each wrapped line becomes an item placed one line below the previous one, under a
			// top margin that centres whole lines in the 165-pixel area. With 15-pixel lines, 11
			// lines fill it exactly, so row 0 sits at 26 + 0 + 15 = 41 and row 2 at 71.
			String result[] = wrapText(baseStr, pixels, 2);
			for (int i = 0; i < result.length; i++) {
				menuTexts[menuItemCount] = result[i];
				menuTextX[menuItemCount] = (short) measureMenuText(menuTexts[menuItemCount]);
				menuItemY[menuItemCount] = (short) ((26 + (165 - ((165 / (fontHeight() * 256 >> 8)) * (fontHeight() * 256 >> 8))) / 2 + (fontHeight() * 256 >> 8)) + (fontHeight() * 256 >> 8)
						* menuTextRows);
				menuItemCount++;
				menuTextRows++;
			}
			// Undoes one increment, because the caller adds one after this returns.
			menuItemCount--;
		}
		if ((menuFlags & 1) != 0) {
			switch (flags & 0x1c000000) {
			case 134217728:
				menuTexts[index] = getText(offset) + "  "
						+ getText(50 + saveData[tap]);
				break;
			case 201326592:
				menuTexts[index] = getText(offset) + "  "
						+ Integer.toString(saveData[tap]);
				break;
			default: // '\0'
				menuTexts[index] = getText(offset);
				break;
			}
			menuTextX[index] = (short) measureMenuText(menuTexts[index]);
		}
		dirtyFlags |= 0xffff;
	}

	/**
	 * Returns the x for the text: centred ((176 - w) >> 1, by operator precedence), left-aligned
	 * at 4, or right-aligned to 172.
	 */
	private int measureMenuText(String text) {
		if ((menuFlags & 0x10) != 0)
			return 176 - stringWidth(text) >> 1;
		if ((menuFlags & 0x20) != 0)
			return 4;
		return 172 - stringWidth(text);
	}

	/**
	 * Runs the block for id from the flat list script: it finds the first word equal to id and
	 * executes the operation words up to -1. The top nibble selects the operation; bits 8-15 are a
	 * saveData index, bits 0-7 a value, and bits 0-27 an argument. Returns 0 when a block was
	 * found and -1 when none was.
	 */
	private byte runScript(int id, int script[]) {
		int depth = 0;
		boolean state[] = new boolean[10];
		for (int j = 0; j < 10; j++)
			state[j] = true;

		boolean enabled = true;
		int i = 0;
		while (i < script.length) {
			if (script[i++] != id)
				continue;
			for (; script[i] != -1; i++) {
				int arg = script[i] & 0xfffffff;
				int reg = (script[i] & 0xff00) >> 8;
				byte val = (byte) (script[i] & 0xff);
				// top nibble selects the opcode
				switch (script[i] & 0xf0000000) {
				// 0x1 opens an if that holds while saveData[reg] equals val. 0x2 flips it into its
				// else part when the enclosing block is active. 0x3 closes it. state keeps the
				// outer flag, up to 10 levels deep.
				case 268435456:
					state[depth++] = enabled;
					if (enabled)
						enabled = saveData[reg] == val;
					break;
				case 536870912:
					if (state[depth - 1])
						enabled = !enabled;
					break;
				case 805306368:
					enabled = state[--depth];
					break;
				}
				// Actions when enabled: 0x5 stores val at reg (saving if reg is below 113), 0x6
				// copies saveData[val], 0x7 opens menu reg and pushes the current one, 0xD
				// vibrates 333 ms, 0xC pauses, 0xB calls setNextState(1), 0xA relabels the current
				// item with text arg, 0x9 drops arg stack levels, 0x8 goes back, and 0x4 ends the
				// block. Example: 0x50000805 sets saveData[8] to 5 and saves.
				if (enabled)
					switch (script[i] & 0xf0000000) {
					case 1342177280:
						saveData[reg] = val;
						if (reg < 113)
							writeRecordStore("S", saveData, 113);
						break;

					case 1610612736:
						saveData[reg] = saveData[val];
						break;

					case 1879048192:
						openMenu(0x80000000 | reg, 1);
						break;

					case -805306368:
						setVibration(333);
						break;

					case -1073741824:
						pauseGame();
						break;

					case -1342177280:
						setNextState(1);
						break;

					case -1610612736:
						addMenuItem(menuCursor, arg << 10);
						break;

					case -1879048192:
						stackDepth -= arg;
						if (stackDepth < 0)
							stackDepth = 0;
						break;

					case -2147483648:
						openMenu(0, 2);
						break;

					case 1073741824:
						return 0;
					}
			}

			return 0;
		}
		return -1;
	}

	/**
	 * Bit 0x80 marks the highlighted item. select 0 clears it and 1 sets it, and both request a
	 * full redraw.
	 */
	private void setItemSelected(int select, int index) {
		if (select == 0) {
			menuItemFlags[index] &= -129;
			dirtyFlags |= 0xffff;
			return;
		}
		if (select == 1) {
			menuItemFlags[index] |= 0x80;
			dirtyFlags |= 0xffff;
			return;
		}
	}

	/**
	 * Draws the items of the current menu: for text pages only the rows inside the window, for
	 * lists a bar behind the highlighted item, and for pickers the image centred at menuImageY.
	 */
	private void drawMenuItems(Graphics g) {
		if ((menuFlags & 0x800) != 0)
			setFont(g, 64, Integer.MIN_VALUE, -2147483626, 0xffffff,
					0);
		else
			setFont(g, 64, Integer.MIN_VALUE, -2147483635, 0xffffff,
					0);
		for (int j = 0; j < menuItemCount; j++) {
			if ((menuFlags & 2) != 0) {
				// The window starts 1 pixel above the top margin used by addMenuItem and spans a
				// whole number of lines. Items are placed at menuItemY plus menuScroll rows.
				if (menuItemY[j] + menuScroll * (fontHeight() * 256 >> 8) < (26 + (165 - ((165 / (fontHeight() * 256 >> 8)) * (fontHeight() * 256 >> 8))) / 2 + (fontHeight() * 256 >> 8))
						- 1
						+ (165 / (fontHeight() * 256 >> 8))
						* (fontHeight() * 256 >> 8)
						&& menuItemY[j] + menuScroll * (fontHeight() * 256 >> 8) >= (26 + (165 - ((165 / (fontHeight() * 256 >> 8)) * (fontHeight() * 256 >> 8))) / 2 + (fontHeight() * 256 >> 8))
								- 1)
					drawText(g, menuTexts[j], menuTextX[j], menuItemY[j]
							+ menuScroll * (fontHeight() * 256 >> 8)
							- (fontHeight() * 256 >> 8), 6);
			}
			if ((menuFlags & 0xd) != 0) {
				String text = menuTexts[j];
				short x = menuTextX[j];
				// Two stepped bars, 9/8 of a line high and centred on the item, give the highlight
				// an edge.
				if ((menuItemFlags[j] & 0x80) != 0) {
					g.setClip(0, 0, 176, 204);
					g.setColor(8416000);
					drawBar(g, 2,
							(menuItemY[j] + menuScroll)
									- ((fontHeight() * 288 >> 8) * 128 >> 8),
							172, (fontHeight() * 288 >> 8), 2);
					g.setColor(10103829);
					drawBar(g, 2,
							(menuItemY[j] + menuScroll)
									- ((fontHeight() * 288 >> 8) * 128 >> 8),
							171, (fontHeight() * 288 >> 8) - 1, 2);
				}
				drawText(g, text, x, menuItemY[j] + menuScroll, 6);
			}
		}

		// The picker image is clipped to its own rectangle, and the full-screen clip is restored
		// afterwards.
		if ((menuFlags & 4) != 0 && menuImage != null) {
			g.setClip(176 - menuImage.getWidth() >> 1, menuImageY
					- (menuImage.getHeight() >> 1), menuImage.getWidth(),
					menuImage.getHeight());
			g.drawImage(menuImage, 176 - menuImage.getWidth() >> 1, menuImageY
					- (menuImage.getHeight() >> 1), 0);
			g.setClip(0, 0, 176, 204);
		}
	}

	/**
	 * Draws the menus according to dirtyFlags, clearing each bit once it has been drawn;
	 * forceRepaint redraws everything.
	 */
	private void drawRace(Graphics g) {
		if (!menuActive)
			return;
		if (menuInit) {
			setClipRect(0, 0, 176, 204);
			if (forceRepaint)
				dirtyFlags = 0xffff;
			boolean noItems;
			noItems = stackDepth == 0 || saveData[7] == 0;
			g.setClip(0, 0, 176, 204);
			if ((dirtyFlags & 1) == 1) {
				dirtyFlags &= -2;
				g.setColor(0);
				g.fillRect(0, 0, 176, 204);
				g.drawImage(splashImage, 0, 0, 0);
			}
			if ((dirtyFlags & 4) == 4) {
				dirtyFlags &= -5;
				drawMenuItems(g);
			}
			if ((dirtyFlags & 2) == 2) {
				dirtyFlags &= -3;
				int left = 0;
				int right = 0;
				// Sprites 3 and 4 past the menu entry's first sprite are shown when the text can
				// scroll up or down. Sprites 5 and 6 are shown when there are picker choices on
				// either side.
				if ((menuFlags & 2) != 0) {
					if (menuScroll < 0)
						drawSpriteAt(g, 75, 191,
								((trackBase & 0xffff0000) >> 16) + 0 + 3, 0);
					if (menuScroll > -(menuTextRows - 165 / (fontHeight() * 256 >> 8)))
						drawSpriteAt(g, 88, 191,
								((trackBase & 0xffff0000) >> 16) + 0 + 4, 0);
				}
				if ((menuFlags & 4) != 0) {
					if (menuSelected > 0)
						drawSpriteAt(g, 75, 191,
								((trackBase & 0xffff0000) >> 16) + 0 + 5, 0);
					if (menuSelected < menuMax)
						drawSpriteAt(g, 88, 191,
								((trackBase & 0xffff0000) >> 16) + 0 + 6, 0);
				}
				// Footer states: the left value is 1 when confirm is allowed. The right value is 2
				// when back is allowed, or 3 when the stack is empty or no language is set.
				if ((menuFlags & 0x4000) != 0)
					left = 1;
				if ((menuFlags & 0x8000) != 0) {
					right = 2;
					if (noItems)
						right = 3;
				}
				setArrowIdx(arrowFrames[left], arrowFrames[right]);
				drawArrows(g);
			}
		}
	}

	/**
	 * Fills a bar with cut corners using steps rectangles, each one 2 pixels shorter, 2 pixels
	 * wider and one pixel lower than the previous. For x 2, width 172, height 18 and steps 2, it
	 * fills (3, y, 170, 18) and then (2, y + 1, 172, 16).
	 */
	private static void drawBar(Graphics g, int x, int y, int width,
			int height, int steps) {
		x--;
		width += 2;
		x += steps;
		width -= steps << 1;
		for (int i = 0; i < steps; i++) {
			g.fillRect(x, y, width, height);
			height -= 2;
			width += 2;
			x--;
			y++;
		}

	}

	/**
	 * Hides both footer sprites, and records the handle whose sprites they come from and the frame
	 * offset.
	 */
	private void setArrows(int spriteHandle, int ownerHandle, int mode,
			int frameOffset) {
		leftArrowIdx = -1;
		rightArrowIdx = -1;
		arrowBase = spriteHandle;
		arrowOffset = frameOffset;
	}

	/**
	 * The first argument goes to rightArrowIdx, drawn at x 133; the second goes to leftArrowIdx,
	 * drawn at x 0.
	 */
	private void setArrowIdx(int left, int right) {
		rightArrowIdx = left;
		leftArrowIdx = right;
	}

	/**
	 * Each footer sprite is the first sprite of arrowBase plus arrowOffset plus its index; an
	 * index of -1 draws nothing.
	 */
	private void drawArrows(Graphics g) {
		if (leftArrowIdx >= 0)
			drawSpriteAt(g, 0, 191, ((arrowBase & 0xffff0000) >> 16)
					+ (arrowOffset + leftArrowIdx), 0);
		if (rightArrowIdx >= 0)
			drawSpriteAt(g, 133, 191, ((arrowBase & 0xffff0000) >> 16)
					+ (arrowOffset + rightArrowIdx), 0);
	}

	/**
	 * Draws one race frame: the scrolled track, the cars clipped to the 156x156 view at (10, 38),
	 * a black frame, the flash box, the start lights or finish messages, the HUD, and the pause
	 * box.
	 */
	private void drawRaceScreen(Graphics g) {
		drawTrackView(g);
		setClipRect(10, 38, 156, 156);
		g.setClip(10, 38, 156, 156);
		for (int i = 0; i < RaceControl.carCount; i++) {
			cars[i].draw();
			cars[i].drawOverlay();
		}

		g.setClip(0, 0, 176, 204);
		g.setColor(0);
		g.fillRect(0, 38, 10, 166);
		g.fillRect(166, 38, 10, 166);
		g.fillRect(0, 28, 176, 10);
		g.fillRect(0, 194, 176, 10);
		// The flash box shows the selected sprite over a colour. When flashColor is set, the
		// colour fades from 0xFFE600 at level 1 toward 0xFF0500 at level 10.
		if (RaceControl.finishTimer == 0 && cars[0].hitState == 0
				&& flashLevel != 0) {
			int flashValue = 35071;
			if (flashColor != 0)
				flashValue = 255 - 25 * flashLevel << 8 | 0xff0000;
			g.setColor(flashValue);
			g.setClip(77, 110, 21, 21);
			g.fillRect(77, 110, 21, 21);
			drawSpriteAt(frameGraphics, 74, 107,
					((carSpriteIdx & 0xffff0000) >> 16)
							+ (28 + (selectedSprite >> 2)),
					spriteSlots[selectedSprite]);
			flashLevel++;
			if (flashLevel > 10)
				flashLevel = 10;
		}
		// Start lights: all four are lit before frame 4, and from frame 4 one fewer shows per 6
		// frames. At screenTimer 10, stage 6 leaves 4 - 2 = 2 lit.
		if (screenTimer < 34) {
			byte numOn = 4;
			if (screenTimer >= 4 && screenTimer <= 27) {
				int stage = screenTimer - 4;
				numOn = (byte) (4 - (stage / 6 + 1));
			}
			for (int i = 0; i < 4; i++)
				drawSpriteAt(frameGraphics, 72 + i * 8, 38,
						((instance.carSpriteIdx & 0xffff0000) >> 16)
								+ (4 + (i < numOn ? 0 : 1)),
						0);

		} else if (RaceControl.finishTimer > 50)
			if (subMode == 1) {
				drawOutlinedText(getText(28), g, 16768256,
						(short) (116 - fontHeight() / 2));
			} else {
				drawOutlinedText(
						getText(16) + " "
								+ getText(17), g, 16768256,
						(short) (116 - fontHeight() / 2));
			}
		else if (RaceControl.finishTimer > 30
				&& RaceControl.finishTimer <= 50 && subMode == 0) {
			drawOutlinedText(getText(36), g, 16768256,
					(short) (96 - fontHeight() / 2));
			// The best lap is shown as minutes, padded seconds and tenths.
			String zeroPad = cars[0].bestLap % 60000 < 10000 ? "0" : "";
			drawOutlinedText(Integer.toString(cars[0].bestLap / 60000) + "'"
					+ zeroPad
					+ Integer.toString(cars[0].bestLap % 60000 / 1000)
					+ "''"
					+ Integer.toString(cars[0].bestLap % 1000 / 100), g,
					0xffffff, (short) (135 - fontHeight() / 2));
		}
		if (redrawStatus) {
			drawTopBar(g);
			redrawStatus = false;
		}
		if (flagPending) {
			drawDigit(RaceControl.carCount, (short) 120, (short) 4);
			flagPending = false;
		}
		drawSpeedPanel(g);
		if (pauseMode != 0)
			drawOptionsMenu(g);
	}

	private void drawTopBar(Graphics g) {
		g.setClip(0, 0, 176, 28);
		setClipRect(0, 0, 176, 28);
		g.drawImage(topBar, 0, 0, 0);
		drawDigit(difficulty, (short) 87, (short) 17);
		drawDigit(RaceControl.carCount, (short) 40, (short) 17);
		cachedHundredths = -1;
		cachedTensSec = -1;
		cachedSec = -1;
		cachedMinutes = -1;
		cachedPosition = -1;
	}

	/**
	 * Updates and draws the HUD: lap, position, time digits and speed bar. Each digit is redrawn
	 * only when its value changes.
	 */
	private void drawSpeedPanel(Graphics g) {
		setClipRect(0, 0, 176, 204);
		int spd = cars[0].speed;
		if (spd < 1024) {
			spd = 1024;
		}
		if (pauseMode == 0) {
			// The target fill is the speed above 1024, scaled to 0..50. The bar moves toward it by
			// at most 2 per frame, so going from 0 to full speed takes 25 frames.
			byte newLevel = (byte) (
					(spd - 1024) * 50 / (cars[0].maxSpeed - 1024) - speedBarLevel);
			int dir = 1;
			if (newLevel < 0) {
				newLevel = (byte) -newLevel;
				dir = -1;
			}
			if (newLevel > 2) {
				newLevel = 2;
			}
			speedBarLevel += newLevel * dir;
		}
		if (screenTimer < 34) {
			speedBarLevel = 0;
		}
		byte digit;
		digit = cars[0].lap == 0 ? (byte) 1 : cars[0].lap;
		if (digit > difficulty) {
			digit = difficulty;
		}

		drawDigit(digit, (short) 74, (short) 17);
		byte position;
		// The position is the index of car 0 in RaceControl.order.
		for (position = 0; position < RaceControl.carCount
				&& RaceControl.order[position] != 0;
				position++) {}

		if (position != cachedPosition) {
			drawDigit((byte) (position + 1), (short) 27, (short) 17);
			cachedPosition = position;
		}
		int timeVal = cars[0].lapTime;
		if (RaceControl.finishTimer != 0) {
			timeVal = cars[0].raceTime;
		}

		// Gap display. When raceCountdown first reaches 0, it shows the gap to the car ahead
		// (phase 1); if the player leads and the next car is on the same lap, it shows the gap
		// behind (phase 2). Each gap shows for 12 frames and blinks on even frames while the count
		// is above 6.
		if (raceCountdown != 0) {
			if (gameMode != 0) {
				if (penaltyPhase == 0) {
					raceCountdown--;
					speedDelta = cars[0].raceTime;
					if (raceCountdown == 0) {
						if (position != 0) {
							speedDelta = cars[RaceControl.order[position - 1]].totalTime
									- cars[RaceControl.order[position]].totalTime;
							if (speedDelta < 0) {
								speedDelta = -speedDelta;
							}

							drawDigit((byte) 11, (short) 118, (short) 17);
							penaltyPhase = 1;
							raceCountdown = 12;
						} else if (position != RaceControl.carCount - 1) {
							if (cars[RaceControl.order[position]].lap == cars[RaceControl.order[position + 1]].lap) {
								speedDelta = cars[RaceControl.order[position]].totalTime
										- cars[RaceControl.order[position + 1]].totalTime;
								if (speedDelta < 0) {
									speedDelta = -speedDelta;
								}

								drawDigit((byte) 10, (short) 118, (short) 17);
								penaltyPhase = 2;
								raceCountdown = 12;
							}
						}
					}
				} else if (penaltyPhase == 1) {
					raceCountdown--;
					if (raceCountdown == 0) {
						if (position != RaceControl.carCount - 1) {
							if (cars[RaceControl.order[position]].lap == cars[RaceControl.order[position + 1]].lap) {
								speedDelta = cars[RaceControl.order[position]].totalTime
										- cars[RaceControl.order[position + 1]].totalTime;
								if (speedDelta < 0) {
									speedDelta = -speedDelta;
								}

								drawDigit((byte) 10, (short) 118, (short) 17);
								penaltyPhase = 2;
								raceCountdown = 12;
							} else {
								drawDigit((byte) 12, (short) 118, (short) 17);
							}
						} else {
							drawDigit((byte) 12, (short) 118, (short) 17);
						}
					}
				} else if (penaltyPhase == 2) {
					raceCountdown--;
					if (raceCountdown == 0) {
						drawDigit((byte) 12, (short) 118, (short) 17);
					}
				}
				timeVal = speedDelta;
				if (penaltyPhase != 0 && raceCountdown > 6
						&& screenTimer % 2 == 0) {
					timeVal = -1;
				}
			} else if (subMode != 0) {
				timeVal = cars[0].raceTime;
				if (cars[0].finishState == 0) {
					raceCountdown--;
				}
			}
		}
		// A negative time fills all four places with digit sprite 12 and resets their caches.
		if (timeVal < 0) {
			drawDigit((byte) 12, (short) 126, (short) 17);
			cachedMinutes = -1;
			drawDigit((byte) 12, (short) 137, (short) 17);
			cachedTensSec = -1;
			drawDigit((byte) 12, (short) 145, (short) 17);
			cachedSec = -1;
			drawDigit((byte) 12, (short) 158, (short) 17);
			cachedHundredths = -1;
		} else {
			// The digits of 83400 ms are minutes 1, tens of seconds 2, seconds 3 and tenths 4.
			byte min = (byte) (timeVal / 60000);
			if (min != cachedMinutes) {
				drawDigit(min, (short) 126, (short) 17);
			}
			cachedMinutes = min;
			byte tens = (byte) (timeVal % 60000 / 10000);
			if (tens != cachedTensSec) {
				drawDigit(tens, (short) 137, (short) 17);
			}
			cachedTensSec = tens;
			byte sec = (byte) (timeVal % 60000 % 10000 / 1000);
			if (sec != cachedSec) {
				drawDigit(sec, (short) 145, (short) 17);
			}
			cachedSec = sec;
			byte hundredth;
			hundredth = (byte) (timeVal % 1000 / 100);
			if (hundredth != cachedHundredths) {
				drawDigit(hundredth, (short) 158, (short) 17);
			}
			cachedHundredths = hundredth;
		}
		g.setClip(0, 0, 176, 204);
		g.drawImage(gaugeImage, 73, 3, 0);
		g.setColor(0);
		// The fill width is level * 2 * 92 / 100 of the 92-pixel gauge, and the rest is covered in
		// black, so level 50 leaves no black.
		int emptyWidth = 92 - (speedBarLevel << 1) * 92 / 100;
		g.fillRect(73 + (speedBarLevel << 1) * 92 / 100, 3,
				emptyWidth, 4);
	}

	/**
	 * Digit sprites start 6 after the first sprite of the car entry; values above 9 pick the
	 * sprites that follow.
	 */
	private void drawDigit(byte digit, short x, short y) {
		drawSpriteAt(frameGraphics, x, y,
				((instance.carSpriteIdx & 0xffff0000) >> 16)
						+ (6 + digit),
				0);
	}

	private void drawPrompt(Graphics g) {
		int levelNum = currentLevel + 1;
		String msg1;
		String msg2;
		if (levelNum == 6) {
			msg1 = getText(21);
			msg2 = getText(22);
		} else {
			msg1 = getText(19);
			msg2 = getText(20);
		}
		drawDialogBox(g, null, getText(30), null, msg1, msg2, null);
	}

	/**
	 * Draws a dialog over backgroundImage with up to three option lines. bodyHead blinks, shown
	 * when screenTimer % 8 is 5 to 7, and frame 5 calls setNextState(2).
	 */
	private void drawDialogBox(Graphics g, String header, String bodyHead,
			String bodyBody, String option1, String option2, String option3) {
		setFont(g, 64, Integer.MIN_VALUE, -2147483635, 0xffffff,
				0);
		setTextColors(0xffff00, 0);
		g.setClip(0, 0, 176, 204);
		setClipRect(0, 0, 176, 204);
		g.drawImage(backgroundImage, 0, 0, 0);
		if (header != null)
			drawText(g, header, 88, 29, 3);
		setTextColors(0xffffff, 0);
		if (bodyBody != null)
			drawText(g, bodyBody, 88, 87, 3);
		drawText(g, option1, 88, 116, 3);
		drawText(g, option2, 88, 145, 3);
		if (option3 != null)
			drawText(g, option3, 88, 174, 3);
		if (screenTimer == 5)
			setNextState(2);
		if (screenTimer % 8 > 4) {
			textColor = 0xffffff;
			drawText(g, bodyHead, 88, 58, 3);
		}
	}

	/**
	 * Results screen. The heading text and the ranking type depend on the mode; type 1 ranks by
	 * championship points and is used in gameMode 2 when bonusFlag is set. The full list is drawn
	 * on the first frames or when a redraw is forced, and again while a new record blinks.
	 */
	private void drawSelectScreen(Graphics g) {
		newRecord = checkNewRecord();
		if (forceRepaint || screenTimer <= 1) {
			g.setClip(0, 0, 176, 204);
			setClipRect(0, 0, 176, 204);
			g.drawImage(backgroundImage, 0, 0, 0);
		}
		int rankingHeader;
		int rankingCount;
		if (gameMode == 0) {
			rankingHeader = 37;
			rankingCount = 0;
		} else if (gameMode == 1) {
			rankingHeader = 25;
			rankingCount = 0;
		} else if (subMode == 1) {
			rankingHeader = 24;
			rankingCount = 0;
		} else if (bonusFlag == 0) {
			rankingHeader = 25;
			rankingCount = 0;
		} else {
			rankingHeader = 26;
			rankingCount = 1;
		}
		setFont(g, 64, Integer.MIN_VALUE, -2147483635, 0xffffff,
				0);
		setTextColors(0xffff00, 0);
		if (gameMode == 2 && subMode == 0
				&& bonusFlag == 1) {
			setTextColors(0xffffff, 0);
		}

		drawText(g, getText(rankingHeader), 88, 26, 3);
		if (forceRepaint || screenTimer <= 1 || newRecord)
			drawRanking(g, (byte) rankingCount, 60, (byte) 1);
		if (newRecord && (gameMode == 1
				|| gameMode == 2 && bonusFlag == 0)) {
			drawRanking(g, (byte) 0, 60, (byte) 0);
			if (screenTimer == 3)
				setNextState(2);
		} else if (screenTimer == 3)
			setNextState(2);
		setArrowIdx(arrowFrames[1], arrowFrames[0]);
	}

	/**
	 * With count 1, it draws every car except the player in rows 20 pixels apart and remembers the
	 * player's row in selectedSlot. It then draws the player's row on a highlight, showing text 15
	 * instead on 4 of every 8 frames when there is a new time record.
	 */
	private void drawRanking(Graphics g, byte type, int startY, byte count) {
		setTextColors(0xffffff, 0);
		if (count == 1) {
			for (int i = 0; i < RaceControl.carCount; i++) {
				byte carId;
				int time;
				if (type == 0) {
					carId = RaceControl.order[i];
					time = gameMode == 0
							? cars[carId].bestLap
							: cars[carId].totalTime;
				} else {
					carId = RaceControl.pointsOrder[i];
					time = cars[carId].points;
				}
				String prefix = Integer.toString(i + 1)
						+ "  ";
				if (gameMode == 0) {
					prefix = "";
				}
				if (carId != 0) {
					setFont(g, 64, Integer.MIN_VALUE,
							-2147483635, 0xffffff, 0);
					drawText(g, prefix + getRankName((byte) carId), 8,
							(short) (startY + i * 20), 6);
					setFont(g, 32, Integer.MIN_VALUE,
							-2147483635, 0xffffff, 0);
					setTextColors(0xffffff, 0);
					drawTimeValue((short) 155, (short) (startY + i * 20),
							time, g, type, 10);
				} else
					selectedSlot = (byte) (i & 0xf);
			}

		}
		byte row;
		row = gameMode == 0 ? 0 : selectedSlot;
		String prefix = Integer.toString(row + 1) + "  ";
		g.setColor(4460817);
		drawBar(g, 7, startY + row * 20 - 8 + 0 + 1, 163, 16, 2);
		g.setColor(16750848);
		drawBar(g, 6, startY + row * 20 - 8 + 0, 163, 16, 2);
		setFont(g, 64, Integer.MIN_VALUE, -2147483635, 0xffffff,
				0);
		setTextColors(8947967, 187);
		if (newRecord && screenTimer % 8 < 4 && type == 0) {
			drawText(g, prefix + getText(15), 8, (short) (startY + row * 20),
					6);
			return;
		}
		int time;
		if (type == 0) {
			time = gameMode == 0
					? cars[0].bestLap
					: cars[0].totalTime;
		} else {
			time = cars[0].points;
		}

		drawText(g, prefix + getRankName((byte) 0), 8, (short) (startY + row * 20), 6);
		setFont(g, 32, Integer.MIN_VALUE, -2147483635, 0xffffff,
				0);
		setTextColors(8947967, 187);
		drawTimeValue((short) 155, (short) (startY + row * 20), time, g, type,
				10);
	}

	/**
	 * The value 0xfffffff marks no time and shows dashes. Type 1 shows points followed by text 27.
	 */
	private void drawTimeValue(short x, short y, int time, Graphics g,
			byte type, int flags) {
		if (type == 0) {
			if (time == 0xfffffff) {
				drawText(g, "-----", x, y, flags);
				return;
			}
			String zeroPad = time % 60000 < 10000 ? "0" : "";
			drawText(g, Integer.toString(time / 60000)
					+ "'" + zeroPad
					+ Integer.toString(time % 60000 / 1000)
					+ "''" + Integer.toString(time % 1000 / 100), x, y, flags);
			return;
		}
		drawText(g, Integer.toString(time) + " "
				+ getText(27), x, y, flags);
	}

	private String getRankName(byte rank) {
		return getText(70 + rank);
	}

	private static void swapBuffers() {
		Graphics tg = frontGraphics;
		frontGraphics = backGraphics;
		backGraphics = tg;
		Image ti = frontBuffer;
		frontBuffer = backBuffer;
		backBuffer = ti;
	}

	/**
	 * The world wraps at 1536x3072 view pixels. A full redraw paints 14x14 tiles, enough to cover
	 * 156 pixels at any 12-pixel offset. Otherwise the previous frame in backBuffer is drawn
	 * shifted by the camera movement and only the uncovered column and row strips are drawn. The
	 * marks are then added, the view is copied to the screen, and the buffers are swapped.
	 */
	private void drawTrackView(Graphics g) {
		scrollX = cameraX;
		scrollY = cameraY;
		if (scrollX >= 1536)
			scrollX -= 1536 * (scrollX / 1536);
		else if (scrollX < 0)
			scrollX += 1536;
		if (scrollY >= 3072)
			scrollY -= 3072 * (scrollY / 3072);
		else if (scrollY < 0)
			scrollY += 3072;
		if (fullRedraw) {
			frontGraphics = graphicsA;
			backGraphics = graphicsB;
			frontBuffer = bufferA;
			backBuffer = bufferB;
			frontGraphics.setClip(0, 0, 156, 156);
			backGraphics.setClip(0, 0, 156, 156);
			// For scrollX 30, the first tile column starts at world x 24 and is drawn at screen x
			// -6.
			drawTiles(scrollX - scrollX % 12, scrollY - scrollY % 12, 14,
					14, -scrollX % 12, -scrollY % 12);
			g.setClip(10, 38, 156, 156);
			g.drawImage(frontBuffer, 10, 38, 20);
			swapBuffers();
			frontGraphics.setClip(0, 0, 156, 156);
			fullRedraw = false;
		} else {
			// reuse the previous frame and only redraw the uncovered strips
			visibleW = 156 - Math.abs(dragX);
			visibleH = 156 - Math.abs(dragY);
			if (dragX <= 0) {
				setupLeftScroll();
				if (dragY <= 0) {
					setupUpScroll();
					blitBackBuffer();
					drawTileRow(startCol, startRow, tileCountX,
							14, offsetX, offsetY);
					drawTiles(wrapAroundAdd1536(startCol, tileCountX * 12),
							startRow, 14 - tileCountX, tileCountY,
							offsetX + tileCountX * 12, offsetY);
				} else if (dragY > 0) {
					setupDownScroll();
					blitBackBuffer();
					drawTileRow(startCol, scrollY - scrollY % 12,
							tileCountX, 14, offsetX, -scrollY % 12);
					drawTiles(wrapAroundAdd1536(startCol, tileCountX * 12),
							startRow, 14 - tileCountX, tileCountY,
							offsetX + tileCountX * 12, offsetY);
				}
			} else if (dragX > 0) {
				setupRightScroll();
				if (dragY < 0) {
					setupUpScroll();
					blitBackBuffer();
					drawTileRow(startCol, startRow, tileCountX,
							14, offsetX, offsetY);
					drawTiles(scrollX - scrollX % 12, startRow,
							14 - tileCountX, tileCountY, -scrollX % 12, offsetY);
				} else if (dragY > 0) {
					setupDownScroll();
					blitBackBuffer();
					drawTileRow(startCol, scrollY - scrollY % 12,
							tileCountX, 14, offsetX, -scrollY % 12);
					drawTiles(scrollX - scrollX % 12, startRow,
							14 - tileCountX, tileCountY, -scrollX % 12, offsetY);
				} else {
					shiftY = 0;
					blitBackBuffer();
					drawTileRow(startCol, scrollY - scrollY % 12,
							tileCountX, 14, offsetX, -scrollY % 12);
				}
			}
			RaceControl.drawMarks(frontGraphics);
			g.setClip(10, 38, 156, 156);
			g.drawImage(frontBuffer, 10, 38, 20);
			swapBuffers();
			g.setClip(0, 0, 176, 204);
			frontGraphics.setClip(0, 0, 156, 156);
		}
		dragX = 0;
		dragY = 0;
	}

	/**
	 * Draws rows of tiles into frontGraphics, starting at world pixel (startX, startY) and screen
	 * position (offsetX, offsetY), wrapping the world coordinates.
	 */
	private void drawTiles(int startX, int startY, int cols, int rows,
			int offsetX, int offsetY) {
		int cx = startX;
		int cy = startY;
		int sx = offsetX;
		int sy = offsetY;
		Graphics g = frontGraphics;

		for (int y = 0; y < rows; y++) {
			int xPos = cx;
			int xOffset = sx;
			// Gives the block row and the row within the block, as an offset of 8 per tile row.
			// For cy 130: block row 1, and (34 / 12) * 8 = 16.
			int tileBase = cy / 96;
			int lut = (cy % 96) / 12 * 8;
			for (int x = 0; x < cols; x++) {
				// For cx 200, the block column is 2 and the tile column 0, so with cy 130 the
				// lookup reads tileMap[18] and then tileData[block * 64 + 16].
				int tile = tileFrameA(cx, lut, tileIndexColumnOrigin(cx, tileBase));
				int tileData = tileIndexes[tile];
				int frameRow = tileData >> 0 & 0x1f;
				int frameColumn = tileData >> 5 & 0xf;
				g.drawRegion(tileImages[0],
						frameColumn * 12, frameRow * 12, 12,
						12, flipTable[tileFlip], sx, sy, 0);
				sx += 12;
				cx = wrapAroundAdd1536(cx, 12);
			}

			sy += 12;
			cy = wrapAroundAdd3072(cy, 12);
			sx = xOffset;
			cx = xPos;
		}

	}

	/**
	 * The camera moved left or not at all, so the old frame shifts right by -dragX and the new
	 * columns are on the left. offsetX is the negative offset of the first tile, and tileCountX
	 * covers it plus the movement, rounded up.
	 */
	private void setupLeftScroll() {
		shiftX = -dragX;
		offsetX = -scrollX % 12;
		tileCountX = (-offsetX - dragX + 11) / 12;
		startCol = wrapAroundSubtract1536(scrollX, -offsetX);
	}

	/**
	 * The camera moved right, so the old frame shifts left. The new columns start at the first
	 * tile boundary past the kept width visibleW, which must already be computed.
	 */
	private void setupRightScroll() {
		shiftX = -dragX;
		int vis = 12 - scrollX % 12;
		offsetX = vis + (visibleW - vis) / 12 * 12;
		tileCountX = (156 - offsetX + 11) / 12;
		startCol = wrapAroundAdd1536(scrollX, offsetX);
	}

	private void setupUpScroll() {
		shiftY = -dragY;
		offsetY = -scrollY % 12;
		tileCountY = (-offsetY - dragY + 11) / 12;
		startRow = wrapAroundSubtract1536(scrollY, -offsetY);
	}

	private void setupDownScroll() {
		shiftY = -dragY;
		int vis = 12 - scrollY % 12;
		offsetY = vis + (visibleH - vis) / 12 * 12;
		tileCountY = (156 - offsetY + 11) / 12;
		startRow = wrapAroundAdd3072(scrollY, offsetY);
	}

	/**
	 * Copies the previous frame into the new one at the shift.
	 */
	private void blitBackBuffer() {
		frontGraphics.drawImage(backBuffer, shiftX, shiftY, 20);
	}

	/**
	 * Same lookup as drawTiles, done column by column.
	 */
	private void drawTileRow(int baseX, int baseY, int cols, int rows,
			int offsetX, int offsetY) {
		int cx = baseX;
		int cy = baseY;
		int sx = offsetX;
		int sy = offsetY;
		Graphics g = frontGraphics;

		for (int x = 0; x < cols; x++) {
			int yPos = cy;
			int yOffset = sy;
			int tileCol = cx / 96;
			int row = cx % 96 / 12;

			for (int y = 0; y < rows; y++) {
				int tile = tileFrameB(row, cy, tileIndexRowOrigin(tileCol, cy));
				int packedTile = tileIndexes[tile];
				int frameRow = packedTile >> 0 & 0x1f;
				int frameColumn = packedTile >> 5 & 0xf;
				g.drawRegion(tileImages[0],
						frameColumn * 12, frameRow * 12, 12,
						12, flipTable[tileFlip], sx, sy, 0);
				sy += 12;
				cy = wrapAroundAdd3072(cy, 12);
			}

			sx += 12;
			cx = wrapAroundAdd1536(cx, 12);
			sy = yOffset;
			cy = yPos;
		}

	}

	/**
	 * The first argument is in pixels and the second is a block row. Map bytes are read as 0-255.
	 */
	private static int tileIndexColumnOrigin(int cx, int cy) {
		int idx = tileMap[cy * 16 + cx / 96];
		if (idx < 0)
			idx += 256;
		return idx;
	}

	private static int tileIndexRowOrigin(int cx, int cy) {
		int idx = tileMap[cy / 96 * 16 + cx];
		if (idx < 0)
			idx += 256;
		return idx;
	}

	/**
	 * Returns the tile number and leaves the tile's flip code in tileFlip.
	 */
	private int tileFrameA(int cx, int lut, int frame) {
		int row = cx % 96 / 12;
		int tile = tileData[frame * 8 * 8 + lut + row] >> 5;
		tileFlip = (byte) (tile & 0x7);
		return tile >> 3 & 0xff;
	}

	private int tileFrameB(int row, int cy, int frame) {
		int lut = cy % 96 / 12;
		int tile = tileData[frame * 8 * 8 + lut * 8 + row] >> 5;
		tileFlip = (byte) (tile & 0x7);
		return tile >> 3 & 0xff;
	}

	/**
	 * Wraps by one period only, so inputs must stay within one period: 1530 + 12 gives 6.
	 */
	private static int wrapAroundAdd1536(int x, int value) {
		x += value;
		if (x >= 1536)
			x -= 1536;
		return x;
	}

	private static int wrapAroundSubtract1536(int x, int value) {
		x -= value;
		if (x < 0)
			x += 1536;
		return x;
	}

	private static int wrapAroundAdd3072(int x, int value) {
		x += value;
		if (x >= 3072)
			x -= 3072;
		return x;
	}

	/**
	 * The periods 1024 and 2048 are the world size in car units; scaled by 12 / 8 they give the
	 * 1536 and 3072 view sizes.
	 */
	public static int wrapAroundAdd(int x, int value) {
		x += value;
		if (x >= 1024)
			x -= 1024;
		return x;
	}

	public static int wrapAroundSubtract(int x, int value) {
		x -= value;
		if (x < 0)
			x += 1024;
		return x;
	}

	public static int wrapAroundAdd2048(int x, int value) {
		x += value;
		if (x >= 2048)
			x -= 2048;
		return x;
	}

	public static int wrapAroundSubtract2048(int x, int value) {
		x -= value;
		if (x < 0)
			x += 2048;
		return x;
	}

	/**
	 * Level preview screen: the level name, its image, and either the championship result (the
	 * player's best lap and finishing place) or the stored best time.
	 */
	private void drawCarSelect(Graphics g) {
		g.setClip(0, 0, 176, 204);
		setClipRect(0, 0, 176, 204);
		g.drawImage(backgroundImage, 0, 0, 0);
		g.drawImage(levelImage, 38, 51, 0);
		setFont(g, 64, Integer.MIN_VALUE, -2147483635, 0xffffff,
				0);
		setTextColors(0xffffff, 0);
		drawText(g, getText(76 + currentLevel), 88, 43, 33);
		if (gameMode == 2 && subMode != 1) {
			drawText(g, getText(25), 88, 138, 33);
			drawText(g, getText(24), 88, 183, 33);
		} else {
			drawText(g, getText(23), 88, 138, 33);
		}
		setTextColors(8947967, 187);
		int digit = 2;
		if (gameMode == 2 && subMode != 1) {
			drawTimeValue((short) 88, (short) 158, playerTime, g, (byte) 0, 33);
			drawText(g, "" + placedCount, 88, 203, 33);
			digit = 0;
		} else {
			drawTimeValue((short) 88, (short) 158, bestTimes[(instance.saveData[8] >> 1) - 1][currentLevel],
					g, (byte) 0, 33);
		}
		setArrowIdx(arrowFrames[1], arrowFrames[digit]);
	}

	private void drawStartScreen(Graphics g) {
		g.setColor(8784130);
		g.fillRect(0, 0, 176, 204);
		setFont(g, 64, Integer.MIN_VALUE, -2147483626, 0xffffff,
				0);
		drawText(g, getText(12), 88, 102, 3);
	}

	/**
	 * Pause box with texts 10 and 11. Each row is 5/4 of a line high, and the box is 5/4 as wide
	 * as the wider text.
	 */
	private void drawOptionsMenu(Graphics g) {
		g.setClip(0, 0, 176, 204);
		setFont(g, 64, Integer.MIN_VALUE, -2147483626, 0xffffff,
				0);
		int h = fontHeight() * 320 >> 8;
		int y = 116 - h;
		int wLabel1 = stringWidth(getText(10));
		int wLabel2 = stringWidth(getText(11));
		int w = wLabel1 > wLabel2 ? wLabel1 : wLabel2;
		w = w * 320 >> 8;
		int x = 176 - w >> 1;
		g.setColor(0);
		g.fillRect(x - 1, y - 1, w + 2, h * 2 + 2);
		g.setColor(0x555555);
		g.fillRect(x, y, w, h * 2);
		g.setColor(0x1144);
		g.fillRect(x, y + optionIndex * h, w, h);
		drawText(g, getText(10), 88, y + (h >> 1), 3);
		drawText(g, getText(11), 88, y + (h >> 1) + h, 3);
	}

	private void initGameObjects() {
		readByteArray(3);
		pointsTable = readByteArray(4);
		readByteArray(5);
		lapSpeeds = readShortArray(9);
		readShortArray(8);
		trackLinkTable = readByteArray(12);
		spriteSlots = readShortArray(6);
		spriteFrames = readShortArray(7);
		spriteOffsets = readShortArray(10);
		startXTable = readShortArray(11);
		stepTable = readShortArray(13);
		openResource("/34", 510);
		for (int i = 0; i < 22; i++)
			timingTable[i] = readResourceInt();
		closeResource();
		setFullScreenMode(true);
		try {
			System.gc();
			random = new Random();
			for (int i = 0; i < 6; i++)
				cars[i] = new RaceControl();
			screenTimer = 0;
			pauseMode = 0;
			stateReady = false;
			changeScreen((byte) 7);
			pendingScreen = 0;
			savedLevel = 0;
		} catch (Exception exception) {
		}
	}

	/**
	 * Moves the screen sequence on. 127 advances from the current screen: 7 to 2, 2 to 3, 3 to 4
	 * (loading tiles and placing cars), 9 to the outcome for the mode, 8 and 5 onward, and 11 to
	 * 3. Any other value sets that screen directly. Entering screen 2, 11 or 3 then runs its
	 * setup.
	 */
	private void changeScreen(byte mode) {
		System.gc();
		screenTimer = 0;
		if (mode != 127) {
			screenState = mode;
		} else if (screenState == 7) {
			screenState = 2;
		} else if (screenState == 2) {
			pauseGame();
			screenState = 3;
		} else if (screenState == 3) {
			setArrowIdx(arrowFrames[0], arrowFrames[0]);
			clearBackground();
			prepareTiles();
			startRace();
			screenState = 4;
		} else if (screenState == 9) {
			if (gameMode == 0) {
				// A 3-lap record that checkNewRecord held back is saved here.
				if (newRecord && cars[0].totalTime < bestTimes[(instance.saveData[8] >> 1) - 1][currentLevel]) {
					bestTimes[(instance.saveData[8] >> 1) - 1][currentLevel] = cars[0].totalTime;
					writeSaveData();
				}
				screenState = 11;
				pendingAction = 1;
			} else if (gameMode == 1) {
				if (newRecord && difficulty == 3
						&& currentLevel != 6) {
					if (cars[0].totalTime < bestTimes[(instance.saveData[8] >> 1) - 1][currentLevel]) {
						bestTimes[(instance.saveData[8] >> 1) - 1][currentLevel] = cars[0].totalTime;
						writeSaveData();
					}
					advanceLevel();
				} else {
					screenState = 11;
					pendingAction = 1;
				}
			} else if (gameMode == 2) {
				// With bonusFlag 0, a record advances the level; otherwise the points results
				// follow. With bonusFlag 1, play moves to the next level, or to the end dialog
				// after level index 5, and the next level's first race uses subMode 1.
				if (bonusFlag == 0) {
					if (newRecord) {
						if (cars[0].totalTime < bestTimes[(instance.saveData[8] >> 1) - 1][currentLevel]) {
							bestTimes[(instance.saveData[8] >> 1) - 1][currentLevel] = cars[0].totalTime;
							writeSaveData();
						}

						advanceLevel();
					} else {
						bonusFlag = 1;
					}
				} else {
					currentLevel++;
					instance.saveData[9] = currentLevel;
					if (currentLevel == 6) {
						screenTimer = 0;
						screenState = 8;
						instance.saveData[9] = 0;
					} else {
						subMode = 1;
						loadAllResources(currentLevel);
						levelImage = null;
						levelImage = loadImage(new String(
								levelImageNames[1][currentLevel]));
						screenState = 3;
					}
					writeSaveData();
				}
			}
		} else if (screenState == 8) {
			pauseGame();
			screenState = 11;
			pendingAction = 1;
		} else if (screenState == 11) {
			screenState = 3;
		} else if (screenState == 5) {
			screenTimer = 0;
			if (gameMode == 2) {
				bonusFlag = 1;
				screenState = 9;
			} else {
				screenState = 11;
				pendingAction = 1;
			}
		}
		if (screenState == 2) {
			pauseGame();
			System.gc();
			loadStep = 5;
			return;
		}
		if (screenState == 11) {
			setArrowIdx(arrowFrames[0], arrowFrames[0]);
			return;
		}
		// Entering the preview reloads the background. After a gameMode 2 race, placedCount
		// becomes the player's 1-based place and playerTime the player's best lap.
		if (screenState == 3) {
			releaseTiles();
			loadBackground(currentLevel);
			if (gameMode == 2 && subMode == 0) {
				placedCount = 0;
				for (; RaceControl.order[placedCount] != 0; placedCount++)
					;
				playerTime = cars[RaceControl.order[placedCount]].bestLap;
				placedCount++;
			}
		}
	}

	/**
	 * Confirm advances to the race. Back returns to the menus except in the middle of a
	 * championship (gameMode 2, subMode 0).
	 */
	private void handleTitleInput() {
		if ((instance.keysDown & 0x10000030) != 0)
			changeScreen((byte) 127);
		else if ((instance.keysDown & 0x20000000) != 0) {
			if (gameMode != 2 || subMode == 1) {
				pendingScreen = 11;
				pendingAction = 1;
			}
		}
	}

	/**
	 * Waits until screen 11 has been shown for 4 frames, then builds the menus (action 1) or the
	 * race (action 2). All key state is cleared under the lock so that no press carries over.
	 */
	private void updateRaceTransition() {
		if (screenTimer > 3) {
			if (pendingAction == 1) {
				instance.keysPressed = 0;
				instance.keysDown = 0;
				teardownRaceScene();
				clearBackground();
				releaseTiles();
				initRace();
				// This single call runs updateRaceState's first-frame setup.
				updateRaceState();
				synchronized (this) {
					for (int i = 0; i < 5; i++)
						instance.keyState[i] = 0;
				}

				stateReady = true;
				return;
			}
			if (pendingAction == 2) {
				instance.keysPressed = 0;
				instance.keysDown = 0;
				leaveRace();
				setupRaceScene();
				synchronized (this) {
					for (int i = 0; i < 5; i++)
						instance.keyState[i] = 0;
				}

				stateReady = true;
			}
		}
	}

	/**
	 * Steps all cars, then counts finishTimer down. When it reaches 1, each unfinished car gets
	 * its lap time plus 0 to 5000 ms added and the cars are ranked. In gameMode 2 races, points
	 * are given by place from pointsTable and saved.
	 */
	private void updateRace() {
		for (int i = 0; i < RaceControl.carCount; i++)
			cars[i].update();

		updateFlashFlags();
		RaceControl.sortPositions((byte) 1);
		RaceControl.updateAll();
		if (RaceControl.finishTimer != 0) {
			RaceControl.finishTimer--;
			if (RaceControl.finishTimer == 1) {
				for (byte i = 0; i < RaceControl.carCount; i++)
					if (cars[i].finishState == 0) {
						cars[i].totalTime += cars[i].lapTime + randomInt(50)
								* 100;
					}

				RaceControl.sortPositions((byte) 0);
				if (gameMode == 2 && subMode == 0) {
					cars[RaceControl.order[0]].wins++;
					for (byte j = 0; j < RaceControl.carCount; j++)
						cars[RaceControl.order[j]].points += instance.pointsTable[j];

					RaceControl.sortByPoints();
					for (int i = 0; i < 6; i++) {
						// One byte each, so points and wins above 255 wrap around.
						saveData[107 + i] = (byte) (cars[i].points & 0xff);
						saveData[101 + i] = (byte) (cars[i].wins & 0xff);
					}

					writeSaveData();
				}
				if (gameMode == 2 && subMode == 1) {
					subMode = 0;
					bonusFlag = 0;
					changeScreen((byte) 3);
				} else {
					releaseTiles();
					loadBackground(-1);
					changeScreen((byte) 9);
				}
			}
		}
		// The camera change becomes dragX and dragY for the next drawTrackView.
		updateCamera();
		dragX = cameraX - prevCameraX;
		dragY = cameraY - prevCameraY;
		prevCameraX = cameraX;
		prevCameraY = cameraY;
	}

	/**
	 * Creates fresh cars, taking points and wins from the save in gameMode 2 after the first
	 * level. It then sets the laps and the AI divisor, builds the start order and places the cars.
	 * In gameMode 1 the player starts last, with order 1, 2, 3, 4, 5, 0; gameMode 2 with subMode 0
	 * keeps the order left by the previous race.
	 */
	private void startRace() {
		long l = System.currentTimeMillis();
		for (int i = 0; i < 6; i++) {
			short score = 0;
			byte startP = 0;
			if (gameMode == 2 && currentLevel != 0) {
				score = saveData[107 + i];
				startP = saveData[101 + i];
			}
			cars[i] = null;
			cars[i] = new RaceControl();
			cars[i].points = score;
			cars[i].wins = startP;
		}

		difficulty = gameMode == 2 && subMode == 1
				? (byte) 1
				: instance.saveData[8];
		RaceControl.aiDivisor = 8;
		if (difficulty == 5)
			RaceControl.aiDivisor = 4;
		else if (difficulty == 7)
			RaceControl.aiDivisor = 2;
		if (gameMode == 0)
			RaceControl.carCount = 1;
		else
			RaceControl.carCount = 6;
		fullRedraw = true;
		redrawStatus = true;
		for (byte i = 0; i < RaceControl.carCount; i++) {
			if (gameMode == 1) {
				RaceControl.order[i] = (byte) (i != 5 ? i + 1 : 0);
			} else if (gameMode != 2 || subMode == 1) {
				RaceControl.order[i] = i;
			}
			// gameMode 0 and subMode 1 place every car on grid slot 5; otherwise car order[i]
			// takes slot i.
			if (gameMode == 0
					|| gameMode == 2 && subMode == 1) {
				cars[i].place(startPosition(currentLevel, 5, (byte) 0),
						startPosition(currentLevel, 5, (byte) 1),
						i, (byte) 24, (byte) 0);
			} else {
				cars[RaceControl.order[i]].place(
						startPosition(currentLevel, i, (byte) 0),
						startPosition(currentLevel, i, (byte) 1),
						RaceControl.order[i], (byte) 24, i);
			}
		}

		updateCamera();
		prevCameraX = cameraX;
		prevCameraY = cameraY;
		dragX = 0;
		dragY = 0;
		raceCountdown = 0;
		RaceControl.finishTimer = 0;
		speedBarLevel = 0;
		RaceControl.startFlags = 31;
		flashLevel = 0;
		raceFlags = 0;
	}

	/**
	 * Slot 0 is the level's base position, and slot n adds stepTable entry n - 1. axis 0 is x and
	 * axis 1 is y.
	 */
	private short startPosition(byte level, int index, byte axis) {
		short value = startXTable[level * 2 + axis];
		if (index != 0)
			value += stepTable[(index - 1) * 2 + axis];
		return (short) (value * 8 / 8);
	}

	/**
	 * Turns the view angle 6 units per frame toward the car's target, the shorter way round a
	 * 320-unit circle. It then sets the camera from the car position scaled by 12/8 minus a lead,
	 * and gives each car its screen position.
	 */
	private void updateCamera() {
		int diff = cars[0].targetAngle - cars[0].viewAngle;
		boolean shortest = false;
		if (diff < 0) {
			shortest = true;
			diff = -diff;
		}
		// Example: view 310, target 10. diff -300 becomes 300 and then 20 the other way round, so
		// the view turns +6 to 316 and later wraps past 320.
		if (diff > 160)
			diff = 320 - diff;
		else
			shortest = !shortest;
		if (diff < 6)
			cars[0].viewAngle = cars[0].targetAngle;
		else if (shortest) {
			cars[0].viewAngle += 6;
			if (cars[0].viewAngle >= 320)
				cars[0].viewAngle -= 320;
		} else {
			cars[0].viewAngle -= 6;
			if (cars[0].viewAngle < 0)
				cars[0].viewAngle += 320;
		}
		setCameraPan(cars[0].viewAngle);
		int xOf = 24 + panX;
		int yOf = 24 + panY;
		cameraX = cars[0].posX >> 16;
		cameraY = cars[0].posY >> 16;
		cameraX = cameraX * 12 / 8 - xOf;
		cameraY = cameraY * 12 / 8 - yOf;
		for (int i = 0; i < RaceControl.carCount; i++) {
			int carX = cars[i].posX >> 16;
			int carY = cars[i].posY >> 16;
			// cars on the other side of a track seam are shifted by one track size
			if (i != 0 && (cars[0].section == trackLinkTable[currentLevel
					* 4 + 2]
					&& cars[i].section == trackLinkTable[currentLevel
							* 4 + 3]
					|| cars[0].section == trackLinkTable[currentLevel
							* 4 + 3]
					&& cars[i].section == trackLinkTable[currentLevel
							* 4 + 2]))
				if (cars[0].section == trackLinkTable[currentLevel
						* 4 + 2]) {
					carX -= 1024 * trackLinkTable[currentLevel
							* 4];
					carY -= 2048 * trackLinkTable[currentLevel
							* 4 + 1];
				} else {
					carX += 1024 * trackLinkTable[currentLevel
							* 4];
					carY += 2048 * trackLinkTable[currentLevel
							* 4 + 1];
				}

			int carXSc = carX * 12 / 8;
			int carYSc = carY * 12 / 8;
			cars[i].screenX = (short) (carXSc - cameraX);
			cars[i].screenY = (short) (carYSc - cameraY);
		}

	}

	/**
	 * Splits the angle into quadrants of 80 and moves the lead along the edges of the view. Angle
	 * 0 gives panX 108; angle 100 (quadrant 1, 20 units in) gives panY 27.
	 */
	private void setCameraPan(short angle) {
		int quadrant = 0;

		while (quadrant < 4 && angle >= (quadrant + 1) * 80) {
			quadrant++;
		}
		short angleInQuadrant;
		angleInQuadrant = (short) (angle % 80);
		if (quadrant == 0) {
			panX = (short) (((80 - angleInQuadrant) * 135) / 100);
			panY = 0;
			return;
		}
		if (quadrant == 1) {
			panX = 0;
			panY = (short) (((angleInQuadrant) * 135) / 100);
			return;
		}
		if (quadrant == 2) {
			panX = (short) (((angleInQuadrant) * 135) / 100);
			panY = 106;
			return;
		}
		panX = 106;
		panY = (short) (((80 - angleInQuadrant) * 135) / 100);
	}

	/**
	 * Dispatches on screenState. frameGraphics is set first because the HUD digits draw through
	 * it.
	 */
	private void drawCurrentScreen(Graphics g) {
		if (forceRepaint)
			redrawStatus = true;
		frameGraphics = g;
		if (screenState == 2) {
			drawSplash(g);
			return;
		}
		if (screenState == 3) {
			drawCarSelect(g);
			return;
		}
		if (screenState == 9) {
			drawSelectScreen(g);
			return;
		}
		if (screenState == 8) {
			drawDialogBox(g, getText(29), getText(30),
					getText(31)
							+ " "
							+ Integer.toString(selectedSlot + 1), getText(32),
					getText(33), selectedSlot == 0
							? instance.getText(35)
							: instance.getText(34));
			return;
		}
		if (screenState == 5) {
			drawPrompt(g);
			return;
		}
		if (screenState == 4) {
			drawRaceScreen(g);
			return;
		}
		if (screenState == 11)
			drawStartScreen(g);
	}

	/**
	 * Bit 0 of raceFlags resets the flash. A value of 2 or 3 starts the flash when the player's
	 * speed level is above speedThreshold.
	 */
	private static void updateFlashFlags() {
		if ((raceFlags & 1) == 1) {
			flashLevel = 0;
			raceFlags &= 0xfe;
		}
		if (raceFlags >> 1 == 1 && flashLevel == 0
				&& cars[0].speedLevel > speedThreshold)
			flashLevel = 1;
	}

	/**
	 * Applies only to gameMode 1 or subMode 0. A time under the stored best for the current lap
	 * setting is a record. It is saved now, unless the setting is 3 and the level is not 6.
	 */
	private boolean checkNewRecord() {
		boolean newRecord = false;
		if (gameMode != 1
				&& subMode != 0)
			return newRecord;
		if (cars[0].totalTime < bestTimes[(instance.saveData[8] >> 1) - 1][currentLevel]) {
			newRecord = true;
			if (instance.saveData[8] != 3 || currentLevel == 6) {
				bestTimes[(instance.saveData[8] >> 1) - 1][currentLevel] = cars[0].totalTime;
				writeSaveData();
			}
		}
		return newRecord;
	}

	private void stepLoad() {
		if (loadStep == 4) {
			buildInterpWeights();
			loadCurves();
		}
		loadStep--;
	}

	private void loadAllResources(byte level) {
		System.gc();
		loadTileTables(level);
		loadTileMap(level);
		loadTileDataBlock();
	}

	/**
	 * For each level the file holds a short count, count * 4 header shorts and (count - 1) * 4
	 * offset shorts. Earlier levels are skipped by their size: a count of 5 takes 40 + 32 = 72
	 * bytes.
	 */
	private void loadTileTables(byte levelIndex) {
		openResource("/36", 0);
		for (byte i = 0; i < levelIndex; i++) {
			sectionCount = readResourceShort();
			skipResourceBytes(sectionCount * 4 * 2 + (sectionCount - 1) * 2 * 2
					* 2);
		}

		sectionCount = readResourceShort();
		for (int i = 0; i < sectionCount * 4; i++)
			tileHeaders[i] = readResourceShort();

		for (int i = 0; i < (sectionCount - 1) * 2 * 2; i++)
			tileOffsets[i] = readResourceShort();

		closeResource();
	}

	// cubic Bezier basis weights in 2.14 fixed point, 20 steps
	private static void buildInterpWeights() {
		// t runs in steps of 819, about 1/20 of 16384, from 0 to 15561. At t 0 the weights are
		// 16384, 0, 0, 0.
		int param = 0;
		for (int offset = 0; offset < 20 * 4; offset += 4) {
			interpWeights[offset] = (((16384 - param) * (16384 - param) >> 14) * (16384 - param)) >> 14;
			interpWeights[offset + 1] = ((3 * param * (16384 - param) >> 14) * (16384 - param)) >> 14;
			interpWeights[offset + 2] = 3 * (param * param >> 14)
					* (16384 - param) >> 14;
			interpWeights[offset + 3] = (param * param >> 14) * param >> 14;
			param += 819;
		}

	}

	/**
	 * Reads 129 bytes and then 512 shorts from "/34", starting at byte 598.
	 */
	private void loadCurves() {
		curveTable = new byte[129];
		curveData = new short[512];
		openResource("/34", 598);

		readResourceFully(curveTable);
		readResourceShorts(curveData);
		closeResource();
	}

	/**
	 * 512 bytes per level.
	 */
	private void loadTileMap(byte levelIndex) {
		openResource("/35", levelIndex * 32 * 16);
		readResourceFully(tileMap);
		closeResource();
	}

	private void unloadTiles() {
		if (tileImages != null) {
			for (int i = 0; i < 1; i++)
				tileImages[i] = null;

			tileImages = null;
			tileIndexes = null;
		}
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Reads the tile sheet "/11" and numbers its 12-pixel tiles row by row. In a sheet 8 tiles
	 * wide, tile 10 is row 1, column 2, packed as (2 << 5) | 1 = 65.
	 */
	private void loadTileSprites() {
		tileImages = new Image[1];
		tileImages[0] = loadImage(new String("/11"));
		int maxRow = tileImages[0].getHeight() / 12;
		int maxColumn = tileImages[0].getWidth() / 12;
		tileIndexes = new short[maxRow * maxColumn * 1 * 3];
		int frameI = 0;
		for (int imageId = 0; imageId < 1; imageId++) {
			for (int row = 0; row < maxRow; row++) {
				for (int column = 0; column < maxColumn; column++) {
					tileIndexes[frameI] = (short) (((column & 0xf) << 5) | ((row & 0x1f) << 0) | (imageId & 3) << 9);

					frameI++;
				}
			}

		}
	}

	/**
	 * Reads 5376 shorts covering all levels.
	 */
	private void loadTileDataBlock() {
		openResource("/0",

		0);
		for (int i = 0; i < tileData.length; i++)
			tileData[i] = readResourceShort();

		closeResource();
	}

	private void drawSplash(Graphics g) {
		frameGraphics.drawImage(introImage, 0, 0, 20);
		drawProgressBar(g, instance.getText(12), 5 - loadStep + 1,
				6);
	}

	/**
	 * Draws the label at the bottom-left and a bar to its right, filled value / max. A 40-pixel
	 * label leaves 130 pixels, and 1 of 6 fills 21 pixels, drawn 19 wide inside the border.
	 */
	private static void drawProgressBar(Graphics g, String label, int value,
			int max) {
		g.setColor(0x555555);
		g.fillRect(0, 200, 176, 4);
		g.setColor(0);
		g.fillRect(0, 200, 176, 1);
		instance.drawText(g, label, 2, 208, 36);

		int barX = 2 + instance.stringWidth(label) + 2;
		int barWidth = 174 - barX;
		int fillWidth = value * barWidth / max;
		g.setColor(0);
		g.fillRect(barX, 199, barWidth, 6);
		g.setColor(0xff0000);
		g.fillRect(barX + 1, 200, fillWidth - 2, 4);
	}

	/**
	 * Draws a red copy 2 pixels right and down, then the text in color on top.
	 */
	private static void drawOutlinedText(String text, Graphics g, int color,
			short y) {
		instance.setFont(g, 64, Integer.MIN_VALUE, -2147483635, 0xffffff, 0);
		instance.textColor = 0xff0000;
		instance.drawText(g, text, 90, y + 9, 17);

		instance.textColor = color;
		instance.drawText(g, text, 88, y + 7, 17);
	}

	/**
	 * Pause box input. The 0x10000000 key opens the box. Confirm on row 1 quits to the menus
	 * through screen 11; confirm on row 0, or back, resumes. Up and down choose the row.
	 */
	private void updateSoundOption() {
		if (pauseMode == 0) {
			if ((instance.keysDown & 0x10000000) != 0) {
				pauseMode = -1;
				optionIndex = 0;
				pauseGame();
			}
		} else if ((instance.keysDown & 0x10000030) != 0) {
			pauseMode = 0;
			if (optionIndex != 0) {
				pendingScreen = 11;
				pendingAction = 1;
			}
		} else if ((instance.keysDown & 0x20000000) != 0) {
			pauseMode = 0;
		} else if ((instance.keysDown & 1) != 0 && optionIndex != 0) {
			optionIndex = 0;
		} else if ((instance.keysDown & 2) != 0 && optionIndex != 1) {
			optionIndex = 1;
		}
	}

	/**
	 * If the next level is locked, it unlocks it and shows the prompt (screen 5). Otherwise play
	 * continues to the points results (gameMode 2) or back to the menus.
	 */
	private void advanceLevel() {
		screenTimer = 0;
		if (currentLevel < 6
				&& levelUnlocked[currentLevel + 1] == 0) {
			levelUnlocked[currentLevel + 1] = 1;
			writeSaveData();
			screenState = 5;
			return;
		}
		if (gameMode == 2) {
			bonusFlag = 1;
			screenState = 9;
		} else {
			screenState = 11;
			pendingAction = 1;
		}
	}

	private void prepareTiles() {
		loadTileSprites();
	}

	/**
	 * Loads only when no background is held. The preview image also needs level >= 0 and no
	 * preview held, so loadBackground(-1) loads the background alone.
	 */
	private void loadBackground(int level) {
		if (backgroundImage == null) {
			backgroundImage = loadImage("/16");
			if (levelImage == null && level >= 0)
				levelImage = loadImage(new String(levelImageNames[1][level]));
		}
	}

	private void clearBackground() {
		backgroundImage = null;
		levelImage = null;
		System.gc();
	}

	private void releaseTiles() {
		unloadTiles();
	}

	/**
	 * Builds the race: tiles for savedLevel, sprite entries for the car and two wheel sets, their
	 * palette data from "/20" at offsets 320 and 0, the palette patches, the decoded images, the
	 * HUD images, and two 156x156 view buffers. linkSegment needs both loadTrackData and
	 * loadTrackPieces to have run, and must come before loadTrackImages.
	 */
	private void setupRaceScene() {
		currentLevel = savedLevel;
		loadAllResources(currentLevel);
		collectGarbage();
		clearLevelData();
		carSpriteIdx = addLevelEntry(new String("/14"));
		wheelSpriteIdx = addLevelEntry(new String("/10"));
		wheelSpriteIdx2 = addLevelEntry(new String("/10"));
		loadTrackData();
		addImageResource(new String("/20"), 320);
		roadSpriteOffset = addImageResource(new String("/20"), 0);
		loadTrackPieces();
		linkSegment(wheelSpriteIdx, roadSpriteOffset, 0);
		linkSegment(wheelSpriteIdx2, roadSpriteOffset, 3);

		loadTrackImages();
		tileRefs = new int[6];
		tileRefs[0] = wheelSpriteIdx;
		tileRefs[1] = wheelSpriteIdx2;
		tileRefs[2] = wheelSpriteIdx2;
		tileRefs[3] = wheelSpriteIdx2;
		tileRefs[4] = wheelSpriteIdx2;
		tileRefs[5] = wheelSpriteIdx2;
		setArrows(carSpriteIdx, carSpriteIdx, 1, 30);

		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}

		}
		topBar = loadImage("/8");
		gaugeImage = loadImage("/9");
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
		bufferA = Image.createImage(156, 156);
		bufferB = Image.createImage(156, 156);
		graphicsA = bufferA.getGraphics();
		graphicsB = bufferB.getGraphics();
	}

	/**
	 * Releases what setupRaceScene built.
	 */
	private void teardownRaceScene() {
		collectGarbage();
		clearLevelData();
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
		topBar = null;
		gaugeImage = null;
		tileRefs = null;
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
		graphicsA = null;
		graphicsB = null;
		bufferA = null;
		bufferB = null;
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Runs one frame of the screen sequence. It applies any pending screen, counts frames unless
	 * paused (jumping from 0 to 5000 if the count overflows), then handles input for the current
	 * screen. Returns 2 when the menus are ready after the transition, which runLoop turns into
	 * loopState 1.
	 */
	private byte updateMenuState() {
		if (pendingScreen != 0) {
			changeScreen(pendingScreen);
			pendingScreen = 0;
		} else if (pauseMode == 0) {
			screenTimer++;
			if (screenTimer == 0)
				screenTimer = 5000;
		}
		if (screenState == 4) {
			// The race runs after 30 countdown frames, and frame 31 calls setNextState(3).
			if (screenTimer > 30) {
				if (screenTimer == 31)
					setNextState(3);
				updateSoundOption();
				if (pauseMode == 0) {
					setArrowIdx(arrowFrames[3], arrowFrames[0]);
					updateRace();
				} else {
					setArrowIdx(arrowFrames[1], arrowFrames[2]);
				}
			} else if (pauseMode != 0) {
				setArrowIdx(arrowFrames[1], arrowFrames[2]);
				updateSoundOption();
			} else {
				setArrowIdx(arrowFrames[3], arrowFrames[0]);
			}
		} else if (screenState == 9) {
			if ((instance.keysDown & 0x10000030) != 0) {
				pauseGame();
				pendingScreen = 127;
			}
		} else if (screenState == 3) {
			handleTitleInput();
		} else if ((screenState == 8 || screenState == 5
				|| screenState == 7) && screenTimer > 3) {
			if ((instance.keysDown & 0x10000030) != 0) {
				pendingScreen = 127;
			}
		} else if (screenState == 11) {
			if (!stateReady) {
				updateRaceTransition();
			} else {
				stateReady = false;
				if (pendingAction == 1)
					return 2;
				pendingScreen = 127;
			}
		}

		return 0;
	}

	/**
	 * Codes 20, 21 and 22 map to 16, 0x20000000 and 0x10000000; the other known codes map to
	 * direction and number bits, and unknown codes are ignored. A press (index 0) sets the held
	 * and pressed bits and cancels a pending release. A release (index 2) sets slots 2 and 3 and
	 * clears slot 4.
	 */
	private void setKeyBit(int button, int index) {
		int mask = 0;
		switch (button) {
		case 1: // '\001'
		case 50: // '2'
			mask = 1; // UP
			break;

		case 2: // '\002'
		case 52: // '4'
			mask = 4; // LEFT
			break;

		case 5: // '\005'
		case 54: // '6'
			mask = 8; // RIGHT
			break;

		case 6: // '\006'
		case 56: // '8'
			mask = 2; // DOWN
			break;

		case 53: // '5'
			mask = 0x20;
			break;

		case 55: // '7'
			mask = 0x40;
			break;

		case 57: // '9'
			mask = 0x80;
			break;

		case 20:
			mask = 16;
			break;

		case 21:
			mask = 0x20000000;
			break;

		case 22:
			mask = 0x10000000;
			break;

		default:
			return;
		}
		synchronized (this) {
			int tmskkeyOld = ~mask;
			keyState[index] |= mask;
			keyState[index + 1] |= mask;
			keyState[index + 2] &= tmskkeyOld;
			return;
		}
	}

	/**
	 * Builds the intro: sprite resource "/17", four 32x32 frames drawn from sprite 1 with
	 * different transforms and made immutable, the logo "/22", and a 12-second animation phase.
	 */
	private void loadMenuScreen() {
		collectGarbage();
		clearLevelData();
		addLevelEntry(new String("/17"));
		loadTrackData();
		loadTrackImages();
		introFrames = new Image[4];
		for (int i = 0; i < 4; i++) {
			introFrames[i] = Image.createImage(32, 32);
			Graphics frameG = introFrames[i].getGraphics();
			frameG.setClip(0, 0, 32, 32);
			drawSpriteAt(frameG, 0, 0, 1, introFrameIndexes[i]);
			introFrames[i] = Image.createImage(introFrames[i]);
		}

		introLogo = loadImage(new String("/22"));
		startMenuTimer(3, 12000);
		restartPending = false;
		introTicks = 0;
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
	}

	private void startMenuTimer(int phase, int delayMs) {
		introPhase = phase;
		setIntroDelay(delayMs);
	}

	private void unloadMenuScreen() {
		introFrames = null;
		collectGarbage();
		clearLevelData();
		introLogo = null;
		synchronized (this) {
			System.gc();
			try {
				Thread.sleep(0L);
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Intro phases. Phase 3 plays the animation until 12 s have passed or a key is pressed after
	 * tick 12. Phase 4 starts phase 1 for 6 s and asks for the menus to be built. Phase 1 shows
	 * the logo and, on its first frame past tick 12, frees the intro and calls initRace. Phases 2
	 * and 0 end the intro, returning 2 so runLoop opens the menus. introTicks keeps counting
	 * across phases.
	 */
	private byte updateStateMachine() {
		switch (introPhase) {
		default:
			break;

		case 0: // '\0'
			introDone = true;
			return 2;

		case 1: // '\001'
		case 3: // '\003'
			if (introTicks == 0) {
				setNextState(0);
			} else if (introTicks != 1 && introTicks > 12) {
				if (restartPending) {
					pauseGame();
					clearLevelData();
					unloadMenuScreen();
					initRace();
					restartPending = false;
				}
				// Mask 0x3000003f covers any direction, the 0x10 and 0x20 bits, and the two
				// 0x10000000 and 0x20000000 bits.
				if (introDone || (instance.keysDown & 0x3000003f) != 0)
					introPhase++;
			}
			break;

		case 2: // '\002'
			startMenuTimer(0, 0);
			break;

		case 4: // '\004'
			startMenuTimer(1, 6000);
			restartPending = true;
			break;
		}
		introTicks++;
		return 0;
	}

	/**
	 * Phases 1-2: the logo at the bottom, with text 12 right-aligned. Phases 3-4: a 6x7 grid of
	 * the four frames, shifted each frame, a line every 2 pixels, and two sprites that jitter and
	 * skip some frames at random.
	 */
	private void drawMenuScreen(Graphics g) {
		g.setClip(0, 0, 176, 204);
		switch (introPhase) {
		case 1: // '\001'
		case 2: // '\002'
			if (introLogo != null) {
				g.drawImage(introLogo, 176 - introLogo.getWidth() >> 1,
						204 - introLogo.getHeight(), 0);
				setFont(g, 64, Integer.MIN_VALUE, -2147483635,
						0xffffff, 0);
				drawText(g, getText(12), 176, 189, 40);
			}
			break;

		case 3: // '\003'
		case 4: // '\004'
			int r = randomInt(15) + 1;
			// For a non-negative frameCounter, i is 0 or 1: the remainder is below r, so doubling
			// it and dividing by r gives at most 1.
			int i = frameCounter % r * 2 / r;
			for (int y = 0; y < 7; y++) {
				int subIndex = frameCounter + y;
				for (int x = 0; x < 6; x++)
					g.drawImage(introFrames[subIndex++ & 3], x * 32, y * 32, 0);

			}

			g.setColor(10070528);
			for (int y = 0; y < 102; y++)
				g.drawLine(0, y * 2, 176, y * 2);

			if (frameCounter % (30 + randomInt(5)) != 0)
				drawSpriteAt(g, 0 + randomInt(4) * i, 86 + randomInt(3) * i, 0, 0);
			if (frameCounter % (20 + randomInt(6)) != 0)
				drawSpriteAt(g, 92 + randomInt(2) * i, 153 + randomInt(1) * i, 2, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns 0..range inclusive, so randomInt(50) can return 50. If nextInt() returns
	 * Integer.MIN_VALUE, its negation stays negative and the result falls between -range and 0.
	 */
	final int randomInt(int range) {
		int value = random.nextInt();
		if (value < 0) {
			value = -value;
		}

		value %= range + 1;
		return value;
	}

	/**
	 * Heavy loading waits for runLoop; needsInit keeps paint and key handling idle until then.
	 */
	public RacingCanvas(CTmidlet midlet) {
		keyState = new int[5];
		instance = this;
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		repaintRequested = false;
		forceRepaint = false;
		repaintCountdown = 0;
		exitRequested = false;
		hidden = false;
		needsInit = true;
	}

	/**
	 * One-time setup on the first runLoop call; it always returns true. The order matters:
	 * dataBuffer before the save (initSaveData reads table 2), the save before the text table (it
	 * picks the language), loadCarInfo before any addLevelEntry, and initGameObjects before
	 * loadMenuScreen.
	 */
	private boolean checkRandomReady() {
		if (needsInit) {
			System.gc();
			introDone = true;
			random = new Random(System.currentTimeMillis());
			loadDataBlock();
			loadSaveData();
			if (!checkSaveSignature())
				initSaveData();
			// Without a chosen language, the Force-Locale property or the device locale is matched
			// by prefix: "de-DE" matches "de", index 2.
			if (instance.saveData[7] == 0) {
				String locale = null;
				try {
					locale = ((MIDlet) midlet)
							.getAppProperty("Force-Locale");
					if (locale == null || locale.trim().length() == 0)
						locale = System.getProperty("microedition.locale");
				} catch (Exception Exception) {
				}
				if (locale != null && locale.trim().length() > 0) {
					for (int i = 0; i < localeCodes.length; i++)
						if (localeCodes[i].trim().toLowerCase().equals(
								locale.trim().substring(0, localeCodes[i].length())
										.toLowerCase())) {
							instance.saveData[6] = (byte) i;
							instance.saveData[7] = 1;
							writeRecordStore("S", saveData, 113);
							break;
						}

				}
			}
			ticker.begin();
			loadCarInfo();
			loadTextTable(instance.saveData[6]);
			ticker.end();
			frameDeadline = System.currentTimeMillis() << 16;
			frameCounter = 0;
			initGameObjects();
			loadMenuScreen();
			loopState = 3;
			display.setCurrent(this);
			setFullScreenMode(true);
			System.gc();
			needsInit = false;
		}
		return true;
	}

	/**
	 * Main loop on the calling thread, running until exitRequested. Each pass handles hide and
	 * show, polls keys, runs the update for loopState, manages vibration, requests a repaint and
	 * waits for paint to clear repaintRequested, then paces the frame.
	 */
	public final void runLoop() {
		if (!checkRandomReady()) {
			return;
		}

		paused = false;
		shown = false;

		while (!exitRequested) {
			if (paused) {
				onHide();
				paused = false;
			} else if (shown) {
				onShow();
				shown = false;
			}
			pollKeys();

			switch (loopState) {
			case 1: // '\001'
				switch (updateRaceState()) {
				default:
					break;

				case 1: // '\001'
					exitRequested = true;
					leaveRace();
					break;

				case 3: // '\003'
					loopState = 2;
					break;
				}
				break;

			case 2: // '\002'
				switch (updateMenuState()) {
				default:
					break;

				case 2: // '\002'
					loopState = 1;
					break;
				}
				break;

			case 3: // '\003'
				switch (updateStateMachine()) {
				default:
					break;

				case 2: // '\002'
					loopState = 1;
					pendingScreen = 127;
					break;
				}
				break;
			}
			// Any running vibration is stopped and then restarted for the pending time. Once that
			// time has passed, vibration is stopped once and vibrateUntil is pushed to
			// Long.MAX_VALUE.
			if (pendingVibrate != 0) {
				try {
					synchronized (this) {
						display.vibrate(0);
						display.vibrate(pendingVibrate);
					}
				} catch (Exception Exception) {
				}
				vibrateUntil = System.currentTimeMillis()
						+ pendingVibrate;
				pendingVibrate = 0;
			} else if (System.currentTimeMillis() > vibrateUntil) {
				try {
					synchronized (this) {
						display.vibrate(0);
					}
				} catch (Exception exception) {
				}
				vibrateUntil = Long.MAX_VALUE;
			}
			ticker.update();
			repaintRequested = true;
			super.repaint(0, 0, 176, 204);

			// Yields until paint has run. While hidden it stops waiting, since no paint arrives
			// then.
			do
				Thread.yield();
			while (repaintRequested && !hidden);
			frameCounter++;
			if (!introDone && System.currentTimeMillis() >= introUntil)
				introDone = true;
			try {
				Thread.sleep(1L);
			} catch (Exception exception) {
			}

			// frame pacing in 16.16 fixed-point milliseconds
			long l;
			do {
				l = System.currentTimeMillis() << 16;
			} while (frameDeadline > l);
			// After waiting for the deadline, the next deadline is set 83 ms later (5439488 = 83
			// << 16) plus half of any lateness, capped at about 27.7 ms. Being 10 ms late gives
			// now + 5 + 83 ms.
			long l1 = l - frameDeadline >> 1;
			if (l1 > 1813162L)
				l1 = 1813162L;
			frameDeadline = l + l1 + 5439488L;
		}

		try {
			synchronized (this) {
				display.vibrate(0);
			}
		} catch (Exception exception) {
		}
		pauseGame();
		ticker.target = null;
		ticker = null;
		setFullScreenMode(false);

	}

	/**
	 * Draws only when runLoop has asked for a frame, and the first frames after onShow are forced
	 * full redraws. Clearing repaintRequested at the end releases runLoop.
	 */
	protected final void paint(Graphics g) {
		if (!needsInit) {
			if (repaintCountdown > 0) {
				repaintCountdown--;
				repaintRequested = true;
				forceRepaint = true;
			}

			if (repaintRequested) {

				if (loopState == 2) {
					drawCurrentScreen(g);
					drawArrows(g);
				}

				if (loopState == 1) {
					drawRace(g);
				}

				if (loopState == 3) {
					drawMenuScreen(g);
				}
			}
		}
		repaintRequested = false;
		forceRepaint = false;
	}

	/**
	 * Runs on the game thread after hideNotify. It stops vibration, clears the keys, and opens the
	 * pause box if a race is running.
	 */
	private void onHide() {
		if (hidden || exitRequested || needsInit) {
			return;
		}
		hidden = true;
		System.gc();
		try {

			synchronized (this) {
				display.vibrate(0);
			}
		} catch (Exception exception) {
		}
		pendingVibrate = 0;
		vibrateUntil = Long.MAX_VALUE;
		instance.keysPressed = 0;
		instance.keysDown = 0;
		for (int i = 0; i < 5; i++)
			keyState[i] = 0;

		if (screenState == 4) {
			pauseMode = 127;
			optionIndex = 0;
		}
	}

	/**
	 * Forces three full repaints and restarts frame timing from now.
	 */
	private void onShow() {
		if (!hidden || exitRequested || needsInit) {
			return;
		}
		hidden = false;
		System.gc();
		repaintCountdown = 3;
		frameDeadline = System.currentTimeMillis() << 16;

		showTitle();
	}

	/**
	 * Called on the system thread; onHide does the work later in the loop.
	 */
	protected final void hideNotify() {
		System.gc();
		paused = true;

		resumeGame();
	}

	protected final void showNotify() {
		System.gc();
		shown = true;
	}

	/**
	 * Takes a snapshot of the key state under the lock. Opposite directions held together cancel
	 * each other: left with right, or up with down.
	 */
	private void pollKeys() {
		synchronized (this) {
			keysDown = keyState[1];
			instance.keysPressed = keyState[0];
			keyState[1] &= ~keyState[0];
			keyState[0] &= ~keyState[2];
			keyState[2] = 0;
		}
		if ((instance.keysPressed & 0xc) == 12)
			instance.keysPressed &= 0xfffffff3;
		if ((instance.keysPressed & 3) == 3)
			instance.keysPressed &= 0xfffffffc;
	}

	/**
	 * Negative key codes are made positive before mapping.
	 */
	protected final void keyPressed(int key) {
		if (hidden || exitRequested || needsInit) {
			return;
		}
		if (key < 0)
			key = -key;
		setKeyBit(key, 0);

	}

	protected final void keyReleased(int key) {
		if (hidden || exitRequested || needsInit) {
			return;
		}

		if (key < 0)
			key = -key;
		setKeyBit(key, 2);
	}

	/**
	 * introDone stays false until runLoop sees that the time has passed.
	 */
	private void setIntroDelay(int delayMs) {
		introUntil = System.currentTimeMillis() + delayMs;
		introDone = false;
	}

	/**
	 * Takes effect only when vibration is enabled in saveData[5]; runLoop starts the vibration.
	 */
	final void setVibration(int duration) {
		if (instance.saveData[5] != 0)
			pendingVibrate = duration;
	}

	/**
	 * Reads bytes 0-3 as little-endian. The constant equals the four bytes that initSaveData
	 * writes.
	 */
	private boolean checkSaveSignature() {
		int signature = saveData[0] & 0xff | (saveData[1] & 0xff) << 8
				| (saveData[2] & 0xff) << 16 | (saveData[3] & 0xff) << 24;
		if (signature == 1179848119)
			return true;
		return false;
	}
}
