/*
 * Callbacks for a source changed with a property definition, sources added, or one or all deleted.
 */
package uk.co.telvovik.SourcesPlayer;

import java.util.List;

public interface SourcesListener {

	public void changeSource(DraggableSource src, PropertyDefinition def);
	public void addSources(List<DraggableSource> sources);
	public void deleteSource(DraggableSource src);
	public void deleteSources();
	
}
