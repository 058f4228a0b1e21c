/*
 * Checks that Continue restores a save already present when the menu looks for one. The record
 * follows GameScreen.save's layout: world, level + 1, energy as an int at 2, score as an int at 6,
 * lives at 10, then the 16 flags from byte 11. That makes 27 bytes in all.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {
   @Test
   public void continueLoadsASaveFromAnEarlierRun() {
      Handset.start();
      // An earlier run's save, in world 2, is there before the menu looks for it.
      byte[] save = new byte[27];
      save[0] = 2;
      // Byte 1 holds level + 1, so 2 restores level 1.
      save[1] = 2;
      GameCanvas.writeInt(4096, save, 2);
      GameCanvas.writeInt(1234, save, 6);
      save[10] = 3;
      save[11] = 1;
      // Byte 14 is flags[3], as byte 11 is flags[0].
      save[14] = 1;
      GameCanvas.writeRecords("neng_save", new byte[][] {save});
      Handset.waitFor(() -> MenuScreen.state == 6);
      // Continue is shown and selected.
      Handset.press(Handset.SELECT);
      Handset.waitFor(() -> GameCanvas.instance.screen instanceof GameScreen);
      assertEquals(2, GameScreen.world);
      assertEquals(1, GameScreen.level);
      assertEquals(4096, GameScreen.energy);
      assertEquals(1234, GameScreen.score);
      assertEquals(3, GameScreen.lives);
      assertArrayEquals(new byte[] {1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, GameScreen.flags);
   }
}
