/*
 * Declares an empty class with no fields or methods.
 */
package net.obmetra.balance.natives;

public class DataGenerator {
}
