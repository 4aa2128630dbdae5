package app.map;

/**
 * Plain linked node; next chains segments, and order, start and end are kept as given.
 */
public final class Segment {

	public Segment next;
	public int order;
	public int start;
	int end;
	/**
	 * Set once in the constructor to start plus end; later changes to start or end do not update
	 * it.
	 */
	int span;

	public Segment(int i, int j, int k) {
		order = i;
		start = j;
		end = k;
		span = start + end;
	}
}
