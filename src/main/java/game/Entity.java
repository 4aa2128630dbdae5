package game;

public class Entity {
  public byte    type;
  public String  name;
  public String  title;
  public String  description;
  public byte    rarity;
  public byte    quality;
  public byte    level;
  public String  iconPath;
  public byte    slot;
  public byte    weight;
  public byte    count;
  public short   minValue;
  public short   maxValue;
  public byte    durability;
  public byte    cost;
  public short   offsetX;
  public short   cellWidth;
  public byte    columns;

  public boolean visible;
  public short   spacing = 9;
  private byte[] flags   = { -1, -1, -1, -1 };

  // returns the absolute item index
  public final int computeIndex() {
    // Start of the last column plus offsetX: cellWidth 10, columns 3, offsetX 5 gives 25. columns
    // 0 gives a negative value.
    return this.cellWidth * (this.columns - 1) + this.offsetX;
  }
}
