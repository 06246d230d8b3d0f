/*
 * The clock is driven by rTick, which runs on the main looper: each tick either fires the earliest
 * pending goal, ends the match, or advances one minute and redraws. Pausing removes the pending
 * tick. Resuming posts one, so a goal or end runnable may call resume() itself to continue. The
 * goals list is kept sorted, so only its head is checked on each tick. A typical order of calls is
 * resetCrono, addGolMarcado for each goal, setOnceMatchEnd, then resume.
 */
package com.fennenex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Match clock: a dial with the minute, 90 minutes in about 9 seconds. It starts paused. When it
 * reaches a goal's minute it pauses and runs that goal's runnable; resume() goes on. After 90
 * minutes and the last goal it runs the match-end runnable once.
 */
public class CronoView extends View{
	private static final int MINUTOS = 90;
	/**
	 * 90 minutes at 100 ms each give about 9000 ms of running time, not counting pauses at goals.
	 */
	private static final int MS_POR_MINUTO = 100;
	private int minuto = 0;
	private boolean enMarcha = false;
	/**
	 * Sorted by minute, so index 0 is always the next goal to fire.
	 */
	private List<Gol> goles = new ArrayList<Gol>();
	private Runnable onceMatchEnd;
	private Handler h = new Handler(Looper.getMainLooper());
	private Paint pFondo, pArco, pTexto;
	private RectF rect = new RectF();
	
	public CronoView(Context context) {
		super(context);
		init();
	}
	
	public CronoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		pFondo = new Paint(Paint.ANTI_ALIAS_FLAG);
		pFondo.setColor(Color.argb(180, 0, 0, 0));
		pArco = new Paint(Paint.ANTI_ALIAS_FLAG);
		pArco.setColor(Color.rgb(0x33, 0xCC, 0x00));
		pArco.setStyle(Paint.Style.STROKE);
		pTexto = new Paint(Paint.ANTI_ALIAS_FLAG);
		pTexto.setColor(Color.WHITE);
		pTexto.setTextAlign(Paint.Align.CENTER);
		pTexto.setFakeBoldText(true);
	}
	
	public void resetCrono(){
		// Pausing first removes any pending tick, so no tick runs against the state being cleared.
		pause();
		minuto = 0;
		goles.clear();
		onceMatchEnd = null;
		invalidate();
	}
	
	public void addGolMarcado(int minuto, Runnable r){
		goles.add(new Gol(minuto, r));
		// Stable sort: goals of the same minute keep the order they were added in.
		Collections.sort(goles, new Comparator<Gol>() {
			@Override
			public int compare(Gol g1, Gol g2) {
				return g1.minuto < g2.minuto ? -1 : (g1.minuto > g2.minuto ? 1 : 0);
			}
		});
	}
	
	public void setOnceMatchEnd(Runnable r){
		onceMatchEnd = r;
	}
	
	public void resume(){
		// Without this guard a second resume would start a second chain of ticks and the clock
		// would run twice as fast.
		if(enMarcha) return;
		enMarcha = true;
		h.post(rTick);
	}
	
	public void pause(){
		enMarcha = false;
		h.removeCallbacks(rTick);
	}
	
	private Runnable rTick = new Runnable() {
		@Override
		public void run() {
			if(!enMarcha) return;
			// A goal fires once the clock has reached its minute. A goal at minute 0 fires before
			// the first increment, and one added for a minute already passed fires on the next
			// tick.
			if(!goles.isEmpty() && goles.get(0).minuto <= minuto){
				pause();
				// The goal is removed before its runnable runs, so a resume() called inside the
				// runnable does not meet the same goal again.
				goles.remove(0).r.run();
				return;
			}
			// Goals past 90 keep the clock counting. For example, with a goal at 95 the minute
			// climbs to 95, the goal fires, and the end comes on the tick after resume.
			if(minuto >= MINUTOS && goles.isEmpty()){
				pause();
				// The field is cleared before the call, so the end runnable runs at most once even
				// if it resumes the clock.
				Runnable r = onceMatchEnd;
				onceMatchEnd = null;
				if(r != null) r.run();
				return;
			}
			minuto++;
			invalidate();
			h.postDelayed(this, MS_POR_MINUTO);
		}
	};
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 64 dp on each side; resolveSize lets an exact or at-most parent size override
		// it.
		int tam = (int) (64 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(tam, widthMeasureSpec), resolveSize(tam, heightMeasureSpec));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float lado = Math.min(getWidth(), getHeight());
		// The arc's stroke is a twelfth of the side, and rect is inset by that amount so the
		// stroke stays inside the background circle.
		float grosor = lado / 12;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		canvas.drawCircle(cx, cy, lado / 2, pFondo);
		pArco.setStrokeWidth(grosor);
		rect.set(cx - lado/2 + grosor, cy - lado/2 + grosor, cx + lado/2 - grosor, cy + lado/2 - grosor);
		// The sweep starts at the top (-90 degrees) and is capped at 90 minutes; minute 45 gives
		// 180 degrees, and minute 95 still draws a full circle.
		canvas.drawArc(rect, -90, 360f * Math.min(minuto, MINUTOS) / MINUTOS, false, pArco);
		pTexto.setTextSize(lado / 3);
		// ascent is negative, so subtracting half of descent plus ascent centres the text
		// vertically on cy.
		canvas.drawText(minuto + "'", cx, cy - (pTexto.descent() + pTexto.ascent()) / 2, pTexto);
	}
	
	private static class Gol{
		int minuto;
		Runnable r;
		Gol(int minuto, Runnable r){
			this.minuto = minuto;
			this.r = r;
		}
	}
}
