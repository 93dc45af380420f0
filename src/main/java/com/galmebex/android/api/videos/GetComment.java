/*
 * Builds a token-carrying "videos"/"getComment" request that fetches a single comment of a site.
 * The constructor rejects a null comment id. getParams adds the id as "comment_id" to the
 * parameters returned by the TokenMethod parent.
 */
package com.galmebex.android.api.videos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public class GetComment extends TokenMethod {
  private String commentId;

  public GetComment(Method.OnMethodResponseListener listener, String token, String siteId, String commentId) {
    super(listener, token, siteId);
    if(commentId == null) {
      throw new IllegalArgumentException();
    }
    this.commentId = commentId;
  }

  @Override
  public String getMethod() {
    return "videos";
  }

  @Override
  public String getSubMethod() {
    return "getComment";
  }

  @Override
  protected Map<String, String> getParams() {
    Map<String, String> params = super.getParams();
    params.put("comment_id", commentId);
    return params;
  }
}
