/** Drives the player's kart with the arrow keys, aiming at a point further along the centre line, and presses fire at the start. */
public class RaceDriver {
    final GameRunner game;

    int steering;

    RaceDriver(GameRunner game) {
        this.game = game;
    }

    Object board() {
        return game.field("raceScene");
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
        // Fires only once the countdown is below zero and the gauge is at least 8 above minSpeed.
        while (!(value("countdown") < 0 && value("speed") >= value("minSpeed") + 8)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no start: countdown " + value("countdown") + " speed " + value("speed"));
            Thread.sleep(5);
        }
        game.press(GameRunner.FIRE);
    }

    /** Presses fire while the gauge, once it moves, is still low: a false start. */
    public void falseStart() throws Exception {
        // Unlike start, this has no time limit.
        while (!(value("countdown") < 0 && value("speed") > 0 && value("speed") < value("minSpeed") - 4))
            Thread.sleep(5);
        game.press(GameRunner.FIRE);
    }

    /** Steers until the race has left state 11, for 90 seconds at the most. */
    public void drive() throws Exception {
        long end = System.currentTimeMillis() + 90000;
        int[] pointX = array("segmentX"), pointY = array("segmentY");
        int count = value("segmentCount"), human = value("humanRacer");
        while (game.game().state == 11 && System.currentTimeMillis() < end) {
            // Positions are fixed point with 8 fraction bits: 2560 >> 8 is pixel 10.
            int x = array("racerFixedX")[human] >> 8, y = array("racerFixedY")[human] >> 8;
            // the nearest point of the centre line, then 110 pixels further along it
            double position = 0, along = 0, bestDistance = Double.MAX_VALUE;
            for (int s = 0; s < count; s++) {
                // Segment s runs from point s to point s + 1, so the arrays need count + 1
                // entries.
                double ax = pointX[s], ay = pointY[s], dx = pointX[s + 1] - ax, dy = pointY[s + 1] - ay, length = Math.hypot(dx, dy);
                double t = Math.max(0, Math.min(length, ((x - ax) * dx + (y - ay) * dy) / length));
                double d = Math.hypot(ax + dx * t / length - x, ay + dy * t / length - y);
                if (d < bestDistance) {
                    bestDistance = d;
                    position = along + t;
                }
                along += length;
            }
            // Wraps past the end of the lap; along now holds the full lap length.
            double ahead = (position + 110) % along;
            int s = 0;
            for (double length; ahead > (length = Math.hypot(pointX[s + 1] - pointX[s], pointY[s + 1] - pointY[s])); s++)
                ahead -= length;
            double length = Math.hypot(pointX[s + 1] - pointX[s], pointY[s + 1] - pointY[s]);
            double aimX = pointX[s] + (pointX[s + 1] - pointX[s]) * ahead / length, aimY = pointY[s] + (pointY[s + 1] - pointY[s]) * ahead / length;
            double angle = Math.atan2(aimX - x, y - aimY);
            // Headings use 1024 units per turn, with 0 pointing up the screen. An angle of pi/2
            // gives 256, and -pi/2 gives -256, which wraps to 768.
            int wanted = ((int) Math.round(angle * 512 / Math.PI) + 1024) & 1023;
            int diff = array("heading")[human] - wanted;
            int abs = Math.abs(diff);
            int turn = 0;
            // Within 12 units either way no key is held; 1012 to 1023 is within 12 the wrapped way
            // round.
            if (abs > 12 && abs < 1012)
                turn = (abs < 512) == (diff > 0) ? GameRunner.LEFT : GameRunner.RIGHT;
            steer(turn);
            Thread.sleep(20);
        }
        steer(0);
    }

    void steer(int key) throws Exception {
        // Sends keys only on a change, so a held key stays held between calls.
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
