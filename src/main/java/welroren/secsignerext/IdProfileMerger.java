package welroren.secsignerext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Copies the properties of one object to another by their getters and setters.
 */
public final class IdProfileMerger {

  private IdProfileMerger() {
  }

  /**
   * Copies the value of each public getter of the source (getX or isX) to the setter setX of the
   * target that takes it; the getters named in excluded, getId and getClass are left out.
   */
  public static void copyFields(Object source, Object target, String[] excluded) {
    List<String> skipped = Arrays.asList(excluded);
    for (Method getter : source.getClass().getMethods()) {
      String name = getter.getName();
      int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
      if (prefix == 0 || name.length() == prefix || getter.getParameterCount() != 0 || skipped.contains(name)
          || name.equals("getId") || name.equals("getClass")) {
        continue;
      }
      Class<?> type = box(getter.getReturnType());
      for (Method setter : target.getClass().getMethods()) {
        if (setter.getName().equals("set" + name.substring(prefix)) && setter.getParameterCount() == 1
            && box(setter.getParameterTypes()[0]).isAssignableFrom(type)) {
          try {
            setter.invoke(target, getter.invoke(source));
          } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Cannot copy " + name + " of " + source.getClass().getName(), e);
          }
          break;
        }
      }
    }
  }

  private static Class<?> box(Class<?> type) {
    return type == boolean.class ? Boolean.class : type == long.class ? Long.class
        : type == int.class ? Integer.class : type;
  }
}
