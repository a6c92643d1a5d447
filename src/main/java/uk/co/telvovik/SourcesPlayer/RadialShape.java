/*
 * Enumerates the radial shape options; the shown code attaches no data or behaviour to them.
 */
package uk.co.telvovik.SourcesPlayer;

enum RadialShape
{
	Two_sided,
	Triangle,Square,Pentagon,Hexagon,Octagon,Nonagon,Decagon,Dodecagon,Icosagon,Circle36,
	Circle,
}
