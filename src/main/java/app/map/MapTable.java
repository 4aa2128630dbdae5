package app.map;

final class MapTable{

	public int count;

	public short[][] positions;

	public byte[][] flags;

	public byte[] extras;

	private PalaceBoard owner;

	MapTable(PalaceBoard palaceBoard) {

		owner = palaceBoard;

		// Fixed 60 by 60 grids; extras stays null until assigned.
		positions = new short[60][60];

		flags = new byte[60][60];

		extras = null;

	}

}
