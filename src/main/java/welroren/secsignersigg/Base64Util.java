package welroren.secsignersigg;

import welroren.secsignerext.Base64Codec;

/**
 * Base64 as this package names it; it is {@link Base64Codec}.
 */
public class Base64Util extends Base64Codec {
}
