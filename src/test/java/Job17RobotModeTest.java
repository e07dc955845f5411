/*
 * Plays stage 3. Holding key 1 must set flying and drop fuel below 2000; chasing living actors
 * with health 0 must earn a coin, and those with health 2 or 3 a gem or crystal. It then waits up
 * to two minutes until a health-3 robot's bomb is active, a health-2 robot's timer lies between 1
 * and 29, and the level goal has dropped. Finally, it pauses, aims the arm at the first actor with
 * a sprite, places the rider 512 units short of it and paints the scene.
 */
import org.junit.Test;

/** Job 17: stage mode 4, flying burns fuel, the arm grabs robots, robots attack and get past. */
public class Job17RobotModeTest {

    private static boolean robot(Object actor, int health) throws Exception {
        return Stages.health(actor, health) && (Boolean) Phone.field(actor, "alive");
    }

    private static boolean anyRobot(Stages.Wanted test) throws Exception {
        return Stages.nearest(test) != null;
    }

    @Test
    public void armGrabsRobotsWhileFlyingAndRobotsAttackAndGetPast() throws Exception {
        Stages.select(3);
        Stages.go();
        int goal = Phone.getInt("HugoPlayer", "levelGoal");

        Phone.hold('1');
        Phone.waitUntil("flying burns fuel", () -> (Boolean) Phone.get("HugoPlayer", "flying") && Phone.getInt("HugoPlayer", "fuel") < 2000, 3000);
        Phone.release('1');

        Stages.chase(a -> robot(a, 0), true, () -> Phone.getInt("HugoPlayer", "coinCount") > 0);
        Stages.chase(a -> robot(a, 2) || robot(a, 3), true,
                () -> Phone.getInt("HugoPlayer", "gemCount") + Phone.getInt("HugoPlayer", "crystalCount") > 0);

        boolean[] seen = new boolean[3];
        Phone.waitUntil("a copter's bomb, a scorpion's claw and a robot getting past", () -> {
            seen[0] |= anyRobot(a -> robot(a, 3) && (Boolean) Phone.field(Phone.field(a, "bomb"), "active"));
            seen[1] |= anyRobot(a -> robot(a, 2) && ((Number) Phone.field(a, "timer")).intValue() > 0
                    && ((Number) Phone.field(a, "timer")).intValue() < 30);
            seen[2] |= Phone.getInt("HugoPlayer", "levelGoal") < goal;
            return seen[0] && seen[1] && seen[2];
        }, 120000);

        // The arm still draws when the forward scroll has brought its target to less than 1024 units ahead.
        Phone.pressUntil(Phone.SOFT_RIGHT, () -> Phone.getInt("RoadStage", "phase") == 6);
        Object[] actors = (Object[]) Phone.get("RoadStage", "sceneObjects");
        int target = 0;
        // The scan stops at objectCount, so target equals objectCount when no actor has a sprite.
        while (target < Phone.getInt("RoadStage", "objectCount") && Phone.field(actors[target], "sprite") == null) {
            target++;
        }
        Phone.set("HugoPlayer", "targetIndex", (byte) target);
        Phone.set("HugoPlayer", "flying", true);
        Phone.set("HugoPlayer", "distance", (Integer) Phone.field(actors[target], "depth") - 512);
        Phone.paint(Phone.get("MainCanvas", "scene"));
    }
}
