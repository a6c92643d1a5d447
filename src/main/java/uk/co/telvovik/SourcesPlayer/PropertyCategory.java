/*
 * The categories a PropertyDefinition can be assigned through its category field.
 */
package uk.co.telvovik.SourcesPlayer;

enum PropertyCategory
{
	Basic,Waveform,Shape,Animation,Limits
}
