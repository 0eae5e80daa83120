/*
 * Checks the main menu's cursor wrap and music toggle. It also checks that help and about scroll
 * and return to the screen they were opened from, including help opened from the in-game menu.
 */
package beldatia;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 2 and 3: the main menu, and the help and about pages. */
@RunWith(InGame.class)
public class MenuTest extends Play {

   @Before
   public void atMainMenu() {
      // Tests in a class share one running game, so each waits for the main menu and starts on the
      // first item.
      waitForState(GameCanvas.STATE_MAIN_MENU, 50);
      GameCanvas.selectedIndex = 0;
   }

   @Test
   public void itemsWrapAndItemTwoTogglesMusic() {
      press(UP);
      // There are six items: UP from the first wraps to the last.
      assertEquals(5, GameCanvas.selectedIndex);
      press(DOWN);
      assertEquals(0, GameCanvas.selectedIndex);
      press(DOWN, 2);
      assertEquals(2, GameCanvas.selectedIndex);
      boolean music = GameCanvas.musicEnabled;
      press(FIRE);
      assertEquals(!music, GameCanvas.musicEnabled);
      press(FIRE);
      assertEquals(music, GameCanvas.musicEnabled);
      assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
   }

   @Test
   public void helpAndAboutScrollAndReturnWhereOpened() {
      // Item 3 opens help; two DOWNs and one UP leave it scrolled by 1.
      press(DOWN, 3);
      press(FIRE);
      assertEquals(GameCanvas.STATE_BACKGROUND, GameCanvas.state);
      press(DOWN, 2);
      press(UP);
      assertEquals(1, BeldatiaMID.canvas.scrollOffset);
      press(SOFT_RIGHT);
      assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);

      // Back on the main menu the cursor stays on help, so one DOWN reaches about.
      press(DOWN);
      press(FIRE);
      assertEquals(GameCanvas.STATE_ABOUT, GameCanvas.state);
      press(DOWN, 9);
      assertEquals("the last page still shows ten lines", GameCanvas.ABOUT_TEXT.length - 10, BeldatiaMID.canvas.scrollOffset);
      press(SOFT_RIGHT);
      assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
      // Leaving resets the scroll for the next page.
      assertEquals(0, BeldatiaMID.canvas.scrollOffset);

      // Opened from the in-game menu, help returns to it.
      newGame();
      at(80, 90);
      press(FIRE);
      opened();
      // Entry 4 of the in-game menu is help.
      press(DOWN, 4);
      press(FIRE);
      assertEquals(GameCanvas.STATE_BACKGROUND, GameCanvas.state);
      press(SOFT_RIGHT);
      assertEquals(GameCanvas.STATE_GAME, GameCanvas.state);
      assertEquals(2, hero().overlay);
   }
}
