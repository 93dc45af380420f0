/*
 * Reuses the parent class's reply-insertion request, which takes a video id, a parent comment id
 * and a body, and only sends it under the "videos" method.
 */
package com.galmebex.android.api.videos;

import com.galmebex.android.api.Method;

public class InsertSubComment extends com.galmebex.android.api.InsertSubComment {

  public InsertSubComment(Method.OnMethodResponseListener listener, String token, String videoId, String commentId, String body) {
    super(listener, token, videoId, commentId, body);
  }

  @Override
  public String getMethod() {
    return "videos";
  }
}
