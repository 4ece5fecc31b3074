/*
 * Checks an incoming request's parameters before it is handled. It returns -1 when there is
 * nothing to check, throws ApiException when a rule fails, and otherwise returns the numeric
 * request code from RequestCodeResolver. validateRequest first checks the 'request' and
 * 'secsignid' parameters and the header-wide rules, then a switch on the request code enforces a
 * parameter count and per-parameter formats. Private helpers check id lists, address lists,
 * boolean lists, hex strings, long numbers, the language and the api method, each throwing on the
 * first failure. logRequestError writes one error line with the parameters (pwd and secret masked)
 * and client details, and only some failure paths call it. The class has no fields, so all state
 * lives in the locals of each call.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
 * This class checks the request and its parameters very thoroughly.
 */
public final class RequestValidator {

  /**
   * This method checks if the HTTP header is valid.
   * 
   * @param header RequestParams object.
   * @param session Servicefactory object.
   * @param clientAddress Address of the user's client.
   * @return Integer value of request code.
   * @throws ApiException
   */
  public static int validateRequest(final RequestParams header, final ServiceFactory session, final InetAddress clientAddress)
      throws ApiException {
    // The start time is taken first so the debug line at the end can report how long the checks
    // took. That line is reached only when no early return or exception happens.
    long startTimeMillis = System.currentTimeMillis();

    // A null header is not an error here: the method returns -1 instead of throwing, so callers
    // must handle -1 separately from a resolved request code.
    if (null == header) {
      Log.debug("Check of request header values cannot be done. Request header is null.");

      return -1;
    }

    // Comparing with 0 using >= treats zero and any negative count the same way, as an empty
    // header.
    if (0 >= header.getParameterCount()) {
      Log.debug("Check of request header values cannot be done. " + "Request header has no parameters.");

      return -1;
    }

    String secsignid = header.getParameter("secsignid");
    String requestName = header.getParameter("request");
    // -1 is returned only when both are absent. If secsignid is present but 'request' is missing,
    // the next block runs, and every path through it throws.
    if (null == secsignid && null == requestName) {
      Log.debug("Check of request header values cannot be done. " + "Neither a secsignid nor a request parameter exist.");

      // Early return !!!
      return -1;
    }

    // Every branch of this block throws, with 1000012 for a recent numeric timestamp and 1000009
    // otherwise. Example: now = 1,000,020,000 and a parameter named "5" with value 1,000,005,000
    // gives diff 15,000, which is in range, so 1000012 is thrown. The same value with now =
    // 1,000,030,000 gives 25,000, which is out of range, so 1000009 is thrown.
    if (null == requestName) {
      // A numeric parameter name carrying a recent timestamp (1 to 20000 ms old)
      // is taken as a sign of multiple logins in one browser window session.
      Log.warn("Parameters exist in header but 'request' parameter is missing. "
          + "Will check whether parameter contain timestamp from portal.");
      boolean timestampOutOfRange = false;
      boolean foundTimestampParam = false;
      Iterator<String> it = header.getParameterNames().iterator();
      // The loop stops at the first parameter whose name is all digits, because
      // foundTimestampParam becomes true whether or not its value is in range. Only that one
      // parameter is examined, in whatever order the returned Set iterates.
      while (it.hasNext() && !foundTimestampParam && !timestampOutOfRange) {
        String key = it.next();
        // String.matches must match the whole key, so a name such as "12a" is skipped, and so is
        // an empty name, because + needs at least one digit.
        if (key.matches("[0-9]+")) {
          String value = header.getParameter(key);
          // Both now and the parsed value are epoch milliseconds. The value pattern below allows
          // at most 18 digits, which is below the 19 digits of Long.MAX_VALUE, so Long.parseLong
          // cannot overflow there.
          long now = new Date().getTime();
          // A value that is no millisecond count gives diff 0, which is out of range (1000009).
          long diff = value.matches("[0-9]{1,18}") ? now - Long.parseLong(value) : 0L;
          foundTimestampParam = true;
          // The range 1..20000 is inclusive. A timestamp equal to now gives 0, and a timestamp in
          // the future gives a negative diff; both count as out of range.
          if (!((diff <= 20000L) && (diff >= 1L))) {
            timestampOutOfRange = true;
          }
        }
      }
      // Both flags are needed. With no all-digit parameter name at all, foundTimestampParam stays
      // false and the generic 1000009 error is thrown.
      if (!timestampOutOfRange && foundTimestampParam) {
        String logText = "Parameters exist in header but 'request' parameter is missing. Assuming multiple logins in one browser window session.";
        logRequestError(logText, session, header, clientAddress);
        throw new ApiException(logText, 1000012);
      }
      else {
        String logText = "Parameters exist in header but 'request' parameter is missing.";
        logRequestError(logText, session, header, clientAddress);
        throw new ApiException(logText, 1000009);
      }
    }

    // The upper bound is checked before emptiness and characters, so a 35-letter name fails here
    // with 1000010 rather than reaching the character scan.
    if (34 < requestName.length()) {
      // This request parameter must be present and short. If it is too
      // long then something is fishy. No need to log.
      String logText = "Parameter 'request' is to long (len=" + requestName.length() + ").";
      throw new ApiException(logText, 1000010);
    }

    // The empty case uses the same code 1000010 as the too-long case, so only the message tells
    // the two apart.
    if (1 > requestName.length()) { 
      // This request parameter must be present. No need to log.
      String logText = "Parameter 'request' is empty.";
      throw new ApiException(logText, 1000010);
    }

    // Character.isLetter accepts any Unicode letter, not only ASCII. Digits, spaces, underscores
    // and punctuation fail with 1000008, and the first offending character ends the scan.
    for (int i = 0; i < requestName.length(); i++) {
      char tmp = requestName.charAt(i);
      if (!Character.isLetter(tmp)) {
        // This request parameter must only contain allowed characters.
        // If it does not then something is fishy. No need to log.
        String logText = "Parameter 'request' contains illegal character: " + requestName;
        throw new ApiException(logText, 1000008);
      }
    }

    // secsignid may still be null here, and string concatenation then prints the text "null" in
    // this debug line.
    Log.debug("Check of received SecSign ID request '" + requestName
        + "' sent by SecSign ID '" + secsignid + "'.");

    // The secret read here is reused later by case 7003, which checks its length. The header-wide
    // check here only needs one of secsignid or secret to be present.
    String secret = header.getParameter("secret");
    // When only secret is present, neither its content nor its length is checked at this point.
    if ((null == secsignid) && (null == secret)) {
      String logText = "Parameters exist in header but "
          + "neither 'secsign' nor 'secret' parameter could be found.";
      logRequestError(logText, session, header, clientAddress);
      throw new ApiException(logText, 1000009);
    }
    else if (null != secsignid) {
      // An user name must occur in this context.
      if (1 > secsignid.length()) {
        // An empty secsignid is logged and rejected with 1000010. A present, non-empty one goes
        // through the address rules below.
        String logText = "Parameter 'secsignid' is empty.";
        logRequestError(logText, session, header, clientAddress);
        throw new ApiException(logText, 1000010);
      }
      else {
        // With isList false, any comma after the first character is rejected with 1000007.
        // Otherwise the value must be at most 100 characters of letters, digits, spaces or - _ .
        // @.
        checkAddressList(secsignid, false, "secsignid",
            requestName);
      }
    }

    // Resolution happens only after the name has passed the length and letter checks. A code that
    // has no case below only gets an info log and is returned without any parameter checks.
    int requestCode = RequestCodeResolver.resolve(requestName);
    // This is the header's total parameter count. Each case compares this whole total, not just
    // the parameters it reads, so one extra or missing parameter of any name changes the result.
    int parameterCount = header.getParameterCount();

    // A 'requestid' parameter is allowed only with codes 10002, 10003 and 6103. Any other code
    // carrying it is logged and rejected with 1000010 before the per-code checks run.
    if ((null != header.getParameter("requestid"))
        && (10002 != requestCode)
        && (10003 != requestCode)
        && (6103 != requestCode)) {
      String logText = "Request ID found in header but wrong request '" + requestName + "'.";
      logRequestError(logText, session, header, clientAddress);
      throw new ApiException("Request ID found in header but wrong request '" + requestName + "'", 1000010);
    }

    // Only codes 3000, 4000, 10001 and 7003 may run without a session. For example, code 6000 with
    // a null session is logged and rejected with 1000013 before its parameter count is looked at.
    if (3000 != requestCode
        && 4000 != requestCode
        && 10001 != requestCode
        && 7003 != requestCode
        && null == session) {

      String logText = "Session must not be null for request '" + requestName + "'.";
      logRequestError(logText, session, header, clientAddress);
      throw new ApiException("Session must not be null for request '" + requestName + "'", 1000013);
    }

    // Each case first checks the parameter count, failing with 1000014, and then checks content.
    // Most content failures use the single-argument ApiException constructor, so they carry no
    // code of their own here. None of the throws inside the switch call logRequestError.
    switch (requestCode) {

      case 3000: {
        // Exactly two parameters are allowed for code 3000, and their values are not inspected.
        if (2 != parameterCount) {
          throw new ApiException("Number of parameter for request '" + requestName + "' is wrong. num="
              + parameterCount, 1000014);
        }
        break;
      }

      case 4000: {
        // Code 4000 accepts two, three or four parameters and checks no values, so any names fill
        // the count.
        if ((2 == parameterCount) || (3 == parameterCount) || (4 == parameterCount)) {
          // OK
        }
        else {
          // Probably an unexpected or missing parameter is present. No need to log.
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        break;
      }

      case 5000: {
        // For code 5000, secsignidtocheck only has to be present. Its value, even an empty one, is
        // not checked.
        if (4 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else if (null == header.getParameter("secsignidtocheck")) {
          throw new ApiException("Missing secsignidcheck parameter for request '"
              + requestName + "'.");
        }
        break;
      }

      case 5001: {
        // Code 5001 accepts three or four parameters. filesize is optional, but when present it
        // must parse as a long: "12a" fails, while "-5" parses and passes.
        if ((3 > parameterCount) || (4 < parameterCount)) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          String param = header.getParameter("filesize");
          if (null != param) {
            parseLongParameter(param, "filesize", requestName);
          }
        }
        break;
      }

      case 6000:
      case 6003:
      case 6004:
      case 6020:
      case 6050:
      case 6058:
      case 6070:
      case 6308:
      case 7102:
      case 7105:
      case 8002:
      case 8003: {
        // Codes 6000 through 8003 in this group are checked only for a count of exactly three.
        // Their values are not inspected.
        if (3 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        break;
      }

      case 6001:
      case 60001:
      case 6002:
      case 6006: {
        // For these four codes, folderid must be a comma-separated list of numeric ids; a missing
        // folderid is rejected inside checkNumericIds.
        if (4 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("folderid"), "folderid", requestName);
        }
        break;
      }

      case 6005: {
        if (4 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          // Each comma-separated entry of actions must be accepted by StringUtil.isBooleanValue.
          checkBooleanList(header.getParameter("actions"), "actions", requestName);
        }
        break;
      }

      case 6007:
      case 6110:
      case 6112:
      case 6113: {
        if (4 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          // fileid follows the same id rules as folderid: digits only, at most 23 characters per
          // entry, with an underscore allowed only at index 3.
          checkNumericIds(header.getParameter("fileid"), "fileid", requestName);
        }
        break;
      }

      case 6021:
      case 6023: {
        if (4 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else if (null == header.getParameter("draftid")) {
          throw new ApiException("Missing draft id parameter for request '"
              + requestName + "'.");
        }
        break;
      }

      case 6022: {
        // Code 6022 needs eleven parameters. draftid and msgid only need to be present, subject
        // must be present and at most 255 characters, and textnote must be present.
        if (11 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          String param = header.getParameter("draftid");
          if (null == param) {
            throw new ApiException("Missing message id parameter for request '"
                + requestName + "'.");
          }
          param = header.getParameter("msgid");
          if (null == param) {
            throw new ApiException("Missing message id parameter for request '"
                + requestName + "'.");
          }
          // Subject parameter
          param = header.getParameter("subject");
          if (null == param) {
            throw new ApiException("Missing subject parameter for request '"
                + requestName + "'.");
          }
          else if (255 < param.length()) {
            throw new ApiException("Parameter 'subject' for request '" + requestName
                + "' is to long (len=" + param.length() + ").");
          }
          // Textnote parameter
          param = header.getParameter("textnote");
          if (null == param) {
            throw new ApiException("Missing textnote parameter for request '"
                + requestName + "'.");
          }
          // File id parameter
          param = header.getParameter("fileid");
          // fileid must be present, but an empty string skips the id check. Any other value must
          // pass checkNumericIds.
          if (null == param) {
            throw new ApiException("Missing document id parameter for request '"
                + requestName + "'.");
          }
          else if (!param.isEmpty()) {
            checkNumericIds(param, "fileid", requestName);
          }
        }
        break;
      }

      case 6051:
      case 6052: {
        if (4 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          // The explicit null check gives a receiver-specific message. The address list that
          // follows may contain several comma-separated entries.
          String receiver = header.getParameter("receiver");
          if (null == receiver) {
            throw new ApiException("Missing 'receiver' parameter for request '" + requestName + "'.");
          }
          checkAddressList(receiver, true, "receiver", requestName);
        }
        break;
      }

      case 6053:
      case 6400: {
        if (4 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else if (null == header.getParameter("keywords")) {
          throw new ApiException("Missing keywords parameter for request '"
              + requestName + "'.");
        }
        break;
      }

      case 6054: {
        // Code 6054 needs 21 parameters. All nine presence checks run before any visibility flag
        // is checked, so a missing name field is reported before a bad flag.
        if (21 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          if (null == header.getParameter("firstname")) {
            throw new ApiException("Missing 'firstname' parameter for request '" + requestName + "'.");
          }
          if (null == header.getParameter("middlename")) {
            throw new ApiException("Missing 'middlename' parameter for request '" + requestName + "'.");
          }
          if (null == header.getParameter("familyname")) {
            throw new ApiException("Missing 'familyname' parameter for request '" + requestName + "'.");
          }
          if (null == header.getParameter("email")) {
            throw new ApiException("Missing parameter 'email' for request '" + requestName + "'.");
          }
          if (null == header.getParameter("company")) {
            throw new ApiException("Missing 'company' parameter for request '" + requestName + "'.");
          }
          if (null == header.getParameter("city")) {
            throw new ApiException("Missing 'city' parameter for request '" + requestName + "'.");
          }
          if (null == header.getParameter("statename")) {
            throw new ApiException("Missing 'statename' parameter for request '" + requestName + "'.");
          }
          if (null == header.getParameter("zipcode")) {
            throw new ApiException("Missing 'zipcode' parameter for request '" + requestName + "'.");
          }
          if (null == header.getParameter("country")) {
            throw new ApiException("Missing 'country' parameter for request '" + requestName + "'.");
          }

          // Each of the nine *_visibility parameters goes through checkBooleanList, which also
          // rejects a missing one with its own message.
          checkBooleanList(header.getParameter("firstname_visibility"),
              "firstname_visibility", requestName);
          checkBooleanList(header.getParameter("middlename_visibility"),
              "middlename_visibility", requestName);
          checkBooleanList(header.getParameter("familyname_visibility"),
              "familyname_visibility", requestName);
          checkBooleanList(header.getParameter("email_visibility"),
              "email_visibility", requestName);
          checkBooleanList(header.getParameter("company_visibility"),
              "company_visibility", requestName);
          checkBooleanList(header.getParameter("city_visibility"),
              "city_visibility", requestName);
          checkBooleanList(header.getParameter("statename_visibility"),
              "statename_visibility", requestName);
          checkBooleanList(header.getParameter("zipcode_visibility"),
              "zipcode_visibility", requestName);
          checkBooleanList(header.getParameter("country_visibility"),
              "country_visibility", requestName);
        }
        break;
      }

      case 6055: {
        // Code 6055 needs 17 parameters. Thirteen boolean flags are checked in the order listed
        // and then the language, so the first flag that fails decides the message.
        if (17 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkBooleanList(header.getParameter("msgrcv"), "msgrcv", requestName);
          checkBooleanList(header.getParameter("newsletter"), "newsletter", requestName);
          checkBooleanList(header.getParameter("signuploads"), "signuploads", requestName);
          checkBooleanList(header.getParameter("storeorigdoc"), "storeorigdoc", requestName);
          checkBooleanList(header.getParameter("showhelp"), "showhelp", requestName);
          checkBooleanList(header.getParameter("emptyfolderhelp"), "emptyfolderhelp", requestName);
          checkBooleanList(header.getParameter("contenthelp"), "contenthelp", requestName);
          checkBooleanList(header.getParameter("mobilehelp"), "mobilehelp", requestName);
          checkBooleanList(header.getParameter("ipadhelp"), "ipadhelp", requestName);
          checkBooleanList(header.getParameter("iphonehelp"), "iphonehelp", requestName);
          checkBooleanList(header.getParameter("invaccepted"), "invaccepted", requestName);
          checkBooleanList(header.getParameter("shareinv"), "shareinv", requestName);
          checkBooleanList(header.getParameter("writeshare"), "writeshare", requestName);

          // checkLanguage accepts exactly "en" or "de", compared case-sensitively.
          checkLanguage(header.getParameter("language"), requestName);
        }
        break;
      }

      case 6056: {
        // Code 6056 needs five parameters, and pwd only has to be present; its value is never
        // examined.
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else if (null == header.getParameter("pwd")) {
          throw new ApiException("Missing pwd parameter for request '"
              + requestName + "'.");
        }
        break;
      }

      case 6057: {
        if (4 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          // id must parse as a long, but the returned value is discarded. Only the ability to
          // parse matters.
          parseLongParameter(header.getParameter("id"), "id", requestName);
        }
        break;
      }

      case 6071: {
        // Code 6071 needs five parameters. grpname only has to be present, while grpmembers must
        // pass the address-list rules, which allow several comma-separated entries.
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          if (null == header.getParameter("grpname")) {
            throw new ApiException("Missing 'grpname' parameter for request '" + requestName + "'.");
          }

          String value = header.getParameter("grpmembers");
          if (null == value) {
            throw new ApiException("Missing 'grpmembers' parameter for request '" + requestName + "'.");
          }

          checkAddressList(value, true, "receiver", requestName);
        }
        break;
      }

      case 6072: {
        if (4 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          // grpid must be a valid numeric id list, with the same rules as the other id parameters.
          checkNumericIds(header.getParameter("grpid"), "grpid", requestName);
        }
        break;
      }

      case 6073: {
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("grpid"), "grpid", requestName);
          String value = header.getParameter("grpname");
          if (null == value) {
            throw new ApiException("Missing 'grpname' parameter for request '" + requestName + "'.");
          }
          else if (value.isEmpty() || (255 < value.length())) {
            throw new ApiException("Parameter 'grpname' for request '" + requestName
                + "' has wrong length (" + value.length() + ").");
          }
        }
        break;
      }

      case 6074:
      case 6075: {
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          // For codes 6074 and 6075, grpid is checked first, so a bad grpid is reported even when
          // grpmembers is also wrong.
          checkNumericIds(header.getParameter("grpid"), "grpid", requestName);
          checkAddressList(header.getParameter("grpmembers"), true, "grpmembers", requestName);
        }
        break;
      }

      case 6102:
      case 6103: {
        // Codes 6102 and 6103 accept any count from 4 to 33 inclusive, but folderid is the only
        // value checked.
        if ((4 > parameterCount) || (33 < parameterCount)) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("folderid"), "folderid", requestName);
        }
        break;
      }

      case 6105: {
        // Code 6105 accepts five or six parameters. tsp must parse as a long, and view is checked
        // only when the sixth parameter is present; with five, view is never read.
        if (5 != parameterCount && 6 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("fileid"), "fileid", requestName);
          parseLongParameter(header.getParameter("tsp"), "tsp", requestName);
          if (6 == parameterCount) {
            checkBooleanList(header.getParameter("view"), "view", requestName);
          }
        }
        break;
      }

      case 6106: {
        // Code 6106 needs five parameters, and fileid is checked before markasdeleted.
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("fileid"), "fileid", requestName);
          checkBooleanList(header.getParameter("markasdeleted"), "markasdeleted", requestName);
        }
        break;
      }

      case 6107: {
        // Code 6107 needs five parameters, and both fileid and parentfolderid must be valid id
        // lists.
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("fileid"), "fileid", requestName);
          checkNumericIds(header.getParameter("parentfolderid"), "parentfolderid", requestName);
        }
        break;
      }

      case 6108:
      case 6109: {
        // For codes 6108 and 6109, fileid and folderid are both required and both checked as id
        // lists.
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("fileid"), "fileid", requestName);
          checkNumericIds(header.getParameter("folderid"), "folderid", requestName);
        }
        break;
      }

      case 6111: {
        // Code 6111 needs five parameters, a valid fileid and a name of at most 255 characters. An
        // empty name passes.
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("fileid"), "fileid", requestName);
          String name = header.getParameter("name");
          if (null == name) {
            throw new ApiException("Missing document name parameter for request '"
                + requestName + "'.");
          }
          else if (255 < name.length()) {
            throw new ApiException("Parameter 'name' for request '"
                + requestName + "' is to long (len=" + name.length() + ").");
          }
        }
        break;
      }

      case 6160: {
        // Code 6160 needs six parameters and a valid numeric id. label and type only have to be
        // present.
        if (6 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("id"), "id", requestName);
          if (null == header.getParameter("label")) {
            throw new ApiException("Missing label parameter for request '" + requestName + "'.");
          }
          if (null == header.getParameter("type")) {
            throw new ApiException("Missing type parameter for request '" + requestName + "'.");
          }
        }
        break;
      }

      case 6200:
      case 6205: {
        // For codes 6200 and 6205, the folder name is limited to 255 characters, and an empty name
        // is accepted.
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("folderid"), "folderid", requestName);
          String name = header.getParameter("name");
          if (null == name) {
            throw new ApiException("Missing folder name parameter for request '"
                + requestName + "'.");
          }
          else if (255 < name.length()) {
            throw new ApiException("Parameter 'name' for request '"
                + requestName + "' is to long (len=" + name.length() + ").");
          }
        }
        break;
      }

      case 6201: {
        // Code 6201 needs five parameters: a valid folderid and a boolean markasdeleted.
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("folderid"), "folderid", requestName);
          checkBooleanList(header.getParameter("markasdeleted"), "markasdeleted", requestName);
        }
        break;
      }

      case 6202:
      case 6203: {
        // For codes 6202 and 6203, both folderid and parentfolderid must pass the id-list rules.
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("folderid"), "folderid", requestName);
          checkNumericIds(header.getParameter("parentfolderid"), "parentfolderid", requestName);
        }
        break;
      }

      case 6300: {
        // Code 6300 accepts 10 to 41 parameters. to, cc and bcc must each be present, but an empty
        // string passes checkAddressList: it becomes one empty entry with no characters to reject.
        if ((10 <= parameterCount) && (41 >= parameterCount)) {
          checkAddressList(header.getParameter("to"), true, "to", requestName);

          checkAddressList(header.getParameter("cc"), true, "cc", requestName);

          checkAddressList(header.getParameter("bcc"), true, "bcc", requestName);

          String subject = header.getParameter("subject");
          if (null == subject) {
            throw new ApiException("Missing subject parameter for request '"
                + requestName + "'.");
          }
          else if (255 < subject.length()) {
            throw new ApiException("Parameter 'subject' for request '" + requestName
                + "' is to long (len=" + subject.length() + ").");
          }
          if (null == header.getParameter("textnote")) {
            throw new ApiException("Missing textnote parameter for request '"
                + requestName + "'.");
          }

          // draftid, msgid and fileid follow the same rule: null is rejected, an empty string
          // skips the id check, and anything else must be a valid id list.
          String param = header.getParameter("draftid");
          if (null == param) {
            // The value can be empty but it cannot be null.
            throw new ApiException("Missing draft id parameter for request '"
                + requestName + "'.");
          }
          else if (!param.isEmpty()) {
            checkNumericIds(param, "draftid", requestName);
          }

          param = header.getParameter("msgid");
          if (null == param) {
            // The value can be empty but it cannot be null.
            throw new ApiException("Missing message id parameter for request '"
                + requestName + "'.");
          }
          else if (!param.isEmpty()) {
            checkNumericIds(param, "msgid", requestName);
          }

          param = header.getParameter("fileid");
          if (null == param) {
            // The value can be empty but it cannot be null.
            throw new ApiException("Missing document id parameter for request '"
                + requestName + "'.");
          }
          else if (!param.isEmpty()) {
            checkNumericIds(param, "fileid", requestName);
          }
        }
        else {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        break;
      }

      case 6301: {
        // Code 6301 needs four parameters, and msgid only has to be present; its format is not
        // checked here.
        if (4 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else if (null == header.getParameter("msgid")) {
          throw new ApiException("Missing folder id parameter for request '" + requestName + "'.");
        }
        break;
      }

      case 6302: {
        // Code 6302 needs six parameters: a valid msgid and two boolean flags, deleteattach and
        // markasdeleted.
        if (6 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("msgid"), "msgid", requestName);
          checkBooleanList(header.getParameter("deleteattach"), "deleteattach", requestName);
          checkBooleanList(header.getParameter("markasdeleted"), "markasdeleted", requestName);
        }
        break;
      }

      case 6303: {
        // Code 6303 needs five parameters, with msgid and parentfolderid both checked as id lists.
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("msgid"), "msgid", requestName);
          checkNumericIds(header.getParameter("parentfolderid"), "parentfolderid", requestName);
        }
        break;
      }

      case 6304:
      case 6305: {
        // For codes 6304 and 6305, both msgid and folderid are checked as id lists.
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("msgid"), "msgid", requestName);
          checkNumericIds(header.getParameter("folderid"), "folderid", requestName);
        }
        break;
      }

      case 6306: {
        // For code 6306, time only has to parse as a long; the parsed value is discarded.
        if (4 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          parseLongParameter(header.getParameter("time"), "time", requestName);
        }
        break;
      }

      case 6307: {
        // Code 6307 needs five parameters: a valid msgid and a boolean markasread.
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("msgid"), "msgid", requestName);
          checkBooleanList(header.getParameter("markasread"), "markasread", requestName);
        }
        break;
      }

      case 6500: {
        // Code 6500 needs exactly one of folderid and fileid. The format checks run first, so a
        // malformed id is reported even when both ids are present.
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          String folderId = header.getParameter("folderid");
          if (null != folderId) {
            checkNumericIds(folderId, "folderid", requestName);
          }
          String fileId = header.getParameter("fileid");
          if (null != fileId) {
            checkNumericIds(fileId, "fileid", requestName);
          }
          // Exactly one of the two ids must be given: both present fails here, and both absent
          // fails on the next check.
          if (null != folderId && null != fileId) {
            throw new ApiException("Either folder id or document id must be not null for request '"
                + requestName + "'.");
          }
          if (null == folderId && null == fileId) {
            throw new ApiException("Either folder id or document id must have a value for request '"
                + requestName + "'.");
          }
          String allVersions = header.getParameter("allversions");
          // allversions is required, and it is checked after the id rules have passed.
          checkBooleanList(allVersions, "allversions", requestName);
        }
        break;
      }

      case 6501: {
        // Code 6501 applies the same folderid/fileid rule as 6500 and then requires textnote to be
        // present.
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          String folderId = header.getParameter("folderid");
          if (null != folderId) {
            checkNumericIds(folderId, "folderid", requestName);
          }
          String fileId = header.getParameter("fileid");
          if (null != fileId) {
            checkNumericIds(fileId, "fileid", requestName);
          }
          if (null != folderId && null != fileId) {
            throw new ApiException("Either folder id or document id must be not null for request '"
                + requestName + "'.");
          }
          if (null == folderId && null == fileId) {
            throw new ApiException("Either folder id or document id must have a value for request '"
                + requestName + "'.");
          }
          if (null == header.getParameter("textnote")) {
            throw new ApiException("Missing textnote parameter for request '"
                + requestName + "'.");
          }
        }
        break;
      }

      case 6502: {
        // Code 6502 needs six parameters: a numeric noteid, exactly one of folderid and fileid,
        // and a textnote.
        if (6 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("noteid"), "fileid", requestName);
          String folderId = header.getParameter("folderid");
          if (null != folderId) {
            checkNumericIds(folderId, "folderid", requestName);
          }
          String fileId = header.getParameter("fileid");
          if (null != fileId) {
            checkNumericIds(fileId, "fileid", requestName);
          }
          if (null != folderId && null != fileId) {
            throw new ApiException("Either folder id or document id must be not null for request '"
                + requestName + "'.");
          }
          if (null == folderId && null == fileId) {
            throw new ApiException("Either folder id or document id must have a value for request '"
                + requestName + "'.");
          }
          if (null == header.getParameter("textnote")) {
            throw new ApiException("Missing textnote parameter for request '"
                + requestName + "'.");
          }
        }
        break;
      }

      case 6503: {
        // Code 6503 is checked like 6502 but without textnote, so it needs five parameters instead
        // of six.
        if (5 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("noteid"), "fileid", requestName);
          String folderId = header.getParameter("folderid");
          if (null != folderId) {
            checkNumericIds(folderId, "folderid", requestName);
          }
          String fileId = header.getParameter("fileid");
          if (null != fileId) {
            checkNumericIds(fileId, "fileid", requestName);
          }
          if (null != folderId && null != fileId) {
            throw new ApiException("Either folder id or document id must be not null for request '"
                + requestName + "'.");
          }
          if (null == folderId && null == fileId) {
            throw new ApiException("Either folder id or document id must have a value for request '"
                + requestName + "'.");
          }
        }
        break;
      }

      case 7000: {
        // Code 7000 needs nine parameters. sharedaccesslnkid must be present but may be empty, and
        // a non-empty value must be a valid id list.
        if (9 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          String linkId = header.getParameter("sharedaccesslnkid");
          if (null == linkId) {
            throw new ApiException("Missing sharedaccesslnkid parameter for request '"
                + requestName + "'.");
          }
          else if (!linkId.isEmpty()) {
            checkNumericIds(linkId, "sharedaccesslnkid", requestName);
          }

          String folderId = header.getParameter("folderid");
          String fileId = header.getParameter("fileid");
          // If folderid is absent, fileid must be a valid id list, and the reverse. With both
          // absent, the fileid check throws first, because checkNumericIds rejects null.
          if (null == folderId) {
            checkNumericIds(fileId, "fileid", requestName);
          }
          if (null == fileId) {
            checkNumericIds(folderId, "folderid", requestName);
          }

          // secret and pwd only have to be present; their values are not inspected here.
          if (null == header.getParameter("secret")) {
            throw new ApiException("Missing secret parameter for request '"
                + requestName + "'.");
          }
          if (null == header.getParameter("pwd")) {
            throw new ApiException("Missing pwd parameter for request '"
                + requestName + "'.");
          }

          String retention = header.getParameter("retentionperiod");
          // The parsed value is kept for the range check below. A non-numeric or missing value
          // fails inside parseLongParameter first.
          long retentionPeriod = parseLongParameter(retention, "retentionperiod", requestName);
          // Accepted values are 240 through 40320 inclusive, or exactly 1576800. For example, 239
          // and 40321 fail, while 240, 40320 and 1576800 pass. canwrite is checked only after the
          // value passes.
          if (retentionPeriod >= 240 && (retentionPeriod <= 40320 || retentionPeriod == 1576800)) {
            checkBooleanList(header.getParameter("canwrite"), "canwrite", requestName);
          }
          else {
            throw new ApiException("Parameter 'retentionperiod' has invalid value: " + retention);
          }
        }
        break;
      }

      case 7001: {
        // Code 7001 needs eight parameters. The else-if chain stops at the first missing
        // parameter, so only one is reported.
        if (8 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          if (null == header.getParameter("textnote")) {
            // This value can be empty but it cannot be null.
            throw new ApiException("Missing textnote parameter for request '" + requestName + "'.");
          }
          else if (null == header.getParameter("name")) {
            // This value can be empty but it cannot be null.
            throw new ApiException("Missing name parameter for request '" + requestName + "'.");
          }
          else if (null == header.getParameter("subject")) {
            // This value can be empty but it cannot be null.
            throw new ApiException("Missing subject parameter for request '" + requestName + "'.");
          }
          else if (null == header.getParameter("sharedaccesslink")) {
            // This value can be empty but it cannot be null.
            throw new ApiException("Missing sharedaccesslink parameter for request '"
                + requestName + "'.");
          }
          else if (null == header.getParameter("mailsharedaccess")) {
            // This value can be empty but it cannot be null.
            throw new ApiException("Missing mailsharedaccess parameter for request '"
                + requestName + "'.");
          }
        }
        break;
      }

      case 7002: {
        if (4 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("sharedaccesslnkid"),
              "sharedaccesslnkid", requestName);
        }
        break;
      }

      case 7003: {
        // Code 7003 accepts two, three or five parameters and may run without a session. secret
        // comes from the earlier read and must be exactly 32 characters, with any content.
        if ((2 != parameterCount) && (3 != parameterCount) && (5 != parameterCount)) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          String resourceType = header.getParameter("resourcetype");
          String resourceID = header.getParameter("resourceid");
          String password = header.getParameter("pwd");
          String encr = header.getParameter("encr");

          if (null == secret) {
            throw new ApiException("Missing secret parameter for request '"
                + requestName + "'.");
          }
          else if (32 != secret.length()) {
            throw new ApiException("Parameter secret in request '"
                + requestName + "' has wrong length (" + secret.length() + ").");
          }

          // With three parameters, either pwd or encr must be present. With five, resourcetype,
          // resourceid and encr are all required. With two, nothing beyond secret is checked.
          if (3 == parameterCount) {
            if ((null == password) && (null == encr)) {
              // Missing values
              throw new ApiException("Missing password for request '"
                  + requestName + "'.");
            }
          }
          else if (5 == parameterCount) {
            if (null == resourceType || null == resourceID || null == encr) {
              // Missing values
              throw new ApiException("Missing either resource id or resource type parameter for request '"
                  + requestName + "'.");
            }
          }
        }
        break;
      }

      case 7100: {
        // Code 7100 needs ten parameters: a valid folderid, a receiver address list and five
        // boolean flags, checked in that order.
        if (10 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("folderid"), "folderid", requestName);
          String receiver = header.getParameter("receiver");
          if (null == receiver) {
            throw new ApiException("Missing 'receiver' parameter for request '" + requestName + "'.");
          }
          checkAddressList(receiver, true, "receiver", requestName);

          checkBooleanList(header.getParameter("canread"), "canread", requestName);
          checkBooleanList(header.getParameter("canwrite"), "canwrite", requestName);
          checkBooleanList(header.getParameter("candelete"), "candelete", requestName);
          checkBooleanList(header.getParameter("canshare"), "canshare", requestName);
          checkBooleanList(header.getParameter("ispublic"), "ispublic", requestName);
        }
        break;
      }

      case 7101: {
        // Code 7101 needs eight parameters: a valid folderid and four boolean flags. Unlike 7100,
        // there is no receiver and no canshare.
        if (8 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("folderid"), "folderid", requestName);
          checkBooleanList(header.getParameter("canread"), "canread", requestName);
          checkBooleanList(header.getParameter("canwrite"), "canwrite", requestName);
          checkBooleanList(header.getParameter("candelete"), "candelete", requestName);
          checkBooleanList(header.getParameter("ispublic"), "ispublic", requestName);
        }
        break;
      }

      case 7103: {
        if (6 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("folderid"), "folderid", requestName);
          String value = header.getParameter("invstate");
          if (null == value) {
            throw new ApiException("Missing 'invstate' for request '" + requestName
                + "'.");
          }
          else if (!value.equals("accepted") && !value.equals("denied")) {
            throw new ApiException("Parameter 'invstate' for request '"
                + requestName + "' has invalid value (" + value + ".");
          }

          checkBooleanList(header.getParameter("ispublic"), "ispublic", requestName);
        }
        break;
      }

      case 7104: {
        if (6 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("folderid"), "folderid", requestName);
          // Code 7104 needs six parameters: a valid folderid, a receiver list that may hold
          // several entries, and a boolean ispublic.
          String receiver = header.getParameter("receiver");
          if (null == receiver) {
            throw new ApiException("Missing 'receiver' parameter for request '" + requestName + "'.");
          }
          checkAddressList(receiver, true, "receiver", requestName);
          checkBooleanList(header.getParameter("ispublic"), "ispublic", requestName);
        }
        break;
      }

      case 8000: {
        // Code 8000 is checked for a count of exactly six only.
        if (6 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        break;
      }

      case 8001: {
        // Code 8001 accepts 6 to 12 parameters. position must parse as a long; error messages call
        // it "history position".
        if ((6 > parameterCount) || (12 < parameterCount)) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          parseLongParameter(header.getParameter("position"), "history position", requestName);
          String name = header.getParameter("name");
          if (null == name) {
            throw new ApiException("Missing folder name parameter for request '"
                + requestName + "'.");
          }
          else if (255 < name.length()) {
            throw new ApiException("Parameter 'name' for request '"
                + requestName + "' is to long (len=" + name.length() + ").");
          }
          String id = header.getParameter("id");
          if (null == id) {
            throw new ApiException("Missing id parameter for request '" + requestName + "'.");
          }
          // Short ids are not checked.
          if (3 < id.length()) {
            checkNumericIds(id, "id", requestName);
          }
          String folderId = header.getParameter("folderid");
          // folderid is optional here, and the same over-three-characters rule applies when it is
          // present.
          if (null != folderId && 3 < folderId.length()) {
            checkNumericIds(folderId, "folderid", requestName);
          }
        }
        break;
      }

      case 10001: {
        // Code 10001 accepts five to seven parameters and may run without a session. apimethod is
        // checked first, so a bad prefix is reported before a missing servicename.
        if ((5 > parameterCount) || (7 < parameterCount)) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          String apiMethod = header.getParameter("apimethod");

          checkApiMethod(apiMethod, requestName);

          String value = header.getParameter("servicename");

          // servicename and serviceaddress only have to be present; both failures use the same
          // generic message.
          if (null == value) {
            throw new ApiException("Parameter is missing for request '"
                + requestName + "'.");
          }

          value = header.getParameter("serviceaddress");

          if (null == value) {
            throw new ApiException("Parameter is missing for request '"
                + requestName + "'.");
          }

          // The plugin name is optional and not checked.
          header.getParameter("pluginname");

          value = header.getParameter("showaccesspass");

          // showaccesspass is optional, but when present it must be a valid boolean list.
          if (null != value) {
            checkBooleanList(value, "showaccesspass", requestName);
          }
        }
        break;
      }

      case 10002:
      case 10003: {
        // Code 10002 accepts five or six parameters, and 10003 accepts four or five. Both then
        // check apimethod, requestid and authsessionid in that order.
        boolean countOk = (10002 == requestCode)
            ? (5 <= parameterCount && 6 >= parameterCount)
            : (4 == parameterCount || 5 == parameterCount);
        if (!countOk) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          String apiMethod = header.getParameter("apimethod");

          checkApiMethod(apiMethod, requestName);

          String hash = header.getParameter("requestid");

          // requestid must be 48 or 64 hex characters. This is the content rule behind the earlier
          // rule that allows requestid with these codes.
          checkHexParameter(hash, "requestid", requestName);

          String authSessionId = header.getParameter("authsessionid");

          checkAuthSessionId(authSessionId, requestName);
        }
        break;
      }

      case 20002: {
        // Code 20002 needs four parameters, and email only has to be present; its format is not
        // checked.
        if (4 != parameterCount) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else if (null == header.getParameter("email")) {
          throw new ApiException("Missing parameter 'email' for request '" + requestName + "'.");
        }
        break;
      }

      case 60000: {
        // Code 60000 accepts 5 to 34 parameters. folderid must be a valid id list, and secret only
        // has to be present.
        if ((5 > parameterCount) || (34 < parameterCount)) {
          throw new ApiException("Number of parameter for request '"
              + requestName + "' is wrong. num=" + parameterCount, 1000014);
        }
        else {
          checkNumericIds(header.getParameter("folderid"), "folderid", requestName);
          if (null == header.getParameter("secret")) {
            throw new ApiException("Missing secret parameter for request '"
                + requestName + "'.");
          }
          header.getParameter("encr");
        }
        break;
      }

      default: {
        // An unknown or unlisted code only produces an info log. The method still returns the
        // code, so the caller receives it without any parameter checks.
        Log.info("Request check for '" + requestName + "' not implemented yet.");
        break;
      }
    } // Switch

    // The duration is measured only on the success path and reported at debug level.
    long stopTimeMillis = System.currentTimeMillis();
    long lengthInMilliseconds = stopTimeMillis - startTimeMillis;

    Log.debug("Check of request header values for request '" + requestName
        + "' done in " + lengthInMilliseconds + " milliseconds.");

    // The resolved request code is returned only when every applicable rule passed.
    return requestCode;
  }

  /**
   * Requires a non-null value of exactly 48 or 64 characters, each a hex digit in either case. For
   * example, a 63-character value fails on length, and a 64-character value containing 'g' fails
   * on characters.
   */
  private static void checkHexParameter(final String parameterValue,
      final String parameterName, final String requestName) throws ApiException {
    if (null == parameterValue) {
      throw new ApiException("Parameter is missing for request '"
          + requestName + "'.");
    }

    if ((64 != parameterValue.length())
        && (48 != parameterValue.length())) {
      throw new ApiException("Parameter " + parameterName + " in request '"
          + requestName + "' has wrong length (" + parameterValue.length() + ").");
    }

    // Check if any invalid character is present.
    String hexDigits = "0123456789ABCDEFabcdef"; // Upper and lower case
    for (int i = 0; i < parameterValue.length(); i++) {
      // String.indexOf returns -1 for a character outside the 22-character hex set, which triggers
      // the error below.
      int pos = hexDigits.indexOf(parameterValue.charAt(i));
      if (0 > pos) {
        // A wrong character was found.
        throw new ApiException("Parameter " + parameterName + " in request '"
            + requestName + "' contains an illegal character (" + parameterValue + ").");
      }
    }
  }

  /**
   * Parses the value only as a long and discards the result. Any value in long range passes,
   * including 0 and negative numbers.
   */
  private static void checkAuthSessionId(final String parameterValue, final String requestName)
      throws ApiException {
    parseLongParameter(parameterValue, "authsessionid", requestName);
  }

  /**
   * A null value is rejected. Otherwise the value only needs the fixed prefix, compared
   * case-sensitively. Anything may follow it, including nothing at all.
   */
  private static void checkApiMethod(final String apiMethod, final String requestName)
      throws ApiException {
    if (null == apiMethod) {
      throw new ApiException("Parameter is missing for request '"
          + requestName + "'.");
    }

    String fixedPrefix = "SecSignIDApi_";
    if (!apiMethod.startsWith(fixedPrefix)) {
      throw new ApiException("Parameter apimethod"
          + " in request '" + requestName + "' has invalid value (" + apiMethod + ").");
    }
  }

  /**
   * A null value gets a "missing" message. Anything other than exactly "en" or "de", for example
   * "EN" or "en ", gets an "invalid value" message.
   */
  private static void checkLanguage(final String param, final String requestName)
      throws ApiException {
    if (null == param) {
      throw new ApiException("Missing parameter 'language' for request '"
          + requestName + "'.");
    }
    else if (!(param.equals("en") || param.equals("de"))) {
      // The parameter with the request is not an expected value.
      throw new ApiException("Parameter 'language' for request '"
          + requestName + "' has invalid value (" + param + ").");
    }
  }

  /**
   * Rejects null. Otherwise it checks each comma-separated entry: at most 23 characters, digits
   * only, with an underscore allowed at index 3. For example, "123_456" and "1234" pass, while
   * "12_3" fails because its underscore is at index 2.
   */
  private static void checkNumericIds(final String param,
      final String parName, final String requestName)
      throws ApiException {
    if (null == param) {
      throw new ApiException("Parameter '" + parName + "' is missing for request '"
          + requestName + "'.");
    }
    String ids[] = null;

    // An ID must be a number and must not be too long. If there is a list
    // of IDs separated by commas then all of them must comply.
    if (0 < param.indexOf(',')) {
      ids = StringUtil.split(param, ',');
    }
    else {
      // The simple case: Single id.
      ids = new String[1];
      ids[0] = param;
    }

    for (String s : ids) {
      // Null or empty entries are skipped, so a value such as "12,,34" passes as long as the
      // non-empty entries are valid.
      if ((s == null) || s.isEmpty()) {
        // Empty entries are skipped.
        continue;
      }
      else if (23 < s.length()) {
        throw new ApiException("Unencrypted parameter " + parName
            + " in request '" + requestName + "' has wrong length (" + s.length()
            + "  id: " + param + ").");
      }

      // Check if any invalid character is present.
      String charSet = "0123456789";
      for (int i = 0; i < s.length(); i++) {
        // A character fails when it is not a decimal digit, unless it is an underscore at index 3.
        if ((0 > charSet.indexOf(s.charAt(i)))
            && ((3 != i) || (s.charAt(i) != '_'))) {
          // An underscore is accepted at index 3 only.
          throw new ApiException("Unencrypted parameter " + parName
              + " in request '" + requestName + "' contains an illegal character (" + s + ").");
        }
      }
    }
  }

  private static void checkAddressList(final String param,
      final boolean isList, final String parName, final String requestName)
      throws ApiException {
    if (null == param) {
      throw new ApiException("Missing parameter " + parName + " for request '"
          + requestName + "'.");
    }

    String users[] = null;
    // If the list contains more addresses then they are separated by
    // commas. Check if any invalid character is present.
    String charSet = "-_.@";

    // As in checkNumericIds, only a comma after index 0 makes a list. A leading comma stays in the
    // single value, where it fails the character check with 1000007.
    if (0 < param.indexOf(',')) {
      // A list of addresses was given
      if (!isList) {
        // A single address is expected and not a list.
        throw new ApiException("Parameter '" + parName + "' in request "
            + requestName + " contains illegal character: " + param, 1000007);
      }
      else {
        // The list is accepted.
        users = StringUtil.split(param, ',');
      }
    }
    else {
      users = new String[1];
      users[0] = param;
    }

    for (int j = 0; j < users.length; j++) {
      // The 100-character limit applies to each entry, not to the whole list. Two 90-character
      // addresses joined by a comma pass.
      if (100 < users[j].length()) {
        throw new ApiException("Parameter '" + parName
            + "' is to long (len=" + users[j].length() + ").", 1000010);
      }
      for (int i = 0; i < users[j].length(); i++) {
        char tmp = users[j].charAt(i);
        // Character.isLetterOrDigit accepts Unicode letters and digits as well as ASCII ones. An
        // empty entry has no characters to test, so it passes.
        if (Character.isLetterOrDigit(tmp) || (tmp == ' ') || (0 <= charSet.indexOf(tmp))) {
          // The address must only contain allowed characters.
        }
        else {
          throw new ApiException("Parameter '" + parName
              + "' in request " + requestName + " contains illegal character: " + users[j],
              1000007);
        }
      }
    }
  }

  /**
   * Rejects null. Otherwise it passes each comma-separated entry to StringUtil.isBooleanValue.
   * Entries are not trimmed here, and the error message shows the whole original value, not just
   * the failing entry.
   */
  private static void checkBooleanList(final String param,
      final String parName, final String requestName)
      throws ApiException {
    if (null == param) {
      // Probably an unexpected or missing parameter is present. No
      // need to log.
      throw new ApiException("Missing parameter " + parName + " for request '"
          + requestName + "'.");
    }

    String paramValues[];
    // If the list contains more booleans then they are separated by
    // commas.
    if (0 < param.indexOf(',')) {
      // There is a list of booleans.
      paramValues = StringUtil.split(param, ',');
    }
    else {
      // Only one boolean needs to be checked.
      paramValues = new String[1];
      paramValues[0] = param;
    }

    for (String paramValue : paramValues) {
      if (!StringUtil.isBooleanValue(paramValue)) {
        // The parameter with the request is not a boolean.
        throw new ApiException("Parameter " + parName
            + " for request '" + requestName + "' has invalid value (" + param + ").");
      }
    }
  }

  /**
   * Rejects null with a "missing" message. Otherwise it returns Long.parseLong of the value, which
   * accepts an optional sign followed by decimal digits. Empty text, spaces and values beyond the
   * long range fail.
   */
  private static long parseLongParameter(final String longStr,
      final String parName, final String requestName)
      throws ApiException {
    if (null == longStr) {
      throw new ApiException("Missing parameter " + parName + " for request '"
          + requestName + "'.");
    }

    try {
      // Most callers discard this value. The retention check for code 7000 is the one place that
      // uses it.
      return Long.parseLong(longStr);
    } catch (Exception e) {
      // The catch turns the NumberFormatException into an ApiException whose message names the
      // parameter and shows the raw value.
      throw new ApiException(
          "Parameter '" + parName + "' is not a valid number: " + longStr);
    }
  }

  /**
   * Builds one error line of the form "<message> (params: a=1, b=2) in session '<id>'. (host: ...)
   * (client address: ...) (user agent: ...)". header must not be null, since its parameter names
   * are read; every caller runs after the null check in validateRequest.
   */
  private static void logRequestError(final String errorMessage, final ServiceFactory session,
      final RequestParams header, final InetAddress clientAddress) {
    Set<String> params = header.getParameterNames();
    StringBuilder labels = new StringBuilder();
    labels.append("(params: ");
    Iterator<String> it = params.iterator();
    while (it.hasNext()) {
      String label = it.next();
      // Passwords and secrets are not written to the log.
      String value = ("pwd".equals(label) || "secret".equals(label)) ? "***" : header.getParameter(label);
      labels.append(label).append("=").append(value);
      // The separator is added only when another entry follows, so the list has no trailing comma.
      if (it.hasNext()) {
        labels.append(", ");
      }
    }
    labels.append(")");

    StringBuilder logMsg = new StringBuilder(errorMessage)
        .append(" ").append(labels);

    // The session part is left out when session is null, which is why a missing session can still
    // be logged.
    if (null != session) {
      logMsg.append(" in session '").append(session.getSessionId())
          .append("'.");
    }
    // Host and user agent are always appended as returned; the client address is added only when
    // it is non-null.
    logMsg.append(" (host: ").append(header.getHost()).append(")");
    if (null != clientAddress) {
      logMsg.append(" (client address: ").append(clientAddress).append(")");
    }
    logMsg.append(" (user agent: ").append(header.getUserAgent()).append(")");

    // The whole report goes out as a single error-level entry.
    Log.error(logMsg.toString());
  }
}
