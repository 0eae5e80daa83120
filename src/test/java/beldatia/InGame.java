package beldatia;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the game as its host runs it: the MIDlet is started once per JVM in
 * MicroEmulator's headless mode, and the test class is loaded by the MIDlet's own class loader, so
 * it reads and drives the running game. Surefire forks a JVM per test class.
 */
public class InGame extends BlockJUnit4ClassRunner {
   private static MIDletClassLoader loader;
   /** Classes the MIDlet's loader must take from the runner's side: JUnit's annotations and this class. */
   private static final Class[] SHARED = {org.junit.Test.class, org.junit.Before.class, org.junit.runner.RunWith.class, InGame.class};

   public InGame(Class<?> test) throws Exception {
      super(loader().loadClass(test.getName()));
   }

   private static synchronized MIDletClassLoader loader() throws Exception {
      if(loader == null) {
         Headless.main(new String[] {"--rms", "memory", "--appclassloader", "delegating", "beldatia.BeldatiaMID"});
         loader = (MIDletClassLoader)MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
         loader.addURL(InGame.class.getProtectionDomain().getCodeSource().getLocation());
         for(int i = 0; i < SHARED.length; ++i) {
            loader.disableClassPreporcessing(SHARED[i]);
         }
      }
      return loader;
   }

   /** Sends a key to the phone's display, as the keypad does. */
   public static void key(int keyCode, boolean down) {
      if(down) {
         MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
      } else {
         MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
      }
   }

   /** The MIDlet the emulator runs now: the game, or after it ends, the emulator's launcher. */
   public static Object currentMidlet() {
      return MIDletBridge.getCurrentMIDlet();
   }
}
