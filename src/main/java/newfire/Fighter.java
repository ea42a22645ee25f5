package newfire;

// 有生命值的精灵：玩家与敌人共用的部分
public class Fighter extends AnimatedSprite {
    /** Full health by healthLevel; level 0 is the hero's. */
    public static final short[] maxHealth = { 600, 20, 40, 80, 160, 500, 800, 1200 };
    /** How far above the feet the hero's hit box ends, by healthLevel. */
    public static final byte[] hitHeights = { 4, 0, 0, 0, 0, 0, 0, 0 };
    public static int weaponType;
    /** The vehicle the hero rides, or null. */
    public static Gate vehicle;
    /** True while the hero waits to come back after losing a life. */
    public static boolean invisible;
    public static int score;
    public static int lives = 3;

    public int health;
    public int healthLevel;

    public boolean isAlive() {
        return this.alive != 0;
    }
}
