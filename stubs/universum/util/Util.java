// Stand-in for the game engine's API (not the engine's own code): written from the calls in src/main/java.
package universum.util;

import java.util.Random;

public class Util {
    private static Random random = new Random(1);

    /** The world seeds it, so that a run with the same seed repeats. */
    public static void seed(long seed) {
        random = new Random(seed);
    }

    /** A random int from 0 to n-1. */
    public static int rnd(int n) {
        return random.nextInt(n);
    }
}
