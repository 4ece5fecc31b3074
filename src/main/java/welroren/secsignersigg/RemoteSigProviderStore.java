package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import welroren.secpki.bo.RemoteSigProv;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

/**
 * Reads the remote signature providers of organisations (table RemoteSigProv), and tells which
 * signatures a provider offers by the action types of remote signatures (8 advanced, 9 qualified,
 * 17 seal, 18 simple).
 */
public class RemoteSigProviderStore extends SignatureStoreBase {

  public RemoteSigProviderStore(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The provider of the organisation (enabled, if asked), null for none. */
  public RemoteSigProv getById(Long id, boolean enabledOnly, Long orgId, Connection connection) throws SQLException {
    RemoteSigProv pattern = pattern(enabledOnly, orgId);
    pattern.setId(id);
    return first(pattern, connection);
  }

  /** The providers of the organisation (the enabled ones, if asked) in the order they were added. */
  public List<RemoteSigProv> getAll(boolean enabledOnly, Long orgId, Connection connection) throws SQLException {
    RemoteSigProv pattern = pattern(enabledOnly, orgId);
    pattern.setOrderBy(pattern.idColumn());
    return list(pattern, connection);
  }

  private static RemoteSigProv pattern(boolean enabledOnly, Long orgId) {
    RemoteSigProv pattern = new RemoteSigProv();
    pattern.setOrgId(orgId);
    pattern.setEnabled(enabledOnly ? Boolean.TRUE : null);
    return pattern;
  }

  /** True when the provider offers the signature of the action type. */
  public static boolean supportsType(RemoteSigProv provider, int signatureType) {
    switch (signatureType) {
      case 8:
        return provider.supportsAdvanced();
      case 9:
        return provider.supportsQualified();
      case 17:
        return provider.supportsSeal();
      case 18:
        return provider.supportsSimple();
      default:
        return false;
    }
  }

  /** The providers that offer the signature of the action type. */
  public static List<RemoteSigProv> filterByType(List<RemoteSigProv> providers, int providerTypes) {
    return providers.stream().filter(p -> supportsType(p, providerTypes)).collect(Collectors.toList());
  }
}
