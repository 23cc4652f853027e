/*
 * Keeps a process-wide, ordered list of favorite chart ids that can be saved and restored as a
 * string of space-separated hexadecimal numbers. Each change fires a change event.
 */
package gcla.model;

import gcla.model.support.GCLAPersistentModel;
import gcla.model.support.SimpleGCLAModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists all favorite charts.
 *
 */
public final class FavoriteGraphsModel extends SimpleGCLAModel implements GCLAPersistentModel {

    /**
     * The single shared instance, obtained through getModel.
     */
    private static final FavoriteGraphsModel model = new FavoriteGraphsModel();

    private final List<Integer> ids = new ArrayList<>();

    public static FavoriteGraphsModel getModel() {
        return model;
    }

    public synchronized List<Integer> getGraphs() {
        return Collections.unmodifiableList(ids);
    }

    /**
     * An id already present is ignored, so add keeps the list free of duplicates and fires no
     * event.
     */
    public synchronized void add(int id) {
        for (Integer i : ids) {
            if (i == id) {
                return;
            }
        }
        ids.add(id);
        fireChange();
    }

    public synchronized void remove(int id) {
        // The cast selects remove(Object), which removes the value rather than the element at that
        // index; an event fires even if the id was absent.
        ids.remove((Integer) id);
        fireChange();
    }

    public boolean contains(int id) {
        return ids.contains(id);
    }

    @Override
    public String getPersistentID() {
        return "FavoriteGraphs";
    }

    @Override
    public synchronized String toExternalString() {
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids) {
            // Negative ids are written in unsigned form, so -1 becomes "ffffffff", and each entry
            // is followed by a space.
            sb.append(Integer.toHexString(id)).append(' ');
        }
        return sb.toString();
    }

    @Override
    public synchronized void initFromExternalString(String value) {
        if (value == null) {
            return;
        }
        String[] split = value.split(" ");
        ids.clear();
        for (String id : split) {
            if (!id.isEmpty()) {
                try {
                    // Parsing as a long and narrowing restores such values: "ffffffff" gives
                    // 4294967295, which casts back to -1 and which Integer.parseInt would reject.
                    // Duplicates in the string are kept.
                    ids.add((int) Long.parseLong(id, 16));
                } catch (NumberFormatException nfe) {
                    // malformed entries are skipped
                }
            }
        }
        fireChange();
    }

}
