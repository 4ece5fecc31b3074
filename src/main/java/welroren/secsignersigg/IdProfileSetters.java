package welroren.secsignersigg;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The setters of the profile fields of a profile configuration, found by reflection.
 */
public final class IdProfileSetters {

  private IdProfileSetters() {
  }

  /**
   * The setters of the object's profile fields (those taking a Boolean flag or an Integer index) by
   * the field's name in lower case, e.g. "firstname" for setFirstName.
   */
  public static Map<String, Method> settersByName(Object profileConf) {
    Map<String, Method> setters = new HashMap<>();
    for (Method method : profileConf.getClass().getMethods()) {
      Class<?>[] types = method.getParameterTypes();
      if (method.getName().startsWith("set") && types.length == 1
          && (types[0] == Boolean.class || types[0] == Integer.class)) {
        setters.put(method.getName().substring(3).toLowerCase(), method);
      }
    }
    return setters;
  }
}
