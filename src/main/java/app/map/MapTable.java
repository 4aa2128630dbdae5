package app.map;

final class MapTable{

	public int count;

	public short[][] positions;

	public byte[][] flags;

	public byte[] extras;

	private PalaceBoard owner;

	MapTable(PalaceBoard palaceBoard) {

		owner = palaceBoard;

		// One block's grids, blockHeight by blockWidth; extras stays null until assigned.
		positions = new short[PalaceBoard.blockHeight][PalaceBoard.blockWidth];

		flags = new byte[PalaceBoard.blockHeight][PalaceBoard.blockWidth];

		extras = null;

	}

}
