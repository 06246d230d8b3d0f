/*
 * Bank screen for moving the player's cash in and out of a bank balance. On start it posts
 * op=dame_datos to banco.php, and updateData then reads the "datos" object of the reply to refresh
 * the budget, the stored amount and the header. There are three actions: deposit everything after
 * a confirmation, withdraw an amount, and deposit an amount after a confirmation. Each amount is
 * first checked by checkInvalidOperation against limits from the last good reply. When a request
 * fails, its callback puts lastReceivedData back into receivedData so those limits stay usable.
 */
package com.fennenex.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Empleados;
import com.fennenex.data.Lang;
import com.fennenex.data.Usuario;
import com.fennenex.memory.LiberarMemoria;
import com.fennenex.tools.Functions;
import com.gameanalytics.android.GameAnalytics;

public class Banco extends CommonFragment
{
	/**
	 * Both inputs are the first child of their container layouts. They are set in
	 * onActivityCreated and set to null in onDestroyView.
	 */
	private EditText et_ingresar;
	private EditText et_retirar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.banco, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		LinearLayout ll_1 = (LinearLayout)getView().findViewById(R.id.banco_ll_et_cantidad_a_ingresar);
		et_ingresar = (EditText)ll_1.getChildAt(0);
		
		LinearLayout ll_2 = (LinearLayout)getView().findViewById(R.id.banco_ll_et_cantidad_a_retirar);
		et_retirar = (EditText)ll_2.getChildAt(0);
		
		// Texts and listeners are set up before the asynchronous fetch; updateData runs only when
		// that fetch's callback succeeds.
		loadTextos();
		loadListeners();
		loadDatos();
	}
	
	private void loadTextos()
	{
		((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "banco")); // Titulo 
		((TextView)getView().findViewById(R.id.banco_tv_dinero_en_el_banco)).setText(Lang.get("banco", "dinero_banco")); // Dinero en mi banco
		((TextView)getView().findViewById(R.id.banco_tv_max_millones)).setText(Lang.get("banco", "max_millones").replace("$$$", Empleados.getFinanzasEmp().getMillonesBanco()+""));
		
		((TextView)getView().findViewById(R.id.banco_tv_presupuesto)).setText(Lang.get("comun", "presupuesto")); // Presupuesto
		((TextView)getView().findViewById(R.id.banco_tv_ingresar_dinero)).setText(Lang.get("banco", "ing_dinero")); // Ingresar dinero
		((TextView)getView().findViewById(R.id.banco_tv_ingresar)).setText(Lang.get("banco", "ingresar")); // Ingresar BTN
		((TextView)getView().findViewById(R.id.banco_tv_ingresar_todo)).setText(Lang.get("banco", "ingresar_todo")); // Ingresar todo BTN
		((TextView)getView().findViewById(R.id.banco_tv_retirar_dinero)).setText(Lang.get("banco", "ret_dinero")); // Retirar dinero
		((TextView)getView().findViewById(R.id.banco_tv_retirar)).setText(Lang.get("banco", "retirar")); // Retirar BTN
		
		((TextView)getView().findViewById(R.id.banco_tv_letra_peq_2)).setText(Lang.get("banco", "sin_comision"));
		((TextView)getView().findViewById(R.id.banco_tv_comision)).setText(Lang.get("banco", "comision_10").replace("$$$", Config.config_banco_porcentaje_comision+""));
	}
	
	private void loadDatos()
	{
		// Runs after the server replies; on an error the screen keeps its current values.
		Runnable rBanco = new Runnable() {
			public void run(){
				if(!isErrorManager())
				{
					updateData();
				}
			}
		};
		
		ConnectToServerAsyncTask bancoAT = new ConnectToServerAsyncTask();
		// The reply lands in receivedData, which updateData and the later limit checks read.
		bancoAT.execute(new Connect_Holder("banco.php", "op=dame_datos", 2, null, rBanco));
	}
	
	private void updateData()
	{
		/* PRESUPUESTO */
		int cash = Data.getInstance(receivedData).getJSONObject("datos").getInt("cash",-1).toInt();
		if (cash != -1) {
			Usuario.getInstance().putPresupuesto(cash);
		}
			   
		/* CONTENIDO GUARDADO */
		((TextView)getView().findViewById(R.id.banco_tv_cantidad_guardada))
			.setText(Functions.formatearNumero(Data
							.getInstance(receivedData).getJSONObject("datos")
							.getInt("cantidad_guardada").toInt()));
		
		/* CASH EN POSSESION */
		((TextView)getView().findViewById(R.id.banco_et_cash_actual))
			.setText(Functions.formatearNumero(Usuario.getInstance().getPresupuesto()));
		
		/* NUEVO CASH*/
		((TextView)getView().findViewById(R.id.cabecera_02_tv_presupuesto)).setText(Functions.formatearNumero(Usuario.getInstance().getPresupuesto()));
		
		/* LIMPIO LOS EDITTEXT */
		et_ingresar.setText("");
		// Inputs are cleared after every successful refresh.
		et_retirar.setText("");
	}
	
	private void loadListeners()
	{
		/* INGRESAR TODO */
		getView().findViewById(R.id.banco_tv_ingresar_todo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A yes/no confirmation layer; its id is set to its layout id so either button can
				// remove it.
				View vConfirma = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion_sino, null, false);
				if (vConfirma != null) {
					vConfirma.setId(R.layout.inc_alerta_confirmacion_sino);
					
					vConfirma.findViewById(R.id.inc_alerta_confirmacion_sino_tv_title).setVisibility(View.GONE);
					((TextView) vConfirma.findViewById(R.id.inc_alerta_confirmacion_sino_tv_mensaje)).setText(Lang.get("banco", "seguro_banco"));
					((ImageView) vConfirma.findViewById(R.id.inc_alerta_confirmacion_sino_iv)).setImageResource(R.drawable.alert_ok);
					((TextView) vConfirma.findViewById(R.id.inc_alerta_confirmacion_sino_tv_si)).setText(Lang.get("comun", "si"));
					((TextView) vConfirma.findViewById(R.id.inc_alerta_confirmacion_sino_tv_no)).setText(Lang.get("comun", "no"));
					vConfirma.findViewById(R.id.inc_alerta_confirmacion_sino_iv_no).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
						}
					});
					vConfirma.findViewById(R.id.inc_alerta_confirmacion_sino_iv_si).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog is removed before the request is sent.
							miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
							
							Runnable rIngresarTodo = new Runnable() {
								public void run(){
									if(isErrorManager())
									{
										// Restores the previous reply so later limit checks still
										// find ingreso_minimo and the other fields instead of
										// reading the failed reply.
										receivedData = lastReceivedData;
									}
									else
									{
										updateData();
									}
								}
							};
							
							ConnectToServerAsyncTask ingresarTodoAT = new ConnectToServerAsyncTask();
							// Sends op=ingresar with no cantidad, unlike the single-amount deposit
							// below.
							ingresarTodoAT.execute(new Connect_Holder("banco.php", "op=ingresar", 2, null, rIngresarTodo));
						}
					});
					
					miInterfaz.setLayer(vConfirma);
				}
			}
		});
		
		/* RETIRAR  */
		getView().findViewById(R.id.banco_iv_retirar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//comprobar que no hemos metido una operacion invalida
				if(!checkInvalidOperation(2))
				{
					Runnable rIngresarTodo = new Runnable() {
						public void run(){
							if(isErrorManager())
							{
								receivedData = lastReceivedData;
								et_ingresar.setText("");
								et_retirar.setText("");
							}
							else
							{
								updateData();
							}
						}
					};
					
					// By now fixPointEntries has rewritten the field in integer form, for example
					// "12.7" as "12", so parseInt accepts it.
					String sCantidad = et_retirar.getEditableText().toString();
					if(sCantidad.equals(""))
					{
						sCantidad = "0";
					}
					int cantidad = Integer.parseInt(sCantidad);
					ConnectToServerAsyncTask ingresarTodoAT = new ConnectToServerAsyncTask();
					ingresarTodoAT.execute(new Connect_Holder("banco.php", "op=retirar&cantidad="+cantidad, 2, null, rIngresarTodo));
				}
			}
		});
		
		
		/* INGRESAR */
		getView().findViewById(R.id.banco_iv_ingresar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//comprobar que no hemos metido una operacion invalida
				
				if(!checkInvalidOperation(0))
				{
					View vConfirma = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion_sino, null, false);
					if (vConfirma != null) {
						vConfirma.setId(R.layout.inc_alerta_confirmacion_sino);
						
						String sCantidad = et_ingresar.getEditableText().toString();
						if(sCantidad.equals(""))
						{
							sCantidad = "0";
						}
						// Declared final so the confirmation and callback closures can capture it.
						final int cantidad = Integer.parseInt(sCantidad);
						
						vConfirma.findViewById(R.id.inc_alerta_confirmacion_sino_tv_title).setVisibility(View.GONE);
						((TextView) vConfirma.findViewById(R.id.inc_alerta_confirmacion_sino_tv_mensaje)).setText(Lang.get("banco", "pregunta_ingreso").replace("$$$", Functions.formatearNumero(cantidad)));
						((ImageView) vConfirma.findViewById(R.id.inc_alerta_confirmacion_sino_iv)).setImageResource(R.drawable.alert_ok);
						((TextView) vConfirma.findViewById(R.id.inc_alerta_confirmacion_sino_tv_si)).setText(Lang.get("comun", "si"));
						((TextView) vConfirma.findViewById(R.id.inc_alerta_confirmacion_sino_tv_no)).setText(Lang.get("comun", "no"));
						vConfirma.findViewById(R.id.inc_alerta_confirmacion_sino_iv_no).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
							}
						});
						vConfirma.findViewById(R.id.inc_alerta_confirmacion_sino_iv_si).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
								
								Runnable rIngresar = new Runnable() {
									
									@Override
									public void run() {
										if(isErrorManager())
										{
											receivedData = lastReceivedData;
											// Returning here skips both the refresh and the
											// analytics event.
											return;
										}
										updateData();
										
										// The fee is reported only when the analytics flag in
										// Config is on.
										if(!isErrorManager() && Config.config_game_analytics_abierto)
										{
											// Integer fee: with a 10 percent commission, 5000
											// gives 500 and 1999 gives 199, since the division
											// truncates.
											int porcentaje = (Config.config_banco_porcentaje_comision*cantidad)/100;
											GameAnalytics.newDesignEvent("CashGastado:Banco", porcentaje);
										}
									}
								};
								
								ConnectToServerAsyncTask ingresarTodoAT = new ConnectToServerAsyncTask();
								ingresarTodoAT.execute(new Connect_Holder("banco.php", "op=ingresar&cantidad="+cantidad, 2, null, rIngresar));
							}
						});
						
						miInterfaz.setLayer(vConfirma);
					}
				}
			}
		});
	}
	
	/**
	 * Returns true when the amount fails a check; in that case it also shows an error layer and
	 * clears both inputs. tipo 0 checks the deposit field and tipo 2 checks the withdraw field;
	 * any other value never reports an error. Within a type the first failing check wins.
	 */
	private boolean checkInvalidOperation(int tipo)
	{
		//tipo = 0 | ingresar, tipo = 2 | retirar
		
		boolean hay_error = false;
		int tipo_error = -1;
		
		/* COMPRUEBO QUE LAS CANTIDADES SON CORRECTAS (SINO LO ARREGLO) */
		fixPointEntries();
		
		/* TEXTOS */
		String etxt = et_ingresar.getEditableText().toString();
		
		if(etxt == null || etxt.length() == 0)
		{
			etxt = "0";
		}
		
		// The cast truncates the decimals, so "1500.9" becomes 1500.
		final int cantidad_a_ingresar = (int)Float.parseFloat(etxt);
		
		String etxt2 = et_retirar.getEditableText().toString();
		
		if(etxt2 == null || etxt2.length() == 0)
		{
			etxt2 = "-1";
		}
		
		final int cantidad_a_retirar = (int)Float.parseFloat(etxt2);
		
		/* INGRESSAR */
		if(tipo == 0)
		{
			// Deposit checks run in this order: below ingreso_minimo (3), above ingreso_maximo
			// (4), above the current budget (5). With a minimum of 1000, a maximum of 1000000 and
			// a budget of 800, 900 gives 3 and 5000 gives 5.
			if (cantidad_a_ingresar < Data.getInstance(receivedData).getJSONObject("datos").getInt("ingreso_minimo").toInt()) 
			{
				hay_error = true;
				tipo_error = 3;
			}
			else if (cantidad_a_ingresar > Data.getInstance(receivedData).getJSONObject("datos").getInt("ingreso_maximo").toInt())
			{
				hay_error = true;
				tipo_error = 4;
			}
			else if (cantidad_a_ingresar > Usuario.getInstance().getPresupuesto())
			{
				hay_error = true;
				tipo_error = 5;
			}
		}
		/* RETIRAR */
		else  if(tipo == 2)
		{
			// Withdraw checks run in this order: above retirar_maximo (1), above cantidad_guardada
			// (2), negative (6).
			if (cantidad_a_retirar  > Data.getInstance(receivedData).getJSONObject("datos").getInt("retirar_maximo").toInt())
			{
				hay_error = true;
				tipo_error = 1;
			}	
			else if (cantidad_a_retirar  > Data.getInstance(receivedData).getJSONObject("datos").getInt("cantidad_guardada").toInt())
			{
				hay_error = true;
				tipo_error = 2;
			}
			else if (cantidad_a_retirar < 0)
			{
				hay_error = true;
				tipo_error = 6;
			}
		}
		
		// The layer is inflated on every call but is only set up and shown when a check failed.
		View vError = Layer.inflar(getActivity(), R.layout.inc_alerta_error, null, false);
		if (vError != null && hay_error) {
			vError.setId(R.layout.inc_alerta_error);
			
			vError.findViewById(R.id.inc_alerta_error_tv_title).setVisibility(View.GONE);
			
			String txt = "";
			
			if(tipo == 0)
			{
				if(tipo_error == 3)
				{
					txt = Lang.get("error", "msg_ko_menos_1000").replace("$$$", Functions.formatearNumero(Data
							.getInstance(receivedData).getJSONObject("datos")
							.getInt("ingreso_minimo").toInt()));
				}
				else if(tipo_error == 4)
				{
					txt = Lang.get("error", "msg_ko_mas_1000000").replace("$$$", Functions.formatearNumero(Data
							.getInstance(receivedData).getJSONObject("datos")
							.getInt("ingreso_maximo").toInt()));
				}
				else if(tipo_error == 5)
				{
					txt = Lang.get("error", "msg_ko_no_pasta").replace("$$$", Functions.formatearNumero(cantidad_a_ingresar));
				}
			}
			else  if(tipo == 2)
			{
				if(tipo_error == 1)
				{
					txt = Lang.get("error", "msg_ko_masr_1000000").replace("$$$", Functions.formatearNumero(Data
							.getInstance(receivedData).getJSONObject("datos")
							.getInt("retirar_maximo").toInt()));
				}	
				else if(tipo_error == 2)
				{
					txt = Lang.get("error", "msg_ko_no_pasta_banco").replace("$$$", Functions.formatearNumero(cantidad_a_retirar));
				}
				else if(tipo_error == 6)
				{
					txt = Lang.get("error", "msg_ko_retirada_negativo");
				}
			}
			
			((TextView) vError.findViewById(R.id.inc_alerta_error_tv_msg)).setText(txt);
			vError.findViewById(R.id.inc_alerta_error_tv_aceptar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_error);
				}
			});
			((TextView) vError.findViewById(R.id.inc_alerta_error_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
			
			miInterfaz.setLayer(vError);
			
			// After an error both inputs are emptied so the user types the amount again.
			et_ingresar.setText("");
			et_retirar.setText("");
		}
		return hay_error;
	}
	
	/**
	 * Rewrites both inputs as whole numbers, so "250.75" becomes "250"; an empty field becomes
	 * "0".
	 */
	private void fixPointEntries()
	{
		/* TEXTOS */
		String etxt = et_ingresar.getEditableText().toString();
		
		if(etxt == null || etxt.length() == 0)
		{
			etxt = "0";
		}
		
		int cantidad_a_ingresar = (int)Float.parseFloat(etxt);
		et_ingresar.setText(cantidad_a_ingresar+"");
		
		
		String etxt2 = et_retirar.getEditableText().toString();
		
		if(etxt2 == null || etxt2.length() == 0)
		{
			etxt2 = "0";
		}
		
		int cantidad_a_retirar = (int)Float.parseFloat(etxt2);
		et_retirar.setText(cantidad_a_retirar+"");
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	    FlurryAgent.onPageView();
	    // The true flag makes this a timed event, which onStop closes using the same name.
	    FlurryAgent.logEvent("Fragment: "+getClass().getName(), true);
	}
	
	@Override
	public void onStop()
	{
	    FlurryAgent.endTimedEvent("Fragment: "+getClass().getName());
	    super.onStop();
	}
	
    @Override
	public void onDestroyView() {
		// Releases the inputs' drawables and drops the view references when the view is torn down.
		LiberarMemoria.unbindDrawablesSingle(et_ingresar);
		LiberarMemoria.unbindDrawablesSingle(et_retirar);
		et_ingresar = null;
		et_retirar = null;
   		super.onDestroyView();
    }
}
