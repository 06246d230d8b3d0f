/*
 * Inflates a layout and returns null instead of throwing when inflation fails. InflateException
 * and OutOfMemoryError also request garbage collection and print the trace, while other exceptions
 * are swallowed silently, so callers must check the result for null.
 */
package com.fennenex.commons;

import android.content.Context;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Layer 
{	
	public static View inflar(Context context,
							  int resource,
							  ViewGroup root,
							  boolean attach)
	{
		View v = null;
		LayoutInflater inflate = LayoutInflater.from(context);
		try
		{ 
			v = inflate.inflate(resource, root, attach);
		}
		catch (InflateException ie)  
		{
			System.gc();
			ie.printStackTrace();
		}
		catch (OutOfMemoryError ooe)  
		{
			System.gc();
			ooe.printStackTrace();
		}
		catch(Exception e){}
		
		return v; 
	}
}
