/*
 * Block of SIZE cells that a being can lock, explore and unlock, with a state.
 */
package com.lannevel.snoopies;

import universum.bi.Location;

interface Place {
    int SIZE = 3;
    int xIndex();
    int yIndex();
    PlaceState state();
    boolean lock(BaseSnoopy snoopy);
    void explore(BaseSnoopy snoopy);
    void unlock();
    Location toLocation();
}
