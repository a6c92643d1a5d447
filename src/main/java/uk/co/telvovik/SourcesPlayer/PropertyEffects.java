/*
 * The kinds of effect a PropertyDefinition declares through its effects field.
 */
package uk.co.telvovik.SourcesPlayer;

enum PropertyEffects
{
	Mode,
	Texture,
	TextureTransform,
	Geometry,
	GeometryTransform,
	Neutral,
	Limits
}
