/*
 * Builds the "news getDetail" request for one news item. The constructor hands the token and site
 * id to TokenMethod and keeps the news id, which getParams adds as news_id to the inherited
 * parameter map.
 */
package com.galmebex.android.api.news;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

/**
 * Metodo: news getDetail
 * 
 * <p>
 * Devuelve el detalle de una noticia determinada.
 * </p>
 */
public final class GetDetail extends TokenMethod {
	
	private String newsId;
	
	
	public GetDetail(Method.OnMethodResponseListener listener, String token, String siteId, String newsId) {
		super(listener, token, siteId);
		// Because null is rejected here, getParams never puts a null news_id.
		if (newsId == null)
			throw new IllegalArgumentException();
		this.newsId = newsId;
	}
	
	
	public String getNewsId() {
		return newsId;
	}
	
	
	@Override
	public String getMethod() {
		return "news";
	}
	
	
	@Override
	public String getSubMethod() {
		return "getDetail";
	}
	
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("news_id", newsId);
		return params;
	}
	
	
}
