package com.galmebex.android.api;

import java.util.Map;

/**
 * Shared paged comment listing for one item; subclasses name the namespace with getMethod().
 */
public abstract class GetComments extends TokenMethod {

    private String itemId;
    private int page;

    public GetComments(OnMethodResponseListener listener, String token, String siteId, String itemId, int page) {
        super(listener, token, siteId);
        // A null itemId and a negative page throw. Page 0 is allowed.
        if (itemId == null || page < 0)
            throw new IllegalArgumentException();
        this.itemId = itemId;
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    @Override
    public String getSubMethod() {
        return "getComments";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("item_id", itemId);
        params.put("pag", Integer.toString(page));
        return params;
    }
}
