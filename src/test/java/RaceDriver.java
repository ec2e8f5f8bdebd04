/** Drives the player's kart with the arrow keys, steering towards the direction of the road ahead, as the computer karts do. */
public class RaceDriver {
    final GameRunner game;

    int steering;

    /** The corner of the centre line the kart heads for. */
    int target = 1;

    RaceDriver(GameRunner game) {
        this.game = game;
    }

    Object board() {
        return game.field("board");
    }

    int[] array(String name) {
        return (int[]) GameRunner.get(board(), RaceScene.class, name);
    }

    int value(String name) {
        return (Integer) GameRunner.get(board(), RaceScene.class, name);
    }

    /** Waits for the start gauge to stand high enough, then presses fire. */
    public void start() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!(value("countdown") < 0 && value("speed") >= value("minSpeed") + 8)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no start: countdown " + value("countdown") + " speed " + value("speed"));
            Thread.sleep(5);
        }
        game.press(GameRunner.FIRE);
    }

    /** Presses fire while the gauge is still low: a false start. */
    public void falseStart() throws Exception {
        while (!(value("countdown") < 0 && value("speed") < value("minSpeed") - 4))
            Thread.sleep(5);
        game.press(GameRunner.FIRE);
    }

    /** Steers until the race has left state 11 or the time is up. */
    public void drive(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (game.game().state == 11 && System.currentTimeMillis() < end) {
            int human = value("humanRacer");
            int heading = array("heading")[human];
            int x = array("racerFixedX")[human] >> 8, y = array("racerFixedY")[human] >> 8;
            int[] pointX = array("segmentX"), pointY = array("segmentY");
            int count = value("segmentCount");
            if (Math.abs(pointX[target] - x) + Math.abs(pointY[target] - y) < 130)
                target = (target + 1) % count;
            double angle = Math.atan2(pointX[target] - x, y - pointY[target]);
            int wanted = ((int) (angle * 512 / Math.PI) + 1024) & 1023;
            int diff = heading - wanted;
            int abs = Math.abs(diff);
            int turn = 0;
            if (abs > 15)
                turn = (abs < 512) == (diff > 0) ? GameRunner.LEFT : GameRunner.RIGHT;
            boolean slow = abs > 30 && abs < 994;
            steer(turn);
            brake(slow);
            Thread.sleep(20);
        }
        steer(0);
        brake(false);
    }

    boolean braking;

    void brake(boolean on) throws Exception {
        if (on != braking)
            GameRunner.invoke((javax.microedition.lcdui.Canvas) game.current(), on ? "keyPressed" : "keyReleased", GameRunner.DOWN);
        braking = on;
    }

    void steer(int key) throws Exception {
        if (key == steering)
            return;
        javax.microedition.lcdui.Canvas canvas = (javax.microedition.lcdui.Canvas) game.current();
        if (steering != 0)
            GameRunner.invoke(canvas, "keyReleased", steering);
        if (key != 0)
            GameRunner.invoke(canvas, "keyPressed", key);
        steering = key;
    }
}
