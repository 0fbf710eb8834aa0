// Stand-in for the game engine's API (not the engine's own code): written from the calls in src/main/java.
package universum.bi;

import java.util.List;

public interface BeingInterface {
    Integer getId(Being being);

    Object getOwner(Being being, Integer id);

    int getTurnsCount();

    Location getLocation(Being being);

    float getEnergy(Being being);

    PointInfo getPointInfo(Being being);

    List<PointInfo> getNeighbourInfo(Being being);

    Location stepToward(Being being, Location target);

    float distance(Location a, Location b);

    Location createLocation(int x, int y);

    void log(Being being, String text);
}
