import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet { 

    private Display display = Display.getDisplay(this);

    private Thread gameThread;

    public GameCanvas game = new GameCanvas(this);
    public MenuScreen menu;
    public GameLoop loop;
    public GameTimer ticker;

    public Main() {
    }

    public void startApp() {
        // The platform calls startApp again when it resumes the MIDlet, and the game runs on then.
        if (gameThread != null) {
            return;
        }
        
        GameState.midlet = Main.this;
    
        // Create the thread and hand it to the canvas
        gameThread = new Thread(game);
        // The canvas keeps this thread so it can control the game loop, and the thread itself is
        // started further down.
        game.setGameThread(gameThread);

        // Now create the game loop, set it active and start
        loop = new GameLoop(this);
        // The game loop must be the active stage before the thread starts, so the first pass of
        // the game thread already has a stage to run.
        game.setStage(loop);
        game.startGame();

        // Create the menu before the thread starts
        menu = new MenuScreen(this, display);
        gameThread.start();

        // Now start the ticker
        ticker = new GameTimer(0, 0, 20, this);
        // The canvas becomes visible only once the menu and the ticker exist.
        display.setCurrent(game);
        // Play the tune, sound 11
        GameState.playMusic(11);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {   
        // Tells the platform the MIDlet has ended. No resources are released here.
        notifyDestroyed();
    }

    public void exit() {
        destroyApp(true);
    }


}
