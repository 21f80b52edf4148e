/*
 * Wraps a JSON fragment as text so a model field can hold any JSON value without Gson mapping it
 * into objects. Its adapter, registered by JsonFactory, keeps the element's compact JSON text on
 * reading and writes that text back as a JSON string on writing, so {"a":1} read in is written out
 * as the escaped string "{\"a\":1}".
 */
package com.peldeto.ixapp.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class JsonRawData{
    
    private String mRawData;

    public String getData(){
        return mRawData;
    }
    
    public void setData(String data){
        mRawData = data;
    }
    
    public JsonRawData(String data){
        mRawData = data;
    }
    
    /**
     * Typed as a deserializer, but the returned object also implements JsonSerializer, and Gson's
     * registerTypeAdapter checks the object's actual interfaces, so JsonFactory's registration
     * covers writing too.
     */
    public static JsonDeserializer<JsonRawData> getJsonDeserializer(){
        return new JsonRawDataAdapter();
    }
  
    /**
     * Converts any JSON value to {@link JsonRawData} object
     */
    private static class JsonRawDataAdapter implements JsonDeserializer<JsonRawData>, JsonSerializer<JsonRawData>{

        @Override
        public JsonRawData deserialize(JsonElement json, Type type,
                JsonDeserializationContext context) throws JsonParseException {
            // A JSON string element keeps its quotes here, so a value written as "abc" is stored
            // with the quotes included.
            return new JsonRawData(json.toString());
        }

        @Override
        public JsonElement serialize(JsonRawData rawJson, Type typeOfSrc,
                JsonSerializationContext context) {
            // getData must not be null here, since JsonPrimitive rejects a null string.
            return new JsonPrimitive(rawJson.getData());
        }

    }
}
