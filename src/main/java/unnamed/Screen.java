/*
 * Routes each final Scene call to one abstract hook that the menu and game override. Load and
 * unload change the loaded flag only after their hook returns.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A Scene whose calls go to the hooks that the menu and the game override.
 */
public abstract class Screen extends Scene {
   public abstract void loadResources();

   public abstract void releaseResources();

   public abstract boolean isFullScreen();

   public abstract void setRunning(boolean run);

   public abstract void tick();

   public abstract void renderFrame(Graphics g);

   public final void load() {
      this.loadResources();
      // Set after the hook, so a scene whose loadResources throws stays not ready.
      this.loaded = true;
   }

   public final void unload() {
      this.releaseResources();
      this.loaded = false;
   }

   public final void setActive(boolean active) {
      this.setRunning(active);
   }

   public final void update() {
      this.tick();
   }

   public final void render(Graphics g) {
      this.renderFrame(g);
   }
}
