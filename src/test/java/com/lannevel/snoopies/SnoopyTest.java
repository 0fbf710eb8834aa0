/*
 * Tests the Snoopy bot against the engine's World class. Each test places bodies and food by hand,
 * then either calls makeTurn or processEvent directly or plays whole turns. It checks the chosen
 * Event, or the static state that every Snoopy shares: BaseSnoopy's chief, map and snoopies
 * roster, and Snoopy's private targets and isExplored. That state outlives a single test, so
 * newGame resets it before each one and reseeds Util so that random choices repeat.
 */
package com.lannevel.snoopies;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import universum.bi.BeingParams;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.Location;
import universum.engine.World;
import universum.util.Util;

/** Each test lays out a world as the engine would and asks the bot for its actions. */
public class SnoopyTest {
    /**
     * Replaced before each test, so no bodies, food or turn count carry over.
     */
    private World world;

    /** A parent of the given mass, of the same owner as every Snoopy. */
    public static class Sized extends Snoopy {
        /**
         * getParams reads this on every call, so set it before add; World.add reads the params
         * once, at birth.
         */
        static float mass;

        @Override
        public BeingParams getParams() {
            return new BeingParams(mass, 10);
        }

        @Override
        public String getOwnerName() {
            // World.add looks owners up by this name with computeIfAbsent, so a Sized gets the
            // very owner object the Snoopy bodies share.
            return "Snoopy";
        }
    }

    /** A fresh bot, as a new load of the class would be, in a new world. */
    @BeforeEach
    void newGame() throws Exception {
        // Static state is shared by all Snoopy instances and would leak from one test into the
        // next.
        BaseSnoopy.chief = null;
        BaseSnoopy.map = null;
        BaseSnoopy.snoopies.clear();
        ((List<?>) snoopyStatic("targets").get(null)).clear();
        snoopyStatic("isExplored").set(null, false);
        // Seeded before the world is built, so any random choice made by the bot repeats from run
        // to run.
        Util.seed(1);
        world = new World();
    }

    private static Field snoopyStatic(String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on Snoopy itself, not ones inherited from
        // BaseSnoopy.
        Field field = Snoopy.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private Snoopy add(Snoopy snoopy, int x, int y, float energy) {
        // World.add sends BEING_BORN before it returns, so the bot has already joined the roster
        // here.
        world.add(snoopy, x, y, energy);
        return snoopy;
    }

    private Snoopy snoopy(int x, int y, float energy) {
        return add(new Snoopy(), x, y, energy);
    }

    private static long count(String text, char c) {
        // Counts the marker characters in the map's text dumps.
        return text.chars().filter(ch -> ch == c).count();
    }

    @Test
    void joinsTheGameAndKnowsItsFriends() {
        Snoopy first = snoopy(10, 10, 15);
        // A plain Snoopy is born with mass 30 and speed 10.
        assertEquals(30, first.getParams().M);
        assertEquals(10, first.getParams().S);
        Object owner = BaseSnoopy.chief;
        WorldMap map = BaseSnoopy.map;
        assertSame(world.getOwner(first, first.id), owner);
        assertNotNull(map);

        Snoopy second = snoopy(10, 10, 15);
        assertSame(owner, BaseSnoopy.chief);
        assertSame(map, BaseSnoopy.map);
        // The Rival has its own owner, so it joins neither the roster nor the friend list.
        Integer rival = world.add(new World.Rival(), 10, 10, 10);
        assertEquals(Set.of(first.id, second.id), BaseSnoopy.snoopies.keySet());
        // getFriends leaves out the asking bot itself.
        assertArrayEquals(new Integer[] {second.id}, first.getFriends());
        assertTrue(first.isOur(second.id));
        assertFalse(first.isEnemy(second.id));
        assertArrayEquals(new Integer[] {rival}, first.getEnemies());
    }

    @Test
    void attacksTheRivalOnItsPointNeverAFriend() {
        Snoopy snoopy = snoopy(10, 10, 15);
        snoopy(10, 10, 15);
        // With only a friend on the point, no attack is chosen.
        assertNotEquals(EventKind.ACTION_ATTACK, snoopy.makeTurn(world).kind());

        Integer rival = world.add(new World.Rival(), 10, 10, 10);
        Event attack = snoopy.makeTurn(world);
        assertEquals(EventKind.ACTION_ATTACK, attack.kind());
        assertEquals(rival, attack.param());
    }

    @Test
    void huntsAFreshTargetWithinOneTurnUnlessGuarding() {
        Snoopy attacked = snoopy(10, 10, 15);
        // The rival has energy 1 and shares the attacked bot's point.
        Integer rival = world.add(new World.Rival(), 10, 10, 1);
        attacked.processEvent(world, new Event(EventKind.BEING_ATTACKED, rival));
        // The hunter is 10 points from the attack, exactly its speed of 10, so it can reach it in
        // one move.
        Snoopy hunter = snoopy(20, 10, 15);
        world.putFood(10, 20, 40, 40, 1);
        Snoopy guard = snoopy(10, 20, 15);
        // Ten rivals of mass 20 and energy 100 crowd this bot's point before it reports the same
        // rival.
        Snoopy crowded = snoopy(50, 50, 15);
        for (int i = 0; i < 10; i++) world.add(new World.Rival(), 50, 50, 100);
        crowded.processEvent(world, new Event(EventKind.BEING_ATTACKED, rival));
        // This bot is 8 points from the crowded one and does not chase.
        Snoopy far = snoopy(58, 50, 15);

        Event chase = hunter.makeTurn(world);
        assertEquals(EventKind.ACTION_MOVE_ATTACK, chase.kind());
        assertEquals(rival, chase.param());
        assertNotEquals(EventKind.ACTION_MOVE_ATTACK, guard.makeTurn(world).kind());
        assertNotEquals(EventKind.ACTION_MOVE_ATTACK, far.makeTurn(world).kind());

        // The chase is still chosen one turn after the report, but no longer two turns after.
        world.playTurn();
        assertEquals(EventKind.ACTION_MOVE_ATTACK, hunter.makeTurn(world).kind());
        world.playTurn();
        assertNotEquals(EventKind.ACTION_MOVE_ATTACK, hunter.makeTurn(world).kind());
    }

    @Test
    void reproducesSmallerEarlyAndLargerFromTurn90() throws Exception {
        Snoopy parent = snoopy(10, 10, 25);
        Sized.mass = 9;
        Snoopy light = add(new Sized(), 40, 40, 8);
        // With energy 25 of mass 30, the early child has M 24.
        Event born = parent.makeTurn(world);
        assertEquals(EventKind.ACTION_BORN, born.kind());
        assertEquals(24, ((BeingParams) born.param()).M, 1e-3);
        // A parent of mass 9 and energy 8 asks for a child of M 8.
        assertEquals(8, ((BeingParams) light.makeTurn(world).param()).M, 1e-3);
        world.playTurn();
        // Two parents and their two children: each child joins the roster when it gets BEING_BORN.
        assertEquals(4, BaseSnoopy.snoopies.size());

        // Resets the statics and the world mid-test; the turn count starts at 1, so the loop plays
        // 89 turns.
        newGame();
        while (world.getTurnsCount() < 90) world.playTurn();
        // From turn 90 the same parent, mass 30 and energy 25, asks for M 36, and the mass-90 one
        // asks for M 100.
        assertEquals(36, ((BeingParams) snoopy(10, 10, 25).makeTurn(world).param()).M, 1e-3);
        Sized.mass = 90;
        assertEquals(100, ((BeingParams) add(new Sized(), 40, 40, 80).makeTurn(world).param()).M, 1e-3);
    }

    @Test
    void parentGivesEnergyToItsChild() {
        Snoopy parent = snoopy(10, 10, 25);
        world.playTurn();
        // The child is the only roster id other than the parent's.
        Integer child = BaseSnoopy.snoopies.keySet().stream().filter(id -> !id.equals(parent.id)).findFirst().get();

        Event gift = parent.makeTurn(world);
        assertEquals(EventKind.ACTION_GIVE, gift.kind());
        assertEquals(child, gift.param());
        // 150 is more than the parent holds; World caps the gift at the parent's energy and the
        // child's room, and the parent acts first, before upkeep.
        assertEquals(150f, gift.amount());
        world.playTurn();
        // it gave all it had, so the upkeep ended it
        assertFalse(BaseSnoopy.snoopies.containsKey(parent.id));
    }

    /**
     * Each call moves 12 points right, so no bot lies on or beside another's food.
     */
    private int nextX = 10;

    private Event turnOnFood(float count, float rate, float energy) {
        // The count is also the maximum, so the point starts full.
        world.putFood(nextX, 10, count, count, rate);
        Snoopy snoopy = snoopy(nextX, 10, energy);
        nextX += 12;
        return snoopy.makeTurn(world);
    }

    private static void assertEats(float amount, Event event) {
        assertEquals(EventKind.ACTION_EAT, event.kind());
        assertEquals(amount, (Float) event.param(), 1e-3);
    }

    @Test
    void eatsByFoodAndHunger() {
        // Mass 30, energy 15: takes all 5 of a small pile but asks 30 of 45; 2 is skipped when
        // fairly full, yet taken at 6.3; 0.5 needs energy 4.5; a pile that never grows is asked in
        // full.
        assertEats(5, turnOnFood(5, 1, 15));
        assertEats(30, turnOnFood(45, 1, 15));
        assertNotEquals(EventKind.ACTION_EAT, turnOnFood(2, 1, 15).kind());
        assertEats(2, turnOnFood(2, 1, 6.3f));
        assertNotEquals(EventKind.ACTION_EAT, turnOnFood(0.5f, 1, 6.3f).kind());
        assertEats(0.5f, turnOnFood(0.5f, 1, 4.5f));
        assertEats(45, turnOnFood(45, 0, 15));
    }

    @Test
    void hungryStepsTowardTheNearestFoodItMayTake() {
        // These first bots only report the three points into the shared map.
        world.putFood(15, 10, 5, 20, 1);
        snoopy(15, 10, 15).makeTurn(world);
        // The point 5 away is marked Enemy, and the one 8 away holds only 0.05, so the nearest
        // point it may take is (30,10), 20 away.
        BaseSnoopy.map.getPoint(new Location(15, 10)).setState(PointState.Enemy);
        world.putFood(18, 10, 0.05f, 20, 1);
        snoopy(18, 10, 15).makeTurn(world);
        world.putFood(30, 10, 5, 20, 1);
        snoopy(30, 10, 15).makeTurn(world);

        Event step = snoopy(10, 10, 6).makeTurn(world);
        assertEquals(EventKind.ACTION_MOVE_TO, step.kind());
        // stepToward caps the move at speed 10 on each axis, so the step toward (30,10) lands on
        // (20,10).
        assertEquals(new Location(20, 10), step.param());
    }

    @Test
    void scoutsLockedPlacesAndExploresThemOnArrival() {
        snoopy(12, 12, 15);
        world.playTurn();
        // After one turn the sector dump holds one 'O' and no 'X'; the 'X' appears after the
        // second turn.
        assertEquals(1, count(BaseSnoopy.map.sectorsToString(), 'O'));
        assertEquals(0, count(BaseSnoopy.map.sectorsToString(), 'X'));
        world.playTurn();
        assertEquals(1, count(BaseSnoopy.map.sectorsToString(), 'O'));
        assertEquals(1, count(BaseSnoopy.map.sectorsToString(), 'X'));
    }

    @Test
    void guardsARichPointItSees() {
        // The rich point (11,11) and the poor point (9,9) are both next to the bot at (10,10).
        world.putFood(11, 11, 40, 40, 1);
        world.putFood(9, 9, 5, 10, 1);
        Snoopy guard = snoopy(10, 10, 15);
        world.playTurn();
        Location rich = new Location(11, 11);
        assertEquals(PointState.Guarded, BaseSnoopy.map.getPoint(rich).getState());
        assertEquals(rich, world.getLocation(guard));
        world.playTurn();
        assertTrue(world.getEnergy(guard) > 15);
        // The guarded point is left out of printMap, while the other food point is listed.
        assertTrue(BaseSnoopy.map.printMap().contains("(9,9)"));
        assertFalse(BaseSnoopy.map.printMap().contains("(11,11)"));
    }

    @Test
    void deathLeavesTheRosterAndReleasesItsClaims() {
        // Energy 0.5 is below the upkeep of 0.03 times 30, which is 0.9, so both bots die in the
        // first turn.
        snoopy(12, 12, 0.5f);
        world.putFood(51, 51, 40, 40, 1);
        snoopy(50, 50, 0.5f);
        world.playTurn();
        assertTrue(BaseSnoopy.snoopies.isEmpty());
        assertEquals(0, count(BaseSnoopy.map.sectorsToString(), 'O'));
        assertEquals(PointState.Unknown, BaseSnoopy.map.getPoint(new Location(51, 51)).getState());
    }

    @Test
    void mapKeepsOnlyFoodPointsAndUpdatesThemInPlace() {
        Snoopy snoopy = snoopy(5, 5, 15);
        // A second map, so the shared one is not touched.
        WorldMap map = new WorldMap(world);
        // The point starts with count, maximum and rate all 0 and is not kept.
        assertNull(map.updatePoint(world.getPointInfo(snoopy), 0));
        world.putFood(5, 5, 0, 0, 1);
        Point point = map.updatePoint(world.getPointInfo(snoopy), 0);
        assertNotNull(point);
        world.putFood(5, 5, 3, 10, 1);
        // The same Point object is returned and updated, not a new one.
        assertSame(point, map.updatePoint(world.getPointInfo(snoopy), 3));
        assertEquals(3, point.getCount());
        assertEquals(10, point.getMaxCount());
    }

    @Test
    void unknownPlacesAreHandedOnceAndCountedOnce() {
        WorldMap map = new WorldMap(world);
        Snoopy a = new Snoopy();
        Snoopy b = new Snoopy();
        // These bots are never added to the world; the map reads only their location field.
        a.location = b.location = new Location(12, 12);
        Place first = map.getUnknownPlace(a);
        Place second = map.getUnknownPlace(b);
        assertNotSame(first, second);
        assertEquals(PlaceState.Locked, second.state());
        second.explore(b);
        // Counts second, and the loop adds one for each place handed after first, so the final
        // null is never counted.
        int places = 1;
        for (Place p = first; p != null; p = map.getUnknownPlace(a), places++) {
            assertFalse(map.isExplored());
            p.explore(a);
            p.explore(a);
        }
        assertTrue(map.isExplored());
        // 7 by 7 sectors times 25 places each gives 1225.
        assertEquals(7 * 7 * 25, places);
    }

    @Test
    void sectorsCoverTheBottomRows() {
        WorldMap map = new WorldMap(world);
        // (99,99) falls in sector 6 on both axes, the last row and column.
        assertEquals(6, map.getSector(new Location(99, 99)).yIndex());
        assertEquals(6, map.getSector(new Location(99, 99)).xIndex());
    }

    @Test
    void targetHoldsForTwoTurnsAndOneTurnOfTravel() {
        MilitaryTarget target = new MilitaryTarget(new Location(1, 1), 5, new Integer[] {7});
        // Made on turn 5, it holds on turns 5 and 6 but not 7, and fails once the second argument
        // goes past 1.
        assertTrue(target.isCorrect(5, 1));
        assertTrue(target.isCorrect(6, 1));
        assertFalse(target.isCorrect(7, 1));
        assertFalse(target.isCorrect(5, 1.1f));
    }

    @Test
    void campGathersTwiceItsEnemiesBeforeTheAttack() {
        EnemyCamp camp = new EnemyCamp(new Location(10, 10), 5, new Integer[] {7});
        Snoopy first = snoopy(10, 10, 15);
        Snoopy second = snoopy(10, 10, 15);
        // Sets location directly, so execute sees it without playing a turn.
        first.location = new Location(10, 10);
        Event toRally = camp.execute(first);
        assertEquals(EventKind.ACTION_MOVE_TO, toRally.kind());
        first.location = second.location = (Location) toRally.param();
        // With one enemy, the camp waits, returning null, until two bots have called it from the
        // rally point; the next call attacks id 7.
        assertNull(camp.execute(first));
        assertNull(camp.execute(first));
        assertNull(camp.execute(second));
        Event attack = camp.execute(first);
        assertEquals(EventKind.ACTION_MOVE_ATTACK, attack.kind());
        assertEquals(7, attack.param());
    }
}
