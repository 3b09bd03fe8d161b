package mivilor;

/**
 * A point of a region or an epicenter: x is the longitude, y the latitude.
 */
public class Point {
	public double x, y;

	/**
	 * The arguments come in the same order: longitude first, then latitude.
	 */
	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
