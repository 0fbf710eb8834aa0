/*
 * Wraps the engine's latest PointInfo for one food point, plus two values kept locally: a guard
 * state and a stored count. Max count, growth rate and location are read from the wrapped info.
 * updatePoint swaps in newer info but ignores null, so the last known info stays. The stored count
 * is separate from getCount(who), which asks the engine directly.
 */
package com.lannevel.snoopies;

import universum.bi.Being;
import universum.bi.Location;
import universum.bi.PointInfo;

class Point {
    private PointInfo point;
    private PointState state = PointState.Unknown;
    private float count;

    public Point(PointInfo point) {
        this.point = point;
    }

    public float getMaxCount() {
        return point.getMaxCount(null);
    }

    public float getCount(Being who) {
        return point.getCount(who);
    }

    public float getGrowthRate() {
        return point.getGrowthRate(null);
    }

    public PointState getState() {
        return state;
    }

    public void setState(PointState state) {
        this.state = state;
    }

    public void updatePoint(PointInfo point) {
        if (point != null) {
            this.point = point;
        }
    }

    public Location getLocation() {
        return point.getLocation();
    }

    public float getCount() {
        return count;
    }

    public void setCount(float count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return "point " + point.getLocation() + ", count is " + getCount() + "(" + getMaxCount() + "), growthRate is " + getGrowthRate() + ", state is " + getState();
    }
}
