/*
 * Countdown driven by a java.util.Timer. start schedules a fixed-rate task that first runs after
 * delay and then every period milliseconds, calling update. update decrements seconds until it
 * reaches zero, then cancels the timer and marks the countdown complete. stop and pause both
 * discard the Timer, and the next start builds a new one.
 */
package org.cytazo.testbench.util;

import java.util.Timer;
import java.util.TimerTask;

public class TestTimer
{
    protected Timer timer;

    /**
     * Defaults to Integer.MAX_VALUE, so without setSeconds the countdown effectively never
     * completes.
     */
    protected int seconds = Integer.MAX_VALUE;

    protected long delay;

    protected boolean complete;
    
    protected boolean running;
    
    protected long period;
    
    public boolean isRunning()
    {
        return running;
    }

    public void setRunning(boolean inRunning)
    {
        running = inRunning;
    }
   
    public boolean isComplete()
    {
        return complete;
    }

    public void setComplete(boolean inComplete)
    {
        complete = inComplete;
    }

    public long getDelay()
    {
        return delay;
    }

    public void setDelay(long inDelay)
    {
        delay = inDelay;
    }

    public long getPeriod()
    {
        return period;
    }

    public void setPeriod(long inPeriod)
    {
        period = inPeriod;
    }

    public int getSeconds()
    {
        return seconds;
    }

    public void setSeconds(int inSeconds)
    {
        seconds = inSeconds;
    }
    
    public Timer getTimer()
    {
        if (timer == null)
        {
            timer = new Timer();
        }

        return timer;
    }

    public void setTimer(Timer inTimer)
    {
        timer = inTimer;
    }

    public void start()
    {
        if (!isRunning())
        {

            // Timer throws IllegalArgumentException for a period of zero or less or a negative
            // delay.
            getTimer().scheduleAtFixedRate(new TimerTask()
            {
                public void run()
                {
                    update();
                }

            }, getDelay(), getPeriod());

            setRunning(true);
        }
    }

    public void stop()
    {
        getTimer().cancel();
        // A cancelled Timer cannot schedule again, so it is dropped and getTimer creates a fresh
        // one.
        setTimer(null);
        setRunning(false);
    }

    public void pause()
    {
        getTimer().cancel();
        setTimer(null);
        setRunning(false);
    }

    /**
     * seconds is not reset, so the countdown continues from the value left at pause.
     */
    public void resume()
    {
        start();
        setRunning(true);
    }

    public void update()
    {
        // Starting from seconds 3, the ticks take it to 2, 1 and 0, and the fourth tick ends the
        // countdown.
        if (seconds > 0)
        {
            seconds--;
        }
        else
        {
            getTimer().cancel();
            setTimer(null);
            setComplete (true);
            setRunning(false);
        }
    }
}
