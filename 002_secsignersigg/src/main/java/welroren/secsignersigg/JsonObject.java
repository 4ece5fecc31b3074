package welroren.secsignersigg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object whose getString gives null for a missing member.
 */
public class JsonObject extends JSONObject
{

  private JsonObject( String p_sJson )
  {
    super( p_sJson );
  }

  /** The object of the JSON text; null for null or a text that is no JSON object. */
  public static JsonObject parse( String p_sJson )
  {
    if( null == p_sJson )
    {
      return null;
    }
    try
    {
      return new JsonObject( p_sJson );
    }
    catch( JSONException e )
    {
      return null;
    }
  }

  @Override
  public String getString( String p_sKey )
  {
    return optString( p_sKey, null );
  }
}
