/*
 * Runs key handling and the repaint loop for a FortressCanvas. handleKey works as a small state
 * machine over state: during play it moves the crane between the floor stack and an upper limit,
 * and it queues shot Effects on the canvas's playerShots vector. run repaints whenever the canvas
 * raises repaintFlag, and it executes on a separate Thread that wraps this object and is launched
 * by start. The canvas is mutable state shared by both paths, so setCanvas must be called before
 * start or before any key reaches handleKey.
 */
import javax.microedition.lcdui.Canvas;

public class GameThread extends Thread {

    /**
     * Current screen state, one of the STATE_ constants; the constructor sets -1, which matches no
     * case in handleKey, so keys are ignored until other code assigns a state.
     */
    byte state = 0;
    /**
     * Selects the branch of the KEY_NUM4 switch; it starts at 4 and is set to 0 once the selected
     * weapon reaches its maximum count, and 0 matches no case.
     */
    byte weaponType = 4;
    /**
     * normalShot and specialShot are set as an opposite pair whenever a shot is queued, and
     * normalShot goes back to true when a weapon runs out.
     */
    boolean normalShot = true;
    boolean specialShot = false;
    byte subState = 0;
    FortressCanvas canvas = null;
    /**
     * Key codes compared against keyCode in handleKey; each _ALT name has the same value as its
     * plain counterpart, so both names denote one key.
     */
    static final byte KEY_LEFT = -3;
    static final byte KEY_LEFT_ALT = -3;
    static final byte KEY_RIGHT = -4;
    static final byte KEY_UP = -1;
    static final byte KEY_DOWN = -2;
    static final byte KEY_DOWN_ALT = -2;
    static final byte KEY_UP_ALT = -1;
    static final byte STATE_101 = 101;
    static final byte STATE_5 = 5;
    static final byte STATE_0 = 0;
    static final byte STATE_NEW_GAME = 1;
    static final byte STATE_PLAYING = 3;
    static final byte STATE_2 = 2;
    static final byte STATE_6 = 6;
    static final byte STATE_PAUSED = 4;
    static final byte STATE_9 = 9;
    static final byte STATE_10 = 10;
    static final byte STATE_7 = 7;
    static final byte STATE_13 = 13;
    static final byte STATE_35 = 35;
    public static final byte STATE_GAME_OVER = 18;
    public static final byte STATE_SCORE_ACCEPTED = 19;
    public static final byte STATE_SCORE_FORM = 20;
    public static final byte STATE_SCORE_SENDING = 21;
    public static final byte STATE_SCORE_REFUSED = 22;
    public static final byte STATE_23 = 23;
    public static final byte STATE_24 = 24;
    static final byte STATE_8A = 8;
    static final byte STATE_8B = 8;
    static final byte KEY_SOFT_RIGHT = -7;
    static final byte KEY_SOFT_LEFT = -6;
    static final byte STATE_100 = 100;
    static final byte STATE_11 = 11;
    static final byte STATE_14 = 14;
    static final byte STATE_INFO = 12;

    /**
     * Dispatches one key press according to the current state. In STATE_PLAYING nothing happens
     * until the canvas reports levelBuilt. Then 2 or up and 8 or down move the crane, 1 fires the
     * basic shot, 4 fires the selected weapon, the right soft key opens the info screen and #
     * pauses.
     */
    protected void handleKey(int keyCode) {
        System.gc();
        switch (this.state) {
            case STATE_PLAYING:
                if (this.canvas.levelBuilt) {
                    switch (keyCode) {
                        case KEY_UP:
                        case Canvas.KEY_NUM2:
                            // Any crane move re-arms both fire keys, so 1 and 4 can fire again
                            // without waiting for the hold timeout.
                            this.canvas.upReady = true;
                            this.canvas.downReady = true;
                            // Counts the non-null slots of floors, not the index of the top slot,
                            // so each present floor raises the limit by FLOOR_HEIGHT wherever it
                            // sits in the array.
                            int floorCount = 0;
                            for (int f = 0; f < this.canvas.floors.length; f++) {
                                if (this.canvas.floors[f] != null) {
                                    floorCount++;
                                }
                            }
                            if (this.canvas.crane != null) {
                                // keep the crane above the stacked floors
                                if (this.canvas.crane.y - 4 >= (this.canvas.floorY
                                    - floorCount * FortressCanvas.FLOOR_HEIGHT) - 8 && this.canvas.craneDown
                                    || this.canvas.crane.y - 4 >= (this.canvas.floorY
                                    - floorCount * FortressCanvas.FLOOR_HEIGHT) - 11 && !this.canvas.craneDown) {
                                    // Steps up by 4 while y stays at or above the limit, which is
                                    // floorY - floorCount*FLOOR_HEIGHT minus 8 when craneDown and
                                    // minus 11 otherwise. With floorY 100, two floors of height 10
                                    // and craneDown, the limit is 72: y 80 becomes 76, and y 74
                                    // snaps to 72 below.
                                    this.canvas.crane.y -= 4;
                                } else {
                                    // Snapping to the limit keeps the crane from passing it when y
                                    // is within 4 of it; the byte cast wraps any result outside
                                    // -128..127.
                                    if (this.canvas.craneDown) {
                                        this.canvas.crane.y = (byte) (
                                            (this.canvas.floorY - floorCount * FortressCanvas.FLOOR_HEIGHT) - 8);
                                    } else if (!this.canvas.craneDown) {
                                        this.canvas.crane.y = (byte) (
                                            (this.canvas.floorY - floorCount * FortressCanvas.FLOOR_HEIGHT) - 11);
                                    }
                                }
                            }
                            break;
                        case KEY_DOWN:
                        case Canvas.KEY_NUM8:
                            this.canvas.upReady = true;
                            this.canvas.downReady = true;
                            floorCount = 0;
                            for (int f = 0; f < this.canvas.floors.length; f++) {
                                if (this.canvas.floors[f] != null) {
                                    floorCount++;
                                }
                            }
                            // Moving down needs at least one floor. y grows by 4 until the crane's
                            // bottom, y plus craneBodyHeight, would pass floorY, and then the
                            // bottom is placed exactly on floorY. With floorY 100 and body height
                            // 12, y 86 would reach 102, so it becomes 88.
                            if (this.canvas.crane != null && floorCount != 0) {
                                if (this.canvas.crane.y + 4 +
                                    this.canvas.craneBodyHeight <= this.canvas.floorY) {
                                    this.canvas.crane.y += 4;
                                } else {
                                    this.canvas.crane.y = (byte) (this.canvas.floorY -
                                        this.canvas.craneBodyHeight);
                                }
                            }
                            break;
                        case KEY_SOFT_RIGHT:

                            // afterInfoMode 2 is stored together with the switch to STATE_INFO;
                            // this class never reads it.
                            this.canvas.afterInfoMode = 2;
                            this.state = STATE_INFO;
                            break;
                        case Canvas.KEY_NUM1: // fire the basic shot
                            // A shot fires only when the key is armed and no level banner is
                            // showing. Firing disarms the key, records the press time and zeroes
                            // upHeldFrames so the timeout check below can re-arm it later.
                            if (this.canvas.upReady && !this.canvas.showLevelBanner) {
                                this.canvas.upHeld = true;
                                this.canvas.upHeldFrames = 0;
                                this.canvas.upPressTime = System.currentTimeMillis();
                                this.canvas.upReady = false;
                                // Shots are queued only while some spawned enemies remain
                                // undestroyed; before the first spawn, or once all are destroyed,
                                // a press only disarms the key.
                                if (this.canvas.enemiesDestroyed != this.canvas.enemiesSpawned &&
                                    this.canvas.enemiesSpawned != 0) {
                                    if (this.shotTemplate == null) {
                                        this.shotTemplate = new Effect();
                                    }
                                    if (this.canvas.crane != null) {
                                        this.normalShot = true;
                                        this.specialShot = false;
                                        // The template is reused and copied into the queue, so
                                        // each queued Effect keeps its own values; the basic shot
                                        // starts fireOffsetX left of the crane and 9 below its y.
                                        this.shotTemplate.x = this.canvas.crane.x -
                                            this.canvas.fireOffsetX;
                                        this.shotTemplate.y = this.canvas.crane.y + 9;
                                        this.shotTemplate.type = 0;
                                        this.shotTemplate.width = 16;
                                        this.shotTemplate.index = 0;
                                        this.shotTemplate.count = 1;
                                        this.canvas.playerShots.addElement(new Effect(this.shotTemplate));
                                        this.canvas.crane.deleteFlag = true;
                                        System.gc();
                                    }
                                }
                            }
                            // Re-arms the key only after more than 300 ms and at least 3 held
                            // frames since the press. The press branch above has just reset both,
                            // so this check cannot pass in the call that fired, and upHeldFrames
                            // must advance elsewhere.
                            if (System.currentTimeMillis() - this.canvas.upPressTime > 300 &&
                                this.canvas.upHeldFrames >= 3) {
                                this.canvas.upHeld = false;
                                this.canvas.upReady = true;
                            }
                            break;
                        case Canvas.KEY_NUM4: // fire the current weapon

                            // Uses the same arming rules as key 1 with the down fields; the switch
                            // below then picks the weapon by weaponType.
                            if (this.canvas.downReady && !this.canvas.showLevelBanner) {
                                this.canvas.downHeld = true;
                                this.canvas.downHeldFrames = 0;
                                this.canvas.downPressTime = System.currentTimeMillis();
                                this.canvas.downReady = false;
                                if (this.canvas.enemiesDestroyed != this.canvas.enemiesSpawned &&
                                    this.canvas.enemiesSpawned != 0) {
                                    // Every weapon case follows one pattern. Below its maximum it
                                    // queues a shot shaped by that weapon's offsets and increments
                                    // its counter. At the maximum it resets the counter, sets
                                    // weaponType 0 and normalShot, and queues nothing on that
                                    // press. With maxWeaponShotsA 3, three presses queue type-1
                                    // shots and the fourth only sets weaponType to 0.
                                    switch (this.weaponType) {
                                        case 4:

                                            if (this.shotTemplate == null) {
                                                this.shotTemplate = new Effect();
                                            }
                                            if (this.canvas.crane != null) {
                                                if (this.canvas.weaponCountB <
                                                    this.canvas.maxWeaponShotsB) {
                                                    this.normalShot = false;
                                                    this.specialShot = true;
                                                    this.shotTemplate.x = this.canvas.crane.x + 2;
                                                    this.shotTemplate.y = this.canvas.crane.y - this.canvas.shotRise;
                                                    this.shotTemplate.type = 4;
                                                    this.shotTemplate.width = 0;
                                                    this.shotTemplate.index = 4;
                                                    this.shotTemplate.count = 10;
                                                    this.canvas.playerShots.addElement(new Effect(this.shotTemplate));
                                                    // Weapon 4 re-arms the key at once, so it fires on
                                                    // every press instead of waiting for the timeout
                                                    // re-arm.
                                                    this.canvas.downReady = true;
                                                    this.canvas.weaponCountB++;
                                                } else {
                                                    this.canvas.weaponCountB = 0;
                                                    this.weaponType = 0;
                                                    this.normalShot = true;
                                                }
                                            }
                                            break;
                                        case 3:
                                            if (this.shotTemplate == null) {
                                                this.shotTemplate = new Effect();
                                            }
                                            if (this.canvas.crane != null) {
                                                if (this.canvas.weaponCountD <
                                                    this.canvas.maxWeaponShotsD) {
                                                    this.specialShot = true;
                                                    this.normalShot = false;
                                                    this.shotTemplate.x = this.canvas.crane.x - 14;
                                                    // Starts at the middle of the crane body by integer
                                                    // division, so a body height of 13 gives crane.y +
                                                    // 6.
                                                    this.shotTemplate.y = (this.canvas.crane.y +
                                                        this.canvas.craneBodyHeight / 2);
                                                    this.shotTemplate.type = 3;
                                                    this.shotTemplate.width = 24;
                                                    this.shotTemplate.index = 0;
                                                    this.shotTemplate.count = 1;
                                                    this.canvas.playerShots.addElement(new Effect(this.shotTemplate));
                                                    this.canvas.weaponCountD++;
                                                } else {
                                                    this.weaponType = 0;
                                                    this.canvas.weaponCountD = 0;
                                                    this.normalShot = true;
                                                }
                                            }
                                            break;
                                        case 2:

                                            if (this.shotTemplate == null) {
                                                this.shotTemplate = new Effect();
                                            }
                                            if (this.canvas.crane != null) {
                                                if (this.canvas.weaponCountF <
                                                    this.canvas.maxWeaponShotsF) {
                                                    this.specialShot = true;
                                                    this.normalShot = false;
                                                    this.shotTemplate.x = this.canvas.crane.x -
                                                        this.canvas.spreadOffsetX -
                                                        9;
                                                    this.shotTemplate.y = this.canvas.crane.y + 8;
                                                    this.shotTemplate.type = 2;
                                                    this.shotTemplate.width = 8;
                                                    this.shotTemplate.index = 0;
                                                    this.shotTemplate.count = 5;
                                                    this.canvas.playerShots.addElement(new Effect(this.shotTemplate));
                                                    // Weapon 2, like the basic shot, also sets the
                                                    // crane's deleteFlag.
                                                    this.canvas.crane.deleteFlag = true;
                                                    this.canvas.weaponCountF++;
                                                } else {
                                                    this.weaponType = 0;
                                                    this.canvas.weaponCountF = 0;
                                                    this.normalShot = true;
                                                }
                                            }
                                            break;
                                        case 5:

                                            if (this.shotTemplate == null) {
                                                this.shotTemplate = new Effect();
                                            }
                                            if (this.canvas.crane != null) {
                                                if (this.canvas.weaponCountC <
                                                    this.canvas.maxWeaponShotsC) {
                                                    this.normalShot = false;
                                                    this.specialShot = true;
                                                    this.shotTemplate.x = this.canvas.crane.x - 9;
                                                    this.shotTemplate.y = this.canvas.crane.y;
                                                    this.shotTemplate.type = 5;
                                                    this.shotTemplate.width = 3;
                                                    this.shotTemplate.index = 3;
                                                    this.shotTemplate.count = 2;
                                                    this.canvas.playerShots.addElement(new Effect(this.shotTemplate));
                                                    this.canvas.weaponCountC++;
                                                } else {
                                                    this.weaponType = 0;
                                                    this.canvas.weaponCountC = 0;
                                                    this.normalShot = true;
                                                }
                                            }
                                            break;
                                        case 1:

                                            if (this.shotTemplate == null) {
                                                this.shotTemplate = new Effect();
                                            }
                                            if (this.canvas.crane != null) {
                                                if (this.canvas.weaponCountA <
                                                    this.canvas.maxWeaponShotsA) {
                                                    this.normalShot = false;
                                                    this.specialShot = true;
                                                    this.shotTemplate.x = this.canvas.crane.x -
                                                        this.canvas.shotOffsetX;
                                                    this.shotTemplate.y = this.canvas.crane.y +
                                                        this.canvas.shotSpacing / 2;
                                                    this.shotTemplate.type = 1;
                                                    this.shotTemplate.width = 4;
                                                    this.shotTemplate.index = 4;
                                                    this.shotTemplate.count = 1;
                                                    this.shotTemplate.id = 0;
                                                    this.canvas.playerShots.addElement(new Effect(this.shotTemplate));
                                                    this.canvas.weaponCountA++;
                                                    System.gc();
                                                } else {
                                                    this.weaponType = 0;
                                                    this.canvas.weaponCountA = 0;
                                                    this.normalShot = true;
                                                }
                                            }
                                            break;
                                    }
                                }
                            }
                            // Same timed re-arm as key 1, for the down fields.
                            if (System.currentTimeMillis() - this.canvas.downPressTime > 300 &&
                                this.canvas.downHeldFrames >= 3) {
                                this.canvas.downReady = true;
                                this.canvas.downHeld = false;
                            }
                            break;
                        case Canvas.KEY_POUND:
                            // # pauses only from play; the STATE_PAUSED branch handles resuming.
                            this.state = STATE_PAUSED;
                            break;
                    }
                }
                break;
            case STATE_PAUSED:
                // While paused, a key resumes play only once pauseAnimCounter has reached 3, and
                // the counter is reset for the next pause; earlier presses are ignored.
                if (this.canvas.pauseAnimCounter >= 3) {
                    this.canvas.pauseAnimCounter = 0;
                    this.state = STATE_PLAYING;
                }
                break;
            case STATE_11:
                System.gc();
                break;
            // Game over offers two choices: 1 opens the score form and 2 starts a new game; other
            // keys do nothing.
            case STATE_GAME_OVER:
                if (keyCode == Canvas.KEY_NUM1) {
                    this.state = STATE_SCORE_FORM;
                }
                if (keyCode == Canvas.KEY_NUM2) {
                    System.gc();
                    this.state = STATE_NEW_GAME;
                }
                break;
            // Any key leaves the accepted-score screen for a new game, while a refused score
            // returns to the form for another try.
            case STATE_SCORE_ACCEPTED:
                System.gc();
                this.state = STATE_NEW_GAME;
                break;
            case STATE_SCORE_REFUSED:
                this.state = STATE_SCORE_FORM;
                break;
        }
    }

    /**
     * Restarts at level 1 with 10 lives and no score. These assignments follow resetLevel, so they
     * take effect over whatever it sets, and the score message and both backgrounds are cleared to
     * null.
     */
    public void resetGame() {
        this.canvas.resetLevel();
        this.canvas.livesLeft = 10;
        this.canvas.levelNumber = 1;
        this.canvas.score = 0;
        this.canvas.scoreMsg = null;
        this.canvas.backgroundOdd = null;
        this.canvas.backgroundEven = null;
    }

    public void setCanvas(FortressCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Wraps this object in a separate Thread for start to run; the thread field's null initializer
     * runs before this body, so the assignment made here is kept.
     */
    public GameThread() {
        this.thread = new Thread(this);
        this.state = -1;
    }

    /**
     * Polls forever: whenever the canvas raises repaintFlag, it waits 70 ms, clears the flag and
     * repaints, with a collection request on either side of the repaint. Any exception, including
     * an interruption or a null canvas, ends the loop silently.
     */
    public void run() {
        try {
            while (true) {
                if (this.canvas.repaintFlag) {
                    Thread.sleep(70);
                    this.canvas.repaintFlag = false;
                    System.gc();
                    this.canvas.repaint();
                    System.gc();
                }

            }
        } catch (Exception e) {
        }
    }

    /**
     * Blocks the calling thread for millis milliseconds; an interruption only ends the wait early.
     */
    protected void noticeDelay(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Scratch Effect for building shots, created on the first shot and reused afterwards, because
     * the queue receives copies of it.
     */
    public Effect shotTemplate = null;

    /**
     * Starts the wrapper thread rather than this Thread object, creating one if needed; starting
     * it a second time throws IllegalThreadStateException.
     */
    public void start() {
        if (thread == null) {
            thread = new Thread(this);
        }
        thread.start();
    }

    Thread thread = null;
}
