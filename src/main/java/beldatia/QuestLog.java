/*
 * Tracks story quests by id 0 to 9. dialogue holds each quest's text lines, and questStates a
 * status per id: 1 after startQuest, 3 after finishQuest. activeQuests lists the ids currently
 * started. clearQuests resets both for a new game, and removal matches a fresh Integer by equals.
 */
package beldatia;

import java.util.Vector;

public class QuestLog{
    static String[][] dialogue={{/*  0*/"","出去修炼到2级以","后回麒麟村"},
                                {/*  1*/"","听闻师父死讯，去","风火岛，为师报仇"},
                                {/*  2*/"","结识紫霞姑娘，需","向风火岛中紫霞之","父求婚。"},
                                {/*  3*/"","去城主家接受命令","，去杀旱海干尸"},
                                {/*  4*/"","回长安城主处领赏","并会获小侠称号。"},
                                {/*  5*/"","去紫霞之父处，再","次求婚"},
                                {/*  6*/"","获知紫霞身陷神龙","窟火龙之手，打败","火龙，救出紫霞。"},
                                {/*  7*/"","获悉神灯之迷，去","桃花福地找太白星","君。"},
                                {/*  8*/"","去风魔窟打败黑风","熊罴，并得到神灯","的灯芯。"},
                                {/*  9*/"","前往乾坤殿，点燃","神灯。"}};
    static int[] questStates={0,0,0,0,0,0,0,0,0,0};
    static Vector activeQuests=new Vector();
    public static void clearQuests(){
        activeQuests.removeAllElements();
        for(int i=0;i<questStates.length;i++) questStates[i]=0;
    }
    public static void startQuest(int questID){
        activeQuests.addElement(new Integer(questID));
        questStates[questID]=1;
    }
    public static void finishQuest(int questID){
        activeQuests.removeElement(new Integer(questID));
        questStates[questID]=3;
    }
}
