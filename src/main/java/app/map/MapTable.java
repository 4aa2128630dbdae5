package app.map;

final class MapTable{

	public int blockId;

	public short[][] tiles;

	public byte[][] attributes;

	public byte[] pieces;

	private PalaceBoard owner;

	MapTable(PalaceBoard palaceBoard) {

		owner = palaceBoard;

		// One block's grids, blockHeight by blockWidth; pieces stays null until assigned.
		tiles = new short[PalaceBoard.blockHeight][PalaceBoard.blockWidth];

		attributes = new byte[PalaceBoard.blockHeight][PalaceBoard.blockWidth];

		pieces = null;

	}

}
