/*
 * Builds the deleteComment call for one comment: the token method's params gain comment_id, and
 * the subclass's getMethod() picks the path the form is POSTed to.
 */
package com.galmebex.android.api;

import java.util.Map;

/**
 * Shared deletion of one comment; subclasses name the namespace with getMethod().
 */
public abstract class DeleteComment extends TokenMethod {

    private String commentId;

    public DeleteComment(OnMethodResponseListener listener, String token, String commentId) {
        super(listener, token, null);
        // A null id throws here, at construction, instead of reaching the request.
        if (commentId == null)
            throw new IllegalArgumentException();
        this.commentId = commentId;
    }

    @Override
    public String getSubMethod() {
        return "deleteComment";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("comment_id", commentId);
        return params;
    }
}
