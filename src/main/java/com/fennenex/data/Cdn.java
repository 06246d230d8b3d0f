/*
 * Holds two base URLs and builds full resource URLs by putting one of them in front of a path.
 */
package com.fennenex.data;

public class Cdn 
{
	private static final String PERSONALIZADA = "personalizada";
	
	private String cdn_base_url;
	private String cdn_base_url_personalizas;
	
	public Cdn(String cdn_base_url, String cdn_base_url_personalizadas){
		this.cdn_base_url = cdn_base_url;
		this.cdn_base_url_personalizas = cdn_base_url_personalizadas;
	}
	
	public String getCdnBaseUrl(){
		return cdn_base_url;
	}
	
	public String getCdnBaseUrlPersonalizadas(){
		return cdn_base_url_personalizas;
	}
	
	public String getUrl(String path){
		String url;
		// Any path containing "personalizada" uses the second base, e.g.
		// "/img/personalizada/7.png"; a null path returns the first base alone.
		if(path!=null && path.contains(PERSONALIZADA)){
			url = cdn_base_url_personalizas+path;
		}
		else{
			url = cdn_base_url+(path!=null?path:"");
		}
		return url;
	}
}
