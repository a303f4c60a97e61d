/*
 * Pairs an expression string with a font color string on a DbDocument. Neither value is checked or
 * parsed here.
 */
package com.talrovik.ag.storage.api.entity;

public class Style extends DbDocument {

    private String expression;
    private String fontColor;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }
}
