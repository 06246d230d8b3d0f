/*
 * Declares what a host offers to its screens: a stack of layer views that can be pushed, inserted,
 * read and removed by index, id or position; fragment switching and finishing; tab and menu state;
 * and getters for the ad, scheduling, Play Games and in-app billing helpers. The billing helper is
 * the only helper with a setter as well as a getter, so it is the one reference callers can swap.
 */
package com.fennenex.interfaces;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.fennenex.iab.IabManager;
import com.fennenex.playgames.GameHelper;
import com.fennenex.services.ScheduleClient;

import org.json.JSONObject;

public interface MiInterfaz {
	public void setBackEnabled(boolean enabled);
	public void setTransition(boolean transition);
	public void setTransition(boolean transition, boolean icon_transition);
	public void setLayer(View layer);
	public void setLayer(View layer, boolean remove);
	/**
	 * Each of these overloads returns nothing, so a caller cannot tell from the call whether the
	 * layer was actually added.
	 */
	public void setLayer(View layer, int layer_size);
	public void setLayerBase(View layer);
	public void setLayerDetrasDe(View layer, int detras_de);
	public void removeAllViews();
	/**
	 * The removal methods return a View, which lets the caller keep or reuse the layer that was
	 * taken out.
	 */
	public View removeLastLayer();
	public View removeLayerById(int view_id);
	public View removeLayerById(int view_id, boolean clean_memory);
	public View removeLayerN(int layer_n);
	public void reiniciar();
	public void reiniciarToLauncher();
	public View getLayerById(int view_id);
	public View getLastLayer();
	public View getLayerN(int layer_n);
	public void setMenuActive(boolean active);
	public void setTab(String tab);
	public void setLastTab();
	public TextView getBadgeIconTextView(int element);
	public ViewGroup getParentViewContainer();
	public void cambiarDeFragment(Fragment fragment);
	public void cambiarDeFragment(Fragment fragment, boolean keep_last_back);
	public void finishFragment();
	public View getAnimHeader();
	/**
	 * Takes a Runnable tied to the case where success is false; the contract does not fix when it
	 * runs.
	 */
	public void checkBackRunnable(boolean success, Runnable fail_runnable);
	public void loadMejorarLayer(Bundle bundle);
	public void loadEntrenandoLayer(Bundle bundle);
	public void loadSociosLayer(Bundle bundle);
	public void loadSubastaLayer(Bundle bundle);
	public Chartboost getChartboost();
	public ScheduleClient getScheduleClient();
	public GameHelper getGameHelper();
	public JSONObject getHomeFirstData();
	public Bundle getHomeNotificacion();
	public IabManager getIabManager();
	public void setIabManager(IabManager iabManager);
}
