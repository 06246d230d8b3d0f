package com.fennenex.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fennenex.tools.Functions;

/**
 * Countdown shown as HH:mm:ss. startCrono takes the end time and the device time it is measured
 * against, both in milliseconds. When a running countdown reaches zero it sends the handler a
 * message whose data has "isUpdate" set to true; one that starts at zero or below sends nothing.
 */
public class CronoTimeView extends TextView{
	private Handler handler;
	private Handler hTick = new Handler(Looper.getMainLooper());
	private long fin = 0;
	private boolean activo = false;
	
	public CronoTimeView(Context context) {
		super(context);
	}
	
	public CronoTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	public void startCrono(long tiempoComienzo, long ahora){
		stopCrono();
		long restante = tiempoComienzo - ahora;
		fin = SystemClock.uptimeMillis() + restante;
		activo = restante > 0;
		setText(Functions.getFormattedTextFromSecsChrono(Math.max(0, (restante + 999) / 1000)));
		if(activo) hTick.postDelayed(rTick, restante % 1000);
	}
	
	public void stopCrono(){
		activo = false;
		hTick.removeCallbacks(rTick);
	}
	
	private Runnable rTick = new Runnable() {
		@Override
		public void run() {
			if(!activo) return;
			long restante = fin - SystemClock.uptimeMillis();
			setText(Functions.getFormattedTextFromSecsChrono(Math.max(0, (restante + 999) / 1000)));
			if(restante > 0){
				hTick.postDelayed(this, Math.max(1, restante % 1000));
				return;
			}
			activo = false;
			if(handler != null){
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("isUpdate", true);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}
	};
}
