// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine.tools;

/** Zoom callbacks; the project turns zoom off and calls zoomReset() itself. */
public interface ZoomListener {
    void zoomApplied(ZoomEvent e);

    void zoomReset();
}
