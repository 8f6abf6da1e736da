import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The full-screen canvas that runs the game: it loads everything behind a loading bar, shows the
 * main menu, the pause menu, help, level select and the high-score table, and ticks GameBoard
 * every GameBoard.frameDelay milliseconds on its own thread. The game reaches the runtime through
 * the static members here.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /** Set by the MIDlet while it is paused; the loop does not tick then. */
    public static boolean paused = false;
    /** The loop runs while this is true. */
    public static boolean running = false;
    public static int canvasWidth;
    public static int canvasHeight;
    /** Reset by the game when a menu item is chosen. */
    public static int keyTimer = 0;
    /** Ticks since the game last restarted its timing (it writes 0 after slow loads). */
    public static int frameTicks = 0;
    public static Image titleImage;
    public static Image footerImage;
    /** The one high-score table, 10 entries. */
    public static HighScoreTable highScores;
    /** The one sound player. */
    public static Sound soundPlayer;
    /** The text box shared by help, intro and ending. */
    public static LevelData textArea;

    private static final int LOADING = 0;
    private static final int MENU = 1;
    private static final int GAME = 2;
    private static final int PAUSE = 3;
    private static final int HELP = 4;
    private static final int LEVEL_SELECT = 5;
    private static final int SCORES = 6;

    /** Menu item ids; 110 is the game's own level-select item. */
    private static final int NEW_GAME = 0;
    private static final int LEVEL = 110;
    private static final int HELP_ITEM = 1;
    private static final int SCORES_ITEM = 2;
    private static final int EXIT = 3;
    private static final int CONTINUE = 4;
    private static final int MAIN_MENU = 5;
    private static final int[] MAIN_ITEMS = {NEW_GAME, LEVEL, HELP_ITEM, SCORES_ITEM, EXIT};
    private static final int[] PAUSE_ITEMS = {CONTINUE, MAIN_MENU};
    /** Label keys by item id (the level-select label comes from the game). */
    private static final String[] LABELS = {"mng", "mhl", "mhs", "mex", "mco", "mmm"};

    private static GameCanvas instance;
    private static int screen = LOADING;
    private static int progress = 0;
    private static int[] menuItems;
    private static String[] menuLabels;
    private static int menuIndex;
    /** True until the current screen has had its first (full) paint. */
    private static boolean forcePaint = true;
    /** True when a game tick is waiting for its one paint. */
    private static boolean framePending = false;

    private final Init midlet;
    private final Display display;
    private TextBox nameBox;
    private int pendingScore;

    /**
     * Takes the whole screen, makes itself current and starts the loop thread, which loads the
     * game and then shows the main menu.
     */
    public GameCanvas(Init midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        instance = this;
        GraphicsHelper.setCanvas(this);
        setFullScreenMode(true);
        display.setCurrent(this);
        running = true;
        new Thread(this).start();
    }

    /**
     * Loads everything, then ticks the current screen every frameDelay ms while running and not
     * paused. The MIDlet's pause turns a running game into the pause menu.
     */
    public void run() {
        startUp();
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                synchronized (GameCanvas.class) {
                    if (screen == GAME) {
                        GameBoard.update();
                        framePending = true;
                    }
                    frameTicks++;
                }
                repaint();
                serviceRepaints();
            } else if (screen == GAME) {
                pauseGame();
            }
            long wait = GameBoard.frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The loading sequence: sizes, table, sound, text box, images, saved state, default scores,
     * the game's resources and the font.
     */
    private void startUp() {
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        GameBoard.setViewSize(canvasWidth, canvasHeight);
        setProgress(10);
        highScores = new HighScoreTable("scores", 10);
        soundPlayer = new Sound();
        textArea = new LevelData();
        titleImage = GraphicsHelper.loadImage("/title.png");
        footerImage = GraphicsHelper.loadImage("/footer.png");
        setProgress(40);
        byte[] state = GraphicsHelper.loadRecord("state");
        if (state != null) {
            GameBoard.loadState(new DataInputStream(new ByteArrayInputStream(state)));
        }
        if (highScores.count() == 0) {
            GameBoard.initHighScores();
        }
        setProgress(70);
        GameBoard.initResources();
        GameBoard.loadResources();
        showMenu();
    }

    /**
     * Moves the loading bar to the given percentage and paints it at once.
     */
    public static void setProgress(int percent) {
        progress = percent;
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Shows the main menu.
     */
    public static void showMenu() {
        showItems(MAIN_ITEMS, MENU);
    }

    /**
     * Ends the game screen: no more ticks or game paints.
     */
    public static void stopGame() {
        showScreen(MENU);
    }

    /**
     * After a game: a ranking score asks for a name, then the table is saved and shown.
     */
    public static void endGame(boolean finished, int score) {
        if (highScores.rankOf(score) > 0) {
            instance.pendingScore = score;
            instance.nameBox = new TextBox(Strings.get("ent"), "", 10, TextField.ANY);
            instance.nameBox.addCommand(new Command("OK", Command.OK, 1));
            instance.nameBox.setCommandListener(instance);
            instance.display.setCurrent(instance.nameBox);
        } else {
            instance.showScores();
        }
    }

    /**
     * The name entry's OK: records the score and shows the table.
     */
    public void commandAction(Command c, Displayable d) {
        highScores.insert(nameBox.getString(), pendingScore);
        highScores.save();
        nameBox = null;
        showScores();
        display.setCurrent(this);
    }

    /**
     * Saves the reached level, turns the font back on and shows the high scores.
     */
    private void showScores() {
        saveState();
        GameBoard.loadResources();
        showScreen(SCORES);
    }

    /**
     * Keeps the game's state (the highest level reached) in the "state" record store.
     */
    private static void saveState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GameBoard.saveState(new DataOutputStream(bytes));
        GraphicsHelper.saveRecord("state", bytes.toByteArray());
    }

    /**
     * Switches to a screen and has its first paint redraw it fully.
     */
    private static void showScreen(int next) {
        screen = next;
        forcePaint = true;
        framePending = false;
    }

    /**
     * Shows a menu of the given item ids on the given screen.
     */
    private static void showItems(int[] items, int next) {
        menuItems = items;
        menuLabels = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            menuLabels[i] = items[i] == LEVEL ? GameBoard.getMenuLabel(LEVEL, 1) : Strings.get(LABELS[items[i]]);
        }
        menuIndex = 0;
        showScreen(next);
    }

    /**
     * Stops the game for the pause menu; the font comes back and the music stops.
     */
    private static void pauseGame() {
        GameBoard.loadResources();
        showItems(PAUSE_ITEMS, PAUSE);
    }

    /**
     * Starts a new game at the level the game has selected.
     */
    private static void newGame() {
        GameBoard.requestNewGame();
        showScreen(GAME);
    }

    /**
     * Runs the chosen menu item.
     */
    private void choose(int item) {
        switch (GameBoard.afterKey(item)) {
        case NEW_GAME:
            newGame();
            break;
        case LEVEL:
            showScreen(LEVEL_SELECT);
            break;
        case HELP_ITEM:
            showScreen(HELP);
            break;
        case SCORES_ITEM:
            showScreen(SCORES);
            break;
        case EXIT:
            running = false;
            saveState();
            midlet.destroyApp(true);
            break;
        case CONTINUE:
            paused = false;
            GameBoard.refreshScreen();
            showScreen(GAME);
            framePending = true;
            break;
        case MAIN_MENU:
            showMenu();
            break;
        default:
            break;
        }
    }

    /**
     * Sets the key's held bit and hands the key to the current screen.
     */
    protected void keyPressed(int keyCode) {
        synchronized (GameCanvas.class) {
            switch (screen) {
            case GAME:
                if (keyCode == -6 || keyCode == -7) {
                    pauseGame();
                } else {
                    Keys.state |= Keys.bit(keyCode);
                    GameBoard.handleKeyPress(keyCode);
                }
                break;
            case MENU:
            case PAUSE:
                if (Keys.isUp(keyCode)) {
                    menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
                } else if (Keys.isDown(keyCode)) {
                    menuIndex = (menuIndex + 1) % menuItems.length;
                } else if (Keys.isFire(keyCode)) {
                    choose(menuItems[menuIndex]);
                }
                break;
            case HELP:
                GameBoard.handleKey(keyCode);
                break;
            case LEVEL_SELECT:
                int result = GameBoard.handleLevelKey(keyCode, 0);
                if (result == 2) {
                    newGame();
                } else if (result == 1) {
                    showMenu();
                }
                break;
            case SCORES:
                showMenu();
                break;
            default:
                break;
            }
        }
        repaint();
    }

    /**
     * Clears the key's held bit.
     */
    protected void keyReleased(int keyCode) {
        Keys.state &= ~Keys.bit(keyCode);
    }

    /**
     * Paints the current screen; the game screen gets exactly one paintFrame per tick.
     */
    protected void paint(Graphics g) {
        boolean force = forcePaint;
        forcePaint = false;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        switch (screen) {
        case GAME:
            if (framePending) {
                framePending = false;
                GameBoard.paintFrame(g, force);
            }
            break;
        case HELP:
            GameBoard.renderPage(g, force);
            break;
        case LEVEL_SELECT:
            GameBoard.paintLevelSelect(g);
            break;
        case LOADING:
            GraphicsHelper.fillScreen(g, 0);
            GraphicsHelper.drawImage(g, titleImage, canvasWidth / 2, 2, Graphics.HCENTER | Graphics.LEFT);
            GraphicsHelper.setColor(g, 0xffffff);
            GraphicsHelper.drawText(g, Strings.get("ldg"), 0, canvasHeight / 2 - 20, Graphics.HCENTER);
            g.drawRect(20, canvasHeight / 2, canvasWidth - 41, 8);
            g.fillRect(22, canvasHeight / 2 + 2, (canvasWidth - 44) * progress / 100, 5);
            break;
        default:
            paintList(g);
            break;
        }
    }

    /**
     * Paints a menu or the high-score table: title image, sparkles and one centred line each,
     * the chosen menu line between '=' marks.
     */
    private void paintList(Graphics g) {
        GraphicsHelper.fillScreen(g, 0);
        GameBoard.drawSparkles(g);
        GraphicsHelper.drawImage(g, titleImage, canvasWidth / 2, 2, Graphics.HCENTER | Graphics.LEFT);
        int lineHeight = GraphicsHelper.getFontHeight(null) + 4;
        int y = titleImage.getHeight() + 4 * lineHeight;
        if (screen == SCORES) {
            GraphicsHelper.drawText(g, Strings.get("hst"), 0, y - 2 * lineHeight, Graphics.HCENTER);
            for (int rank = 1; rank <= highScores.count(); rank++) {
                GraphicsHelper.drawText(g, rank + ". " + highScores.getName(rank) + "  " + highScores.getScore(rank), 0,
                        y + (rank - 1) * lineHeight, Graphics.HCENTER);
            }
            return;
        }
        for (int i = 0; i < menuLabels.length; i++) {
            String label = i == menuIndex ? "= " + menuLabels[i] + " =" : menuLabels[i];
            GraphicsHelper.drawText(g, label, 0, y + i * lineHeight, Graphics.HCENTER);
        }
    }
}
