package com.obrolio.storage.query;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a filter expression and the AND/OR operators found in it, in the order they appear, plus
 * the values it is compared against.
 */
public class FilterExpression {
    String name=null;
    String expression=null;
    ArrayList<String> values=new ArrayList();
    ArrayList<String> operators=new ArrayList();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;

        // Every call appends to operators without clearing it, so setting a second expression
        // keeps the first one's operators. Only AND or OR standing as whole words are matched.
        Pattern pattern = Pattern.compile("\\b(?:AND|OR)\\b");
        Matcher matcher = pattern.matcher(expression);
        while (matcher.find()) operators.add(matcher.group());
    }


    public ArrayList<String> getValues() {
        return values;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }


   
    public void setName(String name) {
		this.name = name;
	}
    
    public String getName() {
		return name;
	}
}
