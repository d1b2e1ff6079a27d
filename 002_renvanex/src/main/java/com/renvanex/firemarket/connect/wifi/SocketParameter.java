/*
 * Carries one protocol packet as plain data: a PackageHead plus either a string body or a raw byte
 * buffer, with an optional ConnectPackageHead. Each constructor fills only the fields it takes and
 * leaves the others null, so readers must check which body form is set.
 */
package com.renvanex.firemarket.connect.wifi;

/**
 * 
 * 
 * 类名称：SocketParameter 功能描述：Socket 数据包的包头、包体等参数
 */
public class SocketParameter {
	public PackageHead mPackageHead;
	public String mPackageBody;
	public byte[] mBuffer;
	public ConnectPackageHead mConnectPackageHead;

	public SocketParameter(PackageHead packageHead, String packageBody) {
		this.mPackageHead = packageHead;
		this.mPackageBody = packageBody;
	}

	public SocketParameter(PackageHead packageHead, ConnectPackageHead connectPackageHead, String packageBody) {
		this.mConnectPackageHead = connectPackageHead;
		this.mPackageHead = packageHead;
		this.mPackageBody = packageBody;
	}

	/**
	 * Stores the array reference itself, so later writes to the caller's array show through
	 * getBuffer().
	 */
	public SocketParameter(PackageHead packageHead, ConnectPackageHead connectPackageHead, byte[] buffer) {
		this.mConnectPackageHead = connectPackageHead;
		this.mPackageHead = packageHead;
		this.mBuffer = buffer;
	}

	public SocketParameter() {

	}

	public PackageHead getPackageHead() {
		return mPackageHead;
	}

	public void setPackageHead(PackageHead packageHead) {
		this.mPackageHead = packageHead;
	}

	public String getPackageBody() {
		return mPackageBody;
	}

	public void setPackageBody(String packageBody) {
		this.mPackageBody = packageBody;
	}

	public ConnectPackageHead getConnectPackageHead() {
		return mConnectPackageHead;
	}

	public void setConnectPackageHead(ConnectPackageHead mConnectPackageHead) {
		this.mConnectPackageHead = mConnectPackageHead;
	}

	public byte[] getBuffer() {
		return mBuffer;
	}

	public void setBuffer(byte[] buffer) {
		this.mBuffer = buffer;
	}
}
