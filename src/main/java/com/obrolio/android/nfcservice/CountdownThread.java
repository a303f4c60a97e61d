/*
 * Counts a millisecond duration down in one-second sleeps, publishing each step via
 * getCurrentTime. Call setCountDownTime before run; run sets finished at the end but never clears
 * it.
 */
package com.obrolio.android.nfcservice;

import android.util.Log;

public class CountdownThread implements Runnable{

	private int currentTime = 0;
	private int countDownTime = 0;
	boolean finished = true;
	boolean stopRequested = false;
	
	//The default constructor
	public CountdownThread(){
		super();
	}
	
	public int getCurrentTime(){
		
		return currentTime;
	}
	
	public void setCountDownTime(int time){
		
		countDownTime = time;
	}
	
	public boolean isFinished(){
		
		return finished;
	}
	
	public void setFinished(boolean value){
		
		finished = value;
	}
	
	@Override
	public void run() {
		
		Log.e("COUNTDOWN", "countDownTime START");
		
		// Counts down in steps of one second (time is in milliseconds)
		while(countDownTime > 0){		
			Log.e("COUNTDOWN", "countDownTime=" + countDownTime);
			if (stopRequested){
				break;
			}
						
			// Recorded before sleeping: 2500 yields 2500, 1500, 500, then the loop ends at -500.
			currentTime = countDownTime;
			
			try {
				Thread.sleep(1000);
				
			} catch (InterruptedException e) {
				
				// An interrupt is swallowed, so the step is still subtracted.
				e.printStackTrace();				
			}
			
			countDownTime = countDownTime - 1000;
		}
		finished = true;
		Log.e("COUNTDOWN", "countDownTime END");
	}//end run
}//end class CountdownThread implements Runnable
