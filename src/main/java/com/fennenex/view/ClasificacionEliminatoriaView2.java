/*
 * Draws a two-sided knockout bracket from a tournament JSON object as one horizontal row of
 * columns. The left half runs from the round of 32 inward, the final sits in the middle, and the
 * right half mirrors the left going outward. A background thread inflates each round column and
 * its connector column, fills the match cells and sets each cell's top margin from
 * getVerticalMargin, then posts a numbered message so mHandler attaches the stored view to this
 * layout. Columns therefore appear in the order the messages are sent, and the full flag makes
 * every later round shift its spacing by one level.
 */
package com.fennenex.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennenex.commons.Layer;
import com.fennenex.core.R;
import com.fennenex.data.Config;
import com.fennenex.data.Lang;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;

import org.json.JSONObject;

public class ClasificacionEliminatoriaView2 extends LinearLayout{
	
	/**
	 * Rounds are looked up in the "jornadas" object by these numbers as strings, so the round of
	 * 32 is read under the key "-7". A round is drawn only when isNull reports its key as present
	 * and not JSON null.
	 */
	private static final int ROUND_ROUND_OF_32 = -7;
	private static final int ROUND_OCTAVEFINAL = -6;
	private static final int ROUND_QUARTERFINAL = -5;
	private static final int ROUND_SEMIFINAL = -4;
	private static final int ROUND_FINAL = -3;
	
	/**
	 * Round columns are filled on the render thread and read later by mHandler when it attaches
	 * them. The izq_ fields form the left half, the der_ fields the right half, and izq_1 holds
	 * the centre column.
	 */
	private RelativeLayout izq_16, izq_8, izq_4, izq_2, izq_1;
	/**
	 * Connector columns placed between two round columns; each of their children spans from the
	 * centre of one cell to the centre of the next cell in the outer round.
	 */
	private RelativeLayout uniones_8_4_izq, uniones_4_2_izq, uniones_2_1_izq, uniones_final_izq;
	private RelativeLayout der_16, der_8, der_4, der_2;
	private RelativeLayout uniones_8_4_der, uniones_4_2_der, uniones_2_1_der, uniones_final_der;
	
	private TDSEliminatoria tdse;
	private JSONObject torneo;
	/**
	 * Set only when a round of 32 exists. Without it, each later round takes the spacing of the
	 * round one step further out, so the octave-final column is packed like a round-of-32 column.
	 */
	private boolean full = false;
	
	/**
	 * Cell height and the gap between pairs, both in dp, feed getVerticalMargin. The connectors
	 * add 23, half the cell height, to reach a cell's vertical centre.
	 */
	private static final int HEIGHT_CELDA_IN_DP = 46;
	private static final int TOP_MARGIN_IN_DP = 30;
	
	public ClasificacionEliminatoriaView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ClasificacionEliminatoriaView2(Context context) {
		super(context);
	}
	
	public void init(JSONObject t, TDSEliminatoria tdse) {
		this.setOrientation(HORIZONTAL);
		this.torneo = t;
		this.tdse = tdse;
		// When t is null nothing is cleared or built, and the current views and full stay as they
		// were. Otherwise the old bracket is removed and the new one arrives asynchronously
		// through mHandler.
		if(t != null){
			this.removeAllViews();
			this.full = false;
			new ThreadRender().start();
		}
	}
	
	/**
	 * The columns are built strictly left to right. Each builder posts to the same Handler in that
	 * order, so the addView calls place the columns in this order across the horizontal row. The
	 * right half has to come after the final and run outward so that it mirrors the left half.
	 */
	private class ThreadRender extends Thread{
		@Override
		public void run(){
			// Gives this thread its own Looper, so code that needs one on the current thread does
			// not fail; loop() is never called here.
			Looper.prepare();
			currentThread().setPriority(Thread.MAX_PRIORITY);
			add16avos(true);
			add8avos(true);
			addCuartos(true);
			addSemifinales(true);
			addFinal();
			addSemifinales(false);
			addCuartos(false);
			add8avos(false);
			add16avos(false);
		}
	}
	
	private void add16avos(boolean izquierda) {
		// The left round of 32 takes matches p1 upward, child i taking p(i+1). Child 0 keeps its
		// inflated position, which agrees with getVerticalMargin returning 0 for index 0. Each
		// later child gets its absolute top offset inside the RelativeLayout column.
		if(izquierda && !torneo.optJSONObject("jornadas").isNull(String.valueOf(ROUND_ROUND_OF_32))) {
			// This runs before any other round is built, because the left round of 32 is the first
			// call. Every later column reads the flag to choose its spacing.
			full = true;
			izq_16 = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column8_izq, ClasificacionEliminatoriaView2.this, false);
			if(izq_16 != null) {
				JSONObject p1 = torneo.optJSONObject("jornadas").optJSONObject(String.valueOf(ROUND_ROUND_OF_32)).optJSONObject("p1");
				fillItemData(izq_16.getChildAt(0), p1);
				for (int i = 1; i < izq_16.getChildCount(); i++) {
					JSONObject ptmp = torneo.optJSONObject("jornadas").optJSONObject(String.valueOf(ROUND_ROUND_OF_32)).optJSONObject("p"+(i+1));
					fillItemData(izq_16.getChildAt(i), ptmp);
					// For i=3 the offset is 198dp: 61 for i=1, then 61+46+30 = 137 for i=2, then
					// 137+46+15 = 198.
					int vertical_margin = (int)Functions.convertDpToPixel(getVerticalMargin(ROUND_ROUND_OF_32, i));
					LinearLayout ll_child = ((LinearLayout)izq_16.getChildAt(i));
					MarginLayoutParams lp = (RelativeLayout.LayoutParams)ll_child.getLayoutParams();
					lp.topMargin = vertical_margin;
					ll_child.setLayoutParams(lp);
				}
				mHandler.sendEmptyMessage(101);
				// On the left, the connectors are built and posted after their column, which puts
				// them to its right, toward the centre.
				addUniones8_4(izquierda);
			}
		}
		else if(!izquierda && !torneo.optJSONObject("jornadas").isNull(String.valueOf(ROUND_ROUND_OF_32))) {
			full = true;
			der_16 = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column8_der, ClasificacionEliminatoriaView2.this, false);
			if(der_16 != null) {
				// On the right, the connector column is posted before this column, which puts it
				// on the inner side between this round and the next.
				addUniones8_4(izquierda);
				// The right half reads matches from p9 onward, with child i taking p(i+9).
				JSONObject p1 = torneo.optJSONObject("jornadas").optJSONObject(String.valueOf(ROUND_ROUND_OF_32)).optJSONObject("p9");
				fillItemData(der_16.getChildAt(0), p1);
				for (int i = 1; i < der_16.getChildCount(); i++) {
					JSONObject ptmp = torneo.optJSONObject("jornadas").optJSONObject(String.valueOf(ROUND_ROUND_OF_32)).optJSONObject("p"+(i+9));
					fillItemData(der_16.getChildAt(i), ptmp);
					int vertical_margin = (int)Functions.convertDpToPixel(getVerticalMargin(ROUND_ROUND_OF_32, i));
					LinearLayout ll_child = ((LinearLayout)der_16.getChildAt(i));
					MarginLayoutParams lp = (RelativeLayout.LayoutParams)ll_child.getLayoutParams();
					lp.topMargin = vertical_margin;
					ll_child.setLayoutParams(lp);
				}
				// This message is the last one the right half sends. Its handler also calls
				// tdse.setup(); without a round of 32, message 118 calls setup instead.
				mHandler.sendEmptyMessage(116);
			}
		}
		else if(!izquierda) {
			mHandler.sendEmptyMessage(118);
		}
	}
	
	/**
	 * Connector child i joins cells 2i and 2i+1 of the round-of-32 column. Its top is the centre
	 * of cell 2i and its height reaches the centre of cell 2i+1.
	 */
	private void addUniones8_4(boolean izquierda) {
		if(izquierda) {
			uniones_8_4_izq = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column8_izq_curvas, ClasificacionEliminatoriaView2.this, false);
			for (int i = 0; i < uniones_8_4_izq.getChildCount(); i++) {
				View child = uniones_8_4_izq.getChildAt(i);
				int vertical_margin = (int)Functions.convertDpToPixel(getVerticalMargin(ROUND_ROUND_OF_32, i*2)+23);
				// For i=1 the top is 137+23 = 160dp and the bottom is 198+23 = 221dp, so the
				// height is 61dp. Each end is converted to pixels separately before the
				// subtraction.
				int child_height = (int)Functions.convertDpToPixel(getVerticalMargin(ROUND_ROUND_OF_32, i*2+1)+23)-vertical_margin;
				MarginLayoutParams lp = (RelativeLayout.LayoutParams)child.getLayoutParams();
				lp.topMargin = vertical_margin;
				lp.height = child_height;
				child.setLayoutParams(lp);
			}
			mHandler.sendEmptyMessage(102);
		} else {
			uniones_8_4_der = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column8_izq_curvas, ClasificacionEliminatoriaView2.this, false);
			for (int i = 0; i < uniones_8_4_der.getChildCount(); i++) {
				// The right side reuses the left-side connector layout, casts each child to
				// CurveView and calls setDirection(false) on it. The children of that layout must
				// therefore be CurveView instances for this branch to run.
				CurveView child = (CurveView)uniones_8_4_der.getChildAt(i);
				child.setDirection(false);
				int vertical_margin = (int)Functions.convertDpToPixel(getVerticalMargin(ROUND_ROUND_OF_32, i*2)+23);				
				int child_height = (int)Functions.convertDpToPixel(getVerticalMargin(ROUND_ROUND_OF_32, i*2+1)+23)-vertical_margin;
				MarginLayoutParams lp = (RelativeLayout.LayoutParams)child.getLayoutParams();
				lp.topMargin = vertical_margin;
				lp.height = child_height;
				child.setLayoutParams(lp);
			}
			mHandler.sendEmptyMessage(115);
		}
	}
	
	/**
	 * The left side takes p(i+1) and the right side p(i+5). With full, cell i sits midway between
	 * round-of-32 cells 2i and 2i+1; without it, the column is spaced as an outermost round.
	 */
	private void add8avos(boolean izquierda) {
		if(izquierda && !torneo.optJSONObject("jornadas").isNull(String.valueOf(ROUND_OCTAVEFINAL))) {
			izq_8 = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column4_izq, ClasificacionEliminatoriaView2.this, false);
			if(izq_8 != null) {
				for (int i = 0; i < izq_8.getChildCount(); i++) {
					JSONObject ptmp = torneo.optJSONObject("jornadas").optJSONObject(String.valueOf(ROUND_OCTAVEFINAL)).optJSONObject("p"+(i+1));
					fillItemData(izq_8.getChildAt(i), ptmp);
					// With full, i=1 gives 137 + (198-137)/2 = 167dp. Without full, it gives
					// 137dp.
					int vertical_margin = (int)Functions.convertDpToPixel(getVerticalMargin(full?ROUND_OCTAVEFINAL:ROUND_ROUND_OF_32, i));
					LinearLayout ll_child = ((LinearLayout)izq_8.getChildAt(i));
					MarginLayoutParams lp = (RelativeLayout.LayoutParams)ll_child.getLayoutParams();
					lp.topMargin = vertical_margin;
					ll_child.setLayoutParams(lp);
				}
				mHandler.sendEmptyMessage(103);
				addUniones4_2(izquierda);
			}
		}
		else if (!izquierda && !torneo.optJSONObject("jornadas").isNull(String.valueOf(ROUND_OCTAVEFINAL))) {
			der_8 = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column4_der, ClasificacionEliminatoriaView2.this, false);
			if(der_8 != null) {
				addUniones4_2(izquierda);
				for (int i = 0; i < der_8.getChildCount(); i++) {
					JSONObject ptmp = torneo.optJSONObject("jornadas").optJSONObject(String.valueOf(ROUND_OCTAVEFINAL)).optJSONObject("p"+(i+5));
					fillItemData(der_8.getChildAt(i), ptmp);
					int vertical_margin = (int)Functions.convertDpToPixel(getVerticalMargin(full?ROUND_OCTAVEFINAL:ROUND_ROUND_OF_32, i));
					LinearLayout ll_child = ((LinearLayout)der_8.getChildAt(i));
					MarginLayoutParams lp = (RelativeLayout.LayoutParams)ll_child.getLayoutParams();
					lp.topMargin = vertical_margin;
					ll_child.setLayoutParams(lp);
				}
				mHandler.sendEmptyMessage(114);
			}
		}
	}
	
	/**
	 * Joins consecutive pairs of cells in the octave-final column, using the same full test as
	 * add8avos so that each end meets a cell centre. With full, child 0 runs from 30+23 = 53dp to
	 * 167+23 = 190dp.
	 */
	private void addUniones4_2(boolean izquierda) {
		if(izquierda) {
			uniones_4_2_izq = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column4_izq_curvas, ClasificacionEliminatoriaView2.this, false);
			for (int i = 0; i < uniones_4_2_izq.getChildCount(); i++) {
				View child = uniones_4_2_izq.getChildAt(i);
				int vertical_margin = (int)Functions.convertDpToPixel(getVerticalMargin(full?ROUND_OCTAVEFINAL:ROUND_ROUND_OF_32, i*2)+23);
				int child_height = (int)Functions.convertDpToPixel(getVerticalMargin(full?ROUND_OCTAVEFINAL:ROUND_ROUND_OF_32, i*2+1)+23)-vertical_margin;
				MarginLayoutParams lp = (RelativeLayout.LayoutParams)child.getLayoutParams();
				lp.topMargin = vertical_margin;
				lp.height = child_height;
				child.setLayoutParams(lp);
			}
			mHandler.sendEmptyMessage(104);
		} else {
			uniones_4_2_der = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column4_izq_curvas, ClasificacionEliminatoriaView2.this, false);
			for (int i = 0; i < uniones_4_2_der.getChildCount(); i++) {
				CurveView child = (CurveView)uniones_4_2_der.getChildAt(i);
				child.setDirection(false);
				int vertical_margin = (int)Functions.convertDpToPixel(getVerticalMargin(full?ROUND_OCTAVEFINAL:ROUND_ROUND_OF_32, i*2)+23);				
				int child_height = (int)Functions.convertDpToPixel(getVerticalMargin(full?ROUND_OCTAVEFINAL:ROUND_ROUND_OF_32, i*2+1)+23)-vertical_margin;
				MarginLayoutParams lp = (RelativeLayout.LayoutParams)child.getLayoutParams();
				lp.topMargin = vertical_margin;
				lp.height = child_height;
				child.setLayoutParams(lp);
			}
			mHandler.sendEmptyMessage(113);
		}
	}
	
	/**
	 * The left side takes p(i+1) and the right side p(i+3). With full, cell i is centred over
	 * round-of-32 cells 4i to 4i+3; without it, the column takes the octave-final positions.
	 */
	private void addCuartos(boolean izquierda) {
		if(izquierda && !torneo.optJSONObject("jornadas").isNull(String.valueOf(ROUND_QUARTERFINAL))) {
			izq_4 = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column2_izq, ClasificacionEliminatoriaView2.this, false);
			if(izq_4 != null) {
				for (int i = 0; i < izq_4.getChildCount(); i++) {
					JSONObject ptmp = torneo.optJSONObject("jornadas").optJSONObject(String.valueOf(ROUND_QUARTERFINAL)).optJSONObject("p"+(i+1));
					fillItemData(izq_4.getChildAt(i), ptmp);
					// With full, i=1 gives 274 + (472-274)/2 = 373dp. Without full, it gives the
					// octave-final value of 167dp.
					int vertical_margin = (int)Functions.convertDpToPixel(getVerticalMargin(full?ROUND_QUARTERFINAL:ROUND_OCTAVEFINAL, i));
					LinearLayout ll_child = ((LinearLayout)izq_4.getChildAt(i));
					MarginLayoutParams lp = (RelativeLayout.LayoutParams)ll_child.getLayoutParams();
					lp.topMargin = vertical_margin;
					ll_child.setLayoutParams(lp);
				}
				mHandler.sendEmptyMessage(105);
				addUniones2_1(izquierda);
			}
		} else if(!izquierda && !torneo.optJSONObject("jornadas").isNull(String.valueOf(ROUND_QUARTERFINAL))) {
			der_4 = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column2_der, ClasificacionEliminatoriaView2.this, false);
			if(der_4 != null) {
				addUniones2_1(izquierda);
				for (int i = 0; i < der_4.getChildCount(); i++) {
					JSONObject p1 = torneo.optJSONObject("jornadas").optJSONObject(String.valueOf(ROUND_QUARTERFINAL)).optJSONObject("p"+(i+3));
					fillItemData(der_4.getChildAt(i), p1);
					int vertical_margin = (int)Functions.convertDpToPixel(getVerticalMargin(full?ROUND_QUARTERFINAL:ROUND_OCTAVEFINAL, i));
					LinearLayout ll_child = ((LinearLayout)der_4.getChildAt(i));
					MarginLayoutParams lp = (RelativeLayout.LayoutParams)ll_child.getLayoutParams();
					lp.topMargin = vertical_margin;
					ll_child.setLayoutParams(lp);
				}
				mHandler.sendEmptyMessage(112);
			}
		}
	}
	
	/**
	 * Joins quarterfinal cells 2i and 2i+1 from centre to centre. With full, child 0 spans from
	 * 99+23 = 122dp to 373+23 = 396dp.
	 */
	private void addUniones2_1(boolean izquierda) {
		if(izquierda) {
			uniones_2_1_izq = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column2_izq_curvas, ClasificacionEliminatoriaView2.this, false);
			for (int i = 0; i < uniones_2_1_izq.getChildCount(); i++) {
				View child = uniones_2_1_izq.getChildAt(i);
				int vertical_margin = (int)Functions.convertDpToPixel(getVerticalMargin(full?ROUND_QUARTERFINAL:ROUND_OCTAVEFINAL, i*2)+23);
				int child_height = (int)Functions.convertDpToPixel(getVerticalMargin(full?ROUND_QUARTERFINAL:ROUND_OCTAVEFINAL, i*2+1)+23)-vertical_margin;
				MarginLayoutParams lp = (RelativeLayout.LayoutParams)child.getLayoutParams();
				lp.topMargin = vertical_margin;
				lp.height = child_height;
				child.setLayoutParams(lp);
			}
			mHandler.sendEmptyMessage(106);
		} else {
			uniones_2_1_der = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column2_izq_curvas, ClasificacionEliminatoriaView2.this, false);
			for (int i = 0; i < uniones_2_1_der.getChildCount(); i++) {
				CurveView child = (CurveView)uniones_2_1_der.getChildAt(i);
				child.setDirection(false);
				int vertical_margin = (int)Functions.convertDpToPixel(getVerticalMargin(full?ROUND_QUARTERFINAL:ROUND_OCTAVEFINAL, i*2)+23);				
				int child_height = (int)Functions.convertDpToPixel(getVerticalMargin(full?ROUND_QUARTERFINAL:ROUND_OCTAVEFINAL, i*2+1)+23)-vertical_margin;
				MarginLayoutParams lp = (RelativeLayout.LayoutParams)child.getLayoutParams();
				lp.topMargin = vertical_margin;
				lp.height = child_height;
				child.setLayoutParams(lp);
			}
			mHandler.sendEmptyMessage(111);
		}
	}
	
	/**
	 * Each side has one semifinal cell: p1 on the left and p2 on the right. With full it sits at
	 * 236dp, which is half of round-of-32 cell 7's offset; without full it takes quarterfinal cell
	 * 0's position, 99dp.
	 */
	private void addSemifinales(boolean izquierda) {
		int vertical_margin;
		LinearLayout ll_child;
		RelativeLayout.LayoutParams lp;
		JSONObject ptmp;
		
		if(izquierda && !torneo.optJSONObject("jornadas").isNull(String.valueOf(ROUND_SEMIFINAL))) {
			izq_2 = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column1_izq, ClasificacionEliminatoriaView2.this, false);
			if(izq_2 != null) {

				ptmp = torneo.optJSONObject("jornadas").optJSONObject(String.valueOf(ROUND_SEMIFINAL)).optJSONObject("p1");
				fillItemData(izq_2.getChildAt(0), ptmp);
				vertical_margin = (int)Functions.convertDpToPixel(getVerticalMargin(full?ROUND_SEMIFINAL:ROUND_QUARTERFINAL, 0));
				ll_child = ((LinearLayout)izq_2.getChildAt(0));
				lp = (RelativeLayout.LayoutParams)ll_child.getLayoutParams();
				lp.topMargin = vertical_margin;
				ll_child.setLayoutParams(lp);
				mHandler.sendEmptyMessage(107);
				// On the left, the connector toward the final is posted after the semifinal, so it
				// lands between the semifinal and the final.
				addUnionesFinal(full, izquierda);
			}
		} 
		else if (!izquierda && !torneo.optJSONObject("jornadas").isNull(String.valueOf(ROUND_SEMIFINAL))) {
			der_2 = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column1_der, ClasificacionEliminatoriaView2.this, false);
			if(der_2 != null) {
				ptmp = torneo.optJSONObject("jornadas").optJSONObject(String.valueOf(ROUND_SEMIFINAL)).optJSONObject("p2");
				fillItemData(der_2.getChildAt(0), ptmp);
				vertical_margin = (int)Functions.convertDpToPixel(getVerticalMargin(full?ROUND_SEMIFINAL:ROUND_QUARTERFINAL, 0));
				ll_child = ((LinearLayout)der_2.getChildAt(0));
				lp = (RelativeLayout.LayoutParams)ll_child.getLayoutParams();
				lp.topMargin = vertical_margin;
				ll_child.setLayoutParams(lp);
				// On the right, this posts 117 before 110 below, so the connector sits between the
				// final and the right semifinal.
				addUnionesFinal(full, izquierda);
				mHandler.sendEmptyMessage(110);
			}
		}
	}
	
	/**
	 * Only child 0 of the connector layout is positioned, as a flat segment at the semifinal
	 * cell's centre; with full its top is 236+23 = 259dp. The full parameter receives the field's
	 * value. The height of 2 is applied directly in pixels, while the top margin is converted from
	 * dp.
	 */
	private void addUnionesFinal(boolean full,boolean izquierda) {
		if(izquierda) {
			uniones_final_izq = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column2_izq_curvas, ClasificacionEliminatoriaView2.this, false);
			View child = uniones_final_izq.getChildAt(0);
			int vertical_margin = (int)Functions.convertDpToPixel(getVerticalMargin(full?ROUND_SEMIFINAL:ROUND_QUARTERFINAL, 0)+23);
			int child_height = 2;
			MarginLayoutParams lp = (RelativeLayout.LayoutParams)child.getLayoutParams();
			lp.topMargin = vertical_margin;
			lp.height = child_height;
			child.setLayoutParams(lp);
			mHandler.sendEmptyMessage(108);
		} else {
			uniones_final_der = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column2_izq_curvas, ClasificacionEliminatoriaView2.this, false);
			View child = uniones_final_der.getChildAt(0);
			int vertical_margin = (int)Functions.convertDpToPixel(getVerticalMargin(full?ROUND_SEMIFINAL:ROUND_QUARTERFINAL, 0)+23);
			int child_height = 2;
			MarginLayoutParams lp = (RelativeLayout.LayoutParams)child.getLayoutParams();
			lp.topMargin = vertical_margin;
			lp.height = child_height;
			child.setLayoutParams(lp);
			mHandler.sendEmptyMessage(117);
		}
	}
	
	/**
	 * Builds one centre column from the final-round entries p1 and p2. Unlike the other rounds, it
	 * positions the whole column rather than a child inside it, and there is no right-hand
	 * counterpart.
	 */
	private void addFinal() {
		if(!torneo.optJSONObject("jornadas").isNull(String.valueOf(ROUND_FINAL))) {
			izq_1 = (RelativeLayout) Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_columnfinal_izq, ClasificacionEliminatoriaView2.this, false);
			if(izq_1 != null) {
				// The semifinal offset here does not depend on full, so the result is always 236/2
				// = 118 minus a constant. That gives 118+70 = 188dp with full and 118-65 = 53dp
				// without it.
				int vertical_margin = (int)Functions.convertDpToPixel((getVerticalMargin(ROUND_SEMIFINAL, 0)/2-(full?-70:65)));
				JSONObject ptmp = torneo.optJSONObject("jornadas").optJSONObject(String.valueOf(ROUND_FINAL)).optJSONObject("p1");
				JSONObject ptmp2 = torneo.optJSONObject("jornadas").optJSONObject(String.valueOf(ROUND_FINAL)).optJSONObject("p2");
				fillItemDataFinal(izq_1, ptmp, ptmp2);
				// Inside this LinearLayout subclass, LayoutParams resolves to
				// LinearLayout.LayoutParams, because the column is a direct child of this row.
				MarginLayoutParams lp = (LayoutParams)izq_1.getLayoutParams();
				lp.topMargin = vertical_margin;
				izq_1.setLayoutParams(lp);
				mHandler.sendEmptyMessage(109);
			}
		}
	}
	
	/**
	 * This Handler is created when the view is constructed, so it runs on that thread's Looper.
	 * Each case only attaches the view the render thread stored in the matching field. Messages
	 * 101 to 109 cover the left half and the final, and 110 to 118 the right half; the row's order
	 * comes from the send order, not from these numbers.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			//IZQUIERDA
			case 101: 
				addView(izq_16);
				break;
			case 102:
				addView(uniones_8_4_izq);
				break;
			case 103:
				addView(izq_8);
				break;
			case 104:
				addView(uniones_4_2_izq);
				break;
			case 105:
				addView(izq_4);
				break;
			case 106:
				addView(uniones_2_1_izq);
				break;
			case 107:
				addView(izq_2);
				break;
			case 108:
				addView(uniones_final_izq);
				break;
			case 109:
				addView(izq_1);
				break;
				
			//DERECHA
			case 110: 
				addView(der_2);
				break;
			case 111:
				addView(uniones_2_1_der);
				break;
			case 112:
				addView(der_4);
				break;
			case 113:
				addView(uniones_4_2_der);
				break;
			case 114:
				addView(der_8);
				break;
			case 115:
				addView(uniones_8_4_der);
				break;
			case 116:
				addView(der_16);
				tdse.setup();
				break;
			case 117:
				addView(uniones_final_der);
				break;
			case 118:
				tdse.setup();
				break;
			}
		};
	};
	
	/**
	 * Returns a cell's top offset in dp within its column. Round-of-32 cells are 46dp tall, with a
	 * 15dp gap inside a pair and 30dp between pairs, giving offsets 0, 61, 137, 198, 274, 335, 411
	 * and 472 for i = 0 to 7. Octave-final i lies midway between cells 2i and 2i+1, and
	 * quarterfinal i midway between 4i and 4i+3. The semifinal is 472/2 = 236 for any i, and any
	 * other round value gives 0.
	 */
	private int getVerticalMargin(int tipo, int i) {
		int value = 0;
		
		if(tipo == ROUND_ROUND_OF_32) {
			if(i == 0) value = 0;
			else if(i == 1) value = HEIGHT_CELDA_IN_DP+15;
			else value = getVerticalMargin(tipo,i-1)+HEIGHT_CELDA_IN_DP+(TOP_MARGIN_IN_DP/(i%2==0?1:2));
		}
		else if(tipo == ROUND_OCTAVEFINAL)
			value = getVerticalMargin(ROUND_ROUND_OF_32,i*2)+(getVerticalMargin(ROUND_ROUND_OF_32,i*2+1)+HEIGHT_CELDA_IN_DP-getVerticalMargin(ROUND_ROUND_OF_32,i*2)-HEIGHT_CELDA_IN_DP)/2;
		else if(tipo == ROUND_QUARTERFINAL)
			value = getVerticalMargin(ROUND_ROUND_OF_32, i*4)+(getVerticalMargin(ROUND_ROUND_OF_32, (i+1)*4-1)-getVerticalMargin(ROUND_ROUND_OF_32, i*4))/2;
		else if(tipo == ROUND_SEMIFINAL)
			value = getVerticalMargin(ROUND_ROUND_OF_32, 7)/2;
		
		return value;
	}
	
	
	/**
	 * Fills one match cell with both teams' names, first- and second-leg goals and shields. The
	 * cell is left as inflated when the view or the match is null, or when either team object is
	 * missing.
	 */
	private void fillItemData(View v, JSONObject p) {
		if(p != null && v != null) {
			JSONObject local = p.optJSONObject("local");
			JSONObject visitante = p.optJSONObject("visitante");

			if(local != null && visitante != null) {
				((TextView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_nombre_1)).setText(local.optString("nombre"));
				((TextView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_local_goles_1)).setText(local.optString("goles"));
				((TextView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_local_goles_vuelta_1)).setText(local.optString("goles_vuelta"));
				// Shield URLs are built from the team's id_equipo, so team 12 gives
				// "mobile.shield_12.png". optInt yields 0 when the key is missing.
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+local.optInt("id_equipo")+".png"), (ImageView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_single_iv_shield_1), AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
				// Only the home side is compared with the signed-in user, and it uses "id" rather
				// than "id_equipo". On a match, the highlight background is chosen by
				// Config.id_equipo, not by the row's own team. The away name's colour is never set
				// here.
				if(local.optInt("id") == Usuario.getInstance().getUserId()) {
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.champions_yourteam_"+Config.id_equipo+".png"), (ImageView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_single_iv_fondo_1), AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
					((TextView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_nombre_1)).setTextColor(Color.parseColor("#ffffff"));
				}
				else ((TextView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_nombre_1)).setTextColor(Color.parseColor("#333333"));
				
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+visitante.optInt("id_equipo")+".png"), (ImageView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_single_iv_shield_2), AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
				((TextView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_nombre_2)).setText(visitante.optString("nombre"));
				((TextView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_visitante_goles_2)).setText(visitante.optString("goles"));
				((TextView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_visitante_goles_vuelta_2)).setText(visitante.optString("goles_vuelta"));
			}
		}
	}
	
	/**
	 * The "final" and "tercer_puesto" labels are set whenever v and p exist. Team names and
	 * shields are filled only when both p and p2 carry home and away teams, so a null p2 leaves
	 * the final's teams blank as well. Slots 1 and 2 show p's teams and slots 3 and 4 show p2's.
	 */
	private void fillItemDataFinal(View v, JSONObject p, JSONObject p2) {
		if(p != null && v != null) {
			JSONObject local = p.optJSONObject("local");
			JSONObject visitante = p.optJSONObject("visitante");
			// When p2 is null, local_2 and visitante_2 stay null, which skips the whole team block
			// below.
			JSONObject local_2 = p2 != null ? p2.optJSONObject("local") : null;
			JSONObject visitante_2 = p2 != null ? p2.optJSONObject("visitante") : null;			

			((TextView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_tv_final)).setText(Lang.get("torneos", "final"));
			((TextView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_tv_34)).setText(Lang.get("torneos", "tercer_puesto"));
			
			if(local != null && visitante != null && local_2 != null && visitante_2 != null) {
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+local.optInt("id_equipo")+".png"), (ImageView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_izq_iv_escudo_1), AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
				((TextView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_izq_tv_nombre_1)).setText(local.optString("nombre"));
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+visitante.optInt("id_equipo")+".png"), (ImageView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_izq_iv_escudo_2), AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
				((TextView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_izq_tv_nombre_2)).setText(visitante.optString("nombre"));
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+local_2.optInt("id_equipo")+".png"), (ImageView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_izq_iv_escudo_3), AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
				((TextView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_izq_tv_nombre_3)).setText(local_2.optString("nombre"));
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+visitante_2.optInt("id_equipo")+".png"), (ImageView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_izq_iv_escudo_4), AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
				((TextView)v.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_izq_tv_nombre_4)).setText(visitante_2.optString("nombre"));
			}
		}
	}
}
