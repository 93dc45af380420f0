/*
 * Builds a token-carrying "videos"/"uploadVideo" request that registers a video by title and link
 * in an album. The constructor passes no site id to the parent. getParams sends the three stored
 * values as "album_id", "title" and "link".
 */
package com.galmebex.android.api.videos;

import com.galmebex.android.api.Method;
import com.galmebex.android.api.TokenMethod;

import java.util.Map;

public final class UploadVideo extends TokenMethod {
  private String albumId;
  private String title;
  private String link;

  public UploadVideo(Method.OnMethodResponseListener listener, String token, String albumId, String title, String link) {
    super(listener, token, null);
    // All three values are required, and any null one throws before anything is stored. Empty
    // strings pass this check.
    if(albumId == null || title == null || link == null) {
      throw new IllegalArgumentException();
    }
    this.albumId = albumId;
    this.title = title;
    this.link = link;
  }

  @Override
  public String getMethod() {
    return "videos";
  }

  @Override
  public String getSubMethod() {
    return "uploadVideo";
  }

  @Override
  protected Map<String, String> getParams() {
    Map<String, String> params = super.getParams();
    params.put("album_id", albumId);
    params.put("title", title);
    params.put("link", link);
    return params;
  }
}
