/**
 * Background thread, started by its own constructor, that wakes once a second. It counts
 * GameLoop.timer and freezeCounter down unless timerStopped is set, counts introTimer down only on
 * screen 0, and counts idleTimer down every second. It also keeps a seconds, minutes and hours
 * clock that wraps at 100 hours. When the minute count reaches GameState.freezeSeconds while
 * loading is set, it calls main.exit().
 */
public class GameTimer extends Thread {
    private Main main;
    private int startTime;
    private int level;
    private int mode;
    private int seconds = 0;
    private int minutes = 0;
    private int hours = 0;
    public int introTimer = 5;
    public int idleTimer = 5;
    public static int freezeCounter = -1;

    public GameTimer(int level, int mode, int startTime, Main main) {
        this.main = main;
        this.startTime = startTime;
        this.level = level;
        this.mode = mode;
        this.resetCounters();
        this.start();
    }

    public void run() {
        while (true) {
            try {
                sleep(1000L);
            } catch (InterruptedException e) {
            }

            // The countdown stops at -1, because a timer of 0 is still decremented once more.
            if (GameLoop.timer >= 0 && !GameState.timerStopped) {
                --GameLoop.timer;
                --freezeCounter;
            }

            if (this.introTimer > 0 && GameState.screenState == 0) {
                --this.introTimer;
            }

            --this.idleTimer;
            ++this.seconds;
            if (this.minutes == GameState.freezeSeconds && GameState.loading) {
                this.main.exit();
            }

            // Rolls 60 seconds into a minute. The exit check above therefore sees a minute value
            // before this rollover.
            if (this.seconds == 60) {
                ++this.minutes;
                this.seconds = 0;
            }

            if (this.minutes == 60) {
                ++this.hours;
                this.minutes = 0;
                this.seconds = 0;
            }

            if (this.hours == 100) {
                this.hours = 0;
                this.minutes = 0;
                this.seconds = 0;
            }
        }
    }

    public void resetCounters() {
        this.seconds = 0;
        this.minutes = 0;
        this.hours = 0;
    }
}
