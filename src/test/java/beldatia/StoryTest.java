/*
 * Plays the main story from a new game to the credits, checking quest states, rewards and who
 * remains on each map. The helpers build on one another: talk opens and pages a dialogue, win ends
 * the fight that talk started, and storyFight chains the two and then checks that one quest
 * finished (state 3) and the next began (state 1).
 */
package beldatia;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 14 and 15: the ten quests from a new game to the credits, with the five story fights. */
@RunWith(InGame.class)
public class StoryTest extends Play {

   /** Talks to a person and pages the talk through from the given line. */
   static void talk(int kind, int line) {
      talkTo(kind, 0);
      // assertSame demands the very string held in mapLines, so a talk that opened another line
      // fails even if its text were equal.
      assertSame("line " + line, GameScreen.mapLines[line], GameScreen.dialogText);
      pageThrough();
   }

   /** Wins the story fight the last talk started against the given enemy kind. */
   static void win(int kind) {
      assertEquals(2, hero().state);
      assertEquals(kind, GameScreen.enemy.kind);
      // Huge energy and an enemy at 1 life let a single round end the fight; the wait below gives
      // up after a limit of 40.
      hero().energy = 999;
      GameScreen.enemy.life = 1;
      BattleTest.round();
      assertTrue(waitFor(new Until() {
         public boolean done() {
            return GameScreen.enemy == null;
         }
      }, 40));
      waitForMessage();
   }

   /** Talks to a boss, wins the fight it starts and pages through the talk after it, if any. */
   static void storyFight(int boss, int enemy, int talkAfter, int quest) {
      talk(boss, 0);
      win(enemy);
      // A negative talkAfter marks a boss with no talk after the fight, as in storyFight(12, 8,
      // -1, 3).
      if(talkAfter >= 0) {
         assertSame("the talk after the fight", GameScreen.mapLines[talkAfter], GameScreen.dialogText);
         pageThrough();
      }
      quest(quest, quest + 1);
   }

   static void quest(int finished, int started) {
      assertEquals("quest " + finished + " finished", 3, QuestLog.questStates[finished]);
      assertEquals("quest " + started + " started", 1, QuestLog.questStates[started]);
   }

   @Test
   public void theWholeStoryPlaysToTheCredits() {
      newGame();
      talk(2, 0);
      assertEquals(1, QuestLog.questStates[0]);
      enter(0, 80, 90);
      assertNull("the master has left", object(2, 0));
      talk(3, 15);
      quest(0, 1);

      enter(6, 20, 60);
      talk(3, 30);
      storyFight(14, 7, 5, 1);
      assertTrue(HeroPanel.skills.contains(new Integer(1)));
      assertNull("the island lord has gone", object(14, 0));
      talk(3, 11);
      quest(2, 3);

      enter(12, 112, 260);
      talk(7, 9);
      // State 2 lies between started and finished: the orders are taken, but quest 3 only finishes
      // with the fight below.
      assertEquals("orders taken", 2, QuestLog.questStates[3]);
      enter(8, 20, 20);
      storyFight(12, 8, -1, 3);
      assertTrue(HeroPanel.skills.contains(new Integer(2)));
      assertNull(object(12, 0));
      enter(12, 112, 260);
      // Money is read before the talk so the check after it can demand exactly 1000 more for
      // closing quest 4.
      int money = hero().money;
      talk(7, 0);
      quest(4, 5);
      assertEquals(money + 1000, hero().money);

      enter(6, 20, 60);
      talk(3, 33);
      quest(5, 6);
      enter(5, 350, 72);
      storyFight(13, 9, 3, 6);
      assertNull(object(13, 0));

      enter(9, 80, 250);
      storyFight(10, 10, 8, 7);
      assertTrue("learnt at the talk's end", HeroPanel.skills.contains(new Integer(3)));
      waitForMessage();

      enter(11, 112, 20);
      storyFight(11, 11, 4, 8);
      assertNull(object(11, 0));

      enter(10, 80, 176);
      talk(18, 0);
      assertEquals("the lamp opens the credits", GameCanvas.STATE_CREDITS, GameCanvas.state);
      // Twelve presses must leave the selection at CREDITS_TEXT.length - 10, and confirming there
      // returns to the menu with the index reset to 0.
      press(DOWN, 12);
      assertEquals(GameCanvas.CREDITS_TEXT.length - 10, GameCanvas.selectedIndex);
      press(FIRE);
      assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
      assertEquals(0, GameCanvas.selectedIndex);
      assertNotNull("the menu shows again", GameCanvas.splashImage);
   }
}
