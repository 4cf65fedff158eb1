/*
 * Runs a two- or three-player arena battle on a 128 by 128 Nokia full-screen canvas, with the
 * human as player 0 and the other players moved by chooseAction. The run() thread ticks about
 * every 20 ms: it advances animTick and globalTick, applies the game logic for the current value
 * of state, then calls repaint and serviceRepaints. paint() draws that state and also moves
 * several states on, so state is shared by the loop thread, paint and the key handlers. A match is
 * built by initLevel from map.bin into tiles, markers and players, while sprites are loaded in
 * paint at the same state, and both must be done before the countdown draws the field. During play
 * a spinning body turns one facing per tick, a key-5 release or chooseAction starts a dash, and
 * updatePlayer walks that dash each tick, handing contacts to resolveBump, bounceOffWall or
 * slideOff, while hazards, the field edge and bumps take health through applyDamage.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends the Nokia FullCanvas so the game takes the whole screen and receives the soft keys as
 * the raw negative codes that keyPressed tests; implements Runnable so startThread can hand this
 * object to a new Thread whose body is run().
 */
class BattleCanvas extends FullCanvas implements Runnable {
    /**
     * Owner object; this class calls only its exitApp, from the main menu, the pause menu and the
     * blank screen.
     */
    private final Tortoise tortoise;
    /**
     * Set by startThread and cleared by stopThread, which can be called from a thread other than
     * the loop; volatile makes each write visible to every thread.
     */
    private volatile Thread thread;
    private RecordStore recordStore;
    private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Game images addressed by fixed indices in the draw methods. allocSprites gives a 40-slot
     * array during start-up, and loadSprites replaces it with 54 images from /pic3 when a match
     * loads, so the in-game drawing needs that second load first.
     */
    private Image[] sprites;
    /**
     * Splash and menu images. Each splash, loading or menu screen loads what it needs into the low
     * slots, and STATE_LOAD_SIX and STATE_ARENA_INIT set slots back to null so the memory can be
     * collected.
     */
    private Image[]	banners;

    // 常量定义
    private static final int SCREEN_WIDTH		= 128;
    private static final int SCREEN_HEIGHT		= 128;
    private static final int INSET				= 5;
    private static final int SPRITE_PAD			= 5;
    private static final int SPRITE_FRAMES		= 6;
    /**
     * Ticks each splash image stays up. stateTicks keeps counting across all three splashes, so
     * paint ends them at 20, 40 and 60 ticks, about 0.4 s each when frames keep to 20 ms.
     */
    private static final int TICK_SPLASH		= 20;
    /**
     * Half of the 16-pixel body and tile box: adding it to a top-left x or y gives the centre, and
     * it serves as the body radius in most circle tests.
     */
    private static final int TILE_HALF			= 8;
    /**
     * Ticks each pattern of the rotating hazard in mode 0 lasts. Four patterns of 40 make 160
     * ticks, exactly one animTick cycle of 0 to 159, so the rotation repeats in step with
     * animTick.
     */
    private static final int HOLD_TICKS 		= 40;
    private static final int ANGLE_ZERO 		= 0;
    private static final int ANGLE_37			= 37;
    private static final int ANGLE_70			= 70;
    private static final int ANGLE_92			= 92;
    private static final int ANGLE_100			= 100;
    private static final int MAX_POWER			= 100;
    private static final int ARC_92 			= 92;
    private static final int ARC_70 			= 70;
    private static final int ARC_39 			= 39;
    private static final int OFFSET_ZERO		= 0;
    private static final int CHARGE_ZERO		= 0;
    private static final int ANIM_SPAN_A		= 22;
    private static final int ANIM_SPAN_B		= 45;
    private static final int ANIM_SPAN_C		= 67;
    private static final int ANIM_SPAN_D		= 90;
    private static final int ANIM_SPAN_E		= 90;
    private static final int ANIM_SPAN_F		= 22;
    private static final int ANIM_SPAN_G		= 45;
    private static final int ANIM_SPAN_H		= 67;
    private static final int ANIM_ZERO			= 0;

    // 角度数据表
    private static final int[][] angleTable = {
            {0, 22, 45, 67, 90, 112, 135, 157, 180, 202, 225, 247, 270, 292, 315, 337},
            {0, -37, -70, -92, -100, -92, -70, -37, 0, 37, 70, 92, 100, 92, 70, 37},
            {100, 92, 70, 39, 0, -39, -70, -92, -100, -92, -70, -39, 0, 39, 70, 92}
    };

    // 游戏状态
    private static final int STATE_SPLASH_A   = -3;
    /**
     * The start-up states run in numeric order from STATE_SPLASH_A to STATE_LOAD_SEVEN. run() adds
     * one to stateTicks in each state from STATE_SPLASH_B to STATE_LOAD_FIVE and never resets it,
     * so paint compares one running count against the thresholds 20, 40, 60, 65, 70 and 75.
     */
    private static final int STATE_SPLASH_B   = -2;
    private static final int STATE_SPLASH_C   = -1;
    private static final int STATE_SPLASH_D   = 0;
    private static final int STATE_LOAD_ONE   = 4;
    private static final int STATE_LOAD_TWO   = 5;
    private static final int STATE_LOAD_THREE = 6;
    private static final int STATE_LOAD_FOUR  = 7;
    private static final int STATE_LOAD_FIVE  = 8;
    private static final int STATE_LOAD_SIX   = 9;
    private static final int STATE_LOAD_SEVEN = 10;

    /**
     * Each INIT state draws or loads once and then moves to its display state, which redraws only
     * what changes. Returning from STATE_PAUSED goes to a menu's INIT state, so its full
     * background is drawn again.
     */
    private static final int STATE_MAIN_INIT     = 15;
    private static final int STATE_MAIN_MENU     = 20;
    private static final int STATE_ARENA_INIT    = 30;
    private static final int STATE_ARENA_SELECT  = 31;
    private static final int STATE_MODE_INIT     = 35;
    private static final int STATE_MODE_SELECT   = 36;

    /**
     * STATE_LOADING paints a message; in STATE_LOADING_DONE the next loop pass builds the level in
     * run() and loads the sprites in paint().
     */
    private static final int STATE_LOADING    = 40;
    private static final int STATE_LOADING_DONE = 41;

    /**
     * STATE_RESULTS draws the results once and moves to STATE_RESULTS_SHOW, which has no drawing
     * case and waits for the left soft key.
     */
    private static final int STATE_RESULTS      = 45;
    private static final int STATE_RESULTS_SHOW = 46;

    /**
     * STATE_COUNTDOWN lasts two seconds from stateStart; then paint switches to STATE_PLAYING and
     * starts matchTime at 0.
     */
    private static final int STATE_COUNTDOWN = 50;
    private static final int STATE_PLAYING   = 55;

    private static final int STATE_SOUND_INIT = 66;
    private static final int STATE_SOUND_MENU = 67;
    private static final int STATE_CREDITS_WAIT = 70;
    private static final int STATE_ABOUT    = 75;
    private static final int STATE_RULES    = 85;
    private static final int STATE_HELP     = 90;
    /**
     * STATE_PAUSE_MENU is the in-game menu opened by left soft and keeps drawing the field.
     * STATE_PAUSED is the black screen from right soft or hideNotify, and it is the only state in
     * which animTick and globalTick stop.
     */
    private static final int STATE_PAUSE_MENU = 100;
    private static final int STATE_BLANK    = 115;
    private static final int STATE_PAUSED   = 120;

    // 文本常量
    private static final String TITLE = "百变神龟";
    /**
     * Shown one character at a time by drawTextPage. During a match STATE_HELP puts the current
     * arena's text in front of it; outside a match ARENA_HINT follows it.
     */
    private static final String HELP_TEXT_FULL = "  游戏操作：游戏中当神龟不断转动的时候，数字键5可以让神龟从自己头所面对的方向移动，长按数字键5可以完成蓄力，放开后移动距离加倍。游戏中按方向键下可以调出状态菜单。游戏中随时可以长按方向键下来查看信息。    游戏规则：无论是1VS1还是三龟乱斗，任何一方每被扣除5个HP值算作被击倒一次，在规定的2分钟时间内击倒对手次数最多的神龟获胜。变属性是游戏的关键，游戏中通过接触到火、雨、冰来改变属性，三种属性相互克制，水克火，冰克水，火克冰；火属性的神龟是红颜色的，水属性的是淡蓝色的，冰属性是深蓝色。发生碰撞的时候属性处于劣势的神龟被扣血，如果被击倒，则处于优势的那个神龟KO次数增加一；蓄力攻击伤害加倍。乱斗游戏中有3种宝物：红心加血，黄星暂时无敌，刺球威力加大。";
    private static final String ARENA1_TEXT = "  竞技场1：场地中变化的带电的地板会对所有神龟产生伤害，躲避电板，撞击对手到电板上是胜利关键。";
    private static final String ARENA2_TEXT = "  竞技场2：场地中的传送带会把停留在上面的神龟传出场外直接导致被击倒一次，注意和利用这些传送带是胜利的关键。 ";
    private static final String ARENA3_TEXT = "  竞技场3：场地中央的开关可以打开/关闭带电的地板，合理利用这个开关是胜利的关键。      ";
    private static final String ARENA4_TEXT = "  竞技场4：天空中漂浮的云彩会影响你的视线，对局势准确的判断是胜利的关键。  ";
    private static final String ARENA_HINT  = "具体竞技场帮助参考游戏暂停时的帮助。";

    /**
     * One generator shared by every randomInt call.
     */
    private final static Random random = new Random();

    // 游戏变量
    private Graphics graphics;
    /**
     * Row chosen in the pause menu, 0 to 3 with wrap-around; it is reset to 0 after each choice.
     */
    private int pauseSelection;
    /**
     * Top y of the 30-pixel KO scoreboard: -30 keeps it fully above the screen and 0 shows all of
     * it.
     */
    private int koOffset;
    /**
     * Cursor shared by three menus with different ranges: 0 to 4 on the main menu, 0 to 3 on arena
     * select, 0 to 2 on mode select. Each menu's INIT state sets it before that menu reads it.
     */
    private int menuCursor;
    /**
     * Arena picked last, copied back into menuCursor by STATE_ARENA_INIT so a return to arena
     * select highlights the same arena.
     */
    private int savedCursor;
    /**
     * Set to -4 or 4 by left or right on the main menu; the next paint draws that arrow in its
     * pressed frame once and resets it to 0.
     */
    private int slideOffset = 0;
    private int state = -4;
    private int frameCounter = 0;
    /**
     * Running count for the splash and loading thresholds; see STATE_SPLASH_B.
     */
    private int stateTicks;
    /**
     * Frame counter, 0 to 159 and then back to 0, frozen in STATE_PAUSED. It sets each spinning
     * body's facing, the two-frame blinks and the phase of the rotating hazard.
     */
    private int animTick = 0;
    private int levelIndex;
    /**
     * Arena index 0 to 3 from arena select, or -1 when no match is in progress. It picks the map
     * layout, the arena mechanic in run(), the help text and where the help screen's left soft key
     * returns to.
     */
    private int mode;
    /**
     * Time the countdown began; paint shows each of its two frames for one second from here.
     */
    private long stateStart;
    private long lastActionTime;
    /**
     * Time the markers were last reshuffled. run() reshuffles 15 s later, and drawMarkers makes
     * item markers flash once 13 s have passed.
     */
    private long lastMarkerTime;
    private long lastTurnTime;
    /**
     * Time the pause menu or the right-soft pause began.
     */
    private long pauseStart;
    /**
     * Time the game was hidden, set by hideNotify unless the pause menu was showing.
     */
    private long hideStart;
    private long totalPlayTime;
    private boolean firstRun = true;
    /**
     * Toggled in the sound menu; every play call in this class tests it first.
     */
    private boolean soundOn = true;
    /**
     * 2 for 1 VS 1 and 3 for the three-way mode; initLevel places that many players, and the
     * scoreboard and results loop over it.
     */
    private int playerCount;
    /**
     * Tick counter for music. On menus it runs 0 to 80 and the start sound plays each time it is
     * 0, so once every 81 ticks. On the results screen it only grows, so the result sound plays
     * once after checkTimeout zeroes it.
     */
    private long beatTimer;
    /**
     * State to return to from STATE_PAUSED, written by hideNotify and by right soft during play.
     */
    private int previousState;
    private boolean upHeld;
    /**
     * Raw down key (-2) is held; the scoreboard slides in while true.
     */
    private boolean downHeld;
    private boolean leftHeld;
    private boolean rightHeld;
    /**
     * Key 5 is held; run() adds charge ticks for player 0 while true.
     */
    private boolean powerHeld;
    /**
     * Help page, clamped by drawTextPage to the range 0 to the last page.
     */
    private int pageIndex = 0;
    private int[] scoreValues = new int[10];
    private String[] scoreNames = new String[10];
    /**
     * Arena grid tiles[row][col][field]. Fields 0 and 1 are the pixel top-left, 3 + col * 24 and 3
     * + row * 24. Field 2 is the behaviour code: 1 plain, 2 spawn, 3 hazard, 4 or 5 conveyor,
     * otherwise the map code. Field 3 is a marker slot number 1 to 5, or 0. Field 4 flags a spawn
     * corner as taken inside placePlayer. Field 5 keeps the map code for drawing.
     */
    private int[][][] tiles;
    /**
     * One row per player, and row 0 is the human. Column 0,1 is the top-left x, y; the body centre
     * is at + TILE_HALF. Column 2 is the state: 0 out, 1 spinning, 2 dashing, 3 charging. Column 3
     * is the remaining dash distance. Column 4 counts short steps in this dash. Column 5 is the
     * attribute, 2 to 4. Column 6 is the KO count. Column 7 is health, 0 to 5. Column 8 is the
     * spin phase, 0 to 15. Column 9 is the facing, 0 to 15 or -1. Column 10,11 is the dash start
     * used by the trail. Column 12 is the trail frame. Column 13 is the item kind (5 or 6) taken
     * last, 0 before any. Column 14 counts charge ticks, and column 15 is 1 once the current dash
     * has flipped the centre switch. Both stay with one dash and are cleared when it ends. Rows
     * past playerCount keep state 0 and are skipped wherever state is tested.
     */
    private int[][] players;
    /**
     * Per-player timestamps in ms, 0 when idle. Column 0 starts 5 s of invincibility, 1 starts 5 s
     * of power, 2 starts 1 s of protection after a hit, 3 starts 1.5 s in which the AI stays idle
     * after a knockout, and 4 starts the 1 s gap between hazard hits. run() sets each back to 0
     * once its time has passed.
     */
    private long[][] playerTimers;
    /**
     * Marker rows indexed by the slot numbers in tiles field 3, holding x, y of the top-left and a
     * kind. Rows 1 to 4 hold pickups and row 5 the centre switch of mode 2, whose kind is its open
     * flag, 0 or 1. Row 0 is never filled, so its kind stays 0 and the pickup loops pass over it.
     */
    private int[][] markers;
    /**
     * Twelve drifting images for mode 3, each as x, y and an active flag.
     */
    private int[][] flyers = new int[12][3];
    /**
     * Border walls as x1, y1, x2, y2: the left, top, bottom and right lines at 2 and 123.
     * updatePlayer reports a hit on wall k as contact k + 4.
     */
    private int[][] walls = {
            {  2,  2,  2,123},
            {  2,  2,123,  2},
            {  2,123,123,123},
            {123,  2,123,123}
    };
    private int[][] hitCosts = {
            {  0, 0, 0, 50},
            {  0, 0,50,  0},
            {  0,50,50, 50},
            { 50, 0,50, 50}
    };
    private int[][] spawnRules = {
            {  0, 0, 0, 10},
            {  0,20, 0, 50},
            {  0, 0,30,  0},
            { 40, 0,50,  0},
            {  0,50,10, 50},
            { 20,50,50, 50},
            { 50, 0,50, 30},
            { 50,40,50, 50}
    };
    private byte[] wallSoundData  = {2,74,58,64,4,0,25,40,-125,112,73,-104,24,-127,-104,24,-127,-104,24,98,11,-80,0};
    private byte[] tapSoundData   = {2,74,58,64,4,0,17,28,-126,48,41,2,-48,51,3,16,51,0,0};
    private byte[] powerSoundData = {2,74,58,64,4,0,11,40,-125,112,47,3,112,0};
    private byte[] loseSoundData  = {2,74,58,64,4,0,33,28,69,-120,55,4,-111,-126,12,64,-124,12,-64,-124,11,64,-84,11,64,-84,11,32,0};
    private byte[] bumpSoundData  = {2,74,58,64,4,0,21,36,-125,112,33,2,-48,33,4,-108,-127,8,22,96,0};
    private byte[] crashSoundData = {2,74,58,64,4,0,13,34,-126,112,37,2,48,36,-128,0};
    private byte[] startSoundData = {2,74,58,64,4,0,67,26,78,4,32,90,6,-96,-94,48,33,4,-102,-127,8,17,-127,8,24,-127,8,24,-127,6,16,-127,24,16,-127,88,24,-127,-72,16,-127,-120,16,-126,13,64,-124,18,90,4,32,90,0,0};
    /**
     * Each Sound is built from its byte array with type 1 and plays once per play(1) call; the
     * constructor sets the gain of all seven.
     */
    private Sound startSound = new Sound(startSoundData, 1);
    private Sound wallSound  = new Sound(wallSoundData,  1);
    private Sound bumpSound  = new Sound(bumpSoundData,  1);
    private Sound tapSound   = new Sound(tapSoundData,   1);
    private Sound powerSound = new Sound(powerSoundData, 1);
    private Sound crashSound = new Sound(crashSoundData, 1);
    private Sound loseSound  = new Sound(loseSoundData,  1);
    /**
     * Byte offset of each arena's 25-byte layout in map.bin; loadMap turns mode 3 into 0 before
     * indexing.
     */
    private static final short[] mapOffsets = {0,25,50};
    /**
     * Counts up to 362880 and restarts at 0, and stops along with animTick in STATE_PAUSED; taken
     * modulo 3 or 2 to pick animation frames for tiles, conveyors and markers.
     */
    private int globalTick = 0;
    /**
     * Hazard animation clock. drawField advances it only on frames that draw a hazard cell, and
     * rotateSwitches and the switch flip reset it to 1, so each change starts with the 8-tick
     * opening animation.
     */
    private int tileTick = 0;
    /**
     * Playing time in ms; checkTimeout ends the match once it passes 120000.
     */
    private long matchTime;
    /**
     * Time matchTime was last brought up to date. Every path back into STATE_PLAYING sets it to
     * now, so time spent paused or hidden is not added.
     */
    private long lastMatchCheck;

    /**
     * Starts at STATE_SPLASH_A, so the first paint loads the splash images, and sets every sound
     * to gain 255, the top of the 0 to 255 range of the Nokia Sound API.
     */
    public BattleCanvas(Tortoise parent) {
        tortoise = parent;
        banners = new Image[10];
        state = STATE_SPLASH_A;
        startSound.setGain(255);
        wallSound.setGain(255);
        bumpSound.setGain(255);
        tapSound.setGain(255);
        powerSound.setGain(255);
        crashSound.setGain(255);
        loseSound.setGain(255);
    }

    /**
     * Each call starts a new thread running run().
     */
    public final void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    public final void stopThread() {
        thread = null;
    }

    /**
     * Start-up array; loadSprites replaces it with a 54-slot array when a match loads.
     */
    private void allocSprites() {
        sprites = new Image[40];
    }

    /**
     * Clears per-match values before initLevel: koOffset -30 hides the scoreboard, and players is
     * dropped so the old table can be collected before initLevel allocates a new one.
     */
    private void resetGame() {
        frameCounter = 0;
        players = null;
        koOffset = -30;
        pauseStart = 0;
        hideStart = 0;
        totalPlayTime = 0;
        System.gc();
        Thread.yield();
    }

    /**
     * Starts a dash from spinning or charging. 10 or more charge ticks, which is at least 200 ms
     * at the 20 ms frame, give 120 units instead of 40. The count stays with the dash, so its bump
     * can deal double damage.
     */
    private void startDash(int id) {
        // A release while already dashing or while out does nothing, so a dash in flight is not
        // restarted.
        if (players[id][2] == 1 || players[id][2] == 3) {
            players[id][2] = 2;
            if (players[id][14] >= 10) {
                players[id][3] = 120;
            } else {
                players[id][3] = 40;
            }
            // Column 4 counts short steps and ends the dash after more than 3; columns 10 and 11
            // record the trail origin and 12 restarts the trail frames that drawPlayers shows
            // there.
            players[id][4] = 0;
            players[id][10] = players[id][0];
            players[id][11] = players[id][1];
            players[id][12] = 0;
        }
    }

    /**
     * Game loop on the thread from startThread: each pass updates clocks and state logic, repaints
     * synchronously through serviceRepaints, then waits out the rest of a 20 ms frame.
     */
    public final void run() {
        long elapsed;
        // Target frame length in ms. A pass whose logic takes 20 ms or more starts the next pass
        // without waiting.
        int sleepTime = 20;
        try {
            while (true) {
                long startTime = System.currentTimeMillis();
                // Both clocks stop in STATE_PAUSED, so spinning facings, blinks and the hazard
                // rotation continue from where they were.
                if (state != STATE_PAUSED) {
                    if (animTick < 159) animTick++;
                    else animTick = 0;
                    if (globalTick < 362880) globalTick++;
                    else globalTick = 0;
                }
                // Menu music: while any of these screens is up, the start sound is played again
                // each time beatTimer comes back to 0.
                if (state == STATE_MAIN_MENU
                        || state == STATE_ARENA_INIT
                        || state == STATE_ARENA_SELECT
                        || state == STATE_MODE_INIT
                        || state == STATE_MODE_SELECT
                        || state == STATE_ABOUT
                        || state == STATE_RULES
                        || state == STATE_HELP
                        || state == STATE_CREDITS_WAIT) {
                    if (beatTimer == 0 && soundOn) {
                        startSound.play(1);
                    }
                    beatTimer++;
                    if (beatTimer > 80) {
                        beatTimer = 0;
                    }
                }
                switch (state) {
                    // Going back to the main menu stops both tunes and sets mode to -1, which
                    // STATE_HELP reads to return to the main menu.
                    case STATE_MAIN_INIT:
                        startSound.stop();
                        loseSound.stop();
                        menuCursor = 0;
                        beatTimer = 0;
                        mode = -1;
                        break;
                    // Brings back the arena picked last.
                    case STATE_ARENA_INIT:
                        startSound.stop();
                        menuCursor = savedCursor;
                        break;
                    // These states share the one running stateTicks count; paint compares it with
                    // fixed thresholds.
                    case STATE_SPLASH_B:
                    case STATE_SPLASH_C:
                    case STATE_SPLASH_D:
                    case STATE_LOAD_ONE:
                    case STATE_LOAD_TWO:
                    case STATE_LOAD_THREE:
                    case STATE_LOAD_FOUR:
                    case STATE_LOAD_FIVE:
                        stateTicks++;
                        break;
                    // Runs before this pass's repaint, so the level exists by the time paint loads
                    // the sprites in the same state and moves on to STATE_COUNTDOWN.
                    case STATE_LOADING_DONE:
                        resetGame();
                        initLevel();
                        startSound.stop();
                        break;
                    case STATE_MODE_INIT:
                        menuCursor = 0;
                        break;
                    // Bodies already spin during the countdown. The marker and turn times are held
                    // at now until play starts, so the first reshuffle comes 15 s into play.
                    case STATE_COUNTDOWN:
                        for (int i = 0; i < players.length; i++) {
                            if (players[i][2] == 1 || players[i][2] == 3) {
                                players[i][9] = (animTick + players[i][8]) % 16;
                            }
                        }
                        lastTurnTime = now();
                        lastMarkerTime = now();
                        break;
                    // Winner is the first index with the highest KO count, since a later player
                    // must beat it strictly; a tie with player 0 counts as the human winning.
                    // Example: KO counts 3, 3 and 1 give maxKo 0.
                    case STATE_RESULTS_SHOW:
                        int maxKo = 0;
                        for (int i = 0; i < playerCount; i++) {
                            if (players[i][6] > players[maxKo][6]) {
                                maxKo = i;
                            }
                        }
                        // Plays once per result: beatTimer arrives at 0 from checkTimeout and only
                        // grows here.
                        if (beatTimer == 0 && soundOn) {
                            if (maxKo == 0) {
                                startSound.play(1);
                            } else {
                                loseSound.play(1);
                            }
                        }
                        beatTimer++;
                        break;
                    case STATE_PLAYING:
                        // Adds the real time since the previous pass.
                        matchTime += now() - lastMatchCheck;
                        lastMatchCheck = now();
                        // Holding raw key -2 (downHeld) slides the scoreboard down 15 px per tick
                        // from -30 to 0. Releasing it moves the scoreboard back up 30 px per tick.
                        if (downHeld && koOffset < 1) {
                            koOffset = koOffset + 15;
                            koOffset = (koOffset >= 1) ? 0 : koOffset;
                        } else if (koOffset > -30) {
                            koOffset = koOffset - 30;
                        }
                        // Charging, for the human only: each tick with key 5 down adds one to
                        // column 14, and from the fourth tick the state becomes 3, which draws the
                        // aura. Example: released after 12 ticks, startDash gives 120 units.
                        if (powerHeld) {
                            players[0][14]++;
                            if (players[0][14] > 3) {
                                players[0][2] = 3;
                            }
                        }
                        // Reshuffles the markers 15 s after the previous reshuffle.
                        if (now() - lastMarkerTime > 15000) {
                            assignMarkers();
                            lastMarkerTime = now();
                        }
                        for (int i = 0; i < players.length; i++) {
                            // Hazard contact costs 1 HP with no single attacker credited, then
                            // playerTimers column 4 blocks further hazard damage for 1 s;
                            // invincible players are passed over.
                            if (touchesHazard(i) && players[i][2] != 0 && playerTimers[i][0] == 0 && playerTimers[i][4] == 0) {
                                applyDamage(i, -1, 1);
                                playerTimers[i][4] = now();
                                if (i == 0 && soundOn) {
                                    wallSound.play(1);
                                }
                            }
                            // The body centre must stay within 6 to 120 on both axes, insideRect
                            // with margin 3 on 3, 3, 120, 120. Outside, 5 HP are taken, the whole
                            // health bar, so it is always a knockout that gives a KO to every
                            // other active player.
                            if (players[i][2] != 0
                                    && !insideRect(players[i][0] + 8, players[i][1] + 8, 3, 3, 3, 120, 120)) {
                                applyDamage(i, -1, 5);
                            }
                        }
                        // Expires the timers described at playerTimers once their time has passed;
                        // rows that are out keep theirs.
                        for (int i = 0; i < players.length; i++) {
                            if (players[i][2] != 0) {
                                if (playerTimers[i][0] != 0) {
                                    if (now() - playerTimers[i][0] > 5000) {
                                        playerTimers[i][0] = 0;
                                    }
                                }
                                if (playerTimers[i][1] != 0) {
                                    if (now() - playerTimers[i][1] > 5000) {
                                        playerTimers[i][1] = 0;
                                    }
                                }
                                if (playerTimers[i][2] != 0) {
                                    if (now() - playerTimers[i][2] > 1000) {
                                        playerTimers[i][2] = 0;
                                    }
                                }
                                if (playerTimers[i][3] != 0) {
                                    if (now() - playerTimers[i][3] > 1500) {
                                        playerTimers[i][3] = 0;
                                    }
                                }
                                if (playerTimers[i][4] != 0) {
                                    if (now() - playerTimers[i][4] > 1000) {
                                        playerTimers[i][4] = 0;
                                    }
                                }
                            }
                        }
                        // Spinning bodies turn one facing per tick from their own phase: facing =
                        // (animTick + column 8) % 16. A charging body keeps turning only while no
                        // hazard cooldown runs, so its facing holds during that second.
                        for (int i = 0; i < players.length; i++) {
                            if (players[i][2] == 1 || (players[i][2] == 3 && playerTimers[i][4] == 0)) {
                                players[i][9] = (animTick + players[i][8]) % 16;
                            }
                            // AI players decide only while spinning and not resting after a
                            // knockout; chooseAction searches 40 units around the body.
                            if (i != 0 && players[i][2] == 1 && playerTimers[i][3] == 0) {
                                chooseAction(i, 40);
                            }
                            // Advances each dash by one tick.
                            if (players[i][2] == 2) {
                                updatePlayer(i);
                            }
                        }
                        // Arena mechanics by mode: 0 moves the single hazard cell around the
                        // centre, 1 drags bodies along the belts, 2 applies the switch state to
                        // the edge cells, 3 drifts the flyers.
                        switch (mode) {
                            case 0:
                                rotateSwitches();
                                break;
                            case 1:
                                carryOnConveyors();
                                break;
                            case 2:
                                // Rewrites the eight edge cells every tick from markers[5][2], so
                                // a switch flip takes effect on the next tick.
                                setTerrain(2, 2, markers[5][2]);
                                break;
                            case 3:
                                // Flyers drift left one pixel every other tick. Past x -50 they
                                // are dropped and refilled at once off the right edge at a random
                                // x of 128 to 272 in steps of 12 and a random y of 0 to 108; rows
                                // start inactive, so the first tick places all twelve.
                                for (int i = 0; i < flyers.length; i++) {
                                    if (flyers[i][2] != 0) {
                                        if (animTick % 2 == 0) {
                                            flyers[i][0] = flyers[i][0] - 1;
                                        }
                                        if (flyers[i][0] < -50) {
                                            flyers[i][2] = 0;
                                        }
                                    }
                                    if (flyers[i][2] == 0) {
                                        flyers[i][0] = randomInt(13) * 12 + 128;
                                        flyers[i][1] = randomInt(10) * 12;
                                        flyers[i][2] = 1;
                                    }
                                }
                        }
                        // Tested after all movement, so the match ends on the tick in which
                        // matchTime passes 120000 ms.
                        checkTimeout();
                        break;
                }
                // Logic time only, measured before repaint, so drawing time is not taken off the
                // wait.
                elapsed = System.currentTimeMillis() - startTime;
                repaint();
                // serviceRepaints blocks until the pending paint has run, so paint from this loop
                // never overlaps the next logic pass.
                serviceRepaints();
                System.gc();
                Thread.yield();
                // wait needs this object's monitor; nothing in this class calls notify, so the
                // wait acts as a sleep for the rest of the frame.
                if (sleepTime > elapsed) {
                    synchronized (this) {
                        wait(sleepTime - elapsed);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Any hide parks the game in STATE_PAUSED and remembers where it was. A hide while already
     * paused changes nothing, so right soft still returns to the paused screen. From the pause
     * menu, pauseStart already times the pause, so hideStart is left alone.
     */
    protected final void hideNotify() {
        if (state != STATE_PAUSED) {
            if (state != STATE_PAUSE_MENU) {
                hideStart = now();
            }
            previousState = state;
            state = STATE_PAUSED;
        }
    }

    protected final void showNotify() {
    }

    /**
     * Draws the current state and, for one-shot states, advances state to the next one, so a state
     * change can come from here as well as from run() and the key handlers.
     */
    protected final void paint(Graphics parent) {
        // Kept in a field so the draw helpers that take no Graphics argument draw through it; it
        // is only valid during this call.
        graphics = parent;
        DirectGraphics direct = DirectUtils.getDirectGraphics(graphics);
        switch (state) {
            // Loads only; nothing is drawn in this first pass.
            case STATE_SPLASH_A:
                banners[0] = loadImage("cmcc");
                banners[1] = loadImage("mbox");
                banners[2] = loadImage("splg");
                state = STATE_SPLASH_B;
                break;
            case STATE_SPLASH_B:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen; anchor 20
                // elsewhere is TOP | LEFT.
                graphics.drawImage(banners[0], 64, 64, 3);
                if (stateTicks == TICK_SPLASH) {
                    state = STATE_SPLASH_C;
                }
                break;
            case STATE_SPLASH_C:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.drawImage(banners[1], 64, 64, 3);
                if (stateTicks == TICK_SPLASH * 2) {
                    state = STATE_SPLASH_D;
                }
                break;
            case STATE_SPLASH_D:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.drawImage(banners[2], 64, 64, 3);
                if (stateTicks == TICK_SPLASH * 3) {
                    state = STATE_LOAD_ONE;
                }
                break;
            // Loads the four loading-screen images and draws the screen once, then moves on;
            // STATE_LOAD_TWO to STATE_LOAD_FIVE redraw it with the bar filled 20, 40, 60 and 80 of
            // its 80 pixels.
            case STATE_LOAD_ONE:
                for (int i = 0; i < 4; i++) {
                    banners[i] = loadImage("a" + i);
                }
                // 7 by 7 checkerboard of 18-pixel tiles, alternating banners[1] and banners[2] by
                // the parity of p + q; 7 * 18 = 126 covers all but the last two pixel columns and
                // rows.
                for (int p = 0; p < 7; p++) {
                    for (int q = 0; q < 7; q++) {
                        if ((p + q) % 2 == 0) {
                            graphics.drawImage(banners[1], p * 18, q * 18, 20);
                        } else {
                            graphics.drawImage(banners[2], p * 18, q * 18, 20);
                        }
                    }
                }
                graphics.drawImage(banners[0],
                        10, 15, 20);
                graphics.drawImage(banners[3],
                        40, 37, 20);
                graphics.setColor(0, 128, 255);
                graphics.drawLine(0, 0, 128, 0);
                graphics.drawLine(0, 0, 0, 128);
                graphics.drawLine(127, 0, 127, 128);
                graphics.drawLine(0, 127, 128, 127);
                graphics.setColor(255, 0, 0);
                // Outline of the 80 by 5 progress bar.
                graphics.drawRect(24, 107, 80, 5);
                state = STATE_LOAD_TWO;
                break;
            case STATE_LOAD_TWO:
                for (int p = 0; p < 7; p++) {
                    for (int q = 0; q < 7; q++) {
                        if ((p + q) % 2 == 0) {
                            graphics.drawImage(banners[1], p * 18, q * 18, 20);
                        } else {
                            graphics.drawImage(banners[2], p * 18, q * 18, 20);
                        }
                    }
                }
                graphics.drawImage(banners[0],
                        10, 15, 20);
                graphics.drawImage(banners[3],
                        40, 37, 20);
                graphics.setColor(0, 128, 255);
                graphics.drawLine(0, 0, 128, 0);
                graphics.drawLine(0, 0, 0, 128);
                graphics.drawLine(127, 0, 127, 128);
                graphics.drawLine(0, 127, 128, 127);
                graphics.setColor(255, 0, 0);
                graphics.drawRect(24, 107, 80, 5);
                graphics.setColor(0, 128, 255);
                graphics.fillRect(24, 107, 20, 5);
                // Threshold on the running stateTicks count: 65 here, then 70 and 75 in the next
                // two states.
                if (stateTicks == 65) {
                    state = STATE_LOAD_THREE;
                }
                break;
            case STATE_LOAD_THREE:
                for (int p = 0; p < 7; p++) {
                    for (int q = 0; q < 7; q++) {
                        if ((p + q) % 2 == 0) {
                            graphics.drawImage(banners[1], p * 18, q * 18, 20);
                        } else {
                            graphics.drawImage(banners[2], p * 18, q * 18, 20);
                        }
                    }
                }
                graphics.drawImage(banners[0],
                        10, 15, 20);
                graphics.drawImage(banners[3],
                        40, 37, 20);
                graphics.setColor(0, 128, 255);
                graphics.drawLine(0, 0, 128, 0);
                graphics.drawLine(0, 0, 0, 128);
                graphics.drawLine(127, 0, 127, 128);
                graphics.drawLine(0, 127, 128, 127);
                graphics.setColor(255, 0, 0);
                graphics.drawRect(24, 107, 80, 5);
                graphics.setColor(0, 128, 255);
                graphics.fillRect(24, 107, 40, 5);
                // TICK_SPLASH * 35 / 10 is 70.
                if (stateTicks == TICK_SPLASH * 35 / 10) {
                    state = STATE_LOAD_FOUR;
                }
                break;
            case STATE_LOAD_FOUR:
                for (int p = 0; p < 7; p++) {
                    for (int q = 0; q < 7; q++) {
                        if ((p + q) % 2 == 0) {
                            graphics.drawImage(banners[1], p * 18, q * 18, 20);
                        } else {
                            graphics.drawImage(banners[2], p * 18, q * 18, 20);
                        }
                    }
                }
                graphics.drawImage(banners[0],
                        10, 15, 20);
                graphics.drawImage(banners[3],
                        40, 37, 20);
                graphics.setColor(0, 128, 255);
                graphics.drawLine(0, 0, 128, 0);
                graphics.drawLine(0, 0, 0, 128);
                graphics.drawLine(127, 0, 127, 128);
                graphics.drawLine(0, 127, 128, 127);
                graphics.setColor(255, 0, 0);
                graphics.drawRect(24, 107, 80, 5);
                graphics.setColor(0, 128, 255);
                graphics.fillRect(24, 107, 60, 5);
                if (stateTicks == 75) {
                    state = STATE_LOAD_FIVE;
                }
                break;
            case STATE_LOAD_FIVE:
                for (int p = 0; p < 7; p++) {
                    for (int q = 0; q < 7; q++) {
                        if ((p + q) % 2 == 0) {
                            graphics.drawImage(banners[1], p * 18, q * 18, 20);
                        } else {
                            graphics.drawImage(banners[2], p * 18, q * 18, 20);
                        }
                    }
                }
                graphics.drawImage(banners[0],
                        10, 15, 20);
                graphics.drawImage(banners[3],
                        40, 37, 20);
                graphics.setColor(0, 128, 255);
                graphics.drawLine(0, 0, 128, 0);
                graphics.drawLine(0, 0, 0, 128);
                graphics.drawLine(127, 0, 127, 128);
                graphics.drawLine(0, 127, 128, 127);
                graphics.setColor(255, 0, 0);
                graphics.drawRect(24, 107, 80, 5);
                graphics.setColor(0, 128, 255);
                graphics.fillRect(24, 107, 80, 5);
                state = STATE_LOAD_SIX;
                break;
            // Releases the loading art and asks for collection before allocSprites makes the
            // sprite array.
            case STATE_LOAD_SIX:
                for (int i = 0; i < 4; i++) {
                    banners[i] = null;
                }
                System.gc();
                Thread.yield();
                state = STATE_LOAD_SEVEN;
                break;
            case STATE_LOAD_SEVEN:
                allocSprites();
                state = STATE_MAIN_INIT;
                break;
            // Loads the four main-menu images: the screen drawn at 0, 0, the bottom strip, the
            // arrow frames and the icon strip scrolled by menuCursor.
            case STATE_MAIN_INIT:
                for (int i = 0; i < 4; i++) {
                    banners[i] = loadImage("b"+i);
                }
                // The background is drawn once here. STATE_MAIN_MENU repaints only the bottom
                // strip each frame.
                graphics.drawImage(banners[0], 0, 0, 20);
                graphics.setColor(70, 127, 12);
                graphics.fillRect(0, 102, 128, 26);
                slideOffset = 0;
                menuCursor = 0;
                state = STATE_MAIN_MENU;
                break;
            // Each arrow shows one 6-pixel frame of banners[2] through a 6 by 8 clip; the left
            // arrow uses the image as is and the right one rotated 180. After a press the image is
            // drawn again 6 pixels over, which shows the other frame for one paint.
            case STATE_MAIN_MENU:
                graphics.drawImage(banners[1], 27, 105, 20);
                graphics.setClip(31, 109, 6, 8);
                graphics.drawImage(banners[2], 31, 109, 20);
                graphics.setClip(90, 109, 6, 8);
                direct.drawImage(banners[2], 84, 109, 20, 180);
                if (slideOffset < 0) {
                    graphics.setClip(31, 109, 6, 8);
                    graphics.drawImage(banners[2], 25, 109, 20);
                    slideOffset = 0;
                }
                if (slideOffset > 0) {
                    graphics.setClip(90, 109, 6, 8);
                    direct.drawImage(banners[2], 90, 109, 20, 180);
                    slideOffset = 0;
                }
                // Icon window 16 pixels wide: the strip moves 16 pixels left per cursor step.
                // Example: menuCursor 2 draws it at 23, so strip columns 32 to 47 show.
                graphics.setClip(55, 109, 16, 15);
                graphics.drawImage(banners[3], 55 - menuCursor * 16, 109, 20);
                // Clip restored so later drawing is not cut to the icon window.
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                break;
            // Green field with 43 alternating 3-pixel stripes from y 8 to 120, drawn once;
            // STATE_ARENA_SELECT paints the buttons over it each frame.
            case STATE_ARENA_INIT:
                graphics.setColor(0, 174, 9);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                for (int i = 0; i < 43; i++) {
                    if (i % 2 == 0) {
                        graphics.setColor(70, 127, 12);
                    } else {
                        graphics.setColor(43, 85, 1);
                    }
                    graphics.fillRect(3 * i, 8, 3, 112);
                }
                // banners[0] is kept. STATE_MAIN_INIT reloads the menu art when it is needed
                // again.
                for (int i = 1; i < 4; i++) {
                    banners[i] = null;
                }
                System.gc();
                Thread.yield();
                state = STATE_ARENA_SELECT;
                break;
            // Four buttons stepped 18 pixels right and 24 down; all are drawn yellow, then the
            // cursor's button again in orange.
            case STATE_ARENA_SELECT:
                graphics.setColor(255, 246, 1);
                for (int i = 0; i < 4; i++) {
                    graphics.fillRect(10 + i * 18, 20 + i * 24, 55, 15);
                }
                graphics.setColor(255, 144, 1);
                graphics.fillRect(10 + menuCursor * 18, 20 + menuCursor * 24, 55, 15);
                graphics.setFont(smallFont);
                graphics.setColor(0, 0, 0);
                graphics.drawString(" 竞技场一", 10, 22, 20);
                graphics.drawString(" 竞技场二", 28, 46, 20);
                graphics.drawString(" 竞技场三", 46, 70, 20);
                graphics.drawString(" 竞技场四", 64, 94, 20);
                break;
            case STATE_MODE_INIT:
                graphics.setColor(0, 174, 9);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                for (int i = 0; i < 43; i++) {
                    if (i % 2 == 0) {
                        graphics.setColor(70, 127, 12);
                    } else {
                        graphics.setColor(43, 85, 1);
                    }
                    graphics.fillRect(3 * i, 8, 3, 112);
                }
                state = STATE_MODE_SELECT;
                break;
            // Rows 34 pixels apart: menuCursor 0, 1 and 2 put the orange bar at y 20, 54 and 88.
            case STATE_MODE_SELECT:
                graphics.setColor(255, 246, 1);
                graphics.fillRect(22, 20, 83, 21);
                graphics.fillRect(22, 54, 83, 21);
                graphics.fillRect(22, 88, 83, 21);
                graphics.setColor(255, 144, 1);
                graphics.fillRect(22, 20 + menuCursor * 34, 83, 21);
                graphics.setFont(smallFont);
                graphics.setColor(0, 0, 0);
                graphics.drawString("  1 VS 1", 40, 24, 20);
                graphics.drawString(" 三龟乱斗", 35, 58, 20);
                graphics.drawString(" 返回", 45, 92, 20);
                break;
            // Paints the message and leaves the heavy work to the next pass, so the message is on
            // screen while the level and sprites load.
            case STATE_LOADING:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setColor(255, 255, 255);
                graphics.drawString("装载中...", 30, 100, 20);
                state = STATE_LOADING_DONE;
                break;
            case STATE_LOADING_DONE:
                // Replaces the whole sprite array with 54 images, /pic3/0.png to /pic3/53.png.
                loadSprites(54);
                state = STATE_COUNTDOWN;
                stateStart = now();
                break;
            // Results drawn once. Badges come from sprites[46], a strip of 15-pixel cells, one per
            // player; a 15 by 10 clip plus a shift of i * 15 shows cell i. Example with two
            // players: player 1's clip starts at 70 and the strip is drawn at 55.
            case STATE_RESULTS:
                System.gc();
                graphics.setColor(43, 85, 1);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawOutlinedText(graphics, "比赛结果", 64, 15, 1, 255, 0, 0, 255, 255, 0);
                int maxKo = 0;
                int xRightAlign = -10;
                // Columns are 30 pixels apart, starting at 40 for two players and at 30 for three.
                int startX = (playerCount == 2) ? 40 : 30;
                for (int i = 0; i < playerCount; i++) {
                    int xLeftAlign = i * 30;
                    graphics.setClip(startX + xLeftAlign, 50, 15, 10);
                    graphics.drawImage(sprites[46], startX + xLeftAlign - i * 15, 50, 20);
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.drawString(String.valueOf(players[i][6]), startX + 2 + xLeftAlign, 70, 20);
                    // Same strict comparison as in run(), so both pick the same winner.
                    if (players[i][6] > players[maxKo][6]) {
                        maxKo = i;
                    }
                }
                drawOutlinedText(graphics, "胜利者", 54, 90, 1, 255, 0, 0, 255, 255, 0);
                graphics.setClip(80, 94, 15, 10);
                graphics.drawImage(sprites[46], 80 - maxKo * 15, 94, 20);
                // STATE_RESULTS_SHOW has no case here, so this screen is painted once per entry to
                // STATE_RESULTS.
                state = STATE_RESULTS_SHOW;
                break;
            case STATE_COUNTDOWN:
                graphics.setColor(0, 174, 9);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawField();
                drawMarkers();
                drawPlayers();
                // The first second shows the frame at strip x 0 and the second second the frame at
                // strip x 51, drawn at 39 - 51 = -12, both through a 50 by 27 clip.
                if (System.currentTimeMillis() - stateStart >= 0 && System.currentTimeMillis() - stateStart <= 1000) {
                    graphics.setClip(39, 50, 50, 27);
                    graphics.drawImage(sprites[53], 39, 51, 20);
                }
                if (System.currentTimeMillis() - stateStart > 1000 && System.currentTimeMillis() - stateStart <= 2000) {
                    graphics.setClip(39, 50, 50, 27);
                    graphics.drawImage(sprites[53], -12, 51, 20);
                }
                // matchTime and lastMatchCheck are set at the moment play starts.
                if (System.currentTimeMillis() - stateStart > 2000) {
                    state = STATE_PLAYING;
                    matchTime = 0;
                    lastMatchCheck = now();
                }
                break;
            // Draw order sets the layering: flyers cover bodies and markers, and the scoreboard,
            // drawn last, covers everything within its 30 pixels.
            case STATE_PLAYING:
                drawField();
                drawMarkers();
                drawPlayers();
                if (mode == 3) {
                    drawFlyers();
                }
                drawStatusMessages();
                drawTimer();
                if (koOffset > -30) {
                    drawScoreboard(koOffset);
                }
                break;
            // Loads the arrow frames into banners[0], the only slot the sound menu reads.
            case STATE_SOUND_INIT:
                banners[0] = loadImage("b2");
                state = STATE_SOUND_MENU;
                break;
            case STATE_SOUND_MENU:
                graphics.setFont(smallFont);
                graphics.setColor(0, 174, 9);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setColor(255, 246, 1);
                graphics.fillRect(10, 10, 108, 88);
                graphics.setColor(0, 0, 0);
                drawOutlinedText(graphics, "声音开关", 64, 27, 1, 0, 0, 0, 255, 255, 255);
                drawOutlinedText(graphics, "返回", 5, 110, 0, 0, 0, 0, 255, 255, 255);
                // animCursor alternates between 0 and 2 every two ticks, nudging both arrows
                // outward.
                int animCursor = (animTick % 4) / 2 * 2;
                graphics.setClip(45 - animCursor, 57, 6, 8);
                graphics.drawImage(banners[0], 45 - animCursor - 6, 57, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(77 + animCursor, 57, 6, 8);
                direct.drawImage(banners[0], 77 + animCursor, 57, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if (soundOn) {
                    drawOutlinedText(graphics, "开", 64, 55, 1, 50, 0, 0, 255, 255, 255);
                } else {
                    drawOutlinedText(graphics, "关", 64, 55, 1, 50, 0, 0, 255, 255, 255);
                }
                break;
            // Static text screen; the left soft key returns to the main menu.
            case STATE_ABOUT:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setFont(smallFont);
                drawOutlinedText(graphics, "版本：1.0", 5, 10, 0, 255, 0, 0, 255, 255, 0);
                drawOutlinedText(graphics, "详情请访问：", 5, 25, 0, 255, 0, 0, 255, 255, 0);
                drawOutlinedText(graphics, "www.game-studio.example", 5, 40, 0, 255, 0, 0, 255, 255, 0);
                drawOutlinedText(graphics, "客户服务：", 5, 55, 0, 255, 0, 0, 255, 255, 0);
                drawOutlinedText(graphics, "致电：000-00000000", 5, 70, 0, 255, 0, 0, 255, 255, 0);
                drawOutlinedText(graphics, "或：support@game-studio.example", 5, 85, 0, 255, 0, 0, 255, 255, 0);
                drawOutlinedText(graphics, "(C)GAMESTUDIO 2004", 5, 100, 0, 255, 0, 0, 255, 255, 0);
                break;
            // Resets to the first page on every entry to help, then hands over to STATE_HELP,
            // which does the drawing.
            case STATE_RULES:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setColor(255, 255, 255);
                pageIndex = 0;
                state = STATE_HELP;
                break;
            // mode 0 to 3 means help was opened from the pause menu, so that arena's own text
            // comes first; -1 shows the general help followed by ARENA_HINT.
            case STATE_HELP:
                switch (mode) {
                    case 0:
                        drawTextPage(graphics, TITLE, ARENA1_TEXT + HELP_TEXT_FULL);
                        break;
                    case 1:
                        drawTextPage(graphics, TITLE, ARENA2_TEXT + HELP_TEXT_FULL);
                        break;
                    case 2:
                        drawTextPage(graphics, TITLE, ARENA3_TEXT + HELP_TEXT_FULL);
                        break;
                    case 3:
                        drawTextPage(graphics, TITLE, ARENA4_TEXT + HELP_TEXT_FULL);
                        break;
                    default:
                        drawTextPage(graphics, TITLE, HELP_TEXT_FULL + ARENA_HINT);
                        break;
                }
                break;
            // The field is redrawn, frozen, under the menu. Every item is drawn as white text with
            // a black edge, then the selected one again as black text with a red edge.
            case STATE_PAUSE_MENU:
                drawField();
                drawMarkers();
                drawPlayers();
                drawTimer();
                if (mode == 3) {
                    drawFlyers();
                }
                if (koOffset > -30) {
                    drawScoreboard(koOffset);
                }
                drawOutlinedText(graphics, "返回游戏", 64, 20, 1, 0, 0, 0, 255, 255, 255);
                drawOutlinedText(graphics, "查看帮助", 64, 40, 1, 0, 0, 0, 255, 255, 255);
                drawOutlinedText(graphics, "返回菜单", 64, 60, 1, 0, 0, 0, 255, 255, 255);
                drawOutlinedText(graphics, "退出游戏", 64, 80, 1, 0, 0, 0, 255, 255, 255);
                switch (pauseSelection) {
                    case 0:
                        drawOutlinedText(graphics, "返回游戏", 64, 20, 1, 255, 0, 0, 0, 0, 0);
                        break;
                    case 1:
                        drawOutlinedText(graphics, "查看帮助", 64, 40, 1, 255, 0, 0, 0, 0, 0);
                        break;
                    case 2:
                        drawOutlinedText(graphics, "返回菜单", 64, 60, 1, 255, 0, 0, 0, 0, 0);
                        break;
                    case 3:
                        drawOutlinedText(graphics, "退出游戏", 64, 80, 1, 255, 0, 0, 0, 0, 0);
                        break;
                }
                break;
            case STATE_BLANK:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                break;
            // Right soft leaves this screen whatever state led to it; see keyPressed.
            case STATE_PAUSED:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setFont(smallFont);
                drawOutlinedText(graphics, "暂停中，按右", 64, 40, 1, 255, 255, 0, 0, 0, 0);
                drawOutlinedText(graphics, "软键返回游戏...", 64, 70, 1, 255, 255, 0, 0, 0, 0);
                break;
        }
    }

    /**
     * Pages text by character: 8 to a line, 7 lines, 56 to a page. Each character is drawn alone
     * in a 13 by 14 cell, so a line holds 8 cells whatever the glyph widths.
     */
    private void drawTextPage(Graphics g, String title, String text) {
        int x = 0;
        int y = 0;
        // Index of the last page. Example: 120 characters give (119 / 8) / 7 = 2, so pages 0 to 2.
        int pages = (text.length() - 1) / 8 / 7;
        // Up and down in keyPressed can step past either end; the clamp here pulls pageIndex back
        // on the next paint.
        if (pageIndex >= pages) {
            pageIndex = pages;
        }
        if (pageIndex <= 0) {
            pageIndex = 0;
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(255, 255, 255);
        int boundaryX = 5;
        int boundaryY = 20;
        // Frame 112 by 103 from 5, 20.
        graphics.drawRect(boundaryX, boundaryY, 128 - boundaryX * 2 - 6, 128 - boundaryY - boundaryX);
        graphics.setFont(smallFont);
        graphics.drawString(title, 45, 5, 20);

        // First character of the page; it is a multiple of 8, so testing j % 8 breaks lines in
        // step with the page.
        int i = pageIndex * 7 * 8;
        for (int j = i; j < text.length(); j++) {
            if (j % 8 == 0 && j != i) {
                x = 0;
                y++;
            }
            // Stops after the seventh line.
            if (y == 7) {
                break;
            }
            graphics.drawString(text.substring(j, j + 1), 10 + x * 13, 23 + y * 14, 20);
            x++;
        }
        // Small squares mark more pages below, bottom right, and above, top right.
        if (pageIndex != pages) {
            graphics.fillRect(120, 118, 5, 5);
        }
        if (pageIndex != 0) {
            graphics.fillRect(120, 20, 5, 5);
        }
    }

    /**
     * Redraws the whole arena: grass, border, then for each tile its base image and any overlay
     * for its behaviour code.
     */
    private void drawField() {
        graphics.setColor(0, 174, 9);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawBackground(graphics);
        boolean animating = false;
        for (int i = 0; i < tiles.length; i++) {
            for (int j = 0; j < tiles[0].length; j++) {
                // Tiles with a behaviour code below 17 get base image sprites[map code - 10];
                // loadMap raises codes below 10 by 10 to line up with this index.
                if (tiles[i][j][2] < 17) {
                    graphics.drawImage(sprites[tiles[i][j][5] - 10],
                            tiles[i][j][0],
                            tiles[i][j][1], 20);
                }
                // Spawn corners cycle sprites 7 to 9 with globalTick.
                if (tiles[i][j][2] == 2) {
                    graphics.drawImage(sprites[7 + (globalTick % 3)],
                            tiles[i][j][0] + 1,
                            tiles[i][j][1] + 1, 20);
                } else if (tiles[i][j][2] == 3) {
                    // Hazard cells: for the first 8 values of tileTick after a change, sprites 10
                    // and 11 alternate every two ticks, then 12 and 13 alternate every tick.
                    animating = true;
                    if (tileTick < 8) {
                        graphics.drawImage(sprites[10 + ((tileTick / 2) % 2)],
                                tiles[i][j][0] + 1,
                                tiles[i][j][1] + 1, 20);
                    } else {
                        graphics.drawImage(sprites[12 + (tileTick % 2)],
                                tiles[i][j][0] + 1,
                                tiles[i][j][1] + 1, 20);
                    }
                } else if (tiles[i][j][2] == 4 || tiles[i][j][2] == 5) {
                    drawTile(graphics, i, j);
                }
            }
        }
        // tileTick only moves while some hazard is on screen, so the opening 8-tick animation is
        // not spent on phases with no hazard.
        if (animating) {
            tileTick++;
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Conveyor pieces by map code: 17 and 20 unrotated, 25 and 28 rotated 90, 33 and 36 mirrored
     * horizontally, 41 and 44 rotated 270. The second code of each pair adds a
     * 2-frame piece beside the 3-frame one.
     */
    private void drawTile(Graphics g, int i, int j) {
        DirectGraphics direct = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        switch (tiles[i][j][5]) {
            case 17:
                g.drawImage(sprites[14 + (globalTick % 3)],
                        tiles[i][j][0],
                        tiles[i][j][1], 20);
                break;
            case 20:
                g.drawImage(sprites[17 + (globalTick % 3)],
                        tiles[i][j][0],
                        tiles[i][j][1], 20);
                // The second piece, frames 20 and 21, goes beside the first at +25 pixels; the
                // rotated and flipped cases shift it by -4 or +25 on the matching axis instead.
                g.drawImage(sprites[20 + (globalTick % 2)],
                        tiles[i][j][0] + 25,
                        tiles[i][j][1], 20);
                break;
            case 25:
                direct.drawImage(sprites[14 + (globalTick % 3)],
                        tiles[i][j][0], tiles[i][j][1], 20, 90);
                break;
            case 28:
                direct.drawImage(sprites[17 + (globalTick % 3)],
                        tiles[i][j][0], tiles[i][j][1], 20, 90);
                direct.drawImage(sprites[20 + (globalTick % 2)],
                        tiles[i][j][0], tiles[i][j][1] - 4, 20, 90);
                break;
            case 33:
                direct.drawImage(sprites[14 + (globalTick % 3)],
                        tiles[i][j][0], tiles[i][j][1], 20, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 36:
                direct.drawImage(sprites[17 + (globalTick % 3)],
                        tiles[i][j][0], tiles[i][j][1], 20, DirectGraphics.FLIP_HORIZONTAL);
                direct.drawImage(sprites[20 + (globalTick % 2)],
                        tiles[i][j][0] - 4, tiles[i][j][1], 20, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 41:
                direct.drawImage(sprites[14 + (globalTick % 3)],
                        tiles[i][j][0], tiles[i][j][1], 20, 270);
                break;
            case 44:
                direct.drawImage(sprites[17 + (globalTick % 3)],
                        tiles[i][j][0], tiles[i][j][1], 20, 270);
                direct.drawImage(sprites[20 + (globalTick % 2)],
                        tiles[i][j][0], tiles[i][j][1] + 25, 20, 270);
                break;
        }
    }

    /**
     * Draws the pickups in slots 1 to 4, then in mode 2 the centre switch in slot 5.
     */
    private void drawMarkers() {
        for (int i = 1; i < markers.length - 1; i++) {
            // Attribute markers 1 to 3 each have three frames cycled by globalTick, with small
            // per-kind offsets to place them in the cell.
            if (markers[i][2] >= 1 && markers[i][2] < 4) {
                switch (markers[i][2]) {
                    case 1:
                        graphics.drawImage(sprites[22 + (globalTick % 3)],
                                markers[i][0] + 4, markers[i][1] + 4, 20);
                        break;
                    case 2:
                        graphics.drawImage(sprites[25 + (globalTick % 3)],
                                markers[i][0] + 2, markers[i][1] + 1, 20);
                        break;
                    case 3:
                        graphics.drawImage(sprites[28 + (globalTick % 3)],
                                markers[i][0], markers[i][1], 20);
                        break;
                }
            } else if (markers[i][2] >= 4 && markers[i][2] < 7) {
                // Item markers 4 to 6 share sprites[52], a strip of 12-pixel cells seen through a
                // 12 by 12 clip; cell kind - 4 is the normal image.
                graphics.setClip(markers[i][0] + 6, markers[i][1] + 6, 12, 12);
                // Once 13 s have passed since the last reshuffle, the frame in three where
                // animTick % 3 is 0 shows cell kind - 1, three cells further on, so items flash
                // before they change. Example: kind 5 shows cell 1 normally and cell 4 on the
                // flash frame.
                if (now() - lastMarkerTime > 13000) {
                    if (animTick % 3 > 0) {
                        graphics.drawImage(sprites[52],
                                markers[i][0] - (markers[i][2] - 4) * 12 + 6,
                                markers[i][1] + 6, 20);
                    } else {
                        graphics.drawImage(sprites[52],
                                markers[i][0] - (markers[i][2] - 1) * 12 + 6,
                                markers[i][1] + 6, 20);
                    }
                } else {
                    graphics.drawImage(sprites[52],
                            markers[i][0] - (markers[i][2] - 4) * 12 + 6,
                            markers[i][1] + 6, 20);
                }
            }
        }
        // sprites[51] holds 13-pixel switch frames, and the switch flag 0 or 1 picks one.
        if (mode == 2) {
            graphics.setClip(markers[5][0] + 6, markers[5][1] + 6, 13, 13);
            graphics.drawImage(sprites[51],
                    markers[5][0] - markers[5][2] * 13 + 6,
                    markers[5][1] + 6, 20);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }

    /**
     * Draws text with a one-pixel outline: eight copies in the shade colour at every neighbouring
     * offset, then the text in the fill colour on top. alignment 0 is left, 2 right, and 1 or any
     * other value centred, all anchored at the top.
     */
    private void drawOutlinedText(Graphics gfx, String text, int x, int y, int alignment, int shadeR, int shadeG, int shadeB, int fillR, int fillG, int fillB) {
        int alignFlags = 0;
        switch (alignment) {
            case 0:
                alignFlags = Graphics.TOP | Graphics.LEFT;
                break;
            case 1:
                alignFlags = Graphics.TOP | Graphics.HCENTER;
                break;
            case 2:
                alignFlags = Graphics.TOP | Graphics.RIGHT;
                break;
            default:
                alignFlags = Graphics.TOP | Graphics.HCENTER;
                break;
        }
        gfx.setColor(shadeR, shadeG, shadeB);
        gfx.drawString(text, x, y - 1, alignFlags);
        gfx.drawString(text, x, y + 1, alignFlags);
        gfx.drawString(text, x - 1, y, alignFlags);
        gfx.drawString(text, x + 1, y, alignFlags);
        gfx.drawString(text, x - 1, y - 1, alignFlags);
        gfx.drawString(text, x - 1, y + 1, alignFlags);
        gfx.drawString(text, x + 1, y - 1, alignFlags);
        gfx.drawString(text, x + 1, y + 1, alignFlags);
        gfx.setColor(fillR, fillG, fillB);
        gfx.drawString(text, x, y, alignFlags);
    }

    /**
     * sprites[0] is a 25-pixel border piece, laid five times along each edge. The top uses it as
     * is, the left rotated 90, the bottom flipped vertically and the
     * right rotated 270.
     */
    private void drawBackground(Graphics g) {
        DirectGraphics direct = DirectUtils.getDirectGraphics(g);
        for (int i = 0; i < 5; i++) {
            g.drawImage(sprites[0], i * 25, 0, 20);
            direct.drawImage(sprites[0], 0, i * 25, 20, 90);
            direct.drawImage(sprites[0], i * 25, 124, 20, DirectGraphics.FLIP_VERTICAL);
            direct.drawImage(sprites[0], 124, i * 25, 20, 270);
        }
    }

    private void drawTrail(int x1, int y1, int x2, int y2) {
        int[] trail = new int[4];
        trail[0] = x1;
        trail[1] = y1;
        trail[2] = x2;
        trail[3] = y2;
        int pixelStartX = trail[0] * 24 / 10 + 3;
        int pixelStartY = trail[1] * 24 / 10 + 3;
        int pixelEndX = trail[2] * 24 / 10 + 3;
        int pixelEndY = trail[3] * 24 / 10 + 3;
        if (trail[0] == trail[2]) {
            graphics.setColor(0xff0000);
            graphics.drawLine(pixelStartX + 1, pixelStartY, pixelEndX + 1, pixelEndY);
            graphics.drawLine(pixelStartX - 1, pixelStartY, pixelEndX - 1, pixelEndY);
            graphics.drawLine(pixelStartX, pixelStartY, pixelEndX, pixelEndY);
        } else {
            graphics.setColor(0, 0, 0);
            graphics.drawLine(pixelStartX, pixelStartY + 1, pixelEndX, pixelEndY + 1);
            graphics.drawLine(pixelStartX, pixelStartY - 1, pixelEndX, pixelEndY - 1);
            graphics.drawLine(pixelStartX, pixelStartY, pixelEndX, pixelEndY);
        }
        graphics.setColor(184, 166, 102);
        graphics.drawLine(pixelStartX, pixelStartY, pixelEndX, pixelEndY);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(pixelStartX, pixelStartY, pixelStartX, pixelStartY);
        graphics.drawLine(pixelEndX, pixelEndY, pixelEndX, pixelEndY);
    }

    /**
     * Draws each active body with its charge aura, badge, health pips and dash trail. It also
     * advances the trail frame counter, so trail timing follows paints rather than loop ticks.
     */
    private void drawPlayers() {
        DirectGraphics direct = DirectUtils.getDirectGraphics(graphics);
        int i = 0;
        // Body sprites are drawn 3 pixels up and left of the stored top-left.
        int j = -3;
        int k = -3;
        for (i = 0; i < players.length; i++) {
            int facing = players[i][9];
            if (players[i][2] != 0) {
                // Aura only for the human while charging: sprites[6] holds two 28-pixel frames
                // that alternate with animTick, drawn from 6 pixels up and left of the body.
                if (players[0][2] == 3 && i == 0) {
                    graphics.setClip(players[0][0] - 6, players[0][1] - 6, 28, 28);
                    graphics.drawImage(sprites[6],
                            players[0][0] - 6 - (animTick % 2) * 28, players[0][1] - 6, 20);
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Three body frames per attribute, starting at 28 + 3 * attribute, cover the 16
                // facings. Frame 0 serves facings 0, 4, 8 and 12, and frame 2 serves 2, 6, 10 and
                // 14. Frame 1 serves the odd facings and is mirrored for 3, 7, 11 and 15. For the
                // facings that reach it, each rotation expression gives only 0, 90, 180 or 270.
                // Example: facing 6 gives facing / 2 = 3, and (3 + 5) % 8 * 45 = 0.
                if (facing % 2 == 0) {
                    if ((facing / 2) % 2 == 0) {
                        direct.drawImage(sprites[28 + 3 * players[i][5]],
                                players[i][0] + j, players[i][1] + k, 20,
                                ((facing / 2 + 6) % 8) * 45);
                    } else {
                        direct.drawImage(sprites[28 + 3 * players[i][5] + 2],
                                players[i][0] + j, players[i][1] + k, 20,
                                ((facing / 2 + 5) % 8) * 45);
                    }
                } else {
                    if ((facing / 2) % 2 == 0) {
                        direct.drawImage(sprites[28 + 3 * players[i][5] + 1],
                                players[i][0] + j, players[i][1] + k, 20,
                                ((facing / 2 + 6) % 8) * 45);
                    } else {
                        direct.drawImage(sprites[28 + 3 * players[i][5] + 1],
                                players[i][0] + j, players[i][1] + k, 20,
                                DirectGraphics.FLIP_HORIZONTAL | ((9 - facing / 2) % 8) * 45);
                    }
                }
                // Health bar background above the body; the pips are drawn over it at the same
                // height.
                graphics.drawImage(sprites[48],
                        players[i][0] + SPRITE_PAD - 2, players[i][1] - 6, 20);
                // Player badge from the 15-pixel strip sprites[46], cell i, above and to the left
                // of the body.
                graphics.setClip(players[i][0] - 10, players[i][1] - 10, 15, 10);
                graphics.drawImage(sprites[46],
                        players[i][0] - 10 - i * 15, players[i][1] - 10, 20);
                // One 4-pixel pip per health point. The clip moves right by pip * 4, and the image
                // moves by the same amount plus (attribute - 1) * 4. So every pip shows column
                // attribute - 1 of sprites[49]; attribute 3 shows strip x 8 to 11.
                for (int pip = 0; pip < players[i][7]; pip++) {
                    graphics.setClip(players[i][0] + SPRITE_PAD - 2 + pip * 4,
                            players[i][1] - 6, 4, 4);
                    graphics.drawImage(sprites[49],
                            players[i][0] + SPRITE_PAD - 2 - (players[i][5] - 1 - pip) * 4,
                            players[i][1] - 6, 20);
                }
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Trail at the dash start: frames 31 to 33, each shown for two paints, so column
                // 12 runs from 0 to 6 and the trail stops there.
                if (players[i][2] == 2 && players[i][12] < 6) {
                    graphics.drawImage(sprites[31 + players[i][12] / 2],
                            players[i][10] - 8, players[i][11] - 6, 20);
                    players[i][12]++;
                }
            }
        }
    }

    /**
     * Announces a new invincibility or power pickup during its first second. At most one message
     * is drawn per frame, taken in player order, at y 20 for the first player, 80 for the second
     * and 50 for any other.
     */
    private void drawStatusMessages() {
        int ypos = 0;
        boolean drawn = false;
        for (int i = 0; i < players.length; i++) {
            if (i == 0) {
                ypos = 20;
            } else if (i == 1) {
                ypos = 80;
            } else {
                ypos = 50;
            }
            // An idle timer of 0 makes the difference the whole clock value, far over 1000, so no
            // message shows.
            if (now() - playerTimers[i][0] > 0 && now() - playerTimers[i][0] <= 1000 && !drawn) {
                drawOutlinedText(graphics, (i + 1) + "P暂时无敌5秒", 64, ypos, 1, 255, 255, 255, 0, 0, 0);
                drawn = true;
            }
            if (now() - playerTimers[i][1] > 0 && now() - playerTimers[i][1] <= 1000 && !drawn) {
                drawOutlinedText(graphics, (i + 1) + "P威力加倍5秒", 64, ypos, 1, 255, 255, 255, 0, 0, 0);
                drawn = true;
            }
        }
    }

    private void drawFlyers() {
        for (int i = 0; i < flyers.length; i++) {
            if (flyers[i][2] != 0) {
                graphics.drawImage(sprites[50],
                        flyers[i][0], flyers[i][1], 20);
            }
        }
    }

    /**
     * Draws M:SS from sprites[47], a strip of 9-pixel digit cells, each digit through its own
     * clip. Example: 75000 ms gives minutes 1 and seconds 15; the minutes strip is drawn at 96 - 9
     * = 87, so cell 1 shows.
     */
    private void drawTimer() {
        int minutes = (int) ((matchTime / 1000 / 60) % 60);
        int seconds = (int) (matchTime / 1000 % 60);
        int y = 110 + 3;
        graphics.setClip(96, y, 9, 15);
        graphics.drawImage(sprites[47], 96 - minutes * 9, y, 20);
        graphics.setClip(106, y, 9, 15);
        // Separator: the strip is placed so its columns from 89 on fall into the clip at 106.
        graphics.drawImage(sprites[47], 106 - 89, y, 20);
        graphics.setClip(109, y, 9, 15);
        graphics.drawImage(sprites[47], 109 - (seconds / 10) * 9, y, 20);
        graphics.setClip(118, y, 8, 15);
        graphics.drawImage(sprites[47], 118 - (seconds % 10) * 9, y, 20);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Panel 30 pixels high at y yCompensation with each player's badge and KO count 34 pixels
     * apart; counts of 10 or more start 6 pixels further left to fit two digits. Below it a row of
     * attribute icons reads 4 > 3 > 2 > 4, each beating the next as in compareAttr, and the icon
     * of the human's attribute blinks by alternating with sprites[45].
     */
    private void drawScoreboard(int yCompensation) {
        graphics.setFont(smallFont);
        graphics.setColor(0xd85100);
        graphics.fillRect(0, yCompensation, 128, 30);
        graphics.setColor(0x913701);
        graphics.drawLine(0, 0 + yCompensation, 0, 30 + yCompensation);
        graphics.drawLine(127, 0 + yCompensation, 127, 30 + yCompensation);
        graphics.drawLine(0, 30 + yCompensation, 128, 30 + yCompensation);
        drawOutlinedText(graphics, "KO", 5, 2 + yCompensation, 0, 0, 0, 0, 255, 255, 0);
        drawOutlinedText(graphics, ":", 20, 1 + yCompensation, 0, 0, 0, 0, 255, 255, 0);
        int k = 0;
        for (int i = 0; i < playerCount; i++) {
            int x = i * 34;
            graphics.setClip(k + 25 + x, 2 + yCompensation, 15, 10);
            graphics.drawImage(sprites[46], k + 25 + x - i * 15, 2 + yCompensation, 20);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (players[i][6] < 10) {
                drawOutlinedText(graphics, String.valueOf(players[i][6]), 45 + x, 2 + yCompensation, 0, 0, 0, 0, 255, 255, 0);
            } else {
                drawOutlinedText(graphics, String.valueOf(players[i][6]), 39 + x, 2 + yCompensation, 0, 0, 0, 0, 255, 255, 0);
            }
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0, 0, 0);
        int x = 0;
        int y = 10 + yCompensation;
        if (players[0][5] == 4) {
            graphics.drawImage(sprites[42 + 3 * (animTick % 2)], 0 + x, y, 20);
        } else {
            graphics.drawImage(sprites[42], 0 + x, y, 20);
        }
        graphics.drawString(">", 19, 15 + yCompensation, 20);
        if (players[0][5] == 3) {
            graphics.drawImage(sprites[39 + 6 * (animTick % 2)], 0 + x + 26, y, 20);
        } else {
            graphics.drawImage(sprites[39], 0 + x + 26, y, 20);
        }
        graphics.drawString(">", 45, 15 + yCompensation, 20);
        if (players[0][5] == 2) {
            graphics.drawImage(sprites[36 + 9 * (animTick % 2)], 0 + x + 52, y, 20);
        } else {
            graphics.drawImage(sprites[36], 0 + x + 52, y, 20);
        }
        graphics.drawString(">", 71, 15 + yCompensation, 20);
        if (players[0][5] == 4) {
            graphics.drawImage(sprites[42 + 3 * (animTick % 2)], 0 + x + 78, y, 20);
        } else {
            graphics.drawImage(sprites[42], 0 + x + 78, y, 20);
        }
    }

    /**
     * Clears held flags for both the arrow codes and keys 2, 4, 6 and 8 in every state, so a
     * release is seen whatever state the game is in.
     */
    protected final void keyReleased(int keyCode) {
        if (keyCode == -3 || keyCode == KEY_NUM4) {
            leftHeld = false;
        }
        if (keyCode == -4 || keyCode == KEY_NUM6) {
            rightHeld = false;
        }
        if (keyCode == -1 || keyCode == KEY_NUM2) {
            upHeld = false;
        }
        if (keyCode == -2 || keyCode == KEY_NUM8) {
            downHeld = false;
        }
        // Releasing key 5 fires the dash. startDash picks the distance from how long the key was
        // held.
        if (keyCode == KEY_NUM5) {
            powerHeld = false;
            if (state == STATE_PLAYING) {
                startDash(0);
            }
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    // raw Nokia key codes: -1 up, -2 down, -3 left, -4 right, -5 select, -6 left soft key, -7 right soft key
    protected final void keyPressed(int keyCode) {
        // Keys are handled only in the states listed; a key in any other state, splash and loading
        // included, is ignored.
        switch (state) {
            // Left soft opens the item under menuCursor: 0 arena select, 1 help, 2 sound, 3 about,
            // 4 exit. Right soft exits at once.
            case STATE_MAIN_MENU:
                if (keyCode == -6) {
                    switch (menuCursor) {
                        case 0:
                            state = STATE_ARENA_INIT;
                            break;
                        case 1:
                            state = STATE_RULES;
                            break;
                        case 2:
                            state = STATE_SOUND_INIT;
                            menuCursor = 0;
                            break;
                        case 3:
                            state = STATE_ABOUT;
                            break;
                        case 4:
                            tortoise.exitApp();
                            break;
                    }
                }
                if (keyCode == -7) {
                    tortoise.exitApp();
                }
                // Left and right wrap over 0 to 4 and set slideOffset so paint shows the pressed
                // arrow.
                if (keyCode == -3) {
                    if (menuCursor == 0) {
                        menuCursor = 4;
                    } else {
                        menuCursor--;
                    }
                    slideOffset = -4;
                }
                if (keyCode == -4) {
                    if (menuCursor == 4) {
                        menuCursor = 0;
                    } else {
                        menuCursor++;
                    }
                    slideOffset = 4;
                }
                break;
            case STATE_ARENA_SELECT:
                // The arena index becomes mode, which initLevel and loadMap read when loading
                // starts; right soft goes back to the main menu.
                if (keyCode == -6) {
                    mode = menuCursor;
                    savedCursor = menuCursor;
                    state = STATE_MODE_INIT;
                }
                if (keyCode == -7) {
                    state = STATE_MAIN_INIT;
                }
                if (keyCode == -1) {
                    if (menuCursor == 0) {
                        menuCursor = 3;
                    } else {
                        menuCursor--;
                    }
                }
                if (keyCode == -2) {
                    if (menuCursor == 3) {
                        menuCursor = 0;
                    } else {
                        menuCursor++;
                    }
                }
                break;
            case STATE_MODE_SELECT:
                // Items 0 and 1 set playerCount to 2 or 3 and start loading; item 2 and right soft
                // go back to arena select.
                if (keyCode == -6) {
                    switch (menuCursor) {
                        case 0:
                            playerCount = 2;
                            state = STATE_LOADING;
                            break;
                        case 1:
                            playerCount = 3;
                            state = STATE_LOADING;
                            break;
                        case 2:
                            state = STATE_ARENA_INIT;
                            break;
                    }
                }
                if (keyCode == -7) {
                    state = STATE_ARENA_INIT;
                }

                if (keyCode == -1) {
                    if (menuCursor == 0) {
                        menuCursor = 2;
                    } else {
                        menuCursor--;
                    }
                }
                if (keyCode == -2) {
                    if (menuCursor == 2) {
                        menuCursor = 0;
                    } else {
                        menuCursor++;
                    }
                }
                break;
            case STATE_PLAYING:
                // Pressing 5 restarts the charge count; run() counts while it is held and
                // keyReleased fires the dash.
                if (keyCode == KEY_NUM5) {
                    powerHeld = true;
                    players[0][14] = 0;
                }
                // Left soft opens the pause menu over the frozen field; right soft goes to the
                // black pause screen and remembers STATE_PLAYING.
                if (keyCode == -6) {
                    state = STATE_PAUSE_MENU;
                    pauseStart = now();
                }
                if (keyCode == -7) {
                    previousState = state;
                    state = STATE_PAUSED;
                    pauseStart = now();
                }
                // Down starts the scoreboard sliding in; keyReleased ends it.
                if (keyCode == -2) {
                    downHeld = true;
                }
                break;
            case STATE_PAUSED:
                if (keyCode == -7) {
                    if (previousState != STATE_PAUSE_MENU) {
                        totalPlayTime += now() - hideStart;
                    }
                    // Menu states go back through their INIT state so their full screen is drawn
                    // again.
                    switch (previousState) {
                        case STATE_MAIN_MENU:
                            state = STATE_MAIN_INIT;
                            break;
                        case STATE_ARENA_SELECT:
                            state = STATE_ARENA_INIT;
                            break;
                        case STATE_MODE_SELECT:
                            state = STATE_MODE_INIT;
                            break;
                        // Back to play: a charge in progress drops to spinning, the held flags and
                        // scoreboard are cleared, and lastMatchCheck is reset so the paused time
                        // does not count.
                        case STATE_PLAYING:
                            if (players[0][2] == 3) {
                                players[0][2] = 1;
                                players[0][14] = 0;
                            }
                            koOffset = -30;
                            downHeld = false;
                            powerHeld = false;
                            lastMatchCheck = now();
                            state = STATE_PLAYING;
                            break;
                        // STATE_RESULTS draws the results again; the result sound does not repeat,
                        // since beatTimer is no longer 0.
                        case STATE_RESULTS_SHOW:
                            state = STATE_RESULTS;
                            break;
                        case STATE_SOUND_MENU:
                            state = STATE_SOUND_INIT;
                            break;
                        // Other states, such as the pause menu or help, continue directly.
                        default:
                            state = previousState;
                            break;
                    }
                }
                break;
            case STATE_ABOUT:
                if (keyCode == -6) {
                    state = STATE_MAIN_INIT;
                }
                break;
            case STATE_HELP:
                // Up and down may step past the ends; drawTextPage clamps pageIndex on the next
                // paint.
                if (keyCode == -1) {
                    pageIndex--;
                }
                if (keyCode == -2) {
                    pageIndex++;
                }
                // mode below 0 means help was opened from the main menu.
                if (keyCode == -6) {
                    if (mode < 0) {
                        state = STATE_MAIN_INIT;
                    } else {
                        state = STATE_PAUSE_MENU;
                    }
                }
                break;
            case STATE_SOUND_MENU:
                // Select or left soft leaves, stopping the music if sound was switched off; left
                // and right each toggle sound.
                if (keyCode == -6 || keyCode == -5) {
                    state = STATE_MAIN_INIT;
                    menuCursor = 0;
                    mode = -1;
                    if (!soundOn && startSound != null) {
                        startSound.stop();
                    }
                }
                if (keyCode == -3) {
                    soundOn = !soundOn;
                }
                if (keyCode == -4) {
                    soundOn = !soundOn;
                }
                break;
            case STATE_CREDITS_WAIT:
                if (keyCode == -6) {
                    state = STATE_MAIN_INIT;
                }
                break;
            case STATE_PAUSE_MENU:
                // Left soft runs the selected item: 0 resumes, resetting lastMatchCheck so the
                // menu time is skipped; 1 opens help, which returns here; 2 goes to the main menu;
                // 3 exits.
                if (keyCode == -6) {
                    switch (pauseSelection) {
                        case 0:
                            state = STATE_PLAYING;
                            lastMatchCheck = now();
                            totalPlayTime += now() - pauseStart;
                            break;
                        case 1:
                            state = STATE_RULES;
                            break;
                        case 2:
                            state = STATE_MAIN_INIT;
                            break;
                        case 3:
                            tortoise.exitApp();
                            break;
                    }
                    // Every choice resets the selection, so the menu opens on the first item next
                    // time.
                    pauseSelection = 0;
                }
                // Down and up wrap over the four items.
                if (keyCode == -2) {
                    if (pauseSelection == 3) {
                        pauseSelection = 0;
                    } else {
                        pauseSelection++;
                    }
                }
                if (keyCode == -1) {
                    if (pauseSelection == 0) {
                        pauseSelection = 3;
                    } else {
                        pauseSelection--;
                    }
                }
                break;
            case STATE_BLANK:
                if (keyCode == -6) {
                    tortoise.exitApp();
                }
                break;
            case STATE_RESULTS_SHOW:
                // Left soft goes to arena select for another match.
                if (keyCode == -6) {
                    state = STATE_ARENA_INIT;
                }
                break;
        }
    }

    /**
     * Loads /name.png; on failure it prints the name and returns null, leaving that slot empty.
     */
    private final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            System.out.println("image load error : " + name);
            return null;
        }
    }

    /**
     * Loads /pic3/0.png up to count - 1 in order. The first file that fails ends the loop, so that
     * slot and every later one stay null.
     */
    private void loadSprites(int count) {
        int i = 0;
        sprites = new Image[count];
        try {
            for (i = 0; i < count; i++) {
                sprites[i] = Image.createImage("/pic3/" + i + ".png");
            }
        } catch (Exception e) {
            System.out.println("img load error :" + i + ".png");
            sprites[i] = null;
        }
        System.out.println("load img success");
    }

    private final void loadSpriteSheet(String name) {
        int totalSize;
        int loaderLengths[] = {113, 205, 175, 133, 136, 214, 220, 228, 214, 222, 229, 214, 221, 226, 214, 232, 229, 163, 189, 311, 312, 626, 310, 355, 362, 396, 155, 268, 165, 295, 240, 106, 106};
        int offset = 0;
        totalSize = 0;
        for (int k = 0; k < loaderLengths.length; k++) {
            totalSize += loaderLengths[k];
        }

        byte[] data = null;
        int i = 0;
        try {
            InputStream is = null;
            try {
                is = this.getClass().getResourceAsStream("/" + name);
                data = new byte[totalSize];
                is.read(data);
            } catch (IOException e) {
                System.out.println("read file error : " + e.getMessage());
            }
            is.close();
            for (int k = 0; k < loaderLengths.length; k++) {
                sprites[k] = Image.createImage(data, offset, loaderLengths[k]);
                offset += loaderLengths[k];
            }
            data = null;
            System.gc();
            Thread.yield();
        } catch (Exception ex) {
            System.out.println("I/O OPERATION ERROR: " + ex.getMessage());
        }
    }

    private boolean onSegment(int x1, int y1, int x2, int y2, int x3, int y3) {
        boolean flag = false;
        int result = crossProduct(x1 - x3, y1 - y3, x3 - x2, y3 - y2);
        if ((x3 >= Math.min(x1, x2)) && (x3 <= Math.max(x1, x2))
                && (y3 >= Math.min(y1, y2)) && (y3 <= Math.max(y1, y2))) {
            if (result == 0) {
                flag = true;
            }
        }
        return flag;
    }

    private boolean rectsOverlap(int x1, int y1, int w1, int h1,
                                 int x2, int y2, int w2, int h2) {
        boolean flag = false;
        if (x1 >= x2 && x1 <= (x2 + w2) && y1 >= y2 && y1 <= (y2 + h2)) {
            flag = true;
        }
        if (x1 + w1 >= x2 && x1 + w1 <= (x2 + w2) && y1 >= y2 && y1 <= (y2 + h2)) {
            flag = true;
        }
        if (x1 >= x2 && x1 <= (x2 + w2) && y1 + h1 >= y2 && y1 + h1 <= (y2 + h2)) {
            flag = true;
        }
        if (x1 + w1 >= x2 && x1 + w1 <= (x2 + w2) && y1 + h1 >= y2 && y1 + h1 <= (y2 + h2)) {
            flag = true;
        }
        if (x2 >= x1 && x2 <= (x1 + w1) && y2 >= y1 && y2 <= (y1 + h1)) {
            flag = true;
        }
        if (x2 + w2 >= x1 && x2 + w2 <= (x1 + w1) && y2 >= y1 && y2 <= (y1 + h1)) {
            flag = true;
        }
        if (x2 >= x1 && x2 <= (x1 + w1) && y2 + h2 >= y1 && y2 + h2 <= (y1 + h1)) {
            flag = true;
        }
        if (x2 + w2 >= x1 && x2 + w2 <= (x1 + w1) && y2 + h2 >= y1 && y2 + h2 <= (y1 + h1)) {
            flag = true;
        }
        return flag;
    }

    /**
     * True when the centres are at most r1 + r2 apart, compared as squares so no root is needed;
     * touching counts. Example: centres 18 apart with radii 9 and 9 overlap.
     */
    private boolean circlesOverlap(int x1, int y1, int r1, int x2, int y2, int r2) {
        boolean flag = false;
        if ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) <= (r1 + r2) * (r1 + r2)) {
            flag = true;
        }
        return flag;
    }

    private boolean segmentIntersectsRect(int x1, int y1, int x2, int y2,
                                          int rx1, int ry1, int rx2, int ry2) {
        if (!rectsOverlap(x1, y1, x2 - x1, y2 - y1, rx1, ry1, rx2 - rx1, ry2 - ry1)) {
            return false;
        }
        if (crossProduct(x1 - rx1, y1 - ry1, rx2 - rx1, ry2 - ry1)
                * crossProduct(rx2 - rx1, ry2 - ry1, x2 - rx1, y2 - ry1) < 0) {
            return false;
        }
        if (crossProduct(rx1 - x1, ry1 - y1, x2 - x1, y2 - y1)
                * crossProduct(x2 - x1, y2 - y1, rx2 - x1, ry2 - y1) < 0) {
            return false;
        }
        return true;
    }

    /**
     * True when either end point lies within r of the centre, or when the line is vertical or
     * horizontal and the centre lies within r of it across its direction. Example: centre x 9 with
     * r 8 against the left wall at x 2 gives |9 - 2| = 7, a hit.
     */
    private boolean circleHitsLine(int px, int py, int r, int x1, int y1, int x2, int y2) {
        if ((px - x1) * (px - x1) + (py - y1) * (py - y1) <= r * r) {
            return true;
        }
        if ((px - x2) * (px - x2) + (py - y2) * (py - y2) <= r * r) {
            return true;
        }
        if (x1 == x2 && Math.abs(px - x1) <= r) {
            return true;
        }
        if (y1 == y2 && Math.abs(py - y1) <= r) {
            return true;
        }
        return false;
    }

    /**
     * True when px, py lies inside the rectangle shrunk by pm on every side. Example: margin 3 on
     * 3, 3, 120, 120 accepts 6 to 120 on each axis.
     */
    private boolean insideRect(int px, int py, int pm, int ox, int oy,
                               int ow, int oh) {
        if (px >= ox + pm && px <= ox + ow - pm
                && py >= oy + pm && py <= oy + oh - pm) {
            return true;
        }
        return false;
    }

    /**
     * True when the point is within r of the centre, the boundary included.
     */
    private boolean pointInCircle(int px, int py, int cx, int cy, int r) {
        if ((cx - px) * (cx - px) + (cy - py) * (cy - py) > r * r) {
            return false;
        }
        return true;
    }

    private boolean pointInRect(int px, int py, int rx1, int ry1, int rx2, int ry2) {
        if (px >= rx1 && px <= rx1 + rx2 && py >= ry1 && py <= ry1 + ry2) {
            return true;
        }
        return false;
    }

    /**
     * Refills pickup slots 1 to 4. A slot under an active body is emptied and stays empty until
     * the next reshuffle. Each other slot draws a kind index 0 to 3, drawing again up to four
     * times to avoid an index already used, so a repeat can still remain; index 3 stands for any
     * item, whose kind is drawn from 4 to 6.
     */
    private void assignMarkers() // 类型0表示空，1~3表示属性，4加血，5暂时无敌，6威力加倍
    {
        boolean assigned[] = {false, false, false, false};
        boolean canAssign[] = {true, true, true, true};
        int markerIndex = 0;
        int markerCount = 4;
        // Each slot is tested at the cell where initLevel put it in this arena.
        for (int i = 0; i < canAssign.length; i++) {
            // A body whose centre is within 16 pixels of the slot cell's centre blocks that slot.
            for (int j = 0; j < players.length; j++) {
                if (players[j][2] != 0
                        && circlesOverlap(markers[i + 1][0] + TILE_HALF,
                        markers[i + 1][1] + TILE_HALF,
                        TILE_HALF,
                        players[j][0] + TILE_HALF,
                        players[j][1] + TILE_HALF,
                        TILE_HALF)) {
                    canAssign[i] = false;
                }
            }
        }
        // Every slot is cleared first, so a blocked slot ends empty.
        for (int i = 1; i < markers.length - 1; i++) {
            markers[i][2] = 0;
            if (canAssign[i - 1]) {
                int r = 0;
                markerIndex = randomInt(markerCount);
                while (assigned[markerIndex] && r < markerCount) {
                    markerIndex = randomInt(markerCount);
                    r++;
                }
                // Index 0 to 2 becomes attribute marker kind 1 to 3; updatePlayer gives attribute
                // kind + 1 on pickup. Example: index 1 gives kind 2, which sets attribute 3.
                if (markerIndex != markerCount - 1) {
                    markers[i][2] = markerIndex + 1;
                } else {
                    markers[i][2] = 4 + randomInt(markerCount - 1);
                }
                assigned[markerIndex] = true;
            }
        }
    }

    /**
     * Respawns player at a spawn corner, (0,0), (0,4), (4,0) or (4,4), chosen at random among
     * those with behaviour code 2 that no active body is near, and resets its dash state, health,
     * attribute and spin phase.
     */
    private void placePlayer(int player) {
        int[][] spawnPoints = {
                {0, 0},
                {0, 4},
                {4, 0},
                {4, 4}
        };
        int unassignedCount = 4;
        // The taken flags are rebuilt on each call from where the bodies are now.
        tiles[0][0][4] = 0;
        tiles[0][4][4] = 0;
        tiles[4][0][4] = 0;
        tiles[4][4][4] = 0;
        for (int i = 0; i < players.length; i++) {
            for (int j = 0; j < spawnPoints.length; j++) {
                // A corner counts as taken when an active body's centre is within 48 pixels of the
                // corner's centre, radius 40 plus 8. applyDamage sets the player being placed to
                // out before calling, so it does not block its own corner.
                if (players[i][2] != 0
                        && circlesOverlap(tiles[spawnPoints[j][0]][spawnPoints[j][1]][0] + TILE_HALF,
                        tiles[spawnPoints[j][0]][spawnPoints[j][1]][1] + TILE_HALF,
                        TILE_HALF * 5,
                        players[i][0] + TILE_HALF,
                        players[i][1] + TILE_HALF,
                        TILE_HALF)) {
                    tiles[spawnPoints[j][0]][spawnPoints[j][1]][4] = 1;
                    unassignedCount--;
                }
            }
        }
        if (unassignedCount > 0) {
            // The walk below stops at the free spawn corner whose position among the free ones
            // equals randomSpot.
            int randomSpot = randomInt(unassignedCount);
            int currentSpot = 0;
            for (int j = 0; j < spawnPoints.length; j++) {
                if (tiles[spawnPoints[j][0]][spawnPoints[j][1]][2] == 2
                        && tiles[spawnPoints[j][0]][spawnPoints[j][1]][4] == 0) {
                    if (currentSpot == randomSpot) {
                        // Corner cell plus 4 centres the 16-pixel body box in the 24-pixel cell.
                        players[player][0] = tiles[spawnPoints[j][0]][spawnPoints[j][1]][0] + TILE_HALF / 2;
                        players[player][1] = tiles[spawnPoints[j][0]][spawnPoints[j][1]][1] + TILE_HALF / 2;
                        players[player][2] = 1;
                        players[player][3] = 0;
                        players[player][4] = 0;
                        players[player][14] = 0;
                        players[player][15] = 0;
                        // Attribute 2 to 4, full health 5 and spin phase 0 to 15; the KO count in
                        // column 6 is kept.
                        players[player][5] = 2 + randomInt(3);
                        players[player][7] = 5;
                        players[player][8] = randomInt(16);
                        tiles[spawnPoints[j][0]][spawnPoints[j][1]][4] = 1;
                        currentSpot++;
                        break;
                    }
                    currentSpot++;
                }
            }
        }
    }

    /**
     * Turns the eight edge-middle cells, (0,1), (0,3), (1,0), (1,4), (3,0), (3,4), (4,1) and
     * (4,3), into hazards (3) when type is 1 and into plain cells (1) when it is 0.
     */
    private void setTerrain(int x, int y, int type) // 类型0/1代表封闭/开放
    {
        switch (type) {
            case 0:
                tiles[0][1][2] = 1;
                tiles[0][3][2] = 1;
                tiles[1][0][2] = 1;
                tiles[1][4][2] = 1;
                tiles[3][0][2] = 1;
                tiles[3][4][2] = 1;
                tiles[4][1][2] = 1;
                tiles[4][3][2] = 1;
                break;
            case 1:
                tiles[0][1][2] = 3;
                tiles[0][3][2] = 3;
                tiles[1][0][2] = 3;
                tiles[1][4][2] = 3;
                tiles[3][0][2] = 3;
                tiles[3][4][2] = 3;
                tiles[4][1][2] = 3;
                tiles[4][3][2] = 3;
                break;
        }
    }

    /**
     * Moves the single active hazard among the four cells next to the centre in the order (1,2),
     * (2,3), (3,2), (2,1), one step per HOLD_TICKS.
     */
    private void rotateSwitches() {
        int animDuration = 4 * HOLD_TICKS;

        // True only on the first tick of each 40-tick phase, when the phase of the previous tick,
        // wrapped so that tick 0 looks back to 159, differs from the current one. Example:
        // animTick 40 compares phase 0 of tick 39 with phase 1 and switches to pattern 1.
        if ((((animTick + animDuration - 1) % animDuration) / HOLD_TICKS) != (animTick / HOLD_TICKS)) {
            switch (animTick / HOLD_TICKS) {
                case 0:
                    tiles[1][2][2] = 3;
                    tiles[2][3][2] = 1;
                    tiles[3][2][2] = 1;
                    tiles[2][1][2] = 1;
                    break;
                case 1:
                    tiles[1][2][2] = 1;
                    tiles[2][3][2] = 3;
                    tiles[3][2][2] = 1;
                    tiles[2][1][2] = 1;
                    break;
                case 2:
                    tiles[1][2][2] = 1;
                    tiles[2][3][2] = 1;
                    tiles[3][2][2] = 3;
                    tiles[2][1][2] = 1;
                    break;
                case 3:
                    tiles[1][2][2] = 1;
                    tiles[2][3][2] = 1;
                    tiles[3][2][2] = 1;
                    tiles[2][1][2] = 3;
                    break;
            }
            // Restarts the hazard's opening animation for the newly active cell.
            tileTick = 1;
        }
    }

    /**
     * Belts in mode 1, each tested as a rectangle with margin 2 around a body's centre: the row 1
     * belt pulls left and the row 3 belt pushes right by one pixel every other tick, the column 3
     * belt pulls up and the column 1 belt pushes down by one pixel every tick. A body is not moved
     * when its moved position would touch another active body.
     */
    private void carryOnConveyors() {
        boolean flag1 = false;
        for (int i = 0; i < players.length; i++) {
            // Row 1 belt: 60 by 25 from 10 pixels left of its first cell, so it reaches past the
            // left edge. Centres from x -5 to 51 and y 29 to 50 count; a body carried below x 6 is
            // knocked out by run().
            if (players[i][2] != 0
                    && insideRect(players[i][0] + TILE_HALF, players[i][1] + TILE_HALF, 2,
                    tiles[1][0][0] - 10,
                    tiles[1][0][1],
                    60,
                    25)) {
                // Blocking test: this body's top-left moved one pixel in the belt's direction,
                // radius 9, against each other body's top-left, radius 9.
                for (int j = 0; j < players.length; j++) {
                    if (players[j][2] != 0
                            && j != i
                            && circlesOverlap(players[i][0] - 1, players[i][1], 9, players[j][0], players[j][1], 9)) {
                        flag1 = true;
                    }
                }
                if (!flag1) {
                    if (animTick % 2 == 0) {
                        players[i][0]--;
                    }
                }
                // Reset so the next belt test starts clear.
                flag1 = false;
            }
            if (players[i][2] != 0
                    && insideRect(players[i][0] + TILE_HALF, players[i][1] + TILE_HALF, 2,
                    tiles[3][3][0],
                    tiles[3][3][1],
                    60,
                    25)) {
                for (int j = 0; j < players.length; j++) {
                    if (players[j][2] != 0
                            && j != i
                            && circlesOverlap(players[i][0] + 1, players[i][1], 9, players[j][0], players[j][1], 9)) {
                        flag1 = true;
                    }
                }
                if (!flag1) {
                    if (animTick % 2 == 0) {
                        players[i][0]++;
                    }
                }
                flag1 = false;
            }
            // Column 3 belt: 25 by 60 from 10 pixels above its top cell, pulling toward the top
            // edge.
            if (players[i][2] != 0
                    && insideRect(players[i][0] + TILE_HALF, players[i][1] + TILE_HALF, 2,
                    tiles[0][3][0],
                    tiles[0][3][1] - 10,
                    25,
                    60)) {
                for (int j = 0; j < players.length; j++) {
                    if (players[j][2] != 0
                            && j != i
                            && circlesOverlap(players[i][0], players[i][1] - 1, 9, players[j][0], players[j][1], 9)) {
                        flag1 = true;
                    }
                }
                if (!flag1) {
                    players[i][1]--;
                }
                flag1 = false;
            }
            // Column 1 belt: 25 by 60 from cell (3,1) down past the bottom edge.
            if (players[i][2] != 0
                    && insideRect(players[i][0] + TILE_HALF, players[i][1] + TILE_HALF, 2,
                    tiles[3][1][0],
                    tiles[3][1][1],
                    25,
                    60)) {
                for (int j = 0; j < players.length; j++) {
                    if (players[j][2] != 0
                            && j != i
                            && circlesOverlap(players[i][0], players[i][1] + 1, 9, players[j][0], players[j][1], 9)) {
                        flag1 = true;
                    }
                }
                if (!flag1) {
                    players[i][1]++;
                }
                flag1 = false;
            }
        }
    }

    /**
     * True when any hazard cell, code 3, lies within 14 pixels of the player, centre to centre:
     * radius 6 for the cell plus TILE_HALF for the body.
     */
    private boolean touchesHazard(int player) {
        boolean hit = false;
        for (int i = 0; i < tiles.length; i++) {
            for (int j = 0; j < tiles[0].length; j++) {
                if (tiles[i][j][2] == 3
                        && circlesOverlap(tiles[i][j][0] + TILE_HALF,
                        tiles[i][j][1] + TILE_HALF,
                        6,
                        players[player][0] + TILE_HALF,
                        players[player][1] + TILE_HALF,
                        TILE_HALF)) {
                    hit = true;
                }
            }
        }
        return hit;
    }

    private int dominantAttribute() {
        int code = -1;
        boolean hasF = false;
        boolean hasW = false;
        boolean hasI = false;
        for (int i = 0; i < players.length; i++) {
            if (players[i][2] != 0 && players[i][5] == 2) {
                hasF = true;
            }
            if (players[i][2] != 0 && players[i][5] == 3) {
                hasW = true;
            }
            if (players[i][2] != 0 && players[i][5] == 4) {
                hasI = true;
            }
        }
        if (hasF && hasW && hasI) {
            code = -1;
        } else if (hasF && hasW) {
            code = 3;
        } else if (hasW && hasI) {
            code = 4;
        } else if (hasI && hasF) {
            code = 2;
        } else if (hasF) {
            code = 3;
        } else if (hasW) {
            code = 4;
        } else if (hasI) {
            code = 2;
        }
        return code;
    }

    /**
     * Takes damage from health. At 0 or below the player is knocked out and respawned at once by
     * placePlayer with full health, and the KO point goes to the attacker, or to every other
     * active player when attacker is -1 for a hazard or the field edge.
     */
    private void applyDamage(int player, int attacker, int damage) {
        players[player][7] -= damage;
        if (players[player][7] <= 0) {
            players[player][2] = 0; // knocked out
            playerTimers[player][3] = now(); // delay before the AI acts again
            placePlayer(player); // respawn
            if (attacker == -1) {
                for (int j = 0; j < players.length; j++) {
                    if (j != player && players[j][2] != 0) {
                        players[j][6]++;
                    }
                }
            } else {
                players[attacker][6]++;
            }
        }
        // Damage over 1, from a bump or the field edge, starts 1 s of protection that resolveBump
        // checks; hazard damage of 1 does not.
        if (damage > 1) {
            playerTimers[player][2] = now(); // short protection after a hit
        }
    }

    private void clearOverlay() {
    }

    /**
     * Ends the match once matchTime passes 2 minutes; zeroing beatTimer arms the one-off result
     * sound.
     */
    private void checkTimeout() {
        if (matchTime > 120000) // after 2 minutes
        {
            state = STATE_RESULTS;
            beatTimer = 0;
        }
    }

    private void saveRecord1(int record) {
        writeRecordString(1, String.valueOf(record));
    }

    private void saveRecord2(int record) {
        writeRecordString(2, String.valueOf(record));
    }

    private void saveRecord3(int record) {
        writeRecordString(3, String.valueOf(record));
    }

    private int loadRecordOne() {
        return Integer.parseInt(readRecordString(1));
    }

    private int loadRecordTwo() {
        return Integer.parseInt(readRecordString(2));
    }

    private int loadRecordThree() {
        return Integer.parseInt(readRecordString(3));
    }

    private void loadScores()
    {
        int recordCount = 0;
        try {
            recordStore = RecordStore.openRecordStore("shenfa", true);
            recordCount = recordStore.getNumRecords();
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (RecordStoreException rms) {
            System.out.println("rms error " + rms.getMessage());
        }
        for (int i = 4; i < recordCount; i += 2) {
            String score = readRecordString(i);
            String name = readRecordString(i + 1);
            if (!score.equals("#")) {
                try {
                    scoreValues[(i - 4) / 2] = Integer.parseInt(score);
                } catch (NumberFormatException nfe) {
                    System.out.println("error integer format " + nfe.getMessage());
                }
                scoreNames[(i - 4) / 2] = name;
            }
        }
    }

    private void insertScore(int score, String name)
    {
        loadScores();
        for (int i = 0; i < 10; i++) {
            if (scoreValues[i] < score) {
                for (int j = 9; j > i; j--) {
                    scoreValues[j] = scoreValues[j - 1];
                    scoreNames[j] = scoreNames[j - 1];
                }
                scoreValues[i] = score;
                scoreNames[i] = name;
                break;
            }
        }
        for (int i = 0; i < 10; i++) {
            if (scoreValues[i] > 0) {
                writeRecordString(4 + i * 2, String.valueOf(scoreValues[i]));
                writeRecordString(4 + i * 2 + 1, scoreNames[i]);
            }
        }
    }

    private void appendBlankRecord()
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF("#");
            data = baos.toByteArray();
            recordStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("rmsInit() addRecord error! " + e.getMessage());
        }
        data = null;
    }

    private String readRecordString(int record)
    {
        ByteArrayInputStream bais;
        DataInputStream dis;
        String info = "#";
        try {
            recordStore = RecordStore.openRecordStore("shenfa", true);
            while (recordStore.getNumRecords() < record)
            {
                appendBlankRecord();
            }
            byte[] data = recordStore.getRecord(record);

            if (data != null) {
                try {
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);
                    info = dis.readUTF();
                    dis.close();
                } catch (IOException ioe) {
                    System.out.println("rmsReadS()stream read Error " + ioe.getMessage());
                }

            }
        } catch (RecordStoreException rse) {
            System.out.println("rmsread() Error " + rse.getMessage());
        } finally {
            try {
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (Exception e) {
                System.out.println("rms close Error " + e.getMessage());
            }
        }
        return info;
    }

    private void writeRecordString(int record, String info)
    {
        byte[] data = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeUTF(info);
                data = baos.toByteArray();
                dos.close();
            } catch (IOException ioe) {
                System.out.println("stream Error");
                throw new RecordStoreException();
            }
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("shenfa", true);
                while (recordStore.getNumRecords() < record) {
                    appendBlankRecord();
                }
            }
            try {
                recordStore.setRecord(record, data, 0, data.length);
            } catch (RecordStoreException rse) {
                System.out.println("rms setRecord Error " + rse.getMessage());
            }
        } catch (RecordStoreException rse) {
            System.out.println("rmsWrite() Error " + rse.getMessage());
        } finally {
            try {
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (Exception e) {
                System.out.println("rms close Error " + e.getMessage());
            }
        }
        data = null;
    }

    /**
     * map.bin holds 25 bytes per arena, row by row, and mapOffsets gives each arena's offset:
     * 0, 25, 50. Arena 3 reuses arena 0's layout, which also keeps the index inside that
     * three-entry table. A -1 byte ends a layout early. Codes below 10 are raised by 10 to match
     * drawField's field 5 - 10 sprite lookup.
     */
    private void loadMap(int mode) {
        int i = 0;
        int j = 0;
        int k = 0;
        int t = 0;
        byte b;
        DataInputStream in;
        if (mode == 3) {
            mode = 0;
        }
        try {
            in = new DataInputStream(this.getClass().getResourceAsStream("/map.bin"));
            in.skip(mapOffsets[mode]);
            i = 0;
            j = 0;
            while (true) {
                b = in.readByte();
                if (b == -1) {
                    break;
                }
                if (b < 10) {
                    b += 10;
                }
                tiles[i][j][2] = b;
                tiles[i][j][5] = b;
                j++;
                if (j >= 5) {
                    i++;
                    j = 0;
                }
                // Stops after 25 cells, once the row index reaches 5.
                if (i >= 5 || j >= 5) {
                    break;
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.print("read Error: " + e.getMessage());
        }
    }

    /**
     * Builds a fresh match: new tables, the map layout, pixel positions, per-arena cell roles and
     * marker slots, then marker kinds and player spawns. mode and playerCount must be set before
     * it runs.
     */
    private void initLevel() {
        players = new int[4][20];
        playerTimers = new long[5][5];

        markers = new int[6][4];
        tiles = new int[5][5][6];
        for (int i = 0; i < players.length; i++) {
            for (int j = 0; j < players.length; j++) {
                players[i][j] = 0;
                playerTimers[i][j] = 0;
            }
        }
        // Starts the human's trail counter past its last frame, so no trail is drawn until a dash
        // of its own resets it.
        players[0][12] = 6;
        loadMap(mode);
        for (int i = 0; i < tiles.length; i++) {
            for (int j = 0; j < tiles[0].length; j++) {
                // Cells lie 24 pixels apart from 3: x or y of 3, 27, 51, 75 and 99.
                tiles[i][j][0] = 3 + j * 24;
                tiles[i][j][1] = 3 + i * 24;
            }
        }
        // Every arena makes the four corners spawn cells. Field 3 places the marker slots: modes
        // 0, 1 and 3 put pickups 1 to 4 at (0,1), (1,4), (3,0) and (4,3); mode 2 puts them at the
        // edge centres and slot 5, the switch, in the middle cell.
        switch (mode) {
            case 0:
                tiles[0][0][2] = 2;
                tiles[0][4][2] = 2;
                tiles[4][0][2] = 2;
                tiles[4][4][2] = 2;
                tiles[0][1][3] = 1;
                tiles[1][4][3] = 2;
                tiles[3][0][3] = 3;
                tiles[4][3][3] = 4;
                break;
            case 1:
                tiles[0][0][2] = 2;
                tiles[0][4][2] = 2;
                tiles[4][0][2] = 2;
                tiles[4][4][2] = 2;
                // Belts: code 4 for the horizontal pairs in rows 1 and 3, code 5 for the vertical
                // pairs in columns 3 and 1; carryOnConveyors and chooseAction test the same cells.
                tiles[1][0][2] = 4;
                tiles[1][1][2] = 4;
                tiles[3][3][2] = 4;
                tiles[3][4][2] = 4;
                tiles[0][3][2] = 5;
                tiles[1][3][2] = 5;
                tiles[3][1][2] = 5;
                tiles[4][1][2] = 5;
                tiles[0][1][3] = 1;
                tiles[1][4][3] = 2;
                tiles[3][0][3] = 3;
                tiles[4][3][3] = 4;
                break;
            case 2:
                tiles[0][0][2] = 2;
                tiles[0][4][2] = 2;
                tiles[4][0][2] = 2;
                tiles[4][4][2] = 2;
                tiles[0][2][3] = 1;
                tiles[2][0][3] = 2;
                tiles[2][4][3] = 3;
                tiles[4][2][3] = 4;
                tiles[2][2][3] = 5;
                break;
            case 3:
                tiles[0][0][2] = 2;
                tiles[0][4][2] = 2;
                tiles[4][0][2] = 2;
                tiles[4][4][2] = 2;
                tiles[0][1][3] = 1;
                tiles[1][4][3] = 2;
                tiles[3][0][3] = 3;
                tiles[4][3][3] = 4;
                break;
        }
        // Copies each slot's cell position into its markers row; a slot this arena does not place
        // keeps 0, 0.
        for (int i = 0; i < tiles.length; i++) {
            for (int j = 0; j < tiles[0].length; j++) {
                if (tiles[i][j][3] != 0) {
                    markers[tiles[i][j][3]][0] = tiles[i][j][0];
                    markers[tiles[i][j][3]][1] = tiles[i][j][1];
                }
            }
        }
        // Markers are filled while every player is still out, so no slot is blocked at the start.
        assignMarkers();
        // Players are placed one at a time, so each later player avoids corners near those already
        // placed.
        for (int i = 0; i < playerCount; i++) {
            placePlayer(i);
        }
    }

    private int dotProduct(int xa, int ya, int xb, int yb) {
        return xa * xb + ya * yb;
    }

    private int crossProduct(int xa, int ya, int xb, int yb) {
        return xa * yb - xb * ya;
    }

    /**
     * Maps a screen vector to the nearest of 16 facings in angleTable's order, 0 right, 4 up, 8
     * left, 12 down, since screen y grows downward; the zero vector gives -1.
     */
    private int vectorToDirection(int x, int y) {
        if (x == 0 && y == 0) {
            return -1;
        }
        int radius = 0;
        int pct = 0;
        try {
            if (x == 0) {
                radius = Math.abs(y);
            } else if (y == 0) {
                radius = Math.abs(x);
            } else {
                radius = isqrt(x * x + y * y);
            }
            // pct is the sine of the angle times 100, |y| over the length.
            pct = 100 * Math.abs(y) / radius;
        } catch (ArithmeticException ae) {
            System.out.println("sin2vector() : Divisor is zero!");
        }
        int i = 0;
        // Bucket edges 19, 54, 83 and 98 give 0 to 4 steps away from the horizontal.
        if (pct < 19) {
            i = 0;
        } else if (pct >= 19 && pct < 54) {
            i = 1;
        } else if (pct >= 54 && pct < 83) {
            i = 2;
        } else if (pct >= 83 && pct < 98) {
            i = 3;
        } else {
            i = 4;
        }
        // The quadrant turns the step into a facing: down-right is 16 - i, down-left 8 + i,
        // up-left 8 - i, and up-right stays i. Example: (10, -10) has length 14 and pct 71, so i
        // is 2 and the facing is 2, matching angleTable's 70, -70.
        if (x >= 0 && y >= 0) {
            i = (16 - i) % 16;
        } else if (x <= 0 && y >= 0) {
            i = 8 + i;
        } else if (x <= 0 && y <= 0) {
            i = 8 - i;
        }
        return i;
    }

    /**
     * Reflects the direction (x1 - x0, y1 - y0) across the wall from (xori, yori) to (xtmp, ytmp)
     * and returns the new facing.
     */
    private int predictBounce(int xori, int yori, int xtmp, int ytmp, int x0, int y0, int x1, int y1) {
        int xp = xtmp - xori;
        int yp = ytmp - yori;

        int radius = 0;
        try {
            radius = isqrt(xp * xp + yp * yp);
        } catch (ArithmeticException ae) {
            System.out.println("MATH_SQRT() : ArithmeticException Error!!!");
        }
        // Wall normal scaled to length 100: the wall vector turned 90 degrees and divided by its
        // length.
        int nx = -100 * yp / radius;
        int ny = 100 * xp / radius;
        int a = x1 - x0;
        int b = y1 - y0;
        int dot = dotProduct(nx, ny, a, b);
        // d - 2 (d . n) n, with the 100 * 100 scale of n removed by dividing by 10000. Example:
        // top wall and facing 2's vector (14, -14): n is (0, 100) and the dot is -1400, so b
        // becomes 28 - 14 = 14 and the result (14, 14) is facing 14.
        a = -2 * dot * nx / 10000 + a;
        b = -2 * dot * ny / 10000 + b;
        return vectorToDirection(a, b);
    }

    /**
     * Splits a push vector into its part along the line from v0s to v0e and its part across it,
     * and returns the direction of each, packed into one int. In resolveBump the line runs from
     * the attacker's centre to the target's, the push is v1s and v1e is 0, 0.
     */
    private int combinedBounce(int v0sx, int v0sy, int v0ex, int v0ey, int v1sx, int v1sy, int v1ex, int v1ey, int gap) {
        int v0x = v0ex - v0sx;
        int v0y = v0ey - v0sy;
        int mod = 0;
        try {
            mod = isqrt(v0x * v0x + v0y * v0y);
        } catch (ArithmeticException ae) {
            System.out.println("ArithmeticException Error");
        }

        // Unit vectors scaled by 100: along the line between the centres and, turned 90 degrees,
        // across it.
        int v0x_v0 = 100 * v0x / mod;
        int v0y_v0 = 100 * v0y / mod;
        int v0x_v1 = -v0y_v0;
        int v0y_v1 = v0x_v0;
        // Projections of v1e and v1s on both axes; with v1e at 0, 0 its two projections are 0.
        int v0x_d0 = dotProduct(v1ex, v1ey, v0x_v0, v0y_v0);
        int v0y_d0 = dotProduct(v1ex, v1ey, v0x_v1, v0y_v1);
        int v0x_d1 = dotProduct(v1sx, v1sy, v0x_v0, v0y_v0);
        int v0y_d1 = dotProduct(v1sx, v1sy, v0x_v1, v0y_v1);

        // Rebuilds two vectors from the projections at a scale of 100: the e vector from the
        // push's part along the line, the s vector from its part across it.
        int v1ex2 = (v0x_v0 * v0x_d1 + v0x_v1 * v0y_d0) / 100;
        int v1ey2 = (v0y_v0 * v0x_d1 + v0y_v1 * v0y_d0) / 100;
        int v1sx2 = (v0x_v0 * v0x_d0 + v0x_v1 * v0y_d1) / 100;
        int v1sy2 = (v0y_v0 * v0x_d0 + v0y_v1 * v0y_d1) / 100;
        // dir0, the part across the line, becomes the attacker's facing and dir1, the part along
        // it, the target's. A push straight along the centres has no part across, so dir0 is -1.
        // Example: centres (20,20) and (40,20) with push (20,0) give dir1 0 and dir0 -1.
        int dir0 = vectorToDirection(v1sx2, v1sy2);
        int dir1 = vectorToDirection(v1ex2, v1ey2);
        // two directions packed into one int: low 16 bits and high 16 bits
        dir0 = dir0 << 16;
        // Low half masked to 16 bits, so -1 is stored as 0xFFFF; resolveBump shifts it back with
        // sign extension to recover -1.
        dir0 = dir0 >>> 16;
        dir1 = dir1 << 16;
        dir1 = dir0 + dir1;
        return dir1;
    }

    private int lineIntersection(int srcx, int srcy, int dstx, int dsty, int lnsx, int lnsy, int lnex, int lney) {

        int x = 0;
        int vx0 = srcx - dstx;
        int vy0 = srcy - dsty;
        int vx1 = lnsx - lnex;
        int vy1 = lnsy - lney;
        if (-vx1 * vy0 + vx0 * vy1 != 0) {
            long t = (1000 * (-vy0 * (dstx - lnex) + vx0 * (dsty - lney)) / (-vx1 * vy0 + vx0 * vy1));
            long s = (1000 * (vx1 * (dsty - lney) - vy1 * (dstx - lnex)) / (-vx1 * vy0 + vx0 * vy1));
            if (t > 0 && t < 1000 && s > 0 && s < 1000) {
                x = (short) (dstx + vx0 * s / 1000);
                x = x << 16;
                x = x >>> 16;
                int y = (short) (dsty + vy0 * s / 1000);
                y = y << 16;
                x = x + y;
            } else {
                x = Integer.MAX_VALUE;
            }
        }
        return x;
    }

    /**
     * Integer square root with one extra decimal: Newton's method on 100 * n starting from 50 * n,
     * stopped when an estimate repeats, then divided by 10. Example: isqrt(200) settles at 142 for
     * 20000 and returns 14; isqrt(400) returns 20.
     */
    private int isqrt(long n) throws ArithmeticException {
        long root1, root2;
        final long N = n * 100;
        if (n < 0) {
            throw new ArithmeticException("Paramater must >= 0 !!! : " + String.valueOf(n));
        } else if (n == 0) {
            return 0;
        } else if (n == 1) {
            return 1;
        }
        root1 = N / 2;
        root2 = root1 - ((root1 * root1) - N) / (2 * root1);
        while (Math.abs(root2 - root1) != 0) {
            root1 = root2;
            try {
                root2 = root1 - ((root1 * root1) - N) / (2 * root1);
            } catch (ArithmeticException ae) {
                throw new ArithmeticException("divisor is zero!!");
            }
        }
        return (int) (root2 / 10);
    }

    /**
     * Vertical unit component times 100 for a facing, read from row 1 of angleTable; it is
     * negative for facings 1 to 7, which point up the screen. A negative facing such as -1 throws
     * ArithmeticException, which offsetY catches.
     */
    private int unitY(int angle) throws ArithmeticException {
        if (angle <= angleTable[0].length && angle >= 0) {
            return angleTable[1][angle];
        }
        throw new ArithmeticException("ArrayIndexOutOfBounds!!!");
    }

    /**
     * Horizontal unit component times 100 from row 2 of angleTable: 100 at facing 0 and -100 at
     * facing 8.
     */
    private int unitX(int angle) throws ArithmeticException {
        if (angle <= angleTable[0].length && angle >= 0) {
            return angleTable[2][angle];
        }
        throw new ArithmeticException("ArrayIndexOutOfBounds!!!");
    }

    /**
     * Horizontal part of a move of value units along a facing, taken from row 2. Example: facing 2
     * and value 20 give 20 * 70 / 100 = 14. An index that unitX rejects yields Integer.MAX_VALUE.
     */
    private int offsetX(int facing, int value) {
        int factor = Integer.MAX_VALUE;
        try {
            factor = value * unitX(facing) / 100;
        } catch (ArithmeticException e) {
            System.out.println("ArrayIndexOutOfBounds!!! ");
        }
        return factor;
    }

    /**
     * Vertical part, taken from row 1. facing 2 and value 20 give 20 * -70 / 100 = -14, so facing 2
     * moves up and to the right.
     */
    private int offsetY(int facing, int value) {
        int factor = Integer.MAX_VALUE;
        try {
            factor = value * unitY(facing) / 100;
        } catch (ArithmeticException e) {
            System.out.println("ArrayIndexOutOfBounds!!!");
        }
        return factor;
    }

    /**
     * Clears the sign bit of a random int, then takes the remainder, giving 0 to max - 1; max must
     * be above 0.
     */
    private static int randomInt(int max) {
        return (random.nextInt() << 1 >>> 1) % max;
    }

    private long now() {
        return System.currentTimeMillis();
    }

    /**
     * Moves a body step - 1 units along its facing and takes the same amount off the remaining
     * distance; resolveBump and bounceOffWall call it to bring the body up to a contact found step
     * units ahead.
     */
    private void moveStep(int player, int step) {
        // A contact found within 3 steps counts as a short step; updatePlayer ends the dash once
        // more than 3 of them have been counted.
        if (step < 3) {
            players[player][4]++;
        }
        // step 0 or below gives step - 1 of -1: the body moves one unit back against its facing
        // and the remaining distance grows by 1.
        if (step < 1) {
            step = 0;
        }
        int x = offsetX(players[player][9], step - 1);
        int y = offsetY(players[player][9], step - 1);
        players[player][0] += x;
        players[player][1] += y;
        // Example: 40 remaining and a contact at step 5 move 4 units and leave 36; fewer than 3
        // left counts as none.
        players[player][3] = players[player][3] - (step - 1);
        if (players[player][3] < 3) {
            players[player][3] = 0;
        }

    }

    /**
     * Matchup of player i against player j: 0 equal, 1 i loses, 2 i wins. 2 beats 4; otherwise the
     * higher attribute wins, so 3 beats 2 and 4 beats 3. Example: i at 3 and j at 2 return 2.
     */
    private int compareAttr(int i, int j) {
        if (players[i][5] == 2 && players[j][5] == 4) {
            return 2;
        } else if (players[i][5] == 4 && players[j][5] == 2) {
            return 1;
        } else if (players[i][5] == players[j][5]) {
            return 0;
        } else if (players[i][5] < players[j][5]) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * One tick of a dash. It walks the path from 0 to the remaining distance and records the first
     * contact. contact 0 to 3 is the other player's index, 4 to 7 is the wall row + 4, and -1
     * means no contact. contactStep is the step at which the contact was found. The contact chooses
     * between gliding, a bump and a wall bounce. Pickups are then tested from the position held
     * before this tick, up to contactStep.
     */
    private void updatePlayer(int player) {
        int startX = players[player][0];
        int startY = players[player][1];
        int facing = players[player][9];
        int contact = -1;
        int contactStep = players[player][3];
        // Every step from 0 to the remaining distance is tested and the first contact kept. Bodies
        // are compared top-left to top-left with radius 9 each, walls from the body centre with
        // radius 8; when both hit at the same step the wall wins, as its test runs second.
        for (int i = 0; i <= players[player][3]; i++) {
            int stepX, stepY;
            stepX = offsetX(players[player][9], i);
            stepY = offsetY(players[player][9], i);
            if (contact == -1) {
                for (int k = 0; k < players.length; k++) {
                    if (players[k][2] == 0) {
                        continue;
                    }
                    if (player == k) {
                        continue;
                    }
                    if (circlesOverlap(
                            players[k][0],
                            players[k][1],
                            9,
                            players[player][0] + stepX,
                            players[player][1] + stepY,
                            9)) {
                        contact = k;
                        contactStep = i;
                        break;
                    }
                }
                for (int k = 0; k < walls.length; k++) {
                    if (circleHitsLine(
                            players[player][0] + TILE_HALF + stepX,
                            players[player][1] + TILE_HALF + stepY,
                            TILE_HALF,
                            walls[k][0],
                            walls[k][1],
                            walls[k][2],
                            walls[k][3])) {
                        contact = k + 4;
                        contactStep = i;
                        break;
                    }
                }
            }
        }
        // No contact means a glide, a body contact a bump, a wall contact a bounce.
        if (contact == -1) {
            slideOff(player);
        } else if (contact >= 0 && contact < 4) {
            resolveBump(player, contactStep, contact);
        } else if (contact >= 4 && contact < 8) {
            bounceOffWall(player, contactStep,
                    walls[contact - 4][0],
                    walls[contact - 4][1],
                    walls[contact - 4][2],
                    walls[contact - 4][3]);
        }
        // Pickups along the path from the start position, using the facing the dash had before any
        // bounce, up to the contact step; row 0 of markers is empty and passed over.
        for (int i = 0; i < contactStep; i++) {
            int stepX, stepY;
            stepX = offsetX(facing, i);
            stepY = offsetY(facing, i);
            for (int k = 0; k < markers.length - 1; k++) {
                if (markers[k][2] == 0) {
                    continue;
                }
                // Body circle of radius 9 against a marker circle of radius 6 near the marker's
                // top-left.
                if (circlesOverlap(
                        startX + TILE_HALF + stepX,
                        startY + TILE_HALF + stepY,
                        TILE_HALF + 1,
                        markers[k][0] + 5,
                        markers[k][1] + 4,
                        5 + 1)) {
                    // Attribute pickup: kinds 1 to 3 set attribute 2 to 4.
                    if (markers[k][2] > 0 && markers[k][2] < 4) {
                        players[player][5] = markers[k][2] + 1;
                        markers[k][2] = 0;
                        if (player == 0 && soundOn) {
                            tapSound.play(1);
                        }
                    } else {
                        // Items: 4 heals one point up to 5; 5 starts invincibility and 6 power,
                        // each timed 5 s by run(), and both are recorded in column 13.
                        switch (markers[k][2]) {
                            case 4:
                                players[player][7]++;
                                if (players[player][7] > 5) {
                                    players[player][7] = 5;
                                }
                                break;
                            case 5:
                                players[player][13] = markers[k][2];
                                playerTimers[player][0] = now();
                                break;
                            case 6:
                                players[player][13] = markers[k][2];
                                playerTimers[player][1] = now();
                                break;
                        }
                        markers[k][2] = 0;
                        if (player == 0 && soundOn) {
                            powerSound.play(1);
                        }
                    }
                }
            }
            // One flip per dash: the path is tested ahead of the body, so later ticks of the same
            // dash meet the switch again.
            if (players[player][15] == 0
                    && players[player][2] != 1
                    && mode == 2
                    && circlesOverlap(
                    startX + TILE_HALF + stepX,
                    startY + TILE_HALF + stepY,
                    TILE_HALF,
                    markers[5][0] + 5,
                    markers[5][1] + 5,
                    5)) {
                markers[5][2] = markers[5][2] ^ 1;
                players[player][15] = 1;
                tileTick = 1;
            }
        }
        // The dash ends when no distance is left or after more than three short steps; the charge
        // count and switch flag are cleared for the next dash.
        if (!(players[player][3] > 0) || players[player][4] > 3) {
            players[player][2] = 1;
            players[player][3] = 0;
            players[player][4] = 0;
            players[player][14] = 0;
            players[player][15] = 0;
        }
    }

    /**
     * AI for one player. A search radius grows from 0 to range around the body's centre, noting
     * the first attribute marker, item marker and opponent met and whether, in mode 1, the body
     * stands on a belt's edge cell; an action is then chosen, and a dash starts only once the spin
     * has turned the facing to the wanted direction.
     */
    private void chooseAction(int player, int range) {
        int attributeSlot = -1;
        int itemSlot = -1;
        int enemy = -1;
        int onConveyor = -1;
        for (int i = 0; i <= range; i++) {
            // stop scanning once the centre switch is within reach
            if (circlesOverlap(
                    markers[5][0] + 5,
                    markers[5][1] + 5,
                    1,
                    players[player][0] + TILE_HALF,
                    players[player][1] + TILE_HALF,
                    i + TILE_HALF + 1)) {
                break;
            }
            // Markers are looked at until one of each kind is found; each radius step stops at the
            // first overlapping marker in slot order.
            if (attributeSlot == -1 || itemSlot == -1) {
                for (int k = 0; k < markers.length - 1; k++) {
                    if (markers[k][2] != 0
                            && circlesOverlap(markers[k][0] + 5,
                            markers[k][1] + 5,
                            1,
                            players[player][0] + TILE_HALF,
                            players[player][1] + TILE_HALF,
                            i + TILE_HALF + 1)) {
                        if (markers[k][2] < 4 && attributeSlot == -1) {
                            attributeSlot = k;
                            break;
                        }
                        if (markers[k][2] >= 4 && itemSlot == -1) {
                            itemSlot = k;
                        }
                        break;
                    }
                }
            }
            // Nearest opponent: the first active body whose top-left, radius 9, meets the growing
            // circle.
            if (enemy == -1) {
                for (int k = 0; k < players.length; k++) {
                    if (players[k][2] == 0) {
                        continue;
                    }
                    if (player == k) {
                        continue;
                    }
                    if (circlesOverlap(
                            players[k][0],
                            players[k][1],
                            9,
                            players[player][0] + TILE_HALF,
                            players[player][1] + TILE_HALF,
                            i + TILE_HALF + 1)) {
                        enemy = k;
                        break;
                    }
                }
            }
            // Standing on the edge-end cell of any belt in mode 1 sends the AI toward the centre,
            // ahead of every other choice.
            if (mode == 1
                    && (insideRect(
                    players[player][0] + TILE_HALF,
                    players[player][1] + TILE_HALF,
                    2,
                    tiles[1][0][0],
                    tiles[1][0][1],
                    25,
                    25)
                    || insideRect(
                    players[player][0] + TILE_HALF,
                    players[player][1] + TILE_HALF,
                    2,
                    tiles[3][4][0],
                    tiles[3][4][1],
                    25,
                    25)
                    || insideRect(
                    players[player][0] + TILE_HALF,
                    players[player][1] + TILE_HALF,
                    2,
                    tiles[0][3][0],
                    tiles[0][3][1],
                    25,
                    25)
                    || insideRect(
                    players[player][0] + TILE_HALF,
                    players[player][1] + TILE_HALF,
                    2,
                    tiles[4][1][0],
                    tiles[4][1][1],
                    25,
                    25))) {
                onConveyor = 1;
            }
        }
        // 1/3: wander, 2: head for the item marker, 4: charge the enemy,
        // 5: head for the attribute marker, 6: head for the centre
        int action = -1;
        // With no opponent in range an item draws the AI, otherwise it wanders. With an opponent
        // and nothing to pick up, it charges unless it would lose, then it wanders; with an item
        // in range it takes the item unless it wins; with an attribute marker it takes it unless
        // the new attribute would still lose, then it wanders.
        if (onConveyor == 1) {
            action = 6;
        } else if (enemy == -1) {
            if (itemSlot != -1) {
                action = 2;
            } else if (attributeSlot != -1) {
                action = 1;
            } else {
                action = 1;
            }
        } else {
            if (attributeSlot == -1 && itemSlot == -1) {
                if (compareAttr(player, enemy) == 1) {
                    action = 3;
                } else {
                    action = 4;
                }
            } else if (itemSlot != -1) {
                if (compareAttr(player, enemy) == 2) {
                    action = 4;
                } else {
                    action = 2;
                }
            } else if (attributeSlot != -1) {
                if (compareAttr(player, enemy) == 2) {
                    action = 4;
                } else {
                    // Writes the attribute the marker gives (its kind + 1) into the attribute slot
                    // to test the matchup, then restores the real attribute straight after.
                    int ownAttribute = players[player][5];
                    players[player][5] = markers[attributeSlot][2] + 1;
                    if (compareAttr(player, enemy) != 1) {
                        action = 5;
                    } else {
                        action = 3;
                    }
                    players[player][5] = ownAttribute;
                }
            }
        }
        int direction = -1;
        switch (action) {
            case 1:
                direction = pickDirection(0, player, range);
                if (players[player][9] == direction) {
                    setDashTarget(player, direction);
                }
                break;
            case 2:
                // Column 13 stays set after this player's first invincibility or power pickup, so
                // from then on it wanders instead of seeking items.
                if (players[player][13] == 0) {
                    direction = vectorToDirection(
                            markers[itemSlot][0] - players[player][0] - 3,
                            markers[itemSlot][1] - players[player][1] - 3);
                    if (players[player][9] == direction) {
                        setDashTarget(player, direction);
                    }
                } else
                {
                    direction = pickDirection(0, player, range);
                    if (players[player][9] == direction) {
                        setDashTarget(player, direction);
                    }
                }
                break;
            case 3:
                direction = pickDirection(0, player, range);
                if (players[player][9] == direction) {
                    setDashTarget(player, direction);
                }
                break;
            case 4:
                direction = vectorToDirection(
                        players[enemy][0] - players[player][0],
                        players[enemy][1] - players[player][1]);
                if (players[player][9] == direction) // dash once facing the target
                {
                    if (mode == 3 && randomInt(2) == 0)
                    {
                        setDashTarget(player, direction);
                    } else {
                        setDashTarget(player, direction);
                    }
                }
                break;
            case 5:
                direction = vectorToDirection(
                        markers[attributeSlot][0] - players[player][0] - 3,
                        markers[attributeSlot][1] - players[player][1] - 3);
                if (players[player][9] == direction) // dash once facing the target
                {
                    setDashTarget(player, direction);
                }
                break;
            case 6:
                direction = vectorToDirection(
                        64 - players[player][0] - 3,
                        64 - players[player][1] - 3);
                // On a belt, only half the chances to dash toward the centre are taken.
                if (players[player][9] == direction && randomInt(2) == 0) {
                    setDashTarget(player, direction);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Wander direction. Outside 30 pixels of the screen centre it is the direction to the centre
     * give or take up to two facings; inside, the current facing, so a dash can start at once.
     * Half the time it returns -1, which setDashTarget ignores.
     */
    private int pickDirection(int attr, int player, int range) {
        int direction;
        if (!pointInCircle(players[player][0],
                players[player][1],
                SCREEN_WIDTH / 2,
                SCREEN_WIDTH / 2,
                30)) {
            direction = vectorToDirection(
                    SCREEN_WIDTH / 2 - players[player][0],
                    SCREEN_WIDTH / 2 - players[player][1])
                    + (randomInt(5) - 2);
        } else {
            direction = players[player][9];
        }
        if (randomInt(2) == 0) {
            return -1;
        }
        return direction;
    }

    /**
     * AI dash: always 40 units, the uncharged distance, from the current position with a fresh
     * trail; direction -1 is ignored.
     */
    private void setDashTarget(int player, int direction) {
        if (direction != -1) {
            players[player][2] = 2;
            players[player][3] = 40;
            players[player][9] = direction;
            players[player][10] = players[player][0];
            players[player][11] = players[player][1];
            players[player][12] = 0;
        }
    }

    /**
     * Collision of dashing sr_player with tg_player, found contactStep steps ahead. pushX, pushY is
     * the attacker's facing scaled to 20 units. combinedBounce splits it into the target's new
     * facing and the attacker's. A contact 10 or more steps away only moves the attacker half
     * way, so the bump is settled once it is close.
     */
    private void resolveBump(int sr_player, int contactStep, int tg_player) {
        int pushX = offsetX(players[sr_player][9], 20);
        int pushY = offsetY(players[sr_player][9], 20);
        int matchup = compareAttr(sr_player, tg_player);
        int attackerFacing = 0;
        int targetFacing = 0;
        int packed = combinedBounce(
                players[sr_player][0] + TILE_HALF,
                players[sr_player][1] + TILE_HALF,
                players[tg_player][0] + TILE_HALF,
                players[tg_player][1] + TILE_HALF,
                pushX,
                pushY,
                0,
                0,
                matchup);
        // Sign-extending the low half gives the attacker's facing and an arithmetic shift of the
        // high half the target's; both keep -1 as -1.
        attackerFacing = packed << 16;
        attackerFacing = attackerFacing >> 16;
        targetFacing = packed >> 16;
        // Near contact: the bump is settled now.
        if (contactStep < 10) {
            moveStep(sr_player, contactStep);
            switch (matchup) {
                case 0: // equal attributes
                    players[tg_player][9] = targetFacing;
                    // Equal attributes: both fly on, each with half of the attacker's remaining
                    // distance, taken before the attacker's own share is cut.
                    players[tg_player][3] = players[sr_player][3] / 2;
                    players[tg_player][2] = 2;
                    players[sr_player][9] = attackerFacing;
                    players[sr_player][3] = players[sr_player][3] / 2;
                    break;
                case 1: // attacker at a disadvantage
                    players[tg_player][9] = targetFacing;
                    // Attacker loses: the target is nudged 5 units and the attacker keeps 2/3.
                    players[tg_player][3] = 5;
                    players[tg_player][2] = 2;
                    players[sr_player][9] = attackerFacing;
                    players[sr_player][3] = players[sr_player][3] * 2 / 3;
                    break;
                case 2: // attacker has the advantage
                    // Attacker wins: damage only when the target is neither invincible nor inside
                    // its 1 s protection.
                    if (playerTimers[tg_player][0] == 0
                            && playerTimers[tg_player][2] == 0) {
                        // Damage 2, doubled to 4 by more than 10 charge ticks, then times 3/2
                        // under power to 3 or 6; 6 empties any health bar.
                        int damage = 2;
                        if (players[sr_player][14] > 10) {
                            damage *= 2;
                        }
                        if (playerTimers[sr_player][1] != 0) {
                            damage = damage * 3 / 2;
                        }
                        applyDamage(tg_player, sr_player, damage);
                    }
                    players[tg_player][9] = targetFacing;
                    // The target takes 2/3 of the attacker's distance and the attacker keeps only
                    // 5.
                    players[tg_player][3] = players[sr_player][3] * 2 / 3;
                    players[tg_player][2] = 2;

                    players[sr_player][9] = attackerFacing;
                    players[sr_player][3] = 5;
                    break;
            }
            // A second cut after every case. Example with equal attributes and 30 left: the target
            // gets 15, the attacker 15 and then 10.
            players[sr_player][3] = players[sr_player][3] * 2 / 3;
            if (players[sr_player][3] < 3) {
                players[sr_player][3] = 0;
            }
            // The human's bumps and the AI's play different sounds.
            if (sr_player == 0 && soundOn) {
                bumpSound.play(1);
            }
            if (sr_player != 0 && soundOn) {
                crashSound.play(1);
            }
        } else {

            // Far contact: move half way to it and leave the bump to a later tick. Example: a
            // contact 16 steps ahead moves 7 units.
            moveStep(sr_player, contactStep / 2);
            if (players[sr_player][3] < 3) {
                players[sr_player][3] = 0;
            }
        }
        // A dash left with no distance or no facing ends in a spin from facing 0.
        if (players[sr_player][3] == 0
                || players[sr_player][9] == -1) {
            players[sr_player][2] = 1;
            players[sr_player][9] = 0;
            players[sr_player][14] = 0;
            players[sr_player][15] = 0;
        }
        if (players[tg_player][3] == 0
                || players[tg_player][9] == -1) {
            players[tg_player][2] = 1;
            players[tg_player][9] = 0;
        }
    }

    /**
     * Moves up to the wall and keeps 2/3 of the remaining distance. The 20-unit facing vector
     * (facingX, facingY) is mirrored across the wall segment to give the new facing.
     */
    private void bounceOffWall(int player, int d, int v1sx, int v1sy, int v1ex, int v1ey) {
        int facingX = offsetX(players[player][9], 20);
        int facingY = offsetY(players[player][9], 20);
        moveStep(player, d);
        players[player][3] = players[player][3] * 2 / 3;
        if (players[player][3] < 3) {
            players[player][3] = 0;
        }
        // Reflects about the wall from the body's centre after the move.
        int facing = predictBounce(
                v1sx,
                v1sy,
                v1ex,
                v1ey,
                players[player][0] + TILE_HALF,
                players[player][1] + TILE_HALF,
                players[player][0] + TILE_HALF + facingX,
                players[player][1] + TILE_HALF + facingY);
        // For the values -1 to 15 that vectorToDirection returns, the shift pair leaves the facing
        // unchanged.
        facing = facing << 16;
        facing = facing >> 16;
        players[player][9] = facing;
    }

    /**
     * Glide with no contact ahead. With up to 10 units left, all of it is moved and the dash
     * stops; with more, half is moved and 11 taken off. Example: 40 moves 20, 14, 9 and 7 over
     * four ticks, leaving 29, 18, 7 and 0, 50 units in all.
     */
    private void slideOff(int player) {
        int stepX = 0;
        int stepY = 0;
        if (players[player][3] <= 10) {
            stepX = offsetX(players[player][9], players[player][3]);
            stepY = offsetY(players[player][9], players[player][3]);
            players[player][0] += stepX;
            players[player][1] += stepY;
            players[player][3] = 0;
        } else {
            stepX = offsetX(players[player][9], players[player][3] / 2);
            stepY = offsetY(players[player][9], players[player][3] / 2);
            players[player][0] += stepX;
            players[player][1] += stepY;
            players[player][3] = players[player][3] - 11;
            if (players[player][3] < 3) {
                players[player][3] = 0;
            }
        }
    }

}
