/*
 * Keeps a most-recent-first list of opened file paths, capped at 15 entries and persisted as one
 * string joined by the platform path separator. Each call that changes the list fires a model
 * change event.
 */
package gcla.model;

import gcla.model.support.GCLAPersistentModel;
import gcla.model.support.SimpleGCLAModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RecentOpenFilesModel extends SimpleGCLAModel implements GCLAPersistentModel {

    private static final RecentOpenFilesModel model = new RecentOpenFilesModel();

    private final List<String> files = new ArrayList<String>();

    public static RecentOpenFilesModel getModel() {
        return model;
    }

    public synchronized List<String> getFiles() {
        return Collections.unmodifiableList(files);
    }

    /**
     * Moving an existing path to the front keeps the list free of duplicates. When a 16th entry
     * appears, the oldest one, at index 15, is dropped.
     */
    public synchronized void addFile(String path) {
        files.remove(path);
        files.add(0, path);
        if (files.size() > 15) {
            files.remove(15);
        }
        fireChange();
    }

    public synchronized void removeFile(String path) {
        files.remove(path);
        fireChange();
    }

    /**
     * Replaces the whole list and skips empty strings.
     */
    public void setFiles(List<String> list) {
        files.clear();
        for (String file : list) {
            if (file.isEmpty()) {
                continue;
            }
            files.add(file);
        }
        fireChange();
    }

    // PersistentModel
    
    @Override
    public String getPersistentID() {
        return "RecentFiles";
    }

    @Override
    public String toExternalString() {
        // Every path, including the last, is followed by the separator.
        List<String> recentFiles = getFiles();
        StringBuilder sb = new StringBuilder();
        for (String file : recentFiles) {
            sb.append(file).append(File.pathSeparator);
        }
        return sb.toString();
    }

    @Override
    public void initFromExternalString(String externalString) {
        // A null string leaves the current list untouched and fires no event. Empty pieces between
        // separators are skipped.
        if (externalString == null) {
            return;
        }
        String[] split = externalString.split(File.pathSeparator);
        files.clear();
        for (String file : split) {
            if (file.isEmpty()) {
                continue;
            }
            files.add(file);
        }
        fireChange();
    }
}
