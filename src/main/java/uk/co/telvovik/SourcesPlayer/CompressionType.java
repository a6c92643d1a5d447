/*
 * Enumerates three compression kinds with no attached data or behaviour.
 */
package uk.co.telvovik.SourcesPlayer;

enum CompressionType {
    None,
    RLA,
    ETC1
}
