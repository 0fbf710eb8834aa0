// Stand-in for the game engine (not the engine's own code): a small world with plain rules that
// starts a being, sends it events and carries out its actions, so that the bot can run here.
//
// Rules: the field is Constants.getWidth() by getHeight() points on a torus. distance is the larger
// of the two wrapped axis distances; stepToward moves at most the being's speed along each axis,
// the short way round. A point holds food (count, maximum, growth rate); each turn the count grows
// by the rate up to the maximum. One turn: every living body is asked makeTurn once, in id order,
// and its action is applied at once; then every body pays UPKEEP of its mass out of its energy, a
// body with no energy left dies (BEING_DEAD), and food grows. Eating and gifts fill energy up to
// the mass; a birth hands the child half the parent's energy (no more than the child's mass); an
// attack takes half the attacker's mass from a body on the same point.
package universum.engine;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import universum.bi.Being;
import universum.bi.BeingInterface;
import universum.bi.BeingParams;
import universum.bi.Constants;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.Location;
import universum.bi.PointInfo;
import universum.bi.UserGameInfo;
import universum.util.Util;

public class World implements BeingInterface {
    static final float UPKEEP = 0.03f;
    private final int width = Constants.getWidth();
    private final int height = Constants.getHeight();
    private final Cell[][] cells = new Cell[width][height];
    private final TreeMap<Integer, Body> bodies = new TreeMap<>();
    private final Map<Being, Body> byBeing = new IdentityHashMap<>();
    private final Map<String, Object> owners = new HashMap<>();
    private int nextId = 1;
    private int turn = 1;
    /** Where each applied action is printed; null prints nothing. */
    private PrintStream out;

    public World() {
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                cells[x][y] = new Cell(new Location(x, y));
    }

    /** Puts food on a point: it holds count now, up to max, and grows by rate each turn. */
    public void putFood(int x, int y, float count, float max, float rate) {
        Cell cell = cell(createLocation(x, y));
        cell.count = count;
        cell.max = max;
        cell.rate = rate;
    }

    /** Adds a being of its own owner at a point with the given energy and sends it BEING_BORN. */
    public Integer add(Being being, int x, int y, float energy) {
        Object owner = owners.computeIfAbsent(being.getOwnerName(), World::owner);
        return born(being, owner, createLocation(x, y), being.getParams(), energy).id;
    }

    private static Object owner(String name) {
        return new Object() {
            @Override
            public String toString() {
                return name;
            }
        };
    }

    private Body born(Being being, Object owner, Location at, BeingParams params, float energy) {
        Body body = new Body(nextId++, being, owner, params);
        body.energy = energy;
        bodies.put(body.id, body);
        byBeing.put(being, body);
        moveTo(body, at);
        being.processEvent(this, new Event(EventKind.BEING_BORN, params));
        return body;
    }

    /** Plays one turn: actions in id order, then upkeep and deaths, then food growth. */
    public void playTurn() {
        for (Body body : new ArrayList<>(bodies.values())) {
            Event action = body.being.makeTurn(this);
            if (action == null) continue;
            if (out != null)
                out.println(line(body) + body.energy + "/" + body.params.M + "\t" + action.kind() + "\t" + param(action));
            apply(body, action);
        }
        for (Body body : new ArrayList<>(bodies.values())) {
            body.energy -= UPKEEP * body.params.M;
            if (body.energy <= 0) {
                if (out != null) out.println(line(body) + "BEING_DEAD");
                body.being.processEvent(this, new Event(EventKind.BEING_DEAD, null));
                cell(body.location).ids.remove(body.id);
                bodies.remove(body.id);
                byBeing.remove(body.being);
            }
        }
        for (Cell[] column : cells)
            for (Cell cell : column)
                cell.count = Math.min(cell.max, cell.count + cell.rate);
        turn++;
    }

    private String line(Body body) {
        return turn + "\t" + body.id + "\t" + body.owner + "\t" + body.location + "\t";
    }

    private static String param(Event action) {
        if (action.kind() == EventKind.ACTION_GIVE) return action.param() + " " + action.amount();
        if (action.kind() != EventKind.ACTION_BORN) return String.valueOf(action.param());
        BeingParams child = (BeingParams) action.param();
        return "M=" + child.M + " S=" + child.S;
    }

    private void apply(Body body, Event action) {
        Cell here = cell(body.location);
        switch (action.kind()) {
            case ACTION_MOVE_TO:
                Location to = (Location) action.param();
                if (distance(body.location, to) <= body.params.S) moveTo(body, createLocation(to.getX(), to.getY()));
                break;
            case ACTION_EAT:
                float eaten = Math.min((Float) action.param(), Math.min(here.count, body.room()));
                if (eaten <= 0) break;
                here.count -= eaten;
                body.energy += eaten;
                break;
            case ACTION_BORN:
                BeingParams params = (BeingParams) action.param();
                Being child;
                try {
                    child = body.being.getClass().getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                float handed = Math.min(body.energy / 2, params.M);
                body.energy -= handed;
                born(child, body.owner, body.location, params, handed);
                break;
            case ACTION_GIVE:
                Body friend = bodies.get((Integer) action.param());
                if (friend == null || !friend.location.equals(body.location)) break;
                float given = Math.max(0, Math.min(action.amount(), Math.min(body.energy, friend.room())));
                body.energy -= given;
                friend.energy += given;
                break;
            case ACTION_MOVE_ATTACK:
                Body chased = bodies.get((Integer) action.param());
                if (chased == null) break;
                moveTo(body, stepToward(body.being, chased.location));
                attack(body, chased);
                break;
            case ACTION_ATTACK:
                Body target = bodies.get((Integer) action.param());
                if (target != null) attack(body, target);
                break;
            default:
                break;
        }
    }

    private void attack(Body attacker, Body target) {
        if (!target.location.equals(attacker.location)) return;
        target.energy -= attacker.params.M / 2;
        target.being.processEvent(this, new Event(EventKind.BEING_ATTACKED, attacker.id));
    }

    private void moveTo(Body body, Location to) {
        if (body.location != null) cell(body.location).ids.remove(body.id);
        body.location = to;
        cell(to).ids.add(body.id);
    }

    private Cell cell(Location location) {
        return cells[location.getX()][location.getY()];
    }

    private Body body(Being being) {
        return byBeing.get(being);
    }

    private int wrapped(int delta, int length) {
        // The short way round: a delta from -length/2 to length/2.
        delta = Math.floorMod(delta, length);
        return delta > length / 2 ? delta - length : delta;
    }

    @Override
    public Integer getId(Being being) {
        return body(being).id;
    }

    @Override
    public Object getOwner(Being being, Integer id) {
        Body body = bodies.get(id);
        return body == null ? null : body.owner;
    }

    @Override
    public int getTurnsCount() {
        return turn;
    }

    @Override
    public Location getLocation(Being being) {
        return body(being).location;
    }

    @Override
    public float getEnergy(Being being) {
        return body(being).energy;
    }

    @Override
    public PointInfo getPointInfo(Being being) {
        return cell(body(being).location);
    }

    @Override
    public List<PointInfo> getNeighbourInfo(Being being) {
        Location at = body(being).location;
        List<PointInfo> list = new ArrayList<>(8);
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                if (dx != 0 || dy != 0) list.add(cell(createLocation(at.getX() + dx, at.getY() + dy)));
        return list;
    }

    @Override
    public Location stepToward(Being being, Location target) {
        Body body = body(being);
        int step = (int) body.params.S;
        int dx = wrapped(target.getX() - body.location.getX(), width);
        int dy = wrapped(target.getY() - body.location.getY(), height);
        return createLocation(body.location.getX() + Math.max(-step, Math.min(step, dx)),
                body.location.getY() + Math.max(-step, Math.min(step, dy)));
    }

    @Override
    public float distance(Location a, Location b) {
        return Math.max(Math.abs(wrapped(a.getX() - b.getX(), width)), Math.abs(wrapped(a.getY() - b.getY(), height)));
    }

    @Override
    public Location createLocation(int x, int y) {
        return new Location(Math.floorMod(x, width), Math.floorMod(y, height));
    }

    @Override
    public void log(Being being, String text) {
        System.out.println(turn + "\t" + getId(being) + "\t" + text);
    }

    private static class Body {
        final Integer id;
        final Being being;
        final Object owner;
        final BeingParams params;
        Location location;
        float energy;

        Body(Integer id, Being being, Object owner, BeingParams params) {
            this.id = id;
            this.being = being;
            this.owner = owner;
            this.params = params;
        }

        float room() {
            return params.M - energy;
        }
    }

    private class Cell implements PointInfo {
        final Location location;
        final List<Integer> ids = new ArrayList<>();
        float count;
        float max;
        float rate;

        Cell(Location location) {
            this.location = location;
        }

        @Override
        public Integer[] getEntities(Being who, Object filter) {
            return ids.toArray(new Integer[0]);
        }

        @Override
        public float getCount(Being who) {
            return count;
        }

        @Override
        public float getMaxCount(Being who) {
            return max;
        }

        @Override
        public float getGrowthRate(Being who) {
            return rate;
        }

        @Override
        public Location getLocation() {
            return location;
        }
    }

    /** A small being of the stand-in's own: it attacks a body of another owner on its point, else eats. */
    public static class Rival implements Being {
        @Override
        public void processEvent(BeingInterface bi, Event event) {
        }

        @Override
        public Event makeTurn(BeingInterface bi) {
            PointInfo here = bi.getPointInfo(this);
            Object mine = bi.getOwner(this, bi.getId(this));
            for (Integer id : here.getEntities(this, null))
                if (bi.getOwner(this, id) != mine) return new Event(EventKind.ACTION_ATTACK, id);
            return here.getCount(this) > 0 ? new Event(EventKind.ACTION_EAT, here.getCount(this)) : null;
        }

        @Override
        public BeingParams getParams() {
            return new BeingParams(20, 2);
        }

        @Override
        public String getOwnerName() {
            return "Rival";
        }

        @Override
        public String getName() {
            return "Rival";
        }

        @Override
        public void reinit(UserGameInfo info) {
        }
    }

    /** Runs a game: World beingClass [turns, default 100] [seed, default 1]. */
    public static void main(String[] args) throws ReflectiveOperationException {
        int turns = args.length > 1 ? Integer.parseInt(args[1]) : 100;
        Util.seed(args.length > 2 ? Long.parseLong(args[2]) : 1);
        World world = new World();
        world.out = System.out;
        List<Location> growing = new ArrayList<>();
        for (int x = 0; x < world.width; x++)
            for (int y = 0; y < world.height; y++) {
                if (Util.rnd(10) != 0) continue;
                float max = 1 + Util.rnd(60);
                float rate = Util.rnd(3) == 0 ? 0 : (1 + Util.rnd(5)) / 20f;
                world.putFood(x, y, max, max, rate);
                if (rate > 0) growing.add(new Location(x, y));
            }
        Being being = (Being) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        being.reinit(new UserGameInfo());
        world.add(being, Util.rnd(world.width), Util.rnd(world.height), being.getParams().M / 2);
        for (int i = 0; i < 5; i++) {
            Location at = growing.get(Util.rnd(growing.size()));
            world.add(new Rival(), at.getX(), at.getY(), 10);
        }
        for (int i = 0; i < turns; i++) world.playTurn();
        Map<String, Integer> living = new TreeMap<>();
        for (Body body : world.bodies.values()) living.merge(body.owner.toString(), 1, Integer::sum);
        living.forEach((owner, count) -> System.out.println(owner + ": " + count + " living"));
    }
}
