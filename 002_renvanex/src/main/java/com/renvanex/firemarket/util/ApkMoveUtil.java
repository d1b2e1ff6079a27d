/*
 * Moves an installed app between storage locations by running a helper class from a bundled jar as
 * root. Each public moveApp overload starts a new thread that calls the private moveApp, then
 * reports the boolean result either as a broadcast or through a MessageCallback. The private
 * moveApp copies appmgr_dex.jar from assets into the app's data directory on first use and builds
 * the movePackage argument line. appProcessCmd writes a shell script to su's stdin, waits for it,
 * and reads the output through getStringFromIO. A move counts as successful only when the last
 * output line is "0".
 */
package com.renvanex.firemarket.util;

import android.content.Context;
import android.content.Intent;

import com.renvanex.firemarket.connect.wifi.SocketMsgDealUtil;
import com.renvanex.firemarket.model.MoveAppVO;
import com.renvanex.market.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ApkMoveUtil {
	
	/**
	 * Location codes; the chosen one is written unchanged as the last word of the command line,
	 * for example 2 for external.
	 */
	public static final int STORE_APP_AUTO_LOCALTION = 0x0;
    public static final int STORE_APP_INTERNAL_LOCALTION = 0x1;
    public static final int STORE_APP_EXTERNAL_LOCALTION = 0x2;
    
    public static final String COMMAND_MOVE_PACKAGE = "movePackage";
    
    /**
     * RETURN_CODE_FAILED 为失败后，返回的字符串
     */
	public static final String RETURN_CODE_FAILED = "fail";
	 
    /**
     * RETURN_CODE_SUCCESS 为成功后，AppMgr 在最后一行打印的返回码
     */
	public static final String RETURN_CODE_SUCCESS = "0";
	
	/**
	 * Class that app_process loads from the copied jar via CLASSPATH.
	 */
	public static final String FORK_PACKAGE_MANAGER_CLASSNAME = "com.ralletra.appmgr.AppMgr";;
	
	
	
	
	/**
	 * The receiver gets the action "com.renvanex.firemarket.move_finish" with extras "pakgname"
	 * and "state" once the root command has finished.
	 */
	public static void moveApp(final Context cx ,final MoveAppVO moveAppVO,final int location){
		new Thread(new Runnable() {
		
		@Override
		public void run() {
			// The su call blocks until the helper exits, so it runs on its own thread rather than
			// the caller's.
			boolean state = moveApp(cx , moveAppVO.getPackName(), location);
			Intent intent =  new Intent("com.renvanex.firemarket.move_finish");
			intent.putExtra("pakgname",moveAppVO.getPackName());
			intent.putExtra("state", state);
			cx.sendBroadcast(intent);
		}
		}).start();
		
	}
	
	/**
	 * 移动手机应用到sd卡上
	 */
	public static void moveApp(final Context cx , final String pkgName,final int location , final SocketMsgDealUtil.MessageCallback messageCallback){
		// A null messageCallback is allowed; the move still runs and its result is dropped.
		new Thread(new Runnable() {
		
		@Override
		public void run() {
			boolean state = moveApp(cx , pkgName, location);
			if (messageCallback!=null) {
				// Success sends "yes" and failure sends the localized root error text; the second
				// argument is true in both cases.
				if (state) 
					messageCallback.message("yes", true);
				else{
					messageCallback.message(cx.getResources().getString(R.string.root_error_message), true);
				}
			}
		}
		}).start();
	}
	
	/**
	 * 移动应用來完成指定的動作。
	 * @param cx - 上下文
	 * @param pkgName - 包名
	 * @param location - 安裝的位置
	 * @return 操作是否成功
	 */
	private static boolean moveApp(Context cx , String pkgName, int location){
		// Stays false unless the root command's last line is AppMgr's success code. An exception
		// anywhere leaves it false.
		boolean bool = false;
		BufferedInputStream binput = null;
		BufferedOutputStream boutput = null;

		try {
			// 通過檔注入檔名注入檔案到系統中。 
			String data_path = cx.getFilesDir().getParent(); // 例：/data/data/com.example.appcontent/
			// For example /data/data/<package>/appmgr_dex.jar, a path the root shell reads through
			// CLASSPATH.
			String jar_path = data_path + "/" + "appmgr_dex.jar";
			File out_file = new File(jar_path);

			// The asset is copied only when the jar is missing, so an existing file is reused
			// without checking its content.
			if (!out_file.exists()) {
				binput = new BufferedInputStream(cx.getAssets().open("appmgr_dex.jar"));
				// Copying into a .tmp file and renaming it afterwards keeps a partly written jar
				// from ever appearing under the final name.
				File tmp_file = new File(jar_path + ".tmp");
				boutput = new BufferedOutputStream(new FileOutputStream(tmp_file));
				byte[] buffer = new byte[5120]; // 5K
				int n = 0;
				while ((n = binput.read(buffer)) != -1)
					boutput.write(buffer, 0, n);
				boutput.flush();
				// The stream is closed before the rename so that every byte is on disk first.
				boutput.close();
				if (!tmp_file.renameTo(out_file))
					throw new IOException("rename failed");
			}

			// 檔案注入完成，現在執行指令啟子程例
			String fork_params = " " + COMMAND_MOVE_PACKAGE + " " + shellQuote(String.valueOf(pkgName)) + " " + location + "\n";
			// For pkgName com.example.app and location 2 the parameters are " movePackage
			// 'com.example.app' 2\n"; a null name becomes the text null.
			String restult = appProcessCmd(cx, jar_path, FORK_PACKAGE_MANAGER_CLASSNAME, fork_params); // 回傳結果
			// AppMgr prints its "options:" lines, then its code: only a last line of 0 is success.
			bool = restult.trim().endsWith("\n" + RETURN_CODE_SUCCESS);
			
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {// 資源釋放
			// Runs whether or not the copy or the command failed; errors while closing are ignored
			// so that the computed result is still returned.
			try {
				if (binput != null)
					binput.close();
				if (boutput != null)
					boutput.close();
			} catch (Exception e) {/* Do nothing */}
		}
		return bool;
	}
	
	/**
	 * 将参数以单引号包裹，作为一个完整的 shell 参数传递
	 */
	private static String shellQuote(String arg) {
		// Each single quote is closed, escaped and reopened, so a'b becomes 'a'\''b' and the shell
		// sees one argument.
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	
	
	
    /**
	 * 以root权限通过app_process执行jar中的类
	 * @param cx
	 * @param jar_path	- jar檔路徑
	 * @param class_path	- 所要執行的類名
	 * @param params	- 其參數，與指令相關。注：如有多個指令，要有空格
	 * @return 執行結果
	 */
	private static String appProcessCmd(Context cx, String jar_path, String class_path, String params) {
		// The resulting script sets the library path, sets CLASSPATH to the jar, then uses exec to
		// replace the root shell with app_process, so su ends when the helper exits.
		String lib_path = "export LD_LIBRARY_PATH=/vendor/lib:/system/lib\n";
		String cmd = lib_path + "export CLASSPATH=" + jar_path + "\n" + "exec app_process /system/bin " + class_path + params;
		// Stays "fail" if an exception occurs or no output is available; "fail" cannot match the
		// "\n0" ending that the caller checks for.
		String result = RETURN_CODE_FAILED;
		DataOutputStream os = null;
		
		InputStream is = null;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("su\n");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(cmd);
			os.flush();
			// Blocks until the su process exits, so its output is complete before it is read.
			process.waitFor();
			is = process.getInputStream();
			if (is.available() > 0)
				result = getStringFromIO(is);

		} catch (Exception e) {
			result = RETURN_CODE_FAILED;
		} finally {
			if (os != null)
				try {os.close();} catch (IOException e) {e.printStackTrace();}
			if (is != null)
				try {is.close();} catch (IOException e) {e.printStackTrace();}
			if (process != null) {
				try {process.getErrorStream().close();} catch (IOException e) {e.printStackTrace();}
				process.destroy();
			}
		}
		return result;
	}

    
	/**
	 * 从输入流读取转换为String
	 */
	public static String getStringFromIO(InputStream is) {
		// 在讀取完資料後一定要記關閉 BufferedReader 等，以釋放資源
		String line = "", result = null;
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;

		try {
			br = new BufferedReader(new InputStreamReader(is));
			// Each line keeps its line break. Null is returned if reading throws.
			while ((line = br.readLine()) != null)
				sb.append(line).append("\n");
			// Output "options:...\n0" is returned as "options:...\n0\n"; the caller trims the
			// final break before matching "\n0".
			result = sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {}
			}
		}
		return result;
	}
}
