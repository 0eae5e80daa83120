/*
 * Checks the start: the game begins on one splash, passes a second to the main menu with its logo
 * loaded, and, once put back on the first splash, jumps straight to the menu on any key.
 */
package beldatia;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 1: the MIDlet's start. */
@RunWith(InGame.class)
public class StartTest extends Play {

   @Test
   public void opensTwoSplashesThenTheMenuAndAKeySkips() {
      assertEquals(GameCanvas.STATE_MOBILE_SPLASH, GameCanvas.state);
      assertTrue(waitForState(GameCanvas.STATE_SP_SPLASH, 30));
      assertTrue(waitForState(GameCanvas.STATE_MAIN_MENU, 30));
      assertNotNull("the menu's logo", GameCanvas.splashImage);

      // Clearing the logo lets the assertion below prove that the key press loads it again.
      GameCanvas.splashImage = null;
      GameCanvas.animFrame = 0;
      GameCanvas.state = GameCanvas.STATE_MOBILE_SPLASH;
      frames(2);
      press(DOWN);
      assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
      assertNotNull(GameCanvas.splashImage);
   }
}
