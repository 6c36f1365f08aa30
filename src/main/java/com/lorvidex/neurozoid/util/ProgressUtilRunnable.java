package com.lorvidex.neurozoid.util;

/**
 * Interface that need to be 
 * implement when use class 
 * ProgressUtil to call 
 * startProgressTask
 */
public interface ProgressUtilRunnable {
	
	/**
	 * Invoked in the background while the progress is shown
	 */
	public void Run();
	/**
	 * Invoked when the progress is finished
	 */
	public void Finish();
	/**
	 * Invoked when the progress is cancelled
	 */
	public void Cancel();
}
