package com.cytalor.analyp.model;

/**
 * The stored profile of the signed-in user, as JsonProfile keeps it.
 */
public class GraphUsers {
}
