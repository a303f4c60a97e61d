package com.obrolio.widgets;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;

/**
 * State of the login screen: the user who is logged in (null until a login succeeds) and the
 * action name that leads to the login layout.
 */
public class GnLogin {

	public static final String ACTION_TO_LAYOUT_LOGIN = "gn:act_toLayoutLogin";

	public static AgUserAndroid loggedInUser = null;
}
