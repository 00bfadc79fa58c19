/*
 * Tests the game under MicroEmulator's headless launcher, reusing one running MIDlet across tests
 * and starting a new one if the current MIDlet has changed. Some tests play the live canvas, whose
 * GameThread paints it, and wait on conditions by polling. Others build an offline canvas with its
 * own GameThread and step frames themselves by calling paint on an off-screen image, so timing and
 * enemies are fully under the test's control. Keys are sent as raw codes: 49 is 1, 50 is 2, 52 is
 * 4, 56 is 8 and 35 is #.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameTest {
    /**
     * Negative codes for the direction keys, passed to keyPressed like any other key.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static MIDletFrame midlet;

    /**
     * Polls every 10 ms and fails the test after 30 seconds if the condition has still not come
     * true.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    // MIDletFrame as MicroEmulator's headless launcher starts it
    static FortressCanvas host() throws InterruptedException {
        // Relaunches when no MIDlet is held or when another MIDlet is current, for example after a
        // test has exited the game with the left soft key.
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
            Headless.main(new String[] {"--usesystemclassloader", "MIDletFrame"});
            midlet = (MIDletFrame) MIDletBridge.getCurrentMIDlet();
        }
        // Waits until the MIDlet has put something on the display, so its canvas is ready to use.
        await(() -> Display.getDisplay(midlet).getCurrent() != null);
        return midlet.canvas;
    }

    // a new game on the screen, as state 1 (game over, then 2) starts it
    static FortressCanvas newGame() throws InterruptedException {
        FortressCanvas canvas = host();
        // The banner shows only between resetLevel and the end of its countdown, so the wait below
        // returns at the start of a fresh level.
        canvas.gameFlow.state = GameThread.STATE_NEW_GAME;
        Display.getDisplay(midlet).setCurrent(canvas);
        await(() -> canvas.gameFlow.state == GameThread.STATE_PLAYING && canvas.showLevelBanner);
        return canvas;
    }

    /**
     * Each press is followed by its release, which makes keys 1 and 4 ready again before the next
     * press.
     */
    static void press(FortressCanvas canvas, int key, int times) {
        for (int i = 0; i < times; i++) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    static Box firstEnemy(FortressCanvas canvas) throws InterruptedException {
        await(() -> canvas.enemies.size() > 0);
        return (Box) canvas.enemies.elementAt(0);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the pixel can be compared with plain RGB colours.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void startShowsTheTowerAndTheCrane() throws Exception {
        FortressCanvas canvas = newGame();
        assertEquals(5, canvas.floorsStanding());
        assertEquals(10, canvas.livesLeft);
        assertEquals(1, canvas.levelNumber);
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        // Floor 0 spans y 96 to 112, so y 109 is inside it; the next check reads y 26, inside
        // floor 4, which spans 24 to 40.
        assertEquals(0x999999, pixel(screen, FortressCanvas.TOWER_X + 2, 114 - 5));
        assertEquals(0x999999, pixel(screen, FortressCanvas.TOWER_X + 2, 114 - 5 * 18 + 2));
        assertEquals(0xFFCC00, pixel(screen, canvas.crane.x + 1, canvas.crane.y + 1));
        assertTrue(canvas.repaintFlag);
    }

    @Test
    public void craneMovesByFourWithinTheStack() throws Exception {
        FortressCanvas canvas = newGame();
        int bottom = canvas.floorY - canvas.craneBodyHeight;
        assertEquals(bottom, canvas.crane.y);
        press(canvas, UP, 1);
        assertEquals(bottom - 4, canvas.crane.y);
        press(canvas, 50, 30);
        assertEquals(114 - 5 * 18 - 11, canvas.crane.y);
        press(canvas, 56, 1);
        assertEquals(114 - 5 * 18 - 7, canvas.crane.y);
        press(canvas, DOWN, 30);
        assertEquals(bottom, canvas.crane.y);
    }

    @Test
    public void pauseHoldsThePlayUntilAKey() throws Exception {
        FortressCanvas canvas = newGame();
        Box enemy = firstEnemy(canvas);
        press(canvas, 35, 1);
        assertEquals(4, canvas.gameFlow.state);
        int x = enemy.x;
        press(canvas, 49, 1);
        assertEquals(4, canvas.gameFlow.state);
        await(() -> canvas.pauseAnimCounter >= 3);
        assertEquals(x, enemy.x);
        press(canvas, 49, 1);
        assertEquals(3, canvas.gameFlow.state);
        await(() -> enemy.x > x);
    }

    @Test
    public void infoListsTheKeysAndAKeyGoesBack() throws Exception {
        FortressCanvas canvas = newGame();
        // Key -7 opens the info screen in mode 2, and any key then returns to play through
        // keyPressed's info branch.
        press(canvas, -7, 1);
        assertEquals(12, canvas.gameFlow.state);
        assertEquals(2, canvas.afterInfoMode);
        press(canvas, 50, 1);
        assertEquals(3, canvas.gameFlow.state);
    }

    @Test
    public void leftSoftKeyEndsTheMidlet() throws Exception {
        FortressCanvas canvas = host();
        MIDletFrame running = midlet;
        // Key -6 is the left soft key; the test waits until the emulator no longer runs this
        // MIDlet.
        canvas.keyPressed(-6);
        await(() -> MIDletBridge.getCurrentMIDlet() != running);
    }

    @Test
    public void basicShotHitsAnApproachingEnemy() throws Exception {
        FortressCanvas canvas = newGame();
        // Fired before any enemy exists, key 1 adds no shot.
        press(canvas, 49, 1);
        assertTrue(canvas.playerShots.isEmpty());
        Box enemy = firstEnemy(canvas);
        // the basic shot flies at crane.y + 9
        while (canvas.crane.y + 9 > enemy.y + 10) {
            press(canvas, UP, 1);
        }
        press(canvas, 49, 1);
        assertEquals(1, canvas.playerShots.size());
        // Waits until the firing flash has been drawn and cleared.
        await(() -> !canvas.crane.deleteFlag);
        await(() -> canvas.score == 10 && canvas.playerShots.isEmpty());
        assertFalse(canvas.enemies.contains(enemy));
        assertEquals(canvas.enemiesSpawned, canvas.enemiesDestroyed);
        // A further press at this point must leave no shot in flight.
        press(canvas, 49, 1);
        assertTrue(canvas.playerShots.isEmpty());
    }

    @Test
    public void eachWeaponFiresUntilItsShotsRunOut() throws Exception {
        FortressCanvas canvas = newGame();
        Box enemy = firstEnemy(canvas);
        // off the enemy's lane, so that it stays about
        press(canvas, enemy.y > 90 ? UP : DOWN, 30);
        // Listed in WEAPON_ORDER's order through shotsLeft's mapping: 4 to B, 3 to D, 2 to F, 5 to
        // C, 1 to A.
        int[] max = {canvas.maxWeaponShotsB, canvas.maxWeaponShotsD, canvas.maxWeaponShotsF,
            canvas.maxWeaponShotsC, canvas.maxWeaponShotsA};
        for (int w = 0; w < 5; w++) {
            byte type = FortressCanvas.WEAPON_ORDER[w];
            canvas.gameFlow.weaponType = type;
            int presses = 0;
            // A weapon drops to type 0 once it is empty; the limit of 20 presses ends the loop if
            // it never does.
            while (canvas.gameFlow.weaponType != 0 && presses <= 20) {
                press(canvas, 52, 1);
                if (presses++ == 0) {
                    assertEquals(type, ((Effect) canvas.playerShots.lastElement()).type);
                }
            }
            // Each weapon fires its maximum and then one more press empties it, for example 10
            // shots plus 1 for type 4.
            assertEquals(max[w] + 1, presses);
        }
        int shots = canvas.playerShots.size();
        // With no weapon left, key 4 must not add a shot.
        press(canvas, 52, 1);
        assertTrue(canvas.playerShots.size() <= shots);
    }

    @Test
    public void enemiesTakeFloorsAndLivesThroughLevelsToGameOver() throws Exception {
        FortressCanvas canvas = newGame();
        await(() -> canvas.livesLeft == 9);
        assertEquals(4, canvas.floorsStanding());
        await(() -> canvas.levelNumber == 2 && canvas.showLevelBanner);
        assertEquals(5, canvas.floorsStanding());
        canvas.livesLeft = 1;
        await(() -> canvas.gameFlow.state == GameThread.STATE_GAME_OVER);
        press(canvas, 50, 1);
        await(() -> canvas.gameFlow.state == GameThread.STATE_PLAYING && canvas.livesLeft == 10
            && canvas.levelNumber == 1);
    }

    static Graphics screen;

    // a canvas of its own, whose frames the test runs, with no enemies but those it places
    static FortressCanvas offline() throws Exception {
        // host keeps the emulator running, which Image and the display need even for a canvas that
        // is never shown.
        host();
        screen = Image.createImage(176, 176).getGraphics();
        FortressCanvas canvas = new FortressCanvas(midlet);
        GameThread flow = new GameThread();
        canvas.setGameFlow(flow);
        flow.setCanvas(canvas);
        // One frame starts the game; the banner is then cut short and spawning is put off by 1000
        // frames, so only placed enemies exist.
        frames(canvas, 1);
        canvas.showLevelBanner = false;
        canvas.spawnFrames = 1000;
        return canvas;
    }

    static void frames(FortressCanvas canvas, int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(screen);
        }
    }

    static Box place(FortressCanvas canvas, int x) {
        // Sits on floor 0's lane at y 99, where lane 0 spawns, and counts as spawned so the
        // level-end test balances.
        Box enemy = new Box(x, 114 - 18 + 3, 12, 12, 0);
        canvas.enemies.addElement(enemy);
        canvas.enemiesSpawned++;
        return enemy;
    }

    @Test
    public void aShotHitsAsManyEnemiesAsItsCountThenLeavesTheScreen() throws Exception {
        FortressCanvas canvas = offline();
        Box near = place(canvas, 60);
        Box far = place(canvas, 20);
        // This shot may hit once: it removes the near enemy and then flies on past the far one.
        canvas.playerShots.addElement(new Effect(100, 104, 16, 0, 1, 0, 0));
        frames(canvas, 10);
        assertTrue(canvas.playerShots.isEmpty());
        assertFalse(canvas.enemies.contains(near));
        assertTrue(canvas.enemies.contains(far));
        assertEquals(10, canvas.score);
        // This shot may hit ten times; after the far enemy it keeps nine and leaves at the left
        // edge within the next six frames.
        canvas.playerShots.addElement(new Effect(100, 100, 0, 4, 10, 4, 0));
        frames(canvas, 8);
        assertTrue(canvas.enemies.isEmpty());
        assertEquals(9, ((Effect) canvas.playerShots.elementAt(0)).count);
        frames(canvas, 6);
        assertTrue(canvas.playerShots.isEmpty());
        assertEquals(20, canvas.score);
    }

    @Test
    public void aHeldKeyFiresAgainAfter300msAndThreeFrames() throws Exception {
        FortressCanvas canvas = offline();
        place(canvas, 0);
        canvas.keyPressed(49);
        // An immediate repeat must not fire; after three frames and with the press time moved back
        // 301 ms one repeat fires, and a second repeat at once does not.
        canvas.keyRepeated(49);
        assertEquals(1, canvas.playerShots.size());
        frames(canvas, 3);
        canvas.upPressTime -= 301;
        canvas.keyRepeated(49);
        canvas.keyRepeated(49);
        assertEquals(2, canvas.playerShots.size());
    }

    @Test
    public void anEnemyAtTheTowerTakesTheTopFloorAndTheCraneRange() throws Exception {
        FortressCanvas canvas = offline();
        // At x 118 one step of 2 puts the enemy's right edge at 132, the tower's edge, so it
        // arrives on the first frame.
        place(canvas, FortressCanvas.TOWER_X - 14);
        frames(canvas, 1);
        assertNull(canvas.floors[4]);
        assertEquals(4, canvas.floorsStanding());
        assertEquals(9, canvas.livesLeft);
        assertEquals(1, canvas.enemiesDestroyed);
        press(canvas, UP, 30);
        // With four floors left the crane's highest stop drops to 31, which is 11 above the top of
        // the new stack.
        assertEquals(114 - 4 * 18 - 11, canvas.crane.y);
    }

    @Test
    public void theLevelEndsWithItsEnemiesAndTheGameWithTheLives() throws Exception {
        FortressCanvas canvas = offline();
        canvas.floors[4] = null;
        canvas.weaponCountB = 3;
        // Level 1 has 4 enemies, so with all of them spawned and destroyed the next frame ends the
        // level.
        canvas.enemiesSpawned = canvas.enemiesDestroyed = 4;
        frames(canvas, 1);
        assertEquals(2, canvas.levelNumber);
        assertTrue(canvas.showLevelBanner);
        assertEquals(5, canvas.floorsStanding());
        // Level 2 arms type 3, the second entry in WEAPON_ORDER, and the level reset clears the
        // weapon and spawn counts.
        assertEquals(3, canvas.gameFlow.weaponType);
        assertEquals(0, canvas.weaponCountB + canvas.enemiesSpawned);
        canvas.showLevelBanner = false;
        canvas.spawnFrames = 1000;
        canvas.livesLeft = 1;
        place(canvas, FortressCanvas.TOWER_X - 14);
        frames(canvas, 1);
        // State 18 is game over; key 2 then starts a new game at level 1 with weapon type 4.
        assertEquals(18, canvas.gameFlow.state);
        press(canvas, 50, 1);
        frames(canvas, 1);
        assertEquals(3, canvas.gameFlow.state);
        assertEquals(10, canvas.livesLeft);
        assertEquals(1, canvas.levelNumber);
        assertEquals(4, canvas.gameFlow.weaponType);
    }
}
