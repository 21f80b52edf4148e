package com.peldeto.ixapp.json;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class JsonFactory {

    // The IX server date format
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    // date format which doesn't contain time
    public static final String UNAVAILABLE_DATE_FORMAT = "yyyy-MM-dd";
    // String value that is written as JSON null even when nulls aren't serialized.
    public static final String STRING_NULL = "@null";
    

    /**
     * Strings get a StringAdapter both through the factory and through the String.class
     * registration; both give the same adapter, so which one Gson picks doesn't change the output.
     */
    public static Gson buildGsonSerializer(){
        return new GsonBuilder()
                .registerTypeAdapterFactory(new NullStringAdapterFactory<Object>())
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Date.class, new DateAdapter())
                .registerTypeAdapter(String.class, new StringAdapter())
                .registerTypeAdapter(JsonRawData.class, JsonRawData.getJsonDeserializer())
                .create();
    }

    // DateAdapter is a GSON helper which checks all the appearance of a 
    // 'Date' type within the JSON string and converts it into the 'Date' object. 
    @SuppressLint("SimpleDateFormat")
    private static class DateAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

        /**
         * Gson is created only here, so these rules govern every JsonEntity conversion.
         */
        private final static String TAG = DateAdapter.class.getSimpleName();

        /**
         * Patterns are tried in this order and the first that parses wins; parse accepts a leading
         * match and ignores trailing text, so broad patterns such as yyyy come last and only apply
         * once the more precise ones have failed. A value holding just year, month and day fails
         * the first pattern and matches the second.
         */
        private static final String[] mDateFormats = new String[] {   DATE_FORMAT
                                                                    , UNAVAILABLE_DATE_FORMAT
                                                                    , "yyyy"
                                                                    , "EEE LLL dd yyyy HH:mm:ss 'GMT'ZZZ"};

        @Override
        public Date deserialize(JsonElement element, Type arg1,
                JsonDeserializationContext arg2) throws JsonParseException {
            Date date = null;

            // toString gives the element's JSON text, so stripping every double quote turns a JSON
            // string into its plain content; a JSON number becomes its digits and can still match
            // the yyyy pattern.
            String src = element.toString().replace("\"", "");
            int i = 0;
            while (i < mDateFormats.length && date == null){
                date = parseString(src, mDateFormats[i]); 
                i++;
            }
            // When no pattern matches, the error is only logged and null is returned, so the field
            // ends up null instead of failing the whole parse.
            if (date == null){
                Log.e(TAG, String.format("Could not parse date from string %s.", src));
            }

            return date;
        }

        @Override
        public JsonElement serialize(Date src, Type arg1,
                JsonSerializationContext arg2) {

            // Always writes the first pattern in UTC with a literal Z, matching what deserialize
            // tries first; a new formatter is made per call because SimpleDateFormat isn't
            // thread-safe and the Gson is shared.
            SimpleDateFormat formatter = new SimpleDateFormat(mDateFormats[0]);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new JsonPrimitive(formatter.format(src));
        }
        
        private static Date parseString(String src, String format){
            Date date = null;
            try{
                SimpleDateFormat formatter = new SimpleDateFormat(format);
                // UTC makes values without a zone, such as the literal Z and date-only patterns,
                // read as UTC rather than device time; the last pattern carries its own GMT
                // offset, which takes precedence.
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = formatter.parse(src);
            } catch (Exception e){
                Log.w(TAG, String.format("Could not parse date from string %s [patter %s]. Error: %s", src, format, e.toString()));
            }

            return date;
        }
    }

    private static class StringAdapter extends TypeAdapter<String>{

        /**
         * Converts {@link JsonReader#nextNull() null} to {@code null}.
         * On writing, "@null" is written as JSON null.
         */
        @Override
        public String read(JsonReader reader) throws IOException {
            String s;
            if (reader.peek() == JsonToken.NULL) {
                // The null token has to be consumed so the reader moves past it before Gson reads
                // the next value.
                reader.nextNull();
                s = null;
            } else {
                s = reader.nextString();
            }
            return s;
        }

        @Override
        public void write(JsonWriter writer, String value) throws IOException {
            if (value == null) {
                // With null serialisation off, which is Gson's default here, JsonWriter drops the
                // pending property name with the null, so the field is left out of the object.
                writer.nullValue();
            } else if (value.equals(STRING_NULL)){
                // Serialising nulls is switched on just for this value so the name and null are
                // written, then the writer's old setting is restored so later null fields are
                // still left out.
                boolean serializeNulls = writer.getSerializeNulls();
                writer.setSerializeNulls(true);
                writer.nullValue();
                writer.setSerializeNulls(serializeNulls);
            } else {
                writer.value(value);
            }
        }
    }

    private static class NullStringAdapterFactory<T> implements TypeAdapterFactory{

        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

            // Gson asks every factory about every type; returning a StringAdapter only for
            // String.class leaves all other types to the remaining adapters.
            Class<T> rawType = (Class<T>) type.getRawType();
            if (rawType == String.class) {
                return (TypeAdapter<T>) new StringAdapter();
            }
            return null; // this factory only handles 'String'
        }
    }

}
