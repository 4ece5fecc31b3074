package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.HttpConnection;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RequestParams;
import welroren.secsignerext.RequestPath;
import welroren.secsignerext.ServiceFactory;

/**
 * Base of the requests of an organisation's settings (its theme: logos, fonts and custom colours),
 * the organisation being the one of the request's host: loadData fills {@link #responseData},
 * which is answered as JSON; a template that a request answers instead has its %key% placeholders
 * filled from the response data. The custom colours are the organisation's theme variables
 * (table OrgThemeVariable) of {@link #CUSTOM_COLORS}.
 */
public abstract class SettingsRequestBase extends BaseRestHandler {

  /** The theme variables that are the custom colours. */
  private static final List<String> CUSTOM_COLORS = List.of("--email-bg", "--email-summary-bg");

  protected SettingsRequestBase(HttpConnection connection, RequestParams params, RequestPath url, Long orgId,
      ServiceFactory requestConfig) {
    super(connection, params, url, orgId, requestConfig);
  }

  @Override
  public StringBuilder getResponseBody() {
    return serializeResponse(responseData, null, true);
  }

  /** The web file with its %key% placeholders filled from the response data (HTML-escaped). */
  @Override
  protected StringBuilder loadTemplate(String name) {
    StringBuilder template = super.loadTemplate(name);
    HtmlTemplateUtils.replacePlaceholders(template, placeholders(responseData), true);
    return template;
  }

  /** The session of the request's user. */
  protected ServiceFactory getSession() {
    return getServiceFactory();
  }

  protected ServiceException invalidParameter(String name) {
    return new ServiceException("Invalid parameter '" + name + "' for '" + getPath() + "'.", 400);
  }

  protected ServiceException wrongParameterCount() {
    return new ServiceException("Wrong number of path parameters in '" + getPath() + "'.", 400);
  }

  /** The organisation's logos (id, name, description and logo type, if any), in the order stored. */
  protected List<Map<String, Object>> loadLogos(RequestContext context, Connection connection) throws ServiceException {
    return rows(connection, "SELECT i.Id AS \"id\", i.Name AS \"name\", i.Description AS \"description\","
        + " t.LogoType AS \"type\" FROM OrgThemeImage i LEFT JOIN ThemeLogoType t ON t.OrgThemeImageId = i.Id"
        + " WHERE i.OrgId = ? ORDER BY i.Id", getTargetOrgId());
  }

  /** The organisation's fonts (id, name, description and value), in the order stored. */
  protected List<Map<String, Object>> loadFonts(RequestContext context, Connection connection) throws ServiceException {
    return rows(connection, "SELECT Id AS \"id\", Name AS \"name\", Description AS \"description\","
        + " Style AS \"value\" FROM OrgThemeFont WHERE OrgId = ? ORDER BY Id", getTargetOrgId());
  }

  /** The custom colours by name: the organisation's, else the defaults. */
  protected Map<String, Object> loadCustomColors(RequestContext context, Connection connection) {
    Map<String, Object> colors = new LinkedHashMap<>();
    for (String color : CUSTOM_COLORS) {
      colors.put(color, context.getTextProvider(getTargetOrgId()).getVariable(color));
    }
    return colors;
  }

  /** Stores the custom colours of the data (by name) as the organisation's; the answer shows those in force. */
  protected void saveCustomColors(Map<String, Object> data, RequestContext context, Connection connection)
      throws SQLException {
    for (String color : CUSTOM_COLORS) {
      if (data.get(color) != null) {
        update(connection, "DELETE FROM OrgThemeVariable WHERE OrgId = ? AND Name = ?", getTargetOrgId(), color);
        update(connection, "INSERT INTO OrgThemeVariable (OrgId, Name, VariableValue) VALUES (?, ?, ?)",
            getTargetOrgId(), color, data.get(color));
      }
    }
    connection.commit(); // committed, so that the text provider reads the colours now in force
    responseData.putAll(loadCustomColors(context, connection));
  }

  /** Deletes the organisation's custom colours, so that the defaults hold; the answer shows them. */
  protected void deleteCustomColors(RequestContext context, Connection connection) throws SQLException {
    for (String color : CUSTOM_COLORS) {
      update(connection, "DELETE FROM OrgThemeVariable WHERE OrgId = ? AND Name = ?", getTargetOrgId(), color);
    }
    connection.commit();
    responseData.putAll(loadCustomColors(context, connection));
  }

  private static void update(Connection connection, String sql, Object... values) throws SQLException {
    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
      BusinessObject.bind(stmt, Arrays.asList(values));
      stmt.executeUpdate();
    }
  }

  /** The rows of the query, each the map of its columns by their labels. */
  private static List<Map<String, Object>> rows(Connection connection, String sql, Object... values)
      throws ServiceException {
    List<Map<String, Object>> rows = new ArrayList<>();
    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
      BusinessObject.bind(stmt, Arrays.asList(values));
      try (ResultSet rs = stmt.executeQuery()) {
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
          Map<String, Object> row = new LinkedHashMap<>();
          for (int i = 1; i <= meta.getColumnCount(); i++) {
            row.put(meta.getColumnLabel(i), rs.getObject(i));
          }
          rows.add(row);
        }
      }
    } catch (SQLException e) {
      throw new ServiceException("Cannot read the settings: " + e.getMessage(), 500);
    }
    return rows;
  }
}
