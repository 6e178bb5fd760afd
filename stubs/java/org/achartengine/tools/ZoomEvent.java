// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine.tools;

/** Argument of ZoomListener.zoomApplied; the project reads nothing from it. */
public class ZoomEvent {
}
