package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.bo.SigImg;
import welroren.forms.bo.Field;
import welroren.forms.bo.Form;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.formfield.PDFFormFieldDataItem;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secsignerext.BooleanUtil;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.DateUtil;
import welroren.secsignerext.ExternalSessionContext;
import welroren.secsignerext.HttpConnection;
import welroren.secsignerext.HttpResponse;
import welroren.secsignerext.Log;
import welroren.secsignerext.Messages;
import welroren.secsignerext.PdfDocument;
import welroren.secsignerext.PdfException;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RequestParams;
import welroren.secsignerext.RequestPath;
import welroren.secsignerext.ServiceFactory;
import welroren.secsignerext.TempFileUploadHandler;
import welroren.secsignerext.XmlParser;
import welroren.secsignerext.XmlSignature;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WflProcurePttrn;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * Subclasses inherit sessionContext, configuration lookups, database options and the error helpers
 * from BaseRestHandler. The progress fields used while hashing (cancelCount, totalCount,
 * currentDocumentName, canceled) are not declared in this class; cancelCount and totalCount are
 * reset at the start of each hashing loop. Both the start and the finish phase write history rows
 * through logRemoteSignatureUse, with phase 1 and phase 2 respectively, so a complete process
 * leaves two history batches.
 */
public abstract class RemoteSignatureService extends BaseRestHandler {

    /**
     * Only forwards its arguments to BaseRestHandler; this class declares no fields of its own, so
     * all state lives in the superclass or in the signature process objects.
     */
    protected RemoteSignatureService(HttpConnection connection, RequestParams params, RequestPath url, Long orgId,
            ServiceFactory requestConfig) {
        super(connection, params, url, orgId, requestConfig);
    }

    /**
     * Returns the signature process with the given id and checks if the client session/user belongs to it.
     *
     * @return the signature process object for the given id
     * @throws ServiceException if no signature process is found or it belongs to another user
     */
    public static SignatureProcess getSignatureProcess(ServiceFactory rc, String id)
            throws ServiceException {
        // Delegates with required set to true, so a missing process raises a 400 ServiceException
        // instead of returning null to the caller.
        return resolveSignatureProcess(rc, id, true);
    }

    /**
     * Looks in two places: first the shared process store, keyed by id and session id, then the
     * process remembered in the session. The session process is only accepted when its id equals
     * the requested one or when id is null, in which case whatever process the session holds is
     * returned. After a process is found, its user binding is checked for all sessions except
     * ExternalSessionContext.
     */
    public static SignatureProcess resolveSignatureProcess(ServiceFactory rc, String id, boolean required)
            throws ServiceException {
        // first look up the signature process in the process store
        SignatureProcess sp = getProcessStore().find(id, rc.getSessionId());
        // Fallback for processes that are not in the store: newSignatureProcess stores every new
        // process as the session's current one, so it can still be found here.
        if (sp == null) {
            sp = rc.getCurrentSignatureProcess();
            // A non-null id that names a different process than the session's is treated as an
            // access violation, not as a miss, so the caller gets an exception rather than null
            // even when required is false.
            if (id != null && sp != null && !id.equals(sp.getId())) {
                throw new ServiceException(
                        "User " + rc.getUserId() + " tries to access signature process with id '" + id
                                + "' which is not the same signature process in user session.");
            }
        }
        // Reached only when neither the store nor the session has a process; required decides
        // between a 400 error and a null result that callers must handle.
        if (sp == null) {
            if (required)
                throw new ServiceException("Did not find a signature process for id '" + id + "'.", 400);
            else
                return null;
        }
        // check access
        if(!(rc instanceof ExternalSessionContext)) {
            if (sp.getBoundUserId() == null) {
                Log.warn("User " + rc.getUserId() + " tries to access signature process with id '" + id
                        + "' which is not bound to a user.");
            } else {
                Long userId = rc.getUserId();
                if (userId == null || !sp.getBoundUserId().equals(userId)) {
                    Log.warn("User " + rc.getUserId() + " tries to access signature process with id '" + id
                            + "' which is bound to user '" + sp.getBoundUserId() + "'.");
                    throw new ServiceException(
                            "User " + rc.getUserId() + " is not allowed to access signature process with id '" + id + "'.", 403);
                }
            }
        }
        return sp;
    }

    /**
     * Wraps one document for a signing call. The pdfFormFieldsDataStr argument becomes the
     * container description and also appears in the log line, docType becomes the signature format
     * type, and the document id links the container back to its DocumentItem in addSignatures.
     */
    protected static DocumentSig createDocumentSig(byte[] doc, String pdfFormFieldsDataStr, int docType,
            Long docId, PDFAnnotationDataItem[] annotations, PdfFormField[] pdfFormFields,
            boolean pdfFormFieldsReadOnly, RequestContext appContext) {
        Log.info("Creating DocumentSig container for '" + pdfFormFieldsDataStr + "' with " + doc.length + "bytes.");
        DocumentSig docSig = new DocumentSig();
        docSig.setDocument(doc);
        docSig.setDescription(pdfFormFieldsDataStr);
        docSig.setSignatureFormatType(docType);
        docSig.setDocumentID(docId);
        // Annotations, form fields and the read-only flag only apply to format type 3; for every
        // other type they are ignored and the container carries just the bytes, description and
        // id.
        if (docType == 3) {
            docSig.setPDFAnnotations(annotations);
            // The cast through Object lets the PdfFormField array be stored as a
            // PDFFormFieldDataItem array; it succeeds at runtime only when the array's actual
            // element type is assignable to PDFFormFieldDataItem.
            docSig.setPdfFormFields((PDFFormFieldDataItem[]) (Object) pdfFormFields);
            docSig.setPdfFormFieldsReadOnly(pdfFormFieldsReadOnly);
        }
        // Every container is marked to use the legacy ETSI TS 101 903 format, independent of
        // docType.
        docSig.setUseLegacyEtsiTs101903Format(true);
        return docSig;
    }

    /**
     * Copies signatures returned in the containers back into the matching DocumentItem, found by
     * document id, and verifies each one in turn. Processing stops at the first container whose id
     * has no item; items handled before it keep the signature already set.
     */
    protected void addSignatures(SignatureProcess signatureProcess, DocumentSig[] docSigs, Connection conn)
            throws ServiceException, HttpException, SQLException {
        Log.debug("Verify signatures from signature process " + signatureProcess + " for " + docSigs.length + " document sig container.");
        // copy the signed documents back to the signature process documents
        for (DocumentSig docSig : docSigs) {
            DocumentItem item = signatureProcess.getDocumentItem(docSig.getDocumentID());
            if(item == null)
                throw createException("Could not add signature to signature process document with ID '" + docSig.getDocumentID() + "'.");
            String filename = item.getFileName();
            String sigFilename = docSig.getSignatureFileName();
            // A container without its own signature file name gets one derived from the item's
            // file name through buildSignedFileName, so the name depends on the container's format
            // type.
            if (sigFilename == null) {
                sigFilename = buildSignedFileName(filename, docSig.getSignatureFormatType());
            }
            item.setSignatureFileName(sigFilename);
            item.setSignature(docSig.getSignature());
            HttpResponse docPart = null;
            // When the signature bytes are themselves a PDF, the signed document is self-contained
            // and no separate original part is passed; otherwise the original content is sent
            // along so the checker can verify a detached signature against it.
            if (!HtmlTemplateUtils.isPdf(docSig.getSignature()))
                docPart = new HttpResponse(docSig.getDocument(), filename);
            HttpResponse sigPart = new HttpResponse(docSig.getSignature(), sigFilename);
            // The item is passed so the checker can relate its result to the process document;
            // explanation text and the augmented-signature view are switched off for this internal
            // check.
            verifyDocumentSignature(item, docPart, sigPart, docSig.getOcspResponses(), false, null, false, conn);
        }
    }

    /**
     * Uses the suffix 'signed'; the extension is then chosen by docType inside buildFileName.
     */
    protected static String buildSignedFileName(String filename, int docType) {
        return buildFileName(filename, "signed", docType);
    }
    /**
     * Always uses format 3, so a filled form always gets a '.pdf' name with the 'filled' suffix.
     */
    protected static String buildFilledFileName(String filename) {
        return buildFileName(filename, "filled", 3);
    }
    /**
     * Derives a name that records how many times the suffix has been applied. Starting from the
     * name without extension, an existing '-<descr>-<n>x' ending is replaced by one counting n+1;
     * otherwise each trailing '-<descr>' is stripped and counted. Example with descr 'signed':
     * base 'doc' gives 'doc-signed', base 'doc-signed' gives count 2 and 'doc-signed-2x', base
     * 'doc-signed-2x' gives 'doc-signed-3x'.
     */
    private static String buildFileName(String filename, String descr, int docType) {
        // Null or empty names give null, which addSignatures then stores as the signature file
        // name without further checks.
        if(HtmlTemplateUtils.isEmpty(filename))
            return null;

        String baseName = BinaryUtils.removeExtension(filename);
        int count = 1;
        String desc = "-"+ descr;
        // descr is placed into the regular expression without escaping; the callers in this class
        // only pass 'signed' and 'filled', which contain no regex metacharacters.
        Pattern sigCountPattern = Pattern.compile(".*(" + desc + "-(\\d+)x)$");
        Matcher m = sigCountPattern.matcher(baseName);
        if(m.matches()) {
            // A digit run too long for an int makes parseInt throw; the catch only logs, so count
            // stays 1, the base name keeps its old ending and the plain suffix is appended again
            // without a counter.
            try {
                String countStr = m.group(2);
                count += Integer.parseInt(countStr);
                String appendix = m.group(1);
                baseName = baseName.substring( 0, baseName.length()-appendix.length() );
            } catch (Exception e) {
                Log.error(e);
            }
        }
        else {
            while(baseName.endsWith(desc)) {
                baseName = baseName.substring( 0, baseName.length()-desc.length() );
                count++;
            }
        }
        // The counter is only written when the suffix was already present, so a first signing
        // produces a name without '-1x'.
        if(count > 1)
            desc = desc + "-" + count + "x";
        // Types 3 and 4 replace the extension with '.pdf' or '.xml'. Any other type keeps the full
        // original file name, ignores the computed suffix and counter, and just appends '.pkcs7',
        // e.g. 'a.txt' becomes 'a.txt.pkcs7'.
        switch(docType) {
            case 3:
                 return baseName + desc + ".pdf";
            case 4:
                return baseName + desc + ".xml";
            default:
                return filename + ".pkcs7";
        }
    }

    /**
     * Builds an enveloped XML signature element for the parsed document and attaches it to a
     * configurable node. startRemoteSignature calls it to get the hash sent to the provider, and
     * verifySignedDocument calls it again with the stored signature id, namespace mapping and
     * signing time; only identical inputs and configuration produce the same hash, so the
     * comparison there depends on nothing changing in between. The reference id is created from
     * signTime, which is one reason the signing time is stored on each item.
     */
    protected XmlSignature createXadesSignature(XmlDocument document, String sigId, Map<String, Queue<String>> objNsPrefixesToURIsMapping,
            Digester digester, Date signTime
    ) throws ParseException {
        String xmlDSIGNamespacePrefix = getConfigValue("xml-dsig-ns-prefix");
        String fixSigId = sigId;
        // An empty sigId falls back to the configured 'xml-signature-id'. At start no id is
        // passed, and the resulting id is read back from the XmlSignature and stored on the item
        // for the rebuild.
        if(HtmlTemplateUtils.isEmpty(sigId))
			fixSigId = getConfigValue("xml-signature-id");
        String refId = XmlSignature.createReferenceId("ref-id", signTime);
        XmlSignature xmlSignature = new XmlSignature(xmlDSIGNamespacePrefix, fixSigId, refId, digester,
                true, "rsa", signTime, objNsPrefixesToURIsMapping, true, true);

        XmlDocument targetNode = null;
        // When no node path is configured, or the path matches nothing, the signature element is
        // appended to the document node itself.
        String nodeXPath = getConfigValue("xml-signature-node");
        if(nodeXPath != null)
            targetNode = XmlNodeUtil.findNode(document, nodeXPath);
        if(targetNode == null)
            targetNode = document;
        targetNode.appendChild(xmlSignature.getSignatureElement());

        // A missing reference URI becomes the empty string, which in XML-DSig denotes the whole
        // document containing the signature.
        String refUri = getConfigValue("xml-reference-uri");
        if(refUri == null)
        	refUri = "";
        // Both settings are comma-separated lists paired by position: filter i uses transform
        // method i, parsed as an integer. Example: filters 'a,b' with methods '1,2' create two
        // transform filters; 'a,b' with '1' throws ParseException with error offset 1; a
        // non-numeric method throws NumberFormatException from the loop.
        String filterOrEmpty = getConfigValue("xml-xpath-transform-filter");
        String filterMethodsOrEmpty = getConfigValue("xml-xpath-transform-method");
        String [] filters = (filterOrEmpty == null) ? null : HtmlTemplateUtils.split(filterOrEmpty, ',');
        String [] filterMethods = (filterMethodsOrEmpty == null) ? null : HtmlTemplateUtils.split(filterMethodsOrEmpty, ',');
        int filterCount = filters == null ? 0 : filters.length;
        int filterMethodCount = filterMethods == null ? 0 : filterMethods.length;
        if(filterCount != filterMethodCount)
            throw new ParseException("Filter method array length is different than xpath filter expression array length", filterMethodCount);
        XPathTransformFilter[] fs = new XPathTransformFilter[filterCount];
        for(int i=0; i<fs.length; i++) {
            fs[i] = new XPathTransformFilter();
            fs[i].setTransformMethod(Integer.parseInt(filterMethods[i]));
            fs[i].setXPathExpression(filters[i]);
        }
        // The explicit reference with the enveloped-signature transform and the XPath filters is
        // only added when at least one filter is configured; with no filters no reference is added
        // in this method.
        if(fs.length > 0)
            xmlSignature.addReference(refUri, refId, "", digester, XmlTransforms.XmlTransformType.ENVELOPED_SIG, fs);
        return xmlSignature;
    }

    /**
     * True when the session holds at least one of the six download rights; checkSignatureProcess
     * uses it to return before any cached result or provider polling.
     */
    protected boolean hasDownloadRight() {
        return hasAnyRight("download-portfolio",
                "download-protocol",
                "download-report",
                "download",
                "download-sig",
                "download-doc-or-sig"
        );
    }

    /**
     * Turns the named text, combo and list fields of a PDF into a stored Form with one Field and
     * one FormComponent per PDF field, in reading order. Returns null without touching the
     * database when no such field exists. All inserts use the given connection, so the caller
     * controls commit and rollback of the whole form.
     */
    protected Form buildForm(PdfDocument document, RequestContext appContext, Connection connection
                             ) throws ParseException, PdfException, HttpException, SQLException {
        List<FormFieldItem> formFields = document.getFormFields();
        // Buttons, signature fields and all other field kinds are dropped, as are fields whose
        // name is null or empty, before sorting.
        formFields = formFields.stream().filter(ff ->
                ff instanceof TextFormField ||
                ff instanceof ComboFormField ||
                ff instanceof ListFormField
        ).filter(ff -> !HtmlTemplateUtils.isEmpty(ff.getName())).sorted((ff1, ff2) -> {
            // Orders by page, then top to bottom (larger y first, since PDF y grows upward), then
            // left to right. Example: on one page a field at y=700 sorts before one at y=500; two
            // fields at equal y are ordered by x. Fields lacking a rectangle compare equal to
            // their page neighbours and keep their relative order.
            if(ff1.getPage() < ff2.getPage())
                return -1;
            else if(ff2.getPage() < ff1.getPage())
                return 1;
            Rect pos1 = ff1.getRect();
            Rect pos2 = ff2.getRect();
            if(pos1 != null && pos2 != null) {
                if (pos1.y > pos2.y)
                    return -1;
                if (pos2.y > pos1.y)
                    return 1;
                return Float.compare(pos1.x, pos2.x);
            }
            return 0;
        }).collect(Collectors.toList());

        if(formFields.isEmpty())
            return null;

        // The 'steps' list from the document settings carries per-document 'forms' entries that
        // decide which components are required; createFormComponent evaluates them.
        List<Map<String, Object>> steps = MapUtils.getList(getDocumentSettings(), "steps");

        //create and store form in DB, referencing doc
        FormStore formStore = new FormStore(appContext, getDbOptions());
        FormComponentStore formComponentStore = new FormComponentStore(appContext, getDbOptions());
        FormFieldStore formFieldStore = new FormFieldStore(appContext, getDbOptions());
        Long orgId = getOrgId();
        Form form = new Form();
        form.setOrgId(orgId);
        form.setName(document.getDocumentName());
        form.setDeleted(Boolean.FALSE);
        // The form is inserted first so that form.getId() is set before any component references
        // it.
        formStore.insert(form, connection);
        Field field;
        // Sequence numbers start at 1 and follow the sorted order; createFormComponent matches
        // them against the 'sequence' values in the settings, so changing the sort changes which
        // fields are required.
        int sequence = 1;
        for(FormFieldItem ffi : formFields) {
            //Create field and store to DB
            field = new Field();
            field.setOrgId(orgId);
            field.setName(ffi.getName());
            field.setDeleted(Boolean.FALSE);
            // Text fields map to MULTILINE_TEXT or TEXT, and combo and list fields to CHOICE.
            if(ffi instanceof TextFormField) {
                if( ((TextFormField)ffi).isMultiline() )
                    field.setTypeId(Long.valueOf(FieldTypes.MULTILINE_TEXT.longValue()));
                else
                    field.setTypeId(Long.valueOf(FieldTypes.TEXT.longValue()));
            }
            else if(ffi instanceof ComboFormField || ffi instanceof ListFormField)
                field.setTypeId(Long.valueOf(FieldTypes.CHOICE.longValue()));    //combo + list
            else
                field.setTypeId(Long.valueOf(FieldTypes.TEXT.longValue()));
            // Inserting the field before building the component gives the component a field id to
            // reference.
            formFieldStore.insert(field, connection);

            //create formComponent and store into DB
            FormComponent component = createFormComponent(document, steps, form, field, ffi, sequence++);
            if(ffi instanceof ButtonFormField) {
                ButtonFormField bff = ((ButtonFormField)ffi);
                //If button form field and the default on state is defined, initialize the on state as default value
                //If the default on state is not defined, initialize with the field value
                if(bff.hasDefaultOnState()) {
                    component.setDefaultValue(((ButtonFormField)ffi).getDefaultOnState().toString());
                } else {
                    component.setDefaultValue(bff.getValue());
                }
            } else if(field.getTypeId().intValue() == FieldTypes.MULTILINE_TEXT.intValue()) {
                component.setDefaultValue(null);
                if(HtmlTemplateUtils.isNotEmpty(ffi.getValue()))
                    component.setDefaultBinaryValue(ffi.getValue().getBytes(StandardCharsets.UTF_8));
                else
                    component.setDefaultBinaryValue(null);
            } else {
                // Other fields keep the current field value as the string default, which may be
                // null.
                component.setDefaultValue(ffi.getValue());
            }
            formComponentStore.insert(component, connection);
        }
        return form;
    }

    /**
     * Computes position and required flag for one component. pageHeight starts at 842 and is
     * replaced by the real page height when the field has a page and that page is found; it flips
     * the PDF y axis so that Y counts from the top of the page to the field's top edge. Example: a
     * field at y=100 with height 20 on an 842-high page gets Y=842-100-20=722.
     */
    private static FormComponent createFormComponent(PdfDocument document, List<Map<String, Object>> steps, Form form,
                                                     Field field, FormFieldItem ffi, int sequence) {
        float pageHeight = 842f;
        int pageNo = ffi.getPage();
        if(pageNo != -1) {
            PdfPage page = ((PdfAccess)document).getPage(pageNo);
            if(page != null)
                pageHeight = page.getHeight();
        }
        // A component is required when any step's 'forms' entry names this document and either has
        // a sequence of 0 or less (applies to every field), a sequence equal to this component's,
        // or a matching fieldname, and its 'required' value is Boolean true or the string 'true'.
        // Sequence values must be Long: other number types fail the cast or never equal the boxed
        // long.
        boolean required = false;
        if(CollectionUtils.isNotEmpty(steps)) {
            required = steps.stream().filter(m -> m.containsKey("forms"))
                    .flatMap(s -> ((List<Map<String, Object>>) s.get("forms")).stream())
                    .filter(f -> f.containsKey("docname") && f.get("docname").equals(document.getDocumentName()))
                    .filter(f -> (f.containsKey("sequence") && ((Long)f.get("sequence")).intValue() <= 0) ||  //wildcard
                            (f.containsKey("sequence") && f.get("sequence").equals((long) sequence)) ||  //by sequence or
                            (f.containsKey("fieldname") && f.get("fieldname").equals(ffi.getName())))  //by fieldname
                    .filter(f -> f.containsKey("required"))
                    .map(f -> f.get("required"))
                    .anyMatch(o -> Boolean.TRUE.equals(o) || "true".equals(o));
        }
        Rect pos = ffi.getRect();
        FormComponent formComponent = new FormComponent();
        // describe the field with its position and size, converted to coordinates from the top of the page
        formComponent.setFormId(form.getId());
        formComponent.setSequence(Integer.valueOf(sequence));
        formComponent.setFieldId(field.getId());
        formComponent.setFieldName(field.getName());
        // A page number of -1 is stored as null.
        formComponent.setPage(pageNo == -1 ? null : Integer.valueOf(pageNo));
        // The long casts truncate the float coordinates toward zero, so sub-unit positions are
        // lost.
        formComponent.setX(Long.valueOf((long) pos.x));
        formComponent.setY(Long.valueOf((long) (pageHeight - pos.y - pos.height)));
        formComponent.setWidth(Long.valueOf((long) pos.width));
        formComponent.setHeight(Long.valueOf((long) pos.height));
        if(required) {  //no need to store false, fields are only optional by default
            formComponent.setRequired(Boolean.valueOf(required));
        }
        formComponent.setReadOnly(Boolean.FALSE);
        return formComponent;
    }

    /**
     * Creates a new instance of a stored form and inserts one value row per component, prefilled
     * from the component defaults, so that every component has a row before a user fills anything
     * in.
     */
    protected FormInstance createFormInstance(Form form, RequestContext appContext, Connection connection
                                              ) throws PdfException, HttpException, SQLException {
        FormInstanceStore formInstanceStore = new FormInstanceStore(appContext, getDbOptions());
        FormComponentStore formComponentStore = new FormComponentStore(appContext, getDbOptions());
        FormFieldValueStore formFieldValueStore = new FormFieldValueStore(appContext, getDbOptions());
        FormInstance formInstance = formInstanceStore.createInstance(form.getId(), connection);
        List<FormComponent> formComponents = formComponentStore.getByFormId(form.getId(), connection);
        FormFieldValue formValue;
        for(FormComponent fc : formComponents) {
            // Binary defaults go to the binary value; otherwise the string default is used, with
            // null turned into an empty string so the value row never holds null.
            formValue = new FormFieldValue();  //create the empty formvalues
            formValue.setFormId(form.getId());
            formValue.setFormInstanceId(formInstance.getId());
            formValue.setComponentId(fc.getComponentId());
            if(fc.getDefaultBinaryValue() != null) {
                byte [] val = fc.getDefaultBinaryValue();
                if(val == null) {
                    val = "".getBytes(StandardCharsets.UTF_8);
                }
                formValue.setBinaryValue(val);
            }
            else {
                String val = fc.getDefaultValue();
                if(val == null) {
                    val = "";
                }
                formValue.setValue(val);
            }
            formFieldValueStore.insert(formValue, connection, false);
        }
        return formInstance;
    }

    protected PdfFormField[] getDocumentFormFields(WorkflDocument wfDoc, RequestContext appContext, Connection connection
    ) throws HttpException, SQLException {
        // Documents without a form instance get an empty array rather than null, so callers can
        // iterate without a check; otherwise the instance is loaded and converted by the store.
        if(wfDoc.getFormInstanceId() == null)
            return new PdfFormField[0];
        FormInstanceStore formInstanceStore = new FormInstanceStore(appContext, getDbOptions());
        return formInstanceStore.getPdfFormFields(formInstanceStore.getById(wfDoc.getFormInstanceId(), connection), connection);
    }

    /**
     * Stores the document content in a temporary file if a temp file provider is available,
     * otherwise in the document object itself.
     * @return false if the document is neither a workflow document nor a workflow document template
     * @throws HttpException if the temporary file cannot be written
     */
    protected static boolean storeDocumentContent(WorkflowDocumentHolder document, byte[] content)
            throws HttpException {
		// With a temp file provider the bytes go to a new temporary file and only its absolute
		// path is kept on the document; without one the bytes are set on the document directly.
		TempFileUploadHandler temp = ServiceRegistry.getTempFileProvider();
		if (temp != null) {
			try {
				File dest = temp.createTempFile();
				java.nio.file.Files.write(dest.toPath(), content);
				if (document instanceof WorkflDocument)
					((WorkflDocument)document).setContentFilePath(dest.getAbsolutePath());
				else if (document instanceof WorkflDocTmplt)
					((WorkflDocTmplt)document).setContentFilePath(dest.getAbsolutePath());
				else
					return false;
				return true;
			} catch (IOException e) {
				// Write failures are logged and rethrown as HttpException; the message names the
				// document id when the holder is one of the two known types.
				Log.error(e);
				if (document instanceof WorkflDocument)
					throw new HttpException("Could not write the workflow document with ID " + ((BusinessObject) document).getId()
							+ ": " + e.getMessage());
				else if (document instanceof WorkflDocTmplt)
					throw new HttpException(
							"Could not write the workflow template document with ID " + ((BusinessObject) document).getId() + ": " + e.getMessage());
				throw new HttpException("Could not write the workflow document: " + e.getMessage());
			}
		} else{
			if (document instanceof WorkflDocument)
				((WorkflDocument)document).setContent(content);
			else if (document instanceof WorkflDocTmplt)
				((WorkflDocTmplt)document).setContent(content);
			else
				return false;
			return true;
		}
    }

    /**
     * Collects the information about a document, optionally with a rendered page.
     *
     * @param pageno (optional) the page to render
     * @return the document information map
     * @throws HttpException
     */
    protected Map<String, Object> getDocumentInfo(WorkflowDocumentHolder doc, WorkflowContext context,
            Number pageno, Float scalingFactor, boolean jpegCompression, boolean reduceSize, boolean contentInfoOnly,
            RequestContext appContext, Connection connection
            ) throws HttpException {

        // Values used for the 'type' key of the result map.
        final String PDF = "pdf";
        final String TEXT = "text";
        final String IMAGE = "image";
        final String BINARY = "binary";

        // The map's keys form the response contract. The basic keys below are only set when full
        // information is wanted, that is when contentInfoOnly is false or no page is requested.
        Map<String, Object> docCompl = new HashMap<>();
        String filename = doc.getFileName();
        // Both the content and the signature streams are read without a practical size limit.
        byte [] content = WorkflowDocumentStore.readContent(doc, Integer.MAX_VALUE);
        String sigFilename = doc.getSignatureFileName();
        byte [] sigContent = WorkflowDocumentStore.readSignatureContent(doc, Integer.MAX_VALUE);
        // A generic octet-stream type derived from the file name is reported as text/plain.
        String contentType = ContentTypeUtil.getMimeType(filename);
        if (contentType.equals("binary/octet-stream"))
            contentType = "text/plain";
        Log.info("Get document information for '" + filename + "' and mimetype '" + contentType + "'.");
        //use the content and mimetypes of the current stream, might be pre-signed
        byte[] docContent;
        String docName;
        // Choosing the signature stream when it is a PDF means the page count, fields and
        // rendering below describe the signed version under its signature file name.
        if(HtmlTemplateUtils.isPdf(sigContent)) {
            docContent = sigContent;
            docName = sigFilename;
        } else {
            docContent = content;
            docName = filename;
        }
        // descStr identifies the document for the auto signature position cache in getPdfInfo when
        // the PDF carries no document id.
        String descStr = doc.getKey() + "-" + docName;
        // contentInfoOnly together with a page number skips these keys, so a page request returns
        // only the rendering data.
        if(!contentInfoOnly || pageno == null) {
            long filesize = (docContent != null) ? docContent.length : 0;
            docCompl.put("name", docName);
            docCompl.put("fileending", BinaryUtils.getExtension(docName, "").toUpperCase());
            docCompl.put("filesize", filesize);
            docCompl.put("formfields", null);
            // Defaults of one page and zero signatures, overwritten below when the content can be
            // parsed.
            docCompl.put("numberofpages", 1);
            docCompl.put("mimetype", contentType);
            docCompl.put("pageno", pageno);
            docCompl.put("numberofsigs", 0);
            docCompl.put("numberofsimplesigs", 0);
        }
        if(HtmlTemplateUtils.isPdf(docContent)) {
            docCompl.put("type", PDF);
            // The PDF is only parsed when a page is requested or jpegCompression is set; otherwise
            // only 'type' is added to the basic keys.
            if(jpegCompression || pageno != null) {
                try {
                    PdfDocument pdf = new PdfDocument(docContent);
                    if (!contentInfoOnly || pageno == null) {
                        // reduceSize is passed as getPdfInfo's autoSignatureEnabled flag, and the
                        // extended information block is never requested from here.
                        docCompl.putAll(getPdfInfo(pdf, descStr, context, reduceSize, false, appContext, connection));
                    }
                    if (pageno != null) {
                        // The requested page is clamped to 0..pageCount-1. Example: pageno 7 on a
                        // 3-page PDF renders index 2, and -4 renders index 0.
                        int pageindex = pageno.intValue();
                        pageindex = Math.min(pageindex, pdf.getPageCount()-1);
                        if(pageindex<0)
                            pageindex = 0;
                        PdfPage page = ((PdfAccess) pdf).getPage(pageindex);
                        float width = page.getWidth();
                        float height = page.getHeight();
                        // The scale defaults to 3 when missing or negative; a scale of 0 is kept
                        // as given.
                        float scale = (scalingFactor == null) ? 3f : scalingFactor.floatValue();
                        if (scale < 0) {
                            scale = 3f;
                        }
                        PdfPageRenderer renderer = new PdfPageRenderer(pdf);
                        BufferedImage bufferedPage = renderer.render(pageindex, scale);
                        // The rendered page is returned base64-encoded with the mime type
                        // image/jpeg, together with the page's own width and height and the
                        // rendered pixel size, so clients can map between page and image
                        // coordinates.
                        String base64 = ValueSetUtil.toBase64(bufferedPage);
                        renderer.dispose();
                        ((PdfAccess) pdf).close(true);
                        docCompl.put("page", base64);
                        docCompl.put("width", width);
                        docCompl.put("height", height);
                        docCompl.put("renderedwidth", (float) bufferedPage.getWidth());
                        docCompl.put("renderedheight", (float) bufferedPage.getHeight());
                        docCompl.put("scalingfactor", scale);
                        String mime = "image/jpeg";
                        docCompl.put("mimetypepage", mime);
                    } else {
                        // Without a page request the document-level width and height are reported
                        // instead.
                        docCompl.put("width", pdf.getWidth());
                        docCompl.put("height", pdf.getHeight());
                    }
                    ((PdfAccess) pdf).close(true);
                } catch (PdfEncryptedException e) {
                    // Encrypted PDFs are reported through flags instead of failing the request;
                    // the error code distinguishes a missing user password from the code 1000
                    // case.
                    Log.error(e);
                    docCompl.put("pdfencrypted", Boolean.TRUE);
                    docCompl.put("pdfencryptionuserpwdmissing", (e.getErrorCode() == PdfDocument.USER_PASSWORD_MISSING));
                    docCompl.put("pdfencryptionnotsupported", (e.getErrorCode() == 1000));
                } catch (Exception e) {
                    // Any other failure is returned under 'error' so the basic keys still reach
                    // the client.
                    Log.error(e);
                    docCompl.put("error", e.getMessage());
                }
            }
        }
        else {
            // For non-PDF content, an image type of -1 means the bytes are not a recognised image.
            int imageType = ImageUtil.getImageType(docContent);
            if(imageType != -1) {
                docCompl.put("type", IMAGE);
                docCompl.put("mimetypepage", contentType);
                try {
                    ImageReader imageReader = null;
                    // Only image types 0 and 6 are opened up front to report their page count, and
                    // only they are converted to RGB after a page is read.
                    if(imageType == 0 || imageType == 6) {
                        imageReader = ImageReaderFactory.create(docContent);
                        docCompl.put("numberofpages", imageReader.getPageCount());
                    }
                    if(pageno != null) {
                        if(imageReader == null)
                            imageReader = ImageReaderFactory.create(docContent);
                        // The page number is used as given, without the clamping applied to PDFs.
                        RenderedImage renderedImg = imageReader.getPage(pageno.intValue());
                        if(imageType == 0 || imageType == 6) {
                            renderedImg = ValueSetUtil.convertToRgb(renderedImg);
                        }
                        docCompl.put("width", renderedImg.getWidth());
                        docCompl.put("height", renderedImg.getHeight());
                        docCompl.put("renderedwidth", (float) renderedImg.getWidth());
                        docCompl.put("renderedheight", (float) renderedImg.getHeight());
                        docCompl.put("scalingfactor", 1f);
                        // Images wider than 600 pixels (500 × 1.2) are scaled down to 500 pixels
                        // wide; e.g. a 1200-pixel image is scaled by about 0.417. Narrower ones
                        // are sent unscaled. The reported width, height and scalingfactor always
                        // describe the unscaled image.
                        if(renderedImg.getWidth() > (500*1.2)) {
                            // base64 shown as img with 500px width scaling
                            docCompl.put("page", ValueSetUtil.toBase64(
                                    ValueSetUtil.scale(renderedImg, 500f/renderedImg.getWidth(), true)));
                        } else {
                            docCompl.put("page", ValueSetUtil.toBase64(renderedImg));
                        }
                        docCompl.put("mimetypepage", "image/jpeg");
                    }
                } catch (Exception e) {
                    Log.error(e);
                    docCompl.put("error", e.getMessage());
                }
            }
            else {
                // Content that reads as UTF-8 text is returned normalised under 'document', but
                // only when a page was requested.
                if(HtmlTemplateUtils.isText(docContent, "UTF-8")) {
                    docCompl.put("type", TEXT);
                    if(pageno != null)
                        docCompl.put("document", new String(TextUtil.normalize(docContent, false), StandardCharsets.UTF_8));
                }
                else
                    docCompl.put("type", BINARY);
            }
        }
        return docCompl;
    }

    /**
     * Builds the verification view of a document: the basic keys, then a signature check chosen by
     * content type. Unlike getDocumentInfo it prefers the original content, falls back to the
     * signature stream only when the content is null, and always parses PDFs.
     */
    protected Map<String, Object> getDocumentVerificationInfo(WorkflowDocumentHolder doc, boolean explanationText, String helpdeskPhone, boolean showAugmentedSignature,
                                                              RequestContext appContext, Connection connection
           ) throws HttpException, SQLException, ServiceException {

        final String PDF = "pdf";
        final String IMAGE = "image";
        Map<String, Object> docCompl = new HashMap<>();
        String filename = doc.getFileName();
        byte [] content = WorkflowDocumentStore.readContent(doc, Integer.MAX_VALUE);
        String sigFilename = doc.getSignatureFileName();
        byte [] sigContent = WorkflowDocumentStore.readSignatureContent(doc, Integer.MAX_VALUE);
        String contentType = ContentTypeUtil.getMimeType(filename);
        if (contentType.equals("binary/octet-stream"))
            contentType = "text/plain";
        Log.info("Get document information for '" + filename + "' and mimetype '" + contentType + "' for verification.");
        // The result of isSignedData on the signature stream selects the calls below that check
        // the signature stream against the document as a separate signature.
        boolean hybridSig = HtmlTemplateUtils.isSignedData(sigContent);
        byte[] docContent;
        String docName;
        if(null == content) {
            docContent = sigContent;
            docName = sigFilename;
        } else {
            docContent = content;
            docName = filename;
        }

        String descStr = doc.getKey() + "-" + docName;
        long filesize = (docContent != null) ? docContent.length : 0;
        docCompl.put("name", docName);
        docCompl.put("fileending", BinaryUtils.getExtension(docName, "").toUpperCase());
        docCompl.put("filesize", filesize);
        docCompl.put("formfields", null);
        docCompl.put("numberofpages", 1);
        docCompl.put("mimetype", contentType);
        docCompl.put("numberofsigs", 0);
        docCompl.put("numberofsimplesigs", 0);
        docCompl.put("sigcheck", null);

        if(HtmlTemplateUtils.isPdf(docContent)) {
            docCompl.put("type", PDF);
            try {
                PdfDocument pdf = new PdfDocument(docContent);
                // Extended information is requested (empty=true), so the result also holds
                // 'extdocinfo'; auto signature positions are off.
                docCompl.putAll(getPdfInfo(pdf, descStr, null, false, true, appContext, connection));
                Map<String, Object> sigCheckMap;
                // With embedded PDF signatures the PDF itself is passed as the signature part;
                // with a separate signature stream the PDF is the signed document and the stream
                // is checked against it. Unsigned PDFs get a stub result with versioncheckresult
                // true and the original file name.
                if (pdf.getSignatureCount()>0 || hybridSig) {
                    if (hybridSig)
                        sigCheckMap = verifyDocumentSignature(null,  new HttpResponse(docContent, docName),
                                new HttpResponse(sigContent, sigFilename), null, explanationText, helpdeskPhone,
                                showAugmentedSignature, connection);
                    else
                        sigCheckMap = verifyDocumentSignature(null, null,
                                new HttpResponse(docContent, docName), null, explanationText, helpdeskPhone,
                                showAugmentedSignature, connection);
                } else {
                    sigCheckMap = new HashMap<>();
                    sigCheckMap.put("sigfilename", filename);
                    sigCheckMap.put("versioncheckresult", Boolean.TRUE);
                }
                // Signers are indexed by their 'pdfdocumentversion' so each PDF revision below can
                // be merged with the signer that produced it. Signers without that key only count
                // toward signerCount, and a later signer with the same version replaces an earlier
                // one.
                int signerCount = 0;
                Map<Integer, Map> signersMap = new HashMap<>();
                if(sigCheckMap.containsKey("signerslist")) {
                    List signerList = (List)sigCheckMap.get("signerslist");
                    if(null != signerList) {
                        signerCount = signerList.size();
                        for(Map assignedSigner: (List<Map>)signerList) {
                            Integer docversion = getInteger("pdfdocumentversion", assignedSigner);
                            if (null != docversion){
                                signersMap.put(docversion,assignedSigner);
                            }
                        }
                    }
                }
                List insertedVersions = new ArrayList();
                // Revision 0 is skipped unless it has changes, so an untouched original produces
                // no entry. Each listed revision carries its signer data plus the simple
                // signatures, annotations and form fields changed in it.
                for(PdfVersion version : pdf) {
                    int versionNumber = version.getVersionNumber();
                    if (versionNumber != 0 || version.hasChanges()) {
                        Map<String, Object> addedVersion = new HashMap<>();
                        Map docVersionSigner = signersMap.get(versionNumber);
                        if(null != docVersionSigner) {
                            addedVersion.putAll(docVersionSigner);
                        }

                        PdfVersionChanges changes = version.getChanges();
                        List<Map<String, Object>> simpleSigs = new ArrayList<>();
                        for (PdfObject change : changes.getSimpleSignatures()) {
                            Map<String, Object> simpleSig = new HashMap<>();
                            // Missing properties become empty strings through Objects.toString
                            // with a default, so the client always sees all keys.
                            simpleSig.put("signer", Objects.toString(PdfString.toText(change.get("Prop_Signer")), ""));
                            simpleSig.put("signdate", Objects.toString(PdfString.toText(change.get("Prop_SignDate")), ""));
                            simpleSig.put("content", Objects.toString(PdfString.toText(change.get("Prop_Content")), ""));
                            simpleSig.put("page", Objects.toString(PdfString.toText(change.get("Prop_Page")), ""));
                            simpleSigs.add(simpleSig);
                        }
                        if (!simpleSigs.isEmpty())
                            addedVersion.put("simplesigs", simpleSigs);
                        List<Map<String, Object>> changedAnnotations = new ArrayList<>();
                        for (PdfObject change : changes.getAnnotations()) {
                            Map<String, Object> changedAnnotation = new HashMap<>();
                            // The presence of Prop_ModUpdate marks a modified item; without it the
                            // item is reported as added.
                            if (change.containsKey("Prop_ModUpdate"))
                                changedAnnotation.put("updated", Boolean.TRUE.toString());
                            else
                                changedAnnotation.put("added", Boolean.TRUE.toString());
                            changedAnnotation.put("name", Objects.toString(PdfString.toText(change.get("Prop_Name")), ""));
                            changedAnnotation.put("type", Objects.toString(PdfString.toText(change.get("Prop_Type")), ""));
                            changedAnnotation.put("page", Objects.toString(PdfString.toText(change.get("Prop_Page")), ""));
                            changedAnnotation.put("date", Objects.toString(PdfString.toText(change.get("Prop_Date")), ""));
                            changedAnnotations.add(changedAnnotation);
                        }
                        if (!changedAnnotations.isEmpty())
                            addedVersion.put("annotations", changedAnnotations);
                        List<Map<String, Object>> changedFFs = new ArrayList<>();
                        for (PdfObject change : changes.getFormFields()) {
                            Map<String, Object> changedFF = new HashMap<>();
                            if (change.containsKey("Prop_ModUpdate"))
                                changedFF.put("updated", Boolean.TRUE.toString());
                            else
                                changedFF.put("added", Boolean.TRUE.toString());
                            changedFF.put("name", Objects.toString(PdfString.toText(change.get("Prop_Name")), ""));
                            changedFF.put("name_tu", Objects.toString(PdfString.toText(change.get("Prop_NameTU")), ""));
                            changedFF.put("value", Objects.toString(PdfString.toText(change.get("Prop_Value")), ""));
                            changedFF.put("page", Objects.toString(PdfString.toText(change.get("Prop_Page")), ""));
                            changedFF.put("date", Objects.toString(PdfString.toText(change.get("Prop_Date")), ""));
                            changedFFs.add(changedFF);
                        }
                        if (!changedFFs.isEmpty())
                            addedVersion.put("formfields", changedFFs);
                        insertedVersions.add(addedVersion);
                    }
                }
                sigCheckMap.put("versionlist", insertedVersions);
                docCompl.put("sigcheck", sigCheckMap);
                docCompl.put("numberofsigs", signerCount);
                // numberofsigs comes from the checker's signer list, while numberofsimplesigs is
                // counted from the PDF itself.
                docCompl.put("numberofsimplesigs", pdf.getSimpleSignatureCount());
            } catch (PdfEncryptedException e) {
                Log.error(e);
                docCompl.put("pdfencrypted", Boolean.TRUE);
                docCompl.put("pdfencryptionuserpwdmissing", (e.getErrorCode() == PdfDocument.USER_PASSWORD_MISSING));
                docCompl.put("pdfencryptionnotsupported", (e.getErrorCode() == 1000));
            } catch (Exception e) {
                Log.error(e);
                docCompl.put("error", e.getMessage());
            }
        }
        else {
            int imageType = ImageUtil.getImageType(docContent);
            // Only image type 0 gets the image check; every other non-PDF content goes to the
            // separate-signature check below.
            if(imageType == 0) {
                docCompl.put("type", IMAGE);
                docCompl.put("mimetypepage", contentType);
                try {
                    int numberofsigs;
                    Map<String, Object> sigCheckMap;
                    // A separate signature stream counts as exactly one signature; otherwise the
                    // count is read from signatures embedded in the image and the image itself is
                    // passed as the signature part.
                    if(hybridSig) {
                        HttpResponse signedDocument = new HttpResponse(docContent, docName);
                        HttpResponse signature = new HttpResponse(sigContent, sigFilename);
                        numberofsigs = 1;
                        sigCheckMap = verifyDocumentSignature(null, signedDocument, signature, null, explanationText, helpdeskPhone, showAugmentedSignature, connection);
                    } else {
                        ImageSignatureReader imageChecker = new ImageSignatureReader(docContent);
                        numberofsigs = imageChecker.getSignatureCount();
                        sigCheckMap = verifyDocumentSignature(null, null,
                                new HttpResponse(docContent, docName), null, explanationText, helpdeskPhone, showAugmentedSignature, connection);
                    }
                    docCompl.put("numberofsigs", numberofsigs);
                    docCompl.put("sigcheck", sigCheckMap);
                } catch (Exception e) {
                    Log.error(e);
                    docCompl.put("error", e.getMessage());
                }
            }
            else {
                // Everything else is checked as a document with a separate signature, using the
                // original content and file name; numberofsigs is only updated when the checker
                // returns a signer list, and the augmented signature entry is copied to the top
                // level.
                Map<String, Object> sigCheckMap = verifyDocumentSignature(null,
                        new HttpResponse(content, filename), new HttpResponse(sigContent, sigFilename), null, explanationText, helpdeskPhone, showAugmentedSignature, connection);
                List list = (List)sigCheckMap.get("signerslist");
                if (null != list) {
                    docCompl.put("numberofsigs", list.size());
                }
                docCompl.put("sigcheck", sigCheckMap);
                docCompl.put("augmentedSig", sigCheckMap.get("augmentedSig"));
            }
        }
        return docCompl;
    }

    /**
     * Prefers content already held by the item; otherwise loads the workflow document by its
     * database id. Exactly one of the two sources must be available, or a 500 error is raised.
     */
    protected byte[] getDocumentBytes(DocumentItem documentItem, RequestContext appContext, Connection connection)
            throws ServiceException {
        byte[] pdfContent = null;
        if(documentItem.getContent() != null)
            pdfContent = documentItem.getContent();
        else {
            if(documentItem.getDocumentId() != null) {
                WorkflowDocumentStore docStore = new WorkflowDocumentStore(appContext, getDbOptions());
                WorkflDocument workflDoc;
                try {
                    workflDoc = docStore.getDocument(documentItem.getDocumentId(), true, connection);
                } catch (HttpException |  SQLException e) {
                    // The original HttpException or SQLException is replaced by a not-found error
                    // carrying the document id.
                    throw notFound("WorkflDocument", (Object) documentItem.getDocumentId());
                }
                pdfContent = workflDoc.getDocumentBytes();
            }
            else
                throw new ServiceException("Cannot get document from signature process document instance. " +
                        "Neither a doucment nor a document database id was found in sigProcDoc instance.", 500);
        }
        return pdfContent;
    }

    /**
     * Runs SignatureChecker with the workflow configuration and chooses the organisation that
     * stores signature hashes in LTA. Order of choice: the 'ltaaccessorgid' setting if it parses
     * as a Long, with a bad value logged and replaced by the session org; then the session org id;
     * then getDefaultOrgId(). Example: setting '17' with session org 5 stores under org 17, while
     * the checker still receives 5 separately as the session org.
     */
    protected Map<String, Object> verifyDocumentSignature(DocumentItem documentItem,
                                                          HttpResponse orgDoc,
                                                          HttpResponse sigDoc,
                                                          byte[][] ocspResponses,
                                                          boolean explanationText,
                                                          String helpdeskPhone,
                                                          boolean showAugmentedSignature,
                                                          Connection connection
                                                          ) throws HttpException, SQLException, ServiceException {
        RequestContext appContext = RequestContext.getInstance();
        WorkflowConf wfConf = getWorkflowConf(getOrgId(), appContext, connection);
        boolean isDomainMode = (appContext.getServerConfig().isDomainMode());
        String orgIdFromConfig = getConfigValue("ltaaccessorgid");
        Long usedOrgId;
        if(orgIdFromConfig != null) {
            try {
                usedOrgId = Long.valueOf(orgIdFromConfig);
                Log.info("Using chosen org id '" +orgIdFromConfig+ "' to save signatures hashes in LTA.");
            }
            catch (Exception e) {
                Log.error(e);
                usedOrgId = getOrgId();
            }
        } else if (getOrgId() != null) {
            usedOrgId = getOrgId();
            Log.info("Using session org id '" +usedOrgId+ "' to save signatures hashes in LTA.");
        } else if (isDomainMode){
            usedOrgId = getDefaultOrgId();
        } else {
            Log.debug("Using hostname/first org from db to save signatures hashes in LTA.");
            usedOrgId = getDefaultOrgId();
        }
        return SignatureChecker.check(documentItem, orgDoc, sigDoc, ocspResponses, explanationText,
                helpdeskPhone, showAugmentedSignature, wfConf, getOrgId(), usedOrgId, getLocale(), connection);
    }

    /**
     * Get the signature annotation of the given annotation type
     * @param annotationType
     * @return the signature annotation
     * @throws HttpException
     */
    protected SigAnnotation getSigAnnotation(int annotationType,
                                              RequestContext appContext,
                                              Connection connection
                                              ) throws HttpException, SQLException {
        return SigAnnotationStore.load(annotationType, null, getOrgId(), appContext, connection);
    }

    /**
     * Get portfolio workflow specific annotation options depending on id for SigAnnotation
     * @return List<WfPfAnnotOptions> List of annotation options. Should only be one item in the list.
     */
    @NotNull
    protected List<WfPfAnnotOptions> getPortfolioAnnotOptions(Long sigAnnotationId, @NotNull Long portfolioId,
                                                              RequestContext appContext, Connection connection)
            throws HttpException, SQLException {
        // A null portfolio id fails at once with NullPointerException carrying the given message.
        Objects.requireNonNull(portfolioId, "Given portfolioID must not be null.");
        PortfolioAnnotOptionsStore store = new PortfolioAnnotOptionsStore(appContext, getDbOptions());
        List<WfPfAnnotOptions> annots = store.getByPortfolioId(portfolioId, connection);
        // Without an annotation id every option of the portfolio is returned; otherwise at most
        // one entry whose annotation id matches, which mergeAnnotationSettings reads at index 0.
        if (sigAnnotationId == null) return annots;
        WfPfAnnotOptions annotOpts = annots.stream()
                .filter(a -> a.getSigAnnotationId().equals(sigAnnotationId)).findFirst().orElse(null);
        List<WfPfAnnotOptions> ret = new ArrayList<>();
        if (annotOpts != null)
            ret.add(annotOpts);
        return ret;
    }

    /**
     * Parses one client annotation map. The page defaults to 0 and left, top, width and height to
     * -1, which createAnnotationDataItem treats as unset. Coordinates are absolute, not
     * percentages, and a supplied image replaces the background. Example: page '1', left '50', top
     * '100' places the signature on page index 1 at 50/100 with default size.
     */
    protected static PDFAnnotationDataItem buildAnnotationItem(Map<String, Object> m) throws ServiceException {
        String field = MapUtils.getValue(m, new String [] { "formfield" });
        boolean invisible = MapUtils.getBoolean(m, "invisible");
        boolean onAnnotPos = MapUtils.getBoolean(m, "virtual");
        boolean usePercent = false;

        String pageStr = MapUtils.getValue(m, new String [] { "page" });
        int pageIndex = 0;
        if(pageStr != null) pageIndex = BaseRestHandler.parseIntParam(pageStr);
        String leftStr = MapUtils.getValue(m, new String [] { "left" });
        int left = -1;
        if(leftStr != null) left = BaseRestHandler.parseIntParam(leftStr);
        String topStr = MapUtils.getValue(m, new String [] { "top" });
        int top = -1;
        if(topStr != null) top = BaseRestHandler.parseIntParam(topStr);
        String widthStr = MapUtils.getValue(m, new String [] { "width" });
        int width = -1;
        if(widthStr != null) width = BaseRestHandler.parseIntParam(widthStr);
        String heightStr = MapUtils.getValue(m, new String [] { "height" });
        int height = -1;
        if(heightStr != null) height = BaseRestHandler.parseIntParam(heightStr);

        byte [] backgroundImage = null;
        String backgroundImageStr = MapUtils.getValue(m, new String [] { "signatureimg" });
        // The decoded image must pass isImageType with the arguments 1 and 3 or be a vector
        // graphic; anything else is rejected with 400.
        if(backgroundImageStr != null) {
            backgroundImage = ValueSetUtil.decodeBase64(backgroundImageStr);
            if(!ValueSetUtil.isImageType(backgroundImage, 1, 3) &&
                    ! HtmlTemplateUtils.isVectorGraphic(backgroundImage, null))
                throw new ServiceException("Uploaded base64 signature image is of an unsupported type.", 400);
        }

        PDFAnnotationDataItem annotItem = createAnnotationDataItem(field, pageIndex, left, top,
                usePercent, width, height, invisible, true, backgroundImage, onAnnotPos);
        return annotItem;
    }

    /**
     * Placement precedence: a named form field unless onAnnotPos is set, then invisible, then
     * explicit left and top, otherwise position code 6. Invisible signatures also use code 6 but
     * hide the annotation. Example: left=0 and top=0 count as set and place the signature at the
     * page corner, while left=-1 falls to the default.
     */
    protected static PDFAnnotationDataItem createAnnotationDataItem(String field, int pageIndex, int left, int top, boolean usePercent,
            int width, int height, boolean invisible, boolean replaceBackground, byte [] backgroundImg, boolean onAnnotPos) {
        PDFAnnotationDataItem annotationItem = new PDFAnnotationDataItem();
        if(!HtmlTemplateUtils.isEmpty(field) && !onAnnotPos)
            annotationItem.setPdfSigPositionInFormField(field);
        else if(invisible){
            annotationItem.setPdfDisplayAnnotation(false);
            annotationItem.setPdfSigPosition(6);
        }
        else if(left > -1 && top > -1) {
            annotationItem.setPdfSigPositionArray(new int[]{pageIndex, left, top});
            annotationItem.setPdfSignaturePositionUsesPercent(usePercent);
        } else {
            //bottom-right as default position
            Log.info("Left and top values are not set. Use default signature annotation position 'first page' 'bottom' and 'right' side (6')");
            annotationItem.setPdfSigPosition(6);
        }
        // Width and height of -1 or below leave the item's default size.
        if (width > -1)
            annotationItem.setPdfSigWidth(width);
        if (height > -1)
            annotationItem.setPdfSigHeight(height);
        // The background image is only applied when replacement is allowed and an image was given.
        if(replaceBackground && backgroundImg != null)
            annotationItem.setPdfSigBackgroundImage(backgroundImg);
        return annotationItem;
    }

    /**
     * Builds a fresh annotation item in layers, each overriding the one before: the stored
     * SigAnnotation settings, the user signature image or typed name, the signer's profile data,
     * portfolio options, client text settings, and finally the placement and flags of the given
     * item. The given item is not modified. annotation2 is used for initials items and annotation1
     * for all others.
     */
    protected PDFAnnotationDataItem mergeAnnotationSettings(PDFAnnotationDataItem item,
                                                            SigAnnotation annotation1,
                                                            SigAnnotation annotation2,
                                                            IdProfile idMemberData,
                                                            boolean removeSignerIcon,
                                                            Map<String, Object> annotationImageData,
                                                            Long portfolioId,
                                                            RequestContext appContext, Connection connection
                                                            ) throws ServiceException {

        PDFAnnotationDataItem newItem = new PDFAnnotationDataItem();
        // Starts from the new item's default contact info type, replaced below when an annotation
        // is present.
        int annotationContactInfo = newItem.getPdfSigAnnotContactInfoTypeId();
        //-----if the item is for initials, take the second annotation

        SigAnnotation signatureAnnotation = (
                (item != null && item.getIsInitials()) ? annotation2 : annotation1
        );
        // An annotation counts as initials when the item says so or when the chosen annotation's
        // type is an initials type; this decides which client keys are read in the steps below.
        boolean isInitialsAnnotation = (
                (item != null && item.getIsInitials()) ||
                AnnotationTypes.isInitialsType(signatureAnnotation.getTypeId())
        );
        // Text setting keys are numeric strings: entry '24' becomes the initials settings and any
        // other map entry the signature settings, with the last one seen winning. A non-numeric
        // key throws NumberFormatException.
        Map annotationTextSettingsMap = MapUtils.getValue(annotationImageData, new String [] { "textSettings" });
        Map annotationTextSettings = null;
        Map initialAnnotTextSettings = null;
        if(CollectionUtils.isNotEmptyMap(annotationTextSettingsMap)) {
            for (Map.Entry textSettingEntry : ((Set<Map.Entry>) annotationTextSettingsMap.entrySet())) {
                int id = Integer.parseInt((String) textSettingEntry.getKey());
                Object settings = textSettingEntry.getValue();
                if (settings instanceof Map) {
                    if (id == 24) {
                        initialAnnotTextSettings =  (Map) settings;
                    } else
                        annotationTextSettings = (Map) settings;
                }
            }
        }
        Map textSettings = isInitialsAnnotation ? initialAnnotTextSettings : annotationTextSettings;

        if(signatureAnnotation != null) {
            newItem.setPdfDisplayAnnotation(signatureAnnotation.isDisplayAnnotation());
            newItem.setPdfSigDescription(signatureAnnotation.getDescription());
			newItem.setPdfSigLocation(signatureAnnotation.getLocation());
            newItem.setPdfSigReason(signatureAnnotation.getReason());
            // A null contact info type defaults to 1; the chosen value is also used for the signer
            // information further down.
            if(
                    null != signatureAnnotation.getContactInfoTypeId()) {
                annotationContactInfo = signatureAnnotation.getContactInfoTypeId().intValue();
            } else {
                annotationContactInfo = 1;
            }
            newItem.setPdfSigAnnotContactInfoTypeId(annotationContactInfo);

            newItem.setPdfSigWidth(signatureAnnotation.getWidth());
            newItem.setPdfSigHeight(signatureAnnotation.getHeight());
            newItem.setPdfSigPadding(signatureAnnotation.getPadding());
            newItem.setPaddingLeft(signatureAnnotation.getPaddingLeft());
            newItem.setPaddingTop(signatureAnnotation.getPaddingTop());
            newItem.setPaddingRight(signatureAnnotation.getPaddingRight());
            newItem.setPaddingBottom(signatureAnnotation.getPaddingBottom());
            newItem.setPdfSigShowDate(signatureAnnotation.isShowDate());
            newItem.setPdfSigShowTime(signatureAnnotation.isShowTime());
            newItem.setPdfSigShowContactInfo(signatureAnnotation.isShowContactInfo());
            newItem.setPdfShowReason(signatureAnnotation.isShowReason());
            newItem.setPdfShowLocation(signatureAnnotation.isShowLocation());
            newItem.setPdfShowDescription(signatureAnnotation.isShowDescription());
            newItem.setPdfSigAnnotLabels(signatureAnnotation.getAnnotLabels());
            newItem.setPdfShowSignedPhrase(signatureAnnotation.isShowSignedPhrase());
            newItem.setPdfSigScaleAnnotElements(signatureAnnotation.isScaleAnnotElements());
            newItem.setAdjustWidth(signatureAnnotation.isAdjustWidth());
            newItem.setAdjustHeight(signatureAnnotation.isAdjustHeight());
            if(null != signatureAnnotation.getFontSize()) {
                newItem.setPdfSigFontSize(signatureAnnotation.getFontSize());
            }
            if(null != signatureAnnotation.getInitialFontSize()) {
                newItem.setPdfSigInitialFontSize(signatureAnnotation.getInitialFontSize());
            }
            newItem.setPdfSigInitialHandwritingFontFace(signatureAnnotation.getInitialHandwritingFontFace());
            if(null != signatureAnnotation.getFontColor()) {
                newItem.setPdfSigFontColor(ColorUtil.toColor(signatureAnnotation.getFontColor()));
            }
            if(null != signatureAnnotation.getBackgroundColor()) {
                newItem.setPdfSigBackgroundColor(ColorUtil.toColor(signatureAnnotation.getBackgroundColor()));
            }
            newItem.setPdfTransparentBackground(signatureAnnotation.isTransparentBackground());
            if(null != signatureAnnotation.getBackgroundImageLayout()) {
                newItem.setPdfSigBackgroundImageLayout(signatureAnnotation.getBackgroundImageLayout());
            }
            newItem.setPdfSigBackgroundImage(signatureAnnotation.getBackgroundImage());
            if(null != signatureAnnotation.getFrameColor()) newItem.setFrameColor(ColorUtil.toColor(signatureAnnotation.getFrameColor()));
            if(null != signatureAnnotation.getFrameThickness()) newItem.setFrameThickness(signatureAnnotation.getFrameThickness());
            byte [] signerIcon = signatureAnnotation.getSignerIcon();
            newItem.setPdfShowSignerIcon(signatureAnnotation.isShowSignerIcon());
            newItem.setPdfSignatureSignerIcon(signerIcon);
            newItem.setPdfShowSignerIconAsHighAsAnnotation(signatureAnnotation.isSignerIconAsHighAsAnnotation());
            if(null != signatureAnnotation.getSignerIconLayout()) newItem.setPdfShowSignerIconLayout(signatureAnnotation.getSignerIconLayout());
            if(null != signatureAnnotation.getSignerIconIndex()) newItem.setPdfShowSignerIconIndex(signatureAnnotation.getSignerIconIndex());

            // User signature / initials settings
            newItem.setPdfSigUserSignatureImageAsHighAsAnnotation(signatureAnnotation.isUserSignatureImageAsHighAsAnnotation());
            if(null != signatureAnnotation.getUserSignatureImageLayout()) newItem.setPdfSigUserSignatureImageLayout(signatureAnnotation.getUserSignatureImageLayout());
            if(null != signatureAnnotation.getUserSignatureImageIndex()) newItem.setPdfSigUserSignatureImageIndex(signatureAnnotation.getUserSignatureImageIndex());
            newItem.setPdfSigUserSignatureImageAsBackgroundImage(signatureAnnotation.isUserSignatureImageAsBackgroundImage());
            newItem.setPdfSigBackgroundImageTextOverlay(signatureAnnotation.isBackgroundImageTextOverlay());
        }

        // The profile signature image is only looked up for non-technical sessions with a known
        // user; lookup failures are logged and treated as no image.
        byte [] userSignature = null;
        if(!ServiceFactory.isTechnicalSession(sessionContext) && idMemberData != null &&
                idMemberData.getUserIdId() != null) {
            SignatureImageStore store = new SignatureImageStore(appContext, getDbOptions());
            try {
                SigImg sigImg = store.getByUserId(idMemberData.getUserIdId(), connection);
                if(sigImg != null)
                    userSignature = sigImg.getImage();
            } catch (HttpException | SQLException e) {
                Log.error("Cannot get signature images of user wth ID '"+ idMemberData.getUserIdId() +"': " + e.getMessage());
                Log.error(e);
            }
        }

        // Choice of the drawn signature: a typed name ('username' or 'initialsusername') is drawn
        // as text and suppresses any image. Otherwise, with a required image, the client image or
        // else the profile image must exist or a 400 error follows; without that requirement,
        // 'nosignatureimg' or 'noinitialsimg' removes the image, and the automatic or profile
        // settings allow the client or profile image. useAutomaticSignature records that a
        // decision was made so later layers keep it.
        boolean defaultSigSetting = signatureAnnotation.isSignatureImageRequired();
        boolean automaticSignatureSetting = signatureAnnotation.isAutomaticSignature();
        boolean automaticInitialsSetting = signatureAnnotation.isAutomaticInitials();
        boolean profileSignatureSetting = signatureAnnotation.isProfileSignature();
        // Only the presence of the key counts here; an empty typed name enters the typed-name
        // branch but sets nothing.
        boolean hasUserInitialsString = MapUtils.containsKey(annotationImageData, isInitialsAnnotation ? "initialsusername" : "username");
        boolean useAutomaticSignature = false;
        boolean useAutomaticInitials = false;

        if(!hasUserInitialsString) {
            String backgroundImageStr = MapUtils.getValue(annotationImageData,
                    new String [] { isInitialsAnnotation ? "initialsimg" : "signatureimg" });
            boolean removeSignatureImage = MapUtils.getBoolean(annotationImageData,
                    isInitialsAnnotation ? "noinitialsimg" : "nosignatureimg");
            if(defaultSigSetting) {
                if(backgroundImageStr == null) {
                    // In required mode a missing client image is only acceptable when the profile
                    // image may be used and exists.
                    if (profileSignatureSetting && userSignature != null) {
                        //use the signature image of the user profile
                        newItem.setPdfSigUserSignatureImage(userSignature);
                        useAutomaticSignature = true;
                    }
                    if(!useAutomaticSignature)
                       throw new ServiceException("Settings forbid having no signature image", 400);
                } else {
                    byte [] imgBytes = ValueSetUtil.decodeBase64(backgroundImageStr);
                    if(!ValueSetUtil.isImageType(imgBytes, 1, 3) &&
                            !HtmlTemplateUtils.isVectorGraphic(imgBytes, null))
                        throw new ServiceException("Uploaded base64 user signature image is of an unsupported type.", 400);
                    newItem.setPdfSigUserSignatureImage(imgBytes);
                    useAutomaticSignature = true;
                }
            }
            else {
                if (removeSignatureImage) {
                    newItem.setPdfSigUserSignatureImage(null);  //Do not add a user signature image
                    useAutomaticSignature = true;
                } else {
                    // Without any of the three settings the client image is not used at this
                    // stage; the given item's own image may still apply further down.
                    if (automaticSignatureSetting ||
                            automaticInitialsSetting ||
                            profileSignatureSetting) {
                        if (backgroundImageStr != null) {
                            byte[] imgBytes = ValueSetUtil.decodeBase64(backgroundImageStr);
                            if (!ValueSetUtil.isImageType(imgBytes, 1, 3) &&
                                    !HtmlTemplateUtils.isVectorGraphic(imgBytes, null))
                                throw new ServiceException("Uploaded base64 user signature image is of an unsupported type.", 400);
                            newItem.setPdfSigUserSignatureImage(imgBytes);
                            useAutomaticSignature = true;
                        } else if (profileSignatureSetting && userSignature != null){
                            newItem.setPdfSigUserSignatureImage(userSignature);
                            useAutomaticSignature = true;
                        }
                    }
                }
            }
        }
        else {
            String drawnInitialsStr = MapUtils.getValue(annotationImageData,
                    new String [] { isInitialsAnnotation ? "initialsusername" : "username" });
            if(!HtmlTemplateUtils.isEmpty(drawnInitialsStr)) {
                newItem.setPdfSigUserInitial(drawnInitialsStr);
                useAutomaticInitials = true;
                newItem.setPdfSigUserSignatureImage(null); //Do not add a user signature image
                useAutomaticSignature = true;
            }
        }
        // A positive procuration id adds the stored signer name addition; load errors are printed
        // and the item is left without it. A non-numeric id throws NumberFormatException.
        String procurationId = MapUtils.getValue(annotationImageData, new String [] { "procurationid" });

        if (HtmlTemplateUtils.isNotEmpty(procurationId)) {
            int id = Integer.parseInt(procurationId);
            if (id > 0) {
                ProcurationPatternStore store = new ProcurationPatternStore(appContext, getDbOptions());
                WflProcurePttrn procuration = null;
                try {
                    procuration = store.getById(Long.valueOf(id), getOrgId(), connection);
                } catch (SQLException | HttpException ex) {
                    ex.printStackTrace();
                }
                if (procuration != null) {
                    newItem.setProcurationSignerNameAddition(procuration.getSignerNameAddition());
                }
            }
        }

        // Signer details from the identity profile are applied with the contact info type chosen
        // above; the profile image is used as a last resort when no image decision was made and
        // the profile setting allows it.
        if(idMemberData != null) {
            String signerFull = idMemberData.getCommonName();
            String title = idMemberData.getTitle();
            String firstName = idMemberData.getFirstName();
            String lastName = idMemberData.getLastName();
            String role = idMemberData.getPosition();
            String division = idMemberData.getDepartment();
            String company = idMemberData.getCompanyName();
            int infoType = annotationContactInfo;
            SignerInfoUtil.setSignerInfo(newItem, infoType, null, signerFull, title, firstName, lastName, role, division, company);
            newItem.setLanguageCode(idMemberData.getLanguage());
            if (profileSignatureSetting && !useAutomaticSignature && userSignature != null) {
                //add user signature image
                newItem.setPdfSigUserSignatureImage(userSignature);
                useAutomaticSignature = true;
            }
        }

        //check if workflow specific annotation options apply
        if (BooleanUtil.isTrue(signatureAnnotation.getUseWorkflowOptions()) && portfolioId != null) {
            try {
                List<WfPfAnnotOptions> annotOpts = getPortfolioAnnotOptions(signatureAnnotation.getId(), portfolioId, appContext, connection);
                if (!annotOpts.isEmpty()) {
                    WfPfAnnotOptions ao = annotOpts.get(0);
                    if (ao.getShowContactInfo() != null)
                        newItem.setPdfSigShowContactInfo(ao.getShowContactInfo());
                    if (ao.getShowDateTime() != null) {
                        newItem.setPdfSigShowDate(ao.getShowDateTime());
                        newItem.setPdfSigShowTime(ao.getShowDateTime());
                    }
                    if (ao.getShowReason() != null)
                        newItem.setPdfShowReason(ao.getShowReason());
                    if (ao.getReason() != null)
                        newItem.setPdfSigReason(ao.getReason());
                }
            } catch (SQLException | HttpException ex) {
                Log.warn("Could not get workflow specific annotation options for portfolio ID " + portfolioId + ": " + ex.getMessage());
            }
        }
        //check if annotation settings were passed over REST and override set annotation options if allowed
        if (BooleanUtil.isTrue(signatureAnnotation.getAllowTextSettingsOverride()) && CollectionUtils.isNotEmptyMap(textSettings)) {
            if (textSettings.containsKey("showname"))
                newItem.setPdfSigShowContactInfo(getBoolean("showname", textSettings));
            if(textSettings.containsKey("showsignedphrase"))
                newItem.setPdfShowSignedPhrase(getBoolean("showsignedphrase", textSettings));
            if(textSettings.containsKey("showdate"))
                newItem.setPdfSigShowDate(getBoolean("showdate", textSettings));
            if(textSettings.containsKey("showtime"))
                newItem.setPdfSigShowTime(getBoolean("showtime", textSettings));
            if(textSettings.containsKey("showreason"))
                newItem.setPdfShowReason(getBoolean("showreason", textSettings));
            if(textSettings.containsKey("reason"))
                newItem.setPdfSigReason((String)textSettings.get("reason"));
            if(textSettings.containsKey("showlocation"))
                newItem.setPdfShowLocation(getBoolean("showlocation", textSettings));
            if(textSettings.containsKey("location"))
                newItem.setPdfSigLocation((String)textSettings.get("location"));
            if(textSettings.containsKey("showdescription"))
                newItem.setPdfShowDescription(getBoolean("showdescription", textSettings));
            if(textSettings.containsKey("description"))
                newItem.setPdfSignatureDescription((String)textSettings.get("description"));
            if(textSettings.containsKey("showsignericon"))
                newItem.setPdfShowSignerIcon(getBoolean("showsignericon", textSettings));
        }

        //merge the settings of the given item
        if(item != null) {
            // The given item supplies placement, display and behaviour flags unconditionally,
            // replacing the annotation's display setting. Its size is used only with
            // isUseItemSize, its background image only when set, and its signature image or
            // initials only when no earlier layer decided them.
            newItem.setPdfSigPositionInFormField(item.getPdfSigPositionInFormField());
            newItem.setPdfSigPositionInOutlineName(item.getPdfSigPositionInOutlineName());
            newItem.setPdfDisplayAnnotation(item.getPdfDisplayAnnotation());
            newItem.setPdfEmptyAnnotationContent(item.getPdfEmptyAnnotationContent());
            newItem.setIsEndorsement(item.getIsEndorsement());
            newItem.setIsInitials(item.getIsInitials());
            newItem.setIsVirtualFormField(item.getIsVirtualFormField());
            newItem.setIsAnnotationOnly(item.getIsAnnotationOnly());
            newItem.setPdfSigPosition(item.getPdfSigPosition());
            newItem.setPdfSigPositionArray(item.getPdfSigPositionArray());

            if(signatureAnnotation.isUseItemSize()) {
                newItem.setPdfSigWidth(item.getPdfSigWidth());
                newItem.setPdfSigHeight(item.getPdfSigHeight());
            }
            if(item.getPdfSigBackgroundImage() != null)
                newItem.setPdfSigBackgroundImage(item.getPdfSigBackgroundImage());
            if(item.getPdfSigUserSignatureImage() != null && !useAutomaticSignature) {
                newItem.setPdfSigUserSignatureImage(item.getPdfSigUserSignatureImage());
            }
            if(!HtmlTemplateUtils.isEmpty(item.getPdfSigUserInitial()) && !useAutomaticInitials) {
                newItem.setPdfSigUserInitial(item.getPdfSigUserInitial());
            }

            // The profile language wins over the item's; the request locale is the final fallback
            // below.
            if(newItem.getLanguageCode() == null) {
                newItem.setLanguageCode(item.getLanguageCode());
            }
            newItem.setSigPosAlignment(item.getSigPosAlignment());
        }
        // removeSignerIcon clears both the icon and its display flag after all other layers, so
        // nothing re-enables it.
        if (removeSignerIcon) {
            newItem.setPdfSignatureSignerIcon(null);
            newItem.setPdfShowSignerIcon(false);
        }
        if (newItem.getLanguageCode() == null) {
            newItem.setLanguageCode(getLocale());
        }

        // JPG conversion and PNG transparency come from the workflow configuration; if it cannot
        // be loaded the item keeps its defaults and is still returned.
        try {
            //Get settings from database
            WorkflowConf workflowConfig = getWorkflowConf(getOrgId(), appContext, connection);
            newItem.setJpgConversion(workflowConfig.getSetting("signature_pdf_jpg_conversion"));
            newItem.setPngTransparency(workflowConfig.getSetting("signature_pdf_png_transparency"));
        } catch (HttpException | SQLException | ServiceException e) {
            Log.info("Cannot get workflow settings for JPG and PNG image handling in PDF signature annotations: " + e.getMessage());
            Log.error(e);
        }

        return newItem;
    }

    /**
     * Chooses a provider from those the session may use. Without an id, the first provider
     * supporting sigType is taken, or simply the first one when sigType is 0 or less; with an id,
     * that provider must be in the list and support sigType. Example: an id missing from the list
     * gives the same 400 'no provider configured' error as an empty list. The method returns a
     * provider or throws.
     */
    private final RemoteSigProv selectRemoteSigProv(Long providerId, int sigType, RequestContext appContext, Connection connection)
            throws ServiceException, SQLException, HttpException {
        List<RemoteSigProv> providers = getAvailableRemoteProviders(appContext, connection);
        if (CollectionUtils.isNullOrEmpty(providers))
            throw new ServiceException(
                    "Cannot start remote signature process because no remote signature provider is configured.", 400);
        if (providerId == null) {
            if (sigType > 0) {
                for (RemoteSigProv provider : providers) {
                    if (RemoteSigProviderStore.supportsType(provider, sigType)) {
                        return provider;
                    }
                }
                throw new ServiceException(
                        "Cannot start remote signature process because no remote signature provider is configured for the requested signature type '" + sigType + "'", 400);
            } else {
                return providers.get(0);
            }
        }
        for (RemoteSigProv p : providers) {
            if (p.getId().equals(providerId)) {
                if (sigType <= 0 || RemoteSigProviderStore.supportsType(p, sigType)) {
                    return p;
                }
                throw new ServiceException(
                        "Cannot start remote signature process because the remote signature provider with ID '"
                                + providerId + "' does not support the requested signature type '" + sigType + "'", 400);
            }
        }
        throw new ServiceException(
                "Cannot start remote signature process because no remote signature provider is configured.", 400);
    }

    /**
     * Writes history rows for one phase of a remote signature process: one row per document, or a
     * single row without document data when docs is null or empty. Rows are skipped with a
     * warning, not an error, when there is neither an identity, a signer id nor a technical
     * session, or when the remote process id is null.
     */
    protected void logRemoteSignatureUse(String remoteProcessId, int phase, int providerType, List<DocumentItem> docs,
            WorkflPortfolio portfolio, WorkflPfStep step, Integer attempts, RequestContext appContext, Connection connection)
            throws ServiceException, HttpException, SQLException {
        Long signerId = getSignerId();
        if (sessionContext.getIdentity() == null && signerId == null && !ServiceFactory.isTechnicalSession(sessionContext)) {
            Log.warn("Cannot log remote signature use as there is no user id in the session.");
            return;
        }
        if (remoteProcessId == null) {
            Log.warn("Cannot log remote signature use as there is no remote signature process id.");
            return;
        }
        Date now = new Date();
        InetAddress addr = getClientAddress();
        String hostAddr = addr == null ? null : addr.getHostAddress();
        String clientAgentInfo = getRequest().getUserAgent();
        // For external sessions the session e-mail is kept and stored as the user name when the
        // entry has no signer id.
        String userId = null;
        if (sessionContext instanceof ExternalSessionContext) {
            userId = ((ExternalSessionContext) sessionContext).getEmail();
        }
        Long orgId = getOrgId();
        // The portfolio's org id is used when the session has none.
        if (orgId == null && portfolio != null) {
            orgId = portfolio.getOrgId();
        }
        RemoteSigHistoryStore hstrStore = new RemoteSigHistoryStore(appContext, getDbOptions());

        List<RemoteSigHstry> hstrList = new ArrayList<>();
        RemoteSigHstry hstr = hstrStore.createEntry(signerId, connection);
        if (hstr.getSignerId() == null) {
            hstr.setUserName(userId);
        }
        hstr.setOrgId(orgId);
        hstr.setRemoteProcessId(remoteProcessId);
        hstr.setProviderType((long) providerType);
        hstr.setPhase((long) phase);
        hstr.setDate(now);
        hstr.setHostAddress(hostAddr);
        hstr.setClientInfo(clientAgentInfo);
        hstr.setAttempts(attempts);
        if (portfolio != null) {
            hstr.setPortfolioId(portfolio.getId());
        }
        if (step != null) {
            hstr.setStepId(step.getId());
        }
        if (CollectionUtils.isNullOrEmpty(docs)) {
            hstrList.add(hstr); // Document number is non-determinable
        } else {
            for (DocumentItem docItem : docs) {
                RemoteSigHstry hstrCl;
                try {
                    // Each document gets a clone of the prepared entry so the shared fields are
                    // set once; only item id and document name differ between rows.
                    hstrCl = (RemoteSigHstry) hstr.clone();
                } catch (CloneNotSupportedException ex) {
                    throw new ServiceException(ex.getMessage(), 500, ex);
                }
                hstrCl.setItemId(docItem.getItemId());
                hstrCl.setDocumentName(docItem.getFileName());
                hstrList.add(hstrCl);
            }
        }
        try {
            // All rows are inserted together; a PdfException from the store becomes a 500
            // ServiceException, while SQL errors propagate unchanged.
            hstrStore.insertAll(hstrList, orgId, connection);
        } catch (PdfException ex) {
            Log.error(ex);
            throw new ServiceException("Cannot store remote signature history entry in database: " + ex.getMessage(), 500,
                    ex);
        }
    }

    /**
     * Starts a remote signature for a batch of documents and returns the map the client needs to
     * continue. Steps: register a new process, pick a provider for the process's action type,
     * check the account for the provider kind, compute a hash per document, then create the
     * request at the provider and write phase 1 history. Each DocumentItem keeps hash, digester,
     * signing time and format data so verifySignedDocument can rebuild the same hash later.
     */
    protected Map<String, Object> startRemoteSignature(RequestContext appContext, Connection connection, Long remSigProvId,
            RemSigProvAccnt store, boolean removeSignerIcon, Map<String, Object> annotationImageData,
            List<DocumentItem> docs, IdProfile profile)
            throws SignatureException, ParseException, IOException, HttpException, ServiceException, SQLException, DocumentException {
        Log.debug("Create remote signature process for signer: " + store + " with " + CollectionUtils.sizeOf(docs) + " documents and total size of " + String.format(Locale.ROOT, "%.3f", (DocumentItem.getTotalSize(docs) / (1024f * 1024f))) + "MB.");
        if (CollectionUtils.isNullOrEmpty(docs)) {
            throw new ServiceException("Could not create a new signature process as no documents are provided.", 500);
        }
        // create new signature process
        RemoteSignatureProcess sp = newSignatureProcess();
        sp.setDocuments(docs);
        // The process is registered in the store and made the session's current one before any
        // validation below, so it stays registered even when a later check throws.
        String signatureProcessId = getProcessStore().register(sp, getOrgId());
        Integer sigFormatType = sp.getActionType(connection);
        RemoteSigProv remSigProv = selectRemoteSigProv(remSigProvId, sigFormatType.intValue(), appContext, connection);
        if (remSigProv == null)
            throw new ServiceException(
                    "User is not allowed to use the remote signature provider with ID '" + remSigProvId + "'.", 405);

        WorkflowConf conf = getWorkflowConf(getOrgId(), appContext, connection);
        // A positive delay moves the signing time that many seconds into the future, e.g. 30 sets
        // it 30000 ms ahead. The same time is used for every document in the batch and is stored
        // on each item.
        int delaySeconds = conf.getRemoteSignatureDelay();

        int providerType = remSigProv.getType().intValue();
        boolean singleDocSig = SignatureTypes.isSingleDocument(sigFormatType.intValue());
        boolean signMeUsage = ProviderKinds.isSignMe(providerType);
        boolean swisscomUsage = ProviderKinds.isSwisscom(providerType);
        boolean docusignDsaUsage = ProviderKinds.isDocusign(providerType);
        boolean digitalSeal = SignatureTypes.isDigitalSeal(sigFormatType.intValue());
        // Only the three provider kinds tested here are supported; any other fails with 501 before
        // any document is touched.
        if (!signMeUsage && !swisscomUsage && !docusignDsaUsage) {
            throw new ServiceException("Cannot start remote signature process because an unknown remote signature provider with type '"
                    + ProviderKinds.getName(remSigProv.getType()) + "' is configured.", 501);
        }
        // Digital seals and the swisscomUsage kind need no user account; the other kinds require
        // one, and an account with an id is loaded through AccountStore.
        if(digitalSeal) {
            Log.info("Will not check remote signature provider account as the workflow action is a digital seal and no account is required for that.");
        } else if (swisscomUsage) {
            Log.info("Will not check remote signature provider account as Swisscom Multiple Authentication Broker will automatically register and identify the user.");
        } else {
            if (store == null)
                throw new ServiceException("Neither found a remote signature provider account for user nor a username was given. User should register at the remote signature provider '" + remSigProv.getName() + "' first.", 412);
            if (store.getId() != null) {
                new AccountStore(appContext, getDbOptions()).load(store.getId(), connection);
            }
        }
        sp.setProviderId(remSigProv.getId());
        Date sigTime;
        if (delaySeconds > 0) {
            sigTime = new Date( System.currentTimeMillis() + (delaySeconds * 1000));
        } else {
            sigTime = new Date();
        }

        // Account checks for personal signatures: the signMeUsage kind needs a username or
        // identity id and at most 64 documents, and the docusignDsaUsage kind needs both a
        // username and a password.
        if (!digitalSeal) {
            if(swisscomUsage) {
                Log.info("Will not check remote signature provider account and profile data as Swisscom Multiple Authentication Broker will automatically register and identify the user.");
            }
            else if (signMeUsage) {
                if (store == null || (
                        (HtmlTemplateUtils.isEmpty(store.getUsername()) && HtmlTemplateUtils.isEmpty(store.getIdentityId())))
                )
                    throw new ServiceException("Cannot start the remote signature process using '" + ProviderKinds.getName(remSigProv.getType()) + "' since your sign-me username is missing. ", 412);
                int docCount = docs.size();
                if (docCount > 64)
                    throw new ServiceException("Cannot sign more than 64 documents in one sign request to signme.", 400);
            }
            else if(docusignDsaUsage) {
                if(store == null || HtmlTemplateUtils.isEmpty(store.getUsername()))
                    throw new ServiceException("Cannot start the remote signature process using '" + ProviderKinds.getName(remSigProv.getType()) + "' since your Docusign DSA username is missing. ", 412);
                if(HtmlTemplateUtils.isEmpty(store.getPassword()))
                    throw new ServiceException("Cannot start the remote signature process using '" + ProviderKinds.getName(remSigProv.getType()) + "' since your Docusign DSA password is missing. ", 412);
            }
        }
        // Annotation type 6 is loaded once and passed as annotation2, the initials annotation, to
        // every merge below.
        SigAnnotation sigAnnotation = getSigAnnotation(6, appContext, connection);
        // Caches one annotation per type within this call, so each type is loaded at most once per
        // batch.
        Map<Integer, SigAnnotation> sigAnnotations = new HashMap<>(); //cache of the annotations per annotation type

        //create the hash to sign for every document
        cancelCount = 0;
        totalCount = docs.size();
        for (DocumentItem sigProDoc : docs) {
            byte [] pdfContent = getDocumentBytes(sigProDoc, appContext, connection);
            Log.info("Calculating hash for document '" + sigProDoc.getFileName() + "'.");
            currentDocumentName = sigProDoc.getFileName();
            cancelCount++;
            if (canceled)
                throw new ServiceException(
                        "The remote signature creation of " + totalCount + " document was canceled.", 422);

            Digester digester;
            byte[] bytesToSign;
            SignatureFormat sigFormat;
            if (HtmlTemplateUtils.isPdf(pdfContent)) {
                int sigAnnotType = SignatureTypes.getAnnotationType(sigProDoc.getActionType());
                // External sessions use annotation types offset by 1000 from the type derived from
                // the action.
                if(sessionContext instanceof ExternalSessionContext)
                    sigAnnotType += 1000;
                SigAnnotation annot = sigAnnotations.get(sigAnnotType);
                if (annot == null) {
                    annot = getSigAnnotation(sigAnnotType, appContext, connection);
                    sigAnnotations.put(sigAnnotType, annot);
                }

                Log.info("Preparing PDF document '" + sigProDoc.getFileName() + "' to be signed remotely.");
                sigFormat = SignatureFormat.PADES;
                try {
                    PdfDocument pdf = new PdfDocument(pdfContent);
                    // Encrypted PDFs keep their parsed object on the item, and
                    // verifySignedDocument then uses that object directly instead of parsing the
                    // bytes again.
                    if (pdf.isEncrypted()) {
                        sigProDoc.setPdfDocument(pdf);
                    }
                    PDFAnnotationDataItem[] annotationItems = sigProDoc.getAnnotations();
                    List<PDFAnnotationDataItem> newAnnotationItems = null;
                    // Each client annotation is merged with the stored settings and stamped with
                    // portfolio and step information before it replaces the item's annotations.
                    if (annotationItems != null) {
                        newAnnotationItems = new ArrayList<>();
                        WorkflPortfolio withPortfolio = sigProDoc.getItemRef().getPortfolio();
                        WorkflPfStep withPortfolioStep = sigProDoc.getItemRef().getStep();
                        for(PDFAnnotationDataItem fromServiceCall: annotationItems) {
                            PDFAnnotationDataItem mergedItem = mergeAnnotationSettings(fromServiceCall, annot, sigAnnotation,
                                    profile, removeSignerIcon, annotationImageData, null, appContext, connection);
                            setSignatureInfo(withPortfolio, withPortfolioStep, getSignerId(), sigTime, mergedItem, false,
                                    appContext, connection);
                            newAnnotationItems.add(mergedItem);
                        }
                    }
                    sigProDoc.setAnnotations(CollectionUtils.toArrayOfElementType(newAnnotationItems));
                    // The configured hash algorithm is stored on the item so the finish step uses
                    // the same algorithm even if the configuration changes in between.
                    int hashAlgOid = conf.getHashAlgorithm();
                    sigProDoc.setHashAlgorithm(Integer.valueOf(hashAlgOid));
                    // prepareSignature returns the bytes the signature must cover, using the
                    // annotations and form fields just set; their digest is what the provider
                    // signs.
                    byte[] hashedPdf = pdf.prepareSignature(hashAlgOid, sigTime,
                            sigProDoc.getAnnotations(), sigProDoc.getFormFields(), sigProDoc.getFormFieldsReadOnly().booleanValue());
                    digester = new DefaultDigester();
                    digester.update(hashedPdf);
                    bytesToSign = digester.digest();
                } catch (Exception e) {
                    throw wrapException("Cannot parse pdf document '" + sigProDoc.getFileName() + "' for remote signing", e);
                }
            }
            else if(HtmlTemplateUtils.isXml(pdfContent, null)) {
                Log.info("Preparing XML document '" + sigProDoc.getFileName() + "' to be signed remotely.");
                sigFormat = SignatureFormat.XADES;
                try {
                    digester = new DefaultDigester();
                    // XML documents are hashed through a new XAdES signature; its id and namespace
                    // mapping are stored so the identical signature element can be rebuilt after
                    // signing.
                    XmlDocument originalDoc = XmlParser.parse(pdfContent);
                    XmlSignature xmlSignature = createXadesSignature(originalDoc, null, null, digester, sigTime);
                    sigProDoc.setXmlSignatureId(xmlSignature.getSignatureId());
                    sigProDoc.setNamespaceMapping(xmlSignature.getNamespaceMapping());

                    byte[] currentHash = xmlSignature.getHashToSign(true);
                    if (1 != 0) {
                        bytesToSign = currentHash;
                    } else {
                        bytesToSign = DigestInfoUtil.encode(currentHash, xmlSignature.getDigestAlgorithm());
                    }
                } catch (Exception e) {
                    throw wrapException("Cannot parse xml document '" + sigProDoc.getFileName() + "' for remote signing", e);
                }
            }
            else {
                // Any other content is signed as a detached CMS signature over the digest of the
                // raw bytes.
                digester = new DefaultDigester();
                digester.update(pdfContent);
                bytesToSign = digester.digest();
                sigFormat = SignatureFormat.CADES_DETACHED;
            }
            // For the signMeUsage kind each item also gets a provider document built from its
            // content and the format, single-document and seal flags.
            if (signMeUsage) {
                sigProDoc.setSignMeDocument(SignMeHelper.createDocument(pdfContent, sigFormat, singleDocSig, digitalSeal,
                        SignMeIdentity.isIdentityId(AccountStore.getSignMeUsername(store))));
            }
            sigProDoc.setHashToSign(bytesToSign);
            sigProDoc.setDigester(digester);
            sigProDoc.setSigningTime(sigTime);
        }
        // processUrl is where the provider sends the user back after signing.
        String processUrl = getBaseUrl() + "/rest/signatureportal/v1/ui/SignatureProcess/" + signatureProcessId;
        SwisscomSession swisscomSession = null;
        // A temporary sign unit session is opened for seals with the signMeUsage kind and for
        // every swisscomUsage request; the finally block below closes it on every path.
        if (signMeUsage && digitalSeal || swisscomUsage) {
            swisscomSession = new SwisscomSessionFactory(appContext, null).create(remSigProv, connection);
        }
        // Starts from the portfolio redirect map for the provider and adds the process state keys
        // below.
        Map<String, Object> ret = getPortfolioRedirectMap(remSigProv);

        try {
            if(signMeUsage) {
                Log.info("Create SignMeRemoteSigner instance");
                String usernameOrIdentifier;
                // For a seal the identity id is built from the issuer name and the decimal serial
                // number of the first certificate of the sign unit; for a signature it comes from
                // the account.
                if (digitalSeal) {
                    // get the identity ID from the certificate of the temporary sign unit
                    EncodedCertificate2 encCert = swisscomSession.getCertificates()[0];
                    String certSerial = encCert.getSerialNumber().toString(10);
                    usernameOrIdentifier = SignMeRemoteSigner.buildIdentityId(encCert.getIssuer().getName(), certSerial);
                } else {
                    usernameOrIdentifier = AccountStore.getSignMeUsername(store);
                }
                if (HtmlTemplateUtils.isEmpty(usernameOrIdentifier))
                    throw new ServiceException(
                            "Signme account does not contain neither a signme username nor an identity ID.", 500);
                SignMeRemoteSigner signMeRemoteSigner = SignMeRemoteSigner.create(remSigProv);
                //Create remote signature process
                SignMeProcess signMeProcess;
                // Seal flow: the process is created, its authentication data is hashed, signed by
                // the sign unit, converted to X9.62 form and sent back, so no user interaction or
                // redirect is needed.
                if (digitalSeal) {
                    signMeProcess = signMeRemoteSigner.createProcess(usernameOrIdentifier, null, docs, null);
                    //Sign the process id to authenticate the creation of the process
                    byte[] cmsSigForLogin = signMeRemoteSigner.getProcessAuthData(usernameOrIdentifier, signMeProcess.getId());
                    EncodedSignature encSig = new EncodedSignature();
                    encSig.update(cmsSigForLogin);
                    byte [] toConvert = encSig.digest();
                    byte [] converted;
                    try {
                        converted = SignatureConverter.toX962(swisscomSession.sign(toConvert, false));
                    }
                    catch (Exception e) {
                        throw new HttpException("Could not convert the seal-me process authentication signature to X9.62 format: " + e.getMessage());
                    }
                    signMeRemoteSigner.authenticate(converted);
                    ret.put("redirect", null);
                } else {
                    String url;
                    String redirectMethod;
                    // Identity ids use POST with only the LO=M parameter; usernames use GET with
                    // USERNAME and LO=M appended to the provider URL.
                    if(SignMeIdentity.isIdentityId(usernameOrIdentifier)) {
                        signMeProcess = signMeRemoteSigner.createIdentityProcess(usernameOrIdentifier, null, docs, SignMeRedirect.forUrl(processUrl));
                        url = UrlUtil.appendParameter(signMeProcess.getUrl(), ParamUtil.param("LO", "M"));
                        redirectMethod = "POST";
                        ret.put("signmeidentifierid", usernameOrIdentifier);
                    } else {
                        signMeProcess = signMeRemoteSigner.createProcess(usernameOrIdentifier, null, docs, SignMeRedirect.forUrl(processUrl));
                        url = UrlUtil.appendParameter(
                                UrlUtil.appendParameter(signMeProcess.getUrl(), ParamUtil.param("USERNAME", usernameOrIdentifier)),
                                ParamUtil.param("LO", "M"));
                        redirectMethod = "GET";
                    }
                    ret.put("redirect", url);
                    ret.put("remsignatureprocessurl", url);
                    ret.put("redirectmethod", redirectMethod);
                }
                Log.info("partner created signatureProcess with id: " + signMeProcess.getId() + " for user '" + usernameOrIdentifier + "'");
                Log.info("signatureProcessURL: " + signMeProcess.getUrl());
                Log.info("signatureProcessURL valid until: " + signMeProcess.getValidUntil());
                sp.setRemoteProcessId(signMeProcess.getId());
                ret.put("remsignatureprocessid", signMeProcess.getId());
                ret.put("sigprocessid", signatureProcessId);
                ret.put("mobileapp", Boolean.FALSE);
                // Seals report SIGNED at once; signatures report REQUESTED until the user
                // completes them at the provider.
                ret.put("signaturestate", (digitalSeal) ? "SIGNED" : String.valueOf(SignMeState.REQUESTED));
            }
            else if(swisscomUsage) {
                Log.info("Create SwisscomRemoteSigApi instance");
                List<SwisscomDocument> docList = new ArrayList<>();
                // Only the hashes, not the full documents, are sent to this provider kind, each
                // named after its file name.
                for (DocumentItem sdp : docs) {
                    byte [] binaryDoc = sdp.getHashToSign();
                    SwisscomDocument currentDoc = new SwisscomDocumentImpl(binaryDoc, connection);
                    currentDoc.setName(sdp.getFileName());
                    docList.add(currentDoc);
                }
                Map<String, String> replaceMap = new HashMap<>();
                replaceMap.put("%numofdocs%", String.valueOf(docList.size()));

                SwisscomApi swisscomRemoteSig = SwisscomApi.create(swisscomSession, remSigProv);
                String acrv = remSigProv.getAcr();
                SwisscomRequest swisscomRequest;
                DefaultDigester digester = new DefaultDigester();
                boolean signingUnit = false;
                boolean mobileApp = false;
                String bindingMessageFormatValue = null;
                String bindingMessageValue = null;
                String defaultText = null;
                // The binding message and its format are prepared only for non-seal requests; the
                // message text is chosen by document count and includes the file name when a
                // single document is signed.
                if(!digitalSeal) {
                    mobileApp = (providerType == 4);
                    bindingMessageFormatValue = getLocale();
                    if (docList.size() == 1) {
                        replaceMap.put("%docname%", docs.get(0).getFileName());
                        bindingMessageValue = getMessage("70000072", replaceMap);
                    } else {
                        bindingMessageValue = getMessage("70000065", replaceMap);
                    }
                }

                if(!digitalSeal) {
                    swisscomRequest = swisscomRemoteSig.createSignatureRequest(null, defaultText, SwisscomApi.DEFAULT_MODE,
                            docList.toArray(new SwisscomDocument[0]), digester, singleDocSig,
                            signatureProcessId);
                } else {
                    swisscomRequest = swisscomRemoteSig.createSealRequest(acrv, mobileApp, defaultText,
                            docList.toArray(new SwisscomDocument[0]), signingUnit, digester, bindingMessageValue, bindingMessageFormatValue);
                }
                // The request object is kept on the process; checkSignatureProcess later polls it
                // and reads the signatures from it.
                sp.setRemoteProcessId(swisscomRequest.getRequestId());
                sp.setSwisscomRequest(swisscomRequest);
                ret.put("sigprocessid", signatureProcessId);
                if(digitalSeal) {
                    ret.put("signaturestate", "SIGNED");
                    ret.put("redirect", null);
                    ret.put("mobileapp", Boolean.FALSE);
                } else  {
                    ret.put("signaturestate", "PENDING");
                    ret.put("redirect", swisscomRequest.getRedirectUrl());
                    // A request without a redirect URL is reported as a mobile-app flow.
                    ret.put("mobileapp", swisscomRequest.getRedirectUrl() == null);
                }
            }
            else if (docusignDsaUsage) {
                // This provider kind signs synchronously: each hash is signed by the appliance
                // with the account credentials and stored as the item's signature, and the local
                // process id is reused as the remote id.
                try {
                    String docSignApplianceUrl = remSigProv.getApplianceUrl();
                    DocusignAppliance appliance = new DocusignAppliance(docSignApplianceUrl);
                    DefaultDigester dig = new DefaultDigester();
                    for(DocumentItem di : docs) {
                        di.setSignature(appliance.sign(di.getHashToSign(), dig, store.getUsername(), store.getPassword()));
                    }
                    sp.setRemoteProcessId(signatureProcessId);
                    ret.put("sigprocessid", signatureProcessId);
                    ret.put("redirect", null);
                    ret.put("mobileapp", Boolean.FALSE);
                    ret.put("signaturestate", "SIGNED");
                }
                catch (Exception e) {
                    throw new ServiceException("Cannot perform Docusign signature appliance signature process: " + e.getMessage(), 500, e);
                }
            }

        } finally {
            // Runs on success and on failure, so the temporary sign unit is closed on both paths.
            if(swisscomSession != null) {
                Log.trace("Closing the temporary sign unit " + swisscomSession + " since the Swisscom or seal-me seal request has ended (simple signature request).");
                swisscomSession.close();
            }
        }

        // Successful remote signature process must be logged for history and reporting.
        for (WorkflowItemRef ref : sp.getItemRefs()) {
            // One history batch is written per item reference, each covering all documents of this
            // call.
            WorkflPortfolio p = ref.getPortfolio();
            Integer a = ref.getAttempts(connection);
            WorkflPfStep s = ref.getStep();
            logRemoteSignatureUse(sp.getRemoteProcessId(), 1, providerType, docs, p, s, a,
                    appContext, connection);
        }
        return ret;
    }

    /**
     * Stamps the merged annotation with two key/value pairs that end up in the signed PDF: a
     * serialized attribute map under 'SecSignSP-<portfolio>' or
     * 'SecSignSP-<portfolio>-Step-<step>', and the portfolio TAN under
     * 'SecSignSP-TAN-<portfolio>'. getPdfInfo reads the TAN key back to find the portfolio.
     * Example: portfolio 12 and step 5 give the keys 'SecSignSP-12-Step-5' and 'SecSignSP-TAN-12'.
     * Nothing is stamped without a portfolio or an item.
     */
    protected static void setSignatureInfo(WorkflPortfolio withPortfolio,
            WorkflPfStep withPortfolioStep, Long signer, Date sigTime,
            PDFAnnotationDataItem mergedItem, boolean isSimpleSignature,
            RequestContext appContext, Connection conn
            ) throws SQLException {
        if(withPortfolio == null)
            return;
        if(mergedItem == null)
            return;
        String attribNamespace = "SecSignSP-" + withPortfolio.getId();
        Map attachedAttributes = withPortfolio.getAttributes();
        attachedAttributes.put("signer", signer);
        attachedAttributes.put("simplesig", isSimpleSignature);
        if(withPortfolioStep != null) {
            attribNamespace = attribNamespace + "-Step-" + withPortfolioStep.getId();
            attachedAttributes.put("workflowstepid", withPortfolioStep.getId());
            // The step's action type is looked up by its action id on the given connection and
            // stored with the attributes.
            WorkflowActionTypeStore actionTypeStore = new WorkflowActionTypeStore(appContext, null);
            attachedAttributes.put("wflactiontype", actionTypeStore.getActionType(withPortfolioStep.getActionId(), conn));
        }
        if(sigTime != null) {
            attachedAttributes.put("signingtime",
                    DateUtil.format(sigTime));
        }
        String attachedAttributeName = "SecSignSP-TAN-" + withPortfolio.getId();
        mergedItem.setSignatureInfoKeys(new String[] { attribNamespace, attachedAttributeName });
        mergedItem.setSignatureInfoValues(new String[] { SignatureInfoUtil.serialize(attachedAttributes, false), withPortfolio.getTan() });
    }

    /**
     * Collects page, signature and form field data for a PDF into a map, optionally adding auto
     * signature positions and extended information. A failure on a single field is logged and
     * recorded under 'error' while the loop continues, so one bad field does not hide the others.
     */
    private final Map<String, Object> getPdfInfo(PdfDocument doc, String descStr, WorkflowContext workflowContext,
            boolean autoSignatureEnabled, boolean empty, RequestContext appContext, Connection conn
            ) throws ParseException, HttpException, SQLException, PdfEncryptedException, ServiceException {
        Map<String, Object> docCompl = new HashMap<>();
        if(doc == null)
            return docCompl;
        docCompl.put("pdfencrypted", doc.isEncrypted());
        docCompl.put("numberofpages", doc.getPageCount());
        docCompl.put("numberofsigs", doc.getSignatureCount());
        docCompl.put("numberofsimplesigs", doc.getSimpleSignatureCount());
        docCompl.put("sigcheck", null);
        List pageDimensions = doc.getPageInfos().stream()
                .map(PdfPageInfo::toDimensions)
                .collect(Collectors.toList());
        docCompl.put("pagedimensions", pageDimensions);
        Map<String, Object> m = new LinkedHashMap<>();
        // Signature fields are keyed by name; a duplicate name is logged and the later field
        // replaces the earlier one.
        for (SignatureFormField sigFormField : doc.getSignatureFormFields()) {
            try {
                String name = sigFormField.getName();
                Map<String, Object> sffValue = new HashMap<>();
                sffValue.put("name", name);
                sffValue.put("page", sigFormField.getPage());
                sffValue.put("rect", sigFormField.getRect().toArray());
                if (m.containsKey(name)) {
                    Log.warn("The map with all empty signature formfields already contains a signature formfield with name '" +
                            name + "'.");
                }
                m.put(name, sffValue);
            } catch (Exception e) {
                Log.error(e);
                docCompl.put("error", e.getMessage());
            }
        }
        docCompl.put("sigformfields", m);
        m = new LinkedHashMap<>();
        for (FormFieldItem ff : doc.getFormFields()) {
            try {
                String name = ff.getName();
                if (name == null) {
                    Log.warn("Formfield does not have a name. Skip the formfield as it cannot be addressed.");
                    continue;
                }
                Map<String, Object> ffvalues = new HashMap<>();
                ffvalues.put("name", name);
                ffvalues.put("page", ff.getPage());
                Rect r = ff.getRect();
                ffvalues.put("rect", r.toArray());
                ffvalues.put("type", ff.getType());
                ffvalues.put("hasvalue", ff.hasValue());
                ffvalues.put("setvalue", ff.isSetValue());
                ffvalues.put("value", ff.getValue());
                ffvalues.put("virtual", Boolean.FALSE);
                if (ff instanceof ButtonFormField) {
                    ffvalues.put("buttontype", ((ButtonFormField) ff).getButtonType());
                }
                else if (ff instanceof TextFormField)
                    ffvalues.put("multiline", ((TextFormField)ff).isMultiline());
                else if (ff instanceof ChoiceFormField) {
                    List<ChoiceOption> choiceOptions = ((ChoiceFormField)ff).getOptions();
                    if(!choiceOptions.isEmpty()) {
                        List<Map<String, Object>> choices = new ArrayList<>(choiceOptions.size());
                        for (ChoiceOption choice : choiceOptions) {
                            Map<String, Object> choiceValue = new HashMap<>();
                            choiceValue.put("value", choice.getValue());
                            choiceValue.put("displayValue", choice.getDisplayValue());
                            choices.add(choiceValue);
                        }
                        ffvalues.put("options", choices);
                    }
                }
                // Other form fields are keyed by name plus page, e.g. 'Text1@p0', so the same name
                // on different pages is kept apart; unnamed fields are skipped.
                String name1 = name + "@p" + ff.getPage();
                if (m.containsKey(name1))
                    Log.warn("The map with all formfields already contains a formfield with name '" + name1 + "'.");
                m.put(name1, ffvalues);
            } catch (Exception e) {
                Log.error(e);
                docCompl.put("error", e.getMessage());
            }
        }
        docCompl.put("formfields", m);

        if(autoSignatureEnabled) {
            Long orgId = getOrgId();
            WorkflowConf conf = getWorkflowConf(orgId, appContext, conn);
            String descr;
            // The cache key is the hex document id and instance id when the PDF has an id, else
            // descStr, so cached positions are reused for the same document within the session.
            if(doc.getDocumentId() != null) {
                descr = ByteUtil.toHex(doc.getDocumentId()) + "," + ByteUtil.toHex(doc.getInstanceId());
            } else
                descr = descStr;
            List<Map<String, Object>> signatureSigPositions = null;
            List<Map<String, Object>> sealSigPositions = null;
            List<AutoSignaturePosition> autoSignaturePositions = null;
            if(conf.isAutoSignaturePositionsEnabled())
            {
                List<AutoSignaturePosition> cachedPositions = sessionContext.getCachedAutoSignaturePositions(descr);
                if (cachedPositions != null)
                    autoSignaturePositions = cachedPositions;
                else {
                    try {
                        // A null search result is cached as an empty list so the search is not
                        // repeated; a failing search is logged and nothing is cached.
                        autoSignaturePositions = AutoSignatureFinder.find(doc, descStr, workflowContext, orgId, appContext, conn);
                        if (autoSignaturePositions != null)
                            sessionContext.cacheAutoSignaturePositions(descr, autoSignaturePositions);
                        else
                            sessionContext.cacheAutoSignaturePositions(descr, new ArrayList());
                    } catch (Exception ex) {
                        Log.error(ex);
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(autoSignaturePositions)) {
                for (AutoSignaturePosition autoPos : autoSignaturePositions) {
                    if(autoPos != null) {
                        Map<String, Object> asp = new HashMap<>();
                        asp.put("name", autoPos.getName() + "-" + autoPos.getIndex());
                        asp.put("page", autoPos.getPage());
                        // Bounds are converted to a top-based rectangle [minX, top, maxX, bottom]
                        // by subtracting y from the page height; e.g. bounds y 100..150 on an
                        // 800-high page give 650 and 700.
                        asp.put("rect", new double[]{
                                autoPos.getBounds().getMinX(), autoPos.getPageHeight() - autoPos.getBounds().getMaxY(),
                                autoPos.getBounds().getMaxX(), autoPos.getPageHeight() - autoPos.getBounds().getMinY()});
                        asp.put("type", "Sig");
                        asp.put("hasvalue", Boolean.FALSE);
                        asp.put("setvalue", Boolean.FALSE);
                        asp.put("value", null);
                        asp.put("virtual", Boolean.TRUE);
                        asp.put("teasertext", autoPos.getTeaserText());
                        asp.put("isautoseal", autoPos.isAutoSeal());
                        asp.put("wflactiontypeid", autoPos.getActionTypeId());
                        if (autoPos.isAutoSeal()) {
                            if (sealSigPositions == null)
                                sealSigPositions = new ArrayList<>();
                            sealSigPositions.add(asp);
                        }
                        else {
                            if (signatureSigPositions == null)
                                signatureSigPositions = new ArrayList<>();
                            signatureSigPositions.add(asp);
                        }
                    }
                }
            }
            // Positions are computed and cached regardless, but only returned when the session has
            // the AUTO_SIGNATURE_POSITIONS right; seal and signature positions go under separate
            // keys.
            if (sessionContext.hasPermission(UserRight.AUTO_SIGNATURE_POSITIONS, appContext, conn)) {
                if (CollectionUtils.isNotEmpty(signatureSigPositions))
                    docCompl.put("autosignaturesigpos", signatureSigPositions);
                if (CollectionUtils.isNotEmpty(sealSigPositions))
                    docCompl.put("autosealsigpos", sealSigPositions);
            }
        }

        //additional document info for an extended document request
        if(empty) {
            // Scans the revisions for an Info entry whose key starts with 'SecSignSP-TAN-', as
            // written by setSignatureInfo; the part after the second dash is the portfolio id and
            // the entry's value is the TAN. Example: 'SecSignSP-TAN-12' splits into 'SecSignSP',
            // 'TAN' and '12'. The scan stops at the first revision that yields a portfolio id.
            PdfVersionList versions = doc.getVersions();
            String transactionId = null;
            Long portfolioId = null;
            for (PdfVersion version : versions) {
                PdfObject cat = (PdfObject) version.getTrailer().resolve("Root");
                if(cat != null) {
                    PdfObject dict = (PdfObject) cat.resolve("Info");
                    if(dict != null) {
                        Iterator attribNames = dict.getKeys().iterator();
                        while(attribNames.hasNext()) {
                            String attribKey = (String) attribNames.next();
                            if (attribKey.startsWith("SecSignSP-TAN-")) {
                               String [] portfolioIdAndTan = attribKey.split("-");
                               if(portfolioIdAndTan != null && portfolioIdAndTan.length > 2) {
                                portfolioId = Long.valueOf(portfolioIdAndTan[2]);
                               }
                               transactionId = ((PdfString) dict.get(attribKey)).getText();
                               break;
                            }
                        }
                    }
                }
                if(portfolioId != null)
                    break;
            }
            Map<String, Object> pdfDocInfo = new HashMap<>();
            if (doc.getDocumentId() != null) {
                pdfDocInfo.put("pdfdocid", ByteUtil.toHex(doc.getDocumentId()));
            } else
                pdfDocInfo.put("pdfdocid", null);
            pdfDocInfo.put("portfolioid", portfolioId);
            pdfDocInfo.put("transactionid", transactionId);
            // Existence is checked by counting portfolios with that id in the session org, so a
            // portfolio belonging to another org reports false.
            if(portfolioId != null) {  //check if portfolioexists
                PortfolioStore portfolioStore = new PortfolioStore(appContext, getDbOptions());
                WorkflPortfolio portfolio = new WorkflPortfolio();
                portfolio.setId(portfolioId);
                portfolio.setOrgId(getOrgId());
                long portfolioCount = portfolioStore.count(portfolio, conn);
                pdfDocInfo.put("portfolioexists", (portfolioCount > 0L));

            } else
                pdfDocInfo.put("portfolioexists", Boolean.FALSE);

            List<Map<String, Object>> sigHashesMapList = new ArrayList<>();
            try {
                // Signature hashes are listed per signer index with algorithm and signing time.
                // Verifier errors with code -9 are not logged, all other errors are, and in every
                // error case the list built so far is returned.
                SignatureVerifier sigVerifier = SignatureVerifierFactory.create(doc.getBytes(), null, false);
                int sigCount = sigVerifier.getSignerCount();
                for(int i = 0; i < sigCount; i++) {
                    byte [] sigHash = sigVerifier.getSignatureHash(i);
                    String sigHashAlg = sigVerifier.getHashAlgorithm(i).getName();
                    Date sigTime = sigVerifier.getSigningTime(i);
                    Map<String, Object> hashListMap = new HashMap<>();
                    hashListMap.put("hash", ByteUtil.toHex(sigHash));
                    hashListMap.put("alg", sigHashAlg);
                    hashListMap.put("sigtime", sigTime);
                    hashListMap.put("signerindex", i);
                    sigHashesMapList.add(hashListMap);
                }

            } catch(Exception e) {
                if (e instanceof SignatureVerificationException) {
                    SignatureVerificationException sve = (SignatureVerificationException) e;
                    if (sve.getErrorCode() != -9) {
                        Log.error(e.getMessage());
                        Log.error(e);
                    }
                }
                else {
                    Log.error(e.getMessage());
                    Log.error(e);
                }
            }
            pdfDocInfo.put("sighashes", sigHashesMapList);
            docCompl.put("extdocinfo", pdfDocInfo);
        }
        return docCompl;
    }

    /**
     * Four state names count as signed; any other value, including null, does not.
     */
    protected static boolean isSignedStatus(String state) {
        return "SIGNED".equals(state) || "OK_UNVERIFIED".equals(state) || "OK_VERIFIED".equals(state) ||
                "OK_FINISHED".equals(state);
    }

    //------------------------ REMOTE SIGNATURE / REMOTE SIGNATURE PROCESS -----------------------------
    private final RemoteSignatureProcess newSignatureProcess() {
        // create new process
        RemoteSignatureProcess sp = new RemoteSignatureProcess(getOrgId());
        // A session user id of 0 leaves the process without a user id; remembering the process in
        // the session is what lets resolveSignatureProcess find it through the session fallback.
        if (sessionContext.getUserId() != 0)
            sp.setUserId(sessionContext.getUserId());
        // remember it as the current process of the session
        sessionContext.setCurrentSignatureProcess(sp);
        return sp;
    }

    /**
     * Polls or reads the provider result for a remote process and, once signing is complete,
     * embeds and verifies each signature. State NONE is returned for non-remote processes or when
     * no remote id exists yet. A finished result is cached on the process, so later calls return
     * it without contacting the provider; unfinished results are recomputed on each call.
     */
    protected Map<String, Object> checkSignatureProcess(String id,
                                                        RequestContext appContext, Connection connection
                                                        ) throws ServiceException,
            SignatureException, ParseException, HttpException, SQLException, DocumentException {
        SignatureProcess sp = getSignatureProcess(sessionContext, id);
        Map<String, Object> ret = new HashMap<>();
        ret.put("sigprocessid", id);
        ret.put("signaturestate", "NONE");
        if(!(sp instanceof RemoteSignatureProcess)) {
            return ret;
        }
        RemoteSignatureProcess remSigProc = (RemoteSignatureProcess)sp;
        if(remSigProc.getRemoteProcessId() == null) {
            ret.put("sigprocessid", id);
            return ret;
        }
        // Sessions holding any download right get the basic map back here, before the cached
        // result or any provider check.
        if (hasDownloadRight()) {
            return ret;
        }

        // shortcut if already done
        if (remSigProc.getResult() != null) {
            return remSigProc.getResult();
        }

        Long remSigProvId = remSigProc.getProviderId();
        RemoteSigProviderStore remSigProvStore = new RemoteSigProviderStore(appContext, getDbOptions());
        RemoteSigProv remSigProv = remSigProvStore.getById(remSigProvId, true, getOrgId(), connection);
        if (remSigProv == null) {
            throw new ServiceException("Cannot check remote signature process. No remote signature provider specified.");
        }
        Log.debug("Check signature process '" + remSigProc.getId() + "' with remote signature process ID '"
                + remSigProc.getRemoteProcessId() + "' at " + remSigProv);
        boolean finished = false;
        int providerType = remSigProv.getType().intValue();
        // Provider types 1 and 2 are checked through SignMeRemoteSigner, 3 and 4 through the
        // stored request object, and 5 reads signatures already on the items; any other type gives
        // 501.
        switch(providerType) {
            case 1:
            case 2: {
                SignMeRemoteSigner signMeRemote = SignMeRemoteSigner.create(remSigProv);
                //check current sign status and if not available, interrupt the process
                if (remSigProc.getState() != null) {
                    if(remSigProc.getState() == SignMeState.CANCELLED) {
                        Log.error("The signature process '" + remSigProc + "' was canceled.");
                        ret.put("error", Messages.get(56900004));
                        ret.put("signaturestate", String.valueOf(remSigProc.getState()));
                        signMeRemote.cancel(remSigProc.getRemoteProcessId());
                        return ret;
                    }
                    if(remSigProc.getState() == SignMeState.NOK_TIMEOUT) {
                        Log.error("The signature process '" + remSigProc + "' has timed out.");
                        ret.put("error", Messages.get(56900005));
                        ret.put("signaturestate", String.valueOf(remSigProc.getState()));
                        return ret;
                    }
                    if(remSigProc.getState() == SignMeState.NOK_ERROR) {
                        Log.error("The signature process '" + remSigProc + "' has an occured.");
                        ret.put("error", Messages.get(56900006));
                        ret.put("signaturestate", String.valueOf(remSigProc.getState()));
                        return ret;
                    }
                }

                SignMeProcess signMeProcess;
                // The fetched process lists the signatures; the OCSP response and CA chain, when
                // present, are passed as extra validation data to every verification below.
                signMeProcess = signMeRemote.getProcess(remSigProc.getRemoteProcessId(),
                        true, false, false);
                //list the signatures from all signed documents
                List signatureInfoList = signMeProcess.getSignatures();
                //add the OCSP response and the CA chain (if available) for the verification
                SignMeHash ocspResponse = signMeProcess.getOcspResponse();
                List<byte[]> ocspResponses = new ArrayList<>();
                byte[] ocspResBytes = null;
                if(ocspResponse != null)
                    ocspResBytes = ocspResponse.getData();
                if (ocspResBytes != null)
                    ocspResponses.add(ocspResBytes);
                SignMeHash caChainResponse = signMeProcess.getCaChain();
                byte[] caChainResBytes = caChainResponse != null ? caChainResponse.getData() : null;
                if(caChainResBytes != null)
                    ocspResponses.add(caChainResBytes);
                byte[] additionalCaChainBytes = caChainResponse != null ? caChainResponse.getData() : null;
                if (additionalCaChainBytes != null)
                    ocspResponses.add(additionalCaChainBytes);
                byte[][] ocspResponseArray = ocspResponses.isEmpty() ? null : ocspResponses.toArray(new byte[0][]);
                if (!CollectionUtils.isNullOrEmpty(signatureInfoList)) {
                    // The state of the first signature stands for the whole batch; only
                    // OK_UNVERIFIED and OK_VERIFIED lead to embedding and verification.
                    SignMeState firstState = ((SignMeSignature) signatureInfoList.get(0)).getState();
                    remSigProc.setState(firstState);
                    ret.put("signaturestate", String.valueOf(firstState));
                    ret.put("numberofdocs", signatureInfoList.size());
                    if (firstState != SignMeState.OK_UNVERIFIED && firstState != SignMeState.OK_VERIFIED) {
                        if (firstState == SignMeState.REQUESTED) {
                            //return unfinished request
                            ret.put("sigprocessid", id);
                            ret.put("remotesigprocid", remSigProc.getRemoteProcessId());
                        }
                        else if(firstState == SignMeState.CANCELLED) {
                            Log.error("The signature process was canceled.");
                            ret.put("error", Messages.get(56900004));
                        }
                        else if(firstState == SignMeState.NOK_TIMEOUT) {
                            Log.error("The signature process has timed out.");
                            ret.put("error", Messages.get(56900005));
                        }
                        else {
                            Log.error("An error occured during the remote signature. Cannot finish signature process.");
                            ret.put("error", Messages.get(56900006) + " (" + firstState + ")");
                        }
                    } else {
                        Log.debug("Signature process " + signMeProcess + " signing completed.");
                        List signedDocumentsAndSignatureInfo = signMeProcess.getSignatures();
                        ret.put("sigprocessid", id);
                        ret.put("remotesigprocid", remSigProc.getRemoteProcessId());
                        List<Map<String, Object>> res = new ArrayList<>();
                        boolean success = true;
                        int counter = 0;
                        int numberOfDocs = signedDocumentsAndSignatureInfo.size();
                        // Signatures are paired with process documents by index, so the provider
                        // must return them in submission order. success stays true only if every
                        // document verifies, but every document is processed either way.
                        while(counter < numberOfDocs) {
                            SignMeSignature si = (SignMeSignature) signedDocumentsAndSignatureInfo.get(counter);
                            byte[] signature = si.getSignature();
                            success &= verifySignedDocument(remSigProc.getDocument(counter), signature, ocspResponseArray, si.getDocumentName(), res, appContext,  connection);
                            counter = counter + 1;
                        }
                        if (success)
                            ret.put("signaturestate", "SIGNED");
                        // finished is set even when a verification fails; the state then stays as
                        // first reported instead of SIGNED.
                        finished = true;
                    }
                } else throw new ServiceException("Could not get ItemProcessingResult from remote server for remote signature process id '" + id + "'.", 400);


                break;
            }

            case 3:
            case 4: {
                SwisscomRequest swRequest = remSigProc.getSwisscomRequest();
                if (swRequest == null)
                    throw new ServiceException("Swisscom request could not be found in remote signature process '" + remSigProc.getId() + "'");
                ret.put("sigprocessid", id);
                ret.put("remotesigprocid", remSigProc.getRemoteProcessId());
                // The provider is only contacted when a response id exists and the request is not
                // yet complete; when an authentication method is selected a login hint is
                // requested instead of a status poll. The temporary session is closed in any case.
                if (swRequest.getResponseId() != null && !swRequest.isCompleted()) {
                    try {
                        SwisscomSessionFactory swisscomSessionFactory = new SwisscomSessionFactory(appContext, null);
                        SwisscomSession swisscomSession = swisscomSessionFactory.create(remSigProv, connection);
                        try {
                            SwisscomApi swisscomRemoteSigApi = SwisscomApi.create(swisscomSession, remSigProv);
                            if(swRequest.getAuthenticationMethods() != null && swRequest.getSelectedAuthMethod() != null) {
                                String location = swisscomRemoteSigApi.requestLoginHint(swRequest, swRequest.getSelectedAuthMethod());
                                Log.info("The Swisscom MAB login_hint to select the authentication method in the next signature call should be: '" + location + "'.");
                            }
                            else {
                                swisscomRemoteSigApi.pollStatus(swRequest);
                            }
                        } finally {
                            Log.trace("Closing the temporary sign unit " + swisscomSession + " since the Swisscom async request has been made.");
                            swisscomSession.close();
                        }
                    } catch (IOException e) {
                        // I/O problems while polling become a 500 ServiceException.
                        throw new ServiceException("Cannot check remote signature process state: " + e.getMessage(), 500, e);
                    }
                }
                ret.put("numberofdocs", swRequest.getDocuments().length);
                // Completion is read from the request after the optional poll; cancellation,
                // timeout and error states are reported without finishing, and anything else stays
                // PENDING.
                if(swRequest.isCompleted()) {
                    Log.debug("Signature process " + swRequest.getRequestId() + " signing completed.");
                    // OK_FINISHED is raised to SIGNED only if every document verifies.
                    ret.put("signaturestate", "OK_FINISHED");
                    List<Map<String, Object>> res = new ArrayList<>();
                    boolean success = true;
                    SwisscomDocument[] sigDocs = swRequest.getDocuments();
                    for(int currentProcessedDocIndex = 0; currentProcessedDocIndex < sigDocs.length; currentProcessedDocIndex++) {
                        byte[] sigBlock = sigDocs[currentProcessedDocIndex].getSignature();
                        DocumentItem uSigProDoc = remSigProc.getDocument(currentProcessedDocIndex);
                        success &= verifySignedDocument(uSigProDoc, sigBlock, null, uSigProDoc.getFileName(), res, appContext,  connection);
                    }
                    if(success) {
                        ret.put("signaturestate", "SIGNED");
                    }
                    finished = true;
                }
                else if(swRequest.isCancelled()) {
                        Log.error("The signature process was canceled.");
                        ret.put("error", Messages.get(56900004));
                }  else if(swRequest.isTimedOut()) {
                        Log.error("The signature process has timed out.");
                        ret.put("error", Messages.get(56900005));
                } else if(swRequest.getError() != null) {
                        Log.error("An error occured during the remote signature. Cannot finish signature process.");
                        ret.put("error", Messages.get(56900006) + " (" + swRequest.getError() + ")");
                } else {
                    ret.put("signaturestate", "PENDING");
                }
                break;
            }
            case 5: {
                ret.put("sigprocessid", id);
                ret.put("remotesigprocid", remSigProc.getRemoteProcessId());
                // The appliance already signed everything in startRemoteSignature, so the
                // signatures on the items are only embedded and verified here.
                int numberOfDocs = remSigProc.getDocuments().size();
                ret.put("numberofdocs", numberOfDocs);
                Log.debug("Docusign signature appliance signing completed.");
                ret.put("signaturestate", "OK_FINISHED");
                List<Map<String, Object>> res = new ArrayList<>();
                boolean success = true;
                for(int i = 0; i < numberOfDocs; i++) {
                    DocumentItem currentProcSigProDoc = remSigProc.getDocument(i);
                    byte [] sigBlock = currentProcSigProDoc.getSignature();
                    success &= verifySignedDocument(currentProcSigProDoc, sigBlock, null, currentProcSigProDoc.getFileName(), res, appContext,  connection);
                }
                if(success) {
                    ret.put("signaturestate", "SIGNED");
                }
                finished = true;
                break;
            }
            default:
                throw new ServiceException(
                        "Cannot check remote signature process because an unknown remote signature provider is configured.", 501);
        }
        ret.put("signatureonpage", 0);

        // Only a finished check caches the result, clears the pending result and writes phase 2
        // history; the process's own id is used when the remote id is null.
        if (finished) {
            remSigProc.setResult(ret);
            remSigProc.setPendingResult(null);
            String remoteProcessId;
            if (remSigProc.getRemoteProcessId() == null) {
                remoteProcessId = remSigProc.getId();
            } else {
                remoteProcessId = remSigProc.getRemoteProcessId();
            }
            for (WorkflowItemRef ref : remSigProc.getItemRefs()) {
                WorkflPortfolio portfolio = ref.getPortfolio();
                Integer attempts = ref.getAttempts(connection);
                WorkflPfStep step = ref.getStep();
                logRemoteSignatureUse(remoteProcessId, 2, providerType, remSigProc.getDocuments(), portfolio, step,
                        attempts, appContext, connection);
            }
        }
        return ret;
    }

    /**
     * Returns the providers of the session org the caller may use, or an empty list when the
     * licence option is missing or none are configured. External sessions are filtered by their
     * allowed provider types, defaulting to 9; other sessions need at least one of the four
     * signature rights and keep only providers supporting a level they hold a right for.
     */
    protected List<RemoteSigProv> getAvailableRemoteProviders(RequestContext appContext, Connection connection) throws SQLException, HttpException {
        if (!ServiceFactory.hasLicenceOption("welroren.secsignid.rest.v1.RemoteSignature.createSignatureProcess", appContext)) {
            Log.warn("Cannot get state of remote signature for user '" + sessionContext.getUserName()
                    + "'. Licence option is missing. Inform the administrator.");
            return Collections.emptyList();
        }
        RemoteSigProviderStore remSigProvStore = new RemoteSigProviderStore(appContext, null);
        List<RemoteSigProv> remSigProviders = new ArrayList<>(remSigProvStore.getAll(true,
                getOrgId(), connection));
        if (remSigProviders.isEmpty()) {
            Log.debug("No remote signature provider configured.");
            return Collections.emptyList();
        }
        //Get the set available user rights
        if(sessionContext instanceof ExternalSessionContext) {
            int providerType = 9;
            Long currentProviderType = ((ExternalSessionContext) sessionContext).getAllowedProviderTypes(connection);
            if (currentProviderType != null) {
                providerType = currentProviderType.intValue();
            }
            return RemoteSigProviderStore.filterByType(remSigProviders, providerType);
        } else {
            boolean signatureRight = sessionContext.hasRight("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature", appContext, connection);
            boolean advancedSignatureRight = sessionContext.hasRight("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature", appContext, connection);
            boolean qualifiedSignatureRight = sessionContext.hasRight("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature", appContext, connection);
            boolean sealSignatureRight = sessionContext.hasRight("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature", appContext, connection);
            boolean isAllowedToSign = (signatureRight || advancedSignatureRight || qualifiedSignatureRight || sealSignatureRight);
            if (!isAllowedToSign) {
                Log.warn("User '" + sessionContext.getUserName()
                        + "' is not allowed to sign remotely due to insufficient user rights by data process rights.");
                return Collections.emptyList();
            }
            //Remove providers which are not supported based on the user rights.
            remSigProviders.removeIf(provider -> {
                return ((!provider.supportsQualified() || !qualifiedSignatureRight) &&
                        (!provider.supportsAdvanced() || !advancedSignatureRight) &&
                        (!provider.supportsSeal() || !sealSignatureRight) &&
                        (!provider.supportsSimple() || !signatureRight));
            });
            return remSigProviders;
        }
    }

    /**
     * Embeds a provider signature into its document, verifies the result and adds one result map
     * to res. PDFs get the signature inserted after the prepared hash is rebuilt and compared with
     * the stored one; XML gets the signature value set on a rebuilt XAdES element; other content
     * keeps the signature block as a detached '.pkcs7' file. The hash comparison ensures the
     * document and signing parameters are unchanged since the start step.
     */
    private final boolean verifySignedDocument(DocumentItem currentProcSigProDoc, byte[] sigBlock,
            byte[][] additionalValidationData, String sigDocFile, List<Map<String, Object>> res,
            RequestContext appContext, Connection conn) throws ServiceException, HttpException, SQLException {
        Log.debug("Verify signed document '" + sigDocFile + "' with orginal document name '" + currentProcSigProDoc.getFileName() + "'.");
        byte [] pdfDocContent = getDocumentBytes(currentProcSigProDoc, appContext, conn);
        Map<String, Object> resultMap;
        boolean signatureEmbedded = false;
        String outputFileName;
        if (HtmlTemplateUtils.isPdf(pdfDocContent) || currentProcSigProDoc.getPdfDocument() != null) {
            try {
                 PdfDocument pdfDocument;
                 // A parsed PDF kept from the start step, which happens for encrypted documents,
                 // is used directly and the hash comparison is skipped.
                 if(currentProcSigProDoc.getPdfDocument() != null) {
                     pdfDocument = currentProcSigProDoc.getPdfDocument();
                 } else {
                     pdfDocument = new PdfDocument(pdfDocContent);
                     Integer hashAlgOid = currentProcSigProDoc.getHashAlgorithm();
                     // Items without a stored algorithm use the one currently configured for the
                     // session org.
                     if(hashAlgOid == null) {
                         hashAlgOid = getWorkflowConf(getSessionOrgId(), appContext, conn).getHashAlgorithm();
                     }
                     byte[] hashedPdf;
                     try {
                         hashedPdf = pdfDocument.prepareSignature(hashAlgOid.intValue(), currentProcSigProDoc.getSigningTime(), currentProcSigProDoc.getAnnotations(),
                                 currentProcSigProDoc.getFormFields(), currentProcSigProDoc.getFormFieldsReadOnly().booleanValue());
                     } catch(IOException e) {
                         throw wrapException("Cannot parse pdf doucment for signature insertion after remote signing", e);
                     }
                     // A new digester of the stored algorithm is created, because the stored one
                     // already produced the original digest.
                     Digester digester = currentProcSigProDoc.getDigester();
                     if(digester == null)
                         digester = new DefaultDigester();
                     else
                         digester = DigesterFactory.create(digester.getAlgorithm());
                     digester.update(hashedPdf);
                     byte[] currentHash = digester.digest();
                     if (!Arrays.equals(currentHash, currentProcSigProDoc.getHashToSign())) {
                         Log.info("hash for signature : " + ByteUtil.toHex(currentProcSigProDoc.getHashToSign()));
                         Log.info("recalculated       : " + ByteUtil.toHex(currentHash));

                         throw createException("The re-calculated hash of pdf document '" + currentProcSigProDoc.getFileName() +
                                "' is different than the hash used for remote signature.");
                     }
                 }
                 ((PdfAccess)pdfDocument).insertSignature(sigBlock);
                 // The whole signed PDF becomes the item's signature, named with
                 // buildSignedFileName for format 3.
                 currentProcSigProDoc.setSignature(pdfDocument.getBytes());
                 outputFileName = buildSignedFileName(currentProcSigProDoc.getFileName(), 3);
                 currentProcSigProDoc.setSignatureFileName(outputFileName);
                 signatureEmbedded = true;
            } catch(ParseException | PdfEncryptedException e) {
                // Parse and encryption problems during insertion map to error code 6900003 with
                // the message as parameter.
                Log.error(e);
                throw new ServiceException("Cannot insert signature in pdf document: " + e.getMessage(),
                        6900003, new String[]{e.getMessage()});
            }
        }
        else if (HtmlTemplateUtils.isXml(pdfDocContent, null)) {
        	XmlDocument origDoc;
            try {
                // The signature is rebuilt with the stored id, namespace mapping and signing time,
                // so its signed-info hash must match the one sent to the provider.
                Digester orgDigester = currentProcSigProDoc.getDigester();
                Digester digester;
                if(orgDigester == null)
                    digester = new DefaultDigester();
                else
                    digester = DigesterFactory.create(orgDigester.getAlgorithm());

                origDoc = XmlParser.parse(pdfDocContent);
                XmlSignature xmlSignature = createXadesSignature(origDoc,
                        currentProcSigProDoc.getXmlSignatureId(),
                        currentProcSigProDoc.getNamespaceMapping(), digester, currentProcSigProDoc.getSigningTime());

                byte [] signedInfoHash = xmlSignature.getHashToSign(true);
                byte [] currentHash;
                if (1 != 0) {
                    currentHash = signedInfoHash;
                } else {
                    currentHash = DigestInfoUtil.encode(signedInfoHash, xmlSignature.getDigestAlgorithm());
                }
                if (!Arrays.equals(currentHash, currentProcSigProDoc.getHashToSign())) {
                    Log.info("hash in signature: " + ByteUtil.toHex(currentProcSigProDoc.getHashToSign()));
                    Log.info("re-calculated    : " + ByteUtil.toHex(currentHash));
                    throw createException(
                    		"The re-calculated hash of xml document is different than the hash used for remote signature.");

                }

                byte[] signedHash;
                EncodedCertificate2 cert;
        		try {
    				// The first signer's certificate and raw signature value are taken from the
    				// returned signature block and placed into the XML signature.
    				AdsSignatureReader adsReader = new AdsSignatureReader(sigBlock);
    				cert = adsReader.getSignerCertificate(0);
    				signedHash = adsReader.getSignatureValue(0);

        		} catch (IOException e) {
        			Log.error(e);
        			throw new ServiceException(
        					"Cannot extract signed hash or signers cert from signed data: " + e.getMessage(), 6900008, new String[] { e.getMessage() } );
        		}

                xmlSignature.setSignatureValue(signedHash, cert, null);
            } catch (Exception e) {
                Log.error(e);
                throw new ServiceException("Cannot parse XML document: " + e.getMessage(), e);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				// The document is written as UTF-8 with an explicit XML declaration; closing the
				// writer flushes it into the byte buffer before it is read.
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
				bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
				origDoc.write(bw);
				bw.close();
			} catch (Exception e) {
				Log.error(e);
				throw new ServiceException("Cannot write signed XML document: " + e.getMessage(), e);
			}

            currentProcSigProDoc.setSignature(out.toByteArray());
            outputFileName = buildSignedFileName(currentProcSigProDoc.getFileName(), 4);
            currentProcSigProDoc.setSignatureFileName(outputFileName);
            signatureEmbedded = true;
        } else {
                // Other content keeps the signature block as is, named after the full original
                // file name plus '.pkcs7'.
                currentProcSigProDoc.setSignature(sigBlock);
                outputFileName = currentProcSigProDoc.getFileName() + ".pkcs7";
                currentProcSigProDoc.setSignatureFileName(outputFileName);
        }
        resultMap = new HashMap<>();
        resultMap.put("sigfilename", currentProcSigProDoc.getSignatureFileName());
        resultMap.put("sigfilesize", String.valueOf(currentProcSigProDoc.getSignature().length));
        resultMap.put("docfilename", currentProcSigProDoc.getFileName());
        resultMap.put("docfilesize", String.valueOf(pdfDocContent.length));
        resultMap.put("mimetype", ContentTypeUtil.getMimeType(currentProcSigProDoc.getFileName()));
        HttpResponse sigDoc = new HttpResponse(currentProcSigProDoc.getSignature(), currentProcSigProDoc.getSignatureFileName());
        HttpResponse orgDoc = null;
        // Only detached signatures pass the original document; embedded signatures are verified
        // from the signed file alone.
        if(!signatureEmbedded)
            orgDoc = new HttpResponse(pdfDocContent, currentProcSigProDoc.getFileName());
        Map<String, Object> verifyMap = verifyDocumentSignature(currentProcSigProDoc, orgDoc, sigDoc,
                additionalValidationData, false, null, false, conn);
        resultMap.putAll(verifyMap);
        // The checker result must hold 'sigcheckresult' as a Boolean, since it is unboxed
        // directly.
        boolean success = ((Boolean)verifyMap.get("sigcheckresult")).booleanValue();
        if (success)
            resultMap.put("signaturestate", "SIGNED");
        res.add(resultMap);
        Log.debug("Signature of '" + sigDocFile + "' with orginal document name '" + currentProcSigProDoc.getFileName()
                + "' is valid: " + success);
        RequestContext.release();
        return success;
    }
}
