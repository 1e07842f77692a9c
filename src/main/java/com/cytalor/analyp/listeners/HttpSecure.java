/*
 * Declares a callback for success with a JSON response, or for failure with a status code, an
 * error and a JSON response.
 */
package com.cytalor.analyp.listeners;

import org.json.JSONObject;

public class HttpSecure {
    public interface ResponseHandler {
        void OnSuccess(JSONObject response);
        void OnFailure(int statusCode,Throwable error,JSONObject response);
    }
}
