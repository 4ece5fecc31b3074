/*
 * Builds CSS text for emails from an organisation's theme data. getEmailGroupCss can emit one
 * @font-face rule for the group's font, then a :root block of custom properties. Each property
 * takes the group's own value and falls back to an organisation default. getThemeCss emits a
 * @font-face rule for every font of the organisation and can put a reset in front of them. Both
 * methods read through a per-organisation text provider, taken from the injected request context,
 * and pass the injected JDBC connection to font lookups.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Objects;

import welroren.bo.EMailGroup;
import welroren.bo.OrgThemeFont;

@ServiceComponent
public class EmailCssServiceImpl implements EmailCssService
{
    @Injectable
    private RequestContext dataAccess;

    @Injectable
    private Connection connection;

    @Override
    public String getEmailGroupCss( final EMailGroup emailGroup )
    {
        // Both checks fail fast with NullPointerException, because the organisation ID selects the
        // text provider that supplies fonts and defaults.
        Objects.requireNonNull( emailGroup, "Cannot create email group CSS snippet. EmailGroup is null." );
        Objects.requireNonNull( emailGroup.getOrgId(), "Cannot create email group CSS snippet. OrgId of " +
            "EmailGroup is null." );
        final CssBuilder sb = CssBuilder.create();
        final EMailTextProvider emailTxtLib = this.dataAccess.getTextProvider( emailGroup.getOrgId() );
        // A font face is attempted only when the group references a font. Otherwise the output is
        // just the :root block.
        if ( emailGroup.getFontId() != null ) {
            // Font
            final OrgThemeFont font = emailTxtLib.getFont( emailGroup, this.connection );
            // The font lookup may return nothing, and then no @font-face rule is written. The
            // --email-font property below still gets its value or default.
            if ( font != null ) {
                // The font file bytes are embedded as a data URI. The extra argument passes the
                // --email-font-family property name along with the resolved family.
                sb.addFontFace( FileUtil.toDataUri( font.getFileData() ), font.getName(), font.getStyle(), emailTxtLib.getFontFamily( emailGroup, this.connection ), "--email-font-family" );
            }
        }
        // Three properties use the group value first and the org default second. --border-radius
        // always comes from the organisation variable, never from the group.
        return sb.selector( ":root" )
            .prop( "--email-font", StringUtil.firstNonEmpty( emailGroup.getFontFamily(), emailTxtLib.getDefault( "--email-font" ) ) )
            .prop( "--email-summary-bg", StringUtil.firstNonEmpty( emailGroup.getSummaryBg(), emailTxtLib.getDefault( "--email-summary-bg" ) ) )
            .prop( "--email-bg", StringUtil.firstNonEmpty( emailGroup.getBg(), emailTxtLib.getDefault( "--email-bg" ) ) )
            .prop( "--border-radius", emailTxtLib.getVariable( "--border-radius" ) )
            .build();
    }

    @Override
    public String getThemeCss( final Long orgId, final boolean normalize )
    {
        final EMailTextProvider emailTxtLib = this.dataAccess.getTextProvider( orgId );
        final CssBuilder sb = CssBuilder.create();
        // With normalize set, the reset is added to the builder before any font face, so it comes
        // first in the CSS.
        if ( normalize ) {
            sb.reset();
        }
        // Every font of the organisation gets its own @font-face rule, in the order the provider
        // returns them.
        for ( final OrgThemeFont font : emailTxtLib.getFonts( this.connection ) ) {
            sb.addFontFace( FileUtil.toDataUri( font.getFileData() ), font.getName(), font.getStyle(), emailTxtLib.getFontFamily( font ) );
        }
        return sb.build();
    }
}
