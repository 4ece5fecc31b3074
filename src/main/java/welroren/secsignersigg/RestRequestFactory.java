package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Maps REST URL paths to handler classes in package welroren.secsignid by joining path
 * segments.
 */
public class RestRequestFactory
{

  /**
   * The base path required to access the correct service request class implementation.
   *
   * @param  p_sRestPath The rest path of the request url
   * @return The base rest path stripped of the service path, the service class or the service method.
   *         Null will be returned if the provided rest path is an invalid request.
   */
  public static String getRestBasePath( String p_sRestPath )
  {
    // Example: "rest/login/v1/DashboardLogin" gives "rest/login/v1/". Without a v1 or v2 segment
    // the whole path is joined, e.g. "rest/a/b" gives "rest/a/b/". A leading slash makes the
    // result null.
    if( HtmlTemplateUtils.isNullOrEmpty( p_sRestPath ) )
    {
      return null;
    }
    if( !p_sRestPath.startsWith( "rest/" ) )
    {
      return null;
    }
    String[] l_aSubPaths = HtmlTemplateUtils.split( p_sRestPath, '/' );
    List l_rBasePath = new ArrayList<>();
    for ( String l_sRestPathPart : l_aSubPaths )
    {
      // Stops at the first segment equal to exactly "v1" or "v2", compared case-sensitively, and
      // keeps that segment.
      if ( l_sRestPathPart.equals( "v1" ) || l_sRestPathPart.equals( "v2" ) )
      {
        l_rBasePath.add( l_sRestPathPart );
        break;
      }
      else
      {
        l_rBasePath.add( l_sRestPathPart );
      }
    }
    return String.join( "/", l_rBasePath ) + "/";
  }

  /**
   * Strips the base path of the rest path.
   *
   * @param  p_sRestPath The rest path of the request url
   * @return The rest path where the base path was removed
   */
  public static String stripBasePath( String p_sRestPath )
  {
    if( p_sRestPath == null )
    {
      return null;
    }
    // Example: "rest/login/v1/DashboardLogin" gives "DashboardLogin".
    return HtmlTemplateUtils.removeStart( p_sRestPath, getRestBasePath( p_sRestPath ) );
  }

  /**
   * Load the appropriate rest service request class by progressively taking combined parts from the url path until a
   * valid class can be loaded.
   *
   * @param p_sPath
   *  The url path to be used for identifying the url path. This is going be the essential parameter to identify the rest request class.
   * @return the class name of the found rest request class
   * @throws ClassNotFoundException Thrown if the class cannot find the class
   */
  public static String resolveRequestClass( String p_sPath )
      throws ClassNotFoundException
  {
    String[] l_aPathElements = splitRestPath( p_sPath );

    // Tries the first 3, 4, then 5 segments, shortest first, and the first loadable handler wins.
    // E.g. "rest/v1/SecSignId/x" tries "welroren.secsignid.rest.v1.SecSignId" before
    // "...SecSignId.x".
    for ( int l_nMaxUrlParts = 3; l_nMaxUrlParts <= l_aPathElements.length && l_nMaxUrlParts <= 5; l_nMaxUrlParts++ )
    {
      String l_sClassName = buildClassName( l_aPathElements, l_nMaxUrlParts );
      try
      {
        final Class< ? extends BaseRestHandler> l_rRestHandlerClass = loadRequestClass( l_sClassName );
        if( null == l_rRestHandlerClass )
        {
          continue;
        }
        return l_sClassName;
      }
      catch( ClassNotFoundException | InstantiationException e )
      {
        // do nothing. Not every possible Java-class will contain a
        // corresponding RESTHandler extension.
      }
    }

    throw new ClassNotFoundException( "Cannot find REST request class for path '"+ p_sPath +"'." );
  }

  /**
   * Try to load a rest service request class corresponding to the URL provided and
   * make sure it implements a class of the type BaseRestHandler
   *
   * @param p_sClassName
   *  Class representation of the REST path resolved in previous steps.
   * @return Returns the corresponding REST handler based on the class found
   * @throws ClassNotFoundException Thrown if the class cannot be found
   * @throws InstantiationException Thrown if the class is not a REST handler
   */
  private static Class< ? extends BaseRestHandler> loadRequestClass( String p_sClassName )
      throws InstantiationException, ClassNotFoundException
  {
    Class l_rClass
        = Class.forName( p_sClassName );
    // Class.forName also initializes the class, so its static initializers run even when it is
    // then rejected as not being a REST handler.
    if( !BaseRestHandler.class.isAssignableFrom( l_rClass ) )
    {
      throw new InstantiationException( p_sClassName + " is not of type REST request." );
    }

    // This unchecked cast is covered by the isAssignableFrom check above.
    return (Class< ? extends BaseRestHandler>) l_rClass;
  }

  /**
   * Build a class name from the array values.
   *
   * @param p_aPathElements The full original list of string split from user request path.
   * @param p_nMaxUrlParts  The max length of the sub list of classes which we intend to build
   * @return A string of the class name to be resolved
   */
  private static String buildClassName( String[] p_aPathElements, int p_nMaxUrlParts )
  {
    // Segments are used verbatim, so the URL's case must match the Java names. E.g.
    // ["rest","v1","SecSignId"] with 3 gives "welroren.secsignid.rest.v1.SecSignId".
    return "welroren.secsignid." + HtmlTemplateUtils.join( p_aPathElements, ".", p_nMaxUrlParts );
  }

  /**
   * Split the rest request path to get rest class
   * @param p_sPath the full rest path
   * @return the displayable rest class
   * @throws ClassNotFoundException Thrown if the user provided path does not point to any package or class
   */
  @NotNull
  private static String[] splitRestPath( String p_sPath ) throws ClassNotFoundException
  {
    String[] l_aPathElements = HtmlTemplateUtils.split( p_sPath, '/' );

    if( null == l_aPathElements
        || l_aPathElements.length < 1 )
    {
      throw new ClassNotFoundException( "Cannot find REST request class. The URL has no path." );
    }

    // Matched case-insensitively here, while getRestBasePath requires a lowercase "rest/".
    if( !l_aPathElements[0].equalsIgnoreCase( "rest" ) )
    {
      throw new ClassNotFoundException( "Cannot find REST request class."
                                          + " The URL path does not point to rest package." );
    }

    // At least three segments are needed so the shortest candidate prefix, of length 3, exists.
    if( l_aPathElements.length < 3 )
    {
      throw new ClassNotFoundException( "Cannot find REST request class."
                                          + " The URL path does not point to rest class." );
    }

    return l_aPathElements;
  }
  /**
   * This method creates a rest handler for the corresponding rest path
   * @param p_rServerConnection An open connection to server.
   * @param p_rHeader The previously loaded request header.
   * @param p_rUrl The parsed url enclosed in this request.
   * @param p_lOrgId Id of the organization to create the request for.
   * @param p_rRequestConfig The configuration for the request
   * @return The rest handler instance, or a MissingRestClassRequest instance in case there was no REST handler implementation found for the rest path
   */
  @NotNull
  public static BaseRestHandler createRestRequest(
      WebServerConnection p_rServerConnection,
      RequestParams p_rHeader, HttpRequestUrl p_rUrl,
      Long p_lOrgId, RequestConfig p_rRequestConfig )
  {
    Objects.requireNonNull( p_rServerConnection,
                            "Cannot load and init REST class. WebServerConnection is null." );
    Objects.requireNonNull( p_rHeader,
                            "Cannot load and init REST class. HttpRequestHeader is null." );
    Objects.requireNonNull( p_rUrl,
                            "Cannot load and init REST class. HttpRequestUrl is null." );
    Objects.requireNonNull( p_lOrgId,
                            "Cannot load and init REST class. OrgId is null." );

    String l_sRestPath = p_rUrl.getPath();

    // These two fixed paths get a permanent redirect to their "/rest/login/v1/" counterparts
    // before any class lookup. ensurePrefix makes the match work with or without a leading slash.
    if ("/rest/v1/DashboardLogin".equals(HtmlTemplateUtils.ensurePrefix(l_sRestPath, "/"))){
      return new RedirectRestRequest( p_rServerConnection, p_rHeader, p_rUrl,
        p_lOrgId, p_rRequestConfig,
        "/rest/login/v1/DashboardLogin",
        HttpURLConnection.HTTP_MOVED_PERM );
    }
    else if ("/rest/v1/DashboardLogout".equals(HtmlTemplateUtils.ensurePrefix(l_sRestPath, "/"))){
      return new RedirectRestRequest( p_rServerConnection, p_rHeader, p_rUrl,
        p_lOrgId, p_rRequestConfig,
        "/rest/login/v1/DashboardLogout",
        HttpURLConnection.HTTP_MOVED_PERM );
    }

    String[] l_aPathElements;

    //if path could not be splitted return missing class request
    try
    {
      // A path that is empty, does not start with "rest", or has fewer than three segments gets a
      // MissingRestClassRequest carrying the reason.
      l_aPathElements = splitRestPath( l_sRestPath );
    }
    catch( ClassNotFoundException l_eException )
    {
      return new MissingRestClassRequest(
        p_rServerConnection, p_rHeader, p_rUrl,
        p_lOrgId, p_rRequestConfig, l_eException );
    }

    ArrayList<String> l_aFailedClasses = new ArrayList<>();


    // Uses the same 3 to 5 segment window as resolveRequestClass. A prefix ending in a version
    // segment names a package, not a class, and is skipped. E.g. for "rest/login/v1/X", length 3
    // gives "...rest.login.v1" (skipped) and length 4 gives "...rest.login.v1.X".
    for ( int l_nMaxUrlParts = 3; l_nMaxUrlParts <= l_aPathElements.length && l_nMaxUrlParts <= 5; l_nMaxUrlParts++ )
    {

      String l_sClassName = buildClassName( l_aPathElements, l_nMaxUrlParts );

      if( HtmlTemplateUtils.endsWithAny(
        l_sClassName,
        new String[] { ".v1", ".v2" } ) )
      {
        continue;
      }

      try
      {
        // The first successful instantiation is returned and longer prefixes are not tried. A
        // missing class is expected and is recorded without logging.
        return createRequestFromPath( l_sClassName, p_rServerConnection, p_rHeader, p_rUrl, p_lOrgId, p_rRequestConfig );
      }
      catch ( ClassNotFoundException p_eException )
      {
        //collecting class which where tested
        l_aFailedClasses.add( l_sClassName );
      }
      catch( Exception p_eException )
      {
        //collecting class which where tested
        l_aFailedClasses.add( l_sClassName );

        // Other failures, such as not being a handler, lacking the constructor, or the constructor
        // throwing, are logged, and the next length is still tried.
        Log.exception( p_eException );
      }
      catch( NoClassDefFoundError p_eException )
      {
        //collecting class which where tested
        l_aFailedClasses.add( l_sClassName );
      }
    }
    //class could not be loaded and initiated
    //return file not found request
    if( !l_aFailedClasses.isEmpty() )
    {
      return new MissingRestClassRequest(
        p_rServerConnection, p_rHeader, p_rUrl,
        p_lOrgId, p_rRequestConfig,
        new ClassNotFoundException( l_aFailedClasses.toString() ) );
    }
    else
    {
      // Reached only when every candidate was skipped for ending in .v1 or .v2, e.g. "rest/a/v1".
      // The cause is then null.
      return new MissingRestClassRequest(
        p_rServerConnection, p_rHeader, p_rUrl,
        p_lOrgId, p_rRequestConfig,
        null );
    }
  }

  /**
   * Tries to create a new REST request from string path representation
   * @param p_sPackagePath the package path of the request class to be set up
   * @param p_rServerConnection Open connection to server.
   * @param p_rHeader Loaded request header.
   * @param p_rUrl Parsed url of current request.
   * @param p_lOrgId the org ID of the organization for which to handle the request
   * @param p_rRequestConfig The request configuration to be used
   * @return fully instantiated rest handler
   * @throws ClassNotFoundException Thrown if the class cannot find the class
   * @throws InstantiationException Thrown if the class cannot be accessed
   * @throws NoSuchMethodException Thrown if the class does not have a public constructor
   * @throws IllegalAccessException Thrown if the method is not accessible
   * @throws InvocationTargetException When calling the invoke method a thrown exception cause this exception
   */
  public static BaseRestHandler createRequestFromPath( String p_sPackagePath,
                                                       WebServerConnection p_rServerConnection,
                                                       RequestParams p_rHeader,
                                                       HttpRequestUrl p_rUrl,
                                                       Long p_lOrgId,
                                                       RequestConfig p_rRequestConfig )
    throws ClassNotFoundException, InstantiationException, NoSuchMethodException,
           IllegalAccessException, InvocationTargetException
    {
      // Throws InstantiationException when the class exists but does not extend BaseRestHandler.
      Class< ? extends BaseRestHandler> l_rClass
          = loadRequestClass( p_sPackagePath );

      return instantiateRequest( l_rClass, p_rServerConnection,
        p_rHeader, p_rUrl, p_lOrgId, p_rRequestConfig );
    }

  /**
   * Creates new instance of REST request
   * @param p_rClass the class of the REST request
   * @param p_rServerConnection Open connection to server.
   * @param p_rHeader Loaded request header.
   * @param p_rUrl Parsed url of current request.
   * @param p_lOrgId the org ID of the organization for which to handle the request
   * @param p_rRequestConfig The request configuration to be used
   * @return fully instantiated rest handler
   * @throws ClassNotFoundException Thrown if the class cannot find the class
   * @throws InstantiationException Thrown if the class cannot be accessed
   * @throws NoSuchMethodException Thrown if the class does not have a public constructor
   * @throws IllegalAccessException Thrown if the method is not accessible
   * @throws InvocationTargetException Thrown if the the getDeclaredConstructor throw an error
   */
  public static BaseRestHandler instantiateRequest( Class< ? extends BaseRestHandler> p_rClass,
                                                    WebServerConnection p_rServerConnection,
                                                    RequestParams p_rHeader,
                                                    HttpRequestUrl p_rUrl,
                                                    Long p_lOrgId,
                                                    RequestConfig p_rRequestConfig )
    throws ClassNotFoundException, InstantiationException, NoSuchMethodException,
           IllegalAccessException, InvocationTargetException
  {
    // Every handler must declare a constructor taking exactly (WebServerConnection, RequestParams,
    // HttpRequestUrl, Long, RequestConfig) that is accessible from here, otherwise newInstance
    // fails.
    return p_rClass.getDeclaredConstructor(
      WebServerConnection.class, RequestParams.class,
      HttpRequestUrl.class, Long.class,
      RequestConfig.class ).newInstance(
      p_rServerConnection, p_rHeader, p_rUrl, p_lOrgId, p_rRequestConfig );
  }

}
