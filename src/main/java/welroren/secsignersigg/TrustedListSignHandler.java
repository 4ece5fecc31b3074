/*
 * Signs an uploaded file with an uploaded PKCS#12 soft key and later serves the signed document or
 * its signature for download. startSigningFromUpload checks the permission and the uploads, then
 * runs createSigningProcess, finishSigningProcess and getSigningProcessStatus in that order, each
 * only when the previous map has no "error" key. Each stage returns a new map that replaces the
 * shared results field, so only the last stage's keys remain. The signing process is registered in
 * a process store under an id that later requests use to find it again, and renderPage picks its
 * template from what results holds.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.SigAnnotation;
import welroren.mobile.bo.SecSignID;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;
import welroren.secsignerext.HttpConnection;
import welroren.secsignerext.HttpResponse;
import welroren.secsignerext.Log;
import welroren.secsignerext.Messages;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RequestParams;
import welroren.secsignerext.RequestPath;
import welroren.secsignerext.ServiceFactory;
import welroren.user.bo.IdProfile;

/**
 * Signs a trusted list uploaded by the user.
 */
public class TrustedListSignHandler extends RemoteSignatureService
{
  public TrustedListSignHandler(HttpConnection connection, RequestParams params, RequestPath url, Long orgId,
      ServiceFactory requestConfig)
  {
    super(connection, params, url, orgId, requestConfig);
  }

  @Override
  protected Set<Integer> getAllowedIds()
  {
    return allowedIds;
  }

  @Override
  protected void prepareDownload(RequestContext secService, Connection conn) throws ServiceException
  {
    // The same permission guards both the download and the upload paths, so a denied user gets a
    // 403 before any process is looked up.
    if (! ownSessionContext.hasPermission("welroren.secsignid.rest.v1.Signature.createSigSelectCertProfile", secService, conn))
      throw new ServiceException("User '" + ownSessionContext.getUserName() + "' is not allowed to sign a trusted list.", 403);
    RequestParams rp = getRequestParams();
    // A download starts when download-sig is present as a flag or download has a value; which
    // bytes are sent then depends only on whether download-sig has a string value.
    if (hasParam("download-sig") || rp.getStringParameter("download") != null)
    {
      try
      {
        // The process id comes from the first path position, and only document 0 of that process
        // is served here.
        SignatureProcess sp = getSignatureProcess(ownSessionContext, getProcessIdAt(0));
        DocumentItem di = sp.getDocument(0);
        HttpResponse httpResponse;
        if (rp.getStringParameter("download-sig") != null)
          httpResponse = new HttpResponse(di.getSignature(), di.getSignatureFileName());
        else
          httpResponse = new HttpResponse(di.getContent(), di.getFileName());
        // The response goes into the shared results map under "download" rather than being
        // returned.
        results.put("download", httpResponse);
      }
      catch (Exception e)
      {
        // Failures are logged and recorded as an error, so the request still completes instead of
        // propagating the exception.
        Log.error(e);
        addError("Error: " + e.getMessage());
      }
    }
  }

  @Override
  protected void startSigningFromUpload(RequestContext secService, Connection conn) throws ServiceException
  {
    if (! ownSessionContext.hasPermission("welroren.secsignid.rest.v1.Signature.createSigSelectCertProfile", secService, conn))
      throw new ServiceException("User '" + ownSessionContext.getUserName() + "' is not allowed to sign a trusted list.", 403);
    RequestParams params = getRequestParams();
    // sig_file is the content to be signed; a missing or zero-byte upload is rejected with 400
    // before the soft key is examined.
    HttpResponse httpResponse = params.getUploadedFile("sig_file");
    if (httpResponse == null || httpResponse.getSize() < 1)
      throw new ServiceException(Messages.get(56900001), 400);
    
    HttpResponse softKeyPKCS12 = params.getUploadedFile("softkeypkcs12");
    if (null == softKeyPKCS12)
      throw new ServiceException("No software key in PKCS#12 format uploaed.", 400);
    // The uploaded soft key bytes are passed on unchanged.
    byte [] softKeyEncryptedPKCS8 = softKeyPKCS12.getContent();
    String pwdSoftKeyDecryptionPIN = params.getStringParameter("pwd");
    // An empty PIN is treated the same as a missing one.
    if (pwdSoftKeyDecryptionPIN == null || pwdSoftKeyDecryptionPIN.isEmpty())
      throw new ServiceException("No password/PIN for the uploaded softkey specified.", 400);
    
    try
    {
      // Signing happens within this one request: the process is created, signed, and then
      // summarised, and the chain stops at the first map that carries an "error" entry.
      results = createSigningProcess(CollectionUtils.newArrayList(httpResponse), softKeyEncryptedPKCS8, pwdSoftKeyDecryptionPIN, secService, conn);
      if (results.get("error") == null)
      {
        String processId = (String) results.get("sigprocessid");
        results = finishSigningProcess(processId, secService, conn);
        if (results.get("error") == null)
          results = getSigningProcessStatus(processId, secService, conn);
      }
    }
    catch (Exception e)
    {
      Log.error(e);
      // Exceptions from any stage are written into whatever map results currently holds.
      results.put("error", e.getMessage());
    }
  }
  
  @Override
  protected void denyUnsupported(RequestContext secService, Connection conn) throws ServiceException
  {
    // always deny
    throw buildUnsupportedError();
  }

  /**
   * Wraps each upload in a DocumentItem with its bytes and file name, then registers a
   * SignatureProcess holding the documents, the user id, the soft key and its password; nothing is
   * signed yet. On success the map holds the new id and state NONE, otherwise only an error.
   */
  private final Map<String, Object> createSigningProcess(List<HttpResponse> files,
                                                         byte [] softKeyEncryptedPKCS8,
                                                         String pwdSoftKeyDecryptionPIN,
                                                         RequestContext secService,
                                                         Connection conn)
  throws ServiceException
  {
    if (CollectionUtils.isNullOrEmpty(files))
      throw new ServiceException(Messages.get(56900001), 400);

    Log.info("Create signature creation process for: " + files);
    List<DocumentItem> documents = new ArrayList<>(files.size());
    for(HttpResponse file : files)
    {
      DocumentItem sigDocumentItem = new DocumentItem();
      byte [] bytes = file.getContent();
      sigDocumentItem.setContent(bytes);
      sigDocumentItem.setName(file.getFileName());
      documents.add(sigDocumentItem);
    }

    // create a signature process
    SignatureProcess signatureProcess = new SignatureProcess(getContext());
    // The user id is set only when a session context exists; without one the process has no owner
    // id.
    if (null != ownSessionContext)
      signatureProcess.setUserId(ownSessionContext.getUserProfile().getUserIdId());
    signatureProcess.setDocuments(documents);
    signatureProcess.setEncryptedSoftkey(softKeyEncryptedPKCS8);
    signatureProcess.setPassword(pwdSoftKeyDecryptionPIN);

    Map<String, Object> resultMap = new HashMap<>();
    String signatureProcessId = null;
    try
    {
      // Registration is scoped by the organisation id and yields the id that later calls use to
      // find this process.
      signatureProcessId = getProcessStore().register(signatureProcess, getOrgId());
      resultMap.put("sigprocessid", signatureProcessId);
      resultMap.put("signaturestate", "NONE");
    }
    catch (NullPointerException e)
    {
      Log.error(e);
      // signatureProcessId is still null in this message whenever register itself threw.
      resultMap.put("error", "A NullPointerException occured: secService=" + secService + ", signatureProcessId=" + signatureProcessId);
    }
    catch (Exception e)
    {
      Log.error(e);
      resultMap.put("error", e.getMessage());
    }

    return resultMap;
  }

  /**
   * Loads the registered process, builds one signature request per document with the shared
   * annotation settings, signs with either the soft key or the identity's user id, and stores the
   * returned signatures on the process. Signing failures come back as an "error" entry; a missing
   * process throws 404.
   */
  private final Map<String, Object> finishSigningProcess(String signatureProcessId, RequestContext secService, Connection conn) throws ServiceException, SQLException, HttpException
  {
    Log.info("Finish signature creation process for signature process id " + signatureProcessId);
    // load signature process from session
    SignatureProcess signatureProcess = getSignatureProcess(ownSessionContext, signatureProcessId);
    if (signatureProcess == null)
      throw new ServiceException("Did not find a signature process for id '" + signatureProcessId + "'.", 404);

    // create signer and collect some info for the signing
    SecPkiSigner signer = new SecPkiSigner(secService, getSecPkiContext());
    SecSignID secSignIdentity = getSecSignIdentity(ownSessionContext.getSecSignUser(), secService, conn);

    // initialize result map
    Map<String, Object> resultMap = new HashMap<>();
    // we have to return the signatureProcessId for later reference
    resultMap.put("sigprocessid", signatureProcessId);
    // indicate no last workflow step
    resultMap.put("lastworkflowstep", Boolean.FALSE);
    // The key is present with a null value, which HashMap permits.
    resultMap.put("workflowcreator", null);
    
    byte [] softKeyEncryptedPKCS8 = signatureProcess.getEncryptedSoftkey();
    String softKeyPwd = signatureProcess.getSoftkeyPassword();
    // A soft key without a password is rejected before any annotation or document work is done.
    if (null != softKeyEncryptedPKCS8 && null == softKeyPwd)
      throw new ServiceException("If a soft key has been uploaded to sign this request with then a decryption password for the softkey must be given in the request too.", 400);
    
    // get the id profile of the signer
    IdProfile idProfile = getIdProfile(secSignIdentity, secService, conn);


    // build list for doc sig
    // included pdf annotation images
    PDFAnnotationDataItem visAnnotationDataItem =
            buildAnnotationItem(this.getSigOptions());
    SigAnnotation sigStatusSigAnnotationKnown = getSigAnnotation(2, secService, conn);
    SigAnnotation sigStatusSigAnnotationUnknown = getSigAnnotation(6, secService, conn);
    
    // One merged annotation array is built once and shared by every document in the process.
    PDFAnnotationDataItem pdfAnnotations[] =
    {
      mergeAnnotationSettings
      ( visAnnotationDataItem
      , sigStatusSigAnnotationKnown
      , sigStatusSigAnnotationUnknown
      , idProfile
      , false
      , this.getSigOptions()
      , null // overrideSigAnnoSettings
      , secService
      , conn
      )
    };


    List<DocumentSig> docSigList = new LinkedList<>();
    for (DocumentItem documentItem : signatureProcess.getDocuments())
    {
      byte [] content = getDocumentBytes(documentItem, secService, conn);
      
      // signature model: 3 for PDF, 4 for XML, 0 otherwise
      int sigmodel = 0;
      // PDF is tested first, so content matching both tests gets model 3; only PDFs get the
      // annotations attached to their item.
      if (HtmlTemplateUtils.isPdf(content))
      {
        sigmodel = 3;
        documentItem.setAnnotations(pdfAnnotations);
      }
      else
      if (HtmlTemplateUtils.isXml(content, null))
  	    sigmodel = 4;

      // The time falls back from the item's own time to its default time to the current clock;
      // only the clock value is written back, so later reads of the item see the same timestamp.
      Long time = documentItem.getTime();
      if (time == null)
        time = documentItem.getDefaultTime();
      if (time == null)
      {
        time = Long.valueOf(System.currentTimeMillis());
        documentItem.setTime(time);
      }

      DocumentSig documentSig = createDocumentSig( content,
                                                   documentItem.getFileName(),
                                                   sigmodel,
                                                   documentItem.getItemId(),
                                                   pdfAnnotations,
                                                   documentItem.getFormFields(),
                                                   documentItem.getFormFieldsReadOnly().booleanValue(),
                                                   secService);

      docSigList.add(documentSig);
    }

    // start signature creation

    try
    {
      ReqSign reqSign = new ReqSign();
      // The signer waits for card and PIN for up to 10 seconds.
      reqSign.setWaitForCardAndPin(true);
      reqSign.setWaitForCardAndPinTimeoutSeconds(10);
      
      // Exactly one credential is set: with a soft key the identity's user id is not passed to the
      // signer.
      if (null != softKeyEncryptedPKCS8)
      {
        reqSign.setEncryptedSoftkey(softKeyEncryptedPKCS8);
        reqSign.setSoftkeyPassword(softKeyPwd);
      }
      else
        reqSign.setUserId(secSignIdentity.getUserIdId().intValue());
      // The array keeps the order of the process documents.
      reqSign.setDocumentSig(docSigList.toArray(new DocumentSig [0]));
      
      // evaluate result and store the signatures
      SignatureResult signatureResult = signer.sign(reqSign, getContext(), conn);

      Log.info("Signature creation result: SecPKIStatus=" + signatureResult.getStatusCode());
      // A nonzero status leaves the signatures unstored and the map without a signaturestate key.
      if (signatureResult.getStatusCode() != 0)
      {
        resultMap.put("error", signatureResult.getStatusMsg());
        return resultMap;
      }
      
      addSignatures(signatureProcess, signatureResult.getSignedDocumentSigs(), conn);
    }
    catch (Exception e)
    {
      // Any exception during signing or storing becomes an error entry, so callers see failure
      // only through the map.
      Log.error(e, "Could not finish signature process: " + e.getMessage());
      resultMap.put("error", "Could not finish signature process: " + e.getMessage());
      return resultMap;
    }

    // SIGNED is set only after addSignatures has returned.
    resultMap.put("signaturestate", "SIGNED");

    return resultMap;
  }

  /**
   * Summarises one document of the process, chosen by getDownloadIndex; unlike
   * finishSigningProcess, a missing process yields an error map instead of an exception.
   */
  protected Map<String, Object> getSigningProcessStatus(String signatureProcessId, RequestContext secService, Connection conn) throws ServiceException
  {
    SignatureProcess signatureProcess = getSignatureProcess(ownSessionContext, signatureProcessId);
    Map<String, Object> resultMap = new HashMap<>();
    if (signatureProcess == null)
    {
      resultMap.put("error", "Did not find a signature process for id '" + signatureProcessId + "'.");
      return resultMap;
    }
    // get file to download
    DocumentItem documentItem = signatureProcess.getDocument(this.getDownloadIndex().intValue());
    byte [] content = getDocumentBytes(documentItem, secService, conn);

    resultMap.put("docfilename", documentItem.getFileName());
    resultMap.put("docfilesize", Integer.valueOf(content.length));
    resultMap.put("sigfilename", documentItem.getSignatureFileName());
    // A document without signature bytes reports size 0.
    resultMap.put("sigfilesize", Integer.valueOf(documentItem.getSignature() != null ? documentItem.getSignature().length : 0));
    resultMap.put("signatureonpage", Integer.valueOf(0));
    resultMap.put("sigprocessid", signatureProcessId);
    resultMap.put("numberofdocs", signatureProcess.getDocumentCount());
    resultMap.put("sigworkflowid", null);

    // The state reflects only the selected document, not the other documents in the process.
    if (documentItem.getSignature() != null)
      resultMap.put("signaturestate", "SIGNED");
    else
      resultMap.put("signaturestate", "NONE");

    return resultMap;
  }

  /**
   * Reads the first value of download-sig, else download-report, else download, and parses it with
   * Integer.decode, so "2" gives 2, "0x1" gives 1 and "#10" gives 16. A missing or unparsable
   * value, such as "abc", falls back to index 0.
   */
  protected Integer getDownloadIndex()
  {
    String param;
    Integer downloadIndex = null;

    if (this.hasParam("download-sig"))
      param = this.firstParamValue("download-sig");
    else if (this.hasParam("download-report"))
      param = this.firstParamValue("download-report");
    else
      param = this.firstParamValue("download");

    if (param != null)
    {
      try
      {
        downloadIndex = Integer.decode(param);
      }
      catch (Exception e)
      {
        // nothing to do
      }
    }
    if (downloadIndex == null)
      downloadIndex = Integer.valueOf(0);

    return downloadIndex;
  }


  @Override
  public StringBuilder renderPage()
  {
    Map<String, Object> map = createTemplateMap(results);

    StringBuilder tpl;
    // The download page is shown only for a process id with no error; any error, or a request that
    // never created a process, shows the upload form.
    if (results.get("sigprocessid") != null && results.get("error") == null)
    {
      tpl = this.loadTemplate("pattern/pattern_trustedlist_signed_download.html");
      // With process id p the links are base/p, base/p?download-sig and base/p?download, matching
      // the flags that prepareDownload checks.
      map.put("%itemresturl%", this.getItemUrlBase() + "/" + results.get("sigprocessid"));
      map.put("%sigdownloadurl%", this.getItemUrlBase() + "/" + results.get("sigprocessid") + "?download-sig");
      map.put("%docdownloadurl%", this.getItemUrlBase() + "/" + results.get("sigprocessid") + "?download");
    }
    else
    {
      tpl = this.loadTemplate("pattern/pattern_trustedlist_sign.html");
    }
    
    // The placeholders are replaced inside tpl itself, which is then returned.
    HtmlTemplateUtils.replaceTemplate(tpl, map);

    return tpl;
  }    

}
