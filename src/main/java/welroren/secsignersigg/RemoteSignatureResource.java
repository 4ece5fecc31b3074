package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.forms.bo.Form;
import welroren.forms.bo.FormInstance;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secsignerext.DatabaseException;
import welroren.secsignerext.HttpConnection;
import welroren.secsignerext.HttpResponse;
import welroren.secsignerext.PdfDocument;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RequestParams;
import welroren.secsignerext.RequestPath;
import welroren.secsignerext.ServiceFactory;
import welroren.workflow.bo.WorkflDocument;

/**
 * The signing services over REST (rest/v1/RemoteSignature, rest/signatureportal/v1/RemoteSignature
 * and the processes' page rest/signatureportal/v1/ui/SignatureProcess), each call one service of
 * {@link RemoteSignatureService} on a workflow document or a signature process:
 * <ul>
 * <li>GET Document/{id}[?pageno=&amp;scale=&amp;jpeg=&amp;autosignature=&amp;contentinfo=]: the
 * document information, with the page rendered;</li>
 * <li>GET Verification/{id}: the signature check with the revisions of a PDF document;</li>
 * <li>POST Verify (files "document" and, detached, "signature"): the signature check;</li>
 * <li>POST Form/{id} (JSON body with the document settings' "steps"): the PDF document's form fields
 * stored as a form, with an empty instance that the document refers to; GET Form/{id}: the values of
 * the document's form instance;</li>
 * <li>POST Annotation (the annotation settings, "annotationtype", "initialstype", "portfolioid"):
 * the signature annotation settings merged with the organisation's and the signer's;</li>
 * <li>GET SignatureProcess/{id}: the state of the signature process;</li>
 * <li>GET Providers: the remote signature providers the user may use (none without the licence);</li>
 * <li>POST SignatureProcess ("documentid": workflow document ids, comma-separated; "providerid";
 * "actiontype", by default 9, a qualified signature): a remote signature of the documents started
 * at the provider with the user's account there.</li>
 * </ul>
 */
public class RemoteSignatureResource extends RemoteSignatureService {

  public RemoteSignatureResource(HttpConnection connection, RequestParams params, RequestPath url, Long orgId,
      ServiceFactory requestConfig) {
    super(connection, params, url, orgId, requestConfig);
  }

  @Override
  protected void processGet(RequestContext context, Connection connection) throws SQLException, HttpException, ServiceException {
    switch (getPathSegment(0)) {
      case "SignatureProcess":
        try {
          result = checkSignatureProcess(getPathSegment(1), context, connection);
        } catch (SignatureException | DocumentException | java.text.ParseException e) {
          throw wrapException("Cannot check the signature process", e);
        }
        break;
      case "Document":
        String page = getParam("pageno");
        String scale = getParam("scale");
        result = getDocumentInfo(getDocument(connection), null, page == null ? null : parseIntParam(page),
            scale == null ? null : Float.valueOf(scale), getBoolean("jpeg", getParameters()),
            getBoolean("autosignature", getParameters()), getBoolean("contentinfo", getParameters()), context, connection);
        break;
      case "Verification":
        result = getDocumentVerificationInfo(getDocument(connection), false, null, false, context, connection);
        break;
      case "Form":
        result = new HashMap<>();
        for (PdfFormField field : getDocumentFormFields(getDocument(connection), context, connection)) {
          result.put(field.getName(), field.getValue());
        }
        break;
      case "Providers":
        List<Map<String, Object>> providers = new ArrayList<>();
        for (RemoteSigProv provider : getAvailableRemoteProviders(context, connection)) {
          providers.add(Map.of("id", provider.getId(), "name", provider.getName(), "type", provider.getType()));
        }
        result.put("providers", providers);
        break;
      default:
        throw badRequest();
    }
  }

  @Override
  protected void processPost(RequestContext context, Connection connection) throws SQLException, HttpException, ServiceException {
    switch (getPathSegment(0)) {
      case "Verify":
        HttpResponse document = getRequest().getUploadedFile("document");
        HttpResponse signature = getRequest().getUploadedFile("signature");
        result = verifyDocumentSignature(null, signature == null ? null : document, signature == null ? document : signature,
            null, false, null, false, connection);
        break;
      case "Form":
        WorkflDocument workflDocument = getDocument(connection);
        try {
          Form form = buildForm(new PdfDocument(workflDocument.getDocumentBytes()), context, connection);
          result = new HashMap<>();
          if (form != null) {
            FormInstance instance = createFormInstance(form, context, connection);
            WorkflDocument change = new WorkflDocument();
            change.setFormInstanceId(instance.getId());
            WorkflDocument row = new WorkflDocument();
            row.setId(workflDocument.getId());
            change.update(row, connection);
            result.put("formid", form.getId());
            result.put("forminstanceid", instance.getId());
          }
        } catch (java.text.ParseException | DatabaseException e) {
          throw wrapException("Cannot build the form", e);
        }
        break;
      case "Annotation":
        Map<String, Object> options = getSigOptions();
        String type = (String) options.getOrDefault("annotationtype", "2");
        String initialsType = (String) options.getOrDefault("initialstype", "24");
        String portfolioId = (String) options.get("portfolioid");
        PDFAnnotationDataItem item = mergeAnnotationSettings(buildAnnotationItem(options),
            getSigAnnotation(parseIntParam(type), context, connection),
            getSigAnnotation(parseIntParam(initialsType), context, connection),
            getIdProfile(getSecSignIdentity(getSignerId(), context, connection), context, connection), false, options,
            portfolioId == null ? null : Long.valueOf(portfolioId), context, connection);
        result = new HashMap<>(item.getSettings());
        result.replaceAll((key, value) -> value instanceof int[] ? Arrays.toString((int[]) value) : value);
        break;
      case "SignatureProcess":
        String documentIds = getParam("documentid");
        if (documentIds == null) {
          throw badRequest();
        }
        List<DocumentItem> documents = new ArrayList<>();
        for (String id : HtmlTemplateUtils.split(documentIds, ',')) {
          WorkflDocument toSign = new WorkflowDocumentStore(getContext(), getDbOptions())
              .getDocument(Long.valueOf(id.trim()), true, connection);
          if (toSign == null) {
            throw notFound("WorkflDocument", id.trim());
          }
          DocumentItem documentItem = new DocumentItem();
          documentItem.setName(toSign.getFileName());
          documentItem.setContent(toSign.getDocumentBytes());
          documentItem.setActionType(parseIntParam(getSigOptions().getOrDefault("actiontype", "9").toString()));
          documents.add(documentItem);
        }
        String provider = getParam("providerid");
        Long providerId = provider == null ? null : Long.valueOf(parseIntParam(provider));
        try {
          result = startRemoteSignature(context, connection, providerId, providerId == null ? null
              : new AccountStore(context, getDbOptions()).find(getSignerId(), providerId, connection), false, getSigOptions(),
              documents, getIdProfile(getSecSignIdentity(getSignerId(), context, connection), context, connection));
        } catch (SignatureException | DocumentException | java.text.ParseException | java.io.IOException e) {
          throw wrapException("Cannot start the remote signature", e);
        }
        break;
      default:
        throw badRequest();
    }
  }

  /** The workflow document of the id after the service's name (404 when there is none). */
  private WorkflDocument getDocument(Connection connection) throws HttpException, SQLException, ServiceException {
    WorkflDocument document = new WorkflowDocumentStore(getContext(), getDbOptions())
        .getDocument(getPathSegmentAsLong(1), true, connection);
    if (document == null) {
      throw notFound("WorkflDocument", getPathSegment(1));
    }
    return document;
  }
}
