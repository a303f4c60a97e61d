package com.talrovik.inviu.ag.extras.stub;

/**
 * Marker class: the JSON mapper ignores the members it declares.
 */
public class EmptyStub {
}
