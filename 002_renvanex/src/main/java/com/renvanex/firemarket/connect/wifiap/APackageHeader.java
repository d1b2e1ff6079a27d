/*
 * Defines the fixed 9-byte header that goes before every packet on the access-point link: a 3-byte
 * check string, a 2-byte command and a 4-byte body length, so HEAD_LENGTH is 3 + 2 + 4. One
 * constructor builds a header for sending from a command and a body length. The other parses a
 * header from received bytes. getHead writes the fields back out in that wire order.
 */
package com.renvanex.firemarket.connect.wifiap;

import com.renvanex.firemarket.util.MsgUtils;

import java.io.UnsupportedEncodingException;

public class APackageHeader {
    /**
     * Every valid header starts with this check string; receivers compare the parsed string with
     * it and drop any header that does not match.
     */
    public static final String VERIFY = "YYB";
    /** 封包头部操作码长度 */
    public static final int COMMAND_BYTE_LENGTH = 2;
    /** 封包头部内容长度 */
    public static final int LENGTH_BYTE_LENGTH = 4;
    /** 封包头部校验码长度 */
    public static final int VERIFY_LENGTH = 3;
    /** 封包头部长度 */
    public static final int HEAD_LENGTH = 9;
    /** 封包校验码 */
    private String mPacketVerify;
    /** 封包内容长度 */
    private int mPacketLength = 0;
    /** 封包操作码 */
    private int mPacketCommand = 0;

    /**
     * The short command widens to int, and the check string is always VERIFY, so headers built
     * here pass the receiver's check.
     */
    public APackageHeader(short cmd, int length) {
        mPacketLength = length;
        mPacketCommand = cmd;
        mPacketVerify = VERIFY;
    }

    public APackageHeader(byte[] headByte) {
        // Null input, or input of any length other than 9, leaves the defaults: command 0, length
        // 0 and a null check string.
        if (headByte != null && headByte.length == HEAD_LENGTH) {
            mPacketVerify = MsgUtils.getStringFromPack(headByte, VERIFY_LENGTH, 0);
            // The command sits right after the 3 check bytes at offset 3, and the length follows
            // it at offset 3 + 2 = 5.
            mPacketCommand = MsgUtils.getShortFromPack(headByte, VERIFY_LENGTH);
            mPacketLength = MsgUtils.getIntFromPack(headByte, VERIFY_LENGTH + COMMAND_BYTE_LENGTH);
        }
    }

    /**
     * Fills a buffer of exactly HEAD_LENGTH bytes with the check string, then the command, then
     * the length, packed back to back. The offsets follow the encoded sizes, which with VERIFY are
     * 0, 3 and 5.
     */
    public byte[] getHead() {
        byte[] head = new byte[HEAD_LENGTH];
        try {
            byte[] packetVerifyByte = mPacketVerify.getBytes("UTF-8");
            byte[] packetLengthByte = MsgUtils.intToBytes(mPacketLength,LENGTH_BYTE_LENGTH);
            byte[] packetCommandByte = MsgUtils.intToBytes(mPacketCommand,COMMAND_BYTE_LENGTH);
            System.arraycopy(packetVerifyByte, 0, head, 0, packetVerifyByte.length);
            System.arraycopy(packetCommandByte, 0, head, packetVerifyByte.length, packetCommandByte.length);
            System.arraycopy(packetLengthByte, 0, head, packetVerifyByte.length + packetCommandByte.length,
                    packetLengthByte.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return head;
    }

    /**
     * 获得封包头部校验码
     */
    public String getPacketVerify() {
        return mPacketVerify;
    }

    /**
     * 获得封包头部内容操作码
     */
    public int getPacketCommand() {
        return mPacketCommand;
    }

    /**
     * 设置操作码
     */
    public void setPacketCommand(int packetCommand) {
        this.mPacketCommand = packetCommand;
    }

    /**
     * 获得封包头部内容长度
     */
    public int getPacketLength() {
        return mPacketLength;
    }

    /**
     * 设置封包内容长度
     */
    public void setPacketLength(int packetLength) {
        this.mPacketLength = packetLength;
    }

    /**
     * 设置封包校验码
     */
    public void setPacketVerify(String packetVerify) {
        this.mPacketVerify = packetVerify;
    }

}
