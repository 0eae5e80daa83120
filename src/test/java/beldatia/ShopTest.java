/*
 * Drives the city's two shop keepers through trades on a fresh game and checks money and holdings
 * after each step. The shared trade helper opens a keeper's menu and picks buy or sell. Each test
 * then buys until the money runs short, closes the menu and sells one bought piece back.
 */
package beldatia;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 12: the two shops of the city buy when the money covers the price, and sell for half. */
@RunWith(InGame.class)
public class ShopTest extends Play {

   /** Talks to a shop keeper and picks buy (0) or sell (1). */
   static void trade(int keeper, int choice) {
      talkTo(9, keeper);
      assertEquals(1, hero().overlay);
      // The chosen option's label must be on screen before the cursor moves, so a menu that never
      // opened fails here and not later.
      assertTrue(Screen.ofMap().shows(game().tradeOptions[choice]));
      press(DOWN, choice);
      press(FIRE);
      assertEquals(6 + choice, hero().overlay);
   }

   @Test
   public void itemShopBuysWhenMoneyCoversAndSellsForHalf() {
      newGame();
      enter(3, 60, 100);
      trade(0, 0);
      press(DOWN);
      // The second entry's listed figure must be on screen; the buy below takes 75 from the
      // starting 100, leaving 25.
      assertTrue(Screen.ofMap().shows(String.valueOf(HeroPanel.itemStats[2][1][2])));
      press(FIRE);
      press(FIRE);
      assertEquals(100 - 75, hero().money);
      assertEquals(1, HeroPanel.itemCounts[2][1]);
      waitForMessage();
      // A second buy with only 25 left must be refused with the shortage message and change
      // neither money nor the item count.
      press(FIRE);
      assertEquals("你的金钱不够，先去赚钱吧!", GameCanvas.messageText);
      assertEquals(25, hero().money);
      assertEquals(1, HeroPanel.itemCounts[2][1]);
      waitForMessage();
      press(SOFT_RIGHT, 2);
      assertEquals(0, hero().overlay);

      trade(0, 1);
      press(DOWN);
      press(FIRE);
      press(FIRE);
      // Selling the 75 piece back pays 75 / 2 = 37 after integer division, so money goes from 25
      // to 62.
      assertEquals("half of 75, rounded down", 25 + 37, hero().money);
      assertFalse(HeroPanel.potionSlots.contains(new Integer(1)));
   }

   @Test
   public void armsShopSellsWeaponsAndArmour() {
      newGame();
      enter(3, 60, 100);
      // 150 covers a 100 weapon and then a 50 piece, which leaves exactly 0, so the third buy is
      // refused.
      hero().money = 150;
      trade(1, 0);
      press(DOWN);
      press(FIRE);
      press(FIRE);
      assertEquals(50, hero().money);
      assertTrue(HeroPanel.weaponSlots.contains(new Integer(1)));
      waitForMessage();
      press(SOFT_RIGHT);
      press(RIGHT);
      press(FIRE);
      press(FIRE);
      assertEquals(0, hero().money);
      assertEquals(2, HeroPanel.itemCounts[1][0]);
      waitForMessage();
      press(FIRE);
      assertEquals(0, hero().money);
      assertEquals(2, HeroPanel.itemCounts[1][0]);
      waitForMessage();
      press(SOFT_RIGHT, 2);

      // Selling the weapon back pays half of its 100 price, raising money from 0 to 50.
      trade(1, 1);
      press(DOWN);
      press(FIRE);
      press(FIRE);
      assertEquals(50, hero().money);
      assertFalse(HeroPanel.weaponSlots.contains(new Integer(1)));
   }
}
