/*
 * Reads only the padding rectangle out of a serialized nine-patch chunk and skips the divs and
 * colors. deserialize is the only entry point; it returns null when the first byte is zero.
 */
package com.obrolio.utils;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The padding read from a bitmap's nine-patch chunk (Bitmap.getNinePatchChunk), in the layout
 * Android serializes it: a flag byte, the x-div, y-div and color counts, two skipped offsets, then
 * the left, right, top and bottom padding, in native byte order.
 */
public class NinePatchChunk {

    public final Rect padding = new Rect();

    public static NinePatchChunk deserialize(byte[] data) {
        // Native order matches the order the platform used to write the chunk.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        if (buffer.get() == 0) {
            return null;
        }
        NinePatchChunk chunk = new NinePatchChunk();
        // Offset 12 is 1 flag byte plus 3 count bytes plus two 4-byte offsets. The four padding
        // ints end at byte 28, so a shorter array throws BufferUnderflowException.
        buffer.position(12);
        chunk.padding.left = buffer.getInt();
        chunk.padding.right = buffer.getInt();
        chunk.padding.top = buffer.getInt();
        chunk.padding.bottom = buffer.getInt();
        return chunk;
    }
}
