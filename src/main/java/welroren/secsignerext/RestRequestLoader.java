package welroren.secsignerext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.common.PropertyUtil;
import welroren.secsignersigg.MissingRestClassRequest;
import welroren.secsignersigg.RedirectRestRequest;

/**
 * Loads, and (returns) the proper RestRequest class for given requestURL and
 * returns a new Instance of given RestRequest class.
 */
public class RestRequestLoader {

    /**
     * The REST class names the loader builds from paths ("welroren.secsignid.rest.v1.Name"),
     * mapped to the classes that serve them (resource rest-classes.properties).
     */
    private static final PropertyUtil restClasses = loadRestClasses();

    private static PropertyUtil loadRestClasses() {
        PropertyUtil table = new PropertyUtil();
        try (java.io.InputStream in = RestRequestLoader.class.getResourceAsStream("/rest-classes.properties")) {
            table.load(in);
        } catch (java.io.IOException | NullPointerException e) {
            throw new ExceptionInInitializerError("Cannot read the REST class table rest-classes.properties: " + e);
        }
        return table;
    }

    /**
     * Gets the REST base path.
     * That is the prefix for REST requests. Example with API version (v1, v2, ...):
     * rest/v1/
     *
     * @param requestUrl Request path starting with "rest/", e.g.
     *
     * rest/v1/User/releaseUserLocks
     *
     * @return Returns the REST base path, when found. Otherwise null.
     */
    public static String getRestBasePath(String requestUrl) {
        
        if (StringUtil.isEmpty(requestUrl)) {
            return null;
        }

        final int firstPathIndex = 0; // the base path includes the leading "rest" part
        String basePath = null;

        if (requestUrl.startsWith("rest/")) {

            String[] urlPartsArray = StringUtil.split(requestUrl, '/');

            List<String> basePathParts = new ArrayList<>();
            for (int i = firstPathIndex; i < urlPartsArray.length; i++) {

                if (urlPartsArray[i].equals("v1") || urlPartsArray[i].equals("v2")) {
                    basePathParts.add(urlPartsArray[i]);
                    break;
                } else {
                    basePathParts.add(urlPartsArray[i]);
                }
            }

            basePath = String.join("/", basePathParts);
            basePath += "/";
        }

        return basePath;
    }

    public static String stripRestBasePath(String path) {

        if (path == null) {
            return null;
        }

        String basePath = getRestBasePath(path);
        return StringUtil.stripPrefix(path, basePath);
    }

    /**
     * Finds the appropriate class name to the specified URL path. Normally,
     * that is the API version and the name of the REST request class. (e.g.
     * /rest/v1/SecSignId) "welroren.secsignid.rest.v1.SecSignId"
     *
     * @param path Contains the API version and the REST request class name. (
     *             e.g. /rest/v1/SecSignId)
     *
     * @return Returns a fully qualified class name.
     *
     * @throws ClassNotFoundException URL is invalid.
     */
    public static String findRestRequestClassName(final String path) throws ClassNotFoundException {

        String[] urlParts = splitRestPath(path);
        String className = null;

        boolean loadSuccess = false;

        // 3 is because we expect a .../rest/api_version/<REQUESTCLASS>/ at least - if that´s not the case e.g. /rest/ would be a correct URL
        for (int i = 3; i <= urlParts.length && i <= 5; i++) {

            // Goal: rest/v1/SecSignId -> welroren.secsignid.rest.v1.SecSignId
            
            className = buildClassName(urlParts, i);

            try {

                Class<? extends RestResourceBase> restClass = loadRestRequestClass(className);
                loadSuccess = restClass != null;

                if (loadSuccess) {
                    break;
                }

            } catch (ClassNotFoundException | InstantiationException e) {
                //catch and act in default case when the class cannot be found
            }
        }

        if (!loadSuccess) {
            throw new ClassNotFoundException("Cannot find REST request class for path '" + path + "'.");
        }

        return className;
    }

    /**
     * Performs the actual class loading and checks that the class is a REST request class.
     *
     * @param className Fully qualified class name of REST request class.
     *
     */
    private static Class<? extends RestResourceBase> loadRestRequestClass(String className) throws InstantiationException, ClassNotFoundException {
        Class<?> rClass = null;

        rClass = Class.forName(restClasses.getProperty(className, className));

        // Check whether rClass is a subclass of RestResourceBase
        boolean validClass = RestResourceBase.class.isAssignableFrom(rClass);

        if (!validClass) {
            throw new InstantiationException(className + " is not of type REST request.");
        }

        return rClass.asSubclass(RestResourceBase.class);
    }

    private static String buildClassName(String[] urlParts, int pathParts) {
        return "welroren.secsignid." + StringUtil.joinFrom(urlParts, ".", pathParts);
    }

    @NotNull
    private static String[] splitRestPath(final String path) throws ClassNotFoundException {
        String[] urlParts = StringUtil.split(path, '/');

        if (urlParts == null || urlParts.length < 1) {
            throw new ClassNotFoundException("Cannot find REST request class. The URL has no path.");
        }

        // First part should normally be "rest"
        if (!urlParts[0].equalsIgnoreCase("rest")) {
            throw new ClassNotFoundException("Cannot find REST request class. The URL path does not point to rest package.");
        }

        // We need at least rest/v1/SecSignId
        if (urlParts.length < 3) {
            throw new ClassNotFoundException("Cannot find REST request class. The URL path does not point to rest class.");
        }

        return urlParts;
    }

    /**
     * Loads the REST request class specified by the request path and returns a new
     * instance of it. If no class can be loaded, an error request is returned.
     *
     * @return Returns a new Instance of the REST request specified by the request path.
     */
    @NotNull
    public static RestResourceBase createRestRequest(HttpConnection connection, RequestParams params, RequestPath path, Long pkOrgId, ServiceFactory serviceFactory) {

        Objects.requireNonNull(connection, "Cannot load and init REST class. WebServerConnection is null.");
        Objects.requireNonNull(params, "Cannot load and init REST class. HttpRequestHeader is null.");
        Objects.requireNonNull(path, "Cannot load and init REST class. HttpRequestUrl is null.");
        Objects.requireNonNull(pkOrgId, "Cannot load and init REST class. OrgId is null.");

        String requestPath = path.getPath();

        // Old dashboard login/logout paths are answered with a 301 redirect to their new location.
        if ("/rest/v1/DashboardLogin".equals(StringUtil.normalizePath(requestPath, "/"))) {
            return new RedirectRestRequest(connection, params, path, pkOrgId, serviceFactory, "/rest/login/v1/DashboardLogin", 301);
        }

        if ("/rest/v1/DashboardLogout".equals(StringUtil.normalizePath(requestPath, "/"))) {
            return new RedirectRestRequest(connection, params, path, pkOrgId, serviceFactory, "/rest/login/v1/DashboardLogout", 301);
        }

        String[] urlParts;
        RestResourceBase reqClz;
        try {
            urlParts = splitRestPath(requestPath);
        } catch (ClassNotFoundException e) {
            reqClz = new MissingRestClassRequest(connection, params, path, pkOrgId, serviceFactory, e);

            return reqClz;
        }

        final int firstPathIndex = 3;
        final int maxPathParts = 5;

        List<String> triedClasses = new ArrayList<>();
        RestResourceBase res = null;

        for (int i = firstPathIndex; i <= urlParts.length && i <= maxPathParts; i++) {
            String classPath = buildClassName(urlParts, i);

            if (StringUtil.endsWithAny(classPath, ".v1", ".v2")) {
                //this is the version of api, like v1 or v2 - there are no classes in this namespace, so its better to not create.
                continue;
            }

            try {
                res = createRestRequestByName(classPath, connection, params, path, pkOrgId, serviceFactory);
                break;

            } catch (ClassNotFoundException e) {
                triedClasses.add(classPath);
            } catch (NoClassDefFoundError e) {
                triedClasses.add(classPath);
            } catch (Exception e) {
                triedClasses.add(classPath);
                Log.log(e);
            }
        }

        if (res != null)
            return res;

        if (triedClasses.size() > 0) {
            reqClz = new MissingRestClassRequest(connection, params, path, pkOrgId, serviceFactory, new ClassNotFoundException(triedClasses.toString()));
        } else {
            reqClz = new MissingRestClassRequest(connection, params, path, pkOrgId, serviceFactory, null);
        }

        return reqClz;
    }

    public static RestResourceBase createRestRequestByName(String rClassName, HttpConnection connection, RequestParams params, RequestPath path, Long pkOrgId, ServiceFactory serviceFactory)
            throws ClassNotFoundException, InstantiationException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        Class<? extends RestResourceBase> rClass = loadRestRequestClass(rClassName);

        return instantiateRestRequest(rClass, connection, params, path, pkOrgId, serviceFactory);
    }

    public static RestResourceBase instantiateRestRequest(Class<? extends RestResourceBase> rClass, HttpConnection connection, RequestParams params, RequestPath path, Long pkOrgId, ServiceFactory serviceFactory)
            throws ClassNotFoundException, InstantiationException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        // get the constructor
        Constructor<? extends RestResourceBase> ctor = null;

        ctor = rClass.getDeclaredConstructor(HttpConnection.class, RequestParams.class, RequestPath.class, Long.class, ServiceFactory.class);

        // use the constructor to instantiate the RestClass
        return ctor.newInstance(connection, params, path, pkOrgId, serviceFactory);
    }
}
