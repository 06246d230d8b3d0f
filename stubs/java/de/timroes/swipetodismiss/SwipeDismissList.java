// Stand-in for Tim Roes' SwipeToDismissUndoList (de.timroes.swipetodismiss.SwipeDismissList): a
// row of the ListView dragged sideways past half its width, or flung, slides out and is handed to
// the callback; the row is then put back, and the adapter decides what stays. No undo bar.
package de.timroes.swipetodismiss;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Follows one touched row from ACTION_DOWN to ACTION_UP or ACTION_CANCEL in its fields, and
 * cancels the list's own touch handling once the drag passes the touch slop. The library uses
 * UndoMode and the Undoable that onDismiss returns to offer an undo; this stub ignores the mode
 * argument and discards that return value.
 */
public final class SwipeDismissList implements View.OnTouchListener {
	private static final long DURACION = 200;

	private final ListView listView;
	private final OnDismissCallback callback;
	private final int slop, minFling;
	private float downX;
	private int downPosition = ListView.INVALID_POSITION;
	private View downView;
	private VelocityTracker velocity;
	private boolean swiping;

	public SwipeDismissList(ListView listView, OnDismissCallback callback, UndoMode mode) {
		this.listView = listView;
		this.callback = callback;
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		slop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity() * 16;
		listView.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downView = null;
			Rect r = new Rect();
			for (int i = 0; i < listView.getChildCount(); i++) {
				View hijo = listView.getChildAt(i);
				hijo.getHitRect(r);
				if (r.contains((int) e.getX(), (int) e.getY())) {
					downView = hijo;
					downPosition = listView.getPositionForView(hijo);
					downX = e.getRawX();
					velocity = VelocityTracker.obtain();
					velocity.addMovement(e);
					break;
				}
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (downView == null) return false;
			velocity.addMovement(e);
			float dx = e.getRawX() - downX;
			if (!swiping && Math.abs(dx) > slop) {
				swiping = true;
				listView.requestDisallowInterceptTouchEvent(true);
				MotionEvent cancel = MotionEvent.obtain(e);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				downView.setTranslationX(dx);
				downView.setAlpha(Math.max(0f, 1f - Math.abs(dx) / downView.getWidth()));
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (downView == null) return false;
			boolean estabaDeslizando = swiping;
			float deltaX = e.getRawX() - downX;
			velocity.addMovement(e);
			velocity.computeCurrentVelocity(1000);
			float vx = velocity.getXVelocity();
			boolean fuera = e.getActionMasked() == MotionEvent.ACTION_UP && swiping
					&& (Math.abs(deltaX) > downView.getWidth() / 2 || (Math.abs(vx) > minFling && vx * deltaX > 0));
			final View vista = downView;
			final int posicion = downPosition;
			if (fuera) {
				vista.animate().translationX(deltaX > 0 ? vista.getWidth() : -vista.getWidth()).alpha(0).setDuration(DURACION)
						.withEndAction(new Runnable() {
							public void run() {
								callback.onDismiss(listView, posicion);
								vista.setTranslationX(0);
								vista.setAlpha(1);
							}
						});
			} else {
				vista.animate().translationX(0).alpha(1).setDuration(DURACION);
			}
			velocity.recycle();
			velocity = null;
			downView = null;
			downPosition = ListView.INVALID_POSITION;
			swiping = false;
			return estabaDeslizando;
		}
		return false;
	}

	public interface OnDismissCallback {
		Undoable onDismiss(ListView listView, int position);
	}

	public static abstract class Undoable {
	}

	public enum UndoMode {
		SINGLE_UNDO
	}
}
