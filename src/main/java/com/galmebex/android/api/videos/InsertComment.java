/*
 * Reuses the parent class's comment-insertion request, which takes a video id and body, and only
 * sends it under the "videos" method.
 */
package com.galmebex.android.api.videos;

import com.galmebex.android.api.Method;

public class InsertComment extends com.galmebex.android.api.InsertComment {

  public InsertComment(Method.OnMethodResponseListener listener, String token, String videoId, String body) {
    super(listener, token, videoId, body);
  }

  @Override
  public String getMethod() {
    return "videos";
  }
}
