/*
 * Records the title sequence from start-up, then tests the menu's keys, paging, sound and
 * highscores on that same MIDlet. A watcher thread logs each new MenuScreen.state until state 6
 * and times state 0. The tests read private menu fields through Handset.field by reflection. They
 * send keys through press, or straight to the canvas while it is hidden.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title sequence and the menu's own jobs, on one MIDlet; each test leaves it on the menu. */
public class MenuTest {
   static final List<Byte> states = new ArrayList<Byte>();
   static long antennaMillis;

   @BeforeClass
   public static void startToMenu() {
      // Started before the MIDlet so that the first state, 0, is seen.
      Thread watch = new Thread(() -> {
         long since = 0;
         while (MenuScreen.state != 6) {
            byte s = MenuScreen.state;
            // -1 is not logged, and a value equal to the last one logged is skipped, so each state
            // appears once per change.
            if (s != -1 && (states.isEmpty() || states.get(states.size() - 1) != s)) {
               // Time from first seeing state 0 to first seeing state 1, polled every millisecond.
               if (s == 1) antennaMillis = System.currentTimeMillis() - since;
               if (s == 0) since = System.currentTimeMillis();
               states.add(s);
            }
            Handset.sleep(1);
         }
         // The loop exits on 6 without logging it, so it is added here.
         states.add((byte)6);
      });
      watch.start();
      Handset.startToMenu();
      // Every test reads states only after the watcher has finished.
      Handset.waitFor(() -> !watch.isAlive());
   }

   @Test
   public void startRunsTheTitleSequenceIntoTheMenu() {
      assertEquals("[0, 1, 2, 3, 4, 5, 6]", states.toString());
      // State 0 must last close to three seconds. The 100 ms margin covers the polling interval.
      assertTrue(antennaMillis >= 2900);
      assertEquals("NEW GAME", MenuScreen.menuLabels[0]);
      // The fade's last step, 8589 (409 past 1.0, the tick that cuts to the rings and is not
      // painted), lies just past (27,53,119) on the way from (255,102,0).
      MenuScreen menu = Handset.menu();
      // Fade channels keep 8192 as 1.0, and >> 13 drops the fraction. Red: 255 + (27 - 255) * 8589
      // / 8192 ≈ 15.6, giving 15. Green: 102 - 49 * 1.049 ≈ 50.6, giving 50. Blue: 119 * 1.049 ≈
      // 124.8, giving 124.
      assertEquals(15, (Integer)Handset.field(menu, "fadeRed") >> 13);
      assertEquals(50, (Integer)Handset.field(menu, "fadeGreen") >> 13);
      assertEquals(124, (Integer)Handset.field(menu, "fadeBlue") >> 13);
   }

   @Test
   public void leftAndRightCycleTheItemsAndSkipContinue() {
      MenuScreen menu = Handset.menu();
      while (((Number)Handset.field(menu, "menuIndex")).intValue() != 0) Handset.press(Handset.RIGHT);
      // Item 1 never appears, and after 6 the index wraps to 0.
      int[] rightward = {2, 3, 4, 5, 6, 0};
      for (int item : rightward) {
         Handset.press(Handset.RIGHT);
         assertEquals(item, ((Number)Handset.field(menu, "menuIndex")).intValue());
      }
      // Left from 0 wraps to 6. Then right twice goes 6, 0, 2, and left from 2 skips 1 back to 0.
      Handset.press(Handset.LEFT);
      assertEquals(6, ((Number)Handset.field(menu, "menuIndex")).intValue());
      Handset.press(Handset.RIGHT);
      Handset.press(Handset.RIGHT);
      Handset.press(Handset.LEFT);
      assertEquals(0, ((Number)Handset.field(menu, "menuIndex")).intValue());
   }

   @Test
   public void keysSetTheirBits() {
      // Hidden, the menu does not run, so nothing clears keyState between a press and its check.
      Handset.hide();
      // Bits are up 1, down 2, left 4, right 8, fire 16, soft keys 32 and 64, then 0, * and # as
      // 128, 256 and 512. Keypad 2 is up, and corners combine two bits: 1 is up and left, 1 + 4 =
      // 5, and 9 is down and right, 2 + 8 = 10.
      int[][] keys = {{Handset.UP, 1}, {Handset.DOWN, 2}, {Handset.LEFT, 4}, {Handset.RIGHT, 8}, {Handset.SELECT, 16},
            {Handset.SOFT_LEFT, 32}, {Handset.SOFT_RIGHT, 64}, {'0', 128}, {'*', 256}, {'#', 512},
            {'2', 1}, {'1', 5}, {'3', 9}, {'7', 6}, {'9', 10}};
      for (int[] key : keys) {
         GameCanvas.instance.keyPressed(key[0]);
         assertEquals("key " + key[0], key[1], GameCanvas.instance.keyState);
         GameCanvas.instance.keyReleased(key[0]);
         assertEquals(0, GameCanvas.instance.keyState);
      }
      // Releasing a diagonal clears both its bits, even with one of them held on its own.
      GameCanvas.instance.keyPressed(Handset.UP);
      GameCanvas.instance.keyPressed('1');
      GameCanvas.instance.keyReleased('1');
      // keyState goes 1, then 5, then 0.
      assertEquals(0, GameCanvas.instance.keyState);
      // Shown again so later tests find the menu running.
      GameCanvas.instance.showNotify();
   }

   @Test
   public void hiddenCanvasPausesTheMenu() {
      Handset.hide();
      assertTrue(GameCanvas.instance.paused);
      // With no key held, a hidden second adds about a second of idle time.
      int idle = GameCanvas.instance.idleMillis;
      Handset.sleep(1000);
      int idled = GameCanvas.instance.idleMillis - idle;
      // The range allows for sleep and timing drift.
      assertTrue("" + idled, idled >= 900 && idled < 1500);
      GameCanvas.instance.keyPressed(Handset.RIGHT);
      Handset.sleep(300);
      // A key pressed while hidden stays in keyState, as nothing takes it.
      assertEquals(8, GameCanvas.instance.keyState);
      GameCanvas.instance.showNotify();
      assertFalse(GameCanvas.instance.paused);
      // Released only after the menu has taken the key, so the press is not lost.
      Handset.waitFor(() -> GameCanvas.instance.keyState == 0);
      GameCanvas.instance.keyReleased(Handset.RIGHT);
   }

   @Test
   public void highscoresAreSeededShownAndLeftWithAnyKey() {
      Handset.select(2);
      Handset.waitFor(() -> MenuScreen.state == 10);
      byte[][] rows = GameCanvas.readRecords("neng_highscore");
      assertEquals(10, rows.length);
      // Seeded rows run from 10000 down to 1000 in steps of 1000.
      for (int i = 0; i < 10; i++) assertEquals(10000 - i * 1000, GameCanvas.readInt(rows[i], 3));
      Handset.press('0');
      Handset.waitFor(() -> MenuScreen.state == 6);
   }

   @Test
   public void soundTogglesIsStoredAndStopsTheMusic() {
      assertTrue(App.sSoundOn);
      Handset.waitFor(() -> App.sSoundPlaying);
      Handset.select(3);
      assertFalse(App.sSoundOn);
      // The first byte of neng_sound_opt holds 0 for off and 1 for on.
      assertEquals(0, GameCanvas.readRecords("neng_sound_opt")[0][0]);
      Handset.waitFor(() -> !App.sSoundPlaying);
      // The menu is still on item 3, so SELECT toggles the sound back on.
      Handset.press(Handset.SELECT);
      assertTrue(App.sSoundOn);
      assertEquals(1, GameCanvas.readRecords("neng_sound_opt")[0][0]);
      Handset.waitFor(() -> App.sSoundPlaying);
   }

   @Test
   public void helpAndCreditsCountTheirPagesTrue() {
      // Screen height less two font lines, in whole lines. With a font 12 high that is (208 - 24)
      // / 12 = 15, so 40 lines need (40 + 14) / 15 = 3 pages.
      int perPage = (208 - App.font.height * 2) / App.font.height;
      int[] items = {4, 5};
      for (int item : items) {
         Handset.select(item);
         // Help and credits use states 8 and 9.
         Handset.waitFor(() -> MenuScreen.state == 4 + item);
         MenuScreen menu = Handset.menu();
         String[] text = (String[])Handset.field(menu, "textLines");
         for (String line : text) assertTrue(line, App.font.stringWidth(line) <= 176);
         int lines = text.length;
         int pages = ((Number)Handset.field(menu, "pageCount")).intValue();
         assertEquals((lines + perPage - 1) / perPage, pages);
         // Each page is painted before the next key.
         for (int page = 1; page <= pages; page++) {
            // needsRedraw false means the current page has been painted.
            Handset.waitFor(() -> !(Boolean)Handset.field(menu, "needsRedraw"));
            assertEquals(page, ((Number)Handset.field(menu, "pageNumber")).intValue());
            // Any key turns the page, and after the last page the menu returns to state 6.
            Handset.press('0');
         }
         Handset.waitFor(() -> MenuScreen.state == 6);
      }
   }
}
