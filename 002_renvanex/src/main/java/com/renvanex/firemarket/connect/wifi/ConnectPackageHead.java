package com.renvanex.firemarket.connect.wifi;

import com.renvanex.firemarket.util.MsgUtils;

import java.io.UnsupportedEncodingException;

public class ConnectPackageHead {
    public static final int BOUNDARY_BYTE_LENGTH = 16; // 边界标记长度 
    public static final int INFO_BYTE_LENGTH = 48; // 源/目标长度
    public static final int LENGTH_BYTE_LENGTH = 4;  // body数据包大小
    public static final int HEAD_LENGTH = 120; // 数据包头部总长度
    public static final String BOUNDARY = "--------YYBEI--\u0000";
    private String mSource;// 源
    private String mPurpose;// 目标 
    private int mTask;// 任务
    private int mLength;// 长度

    public ConnectPackageHead(String source, String purpose, int task) {
        mSource = source;
        mPurpose = purpose;
        mTask = task;
    }
    
    public ConnectPackageHead(byte[] b) {
        if ((b != null) && (b.length == HEAD_LENGTH)) {
            MsgUtils.getStringFromPack(b, BOUNDARY_BYTE_LENGTH, 0); // 数据包头部标记
            mSource =  MsgUtils.getStringFromPack(b, INFO_BYTE_LENGTH, BOUNDARY_BYTE_LENGTH); // 源 
            mPurpose =  MsgUtils.getStringFromPack(b, INFO_BYTE_LENGTH, BOUNDARY_BYTE_LENGTH+INFO_BYTE_LENGTH); // 目标
            mTask = MsgUtils.getIntFromPack(b, BOUNDARY_BYTE_LENGTH + INFO_BYTE_LENGTH*2); // 任务
            mLength = MsgUtils.getIntFromPack(b, BOUNDARY_BYTE_LENGTH + INFO_BYTE_LENGTH*2 + LENGTH_BYTE_LENGTH); // 包内容长度
        }
    }
    
    
    public byte[] getHead() {
        byte head[] = new byte[HEAD_LENGTH];
        try
        {
            String source = SocketMsgDealUtil.fillLength(INFO_BYTE_LENGTH, mSource + "\u0000");
            if (mPurpose == null) {
                mPurpose = "";
            }
            String purpose = SocketMsgDealUtil.fillLength(INFO_BYTE_LENGTH, mPurpose + "\u0000");
            
            byte[] packetTaskByte = MsgUtils.intToBytes(mTask, LENGTH_BYTE_LENGTH);
            byte[] packetLengthByte = MsgUtils.intToBytes(mLength, LENGTH_BYTE_LENGTH);
            System.arraycopy(BOUNDARY.getBytes("UTF-8"), 0, head, 0, BOUNDARY_BYTE_LENGTH);
            System.arraycopy(source.getBytes("UTF-8"), 0, head, BOUNDARY_BYTE_LENGTH, INFO_BYTE_LENGTH);
            System.arraycopy(purpose.getBytes("UTF-8"), 0, head, BOUNDARY_BYTE_LENGTH + INFO_BYTE_LENGTH,
                    INFO_BYTE_LENGTH);
            System.arraycopy(packetTaskByte, 0, head, BOUNDARY_BYTE_LENGTH + INFO_BYTE_LENGTH*2, LENGTH_BYTE_LENGTH);
            System.arraycopy(packetLengthByte, 0, head, BOUNDARY_BYTE_LENGTH + INFO_BYTE_LENGTH*2 + LENGTH_BYTE_LENGTH, LENGTH_BYTE_LENGTH);
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return head;
    }

    public String getSource() {
        return mSource;
    }
    
    public void setSource(String source) {
        mSource = source;
    }

    public String getPurpose() {
        return mPurpose;
    }
    
    public void setPurpose(String purpose) {
        mPurpose = purpose;
    }

    public int getTask() {
        return mTask;
    }
    
    public void setTask(int task) {
        mTask = task;
    }

    public int getLength() {
        return mLength;
    }
    
    public void setLength(int contentLength) {
        mLength = contentLength;
    }
}
