/*
 * Carries one outgoing packet for SendClientSocket: a header, a text body and, for file sends, the
 * path of a file whose bytes follow the body.
 */
package com.renvanex.firemarket.connect.wifiap;

public class MsgItem {
	public APackageHeader mPackageHead;
	public String mPackageBody;
	public String mFilePath;
	public boolean isFile = false;

	public MsgItem(APackageHeader packageHead, String packageBody) {
		this.mPackageHead = packageHead;
		this.mPackageBody = packageBody;
	}
	
	public MsgItem(APackageHeader packageHead, String packageBody,String filePath) {
		this.mPackageHead = packageHead;
		this.mPackageBody = packageBody;
		this.mFilePath = filePath;
		// Only this constructor marks the item as a file send, even when filePath is null.
		isFile = true;
	}
	
	public APackageHeader getPackageHead() {
		return mPackageHead;
	}

	public void setPackageHead(byte[] head) {
		this.mPackageHead = new APackageHeader(head);
	}

	public String getPackageBody() {
		return mPackageBody;
	}
	
	public boolean isSendFile(){
		return isFile;
	}
	
	public String getFilePath(){
		return mFilePath;
	}
	
	
}
