/*
 * A Mark is a labelled, categorised point in a GC log, tied to a timestamp and a log line number.
 * Marks can be serialised to a colon-separated line and parsed back, which is how MarksModel
 * persists user marks. On construction each mark places the shared selection controller and an
 * info-panel provider into its ic, making it navigable and describable by the rest of the UI.
 * Natural ordering is by log line number only.
 */
package gcla.marks;

import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.spi.InfoPanelContentProvider;
import gcla.ui.Markline;

import gclog.model.api.Timestamp;

import java.awt.Color;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Mark extends GCLAElement implements Comparable<Mark> {
    /**
     * Category name used for marks that users add themselves.
     */
    public final static String USER_CATEGORY = "user";

    private final String category;
    /**
     * The label is the only mutable state, and it changes only through setLabel.
     */
    private String label;

    private final boolean isUserMark;

    /**
     * The selection controller is a shared singleton, so every mark registers the same navigation
     * object, while each mark gets its own info-panel provider.
     */
    public Mark(Timestamp timestamp, int lineNumber, String category, String label, boolean isUserMark) {
        super(timestamp, lineNumber);
        this.category = category;
        this.label = label;
        ic.add(MarksSelectionController.getInstance());
        ic.add(new InfoPanelContentProviderImpl());
        this.isUserMark = isUserMark;
    }

    public String getLabel() {
        return label;
    }

    public String getCategory() {
        return category;
    }

    /**
     * A null label is rejected, and an equal label is a no-op that fires nothing. Otherwise the
     * label changes, and with fireModelChange set, MarksModel.fireModelChange notifies the
     * context's model, which also reschedules saving of user marks.
     */
    public void setLabel(String label, boolean fireModelChange) {
        if (label == null) {
            throw new NullPointerException();
        }
        if (!label.equals(this.label)) {
            this.label = label;
            if (fireModelChange) {
                MarksModel.fireModelChange();
            }
        }
    }

    public boolean isSelected() {
        return equals(GCLAElementSelectionModel.getInstance().getSelectedElement());
    }

    public boolean isUserMark() {
        return isUserMark;
    }

  /**
   * Produces "millis:line:category:#RRGGBB:label", for example "1500:42:user:#FF0000:pause". The
   * color is the one Markline currently assigns to the category, written as two uppercase hex
   * digits per channel.
   */
  String toExternalString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getTimestamp().getInUnits(TimeUnit.MILLISECONDS)).append(':');
    sb.append(getLogLineNumber()).append(':');
    sb.append(category).append(':');
    Color c = Markline.AttributesProvider.getLineColor(category);
    sb.append(String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue())).append(':');
    sb.append(label);
    return sb.toString();
  }

  static private final Pattern colorPattern = Pattern.compile("^(#[0-9A-Fa-f]{6}):(.*)$");

  /**
   * The split keeps at most four parts, so "1500:42:user:#FF0000:a:b" yields parts[3] =
   * "#FF0000:a:b". The color regex then strips the color and keeps "a:b" intact as the label. If
   * the color prefix is absent, the whole fourth part becomes the label. A found color is applied
   * to the category's preferred color as a side effect. Every parsed mark is created as a user
   * mark, and bad numbers are rethrown as IllegalArgumentException.
   */
  static Mark fromExternalString(String line) throws IllegalArgumentException {
    String[] parts = line.split(":", 4);
    if (parts.length != 4) {
      throw new IllegalArgumentException("Cannot Parse Mark '" + line + "'");
    }
    try {
      Timestamp ts = Timestamp.of(Long.parseLong(parts[0]), TimeUnit.MILLISECONDS);
      int lineNumber = Integer.parseInt(parts[1]);
      String category = parts[2];
      Matcher colorMatcher = colorPattern.matcher(parts[3]);
      if (colorMatcher.matches()) {
        String colorStr = colorMatcher.group(1);
        Markline.AttributesProvider.setPreferredCategoryColor(category, Color.decode(colorStr));
        parts[3] = colorMatcher.group(2);
      }
      String txt = parts[3];
      return new Mark(ts, lineNumber, category, txt, true);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Cannot Parse Mark '" + line + "' - " + e.getMessage());
    }
  }

    /**
     * Ordering uses only the line number, so two marks on the same line compare equal in naturally
     * ordered sets.
     */
    @Override
    public int compareTo(Mark o) {
        return Integer.compare(getLogLineNumber(), o.getLogLineNumber());
    }

    private class InfoPanelContentProviderImpl implements InfoPanelContentProvider {
      @Override
      public InfoPanelContentProvider.InfoPanelContent getInfoPanelContent() {
            return new InfoPanelContentProvider.InfoPanelContent() {
                @Override
                public String getAsHtml() {
                    // isUserMark and label are read at render time, so a label changed through
                    // setLabel appears the next time the panel is built.
                    if (isUserMark) {
                        return "<b>Mark: " + label + "</b><br><font color='gray'>" + getRecordLogLine() + "</font>";
                    } else {
                        return getRecordLogLine();
                    }
                }

                @Override
                public String getTooltipAtChar(String text, int charPos) {
                  return null;
                }
            };
        }
    }

}
