// Stand-in for the game engine's API (not the engine's own code): written from the calls in src/main/java.
package universum.bi;

public class Event {
    private final EventKind kind;
    private final Object param;
    private float amount;

    public Event(EventKind kind, Object param) {
        this.kind = kind;
        this.param = param;
    }

    /** Used for ACTION_GIVE: the friend's id and the amount of energy. */
    public Event(EventKind kind, Integer id, float amount) {
        this(kind, id);
        this.amount = amount;
    }

    public EventKind kind() {
        return kind;
    }

    public Object param() {
        return param;
    }

    public float amount() {
        return amount;
    }
}
