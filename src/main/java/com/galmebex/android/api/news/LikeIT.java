/*
 * Builds the "news likeIT" request. The constructor requires a news id, and getParams adds it as
 * news_id to the inherited parameter map.
 */
package com.galmebex.android.api.news;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

/**
 * Método: news likeIT
 * 
 * <p>
 * Otorga un "LikeIT!" a la noticia solicitada.
 * </p>
 */
public final class LikeIT extends TokenMethod {
	
	private String newsId;
	
	
	public LikeIT(Method.OnMethodResponseListener listener, String token, String newsId) {
		// No site id is taken, so null is passed to TokenMethod in its place.
		super(listener, token, null);
		// A null id fails here rather than when the parameters are built.
		if (newsId == null)
			throw new IllegalArgumentException();
		this.newsId = newsId;
	}
	
	
	@Override
	public String getMethod() {
		return "news";
	}
	
	
	@Override
	public String getSubMethod() {
		return "likeIT";
	}
	
	
	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("news_id", newsId);
		return params;
	}
	
	
}
