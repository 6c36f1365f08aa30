/*
 * Mutable holder for one data file block: its type code, its index, its offset as a long and its
 * raw bytes, all set together by the single constructor and changeable afterwards through setters.
 */
package com.lorvidex.neurozoid.data;

public class DataFileBlock {
    public static final int BLOCK_RAW = 1;
    public static final int BLOCK_C_PLUS = 2;

    /**
     * The 0 initializer is always overwritten by the only constructor, which stores the given type
     * without checking it against BLOCK_RAW or BLOCK_C_PLUS.
     */
    private int blockType = 0;

    private long blockOffset;

    private int blockIndex;

    private byte[] blockData;

    public DataFileBlock(int blockType, int blockIndex, long blockOffset, byte[] blockData)
    {
        this.blockType = blockType;
        this.blockIndex = blockIndex;
        this.blockOffset = blockOffset;
        this.blockData = blockData;
    }

    public int getBlockType() {
        return blockType;
    }

    public void setBlockType(int blockType) {
        this.blockType = blockType;
    }

    public long getBlockOffset() {
        return blockOffset;
    }

    public void setBlockOffset(long blockOffset) {
        this.blockOffset = blockOffset;
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    public void setBlockIndex(int blockIndex) {
        this.blockIndex = blockIndex;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show up in this block.
     */
    public byte[] getBlockData() {
        return blockData;
    }

    public void setBlockData(byte[] blockData) {
        this.blockData = blockData;
    }
}
