/*
 * Food point states: free, guarded by one of our beings, or marked as enemy.
 */
package com.lannevel.snoopies;

enum PointState {Unknown, Guarded, Enemy}
