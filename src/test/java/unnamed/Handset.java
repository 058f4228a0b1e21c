package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator, headless, and presses its keys as a user would. */
final class Handset {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   static void start() {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "app.App"});
   }

   static void startToMenu() {
      start();
      waitFor(() -> MenuScreen.state == 6);
   }

   static void waitFor(BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 30000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
         sleep(2);
      }
   }

   static void sleep(long ms) {
      try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
   }

   /** Hides the canvas as the handset does, and lets a frame that is under way finish. */
   static void hide() {
      GameCanvas.instance.hideNotify();
      sleep(100);
   }

   /**
    * Presses a key and releases it once the screen has taken it (the menu clears keyState), then
    * lets the rest of that frame pass, so that the next key falls in a later one.
    */
   static void press(int code) {
      GameCanvas.instance.keyPressed(code);
      waitFor(() -> GameCanvas.instance.keyState == 0);
      GameCanvas.instance.keyReleased(code);
      sleep(100);
   }

   /** Moves the menu to an item and selects it. */
   static void select(int item) {
      while (((Number)field(menu(), "menuIndex")).intValue() != item) press(RIGHT);
      press(SELECT);
   }

   static MenuScreen menu() {
      return (MenuScreen)GameCanvas.instance.screen;
   }

   static Object field(Object o, String name) {
      try {
         Field f = o.getClass().getDeclaredField(name);
         f.setAccessible(true);
         return f.get(o);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
}
