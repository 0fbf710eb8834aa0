// Stand-in for the game engine's API (not the engine's own code): written from the calls in src/main/java.
package universum.bi;

public enum EventKind {
    BEING_BORN, BEING_DEAD, BEING_ATTACKED,
    ACTION_MOVE_TO, ACTION_MOVE_ATTACK, ACTION_ATTACK, ACTION_EAT, ACTION_BORN, ACTION_GIVE
}
