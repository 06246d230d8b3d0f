package com.fennenex.core;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.ImageViewPulsado;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;
import com.gameanalytics.android.GameAnalytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home fragment. This part builds the daily bonus popup from receivedData's "datos"/"daily" object
 * and sends the collect request to the server.
 */
public class Home extends CommonFragment
{
	
	/**
	 * Any case where the popup is not shown (no daily data, empty bonus list, already received
	 * today, or a layout that fails to inflate) goes straight on to loadSistemaMensajes(3), so
	 * that step always follows.
	 */
	private void loadDailyBonus()
	{
		JSONObject daily = Data.getInstance(receivedData)
								.getJSONObject("datos")
								.getJSONObject("daily").toJSONObject();
		
		if(daily.length() == 0)
			loadSistemaMensajes(3);
		else
		{
			JSONArray bonus = Data.getInstance(daily).getJSONArray("bonus").toJSONArray();
			if(bonus.length() == 0) loadSistemaMensajes(3);
			else
			{
				final int hasRecibidoHoy = Data.getInstance(daily).getInt("hasRecibidoHoy").toInt();
				if(hasRecibidoHoy == 1) loadSistemaMensajes(3);
				else
				{
					final View v = Layer.inflar(getActivity(), R.layout.inc_dailybonus, null, false);
					if(v != null)
					{
						// Back stays disabled while the popup is up. It is enabled again only on a
						// server error or on the continue tap.
						miInterfaz.setBackEnabled(false);
						
						// The layout id doubles as the view id so
						// removeLayerById(R.layout.inc_dailybonus) can find this layer later.
						v.setId(R.layout.inc_dailybonus);
						((TextView)v.findViewById(R.id.inc_dailybonus_tv_consigue)).setText(Lang.get("daily", "titulo"));
						((TextView)v.findViewById(R.id.inc_dailybonus_tv_recoge)).setText(Lang.get("daily", "subtitulo"));
						((TextView)v.findViewById(R.id.inc_dailybonus_recoge_ahora)).setText(Lang.get("daily", "recoge_ahora"));
						((TextView)v.findViewById(R.id.inc_dailybonus_tv_continuar)).setText(Lang.get("comun", "continuar"));
						
						
						final View cartel = v.findViewById(R.id.inc_dailybonus_cartel);
						// Posted so the sign has been measured; before layout getHeight() is 0 and
						// the drop-in would not move.
						cartel.post(new Runnable() 
						{
							public void run() 
							{
									// Starts one full height above its own position and falls into
									// place.
									TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -cartel.getHeight(), Animation.ABSOLUTE, 0);
									ta.setDuration(1500);
									ta.setInterpolator(new BounceInterpolator());
									
									// Widens X from 80% to 100% around the horizontal centre and
									// top edge; Y is unchanged.
									ScaleAnimation sa = new ScaleAnimation(0.8f, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);
									sa.setDuration(1500);
									sa.setInterpolator(new BounceInterpolator());
									
									AnimationSet aset = new AnimationSet(false);
									aset.addAnimation(ta);
									aset.addAnimation(sa);
									aset.setDuration(1500);
									aset.setInterpolator(new BounceInterpolator());
									
									cartel.startAnimation(aset);
							}
						});
						
						final int day_in_row = Data.getInstance(daily).getInt("day_inRow").toInt();
						// Child 0 of the row is the day counter image, and bonus i sits at child
						// i+1, so the row needs at least bonus.length()+1 children.
						final RelativeLayout row = (RelativeLayout)v.findViewById(R.id.inc_dailybonus_row);
						
						// Disables children 1 to childCount-2; the first and last children are
						// left as they are.
						for(int i=1; i<row.getChildCount()-1; i++)
						{
							((ImageViewPulsado)row.getChildAt(i)).setEnabled(false);
							((ImageViewPulsado)row.getChildAt(i)).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.disabled));
						}
						for(int i=0; i<bonus.length(); i++)
						{
							// Days up to day_in_row can be tapped, and the last bonus is always
							// tappable so its reward can be previewed.
							if(i <= day_in_row || i == bonus.length()-1)
							{
								row.getChildAt(i+1).setEnabled(true);
								((ImageViewPulsado)row.getChildAt(i+1)).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enabled));
								
								final int fi = i;
								row.getChildAt(i+1).setOnClickListener(new View.OnClickListener() 
								{
									@Override
									public void onClick(View vv) 
									{
										recargarItemDaily(v, fi);
									}
								});
							}
						}
						
						// Only day_in_row 0 to 4 change the counter image; other values keep the
						// layout default.
						switch(day_in_row)
						{
							case 0: ((ImageView)row.getChildAt(0)).setImageResource(R.drawable.daily_day1); break;
							case 1: ((ImageView)row.getChildAt(0)).setImageResource(R.drawable.daily_day2); break;
							case 2: ((ImageView)row.getChildAt(0)).setImageResource(R.drawable.daily_day3); break;
							case 3: ((ImageView)row.getChildAt(0)).setImageResource(R.drawable.daily_day4); break;
							case 4: ((ImageView)row.getChildAt(0)).setImageResource(R.drawable.daily_day5); break;
						}
						
						// Opens on today's bonus, so day_in_row must be a valid index into bonus.
						recargarItemDaily(v, day_in_row);
						
						//Recoger
						v.findViewById(R.id.inc_dailybonus_recoger_ahora).setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View vv)
							{
								Runnable rRecoger = new Runnable() 
								{
									@Override
									public void run() 
									{
										// On failure the previous data is restored and back is
										// enabled again, leaving the popup open to retry.
										if(isErrorManager())
										{
											receivedData = lastReceivedData;
											miInterfaz.setBackEnabled(true);
										}
										else
										{
											// Here receivedData is the server reply. The flag is
											// set in it, and the redraw below reads from it.
											try{receivedData.optJSONObject("datos").optJSONObject("daily").put("hasRecibidoHoy", 1);}catch(JSONException e){}
											
											v.findViewById(R.id.inc_dailybonus_rl_continuar).setVisibility(View.VISIBLE);
											v.findViewById(R.id.inc_dailybonus_iv_continuar).setOnClickListener(new View.OnClickListener() 
											{
												@Override
												public void onClick(View v) 
												{
													miInterfaz.setBackEnabled(true);
													miInterfaz.removeLayerById(R.layout.inc_dailybonus);
													loadSistemaMensajes(3);
												}
											});
											
											// Must run before receivedData is swapped back below,
											// or the redraw would read the old, uncollected state.
											recargarItemDaily(v, day_in_row);
											
											// Goes back to the earlier data and drops "daily" from
											// it, so a later loadDailyBonus sees an empty object
											// and skips the popup.
											receivedData = lastReceivedData;
											Data.getInstance(receivedData).getJSONObject("datos").toJSONObject().remove("daily");
											
											// Back stays blocked until the continue button removes
											// the layer.
											miInterfaz.setBackEnabled(false);
										}
									}
								};
								
								ConnectToServerAsyncTask recogerAT = new ConnectToServerAsyncTask();
								// rRecoger runs when the request finishes, whether it succeeded or
								// not.
								recogerAT.execute(new Connect_Holder("daily_bonus.php", "op=recoger", 2, null, rRecoger));
							}
						});
						
						// The daily layer goes behind the first of inc_alta_01, 02 or 03 that is
						// present, so those stay on top. It is added as a normal layer only if
						// none are present.
						if(miInterfaz.getLayerById(R.layout.inc_alta_01) == null)
							if(miInterfaz.getLayerById(R.layout.inc_alta_02) == null)
								if(miInterfaz.getLayerById(R.layout.inc_alta_03) == null)
									miInterfaz.setLayer(v);
								else
									miInterfaz.setLayerDetrasDe(v, R.layout.inc_alta_03);
							else
								miInterfaz.setLayerDetrasDe(v, R.layout.inc_alta_02);
						else
							miInterfaz.setLayerDetrasDe(v, R.layout.inc_alta_01);
					}
					else loadSistemaMensajes(3);
				}
			}
		}
	}
	
	/**
	 * Redraws the row icons and the reward panel for bonus index pos. It does nothing if daily is
	 * empty. pos must be inside bonus.
	 */
	private void recargarItemDaily(final View v, final int pos)
	{
		JSONObject daily = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("daily").toJSONObject();
		
		if(daily.length() != 0)
		{
			final JSONArray bonus = Data.getInstance(daily).getJSONArray("bonus").toJSONArray();
			
			final RelativeLayout row = (RelativeLayout)v.findViewById(R.id.inc_dailybonus_row);
			((TextView)v.findViewById(R.id.inc_dailybonus_desc)).setText(Data.getInstance(bonus).getJSONObject(pos).getString("desc").toString());
			
			for(int i=0; i<bonus.length(); i++)
			{
				// Days up to the streak show a green icon of their type if collected, otherwise a
				// gray numbered icon. Later days are always gray.
				if(i <= Data.getInstance(daily).getInt("day_inRow").toInt())
				{
					if(Data.getInstance(bonus).getJSONObject(i).getInt("recogido").toInt() == 1)
					{
						int tipo = Data.getInstance(bonus).getJSONObject(i).getInt("tipo").toInt();
						switch (tipo)
						{
							case 1: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_green_shield); break;
							case 2: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_green_cash); break;
							case 3: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_green_boost); break;
							case 4: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_green_equipment); break;
						}
					}
					else
					{
						// The last day and index 4 show the team shield image from the CDN instead
						// of a gray number.
						if(i == bonus.length()-1)
						{
                            ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.btn_gray_shield_" +
                                            Config.id_equipo + ".png"),
                                    (ImageView)row.getChildAt(i+1));
						}
						
						switch (i)
						{
							case 0: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_gray_1); break;
							case 1: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_gray_2); break;
							case 2: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_gray_3); break;
							case 3: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_gray_4); break;
							case 4: {

                                ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.btn_gray_shield_" +
                                                Config.id_equipo + ".png"),
                                        (ImageView)row.getChildAt(i+1));
                                break;
                            }
						}
					}
				}
				else
				{
					if(i == bonus.length()-1)
					{
 
                        ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.btn_gray_shield_" +
                                        Config.id_equipo + ".png"),
                                (ImageView)row.getChildAt(i+1));
					}
					
					switch (i)
					{
						case 0: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_gray_1); break;
						case 1: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_gray_2); break;
						case 2: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_gray_3); break;
						case 3: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_gray_4); break;
						case 4: {
                            ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.btn_gray_shield_" +
                                            Config.id_equipo + ".png"),
                                    (ImageView)row.getChildAt(i+1));
                            break;
                        }
					}
				}
			}
			
			// The reward is shown without a collect button if it is already collected, or if it is
			// the last bonus previewed before its day. Example: 5 bonuses, day_in_row 2, pos 4
			// gives a preview, and the collected stamp is hidden because 4 > 2.
			if(Data.getInstance(bonus).getJSONObject(pos).getInt("recogido").toInt() == 1 || (pos == bonus.length()-1 && pos != Data.getInstance(daily).getInt("day_inRow").toInt()))
			{
				v.findViewById(R.id.inc_dailybonus_recoger_ahora).setVisibility(View.GONE);
				int tipo = Data.getInstance(bonus).getJSONObject(pos).getInt("tipo").toInt();
				
				if(pos <= Data.getInstance(daily).getInt("day_inRow").toInt())
				{
					v.findViewById(R.id.inc_dailybonus_recogido).setVisibility(View.VISIBLE);
					
					String tag = "";
					if(v.findViewById(R.id.inc_dailybonus_recogido).getTag() != null)
						tag = v.findViewById(R.id.inc_dailybonus_recogido).getTag().toString();
					// The tag makes the stamp animation play only once per popup, not on every tap
					// of today's item.
					if(pos == Data.getInstance(daily).getInt("day_inRow").toInt() && !tag.equals("1"))
					{
						// The stamp shrinks from 6x to normal size around its centre.
						ScaleAnimation sa = new ScaleAnimation(6, 1, 6, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						sa.setDuration(800);
						sa.setInterpolator(new BounceInterpolator());
						v.findViewById(R.id.inc_dailybonus_recogido).startAnimation(sa);
						
						v.findViewById(R.id.inc_dailybonus_recogido).setTag("1");
					}
				}
				else
					v.findViewById(R.id.inc_dailybonus_recogido).setVisibility(View.GONE);
				
				// The last bonus turns gold once collected. Until then it stays green, or the
				// team's gray shield for shields.
				if(pos+1 == bonus.length())
				{
					if(Data.getInstance(bonus).getJSONObject(pos).getInt("recogido").toInt() == 1)
					{
						switch (tipo)
						{
							case 1: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_gold_shield);
                                    ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.btn_gold_shield_" +
                                                    Config.id_equipo + ".png"),
                                            (ImageView)row.getChildAt(pos+1), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                                    break;
							case 2: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_gold_cash); break;
							case 3: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_gold_boost); break;
							case 4: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_gold_equipment); break;
						}
					}
					else
					{
						switch (tipo)
						{
							case 1: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_green_shield);
                                ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.btn_gray_shield_" +
                                                Config.id_equipo + ".png"),
                                        (ImageView)row.getChildAt(pos+1));
                                break;
							case 2: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_green_cash); break;
							case 3: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_green_boost); break;
							case 4: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_green_equipment); break;
						}
					}
				}else{
					switch (tipo)
					{
						case 1: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_green_shield); break;
						case 2: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_green_cash); break;
						case 3: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_green_boost); break;
						case 4: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_green_equipment); break;
					}
				}
				
				// premio stays null for a tipo outside 1 to 4, and then the panel keeps its
				// previous content.
				View premio = null;
				
				if(tipo == 1)
				{
					//GAMEANALYTICS
					if(Config.config_game_analytics_abierto)
						GameAnalytics.newDesignEvent("Shields:Daily", Data.getInstance(bonus).getJSONObject(pos).getInt("cantidad").toInt());
					premio = Layer.inflar(getActivity(), R.layout.item_daily_escudos, ((LinearLayout)v.findViewById(R.id.inc_dailybonus_ll_premio)), false);
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.reward_shield_" +
							Config.id_equipo + ".png"),
							(ImageView)premio.findViewById(R.id.item_daily_escudos_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

					((TextView)premio.findViewById(R.id.item_daily_escudos_tv_cantidad)).setText("+" + Functions.formatearNumero(Data.getInstance(bonus).getJSONObject(pos).getInt("cantidad").toInt()));
					((TextView)premio.findViewById(R.id.item_daily_escudos_tv_shields)).setText(Lang.get("comun", "escudos"));
				}
				else if(tipo == 2)
				{
					//GameAnalytics
					if(Config.config_game_analytics_abierto)
						GameAnalytics.newDesignEvent("Cash:Daily", Data.getInstance(bonus).getJSONObject(pos).getInt("cantidad").toInt());
					premio = Layer.inflar(getActivity(), R.layout.item_daily_presupuesto, ((LinearLayout)v.findViewById(R.id.inc_dailybonus_ll_premio)), false);
					((TextView)premio.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setText("+" + Functions.formatearNumero(Data.getInstance(bonus).getJSONObject(pos).getInt("cantidad").toInt()));
					((TextView)premio.findViewById(R.id.item_daily_presupuesto_tv_cash)).setText(Lang.get("comun", "cash"));
				}
				else if(tipo == 3)
				{
					premio = Layer.inflar(getActivity(), R.layout.item_daily_estimulos, ((LinearLayout)v.findViewById(R.id.inc_dailybonus_ll_premio)), false);
					((TextView)premio.findViewById(R.id.item_daily_estimulos_tv_nombre)).setText(Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getString("nombre").toString());
					((TextView)premio.findViewById(R.id.item_daily_estimulos_tv_desc)).setText(Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getString("desc").toString());
					ImageDownloader.setImageCache(Config.cdn.getUrl(Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getString("imagen").toString()),
							(ImageView)premio.findViewById(R.id.item_daily_estimulos_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				}
				else if(tipo == 4)
				{
					premio = Layer.inflar(getActivity(), R.layout.item_daily_equipamientos, ((LinearLayout)v.findViewById(R.id.inc_dailybonus_ll_premio)), false);
					((TextView)premio.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setText(Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getString("nombre").toString());
					((TextView)premio.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setText(Functions.formatearNumero(Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getInt("ataque").toInt()));
					((TextView)premio.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setText(Functions.formatearNumero(Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getInt("defensa").toInt()));
					((TextView)premio.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setText("x"+Functions.formatearNumero(Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getInt("partidos_valido").toInt()));
					((ImageView)premio.findViewById(R.id.item_daily_equipamientos_iv_pos)).setImageResource(Functions.getIdImgPosJugador(Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getInt("posicion").toInt()));
					
					// Equipment image paths get a "mobile." prefix; booster images at tipo 3 are
					// used as sent.
					ImageDownloader.setImageCache(Config.cdn.getUrl(("mobile."+Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getString("imagen").toString())),
							(ImageView)premio.findViewById(R.id.item_daily_equipamientos_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				}
				
				if(premio != null)
				{
					((LinearLayout)v.findViewById(R.id.inc_dailybonus_ll_premio)).removeAllViews();
					((LinearLayout)v.findViewById(R.id.inc_dailybonus_ll_premio)).addView(premio);
				}
			}
			else
			{
				((LinearLayout)v.findViewById(R.id.inc_dailybonus_ll_premio)).removeAllViews();
				// The reward can still be collected, so the panel is cleared and only the collect
				// button shows.
				v.findViewById(R.id.inc_dailybonus_recogido).setVisibility(View.GONE);
				v.findViewById(R.id.inc_dailybonus_recoger_ahora).setVisibility(View.VISIBLE);
			}
			
			// child bonus.length() is the last bonus item because of the +1 offset; it gets the
			// team's gold shield once collected.
			if(Data.getInstance(bonus).getJSONObject(bonus.length()-1).getInt("recogido").toInt() == 1)
			{
                ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.btn_gold_shield_" +
                                Config.id_equipo + ".png"),
                        (ImageView)row.getChildAt(bonus.length()));
			}
		}
	}

}
