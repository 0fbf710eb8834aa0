// Stand-in for the game engine's API (not the engine's own code): written from the calls in src/main/java.
package universum.bi;

public class BeingParams {
    /** Mass: the most energy the being holds. */
    public float M;
    /** Speed: how far the being moves along each axis in one turn. */
    public float S;

    public BeingParams(float M, float S) {
        this.M = M;
        this.S = S;
    }
}
