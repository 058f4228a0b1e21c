package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What GameCanvas runs: it loads the scene once, updates it each tick and renders it each frame.
 */
public abstract class Scene {
   public boolean loaded;

   public abstract void load();

   public abstract void unload();

   public boolean isReady() {
      return this.loaded;
   }

   public abstract void setActive(boolean active);

   public abstract void update();

   public abstract void render(Graphics g);
}
