// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine.chart;

/** Marker drawn at each point: a dot, or a square of the renderer's point size. */
public enum PointStyle { POINT, SQUARE }
