/*
 * Base for parsed info values: parse makes a throwaway instance of the given class through its
 * no-argument constructor and returns its fromString result, or null if instantiation fails.
 */
package gclog.model.infotype;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class GCLAInfoType {

  protected GCLAInfoType() {
  }
  
  protected abstract GCLAInfoType fromString(String info);

  public static <T extends GCLAInfoType> T parse(String info, Class<T> type) {
    try {
      return (T) type.newInstance().fromString(info);
    } catch (InstantiationException | IllegalAccessException ex) {
      Logger.getLogger(GCLAInfoType.class.getName()).log(Level.SEVERE, null, ex);
      return null;
    }
  }
}
