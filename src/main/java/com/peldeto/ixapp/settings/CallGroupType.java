/*
 * Parses a call group row "number&&&name&&&furigana" in the constructor and rebuilds it quoted
 * with constructFullCallGroupType; an empty row sets the empty flag and is written back as just
 * two quotes.
 */
package com.peldeto.ixapp.settings;

public class CallGroupType {

	int groupNumber;
	String groupName;
	String groupNameFurigana;

	boolean empty;

	public CallGroupType(String value){
		groupName = new String();
		groupNameFurigana = new String();
		groupNumber = 0;
		parse(value);
	}

	/**
	 * if is empty return 0
	 * @return
	 */
	public int getGroupNumber() {
		return groupNumber;
	}

	public String getGroupNumberString(){
		// Pads to at least two digits: 5 becomes "05", 123 stays "123".
		return String.format("%02d", groupNumber);
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupNameFurigana() {
		return groupNameFurigana;
	}

	public String constructFullCallGroupType(){
		StringBuilder answer = new StringBuilder();
		answer.append('"');
		if(!empty){
			answer.append(String.valueOf(groupNumber));
			answer.append("&&&");
			answer.append(groupName);
			answer.append("&&&");
			answer.append(groupNameFurigana);
		}
		answer.append('"');
		return answer.toString();
	}

	private void parse(String value){
		int next, prev = 0;
		if(value.length() == 0){
			empty = true;
			return;
		}
		next = value.indexOf("&&&", prev);
		// A non-numeric number or a missing separator throws here, uncaught, out of the
		// constructor.
		groupNumber = Integer.parseInt(value.substring(prev, next));

		prev = next + 3;
		next = value.indexOf("&&&", prev);
		groupName = value.substring(prev, next);

		prev = next + 3;
		next = value.indexOf("&&&", prev);
        // The furigana is taken only when another separator follows it; otherwise next is -1,
        // substring throws, and the empty default stays.
        try {
            groupNameFurigana = value.substring(prev, next);
        }catch (IndexOutOfBoundsException e){
            // nothing, furigana is empty. We don't need fill it with something.
        }

	}
}
