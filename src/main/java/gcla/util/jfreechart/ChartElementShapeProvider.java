package gcla.util.jfreechart;

import java.awt.Shape;

/**
 * Implementing class should be able to provide a {@link Shape} representing
 * given entity.
 *
 * @param <T> type of entity that can be converted to shape
 */
public interface ChartElementShapeProvider<T> {

    /**
     * Gets shape used to paint object in the {@link java.awt.Graphics} context.
     *
     * @param t entity for which shape should be returned
     * @return {@link Shape} of given entity
     */
    public Shape getItemShape(T t);

}
