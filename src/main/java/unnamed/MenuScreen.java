/*
 * Runs the title and menu screens as a state machine keyed by a byte: a still image for three
 * seconds, a splash of two bouncing sprites, a colour fade, growing rings, a flashing title, a
 * rising text strip, then a left/right menu. From the menu the player reaches the game, help and
 * credits pages, the high-score table and name entry. Each tick() calls updateState for the
 * current state, and when it returns another value, runs exitState and then enterState. Menu
 * choices only set the static pendingState, and renderFrame applies it after drawing a loading
 * screen. The sound option, the saved game and the high-score table go through record stores, and
 * game progress is handed over through GameScreen's static fields.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuScreen extends Screen {
   /**
    * Current state code. It stays -1 until the first loadResources, and it is static, so it
    * outlives a single MenuScreen instance.
    */
   public static byte state = -1;
   /**
    * State to switch to on the next renderFrame. enterState sets it equal to state, so any
    * difference means a switch is pending.
    */
   public static byte pendingState = -1;
   private int fadeRed;
   private int fadeGreen;
   private int fadeBlue;
   /**
    * Fade progress in fixed point, where 8192 is the end. The fade colours are kept shifted left
    * 13 bits and are shifted back when drawn.
    */
   private int fadeStep;
   /**
    * Radius the next drawRings pass starts from. It counts down in 18-pixel steps, one band per
    * step.
    */
   private int ringRadius;
   private byte ringIndex;
   private byte ringColorIndex;
   private int idleTimer;
   private int angle;
   private byte stage;
   private Image antennaImage;
   private Image titleImage;
   private Image logoImage;
   private boolean flashing;
   private short stripY;
   private byte menuIndex;
   private byte leftArrowTimer;
   private byte rightArrowTimer;
   private boolean needsRedraw;
   private boolean atEnd;
   /**
    * First help or credits line of the page being drawn. renderFrame moves it to scrollLine after
    * each page.
    */
   private byte firstLine;
   private short scrollLine;
   private byte letterIndex;
   /**
    * Which of the three name letters is being chosen, from 0 to 2.
    */
   private byte letterPos;
   private String[] highscoreNames;
   private int[] highscoreScores;
   public static String[] menuLabels;
   private String[] textLines;
   /**
    * Wobble offsets for the three orbit points, filled by updateOrbits. They are created on
    * entering state 3, so updateOrbits and drawRings must not run before that.
    */
   private int[] orbitX;
   private int[] orbitY;
   private byte orbitIndex;
   private byte ringCount;
   private int frameTimer;
   private boolean ringsDone;
   private boolean animationSettled;
   private short arrowLeftX;
   private short arrowRightX;
   private short arrowBob;
   private byte arrowBobDir;
   /**
    * Vertical shift of the rings and the name text. It drops by one per settling frame in state 4
    * until the menu strip fits below the rings.
    */
   private int scrollOffset;
   /**
    * Table slot the new score goes into, or -1 if it earns none.
    */
   private byte rank;
   /**
    * Largest ring radius actually filled, used to find the bottom edge of the rings when settling.
    */
   private int maxRingRadius;
   public Graphics stripGraphics;
   private boolean allowContinue;
   private boolean hasSave;
   private Image textImage;
   private byte pageCount;
   private byte pageNumber;
   public StringBuffer letterSelector = new StringBuffer();
   public static Object music;
   public GameScreen gameScreen;
   public StringBuffer nameBuffer = new StringBuffer();
   public Image backgroundImage;
   public int holdTicks;
   public Image spriteImage;
   public int sprite1Y;
   public int sprite1Velocity;
   public int sprite2Y;
   public int sprite2Velocity;

   /**
    * Labels are loaded once into a static array. The state machine starts only while state is
    * still -1, so a later call resumes where the menu was.
    */
   public final void loadResources() {
      if (menuLabels == null) {
         menuLabels = App.loadLines("/mainmenu.txt", App.font, 176, null);
      }

      if (state == -1) {
         this.enterState((byte)0);
      }
   }

   /**
    * Clearing sSoundPlaying lets tick() restart the music later. The dropped images are created
    * again when renderFrame or drawStripText finds them null.
    */
   public final void releaseResources() {
      if (App.sSoundPlaying) {
         if (music != null) {
            GameCanvas.instance.stopPlayer(music);
         }

         App.sSoundPlaying = false;
      }

      this.titleImage = null;
      this.logoImage = null;
      this.textImage = null;
      System.gc();
   }

   public final boolean isFullScreen() {
      return true;
   }

   public final void setRunning(boolean run) {
      GameCanvas.instance.paused = !run;
   }

   /**
    * Sets up the given state, then stores it in both state and pendingState. A state that changes
    * nState on the way, such as 11 falling back to 10, is the one stored.
    */
   private void enterState(byte nState) {
      byte[][] rec;
      switch(nState) {
      case 0:
         try {
            // Byte 0 of the first record holds the sound choice: 0 is off, 1 is on, and any other
            // value leaves App.sSoundOn as it was. A missing or unreadable record turns sound on.
            rec = GameCanvas.readRecords("neng_sound_opt");
            if (rec[0][0] == 0) {
               App.sSoundOn = false;
            }

            if (rec[0][0] == 1) {
               App.sSoundOn = true;
            }
         } catch (Exception e) {
            App.sSoundOn = true;
         }

         // Load failures are swallowed, so any of these images or the player may stay null.
         try {
            if (this.titleImage == null) {
               this.titleImage = Image.createImage("/title_scr.png");
            }

            if (this.logoImage == null) {
               this.logoImage = Image.createImage("/neng_scr.png");
            }

            this.antennaImage = Image.createImage("/antena.png");
            music = GameCanvas.instance.loadPlayer("/menu.mid", "audio/midi");
         } catch (Exception e) {
         }

         // The text strip is one font line tall and the full 176 pixels wide.
         this.textImage = Image.createImage(176, App.font.height);
         this.initSprites();
         break;
      case 3:
         this.orbitX = new int[3];
         this.orbitY = new int[3];
         // 176 / 36 gives 4 rings, which drawRings adds one per frame.
         this.ringCount = 176 / 36;
         this.ringsDone = false;
         break;
      case 4:
         this.allowContinue = true;
         this.animationSettled = false;
         this.stage = 0;
         this.frameTimer = 0;
         break;
      case 5:
         this.menuIndex = 0;

         try {
            // A first save byte of 1 or more marks a saved game. A 0, a missing store or a read
            // error means there is none.
            rec = GameCanvas.readRecords("neng_save");
            if (rec[0][0] == 0) {
               this.hasSave = false;
            }

            if (rec[0][0] >= 1) {
               this.hasSave = true;
            }
         } catch (Exception e) {
            this.hasSave = false;
         }

         // The menu opens on item 1, which resumes a game, when there is a save or a game in
         // progress; otherwise it opens on item 0.
         if (this.hasSave || this.gameScreen != null) {
            this.menuIndex = 1;
         }

         // The strip starts at the bottom edge and slides up during state 5.
         this.stripY = 208;
         this.drawStripText(menuLabels[this.menuIndex], 0);
         break;
      case 6:
         this.drawStripText(menuLabels[this.menuIndex], 0);
         break;
      case 7:
         if (this.gameScreen == null) {
            // The game screen is built once and reused while it exists. State 7's update then
            // switches the canvas to it.
            this.gameScreen = new GameScreen(this);
         }
         break;
      case 8:
         textLines = App.loadLines("/help.txt", App.font, 176, null);
         this.needsRedraw = true;
         this.atEnd = false;
         this.firstLine = 0;
         this.scrollLine = 0;
         this.pageNumber = 1;
         // Lines per page are (208 - 2h) / h, e.g. 14 for a 13-pixel font. A part page counts as a
         // page, and an empty text still counts as one.
         this.pageCount = (byte)((textLines.length + (208 - App.font.height * 2) / App.font.height - 1) / ((208 - App.font.height * 2) / App.font.height));
         if (this.pageCount == 0) {
            this.pageCount = 1;
         }
         break;
      case 9:
         textLines = App.loadLines("/credits.txt", App.font, 176, null);
         this.needsRedraw = true;
         this.atEnd = false;
         this.firstLine = 0;
         this.scrollLine = 0;
         this.pageNumber = 1;
         // Same page count as for help. For 30 lines at 14 lines per page, (30 + 13) / 14 gives 3
         // pages.
         this.pageCount = (byte)((textLines.length + (208 - App.font.height * 2) / App.font.height - 1) / ((208 - App.font.height * 2) / App.font.height));
         if (this.pageCount == 0) {
            this.pageCount = 1;
         }
         break;
      case 10:
         this.loadHighscores();
         this.needsRedraw = true;
         break;
      case 11:
         this.gameScreen = null;
         System.gc();
         // Without a qualifying score the name entry is skipped and the table is shown
         if ((this.rank = this.findRank(GameScreen.score)) != -1) {
            this.letterIndex = 'A';
            this.buildLetterSelector();
            this.nameBuffer = new StringBuffer("- - -");
            this.letterPos = 0;
         } else {
            // findRank has already loaded the table, so state 10 can draw it straight away.
            nState = 10;
         }

         this.needsRedraw = true;
      }

      state = nState;
      pendingState = state;
   }

   /**
    * Builds a strip of letters around the current one. It appends maxVisible/2 following letters
    * after " < X > " and inserts as many preceding letters in front, both wrapping within A to Z.
    * With a 'W' 11 pixels wide, maxVisible is 16, so for 'A' the strip reads "STUVWXYZ < A >
    * BCDEFGHI".
    */
   private void buildLetterSelector() {
      int maxVisible = 176 / App.font.stringWidth("W");
      this.letterSelector.delete(0, this.letterSelector.length());
      this.letterSelector.append(" < ").append((char)this.letterIndex).append(" > ");
      char letter = (char)(this.letterIndex + 1);

      int i;
      for(i = 0; i < maxVisible >> 1; ++i) {
         if (letter > 'Z') {
            letter = 'A';
         }

         this.letterSelector.append(letter);
         ++letter;
      }

      letter = (char)(this.letterIndex - 1);

      for(i = 0; i < maxVisible >> 1; ++i) {
         if (letter < 'A') {
            letter = 'Z';
         }

         // Each insert goes to the front, so letters counted down from the current one end up in
         // ascending order.
         this.letterSelector.insert(0, letter);
         --letter;
      }

      this.drawStripText(this.letterSelector.toString(), 0);
   }

   /**
    * Advances the given state by one tick and returns the state to switch to. Returning the static
    * state means stay; tick() then runs the exit and enter steps for any other value.
    */
   private byte updateState(byte nState) {
      switch(nState) {
      case 0:
         // Stays on the still image until 3000 ms of elapsedMillis have added up.
         this.idleTimer = (int)(this.idleTimer + GameCanvas.elapsedMillis);
         if (this.idleTimer >= 3000) {
            return 1;
         }
         break;
      case 1:
         if (this.updateBounce()) {
            return 2;
         }
         break;
      case 2:
         // Each channel is passed to App.Lerp with fadeStep, which grows by 409 per tick. After 21
         // steps fadeStep passes 8192, and the next tick clamps it and moves to state 3.
         this.fadeRed = App.Lerp(2088960, 221184, this.fadeStep);
         this.fadeGreen = App.Lerp(835584, 434176, this.fadeStep);
         this.fadeBlue = App.Lerp(0, 974848, this.fadeStep);
         if (this.fadeStep < 8192) {
            this.fadeStep += 409;
         } else {
            this.fadeStep = 8192;
            return 3;
         }
         break;
      case 3:
         this.updateOrbits();
         if (this.ringsDone) {
            return 4;
         }
         break;
      case 4:
         this.frameTimer = (int)(this.frameTimer + GameCanvas.elapsedMillis);
         // A flash lasts one tick: on the next tick it is cleared and the stage advances. So the
         // title appears after about one second and the logo after about two.
         if (this.flashing) {
            this.flashing = false;
            ++this.stage;
         }

         if (this.frameTimer >= 1000 && this.stage < 2) {
            this.flashing = true;
            this.frameTimer = 0;
         }

         if (GameCanvas.instance.keyState != 0) {
            this.allowContinue = true;
         }

         this.updateOrbits();
         // The menu starts only once drawRings has finished lifting the rings (animationSettled),
         // and renderFrame asks for that only from stage 1 on.
         if (this.animationSettled && this.stage >= 2 && this.allowContinue) {
            GameCanvas.instance.keyState = 0;
            return 5;
         }
         break;
      case 5:
         this.updateOrbits();
         // The strip rises 2 pixels per tick until it is no more than three strip heights above
         // the bottom. With a 13-pixel strip the limit is 169, reached at 168 after 20 ticks.
         if (this.stripY > 208 - this.textImage.getHeight() * 3) {
            this.stripY -= 2;
            break;
         }

         return 6;
      case 6:
         boolean changed = false;
         this.updateOrbits();
         if (App.IsLeft()) {
            --this.menuIndex;
            // Item 1 is skipped in both directions when there is neither a running game nor a
            // save. For example, left from 2 lands on 0 and right from 0 lands on 2.
            if (this.gameScreen == null && !this.hasSave && this.menuIndex == 1) {
               --this.menuIndex;
            }

            // The seven items, 0 to 6, wrap around at both ends.
            if (this.menuIndex < 0) {
               this.menuIndex = 6;
            }

            changed = true;
            // The arrow on the pressed side is drawn 6 pixels further out for two ticks.
            this.leftArrowTimer = 2;
            this.rightArrowTimer = 0;
         }

         if (App.IsRight()) {
            ++this.menuIndex;
            if (this.gameScreen == null && !this.hasSave && this.menuIndex == 1) {
               ++this.menuIndex;
            }

            if (this.menuIndex >= 7) {
               this.menuIndex = 0;
            }

            changed = true;
            this.rightArrowTimer = 2;
            this.leftArrowTimer = 0;
         }

         if (changed) {
            GameCanvas.instance.keyState = 0;
            if (this.menuIndex != 3) {
               this.drawStripText(menuLabels[this.menuIndex], 0);
            } else {
               // Item 3 shows the sound setting: its label plus the label at length-4 when sound
               // is on, or length-3 when off.
               this.drawStripText(menuLabels[this.menuIndex] + " " + (App.sSoundOn ? menuLabels[menuLabels.length - 4] : menuLabels[menuLabels.length - 3]), 0);
            }
         }

         if (this.leftArrowTimer > 0) {
            --this.leftArrowTimer;
         }

         if (this.rightArrowTimer > 0) {
            --this.rightArrowTimer;
         }

         // arrowBob swings between -4 and 0, touching 1 only within a tick. renderFrame subtracts
         // it from the left arrow and adds it to the right one, so both arrows move toward the
         // text.
         if (this.arrowBobDir == 1) {
            ++this.arrowBob;
            if (this.arrowBob > 0) {
               this.arrowBobDir = 0;
            }
         }

         if (this.arrowBobDir == 0) {
            --this.arrowBob;
            if (this.arrowBob < -3) {
               this.arrowBobDir = 1;
            }
         }

         if (App.IsOk()) {
            this.selectMenuItem(this.menuIndex);
         }
         break;
      case 7:
         // With pendingState 6, the next renderFrame leaves state 7 for the menu with item 1
         // selected, while the canvas switches to the game screen.
         pendingState = 6;
         this.menuIndex = 1;
         this.drawStripText(menuLabels[this.menuIndex], 0);
         GameCanvas.instance.setScreen(this.gameScreen);
         break;
      case 8:
      case 9:
         // A key shows the next page while text remains; once the end is reached, a key returns to
         // the menu.
         if (!this.atEnd && GameCanvas.instance.keyState != 0) {
            ++this.pageNumber;
            GameCanvas.instance.keyState = 0;
            this.needsRedraw = true;
         }

         if (this.atEnd && GameCanvas.instance.keyState != 0) {
            GameCanvas.instance.keyState = 0;
            return 6;
         }

         if (this.needsRedraw) {
            // Moves the page end forward by the lines-per-page count, at most to the text length.
            // renderFrame draws up to this point and then clears needsRedraw.
            this.scrollLine += (208 - App.font.height * 2) / App.font.height;
            if (this.scrollLine >= textLines.length) {
               this.scrollLine = (short)textLines.length;
               this.atEnd = true;
            }
         }
         break;
      case 10:
         if (GameCanvas.instance.keyState != 0) {
            if (this.gameScreen != null) {
               this.titleImage = null;
            } else {
               this.menuIndex = 0;
            }

            GameCanvas.instance.keyState = 0;
            return 6;
         }
         break;
      case 11:
         this.updateOrbits();
         if (App.IsLeft()) {
            // letterIndex wraps around A to Z, and the letter strip is rebuilt after each change.
            --this.letterIndex;
            if (this.letterIndex < 'A') {
               this.letterIndex = 'Z';
            }

            GameCanvas.instance.keyState = 0;
            this.buildLetterSelector();
         }

         if (App.IsRight()) {
            ++this.letterIndex;
            if (this.letterIndex > 'Z') {
               this.letterIndex = 'A';
            }

            GameCanvas.instance.keyState = 0;
            this.buildLetterSelector();
         }

         if (App.IsOk()) {
            GameCanvas.instance.keyState = 0;
            // The third OK moves letterPos past 2, which saves the name and score and ends in the
            // high-score table.
            ++this.letterPos;
            if (this.letterPos > 2) {
               this.letterPos = 2;
               this.saveHighscore(this.rank, this.nameBuffer, GameScreen.score);
               this.gameScreen = null;
               System.gc();
               return 10;
            }
         }

         // Letters sit at every other position of "- - -"
         this.nameBuffer.setCharAt(this.letterPos << 1, (char)this.letterIndex);
      }

      // Returning the static state tells tick() that nothing changed.
      return state;
   }

   /**
    * Flips sound and stores it as one byte, 1 for on and 0 for off, in the record enterState
    * reads. It then relabels item 3, and tick() starts or stops the music to match.
    */
   private void toggleSound() {
      App.sSoundOn = !App.sSoundOn;
      byte[][] option = new byte[1][1];
      option[0][0] = App.sSoundOn ? (byte)1 : 0;
      GameCanvas.writeRecords("neng_sound_opt", option);
      this.drawStripText(menuLabels[this.menuIndex] + " " + (App.sSoundOn ? menuLabels[menuLabels.length - 4] : menuLabels[menuLabels.length - 3]), 0);
   }

   /**
    * Acts on the chosen item. Items that change screen only set pendingState, so the switch waits
    * for renderFrame's loading screen; the sound and exit items act at once.
    */
   private void selectMenuItem(int item) {
      GameCanvas.instance.keyState = 0;
      int i;
      byte[][] save;
      switch(item) {
      case 0:
         // A running game is released first, so the new game starts from the static fields reset
         // below.
         if (this.gameScreen != null) {
            GameScreen.active = false;
            this.gameScreen.releaseResources();
            this.gameScreen = null;
            System.gc();
         }

         GameScreen.world = 1;
         GameScreen.level = 0;
         GameScreen.lives = 5;
         GameScreen.score = 0;
         GameScreen.energy = 8192;

         for(i = 0; i < GameScreen.flags.length; ++i) {
            GameScreen.flags[i] = 0;
         }

         pendingState = 7;
         break;
      case 1:
         // When a game is still in memory, the save is not read and that game resumes as it is.
         if (this.gameScreen == null && this.hasSave) {
            // Save layout: world, level + 1, energy (int), score (int), lives, flags
            save = GameCanvas.readRecords("neng_save");
            GameScreen.world = save[0][0];
            GameScreen.level = save[0][1] - 1;
            // The two ints sit at offsets 2 and 6, and lives at offset 10, right after them.
            GameScreen.energy = GameCanvas.readInt(save[0], 2);
            GameScreen.score = GameCanvas.readInt(save[0], 6);
            GameScreen.lives = save[0][10];
            System.arraycopy(save[0], 11, GameScreen.flags, 0, GameScreen.flags.length);
            System.gc();
         }

         pendingState = 7;
         break;
      case 2:
         pendingState = 10;
         break;
      case 3:
         this.toggleSound();
         break;
      case 4:
         pendingState = 8;
         break;
      case 5:
         pendingState = 9;
         break;
      case 6:
         GameCanvas.instance.shutdown(true);
      }

   }

   /**
    * Returns the first slot whose score the new score strictly beats, or -1. A tie sorts below the
    * existing entry. With the default table of 10000 down to 1000, a score of 5500 gets slot 5.
    */
   private byte findRank(int score) {
      this.loadHighscores();
      byte rank = -1;

      for(int i = 0; i < 10; ++i) {
         if (score > this.highscoreScores[i]) {
            rank = (byte)i;
            break;
         }
      }

      return rank;
   }

   /**
    * Reads the ten-entry table, writing a default one first when the store has no records. Each
    * record is seven bytes: three name characters, then the score written at offset 3. An error
    * while checking leaves exists true, so a read is still tried.
    */
   private void loadHighscores() {
      boolean exists = true;

      byte[][] rec;
      try {
         RecordStore rs = RecordStore.openRecordStore("neng_highscore", true);
         if (rs.getNumRecords() == 0) {
            exists = false;
         }

         rs.closeRecordStore();
      } catch (Exception e) {
      }

      int i;
      int points;
      if (!exists) {
         rec = new byte[10][7];
         // Defaults run from 10000 down to 1000 in steps of 1000, all under the name NNG.
         points = 10000;

         for(i = 0; i < 10; ++i) {
            rec[i][0] = 'N';
            rec[i][1] = 'N';
            rec[i][2] = 'G';
            GameCanvas.writeInt(points, rec[i], 3);
            points -= 1000;
         }

         GameCanvas.writeRecords("neng_highscore", rec);
      } else {
         rec = GameCanvas.readRecords("neng_highscore");
      }

      this.highscoreNames = new String[10];
      this.highscoreScores = new int[10];
      StringBuffer sb = new StringBuffer();

      for(i = 0; i < 10; ++i) {
         sb.delete(0, sb.length());
         sb.append((char)rec[i][0]);
         sb.append((char)rec[i][1]);
         sb.append((char)rec[i][2]);
         this.highscoreNames[i] = sb.toString();
         this.highscoreScores[i] = GameCanvas.readInt(rec[i], 3);
      }

   }

   /**
    * Shifts the entries from rank onward down one place, dropping the tenth, and puts the new name
    * and score at rank. It then rewrites all ten records in the layout loadHighscores reads. It
    * relies on the arrays that findRank filled.
    */
   private void saveHighscore(int rank, StringBuffer name, int score) {
      // Strip the separators of "A B C" down to "ABC"
      name.deleteCharAt(1);
      name.deleteCharAt(2);

      for(int i = 9; i > rank; --i) {
         this.highscoreNames[i] = this.highscoreNames[i - 1];
         this.highscoreScores[i] = this.highscoreScores[i - 1];
      }

      this.highscoreNames[rank] = name.toString();
      this.highscoreScores[rank] = score;
      byte[][] data = new byte[10][7];

      for(int i = 0; i < 10; ++i) {
         data[i][0] = (byte)this.highscoreNames[i].charAt(0);
         data[i][1] = (byte)this.highscoreNames[i].charAt(1);
         data[i][2] = (byte)this.highscoreNames[i].charAt(2);
         GameCanvas.writeInt(this.highscoreScores[i], data[i], 3);
      }

      GameCanvas.writeRecords("neng_highscore", data);
   }

   /**
    * Places three points at angle, angle + 8192 and angle + 16384, each cosine and sine scaled by
    * 9 and shifted down 14 bits. Then it advances angle by 819 per call. drawRings adds these
    * offsets to ring positions, which makes the rings wobble.
    */
   private void updateOrbits() {
      this.orbitX[0] = 9 * App.Cos(this.angle + 0) >> 14;
      this.orbitY[0] = 9 * App.Sin(this.angle + 0) >> 14;
      this.orbitX[1] = 9 * App.Cos(this.angle + 8192) >> 14;
      this.orbitY[1] = 9 * App.Sin(this.angle + 8192) >> 14;
      this.orbitX[2] = 9 * App.Cos(this.angle + 16384) >> 14;
      this.orbitY[2] = 9 * App.Sin(this.angle + 16384) >> 14;
      this.angle += 819;
   }

   private void exitState(byte nState) {
      switch(nState) {
      case 0:
         this.antennaImage = null;
         System.gc();
         break;
      case 1:
         this.releaseSprites();
         // Seeds the fade colours with their start values before state 2's first update.
         this.fadeRed = 2088960;
         this.fadeGreen = 835584;
         this.fadeBlue = 0;
         break;
      case 8:
      case 9:
         textLines = null;
         System.gc();
      }

   }

   public final void tick() {
      // Music starts only after the splash states 0 and 1, and is loaded again if music is null.
      if (App.sSoundOn && !App.sSoundPlaying && state > 1) {
         if (music == null) {
            music = GameCanvas.instance.loadPlayer("/menu.mid", "audio/midi");
         }

         GameCanvas.instance.startPlayer(music, 1);
         App.sSoundPlaying = true;
      }

      if (!App.sSoundOn && App.sSoundPlaying) {
         if (music != null) {
            GameCanvas.instance.stopPlayer(music);
         }

         App.sSoundPlaying = false;
      }

      byte next;
      // exitState must see the old state before enterState overwrites it.
      if ((next = this.updateState(state)) != state) {
         this.exitState(state);
         this.enterState(next);
      }

   }

   /**
    * Fills the background, then draws bands from ringRadius down to 18 in 18-pixel steps with
    * alternating colours, filling only those under 97 pixels in radius. While fewer than ringCount
    * rings are shown, each call sets the next start radius 36 larger and returns false. With
    * ringCount 4 the fifth call returns true, and after that each frame fills radii 90 down to 18,
    * so maxRingRadius ends at 90.
    */
   private boolean drawRings(Graphics g, boolean settle) {
      g.setColor(1783159);
      g.fillRect(0, 0, 176, 208);

      while(this.ringRadius >= 18) {
         // The innermost band follows orbit point 0, bands up to radius 54 follow point 1, and
         // larger ones follow point 2, so the rings wobble out of step.
         if (this.ringRadius <= 18) {
            this.orbitIndex = 0;
         } else if (this.ringRadius <= 54) {
            this.orbitIndex = 1;
         } else {
            this.orbitIndex = 2;
         }

         g.setColor(this.ringColorIndex == 0 ? 1783159 : 4817602);
         if (this.ringRadius << 1 < 176 + 18) {
            if (this.ringRadius > this.maxRingRadius) {
               this.maxRingRadius = this.ringRadius;
            }

            g.fillArc((176 - (this.ringRadius << 1) >> 1) + this.orbitX[this.orbitIndex], (176 - (this.ringRadius << 1) >> 1) + this.orbitY[this.orbitIndex] + this.scrollOffset, this.ringRadius << 1, this.ringRadius << 1, 0, 360);
         }

         this.ringRadius -= 18;
         ++this.ringColorIndex;
         if (this.ringColorIndex > 1) {
            this.ringColorIndex = 0;
         }
      }

      // One more ring is added per frame until all are shown
      if (this.ringIndex < this.ringCount) {
         this.ringRadius = this.ringIndex++ * 36;
         this.ringColorIndex = 0;
         return false;
      } else {
         this.ringRadius = this.ringIndex * 36;
         if (settle) {
            // With maxRingRadius 90, the gap under the rings is 14 - scrollOffset. For a 13-pixel
            // strip it must reach 48, so the rings move up one pixel per frame until scrollOffset
            // is -34.
            int top = (208 - (this.maxRingRadius << 1) >> 1) + this.scrollOffset;
            int remaining = 208 - (top + (this.maxRingRadius << 1));
            if (remaining < this.textImage.getHeight() * 3 + 9) {
               --this.scrollOffset;
            } else {
               this.animationSettled = true;
            }
         }

         return true;
      }
   }

   /**
    * Draws the current state. When pendingState differs, it instead draws the rings and a loading
    * screen, then performs the switch, so the new state is drawn from the next frame on.
    */
   public final void renderFrame(Graphics g) {
      if (pendingState != state) {
         this.drawRings(g, false);
         if (pendingState == 7 && this.gameScreen == null) {
            // Before a new game is built, the loading screen gets the level number (world - 1) * 4
            // + level, e.g. 0 for world 1, level 0; otherwise it gets -1.
            GameScreen.drawLoadingScreen(g, (GameScreen.world - 1) * 4 + GameScreen.level);
         } else {
            GameScreen.drawLoadingScreen(g, -1);
         }

         this.exitState(state);
         this.enterState(pendingState);
      } else {
         switch(state) {
         case 0:
            g.setColor(16777215);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(this.antennaImage, 176 >> 1, 208 >> 1, 3);
            break;
         case 1:
            this.drawSplash(g);
            break;
         case 2:
            g.setColor(this.fadeRed >> 13, this.fadeGreen >> 13, this.fadeBlue >> 13);
            g.fillRect(0, 0, 176, 208);
            break;
         case 3:
            this.ringsDone = this.drawRings(g, false);
            break;
         case 4:
            // Settling, which lifts the rings to make room for the strip, starts once the title is
            // shown.
            if (this.stage >= 1 && this.allowContinue) {
               this.drawRings(g, true);
            } else {
               this.drawRings(g, false);
            }

            if (this.stage >= 1) {
               g.drawImage(this.titleImage, 176 - this.titleImage.getWidth() >> 1, 16, 0);
            }

            if (this.stage >= 2) {
               g.drawImage(this.logoImage, 1, 32, 0);
            }

            if (this.flashing) {
               g.setColor(16777215);
               g.fillRect(0, 0, 176, 208);
            }
            break;
         case 5:
         case 6:
            this.drawRings(g, false);
            if (this.titleImage != null) {
               g.drawImage(this.titleImage, 176 - this.titleImage.getWidth() >> 1, 16, 0);
               if (208 > 132) {
                  g.drawImage(this.logoImage, 1, 32, 0);
               }
            }

            // The strip is built again here after releaseResources dropped it.
            if (this.textImage == null) {
               this.textImage = Image.createImage(176, App.font.height);
               this.drawStripText(menuLabels[this.menuIndex], 0);
            }

            g.drawImage(this.textImage, 0, this.stripY + App.font.height, 0);
            if (state == 6) {
               // The arrows use the positions set by drawStripText. A recent press pushes that
               // arrow 6 pixels outward; otherwise the arrow bobs with arrowBob.
               App.font.drawChar(g, '<', this.leftArrowTimer == 0 ? this.arrowLeftX - this.arrowBob : this.arrowLeftX - 6, this.stripY + App.font.height - 1, 0);
               App.font.drawChar(g, '>', this.rightArrowTimer == 0 ? this.arrowRightX + this.arrowBob : this.arrowRightX + 6, this.stripY + App.font.height - 1, 0);
            }
            break;
         case 8:
         case 9:
            if (this.needsRedraw) {
               this.drawRings(g, false);
               int y = 0;
               int i = this.firstLine;

               // Draws only the current page, from firstLine up to scrollLine. Help lines are
               // left-aligned at x 2 and credits lines are centred.
               while(i < this.scrollLine) {
                  if (state == 8) {
                     App.font.drawString(g, textLines[i], 2, y, 0);
                  } else {
                     App.font.drawString(g, textLines[i], 176 >> 1, y, 1);
                  }

                  y += App.font.height;
                  ++i;
               }

               // The page counter is placed by the width of "1/3", so it keeps one position
               // whatever the numbers are.
               App.font.drawString(g, "" + this.pageNumber + "/" + this.pageCount, 176 - App.font.stringWidth("1/3") - 2, 208 - App.font.height - 2, 0);
               this.firstLine = (byte)this.scrollLine;
               this.needsRedraw = false;
            }
            break;
         case 10:
            if (this.needsRedraw) {
               this.drawRings(g, false);
               if (this.titleImage == null) {
                  try {
                     this.titleImage = Image.createImage("/title_scr.png");
                     this.logoImage = Image.createImage("/neng_scr.png");
                  } catch (Exception e) {
                  }
               }

               g.drawImage(this.titleImage, 176 - this.titleImage.getWidth() >> 1, 16, 0);
               // 99 matches no slot, so every entry is drawn.
               this.drawHighscores(g, 99);
               this.needsRedraw = false;
            }
            break;
         case 11:
            this.drawRings(g, false);
            if (this.rank == 0) {
               App.font.drawString(g, menuLabels[menuLabels.length - 1], 176 >> 1, 2 + App.font.height, 1);
            }

            // The name wobbles with orbit point 0 and follows the rings' scrollOffset.
            App.font.drawString(g, this.nameBuffer.toString(), (176 - App.font.stringWidth(this.nameBuffer.toString()) >> 1) + this.orbitX[0], (208 - App.font.height >> 1) + this.orbitY[0] + this.scrollOffset, 0);
            g.drawImage(this.textImage, 0, this.stripY + App.font.height, 0);
         }

      }
   }

   /**
    * Draws one centred line per slot below the title: the name, " * * * * " and the score. The
    * slot equal to exceptRank is left blank but still takes up its line.
    */
   private void drawHighscores(Graphics g, int exceptRank) {
      StringBuffer line = new StringBuffer();
      StringBuffer points = new StringBuffer();
      int y = 16 + this.titleImage.getHeight() + 16;

      for(int i = 0; i < 10; ++i) {
         if (i != exceptRank) {
            points.delete(0, points.length());
            points.append(this.highscoreScores[i]);
            line.delete(0, line.length());
            line.append(this.highscoreNames[i]);
            line.append(" * * * * ");

            // Pad the score with leading zeros to a fixed line length
            while(line.length() + points.length() < 12) {
               points.insert(0, 0);
            }

            line.append(points);
            App.font.drawString(g, line.toString(), 176 >> 1, y, 1);
         }

         y += App.font.height;
      }

   }

   /**
    * Clears the given row of the strip image and draws the text centred on it. It then records the
    * arrow positions: the right arrow one '<' width past the end of the text, and the left one two
    * '<' widths before its start.
    */
   private void drawStripText(String text, int row) {
      if (this.textImage == null) {
         this.textImage = Image.createImage(176, App.font.height);
      }

      this.stripGraphics = this.textImage.getGraphics();
      this.stripGraphics.setColor(1783159);
      this.stripGraphics.fillRect(0, row * App.font.height, this.textImage.getWidth(), App.font.height);
      this.arrowLeftX = (short)(this.textImage.getWidth() - App.font.stringWidth(text) >> 1);
      App.font.drawString(this.stripGraphics, text, this.arrowLeftX, row * App.font.height, 0);
      this.arrowRightX = (short)(this.arrowLeftX + App.font.stringWidth(text) + App.font.charWidth('<'));
      this.arrowLeftX -= App.font.charWidth('<') << 1;
   }

   /**
    * Clears keys so an earlier press does not end the splash at once, and loads the splash images,
    * which stay null on failure. The two sprites start above the screen at different heights. The
    * hold is set to two seconds of frames, e.g. 40 for a framePeriod of 50.
    */
   private void initSprites() {
      GameCanvas.instance.keyState = 0;

      try {
         this.backgroundImage = Image.createImage("/m.png");
         this.spriteImage = Image.createImage("/p.png");
      } catch (Exception e) {
      }

      this.sprite1Y = -100;
      this.sprite1Velocity = 0;
      this.sprite2Y = -150;
      this.sprite2Velocity = 0;
      this.holdTicks = (int)(2L * (1000L / GameCanvas.instance.framePeriod));
   }

   private void releaseSprites() {
      this.spriteImage = null;
      this.backgroundImage = null;
   }

   /**
    * Drops both sprites with a gravity of 1 per tick, capped at 9. At y 13 each bounces with three
    * quarters of its speed reversed, using integer division, so 9 becomes -6. holdTicks counts
    * down only while both sprites rest, and the method returns true when the hold ends or a key is
    * down.
    */
   private boolean updateBounce() {
      boolean done = false;
      ++this.sprite1Velocity;
      if (this.sprite1Velocity > 9) {
         this.sprite1Velocity = 9;
      }

      this.sprite1Y += this.sprite1Velocity;
      if (this.sprite1Y > 13) {
         this.sprite1Y = 13;
         this.sprite1Velocity = -this.sprite1Velocity * 3 / 4;
      }

      ++this.sprite2Velocity;
      if (this.sprite2Velocity > 9) {
         this.sprite2Velocity = 9;
      }

      this.sprite2Y += this.sprite2Velocity;
      if (this.sprite2Y > 13) {
         this.sprite2Y = 13;
         this.sprite2Velocity = -this.sprite2Velocity * 3 / 4;
      }

      // At rest, each tick raises the velocity to 1, y clamps back to 13, and -3/4 truncates to 0,
      // so resting sprites pass this test on every tick.
      if (this.sprite1Y == 13 && this.sprite1Velocity == 0 && this.sprite2Y == 13 && this.sprite2Velocity == 0) {
         --this.holdTicks;
      }

      if (this.holdTicks == 0 || GameCanvas.instance.keyState != 0) {
         done = true;
      }

      return done;
   }

   /**
    * Centres the background on the screen and draws the same sprite twice, at offsets 103 and 137
    * from its left edge, at the current bounce heights.
    */
   private void drawSplash(Graphics g) {
      int bgWidth = 176;
      int bgHeight = 208;
      int bgX = bgWidth - this.backgroundImage.getWidth() >> 1;
      int bgY = bgHeight - this.backgroundImage.getHeight() >> 1;
      g.setColor(16737792);
      g.fillRect(0, 0, bgWidth, bgHeight);
      g.drawImage(this.backgroundImage, bgX, bgY, 0);
      g.drawImage(this.spriteImage, bgX + 103, bgY + this.sprite1Y, 0);
      g.drawImage(this.spriteImage, bgX + 137, bgY + this.sprite2Y, 0);
   }
}
