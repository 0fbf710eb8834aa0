/*
 * A location where enemies were seen, with the turn of sighting and their ids. Executing it orders
 * a move-attack on one listed enemy, chosen at random.
 */
package com.lannevel.snoopies;

import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.Location;
import universum.util.Util;

class MilitaryTarget {
    protected Location location;
    protected int turn;
    protected Integer[] enemies;

    public MilitaryTarget(Location location, int turn, Integer[] enemies) {
        this.location = location;
        this.turn = turn;
        this.enemies = enemies;
    }

    public Integer[] getEnemies() {
        return enemies;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Valid only on the turn of sighting or the next, and only if reachable within one turn of
     * travel. A target recorded on turn 10 expires on turn 12.
     */
    public boolean isCorrect(int currentTurn, float time) {
        return currentTurn - turn < 2 && time <= 1;
    }

    public Event execute(BaseSnoopy snoopy) {
        // Snoopy creates these targets only with a non-empty enemy list, so the random index has a
        // range.
        return new Event(EventKind.ACTION_MOVE_ATTACK, enemies[Util.rnd(enemies.length)]);
    }
}
