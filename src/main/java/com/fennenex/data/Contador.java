/*
 * Counts down on a Timer thread once per second. Each tick lowers the remaining count by one and
 * posts the formatted value to the TextView on its UI thread. When the count goes below zero, it
 * runs the end Runnable on the timer thread and cancels itself.
 */
package com.fennenex.data;

import android.widget.TextView;

import com.fennenex.tools.Functions;

import java.util.Timer;
import java.util.TimerTask;

public class Contador 
{
	private Timer t;
	private long restante;
	private TimerTask tt;
	private TextView display;
	private Runnable rEnd;
	
	public Contador(long restant, TextView disp, Runnable re) {
		this(restant, disp, re, false);
	}
	
	public Contador(long restant, TextView disp, Runnable re, final boolean cronoTorneos)
	{
		restante = restant;
		display = disp;
		rEnd = re;
		
		tt = new TimerTask() 
		{
			public void run() 
			{
				// The count drops before it is checked: starting at 3, the first tick shows 2 at
				// once, then 1 and 0, and the fourth tick runs rEnd.
				restante--;
				if(restante < 0)
				{
					if(rEnd != null)
					{
						rEnd.run();
					}
					
					stop();
				}
				else
				{
					if(display != null)
					{
						display.post(new Runnable() {
							public void run() 
							{
								if(display != null)
								{
									display.setText(cronoTorneos ? Functions.getFormattedTextFromSecsTorneos(restante) : Functions.getFormattedTextFromSecs(restante));
								}
							}
						});
					}
				}
			}
		};
		
		t = new Timer();
	}
	
	public void start()
	{
		if(t != null)
		{
			// A Timer rejects a task that was already scheduled or a timer that was cancelled, so
			// start works only once and not after stop.
			t.schedule(tt, 0, 1000);
		}
	}
	
	public void stop()
	{
		if(t != null)
		{
			t.cancel();
		}
		
		if(tt != null)
		{
			tt.cancel();
		}
	}
}
