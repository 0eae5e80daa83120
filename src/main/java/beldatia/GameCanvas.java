/*
 * Runs a fixed 176 by 208 full-screen game. A background thread in run ticks about every 150 ms,
 * and on each tick it either calls the stage loader or forces a synchronous repaint. paint and
 * keyPressed both branch on the static state field, so drawing and input share state,
 * selectedIndex, scrollOffset and animFrame. animFrame is reused by splash timing, the loading bar
 * and the message banner. A banner set by showMessage is drawn over every screen and blocks all
 * key input until it closes. Background music is one looping MIDI Player: playMusic replaces it
 * and hideNotify releases it.
 */
package beldatia;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The key handlers accept the negative device codes below and, as alternatives, the ASCII digit
 * codes 50, 52, 54, 56 and 53 ('2', '4', '6', '8' and '5').
 */
public class GameCanvas extends FullCanvas implements Runnable {
   static final int KEY_UP = -1;              //上
   static final int KEY_DOWN = -2;            //下
   static final int KEY_LEFT = -3;            //左
   static final int KEY_RIGHT = -4;           //右
   static final int KEY_FIRE = -5;            //确认
   static final int KEY_SOFT_LEFT = -6;       //确认
   static final int KEY_SOFT_RIGHT = -7;      //返回
   /**
    * The two splash states must stay consecutive and sit directly before STATE_MAIN_MENU, because
    * drawSplash moves on with ++state (1 to 2, then 2 to 3).
    */
   static final int STATE_MOBILE_SPLASH = 1;
   static final int STATE_SP_SPLASH = 2;
   static final int STATE_MAIN_MENU = 3;
   static final int STATE_BACKGROUND = 4;
   static final int STATE_ABOUT = 5;
   static final int STATE_LOADING = 6;
   static final int STATE_GAME = 7;
   static final int STATE_OPTIONS = 8;
   static final int STATE_CREDITS = 9;
   static final int STATE_EXIT = 10;
   static final int STATE_EXTRA = 11;
   static int state;                            //游戏状态
   /**
    * Set only before entering the background or about page, and restored when the right soft key
    * leaves either page.
    */
   static int previousState;                    //上一个状态
   static final int SCREEN_WIDTH = 176;         //屏幕宽度
   static final int SCREEN_HEIGHT = 208;        //屏幕高度
   static boolean running = true;               //游戏运行中
   /**
    * Written only on key presses in the game state and cleared on every release, so a nonzero
    * value means a game key is being held.
    */
   static int lastKeyCode = 0;                  //最后的按键
   /**
    * Read by playMusic before it starts a player, so toggling it from the main menu affects only
    * players created later.
    */
   static boolean musicEnabled = true;          //是否启动音乐
   static boolean messageVisible = false;       //消息是否可见
   static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); //字体
   static final int SCROLL_ROW_HEIGHT_A = 36;
   static final int SCROLL_ROW_HEIGHT_B = 40;
   /**
    * 20 is Graphics.TOP | Graphics.LEFT (16 + 4), and 17 below is Graphics.TOP | Graphics.HCENTER
    * (16 + 1).
    */
   static final int TEXT_ANCHOR_TOP_LEFT = 20;
   static final int TEXT_ANCHOR_CENTER_TOP = 17;
   /**
    * Shared by the main-menu cursor and the credits page, where it is the first visible line; both
    * reset it to 0 when they hand over.
    */
   static int selectedIndex = 0;
   /**
    * The first visible line of the background and about pages; it is reset to 0 whenever either
    * page is left.
    */
   int scrollOffset;
   /**
    * Order matters: handleMainMenuKey acts on indexes 0 to 5, and drawMainMenu adds an on or off
    * suffix only at index 2.
    */
   static final String[] MAIN_MENU_ITEMS = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u97f3\u6548", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
   /**
    * Every scrolling text array must hold at least ten lines, because the draw loops always read
    * from the offset up to the offset plus 9.
    */
   static final String[] BACKGROUND_TEXT = {"***\u6e38\u620f\u80cc\u666f***", "\u4f20\u8bf4\u4eba\u95f4\u7684\u5149\u660e\u548c\u5e73\u5b89", "\u4e0e\u4e7e\u5764\u6bbf\u91cc\u7684\u795e\u706f\u662f\u606f", "\u606f\u76f8\u5173\u7684\uff0c\u795e\u706f\u4eae\u5219\u4f17", "\u751f\u5b89\u547d\uff0c\u795e\u706f\u706d\u5219\u7fa4\u9b54", "\u654c\u821e\uff0c\u6d8c\u5165\u4eba\u95f4\u3002\u4e94\u5343", "\u5e74\u6765\uff0c\u795e\u706f\u5728\u592a\u767d\u661f\u541b", "\u7684\u638c\u7ba1\u4e0b\u957f\u7167\u4e0d\u706d\uff0c\u7136", "\u800c\u4e5f\u602a\u4eba\u95f4\u4f17\u751f\u6076\u884c\u592a", "\u8fc7\uff0c\u8be5\u6709\u6b64\u52ab\u3002\u6843\u82b1\u798f", "\u5730\u7684\u6c38\u751f\u83e9\u8428\u8fc7\u5341\u4e07\u5927", "\u5bff\uff0c\u592a\u767d\u661f\u541b\u524d\u53bb\u4e3a\u4ed6", "\u62dc\u5bff\uff0c\u800c\u98ce\u9b54\u7a9f\u4e3b\u9ed1\u98ce", "\u718a\u7f62\u8d81\u6b64\u65f6\u673a\uff0c\u7184\u706d\u795e", "\u706f\uff0c\u5077\u8d70\u706f\u82af\uff0c\u4ece\u6b64\u4eba", "\u95f4\u591a\u4e8b\u4e5f!", "", "***\u6e38\u620f\u7b80\u4ecb***", "\u672c\u6e38\u620f\u62e5\u6709\u6e05\u65b0\u7684\u753b\u9762", "\uff0c\u767e\u542c\u4e0d\u538c\u7684\u97f3\u4e50\uff0c\u5e9e", "\u5927\u7684\u573a\u666f\uff0c\u62e5\u6709\u4e0d\u540c\u7684", "\u534e\u4e3d\u653b\u51fb\u6548\u679c\u3002\u4e3b\u89d2\u7384", "\u5929\u5e26\u7740\u6740\u5e08\u4e4b\u4ec7\u8d70\u4e0a\u4e86", "\u9664\u5f3a\u6276\u5f31\u7684\u82f1\u96c4\u9053\u8def\uff0c", "\u4e3a\u4e86\u4eba\u95f4\u4f17\u751f\u7684\u5e73\u5b89\u548c", "\u81ea\u5df2\u7684\u610f\u4e2d\u4eba\uff0c\u4e00\u8def\u65a9", "\u9664\u9b54\uff0c\u5386\u7ecf\u5343\u8f9b\u4e07\u82e6\u3002", "\u795d\u5927\u5bb6\u65e9\u65e5\u901a\u5173!", "", "***\u6309\u952e\u4fe1\u606f***", "\u5de6\u8f6f\u952e\uff1a\u786e\u8ba4/\u9009\u62e9", "\u6570\u5b57\u952e5:\u786e\u8ba4/\u9009\u62e9", "\u4e2d\u95f4\u952e\uff1a\u786e\u8ba4/\u9009\u62e9", "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de", "\u65b9\u5411\u952e\uff1a\u7ffb\u52a8\u9009\u9879", "\u6570\u5b57\u952e2\u30014\u30016\u30018\u4e0e\u65b9","\u5411\u952e\u529f\u80fd\u76f8\u540c\u3002", "\u5de6\u8f6f\u952e\uff1a\u5728\u6e38\u620f\u4e2d\uff0c\u5f53","\u73a9\u5bb6\u9760\u8fd1\u6e38\u620f\u4e2d\u4eba\u7269\u65f6","\u70b9\u51fb\u4f1a\u8fdb\u884c\u5bf9\u8bdd\uff0c\u5426\u5219","\u4f1a\u8c03\u51fa\u526f\u83dc\u5355\u3002", "\u5de6\u8f6f\u952e\uff1a\u5bf9\u8bdd\u65f6\u7ffb\u9875"};
   /**
    * 17 lines, so handleAboutKey caps scrollOffset at 7.
    */
   static final String[] ABOUT_TEXT = {"应用名称：", "乾坤伏魔录", "版本号：v1.0", "发行商：", "示例发行", "有限公司", "中国地区独家发行", "wap.example", "客服电话:", "010-00000000", "客户信箱:", "service@publisher.example", "内容提供：", "示例游戏", "工作室", "联系电话:", "025-00000000"};
   static final String[] IN_GAME_MENU_ITEMS = {"\u7ee7\u7eed\u6e38\u620f", "\u73a9\u5bb6\u72b6\u6001", "\u9053\u5177\u88c5\u5907", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u97f3\u6548", "\u56de\u4e3b\u83dc\u5355"};
   /**
    * Holds the current splash image during the splash states and the logo in the main menu; when
    * it is null, the menu draws a black screen instead.
    */
   static Image splashImage;
   /**
    * Static but assigned in the constructor; every game-state paint and key path dereferences
    * gameData.player.
    */
   static GameScreen gameData;
   /**
    * A per-paint counter that drawSplash, drawProgressBar and drawMessage all read and change.
    */
   static int animFrame;
   /**
    * 19 lines, so handleCreditsKey caps selectedIndex at 9.
    */
   static String[] CREDITS_TEXT = {"**\u606d\u559c\u60a8\u7206\u673a\u4e86**", "\u611f\u8c22\u4f60\u4f7f\u7528\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c", "\u5ba4\u7684\u4ea7\u54c1\uff0c\u672c\u5de5\u4f5c\u81ea\u6210", "\u7acb\u4ee5\u6765\uff0c\u4e00\u76f4\u4ee5\u79ef\u6781\u7684", "\u5de5\u4f5c\u6001\u5ea6\uff0c\u52e4\u6073\u7684\u5de5\u4f5c", "\u4f5c\u98ce\uff0c\u672c\u7740\u4e00\u9897\u670d\u52a1\u7684", "\u5fc3\u4e3a\u5e7f\u5927\u7528\u6237\u63d0\u4f9b\u5404\u7c7b", "\u5a31\u4e50\u4ea7\u54c1\u3002", "\u672c\u5de5\u4f5c\u5ba4\u8fd1\u671f\u4e0a\u7ebf\u4e0a\u54c1", "\u5982\u4e0b\u300a\u975e\u51e1\u516c\u4e3b\u897f\u745e\u300b", "\u300a\u706b\u5f71\u67aa\u624b\u300b\u300a\u94c2\u91d1\u5f39", "\u5934\u300b\u300a\u5973\u795e\u8f6c\u751f\u300b\u300a\u5927", "\u5185\u5bc6\u63a2\u300b\u300a\u9b54\u5e7b\u4e16\u754c\u300b", "\u8fd8\u6709\u4e00\u6b3e\u7684\u514d\u8d39\u7f51\u7edc\u4ea7", "\u54c1\u300aCIE\u300b\uff0c\u96c6\u6210\u4e86\u56fe", "\u6587\u804a\u5929\uff0c\u65b0\u95fb\uff0c\u5c0f\u8bf4\uff0c", "\u8bba\u8c08\u7b49\u529f\u80fd\uff0c\u4e0b\u8f7d\u5730\u5740:", "http://cie.example", "\u656c\u8bf7\u5927\u5bb6\u4e0b\u8f7d\u8bd5\u7528!"};
   /**
    * Checked only when the message banner finishes: it hands the turn away from the player and
    * restarts the enemy at state 1, frame 0.
    */
   static boolean pendingReset = false;
   static String messageText;
   static int messageY;
   /**
    * The number of leading characters drawn on the banner's first line when the text is longer
    * than this.
    */
   static int messageSplitIndex;
   /**
    * At most one player exists; it is null before the first playMusic call and after hideNotify
    * succeeds.
    */
   static Player bgmPlayer;

   //构造方法
   public GameCanvas() {
      this.gameData = new GameScreen();
   }

   //游戏绘图
   protected void paint(Graphics g) {
      // Font state is set again on every paint, so each screen draws with the small system font.
      g.setFont(font);
      switch(state) {
         case STATE_MOBILE_SPLASH:
            this.drawSplash(g, "/image/mobile.png");
            break;
         case STATE_SP_SPLASH:
            this.drawSplash(g, "/image/sp.png");
            break;
         case STATE_MAIN_MENU:
            this.drawMainMenu(g);                      //绘制主菜单
            break;
         case STATE_BACKGROUND:
            this.drawBackground(g);                    //绘制背景
            break;
         case STATE_ABOUT:
            this.drawAbout(g);                         //绘制关于
            break;
         case STATE_LOADING:
            this.drawLoading(g);
            break;
         case STATE_OPTIONS:
         case STATE_EXIT:
         case STATE_EXTRA:
         default:
            break;
         case STATE_GAME:
            // The black clear comes first, so every game mode draws onto a blank frame.
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            // Any exception inside the game drawing is swallowed; that frame shows only what was
            // drawn before it, and the banner still paints afterwards.
            try {
               // Mode 0 redraws without moving, mode 1 moves the player before drawing, and any
               // other mode draws the battle.
               switch(this.gameData.player.state) {
                  case 0:
                     this.gameData.updateCamera();
                     this.gameData.drawMap(g);
                     break;
                  case 1:
                     // The position updates before the camera so the view follows this frame's
                     // move, and exits are checked only after the map is drawn.
                     this.gameData.player.updatePosition();
                     this.gameData.updateCamera();
                     this.gameData.drawMap(g);
                     this.gameData.checkMapExits();
                     // The state check skips the encounter roll when checkMapExits has just
                     // switched to loading. Because the comparison uses the value before the
                     // increment, maybeStartBattle runs only on the frame where the counter reads
                     // 40 and moves to 41.
                     if(state != STATE_LOADING && this.gameData.stepCounter++ == 40) {
                        this.gameData.maybeStartBattle();
                     }
                     break;
                  // Draw order sets the layering. On the player's turn the enemy is drawn first and
                  // the player on top, unless the player's mode is 0. Otherwise the player is drawn
                  // first and the enemy on top.
                  default:
                     this.gameData.drawBattleHud(g);                  
                     if(this.gameData.playerTurn) {                
                        this.gameData.enemy.update(g, this.gameData.player);  
                        if(this.gameData.player.state != 0) {
                           this.gameData.player.render(g, this.gameData);      
                        }
                     } else {
                        this.gameData.player.render(g, this.gameData);         
                        if(this.gameData.enemy != null) {
                           this.gameData.enemy.update(g, this.gameData.player);
                        }
                     }
                     break;    
               }
            } catch(Exception e) {
            }
            break;
         case STATE_CREDITS:
            this.drawCredits(g);
            break;
      }

      // Drawn last, so the banner covers whatever screen is underneath.
      if(messageVisible) {
         this.drawMessage(g);
      }

   }

   public final void keyPressed(int keyCode) {
      // While the banner is showing, every key press is ignored.
      if(!messageVisible) {
         switch(state) {
            case STATE_MOBILE_SPLASH:
            case STATE_SP_SPLASH:
               // Any key on either splash skips straight to the main menu. If the logo fails to
               // load, the state is left unchanged.
               try {
                  splashImage = null;
                  System.gc();
                  splashImage = Image.createImage("/image/logo.png");
                  animFrame = 0;
                  state = STATE_MAIN_MENU;
                  return;
               } catch (Exception e) {
                  return;
               }
            case STATE_MAIN_MENU:               //主菜单按键响应
               this.handleMainMenuKey(keyCode);
               return;
            case STATE_BACKGROUND:               //背景按键相应
               this.handleBackgroundKey(keyCode);
               return;
            case STATE_ABOUT:
               this.handleAboutKey(keyCode);
               return;
            case STATE_LOADING:
            case STATE_OPTIONS:
            case STATE_EXIT:
            case STATE_EXTRA:
            default:
               break;
            case STATE_GAME:               //游戏中的按键响应
               lastKeyCode = keyCode;                    //最后一次键值
               switch(this.gameData.player.state) {
                  case 0:
                     // In mode 0, overlay selects which sub-screen receives keys. 0 means free
                     // on the map, and 5 or unknown values drop the key.
                     switch(this.gameData.player.overlay) {  
                        case 1:
                           this.gameData.handleDialogKey(keyCode);
                           return;
                        case 2:
                           this.gameData.handleGameMenuKey(keyCode);
                           return;
                        case 3:
                           this.gameData.handleStatusKey(keyCode);   //人物状态
                           return;
                        case 4:
                           this.gameData.handleEquipKey(keyCode);
                           return;
                        case 6:
                           this.gameData.handleShopBuyKey(keyCode);  //购买按键
                           return;
                        case 7:
                           this.gameData.handleShopSellKey(keyCode); //销售按键
                           return;
                        case 5:
                        default:
                           break;
                        case 0:                                     
                           // In free map mode, any key first switches the player to walking mode
                           // 1, including the confirm keys that then run checkMapEvents.
                           this.gameData.player.state = 1;
                           switch(keyCode) {
                              case KEY_UP:                   
                              case 50:
                                 this.gameData.player.direction = 2;      //朝上
                                 return;
                              case KEY_LEFT:
                              case 52:
                                 this.gameData.player.direction = 0;      //朝左
                                 return;
                              case KEY_RIGHT:
                              case 54:
                                 this.gameData.player.direction = 1;      //朝右
                                 return;
                              case KEY_DOWN:
                              case 56:
                                 this.gameData.player.direction = 3;      //朝下
                                 return;
                              case KEY_SOFT_LEFT:
                              case KEY_FIRE:
                              case 53:                                    //确认
                                 this.gameData.checkMapEvents();
                                 return;
                              default:
                                 return;
                           }
                     }
                     return;
                  case 1:                                         //移动
                     // In walking mode, a key only re-aims the direction; a DOWN key falls through
                     // to the default return.
                     this.gameData.player.state = 1;
                     switch(keyCode) {
                        case KEY_UP:                   
                        case 50:
                           this.gameData.player.direction = 2;            //朝上
                           return;
                        case KEY_LEFT:
                        case 52:
                           this.gameData.player.direction = 0;            //朝左
                           return;                                
                        case KEY_RIGHT:
                        case 54:
                           this.gameData.player.direction = 1;            //朝右
                           return;
                        case KEY_DOWN:
                        case 56:
                           this.gameData.player.direction = 3;            //朝下
                        default:
                           return;
                     }
                  case 2:                                           //战斗状态
                     // Battle input is taken only on the player's turn and while no damage is being
                     // shown.
                     if(this.gameData.playerTurn && !this.gameData.player.showDamage) {
                        this.gameData.handleBattleKey(keyCode);
                     }
                  // The battle case falls through here, so every path in the game branch returns
                  // and never reaches the credits handler.
                  default:
                     return;
               }
            case STATE_CREDITS:
               this.handleCreditsKey(keyCode);
         }
      }
   }

   public final void keyReleased(int keyCode) {          //按键取消
      // Cleared on any release, whichever key was released.
      lastKeyCode = 0;
   }

   /**
    * Counts paints with animFrame. The call that sees 0 loads and draws the image. The call that
    * brings the counter to 20, about 3 s at 150 ms per tick, moves to the next state and resets
    * the counter, so the next splash loads its own image on its first paint. The prompt string is
    * drawn on every paint at y 160.
    */
   private final void drawSplash(Graphics g, String path) {
      try {
         if(animFrame++ == 0) {
            splashImage = null;
            System.gc();                                      //调用垃圾回收器
            splashImage = Image.createImage(path);            //路径
            g.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
         } else if(animFrame == 20) {
            ++state;
            animFrame = 0;
            // Only the step from the second splash to the menu lands on STATE_MAIN_MENU, so the
            // logo is loaded once, before the menu's first paint.
            if(state == STATE_MAIN_MENU) {
               splashImage = null;
               System.gc();
               splashImage = Image.createImage("/image/logo.png");
            }
         }

         g.setColor(0);
         g.drawString("\u6309\u4efb\u610f\u952e\u8fdb\u5165", 88, 160, TEXT_ANCHOR_CENTER_TOP);
      } catch (IOException e) {
         ;
      }
   }

   /**
    * Draws the logo centred at (88, 104) and only the selected item's label at y 184; up and down
    * in handleMainMenuKey change which label is shown.
    */
   private final void drawMainMenu(Graphics g) {
      if(splashImage != null) {
         g.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
         g.setColor(0);
         if(selectedIndex == 2) {
            if(musicEnabled) {
               // Index 2 shows the sound item with one of two suffixes, chosen by musicEnabled.
               gameData.drawOutlinedText(g, MAIN_MENU_ITEMS[selectedIndex] + "  \u5f00", 88, 184, TEXT_ANCHOR_CENTER_TOP);
            } else {
               gameData.drawOutlinedText(g, MAIN_MENU_ITEMS[selectedIndex] + "  \u5173", 88, 184, TEXT_ANCHOR_CENTER_TOP);
            }
         } else {
            gameData.drawOutlinedText(g, MAIN_MENU_ITEMS[selectedIndex], 88, 184, TEXT_ANCHOR_CENTER_TOP);
         }

      } else {
         // Without a logo, the menu is a plain black screen.
         g.setColor(0);
         g.fillRect(0, 0, 176, 208);
      }
   }

   /**
    * Up and down wrap around: from index 0, UP goes to 5, and from 5, DOWN goes to 0.
    */
   private final void handleMainMenuKey(int keyCode) {
      switch(keyCode) {
         case KEY_UP:
         case 50:
            if(selectedIndex > 0) {
               --selectedIndex;
            } else {
               selectedIndex = MAIN_MENU_ITEMS.length - 1;
            }
            return;
         default:
            return;
         case KEY_DOWN:
         case 56:
            if(selectedIndex < MAIN_MENU_ITEMS.length - 1) {
               ++selectedIndex;
            } else {
               selectedIndex = 0;
            }
            return;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
         case 53:
            switch(selectedIndex) {
               case 0:
                  try {
                     // The state changes to loading first, so even if a later step throws, the run
                     // loop starts loading with whatever reset has been done.
                     state = STATE_LOADING;
                     splashImage = null;
                     System.gc();
                     selectedIndex = 0;
                     this.gameData.player.reset();  //置零到一些初始化
                     QuestLog.clearQuests();
                     Npc.flags = 0;
                     playMusic(1);
                  } catch (Exception e) {
                     ;
                  }
                  return;
               case 1:
                  // Continuing needs a record store named "game". Otherwise a banner appears at y
                  // 104 whose text breaks after 9 characters.
                  if(gameData.recordStoreExists("game")) {
                     state = STATE_LOADING;
                     splashImage = null;
                     System.gc();
                     selectedIndex = 0;
                     animFrame = 0;
                     this.gameData.loadGame("game");
                     return;
                  }

                  showMessage("\u6682\u65e0\u6e38\u620f\u8bb0\u5f55\uff01", 104, 9);
                  return;
               case 2:
                  if(musicEnabled) {
                     musicEnabled = false;
                  } else {
                     musicEnabled = true;
                  }
                  return;
               case 3:
                  // The menu state is saved so the right soft key on the next page comes back
                  // here.
                  previousState = state;
                  state = STATE_BACKGROUND;
                  return;
               case 4:
                  previousState = state;
                  state = STATE_ABOUT;
                  return;
               case 5:
                  // The run loop sees this state on its next tick and ends the game there.
                  state = STATE_EXIT;
                  return;
               default:
                  return;
            }
      }
   }

   /**
    * Draws ten rows starting at scrollOffset. Row r sits at y = 20 + 16r + 2r = 20 + 18r, so row 3
    * is at 74 and row 9 at 182, inside the 208-pixel height.
    */
   private final void drawBackground(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.setColor(16777215);

      for(int i = this.scrollOffset; i < this.scrollOffset + 10; ++i) {
         g.drawString(BACKGROUND_TEXT[i], 8, 20 + ((i - this.scrollOffset) << 4) + ((i - this.scrollOffset) << 1), TEXT_ANCHOR_TOP_LEFT);
      }

   }

   private final void handleBackgroundKey(int keyCode) {
      switch(keyCode) {
         case KEY_UP:
         case 50:
            // scrollOffset stays in 0 … length-10. For the 42 background lines, the highest offset
            // is 32.
            this.scrollOffset = this.scrollOffset > 0?--this.scrollOffset:0;
            return;
         case KEY_DOWN:
         case 56:
            // Clamps at length - 10 so the last page still fills all ten rows.
            this.scrollOffset = this.scrollOffset < BACKGROUND_TEXT.length - 10?++this.scrollOffset:BACKGROUND_TEXT.length - 10;
            return;
         // Resets the scroll and returns to the saved state, then falls through to the default
         // return.
         case KEY_SOFT_RIGHT:
            this.scrollOffset = 0;
            state = previousState;
         default:
            return;
      }
   }

   /**
    * Same ten-row layout as drawBackground, over the 17 about lines.
    */
   private final void drawAbout(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.setColor(16777215);

      for(int i = this.scrollOffset; i < this.scrollOffset + 10; ++i) {
         g.drawString(ABOUT_TEXT[i], 8, 20 + ((i - this.scrollOffset) << 4) + ((i - this.scrollOffset) << 1), TEXT_ANCHOR_TOP_LEFT);
      }

   }

   /**
    * Same clamping as handleBackgroundKey, so scrollOffset stays in 0 to 7.
    */
   private final void handleAboutKey(int keyCode) {
      switch(keyCode) {
         case KEY_UP:
         case 50:
            this.scrollOffset = this.scrollOffset > 0?--this.scrollOffset:0;
            return;
         case KEY_DOWN:
         case 56:
            this.scrollOffset = this.scrollOffset < ABOUT_TEXT.length - 10?++this.scrollOffset:ABOUT_TEXT.length - 10;
            return;
         case KEY_SOFT_RIGHT:
            this.scrollOffset = 0;
            state = previousState;
         default:
            return;
      }
   }

   /**
    * Shows a label joined to the city name at index GameScreen.stage, with the progress bar below
    * it; drawLoading itself leaves animFrame unchanged.
    */
   private final void drawLoading(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.setColor(16777215);
      g.drawString("\u767b\u9646" + GameScreen.cityNames[GameScreen.stage], 88, 88, TEXT_ANCHOR_CENTER_TOP); 
      this.drawProgressBar(g);
   }

   /**
    * The bar is 20 pixels per animFrame step (16 + 4), drawn as two one-pixel lines at y 114 and
    * 115 in two colours. For example, an animFrame of 5 draws from x 18 to x 118.
    */
   private final void drawProgressBar(Graphics g) {
      g.setColor(244, 219, 41);
      g.drawLine(18, 115, 18 + (animFrame << 4) + (animFrame << 2), 115);
      g.setColor(203, 96, 7);
      g.drawLine(18, 114, 18 + (animFrame << 4) + (animFrame << 2), 114);
   }

   /**
    * Uses selectedIndex as the scroll offset, with the same 18-pixel row spacing as the other text
    * pages.
    */
   public final void drawCredits(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.setColor(16777215);

      for(int i = selectedIndex; i < selectedIndex + 10; ++i) {
         g.drawString(CREDITS_TEXT[i], 8, 20 + ((i - selectedIndex) << 4) + ((i - selectedIndex) << 1), TEXT_ANCHOR_TOP_LEFT);
      }

   }

   /**
    * Any confirm key or the right soft key returns to the main menu; up and down scroll within 0
    * to 9.
    */
   private final void handleCreditsKey(int keyCode) {
      switch(keyCode) {
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
         case 53:
         case KEY_SOFT_RIGHT:
            // The logo loads first, so the menu shows even when stopping the music throws: the
            // ending has closed the player, and hideNotify may have dropped it. Either exception is
            // swallowed and the main menu is still entered.
            try {
               splashImage = Image.createImage("/image/logo.png");
               bgmPlayer.stop();
               
            } catch (Exception e) {
               ;
            }

            // The cursor goes back to the first menu item, and the repaint is requested right
            // away.
            selectedIndex = 0;
            state = STATE_MAIN_MENU;
            this.repaint();
         default:
            break;
         case KEY_UP:
         case 50:
            selectedIndex = selectedIndex > 0?--selectedIndex:0;
            break;
         case KEY_DOWN:
         case 56:
            selectedIndex = selectedIndex < CREDITS_TEXT.length - 10?++selectedIndex:CREDITS_TEXT.length - 10;
      }

   }

   /**
    * Animates the banner by paint count. Paints that leave animFrame at 1 to 4 grow black bands of
    * 5 to 20 pixels above and below messageY. Values 5 to 19 show the full 40-pixel band with
    * text, and 20 to 23 shrink the bands by 15, 10, 5 and then 0 pixels. At 24 the banner closes.
    * Its timing depends on animFrame's value when the banner appears, because showMessage does not
    * reset it.
    */
   private final void drawMessage(Graphics g) {
      if(animFrame++ < 4) {
         g.setColor(0);
         g.fillRect(0, messageY - animFrame * 5, 176, animFrame * 5);
         g.fillRect(0, messageY, 176, animFrame * 5);
      } else if(animFrame < 20) {
         g.setColor(0);
         g.fillRect(0, messageY, 176, 20);
         g.fillRect(0, messageY - 20, 176, 20);
         g.setColor(16777215);
         // Longer text is split in two at messageSplitIndex, with lines at messageY - 18 and
         // messageY; shorter text is drawn once at messageY - 6.
         if(messageText.length() > messageSplitIndex) {
            g.drawString(messageText.substring(0, messageSplitIndex), 88, messageY - 18, TEXT_ANCHOR_CENTER_TOP);
            g.drawString(messageText.substring(messageSplitIndex), 88, messageY, TEXT_ANCHOR_CENTER_TOP);
         } else {
            g.drawString(messageText, 88, messageY - 6, TEXT_ANCHOR_CENTER_TOP);
         }
      } else if(animFrame < 24) {
         g.setColor(0);
         g.fillRect(0, messageY - (23 - animFrame) * 5, 176, (23 - animFrame) * 5);
         g.fillRect(0, messageY, 176, (23 - animFrame) * 5);
      } else {
         // Closing resets the shared counter and clears the text, so key input resumes on the next
         // press.
         animFrame = 0;
         messageText = null;
         System.gc();
         messageVisible = false;
         // A deferred battle reset runs only after the message finishes. It needs gameData.enemy
         // to be non-null.
         if(pendingReset) {
            pendingReset = false;
            this.gameData.playerTurn = false;
            this.gameData.enemy.state = 1;
            this.gameData.enemy.frame = 0;
         }
      }

   }

   /**
    * Only sets the fields; the banner appears on the next paint and runs through drawMessage's
    * frames.
    */
   public static void showMessage(String text, int y, int splitIndex) {
      messageText = text;
      messageY = y;
      messageSplitIndex = splitIndex;
      messageVisible = true;
   }

   /**
    * Closes any current player first, then loads "/music/" + id + ".mid" (for example, id 3 gives
    * "/music/3.mid"). The track loops without end (loop count -1) and is realized and prefetched
    * even while music is off, but it starts only when musicEnabled is true. A failure is printed,
    * and bgmPlayer keeps whatever was assigned before the throw.
    */
   public static final void playMusic(int id) {
      if(bgmPlayer != null) {
         bgmPlayer.close();
         bgmPlayer = null;
         System.gc();
      }

      try {
         // Class.forName(...).getClass() gives java.lang.Class, and the absolute path makes
         // getResourceAsStream resolve from the root of the application's resources.
         InputStream stream = Class.forName("java.lang.String").getClass().getResourceAsStream("/music/" + id + ".mid");
         bgmPlayer = Manager.createPlayer(stream, "audio/midi");
         bgmPlayer.setLoopCount(-1);
         bgmPlayer.realize();
         bgmPlayer.prefetch();
         if(musicEnabled) {
            bgmPlayer.start();
         }

         // The stream is closed only after prefetch, once the player has been built from it.
         stream.close();
         stream = null;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * When the canvas is shown again during play, modes 0 and 1 restore the stage music and modes 2
    * and 3 play track 3; other states restart no music.
    */
   public void showNotify() {
      if(state == STATE_GAME) {
         switch(this.gameData.player.state) {
            case 0:
            case 1:
               GameScreen.updateMusicForStage();
               break;
            case 2:
            case 3:
               playMusic(3);
               break;
            default:
                break;
         }
      }

   }

   /**
    * Stops and releases the player when the canvas is hidden. An exception, such as one from a
    * null player, is ignored.
    */
   public void hideNotify() {
      try {
         bgmPlayer.stop();
         bgmPlayer.close();
         bgmPlayer = null;
      } catch (Exception e) {
      }

   }

   /**
    * Each tick aims for 150 ms. serviceRepaints blocks until paint has run, so the paint time
    * counts toward the tick. For example, 40 ms of work sleeps 110 ms, and a tick of 150 ms or
    * more still sleeps 20 ms.
    */
   public void run() {
      try {
         while(running) {
            long startTime = System.currentTimeMillis();
            System.gc();
            switch(state) {
               // During loading, the tick calls the stage loader instead of painting, so no
               // loading frame is drawn on that tick.
               case STATE_LOADING:
                  gameData.reloadStage();
                  break;
               default:
                  repaint();
                  serviceRepaints();
                  break;
               case STATE_EXIT:
                  // Clearing running ends the loop after this tick's sleep.
                  running = false;
                  BeldatiaMID.exitGame();
                  break;
            }

            long elapsed = System.currentTimeMillis() - startTime;
            if(elapsed < 150L) {
               Thread.sleep(150L - elapsed);
            } else {
               Thread.sleep(20L);
            }
         }
      } catch (InterruptedException e) {
         ;
      }

   }

}
