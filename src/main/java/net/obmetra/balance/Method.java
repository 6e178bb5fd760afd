/*
 * Declares the values METHOD1, METHOD2, METHOD3 and NONE, with no other state or behaviour.
 */
package net.obmetra.balance;

public enum Method {
	METHOD1, METHOD2, METHOD3, NONE
}
