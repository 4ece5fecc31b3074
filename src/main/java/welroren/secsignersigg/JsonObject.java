package welroren.secsignersigg;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object whose getString gives null for a missing member and whose nested objects and
 * arrays are given as {@link JsonObject} and {@link JsonArray}.
 */
public class JsonObject extends JSONObject
{

  public JsonObject()
  {
  }

  private JsonObject( String p_sJson )
  {
    super( p_sJson );
  }

  /** A copy of the map's entries (maps and collections in it become JSON objects and arrays). */
  public JsonObject( Map<String, Object> p_rMap )
  {
    super( p_rMap );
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

  public JsonObject getJsonObject( String p_sKey )
  {
    return new JsonObject( getJSONObject( p_sKey ).toMap() );
  }

  public JsonArray getJsonArray( String p_sKey )
  {
    return new JsonArray( getJSONArray( p_sKey ) );
  }
}
