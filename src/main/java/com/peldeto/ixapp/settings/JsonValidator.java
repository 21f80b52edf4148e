package com.peldeto.ixapp.settings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages the system settings loaded from JSON file.
 * System settings can be added to an instance one-by-one by passing setting's name, comment, default value and access type (calling the addJsonData method).
 *
 */
public class JsonValidator {

    JSONArray arr_ = new JSONArray();

    /**
     * Evaluates the JSON settings file
     * @param filename The settings file to evaluate
     * @param output The list where the values will be stored
     * @throws IOException
     * @throws JSONException
     */
	public static void evaluateFile(String filename, List<JsonSettingType> output) throws IOException, JSONException {
		// The file is decoded as UTF-8, and its lines are joined with no separator, so line breaks
		// are dropped before the text is parsed.
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
        String input;
        StringBuilder inputBuffer = new StringBuilder();
        while ((input = br.readLine()) != null) {
            inputBuffer.append(input);
        }

        IXAppConfiguration conf = new IXAppConfiguration();
        input = inputBuffer.toString();
        br.close();
        JSONObject jObj = new JSONObject(input);
        // The root object must hold a "configVars" array; if it is missing or is not an array,
        // getJSONArray throws JSONException and nothing is added to output.
        JSONArray arr = jObj.getJSONArray("configVars");
        // Entries are appended to output in file order, after anything output already holds.
        for (int i = 0; i < arr.length(); i++) {
			JsonSettingType setting = new JsonSettingType(arr.getJSONObject(i));
			Map<String, Integer> sys = conf.getSystemSettingsPairs();
			// A setting whose name is not among the system settings gets enum value -1, the same
			// value findEnumValueBySettingName returns when no name matches.
			setting.setEnumValue(sys.containsKey(setting.getName()) ? sys.get(setting.getName()) : -1);
	        output.add(setting);
        }
	}

	/**
	 * Adds system setting to current instance. Calling of this function is adding data to inner JSONArray of current instance
	 * @param name The name of system setting
	 * @param comment The description of system setting
	 * @param value The default value of the system setting
	 * @param access The access type for the system setting
	 */
	public void addJsonData(String name, String comment, String value, String access) {
		// If any setter throws, the exception is printed and nothing is put into arr_, so only
		// fully built settings are added.
		try {
			JsonSettingType data = new JsonSettingType();
			data.setComment(comment);
			data.setDefaultValue(value);
			data.setName(name);
			data.setDataType("string");
			data.setListOfValidValues(new JSONArray());
			data.setAccessType(access);
			arr_.put(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The function returns JsonSettingType object which has argument "enum" equals to index
	 * @param settings The list where the search is executed
	 * @param index The value to search
	 * @return The found JsonSettingType object or a new empty one if none has been found
	 */
	public static JsonSettingType findSettingByEnumValue(List<JsonSettingType> settings, int index) {
        // The first match wins; an item whose enum value cannot be read is skipped and the search
        // goes on.
        for (JsonSettingType item : settings) {
            try {
				if (item.getEnumValue() != index) continue;

				return item;
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        // When nothing matches, a new empty setting is returned rather than null.
        return new JsonSettingType();
    }

	/**
	 * The function returns enum value of the setting which has the [name] value of name
	 * @param settings The list where the search is executed
	 * @param name The setting name to search
	 * @return The enum value of the found object or -1 if the object hasn't been found
	 */
	public static int findEnumValueBySettingName(List<JsonSettingType> settings, String name) {
		// The first setting with an equal name wins; settings whose getters throw are skipped.
		for (JsonSettingType item : settings) {
			try {
				if (item.getName().equals(name)) return item.getEnumValue();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
}
