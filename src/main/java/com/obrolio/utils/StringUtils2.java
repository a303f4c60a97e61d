/*
 * Static string helpers for regex matching and group extraction, literal first and last
 * replacement, cutting at a separator, HashMap lookups, list splitting, file names, URL hosts and
 * masking. attributesToString and the two bracket strippers build on replaceLast and replaceFirst.
 * The short form of substringAround leaves the separator out.
 */
package com.obrolio.utils;

import android.util.AttributeSet;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils2 {

	/**
	 * MediaPlaybackHelper passes these as the startWithSeparatorString flag of substringAround.
	 * verbose stays false unless it is set, which selects the part after the separator.
	 */
	public static boolean enabled = true;
	public static boolean verbose;

	public static Boolean matchesRegex(String pattern, String input)
	{
		Matcher m=Pattern.compile(pattern) .matcher(input);
		return(m.matches());
		
	}
	
	/**
	 * Returns null, not an empty list, when nothing matches. A pattern without a capture group
	 * makes group(1) throw, so the whole match is stored instead.
	 */
	public static ArrayList<String> findGroups(String pattern,String input)
	{
		Matcher m=Pattern.compile(pattern) .matcher(input);
		ArrayList<String> r=null;
		
		while (m.find())
		{
	    	if(r==null)
	    		r=new ArrayList<String>();
	    	
	    	try {
		    		r.add(m.group(1));
		    	}
		    	catch(Exception e) {
		    		r.add(m.group(0));
		    	}
		}
		
		return (r);
	}
	
	/**
	 * Unlike findGroups, this returns an empty list when nothing matches, and with a pattern that
	 * has no group the group(1) exception propagates.
	 */
	public static List<String> findAllGroups(String pattern,String input)
	{
		List<String> r=new ArrayList<String>();
        Matcher subMatcher = Pattern.compile(pattern).matcher(input);
            
        while (subMatcher.find()) {
               String match = subMatcher.group(1);             
               r.add(match);   
        }
		return(r);
	}
	
	/**
	 * indexForMatch is zero-based over successive matches, and null comes back when there are
	 * fewer matches. For example, pattern a(\d) on a1a2 with index 1 gives 2.
	 */
	public static String findGroupAt(String pattern,String input,int indexForMatch)
	{
		String r=null;
		int c=0;
        ArrayList<String>  values=new ArrayList<String>();
        Matcher subMatcher = Pattern.compile(pattern).matcher(input);
            
        while (subMatcher.find()) {
               if(c==indexForMatch)
               {
            	   try {
                       r = subMatcher.group(1);
                   }
                   catch(Exception e) {
                       r = subMatcher.group(0);
                   }
            	   
            	   break;
               }
               
               c++;
        }
		return(r);
	}
	
	/**
	 * The text is literal, not a regex, and the source is returned unchanged when the text does
	 * not occur.
	 */
	public static String replaceLast(String source,String textToReplace,String replaceWith)
	{
		 int index = source.lastIndexOf(textToReplace);
		   if (index == -1)
		      return source;

		   return source.substring(0,index) + replaceWith + source.substring(index+textToReplace.length());
	}
	
	public static String replaceFirst(String source,String textToReplace,String replaceWith)
	{
		 int index = source.indexOf(textToReplace);
		   if (index == -1)
		      return source;

		   return source.substring(0,index) + replaceWith + source.substring(index+textToReplace.length());
	}
	
	/**
	 * Cuts a string at the last occurrence of a separator.
	 * 
	 * @param separator the string at whose last occurrence the source is cut
	 * @param startWithSeparatorString true to return the part before the separator, false to return the part after it
	 * @param source the source of the operation
	 * @param forwardOrFromTheEnd true to keep the separator in the result
	 * @return the selected part, or null if the separator is not found
	 */
	public static String substringAround(String separator,boolean startWithSeparatorString,String source,boolean forwardOrFromTheEnd)
	{
		String r=null;
	
		if (source.lastIndexOf(separator) != -1)
		{
	    // The +1 offsets assume a one-character separator. For source a.b.c and separator ".", the
	    // flag pairs true/false, true/true, false/false and false/true give a.b, a.b., c and .c.
	    int index=source.lastIndexOf(separator);
		
		if(startWithSeparatorString==true)
		{
		   if(forwardOrFromTheEnd==false)
	           r=source.substring(0, index);
		   else
			   r=source.substring(0, index+1);
		}
		else
		{
			if(forwardOrFromTheEnd==false)
		        r=source.substring(index+1, source.length());
			else
				r=source.substring(index, source.length());
		}
		}
		return(r);
	}
	
	
	public static String substringAround(String separator,boolean startWithSeparatorString,String source)
	{
		return(substringAround(separator,startWithSeparatorString,source,false));
	}
	
	/**
	 * Only HashMap instances are read. All whitespace is removed from the value's toString, so a
	 * value "a b" becomes ab.
	 */
	public static String getMapValue(String key,Object mapObject)
	{
		String r=null;
		
		if(mapObject!=null&&mapObject instanceof HashMap)
		{
			HashMap map=((HashMap)mapObject);
			if(map.get(key)!=null)
				 r=map.get(key).toString();
			
			if(r!=null)
				 r=r.replaceAll("\\s","");
		}
		
		return(r);
	}
	
	public static ArrayList<String> splitValues(String stringValue, String separator)
	{
		ArrayList<String> r=null;
		// Splits only when the text contains the separator. The separator is
		// a regex.
		if(Pattern.compile(separator).matcher(stringValue).find())
		{
		   // String.split drops trailing empty parts, so "a,b," split on "," gives two items.
		   r=new ArrayList<String>(Arrays.asList(stringValue.split(separator)));
		}
		else
		{
			r=new ArrayList<String>();
			r.add(stringValue);
		}
		
		return(r);
	}
	
	/**
	 * A key mapped to null counts as missing, because the test is on the value returned by get.
	 */
	public static boolean hasMapKey(String key, Object map)
	{
		boolean r=false;
		
		if(map!=null&&map instanceof HashMap)
		{
			HashMap m=((HashMap)map);
			Object key2=m.get(key);
			if(key2!=null)
				r=true;
		}
		
		return(r);
	}
	
	public static ArrayList<String> splitBraceList(String s)
	{
		ArrayList<String> r=null;
		
		// Braces are dropped wherever they appear, and only a comma followed by a space separates
		// items. So {a, b} gives a and b, while a,b stays one item.
		s=s.replace("{", "");
		s=s.replace("}", "");
		
		s=s.replace(", ", "|||");
		
		r=new ArrayList<String>(Arrays.asList(s.split("\\|\\|\\|")));
		
		return(r);
	}
	
	  public static String attributesToString(AttributeSet set)
	  {
		 String r="";
		  
		 for (int i = 0; i < set.getAttributeCount(); i++) {
		      r+=set.getAttributeName(i)+"="+set.getAttributeValue(i)+"\n";         
		 } 
		   
		 // Removes the newline appended after the last attribute.
		 r=replaceLast(r, "\n", "");
		 
		  return(r);
	  }


	  public static AbstractMap.SimpleEntry<String,String> parseKeyValue(String entry)
	  {
		  if (!entry.contains("="))
		    {
		    	return null;
		    }
		    
		    // The limit of 2 splits only at the first =, so a=b=c gives key a and value b=c.
		    String[] args=entry.split("=",2);
		    
		    return(new AbstractMap.SimpleEntry<String, String>(args[0], args[1]));
	  }
	  
	  
	  public static String[] splitByDelimiter(String entry,String delimiter)
	  {
		  // delimiter is a regex, so a delimiter such as . or | must be escaped.
		  return entry.split(delimiter);
	  }
	  
		public static String stripOpeningBracket(String text)
		{
			return replaceFirst(text, "[", "");
		}
		
		public static String stripClosingBracket(String text)
		{
			return replaceLast(text, "]", "");
		}
		
      public static String getFileName(String fullPath)
		{
			// treat Windows backslashes as path separators
			fullPath=fullPath.replaceAll("\\\\","\\/");
			
			int lastSlash=fullPath.lastIndexOf("/");
			if(lastSlash>=0)
				fullPath=fullPath.substring(lastSlash+1);
			return(fullPath);
		}	
	  
	    public static String stripIdPrefix(String id)
	    {
	    	return id.replace("@+id/", "");
	    }

		public static String getUrlHost(String url) {
			try {
				URL u = new URL(url);
				return (u.getHost());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			return (null);
		}
		
		/**
		 * Returns one asterisk per character, or an empty string for null.
		 */
		public static String maskString(String s)
		{
			String r="";
			if(s!=null)
			{
				for (int i=0;i<s.length();i++)
				{
					r+="*";
				}
			}
			
			return(r);
		}

		public static String getElementOrNull(String[] strings, int index) {
			try {
				return strings[index];
			} catch (ArrayIndexOutOfBoundsException e) {
				return null;
			}
		}
		
		/**
		 * The character at index is dropped: key:val at 3 gives key and val. Returns null when
		 * index lies outside the string.
		 */
		public static String[] splitAt(String s, int index)
		{
			if(index>=0&&index<s.length())
			{
				String part1=s.substring(0,index);
				String part2=s.substring(index+1);
				
				return(new String[]{part1,part2});
				
			}
			
			return(null);
		}
	  
}
