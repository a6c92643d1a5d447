/*
 * Operation kinds for a GLQueueElement.
 */
package uk.co.telvovik.SourcesPlayer;

enum GLQueueOperation
{
	Zoom,
	Multiplier
}
