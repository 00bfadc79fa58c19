/**
 * Snapshot of per-game counters and flags: lives, enemy counts, shot count, timing, pause, flash
 * and key flags. The ten-argument constructor sets every field except extraCount and extraValue,
 * which stay 0. The copy constructor copies all twelve fields, and since they are all primitives
 * the copy is independent of the running state. flashEnabled and keyPressed have package access,
 * while the other ten fields are public.
 */
public class GameState
{
    public int extraCount = 0;
    public int extraValue = 0;
    public int livesCurrent = 0;
    public int enemyCurrent = 0;
    public boolean canShoot = true;
    public boolean inLevelEndAnim = false;
    public int enemyMax = 0;
    public long lastTime = 0;
    public boolean gamePaused = false;
    boolean flashEnabled = false;
    boolean keyPressed = false;
    public int shotCount = 0;

    public GameState() {
    }

    public GameState(int livesCurrent, int enemyCurrent, boolean canShoot, boolean inLevelEndAnim, int enemyMax, long lastTime, boolean gamePaused, boolean flashEnabled, int shotCount, boolean keyPressed) {
        this.livesCurrent = livesCurrent;
        this.enemyCurrent = enemyCurrent;
        this.canShoot = canShoot;
        this.inLevelEndAnim = inLevelEndAnim;
        this.enemyMax = enemyMax;
        this.lastTime = lastTime;
        this.gamePaused = gamePaused;
        this.flashEnabled = flashEnabled;
        this.keyPressed = keyPressed;
        this.shotCount = shotCount;
    }

    public GameState(GameState template) {
        this.extraCount = template.extraCount;
        this.extraValue = template.extraValue;
        this.livesCurrent = template.livesCurrent;
        this.enemyCurrent = template.enemyCurrent;
        this.canShoot = template.canShoot;
        this.inLevelEndAnim = template.inLevelEndAnim;
        this.enemyMax = template.enemyMax;
        this.lastTime = template.lastTime;
        this.gamePaused = template.gamePaused;
        this.flashEnabled = template.flashEnabled;
        this.keyPressed = template.keyPressed;
        this.shotCount = template.shotCount;
    }

}
