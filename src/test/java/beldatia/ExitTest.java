/*
 * Checks that the main menu's last entry stops the frame loop and ends the MIDlet, so the emulator
 * no longer runs the game.
 */
package beldatia;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 16: the main menu's last item ends the MIDlet. */
@RunWith(InGame.class)
public class ExitTest extends Play {

   @Test
   public void lastMenuItemEndsTheMidlet() {
      assertSame(BeldatiaMID.midlet, InGame.currentMidlet());
      assertTrue(waitForState(GameCanvas.STATE_MAIN_MENU, 50));
      // UP wraps from the first item to the last, index 5.
      press(UP);
      assertEquals(5, GameCanvas.selectedIndex);
      press(FIRE);
      assertTrue(waitFor(new Until() {
         public boolean done() {
            return !GameCanvas.running && InGame.currentMidlet() != BeldatiaMID.midlet;
         }
      }, 10));
   }
}
