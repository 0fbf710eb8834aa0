/*
 * Keeps the shared picture of the world for a group of snoopies: resource points found so far, and
 * a grid of sectors split into places that are handed out for exploration. updatePoint records or
 * refreshes points in a synchronized map keyed by location, and the nearest-point queries scan
 * that map linearly. getUnknownPlace picks an unexplored place, near the snoopy first, and locks
 * it to that snoopy. Calling explore on the place later marks it done, feeding the per-sector and
 * whole-map counters that isExplored reads. Coordinates wrap at the world edges through normal,
 * normalX and normalY.
 */
package com.lannevel.snoopies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import universum.bi.BeingInterface;
import universum.bi.Constants;
import universum.bi.Location;
import universum.bi.PointInfo;
import universum.util.Util;

public class WorldMap {
	private BeingInterface bi;
	private Sector[][] sectors;
	/**
	 * Only points with a positive maximum count or growth rate are stored; entries are updated in
	 * place and never removed in this class.
	 */
	private Map<Location, Point> points = Collections.synchronizedMap(new HashMap<Location, Point>());
	private int countSectors;
	/**
	 * Number of sectors whose places are all explored; PlaceImpl.explore adds one per sector, so
	 * reaching countSectors means the whole grid is done.
	 */
	private AtomicInteger exploredSectors = new AtomicInteger(0);
	private int lengthX;
	private int lengthY;
	
	public Point updatePoint(PointInfo pi, float count) {
		return updatePoint(pi, count, null);
	}
	
	/**
	 * Returns null without touching the map when the point has neither a maximum count nor growth.
	 * Otherwise it updates the stored point or creates one, overwriting the count each time but
	 * the state only when a non-null state is given.
	 */
	public Point updatePoint(PointInfo pi, float count, PointState state) {
		Point point = null;
		if (pi.getMaxCount(null) > 0 || pi.getGrowthRate(null) > 0) {
			point = points.get(pi.getLocation());
			if (point != null) {
				point.updatePoint(pi);
				if (state != null) point.setState(state);
				point.setCount(count);
			} else {
				point = new Point(pi);
				if (state != null) point.setState(state);
				point.setCount(count);
				points.put(point.getLocation(), point);
			}
		}
		
		return point;
	}
	
	public Point getNearestFood(Location location, float minCount) {
		float minDistance = Float.MAX_VALUE;
		Point nearest = null;
		try {
			// Iterating the values view does not hold the synchronized map's lock, so a concurrent
			// updatePoint can interrupt the scan.
			for (Point p : points.values()) {
				// A point qualifies only with a count strictly above minCount, and Enemy points
				// are skipped whatever their count; ties keep the first point met because the
				// distance test is strictly less.
				if (p.getCount() > minCount && p.getState() != PointState.Enemy) {
					float distance = bi.distance(location, p.getLocation());
					if (distance < minDistance) {
						minDistance = distance;
						nearest = p;
					}
				}
			}
		} catch (ConcurrentModificationException e) {
			// the map changed while iterating; keep the best found so far
		}
		return nearest;
	}
	
	/**
	 * Works like getNearestFood but matches the state exactly and ignores count; returns null when
	 * no point has that state.
	 */
	public Point getNearestPoint(Location location, PointState state) {
		float minDistance = Float.MAX_VALUE;
		Point nearest = null;
		try {
			for (Point p : points.values()) {
				if (p.getState() == state) {
					float distance = bi.distance(location, p.getLocation());
					if (distance < minDistance) {
						minDistance = distance;
						nearest = p;
					}
				}
			}
		} catch (ConcurrentModificationException e) {
			// the map changed while iterating; keep the best found so far
		}
		return nearest;
	}
	
	public Point getPoint(Location location) {
		return points.get(location);
	}
	
	public boolean isExplored() {
		return exploredSectors.get() >= countSectors;
	}
	
	public WorldMap(BeingInterface bi) {
		this.bi = bi;
		// The division is integer division, so it happens before the rounding. For example, a
		// width of 100 gives 100/15 = 6, and adding 1 makes 7 columns; rows likewise, so getSector
		// finds the sector of every cell.
		lengthX = Math.round(Constants.getWidth() / (Sector.SIZE * Place.SIZE)) + 1;
		lengthY = Math.round(Constants.getHeight() / (Sector.SIZE * Place.SIZE)) + 1;
		sectors = new Sector[lengthX][lengthY];
		
		for (int i = 0; i < lengthX; i++) {
			for (int j = 0; j < lengthY; j++) {
				sectors[i][j] = new SectorImpl(i, j);
			}
		}
		
		countSectors = lengthX * lengthY;
	}
	
	/**
	 * Synchronized, so the search and lock steps of concurrent callers do not interleave. It tries
	 * the snoopy's own sector, then a random unexplored sector of the 3 x 3 block around it, then
	 * a random unexplored sector of the whole grid. It returns null once the map is explored, or
	 * when the chosen sector has no Unknown place left, for instance when all its remaining places
	 * are locked.
	 */
	public synchronized Place getUnknownPlace(BaseSnoopy snoopy) {
		Sector sector;
		Place place = null;
		if (!isExplored()) {
			sector = getSector(snoopy.location);
			if (!sector.isExplored()) {
				place = sector.getUnknown(snoopy.location);
				if (place != null) {
					place.lock(snoopy);
					return place;
				}
			}

			// try to find sector among the sectors nearby
			List<Sector> neighborsList = new ArrayList<Sector>(countSectors);
			if (place == null) {
				// Starting one sector back and wrapping with normal lets the block cross grid
				// edges: with 7 columns and the snoopy in column 0, columns 6, 0 and 1 are
				// checked. On a grid under 3 sectors wide the same sector can be added twice,
				// raising its chance.
				int beginX = normal(sector.xIndex() - 1, lengthX);
				int beginY = normal(sector.yIndex() - 1, lengthY);
				// check the sectors 3 x 3 around
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < 3; j++) {
						int x = normal(beginX + i, lengthX);
						int y = normal(beginY + j, lengthY);
						Sector s = sectors[x][y];
						if (!s.isExplored()) neighborsList.add(s);
					}
				}
				
				if (neighborsList.size() > 0) {
					// A random pick rather than the first match means callers from the same area
					// need not all get the same neighbour.
					int rndNeighbor = Util.rnd(neighborsList.size());
					Sector neighbor = neighborsList.get(rndNeighbor);
					Place p = neighbor.getUnknown(snoopy.location);
					if (p != null) {
						p.lock(snoopy);
						return p;
					}
				}
				
				neighborsList.clear();
				for (int i = 0; i < lengthX; i++) {
					for (int j = 0; j < lengthY; j++) {
						Sector s = sectors[i][j];
						if (!s.isExplored()) neighborsList.add(s);
					}
				}
				int rndNeighbor = Util.rnd(neighborsList.size());
				Sector neighbor = neighborsList.get(rndNeighbor);
				Place p = neighbor.getUnknown(snoopy.location);
				if (p != null) {
					p.lock(snoopy);
					return p;
				}
			}
		}
		
		return null;
	}

	public Sector getSector(Location location) {
		// Integer division by the sector width in cells; the location must already lie inside the
		// world, since no wrapping is applied here.
		int x = location.getX() / (Sector.SIZE * Place.SIZE);
		int y = location.getY() / (Sector.SIZE * Place.SIZE);
		return sectors[x][y];
	}
	
	private static int normal(int c, int length) {
		// Wraps any c from -length upward into 0..length-1: normal(-1, 7) is 6 and normal(7, 7) is
		// 0, while values below -length would stay negative.
		return (c + length) % length; 
	}
	
	public static int normalX(int x) {
		return normal(x, Constants.getWidth());
	}

	public static int normalY(int y) {
		return normal(y, Constants.getHeight());
	}
	
	public Location createLocation(int x, int y) {
		// Both coordinates are wrapped first, so place centres computed past an edge land on real
		// cells.
		return bi.createLocation(normalX(x), normalY(y));
	}
	
	private class SectorImpl implements Sector {
		private int x;
		private int y;
		private byte sectorLengthX;
		private AtomicInteger explored = new AtomicInteger(0);
		/**
		 * Number of places in the sector; the sector counts as explored when explored reaches it.
		 */
		private int count;
		private Place[][] places = null;
		
		public SectorImpl(int x, int y) {
			this.x = x;
			this.y = y;
			this.sectorLengthX = (byte)(x == lengthX ? 7 : Sector.SIZE);
			this.places = new Place[sectorLengthX][Sector.SIZE];
			for (byte i = 0; i < sectorLengthX; i++)
				for (byte j = 0; j < Sector.SIZE; j++)
					places[i][j] = new PlaceImpl(i,  j);
			count = sectorLengthX * Sector.SIZE;
		}
		
		@Override
		public int xIndex() { return x; }

		@Override
		public int yIndex() { return y; }

		/**
		 * Returns an unknown place within reach, otherwise the closest unknown place.
		 */
		@Override
		public Place getUnknown(Location location) {
			// scan directions are chosen at random
			boolean xDirect = Util.rnd(10) < 5;
			boolean yDirect = Util.rnd(10) < 5;
			float minDistance = Integer.MAX_VALUE;
			Place closest = null;
			
			for (byte i = 0; i < sectorLengthX; i++) {
				// The random scan direction on each axis changes which of several in-reach places
				// is met, and so returned, first.
				byte x = (byte)(xDirect ? i : sectorLengthX - i - 1);
				for (byte j = 0; j < Sector.SIZE; j ++) {
					Place p = places[x][yDirect ? j : Sector.SIZE - j - 1];
					if (p.state() == PlaceState.Unknown) {
						float distance = bi.distance(location, p.toLocation());
						if (distance < minDistance) { closest = p; minDistance = distance; }
						// Returns at once on a place within distance 3; otherwise the scan
						// finishes and the closest Unknown place wins, or null if none is Unknown.
						if (distance <= 3) return p;
					}
				}
			}
			
			return closest;
		}
		
		public boolean isExplored() { return explored.get() == count; }
		
		@Override
		public PlaceState state() {
			// Summarises the places: Explored once the counter is full, else Unknown if any place
			// is unknown, Locked if only locked and explored places remain.
			if (explored.get() >= count) return PlaceState.Explored;
			boolean unknown = false;
			boolean locked = false;
			for (byte i = 0; i < Sector.SIZE; i++)
				for (byte j = 0; j < Sector.SIZE; j++) {
					// This break leaves only the inner loop; once both flags are set, each later
					// row stops at its first step.
					if (unknown && locked) break;
					Place p = places[i][j]; 
					switch (p.state()) {
					case Locked: locked = true; break;
					case Unknown: unknown = true; break;
					}
				}
			
			if (unknown) return PlaceState.Unknown;
			if (locked) return PlaceState.Locked;
			return PlaceState.Explored;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(1024);
			
			// One text row per y with places in x order: a space for Unknown, 'O' for Locked, 'X'
			// for Explored.
			for (int y = 0; y < Sector.SIZE; y++) {
				sb.append("|");
				for (int x = 0; x < this.sectorLengthX; x++)
					switch (places[x][y].state()) {
					case Unknown: sb.append(' '); break;
					case Locked: sb.append('O'); break;
					case Explored: sb.append('X'); break;
					}
				sb.append("|\r\n");
			}
			return "sector [" + x + "," + y + "]\r\n" + sb.toString();
		}
		
		private class PlaceImpl implements Place {
			private byte placeX;
			private byte placeY;
			private PlaceState state = PlaceState.Unknown;
			private BaseSnoopy locker = null;
			
			public PlaceImpl(byte placeX, byte placeY) {
				this.placeX = placeX;
				this.placeY = placeY;
			}

			@Override
			public int xIndex() { return placeX; }

			@Override
			public int yIndex() { return placeY;}

			@Override
			public boolean lock(BaseSnoopy snoopy) {
				// Only an Unknown place can be locked; a second attempt returns false and keeps
				// the first locker.
				if (state == PlaceState.Unknown) {
					state = PlaceState.Locked;
					locker = snoopy;
					return true;
				}
				return false;
			}

			@Override
			public void explore(BaseSnoopy snoopy) {
				switch (state) {
				case Locked: 
					if (locker != null) {
					}
				}
				// The sector counter is raised only the first time a place becomes Explored, and
				// incrementAndGet lets exactly one caller see it reach count, so each sector adds
				// to exploredSectors once.
				if (state != PlaceState.Explored && explored.incrementAndGet() == count) 
					exploredSectors.incrementAndGet();
				state = PlaceState.Explored;
			}

			@Override
			public PlaceState state()
			{ return state; }
			
			public void unlock() {
				// Returns a locked place to the pool that getUnknown searches; explored places
				// stay explored.
				if (state == PlaceState.Locked) state = PlaceState.Unknown;
			}
			
			public Location toLocation() {
				// each place covers 3 x 3 cells, a sector is 5 places wide
				int x = SectorImpl.this.x * (Sector.SIZE * Place.SIZE) + placeX * Place.SIZE + 1; 
				int y = SectorImpl.this.y * (Sector.SIZE * Place.SIZE) + placeY * Place.SIZE + 1;
				return createLocation(x, y);
			}
			
			@Override
			public String toString() {
				return "place [" + placeX + "," + placeY + "] location " + toLocation() + "\r\n";
			}
		}
	}
	
	public String sectorsToString() {
		StringBuilder sb = new StringBuilder(10240);
		for (int x = 0; x < lengthX; x++)
			for (int y = 0; y < lengthY; y++) {
				Sector s = sectors[x][y]; 
				// Only sectors still being explored are printed, column by column.
				if (!s.isExplored()) sb.append(s.toString());
			}
		return sb.toString();
	}
	
	public String printMap() {
		StringBuilder sb = new StringBuilder(1024);
		// Copying the values to an array first lets the loop run over a fixed snapshot instead of
		// the live map; only points in the Unknown state are listed.
		Point[] snapshot = points.values().toArray(new Point[0]);
		for (int i=0; i<snapshot.length; i++)
			if (snapshot[i].getState() == PointState.Unknown)
				sb.append(snapshot[i].toString() + "\r\n");
		
		return sb.toString();
	}
}
