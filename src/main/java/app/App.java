package app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.MenuScreen;

/**
 * The MIDlet: starts the canvas with the menu, and holds the helpers that the screens share.
 */
public final class App extends MIDlet {
   public static boolean sSoundOn;
   public static boolean sSoundPlaying;
   public static SystemFont font;

   protected final void startApp() {
      // A startApp after a pause finds the canvas running and leaves it as it is.
      if (GameCanvas.instance == null) {
         font = new SystemFont();
         GameCanvas.launch(this);
         GameCanvas.instance.setScreen(new MenuScreen());
      }
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
      if (GameCanvas.instance != null) {
         GameCanvas.instance.shutdown(false);
      }
   }

   /** Turns the handset's arrow and fire keys into the keypad digits that keymap.bin holds. */
   public static int minisoyoKeyConvert(int keyCode) {
      switch (GameCanvas.instance.getGameAction(keyCode)) {
      case Canvas.UP:
         return '2';
      case Canvas.DOWN:
         return '8';
      case Canvas.LEFT:
         return '4';
      case Canvas.RIGHT:
         return '6';
      case Canvas.FIRE:
         return '5';
      default:
         return keyCode;
      }
   }

   public static boolean IsLeft() {
      return GameCanvas.instance.isKeyDown(2);
   }

   public static boolean IsRight() {
      return GameCanvas.instance.isKeyDown(3);
   }

   public static boolean IsOk() {
      return GameCanvas.instance.isKeyDown(4);
   }

   /** Fixed point with 8192 as 1.0; the product is taken in long, as it overflows an int. */
   public static int Lerp(int a, int b, int t) {
      return a + (int)((long)(b - a) * t >> 13);
   }

   /** The angle in radians with 8192 as 1.0; the result with 16384 as 1.0. */
   public static int Sin(int angle) {
      return (int)(Math.sin(angle / 8192.0) * 16384);
   }

   public static int Cos(int angle) {
      return (int)(Math.cos(angle / 8192.0) * 16384);
   }

   /**
    * Reads a UTF-8 text resource into lines, wrapping at spaces each line wider than width. The
    * lines are added after those of into, if it is not null.
    */
   public static String[] loadLines(String path, SystemFont font, int width, String[] into) {
      Vector lines = new Vector();
      if (into != null) {
         for (int i = 0; i < into.length; i++) lines.addElement(into[i]);
      }
      String text = "";
      try {
         InputStream in = App.class.getResourceAsStream(path);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buf = new byte[512];
         int n;
         while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
         in.close();
         text = new String(out.toByteArray(), "UTF-8");
      } catch (Exception ignored) {}

      int start = 0;
      while (start < text.length()) {
         int end = text.indexOf('\n', start);
         if (end < 0) end = text.length();
         String line = text.substring(start, end);
         if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
         start = end + 1;
         // Words are taken while the line still fits; a single word wider than the line stands
         // alone.
         while (font.stringWidth(line) > width) {
            int cut = line.indexOf(' ');
            if (cut < 0) break;
            int next;
            while ((next = line.indexOf(' ', cut + 1)) > 0 && font.stringWidth(line.substring(0, next)) <= width) {
               cut = next;
            }
            lines.addElement(line.substring(0, cut));
            line = line.substring(cut + 1);
         }
         lines.addElement(line);
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }
}
