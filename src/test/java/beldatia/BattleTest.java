/*
 * Drives fights through the running game: fight walks the hero on stage 1 until a random battle
 * starts and can swap in an enemy of a chosen kind. waitForTurn polls until the hero may act
 * again, and round presses select once and waits out both sides' moves. The tests then read the
 * hero's and the enemy's fields to check the damage rule (attack plus weapon bonus less defence,
 * at least 1), armour, poison, skill costs, one item a round, fleeing and defeat.
 */
package beldatia;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 13 and the rules of a fight: damage, its floor, armour, poison, levels, items, fleeing, defeat. */
@RunWith(InGame.class)
public class BattleTest extends Play {

   /** Walks on the mountain until a random fight starts, then faces the given enemy kind (or the drawn one, -1). */
   static void fight(int kind) {
      newGame();
      enter(1, 80, 200);
      // With the counter at 40, the test expects the battle to start within two held frames of
      // walking down.
      game().stepCounter = 40;
      hold(DOWN, 2);
      assertEquals("a fight starts after some walking", 2, hero().state);
      assertNotNull(GameScreen.enemy);
      if(kind >= 0) {
         // A fresh enemy of that kind replaces the drawn one, so its stats row decides every
         // number the test checks.
         GameScreen.enemy = new Enemy(kind, false);
      }
   }

   static void waitForTurn() {
      assertTrue("the hero's turn", waitFor(new Until() {
         public boolean done() {
            // The turn is back once no damage number shows and no attack is playing out. A
            // vanished enemy also ends the wait, so a won fight does not hang it. 60 frames is 9
            // seconds at 150 ms a frame.
            return GameScreen.enemy == null || (GameScreen.playerTurn && !hero().showDamage && hero().state == 2 && !hero().attacking);
         }
      }, 60));
   }

   /** One round: the hero attacks (or uses the chosen skill), then the enemy answers or falls. */
   static void round() {
      waitForTurn();
      press(FIRE);
      assertTrue(waitFor(new Until() {
         public boolean done() {
            // Waiting for the turn to pass first keeps the second waitForTurn from returning
            // before the attack has even begun.
            return !GameScreen.playerTurn;
         }
      }, 20));
      waitForTurn();
   }

   @Test
   public void attackHurtsTheEnemyItAnswersAndAWinPays() {
      fight(-1);
      final Enemy enemy = GameScreen.enemy;
      assertTrue(Screen.ofBattle().shows(Enemy.enemyNames[enemy.kind]));
      int life = enemy.life;
      int energy = hero().energy;
      // This is ten short of the 200 needed for level 2, so the win's experience crosses the
      // threshold.
      hero().experience = 190;
      round();
      // Hero attack 10 plus the starting weapon's 1, less the enemy's defence from column 1 of its
      // stats row.
      assertEquals(life - (10 + 1 - Enemy.stats[enemy.kind][1]), enemy.life);
      assertTrue("the enemy strikes back", hero().energy < energy);

      // One point of life is left, so the next hit ends the fight.
      enemy.life = 1;
      waitForTurn();
      press(FIRE);
      assertTrue(waitFor(new Until() {
         public boolean done() {
            return GameScreen.enemy == null;
         }
      }, 80));
      assertEquals(0, hero().state);
      // The hero starts with 100 money; column 2 of the stats row is the reward and column 3 the
      // experience.
      assertEquals(100 + Enemy.stats[enemy.kind][2], hero().money);
      assertEquals("a level up keeps what passes its threshold", 190 + Enemy.stats[enemy.kind][3] - 200, hero().experience);
      assertEquals(2, hero().level);
      assertEquals(56, hero().maxEnergy);
      assertEquals(hero().maxEnergy, hero().energy);
   }

   @Test
   public void damageRisesWithTheWeaponAndNeverFallsBelowOne() {
      fight(11);
      hero().energy = 999;
      round();
      // Kind 11 has defence 9, so the hit is 10 + 1 - 9 = 2.
      assertEquals(10 + 1 - 9, GameScreen.enemy.damage);
      hero().weaponIndex = 4;
      round();
      assertEquals(10 + HeroPanel.itemStats[0][4][1] - 9, GameScreen.enemy.damage);
      hero().weaponIndex = 0;
      // 1 + 1 - 9 = -7, which the floor raises to 1.
      hero().attack = 1;
      round();
      assertEquals(1, GameScreen.enemy.damage);
   }

   @Test
   public void armourLowersTheHitAndPoisonLastsFiveHits() {
      fight(2);
      GameScreen.enemy.life = 500;
      int energy = hero().energy;
      round();
      // Kind 2 strikes for 5 against the hero's defence of 1.
      assertEquals("attack 5 less defence 1", energy - 4, hero().energy);
      hero().armorIndex = 4;
      energy = hero().energy;
      round();
      assertEquals("never below 1", energy - 1, hero().energy);

      hero().armorIndex = 0;
      hero().poisoned = true;
      // Counting from zero hits, the poison wears off after the fifth.
      hero().poisonHits = 0;
      hero().level = 3;
      for(int hit = 1; hit <= 5; ++hit) {
         assertTrue(hero().poisoned);
         energy = hero().energy;
         round();
         // Each hit costs 4, plus the hero's level of 3, so 7 in all.
         assertEquals("poison adds the level", energy - 4 - 3, hero().energy);
      }
      assertFalse(hero().poisoned);
   }

   @Test
   public void skillsCostQiAndOneItemARound() {
      fight(2);
      GameScreen.enemy.life = 500;
      HeroPanel.skills.addElement(new Integer(0));
      waitForTurn();
      // RIGHT moves to the skill tab; select opens the skill list with skill 0 first.
      press(RIGHT);
      press(FIRE);
      assertTrue(Screen.ofBattle().shows(HeroPanel.skillDescriptions[0][0]));
      int life = GameScreen.enemy.life;
      round();
      assertEquals(60 - 15, hero().mana);
      // Skill 0 costs 15 of the starting 60 qi and adds 8 to the normal 10 + 1 - 1.
      assertEquals(life - (10 + 1 - 1 + 8), GameScreen.enemy.life);

      hero().energy = 10;
      // Two steps right reach the item tab. The first select opens it, and the second uses the
      // first potion, which heals 20.
      press(RIGHT, 2);
      press(FIRE);
      press(FIRE);
      assertEquals(30, hero().energy);
      assertEquals(1, HeroPanel.itemCounts[2][0]);
      waitForTurn();
      press(RIGHT, 2);
      press(FIRE);
      press(FIRE);
      assertEquals("一回合只能使用一次!", GameCanvas.messageText);
      assertEquals(1, HeroPanel.itemCounts[2][0]);
      waitForMessage();
      press(SOFT_RIGHT);
      // Close the message, then go back two tabs to attack, so this round uses a plain hit.
      press(LEFT, 2);
      round();
      // After a round the tabs start from attack again, so the same keys reach the potion.
      press(RIGHT, 2);
      press(FIRE);
      press(FIRE);
      assertEquals("a new round allows another", 0, HeroPanel.itemCounts[2][0]);
   }

   @Test
   public void everySkillPlaysOutWithItsBonus() {
      fight(2);
      GameScreen.enemy.life = 500;
      hero().energy = 999;
      // 200 qi pays for all three skills in a row.
      hero().mana = hero().maxMana = 200;
      for(int skill = 0; skill < 4; ++skill) {
         HeroPanel.skills.addElement(new Integer(skill));
      }
      int[] bonus = {8, 12, 16, 20};
      for(int skill = 1; skill < 4; ++skill) {
         waitForTurn();
         press(RIGHT);
         press(FIRE);
         // DOWN moves the skill list's cursor onto the skill under test.
         press(DOWN, skill);
         int life = GameScreen.enemy.life;
         int qi = hero().mana;
         round();
         assertEquals("skill " + skill, life - (10 + 1 - 1 + bonus[skill]), GameScreen.enemy.life);
         assertEquals(qi - HeroPanel.skillCosts[skill], hero().mana);
      }
   }

   @Test
   public void fleeingEndsTheFight() {
      fight(-1);
      waitForTurn();
      // Tabs wrap: left of the first comes the last, which is the flee tab.
      press(LEFT);
      assertEquals(3, game().tabIndex);
      press(FIRE);
      assertNull(GameScreen.enemy);
      assertEquals(0, hero().state);
      // Fleeing keeps the hero on the stage where the fight began.
      assertEquals(1, GameScreen.stage);
   }

   @Test
   public void defeatSendsTheHeroHomeHealed() {
      fight(2);
      // With one point of energy, the enemy's first answer defeats him.
      hero().energy = 1;
      waitForTurn();
      press(FIRE);
      assertTrue(waitFor(new Until() {
         public boolean done() {
            return GameScreen.stage == 0 && GameCanvas.state == GameCanvas.STATE_GAME;
         }
      }, 80));
      assertNull(GameScreen.enemy);
      assertEquals(80, hero().posX);
      assertEquals(90, hero().posY);
      assertEquals(hero().maxEnergy, hero().energy);
   }
}
