/*
 * Empty subclass of the support library FileProvider that inherits all its behaviour unchanged.
 */
package net.obmetra.balance.service;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
