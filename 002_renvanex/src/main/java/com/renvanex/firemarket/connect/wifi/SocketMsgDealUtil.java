package com.renvanex.firemarket.connect.wifi;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import com.renvanex.firemarket.comm.ShellUtils;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.service.MarketService;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.MsgUtils;
import com.renvanex.market.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 电脑连接的消息处理：手机信息、应用列表、安装、拉取、截图及回复的JSON。
 */
public class SocketMsgDealUtil {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** 分批回传消息，isEnd 为最后一条 */
	public interface MessageCallback {
		void message(String message, boolean isEnd);
	}

	/** {"data":{"result":result}} */
	public static String getReturnJson(String result) {
		return put(new JSONObject(), "data", put(new JSONObject(), "result", result)).toString();
	}

	/** 需要用户确认的回复，带是否等待及等待时间(毫秒) */
	public static String getReturnInstallJson(String result, boolean isWait, int waitTime) {
		JSONObject data = put(new JSONObject(), "result", result);
		put(data, "iswait", isWait ? 1 : 0);
		put(data, "waittime", waitTime);
		return put(new JSONObject(), "data", data).toString();
	}

	public static String getDisconnectMessage(String pcid) {
		JSONObject obj = put(new JSONObject(), "pcid", pcid);
		return put(obj, "data", put(new JSONObject(), "result", "yes")).toString();
	}

	/** 用 "0" 补足到 length 个字节 */
	public static String fillLength(int length, String str) {
		StringBuilder sb = new StringBuilder(str);
		for (int i = str.getBytes(UTF8).length; i < length; i++) {
			sb.append(SocketConstant.FILLCHAR);
		}
		return sb.toString();
	}

	/** 中转服务器的包："B!"包头 + 120字节连接头 + 包体 */
	public static SocketParameter createSocketParameter(Context context, String pcid, int command, int task, String body) {
		byte[] b = body == null ? new byte[0] : body.getBytes(UTF8);
		SocketParameter parameter = new SocketParameter(createHead(command, b.length),
				createConnectHead(context, pcid, task, b.length), body);
		return parameter;
	}

	public static SocketParameter createSocketParameter(Context context, String pcid, int command, String body) {
		return createSocketParameter(context, pcid, command, 0, body);
	}

	public static SocketParameter createShotSocketParameter(Context context, String pcid, int command, int task, byte[] buffer) {
		return new SocketParameter(createHead(command, buffer.length),
				createConnectHead(context, pcid, task, buffer.length), buffer);
	}

	private static PackageHead createHead(int command, int length) {
		PackageHead head = new PackageHead();
		head.setPacketVerify(SocketConstant.PACKAGEVERIFY);
		head.setPacketCommand(command);
		head.setPacketLength(ConnectPackageHead.HEAD_LENGTH + length);
		return head;
	}

	private static ConnectPackageHead createConnectHead(Context context, String pcid, int task, int length) {
		ConnectPackageHead head = new ConnectPackageHead(Utils.getUUID(context).toString(), pcid, task);
		head.setLength(length);
		return head;
	}

	/** 上报自己(3000)的内容 */
	public static String createHeartMessage(Context context) {
		JSONObject obj = put(new JSONObject(), "phone_uid", Utils.getUUID(context).toString());
		put(obj, "name", getPhoneName());
		put(obj, "ip", Utils.getPhoneIp(context));
		put(obj, "elec_percent", MarketService.mCurPower);
		return obj.toString();
	}

	public static String localPhoneInfo(Context context, String pcid, int width, int height) {
		return localPhoneInfo(context, pcid, 0, width, height);
	}

	/** 握手时的手机信息 */
	public static String localPhoneInfo(Context context, String pcid, int auto, int width, int height) {
		JSONObject obj = new JSONObject();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			put(obj, "version", info.versionCode + "");
		} catch (Exception e) {
			put(obj, "version", "");
		}
		put(obj, "pcid", pcid);
		put(obj, "auto", auto);
		put(obj, "elec_percent", MarketService.mCurPower);
		put(obj, "name", getPhoneName());
		put(obj, "phone_uid", Utils.getUUID(context).toString());
		put(obj, "hassdcard", Utils.iSdCardExist() ? 1 : 0);
		put(obj, "screen_size", width + "x" + height);
		put(obj, "storage", createMemoryInfo(context));
		put(obj, "is_root", ShellUtils.is_root() ? 1 : 0);
		put(obj, "ext_info", createMobileInfo(context, Build.BRAND, getPhoneName(), width + "x" + height,
				ShellUtils.is_root(), Utils.getPhoneIp(context)));
		return obj.toString();
	}

	private static String getPhoneName() {
		String model = Build.MODEL;
		return model.toLowerCase().indexOf(Build.BRAND.toLowerCase()) > -1 ? model : Build.BRAND + " " + model;
	}

	/** 手机内存、SD卡的总量与剩余(字节) */
	public static JSONObject createMemoryInfo(Context context) {
		JSONObject obj = new JSONObject();
		put(obj, "ram_total", Utils.getTotalMemory());
		put(obj, "rom_total", Environment.getDataDirectory().getTotalSpace());
		put(obj, "rom_free", Environment.getDataDirectory().getUsableSpace());
		if (Utils.iSdCardExist()) {
			put(obj, "sd_total", Environment.getExternalStorageDirectory().getTotalSpace());
			put(obj, "sd_free", Environment.getExternalStorageDirectory().getUsableSpace());
		}
		return obj;
	}

	public static JSONObject createMobileInfo(Context context, String brand, String name, String screen, boolean isRoot, String ip) {
		JSONObject obj = put(new JSONObject(), "brand", brand);
		put(obj, "model", Build.MODEL);
		put(obj, "name", name);
		put(obj, "screen_size", screen);
		put(obj, "is_root", isRoot ? 1 : 0);
		put(obj, "ip", ip);
		put(obj, "os_version", Build.VERSION.RELEASE);
		put(obj, "sdk", Build.VERSION.SDK_INT);
		return obj;
	}

	/** 应用的数据包(SD卡 Android/obb/包名 下的第一个文件)，没有时为 null */
	public static File getAppDataFile(String packageName) {
		File[] files = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					return f;
				}
			}
		}
		return null;
	}

	/** 单个包的信息(带图标) */
	public static String getPackageInfoByPackageName(Context context, String packageName) {
		return packageMessage(context, packageName, 0, 1, true);
	}

	public static String getPackageInfoByPackageName(Context context, String packageName, int cur, int count) {
		return packageMessage(context, packageName, cur, count, false);
	}

	/** {single?, count, cur, data:{应用信息}}，没有安装时 {"data":{"result":"no"}} */
	private static String packageMessage(Context context, String packageName, int cur, int count, boolean single) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			JSONObject obj = single ? put(new JSONObject(), "single", 1) : new JSONObject();
			put(obj, "count", count);
			put(obj, "cur", cur);
			return put(obj, "data", packageJson(context, pm, info, true)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return getReturnJson("no");
		}
	}

	/** 全部已安装应用，每个应用一条消息 */
	public static void getPackageInfoList(Context context, boolean isIcon, MessageCallback callback) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> list = new ArrayList<PackageInfo>();
		for (PackageInfo info : Utils.getLocalApkInfosWifiConnect(context)) {
			if (!info.packageName.equals(context.getPackageName())) { // 跳过本应用
				list.add(info);
			}
		}
		if (list.size() == 0) {
			callback.message(put(put(new JSONObject(), "count", 0), "cur", 0).toString(), true);
		}
		for (int i = 0; i < list.size(); i++) {
			JSONObject obj = put(new JSONObject(), "count", list.size());
			put(obj, "cur", i);
			put(obj, "data", packageJson(context, pm, list.get(i), isIcon));
			callback.message(obj.toString(), i == list.size() - 1);
		}
	}

	private static JSONObject packageJson(Context context, PackageManager pm, PackageInfo info, boolean isIcon) {
		JSONObject obj = put(new JSONObject(), "name", StringUtils.replaceBlank(info.applicationInfo.loadLabel(pm).toString()));
		put(obj, "pack_name", info.packageName);
		put(obj, "ver_code", info.versionCode);
		put(obj, "ver_name", info.versionName);
		put(obj, "icon", isIcon ? MsgUtils.drawableToByte(info.applicationInfo.loadIcon(pm)) : "");
		put(obj, "signMd5", Utils.getSingInfo(context, info.packageName));
		put(obj, "location", (info.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0 ? 1 : 0);
		put(obj, "size", new File(info.applicationInfo.sourceDir).length());
		put(obj, "dataapk", info.applicationInfo.sourceDir);
		File f = getAppDataFile(info.packageName);
		boolean hasData = f != null && f.exists();
		put(obj, "isHasData", hasData ? 1 : 0);
		put(obj, "dataSize", hasData ? f.length() : 0);
		put(obj, "dataName", hasData ? f.getName() : "");
		put(obj, "dataPath", hasData ? f.getAbsolutePath() : "");
		put(obj, "isSys", (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 1 : 0);
		return obj;
	}

	/** 拉取应用时先发的文件信息，随后是APK和数据包的字节 */
	public static String createFileMessag(File file, String packageName, File dataFile) {
		JSONObject data = put(new JSONObject(), "result", "yes");
		put(data, "pname", packageName);
		put(data, "fsize", file.length());
		put(data, "fmd5", Utils.getFileMD5(file));
		boolean hasData = dataFile != null && dataFile.exists();
		put(data, "dataname", hasData ? dataFile.getName() : "");
		put(data, "datasize", hasData ? dataFile.length() : 0);
		return put(new JSONObject(), "data", data).toString();
	}

	public static String createShotFileMessag(File file) {
		JSONObject data = put(new JSONObject(), "result", "yes");
		put(data, "fname", file.getName());
		put(data, "fsize", file.length());
		return put(new JSONObject(), "data", data).toString();
	}

	/** 接收安装包前的回复：空间够时 yes */
	public static String dealReceiveFileInfo(int fileSize) {
		return getReturnJson(getReceiveDir().getUsableSpace() > fileSize ? "yes" : "no");
	}

	private static File getReceiveDir() {
		File dir = new File(Utils.getAppSaveDir());
		dir.mkdirs();
		return dir;
	}

	/**
	 * 读取 PC 发来的 fileSize 字节的安装包，校验MD5后安装(root 静默安装，否则系统安装界面)，
	 * 回复 19 后关闭连接。
	 */
	public static void receiveSocketFile(Context context, ClientSocketThread thread, String packageName,
			int fileSize, String md5, String appid, boolean isRoot) {
		File file = new File(getReceiveDir(), packageName + ".apk");
		String content;
		try {
			InputStream in = thread.getDataInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int left = fileSize, n;
			try {
				while (left > 0 && (n = in.read(buffer, 0, Math.min(buffer.length, left))) != -1) {
					out.write(buffer, 0, n);
					left -= n;
				}
			} finally {
				out.close();
			}
			if (left > 0 || (md5 != null && md5.length() > 0 && !md5.equalsIgnoreCase(Utils.getFileMD5(file)))) {
				content = getReturnJson(context.getString(R.string.wifi_install_md5_error));
			} else if (isRoot && silentInstall(file)) {
				content = getReturnJson("yes");
			} else {
				Utils.installApk(context, file);
				content = waitInstall(context, packageName);
			}
		} catch (Exception e) {
			LogManager.e("receive apk error:" + e.getMessage());
			content = getReturnJson(context.getString(R.string.wifi_install_error));
		}
		LogManager.e("安装结果：" + content);
		thread.sendMessage(thread.createSocketParameter(19, content));
		thread.sleepAndClose(true);
	}

	/** 每5秒看一次安装界面，最多50秒 */
	private static String waitInstall(Context context, String packageName) {
		long before = getLastUpdateTime(context, packageName);
		for (int time = 0; time < 50 * 1000; time += 5000) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (getLastUpdateTime(context, packageName) != before) {
				return getReturnJson("yes");
			} else if (!isPackageInstallOnForeground(context)) {
				return getReturnJson(context.getString(R.string.wifi_install_cancel_error));
			}
		}
		return getReturnJson(context.getString(R.string.wifi_install_timeout_error));
	}

	private static long getLastUpdateTime(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	private static boolean silentInstall(File file) {
		return "Success".equals(suExec("pm install -r '" + file.getAbsolutePath().replace("'", "'\\''") + "'"));
	}

	/** 用 su 执行一条命令，返回输出(最后一行) */
	private static String suExec(String cmd) {
		String result = null;
		try {
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(cmd + "\nexit\n");
			os.flush();
			process.waitFor();
			java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream()));
			for (String line; (line = reader.readLine()) != null;) {
				result = line.trim();
			}
			reader.close();
			os.close();
			process.getErrorStream().close();
			process.destroy();
		} catch (Exception e) {
			LogManager.e("su error:" + e.getMessage());
		}
		return result;
	}

	/** 系统的安装/卸载界面是否在最前 */
	public static boolean isPackageInstallOnForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return tasks != null && tasks.size() > 0 && tasks.get(0).topActivity != null
				&& tasks.get(0).topActivity.getPackageName().contains("packageinstaller");
	}

	/** 包是否已安装 */
	public static boolean isExitPackageApp(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** root 截屏(screencap)，返回图片路径 */
	public static String getShotBitmap(Context context, int width, int height, int deep) {
		String path = new File(getReceiveDir(), "shot_" + System.currentTimeMillis() + ".png").getAbsolutePath();
		suExec("screencap -p '" + path + "'");
		return path;
	}

	/** 图片能否解出宽高 */
	public static boolean imageIsVisiable(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return options.outWidth > 0 && options.outHeight > 0;
	}

	private static JSONObject put(JSONObject obj, String key, Object value) {
		try {
			obj.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
}
