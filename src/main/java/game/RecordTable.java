/*
 * Holds a fixed number of Entity records created up front by the constructor and refills them in
 * place from a DataInputStream. Each record's fields are read in a fixed order. The record count
 * comes from the constructor length, not from the stream.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 记录表
 */
public final class RecordTable {

    private byte version;

    /**
     * Its length is fixed at construction. readRecords overwrites each entry's fields and does not
     * reallocate the array.
     */
    public Entity[] records;

    // 定义构造函数
    public RecordTable(int length) {
        // 初始化记录数组
        records = new Entity[length];

        // 遍历记录数组
        for (int i = 0; i < length; ++i) {
            // 初始化记录
            records[i] = new Entity();
        }

        // 初始化版本号
        this.version = 0;
    }

    // 定义读取记录的方法
    public final void readRecords(DataInputStream stream) throws IOException {

        // 遍历记录数组
        int count = records.length;
        // The stream must hold exactly records.length records in this layout. If it runs short, a
        // read throws partway, leaving the earlier records already overwritten.
        for (int i = 0; i < count; ++i) {

            // 读取记录数据

            records[i].type = stream.readByte();
            records[i].name = stream.readUTF();
            records[i].title = stream.readUTF();
            records[i].description = stream.readUTF();
            records[i].rarity = stream.readByte();
            records[i].skillKind = stream.readByte();
            records[i].level = stream.readByte();
            records[i].parentKey = stream.readUTF();
            records[i].parentLevel = stream.readByte();
            records[i].placement = stream.readByte();
            records[i].castTime = stream.readByte();
            records[i].cooldown = stream.readShort();

            // For skillKind 2 the stored cooldown is still read, which keeps the stream aligned, but
            // it is replaced by attackInterval / 1000 cut to short. For example, 25400 gives 25.
            if (records[i].skillKind == 2) {
                records[i].cooldown = (short) (SkillBar.getInstance().attackInterval / 1000);
            }

            records[i].effectId = stream.readShort();
            records[i].targetMode = stream.readByte();
            records[i].cost = stream.readByte();

            // The last three shorts end each record. The read order must match the writer's order
            // field for field, or every later record shifts.
            records[i].manaBase = stream.readShort();
            records[i].manaPerLevel = stream.readShort();
            records[i].iconId = stream.readShort();
        }
    }

}
