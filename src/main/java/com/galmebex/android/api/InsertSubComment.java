/*
 * Builds the insertSubComment call for a reply: item_id, comment_id and body join the token
 * method's params, and the site argument passed up to TokenMethod is always null.
 */
package com.galmebex.android.api;

import java.util.Map;

/**
 * Shared reply posting under one comment of an item; subclasses name the namespace with
 * getMethod().
 */
public abstract class InsertSubComment extends TokenMethod {

    private String itemId;
    private String commentId;
    private String body;

    public InsertSubComment(OnMethodResponseListener listener, String token, String itemId, String commentId, String body) {
        super(listener, token, null);
        // Any of the three being null throws at construction; Method would otherwise leave a null
        // param out of the form body without notice.
        if (itemId == null || commentId == null || body == null)
            throw new IllegalArgumentException();
        this.itemId = itemId;
        this.commentId = commentId;
        this.body = body;
    }

    @Override
    public String getSubMethod() {
        return "insertSubComment";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("item_id", itemId);
        params.put("comment_id", commentId);
        params.put("body", body);
        return params;
    }
}
