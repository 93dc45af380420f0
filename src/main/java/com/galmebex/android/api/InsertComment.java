/*
 * Builds the insertComment call, adding item_id and body to the token method's params; the site
 * argument passed up to TokenMethod is always null.
 */
package com.galmebex.android.api;

import java.util.Map;

/**
 * Shared comment posting on one item; subclasses name the namespace with getMethod().
 */
public abstract class InsertComment extends TokenMethod {

    private String itemId;
    private String body;

    public InsertComment(OnMethodResponseListener listener, String token, String itemId, String body) {
        super(listener, token, null);
        // Both values are required here because Method drops a null-valued param from the form
        // body, which would send an incomplete request without notice.
        if (itemId == null || body == null)
            throw new IllegalArgumentException();
        this.itemId = itemId;
        this.body = body;
    }

    @Override
    public String getSubMethod() {
        return "insertComment";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("item_id", itemId);
        params.put("body", body);
        return params;
    }
}
