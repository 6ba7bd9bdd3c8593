/*
 * Base for reading FlatBuffers tables directly from a ByteBuffer: init locates a table and its
 * vtable, and fieldOffset finds a field's position, which subclasses add to tableOffset.
 */
package flatbuffer;

import util.ExpressionHistory;

import java.nio.ByteBuffer;

public class FlatTable {
    public FlatTable() {
        ExpressionHistory.ensureInstance();
    }

    protected final int fieldOffset(int vtableFieldOffset) {
        // A field offset at or beyond the vtable's byte length counts as absent and gives 0; for
        // example, a 6-byte vtable covers only field offset 4.
        return vtableFieldOffset < this.vtableLength ? this.buffer.getShort(this.vtableOffset + vtableFieldOffset) : 0;
    }

    protected final void init(int tableByteOffset, ByteBuffer buf) {
        int vtableSize;
        this.buffer = buf;
        if (buf != null) {
            this.tableOffset = tableByteOffset;
            // The table begins with a signed offset that is subtracted to reach its vtable, whose
            // first short is the vtable's length in bytes.
            this.vtableOffset = tableByteOffset - buf.getInt(tableByteOffset);
            vtableSize = this.buffer.getShort(this.vtableOffset);
        } else {
            // A null buffer leaves the length at zero, so every field reads as absent.
            vtableSize = 0;
            this.tableOffset = 0;
            this.vtableOffset = 0;
        }
        this.vtableLength = vtableSize;
    }

    protected ByteBuffer buffer;
    private int vtableOffset;
    private int vtableLength;
    protected int tableOffset;
}
