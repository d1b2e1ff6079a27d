/*
 * Builds and parses the 8-byte frame header that LocalSocketThread uses. The header holds the
 * 2-byte verify text "FH", then a 2-byte command at offset 2 and a 4-byte body length at offset 4.
 * The byte-array constructor reads a received header, getHead writes one to send, and a body of
 * getPacketLength bytes follows it.
 */
package com.renvanex.firemarket.connect.wifi;

import com.renvanex.firemarket.util.MsgUtils;

import java.io.UnsupportedEncodingException;

public class PackageHead {
    public static final int COMMAND_BYTE_LENGTH = 2; // 命令字长度
    public static final String VERIFY = "FH";
    public static final int LENGTH_BYTE_LENGTH = 4;  // 包体大小长度
    public static final int HEAD_LENGTH = 8;
    private int mPacketLength;
    private int mPacketCommand;
    private String mPacketVerify;

    /**
     * Defaults to the handshake command, whose ordinal 1 equals its code 1, with an empty body;
     * senders set the length after encoding the body.
     */
    public PackageHead() {
        mPacketLength = 0;
        mPacketCommand = Command.CmdHandShake.ordinal();
        mPacketVerify = VERIFY;
    }
    
    public PackageHead(byte[] b) {
        // A null or wrongly sized array leaves verify null and command and length 0, so the
        // caller's "FH" check rejects it.
        if ((b != null) && (b.length == HEAD_LENGTH)) {
            mPacketVerify = MsgUtils.getStringFromPack(b, COMMAND_BYTE_LENGTH, 0); // 数据包头部标记
            mPacketCommand = MsgUtils.getShortFromPack(b, COMMAND_BYTE_LENGTH); // 命令字
            // LENGTH_BYTE_LENGTH serves here as offset 4, the verify width plus the command width.
            mPacketLength = MsgUtils.getIntFromPack(b, LENGTH_BYTE_LENGTH); // 包内容长度
        }
    }
        
    public byte[] getHead() {
        byte head[] = new byte[HEAD_LENGTH];
        try
        {
            // Offsets come from the encoded lengths, so the layout holds only while the verify
            // text is 2 bytes; more than 8 bytes in total makes arraycopy throw.
            byte[] packetVerifyByte = mPacketVerify.getBytes("UTF-8");
            byte[] packetLengthByte = MsgUtils.intToBytes(mPacketLength, LENGTH_BYTE_LENGTH);
            byte[] packetCommandByte = MsgUtils.intToBytes(mPacketCommand, COMMAND_BYTE_LENGTH);
            System.arraycopy(packetVerifyByte, 0, head, 
                    0, packetVerifyByte.length);
            System.arraycopy(packetCommandByte, 0, head, 
                    packetVerifyByte.length, packetCommandByte.length);
            System.arraycopy(packetLengthByte, 0, head,
                    packetVerifyByte.length+packetCommandByte.length, packetLengthByte.length);
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return head;
    }
    
    public String getPacketVerify() {
        return mPacketVerify;
    }

    public int getPacketCommand() {
        return mPacketCommand;
    }
    
    public void setPacketCommand(int command) {
        mPacketCommand = command;
    }

    public int getPacketLength() {
        return mPacketLength;
    }
    
    public void setPacketLength(int contentLength) {
        mPacketLength = contentLength;
    }
    
    public void setPacketVerify(String aVerify) {
        mPacketVerify = aVerify;
    }
}
