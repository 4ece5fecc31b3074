package welroren.secsignersigg;

import welroren.secsignerext.RequestContext;
import welroren.secsignerext.TempFileUploadHandler;

/**
 * The services the signing services find by kind.
 */
public final class ServiceRegistry {

  private ServiceRegistry() {
  }

  /**
   * The maker of temporary files in the directory of transferred files
   * (secsignidportal.transferredfiles.contentdir); null when none is set.
   */
  public static TempFileUploadHandler getTempFileProvider() {
    RequestContext context = RequestContext.getInstance();
    return context.getSettings().getTransferredFilesContentDir() == null ? null : new TempFileUploadHandler(context);
  }
}
