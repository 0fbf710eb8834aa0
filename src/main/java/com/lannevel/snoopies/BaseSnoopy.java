/*
 * Shared base for one team of game beings. Each event and turn first refreshes the being's
 * location, energy and energy-per-mass from the engine, and subclasses then choose actions. Static
 * fields hold team-wide state: the owner of the first born being (chief), which tells friends from
 * others; one shared WorldMap; and a registry of live beings by id, filled on birth and emptied on
 * death. A being holds at most one Nature at a time, and replacing it releases the old one.
 */
package com.lannevel.snoopies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import universum.bi.Being;
import universum.bi.BeingInterface;
import universum.bi.BeingParams;
import universum.bi.Event;
import universum.bi.Location;
import universum.bi.PointInfo;
import universum.bi.UserGameInfo;

public abstract class BaseSnoopy implements Being {
    protected BeingInterface bi;
    /**
     * Owner object of the first being born. It is set once and compared by reference in isOur and
     * isEnemy.
     */
    protected static Object chief;
    protected Integer id;
    /**
     * Built only once, together with chief, from the first born being's interface, and then shared
     * by every being.
     */
    protected static WorldMap map;
    protected static Object mapLock = new Object();
    protected Location location;
    protected Location prevLocation;
    protected float speed;
    protected float mass;
    protected float energy;
    /**
     * Energy divided by mass, recomputed in updateValues. For example, energy 24 and mass 30 give
     * 0.8.
     */
    protected float energyPart;
    /**
     * Live beings keyed by engine id, so a being can look up a friend's fields by the id it sees
     * at its point.
     */
    protected static Map<Integer, BaseSnoopy> snoopies = Collections.synchronizedMap(new HashMap<Integer, BaseSnoopy>());
    protected static UserGameInfo info;
    protected boolean debug = false;
    private Nature nature = null;

    /**
     * The previous nature is released first, so whatever it claimed (a guarded point, a locked
     * place) is freed; passing null just drops it.
     */
    protected void setNature(Nature nature) {
        if (this.nature != null) this.nature.release();
        this.nature = nature;
    }

    protected Nature getNature() {
        return nature;
    }

    public void reinit(UserGameInfo info) {
        this.info = info;
    }

    public abstract BeingParams getParams();

    public String getOwnerName() {
        return getClass().getSimpleName();
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public synchronized void processEvent(BeingInterface bi, Event event) {
        updateValues();
        switch (event.kind()) {
            case BEING_BORN:
                this.bi = bi;
                id = bi.getId(this);
                BeingParams params = (BeingParams) event.param();
                this.mass = params.M;
                this.speed = params.S;
                // Only the first birth of the run sets chief and creates the map; later births
                // reuse them.
                if (chief == null) {
                    chief = bi.getOwner(this, bi.getId(this));
                    this.bi = bi;
                    map = new WorldMap(bi);
                }
                snoopies.put(id, this);
                break;
            case BEING_DEAD:
                // On death the being leaves the registry and releases its nature, which returns a
                // guarded point or locked place to the others.
                snoopies.remove(id);
                if (nature != null) nature.release();
                log(location + "\t" + "dead:" + bi.getTurnsCount() + " energy " + energyPart + "(" + mass + ")");
                break;
            case BEING_ATTACKED:
                log("attacked");
                break;
        }
    }

    @Override
    public synchronized Event makeTurn(BeingInterface bi) {
        updateValues();
        return null;
    }

    /**
     * Skipped until birth has stored bi; mass has also been set at birth, so the division has its
     * divisor.
     */
    protected void updateValues() {
        if (bi != null) {
            location = bi.getLocation(this);
            energy = bi.getEnergy(this);
            energyPart = (energy / mass);
        }
    }

    public void log(String s) {
        // Silent unless debug is switched on, because it defaults to false.
        if (debug) bi.log(this, s);
    }

    /**
     * Ids at this being's own point that belong to our owner, skipping null slots and the being
     * itself.
     */
    public Integer[] getFriends() {
        Integer[] entities = bi.getPointInfo(this).getEntities(this, null);
        ArrayList<Integer> list = new ArrayList<Integer>(entities.length -1);
        for (int i = 0; i < entities.length; i++) {
            Integer id = entities[i];
            if (id == null) continue;
            if (id.equals(this.id)) continue;
            if (isOur(id)) {
                list.add(id);
            }
        }
        return list.toArray(new Integer[0]);
    }

    public boolean isOur(Integer id) {
        return id != null && bi.getOwner(this, id) == chief;
    }

    public boolean isEnemy(Integer id) {
        // An id counts as enemy when its owner is not chief and the owner's string form is not
        // "0.0"; a null id never does.
        return id != null && bi.getOwner(this, id) != chief && !bi.getOwner(this, id).toString().equals("0.0");
    }

    public Integer[] getEnemies() {
        return getEnemies(bi.getPointInfo(this));
    }

    /**
     * Filters the point's entities through isEnemy; the result may be empty but is never null.
     */
    public Integer[] getEnemies(PointInfo point) {
        Integer[] entities = point.getEntities(this, null);
        List<Integer> list = new ArrayList<Integer>(entities.length);
        for (int i = 0; i < entities.length; i++) {
            Integer id = entities[i];
            if (isEnemy(id)) list.add(id);
        }
        return list.toArray(new Integer[list.size()]);
    }

    @Override
    public String toString() {
        return " energy " + energyPart + "(" + mass + ")";
    }
}
