// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine.tools;

/** Told after each pan step of a GraphicalView. */
public interface PanListener {
    void panApplied();
}
