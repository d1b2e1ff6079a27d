/*
 * Command-line tool that asks the Android package service to move an installed app between storage
 * locations and prints the outcome. It reaches the service by calling
 * ServiceManager.getService("package") through reflection and wraps the binder as an
 * IPackageManager. It then issues movePackage with a binder callback object and blocks until that
 * callback reports back. Finally it prints 0 for success or -1 for failure on stdout and ends the
 * process.
 */
package com.ralletra.appmgr;

import android.content.pm.IPackageManager;
import android.content.pm.IPackageMoveObserver;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.Method;

public final class AppMgr
{
	 public static final int RETURN_CODE_SUCCESS = 0;
	 public static final int RETURN_CODE_FAILED = -1;
	 /**
	     * Code for default installation location.
	     */
	    public static final int STORE_APP_AUTO_LOCALTION = 0;

	    /**
	     * Code for installing an APK on internal flash.
	     */
	    public static final int STORE_APP_INTERNAL_LOCALTION = 1;

	    /**
	     * Code for installing an APK on external media.
	     */
	    public static final int STORE_APP_EXTERNAL_LOCALTION = 2;
	    public static final String COMMAND_MOVE_PACKAGE = "movePackage";
	    IPackageManager mPackageManager;
	    
	    
	
	/**
	 * The printed number is the result the caller reads; the process exit status is always 0
	 * whatever code is printed.
	 */
	private static void returnCommand(int errorcode)
	{
		System.out.print(new StringBuilder(String.valueOf(errorcode)).append("\n").toString());
		System.exit(0);
	}
	 public static void main(String[] args) 
	{
	        for (String arg : args)
	        {
	            System.out.print("options:" +arg +"\n");
	        }

	        new AppMgr().handleCommand(args);
	}
	    
	    public void handleCommand(String[] args)
	    {
	    	try{
	    		// The first argument picks the command: "/?" only prints usage, and any other
	    		// non-empty value binds the package service first.
	    		String cmd = args[0];
	    		if ((cmd == null) || (cmd.equals("")))
	    		{ 
	    		} else { 
	    				 if (cmd.equalsIgnoreCase("/?")) 
	    				 {
	    					 showUsage(); 
	    				 } else { 
						//通过反射获取package服务
								Class<?> sm=Class.forName("android.os.ServiceManager");
								// getService is static, so invoke is called with a null receiver.
								Method getSer=sm.getMethod("getService",String.class);
								IBinder binder=(IBinder)getSer.invoke(null,"package");
								mPackageManager=IPackageManager.Stub.asInterface(binder);
	    						if(mPackageManager == null){
	    							System.out.println(new StringBuilder().append(AppMgr.class).append(":mPackageManager is null").append("\n").toString());
	    							returnCommand(RETURN_CODE_FAILED); 
	    						}
	    						// The command name is matched ignoring case; the second and third
	    						// arguments are the package name and the location code.
	    						if ((cmd.equalsIgnoreCase("movePackage")) && (args.length >= 2) ) { 
	    									{
	    										 String pkgName=args[1];   
	    										 String moveLocation = args[2];
	    										 runMovePackage( pkgName, moveLocation);
	    									}
	    					}
	    			} 
	    	}
	    }catch (Exception e) {
           e.printStackTrace();
           returnCommand(RETURN_CODE_FAILED);
	    }
	    
	    }   
	   /**
	    * packageMoved runs on a binder thread; it records the result and wakes the thread waiting
	    * on this object's monitor.
	    */
	   class PackageMoveObserver extends IPackageMoveObserver.Stub
	    {
	      boolean finished;
	      int result;

	      PackageMoveObserver()
	      {
	        this.finished = false;
	      }
	      public synchronized void packageMoved(String packageName, int returnCode) throws RemoteException
	      {
	        this.finished = true;
	        this.result = returnCode;
	        notifyAll();
	      }
	    }
	    private static void showUsage()
	    {
	        System.out.print("movePackage:\n");
	        System.out.print(" [packageName]:包名\n");
	        System.out.print(" [moveToLocation]:要移动到的位置\n");
	        System.out.print("0:自动选择\n");
	        System.out.print("1:手机内部存储器\n");
	        System.out.print("2:手机SD卡\n");
	    }     
	    private  void runMovePackage(String packageName,String moveLocation)
	    {
	    	try {
	    		// The location must be an integer string, for example "2" for external media; a
	    		// non-numeric value throws and ends in -1.
	    		int moveLocationInt = Integer.parseInt(moveLocation);	    		
	    		PackageMoveObserver moveObserver = new PackageMoveObserver();	    		
	    		mPackageManager.movePackage(packageName, moveObserver,
	    	            moveLocationInt);
				// Checking finished while holding the lock covers a callback that arrives before
				// wait, which would otherwise block forever.
				synchronized (moveObserver) {
					if (!moveObserver.finished) {
						moveObserver.wait();
					}
				}
				// Only MOVE_SUCCEEDED prints 0; every other return code prints -1.
				switch(moveObserver.result)
				{
				  case PackageManager.MOVE_SUCCEEDED:
				  {
					  returnCommand(RETURN_CODE_SUCCESS);
					  break;
				  }
				  default:
				  {
					  returnCommand(RETURN_CODE_FAILED);
					  break;
				  }
				}	    	}catch (Exception e) {
				e.printStackTrace();
				returnCommand(RETURN_CODE_FAILED);
			}
	    }
}
