/*
 * Wraps one setting description as a JSONObject with typed getters and setters for the keys name,
 * defaultValue, comment, data, listOfValidValues, accessType and enumValue. Getters throw
 * JSONException when their key is absent, so an instance built with only a name needs the other
 * keys set before those getters are used.
 */
package com.peldeto.ixapp.settings;

import com.peldeto.ixapp.log.applog.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Example:
{
	"name": "SET_FROM_SUPPORTSOFT",
	"defaultValue": "0",
	"listOfValidValues": "",
	"data": "int",
	"comment": "0: SupportSoftから設定する,1: 内部で設定する",
	"accessType": "AF"
}
*/
public class JsonSettingType extends JSONObject {

	private static final String TAG = "JsonSettingType";
	// AR,AW,AI (R read, W write, I ignore, A administrator)
	//UR,UW,UI (R read, W write, I ignore, U user)

	public JsonSettingType(String name) throws JSONException {
		setName(name);
	}

	public JsonSettingType(){

	}

	public JsonSettingType(JSONObject obj) throws JSONException {
		// Serialises obj and parses the text into this instance, giving an independent copy of its
		// current keys.
		super(obj.toString());
	}

	public String getName() throws JSONException {
		return this.getString("name");
	}

	public String getDefaultValue() throws JSONException{
		return getString("defaultValue");
	}

	public String getComment() throws JSONException{
		return getString("comment");
	}

	public String getDataType() throws JSONException{
		return getString("data");
	}
	
	public JSONArray getListOfValidValues() throws JSONException{
		// Needs listOfValidValues to be an array; a string value, like the one in the sample
		// above, makes getJSONArray throw, and isAllValuesIsAcceptable with it.
		return getJSONArray("listOfValidValues");
	}

	public int getEnumValue() throws JSONException{
		return getInt("enumValue");
	}

	public void setEnumValue(int value) throws JSONException{
		put("enumValue",value);
	}

	/**
	 * @return true if list of valid values is empty
	 * @throws JSONException
	 */
	public boolean isAllValuesIsAcceptable() throws JSONException{
		return getListOfValidValues().length() == 0;
	}

	public boolean isReadAccessAllowed() throws JSONException {
		// The access checks look for one letter anywhere in accessType: "AR" allows reading, "UW"
		// allows writing, and the sample's "AF" passes none of the three.
		return getString("accessType").contains("R");
	}
	
	public boolean isWriteAccessAllowed() throws JSONException {
		return getString("accessType").contains("W");
	}

	public boolean isIgnore() throws JSONException {
		return getString("accessType").contains("I");
	}

	public void printDebugInfo() throws JSONException {
		Log.v(TAG, getString("name"));
		Log.v(TAG, getString("defaultValue"));
		Log.v(TAG, getString("comment"));
		Log.v(TAG, getString("data"));
		Log.v(TAG, getString("accessType"));
		Log.v(TAG, "list of valid values" + isAllValuesIsAcceptable());
		Object val = get("listOfValidValues");
		if(val instanceof JSONArray){
			JSONArray arr = (JSONArray)val;
			for(int i = 0; i < arr.length(); i++){
				if(arr.get(i) instanceof String) {
					Log.v(TAG, arr.getString(i));
				}else{
					// Entries that are not strings are read with getInt, which throws for
					// non-numeric values.
					Log.v(TAG, String.valueOf(arr.getInt(i)));
				}
			}
		}
	}

	public boolean isString() throws JSONException {
		// The type checks match the data key exactly and case-sensitively against "string", "int"
		// or "double".
		return getDataType().equals("string");
	}

	public boolean isInt() throws JSONException {
		return getDataType().equals("int");
	}
	
	public boolean isDouble() throws JSONException {
		return getDataType().equals("double");
	}

	public void setName(String name) throws JSONException{
		put("name", name);
	}

	public void setDefaultValue(String value) throws JSONException{
		put("defaultValue", value);
	}

	public void setComment(String comment) throws JSONException{
		put("comment", comment);
	}

	public void setDataType(String data) throws JSONException{
		put("data", data);
	}

	public void setListOfValidValues(JSONArray arr) throws JSONException{
		put("listOfValidValues", arr);
	}

	public void setAccessType(String value) throws JSONException{
		put("accessType", value);
	}
}
