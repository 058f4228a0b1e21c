package app;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text: the handset's small system font, drawn in white. Anchor 0 puts x at the left
 * edge, 1 at the centre; y is always the top.
 */
public final class SystemFont {
   public int height;
   private Font font;

   public SystemFont() {
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.height = this.font.getHeight();
   }

   public final void drawString(Graphics g, String s, int x, int y, int anchor) {
      g.setFont(this.font);
      g.setColor(16777215);
      g.drawString(s, x, y, Graphics.TOP | (anchor == 1 ? Graphics.HCENTER : Graphics.LEFT));
   }

   public final void drawChar(Graphics g, char c, int x, int y, int anchor) {
      this.drawString(g, String.valueOf(c), x, y, anchor);
   }

   public final int stringWidth(String s) {
      return this.font.stringWidth(s);
   }

   public final int charWidth(char c) {
      return this.font.charWidth(c);
   }
}
