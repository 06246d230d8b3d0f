package com.fennenex.core;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.fennenex.animations.Flip3dAnimation;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Jugador;
import com.fennenex.data.Lang;
import com.fennenex.data.Ligas;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;

/**
 * Pantalla principal
 */
public class Home extends CommonFragment{

    /**
     * Holds the single countdown timer for the league card. It is cancelled before any new one is
     * scheduled, so repeated refreshes never leave two timers ticking.
     */
    private Timer tLigas;

    /**
     * Carga un layer con la ficha del jugador.
     *
     */
    private void loadFichaJugador(final Jugador j){
        // When inflation returns null, nothing is shown and no listeners are attached.
        final View v = Layer.inflar(getActivity(), R.layout.inc_ficha_jugador, null, false);

        if(v != null) {
            // The layer's id is set to the layout id so the close button can remove it with
            // removeLayerById using that same id.
            v.setId(R.layout.inc_ficha_jugador);
            v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    miInterfaz.removeLayerById(R.layout.inc_ficha_jugador);
                }
            });

            ((TextView)v.findViewById(R.id.inc_ficha_jugador_puntos_fantasy)).setText(Lang.get("puntos", "ptos_fantasy_partido"));
            ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_ptos_fantasy)).setText(Lang.get("puntos", "ptos_fantasy"));
            ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_nivel)).setText(Lang.get("puntos", "ptos_nivel").replace("$$$", "" + j.getNivel()));
            ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_ptos_entrenamiento)).setText(Lang.get("puntos", "ptos_ef"));
            ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_ptos_equipamientos)).setText(Lang.get("puntos", "ptos_vg"));
            ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_total)).setText(Lang.get("comun", "total"));

            Functions.cargarCartaJugador(Config.cdn, Config.id_equipo, v.findViewById(R.id.carta_ll_carta), j, false);

            v.findViewById(R.id.inc_ficha_jugador_iv_puntos).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    boolean isPopUpPuntosVisible = v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).getVisibility() == View.VISIBLE;

                    //Si hemos hecho click y esta visible... lo quitamos
                    if(isPopUpPuntosVisible)
                        v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).setVisibility(View.GONE);
                    else{
                        //Cargamos sus datos
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_puntos_partido_ataque)).setText(""+j.getPuntosAtaque());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_puntos_partido_defensa)).setText(""+j.getPuntosDefensa());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_nivel_ataque)).setText(""+j.getNivelAtaque());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_nivel_defensa)).setText(""+j.getNivelDefensa());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_entrenamiento_ataque)).setText(""+j.getEfAtaque());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_entrenamiento_defensa)).setText(""+j.getEfDefensa());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_equipamientos_ataque)).setText(""+j.getEquipamientosAtaque());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_equipamientos_defensa)).setText(""+j.getEquipamientosDefensa());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_total_ataque)).setText(""+j.getAtaque());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_total_defensa)).setText(""+j.getDefensa());

                        //Y lo mostramos
                        v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).setVisibility(View.VISIBLE);
                    }
                }
            });
            v.findViewById(R.id.inc_ficha_jugador_popup_more_info).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    boolean isPopUpInfoVisible = v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).getVisibility() == View.VISIBLE;

                    //Si hemos hecho click y esta visible... lo quitamos
                    if(isPopUpInfoVisible)
                        v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).setVisibility(View.GONE);
                    else{
                        //Cargamos los datos - Recorremos la Data y añadimos tanto inflates como data individual
                        LinearLayout ll = (LinearLayout)v.findViewById(R.id.inc_ficha_jugador_ll_more_info_container);
                        // The container is cleared on every open, so reopening the popup rebuilds
                        // its rows instead of appending duplicates.
                        ll.removeAllViews();

                        // Null or empty match info produces one row with only the "no_juega" text,
                        // where $$$ is replaced by the player's real team.
                        if(j.getInfoPartido() != null && j.getInfoPartido().length() > 0){
                            for(int i=0; i<j.getInfoPartido().length(); i++){
                                View item = Layer.inflar(getActivity(), R.layout.item_ficha_jugador_more_info, null, false);
                                JSONObject jo = Data.getInstance(j.getInfoPartido()).getJSONObject(i).toJSONObject();

                                item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos).setVisibility(View.GONE);

                                ((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_puntos)).setText(Data.getInstance(jo).getString("puntos").toString());
                                String txt = Lang.get("puntos", Data.getInstance(jo).getString("tipo").toString());
                                // parametro replaces $$$ only when it reads as an int other than
                                // -1. A missing value and a literal -1 are both treated as having
                                // no parameter.
                                if(Data.getInstance(jo).getInt("parametro", -1).toInt() != -1)
                                    txt = txt.replace("$$$", Data.getInstance(jo).getString("parametro").toString());

                                ((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto)).setText(txt);
                                ll.addView(item);
                            }
                        }else{
                            View item = Layer.inflar(getActivity(), R.layout.item_ficha_jugador_more_info, null, false);

                            item.findViewById(R.id.item_ficha_jugador_more_info_tv_puntos).setVisibility(View.GONE);
                            item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto).setVisibility(View.GONE);
                            item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos).setVisibility(View.VISIBLE);
                            ((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos)).setText(Lang.get("puntos", "no_juega").replace("$$$", j.getEquipoReal()));
                            ll.addView(item);
                        }

                        //Y lo mostramos
                        v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).setVisibility(View.VISIBLE);
                    }
                }
            });

            ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_puntos_fantasy_totales)).setText(""+(j.getPuntosAtaque() + j.getPuntosDefensa()));
            ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_last_match)).setText(j.getResultadoUltimoPartido());

            miInterfaz.setLayer(v);
        }
    }

    @Override
    protected void actualizarHomeLigas(){
        // With no view yet, or one already destroyed, nothing is refreshed and any running timer
        // is left untouched.
        if(getView() != null){
            // Every refresh stops the previous countdown first. loadLigaNormal starts a new one
            // only when it is showing a not-yet-played match.
            if(tLigas != null) tLigas.cancel();
            if(Ligas.getInstance().isLigas()){
                ((ImageView)getView().findViewById(R.id.home_liga_iv_premium)).setVisibility(View.VISIBLE);
                if(Ligas.getInstance().isPremiumSelected()) ((ImageView)getView().findViewById(R.id.home_liga_iv_premium)).setImageResource(R.drawable.button_league);
                else ((ImageView)getView().findViewById(R.id.home_liga_iv_premium)).setImageResource(R.drawable.button_league_special);

                final RelativeLayout rl = (RelativeLayout)getView().findViewById(R.id.home_ll_liga);
                // All children are hidden except ViewStubs, so uninflated stubs stay uninflated.
                // An inflated layout takes its stub's place in the parent, so it is hidden here
                // like any other child before the right one is shown again.
                for (int i=0; i<rl.getChildCount(); i++) {
                    View v = rl.getChildAt(i);
                    if(!(v instanceof ViewStub))
                        v.setVisibility(View.GONE);
                }

                int estado = Ligas.getInstance().getEstado();
                int subestado = Ligas.getInstance().getSubestado();
                boolean directo = Ligas.getInstance().isDirecto();
                boolean finalizada = Ligas.getInstance().isFinalizada();

                /*
                    Si la liga esta en juego (o en directo) cargamos la vista normal; si no, la de liga no empezada, finalizada o con vacantes
                 */
                if(estado == 2 && subestado == 2 && ((!directo && !finalizada) || (directo))){
                    loadLigaNormal();
                }
                else
                {
                    loadLigaNoEmpezadaFinalizadaVacantes();
                }

                // The visibility set above is provisional. Whether premium is available decides it
                // here.
                final ImageView ivPremium = ((ImageView)getView().findViewById(R.id.home_liga_iv_premium));
                if(Ligas.getInstance().isPremiumAvailable()){
                    ivPremium.setVisibility(View.VISIBLE);
                    // The listener is replaced on each refresh, so only one toggle handler is ever
                    // attached.
                    ivPremium.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            //Primero actualizamos ahora mismo el campo y el boton
                            Ligas.getInstance().setPremium(!Ligas.getInstance().isPremiumSelected());
                            // Keep this mapping in sync with the one used when the card is first
                            // drawn.
                            if(Ligas.getInstance().isPremiumSelected()) ((ImageView) v).setImageResource(R.drawable.button_league);
                            else ((ImageView) v).setImageResource(R.drawable.button_league_special);

                            Runnable rFlip = new Runnable() {
                                @Override
                                public void run() {
                                    if (rl != null) {
                                        // The first half turns the card from 0 to 90 degrees
                                        // around its centre, in parent coordinates. The data is
                                        // swapped while the card is edge-on, and the second half
                                        // brings it back from -90 to 0. That is 250 ms each, 500
                                        // ms in total.
                                        Flip3dAnimation fa = new Flip3dAnimation(0, 90, rl.getLeft() + (rl.getWidth() / 2), rl.getTop() + (rl.getHeight() / 2), true);
                                        fa.setDuration(250);
                                        fa.setInterpolator(new AccelerateInterpolator());
                                        fa.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart( Animation animation ) {
                                            }
                                            @Override
                                            public void onAnimationRepeat( Animation animation ) {
                                            }
                                            @Override
                                            public void onAnimationEnd( Animation animation ) {
                                                //Actualizamos la info de la Liga y hacemos la segunda animacion
                                                actualizarHomeLigas();

                                                //Segunda animacion
                                                Flip3dAnimation fa = new Flip3dAnimation(-90, 0, rl.getLeft() + (rl.getWidth() / 2), rl.getTop() + (rl.getHeight() / 2), true);
                                                fa.setDuration(250);
                                                fa.setInterpolator(new DecelerateInterpolator());
                                                rl.startAnimation(fa);
                                            }
                                        });
                                        rl.startAnimation(fa);
                                    }
                                }
                            };
                            // Posting to rl runs the flip on the UI thread after the view is laid
                            // out, so its width and height give a real pivot point.
                            rl.post(rFlip);
                        }
                    });
                }else{
                    ivPremium.setVisibility(View.GONE);
                }
            }else{
                ((ImageView)getView().findViewById(R.id.home_liga_iv_premium)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Assumes getView() is non-null. It is only called from actualizarHomeLigas after that check.
     */
    private void loadLigaNormal(){
        final RelativeLayout rl = (RelativeLayout)getView().findViewById(R.id.home_ll_liga);
        View v_liga_normal = rl.findViewById(R.id.home_liga_normal);
        // The stub can be inflated only once. Later calls find the inflated layout by its own id
        // instead of inflating again.
        if(v_liga_normal == null){
            ViewStub vs = (ViewStub)rl.findViewById(R.id.home_vs_liga_normal);
            v_liga_normal = vs.inflate();
        }
        v_liga_normal.setVisibility(View.VISIBLE);

        // These defaults describe the upcoming match. The live branch overwrites all of them with
        // the live-match values.
        int jornada_actual = Ligas.getInstance().getJornadaActual();
        int playerIdLocal = Ligas.getInstance().getPlayerId(true);
        int playerIdEquipoLocal = Ligas.getInstance().getPlayerIdEquipo(true);
        String playerNameLocal = Ligas.getInstance().getPlayerName(true);
        int playerPosLocal = Ligas.getInstance().getPlayerPosition(true);
        int playerIdVisitante = Ligas.getInstance().getPlayerId(false);
        int playerIdEquipoVisitante = Ligas.getInstance().getPlayerIdEquipo(false);
        String playerNameVisitante = Ligas.getInstance().getPlayerName(false);
        int playerPosVisitante = Ligas.getInstance().getPlayerPosition(false);

        final TextView tvTitulo = ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_titulo));
        LinearLayout llDirecto = ((LinearLayout)v_liga_normal.findViewById(R.id.home_liga_normal_ll_directo));


        boolean isPremium = Ligas.getInstance().isPremiumSelected();
        if(isPremium) ((ImageView)v_liga_normal.findViewById(R.id.home_liga_iv_back)).setImageResource(R.drawable.home_leaguespecial);
        else ((ImageView)v_liga_normal.findViewById(R.id.home_liga_iv_back)).setImageResource(R.drawable.home_league_back);

        if(Ligas.getInstance().isDirecto()){
            llDirecto.setVisibility(View.VISIBLE);
            tvTitulo.setVisibility(View.GONE);

            ImageView ivBall = (ImageView)v_liga_normal.findViewById(R.id.home_liga_normal_iv_directo_ball);
            // Assumes the ball image's drawable is an AnimationDrawable. Any other drawable would
            // fail this cast.
            AnimationDrawable animation = (AnimationDrawable) ivBall.getDrawable();
            animation.start();

            ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_directo)).setText(Lang.get("liga", "en_directo"));
            ((TextView)v_liga_normal.findViewById(R.id.home_liga_tv_ir_a_liga)).setText(Lang.get("liga", "ver_partido"));
            ((ImageView)v_liga_normal.findViewById(R.id.home_liga_iv_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Marcamos el directo como visto
                    Ligas.getInstance().setDirectoVisto();
                    JSONObject datos = Ligas.getInstance().getUltimoPartidoDirecto();
                    RetosResultado retosResultado = new RetosResultado(datos);
                    miInterfaz.cambiarDeFragment(retosResultado);
                }
            });

            // While live, the matchday shown is one less than the current one, e.g. jornada actual
            // 5 shows 4.
            jornada_actual = Ligas.getInstance().getJornadaActual()-1;
            playerIdLocal = Ligas.getInstance().getPlayerIdDirecto(true);
            playerIdEquipoLocal = Ligas.getInstance().getPlayerIdEquipoDirecto(true);
            playerNameLocal = Ligas.getInstance().getPlayerNameDirecto(true);
            playerPosLocal = Ligas.getInstance().getPlayerPositionDirecto(true);
            playerIdVisitante = Ligas.getInstance().getPlayerIdDirecto(false);
            playerIdEquipoVisitante = Ligas.getInstance().getPlayerIdEquipoDirecto(false);
            playerNameVisitante = Ligas.getInstance().getPlayerNameDirecto(false);
            playerPosVisitante = Ligas.getInstance().getPlayerPositionDirecto(false);
        }else{
            tvTitulo.setVisibility(View.VISIBLE);
            llDirecto.setVisibility(View.GONE);

            ((TextView)v_liga_normal.findViewById(R.id.home_liga_tv_ir_a_liga)).setText(Lang.get("liga", "ir_a_liga"));
            ((ImageView)v_liga_normal.findViewById(R.id.home_liga_iv_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Liga liga = new Liga();
                    miInterfaz.cambiarDeFragment(liga, true);
                }
            });

            // The label is filled right away, so it is never blank before the first timer tick.
            tvTitulo.setText("|  " + Lang.get("liga", "se_juega_en") + " " + Functions.getFormattedTextFromSecs(Ligas.getInstance().getCountdown()));

            if(tLigas != null) tLigas.cancel();
            tLigas = new Timer();
            // The task runs every 1000 ms on the timer's own thread. The label is updated only
            // through runOnUiThread, and ticks are skipped while the fragment has no activity.
            tLigas.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if(getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(tvTitulo != null){
                                    int countdown = Ligas.getInstance().getCountdown();
                                    // Negative countdowns are shown as 0.
                                    tvTitulo.setText("|  " + Lang.get("liga", "se_juega_en") + " " + Functions.getFormattedTextFromSecs(countdown >= 0? countdown : 0));

                                    // When the countdown reaches zero, the timer stops and the
                                    // league is marked as processing. The card is then redrawn,
                                    // and the new state may replace this view with the
                                    // not-started/finished one.
                                    if(countdown <= 0){
                                        //Si es la cuenta final, actualizamos el estado de las Ligas
                                        tLigas.cancel();
                                        Ligas.getInstance().setEstadoProcesando();
                                        actualizarHomeLigas();
                                    }
                                }
                            }
                        });
                }
            }, 0, 1000);
        }
        ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_jornada)).setText(Lang.get("comun", "jornada")+" "+jornada_actual);


        /*
        LOCAL
         */
        final TextView tvNombreLocal = ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_nombre_local));
        // The same Bundle is shared by the name and shield listeners, so both open the same local
        // team.
        final Bundle b = new Bundle();
        // "rival" is true whenever the local side is not the current user.
        b.putBoolean("rival", Usuario.getInstance().getUserId() != playerIdLocal);
        b.putInt("id_equipo", playerIdEquipoLocal);
        b.putInt("id", playerIdLocal);
        tvNombreLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FichaEquipo fichaEquipo = new FichaEquipo();
                fichaEquipo.setArguments(b);
                miInterfaz.cambiarDeFragment(fichaEquipo);
            }
        });
        v_liga_normal.findViewById(R.id.home_liga_normal_iv_escudo_local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FichaEquipo fichaEquipo = new FichaEquipo();
                fichaEquipo.setArguments(b);
                miInterfaz.cambiarDeFragment(fichaEquipo);
            }
        });


        tvNombreLocal.setText(playerNameLocal);
        // The shield path is built from the team id, e.g. team 12 gives "mobile.shield_12.png",
        // which is then resolved through the CDN config.
        ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_" + playerIdEquipoLocal + ".png"), (ImageView)v_liga_normal.findViewById(R.id.home_liga_normal_iv_escudo_local), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

        ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_pos_local)).setText(Lang.get("clasificacion", "pos"));
        ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_pos_value_local)).setText(""+playerPosLocal);



        /*
        VISITANTE
         */
        final TextView tvNombreVisitante = ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_nombre_visitante));

        // A separate Bundle is used for the visitor. It mirrors the local one, with "rival" set
        // when the visitor is not the current user.
        final Bundle b2 = new Bundle();
        b2.putBoolean("rival", Usuario.getInstance().getUserId() != playerIdVisitante);
        b2.putInt("id_equipo", playerIdEquipoVisitante);
        b2.putInt("id", playerIdVisitante);
        tvNombreVisitante.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FichaEquipo fichaEquipo = new FichaEquipo();
                fichaEquipo.setArguments(b2);
                miInterfaz.cambiarDeFragment(fichaEquipo);
            }
        });
        v_liga_normal.findViewById(R.id.home_liga_normal_iv_escudo_visitante).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FichaEquipo fichaEquipo = new FichaEquipo();
                fichaEquipo.setArguments(b2);
                miInterfaz.cambiarDeFragment(fichaEquipo);
            }
        });

        tvNombreVisitante.setText(playerNameVisitante);
        ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_" + playerIdEquipoVisitante + ".png"), (ImageView)v_liga_normal.findViewById(R.id.home_liga_normal_iv_escudo_visitante), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

        ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_pos_visitante)).setText(Lang.get("clasificacion", "pos"));
        ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_pos_value_visitante)).setText(""+playerPosVisitante);
    }
}
