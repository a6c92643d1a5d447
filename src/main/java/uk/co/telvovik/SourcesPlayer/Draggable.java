/*
 * Contract for draggable items: drag-start and drop callbacks, position, true and display names,
 * property and optimization updates, a geometry flag and a type code.
 */
package uk.co.telvovik.SourcesPlayer;

import java.util.Map;

public interface Draggable {

    public void onDrop(int touch_x, int touch_y);
    public void onStartDrag();

    public void cleanup();

    public void setPos(int x, int y);

    public int getX();
    public int getY();

    public String getTrueName();
    public String getName();

    public void setProperties(Map<String, Object> properties, boolean force, boolean locked);
    public void setOptimizations(Optimizations opts);

    public boolean isExtremeGeometry();

    public int getType();
}
