// Stand-in for the game engine's API (not the engine's own code): written from the calls in src/main/java.
package universum.bi;

public interface Being {
    void processEvent(BeingInterface bi, Event event);

    Event makeTurn(BeingInterface bi);

    BeingParams getParams();

    String getOwnerName();

    String getName();

    void reinit(UserGameInfo info);
}
