/*
 * Draws a striped pitch and places one VistaJugador per starter, with child i standing for
 * titulares[i]. Each row of positions is spread evenly across the width at a fixed fraction of the
 * height. addJugadoresAlTerreno splits the players into titulares and resto, and every change to
 * the lists or to the display flags rebuilds all child views through cargarVistas. In edit mode a
 * tap on a starter opens a substitutes layer through MiInterfaz; picking a card swaps the two
 * players between the lists and runs updateCabeceraRun. getAlineados, getTactica and
 * getAtaqueDefensa read the current titulares.
 */
package com.fennenex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennenex.core.R;
import com.fennenex.data.Cdn;
import com.fennenex.data.Jugador;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.interfaces.MiInterfaz;
import com.fennenex.tools.Functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pitch with the starting eleven: the starters (convocado TITULAR) hold the slots in
 * id_pos_campo order and stand in rows by position, goalkeeper at the bottom. In edit mode a tap
 * on a starter opens a layer with the free players of the same position; the one picked takes
 * that slot, so the tactic never changes.
 */
public class TerrenoView extends ViewGroup{
	/**
	 * Vertical centre of each row as a fraction of the height, row 0 first. On a 450 px pitch the
	 * goalkeeper row centres at 391 px and row 3 at 76 px.
	 */
	private static final float[] FILA_Y = {0.87f, 0.66f, 0.42f, 0.17f};
	private MiInterfaz miInterfaz;
	private Runnable updateCabeceraRun;
	private Cdn cdn;
	private int idEquipo;
	private boolean editando = false, estadoFisicoVisible = false, equipacionVisitante = false;
	/**
	 * Sorted by id_pos_campo on load. A substitution replaces an entry in place, so slot order
	 * survives.
	 */
	private List<Jugador> titulares = new ArrayList<Jugador>();
	private List<Jugador> resto = new ArrayList<Jugador>();
	/**
	 * The layer currently shown, or null.
	 */
	private View capaSustitutos;
	private Paint pCesped, pLineas;
	
	public TerrenoView(Context context) {
		super(context);
		init();
	}
	
	public TerrenoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		setWillNotDraw(false);
		pCesped = new Paint();
		pLineas = new Paint(Paint.ANTI_ALIAS_FLAG);
		pLineas.setColor(Color.argb(200, 255, 255, 255));
		pLineas.setStyle(Paint.Style.STROKE);
	}
	
	public void setMiInterfaz(MiInterfaz miInterfaz){
		this.miInterfaz = miInterfaz;
	}
	
	public void setUpdateCabeceraRun(Runnable updateCabeceraRun){
		this.updateCabeceraRun = updateCabeceraRun;
	}
	
	public void setEquipacionVisitante(boolean equipacionVisitante){
		this.equipacionVisitante = equipacionVisitante;
	}
	
	public boolean isEditando(){
		return editando;
	}
	
	public void setEditando(boolean editando){
		this.editando = editando;
		// Leaving edit mode closes any open layer, and the rebuild applies the name colour of the
		// new mode.
		if(!editando) cerrarSustitutos();
		cargarVistas();
	}
	
	public void setEstadoFisicoVisible(boolean estadoFisicoVisible){
		this.estadoFisicoVisible = estadoFisicoVisible;
		cargarVistas();
	}
	
	/**
	 * Replaces the players with the given ones, keyed by id as in the plantilla.
	 */
	public void addJugadoresAlTerreno(Cdn cdn, int idEquipo, JSONObject jugadores){
		this.cdn = cdn;
		this.idEquipo = idEquipo;
		titulares.clear();
		resto.clear();
		// Players for which isConvocado is true become starters; all others go to resto.
		for(Jugador j : Functions.getListFromJSON(jugadores)){
			if(j.isConvocado()) titulares.add(j);
			else resto.add(j);
		}
		Collections.sort(titulares, new Functions.ComparadorIdPosCampo());
		cargarVistas();
	}
	
	/**
	 * Ids of the starters in slot order, as the server takes them.
	 */
	public JSONArray getAlineados(){
		JSONArray ja = new JSONArray();
		for(Jugador j : titulares) ja.put(j.getId());
		return ja;
	}
	
	/**
	 * Defenders, midfielders and forwards among the starters as one number: 4-4-2 is 442.
	 */
	public int getTactica(){
		int[] n = new int[5];
		for(Jugador j : titulares) n[getFila(j)+1]++;
		// Example: 1 goalkeeper, 4 defenders, 4 midfielders and 2 forwards fill n as {0, 1, 4, 4,
		// 2}, giving 400 + 40 + 2 = 442.
		return n[2]*100 + n[3]*10 + n[4];
	}
	
	public int[] getAtaqueDefensa(){
		int[] atdf = {0, 0};
		for(Jugador j : titulares){
			atdf[0] += j.getAtaque();
			atdf[1] += j.getDefensa();
		}
		return atdf;
	}
	
	/** Row 0 is the goalkeeper's; an unknown position plays in midfield. */
	private int getFila(Jugador j){
		return j.getPosicion() >= Jugador.PORTERO && j.getPosicion() <= Jugador.DELANTERO ? j.getPosicion()-1 : Jugador.MEDIO-1;
	}
	
	private void cargarVistas(){
		// Views are recreated from scratch, so child order always matches titulares, which
		// onLayout relies on.
		removeAllViews();
		for(int i = 0; i < titulares.size(); i++) addView(crearVistaJugador(i));
	}
	
	private View crearVistaJugador(final int slot){
		final Jugador j = titulares.get(slot);
		VistaJugador v = new VistaJugador(getContext());
		if(cdn != null)
			ImageDownloader.setCaraCamiseta(cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"), getUrlCamiseta(j), j, v.cara, v.camiseta, null);
		v.nombre.setText(j.getNombre());
		v.nombre.setBackgroundResource(Functions.getRangeImg(j.getRango()));
		v.nombre.setTextColor(editando ? Color.parseColor("#ff9900") : Color.WHITE);
		v.ef.setText(j.getEf()+"%");
		// Green from 70, orange from 40 to 69, red below 40.
		v.ef.setTextColor(j.getEf() >= 70 ? Color.parseColor("#33CC00") : (j.getEf() >= 40 ? Color.parseColor("#ff9900") : Color.parseColor("#CB3332")));
		v.ef.setVisibility(estadoFisicoVisible ? View.VISIBLE : View.INVISIBLE);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps do nothing outside edit mode; the listener reads editando at the moment of
				// the tap.
				if(editando) mostrarSustitutos(slot);
			}
		});
		return v;
	}
	
	private String getUrlCamiseta(Jugador j){
		boolean portero = j.getPosicion() == Jugador.PORTERO;
		// Goalkeepers skip the away variant and add a pt_ prefix. For team 7 playing away, an
		// outfield player gets mobile.oficial2_7.png and a goalkeeper gets
		// mobile.oficial_pt_7.png.
		return cdn.getUrl("mobile.oficial"+(equipacionVisitante && !portero ? "2" : "")+"_"+(portero ? "pt_" : "")+idEquipo+".png");
	}
	
	/**
	 * Layer listing the free players (LIBRE or BANQUILLO) of the slot's position as small cards.
	 */
	private void mostrarSustitutos(final int slot){
		// Without a MiInterfaz there is nowhere to show the layer, so the tap is ignored.
		if(miInterfaz == null) return;
		// Only one layer is open at a time: any open one is removed first.
		cerrarSustitutos();
		Jugador titular = titulares.get(slot);
		float dp = getResources().getDisplayMetrics().density;
		
		FrameLayout capa = new FrameLayout(getContext());
		// The generated id lets cerrarSustitutos remove exactly this layer later.
		capa.setId(View.generateViewId());
		capa.setBackgroundColor(Color.argb(170, 0, 0, 0));
		// A tap on the dimmed area outside the box closes the layer.
		capa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cerrarSustitutos();
			}
		});
		
		LinearLayout caja = new LinearLayout(getContext());
		caja.setOrientation(LinearLayout.VERTICAL);
		caja.setGravity(Gravity.CENTER_HORIZONTAL);
		caja.setBackgroundResource(Functions.getImageBackgroundSelector(titular.getPosicion()));
		caja.setPadding((int)(12*dp), (int)(12*dp), (int)(12*dp), (int)(12*dp));
		// Clickable, so taps on the box itself are consumed and do not reach the layer's close
		// listener.
		caja.setClickable(true);
		FrameLayout.LayoutParams lpCaja = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		lpCaja.setMargins((int)(16*dp), 0, (int)(16*dp), 0);
		capa.addView(caja, lpCaja);
		
		TextView titulo = new TextView(getContext());
		titulo.setText(Functions.getPosString(titular.getPosicion()));
		titulo.setTextColor(Color.WHITE);
		titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titulo.setPadding(0, 0, 0, (int)(8*dp));
		caja.addView(titulo);
		
		HorizontalScrollView hsv = new HorizontalScrollView(getContext());
		LinearLayout fila = new LinearLayout(getContext());
		hsv.addView(fila);
		caja.addView(hsv);
		for(final Jugador j : resto){
			// Only players of the starter's position who are LIBRE or BANQUILLO are offered; if
			// none match, the row stays empty under the title.
			if(j.getPosicion() != titular.getPosicion() || (j.getConvocado() != Jugador.LIBRE && j.getConvocado() != Jugador.BANQUILLO))
				continue;
			View carta = LayoutInflater.from(getContext()).inflate(R.layout.carta_small, fila, false);
			Functions.cargarCartaJugador(cdn, idEquipo, carta.findViewById(R.id.carta_small_id_ll), j, equipacionVisitante);
			carta.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cerrarSustitutos();
					sustituir(slot, j);
				}
			});
			fila.addView(carta);
		}
		capaSustitutos = capa;
		miInterfaz.setLayer(capa);
	}
	
	private void cerrarSustitutos(){
		if(capaSustitutos != null && miInterfaz != null) miInterfaz.removeLayerById(capaSustitutos.getId());
		capaSustitutos = null;
	}
	
	/**
	 * The new player takes the slot and the old one the new one's state.
	 */
	private void sustituir(int slot, Jugador nuevo){
		Jugador viejo = titulares.get(slot);
		resto.remove(nuevo);
		// This must run before nuevo becomes TITULAR, or the old starter would be set to TITULAR
		// too. A BANQUILLO substitute sends the old starter to BANQUILLO.
		viejo.setConvocado(nuevo.getConvocado());
		nuevo.setConvocado(Jugador.TITULAR);
		// set keeps the slot index, so getAlineados lists ids in the same slot order. Since
		// substitutes share the starter's position, the tactic does not change.
		titulares.set(slot, nuevo);
		resto.add(viejo);
		cargarVistas();
		// Runs after the lists and views are updated, so whatever it reads sees the new line-up.
		if(updateCabeceraRun != null) updateCabeceraRun.run();
	}
	
	private int getAnchoJugador(){
		// Example: a 360 x 450 pitch gives min(62.6, 90), so each card is 62 px wide.
		return (int) Math.min(getMeasuredWidth() / 5.75f, getMeasuredHeight() * 0.2f);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int ancho = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? getResources().getDisplayMetrics().widthPixels : MeasureSpec.getSize(widthMeasureSpec);
		// The height asks for 5/4 of the width, so 360 gives 450. resolveSize trims this to an
		// AT_MOST limit or replaces it with an EXACTLY one.
		setMeasuredDimension(ancho, resolveSize(ancho * 5 / 4, heightMeasureSpec));
		int anchoJugador = getAnchoJugador();
		for(int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(anchoJugador, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l, h = b - t;
		int[] enFila = new int[4], total = new int[4];
		// Counts per row come first, since a player's x depends on how many share the row.
		for(Jugador j : titulares) total[getFila(j)]++;
		for(int i = 0; i < getChildCount() && i < titulares.size(); i++){
			View v = getChildAt(i);
			int fila = getFila(titulares.get(i));
			// Each row splits the width into equal parts and centres a player in each: 4 defenders
			// in 400 px stand at 50, 150, 250 and 350.
			int cx = (int) ((enFila[fila]++ + 0.5f) * w / total[fila]);
			int cy = (int) (FILA_Y[fila] * h);
			// y is clamped so the card never leaves the top or bottom edge; x is not clamped.
			int x = cx - v.getMeasuredWidth()/2, y = Math.min(Math.max(0, cy - v.getMeasuredHeight()/2), h - v.getMeasuredHeight());
			v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), m = w * 0.04f;
		for(int i = 0; i < 10; i++){
			pCesped.setColor(i % 2 == 0 ? Color.rgb(0x2E, 0x7D, 0x32) : Color.rgb(0x38, 0x8E, 0x3C));
			canvas.drawRect(0, h * i / 10, w, h * (i+1) / 10, pCesped);
		}
		// Line width scales with the pitch but never goes below 2 px.
		pLineas.setStrokeWidth(Math.max(2, w / 200));
		// The touch line is inset by 4% of the width, followed by the halfway line, the centre
		// circle, and a penalty area and goal area at each end.
		canvas.drawRect(m, m, w - m, h - m, pLineas);
		canvas.drawLine(m, h / 2, w - m, h / 2, pLineas);
		canvas.drawCircle(w / 2, h / 2, w * 0.13f, pLineas);
		canvas.drawRect(w * 0.2f, m, w * 0.8f, m + h * 0.15f, pLineas);
		canvas.drawRect(w * 0.2f, h - m - h * 0.15f, w * 0.8f, h - m, pLineas);
		canvas.drawRect(w * 0.36f, m, w * 0.64f, m + h * 0.06f, pLineas);
		canvas.drawRect(w * 0.36f, h - m - h * 0.06f, w * 0.64f, h - m, pLineas);
	}
	
	/**
	 * One player: face over shirt, the name on the plate of its range, and the fitness below.
	 */
	private static class VistaJugador extends ViewGroup{
		ImageView cara, camiseta;
		TextView nombre, ef;
		
		VistaJugador(Context context){
			super(context);
			camiseta = new ImageView(context);
			cara = new ImageView(context);
			nombre = new TextView(context);
			ef = new TextView(context);
			camiseta.setScaleType(ImageView.ScaleType.FIT_CENTER);
			cara.setScaleType(ImageView.ScaleType.FIT_CENTER);
			for(TextView tv : new TextView[]{nombre, ef}){
				tv.setGravity(Gravity.CENTER);
				tv.setSingleLine(true);
				tv.setEllipsize(TextUtils.TruncateAt.END);
			}
			ef.setShadowLayer(2, 1, 1, Color.BLACK);
			addView(camiseta);
			addView(cara);
			addView(nombre);
			addView(ef);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int exacto = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
			// Example: w = 62 gives a 43 px shirt, a 27 px face and a 21 px gap above the shirt,
			// so the face's lower edge overlaps the shirt's top.
			camiseta.measure(MeasureSpec.makeMeasureSpec(w * 7 / 10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(w * 7 / 10, MeasureSpec.EXACTLY));
			cara.measure(MeasureSpec.makeMeasureSpec(w * 45 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(w * 45 / 100, MeasureSpec.EXACTLY));
			// Sizes are in pixels and scale with the card width, never going below 8 px.
			nombre.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(8, w / 8f));
			ef.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(8, w / 7f));
			// Exact height: the range plate behind the name would otherwise set it.
			nombre.measure(exacto, MeasureSpec.makeMeasureSpec((int) (nombre.getLineHeight() * 1.4f), MeasureSpec.EXACTLY));
			ef.measure(exacto, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// The height is the face offset above the shirt plus the shirt, name and fitness
			// heights stacked.
			setMeasuredDimension(w, w * 35 / 100 + camiseta.getMeasuredHeight() + nombre.getMeasuredHeight() + ef.getMeasuredHeight());
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int w = r - l, y = w * 35 / 100;
			camiseta.layout((w - camiseta.getMeasuredWidth())/2, y, (w + camiseta.getMeasuredWidth())/2, y + camiseta.getMeasuredHeight());
			// The face starts at the top and is added after the shirt, so it is drawn over the
			// shirt where they overlap.
			cara.layout((w - cara.getMeasuredWidth())/2, 0, (w + cara.getMeasuredWidth())/2, cara.getMeasuredHeight());
			y += camiseta.getMeasuredHeight();
			nombre.layout(0, y, w, y + nombre.getMeasuredHeight());
			y += nombre.getMeasuredHeight();
			ef.layout(0, y, w, y + ef.getMeasuredHeight());
		}
	}
}
