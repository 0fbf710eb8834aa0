/*
 * Concrete being whose turn runs through a fixed order of priorities. It records map data, attacks
 * enemies at its own point, follows a shared military target, reproduces when energy-per-mass
 * exceeds 0.8, gives energy to a friend early in the game, eats or looks for food, and otherwise
 * runs its Nature. ScoutNature walks to unexplored places, ChiefNature guards and eats at a rich
 * point, and MilitaryNature walks to a random spot. The static targets list and the isExplored
 * flag are shared by all beings; once no unknown place remains, the flag lowers the guard
 * threshold to 0.
 */
package com.lannevel.snoopies;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import universum.bi.BeingInterface;
import universum.bi.BeingParams;
import universum.bi.Constants;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.Location;
import universum.bi.PointInfo;
import universum.util.Util;

public class Snoopy extends BaseSnoopy {
    private static final float SPEED = 10;
    private static final float MASS = 8;
    /**
     * Beings heavier than this count as isToDie; once they have also reproduced, they act as
     * donors.
     */
    private static final float MASS_BORDER = 25;
    private static final float MASS_INIT = 30;
    private static float CHIEF_BORDER_INIT = 30;
    private static float CHIEF_BORDER_POST_EXPLORED = 0;
    /**
     * Enemy sightings shared by all beings; stale entries are pruned each time one is added.
     */
    private static List<MilitaryTarget> targets = Collections.synchronizedList(new LinkedList<MilitaryTarget>());
    /**
     * Set once this being has issued its first ACTION_BORN.
     */
    private boolean born = false;
    private static boolean isExplored = false;

    private boolean isChiefable(Point point) {
        // A point is worth guarding when its max count exceeds 30 before the map is explored, or 0
        // after. A point with max 25 qualifies only once isExplored is set.
        return point.getMaxCount() > (isExplored? CHIEF_BORDER_POST_EXPLORED : CHIEF_BORDER_INIT);
    }

    private boolean isToDie() {
        return mass > MASS_BORDER;
    }

    private boolean isDonor() {
        return isToDie() && born;
    }

    @Override
    public BeingParams getParams() {
        return new BeingParams(MASS_INIT, SPEED);
    }

    /**
     * Before turn 90 a child gets 80% of the parent's mass, floored at 8; afterwards it gets 120%,
     * capped at 100. A parent of mass 30 gives about 24 early and about 36 late; speed is
     * inherited unchanged.
     */
    private BeingParams nextGeneration() {
        BeingParams params;
        if (bi.getTurnsCount() < 90) {
            params = new BeingParams(Math.max(MASS, mass * 0.8f + 1e-6f), speed);
        } else {
            params = new BeingParams(Math.min(100f, mass * 1.2f - 1e-6f), speed);
        }
        return params;
    }

    @Override
    public synchronized void processEvent(BeingInterface bi, Event event) {
        super.processEvent(bi, event);
        switch (event.kind()) {
            // Being attacked turns the enemies at this point into a shared target, but only when
            // there are between 1 and 9 of them.
            case BEING_ATTACKED:
                map.getPoint(location);
                Integer[] enemies = getEnemies();
                if (enemies.length > 0 && enemies.length < 10) {
                    putTarget(new MilitaryTarget(location, bi.getTurnsCount(), enemies));
                }
                break;
        }
    }

    private void putTarget(MilitaryTarget target) {
        if (target == null)
            throw new NullPointerException("new military target is null");
        try {
            // Iterates over a snapshot, so removing expired entries does not disturb the loop;
            // expiry is tested with a travel time of 1. An exception is only logged, and the new
            // target is then not added.
            for (MilitaryTarget t : targets.toArray(new MilitaryTarget[targets.size()])) {
                if (!t.isCorrect(bi.getTurnsCount(), 1)) targets.remove(t);
            }
            targets.add(target);
        } catch (Exception e) {
            log("EXCEPTION " + e.toString());
        }
    }

    /**
     * Returns the first target still valid given its travel time, distance divided by speed. At
     * speed 10, distance 8 gives 0.8 and passes a plain target, while distance 15 gives 1.5 and
     * fails.
     */
    private MilitaryTarget getTarget() {
        try {
            for (MilitaryTarget t : targets.toArray(new MilitaryTarget[targets.size()])) {
                if (t.isCorrect(bi.getTurnsCount(),
                        bi.distance(this.location, t.getLocation()) / this.speed)) {
                    return t;
                }
            }
        } catch (Exception e) {
            log("EXCEPTION " + e.toString());
        }
        return null;
    }

    @Override
    public synchronized Event makeTurn(BeingInterface bi) {
        try {
            // Refreshes location, energy and energyPart before any decision.
            super.makeTurn(bi);

            //исследуем точку, на которой находимся
            explorePoints();

            // Enemies on the being's own point are recorded as a target and attacked in place with
            // ACTION_ATTACK.
            Integer[] enemies = getEnemies();
            if (enemies.length > 0) {
                putTarget(new MilitaryTarget(location, bi.getTurnsCount(), enemies));
                return new Event(EventKind.ACTION_ATTACK, enemies[Util.rnd(enemies.length)]);
            }

            // Guards skip shared targets. Other beings that act on a target first drop their
            // nature, which frees any point or place they held.
            if (!(getNature() instanceof ChiefNature)) {
                MilitaryTarget target = getTarget();
                if (target != null) {
                    Event e = target.execute(this);
                    if (e != null) {
                        setNature(null);
                        return e;
                    }
                }
            }


            //есть ли еда на данной точке? если да, жрем
            PointInfo pointInfo = bi.getPointInfo(this);
            float currCount = pointInfo.getCount(this);
            pointInfo.getMaxCount(this);
            float growthRate = pointInfo.getGrowthRate(this);

            // With mass 30, energy 25 gives about 0.83, so the being reproduces before it
            // considers giving or eating.
            if (energyPart > 0.8f) {
                born = true;
                return new Event(EventKind.ACTION_BORN, nextGeneration());
            }

            // Only in the first 50 turns: a donor gives 150 to the first friend at its point that
            // is not a donor and not yet ready to reproduce.
            if (isDonor() && bi.getTurnsCount() < 50) {
                BaseSnoopy acceptor = searchAcceptor();
                if (acceptor != null) {
                    return new Event(EventKind.ACTION_GIVE, acceptor.id, 150f);
                }
            }

            // On a growing point the being eats when more than 2 is present, or when it is hungry
            // and the amount is small. With mass 30 and energyPart 0.2, it eats once the count
            // exceeds 0.6; at about 0.15 or lower, anything above 0.03 will do. The portion is
            // capped at mass, while a point that does not grow is eaten whole.
            if (currCount > 0) {
                if (growthRate > 0) {
                    if (currCount > 2 || (energyPart <= 0.2175000086426735 && currCount > mass * 0.02)) {
                        return new Event(EventKind.ACTION_EAT, Math.min(mass, currCount));
                    } else if (energyPart <= 0.15300000607967376 && currCount > mass * 0.001) {
                        return new Event(EventKind.ACTION_EAT, Math.min(mass, currCount));
                    }
                } else {
                    return new Event(EventKind.ACTION_EAT, currCount);
                }
            } else if (energyPart <= 0.20250000804662704) {
                Point nearestPoint = map.getNearestFood(location, 0.002f * mass);
                if (nearestPoint != null) {
                    return new Event(EventKind.ACTION_MOVE_TO, bi.stepToward(this, nearestPoint.getLocation()));
                } else {
                    log("i can't find the food:(");
                }
            }

            // Reached only when no rule above produced an action.
            return executeNature();
        } catch (Exception e) {
            log("EXCEPTION " + e.toString());
        }
        return null;
    }

    /**
     * Without a nature, the being scouts the map's next unknown place. When none is left, it sets
     * isExplored for all beings and guards the nearest Unknown point. If neither exists, it stays
     * idle and returns null.
     */
    private Event executeNature() {
        Nature nature = getNature();
        if (nature == null) {
            Place unknownPlace = map.getUnknownPlace(this);
            if (unknownPlace != null) {
                nature = new ScoutNature(unknownPlace);
                setNature(nature);
            } else {
                isExplored = true;
                Point nearestPoint = map.getNearestPoint(location, PointState.Unknown);
                if (nearestPoint != null) {
                    nature = new ChiefNature(nearestPoint);
                    setNature(nature);
                }
            }
        }
        if (nature != null) return nature.execute();
        return null;
    }

    /**
     * Friends missing from the registry are skipped; the cast relies on every registered being
     * being a Snoopy.
     */
    private BaseSnoopy searchAcceptor() {
        Integer[] friends = getFriends();
        for (int i = 0; i < friends.length; i++) {
            Snoopy snoop;
            if ((snoop = (Snoopy) snoopies.get(friends[i])) == null) continue;
            if (!snoop.isDonor() && snoop.energyPart < 0.8f) {
                return snoop;
            }
        }
        return null;
    }

    /**
     * Runs only after the being has moved. It stores its own point and each neighbour in the map,
     * and turns neighbours with 1 to 9 enemies into targets. Any Unknown point above the guard
     * threshold becomes a new ChiefNature; a later match replaces an earlier one, and that release
     * returns the earlier point to Unknown.
     */
    public void explorePoints() {
        if (!location.equals(prevLocation)) {
            // Set here, not on each refresh, so an event between turns does not hide a move.
            prevLocation = location;
            //исследуем свою точку
            PointInfo pointInfo = bi.getPointInfo(this);
            float currCount = pointInfo.getCount(this);
            Point point = map.updatePoint(pointInfo, currCount);
            if (point != null) {
                if (point.getState() == PointState.Unknown && isChiefable(point)) {
                    setNature(new ChiefNature(point));
                }
            }
            List<PointInfo> infos = bi.getNeighbourInfo(this);
            for (PointInfo info : infos) {
                //исследуем соседние точки
                point = map.updatePoint(info, info.getCount(this));
                Integer[] enemies = getEnemies(info);
                if (enemies.length > 0 && enemies.length < 10) {
                    putTarget(new MilitaryTarget(info.getLocation(), bi.getTurnsCount(), enemies));
                }
                if (point != null) {
                    if (point.getState() == PointState.Unknown && isChiefable(point)) {
                        setNature(new ChiefNature(point));
                    }
                }
            }
        }
    }


    /**
     * Walks to a location picked at random over the whole map, then drops itself on arrival.
     */
    private class MilitaryNature implements Nature {
        private Location target;

        public MilitaryNature() {
            target = bi.createLocation(Util.rnd(Constants.getWidth()), Util.rnd(Constants.getHeight()));
        }

        @Override
        public void release() {
        }

        @Override
        public Event execute() {
            if (location.equals(target)) {
                setNature(null);
                return null;
            }
            return new Event(EventKind.ACTION_MOVE_TO,
                    bi.stepToward(Snoopy.this, target));
        }
    }

    /**
     * The constructor marks the point Guarded, so other beings, which check for Unknown, do not
     * claim it; release makes it Unknown again.
     */
    private class ChiefNature implements Nature {
        private Point point;

        public ChiefNature(Point point) {
            this.point = point;
            point.setState(PointState.Guarded);
        }

        @Override
        public void release() {
            if (point != null)
                point.setState(PointState.Unknown);
        }

        @Override
        public Event execute() {
            if (!location.equals(point.getLocation())) {
                return new Event(EventKind.ACTION_MOVE_TO,
                        bi.stepToward(Snoopy.this, point.getLocation()));
            } else if (bi.getPointInfo(Snoopy.this).getCount(Snoopy.this) > mass * 0.05f) {
                return new Event(EventKind.ACTION_EAT, mass);
            }
            return null;
        }
    }

    /**
     * Walks to a place, explores it on arrival and takes the map's next unknown place, until none
     * remain.
     */
    private class ScoutNature implements Nature {
        private Place place;

        public ScoutNature(Place place) {
            this.place = place;
        }

        @Override
        public void release() {
            if (place != null) {
                place.unlock();
            }
        }

        @Override
        public Event execute() {
            // A missing place drops the nature, and the method then falls through to return null.
            if (place == null) setNature(null);

            PointInfo pointInfo = bi.getPointInfo(Snoopy.this);
            float currCount = pointInfo.getCount(Snoopy.this);
            float growthRate = pointInfo.getGrowthRate(Snoopy.this);
            if (place != null) {
                // Arrival explores the place and fetches the next one; if there is none, the
                // nature is dropped and no action is returned.
                if (place.toLocation().equals(location)) {
                    place.explore(Snoopy.this);
                    place = map.getUnknownPlace(Snoopy.this);
                    if (place == null) {
                        setNature(null);
                    }
                }
                if (place != null) {
                    // On the way, the being eats anything above 0.01 on points that do not grow
                    // instead of moving.
                    if (currCount > 0.01f && growthRate == 0) {
                        return new Event(EventKind.ACTION_EAT, currCount);
                    } else {
                        return new Event(EventKind.ACTION_MOVE_TO, bi.stepToward(Snoopy.this, place.toLocation()));
                    }
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + (place != null ? place.toString() : "");
        }
    }

}
