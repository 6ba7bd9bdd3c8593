/*
 * Root table of a FlatBuffers buffer. fromBuffer switches to little-endian order, follows the root
 * offset at the buffer's position and initialises the table there. Field 6 is a vector of table
 * offsets, and field 4 is an int.
 */
package flatbuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class RootTable extends FlatTable {
    public static RootTable fromBuffer(ByteBuffer buf) {
        RootTable table = new RootTable();
        // This changes the byte order of the caller's buffer itself.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        table.init(buf.position() + buf.getInt(buf.position()), buf);
        return table;
    }

    public final void getElementInto(VectorTable target, int index) {
        int offset = fieldOffset(6);
        if (offset != 0) {
            int elementOffset = offset + this.tableOffset;
            // The vector has a 4-byte length followed by one 4-byte relative offset per element,
            // so element 2 sits 4 + 2 * 4 = 12 bytes past the vector's start.
            int dataOffset = elementOffset + buffer.getInt(elementOffset) + 4 + index * 4;
            target.init(dataOffset + buffer.getInt(dataOffset), this.buffer);
        }
    }

    public final int getItemCount() {
        int offset = fieldOffset(6);
        if (offset == 0) return 0;
        int fieldPos = offset + this.tableOffset;
        int vectorOffset = buffer.getInt(fieldPos) + fieldPos;
        return buffer.getInt(vectorOffset);
    }

    public final int getIntField4() {
        int offset = fieldOffset(4);
        return offset == 0 ? 0 : buffer.getInt(offset + this.tableOffset);
    }
}
