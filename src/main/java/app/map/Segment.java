package app.map;

/**
 * Plain linked node; parent chains segments, and cell, cost and estimate are kept as given.
 */
public final class Segment {

	public Segment parent;
	public int cell;
	public int cost;
	int estimate;
	/**
	 * Set once in the constructor to cost plus estimate; later changes to cost or estimate do not
	 * update it.
	 */
	int total;

	public Segment(int cell, int cost, int estimate) {
		this.cell = cell;
		this.cost = cost;
		this.estimate = estimate;
		total = cost + estimate;
	}
}
