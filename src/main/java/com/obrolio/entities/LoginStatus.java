package com.obrolio.entities;

/**
 * Status of a login, held by LoginStatusWrapper. No status is named in the code yet.
 */
public enum LoginStatus {
}
