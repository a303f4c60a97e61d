package com.obrolio.validation.impl;

import com.obrolio.logging.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>ValidationDefinition</code> defines a validation that will be applied
 * to a GUI component.
 */
public class ValidationDefinition {

  private static final String TAG = ValidationDefinition.class.getName();
  private boolean isValidDefinition = true;
  private boolean isEnabled = true;
  private String name;
  private int orderNo;
  private String validationErrorMsg;
  private String id;

  private Map<String, String> attributes;

  /**
   * @return the validatorName
   */
  public String getName() {
    return name;
  }

  /**
   * @param validatorName the validatorName to set
   */
  public void setName(String validatorName) {
    this.name = validatorName;
  }

  /**
   * @return the orderNo
   */
  public int getOrderNo() {
    return orderNo;
  }

  /**
   * @param orderNo the orderNo to set
   */
  public void setOrderNo(int orderNo) {
    this.orderNo = orderNo;
  }

  /**
   * @return the validationErrorMsg
   */
  public String getValidationErrorMsg() {
    return validationErrorMsg;
  }

  /**
   * @param validationErrorMsg the validationErrorMsg to set
   */
  public void setValidationErrorMsg(String validationErrorMsg) {
    this.validationErrorMsg = validationErrorMsg;
  }

  /**
   * @return the attributes
   */
  public Map<String, String> getAttributes() {
    return attributes;
  }

  /**
   * @param attributes the attributes to set
   */
  public void setAttributes(Map<String, String> attributes) {
    this.attributes = attributes;
  }

  /**
   * @return the isValidDefinition
   */
  public boolean isValidDefinition() {
    return isValidDefinition;
  }

  /**
   * @param isValidDefinition the isValidDefinition to set
   */
  public void setValidDefinition(boolean isValidDefinition) {
    this.isValidDefinition = isValidDefinition;
  }

  /**
   * @return the isEnabled
   */
  public boolean isEnabled() {
    return isEnabled;
  }

  /**
   * @param isEnabled the isEnabled to set
   */
  public void setEnabled(boolean isEnabled) {
    this.isEnabled = isEnabled;
  }

  /**
   * @return the id
   */
  public String getId() {
    return id;
  }

  /**
   * @param id the id to set
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * Deserialize string to validation definition
   *
   * @param definitionName Definition name
   * @param definitionBody Definition body
   * @return true is was parsed correctly, false otherwise
   */
  public boolean deserializeDefinition(String definitionName, String definitionBody) {
    // Plain validate names get order 0. A name like "gn:act_validate3" gets order 3. An unparsable
    // suffix is logged, and the order is left as it was.
    if (definitionName.equals("gn:act_validate") || definitionName.equals("gn:act_validateQuestionnaire")) {
      this.orderNo = 0;
    } else {
      try {
        this.orderNo = Integer.parseInt(definitionName.replace("gn:act_validate", ""));
      } catch (Exception ex) {
        Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "Invalid validation definition name: " + definitionName);
        ex.printStackTrace();
      }
    }

    // Entries are separated by "],[" so values may contain commas and colons. Only the outer
    // brackets are stripped afterward.
    List<String> atts = new ArrayList<String>(Arrays.asList(definitionBody.split("\\],\\[")));
    for (String att : atts) {
      // Any "]," or ",[" left after the split means an entry is malformed, so the whole definition
      // is rejected.
      if (att.contains("],") || att.contains(",[")) {
        //test for potential errors
        isValidDefinition = false;
        return false;
      }
      if (attributes == null) {
        attributes = new HashMap<String, String>();
      }
      StringBuilder sb = new StringBuilder(att);
      // The name entry is not stored as an attribute, because "name:" contains no "=" to split on.
      if (att.contains("[name:") || att.startsWith("name:")) {
        att = removeBrackets(sb);
        // Splitting with a limit of 2 keeps later colons in the value, so "name:a:b" becomes
        // "a:b".
        String[] singleAtt = att.split(":", 2);
        name = singleAtt[1];
      }

      // Matching is by substring, so any value containing "message=" or "id=" is taken as the
      // message or id.
      if (att.contains("message=")) {
        att = removeBrackets(sb);
        String[] singleAtt = att.split("=", 2);
        validationErrorMsg = singleAtt[1];
      } else if (att.contains("id=")) {
        att = removeBrackets(sb);
        String[] singleAtt = att.split("=", 2);
        id = singleAtt[1];
      } else {
        att = removeBrackets(sb);
        String[] singleAtt = att.split("=", 2);
        // Entries without "=" are skipped silently.
        if (singleAtt.length == 2) {
          attributes.put(singleAtt[0], singleAtt[1]);
        }
      }
    }
    // Parsing succeeds only if some entry provided a name.
    if (name != null) {
      return true;
    }
    return false;
  }

  /**
   * @param sb sb to remove brackets from
   * @return sb content without brackets
   */
  private String removeBrackets(StringBuilder sb) {
    if (sb.length() > 0 && sb.charAt(0) == '[') {
      sb = sb.deleteCharAt(0);
    }
    if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ']') {
      sb = sb.deleteCharAt(sb.length() - 1);
    }
    return sb.toString();
  }

}
