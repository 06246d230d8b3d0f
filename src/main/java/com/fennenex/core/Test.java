/*
 * Fragment that inflates R.layout.test and logs a line tagged "zzz" in onCreateView,
 * onActivityCreated and onResume, so the order of these lifecycle calls can be followed in the
 * log.
 */
package com.fennenex.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennenex.commons.CommonFragment;
import com.fennenex.tools.Functions;

public class Test extends CommonFragment
{
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Functions.myLog("zzz", "Test - onCreateView");
		return inflater.inflate(R.layout.test, container, false);
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Functions.myLog("zzz", "Test - onActivityCreated");
		
	}

	@Override public void onResume()
	{
		super.onResume();
		Functions.myLog("zzz", "Test - onResume");
	}
}
