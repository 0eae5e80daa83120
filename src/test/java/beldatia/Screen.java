package beldatia;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A phone screen that keeps the text drawn on it, so a test reads what the player is shown. */
class Screen extends Graphics {
   private final StringBuffer text = new StringBuffer();

   /** What the map screen shows now, with its open overlay (talk, menu, status, items, shop). */
   static Screen ofMap() {
      Screen screen = new Screen();
      GameCanvas.gameData.drawMap(screen);
      return screen;
   }

   /** What the battle screen's panels show now. */
   static Screen ofBattle() {
      Screen screen = new Screen();
      GameCanvas.gameData.drawBattleHud(screen);
      return screen;
   }

   boolean shows(String s) {
      return text.toString().indexOf(s) >= 0;
   }

   public void drawString(String s, int x, int y, int anchor) {
      text.append(s).append('\n');
   }

   public void drawImage(Image image, int x, int y, int anchor) {
      if(image == null) {
         throw new NullPointerException("an image the screen draws is missing");
      }
   }

   public void setClip(int x, int y, int width, int height) {
   }

   public void setColor(int rgb) {
   }

   public void setFont(Font font) {
   }

   public void fillRect(int x, int y, int width, int height) {
   }

   public void drawRect(int x, int y, int width, int height) {
   }

   public void drawLine(int x1, int y1, int x2, int y2) {
   }
}
