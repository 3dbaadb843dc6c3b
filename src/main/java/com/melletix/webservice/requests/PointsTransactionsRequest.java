package com.melletix.webservice.requests;

import com.melletix.utility.Constants;

import java.util.Hashtable;

import org.json.JSONException;

/**
 * Points at Constants.GetPointsTransactionsUrl() and sends no parameters; each getHashParams call
 * returns a newly built empty table, so callers cannot leave data behind in it.
 */
public class PointsTransactionsRequest implements BaseRequest {
    @Override
    public Hashtable<String, Object> getHashParams() throws JSONException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        return params;
    }

    @Override
    public String getUrl() {
        return Constants.GetPointsTransactionsUrl();
    }
}
