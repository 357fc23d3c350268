/*
 * Stand-in for the JSON helper lib.json.core (see README): hands on to Gson.
 */
package lib.json.core;

import com.google.gson.Gson;

public class JsonConverter {
    public String toJson(Object object) {
        return new Gson().toJson(object);
    }
}
