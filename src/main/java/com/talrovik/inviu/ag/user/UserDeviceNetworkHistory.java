package com.talrovik.inviu.ag.user;

/**
 * The network history of a user's device as AgUserService.postAgUserNetworkHistory posts it to
 * the server. Nothing in the app fills or posts one yet, so it has no members.
 */
public class UserDeviceNetworkHistory {
}
