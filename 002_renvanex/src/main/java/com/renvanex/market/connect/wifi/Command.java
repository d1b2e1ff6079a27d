/*
 * Pairs each desktop–mobile command constant with a fixed integer code and converts both ways.
 * toString yields a constant's code, and valueOf(int) turns a received code back into a constant,
 * falling back to CmdNone for any code it does not list. Codes declared in hex appear in decimal
 * in the switch, so 0x10 is matched by case 16.
 */
package com.renvanex.market.connect.wifi;

/**
 * @Description: 桌面与移动端命令
 */
public enum Command {
	CmdNone(0),
	
	CmdHandShake(1),
	
	CmdReqPackagesInfo(2),
	
	CmdRespPackgesInfo(3),
	
	CmdReqHeart(4),
	
	CmdRespHeart(5),
	
	CmdReqMove(6),
	
	CmdRespMove(7),
	
	CmdReqUnInstall(8),
	
	CmdRespUnInstall(9),
	
	CmdReqPull(0x10),
	
	CmdRespPull(0x11),
	
	CmdReqInstall(0x12),
	
	CmdRespInstall(0x13),
	
	CmdReqDisconnect(0x14),
	
	CmdReqScreenshot(0x16),
	
	CmdRespDisconnect(0x15),
	
	CmdRespHeartTs(500),
	
	CmdReqHeartTs(400),
	
	CmdReqHandShakeTs(100),
	
	CmdRespHandShakeTs(101),
	/// <summary>
	/// 移动设备像Server端发送自己信息
	/// </summary>
	CmdRespReportSelfTs(3100),
	/// <summary>
	/// 请求对端移动机器连接pc
	/// </summary>
	CmdReqPeerMobileConnToPCTs(112),
	/// <summary>
	/// 获取移动设备的应用信息
	/// </summary>
	CmdReqPackagesInfoTs(200),
	
	CmdReqMoveTs(600),
	
	CmdReqUnInstallTs(800),
	
	CmdReqInstallTs(1200),
	
	CmdReqDisconnectTs(1400),
	
	CmdRespDisconnectTs(1500),
	/// <summary>
	/// PC端向Mobile端请求截屏
	/// </summary>
	CmdReqScreenshotTs(1510),

	/// <summary>
	/// 对端设备信息
	/// </summary>
	CmdRespPeerMobileInfoTs(3300)
	;
	/**
	 * Set only by the constructor; toString is the only way the code leaves the enum.
	 */
	private int code;
	
	Command(int code){
		this.code = code;
	}
	
	/**
	 * Returns the code as decimal text, so CmdReqPull prints "16" rather than its name; the
	 * inherited valueOf(String) still matches names, so parse such text with Integer.parseInt and
	 * pass it to valueOf(int).
	 */
	@Override
	public String toString(){
		return String.valueOf(this.code);
	}
	
	public static Command valueOf(int code){
		// Every declared constant has a case here, so a new constant needs both a declaration and
		// a case, or its code will decode as CmdNone.
		switch(code){
		case 0:
			return CmdNone;
		case 1:
			return CmdHandShake;
		case 2:
			return CmdReqPackagesInfo;
		case 3:
			return CmdRespPackgesInfo;
		case 4:
			return CmdReqHeart;
		case 5:
			return CmdRespHeart;
		case 6:
			return CmdReqMove;
		case 7:
			return CmdRespMove;
		case 8:
			return CmdReqUnInstall;
		case 9:
			return CmdRespUnInstall;
		case 16:
			return CmdReqPull;
		case 17:
			return CmdRespPull;
		case 18:
			return CmdReqInstall;
		case 19:
			return CmdRespInstall;
		case 20:
			return CmdReqDisconnect;
		case 21:
			return CmdRespDisconnect;
		case 22:
			return CmdReqScreenshot;
		case 100:
			return CmdReqHandShakeTs;
		case 200:
			return CmdReqPackagesInfoTs;
		case 600:
			return CmdReqMoveTs;
		case 800:
			return CmdReqUnInstallTs;
		case 1200:
			return CmdReqInstallTs;
		case 1400:
			return CmdReqDisconnectTs;
		case 1500:
			return CmdRespDisconnectTs;
		case 3300:
			return CmdRespPeerMobileInfoTs;
		case 500:
			return CmdRespHeartTs;
		case 101:
			return CmdRespHandShakeTs;
		case 3100:
			return CmdRespReportSelfTs;
		case 112:
			return CmdReqPeerMobileConnToPCTs;
		case 400:
			return CmdReqHeartTs;
		case 1510:
			return CmdReqScreenshotTs;
			
		}
		return CmdNone;
	}
}
