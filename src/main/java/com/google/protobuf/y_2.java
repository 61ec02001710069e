package com.google.protobuf;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.RandomAccess;

/**
 * Helper methods for implementing protos
 */
public abstract class y_2 {
  /**
   * Charsets are created once here so callers can share them instead of looking them up by name
   * each time.
   */
  static final Charset US_ASCII = Charset.forName("US-ASCII");
  static final Charset UTF_8 = Charset.forName("UTF-8");
  static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

  /**
   * This is one shared zero-length array, so no caller can change its contents.
   */
  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

  /**
   * The buffer wraps the shared empty array and has no bytes to read.
   */
  public static final ByteBuffer EMPTY_BYTE_BUFFER = ByteBuffer.wrap(EMPTY_BYTE_ARRAY);

  public static final ByteString EMPTY_BYTE_STRING = ByteString.copyFrom(EMPTY_BYTE_ARRAY);

  static Object checkNotNull(final Object value) {
    // The result is unused: getClass() is called only so that a null value throws
    // NullPointerException.
    value.getClass();
    return value;
  }

  static Object checkNotNull(Object value, String message) {
    if (value == null) {
      throw new NullPointerException(message);
    }
    return value;
  }

  public static int hashBoolean(final boolean value) {
    // These are the same values Boolean.hashCode returns for true and false.
    return value ? 1231 : 1237;
  }

  /**
   * Helper method for implementing {@link Object#hashCode()} for byte arrays.
   *
   * @param bytes The byte array.
   * @return A hash code for the byte array.
   */
  public static int hashCode(final byte[] bytes) {
    return hashCode(bytes, 0, bytes.length);
  }

  /**
   * Helper method for implementing {@link Object#hashCode()} for byte arrays.
   * 
   * Ignores zero if the hash is zero (the identity for multiplication) so that for example the
   * empty array hash code is 1.
   *
   * @param bytes The byte array.
   * @return A hash code for the byte array.
   */
  static int hashCode(final byte[] bytes, int offset, int length) {
    // The starting hash is the length. For {1}, h = 1*31 + 1 = 32; for an empty range, h stays 0
    // and becomes 1 below.
    int h = partialHash(length, bytes, offset, length);
    if (h == 0) {
      h = 1;
    }
    return h;
  }

  /**
   * Helper method for implementing {@link Object#hashCode()} for longs.
   *
   * @param value The long field.
   * @return A hash code for the long field.
   */
  public static int hashLong(final long value) {
    // Folds the high 32 bits into the low ones, as Long.hashCode does. For 1L << 32, this gives 1.
    return (int) (value ^ (value >>> 32));
  }

  public static boolean isValidUtf8(final byte[] input) {
    return Utf8.isValidUtf8(input);
  }

  /**
   * The caller supplies the seed h. The range offset..offset+length must lie inside bytes, or
   * ArrayIndexOutOfBoundsException is thrown.
   */
  static int partialHash(int h, byte[] bytes, int offset, int length) {
    for (int i = offset; i < offset + length; i++) {
      // Bytes are signed, so 0x80..0xFF add negative values. Overflow wraps silently.
      h = h * 31 + bytes[i];
    }
    return h;
  }
  
  /** Helper function to convert bytes to a string. */
  public static String toStringUtf8(final byte[] bytes) {
    // Always decodes as UTF-8, never the platform default. Malformed sequences become replacement
    // characters rather than throwing.
    return new String(bytes, UTF_8);
  }

  public interface IntList extends ProtobufList<Integer> {
    void addInt(int element);

    int getInt(int index);

    IntList mutableCopyWithCapacity(int capacity);
  }

  public interface ProtobufList<E>
      extends List<E>, RandomAccess {
    ProtobufList<E> mutableCopyWithCapacity(int capacity);

    void makeImmutable();

    boolean isModifiable();
  }

  public interface EnumVerifier {
    boolean isInRange(int input);
  }

  public interface EnumLiteMap {}

  public interface EnumLite {
    int getNumber();
  }
}
