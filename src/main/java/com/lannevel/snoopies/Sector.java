/*
 * Block of SIZE places that reports its state and an unknown Place near a given center.
 */
package com.lannevel.snoopies;

import universum.bi.Location;

interface Sector {
    int SIZE = 5;
    int xIndex();
    int yIndex();
    PlaceState state();
    Place getUnknown(Location center);

    boolean isExplored();
}
