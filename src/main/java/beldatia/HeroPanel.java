/*
 * Holds the hero's stats, inventory and sprites, and drives the hero on both the map and the
 * battle screen. The constructor loads three images from one resource, and reset sets the starting
 * stats and inventory. After that, render is called repeatedly, and state picks idle, walking,
 * attack animation, recoil or defeat drawing. updatePosition moves the hero one step on the tile
 * map from the last key and returns him to idle when speed falls to zero. drawNumber draws a
 * rising damage number and, during recoil, applies the energy cost and either gives the turn back
 * or starts the defeat sequence.
 */
package beldatia;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HeroPanel {
	/**
	 * Display names indexed [category][item]; the row lengths 5, 5 and 6 set the size of each
	 * itemCounts row and match the row lengths of itemStats.
	 */
	static final String[][] itemNames = {
		{"\u9f50\u7709\u68cd", "\u94c1\u5251", "\u9e33\u9e2f\u5200", "\u5c60\u9b54\u5200", "\u5c01\u795e\u5251"},
		{"\u62a4\u80f8", "\u94c1\u8863", "\u94e0\u7532", "\u5929\u8695\u8863", "\u8f6f\u536b\u7532"}, 
		{"\u6c34\u679c", "\u5e72\u7cae", "\u814c\u8089", "\u89e3\u6bd2\u5242", "\u9ed1\u7075\u829d", "\u5929\u5c71\u91ce\u53c2"}
		};
	
	/**
	 * Four rows of three strings, as many rows as skillCosts has entries.
	 */
	static final String[][] skillDescriptions = {
		{"\u4e7e\u5764\u5251", "\u4eba\u5251\u5408\u4e00\uff0c\u6e80\u5929\u5251", "\u5149\uff0c\u5929\u5730\u4e3a\u4e4b\u53d8\u8272"},
		{"\u592a\u6781\u5f39", "\u805a\u6c14\u4e8e\u638c\uff0c\u65cb\u8f6c\u653b", "\u51fb\uff0c\u6700\u7ec8\u7206\u70b8\u3002"},
		{"\u4f0f\u9f99\u624b", "\u53cc\u638c\u9f50\u63a8\uff0c\u795e\u5149\u4f3c", "\u624b\uff0c\u8fc5\u96f7\u51fb\u51fa\u3002"},
		{"\u98ce\u96f7\u65a9", "\u81ea\u4e0a\u800c\u4e0b\uff0c\u96f7\u9706\u4e00", "\u51fb\uff0c\u5149\u8000\u56db\u65b9\u3002"}
		};
	static final int[] skillCosts = {15, 20, 30, 40};
	/**
	 * Per-item numbers indexed [category][item][column], shaped like itemNames; render reads only
	 * column 1 of the category-0 row chosen by weaponIndex, adding it to attack in the damage sum.
	 */
	static final int[][][] itemStats = { 
		{{1, 1, 50}, {3, 3, 100}, {5, 5, 200}, {7, 6, 300}, {9, 7, 500}}, 
		{{1, 1, 50}, {3, 3, 100}, {5, 5, 200}, {7, 6, 300}, {9, 7, 500}}, 
		{{0, 20, 30}, {0, 50, 75}, {0, 100, 100}, {2, 0, 10}, {1, 50, 60}, {1, 100, 120}} 
		};
	/**
	 * Owned count of each item, [category][item]; the static block allocates the rows and reset
	 * zeroes and refills them.
	 */
	static int[][] itemCounts = new int[3][];
	static final int[] experienceThresholds = {0, 200, 300, 400, 500, 550, 600, 650, 700, 800, 850, 900};
	/**
	 * Map sprite sheet: one 41-px row per direction (direction 3 at y 0, 2 at 41, 1 at 82, 0 at
	 * 123) split into 22-px columns for the walk frames.
	 */
	static Image heroImage;
	/**
	 * Battle sheet that supplies the hero's battle pose, the recoil frames, the pieces for attack
	 * types 0 and 1, and the backdrop shared by types 1 to 4.
	 */
	static Image effectImage;
	static Image shadowImage;
	/**
	 * burstImage is drawn by attack type 2 and slashImage by types 2 to 4; render sets both to
	 * null when an attack resolves.
	 */
	static Image burstImage;
	static Image slashImage;
	/**
	 * render and updatePosition compare state and direction against the same literal values these
	 * constants hold.
	 */
	static final int ACTION_IDLE = 0;
	static final int ACTION_WALK = 1;
	static final int ACTION_ATTACK = 2;
	static final int ACTION_HURT = 3;
	static final int ACTION_FALL = 4;
	static final int DIR_LEFT = 0;
	static final int DIR_RIGHT = 1;
	static final int DIR_UP = 2;
	static final int DIR_DOWN = 3;
	/**
	 * Pixels moved per updatePosition call, stepped by 2 between 0 and 8.
	 */
	int speed;
	int direction;
	/**
	 * posX, posY are the top-left of the 22x41 map sprite; collision uses a 16-px wide box from
	 * posX and the band from posY + hitTop to posY + hitHeight.
	 */
	int posX;
	int posY;
	int hitWidth = 22;
	int hitHeight = 41;
	int hitTop = 25;
	int state;
	int overlay;
	int dialogType;
	int speaker;
	int speakerVariant;
	/**
	 * Animation counter shared by every state; each render branch cycles it through its own range,
	 * and the code resets it to 0 on each state change.
	 */
	int frameIndex;
	int energy;
	int maxEnergy;
	/**
	 * Both the number drawn by drawNumber and the amount taken from energy when a recoil ends.
	 */
	int energyCost;
	int level;
	/**
	 * While true, render draws energyCost through drawNumber, which clears this once the number
	 * rises past y 0.
	 */
	boolean showDamage;
	int mana;
	int maxMana;
	int attack;
	int baseAttack;
	int defence;
	int money;
	int weaponIndex;
	int armorIndex;
	/**
	 * True while an attack animation plays; render clears it when the animation wraps back to
	 * frame 0.
	 */
	boolean attacking;
	boolean waiting;
	/**
	 * Picks the attack animation (0 to 4) and the damage bonus.
	 */
	int attackType;
	int experience;
	boolean poisoned;
	int poisonHits;
	/**
	 * Static lists of Integer item indexes; reset empties them and puts item 0 in each slot list.
	 */
	static Vector skills = new Vector();
	static Vector weaponSlots = new Vector();
	static Vector armorSlots = new Vector();
	static Vector potionSlots = new Vector();
	/**
	 * Byte lengths of three PNG images stored back to back in /image/player.png, read in this
	 * order into heroImage, effectImage and shadowImage.
	 */
	static final int[] imageSizes = {2540, 3176, 1047};
	/**
	 * Screen position of the damage number; drawNumber moves numberY up 8 px per call.
	 */
	int numberX;
	int numberY;

	static {
		// one count slot per item of each category
		for (int i = 0; i < itemCounts.length; i++) {
			itemCounts[i] = new int[itemNames[i].length];
		}
	}
	
	/**
	 * Because the images are static, each new instance reloads them for every instance.
	 */
	public HeroPanel() {     
		try { 
			final DataInputStream imgStream = new DataInputStream(Class.forName("java.lang.String").getResourceAsStream("/image/player.png"));
			// One 3200-byte buffer is reused for all three reads, so each entry of imageSizes must
			// stay at or below 3200; the largest is 3176.
			byte[] buffer = new byte[3200];
			// readFully blocks until exactly that many bytes arrive and throws on an early end of
			// stream; reading in order leaves the stream at the start of the next image.
			imgStream.readFully(buffer, 0, imageSizes[0]);
			heroImage = Image.createImage(buffer, 0, imageSizes[0]);
			imgStream.readFully(buffer, 0, imageSizes[1]);
			effectImage = Image.createImage(buffer, 0, imageSizes[1]);
			imgStream.readFully(buffer, 0, imageSizes[2]);
			shadowImage = Image.createImage(buffer, 0, imageSizes[2]);
			imgStream.close();
			// Dropping the buffer before System.gc lets its memory be reclaimed right after
			// loading.
			buffer = null;
			System.gc();
		} catch (Exception ex) {   
		}
	}
	
	/**
	 * Restores the starting stats, puts the hero at (80, 90) facing direction 3, and rebuilds the
	 * inventory; the vectors and itemCounts are static, so this resets them for every instance.
	 */
	public void reset() {
		energy = 50;
		maxEnergy = 50;
		frameIndex = 0;
		speed = 0;
		posX = 80;
		posY = 90;
		level = 1;
		direction = 3;
		mana = 60;
		maxMana = 60;
		attack = 10;
		baseAttack = 10;
		defence = 0;
		money = 100;
		skills.removeAllElements();
		weaponSlots.removeAllElements();
		armorSlots.removeAllElements();
		potionSlots.removeAllElements();
		int i = 0;
		while (i < itemCounts.length)
		{
			int j = 0;
			while (j < itemCounts[i].length)
			{
				itemCounts[i][j] = 0;
				j++;
			}
			i++;
		}
		// Starter inventory: weapon 0 and armor 0 once each, equipped through weaponIndex and
		// armorIndex, plus two of item 0 in category 2.
		weaponSlots.addElement(new Integer(0));
		itemCounts[0][0] = 1;
		weaponIndex = 0;
		armorSlots.addElement(new Integer(0));
		itemCounts[1][0] = 1;
		armorIndex = 0;
		potionSlots.addElement(new Integer(0));
		itemCounts[2][0] = 2;
	}
	 
	/**
	 * Animation and the defeat delay advance one step per call, so their timing is counted in
	 * render calls.
	 */
	public void render(Graphics g, GameScreen _ui) {
		switch (state) {
		case 0:
			// Clips to one 22x41 cell at the hero's position and shifts the sheet so the wanted
			// cell lands in it; idle uses column 1 (x 22) of the row for direction.
			g.setClip(posX, posY, 22, hitHeight);
			switch (direction) {
			case 0:
				g.drawImage(heroImage, posX - 22, posY - 123, 20);
				break;
			case 1:
				g.drawImage(heroImage, posX - 22, posY - 82, 20);
				break;
			case 2:
				g.drawImage(heroImage, posX - 22, posY - 41, 20);
				break;
			case 3:
				g.drawImage(heroImage, posX - 22, posY, 20);
			}
			// Restores the clip to a 176x208 window at the camera, starting 16 px above cameraY,
			// for the drawing that follows.
			g.setClip(GameScreen.cameraX, GameScreen.cameraY - 16, 176, 208);
			break;
		// Walking cycles frames 0, 1, 2, 3 through columns 0, 22, 44 and 22 of the direction's
		// row, so the middle column shows twice per cycle.
		case 1:
			g.setClip(posX, posY, 22, hitHeight);
			switch (direction) {
			case 0:
				switch (frameIndex) {
				case 0:
					g.drawImage(heroImage, posX, posY - 123, 20);
					break;
				case 1:
				case 3:
					g.drawImage(heroImage, posX - 22, posY - 123, 20);
					break;
				case 2:
					g.drawImage(heroImage, posX - 44, posY - 123, 20);
				}
				break;
			case 1:
				switch (frameIndex) {
				case 0:
					g.drawImage(heroImage, posX, posY - 82, 20);
					break;
				case 1:
				case 3:
					g.drawImage(heroImage, posX - 22, posY - 82, 20);
					break;
				case 2:
					g.drawImage(heroImage, posX - 44, posY - 82, 20);
				}
				break;
			case 2:
				switch (frameIndex) {
				case 0:
					g.drawImage(heroImage, posX, posY - 41, 20);
					break;
				case 1:
				case 3:
					g.drawImage(heroImage, posX - 22, posY - 41, 20);
					break;
				case 2:
					g.drawImage(heroImage, posX - 44, posY - 41, 20);
				}
				break;
			case 3:
				switch (frameIndex) {
				case 0:
					g.drawImage(heroImage, posX, posY, 20);
					break;
				case 1:
				case 3:
					g.drawImage(heroImage, posX - 22, posY, 20);
					break;
				case 2:
					g.drawImage(heroImage, posX - 44, posY, 20);
				}
				break;
			}
			if (frameIndex < 3) {
				frameIndex++;
			} else {
				frameIndex = 0;
			}
			g.setClip(GameScreen.cameraX, GameScreen.cameraY - 16, 176, 208);
			break;
		case 2:
			// While attacking, the chosen type draws its own sequence and the hero pose is
			// skipped: types 0 and 1 run 3 frames, type 2 runs 12, type 3 runs 4 and type 4 runs
			// 5. Each piece is drawn by clipping a screen rectangle and offsetting the sheet so
			// the wanted region falls inside it.
			if (attacking) {
				switch (attackType) {
				case 0:
					switch (frameIndex) {
					case 0:
						g.setClip(90, 67, 60, 69);
						g.drawImage(effectImage, 90, 67, 20);
						break;
					case 1:
						g.setClip(80, 101, 52, 34);
						g.drawImage(effectImage, 42, 30, 20);
						g.setClip(49, 67, 59, 47);
						g.drawImage(effectImage, 49, -50, 20);
						break;
					case 2:
						g.setClip(80, 101, 52, 34);
						g.drawImage(effectImage, 42, 30, 20);
						g.setClip(46, 90, 43, 42);
						g.drawImage(effectImage, -13, -26, 20);
					}
					if (frameIndex < 2) {
						frameIndex++;
					} else {
						frameIndex = 0;
					}
					break;
				case 1:
					// Types 1 to 4 each draw these same two effectImage pieces before their own
					// frames.
					g.setClip(126, 77, 40, 62);
					g.drawImage(effectImage, 61, 77, 20);
					g.setClip(110, 84, 16, 9);
					g.drawImage(effectImage, 42, 22, 20);
					switch (frameIndex) {
					case 0:
						g.setClip(89, 71, 52, 11);
						g.drawImage(effectImage, 50, -34, 20);
						g.setClip(67, 86, 52, 11);
						g.drawImage(effectImage, 28, -19, 20);
						g.setClip(82, 100, 52, 11);
						g.drawImage(effectImage, 43, -5, 20);
						break;
					case 1:
						g.setClip(42, 71, 52, 11);
						g.drawImage(effectImage, 3, -34, 20);
						g.setClip(20, 86, 52, 11);
						g.drawImage(effectImage, -19, -19, 20);
						g.setClip(35, 100, 52, 11);
						g.drawImage(effectImage, -4, -5, 20);
						break;
					case 2:
						g.setClip(7, 71, 52, 11);
						g.drawImage(effectImage, -32, -34, 20);
						g.setClip(0, 100, 52, 11);
						g.drawImage(effectImage, -39, -5, 20);
					}
					if (frameIndex < 2) {
						frameIndex++;
					} else {
						frameIndex = 0;
					}
					break;
				case 2:
					g.setClip(126, 77, 40, 62);
					g.drawImage(effectImage, 61, 77, 20);
					g.setClip(110, 84, 16, 9);
					g.drawImage(effectImage, 42, 22, 20);
					switch (frameIndex) {
					case 0:
						g.setClip(74, 83, 53, 16);
						g.drawImage(slashImage, 74, 83, 20);
						break;
					case 1:
						g.setClip(42, 88, 79, 14);
						g.drawImage(slashImage, -11, 88, 20);
						break;
					case 2:
						g.setClip(47, 85, 64, 19);
						g.drawImage(slashImage, 47, 69, 20);
						break;
					case 3:
						g.setClip(40, 87, 54, 19);
						g.drawImage(slashImage, -24, 72, 20);
						break;
					case 4:
						g.setClip(24, 91, 53, 16);
						g.drawImage(slashImage, 24, 91, 20);
						break;
					case 5:
						g.setClip(0, 96, 79, 14);
						g.drawImage(slashImage, -53, 96, 20);
						break;
					case 6:
						g.setClip(10, 92, 64, 19);
						g.drawImage(slashImage, 10, 76, 20);
						break;
					case 7:
						g.setClip(15, 99, 54, 19);
						g.drawImage(slashImage, -49, 84, 20);
						break;
					case 8:
						g.setClip(14, 107, 53, 16);
						g.drawImage(slashImage, 14, 107, 20);
						break;
					case 9:
						g.setClip(20, 80, 45, 50);
						g.drawImage(burstImage, 20, 80, 20);
						break;
					case 10:
						g.setClip(21, 89, 43, 41);
						g.drawImage(burstImage, 21, 39, 20);
						break;
					case 11:
						g.setClip(26, 97, 35, 31);
						g.drawImage(burstImage, 26, 6, 20);
					}
					if (frameIndex < 11) {
						frameIndex++;
					} else {
						frameIndex = 0;
					}
					break;
				case 3:
					g.setClip(126, 77, 40, 62);
					g.drawImage(effectImage, 61, 77, 20);
					g.setClip(110, 84, 16, 9);
					g.drawImage(effectImage, 42, 22, 20);
					switch (frameIndex) {
					case 0:
						g.setClip(71, 69, 84, 43);
						g.drawImage(slashImage, 71, 69, 20);
						break;
					case 1:
						g.setClip(62, 69, 84, 43);
						g.drawImage(slashImage, 62, 69, 20);
						break;
					case 2:
						g.setClip(23, 69, 84, 43);
						g.drawImage(slashImage, 23, 69, 20);
						break;
					case 3:
						g.setClip(0, 69, 84, 43);
						g.drawImage(slashImage, 0, 69, 20);
					}
					if (frameIndex < 3) {
						frameIndex++;
					} else {
						frameIndex = 0;
					}
					break;
				case 4:
					g.setClip(126, 77, 40, 62);
					g.drawImage(effectImage, 61, 77, 20);
					g.setClip(110, 84, 16, 9);
					g.drawImage(effectImage, 42, 22, 20);
					// Type 4 draws only on frames 0, 2 and 4, so nothing of the slash shows on
					// frames 1 and 3.
					switch (frameIndex) {
					case 0:
					case 2:
					case 4:
						g.setClip(23, 30, 34, 51);
						g.drawImage(slashImage, 23, 30, 20);
						g.setClip(23, 81, 34, 51);
						g.drawImage(slashImage, 23, 81, 20);
						g.setClip(15, 117, 62, 19);
						g.drawImage(slashImage, 15, 66, 20);
					}
					if (frameIndex < 4) {
						frameIndex++;
					} else {
						frameIndex = 0;
					}
				}
				// Returns to the full 176x208 screen clip.
				g.setClip(0, 0, 176, 208);
				// frameIndex is 0 here only right after the sequence wraps, so this block resolves
				// the attack once, at its end; type 0, for example, draws frames 0, 1 and 2 and
				// resolves on the third call.
				if (frameIndex == 0) {
					slashImage = null;
					burstImage = null;
					// The enemy enters its state 2 with a fresh frame counter and a damage number
					// starting at (30, 60), and the hero's turn ends.
					GameScreen.enemy.state = 2;
					GameScreen.enemy.frame = 0;
					GameScreen.enemy.showingDamage = true;
					GameScreen.enemy.numberX = 30;
					GameScreen.enemy.numberY = 60;
					attacking = false;
					GameScreen.playerTurn = false;
					switch (attackType) {
					case 0:
						// Damage is attack plus column 1 of the itemStats[0] row picked by
						// weaponIndex, minus column 1 of the enemy's stats, plus a per-type bonus
						// of 0, 8, 12, 16 or 20. Kinds 8, 9 and 11 get 2 or 3 more from types 2, 3
						// and 4. For example, with attack 10, weaponIndex 0 and an enemy value of 5,
						// type 1 deals 10 + 1 - 5 + 8 = 14.
						GameScreen.enemy.damage = (attack + itemStats[0][weaponIndex][1] - Enemy.stats[GameScreen.enemy.kind][1]);
						break;
					case 1:
						GameScreen.enemy.damage = (attack + itemStats[0][weaponIndex][1] - Enemy.stats[GameScreen.enemy.kind][1]
								+ 8);
						break;
					case 2:
						if (GameScreen.enemy.kind == 8)
							GameScreen.enemy.damage = (attack + itemStats[0][weaponIndex][1] + -Enemy.stats[GameScreen.enemy.kind][1] + 14);
						else {
							GameScreen.enemy.damage = (attack + itemStats[0][weaponIndex][1] - Enemy.stats[GameScreen.enemy.kind][1]
									+ 12);
						}
						break;
					case 3:
						if (GameScreen.enemy.kind == 9)
							GameScreen.enemy.damage = (attack + itemStats[0][weaponIndex][1] + -Enemy.stats[GameScreen.enemy.kind][1] + 18);
						else {
							GameScreen.enemy.damage = (attack + itemStats[0][weaponIndex][1] - Enemy.stats[GameScreen.enemy.kind][1]
									+ 16);
						}
						break;
					case 4:
						if (GameScreen.enemy.kind == 11)
							GameScreen.enemy.damage = (attack + itemStats[0][weaponIndex][1] + -Enemy.stats[GameScreen.enemy.kind][1] + 23);
						else {
							GameScreen.enemy.damage = (attack + itemStats[0][weaponIndex][1] - Enemy.stats[GameScreen.enemy.kind][1]
									+ 20);
						}
					}

					// Damage never drops below 1: attack 10, weapon bonus 1 and an enemy value of
					// 20 with type 0 give -9, which becomes 1.
					if (GameScreen.enemy.damage <= 0)
						GameScreen.enemy.damage = 1;
				}
				break;
			}
			// Reached only when not attacking, to draw the idle battle pose; 0xFF0000 is red in
			// the RGB form that setColor takes, used for the poison label.
			g.setColor(16711680);
			if (poisoned)
				g.drawString("\u4e2d\u6bd2", 123, 70, 20);
			// The 34x48 pose comes from effectImage at sheet position (0, 69) and is drawn with
			// its top-left at screen (123, 90).
			g.setClip(123, 90, 34, 48);
			g.drawImage(effectImage, 123, 21, 20);
			// Mode 1 only draws the rising number; the energy cost is applied only in recoil.
			if (showDamage)
				drawNumber(g, 1, energyCost);
			g.setClip(0, 0, 176, 208);
			break;
		case 3:			
			// The recoil pose starts at x 133, moves to 128, and stays at 123 from the third call
			// on; frameIndex keeps counting because the default case catches every later value.
			switch (frameIndex++) {
			case 0:
				g.setClip(133, 90, 34, 48);
				g.drawImage(effectImage, 133, 21, 20);
				break;
			case 1:
				g.setClip(128, 90, 34, 48);
				g.drawImage(effectImage, 128, 21, 20);
				break;
			default:
				g.setClip(123, 90, 34, 48);
				g.drawImage(effectImage, 123, 21, 20);
			}
			// Mode 2 ends the recoil once the number has risen past the top.
			if (showDamage)
				drawNumber(g, 2, energyCost);
			g.setClip(0, 0, 176, 208);
			break;
		case 4:			
            // The first call shows a message and stops. Each later call keeps counting, so on the
            // 23rd call, when frameIndex reaches 23, the hero is restored and the game goes back
            // to loading at stage 0.
            if (frameIndex++ == 0) {
				GameCanvas.showMessage("\u4f60\u88ab\u6253\u8d25\u4e86!", 104, 10);
				break;
			}
			if (frameIndex > 22) {
				// Restores full energy and baseAttack and puts the hero back at (80, 90) facing
				// direction 3; level, money and items are left as they are.
				poisoned = false;
				attack = baseAttack;
				energy = maxEnergy;
				state = 0;
				direction = 3;
				frameIndex = 0;
				posX = 80;
				posY = 90;
				// Drops the battle references before collecting, then tells GameScreen to reload
				// images and switches GameCanvas to its loading state.
				burstImage = null;
				GameScreen.battleBackground = null;
				GameScreen.enemy = null;
				System.gc();
				GameScreen.reloadImages = true;
				GameScreen.stage = 0;
				GameCanvas.messageVisible = false;
				GameCanvas.animFrame = 0;
				GameCanvas.state = GameCanvas.STATE_LOADING;
				GameScreen.updateMusicForStage();
			}
		}

	}
	
	/**
	 * Draws value as a sprite-font number at (numberX, numberY), then moves it 8 px up. Mode 1
	 * is drawn during the hero's battle turn, mode 2 while recoiling, and mode 2 also ends the
	 * recoil once the number has left the screen.
	 */
	public void drawNumber(Graphics graphics, int mode, int value) {
		String damage = String.valueOf(value);		
		switch (mode) {
		case 0: 
		case 1:  
			// Draws the font cell at x 70 as a leading glyph; modes 0 and 1 read the font row at y
			// 13, and mode 2 reads the row at y 0.
			graphics.setClip(numberX, numberY, 7, 13);
			graphics.drawImage(GameScreen.digitFont, numberX - 70, numberY - 13, 20);
			// Digit k is drawn 7 px wide at numberX + 10 + 7k from source x 7 times its value,
			// since (k << 3) - k is 7k; for value 25, '2' goes at numberX + 10 from source x 14
			// and '5' at numberX + 17 from source x 35.
			for (int k = 0; k < damage.length(); k++) {					
				// Subtracting 48 ('0') gives the digit value, which holds only for the characters
				// '0' to '9'.
				int l = damage.charAt(k) - 48;
				graphics.setClip(numberX + (10 + ((k << 3) - k)), numberY, 7, 13);
				graphics.drawImage(GameScreen.digitFont, numberX + (10 + ((k << 3) - k)) - ((l << 3) - l), numberY - 13, 20);
			}
			// The test uses numberY as just drawn, so the call that draws the number above the top
			// edge also hides it.
			if (numberY < 0) {
				showDamage = false;
			}			
			break;
		case 2:
			graphics.setClip(numberX, numberY, 7, 13);
			graphics.drawImage(GameScreen.digitFont, numberX - 70, numberY, 20);
			for (int l = 0; l < damage.length(); l++) {					
				int i1 = damage.charAt(l) - 48;
				graphics.setClip(numberX + (10 + ((l << 3) - l)), numberY, 7, 13);
				graphics.drawImage(GameScreen.digitFont, numberX + (10 + ((l << 3) - l)) - ((i1 << 3) - i1), numberY, 20);
			}
			if (numberY < 0) {
				showDamage = false;
				// Energy must stay above zero after paying: with energy 20 and energyCost 20 the
				// hero is defeated instead, and energy is not reduced.
				if (energy > energyCost) {
					energy -= energyCost;
					GameScreen.playerTurn = true;
					state = 2;
					frameIndex = 0;
				} else {
					// State 4 starts the defeat sequence in render.
					state = 4;
					waiting = false;
					frameIndex = 0;
				}
			}			
			break;
		default:			
			break;
		}
		damage = null;
		// For a number starting at y 60, the calls draw at 60, 52, down to 4 and then -4, so it is
		// hidden on the ninth call.
		numberY -= 8;
	}

	/**
	 * Moves the hero one step in direction on a map of 16-px tiles, where bit 7 of
	 * tileFlags[row][column] blocks movement. Holding the key for the direction raises speed by 2
	 * up to 8; otherwise speed drops by 2, and at 0 the hero goes idle without moving. After the
	 * move, the position is clamped to the map and pushed out of blocked tiles, with a 2-px slide
	 * around corners.
	 */
	public void updatePosition() {		
		int tileCol, tileRow, skipMid;		
		switch (direction) {
		case 0:
			// Key codes -3 or 52 keep the hero moving left; any other last key slows him.
			if(GameCanvas.lastKeyCode == -3 || GameCanvas.lastKeyCode == 52)
			{
				if(speed < 8)
					speed += 2;
			}
			else
			{
				if(speed > 0)
					speed -= 2;
				else
				{
					state = 0;
					frameIndex = 0;
					return;
				}
			}
			posX -= speed;
			// When the step is clamped at the left edge, no tile test is made.
			if (posX < 0) {
				posX = 0;
			} else {
				// Column of the left edge; a value equal to mapColumns is pulled back to the last
				// column.
				tileCol = posX >> 4;
				tileCol = tileCol == GameScreen.mapColumns ? GameScreen.mapColumns - 1 : tileCol;
				// With hitTop 25 and hitHeight 41 the band is 16 px tall, so tileBottom is tileTop
				// + 1 unless the clamp to the last row makes them equal; the equal branch covers
				// that bottom row.
				int tileTop = posY + hitTop >> 4;
				int tileBottom = posY + hitHeight >> 4;
				tileBottom = tileBottom == GameScreen.mapRows ? GameScreen.mapRows - 1 : tileBottom;
				if (tileTop == tileBottom) {
					if ((GameScreen.tileFlags[tileTop][tileCol] >> 7 & 1) == 1) {
						skipMid = 0;
						int skip2 = 0;
						// When blocked, the left edge is set to the right side of the wall tile,
						// then the rows above and below are checked for openness in both the wall
						// column and the hero's column to slide around the corner.
						posX = (tileCol + 1) << 4;						
						if (tileTop > 1
								&& (GameScreen.tileFlags[tileTop - 1][tileCol + 1] >> 7 & 1) == 0
								&& (GameScreen.tileFlags[tileTop - 1][tileCol] >> 7 & 1) == 0) {
							skipMid = 1;
						}						
						if (tileTop < GameScreen.mapRows - 1 
								&& (GameScreen.tileFlags[tileTop + 1][tileCol + 1] >> 7 & 1) == 0
								&& (GameScreen.tileFlags[tileTop + 1][tileCol] >> 7 & 1) == 0) {
							skip2 = 1;
						}						
						if (skipMid != 0) {
							if (skip2 != 0) {
								// If both sides are open, the hero slides toward the nearer one
								// using the band's midpoint within its tile, moving up when it is
								// below 8; posY 95 gives (95 + 25 + 8) & 15 = 0, so he moves up 2.
								if ((posY + hitTop + (hitHeight - hitTop >> 1) & 0xf) < 8) {
									posY -= 2;
								} else {
									posY += 2;
								}
							} else {
								posY -= 2;
							}
						} else if (skip2 != 0) {
							posY += 2;
						}
					}
				} else if ((posY + hitHeight & 0xf) == 0) {
					if ((GameScreen.tileFlags[tileTop][tileCol] >> 7 & 1) == 1) {
						posX = (tileCol + 1) << 4;
						if ((GameScreen.tileFlags[tileBottom][tileCol] >> 7 & 1) == 0
								&& (GameScreen.tileFlags[tileBottom][tileCol + 1] >> 7 & 1) == 0) {
							posY += 2;
						}
					}
				} else { 
					skipMid = GameScreen.tileFlags[tileTop][tileCol] >> 7 & 1;
					int skipBottom = GameScreen.tileFlags[tileBottom][tileCol] >> 7 & 1;
					if (skipMid == 1 && skipBottom == 1) {
						posX = (tileCol + 1) << 4;
					} else if (skipMid == 1 && skipBottom == 0) {
						posX = (tileCol + 1) << 4;
						posY += 2;
					} else if (skipMid == 0 && skipBottom == 1) {
						posX = (tileCol + 1) << 4;
						posY -= 2;
					}
				}
			}
			break;
		case 1:
			// Mirrors the left case with key -4 or 54 and leading edge posX + 16; a blocked tile
			// puts posX 16 px left of that tile.
			if(GameCanvas.lastKeyCode == -4 || GameCanvas.lastKeyCode == 54)
			{
				if(speed < 8)
					speed += 2;
			}
			else
			{
				if(speed > 0)
					speed -= 2;
				else
				{
					state = 0;
					frameIndex = 0;
					return;
				}
			}
			posX += speed;
			if (posX > GameScreen.mapWidth - 16) {
				posX = GameScreen.mapWidth - 16;
			} else {
				tileCol = posX + 16 >> 4;
				tileCol = tileCol == GameScreen.mapColumns ? GameScreen.mapColumns - 1 : tileCol;
				int tileTop = posY + hitTop >> 4;
				int tileBottom = posY + hitHeight >> 4;
				tileBottom = tileBottom == GameScreen.mapRows ? GameScreen.mapRows - 1 : tileBottom;
				if (tileTop == tileBottom) {
					if ((GameScreen.tileFlags[tileTop][tileCol] >> 7 & 1) == 1) {
						posX = (tileCol << 4) - 16;
						skipMid = 0;
						int skip2 = 0;
						if (tileTop > 1
								&& (GameScreen.tileFlags[tileTop - 1][tileCol] >> 7 & 1) == 0
								&& (GameScreen.tileFlags[tileTop - 1][tileCol - 1] >> 7 & 1) == 0) {
							skipMid = 1;
						}
						if (tileTop < GameScreen.mapRows - 1 
								&& (GameScreen.tileFlags[tileTop + 1][tileCol] >> 7 & 1) == 0
								&& (GameScreen.tileFlags[tileTop + 1][tileCol - 1] >> 7 & 1) == 0) {
							skip2 = 1;
						}
						if (skipMid != 0) {
							if (skip2 != 0) {
								if ((posY + hitTop + (hitHeight - hitTop >> 1) & 0xf) < 8) {
									posY -= 2;
								} else {
									posY += 2;
								}
							} else {
								posY -= 2;
							}
						} else if (skip2 != 0) {
							posY += 2;
						}
					}
				} else if ((posY + hitHeight & 0xf) == 0) {
					if ((GameScreen.tileFlags[tileTop][tileCol] >> 7 & 1) == 1) {
						posX = (tileCol << 4) - 16;
						if ((GameScreen.tileFlags[tileBottom][tileCol] >> 7 & 1) == 0
								&& (GameScreen.tileFlags[tileBottom][tileCol - 1] >> 7 & 1) == 0) {
							posY += 2;
						}
					}
				} else {
					skipMid = GameScreen.tileFlags[tileTop][tileCol] >> 7 & 1;
					int skipBottom = GameScreen.tileFlags[tileBottom][tileCol] >> 7 & 1;
					if (skipMid == 1 && skipBottom == 1) {
						posX = (tileCol << 4) - 16;
					} else if (skipMid == 1 && skipBottom == 0) {
						posX = (tileCol << 4) - 16;
						posY += 2;
					} else if (skipMid == 0 && skipBottom == 1) {
						posX = (tileCol << 4) - 16;
						posY -= 2;
					}
				}
			}
			break;
		case 2:
			// Moving up uses key -1 or 50. Here tileCol holds the row of the band top, and tileRow
			// and skipRow hold the columns of posX and posX + 16; a blocked row puts the band top
			// just below it, at (row + 1) * 16 - hitTop.
			if(GameCanvas.lastKeyCode == -1 || GameCanvas.lastKeyCode == 50)
			{
				if(speed < 8)
					speed += 2;
			}
			else
			{
				if(speed > 0)
					speed -= 2;
				else
				{
					state = 0;
					frameIndex = 0;
					return;
				}
			}
			posY -= speed;
			// posY may go down to -hitTop, which keeps the band top at or below y 0.
			if (posY < -hitTop) {
				posY = -hitTop;
			} else {
				tileCol = posY + hitTop >> 4;
				tileCol = tileCol == GameScreen.mapRows ? GameScreen.mapRows - 1 : tileCol;
				tileRow = posX >> 4;
				int skipRow = posX + 16 >> 4;
				skipRow = skipRow == GameScreen.mapColumns ? GameScreen.mapColumns - 1 : skipRow;
				// The two columns are equal only when skipRow is clamped to the last column.
				if (tileRow == skipRow) {
					if ((GameScreen.tileFlags[tileCol][tileRow] >> 7 & 1) == 1) {
						posY = (tileCol + 1 << 4) - hitTop;
						skipMid = 0;
						int skipEnd = 0;
						if (tileRow > 1 
								&& (GameScreen.tileFlags[tileCol][tileRow - 1] >> 7 & 1) == 0
								&& (GameScreen.tileFlags[tileCol + 1][tileRow - 1] >> 7 & 1) == 0)
							skipMid = 1;
						if (tileRow < GameScreen.mapColumns - 1 
								&& (GameScreen.tileFlags[tileCol][tileRow + 1] >> 7 & 1) == 0
								&& (GameScreen.tileFlags[tileCol + 1][tileRow + 1] >> 7 & 1) == 0)
							skipEnd = 1;
						if (skipMid != 0) {
							if (skipEnd != 0) {
								// If both sides are open, the hero slides toward the side nearer
								// the box centre, posX + 8.
								if ((posX + 8 & 0xf) < 8) {
									posX -= 2;
								} else {
									posX += 2;
								}
							} else {
								posX -= 2;
							}
						} else if (skipEnd != 0) {
							posX += 2;
						}
					}
				} else if ((posX & 0xf) == 0) {
					if ((GameScreen.tileFlags[tileCol][tileRow] >> 7 & 1) == 1) {
						posY = (tileCol + 1 << 4) - hitTop;
					}
				} else {
					skipMid = GameScreen.tileFlags[tileCol][tileRow] >> 7 & 1;
					int skipBottom = GameScreen.tileFlags[tileCol][skipRow] >> 7 & 1;
					if (skipMid == 1 && skipBottom == 1) {
						posY = (tileCol + 1 << 4) - hitTop;
					} else if (skipMid == 1 && skipBottom == 0) {
						posY = (tileCol + 1 << 4) - hitTop;
						posX += 2;
					} else if (skipMid == 0 && skipBottom == 1) {
						posY = (tileCol + 1 << 4) - hitTop;
						posX -= 2;
					}
				}
			}
			break;
		case 3:
			// Moving down uses key -2 or 56, tests the row at posY + hitHeight, and sets the band
			// bottom on the top edge of a blocked row.
			if(GameCanvas.lastKeyCode == -2 || GameCanvas.lastKeyCode == 56)
			{
				if(speed < 8)
					speed += 2;
			}
			else
			{
				if(speed > 0)
					speed -= 2;
				else
				{
					state = 0;
					frameIndex = 0;
					return;
				}
			}
			posY += speed;
			// Keeps posY + hitHeight within mapHeight.
			if (posY + hitHeight > GameScreen.mapHeight) {
				posY = GameScreen.mapHeight - hitHeight;
			} else {
				tileCol = posY + hitHeight >> 4;
				tileCol = tileCol == GameScreen.mapRows ? GameScreen.mapRows - 1 : tileCol;
				tileRow = posX >> 4;
				int skipRow = posX + 16 >> 4;
				skipRow = skipRow == GameScreen.mapColumns ? GameScreen.mapColumns - 1 : skipRow;
				if (tileRow == skipRow) {
					if ((GameScreen.tileFlags[tileCol][tileRow] >> 7 & 1) == 1) {
						posY = (tileCol << 4) - hitHeight;
						skipMid = 0;
						int skipEnd = 0;
						if (tileRow > 1
								&& (GameScreen.tileFlags[tileCol][tileRow - 1] >> 7 & 1) == 0
								&& (GameScreen.tileFlags[tileCol - 1][tileRow - 1] >> 7 & 1) == 0) {
							skipMid = 1;
						}
						if (tileRow < GameScreen.mapColumns - 1 
								&& (GameScreen.tileFlags[tileCol][tileRow + 1] >> 7 & 1) == 0
								&& (GameScreen.tileFlags[tileCol - 1][tileRow + 1] >> 7 & 1) == 0) {
							skipEnd = 1;
						}
						if (skipMid != 0) {
							if (skipEnd != 0) { 
								if ((posX + 8 & 0xf) < 8) {
									posX -= 2;
								} else {
									posX += 2;
								}
							} else {
								posX -= 2;
							}
						} else if (skipEnd != 0) {
							posX += 2;
						}
					}
				} else if ((posX & 0xf) == 0) {
					if ((GameScreen.tileFlags[tileCol][tileRow] >> 7 & 1) == 1) {
						posY = (tileCol << 4) - hitHeight;
					}
				} else {
					skipMid = GameScreen.tileFlags[tileCol][tileRow] >> 7 & 1;
					int skipEnd = GameScreen.tileFlags[tileCol][skipRow] >> 7 & 1;
					if (skipMid == 1 && skipEnd == 1) {
						posY = (tileCol << 4) - hitHeight;
					} else if (skipMid == 1 && skipEnd == 0) {
						posY = (tileCol << 4) - hitHeight;
						posX += 2;
					} else if (skipMid == 0 && skipEnd == 1) {
						posY = (tileCol << 4) - hitHeight;
						posX -= 2;
					}
				}
			}
			break;
		}
	}
	
}
