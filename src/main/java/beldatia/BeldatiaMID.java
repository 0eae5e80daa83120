package beldatia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one GameCanvas, shows it from the first splash and runs its frame loop.
 */
public class BeldatiaMID extends MIDlet {
   static GameCanvas canvas;
   static BeldatiaMID midlet;

   protected void startApp() {
      // startApp runs again on resume, when the canvas is still the current screen.
      if(canvas == null) {
         midlet = this;
         canvas = new GameCanvas();
         GameCanvas.state = GameCanvas.STATE_MOBILE_SPLASH;
         Display.getDisplay(this).setCurrent(canvas);
         new Thread(canvas).start();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      GameCanvas.running = false;
   }

   static void exitGame() {
      midlet.notifyDestroyed();
   }
}
