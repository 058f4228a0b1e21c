/*
 * Drives one running MIDlet from its menu into GameScreen, then checks the game rules and the
 * neng_save and neng_highscore records they write. Each test begins with newGame, which waits for
 * menu state 6 and selects item 0. While the canvas is hidden, drop places the paddle and steps
 * update and render itself. Back shows the canvas again and leaves through the right soft key. The
 * rules live in GameScreen's statics, so tests set them directly to reach later levels or the end
 * of the game.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game on one MIDlet. The rules are stepped by hand while the canvas is hidden, with the
 * paddle put under the piece or away from it.
 */
public class GameTest {
   static Image frame;

   @BeforeClass
   public static void startToMenu() {
      Handset.startToMenu();
      frame = Image.createImage(176, 208);
   }

   static GameScreen newGame() {
      Handset.waitFor(() -> MenuScreen.state == 6);
      Handset.select(0);
      Handset.waitFor(() -> GameCanvas.instance.screen instanceof GameScreen);
      return (GameScreen)GameCanvas.instance.screen;
   }

   /** Ticks the hidden game until the piece is caught or missed. */
   static void drop(GameScreen game, boolean catchIt) {
      // The loop ends on the first change to catches, energy or level, or when the game leaves the
      // screen. One call therefore covers a single caught or missed piece.
      int catches = game.catches, energy = GameScreen.energy, level = GameScreen.level;
      while (game.catches == catches && GameScreen.energy == energy && GameScreen.level == level
            && GameCanvas.instance.screen == game) {
         // Catching puts the 32-wide paddle 12 pixels left of the 8-wide piece, so the piece lies
         // in its middle. Missing moves it to the far side, 144 or 0.
         game.paddleX = catchIt ? game.pieceX - 12 : (game.pieceX < 88 ? 144 : 0);
         // One frame as the main loop runs it: the update, then the paint.
         GameCanvas.instance.screen.update();
         GameCanvas.instance.screen.render(frame.getGraphics());
      }
   }

   static void back() {
      // Undoes Handset.hide so the canvas runs the game's tick again.
      GameCanvas.instance.showNotify();
      Handset.press(Handset.SOFT_RIGHT);
      Handset.waitFor(() -> MenuScreen.state == 6);
   }

   @Test
   public void newGameBackAndContinue() {
      GameScreen game = newGame();
      assertEquals(1, GameScreen.world);
      assertEquals(0, GameScreen.level);
      assertEquals(5, GameScreen.lives);
      assertTrue(GameScreen.active);
      // Sent straight to the canvas rather than through press, which waits for keyState to clear.
      // GameScreen's tick clears it only for the right soft key.
      GameCanvas.instance.keyPressed(Handset.RIGHT);
      Handset.waitFor(() -> game.paddleX > 72);
      GameCanvas.instance.keyReleased(Handset.RIGHT);
      GameScreen.score = 300;
      // Flags start at byte 11 of the save, so flags[2] is byte 13.
      GameScreen.flags[2] = 1;
      back();
      assertSame(game, Handset.menu().gameScreen);
      assertEquals(1, ((Number)Handset.field(Handset.menu(), "menuIndex")).intValue());
      byte[] save = GameCanvas.readRecords("neng_save")[0];
      assertEquals(1, save[0]);
      // Byte 1 holds level + 1, so 1 means level 0.
      assertEquals(1, save[1]);
      assertEquals(GameScreen.energy, GameCanvas.readInt(save, 2));
      assertEquals(300, GameCanvas.readInt(save, 6));
      assertEquals(GameScreen.lives, save[10]);
      assertEquals(1, save[13]);
      // Continue resumes the same GameScreen object, so the score is kept.
      Handset.press(Handset.SELECT);
      Handset.waitFor(() -> GameCanvas.instance.screen == game);
      assertEquals(300, GameScreen.score);
      back();
   }

   @Test
   public void emptyEnergyCostsALife() {
      GameScreen game = newGame();
      Handset.hide();
      for (int miss = 1; miss < 4; miss++) {
         drop(game, false);
         // Each miss takes 2048 of 8192, leaving 6144, 4096 and 2048. The fourth reaches 0, which
         // refills energy to 8192 and costs one of the five lives.
         assertEquals(8192 - miss * 2048, GameScreen.energy);
      }
      drop(game, false);
      assertEquals(4, GameScreen.lives);
      assertEquals(8192, GameScreen.energy);
      back();
   }

   @Test
   public void tenCatchesClearTheLevel() {
      GameScreen game = newGame();
      Handset.hide();
      for (int i = 0; i < 10; i++) drop(game, true);
      assertEquals(1000, GameScreen.score);
      assertEquals(1, GameScreen.level);
      // Clearing level 0 of world 1 sets flags[0], and the save then holds level 1 as 2.
      assertEquals(1, GameScreen.flags[0]);
      assertEquals(2, GameCanvas.readRecords("neng_save")[0][1]);
      // The last level of a world leads to the next world.
      GameScreen.level = 3;
      for (int i = 0; i < 10; i++) drop(game, true);
      assertEquals(2, GameScreen.world);
      assertEquals(0, GameScreen.level);
      // Level 3 of world 1 is flag index (1 - 1) * 4 + 3 = 3.
      assertEquals(1, GameScreen.flags[3]);
      assertEquals(2, GameCanvas.readRecords("neng_save")[0][0]);
      back();
   }

   @Test
   public void gameOverWithAQualifyingScoreAsksForAName() {
      GameScreen game = newGame();
      Handset.hide();
      // With one life and a quarter of the energy, the next miss ends the game.
      GameScreen.score = 5500;
      GameScreen.lives = 1;
      GameScreen.energy = 2048;
      drop(game, false);
      assertFalse(GameScreen.active);
      // The hidden canvas is shown again so the menu runs and acts on the state endGame left.
      GameCanvas.instance.showNotify();
      Handset.waitFor(() -> MenuScreen.state == 11);
      Handset.press(Handset.RIGHT);
      Handset.press(Handset.SELECT);
      Handset.press(Handset.RIGHT);
      Handset.press(Handset.SELECT);
      Handset.press(Handset.SELECT);
      Handset.waitFor(() -> MenuScreen.state == 10);
      byte[][] rows = GameCanvas.readRecords("neng_highscore");
      // Each row holds three name bytes, then the score as an int at offset 3. 5500 lands between
      // the seeded 6000 and 5000, pushing 5000 to row 6 and the old last row out.
      assertEquals("BCC", new String(rows[5], 0, 3));
      assertEquals(5500, GameCanvas.readInt(rows[5], 3));
      assertEquals(5000, GameCanvas.readInt(rows[6], 3));
      assertEquals(2000, GameCanvas.readInt(rows[9], 3));
      Handset.press('0');
   }

   @Test
   public void winningWithATieScoreGoesStraightToTheTable() {
      GameScreen game = newGame();
      Handset.hide();
      // From world 4 level 3, the tenth catch ends the game with 1000 points, which ties the
      // seeded last row, so no name is asked.
      GameScreen.world = 4;
      GameScreen.level = 3;
      for (int i = 0; i < 10; i++) drop(game, true);
      assertFalse(GameScreen.active);
      assertEquals(1000, GameScreen.score);
      GameCanvas.instance.showNotify();
      Handset.waitFor(() -> MenuScreen.state == 10);
      Handset.press('0');
   }
}
