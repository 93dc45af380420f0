package com.galmebex.android.api;

import java.util.Map;

/**
 * Shared paged reply listing for one comment; subclasses name the namespace with getMethod().
 */
public abstract class GetSubComments extends TokenMethod {

    private String commentId;
    private int page;

    public GetSubComments(OnMethodResponseListener listener, String token, String siteId, String commentId, int page) {
        super(listener, token, siteId);
        // A null commentId and a negative page throw. Page 0 is allowed.
        if (commentId == null || page < 0)
            throw new IllegalArgumentException();
        this.commentId = commentId;
        this.page = page;
    }

    @Override
    public String getSubMethod() {
        return "getSubComments";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("comment_id", commentId);
        params.put("pag", Integer.toString(page));
        return params;
    }
}
