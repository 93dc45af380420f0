/*
 * Builds the "news getList" request for one page of news. The constructor checks the page, and
 * getParams adds it as the decimal string pag to the inherited parameter map.
 */
package com.galmebex.android.api.news;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

/**
 * Metodo: news getList
 * 
 * <p>
 * Devuelve una lista paginada de las últimas noticias.
 * </p>
 */
public final class GetList extends TokenMethod {
	
	private int page;
	
	
	public GetList(Method.OnMethodResponseListener listener, String token, String siteId, int page) {
		super(listener, token, siteId);
		// Page 0 is accepted; only negative pages are rejected.
		if (page < 0)
			throw new IllegalArgumentException();
		this.page = page;
	}
	
	
	public int getPage() {
		return page;
	}
	
	
	@Override
	public String getMethod() {
		return "news";
	}
	
	
	@Override
	public String getSubMethod() {
		return "getList";
	}
	
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// Page 3, for example, is sent as pag=3.
		params.put("pag", Integer.toString(page));
		return params;
	}
	
	
}
