/*
 * Geometry kinds that select GeometryManager's vertex layout, caching and primitive type.
 */
package uk.co.telvovik.SourcesPlayer;

enum GeometryType {Radial, Linear, Sweep};
