/*
 * Holds every mark for one GC log, indexed three ways: all marks newest first, per-category sets
 * in line order, and a line-to-mark map. It also persists user marks to a per-log file in the
 * config directory. The create method loads that file. Every change made through addMark,
 * removeMark, addAll or the static fireModelChange notifies listeners and schedules a debounced
 * rewrite of the file one second later. addMark and removeMark also post undoable edits that
 * replay the silent add and remove steps. The inner MarksCategoryModel tracks which categories
 * exist and which are visible, and it is updated as category sets appear and disappear.
 */
package gcla.marks;

import gcla.api.GCLAConfig;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.support.SimpleGCLAModel;
import gcla.ui.Markline;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEditSupport;

public final class MarksModel extends SimpleGCLAModel {

  /**
   * Shared immutable empty result returned for categories that have no marks.
   */
  static final SortedSet<Mark> EMPTY = Collections.unmodifiableSortedSet(new TreeSet<>());
  private final static Comparator<Mark> comparator = new ComparatorImpl();

    public interface Converter<T> {

        public Mark convert(T value);
    }

    private final MarksCategoryModel categoriesModel = new MarksCategoryModel();
  private final Map<String, SortedSet<Mark>> marks = new HashMap<>();
  private final SortedSet<Mark> allMarks = new TreeSet<>(new Comparator<Mark>() {
      @Override
      public int compare(Mark o1, Mark o2) {
        int res = o2.getTimestamp().compareTo(o1.getTimestamp());
        return res != 0 ? res : o2.getLogLineNumber() - o1.getLogLineNumber();
      }
    });
  /**
   * Keyed by line number alone, so a later mark on the same line replaces the earlier entry.
   */
  private final HashMap<Integer, Mark> lineToMarkMap = new HashMap<>();
    /**
     * A single static thread runs the delayed saves for all models.
     */
    private final static ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
    private final Path savedUserMarksFile;
    private ScheduledFuture task;
    private final UndoableEditSupport undoableEditSupport = new UndoableEditSupport();

    private MarksModel(Path savedUserMarksFile) {
        this.savedUserMarksFile = savedUserMarksFile;
    }


    /**
     * Loading uses addMarkSilently, so restoring saved marks fires no change, schedules no save
     * and posts no undo edit. Unparseable lines are logged as warnings and skipped, so one bad
     * line does not lose the rest. A failure to create the directory is only logged, and the file
     * is then simply not readable.
     */
    public static MarksModel create(GCLog gcLog) {
        Markline.AttributesProvider.reset();
        Path configDir = GCLAConfig.getConfigDir().resolve("marks");
        if (!Files.exists(configDir)) {
            try {
                Files.createDirectories(configDir);
            } catch (IOException ex) {
                Logger.getLogger(MarksModel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        Path savedUserMarksFile = configDir.resolve(gcLog.getLogUID());
        MarksModel model = new MarksModel(savedUserMarksFile);
        if (Files.isReadable(savedUserMarksFile)) {
          try (BufferedReader br = Files.newBufferedReader(savedUserMarksFile, Charset.defaultCharset())) {
            String line;
            while ((line = br.readLine()) != null) {
              try {
                model.addMarkSilently(Mark.fromExternalString(line));
              } catch (IllegalArgumentException e) {
                Logger.getLogger(MarksModel.class.getName()).log(Level.WARNING, e.getMessage());
              }
            }
          } catch (IOException ex) {
            Logger.getLogger(MarksModel.class.getName()).log(Level.SEVERE, null, ex);
          }
        }
        return model;
    }

    /**
     * Resolves the model from GCLAContext, so marks can request a change notification without
     * holding a model reference. Nothing happens if no model is registered.
     */
    public synchronized static void fireModelChange() {
        MarksModel model = GCLAContext.lookup(MarksModel.class);
        if (model != null) {
            model.fireModelChangeImpl();
        }
    }

    /**
     * Returns a read-only view of the live set, not a copy, so later changes show through it.
     */
    public synchronized SortedSet<Mark> getMarks() {
        return Collections.unmodifiableSortedSet(allMarks);
    }

    public synchronized SortedSet<Mark> getMarks(String category) {
        SortedSet<Mark> res = marks.get(category);
        return res == null ? EMPTY : Collections.unmodifiableSortedSet(res);
    }

    /**
     * Adds every converted item silently and then fires a single change, without posting an undo
     * edit.
     */
    public <T> void addAll(Iterable<T> data, Converter<T> converter) {
        for (T d : data) {
            addMarkSilently(converter.convert(d));
        }
        fireModelChangeImpl();
    }

    /**
     * The mark is added before the edit is posted. undo and redo call super first, which throws if
     * the edit is not in the right state, and then repeat the silent step plus notification.
     */
    public synchronized void addMark(final Mark mark) {
        addMarkSilently(mark);
        fireModelChangeImpl();
        undoableEditSupport.postEdit(new AbstractUndoableEdit() {
            @Override
            public String getPresentationName() {
                return "Add Mark";
            }

            @Override
            public void undo() throws CannotUndoException {
                super.undo();
                removeMarkSilently(mark);
                fireModelChangeImpl();
            }

            @Override
            public void redo() throws CannotRedoException {
                super.redo();
                addMarkSilently(mark);
                fireModelChangeImpl();
            }
        });
    }

    /**
     * The first mark of a category creates its line-ordered set and registers the category, which
     * also makes it visible. A second mark with the same line number in the same category is
     * treated as a duplicate by that set.
     */
    private synchronized void addMarkSilently(final Mark mark) {
        allMarks.add(mark);
        String category = mark.getCategory();
        SortedSet<Mark> list = marks.get(category);
        if (list == null) {
            list = new TreeSet<>(comparator);
            marks.put(category, list);
            categoriesModel.addCategory(category);
        }
        list.add(mark);
        lineToMarkMap.put(mark.getLogLineNumber(), mark);
    }

    public synchronized void removeMark(final Mark mark) {
        removeMarkSilently(mark);
        fireModelChangeImpl();
        undoableEditSupport.postEdit(new AbstractUndoableEdit() {
            @Override
            public String getPresentationName() {
                return "Remove Mark";
            }

            @Override
            public void undo() throws CannotUndoException {
                super.undo();
                addMarkSilently(mark);
                fireModelChangeImpl();
            }

            @Override
            public void redo() throws CannotRedoException {
                super.redo();
                removeMarkSilently(mark);
                fireModelChangeImpl();
            }
        });
    }

    /**
     * The line map and the category are cleaned up only if the mark was actually in its category
     * set. Removing the last mark of a category drops it from both the known and the visible
     * categories.
     */
    public synchronized void removeMarkSilently(Mark mark) {
        allMarks.remove(mark);
        String category = mark.getCategory();
        SortedSet<Mark> list = marks.get(category);
        if (list != null) {
            if (list.remove(mark)) {
                lineToMarkMap.remove(mark.getLogLineNumber());
                if (list.isEmpty()) {
                    marks.remove(category);
                    categoriesModel.removeCategory(category);
                }
            }
        }
    }

    public void addUndoableEditListener(UndoableEditListener listener) {
        undoableEditSupport.addUndoableEditListener(listener);
    }

    public synchronized MarksCategoryModel getCategoriesModel() {
        return categoriesModel;
    }


    /**
     * Cancelling the pending task and scheduling a new one debounces saves: several changes within
     * a second produce one write. cancel(false) lets a save that is already running finish.
     */
    private void fireModelChangeImpl() {
        fireChange();
        if (task != null) {
            task.cancel(false);
        }
        task = exec.schedule(new Runnable() {
            @Override
            public void run() {
                // User marks are copied under the model lock, and the file is written outside it.
                // The natural ordering puts them in line-number order.
                SortedSet<Mark> userMarks = new TreeSet<>();
                synchronized (MarksModel.this) {
                    for (Mark mark : allMarks) {
                        if (mark.isUserMark()) {
                            userMarks.add(mark);
                        }
                    }
                }
                // Writing nothing would leave an empty file, so the file is deleted once no user
                // marks remain.
                if (!userMarks.isEmpty()) {
                  try (BufferedWriter bw = Files.newBufferedWriter(savedUserMarksFile, Charset.defaultCharset())) {
                    for (Mark mark : userMarks) {
                      bw.write(mark.toExternalString());
                      bw.newLine();
                    }
                  } catch (IOException ex) {
                    Logger.getLogger(GCLAConfig.class.getName()).log(Level.SEVERE, null, ex);
                  }
                } else {
                    try {
                        if (Files.exists(savedUserMarksFile)) {
                            Files.delete(savedUserMarksFile);
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(MarksModel.class.getName()).log(Level.SEVERE, null, ex);
                    }                    
                }
            }
        }, 1, TimeUnit.SECONDS);
    }

    /**
     * Returns the last mark registered for that line, or null if there is none.
     */
    public Mark getMarkAtLogLine(int line) {
      return lineToMarkMap.get(line);
    }


    public final class MarksCategoryModel extends SimpleGCLAModel {

        private final Set<String> visibleCategories = new HashSet<>();
        private final Set<String> allCategories = new HashSet<>();

        private MarksCategoryModel() {
        }

        /**
         * A newly added category always starts visible. A change event fires only if it was not
         * already visible.
         */
        private synchronized void addCategory(String category) {
            allCategories.add(category);
            if (visibleCategories.add(category)) {
                fireChange();
            }
        }

        /**
         * Returns silently for unknown categories, and fires only if the category was actually
         * known.
         */
        private synchronized void removeCategory(String category) {
            visibleCategories.remove(category);
            if (allCategories.remove(category)) {
                fireChange();
            }
        }

        public synchronized boolean isVisible(String category) {
            return visibleCategories.contains(category);
        }

        public synchronized Set<String> getVisibleCategories() {
            return Collections.unmodifiableSet(visibleCategories);
        }

        public synchronized Set<String> getAllCategories() {
            return Collections.unmodifiableSet(allCategories);
        }

        /**
         * Unknown categories are ignored, so visibility cannot be set for a category that has no
         * marks.
         */
        public synchronized void setVisible(String category, boolean isVisible) {
            if (!allCategories.contains(category)) {
                return;
            }
            if (isVisible) {
                if (visibleCategories.add(category)) {
                    fireChange();
                }
            } else {
                if (visibleCategories.remove(category)) {
                    fireChange();
                }
            }
        }

        public synchronized void setAllVisible(boolean isVisible) {
            if (isVisible) {
                // The event fires only if some categories were hidden before the call and the add
                // changed the set.
                boolean notify = visibleCategories.size() != allCategories.size();
                if (visibleCategories.addAll(allCategories)) {
                    if (notify) {
                        fireChange();
                    }
                }
            } else {
                boolean notify = !visibleCategories.isEmpty();
                visibleCategories.clear();
                if (notify) {
                    fireChange();
                }
            }
        }

    }

  /**
   * Serializable so that TreeSets using it stay serializable. It orders by ascending line number.
   */
  private static class ComparatorImpl implements Comparator<Mark>, Serializable {
    @Override
    public int compare(Mark o1, Mark o2) {
      return o1.getLogLineNumber() - o2.getLogLineNumber();
    }
  }
}
