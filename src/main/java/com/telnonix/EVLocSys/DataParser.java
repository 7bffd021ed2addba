/*
 * Splits server reply lines into string lists; CommunicationToServer uses parse on each reply.
 */
package com.telnonix.EVLocSys;

import java.util.ArrayList;

public class DataParser 
{
	// status code at positions 1..3, then '#'-terminated fields from position 5
	public static ArrayList<String> parse(String in)
	{
		String dataContent = "";
		ArrayList<String> content = new ArrayList<String>();
		
		content.add(in.substring(1, 4));
		dataContent = in.substring(5);
		// For example, "[123]a#bc#" gives 123, a, bc; a remainder longer than one character with
		// no '#' throws.
		while(dataContent.length() > 1)
		{
			content.add(dataContent.substring(0, dataContent.indexOf("#")));
			dataContent = dataContent.substring(dataContent.indexOf("#") + 1);
		}
		return content;
	}
	
	// comma-separated fields
	public static ArrayList<String> parse2(String in)
	{
		String dataContent = "";
		ArrayList<String> content = new ArrayList<String>();
		
		dataContent = in + ",";
		// The appended comma makes the last field end like the rest: "a,,b" gives a, an empty
		// string, and b.
		while(dataContent.length() > 1)
		{
			content.add(dataContent.substring(0, dataContent.indexOf(",")));
			dataContent = dataContent.substring(dataContent.indexOf(",") + 1);
		}
		return content;
	}
}
