package game;

public class Entity {
  public byte    type;
  public String  name;
  public String  title;
  public String  description;
  public byte    rarity;
  public byte    skillKind;
  public byte    level;
  public String  parentKey;
  public byte    parentLevel;
  public byte    placement;
  public byte    castTime;
  public short   cooldown;
  public short   effectId;
  public byte    targetMode;
  public byte    cost;
  public short   manaBase;
  public short   manaPerLevel;
  public byte    points;

  public boolean visible;
  public short   iconId = 9;
  private byte[] flags   = { -1, -1, -1, -1 };

  // mana a cast takes at the points learned
  public final int manaCost() {
    // manaBase plus manaPerLevel for each point past the first: manaPerLevel 10, points 3,
    // manaBase 5 gives 25. points 0 gives a negative value.
    return this.manaPerLevel * (this.points - 1) + this.manaBase;
  }
}
