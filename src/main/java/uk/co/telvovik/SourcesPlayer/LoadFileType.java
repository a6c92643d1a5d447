/*
 * Kinds of file a load can read: definition, example or user definition.
 */
package uk.co.telvovik.SourcesPlayer;

enum LoadFileType {
	Definition,
	Example,
	UserDefinition
}
