/*
 * Declares the class XPathSupport, which has no members.
 */
package welroren.secsignerext;

public class XPathSupport {
	
}
