/**
 * Groups four fixed-size, zero-filled arrays as public fields: bytes, a byte grid, shorts and more
 * bytes.
 */
final class StateBuffers {

    public byte[] slots = new byte[]{0, 0, 0};
    public byte[][] grid = new byte[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    public short[] counts = new short[]{0, 0, 0, 0, 0, 0, 0, 0};
    public byte[] cells = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
}
