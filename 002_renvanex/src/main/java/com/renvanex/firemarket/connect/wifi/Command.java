/*
 * Maps the wire command numbers of the wifi link to named constants and back. Each constant stores
 * its code, toString prints that code, and valueOf(int) turns a received number into a constant,
 * falling back to CmdNone.
 */
package com.renvanex.firemarket.connect.wifi;

/**
 * Codes mix hex and decimal and are not in numeric order (0x10 is 16, 0x16 is 22, 0x578 is 1400).
 * ordinal() differs from the code after CmdRespUnInstall: CmdReqPull has ordinal 10 but code 16,
 * so reordering constants changes any ordinal that is sent.
 */
public enum Command {
	CmdNone(0x00),
	CmdHandShake(0x01),
	CmdReqPackagesInfo(0x02),
	CmdRespPackgesInfo(0x03),
	CmdReqHeart(0x04),
	CmdRespHeart(0x05),
	CmdReqMove(0x06),
	CmdRespMove(0x07),
	CmdReqUnInstall(0x08),
	CmdRespUnInstall(0x09),
	CmdReqPull(0x10),
	CmdRespPull(0x11),
	CmdReqInstall(18),
	CmdRespInstall(19),
	CmdReqElecPercent(24),
	CmdReqDisconnect(20),
	CmdReqScreenshot(0x16),
	CmdRespDisconnect(21),

	CmdRespHeartTs(500),
    CmdReqHeartTs(400),
	CmdReqHandShakeTs(0x64),
	CmdRespHandShakeTs(101),
	CmdRespReportSelfTs(3100),
	CmdReqPeerMobileConnToPCTs(112),
	CmdReqPackagesInfoTs(0xc8),
	CmdReqMoveTs(600),
	CmdReqUnInstallTs(800),
	CmdReqInstallTs(1200),

	CmdReqDisconnectTs(0x578),
	CmdRespDisconnectTs(1500),
	CmdReqScreenshotTs(0x5e6),
	CmdRespPeerMobileInfoTs(3300);

	private int mCode = 0x00;

	private Command(int aCode) {
		this.mCode = aCode;
	}

	/**
	 * Returns the numeric code, not the name, so the inherited valueOf(String), which looks up
	 * names, cannot parse this output.
	 */
	public String toString() {
		return String.valueOf(this.mCode);
	}

	public static Command valueOf(int command) {
		switch (command) {
		case 0x00:
			return CmdNone;
		case 0x01:
			return CmdHandShake;
		case 0x02:
			return CmdReqPackagesInfo;
		case 0x03:
			return CmdRespPackgesInfo;
		case 0x04:
			return CmdReqHeart;
		case 0x05:
			return CmdRespHeart;
		case 0x06:
			return CmdReqMove;
		case 0x07:
			return CmdRespMove;
		case 0x08:
			return CmdReqUnInstall;
		case 0x09:
			return CmdRespUnInstall;
		case 0x10:
			return CmdReqPull;
		case 0x11:
			return CmdRespPull;
		case 18:
			return CmdReqInstall;
		case 19:
			return CmdRespInstall;

		case 24:
			return CmdReqElecPercent;
		case 20:
			return CmdReqDisconnect;
		case 22:
			return CmdReqScreenshot;
		case 21:
			return CmdRespDisconnect;
		case 100:
			return CmdReqHandShakeTs;
		case 101:
			return CmdRespHandShakeTs;

		case 3100:
			return CmdRespReportSelfTs;
		case 112:

			return CmdReqPeerMobileConnToPCTs;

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
		case 1510:
			return CmdReqScreenshotTs;
		case 3300:
			return CmdRespPeerMobileInfoTs;
		case 500:
			return CmdRespHeartTs;

		case 400:
			return CmdReqHeartTs;

		// Unknown codes, negative ones included, give CmdNone, the same result as code 0.
		default:
			break;

		}
		return CmdNone;
	}
}
