/*
 * The same form-field POST as JsonArrayRequestCustom, except the body is parsed into a JSONObject.
 * The constructor stores the params and listener, Volley reads the params through getParams, and
 * the body is decoded by the array request's textoDaResposta. A parse failure becomes a ParseError
 * for the error listener; on success deliverResponse forwards the object.
 */
package com.weldevan.tonapista;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST dos parâmetros como campos de formulário; a resposta é lida como um objeto JSON.
 */
public class JsonObjectRequestCustom extends Request<JSONObject> {

    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;

    public JsonObjectRequestCustom(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // A body holding a JSON array instead of an object fails here with JSONException and
            // reaches the error listener as a ParseError.
            return Response.success(new JSONObject(JsonArrayRequestCustom.textoDaResposta(response)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Volley calls this on the main thread only for a successful parse.
        listener.onResponse(response);
    }
}
