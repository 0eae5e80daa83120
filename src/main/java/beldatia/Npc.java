/*
 * Describes a map character or object by kind and variant, holding a size per kind. Drawing uses
 * 18 images shared by all instances, loaded once at class initialisation from the packed
 * /image/npc.png. A static 32-bit flag set, written with setFlag, decides which of two images kind
 * 17 shows. Kinds 2 to 16 draw npcImages[kind - 2], kinds 17 and 18 use images 15 to 17, and kind
 * 0 draws nothing.
 */
package beldatia;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Npc{
    static final int NPC_KIND_0=0,NPC_KIND_1=1,NPC_KIND_2=2,NPC_KIND_3=3,NPC_KIND_4=4;
    static final int NPC_KIND_5=5,NPC_KIND_6=6,NPC_KIND_7=7,NPC_KIND_8=8,NPC_KIND_9=9,NPC_KIND_10=10;
    static final int NPC_KIND_11=11,NPC_KIND_12=12,NPC_KIND_13=13,NPC_KIND_14=14,NPC_KIND_15=15;
    static final int NPC_KIND_16=16,NPC_KIND_17=17,NPC_KIND_18=18;
    static final int NPC_ALT_0=0,NPC_ALT_1=1;
    /**
     * Bit i holds flag i, so valid indexes are 0 to 31; isFlagSet returns 0 or 1 rather than a
     * boolean.
     */
    static int flags=0;
    public static void setFlag(int index){
        flags|=1<<index;
    }
    public static int isFlagSet(int index){
        return (flags>>index)&0x1;
    }
    int kind,alt,posX,posY,state;
    public Npc(int kind,int alt,int posX,int posY){
        this.kind=kind;this.alt=alt;
        state=0;this.posX=posX;this.posY=posY;
        // For kind 0, alt below 9 gives a 16x16 tile and any other alt a 256x16 strip. Kinds not
        // listed keep WIDTH and HEIGHT at 0.
        switch(kind){
        case NPC_KIND_6:WIDTH=20;HEIGHT=42;break;
        case NPC_KIND_2:WIDTH=22;HEIGHT=38;break;
        case NPC_KIND_3:WIDTH=14;HEIGHT=39;break;
        case NPC_KIND_4:WIDTH=19;HEIGHT=38;break;
        case NPC_KIND_5:WIDTH=33;HEIGHT=39;break;
        case NPC_KIND_11:WIDTH=25;HEIGHT=37;break;
        case NPC_KIND_7:WIDTH=16;HEIGHT=39;break;
        case NPC_KIND_13:WIDTH=30;HEIGHT=32;break;
        case NPC_KIND_8:WIDTH=14;HEIGHT=38;break;
        case NPC_KIND_10:WIDTH=16;HEIGHT=32;break;
        case NPC_KIND_9:WIDTH=15;HEIGHT=34;break;
        case NPC_KIND_12:WIDTH=28;HEIGHT=31;break;
        case NPC_KIND_15:WIDTH=15;HEIGHT=37;break;
        case NPC_KIND_14:WIDTH=23;HEIGHT=42;break;
        case NPC_KIND_16:WIDTH=16;HEIGHT=33;break;
        case NPC_KIND_0:
            if(this.alt<9){WIDTH=16;HEIGHT=16;}else{WIDTH=256;HEIGHT=16;}break;
        case NPC_KIND_17:WIDTH=18;HEIGHT=18;break;
        case NPC_KIND_18:WIDTH=10;HEIGHT=14;break;
        }
    }

    public final void draw(Graphics g,int flag){
         switch(kind){
        case NPC_KIND_17:
            if((flags>>flag&0x1)==1) g.drawImage(npcImages[16],posX,posY-3,20);else g.drawImage(npcImages[15],posX,posY,20);
            break;
        case NPC_KIND_18:
            switch(state){
            // Kind 18 draws only in state 1, toggling alt on each call to alternate between the
            // two 10-px halves of image 17.
            case 1:switch(alt){
                case 0:g.setClip(posX,posY,10,14);g.drawImage(npcImages[17],posX,posY,20);alt=1;break;
                case 1:g.setClip(posX,posY,10,14);g.drawImage(npcImages[17],posX-10,posY,20);alt=0;break;
                }
                g.setClip(0,0,176,208);
                break;
            }
            break;
        case NPC_KIND_0:
            break;
        default:
            g.drawImage(npcImages[kind-2],posX,posY,20);
            break;
        }
    }
    
    public final static void drawIcon(Graphics g,int kind){
        switch(kind){
        case NPC_KIND_18:
        case NPC_KIND_1:g.setClip(4,164,22,41);g.drawImage(HeroPanel.heroImage,4,164,20);g.setClip(0,0,176,208);break;
        default:g.drawImage(npcImages[kind-2],4,166,20);break;
        }
    }
    static Image[] npcImages=new Image[18];
    static final int[] imageSizes={584,744,813,515,855,494,468,484,363,504,510,455,521,371,389,255,254,237};
    static{
        try{
            DataInputStream tmp=new DataInputStream(Class.forName("java.lang.String").getResourceAsStream("/"+"image"+"/"+"npc"+"."+"png"));
            byte[] data=new byte[1024];
            for(int i=0;i<npcImages.length;i++){
                tmp.readFully(data,0,imageSizes[i]);
                npcImages[i]=Image.createImage(data,0,imageSizes[i]);
            }
            tmp.close();
            tmp=null;data=null;System.gc();
        }catch(Exception ex){}
    }
    
    int WIDTH,HEIGHT;
}
