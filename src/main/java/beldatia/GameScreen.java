/*
 * Runs the map screen of the game. It loads each stage's tile images and its map and dialogue data
 * from packed resource files. It draws three tile layers with the player and map objects between
 * them, then the HUD and one overlay: dialogue, in-game menu, status, inventory, shop or battle
 * HUD. reloadStage drives loading: loadStageImages decodes the three layer groups into mapImages,
 * then loadMap parses new.map into tileFlags, mapObjects and sprite lists and reads new.txt into
 * mapLines. Most fields are static and shared with GameCanvas, HeroPanel, QuestLog, Npc and Enemy;
 * player.overlay selects the overlay, and each overlay has its own draw method and handle*Key
 * method. checkMapEvents and checkMapExits test the player's box against mapObjects to start
 * dialogues, shops, quest steps, battles or stage changes, and saveGame and loadGame write and
 * read the same sequence of ints in a record store.
 */
package beldatia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen {

   /**
    * Stage names indexed by stage; drawStatusBar draws the entry for the current stage centred in
    * the top strip, so there must be one entry for each stage 0 to 12.
    */
   static final String[] cityNames = new String[]{"麒麟村", "八公山", "北城门", "长安城", "南城门", "神龙窟", "风火岛", "将军山", "旱海", "桃花福地", "乾坤殿", "风魔窟", "城主家"};
   /**
    * Named stage numbers 0 to 12. The switches below compare stage against plain literals, so
    * these constants and those literals have to stay in step.
    */
   static final int MAP_0 = 0;
   static final int MAP_1 = 1;
   static final int MAP_2 = 2;
   static final int MAP_3 = 3;
   static final int MAP_4 = 4;
   static final int MAP_5 = 5;
   static final int MAP_6 = 6;
   static final int MAP_7 = 7;
   static final int MAP_8 = 8;
   static final int MAP_9 = 9;
   static final int MAP_10 = 10;
   static final int MAP_11 = 11;
   static final int MAP_12 = 12;
   /**
    * Byte lengths of the PNG files packed back to back in each tileset file, indexed
    * [tileset][layer group][tile][frame]. loadStageImages uses tileset 0 for stages 0, 1 and 7,
    * tileset 1 for 2, 3, 4, 6 and 9, tileset 2 for 10 and 12, and tileset 3 for 5, 8 and 11. A
    * tile with several entries, such as {265, 266}, has that many animation frames, read in order.
    * The lengths must match the resource layout exactly, or every later image is cut at the wrong
    * offset.
    */
   static final int[][][][] imageSizeTable = new int[][][][]{new int[][][]{new int[][]{new int[]{201}, new int[]{209}, new int[]{208}, new int[]{214}, new int[]{158}, new int[]{211}, new int[]{129}, new int[]{200}, new int[]{208}, new int[]{198}, new int[]{201}, new int[]{272}, new int[]{207}, new int[]{196}, new int[]{242}, new int[]{243}, new int[]{212}, new int[]{247}, new int[]{194}, new int[]{212}, new int[]{193}, new int[]{216}, new int[]{225}, new int[]{130}, new int[]{124}, new int[]{142}, new int[]{150}}, new int[][]{new int[]{193}, new int[]{187}, new int[]{193}, new int[]{264}, new int[]{219}, new int[]{207}, new int[]{184}, new int[]{206}, new int[]{673}, new int[]{291}, new int[]{219}, new int[]{188}, new int[]{499}, new int[]{263}, new int[]{159}, new int[]{162}, new int[]{196}, new int[]{209}, new int[]{605}, new int[]{300}}, new int[][]{new int[]{195}, new int[]{180}, new int[]{211}, new int[]{582}, new int[]{193}, new int[]{187}, new int[]{193}, new int[]{624}, new int[]{280}}}, new int[][][]{new int[][]{new int[]{242}, new int[]{172}, new int[]{197}, new int[]{157}, new int[]{175}, new int[]{153}, new int[]{208}, new int[]{192}, new int[]{215}, new int[]{426}, new int[]{351}, new int[]{429}, new int[]{207}, new int[]{220}, new int[]{219}, new int[]{220}, new int[]{209}, new int[]{211}, new int[]{197}, new int[]{193}, new int[]{202}, new int[]{194}, new int[]{207}, new int[]{197}, new int[]{206}, new int[]{198}, new int[]{184}, new int[]{186}, new int[]{187}, new int[]{189}, new int[]{190}, new int[]{188}, new int[]{187}, new int[]{187}, new int[]{195}, new int[]{197}, new int[]{194}, new int[]{84}, new int[]{111}, new int[]{187}}, new int[][]{new int[]{449}, new int[]{547}, new int[]{340}, new int[]{228}, new int[]{326}, new int[]{363}, new int[]{266}, new int[]{244}, new int[]{199}, new int[]{227}, new int[]{755}, new int[]{221}, new int[]{192}, new int[]{526}, new int[]{427}, new int[]{399}, new int[]{250}, new int[]{196}, new int[]{200}, new int[]{84}, new int[]{262}, new int[]{229}, new int[]{101}, new int[]{125}, new int[]{154}, new int[]{145}, new int[]{151}, new int[]{210}, new int[]{131}, new int[]{159}, new int[]{641}, new int[]{905}, new int[]{533}, new int[]{315}, new int[]{356}, new int[]{270}, new int[]{188}, new int[]{247}, new int[]{212}, new int[]{333}, new int[]{966}, new int[]{360}, new int[]{274}}, new int[][]{new int[]{155}, new int[]{224}, new int[]{243}, new int[]{182}, new int[]{213}, new int[]{188}, new int[]{225}, new int[]{178}, new int[]{140}, new int[]{173}, new int[]{171}, new int[]{159}, new int[]{205}, new int[]{211}, new int[]{209}, new int[]{204}, new int[]{239}, new int[]{106}, new int[]{135}, new int[]{1318}, new int[]{477}, new int[]{887}, new int[]{449}, new int[]{163}, new int[]{259}, new int[]{176}, new int[]{322}, new int[]{365}, new int[]{540}, new int[]{218}, new int[]{416}, new int[]{209}, new int[]{355}, new int[]{307}, new int[]{267}, new int[]{308}, new int[]{283}, new int[]{346}}}, new int[][][]{new int[][]{new int[]{113}, new int[]{141}, new int[]{146}, new int[]{173}, new int[]{207}, new int[]{215}, new int[]{217}, new int[]{222}, new int[]{229}}, new int[][]{new int[]{500}, new int[]{286}, new int[]{307}, new int[]{328}, new int[]{325}, new int[]{372}, new int[]{440}, new int[]{385}, new int[]{405}, new int[]{432}, new int[]{397}, new int[]{453}, new int[]{429}, new int[]{475}, new int[]{383}, new int[]{465}, new int[]{632}, new int[]{484}}, new int[][]{new int[]{84}, new int[]{132}, new int[]{133}, new int[]{150}, new int[]{172}, new int[]{172}, new int[]{180}, new int[]{180}, new int[]{182}, new int[]{216}, new int[]{221}, new int[]{222}, new int[]{223}, new int[]{307}, new int[]{370}, new int[]{349}, new int[]{384}, new int[]{407}, new int[]{391}, new int[]{408}, new int[]{459}, new int[]{239}}}, new int[][][]{new int[][]{new int[]{190}, new int[]{210}, new int[]{172}, new int[]{131}, new int[]{146}, new int[]{167}}, new int[][]{new int[]{256}, new int[]{275}, new int[]{362}, new int[]{369}, new int[]{248}, new int[]{249}, new int[]{211}, new int[]{193}, new int[]{197}, new int[]{372}, new int[]{373}}, new int[][]{new int[]{189}, new int[]{193}, new int[]{231}, new int[]{232}, new int[]{186}, new int[]{265, 266}, new int[]{994}}}};
   /**
    * Decoded tileset images [layer group][tile][frame]. drawMap draws group 0 first, group 1 over
    * it, and group 2 after the map objects; loadStageImages fills one group per call.
    */
   static Image[][][] mapImages = new Image[3][][];
   /**
    * When true, reloadStage frees and decodes every tileset image again. checkMapExits sets it
    * false only for moves between stages that read the same tileset files.
    */
   static boolean reloadImages = true;
   /**
    * Current frame per tile of each layer group, sized by loadStageImages and starting at frame 0.
    * drawMap advances only thirdLayerFrames, for the tiles listed in animatedTileIndex.
    */
   static int[] tileFrames;
   static int[] secondLayerFrames;
   static int[] thirdLayerFrames;
   /**
    * Index lists read by parseMapRecord from the map's last three list records; animatedTileIndex
    * names the third-layer tiles whose frames drawMap cycles.
    */
   static int[] npcFrameIndex;
   static int[] trapFrameIndex;
   static int[] animatedTileIndex;
   /**
    * Packed per-tile data, [row][column], for maps up to 40 by 40 tiles. Bits 24 to 31 hold the
    * first-layer tile number plus one, bits 16 to 23 the second layer, bits 8 to 15 the third, and
    * bit 128 comes from the fourth grid. A zero byte means no tile on that layer. loadMap clears
    * the whole array before parsing, because parseMapRecord only ORs bits in.
    */
   static int[][] tileFlags = new int[40][40];
   /**
    * Current stage 0 to 12. It selects the tileset, the map and dialogue blocks, the music, the
    * random enemies, the battle backdrop and the exits.
    */
   static int stage = 0;
   /**
    * Freely placed layer sprites, each {x pixel, y pixel, tile index into that layer's images}.
    * drawMap draws them after the tile grid of layer 2 and of layer 3.
    */
   static int[][] secondLayerSprites;
   static int[][] thirdLayerSprites;
   /**
    * Map size in pixels, 16 per tile, from the header record.
    */
   static int mapWidth;
   static int mapHeight;
   /**
    * Top-left corner of the visible map area in map pixels, set by updateCamera.
    */
   static int cameraX;
   static int cameraY;
   /**
    * Map size in tiles from the header record. mapRows also fixes the record numbers of every
    * later section of the map data.
    */
   static int mapColumns;
   static int mapRows;
   static final int MESSAGE_CENTER_X = 88;
   static final int MESSAGE_Y = 104;
   /**
    * The hero. player.overlay chooses what drawMap draws over the map, and the dialogue, menu,
    * shop and battle code below writes its fields.
    */
   static HeroPanel player;
   /**
    * Enemy of the current battle; maybeStartBattle and the dialogue actions create it, and fleeing
    * sets it to null.
    */
   static Enemy enemy;
   /**
    * Npc objects of the current map, in the order parseMapRecord adds them. drawMapObjects layers
    * the player among them by that order, and the stage 0 quest check reads index 0.
    */
   static Vector mapObjects = new Vector();
   static Npc focusObject;
   /**
    * Dialogue lines of the current stage from new.txt. The array length comes from the map header
    * record, so parseMapRecord allocates it before loadMap reads the text block.
    */
   static String[] mapLines;
   /**
    * Text of the dialogue line on screen, the index of the line shown next (0 marks the last
    * line), and the portrait number passed to Npc.drawIcon.
    */
   static String dialogText;
   static int dialogIndex;
   static int dialogFace;
   /**
    * Set when a battle starts so that the player acts first.
    */
   static boolean playerTurn;
   /**
    * Counts drawMap calls through 0 and 1, so animated tiles step once every second frame.
    */
   static int animTick;
   static Image portraitImage;
   static Image digitFont;
   static Image cornerImage;
   static Image cursorImage;
   static Image statusIcons;
   /**
    * Byte lengths of the five PNG files packed in icon.png, in the order the constructor reads
    * them.
    */
   static final int[] iconImageSizes = new int[]{622, 420, 177, 218, 1522};
   static Random random = new Random();
   /**
    * Scratch buffer for drawNumber; each call leaves it empty again.
    */
   static StringBuffer numberBuffer = new StringBuffer();
   /**
    * Cursor state shared by the status, inventory, shop and battle overlays: the tab, the first
    * visible list row, the selected row, and the row in the two-option pop-up. Handlers reset
    * these fields when an overlay opens or closes, so each overlay starts at the top.
    */
   int tabIndex;
   int scrollOffset;
   int cursorIndex;
   int subCursorIndex;
   boolean subMenuOpen;
   /**
    * Extra images that drawMap draws on stages 0, 1, 7 and 9. reloadStage loads them only for
    * stages 0, 1, 7 and 9, and only when reloading images.
    */
   static Image panelTop;
   static Image panelBody;
   /**
    * Byte length of each stage's block in /map/new.txt, in stage order. loadMap adds up the
    * entries before the current stage to find where its block starts.
    */
   static final int[] mapRecordLengths = new int[]{1410, 32, 498, 256, 4, 520, 1678, 208, 136, 1042, 90, 270, 512};
   /**
    * Byte length of each stage's block in /map/new.map, used the same way as mapRecordLengths.
    */
   static final int[] mapDataSizes = new int[]{2202, 2272, 1406, 6836, 1396, 2357, 2354, 1832, 1954, 2374, 954, 2347, 1534};
   /**
    * Reset to 0 whenever maybeStartBattle runs.
    */
   int stepCounter;
   /**
    * Battle backdrop chosen by loadBattleBackground from the stage; cleared when the player flees.
    */
   static Image battleBackground;
   /**
    * Highlighted row of the trade choice: 0 buy, 1 sell, 2 back.
    */
   int choiceIndex;
   /**
    * startDialog sets this to 1; drawDialog and handleDialogKey act fully only from 1.
    */
   int dialogStep;
   String[] yesNoOptions = new String[]{"接受", "拒绝"};
   String[] tradeOptions = new String[]{"买东西", "卖东西", "返回"};
   /**
    * dialogOpen lets drawDialog and the plain-dialogue keys run. talking makes drawMap call
    * drawNpcWalk and makes drawMapObjects hide the talkTarget object.
    */
   boolean talking;
   boolean dialogOpen;
   /**
    * walkState picks what drawNpcWalk draws, animFrame counts its frames, and talkTarget is the
    * object kind that drawMapObjects hides while talking, where 1 also hides the player.
    * startDialog resets talkTarget to -1 and animFrame to 0.
    */
   int walkState;
   int talkTarget;
   int animFrame;
   /**
    * Screen position of the figure drawn by drawNpcWalk.
    */
   int npcScreenX;
   int npcScreenY;
   static final String[] categoryNames = new String[]{"武器", "防具", "道具"};
   /**
    * Two-option pop-up labels for each inventory category; drawOptionMenu picks the row by
    * tabIndex.
    */
   static final String[][] itemActions = new String[][]{{"装备", "丢弃"}, {"穿戴", "丢弃"}, {"吃掉", "丢弃"}};
   static final String[] statusTabs = new String[]{"状态", "技能", "任务"};
   /**
    * Maps a row of the weapon shop list (row 0) or armour shop list (row 1) to an item index. Here
    * it is the identity over five items.
    */
   static final int[][] itemIndexMap = new int[][]{{0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}};
   /**
    * One row for the item shop, which keeps tabIndex at 0; the equipment variants below have two
    * rows, one per tab.
    */
   static final String[][] buyItemOptions = new String[][]{{"购买", "放弃"}};
   static final String[][] buyEquipOptions = new String[][]{{"购买", "放弃"}, {"购买", "放弃"}};
   static final String[][] sellItemOptions = new String[][]{{"卖掉", "放弃"}};
   static final String[][] sellEquipOptions = new String[][]{{"卖掉", "放弃"}, {"卖掉", "放弃"}};
   /**
    * Four battle commands, chosen by tabIndex 0 to 3 in handleBattleKey.
    */
   String[] battleMenu = new String[]{"攻击", "技能", "物品", "逃跑"};
   /**
    * When true, the battle HUD shows the skill list (tabIndex 1) or the potion list (tabIndex 2)
    * instead of the command row, and handleBattleKey uses the list keys.
    */
   boolean skillMenuOpen;


   /**
    * Creates the player and decodes the five HUD images from icon.png. Any failure is swallowed,
    * which leaves the images not yet decoded as null.
    */
   public GameScreen() {
      player = new HeroPanel();

      try {
         // icon.png packs several PNG files back to back
         DataInputStream e = new DataInputStream(Class.forName("java.lang.String").getResourceAsStream("/image/icon.png"));
         // Must be at least as large as the largest entry of iconImageSizes, which is 1522.
         byte[] buf = new byte[1600];
         // The stream is read sequentially, so the reads must follow iconImageSizes order. The
         // buffer is reused for each file.
         e.readFully(buf, 0, iconImageSizes[0]);
         portraitImage = Image.createImage(buf, 0, iconImageSizes[0]);
         e.readFully(buf, 0, iconImageSizes[1]);
         digitFont = Image.createImage(buf, 0, iconImageSizes[1]);
         e.readFully(buf, 0, iconImageSizes[2]);
         cornerImage = Image.createImage(buf, 0, iconImageSizes[2]);
         e.readFully(buf, 0, iconImageSizes[3]);
         cursorImage = Image.createImage(buf, 0, iconImageSizes[3]);
         e.readFully(buf, 0, iconImageSizes[4]);
         statusIcons = Image.createImage(buf, 0, iconImageSizes[4]);
         // The stream and buffer are dropped and a collection requested before any stage images
         // are loaded.
         e.close();
         buf = null;
         e = null;
         System.gc();
      } catch (Exception ex) {
         ;
      }

   }

   /**
    * Loads the current stage. When reloadImages is set, it frees all tileset images and frame
    * counters, decodes the three layer groups again and, on stages 0, 1, 7 and 9, the two panel
    * images. It then always clears the per-map data, calls loadMap, and ends in STATE_GAME with
    * animFrame 0. Between steps it bumps GameCanvas.animFrame and requests a repaint.
    */
   public final void reloadStage() {
      if (reloadImages) {
         // Old references are dropped and a collection requested before the next tileset decodes.
         for(int i = 0; i < mapImages.length; ++i) {
            mapImages[i] = null;
         }

         tileFrames = null;
         secondLayerFrames = null;
         thirdLayerFrames = null;
         panelTop = null;
         panelBody = null;
         System.gc();
         ++GameCanvas.animFrame;
         BeldatiaMID.canvas.repaint();
         this.loadStageImages(0);
         ++GameCanvas.animFrame;
         BeldatiaMID.canvas.repaint();
         this.loadStageImages(1);
         ++GameCanvas.animFrame;
         BeldatiaMID.canvas.repaint();
         this.loadStageImages(2);
         ++GameCanvas.animFrame;
         BeldatiaMID.canvas.repaint();
         // Only these stages load the panel images; on the others they stay null.
         switch(stage) {
         case 0:
         case 1:
         case 7:
         case 9:
            try {
               panelTop = Image.createImage("/image/h.png");
               panelBody = Image.createImage("/image/h1.png");
            } catch (IOException ex) {
               ;
            }
            break;
         default:
            break;
         }
      }

      // Per-map state is rebuilt on every call, even when the tileset is kept, because each stage
      // has its own map and dialogue data.
      focusObject = null;
      npcFrameIndex = null;
      trapFrameIndex = null;
      animatedTileIndex = null;
      mapLines = null;
      mapObjects.removeAllElements();
      System.gc();
      ++GameCanvas.animFrame;
      BeldatiaMID.canvas.repaint();
      // loadMap rebuilds mapLines, mapObjects, the sprite lists and the index lists cleared above.
      this.loadMap();
      // The loaders swallow their own exceptions, so the canvas reaches the game state even after
      // a failed load.
      GameCanvas.state = GameCanvas.STATE_GAME;
      GameCanvas.animFrame = 0;
   }

   /**
    * Decodes layer group 0, 1 or 2 of the current stage's tileset. The first switch opens the s, d
    * or e file of the stage's tileset. The second switch allocates that group's frame counters and
    * image arrays from the matching imageSizeTable entry and decodes tile by tile, frame by frame,
    * from one sequential stream. Errors are swallowed, which can leave a group partly filled.
    */
   private final void loadStageImages(int group) {
      try {
         InputStream e = null;
         // Stage to file mapping: s0, d0 and e0 for stages 0, 1 and 7; s1, d1 and e1 for 2, 3, 4,
         // 6 and 9; s3, d3 and e3 for 5, 8 and 11; s2, d2 and e2 for 10 and 12.
         switch(stage) {
         case 0:
         case 1:
         case 7:
            switch(group) {
            case 0:
               e = Class.forName("java.lang.String").getResourceAsStream("/image/s0.png");
               break;
            case 1:
               e = Class.forName("java.lang.String").getResourceAsStream("/image/d0.png");
               break;
            case 2:
               e = Class.forName("java.lang.String").getResourceAsStream("/image/e0.png");
            }
            break;
         case 2:
         case 3:
         case 4:
         case 6:
         case 9:
            switch(group) {
            case 0:
               e = Class.forName("java.lang.String").getResourceAsStream("/image/s1.png");
               break;
            case 1:
               e = Class.forName("java.lang.String").getResourceAsStream("/image/d1.png");
               break;
            case 2:
               e = Class.forName("java.lang.String").getResourceAsStream("/image/e1.png");
            }
            break;
         case 5:
         case 8:
         case 11:
            switch(group) {
            case 0:
               e = Class.forName("java.lang.String").getResourceAsStream("/image/s3.png");
               break;
            case 1:
               e = Class.forName("java.lang.String").getResourceAsStream("/image/d3.png");
               break;
            case 2:
               e = Class.forName("java.lang.String").getResourceAsStream("/image/e3.png");
            }
            break;
         case 10:
         case 12:
            switch(group) {
            case 0:
               e = Class.forName("java.lang.String").getResourceAsStream("/image/s2.png");
               break;
            case 1:
               e = Class.forName("java.lang.String").getResourceAsStream("/image/d2.png");
               break;
            case 2:
               e = Class.forName("java.lang.String").getResourceAsStream("/image/e2.png");
            }
         }

         // Must be at least as large as the largest length in imageSizeTable, which is 1318.
         byte[] buf = new byte[2588];
         // A read may return fewer bytes than asked, so each image is read whole with readFully.
         DataInputStream in = new DataInputStream(e);
         // Each branch must use the table of the file opened above: stages 0, 1 and 7 read
         // imageSizeTable[0]; 2, 3, 4, 6 and 9 read [1]; 5, 8 and 11 read [3]; 10 and 12 read [2].
         switch(stage) {
         case 0:
         case 1:
         case 7:
            switch(group) {
            case 0:
               // One frame counter per tile, all starting at frame 0.
               tileFrames = new int[imageSizeTable[0][0].length];
               mapImages[0] = new Image[imageSizeTable[0][0].length][];

               // Files are read strictly in table order, so one wrong length shifts every image
               // after it.
               for(int i = 0; i < mapImages[0].length; ++i) {
                  mapImages[0][i] = new Image[imageSizeTable[0][0][i].length];

                  for(int i2 = 0; i2 < mapImages[0][i].length; ++i2) {
                     in.readFully(buf, 0, imageSizeTable[0][0][i][i2]);
                     mapImages[0][i][i2] = Image.createImage(buf, 0, imageSizeTable[0][0][i][i2]);
                  }
               }
               break;
            case 1:
               secondLayerFrames = new int[imageSizeTable[0][1].length];
               mapImages[1] = new Image[imageSizeTable[0][1].length][];

               for(int i = 0; i < mapImages[1].length; ++i) {
                  mapImages[1][i] = new Image[imageSizeTable[0][1][i].length];

                  for(int i2 = 0; i2 < mapImages[1][i].length; ++i2) {
                     in.readFully(buf, 0, imageSizeTable[0][1][i][i2]);
                     mapImages[1][i][i2] = Image.createImage(buf, 0, imageSizeTable[0][1][i][i2]);
                  }
               }
               break;
            case 2:
               thirdLayerFrames = new int[imageSizeTable[0][2].length];
               mapImages[2] = new Image[imageSizeTable[0][2].length][];

               for(int i = 0; i < mapImages[2].length; ++i) {
                  mapImages[2][i] = new Image[imageSizeTable[0][2][i].length];

                  for(int i2 = 0; i2 < mapImages[2][i].length; ++i2) {
                     in.readFully(buf, 0, imageSizeTable[0][2][i][i2]);
                     mapImages[2][i][i2] = Image.createImage(buf, 0, imageSizeTable[0][2][i][i2]);
                  }
               }
            }
            break;
         case 2:
         case 3:
         case 4:
         case 6:
         case 9:
            switch(group) {
            case 0:
               tileFrames = new int[imageSizeTable[1][0].length];
               mapImages[0] = new Image[imageSizeTable[1][0].length][];

               for(int i = 0; i < mapImages[0].length; ++i) {
                  mapImages[0][i] = new Image[imageSizeTable[1][0][i].length];

                  for(int i2 = 0; i2 < mapImages[0][i].length; ++i2) {
                     in.readFully(buf, 0, imageSizeTable[1][0][i][i2]);
                     mapImages[0][i][i2] = Image.createImage(buf, 0, imageSizeTable[1][0][i][i2]);
                  }
               }
               break;
            case 1:
               secondLayerFrames = new int[imageSizeTable[1][1].length];
               mapImages[1] = new Image[imageSizeTable[1][1].length][];

               for(int i = 0; i < mapImages[1].length; ++i) {
                  mapImages[1][i] = new Image[imageSizeTable[1][1][i].length];

                  for(int i2 = 0; i2 < mapImages[1][i].length; ++i2) {
                     in.readFully(buf, 0, imageSizeTable[1][1][i][i2]);
                     mapImages[1][i][i2] = Image.createImage(buf, 0, imageSizeTable[1][1][i][i2]);
                  }
               }
               break;
            case 2:
               thirdLayerFrames = new int[imageSizeTable[1][2].length];
               mapImages[2] = new Image[imageSizeTable[1][2].length][];

               for(int i = 0; i < mapImages[2].length; ++i) {
                  mapImages[2][i] = new Image[imageSizeTable[1][2][i].length];

                  for(int i2 = 0; i2 < mapImages[2][i].length; ++i2) {
                     in.readFully(buf, 0, imageSizeTable[1][2][i][i2]);
                     mapImages[2][i][i2] = Image.createImage(buf, 0, imageSizeTable[1][2][i][i2]);
                  }
               }
            }
            break;
         case 5:
         case 8:
         case 11:
            switch(group) {
            case 0:
               tileFrames = new int[imageSizeTable[3][0].length];
               mapImages[0] = new Image[imageSizeTable[3][0].length][];

               for(int i = 0; i < mapImages[0].length; ++i) {
                  mapImages[0][i] = new Image[imageSizeTable[3][0][i].length];

                  for(int i2 = 0; i2 < mapImages[0][i].length; ++i2) {
                     in.readFully(buf, 0, imageSizeTable[3][0][i][i2]);
                     mapImages[0][i][i2] = Image.createImage(buf, 0, imageSizeTable[3][0][i][i2]);
                  }
               }
               break;
            case 1:
               secondLayerFrames = new int[imageSizeTable[3][1].length];
               mapImages[1] = new Image[imageSizeTable[3][1].length][];

               for(int i = 0; i < mapImages[1].length; ++i) {
                  mapImages[1][i] = new Image[imageSizeTable[3][1][i].length];

                  for(int i2 = 0; i2 < mapImages[1][i].length; ++i2) {
                     in.readFully(buf, 0, imageSizeTable[3][1][i][i2]);
                     mapImages[1][i][i2] = Image.createImage(buf, 0, imageSizeTable[3][1][i][i2]);
                  }
               }
               break;
            case 2:
               thirdLayerFrames = new int[imageSizeTable[3][2].length];
               mapImages[2] = new Image[imageSizeTable[3][2].length][];

               for(int i = 0; i < mapImages[2].length; ++i) {
                  mapImages[2][i] = new Image[imageSizeTable[3][2][i].length];

                  for(int i2 = 0; i2 < mapImages[2][i].length; ++i2) {
                     in.readFully(buf, 0, imageSizeTable[3][2][i][i2]);
                     mapImages[2][i][i2] = Image.createImage(buf, 0, imageSizeTable[3][2][i][i2]);
                  }
               }
            }
            break;
         case 10:
         case 12:
            switch(group) {
            case 0:
               tileFrames = new int[imageSizeTable[2][0].length];
               mapImages[0] = new Image[imageSizeTable[2][0].length][];

               for(int i = 0; i < mapImages[0].length; ++i) {
                  mapImages[0][i] = new Image[imageSizeTable[2][0][i].length];

                  for(int i2 = 0; i2 < mapImages[0][i].length; ++i2) {
                     in.readFully(buf, 0, imageSizeTable[2][0][i][i2]);
                     mapImages[0][i][i2] = Image.createImage(buf, 0, imageSizeTable[2][0][i][i2]);
                  }
               }
               break;
            case 1:
               secondLayerFrames = new int[imageSizeTable[2][1].length];
               mapImages[1] = new Image[imageSizeTable[2][1].length][];

               for(int i = 0; i < mapImages[1].length; ++i) {
                  mapImages[1][i] = new Image[imageSizeTable[2][1][i].length];

                  for(int i2 = 0; i2 < mapImages[1][i].length; ++i2) {
                     in.readFully(buf, 0, imageSizeTable[2][1][i][i2]);
                     mapImages[1][i][i2] = Image.createImage(buf, 0, imageSizeTable[2][1][i][i2]);
                  }
               }
               break;
            case 2:
               thirdLayerFrames = new int[imageSizeTable[2][2].length];
               mapImages[2] = new Image[imageSizeTable[2][2].length][];

               for(int i = 0; i < mapImages[2].length; ++i) {
                  mapImages[2][i] = new Image[imageSizeTable[2][2][i].length];

                  for(int i2 = 0; i2 < mapImages[2][i].length; ++i2) {
                     in.readFully(buf, 0, imageSizeTable[2][2][i][i2]);
                     mapImages[2][i][i2] = Image.createImage(buf, 0, imageSizeTable[2][2][i][i2]);
                  }
               }
            }
         }

         e.close();
         buf = null;
         e = null;
         System.gc();
      } catch (Exception ex) {
         ;
      }

   }

   /**
    * Parses the current stage's block of /map/new.map, record by record, into tileFlags,
    * mapObjects, the sprite lists and the index lists. It then reads the stage's block of
    * /map/new.txt into mapLines. The text part depends on the map part, because the header record
    * allocates mapLines.
    */
   public final void loadMap() {
      for(int i = 0; i < 40; ++i) {
         for(int i2 = 0; i2 < 40; ++i2) {
            tileFlags[i][i2] = 0;
         }
      }

      // line numbers records from 1, as parseMapRecord expects; length counts the bytes collected
      // for the current record.
      int line = 1;
      int length = 0;

      try {
         InputStream e = this.getClass().getResourceAsStream("/map/new.map");
         byte[] b = new byte[512];
         int sum = 0;

         int i;
         // Stage blocks lie back to back, so this stage starts at the sum of the earlier sizes.
         // Example: stage 2 skips 2202 + 2272 = 4474 bytes.
         for(i = 0; i < stage; ++i) {
            sum += mapDataSizes[i];
         }

         e.skip(sum);

         // records are text lines ending with CR LF
         for(i = mapDataSizes[stage]; i > 0; --i) {
            int readbyte = e.read();
            if (readbyte == 13) {
               // The CR is not stored. b is reused without clearing, so only the first length
               // bytes belong to this record.
               this.parseMapRecord(b, line++, length);
               e.skip(1L);
               length = 0;
               --i;
            } else {
               b[length++] = (byte)readbyte;
            }
         }

         e.close();
         e = null;
         b = null;
      } catch (Exception ex) {
         ;
      }

      DataInputStream e1 = null;
      char[] b1 = new char[64];
      int lineIndex = 0;
      int charCount = 0;

      try {
         e1 = new DataInputStream(this.getClass().getResourceAsStream("/map/new.txt"));
         // Same summing as for new.map, over mapRecordLengths. Example: stage 1 skips 1410 bytes
         // and then two more.
         int sum = 0;

         for(int i = 0; i < stage; ++i) {
            sum += mapRecordLengths[i];
         }

         e1.skip(sum);
         // Two bytes at the start of each block are skipped; they count towards the block's
         // length, hence the minus 2 below.
         e1.skip(2L);

         // dialogue text is stored as two-byte chars, lines end with CR LF
         for(int remaining = mapRecordLengths[stage] - 2; remaining > 0; remaining -= 2) {
            char readchar = e1.readChar();
            if (readchar == '\r') {
               // Lines fill mapLines in order, so a dialogue line's index is its position in the
               // stage block, counting from 0.
               mapLines[lineIndex++] = new String(b1, 0, charCount);
               e1.skip(2L);
               charCount = 0;
               remaining -= 2;
            } else {
               b1[charCount++] = readchar;
            }
         }
      } catch (Exception ex) {
         ;
      } finally {
         try {
            e1.close();
            e1 = null;
            System.gc();
         } catch (IOException ex) {
            ;
         }

      }

      // Final repaint once both files have been read.
      ++GameCanvas.animFrame;
      BeldatiaMID.canvas.repaint();
   }

   /**
    * Decodes record number count, counting from 1; b holds size valid bytes. With R = mapRows:
    * record 1 is the header, records 3 to R + 2 the first tile grid, R + 4 to 2R + 3 the second,
    * 2R + 5 to 3R + 4 the third, and 3R + 6 to 4R + 5 the flag grid. Records 4R + 7, 4R + 9, 4R +
    * 13, 4R + 15, 4R + 17, 4R + 19 and 4R + 21 are lists. All other records, including 4R + 11,
    * are ignored.
    */
   public final void parseMapRecord(byte[] b, int count, int size) {
      // numbers in the map file are written as ASCII decimal digits
      if (count == 1) {
         // (d << 3) + (d << 1) is d times 10, so the digits '1' '5' give 15 rows. The three-digit
         // line count multiplies the first digit by 64 + 32 + 4 = 100, so '1' '2' '0' gives 120
         // lines.
         mapRows = (b[0] - 48 << 3) + (b[0] - 48 << 1) + b[1] - 48;
         mapColumns = (b[2] - 48 << 3) + (b[2] - 48 << 1) + b[3] - 48;
         mapLines = new String[(b[4] - 48 << 6) + (b[4] - 48 << 5) + (b[4] - 48 << 2) + (b[5] - 48 << 3) + (b[5] - 48 << 1) + b[6] - 48];
         // Tiles are 16 pixels square, so 15 rows give a map 240 pixels high.
         mapWidth = mapColumns << 4;
         mapHeight = mapRows << 4;
      } else if (count >= 3 && count < 3 + mapRows) {
         // The grid row is the record number minus the grid's first record. The column count comes
         // from the record's length, not from mapColumns.
         int row = count - 3;

         for(int col = 0; col < size; ++col) {
            // Bytes below '0' leave the cell empty. '0' is stored as 1, so drawMap's minus one
            // yields tile 0, and 'A' (65) is stored as 18, which is tile 17.
            if (b[col] > 47) {
               tileFlags[row][col] |= b[col] - 47 << 24;
            }
         }
      } else if (count >= 4 + mapRows && count < 4 + (mapRows << 1)) {
         int row = count - 4 - mapRows;

         for(int col = 0; col < size; ++col) {
            if (b[col] > 47) {
               tileFlags[row][col] |= b[col] - 47 << 16;
            }
         }
      } else if (count >= 5 + (mapRows << 1) && count < 5 + (mapRows << 1) + mapRows) {
         int row = count - 5 - (mapRows << 1);

         for(int col = 0; col < size; ++col) {
            if (b[col] > 47) {
               tileFlags[row][col] |= b[col] - 47 << 8;
            }
         }
      } else if (count >= 6 + (mapRows << 1) + mapRows && count < 6 + (mapRows << 2)) {
         int row = count - 6 - (mapRows << 1) - mapRows;

         for(int col = 0; col < size; ++col) {
            // In the flag grid '0' also leaves the cell unset; any byte above '0' sets bit 128.
            if (b[col] > 48) {
               tileFlags[row][col] |= 128;
            }
         }
      } else if (count == 7 + (mapRows << 2)) {
         // Object list: a two-digit count, then ten bytes per object from offset 3: three-digit x,
         // three-digit y, two-digit kind and one-digit frame. (i << 3) + (i << 1) is 10i, so
         // object 1 starts at byte 13.
         int objectCount = (b[0] - 48 << 3) + (b[0] - 48 << 1) + b[1] - 48;

         for(int i = 0; i < objectCount; ++i) {
            int objX = (b[3 + (i << 3) + (i << 1)] - 48 << 6) + (b[3 + (i << 3) + (i << 1)] - 48 << 5) + (b[3 + (i << 3) + (i << 1)] - 48 << 2) + (b[4 + (i << 3) + (i << 1)] - 48 << 3) + (b[4 + (i << 3) + (i << 1)] - 48 << 1) + b[5 + (i << 3) + (i << 1)] - 48;
            int objY = (b[6 + (i << 3) + (i << 1)] - 48 << 6) + (b[6 + (i << 3) + (i << 1)] - 48 << 5) + (b[6 + (i << 3) + (i << 1)] - 48 << 2) + (b[7 + (i << 3) + (i << 1)] - 48 << 3) + (b[7 + (i << 3) + (i << 1)] - 48 << 1) + b[8 + (i << 3) + (i << 1)] - 48;
            int kind = (b[9 + (i << 3) + (i << 1)] - 48 << 3) + (b[9 + (i << 3) + (i << 1)] - 48 << 1) + b[10 + (i << 3) + (i << 1)] - 48;
            int frame = b[11 + (i << 3) + (i << 1)] - 48;
            // Appended, so these objects keep file order in mapObjects.
            mapObjects.addElement(new Npc(kind, frame, objX, objY));
         }

         ++GameCanvas.animFrame;
         BeldatiaMID.canvas.repaint();
      } else if (count == 9 + (mapRows << 2)) {
         // Same layout for quest characters. Each one is added only while its quest is in the
         // matching state, and it is inserted at index 0 on stage 0 and at index 1 on the other
         // listed stages, ahead of the objects already appended.
         int objectCount = (b[0] - 48 << 3) + (b[0] - 48 << 1) + b[1] - 48;

         for(int i = 0; i < objectCount; ++i) {
            int objX = (b[3 + (i << 3) + (i << 1)] - 48 << 6) + (b[3 + (i << 3) + (i << 1)] - 48 << 5) + (b[3 + (i << 3) + (i << 1)] - 48 << 2) + (b[4 + (i << 3) + (i << 1)] - 48 << 3) + (b[4 + (i << 3) + (i << 1)] - 48 << 1) + b[5 + (i << 3) + (i << 1)] - 48;
            int objY = (b[6 + (i << 3) + (i << 1)] - 48 << 6) + (b[6 + (i << 3) + (i << 1)] - 48 << 5) + (b[6 + (i << 3) + (i << 1)] - 48 << 2) + (b[7 + (i << 3) + (i << 1)] - 48 << 3) + (b[7 + (i << 3) + (i << 1)] - 48 << 1) + b[8 + (i << 3) + (i << 1)] - 48;
            int kind = (b[9 + (i << 3) + (i << 1)] - 48 << 3) + (b[9 + (i << 3) + (i << 1)] - 48 << 1) + b[10 + (i << 3) + (i << 1)] - 48;
            int frame = b[11 + (i << 3) + (i << 1)] - 48;
            // quest characters only appear while their quest is in the matching state
            switch(stage) {
            case 0:
               if (QuestLog.questStates[0] == 0) {
                  // checkMapEvents on stage 0 tests whether the object at index 0 is still of kind
                  // 2, which depends on this insertion point.
                  mapObjects.insertElementAt(new Npc(kind, frame, objX, objY), 0);
               }
               break;
            case 5:
               if (QuestLog.questStates[6] != 3) {
                  mapObjects.insertElementAt(new Npc(kind, frame, objX, objY), 1);
               }
               break;
            case 6:
               if (QuestLog.questStates[1] < 3) {
                  mapObjects.insertElementAt(new Npc(kind, frame, objX, objY), 1);
               }
               break;
            case 8:
               if (QuestLog.questStates[3] == 2) {
                  mapObjects.insertElementAt(new Npc(kind, frame, objX, objY), 1);
               }
               break;
            case 11:
               if (QuestLog.questStates[8] < 3) {
                  mapObjects.insertElementAt(new Npc(kind, frame, objX, objY), 1);
               }
               break;
            default:
               break;
            }
         }
      } else if (count != 11 + (mapRows << 2)) {
         if (count == 13 + (mapRows << 2)) {
            // Sprite list: a two-digit count, then nine bytes per entry from offset 3: three-digit
            // x, three-digit y and a two-digit tile index. (x << 3) + x is 9x, so entry 2 starts
            // at byte 21.
            secondLayerSprites = new int[(b[0] - 48 << 3) + (b[0] - 48 << 1) + b[1] - 48][3];

            for(int x = 0; x < secondLayerSprites.length; ++x) {
               secondLayerSprites[x][0] = (b[3 + (x << 3) + x] - 48 << 6) + (b[3 + (x << 3) + x] - 48 << 5) + (b[3 + (x << 3) + x] - 48 << 2) + (b[4 + (x << 3) + x] - 48 << 3) + (b[4 + (x << 3) + x] - 48 << 1) + b[5 + (x << 3) + x] - 48;
               secondLayerSprites[x][1] = (b[6 + (x << 3) + x] - 48 << 6) + (b[6 + (x << 3) + x] - 48 << 5) + (b[6 + (x << 3) + x] - 48 << 2) + (b[7 + (x << 3) + x] - 48 << 3) + (b[7 + (x << 3) + x] - 48 << 1) + b[8 + (x << 3) + x] - 48;
               secondLayerSprites[x][2] = (b[9 + (x << 3) + x] - 48 << 3) + (b[9 + (x << 3) + x] - 48 << 1) + b[10 + (x << 3) + x] - 48;
            }
         } else if (count == 15 + (mapRows << 2)) {
            thirdLayerSprites = new int[(b[0] - 48 << 3) + (b[0] - 48 << 1) + b[1] - 48][3];

            for(int x = 0; x < thirdLayerSprites.length; ++x) {
               thirdLayerSprites[x][0] = (b[3 + (x << 3) + x] - 48 << 6) + (b[3 + (x << 3) + x] - 48 << 5) + (b[3 + (x << 3) + x] - 48 << 2) + (b[4 + (x << 3) + x] - 48 << 3) + (b[4 + (x << 3) + x] - 48 << 1) + b[5 + (x << 3) + x] - 48;
               thirdLayerSprites[x][1] = (b[6 + (x << 3) + x] - 48 << 6) + (b[6 + (x << 3) + x] - 48 << 5) + (b[6 + (x << 3) + x] - 48 << 2) + (b[7 + (x << 3) + x] - 48 << 3) + (b[7 + (x << 3) + x] - 48 << 1) + b[8 + (x << 3) + x] - 48;
               thirdLayerSprites[x][2] = (b[9 + (x << 3) + x] - 48 << 3) + (b[9 + (x << 3) + x] - 48 << 1) + b[10 + (x << 3) + x] - 48;
            }
         } else if (count == 17 + (mapRows << 2)) {
            // Index list: a two-digit count, then three bytes per entry from offset 3, each entry
            // a two-digit value. Example: entry 1 is read from bytes 6 and 7.
            npcFrameIndex = new int[(b[0] - 48 << 3) + (b[0] - 48 << 1) + b[1] - 48];

            for(int x = 0; x < npcFrameIndex.length; ++x) {
               npcFrameIndex[x] = (b[3 + (x << 1) + x] - 48 << 3) + (b[3 + (x << 1) + x] - 48 << 1) + b[4 + (x << 1) + x] - 48;
            }
         } else if (count == 19 + (mapRows << 2)) {
            trapFrameIndex = new int[(b[0] - 48 << 3) + (b[0] - 48 << 1) + b[1] - 48];

            for(int x = 0; x < trapFrameIndex.length; ++x) {
               trapFrameIndex[x] = (b[3 + (x << 1) + x] - 48 << 3) + (b[3 + (x << 1) + x] - 48 << 1) + b[4 + (x << 1) + x] - 48;
            }
         } else if (count == 21 + (mapRows << 2)) {
            animatedTileIndex = new int[(b[0] - 48 << 3) + (b[0] - 48 << 1) + b[1] - 48];

            for(int x = 0; x < animatedTileIndex.length; ++x) {
               animatedTileIndex[x] = (b[3 + (x << 1) + x] - 48 << 3) + (b[3 + (x << 1) + x] - 48 << 1) + b[4 + (x << 1) + x] - 48;
            }
         }
      }

   }

   /**
    * Draws three tile layers with sprites between them, then the HUD and the overlay selected by
    * player.overlay. The map area is 176 x 144 px below a 16-pixel strip.
    */
   public final void drawMap(Graphics g) {
      // The panel images are drawn first, at fixed screen positions, so the tiles and sprites
      // drawn later paint over them.
      switch(stage) {
      case 0:
      case 7:
      case 9:
         for(int i = 0; i < 11; ++i) {
            g.drawImage(panelBody, i << 4, 16, 20);
         }

         g.drawImage(panelTop, 0, 80, 20);
         g.drawImage(panelTop, 96, 80, 20);
         break;
      case 1:
         g.drawImage(panelBody, 0, 16, 20);
         g.drawImage(panelTop, 0, 80, 20);
         break;
      default:
         break;
      }

      // From here on, drawing uses map pixels. The extra 16 leaves room for the top strip, and the
      // reverse translate after the last layer must match this one exactly.
      g.translate(-cameraX, -cameraY + 16);
      // Visible tile range. Example: cameraX 20 gives firstCol 1 and rightCol (20 + 176) >> 4 =
      // 12. The bottom row uses a 144-pixel map area (208 - 64).
      int firstCol = cameraX >> 4;
      int firstRow = cameraY >> 4;
      int rightCol = cameraX + 176 >> 4;
      int bottomRow = cameraY + 208 - 64 >> 4;
      // When the camera reaches the right or bottom edge, rightCol equals the column count and
      // would index past the map, so it is pulled back by one. Example: 20 columns with cameraX
      // 144 give rightCol 20, so columns up to 19 are drawn.
      int lastCol = rightCol == mapColumns ? rightCol - 1 : rightCol;
      int lastRow = bottomRow == mapRows ? bottomRow - 1 : bottomRow;

      for(int r = firstRow; r <= lastRow; ++r) {
         for(int c = firstCol; c <= lastCol; ++c) {
            // Top byte minus one is the tile index; -1 means no first-layer tile in this cell.
            int index = (tileFlags[r][c] >> 24 & 255) - 1;
            if (index >= 0) {
               g.drawImage(mapImages[0][index][tileFrames[index]], c << 4, r << 4, 20);
            }
         }
      }

      // upper layers may overhang, so start two tiles earlier
      int startCol = firstCol - 2 > 0 ? firstCol - 2 : 0;
      int startRow = firstRow - 2 > 0 ? firstRow - 2 : 0;

      for(int r = startRow; r <= lastRow; ++r) {
         for(int c = startCol; c <= lastCol; ++c) {
            // Second byte, same minus-one rule; the loop starts two tiles earlier than the first
            // layer.
            int index = (tileFlags[r][c] >> 16 & 255) - 1;
            if (index >= 0) {
               g.drawImage(mapImages[1][index][secondLayerFrames[index]], c << 4, r << 4, 20);
            }
         }
      }

      for(int i = 0; i < secondLayerSprites.length; ++i) {
         // Culled with a 64-pixel margin on the left and top edges, so a sprite up to 64 pixels
         // wide or tall that starts off screen is still drawn.
         if (secondLayerSprites[i][0] + 64 >= cameraX && secondLayerSprites[i][0] <= cameraX + 176 && secondLayerSprites[i][1] <= cameraY + 208 && secondLayerSprites[i][1] + 64 >= cameraY) {
            g.drawImage(mapImages[1][secondLayerSprites[i][2]][secondLayerFrames[secondLayerSprites[i][2]]], secondLayerSprites[i][0], secondLayerSprites[i][1], 20);
         }
      }

      // Objects and the player are drawn between layer 2 and layer 3, so third-layer tiles and
      // sprites cover them.
      this.drawMapObjects(g);

      for(int r = startRow; r <= lastRow; ++r) {
         for(int c = startCol; c <= lastCol; ++c) {
            int index = (tileFlags[r][c] >> 8 & 255) - 1;
            if (index >= 0) {
               g.drawImage(mapImages[2][index][thirdLayerFrames[index]], c << 4, r << 4, 20);
            }
         }
      }

      for(int i = 0; i < thirdLayerSprites.length; ++i) {
         if (thirdLayerSprites[i][0] + 64 >= cameraX && thirdLayerSprites[i][0] <= cameraX + 176 && thirdLayerSprites[i][1] <= cameraY + 208 && thirdLayerSprites[i][1] + 64 >= cameraY) {
            g.drawImage(mapImages[2][thirdLayerSprites[i][2]][thirdLayerFrames[thirdLayerSprites[i][2]]], thirdLayerSprites[i][0], thirdLayerSprites[i][1], 20);
         }
      }

      // advance animated tiles every second frame
      if (animTick++ == 1) {
         if (animatedTileIndex != null) {
            for(int i = 0; i < animatedTileIndex.length; ++i) {
               // Cycles from 0 up to the tile's last frame and back to 0. A tile with 3 frames
               // shows 0, 1, 2, 0, changing on every second drawMap call.
               thirdLayerFrames[animatedTileIndex[i]] = thirdLayerFrames[animatedTileIndex[i]] < mapImages[2][animatedTileIndex[i]].length - 1 ? thirdLayerFrames[animatedTileIndex[i]] + 1 : 0;
            }
         }

         animTick = 0;
      }

      // Back to screen coordinates for the HUD and the overlays.
      g.translate(cameraX, cameraY - 16);
      this.drawStatusBar(g);
      // player.overlay picks the overlay: 1 dialogue, 2 in-game menu, 3 status, 4 equipment, 6
      // shop buy, 7 shop sell. 0 and other values draw none.
      switch(player.overlay) {
      case 1:
         if (dialogOpen) {
            this.drawDialog(g);
         }

         if (talking) {
            this.drawNpcWalk(g);
         }
         break;
      case 2:
         this.drawGameMenu(g);
         break;
      case 3:
         drawStatusMenu(g);
         break;
      case 4:
         drawEquipMenu(g);
         if (subMenuOpen) {
            drawOptionMenu(g, itemActions);
         }
         break;
      case 6:
         drawShopBuy(g);
         break;
      case 7:
         drawShopSell(g);
         break;
      default:
         break;
      }

   }

   /**
    * Draws mapObjects and the player. The player is drawn just before the first object whose
    * bottom edge (posY + HEIGHT) is at or below the player's (posY + hitHeight), or after all
    * objects if none is. So the layering is right only while mapObjects is ordered by bottom edge.
    * While talking, the object whose kind equals talkTarget is skipped, and talkTarget 1 hides the
    * player.
    */
   public final void drawMapObjects(Graphics g) {
      boolean playerDrawn = false;
      if (!talking) {
         for(int i = 0; i < mapObjects.size(); ++i) {
            Npc object = (Npc)mapObjects.elementAt(i);
            // the player is drawn before the first object that stands lower on screen
            if (!playerDrawn && player.posY + player.hitHeight <= object.posY + object.HEIGHT) {
               player.render(g, this);
               playerDrawn = true;
            }

            // Only objects that overlap the 176 by 208 area from the camera corner are drawn;
            // off-screen objects still count for the player's place in the order.
            if (object.posX + object.WIDTH >= cameraX && object.posX <= cameraX + 176 && object.posY + object.HEIGHT >= cameraY && object.posY <= cameraY + 208) {
               object.draw(g, object.alt);
            }

            object = null;
         }

         if (!playerDrawn) {
            player.render(g, this);
         }
         return;
      }

      for(int i = 0; i < mapObjects.size(); ++i) {
         Npc object = (Npc)mapObjects.elementAt(i);
         if (!playerDrawn && player.posY + player.hitHeight <= object.posY + object.HEIGHT) {
            if (talkTarget != 1) {
               player.render(g, this);
            }

            playerDrawn = true;
         }

         if (object.posX + object.WIDTH >= cameraX && object.posX <= cameraX + 176 && object.posY + object.HEIGHT >= cameraY && object.posY <= cameraY + 208 && talkTarget != object.kind) {
            object.draw(g, object.alt);
         }

         object = null;
      }

      if (!playerDrawn && talkTarget != 1) {
         player.render(g, this);
      }
   }

   /**
    * Picks a random enemy on stages 1, 5, 6, 7, 8 and 11; on other stages enemy is left as it is.
    * stepCounter is reset either way.
    */
   public final void maybeStartBattle() {
      // The parity of chance picks one of the two enemy kinds listed for the stage.
      int chance = Math.abs(random.nextInt());
      switch(stage) {
      case 1:
         switch(chance % 2) {
         case 0:
            enemy = new Enemy(2, false);
            break;
         case 1:
            enemy = new Enemy(4, false);
         }
         break;
      case 5:
         switch(chance % 2) {
         case 0:
            enemy = new Enemy(5, false);
            break;
         case 1:
            enemy = new Enemy(0, false);
         }
         break;
      case 6:
         switch(chance % 2) {
         case 0:
            enemy = new Enemy(3, false);
            break;
         case 1:
            enemy = new Enemy(4, false);
         }
         break;
      case 7:
         switch(chance % 2) {
         case 0:
            enemy = new Enemy(0, false);
            break;
         case 1:
            enemy = new Enemy(4, false);
         }
         break;
      case 8:
         switch(chance % 2) {
         case 0:
            enemy = new Enemy(1, false);
            break;
         case 1:
            enemy = new Enemy(0, false);
         }
         break;
      case 11:
         switch(chance % 2) {
         case 0:
            enemy = new Enemy(5, false);
            break;
         case 1:
            enemy = new Enemy(6, false);
         }
      }

      // Battle setup: battle music, the stage backdrop, player state 2 with speed 0, and the
      // player's turn first.
      if (enemy != null) {
         GameCanvas.playMusic(3);
         loadBattleBackground();
         player.state = 2;
         player.speed = 0;
         playerTurn = true;
      }

      stepCounter = 0;
   }

   /**
    * Loads the battle backdrop for the stage. Stages not listed keep the image already in
    * battleBackground, and load errors are ignored.
    */
   private final void loadBattleBackground() {
      try {
         switch(stage) {
         case 1:
         case 7:
            battleBackground = Image.createImage("/image/2.png");
            break;
         case 5:
         case 11:
            battleBackground = Image.createImage("/image/1.png");
            break;
         case 6:
         case 9:
            battleBackground = Image.createImage("/image/0.png");
            break;
         case 8:
            battleBackground = Image.createImage("/image/3.png");
            break;
         default:
            break;
         }
      } catch (IOException ex) {
         ;
      }

   }

   /**
    * Top strip with the stage name, and the bottom stat panel over statusIcons; the value
    * positions must line up with that image.
    */
   public final void drawStatusBar(Graphics g) {
      // Brown strip 20 pixels high with a white line at y 18, behind the stage name.
      g.setColor(71, 39, 16);
      g.fillRect(0, 0, 176, 20);
      g.setColor(16777215);
      g.drawLine(0, 18, 176, 18);
      // Anchor 17 is HCENTER | TOP, so the name is centred on x 88; anchor 20, used for most text
      // here, is TOP | LEFT.
      g.drawString(cityNames[stage], 88, 1, 17);
      g.drawImage(statusIcons, 0, 160, 20);
      // The values sit at fixed places over statusIcons, which starts at y 160: level and money on
      // the left, and current and maximum energy and mana at x 118 and 146.
      g.drawString(String.valueOf(player.level), 64, 166, 20);
      g.drawString(String.valueOf(player.energy), 118, 166, 20);
      g.drawString(String.valueOf(player.maxEnergy), 146, 166, 20);
      g.drawString(String.valueOf(player.mana), 118, 186, 20);
      g.drawString(String.valueOf(player.maxMana), 146, 186, 20);
      g.drawString(String.valueOf(player.money), 64, 186, 20);
   }

   /**
    * Draws str in white with a one-pixel black outline. Four black copies, shifted left, right, up
    * and down, go first, and the colour is left set to white.
    */
   public static void drawOutlinedText(Graphics g, String str, int x, int y, int anchor) {
      g.setColor(0);
      g.drawString(str, x - 1, y, anchor);
      g.drawString(str, x + 1, y, anchor);
      g.drawString(str, x, y - 1, anchor);
      g.drawString(str, x, y + 1, anchor);
      g.setColor(16777215);
      g.drawString(str, x, y, anchor);
   }

   /**
    * Draws the decimal digits of value with digitFont at (x, y), 8 pixels apart. Each digit clips
    * a 7 by 13 cell and shifts the font image so that glyph v falls inside it: v * 7 to the left,
    * computed as (v << 3) - v, and 13 up, so the glyphs are read from the image row that starts 13
    * pixels down. Example: 42 draws '4' with the image at x - 28 and '2' with the image at x + 8 -
    * 14. The clip is reset to the full 176 by 208 screen afterwards.
    */
   public static void drawNumber(Graphics g, int value, int x, int y) {
      // numberBuffer must be empty on entry; the delete at the end restores that for the next
      // call.
      numberBuffer.insert(0, value);
      int digit = numberBuffer.length();

      for(int i = 0; i < digit; ++i) {
         int v = numberBuffer.charAt(i) - 48;
         g.setClip(x + (i << 3), y, 7, 13);
         // glyphs are 7 pixels wide in the digit strip
         g.drawImage(digitFont, x + (i << 3) - ((v << 3) - v), y - 13, 20);
      }

      g.setClip(0, 0, 176, 208);
      numberBuffer.delete(0, digit);
   }

   /**
    * Draws a filled brown box from (x1, y1) to (x2, y2), taking its arguments in the order x1, x2,
    * y1, y2. It adds a light border inset by one pixel and a piece of cornerImage in each 7 by 7
    * corner. For the right and bottom corners the image is shifted 7 pixels left or up, so each
    * clip shows a different quadrant of it. The clip is reset to the full screen afterwards.
    */
   public static final void drawPanel(Graphics g, int x1, int x2, int y1, int y2) {
      g.setColor(73, 41, 16);
      g.fillRect(x1, y1, x2 - x1, y2 - y1);
      g.setColor(248, 248, 208);
      g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 3, y2 - y1 - 3);
      g.setClip(x1, y1, 7, 7);
      g.drawImage(cornerImage, x1, y1, 20);
      g.setClip(x2 - 7, y1, 7, 7);
      g.drawImage(cornerImage, x2 - 7 - 7, y1, 20);
      g.setClip(x1, y2 - 7, 7, 7);
      g.drawImage(cornerImage, x1, y2 - 7 - 7, 20);
      g.setClip(x2 - 7, y2 - 7, 7, 7);
      g.drawImage(cornerImage, x2 - 7 - 7, y2 - 7 - 7, 20);
      g.setClip(0, 0, 176, 208);
   }

   /**
    * Finds the first object, other than an exit (kind 0), whose box overlaps the player's and runs
    * the event set for its stage and kind: a dialogue, the shop, a quest step or a one-time potion
    * gift. It then returns. If no object overlaps, it opens the in-game menu and stops the music.
    */
   public final void checkMapEvents() {
      for(int i = 0; i < mapObjects.size(); ++i) {
         Npc object = (Npc)mapObjects.elementAt(i);
         // The overlap test is inclusive on every side, so boxes that only touch still count.
         if (object.kind != 0 && object.posX <= player.posX + player.hitWidth && object.posX + object.WIDTH >= player.posX && object.posY <= player.posY + player.hitHeight && object.posY + object.HEIGHT >= player.posY) {
            switch(stage) {
            case 0:
               switch(object.kind) {
               case 2:
                  // The dialogue opens and the quest moves on in the same call, so the quest has
                  // already changed when the player reads the line.
                  if (QuestLog.questStates[0] == 0) {
                     this.startDialog(2, 0, 0);
                     QuestLog.startQuest(0);
                  }
                  break;
               case 3:
                  if (QuestLog.questStates[0] == 1) {
                     if (((Npc)mapObjects.elementAt(0)).kind == 2) {
                        this.startDialog(3, 0, 29);
                     } else {
                        this.startDialog(3, 0, 15);
                        QuestLog.finishQuest(0);
                        QuestLog.startQuest(1);
                        // Skills are stored as Integer ids; handleBattleKey turns id n into attack
                        // type n + 1.
                        HeroPanel.skills.addElement(new Integer(0));
                     }
                  } else {
                     this.startDialog(3, 0, 29);
                  }
                  break;
               case 16:
                  this.startDialog(16, 0, 31);
                  break;
               case 17:
                  // Kind 17 gives items only once: Npc flag 0 is tested and then set, so later
                  // touches do nothing. Each stage below uses its own flag number, from 1 to 6.
                  if (Npc.isFlagSet(0) == 0) {
                     Npc.setFlag(0);
                     this.startDialog(17, 0, 32);
                     // A potion index appears in potionSlots at most once, and its count is kept
                     // in itemCounts[2]. An existing stack grows by 4; a new index is appended
                     // with count 4.
                     if (HeroPanel.potionSlots.contains(new Integer(0))) {
                        HeroPanel.itemCounts[2][0] += 4;
                     } else {
                        HeroPanel.potionSlots.addElement(new Integer(0));
                        HeroPanel.itemCounts[2][0] = 4;
                     }

                     if (HeroPanel.potionSlots.contains(new Integer(1))) {
                        HeroPanel.itemCounts[2][1] += 4;
                     } else {
                        HeroPanel.potionSlots.addElement(new Integer(1));
                        HeroPanel.itemCounts[2][1] = 4;
                     }
                  }
               }
               break;
            // Stage 1 has only the one-time gift under flag 1: two units of potion 3.
            case 1:
               switch(object.kind) {
               case 17:
                  if (Npc.isFlagSet(1) == 0) {
                     Npc.setFlag(1);
                     this.startDialog(17, 0, 0);
                     if (HeroPanel.potionSlots.contains(new Integer(3))) {
                        HeroPanel.itemCounts[2][3] += 2;
                     } else {
                        HeroPanel.potionSlots.addElement(new Integer(3));
                        HeroPanel.itemCounts[2][3] = 2;
                     }
                  }
               }
               break;
            case 2:
               switch(object.kind) {
               case 6:
                  switch(object.alt) {
                  case 0:
                     this.startDialog(6, 0, 0);
                     break;
                  case 1:
                     this.startDialog(6, 1, 2);
                     break;
                  case 2:
                     this.startDialog(6, 2, 4);
                     break;
                  case 3:
                     if (QuestLog.questStates[2] == 1) {
                        this.startDialog(6, 3, 7);
                        QuestLog.finishQuest(2);
                        QuestLog.startQuest(3);
                     }
                  }
               }
               break;
            case 3:
               switch(object.kind) {
               case 6:
                  this.startDialog(6, 0, 4);
                  break;
               case 9:
                  switch(object.alt) {
                  case 0:
                     // Shop keeper. dialogType 2 opens the trade choice in drawDialog, and
                     // speakerVariant picks the shop: 0 for items, 1 for weapons and armour.
                     // drawDialog splits dialogText at 8 characters.
                     player.overlay = 1;
                     player.dialogType = 2;
                     dialogText = "客官，需要帮忙啊？";
                     dialogFace = 9;
                     player.speaker = 9;
                     player.speakerVariant = 0;
                     choiceIndex = 0;
                     dialogStep = 1;
                     dialogOpen = true;
                     talking = false;
                     break;
                  case 1:
                     player.overlay = 1;
                     player.dialogType = 2;
                     dialogText = "客官，需要帮忙啊？";
                     dialogFace = 9;
                     player.speaker = 9;
                     player.speakerVariant = 1;
                     choiceIndex = 0;
                     dialogStep = 1;
                     dialogOpen = true;
                     talking = false;
                  }
                  break;
               case 15:
                  this.startDialog(15, 0, 2);
                  break;
               case 16:
                  this.startDialog(16, 0, 0);
               }
               break;
            case 5:
               switch(object.kind) {
               case 13:
                  // Touching kind 13 while quest 6 is at state 1 starts the dialogue for speaker
                  // 13; handleDialogKey starts the fight once its last line is dismissed.
                  if (QuestLog.questStates[6] == 1) {
                     this.startDialog(13, 0, 0);
                  }
                  break;
               case 17:
                  if (Npc.isFlagSet(2) == 0) {
                     Npc.setFlag(2);
                     this.startDialog(17, 0, 12);
                     if (HeroPanel.potionSlots.contains(new Integer(4))) {
                        HeroPanel.itemCounts[2][4] += 2;
                     } else {
                        HeroPanel.potionSlots.addElement(new Integer(4));
                        HeroPanel.itemCounts[2][4] = 2;
                     }
                  }
               }
               break;
            case 6:
               switch(object.kind) {
               case 3:
                  if (QuestLog.questStates[1] == 1) {
                     this.startDialog(3, 0, 30);
                  }

                  // The three quest checks are independent. If more than one matches, each later
                  // startDialog replaces the line opened before it.
                  if (QuestLog.questStates[2] == 1) {
                     this.startDialog(3, 0, 11);
                     // Places the drawNpcWalk figure 24 pixels right of and 16 pixels below the
                     // player's screen position. talking is set after startDialog because
                     // startDialog clears it.
                     this.npcScreenX = player.posX - cameraX + 24;
                     this.npcScreenY = player.posY - cameraY + 16;
                     this.talking = true;
                     this.walkState = 0;
                     QuestLog.finishQuest(2);
                     QuestLog.startQuest(3);
                  }

                  if (QuestLog.questStates[5] == 1) {
                     this.startDialog(3, 0, 33);
                     QuestLog.finishQuest(5);
                     QuestLog.startQuest(6);
                  }
                  break;
               case 14:
                  if (QuestLog.questStates[1] == 1) {
                     this.startDialog(14, 0, 0);
                  }
                  break;
               case 17:
                  if (Npc.isFlagSet(3) == 0) {
                     Npc.setFlag(3);
                     this.startDialog(17, 0, 32);
                     if (HeroPanel.potionSlots.contains(new Integer(2))) {
                        HeroPanel.itemCounts[2][2] += 2;
                     } else {
                        HeroPanel.potionSlots.addElement(new Integer(2));
                        HeroPanel.itemCounts[2][2] = 2;
                     }
                  }
               }
               break;
            case 7:
               switch(object.kind) {
               case 6:
                  switch(object.alt) {
                  case 0:
                     this.startDialog(6, 0, 0);
                     break;
                  case 1:
                     this.startDialog(6, 1, 1);
                  }
               }
               break;
            case 8:
               switch(object.kind) {
               // Kind 12 speaks only while quest 3 is at state 2, the state set by the stage 12
               // branch below; its last line starts the speaker 12 fight.
               case 12:
                  if (QuestLog.questStates[3] == 2) {
                     this.startDialog(12, 0, 0);
                  }
                  break;
               case 17:
                  if (Npc.isFlagSet(4) == 0) {
                     Npc.setFlag(4);
                     this.startDialog(17, 0, 3);
                     if (HeroPanel.potionSlots.contains(new Integer(3))) {
                        HeroPanel.itemCounts[2][3] += 2;
                     } else {
                        HeroPanel.potionSlots.addElement(new Integer(3));
                        HeroPanel.itemCounts[2][3] = 2;
                     }
                  }
               }
               break;
            case 9:
               switch(object.kind) {
               // Kind 10 speaks while quest 7 is at state 1, and its last line starts the speaker
               // 10 fight.
               case 10:
                  if (QuestLog.questStates[7] == 1) {
                     this.startDialog(10, 0, 0);
                  }
                  break;
               case 17:
                  if (Npc.isFlagSet(5) == 0) {
                     Npc.setFlag(5);
                     this.startDialog(17, 0, 23);
                     if (HeroPanel.potionSlots.contains(new Integer(5))) {
                        HeroPanel.itemCounts[2][5] += 2;
                     } else {
                        HeroPanel.potionSlots.addElement(new Integer(5));
                        HeroPanel.itemCounts[2][5] = 2;
                     }
                  }
               }
               break;
            case 10:
               switch(object.kind) {
               case 18:
                  if (QuestLog.questStates[9] == 1) {
                     // Changes the object's state and alt before the dialogue opens, then closes
                     // quest 9; speaker 18's last line can end the game once quest 9 reaches state
                     // 3.
                     object.state = 1;
                     object.alt = 0;
                     this.startDialog(18, 0, 0);
                     QuestLog.finishQuest(9);
                  }
               }
               break;
            case 11:
               switch(object.kind) {
               // Kind 11 speaks while quest 8 is at state 1, and its last line starts the speaker
               // 11 fight.
               case 11:
                  if (QuestLog.questStates[8] == 1) {
                     this.startDialog(11, 0, 0);
                  }
                  break;
               case 17:
                  if (Npc.isFlagSet(6) == 0) {
                     Npc.setFlag(6);
                     this.startDialog(17, 0, 6);
                     if (HeroPanel.potionSlots.contains(new Integer(3))) {
                        HeroPanel.itemCounts[2][3] += 2;
                     } else {
                        HeroPanel.potionSlots.addElement(new Integer(3));
                        HeroPanel.itemCounts[2][3] = 2;
                     }
                  }
               }
               break;
            case 12:
               switch(object.kind) {
               case 7:
                  if (QuestLog.questStates[3] == 1) {
                     // Moves quest 3 straight to state 2. That is the state in which stage 8 loads
                     // its quest character and the kind-12 dialogue there runs.
                     QuestLog.questStates[3] = 2;
                     this.startDialog(7, 0, 9);
                  }

                  // Both checks can pass on one touch; the second line then replaces the first.
                  if (QuestLog.questStates[4] == 1) {
                     this.startDialog(7, 0, 0);
                     QuestLog.finishQuest(4);
                     QuestLog.startQuest(5);
                  }
               }
            }

            // Only the first overlapping object is handled per call, and the menu branch below is
            // skipped.
            object = null;
            return;
         }

         object = null;
      }

      // nothing to talk to: open the in-game menu
      player.overlay = 2;
      // Music stops while the menu is open. handleGameMenuKey restarts it through
      // updateMusicForStage when the menu closes.
      GameCanvas.bgmPlayer.close();
      GameCanvas.bgmPlayer = null;
      System.gc();
   }

   /**
    * Opens dialogue line index of mapLines. speaker is stored in player.speaker and picks the
    * action run when the last line is dismissed. variant goes to player.speakerVariant.
    */
   private final void startDialog(int speaker, int variant, int index) {
      // each dialogue line starts with: type (1 digit), next line (3 digits), portrait (2 digits)
      player.overlay = 1;
      dialogText = mapLines[index];
      player.dialogType = Integer.parseInt(mapLines[index].substring(0, 1)) - 1;
      dialogIndex = Integer.parseInt(mapLines[index].substring(1, 4)) - 1;
      dialogFace = Integer.parseInt(mapLines[index].substring(4, 6));
      player.speaker = speaker;
      player.speakerVariant = variant;
      choiceIndex = 0;
      dialogStep = 1;
      dialogOpen = true;
      // talking is cleared and talkTarget reset to -1 here, so a caller that wants the scripted
      // figure sets talking after this call.
      talking = false;
      animFrame = 0;
      talkTarget = -1;
   }

   /**
    * Draws the in-game menu in a panel 74 pixels wide. Each entry of GameCanvas.IN_GAME_MENU_ITEMS
    * is centred on x 37, 20 pixels apart from y 16, and the selected entry is drawn again in
    * yellow. Entry 5 gets an on or off suffix from GameCanvas.musicEnabled.
    */
   public final void drawGameMenu(Graphics g) {
      drawPanel(g, 0, 74, 0, 160);
      g.setColor(16777215);

      for(int i = 0; i < GameCanvas.IN_GAME_MENU_ITEMS.length; ++i) {
         if (i != 5) {
            // (i << 4) + (i << 2) is 20i, so entry 3 sits at y 76.
            g.drawString(GameCanvas.IN_GAME_MENU_ITEMS[i], 37, 16 + (i << 4) + (i << 2), 17);
         } else if (GameCanvas.musicEnabled) {
            g.drawString(GameCanvas.IN_GAME_MENU_ITEMS[i] + " 开", 37, 16 + (i << 4) + (i << 2), 17);
         } else {
            g.drawString(GameCanvas.IN_GAME_MENU_ITEMS[i] + " 关", 37, 16 + (i << 4) + (i << 2), 17);
         }
      }

      g.setColor(16776960);
      if (GameCanvas.selectedIndex != 5) {
         g.drawString(GameCanvas.IN_GAME_MENU_ITEMS[GameCanvas.selectedIndex], 37, 16 + (GameCanvas.selectedIndex << 4) + (GameCanvas.selectedIndex << 2), 17);
      } else if (GameCanvas.musicEnabled) {
         g.drawString(GameCanvas.IN_GAME_MENU_ITEMS[GameCanvas.selectedIndex] + " 开", 37, 16 + (GameCanvas.selectedIndex << 4) + (GameCanvas.selectedIndex << 2), 17);
      } else {
         g.drawString(GameCanvas.IN_GAME_MENU_ITEMS[GameCanvas.selectedIndex] + " 关", 37, 16 + (GameCanvas.selectedIndex << 4) + (GameCanvas.selectedIndex << 2), 17);
      }

   }

   /**
    * Handles in-game menu keys. -7 closes the menu; -6, -5 and 53 run the selected entry; -2 or 56
    * and -1 or 50 move the selection down and up with wrap-around. The entries are: 0 close, 1
    * status, 2 inventory, 3 save to the store "game", 4 background state, 5 toggle music, 6 quit
    * to the main menu.
    */
   public final void handleGameMenuKey(int keyCode) {
      switch(keyCode) {
      case -7:
         player.overlay = 0;
         GameCanvas.selectedIndex = 0;
         updateMusicForStage();
         break;
      case -6:
      case -5:
      case 53:
         switch(GameCanvas.selectedIndex) {
         case 0:
            player.overlay = 0;
            updateMusicForStage();
            break;
         case 1:
            player.overlay = 3;
            break;
         case 2:
            player.overlay = 4;
            break;
         case 3:
            // saveGame chooses between replacing record 1 and creating the store, so saving twice
            // overwrites the first save.
            this.saveGame("game");
            GameCanvas.showMessage("保存成功！", 104, 8);
            break;
         case 4:
            // The current state is kept so that the background state can return to it.
            GameCanvas.previousState = GameCanvas.state;
            GameCanvas.state = GameCanvas.STATE_BACKGROUND;
            break;
         case 5:
            GameCanvas.musicEnabled = !GameCanvas.musicEnabled;
            break;
         case 6:
            // Quitting clears all stage images, map data, quests, skills, bag lists and counts and
            // sets reloadImages, so the next game starts at stage 0 with a full reload.
            GameCanvas.state = GameCanvas.STATE_MAIN_MENU;

            for(int i = 0; i < mapImages.length; ++i) {
               mapImages[i] = null;
            }

            System.gc();
            tileFrames = null;
            secondLayerFrames = null;
            thirdLayerFrames = null;
            npcFrameIndex = null;
            trapFrameIndex = null;
            animatedTileIndex = null;
            mapLines = null;
            mapObjects.removeAllElements();
            reloadImages = true;
            System.gc();
            player.overlay = 0;
            stage = 0;
            QuestLog.clearQuests();
            HeroPanel.skills.removeAllElements();
            HeroPanel.weaponSlots.removeAllElements();
            HeroPanel.armorSlots.removeAllElements();
            HeroPanel.potionSlots.removeAllElements();

            for(int i2 = 0; i2 < HeroPanel.itemCounts.length; ++i2) {
               for(int i = 0; i < HeroPanel.itemCounts[i2].length; ++i) {
                  HeroPanel.itemCounts[i2][i] = 0;
               }
            }

            try {
               GameCanvas.selectedIndex = 0;
               GameCanvas.splashImage = Image.createImage("/image/logo.png");
            } catch (IOException ex) {
               ;
            }
            break;
         default:
            break;
         }
         break;
      case -2:
      case 56:
         // Wraps around: moving down from the last entry goes to entry 0.
         GameCanvas.selectedIndex = GameCanvas.selectedIndex < GameCanvas.IN_GAME_MENU_ITEMS.length - 1 ? ++GameCanvas.selectedIndex : 0;
         break;
      case -1:
      case 50:
         GameCanvas.selectedIndex = GameCanvas.selectedIndex > 0 ? --GameCanvas.selectedIndex : GameCanvas.IN_GAME_MENU_ITEMS.length - 1;
         break;
      default:
         break;
      }

   }

   /**
    * Draws the dialogue box in the bottom 48 pixels. Type 0 shows portrait dialogFace and the text
    * after the six-character header: characters 6 to 13 on the first row and the rest on the
    * second, so a 20-character line puts characters 14 to 19 below. Type 2 shows the shop
    * greeting, split at 8 characters, and the three trade choices in a side panel with choiceIndex
    * in yellow. While dialogStep is below 1, only the empty panel is drawn and dialogStep is
    * advanced.
    */
   public final void drawDialog(Graphics g) {
      if (dialogStep < 1) {
         drawPanel(g, 0, 176, 160, 208);
         ++dialogStep;
      } else {
         drawPanel(g, 0, 176, 160, 208);
         switch(player.dialogType) {
         case 0:
            Npc.drawIcon(g, dialogFace);
            g.setColor(16777215);
            if (dialogText.length() > 14) {
               g.drawString(dialogText.substring(6, 14), 45, 166, 20);
               g.drawString(dialogText.substring(14, dialogText.length()), 45, 186, 20);
            } else {
               g.drawString(dialogText.substring(6, dialogText.length()), 45, 166, 20);
            }
            break;
         case 2:
            drawPanel(g, 120, 176, 100, 160);
            Npc.drawIcon(g, 9);
            g.setColor(16777215);
            g.drawString(dialogText.substring(0, 8), 45, 166, 20);
            g.drawString(dialogText.substring(8, dialogText.length()), 45, 186, 20);

            for(int i = 0; i < tradeOptions.length; ++i) {
               // Choices are 18 pixels apart from y 108.
               g.drawString(tradeOptions[i], 130, 108 + (i << 4) + (i << 1), 20);
            }

            g.setColor(16776960);
            g.drawString(tradeOptions[choiceIndex], 130, 108 + (choiceIndex << 4) + (choiceIndex << 1), 20);
            break;
         default:
            break;
         }

      }
   }

   /**
    * Only -6 advances plain dialogue. When dialogIndex is 0, the action for player.speaker runs
    * and the overlay closes.
    */
   public final void handleDialogKey(int keyCode) {
      if (dialogStep >= 1) {
         switch(player.dialogType) {
         case 0:
            // Plain dialogue advances only while dialogOpen is set.
            if (dialogOpen) {
               switch(keyCode) {
               case -6:
                  if (dialogIndex == 0) {
                     // last line of the conversation: run the speaker's action
                     switch(player.speaker) {
                     case 4:
                        GameCanvas.showMessage("学会了风雷斩", 104, 8);
                        HeroPanel.skills.addElement(new Integer(3));
                        break;
                     case 7:
                        if (QuestLog.questStates[5] == 1) {
                           GameCanvas.showMessage("得一千块钱，加封小英雄。", 88, 8);
                           player.money += 1000;
                        }
                        break;
                     case 10:
                        // Speakers 10 to 14 start scripted fights against enemy kinds 10, 11, 8, 9
                        // and 7.
                        enemy = new Enemy(10, false);
                        GameCanvas.playMusic(3);
                        loadBattleBackground();
                        player.state = 2;
                        player.speed = 0;
                        playerTurn = true;
                        break;
                     case 11:
                        enemy = new Enemy(11, false);
                        GameCanvas.playMusic(3);
                        loadBattleBackground();
                        player.state = 2;
                        player.speed = 0;
                        playerTurn = true;
                        break;
                     case 12:
                        enemy = new Enemy(8, false);
                        GameCanvas.playMusic(3);
                        loadBattleBackground();
                        player.state = 2;
                        player.speed = 0;
                        playerTurn = true;
                        break;
                     case 13:
                        enemy = new Enemy(9, false);
                        GameCanvas.playMusic(3);
                        loadBattleBackground();
                        player.state = 2;
                        player.speed = 0;
                        playerTurn = true;
                        break;
                     case 14:
                        enemy = new Enemy(7, false);
                        GameCanvas.playMusic(3);
                        loadBattleBackground();
                        player.state = 2;
                        player.speed = 0;
                        playerTurn = true;
                        break;
                     case 18:
                        // Speaker 18 ends the game once quest 9 has reached state 3. Map images,
                        // map data, quests and the player are reset, reloadImages is set, the
                        // music stops, and the canvas moves to the credits state.
                        if (QuestLog.questStates[9] == 3) {
                           talking = false;
                           dialogOpen = false;

                           for(int j = 0; j < mapImages.length; ++j) {
                              mapImages[j] = null;
                           }

                           tileFrames = null;
                           secondLayerFrames = null;
                           thirdLayerFrames = null;
                           System.gc();
                           focusObject = null;
                           npcFrameIndex = null;
                           trapFrameIndex = null;
                           animatedTileIndex = null;
                           mapLines = null;
                           mapObjects.removeAllElements();
                           QuestLog.clearQuests();
                           player.reset();
                           System.gc();
                           stage = 0;
                           reloadImages = true;

                           try {
                              GameCanvas.bgmPlayer.stop();
                              GameCanvas.bgmPlayer.close();
                           } catch (Exception ex) {
                              ;
                           }

                           GameCanvas.state = GameCanvas.STATE_CREDITS;
                        }
                        break;
                     default:
                        break;
                     }

                     // The overlay closes after the speaker's action, so a battle started above
                     // begins with no dialogue on screen.
                     dialogText = null;
                     player.overlay = 0;
                  } else {
                     // Order matters: the type and portrait are read from the current dialogIndex
                     // line before dialogIndex is replaced by that line's next-line field.
                     dialogText = mapLines[dialogIndex];
                     player.dialogType = Integer.parseInt(mapLines[dialogIndex].substring(0, 1)) - 1;
                     dialogFace = Integer.parseInt(mapLines[dialogIndex].substring(4, 6));
                     dialogIndex = Integer.parseInt(mapLines[dialogIndex].substring(1, 4)) - 1;
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         case 2:
            switch(keyCode) {
            // -7 leaves the shop greeting and clears every cursor field.
            case -7:
               player.overlay = 0;
               choiceIndex = 0;
               tabIndex = 0;
               scrollOffset = 0;
               cursorIndex = 0;
               subCursorIndex = 0;
               dialogText = null;
               break;
            case -6:
            case -5:
            case 53:
               switch(choiceIndex) {
               case 0:
                  player.overlay = 6;
                  break;
               case 1:
                  player.overlay = 7;
                  break;
               case 2:
                  player.overlay = 0;
                  choiceIndex = 0;
               }

               // Cursor fields are reset whatever the choice, so the buy and sell lists open at
               // the top.
               tabIndex = 0;
               scrollOffset = 0;
               cursorIndex = 0;
               subCursorIndex = 0;
               dialogText = null;
               break;
            case -2:
            case 56:
               // Three choices: moving down wraps from 2 to 0 and moving up wraps from 0 to 2.
               choiceIndex = choiceIndex < 2 ? ++choiceIndex : 0;
               break;
            case -1:
            case 50:
               choiceIndex = choiceIndex > 0 ? --choiceIndex : 2;
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Draws the scripted figure at (npcScreenX, npcScreenY). Each call advances animFrame, so
    * drawNpcFrame shows frames 0 to 2 once each and draws nothing on later calls. With walkState
    * 0, Npc.npcImages[6] is also drawn at the same place.
    */
   public final void drawNpcWalk(Graphics g) {
      switch(walkState) {
      case 0:
         this.drawNpcFrame(g, animFrame++);
         g.drawImage(Npc.npcImages[6], npcScreenX, npcScreenY, 20);
         break;
      case 1:
         this.drawNpcFrame(g, animFrame++);
      }

   }

   /**
    * Shows one band of portraitImage through a clip: frame 0 shows rows 0 to 30; frame 1 shows
    * rows 31 to 49, moved 2 right and 3 down; frame 2 shows rows 50 to 67, moved 2 right and 6 up.
    * The image is drawn raised by the band's first row, so only that band falls inside the clip.
    */
   private final void drawNpcFrame(Graphics g, int frame) {
      switch(frame) {
      case 0:
         g.setClip(npcScreenX, npcScreenY, 24, 31);
         g.drawImage(portraitImage, npcScreenX, npcScreenY, 20);
         break;
      case 1:
         g.setClip(npcScreenX + 2, npcScreenY + 3, 24, 19);
         g.drawImage(portraitImage, npcScreenX + 2, npcScreenY + 3 - 31, 20);
         break;
      case 2:
         g.setClip(npcScreenX + 2, npcScreenY - 6, 24, 18);
         g.drawImage(portraitImage, npcScreenX + 2, npcScreenY - 6 - 50, 20);
         break;
      default:
         break;
      }

   }

   /**
    * Draws the inventory overlay: a tab strip with the three category names 55 pixels apart from x
    * 25, computed as (i << 6) - (i << 3) - i, the cursor in front of the current tab, and the list
    * for tabIndex through drawItemList. Example: tab 2 has its label at x 135 and the cursor at x
    * 116.
    */
   public final void drawEquipMenu(Graphics g) {
      drawPanel(g, 0, 176, 0, 30);
      drawPanel(g, 0, 176, 30, 139);
      drawPanel(g, 0, 176, 139, 208);
      g.setColor(16777215);

      for(int i = 0; i < categoryNames.length; ++i) {
         g.drawString(categoryNames[i], 25 + (i << 6) - (i << 3) - i, 9, 20);
      }

      g.drawImage(cursorImage, 6 + (tabIndex << 6) - (tabIndex << 3) - tabIndex, 8, 20);
      g.setColor(16776960);
      g.drawString(categoryNames[tabIndex], 25 + (tabIndex << 6) - (tabIndex << 3) - tabIndex, 9, 20);
      drawItemList(g, tabIndex);
   }

   /**
    * Lists the bag for category 0 (weapons), 1 (armour) or 2 (potions): the name at x 10 and the
    * count at x 120, rows 20 pixels apart from y 38, then the selected row in yellow with its
    * stats in the lower panel. More than five entries show the window from scrollOffset to
    * scrollOffset + 4 with cursorIndex selected; five or fewer are all shown. An empty bag shows a
    * placeholder.
    */
   public final void drawItemList(Graphics g, int category) {
      Vector items = null;
      switch(category) {
      case 0:
         items = HeroPanel.weaponSlots;
         break;
      case 1:
         items = HeroPanel.armorSlots;
         break;
      case 2:
         items = HeroPanel.potionSlots;
      }

      g.setColor(16777215);
      int size = items.size();
      if (size > 5) {
         // Needs scrollOffset + 5 to be at most size; the key handlers cap scrollOffset at size -
         // 5.
         for(int i = this.scrollOffset; i < this.scrollOffset + 5; ++i) {
            int index = ((Integer)items.elementAt(i)).intValue();
            int row = i - this.scrollOffset;
            g.drawString(HeroPanel.itemNames[category][index], 10, 38 + (row << 4) + (row << 2), 20);
            g.drawString(String.valueOf(HeroPanel.itemCounts[category][index]), 120, 38 + (row << 4) + (row << 2), 20);
         }

         int selected = ((Integer)items.elementAt(this.cursorIndex)).intValue();
         // The cursor's screen row is cursorIndex - scrollOffset.
         g.drawImage(cursorImage, 70, 38 + (this.cursorIndex - this.scrollOffset << 4) + (this.cursorIndex - this.scrollOffset << 2), 20);
         g.setColor(16776960);
         g.drawString(HeroPanel.itemNames[category][selected], 10, 38 + (this.cursorIndex - this.scrollOffset << 4) + (this.cursorIndex - this.scrollOffset << 2), 20);
         switch(category) {
         case 0:
            drawWeaponStats(g, selected);
            break;
         case 1:
            drawArmorStats(g, selected);
            break;
         case 2:
            drawPotionStats(g, selected);
         }
      } else if (size > 0) {
         for(int i = 0; i < size; ++i) {
            int index = ((Integer)items.elementAt(i)).intValue();
            g.drawString(HeroPanel.itemNames[category][index], 10, 38 + (i << 4) + (i << 2), 20);
            g.drawString(String.valueOf(HeroPanel.itemCounts[category][index]), 120, 38 + (i << 4) + (i << 2), 20);
         }

         // with five or fewer entries the scroll offset doubles as the selection
         int selected = ((Integer)items.elementAt(this.scrollOffset)).intValue();
         g.drawImage(cursorImage, 70, 38 + (this.scrollOffset << 4) + (this.scrollOffset << 2), 20);
         g.setColor(16776960);
         g.drawString(HeroPanel.itemNames[category][selected], 10, 38 + (this.scrollOffset << 4) + (this.scrollOffset << 2), 20);
         switch(category) {
         case 0:
            drawWeaponStats(g, selected);
            break;
         case 1:
            drawArmorStats(g, selected);
            break;
         case 2:
            drawPotionStats(g, selected);
         }
      } else {
         switch(category) {
         case 0:
            g.drawString("暂无武器", 88, 38, 17);
            break;
         case 1:
            g.drawString("暂无防具", 88, 38, 17);
            break;
         case 2:
            g.drawString("暂无道具", 88, 38, 17);
         }
      }

   }

   /**
    * index is the weapon's item index, and itemStats[0][i] is {required level, attack,
    * price}. Selling pays half, rounded down, so 75 gives 37.
    */
   private final void drawWeaponStats(Graphics g, int index) {
      g.setColor(16777215);
      g.drawString("攻击力", 10, 148, 20);
      g.drawString(String.valueOf(HeroPanel.itemStats[0][index][1]), 100, 148, 20);
      g.drawString("所需等级", 10, 166, 20);
      g.drawString(String.valueOf(HeroPanel.itemStats[0][index][0]), 100, 166, 20);
      if (player.overlay == 6) {
         g.drawString("买入价格", 10, 184, 20);
         g.drawString(String.valueOf(HeroPanel.itemStats[0][index][2]), 100, 184, 20);
      } else {
         g.drawString("出售价格", 10, 184, 20);
         g.drawString(String.valueOf(HeroPanel.itemStats[0][index][2] >> 1), 100, 184, 20);
      }

   }

   /**
    * itemStats[1][i] is {required level, defence, price}.
    */
   private final void drawArmorStats(Graphics g, int index) {
      g.setColor(16777215);
      g.drawString("防御力", 10, 148, 20);
      g.drawString(String.valueOf(HeroPanel.itemStats[1][index][1]), 100, 148, 20);
      g.drawString("所需等级", 10, 166, 20);
      g.drawString(String.valueOf(HeroPanel.itemStats[1][index][0]), 100, 166, 20);
      if (player.overlay == 6) {
         g.drawString("买入价格", 10, 184, 20);
         g.drawString(String.valueOf(HeroPanel.itemStats[1][index][2]), 100, 184, 20);
      } else {
         g.drawString("出售价格", 10, 184, 20);
         g.drawString(String.valueOf(HeroPanel.itemStats[1][index][2] >> 1), 100, 184, 20);
      }

   }

   /**
    * itemStats[2][i] is {effect, amount, price}. Effect 0 restores energy, 1 restores mana,
    * and 2 has only a label here.
    */
   private final void drawPotionStats(Graphics g, int index) {
      g.setColor(16777215);
      switch(HeroPanel.itemStats[2][index][0]) {
      case 0:
         g.drawString("加血", 10, 148, 20);
         g.drawString(String.valueOf(HeroPanel.itemStats[2][index][1]), 100, 148, 20);
         break;
      case 1:
         g.drawString("加气", 10, 148, 20);
         g.drawString(String.valueOf(HeroPanel.itemStats[2][index][1]), 100, 148, 20);
         break;
      case 2:
         g.drawString("解除中毒状态", 10, 148, 20);
      }

      if (player.overlay == 6) {
         g.drawString("买入价格", 10, 166, 20);
         g.drawString(String.valueOf(HeroPanel.itemStats[2][index][2]), 100, 166, 20);
      } else {
         g.drawString("出售价格", 10, 166, 20);
         g.drawString(String.valueOf(HeroPanel.itemStats[2][index][2] >> 1), 100, 166, 20);
      }

   }

   /**
    * Draws the two-option pop-up in a small centred panel. It uses row tabIndex of options, with
    * entries 18 pixels apart from y 86 and subCursorIndex highlighted.
    */
   private final void drawOptionMenu(Graphics g, String[][] options) {
      drawPanel(g, 64, 112, 78, 124);
      g.setColor(16777215);

      for(int i = 0; i < options[tabIndex].length; ++i) {
         g.drawString(options[tabIndex][i], 76, 86 + (i << 4) + (i << 1), 20);
      }

      g.setColor(16776960);
      g.drawString(options[tabIndex][subCursorIndex], 76, 86 + (subCursorIndex << 4) + (subCursorIndex << 1), 20);
   }

   /**
    * Handles inventory keys. With the pop-up closed: -7 returns to the in-game menu, -6, -5 and 53
    * open the pop-up if the current tab has items, -4 or 54 and -3 or 52 change tab with
    * wrap-around and reset the list, and -2 or 56 and -1 or 50 move through the list. With the
    * pop-up open, option 0 equips, wears or uses the selected item and option 1 discards the whole
    * stack.
    */
   public final void handleEquipKey(int keyCode) {
      if (!subMenuOpen) {
         int itemCount = 0;
         switch(keyCode) {
         case -7:
            player.overlay = 2;
            tabIndex = 0;
            scrollOffset = 0;
            cursorIndex = 0;
            subCursorIndex = 0;
            break;
         case -6:
         case -5:
         case 53:
            switch(tabIndex) {
            case 0:
               if (HeroPanel.weaponSlots.size() > 0) {
                  subMenuOpen = true;
               }
               break;
            case 1:
               if (HeroPanel.armorSlots.size() > 0) {
                  subMenuOpen = true;
               }
               break;
            case 2:
               if (HeroPanel.potionSlots.size() > 0) {
                  subMenuOpen = true;
               }
            }
            break;
         case -4:
         case 54:
            tabIndex = tabIndex < 2 ? ++tabIndex : 0;
            scrollOffset = 0;
            cursorIndex = 0;
            break;
         case -3:
         case 52:
            tabIndex = tabIndex > 0 ? --tabIndex : 2;
            scrollOffset = 0;
            cursorIndex = 0;
            break;
         case -2:
         case 56:
            switch(tabIndex) {
            case 0:
               itemCount = HeroPanel.weaponSlots.size();
               break;
            case 1:
               itemCount = HeroPanel.armorSlots.size();
               break;
            case 2:
               itemCount = HeroPanel.potionSlots.size();
            }

            // Down moves scrollOffset and cursorIndex together, each capped. Example with 8 items:
            // after three presses both are 3, so the window shows items 3 to 7 with the cursor on
            // its top row; later presses keep scrollOffset at 3 and move the cursor on to item 7.
            if (itemCount > 5) {
               this.scrollOffset = this.scrollOffset < itemCount - 5 ? ++this.scrollOffset : itemCount - 5;
               cursorIndex = cursorIndex < itemCount - 1 ? ++cursorIndex : itemCount - 1;
            } else if (itemCount > 0) {
               // With five or fewer items both fields stay equal, which matches drawItemList using
               // scrollOffset as the selection in that case.
               this.scrollOffset = this.scrollOffset < itemCount - 1 ? ++this.scrollOffset : itemCount - 1;
               cursorIndex = cursorIndex < itemCount - 1 ? ++cursorIndex : itemCount - 1;
            }
            break;
         case -1:
         case 50:
            switch(tabIndex) {
            case 0:
               itemCount = HeroPanel.weaponSlots.size();
               break;
            case 1:
               itemCount = HeroPanel.armorSlots.size();
               break;
            case 2:
               itemCount = HeroPanel.potionSlots.size();
            }

            if (itemCount > 0) {
               // Up lowers both fields by one, so with more than five items the cursor keeps its
               // screen row until scrollOffset reaches 0.
               this.scrollOffset = this.scrollOffset > 0 ? --this.scrollOffset : 0;
               cursorIndex = cursorIndex > 0 ? --cursorIndex : 0;
            }
            break;
         default:
            break;
         }
      } else {
         switch(keyCode) {
         case -7:
            subCursorIndex = 0;
            subMenuOpen = false;
            break;
         case -6:
         case -5:
         case 53:
            switch(subCursorIndex) {
            case 0:
               switch(tabIndex) {
               case 0: {
                  int itemIndex = ((Integer)HeroPanel.weaponSlots.elementAt(cursorIndex)).intValue();
                  // Equipping needs player.level to be at least the weapon's required level,
                  // itemStats[0][i][0].
                  if (player.level >= HeroPanel.itemStats[0][itemIndex][0]) {
                     // the weapon currently held goes back into the bag
                     if (HeroPanel.weaponSlots.contains(new Integer(player.weaponIndex))) {
                        HeroPanel.itemCounts[0][player.weaponIndex] += 1;
                     } else {
                        HeroPanel.weaponSlots.addElement(new Integer(player.weaponIndex));
                        HeroPanel.itemCounts[0][player.weaponIndex] = 1;
                     }

                     // Example: holding weapon 2 and equipping weapon 4 with count 1 puts one
                     // weapon 2 into the bag and removes the weapon 4 entry, leaving its count at
                     // 0.
                     player.weaponIndex = itemIndex;
                     if (HeroPanel.itemCounts[0][itemIndex] > 1) {
                        HeroPanel.itemCounts[0][itemIndex] -= 1;
                     } else {
                        HeroPanel.itemCounts[0][itemIndex] = 0;
                        HeroPanel.weaponSlots.removeElement(new Integer(itemIndex));
                     }

                     GameCanvas.showMessage("你装备了" + HeroPanel.itemNames[0][itemIndex], 104, 10);
                     // The list may have changed length or order, so the selection goes back to
                     // the top.
                     cursorIndex = 0;
                     scrollOffset = 0;
                  } else {
                     GameCanvas.showMessage("你的等级不够", 104, 10);
                  }
                  break;
               }
               case 1: {
                  int itemIndex = ((Integer)HeroPanel.armorSlots.elementAt(cursorIndex)).intValue();
                  if (player.level >= HeroPanel.itemStats[1][itemIndex][0]) {
                     if (HeroPanel.armorSlots.contains(new Integer(player.armorIndex))) {
                        HeroPanel.itemCounts[1][player.armorIndex] += 1;
                     } else {
                        HeroPanel.armorSlots.addElement(new Integer(player.armorIndex));
                        HeroPanel.itemCounts[1][player.armorIndex] = 1;
                     }

                     player.armorIndex = itemIndex;
                     if (HeroPanel.itemCounts[1][itemIndex] > 1) {
                        HeroPanel.itemCounts[1][itemIndex] -= 1;
                     } else {
                        HeroPanel.itemCounts[1][itemIndex] = 0;
                        HeroPanel.armorSlots.removeElement(new Integer(itemIndex));
                     }

                     GameCanvas.showMessage("你穿上了" + HeroPanel.itemNames[1][itemIndex], 104, 10);
                     cursorIndex = 0;
                     scrollOffset = 0;
                  } else {
                     GameCanvas.showMessage("你的等级不够", 104, 10);
                  }
                  break;
               }
               case 2: {
                  int itemIndex = ((Integer)HeroPanel.potionSlots.elementAt(cursorIndex)).intValue();
                  // One unit is used. When the stack runs out, the entry is removed and the pop-up
                  // closes if the bag is then empty.
                  HeroPanel.itemCounts[2][itemIndex] -= 1;
                  if (HeroPanel.itemCounts[2][itemIndex] == 0) {
                     HeroPanel.potionSlots.removeElement(new Integer(itemIndex));
                     scrollOffset = 0;
                     cursorIndex = 0;
                     if (HeroPanel.potionSlots.size() == 0) {
                        subMenuOpen = false;
                     }
                  }

                  // Effect 0 adds the amount to energy and effect 1 adds it to mana, each capped
                  // at its maximum; other effects change nothing outside battle.
                  switch(HeroPanel.itemStats[2][itemIndex][0]) {
                  case 0:
                     player.energy += HeroPanel.itemStats[2][itemIndex][1];
                     if (player.energy > player.maxEnergy) {
                        player.energy = player.maxEnergy;
                     }
                     break;
                  case 1:
                     player.mana += HeroPanel.itemStats[2][itemIndex][1];
                     // mana is capped at maxMana, as energy is capped at maxEnergy.
                     if (player.mana > player.maxMana) {
                        player.mana = player.maxMana;
                     }
                     break;
                  default:
                     break;
                  }

                  GameCanvas.showMessage("你吃下了" + HeroPanel.itemNames[2][itemIndex], 104, 10);
               }
               }
               break;
            case 1: {
               int category = 0;
               Vector itemList = null;
               switch(tabIndex) {
               case 0:
                  category = 0;
                  itemList = HeroPanel.weaponSlots;
                  break;
               case 1:
                  category = 1;
                  itemList = HeroPanel.armorSlots;
                  break;
               case 2:
                  category = 2;
                  itemList = HeroPanel.potionSlots;
               }

               int itemIndex = ((Integer)itemList.elementAt(cursorIndex)).intValue();
               // Discarding drops the whole stack, not a single unit.
               HeroPanel.itemCounts[category][itemIndex] = 0;
               itemList.removeElement(new Integer(itemIndex));
               scrollOffset = 0;
               cursorIndex = 0;
               if (itemList.size() == 0) {
                  subMenuOpen = false;
                  subCursorIndex = 0;
               }

               GameCanvas.showMessage("你丢弃了" + HeroPanel.itemNames[category][itemIndex], 104, 10);
            }
            }
            break;
         case -2:
         case 56:
            // With two options, both keys switch between 0 and 1.
            subCursorIndex = subCursorIndex < 1 ? 1 : 0;
            break;
         case -1:
         case 50:
            subCursorIndex = subCursorIndex > 0 ? 0 : 1;
            break;
         default:
            break;
         }
      }

   }

   /**
    * Draws the status overlay with three tabs laid out like the inventory tabs. Tab 0 shows name
    * and level, then stat rows 0 to 8, of which six fit, clipped to y 88 to 195 and starting at
    * scrollOffset. Tab 1 lists skills with their mana costs and tab 2 the active quests, each with
    * the selected entry's description lines from y 148.
    */
   public final void drawStatusMenu(Graphics g) {
      drawPanel(g, 0, 176, 0, 30);
      if (tabIndex == 0) {
         drawPanel(g, 0, 176, 30, 208);
      } else {
         drawPanel(g, 0, 176, 30, 139);
         drawPanel(g, 0, 176, 139, 208);
      }

      g.setColor(16777215);

      for(int v = 0; v < statusTabs.length; ++v) {
         g.drawString(statusTabs[v], 25 + (v << 6) - (v << 3) - v, 9, 20);
      }

      g.drawImage(cursorImage, 6 + (tabIndex << 6) - (tabIndex << 3) - tabIndex, 8, 20);
      g.setColor(16776960);
      g.drawString(statusTabs[tabIndex], 25 + (tabIndex << 6) - (tabIndex << 3) - tabIndex, 9, 20);
      g.setColor(16777215);
      switch(tabIndex) {
      case 0:
         g.drawString("姓名: 玄天", 67, 40, 20);
         g.drawString("等级: " + player.level, 67, 58, 20);
         g.setClip(0, 88, 176, 108);

         // Rows are 18 pixels apart. scrollOffset runs from 0 to 3, so offset 3 shows rows 3 to 8.
         for(int i = this.scrollOffset; i < this.scrollOffset + 6; ++i) {
            switch(i) {
            case 0:
               g.drawString("生命值:", 10, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               g.drawString(player.energy + "/" + player.maxEnergy, 88, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               break;
            case 1:
               g.drawString("气力值:", 10, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               g.drawString(player.mana + "/" + player.maxMana, 88, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               break;
            case 2:
               g.drawString("攻击力:", 10, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               // Shown attack is player.attack plus the weapon's attack. The defence row likewise
               // adds the armour's value to player.defence.
               g.drawString(String.valueOf(player.attack + HeroPanel.itemStats[0][player.weaponIndex][1]), 88, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               break;
            case 3:
               g.drawString("防御力:", 10, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               g.drawString(String.valueOf(player.defence + HeroPanel.itemStats[1][player.armorIndex][1]), 88, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               break;
            case 4:
               g.drawString("金钱:", 10, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               g.drawString(String.valueOf(player.money), 88, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               break;
            case 5:
               g.drawString("当前经验值:", 10, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               g.drawString(String.valueOf(player.experience), 88, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               break;
            case 6:
               g.drawString("升级经验值:", 10, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               // experienceThresholds is read only for levels below 10.
               if (player.level < 10) {
                  g.drawString(String.valueOf(HeroPanel.experienceThresholds[player.level]), 88, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               } else {
                  g.drawString("已满", 88, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               }
               break;
            case 7:
               g.drawString("当前武器:", 10, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               g.drawString(HeroPanel.itemNames[0][player.weaponIndex], 88, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               break;
            case 8:
               g.drawString("当前防护:", 10, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
               g.drawString(HeroPanel.itemNames[1][player.armorIndex], 88, 88 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 1), 20);
            }
         }

         // The arrow points down while rows remain below, and up at the last offset.
         if (this.scrollOffset < 3) {
            g.drawString("∨", 168, 198, 40);
         } else {
            g.drawString("∧", 168, 198, 40);
         }

         g.setClip(0, 0, 176, 208);
         break;
      case 1: {
         int i2 = HeroPanel.skills.size();
         if (i2 > 5) {
            for(int i = this.scrollOffset; i < this.scrollOffset + 5; ++i) {
               int itemIndex = ((Integer)HeroPanel.skills.elementAt(i)).intValue();
               int row = i - this.scrollOffset;
               g.drawString(HeroPanel.skillDescriptions[itemIndex][0], 10, 38 + (row << 4) + (row << 2), 20);
               // skillCosts[i] is the mana cost that handleBattleKey charges for the skill.
               g.drawString(String.valueOf(HeroPanel.skillCosts[itemIndex]), 130, 38 + (row << 4) + (row << 2), 20);
            }

            int itemIndex = ((Integer)HeroPanel.skills.elementAt(this.cursorIndex)).intValue();
            g.drawImage(cursorImage, 100, 38 + (this.cursorIndex - this.scrollOffset << 4) + (this.cursorIndex - this.scrollOffset << 2), 20);
            g.setColor(16776960);
            g.drawString(HeroPanel.skillDescriptions[itemIndex][0], 10, 38 + (this.cursorIndex - this.scrollOffset << 4) + (this.cursorIndex - this.scrollOffset << 2), 20);
            g.setColor(16777215);

            for(int i = 1; i < HeroPanel.skillDescriptions[itemIndex].length; ++i) {
               g.drawString(HeroPanel.skillDescriptions[itemIndex][i], 10, 148 + (i - 1 << 4) + (i - 1 << 1), 20);
            }
         } else if (i2 > 0) {
            for(int i = 0; i < i2; ++i) {
               int itemIndex = ((Integer)HeroPanel.skills.elementAt(i)).intValue();
               g.drawString(HeroPanel.skillDescriptions[itemIndex][0], 10, 38 + (i << 4) + (i << 2), 20);
               g.drawString(String.valueOf(HeroPanel.skillCosts[itemIndex]), 130, 38 + (i << 4) + (i << 2), 20);
            }

            int itemIndex = ((Integer)HeroPanel.skills.elementAt(this.scrollOffset)).intValue();
            g.drawImage(cursorImage, 100, 38 + (this.scrollOffset << 4) + (this.scrollOffset << 2), 20);
            g.setColor(16776960);
            g.drawString(HeroPanel.skillDescriptions[itemIndex][0], 10, 38 + (this.scrollOffset << 4) + (this.scrollOffset << 2), 20);
            g.setColor(16777215);

            for(int i = 1; i < HeroPanel.skillDescriptions[itemIndex].length; ++i) {
               g.drawString(HeroPanel.skillDescriptions[itemIndex][i], 10, 148 + (i - 1 << 4) + (i - 1 << 1), 20);
            }
         }
         break;
      }
      case 2: {
         int i3 = QuestLog.activeQuests.size();
         if (i3 > 5) {
            for(int i = this.scrollOffset; i < this.scrollOffset + 5; ++i) {
               int questId = ((Integer)QuestLog.activeQuests.elementAt(i)).intValue();
               int row = i - this.scrollOffset;
               // ids below 15 are main-line quests
               if (questId < 15) {
                  g.drawString("主线任务", 10, 38 + (row << 4) + (row << 2), 20);
               } else {
                  g.drawString(QuestLog.dialogue[questId][0], 10, 38 + (row << 4) + (row << 2), 20);
               }
            }

            int questId = ((Integer)QuestLog.activeQuests.elementAt(this.cursorIndex)).intValue();
            g.drawImage(cursorImage, 100, 38 + (this.cursorIndex - this.scrollOffset << 4) + (this.cursorIndex - this.scrollOffset << 2), 20);
            String itemName;
            if (questId < 15) {
               itemName = "主线任务";
            } else {
               itemName = QuestLog.dialogue[questId][0];
            }

            g.setColor(16776960);
            g.drawString(itemName, 10, 38 + (this.cursorIndex - this.scrollOffset << 4) + (this.cursorIndex - this.scrollOffset << 2), 20);
            g.setColor(16777215);

            for(int i = 1; i < QuestLog.dialogue[questId].length; ++i) {
               g.drawString(QuestLog.dialogue[questId][i], 10, 148 + (i - 1 << 4) + (i - 1 << 1), 20);
            }
         } else if (i3 > 0) {
            for(int i = 0; i < i3; ++i) {
               int questId = ((Integer)QuestLog.activeQuests.elementAt(i)).intValue();
               if (questId < 15) {
                  g.drawString("主线任务", 10, 38 + (i << 4) + (i << 2), 20);
               } else {
                  g.drawString(QuestLog.dialogue[questId][0], 10, 38 + (i << 4) + (i << 2), 20);
               }
            }

            int questId = ((Integer)QuestLog.activeQuests.elementAt(this.scrollOffset)).intValue();
            g.drawImage(cursorImage, 130, 38 + (this.scrollOffset << 4) + (this.scrollOffset << 2), 20);
            String itemName;
            if (questId < 15) {
               itemName = "主线任务";
            } else {
               itemName = QuestLog.dialogue[questId][0];
            }

            g.setColor(16776960);
            g.drawString(itemName, 10, 38 + (this.scrollOffset << 4) + (this.scrollOffset << 2), 20);
            g.setColor(16777215);

            for(int i = 1; i < QuestLog.dialogue[questId].length; ++i) {
               g.drawString(QuestLog.dialogue[questId][i], 10, 148 + (i - 1 << 4) + (i - 1 << 1), 20);
            }
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * Handles status keys. -7 returns to the in-game menu, and -4 or 54 and -3 or 52 change tab
    * with wrap-around. On tab 0, down and up scroll the stat rows between 0 and 3; on tabs 1 and 2
    * they move through the skill or quest list with the same scroll and cursor rules as the
    * inventory.
    */
   public final void handleStatusKey(int keyCode) {
      int itemCount = 0;
      switch(keyCode) {
      case -7:
         player.overlay = 2;
         tabIndex = 0;
         scrollOffset = 0;
         cursorIndex = 0;
         subCursorIndex = 0;
         break;
      case -4:
      case 54:
         tabIndex = tabIndex < 2 ? ++tabIndex : 0;
         scrollOffset = 0;
         cursorIndex = 0;
         break;
      case -3:
      case 52:
         tabIndex = tabIndex > 0 ? --tabIndex : 2;
         scrollOffset = 0;
         cursorIndex = 0;
         break;
      case -2:
      case 56:
         switch(tabIndex) {
         case 0:
            // itemCount stays 0 on tab 0, so the list rules below leave the fields alone.
            this.scrollOffset = this.scrollOffset < 3 ? ++this.scrollOffset : 3;
            break;
         case 1:
            itemCount = HeroPanel.skills.size();
            break;
         case 2:
            itemCount = QuestLog.activeQuests.size();
         }

         if (itemCount > 5) {
            this.scrollOffset = this.scrollOffset < itemCount - 5 ? ++this.scrollOffset : itemCount - 5;
            this.cursorIndex = this.cursorIndex < itemCount - 1 ? ++this.cursorIndex : itemCount - 1;
         } else if (itemCount > 0) {
            this.scrollOffset = this.scrollOffset < itemCount - 1 ? ++this.scrollOffset : itemCount - 1;
            this.cursorIndex = this.cursorIndex < itemCount - 1 ? ++this.cursorIndex : itemCount - 1;
         }
         break;
      case -1:
      case 50:
         switch(tabIndex) {
         case 0:
            this.scrollOffset = this.scrollOffset > 0 ? --this.scrollOffset : 0;
            break;
         case 1:
            itemCount = HeroPanel.skills.size();
            break;
         case 2:
            itemCount = QuestLog.activeQuests.size();
         }

         if (itemCount > 0) {
            this.scrollOffset = this.scrollOffset > 0 ? --this.scrollOffset : 0;
            this.cursorIndex = this.cursorIndex > 0 ? --this.cursorIndex : 0;
         }
         break;
      default:
         break;
      }

   }

   /**
    * speakerVariant, set when the shop opens, picks the item shop (0) or the weapon and armour shop.
    */
   public final void drawShopBuy(Graphics g) {
      if (player.speakerVariant == 0) {
         drawPanel(g, 0, 176, 0, 30);
         drawPanel(g, 0, 176, 30, 139);
         drawPanel(g, 0, 176, 139, 208);
         g.setColor(16777215);
         g.drawString("购买道具", 88, 9, 17);

         // The item shop lists every entry of itemNames[2] in a window of five, and cursorIndex is
         // the item index itself.
         for(int i = this.scrollOffset; i < this.scrollOffset + 5; ++i) {
            g.drawString(HeroPanel.itemNames[2][i], 10, 38 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 2), 20);
         }

         g.drawImage(cursorImage, 70, 38 + (this.cursorIndex - this.scrollOffset << 4) + (this.cursorIndex - this.scrollOffset << 2), 20);
         g.setColor(16776960);
         g.drawString(HeroPanel.itemNames[2][this.cursorIndex], 10, 38 + (this.cursorIndex - this.scrollOffset << 4) + (this.cursorIndex - this.scrollOffset << 2), 20);
         drawPotionStats(g, this.cursorIndex);
         if (subMenuOpen) {
            drawOptionMenu(g, buyItemOptions);
         }

      } else {
         drawPanel(g, 0, 176, 0, 30);
         drawPanel(g, 0, 176, 30, 139);
         drawPanel(g, 0, 176, 139, 208);
         g.setColor(16777215);
         g.drawString("购买武器", 44, 9, 17);
         g.drawString("购买防具", 132, 9, 17);
         g.setColor(16776960);
         switch(tabIndex) {
         case 0:
            g.drawString("购买武器", 44, 9, 17);
            // The weapon and armour shop shows the stats of item itemIndexMap[tab][cursorIndex],
            // and the current tab's header is drawn again in yellow.
            drawWeaponStats(g, itemIndexMap[tabIndex][this.cursorIndex]);
            break;
         case 1:
            g.drawString("购买防具", 132, 9, 17);
            drawArmorStats(g, itemIndexMap[tabIndex][this.cursorIndex]);
         }

         // Only cursorIndex moves in this shop, so scrollOffset stays 0 and the first five entries
         // are listed.
         for(int i = this.scrollOffset; i < this.scrollOffset + 5; ++i) {
            g.drawString(HeroPanel.itemNames[tabIndex][itemIndexMap[tabIndex][i]], 10, 38 + (i - this.scrollOffset << 4) + (i - this.scrollOffset << 2), 20);
         }

         g.drawImage(cursorImage, 70, 38 + (this.cursorIndex - this.scrollOffset << 4) + (this.cursorIndex - this.scrollOffset << 2), 20);
         g.setColor(16776960);
         g.drawString(HeroPanel.itemNames[tabIndex][itemIndexMap[tabIndex][this.cursorIndex]], 10, 38 + (this.cursorIndex - this.scrollOffset << 4) + (this.cursorIndex - this.scrollOffset << 2), 20);
         if (subMenuOpen) {
            drawOptionMenu(g, buyEquipOptions);
         }

      }
   }

   /**
    * A purchase deducts the price from player.money, and only when the balance covers it.
    */
   public final void handleShopBuyKey(int keyCode) {
      if (player.speakerVariant == 0) {
         if (!subMenuOpen) {
            switch(keyCode) {
            case -7:
               player.overlay = 0;
               this.cursorIndex = 0;
               this.tabIndex = 0;
               this.scrollOffset = 0;
               this.subCursorIndex = 0;
               this.choiceIndex = 0;
               break;
            case -6:
            case -5:
            case 53:
               this.subMenuOpen = true;
               this.subCursorIndex = 0;
               break;
            case -2:
            case 56:
               // Down moves the cursor towards the last item and the window towards length - 5,
               // together.
               this.cursorIndex = this.cursorIndex < HeroPanel.itemNames[2].length - 1 ? ++this.cursorIndex : HeroPanel.itemNames[2].length - 1;
               this.scrollOffset = this.scrollOffset < HeroPanel.itemNames[2].length - 5 ? ++this.scrollOffset : HeroPanel.itemNames[2].length - 5;
               break;
            case -1:
            case 50:
               this.cursorIndex = this.cursorIndex > 0 ? --this.cursorIndex : 0;
               this.scrollOffset = this.scrollOffset > 0 ? --this.scrollOffset : 0;
            }
         } else {
            switch(keyCode) {
            case -7:
               this.subMenuOpen = false;
               this.subCursorIndex = 0;
               break;
            case -6:
            case -5:
            case 53:
               switch(this.subCursorIndex) {
               case 0:
                  if (player.money >= HeroPanel.itemStats[2][this.cursorIndex][2]) {
                     player.money -= HeroPanel.itemStats[2][this.cursorIndex][2];
                     // Bought items stack: an existing entry grows by one, and a new index is
                     // appended with count 1. Example: with 100 money and a price of 30, money
                     // becomes 70.
                     if (HeroPanel.potionSlots.contains(new Integer(this.cursorIndex))) {
                        HeroPanel.itemCounts[2][this.cursorIndex] += 1;
                     } else {
                        HeroPanel.potionSlots.addElement(new Integer(this.cursorIndex));
                        HeroPanel.itemCounts[2][this.cursorIndex] = 1;
                     }

                     GameCanvas.showMessage("已成功购买" + HeroPanel.itemNames[2][this.cursorIndex], 104, 10);
                  } else {
                     GameCanvas.showMessage("你的金钱不够，先去赚钱吧!", 104, 10);
                  }
                  break;
               case 1:
                  this.subMenuOpen = false;
                  this.subCursorIndex = 0;
               }
               break;
            case -2:
            case 56:
               this.subCursorIndex = this.subCursorIndex < 1 ? 1 : 0;
               break;
            case -1:
            case 50:
               this.subCursorIndex = this.subCursorIndex > 0 ? 0 : 1;
            }
         }
      } else if (!subMenuOpen) {
         switch(keyCode) {
         case -7:
            player.overlay = 0;
            this.cursorIndex = 0;
            this.tabIndex = 0;
            this.scrollOffset = 0;
            this.subCursorIndex = 0;
            this.choiceIndex = 0;
            break;
         case -6:
         case -5:
         case 53:
            this.subMenuOpen = true;
            this.subCursorIndex = 0;
            break;
         case -4:
         case 54:
            // Two tabs, so both directions switch between 0 and 1, and the list starts again at
            // the top.
            this.tabIndex = this.tabIndex < 1 ? 1 : 0;
            this.cursorIndex = 0;
            this.scrollOffset = 0;
            break;
         case -3:
         case 52:
            this.tabIndex = this.tabIndex > 0 ? 0 : 1;
            this.cursorIndex = 0;
            this.scrollOffset = 0;
            break;
         case -2:
         case 56:
            this.cursorIndex = this.cursorIndex < itemIndexMap[this.tabIndex].length - 1 ? ++this.cursorIndex : itemIndexMap[this.tabIndex].length - 1;
            break;
         case -1:
         case 50:
            this.cursorIndex = this.cursorIndex > 0 ? --this.cursorIndex : 0;
            this.scrollOffset = this.scrollOffset > 0 ? --this.scrollOffset : 0;
         }
      } else {
         switch(keyCode) {
         case -7:
            this.subMenuOpen = false;
            this.subCursorIndex = 0;
            break;
         case -6:
         case -5:
         case 53:
            switch(this.subCursorIndex) {
            case 0:
               Vector itemList;
               if (this.tabIndex == 0) {
                  itemList = HeroPanel.weaponSlots;
               } else {
                  itemList = HeroPanel.armorSlots;
               }

               // The price is itemStats[tab][item][2], where the item is looked up through
               // itemIndexMap.
               if (player.money >= HeroPanel.itemStats[this.tabIndex][itemIndexMap[this.tabIndex][this.cursorIndex]][2]) {
                  player.money -= HeroPanel.itemStats[this.tabIndex][itemIndexMap[this.tabIndex][this.cursorIndex]][2];
                  if (itemList.contains(new Integer(itemIndexMap[this.tabIndex][this.cursorIndex]))) {
                     HeroPanel.itemCounts[this.tabIndex][itemIndexMap[this.tabIndex][this.cursorIndex]] += 1;
                  } else {
                     itemList.addElement(new Integer(itemIndexMap[this.tabIndex][this.cursorIndex]));
                     HeroPanel.itemCounts[this.tabIndex][itemIndexMap[this.tabIndex][this.cursorIndex]] = 1;
                  }

                  GameCanvas.showMessage("已成功购买" + HeroPanel.itemNames[this.tabIndex][itemIndexMap[this.tabIndex][this.cursorIndex]], 104, 10);
               } else {
                  GameCanvas.showMessage("你的金钱不够，先去赚钱吧!", 104, 10);
               }
               break;
            case 1:
               this.subMenuOpen = false;
               this.subCursorIndex = 0;
               break;
            default:
               break;
            }
            break;
         case -2:
         case 56:
            this.subCursorIndex = this.subCursorIndex < 1 ? 1 : 0;
            break;
         case -1:
         case 50:
            this.subCursorIndex = this.subCursorIndex > 0 ? 0 : 1;
         }
      }

   }

   /**
    * Draws the sell overlay. The item shop lists the potion bag, and the weapon and armour shop
    * has two tabs listing weaponSlots or armorSlots. The lists come from drawItemList, so prices
    * show at half and the same scroll and cursor rules apply.
    */
   public final void drawShopSell(Graphics g) {
      if (player.speakerVariant == 0) {
         drawPanel(g, 0, 176, 0, 30);
         drawPanel(g, 0, 176, 30, 139);
         drawPanel(g, 0, 176, 139, 208);
         g.setColor(16777215);
         g.drawString("出售道具", 88, 9, 17);
         drawItemList(g, 2);
         if (subMenuOpen) {
            drawOptionMenu(g, sellItemOptions);
         }

      } else {
         drawPanel(g, 0, 176, 0, 30);
         drawPanel(g, 0, 176, 30, 139);
         drawPanel(g, 0, 176, 139, 208);
         g.setColor(16777215);
         g.drawString("出售武器", 44, 9, 17);
         g.drawString("出售防具", 132, 9, 17);
         g.setColor(16776960);
         switch(tabIndex) {
         case 0:
            g.drawString("出售武器", 44, 9, 17);
            break;
         case 1:
            g.drawString("出售防具", 132, 9, 17);
         }

         drawItemList(g, tabIndex);
         if (subMenuOpen) {
            drawOptionMenu(g, sellEquipOptions);
         }

      }
   }

   /**
    * Handles sell keys with the same layout as the buy handler. A sale pays half the price,
    * rounded down, and takes one unit. When the count reaches 0, the entry is removed, the list
    * resets, and the pop-up closes if the list is then empty.
    */
   public final void handleShopSellKey(int keyCode) {
      int itemCount = 0;
      if (player.speakerVariant == 0) {
         if (!subMenuOpen) {
            switch(keyCode) {
            case -7:
               player.overlay = 0;
               cursorIndex = 0;
               tabIndex = 0;
               scrollOffset = 0;
               subCursorIndex = 0;
               choiceIndex = 0;
               break;
            case -6:
            case -5:
            case 53:
               if (HeroPanel.potionSlots.size() > 0) {
                  subMenuOpen = true;
                  subCursorIndex = 0;
               }
               break;
            case -2:
            case 56:
               itemCount = HeroPanel.potionSlots.size();
               if (itemCount > 5) {
                  // Same capped scroll and cursor steps as handleEquipKey.
                  cursorIndex = cursorIndex < itemCount - 1 ? ++cursorIndex : itemCount - 1;
                  scrollOffset = scrollOffset < itemCount - 5 ? ++scrollOffset : itemCount - 5;
               } else if (itemCount > 0) {
                  scrollOffset = scrollOffset < itemCount - 1 ? ++scrollOffset : itemCount - 1;
                  cursorIndex = cursorIndex < itemCount - 1 ? ++cursorIndex : itemCount - 1;
               }
               break;
            case -1:
            case 50:
               cursorIndex = cursorIndex > 0 ? --cursorIndex : 0;
               scrollOffset = scrollOffset > 0 ? --scrollOffset : 0;
            }
         } else {
            switch(keyCode) {
            case -7:
               subMenuOpen = false;
               subCursorIndex = 0;
               break;
            case -6:
            case -5:
            case 53:
               switch(subCursorIndex) {
               case 0:
                  int itemIndex = ((Integer)HeroPanel.potionSlots.elementAt(cursorIndex)).intValue();
                  // items sell for half their price
                  player.money += HeroPanel.itemStats[2][itemIndex][2] >> 1;
                  HeroPanel.itemCounts[2][itemIndex] -= 1;
                  if (HeroPanel.itemCounts[2][itemIndex] == 0) {
                     HeroPanel.potionSlots.removeElement(new Integer(itemIndex));
                     cursorIndex = 0;
                     scrollOffset = 0;
                     if (HeroPanel.potionSlots.size() == 0) {
                        subMenuOpen = false;
                     }
                  }

                  GameCanvas.showMessage("已成功卖掉" + HeroPanel.itemNames[2][itemIndex], 104, 10);
                  break;
               case 1:
                  subMenuOpen = false;
                  subCursorIndex = 0;
               }
               break;
            case -2:
            case 56:
               subCursorIndex = subCursorIndex < 1 ? 1 : 0;
               break;
            case -1:
            case 50:
               subCursorIndex = subCursorIndex > 0 ? 0 : 1;
            }
         }
      } else if (!subMenuOpen) {
         // itemCount for the current tab is computed before the key is handled; the pop-up opens
         // only when it is above 0.
         switch(tabIndex) {
         case 0:
            itemCount = HeroPanel.weaponSlots.size();
            break;
         case 1:
            itemCount = HeroPanel.armorSlots.size();
         }

         switch(keyCode) {
         case -7:
            player.overlay = 0;
            cursorIndex = 0;
            tabIndex = 0;
            scrollOffset = 0;
            subCursorIndex = 0;
            choiceIndex = 0;
            break;
         case -6:
         case -5:
         case 53:
            if (itemCount > 0) {
               subMenuOpen = true;
               subCursorIndex = 0;
            }
            break;
         case -4:
         case 54:
            tabIndex = tabIndex < 1 ? 1 : 0;
            cursorIndex = 0;
            scrollOffset = 0;
            break;
         case -3:
         case 52:
            tabIndex = tabIndex > 0 ? 0 : 1;
            cursorIndex = 0;
            scrollOffset = 0;
            break;
         case -2:
         case 56:
            if (itemCount > 5) {
               cursorIndex = cursorIndex < itemCount - 1 ? ++cursorIndex : itemCount - 1;
               scrollOffset = scrollOffset < itemCount - 5 ? ++scrollOffset : itemCount - 5;
            } else if (itemCount > 0) {
               scrollOffset = scrollOffset < itemCount - 1 ? ++scrollOffset : itemCount - 1;
               cursorIndex = cursorIndex < itemCount - 1 ? ++cursorIndex : itemCount - 1;
            }
            break;
         case -1:
         case 50:
            cursorIndex = cursorIndex > 0 ? --cursorIndex : 0;
            scrollOffset = scrollOffset > 0 ? --scrollOffset : 0;
         }
      } else {
         switch(keyCode) {
         case -7:
            subMenuOpen = false;
            subCursorIndex = 0;
            break;
         case -6:
         case -5:
         case 53:
            Vector itemList = null;
            switch(tabIndex) {
            case 0:
               itemList = HeroPanel.weaponSlots;
               break;
            case 1:
               itemList = HeroPanel.armorSlots;
            }

            switch(subCursorIndex) {
            case 0:
               int itemIndex = ((Integer)itemList.elementAt(cursorIndex)).intValue();
               // Example: a price of 51 pays 25, because >> 1 halves and rounds down.
               player.money += HeroPanel.itemStats[tabIndex][itemIndex][2] >> 1;
               HeroPanel.itemCounts[tabIndex][itemIndex] -= 1;
               if (HeroPanel.itemCounts[tabIndex][itemIndex] == 0) {
                  itemList.removeElement(new Integer(itemIndex));
                  cursorIndex = 0;
                  scrollOffset = 0;
                  if (itemList.size() == 0) {
                     subMenuOpen = false;
                  }
               }

               GameCanvas.showMessage("已成功卖掉" + HeroPanel.itemNames[tabIndex][itemIndex], 104, 10);
               break;
            case 1:
               subMenuOpen = false;
               subCursorIndex = 0;
            }
            break;
         case -2:
         case 56:
            subCursorIndex = subCursorIndex < 1 ? 1 : 0;
            break;
         case -1:
         case 50:
            subCursorIndex = subCursorIndex > 0 ? 0 : 1;
            break;
         default:
            break;
         }
      }

   }

   /**
    * Draws the battle screen: the enemy name and life in the top panel, the backdrop from y 30,
    * and below it either the four commands, 39 pixels apart from x 16, with the hero's stats over
    * statusIcons, or, while skillMenuOpen is set, the skill list (tabIndex 1) or the potion list
    * (tabIndex 2) in three rows 18 pixels apart from y 144.
    */
   public final void drawBattleHud(Graphics g) {
      drawPanel(g, 0, 176, 0, 30);
      g.setColor(16777215);
      g.drawString(Enemy.enemyNames[enemy.kind], 8, 9, 20);
      g.drawString("生命值:", 70, 9, 20);
      g.drawString(String.valueOf(enemy.life), 130, 9, 20);
      g.drawImage(battleBackground, 0, 30, 20);
      if (!skillMenuOpen) {
         drawPanel(g, 0, 176, 140, 160);
         g.setColor(16777215);

         for(int i = 0; i < battleMenu.length; ++i) {
            g.drawString(battleMenu[i], 16 + (i << 5) + (i << 3) - i, 142, 20);
         }

         g.setColor(16776960);
         g.drawString(battleMenu[tabIndex], 16 + (tabIndex << 5) + (tabIndex << 3) - tabIndex, 142, 20);
         g.drawImage(statusIcons, 0, 160, 20);
         g.drawString(String.valueOf(player.level), 64, 166, 20);
         g.drawString(String.valueOf(player.energy), 118, 166, 20);
         g.drawString(String.valueOf(player.maxEnergy), 146, 166, 20);
         g.drawString(String.valueOf(player.mana), 118, 186, 20);
         g.drawString(String.valueOf(player.maxMana), 146, 186, 20);
         g.drawString(String.valueOf(player.money), 64, 186, 20);
      } else {
         drawPanel(g, 0, 176, 140, 208);
         g.setColor(16777215);
         switch(tabIndex) {
         case 1: {
            int size = HeroPanel.skills.size();
            // More than three entries show a window from scrollOffset with the cursor at
            // cursorIndex - scrollOffset; three or fewer use scrollOffset as the selected row, as
            // in the inventory lists.
            if (size > 3) {
               for(int i2 = this.scrollOffset; i2 < this.scrollOffset + 3; ++i2) {
                  int itemIndex = ((Integer)HeroPanel.skills.elementAt(i2)).intValue();
                  int j = i2 - this.scrollOffset;
                  g.drawString(HeroPanel.skillDescriptions[itemIndex][0], 10, 144 + (j << 4) + (j << 1), 20);
                  g.drawString(String.valueOf(HeroPanel.skillCosts[itemIndex]), 120, 144 + (j << 4) + (j << 1), 20);
               }

               g.drawImage(cursorImage, 70, 144 + (this.cursorIndex - this.scrollOffset << 4) + (this.cursorIndex - this.scrollOffset << 1), 20);
            } else if (size > 0) {
               for(int i = 0; i < size; ++i) {
                  int itemIndex = ((Integer)HeroPanel.skills.elementAt(i)).intValue();
                  g.drawString(HeroPanel.skillDescriptions[itemIndex][0], 10, 144 + (i << 4) + (i << 1), 20);
                  g.drawString(String.valueOf(HeroPanel.skillCosts[itemIndex]), 120, 144 + (i << 4) + (i << 1), 20);
               }

               g.drawImage(cursorImage, 70, 144 + (this.scrollOffset << 4) + (this.scrollOffset << 1), 20);
            }
            break;
         }
         case 2: {
            int itemCount = HeroPanel.potionSlots.size();
            if (itemCount > 3) {
               for(int i3 = this.scrollOffset; i3 < this.scrollOffset + 3; ++i3) {
                  int itemIndex = ((Integer)HeroPanel.potionSlots.elementAt(i3)).intValue();
                  int row = i3 - this.scrollOffset;
                  g.drawString(HeroPanel.itemNames[2][itemIndex], 10, 144 + (row << 4) + (row << 1), 20);
                  g.drawString(String.valueOf(HeroPanel.itemCounts[2][itemIndex]), 120, 144 + (row << 4) + (row << 1), 20);
               }

               g.drawImage(cursorImage, 70, 144 + (this.cursorIndex - this.scrollOffset << 4) + (this.cursorIndex - this.scrollOffset << 1), 20);
            } else if (itemCount > 0) {
               for(int i4 = 0; i4 < itemCount; ++i4) {
                  int itemIndex = ((Integer)HeroPanel.potionSlots.elementAt(i4)).intValue();
                  g.drawString(HeroPanel.itemNames[2][itemIndex], 10, 144 + (i4 << 4) + (i4 << 1), 20);
                  g.drawString(String.valueOf(HeroPanel.itemCounts[2][itemIndex]), 120, 144 + (i4 << 4) + (i4 << 1), 20);
               }

               g.drawImage(cursorImage, 70, 144 + (this.scrollOffset << 4) + (this.scrollOffset << 1), 20);
            } else {
               g.drawString("暂无道具", 88, 144, 17);
            }
            break;
         }
         default:
            break;
         }

      }
   }

   /**
    * Handles battle keys. With the command row shown, keys are ignored while player.attacking is
    * set; -4 or 54 and -3 or 52 cycle through the four commands, and the select keys attack, open
    * the skill or potion list, or flee. With a list open, -7 closes it, down and up move through
    * it, and select casts the skill or uses the potion.
    */
   public final void handleBattleKey(int keyCode) {
      if (!skillMenuOpen) {
         if (!player.attacking) {
            switch(keyCode) {
            case -6:
            case -5:
            case 53:
               switch(tabIndex) {
               case 0:
                  // Plain attack: attackType 0, with the animation starting at frame 0.
                  player.attackType = 0;
                  player.attacking = true;
                  player.frameIndex = 0;
                  break;
               case 1:
                  if (HeroPanel.skills.size() > 0) {
                     skillMenuOpen = true;
                  } else {
                     GameCanvas.showMessage("暂无技能！", 104, 8);
                  }
                  break;
               case 2:
                  if (HeroPanel.potionSlots.size() > 0) {
                     skillMenuOpen = true;
                  }
                  break;
               case 3:
                  // flee from the battle
                  updateMusicForStage();
                  skillMenuOpen = false;
                  player.waiting = false;
                  player.state = 0;
                  player.poisoned = false;
                  // Resets attack to baseAttack and clears poison so no battle state carries
                  // over.
                  player.attack = player.baseAttack;
                  // The battle ends here with no result: enemy, backdrop and effect image are
                  // dropped, and the command row goes back to attack.
                  enemy = null;
                  tabIndex = 0;
                  battleBackground = null;
                  HeroPanel.slashImage = null;
                  System.gc();
                  break;
               default:
                  break;
               }
               break;
            case -4:
            case 54:
               tabIndex = tabIndex < 3 ? ++tabIndex : 0;
               break;
            case -3:
            case 52:
               tabIndex = tabIndex > 0 ? --tabIndex : 3;
               break;
            default:
               break;
            }
         }
      } else {
         switch(keyCode) {
         case -7:
            skillMenuOpen = false;
            scrollOffset = 0;
            break;
         case -6:
         case -5:
         case 53:
            switch(tabIndex) {
            case 1:
               // attackType 0 is the plain attack, so skills are numbered from 1: skill id 2
               // becomes attack type 3.
               player.attackType = ((Integer)HeroPanel.skills.elementAt(cursorIndex)).intValue() + 1;
               // The cost is checked before anything changes, so with too little mana only a
               // message appears and the list stays open. Example: skill id 1 becomes attackType
               // 2, costs skillCosts[1], and loads effect images 0 and 1.
               if (player.mana >= HeroPanel.skillCosts[player.attackType - 1]) {
                  player.attacking = true;
                  switch(player.attackType) {
                  case 2:
                     HeroPanel.slashImage = Enemy.loadEffectImage(0);
                     HeroPanel.burstImage = Enemy.loadEffectImage(1);
                     break;
                  case 3:
                     HeroPanel.slashImage = Enemy.loadEffectImage(2);
                     break;
                  case 4:
                     HeroPanel.slashImage = Enemy.loadEffectImage(3);
                     break;
                  default:
                     break;
                  }

                  player.mana -= HeroPanel.skillCosts[player.attackType - 1];
                  skillMenuOpen = false;
                  scrollOffset = 0;
                  tabIndex = 0;
                  cursorIndex = 0;
                  player.frameIndex = 0;
               } else {
                  GameCanvas.showMessage("气力不足了", 104, 10);
               }
               break;
            case 2:
               // player.waiting allows one potion per turn; it is set once a potion has been used.
               if (!player.waiting) {
                  int itemIndex = ((Integer)HeroPanel.potionSlots.elementAt(cursorIndex)).intValue();
                  switch(HeroPanel.itemStats[2][itemIndex][0]) {
                  case 0:
                     // energyCost receives the restored amount and showDamage is set, with the
                     // number position fixed at (123, 60) below.
                     player.energyCost = HeroPanel.itemStats[2][itemIndex][1];
                     player.energy += HeroPanel.itemStats[2][itemIndex][1];
                     if (player.energy > player.maxEnergy) {
                        player.energy = player.maxEnergy;
                     }

                     player.showDamage = true;
                     break;
                  case 1:
                     player.energyCost = HeroPanel.itemStats[2][itemIndex][1];
                     player.mana += HeroPanel.itemStats[2][itemIndex][1];
                     if (player.mana > player.maxMana) {
                        player.mana = player.maxMana;
                     }

                     player.showDamage = true;
                     break;
                  case 2:
                     player.poisoned = false;
                     break;
                  default:
                     break;
                  }

                  // Pre-decrement: the entry is removed when this use brings the count to 0.
                  if (--HeroPanel.itemCounts[2][itemIndex] == 0) {
                     HeroPanel.potionSlots.removeElement(new Integer(itemIndex));
                  }

                  player.numberX = 123;
                  player.numberY = 60;
                  skillMenuOpen = false;
                  tabIndex = 0;
                  scrollOffset = 0;
                  cursorIndex = 0;
                  player.waiting = true;
               } else {
                  GameCanvas.showMessage("一回合只能使用一次!", 104, 10);
               }
               break;
            default:
               break;
            }
            break;
         case -2:
         case 56:
            switch(tabIndex) {
            case 1: {
               int itemCount = HeroPanel.skills.size();
               if (itemCount > 3) {
                  // Three-row window: scrollOffset is capped at count - 3 and cursorIndex at count
                  // - 1.
                  scrollOffset = scrollOffset < itemCount - 3 ? ++scrollOffset : itemCount - 3;
                  cursorIndex = cursorIndex < itemCount - 1 ? ++cursorIndex : itemCount - 1;
               } else if (itemCount > 0) {
                  scrollOffset = scrollOffset < itemCount - 1 ? ++scrollOffset : itemCount - 1;
                  cursorIndex = cursorIndex < itemCount - 1 ? ++cursorIndex : itemCount - 1;
               }
               break;
            }
            case 2: {
               int itemCount = HeroPanel.potionSlots.size();
               if (itemCount > 3) {
                  scrollOffset = scrollOffset < itemCount - 3 ? ++scrollOffset : itemCount - 3;
                  cursorIndex = cursorIndex < itemCount - 1 ? ++cursorIndex : itemCount - 1;
               } else if (itemCount > 0) {
                  scrollOffset = scrollOffset < itemCount - 1 ? ++scrollOffset : itemCount - 1;
                  cursorIndex = cursorIndex < itemCount - 1 ? ++cursorIndex : itemCount - 1;
               }
               break;
            }
            default:
               break;
            }
            break;
         case -1:
         case 50:
            // Up lowers both fields without a per-tab check.
            scrollOffset = scrollOffset > 0 ? --scrollOffset : 0;
            cursorIndex = cursorIndex > 0 ? --cursorIndex : 0;
            break;
         default:
            break;
         }
      }

   }

   /**
    * Tests kind-0 exit objects against the player's box, whose top edge is offset by hitTop.
    * The first hit sets the destination stage and position from object.alt and moves GameCanvas
    * to state 6. reloadImages stays false only when both stages use the same tileset files.
    */
   public final void checkMapExits() {
      for(int i = 0; i < mapObjects.size(); ++i) {
         Npc object = (Npc)mapObjects.elementAt(i);
         // objects of kind 0 are exits to other maps
         if (object.kind == 0) {
            // Unlike checkMapEvents, the player's box here starts hitTop pixels below posY.
            if (object.posX + object.WIDTH >= player.posX && object.posX <= player.posX + player.hitWidth && object.posY + object.HEIGHT >= player.posY + player.hitTop && object.posY <= player.posY + player.hitHeight) {
               switch(stage) {
               case 0:
                  // Destinations are map-pixel positions on the new stage. Where a stage has
                  // several entrances, the exit's alt chooses which one is used.
                  player.posX = 132;
                  player.posY = 20;
                  stage = 1;
                  reloadImages = false;
                  break;
               case 1:
                  switch(object.alt) {
                  case 0:
                     reloadImages = false;
                     stage = 0;
                     player.posX = 184;
                     player.posY = 356;
                     break;
                  case 1:
                     reloadImages = true;
                     stage = 2;
                     player.posX = 112;
                     player.posY = 160;
                     // Music changes only on exits between stages that updateMusicForStage puts on
                     // different tracks.
                     GameCanvas.playMusic(0);
                  }
                  break;
               case 2:
                  switch(object.alt) {
                  case 0:
                  case 1:
                  case 2:
                     reloadImages = true;
                     stage = 1;
                     player.posX = 72;
                     player.posY = 355;
                     GameCanvas.playMusic(1);
                     break;
                  case 3:
                     reloadImages = false;
                     stage = 3;
                     player.posX = 192;
                     player.posY = 20;
                     break;
                  case 4:
                     reloadImages = false;
                     stage = 3;
                     player.posX = 304;
                     player.posY = 20;
                     break;
                  case 5:
                     reloadImages = false;
                     stage = 3;
                     player.posX = 416;
                     player.posY = 20;
                  }
                  break;
               case 3:
                  switch(object.alt) {
                  case 0:
                     reloadImages = false;
                     stage = 2;
                     player.posY = 200;
                     player.posX = 16;
                     break;
                  case 1:
                     reloadImages = false;
                     stage = 2;
                     player.posY = 200;
                     player.posX = 112;
                     break;
                  case 2:
                     reloadImages = false;
                     stage = 2;
                     player.posY = 200;
                     player.posX = 208;
                     break;
                  case 3:
                     reloadImages = true;
                     stage = 5;
                     player.posX = 350;
                     player.posY = 72;
                     GameCanvas.playMusic(2);
                     break;
                  case 4:
                     reloadImages = false;
                     stage = 6;
                     player.posX = 20;
                     player.posY = 60;
                     break;
                  case 5:
                     reloadImages = false;
                     stage = 4;
                     player.posX = 128;
                     player.posY = 160;
                     break;
                  case 6:
                     reloadImages = false;
                     stage = 4;
                     player.posX = 208;
                     player.posY = 160;
                     break;
                  case 7:
                     reloadImages = true;
                     stage = 12;
                     player.posX = 112;
                     player.posY = 260;
                  }
                  break;
               case 4:
                  switch(object.alt) {
                  case 0:
                  case 1:
                     reloadImages = false;
                     stage = 3;
                     player.posX = 304;
                     player.posY = 560;
                     break;
                  case 2:
                     reloadImages = false;
                     stage = 3;
                     player.posX = 496;
                     player.posY = 560;
                     break;
                  case 9:
                     reloadImages = true;
                     stage = 7;
                     player.posX = 350;
                     player.posY = 72;
                     GameCanvas.playMusic(1);
                  }
                  break;
               case 5:
                  switch(object.alt) {
                  case 0:
                     reloadImages = true;
                     stage = 9;
                     player.posX = 80;
                     player.posY = 250;
                     GameCanvas.playMusic(0);
                     break;
                  case 1:
                     reloadImages = true;
                     stage = 3;
                     player.posX = 20;
                     player.posY = 300;
                     GameCanvas.playMusic(0);
                  }
                  break;
               case 6:
                  switch(object.alt) {
                  case 0:
                     reloadImages = false;
                     stage = 3;
                     player.posX = 600;
                     player.posY = 289;
                  }
                  break;
               case 7:
                  switch(object.alt) {
                  case 0:
                     reloadImages = true;
                     stage = 4;
                     player.posX = 128;
                     player.posY = 176;
                     GameCanvas.playMusic(0);
                     break;
                  case 1:
                     reloadImages = true;
                     stage = 8;
                     player.posX = 20;
                     player.posY = 20;
                     GameCanvas.playMusic(2);
                  }
                  break;
               case 8:
                  switch(object.alt) {
                  case 0:
                     reloadImages = true;
                     stage = 7;
                     player.posX = 64;
                     player.posY = 176;
                     GameCanvas.playMusic(1);
                     break;
                  case 1:
                     reloadImages = false;
                     stage = 11;
                     player.posX = 112;
                     player.posY = 20;
                  }
                  break;
               case 9:
                  switch(object.alt) {
                  case 0:
                     reloadImages = true;
                     stage = 5;
                     player.posX = 112;
                     player.posY = 20;
                     GameCanvas.playMusic(2);
                     break;
                  case 1:
                     reloadImages = true;
                     stage = 10;
                     player.posX = 80;
                     player.posY = 176;
                  }
                  break;
               case 10:
                  reloadImages = true;
                  stage = 9;
                  player.posX = 336;
                  player.posY = 82;
                  break;
               case 11:
                  switch(object.alt) {
                  case 0:
                     reloadImages = false;
                     stage = 8;
                     player.posX = 64;
                     player.posY = 256;
                  }
                  break;
               case 12:
                  switch(object.alt) {
                  case 0:
                     reloadImages = true;
                     stage = 3;
                     player.posY = 400;
                     player.posX = 288;
                  }
                  break;
               default:
                  break;
               }

               // The player stops and GameCanvas moves to the loading state; stage and position
               // are already set for the new map.
               player.state = 0;
               player.speed = 0;
               GameCanvas.state = GameCanvas.STATE_LOADING;
               object = null;
               return;
            }

            object = null;
         }

         object = null;
      }
   }

   /**
    * Centres the 176 by 144 map area on the player, clamped to the map edges. Horizontally, posX +
    * 8 is placed at screen x 88: on a 320-pixel map, posX 100 gives cameraX 20 and posX 240 gives
    * the right limit 144. Vertically, posY + 13 is placed at y 72: on a 400-pixel map, posY 200
    * gives cameraY 141.
    */
   public final void updateCamera() {
      if (player.posX <= 80) {
         cameraX = 0;
      } else if (player.posX + 8 < mapWidth - 88) {
         cameraX = player.posX - 88 + 8;
      } else {
         cameraX = mapWidth - 176;
      }

      if (player.posY <= 59) {
         cameraY = 0;
      } else if (player.posY + 13 < mapHeight - 72) {
         cameraY = player.posY - 72 + 13;
      } else {
         cameraY = mapHeight - 144;
      }

   }

   /**
    * Opening without create throws RecordStoreException when the store is missing. A store that
    * opens is closed again at once.
    */
   public final boolean recordStoreExists(String recordName) {
      try {
         RecordStore.openRecordStore(recordName, false).closeRecordStore();
         return true;
      } catch (RecordStoreException ex) {
         return false;
      }
   }

   /**
    * Reads record 1 of the named store and restores the stage, player fields, Npc flags, skills,
    * active quests, quest states, the three bag lists and all item counts, in exactly the order
    * saveGame writes them. List entries are appended, so the lists must be empty beforehand to
    * match the save. A failure prints its stack trace and keeps whatever was read before it.
    */
   public final void loadGame(String recordName) {
      try {
         RecordStore e = RecordStore.openRecordStore(recordName, false);
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(e.getRecord(1)));
         stage = dis.readInt();
         // Music is chosen from the stage as soon as the stage is known.
         updateMusicForStage();
         player.state = dis.readInt();
         player.posX = dis.readInt();
         player.posY = dis.readInt();
         player.direction = dis.readInt();
         player.money = dis.readInt();
         player.level = dis.readInt();
         player.energy = dis.readInt();
         player.maxEnergy = dis.readInt();
         player.mana = dis.readInt();
         player.maxMana = dis.readInt();
         player.defence = dis.readInt();
         player.attack = dis.readInt();
         player.baseAttack = dis.readInt();
         player.experience = dis.readInt();
         player.weaponIndex = dis.readInt();
         player.armorIndex = dis.readInt();
         Npc.flags = dis.readInt();
         int items = dis.readInt();

         int k;
         for(k = 0; k < items; ++k) {
            HeroPanel.skills.addElement(new Integer(dis.readInt()));
         }

         items = dis.readInt();

         for(k = 0; k < items; ++k) {
            QuestLog.activeQuests.addElement(new Integer(dis.readInt()));
         }

         // Quest states and item counts are stored without a count, so their array sizes must be
         // the same as when the game was saved.
         for(k = 0; k < QuestLog.questStates.length; ++k) {
            QuestLog.questStates[k] = dis.readInt();
         }

         items = dis.readInt();

         for(k = 0; k < items; ++k) {
            HeroPanel.potionSlots.addElement(new Integer(dis.readInt()));
         }

         items = dis.readInt();

         for(k = 0; k < items; ++k) {
            HeroPanel.weaponSlots.addElement(new Integer(dis.readInt()));
         }

         items = dis.readInt();

         for(k = 0; k < items; ++k) {
            HeroPanel.armorSlots.addElement(new Integer(dis.readInt()));
         }

         for(k = 0; k < HeroPanel.itemCounts.length; ++k) {
            for(int i = 0; i < HeroPanel.itemCounts[k].length; ++i) {
               HeroPanel.itemCounts[k][i] = dis.readInt();
            }
         }

         dis.close();
         dis = null;
         e.closeRecordStore();
         e = null;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Starts the music for the stage: track 1 for stages 0, 1 and 7, track 0 for 2, 3, 4, 6, 9, 10
    * and 12, and track 2 for 5, 8 and 11.
    */
   public static final void updateMusicForStage() {
      switch(stage) {
      case 0:
      case 1:
      case 7:
         GameCanvas.playMusic(1);
         break;
      case 2:
      case 3:
      case 4:
      case 6:
      case 9:
      case 10:
      case 12:
         GameCanvas.playMusic(0);
         break;
      case 5:
      case 8:
      case 11:
         GameCanvas.playMusic(2);
      }

   }

   /**
    * Writes the game state as a sequence of ints: the stage, the player fields, the Npc flags,
    * each list as a count followed by its entries, then the quest states and item counts without
    * counts. The bytes become record 1 of the named store.
    */
   public final void saveGame(String recordName) {
      try {
         ByteArrayOutputStream e = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(e);
         dos.writeInt(stage);
         dos.writeInt(player.state);
         dos.writeInt(player.posX);
         dos.writeInt(player.posY);
         dos.writeInt(player.direction);
         dos.writeInt(player.money);
         dos.writeInt(player.level);
         dos.writeInt(player.energy);
         dos.writeInt(player.maxEnergy);
         dos.writeInt(player.mana);
         dos.writeInt(player.maxMana);
         dos.writeInt(player.defence);
         dos.writeInt(player.attack);
         dos.writeInt(player.baseAttack);
         dos.writeInt(player.experience);
         dos.writeInt(player.weaponIndex);
         dos.writeInt(player.armorIndex);
         dos.writeInt(Npc.flags);
         dos.writeInt(HeroPanel.skills.size());

         int items;
         for(items = 0; items < HeroPanel.skills.size(); ++items) {
            dos.writeInt(((Integer)HeroPanel.skills.elementAt(items)).intValue());
         }

         dos.writeInt(QuestLog.activeQuests.size());

         for(items = 0; items < QuestLog.activeQuests.size(); ++items) {
            dos.writeInt(((Integer)QuestLog.activeQuests.elementAt(items)).intValue());
         }

         for(items = 0; items < QuestLog.questStates.length; ++items) {
            dos.writeInt(QuestLog.questStates[items]);
         }

         dos.writeInt(HeroPanel.potionSlots.size());

         for(items = 0; items < HeroPanel.potionSlots.size(); ++items) {
            dos.writeInt(((Integer)HeroPanel.potionSlots.elementAt(items)).intValue());
         }

         dos.writeInt(HeroPanel.weaponSlots.size());

         for(items = 0; items < HeroPanel.weaponSlots.size(); ++items) {
            dos.writeInt(((Integer)HeroPanel.weaponSlots.elementAt(items)).intValue());
         }

         dos.writeInt(HeroPanel.armorSlots.size());

         for(items = 0; items < HeroPanel.armorSlots.size(); ++items) {
            dos.writeInt(((Integer)HeroPanel.armorSlots.elementAt(items)).intValue());
         }

         for(items = 0; items < HeroPanel.itemCounts.length; ++items) {
            for(int k = 0; k < HeroPanel.itemCounts[items].length; ++k) {
               dos.writeInt(HeroPanel.itemCounts[items][k]);
            }
         }

         byte[] data = e.toByteArray();
         // An existing store has its record 1 replaced. A missing store is created and the data
         // added; in a new RMS store that first record gets id 1, the id loadGame reads.
         if (this.recordStoreExists(recordName)) {
            RecordStore store = RecordStore.openRecordStore(recordName, false);
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            store = null;
         } else {
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            store = null;
         }

         dos.close();
         dos = null;
         e.close();
         e = null;
         data = null;
         System.gc();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }
}
