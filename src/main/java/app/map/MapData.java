/*
 * Pairs a map name with its raw bytes, which PacketCodec passes to TileMap.loadMap.
 */
package app.map;

public final class MapData {

	public String name;
	public byte[] data;

	public MapData() {
	}
}
