package unnamed;

import app.App;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The game: a paddle at the bottom catches pieces that fall one at a time. Ten catches clear a
 * level; levels 0-3 make a world, and worlds 1-4 the game. A miss costs a quarter of the energy,
 * and empty energy costs a life.
 */
public final class GameScreen extends Screen {
   public static int world = 1;
   public static int level;
   public static int lives;
   public static int score;
   public static int energy;
   // One byte per level, set to 1 when it is cleared.
   public static byte[] flags = new byte[16];
   public static boolean active;
   private MenuScreen menu;
   private Random random;
   int paddleX = 72;
   int pieceX;
   int pieceY;
   int catches;

   public GameScreen(MenuScreen menu) {
      this.menu = menu;
   }

   public final void loadResources() {
      this.random = new Random();
      active = true;
      this.newPiece();
   }

   public final void releaseResources() {
      this.random = null;
   }

   public final boolean isFullScreen() {
      return true;
   }

   public final void setRunning(boolean run) {
      GameCanvas.instance.paused = !run;
   }

   private void newPiece() {
      this.pieceX = this.random.nextInt(176 - 8);
      this.pieceY = App.font.height + 2;
   }

   public final void tick() {
      if (GameCanvas.instance.isKeyDown(6)) {
         // The right soft key saves and goes back to the menu, which selects Continue.
         GameCanvas.instance.keyState = 0;
         save();
         GameCanvas.instance.setScreen(this.menu);
         return;
      }

      if (App.IsLeft() && this.paddleX > 0) {
         this.paddleX -= 8;
      }

      if (App.IsRight() && this.paddleX < 176 - 32) {
         this.paddleX += 8;
      }

      // Later levels fall faster: 3 pixels a tick at the start, 10 in the last level.
      this.pieceY += 3 + ((world - 1) * 4 + level) / 2;
      if (this.pieceY + 8 >= 196 && this.pieceY < 202 && this.pieceX + 8 > this.paddleX && this.pieceX < this.paddleX + 32) {
         score += 100;
         if (++this.catches == 10) {
            this.clearLevel();
            return;
         }
         this.newPiece();
      } else if (this.pieceY > 208) {
         energy -= 2048;
         if (energy <= 0) {
            energy = 8192;
            if (--lives == 0) {
               this.endGame();
               return;
            }
         }
         this.newPiece();
      }
   }

   private void clearLevel() {
      flags[(world - 1) * 4 + level] = 1;
      this.catches = 0;
      if (++level > 3) {
         level = 0;
         if (world == 4) {
            this.endGame();
            return;
         }
         ++world;
      }

      save();
      this.newPiece();
   }

   private void endGame() {
      active = false;
      MenuScreen.pendingState = 11;
      GameCanvas.instance.setScreen(this.menu);
   }

   /** Writes neng_save: world, level + 1, energy, score, lives, then the flags. */
   static void save() {
      byte[] data = new byte[11 + flags.length];
      data[0] = (byte)world;
      data[1] = (byte)(level + 1);
      GameCanvas.writeInt(energy, data, 2);
      GameCanvas.writeInt(score, data, 6);
      data[10] = (byte)lives;
      System.arraycopy(flags, 0, data, 11, flags.length);
      GameCanvas.writeRecords("neng_save", new byte[][] { data });
   }

   public final void renderFrame(Graphics g) {
      // Nothing is drawn below the game's 176x208, where the menu does not paint.
      g.setClip(0, 0, 176, 208);
      g.setColor(1783159);
      g.fillRect(0, 0, 176, 208);
      App.font.drawString(g, world + "-" + (level + 1) + "  " + score + "  x" + lives, 2, 0, 0);
      // The energy bar, 40 pixels when full.
      g.setColor(4817602);
      g.drawRect(132, 2, 41, App.font.height - 4);
      g.fillRect(133, 3, energy * 40 >> 13, App.font.height - 5);
      g.fillRect(this.paddleX, 196, 32, 6);
      g.setColor(16737792);
      g.fillRect(this.pieceX, this.pieceY, 8, 8);
   }

   /** The loading word centred on the screen, and under it level number n + 1 when n >= 0. */
   public static void drawLoadingScreen(Graphics g, int n) {
      int y = 208 - App.font.height * 2 >> 1;
      App.font.drawString(g, MenuScreen.menuLabels[MenuScreen.menuLabels.length - 2], 176 >> 1, y, 1);
      if (n >= 0) {
         App.font.drawString(g, String.valueOf(n + 1), 176 >> 1, y + App.font.height, 1);
      }
   }
}
