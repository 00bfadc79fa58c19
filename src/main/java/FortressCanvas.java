/*
 * Runs one frame of a tower-defence game each time the canvas paints, sharing its state and weapon
 * type with a GameThread that also receives most keys. paint first advances the state: it starts a
 * new game, steps play, counts pause frames, shows the score form or polls a running score
 * request. It then draws that state and raises repaintFlag. play counts down the level banner,
 * spawns enemies that walk right toward the tower, moves shots left and removes whatever they hit,
 * and ends the level or the game. A score goes out from the form through commandAction, which
 * starts a RemoteRequest; paint then polls it until readAnswer turns its reply into a message.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class FortressCanvas extends Canvas implements CommandListener {

    /**
     * Vertical step of one floor: floor f's top edge is at floorY - (f + 1) * 18, so with floorY
     * 114, floor 0 starts at 96 and floor 4 at 24.
     */
    static final int FLOOR_HEIGHT = 18;
    /**
     * Left edge of the tower; an enemy whose right edge reaches it counts as arrived, and the
     * crane is placed 14 pixels left of it.
     */
    static final int TOWER_X = 132;
    static final int TOWER_WIDTH = 36;
    static final int ENEMY_SIZE = 12;
    /**
     * Pixels a shot moves left per frame; reach also adds it to the shot's width, so the hit box
     * covers the whole step.
     */
    static final int SHOT_SPEED = 8;
    static final int BANNER_FRAMES = 20;
    /**
     * Frames between two spawns; spawnFrames counts down from this and triggers a spawn once it
     * reaches zero.
     */
    static final int SPAWN_FRAMES = 25;
    // the weapon that each level brings, from level 1 on
    static final byte[] WEAPON_ORDER = {4, 3, 2, 5, 1};
    static final String GAME_ID = "fortress";

    private MIDletFrame midlet;
    GameThread gameFlow;
    private Random random = new Random();

    boolean levelBuilt = false;
    boolean showLevelBanner = false;
    int bannerFrames = 0;
    /**
     * Index 0 is the ground floor; a null entry is a floor that has fallen.
     */
    Tile[] floors = new Tile[5];
    /**
     * Ground line: floors stack up from it and the background's ground is filled from it down.
     */
    int floorY = 114;
    /**
     * The crane's drawn position; its deleteFlag makes draw flash a white disc for one frame.
     */
    BytePoint crane = null;
    boolean craneDown = false;
    int craneBodyHeight = 12;
    Vector enemies = new Vector();
    int enemiesSpawned = 0;
    int enemiesDestroyed = 0;
    int spawnFrames = 0;

    boolean upReady = true;
    boolean downReady = true;
    boolean upHeld = false;
    boolean downHeld = false;
    int upHeldFrames = 0;
    int downHeldFrames = 0;
    long upPressTime = 0;
    long downPressTime = 0;
    int fireOffsetX = 16;
    int spreadOffsetX = 0;
    int shotOffsetX = 4;
    int shotSpacing = 12;
    int shotRise = 2;
    Vector playerShots = new Vector();
    /**
     * Shots used per weapon; shotsLeft subtracts each one from the matching maxWeaponShots value.
     */
    int weaponCountA = 0;
    int weaponCountB = 0;
    int weaponCountC = 0;
    int weaponCountD = 0;
    int weaponCountF = 0;
    int maxWeaponShotsA = 15;
    int maxWeaponShotsB = 10;
    int maxWeaponShotsC = 8;
    int maxWeaponShotsD = 6;
    int maxWeaponShotsF = 5;

    int pauseAnimCounter = 0;
    /**
     * When 2, keyPressed lets any key leave the info screen and return to play.
     */
    int afterInfoMode = 0;
    int livesLeft = 0;
    int levelNumber = 1;
    int score = 0;
    String scoreMsg = null;
    Image backgroundOdd = null;
    Image backgroundEven = null;
    // written here, read by GameThread's loop
    volatile boolean repaintFlag = false;

    private Form scoreForm = null;
    private RemoteRequest request = null;

    public FortressCanvas(MIDletFrame midlet) {
        this.midlet = midlet;
    }

    public void setGameFlow(GameThread gameFlow) {
        this.gameFlow = gameFlow;
    }

    /**
     * Rebuilds all five floors, parks the crane at the bottom, clears enemies, shots, spawn counts
     * and weapon counts, and arms the level banner for BANNER_FRAMES frames.
     */
    public void resetLevel() {
        levelBuilt = false;
        for (int f = 0; f < floors.length; f++) {
            floors[f] = new Tile();
        }
        // With craneBodyHeight 12 the crane starts at x 118 and y 102, resting on the ground line.
        crane = new BytePoint((byte) (TOWER_X - 14), (byte) (floorY - craneBodyHeight));
        enemies.removeAllElements();
        playerShots.removeAllElements();
        enemiesSpawned = 0;
        enemiesDestroyed = 0;
        spawnFrames = 0;
        weaponCountA = weaponCountB = weaponCountC = weaponCountD = weaponCountF = 0;
        upReady = downReady = true;
        upHeld = downHeld = false;
        bannerFrames = BANNER_FRAMES;
        showLevelBanner = true;
        // Set only after every field above is reset, so the flag is true only once the level is
        // complete.
        levelBuilt = true;
    }

    /**
     * Picks the weapon by level, wrapping around the table: level 1 gets type 4, level 5 gets type
     * 1, level 6 gets type 4 again.
     */
    private void armWeapon() {
        gameFlow.weaponType = WEAPON_ORDER[(levelNumber - 1) % WEAPON_ORDER.length];
    }

    /**
     * Floors fall only from the top in play, so the count also gives the height of the standing
     * stack.
     */
    int floorsStanding() {
        int count = 0;
        for (int f = 0; f < floors.length; f++) {
            if (floors[f] != null) {
                count++;
            }
        }
        return count;
    }

    // a shot covers its width and the way it went this frame, 2 + 2 * index high
    static Rect reach(Effect shot) {
        // Example: a shot moved to x 92 with width 16 and index 0 gives a box from 92 to 116, 24
        // wide and 2 high.
        return new Rect(shot.x, shot.y, shot.width + SHOT_SPEED, 2 + 2 * shot.index);
    }

    /**
     * Strict overlap test on both axes: boxes that only share an edge do not hit.
     */
    static boolean hits(Rect r, Box b) {
        return r.x < b.x + b.width && b.x < r.x + r.width && r.y < b.y + b.height && b.y < r.y + r.height;
    }

    /**
     * The left soft key always exits; on the info screen in mode 2 any other key resumes play;
     * every other key goes to the GameThread.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == GameThread.KEY_SOFT_LEFT) {
            MIDletFrame.shutdown();
        } else if (gameFlow.state == GameThread.STATE_INFO && afterInfoMode == 2) {
            gameFlow.state = GameThread.STATE_PLAYING;
        } else {
            gameFlow.handleKey(keyCode);
        }
    }

    /**
     * Repeats skip the exit and info checks and go straight to the GameThread.
     */
    protected void keyRepeated(int keyCode) {
        gameFlow.handleKey(keyCode);
    }

    /**
     * Releasing key 1 or 4 clears its held flag and makes it ready again, so each fresh press can
     * act once more.
     */
    protected void keyReleased(int keyCode) {
        if (keyCode == KEY_NUM1) {
            upHeld = false;
            upReady = true;
        } else if (keyCode == KEY_NUM4) {
            downHeld = false;
            downReady = true;
        }
    }

    /**
     * Advances the game by one step for the current state, then draws it; paint is thus the frame
     * tick as well as the renderer.
     */
    protected void paint(Graphics g) {
        switch (gameFlow.state) {
            case -1:
            case GameThread.STATE_NEW_GAME:
                // armWeapon runs after resetGame, so the weapon is chosen from the level number as
                // resetGame leaves it.
                gameFlow.resetGame();
                armWeapon();
                gameFlow.state = GameThread.STATE_PLAYING;
                break;
            case GameThread.STATE_PLAYING:
                play();
                break;
            case GameThread.STATE_PAUSED:
                pauseAnimCounter++;
                break;
            case GameThread.STATE_SCORE_FORM:
                showForm();
                break;
            case GameThread.STATE_SCORE_SENDING:
                // The request runs on its own thread; its answer is read only on the first frame
                // after that thread has finished.
                if (!request.isAlive()) {
                    readAnswer();
                }
                break;
        }
        draw(g);
        repaintFlag = true;
    }

    private void play() {
        if (upHeld) {
            upHeldFrames++;
        }
        if (downHeld) {
            downHeldFrames++;
        }
        if (showLevelBanner) {
            // While the banner shows, no enemy or shot moves; for example, 20 frames of banner
            // pass before any spawn.
            showLevelBanner = --bannerFrames > 0;
            return;
        }
        // Enemies per level: 4 on level 1, 6 on level 2.
        int enemyTotal = 2 + 2 * levelNumber;
        if (enemiesSpawned < enemyTotal && --spawnFrames <= 0) {
            // The max keeps the bound at least 1, because nextInt throws on 0 when no floor
            // stands; the lane is always one of the standing floors.
            int lane = random.nextInt(Math.max(1, floorsStanding()));
            // Enemies enter just off the left edge, 3 pixels below their floor's top; on lane 0
            // that is y 99.
            enemies.addElement(new Box(-ENEMY_SIZE, floorY - (lane + 1) * FLOOR_HEIGHT + 3,
                ENEMY_SIZE, ENEMY_SIZE, 0));
            enemiesSpawned++;
            spawnFrames = SPAWN_FRAMES;
        }
        // Walks backwards so that removeElementAt does not shift the enemies still to be visited.
        for (int e = enemies.size() - 1; e >= 0; e--) {
            Box enemy = (Box) enemies.elementAt(e);
            // Speed is 2 pixels per frame on levels 1 and 2, 3 on levels 3 to 5, and so on.
            enemy.x += 2 + levelNumber / 3;
            if (enemy.x + enemy.width >= TOWER_X) {
                // it reached the tower: the top floor falls
                for (int f = floors.length - 1; f >= 0; f--) {
                    if (floors[f] != null) {
                        floors[f] = null;
                        break;
                    }
                }
                livesLeft--;
                enemies.removeElementAt(e);
                // An enemy that arrives is counted as destroyed, so the level-end test below still
                // balances.
                enemiesDestroyed++;
            }
        }
        // Each shot moves before its hit test, and reach then covers the span it just crossed.
        for (int s = playerShots.size() - 1; s >= 0; s--) {
            Effect shot = (Effect) playerShots.elementAt(s);
            shot.x -= SHOT_SPEED;
            Rect r = reach(shot);
            // count is how many enemies the shot may still hit
            for (int e = enemies.size() - 1; e >= 0 && shot.count > 0; e--) {
                if (hits(r, (Box) enemies.elementAt(e))) {
                    enemies.removeElementAt(e);
                    enemiesDestroyed++;
                    score += 10;
                    shot.count--;
                }
            }
            // A shot is dropped once its hits are used up or once its right edge is past the left
            // side of the screen.
            if (shot.count <= 0 || shot.x + shot.width < 0) {
                playerShots.removeElementAt(s);
            }
        }
        // Game over is checked before level end, so losing the last life on the level's final
        // enemy ends the game.
        if (livesLeft <= 0) {
            gameFlow.state = GameThread.STATE_GAME_OVER;
        } else if (enemiesSpawned == enemyTotal && enemiesDestroyed == enemiesSpawned) {
            levelNumber++;
            armWeapon();
            resetLevel();
        }
    }

    /**
     * Builds the form on first use only and reuses it later, so text typed earlier is still in the
     * fields.
     */
    private void showForm() {
        if (scoreForm == null) {
            scoreForm = new Form("Submit score");
            scoreForm.append(new TextField("User name", "", 16, TextField.ANY));
            scoreForm.append(new TextField("Password", "", 8, TextField.NUMERIC | TextField.PASSWORD));
            scoreForm.addCommand(new Command("OK", Command.OK, 1));
            scoreForm.setCommandListener(this);
        }
        // Called on each frame in the form state, which keeps the form on the screen.
        Display.getDisplay(midlet).setCurrent(scoreForm);
    }

    /**
     * Every command on the form sends the score; the fields are read by position, so name must
     * stay at index 0 and password at index 1.
     */
    public void commandAction(Command c, Displayable d) {
        request = new RemoteRequest(((TextField) scoreForm.get(0)).getString(),
            ((TextField) scoreForm.get(1)).getString(), GAME_ID,
            String.valueOf(score), String.valueOf(levelNumber), 0, null, null);
        request.start();
        gameFlow.state = GameThread.STATE_SCORE_SENDING;
        // The canvas goes back on the screen so paint runs again and can poll the request.
        Display.getDisplay(midlet).setCurrent(this);
    }

    private void readAnswer() {
        String[] r = request.getResults();
        // Success needs at least three fields with CODE_0 first; the second is the rank and the
        // third the server's message, for example "Rank 1\nWell done alice, level 1".
        if (r != null && r.length > 2 && RemoteRequest.CODE_0.equals(r[0])) {
            scoreMsg = "Rank " + r[1] + "\n" + r[2];
            gameFlow.state = GameThread.STATE_SCORE_ACCEPTED;
            return;
        }
        // A null result or code "-1" means no answer was received; CODE_2 and CODE_1 get their own
        // messages and any other code is shown as it is.
        if (r == null || "-1".equals(r[0])) {
            scoreMsg = "Server not reachable";
        } else if (RemoteRequest.CODE_2.equals(r[0])) {
            scoreMsg = "Refused: user name\n5-10 chars, no space;\npassword 6-8 digits";
        } else if (RemoteRequest.CODE_1.equals(r[0])) {
            scoreMsg = "Refused: user name\nknown, wrong password";
        } else {
            scoreMsg = "Refused: code " + r[0];
        }
        gameFlow.state = GameThread.STATE_SCORE_REFUSED;
    }

    /**
     * Clears to black first; the text-only states return early and never draw the play field.
     */
    private void draw(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        switch (gameFlow.state) {
            case GameThread.STATE_INFO:
                drawLines(g, "KEYS\nUp/2: crane up\nDown/8: crane down\n1: fire\n4: fire weapon\n"
                    + "#: pause\nLeft soft key: exit\nany key: back", w);
                return;
            case GameThread.STATE_GAME_OVER:
                drawLines(g, "GAME OVER\n\nScore " + score + "\n\n1: submit score\n2: new game", w);
                return;
            case GameThread.STATE_SCORE_ACCEPTED:
            case GameThread.STATE_SCORE_REFUSED:
                drawLines(g, scoreMsg + "\n\nany key", w);
                return;
            case GameThread.STATE_SCORE_FORM:
            case GameThread.STATE_SCORE_SENDING:
                drawLines(g, "Sending score...", w);
                return;
        }
        // Odd and even levels use separate backgrounds, each built on its first draw and cached
        // for the rest of the game.
        boolean odd = levelNumber % 2 == 1;
        Image background = odd ? backgroundOdd : backgroundEven;
        if (background == null) {
            background = Image.createImage(w, h);
            Graphics b = background.getGraphics();
            b.setColor(odd ? 0x6699CC : 0x223355);
            b.fillRect(0, 0, w, h);
            b.setColor(0x557733);
            b.fillRect(0, floorY, w, h - floorY);
            if (odd) {
                backgroundOdd = background;
            } else {
                backgroundEven = background;
            }
        }
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int f = 0; f < floors.length; f++) {
            if (floors[f] != null) {
                g.setColor(0x999999);
                // Each floor is drawn 17 high, leaving a one-pixel gap between floors, with a dark
                // window 14 pixels in from its left edge.
                g.fillRect(TOWER_X, floorY - (f + 1) * FLOOR_HEIGHT, TOWER_WIDTH, FLOOR_HEIGHT - 1);
                g.setColor(0x333333);
                g.fillRect(TOWER_X + 14, floorY - (f + 1) * FLOOR_HEIGHT + 5, 8, 6);
            }
        }
        if (crane != null) {
            g.setColor(0xFFCC00);
            g.fillRect(crane.x, crane.y, 12, craneBodyHeight);
            // The cable runs from the top centre of the crane to the top of the standing stack:
            // with five floors that is y 24.
            g.drawLine(crane.x + 6, crane.y, TOWER_X, floorY - floorsStanding() * FLOOR_HEIGHT);
            // The flash is drawn once and then cleared, so it lasts exactly one frame.
            if (crane.deleteFlag) {
                g.setColor(0xFFFFFF);
                g.fillArc(crane.x - 6, crane.y + 4, 10, 10, 0, 360);
                crane.deleteFlag = false;
            }
        }
        g.setColor(0xCC2222);
        for (int e = 0; e < enemies.size(); e++) {
            Box enemy = (Box) enemies.elementAt(e);
            g.fillRect(enemy.x, enemy.y, enemy.width, enemy.height);
        }
        g.setColor(0xFFFF66);
        for (int s = 0; s < playerShots.size(); s++) {
            // Shots are drawn as their reach box, so what shows on screen is exactly the area they
            // hit.
            Rect r = reach((Effect) playerShots.elementAt(s));
            g.fillRect(r.x, r.y, r.width, r.height);
        }
        g.setColor(0xFFFFFF);
        g.drawString("Score " + score + "  Lives " + livesLeft + "  Lv " + levelNumber, 2, 0,
            Graphics.TOP | Graphics.LEFT);
        // Type 0 means no weapon is armed.
        g.drawString(gameFlow.weaponType == 0 ? "Weapon: none"
            : "Weapon " + gameFlow.weaponType + ": " + shotsLeft() + " left", 2, h - 2,
            Graphics.BOTTOM | Graphics.LEFT);
        // The level banner takes precedence over the pause text.
        if (showLevelBanner) {
            drawLines(g, "\n\nLEVEL " + levelNumber, w);
        } else if (gameFlow.state == GameThread.STATE_PAUSED) {
            drawLines(g, "\n\nPAUSED\nany key: resume", w);
        }
    }

    /**
     * Maps each weapon type to its own counter pair: 1 to A, 2 to F, 3 to D, 4 to B, 5 to C; an
     * unknown type has 0 shots left.
     */
    private int shotsLeft() {
        switch (gameFlow.weaponType) {
            case 1:
                return maxWeaponShotsA - weaponCountA;
            case 2:
                return maxWeaponShotsF - weaponCountF;
            case 3:
                return maxWeaponShotsD - weaponCountD;
            case 4:
                return maxWeaponShotsB - weaponCountB;
            case 5:
                return maxWeaponShotsC - weaponCountC;
        }
        return 0;
    }

    /**
     * Draws each newline-separated line centred from y 20 down; empty lines still take a line's
     * height, so "\n\nLEVEL 1" puts the text two lines lower.
     */
    private static void drawLines(Graphics g, String text, int w) {
        int y = 20;
        int start = 0;
        int end;
        do {
            end = text.indexOf('\n', start);
            String line = end == -1 ? text.substring(start) : text.substring(start, end);
            g.drawString(line, w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += g.getFont().getHeight();
            // After the last line end is -1, which ends the loop once the final piece has been
            // drawn.
            start = end + 1;
        } while (end != -1);
    }
}
