// Stand-in for the game engine's API (not the engine's own code): written from the calls in src/main/java.
package universum.bi;

public class Constants {
    public static int getWidth() {
        return 100;
    }

    public static int getHeight() {
        return 100;
    }
}
