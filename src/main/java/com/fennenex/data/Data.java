package com.fennenex.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps one JSON value and walks into it by chained calls. Every getX call replaces the held value
 * and returns this, so an instance can be walked only once from its root.
 */
public class Data
{
	/**
	 * Never null after construction. The constructors and the container getters fall back to an
	 * empty JSONObject or JSONArray.
	 */
	private Object obj = null;
	
	private Data(JSONArray a)
	{
		this.obj = a==null? new JSONArray():a;
	}
	private Data(JSONObject o)
	{
		this.obj = o==null? new JSONObject():o;
	}
	
	//para un JSONObject
	public static Data getInstance(JSONObject jsonObject)
	{
		return new Data(jsonObject);
	}
	//para un JSONArray
	public static Data getInstance(JSONArray jsonArray)
	{
		return new Data(jsonArray);
	}
		
	//Recupera un JSONObject desde un objeto JSONObject
	public Data getJSONObject(String key)
	{
		// A missing key, a value of another type or a held value that is not an object all give an
		// empty JSONObject. So getJSONObject("a").getInt("b") gives 0 instead of throwing.
		if(obj instanceof JSONObject)
			obj = ((JSONObject)obj).optJSONObject(key);
		else obj = new JSONObject();
		if(obj == null) obj = new JSONObject();
		return this;
	}
	//Recupera un JSONObject desde un array JSONArray
	public Data getJSONObject(int key)
	{
		// Same rule for arrays: an index out of range or a non-object element gives an empty
		// JSONObject.
		if(obj instanceof JSONArray)
			obj = ((JSONArray)obj).optJSONObject(key);
		else obj = new JSONObject();
		
		if(obj == null) obj = new JSONObject();
		return this;
	}
	//Recupera un JSONArray desde un objeto JSONObject
	public Data getJSONArray(String key)
	{
		if(obj instanceof JSONObject)
			obj = ((JSONObject)obj).optJSONArray(key);
		else obj = new JSONArray();
		
		if(obj == null) obj = new JSONArray();
		return this;
	}
	//Recupera un JSONArray desde un array JSONArray
	public Data getJSONArray(int key)
	{
		if(obj instanceof JSONArray)
			obj = ((JSONArray)obj).optJSONArray(key);
		else obj = new JSONArray();
		
		if(obj == null) obj = new JSONArray();
		return this;
	}
	//Recupera un entero desde un JSONObject
	public Data getInt(String key)
	{
		// optInt gives 0 when the key is absent or not numeric. If the held value is not a
		// JSONObject, it is left unchanged.
		if(obj instanceof JSONObject)
			obj = ((JSONObject)obj).optInt(key);
		
		if(obj == null) obj = 0;
		return this;
	}
	//Recupera un entero desde un JSONArray
	public Data getInt(int key)
	{
		if(obj instanceof JSONArray)
			obj = ((JSONArray)obj).optInt(key);
		
		if(obj == null) obj = 0;
		return this;
	}
	//Recupera un entero con defecto desde un JSONObject
	public Data getInt(String key, int defecto){
		if(obj instanceof JSONObject)
			obj = ((JSONObject)obj).optInt(key, defecto);
		
		if(obj == null) obj = defecto;
		return this;
	}
	//Recupera un entero con defecto desde un JSONArray
	public Data getInt(int key, int defecto){
		if(obj instanceof JSONArray)
			obj = ((JSONArray)obj).optInt(key, defecto);
		
		if(obj == null) obj = defecto;
		return this;
	}
	//Recupera un String desde un JSONObject
	public Data getString(String key){
		// optString gives "" for an absent key.
		if(obj instanceof JSONObject)
			obj = ((JSONObject)obj).optString(key);
		
		if(obj == null) obj = "";
		return this;
	}
	//Recupera un String desde un JSONArray
	public Data getString(int key){
		if(obj instanceof JSONArray)
			obj = ((JSONArray)obj).optString(key);
		
		if(obj == null) obj = "";
		return this;
	}
	//Recupera un String con defecto desde un JSONObject
	public Data getString(String key, String defecto){
		if(obj instanceof JSONObject)
			obj = ((JSONObject)obj).optString(key, defecto);
		
		if(obj == null) obj = (defecto == null) ? "" : defecto;
		return this;
	}
	//Recupera un String con defecto desde un JSONArray
	public Data getString(int key, String defecto){
		if(obj instanceof JSONArray)
			obj = ((JSONArray)obj).optString(key, defecto);
		
		if(obj == null) obj = (defecto == null) ? "" : defecto;
		return this;
	}
	
	//Recupera un elemento sin tratar
	public <T> T get(Class<T> clazz){
		// Throws ClassCastException when the held value is not of the requested class.
		return clazz.cast(obj);
	}
	
	//devuelve el entero contenido
	public int toInt(){
		// Valid only after getInt. Any other held type throws ClassCastException.
		return (Integer) obj;
	}
	//devuelve un JSONObject contenido
	public JSONObject toJSONObject(){
		return (JSONObject) obj;
	}
	//devuelve un JSONArray contenido
	public JSONArray toJSONArray(){
		return (JSONArray) obj;
	}
	//devuelve el string contenido
	@Override
	public String toString(){
		// Overrides Object.toString, so concatenating or logging a Data that holds a JSON
		// container throws ClassCastException.
		return (String) obj;
	}
	//devuelve el long contenido
	public long toLong(){
		// Valid only after getLong. An Integer from getInt cannot be cast to Long.
		return (Long) obj;
	}
	//devuelve el double contenido
	public double toDouble(){
		return (Double) obj;
	}
	//devuelve el boolean contenido
	public boolean toBoolean(){
		return (Boolean) obj;
	}
	//Recupera un long desde un JSONObject
	public Data getLong(String key)
	{
		if(obj instanceof JSONObject)
			obj = ((JSONObject)obj).optLong(key);
		
		if(obj == null) obj = 0L;
		return this;
	}
	//Recupera un long desde un JSONArray
	public Data getLong(int key)
	{
		if(obj instanceof JSONArray)
			obj = ((JSONArray)obj).optLong(key);
		
		if(obj == null) obj = 0L;
		return this;
	}
	//Recupera un long con defecto desde un JSONObject
	public Data getLong(String key, long defecto){
		if(obj instanceof JSONObject)
			obj = ((JSONObject)obj).optLong(key, defecto);
		
		if(obj == null) obj = defecto;
		return this;
	}
	//Recupera un long con defecto desde un JSONArray
	public Data getLong(int key, long defecto){
		if(obj instanceof JSONArray)
			obj = ((JSONArray)obj).optLong(key, defecto);
		
		if(obj == null) obj = defecto;
		return this;
	}
	//Recupera un double desde un JSONObject
	public Data getDouble(String key)
	{
		// Unlike getInt, an absent key here yields NaN from optDouble, not 0.
		if(obj instanceof JSONObject)
			obj = ((JSONObject)obj).optDouble(key);
		
		if(obj == null) obj = 0;
		return this;
	}
	//Recupera un double desde un JSONArray
	public Data getDouble(int key)
	{
		if(obj instanceof JSONArray)
			obj = ((JSONArray)obj).optDouble(key);
		
		if(obj == null) obj = 0;
		return this;
	}
	//Recupera un double con defecto desde un JSONObject
	public Data getDouble(String key, double defecto){
		if(obj instanceof JSONObject)
			obj = ((JSONObject)obj).optDouble(key, defecto);
		
		if(obj == null) obj = defecto;
		return this;
	}
	//Recupera un double con defecto desde un JSONArray
	public Data getDouble(int key, double defecto){
		if(obj instanceof JSONArray)
			obj = ((JSONArray)obj).optDouble(key, defecto);
		
		if(obj == null) obj = defecto;
		return this;
	}
	//Recupera un boolean desde un JSONArray
	public Data getBoolean(int key){
		if(obj instanceof JSONArray)
			obj = ((JSONArray)obj).optBoolean(key);
		
		if(obj == null) obj = false;
		return this;
	}
	//Recupera un boolean con defecto desde un JSONObject
	public Data getBoolean(String key, boolean defecto){
		if(obj instanceof JSONObject)
			obj = ((JSONObject)obj).optBoolean(key, defecto);
		
		if(obj == null) obj = defecto;
		return this;
	}
	//Recupera un boolean con defecto desde un JSONArray
	public Data getBoolean(int key, boolean defecto){
		if(obj instanceof JSONArray)
			obj = ((JSONArray)obj).optBoolean(key, defecto);
		
		if(obj == null) obj = defecto;
		return this;
	}
}
