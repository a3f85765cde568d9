/*
 * Lifecycle entry point: startApp shows the title canvas while TitleCanvas.active is set and
 * otherwise calls startGame, and pauseApp forwards hideNotify to the title canvas while that flag
 * is set, or else to the game canvas once it exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gamelet extends MIDlet {
  static Gamelet instance;
  private MainCanvas gameCanvas;
  private TitleCanvas titleCanvas = new TitleCanvas(this);


  public void startApp() {
    if(TitleCanvas.active){
      Display.getDisplay(this).setCurrent(this.titleCanvas);
      return;
    } else {
      this.startGame();
    }

  }

  public void pauseApp() {
    if(TitleCanvas.active){
      if(this.titleCanvas != null){
        this.titleCanvas.hideNotify();
      }
      return;
    } else if(this.gameCanvas != null){
        this.gameCanvas.hideNotify();
    }
  }


  public void destroyApp(final boolean state) {
  }

  public final void startGame() {
    // A later call, such as a resume, only calls showNotify, so the game canvas and its thread are
    // created once.
    if (this.gameCanvas != null) {
      this.gameCanvas.showNotify();
      return;
    }
    this.titleCanvas = null;
    instance = this;
    Display.getDisplay(this).setCurrent(this.gameCanvas = new MainCanvas());
    new Thread(this.gameCanvas).start();
  }

}
