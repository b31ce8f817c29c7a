package de.bravotix.util;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class InputWait
{
  private int waitTime = 50;
  /**
   * Built on the constructing thread's looper, so runnables run on that thread.
   */
  private final Handler inputWaitHandler = new Handler();
  private final List<Runnable> allRunnables = new ArrayList<Runnable>();
  public InputWait() {}
  
  public InputWait(int waitTime)
  {
    this.waitTime = waitTime;
  }
  
  //Posts a runnable to run after the wait time (in milliseconds)
  public void postDelayed(Runnable runnable)
  {
    track(runnable);
    inputWaitHandler.postDelayed(runnable, waitTime);
  }
  
  public void postDelayed(Runnable runnable, long delay)
  {
    track(runnable);
    inputWaitHandler.postDelayed(runnable, delay);
  }
  
  public void removeCallbacks(Runnable runnable)
  {
	inputWaitHandler.removeCallbacks(runnable);
	allRunnables.remove(runnable);
  }
  
  public void removeAll()
  {
    for(Runnable r : allRunnables)
	{
	  inputWaitHandler.removeCallbacks(r);
    }
	allRunnables.clear();
  }
  
  //Removes pending posts of the runnable and posts it again after the wait time
  public void resetTimer(Runnable runnable)
  {
    track(runnable);
    // Cancelling first leaves at most one pending post, so each call pushes the run back instead
    // of adding another run.
    inputWaitHandler.removeCallbacks(runnable);
    inputWaitHandler.postDelayed(runnable, waitTime);
  }
  
  public void resetTimer(Runnable runnable, long delay)
  {
	track(runnable);
	inputWaitHandler.removeCallbacks(runnable);
	inputWaitHandler.postDelayed(runnable, delay);
  }
  
  //Remembers a posted runnable so removeAll can cancel it
  private void track(Runnable runnable)
  {
    // Each runnable is listed once and stays listed after running, until removeCallbacks or
    // removeAll.
    if (!allRunnables.contains(runnable))
    {
      allRunnables.add(runnable);
    }
  }
}
