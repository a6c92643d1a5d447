/*
 * Declares an empty public class with no fields or methods.
 */
package uk.co.telvovik.SourcesPlayer;

public class AnimationFile {

}
