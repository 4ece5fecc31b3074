/*
 * Loads a JAR archive into memory, either from a byte array, from a class-loader resource, or from
 * a file path, and serves its entries by name. getRequiredEntry turns a missing entry into an
 * IOException. findClassNames and listEntries scan the loaded entry map by path prefix. A static
 * helper reads a main attribute from the manifest of the JAR that holds a given class.
 */
package welroren.secsignerext;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class JarResource extends JarArchive
{
  /**
   * Set only when the archive was read from a file path; it stays null for byte-array and
   * class-loader loads.
   */
  private String filePath;
  
  public JarResource(byte[] b)
    throws IOException
  {
    super(b);
  }
  
  public JarResource(String fileName) throws FileNotFoundException, IOException {
    // The class-loader resource is tried first, and the plain file path is used only if no
    // resource URL was found. A MalformedURLException also falls back to the file, while any other
    // IOException from reading the URL propagates.
    boolean loaded = false;
    try {
      ClassLoader cl = getClass().getClassLoader();
      if (null != cl) {
        URL u = cl.getResource(fileName);
        if (null != u) {
          loadFromUrl(u);
          loaded = true;
        }
      }
    }
    catch (MalformedURLException e) {}
    
    if (!loaded) {
      loadFromFile(fileName);
    }
  }
  
  private final void loadFromUrl(URL u) throws IOException {
    URLConnection urlConnection = u.openConnection();
    // The connection's input stream is read fully into memory before load, so the whole archive is
    // held as bytes.
    urlConnection.setUseCaches(true);
    urlConnection.setAllowUserInteraction(true);
    byte[] bytes = StreamUtil.readFully(urlConnection.getInputStream());
    load(bytes);
  }
  
  private final void loadFromFile(String fileName) throws IOException, FileNotFoundException {
    FileInputStream in;
    try {
      in = new FileInputStream(fileName);
    } catch (FileNotFoundException e) {
      Log.exception(e, "Resource not found: " + fileName);
      // The missing-file exception is logged and then rethrown, so the caller still sees
      // FileNotFoundException.
      throw e;
    }
    filePath = fileName;
    load(StreamUtil.readFully(in));
  }
  
  public byte[] getEntry(String resource)
  {
    return super.getEntryBytes(resource);
  }
  
  /**
   * Unlike getEntry, which may return null, this either returns bytes or throws an IOException
   * naming the entry.
   */
  public byte[] getRequiredEntry(String entryName) throws IOException {
    byte[] ret = getEntry(entryName);
    if (null == ret) {
      throw new IOException("JAR does not contain " + entryName);
    }
    return ret;
  }
  
  public Map<String, String> findClassNames(String path)
  {
    // A trailing slash is ensured, so "com/x" only matches entries under "com/x/" and not entries
    // such as "com/xy/".
    String realPath = StringUtil.ensureSuffix(path, "/");
    
    Map<String, String> result = new HashMap();
    
    for (Iterator<String> it = entries.keySet().iterator(); it.hasNext();) {
      String s = it.next();
      
      if (s.startsWith(realPath)) {
        int last = s.lastIndexOf('/');
        if (last < 0) {
          last = 0;
        }
        
        // The substring keeps the leading slash, and substring(1, classPos) removes it. For
        // example, "com/x/Foo.class" gives "/Foo.class", then the key "FOO" maps to "Foo". Classes
        // in subfolders also match the prefix, and names that are equal ignoring case overwrite
        // one another.
        String fileName = s.substring(last);
        int classPos = fileName.indexOf(".class");
        if (classPos > 0) {
          String className = fileName.substring(1, classPos);
          result.put(className.toUpperCase(), className);
        }
      } }
    return result;
  }
  

  public HttpResponse[] listEntries(String path)
  {
    String realPath = StringUtil.ensureSuffix(path, "/");
    
    int prefixLen = realPath.length();
    
    List<HttpResponse> result = new LinkedList();
    
    for (Iterator<Map.Entry<String, HttpResponse>> it = entries.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, HttpResponse> entry = (Map.Entry)it.next();
      
      String path2 = entry.getKey();
      if (path2.startsWith(realPath)) {
        String name = path2.substring(prefixLen);
        
        // Keeps only direct children of the folder. With path "gfx", "gfx/a.gif" is listed as
        // "a.gif" and "gfx/sub/b.gif" is skipped. An entry whose key equals the prefix itself
        // yields an empty name and is kept.
        if (name.indexOf('/') < 0) {
          HttpResponse file = entry.getValue();
          // Each result is a new HttpResponse that carries the entry's content, time, length and
          // attributes, with the name relative to the folder.
          result.add(
            new HttpResponse(file.getContent(), file.getModified(), file.getLength(), name, file.getAttributes(), null));
        }
      } }
    return result.toArray(new HttpResponse[0]);
  }
  


  public static Object getManifestAttribute(Class<?> localClass, String attr)
  {
    // The result is null for null arguments, for a missing attribute or for a failed read. It is a
    // diagnostic text when the class has no URL or does not come from a jar.
    if ((localClass == null) || (attr == null)) {
      return null;
    }
    URL url = localClass.getResource(localClass.getSimpleName() + ".class");
    
    if (url == null) {
      return "no url for " + localClass.getSimpleName() + ".class";
    }
    String s = url.toString();
    if (!s.startsWith("jar")) {
      return "class not in a jar";
    }
    try {
      // Everything after the '!' is replaced, for example "jar:file:/a/b.jar!/pkg/Foo.class"
      // becomes "jar:file:/a/b.jar!/META-INF/MANIFEST.MF".
      String manifestUrl = s.substring(0, s.lastIndexOf('!') + 1) + "/META-INF/MANIFEST.MF";
      
      Manifest manifest;
      // try-with-resources closes the manifest stream even if parsing throws.
      try (InputStream in = new URL(manifestUrl).openStream()) {
        manifest = new Manifest(in);
      }
      
      Attributes attrs = manifest.getMainAttributes();
      return attrs.getValue(attr);
    } catch (Exception e) {
      Log.exception(e, "Cannot get access to manifest attributes for attribute '" + attr + "'"); }
    return null;
  }
}
