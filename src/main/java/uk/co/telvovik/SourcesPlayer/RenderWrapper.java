/*
 * Declares an empty class with no fields or methods.
 */
package uk.co.telvovik.SourcesPlayer;

public class RenderWrapper
{
}
