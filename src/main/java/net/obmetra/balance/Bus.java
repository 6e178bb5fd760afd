package net.obmetra.balance;

/**
 * The app's event bus, one instance shared through Bus_. Events are posted on the main thread.
 */
public class Bus extends com.squareup.otto.Bus {
}
