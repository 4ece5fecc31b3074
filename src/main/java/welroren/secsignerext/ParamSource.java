package welroren.secsignerext;

import java.util.Map;

/**
 * A source of request parameters other than the URL's query, such as a form body.
 */
public interface ParamSource {

  Map<String, Object> getParameters();
}
