/*
 * A military target taken in two stages that every being executing it shares. The constructor
 * picks a rally point near the target, offset on each axis by 3 plus a random amount and wrapped
 * by WorldMap. FirstStage walks beings to the rally point and counts distinct arrivals. Once
 * arrivals reach twice the enemy count, the shared stage switches to AttackStage, which sends
 * every being at the camp.
 */
package com.lannevel.snoopies;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.Location;
import universum.util.Util;

class EnemyCamp extends MilitaryTarget {
    private Location ourCamp;
    /**
     * Cleared when a being reaching the camp sees no enemies; from then on isCorrect fails for
     * good.
     */
    private boolean correct = true;
    private Stage stage = new FirstStage();
    private List<BaseSnoopy> platoon = new LinkedList<>();
    private AtomicInteger onCamp = new AtomicInteger(0);

    public EnemyCamp(Location location, int turn, Integer[] enemies) {
        super(location, turn, enemies);
        ourCamp = new Location(WorldMap.normalX(location.getX() + 3 + Util.rnd(7)),
                WorldMap.normalY(location.getY() + 3 + Util.rnd(7)));
    }

    @Override
    public boolean isCorrect(int currentTurn, float time) {
        // Valid while fewer than 5 turns have passed since recording and the being can arrive
        // within 4 turns.
        return correct && currentTurn - turn < 5 && time <= 4;
    }

    @Override
    public Event execute(BaseSnoopy snoopy) {
        return stage.execute(snoopy);
    }

    private interface Stage {
        public Event execute(BaseSnoopy snoopy);
    }

    private class FirstStage implements Stage {
        @Override
        public Event execute(BaseSnoopy snoopy) {
            if (!snoopy.location.equals(ourCamp)) {
                return new Event(EventKind.ACTION_MOVE_TO,
                        snoopy.bi.stepToward(snoopy, ourCamp));
            } else {
                // Each being is counted once, on its first arrival. With 3 enemies, the sixth
                // arrival switches the stage for everyone.
                if (!platoon.contains(snoopy)) {
                    synchronized (platoon) {
                        platoon.add(snoopy);
                    }
                    if (onCamp.incrementAndGet() >= enemies.length * 2) {
                        stage = new AttackStage();
                    }
                }
            }
            return null;
        }
    }

    private class AttackStage implements Stage {
        @Override
        public Event execute(BaseSnoopy snoopy) {
            // On the camp itself the enemy list is refreshed from what this being sees. Beings
            // then attack a random listed enemy, or keep stepping toward the camp if none are
            // listed.
            if (snoopy.location.equals(location)) {
                enemies = snoopy.getEnemies();
                if (enemies.length == 0) correct = false;
            }
            if (enemies.length > 0) {
                return new Event(EventKind.ACTION_MOVE_ATTACK, enemies[Util.rnd(enemies.length)]);
            } else {
                return new Event(EventKind.ACTION_MOVE_TO,
                        snoopy.bi.stepToward(snoopy, location));
            }
        }
    }
}
