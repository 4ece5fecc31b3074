package welroren.secsignerext;

import welroren.bo.EMailPattern;

/**
 * A mail pattern as the template admin presents it: a copy of the pattern's values (see
 * {@link EMailPatternConverter#toTemplateData}). Not the renderer's template data.
 */
public class EMailTemplateData extends EMailPattern {
}
