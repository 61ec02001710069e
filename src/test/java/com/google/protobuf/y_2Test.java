package com.google.protobuf;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class y_2Test {
    @Test
    public void hashesCheckAndDecodeAsTheLibraryDoes() {
        byte[] text = "Peñón ñandú".getBytes(StandardCharsets.UTF_8);
        assertEquals(Internal.hashCode(text), y_2.hashCode(text));
        assertEquals(1, y_2.hashCode(y_2.EMPTY_BYTE_ARRAY));
        assertEquals(ByteString.EMPTY, y_2.EMPTY_BYTE_STRING);
        assertEquals(Internal.hashBoolean(false), y_2.hashBoolean(false));
        assertEquals(Internal.hashLong(1L << 32 | 7), y_2.hashLong(1L << 32 | 7));
        assertTrue(y_2.isValidUtf8(text));
        assertFalse(y_2.isValidUtf8(new byte[]{(byte) 0xC3}));
        assertFalse(y_2.isValidUtf8(new byte[]{(byte) 0xC0, (byte) 0x80}));
        assertEquals("Peñón ñandú", y_2.toStringUtf8(text));
        assertEquals("\uFFFD", y_2.toStringUtf8(new byte[]{(byte) 0xC3}));
    }
}
