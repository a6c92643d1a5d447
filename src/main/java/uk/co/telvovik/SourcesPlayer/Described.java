/*
 * Gives a display label plus the unlocalized constant name.
 */
package uk.co.telvovik.SourcesPlayer;

interface Described {
    public String stdToString();
    public String getDescription();
}
