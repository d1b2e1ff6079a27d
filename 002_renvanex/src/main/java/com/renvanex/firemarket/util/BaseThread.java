/*
 * Runs execute() over and over at background priority until quit() is called. prepare() decides
 * whether the loop starts at all, and recycle() runs once the loop ends.
 */
package com.renvanex.firemarket.util;

/**
 * 执行线程基本类
 *
 */
public abstract class BaseThread extends Thread {
    private volatile boolean mQuit = false;
    
    /**
     * 线程执行前的准备，返回true则开始执行
     * 
     * @return true表示继续执行，false停止执行
     */
    public boolean prepare() {
        return true;
    }
    
    /**
     * 线程执行结束后回收资源
     */
    public void recycle() {
    }
    
    public final void quit() {
        mQuit = true;
        // The flag stops the loop after the current execute(); interrupting wakes an execute()
        // that is blocked.
        interrupt();
    }
    
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        
        if (prepare()) {
            while (!mQuit) {
                try {
                    execute();
                    
                    // 给一次中断机会
                } catch (Exception e) {
                    // Exceptions are swallowed while the thread is still running, so a failing
                    // execute() is simply retried.
                    if (mQuit) {
                        recycle();
                        return;
                    }
                }
            }
            
            // Reached only when prepare() returned true; when it returned false, recycle() is
            // never called.
            recycle();
        }
    }
    
    public abstract void execute();
    
}
