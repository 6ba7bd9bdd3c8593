/*
 * FlatBuffers table read through FlatTable and filled in place by RootTable.getElementInto. Field
 * 16 is an int vector, fields 8, 12 and 14 are shorts, field 4 is an int and field 6 is a byte
 * read as a flag. Absent fields read as zero or false.
 */
package flatbuffer;

import java.nio.ByteBuffer;

public final class VectorTable extends FlatTable {
    public final int getElement(int index) {
        int offset = fieldOffset(16);
        if (offset != 0) {
            int elementOffset = offset + this.tableOffset;
            // The layout matches RootTable's vector, so index 3 sits 4 + 3 * 4 = 16 bytes in; here
            // the element is the int value itself rather than an offset.
            return buffer.getInt(elementOffset + buffer.getInt(elementOffset) + 4 + index * 4);
        }
        return 0;
    }

    public final int getVectorLength() {
        int offset = fieldOffset(16);
        // Follows the field's relative offset to the vector and returns the 4-byte length stored
        // at its start.
        return (offset == 0) ? 0 : buffer.getInt(buffer.getInt(offset + this.tableOffset) + offset + this.tableOffset);
    }

    public final short getShortField14() {
        int offset = fieldOffset(14);
        return offset == 0 ? (short) 0 : buffer.getShort(offset + this.tableOffset);
    }

    public final boolean isFlagSet() {
        int offset = fieldOffset(6);
        return (offset != 0 && this.buffer.get(offset + this.tableOffset) != 0);
    }

    public final int getIntField4() {
        int offset = fieldOffset(4);
        return offset == 0 ? 0 : buffer.getInt(offset + this.tableOffset);
    }

    public final short getShortField8() {
        int offset = fieldOffset(8);
        return offset == 0 ? (short) 0 : buffer.getShort(offset + this.tableOffset);
    }

    public final short getShortField12() {
        int offset = fieldOffset(12);
        return offset == 0 ? (short) 0 : buffer.getShort(offset + this.tableOffset);
    }
}
