/*
 * Runs a rhythm-driven scrolling battle game on one MIDP Canvas, using the static state field as a
 * screen state machine: music prompt, menus, help, settings, difficulty, loading, stage title,
 * battle, equipment, pause menu, bag and exit. A game thread in run advances a loading phase or
 * one battle frame and then repaints, while keyPressed on the event thread changes screens and
 * records up to four key presses timed against the beat. In battle, run matches those presses
 * against five patterns to start a command, drives it through battleState and hero actions, and
 * calls the Stage script only while pendingAction is 0. Progress is saved to and loaded from a
 * single RecordStore record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Most game data lives in static fields so that static helpers such as addEffect, addCharacter,
 * addToBag and resetToMap can change it without a GameCanvas reference; paint, run and keyPressed
 * all read and write the same fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static GameMIDlet midlet;
    private Dialog dialog;
    private static Stage stage;
    /**
     * Current screen: 1 music prompt, 2 main menu (title first), 3 help, 4 about, 5 settings, 6
     * difficulty, 7 loading, 8 battle, 9 equipment, 10 pause menu, 11 bag, 12 stage title card, 13
     * exit confirmation. paint and keyPressed switch on every value; run does work only in 7 and
     * 8.
     */
    private static byte state;
    /**
     * Sub-state of screen 8: 0 idle and ready for keys, 1 march, 2 attack, 3 retreat, 4 skill, 5
     * jump, 6 dialog box. keyPressed also routes 9, 10 and 13 to the pause, equipment and bag
     * handlers. run starts a command by setting 1..5 and each command's ending code sets it back
     * to 0.
     */
    public static byte battleState;
    private boolean running;
    /**
     * Gate for the stage script: run calls stage.update only while it is 0. Dialogs and scripted
     * rhythm set 2, loading and a loaded save set 1, and goal, distance and kill events, the end
     * of a scripted rhythm command and the title-card key on a fresh start set 0.
     */
    public static byte pendingAction;
    /**
     * World x of the stage goal. 40000 is used as "out of reach" until setGoal sets a real goal.
     * The goal is checked only when a march ends: heroes[0].x > targetDistance + scrollX.
     */
    public static int targetDistance;
    /**
     * When true, two timed hazard effects appear on an 8-second cycle and hurt the heroes they
     * touch; setHazards changes it and the save keeps it.
     */
    private boolean hazardsOn;
    /**
     * Hit points a hazard takes from a hero on every frame the two overlap, not once per hazard.
     */
    private int hitDamage = 30;
    /**
     * Base time for the beat and the hazard cycle: run and keyPressed use (now - startTime) %
     * beatPeriod and % 8000, so only its value modulo those periods matters.
     */
    public static long startTime;
    /**
     * Time of the current battle frame, read once per frame for beat brightness and hazard timing.
     */
    private static long currentTime;
    /**
     * Time of the last battle key press minus 20 ms; once more than two beats (1040 ms) pass after
     * it, run discards a partial key sequence.
     */
    private static long lastTime;
    /**
     * Length of one beat in milliseconds.
     */
    private int beatPeriod = 520;
    /**
     * Half-width of the accepted timing window: a key is on beat when its phase is below
     * beatWindow or above beatPeriod - beatWindow. Difficulty sets 260, 250, 230 or 200; at 230
     * the rejected phases are 230..290. It is saved and loaded with the game.
     */
    private static int beatWindow = 250;
    /**
     * Paint counter cycling 0..1000; frameCounter % 3 == 0 picks the bright frame of a key mark
     * one paint in three.
     */
    private int frameCounter;
    /**
     * Skill animation; in battleState 4 its frames also serve as the skill's hit area.
     */
    private Sprite skillSprite;
    /**
     * Template for dropped potions; each drop gets its own Sprite built from it.
     */
    private static Sprite yaoSprite;
    public static Sprite add2Sprite;
    /**
     * Set when a hazard wave starts and cleared by paint once its animation finishes.
     */
    private boolean showRightFx;
    private boolean showLeftFx;
    private Sprite leftFxSprite;
    private Sprite rightFxSprite;
    /**
     * Goal marker, drawn at targetDistance once that point is less than 250 pixels from the
     * screen's left edge.
     */
    private static Sprite winSprite;
    /**
     * One death animation shared by all monsters; a monster marked dying waits in paint until it
     * has finished.
     */
    public static Sprite dieSprite;
    /**
     * Fixed pool of 50 floating damage numbers; a free slot is null, and paint nulls a slot once
     * its Effect is no longer alive.
     */
    private static Effect[] effects;
    /**
     * Number of occupied effect slots, raised by addEffect and lowered by paint.
     */
    public static int effectCount;
    /**
     * Key-mark images: pata for value 2, pon for 4, ka for 8. The plain and 1 versions alternate
     * as bright and normal frames; the 3 versions are the pattern outlines of scripted rhythm
     * mode.
     */
    private Image pataImg;
    private Image ponImg;
    private Image kaImg;
    private Image pata1Img;
    private Image pon1Img;
    private Image ka1Img;
    private Image pata3Img;
    private Image pon3Img;
    private Image ka3Img;
    /**
     * Jar icon; paint draws one per filled jar, comboCount of them.
     */
    private Image jyImg;
    /**
     * Per-stage marker loaded by loadStage, drawn near the stage start and on the title card.
     */
    private Image stageIcon;
    private Image crossImg;
    /**
     * Frame and covering images of the small health bar drawn above ordinary monsters (bossType
     * 0).
     */
    public static Image jiezImage;
    public static Image jiez2Image;
    /**
     * True once a stage has been entered and false after a return to the main menu; help and
     * settings use it to send -7 back to the pause menu (10) or to the main menu (2).
     */
    private static boolean fromBattle = false;
    /**
     * Four slots, of which loadStage fills 1 (far layer) and 3 (near layer) for stages 1..5.
     */
    private Image[] bgImages;
    private Image[] menuImages;
    /**
     * HUD and panel pieces by index: 3 + hero index is a hero's HUD icon, 7 the hero health bar, 8
     * the panel corner, 9 and 10 its edges, 11 a strip of three soft-key labels cut into thirds.
     */
    private static Image[] uiImages;
    /**
     * Equipment-screen art, loaded by loadHeroImages and set to null when that screen closes.
     */
    private Image[] skillImages;
    private Image[] heroPortraits;
    private Image[] settingImages;
    /**
     * Pause-menu art: 0 the list image, 1 the cursor drawn twice at the selected row.
     */
    private Image[] selectIcons;
    /**
     * Boss portraits indexed by bossType - 1, loaded on first use in paint and cleared by
     * loadStage and loading phase 2.
     */
    public static Image[] bossImages;
    /**
     * 0 is the boss bar frame; 1 is the image whose cropped right part shows the lost health.
     */
    public static Image[] bossHpImages;
    /**
     * Music player; the code plays track 0 on the main menu, 3 when a stage starts, 2 on game over
     * and 1 in resetToMap.
     */
    public static Aura music;
    /**
     * Party in marching order. Index 0's death ends the game and its animation times the jump and
     * skill; march blocking tests index 1, so battle needs at least two heroes.
     */
    public static Hero[] heroes;
    /**
     * Current monsters; the array is rebuilt with a new length whenever one is added or removed,
     * so battle code indexes it without null checks.
     */
    public static Monster[] monsters;
    /**
     * True while a short speech bubble from showBubble is up; run closes it after dialogTimer
     * frames.
     */
    public static boolean dialogOpen = false;
    /**
     * 1-based current stage; stageNames and stageBgColors are indexed with stageNumber - 1, and
     * resource names are built from it.
     */
    private static int stageNumber = 1;
    private static int idleCounter = 0;
    private LoadingScreen loadingScreen;
    /**
     * Bubble lines in pairs, one picked at random: row 0 for march, 1 retreat, 2 attack, 4 skill,
     * 5 an off-beat key.
     */
    private String[][] battleMessages = {{"我们是害虫！我们是害虫！", "前进前进向前进！"},
            {"江湖险恶，不行就撤！", "以退为进，能伸能屈！"},
            {"为了酱油！冲啊！", "我们要代表月亮惩罚你！"},
            {"哎呦！", "疼啊！"},
            {"放大啦，收尸去吧！", "额米豆腐！"},
            {"淡定！", "听节奏！"},
            {"听节奏，按指令！", "要记住指令哦！"}};
    /**
     * Main-menu entries; their order matches the menuCursor cases in keyPressed and the seven rows
     * of menuImages[4].
     */
    private String[] mainMenuItems = {"开始游戏", "继续游戏", "更多精彩", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"};
    /**
     * The command sequences listed here use keypad digits 4, 6 and 2, which keyPressed stores in
     * inputSequence as 2, 4 and 8.
     */
    private String helpText = "玩家配合节奏输入按钮指示进行操纵，就能一边前进、一边进行攻击敌人，上跳和后退可以躲开怪物的攻击，技能释放需要左上方4个酱油瓶子 每连续按对指令才能涨酱油瓶。唐三藏死亡则游戏失败，其它角色死亡后一段时间会复活。\n游戏指令：\n前进4-4-4-6（左-左-左-右）  \n攻击6-6-4-6（右-右-左-右）  \n后退6-4-6-4（右-左-右-左）  \n上跳4-4-2-2（左-左-上-上）  \n集气4-4-6-6（左-左-右-右） ";
    private String aboutText = "开发商：示例开发工作室\n客服电话：0000000000\n客服邮箱：support@studio.example\n示例开发工作室为节拍西游游戏的软件著作权人。授权示例运营工作室在中国大陆从事本游戏的商业运营。示例运营工作室同时负责处理本游戏运营的相关客户服务及技术支持。";
    /**
     * Index equals difficulty; keyPressed sets beatWindow to 260, 250, 230 or 200 for indices
     * 0..3.
     */
    private String[] difficultyNames = {"简单", "标准", "困难", "挑战"};
    private String[] difficultyDescs = {"体验、熟悉指令的最好选择！", "加入节奏模式，需要一定的节奏感！", "困难节奏模式，需要很强的节奏感！",
            "这会是个恶梦！"};
    /**
     * Items read from /bin/temp.bin in initGame and looked up by id through getItem.
     */
    public static ItemTable itemTable;
    /**
     * Source of monster templates by type id, loaded once in initGame.
     */
    private static EnemyFactory enemyFactory;
    /**
     * Set when loading phase 2 frees the heroes and monsters; New Game then rebuilds them before
     * the difficulty screen.
     */
    private boolean needReset = false;
    /**
     * Height of the ground line above the screen bottom, where heroes, hazards and background
     * layers stand.
     */
    public static int groundOffset = 78;
    /**
     * World-to-screen offset, 0 or negative: screen x = world x + scrollX, and -scrollX is the
     * distance marched. scrollBackground never lets it rise above 0.
     */
    public static int scrollX;
    /**
     * Vertical offset added to monster positions when they are drawn.
     */
    public static int scrollY;
    private int rightFxX;
    private int leftFxX;
    /**
     * Pause-menu entries matching the menuCursor cases in handleSaveLoadKey: 0 save, 1 load, 2
     * bag, 3 settings, 4 help, 5 main menu.
     */
    private String[] saveMenuItems = {"存储进度", "读取进度 ", "背包", "游戏设置", "游戏帮助", "返回主菜单"};
    /**
     * Pop-ups over the pause menu; handleSaveLoadKey gives keys to the open one, checking load
     * confirm first, then the save notice, then this exit confirm.
     */
    private boolean confirmExitOpen = false;
    private boolean saveDoneOpen = false;
    private boolean loadConfirmOpen = false;
    /**
     * Equipment slot under the cursor, 0 weapon or 1 armor, compared with Item.slot when the list
     * is filled.
     */
    private int equipSlot = 0;
    /**
     * Whether the list of fitting bag items is open over the equipment screen.
     */
    private boolean equipListOpen = false;
    private boolean equipDoneOpen = false;
    /**
     * Index into equipList of the highlighted item.
     */
    private int equipCursor = 0;
    /**
     * What screen 7 is doing: 0 after the music prompt, ending on the main menu; 1 starting a
     * stage; 2 freeing the battle and returning to the main menu; 3 continuing from the save.
     */
    private static byte loadingPhase = 0;
    /**
     * Percentage shown while loading. run adds 5 per frame and ends the phase when it passes 100,
     * so a load takes 21 frames (5..105), and loadSprites sees each of 10, 15 and 20 once.
     */
    private static byte loadingProgress = 0;
    /**
     * True until the first key on the main menu; paint then shows only the title art and prompt.
     */
    private boolean titleScreen;
    /**
     * On the title the prompt shows while it is below 4; on the equipment screen paint cycles it
     * 0, 1, 2 to pulse the selection rectangle.
     */
    private int menuAnim;
    /**
     * Cursor shared by the main menu, the pause menu and the equipment screen, where it is the
     * selected hero index.
     */
    private int menuCursor;
    /**
     * Wrapped lines of the help, about or difficulty text, rebuilt by ImageLoader.splitLines
     * whenever one of those screens opens or the difficulty changes.
     */
    private String[] textLines;
    /**
     * Volume step 0..7; settings map it to volume 0, 30, 40, 50, 60, 70, 80 or 100 and draw it as
     * sevenths of the bar.
     */
    private static int soundLevel = 4;
    /**
     * 0..3, starting at 1, whose beat window is 250.
     */
    private int difficulty = 1;
    /**
     * Page of the help or about text, 0..2, each page 136 pixels.
     */
    private int scrollOffset;
    /**
     * Stage event started when a march ends past the goal; -1 once fired. Set by setGoalEvent and
     * saved.
     */
    private static byte goalEvent = -1;
    /**
     * Frames left in a march or retreat; both start at 20.
     */
    private byte commandTimer = 0;
    private int damageDealt = 0;
    /**
     * Frames left before the speech bubble closes.
     */
    private int dialogTimer;
    /**
     * Which of the two lines of a battleMessages row is shown.
     */
    private int randomIdx;
    /**
     * How far the right hazard has flown left; paint adds 15 per paint and resets it when the
     * animation ends.
     */
    private int rightFxOffset;
    /**
     * Per pattern, how many of the four inputs match it position by position; 4 is a full match.
     * Cleared after every evaluation and on timeout.
     */
    private byte[] rhythmCounts = new byte[5];
    /**
     * Milliseconds into the current beat, 0..519.
     */
    private int beatPhase;
    /**
     * Gray level of the two-pixel screen border that run sets from beatPhase as a visible beat
     * cue.
     */
    private int beatAlpha;
    private int beatRange = 230;
    /**
     * Filled jars, 0..4. Each full match other than the skill pattern adds one up to 4; the skill
     * needs 4 and empties them.
     */
    private static int comboCount = 0;
    /**
     * Values of the keys entered so far in this sequence, 2, 4 or 8, with 0 in empty slots.
     */
    private byte[] inputSequence = new byte[4];
    /**
     * The five commands as key values, at indices 0..4: march (keys 4-4-4-6), attack (6-6-4-6),
     * retreat (6-4-6-4), skill when the jars are full (4-4-6-6) and jump (4-4-2-2). The index in
     * rhythmCounts picks the command in run.
     */
    private byte[] rhythmPattern1 = {2, 2, 2, 4};
    private byte[] rhythmPattern2 = {4, 4, 2, 4};
    private byte[] rhythmPattern3 = {4, 2, 4, 2};
    private byte[] rhythmPattern4 = {2, 2, 4, 4};
    private byte[] rhythmPattern5 = {2, 2, 8, 8};
    /**
     * Keys stored in inputSequence; run evaluates the sequence once this exceeds 3.
     */
    private int inputCount = 0;
    /**
     * Whether the last battle key fell inside the beat window.
     */
    private boolean inputAccepted = true;
    /**
     * Beat phase of the last key press.
     */
    private int beatOffset;
    /**
     * Per input slot, paints left to show its key mark, with hitTypes holding which mark (2, 4 or
     * 8).
     */
    private byte[] hitTimers = new byte[4];
    private byte[] hitTypes = new byte[4];
    /**
     * Chooses how battleState 6 draws and takes keys: true for the speaker box of
     * showSpeakerDialog, false for narration from showMessage.
     */
    private static boolean speakerDialog = false;
    /**
     * Sky fill for screen 8, taken from stageBgColors by stage.
     */
    private int backgroundColor = 12880936;
    private int[] stageBgColors = {12880936, 12622759, 16753443, 7762321, 1900497};
    /**
     * Spawn rows of (monster type id, world x). A spawned row's x becomes -1000 so it never comes
     * into range again. Read from /bin/adde<stage>.bin or from a save.
     */
    private static int[][] enemySpawns;
    /**
     * First spawn row still checked; rises by one per spawn and is reset by loadStage.
     */
    public static int enemyIndex = 0;
    /**
     * Rows shown in the equipment or bag list: the item count, capped at 5.
     */
    private int visibleItemCount = 5;
    private int bagCursor = 0;
    /**
     * Items fitting the chosen hero and slot, filled when the list opens and emptied when it
     * closes or an item is chosen.
     */
    private Vector equipList;
    /**
     * World distance at which event distanceEvent fires; 0 or less disables it.
     */
    private int eventDistance = -1;
    private byte distanceEvent = -1;
    /**
     * Dropped potions as Bullet objects in world coordinates; value is the amount every hero heals
     * when one is picked up.
     */
    private static Vector bullets;
    /**
     * Pattern index of scripted rhythm mode, 0..4; also the rhythmCounts slot that is scored and,
     * plus one, the battleState whose end finishes the mode.
     */
    private byte rhythmType = 0;
    /**
     * True while scripted rhythm mode from startBattleRhythm runs; it disables the -6 and -7 menu
     * keys in battle and replaces the ordinary key marks with the pattern display.
     */
    private boolean rhythmActive = false;
    private byte[] currentPattern;
    /**
     * beatWindow in force before scripted rhythm mode, restored when its command ends.
     */
    private int savedBeatWindow;
    private Image currentRhythmImage;
    private boolean rhythmReady = false;
    private int bonusCount = 0;
    /**
     * Set when hero 0 dies; the next key in the death dialog leaves to the main menu.
     */
    private boolean gameOver = false;
    /**
     * Event killEvent fires when a monster with typeId killKind has hp <= 0; -1 means none.
     */
    private int killKind = -1;
    private int killEvent = -1;
    /**
     * Stage titles for the title card, indexed by stageNumber - 1.
     */
    private String[] stageNames = {"五指山", "高老庄", "流沙河", "火焰山", "车迟国", "车迟国"};
    /**
     * True when the stage was entered from a save; the title-card key then keeps pendingAction at
     * 1 instead of 0.
     */
    private boolean returnToStage = false;
    /**
     * Set by pause; while set, paint shows only a prompt, run skips all logic and the next key
     * resumes.
     */
    private boolean paused = false;
    /**
     * Track that was playing when paused, replayed by resume.
     */
    private byte savedMusic;
    /**
     * Exit-screen art, loaded only while that screen is open; exitStep 0 asks to quit and 1 shows
     * the second page.
     */
    private Image[] exitImages;
    private byte exitStep;

    /**
     * The game opens on screen 1, the music prompt, set before LoadingScreen runs. Its keys start
     * loading phase 0, which ends on the main menu. LoadingScreen.run is called directly, so it
     * finishes on this thread before the game thread starts.
     */
    public GameCanvas(final GameMIDlet mid) {
        GameCanvas.midlet = mid;
        this.setFullScreenMode(true);
        this.initGame();
        // running must be true before the thread starts, or the loop in run would end at once.
        this.running = true;
        GameCanvas.state = 1;
        this.loadingScreen = new LoadingScreen(mid, this);
        this.loadingScreen.run();
        // The game thread starts last, after initGame and LoadingScreen have built everything run
        // and paint use.
        new Thread(this).start();
    }

    private void initGame() {
        AssetManager.getInstance().load("font");
        stageNumber = 1;
        // Item records are read in order from /bin/temp.bin: int id, UTF name, UTF description,
        // byte slot, byte owner, int attack bonus, int defense bonus, byte quality. Exactly 33 are
        // read; a failed read is printed, that item keeps the fields read so far, and the loop
        // keeps reading from wherever the stream stopped.
        final ItemTable itemTable = new ItemTable();
        GameCanvas.itemTable = itemTable;
        itemTable.items = new Item[33];
        final InputStream resourceAsStream = itemTable.getClass().getResourceAsStream("/bin/temp.bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        for (int i = 0; i < itemTable.items.length; ++i) {
            try {
                itemTable.items[i] = new Item();
                itemTable.items[i].id = dataInputStream.readInt();
                itemTable.items[i].name = dataInputStream.readUTF();
                itemTable.items[i].description = dataInputStream.readUTF();
                itemTable.items[i].slot = dataInputStream.readByte();
                itemTable.items[i].owner = dataInputStream.readByte();
                itemTable.items[i].attackBonus = dataInputStream.readInt();
                itemTable.items[i].defenseBonus = dataInputStream.readInt();
                itemTable.items[i].quality = dataInputStream.readByte();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {
            resourceAsStream.close();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        // Templates must exist before spawnEnemies, which builds monsters from them.
        GameCanvas.enemyFactory = new EnemyFactory();
        GameCanvas.enemyFactory.load();
        this.equipList = new Vector();
        GameCanvas.bullets = new Vector();
        GameCanvas.fromBattle = false;
        // The stage 1 spawn table feeds the spawnEnemies call below; loadStage reads the table
        // again for the stage that is actually started.
        this.loadEnemySpawns(1);
        this.hazardsOn = false;
        this.gameOver = false;
        GameCanvas.music = new Aura();
        GameCanvas.music.init();
        // Two heroes to start, ids 1 and 2 at x 30 and 55 on the ground line; addCharacter adds
        // more later.
        GameCanvas.heroes = new Hero[2];
        for (int i2 = 0; i2 < GameCanvas.heroes.length; ++i2) {
            GameCanvas.heroes[i2] = new Hero(i2 + 1, 30 + i2 * 25, GameConfig.screenHeight - GameCanvas.groundOffset, 1);
            GameCanvas.heroes[i2].loadSprite();
        }
        GameCanvas.monsters = new Monster[0];
        // hazardsOn was set false a few lines up, so the first spawn always runs here.
        if (!this.hazardsOn) {
            spawnEnemies();
        }
        GameCanvas.jiezImage = ImageLoader.loadImage("/jiez.png");
        GameCanvas.jiez2Image = ImageLoader.loadImage("/jiez2.png");
        for (int n = 0; n < GameCanvas.heroes.length; ++n) {
            GameCanvas.heroes[n].sprite.setAction(0);
            GameCanvas.heroes[n].sprite.setPosition(30 + n * 25, GameConfig.screenHeight - GameCanvas.groundOffset);
        }
        GameCanvas.music.enabled = 1;
        // bgImages stays empty here; loadStage fills slots 1 and 3 when a stage starts.
        this.bgImages = new Image[4];
        // Boss portraits load on first use in paint; the two bar images load now.
        GameCanvas.bossImages = new Image[7];
        GameCanvas.bossHpImages = new Image[2];
        for (int n2 = 0; n2 < GameCanvas.bossHpImages.length; ++n2) {
            GameCanvas.bossHpImages[n2] = ImageLoader.loadImage("/ui/boss_hp" + (n2 + 1) + ".png");
        }
        this.loadMenuImages();
        this.pataImg = ImageLoader.loadImage("/pata.png");
        this.ponImg = ImageLoader.loadImage("/pon.png");
        this.kaImg = ImageLoader.loadImage("/ka.png");
        this.pata1Img = ImageLoader.loadImage("/pata1.png");
        this.pon1Img = ImageLoader.loadImage("/pon1.png");
        this.ka1Img = ImageLoader.loadImage("/ka1.png");
        // uiImages come from /ui/ui_0.png to ui_14.png; drawPanel and the HUD index them directly.
        GameCanvas.uiImages = new Image[15];
        for (int n3 = 0; n3 < GameCanvas.uiImages.length; ++n3) {
            GameCanvas.uiImages[n3] = ImageLoader.loadImage("/ui/ui_" + n3 + ".png");
        }
        GameConfig.numberImage1 = ImageLoader.loadImage("/num01.png");
        GameConfig.numberImage2 = ImageLoader.loadImage("/num02.png");
        GameCanvas.effects = new Effect[50];
        this.dialog = new Dialog();
        // The script starts at stage 1, event 0, ready for a first New Game, which reloads it only
        // when needReset is set.
        GameCanvas.stage = new Stage();
        GameCanvas.stage.load(1);
        GameCanvas.stage.gotoEvent((byte) 0);
        this.jyImg = ImageLoader.loadImage("/ui/jy.png");
        this.crossImg = ImageLoader.loadImage("/ui/x.png");
        this.titleScreen = true;
        this.hazardsOn = false;
        // Keeps the goal out of reach until the stage script calls setGoal.
        GameCanvas.targetDistance = 40000;
        this.pata3Img = ImageLoader.loadImage("/pata3.png");
        this.pon3Img = ImageLoader.loadImage("/pon3.png");
        this.ka3Img = ImageLoader.loadImage("/ka3.png");
        this.distanceEvent = -1;
    }

    private void loadMenuImages() {
        // Main-menu art: 0 background, 1 title prompt, 2 menu panel and 4 a strip of seven stacked
        // menu rows.
        this.menuImages = new Image[5];
        for (int i = 0; i < this.menuImages.length; ++i) {
            this.menuImages[i] = ImageLoader.loadImage("/ui/m_" + i + ".png");
        }
        // Slot 0 stays null; the settings screen draws 1 as its label, 3 as the empty bar and 2 as
        // the fill over it.
        this.settingImages = new Image[4];
        this.settingImages[1] = ImageLoader.loadImage("/ui/s_1.png");
        this.settingImages[2] = ImageLoader.loadImage("/ui/s_2.png");
        this.settingImages[3] = ImageLoader.loadImage("/ui/s_3.png");
    }

    /**
     * Draws the screen for state; in screen 8 paint also advances sprite frames, hazard offsets
     * and counters, so animation speed follows the repaint rate. Anchors are MIDP Graphics
     * constants: 33 bottom-center, 36 bottom-left, 40 bottom-right, 20 top-left, 17 top-center, 24
     * top-right, 3 centered.
     */
    protected final void paint(final Graphics graphics) {
        if (this.paused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("按任意键继续", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 33);
            return;
        }
        switch (GameCanvas.state) {
            // The left label accepts and the right one declines, matching -6/-5 and -7 in
            // keyPressed.
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.setColor(16777215);
                graphics.setFont(GameConfig.font);
                ImageLoader.drawString(graphics, "是否开启音乐？", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 33);
                ImageLoader.drawString(graphics, "是", 0, GameConfig.screenHeight - 2, 36);
                ImageLoader.drawString(graphics, "否", GameConfig.screenWidth, GameConfig.screenHeight - 2, 40);
                break;
            }
            case 2: {
                if (this.titleScreen) {
                    graphics.drawImage(this.menuImages[0], 0, 0, 0);
                    if (this.menuAnim < 4) {
                        graphics.drawImage(this.menuImages[1], GameConfig.screenWidth >> 1, GameConfig.screenHeight - 20, 3);
                    }
                }
                else {
                    graphics.drawImage(this.menuImages[0], 0, 0, 0);
                    graphics.drawImage(this.menuImages[2], 0, GameConfig.screenHeight - 90, 20);
                    // The row for menuCursor is cut from the strip: with a 140-pixel-tall strip
                    // each row is 20 pixels, so cursor 3 takes y 60..79.
                    Sprite.drawRegion(graphics, this.menuImages[4], 0, this.menuImages[4].getHeight() / 7 * this.menuCursor, this.menuImages[4].getWidth(), this.menuImages[4].getHeight() / 7, 0, GameConfig.screenWidth >> 1, GameConfig.screenHeight - 70, 17);
                }
                break;
            }
            // Help and about share this layout and differ only in panel height, divider line and
            // title.
            case 4:
            case 3: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.setColor(1118481);
                if (GameCanvas.state == 3) {
                    graphics.fillRect(0, 25, GameConfig.screenWidth, 227);
                }
                else {
                    graphics.fillRect(0, 25, GameConfig.screenWidth, 185);
                }
                graphics.setColor(12026897);
                graphics.drawLine(0, 25, GameConfig.screenWidth, 25);
                if (GameCanvas.state == 3) {
                    graphics.drawLine(0, 190, GameConfig.screenWidth, 190);
                }
                else {
                    graphics.drawLine(0, 192, GameConfig.screenWidth, 192);
                }
                if (GameCanvas.state == 3) {
                    ImageLoader.drawString(graphics, "游戏帮助", GameConfig.screenWidth >> 1, 23, 33);
                }
                else {
                    ImageLoader.drawString(graphics, "游戏关于", GameConfig.screenWidth >> 1, 24, 33);
                }
                ImageLoader.drawString(graphics, "返回", GameConfig.screenWidth, GameConfig.screenHeight, 40);
                graphics.setClip(13, 30, 165, 136);
                for (int i = 0; i < this.textLines.length; ++i) {
                    ImageLoader.drawString(graphics, this.textLines[i], 15, 31 + i * 17 - this.scrollOffset * 136, 20);
                }
                // The clip is reset so later drawing is not cut to the text box.
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                break;
            }
            case 5: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.setColor(1118481);
                graphics.fillRect(0, 25, GameConfig.screenWidth, 108);
                graphics.setColor(12026897);
                graphics.drawLine(0, 25, GameConfig.screenWidth, 25);
                graphics.drawLine(0, 190, GameConfig.screenWidth, 190);
                ImageLoader.drawString(graphics, "返回", GameConfig.screenWidth, GameConfig.screenHeight, 40);
                ImageLoader.drawString(graphics, "游戏设置", GameConfig.screenWidth >> 1, 23, 33);
                graphics.drawImage(this.settingImages[1], GameConfig.screenWidth >> 1, 60, 17);
                // - binds tighter than >>, so the x is (screenWidth - width) / 2. The fill (2)
                // starts at the same left edge, cropped to soundLevel sevenths of its width: level
                // 4 of a 140-pixel bar shows 80 pixels.
                graphics.drawImage(this.settingImages[3], GameConfig.screenWidth - this.settingImages[3].getWidth() >> 1, 110, 20);
                if (GameCanvas.soundLevel > 0) {
                    Sprite.drawRegion(graphics, this.settingImages[2], 0, 0, GameCanvas.soundLevel * this.settingImages[2].getWidth() / 7, this.settingImages[2].getHeight(), 0, GameConfig.screenWidth - this.settingImages[3].getWidth() >> 1, 110, 20);
                }
                break;
            }
            case 6: {
                this.drawDifficultyMenu(graphics);
                break;
            }
            case 9: {
                graphics.setFont(GameConfig.font);
                drawPanel(graphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // heroPortraits holds four images, so the equipment screen supports up to four
                // heroes indexed by menuCursor.
                graphics.drawImage(this.heroPortraits[this.menuCursor], 90, 80, 33);
                graphics.drawImage(this.skillImages[0], 15, 130, 36);
                graphics.drawImage(this.skillImages[1], 17, 130, 20);
                graphics.drawImage(this.skillImages[1], 17, 150, 20);
                graphics.setColor(15265003);
                ImageLoader.drawString(graphics, "等级:" + GameCanvas.heroes[this.menuCursor].level, 20, 86, 0);
                ImageLoader.drawString(graphics, "体力:" + GameCanvas.heroes[this.menuCursor].hp, 90, 86, 0);
                ImageLoader.drawString(graphics, "攻击:" + GameCanvas.heroes[this.menuCursor].attack, 20, 106, 0);
                ImageLoader.drawString(graphics, "防御:" + GameCanvas.heroes[this.menuCursor].defense, 90, 106, 0);
                if (this.menuAnim < 2) {
                    ++this.menuAnim;
                }
                else {
                    this.menuAnim = 0;
                }
                graphics.drawImage(GameCanvas.uiImages[14], 54, 132, 0);
                graphics.drawImage(GameCanvas.uiImages[13], 54, 152, 0);
                graphics.setColor(12026897);
                ImageLoader.drawString(graphics, "武器", 18, 132, 0);
                ImageLoader.drawString(graphics, "衣服", 18, 152, 0);
                graphics.setColor(0);
                // Black strip under the rows where the selected slot's item description goes.
                graphics.fillRect(15, 170, 145, 20);
                // weaponId and armorId of 0 mean an empty slot, so neither name nor description is
                // drawn.
                if (GameCanvas.heroes[this.menuCursor].weaponId > 0) {
                    setColorByQuality(graphics, GameCanvas.itemTable.getItem(GameCanvas.heroes[this.menuCursor].weaponId));
                    ImageLoader.drawString(graphics, GameCanvas.itemTable.getItem(GameCanvas.heroes[this.menuCursor].weaponId).name, 112, 132, 17);
                    if (this.equipSlot == 0) {
                        graphics.setColor(16777215);
                        ImageLoader.drawTextRect(graphics, GameCanvas.itemTable.getItem(GameCanvas.heroes[this.menuCursor].weaponId).description, 5, 15, 173, 110, 193);
                    }
                }
                if (GameCanvas.heroes[this.menuCursor].armorId > 0) {
                    setColorByQuality(graphics, GameCanvas.itemTable.getItem(GameCanvas.heroes[this.menuCursor].armorId));
                    ImageLoader.drawString(graphics, GameCanvas.itemTable.getItem(GameCanvas.heroes[this.menuCursor].armorId).name, 112, 152, 17);
                    if (this.equipSlot == 1) {
                        graphics.setColor(16777215);
                        ImageLoader.drawTextRect(graphics, GameCanvas.itemTable.getItem(GameCanvas.heroes[this.menuCursor].armorId).description, 10, 15, 173, 110, 193);
                    }
                }
                graphics.setColor(12026897);
                // Selection rectangle over the weapon row (y 133) or armor row (y 153), grown by
                // menuAnim pixels on each side.
                graphics.drawRect(76 - this.menuAnim, 133 - this.menuAnim + this.equipSlot * 20, 71 + 2 * this.menuAnim, 14 + 2 * this.menuAnim);
                // Middle third of the soft-key label strip at the bottom right.
                Sprite.drawRegion(graphics, GameCanvas.uiImages[11], GameCanvas.uiImages[11].getWidth() / 3, 0, GameCanvas.uiImages[11].getWidth() / 3, GameCanvas.uiImages[11].getHeight(), 0, 164, 202, 40);
                if (this.equipListOpen) {
                    this.drawEquipList(graphics);
                }
                if (this.equipDoneOpen) {
                    drawPanel(graphics, 0, GameConfig.screenHeight >> 1, GameConfig.screenWidth, 50);
                    graphics.setColor(0);
                    graphics.setFont(GameConfig.font);
                    ImageLoader.drawString(graphics, "更换成功！", GameConfig.screenWidth >> 1, GameConfig.screenHeight / 2 + 15, 17);
                    Sprite.drawRegion(graphics, GameCanvas.uiImages[11], 0, 0, GameCanvas.uiImages[11].getWidth() / 3, GameCanvas.uiImages[11].getHeight(), 0, 14, GameConfig.screenHeight / 2 + 50 - 12, 36);
                    Sprite.drawRegion(graphics, GameCanvas.uiImages[11], GameCanvas.uiImages[11].getWidth() / 3, 0, GameCanvas.uiImages[11].getWidth() / 3, GameCanvas.uiImages[11].getHeight(), 0, 162, GameConfig.screenHeight / 2 + 50 - 12, 40);
                }
                break;
            }
            case 10: {
                drawPanel(graphics, 0, 24, GameConfig.screenWidth, 160);
                graphics.drawImage(this.selectIcons[0], GameConfig.screenWidth >> 1, 45, 17);
                // Cursor rows are 21 pixels apart starting at y 42.
                graphics.drawImage(this.selectIcons[1], GameConfig.screenWidth >> 1, 42 + this.menuCursor * 21, 24);
                Sprite.drawRegion(graphics, this.selectIcons[1], 0, 0, this.selectIcons[1].getWidth(), this.selectIcons[1].getHeight(), 2, GameConfig.screenWidth >> 1, 42 + this.menuCursor * 21, 0);
                Sprite.drawRegion(graphics, GameCanvas.uiImages[11], 0, 0, GameCanvas.uiImages[11].getWidth() / 3, GameCanvas.uiImages[11].getHeight(), 0, 14, 172, 36);
                Sprite.drawRegion(graphics, GameCanvas.uiImages[11], GameCanvas.uiImages[11].getWidth() / 3, 0, GameCanvas.uiImages[11].getWidth() / 3, GameCanvas.uiImages[11].getHeight(), 0, 162, 172, 40);
                if (this.confirmExitOpen) {
                    drawPanel(graphics, 0, GameConfig.screenHeight >> 1, GameConfig.screenWidth, 50);
                    graphics.setColor(0);
                    graphics.setFont(GameConfig.font);
                    ImageLoader.drawString(graphics, "确定返回主菜单？", GameConfig.screenWidth >> 1, GameConfig.screenHeight / 2 + 15, 17);
                    Sprite.drawRegion(graphics, GameCanvas.uiImages[11], 0, 0, GameCanvas.uiImages[11].getWidth() / 3, GameCanvas.uiImages[11].getHeight(), 0, 14, GameConfig.screenHeight / 2 + 50 - 12, 36);
                    Sprite.drawRegion(graphics, GameCanvas.uiImages[11], GameCanvas.uiImages[11].getWidth() / 3, 0, GameCanvas.uiImages[11].getWidth() / 3, GameCanvas.uiImages[11].getHeight(), 0, 162, GameConfig.screenHeight / 2 + 50 - 12, 40);
                }
                if (this.loadConfirmOpen) {
                    drawPanel(graphics, 0, GameConfig.screenHeight >> 1, GameConfig.screenWidth, 50);
                    graphics.setColor(0);
                    graphics.setFont(GameConfig.font);
                    ImageLoader.drawString(graphics, "确定读取进度？", GameConfig.screenWidth >> 1, GameConfig.screenHeight / 2 + 15, 17);
                    Sprite.drawRegion(graphics, GameCanvas.uiImages[11], 0, 0, GameCanvas.uiImages[11].getWidth() / 3, GameCanvas.uiImages[11].getHeight(), 0, 14, GameConfig.screenHeight / 2 + 50 - 12, 36);
                    Sprite.drawRegion(graphics, GameCanvas.uiImages[11], GameCanvas.uiImages[11].getWidth() / 3, 0, GameCanvas.uiImages[11].getWidth() / 3, GameCanvas.uiImages[11].getHeight(), 0, 162, GameConfig.screenHeight / 2 + 50 - 12, 40);
                }
                if (this.saveDoneOpen) {
                    drawPanel(graphics, 0, GameConfig.screenHeight >> 1, GameConfig.screenWidth, 50);
                    graphics.setColor(0);
                    graphics.setFont(GameConfig.font);
                    ImageLoader.drawString(graphics, "储存成功！", GameConfig.screenWidth >> 1, GameConfig.screenHeight / 2 + 15, 17);
                    Sprite.drawRegion(graphics, GameCanvas.uiImages[11], 0, 0, GameCanvas.uiImages[11].getWidth() / 3, GameCanvas.uiImages[11].getHeight(), 0, 14, GameConfig.screenHeight / 2 + 50 - 12, 36);
                    Sprite.drawRegion(graphics, GameCanvas.uiImages[11], GameCanvas.uiImages[11].getWidth() / 3, 0, GameCanvas.uiImages[11].getWidth() / 3, GameCanvas.uiImages[11].getHeight(), 0, 162, GameConfig.screenHeight / 2 + 50 - 12, 40);
                }
                break;
            }
            case 11: {
                this.drawBagList(graphics);
                break;
            }
            // Every loading phase draws the same black screen with the percentage at the bottom
            // center.
            case 7: {
                switch (GameCanvas.loadingPhase) {
                    case 0: {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        graphics.setColor(16777215);
                        graphics.setFont(GameConfig.font);
                        ImageLoader.drawString(graphics, GameCanvas.loadingProgress + "%", GameConfig.screenWidth >> 1, GameConfig.screenHeight, 33);
                        break;
                    }
                    case 1: {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        if (GameCanvas.loadingProgress <= 100) {
                            graphics.setColor(16777215);
                            graphics.setFont(GameConfig.font);
                            ImageLoader.drawString(graphics, GameCanvas.loadingProgress + "%", GameConfig.screenWidth >> 1, GameConfig.screenHeight, 33);
                        }
                        break;
                    }
                    case 2:
                    case 3: {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        if (GameCanvas.loadingProgress <= 100) {
                            graphics.setColor(16777215);
                            graphics.setFont(GameConfig.font);
                            ImageLoader.drawString(graphics, GameCanvas.loadingProgress + "%", GameConfig.screenWidth >> 1, GameConfig.screenHeight, 33);
                        }
                        break;
                    }
                }
                break;
            }
            case 12: {
                graphics.setColor(0);
                graphics.fillRect(0, GameConfig.screenHeight - 30, GameConfig.screenWidth, 30);
                graphics.setColor(2500236);
                graphics.drawLine(0, GameConfig.screenHeight - 30, GameConfig.screenWidth, GameConfig.screenHeight - 30);
                graphics.setColor(12026897);
                graphics.drawString(this.stageNames[GameCanvas.stageNumber - 1], GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 33);
                graphics.drawImage(this.stageIcon, GameConfig.screenWidth >> 1, GameConfig.screenHeight - 30, 33);
                break;
            }
            // Battle: sky, two scrolling background layers, markers, potions, monsters with their
            // bars, heroes, hazards, HUD, damage numbers, jars, key marks, the sub-state overlay,
            // the beat border and last the speech bubble.
            case 8: {
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.setColor(this.backgroundColor);
                graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // The far layer moves at half speed and repeats every 1.5 screen widths, with a
                // second copy one period to the right. Java's % keeps the sign, so with width 176
                // and scrollX -300, -150 % 264 = -150 and the copies start at -150 and 114.
                graphics.drawImage(this.bgImages[1], GameCanvas.scrollX / 2 % (GameConfig.screenWidth * 3 / 2) + GameConfig.screenWidth * 3 / 2, GameConfig.screenHeight - GameCanvas.groundOffset, 36);
                graphics.drawImage(this.bgImages[1], GameCanvas.scrollX / 2 % (GameConfig.screenWidth * 3 / 2), GameConfig.screenHeight - GameCanvas.groundOffset, 36);
                // The near layer moves at full speed with a two-screen period; its height above
                // the ground differs for stages 3 and 4.
                if (GameCanvas.stageNumber == 3) {
                    graphics.drawImage(this.bgImages[3], GameCanvas.scrollX % (GameConfig.screenWidth << 1) + (GameConfig.screenWidth << 1), GameConfig.screenHeight - GameCanvas.groundOffset - 72, 20);
                    graphics.drawImage(this.bgImages[3], GameCanvas.scrollX % (GameConfig.screenWidth << 1), GameConfig.screenHeight - GameCanvas.groundOffset - 72, 20);
                }
                else if (GameCanvas.stageNumber == 4) {
                    graphics.drawImage(this.bgImages[3], GameCanvas.scrollX % (GameConfig.screenWidth << 1) + (GameConfig.screenWidth << 1), GameConfig.screenHeight - GameCanvas.groundOffset - 42, 20);
                    graphics.drawImage(this.bgImages[3], GameCanvas.scrollX % (GameConfig.screenWidth << 1), GameConfig.screenHeight - GameCanvas.groundOffset - 42, 20);
                }
                else {
                    graphics.drawImage(this.bgImages[3], GameCanvas.scrollX % (GameConfig.screenWidth << 1) + (GameConfig.screenWidth << 1), GameConfig.screenHeight - GameCanvas.groundOffset - 25, 20);
                    graphics.drawImage(this.bgImages[3], GameCanvas.scrollX % (GameConfig.screenWidth << 1), GameConfig.screenHeight - GameCanvas.groundOffset - 25, 20);
                }
                // The stage marker stands at world x 180 and is drawn only until the march passes
                // 300.
                if (-GameCanvas.scrollX < 300) {
                    graphics.drawImage(this.stageIcon, 180 + GameCanvas.scrollX, GameConfig.screenHeight - GameCanvas.groundOffset, 36);
                }
                // With the initial 40000 the goal marker never shows; after setGoal it appears
                // once targetDistance + scrollX drops below 250.
                if (GameCanvas.targetDistance + GameCanvas.scrollX < 250) {
                    GameCanvas.winSprite.drawAt(graphics, GameCanvas.targetDistance + GameCanvas.scrollX, GameConfig.screenHeight - GameCanvas.groundOffset);
                    GameCanvas.winSprite.nextFrame();
                }
                // Potions are placed at world x + scrollX each paint; bullet.y is used unchanged.
                for (int i3 = 0; i3 < GameCanvas.bullets.size(); ++i3) {
                    final Bullet bullet = (Bullet) GameCanvas.bullets.elementAt(i3);
                    if (bullet.sprite != null) {
                        bullet.sprite.setPosition(bullet.x + GameCanvas.scrollX, bullet.y);
                        bullet.sprite.draw(graphics);
                        bullet.sprite.nextFrame();
                    }
                }
                for (int n5 = 0; n5 < GameCanvas.monsters.length; ++n5) {
                    if (GameCanvas.monsters[n5] != null) {
                        final Monster monster = GameCanvas.monsters[n5];
                        if (!monster.dead) {
                            monster.sprite.setPosition(monster.x + GameCanvas.scrollX, monster.y + GameCanvas.scrollY);
                            monster.sprite.draw(graphics);
                            monster.sprite.nextFrame();
                            // hp is clamped to 0 before the bar is drawn, since a negative hp
                            // would give a negative crop x and a crop wider than the image.
                            if (monster.hp < 0) {
                                monster.hp = 0;
                            }
                            // Bar by bossType: 0 a small bar above the monster; 1..3 and 6 a
                            // portrait with bar at the top right; 4 and 5 the same 35 pixels
                            // lower; 7 the same 70 pixels lower; 8 and above no bar. Portraits
                            // load into bossImages[bossType - 1] on first use.
                            if (monster.bossType == 0) {
                                graphics.drawImage(GameCanvas.jiezImage, monster.x + GameCanvas.scrollX - 25, monster.y - 75 + GameCanvas.scrollY, 0);
                                // The covering image is cropped from x = hp * width / maxHp to its
                                // end and drawn right-aligned at the bar's right edge, so with a
                                // 50-pixel bar and hp 30 of 100 the right 35 pixels are covered.
                                graphics.drawRegion(GameCanvas.jiez2Image, monster.hp * GameCanvas.jiez2Image.getWidth() / monster.maxHp, 0,
                                        GameCanvas.jiez2Image.getWidth() - monster.hp * GameCanvas.jiez2Image.getWidth() / monster.maxHp, GameCanvas.jiez2Image.getHeight(), 0,
                                        monster.x + GameCanvas.scrollX - 25 + GameCanvas.jiez2Image.getWidth(), monster.y - 75 + GameCanvas.scrollY, 24);
                            }
                            else if (monster.bossType > 0 && monster.bossType < 4 || monster.bossType == 6) {
                                if (GameCanvas.bossImages[monster.bossType - 1] == null) {
                                    GameCanvas.bossImages[monster.bossType - 1] = ImageLoader.loadImage("/ui/boss_" + monster.bossType + ".png");
                                }
                                graphics.drawImage(GameCanvas.bossImages[monster.bossType - 1], GameConfig.screenWidth - 2, 2, 24);
                                graphics.drawImage(GameCanvas.bossHpImages[0], GameConfig.screenWidth - 2 - GameCanvas.bossHpImages[0].getWidth(),
                                        2 + GameCanvas.bossImages[monster.bossType - 1].getHeight(), 0);
                                graphics.drawRegion(GameCanvas.bossHpImages[1], monster.hp * GameCanvas.bossHpImages[1].getWidth() / monster.maxHp, 0,
                                        GameCanvas.bossHpImages[1].getWidth() - monster.hp * GameCanvas.bossHpImages[1].getWidth() / monster.maxHp, GameCanvas.bossHpImages[1].getHeight(), 0,
                                        GameConfig.screenWidth - 4, 4 + GameCanvas.bossImages[monster.bossType - 1].getHeight(), 24);
                            }
                            else if (monster.bossType != 4 && monster.bossType != 5) {
                                if (monster.bossType < 8) {
                                    monster.barOffset = 70;
                                    if (GameCanvas.bossImages[monster.bossType - 1] == null) {
                                        GameCanvas.bossImages[monster.bossType - 1] = ImageLoader.loadImage("/ui/boss_" + monster.bossType + ".png");
                                    }
                                    graphics.drawImage(GameCanvas.bossImages[monster.bossType - 1], GameConfig.screenWidth - 2, 2 + monster.barOffset, 24);
                                    graphics.drawImage(GameCanvas.bossHpImages[0], GameConfig.screenWidth - 2 - GameCanvas.bossHpImages[0].getWidth(),
                                            2 + GameCanvas.bossImages[monster.bossType - 1].getHeight() + monster.barOffset, 0);
                                    graphics.drawRegion(GameCanvas.bossHpImages[1], monster.hp * GameCanvas.bossHpImages[1].getWidth() / monster.maxHp, 0,
                                            GameCanvas.bossHpImages[1].getWidth() - monster.hp * GameCanvas.bossHpImages[1].getWidth() / monster.maxHp, GameCanvas.bossHpImages[1].getHeight(),
                                            0, GameConfig.screenWidth - 4, 4 + monster.barOffset + GameCanvas.bossImages[monster.bossType - 1].getHeight(), 24);
                                }
                            }
                            else {
                                monster.barOffset = 35;
                                if (GameCanvas.bossImages[monster.bossType - 1] == null) {
                                    GameCanvas.bossImages[monster.bossType - 1] = ImageLoader.loadImage("/ui/boss_" + monster.bossType + ".png");
                                }
                                graphics.drawImage(GameCanvas.bossImages[monster.bossType - 1], GameConfig.screenWidth - 2, 2 + monster.barOffset, 24);
                                graphics.drawImage(GameCanvas.bossHpImages[0], GameConfig.screenWidth - 2 - GameCanvas.bossHpImages[0].getWidth(),
                                        2 + GameCanvas.bossImages[monster.bossType - 1].getHeight() + monster.barOffset, 0);
                                graphics.drawRegion(GameCanvas.bossHpImages[1], monster.hp * GameCanvas.bossHpImages[1].getWidth() / monster.maxHp, 0,
                                        GameCanvas.bossHpImages[1].getWidth() - monster.hp * GameCanvas.bossHpImages[1].getWidth() / monster.maxHp, GameCanvas.bossHpImages[1].getHeight(), 0,
                                        GameConfig.screenWidth - 4, 4 + monster.barOffset + GameCanvas.bossImages[monster.bossType - 1].getHeight(), 24);
                            }
                        }
                        // The shared dieSprite plays at a dying monster; once it has finished,
                        // dying is cleared and ImageLoader.chance is asked with 25 + 2 *
                        // stageNumber (31 on stage 3) whether to drop a potion healing maxHp / 5,
                        // 40 for a 200-hp monster.
                        if (monster.dying) {
                            if (!GameCanvas.dieSprite.isFinished()) {
                                GameCanvas.dieSprite.drawAt(graphics, monster.x + GameCanvas.scrollX, monster.y);
                                GameCanvas.dieSprite.nextFrame();
                            }
                            else {
                                monster.dying = false;
                                System.out.println("maxhp:" + monster.maxHp);
                                // a defeated monster may drop a healing potion
                                if (ImageLoader.chance(25 + (GameCanvas.stageNumber << 1))) {
                                    final Bullet drop = new Bullet(monster.x, monster.y, monster.maxHp / 5);
                                    drop.sprite = new Sprite(GameCanvas.yaoSprite);
                                    GameCanvas.bullets.addElement(drop);
                                }
                            }
                        }
                        // Drop text rises one pixel per paint as dropTimer counts down, starting
                        // 20 - dropTimer pixels above y - 40; a null drop ends the display at
                        // once.
                        if (monster.showDrop) {
                            if (monster.dropTimer > 0) {
                                if (monster.drop != null) {
                                    setColorByQuality(graphics, monster.drop);
                                    ImageLoader.drawString(graphics, "获得" + monster.drop.name,
                                            monster.x + GameCanvas.scrollX - 20, monster.y - 40 - (20 - monster.dropTimer), 0);
                                    monster.dropTimer--;
                                }
                                else {
                                    monster.showDrop = false;
                                    monster.dropTimer = 0;
                                }
                            }
                        }
                    }
                }
                for (int n6 = 0; n6 < GameCanvas.heroes.length; ++n6) {
                    GameCanvas.heroes[n6].draw(graphics);
                }
                if (this.hazardsOn) {
                    // The left effect bursts where the heroes stand; the right one flies in from
                    // the right.
                    if (this.showLeftFx) {
                        if (!this.leftFxSprite.isFinished()) {
                            this.leftFxSprite.setPosition(this.leftFxX + GameCanvas.scrollX, GameConfig.screenHeight - GameCanvas.groundOffset);
                            this.leftFxSprite.draw(graphics);
                            this.leftFxSprite.nextFrame();
                        }
                        else {
                            this.showLeftFx = false;
                            this.leftFxSprite.setFrame(0);
                        }
                    }
                    if (this.showRightFx) {
                        if (!this.rightFxSprite.isFinished()) {
                            // The right hazard starts at world x rightFxX and moves 15 pixels left
                            // per paint, so after 10 paints it is 150 pixels left of its start.
                            this.rightFxSprite.setPosition(this.rightFxX - this.rightFxOffset + GameCanvas.scrollX, GameConfig.screenHeight - GameCanvas.groundOffset);
                            this.rightFxOffset += 15;
                            this.rightFxSprite.draw(graphics);
                            this.rightFxSprite.nextFrame();
                        }
                        else {
                            this.showRightFx = false;
                            this.rightFxSprite.setFrame(0);
                            this.rightFxOffset = 0;
                        }
                    }
                }
                // HUD: black 40-pixel strip at the bottom with its panel pieces.
                graphics.setColor(0);
                graphics.fillRect(0, GameConfig.screenHeight - 40, GameConfig.screenWidth, 40);
                graphics.drawImage(GameCanvas.uiImages[12], 0, GameConfig.screenHeight - 30, 36);
                graphics.drawImage(GameCanvas.uiImages[2], GameConfig.screenWidth >> 1, GameConfig.screenHeight - 35, 3);
                graphics.drawImage(GameCanvas.uiImages[0], 0, GameConfig.screenHeight, 36);
                graphics.drawImage(GameCanvas.uiImages[1], GameConfig.screenWidth, GameConfig.screenHeight, 40);
                // Living heroes show their HUD icon and health bar: id 2 at x 104, id 4 at x 36,
                // others at 2 + 34 * index. Dead heroes show reviveTime followed by s, except id
                // 1, which shows nothing.
                for (int n7 = 0; n7 < GameCanvas.heroes.length; ++n7) {
                    if (!GameCanvas.heroes[n7].dead) {
                        if (GameCanvas.heroes[n7].id != 2 && GameCanvas.heroes[n7].id != 4) {
                            graphics.drawImage(GameCanvas.uiImages[n7 + 3], 2 + n7 * 34, 5, 0);
                            // The bar image is cropped from x = hp * width / maxHp to its end, so
                            // the drawn width is the lost share: a 28-pixel bar at hp 50 of 100
                            // draws 14 pixels, with its left edge at index * 34 + 30 - width.
                            Sprite.drawRegion(graphics, GameCanvas.uiImages[7], GameCanvas.heroes[n7].hp * GameCanvas.uiImages[7].getWidth() / GameCanvas.heroes[n7].maxHp, 0, GameCanvas.uiImages[7].getWidth() - GameCanvas.heroes[n7].hp * GameCanvas.uiImages[7].getWidth() / GameCanvas.heroes[n7].maxHp, GameCanvas.uiImages[7].getHeight(), 0, n7 * 34 + 30 - GameCanvas.uiImages[7].getWidth(), 23, 20);
                        }
                        else if (GameCanvas.heroes[n7].id == 2) {
                            graphics.drawImage(GameCanvas.uiImages[n7 + 3], 104, 5, 0);
                            Sprite.drawRegion(graphics, GameCanvas.uiImages[7], GameCanvas.heroes[n7].hp * GameCanvas.uiImages[7].getWidth() / GameCanvas.heroes[n7].maxHp, 0, GameCanvas.uiImages[7].getWidth() - GameCanvas.heroes[n7].hp * GameCanvas.uiImages[7].getWidth() / GameCanvas.heroes[n7].maxHp, GameCanvas.uiImages[7].getHeight(), 0, 132 - GameCanvas.uiImages[7].getWidth(), 23, 20);
                        }
                        else if (GameCanvas.heroes[n7].id == 4) {
                            graphics.drawImage(GameCanvas.uiImages[n7 + 3], 36, 5, 0);
                            Sprite.drawRegion(graphics, GameCanvas.uiImages[7], GameCanvas.heroes[n7].hp * GameCanvas.uiImages[7].getWidth() / GameCanvas.heroes[n7].maxHp, 0, GameCanvas.uiImages[7].getWidth() - GameCanvas.heroes[n7].hp * GameCanvas.uiImages[7].getWidth() / GameCanvas.heroes[n7].maxHp, GameCanvas.uiImages[7].getHeight(), 0, 64 - GameCanvas.uiImages[7].getWidth(), 23, 20);
                        }
                    }
                    else if (GameCanvas.heroes[n7].id != 2 && GameCanvas.heroes[n7].id != 4) {
                        graphics.setColor(16777215);
                        if (GameCanvas.heroes[n7].id != 1) {
                            ImageLoader.drawString(graphics, GameCanvas.heroes[n7].reviveTime + "s", 2 + n7 * 34, 5, 0);
                        }
                    }
                    else if (GameCanvas.heroes[n7].id == 2) {
                        graphics.setColor(16777215);
                        ImageLoader.drawString(graphics, GameCanvas.heroes[n7].reviveTime + "s", 104, 5, 0);
                    }
                    else if (GameCanvas.heroes[n7].id == 4) {
                        graphics.setColor(16777215);
                        ImageLoader.drawString(graphics, GameCanvas.heroes[n7].reviveTime + "s", 36, 5, 0);
                    }
                }
                // Effects draw and age themselves; dead ones free their slot here.
                for (int n8 = 0; n8 < GameCanvas.effects.length; ++n8) {
                    if (GameCanvas.effects[n8] != null) {
                        GameCanvas.effects[n8].draw(graphics);
                        if (!GameCanvas.effects[n8].alive) {
                            GameCanvas.effects[n8] = null;
                            --GameCanvas.effectCount;
                        }
                    }
                }
                for (int n9 = 0; n9 < GameCanvas.comboCount; ++n9) {
                    graphics.drawImage(this.jyImg, 10 + n9 * 25, 30, 0);
                }
                // Key marks or, in scripted rhythm mode, the pattern display.
                this.drawHitMarks(graphics);
                switch (GameCanvas.battleState) {
                    case 4: {
                        // The skill effect is drawn only after hero 0 has switched to action 9,
                        // right-aligned one screen width ahead of hero 0's x.
                        if (GameCanvas.heroes[0].sprite.getAction() == 9) {
                            this.skillSprite.setPosition(GameCanvas.heroes[0].x + GameConfig.screenWidth - this.skillSprite.getWidth(), GameConfig.screenHeight - GameCanvas.groundOffset);
                            this.skillSprite.draw(graphics);
                            this.skillSprite.nextFrame();
                        }
                        break;
                    }
                    case 6: {
                        if (GameCanvas.speakerDialog) {
                            this.dialog.draw(graphics);
                            break;
                        }
                        this.dialog.drawNarration(graphics);
                        break;
                    }
                    case 13: {
                        this.drawBagList(graphics);
                        break;
                    }
                }
                // The border uses the gray level run chose from the beat phase.
                graphics.setColor(this.beatAlpha, this.beatAlpha, this.beatAlpha);
                graphics.drawRect(0, 0, GameConfig.screenWidth - 1, GameConfig.screenHeight - 1);
                graphics.drawRect(1, 1, GameConfig.screenWidth - 3, GameConfig.screenHeight - 3);
                // The bubble is drawn last so it sits over everything else.
                if (GameCanvas.dialogOpen) {
                    this.dialog.draw(graphics);
                }
                break;
            }
            case 13: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                switch (this.exitStep) {
                    case 0: {
                        graphics.setColor(16777215);
                        graphics.setFont(GameConfig.font);
                        graphics.drawString("确认退出?", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 33);
                        graphics.drawImage(this.exitImages[0], 0, GameConfig.screenHeight, 36);
                        graphics.drawImage(this.exitImages[1], GameConfig.screenWidth, GameConfig.screenHeight, 40);
                        break;
                    }
                    case 1: {
                        graphics.setColor(16777215);
                        graphics.drawImage(this.exitImages[4], GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 3);
                        graphics.drawImage(this.exitImages[3], 0, GameConfig.screenHeight, 36);
                        graphics.drawImage(this.exitImages[2], GameConfig.screenWidth, GameConfig.screenHeight, 40);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Keys for the pause menu. An open pop-up takes every key first, load confirm, then save
     * notice, then the main-menu confirm; only with none open do up and down move through the six
     * entries, wrapping at both ends, and select act.
     */
    private void handleSaveLoadKey(final int key) {
        if (!this.loadConfirmOpen) {
            if (!this.saveDoneOpen) {
                if (!this.confirmExitOpen) {
                    switch (key) {
                        // -7 closes the menu: its art is freed, hero sprites are reloaded and
                        // battle resumes idle with the cursor at 0.
                        case -7: {
                            this.unloadSelectImages();
                            GameCanvas.battleState = 0;
                            GameCanvas.state = 8;
                            this.menuCursor = 0;
                            break;
                        }
                        case -1:
                        case 50: {
                            if (this.menuCursor > 0) {
                                --this.menuCursor;
                                break;
                            }
                            this.menuCursor = this.saveMenuItems.length - 1;
                            break;
                        }
                        case -2:
                        case 56: {
                            if (this.menuCursor < this.saveMenuItems.length - 1) {
                                ++this.menuCursor;
                                break;
                            }
                            this.menuCursor = 0;
                            break;
                        }
                        case -6:
                        case -5:
                        case 53: {
                            switch (this.menuCursor) {
                                // Main menu only opens the confirmation; confirming it starts
                                // loading phase 2.
                                case 5: {
                                    if (!this.confirmExitOpen) {
                                        this.confirmExitOpen = true;
                                    }
                                    break;
                                }
                                case 4: {
                                    this.textLines = ImageLoader.splitLines(this.helpText, GameConfig.screenWidth - 40);
                                    this.scrollOffset = 0;
                                    GameCanvas.state = 3;
                                    break;
                                }
                                case 3: {
                                    GameCanvas.state = 5;
                                    break;
                                }
                                // Bag view shows at most five rows, fewer when the bag holds fewer
                                // items.
                                case 2: {
                                    GameCanvas.state = 11;
                                    this.bagCursor = 0;
                                    if (GameConfig.bagCount < 5) {
                                        System.out.println("baglength:" + GameConfig.bagCount);
                                        this.visibleItemCount = GameConfig.bagCount;
                                        break;
                                    }
                                    this.visibleItemCount = 5;
                                    break;
                                }
                                // Load only opens the confirmation; confirming it calls loadGame.
                                case 1: {
                                    this.loadConfirmOpen = true;
                                    System.out.println("读取进度");
                                    break;
                                }
                                // Record layout: stageNumber, soundLevel, comboCount (bytes),
                                // scrollX, beatWindow (ints), goalEvent (byte), targetDistance
                                // (int), distanceEvent (byte), eventDistance, killKind, killEvent
                                // (ints), hazardsOn, then heroes, spawn table, monsters and bag.
                                // loadGame reads the same fields in the same order, so a change
                                // must be made in both.
                                case 0: {
                                    this.saveDoneOpen = true;
                                    try {
                                        GameConfig.recordStore = RecordStore.openRecordStore(GameConfig.recordStoreName, true);
                                        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                        dataOutputStream.writeByte(GameCanvas.stageNumber);
                                        dataOutputStream.writeByte(GameCanvas.soundLevel);
                                        dataOutputStream.writeByte(GameCanvas.comboCount);
                                        dataOutputStream.writeInt(GameCanvas.scrollX);
                                        dataOutputStream.writeInt(GameCanvas.beatWindow);
                                        dataOutputStream.writeByte(GameCanvas.goalEvent);
                                        dataOutputStream.writeInt(GameCanvas.targetDistance);
                                        dataOutputStream.writeByte(this.distanceEvent);
                                        dataOutputStream.writeInt(this.eventDistance);
                                        dataOutputStream.writeInt(this.killKind);
                                        dataOutputStream.writeInt(this.killEvent);
                                        dataOutputStream.writeBoolean(this.hazardsOn);
                                        // Hero count as a byte, then per hero x, level, hp, maxHp,
                                        // attack, defense, exp (ints), weaponId and armorId
                                        // (bytes), dead and reviveTime.
                                        dataOutputStream.writeByte(GameCanvas.heroes.length);
                                        for (int i = 0; i < GameCanvas.heroes.length; ++i) {
                                            dataOutputStream.writeInt(GameCanvas.heroes[i].x);
                                            dataOutputStream.writeInt(GameCanvas.heroes[i].level);
                                            dataOutputStream.writeInt(GameCanvas.heroes[i].hp);
                                            dataOutputStream.writeInt(GameCanvas.heroes[i].maxHp);
                                            dataOutputStream.writeInt(GameCanvas.heroes[i].attack);
                                            dataOutputStream.writeInt(GameCanvas.heroes[i].defense);
                                            dataOutputStream.writeInt(GameCanvas.heroes[i].exp);
                                            dataOutputStream.writeByte(GameCanvas.heroes[i].weaponId);
                                            dataOutputStream.writeByte(GameCanvas.heroes[i].armorId);
                                            dataOutputStream.writeBoolean(GameCanvas.heroes[i].dead);
                                            dataOutputStream.writeInt(GameCanvas.heroes[i].reviveTime);
                                        }
                                        // Spawn table as a row count and then both ints of every
                                        // row, including the -1000 of rows already spawned.
                                        dataOutputStream.writeInt(GameCanvas.enemySpawns.length);
                                        for (int j = 0; j < GameCanvas.enemySpawns.length; ++j) {
                                            dataOutputStream.writeInt(GameCanvas.enemySpawns[j][0]);
                                            dataOutputStream.writeInt(GameCanvas.enemySpawns[j][1]);
                                        }
                                        // typeId and spawnX go through writeByte, which keeps only
                                        // the low 8 bits, so they round-trip only for values
                                        // -128..127; loadGame reads them back as signed bytes.
                                        dataOutputStream.writeByte(GameCanvas.monsters.length);
                                        for (int k = 0; k < GameCanvas.monsters.length; ++k) {
                                            dataOutputStream.writeByte(GameCanvas.monsters[k].typeId);
                                            dataOutputStream.writeByte(GameCanvas.monsters[k].spawnX);
                                            dataOutputStream.writeInt(GameCanvas.monsters[k].x);
                                            dataOutputStream.writeInt(GameCanvas.monsters[k].hp);
                                            dataOutputStream.writeInt(GameCanvas.monsters[k].maxHp);
                                            dataOutputStream.writeInt(GameCanvas.monsters[k].defense);
                                            dataOutputStream.writeBoolean(GameCanvas.monsters[k].dead);
                                            dataOutputStream.writeBoolean(GameCanvas.monsters[k].vulnerable);
                                            dataOutputStream.writeByte(GameCanvas.monsters[k].bossType);
                                        }
                                        // bagCount, then every one of bag.length entries,
                                        // including slots past bagCount.
                                        dataOutputStream.writeInt(GameConfig.bagCount);
                                        for (int l = 0; l < GameConfig.bag.length; ++l) {
                                            dataOutputStream.writeInt(GameConfig.bag[l]);
                                        }
                                        final byte[] array = byteArrayOutputStream.toByteArray();
                                        byteArrayOutputStream.close();
                                        // The save is record 1 every time: the first addRecord in
                                        // a new store gets id 1, and later saves overwrite it with
                                        // setRecord.
                                        if (GameConfig.recordStore.getNumRecords() != 0) {
                                            GameConfig.recordStore.setRecord(1, array, 0, array.length);
                                        }
                                        else {
                                            GameConfig.recordStore.addRecord(array, 0, array.length);
                                        }
                                        GameConfig.recordStore.closeRecordStore();
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                        // A failed save shows no notice and closes the store.
                                        this.saveDoneOpen = false;
                                        try {
                                            GameConfig.recordStore.closeRecordStore();
                                        }
                                        catch (Exception ex2) {
                                            ex2.printStackTrace();
                                        }
                                    }
                                    System.out.println("储存进度");
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
                else {
                    // Confirming frees the menu art and starts loading phase 2, which releases the
                    // battle and returns to the main menu; -7 only closes the pop-up.
                    switch (key) {
                        case -7: {
                            this.confirmExitOpen = false;
                            break;
                        }
                        case -6:
                        case -5: {
                            this.unloadSelectImages();
                            this.confirmExitOpen = false;
                            GameCanvas.battleState = 0;
                            GameCanvas.state = 7;
                            GameCanvas.loadingPhase = 2;
                            break;
                        }
                    }
                }
            }
            else {
                switch (key) {
                    case -7:
                    case -6:
                    case -5: {
                        this.saveDoneOpen = false;
                        break;
                    }
                }
            }
        }
        else {
            // Confirming replaces the current battle in place through loadGame.
            switch (key) {
                case -7: {
                    this.loadConfirmOpen = false;
                    break;
                }
                case -6:
                case -5: {
                    this.loadConfirmOpen = false;
                    this.loadGame();
                    break;
                }
            }
        }
    }

    /**
     * Keys for the equipment screen. A shown success notice takes any key and resets slot and
     * cursor; an open list takes up, down, choose and -7; otherwise left and right change hero, up
     * and down change slot and select opens the list.
     */
    private void handleItemKey(final int key) {
        if (!this.equipDoneOpen) {
            if (!this.equipListOpen) {
                switch (key) {
                    // -7 leaves: the equipment art is dropped and the hero sprites released by
                    // loadHeroImages are loaded again.
                    case -7: {
                        GameCanvas.battleState = 0;
                        GameCanvas.state = 8;
                        this.menuCursor = 0;
                        if (this.skillImages != null) {
                            for (int i = 0; i < this.skillImages.length; ++i) {
                                this.skillImages[i] = null;
                            }
                            this.skillImages = null;
                        }
                        if (this.heroPortraits != null) {
                            for (int i = 0; i < this.heroPortraits.length; ++i) {
                                this.heroPortraits[i] = null;
                            }
                            this.heroPortraits = null;
                        }
                        reloadHeroSprites();
                        break;
                    }
                    case -4:
                    case 54: {
                        if (this.menuCursor > 0) {
                            --this.menuCursor;
                            break;
                        }
                        this.menuCursor = GameCanvas.heroes.length - 1;
                        break;
                    }
                    case -3:
                    case 52: {
                        if (this.menuCursor < GameCanvas.heroes.length - 1) {
                            ++this.menuCursor;
                            break;
                        }
                        this.menuCursor = 0;
                        break;
                    }
                    // With two slots, up and down both just toggle between weapon and armor.
                    case -1:
                    case 50: {
                        if (this.equipSlot < 1) {
                            ++this.equipSlot;
                            break;
                        }
                        this.equipSlot = 0;
                        break;
                    }
                    case -2:
                    case 56: {
                        if (this.equipSlot > 0) {
                            --this.equipSlot;
                            break;
                        }
                        this.equipSlot = 1;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        // menuCursor + 1 is used as the hero id for the owner test; equipList was
                        // emptied when the list last closed.
                        this.equipListOpen = true;
                        final int heroId = this.menuCursor + 1;
                        // collect bag items that fit the selected hero and slot
                        for (int i = 0; i < GameConfig.bagCount; ++i) {
                            if (GameConfig.bag[i] > 0
                                    && (GameCanvas.itemTable.getItem(GameConfig.bag[i]).owner == 0 || GameCanvas.itemTable.getItem(GameConfig.bag[i]).owner == heroId)
                                    && GameCanvas.itemTable.getItem(GameConfig.bag[i]).slot == this.equipSlot) {
                                this.equipList.addElement(GameCanvas.itemTable.getItem(GameConfig.bag[i]));
                            }
                        }
                        if (this.equipList.size() < 5) {
                            this.visibleItemCount = this.equipList.size();
                        }
                        else {
                            this.visibleItemCount = 5;
                        }
                        this.equipCursor = 0;
                        break;
                    }
                }
            }
            else {
                switch (key) {
                    case -2:
                    case 56: {
                        if (this.equipCursor < this.equipList.size() - 1) {
                            ++this.equipCursor;
                            break;
                        }
                        this.equipCursor = 0;
                        break;
                    }
                    case -1:
                    case 50: {
                        if (this.equipCursor > 0) {
                            --this.equipCursor;
                            break;
                        }
                        this.equipCursor = this.equipList.size() - 1;
                        break;
                    }
                    // Only -5 and 53 choose here; -6 does nothing while the list is open.
                    case -5:
                    case 53: {
                        if (this.equipList.size() > 0) {
                            if (this.equipSlot == 0) {
                                // The old item goes back into the bag before the new one is taken
                                // out; an empty slot (0) gives nothing back. A full bag drops the
                                // old item. The removal shifts the later entries left by one and
                                // lowers bagCount; only the first entry with that id is removed.
                                if (GameCanvas.heroes[this.menuCursor].weaponId > 0) {
                                    addToBag(GameCanvas.heroes[this.menuCursor].weaponId);
                                }
                                GameCanvas.heroes[this.menuCursor].weaponId = ((Item)this.equipList.elementAt(this.equipCursor)).id;
                            }
                            else if (this.equipSlot == 1) {
                                if (GameCanvas.heroes[this.menuCursor].armorId > 0) {
                                    addToBag(GameCanvas.heroes[this.menuCursor].armorId);
                                }
                                GameCanvas.heroes[this.menuCursor].armorId = ((Item)this.equipList.elementAt(this.equipCursor)).id;
                            }
                            // Example: bag [5, 9, 12] with bagCount 3, equipping 9 over weapon 3.
                            // addToBag gives [5, 9, 12, 3] and count 4; the shift gives [5, 12, 3,
                            // 3] and count 3, leaving a copy of 3 past bagCount.
                            final int itemId = ((Item)this.equipList.elementAt(this.equipCursor)).id;
                            for (int j = 0; j < GameConfig.bagCount; ++j) {
                                if (GameConfig.bag[j] == itemId) {
                                    for (int k = j; k < GameConfig.bagCount - 1; ++k) {
                                        GameConfig.bag[k] = GameConfig.bag[k + 1];
                                    }
                                    break;
                                }
                            }
                            --GameConfig.bagCount;
                            // Stats are recomputed from the new equipment before the notice shows.
                            GameCanvas.heroes[this.menuCursor].updateStats();
                            this.equipDoneOpen = true;
                            this.equipListOpen = false;
                            this.equipList.removeAllElements();
                        }
                        break;
                    }
                    case -7: {
                        this.equipListOpen = false;
                        this.equipDoneOpen = false;
                        this.equipList.removeAllElements();
                        break;
                    }
                }
            }
        }
        else {
            this.equipSlot = 0;
            this.equipCursor = 0;
            this.equipDoneOpen = false;
        }
    }

    /**
     * Called every loading frame of phases 1 and 3 but acts only when loadingProgress is exactly
     * 10, 15 or 20, spreading sprite loads over three frames. Each sprite is created only when
     * null, so sprites kept from an earlier stage are reused until phase 2 releases them.
     */
    private void loadSprites() {
        switch (GameCanvas.loadingProgress) {
            case 15: {
                if (GameCanvas.yaoSprite == null) {
                    GameCanvas.yaoSprite = new Sprite("/spx/yao.sprite", "/spx/yao.png");
                }
                break;
            }
            case 20: {
                if (GameCanvas.add2Sprite == null) {
                    GameCanvas.add2Sprite = new Sprite("/spx/add2.sprite", "/spx/add2.png");
                }
                if (this.skillSprite == null) {
                    this.skillSprite = new Sprite("/spx/skill.sprite", "/spx/skill.png");
                }
                if (this.leftFxSprite == null) {
                    this.leftFxSprite = new Sprite("/spx/fx1.sprite", "/spx/fx1.png");
                }
                if (this.rightFxSprite == null) {
                    this.rightFxSprite = new Sprite("/spx/fx2.sprite", "/spx/fx2.png");
                }
                break;
            }
            case 10: {
                // At 10 the menu art is dropped before the battle sprites load; loading phase 2
                // loads it again.
                if (this.menuImages != null) {
                    for (int i = 0; i < this.menuImages.length; ++i) {
                        this.menuImages[i] = null;
                    }
                }
                this.menuImages = null;
                if (this.settingImages != null) {
                    for (int j = 0; j < this.settingImages.length; ++j) {
                        this.settingImages[j] = null;
                    }
                    this.settingImages = null;
                }
                if (GameCanvas.winSprite == null) {
                    GameCanvas.winSprite = new Sprite("/spx/win.sprite", "/spx/win.png");
                }
                if (GameCanvas.dieSprite == null) {
                    GameCanvas.dieSprite = new Sprite("/spx/die.sprite", "/spx/die.png");
                }
                break;
            }
        }
    }

    /**
     * Lists the four difficulties with the selected one in white and its wrapped description
     * below.
     */
    private void drawDifficultyMenu(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.setColor(1118481);
        graphics.fillRect(0, 25, GameConfig.screenWidth, 108);
        graphics.setColor(12026897);
        graphics.drawLine(0, 25, GameConfig.screenWidth, 25);
        graphics.drawLine(0, 190, GameConfig.screenWidth, 190);
        ImageLoader.drawString(graphics, "确定", 0, GameConfig.screenHeight, 36);
        ImageLoader.drawString(graphics, "难度设置", GameConfig.screenWidth >> 1, 24, 33);
        for (int i = 0; i < this.difficultyNames.length; ++i) {
            if (i != this.difficulty) {
                graphics.setColor(12026897);
            }
            else {
                graphics.setColor(16777215);
            }
            ImageLoader.drawString(graphics, this.difficultyNames[i], GameConfig.screenWidth >> 1, 30 + i * 17, 17);
        }
        graphics.setColor(12026897);
        for (int j = 0; j < this.textLines.length; ++j) {
            ImageLoader.drawString(graphics, this.textLines[j], GameConfig.screenWidth >> 1, 120 + j * 17, 17);
        }
    }

    /**
     * Game loop: handle loading or battle for this frame, repaint, then sleep the rest of
     * GameConfig.frameTime. While paused neither runs. Only InterruptedException is caught; any
     * other exception leaves the loop and ends the game thread.
     */
    public final void run() {
        while (this.running) {
            try {
                final long frameStart = System.currentTimeMillis();
                frame:
                switch (this.paused ? 0 : GameCanvas.state) {
                    case 7: {
                        GameCanvas.loadingProgress += 5;
                        switch (GameCanvas.loadingPhase) {
                            case 0: {
                                // Phase 0 loads nothing: it counts to 100 with music stopped, then
                                // shows the main menu.
                                if (GameCanvas.loadingProgress == 5) {
                                    GameCanvas.music.stop();
                                }
                                if (GameCanvas.loadingProgress > 100) {
                                    GameCanvas.state = 2;
                                    GameCanvas.music.play(0);
                                    GameCanvas.loadingProgress = 0;
                                }
                                break;
                            }
                            case 1: {
                                if (GameCanvas.loadingProgress == 5) {
                                    GameCanvas.music.stop();
                                }
                                this.loadSprites();
                                if (GameCanvas.loadingProgress > 100) {
                                    // Stage 1 calls loadStage here because a first New Game has
                                    // not loaded its backgrounds; for other stages loadStage has
                                    // already run and is what switched to this phase. loadStage
                                    // switches back to screen 7, so screen 12 must be set after
                                    // it.
                                    if (GameCanvas.stageNumber == 1) {
                                        this.loadStage(GameCanvas.stageNumber);
                                    }
                                    this.returnToStage = false;
                                    GameCanvas.fromBattle = true;
                                    GameCanvas.state = 12;
                                    GameCanvas.pendingAction = 1;
                                    GameCanvas.music.play(3);
                                    GameCanvas.loadingProgress = 0;
                                }
                                break;
                            }
                            case 2: {
                                // Phase 2 frees the whole battle on its first frame and sets
                                // needReset. heroes and monsters stay null until New Game or
                                // loadGame rebuilds them, which is why loadStage and loadGame
                                // check them for null.
                                if (GameCanvas.loadingProgress == 5) {
                                    GameCanvas.music.stop();
                                    if (GameCanvas.winSprite != null) {
                                        GameCanvas.winSprite.release();
                                    }
                                    GameCanvas.winSprite = null;
                                    if (GameCanvas.dieSprite != null) {
                                        GameCanvas.dieSprite.release();
                                    }
                                    GameCanvas.dieSprite = null;
                                    if (GameCanvas.yaoSprite != null) {
                                        GameCanvas.yaoSprite.release();
                                    }
                                    GameCanvas.yaoSprite = null;
                                    if (GameCanvas.add2Sprite != null) {
                                        GameCanvas.add2Sprite.release();
                                    }
                                    GameCanvas.add2Sprite = null;
                                    if (this.skillSprite != null) {
                                        this.skillSprite.release();
                                    }
                                    this.skillSprite = null;
                                    if (this.leftFxSprite != null) {
                                        this.leftFxSprite.release();
                                    }
                                    this.leftFxSprite = null;
                                    if (this.rightFxSprite != null) {
                                        this.rightFxSprite.release();
                                    }
                                    this.rightFxSprite = null;
                                    if (this.bgImages != null) {
                                        for (int i = 0; i < this.bgImages.length; ++i) {
                                            this.bgImages[i] = null;
                                        }
                                    }
                                    for (int j = 0; j < GameConfig.enemySlots[0].length; ++j) {
                                        GameConfig.enemySlots[0][j] = 0;
                                        GameConfig.enemySlots[1][j] = 0;
                                    }
                                    this.stageIcon = null;
                                    for (int k = 0; k < GameCanvas.bossImages.length; ++k) {
                                        GameCanvas.bossImages[k] = null;
                                    }
                                    if (GameCanvas.heroes != null) {
                                        for (int l = 0; l < GameCanvas.heroes.length; ++l) {
                                            GameCanvas.heroes[l].sprite.release();
                                            GameCanvas.heroes[l].sprite = null;
                                            GameCanvas.heroes[l] = null;
                                        }
                                    }
                                    GameCanvas.heroes = null;
                                    if (GameCanvas.monsters != null) {
                                        for (int n = 0; n < GameCanvas.monsters.length; ++n) {
                                            GameCanvas.monsters[n].sprite.release();
                                            GameCanvas.monsters[n].sprite = null;
                                            GameCanvas.monsters[n] = null;
                                        }
                                    }
                                    GameCanvas.monsters = null;
                                    this.needReset = true;
                                    GameCanvas.music.close();
                                    // Menu art is loaded again because phases 1 and 3 dropped it
                                    // at progress 10.
                                    this.loadMenuImages();
                                }
                                if (GameCanvas.loadingProgress > 100) {
                                    GameCanvas.state = 2;
                                    this.menuCursor = 0;
                                    GameCanvas.fromBattle = false;
                                    GameCanvas.music.play(0);
                                    GameCanvas.loadingProgress = 0;
                                }
                                break;
                            }
                            case 3: {
                                if (GameCanvas.loadingProgress == 5) {
                                    GameCanvas.music.stop();
                                }
                                this.loadSprites();
                                // Phase 3 loads sprites as phase 1 does, then loadGame rebuilds
                                // stage and party from the save; returnToStage keeps the script
                                // held after the title card.
                                if (GameCanvas.loadingProgress > 100) {
                                    System.out.println("读档进来的");
                                    this.loadGame();
                                    GameCanvas.fromBattle = true;
                                    this.gameOver = false;
                                    this.returnToStage = true;
                                    GameCanvas.state = 12;
                                    GameCanvas.pendingAction = 1;
                                    GameCanvas.music.play(3);
                                    GameCanvas.loadingProgress = 0;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 8: {
                        // A living hero overlapping either hazard loses hitDamage and shows a
                        // number on every frame of overlap; subtracting scrollX turns the effect's
                        // screen x back into world x.
                        if (this.hazardsOn) {
                            for (int heroIndex = 0; heroIndex < GameCanvas.heroes.length; ++heroIndex) {
                                if (!GameCanvas.heroes[heroIndex].dead) {
                                    if (GameCanvas.heroes[heroIndex].sprite.collides(this.leftFxSprite, 1, 0, 1)) {
                                        GameCanvas.heroes[heroIndex].hp -= this.hitDamage;
                                        addEffect(this.hitDamage, this.leftFxSprite.x - GameCanvas.scrollX, this.leftFxSprite.y, 1);
                                        GameCanvas.heroes[heroIndex].hurt();
                                    }
                                    if (GameCanvas.heroes[heroIndex].sprite.collides(this.rightFxSprite, 1, 0, 1)) {
                                        GameCanvas.heroes[heroIndex].hp -= this.hitDamage;
                                        addEffect(this.hitDamage, this.rightFxSprite.x - GameCanvas.scrollX, this.rightFxSprite.y, 1);
                                        GameCanvas.heroes[heroIndex].hurt();
                                    }
                                }
                            }
                        }
                        // The first monster of the target type with hp <= 0 starts killEvent,
                        // releases the script and resets hero and monster animations; killKind
                        // becomes -1, so later passes of the loop do nothing.
                        if (this.killKind > 0) {
                            for (int monsterIndex = 0; monsterIndex < GameCanvas.monsters.length; ++monsterIndex) {
                                if (GameCanvas.monsters[monsterIndex].typeId == this.killKind && GameCanvas.monsters[monsterIndex].hp <= 0) {
                                    GameCanvas.stage.gotoEvent((byte)this.killEvent);
                                    GameCanvas.pendingAction = 0;
                                    for (int heroIdx = 0; heroIdx < GameCanvas.heroes.length; ++heroIdx) {
                                        GameCanvas.heroes[heroIdx].sprite.setAction(0);
                                    }
                                    GameCanvas.monsters[monsterIndex].sprite.setAction(0);
                                    this.killKind = -1;
                                    this.killEvent = -1;
                                }
                            }
                        }
                        // Distance event: fires once when the distance marched reaches
                        // eventDistance. Setting the param to 0 stops it from firing again. It
                        // also cancels the running command and closes the bubble.
                        if (this.distanceEvent > 0 && this.eventDistance > 0 && -GameCanvas.scrollX >= this.eventDistance) {
                            GameCanvas.stage.gotoEvent(this.distanceEvent);
                            GameCanvas.pendingAction = 0;
                            this.distanceEvent = -1;
                            this.eventDistance = 0;
                            GameCanvas.battleState = 0;
                            for (int k2 = 0; k2 < GameCanvas.heroes.length; ++k2) {
                                GameCanvas.heroes[k2].sprite.setAction(0);
                            }
                            this.commandTimer = 0;
                            if (GameCanvas.dialogOpen) {
                                this.dialog.hide();
                                GameCanvas.dialogOpen = false;
                                this.dialogTimer = 0;
                            }
                        }
                        // A dead hero counts reviveTime down one per frame and revives at full hp
                        // once it is 0; id 1 never counts down, so it stays dead while its
                        // reviveTime is above 0.
                        for (int heroIdx2 = 0; heroIdx2 < GameCanvas.heroes.length; ++heroIdx2) {
                            if (GameCanvas.heroes[heroIdx2].dead) {
                                if (GameCanvas.heroes[heroIdx2].reviveTime > 0) {
                                    if (GameCanvas.heroes[heroIdx2].id != 1) {
                                        --GameCanvas.heroes[heroIdx2].reviveTime;
                                    }
                                }
                                else {
                                    GameCanvas.heroes[heroIdx2].hp = GameCanvas.heroes[heroIdx2].maxHp;
                                    GameCanvas.heroes[heroIdx2].dead = false;
                                    GameCanvas.heroes[heroIdx2].reviveTime = 0;
                                }
                            }
                        }
                        // The bubble closes after dialogTimer frames; showBubble sets 15.
                        if (GameCanvas.dialogOpen) {
                            if (this.dialogTimer > 0) {
                                --this.dialogTimer;
                            }
                            else {
                                this.dialogTimer = 0;
                                this.dialog.hide();
                                GameCanvas.dialogOpen = false;
                            }
                        }
                        // Border brightness by phase, with beatPeriod 520 and beatRange 230: 255
                        // within 90 ms of the beat (phase below 90 or above 430), 200 for 90..229,
                        // 100 for 230..290, then a fade from 199 at 291 to 78 at 430; phase 400
                        // gives 200 * (230 - 110) / 230 = 104.
                        GameCanvas.currentTime = System.currentTimeMillis();
                        this.beatPhase = (int)((GameCanvas.currentTime - GameCanvas.startTime) % this.beatPeriod);
                        if (this.beatPhase >= 90 && this.beatPhase <= this.beatPeriod - 90) {
                            if (this.beatPhase < this.beatRange) {
                                if (this.beatPhase > 0) {
                                    this.beatAlpha = 200;
                                }
                            }
                            else if (this.beatPhase > this.beatPeriod - this.beatRange) {
                                if (this.beatPhase > 0) {
                                    this.beatAlpha = 200 * (this.beatRange - (this.beatPhase - (this.beatPeriod - this.beatRange))) / this.beatRange;
                                }
                            }
                            else {
                                this.beatAlpha = 100;
                            }
                        }
                        else {
                            this.beatAlpha = 255;
                        }
                        // Hazards follow an 8-second cycle: the left one in the first 100 ms of
                        // each cycle, the right one 4 seconds later. A frame shorter than 100 ms
                        // can land in the window twice, which only sets the effect again with a
                        // fresh position.
                        if ((GameCanvas.currentTime - GameCanvas.startTime) % 8000L < 100L && this.hazardsOn) {
                            this.showLeftFx = true;
                            // The left hazard starts 20 pixels and the right one 200 pixels right
                            // of the screen's left edge, stored as world x.
                            this.leftFxX = -GameCanvas.scrollX + 20;
                        }
                        if ((GameCanvas.currentTime - GameCanvas.startTime + 4000L) % 8000L < 100L && this.hazardsOn) {
                            this.showRightFx = true;
                            this.rightFxX = -GameCanvas.scrollX + 200;
                        }
                        // More than two beats (1040 ms) after the last key, a partial sequence is
                        // thrown away.
                        if (GameCanvas.currentTime - GameCanvas.lastTime > this.beatPeriod << 1) {
                            for (int l2 = 0; l2 < this.rhythmCounts.length; ++l2) {
                                this.rhythmCounts[l2] = 0;
                            }
                            for (int m = 0; m < this.inputSequence.length; ++m) {
                                this.inputSequence[m] = 0;
                            }
                            this.inputCount = 0;
                        }
                        // A four-key sequence is scored only when it starts with 2 or 4 (the 4 or
                        // 6 key); one starting with 8 just resets battleState. Outside rhythm mode
                        // every pattern gets its count of matching positions; in rhythm mode only
                        // currentPattern is compared, counting into rhythmCounts[rhythmType].
                        if (this.inputCount > 3) {
                            if (this.inputSequence[0] == 2 || this.inputSequence[0] == 4) {
                                if (!this.rhythmActive) {
                                    for (int n3 = 0; n3 < this.inputSequence.length; ++n3) {
                                        if (this.inputSequence[n3] == this.rhythmPattern1[n3]) {
                                            ++this.rhythmCounts[0];
                                        }
                                        if (this.inputSequence[n3] == this.rhythmPattern2[n3]) {
                                            ++this.rhythmCounts[1];
                                        }
                                        if (this.inputSequence[n3] == this.rhythmPattern3[n3]) {
                                            ++this.rhythmCounts[2];
                                        }
                                        if (this.inputSequence[n3] == this.rhythmPattern4[n3]) {
                                            ++this.rhythmCounts[3];
                                        }
                                        if (this.inputSequence[n3] == this.rhythmPattern5[n3]) {
                                            ++this.rhythmCounts[4];
                                        }
                                    }
                                }
                                else {
                                    for (int n4 = 0; n4 < this.inputSequence.length; ++n4) {
                                        if (this.inputSequence[n4] == this.currentPattern[n4]) {
                                            ++this.rhythmCounts[this.rhythmType];
                                        }
                                    }
                                }
                                // A count of 4 is a full match, and since the five patterns differ
                                // at most one reaches it. Example: 2, 2, 4, 4 scores 4 for index
                                // 3, 3 for index 0, 2 for indices 2 and 4 and 1 for index 1.
                                for (int n5 = 0; n5 < this.rhythmCounts.length; ++n5) {
                                    if (this.rhythmCounts[n5] == 4) {
                                        // Every full match except the skill pattern (index 3) adds
                                        // a jar, up to 4.
                                        if (n5 != 3 && GameCanvas.comboCount < 4) {
                                            ++GameCanvas.comboCount;
                                        }
                                        switch (n5) {
                                            // Jump: every hero plays action 9 and battleState 5
                                            // waits for hero 0's animation; commandTimer is set,
                                            // but only march and retreat read it.
                                            case 4: {
                                                for (int n7 = 0; n7 < GameCanvas.heroes.length; ++n7) {
                                                    GameCanvas.heroes[n7].sprite.setAction(9);
                                                }
                                                GameCanvas.battleState = 5;
                                                this.commandTimer = 20;
                                                break;
                                            }
                                            case 3: {
                                                // The skill needs all four jars and empties them;
                                                // with fewer, a hero only says there is not enough
                                                // and no command starts.
                                                if (GameCanvas.comboCount >= 4) {
                                                    this.randomIdx = ImageLoader.random(2);
                                                    this.showBubble(ImageLoader.randomRange(1, GameCanvas.heroes.length - 1), 0, (byte)0, " ", this.battleMessages[4][this.randomIdx]);
                                                    for (int n8 = 0; n8 < GameCanvas.heroes.length; ++n8) {
                                                        GameCanvas.heroes[n8].sprite.setAction(5);
                                                    }
                                                    GameCanvas.battleState = 4;
                                                    GameCanvas.comboCount = 0;
                                                    break;
                                                }
                                                this.showBubble(ImageLoader.randomRange(1, GameCanvas.heroes.length - 1), 0, (byte)0, " ", "酱油不足！");
                                                break;
                                            }
                                            // Retreat: action 2, battleState 3 and 20 frames of
                                            // backward scrolling.
                                            case 2: {
                                                this.randomIdx = ImageLoader.random(2);
                                                this.showBubble(ImageLoader.randomRange(1, GameCanvas.heroes.length - 1), 0, (byte)0, " ", this.battleMessages[1][this.randomIdx]);
                                                for (int n9 = 0; n9 < GameCanvas.heroes.length; ++n9) {
                                                    GameCanvas.heroes[n9].sprite.setAction(2);
                                                }
                                                GameCanvas.battleState = 3;
                                                this.commandTimer = 20;
                                                break;
                                            }
                                            // Attack: action 4 and battleState 2 with no timer; it
                                            // ends with a hero's animation.
                                            case 1: {
                                                this.randomIdx = ImageLoader.random(2);
                                                this.showBubble(ImageLoader.randomRange(1, GameCanvas.heroes.length - 1), 0, (byte)0, " ", this.battleMessages[2][this.randomIdx]);
                                                for (int n10 = 0; n10 < GameCanvas.heroes.length; ++n10) {
                                                    GameCanvas.heroes[n10].sprite.setAction(4);
                                                }
                                                GameCanvas.battleState = 2;
                                                break;
                                            }
                                            // March: action 1, battleState 1 and 20 frames of
                                            // forward scrolling.
                                            case 0: {
                                                this.randomIdx = ImageLoader.random(2);
                                                this.showBubble(ImageLoader.randomRange(1, GameCanvas.heroes.length - 1), 0, (byte)0, " ", this.battleMessages[0][this.randomIdx]);
                                                this.commandTimer = 20;
                                                GameCanvas.battleState = 1;
                                                for (int n11 = 0; n11 < GameCanvas.heroes.length; ++n11) {
                                                    GameCanvas.heroes[n11].sprite.setAction(1);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                GameCanvas.battleState = 0;
                            }
                            // Counts and inputs are cleared after every evaluation, whether or not
                            // a pattern matched.
                            for (int n12 = 0; n12 < this.rhythmCounts.length; ++n12) {
                                this.rhythmCounts[n12] = 0;
                            }
                            for (int n13 = 0; n13 < this.inputSequence.length; ++n13) {
                                this.inputSequence[n13] = 0;
                            }
                            this.inputCount = 0;
                        }
                        // Actions 6, 7 and 8 are the single-key poses set in keyPressed; each
                        // returns to action 0 when its animation finishes.
                        for (int heroIdx3 = 0; heroIdx3 < GameCanvas.heroes.length; ++heroIdx3) {
                            if (GameCanvas.heroes[heroIdx3].sprite != null && (GameCanvas.heroes[heroIdx3].sprite.getAction() == 6 || GameCanvas.heroes[heroIdx3].sprite.getAction() == 7 || GameCanvas.heroes[heroIdx3].sprite.getAction() == 8) && GameCanvas.heroes[heroIdx3].sprite.isFinished()) {
                                GameCanvas.heroes[heroIdx3].sprite.setAction(0);
                            }
                        }
                        switch (GameCanvas.battleState) {
                            // Retreat scrolls back by scrollStep for 20 frames; scrollBackground
                            // refuses any step past scrollX 0, so a retreat at the stage start
                            // does not move. Its end closes scripted rhythm type 2.
                            case 3: {
                                if (this.commandTimer > 0) {
                                    scrollBackground(-GameConfig.scrollStep, 0);
                                    --this.commandTimer;
                                    break;
                                }
                                for (int n14 = 0; n14 < GameCanvas.heroes.length; ++n14) {
                                    GameCanvas.heroes[n14].sprite.setAction(0);
                                    GameCanvas.battleState = 0;
                                }
                                if (this.rhythmActive && this.rhythmType == 2) {
                                    this.rhythmActive = false;
                                    GameCanvas.beatWindow = this.savedBeatWindow;
                                    GameCanvas.pendingAction = 0;
                                }
                                break;
                            }
                            case 1: {
                                // The timer counts down before the blocking test, so blocked
                                // frames still use up the march.
                                if (this.commandTimer > 0) {
                                    --this.commandTimer;
                                    // marching stops while a living monster blocks the way
                                    for (int n15 = 0; n15 < GameCanvas.monsters.length; ++n15) {
                                        for (int n16 = 0; n16 < GameCanvas.heroes.length; ++n16) {
                                            // Only hero index 1 is tested, so at least two heroes
                                            // are needed. break frame skips scrolling, spawning
                                            // and the rest of this frame's logic. commandTimer has
                                            // already counted down, so a blocked march still ends
                                            // after 20 frames.
                                            if (GameCanvas.heroes[1].sprite.collides(GameCanvas.monsters[n15].sprite, 0, 0, 1) && !GameCanvas.monsters[n15].dead) {
                                                break frame;
                                            }
                                        }
                                    }
                                    // After scrolling, spawnEnemies adds any spawn rows that have
                                    // come into the 190..300 screen window.
                                    scrollBackground(GameConfig.scrollStep, 0);
                                    spawnEnemies();
                                }
                                else {
                                    for (int n17 = 0; n17 < GameCanvas.heroes.length; ++n17) {
                                        GameCanvas.heroes[n17].sprite.setAction(0);
                                    }
                                    // The goal is checked only when a march ends. goalEvent
                                    // is then cleared, so the goal event fires once.
                                    if (GameCanvas.heroes[0].x > GameCanvas.targetDistance + GameCanvas.scrollX) {
                                        if (GameCanvas.dialogOpen) {
                                            this.dialogTimer = 0;
                                            this.dialog.hide();
                                            GameCanvas.dialogOpen = false;
                                        }
                                        GameCanvas.stage.gotoEvent(GameCanvas.goalEvent);
                                        GameCanvas.pendingAction = 0;
                                        GameCanvas.goalEvent = -1;
                                    }
                                    GameCanvas.battleState = 0;
                                    // The end of a march closes scripted rhythm type 0 and
                                    // releases the script.
                                    if (this.rhythmActive && this.rhythmType == 0) {
                                        this.rhythmActive = false;
                                        GameCanvas.beatWindow = this.savedBeatWindow;
                                        GameCanvas.pendingAction = 0;
                                    }
                                }
                                // Potions are picked up only on march frames that were not
                                // blocked: a living hero touching one heals every hero by its
                                // value, the potion is removed and the rest of the frame is
                                // skipped, so at most one potion is taken per frame.
                                for (int n18 = 0; n18 < GameCanvas.bullets.size(); ++n18) {
                                    for (int n19 = 0; n19 < GameCanvas.heroes.length; ++n19) {
                                        if (!GameCanvas.heroes[n19].dead && GameCanvas.heroes[n19].sprite.collides(((Bullet)GameCanvas.bullets.elementAt(n18)).sprite, 0, 0, 1)) {
                                            for (int n20 = 0; n20 < GameCanvas.heroes.length; ++n20) {
                                                GameCanvas.heroes[n20].heal(((Bullet)GameCanvas.bullets.elementAt(n18)).value);
                                            }
                                            GameCanvas.bullets.removeElementAt(n18);
                                            break frame;
                                        }
                                    }
                                }
                                break;
                            }
                            case 2: {
                                // The attack ends when the animation of hero index 1 finishes, or
                                // index 3 with more than three heroes. Until then each living hero
                                // overlapping a living monster hits it every frame for attack -
                                // defense, at least 1, or 0 against a non-vulnerable boss: attack
                                // 30 against defense 12 takes 18 per frame.
                                int n21 = 1;
                                if (GameCanvas.heroes.length > 3) {
                                    n21 = 3;
                                }
                                for (int n22 = 0; n22 < GameCanvas.heroes.length; ++n22) {
                                    if (GameCanvas.heroes[n21].sprite.isFinished()) {
                                        GameCanvas.battleState = 0;
                                        for (int n23 = 0; n23 < GameCanvas.heroes.length; ++n23) {
                                            GameCanvas.heroes[n23].sprite.setAction(0);
                                        }
                                        if (this.rhythmActive && this.rhythmType == 1) {
                                            this.rhythmActive = false;
                                            GameCanvas.beatWindow = this.savedBeatWindow;
                                            GameCanvas.pendingAction = 0;
                                        }
                                    }
                                    else {
                                        for (int n24 = 0; n24 < GameCanvas.monsters.length; ++n24) {
                                            if (GameCanvas.heroes[n22].sprite.collides(GameCanvas.monsters[n24].sprite, 0, 1, 1) && !GameCanvas.heroes[n22].dead && !GameCanvas.monsters[n24].dead) {
                                                this.damageDealt = GameCanvas.heroes[n22].attack - GameCanvas.monsters[n24].defense;
                                                if (this.damageDealt <= 0) {
                                                    this.damageDealt = 1;
                                                }
                                                if (!GameCanvas.monsters[n24].vulnerable && GameCanvas.monsters[n24].bossType > 0) {
                                                    this.damageDealt = 0;
                                                }
                                                GameCanvas.monsters[n24].hp -= this.damageDealt;
                                                addEffect(this.damageDealt, GameCanvas.monsters[n24].x, GameCanvas.monsters[n24].y, 1);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            case 5: {
                                // The jump ends with hero 0's animation and closes scripted rhythm
                                // type 4.
                                if (GameCanvas.heroes[0].sprite.isFinished()) {
                                    GameCanvas.battleState = 0;
                                    for (int n26 = 0; n26 < GameCanvas.heroes.length; ++n26) {
                                        GameCanvas.heroes[n26].sprite.setAction(0);
                                    }
                                    if (this.rhythmActive && this.rhythmType == 4) {
                                        this.rhythmActive = false;
                                        GameCanvas.beatWindow = this.savedBeatWindow;
                                        GameCanvas.pendingAction = 0;
                                    }
                                }
                                break;
                            }
                            case 4: {
                                // The skill runs in two steps. While hero 0 plays action 5 the
                                // code waits; when that finishes hero 0 switches to action 9 from
                                // frame 3 and skillSprite restarts. Until skillSprite finishes,
                                // each living monster it overlaps takes twice hero 0's attack
                                // minus defense per frame, at least 1, 0 for a non-vulnerable
                                // boss: attack 30 against defense 12 gives 48.
                                if (GameCanvas.heroes[0].sprite.getAction() == 5) {
                                    if (GameCanvas.heroes[0].sprite.isFinished()) {
                                        GameCanvas.heroes[0].sprite.setAction(9);
                                        GameCanvas.heroes[0].sprite.setFrame(3);
                                        this.skillSprite.setFrame(0);
                                        this.skillSprite.setAction(0);
                                    }
                                    break;
                                }
                                if (this.skillSprite.isFinished()) {
                                    GameCanvas.battleState = 0;
                                    for (int n27 = 0; n27 < GameCanvas.heroes.length; ++n27) {
                                        GameCanvas.heroes[n27].sprite.setAction(0);
                                    }
                                    if (this.rhythmActive && this.rhythmType == 3) {
                                        this.rhythmActive = false;
                                        GameCanvas.beatWindow = this.savedBeatWindow;
                                        GameCanvas.pendingAction = 0;
                                    }
                                    break;
                                }
                                for (int n28 = 0; n28 < GameCanvas.monsters.length; ++n28) {
                                    if (this.skillSprite.collides(GameCanvas.monsters[n28].sprite, 0, 1, 1) && !GameCanvas.monsters[n28].dead) {
                                        this.damageDealt = (GameCanvas.heroes[0].attack << 1) - GameCanvas.monsters[n28].defense;
                                        if (this.damageDealt <= 0) {
                                            this.damageDealt = 1;
                                        }
                                        if (!GameCanvas.monsters[n28].vulnerable && GameCanvas.monsters[n28].bossType > 0) {
                                            this.damageDealt = 0;
                                        }
                                        GameCanvas.monsters[n28].hp -= this.damageDealt;
                                        addEffect(this.damageDealt, GameCanvas.monsters[n28].x, GameCanvas.monsters[n28].y, 1);
                                        GameCanvas.monsters[n28].checkDeath();
                                    }
                                }
                                break;
                            }
                        }
                        // A monster whose checkDeath returns true, that is not playing its death
                        // animation and whose bossType is not 1 or 2 is removed: the enemySlots
                        // column whose second row equals its array index is cleared, its sprite
                        // released and monsters rebuilt without it.
                        for (int n30 = 0; n30 < GameCanvas.monsters.length; ++n30) {
                            if (GameCanvas.monsters[n30].checkDeath() && !GameCanvas.monsters[n30].dying && GameCanvas.monsters[n30].bossType != 1 && GameCanvas.monsters[n30].bossType != 2) {
                                final int removed = n30;
                                System.out.println("一处敌人：" + removed);
                                for (int n32 = 0; n32 < GameConfig.enemySlots[0].length; ++n32) {
                                    if (GameConfig.enemySlots[1][n32] == removed) {
                                        GameConfig.enemySlots[0][n32] = 0;
                                        GameConfig.enemySlots[1][n32] = 0;
                                        break;
                                    }
                                }
                                final Vector vector = new Vector();
                                for (int n34 = 0; n34 < GameCanvas.monsters.length; ++n34) {
                                    if (n34 == removed) {
                                        if (GameCanvas.monsters[n34].sprite != null) {
                                            GameCanvas.monsters[n34].sprite.release();
                                        }
                                        GameCanvas.monsters[n34].sprite = null;
                                    }
                                    else {
                                        vector.addElement(GameCanvas.monsters[n34]);
                                    }
                                }
                                GameCanvas.monsters = new Monster[vector.size()];
                                for (int n36 = 0; n36 < GameCanvas.monsters.length; ++n36) {
                                    GameCanvas.monsters[n36] = (Monster) vector.elementAt(n36);
                                }
                            }
                        }
                        // Only monsters with hp above 0 update their own behavior.
                        for (int n38 = 0; n38 < GameCanvas.monsters.length; ++n38) {
                            if (GameCanvas.monsters[n38] != null && GameCanvas.monsters[n38].hp > 0) {
                                GameCanvas.monsters[n38].update();
                            }
                        }
                        // The game is over when hero 0 dies. showSpeakerDialog sets battleState 6,
                        // so this fires once. gameOver makes the next key leave to the main
                        // menu.
                        if (GameCanvas.heroes[0].dead && GameCanvas.battleState != 6) {
                            this.gameOver = true;
                            GameCanvas.music.play(2);
                            this.showSpeakerDialog((byte)0, 1, 1, (byte)0, "唐三藏", "茫茫的西天路啊！师傅只能含恨了！");
                        }
                        // The stage script advances only while nothing holds it.
                        if (GameCanvas.pendingAction == 0) {
                            GameCanvas.stage.update(this);
                        }
                        break;
                    }
                }
                // repaint only queues a paint; the sleep pads the frame to GameConfig.frameTime,
                // and a frame that ran longer is not made up.
                this.repaint();
                final long elapsed = System.currentTimeMillis() - frameStart;
                if (elapsed < GameConfig.frameTime) {
                    Thread.sleep(GameConfig.frameTime - elapsed);
                }
            }
            catch (InterruptedException ex3) {
                ex3.printStackTrace();
            }
        }
    }

    /**
     * Puts a damage number at world coordinates into the first free slot of the 50-slot pool; with
     * every slot taken the number is dropped.
     */
    public static void addEffect(final int value, final int worldX, final int y, final int type) {
        for (int i = 0; i < GameCanvas.effects.length; ++i) {
            if (GameCanvas.effects[i] == null) {
                GameCanvas.effects[i] = new Effect(value, worldX, y, 1);
                ++GameCanvas.effectCount;
                return;
            }
        }
    }

    protected final void pointerPressed(final int n, final int n2) {
    }

    protected final void pointerReleased(final int n, final int n2) {
    }

    /**
     * Handles keys by screen. 50, 52, 53, 54 and 56 are MIDP's KEY_NUM2, 4, 5, 6 and 8; each is
     * handled together with a negative code (-1 with 2, -2 with 8, -3 with 4, -4 with 6, -5 with
     * 5), while -6 and -7 act on the bottom-left and bottom-right labels. While paused any key
     * resumes instead.
     */
    public final void keyPressed(final int key) {
        if (!this.paused) {
            switch (GameCanvas.state) {
                case 11: {
                    this.handleBagKey(key);
                    break;
                }
                // Keys are ignored while loading.
                case 7: {
                    break;
                }
                case 1: {
                    switch (key) {
                        case -7: {
                            // Declining sets volume 0 and disables music before loading phase 0
                            // starts.
                            GameCanvas.state = 7;
                            GameCanvas.loadingPhase = 0;
                            GameCanvas.music.volume = 0;
                            GameCanvas.music.enabled = 0;
                            break;
                        }
                        case -6:
                        case -5: {
                            GameCanvas.state = 7;
                            GameCanvas.loadingPhase = 0;
                            GameCanvas.music.volume = 60;
                            GameCanvas.music.enabled = 1;
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    switch (key) {
                        case -7: {
                            // Help returns to the pause menu when opened from battle, otherwise to
                            // the main menu.
                            if (!GameCanvas.fromBattle) {
                                GameCanvas.state = 2;
                                break;
                            }
                            GameCanvas.state = 10;
                            break;
                        }
                        case -1:
                        case 50: {
                            if (this.scrollOffset > 0) {
                                --this.scrollOffset;
                            }
                            break;
                        }
                        case -2:
                        case 56: {
                            if (this.scrollOffset < 2) {
                                ++this.scrollOffset;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    switch (key) {
                        case -7: {
                            GameCanvas.state = 2;
                            break;
                        }
                        case -1:
                        case 50: {
                            if (this.scrollOffset > 0) {
                                --this.scrollOffset;
                            }
                            break;
                        }
                        case -2:
                        case 56: {
                            if (this.scrollOffset < 2) {
                                ++this.scrollOffset;
                            }
                            break;
                        }
                    }
                    break;
                }
                // Down makes it harder and up easier, both clamped to 0..3; the beat window and
                // description follow. Choosing starts loading phase 1.
                case 6: {
                    switch (key) {
                        case -6:
                        case -5:
                        case 53: {
                            GameCanvas.state = 7;
                            GameCanvas.loadingPhase = 1;
                            break;
                        }
                        case -2:
                        case 56: {
                            if (this.difficulty < 3) {
                                ++this.difficulty;
                            }
                            switch (this.difficulty) {
                                case 0: {
                                    GameCanvas.beatWindow = 260;
                                    break;
                                }
                                case 1: {
                                    GameCanvas.beatWindow = 250;
                                    break;
                                }
                                case 2: {
                                    GameCanvas.beatWindow = 230;
                                    break;
                                }
                                case 3: {
                                    GameCanvas.beatWindow = 200;
                                    break;
                                }
                            }
                            this.textLines = ImageLoader.splitLines(this.difficultyDescs[this.difficulty], GameConfig.screenWidth - 40);
                            break;
                        }
                        case -1:
                        case 50: {
                            if (this.difficulty > 0) {
                                --this.difficulty;
                            }
                            switch (this.difficulty) {
                                case 0: {
                                    GameCanvas.beatWindow = 260;
                                    break;
                                }
                                case 1: {
                                    GameCanvas.beatWindow = 250;
                                    break;
                                }
                                case 2: {
                                    GameCanvas.beatWindow = 230;
                                    break;
                                }
                                case 3: {
                                    GameCanvas.beatWindow = 200;
                                    break;
                                }
                            }
                            this.textLines = ImageLoader.splitLines(this.difficultyDescs[this.difficulty], GameConfig.screenWidth - 40);
                            break;
                        }
                    }
                    break;
                }
                case 9: {
                    this.handleItemKey(key);
                    break;
                }
                case 10: {
                    this.handleSaveLoadKey(key);
                    break;
                }
                case 8: {
                    // Battle keys are taken only in battleState 0; during a command they are
                    // ignored, and in the dialog, pause, equipment and bag sub-states they go to
                    // the handlers further down.
                    if (GameCanvas.battleState != 6 && GameCanvas.battleState != 9 && GameCanvas.battleState != 10 && GameCanvas.battleState != 13 && GameCanvas.battleState != 15) {
                        if (GameCanvas.battleState != 0) {
                            break;
                        }
                        // The press time is taken 20 ms early and its beat phase decides
                        // acceptance: with beatWindow 250 only phases 250..270 are off beat, at
                        // 200 phases 200..320 are. An accepted direction key makes every hero play
                        // that key's pose from frame 0; any other key counts as off beat.
                        GameCanvas.lastTime = System.currentTimeMillis() - 20L;
                        this.beatOffset = (int)((GameCanvas.lastTime - GameCanvas.startTime) % this.beatPeriod);
                        if (key == 50 || key == 52 || key == 54 || key == -3 || key == -1 || key == -4) {
                            if (this.beatOffset >= GameCanvas.beatWindow && this.beatOffset <= this.beatPeriod - GameCanvas.beatWindow) {
                                this.inputAccepted = false;
                            }
                            else {
                                for (int i = 0; i < GameCanvas.heroes.length; ++i) {
                                    GameCanvas.heroes[i].sprite.setFrame(0);
                                    if (key == 50 || key == -1) {
                                        GameCanvas.heroes[i].sprite.setAction(8);
                                    }
                                    else if (key == 52 || key == -3) {
                                        GameCanvas.heroes[i].sprite.setAction(6);
                                    }
                                    else if (key == 54 || key == -4) {
                                        GameCanvas.heroes[i].sprite.setAction(7);
                                    }
                                }
                                this.inputAccepted = true;
                            }
                        }
                        else {
                            this.inputAccepted = false;
                        }
                        // Outside rhythm mode, -6 opens equipment and -7 the pause menu before the
                        // key reaches the sequence; in rhythm mode these keys fall through and
                        // break the sequence like any off-beat key.
                        if (!this.rhythmActive) {
                            if (key == -6) {
                                GameCanvas.state = 9;
                                this.loadHeroImages();
                                return;
                            }
                            if (key == -7) {
                                GameCanvas.state = 10;
                                this.loadSelectImages();
                                return;
                            }
                        }
                        // With four keys stored and not yet evaluated by run, further keys are
                        // ignored.
                        if (this.inputCount < 4) {
                            if (this.inputAccepted) {
                                switch (key) {
                                    case -1:
                                    case 50: {
                                        this.inputSequence[this.inputCount] = 8;
                                        this.setHitMark(this.inputCount, 8);
                                        break;
                                    }
                                    case -3:
                                    case 52: {
                                        this.inputSequence[this.inputCount] = 2;
                                        this.setHitMark(this.inputCount, 2);
                                        break;
                                    }
                                    case -4:
                                    case 54: {
                                        this.inputSequence[this.inputCount] = 4;
                                        this.setHitMark(this.inputCount, 4);
                                        break;
                                    }
                                }
                                ++this.inputCount;
                                break;
                            }
                            // An off-beat key is still written and marked, so its mark flashes,
                            // and then the whole sequence is cleared; the bubble shows when slot 0
                            // is filled, by an earlier key or by this one.
                            switch (key) {
                                case -1:
                                case 50: {
                                    this.inputSequence[this.inputCount] = 8;
                                    this.setHitMark(this.inputCount, 8);
                                    break;
                                }
                                case -3:
                                case 52: {
                                    this.inputSequence[this.inputCount] = 2;
                                    this.setHitMark(this.inputCount, 2);
                                    break;
                                }
                                case -4:
                                case 54: {
                                    this.inputSequence[this.inputCount] = 4;
                                    this.setHitMark(this.inputCount, 4);
                                    break;
                                }
                            }
                            // an off-beat key breaks the current command
                            if (this.inputSequence[0] != 0) {
                                this.randomIdx = ImageLoader.random(2);
                                this.showBubble(ImageLoader.randomRange(1, GameCanvas.heroes.length - 1), 0, (byte)0, " ", this.battleMessages[5][this.randomIdx]);
                            }
                            for (int j = 0; j < this.inputSequence.length; ++j) {
                                this.inputSequence[j] = 0;
                            }
                            this.inputCount = 0;
                            this.inputAccepted = true;
                            GameCanvas.battleState = 0;
                        }
                        break;
                    }
                    switch (GameCanvas.battleState) {
                        // In the death dialog the next key closes it and loading phase 2 returns
                        // to the main menu.
                        case 6: {
                            if (!this.gameOver) {
                                if (GameCanvas.speakerDialog) {
                                    this.dialog.handleKey(key);
                                    break;
                                }
                                this.dialog.handleNarrationKey(key);
                                break;
                            }
                            this.dialog.handleKey(key);
                            GameCanvas.battleState = 0;
                            GameCanvas.state = 7;
                            GameCanvas.pendingAction = 1;
                            GameCanvas.loadingPhase = 2;
                            break;
                        }
                        case 9: {
                            this.handleSaveLoadKey(key);
                            break;
                        }
                        case 10: {
                            this.handleItemKey(key);
                            break;
                        }
                        case 13: {
                            this.handleBagKey(key);
                            break;
                        }
                    }
                    break;
                }
                case 12: {
                    // Confirming the title card enters battle and releases the script, except
                    // after a load.
                    switch (key) {
                        case -6:
                        case -5:
                        case 53: {
                            GameCanvas.state = 8;
                            if (!this.returnToStage) {
                                GameCanvas.pendingAction = 0;
                                break;
                            }
                            GameCanvas.pendingAction = 1;
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    // The first key only leaves the title; with a save present the cursor starts
                    // on Continue.
                    if (this.titleScreen) {
                        this.titleScreen = false;
                        if (hasSaveRecord()) {
                            this.menuCursor = 1;
                        }
                        break;
                    }
                    switch (key) {
                        case -1:
                        case 50: {
                            if (this.menuCursor > 0) {
                                --this.menuCursor;
                                break;
                            }
                            this.menuCursor = this.mainMenuItems.length - 1;
                            break;
                        }
                        case -2:
                        case 56: {
                            if (this.menuCursor < this.mainMenuItems.length - 1) {
                                ++this.menuCursor;
                                break;
                            }
                            this.menuCursor = 0;
                            break;
                        }
                        case -6:
                        case -5:
                        case 53: {
                            switch (this.menuCursor) {
                                case 6: {
                                    // Exit art is loaded only when the exit screen opens and freed
                                    // if the player goes back.
                                    this.exitImages = new Image[5];
                                    for (int k = 0; k < this.exitImages.length; ++k) {
                                        this.exitImages[k] = ImageLoader.loadImage("/logo/a_" + k + ".png");
                                    }
                                    GameCanvas.state = 13;
                                    this.exitStep = 0;
                                    System.out.println(" 退出游戏");
                                    break;
                                }
                                case 5: {
                                    System.out.println(" 游戏关于");
                                    this.textLines = ImageLoader.splitLines(this.aboutText, GameConfig.screenWidth - 40);
                                    this.scrollOffset = 0;
                                    GameCanvas.state = 4;
                                    break;
                                }
                                case 4: {
                                    System.out.println(" 游戏帮助");
                                    this.textLines = ImageLoader.splitLines(this.helpText, GameConfig.screenWidth - 40);
                                    this.scrollOffset = 0;
                                    GameCanvas.state = 3;
                                    break;
                                }
                                case 3: {
                                    System.out.println(" 游戏设置");
                                    GameCanvas.state = 5;
                                    break;
                                }
                                // Asks the platform to open GameConfig.moreGamesUrl and then ends
                                // the MIDlet whether or not the request succeeded.
                                case 2: {
                                    try {
                                        GameCanvas.midlet.platformRequest(GameConfig.moreGamesUrl);
                                    }
                                    catch (ConnectionNotFoundException ex2) {
                                        ex2.printStackTrace();
                                    }
                                    try {
                                        GameCanvas.midlet.destroyApp(true);
                                    }
                                    catch (MIDletStateChangeException ex3) {
                                        ex3.printStackTrace();
                                    }
                                    GameCanvas.midlet.notifyDestroyed();
                                    System.out.println(" 更多精彩");
                                    break;
                                }
                                case 1: {
                                    // Continue loads only when a save exists; otherwise the menu
                                    // stays.
                                    if (hasSaveRecord()) {
                                        GameCanvas.state = 7;
                                        GameCanvas.loadingPhase = 3;
                                    }
                                    System.out.println(" 继续游戏");
                                    break;
                                }
                                case 0: {
                                    System.out.println(" 新游戏");
                                    // After a return to the main menu, New Game rebuilds two
                                    // heroes, empties bag and jars and resets script, scroll and
                                    // goal before loadStage(1); a first New Game uses what
                                    // initGame built. loadStage switches to screen 7, so screen 6
                                    // is set after it.
                                    if (this.needReset) {
                                        GameCanvas.heroes = new Hero[2];
                                        for (int l = 0; l < GameCanvas.heroes.length; ++l) {
                                            GameCanvas.heroes[l] = new Hero(l + 1, 30 + l * 25, GameConfig.screenHeight - GameCanvas.groundOffset, 1);
                                            GameCanvas.heroes[l].loadSprite();
                                        }
                                        GameCanvas.monsters = new Monster[0];
                                        if (!this.hazardsOn) {
                                            spawnEnemies();
                                        }
                                        for (int n2 = 0; n2 < GameCanvas.heroes.length; ++n2) {
                                            GameCanvas.heroes[n2].sprite.setAction(0);
                                            GameCanvas.heroes[n2].sprite.setPosition(30 + n2 * 25, GameConfig.screenHeight - GameCanvas.groundOffset);
                                        }
                                        for (int n3 = 0; n3 < GameConfig.bag.length; ++n3) {
                                            GameConfig.bag[n3] = 0;
                                        }
                                        GameConfig.bagCount = 0;
                                        GameCanvas.comboCount = 0;
                                        GameCanvas.stage.load(1);
                                        GameCanvas.stage.gotoEvent((byte) 0);
                                        this.gameOver = false;
                                        GameCanvas.stageNumber = 1;
                                        this.hazardsOn = false;
                                        GameCanvas.scrollX = 0;
                                        GameCanvas.targetDistance = 40000;
                                        this.distanceEvent = -1;
                                        this.loadStage(1);
                                    }
                                    GameCanvas.state = 6;
                                    this.textLines = ImageLoader.splitLines(this.difficultyDescs[this.difficulty], GameConfig.screenWidth - 40);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                // Left lowers and right raises soundLevel within 0..7; the volume is then set from
                // the level table and applied to the player.
                case 5: {
                    switch (key) {
                        case -1:
                        case 50: {
                            if (this.scrollOffset > 0) {
                                --this.scrollOffset;
                            }
                            break;
                        }
                        case -2:
                        case 56: {
                            if (this.scrollOffset < 2) {
                                ++this.scrollOffset;
                            }
                            break;
                        }
                        case -3:
                        case 52: {
                            if (GameCanvas.soundLevel > 0) {
                                --GameCanvas.soundLevel;
                                GameCanvas.music.volume -= 10;
                            }
                            else {
                                GameCanvas.music.volume = 0;
                            }
                            switch (GameCanvas.soundLevel) {
                                case 0: {
                                    GameCanvas.music.volume = 0;
                                    break;
                                }
                                case 1: {
                                    GameCanvas.music.volume = 30;
                                    break;
                                }
                                case 2: {
                                    GameCanvas.music.volume = 40;
                                    break;
                                }
                                case 3: {
                                    GameCanvas.music.volume = 50;
                                    break;
                                }
                                case 4: {
                                    GameCanvas.music.volume = 60;
                                    break;
                                }
                                case 5: {
                                    GameCanvas.music.volume = 70;
                                    break;
                                }
                                case 6: {
                                    GameCanvas.music.volume = 80;
                                    break;
                                }
                                case 7: {
                                    GameCanvas.music.volume = 100;
                                    break;
                                }
                            }
                            GameCanvas.music.applyVolume();
                            break;
                        }
                        case -4:
                        case 54: {
                            if (GameCanvas.soundLevel < 7) {
                                ++GameCanvas.soundLevel;
                            }
                            switch (GameCanvas.soundLevel) {
                                case 0: {
                                    GameCanvas.music.volume = 0;
                                    break;
                                }
                                case 1: {
                                    GameCanvas.music.volume = 30;
                                    break;
                                }
                                case 2: {
                                    GameCanvas.music.volume = 40;
                                    break;
                                }
                                case 3: {
                                    GameCanvas.music.volume = 50;
                                    break;
                                }
                                case 4: {
                                    GameCanvas.music.volume = 60;
                                    break;
                                }
                                case 5: {
                                    GameCanvas.music.volume = 70;
                                    break;
                                }
                                case 6: {
                                    GameCanvas.music.volume = 80;
                                    break;
                                }
                                case 7: {
                                    GameCanvas.music.volume = 100;
                                    break;
                                }
                            }
                            GameCanvas.music.applyVolume();
                            break;
                        }
                        case -7: {
                            // Settings returns to the pause menu when opened from battle,
                            // otherwise to the main menu.
                            if (!GameCanvas.fromBattle) {
                                GameCanvas.state = 2;
                                break;
                            }
                            GameCanvas.state = 10;
                            break;
                        }
                    }
                    break;
                }
                case 13: {
                    this.handleExitKey(key);
                    break;
                }
            }
        }
        else {
            // paused is cleared first, because resume plays music only when not paused.
            this.paused = false;
            this.resume();
        }
    }

    /**
     * Shows the key mark of type in that slot for the next 8 paints.
     */
    private void setHitMark(final int slot, final int type) {
        this.hitTimers[slot] = 8;
        this.hitTypes[slot] = (byte)type;
    }

    /**
     * Outside rhythm mode, each slot with a timer shows its mark and loses one paint: 2 in a
     * column at the left, 4 at the right, 8 in a row at the top, each slot offset by the image
     * size less 3 pixels. In rhythm mode the pattern outlines stand 40 pixels apart, with matching
     * inputs lit while idle, or the whole pattern while its command runs.
     */
    private void drawHitMarks(final Graphics graphics) {
        if (this.frameCounter < 1000) {
            ++this.frameCounter;
        }
        else {
            this.frameCounter = 0;
        }
        if (!this.rhythmActive) {
            for (int i = 0; i < 4; ++i) {
                if (this.hitTimers[i] > 0) {
                    if (this.hitTypes[i] == 2) {
                        if (this.frameCounter % 3 == 0) {
                            graphics.drawImage(this.pataImg, 20, 50 + i * (this.pataImg.getHeight() - 3), 0);
                        }
                        else {
                            graphics.drawImage(this.pata1Img, 20, 50 + i * (this.pata1Img.getHeight() - 3), 0);
                        }
                    }
                    else if (this.hitTypes[i] == 4) {
                        if (this.frameCounter % 3 == 0) {
                            graphics.drawImage(this.ponImg, GameConfig.screenWidth - 20, 50 + i * (this.ponImg.getHeight() - 3), 24);
                        }
                        else {
                            graphics.drawImage(this.pon1Img, GameConfig.screenWidth - 20, 50 + i * (this.pon1Img.getHeight() - 3), 24);
                        }
                    }
                    else if (this.hitTypes[i] == 8) {
                        if (this.frameCounter % 3 == 0) {
                            graphics.drawImage(this.kaImg, 50 + (i * this.kaImg.getWidth() - 3), 30, 0);
                        }
                        else {
                            graphics.drawImage(this.ka1Img, 50 + (i * this.ka1Img.getWidth() - 3), 30, 0);
                        }
                    }
                    --this.hitTimers[i];
                }
            }
            return;
        }
        for (int j = 0; j < this.currentPattern.length; ++j) {
            if (this.currentPattern[j] == 2) {
                this.currentRhythmImage = this.pata3Img;
            }
            else if (this.currentPattern[j] == 4) {
                this.currentRhythmImage = this.pon3Img;
            }
            else if (this.currentPattern[j] == 8) {
                this.currentRhythmImage = this.ka3Img;
            }
            graphics.drawImage(this.currentRhythmImage, 30 + j * 40, GameConfig.screenHeight >> 1, 17);
        }
        if (GameCanvas.battleState == 0) {
            this.drawRhythmPattern(graphics, this.inputSequence);
        }
        else if (GameCanvas.battleState - 1 == this.rhythmType) {
            this.drawRhythmPattern(graphics, this.currentPattern);
        }
    }

    /**
     * Moves the world. A positive dx marches forward, lowering scrollX. Any step that would make
     * scrollX positive is refused outright, not shortened: from -4 a step of -6 would give 2, so
     * nothing moves.
     */
    private static void scrollBackground(final int dx, final int dy) {
        if (GameCanvas.scrollX - dx <= 0) {
            GameCanvas.scrollX -= dx;
        }
    }

    /**
     * Leaves battleState and pendingAction alone. Because speakerDialog is false, battleState 6
     * draws the narration box.
     */
    public final void showMessage(final String str, final boolean b) {
        this.dialog.hide();
        this.dialog.reset();
        this.dialog.showText(str, true);
        GameCanvas.speakerDialog = false;
    }

    /**
     * Opens the speaker box: the script is held with pendingAction 2, battleState 6 sends keys to
     * the dialog, and any bubble is closed.
     */
    public final void showSpeakerDialog(final byte type, final int who, final int side, final byte b2, final String name, final String text) {
        this.dialog.hide();
        this.dialog.reset();
        this.dialog.show(type, who, side, name, text);
        GameCanvas.speakerDialog = true;
        GameCanvas.dialogOpen = false;
        GameCanvas.pendingAction = 2;
        GameCanvas.battleState = 6;
    }

    /**
     * Shows a bubble for 15 frames as dialog type 3; the dialog is hidden and reset first even
     * when a dialog box (battleState 6) stops the bubble from showing.
     */
    private void showBubble(final int who, final int side, final byte type, final String name, final String text) {
        this.dialog.hide();
        this.dialog.reset();
        if (GameCanvas.battleState != 6) {
            this.dialog.show((byte)3, who, 0, name, text);
            GameCanvas.speakerDialog = false;
            GameCanvas.dialogOpen = true;
            this.dialogTimer = 15;
        }
    }

    /**
     * Starts a stage: the script reloads at event 0, heroes heal, jars, scroll and distance event
     * reset, and old monsters, backgrounds, boss images and enemy slots are freed. Stages 1..5
     * then load their marker, both background layers and sky color; higher numbers load none. It
     * spawns from the new table and ends in loading phase 1, which leads to the title card.
     */
    public final void loadStage(final int number) {
        System.out.println("关卡：" + number);
        GameCanvas.stageNumber = number;
        GameCanvas.enemyIndex = 0;
        GameCanvas.stage.load(number);
        GameCanvas.stage.gotoEvent((byte) 0);
        if (GameCanvas.heroes != null) {
            for (int i = 0; i < GameCanvas.heroes.length; ++i) {
                GameCanvas.heroes[i].hp = GameCanvas.heroes[i].maxHp;
            }
        }
        GameCanvas.comboCount = 0;
        GameCanvas.scrollX = 0;
        GameCanvas.targetDistance = 0;
        this.distanceEvent = -1;
        if (GameCanvas.monsters != null) {
            for (int j = 0; j < GameCanvas.monsters.length; ++j) {
                if (GameCanvas.monsters[j].sprite != null) {
                    GameCanvas.monsters[j].sprite.release();
                    GameCanvas.monsters[j].sprite = null;
                }
                GameCanvas.monsters[j] = null;
            }
        }
        GameCanvas.monsters = new Monster[0];
        if (this.bgImages != null) {
            for (int k = 0; k < this.bgImages.length; ++k) {
                this.bgImages[k] = null;
            }
        }
        for (int l = 0; l < GameConfig.enemySlots[0].length; ++l) {
            GameConfig.enemySlots[0][l] = 0;
            GameConfig.enemySlots[1][l] = 0;
        }
        this.stageIcon = null;
        GameCanvas.enemySpawns = null;
        for (int n2 = 0; n2 < GameCanvas.bossImages.length; ++n2) {
            GameCanvas.bossImages[n2] = null;
        }
        // Garbage collection is requested between freeing the old stage's images and loading the
        // new ones.
        System.gc();
        if (GameCanvas.stageNumber <= 5) {
            this.stageIcon = ImageLoader.loadImage("/lubiao/l_" + (GameCanvas.stageNumber - 1) + ".png");
            this.bgImages[1] = ImageLoader.loadImage("/bg/bg" + (GameCanvas.stageNumber - 1) + "_2.png");
            this.bgImages[3] = ImageLoader.loadImage("/bg/bg" + (GameCanvas.stageNumber - 1) + "_4.png");
            this.backgroundColor = this.stageBgColors[GameCanvas.stageNumber - 1];
            // A stage without its own near layer uses the one named bg1_4.
            if (this.bgImages[3] == null) {
                this.bgImages[3] = ImageLoader.loadImage("/bg/bg1_4.png");
            }
        }
        this.loadEnemySpawns(GameCanvas.stageNumber);
        spawnEnemies();
        GameCanvas.battleState = 0;
        GameCanvas.state = 7;
        GameCanvas.loadingPhase = 1;
        // targetDistance was 0 during the reset and ends at 40000, out of reach until setGoal.
        GameCanvas.targetDistance = 40000;
    }

    /**
     * Reads /bin/adde<number>.bin: an int row count, then per row an int monster type id and an
     * int world x. A failed count read leaves enemySpawns as it was; a failed row read leaves that
     * row's values.
     */
    private void loadEnemySpawns(final int number) {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/bin/adde" + number + ".bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            GameCanvas.enemySpawns = new int[dataInputStream.readInt()][2];
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        for (int i = 0; i < GameCanvas.enemySpawns.length; ++i) {
            try {
                GameCanvas.enemySpawns[i][0] = dataInputStream.readInt();
                GameCanvas.enemySpawns[i][1] = dataInputStream.readInt();
            }
            catch (IOException ex3) {
                ex3.printStackTrace();
            }
        }
        try {
            resourceAsStream.close();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Spawns each remaining row whose screen x, x + scrollX, is within 190..300: a row at x 500
     * comes into range for scrollX -310..-200. Its x becomes -1000 and monsters grows by one. The
     * loop starts at enemyIndex, which rises per spawn, so rows must be listed in the order they
     * come into range.
     */
    private static void spawnEnemies() {
        for (int i = GameCanvas.enemyIndex; i < GameCanvas.enemySpawns.length; ++i) {
            if (GameCanvas.enemySpawns[i][1] + GameCanvas.scrollX <= 300 && GameCanvas.enemySpawns[i][1] + GameCanvas.scrollX >= 190) {
                ++GameCanvas.enemyIndex;
                System.out.println("家敌人啊:" + GameCanvas.enemySpawns[i][1] + "enemyIndex:" + GameCanvas.enemyIndex);
                final Monster monster = new Monster(GameCanvas.enemyFactory.getTemplate(GameCanvas.enemySpawns[i][0]), GameCanvas.enemySpawns[i][1]);
                GameCanvas.enemySpawns[i][1] = -1000;
                final Vector vector = new Vector();
                for (int j = 0; j < GameCanvas.monsters.length; ++j) {
                    vector.addElement(GameCanvas.monsters[j]);
                }
                vector.addElement(monster);
                GameCanvas.monsters = new Monster[vector.size()];
                for (int k = 0; k < GameCanvas.monsters.length; ++k) {
                    GameCanvas.monsters[k] = (Monster) vector.elementAt(k);
                }
            }
        }
    }

    /**
     * Adds hero id k at x 30 + 25 * (k - 1) and spreads the party: with three heroes index 1 moves
     * to 80 and 2 to 55, with four they move to 105, 80 and 55; index 0 keeps its x.
     */
    public static void addCharacter(final int k) {
        final Hero hero = new Hero(k, 30 + (k - 1) * 25, GameConfig.screenHeight - GameCanvas.groundOffset, 1);
        hero.loadSprite();
        final Vector vector = new Vector();
        for (int i = 0; i < GameCanvas.heroes.length; ++i) {
            vector.addElement(GameCanvas.heroes[i]);
        }
        vector.addElement(hero);
        GameCanvas.heroes = new Hero[vector.size()];
        for (int j = 0; j < GameCanvas.heroes.length; ++j) {
            GameCanvas.heroes[j] = (Hero) vector.elementAt(j);
        }
        if (GameCanvas.heroes.length == 3) {
            GameCanvas.heroes[1].x = 80;
            GameCanvas.heroes[2].x = 55;
        }
        else if (GameCanvas.heroes.length == 4) {
            GameCanvas.heroes[1].x = 105;
            GameCanvas.heroes[2].x = 80;
            GameCanvas.heroes[3].x = 55;
        }
    }

    /**
     * Framed panel: interior filled 2 pixels in, side tiles every 10 pixels from y + 24, (h - 40)
     * / 10 + 1 of them, top and bottom tiles from x + 24, (w - 40) / 10 of them, and the corner
     * image at all four corners. A 50-pixel pop-up gets 2 side tiles per edge, a 176-pixel width
     * 13 top and bottom.
     */
    public static void drawPanel(final Graphics graphics, final int x, final int y, final int w, final int h) {
        graphics.setColor(4096067);
        graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
        for (int i = 0; i < (h - 40) / 10 + 1; ++i) {
            graphics.drawImage(GameCanvas.uiImages[10], x + 2, y + 24 + i * 10, 36);
            Sprite.drawRegion(graphics, GameCanvas.uiImages[10], 0, 0, GameCanvas.uiImages[10].getWidth(), GameCanvas.uiImages[10].getHeight(), 3, x + w - 2, y + 24 + i * 10, 24);
        }
        for (int j = 0; j < (w - 40) / 10; ++j) {
            Sprite.drawRegion(graphics, GameCanvas.uiImages[9], 0, 0, GameCanvas.uiImages[9].getWidth(), GameCanvas.uiImages[9].getHeight(), 6, x + 24 + j * 10, y + 2, 20);
            Sprite.drawRegion(graphics, GameCanvas.uiImages[9], 0, 0, GameCanvas.uiImages[9].getWidth(), GameCanvas.uiImages[9].getHeight(), 5, x + 24 + j * 10, y + h - 2, 36);
        }
        graphics.drawImage(GameCanvas.uiImages[8], x + w, y + h, 40);
        Sprite.drawRegion(graphics, GameCanvas.uiImages[8], 0, 0, GameCanvas.uiImages[8].getWidth(), GameCanvas.uiImages[8].getHeight(), 2, x, y + h, 36);
        Sprite.drawRegion(graphics, GameCanvas.uiImages[8], 0, 0, GameCanvas.uiImages[8].getWidth(), GameCanvas.uiImages[8].getHeight(), 1, x + w, y, 24);
        Sprite.drawRegion(graphics, GameCanvas.uiImages[8], 0, 0, GameCanvas.uiImages[8].getWidth(), GameCanvas.uiImages[8].getHeight(), 3, x, y, 20);
    }

    /**
     * Opens the store, creating it when absent, and reports whether it holds a record; any
     * exception counts as no save.
     */
    private static boolean hasSaveRecord() {
        try {
            GameConfig.recordStore = RecordStore.openRecordStore(GameConfig.recordStoreName, true);
            if (GameConfig.recordStore.getNumRecords() != 0) {
                GameConfig.recordStore.closeRecordStore();
                return true;
            }
            GameConfig.recordStore.closeRecordStore();
            return false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Rebuilds a battle from record 1 in the order handleSaveLoadKey wrote it. Heroes are
     * recreated with ids 1, 2 and onward in save order and load their sprites. A read failure
     * part-way is printed and leaves the fields read so far. It ends in screen 8 with the script
     * held (pendingAction 1) and rhythm mode off.
     */
    private void loadGame() {
        try {
            GameConfig.recordStore = RecordStore.openRecordStore(GameConfig.recordStoreName, true);
            if (GameConfig.recordStore.getNumRecords() != 0) {
                final byte[] record = GameConfig.recordStore.getRecord(1);
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                try {
                    GameCanvas.stageNumber = dataInputStream.readByte();
                    // loadStage runs right after the stage byte: it resets scroll, goal, distance
                    // event, jars and spawn table, which the following reads then overwrite.
                    this.loadStage(GameCanvas.stageNumber);
                    GameCanvas.soundLevel = dataInputStream.readByte();
                    GameCanvas.comboCount = dataInputStream.readByte();
                    GameCanvas.scrollX = dataInputStream.readInt();
                    GameCanvas.beatWindow = dataInputStream.readInt();
                    GameCanvas.goalEvent = dataInputStream.readByte();
                    GameCanvas.targetDistance = dataInputStream.readInt();
                    this.distanceEvent = dataInputStream.readByte();
                    this.eventDistance = dataInputStream.readInt();
                    this.killKind = dataInputStream.readInt();
                    this.killEvent = dataInputStream.readInt();
                    this.hazardsOn = dataInputStream.readBoolean();
                    if (GameCanvas.heroes != null) {
                        for (int i = 0; i < GameCanvas.heroes.length; ++i) {
                            if (GameCanvas.heroes[i].sprite != null) {
                                GameCanvas.heroes[i].sprite.release();
                            }
                            GameCanvas.heroes[i].sprite = null;
                            GameCanvas.heroes[i] = null;
                        }
                    }
                    final byte heroCount = dataInputStream.readByte();
                    GameCanvas.heroes = new Hero[heroCount];
                    for (int j = 0; j < heroCount; ++j) {
                        GameCanvas.heroes[j] = new Hero(j + 1, 30 + j * 25, GameConfig.screenHeight - GameCanvas.groundOffset, 1);
                        GameCanvas.heroes[j].x = dataInputStream.readInt();
                        GameCanvas.heroes[j].level = dataInputStream.readInt();
                        GameCanvas.heroes[j].hp = dataInputStream.readInt();
                        GameCanvas.heroes[j].maxHp = dataInputStream.readInt();
                        GameCanvas.heroes[j].attack = dataInputStream.readInt();
                        GameCanvas.heroes[j].defense = dataInputStream.readInt();
                        GameCanvas.heroes[j].exp = dataInputStream.readInt();
                        GameCanvas.heroes[j].weaponId = dataInputStream.readByte();
                        GameCanvas.heroes[j].armorId = dataInputStream.readByte();
                        GameCanvas.heroes[j].dead = dataInputStream.readBoolean();
                        GameCanvas.heroes[j].reviveTime = dataInputStream.readInt();
                        GameCanvas.heroes[j].loadSprite();
                    }
                    // Enemy slots are cleared so nothing from the running battle refers to the
                    // monsters about to be replaced.
                    for (int k = 0; k < GameConfig.enemySlots[0].length; ++k) {
                        GameConfig.enemySlots[0][k] = 0;
                        GameConfig.enemySlots[1][k] = 0;
                    }
                    final int spawnCount = dataInputStream.readInt();
                    GameCanvas.enemySpawns = new int[spawnCount][2];
                    for (int l = 0; l < spawnCount; ++l) {
                        GameCanvas.enemySpawns[l][0] = dataInputStream.readInt();
                        GameCanvas.enemySpawns[l][1] = dataInputStream.readInt();
                    }
                    spawnEnemies();
                    // Each monster is built from its template and then given its saved fields.
                    // This replaces whatever spawnEnemies just created, whose sprites are
                    // released.
                    for (int m = 0; m < GameCanvas.monsters.length; ++m) {
                        GameCanvas.monsters[m].sprite.release();
                    }
                    GameCanvas.monsters = new Monster[dataInputStream.readByte()];
                    for (int n = 0; n < GameCanvas.monsters.length; ++n) {
                        final byte kindId = dataInputStream.readByte();
                        final byte spawnX = dataInputStream.readByte();
                        GameCanvas.monsters[n] = new Monster(GameCanvas.enemyFactory.getTemplate(kindId), spawnX);
                        GameCanvas.monsters[n].x = dataInputStream.readInt();
                        GameCanvas.monsters[n].hp = dataInputStream.readInt();
                        GameCanvas.monsters[n].maxHp = dataInputStream.readInt();
                        GameCanvas.monsters[n].defense = dataInputStream.readInt();
                        GameCanvas.monsters[n].dead = dataInputStream.readBoolean();
                        GameCanvas.monsters[n].vulnerable = dataInputStream.readBoolean();
                        GameCanvas.monsters[n].bossType = dataInputStream.readByte();
                        System.out.println("canmove:" + GameCanvas.monsters[n].canMove);
                    }
                    GameConfig.bagCount = dataInputStream.readInt();
                    for (int n2 = 0; n2 < GameConfig.bag.length; ++n2) {
                        GameConfig.bag[n2] = dataInputStream.readInt();
                    }
                    // From the pause menu this resumes battle at once; from loading phase 3, run
                    // then switches to the title card.
                    GameCanvas.state = 8;
                    GameCanvas.battleState = 0;
                    GameCanvas.pendingAction = 1;
                    this.rhythmActive = false;
                    this.gameOver = false;
                    this.rhythmType = -1;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                System.out.println("没有记录");
            }
            GameConfig.recordStore.closeRecordStore();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Appends an item id when there is room; with bagCount at bag.length the item is dropped.
     */
    public static void addToBag(final int itemId) {
        if (GameConfig.bagCount < GameConfig.bag.length) {
            GameConfig.bag[GameConfig.bagCount] = itemId;
            ++GameConfig.bagCount;
        }
    }

    /**
     * Up to five rows 17 pixels apart with the chosen item's description below. While equipCursor
     * is within the first visibleItemCount rows the window starts at item 0; beyond that it ends
     * at the cursor, which stays on the last row: 8 items with cursor 6 show items 2..6. Each item
     * shows quality + 1 cross icons.
     */
    private void drawEquipList(final Graphics graphics) {
        drawPanel(graphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.setFont(GameConfig.font);
        graphics.setColor(3228711);
        graphics.fillRoundRect(16, 30, 143, 100, 10, 10);
        graphics.setColor(15197549);
        graphics.drawRoundRect(16, 30, 143, 100, 10, 10);
        if (this.visibleItemCount == 0) {
            ImageLoader.drawString(graphics, "暂无装备", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 17);
            return;
        }
        if (this.equipCursor < this.visibleItemCount) {
            graphics.setColor(12026897);
            graphics.fillRect(16, 35 + this.equipCursor * 17, 143, 17);
            for (int i = 0; i < this.visibleItemCount; ++i) {
                setColorByQuality(graphics, (Item)this.equipList.elementAt(i));
                ImageLoader.drawString(graphics, ((Item)this.equipList.elementAt(i)).name, 20, 34 + i * 17, 20);
                for (int j = 0; j < ((Item)this.equipList.elementAt(i)).quality + 1; ++j) {
                    graphics.drawImage(this.crossImg, 90 + j * 15, 35 + i * 17, 20);
                }
            }
        }
        else {
            graphics.setColor(12026897);
            graphics.fillRect(16, 35 + (this.visibleItemCount - 1) * 17, 143, 17);
            for (int n = this.equipCursor - this.visibleItemCount + 1; n < this.equipCursor + 1; ++n) {
                setColorByQuality(graphics, (Item)this.equipList.elementAt(n));
                ImageLoader.drawString(graphics, ((Item)this.equipList.elementAt(n)).name, 20, 34 + (n - (this.equipCursor - this.visibleItemCount + 1)) * 17, 20);
                for (int k = 0; k < ((Item)this.equipList.elementAt(n)).quality + 1; ++k) {
                    graphics.drawImage(this.crossImg, 90 + k * 15, 35 + (n - (this.equipCursor - this.visibleItemCount + 1)) * 17, 20);
                }
            }
        }
        graphics.setColor(3228711);
        graphics.fillRoundRect(16, 135, 143, 45, 10, 10);
        graphics.setColor(15197549);
        graphics.drawRoundRect(16, 135, 143, 45, 10, 10);
        ImageLoader.drawTextBox(graphics, ((Item)this.equipList.elementAt(this.equipCursor)).description, 20, 137, 150, 40);
    }

    /**
     * Same scrolling window as drawEquipList over the bag's item ids; the description is drawn
     * only when the bag shows at least one row.
     */
    private void drawBagList(final Graphics graphics) {
        drawPanel(graphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.setFont(GameConfig.font);
        graphics.setColor(3228711);
        graphics.fillRoundRect(16, 30, 143, 100, 10, 10);
        graphics.setColor(15197549);
        graphics.drawRoundRect(16, 30, 143, 100, 10, 10);
        if (this.bagCursor < this.visibleItemCount) {
            graphics.setColor(7096894);
            graphics.fillRect(17, 35 + this.bagCursor * 17, 141, 17);
            for (int i = 0; i < this.visibleItemCount; ++i) {
                setColorByQuality(graphics, GameCanvas.itemTable.getItem(GameConfig.bag[i]));
                ImageLoader.drawString(graphics, GameCanvas.itemTable.getItem(GameConfig.bag[i]).name, 20, 34 + i * 17, 20);
                for (int j = 0; j < GameCanvas.itemTable.getItem(GameConfig.bag[i]).quality + 1; ++j) {
                    graphics.drawImage(this.crossImg, 90 + j * 15, 35 + i * 17, 20);
                }
            }
        }
        else {
            graphics.setColor(7096894);
            graphics.fillRect(17, 35 + (this.visibleItemCount - 1) * 17, 141, 17);
            for (int n = this.bagCursor - this.visibleItemCount + 1; n < this.bagCursor + 1; ++n) {
                setColorByQuality(graphics, GameCanvas.itemTable.getItem(GameConfig.bag[n]));
                ImageLoader.drawString(graphics, GameCanvas.itemTable.getItem(GameConfig.bag[n]).name, 20, 34 + (n - (this.bagCursor - this.visibleItemCount + 1)) * 17, 20);
                for (int k = 0; k < GameCanvas.itemTable.getItem(GameConfig.bag[n]).quality + 1; ++k) {
                    graphics.drawImage(this.crossImg, 90 + k * 15, 35 + (n - (this.bagCursor - this.visibleItemCount + 1)) * 17, 20);
                }
            }
        }
        graphics.setColor(3228711);
        graphics.fillRoundRect(16, 135, 143, 45, 10, 10);
        graphics.setColor(15197549);
        graphics.drawRoundRect(16, 135, 143, 45, 10, 10);
        graphics.setColor(0);
        if (this.visibleItemCount > 0) {
            ImageLoader.drawTextBox(graphics, GameCanvas.itemTable.getItem(GameConfig.bag[this.bagCursor]).description, 20, 137, 150, 40);
        }
    }

    /**
     * Up and down wrap over bagCount entries; -7 returns to the pause menu.
     */
    private void handleBagKey(final int key) {
        switch (key) {
            case -1:
            case 50: {
                if (this.bagCursor > 0) {
                    --this.bagCursor;
                    break;
                }
                this.bagCursor = GameConfig.bagCount - 1;
                break;
            }
            case -2:
            case 56: {
                if (this.bagCursor < GameConfig.bagCount - 1) {
                    ++this.bagCursor;
                    break;
                }
                this.bagCursor = 0;
                break;
            }
            case -7: {
                GameCanvas.state = 10;
                break;
            }
        }
    }

    /**
     * Colors an item name by quality 0..4, white for 0 and black for 4; other values keep the
     * current color.
     */
    public static void setColorByQuality(final Graphics graphics, final Item item) {
        switch (item.quality) {
            case 0: {
                graphics.setColor(16777215);
                break;
            }
            case 1: {
                graphics.setColor(5832448);
                break;
            }
            case 2: {
                graphics.setColor(6397);
                break;
            }
            case 3: {
                graphics.setColor(16740864);
                break;
            }
            case 4: {
                graphics.setColor(0);
                break;
            }
        }
    }

    /**
     * This event fires once, when a march ends past targetDistance, after which goalEvent is -1.
     */
    public static void setGoalEvent(final byte goalEvent) {
        GameCanvas.goalEvent = goalEvent;
    }

    /**
     * Event distanceEvent fires once the distance marched reaches eventDistance.
     */
    public final void setDistanceEvent(final int eventDistance, final byte distanceEvent) {
        this.distanceEvent = distanceEvent;
        this.eventDistance = eventDistance;
    }

    /**
     * With goal 1200 and scrollX -1150, hero 0 at x 60 passes when the march ends, since 60 > 1200
     * - 1150 = 50.
     */
    public static void setGoal(final int targetDistance) {
        GameCanvas.targetDistance = targetDistance;
    }

    /**
     * Scripted rhythm mode: only pattern counts as a command. The window of 255 rejects only
     * phases 255..265. The stage script is held until that command finishes, which restores the
     * saved window and sets pendingAction to 0. Type 3 fills the jars so the skill can fire.
     * Calling this again while rhythm mode is active saves 255 as the window to restore.
     */
    public final void startBattleRhythm(final int pattern) {
        this.rhythmType = (byte)pattern;
        switch (pattern) {
            case 0: {
                this.currentPattern = this.rhythmPattern1;
                break;
            }
            case 1: {
                this.currentPattern = this.rhythmPattern2;
                break;
            }
            case 2: {
                this.currentPattern = this.rhythmPattern3;
                break;
            }
            case 3: {
                this.currentPattern = this.rhythmPattern4;
                GameCanvas.comboCount = 4;
                break;
            }
            case 4: {
                this.currentPattern = this.rhythmPattern5;
                break;
            }
        }
        this.rhythmActive = true;
        this.savedBeatWindow = GameCanvas.beatWindow;
        GameCanvas.beatWindow = 255;
        GameCanvas.pendingAction = 2;
    }

    /**
     * Lights each of the four positions where array matches currentPattern, with the same
     * alternating bright frame as the key marks, and zeroes hitTimers so ordinary marks do not
     * show afterwards.
     */
    private void drawRhythmPattern(final Graphics graphics, final byte[] array) {
        for (int i = 0; i < 4; ++i) {
            if (array[i] == this.currentPattern[i]) {
                if (this.currentPattern[i] == 2) {
                    if (this.frameCounter % 3 == 0) {
                        graphics.drawImage(this.pataImg, 30 + i * 40, GameConfig.screenHeight >> 1, 17);
                    }
                    else {
                        graphics.drawImage(this.pata1Img, 30 + i * 40, GameConfig.screenHeight >> 1, 17);
                    }
                }
                else if (this.currentPattern[i] == 4) {
                    if (this.frameCounter % 3 == 0) {
                        graphics.drawImage(this.ponImg, 30 + i * 40, GameConfig.screenHeight >> 1, 17);
                    }
                    else {
                        graphics.drawImage(this.pon1Img, 30 + i * 40, GameConfig.screenHeight >> 1, 17);
                    }
                }
                else if (this.currentPattern[i] == 8) {
                    if (this.frameCounter % 3 == 0) {
                        graphics.drawImage(this.kaImg, 30 + i * 40, GameConfig.screenHeight >> 1, 17);
                    }
                    else {
                        graphics.drawImage(this.ka1Img, 30 + i * 40, GameConfig.screenHeight >> 1, 17);
                    }
                }
            }
            this.hitTimers[i] = 0;
        }
    }

    /**
     * 0 turns hazards off and 1 on; any other value leaves them unchanged.
     */
    public final void setHazards(final byte on) {
        if (on == 0) {
            this.hazardsOn = false;
        }
        else if (on == 1) {
            this.hazardsOn = true;
        }
    }

    /**
     * Plays track 1 and returns to the main menu through loading phase 2, which frees the battle.
     */
    public static void resetToMap() {
        GameCanvas.music.play(1);
        GameCanvas.battleState = 0;
        GameCanvas.state = 7;
        GameCanvas.loadingPhase = 2;
    }

    /**
     * vulnerable matters only for bosses: a monster with bossType above 0 takes 0 damage while it
     * is false.
     */
    public static void markEnemies() {
        for (int i = 0; i < GameCanvas.monsters.length; ++i) {
            GameCanvas.monsters[i].vulnerable = true;
        }
    }

    public static void unmarkEnemies() {
        for (int i = 0; i < GameCanvas.monsters.length; ++i) {
            GameCanvas.monsters[i].vulnerable = false;
        }
    }

    /**
     * Arms the kill event and makes every current monster non-vulnerable, so bosses take no damage
     * until markEnemies runs.
     */
    public final void setTarget(final int killKind, final int killEvent) {
        this.killKind = killKind;
        this.killEvent = killEvent;
        for (int i = 0; i < GameCanvas.monsters.length; ++i) {
            GameCanvas.monsters[i].vulnerable = false;
        }
    }

    /**
     * Drops every monster of type kind. The first match removes all of them, so later iterations find
     * none. One enemySlots column whose second row equals the type id is cleared.
     */
    public final void removeEnemyByKind(final int kind) {
        for (int i = 0; i < GameCanvas.monsters.length; ++i) {
            if (GameCanvas.monsters[i].typeId == kind) {
                System.out.println("一处敌人：" + kind);
                for (int j = 0; j < GameConfig.enemySlots[0].length; ++j) {
                    if (GameConfig.enemySlots[1][j] == kind) {
                        GameConfig.enemySlots[0][j] = 0;
                        GameConfig.enemySlots[1][j] = 0;
                        break;
                    }
                }
                final Vector vector = new Vector();
                for (int k = 0; k < GameCanvas.monsters.length; ++k) {
                    if (GameCanvas.monsters[k].typeId == kind) {
                        GameCanvas.monsters[k].dead = false;
                        if (GameCanvas.monsters[k].sprite != null) {
                            GameCanvas.monsters[k].sprite.release();
                        }
                        GameCanvas.monsters[k].sprite = null;
                    }
                    else {
                        vector.addElement(GameCanvas.monsters[k]);
                    }
                }
                GameCanvas.monsters = new Monster[vector.size()];
                for (int l = 0; l < GameCanvas.monsters.length; ++l) {
                    GameCanvas.monsters[l] = (Monster) vector.elementAt(l);
                }
            }
        }
    }

    /**
     * Opening the pause menu releases the hero sprites while its art and the settings art are
     * loaded; unloadSelectImages reverses both.
     */
    private void loadSelectImages() {
        releaseHeroSprites();
        this.selectIcons = new Image[2];
        for (int i = 0; i < this.selectIcons.length; ++i) {
            this.selectIcons[i] = ImageLoader.loadImage("/ui/sy_" + i + ".png");
        }
        this.settingImages = new Image[4];
        this.settingImages[1] = ImageLoader.loadImage("/ui/s_1.png");
        this.settingImages[2] = ImageLoader.loadImage("/ui/s_2.png");
        this.settingImages[3] = ImageLoader.loadImage("/ui/s_3.png");
    }

    private void unloadSelectImages() {
        if (this.selectIcons != null) {
            for (int i = 0; i < this.selectIcons.length; ++i) {
                this.selectIcons[i] = null;
            }
            this.selectIcons = null;
        }
        if (this.settingImages != null) {
            for (int j = 0; j < this.settingImages.length; ++j) {
                this.settingImages[j] = null;
            }
            this.settingImages = null;
        }
        reloadHeroSprites();
    }

    /**
     * Opening the equipment screen releases the hero sprites and loads three skill images and four
     * portraits; leaving it through -7 reloads the sprites.
     */
    private void loadHeroImages() {
        releaseHeroSprites();
        this.skillImages = new Image[3];
        for (int i = 0; i < this.skillImages.length; ++i) {
            this.skillImages[i] = ImageLoader.loadImage("/ui/sx_" + i + ".png");
        }
        this.heroPortraits = new Image[4];
        for (int j = 0; j < this.heroPortraits.length; ++j) {
            this.heroPortraits[j] = ImageLoader.loadImage("/ui/h_" + (j + 1) + ".png");
        }
    }

    /**
     * Sprites are released and nulled so reloadHeroSprites can build them again.
     */
    private static void releaseHeroSprites() {
        for (int i = 0; i < GameCanvas.heroes.length; ++i) {
            if (GameCanvas.heroes[i].sprite != null) {
                GameCanvas.heroes[i].sprite.release();
                GameCanvas.heroes[i].sprite = null;
            }
        }
    }

    /**
     * Reloads every hero's sprite; this pairs with releaseHeroSprites.
     */
    private static void reloadHeroSprites() {
        for (int i = 0; i < GameCanvas.heroes.length; ++i) {
            GameCanvas.heroes[i].loadSprite();
        }
    }

    /**
     * Stops music and remembers the current track; paint and run see paused at once, and the next
     * key resumes.
     */
    public final void pause() {
        this.paused = true;
        GameCanvas.music.stop();
        this.savedMusic = (byte) GameCanvas.music.current;
    }

    /**
     * Plays the remembered track only when not paused, which is why keyPressed clears paused
     * before calling it.
     */
    public final void resume() {
        if (!this.paused && GameCanvas.music != null) {
            GameCanvas.music.play(this.savedMusic);
        }
    }

    /**
     * Pauses whenever the canvas stops being shown.
     */
    protected final void hideNotify() {
        super.hideNotify();
        this.pause();
    }

    /**
     * Two-step exit: on step 0 select goes back to the main menu and frees the art while -7 moves
     * to step 1; on step 1 select opens GameConfig.moreGamesUrl and quits, and -7 quits.
     */
    private void handleExitKey(final int key) {
        switch (key) {
            case -5:
            case -6: {
                switch (this.exitStep) {
                    case 0: {
                        GameCanvas.state = 2;
                        for (int i = 0; i < this.exitImages.length; ++i) {
                            this.exitImages[i] = null;
                        }
                        this.exitImages = null;
                        break;
                    }
                    case 1: {
                        try {
                            GameCanvas.midlet.platformRequest(GameConfig.moreGamesUrl);
                        }
                        catch (ConnectionNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        try {
                            GameCanvas.midlet.destroyApp(true);
                        }
                        catch (MIDletStateChangeException ex2) {
                            ex2.printStackTrace();
                        }
                        GameCanvas.midlet.notifyDestroyed();
                        break;
                    }
                }
                break;
            }
            case -7: {
                switch (this.exitStep) {
                    case 0: {
                        ++this.exitStep;
                        break;
                    }
                    case 1: {
                        try {
                            GameCanvas.midlet.destroyApp(true);
                        }
                        catch (MIDletStateChangeException ex3) {
                            ex3.printStackTrace();
                        }
                        GameCanvas.midlet.notifyDestroyed();
                        break;
                    }
                }
                break;
            }
        }
    }
}
