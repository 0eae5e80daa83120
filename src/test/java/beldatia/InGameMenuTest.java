/*
 * Tests the in-game menu, opened with select where no one stands: menu places the hero on an empty
 * spot, opens the list and picks an entry by index. Each test sets up the hero, quests or bag by
 * writing the game's fields, then drives the keys. It checks overlays, messages, music and saved
 * state. hideAndShow covers the display being handed to another screen and back.
 */
package beldatia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 8 to 11 and 17: the game menu, status, items, saving, and pausing. */
@RunWith(InGame.class)
public class InGameMenuTest extends Play {

   /** Opens the game menu where no one stands and picks an item. */
   static void menu(int item) {
      at(80, 90);
      press(FIRE);
      opened();
      // Reset the cursor so that DOWN presses count from the first entry, whatever the menu last
      // showed.
      GameCanvas.selectedIndex = 0;
      press(DOWN, item);
      press(FIRE);
   }

   @Test
   public void selectWhereNoOneStandsOpensTheMenuAndStopsTheMusic() {
      newGame();
      at(80, 90);
      assertNotNull(GameCanvas.bgmPlayer);
      press(FIRE);
      opened();
      assertEquals(2, hero().overlay);
      assertNull("music pauses", GameCanvas.bgmPlayer);
      assertTrue(Screen.ofMap().shows(GameCanvas.IN_GAME_MENU_ITEMS[6]));
      // There are seven entries: UP wraps from 0 to 6, and DOWN wraps back to 0.
      press(UP);
      assertEquals(6, GameCanvas.selectedIndex);
      press(DOWN);
      assertEquals(0, GameCanvas.selectedIndex);
      boolean music = GameCanvas.musicEnabled;
      press(DOWN, 5);
      press(FIRE);
      assertEquals(!music, GameCanvas.musicEnabled);
      // Toggling twice leaves music on as before; five UPs then return to continue at index 0.
      press(FIRE);
      press(UP, 5);
      press(FIRE);
      assertEquals("continue closes it", 0, hero().overlay);
      assertNotNull("and the music comes back", GameCanvas.bgmPlayer);

      QuestLog.startQuest(0);
      // Entry 6 leaves for the main menu, which clears quests and the bag.
      menu(6);
      assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
      assertEquals(0, QuestLog.activeQuests.size());
      assertEquals(0, HeroPanel.weaponSlots.size());
      assertNotNull(GameCanvas.splashImage);
   }

   @Test
   public void statusShowsStatsSkillsAndQuests() {
      newGame();
      HeroPanel.skills.addElement(new Integer(1));
      QuestLog.startQuest(3);
      menu(1);
      assertEquals(3, hero().overlay);
      Screen screen = Screen.ofMap();
      assertTrue(screen.shows(hero().energy + "/" + hero().maxEnergy));
      press(DOWN, 5);
      // Nine rows with six on screen leave at most 3 to scroll.
      assertEquals("nine rows, six shown", 3, game().scrollOffset);
      assertTrue(Screen.ofMap().shows(HeroPanel.itemNames[1][hero().armorIndex]));
      press(RIGHT);
      screen = Screen.ofMap();
      assertTrue(screen.shows(HeroPanel.skillDescriptions[1][0]));
      assertTrue(screen.shows(HeroPanel.skillDescriptions[1][1]));
      assertTrue("its qi cost", screen.shows(String.valueOf(HeroPanel.skillCosts[1])));
      press(RIGHT);
      screen = Screen.ofMap();
      assertTrue(screen.shows(QuestLog.dialogue[3][1]));
      // The third tab press wraps back to the stats tab.
      press(RIGHT);
      assertEquals(0, game().tabIndex);
      press(SOFT_RIGHT);
      assertEquals(2, hero().overlay);
   }

   @Test
   public void equipChecksTheLevelAndFoodRestores() {
      newGame();
      HeroPanel.weaponSlots.addElement(new Integer(1));
      HeroPanel.itemCounts[0][1] = 1;
      HeroPanel.weaponSlots.addElement(new Integer(2));
      HeroPanel.itemCounts[0][2] = 1;
      hero().level = 3;
      menu(2);
      assertEquals(4, hero().overlay);
      // The list holds the starting weapon 0, then 1 and 2, and weapon 2 is chosen. The first
      // select opens its actions and the second equips it.
      press(DOWN, 2);
      press(FIRE);
      press(FIRE);
      assertEquals("level 5 needed", 0, hero().weaponIndex);
      assertEquals("你的等级不够", GameCanvas.messageText);
      waitForMessage();
      press(SOFT_RIGHT);
      press(UP);
      press(FIRE);
      press(FIRE);
      assertEquals(1, hero().weaponIndex);
      // The bag starts with one weapon 0, so the swap makes it 2. Weapon 1 leaves the list once
      // its count is spent.
      assertEquals("the old weapon goes back to the bag", 2, HeroPanel.itemCounts[0][0]);
      assertFalse(HeroPanel.weaponSlots.contains(new Integer(1)));
      waitForMessage();

      press(SOFT_RIGHT);
      press(RIGHT, 2);
      hero().energy = 10;
      press(FIRE);
      press(FIRE);
      // The potion heals 20, from 10 to 30.
      assertEquals(30, hero().energy);
      assertEquals(1, HeroPanel.itemCounts[2][0]);
      waitForMessage();
      press(FIRE);
      // A second potion at 30 energy would pass the maximum, so energy stops there, and the last
      // potion leaves the list.
      assertEquals("capped at the maximum", hero().maxEnergy, hero().energy);
      assertFalse(HeroPanel.potionSlots.contains(new Integer(0)));
      waitForMessage();

      // This is the armour tab; the second action on its only entry discards it.
      press(LEFT);
      press(FIRE);
      press(DOWN);
      press(FIRE);
      assertEquals("discarded", 0, HeroPanel.armorSlots.size());
   }

   @Test
   public void saveAndContinueRestoreTheGame() {
      mainMenu();
      press(DOWN);
      press(FIRE);
      // With no record saved, continue shows a message and stays on the main menu.
      assertEquals("no record yet", GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
      assertTrue(GameCanvas.messageVisible);
      waitForMessage();

      newGame();
      enter(3, 200, 200);
      hero().money = 777;
      hero().level = 4;
      hero().armorIndex = 2;
      QuestLog.startQuest(0);
      QuestLog.finishQuest(0);
      QuestLog.startQuest(1);
      Npc.setFlag(5);
      HeroPanel.skills.addElement(new Integer(2));
      HeroPanel.itemCounts[2][3] = 9;
      // menu() moves the hero to 80, 90 before saving, which is why those are the restored
      // coordinates.
      menu(3);
      assertEquals("保存成功！", GameCanvas.messageText);
      waitForMessage();

      // From entry 3, four UPs wrap to entry 6, which goes back to the main menu.
      press(UP, 4);
      press(FIRE);
      // A new game overwrites every saved field, so continue has to restore them.
      newGame();
      mainMenu();
      press(DOWN);
      press(FIRE);
      assertTrue(waitForState(GameCanvas.STATE_GAME, 100));
      frames(1);
      assertEquals(3, GameScreen.stage);
      // Stage 3's map has 39 rows.
      assertEquals(39, GameScreen.mapRows);
      assertEquals(80, hero().posX);
      assertEquals(90, hero().posY);
      assertEquals(777, hero().money);
      assertEquals(4, hero().level);
      assertEquals(2, hero().armorIndex);
      // Quest 0 was finished (state 3) and quest 1 only started, so one quest is active.
      assertEquals(3, QuestLog.questStates[0]);
      assertEquals(1, QuestLog.questStates[1]);
      assertEquals(1, QuestLog.activeQuests.size());
      assertEquals(1, Npc.isFlagSet(5));
      assertTrue(HeroPanel.skills.contains(new Integer(2)));
      assertEquals(9, HeroPanel.itemCounts[2][3]);
   }

   /** The phone hides the game behind another screen, as for a call, then shows it again. */
   static void hideAndShow() {
      Display display = Display.getDisplay(BeldatiaMID.midlet);
      // Showing a form hides the canvas. That must stop the music within ten frames, and showing
      // the canvas again must restart it.
      display.setCurrent(new Form("call"));
      assertTrue(waitFor(new Until() {
         public boolean done() {
            return GameCanvas.bgmPlayer == null;
         }
      }, 10));
      display.setCurrent(BeldatiaMID.canvas);
      assertTrue(waitFor(new Until() {
         public boolean done() {
            return GameCanvas.bgmPlayer != null;
         }
      }, 10));
   }

   @Test
   public void hiddenGameStopsItsMusicAndShownAgainRestartsIt() {
      newGame();
      hideAndShow();
      assertEquals(GameCanvas.STATE_GAME, GameCanvas.state);
      BattleTest.fight(-1);
      hideAndShow();
      // The fight outlasts the hidden spell, and the hero is still in battle state.
      assertEquals("still fighting", 2, hero().state);
   }
}
