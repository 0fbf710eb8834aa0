/*
 * States of a Place: not visited, claimed by a scout, or explored.
 */
package com.lannevel.snoopies;

enum PlaceState {Unknown, Locked, Explored}
