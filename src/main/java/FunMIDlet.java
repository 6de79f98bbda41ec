/*
 * Sets the platform values on Assets at every start, creates, shows and starts a WordGameCanvas
 * only on the first start, and on later starts refreshes it and clears its paused flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FunMIDlet extends MIDlet {

  private Assets game;

  public void startApp() {
    // platform settings
    Assets.pathSeparator = "/";
    Assets.fullScreen = false;
    Assets.lcdWidth = 128;
    Assets.lcdHeight = 128;
    Assets.leftSoftKey = -6;
    Assets.rightSoftKey = -7;
    if (game == null) {
      game = new WordGameCanvas(this, -1, -1);
      Display.getDisplay(this).setCurrent(game);
      game.startGame();
    } else {
      // resuming after a pause
      game.refresh();
      game.paused = false;
    }
  }

  public void pauseApp() {
    if (game != null) {
      game.paused = true;
    }
  }

  /**
   * Releases resources only if a canvas was ever created.
   */
  public void destroyApp(boolean unconditional) {
    if (game != null) {
      game.releaseResources();
    }
  }
}
