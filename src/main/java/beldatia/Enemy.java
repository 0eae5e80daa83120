/*
 * Runs one battle opponent. The constructor takes per-kind stats and a screen position, and cuts
 * the kind's PNG out of a packed resource. update is called once per frame and drives a small
 * state machine: idle and hurt frames draw the body and, while showingDamage is set, a rising
 * damage number. drawDamageNumber then moves the enemy to attack or done. Attack frames animate a
 * lunge and apply the hit to GameScreen.player. Done frames pay the reward, run boss story steps
 * and finally clear GameScreen.enemy, with shared state kept in static fields of GameScreen,
 * GameCanvas, HeroPanel and QuestLog.
 */
package beldatia;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy{
    /**
     * Kind ids index every per-kind table here (enemyNames, stats, spriteSizes) and the
     * constructor's position switch, so each table must keep twelve entries in the same order.
     */
    static final int ENEMY_KIND_0=0,ENEMY_KIND_1=1,ENEMY_KIND_2=2,ENEMY_KIND_3=3,ENEMY_KIND_4=4,ENEMY_KIND_5=5,ENEMY_KIND_6=6,ENEMY_KIND_7=7;
    static final int ENEMY_KIND_8=8,ENEMY_KIND_9=9,ENEMY_KIND_10=10,ENEMY_KIND_11=11;
    static final String[] enemyNames={/*  0*/"骷髅",/*  1*/"旱海小妖",/*  2*/"野人",/*  3*/"打手",/*  4*/"巨蟒",/*  5*/"蜘蛛精",/*  6*/"豹子精",
                                      /*  7*/"风火岛主",/*  8*/"旱海干尸",/*  9*/"火龙",/* 10*/"道童",/* 11*/"黑风熊罴"};
    static final String[] categoryNames={/*  0*/"人类",/*  1*/"兽类",/*  2*/"怪类"};
    /**
     * One row per kind. The constructor reads column 4 as starting life, and update reads column 0
     * as attack damage, 2 as money and 3 as experience.
     */
    static final int[][] stats={{/*  0*/12,                   6,        70,      60,       60,      6,    2},
                               {/*  1*/14,                   7,        90,      70,       60,      7,    2},{/*  2*/5,1,10,20,40,1,0},{/*  3*/8,5,40,35,40,4,0},
                               {/*  4*/7,                    3,        30,      30,       50,      5,    1},
                               {/*  5*/18,                   7,        100,     90,       100,     6,    2},{/*  6*/22,7,120,100,120,8,2},{/*  7*/16,3,300,80,200,5,0},
                               {/*  8*/20,                   6,        600,     100,      350,     7,    2},
                               {/*  9*/30,                   8,        800,     100,      500,     7,    2},{/* 10*/34,8,1000,140,600,8,0},
                               {/* 11*/40,                   9,        1000,    200,      800,     10,   2}};
    //[ 0] 攻击力
    //[ 2] 金钱量
    //[ 3] 经验值
    //[ 4] 自身血量
    static final int STATE_IDLE=0,STATE_ATTACK=1,STATE_HURT=2,STATE_DONE=3;
    int kind;
    int state;
    /**
     * Starts at stats[kind][4]; drawDamageNumber subtracts each hit and sets it to 0 on a fatal
     * one.
     */
    int life;
    /**
     * Animation counter whose meaning depends on state; each state change made here resets it to
     * 0.
     */
    int frame;
    /**
     * While true, idle and hurt frames draw the damage number; drawDamageNumber clears it once the
     * number has risen above the screen top.
     */
    boolean showingDamage;
    int damage;
    /**
     * Top-left anchor of the sprite, since anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    int posX,posY;
    Image sprite;
    /**
     * Byte length of each kind's PNG inside /image/enemy.png, which stores them back to back in
     * kind order; kind 2, for example, starts at 779 + 940 = 1719.
     */
    static final int[] spriteSizes={779,  // 0 骷髅
                                    940,  // 1 旱海小妖
                                    912,  // 2 野人
                                    1015, // 3 打手
                                    874,  // 4 巨蟒
                                    477,  // 5 蜘蛛精
                                    662,  // 6 豹子精
                                    1263, // 7 风火岛主
                                    1703, // 8 旱海干尸
                                    919,  // 9 火龙
                                    566,  // 10 道童
                                    1290};// 11黑风熊罴
    /**
     * Same layout for /image/effect.png, so loadEffectImage accepts kinds 0 to 3.
     */
    static final int[] effectSizes={723,1817,1880,895};
    /**
     * Screen position of the damage number; drawDamageNumber moves numberY up 8 px per call.
     */
    int numberX,numberY;
    
    /**
     * A kind outside 0 to 11 throws ArrayIndexOutOfBoundsException at the stats lookup, before
     * anything is loaded.
     */
    public Enemy(int kind,boolean attacking){
        state=STATE_IDLE;
        frame=0;
        this.kind=kind;
        damage=0;
        life=stats[kind][4];
        // Hand-set top-left position per kind, in pixels.
        switch(kind){
        case 0:
            posX=23;
            posY=94;
            break;
        case 1:
            posX=20;
            posY=89;
            break;
        case 2:
            posX=20;
            posY=89;
            break;
        case 3:
            posX=19;
            posY=88;
            break;
        case 4:
            posX=10;
            posY=0x5d;
            break;
        case 5:
            posX=0x1b;
            posY=0x60;
            break;
        case 6:
            posX=20;
            posY=97;
            break;
        case 7:
            posX=10;
            posY=72;
            break;
        case 8:
            posX=18;
            posY=76;
            break;
        case 9:
            posX=13;
            posY=85;
            break;
        case 10:
            posX=17;
            posY=94;
            break;
        case 11:
            posX=10;
            posY=0x31;
            break;
        }
        // Any failure, including a missing resource, is swallowed and leaves sprite null.
        try{
            // Class.forName on String only supplies a Class to resolve an absolute resource path
            // in the jar.
            DataInputStream tmp=new DataInputStream(Class.forName("java.lang.String").getResourceAsStream("/"+"image"+"/"+"enemy"+"."+"png"));
            // Moves past the images of all lower kinds to reach this kind's bytes.
            for(int j=0;j<kind;j++) tmp.skip(spriteSizes[j]);
            byte[] data=new byte[spriteSizes[kind]];
            tmp.readFully(data,0,data.length);
            sprite=Image.createImage(data,0,data.length);
            tmp.close();
            tmp=null;data=null;System.gc();
        }catch(Exception ex){}
    }
    
    /**
     * Cuts one effect image out of /image/effect.png the way the constructor does for enemies,
     * returning null on any failure instead of throwing.
     */
    public static Image loadEffectImage(int kind){
        Image effect=null;
        try{
            DataInputStream tmp=new DataInputStream(Class.forName("java.lang.String").getResourceAsStream("/"+"image"+"/"+"effect"+"."+"png"));
            for(int i=0;i<kind;i++) tmp.skip(effectSizes[i]);
            byte[] data=new byte[effectSizes[kind]];
            tmp.readFully(data,0,data.length);
            effect=Image.createImage(data,0,data.length);
            tmp.close();
            tmp=null;data=null;System.gc();
        }catch(Exception ex){effect=null;}
        return effect;
    }

    /**
     * HeroPanel player receives money, experience and level gains, while hit and poison state go
     * to GameScreen.player.
     */
    public final void update(Graphics g,HeroPanel player){
        switch(state){
        case STATE_DONE:
            // frame++ runs on every call, so rewards are granted only on the first call after
            // entering STATE_DONE, and cleanup runs on the 21st, when frame reaches 21.
            if(frame++==0){
                String str="";
                // The money column is added to player.money and named in the message.
                player.money+=stats[kind][2];
                str+="得到"+stats[kind][2]+"两银子";
                // Winning clears poison and puts attack back to baseAttack.
                GameScreen.player.poisoned=false;GameScreen.player.attack=GameScreen.player.baseAttack;
                // 5% drop: a random value from 0 to 99 below 5, then one of six item ids from row
                // 2 of HeroPanel's item tables.
                if(Math.abs(GameScreen.random.nextInt())%100<5){
                    int n=Math.abs(GameScreen.random.nextInt())%6;
                    // potionSlots lists each owned item id once. Vector equality lets a
                    // fresh Integer match, so a repeat drop only raises the count.
                    if(HeroPanel.potionSlots.contains(new Integer(n))){
                        HeroPanel.itemCounts[2][n]++;
                        str+="，得到"+HeroPanel.itemNames[2][n];
                    }else{
                        HeroPanel.potionSlots.addElement(new Integer(n));
                        HeroPanel.itemCounts[2][n]=1;
                        str+="，得到"+HeroPanel.itemNames[2][n];
                    }
                }
                // Kinds 7 and 8 also teach a skill, stored in skills as ids 1 and 2.
                switch(kind){
                case ENEMY_KIND_7:
                    str+="，领悟了太极弹";
                    HeroPanel.skills.addElement(new Integer(1));
                    break;
                case ENEMY_KIND_8:
                    str+="，领悟了伏龙手";
                    HeroPanel.skills.addElement(new Integer(2));
                    break;
                }
                // Experience stops at level 10, so experienceThresholds needs entries 0 to 9. At most
                // one level is gained per kill and the remainder carries over: 50 held plus 60
                // gained against a threshold of 100 leaves 10.
                if(player.level<10){
                    player.experience+=stats[kind][3];
                    if(player.experience>=HeroPanel.experienceThresholds[player.level]){
                        player.experience-=HeroPanel.experienceThresholds[player.level];
                        player.maxEnergy+=5+player.level;
                        player.maxMana+=10;
                        player.level++;
                        player.baseAttack++;
                        player.defence++;
                        player.energy=player.maxEnergy;
                        player.mana=player.maxMana;
                        player.attack=player.baseAttack;
                    }
                }
                GameCanvas.showMessage(str,104,10);
                str=null;
            }else if(frame>20){
                GameScreen.updateMusicForStage();
                // Story bosses. Each mapLines entry used must start with six digits: one for
                // dialogType and three for dialogIndex, both stored minus 1, then two for
                // dialogFace. Anything else throws NumberFormatException.
                switch(kind){
                // Each boss closes its quest and opens the next: kind 7 goes from 1 to 2, 8 from 3
                // to 4, 9 from 6 to 7, 10 from 7 to 8 and 11 from 8 to 9.
                case ENEMY_KIND_7:
                    player.overlay=1;
                    GameScreen.dialogText=GameScreen.mapLines[5];
                    GameScreen.player.dialogType=Integer.parseInt(GameScreen.mapLines[5].substring(0,1))-1;
                    GameScreen.dialogIndex=Integer.parseInt(GameScreen.mapLines[5].substring(1,4))-1;
                    GameScreen.dialogFace=Integer.parseInt(GameScreen.mapLines[5].substring(4,6));
                    GameScreen.player.speaker=8;
                    GameCanvas.gameData.dialogStep=1;GameCanvas.gameData.dialogOpen=true;
                    GameCanvas.gameData.talking=true;GameCanvas.gameData.animFrame=0;GameCanvas.gameData.talkTarget=-1;GameCanvas.gameData.walkState=0;
                    // Speaker position is the player's map position converted to screen
                    // coordinates by subtracting the camera, then offset by 24 and 16.
                    GameCanvas.gameData.npcScreenX=GameScreen.player.posX-GameScreen.cameraX+24;GameCanvas.gameData.npcScreenY=GameScreen.player.posY-GameScreen.cameraY+16;
                    // Kinds 7, 8, 9 and 11 remove the entry at index 1 of mapObjects; kind 10 does
                    // not.
                    GameScreen.mapObjects.removeElementAt(1);
                    QuestLog.finishQuest(1);QuestLog.startQuest(2);
                    break;
                case ENEMY_KIND_8:
                    GameScreen.mapObjects.removeElementAt(1);
                    QuestLog.finishQuest(3);QuestLog.startQuest(4);
                    break;
                case ENEMY_KIND_9:
                    player.overlay=1;
                    GameScreen.dialogText=GameScreen.mapLines[3];
                    GameScreen.player.dialogType=Integer.parseInt(GameScreen.mapLines[3].substring(0,1))-1;
                    GameScreen.dialogIndex=Integer.parseInt(GameScreen.mapLines[3].substring(1,4))-1;
                    GameScreen.dialogFace=Integer.parseInt(GameScreen.mapLines[3].substring(4,6));
                    GameScreen.player.speaker=8;
                    GameCanvas.gameData.dialogStep=1;GameCanvas.gameData.dialogOpen=true;
                    GameCanvas.gameData.talking=true;GameCanvas.gameData.animFrame=0;GameCanvas.gameData.talkTarget=-1;GameCanvas.gameData.walkState=0;
                    GameCanvas.gameData.npcScreenX=GameScreen.player.posX-GameScreen.cameraX+24;GameCanvas.gameData.npcScreenY=GameScreen.player.posY-GameScreen.cameraY+16;
                    GameScreen.mapObjects.removeElementAt(1);
                    QuestLog.finishQuest(6);QuestLog.startQuest(7);
                    break;
                case ENEMY_KIND_10:
                    player.overlay=1;
                    GameScreen.dialogText=GameScreen.mapLines[8];
                    GameScreen.player.dialogType=Integer.parseInt(GameScreen.mapLines[8].substring(0,1))-1;
                    GameScreen.dialogIndex=Integer.parseInt(GameScreen.mapLines[8].substring(1,4))-1;
                    GameScreen.dialogFace=Integer.parseInt(GameScreen.mapLines[8].substring(4,6));
                    GameScreen.player.speaker=4;
                    GameCanvas.gameData.dialogStep=1;GameCanvas.gameData.dialogOpen=true;
                    GameCanvas.gameData.talking=false;GameCanvas.gameData.animFrame=0;GameCanvas.gameData.talkTarget=-1;GameCanvas.gameData.walkState=0;
                    QuestLog.finishQuest(7);QuestLog.startQuest(8);
                    break;
                case ENEMY_KIND_11:
                    player.overlay=1;
                    GameScreen.dialogText=GameScreen.mapLines[4];
                    GameScreen.player.dialogType=Integer.parseInt(GameScreen.mapLines[4].substring(0,1))-1;
                    GameScreen.dialogIndex=Integer.parseInt(GameScreen.mapLines[4].substring(1,4))-1;
                    GameScreen.dialogFace=Integer.parseInt(GameScreen.mapLines[4].substring(4,6));
                    GameScreen.player.speaker=0;
                    GameCanvas.gameData.dialogStep=1;GameCanvas.gameData.dialogOpen=true;
                    GameCanvas.gameData.talking=true;GameCanvas.gameData.animFrame=0;GameCanvas.gameData.talkTarget=-1;GameCanvas.gameData.walkState=1;
                    // Kind 11 places the speaker at the fixed map point 336,64, converted to
                    // screen coordinates, instead of beside the player.
                    GameCanvas.gameData.npcScreenX=336-GameScreen.cameraX;GameCanvas.gameData.npcScreenY=64-GameScreen.cameraY+16;
                    GameScreen.mapObjects.removeElementAt(1);
                    QuestLog.finishQuest(8);QuestLog.startQuest(9);
                    break;
                }
                // Ends the battle on the player side and drops the battle images and this enemy
                // from GameScreen.
                player.state=0;
                player.attacking=false;HeroPanel.burstImage=null;
                GameScreen.battleBackground=null;GameScreen.enemy=null;
                frame=0;
            }
            break;
        case STATE_ATTACK:
            // Lunge: frame 0 draws the sprite 30 px right of posX, frames 1 and 2 draw it at posX,
            // and the hit lands on the third call, when frame wraps to 0.
            switch(frame){
            case 0:g.drawImage(sprite,posX+0x1e,posY,20);
                break;
            default:
                g.drawImage(sprite,posX,posY,20);
            }
            if(frame<2) frame++;else frame=0;
            if(frame==0){
                state=STATE_IDLE;
                // 10% poison chance for kinds 0, 1, 4, 5 and 6 only. poisonHits restarts at 0 even
                // if the player is already poisoned, and the same hit then counts as the first of
                // five.
                if((Math.abs(GameScreen.random.nextInt())%100)<10)
                    switch(kind){
                    case ENEMY_KIND_0:case ENEMY_KIND_1:
                    case ENEMY_KIND_4:
                    case ENEMY_KIND_5:case ENEMY_KIND_6:
                        GameScreen.player.poisoned=true;
                        GameScreen.player.poisonHits=0;
                        break;
                    }
                // Hands the hit to the player: state 3, frameIndex reset, and energyCost holding
                // the damage computed below.
                GameScreen.player.showDamage=true;
                GameScreen.player.state=3;
                GameScreen.player.frameIndex=0;
                // Damage is attack minus defence minus the armour's defence in itemStats, e.g. 30 -
                // 5 - 10 = 15. Poison adds level, giving 19 at level 4. The result is never
                // below 1.
                GameScreen.player.energyCost=stats[kind][0]-GameScreen.player.defence-HeroPanel.itemStats[1][GameScreen.player.armorIndex][1];
                if(GameScreen.player.poisoned){
                    GameScreen.player.energyCost+=GameScreen.player.level;
                    // Poison wears off after its fifth boosted hit.
                    if(++GameScreen.player.poisonHits==5){
                        GameScreen.player.poisoned=false;
                        GameScreen.player.poisonHits=0;
                    }
                }
                if(GameScreen.player.energyCost<=0) GameScreen.player.energyCost=1;
                // Fixed screen spot for the player's damage number.
                GameScreen.player.numberX=123;GameScreen.player.numberY=60;
            }
            break;
        case STATE_IDLE:case STATE_HURT:
            drawBody(g);
             if(showingDamage) drawDamageNumber(g,player,damage);
             break;
        }
    }
    
    /**
     * Outside idle, when attackType is below 2, the sprite slides back in from the left: 10 px
     * left of posX, then 5 px left, then at posX for every later call while frame keeps counting.
     * Other attack types draw it still. Idle frames draw it still and cycle frame through 0 to 2.
     */
    public final void drawBody(Graphics g){
        if(state!=STATE_IDLE){
            if(GameScreen.player.attackType<2){
                switch(frame++){
                case 0:g.drawImage(sprite,posX-10,posY,20);break;
                case 1:g.drawImage(sprite,posX-5,posY,20);break;
                case 2:
                default:g.drawImage(sprite,posX,posY,20);break;
                }
                g.setClip(0,0,176,208); // restore full-screen clip
            }else{
                g.drawImage(sprite,posX,posY,20);
            }
        }else{
            g.drawImage(sprite,posX,posY,20);
            if(frame<2) frame++;else frame=0;
        }
    }
    
    /**
     * Draws from GameScreen.digitFont, a strip of 7-px glyphs, by clipping a 7x13 window and
     * shifting the strip so the wanted glyph lands inside it. The first window at numberX shows
     * glyph 10 (strip offset 70). Digit i goes at numberX + 10 + 7i, with the strip moved 7 *
     * digit px left. For damage 25, '2' is drawn with the strip 14 px left of numberX + 10, and
     * '5' 35 px left of numberX + 17.
     */
    public final void drawDamageNumber(Graphics g,HeroPanel player,int damage){
        String str=String.valueOf(damage);
        g.setClip(numberX,numberY,7,13);
        g.drawImage(GameScreen.digitFont,numberX-10*7,numberY,20);
        for(int i=0;i<str.length();i++){
            final int digit=str.charAt(i)-'0';
            g.setClip(numberX+10+(i<<3)-i,numberY,7,13);
            g.drawImage(GameScreen.digitFont,numberX+10+(i<<3)-i-(digit<<3)+digit,numberY,20);
        }
        str=null;
        // numberY is tested before the 8 px step, so a start of 20 draws at 20, 12, 4 and -4 and
        // resolves on that fourth call.
        if(numberY<0){
            GameScreen.player.waiting=false;
            showingDamage=false;
            // Uses the damage field, not the parameter; update passes the field, so the two match.
            // Damage equal to the remaining life kills, while anything less hands the turn to the
            // enemy's attack.
            if(life>this.damage){
                life-=this.damage;state=STATE_ATTACK;
                GameScreen.playerTurn=false;
                frame=0;
            }else{
                life=0;state=STATE_DONE;
                frame=0;
            }
        }
        numberY-=8;
    }
}
