// Stand-in for the game engine's API (not the engine's own code): written from the calls in src/main/java.
package universum.bi;

public interface PointInfo {
    /** The ids of the living beings on this point; the bot passes null as the filter. */
    Integer[] getEntities(Being who, Object filter);

    float getCount(Being who);

    float getMaxCount(Being who);

    float getGrowthRate(Being who);

    Location getLocation();
}
