/*
 * Breaks the links between views and their drawables and empties every ViewGroup in a tree, so the
 * tree can be collected. There are three ways to do this: a recursive walk, an iterative walk that
 * uses a list as a FIFO queue, or an AsyncTask. The AsyncTask walks the tree on a background
 * thread and hands each non-empty group to the UI thread for removeAllViews. It then requests
 * garbage collection and logs heap figures.
 */
package com.fennenex.memory;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Debug;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennenex.tools.Functions;

import java.util.ArrayList;

/**
 * Clase que libera la memoria de una view.
 */
public class LiberarMemoria 
{
	/**
	 * Log tag used by every message this class writes.
	 */
	public static String TAG = "MEMORY";
	
	/**
	 * Recursive depth-first walk that clears the callbacks of ImageView drawables and backgrounds;
	 * a null view is ignored and a failing removeAllViews is swallowed.
	 */
	public static void unbindDrawablesSingle(View view) {
		if (view != null) {
			if(view instanceof ImageView) {
				Drawable d = ((ImageView) view).getDrawable();
				if(d != null)
					d.setCallback(null);
			}
			if (view.getBackground() != null)
				view.getBackground().setCallback(null);
			if (view instanceof ViewGroup) {
				// Children must be visited before the removal below, because after removeAllViews
				// getChildCount returns 0 and the loop would find nothing.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					unbindDrawablesSingle(((ViewGroup) view).getChildAt(i));
				
				try 
				{
					((ViewGroup) view).removeAllViews();
				} 
				catch (Exception e) 
				{
					
				}
			}
		}

	}
	
	/**
	 * Breadth-first version: the list acts as a queue and each head is processed and then dropped.
	 * Only background callbacks are cleared here; ImageView drawables are left as they are.
	 */
	public static void unbindDrawablesIt(View v)
	{
		ArrayList<View> lView = new ArrayList<View>();
		if(v != null)
			lView.add(v);
		while(!lView.isEmpty())
		{
			if (lView.get(0) != null) 
				if(lView.get(0).getBackground() != null)
					lView.get(0).getBackground().setCallback(null);
			if (lView.get(0) != null && lView.get(0) instanceof ViewGroup) 
			{
				for (int i = 0; i < ((ViewGroup) lView.get(0)).getChildCount(); i++)
				{
					// Children are queued before their parent is emptied, so they stay reachable
					// for processing.
					lView.add(((ViewGroup) lView.get(0)).getChildAt(i));
				}
				if(((ViewGroup) lView.get(0)).getChildCount() != 0)
				{
					try 
					{
						((ViewGroup) lView.get(0)).removeAllViews();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
			lView.remove(0);
		}
	}
	
	public static void start(View v)
	{
		// Runs on AsyncTask's default executor; a null view still runs the task, which then only
		// logs.
		new LiberarMemoriaAT().execute(v);
	}
	
	
	public static class LiberarMemoriaAT extends AsyncTask<View, View, Void>
	{

		@Override
		protected Void doInBackground(View... params) 
		{
			// Guards against execute being called with no arguments.
			if(params.length != 0)
			{
				View v = params[0];
				ArrayList<View> lView = new ArrayList<View>();
				if(v != null)
					lView.add(v);
				while(!lView.isEmpty())
				{
					if (lView.get(0) != null) 
						if(lView.get(0).getBackground() != null)
							lView.get(0).getBackground().setCallback(null);
					if (lView.get(0) != null && lView.get(0) instanceof ViewGroup) 
					{
						for (int i = 0; i < ((ViewGroup) lView.get(0)).getChildCount(); i++)
							lView.add(((ViewGroup) lView.get(0)).getChildAt(i));
						if(((ViewGroup) lView.get(0)).getChildCount() != 0)
						{
							try 
							{
								// Only queues the group for the UI thread. The walk goes on
								// without waiting, because the children are already in the list.
								publishProgress(lView.get(0));
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
							}
						}
					}
					lView.remove(0);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(View... values) 
		{
			try 
			{
				((ViewGroup) values[0]).removeAllViews();
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			// Asks for a collection before reading the heap figures, so the logged free memory
			// reflects the release.
			System.gc();
			Functions.myLog(TAG, "---");
			Functions.myLog(TAG, "DESPUï¿½S DE LIBERAR MEMORIA");
			Functions.myLog(TAG, "Memoria disponible: " + Runtime.getRuntime().totalMemory());
			Functions.myLog(TAG, "Memoria libre despuï¿½s de liberar: " + Runtime.getRuntime().freeMemory());
			Functions.myLog(TAG, "Native Heap Size: " + Debug.getNativeHeapSize());
			Functions.myLog(TAG, "Native Heap Allocated Size: " + Debug.getNativeHeapAllocatedSize());
			Functions.myLog(TAG, "Native Heap Free Size: " + Debug.getNativeHeapFreeSize());
			Functions.myLog(TAG, "---");
		}

		@Override
		protected void onPreExecute() 
		{
			Functions.myLog(TAG, "Vamos a liberar memoria");
		}
	}
	
	/**
	 * Logs the same figures as onPostExecute but requests no collection first.
	 */
	public static void showMemInfo()
	{
		Functions.myLog(TAG, "---");
		Functions.myLog(TAG, "DESPUï¿½S DE LIBERAR MEMORIA");
		Functions.myLog(TAG, "Memoria disponible: " + Runtime.getRuntime().totalMemory());
		Functions.myLog(TAG, "Memoria libre despuï¿½s de liberar: " + Runtime.getRuntime().freeMemory());
		Functions.myLog(TAG, "Native Heap Size: " + Debug.getNativeHeapSize());
		Functions.myLog(TAG, "Native Heap Allocated Size: " + Debug.getNativeHeapAllocatedSize());
		Functions.myLog(TAG, "Native Heap Free Size: " + Debug.getNativeHeapFreeSize());
		Functions.myLog(TAG, "---");
	}
}
