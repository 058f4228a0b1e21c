package unnamed;

import static org.junit.Assert.*;

import app.App;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
   @Test
   public void exitEndsTheLoopAndDestroysTheMidlet() {
      Handset.startToMenu();
      Handset.waitFor(() -> App.sSoundPlaying);
      Handset.select(6);
      Handset.waitFor(() -> GameCanvas.instance == null);
      // The menu was released and the handset went back to its launcher.
      assertFalse(App.sSoundPlaying);
      Handset.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof App));
   }
}
