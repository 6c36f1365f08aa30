/*
 * Mutable model of one ECG packet: a raw flag byte, packet number, RR interval and absolute RR
 * value, an event marker and a 25-sample ECG array. Two sets of bit constants sit side by side:
 * PACKET_FLAG_* masks read bits of the raw flag byte, while FLAG_* are separate power-of-two codes
 * that can be combined into another flag set.
 */
package com.lorvidex.neurozoid.data;

public class EcgPacket {
    public EcgPacket() {
    }

    /**
     * Here we get combined flag with battery status
     */
    public static final int PACKET_FLAG_RR = 0b00000001;
    /**
     * Masks over the raw byte: bit 0 is RR, bit 3 ECG weak, bit 5 RR error, and the top two bits
     * the battery level; e.g. for 0b10100001, (flag & PACKET_FLAG_BATTERY_LEVEL) >> 6 gives 2, and
     * the RR and RR error bits are both set.
     */
    public static final int PACKET_FLAG_ECG_WEAK = 0b00001000;
    public static final int PACKET_FLAG_RR_ERROR = 0b00100000;
    public static final int PACKET_FLAG_BATTERY_LEVEL = 0b11000000;

    // Packet data flags
    public static final int FLAG_RR = 1;
    /**
     * Together with FLAG_RR these are distinct single bits from 1 to 32, so they can be OR-ed;
     * e.g. RR plus ECG weak gives 5.
     */
    public static final int FLAG_PACKET_MISSING = 2;
    public static final int FLAG_ECG_WEAK = 4;
    public static final int FLAG_RR_ERROR = 8;
    public static final int FLAG_NO_ECG = 16;
    public static final int FLAG_EVENT = 32;
    public static final int PACKET_ECG_SAMPLES_COUNT = 25;
    /**
     * Java bytes are signed, so a set top bit makes this negative; mask it before comparing rather
     * than testing the sign.
     */
    private byte flag;
    private int rrInterval;
    private int packetNumber;
    private boolean isEvent = false;
    private int rrAbsolute;

    public boolean isEvent() {
        return isEvent;
    }

    public void setEvent(boolean event) {
        isEvent = event;
    }
    /**
     * Starts as a fresh 25-element array of zeros; setEcgData replaces the reference without a
     * length check, so after a set the array may hold a different count.
     */
    private int[] ecgData = new int[PACKET_ECG_SAMPLES_COUNT];

    public int[] getEcgData() {
        return ecgData;
    }

    public void setEcgData(int[] ecgData) {
        this.ecgData = ecgData;
    }

    public int getRrAbsolute() {
        return rrAbsolute;
    }

    public void setRrAbsolute(int rrAbsolute) {
        this.rrAbsolute = rrAbsolute;
    }

    public int getRrInterval() {
        return rrInterval;
    }

    public void setRrInterval(int rrInterval) {
        this.rrInterval = rrInterval;
    }

    public byte getFlag() {
        return flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public int getPacketNumber() {
        return packetNumber;
    }

    public void setPacketNumber(int packetNumber) {
        this.packetNumber = packetNumber;
    }


}
