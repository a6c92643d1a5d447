package uk.co.telvovik.SourcesPlayer;

/**
 * The images a texture source can colourize.
 */
enum TextureType
{
	Noise1,Noise1f,Noise2,Noise3,Noise4,Concrete,Wood1
}
