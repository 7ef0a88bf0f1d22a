/*
 * A Volley request that POSTs its params map as form fields and parses the response body into a
 * JSONArray. Volley calls parseNetworkResponse off the main thread. It yields either a success
 * carrying the cache headers or a ParseError, and Volley routes a ParseError to the error
 * listener. deliverResponse then hands the parsed array to the listener. textoDaResposta is shared
 * with JsonObjectRequestCustom, so both requests decode bodies the same way.
 */
package com.weldevan.tonapista;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * POST dos parâmetros como campos de formulário; a resposta é lida como um array JSON.
 */
public class JsonArrayRequestCustom extends Request<JSONArray> {

    private final Map<String, String> params;
    private final Response.Listener<JSONArray> listener;

    public JsonArrayRequestCustom(String url, Map<String, String> params, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley calls this when it builds the request body and encodes each entry as a form
        // field, so the map passed to the constructor is what gets sent.
        return params;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // Malformed JSON, or an object where an array is expected, throws JSONException and
            // becomes a ParseError instead of escaping the worker thread.
            return Response.success(new JSONArray(textoDaResposta(response)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    static String textoDaResposta(NetworkResponse response) throws UnsupportedEncodingException {
        // Uses the charset named in the Content-Type header, or UTF-8 when the header names none.
        // For example, "text/html; charset=ISO-8859-1" decodes as Latin-1. It is package-private
        // and static so the object request can reuse it.
        return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
    }

    @Override
    protected void deliverResponse(JSONArray response) {
        listener.onResponse(response);
    }
}
