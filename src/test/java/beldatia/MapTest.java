/*
 * Plays the shipped maps. A new game resets quests, flags and the bag, then loads the village.
 * Held arrows move the hero with acceleration, collision and clamping. Exit objects (kind 0) carry
 * him to other stages, where the arrival point must not trigger another exit. Talking with select
 * starts and ends quests and opens chests. Scenes are set by writing the hero's position and the
 * stage, then letting the loading state rebuild the map.
 */
package beldatia;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 4 to 7: new game, walking, exits and talking, on the maps the game ships. */
@RunWith(InGame.class)
public class MapTest extends Play {

   @Test
   public void newGameResetsAndLoadsTheVillage() {
      mainMenu();
      // Dirty the quest, flag and bag state, which the new game must clear.
      QuestLog.startQuest(4);
      Npc.setFlag(3);
      HeroPanel.weaponSlots.addElement(new Integer(3));
      press(FIRE);
      assertTrue(waitForState(GameCanvas.STATE_GAME, 100));
      assertEquals(0, GameScreen.stage);
      assertEquals(80, hero().posX);
      assertEquals(90, hero().posY);
      assertEquals(0, QuestLog.questStates[4]);
      assertEquals(0, QuestLog.activeQuests.size());
      assertEquals(0, Npc.flags);
      assertEquals(1, HeroPanel.weaponSlots.size());
      // A new game gives two of the first potion.
      assertEquals(2, HeroPanel.itemCounts[2][0]);
      assertEquals(26, GameScreen.mapRows);
      assertEquals(13, GameScreen.mapColumns);
      assertEquals("the master stands first while quest 0 is open", 2, ((Npc)GameScreen.mapObjects.elementAt(0)).kind);
      assertNotNull(GameScreen.mapImages[0][0][0]);
      assertNotNull(GameScreen.statusIcons);
   }

   @Test
   public void everyPictureAndTrackTheGameReadsLoads() throws Exception {
      Object[] images = {HeroPanel.heroImage, HeroPanel.effectImage, HeroPanel.shadowImage, GameScreen.portraitImage,
            GameScreen.digitFont, GameScreen.cornerImage, GameScreen.cursorImage, GameScreen.statusIcons};
      for(int i = 0; i < images.length; ++i) {
         assertNotNull("image " + i, images[i]);
      }
      for(int i = 0; i < Npc.npcImages.length; ++i) {
         assertNotNull("person " + i, Npc.npcImages[i]);
      }
      for(int kind = 0; kind < Enemy.spriteSizes.length; ++kind) {
         assertNotNull("enemy " + kind, new Enemy(kind, false).sprite);
      }
      for(int i = 0; i < Enemy.effectSizes.length; ++i) {
         assertNotNull("effect " + i, Enemy.loadEffectImage(i));
      }
      for(int i = 0; i < 4; ++i) {
         // The four tile sheets and four MIDI tracks are parsed to prove the files exist and can
         // be read.
         assertNotNull(javax.microedition.lcdui.Image.createImage("/image/" + i + ".png"));
         assertNotNull(javax.sound.midi.MidiSystem.getSequence(getClass().getResourceAsStream("/music/" + i + ".mid")));
      }
   }

   @Test
   public void heldArrowsWalkAndBlockedTilesStopTheHero() {
      newGame();
      at(80, 90);
      // The key is held by hand so that each frame's speed can be sampled.
      InGame.key(DOWN, true);
      int top = 0;
      for(int i = 0; i < 8; ++i) {
         frames(1);
         top = Math.max(top, hero().speed);
      }
      InGame.key(DOWN, false);
      stopped();
      assertEquals("speeds up to 8 px a frame", 8, top);
      // Starting from 90 at up to 8 px a frame, he passes 150.
      assertTrue(hero().posY > 150);
      assertTrue("the camera follows", GameScreen.cameraY > 0);
      assertEquals(3, hero().direction);

      // Tiles in columns 2 to 4 of rows 12 to 14 are blocked: the feet stop on row 12's top edge.
      at(40, 100);
      hold(DOWN, 12);
      // Tiles are 16 px, so row 12's top is at 192, and the hero's y sits his hit height above it.
      assertEquals(12 * 16 - hero().hitHeight, hero().posY);
      // Half over the block's edge, he slides round the corner.
      at(74, 100);
      hold(DOWN, 20);
      assertTrue(hero().posX > 74);
      assertTrue(hero().posY > 240);
      // Map edges clamp him.
      hold(LEFT, 20);
      assertEquals(0, hero().posX);
   }

   @Test
   public void exitLoadsTheNextStageAtItsArrivalPoint() {
      newGame();
      Object tiles = GameScreen.mapImages[0];
      // This spot is near the village exit; six frames down step onto it.
      at(176, 340);
      hold(DOWN, 6);
      assertTrue(waitForState(GameCanvas.STATE_GAME, 50));
      frames(1);
      assertEquals(1, GameScreen.stage);
      assertEquals(132, hero().posX);
      assertEquals(20, hero().posY);
      // Stage 1 uses the village's tileset, so the loaded array is reused rather than read again.
      assertSame("same tileset, kept", tiles, GameScreen.mapImages[0]);
      Object music = GameCanvas.bgmPlayer;

      Npc exit = object(0, 1);
      // Stand 44 px above stage 1's frame-1 exit and walk onto it.
      at(exit.posX, exit.posY - 44);
      hold(DOWN, 4);
      assertTrue(waitForState(GameCanvas.STATE_GAME, 50));
      frames(1);
      assertEquals(2, GameScreen.stage);
      assertNotSame("another tileset", tiles, GameScreen.mapImages[0]);
      assertNotSame("another track", music, GameCanvas.bgmPlayer);
   }

   /** Every exit of every stage, stood on, leads where the code sends it; no arrival sends him back. */
   @Test
   public void everyExitLeadsToItsStage() {
      // The destination of each exit frame, stage by stage; stage 4's last is its frame-9 strip.
      int[][] exits = {{1}, {0, 2}, {1, 1, 1, 3, 3, 3}, {2, 2, 2, 5, 6, 4, 4, 12}, {3, 3, 3, 7},
            {9, 3}, {3}, {4, 8}, {7, 11}, {5, 10}, {9}, {8}, {3}};
      boolean[] reached = new boolean[13];
      newGame();
      for(int stage = 0; stage < 13; ++stage) {
         // Every stage is loaded, and each of its three layers is checked for missing tile frames.
         enter(stage, 0, 0);
         for(int layer = 0; layer < 3; ++layer) {
            for(int tile = 0; tile < GameScreen.mapImages[layer].length; ++tile) {
               for(int frame = 0; frame < GameScreen.mapImages[layer][tile].length; ++frame) {
                  assertNotNull("stage " + stage + " tile " + layer + "/" + tile, GameScreen.mapImages[layer][tile][frame]);
               }
            }
         }
         int seen = 0;
         for(int i = 0, n = GameScreen.mapObjects.size(); i < n; ++i) {
            if(GameScreen.stage != stage) {
               // An earlier exit left the stage, so it is loaded again before the next exit.
               enter(stage, 0, 0);
            }
            Npc exit = (Npc)GameScreen.mapObjects.elementAt(i);
            if(exit.kind != 0) {
               continue;
            }
            // Frames under 9 index the table; larger frames map to the stage's last entry.
            int to = exit.alt < 9 ? exits[stage][exit.alt] : exits[stage][exits[stage].length - 1];
            hero().posX = exit.posX;
            // Subtracting hitTop puts his hit box on the exit's top edge, and state 1 makes the
            // game run its walking checks.
            hero().posY = exit.posY - hero().hitTop;
            hero().state = 1;
            final int from = stage;
            // This wait's result is not asserted; the loading-state check below decides.
            waitFor(new Until() {
               public boolean done() {
                  return GameScreen.stage != from;
               }
            }, 10);
            assertTrue(waitForState(GameCanvas.STATE_GAME, 100));
            // A step in place at the arrival point must not leave again.
            hero().state = 1;
            frames(2);
            assertEquals("stage " + stage + " exit " + exit.alt, to, GameScreen.stage);
            assertEquals(GameCanvas.STATE_GAME, GameCanvas.state);
            reached[to] = true;
            ++seen;
         }
         // Each exit in the table must exist on the map, no more and no fewer.
         assertEquals("exits on stage " + stage, exits[stage].length, seen);
      }
      // Stage 0 is the start, so only stages 1 to 12 must be reached.
      for(int stage = 1; stage < 13; ++stage) {
         assertTrue("stage " + stage, reached[stage]);
      }
   }

   @Test
   public void talksStartAndFinishQuestsAndChestsGiveOnce() {
      newGame();
      talkTo(2, 0);
      assertEquals(1, hero().overlay);
      assertSame(GameScreen.mapLines[0], GameScreen.dialogText);
      assertEquals(1, QuestLog.questStates[0]);
      press(FIRE);
      // Select does not turn the page; only the left soft key does.
      assertSame("only the left soft key pages", GameScreen.mapLines[0], GameScreen.dialogText);
      press(SOFT_LEFT);
      assertSame(GameScreen.mapLines[1], GameScreen.dialogText);
      // Fourteen more pages close the master's talk.
      assertEquals(14, pageThrough());

      // The master is still here: the villager has no news yet.
      talkTo(3, 0);
      assertSame(GameScreen.mapLines[29], GameScreen.dialogText);
      pageThrough();
      // Reloading the stage rebuilds its objects, and after the master's talk the villager then
      // gives the quest's news.
      enter(0, 80, 90);
      talkTo(3, 0);
      assertSame(GameScreen.mapLines[15], GameScreen.dialogText);
      pageThrough();
      // Quest 0 is finished, quest 1 begins, and skill 0 is learned.
      assertEquals(3, QuestLog.questStates[0]);
      assertEquals(1, QuestLog.questStates[1]);
      assertTrue(HeroPanel.skills.contains(new Integer(0)));

      talkTo(17, 0);
      assertSame(GameScreen.mapLines[32], GameScreen.dialogText);
      pageThrough();
      // The chest sets flag 0. It adds 4 of the first potion to the 2 a new game gives, and 4 of
      // the second.
      assertEquals(1, Npc.isFlagSet(0));
      assertEquals(6, HeroPanel.itemCounts[2][0]);
      assertEquals(4, HeroPanel.itemCounts[2][1]);
      talkTo(17, 0);
      // With flag 0 set, the chest opens no talk and gives nothing.
      assertEquals("an open chest gives nothing", 0, hero().overlay);
      assertEquals(6, HeroPanel.itemCounts[2][0]);
   }
}
