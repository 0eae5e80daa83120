package beldatia;

/**
 * Drives the running game as a player does: keys go through the emulator's display, and the
 * game's own frame loop (150 ms a frame) does the rest. Setting up a scene (a stage, a place, a
 * quest) writes the game's state directly, as a loaded save would.
 */
abstract class Play {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   /** A condition on the game's state, polled once a frame. */
   interface Until {
      boolean done();
   }

   static HeroPanel hero() {
      return GameScreen.player;
   }

   static GameScreen game() {
      return GameCanvas.gameData;
   }

   static void frames(int n) {
      try {
         Thread.sleep(150L * n);
      } catch(InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   /** Waits for the condition, at most the given number of frames, and tells whether it held. */
   static boolean waitFor(Until until, int maxFrames) {
      for(int i = 0; i < maxFrames; ++i) {
         if(until.done()) {
            return true;
         }
         frames(1);
      }
      return until.done();
   }

   /** Presses and releases a key, then lets the game run a frame. */
   static void press(int key) {
      InGame.key(key, true);
      InGame.key(key, false);
      frames(1);
   }

   static void press(int key, int times) {
      for(int i = 0; i < times; ++i) {
         press(key);
      }
   }

   /** Holds a key down for the given number of frames, then releases it and waits for the hero to stop. */
   static void hold(int key, int n) {
      InGame.key(key, true);
      frames(n);
      InGame.key(key, false);
      stopped();
   }

   /** Waits for the hero to stop walking, once the key is up. */
   static void stopped() {
      waitFor(new Until() {
         public boolean done() {
            return hero().state != 1;
         }
      }, 10);
   }

   /**
    * Waits until select on the map has opened a talk or the menu and the hero stands again: the
    * key also sets him walking for a frame, and a key in that frame steers him instead.
    */
   static void opened() {
      waitFor(new Until() {
         public boolean done() {
            return hero().state == 0 && hero().overlay != 0;
         }
      }, 10);
   }

   static void waitForMessage() {
      waitFor(new Until() {
         public boolean done() {
            return !GameCanvas.messageVisible;
         }
      }, 30);
   }

   /** Waits until the game shows the given canvas state. */
   static boolean waitForState(final int state, int maxFrames) {
      return waitFor(new Until() {
         public boolean done() {
            return GameCanvas.state == state;
         }
      }, maxFrames);
   }

   /** Shows the main menu, on its first item, as "back to main menu" leaves the game. */
   static void mainMenu() {
      waitForMessage();
      GameScreen.enemy = null;
      hero().state = 0;
      hero().overlay = 0;
      GameScreen.stage = 0;
      GameScreen.reloadImages = true;
      GameCanvas.selectedIndex = 0;
      // Each screen leaves its cursors at 0 when it closes.
      game().tabIndex = game().scrollOffset = game().cursorIndex = game().subCursorIndex = game().choiceIndex = 0;
      game().subMenuOpen = game().skillMenuOpen = false;
      GameCanvas.state = GameCanvas.STATE_MAIN_MENU;
      frames(1);
   }

   /** Starts a new game from the main menu. */
   static void newGame() {
      mainMenu();
      press(FIRE);
      waitForState(GameCanvas.STATE_GAME, 100);
      frames(1);
   }

   /** Loads a stage with the hero at x, y, as an exit does. */
   static void enter(int stage, int x, int y) {
      GameScreen.stage = stage;
      GameScreen.reloadImages = true;
      hero().posX = x;
      hero().posY = y;
      GameCanvas.state = GameCanvas.STATE_LOADING;
      waitForState(GameCanvas.STATE_GAME, 100);
      frames(1);
   }

   /** Places the hero, standing, at x, y. */
   static void at(int x, int y) {
      hero().posX = x;
      hero().posY = y;
      frames(1);
   }

   /** The first object of the stage with this kind and frame, or null. */
   static Npc object(int kind, int frame) {
      for(int i = 0; i < GameScreen.mapObjects.size(); ++i) {
         Npc o = (Npc)GameScreen.mapObjects.elementAt(i);
         if(o.kind == kind && o.alt == frame) {
            return o;
         }
      }
      return null;
   }

   /** Stands the hero just left of an object and presses select. */
   static void talkTo(int kind, int frame) {
      waitForMessage();
      Npc o = object(kind, frame);
      at(o.posX - 20, o.posY);
      press(FIRE);
      opened();
   }

   /** Pages through the open talk with the left soft key until it closes. */
   static int pageThrough() {
      int pages = 0;
      while(hero().overlay == 1 && pages < 40) {
         press(SOFT_LEFT);
         ++pages;
      }
      return pages;
   }
}
