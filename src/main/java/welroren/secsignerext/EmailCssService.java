/*
 * Declares CSS generation for an email group and for an organisation's theme.
 */
package welroren.secsignerext;

import welroren.bo.EMailGroup;

public interface EmailCssService
{
    String getEmailGroupCss( EMailGroup emailGroup );

    String getThemeCss( Long orgId, boolean normalize );
}
