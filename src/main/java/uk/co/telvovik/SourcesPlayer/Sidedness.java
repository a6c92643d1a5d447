/*
 * Enumerates three sidedness options; the shown code attaches no data to them.
 */
package uk.co.telvovik.SourcesPlayer;

enum Sidedness
{
	Normal
	,OneSided
	,DoubleSided
}
