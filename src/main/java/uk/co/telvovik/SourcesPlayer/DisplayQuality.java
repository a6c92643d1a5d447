/*
 * Three quality levels, declared in order from Standard through Good to Best.
 */
package uk.co.telvovik.SourcesPlayer;

enum DisplayQuality {
    Standard,
    Good,
    Best
}
